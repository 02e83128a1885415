/*
 * Derives sort keys for AI models from their id, display name and vendor text. versionNumber packs
 * the largest version match and a date stamp into one long, and vendorOf maps the text to a vendor
 * label by keyword. vendorRank turns that label into an order, and tierRank ranks size words.
 * Every method lowercases with Locale.ROOT before matching. The labels vendorOf returns must match
 * vendorRank's cases, since any label it does not list falls to rank 20.
 */
package app.aichat;

import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.sequences.Sequence;
import java.util.List;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;
import app.auth.Formatter;

public final class ModelUtils {
    // Highest version number found in the name, scaled above the trailing 8-digit date stamp.
    public static final long versionNumber(String id, String displayName) {
        // The space keeps digits at the end of the id and the start of the name from merging into
        // one number; Locale.ROOT keeps the case mapping independent of the device language.
        String text = (id + " " + displayName).toLowerCase(Locale.ROOT);
        // A date stamp is a run of at least 8 digits starting with "20" that is not next to other
        // digits. Only the first such run is used.
        Pattern compiledDateSuffix = Pattern.compile("(?<!\\d)(20\\d{6,})(?!\\d)");
        Matcher matcher = compiledDateSuffix.matcher(text);
        Comparable highest = null;
        // The matcher only tests whether a stamp exists; the Kotlin Regex built from the same
        // pattern then supplies the match with its range and groups.
        MatchResult dateMatch = matcher.find(0) ? new Regex(compiledDateSuffix).find(text, 0) : null;

        String group = null;
        long major = 0L;
        long date;
        if (dateMatch != null) {
            List groups = dateMatch.getGroupValues();
            // Group 1 is the digit run alone, without the lookaround context.
            group = (String) groups.get(1);
        }

        if (group != null) {
            int length = group.length();
            // Keeps the last 8 digits. The match always has at least 8, so "20240513" stays
            // 20240513.
            String lastDigits = group.substring(length - (8 > length ? length : 8));
            // A longer run keeps only its last eight digits, so 2024051301 gives 24051301.
            Long parsed = StringsKt.toLongOrNull(lastDigits);
            if (parsed != null) {
                date = parsed;
            } else {
                date = 0L;
            }

        } else {
            date = 0L;
        }


        // Remove the date stamp so its digits are not read as a version.
        if (dateMatch != null) {
            IntRange range = dateMatch.getRange();
            int start = range.getFirst();
            // getLast is inclusive, so one is added to get the exclusive end that the cut below
            // uses.
            int end = range.getLast() + 1;

            if (end < start) {
                throw new IndexOutOfBoundsException("End index (" + end + ") is less than start index (" + start + ").");
            }

            CharSequence remaining;
            // An empty range leaves the text unchanged. Otherwise the stamp is cut out so the text
            // around it joins up.
            if (end == start) {
                remaining = text.subSequence(0, text.length());
            } else {
                StringBuilder builder = new StringBuilder(text.length() - (end - start));
                builder.append(text, 0, start);
                builder.append(text, end, text.length());
                remaining = builder;

            }
            text = remaining.toString();

        }


        // Matches one to three groups of 1–2 digits joined by '.' or '-'. Each match is converted
        // by Formatter(2), and the largest value is kept.
        Regex compiledVersion = new Regex("(?<!\\d)(\\d{1,2})(?:[.-](\\d{1,2}))?(?:[.-](\\d{1,2}))?(?!\\d)");
        Sequence matches = compiledVersion.findAll(text, 0);
        // The results are cast to Comparable and later to Long, so Formatter(2) must return a Long
        // for every match.
        Function1 versionValue = new Formatter(2);
        Iterator iterator = matches.iterator();
        if (iterator.hasNext()) {
            Comparable max = (Comparable) versionValue.invoke(iterator.next());


            while (iterator.hasNext()) {
                Comparable candidate = (Comparable) versionValue.invoke(iterator.next());


                // Only a strictly larger value replaces max, so among equal values the first match
                // is kept.
                if (max.compareTo(candidate) < 0) {
                    max = candidate;

                }
            }
            highest = max;

        }


        // With no version match, major stays 0 and only the date counts.
        Long best = (Long) highest;
        if (best != null) {
            major = best.longValue();

        }

        // The date is below 10^8, so major always dominates. Example: a converted value of 4 with
        // date 20240513 gives 4020240513.
        return (major * 1000000000L) + date;
    }


    /**
     * The first keyword found in lowercased id, name and vendor wins, so the check order decides.
     * For example, a text containing both "deepseek" and "gpt" yields "DeepSeek".
     */
    public static final String vendorOf(AiChatModel model) {
        Intrinsics.checkNotNullParameter(model, "model");
        // The vendor field is included, so a model whose vendor names a known provider gets that
        // label even when id and name do not.
        String text = (model.id + " " + model.displayName + " " + model.vendor).toLowerCase(Locale.ROOT);
        // Case-sensitive contains works here because the text was lowercased above.
        if (StringsKt.contains(text, "deepseek", false)) {
            return "DeepSeek";

        }

        if (StringsKt.contains(text, "claude", false)) {
            return "Claude";

        }

        if (StringsKt.contains(text, "gemini", false)) {
            return "Gemini";

        }

        if (StringsKt.contains(text, "gpt", false)) {
            return "GPT";

        }
        // Matches o1, o3, o4 or o5 only as a separate token bounded by start, end, whitespace or _
        // . - (a / may also precede it).
        Pattern oSeries = Pattern.compile("(?:^|[\\s_./-])o(?:1|3|4|5)(?:[\\s_.-]|$)");
        if (oSeries.matcher(text).find()) {
            return "GPT";

        }

        if (StringsKt.contains(text, "qwen", false)) {
            return "Qwen";

        }

        if (StringsKt.contains(text, "kimi", false) || StringsKt.contains(text, "moonshot", false)) {
            return "Kimi";

        }

        if (StringsKt.contains(text, "grok", false)) {
            return "Grok";

        }

        if (StringsKt.contains(text, "llama", false)) {
            return "Llama";

        }

        if (StringsKt.contains(text, "mistral", false) || StringsKt.contains(text, "mixtral", false)) {
            return "Mistral";

        }

        // The test is inverted: text without glm goes to the vendor fallback, and text with it
        // falls through to GLM.
        if (!StringsKt.contains(text, "glm", false) && !StringsKt.contains(text, "chatglm", false)) {

            // An unrecognised model falls back to its own trimmed vendor, or to a fixed label if
            // that is blank.
            String vendor = model.vendor;
            if (!StringsKt.isBlank(vendor)) {


                return StringsKt.trim(vendor).toString();
            }
            return "其他模型";

        }
        return "GLM";
    }


    // Higher values mean a larger model tier; 5 is the default.
    public static final int tierRank(String id, String displayName) {
        // Joined with a space as in versionNumber, so a tier word at the end of the id and one at
        // the start of the name stay separate for \b.
        String text = (id + " " + displayName).toLowerCase(Locale.ROOT);
        // Checks run from the largest tier down and the first match wins, so "pro mini" gives 6.
        // \b stops partial words such as "promax" from matching.
        Pattern compiledLarge = Pattern.compile("\\b(ultra|pro|max|large|opus)\\b");
        if (compiledLarge.matcher(text).find()) {
            return 6;

        }


        Pattern compiledStandard = Pattern.compile("\\b(turbo|sonnet|standard)\\b");
        if (compiledStandard.matcher(text).find()) {
            return 5;

        }


        Pattern compiledMedium = Pattern.compile("\\b(plus|medium)\\b");
        if (compiledMedium.matcher(text).find()) {
            return 4;

        }


        // An underscore is a word character, so model_haiku does not match here while model-haiku
        // does.
        Pattern compiledFlash = Pattern.compile("\\b(flash|haiku|fast)\\b");
        if (compiledFlash.matcher(text).find()) {
            return 3;

        }


        Pattern compiledSmall = Pattern.compile("\\b(mini|small)\\b");
        if (compiledSmall.matcher(text).find()) {
            return 2;

        }


        Pattern compiledLite = Pattern.compile("\\b(nano|lite)\\b");
        if (compiledLite.matcher(text).find()) {
            return 1;

        }

        // Unmatched names get the same rank as the standard tier.
        return 5;
    }


    /**
     * A lower rank sorts first. Any other label, including the fallback label and raw vendor
     * names, gets 20 and sorts after all known vendors. A null label throws.
     */
    public static final int vendorRank(String label) {
        // Labels must match exactly, including case, so a fallback vendor name that happens to
        // differ in case from a listed label still gets 20.
        switch (label) {
            case "Mistral":
                return 9;
            case "GLM":
                return 7;
            case "GPT":
                return 0;
            case "Grok":
                return 6;
            case "Kimi":
                return 5;
            case "Qwen":
                return 4;
            case "Llama":
                return 8;
            case "DeepSeek":
                return 3;
            case "Claude":
                return 1;
            case "Gemini":
                return 2;
            default:
                break;
        }
        return 20;
    }
}
