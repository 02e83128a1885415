/*
 * Runs one of four jobs for the chat screen, chosen by mode and fed by four loosely typed fields
 * whose meaning depends on that mode. The image path has two steps: mode 0 fetches a bitmap and
 * posts a new mode 1 instance to the activity's mainHandler, which stores the bitmap in the shared
 * holder and sizes the ImageView. Mode 2 and the default mode call the chat client, turn success
 * or any Throwable into a result object, and post it to a TaskRunnable on the Cancellable's
 * handler. This way a failure reaches the callback as a Failure instead of escaping run().
 */
package aichat.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.aichat.AiChatClient;
import app.aichat.AiRechargeBalance;
import app.aichat.ImageFetcher;
import core.Failure;
import kotlin.Unit;
import com.cyvevel.oww.aichat.MainActivity;
import app.net.Cancellable;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.io.Serializable;

import org.json.JSONObject;

public final class BackgroundWorkRunnable implements Runnable {
    /**
     * Image-loading constructor (mode 0). It keeps the URL, holder and target view so the worker
     * can pass them unchanged to the mode 1 instance it posts.
     */
    public BackgroundWorkRunnable(String imageUrl, MainActivity activity, Ref.ObjectRef imageHolder, ImageView imageView) {
        this.mode = 0;
        this.firstArg = imageUrl;
        this.fourthArg = activity;
        this.secondArg = imageHolder;
        this.thirdArg = imageView;
    }

    /**
     * mode picks the mode: 2 queries the recharge balance, and any value other than 0, 1 or 2 sets
     * the model.
     */
    public BackgroundWorkRunnable(Cancellable service, String requestArg, String value, Function1 callback, int mode) {
        this.mode = mode;
        this.fourthArg = service;
        this.firstArg = requestArg;
        this.secondArg = value;
        this.thirdArg = callback;
    }

    /**
     * Main-thread constructor (mode 1), built by mode 0 with a bitmap that may be null; run()
     * handles null by marking the view as failed.
     */
    public BackgroundWorkRunnable(Bitmap bitmap, Ref.ObjectRef imageHolder, ImageView imageView, MainActivity activity) {
        this.mode = 1;
        this.firstArg = bitmap;
        this.secondArg = imageHolder;
        this.thirdArg = imageView;
        this.fourthArg = activity;
    }


    // mode 0: load a bitmap in the background, 1: show it on the main thread,
    // 2: query the balance for a recharge order, otherwise: set the model on the server
    @Override
    public final void run() {
        // Fields are copied to locals and cast per case, so passing the wrong types for a mode
        // fails with ClassCastException at the cast.
        int mode = this.mode;
        Object thirdArg = this.thirdArg;
        Serializable secondArg = this.secondArg;
        Object firstArg = this.firstArg;
        Object fourthArg = this.fourthArg;
        switch (mode) {
            case 0:
            {
                String imageUrl = (String)firstArg;
                MainActivity mainActivity;
    // The value 768 is passed to ImageFetcher.loadBitmap unchanged. The result may be null, which
    // mode 1 handles.
    Bitmap bitmap = ImageFetcher.loadBitmap(imageUrl, 768);
    (mainActivity = (MainActivity)fourthArg).mainHandler.post(new BackgroundWorkRunnable(bitmap, 
                    (Ref.ObjectRef)secondArg, 
                    (ImageView)thirdArg, 
                    mainActivity));
                break;
            }
                case 1:
                {
                    Bitmap bitmap = (Bitmap)firstArg;
                    ImageView imageView = (ImageView)thirdArg;
                    MainActivity activity = (MainActivity)fourthArg;
                    Ref.ObjectRef imageHolder = (Ref.ObjectRef)secondArg;
                    // A null bitmap means loading failed: only a content description is set, and
                    // the layout is left as it was.
                    if (bitmap != null) {
                        imageHolder.element = bitmap;
                        imageView.setImageBitmap(bitmap);
                        float maxWidth = (float)activity.dp(180);
                        ViewGroup.LayoutParams layoutParams;
                        // Dimensions under 1 count as 1, so the division is never by zero. Taking
                        // the smaller ratio keeps the aspect ratio while fitting inside both
                        // limits, and it can exceed 1, enlarging small images. Example with
                        // dp(180)=360 and dp(200)=400: a 720x400 bitmap gives ratios 0.5 and 1.0,
                        // so the scale is 0.5 and the view is 360x200.
                        float widthScale = maxWidth / (float)(bitmap.getWidth() < 1 ? 1 : bitmap.getWidth());

                        float maxHeight = (float)activity.dp(200);
                        float scale = Math.min(widthScale, maxHeight / (float)(bitmap.getHeight() < 1 ? 1 : bitmap.getHeight()));
                        layoutParams = imageView.getLayoutParams();
                        float scaledWidth = scale * (float)bitmap.getWidth();
                                if (Float.isNaN(scaledWidth)) {
                                    throw new IllegalArgumentException("Cannot round NaN value.");
                                }

                                int width = Math.round(scaledWidth);
                                // Rounded sizes are floored at 1, so the view never gets a zero
                                // width or height.
                                layoutParams.width = width < 1 ? 1 : width;
                                float scaledHeight = scale * (float)bitmap.getHeight();
                                if (Float.isNaN(scaledHeight)) {
                                    throw new IllegalArgumentException("Cannot round NaN value.");
                                }

                                int height = Math.round(scaledHeight);
                                layoutParams.height = height < 1 ? 1 : height;
                        imageView.setLayoutParams(layoutParams);
                    }  else {
                        imageView.setContentDescription("图片加载失败");
                    }
                    return;
                }
                case 2:
                {
                    Cancellable cancellable = (Cancellable)fourthArg;
                    ResponseHandler responseHandler = (ResponseHandler)thirdArg;
                    Object result;
                    try {
                        AiChatClient client = cancellable.client;
                        // The balance query sends the order number under order_no; 14 is passed to
                        // post unchanged, like 11 in the model branch.
                        JSONObject request = client.buildRequest((String)firstArg).put("order_no", (String)secondArg);
                        Intrinsics.checkNotNullExpressionValue(request, "put(...)");
                        JSONObject response = client.post(14, request);
                        // optDouble returns NaN for a missing or non-numeric field, so an
                        // incomplete response yields NaN points rather than an exception.
                        result = new AiRechargeBalance(response.optDouble("balance_points"), response.optDouble("reserved_points"));
                    } catch (Throwable error) {
                        // Any Throwable, including JSON or network errors, becomes a Failure, so
                        // the callback still runs.
                        result = new Failure(error);
                    }
                    Handler mainHandler = cancellable.handler;
                    // The result is delivered on the Cancellable's handler through TaskRunnable
                    // mode 7, with thirdArg as the receiver.
                    mainHandler.post(new TaskRunnable(responseHandler, result, 7));
                    return;
                }
                default:
                {
                Cancellable cancellable = (Cancellable)fourthArg;
                ScreenFactory callback = (ScreenFactory)thirdArg;
                Object result;
                    try {
                        AiChatClient client = cancellable.client;
                        String model = (String)secondArg;
                        // A null model throws here; because this is inside the try, it becomes a
                        // Failure instead of stopping the worker.
                        Intrinsics.checkNotNullParameter(model, "model");
                        JSONObject request = client.buildRequest((String)firstArg).put("model", model);

                        Intrinsics.checkNotNullExpressionValue(request, "put(...)");
                        client.post(11, request);
                        // Success carries only Unit, so the callback can tell success from failure
                        // but gets no data.
                        result = Unit.INSTANCE;
                    } catch (Throwable error) {
                        result = new Failure(error);
                    }
                    Handler mainHandler = cancellable.handler;
                    // The outcome goes to TaskRunnable mode 4 on the same handler.
                    mainHandler.post(new TaskRunnable(callback, result, 4));
                }
        }
    }

    public final int mode;
    /**
     * These four fields only make sense together with mode. In the image modes they hold the URL
     * or bitmap, the holder, the ImageView and the activity. In the server modes they hold the
     * request argument, the value, the callback and the Cancellable.
     */
    public final Object firstArg;
    public final Serializable secondArg;
    public final Object thirdArg;
    public final Object fourthArg;
}
