/*
 * Turns LaTeX math markup into plain text that uses Unicode symbols. toPlainText runs a fixed
 * pipeline. It normalizes line endings and backslash runs through normalizeEscapes, renders
 * \begin…\end environments as rows of cells, and unwraps text, style, fraction and binom commands
 * through replaceCommandWithText with Formatter callbacks. It then renders \sqrt, swaps symbol
 * commands for Unicode, maps ^ and _ to superscript and subscript characters, and strips leftover
 * commands, braces and spacing. readBraceGroup is the shared parser for {...} arguments in every
 * stage, and table cells, root indexes and root bodies are converted by recursive toPlainText
 * calls.
 */
package app.aichat;

import core.ChatUtils;
import kotlin.Pair;
import app.auth.Formatter;
import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;
import kotlin.ranges.CharRange;
import kotlin.text.Regex;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Converts LaTeX math markup into readable plain text with Unicode symbols.
 */
public abstract class LatexToText {
    /**
     * Commands that take two brace groups; replaceCommandWithText reads a second group only for
     * these names and leaves the command unchanged when that group is absent.
     */
    public static final Set<String> fractionCommands;

    /**
     * Allowed characters for an environment name: A–Z, then a–z, then '*'. A name such as
     * "bmatrix*" passes, but "my-env" is skipped.
     */
    public static final List<Character> symbolChars;

    /**
     * Matches a backslash followed by one of the listed names as a whole word, so \input matches
     * but \inputx does not; the empty option set means matching is case-sensitive.
     */
    public static final Regex unsafeCommandPattern;

    /**
     * Maps a character to its superscript form. Characters without an entry, such as 'q' or Greek
     * letters, are copied through unchanged by the ^ handling in toPlainText.
     */
    public static final Object superscriptMap;

    /**
     * Subscript counterpart of superscriptMap with fewer letters: b, c, d, f, g, u, v, w, x, y and
     * z have no entry, so a_{x} renders as "ax".
     */
    public static final Object subscriptMap;

    static {
        fractionCommands = ChatUtils.setOfItems(new String[]{"frac", "dfrac", "tfrac", "binom"});
        CharRange upperCase = new CharRange('A', 'Z');
        CharRange lowerCase = new CharRange('a', 'z');
        List letters;
        // Both branches produce the same list, A–Z followed by a–z.
        if ((Object) upperCase instanceof Collection) {
            letters = CollectionsKt.plus((Collection) (Object) upperCase, lowerCase);
        } else {
            letters = new ArrayList<>();
            CollectionsKt.addAll(letters, upperCase);
            CollectionsKt.addAll(letters, lowerCase);
        }
        symbolChars = CollectionsKt.plus(letters, '*');
        unsafeCommandPattern = new Regex(
                "\\\\(?:includegraphics|input|include|usepackage|newcommand|renewcommand|providecommand|def|edef|gdef|xdef|openout|write|read|href|url|html|definecolor|colorbox|fcolorbox|rotatebox|reflectbox|scalebox)\\b",
                java.util.Collections.emptySet());
        superscriptMap = MapsKt.mapOf(new Pair[]{
            new Pair('0', '\u2070'), new Pair('1', '\u00b9'), new Pair('2', '\u00b2'), new Pair('3', '\u00b3'),
            new Pair('4', '\u2074'), new Pair('5', '\u2075'), new Pair('6', '\u2076'), new Pair('7', '\u2077'),
            new Pair('8', '\u2078'), new Pair('9', '\u2079'), new Pair('+', '\u207a'), new Pair('-', '\u207b'),
            new Pair('=', '\u207c'), new Pair('(', '\u207d'), new Pair(')', '\u207e'), new Pair('a', '\u1d43'),
            new Pair('b', '\u1d47'), new Pair('c', '\u1d9c'), new Pair('d', '\u1d48'), new Pair('e', '\u1d49'),
            new Pair('f', '\u1da0'), new Pair('g', '\u1d4d'), new Pair('h', '\u02b0'), new Pair('i', '\u2071'),
            new Pair('j', '\u02b2'), new Pair('k', '\u1d4f'), new Pair('l', '\u02e1'), new Pair('m', '\u1d50'),
            new Pair('n', '\u207f'), new Pair('o', '\u1d52'), new Pair('p', '\u1d56'), new Pair('r', '\u02b3'),
            new Pair('s', '\u02e2'), new Pair('t', '\u1d57'), new Pair('u', '\u1d58'), new Pair('v', '\u1d5b'),
            new Pair('w', '\u02b7'), new Pair('x', '\u02e3'), new Pair('y', '\u02b8'), new Pair('z', '\u1dbb')
        });
        subscriptMap = MapsKt.mapOf(
            new Pair('0', '\u2080'), new Pair('1', '\u2081'), new Pair('2', '\u2082'), new Pair('3', '\u2083'),
            new Pair('4', '\u2084'), new Pair('5', '\u2085'), new Pair('6', '\u2086'), new Pair('7', '\u2087'),
            new Pair('8', '\u2088'), new Pair('9', '\u2089'), new Pair('+', '\u208a'), new Pair('-', '\u208b'),
            new Pair('=', '\u208c'), new Pair('(', '\u208d'), new Pair(')', '\u208e'), new Pair('a', '\u2090'),
            new Pair('e', '\u2091'), new Pair('h', '\u2095'), new Pair('i', '\u1d62'), new Pair('j', '\u2c7c'),
            new Pair('k', '\u2096'), new Pair('l', '\u2097'), new Pair('m', '\u2098'), new Pair('n', '\u2099'),
            new Pair('o', '\u2092'), new Pair('p', '\u209a'), new Pair('r', '\u1d63'), new Pair('s', '\u209b'),
            new Pair('t', '\u209c'));
    }

    /**
     * Stage order matters: environments are rendered before commands so that their cells can be
     * converted recursively, and symbol replacement runs before the ^/_ pass, so x^\alpha reaches
     * that pass as x^α.
     */
    public static String toPlainText(String source) {
        Intrinsics.checkNotNullParameter(source, "source");
        // CRLF and lone CR both become LF before trimming, so the later row and line handling only
        // needs to look for '\n'.
        String latex = normalizeEscapes(StringsKt.trim(StringsKt.replace(StringsKt.replace(source, "\r\n", "\n", false), '\r', '\n', false)).toString());
        int index = 0;
        environments:
        while (true) {
            int startIndex = StringsKt.indexOf(latex, "\\begin", index, false);
            if (startIndex < 0) {
                break;
            }
            int nameIndex = startIndex + "\\begin".length();
            index = nameIndex;
            // When the name group is missing or empty, index already points past "\begin", so the
            // loop moves on to the next \begin rather than finding this one again.
            Pair envNamePair = readBraceGroup(latex, nameIndex);
            String rawName;
            String envName;
            if (envNamePair != null && (rawName = (String) envNamePair.getFirst()) != null) {
                envName = StringsKt.trim(rawName).toString();
            } else {
                envName = null;
            }
            if (envName == null) {
                envName = "";
            }
            if (envNamePair == null || envName.length() == 0) {
                continue;
            }
            // Environment names with other characters are left in place; the command-stripping
            // pass at the end later removes \begin and \end and keeps the name text.
            boolean isSymbolName = true;
            int i = 0;
            while (true) {
                if (i >= envName.length()) {
                    break;
                }
                if (!symbolChars.contains(Character.valueOf(envName.charAt(i)))) {
                    isSymbolName = false;
                    break;
                }
                i++;
            }
            if (!isSymbolName) {
                continue;
            }
            Pair endBodyPair = null;
            // The search for \end starts after the name group and skips \end groups with other
            // names, so an inner environment of a different kind does not end this one early.
            int searchFrom = ((Number) envNamePair.getSecond()).intValue();
            while (endBodyPair == null) {
                int endIndex = StringsKt.indexOf(latex, "\\end", searchFrom, false);
                if (endIndex < 0) {
                    // An unterminated environment stops all further environment processing
                    break environments;
                }
                int endNameIndex = endIndex + "\\end".length();
                Pair endNamePair = readBraceGroup(latex, endNameIndex);
                if (endNamePair != null && Intrinsics.areEqual(StringsKt.trim((String) endNamePair.getFirst()).toString(), envName)) {
                    endBodyPair = new Pair(Integer.valueOf(endIndex), endNamePair.getSecond());
                } else {
                    searchFrom = endNameIndex;
                }
            }
            // contentRaw is the text between "\begin{name}" and the matching "\end"; the end name
            // group itself lies outside it.
            String contentRaw = latex.substring(((Number) envNamePair.getSecond()).intValue(), ((Number) endBodyPair.getFirst()).intValue());
            ArrayList<String> rows = new ArrayList<>();
            int rowStart = 0;
            int pos = 0;
            // Rows split on the two-character LaTeX break "\\". Directly after each break, an
            // optional '\r' and then an optional '\n' are skipped, so "1&2\\\n3&4" gives the rows
            // "1&2" and "3&4".
            while (pos + 1 < contentRaw.length()) {
                if (contentRaw.charAt(pos) == '\\' && contentRaw.charAt(pos + 1) == '\\') {
                    String rowRaw = contentRaw.substring(rowStart, pos);
                    rows.add(rowRaw);
                    rowStart = pos + 2;
                    Character carriageReturn = StringsKt.getOrNull(contentRaw, rowStart);
                    if (carriageReturn != null && carriageReturn.charValue() == '\r') {
                        rowStart = pos + 3;
                    }
                    Character lineFeed = StringsKt.getOrNull(contentRaw, rowStart);
                    if (lineFeed != null && lineFeed.charValue() == '\n') {
                        rowStart++;
                    }
                    pos = rowStart;
                } else {
                    pos++;
                }
            }
            String lastRowRaw = contentRaw.substring(rowStart);
            rows.add(lastRowRaw);
            // Rows are trimmed and empty rows are dropped, so a trailing "\\" before \end adds no
            // blank row.
            ArrayList trimmedRows = new ArrayList(CollectionsKt.collectionSizeOrDefault(rows, 10));
            for (String item : rows) {
                trimmedRows.add(StringsKt.trim(item).toString());
            }
            ArrayList nonEmptyRows = new ArrayList();
            for (Object element : trimmedRows) {
                String rowText = (String) element;
                if (rowText.length() > 0) {
                    nonEmptyRows.add(element);
                }
            }
            ArrayList table = new ArrayList(CollectionsKt.collectionSizeOrDefault(nonEmptyRows, 10));
            for (Object rowText : nonEmptyRows) {
                // Each '&'-separated cell is trimmed and converted with a full recursive
                // toPlainText call, so commands inside cells are rendered too.
                Iterable cells = StringsKt.split((String) rowText, new char[]{'&'}, false, 0);
                ArrayList row = new ArrayList(CollectionsKt.collectionSizeOrDefault(cells, 10));
                for (Object cell : cells) {
                    row.add(toPlainText(StringsKt.trim((String) cell).toString()));
                }
                table.add(row);
            }
            String rendered = "";
            if (!table.isEmpty()) {
                // Rows are joined with "\n", and each row is rendered by the Formatter callback
                // with code 8.
                rendered = CollectionsKt.joinToString(table, "\n", "", "", -1, "...", new Formatter(8));
                // Matching is done on the lower-cased name, so Bmatrix and Vmatrix fall into the
                // bmatrix and vmatrix cases. A cases environment gets only an opening "{" line and
                // no closing line, and names not listed get no delimiters.
                String lowerName = envName.toLowerCase(Locale.ROOT);
                switch (lowerName) {
                    case "array":
                    case "bmatrix":
                    case "bmatrix*":
                        rendered = "[\n" + rendered + "\n]";
                        break;
                    case "cases":
                        rendered = "{\n" + rendered + "\n";
                        break;
                    case "pmatrix":
                        rendered = "(\n" + rendered + "\n)";
                        break;
                    case "vmatrix":
                    case "vmatrix*":
                        rendered = "|\n" + rendered + "\n|";
                        break;
                    default:
                        break;
                }
            }
            // The whole environment from "\begin" through the closing brace of "\end{name}" is
            // replaced. When the table is empty, rendered is "" and the environment simply
            // disappears.
            latex = StringsKt.replaceRange(latex, startIndex, ((Number) endBodyPair.getSecond()).intValue(), rendered).toString();
            // Scanning resumes after the inserted text, so rendered rows are not searched again
            // for \begin.
            index = startIndex + rendered.length();
        }
        // Each pass below is a full scan for one command. "\text" is passed again in the style
        // list with another formatter, but by then its first-pass occurrences have already been
        // replaced.
        String converted = replaceCommandWithText(latex, "text", new Formatter(7));
        Iterable styleCommands = CollectionsKt.listOf(new String[]{"operatorname", "mathrm", "mathbf", "mathit", "mathbb", "mathcal", "mathscr", "mathsf", "mathtt", "textbf", "textit", "text", "overline", "underline", "bar", "vec", "hat", "tilde", "dot", "ddot", "cancel"});
        for (Object styleCommand : styleCommands) {
            converted = replaceCommandWithText(converted, (String) styleCommand, new Formatter(4));
        }
        // normalizeEscapes has already rewritten \dfrac and \tfrac to \frac, so in practice only
        // \frac is found here.
        Iterable fractionNames = CollectionsKt.listOf(new String[]{"frac", "dfrac", "tfrac"});
        for (Object fractionName : fractionNames) {
            converted = replaceCommandWithText(converted, (String) fractionName, new Formatter(5));
        }
        String withRoots = replaceCommandWithText(converted, "binom", new Formatter(6));
        int sqrtScan = 0;
        while (true) {
            // Handles \sqrt{x} and \sqrt[n]{x}. For example, \sqrt[3]{x+1} becomes "3√(x+1)" after
            // the index and body are converted recursively.
            int sqrtStart = StringsKt.indexOf(withRoots, "\\sqrt", sqrtScan, false);
            String radicalPrefix = "√";
            if (sqrtStart < 0) {
                break;
            }
            sqrtScan = sqrtStart + "\\sqrt".length();
            while (true) {
                Character blank = StringsKt.getOrNull(withRoots, sqrtScan);
                if (blank == null || !ChatUtils.isBlankChar(blank)) {
                    break;
                }
                sqrtScan++;
            }
            Character open = StringsKt.getOrNull(withRoots, sqrtScan);
            int bodyStart;
            String radicalText;
            // Whitespace between \sqrt and '[' or '{' is allowed, because the skip loop above
            // advances sqrtScan first.
            if (open == null || open.charValue() != '[') {
                bodyStart = sqrtScan;
                radicalText = null;
            } else {
                sqrtScan++;
                int closeBracket = StringsKt.indexOf(withRoots, ']', sqrtScan, false);
                // A '[' without a closing ']' leaves the text as it is; the search continues after
                // the '[' and the bare \sqrt later becomes "√" through the replacement table.
                if (closeBracket < 0) {
                    continue;
                }
                radicalText = withRoots.substring(sqrtScan, closeBracket);
                bodyStart = closeBracket + 1;
            }
            Pair body = readBraceGroup(withRoots, bodyStart);
            // Without a brace body, as in \sqrt x, the command is also left for the replacement
            // table and becomes "√x".
            if (body == null) {
                sqrtScan = bodyStart;
                continue;
            }
            if (radicalText != null) {
                radicalPrefix = toPlainText(radicalText) + "√";
            }
            String radical = radicalPrefix + "(" + toPlainText((String) body.getFirst()) + ")";
            // Scanning resumes after the inserted radical, so its text is never searched again for
            // \sqrt.
            withRoots = StringsKt.replaceRange(withRoots, sqrtStart, ((Number) body.getSecond()).intValue(), radical).toString();
            sqrtScan = sqrtStart + radical.length();
        }
        // Keys are applied in the order given by DescendingComparator(4), not in map order. The order
        // matters because some keys are prefixes of others: applying \right before \rightarrow
        // would leave "arrow", and \le before \leq would leave "≤q".
        Map<String, String> latexReplacements = MapsKt.mapOf(new Pair("\\quad", "  "), new Pair("\\qquad", "    "), new Pair("\\,", " "), new Pair("\\;", " "), new Pair("\\!", ""), new Pair("\\ ", " "), new Pair("\\displaystyle", ""), new Pair("\\textstyle", ""), new Pair("\\scriptstyle", ""), new Pair("\\scriptscriptstyle", ""), new Pair("\\left", ""), new Pair("\\right", ""), new Pair("\\middle", ""), new Pair("\\cdot", "·"), new Pair("\\times", "×"), new Pair("\\ast", "*"), new Pair("\\star", "⋆"), new Pair("\\leq", "≤"), new Pair("\\le", "≤"), new Pair("\\geq", "≥"), new Pair("\\ge", "≥"), new Pair("\\neq", "≠"), new Pair("\\ne", "≠"), new Pair("\\approx", "≈"), new Pair("\\equiv", "≡"), new Pair("\\pm", "±"), new Pair("\\mp", "∓"), new Pair("\\infty", "∞"), new Pair("\\to", "→"), new Pair("\\rightarrow", "→"), new Pair("\\leftarrow", "←"), new Pair("\\leftrightarrow", "↔"), new Pair("\\mapsto", "↦"), new Pair("\\sum", "∑"), new Pair("\\prod", "∏"), new Pair("\\int", "∫"), new Pair("\\iint", "∬"), new Pair("\\iiint", "∭"), new Pair("\\oint", "∮"), new Pair("\\partial", "∂"), new Pair("\\nabla", "∇"), new Pair("\\sqrt", "√"), new Pair("\\lim", "lim"), new Pair("\\max", "max"), new Pair("\\min", "min"), new Pair("\\det", "det"), new Pair("\\log", "log"), new Pair("\\ln", "ln"), new Pair("\\sin", "sin"), new Pair("\\cos", "cos"), new Pair("\\tan", "tan"), new Pair("\\cot", "cot"), new Pair("\\pi", "π"), new Pair("\\hbar", "ℏ"), new Pair("\\ell", "ℓ"), new Pair("\\varepsilon", "ε"), new Pair("\\epsilon", "ε"), new Pair("\\eta", "η"), new Pair("\\iota", "ι"), new Pair("\\kappa", "κ"), new Pair("\\rho", "ρ"), new Pair("\\tau", "τ"), new Pair("\\upsilon", "υ"), new Pair("\\zeta", "ζ"), new Pair("\\xi", "ξ"), new Pair("\\chi", "χ"), new Pair("\\alpha", "α"), new Pair("\\beta", "β"), new Pair("\\gamma", "γ"), new Pair("\\delta", "δ"), new Pair("\\theta", "θ"), new Pair("\\vartheta", "ϑ"), new Pair("\\lambda", "λ"), new Pair("\\mu", "μ"), new Pair("\\nu", "ν"), new Pair("\\sigma", "σ"), new Pair("\\varphi", "φ"), new Pair("\\phi", "φ"), new Pair("\\omega", "ω"), new Pair("\\psi", "ψ"), new Pair("\\Delta", "Δ"), new Pair("\\Gamma", "Γ"), new Pair("\\Lambda", "Λ"), new Pair("\\Omega", "Ω"), new Pair("\\Sigma", "Σ"), new Pair("\\Phi", "Φ"), new Pair("\\Psi", "Ψ"), new Pair("\\Pi", "Π"), new Pair("\\in", "∈"), new Pair("\\notin", "∉"), new Pair("\\subset", "⊂"), new Pair("\\subseteq", "⊆"), new Pair("\\supset", "⊃"), new Pair("\\supseteq", "⊇"), new Pair("\\cup", "∪"), new Pair("\\cap", "∩"), new Pair("\\emptyset", "∅"), new Pair("\\land", "∧"), new Pair("\\lor", "∨"), new Pair("\\neg", "¬"), new Pair("\\therefore", "∴"), new Pair("\\ldots", "…"), new Pair("\\dots", "…"), new Pair("\\cdots", "⋯"), new Pair("\\vdots", "⋮"), new Pair("\\ddots", "⋱"), new Pair("\\degree", "°"), new Pair("\\circ", "∘"), new Pair("\\over", " / "));
        // Runs before the table replacements, so it still sees these names in backslash form
        // followed by whitespace; each match is rewritten by the Formatter callback with code 9.
        Regex greekSpacePattern = new Regex("\\\\(alpha|beta|gamma|delta|epsilon|varepsilon|zeta|eta|theta|vartheta|iota|kappa|lambda|mu|nu|xi|omicron|pi|rho|sigma|tau|upsilon|phi|varphi|chi|psi|omega|Delta|Gamma|Lambda|Xi|Pi|Sigma|Phi|Psi|Omega|hbar|ell)\\s+");
        String withSymbols = greekSpacePattern.replace(withRoots, new Formatter(9));
        for (String key : (List<String>) CollectionsKt.sortedWith(latexReplacements.keySet(), new DescendingComparator(4))) {
            Object replacement = latexReplacements.get(key);
            // Keys come from the map's own key set, so each lookup finds an entry; the check keeps
            // the missing-key semantics of a strict lookup.
            if (replacement == null && !latexReplacements.containsKey(key)) {
                throw new NoSuchElementException("Key " + key + " is missing in the map.");
            }
            withSymbols = StringsKt.replace(withSymbols, key, (String) replacement, false);
        }
        StringBuilder out = new StringBuilder(withSymbols.length());
        int scan = 0;
        while (scan < withSymbols.length()) {
            char mark = withSymbols.charAt(scan);
            // Every character other than ^ and _ is copied unchanged.
            if (mark != '^' && mark != '_') {
                out.append(withSymbols.charAt(scan));
                scan++;
                continue;
            }
            int pos = scan + 1;
            Character next = StringsKt.getOrNull(withSymbols, pos);
            Pair pair;
            // Without a brace, only the single next character is the script. For example, x^2y
            // becomes "x²y", and x^ 2 keeps the space as the script and outputs "x 2".
            if (next == null || next.charValue() != '{') {
                Character single = StringsKt.getOrNull(withSymbols, pos);
                if (single != null) {
                    String singleText = single.toString();
                    scan += 2;
                    pair = new Pair(singleText, Integer.valueOf(scan));
                } else {
                    pair = null;
                }
            } else {
                Pair group = readBraceGroup(withSymbols, pos);
                if (group != null) {
                    pair = new Pair(group.getFirst(), group.getSecond());
                } else {
                    pair = null;
                }
            }
            // A ^ or _ at the end of the text, or one followed by an unbalanced '{', is kept as a
            // literal character and scanning continues right after it.
            if (pair == null) {
                out.append(mark);
                scan = pos;
                continue;
            }
            String payload = (String) pair.getFirst();
            Object script = mark == '^' ? superscriptMap : subscriptMap;
            StringBuilder mapped = new StringBuilder();
            for (int k = 0; k < payload.length(); k++) {
                char ch = payload.charAt(k);
                // The script is mapped one character at a time, so x^{2n} becomes "x²ⁿ" and a_{b}
                // becomes "ab".
                Character scriptChar = (Character) ((Map) script).get(Character.valueOf(ch));
                if (scriptChar != null) {
                    ch = scriptChar.charValue();
                }
                mapped.append(ch);
            }
            out.append(mapped);
            scan = ((Number) pair.getSecond()).intValue();
        }
        String withScripts = out.toString();
        // Any remaining LaTeX line break, written as two backslashes, becomes a newline; this has
        // to run before the command pattern below, which only matches a backslash followed by
        // letters.
        String withBreaks = StringsKt.replace(withScripts, "\\\\", "\n", false);
        Pattern commandPattern = Pattern.compile("\\\\[A-Za-z]+");
        // Any command not handled above loses its name but keeps its argument text; the next step
        // removes its braces and unescapes \{ \} \% \$ in one pass, so escaped braces stay.
        String result = commandPattern.matcher(withBreaks).replaceAll("");
        String withoutBraces = Pattern.compile("\\\\([{}%$])|[{}]").matcher(result).replaceAll("$1");
        Pattern spaceRunPattern = Pattern.compile("[ \t]+");
        // Runs of spaces and tabs become one space, then spaces around each newline are removed;
        // newlines themselves are not merged, so blank lines survive.
        String collapsedSpaces = spaceRunPattern.matcher(withoutBraces).replaceAll(" ");
        Pattern paddedBreakPattern = Pattern.compile(" *\n *");
        String collapsedLines = paddedBreakPattern.matcher(collapsedSpaces).replaceAll("\n");
        return StringsKt.trim(collapsedLines).toString();
    }

    /**
     * Collapses runs of backslashes that stand directly before a letter or one of [ ( ] ), so
     * double-escaped input such as two backslashes followed by "frac" becomes \frac. It then
     * removes one outer $$…$$, \(…\) or \[…\] wrapper.
     */
    public static String normalizeEscapes(String source) {
        Intrinsics.checkNotNullParameter(source, "source");
        StringBuilder out = new StringBuilder(source.length());
        int i = 0;
        while (i < source.length()) {
            if (source.charAt(i) == '\\') {
                int start = i;
                while (true) {
                    Character current = StringsKt.getOrNull(source, start);
                    if (current == null || current.charValue() != '\\') {
                        break;
                    }
                    start++;
                }
                int count = start - i;
                Character next = StringsKt.getOrNull(source, start);
                // A run followed by anything else, or by nothing, is copied at full length. This
                // keeps the row break "\\" before a newline, a digit or a space intact for the
                // environment splitter.
                if (next == null || (!Character.isLetter(next.charValue()) && next.charValue() != '[' && next.charValue() != '(' && next.charValue() != ']' && next.charValue() != ')')) {
                    for (int k = 0; k < count; k++) {
                        out.append('\\');
                    }
                } else {
                    // Collapse repeated backslashes before a command or math delimiter
                    out.append('\\');
                }
                // i jumps to the first character after the whole run, so a run is handled only
                // once.
                i = start;
            } else {
                out.append(source.charAt(i));
                i++;
            }
        }
        String collapsed = out.toString();
        String trimmed = StringsKt.trim(collapsed).toString();
        // Each removeSurrounding call changes the text only when both the prefix and the suffix
        // are present. The three run in order, so "$$\[x\]$$" loses both wrappers, while a
        // single-dollar "$x$" is kept.
        String withoutDollars = StringsKt.removeSurrounding(trimmed, "$$", "$$");
        String withoutParens = StringsKt.removeSurrounding(withoutDollars, "\\(", "\\)");
        String unwrapped = StringsKt.removeSurrounding(withoutParens, "\\[", "\\]");
        // Renaming \dfrac and \tfrac to \frac here means later stages only need to handle \frac.
        String withoutDfrac = StringsKt.replace(unwrapped, "\\dfrac", "\\frac", false);
        return StringsKt.replace(withoutDfrac, "\\tfrac", "\\frac", false);
    }

    /**
     * Reads a {...} group after optional whitespace; returns its content and the index past the closing brace.
     */
    public static Pair readBraceGroup(String text, int startIndex) {
        // Leading whitespace is skipped using ChatUtils.isBlankChar, so "\frac {a}" and "\frac{a}"
        // parse the same way.
        int i = startIndex;
        while (true) {
            Character blank = StringsKt.getOrNull(text, i);
            if (blank == null || !ChatUtils.isBlankChar(blank)) {
                break;
            }
            i++;
        }
        Character open = StringsKt.getOrNull(text, i);
        if (open != null && open.charValue() == '{') {
            int contentStart = i + 1;
            int depth = 1;
            // Braces are counted by nesting depth, and a backslash does not escape a brace here.
            // For example, "  {a{b}c}d" from index 0 returns ("a{b}c", 9).
            for (int j = contentStart; j < text.length(); j++) {
                char ch = text.charAt(j);
                if (ch == '{') {
                    depth++;
                } else if (ch == '}' && --depth == 0) {
                    String content = text.substring(contentStart, j);
                    return new Pair(content, Integer.valueOf(j + 1));
                }
            }
        }
        // Returns null when the first non-blank character is not '{' or when the group never
        // closes.
        return null;
    }

    /**
     * Finds each "\command" followed by a brace group and replaces the whole span with
     * formatter(content, second). second is the second brace group for commands in
     * fractionCommands and "" for all others, and the updated text is returned once no more
     * matches remain.
     */
    public static String replaceCommandWithText(String text, String command, Function2 formatter) {
        String token = "\\" + command;
        int index = 0;
        while (true) {
            // indexOf also matches longer names that share the prefix, such as \dots when looking
            // for \dot; the brace check below rejects these because a letter, not '{', follows the
            // token.
            int start = StringsKt.indexOf(text, token, index, false);
            if (start < 0) {
                return text;
            }
            int nextIndex = start + token.length();
            Pair contentGroup = readBraceGroup(text, nextIndex);
            if (contentGroup == null) {
                // Without a brace group the occurrence is skipped by moving past the token, so the
                // text stays as written.
                index = start + token.length();
            } else {
                Object end = contentGroup.getSecond();
                Pair denGroup;
                if (fractionCommands.contains(command)) {
                    denGroup = readBraceGroup(text, ((Number) end).intValue());
                } else {
                    denGroup = new Pair("", end);
                }
                // A fraction command with only one group is left in place, and scanning resumes
                // after that group.
                if (fractionCommands.contains(command) && denGroup == null) {
                    index = ((Number) end).intValue();
                    continue;
                }
                if (denGroup != null) {
                    end = denGroup.getSecond();
                }
                int endIndex = ((Number) end).intValue();
                String second = "";
                String denText = denGroup != null ? (String) denGroup.getFirst() : null;
                if (denText != null) {
                    second = denText;
                }
                String replacement = (String) formatter.invoke(contentGroup.getFirst(), second);
                text = StringsKt.replaceRange(text, start, endIndex, replacement).toString();
                // Scanning resumes after the replacement, so text returned by the formatter is not
                // searched again by this call; an occurrence nested inside the content is
                // therefore left to the formatter.
                index = start + replacement.length();
            }
        }
    }
}
