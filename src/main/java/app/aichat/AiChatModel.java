/*
 * Immutable description of one chat model: four strings (id, display name, vendor, description)
 * and seven capability flags, all set once by the constructor. equals, hashCode and toString each
 * walk the fields in the same declaration order, so adding a field means updating all three and
 * the constructor together.
 */
package app.aichat;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class AiChatModel {
    public final String id;
    public final String displayName;

    public final String vendor;

    public final String description;


    /**
     * The seven flags are stored exactly as passed; nothing here derives one from another or
     * checks them against each other.
     */
    public final boolean chat;
    public final boolean selectable;
    public final boolean imageInput;
    public final boolean imageOutput;

    public final boolean imageGeneration;
    public final boolean videoGeneration;
    public final boolean markdown;


    /**
     * Every field takes part. Strings are compared with Intrinsics.areEqual and flags with !=,
     * so two models that differ only in one flag are not equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AiChatModel)) {
            return false;
        }
        AiChatModel other = (AiChatModel) obj;


        // The id is compared first, so models with different ids return false without the
        // remaining fields being read.
        if (!Intrinsics.areEqual(id, other.id)) {
            return false;
        }


        if (!Intrinsics.areEqual(displayName, other.displayName)) {
            return false;
        }


        if (!Intrinsics.areEqual(vendor, other.vendor)) {
            return false;
        }


        if (!Intrinsics.areEqual(description, other.description)) {
            return false;
        }

        // Flag checks run only after every string matched, so a mismatch in an earlier string
        // returns false before any flag is read.
        if (chat != other.chat) {
            return false;
        }

        if (selectable != other.selectable) {
            return false;
        }

        if (imageInput != other.imageInput) {
            return false;
        }

        if (imageOutput != other.imageOutput) {
            return false;
        }

        if (imageGeneration != other.imageGeneration) {
            return false;
        }

        if (videoGeneration != other.videoGeneration) {
            return false;
        }

        if (markdown != other.markdown) {
            return false;
        }

        return true;
    }


    public int hashCode() {

        // id.hashCode() is called directly, so hashCode requires a non-null id. The other three
        // strings are folded through Objects.hashCode.
        int idHash = id.hashCode() * 31;
        int nameHash = (idHash + Objects.hashCode(displayName)) * 31;

        int vendorHash = (nameHash + Objects.hashCode(vendor)) * 31;

        int descriptionHash = (vendorHash + Objects.hashCode(description)) * 31;

        // Boolean.hashCode gives 1231 for true and 1237 for false, so each flag adds one of those
        // before the next multiply by 31. Example: flipping only markdown changes the final result
        // by 6, since markdown is added last with no multiply after it.
        int chatHash = (Boolean.hashCode(chat) + descriptionHash) * 31;

        int selectableHash = (Boolean.hashCode(selectable) + chatHash) * 31;

        int imageInputHash = (Boolean.hashCode(imageInput) + selectableHash) * 31;

        int imageOutputHash = (Boolean.hashCode(imageOutput) + imageInputHash) * 31;

        int imageGenerationHash = (Boolean.hashCode(imageGeneration) + imageOutputHash) * 31;

        int videoGenerationHash = (Boolean.hashCode(videoGeneration) + imageGenerationHash) * 31;

        return Boolean.hashCode(markdown) + videoGenerationHash;
    }


    public String toString() {
        StringBuilder builder = new StringBuilder();
        // StringBuilder.append prints a null string as "null", so a model with no description
        // renders as description=null instead of failing.
        builder.append("AiChatModel(id=");
        builder.append(id);


        builder.append(", displayName=");
        builder.append(displayName);


        builder.append(", vendor=");
        builder.append(vendor);


        builder.append(", description=");
        builder.append(description);


        builder.append(", chat=");
        builder.append(chat);


        builder.append(", selectable=");
        builder.append(selectable);


        builder.append(", imageInput=");
        builder.append(imageInput);


        builder.append(", imageOutput=");
        builder.append(imageOutput);


        builder.append(", imageGeneration=");
        builder.append(imageGeneration);


        builder.append(", videoGeneration=");
        builder.append(videoGeneration);


        builder.append(", markdown=");
        builder.append(markdown);


        builder.append(")");
        return builder.toString();
    }


    /**
     * Stores arguments with no null or emptiness checks; a null id is still handled by equals
     * through Intrinsics.areEqual.
     */
    public AiChatModel(String id, String displayName, String vendor, String description, boolean chat, boolean selectable,
                       boolean imageInput, boolean imageOutput, boolean imageGeneration, boolean videoGeneration, boolean markdown) {

        super();
        this.id = id;
        this.displayName = displayName;
        this.vendor = vendor;
        this.description = description;
        this.chat = chat;
        this.selectable = selectable;
        this.imageInput = imageInput;
        this.imageOutput = imageOutput;
        this.imageGeneration = imageGeneration;
        this.videoGeneration = videoGeneration;
        this.markdown = markdown;
    }
}
