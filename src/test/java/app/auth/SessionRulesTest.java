package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.Ui.consent;
import static testing.Ui.waitFor;
import static org.junit.Assert.fail;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;
import api.ApiClient;
import com.cyvevel.oww.aichat.MainActivity;
import com.cyvevel.oww.aichat.auth.AuthActivity;
import data.AuthRepository;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import server.StandInServer;

/** The rules sign-in and the session heartbeat (J3, J14) rest on, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
  AuthRepository repo;
  String user;
  AuthSession session;

  @Before
  public void signIn() throws Exception {
    AndroidKeyStoreProvider.register();
    StandInServer.start();
    repo = new AuthRepository(RuntimeEnvironment.getApplication());
    user = "s" + Long.toString(System.nanoTime(), 36);
    session = (AuthSession) new RegisterCall(repo, user, "secret1", "secret1", "", "").invoke();
  }

  /**
   * Runs one session check and returns its failure as an AuthApiException. If the check succeeds,
   * an AssertionError is thrown outside the try, so the catch cannot swallow it.
   */
  AuthApiException checkFails() {
    try {
      new AuthCallable(repo, 1).invoke();
    } catch (Exception e) {
      return (AuthApiException) e;
    }
    throw new AssertionError("the session check must fail");
  }

  @Test
  public void anExpiredAccessTokenIsRefreshedOnceAndTheCheckRetried() throws Exception {
    // After one expired answer the client refreshes the token, retries the check and gets the user
    // back, and a new access token is stored.
    StandInServer.failSessionChecks(user, "access_expired", 1);
    assertEquals(user, ((UserProfile) ((kotlin.Pair) new AuthCallable(repo, 1).invoke()).getFirst()).username);
    AuthSession refreshed = repo.store.loadSession();
    assertNotEquals(session.accessToken, refreshed.accessToken);

    // With two expired answers, the retry after the single refresh also fails, and access_expired
    // reaches the caller.
    StandInServer.failSessionChecks(user, "access_expired", 2);
    assertEquals("access_expired", checkFails().code);
    // One refresh only: the second expiry is not traded for another session.
    assertNotEquals(refreshed.accessToken, repo.store.loadSession().accessToken);
    // Both failures are now used up, so the next check passes with the stored session.
    assertEquals(user, ((UserProfile) ((kotlin.Pair) new AuthCallable(repo, 1).invoke()).getFirst()).username);
  }

  @Test
  public void revokedAndReplacedSessionsAreCleared() throws Exception {
    StandInServer.failSessionChecks(user, "session_revoked", 1);
    assertEquals("session_revoked", checkFails().code);
    // A revoked session is removed from the store.
    assertNull(repo.store.loadSession());

    // The test signs in again, then logs the same account in from another device id through
    // ApiClient directly. The next check reports session_replaced and clears this device's
    // session.
    new LoginCall(repo, user, "secret1", 0).invoke();
    new ApiClient(RuntimeEnvironment.getApplication()).request(1,
        new JSONObject().put("identifier", user).put("password", "secret1").put("device_id", "oww-another-watch-of-the-same-account"));
    assertEquals("session_replaced", checkFails().code);
    assertNull(repo.store.loadSession());
  }

  @Test
  public void registrationFieldsAreCheckedInOrder() throws Exception {
    repo.store.clear();
    AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
    waitFor(() -> activity.ready);
    activity.showRegister();
    RegisterForm form = new RegisterForm(activity);
    // Each submit breaks one rule while the earlier rules hold, which pins the order of the
    // checks: account of 3–32 letters or digits, password of at least 6 characters, matching
    // confirmation, email format, then a 6-digit code. The last submit passes the local checks,
    // and the server refuses it because signIn already created that account.
    form.submit("ab", "secret1", "secret1", null, null);
    assertEquals("账号须为 3–32 位字母或数字。", form.message());
    form.submit(user + "x", "12345", "12345", null, null);
    assertEquals("密码至少需要 6 个字符。", form.message());
    form.submit(user + "x", "secret1", "secret2", null, null);
    assertEquals("两次输入的密码不一致。", form.message());
    form.submit(user + "x", "secret1", "secret1", "no-address", "123456");
    assertEquals("请填写有效邮箱地址。", form.message());
    form.submit(user + "x", "secret1", "secret1", "a@example.com", "12345");
    assertEquals("请输入 6 位邮箱验证码。", form.message());
    form.submit(user, "secret1", "secret1", null, null);
    waitFor(() -> form.message().equals("该账号已被注册"));
  }

  @Test
  public void aSecondCodeRequestStopsTheFirstCountdown() throws Exception {
    repo.store.clear();
    AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
    waitFor(() -> activity.ready);
    activity.showRegister();
    RegisterForm form = new RegisterForm(activity);
    form.fields[0].setText(user + "c");
    // The checkbox enables the email fields; fields[3] is the email.
    form.toggle.setChecked(true);
    form.fields[3].setText(user + "c@example.com");
    form.codeButton.performClick();
    waitFor(() -> form.codeButton.getText().toString().endsWith(" 秒"));
    // The first countdown is left 30 seconds in.
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

    // The second request restarts the label at "60 秒".
    form.codeButton.performClick();
    waitFor(() -> form.codeButton.getText().toString().equals("60 秒"));
    List<String> shown = new ArrayList<>();
    form.codeButton.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      public void afterTextChanged(Editable s) {
        shown.add(s.toString());
      }
    });
    // The new countdown shows 20 after 40 seconds. The older one, 30 seconds further along, would
    // drop below 20 in this window, so every label must end in " 秒" and be at least 20.
    ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
    for (String text : shown) assertTrue(shown.toString(), text.endsWith(" 秒") && Integer.parseInt(text.split(" ")[0]) >= 20);
  }

  @Test
  public void theFiveMinuteHeartbeatClearsARevokedSessionAndShowsItsMessage() throws Exception {
    consent();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The test waits until the startup session check has finished, so the next check is the
    // heartbeat.
    waitFor(() -> activity.catalog != null && !activity.sessionCheckInFlight);
    StandInServer.failSessionChecks(user, "session_revoked", 1);
    // At 299 seconds no heartbeat has run and the session is untouched. One more second reaches
    // five minutes, and the revoked answer then clears the session and opens a dialog.
    ShadowLooper.idleMainLooper(299, TimeUnit.SECONDS);
    assertEquals(session.accessToken, repo.store.loadSession().accessToken);

    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    waitFor(() -> repo.store.loadSession() == null && ShadowDialog.getLatestDialog() != null);
    List<android.view.View> views = new ArrayList<>();
    // The dialog's text views are gathered so the revocation message can be found anywhere in it.
    RegisterForm.collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), views);
    StringBuilder text = new StringBuilder();
    for (android.view.View view : views) if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
    assertTrue(text.toString(), text.toString().contains("登录已被撤销，请重新登录。"));
  }

  /** The registration page's fields, as AuthActivity.showRegister builds them. */
  static final class RegisterForm {
    final android.widget.EditText[] fields = new android.widget.EditText[5];
    android.widget.CheckBox toggle;
    TextView codeButton;
    TextView messageView;
    android.view.View submit;

    /**
     * The decor view is walked in tree order. The first five EditTexts are taken as account,
     * password, confirmation, email and code, then the checkbox, the "发送验证码" button, the first
     * empty text view after all five fields (the message line), and the view described as "注册并登录".
     * EditText and CheckBox are both TextViews, so they must be tested before the TextView
     * branches.
     */
    RegisterForm(AuthActivity activity) {
      List<android.view.View> all = new ArrayList<>();
      collect(activity.getWindow().getDecorView(), all);
      int field = 0;
      for (android.view.View view : all) {
        if (view instanceof android.widget.EditText) fields[field++] = (android.widget.EditText) view;
        else if (view instanceof android.widget.CheckBox) toggle = (android.widget.CheckBox) view;
        else if (view instanceof TextView && "发送验证码".contentEquals(((TextView) view).getText())) codeButton = (TextView) view;
        else if (view instanceof TextView && messageView == null && field == 5 && ((TextView) view).getText().length() == 0) messageView = (TextView) view;
        else if ("注册并登录".equals(view.getContentDescription())) submit = view;
      }
    }

    /**
     * Parent before children, depth first. The loop condition ends at once for a view that is not
     * a ViewGroup.
     */
    static void collect(android.view.View view, List<android.view.View> out) {
      out.add(view);
      for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        collect(((android.view.ViewGroup) view).getChildAt(i), out);
      }
    }

    void submit(String account, String password, String confirm, String email, String code) {
      fields[0].setText(account);
      fields[1].setText(password);
      fields[2].setText(confirm);
      // The email toggle is on only when an email is given, and null email or code becomes an
      // empty field.
      toggle.setChecked(email != null);
      fields[3].setText(email == null ? "" : email);
      fields[4].setText(code == null ? "" : code);
      submit.performClick();
      // Idling the main looper runs the posted work, so local validation messages are set before
      // message() reads them.
      ShadowLooper.idleMainLooper();
    }

    String message() {
      return messageView.getText().toString();
    }
  }
}
