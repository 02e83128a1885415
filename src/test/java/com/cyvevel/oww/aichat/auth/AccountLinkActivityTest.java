/*
 * Checks that AccountLinkActivity finishes at once when another package sends it a ticket while no
 * session is signed in. The result is canceled, and the reply carries the link_unavailable flag.
 */
package com.cyvevel.oww.aichat.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountLinkActivityTest {
  @Before
  public void setUp() {
    AndroidKeyStoreProvider.register();
  }

  @Test
  public void withNoSessionTheLinkIsUnavailable() {
    ActivityController<AccountLinkActivity> controller =
        Robolectric.buildActivity(AccountLinkActivity.class, new Intent().putExtra("ticket", "t-1"));
    // The calling package is set before create, so the activity knows its caller while it is being
    // created.
    shadowOf(controller.get()).setCallingPackage("com.cyvevel.sync");
    controller.create();

    ShadowActivity shadow = shadowOf(controller.get());
    assertTrue(controller.get().isFinishing());
    // 0 is the canceled result code.
    assertEquals(0, shadow.getResultCode());
    assertTrue(shadow.getResultIntent().getBooleanExtra("link_unavailable", false));
  }
}
