/*
 * Callback interface with one method, initEnd, taking nothing and returning nothing.
 */
package com.example.carson_ho.webview_demo.admonitor.ad;

public interface InitCallback {
    void initEnd();
}
