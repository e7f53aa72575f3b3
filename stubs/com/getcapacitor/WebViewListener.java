/*
 * Stand-in for Capacitor's Android bridge (the library can't be had here): the WebView events that
 * the bridge hands on to the app.
 */
package com.getcapacitor;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

public abstract class WebViewListener {
  /** Answers whether the renderer's death was handled; unhandled, the system ends the app. */
  public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
    return false;
  }
}
