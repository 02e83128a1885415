package app.aichat;

import com.cyvevel.oww.aichat.MainActivity;

import aichat.ui.ConfigSyncHandler;
import aichat.ui.EntryMatcher;

/**
 * Applies one streamed piece of a reply on the main thread: kind 0 appends a text chunk, any other
 * kind adds a media URL to the reply message.
 */
public final class ChatUiTask implements Runnable {
    public final int kind;
    public final CallbackHolder holder;
    public final String text;


    public void run() {
        // Kind 0 appends one streamed chunk. Any other kind adds a media URL to the message.
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) holder.activity;
                String targetId = ((ChatMessage) holder.message).id;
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


                    builder.append(text);


                    // The first chunk replaces the message content; later chunks are flushed on a delay.
                    if (isEmpty) {
                        activity.updateMessage(targetId, new ConfigSyncHandler(2, builder));
                        activity.stopThinkingAnimation();
                        activity.renderChat();
                    }
                    // Setting streamRenderPending before posting means later chunks do not schedule
                    // another delayed streamRenderRunnable while the flag stays set.
                    if (activity.isReplyActive(targetId) && !activity.streamRenderPending) {
                        activity.streamRenderPending = true;
                        activity.mainHandler.postDelayed(activity.streamRenderRunnable, 100L);

                    }
                }

                break;
            }
            default: {
                MainActivity activity = (MainActivity) holder.activity;
                String targetId = ((ChatMessage) holder.message).id;
                if (activity.isReplyActive(targetId)) {
                    // The buffered chunks are flushed before the media URL is added, so the
                    // URL update comes last.
                    activity.flushStreamBuffer(targetId);
                    activity.updateMessage(targetId, new EntryMatcher(text, 2));
                    activity.renderChat();

                }

                break;
            }
        }

    }


    public ChatUiTask(CallbackHolder holder, String text, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.text = text;

    }
}
