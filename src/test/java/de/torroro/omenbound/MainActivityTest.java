/*
 * Robolectric tests that drive MainActivity through the Capacitor bridge, playing the WebView's
 * part: they offer navigations, renderer deaths and downloads to the client and listener the
 * bridge installed, then read diagnostics back the way the page would. The take helper posts a
 * Diagnostics.take message to the "androidBridge" JavaScript interface, idles the main looper so
 * the posted reply runs, and parses the script handed to window.Capacitor.fromNative. The tests
 * share state through the "omen_diagnostics" preferences, the shadow ActivityManager's exit list,
 * and MainActivity's static crashHandlerSet flag.
 */
package de.torroro.omenbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The tests record entries, add exits and write preferences through this context, not through
   * any activity.
   */
  private final Context app = RuntimeEnvironment.getApplication();

  // --- 1. start

  @Test
  public void launcherStartsMainActivityOnStartPage() {
    // Resolving the manifest's launcher intent, instead of naming MainActivity, makes the test
    // fail if the manifest points at another activity.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    WebView webView = webView(Robolectric.buildActivity(MainActivity.class, launch).setup().get());
    // BridgeActivity reads this start URL from server.url in the capacitor.config.json asset.
    assertEquals("https://app.example/", shadowOf(webView).getLastLoadedUrl());
    assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
  }

  // --- 2. intent links

  @Test
  public void intentLinkStartsBrowsableActivityWithoutComponentOrSelector() {
    MainActivity activity = start().get();
    // An explicit component and a selector for another package are both attached, so the test can
    // check that both are stripped while the data URI survives.
    Intent selector = new Intent(Intent.ACTION_VIEW).setPackage("com.example.other");
    Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a"))
        .setClassName("com.example.maps", "com.example.maps.Secret");
    target.setSelector(selector);

    // True means the navigation was consumed rather than loaded in the WebView.
    assertTrue(navigate(activity, target.toUri(Intent.URI_INTENT_SCHEME)));

    Intent started = shadowOf(activity).getNextStartedActivity();
    assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertNull(started.getComponent());
    assertNull(started.getSelector());
    assertEquals("https://example.com/a", started.getDataString());
  }

  @Test
  public void malformedIntentIsBlockedAndOtherSchemesAreLeftToWebView() {
    MainActivity activity = start().get();
    // With no ";end" and an extra without a value, this intent URL is malformed; it must still be
    // consumed, and nothing may be started.
    assertTrue(navigate(activity, "intent://x#Intent;scheme=https;S.browser_fallback_url"));
    // Plugins leave an https page load alone, so the bridge falls through to false and the WebView
    // loads it.
    assertFalse(navigate(activity, "https://example.com/"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void failedLaunchIsRecordedAndOnlyHttpsFallbackLoaded() throws Exception {
    MainActivity activity = start().get();
    // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException when
    // nothing resolves, which drives the fallback path.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

    assertTrue(navigate(activity, "intent://x#Intent;scheme=nowhere;package=com.example.absent;"
        + "S.browser_fallback_url=https%3A%2F%2Fapp.example%2Fhelp;end"));
    // Runs whatever was posted to the main looper before the loaded URL is checked.
    idle();
    assertEquals("https://app.example/help", shadowOf(webView(activity)).getLastLoadedUrl());
    JSONObject failed = take(activity).getJSONObject(0);
    assertEquals("intent_failed", failed.getString("event"));
    assertEquals("com.example.absent", failed.getString("package"));

    // An http fallback must not load, so the last loaded URL stays at the help page from the first
    // launch.
    navigate(activity, "intent://x#Intent;scheme=nowhere;"
        + "S.browser_fallback_url=http%3A%2F%2Fapp.example%2Fplain;end");
    idle();
    assertEquals("https://app.example/help", shadowOf(webView(activity)).getLastLoadedUrl());
  }

  // --- 3. Diagnostics.take

  @Test
  public void takeReturnsEntriesAndNewExitsOnceThenClears() throws Exception {
    MainActivity activity = start().get();
    DiagnosticsPlugin.record(app, "intent_failed", new JSONObject());
    // The reason code comes back as its name, "CRASH" here.
    addExit(ApplicationExitInfoBuilder.newBuilder().setTimestamp(1000).setReason(ApplicationExitInfo.REASON_CRASH));

    // Log entries come before exits; the second take is empty because the log was cleared and the
    // exit at 1000 was already reported.
    JSONArray entries = take(activity);
    assertEquals(2, entries.length());
    assertEquals("intent_failed", entries.getJSONObject(0).getString("event"));
    assertEquals("app_exit", entries.getJSONObject(1).getString("event"));
    assertEquals("CRASH", entries.getJSONObject(1).getString("reason"));
    assertEquals(0, take(activity).length());
  }

  @Test
  public void takeSkipsExitsNoNewerThanTheNewestReported() throws Exception {
    MainActivity activity = start().get();
    // Reporting this exit moves the cursor to 1000.
    addExit(ApplicationExitInfoBuilder.newBuilder().setTimestamp(1000));
    assertEquals(1, take(activity).length());

    // the system lists the newest addition first: 1500, 900, 1200
    addExit(ApplicationExitInfoBuilder.newBuilder().setTimestamp(1200));
    addExit(ApplicationExitInfoBuilder.newBuilder().setTimestamp(900));
    addExit(ApplicationExitInfoBuilder.newBuilder().setTimestamp(1500));
    // 900 is dropped as not newer than 1000, and the two kept exits stay in the system's order,
    // 1500 then 1200.
    JSONArray entries = take(activity);
    assertEquals(2, entries.length());
    assertEquals(1500, entries.getJSONObject(0).getLong("time"));
    assertEquals(1200, entries.getJSONObject(1).getLong("time"));

    // 1400 is newer than 1000 but not than 1500, where the cursor now stands
    addExit(ApplicationExitInfoBuilder.newBuilder().setTimestamp(1400));
    assertEquals(0, take(activity).length());
  }

  @Test
  public void anrTraceIsCutAt6000Bytes() throws Exception {
    MainActivity activity = start().get();
    addExit(ApplicationExitInfoBuilder.newBuilder().setTimestamp(1000).setReason(ApplicationExitInfo.REASON_ANR)
        .setTraceInputStream(new ByteArrayInputStream("x".repeat(10000).getBytes())));

    JSONObject exit = take(activity).getJSONObject(0);
    assertEquals("ANR", exit.getString("reason"));
    assertEquals(6000, exit.getString("trace").length());
  }

  @Test
  public void entryRecordedWhileTakeRunsIsKeptForTheNextTake() throws Exception {
    MainActivity activity = start().get();
    // Not started yet; the trace stream's first read starts it, placing the record call inside
    // take.
    Thread recorder = new Thread(() -> DiagnosticsPlugin.record(app, "intent_failed", new JSONObject()));
    // take reads this trace after it has read the log and before it clears it
    addExit(ApplicationExitInfoBuilder.newBuilder().setTimestamp(1000).setReason(ApplicationExitInfo.REASON_ANR)
        .setTraceInputStream(new InputStream() {
          @Override public int read() throws IOException {
            recorder.start();
            try {
              // The one-second limit keeps read from hanging should record wait until take
              // returns.
              recorder.join(1000);
            } catch (InterruptedException e) {
              throw new IOException(e);
            }
            // Ending the stream at once leaves the trace empty.
            return -1;
          }
        }));
    // Only the exit is returned; the entry written during take must survive take's clear.
    assertEquals(1, take(activity).length());
    // The recorder must have finished before the second take looks for its entry.
    recorder.join();
    JSONArray entries = take(activity);
    assertEquals(1, entries.length());
    assertEquals("intent_failed", entries.getJSONObject(0).getString("event"));
  }

  @Test
  public void storedLogThatIsNotJsonGivesFreshList() throws Exception {
    MainActivity activity = start().get();
    // Under the key take reads from, this value cannot be parsed as a JSON array, so take must
    // start a fresh list instead of failing.
    app.getSharedPreferences("omen_diagnostics", Context.MODE_PRIVATE).edit()
        .putString("entries", "{not json").commit();
    assertEquals(0, take(activity).length());
  }

  // --- 4. record

  @Test
  public void recordStampsEntriesAndKeepsNewest20() throws Exception {
    MainActivity activity = start().get();
    // Entries n = 0..24; the cap of 20 drops the oldest five, so the first kept entry is n = 5.
    for (int i = 0; i < 25; i++) {
      DiagnosticsPlugin.record(app, "intent_failed", new JSONObject().put("n", i));
    }
    JSONArray entries = take(activity);
    assertEquals(20, entries.length());
    assertEquals(5, entries.getJSONObject(0).getInt("n"));
    assertEquals(24, entries.getJSONObject(19).getInt("n"));
    assertEquals("intent_failed", entries.getJSONObject(19).getString("event"));
    // record adds the event name and a positive time to the caller's object.
    assertTrue(entries.getJSONObject(19).getLong("time") > 0);
  }

  // --- 5. Java crashes

  @Test
  public void crashIsRecordedThenHandedToPreviousHandlerInstalledOnce() throws Exception {
    Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    // the handler goes in once per process, so this test begins as a new process would
    Field set = MainActivity.class.getDeclaredField("crashHandlerSet");
    set.setAccessible(true);
    set.setBoolean(null, false);
    List<Throwable> handedOn = new ArrayList<>();
    // This lambda plays the previous handler, which the new one must hand the error to.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
    try {
      MainActivity activity = start().get();
      Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
      // A second activity start must not wrap the handler again, so the same instance stays
      // installed.
      start();
      assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

      // The 9000-character message makes the stack text longer than 6000, so the cut is visible.
      IllegalStateException crash = new IllegalStateException("x".repeat(9000));
      // Calling the handler directly lets no thread actually die.
      handler.uncaughtException(new Thread("worker"), crash);

      assertEquals(List.of(crash), handedOn);
      JSONObject entry = take(activity).getJSONObject(0);
      assertEquals("java_crash", entry.getString("event"));
      assertEquals("worker", entry.getString("thread"));
      assertEquals(6000, entry.getString("stack").length());
    } finally {
      // Restores the runner's handler so later tests are unaffected.
      Thread.setDefaultUncaughtExceptionHandler(original);
    }
  }

  // --- 6. renderer death

  @Test
  public void rendererDeathIsRecordedAndReopensOurPageOnceOnRecreatedActivity() throws Exception {
    ActivityController<MainActivity> controller = start();
    MainActivity dying = controller.get();
    // A host other than the start page's, which MainActivity still counts as its own page.
    webView(dying).loadUrl("https://app-alt.example/level/3");

    // True tells the system the renderer's death was handled.
    assertTrue(rendererGone(dying));
    // Idling runs the posted recreation, after which controller.get() returns a new activity.
    idle();

    MainActivity recreated = controller.get();
    assertNotSame(dying, recreated);
    assertEquals("https://app-alt.example/level/3", shadowOf(webView(recreated)).getLastLoadedUrl());
    JSONObject gone = take(recreated).getJSONObject(0);
    assertEquals("renderer_gone", gone.getString("event"));
    assertTrue(gone.getBoolean("didCrash"));
    assertEquals(WebView.RENDERER_PRIORITY_BOUND, gone.getInt("rendererPriority"));
    assertEquals("https://app-alt.example/level/3", gone.getString("url"));

    // A plain recreate after the reopen loads the start page again, showing the reopen happens
    // only once.
    controller.recreate();
    idle();
    assertEquals("https://app.example/", shadowOf(webView(controller.get())).getLastLoadedUrl());
  }

  @Test
  public void rendererDeathOnForeignPageReopensStartPage() {
    ActivityController<MainActivity> controller = start();
    // This host only begins with "app.example", so it must count as foreign and the start page
    // reopens.
    webView(controller.get()).loadUrl("https://app.example.evil.test/");
    rendererGone(controller.get());
    idle();
    assertEquals("https://app.example/", shadowOf(webView(controller.get())).getLastLoadedUrl());
  }

  // --- 7. downloads

  @Test
  public void httpsDownloadIsHandedToViewActivity() {
    MainActivity activity = start().get();
    // An https download goes out as an ACTION_VIEW intent carrying the same URL.
    download(activity, "https://app.example/save.bin");
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("https://app.example/save.bin", started.getDataString());
  }

  @Test
  public void nonHttpsDownloadStartsNothing() {
    MainActivity activity = start().get();
    // Neither a data: URL nor an http URL may start anything.
    download(activity, "data:text/plain,save");
    download(activity, "http://app.example/save.bin");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  // --- helpers

  private static ActivityController<MainActivity> start() {
    // setup runs the activity through create, start and resume, so onCreate has built the bridge
    // and loaded the start page.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  private static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  private static void idle() {
    // Needed after calls that post work, such as PluginCall.resolve and the renderer-death
    // recreation.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A navigation as the WebView offers it to its client. */
  private static boolean navigate(MainActivity activity, String url) {
    WebView webView = webView(activity);
    // Calls the client the bridge installed, so each plugin's shouldOverrideLoad sees the URL as
    // it would for a real page load.
    return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  private static boolean rendererGone(MainActivity activity) {
    WebView webView = webView(activity);
    // Reports a crash at bound priority; the test checks these values in the recorded entry.
    return shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_BOUND; }
    });
  }

  private static void download(MainActivity activity, String url) {
    // Arguments are URL, user agent "test", no content disposition, MIME type and a length of 4.
    shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "test", null, "application/octet-stream", 4);
  }

  private void addExit(ApplicationExitInfoBuilder exit) {
    ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    // The exit carries the app's own process name, as the system would give it.
    shadowOf(manager).addApplicationExitInfo(exit.setProcessName(app.getPackageName()).build());
  }

  /** Calls Diagnostics.take as the page does, through the bridge's JavaScript interface. */
  private static JSONArray take(MainActivity activity) throws Exception {
    WebView webView = webView(activity);
    // The interface is the Bridge object registered in its constructor, typed here only as Object,
    // hence the reflective call.
    Object bridge = shadowOf(webView).getJavascriptInterface("androidBridge");
    bridge.getClass().getMethod("postMessage", String.class)
        .invoke(bridge, "{\"pluginId\":\"Diagnostics\",\"methodName\":\"take\",\"callbackId\":\"7\"}");
    idle();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    // The script reads window.Capacitor.fromNative({...}); the JSON lies between the first '(' and
    // the last ')'.
    JSONObject result = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    assertEquals("7", result.getString("callbackId"));
    return result.getJSONObject("data").getJSONArray("entries");
  }
}
