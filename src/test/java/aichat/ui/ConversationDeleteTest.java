/*
 * Checks the long-press delete flow of MainActivity under Robolectric. The listener returns true
 * and shows a confirmation dialog naming the conversation. Pressing its positive button removes
 * that conversation from history and, because it is the open one, clears the open id and the chat
 * messages.
 */
package aichat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import app.aichat.ChatConversation;
import app.aichat.ChatMessage;
import com.cyvevel.oww.aichat.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConversationDeleteTest {

  @Test
  public void longPressDeleteRemovesEveryCopyAndClosesTheOpenConversation() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ChatConversation open = new ChatConversation("a", "周报", 2L, new ArrayList());
    ChatConversation other = new ChatConversation("b", "菜谱", 1L, new ArrayList());
    // open is added twice so the test can show that every entry of it is removed, not just the
    // first.
    activity.historyList.addAll(Arrays.asList(open, other, open));
    activity.currentConversationId = "a";
    activity.chatMessages.add(new ChatMessage("m", "user", "本周进展"));

    assertTrue(new ConversationDeleteListener(activity, open).onLongClick(null));
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("删除对话“周报”？", Shadows.shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs work posted to the main thread by the button click before anything is asserted.
    ShadowLooper.idleMainLooper();

    assertEquals(Arrays.asList(other), activity.historyList);
    assertEquals("", activity.currentConversationId);
    assertTrue(activity.chatMessages.isEmpty());
  }
}
