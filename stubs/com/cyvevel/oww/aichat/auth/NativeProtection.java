package com.cyvevel.oww.aichat.auth;

import android.content.Context;

/**
 * Stand-in for the app's native protection library, which cannot be had. It computes the version
 * comparison for real, reports itself available, and answers the action names and the startup
 * credential from its own table, the one the stand-in service (stubs/server) serves. These names
 * are the stand-in's own, not the real library's.
 */
public final class NativeProtection {
    public static final NativeProtection INSTANCE = new NativeProtection();

    /** Action names by number, shared with the stand-in service. */
    public static final String[] ACTIONS = {
        "bootstrap", "login", "email-code", "register", "device-code", "device-poll", "refresh", "session-check",
        "logout", "link-approve", "settings-sync", "select-model", "ledger", "create-payment", "order-balance",
        "chat-stream"
    };

    private NativeProtection() {
    }

    public static Boolean isAvailable() {
        return Boolean.TRUE;
    }

    public void prewarm() {
    }

    /** Compares two versions part by part, a missing part counting as 0. */
    public Integer compareVersions(int[] current, int[] minimum) {
        for (int i = 0; i < Math.max(current.length, minimum.length); i++) {
            int difference = Integer.compare(i < current.length ? current[i] : 0, i < minimum.length ? minimum[i] : 0);
            if (difference != 0) return difference;
        }
        return 0;
    }

    public String actionName(int action) {
        return action >= 0 && action < ACTIONS.length ? ACTIONS[action] : "";
    }

    public String startupCredential(Context context) {
        return "stand-in:" + context.getPackageName();
    }
}
