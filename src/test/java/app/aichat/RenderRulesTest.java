/*
 * Covers several rules in one place: how MarkdownParser types each line, InlineRenderer's spans
 * and its cap on formula images, LatexToText's plain-text fallback, ChatUtils title building, and
 * SecureStore's history limits and legacy format. kinds flattens a list of parsed blocks into one
 * line of text per block, so a whole parse is compared in a single assertion. The class runs in
 * Robolectric's native graphics mode.
 */
package app.aichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.Base64;
import android.widget.TextView;
import app.auth.SecureStore;
import com.cyvevel.oww.aichat.MainActivity;
import core.ChatUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.crypto.Cipher;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules the chat rendering and the history store rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderRulesTest {

  /**
   * Each block prints as its kind, then the heading level when it is above 0, then a colon, then
   * prefix, content and suffix. List bullets and numbers arrive through the prefix.
   */
  static String kinds(List blocks) {
    StringBuilder out = new StringBuilder();
    for (Object block : blocks) {
      MarkdownLine line = (MarkdownLine) block;
      out.append(line.kind).append(line.headingLevel > 0 ? String.valueOf(line.headingLevel) : "").append(':')
          .append(line.prefix).append(line.content).append(line.suffix).append('\n');
    }
    return out.toString();
  }

  @Test
  public void markdownBlocksAreTypedPerLine() {
    String text = "# 标题\n### 三级\n#### 四个井号\n#tag\n- 甲\n* 乙\n12. 丙\n```\n# 不是标题 $x$\n```\n"
        + "E = mc^2\n\\frac{a}{b}\nHello world\n面积 = \\pi r^2\n面积 $$a^2$$ 平方\n$$\nx+1\n$$ 后\n普通 $x$ 文本";
    // Only "# " and "### " lines become headings; "####" and "#tag" stay plain text. "-" and "*"
    // both turn into "• ". Nothing inside the fence is parsed. "$$" delimiters are dropped, and
    // the line that closes one merges with its trailing text "后". A line holding a single "$x$"
    // stays plain text.
    assertEquals("HEADING1:标题\nHEADING3:三级\nTEXT:#### 四个井号\nTEXT:#tag\nUNORDERED_LIST:• 甲\nUNORDERED_LIST:• 乙\n"
        + "ORDERED_LIST:12. 丙\nCODE:# 不是标题 $x$\nFORMULA:E = mc^2\nFORMULA:\\frac{a}{b}\nTEXT:Hello world\n"
        + "TEXT:面积 = \\pi r^2\nFORMULA:面积 a^2 平方\nFORMULA:x+1 后\nTEXT:普通 $x$ 文本\n", kinds(MarkdownParser.parseBlocks(text)));
    // CRLF endings split like LF, and a fence that is never closed still yields code lines up to
    // the end of the text.
    assertEquals("CODE:a\nCODE:b\n", kinds(MarkdownParser.parseBlocks("```\r\na\r\nb")));
  }

  @Test
  public void inlineSpansAndTheFormulaBudget() {
    TextView view = new TextView(RuntimeEnvironment.getApplication());
    RenderBudget budget = new RenderBudget();
    SpannableStringBuilder out = new SpannableStringBuilder();
    // Bold and italic give two StyleSpans, and inline code gives one TypefaceSpan. Only the https
    // link gets a URLSpan; the http link keeps its text only. $x^2$ becomes one image shown as the
    // object replacement character, and unmatched markers stay as typed.
    InlineRenderer.instance.renderInline(view, out, "**粗 `c`** *斜* [好](https://a.example/x) [坏](http://a.example) $x^2$ ** ` $", budget, 0);
    assertEquals("粗 c 斜 好 坏 \ufffc ** ` $", out.toString());
    assertEquals(2, out.getSpans(0, out.length(), StyleSpan.class).length);
    assertEquals(1, out.getSpans(0, out.length(), TypefaceSpan.class).length);
    URLSpan[] links = out.getSpans(0, out.length(), URLSpan.class);
    assertEquals(1, links.length);
    assertEquals("https://a.example/x", links[0].getURL());
    assertEquals(1, out.getSpans(0, out.length(), ImageSpan.class).length);
    // The budget counts every formula drawn as an image.
    assertEquals(1, budget.nativeMathSpans);

    // With 63 images already used, only the first formula still gets one, which brings the count
    // to 64. The later formulas fall back to the text LatexToText produces.
    budget.nativeMathSpans = 63;
    out = new SpannableStringBuilder();
    InlineRenderer.instance.renderInline(view, out, "$a^2$ $b^2$ $\\href{x}{y}$", budget, 0);
    assertEquals(64, budget.nativeMathSpans);
    assertEquals(1, out.getSpans(0, out.length(), ImageSpan.class).length);
    assertEquals("\ufffc " + LatexToText.toPlainText("b^2") + " " + LatexToText.toPlainText("\\href{x}{y}"), out.toString());
  }

  @Test
  public void latexFallsBackToReadableText() {
    // Digit superscripts and subscripts become Unicode characters, \frac becomes a bracketed
    // division, \alpha becomes α, and \sqrt wraps its argument in √( ). normalizeEscapes reduces
    // three backslashes before a command to one.
    assertEquals("x² + y₁", LatexToText.toPlainText("x^2 + y_1"));
    assertEquals("(a / b)", LatexToText.toPlainText("\\frac{a}{b}"));
    assertEquals("α", LatexToText.toPlainText("\\alpha"));
    assertEquals("√(x)", LatexToText.toPlainText("\\sqrt{x}"));
    assertEquals("\\alpha", LatexToText.normalizeEscapes("\\\\\\alpha"));
  }

  /**
   * The id is "m" plus the time, the list argument is empty, and at serves as the creation time.
   */
  static ChatMessage message(String role, String content, long at) {
    return new ChatMessage("m" + at, role, content, new ArrayList(), at);
  }

  @Test
  public void titlesComeFromTheFirstUserText() {
    // The title skips assistant messages and blank user texts. It trims the first user text and
    // folds runs of spaces, newlines and tabs into single spaces. A 20-character text is cut to 18
    // characters plus an ellipsis. With no user text the fixed title "图片对话" is used.
    assertEquals("早上 好", ChatUtils.buildTitleFromMessages(Arrays.asList(
        message("assistant", "你好", 1), message("user", "  ", 2), message("user", " 早上\n\t好 ", 3))));
    assertEquals("一二三四五六七八九十一二三四五六七八…", ChatUtils.buildTitleFromMessages(Arrays.asList(message("user", "一二三四五六七八九十一二三四五六七八九十", 1))));
    assertEquals("图片对话", ChatUtils.buildTitleFromMessages(Arrays.asList(message("assistant", "图", 1))));
  }

  @Test
  public void historyKeepsTwentyConversationsOfFortyMessagesAndReadsTheLegacyFormat() throws Exception {
    AndroidKeyStoreProvider.register();
    SecureStore store = new SecureStore(Robolectric.buildActivity(MainActivity.class).setup().get());
    ArrayList conversations = new ArrayList();
    // 25 conversations of 45 messages each. updatedAt is c and message times are c*100+m, so later
    // conversations carry larger numbers.
    for (int c = 0; c < 25; c++) {
      List messages = new ArrayList();
      for (int m = 0; m < 45; m++) messages.add(message(m % 2 == 0 ? "user" : "assistant", "c" + c + "m" + m, c * 100 + m));
      conversations.add(new ChatConversation("c" + c, "对话" + c, c, messages));
    }
    store.saveHistory(5L, conversations);
    List loaded = store.loadHistory(5L);
    // Only the 20 most recently updated conversations survive, newest first, from c24 down to c5.
    // Each keeps its last 40 messages, so the first one left is m5.
    assertEquals(20, loaded.size());
    ChatConversation newest = (ChatConversation) loaded.get(0);
    assertEquals("c24", newest.id);
    assertEquals("c5", ((ChatConversation) loaded.get(19)).id);
    assertEquals(40, newest.messages.size());
    assertEquals("c24m5", ((ChatMessage) newest.messages.get(0)).content);
    // History saved under user 5 is invisible to user 6.
    assertTrue(store.loadHistory(6L).isEmpty());

    // The legacy form is one flat message list with a user_id, written straight into "iv" and
    // "blob" under the history key, with no conversation list.
    JSONArray flat = new JSONArray();
    for (int m = 0; m < 45; m++) {
      flat.put(new JSONObject().put("id", "o" + m).put("role", m % 2 == 0 ? "user" : "assistant").put("content", "旧" + m).put("created_at", 1000 + m));
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, SecureStore.historyKey());
    byte[] blob = cipher.doFinal(new JSONObject().put("user_id", 7).put("messages", flat).toString().getBytes("UTF-8"));
    // Flag 2 is Base64.NO_WRAP.
    store.prefs.edit().putString("iv", Base64.encodeToString(cipher.getIV(), 2)).putString("blob", Base64.encodeToString(blob, 2)).commit();
    // The flat list loads as one conversation with id "legacy-7". Its title comes from the first
    // user message and its updatedAt from the last message, 1000+44. It is trimmed to the last 40
    // messages like any other conversation.
    loaded = store.loadHistory(7L);
    assertEquals(1, loaded.size());
    ChatConversation legacy = (ChatConversation) loaded.get(0);
    assertEquals("legacy-7", legacy.id);
    assertEquals("旧0", legacy.title);
    assertEquals(1044L, legacy.updatedAt);
    assertEquals(40, legacy.messages.size());
    assertEquals("旧5", ((ChatMessage) legacy.messages.get(0)).content);
  }
}
