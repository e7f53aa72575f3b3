/*
 * Hosts the Capacitor bridge, registers the two local plugins and adjusts the WebView: no
 * algorithmic darkening, media playback without gestures, and https downloads handed to other
 * apps. It records deaths through DiagnosticsPlugin in two ways. A process-wide uncaught-exception
 * handler logs Java crashes. A renderer-gone listener logs the event, recreates the activity and
 * reopens the page. Static fields carry state from the dying instance to the recreated one.
 */
package de.torroro.omenbound;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  // page to reload on the recreated activity after the WebView renderer died
  private static String resumeUrl;
  // the default uncaught-exception handler is installed once per process,
  // not once per activity instance
  private static boolean crashHandlerSet;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // local plugins are registered before the bridge is created in super.onCreate()
    registerPlugin(IntentLinksPlugin.class);
    registerPlugin(DiagnosticsPlugin.class);
    super.onCreate(savedInstanceState);
    // Runs on every onCreate, but the static flag lets only the first call install the handler.
    noteCrashes();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // keep the page's own colors instead of algorithmic darkening
      getBridge().getWebView().getSettings().setAlgorithmicDarkeningAllowed(false);
    }
    // allow media playback without a user gesture
    getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
    // on renderer death: record it, remember the page if it is one of ours,
    // and recreate the activity
    getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The URL is read before recreate tears down this WebView.
        String url = view.getUrl();
        try {
          JSONObject death = new JSONObject();
          death.put("didCrash", detail.didCrash());
          death.put("rendererPriority", detail.rendererPriorityAtExit());
          death.put("url", url);
          DiagnosticsPlugin.record(getApplicationContext(), "renderer_gone", death);
        } catch (Exception ignored) {}
        // Only pages under the app's two https origins are restored; any other URL, or null,
        // leaves the new activity on its start page.
        resumeUrl = url != null && (url.startsWith("https://app.example/")
            || url.startsWith("https://app-alt.example/")) ? url : null;
        // recreate is queued on the UI thread rather than called inside the callback.
        runOnUiThread(MainActivity.this::recreate);
        return true; // handled: the app process stays alive
      }
    });
    // On the instance built by recreate(), the saved URL is used once and cleared, so a later
    // ordinary onCreate does not reload it.
    if (resumeUrl != null) {
      final String url = resumeUrl;
      resumeUrl = null;
      getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(url));
    }
    // https downloads are handed to the system
    getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
      // Null and non-https URLs, such as data: or blob:, are ignored.
      if (url == null || !url.startsWith("https://")) return;
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (ActivityNotFoundException e) {
        // no handler = nothing to hand over
      }
    });
  }

  /** Records uncaught exceptions, then passes them on to the previous handler. */
  private void noteCrashes() {
    if (crashHandlerSet) return;
    crashHandlerSet = true;
    // Chaining to the earlier handler lets the normal crash handling run after the record is
    // written.
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    // The application context outlives this activity, so the static handler keeps no destroyed
    // activity alive.
    final Context context = getApplicationContext();
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
      try {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        String stack = trace.toString();
        JSONObject death = new JSONObject();
        death.put("thread", thread.getName());
        death.put("error", String.valueOf(throwable));
        // The stack is cut to 6000 characters, so a 9000-character trace keeps its first 6000.
        death.put("stack", stack.substring(0, Math.min(6000, stack.length())));
        DiagnosticsPlugin.record(context, "java_crash", death);
      } catch (Throwable recorderDied) {
        // recording must not replace the original crash
      }
      // If no handler was set before, nothing runs after the record.
      if (previous != null) previous.uncaughtException(thread, throwable);
    });
  }
}
