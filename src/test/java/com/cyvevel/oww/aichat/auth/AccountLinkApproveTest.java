/*
 * Runs AccountLinkActivity with a real ticket issued for a signed-in account and checks both
 * outcomes. Approving ends with an OK result and authenticates the ticket. Back or the cancel
 * control ends canceled and leaves the ticket pending. The ticket's status is read back through
 * SwitchCallable on the same repository.
 */
package com.cyvevel.oww.aichat.auth;

import static org.junit.Assert.assertEquals;
import static testing.Ui.signUp;
import static testing.Ui.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.auth.AuthCallable;
import app.auth.DeviceCode;
import app.auth.DevicePollResult;
import aichat.ui.SwitchCallable;
import data.AuthRepository;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import server.StandInServer;

/** J4: a sibling app's ticket approved with this app's session, or the request cancelled. */
@RunWith(RobolectricTestRunner.class)
public class AccountLinkApproveTest {
  AuthRepository repo;
  DeviceCode code;

  @Before
  public void signIn() throws Exception {
    AndroidKeyStoreProvider.register();
    StandInServer.start();
    repo = new AuthRepository(RuntimeEnvironment.getApplication());
    signUp(repo, "k");
    // AuthCallable issues the device code whose ticket the activity is asked to approve.
    code = (DeviceCode) new AuthCallable(repo, 2).invoke();
  }

  AccountLinkActivity open() {
    ActivityController<AccountLinkActivity> controller =
        Robolectric.buildActivity(AccountLinkActivity.class, new Intent().putExtra("ticket", code.ticket));
    shadowOf(controller.get()).setCallingPackage("com.cyvevel.browser");
    return controller.setup().get();
  }

  @Test
  public void approvingSignsTheSiblingTicketIn() throws Exception {
    AccountLinkActivity activity = open();
    activity.approveButton.performClick();
    // Approval completes asynchronously, so the test waits for the activity to finish. -1 is the
    // OK result code.
    waitFor(activity::isFinishing);
    assertEquals(-1, shadowOf(activity).getResultCode());
    assertEquals("authenticated", ((DevicePollResult) new SwitchCallable(repo, code.ticket, 4).invoke()).status);
  }

  @Test
  public void cancelOrBackGivesCanceled() {
    AccountLinkActivity activity = open();
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    assertEquals(0, shadowOf(activity).getResultCode());
    // Backing out must approve nothing, so the ticket stays pending.
    assertEquals("pending", ((DevicePollResult) new SwitchCallable(repo, code.ticket, 4).invoke()).status);

    activity = open();
    // The root column's last child is tapped as the cancel control, and it too must give a
    // canceled result.
    android.view.ViewGroup column = (android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    column.getChildAt(column.getChildCount() - 1).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(0, shadowOf(activity).getResultCode());
  }
}
