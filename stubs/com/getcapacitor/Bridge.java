/*
 * Stand-in for Capacitor's Android bridge (the library can't be had here): joins the WebView to the
 * plugins. Every navigation is offered to the plugins, renderer death to the listeners, and the page
 * calls plugin methods through the JavaScript interface "androidBridge".
 */
package com.getcapacitor;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Bridge {
  final BridgeActivity activity;
  private final WebView webView;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final List<WebViewListener> listeners = new ArrayList<>();

  Bridge(BridgeActivity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    this.webView = webView;
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.load(this);
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot create plugin " + pluginClass.getName(), e);
      }
    }
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // the first plugin that answers decides; null from all leaves the load to the WebView
        for (Plugin plugin : plugins.values()) {
          Boolean override = plugin.shouldOverrideLoad(request.getUrl());
          if (override != null) return override;
        }
        return false;
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        boolean handled = false;
        for (WebViewListener listener : listeners) {
          handled |= listener.onRenderProcessGone(view, detail);
        }
        return handled;
      }
    });
    webView.addJavascriptInterface(this, "androidBridge");
  }

  public WebView getWebView() {
    return webView;
  }

  public void addWebViewListener(WebViewListener listener) {
    listeners.add(listener);
  }

  /** Runs a message {pluginId, methodName, callbackId} from the page on the named plugin method. */
  @JavascriptInterface
  public void postMessage(String message) {
    try {
      JSONObject call = new JSONObject(message);
      Plugin plugin = plugins.get(call.getString("pluginId"));
      if (plugin == null) throw new IllegalArgumentException("no plugin " + call.getString("pluginId"));
      Method method = plugin.getClass().getMethod(call.getString("methodName"), PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) {
        throw new IllegalArgumentException("not a plugin method: " + method.getName());
      }
      method.invoke(plugin, new PluginCall(this, call.getString("callbackId")));
    } catch (Exception e) {
      Log.e("Capacitor", "cannot run " + message, e);
    }
  }
}
