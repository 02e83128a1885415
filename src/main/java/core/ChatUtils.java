/*
 * Gathers static helpers that turn server JSON into chat conversations, messages, policy and
 * profile objects; that gate the app on privacy consent, minimum version and signing certificates;
 * and that render text as a scaled QR bit matrix. Conversation parsing feeds each message through
 * parseChatMessage and falls back to buildTitleFromMessages for the title. Assistant content is
 * flattened by toMessageContent through the mutually recursive appendContent and collectImageUrl.
 * Auth errors flow from toPolicyViolation into parseVersionPolicy and then enforceMinimumVersion,
 * which depends on parseVersionParts. encodeQrCode runs the whole QR pipeline inline, and checked
 * exceptions leave these helpers unchecked through sneakyThrow.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import app.auth.AuthApiException;
import app.auth.Formatter;
import app.auth.CloudPolicy;
import app.auth.UserProfile;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import java.util.ListIterator;
import kotlin.collections.CollectionsKt;

import app.aichat.ChatConversation;
import app.aichat.ChatMessage;
import app.aichat.DecodedStreamEvent;
import app.aichat.ImageFetcher;

import kotlin.collections.ArraysKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;

import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.aichat.auth.NativeProtection;

import com.cyvevel.oww.star.R;

import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.CharacterSetECI;
import com.google.zxing.common.StringUtils;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import galois.GaloisField;
import galois.GaloisPoly;

import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.Intrinsics;

import qrcode.ResultList;

import qrcode.BytePair;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import qrcode.Encoder;
import qrcode.EncoderUtils;
import qrcode.MaskUtil;
import qrcode.Segment;

import com.google.zxing.qrcode.decoder.Version.ECB;
import com.google.zxing.qrcode.decoder.Version.ECBlocks;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

import kotlin.ranges.IntRange;

import kotlin.reflect.KClass;

import kotlin.text.StringsKt;

import viewcompat.UnhandledKeyTracker;

import java.io.Closeable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for parsing chat data, policies and profiles, for version and signing checks, and
 * for QR encoding.
 */
public final class ChatUtils {
    public static boolean reflectionReady;

    /**
     * Read only by closeWithSuppressed on API levels below 19, where it is invoked with the
     * primary throwable as receiver and the close error as its single argument.
     */
    public static Method addSuppressedMethod;
    public static long lastCheckMillis;

    public static Method getStackTraceMethod;

    /**
     * Builds a conversation only when the JSON has a non-blank id and at least one message that
     * parseChatMessage accepts; otherwise it returns null. A missing messages array counts as
     * empty, and non-object entries or rejected messages are skipped rather than failing the whole
     * conversation.
     */
    public static ChatConversation parseConversation(JSONObject json) {
        String id = json.optString("id");
        Intrinsics.checkNotNull(id);
        if (StringsKt.isBlank(id)) {
            return null;
        }
        JSONArray messagesJson = json.optJSONArray("messages");
        if (messagesJson == null) {
            messagesJson = new JSONArray();
        }
        List parsedMessages = newListBuilder();
        int length = messagesJson.length();
        for (int i = 0; i < length; i++) {
            JSONObject messageObj = messagesJson.optJSONObject(i);
            if (messageObj != null) {
                ChatMessage message = parseChatMessage(messageObj);
                if (message != null) {
                    parsedMessages.add(message);
                }
            }
        }
        // sealList turns the builder into a finished read-only list, so the list handed to
        // ChatConversation is the same one the title and timestamp steps below read.
        List messages = sealList(parsedMessages);
        if (messages.isEmpty()) {
            return null;
        }
        // A blank or missing title is replaced by one derived from the first non-blank user
        // message.
        String title = json.optString("title");
        if (StringsKt.isBlank(title)) {
            title = buildTitleFromMessages(messages);
        }
        Intrinsics.checkNotNullExpressionValue(title, "ifBlank(...)");
        // The list is non-empty at this point, so the first next() has an element; the loop then
        // keeps the largest createdAt. For messages created at 100, 300 and 200, the result is
        // 300.
        ListIterator messageIterator = messages.listIterator(0);
        if (!messageIterator.hasNext()) {
            throw new NoSuchElementException();
        }
        long maxTimestamp = ((ChatMessage) messageIterator.next()).createdAt;
        while (messageIterator.hasNext()) {
            long next = ((ChatMessage) messageIterator.next()).createdAt;
            if (maxTimestamp < next) {
                maxTimestamp = next;
            }
        }
        // An updated_at value in the JSON wins when present; the newest message time is only the
        // default.
        long updatedAt = json.optLong("updated_at", maxTimestamp);
        return new ChatConversation(id, title, updatedAt, messages);
    }

    /**
     * Accepts only messages with a non-blank id and a role of exactly user or assistant; any other
     * role, including a missing one, gives null. Content defaults to an empty string, and
     * media_urls keeps, in order, only those entries whose string form passes the ImageFetcher
     * check.
     */
    public static ChatMessage parseChatMessage(JSONObject json) {
        String id = json.optString("id");
        String role = json.optString("role");
        Intrinsics.checkNotNull(id);
        if (!StringsKt.isBlank(id) && setOfItems("user", "assistant").contains(role)) {
            JSONArray mediaUrls = json.optJSONArray("media_urls");
            if (mediaUrls == null) {
                mediaUrls = new JSONArray();
            }
            Intrinsics.checkNotNull(role);
            String content = json.optString("content");
            Intrinsics.checkNotNullExpressionValue(content, "optString(...)");
            List urlList = newListBuilder();
            int mediaLength = mediaUrls.length();
            for (int i = 0; i < mediaLength; i++) {
                String url = mediaUrls.optString(i);
                // URLs that fail isSafeHttpsUrl are dropped silently instead of failing the message.
                if (!ImageFetcher.isSafeHttpsUrl(url)) {
                    url = null;
                }
                if (url != null) {
                    urlList.add(url);
                }
            }
            List urls = sealList(urlList);
            // Without created_at the parse time is used, so the same JSON parsed twice can yield
            // different timestamps.
            long createdAt = json.optLong("created_at", System.currentTimeMillis());
            return new ChatMessage(id, role, content, urls, createdAt);
        }
        return null;
    }

    /**
     * Returns the wrapper class for a primitive KClass, so int maps to Integer and void maps to
     * Void; reference types come back unchanged. The cast requires the argument to be a
     * ClassReference.
     */
    public static final Class toBoxedClass(KClass typeHolder) {
        Intrinsics.checkNotNullParameter(typeHolder, "<this>");
        Class cls = ((ClassReference) typeHolder).getJClass();
        if (cls.isPrimitive()) {
            switch (cls.getName()) {
                case "boolean":
                    return Boolean.class;
                case "char":
                    return Character.class;
                case "byte":
                    return Byte.class;
                case "short":
                    return Short.class;
                case "int":
                    return Integer.class;
                case "float":
                    return Float.class;
                case "long":
                    return Long.class;
                case "double":
                    return Double.class;
                case "void":
                    return Void.class;
                default:
                    break;
            }
        }
        return cls;
    }

    /**
     * Finds the last value reached when stepping from start toward end by step, without iterating.
     * For step 3 from 0 to 10, the end and start residues are 1 and 0, the difference is 1, and
     * the result is 9 (0, 3, 6, 9). For step -3 from 10 to 0, the residues are 1 and 0 and the
     * result is 0 + 1 = 1 (10, 7, 4, 1).
     */
    public static final int lastProgressionElement(int start, int end, int step) {
        if (step > 0) {
            if (start < end) {
                // Each residue is lifted into [0, step) because Java's % keeps the sign of the
                // dividend, so -1 % 3 is -1 rather than 2.
                int endMod = end % step;
                if (endMod < 0) {
                    endMod += step;
                }
                int startMod = start % step;
                int difference = (endMod - (startMod >= 0 ? startMod : startMod + step)) % step;
                return end - (difference >= 0 ? difference : difference + step);
            }
        } else {
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            if (start > end) {
                int negatedStep = -step;
                int startMod = start % negatedStep;
                if (startMod < 0) {
                    startMod += negatedStep;
                }
                int endMod = end % negatedStep;
                int difference = (startMod - (endMod >= 0 ? endMod : endMod + negatedStep)) % negatedStep;
                return (difference >= 0 ? difference : difference + negatedStep) + end;
            }
        }
        // Reached when the range is empty in the step's direction or start already equals end; end
        // is returned as is.
        return end;
    }

    /**
     * Consent counts only when the agreed flag is set and the stored consent version equals the
     * fixed string below. A consent saved under any other version string, or with none, returns
     * false.
     */
    public static boolean hasAcceptedPrivacy(MainActivity mainActivity) {
        SharedPreferences prefs = mainActivity.getSharedPreferences("watch_app_privacy_prefs", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
        if (prefs.getBoolean("key_privacy_agreed", false)) {
            if (Intrinsics.areEqual(prefs.getString("key_consent_version", null), "2026-09-26-aichat-v4")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for Unicode whitespace or space separators; the second test also covers non-breaking
     * spaces, which Character.isWhitespace alone rejects.
     */
    public static boolean isBlankChar(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * Returns an immutable one-element list; the element may be null.
     */
    public static List singletonListOf(Object element) {
        List singletonList = Collections.singletonList(element);
        Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(...)");
        return singletonList;
    }

    /**
     * Zero elements give the shared EmptySet, one gives an immutable singleton, and more give a
     * LinkedHashSet that keeps first-seen order and drops duplicates, so (a, b, a) becomes {a, b}.
     * Only the last case returns a set that can be modified.
     */
    public static Set setOfItems(Object... elements) {
        if (elements.length != 0) {
            if (elements.length != 1) {
                LinkedHashSet set = new LinkedHashSet(MapsKt.mapCapacity(elements.length));
                for (Object element : elements) {
                    set.add(element);
                }
                return set;
            }
            Set singleton = Collections.singleton(elements[0]);
            Intrinsics.checkNotNullExpressionValue(singleton, "singleton(...)");
            return singleton;
        }
        return EmptySet.INSTANCE;
    }

    /**
     * Rethrows the wrapped exception, unchecked, when result is a Failure; any other value, null
     * included, passes silently.
     */
    public static final void throwIfFailed(Object result) {
        if (result instanceof Failure) {
            throw sneakyThrow(((Failure) result).exception);
        }
    }

    /**
     * Picks the first message whose role is user and whose content is not blank, collapses each
     * whitespace run to one space, and trims. An empty result falls back to a fixed placeholder
     * title; titles over 18 characters are cut to 18 and followed by an ellipsis. For content with
     * a line break and extra spaces between Hi and there, the title is Hi there.
     */
    public static String buildTitleFromMessages(List messages) {
        Intrinsics.checkNotNullParameter(messages, "messages");
        ChatMessage firstUserMessage = null;
        Iterator it = messages.iterator();
        while (it.hasNext()) {
            ChatMessage next = (ChatMessage) it.next();
            if (Intrinsics.areEqual(next.role, "user") && !StringsKt.isBlank(next.content)) {
                firstUserMessage = next;
                break;
            }
        }
        String content = firstUserMessage != null ? firstUserMessage.content : null;
        // The pattern matches tabs and line breaks as well as spaces, so multi-line prompts become
        // a single line.
        String collapsed = content != null ? Pattern.compile("\\s+").matcher(content).replaceAll(" ") : null;
        if (collapsed == null) {
            collapsed = "";
        }
        String title = StringsKt.trim(collapsed).toString();
        if (StringsKt.isBlank(title)) {
            return "图片对话";
        }
        // Length is counted in UTF-16 chars, so a character outside the basic plane uses two of
        // the 18.
        if (title.length() <= 18) {
            return title;
        }
        return StringsKt.take(title, 18) + "…";
    }

    public static final String collectionToString(Object[] array, int offset, int length, Collection collection) {
        // The capacity guess allows about three characters per element plus the brackets; the
        // builder grows when elements print longer.
        StringBuilder sb = new StringBuilder((length * 3) + 2);
        sb.append("[");
        for (int index = 0; index < length; index++) {
            if (index > 0) {
                sb.append(", ");
            }
            Object element = array[offset + index];
            // Identity comparison keeps a collection that contains itself from recursing into its
            // own string form.
            if (element == collection) {
                sb.append("(this Collection)");
            } else {
                sb.append(element);
            }
        }
        sb.append("]");
        String result = sb.toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }

    /**
     * Adds three keys to the given object and returns it: the first certificate digest (an empty
     * string when none could be read), the full digest list, and a scheme label that depends only
     * on the SDK level, v2+ from API 28 and v1 below. History is preferred, so a rotated single
     * signer can contribute several digests.
     */
    public static JSONObject addSigningInfo(Context context, JSONObject json) throws JSONException {
        List hashes = getSigningCertificateHashes(context, true);
        String firstHash = hashes.isEmpty() ? null : (String) hashes.get(0);
        if (firstHash == null) {
            firstHash = "";
        }
        json.put("signing_certificate_sha256", firstHash);
        json.put("signing_certificate_sha256_list", new JSONArray(hashes));
        // put returns the same JSONObject it was called on, so the caller gets its own object
        // back.
        return json.put("signing_scheme", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? "v2+" : "v1");
    }

    /**
     * Turns a builder from newListBuilder into the finished read-only list.
     */
    public static <E> List<E> sealList(List<E> builder) {
        return CollectionsKt.build(builder);
    }

    /**
     * Accepts radix 2 through 36 inclusive; 1 or 37 throw, with the allowed range in the message.
     */
    public static void checkRadix(int radix) {
        if (2 > radix || radix >= 37) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntRange(2, 36));
        }
    }

    /**
     * Bounds are checked before order, so fromIndex -1 reports IndexOutOfBounds even if it also
     * exceeds toIndex. An empty range with fromIndex, toIndex and size all equal passes.
     */
    public static void checkSubRange(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    /**
     * Closes the resource and, when a primary throwable is given, attaches any close failure to it
     * instead of letting that failure replace it; the method then returns normally and leaves the
     * primary to the caller. A null closeable is ignored, and with no primary a close failure
     * propagates. Any exception, including one from the reflective call, leaves unchecked through
     * sneakyThrow.
     */
    public static final void closeWithSuppressed(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                } catch (Throwable closeError) {
                    // Closing can throw the very object that is the primary cause, and a throwable
                    // cannot be added as suppressed to itself, so that case is skipped.
                    if (cause != closeError) {
                        // Below API 19,
                        // addSuppressed is called reflectively if the method was found; otherwise
                        // the close error is dropped.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            cause.addSuppressed(closeError);
                            return;
                        }
                        Method method = addSuppressedMethod;
                        if (method != null) {
                            method.invoke(cause, closeError);
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Clamps value into [minimum, maximum]: for 15 in [0, 10] the result is 10, and for -3 it is
     * 0. An inverted range throws even when value lies between the bounds.
     */
    public static int coerceInRange(int value, int minimum, int maximum) {
        if (minimum > maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum " + minimum + ".");
        }
        if (value < minimum) {
            return minimum;
        }
        if (value > maximum) {
            return maximum;
        }
        return value;
    }

    /**
     * Null sorts before any non-null value, and two nulls or the same object compare equal;
     * otherwise natural ordering applies. For (null, 5) the result is -1.
     */
    public static int compareNullable(Comparable first, Comparable second) {
        if (first == second) {
            return 0;
        }
        if (first == null) {
            return -1;
        }
        if (second == null) {
            return 1;
        }
        return first.compareTo(second);
    }

    /**
     * Splits a version string into at least four non-negative integers for comparison. Whitespace
     * is trimmed, then everything from the first '-' and then from the first '+' is cut before
     * splitting on dots. Shorter lists are zero-padded and longer ones are kept whole, so 2.1
     * gives [2, 1, 0, 0] and 1.2.3.4.5 keeps five parts.
     */
    public static final ArrayList parseVersionParts(String version) {
        String trimmed = StringsKt.trim(version).toString();
        String release = StringsKt.substringBefore(trimmed, '-', trimmed);
        Iterable split = StringsKt.split(StringsKt.substringBefore(release, '+', release), new char[]{'.'}, false, 0);
        ArrayList parts = new ArrayList(CollectionsKt.collectionSizeOrDefault(split, 10));
        for (String part : (Iterable<String>) split) {
            Intrinsics.checkNotNullParameter(part, "<this>");
            checkRadix(10);
            int length = part.length();
            Integer parsed = null;
            // parses the part as a decimal int, accumulating negatively to detect overflow
            parse:
            if (length != 0) {
                char first = part.charAt(0);
                // Comparing the first char with '0' separates sign characters, which sort below
                // digits, from the digit path; non-digit chars at or above '0' are rejected later
                // by Character.digit.
                int compare = Intrinsics.compare(first, 48);
                // Limit is the most negative total allowed: -Integer.MAX_VALUE for unsigned or
                // plus-signed input and Integer.MIN_VALUE after a minus, since only a negative
                // result may reach MIN_VALUE.
                int limit = -Integer.MAX_VALUE;
                int index;
                boolean negative;
                if (compare < 0) {
                    // A lone sign character has no digits, so the part parses to nothing and later
                    // counts as 0.
                    if (length == 1) {
                        break parse;
                    }
                    if (first == '+') {
                        index = 1;
                        negative = false;
                    } else if (first == '-') {
                        limit = Integer.MIN_VALUE;
                        index = 1;
                        negative = true;
                    } else {
                        break parse;
                    }
                } else {
                    index = 0;
                    negative = false;
                }
                int result = 0;
                // The threshold starts loose. The first time result drops below it, it is
                // tightened once to limit / 10, and being below the tightened value means the next
                // multiply by 10 would overflow, so parsing fails.
                int limitBeforeMultiply = -59652323;
                while (index < length) {
                    int digit = Character.digit(part.charAt(index), 10);
                    if (digit < 0) {
                        break parse;
                    }
                    if (result < limitBeforeMultiply) {
                        if (limitBeforeMultiply != -59652323) {
                            break parse;
                        }
                        limitBeforeMultiply = limit / 10;
                        if (result < limitBeforeMultiply) {
                            break parse;
                        }
                    }
                    // After the multiply, subtracting the digit must stay at or above limit. For
                    // 2147483648, the last step gives -2147483640, which is below -2147483647 + 8,
                    // so parsing fails and the part becomes 0.
                    int multiplied = result * 10;
                    if (multiplied < limit + digit) {
                        break parse;
                    }
                    result = multiplied - digit;
                    index++;
                }
                // Undoes the sign trick: for 42 the loop ends with -42 and the flip gives 42,
                // while for -7 the stored -7 is kept and then turned into 0 below.
                parsed = negative ? result : -result;
            }
            int value;
            // Parts that do not parse or come out negative count as 0. For example "1.x.-3" gives
            // [1, 0, 0, 0]. A '-' pre-release and a '+' build suffix were already cut from the whole
            // string, so "1.0.25-beta" reads as [1, 0, 25, 0].
            if (parsed == null || (value = parsed) < 0) {
                value = 0;
            }
            parts.add(Integer.valueOf(value));
        }
        // Padding only adds zeros to reach four parts; the result is a new list from
        // CollectionsKt.plus.
        int missing = 4 - parts.size();
        if (missing < 0) {
            missing = 0;
        }
        ArrayList padding = new ArrayList(missing);
        for (int index = 0; index < missing; index++) {
            padding.add(Integer.valueOf(0));
        }
        return (ArrayList) CollectionsKt.plus(parts, padding);
    }

    /**
     * Only the upper bound is checked; a toIndex equal to size is allowed.
     */
    public static final void checkToIndex(int toIndex, int size) {
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }

    /**
     * Returns a Kotlin list builder with initial capacity 10; each caller here finishes it with
     * sealList.
     */
    public static <E> List<E> newListBuilder() {
        return CollectionsKt.createListBuilder(10);
    }

    /**
     * A plain string becomes the event text with no media list. Any other value, such as a JSON
     * array of parts or a single object, is walked by appendAllContent, which concatenates text
     * parts and gathers image URLs; the URL set keeps first-seen order and drops repeats before it
     * is copied into a list.
     */
    public static DecodedStreamEvent toMessageContent(Object content) {
        if (content instanceof String) {
            return new DecodedStreamEvent((String) content, null, null, null, false, 30);
        }
        StringBuilder sb = new StringBuilder();
        LinkedHashSet urls = new LinkedHashSet();
        appendAllContent(sb, urls, content);
        String text = sb.toString();
        Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
        List mediaUrls = CollectionsKt.toList(urls);
        return new DecodedStreamEvent(text, mediaUrls, null, null, false, 28);
    }

    /**
     * Accepts an image reference either as an object with a url field or as a bare string, and
     * adds it only when it passes the ImageFetcher check. A URL seen before is stored once because
     * the set ignores duplicates.
     */
    public static final void collectImageUrl(LinkedHashSet urls, Object value) {
        String url;
        if (value instanceof JSONObject) {
            url = ((JSONObject) value).optString("url");
        } else if (value instanceof String) {
            url = (String) value;
        } else {
            // Values that are neither an object nor a string become an empty string, which is
            // passed to isSafeHttpsUrl as is.
            url = "";
        }
        Intrinsics.checkNotNull(url);
        if (ImageFetcher.isSafeHttpsUrl(url)) {
            urls.add(url);
        }
    }

    /**
     * Walks a content value depth first. Arrays pass their parent kind on to each element. Objects
     * whose type, lowercased with Locale.ROOT, is text or output_text add their non-empty text
     * with no separator, so parts Hello and World give HelloWorld. Strings and numbers reached
     * here add nothing.
     */
    public static final void appendContent(StringBuilder sb, LinkedHashSet urls, Object value, String parentKind) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            int length = array.length();
            for (int i = 0; i < length; i++) {
                appendContent(sb, urls, array.opt(i), parentKind);
            }
        } else if (value instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) value;
            String rawType = jsonObject.optString("type");
            Intrinsics.checkNotNullExpressionValue(rawType, "optString(...)");
            String type = rawType.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(type, "toLowerCase(...)");
            if (setOfItems("text", "output_text").contains(type)) {
                String text = jsonObject.optString("text");
                Intrinsics.checkNotNullExpressionValue(text, "optString(...)");
                if (text.length() > 0) {
                    sb.append(jsonObject.optString("text"));
                }
            }
            // An object counts as an image holder when its own type starts with image or when it
            // sits under an images or data key. A part of type image_url whose image_url object
            // has a url yields that url, and an entry under data with just a url field yields it
            // too. All three keys are tried, so one object can add up to three URLs.
            if (StringsKt.startsWith(type, "image", false) || parentKind.equals("image")) {
                collectImageUrl(urls, jsonObject.opt("image_url"));
                collectImageUrl(urls, jsonObject.opt("image"));
                collectImageUrl(urls, jsonObject.opt("url"));
            }
            // content and output restart with an empty parent kind, so image detection below them
            // depends on each object's own type, while images and data mark everything below them
            // as images. A text object may also carry nested content, which is appended after its
            // own text.
            appendAllContent(sb, urls, jsonObject.opt("content"));
            appendAllContent(sb, urls, jsonObject.opt("output"));
            appendContent(sb, urls, jsonObject.opt("images"), "image");
            appendContent(sb, urls, jsonObject.opt("data"), "image");
        }
    }

    /**
     * Entry point for a value that has no enclosing images or data key.
     */
    public static void appendAllContent(StringBuilder sb, LinkedHashSet urls, Object value) {
        appendContent(sb, urls, value, "");
    }

    /**
     * Does work only below API 28 and returns false at once from API 28 on. A tracker is kept in a
     * view tag and created on first use. The same KeyEvent object seen twice in a row is detected
     * through a weak reference, and the repeat returns false. The result is true only when a
     * captured view reference exists for the event's key code.
     */
    public static boolean dispatchUnhandledKey(View view, KeyEvent keyEvent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ArrayList viewsWithListeners = UnhandledKeyTracker.viewsWithListeners;
            UnhandledKeyTracker manager = (UnhandledKeyTracker) view.getTag(R.id.tag_unhandled_key_event_manager);
            Reference captured = null;
            if (manager == null) {
                manager = new UnhandledKeyTracker();
                manager.viewsContainingListeners = null;
                manager.capturedKeys = null;
                manager.lastDispatchedEvent = null;
                view.setTag(R.id.tag_unhandled_key_event_manager, manager);
            }
            Reference lastEvent = manager.lastDispatchedEvent;
            // Weak references keep the tag from holding the event or the target view alive.
            if (lastEvent == null || lastEvent.get() != keyEvent) {
                manager.lastDispatchedEvent = new WeakReference(keyEvent);
                if (manager.capturedKeys == null) {
                    manager.capturedKeys = new SparseArray();
                }
                SparseArray capturedKeys = manager.capturedKeys;
                // On key up the captured target is taken out of the map here so the next
                // press starts fresh; for other actions it stays in place and is only read.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    int indexOfKey = capturedKeys.indexOfKey(keyEvent.getKeyCode());
                    if (indexOfKey >= 0) {
                        captured = (WeakReference) capturedKeys.valueAt(indexOfKey);
                        capturedKeys.removeAt(indexOfKey);
                    }
                }
                if (captured == null) {
                    captured = (WeakReference) capturedKeys.get(keyEvent.getKeyCode());
                }
                if (captured != null) {
                    View target = (View) captured.get();
                    // A captured view that has been collected or detached skips the listener
                    // lookup but still makes the method return true.
                    if (target != null && target.isAttachedToWindow()) {
                        ArrayList listeners = (ArrayList) target.getTag(R.id.tag_unhandled_key_listeners);
                        if (listeners != null) {
                            int last = listeners.size() - 1;
                            if (last >= 0) {
                                listeners.get(last).getClass();
                                throw new ClassCastException();
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Encodes contents into a QR symbol and scales it into a BitMatrix at least width by height.
     * Hints may set error correction, margin, GS1, compact mode, charset, version and mask;
     * without them it uses level L, margin 4, the default charset, and automatic version and mask.
     * The stages run in order: bit stream, terminator and padding, block split with Reed-Solomon
     * codes, interleaving, mask choice by penalty, then scaling. Any failure, including
     * WriterException, is rethrown unchecked.
     */
    public static BitMatrix encodeQrCode(String contents, int width, int height, Map hints) {
        try {
            if (contents.isEmpty()) {
                throw new IllegalArgumentException("Found empty contents");
            }
            // Zero is accepted; the output then takes the natural symbol size plus margins.
            if (width < 0 || height < 0) {
                throw new IllegalArgumentException("Requested dimensions are too small: " + width + "x" + height);
            }
            int margin;
            // error correction level: 1 = L, 2 = M, 3 = Q, 4 = H
            int ecLevel;
            if (hints != null) {
                EncodeHintType errorCorrectionHint = EncodeHintType.ERROR_CORRECTION;
                if (hints.containsKey(errorCorrectionHint)) {
                    // Hint values are read through toString, so either an ErrorCorrectionLevel
                    // constant or its name string works, and names are case-sensitive.
                    String levelName = hints.get(errorCorrectionHint).toString();
                    if (levelName == null) {
                        throw new NullPointerException("Name is null");
                    }
                    if (!levelName.equals("L")) {
                        if (levelName.equals("M")) {
                            ecLevel = 2;
                        } else if (levelName.equals("Q")) {
                            ecLevel = 3;
                        } else {
                            if (!levelName.equals("H")) {
                                throw new IllegalArgumentException("No enum constant com.google.zxing.qrcode.decoder.ErrorCorrectionLevel."
                                        .concat(levelName));
                            }
                            ecLevel = 4;
                        }
                    } else {
                        ecLevel = 1;
                    }
                } else {
                    ecLevel = 1;
                }
                EncodeHintType marginHint = EncodeHintType.MARGIN;
                if (hints.containsKey(marginHint)) {
                    // A non-numeric margin hint makes parseInt throw, which ends the encoding.
                    margin = Integer.parseInt(hints.get(marginHint).toString());
                } else {
                    margin = 4;
                }
            } else {
                margin = 4;
                ecLevel = 1;
            }
            Charset defaultCharset = EncoderUtils.DEFAULT_CHARSET;
            boolean gs1Format;
            if (hints != null) {
                EncodeHintType gs1Hint = EncodeHintType.GS1_FORMAT;
                gs1Format = hints.containsKey(gs1Hint) && Boolean.parseBoolean(hints.get(gs1Hint).toString());
            } else {
                gs1Format = false;
            }
            boolean compact;
            if (hints != null) {
                EncodeHintType compactHint = EncodeHintType.QR_COMPACT;
                compact = hints.containsKey(compactHint) && Boolean.parseBoolean(hints.get(compactHint).toString());
            } else {
                compact = false;
            }
            EncodeHintType charsetHint = EncodeHintType.CHARACTER_SET;
            boolean hasCharset = hints != null && hints.containsKey(charsetHint);
            Charset charset;
            if (hasCharset) {
                try {
                    // An unknown charset name falls back to the default charset, but hasCharset
                    // stays true, so the byte-mode header below may still add an ECI for the
                    // default charset.
                    charset = Charset.forName(hints.get(charsetHint).toString());
                } catch (UnsupportedCharsetException unused) {
                    charset = defaultCharset;
                }
            } else {
                charset = defaultCharset;
            }
            BitArray headerAndData;
            Version version;
            if (compact) {
                // Compact mode lets Encoder split the text into mixed-mode segments for three
                // candidate versions from Encoder.getVersion and keeps the cheapest result that
                // fits. The charset is passed as a priority only when it differs from the default.
                Charset priorityCharset = charset.equals(defaultCharset) ? null : charset;
                ResultList[] results = new ResultList[3];
                Encoder encoder = new Encoder(contents, priorityCharset, gs1Format, ecLevel);
                Version[] versions = {Encoder.getVersion(1), Encoder.getVersion(2), Encoder.getVersion(3)};
                results[0] = encoder.encode(versions[0]);
                results[1] = encoder.encode(versions[1]);
                results[2] = encoder.encode(versions[2]);
                int smallestSize = Integer.MAX_VALUE;
                int smallestIndex = -1;
                // A result counts only if its bit cost fits its candidate version at the chosen
                // level; among those the smallest cost wins, and a tie keeps the earlier
                // candidate.
                for (int index = 0; index < 3; index++) {
                    ResultList result = results[index];
                    int size = result.cost(result.version);
                    if (EncoderUtils.checkCapacity(size, versions[index], encoder.ecLevel) && size < smallestSize) {
                        smallestSize = size;
                        smallestIndex = index;
                    }
                }
                if (smallestIndex < 0) {
                    throw new WriterException("Data too big for any version");
                }
                ResultList best = results[smallestIndex];
                headerAndData = new BitArray();
                ArrayList segments = best.segments;
                int segmentCount = segments.size();
                int segmentIndex = 0;
                while (segmentIndex < segmentCount) {
                    Object item = segments.get(segmentIndex);
                    segmentIndex++;
                    Segment segment = (Segment) item;
                    int charsetIndex = segment.encoderIndex;
                    ResultList owner = segment.resultList;
                    Encoder segmentEncoder = owner.encoder;
                    Mode mode = segment.mode;
                    // Each segment writes a 4-bit mode indicator, then a character count sized for
                    // the result's version when it has characters. ECI segments carry an 8-bit
                    // charset value instead, and other segments append their substring encoded in
                    // the segment's charset.
                    headerAndData.appendBits(mode.getBits(), 4);
                    int length = segment.length;
                    if (length > 0) {
                        headerAndData.appendBits(segment.characterCount(), mode.getCharacterCountBits(owner.version));
                    }
                    if (mode == Mode.ECI) {
                        Charset eciCharset = segmentEncoder.encoders.getCharset(charsetIndex);
                        headerAndData.appendBits(CharacterSetECI.getCharacterSetECIByName(eciCharset.name()).getValue(), 8);
                    } else if (length > 0) {
                        String text = segmentEncoder.text;
                        int start = segment.start;
                        EncoderUtils.appendSegment(text.substring(start, length + start), mode, headerAndData,
                                segmentEncoder.encoders.getCharset(charsetIndex));
                    }
                }
                version = best.version;
            } else {
                // Without compact mode one mode covers the whole text. Kanji is chosen only when
                // the charset is Shift_JIS and the text qualifies; otherwise digits alone give
                // NUMERIC, any other character with an alphanumeric table entry gives
                // ALPHANUMERIC, and anything else gives BYTE. So 12345 is numeric, AB-12 is
                // alphanumeric, and lower-case ab is byte because chars from '`' up have no table
                // entry.
                Charset kanjiCharset = StringUtils.SHIFT_JIS_CHARSET;
                Mode byteMode = Mode.BYTE;
                Mode mode;
                if (kanjiCharset == null || !kanjiCharset.equals(charset) || !EncoderUtils.isKanjiText(contents)) {
                    boolean hasAlphanumeric = false;
                    boolean hasNumeric = false;
                    int index = 0;
                    while (true) {
                        if (index < contents.length()) {
                            char character = contents.charAt(index);
                            if (character >= '0' && character <= '9') {
                                hasNumeric = true;
                                index++;
                                continue;
                            }
                            int[] table = EncoderUtils.ALPHANUMERIC_TABLE;
                            if ((character < '`' ? table[character] : -1) != -1) {
                                hasAlphanumeric = true;
                                index++;
                                continue;
                            }
                        } else {
                            if (hasAlphanumeric) {
                                mode = Mode.ALPHANUMERIC;
                                break;
                            }
                            if (hasNumeric) {
                                mode = Mode.NUMERIC;
                                break;
                            }
                        }
                        mode = byteMode;
                        break;
                    }
                } else {
                    mode = Mode.KANJI;
                }
                BitArray header = new BitArray();
                // An ECI header (indicator 7, then an 8-bit value) is written only in byte mode
                // with a charset hint and only when the charset has an ECI value. GS1 adds the
                // FNC1 indicator 5 before the mode bits.
                if (mode == byteMode && hasCharset) {
                    CharacterSetECI eci = CharacterSetECI.getCharacterSetECIByName(charset.name());
                    if (eci != null) {
                        header.appendBits(7, 4);
                        header.appendBits(eci.getValue(), 8);
                    }
                }
                if (gs1Format) {
                    header.appendBits(5, 4);
                }
                header.appendBits(mode.getBits(), 4);
                BitArray data = new BitArray();
                EncoderUtils.appendSegment(contents, mode, data, charset);
                // With a version hint, the data must fit that version or encoding fails. Otherwise
                // the bit count is first estimated with version 1's count-field width, and the
                // smallest version that holds the estimate is found. The count is then recomputed
                // with that version's field width, and versions are scanned again from 1 for the
                // first one that holds it.
                chooseVersion: {
                    if (hints != null) {
                        EncodeHintType versionHint = EncodeHintType.QR_VERSION;
                        if (hints.containsKey(versionHint)) {
                            version = Version.getVersionForNumber(Integer.parseInt(hints.get(versionHint).toString()));
                            int headerBits = header.getSize();
                            if (!EncoderUtils.checkCapacity(mode.getCharacterCountBits(version) + headerBits + data.getSize(), version, ecLevel)) {
                                throw new WriterException("Data too big for requested version");
                            }
                            break chooseVersion;
                        }
                    }
                    Version provisionalVersion = Version.getVersionForNumber(1);
                    int headerBits = header.getSize();
                    int provisionalBits = mode.getCharacterCountBits(provisionalVersion) + headerBits + data.getSize();
                    int candidate = 1;
                    search:
                    while (true) {
                        if (candidate > 40) {
                            throw new WriterException("Data too big");
                        }
                        Version candidateVersion = Version.getVersionForNumber(candidate);
                        if (EncoderUtils.checkCapacity(provisionalBits, candidateVersion, ecLevel)) {
                            int candidateHeaderBits = header.getSize();
                            int neededBits = mode.getCharacterCountBits(candidateVersion) + candidateHeaderBits + data.getSize();
                            for (int number = 1; number <= 40; number++) {
                                version = Version.getVersionForNumber(number);
                                if (EncoderUtils.checkCapacity(neededBits, version, ecLevel)) {
                                    break search;
                                }
                            }
                            throw new WriterException("Data too big");
                        }
                        candidate++;
                    }
                }
                headerAndData = new BitArray();
                int headerSize = header.getSize();
                for (int bit = 0; bit < headerSize; bit++) {
                    headerAndData.appendBit(header.get(bit));
                }
                int numLetters;
                // The count field holds bytes in byte mode, so a multi-byte character counts more
                // than once, and characters in the other modes.
                if (mode == byteMode) {
                    numLetters = data.getSizeInBytes();
                } else {
                    numLetters = contents.length();
                }
                int countBits = mode.getCharacterCountBits(version);
                // A count field of n bits holds at most 2^n - 1; with a 10-bit field a count of
                // 1024 throws and 1023 passes.
                int countLimit = 1 << countBits;
                if (numLetters >= countLimit) {
                    throw new WriterException(numLetters + " is bigger than " + --countLimit);
                }
                headerAndData.appendBits(numLetters, countBits);
                int dataSize = data.getSize();
                for (int bit = 0; bit < dataSize; bit++) {
                    headerAndData.appendBit(data.get(bit));
                }
            }
            // ecLevel is 1-based while the enum's values array is 0-based, hence the minus one;
            // this depends on the enum order L, M, Q, H.
            ECBlocks ecBlocks = version.getECBlocksForLevel(ErrorCorrectionLevel.values()[ecLevel - 1]);
            int totalBytes = version.getTotalCodewords();
            int ecPerBlock = ecBlocks.getECCodewordsPerBlock();
            ECB[] ecbs = ecBlocks.getECBlocks();
            int blockTotal = 0;
            for (ECB ecb : ecbs) {
                blockTotal += ecb.getCount();
            }
            // Data capacity is the total codewords minus the EC codewords of every block. For
            // version 5 at level Q there are 134 codewords and 4 blocks of 18 EC bytes each,
            // leaving 62 data bytes, or 496 bits.
            int dataBytes = totalBytes - blockTotal * ecPerBlock;
            int capacityBits = dataBytes * 8;
            if (headerAndData.getSize() > capacityBits) {
                throw new WriterException("data bits cannot fit in the QR Code" + headerAndData.getSize() + " > " + capacityBits);
            }
            // Up to four zero bits form the terminator, fewer when capacity is nearer. Zeros then
            // fill to a byte boundary, and pad bytes 236 and 17 alternate up to capacity. For 100
            // bits with 19 data bytes, the 4 terminator bits make 104, which is already
            // byte-aligned, and 6 pad bytes bring the total to 152 bits.
            for (int i = 0; i < 4 && headerAndData.getSize() < capacityBits; i++) {
                headerAndData.appendBit(false);
            }
            int partialBits = headerAndData.getSize() & 7;
            if (partialBits > 0) {
                for (; partialBits < 8; partialBits++) {
                    headerAndData.appendBit(false);
                }
            }
            int paddingBytes = dataBytes - headerAndData.getSizeInBytes();
            for (int i = 0; i < paddingBytes; i++) {
                headerAndData.appendBits((i & 1) == 0 ? 236 : 17, 8);
            }
            // These checks confirm the padded stream is exactly the data capacity before it is
            // split into blocks.
            if (headerAndData.getSize() != capacityBits) {
                throw new WriterException("Bits size does not equal capacity");
            }
            int numBlocks = 0;
            for (ECB ecb : ecbs) {
                numBlocks += ecb.getCount();
            }
            if (headerAndData.getSizeInBytes() != dataBytes) {
                throw new WriterException("Number of bits and data bytes does not match");
            }
            ArrayList blocks = new ArrayList<>(numBlocks);
            int blockId = 0;
            int dataOffset = 0;
            int maxDataBytes = 0;
            int maxEcBytes = 0;
            while (blockId < numBlocks) {
                int[] dataBytesInBlock = new int[1];
                int[] ecBytesInBlock = new int[1];
                if (blockId >= numBlocks) {
                    throw new WriterException("Block ID too large");
                }
                // Blocks form two groups whose data lengths differ by one while the EC length is
                // shared; the values are the same for every blockId. For 134 total, 62 data and 4
                // blocks: 134 % 4 = 2 blocks are in group two; group one has 33-byte blocks with
                // 62 / 4 = 15 data bytes and 18 EC bytes; group two has 16 data bytes and 34 - 16
                // = 18 EC bytes. The checks below reject tables where these splits disagree.
                int groupTwoBlocks = totalBytes % numBlocks;
                int groupOneBlocks = numBlocks - groupTwoBlocks;
                int groupOneTotal = totalBytes / numBlocks;
                int groupOneData = dataBytes / numBlocks;
                int groupTwoData = groupOneData + 1;
                int groupOneEc = groupOneTotal - groupOneData;
                int groupTwoEc = groupOneTotal + 1 - groupTwoData;
                if (groupOneEc != groupTwoEc) {
                    throw new WriterException("EC bytes mismatch");
                }
                if (numBlocks != groupOneBlocks + groupTwoBlocks) {
                    throw new WriterException("RS blocks mismatch");
                }
                if (totalBytes != (groupTwoData + groupTwoEc) * groupTwoBlocks + (groupOneData + groupOneEc) * groupOneBlocks) {
                    throw new WriterException("Total bytes mismatch");
                }
                if (blockId < groupOneBlocks) {
                    dataBytesInBlock[0] = groupOneData;
                    ecBytesInBlock[0] = groupOneEc;
                } else {
                    dataBytesInBlock[0] = groupTwoData;
                    ecBytesInBlock[0] = groupTwoEc;
                }
                int blockDataSize = dataBytesInBlock[0];
                byte[] dataBlock = new byte[blockDataSize];
                // dataOffset counts the bytes taken by earlier blocks, so each block reads its own
                // slice of the stream, packing bits most significant first.
                int bitOffset = dataOffset * 8;
                for (int byteIndex = 0; byteIndex < blockDataSize; byteIndex++) {
                    int value = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        if (headerAndData.get(bitOffset)) {
                            value = 1 << 7 - bit | value;
                        }
                        bitOffset++;
                    }
                    dataBlock[byteIndex] = (byte) value;
                }
                int ecSize = ecBytesInBlock[0];
                int totalSize = blockDataSize + ecSize;
                int[] toEncode = new int[totalSize];
                for (int k = 0; k < blockDataSize; k++) {
                    toEncode[k] = dataBlock[k] & 0xff;
                }
                // Reed-Solomon error correction over the QR code field
                GaloisField field = GaloisField.QR_CODE_FIELD;
                // The generator list starts with the constant polynomial 1 and is rebuilt for
                // every block; entry d is the product of (x + a^(i + base)) for i from 0 to d - 1.
                // Addition and subtraction are both XOR in this field.
                ArrayList<GaloisPoly> generators = new ArrayList<>();
                generators.add(new GaloisPoly(field, new int[]{1}));
                if (ecSize == 0) {
                    throw new IllegalArgumentException("No error correction bytes");
                }
                int dataSize = totalSize - ecSize;
                if (dataSize <= 0) {
                    throw new IllegalArgumentException("No data bytes provided");
                }
                if (ecSize >= generators.size()) {
                    GaloisPoly lastGenerator = generators.get(generators.size() - 1);
                    for (int degree = generators.size(); degree <= ecSize; degree++) {
                        int[] factor = new int[2];
                        factor[0] = 1;
                        int expIndex = degree - 1 + field.generatorBase;
                        factor[1] = field.expTable[expIndex];
                        if (factor[0] == 0) {
                            int firstNonZero;
                            for (firstNonZero = 1; firstNonZero < 2 && factor[firstNonZero] == 0; firstNonZero++) {}
                            if (firstNonZero == 2) {
                                factor = new int[]{0};
                            } else {
                                int trimmedLength = 2 - firstNonZero;
                                int[] trimmed = new int[trimmedLength];
                                System.arraycopy(factor, firstNonZero, trimmed, 0, trimmedLength);
                                factor = trimmed;
                            }
                        }
                        GaloisField lastField = lastGenerator.field;
                        if (!lastField.equals(field)) {
                            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
                        }
                        // Multiplies the previous generator by the two-term factor by convolution,
                        // XOR-summing the products; coefficients are stored leading term first. A
                        // zero generator gives the field's zero polynomial.
                        if (!lastGenerator.isZero() && factor[0] != 0) {
                            int[] lastCoefficients = lastGenerator.coefficients;
                            int length = lastCoefficients.length;
                            int factorLength = factor.length;
                            int[] product = new int[length + factorLength - 1];
                            for (int x = 0; x < length; x++) {
                                int coefficient = lastCoefficients[x];
                                for (int y = 0; y < factorLength; y++) {
                                    product[x + y] ^= lastField.multiply(coefficient, factor[y]);
                                }
                            }
                            lastGenerator = new GaloisPoly(lastField, product);
                        } else {
                            lastGenerator = lastField.zero;
                        }
                        generators.add(lastGenerator);
                    }
                }
                // Entry ecSize has degree ecSize, so the division remainder has at most ecSize
                // coefficients.
                GaloisPoly generator = generators.get(ecSize);
                int[] infoCoefficients = new int[dataSize];
                System.arraycopy(toEncode, 0, infoCoefficients, 0, dataSize);
                if (dataSize == 0) {
                    throw new IllegalArgumentException();
                }
                // Leading zero data bytes are stripped so that the first coefficient is the
                // leading term; an all-zero block becomes the single coefficient 0.
                if (dataSize > 1 && infoCoefficients[0] == 0) {
                    int firstNonZero;
                    for (firstNonZero = 1; firstNonZero < dataSize && infoCoefficients[firstNonZero] == 0; firstNonZero++) {}
                    if (firstNonZero == dataSize) {
                        infoCoefficients = new int[]{0};
                    } else {
                        int trimmedLength = dataSize - firstNonZero;
                        int[] trimmed = new int[trimmedLength];
                        System.arraycopy(infoCoefficients, firstNonZero, trimmed, 0, trimmedLength);
                        infoCoefficients = trimmed;
                    }
                }
                if (ecSize < 0) {
                    throw new IllegalArgumentException();
                }
                int infoLength = infoCoefficients.length;
                // Extending the array by ecSize trailing zeros multiplies the message by x^ecSize,
                // which makes room for the check bytes.
                int[] shifted = new int[infoLength + ecSize];
                for (int k = 0; k < infoLength; k++) {
                    shifted[k] = field.multiply(infoCoefficients[k], 1);
                }
                GaloisPoly remainder = new GaloisPoly(field, shifted);
                GaloisField generatorField = generator.field;
                int[] generatorCoefficients = generator.coefficients;
                boolean sameField = field.equals(generatorField);
                GaloisPoly zero = field.zero;
                if (!sameField) {
                    throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
                }
                if (generator.isZero()) {
                    throw new IllegalArgumentException("Divide by 0");
                }
                int generatorDegree = generator.degree();
                int leadingTerm = generatorCoefficients[generatorCoefficients.length - 1 - generatorDegree];
                if (leadingTerm == 0) {
                    throw new ArithmeticException();
                }
                // Inverts the generator's leading coefficient as exp(size - 1 - log a), since the
                // nonzero elements repeat with period size - 1. The generator is a product of
                // monic factors, so this inverse is 1.
                int inverseLeadingTerm = field.expTable[field.size - field.logTable[leadingTerm] - 1];
                GaloisPoly quotient = zero;
                GaloisPoly term;
                // Long division: each round scales the generator to cancel the remainder's leading
                // term, shifted by the degree gap, and XOR-adds it. This lowers the degree until
                // it falls below the generator's degree.
                for (; remainder.degree() >= generator.degree() && !remainder.isZero(); remainder = remainder.add(term)) {
                    int degreeDifference = remainder.degree() - generator.degree();
                    int remainderDegree = remainder.degree();
                    int[] currentCoefficients = remainder.coefficients;
                    int scale = field.multiply(currentCoefficients[currentCoefficients.length - 1 - remainderDegree], inverseLeadingTerm);
                    GaloisField termField = generator.field;
                    if (degreeDifference < 0) {
                        throw new IllegalArgumentException();
                    }
                    if (scale == 0) {
                        term = termField.zero;
                    } else {
                        int generatorLength = generatorCoefficients.length;
                        // The extra trailing zeros in scaled multiply the term by
                        // x^degreeDifference, aligning it with the remainder's leading term.
                        int[] scaled = new int[generatorLength + degreeDifference];
                        for (int k = 0; k < generatorLength; k++) {
                            scaled[k] = termField.multiply(generatorCoefficients[k], scale);
                        }
                        term = new GaloisPoly(termField, scaled);
                    }
                    if (degreeDifference < 0) {
                        throw new IllegalArgumentException();
                    }
                    GaloisPoly monomial;
                    if (scale == 0) {
                        monomial = zero;
                    } else {
                        degreeDifference++;
                        int[] monomialCoefficients = new int[degreeDifference];
                        monomialCoefficients[0] = scale;
                        monomial = new GaloisPoly(field, monomialCoefficients);
                    }
                    quotient = quotient.add(monomial);
                }
                int[] remainderCoefficients = remainder.coefficients;
                // A remainder shorter than ecSize is right-aligned behind zeros, so each block
                // gets exactly ecSize check bytes; for ecSize 7 and a 5-coefficient remainder, two
                // zero bytes come first.
                int leadingZeros = ecSize - remainderCoefficients.length;
                for (int k = 0; k < leadingZeros; k++) {
                    toEncode[dataSize + k] = 0;
                }
                System.arraycopy(remainderCoefficients, 0, toEncode, dataSize + leadingZeros, remainderCoefficients.length);
                byte[] ecBlock = new byte[ecSize];
                for (int k = 0; k < ecSize; k++) {
                    ecBlock[k] = (byte) toEncode[blockDataSize + k];
                }
                blocks.add(new BytePair(dataBlock, ecBlock));
                // The longest data and EC lengths are tracked because the two groups differ by one
                // data byte, and interleaving must run to the longest.
                maxDataBytes = Math.max(maxDataBytes, blockDataSize);
                maxEcBytes = Math.max(maxEcBytes, ecSize);
                dataOffset += dataBytesInBlock[0];
                blockId++;
            }
            // After the last block, the offset must have consumed every data byte.
            if (dataBytes != dataOffset) {
                throw new WriterException("Data bytes does not match offset");
            }
            // Interleaves byte 0 of each block in order, then byte 1, and so on, skipping blocks
            // that are already exhausted; all EC bytes follow in the same pattern. With two
            // 15-byte and two 16-byte blocks, round 15 takes bytes only from the last two blocks.
            BitArray finalBits = new BitArray();
            for (int index = 0; index < maxDataBytes; index++) {
                int blockCount = blocks.size();
                int position = 0;
                while (position < blockCount) {
                    Object item = blocks.get(position);
                    position++;
                    byte[] dataBlock = ((BytePair) item).dataBytes;
                    if (index < dataBlock.length) {
                        finalBits.appendBits(dataBlock[index], 8);
                    }
                }
            }
            for (int index = 0; index < maxEcBytes; index++) {
                int blockCount = blocks.size();
                int position = 0;
                while (position < blockCount) {
                    Object item = blocks.get(position);
                    position++;
                    byte[] ecBlock = ((BytePair) item).ecBytes;
                    if (index < ecBlock.length) {
                        finalBits.appendBits(ecBlock[index], 8);
                    }
                }
            }
            if (totalBytes != finalBits.getSizeInBytes()) {
                throw new WriterException("Interleaving error: " + totalBytes + " and " + finalBits.getSizeInBytes() + " differ.");
            }
            // A version-v symbol has 4v + 17 modules per side: 21 for version 1 and 177 for
            // version 40.
            int dimension = version.getVersionNumber() * 4 + 17;
            ByteMatrix matrix = new ByteMatrix(dimension, dimension);
            int maskPattern;
            if (hints != null) {
                EncodeHintType maskHint = EncodeHintType.QR_MASK_PATTERN;
                if (hints.containsKey(maskHint)) {
                    maskPattern = Integer.parseInt(hints.get(maskHint).toString());
                    // An out-of-range mask hint is ignored, and the mask is chosen automatically
                    // instead.
                    if (!(maskPattern >= 0 && maskPattern < 8)) {
                        maskPattern = -1;
                    }
                } else {
                    maskPattern = -1;
                }
            } else {
                maskPattern = -1;
            }
            int matrixHeight = matrix.getHeight();
            int matrixWidth = matrix.getWidth();
            if (maskPattern == -1) {
                // picks the mask pattern with the lowest penalty score
                int minPenalty = Integer.MAX_VALUE;
                // Each of the eight masks is applied to the same matrix and scored; the lowest
                // total wins, and a tie keeps the earlier mask. MaskUtil.apply rewrites the matrix
                // each time, so the apply after the loop is what leaves the chosen mask in place.
                for (int candidate = 0; candidate < 8; candidate++) {
                    MaskUtil.apply(finalBits, ecLevel, version, candidate, matrix);
                    // Run penalties come from MaskUtil in both directions. The block count below
                    // adds 3 for every 2x2 square of one colour, with squares overlapping, so a
                    // solid 3x3 area holds 4 squares worth 12 points.
                    int horizontalRuns = MaskUtil.penaltyRuns(matrix, true);
                    int column = 0;
                    int runPenalty = MaskUtil.penaltyRuns(matrix, false) + horizontalRuns;
                    int row = 0;
                    int blockPenalty = 0;
                    byte[][] cells;
                    while (true) {
                        int lastRow = matrixHeight - 1;
                        cells = matrix.getArray();
                        if (row >= lastRow) {
                            break;
                        }
                        byte[] cellRow = cells[row];
                        int nextColumn;
                        for (; column < matrixWidth - 1; column = nextColumn) {
                            byte value = cellRow[column];
                            nextColumn = column + 1;
                            if (value == cellRow[nextColumn]) {
                                byte[] rowBelow = cells[row + 1];
                                if (value == rowBelow[column] && value == rowBelow[nextColumn]) {
                                    blockPenalty++;
                                }
                            }
                        }
                        row++;
                        column = 0;
                    }
                    int penaltyWithBlocks = blockPenalty * 3 + runPenalty;
                    int finderPenalty = 0;
                    for (int y = 0; y < matrixHeight; y++) {
                        for (int x = 0; x < matrixWidth; x++) {
                            byte[] cellRow = cells[y];
                            // A 1:1:3:1:1 dark-light run like a finder pattern costs 40 when four
                            // light modules sit on either side of it. The check runs along rows
                            // and again along columns.
                            int horizontalEnd = x + 6;
                            if (horizontalEnd < matrixWidth && (cellRow[x] == 1 && cellRow[x + 1] == 0 && cellRow[x + 2] == 1
                                    && cellRow[x + 3] == 1 && cellRow[x + 4] == 1 && cellRow[x + 5] == 0
                                    && cellRow[horizontalEnd] == 1)) {
                                int from = x - 4;
                                boolean whiteBefore;
                                whiteLeft: {
                                    if (from >= 0 && cellRow.length >= x) {
                                        while (true) {
                                            if (from >= x) {
                                                whiteBefore = true;
                                                break whiteLeft;
                                            }
                                            if (cellRow[from] == 1) {
                                                break;
                                            }
                                            from++;
                                        }
                                    }
                                    whiteBefore = false;
                                }
                                if (!whiteBefore) {
                                    int after = x + 7;
                                    int afterEnd = x + 11;
                                    boolean whiteAfter;
                                    whiteRight: {
                                        if (after >= 0 && cellRow.length >= afterEnd) {
                                            while (true) {
                                                if (after >= afterEnd) {
                                                    whiteAfter = true;
                                                    break whiteRight;
                                                }
                                                if (cellRow[after] == 1) {
                                                    break;
                                                }
                                                after++;
                                            }
                                        }
                                        whiteAfter = false;
                                    }
                                    if (whiteAfter) {
                                        finderPenalty++;
                                    }
                                } else {
                                    finderPenalty++;
                                }
                            }
                            int verticalEnd = y + 6;
                            if (verticalEnd < matrixHeight && cells[y][x] == 1 && cells[y + 1][x] == 0 && cells[y + 2][x] == 1
                                    && cells[y + 3][x] == 1 && cells[y + 4][x] == 1 && cells[y + 5][x] == 0
                                    && cells[verticalEnd][x] == 1) {
                                int from = y - 4;
                                boolean whiteAbove;
                                whiteTop: {
                                    if (from >= 0 && cells.length >= y) {
                                        while (true) {
                                            if (from >= y) {
                                                whiteAbove = true;
                                                break whiteTop;
                                            }
                                            if (cells[from][x] == 1) {
                                                break;
                                            }
                                            from++;
                                        }
                                    }
                                    whiteAbove = false;
                                }
                                if (!whiteAbove) {
                                    int after = y + 7;
                                    int afterEnd = y + 11;
                                    boolean whiteBelow;
                                    whiteBottom: {
                                        if (after >= 0 && cells.length >= afterEnd) {
                                            while (true) {
                                                if (after >= afterEnd) {
                                                    whiteBelow = true;
                                                    break whiteBottom;
                                                }
                                                if (cells[after][x] == 1) {
                                                    break;
                                                }
                                                after++;
                                            }
                                        }
                                        whiteBelow = false;
                                    }
                                    if (!whiteBelow) {
                                        continue;
                                    }
                                }
                                finderPenalty++;
                            }
                        }
                    }
                    int penaltyWithFinders = finderPenalty * 40 + penaltyWithBlocks;
                    int darkCells = 0;
                    for (int y = 0; y < matrixHeight; y++) {
                        byte[] cellRow = cells[y];
                        for (int x = 0; x < matrixWidth; x++) {
                            if (cellRow[x] == 1) {
                                darkCells++;
                            }
                        }
                    }
                    // The balance term adds 10 for each full 5 percent step that the dark share
                    // departs from half. For a 21x21 matrix with 250 dark modules: |500 - 441| =
                    // 59, and 59 * 10 / 441 = 1, giving 10 points.
                    int cellCount = matrixHeight * matrixWidth;
                    int totalPenalty = Math.abs(darkCells * 2 - cellCount) * 10 / cellCount * 10 + penaltyWithFinders;
                    if (totalPenalty < minPenalty) {
                        minPenalty = totalPenalty;
                        maskPattern = candidate;
                    }
                }
            }
            MaskUtil.apply(finalBits, ecLevel, version, maskPattern, matrix);
            // Margin modules are added on each side to size the symbol, and the output is at least
            // the requested size. Each module becomes a square of the largest whole multiple that
            // fits both ways. Version 1 with margin 4 needs 29 modules; a 200 by 200 request gives
            // multiple 6, and the 126-pixel symbol is centred with 37 pixels left and top, so the
            // quiet zone can exceed the margin.
            int quietZone = margin * 2;
            int qrWidth = matrixWidth + quietZone;
            int qrHeight = quietZone + matrixHeight;
            int outputWidth = Math.max(width, qrWidth);
            int outputHeight = Math.max(height, qrHeight);
            int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
            int leftPadding = (outputWidth - matrixWidth * multiple) / 2;
            int topPadding = (outputHeight - matrixHeight * multiple) / 2;
            BitMatrix output = new BitMatrix(outputWidth, outputHeight);
            if (outputWidth < 1 || outputHeight < 1) {
                throw new IllegalArgumentException("Both dimensions must be greater than 0");
            }
            int inputY = 0;
            int outputY = topPadding;
            while (inputY < matrixHeight) {
                int outputX = leftPadding;
                int inputX = 0;
                while (inputX < matrixWidth) {
                    // Only dark modules are painted, each as a multiple-by-multiple square at its
                    // scaled position; light modules stay unset.
                    if (matrix.get(inputX, inputY) == 1) {
                        if (outputY < 0 || outputX < 0) {
                            throw new IllegalArgumentException("Left and top must be nonnegative");
                        }
                        if (multiple < 1) {
                            throw new IllegalArgumentException("Height and width must be at least 1");
                        }
                        int right = outputX + multiple;
                        int bottom = outputY + multiple;
                        if (bottom > output.getHeight() || right > output.getWidth()) {
                            throw new IllegalArgumentException("The region must fit inside the matrix");
                        }
                        for (int y = outputY; y < bottom; y++) {
                            for (int x = outputX; x < right; x++) {
                                output.set(x, y);
                            }
                        }
                    }
                    inputX++;
                    outputX += multiple;
                }
                inputY++;
                outputY += multiple;
            }
            return output;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the policy unchanged when it names no minimum version or the built-in client version
     * is at least that minimum. Otherwise it returns a copy that forbids use, with reason
     * update_required and updateRequired true, keeping the server's other fields.
     * NativeProtection.compareVersions is asked first, and only a null answer falls back to the
     * part-by-part loop below. A blank server message is replaced by a fixed update notice.
     */
    public static CloudPolicy enforceMinimumVersion(CloudPolicy cloudPolicy) {
        Intrinsics.checkNotNullParameter(cloudPolicy, "policy");
        String minimumVersion = cloudPolicy.minimumVersion;
        if (StringsKt.isBlank(minimumVersion)) {
            return cloudPolicy;
        }
        int comparison = 0;
        Integer zero = 0;
        ArrayList currentParts = parseVersionParts("1.0.24");
        ArrayList minimumParts = parseVersionParts(minimumVersion);
        Number nativeComparison = NativeProtection.INSTANCE.compareVersions(CollectionsKt.toIntArray(currentParts), CollectionsKt.toIntArray(minimumParts));
        if (nativeComparison == null) {
            // Parts are compared left to right, the first difference decides, and missing parts
            // count as 0. With minimum 1.0.25, [1, 0, 24, 0] and [1, 0, 25, 0] first differ at
            // index 2, giving -1 and an update requirement; minimum 1.0 gives 0 and leaves the
            // policy alone.
            int max = Math.max(currentParts.size(), minimumParts.size());
            for (int index = 0; index < max; index++) {
                int current = ((Number) (index >= 0 && index < currentParts.size() ? currentParts.get(index) : zero)).intValue();
                int required = ((Number) (index >= 0 && index < minimumParts.size() ? minimumParts.get(index) : zero)).intValue();
                int compare = Intrinsics.compare(current, required);
                if (compare != 0) {
                    comparison = compare;
                    break;
                }
            }
        } else {
            comparison = nativeComparison.intValue();
        }
        // Only the sign matters, so any negative native result forces the update.
        if (comparison >= 0) {
            return cloudPolicy;
        }
        String message = cloudPolicy.message;
        if (StringsKt.isBlank(message)) {
            message = "当前版本低于最低可用版本，请更新后继续使用。";
        }
        return new CloudPolicy(false, "update_required", cloudPolicy.status, cloudPolicy.clientVersion, minimumVersion, cloudPolicy.latestVersion, cloudPolicy.updateAvailable, true, cloudPolicy.updatePolicy, cloudPolicy.updateUrl, cloudPolicy.releaseNotes, message);
    }

    /**
     * Characters match if they are equal or, with ignoreCase, if their upper-case forms match or
     * the lower-case forms of those upper-case forms match. The second test catches pairs that
     * agree only after lower-casing.
     */
    public static final boolean charsEqual(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperFirst = Character.toUpperCase(first);
        char upperSecond = Character.toUpperCase(second);
        return upperFirst == upperSecond || Character.toLowerCase(upperFirst) == Character.toLowerCase(upperSecond);
    }

    /**
     * Reads the app's own signing certificates and returns their SHA-256 digests as 64-character
     * strings, with duplicates removed and, when there are several, sorted. On API 28 and up,
     * preferHistory with a single signer uses the certificate history; several signers, or
     * preferHistory false, use the current APK signers. Older releases use the legacy signatures
     * field. Any exception while reading or hashing gives an empty list.
     */
    public static List getSigningCertificateHashes(Context context, boolean preferHistory) {
        EmptyList emptyList = EmptyList.INSTANCE;
        Object result;
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            Iterable signatures = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                // Missing signing info is reported as no certificates before any hashing happens.
                if (signingInfo == null) {
                    return emptyList;
                }
                Signature[] signers;
                if (preferHistory && !signingInfo.hasMultipleSigners()) {
                    signers = signingInfo.getSigningCertificateHistory();
                } else {
                    signers = signingInfo.getApkContentsSigners();
                }
                if (signers != null) {
                    signatures = ArraysKt.asIterable(signers);
                }
                if (signatures == null) {
                    signatures = emptyList;
                }
            } else {
                Signature[] legacySignatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
                if (legacySignatures != null) {
                    signatures = ArraysKt.asIterable(legacySignatures);
                }
                if (signatures == null) {
                    signatures = emptyList;
                }
            }
            ArrayList hashes = new ArrayList(CollectionsKt.collectionSizeOrDefault(signatures, 10));
            for (Signature signature : (Iterable<Signature>) signatures) {
                byte[] byteArray = signature.toByteArray();
                Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(byteArray);
                Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
                // Each digest is joined with no separator, prefix, postfix or element limit, and
                // each byte is rendered by Formatter.
                hashes.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", new Formatter(1)));
            }
            ArrayList validHashes = new ArrayList();
            int size = hashes.size();
            int index = 0;
            while (index < size) {
                Object hash = hashes.get(index);
                index++;
                // A SHA-256 digest is 32 bytes, so a full hex string has 64 characters. Anything
                // else from joinToString is dropped instead of being reported.
                if (((String) hash).length() == 64) {
                    validHashes.add(hash);
                }
            }
            // distinct keeps first occurrences. With two or more hashes they are sorted as
            // strings, so the first element that addSigningInfo reports is the smallest, not the
            // first in signer order.
            Collection distinct = CollectionsKt.distinct(validHashes);
            if (distinct.size() <= 1) {
                result = CollectionsKt.toList(distinct);
            } else {
                Object[] array = distinct.toArray(new Comparable[0]);
                Comparable[] comparables = (Comparable[]) array;
                Intrinsics.checkNotNullParameter(comparables, "<this>");
                if (comparables.length > 1) {
                    Arrays.sort(comparables);
                }
                result = ArraysKt.asList(array);
            }
        } catch (Throwable error) {
            result = new Failure(error);
        }
        // A Failure marks an exception caught above and is replaced by the empty list.
        return (List) (!(result instanceof Failure) ? result : emptyList);
    }

    /**
     * Maps an auth error to a blocking policy, or to null when it is not one. The
     * invalid-signature code gives a fixed blocked policy for the built-in version with a fixed
     * exit message. The update, maintenance and disabled codes use the policy object in the error
     * details, passed through enforceMinimumVersion so the local version check can still tighten
     * it. Those codes without a policy object, other codes, non-auth throwables and null all
     * return null.
     */
    public static CloudPolicy toPolicyViolation(Throwable throwable) {
        AuthApiException authException;
        if (throwable instanceof AuthApiException) {
            authException = (AuthApiException) throwable;
        } else {
            authException = null;
        }
        if (authException != null) {
            String code = authException.code;
            if (Intrinsics.areEqual(code, "app_signature_invalid")) {
                return new CloudPolicy(false, "app_signature_invalid", "blocked", "1.0.24", "", "", false, false, "none", "", "", "当前安装包的发布签名不合法，应用将退出。");
            }
            if (setOfItems("app_update_required", "app_maintenance", "app_disabled").contains(code)) {
                JSONObject details = authException.details;
                if (details != null) {
                    JSONObject policyJson = details.optJSONObject("policy");
                    if (policyJson != null) {
                        return enforceMinimumVersion(parseVersionPolicy(policyJson));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Copies the policy fields one to one. Missing strings become empty strings and missing
     * booleans false, so JSON without allowed counts as not allowed.
     */
    public static CloudPolicy parseVersionPolicy(JSONObject json) {
        boolean allowed = json.optBoolean("allowed");
        String reason = json.optString("reason");
        Intrinsics.checkNotNullExpressionValue(reason, "optString(...)");
        String status = json.optString("status");
        Intrinsics.checkNotNullExpressionValue(status, "optString(...)");
        String clientVersion = json.optString("client_version");
        Intrinsics.checkNotNullExpressionValue(clientVersion, "optString(...)");
        String minimumVersion = json.optString("minimum_version");
        Intrinsics.checkNotNullExpressionValue(minimumVersion, "optString(...)");
        String latestVersion = json.optString("latest_version");
        Intrinsics.checkNotNullExpressionValue(latestVersion, "optString(...)");
        boolean updateAvailable = json.optBoolean("update_available");
        boolean updateRequired = json.optBoolean("update_required");
        String updatePolicy = json.optString("update_policy");
        Intrinsics.checkNotNullExpressionValue(updatePolicy, "optString(...)");
        String updateUrl = json.optString("update_url");
        Intrinsics.checkNotNullExpressionValue(updateUrl, "optString(...)");
        String releaseNotes = json.optString("release_notes");
        Intrinsics.checkNotNullExpressionValue(releaseNotes, "optString(...)");
        String message = json.optString("message");
        Intrinsics.checkNotNullExpressionValue(message, "optString(...)");
        return new CloudPolicy(allowed, reason, status, clientVersion, minimumVersion, latestVersion, updateAvailable, updateRequired, updatePolicy, updateUrl, releaseNotes, message);
    }

    /**
     * A missing user_id reads as 0, and a blank display_name falls back to username. The avatar
     * and masked email become null when blank or when they are the text null, which is what
     * optString returns for a JSON null.
     */
    public static UserProfile parseUserProfile(JSONObject json) {
        long userId = json.optLong("user_id");
        String username = json.optString("username");
        Intrinsics.checkNotNullExpressionValue(username, "optString(...)");
        String displayName = json.optString("display_name");
        if (StringsKt.isBlank(displayName)) {
            displayName = json.optString("username");
        }
        Intrinsics.checkNotNullExpressionValue(displayName, "ifBlank(...)");
        String avatarUrl = json.optString("avatar_url");
        Intrinsics.checkNotNull(avatarUrl);
        String avatar = StringsKt.isBlank(avatarUrl) || avatarUrl.equals("null") ? null : avatarUrl;
        String emailMasked = json.optString("email_masked");
        Intrinsics.checkNotNull(emailMasked);
        String email = !StringsKt.isBlank(emailMasked) && !emailMasked.equals("null") ? emailMasked : null;
        boolean emailVerified = json.optBoolean("email_verified");
        return new UserProfile(userId, username, displayName, avatar, email, emailVerified);
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
