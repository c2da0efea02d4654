/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, the
 * playlist folder and the sound type from the extras, then streams the track into the public
 * directory for that type. It then registers the copy with the media store and makes the new store
 * entry the system default for the type. The broadcast action starts as ERROR and becomes
 * RINGTONE_SET only after the default is set, so an exception, a null item or a refused insert all
 * end in ERROR. Exactly one local broadcast goes out per intent.
 */
package com.midatec.aishwanahlabunda;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset under its
 * playlist folder, or a file on the web) into the public folder for that sound type, adds it to the
 * media store and sets it as the default. Broadcasts RINGTONE_SET when done, or ERROR when a step
 * fails.
 */
public class SetRingtoneService extends IntentService {

  /**
   * Intent extra keys: AUDIO_ITEM holds a parcelable AudioItem, AUDIO_FOLDER the playlist folder,
   * and RINGTONE_TYPE a RingtoneManager type.
   */
  static final String AUDIO_ITEM = "com.midatec.aishwanahlabunda.SetRingtoneService.AUDIO_ITEM";
  static final String AUDIO_FOLDER = "com.midatec.aishwanahlabunda.SetRingtoneService.AUDIO_FOLDER";
  static final String RINGTONE_TYPE = "com.midatec.aishwanahlabunda.SetRingtoneService.RINGTONE_TYPE";
  /**
   * Both actions are sent with CATEGORY_DEFAULT, so a receiver's filter must list that category to
   * match them.
   */
  static final String RINGTONE_SET = "com.midatec.aishwanahlabunda.SetRingtoneService.RINGTONE_SET";
  static final String ERROR = "com.midatec.aishwanahlabunda.SetRingtoneService.ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String action = ERROR;
    try {
      AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
      String folder = intent.getStringExtra(AUDIO_FOLDER);
      int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

      // Any type other than alarm or notification, including a missing extra, lands in the
      // ringtones directory.
      File dir = Environment.getExternalStoragePublicDirectory((type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS :
          (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
      dir.mkdirs();
      // The copy keeps the last path segment of the item's uri: a uri ending in "/tones/bell.mp3"
      // gives bell.mp3, and an earlier copy with that name is overwritten.
      String name = Uri.parse(item.uri).getLastPathSegment();
      File file = new File(dir, name);
      // Asset tracks are stored under the playlist folder, when it has one.
      try (InputStream in = item.isAsset() ?
          getAssets().open(((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri) :
          new URL(item.uri).openStream();
           OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
      }

      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      // The MIME type is looked up from the file name's extension; an unknown extension puts null
      // in this column.
      values.put(MediaStore.MediaColumns.MIME_TYPE,
          MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
      values.put(MediaStore.Audio.Media.ARTIST, item.artist);
      // At most one of the three flags is true, matching the type; a type outside the three sets
      // none of them.
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.Media.IS_MUSIC, false);

      ContentResolver resolver = getContentResolver();
      // A copy set before is registered again, so the store keeps one entry per file.
      resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
          new String[] {file.getAbsolutePath()});
      // insert returns null when the store adds no row, which leaves the action at ERROR.
      Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      if (uri != null) {
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        action = RINGTONE_SET;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
  }
}
