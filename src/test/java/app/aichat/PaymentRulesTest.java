package app.aichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.Ui.consent;
import static testing.Ui.waitFor;
import static org.junit.Assert.fail;

import aichat.ui.ResponseHandler;
import aichat.ui.Screen;
import app.auth.AuthSession;
import com.cyvevel.oww.aichat.MainActivity;
import core.Result;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.StandInServer;
import testing.Ui;

/** The rules J8 and J9 rest on: the payment reply checks, the completion test and the points format. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {
  AuthSession session;
  AiChatClient client;

  @Before
  public void signUp() throws Exception {
    AndroidKeyStoreProvider.register();
    StandInServer.start();
    session = Ui.signUp("r");
    client = new AiChatClient(RuntimeEnvironment.getApplication());
  }

  @Test
  public void createPaymentAcceptsOnlyAWellFormedOrderNumberAndQrPayload() throws Exception {
    AiRechargeOrder order = client.createPayment(session.accessToken, "wxpay", 100);
    // An order number is the prefix, then 14 digits, then 16 uppercase hex characters. The first
    // bad case below breaks only the hex case, the second only the prefix, and the third only the
    // length, with 17 hex characters.
    assertTrue(order.orderNo, order.orderNo.matches("XKYA[0-9]{14}[A-F0-9]{16}"));
    assertEquals(100, order.points);
    assertEquals("10.00", order.amountRmb);
    assertEquals(100.0, order.balanceBefore, 0);

    // The payload comes back exactly as sent, uppercase scheme included, so acceptance is not a
    // plain lowercase prefix match. Only the kinds of payload below are refused.
    StandInServer.patchNextOrder("qr_payload", "WEIXIN://wxpay/bizpayurl?pr=abc");
    assertEquals("WEIXIN://wxpay/bizpayurl?pr=abc", client.createPayment(session.accessToken, "wxpay", 100).qrPayload);

    // Each row overrides one field of the next reply. The last payload is a 20-character prefix
    // plus 4077 characters, 4097 in all.
    String[][] bad = {
        {"order_no", "XKYA20261216000000abcdef0123456789"},
        {"order_no", "XKYB20261216000000ABCDEF0123456789"},
        {"order_no", "XKYA20261216000000ABCDEF01234567890"},
        {"qr_payload", "http://pay.example/o"},
        {"qr_payload", ""},
        {"qr_payload", "https://pay.example/" + "a".repeat(4077)},
    };
    // Every bad reply must raise AiChatException with code invalid_payment_response and the fixed
    // message. fail throws an AssertionError, which the catch below does not take, so a reply that
    // slips through fails the test.
    for (String[] reply : bad) {
      StandInServer.patchNextOrder(reply[0], reply[1]);
      try {
        client.createPayment(session.accessToken, "alipay", 100);
        fail(reply[0] + "=" + reply[1]);
      } catch (AiChatException e) {
        assertEquals("invalid_payment_response", e.code);
        assertEquals("支付服务响应异常", e.getMessage());
      }
    }
  }

  @Test
  public void aRechargeCompletesOnceTheBalanceReachesBeforePlusPointsWithinHalfAThousandth() throws Exception {
    consent();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(() -> activity.catalog != null);
    String sessionId = activity.sessionHolder.store.loadSession().sessionId;
    // The pending order starts from a balance of 10.0 and adds 5 points, so completion is expected
    // at 15.0 give or take 0.0005.
    activity.pendingOrder = new AiRechargeOrder("XKYA20261216000000ABCDEF0123456789", 5, "0.50", "alipay", "https://pay.example/o", 10.0, "");
    activity.showScreen(Screen.RECHARGE);

    // 14.999 is 0.001 short, which is more than half a thousandth. The recharge stays open, and
    // this reply counts as one poll.
    new ResponseHandler(activity, sessionId, activity.pendingOrder, 0).invoke(new Result(new AiRechargeBalance(14.999, 0)));
    assertFalse(activity.rechargeCompleted);
    assertEquals(1, activity.balancePollCount);

    // 14.9996 is only 0.0004 short, inside half a thousandth, so the same kind of reply now
    // completes the recharge.
    new ResponseHandler(activity, sessionId, activity.pendingOrder, 0).invoke(new Result(new AiRechargeBalance(14.9996, 0)));
    assertTrue(activity.rechargeCompleted);
  }

  @Test
  public void formatPointsKeepsThreeDecimalsWithoutTrailingZerosOrNegativeZero() {
    // Values round to three decimals and lose trailing zeros. 1.23456 gives "1.235", and -3.0200
    // gives "-3.02". -0.0004 rounds to zero and prints "0" with no sign, while 0.0005 rounds up to
    // "0.001".
    assertEquals("100", MainActivity.formatPoints(100.0));
    assertEquals("12.5", MainActivity.formatPoints(12.5));
    assertEquals("1.235", MainActivity.formatPoints(1.23456));
    assertEquals("-3.02", MainActivity.formatPoints(-3.0200));
    assertEquals("0", MainActivity.formatPoints(-0.0004));
    assertEquals("0.001", MainActivity.formatPoints(0.0005));
  }
}
