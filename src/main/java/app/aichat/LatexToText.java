package app.aichat;

import core.ChatUtils;
import core.ConversationList;
import callbacks.EachItemCall;
import collections.ArrayUtils;
import collections.CollectionUtils;
import collections.HintMap;
import collections.ListUtils;
import collections.ListUtils2;
import functions.ResponseCallback;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;
import ranges.AsciiCharRange;
import runtime.MarkdownPattern;
import runtime.Preconditions;
import text.StringReplaceUtils;
import text.StringUtils;

/**
 * Converts LaTeX math markup into readable plain text with Unicode symbols.
 */
public abstract class LatexToText {
    /**
     * Commands in this set take two brace groups in replaceCommandWithText; if the second group is
     * missing, the command is left as it is.
     */
    public static final Set<String> fractionCommands;

    /**
     * Characters allowed in an environment name are ASCII letters plus '*', so starred forms such
     * as bmatrix* pass, while a name with digits or spaces is left untouched.
     */
    public static final ArrayList<Character> symbolChars;

    public static final MarkdownPattern unsafeCommandPattern;

    /**
     * Maps a character to its superscript form. A character with no entry, such as 'q', is copied
     * unchanged when a ^ is rendered.
     */
    public static final Object superscriptMap;

    /**
     * Maps a character to its subscript form for _, with fewer letters covered: b, c, d and others
     * have no entry and stay as typed.
     */
    public static final Object subscriptMap;

    static {
        fractionCommands = ChatUtils.setOfItems(new String[]{"frac", "dfrac", "tfrac", "binom"});
        AsciiCharRange upperCase = new AsciiCharRange('A', 'Z');
        AsciiCharRange lowerCase = new AsciiCharRange('a', 'z');
        ArrayList letters;
        if ((Object) upperCase instanceof Collection) {
            letters = ListUtils2.plusAll((Collection) (Object) upperCase, lowerCase);
        } else {
            letters = new ArrayList<>();
            CollectionUtils.addAll(letters, upperCase);
            CollectionUtils.addAll(letters, lowerCase);
        }
        symbolChars = ListUtils2.plusElement(letters, '*');
        unsafeCommandPattern = new MarkdownPattern(
                "\\\\(?:includegraphics|input|include|usepackage|newcommand|renewcommand|providecommand|def|edef|gdef|xdef|openout|write|read|href|url|html|definecolor|colorbox|fcolorbox|rotatebox|reflectbox|scalebox)\\b",
                0);
        superscriptMap = HintMap.mapOfPairs(new ConversationList[]{
            new ConversationList('0', '\u2070'), new ConversationList('1', '\u00b9'), new ConversationList('2', '\u00b2'), new ConversationList('3', '\u00b3'),
            new ConversationList('4', '\u2074'), new ConversationList('5', '\u2075'), new ConversationList('6', '\u2076'), new ConversationList('7', '\u2077'),
            new ConversationList('8', '\u2078'), new ConversationList('9', '\u2079'), new ConversationList('+', '\u207a'), new ConversationList('-', '\u207b'),
            new ConversationList('=', '\u207c'), new ConversationList('(', '\u207d'), new ConversationList(')', '\u207e'), new ConversationList('a', '\u1d43'),
            new ConversationList('b', '\u1d47'), new ConversationList('c', '\u1d9c'), new ConversationList('d', '\u1d48'), new ConversationList('e', '\u1d49'),
            new ConversationList('f', '\u1da0'), new ConversationList('g', '\u1d4d'), new ConversationList('h', '\u02b0'), new ConversationList('i', '\u2071'),
            new ConversationList('j', '\u02b2'), new ConversationList('k', '\u1d4f'), new ConversationList('l', '\u02e1'), new ConversationList('m', '\u1d50'),
            new ConversationList('n', '\u207f'), new ConversationList('o', '\u1d52'), new ConversationList('p', '\u1d56'), new ConversationList('r', '\u02b3'),
            new ConversationList('s', '\u02e2'), new ConversationList('t', '\u1d57'), new ConversationList('u', '\u1d58'), new ConversationList('v', '\u1d5b'),
            new ConversationList('w', '\u02b7'), new ConversationList('x', '\u02e3'), new ConversationList('y', '\u02b8'), new ConversationList('z', '\u1dbb')
        });
        subscriptMap = HintMap.mapOfPairs(
            new ConversationList('0', '\u2080'), new ConversationList('1', '\u2081'), new ConversationList('2', '\u2082'), new ConversationList('3', '\u2083'),
            new ConversationList('4', '\u2084'), new ConversationList('5', '\u2085'), new ConversationList('6', '\u2086'), new ConversationList('7', '\u2087'),
            new ConversationList('8', '\u2088'), new ConversationList('9', '\u2089'), new ConversationList('+', '\u208a'), new ConversationList('-', '\u208b'),
            new ConversationList('=', '\u208c'), new ConversationList('(', '\u208d'), new ConversationList(')', '\u208e'), new ConversationList('a', '\u2090'),
            new ConversationList('e', '\u2091'), new ConversationList('h', '\u2095'), new ConversationList('i', '\u1d62'), new ConversationList('j', '\u2c7c'),
            new ConversationList('k', '\u2096'), new ConversationList('l', '\u2097'), new ConversationList('m', '\u2098'), new ConversationList('n', '\u2099'),
            new ConversationList('o', '\u2092'), new ConversationList('p', '\u209a'), new ConversationList('r', '\u1d63'), new ConversationList('s', '\u209b'),
            new ConversationList('t', '\u209c'));
    }

    /**
     * Converts in fixed stages: environments, argument commands, roots, the symbol table, scripts,
     * then leftover cleanup. Later stages rely on earlier ones; for example, scripts see symbols
     * already replaced, so ^\alpha yields a plain α. Matrix cells and root parts are converted by
     * recursing into this method.
     */
    public static String toPlainText(String str) {
        Preconditions.checkNotNullParameter(str, "source");
        String trimmedNormLatex = normalizeEscapes(StringUtils.trim(StringReplaceUtils.normalizeLineBreaks(StringReplaceUtils.replace(str, "\r\n", "\n"))).toString());
        int index = 0;
        environments:
        while (true) {
            // The search resumes at index, which is always moved past the current \begin before
            // any continue, so a malformed environment is never found again and cannot loop
            // forever.
            int startIndex = StringUtils.indexOf(trimmedNormLatex, "\\begin", index, 4);
            if (startIndex < 0) {
                break;
            }
            int nameIndex = startIndex + "\\begin".length();
            index = nameIndex;
            ConversationList envNamePair = readBraceGroup(trimmedNormLatex, nameIndex);
            String rawName;
            String envName;
            if (envNamePair != null && (rawName = (String) envNamePair.first) != null) {
                envName = StringUtils.trim(rawName).toString();
            } else {
                envName = null;
            }
            if (envName == null) {
                envName = "";
            }
            // Without a {name} group, or with a blank one, the \begin stays in the text, and the
            // final cleanup strips it as a command.
            if (envNamePair == null || envName.length() == 0) {
                continue;
            }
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
            ConversationList endBodyPair = null;
            // The first \end whose brace group trims to the same name closes the environment; any
            // other \end is stepped over.
            int searchFrom = ((Number) envNamePair.second).intValue();
            while (endBodyPair == null) {
                int endIndex = StringUtils.indexOf(trimmedNormLatex, "\\end", searchFrom, 4);
                if (endIndex < 0) {
                    // An unterminated environment stops all further environment processing
                    break environments;
                }
                int endNameIndex = endIndex + "\\end".length();
                ConversationList endNamePair = readBraceGroup(trimmedNormLatex, endNameIndex);
                if (endNamePair != null && Preconditions.areEqual(StringUtils.trim((String) endNamePair.first).toString(), envName)) {
                    endBodyPair = new ConversationList(Integer.valueOf(endIndex), endNamePair.second);
                } else {
                    searchFrom = endNameIndex;
                }
            }
            String contentRaw = trimmedNormLatex.substring(((Number) envNamePair.second).intValue(), ((Number) endBodyPair.first).intValue());
            Preconditions.checkNotNullValue(contentRaw, "substring(...)");
            ArrayList<String> rows = new ArrayList<>();
            int rowStart = 0;
            int i2 = 0;
            // Splits rows on a literal pair of backslashes. Such a pair survives normalizeEscapes
            // only when it is not directly followed by a letter or bracket: "a \\ b" splits, but
            // "a \\b" has already become "a \b". The loop stops one short of the end, so a lone
            // trailing backslash is not a separator.
            while (i2 + 1 < contentRaw.length()) {
                if (contentRaw.charAt(i2) == '\\' && contentRaw.charAt(i2 + 1) == '\\') {
                    String substring = contentRaw.substring(rowStart, i2);
                    Preconditions.checkNotNullValue(substring, "substring(...)");
                    rows.add(substring);
                    rowStart = i2 + 2;
                    // An optional CR and then LF right after the separator are consumed with it.
                    Character carriageReturn = StringUtils.charAtOrNull(contentRaw, rowStart);
                    if (carriageReturn != null && carriageReturn.charValue() == '\r') {
                        rowStart = i2 + 3;
                    }
                    Character lineFeed = StringUtils.charAtOrNull(contentRaw, rowStart);
                    if (lineFeed != null && lineFeed.charValue() == '\n') {
                        rowStart++;
                    }
                    i2 = rowStart;
                } else {
                    i2++;
                }
            }
            String substring2 = contentRaw.substring(rowStart);
            Preconditions.checkNotNullValue(substring2, "substring(...)");
            rows.add(substring2);
            // Rows are trimmed and blank ones dropped, so a trailing \\ before \end adds no empty
            // row.
            ArrayList trimmedRows = new ArrayList(ArrayUtils.sizeOrDefault(rows));
            for (String item : rows) {
                trimmedRows.add(StringUtils.trim(item).toString());
            }
            ArrayList nonEmptyRows = new ArrayList();
            for (Object element : trimmedRows) {
                String rowText = (String) element;
                if (rowText.length() > 0) {
                    nonEmptyRows.add(element);
                }
            }
            ArrayList table = new ArrayList(ArrayUtils.sizeOrDefault(nonEmptyRows));
            for (Object rowText : nonEmptyRows) {
                Iterable cells = StringUtils.split((String) rowText, new char[]{'&'});
                ArrayList row = new ArrayList(ArrayUtils.sizeOrDefault(cells));
                for (Object cell : cells) {
                    row.add(toPlainText(StringUtils.trim((String) cell).toString()));
                }
                table.add(row);
            }
            String rendered = "";
            // An environment with no non-blank rows is replaced by an empty string.
            if (!table.isEmpty()) {
                rendered = ListUtils2.joinToString(table, "\n", new EachItemCall(8), 30);
                String str2 = envName.toLowerCase(Locale.ROOT);
                Preconditions.checkNotNullValue(str2, "toLowerCase(...)");
                // The name is compared in lower case. Only these names get delimiters: cases gets
                // an opening brace with no closing one, and every other environment renders as
                // bare rows.
                switch (str2) {
                    case "array":
                    case "bmatrix":
                    case "bmatrix*":
                        rendered = androidx.lifecycle.f_2.b("[\n", rendered, "\n]");
                        break;
                    case "cases":
                        rendered = androidx.lifecycle.f_2.b("{\n", rendered, "\n");
                        break;
                    case "pmatrix":
                        rendered = androidx.lifecycle.f_2.b("(\n", rendered, "\n)");
                        break;
                    case "vmatrix":
                    case "vmatrix*":
                        rendered = androidx.lifecycle.f_2.b("|\n", rendered, "\n|");
                        break;
                    default:
                        break;
                }
            }
            // Replaces from \begin to just past the closing {name}. Scanning resumes after the
            // rendered text, so cells already converted are not scanned again.
            trimmedNormLatex = StringUtils.replaceRange(trimmedNormLatex, startIndex, ((Number) endBodyPair.second).intValue(), rendered).toString();
            index = startIndex + rendered.length();
        }
        // Tokens are matched as prefixes, so \text also hits \textbf. That hit is skipped because
        // no brace group follows directly, and \textbf is converted by the loop below.
        String cmd = replaceCommandWithText(trimmedNormLatex, "text", new EachItemCall(7));
        Iterable styleCommands = ListUtils.listOfItems(new String[]{"operatorname", "mathrm", "mathbf", "mathit", "mathbb", "mathcal", "mathscr", "mathsf", "mathtt", "textbf", "textit", "text", "overline", "underline", "bar", "vec", "hat", "tilde", "dot", "ddot", "cancel"});
        for (Object styleCommand : styleCommands) {
            cmd = replaceCommandWithText(cmd, (String) styleCommand, new EachItemCall(4));
        }
        Iterable fractionNames = ListUtils.listOfItems(new String[]{"frac", "dfrac", "tfrac"});
        for (Object fractionName : fractionNames) {
            cmd = replaceCommandWithText(cmd, (String) fractionName, new EachItemCall(5));
        }
        String cmd2 = replaceCommandWithText(cmd, "binom", new EachItemCall(6));
        // \sqrt is rewritten here rather than by the symbol table, which only sees a \sqrt left
        // without a brace group and turns it into a bare √. Example: \sqrt[3]{x+1} becomes
        // 3√(x+1), with the index and the body each converted recursively.
        int sqrtScan = 0;
        while (true) {
            int sqrtStart = StringUtils.indexOf(cmd2, "\\sqrt", sqrtScan, 4);
            String radicalPrefix = "√";
            if (sqrtStart < 0) {
                break;
            }
            sqrtScan = sqrtStart + "\\sqrt".length();
            while (true) {
                Character blank = StringUtils.charAtOrNull(cmd2, sqrtScan);
                if (blank == null || !ChatUtils.isBlankChar(blank)) {
                    break;
                }
                sqrtScan++;
            }
            Character open = StringUtils.charAtOrNull(cmd2, sqrtScan);
            int bodyStart;
            String radicalText;
            if (open == null || open.charValue() != '[') {
                bodyStart = sqrtScan;
                radicalText = null;
            } else {
                sqrtScan++;
                int closeBracket = StringUtils.indexOfChar(cmd2, ']', sqrtScan, 4);
                // Without a closing ], scanning continues after the [, and this \sqrt stays for
                // the symbol table.
                if (closeBracket < 0) {
                    continue;
                }
                radicalText = cmd2.substring(sqrtScan, closeBracket);
                Preconditions.checkNotNullValue(radicalText, "substring(...)");
                bodyStart = closeBracket + 1;
            }
            ConversationList body = readBraceGroup(cmd2, bodyStart);
            // With no brace group, the command stays for the symbol table, and scanning moves on
            // from the body position.
            if (body == null) {
                sqrtScan = bodyStart;
                continue;
            }
            if (radicalText != null) {
                radicalPrefix = toPlainText(radicalText) + "√";
            }
            String radical = radicalPrefix + "(" + toPlainText((String) body.first) + ")";
            cmd2 = StringUtils.replaceRange(cmd2, sqrtStart, ((Number) body.second).intValue(), radical).toString();
            // Scanning resumes after the inserted text, so the converted root is not scanned
            // again.
            sqrtScan = sqrtStart + radical.length();
        }
        // Keys are applied in the order given by IndexedComparator(4), not in map order. The order
        // matters because some keys are prefixes of others: applying \right before \rightarrow
        // would leave "arrow", and \le before \leq would leave "≤q".
        Map<String, String> latexReplacements = HintMap.mapOfPairs(new ConversationList("\\quad", "  "), new ConversationList("\\qquad", "    "), new ConversationList("\\,", " "), new ConversationList("\\;", " "), new ConversationList("\\!", ""), new ConversationList("\\ ", " "), new ConversationList("\\displaystyle", ""), new ConversationList("\\textstyle", ""), new ConversationList("\\scriptstyle", ""), new ConversationList("\\scriptscriptstyle", ""), new ConversationList("\\left", ""), new ConversationList("\\right", ""), new ConversationList("\\middle", ""), new ConversationList("\\cdot", "·"), new ConversationList("\\times", "×"), new ConversationList("\\ast", "*"), new ConversationList("\\star", "⋆"), new ConversationList("\\leq", "≤"), new ConversationList("\\le", "≤"), new ConversationList("\\geq", "≥"), new ConversationList("\\ge", "≥"), new ConversationList("\\neq", "≠"), new ConversationList("\\ne", "≠"), new ConversationList("\\approx", "≈"), new ConversationList("\\equiv", "≡"), new ConversationList("\\pm", "±"), new ConversationList("\\mp", "∓"), new ConversationList("\\infty", "∞"), new ConversationList("\\to", "→"), new ConversationList("\\rightarrow", "→"), new ConversationList("\\leftarrow", "←"), new ConversationList("\\leftrightarrow", "↔"), new ConversationList("\\mapsto", "↦"), new ConversationList("\\sum", "∑"), new ConversationList("\\prod", "∏"), new ConversationList("\\int", "∫"), new ConversationList("\\iint", "∬"), new ConversationList("\\iiint", "∭"), new ConversationList("\\oint", "∮"), new ConversationList("\\partial", "∂"), new ConversationList("\\nabla", "∇"), new ConversationList("\\sqrt", "√"), new ConversationList("\\lim", "lim"), new ConversationList("\\max", "max"), new ConversationList("\\min", "min"), new ConversationList("\\det", "det"), new ConversationList("\\log", "log"), new ConversationList("\\ln", "ln"), new ConversationList("\\sin", "sin"), new ConversationList("\\cos", "cos"), new ConversationList("\\tan", "tan"), new ConversationList("\\cot", "cot"), new ConversationList("\\pi", "π"), new ConversationList("\\hbar", "ℏ"), new ConversationList("\\ell", "ℓ"), new ConversationList("\\varepsilon", "ε"), new ConversationList("\\epsilon", "ε"), new ConversationList("\\eta", "η"), new ConversationList("\\iota", "ι"), new ConversationList("\\kappa", "κ"), new ConversationList("\\rho", "ρ"), new ConversationList("\\tau", "τ"), new ConversationList("\\upsilon", "υ"), new ConversationList("\\zeta", "ζ"), new ConversationList("\\xi", "ξ"), new ConversationList("\\chi", "χ"), new ConversationList("\\alpha", "α"), new ConversationList("\\beta", "β"), new ConversationList("\\gamma", "γ"), new ConversationList("\\delta", "δ"), new ConversationList("\\theta", "θ"), new ConversationList("\\vartheta", "ϑ"), new ConversationList("\\lambda", "λ"), new ConversationList("\\mu", "μ"), new ConversationList("\\nu", "ν"), new ConversationList("\\sigma", "σ"), new ConversationList("\\varphi", "φ"), new ConversationList("\\phi", "φ"), new ConversationList("\\omega", "ω"), new ConversationList("\\psi", "ψ"), new ConversationList("\\Delta", "Δ"), new ConversationList("\\Gamma", "Γ"), new ConversationList("\\Lambda", "Λ"), new ConversationList("\\Omega", "Ω"), new ConversationList("\\Sigma", "Σ"), new ConversationList("\\Phi", "Φ"), new ConversationList("\\Psi", "Ψ"), new ConversationList("\\Pi", "Π"), new ConversationList("\\in", "∈"), new ConversationList("\\notin", "∉"), new ConversationList("\\subset", "⊂"), new ConversationList("\\subseteq", "⊆"), new ConversationList("\\supset", "⊃"), new ConversationList("\\supseteq", "⊇"), new ConversationList("\\cup", "∪"), new ConversationList("\\cap", "∩"), new ConversationList("\\emptyset", "∅"), new ConversationList("\\land", "∧"), new ConversationList("\\lor", "∨"), new ConversationList("\\neg", "¬"), new ConversationList("\\therefore", "∴"), new ConversationList("\\ldots", "…"), new ConversationList("\\dots", "…"), new ConversationList("\\cdots", "⋯"), new ConversationList("\\vdots", "⋮"), new ConversationList("\\ddots", "⋱"), new ConversationList("\\degree", "°"), new ConversationList("\\circ", "∘"), new ConversationList("\\over", " / "));
        // Matches a Greek or similar command together with the whitespace after it. This must run
        // before the table, which would otherwise replace these commands first so the pattern
        // never matched.
        MarkdownPattern greekSpacePattern = new MarkdownPattern("\\\\(alpha|beta|gamma|delta|epsilon|varepsilon|zeta|eta|theta|vartheta|iota|kappa|lambda|mu|nu|xi|omicron|pi|rho|sigma|tau|upsilon|phi|varphi|chi|psi|omega|Delta|Gamma|Lambda|Xi|Pi|Sigma|Phi|Psi|Omega|hbar|ell)\\s+");
        String cmd3 = greekSpacePattern.replace(cmd2, new EachItemCall(9));
        for (String key : (List<String>) ListUtils2.sortedWith(latexReplacements.keySet(), new IndexedComparator(4))) {
            Object replacement = latexReplacements.get(key);
            if (replacement == null && !latexReplacements.containsKey(key)) {
                throw new NoSuchElementException("Key " + key + " is missing in the map.");
            }
            cmd3 = StringReplaceUtils.replace(cmd3, key, (String) replacement);
        }
        StringBuilder out = new StringBuilder(cmd3.length());
        int i3 = 0;
        // A ^ or _ takes either the next single character or a following brace group. Each
        // character of that payload is mapped through the script table, and unmapped ones are
        // kept. Example: x^{2n} becomes x²ⁿ, and x_{b1} becomes xb₁.
        while (i3 < cmd3.length()) {
            char ch0 = cmd3.charAt(i3);
            if (ch0 != '^' && ch0 != '_') {
                out.append(cmd3.charAt(i3));
                i3++;
                continue;
            }
            int pos = i3 + 1;
            Character next = StringUtils.charAtOrNull(cmd3, pos);
            ConversationList pair;
            // The next character is taken as it is, even a space or a backslash.
            if (next == null || next.charValue() != '{') {
                Character single = StringUtils.charAtOrNull(cmd3, pos);
                if (single != null) {
                    String singleText = single.toString();
                    i3 += 2;
                    pair = new ConversationList(singleText, Integer.valueOf(i3));
                } else {
                    pair = null;
                }
            } else {
                ConversationList group = readBraceGroup(cmd3, pos);
                if (group != null) {
                    pair = new ConversationList(group.first, group.second);
                } else {
                    pair = null;
                }
            }
            // A trailing ^ or _, or one followed by an unclosed brace group, is kept literally,
            // and scanning continues with the next character.
            if (pair == null) {
                out.append(ch0);
                i3 = pos;
                continue;
            }
            String payload = (String) pair.first;
            Object script = ch0 == '^' ? superscriptMap : subscriptMap;
            StringBuilder mapped = new StringBuilder();
            for (int i4 = 0; i4 < payload.length(); i4++) {
                char chp = payload.charAt(i4);
                Character scriptChar = (Character) ((Map) script).get(Character.valueOf(chp));
                if (scriptChar != null) {
                    chp = scriptChar.charValue();
                }
                mapped.append(chp);
            }
            String str5 = mapped.toString();
            Preconditions.checkNotNullValue(str5, "toString(...)");
            out.append(str5);
            i3 = ((Number) pair.second).intValue();
        }
        String str7 = out.toString();
        Preconditions.checkNotNullValue(str7, "toString(...)");
        // Double backslashes become newlines before commands are stripped; otherwise the second
        // backslash and the letters after it would be removed as a command.
        String cmd4 = StringReplaceUtils.replace(str7, "\\\\", "\n");
        Pattern compile = Pattern.compile("\\\\[A-Za-z]+");
        Preconditions.checkNotNullValue(compile, "compile(...)");
        // Any command not handled above loses its name but keeps its argument text; the braces are
        // removed a few steps later.
        String result = compile.matcher(cmd4).replaceAll("");
        Preconditions.checkNotNullValue(result, "replaceAll(...)");
        String result2 = Pattern.compile("\\\\([{}%$])").matcher(result).replaceAll("$1");
        Preconditions.checkNotNullValue(result2, "replaceAll(...)");
        String withoutBraces = StringReplaceUtils.replace(StringReplaceUtils.replace(result2, "{", ""), "}", "");
        Pattern compile2 = Pattern.compile("[ \t]+");
        Preconditions.checkNotNullValue(compile2, "compile(...)");
        // Runs of spaces and tabs are collapsed, then spaces around newlines are stripped, so
        // matrix rows and environment delimiters keep their line breaks without stray padding.
        String collapsedSpaces = compile2.matcher(withoutBraces).replaceAll(" ");
        Preconditions.checkNotNullValue(collapsedSpaces, "replaceAll(...)");
        Pattern compile3 = Pattern.compile(" *\n *");
        Preconditions.checkNotNullValue(compile3, "compile(...)");
        String collapsedLines = compile3.matcher(collapsedSpaces).replaceAll("\n");
        Preconditions.checkNotNullValue(collapsedLines, "replaceAll(...)");
        return StringUtils.trim(collapsedLines).toString();
    }

    /**
     * Collapses each run of backslashes directly before a letter or one of [ ( ] ) into one, so
     * \\\alpha becomes \alpha and \\[ becomes \[. Other runs, such as a row break before a space,
     * are copied as they are. Afterwards it strips a wrapping math delimiter and maps \dfrac and
     * \tfrac to \frac.
     */
    public static String normalizeEscapes(String source) {
        Preconditions.checkNotNullParameter(source, "source");
        StringBuilder out = new StringBuilder(source.length());
        int i = 0;
        while (i < source.length()) {
            if (source.charAt(i) == '\\') {
                int start = i;
                while (true) {
                    Character current = StringUtils.charAtOrNull(source, start);
                    if (current == null || current.charValue() != '\\') {
                        break;
                    }
                    start++;
                }
                int count = start - i;
                Character next = StringUtils.charAtOrNull(source, start);
                if (next == null || (!Character.isLetter(next.charValue()) && next.charValue() != '[' && next.charValue() != '(' && next.charValue() != ']' && next.charValue() != ')')) {
                    for (int k = 0; k < count; k++) {
                        out.append('\\');
                    }
                } else {
                    // Collapse repeated backslashes before a command or math delimiter
                    out.append('\\');
                }
                i = start;
            } else {
                out.append(source.charAt(i));
                i++;
            }
        }
        String readded = out.toString();
        Preconditions.checkNotNullValue(readded, "toString(...)");
        String s = StringUtils.trim(readded).toString();
        Preconditions.checkNotNullParameter(s, "<this>");
        // Wrappers are recognized only after trimming and only in this order, so \[…\] inside
        // $$…$$ is removed too, but $$ inside \(…\) is kept. Single-dollar delimiters are not
        // stripped here.
        String s2 = StringUtils.removeSurrounding(s, "$$", "$$");
        String s3 = StringUtils.removeSurrounding(s2, "\\(", "\\)");
        String s4 = StringUtils.removeSurrounding(s3, "\\[", "\\]");
        String s5 = StringReplaceUtils.replace(s4, "\\dfrac", "\\frac");
        String s6 = StringReplaceUtils.replace(s5, "\\tfrac", "\\frac");
        return s6;
    }

    /**
     * Reads a {...} group after optional whitespace; returns its content and the index past the closing brace.
     */
    public static ConversationList readBraceGroup(String text, int startIndex) {
        // Example: ("  {a{b}}c", 0) gives ("a{b}", 8). Returns null when no { follows the
        // whitespace or when the group is never closed.
        int i = startIndex;
        while (true) {
            Character blank = StringUtils.charAtOrNull(text, i);
            if (blank == null || !ChatUtils.isBlankChar(blank)) {
                break;
            }
            i++;
        }
        Character open = StringUtils.charAtOrNull(text, i);
        if (open != null && open.charValue() == '{') {
            int contentStart = i + 1;
            int depth = 1;
            // Every { and } counts toward depth, with no escape handling.
            for (int i3 = contentStart; i3 < text.length(); i3++) {
                char cHar = text.charAt(i3);
                if (cHar == '{') {
                    depth++;
                } else if (cHar == '}' && --depth == 0) {
                    String substring = text.substring(contentStart, i3);
                    Preconditions.checkNotNullValue(substring, "substring(...)");
                    return new ConversationList(substring, Integer.valueOf(i3 + 1));
                }
            }
        }
        return null;
    }

    /**
     * Replaces each \command{a} with formatter(a, b). Commands in fractionCommands need a second
     * group {b}; for others, b is "". The token only counts when a brace group follows after
     * optional whitespace. Scanning resumes after each replacement, so the output is not rescanned
     * in this pass.
     */
    public static String replaceCommandWithText(String text, String command, ResponseCallback formatter) {
        String token = "\\" + command;
        int index = 0;
        while (true) {
            int start = StringUtils.indexOf(text, token, index, 4);
            if (start < 0) {
                return text;
            }
            int nextIndex = start + token.length();
            ConversationList contentGroup = readBraceGroup(text, nextIndex);
            if (contentGroup == null) {
                index = start + token.length();
            } else {
                Object end = contentGroup.second;
                ConversationList denGroup;
                if (fractionCommands.contains(command)) {
                    denGroup = readBraceGroup(text, ((Number) end).intValue());
                } else {
                    denGroup = new ConversationList("", end);
                }
                // A fraction missing its second group is left unchanged, and scanning resumes past
                // its first group.
                if (fractionCommands.contains(command) && denGroup == null) {
                    index = ((Number) end).intValue();
                    continue;
                }
                if (denGroup != null) {
                    end = denGroup.second;
                }
                int endIndex = ((Number) end).intValue();
                String second = "";
                String denText = denGroup != null ? (String) denGroup.first : null;
                if (denText != null) {
                    second = denText;
                }
                String replacement = (String) formatter.invoke(contentGroup.first, second);
                text = StringUtils.replaceRange(text, start, endIndex, replacement).toString();
                index = start + replacement.length();
            }
        }
    }
}
