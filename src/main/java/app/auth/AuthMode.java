package app.auth;

/**
 * 认证页面的状态.
 */
public enum AuthMode {
    /** 账号主页. */
    HOME,

    /** 密码登录页. */
    PASSWORD,

    /** 注册流程页. */
    REGISTER,

    /** 扫码登录页. */
    QR;
}
