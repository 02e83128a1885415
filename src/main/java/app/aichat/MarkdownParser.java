package app.aichat;

import app.auth.Formatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/** Parses raw Markdown text into typed [MarkdownLine] blocks (fenced code, formulas, headings, lists). */
public abstract class MarkdownParser {
    /**
     * Matches a leading number, dot and space as in "12. item". It keeps numbered items out of the
     * math heuristic and marks ordered list lines.
     */
    public static final n0.i_2 orderedItemPattern = new n0.i_2("^\\d+\\. ");
    /**
     * A line with any Han, Hiragana, Katakana or Hangul character is never taken as a standalone
     * formula.
     */
    public static final n0.i_2 cjkPattern = new n0.i_2("[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}\\p{IsHangul}]");
    /**
     * One inline math span, either between "\(" and "\)" (one or two backslashes each) or between
     * single dollars, never across a line break. The lookahead stops "$$" from opening a span.
     */
    public static final n0.i_2 inlineMathPattern = new n0.i_2("(?:\\\\{1,2}\\([^\\r\\n]*?\\\\{1,2}\\)|\\$(?!\\$)[^\\r\\n$]+\\$)");

    /**
     * Yields one block per source line, except that a display formula may consume several lines.
     * Fence lines yield no block, and lines inside a fence are kept verbatim as CODE. An unclosed
     * fence turns every remaining line into code.
     */
    public static ArrayList parseBlocks(String raw) {
        ArrayList blocks = new ArrayList();
        // CRLF is normalized first so that splitting on '\n' leaves no stray '\r' at line ends.
        String normalized = r0.p_2.Q(raw, "\r\n", "\n");
        List lines = r0.h_2.e0(r0.p_2.P(normalized), new char[]{'\n'});
        // Each line with its backslash-escaped brackets and parentheses rewritten.
        int size = b0.m.N(lines);
        ArrayList sanitizedLines = new ArrayList(size);
        Iterator it = lines.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            String line = (String) item;
            // sanitizedLines stays index-aligned with lines, so sanitizedLines.get(i) belongs to
            // lines.get(i). The multi-line formula scan relies on this when it reads ahead.
            n0.i_2 pattern = new n0.i_2("\\\\{1,8}([\\[\\]()])");
            sanitizedLines.add(pattern.d(line, new Formatter(3)));
        }
        boolean inFence = false;
        int i = 0;
        while (i < lines.size()) {
            String rawLine = (String) lines.get(i);
            String stripped = r0.h_2.k0(rawLine).toString();
            // A line starting with three backticks only toggles the fence state and is itself
            // dropped.
            if (stripped.startsWith("```")) {
                inFence = !inFence;
            } else if (inFence) {
                blocks.add(new MarkdownLine(MarkdownLineKind.CODE, rawLine, null, 0, null, 28));
            } else {
                String clean = new n0.i_2("\\\\{1,8}([\\[\\]()])").d(rawLine, new Formatter(3));
                String sanitizedLine = (String) sanitizedLines.get(i);
                // A doubled-backslash opener starts one position before the single-backslash
                // opener it contains, so the earliest index picks the doubled form.
                Iterable openers = b0.i_2.M(new String[]{"$$", "\\\\[", "\\["});
                ArrayList candidates = new ArrayList();
                Iterator oit = openers.iterator();
                while (oit.hasNext()) {
                    Object oItem = oit.next();
                    String opener = (String) oItem;
                    int rawIdx = r0.h_2.W(sanitizedLine, opener, 0, 6);
                    Number idx = rawIdx >= 0 ? Integer.valueOf(rawIdx) : null;
                    a0.c_2 candidate = idx != null ? new a0.c_2(Integer.valueOf(idx.intValue()), opener) : null;
                    if (candidate != null) {
                        candidates.add(candidate);
                    }
                }
                // Earliest opener on the line wins; ties keep the first listed.
                Iterator cit = candidates.iterator();
                Object min = null;
                if (cit.hasNext()) {
                    min = cit.next();
                    if (cit.hasNext()) {
                        int minI = ((Number) ((a0.c_2) min).a).intValue();
                        while (true) {
                            Object next = cit.next();
                            a0.c_2 other = (a0.c_2) next;
                            int otherI = ((Number) other.a).intValue();
                            if (minI > otherI) {
                                min = other;
                                minI = otherI;
                            }
                            if (!cit.hasNext()) {
                                break;
                            }
                        }
                    }
                }
                a0.c_2 nearest = (a0.c_2) min;
                DisplayFormula single = null;
                if (nearest != null) {
                    int idx2 = ((Number) nearest.a).intValue();
                    String marker = (String) nearest.b;
                    String closer = "$$";
                    if (marker.equals("\\\\[")) {
                        closer = "\\\\]";
                    } else if (marker.equals("\\[")) {
                        closer = "\\]";
                    }
                    // For "Area: $$a^2$$ ok" the opener is at 6, so the prefix is "Area: ", the
                    // body "a^2", the suffix " ok" and the next line is i + 1.
                    String prefix = sanitizedLine.substring(0, idx2);
                    String afterOpener = sanitizedLine.substring(idx2 + marker.length());
                    int relCloserIdx = r0.h_2.W(afterOpener, closer, 0, 6);
                    if (relCloserIdx >= 0) {
                        String body = afterOpener.substring(0, relCloserIdx);
                        String trimmedBody = r0.h_2.k0(body).toString();
                        String suffix = afterOpener.substring(relCloserIdx + closer.length());
                        // An empty body makes no formula, and the line falls through to the checks
                        // below.
                        if (trimmedBody.length() > 0) {
                            single = new DisplayFormula(trimmedBody, prefix, i + 1, suffix);
                        }
                    } else {
                        // The formula continues on following lines until the closer (or the end of the text).
                        String trimmedOpener = r0.h_2.k0(afterOpener).toString();
                        StringBuilder bodyBuilder = new StringBuilder(trimmedOpener);
                        int closerLine = -1;
                        // Lines read here are not tested for fences. Each line without the closer
                        // joins the body whole, separated by '\n'. On the closer's line only the
                        // text before the closer joins, and the text after it becomes the suffix.
                        for (int j = i + 1; j < sanitizedLines.size(); j++) {
                            String nextSanitized = (String) sanitizedLines.get(j);
                            int nextCloserIdx = r0.h_2.W(nextSanitized, closer, 0, 6);
                            if (nextCloserIdx >= 0) {
                                String mathUpToCloser = nextSanitized.substring(0, nextCloserIdx);
                                String trimmedMath = r0.h_2.k0(mathUpToCloser).toString();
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
                                bodyBuilder.append(r0.h_2.k0(nextSanitized).toString());
                            }
                        }
                        // With no closer anywhere, the body runs to the last line and nextIndex
                        // equals the line count, which ends the loop. An empty body makes no
                        // formula, and the following lines are parsed normally.
                        if (bodyBuilder.length() > 0) {
                            String body2 = bodyBuilder.toString();
                            int suffixStart = closerLine >= 0 ? closerLine + 1 : sanitizedLines.size();
                            String suffix2 = "";
                            if (closerLine >= 0) {
                                String closeLine = (String) sanitizedLines.get(closerLine);
                                int ci = r0.h_2.W(closeLine, closer, 0, 6);
                                suffix2 = closeLine.substring(ci + closer.length());
                            }
                            single = new DisplayFormula(body2, prefix, suffixStart, suffix2);
                        }
                    }
                }
                DisplayFormula display = single;
                if (display != null) {
                    blocks.add(new MarkdownLine(MarkdownLineKind.FORMULA, display.content, display.prefix, 0, display.suffix, 8));
                    // Skips every line the formula consumed.
                    i = display.nextIndex;
                } else {
                    String trimmedForMath = r0.h_2.k0(clean).toString();
                    boolean looksLikeMath;
                    // A whole line can be a formula only if it is non-blank, not a fence, not a
                    // list item and free of CJK characters.
                    if (!r0.h_2.Y(trimmedForMath) && !trimmedForMath.startsWith("```") && !trimmedForMath.startsWith("- ")
                            && !trimmedForMath.startsWith("* ") && !orderedItemPattern.a(trimmedForMath)
                            && !cjkPattern.a(trimmedForMath)) {
                        r0.d_2 inlineMatch = inlineMathPattern.b(trimmedForMath);
                        // Inline math embedded in a longer line leaves it as text. Only a line
                        // with no match, or one match running from start to end, goes on to the
                        // next tests.
                        if (inlineMatch == null || inlineMatch.b().a == 0 && inlineMatch.b().b == r0.h_2.T(trimmedForMath)) {
                            // Any backslash command such as "\frac" marks the line as math.
                            Pattern commandPattern = Pattern.compile("\\\\{1,8}[A-Za-z]+");
                            if (commandPattern.matcher(trimmedForMath).find()) {
                                looksLikeMath = true;
                            } else {
                                // Without commands, a line of Latin letters, digits and operators
                                // still needs '=': "E = mc^2" counts, "Hello world" does not.
                                Pattern latinMath = Pattern.compile("^[A-Za-z][A-Za-z0-9\\s(){}\\[\\]+\\-*/·×=.,^_]*$");
                                if (latinMath.matcher(trimmedForMath).matches()) {
                                    looksLikeMath = r0.h_2.R('=', trimmedForMath);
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
                        // Only one to three '#' followed by a space make a heading: "## Intro" is
                        // level 2 with text "Intro", while "####x" or "#tag" stays text.
                        boolean headingLevel = (1 <= leadingHashes && leadingHashes < 4)
                                && (afterHashes = r0.h_2.U(clean, leadingHashes)) != null
                                && afterHashes.charValue() == ' ';
                        if (!headingLevel) {
                            hashLevel = null;
                        }
                        if (hashLevel != null) {
                            int rawStart = hashLevel.intValue() + 1;
                            if (rawStart < 0) {
                                throw new IllegalArgumentException(("Requested character count " + rawStart + " is less than zero.").toString());
                            }
                            int safeStart = rawStart > clean.length() ? clean.length() : rawStart;
                            String headingText = clean.substring(safeStart);
                            blocks.add(new MarkdownLine(MarkdownLineKind.HEADING, headingText, null, hashLevel.intValue(), null, 20));
                        } else if (clean.startsWith("- ") || clean.startsWith("* ")) {
                            blocks.add(new MarkdownLine(MarkdownLineKind.UNORDERED_LIST, r0.h_2.g0(' ', clean), "• ", 0, null, 24));
                        } else if (orderedItemPattern.a(clean)) {
                            String body3 = r0.h_2.g0(' ', clean);
                            String prefix2 = r0.h_2.i0(' ', clean) + " ";
                            blocks.add(new MarkdownLine(MarkdownLineKind.ORDERED_LIST, body3, prefix2, 0, null, 24));
                        } else {
                            blocks.add(new MarkdownLine(MarkdownLineKind.TEXT, clean, null, 0, null, 28));
                        }
                    }
                    i++;
                }
                // Both branches above have already advanced i, so the shared increment below is
                // skipped.
                continue;
            }
            i++;
        }
        return blocks;
    }
}
