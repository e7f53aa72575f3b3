/*
 * Stand-in for Capacitor's Android bridge (the library can't be had here): one call of a plugin
 * method from the page, answered through the WebView.
 */
package com.getcapacitor;

import android.webkit.WebView;

public class PluginCall {
  private final Bridge bridge;
  private final String callbackId;

  PluginCall(Bridge bridge, String callbackId) {
    this.bridge = bridge;
    this.callbackId = callbackId;
  }

  /** Hands the data to the page's window.Capacitor.fromNative, with this call's id. */
  public void resolve(JSObject data) {
    JSObject result = new JSObject().put("callbackId", callbackId).put("data", data);
    WebView webView = bridge.getWebView();
    webView.post(() -> webView.evaluateJavascript("window.Capacitor.fromNative(" + result + ")", null));
  }
}
