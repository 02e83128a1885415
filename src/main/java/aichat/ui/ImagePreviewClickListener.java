/*
 * Opens a full-screen black dialog that previews an image URL, reusing the bitmap in the shared
 * Ref.ObjectRef when one is already there. That holder is the one BackgroundWorkRunnable fills
 * after loading a thumbnail, so an image that has already loaded shows at once with the spinner
 * hidden. Otherwise the dialog opens with an indeterminate spinner, and an ImageLoadTask on
 * activity.imageExecutor is given the dialog's views. The dialog has a back icon that dismisses it
 * and a download icon backed by SwitchCallable mode 0.
 */
package aichat.ui;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.aichat.ImageFetcher;
import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.star.R;
import kotlin.jvm.internal.Ref;

public final class ImagePreviewClickListener implements android.view.View.OnClickListener {
    public ImagePreviewClickListener(MainActivity activity, String imageUrl, Ref.ObjectRef imageHolder) {
        this.activity = activity;
        this.imageUrl = imageUrl;
        this.imageHolder = imageHolder;
    }

    // Opens a full-screen image viewer; loads the bitmap if it is not cached yet
    @Override
    public final void onClick(View view) {
        int progressVisibility = View.VISIBLE;

        // The holder is read at click time, so a bitmap stored after this listener was created is
        // still picked up.
        Bitmap bitmap = (Bitmap)this.imageHolder.element;
        String imageUrl = this.imageUrl;
        MainActivity activity = this.activity;
        // If ImageFetcher.isSafeHttpsUrl rejects the URL, no dialog opens; only a message is
        // shown.
        if (!ImageFetcher.isSafeHttpsUrl(imageUrl)) {
            activity.showMessageDialog("图片地址不可用");
        } else {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            FrameLayout.LayoutParams layoutParams;
            FrameLayout root = new FrameLayout(activity);
            root.setBackgroundColor(Color.BLACK);
            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setContentDescription("AI 生成图片大图");
            // Extra top and bottom padding leaves room for the back and download icons placed at
            // those edges.
            imageView.setPadding(activity.dp(10), activity.dp(42), activity.dp(10), activity.dp(58));
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } 
            root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
            progress.setIndeterminate(true);
            progress.setIndeterminateTintList(ColorStateList.valueOf(MainActivity.COLOR_ACCENT_BLUE));
            progress.setContentDescription("正在加载图片");
            // The spinner stays visible only while the image still has to be loaded.
            if (bitmap != null) {
                progressVisibility = View.GONE;

            } 
            progress.setVisibility(progressVisibility);
            root.addView(progress, new FrameLayout.LayoutParams(activity.dp(40), activity.dp(40), Gravity.CENTER));
            ImageView backButton = activity.createRippleIcon(R.drawable.ic_image_back, "返回", new DialogDismissAction(dialog, 0));
            // 49 is Gravity.TOP | Gravity.CENTER_HORIZONTAL, which puts the back icon at the top
            // centre. The 81 below is Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, for the download
            // icon.
            layoutParams = new FrameLayout.LayoutParams(activity.dp(46), activity.dp(46), 49);
            layoutParams.topMargin = activity.dp(13);
            root.addView(backButton, layoutParams);
            ImageView downloadButton = activity.createRippleIcon(R.drawable.ic_image_download, "下载图片", new SwitchCallable(activity, imageUrl, 0));
            layoutParams = new FrameLayout.LayoutParams(activity.dp(46), activity.dp(46), 81);
            layoutParams.bottomMargin = activity.dp(13);
            root.addView(downloadButton, layoutParams);
            dialog.setContentView(root);
            dialog.show();
            // Window changes run after show(). getWindow can return null, in which case the dialog
            // keeps its default window look.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                window.setDimAmount(0.0F);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // From Android R on, the bars are hidden through WindowInsetsController. Older
                // versions get the legacy immersive-sticky system UI flags for the same
                // full-screen effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsHelper.disableDecorFit(window);
                    WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
                    if (controller != null) {
                        controller.hide(WindowInsets.Type.systemBars());
                        WindowInsetsHelper.setBarsBehavior(controller);
                    } 
                } else {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                } 
            } 
            if (bitmap == null) {
                // The loader is given the dialog, spinner and image view; nothing is loaded when a
                // bitmap was already held.
                activity.imageExecutor.execute(new ImageLoadTask(imageUrl, activity, dialog, progress, imageView));
            } 
        } 
    }

    public final MainActivity activity;
    public final String imageUrl;
    public final Ref.ObjectRef imageHolder;
}
