/*
 * Immutable chat message with an id, a role, text content, a media URL list and a creation time.
 * The full constructor null-checks only content and mediaUrls. The three-argument constructor
 * fills in an empty media list and System.currentTimeMillis(). copy builds a new message from an
 * existing one, always keeping its id, role and createdAt and choosing content and media through
 * the mask.
 */
package app.aichat;

import java.util.List;

import java.util.Objects;
import kotlin.jvm.internal.Intrinsics;

public final class ChatMessage {
    public final String id;
    public final String role;
    public final String content;
    public final List mediaUrls;
    public final long createdAt;

    public ChatMessage(String id, String role, String content, List mediaUrls, long createdAt) {
        Intrinsics.checkNotNullParameter(content, "content");
        Intrinsics.checkNotNullParameter(mediaUrls, "mediaUrls");
        this.id = id;
        this.role = role;
        this.content = content;
        this.mediaUrls = mediaUrls;
        this.createdAt = createdAt;
    }

    // Bit 4 of the mask keeps the old content, bit 8 keeps the old media URLs.
    public static ChatMessage copy(ChatMessage source, String content, List mediaUrls, int mask) {
        String id = source.id;
        String role = source.role;
        // The mask is applied before the null checks, so a null content argument is accepted when
        // bit 4 is set. Example: copy(m, "edited", null, 8) keeps m's media URLs and takes
        // "edited" as content.
        if ((mask & 4) != 0) {
            content = source.content;
        }
        if ((mask & 8) != 0) {
            mediaUrls = source.mediaUrls;
        }
        long createdAt = source.createdAt;
        // id and role come from source, so copy throws if the source was built with a null id or
        // role, even though the constructor accepts those.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(role, "role");
        Intrinsics.checkNotNullParameter(content, "content");
        Intrinsics.checkNotNullParameter(mediaUrls, "mediaUrls");
        return new ChatMessage(id, role, content, mediaUrls, createdAt);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChatMessage)) {
            return false;
        }
        ChatMessage chatMessage = (ChatMessage) obj;
        if (!Intrinsics.areEqual(this.id, chatMessage.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.role, chatMessage.role)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.content, chatMessage.content)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.mediaUrls, chatMessage.mediaUrls)) {
            return false;
        }
        return this.createdAt == chatMessage.createdAt;
    }

    @Override
    public final int hashCode() {
        // id is hashed directly and throws on null; role and content use Objects.hashCode. Fields
        // are joined in declaration order with multiplier 31.
        return Long.hashCode(this.createdAt) + ((this.mediaUrls.hashCode() + ((this.id.hashCode() * 31 + Objects.hashCode(this.role)) * 31 + Objects.hashCode(this.content)) * 31) * 31);
    }

    @Override
    public final String toString() {
        return "ChatMessage(id=" + this.id + ", role=" + this.role + ", content=" + this.content + ", mediaUrls=" + this.mediaUrls + ", createdAt=" + this.createdAt + ')';
    }

    public ChatMessage(String id, String role, String content) {
        this(id, role, content, kotlin.collections.EmptyList.INSTANCE, System.currentTimeMillis());
    }
}
