/*
 * Stand-in for Capacitor's Android bridge (the library can't be had here): the activity that makes
 * the Bridge with its WebView and plugins, then opens the start page named by server.url in the
 * app's capacitor.config.json asset.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private Bridge bridge;

  /** Plugins are registered before onCreate makes the bridge. */
  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    bridge = new Bridge(this, webView, pluginClasses);
    webView.loadUrl(startUrl());
  }

  public Bridge getBridge() {
    return bridge;
  }

  private String startUrl() {
    try (InputStream config = getAssets().open("capacitor.config.json")) {
      String json = new String(config.readAllBytes(), StandardCharsets.UTF_8);
      return new JSONObject(json).getJSONObject("server").getString("url");
    } catch (IOException | JSONException e) {
      throw new IllegalStateException("capacitor.config.json names no server.url", e);
    }
  }
}
