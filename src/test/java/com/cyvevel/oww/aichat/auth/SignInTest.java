/*
 * Drives AuthActivity under Robolectric against the service started by StandInServer, tapping and
 * typing by visible text or hint through testing.Ui and waiting for on-screen text instead of
 * sleeping. Each test gets a fresh activity from open(), which waits for the sign-in choices and
 * checks that no other app was launched. A test counts as passed when the activity finishes and
 * its repository store then holds a session for the expected username. Every test makes a new
 * username with name(), so accounts left on the service by earlier tests never collide.
 */
package com.cyvevel.oww.aichat.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.Ui.scan;
import static testing.Ui.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;
import api.ApiClient;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.StandInServer;
import testing.Ui;

/** J3 through AuthActivity against the stand-in service: registration, password login, QR login, status check and logout. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  AuthActivity activity;

  @Before
  public void open() throws Exception {
    // The provider is registered before the activity is built, so any AndroidKeyStore lookup made
    // during setup finds it.
    AndroidKeyStoreProvider.register();
    StandInServer.start();
    activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
    // Setup finishes its work asynchronously, so the test waits for the QR entry to be drawn
    // before it checks anything.
    waitForText("扫码登录");
    // One-tap found no sibling app: nothing was started and the other ways stay.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  /**
   * The suffix is System.nanoTime() in base 36. For example, 1296 gives "100", so name("r") would
   * be "r100". Two calls never share a suffix unless the clock repeats.
   */
  static String name(String prefix) {
    return prefix + Long.toString(System.nanoTime(), 36);
  }

  String shown() {
    return Ui.shown(activity);
  }

  void tap(String text) {
    Ui.tap(activity, text);
  }

  void type(String hint, String text) {
    ((EditText) Ui.find(activity.getWindow().getDecorView(), hint)).setText(text);
  }

  /**
   * This polls through Ui.waitFor until the joined screen text contains the string.
   */
  void waitForText(String text) throws Exception {
    waitFor(() -> shown().contains(text));
  }

  /**
   * The code is the first run of non-space characters after "校验码 ". If it is missing, the
   * assertion fails with the whole screen text as its message.
   */
  String checkCode() {
    Matcher code = Pattern.compile("校验码 (\\S+)").matcher(shown());
    assertTrue(shown(), code.find());
    return code.group(1);
  }

  @Test
  public void registrationWithTheEmailCodeSignsIn() throws Exception {
    String user = name("r");
    tap("注册新账号");
    type("账号", user);
    type("密码", "secret1");
    type("确认密码", "secret1");
    tap("绑定邮箱");
    type("邮箱", user + "@example.com");
    // The service prints the e-mailed code to standard output, so System.out is captured while the
    // code is sent. The finally block restores the console even when the wait times out.
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      tap("发送验证码");
      // The masked address keeps only the username's first character. A user "rabc" is shown as
      // "r***@example.com".
      waitForText("验证码已发送至 " + user.charAt(0) + "***@example.com。");
    } finally {
      System.setOut(console);
    }
    // The resend countdown may already have ticked once before this check, so either 60 or 59 is
    // accepted.
    assertTrue(shown(), shown().contains("60 秒") || shown().contains("59 秒"));
    // Six digits are read from the captured log line for this user's address.
    Matcher code = Pattern.compile("e-mail code for " + user + "@example.com: (\\d{6})").matcher(printed.toString("UTF-8"));
    assertTrue(code.find());

    // This is a wrong code that always differs from the real one: "000001" when the real code is
    // "000000", otherwise "000000".
    type("邮箱验证码", code.group(1).equals("000000") ? "000001" : "000000");
    tap("注册并登录");
    waitForText("邮箱验证码错误或已过期");
    type("密码", "secret1");
    type("确认密码", "secret1");
    type("邮箱验证码", code.group(1));
    tap("注册并登录");
    // A successful registration finishes the activity. The session then read from the store proves
    // the sign-in was saved.
    waitFor(activity::isFinishing);
    assertEquals(user, activity.repository.store.loadSession().user.username);
  }

  @Test
  public void passwordLoginStatusCheckAndLogout() throws Exception {
    String user = name("l");
    // Action 3 registers the account directly with the same fields as the form, so this test
    // starts with an existing account.
    new ApiClient(activity).request(3, new JSONObject().put("username", user).put("password", "secret1").put("password_confirm", "secret1"));
    tap("账号密码登录");
    type("账号或邮箱", user);
    type("密码", "wrong-pw");
    tap("登录");
    waitForText("账号或密码错误");
    type("密码", "secret1");
    tap("登录");
    waitFor(activity::isFinishing);
    assertEquals(user, activity.repository.store.loadSession().user.username);

    // A second activity built on the saved session opens in the signed-in view, which offers
    // "退出登录".
    activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
    waitForText("退出登录");
    tap("检查登录状态");
    waitForText("登录状态有效，账号资料已刷新。");
    tap("退出登录");
    waitForText("已安全退出账号。");
    // After logout the store holds no session at all.
    assertNull(activity.repository.store.loadSession());
  }

  @Test
  public void qrTicketApprovedByAnotherAccountSignsInAndAnExpiredOneIsRefreshed() throws Exception {
    // This client acts as the second device that approves the QR ticket.
    ApiClient phone = new ApiClient(activity);
    String user = name("q");
    // The access token from registration authorizes the approval sent later with action 9.
    String token = phone.request(3, new JSONObject().put("username", user).put("password", "secret1").put("password_confirm", "secret1"))
        .getString("access_token");
    tap("扫码登录");
    waitForText("等待手机确认授权…");
    String scanned = scan((ImageView) Ui.find(activity.getWindow().getDecorView(), "手机扫码登录二维码"));
    // The QR image decodes to a link that ends with the ticket the activity currently holds.
    assertTrue(scanned, scanned.endsWith("?ticket=" + activity.qrTicket));
    String expired = checkCode();
    // The ticket is expired on the service only. The activity notices on its own and shows the
    // expiry text.
    StandInServer.expireTicket(expired);
    waitForText("二维码已失效，请刷新。");
    tap("刷新");
    // Refreshing must bring back the waiting text and a check code different from the expired one.
    waitFor(() -> shown().contains("等待手机确认授权…") && !checkCode().equals(expired));

    // Approval goes through action 9 with the token and the code shown on screen. The activity
    // then finishes without any tap, so it must be polling the ticket.
    phone.request(9, new JSONObject().put("access_token", token).put("user_code", checkCode()));
    waitFor(activity::isFinishing);
    assertEquals(user, activity.repository.store.loadSession().user.username);
  }
}
