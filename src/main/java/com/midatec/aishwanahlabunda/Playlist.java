/*
 * Keeps an ordered list of AudioItems with a current index and moves through it with next and
 * previous, either in index order or in a shuffled order made on demand, while honouring the
 * repeat mode. PlaylistExpander collects tracks from resource arrays, or from M3U and PLS
 * playlists read as assets or over HTTP, and build() copies its fields into a new Playlist.
 * PlaylistFile writes a Playlist as JSON to the app's private files and reads it back. Both
 * helpers track their progress in a volatile state that another thread may set to CANCELLED, and
 * their synchronized finish never overwrites that.
 */
package com.midatec.aishwanahlabunda;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of a screen with a current index (-1 = none), a play order and repeat mode. Built by
 * a PlaylistExpander, stored and read back by a PlaylistFile.
 */
public class Playlist {

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ExpandMode { AUTOMATIC }

  /** MANUAL: the user asked for the next track; AUTOMATIC: the current track has ended. */
  public enum AdvanceType { MANUAL, AUTOMATIC }

  /** The owner screen's class name: playlists with the same id are the same list. */
  public String id;
  /** The name is the playlist's asset folder, so an expansion keeps it (see PlaylistExpander). */
  public String name;
  public String title;
  public String author;
  public String description;
  public String artwork;
  public String prefix;
  public String suffix;
  public String fileDelimiter;
  public String fileSuffix;
  /** Asset folder: an asset track is at folder + "/" + uri. */
  public String folder;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public AudioService.State state = AudioService.State.Stopped;

  private final List<AudioItem> items = new ArrayList<>();
  /**
   * -1 means no current track; setCurrentIndex stores any value, and getCurrentItem then gives
   * null for one that is out of range.
   */
  private int currentIndex = -1;
  /** Item indexes in shuffled play order; made by shuffle(). */
  private int[] order;

  Playlist() {
  }

  public int size() {
    return items.size();
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isValidIndex(int index) {
    return (index >= 0) && (index < items.size());
  }

  public boolean isCurrentIndex(int index) {
    return isValidIndex(index) && (index == currentIndex);
  }

  /**
   * Compares with AudioItem.isSameItem and returns the first match, or -1.
   */
  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameItem(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      // A null uri never matches, so it gives -1.
      if ((uri != null) && uri.equals(items.get(i).uri)) {
        return i;
      }
    }
    return -1;
  }

  /** The cache's key for the track's playback position. */
  public String getItemKey(int index) {
    // Unlike getItem, an out-of-range index here throws IndexOutOfBoundsException from List.get.
    return items.get(index).uri;
  }

  public boolean isSameList(Playlist other) {
    // Two lists match when they are the same object or share a non-null id; a list whose id is
    // null matches only itself.
    return (other != null) && ((other == this) || ((id != null) && id.equals(other.id)));
  }

  /** The same list with the same tracks in the same order. */
  public boolean isIdenticalTo(Playlist other) {
    // The sizes are checked first so the loop can index both lists safely.
    if (!isSameList(other) || (other.size() != size())) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  /** The same tracks, shuffled into the same play order. */
  public boolean hasSameQueue(Playlist other) {
    // Arrays.equals treats two null orders as equal, so two identical lists that were never
    // shuffled have the same queue.
    return isIdenticalTo(other) && Arrays.equals(order, other.order);
  }

  /** Makes a new random play order that starts with the current track. */
  public void shuffle() {
    // Example: four tracks with current index 2 give rest [0, 1, 3], which is shuffled to, say,
    // [3, 0, 1], giving the order [2, 3, 0, 1].
    List<Integer> rest = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      if (i != currentIndex) {
        rest.add(i);
      }
    }
    Collections.shuffle(rest);
    // With no valid current track, every index is shuffled and none is put first.
    if (isValidIndex(currentIndex)) {
      rest.add(0, currentIndex);
    }
    order = new int[rest.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = rest.get(i);
    }
  }

  /**
   * Moves to the next track of the play order. ONE_TRACK keeps the track when it has ended, but
   * a MANUAL advance moves on. At the end of the order ALL_TRACKS starts over; otherwise this
   * returns false and the index stays.
   */
  public boolean next(AdvanceType type) {
    if (items.isEmpty()) {
      return false;
    }
    // Repeating one track holds only when there is a current track; with none, even ONE_TRACK
    // moves to the first track.
    if ((repeatMode == RepeatMode.ONE_TRACK) && (type != AdvanceType.MANUAL) && isValidIndex(currentIndex)) {
      return true;
    }
    // Works in play-order positions, not item indexes. With three tracks, order [1, 0, 2] and
    // current track 0, the position is 1, so the next position is 2 and itemAt gives track 2.
    // Playing sequentially from track 2, position 3 is past the end.
    int position = isValidIndex(currentIndex) ? (positionOf(currentIndex) + 1) : 0;
    if (position >= items.size()) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      position = 0;
    }
    currentIndex = itemAt(position);
    return true;
  }

  /**
   * Moves to the previous track of the play order; from no track to the first. At the start
   * ALL_TRACKS goes to the last track; otherwise this returns false and the index stays.
   */
  public boolean previous() {
    if (items.isEmpty()) {
      return false;
    }
    // With no current track the start is position 0, the first track of the play order, rather
    // than a wrap to the end.
    int position = isValidIndex(currentIndex) ? (positionOf(currentIndex) - 1) : 0;
    if (position < 0) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      // Under ALL_TRACKS the wrap lands on the last play-order position, for example track 2 of
      // the order [1, 0, 2].
      position = items.size() - 1;
    }
    currentIndex = itemAt(position);
    return true;
  }

  private boolean shuffled() {
    if (shuffleMode != ShuffleMode.SHUFFLE) {
      return false;
    }
    // A missing order, or one whose length differs from the track count, is rebuilt here, so a
    // list that changed size gets a fresh order.
    if ((order == null) || (order.length != items.size())) {
      shuffle();
    }
    return true;
  }

  /**
   * In sequential mode, and for an index not found in the order, the position is the item index
   * itself.
   */
  private int positionOf(int index) {
    if (shuffled()) {
      for (int i = 0; i < order.length; i++) {
        if (order[i] == index) {
          return i;
        }
      }
    }
    return index;
  }

  private int itemAt(int position) {
    // position must lie in 0..size-1; next and previous keep it in that range before calling.
    return shuffled() ? order[position] : position;
  }

  public static boolean isLoggingEnabled() {
    return false;
  }

  /** True when a track type is "playlist", i.e. the list has to be expanded. */
  public static boolean isExpandable(Context context, int typesRes, int filesRes) {
    // Asks AudioItem.ContentType.fromType about each string of the types array; the first PLAYLIST
    // ends the search.
    for (String type : context.getResources().getStringArray(typesRes)) {
      if (AudioItem.ContentType.fromType(type) == AudioItem.ContentType.PLAYLIST) {
        return true;
      }
    }
    return false;
  }

  /** Reads the stream as UTF-8 text and closes it. */
  static String readText(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      // The whole stream is buffered before it is decoded, so multibyte characters split across
      // 8192-byte chunks still decode correctly.
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      return out.toString("UTF-8");
    } finally {
      // The stream is closed even when reading fails.
      in.close();
    }
  }

  /** A playlist saved as JSON in the app's private files, with the time it was saved. */
  public static class PlaylistFile {

    public enum PlaylistFileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /** Set to CANCELLED from another thread. */
    public volatile PlaylistFileState state = PlaylistFileState.PENDING;
    /** When the file was saved (epoch ms). */
    public long timestamp;
    private Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isRunning() {
      return state == PlaylistFileState.RUNNING;
    }

    public boolean isPending() {
      return state == PlaylistFileState.PENDING;
    }

    public boolean isCancelled() {
      return state == PlaylistFileState.CANCELLED;
    }

    public boolean hasError() {
      return state == PlaylistFileState.FAILED;
    }

    /**
     * Returns the playlist given to the constructor or read by the last load; this is null for a
     * file made without one and not yet loaded.
     */
    public Playlist getPlaylist(Context context) {
      return playlist;
    }

    public void save(Context context, String filename) throws IOException {
      // On success, finish() turns RUNNING into DONE but leaves a CANCELLED state set meanwhile by
      // another thread; an error always leaves FAILED.
      state = PlaylistFileState.RUNNING;
      try {
        // The timestamp is taken before writing and stored in the JSON, so load gives back the
        // same value.
        timestamp = System.currentTimeMillis();
        JSONObject json = toJson(playlist).put("timestamp", timestamp);
        // MODE_PRIVATE replaces any existing file of that name.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
          out.write(json.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
      } catch (JSONException e) {
        // JSON errors are wrapped so callers only see IOException, and failed() marks the state
        // before the throw.
        throw failed(new IOException(e));
      } catch (IOException e) {
        throw failed(e);
      }
      finish();
    }

    /** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
    public void load(Context context, String filename) throws IOException {
      state = PlaylistFileState.RUNNING;
      try {
        // openFileInput throws FileNotFoundException for a missing file; it is an IOException, so
        // it also sets FAILED.
        JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
        // A file without "timestamp" fails with a JSONException, which is wrapped as an
        // IOException.
        timestamp = json.getLong("timestamp");
        playlist = fromJson(json);
      } catch (JSONException e) {
        throw failed(new IOException(e));
      } catch (IOException e) {
        throw failed(e);
      }
      finish();
    }

    private synchronized void finish() {
      if (state == PlaylistFileState.RUNNING) {
        state = PlaylistFileState.DONE;
      }
    }

    private IOException failed(IOException e) {
      state = PlaylistFileState.FAILED;
      return e;
    }

    /**
     * Only these fields are stored. The current index, play order and state are not, so a loaded
     * list starts at index -1 and Stopped, and gets a new order the first time it is used
     * shuffled.
     */
    private static JSONObject toJson(Playlist p) throws JSONException {
      JSONArray items = new JSONArray();
      for (AudioItem item : p.items) {
        // org.json's put drops a key whose value is null, so null fields are left out, and
        // fromJson's optString gives null for them again.
        items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
            .put("description", item.description).put("album", item.album).put("artist", item.artist)
            .put("year", item.year).put("type", item.contentType.name()));
      }
      return new JSONObject().put("id", p.id).put("name", p.name).put("title", p.title)
          .put("author", p.author).put("description", p.description).put("artwork", p.artwork)
          .put("prefix", p.prefix).put("suffix", p.suffix).put("fileDelimiter", p.fileDelimiter)
          .put("fileSuffix", p.fileSuffix).put("folder", p.folder)
          .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
          .put("items", items);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
      Playlist p = new Playlist();
      p.id = json.optString("id", null);
      p.name = json.optString("name", null);
      p.title = json.optString("title", null);
      p.author = json.optString("author", null);
      p.description = json.optString("description", null);
      p.artwork = json.optString("artwork", null);
      p.prefix = json.optString("prefix", null);
      p.suffix = json.optString("suffix", null);
      p.fileDelimiter = json.optString("fileDelimiter", null);
      p.fileSuffix = json.optString("fileSuffix", null);
      p.folder = json.optString("folder", null);
      // Unlike the strings, the two modes and each track's type must be present, or getString
      // throws a JSONException.
      p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      JSONArray items = json.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject o = items.getJSONObject(i);
        AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
            o.optString("description", null), AudioItem.ContentType.valueOf(o.getString("type")));
        item.album = o.optString("album", null);
        item.artist = o.optString("artist", null);
        item.year = o.optString("year", null);
        p.items.add(item);
      }
      return p;
    }
  }

  /**
   * Builds a Playlist. The screens use (Context) and fromResources; the managers use (id, name)
   * and expand, which replaces each "playlist" track by the tracks of that M3U or PLS file.
   */
  public static class PlaylistExpander {

    private enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * Matches lines such as "File2=song.mp3" or "title2=Name" in any case; group 1 is the key,
     * group 2 the entry number and group 3 the value.
     */
    private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

    /** For asset playlists when a manager expands: it passes no Context. */
    private static Context appContext;

    public String title;
    public String author;
    public String description;
    public String artwork;
    public String prefix;
    public String suffix;
    public String fileDelimiter;
    public String fileSuffix;
    /** Asset folder of the tracks; becomes the playlist's folder and name. */
    public String basePath;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Becomes the playlist's id. */
    public String ownerClassName;

    private final List<AudioItem> items = new ArrayList<>();
    private volatile ExpanderState state = ExpanderState.PENDING;

    public PlaylistExpander(Context context) {
      // Stores the application context in the static appContext, which read() uses for assets,
      // including in expanders built later with (id, name).
      appContext = context.getApplicationContext();
    }

    /** For a playlist's id and name (its folder). */
    public PlaylistExpander(String id, String name) {
      // This constructor leaves appContext as it is, so asset playlists rely on an earlier Context
      // construction.
      ownerClassName = id;
      basePath = name;
    }

    public boolean isRunning() {
      return state == ExpanderState.RUNNING;
    }

    public boolean isPending() {
      return state == ExpanderState.PENDING;
    }

    public boolean isCancelled() {
      return state == ExpanderState.CANCELLED;
    }

    public synchronized void cancel() {
      // expand checks the state before each track, so a cancel takes effect between tracks and
      // makes build() give null.
      state = ExpanderState.CANCELLED;
    }

    /** Adds the tracks of the four arrays as they are. */
    public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
      // Each array is indexed by the file's position, so the other three must be at least as long
      // as the files array.
      Resources resources = context.getResources();
      String[] fileArray = resources.getStringArray(files);
      String[] titleArray = resources.getStringArray(titles);
      String[] descriptionArray = resources.getStringArray(descriptions);
      String[] typeArray = resources.getStringArray(types);
      // The state stays PENDING here, and build() accepts that.
      for (int i = 0; i < fileArray.length; i++) {
        items.add(new AudioItem(fileArray[i], titleArray[i], descriptionArray[i],
            AudioItem.ContentType.fromType(typeArray[i])));
      }
      return this;
    }

    /**
     * Adds the tracks, reading each "playlist" track (a URL, or an asset under basePath) and adding
     * its entries instead: URLs as remote files, other entries as assets under basePath. A playlist
     * that can't be read or has no entries fails the expansion, and build() then gives null.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      // The check and the switch to RUNNING are one synchronized step, so a concurrent cancel
      // lands either before, and is kept, or after.
      synchronized (this) {
        if (state == ExpanderState.CANCELLED) {
          return this;
        }
        state = ExpanderState.RUNNING;
      }
      try {
        // A cancel stops the loop before the next track; the tracks added so far stay in items,
        // but build() gives null.
        for (int i = 0; (i < files.length) && isRunning(); i++) {
          AudioItem.ContentType type = AudioItem.ContentType.fromType(types[i]);
          if (type == AudioItem.ContentType.PLAYLIST) {
            // The playlist track's own title is dropped, and its description goes to every entry
            // read from it.
            addEntries(read(files[i]), descriptions[i]);
          } else {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
          }
        }
        // finish only moves on from RUNNING, so a cancel made during the loop is not turned into
        // DONE or FAILED.
        finish(ExpanderState.DONE);
      } catch (IOException e) {
        e.printStackTrace();
        // One unreadable or empty playlist fails the whole expansion, even when other tracks were
        // added.
        finish(ExpanderState.FAILED);
      }
      return this;
    }

    private synchronized void finish(ExpanderState end) {
      if (state == ExpanderState.RUNNING) {
        state = end;
      }
    }

    private static boolean isUrl(String uri) {
      // Any "://" counts as a URL, whatever the scheme.
      return uri.contains("://");
    }

    private String read(String uri) throws IOException {
      if (!isUrl(uri)) {
        // A relative entry resolves against basePath: basePath "shows" and uri "list.m3u" open the
        // asset "shows/list.m3u", while a null basePath opens the uri as it is.
        return readText(appContext.getAssets().open((basePath == null) ? uri : (basePath + "/" + uri)));
      }
      HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
      try {
        // Any status other than 200 fails, with the status in the message.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException(uri + ": HTTP " + connection.getResponseCode());
        }
        return readText(connection.getInputStream());
      } finally {
        // The connection is closed both after the body is read and when the status fails.
        connection.disconnect();
      }
    }

    /** Adds the entries of an M3U (titles from #EXTINF) or PLS (FileN / TitleN) text. */
    private void addEntries(String text, String description) throws IOException {
      // count marks the size before this playlist, so the check at the end can see whether it
      // added anything.
      int count = items.size();
      String[] lines = text.split("\r\n|\r|\n");
      // A text that starts with "[playlist]", in any case and after any whitespace, is read as
      // PLS; everything else is read as M3U.
      if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
        // The TreeMap keeps entries in number order, so "File2=a" before "File1=b" still yields b,
        // then a; slot 0 holds the file and slot 1 the title.
        TreeMap<Integer, String[]> entries = new TreeMap<>();
        for (String line : lines) {
          Matcher m = PLS_LINE.matcher(line.trim());
          if (m.matches()) {
            Integer n = Integer.valueOf(m.group(2));
            if (!entries.containsKey(n)) {
              entries.put(n, new String[2]);
            }
            // A later line with the same number and key replaces the earlier value.
            entries.get(n)[m.group(1).equalsIgnoreCase("file") ? 0 : 1] = m.group(3).trim();
          }
        }
        for (String[] entry : entries.values()) {
          // A number that has only a Title line has no file and is skipped.
          if (entry[0] != null) {
            addEntry(entry[0], entry[1], description);
          }
        }
      } else {
        String entryTitle = null;
        for (String line : lines) {
          line = line.trim();
          if (line.startsWith("#EXTINF:")) {
            int comma = line.indexOf(',');
            // "#EXTINF:123,Song" gives the title "Song"; an #EXTINF line with no comma clears it.
            entryTitle = (comma < 0) ? null : line.substring(comma + 1).trim();
          } else if (!line.isEmpty() && !line.startsWith("#")) {
            // Any non-empty line that doesn't start with "#" is a track; the pending title applies
            // to it alone and is then cleared.
            addEntry(line, entryTitle, description);
            entryTitle = null;
          }
        }
      }
      if (items.size() == count) {
        // Caught in expand, this makes the expansion FAILED.
        throw new IOException("no entries in playlist");
      }
    }

    private void addEntry(String uri, String entryTitle, String entryDescription) {
      // Entries containing "://" become REMOTE; the others become ASSET, found under the
      // playlist's folder.
      items.add(new AudioItem(uri, entryTitle, entryDescription,
          isUrl(uri) ? AudioItem.ContentType.REMOTE : AudioItem.ContentType.ASSET));
    }

    /** The playlist, or null when the expansion failed or was cancelled. */
    public Playlist build() {
      // Only FAILED and CANCELLED give null; PENDING and DONE both build.
      if ((state == ExpanderState.FAILED) || (state == ExpanderState.CANCELLED)) {
        return null;
      }
      Playlist playlist = new Playlist();
      playlist.id = ownerClassName;
      // name and folder both come from basePath, so the built list's name equals its asset folder.
      playlist.name = basePath;
      playlist.folder = basePath;
      playlist.title = title;
      playlist.author = author;
      playlist.description = description;
      playlist.artwork = artwork;
      playlist.prefix = prefix;
      playlist.suffix = suffix;
      playlist.fileDelimiter = fileDelimiter;
      playlist.fileSuffix = fileSuffix;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      // The list of tracks is copied, but the AudioItem objects themselves are shared.
      playlist.items.addAll(items);
      return playlist;
    }
  }
}
