/*
 * The app's start here: Robolectric stands in for the device. Like the launcher, it takes the
 * launch intent that the manifest declares, starts that activity and prints what it shows.
 * Run with: mvn -q test -Dtest=Start
 */
package de.torroro.omenbound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void launch() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> activityClass =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
    System.out.println("label: " + activity.getString(R.string.app_name));
    System.out.println("activity: " + activity.getClass().getName());
    System.out.println("page: "
        + shadowOf(((BridgeActivity) activity).getBridge().getWebView()).getLastLoadedUrl());
  }
}
