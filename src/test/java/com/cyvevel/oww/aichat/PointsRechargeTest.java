/*
 * Exercises the points screen, its ledger and the recharge flow for a newly signed-up account that
 * starts with 100 points. Payments complete when StandInServer marks an order paid. The order is
 * either the one the screen created or one made straight through the client. The screen must then
 * notice the new balance through a refresh or through its own balance polling.
 */
package com.cyvevel.oww.aichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.Ui.consent;
import static testing.Ui.scan;
import static testing.Ui.signUp;
import static testing.Ui.waitFor;

import aichat.ui.Screen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import app.auth.AuthSession;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;
import testing.Ui;

/** J8 points and ledger, J9 recharge, through MainActivity signed in with a fresh stand-in account. */
@RunWith(RobolectricTestRunner.class)
public class PointsRechargeTest {
  MainActivity activity;

  /**
   * The activity must reach home with a loaded catalog before the tools and points taps can find
   * their targets.
   */
  @Before
  public void signIn() throws Exception {
    AndroidKeyStoreProvider.register();
    StandInServer.start();
    consent();
    signUp("p");
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(() -> activity.currentScreen == Screen.HOME && activity.catalog != null);
    tap("工具");
    tap("AI 积分");
  }

  String shown() {
    return Ui.shown(activity);
  }

  void tap(String text) {
    Ui.tap(activity, text);
  }

  void waitForText(String text) throws Exception {
    waitFor(() -> shown().contains(text));
  }

  /**
   * Returns the first ImageView that has a content description, searching depth-first. The
   * recharge test uses it to reach the payment QR image.
   */
  static ImageView image(View view) {
    if (view instanceof ImageView && view.getContentDescription() != null) return (ImageView) view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      ImageView found = image(((ViewGroup) view).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  @Test
  public void pointsAndLedgerShowTheAccountsBalanceAndEntries() throws Exception {
    assertTrue(shown(), shown().contains("100\n可用积分\n0\n预授权中"));

    tap("充值积分");
    tap("支付宝");
    waitFor(() -> activity.pendingOrder != null);
    StandInServer.markPaid(activity.pendingOrder.orderNo);
    tap("返回积分");
    tap("刷新积分");
    waitForText("200\n可用积分");

    // The service is down rather than the stored token spoiled: a settings-sync round would take a spoiled token
    // as terminal and clear the session.
    StandInServer.setDown(true);
    tap("积分明细");
    waitForText("明细加载失败");
    StandInServer.setDown(false);
    tap("重试");
    // Each ledger entry shows its amount and running balance: the recharge ends at 200, and the
    // sign-up gift ended at 100.
    waitForText("积分充值\n+100 积分\n余额 200 · ");
    assertTrue(shown(), shown().contains("首次登录赠送\n+100 积分\n余额 100 · "));
    AuthSession session = activity.sessionHolder.store.loadSession();
    // A 300-point order created directly through the client and then paid must appear after the
    // ledger is refreshed, bringing the balance to 500.
    StandInServer.markPaid(activity.chatClient.client.createPayment(session.accessToken, "wxpay", 300).orderNo);
    tap("刷新明细");
    waitForText("积分充值\n+300 积分\n余额 500 · ");
  }

  @Test
  public void rechargeShowsTheOrderQrPollsTheBalanceAndCompletesWhenPaid() throws Exception {
    tap("充值积分");
    String text = shown();
    assertTrue(text, text.contains("100分 · ¥10.00\n300分 · ¥27.00\n1000分 · ¥90.00"));
    assertTrue(text, text.contains("100 积分\n实付 ¥10.00\n"));
    tap("300分 · ¥27.00");
    assertTrue(shown(), shown().contains("300 积分\n实付 ¥27.00 · 九折"));

    // The next order comes back with a replaced order number. The app reports this as an abnormal
    // payment response and keeps no pending order.
    StandInServer.patchNextOrder("order_no", "XKYA20261216000000abcdef0123456789");
    tap("微信支付");
    waitForText("支付服务响应异常");
    assertNull(activity.pendingOrder);

    tap("支付宝");
    waitForText("支付二维码");
    assertTrue(shown(), shown().contains("300 积分 · ¥27.00\n支付宝"));
    // Decoding the QR image must give back the order's own payload.
    assertEquals(activity.pendingOrder.qrPayload, scan(image(activity.getWindow().getDecorView())));
    waitForText("当前余额 100，等待更新");

    // Advancing the poll counter makes the next poll show the give-up hint without waiting out
    // every poll. A manual refresh then restarts the wait.
    activity.balancePollCount = 59;
    waitForText("暂未检测到余额增加，可手动刷新");
    tap("刷新服务器余额");
    waitForText("当前余额 100，等待更新");

    StandInServer.markPaid(activity.pendingOrder.orderNo);
    waitForText("充值完成");
    // 100 starting points plus 300 paid gives the 400 shown.
    assertTrue(shown(), shown().contains("服务器余额 400 积分") && shown().contains("余额已更新，积分到账"));

    tap("重新选择规格");
    assertTrue(shown(), shown().contains("选择积分规格"));
  }
}
