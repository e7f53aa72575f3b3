/*
 * Keeps a bounded JSON log of app-death events in private preferences and hands it to the
 * JavaScript side on request. Other classes call the static record method when something fails.
 * take, called from JS, adds exit records the system kept since its last call, clears the log and
 * returns the combined list. The lastExit timestamp stored beside the log makes each system exit
 * record reported once, across calls and restarts.
 */
package de.torroro.omenbound;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects diagnostics about why the app died.
 *
 * Two sources, one buffer:
 *  - recorded on the spot: uncaught Java exceptions and WebView renderer death
 *    (MainActivity), failed intent launches (IntentLinksPlugin)
 *  - collected afterwards: ApplicationExitInfo records of earlier process exits
 *
 * The buffer is a JSON array in SharedPreferences, plus "lastExit" = newest exit
 * timestamp already delivered to JS. take() returns everything unseen and clears
 * the buffer.
 */
@CapacitorPlugin(name = "Diagnostics")
public class DiagnosticsPlugin extends Plugin {
  private static final String PREFS = "omen_diagnostics";
  private static final String KEY_ENTRIES = "entries";
  private static final String KEY_LAST_EXIT = "lastExit";
  /**
   * Oldest entries are dropped first, so repeated crashes cannot grow the stored string without
   * bound.
   */
  private static final int MAX_ENTRIES = 20;
  /**
   * Byte cap for ANR or native traces; MainActivity cuts Java stack text at the same figure on its
   * own.
   */
  private static final int MAX_TRACE = 6000;

  /**
   * Appends an entry, keeping the newest MAX_ENTRIES; written synchronously with commit(). Holds the
   * class lock, as take does from reading the log to clearing it, so no entry is lost between them.
   */
  public static synchronized void record(Context context, String kind, JSONObject details) {
    try {
      // The whole array is parsed, extended and rewritten on every call; if the stored text is not
      // valid JSON the event is dropped and the old value stays.
      SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      JSONArray entries = new JSONArray(prefs.getString(KEY_ENTRIES, "[]"));
      // The caller's object is changed in place: event and time overwrite any keys of those names
      // it already had.
      details.put("event", kind);
      details.put("time", System.currentTimeMillis());
      entries.put(details);
      while (entries.length() > MAX_ENTRIES) entries.remove(0);
      // commit() finishes the write before returning, which matters when called from the
      // uncaught-exception handler just before the process ends.
      prefs.edit().putString(KEY_ENTRIES, entries.toString()).commit();
    } catch (JSONException ignored) {
    }
  }

  @PluginMethod
  public void take(PluginCall call) {
    Context context = getContext();
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    JSONArray entries;
    synchronized (DiagnosticsPlugin.class) {
      try {
        entries = new JSONArray(prefs.getString(KEY_ENTRIES, "[]"));
      } catch (JSONException notJson) {
        entries = new JSONArray();
      }

      long lastExit = prefs.getLong(KEY_LAST_EXIT, 0L);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        List<ApplicationExitInfo> exits = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
            .getHistoricalProcessExitReasons(context.getPackageName(), 0, 10);
        long newestExit = lastExit;
        for (ApplicationExitInfo exit : exits) {
          // Example: with lastExit 1000 and exits stamped 1500, 900 and 1200, entries are made for
          // 1500 and 1200, and newestExit ends at 1500.
          if (exit.getTimestamp() <= lastExit) continue;
          newestExit = Math.max(newestExit, exit.getTimestamp());
          try {
            JSONObject entry = new JSONObject();
            entry.put("event", "app_exit");
            entry.put("time", exit.getTimestamp());
            entry.put("reason", reasonName(exit.getReason()));
            entry.put("description", exit.getDescription());
            entry.put("importance", exit.getImportance());
            entry.put("pssKb", exit.getPss());
            entry.put("rssKb", exit.getRss());
            entry.put("status", exit.getStatus());
            if (exit.getReason() == ApplicationExitInfo.REASON_ANR
                || exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
              entry.put("trace", trace(exit));
            }
            entries.put(entry);
          } catch (JSONException ignored) {}
        }
        // The cursor advances even when an entry failed to serialize, so that exit is not offered
        // again.
        lastExit = newestExit;
      }

      // Clearing the log and saving the cursor go in one edit, so the next take starts from an empty
      // log and skips every exit seen now.
      prefs.edit().putString(KEY_ENTRIES, "[]").putLong(KEY_LAST_EXIT, lastExit).apply();
    }

    JSObject ret = new JSObject();
    ret.put("entries", entries);
    call.resolve(ret);
  }

  /** Reads at most MAX_TRACE bytes of the exit's trace, or null if there is none. */
  private static String trace(ApplicationExitInfo exit) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
    try (InputStream stream = exit.getTraceInputStream()) {
      if (stream == null) return null;
      byte[] buffer = new byte[MAX_TRACE];
      int read = 0;
      int chunk;
      // A read may return fewer bytes than asked, so the loop continues until the buffer is full
      // or the stream ends; a 10000-byte trace keeps its first 6000 bytes.
      while (read < buffer.length && (chunk = stream.read(buffer, read, buffer.length - read)) > 0) {
        read += chunk;
      }
      return new String(buffer, 0, read, StandardCharsets.UTF_8);
    } catch (Exception e) {
      // The error text goes into the trace field instead of losing the whole entry.
      return "trace unreadable: " + e;
    }
  }

  /**
   * Turns the platform reason constant into a readable label; any code not listed becomes UNKNOWN.
   */
  private static String reasonName(int reason) {
    switch (reason) {
      case ApplicationExitInfo.REASON_ANR: return "ANR";
      case ApplicationExitInfo.REASON_CRASH: return "CRASH";
      case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
      case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
      case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
      case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
      case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
      case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
      case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
      case ApplicationExitInfo.REASON_OTHER: return "OTHER";
      case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
      case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
      case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
      case ApplicationExitInfo.REASON_FREEZER: return "FREEZER";
      case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "PACKAGE_STATE_CHANGE";
      case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "PACKAGE_UPDATED";
      default: return "UNKNOWN";
    }
  }
}
