/*
 * Keeps one CacheItem per uri in a ConcurrentHashMap and ties each item to a file name inside the
 * shared static directory. Setters create an item on first use through item(); the getters never
 * add one. save and load write and read the whole map as one JSON object whose keys are the uris.
 * mergeFrom combines a loaded map with one already in memory.
 */
package com.midatec.aishwanahlabunda;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@link CacheItem}s of the audio cache by uri (key), the directory their files are downloaded to, and the saving and
 * loading of a map as a JSON file among the app's private files.
 */
public class AudioCacheMap {

  /** Told of the result of deleting a cached file. */
  public interface DeleteListener {
    void onDeleted(String key, String path, boolean result);
  }

  /** The shared empty map, which a service replaces with its own. */
  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /** The directory of the cached files; AudioCacheService sets it when it is created. */
  static String directory;

  /**
   * setStatus tells it of each real status change; null means nobody is told.
   */
  StatusListener statusListener;
  DeleteListener deleteListener;

  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

  AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /** True if there is an item for the key. */
  boolean isTracked(String key) {
    return items.containsKey(key);
  }

  /** True if the key's item is downloaded. */
  boolean contains(String key) {
    CacheItem item = items.get(key);
    return item != null && item.downloaded;
  }

  /** The key's item, or an empty one for an unknown key. */
  CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  CacheItem.CacheStatus getStatus(String key) {
    return getItem(key).status;
  }

  /**
   * The path in the cache directory of the key's file; a name that is no key is taken as the name of a cached file (the
   * screens pass an item's fileName). "" when there is no file name.
   */
  String getPath(String key) {
    CacheItem item = items.get(key);
    String name = item != null ? item.fileName : key;
    // Example: an item with fileName "a.mp3" gives the directory plus "/a.mp3", while an item with
    // a null or empty fileName gives "".
    return name != null && name.length() > 0 ? new File(directory, name).getPath() : "";
  }

  /** Sets the key's status, telling the status listener when it changes. */
  void setStatus(String key, CacheItem.CacheStatus status) {
    CacheItem item = item(key);
    if (item.status != status) {
      item.status = status;
      if (statusListener != null) {
        statusListener.onStatusChanged(key, status);
      }
    }
  }

  void setDownloaded(String key, boolean downloaded) {
    item(key).downloaded = downloaded;
  }

  void setProgress(String key, int progress) {
    item(key).progress = progress;
  }

  void setPosition(String key, int ms) {
    item(key).position = ms;
  }

  /** Sets the key's file, a path in the cache directory. */
  void setPath(String key, String path) {
    // Only the last name of the path is stored, so "/x/y/abc.mp3" is kept as "abc.mp3" and getPath
    // later resolves it against the current directory.
    item(key).fileName = new File(path).getName();
  }

  /** The path in the cache directory for the file of the uri: a name of its own, with the uri's file extension. */
  String generatePath(String uri) {
    String last = Uri.parse(uri).getLastPathSegment();
    int dot = last != null ? last.lastIndexOf('.') : -1;
    // nameUUIDFromBytes makes a name-based UUID, so the same uri always gets the same file name.
    // Example: a uri whose last segment is "song.mp3" gets the UUID plus ".mp3"; a last segment
    // without a dot, or none at all, adds no extension.
    String name = UUID.nameUUIDFromBytes(uri.getBytes()).toString() + (dot >= 0 ? last.substring(dot) : "");
    return new File(directory, name).getPath();
  }

  String getDirectory() {
    return directory;
  }

  /** Takes the other map's items, except where only this map knows a downloaded file for the key. */
  void mergeFrom(AudioCacheMap other) {
    for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
      CacheItem mine = items.get(entry.getKey());
      // This map's entry survives only when it is downloaded and the other's is not. Otherwise the
      // other's CacheItem object itself is put, not a copy. Example: mine downloaded and other not
      // gives mine; both downloaded gives the other's.
      if (mine == null || entry.getValue().downloaded || !mine.downloaded) {
        items.put(entry.getKey(), entry.getValue());
      }
    }
  }

  /** Writes the items to the app's private file of the given name. */
  void save(Context context, String filename) throws IOException, JSONException {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      // Each item becomes an object with status (the enum name), downloaded, fileName, progress
      // and position; load reads back exactly these names.
      json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("downloaded", item.downloaded)
          .put("fileName", item.fileName).put("progress", item.progress).put("position", item.position));
    }
    // MODE_PRIVATE replaces any earlier content of the file, and try-with-resources closes the
    // stream even when the write fails.
    try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
      out.write(json.toString().getBytes("UTF-8"));
    }
  }

  /** Reads a map from the app's private file of the given name; a FileNotFoundException when there is none. */
  static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
    JSONObject json = new JSONObject(Playlist.readText(context.openFileInput(filename)));
    AudioCacheMap map = new AudioCacheMap(null);
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      JSONObject values = json.getJSONObject(key);
      CacheItem item = new CacheItem();
      item.status = CacheItem.CacheStatus.valueOf(values.getString("status"));
      item.downloaded = values.getBoolean("downloaded");
      item.fileName = values.getString("fileName");
      item.progress = values.getInt("progress");
      item.position = values.getInt("position");
      map.items.put(key, item);
    }
    return map;
  }

  /** The key's item, made if there is none yet. */
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }
}
