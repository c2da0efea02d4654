/*
 * Opens each screen the way the launcher does, from the MAIN and LAUNCHER activities the package
 * declares. It reads back the title and description of every row the list lays out. Audio584061
 * must show one row per track. Audio584077 must show its two tracks plus the two its playlist
 * entry expands to.
 */
package com.midatec.aishwanahlabunda;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  private final Host host = new Host();

  /** Opens the launcher screen of the given class as the launcher would and returns its rows' texts. */
  private List<String> open(Class<? extends Activity> type, String title) throws Exception {
    // Only a class the package lists as a launcher activity is built. For any other class, screen
    // stays null and the title check cannot pass.
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
    Activity screen = null;
    for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
      if (info.activityInfo.name.equals(type.getName())) {
        screen = Robolectric.buildActivity(type, new Intent(main).setClassName(host.app, info.activityInfo.name)).setup().get();
      }
    }
    host.run();
    assertEquals(title, String.valueOf(screen.getTitle()));
    RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
    // Measured and laid out by hand at 480 by 2000 pixels, tall enough for every row, because only
    // laid-out rows exist as child views.
    rows.measure(0, 0);
    rows.layout(0, 0, 480, 2000);
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < rows.getChildCount(); i++) {
      // Each row reads as "title - description".
      texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText() + " - "
          + ((TextView) rows.getChildAt(i).findViewById(R.id.description)).getText());
    }
    return (texts);
  }

  @Test
  public void audio584061OpensWithARowPerTrack() throws Exception {
    List<String> rows = open(Audio584061.class, "Audio");
    assertEquals(3, rows.size());
    assertEquals("Morning Tone - A bright tone for the morning", rows.get(0));
    assertEquals("Night Tone - A low tone for the night", rows.get(2));
  }

  @Test
  public void audio584077OpensWithItsPlaylistEntryExpanded() throws Exception {
    List<String> rows = open(Audio584077.class, "Audio Playlist");
    assertEquals(4, rows.size());
    assertEquals("First Song - The first song of the playlist", rows.get(0));
    // Only the title of the last row is checked, not its description.
    assertEquals("Extra Two", rows.get(3).split(" - ")[0]);
  }
}
