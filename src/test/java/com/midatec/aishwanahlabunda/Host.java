/*
 * Stands in for the system in Robolectric tests. One AudioService and one AudioCacheService are
 * created with the Host, and their binders are registered for the intents the screens bind with.
 * run() delivers started intents, routing those two services to the shared instances and building
 * a fresh instance for any other service. The Host must exist before the activities, so that their
 * bindService calls reach these instances.
 */
package com.midatec.aishwanahlabunda;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part that Robolectric leaves out: it binds the screens' services and delivers
 * each started intent to its service.
 */
final class Host {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Created as field initialisers, before the constructor runs, so bind() can pass their onBind
   * binders.
   */
  final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
  final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

  Host() {
    // The screens bind the audio service with its START or PLAY action, and the cache service plainly.
    bind(new Intent("com.midatec.aishwanahlabunda.audio.action.START", null, app, AudioService.class), audioService);
    // The PLAY action name is taken from the service itself rather than written out as a literal.
    bind(new Intent(audioService.getPlayAction(), null, app, AudioService.class), audioService);
    bind(new Intent(app, AudioCacheService.class), cacheService);
    // The device plays every source as a second of audio.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
  }

  private void bind(Intent intent, Service service) {
    // Robolectric then answers bindService for an intent equal to this one with the given
    // service's binder; an intent with any other action gets no binding from here.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
  }

  /** Runs the started services and the main looper until nothing is left to do. */
  void run() throws ClassNotFoundException {
    shadowOf(getMainLooper()).idle();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      if (type == AudioService.class) {
        audioService.onStartCommand(intent, 0, 1);
      } else if (type == AudioCacheService.class) {
        // Robolectric lists the plain bind intent among the started ones: it is not a start.
        if (intent.getAction() == null) {
          continue;
        }
        cacheService.onStartCommand(intent, 0, 1);
      } else if (IntentService.class.isAssignableFrom(type)) {
        Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
      } else {
        // Any other service is built fresh for this intent and receives a single start command.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
      }
      shadowOf(getMainLooper()).idle();
    }
  }
}
