/*
 * Drives the Audio584077 and Audio584061 screens through their views and menus, and checks that
 * what a screen shows matches what host.audioService reports. ShadowMediaPlayer hands every source
 * the same MediaInfo, a track of LENGTH milliseconds, so idling the main looper that long plays a
 * track to its end and fires its completion. The helpers that act on the screen call host.run()
 * afterwards, so the assertions see what the action set off. playFor only moves the looper clock.
 * Tests that open a second activity replace screen, and every helper acts on the latest one.
 */
package com.midatec.aishwanahlabunda;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Plays the screens' tracks through AudioService, as the screens show them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * Track length in milliseconds for every source. playFor(LENGTH) from the start of a track
   * reaches its end, which is how the repeat checks trigger the automatic advance.
   */
  private static final int LENGTH = 5000;
  /**
   * Zero preparation delay. The object is kept in a field so playerErrorIsShown can schedule an
   * error on the same MediaInfo that the provider returns for every source.
   */
  private final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
  private Host host;
  private Activity screen;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    // The provider ignores the source, so assets and streams alike get this length and any error
    // scheduled on media.
    ShadowMediaPlayer.setMediaInfoProvider(source -> media);
    screen = Robolectric.buildActivity(Audio584077.class).setup().get();
    // The screen loads and expands its list, then plays the first track by itself.
    host.run();
  }

  private void tapRow(int position) throws Exception {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // scrollToPosition followed by an idle makes the list bind a view for the row.
    // findViewHolderForAdapterPosition returns null for an unbound position, so the click on the
    // last row needs this.
    list.scrollToPosition(position);
    shadowOf(getMainLooper()).idle();
    list.findViewHolderForAdapterPosition(position).itemView.performClick();
    host.run();
  }

  private void click(int id) throws Exception {
    screen.findViewById(id).performClick();
    host.run();
  }

  /**
   * Runs the player's timed events and the screen's delayed callbacks, such as the time blink. It
   * does not call host.run().
   */
  private void playFor(int ms) {
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * The play and pause buttons are checked together, so a screen showing both, or neither, fails.
   */
  private void assertShows(String title, boolean playing) {
    assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void tappedRowPlays() throws Exception {
    tapRow(1);
    assertShows("Second Song", true);
    assertTrue(host.audioService.isPlaying());
    assertEquals("Second Song", host.audioService.getCurrentItem().title);
  }

  @Test
  public void nextPreviousAndRepeatAtTheEnd() throws Exception {
    click(R.id.next);
    assertShows("Second Song", true);
    click(R.id.prev);
    assertShows("First Song", true);

    // The expanded list ends with the M3U's two tracks; with repeat off the last one ends it all.
    int last = host.audioService.getPlaylist().size() - 1;
    // last is 3 for the four-row list. It is taken from the service so it follows the expanded
    // list's size.
    tapRow(last);
    assertShows("Extra Two", true);
    playFor(LENGTH);
    // With repeat off, the end of the last track stops the service and clears the title to an
    // empty string.
    assertShows("", false);
    assertTrue(host.audioService.isStopped());

    // Repeat: off, one track, all tracks.
    click(R.id.indicator_repeat);
    click(R.id.indicator_repeat);
    // Under all-tracks repeat, the end of the last track wraps to index 0, so First Song plays
    // again.
    tapRow(last);
    playFor(LENGTH);
    assertShows("First Song", true);
  }

  @Test
  public void pauseResumeAndStop() throws Exception {
    // Playing 1000 ms first lets the resume check require a position of at least 1000, rather than
    // a restart from zero.
    playFor(1000);
    click(R.id.pause);
    assertShows("First Song", false);
    assertTrue(host.audioService.isPaused());

    click(R.id.play);
    assertShows("First Song", true);
    assertTrue(host.audioService.getCurrentPosition() >= 1000);

    // Another row while paused plays that row.
    click(R.id.pause);
    tapRow(1);
    assertShows("Second Song", true);

    // Stop is an options-menu item, not a view, so it is clicked through the shadow and host.run()
    // is called by hand.
    shadowOf(screen).clickMenuItem(R.id.stop);
    host.run();
    assertShows("", false);
    assertTrue(host.audioService.isStopped());
  }

  @Test
  public void refreshWhilePausedResumesTheSameTrack() throws Exception {
    // Row 2 is the first track taken from the M3U. After the refresh, play must resume that track
    // from its position, and next must follow the reloaded order to row 3.
    tapRow(2);
    playFor(1000);
    click(R.id.pause);
    shadowOf(screen).clickMenuItem(R.id.refresh);
    host.run();

    click(R.id.play);
    assertShows("Extra One", true);
    assertTrue(host.audioService.getCurrentPosition() >= 1000);
    click(R.id.next);
    assertShows("Extra Two", true);
  }

  @Test
  public void timeBlinksOnlyWhilePausedOnAudio584061() throws Exception {
    screen = Robolectric.buildActivity(Audio584061.class).setup().get();
    host.run();
    tapRow(0);
    // While playing, all four samples are VISIBLE. Once paused, the samples must catch both phases
    // of the blink.
    assertEquals(Collections.singleton(View.VISIBLE), timeVisibilities());
    click(R.id.pause);
    assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), timeVisibilities());
  }

  @Test
  public void aNewAudio584061ScreenLeavesItsPlayingTrackAlone() throws Exception {
    screen = Robolectric.buildActivity(Audio584061.class).setup().get();
    host.run();
    tapRow(1);
    // A second Audio584061 screen opens while row 1 plays. It must show Evening Tone instead of
    // starting its own first track.
    screen = Robolectric.buildActivity(Audio584061.class).setup().get();
    host.run();
    assertShows("Evening Tone", true);
    assertEquals("Evening Tone", host.audioService.getCurrentItem().title);
  }

  /** The current time's visibility at each of four blink intervals. */
  private Set<Integer> timeVisibilities() {
    // Four samples 500 ms apart cover two seconds. The set keeps only distinct values, so the
    // result does not depend on which phase the blink starts in.
    Set<Integer> seen = new HashSet<>();
    for (int i = 0; i < 4; i++) {
      playFor(500);
      seen.add(screen.findViewById(R.id.time_current).getVisibility());
    }
    return seen;
  }

  @Test
  public void shareSendsWhatIsPlaying() throws Exception {
    tapRow(1);
    shadowOf(screen).clickMenuItem(R.id.share);
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("Listening to Second Song", sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void playerErrorIsShown() throws Exception {
    // The error fires 100 ms into playback, so playFor(200) passes it. The title then reports the
    // failure and the play button returns.
    media.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    tapRow(1);
    playFor(200);
    assertShows("Unable to play Second Song", false);
  }

  @Test
  public void reloadedListFollowsThePlayingTrack() throws Exception {
    tapRow(1);
    Playlist.PlaylistFile file = new Playlist.PlaylistFile();
    file.load(screen, "Audio584077_playlist.json");
    Playlist reloaded = file.getPlaylist(screen);

    // The list is reloaded from the saved file and handed to the service. The service must adopt
    // this very object and keep index 1, the row of the playing Second Song.
    AudioService.onPlaylistLoaded(reloaded);
    assertSame(reloaded, host.audioService.getPlaylist());
    assertEquals(1, reloaded.getCurrentIndex());
  }
}
