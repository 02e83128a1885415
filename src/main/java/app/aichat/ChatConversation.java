/*
 * Immutable conversation with an id, a title, an update time and a list of messages, plus toJson
 * to build its org.json form. id and title are null-checked at construction, but messages is not,
 * and toJson, equals and hashCode all read it. toJson writes the header fields, then walks
 * messages once, turning each ChatMessage into a nested object, and stores them as an array under
 * "messages".
 */
package app.aichat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;
import kotlin.jvm.internal.Intrinsics;

public final class ChatConversation {
    public final String id;
    public final String title;
    public final long updatedAt;
    public final List messages;

    public ChatConversation(String id, String title, long updatedAt, List messages) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        this.id = id;
        this.title = title;
        this.updatedAt = updatedAt;
        this.messages = messages;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("id", this.id).put("title", this.title).put("updated_at", this.updatedAt);
        Iterable iterable = this.messages;
        // Pre-sizes the list to messages.size() when it is a Collection, and to 10 otherwise; this
        // affects capacity only, not the result.
        ArrayList messageJsons = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, 10));
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            // Every element must be a ChatMessage. Any other type throws ClassCastException, and a
            // null element fails when its id is read.
            ChatMessage chatMessage = (ChatMessage) it.next();
            // Keys are snake_case as written here, and mediaUrls is wrapped in a JSONArray. A null
            // id or role leaves that key out, because JSONObject.put with a null value removes the
            // key.
            JSONObject messageJson = new JSONObject().put("id", chatMessage.id).put("role", chatMessage.role).put("content", chatMessage.content).put("media_urls", new JSONArray(chatMessage.mediaUrls)).put("created_at", chatMessage.createdAt);
            messageJsons.add(messageJson);
        }
        // Messages keep their list order; an empty list yields "messages": [].
        return json.put("messages", new JSONArray(messageJsons));
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChatConversation)) {
            return false;
        }
        ChatConversation chatConversation = (ChatConversation) obj;
        if (!Intrinsics.areEqual(this.id, chatConversation.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, chatConversation.title)) {
            return false;
        }
        if (this.updatedAt != chatConversation.updatedAt) {
            return false;
        }
        return Intrinsics.areEqual(this.messages, chatConversation.messages);
    }

    @Override
    public final int hashCode() {
        return this.messages.hashCode() + ((Long.hashCode(this.updatedAt) + (this.id.hashCode() * 31 + Objects.hashCode(this.title)) * 31) * 31);
    }

    @Override
    public final String toString() {
        return "ChatConversation(id=" + this.id + ", title=" + this.title + ", updatedAt=" + this.updatedAt + ", messages=" + this.messages + ')';
    }
}
