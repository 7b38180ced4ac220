package com.example.carson_ho.webview_demo.admonitor;

/**
 * Result of the start report: 1 or 0 as the server answered, 1 when nothing could be sent.
 */
public interface StartListener {
    /**
     * An answer other than 0 or 1 is retried three times, then gives 1.
     */
    void onStart(int startFlag);
}
