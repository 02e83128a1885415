/*
 * Forwards action-name and startup-credential look-ups to NativeProtection's singleton; only the
 * credential look-up passes the Context on.
 */
package app.auth;

import android.content.Context;
import com.cyvevel.oww.aichat.auth.NativeProtection;

/** The look-ups that the protection library answers: an action's name and the startup credential. */
public final class ProtectedLoader {
    private ProtectedLoader() {
    }

    public static String getAction(Context context, int action) {
        return NativeProtection.INSTANCE.actionName(action);
    }

    public static String getStartupCredential(Context context) {
        return NativeProtection.INSTANCE.startupCredential(context);
    }
}
