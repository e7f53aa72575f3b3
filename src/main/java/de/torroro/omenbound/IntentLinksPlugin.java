/*
 * Intercepts WebView navigation to intent: URIs and starts them as Android activities. If no
 * activity can start, it records the failure through DiagnosticsPlugin.record and loads the https
 * fallback carried in the URI.
 */
package de.torroro.omenbound;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * Handles `intent:` URIs only: they are launched as BROWSABLE intents with
 * component and selector cleared. Every other scheme is left to the WebView.
 */
@CapacitorPlugin(name = "IntentLinks")
public class IntentLinksPlugin extends Plugin {
  @Override
  public Boolean shouldOverrideLoad(Uri url) {
    // Returning null leaves the decision to the WebView, which loads the URL itself.
    if (!"intent".equals(url.getScheme())) return null;
    Intent intent;
    try {
      intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
    } catch (URISyntaxException e) {
      // A malformed intent URI is blocked and nothing is launched.
      return true;
    }
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    // Resolution then goes through intent filters, which must accept the BROWSABLE category added
    // above.
    intent.setComponent(null);
    intent.setSelector(null);
    try {
      getActivity().startActivity(intent);
    } catch (Exception e) {
      try {
        JSONObject breadcrumb = new JSONObject();
        breadcrumb.put("error", String.valueOf(e));
        breadcrumb.put("package", intent.getPackage());
        DiagnosticsPlugin.record(getContext(), "intent_failed", breadcrumb);
      } catch (Exception ignored) {}
      // launch failed: follow the https fallback the URI offers, if any
      String fallback = intent.getStringExtra("browser_fallback_url");
      // Only https fallbacks are loaded, posted to the WebView's thread.
      if (fallback != null && fallback.startsWith("https://")) {
        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(fallback));
      }
    }
    return true;
  }
}
