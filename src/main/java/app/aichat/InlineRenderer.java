/*
 * Turns one run of chat text into styled spans. renderInline walks the string left to right, and
 * at each position the first matching marker wins, so longer markers are tested before the
 * one-character markers they start with. Math delimiters pass their content to renderFormula, bold
 * and italic recurse into renderInline on the inner text, and code and links append their text
 * directly. Anything unmatched is copied one character at a time. renderFormula draws a formula as
 * an image through JLatexMath or falls back to text, and counts each image in the RenderBudget
 * shared by all calls that receive it.
 */
package app.aichat;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.widget.TextView;
import core.Failure;
import kotlin.text.StringsKt;

import ru.noties.jlatexmath.JLatexMathAndroid;
import ru.noties.jlatexmath.JLatexMathDrawable;

/** Renders inline runs (math / bold / code / emphasis / links) into a [SpannableStringBuilder], recursively. */
public final class InlineRenderer {
    /**
     * Set once JLatexMathAndroid has been initialised; it is volatile so the unlocked first check
     * in renderFormula sees a write made under the lock by another thread.
     */
    public static volatile boolean latexInitialized;
    public static final InlineRenderer instance = new InlineRenderer();

    /**
     * Appends text to out with spans, where depth counts bold and italic nesting. Each branch
     * either consumes a whole delimited construct or emits its first marker literally and steps
     * past it, so index always grows and the loop ends on any input.
     */
    public final void renderInline(TextView view, SpannableStringBuilder out, String text, RenderBudget budget, int depth) {
        // Past 16 nested levels the rest of the text is appended unparsed, which bounds recursion
        // on input such as many stacked asterisks.
        if (depth >= 16) {
            out.append(text);
            return;
        }
        int index = 0;
        while (index < text.length()) {
            // Double-backslash forms are tested before single-backslash ones. For two backslashes
            // then '(', the single form does not match at the first backslash, so that backslash
            // would be copied as text and the rest read as a single-backslash delimiter.
            if (text.startsWith("\\\\(", index)) {
                int end = StringsKt.indexOf(text, "\\\\)", index + 3, false);
                // Covers both a missing closer (indexOf gives -1) and an empty body; either way
                // only the opener is emitted literally and scanning resumes right after it.
                if (end <= index + 3) {
                    out.append("\\\\(");
                    index += 3;
                } else {
                    String content = text.substring(index + 3, end);
                    renderFormula(view, out, content, budget);
                    index = end + 3;
                }
            } else if (text.startsWith("\\\\[", index)) {
                int end = StringsKt.indexOf(text, "\\\\]", index + 3, false);
                if (end <= index + 3) {
                    out.append("\\\\[");
                    index += 3;
                } else {
                    String content = text.substring(index + 3, end);
                    renderFormula(view, out, content, budget);
                    index = end + 3;
                }
            } else if (text.startsWith("\\(", index)) {
                int end = StringsKt.indexOf(text, "\\)", index + 2, false);
                if (end <= index + 2) {
                    out.append("\\(");
                    index += 2;
                } else {
                    String content = text.substring(index + 2, end);
                    renderFormula(view, out, content, budget);
                    index = end + 2;
                }
            } else if (text.startsWith("\\[", index)) {
                int end = StringsKt.indexOf(text, "\\]", index + 2, false);
                if (end <= index + 2) {
                    out.append("\\[");
                    index += 2;
                } else {
                    String content = text.substring(index + 2, end);
                    renderFormula(view, out, content, budget);
                    index = end + 2;
                }
            } else if (text.startsWith("$$", index)) {
                int end = StringsKt.indexOf(text, "$$", index + 2, false);
                if (end <= index + 2) {
                    out.append("$$");
                    index += 2;
                } else {
                    String content = text.substring(index + 2, end);
                    renderFormula(view, out, content, budget);
                    index = end + 2;
                }
            } else if (text.charAt(index) == '$') {
                int end = StringsKt.indexOf(text, '$', index + 1, false);
                Character afterDollar;
                // A closing '$' directly followed by another '$' is rejected. In "$a$$b$$" the
                // first '$' stays literal, 'a' is plain text, and "$$b$$" then becomes a formula
                // through the branch above.
                if (end <= index + 1
                        || ((afterDollar = StringsKt.getOrNull(text, end + 1)) != null && afterDollar.charValue() == '$')) {
                    out.append('$');
                    index++;
                } else {
                    String content = text.substring(index + 1, end);
                    renderFormula(view, out, content, budget);
                    index = end + 1;
                }
            } else if (text.startsWith("**", index)) {
                int end = StringsKt.indexOf(text, "**", index + 2, false);
                if (end <= index + 2) {
                    out.append("**");
                    index += 2;
                } else {
                    int start = out.length();
                    String inner = text.substring(index + 2, end);
                    renderInline(view, out, inner, budget, depth + 1);
                    // The bold span covers everything the recursive call appended, including its
                    // own nested spans.
                    out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = end + 2;
                }
            } else if (text.charAt(index) == '`') {
                // Code content is appended without recursion, so markers inside backticks stay
                // literal; an empty pair "``" emits one backtick and the second is retried as an
                // opener.
                int end = StringsKt.indexOf(text, '`', index + 1, false);
                if (end <= index + 1) {
                    out.append('`');
                    index++;
                } else {
                    int start = out.length();
                    String content = text.substring(index + 1, end);
                    out.append(content);
                    out.setSpan(new TypefaceSpan("monospace"), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    out.setSpan(new BackgroundColorSpan(Color.rgb(31, 39, 50)), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = end + 1;
                }
            } else if (text.charAt(index) == '*') {
                // The first following '*' closes the italic, so in "*a **b** c*" the italic ends
                // at the first '*' of "**" and covers only "a ".
                int end = StringsKt.indexOf(text, '*', index + 1, false);
                if (end <= index + 1) {
                    out.append('*');
                    index++;
                } else {
                    int start = out.length();
                    String inner = text.substring(index + 1, end);
                    renderInline(view, out, inner, budget, depth + 1);
                    out.setSpan(new StyleSpan(Typeface.ITALIC), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = end + 1;
                }
            } else if (text.charAt(index) == '[') {
                int closeIndex = StringsKt.indexOf(text, ']', index + 1, false);
                int parenIndex = closeIndex + 1;
                int end = -1;
                Character nextChar;
                // A link needs '(' right after ']'. For "[a](b)", closeIndex is 2, parenIndex 3
                // and end 5, giving text "a" and url "b".
                if (closeIndex > index && (nextChar = StringsKt.getOrNull(text, parenIndex)) != null && nextChar.charValue() == '(') {
                    int endParenIndex = StringsKt.indexOf(text, ')', parenIndex + 1, false);
                    if (endParenIndex > parenIndex) {
                        end = endParenIndex;
                    }
                }
                // end stays -1 unless a full "[..](..)" was found, so this branch emits a plain
                // '['.
                if (end <= parenIndex) {
                    out.append('[');
                    index++;
                } else {
                    // Link text is appended without inline parsing; the url runs from just after
                    // "](" up to the first ')' that follows it.
                    String linkText = text.substring(index + 1, closeIndex);
                    String url = text.substring(closeIndex + 2, end);
                    int start = out.length();
                    out.append(linkText);
                    // Only safe URLs become clickable; otherwise the link text stays plain.
                    if (ImageFetcher.isSafeHttpsUrl(url)) {
                        out.setSpan(new URLSpan(url), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        out.setSpan(new ForegroundColorSpan(Color.rgb(84, 207, 179)), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        index = end + 1;
                    } else {
                        index = end + 1;
                    }
                }
            } else {
                out.append(text.charAt(index));
                index++;
            }
        }
    }

    /**
     * Appends the formula either as one image span or as text. start marks where the appended
     * content begins, so the ImageSpan covers only the placeholder character added at the end.
     */
    public final void renderFormula(TextView view, SpannableStringBuilder out, String formula, RenderBudget budget) {
        int start = out.length();
        String normalized = LatexToText.normalizeEscapes(formula);
        // Falls back to text without calling JLatexMath when the normalised source exceeds 4096
        // characters, contains a match of LatexToText.unsafeCommandPattern, or the budget already
        // holds 64 images; the 65th formula in one budget is therefore shown as text.
        boolean isUnsafe = normalized.length() > 4096
                || LatexToText.unsafeCommandPattern.containsMatchIn(normalized)
                || budget.nativeMathSpans >= 64;
        if (isUnsafe) {
            Object plain;
            try {
                // Text conversion uses the original formula, not the normalised one; if the
                // conversion throws, the Failure marker selects the raw formula text instead.
                plain = LatexToText.toPlainText(formula);
            } catch (Throwable e) {
                plain = new Failure(e);
            }
            out.append((CharSequence) (plain instanceof Failure ? formula : plain));
            return;
        }
        Object result;
        try {
            // The unlocked read skips the lock once the flag is set, and the second read inside
            // the lock stops two threads from both calling init. The flag is written only after
            // init returns, so a throwing init leaves it false and a later call tries again.
            if (!latexInitialized) {
                synchronized (this) {
                    if (!latexInitialized) {
                        JLatexMathAndroid.init(view.getContext().getApplicationContext());
                        latexInitialized = true;
                    }
                }
            }
            result = JLatexMathDrawable.builder(normalized).textSize(view.getTextSize()).color(Color.rgb(238, 244, 248)).padding(1, 0, 1, 0).build();
        } catch (Throwable e) {
            result = new Failure(e);
        }
        JLatexMathDrawable drawable = (JLatexMathDrawable) (result instanceof Failure ? null : result);
        if (drawable == null) {
            // Native rendering failed: fall back to a plain-text version of the formula.
            Object plain;
            try {
                plain = LatexToText.toPlainText(formula);
            } catch (Throwable e) {
                plain = new Failure(e);
            }
            out.append((CharSequence) (plain instanceof Failure ? formula : plain));
            return;
        }
        // Images are limited to 62% of the screen width. On a 1080-pixel display the limit is 669,
        // so a 1338x100 drawable gets scale 0.5 and bounds 669x50, while one narrower than the
        // limit keeps scale 1.
        int displayWidth = (int) (view.getResources().getDisplayMetrics().widthPixels * 0.62f);
        int iconWidth = drawable.getIntrinsicWidth();
        // Intrinsic sizes are clamped to at least 1 so the division below stays finite and the
        // bounds are never empty.
        int width = iconWidth < 1 ? 1 : iconWidth;
        int iconHeight = drawable.getIntrinsicHeight();
        int height = iconHeight < 1 ? 1 : iconHeight;
        float widthF = width;
        float scale = Math.min(1.0f, displayWidth / widthF);
        int computedMathWidth = (int) (widthF * scale);
        int computedMathHeight = (int) (height * scale);
        drawable.setBounds(0, 0, computedMathWidth < 1 ? 1 : computedMathWidth, computedMathHeight < 1 ? 1 : computedMathHeight);
        // U+FFFC is the single character the ImageSpan draws over, so each formula occupies
        // exactly one character of out.
        out.append('\uFFFC');
        // ALIGN_CENTER exists only from API 29, so older releases use ALIGN_BASELINE.
        out.setSpan(new ImageSpan(drawable, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? DynamicDrawableSpan.ALIGN_CENTER : DynamicDrawableSpan.ALIGN_BASELINE), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Only formulas drawn as images count toward the 64 limit; text fallbacks leave the budget
        // unchanged.
        budget.nativeMathSpans++;
    }
}
