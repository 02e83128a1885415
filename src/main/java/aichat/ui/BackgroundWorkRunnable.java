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

/**
 * One class serves four jobs. The type and meaning of each field depend on mode, and each
 * constructor fills the fields for its own modes.
 */
public final class BackgroundWorkRunnable implements Runnable {
    public BackgroundWorkRunnable(String imageUrl, MainActivity activity, Ref.ObjectRef imageHolder, ImageView imageView) {
        this.mode = 0;
        this.firstArg = imageUrl;
        this.fourthArg = activity;
        this.secondArg = imageHolder;
        this.thirdArg = imageView;
    }

    /**
     * n picks the mode: 2 queries the recharge balance, and any value other than 0, 1 or 2 sets
     * the model.
     */
    public BackgroundWorkRunnable(Cancellable service, String requestArg, String value, Function1 callback, int n) {
        this.mode = n;
        this.fourthArg = service;
        this.firstArg = requestArg;
        this.secondArg = value;
        this.thirdArg = callback;
    }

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
        int mode = this.mode;
        Object thirdArg = this.thirdArg;
        Serializable serializable = this.secondArg;
        Object firstArg = this.firstArg;
        Object fourthArg = this.fourthArg;
        switch (mode) {
            case 0:
            {
                String imageUrl = (String)firstArg;
                MainActivity mainActivity;
    // Decoding runs off the main thread. The result, null included, is posted back as mode 1, so
    // the view is only touched on the main thread.
    Bitmap bitmap = ImageFetcher.loadBitmap(imageUrl, 768);
    (mainActivity = (MainActivity)fourthArg).mainHandler.post((Runnable)(new BackgroundWorkRunnable(bitmap, 
                    (Ref.ObjectRef)serializable, 
                    (ImageView)thirdArg, 
                    mainActivity)));
                break;
            }
                case 1:
                {
                    Bitmap bitmap = (Bitmap)firstArg;
                    ImageView imageView = (ImageView)thirdArg;
                    MainActivity activity = (MainActivity)fourthArg;
                    Ref.ObjectRef imageHolder = (Ref.ObjectRef)serializable;
                    if (bitmap != null) {
                        // Stored on the holder so the full-screen preview can reuse it without
                        // loading again.
                        imageHolder.element = (Object)bitmap;
                        imageView.setImageBitmap(bitmap);
                        float dp = (float)activity.dp(180);
                        ViewGroup.LayoutParams layoutParams;
                        // The image is scaled to fit a 180dp by 200dp box, keeping its aspect
                        // ratio, and small images are enlarged. At density 1, a 360x200 bitmap
                        // gives min(0.5, 1.0) = 0.5, so 180x100. Sizes below 1 are treated as 1 to
                        // avoid dividing by zero.
                        float f = dp / (float)(bitmap.getWidth() < 1 ? 1 : bitmap.getWidth());

                        float f2 = (float)activity.dp(200);
                        float min = Math.min(f, f2 / (float)(bitmap.getHeight() < 1 ? 1 : bitmap.getHeight()));
                        layoutParams = imageView.getLayoutParams();
                        float f3 = min * (float)bitmap.getWidth();
                                if (Float.isNaN(f3)) {
                                    throw new IllegalArgumentException("Cannot round NaN value.");
                                }

                                int value = Math.round(f3);
                                // Each side is never less than 1 pixel.
                                layoutParams.width = value < 1 ? 1 : value;
                                float f4 = min * (float)bitmap.getHeight();
                                if (Float.isNaN(f4)) {
                                    throw new IllegalArgumentException("Cannot round NaN value.");
                                }

                                int heightValue = Math.round(f4);
                                layoutParams.height = heightValue < 1 ? 1 : heightValue;
                        imageView.setLayoutParams(layoutParams);
                    }  else {
                        // On a failed load the view keeps its size, and only the description
                        // changes.
                        imageView.setContentDescription("图片加载失败");
                    }
                    return;
                }
                case 2:
                {
                    Cancellable cancellable = (Cancellable)fourthArg;
                    ResponseHandler responseHandler = (ResponseHandler)thirdArg;
                    Object obj;
                    try {
                        AiChatClient client = (AiChatClient)cancellable.client;
                        JSONObject put = client.buildRequest((String)firstArg).put("order_no", (String)serializable);
                        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                        JSONObject post = client.post(14, put);
                        // optDouble gives NaN for a missing field.
                        obj = new AiRechargeBalance(post.optDouble("balance_points"), post.optDouble("reserved_points"));
                    } catch (Throwable th) {
                        // Any Throwable, casts and network errors included, becomes a Failure. The
                        // handler therefore always receives a result on the main handler.
                        obj = new Failure(th);
                    }
                    Handler mainHandler = (Handler)cancellable.handler;
                    mainHandler.post(new TaskRunnable(responseHandler, obj, 7));
                    return;
                }
                default:
                {
                Cancellable cancellable = (Cancellable)fourthArg;
                ScreenFactory responseHandler = (ScreenFactory)thirdArg;
                Object obj;
                    try {
                        AiChatClient aiChatService = (AiChatClient)cancellable.client;
                        String model = (String)serializable;
                        aiChatService.getClass();
                        // A null model also ends up as a Failure through the catch below.
                        Intrinsics.checkNotNullParameter(model, "model");
                        JSONObject request = (JSONObject)aiChatService.buildRequest((String)firstArg).put("model", model);

                        Intrinsics.checkNotNullExpressionValue(request, "put(...)");
                        aiChatService.post(11, request);
                        obj = Unit.INSTANCE;
                    } catch (Throwable th2) {
                        obj = new Failure(th2);
                    }
                    Handler handler2 = (Handler)cancellable.handler;
                    handler2.post((Runnable)new TaskRunnable(responseHandler, obj, 4));
                }
        }
    }

    public final int mode;
    public final Object firstArg;
    public final Serializable secondArg;
    public final Object thirdArg;
    public final Object fourthArg;
}
