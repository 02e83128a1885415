/*
 * Saves a chat text size to the private "aichat_ui" preferences under "chat_text_size", then shows
 * the settings screen. It runs as a no-argument Kotlin callback whose result is Unit. The size is
 * fixed when the object is built, so each chosen size needs its own instance.
 */
package aichat.ui;

import android.content.Context;

import com.cyvevel.oww.aichat.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ChatTextSizeSaver implements Function0 {
    public final MainActivity activity;
    public final float textSize;

    public ChatTextSizeSaver(MainActivity mainActivity, float textSize) {
        this.activity = mainActivity;
        this.textSize = textSize;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        // apply() writes in the background. The settings screen is
        // shown right after.
        mainActivity.getSharedPreferences("aichat_ui", Context.MODE_PRIVATE).edit().putFloat("chat_text_size", this.textSize).apply();
        mainActivity.showScreen(Screen.SETTINGS);
        return Unit.INSTANCE;
    }
}
