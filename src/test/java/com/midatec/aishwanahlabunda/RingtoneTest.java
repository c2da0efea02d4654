/*
 * Tests the Audio584077 screen's context-menu entries that set a track as a system sound, and
 * SetRingtoneService, which does the work. setUp grants storage permission, mounts external
 * storage, and registers a ContentProvider whose inserts all return id 7 under both media
 * authorities. It also records the last word of each RINGTONE_SET or ERROR local broadcast, so
 * outcomes compare as strings such as "[RINGTONE_SET]". Menu choices go through TrackInfoTest
 * helpers, and host.run() follows each one. ringtoneRequests drains the started services so each
 * check sees only new requests.
 */
package com.midatec.aishwanahlabunda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track of the Audio584077 screen as a system sound through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  private final Host host = new Host();
  /**
   * Action suffixes in arrival order. A list, rather than a set, so a repeated broadcast shows up
   * in the comparison.
   */
  private final List<String> broadcasts = new ArrayList<>();
  private Audio584077 screen;

  @Before
  public void setUp() throws Exception {
    // Granted so the menu choice goes straight to the service. The permission test denies it again
    // before asking.
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The device's media store: it adds sounds and knows their type.
    ContentProvider media = new ContentProvider() {
      @Override public boolean onCreate() { return true; }
      // Every uri reports audio/x-wav.
      @Override public String getType(Uri uri) { return "audio/x-wav"; }
      @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
      // Every insert returns the table uri with id 7 appended, which assetBecomesTheAlarmSound
      // expects as the default alarm uri.
      @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
      @Override public int delete(Uri uri, String s, String[] a) { return 0; }
      @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    };
    ShadowContentResolver.registerProviderInternal("media", media);
    // RingtoneManager asks for the type under the user's authority.
    ShadowContentResolver.registerProviderInternal("0@media", media);
    IntentFilter filter = new IntentFilter("com.midatec.aishwanahlabunda.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.midatec.aishwanahlabunda.SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Keeps the text after the last dot, turning the full action into RINGTONE_SET or ERROR.
        broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }, filter);
    screen = Robolectric.buildActivity(Audio584077.class).setup().get();
    host.run();
  }

  @Test
  public void assetBecomesTheAlarmSound() throws Exception {
    TrackInfoTest.choose(screen, 0, R.string.audio_context_menu_alarm_sound);
    host.run();

    // The asset is copied under its own file name into the public Alarms directory, and the copy
    // must match the asset byte for byte.
    File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "first_song.wav");
    byte[] asset;
    try (InputStream in = host.app.getAssets().open("Audio584077/playlist_1022905_591227_584077/first_song.wav")) {
      asset = new byte[in.available()];
      in.read(asset);
    }
    assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
    // The first media-store insert carries the copy's path and marks it as an alarm and not a
    // ringtone.
    ContentValues values = shadowOf(host.app.getContentResolver()).getInsertStatements().get(0).getContentValues();
    assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
    assertEquals(true, values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
    assertEquals(false, values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
    Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
    // The default alarm is the insert's result: EXTERNAL_CONTENT_URI with the provider's id 7.
    assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7), sound);
    assertEquals("[RINGTONE_SET]", broadcasts.toString());
  }

  @Test
  public void unreachableRemoteFileIsAnError() throws Exception {
    // The server has no contexts, so it answers every path with 404 and the download of gone.mp3
    // fails.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
    try {
      AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/gone.mp3", "Gone", "",
          AudioItem.ContentType.REMOTE);
      Intent intent = new Intent(host.app, SetRingtoneService.class)
          .putExtra("com.midatec.aishwanahlabunda.SetRingtoneService.AUDIO_ITEM", item)
          .putExtra("com.midatec.aishwanahlabunda.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
      Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
      // handleIntent runs the service on this thread. The idle delivers the local broadcast, which
      // LocalBroadcastManager posts to the main looper.
      shadowOf(getMainLooper()).idle();
    } finally {
      server.stop(0);
    }
    assertEquals("[ERROR]", broadcasts.toString());
    // The failure must leave no default notification sound.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void liveStreamIsRefused() throws Exception {
    // Replaces the list with one whose row 0 is a live stream.
    TrackInfoTest.loadStreamList(host, screen, "http://127.0.0.1:1/stream");
    TrackInfoTest.choose(screen, 0, R.string.audio_context_menu_alarm_sound);
    host.run();
    // The refusal appears as a toast, and no broadcast is sent.
    assertEquals("Unable to set a live stream as the alarm sound.", ShadowToast.getTextOfLatestToast());
    assertEquals("[]", broadcasts.toString());
  }

  /** Types of the sounds the screen asked SetRingtoneService to set since the last call. */
  private String ringtoneRequests() {
    List<Integer> types = new ArrayList<>();
    Intent intent;
    // Drains every started service intent, so each call reports only requests made since the last
    // one. Other services are skipped, and a missing type reads -1.
    while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
      if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
        types.add(intent.getIntExtra("com.midatec.aishwanahlabunda.SetRingtoneService.RINGTONE_TYPE", -1));
      }
    }
    return types.toString();
  }

  /** Chooses the alarm sound for the first row and answers the storage permission request. */
  private void chooseAlarmAndAnswer(int grant) {
    TrackInfoTest.choose(screen, 0, R.string.audio_context_menu_alarm_sound);
    // With the permission denied, the menu choice starts the system's permission request for a
    // result, with request code 3.
    ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(3, request.requestCode);
    // The system's answer reaches the screen's onRequestPermissionsResult.
    shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant}));
  }

  @Test
  public void storagePermissionIsAskedForAndADenialSetsNothing() {
    shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // A denial must start no SetRingtoneService. The same choice after a grant starts one for
    // TYPE_ALARM.
    chooseAlarmAndAnswer(PackageManager.PERMISSION_DENIED);
    assertEquals("[]", ringtoneRequests());
    chooseAlarmAndAnswer(PackageManager.PERMISSION_GRANTED);
    assertEquals("[" + RingtoneManager.TYPE_ALARM + "]", ringtoneRequests());
  }

  private boolean offersRingtone() {
    // Looks for the ringtone entry by its title string in row 0's context menu.
    ContextMenuBuilder menu = TrackInfoTest.menu(screen, 0);
    String ringtone = screen.getString(R.string.audio_context_menu_ringtone);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(ringtone)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void onlyAPhoneOffersTheRingtoneEntry() {
    assertTrue(offersRingtone());
    TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
    // With phone type NONE the device has no telephony, and the menu must drop the ringtone entry.
    shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertFalse(offersRingtone());
  }
}
