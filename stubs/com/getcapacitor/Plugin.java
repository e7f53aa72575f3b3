/*
 * Stand-in for Capacitor's Android bridge (the library can't be had here): the base of the app's
 * plugins, which the bridge creates and hands itself to.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

public class Plugin {
  private Bridge bridge;

  void load(Bridge bridge) {
    this.bridge = bridge;
  }

  public Bridge getBridge() {
    return bridge;
  }

  public Activity getActivity() {
    return bridge.activity;
  }

  public Context getContext() {
    return bridge.activity;
  }

  /** Answers true to block a navigation, false to let it load, or null to leave it to others. */
  public Boolean shouldOverrideLoad(Uri url) {
    return null;
  }
}
