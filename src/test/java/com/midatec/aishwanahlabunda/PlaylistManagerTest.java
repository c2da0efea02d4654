package com.midatec.aishwanahlabunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  private static final String ACTION = "com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.action.";
  private static final String FOLDER = "Audio584077/playlist_1022905_591227_584077";

  private final Context context = RuntimeEnvironment.getApplication();

  private PlaylistStatus run(Intent intent) {
    Robolectric.buildIntentService(Audio584077_PlaylistManager.class, intent).create().handleIntent();
    return Audio584077_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
  }

  private PlaylistStatus load(String filename, long maxAgeMillis) {
    return run(new Intent(ACTION + "LOAD")
        .putExtra(Audio584077_PlaylistManager.EXTRA_FILENAME, filename)
        .putExtra(Audio584077_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis));
  }

  @Test
  public void expandsTheScreensTracksSavesAndLoadsThemBack() {
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
    builder.basePath = FOLDER;
    builder.ownerClassName = "com.midatec.aishwanahlabunda.Audio584077";
    Audio584077_PlaylistManager.setCurrentPlaylist(builder.build());

    assertEquals(PlaylistStatus.SAVED, run(new Intent(ACTION + "EXPAND")
        .putExtra(Audio584077_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio584077_track_files)
        .putExtra(Audio584077_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio584077_track_titles)
        .putExtra(Audio584077_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio584077_track_descriptions)
        .putExtra(Audio584077_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio584077_track_types)
        .putExtra(Audio584077_PlaylistManager.EXTRA_FILENAME, "expanded.json")
        .putExtra(Audio584077_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)));
    Audio584077_PlaylistManager.setCurrentPlaylist(null);

    assertEquals(PlaylistStatus.FRESH, load("expanded.json", 60000));
    Playlist p = Audio584077_PlaylistManager.getCurrentPlaylist();
    assertEquals("com.midatec.aishwanahlabunda.Audio584077", p.id);
    assertEquals(FOLDER, p.folder);
    assertEquals(4, p.size());
    assertEquals("Extra One", p.getItem(2).title);
    assertEquals("extra_two.wav", p.getItem(3).uri);
  }

  @Test
  public void loadReportsMissingAndStaleFiles() throws Exception {
    assertEquals(PlaylistStatus.NOT_FOUND, load("none.json", 60000));

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", FOLDER);
    new Playlist.PlaylistFile(expander.build()).save(context, "old.json");
    Thread.sleep(20);
    assertEquals(PlaylistStatus.STALE, load("old.json", 10));
    assertEquals(PlaylistStatus.FRESH, load("old.json", 0));
  }

  @Test
  public void aCancelBeforeTheLoadIsHandledEndsItCancelled() throws Exception {
    new Playlist.PlaylistFile(new Playlist.PlaylistExpander("id", FOLDER).build()).save(context, "saved.json");
    Audio584077_PlaylistManager.setCurrentPlaylist(null);
    IntentServiceController<Audio584077_PlaylistManager> manager = Robolectric.buildIntentService(
        Audio584077_PlaylistManager.class, new Intent(ACTION + "LOAD")
            .putExtra(Audio584077_PlaylistManager.EXTRA_FILENAME, "saved.json")).create();
    manager.get().onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
    manager.handleIntent();

    assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio584077_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    assertNull(Audio584077_PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void aFailedRefreshEndsInErrorExpandingAndStopsTheSpinner() throws Exception {
    Host host = new Host();
    Audio584077 screen = Robolectric.buildActivity(Audio584077.class).setup().get();
    host.run();
    MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    shadowOf(screen).clickMenuItem(R.id.refresh);
    assertTrue(refresh.isActionViewExpanded());

    // The list handed to the manager now keeps its playlist entry in a folder that lacks the file.
    Audio584077_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "nowhere").build());
    host.run();
    assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio584077_PlaylistManager.getStatus(host.app));
    assertFalse(refresh.isActionViewExpanded());
  }
}
