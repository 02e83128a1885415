package app.auth;

import static org.junit.Assert.assertEquals;
import static testing.Ui.signUp;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import aichat.ui.SwitchCallable;
import data.AuthRepository;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AuthRepositoryTest {
  AuthRepository repo;
  AuthSession session;

  @Before
  public void setUp() throws Exception {
    AndroidKeyStoreProvider.register();
    StandInServer.start();
    repo = new AuthRepository(RuntimeEnvironment.getApplication());
    session = signUp(repo, "u");
  }

  @Test
  public void deviceTicketApprovedWithTheSessionSignsIn() {
    assertEquals(session, repo.store.loadSession());
    // LoginCall approves this ticket under the current session. The store is then cleared, so only
    // the poll can bring a session back.
    DeviceCode code = (DeviceCode) new AuthCallable(repo, 2).invoke();
    new LoginCall(repo, "com.cyvevel.browser", code.ticket, 2).invoke();
    repo.store.clear();

    // The poll reports "authenticated" and stores a session for the same user id again.
    DevicePollResult poll = (DevicePollResult) new SwitchCallable(repo, code.ticket, 4).invoke();
    assertEquals("authenticated", poll.status);
    assertEquals(session.user.userId, repo.store.loadSession().user.userId);
  }

  @Test
  public void aRejectedSessionIsCleared() throws Exception {
    // The stored access token is one the server refuses, while the real refresh token is kept. The
    // check fails with token_invalid and the store ends up empty.
    repo.store.saveSession(new AuthSession("not-a-token", session.refreshToken, "", 0L, 0L, session.user));
    try {
      new AuthCallable(repo, 1).invoke();
      fail("the session check must fail");
    } catch (Exception e) {
      assertEquals("token_invalid", ((AuthApiException) e).code);
    }
    assertNull(repo.store.loadSession());
  }
}
