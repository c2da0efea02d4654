/*
 * Robolectric tests drive the Audio584077 screen's track-info action from start to finish. A
 * loopback HTTP server on a free port serves a status page, a playlist naming that server's stream
 * plus an asset is broadcast into the screen, and the lookup is started from a row's context menu.
 * The server's handler blocks on a one-shot latch, so a test can inspect or cancel the progress
 * dialog before any reply exists; showInfo releases the latch and then polls the task until it
 * finishes. JUnit builds a fresh instance per test, so every test gets its own server, latch and
 * activity.
 */
package com.midatec.aishwanahlabunda;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/** The Audio584077 screen's "Track info" for live streams (SHOUTcast 7.html) and asset files. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * The expected dialog text joins its lines with the platform separator, so the assertions build
   * their strings with it too.
   */
  private static final String NL = System.getProperty("line.separator");
  private final Host host = new Host();
  private final HttpServer server;
  /**
   * Every handler call waits on this count of 1; after the single countDown, all later requests
   * pass straight through.
   */
  private final CountDownLatch answer = new CountDownLatch(1);
  private ActivityController<Audio584077> controller;
  private Audio584077 screen;

  public TrackInfoTest() throws Exception {
    // Port 0 lets the system choose a free port, which serve later reads back from getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
  }

  @Before
  public void setUp() throws Exception {
    server.start();
    controller = Robolectric.buildActivity(Audio584077.class).setup();
    screen = controller.get();
    host.run();
  }

  @After
  public void tearDown() {
    // A delay of 0 closes the server at once, without waiting for exchanges still open.
    server.stop(0);
  }

  /** Serves body as the status page once `answer` is counted down; gives the stream's uri. */
  private String serve(String body) {
    // Blocking here keeps the lookup in flight, so its progress dialog stays up until the test
    // calls countDown.
    server.createContext("/7.html", exchange -> {
      try {
        answer.await();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      // The declared length is the UTF-8 byte count, which must match what is written.
      byte[] bytes = body.getBytes("UTF-8");
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    // Only /7.html has a handler; the returned uri matters for its host and port.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
  }

  /** Loads a list of a live stream and an asset into the screen, as its playlist manager does. */
  static void loadStreamList(Host host, Audio584077 screen, String uri) throws Exception {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
    expander.basePath = "Audio584077/playlist_1022905_591227_584077";
    // The four arrays run in parallel as uris, titles, descriptions and types, so row 0 is the
    // stream and row 1 is the asset.
    Audio584077_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] {uri, "first_song.wav"},
        new String[] {"Radio", "First Song"}, new String[] {"Live radio", ""}, new String[] {"stream", "asset"}).build());
    LocalBroadcastManager.getInstance(screen).sendBroadcast(
        new Intent("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.broadcast.PLAYLIST_LOADED"));
    host.run();
  }

  /** Opens a row's context menu. */
  static ContextMenuBuilder menu(Audio584077 screen, int position) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // The list binds no view holders until it is measured and laid out, and 2000 pixels of height
    // keeps rows 0 and 1 bound, so findViewHolderForAdapterPosition finds them.
    list.measure(0, 0);
    list.layout(0, 0, 480, 2000);
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
    return menu;
  }

  /** Picks the entry with the given title from a row's context menu. */
  static void choose(Audio584077 screen, int position, int title) {
    ContextMenuBuilder menu = menu(screen, position);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      // Matching is on the localized title, so every item with that title is selected.
      if (item.getTitle().toString().equals(screen.getString(title))) {
        screen.onContextItemSelected(item);
      }
    }
  }

  /** Waits for the lookup to finish and returns the last dialog shown. */
  private Dialog await(AsyncTask<?, ?, ?> task) throws Exception {
    // Polls at most 500 times at 10 ms, about five seconds, idling the main looper each time so
    // results posted there run; on timeout it returns whatever dialog is latest instead of
    // failing.
    for (int i = 0; (i < 500) && (task.getStatus() != AsyncTask.Status.FINISHED); i++) {
      Thread.sleep(10);
      shadowOf(getMainLooper()).idle();
    }
    // A last idle runs work posted after the task finished, such as showing the result dialog.
    shadowOf(getMainLooper()).idle();
    return ShadowDialog.getLatestDialog();
  }

  private Dialog showInfo(int position) throws Exception {
    choose(screen, position, R.string.audio_context_menu_track_info);
    // The task is read before the latch opens, so it is the lookup this menu choice started.
    AsyncTask<?, ?, ?> task = screen.pendingTask;
    answer.countDown();
    return await(task);
  }

  private static String text(Dialog dialog, int id) {
    View view = dialog.findViewById(id);
    // A hidden section yields null, so assertNull checks that it is not shown.
    return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : null;
  }

  @Test
  public void liveStreamShowsItsStatusPage() throws Exception {
    loadStreamList(host, screen, serve("<html><head></head><body>12,1,30,100,9,128,Band - Song, Live &amp; Loud</body></html>"));
    Dialog info = showInfo(0);
    // The six leading numbers map to listeners 12, online flag 1, peak 30, max 100, unique 9 and
    // bitrate 128; the rest stays whole despite its comma, and &amp; becomes &.
    assertEquals("Radio" + NL + NL + "Band - Song, Live & Loud", text(info, R.id.title_text));
    assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
        + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    assertEquals("Live radio", text(info, R.id.description_text));
  }

  @Test
  public void pageThatIsNoStatusPageGivesEmptyInfoAndIsRemembered() throws Exception {
    String uri = serve("<html><body>Stream not found</body></html>");
    loadStreamList(host, screen, uri);
    Dialog info = showInfo(0);
    assertEquals("Radio", text(info, R.id.title_text));
    assertNull(text(info, R.id.shoutcast_text));
    // The screen keeps the uri whose page was rejected.
    assertEquals(uri, screen.lastBadHtml);
  }

  @Test
  public void assetShowsTitleAndDescriptionOnly() throws Exception {
    // With no stream list loaded, row 0 is the screen's own first asset.
    Dialog info = showInfo(0);
    assertEquals("First Song", text(info, R.id.title_text));
    assertEquals("The first song of the playlist", text(info, R.id.description_text));
    assertNull(text(info, R.id.shoutcast_text));
    assertNull(text(info, R.id.artist_text));
  }

  @Test
  public void infoDialogOutlivesRecreation() throws Exception {
    showInfo(0);
    controller.recreate();
    host.run();
    // Android reopens the saved dialog 2 on the new screen; Robolectric's screens leave that out.
    controller.get().showDialog(2);
    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("First Song", text(info, R.id.title_text));
    assertEquals("The first song of the playlist", text(info, R.id.description_text));
  }

  @Test
  public void assetLookupRestoredBeforeTheListLoadsClosesItsProgress() throws Exception {
    // The lookup is still running when the screen is recreated.
    ShadowPausedAsyncTask.overrideExecutor(task -> { });
    choose(screen, 0, R.string.audio_context_menu_track_info);
    controller.recreate();
    // Android reopens the saved dialog 3 on the new screen, whose list the manager has not loaded yet.
    controller.get().showDialog(3);
    shadowOf(getMainLooper()).idle();
    // With no list loaded, the restored progress dialog is dismissed rather than left open.
    assertNull(shadowOf(controller.get()).getDialogById(3));
  }

  @Test
  public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
    loadStreamList(host, screen, serve("<html><body>not a status page</body></html>"));
    choose(screen, 0, R.string.audio_context_menu_track_info);
    AsyncTask<?, ?, ?> task = screen.pendingTask;
    // The server is still blocked on the latch, so the cancel arrives before any reply.
    ShadowDialog.getLatestDialog().cancel();
    shadowOf(getMainLooper()).idle();
    // Opening the latch lets the handler finish, so the task can reach FINISHED as a cancelled
    // task.
    answer.countDown();
    await(task);
    assertTrue(task.isCancelled());
    assertFalse(screen.showingTrackInfo);
    // The server returned a page that is no status page, yet a cancelled lookup records nothing.
    assertNull(screen.lastBadHtml);
  }
}
