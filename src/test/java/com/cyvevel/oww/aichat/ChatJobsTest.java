/*
 * Drives MainActivity end to end through model choice, chat replies and conversation history,
 * against StandInServer with a newly signed-up account. signIn leaves the activity on the home
 * screen with its catalog loaded. The helpers find views by their shown text or content
 * description, and they search a showing dialog before the activity window. Choices and history
 * that must outlive one activity are checked with restart, which destroys the activity and runs
 * start again.
 */
package com.cyvevel.oww.aichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testing.Ui.click;
import static testing.Ui.consent;
import static testing.Ui.find;
import static testing.Ui.signUp;
import static testing.Ui.texts;
import static testing.Ui.waitFor;

import aichat.ui.Screen;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import app.aichat.AiChatClient;
import app.aichat.ChatConversation;
import app.aichat.ChatMessage;
import app.auth.AuthSession;
import data.AuthRepository;
import java.util.concurrent.TimeUnit;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import server.StandInServer;
import testing.Ui;

/** J5 models, J6 chat and J7 history through MainActivity, signed in with a fresh stand-in account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJobsTest {
  ActivityController<MainActivity> controller;
  MainActivity activity;
  /**
   * The account from signIn. Its access token reads the server config, and it is saved back later
   * to switch accounts again.
   */
  AuthSession session;

  /**
   * The provider and the server come up first, and the activity is built only after sign-up, so it
   * opens signed in.
   */
  @Before
  public void signIn() throws Exception {
    AndroidKeyStoreProvider.register();
    StandInServer.start();
    consent();
    session = signUp("c");
    start();
  }

  /**
   * Waiting for both the home screen and a loaded catalog ensures the model and chat controls
   * exist before any test taps them.
   */
  void start() throws Exception {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    waitFor(() -> activity.currentScreen == Screen.HOME && activity.catalog != null);
  }

  void restart() throws Exception {
    controller.pause().stop().destroy();
    start();
  }

  String shown() {
    return Ui.shown(activity);
  }

  /** The view showing the text, or the control described by it, in the activity or its latest dialog. */
  View view(String text) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
    return found != null ? found : find(activity.getWindow().getDecorView(), text);
  }

  void tap(String text) {
    View view = view(text);
    assertNotNull(text + " not shown:\n" + shown(), view);
    click(view);
  }

  /**
   * Opens the compose page only when it is not already open, types into the first EditText found,
   * then taps send. An empty message still reaches the send tap.
   */
  void send(String message) {
    if (activity.currentScreen != Screen.COMPOSE) tap("打开消息输入页");
    assertEquals(Screen.COMPOSE, activity.currentScreen);
    field(activity.getWindow().getDecorView()).setText(message);
    tap("发送");
  }

  /**
   * Depth-first search that returns the first TextView whose text contains the fragment, or null
   * when none does.
   */
  static TextView containing(View view, String text) {
    if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      TextView found = containing(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  static EditText field(View view) {
    if (view instanceof EditText) return (EditText) view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      EditText found = field(((ViewGroup) view).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  /**
   * The list is read raw, so the entry is cast. An empty list throws rather than giving null.
   */
  ChatMessage lastMessage() {
    return (ChatMessage) activity.chatMessages.get(activity.chatMessages.size() - 1);
  }

  /**
   * The vendor row shows its model count, and the current model carries a check mark. A
   * display-only model's row, reached by walking up to the first ancestor with a content
   * description, must not be clickable. Choosing the image model returns home, stores the choice
   * locally and on the server, and the choice survives a restart.
   */
  @Test
  public void modelsListVendorsThenModelsAndTheChoiceIsSavedSentAndKept() throws Exception {
    tap("模型");
    assertEquals(Screen.MODELS, activity.currentScreen);
    assertTrue(shown(), shown().contains("Stand-in\n3 个模型"));
    tap("Stand-in");
    String text = shown();
    assertTrue(text, text.contains("Stand-in Chat\n✓\nStand-in · 对话 · Markdown"));
    assertTrue(text, text.contains("Stand-in Video\nStand-in · 视频生成 · Markdown · 仅展示"));
    View displayOnly = view("Stand-in Video");
    while (displayOnly.getContentDescription() == null) displayOnly = (View) displayOnly.getParent();
    assertFalse(displayOnly.isClickable());

    tap("Stand-in Image");
    assertEquals(Screen.HOME, activity.currentScreen);
    assertEquals("standin-image", activity.getSharedPreferences("aichat_ui", Context.MODE_PRIVATE).getString("selected_model", ""));
    AiChatClient client = new AiChatClient(activity);
    waitFor(() -> client.fetchConfig(session.accessToken).defaultModel.equals("standin-image"));

    restart();
    assertEquals("standin-image", activity.selectedModel);
    assertTrue(shown(), shown().contains("Stand-in Image"));
  }

  /**
   * An empty message leaves the compose page open with no messages. A real message switches to
   * chat with a thinking placeholder, and the finished reply is stored as raw Markdown.
   */
  @Test
  public void replyStreamsAfterThinkingIsRenderedAndCopied() throws Exception {
    tap("新对话");
    send("");
    assertEquals(Screen.COMPOSE, activity.currentScreen);
    assertTrue(activity.chatMessages.isEmpty());

    field(activity.getWindow().getDecorView()).setText("面积是 $\\pi r^2$ 吗？**粗体** `code` [链接](https://example.com)");
    view("发送").performClick();
    assertEquals(Screen.CHAT, activity.currentScreen);
    assertTrue(shown(), shown().contains("正在思考"));
    waitFor(() -> !activity.replyInProgress);
    String reply = lastMessage().content;
    assertTrue(reply, reply.startsWith("## 回复") && reply.contains("$$\\pi r^2$$") && reply.contains("```"));

    TextView bubble = containing(activity.getWindow().getDecorView(), "收到你的消息");
    Spanned spans = (Spanned) bubble.getText();
    // The stored reply starts with a hash heading, but the bubble starts with the bare word, so
    // rendering consumed the markup. The echoed message at the end keeps its original characters.
    assertTrue(spans.toString(), spans.toString().startsWith("回复\n\nstandin-chat 收到") && spans.toString().endsWith("\n原文：\n\n面积是 $\\pi r^2$ 吗？**粗体** `code` [链接](https://example.com)"));
    // Heading size, bold, code typeface, the link target and exactly two image spans each show
    // that one construct was rendered.
    assertTrue(spans.getSpans(0, spans.length(), RelativeSizeSpan.class).length > 0);
    assertTrue(spans.getSpans(0, spans.length(), StyleSpan.class).length > 0);
    assertTrue(spans.getSpans(0, spans.length(), TypefaceSpan.class).length >= 2);
    assertEquals("https://example.com", spans.getSpans(0, spans.length(), URLSpan.class)[0].getURL());
    assertEquals(2, spans.getSpans(0, spans.length(), ImageSpan.class).length);

    tap("复制");
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().length() > 0);
  }

  /**
   * Gives an empty string when no dialog is showing, so a test can assert that no error dialog
   * appeared.
   */
  String dialogText() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
  }

  @Test
  public void stopKeepsWhatCameAndShowsNoNetworkError() throws Exception {
    tap("新对话");
    send("停下");
    // Stopping only after the buffer holds something guarantees a partial reply to keep.
    waitFor(() -> activity.streamBuffer != null && activity.streamBuffer.length() > 0);
    tap("停止生成");
    assertFalse(activity.replyInProgress);
    String kept = lastMessage().content;
    // The echoed original arrives only at the end of a full reply, so its absence proves the reply
    // was cut short.
    assertTrue(kept, kept.startsWith("## 回复") && !kept.contains("原文"));
    // Real time plus a main-looper idle lets any in-flight chunk arrive. The kept text must stay
    // the same, and no error dialog may appear.
    Thread.sleep(800);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals(kept, lastMessage().content);
    assertEquals("", dialogText());
    // The newest saved conversation holds the user message at index 0 and the kept partial reply
    // at index 1.
    ChatConversation saved = (ChatConversation) activity.historyStore.loadHistory(activity.accountId).get(0);
    assertEquals(kept, ((ChatMessage) saved.messages.get(1)).content);
    assertNotNull(view("打开消息输入页"));
  }

  /**
   * After the image model is chosen, the reply's thumbnail opens a preview whose drawable loads.
   * Downloading then reports that the image was saved.
   */
  @Test
  public void imageReplyShowsAThumbnailThatOpensAPreviewAndSaves() throws Exception {
    tap("模型");
    tap("Stand-in");
    tap("Stand-in Image");
    tap("新对话");
    send("画一只猫");
    waitFor(() -> !activity.replyInProgress);
    tap("AI 图片，点按查看大图");
    ImageView preview = (ImageView) view("AI 生成图片大图");
    waitFor(() -> preview.getDrawable() != null);
    tap("下载图片");
    waitFor(() -> dialogText().contains("图片已保存到系统图片库"));
  }

  @Test
  public void aServiceErrorShowsItsMessageAndRemovesTheEmptyReply() throws Exception {
    tap("新对话");
    // A 20000-character message of x, built by replacing NUL characters, makes the server answer
    // with its insufficient-points error.
    send(new String(new char[20000]).replace('\0', 'x'));
    waitFor(() -> !activity.replyInProgress);
    waitFor(() -> dialogText().contains("积分不足，请充值后再试"));
    // Only the user's message remains, because the empty assistant reply is removed.
    assertEquals(1, activity.chatMessages.size());
    assertEquals("user", lastMessage().role);
  }

  /**
   * The newer of two conversations must be listed above the older one. Opening the older one
   * restores both of its messages.
   */
  @Test
  public void historyListsNewestFirstOpensStaysWithItsAccountAndClears() throws Exception {
    tap("新对话");
    send("第一段对话");
    waitFor(() -> !activity.replyInProgress);
    activity.onBackPressed();
    tap("新对话");
    send("第二段对话");
    waitFor(() -> !activity.replyInProgress);
    activity.onBackPressed();
    assertEquals(Screen.HOME, activity.currentScreen);
    String home = shown();
    assertTrue(home, home.indexOf("第二段对话") >= 0 && home.indexOf("第二段对话") < home.indexOf("第一段对话"));

    tap("第一段对话");
    assertEquals(Screen.CHAT, activity.currentScreen);
    assertEquals("第一段对话", ((ChatMessage) activity.chatMessages.get(0)).content);
    assertEquals(2, activity.chatMessages.size());

    restart();
    assertTrue(shown(), shown().contains("第二段对话"));
    // After a restart the history is still listed, and it is stored as a non-empty encrypted blob.
    assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("aichat_encrypted_history", 0).getString("blob", "").isEmpty());
    // A second sign-up hides the first account's conversations. Saving the first session back and
    // restarting shows them again.
    signUp("c");
    restart();
    assertFalse(shown(), shown().contains("第一段对话"));
    new AuthRepository(RuntimeEnvironment.getApplication()).store.saveSession(session);
    restart();
    assertTrue(shown(), shown().contains("第一段对话"));

    // Clearing through settings empties the list, and the empty list survives a restart.
    tap("工具");
    tap("设置与关于");
    tap("清空本地对话");
    tap("删除");
    assertTrue(activity.historyList.isEmpty());
    restart();
    assertFalse(shown(), shown().contains("第一段对话"));
  }
}
