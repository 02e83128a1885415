/*
 * Enumerates the main activity's screens, from the consent screen through chat, models, points,
 * recharge and settings to the policy, permissions and about pages.
 */
package aichat.ui;

/**
 * The screens of MainActivity. goBack and showScreen switch on the ordinals, so the order is fixed;
 * the name is what onSaveInstanceState stores and onCreate restores.
 */
public enum Screen {
    CONSENT,
    HOME,
    TOOLS,
    CHAT,
    COMPOSE,
    MODELS,
    POINTS,
    POINT_DETAILS,
    RECHARGE,
    SETTINGS,
    USER_AGREEMENT,
    PRIVACY_POLICY,
    PERMISSIONS,
    ABOUT
}
