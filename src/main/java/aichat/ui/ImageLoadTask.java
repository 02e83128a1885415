/*
 * Loads an image into a preview dialog in two steps that share one class. Mode 0 runs off the main
 * thread and fetches the bitmap for the URL. It then posts a new mode 1 task with the result to
 * the activity's main handler. Mode 1 applies the result to the views only while the dialog is
 * still showing.
 */
package aichat.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyvevel.oww.aichat.MainActivity;

import app.aichat.ImageFetcher;

public final class ImageLoadTask implements Runnable {
    public final int mode;
    public final Dialog dialog;
    public final ProgressBar progressBar;
    /**
     * Holds the URL String in mode 0 and the loaded Bitmap, which may be null, in mode 1.
     */
    public final Object payload;
    public final ImageView imageView;
    public final MainActivity activity;

    public ImageLoadTask(String url, MainActivity activity, Dialog dialog, ProgressBar progressBar, ImageView imageView) {
        mode = 0;
        this.payload = url;
        this.activity = activity;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.imageView = imageView;
    }

    public ImageLoadTask(Dialog dialog, ProgressBar progressBar, Bitmap bitmap, ImageView imageView, MainActivity activity) {
        mode = 1;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.payload = bitmap;
        this.imageView = imageView;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                // Load on the background thread, then hand the bitmap to the main thread
                String url = (String) payload;
                Bitmap bitmap = ImageFetcher.loadBitmap(url, 2048);
                MainActivity activity = this.activity;
                // The views are touched only by this posted task, never by the loading thread.
                activity.mainHandler.post(new ImageLoadTask(dialog, progressBar, bitmap, imageView, activity));
                break;
            }
            default: {
                Bitmap bitmap = (Bitmap) payload;
                // If the dialog was closed during loading, the result is dropped, and a load
                // failure shows no message either.
                if (dialog.isShowing()) {
                    // The spinner is hidden whether or not loading succeeded.
                    progressBar.setVisibility(View.GONE);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        activity.showMessageDialog("图片加载失败，请稍后重试");
                    }
                }
                break;
            }
        }
    }
}
