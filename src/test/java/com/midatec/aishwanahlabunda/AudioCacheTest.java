package com.midatec.aishwanahlabunda;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The cache service with its downloader, deleter, saver and loader, against a track server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * Prefix shared by the service's action, extra and broadcast names used below.
   */
  private static final String P = "com.midatec.aishwanahlabunda.";
  private static final byte[] TRACK = new byte[20000];

  private final Application app = RuntimeEnvironment.getApplication();
  private final CountDownLatch halfSent = new CountDownLatch(1);
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer server;
  private String accept;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    // Byte 7 is set so the served track differs from a zero-filled array of the same length.
    TRACK[7] = 7;
    // Port 0 lets the system pick a free port; url() reads the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serve("/a.mp3", 200, "audio/mpeg", false);
    serve("/b.mp3", 200, "audio/mpeg", false);
    serve("/slow.mp3", 200, "audio/mpeg", true);
    // Same status as the tracks but an HTML content type, so a refusal here can only come from the
    // type.
    serve("/page.mp3", 200, "text/html; charset=utf-8", false);
    serve("/gone.mp3", 500, "audio/mpeg", false);
    server.start();
    // The service is only created, never bound or started by the system; each test drives it
    // through onStartCommand and direct calls.
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
  }

  @After
  public void tearDown() {
    // Counting down first lets a slow reply still waiting on the latch finish its handler.
    release.countDown();
    server.stop(0);
    cache.onDestroy();
  }

  @Test
  public void downloadKeepsTheTrackAndStartsItsPlayback() throws Exception {
    List<Intent> downloaded = broadcasts(P + "AudioCache.broadcast.DOWNLOADED");
    PendingIntent play = PendingIntent.getService(app, 1,
        new Intent(P + "audio.action.PLAY", null, app, AudioService.class), 0);
    String uri = url("/a.mp3");
    // AUTOPLAY with a PendingIntent for the PLAY action leads to playback after the download.
    // run() returns that started AudioService intent, because AudioService is not an
    // IntentService.
    cache.onStartCommand(request("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true)
        .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
    Intent started = run();

    CacheItem item = cache.getCacheItem(uri);
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
    assertTrue(item.downloaded);
    assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getCachePath(uri)).toPath()));
    // accept holds the Accept header of the latest request the server saw, here the download's.
    assertEquals("audio/*", accept);
    assertEquals(uri, downloaded.get(0).getStringExtra(P + "extra.FROM_URI"));
    assertEquals(P + "audio.action.PLAY", started.getAction());
  }

  @Test
  public void trackAlreadyInCacheLeavesNoDownloadRunning() throws Exception {
    List<Intent> already = broadcasts(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
    List<Intent> saved = broadcasts(P + "AudioCache.broadcast.SAVED");
    cache.setCacheFilename("test.dat");
    // The first pass downloads the track and the second finds it cached, which accounts for the
    // single ALREADY_IN_CACHE broadcast.
    for (int i = 0; i < 2; i++) {
      cache.onStartCommand(request("DOWNLOAD", url("/a.mp3")), 0, 1);
      run();
    }
    assertEquals(1, already.size());
    assertTrue(shadowOf(cache).isForegroundStopped());

    // The save waits for no download to be running, so it follows the next new track's download.
    saved.clear();
    cache.onStartCommand(request("DOWNLOAD", url("/b.mp3")), 0, 1);
    run();
    assertTrue(cache.getCacheItem(url("/b.mp3")).downloaded);
    assertEquals(1, saved.size());
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void refusedOrFailedDownloadEndsInErrorWithoutFile() throws Exception {
    // Both a track served as text/html and a 500 reply must end in ERROR; the path serves as the
    // assertion message.
    for (String path : new String[] {"/page.mp3", "/gone.mp3"}) {
      String uri = url(path);
      cache.onStartCommand(request("DOWNLOAD", uri), 0, 1);
      run();
      assertEquals(path, CacheItem.CacheStatus.ERROR, cache.getCacheItem(uri).status);
      assertFalse(path, new File(cache.getCachePath(uri)).exists());
    }
    // Neither case may leave a partial file in the cache directory.
    assertEquals(0, new File(AudioCacheMap.directory).list().length);
  }

  @Test
  public void cancelStopsTheRunningDownload() throws Exception {
    String uri = url("/slow.mp3");
    cache.onStartCommand(request("DOWNLOAD", uri), 0, 1);
    // The download intent is taken off the queue and run on its own thread, because the slow reply
    // blocks it halfway and would block run() too.
    final Intent download = shadowOf(app).getNextStartedService();
    final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
    Thread thread = new Thread(() -> downloader.onHandleIntent(download));
    thread.start();
    // Waiting here makes sure the cancel arrives while the transfer is half done.
    halfSent.await();
    cache.cancelDownload(uri);
    run();
    // The server is released only after the cancel has been processed. Joining the thread and
    // idling the looper then handle whatever the finished downloader queued before the asserts.
    release.countDown();
    thread.join();
    shadowOf(getMainLooper()).idle();

    assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(uri).status);
    assertEquals(0, new File(AudioCacheMap.directory).list().length);
  }

  @Test
  public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
    String uri = url("/a.mp3");
    cache.onStartCommand(request("DOWNLOAD", uri), 0, 1);
    run();
    File file = new File(cache.getCachePath(uri));
    // From here on, every AsyncTask runs at once on the calling thread, so any task the delete
    // starts is finished when run() returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    cache.onStartCommand(request("DELETE", uri), 0, 1);
    run();

    assertFalse(file.exists());
    assertFalse(cache.getCacheItem(uri).downloaded);
    // A deleted track goes back to READY rather than staying DOWNLOADED.
    assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(uri).status);
  }

  @Test
  public void savedCacheLoadsIntoANewService() throws Exception {
    String uri = url("/a.mp3");
    cache.onStartCommand(request("DOWNLOAD", uri), 0, 1);
    run();
    cache.setPlaybackPosition(uri, 1234);
    cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "test.dat"), 0, 1);
    run();
    // Destroying the service and clearing the in-memory map for test.dat makes the new service
    // read the file instead of reusing the map.
    cache.onDestroy();
    AudioCacheService.putCacheMap("test.dat", null);

    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    cache.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "test.dat"), 0, 1);
    run();
    // A file that is not in use is only loaded and registered; choosing it puts its map in use
    cache.setCacheFilename("test.dat");

    CacheItem item = cache.getCacheItem(uri);
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
    assertTrue(item.downloaded);
    // The 1234 comes back from the file, so the position is saved with the item.
    assertEquals(1234, item.position);
    assertTrue(new File(cache.getCachePath(uri)).exists());
  }

  @Test
  public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
    List<Intent> saved = broadcasts(P + "AudioCache.broadcast.SAVED");
    String uri = url("/a.mp3");
    cache.setCacheFilename("test.dat");
    cache.setStatus(uri, CacheItem.CacheStatus.READY);
    run();
    cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
    // The saver writes the file; its SAVED broadcast waits on the main looper while the status changes.
    Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
    Thread.sleep(5);
    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
    run();
    // ONLY_IF_CHANGED saves only when something is unsaved, so a second SAVED broadcast shows that
    // the change made during the first save counted as unsaved.
    cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
    run();
    assertEquals(2, saved.size());
  }

  @Test
  public void screenSyncMarksATrackWithoutItsFileAsNotDownloaded() throws Exception {
    // The screen loads a saved list of an asset (played first) and two remote tracks the cache holds as downloaded.
    String kept = url("/kept.mp3");
    String gone = url("/gone.mp3");
    Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(Audio584077.class.getName(),
        "Audio584077/playlist_1022905_591227_584077");
    // The four arrays run in parallel, one entry per track.
    list.expand(new String[] {"first_song.wav", kept, gone}, new String[] {"A", "K", "G"}, new String[] {"", "", ""},
        new String[] {"asset", "remote", "remote"});
    new Playlist.PlaylistFile(list.build()).save(app, "Audio584077_playlist.json");
    Host host = new Host();
    ActivityController<Audio584077> screen = Robolectric.buildActivity(Audio584077.class).setup();
    host.run();
    AudioCacheService service = host.cacheService;
    for (String uri : new String[] {kept, gone}) {
      service.setDownloaded(uri, true);
      service.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
      // File names are the last path segment, so kept maps to kept.mp3, and gone to gone.mp3,
      // which is never created.
      service.getCacheItem(uri).fileName = uri.substring(uri.lastIndexOf('/') + 1);
    }
    File file = new File(AudioCacheMap.directory, "kept.mp3");
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    // On Wi-Fi only the missing file decides; the screen syncs again when it binds the cache on its next start.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // With the executor overridden, the sync started by the restart finishes within this call and
    // the idle below.
    screen.stop().start();
    shadowOf(getMainLooper()).idle();

    assertTrue(service.getCacheItem(kept).downloaded);
    assertFalse(service.getCacheItem(gone).downloaded);
  }

  /** Serves TRACK (or an HTML page for text/html); a slow answer waits for release halfway. */
  private void serve(String path, int code, String type, boolean slow) {
    server.createContext(path, exchange -> {
      // Recorded on every request, so it keeps the Accept header of the latest one.
      accept = exchange.getRequestHeaders().getFirst("Accept");
      byte[] body = type.startsWith("text/html") ? "<html></html>".getBytes() : TRACK;
      exchange.getResponseHeaders().set("Content-Type", type);
      // The fixed length goes out in the headers, so a slow reply announces 20,000 bytes although
      // only 10,000 arrive before the pause.
      exchange.sendResponseHeaders(code, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // For a slow reply, half is 10,000 of the 20,000 bytes; otherwise it is 0 and the whole
        // body is written in one call.
        int half = slow ? body.length / 2 : 0;
        if (slow) {
          out.write(body, 0, half);
          // Flushing pushes the first half to the client before the handler blocks on release.
          out.flush();
          halfSent.countDown();
          release.await();
        }
        out.write(body, half, body.length - half);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    });
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private Intent request(String action, String uri) {
    // Each request names an AudioCache action and carries the track uri in FROM_URI.
    return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
        .putExtra(P + "extra.FROM_URI", uri);
  }

  private List<Intent> broadcasts(String action) {
    final List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter(action);
    // IntentFilter matching requires every category of an intent to appear in the filter, and
    // senders may add CATEGORY_DEFAULT, as SetRingtoneService does.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // This runs on the main looper, so the list fills only when the looper is idled.
        received.add(intent);
      }
    }, filter);
    return received;
  }

  /**
   * Does the host's part: runs each started IntentService with its intent, idling the main looper between; returns the
   * first other started intent, or null.
   */
  private Intent run() throws ClassNotFoundException {
    // Idling first delivers broadcasts and main-thread work queued by the test's own calls.
    shadowOf(getMainLooper()).idle();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      // The first intent for a service that is not an IntentService ends the loop and is returned;
      // any intents after it stay queued.
      if (!IntentService.class.isAssignableFrom(type)) {
        return intent;
      }
      // Each IntentService gets a fresh instance that handles the intent synchronously and is then
      // destroyed. Idling next lets its broadcasts arrive before the next intent runs.
      Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
      shadowOf(getMainLooper()).idle();
    }
    return null;
  }
}
