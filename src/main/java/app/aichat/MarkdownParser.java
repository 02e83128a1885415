/*
 * Splits a message into per-line MarkdownLine blocks in one forward pass over its lines. Line
 * endings are first unified to '\n', and a parallel list of sanitised lines is built so formula
 * detection can index both lists at the same position. Lines between ``` fences become CODE
 * verbatim. Elsewhere a line is tried, in order, as a display formula (possibly spanning later
 * lines, which the index then skips), a whole-line formula guessed by heuristics, a heading, an
 * unordered or ordered list item, and finally plain TEXT.
 */
package app.aichat;

import app.auth.Formatter;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/** Parses raw Markdown text into typed [MarkdownLine] blocks (fenced code, formulas, headings, lists). */
public abstract class MarkdownParser {
    /**
     * Anchored at the start, so containsMatchIn accepts only lines that begin with digits, a dot
     * and a space, such as "12. ".
     */
    public static final Regex orderedItemPattern = new Regex("^\\d+\\. ");
    /**
     * A single Han, Hiragana, Katakana or Hangul character keeps a line out of the whole-line
     * formula guess.
     */
    public static final Regex cjkPattern = new Regex("[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}\\p{IsHangul}]");
    /**
     * Matches one single-line inline formula: one or two backslashes with '(' up to the nearest
     * matching ')', or a '$' run that is not "$$" and holds no '$' or line break.
     */
    public static final Regex inlineMathPattern = new Regex("(?:\\\\{1,2}\\([^\\r\\n]*?\\\\{1,2}\\)|\\$(?!\\$)[^\\r\\n$]+\\$)");

    /**
     * Returns blocks in source order; fence lines produce no block, and a multi-line display
     * formula produces one block for all its lines.
     */
    public static ArrayList parseBlocks(String raw) {
        ArrayList blocks = new ArrayList();
        String normalized = StringsKt.replace(raw, "\r\n", "\n", false);
        // "\r\n" is replaced before a lone '\r', so a Windows line ending yields one break rather
        // than two and no empty line is added between lines.
        List lines = StringsKt.split(StringsKt.replace(normalized, '\r', '\n', false), new char[]{'\n'}, false, 0);
        // Each line with its backslash-escaped brackets and parentheses rewritten.
        int size = CollectionsKt.collectionSizeOrDefault(lines, 10);
        ArrayList sanitizedLines = new ArrayList(size);
        Iterator it = lines.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            String line = (String) item;
            // Matches one to eight backslashes before a bracket or parenthesis; each match is
            // rewritten by Formatter(3).
            Regex pattern = new Regex("\\\\{1,8}([\\[\\]()])");
            sanitizedLines.add(pattern.replace(line, new Formatter(3)));
        }
        boolean inFence = false;
        int i = 0;
        while (i < lines.size()) {
            String rawLine = (String) lines.get(i);
            String stripped = StringsKt.trim(rawLine).toString();
            // A trimmed line starting with ``` toggles fence state and emits nothing; an unclosed
            // fence turns every remaining line into CODE.
            if (stripped.startsWith("```")) {
                inFence = !inFence;
            } else if (inFence) {
                // Code keeps the raw line, untrimmed and unsanitised, so indentation and
                // backslashes are kept.
                blocks.add(new MarkdownLine(MarkdownLineKind.CODE, rawLine, null, 0, null, 28));
            } else {
                String clean = new Regex("\\\\{1,8}([\\[\\]()])").replace(rawLine, new Formatter(3));
                String sanitizedLine = (String) sanitizedLines.get(i);
                // Openers are searched in the sanitised line, and only the first occurrence of
                // each opener becomes a candidate.
                Iterable openers = CollectionsKt.listOf(new String[]{"$$", "\\\\[", "\\["});
                ArrayList candidates = new ArrayList();
                Iterator openerIterator = openers.iterator();
                while (openerIterator.hasNext()) {
                    Object openerItem = openerIterator.next();
                    String opener = (String) openerItem;
                    int rawIdx = StringsKt.indexOf(sanitizedLine, opener, 0, false);
                    Number idx = rawIdx >= 0 ? Integer.valueOf(rawIdx) : null;
                    Pair candidate = idx != null ? new Pair(idx, opener) : null;
                    if (candidate != null) {
                        candidates.add(candidate);
                    }
                }
                // Earliest opener on the line wins; ties keep the first listed.
                Iterator candidateIterator = candidates.iterator();
                Object min = null;
                if (candidateIterator.hasNext()) {
                    min = candidateIterator.next();
                    if (candidateIterator.hasNext()) {
                        int minIndex = ((Number) ((Pair) min).getFirst()).intValue();
                        while (true) {
                            Object next = candidateIterator.next();
                            Pair other = (Pair) next;
                            int otherIndex = ((Number) other.getFirst()).intValue();
                            if (minIndex > otherIndex) {
                                min = other;
                                minIndex = otherIndex;
                            }
                            if (!candidateIterator.hasNext()) {
                                break;
                            }
                        }
                    }
                }
                Pair nearest = (Pair) min;
                DisplayFormula display = null;
                if (nearest != null) {
                    int openerIndex = ((Number) nearest.getFirst()).intValue();
                    String marker = (String) nearest.getSecond();
                    // Each opener pairs with its own closer: "$$" with "$$", and each backslash
                    // '[' form with the ']' form that has the same number of backslashes.
                    String closer = "$$";
                    if (marker.equals("\\\\[")) {
                        closer = "\\\\]";
                    } else if (marker.equals("\\[")) {
                        closer = "\\]";
                    }
                    String prefix = sanitizedLine.substring(0, openerIndex);
                    String afterOpener = sanitizedLine.substring(openerIndex + marker.length());
                    int relCloserIdx = StringsKt.indexOf(afterOpener, closer, 0, false);
                    // Closer on the same line: "x $$a+b$$ y" gives prefix "x ", body "a+b" and
                    // suffix " y", and parsing resumes at the next line. An empty body such as
                    // "$$$$" makes no formula, so the line falls through to the checks below.
                    if (relCloserIdx >= 0) {
                        String body = afterOpener.substring(0, relCloserIdx);
                        String trimmedBody = StringsKt.trim(body).toString();
                        String suffix = afterOpener.substring(relCloserIdx + closer.length());
                        if (trimmedBody.length() > 0) {
                            display = new DisplayFormula(trimmedBody, prefix, i + 1, suffix);
                        }
                    } else {
                        // The formula continues on following lines until the closer (or the end of the text).
                        String trimmedOpener = StringsKt.trim(afterOpener).toString();
                        StringBuilder bodyBuilder = new StringBuilder(trimmedOpener);
                        int closerLine = -1;
                        // Later lines are appended trimmed and newline-separated until one
                        // contains the closer, and that line adds only its text before the closer;
                        // without a closer every remaining line is absorbed.
                        for (int j = i + 1; j < sanitizedLines.size(); j++) {
                            String nextSanitized = (String) sanitizedLines.get(j);
                            int nextCloserIdx = StringsKt.indexOf(nextSanitized, closer, 0, false);
                            if (nextCloserIdx >= 0) {
                                String mathUpToCloser = nextSanitized.substring(0, nextCloserIdx);
                                String trimmedMath = StringsKt.trim(mathUpToCloser).toString();
                                if (trimmedMath.length() > 0) {
                                    if (bodyBuilder.length() > 0) {
                                        bodyBuilder.append('\n');
                                    }
                                    bodyBuilder.append(trimmedMath);
                                }
                                closerLine = j;
                                break;
                            } else {
                                if (bodyBuilder.length() > 0) {
                                    bodyBuilder.append('\n');
                                }
                                bodyBuilder.append(StringsKt.trim(nextSanitized).toString());
                            }
                        }
                        // If only whitespace was collected the line is not a formula; it falls
                        // through, and the following lines are parsed normally.
                        if (bodyBuilder.length() > 0) {
                            String joinedBody = bodyBuilder.toString();
                            // Parsing resumes after the closing line, or past the last line when
                            // no closer exists; the text after the closer becomes the suffix.
                            int suffixStart = closerLine >= 0 ? closerLine + 1 : sanitizedLines.size();
                            String closerSuffix = "";
                            if (closerLine >= 0) {
                                String closeLine = (String) sanitizedLines.get(closerLine);
                                int closerIndex = StringsKt.indexOf(closeLine, closer, 0, false);
                                closerSuffix = closeLine.substring(closerIndex + closer.length());
                            }
                            display = new DisplayFormula(joinedBody, prefix, suffixStart, closerSuffix);
                        }
                    }
                }
                if (display != null) {
                    blocks.add(new MarkdownLine(MarkdownLineKind.FORMULA, display.content, display.prefix, 0, display.suffix, 8));
                    // Jumps past every line the formula consumed; the continue below skips the
                    // shared increment.
                    i = display.nextIndex;
                } else {
                    String trimmedForMath = StringsKt.trim(clean).toString();
                    boolean looksLikeMath;
                    // The whole-line formula guess works on the trimmed clean line and skips blank
                    // lines, list items and any line with CJK characters.
                    if (!StringsKt.isBlank(trimmedForMath) && !trimmedForMath.startsWith("```") && !trimmedForMath.startsWith("- ")
                            && !trimmedForMath.startsWith("* ") && !orderedItemPattern.containsMatchIn(trimmedForMath)
                            && !cjkPattern.containsMatchIn(trimmedForMath)) {
                        MatchResult inlineMatch = inlineMathPattern.find(trimmedForMath, 0);
                        // A line with an inline formula qualifies only if that formula spans the
                        // whole line; "see $x$ here" is prose with inline math, so it stays text.
                        if (inlineMatch == null || inlineMatch.getRange().getFirst() == 0 && inlineMatch.getRange().getLast() == StringsKt.getLastIndex(trimmedForMath)) {
                            // A backslash followed by letters, as in a LaTeX command, marks the
                            // line as math.
                            Pattern commandPattern = Pattern.compile("\\\\{1,8}[A-Za-z]+");
                            if (commandPattern.matcher(trimmedForMath).find()) {
                                looksLikeMath = true;
                            } else {
                                // Without a command, a line that starts with a letter and holds
                                // only Latin letters, digits, brackets, operators and spaces
                                // counts as math only if it contains '='. "E = mc^2" qualifies;
                                // "Hello world" does not.
                                Pattern latinMath = Pattern.compile("^[A-Za-z][A-Za-z0-9\\s(){}\\[\\]+\\-*/·×=.,^_]*$");
                                if (latinMath.matcher(trimmedForMath).matches()) {
                                    looksLikeMath = StringsKt.contains(trimmedForMath, '=', false);
                                } else {
                                    looksLikeMath = false;
                                }
                            }
                        } else {
                            looksLikeMath = false;
                        }
                    } else {
                        looksLikeMath = false;
                    }
                    if (looksLikeMath) {
                        blocks.add(new MarkdownLine(MarkdownLineKind.FORMULA, clean, null, 0, null, 28));
                    } else {
                        // Counts leading '#' characters; if the line is all '#', hashesRun stays
                        // the whole line.
                        String hashesRun = clean;
                        int charCount = clean.length();
                        int hashEnd = 0;
                        while (true) {
                            if (hashEnd >= charCount) {
                                break;
                            }
                            if (!(clean.charAt(hashEnd) == '#')) {
                                hashesRun = clean.substring(0, hashEnd);
                                break;
                            }
                            hashEnd++;
                        }
                        int leadingHashes = hashesRun.length();
                        Integer hashLevel = leadingHashes;
                        Character afterHashes;
                        // One to three hashes followed by a space make a heading: "## Title" gives
                        // level 2 and text "Title", taken from index 3. "#### x" and "#x" are not
                        // headings.
                        boolean isHeading = (1 <= leadingHashes && leadingHashes < 4)
                                && (afterHashes = StringsKt.getOrNull(clean, leadingHashes)) != null
                                && afterHashes.charValue() == ' ';
                        if (!isHeading) {
                            hashLevel = null;
                        }
                        if (hashLevel != null) {
                            int rawStart = hashLevel.intValue() + 1;
                            if (rawStart < 0) {
                                throw new IllegalArgumentException(("Requested character count " + rawStart + " is less than zero.").toString());
                            }
                            // Clamped to the line length before substring; the space check above
                            // already keeps rawStart within the line.
                            int safeStart = rawStart > clean.length() ? clean.length() : rawStart;
                            String headingText = clean.substring(safeStart);
                            blocks.add(new MarkdownLine(MarkdownLineKind.HEADING, headingText, null, hashLevel.intValue(), null, 20));
                        } else if (clean.startsWith("- ") || clean.startsWith("* ")) {
                            blocks.add(new MarkdownLine(MarkdownLineKind.UNORDERED_LIST, StringsKt.substringAfter(clean, ' ', clean), "• ", 0, null, 24));
                        } else if (orderedItemPattern.containsMatchIn(clean)) {
                            String itemText = StringsKt.substringAfter(clean, ' ', clean);
                            // The prefix keeps the original number: "12. item" yields prefix "12.
                            // " and text "item".
                            String itemPrefix = StringsKt.substringBefore(clean, ' ', clean) + " ";
                            blocks.add(new MarkdownLine(MarkdownLineKind.ORDERED_LIST, itemText, itemPrefix, 0, null, 24));
                        } else {
                            blocks.add(new MarkdownLine(MarkdownLineKind.TEXT, clean, null, 0, null, 28));
                        }
                    }
                    i++;
                }
                // Both branches above move i themselves, so the increment below applies only to
                // fence and code lines.
                continue;
            }
            i++;
        }
        return blocks;
    }
}
