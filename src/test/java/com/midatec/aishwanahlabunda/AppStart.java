/*
 * Robolectric smoke run over every launcher activity in the app's package. A Host is set up first
 * so service bindings and started intents are served. Each activity is then built to the resumed
 * state, the host drains pending work, and the decor view is laid out at 480 × 800 before its
 * texts, controls and a PNG are produced. It prints rather than asserts, so it fails only on
 * exceptions, such as a screen lacking the recycler or one of the six controls.
 */
package com.midatec.aishwanahlabunda;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens each launcher screen of the manifest as the launcher would, prints what it shows
 * and saves a screenshot of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  @Test
  public void start() throws Exception {
    Host host = new Host();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(host.app.getPackageName());
    for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
      Intent launch = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
      // setup() takes the activity through create, start, resume and visible; host.run() then
      // delivers the services it started and idles the main looper.
      Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
          launch).setup().get();
      host.run();
      View decor = screen.getWindow().getDecorView();
      // The decor is measured and laid out explicitly at a fixed size, so the RecyclerView has
      // rows to list and the bitmap below matches the view bounds.
      decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      decor.layout(0, 0, 480, 800);

      System.out.println("== " + info.activityInfo.name + ": \"" + screen.getTitle() + "\"");
      RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
      // Only rows attached as children are printed, that is, those laid out within the 800 px
      // height.
      for (int i = 0; i < rows.getChildCount(); i++) {
        View row = rows.getChildAt(i);
        System.out.println("  row " + i + ": " + text(row, R.id.title) + " - " + text(row, R.id.description));
      }
      System.out.println("  now playing: \"" + text(decor, R.id.track_title) + "\" " + text(decor, R.id.time_current)
          + " / " + text(decor, R.id.time_total));
      for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
        View control = decor.findViewById(id);
        System.out.println("  " + screen.getResources().getResourceEntryName(id) + ": "
            + (control.getVisibility() == View.VISIBLE ? "shown" : "hidden") + (control.isEnabled() ? "" : ", disabled"));
      }

      Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
      decor.draw(new Canvas(shot));
      // The target directory must already exist, otherwise FileOutputStream throws and the run
      // fails.
      File file = new File("target", screen.getClass().getSimpleName() + ".png");
      try (FileOutputStream out = new FileOutputStream(file)) {
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("  screenshot: " + file.getPath());
    }
  }

  private static String text(View parent, int id) {
    TextView view = (TextView) parent.findViewById(id);
    // A missing view gives an empty string, since not every screen or row has every text view.
    return ((view != null) ? String.valueOf(view.getText()) : "");
  }
}
