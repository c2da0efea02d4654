/*
 * Fetches a SHOUTcast server's status page on a background thread and parses its body into a
 * TrackResult. Any failure to read or parse yields the shared empty result, which onPostExecute
 * turns into an error callback ahead of the normal one. The stream uri passed to doInBackground is
 * kept in a field so the main-thread callback can report it.
 */
package com.midatec.aishwanahlabunda;

import android.text.Html;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast status page, "/7.html" on the stream's server. Its body holds
 * seven comma-separated fields: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate and song title.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

  /**
   * DOTALL lets the body span lines, and the greedy group runs to the last closing body tag.
   */
  private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private String uri;

  ShoutcastInfoTask(Listener listener) {
    super(listener);
  }

  /**
   * An unreadable page, or one that is not a status page, gives the empty result.
   */
  @Override
  protected TrackResult doInBackground(String... uris) {
    uri = uris[0];
    try {
      URLConnection connection = new URL(new URL(uri), "/7.html").openConnection();
      // The server sends the stream instead of the page to clients that are not browsers.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      Matcher body = BODY.matcher(Playlist.readText(connection.getInputStream()));
      if (body.find()) {
        // The song title may itself hold commas, so it takes the rest of the body.
        String[] fields = body.group(1).split(",", 7);
        // A body with fewer than seven fields is not a status page and falls through to the empty
        // result.
        if (fields.length == 7) {
          TrackResult result = new TrackResult();
          result.currentListeners = Integer.parseInt(fields[0].trim());
          result.status = Integer.parseInt(fields[1].trim());
          result.peakListeners = Integer.parseInt(fields[2].trim());
          result.maxListeners = Integer.parseInt(fields[3].trim());
          result.uniqueListeners = Integer.parseInt(fields[4].trim());
          result.bitrate = Integer.parseInt(fields[5].trim());
          // fromHtml decodes entities in the title, turning &amp; into &, for example.
          result.songTitle = Html.fromHtml(fields[6]).toString().trim();
          return result;
        }
      }
    } catch (IOException | NumberFormatException e) {
      e.printStackTrace();
    }
    return TrackResult.empty();
  }

  /**
   * The empty result is reported to the listener as error -1 for the stream's uri first.
   */
  @Override
  protected void onPostExecute(TrackResult result) {
    if (result == TrackResult.empty()) {
      listener.onTrackInfoError(uri, -1);
    }
    super.onPostExecute(result);
  }
}
