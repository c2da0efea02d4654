/*
 * Runs Audio584077_PlaylistManager, an IntentService, straight through Robolectric controllers,
 * and reads the outcome back from its static getStatus and getCurrentPlaylist. A request is an
 * intent whose action is ACTION plus LOAD, EXPAND or CANCEL, with the file name, age limit and
 * string-array resource ids as extras. The current playlist is set through static methods, so
 * tests set it, or clear it with null, before handling an intent. The later tests bring up a Host
 * and a screen to check that an expanded list reaches the playing AudioService and the screen's
 * rows.
 */
package com.midatec.aishwanahlabunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Prefix of the manager's actions. The verb is appended, as in ACTION + "LOAD".
   */
  private static final String ACTION = "com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.action.";
  /**
   * Asset folder of the screen's tracks. It is used as the expansion's base path and as the folder
   * of the lists these tests save.
   */
  private static final String FOLDER = "Audio584077/playlist_1022905_591227_584077";

  private final Context context = RuntimeEnvironment.getApplication();

  private PlaylistStatus run(Intent intent) {
    // handleIntent passes the construction intent to onHandleIntent on the calling thread, so the
    // status read next is the one that intent left.
    Robolectric.buildIntentService(Audio584077_PlaylistManager.class, intent).create().handleIntent();
    return Audio584077_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
  }

  /**
   * The same file is STALE or FRESH depending on maxAgeMillis. A file over 20 ms old is STALE with
   * 10 but FRESH with 0.
   */
  private PlaylistStatus load(String filename, long maxAgeMillis) {
    return run(new Intent(ACTION + "LOAD")
        .putExtra(Audio584077_PlaylistManager.EXTRA_FILENAME, filename)
        .putExtra(Audio584077_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis));
  }

  /** The screen's list before expansion, as the manager's current playlist. */
  private Playlist screensList() {
    // Builds the unexpanded list from the screen's four resource arrays. basePath and
    // ownerClassName become the list's folder and id, as the first test asserts after a save and
    // load.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
    builder.basePath = FOLDER;
    builder.ownerClassName = "com.midatec.aishwanahlabunda.Audio584077";
    Playlist list = builder.fromResources(context, R.array.Audio584077_track_files, R.array.Audio584077_track_titles,
        R.array.Audio584077_track_descriptions, R.array.Audio584077_track_types).build();
    // Installed as the manager's current list, which the EXPAND requests in these tests work from.
    Audio584077_PlaylistManager.setCurrentPlaylist(list);
    return list;
  }

  private static Intent expand() {
    // Names the four arrays by resource id. Callers add the file name and save flag when they want
    // the result written.
    return new Intent(ACTION + "EXPAND")
        .putExtra(Audio584077_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio584077_track_files)
        .putExtra(Audio584077_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio584077_track_titles)
        .putExtra(Audio584077_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio584077_track_descriptions)
        .putExtra(Audio584077_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio584077_track_types);
  }

  @Test
  public void expandsTheScreensTracksSavesAndLoadsThemBack() {
    screensList();

    // With EXTRA_SAVE_AFTER_EXPANDING set, the run must end with SAVED.
    assertEquals(PlaylistStatus.SAVED, run(expand()
        .putExtra(Audio584077_PlaylistManager.EXTRA_FILENAME, "expanded.json")
        .putExtra(Audio584077_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)));
    // Cleared so the assertions below see only what LOAD read back from expanded.json.
    Audio584077_PlaylistManager.setCurrentPlaylist(null);

    assertEquals(PlaylistStatus.FRESH, load("expanded.json", 60000));
    Playlist p = Audio584077_PlaylistManager.getCurrentPlaylist();
    assertEquals("com.midatec.aishwanahlabunda.Audio584077", p.id);
    assertEquals(FOLDER, p.folder);
    // Four rows: the two asset tracks, then the M3U's two entries in place of the playlist track.
    // That makes index 3 extra_two.wav.
    assertEquals(4, p.size());
    assertEquals("Extra One", p.getItem(2).title);
    assertEquals("extra_two.wav", p.getItem(3).uri);
  }

  @Test
  public void expandHandsTheExpandedListToThePlayingService() throws Exception {
    Host host = new Host();
    host.audioService.setPlaylist(screensList());
    // The service starts playing index 1 of the unexpanded list, so the expansion must keep Second
    // Song as current.
    host.audioService.onStartCommand(new Intent(host.audioService.getPlayAction())
        .putExtra("com.midatec.aishwanahlabunda.extra.TRACK_INDEX", 1), 0, 1);

    // No screen is listening, as when the refreshed screen has gone to the background: the manager's own call counts.
    Robolectric.buildIntentService(Audio584077_PlaylistManager.class).create().get().onHandleIntent(expand());
    Playlist expanded = Audio584077_PlaylistManager.getCurrentPlaylist();
    // assertSame: the service must hold the manager's own object.
    assertSame(expanded, host.audioService.getPlaylist());
    assertEquals(1, expanded.getCurrentIndex());
  }

  @Test
  public void loadReportsMissingAndStaleFiles() throws Exception {
    assertEquals(PlaylistStatus.NOT_FOUND, load("none.json", 60000));

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", FOLDER);
    new Playlist.PlaylistFile(expander.build()).save(context, "old.json");
    // The 20 ms sleep makes old.json older than the 10 ms limit, so it is STALE. The same file
    // under a limit of 0 is FRESH.
    Thread.sleep(20);
    assertEquals(PlaylistStatus.STALE, load("old.json", 10));
    assertEquals(PlaylistStatus.FRESH, load("old.json", 0));
  }

  @Test
  public void aCancelBeforeTheLoadIsHandledEndsItCancelled() throws Exception {
    new Playlist.PlaylistFile(new Playlist.PlaylistExpander("id", FOLDER).build()).save(context, "saved.json");
    // Cleared so that the assertNull below proves LOAD installed nothing.
    Audio584077_PlaylistManager.setCurrentPlaylist(null);
    IntentServiceController<Audio584077_PlaylistManager> manager = Robolectric.buildIntentService(
        Audio584077_PlaylistManager.class, new Intent(ACTION + "LOAD")
            .putExtra(Audio584077_PlaylistManager.EXTRA_FILENAME, "saved.json")).create();
    // CANCEL is delivered through onStartCommand while the LOAD is still unhandled. Handling LOAD
    // afterwards must end in CANCELLED_LOADING.
    manager.get().onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
    manager.handleIntent();

    assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio584077_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    assertNull(Audio584077_PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void aCancelBeforeTheExpandIsHandledEndsItCancelledOnAudio584061() {
    // The same check on the Audio584061 manager, which has its own action prefix and status. A
    // current list is set so EXPAND has something to work on.
    Audio584061_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", FOLDER).build());
    IntentServiceController<Audio584061_PlaylistManager> manager = Robolectric.buildIntentService(
        Audio584061_PlaylistManager.class,
        new Intent("com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.action.EXPAND")).create();
    manager.get().onStartCommand(new Intent("com.midatec.aishwanahlabunda.Audio584061.PlaylistManager.action.CANCEL"), 0, 1);
    manager.handleIntent();

    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio584061_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
  }

  @Test
  public void aScreenRecreatedWhileTheManagerExpandsShowsTheManagersList() throws Exception {
    Host host = new Host();
    ActivityController<Audio584077> screen = Robolectric.buildActivity(Audio584077.class).setup();
    host.run();
    // The manager is still expanding on its worker thread when the screen is recreated.
    host.app.getSharedPreferences("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager", 0).edit()
        .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
    // Before recreating, EXPANDING is written straight into the manager's preferences under
    // STATUS. The new activity must then take its four rows from the manager's current list.
    screen.recreate();
    RecyclerView.Adapter<?> rows = ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
    // A missing adapter counts as 0 rows, so it fails as a wrong count.
    assertEquals(4, (rows == null) ? 0 : rows.getItemCount());
  }

  @Test
  public void aFailedRefreshEndsInErrorExpandingAndStopsTheSpinner() throws Exception {
    Host host = new Host();
    Audio584077 screen = Robolectric.buildActivity(Audio584077.class).setup().get();
    host.run();
    MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    shadowOf(screen).clickMenuItem(R.id.refresh);
    // The refresh item's expanded action view is the spinner. It must collapse once the status
    // ends in ERROR_EXPANDING.
    assertTrue(refresh.isActionViewExpanded());

    // The list handed to the manager now keeps its playlist entry in a folder that lacks the file.
    Audio584077_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "nowhere").build());
    // The refresh's work runs here, after the swap, so the expansion meets the folder that lacks
    // the file.
    host.run();
    assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio584077_PlaylistManager.getStatus(host.app));
    assertFalse(refresh.isActionViewExpanded());
  }
}
