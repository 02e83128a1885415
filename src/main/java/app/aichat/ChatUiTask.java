package app.aichat;

import com.cyvevel.oww.aichat.MainActivity;

import aichat.ui.ConfigSyncHandler;
import aichat.ui.EntryMatcher;

/**
 * The field names do not match their contents: modelId holds the kind, messageId holds the holder
 * and callback holds the text, as the constructor assigns them.
 */
public final class ChatUiTask implements Runnable {
    public final int modelId;
    public final CallbackHolder messageId;
    public final String callback;


    public void run() {
        int kind = this.modelId;
        String text = this.callback;
        CallbackHolder holder = this.messageId;
        // Kind 0 appends one streamed chunk. Any other kind adds a media URL to the message.
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) holder.activity;
                String targetId = ((ChatMessage) holder.message).id;
                float[] FONT_SIZE_STEPS = MainActivity.FONT_SIZE_STEPS;
                // The chunk is dropped if the activity is no longer streaming this message or the
                // chunk is empty.
                if (activity.isReplyActive(targetId) && text.length() != 0) {
                    StringBuilder builder = activity.streamBuffer;
                    if (builder == null) {
                        builder = new StringBuilder();
                        activity.streamBuffer = builder;
                    }
                    // Emptiness is read before the append so the first chunk of a stream can be
                    // recognised.
                    boolean isEmpty = builder.length() == 0;


                    StringBuilder appended = builder.append(text);


                    // The first chunk replaces the message content; later chunks are flushed on a delay.
                    if (isEmpty) {
                        activity.updateMessage(targetId, new ConfigSyncHandler(2, appended));
                        activity.clearChatRefs();
                        activity.renderChat();
                    }
                    // Setting stopRequested before posting means later chunks do not schedule
                    // another delayed autoSendRunnable while the flag stays set.
                    if (activity.isReplyActive(targetId) && !activity.stopRequested) {
                        activity.stopRequested = true;
                        activity.mainHandler.postDelayed(activity.autoSendRunnable, 100L);

                    }
                }

                break;
            }
            default: {
                MainActivity activity = (MainActivity) holder.activity;
                String targetId = ((ChatMessage) holder.message).id;
                float[] FONT_SIZE_STEPS = MainActivity.FONT_SIZE_STEPS;
                if (activity.isReplyActive(targetId)) {
                    // The buffered chunks are flushed before the final text is applied, so the
                    // final update comes last.
                    activity.flushStreamBuffer(targetId);
                    activity.updateMessage(targetId, new EntryMatcher(text, 2));
                    activity.renderChat();

                }

                break;
            }
        }

    }


    public ChatUiTask(CallbackHolder holder, String text, int kind) {
        this.modelId = kind;
        this.messageId = holder;
        this.callback = text;

    }
}
