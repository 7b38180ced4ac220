package com.example.carson_ho.webview_demo.utils;

/**
 * Company, contact e-mail and update date shown in the privacy policy (Yssm).
 */
public class Constants {
    /**
     * PolicyTest expects each of these values inside the policy text.
     */
    public static final String Company = "示例游戏有限公司";
    public static final String Email = "privacy@example.com";
    public static final String Date = "2026-08-01";
}
