/*
 * Downloads one file per request on the IntentService's worker thread, writing a ".part" file
 * beside the target and renaming it when the body is complete. Each request is answered by local
 * broadcasts whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, and each
 * carries a copy of the request's extras so receivers can tell which request it answers. Cancels
 * are recorded in a static map as soon as they arrive, and they are checked before the download
 * starts and before each chunk is written. Requests supply FROM_URI, TO_PATH and TIMESTAMP, and
 * optionally OVERWRITE and UNACCEPTABLE_MIME_TYPES.
 */
package com.midatec.aishwanahlabunda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP into the given path, one request after another, and reports each step by a local broadcast
 * that carries the request's extras (AUDIO_CACHE_FILENAME among them). A CANCEL request stops a running or queued
 * download of its uri.
 */
public class FileDownloader extends IntentService {

  private static final String P = "com.midatec.aishwanahlabunda.";
  private static final String CANCEL = P + "FileDownloader.action.CANCEL";

  /** The time of the last cancel request by uri, which cancels the downloads of that uri requested before it. */
  private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Taken at once, so that a cancel doesn't wait behind the download it cancels
    if (CANCEL.equals(intent.getAction())) {
      cancel(intent);
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent request) {
    if (CANCEL.equals(request.getAction())) {
      cancel(request);
      return;
    }
    String fromUri = request.getStringExtra(P + "extra.FROM_URI");
    long timestamp = request.getLongExtra(P + "extra.TIMESTAMP", 0L);
    File file = new File(request.getStringExtra(P + "extra.TO_PATH"));
    File part = new File(file.getPath() + ".part");
    // A cancel whose timestamp is at or after this request's is already recorded, so nothing is
    // fetched.
    if (isCancelled(fromUri, timestamp)) {
      send(reply(request, "CANCELLED"));
      return;
    }
    // Without OVERWRITE, an existing target counts as done and is reported DOWNLOADED without any
    // network request.
    if (!request.getBooleanExtra(P + "extra.OVERWRITE", false) && file.exists()) {
      send(reply(request, "DOWNLOADED"));
      return;
    }

    Intent result;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      connection.setRequestProperty("Accept", request.getStringExtra(P + "extra.ACCEPT_HEADER"));
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + fromUri);
      }
      String type = connection.getContentType();
      ArrayList<String> unacceptable = request.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
      // Only the media type is compared, lowercased and without parameters: "Audio/MPEG;
      // charset=x" is checked as "audio/mpeg", so the list must hold lowercase types.
      if (type != null && unacceptable != null
          && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
        throw new IOException("Unacceptable type " + type + ": " + fromUri);
      }
      // This is -1 when the server gives no length, and the PROGRESS broadcasts pass that value on
      // as TOTAL_BYTES.
      long total = connection.getContentLength();
      send(reply(request, "DOWNLOADING"));

      boolean cancelled = false;
      // Bytes go to the .part file, so the target appears only through the rename below, after the
      // whole body has been read.
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[8192];
        long done = 0;
        long shown = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
          if (isCancelled(fromUri, timestamp)) {
            cancelled = true;
            break;
          }
          out.write(buffer, 0, n);
          done += n;
          // shown starts at 0, so the first chunk always sends PROGRESS; later chunks send it at
          // most once every 500 ms.
          if (System.currentTimeMillis() - shown >= 500) {
            shown = System.currentTimeMillis();
            send(reply(request, "PROGRESS").putExtra(P + "extra.PROGRESS_BYTES", done)
                .putExtra(P + "extra.TOTAL_BYTES", total));
          }
        }
      }
      if (cancelled) {
        result = reply(request, "CANCELLED");
      } else if (part.renameTo(file)) {
        result = reply(request, "DOWNLOADED");
      } else {
        throw new IOException("Unable to write " + file);
      }
    } catch (IOException e) {
      // A bad HTTP status, a refused type, an I/O error and a failed rename all become one ERROR
      // broadcast that carries the exception's message.
      result = reply(request, "ERROR").putExtra(P + "extra.ERROR_MESSAGE", e.getMessage());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    // This runs after every outcome and removes the partial file left by a cancel or an error;
    // after a successful rename the file no longer exists.
    part.delete();
    send(result);
  }

  private static void cancel(Intent intent) {
    cancels.put(intent.getStringExtra(P + "extra.FROM_URI"), intent.getLongExtra(P + "extra.TIMESTAMP", 0L));
  }

  private static boolean isCancelled(String fromUri, long timestamp) {
    Long cancelled = cancels.get(fromUri);
    // A request counts as cancelled when a cancel for its uri is at least as new: a cancel stamped
    // 200 stops requests stamped 150 or 200, but not one stamped 250.
    return cancelled != null && cancelled >= timestamp;
  }

  /** A broadcast of the given kind with the request's extras. */
  private static Intent reply(Intent request, String kind) {
    // putExtras copies all the request's extras, so FROM_URI and TO_PATH come back with every
    // reply.
    return new Intent(P + "FileDownloader.broadcast." + kind).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
  }

  private void send(Intent broadcast) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
