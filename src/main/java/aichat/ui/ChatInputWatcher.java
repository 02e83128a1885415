/*
 * Copies the chat input field into MainActivity.messageDraft after every edit, so the draft can be
 * read without touching the view; the other two callbacks do nothing.
 */
package aichat.ui;

import com.cyvevel.oww.aichat.MainActivity;

public final class ChatInputWatcher implements android.text.TextWatcher {
    public ChatInputWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(android.text.Editable editable) {
        String value = null;
        if (editable != null) {
            value = editable.toString();
        } 
        MainActivity activity = this.activity;
        // A null Editable stores an empty draft, so messageDraft is never set to null here.
        if (value == null) {
            value = "";

        } 
        activity.messageDraft = value;
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    public final MainActivity activity;
}
