/*
 * Checks Playlist on its own: navigation under the repeat and shuffle modes, the id and item
 * comparisons, the PlaylistFile JSON round trip and its errors, and PlaylistExpander replacing
 * playlist-type entries with the tracks they list. list() passes the same uris as uris, titles and
 * descriptions, and gives every entry the type "asset", so each track's title equals its uri. The
 * expansion test serves M3U and PLS bodies from a local HttpServer on a port the system picks.
 */
package com.midatec.aishwanahlabunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  private static Playlist list(String id, String... uris) {
    String[] types = new String[uris.length];
    java.util.Arrays.fill(types, "asset");
    // Expanding only asset entries gives one item per uri, in order, with folder "folder".
    return new Playlist.PlaylistExpander(id, "folder").expand(uris, uris, uris, types).build();
  }

  private static Playlist abc() {
    return list("id", "a", "b", "c");
  }

  @Test
  public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
    Playlist p = abc();
    // A new list has no current track: the first next lands on index 0. previous from index 0 then
    // fails because repeat is off.
    assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
    assertEquals(0, p.getCurrentIndex());
    assertFalse(p.previous());
    p.setCurrentIndex(2);
    // From the last index with repeat off, next fails and the index stays at 2.
    assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
    assertEquals(2, p.getCurrentIndex());

    // ALL_TRACKS wraps both ways: next goes 2 to 0, and previous goes 0 to 2.
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
    assertEquals(0, p.getCurrentIndex());
    assertTrue(p.previous());
    assertEquals(2, p.getCurrentIndex());

    // ONE_TRACK holds the index only on AUTOMATIC advances. A MANUAL next still moves 1 to 2, then
    // fails at the end.
    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    p.setCurrentIndex(1);
    assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
    assertEquals(1, p.getCurrentIndex());
    assertTrue(p.next(Playlist.AdvanceType.MANUAL));
    assertEquals(2, p.getCurrentIndex());
    assertFalse(p.next(Playlist.AdvanceType.MANUAL));
  }

  @Test
  public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
    String[] uris = new String[20];
    for (int i = 0; i < uris.length; i++) {
      uris[i] = "t" + i;
    }
    Playlist p = list("id", uris);
    Playlist copy = list("id", uris);
    // hasSameQueue compares play order. The shuffled list still matches itself but no longer the
    // unshuffled copy.
    assertTrue(p.hasSameQueue(copy));
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    p.setCurrentIndex(5);
    p.shuffle();
    assertTrue(p.hasSameQueue(p));
    assertFalse(p.hasSameQueue(copy));

    Set<Integer> played = new HashSet<>();
    played.add(p.getCurrentIndex());
    // Walking MANUAL next to the end must visit every index once, counting the current one. So the
    // shuffled queue starts at index 5, and 19 previous steps lead back to it.
    while (p.next(Playlist.AdvanceType.MANUAL)) {
      assertTrue(played.add(p.getCurrentIndex()));
    }
    assertEquals(20, played.size());
    for (int i = 1; i < 20; i++) {
      assertTrue(p.previous());
    }
    assertEquals(5, p.getCurrentIndex());
  }

  @Test
  public void listsCompareByIdAndItems() {
    Playlist p = abc();
    // Same id with different items counts as the same list, and a different id with the same items
    // does not. isIdenticalTo also compares the items.
    assertTrue(p.isSameList(list("id", "x")));
    assertFalse(p.isIdenticalTo(list("id", "x")));
    assertTrue(p.isIdenticalTo(abc()));
    assertFalse(p.isSameList(list("other", "a", "b", "c")));
    assertFalse(p.isSameList(null));

    AudioItem renamed = p.getItem(1);
    renamed = new AudioItem(renamed.uri, "new title", renamed.description, renamed.contentType);
    // indexOf compares whole items, so a changed title gives -1. indexOfUri finds the track by uri
    // at 1.
    assertEquals(-1, p.indexOf(renamed));
    assertEquals(1, p.indexOfUri(renamed.uri));
    assertFalse(AudioItem.areSame(renamed, null));
  }

  @Test
  public void playlistFileRoundTripAndErrors() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
    expander.prefix = "pre";
    expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // The second entry is a stream with a null title. After loading, its contentType must be a
    // live stream, and the title must still be null.
    Playlist p = expander.expand(new String[] {"a.mp3", "http://h/s"}, new String[] {"A", null},
        new String[] {"d", "e"}, new String[] {"asset", "stream"}).build();
    // Taken before the save, so the file's timestamp must be at least this value.
    long before = System.currentTimeMillis();
    new Playlist.PlaylistFile(p).save(context, "p.json");

    Playlist.PlaylistFile file = new Playlist.PlaylistFile();
    file.load(context, "p.json");
    assertFalse(file.hasError() || file.isCancelled());
    assertTrue(file.timestamp >= before);
    Playlist loaded = file.getPlaylist(context);
    assertTrue(loaded.isIdenticalTo(p));
    assertEquals("folder", loaded.folder);
    assertEquals("pre", loaded.prefix);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    assertTrue(loaded.getItem(1).contentType.isLiveStream());
    assertNull(loaded.getItem(1).title);

    try {
      new Playlist.PlaylistFile().load(context, "missing.json");
      fail();
    } catch (FileNotFoundException expected) {
    }
    OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
    // A truncated JSON body. load must throw an IOException other than FileNotFoundException and
    // leave hasError true.
    out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
    out.close();
    file = new Playlist.PlaylistFile();
    try {
      file.load(context, "broken.json");
      fail();
    } catch (FileNotFoundException e) {
      fail();
    } catch (IOException expected) {
      assertTrue(file.hasError());
    }
  }

  @Test
  public void expandReplacesPlaylistTracksByTheirEntries() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The M3U mixes an #EXTINF title, a CRLF line end, a blank line and a comment. Only the two
    // uris become tracks, and the #EXTINF title goes to the uri after it.
    serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:-1,One\nhttp://h/one.mp3\r\n\n# note\ntwo.mp3\n");
    // PLS entries are ordered by their number, not their position: File1 comes before File2, and
    // Title1 names File1.
    serve(server, "/list.pls", "[playlist]\nFile2=http://h/s2\nTitle1=First\nFile1=http://h/s1\n");
    serve(server, "/empty.m3u", "#EXTM3U\n");
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
      Playlist p = expander.expand(new String[] {"a.mp3", base + "/list.m3u", base + "/list.pls"},
          new String[] {"A", "M", "P"}, new String[] {"d", "m", "p"},
          new String[] {"asset", "playlist", "playlist"}).build();
      assertFalse(expander.isRunning() || expander.isCancelled());
      // Three entries become five tracks: a.mp3, the M3U's two, then the PLS's two. Tracks from a
      // playlist keep the playlist's description, an http uri is cacheable, and the relative
      // two.mp3 becomes an untitled asset.
      assertEquals(5, p.size());
      assertEquals("a.mp3", p.getItem(0).uri);
      assertEquals("One", p.getItem(1).title);
      assertTrue(p.getItem(1).isCacheable());
      assertEquals("m", p.getItem(1).description);
      assertTrue(p.getItem(2).isAsset());
      assertNull(p.getItem(2).title);
      assertEquals("two.mp3", p.getItem(2).uri);
      assertEquals("http://h/s1", p.getItem(3).uri);
      assertEquals("First", p.getItem(3).title);
      assertEquals("http://h/s2", p.getItem(4).uri);
      assertEquals("folder", p.folder);

      // A playlist that cannot be fetched, or that lists no tracks, makes build() return null
      // without marking the expander cancelled.
      for (String bad : new String[] {"/missing.m3u", "/empty.m3u"}) {
        expander = new Playlist.PlaylistExpander("id", "folder");
        assertNull(expander.expand(new String[] {base + bad}, new String[] {"M"},
            new String[] {"m"}, new String[] {"playlist"}).build());
        assertFalse(expander.isCancelled());
      }
    } finally {
      server.stop(0);
    }
  }

  private static void serve(HttpServer server, String path, String body) {
    // Each context answers with status 200, the body's UTF-8 length and the body, then closes the
    // exchange.
    server.createContext(path, exchange -> {
      byte[] bytes = body.getBytes("UTF-8");
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
  }
}
