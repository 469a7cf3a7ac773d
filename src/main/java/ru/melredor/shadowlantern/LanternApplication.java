/*
 * Sets up the app's services and runs a polling loop only while the app is in the foreground.
 * onCreate initialises storage, network and cover services and starts a catalogue check; covers
 * are also told when external media is mounted. A count of started activities shows when the app
 * enters or leaves the foreground. Entering refreshes covers, starts theatre updates and runs the
 * news and app-update checks at once. Leaving stops that loop and locks settings 200 ms later,
 * unless another activity starts first.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class LanternApplication extends Application {
  private final Handler clientClock = new Handler(Looper.getMainLooper());
  private boolean clientsVisible;
  /**
   * Checks news and app updates without forcing, then schedules itself again; a tick that fires
   * after the app went to the background ends the loop.
   */
  private final Runnable clientTick = new Runnable() {
    @Override public void run() {
      if (!clientsVisible) {
        return;
      }
      var news = ProjectNews.get(LanternApplication.this);
      var updates = AppUpdates.get(LanternApplication.this);
      news.check(false);
      updates.check(false);
      scheduleClientTick();
    }
  };

  private void scheduleClientTick() {
    // Removing first keeps at most one tick pending, since this method also runs from the
    // observers below.
    clientClock.removeCallbacks(clientTick);
    if (!clientsVisible) {
      return;
    }
    // The next tick waits for whichever check is due sooner, but never less than one second, so a
    // zero or negative wait cannot spin the main thread.
    long next = Math.min(ProjectNews.get(this).waitMillis(),
        AppUpdates.get(this).waitMillis());
    clientClock.postDelayed(clientTick, Math.max(1000L, next));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    StorageTargets.init(this);
    NetworkAccess.init(this);
    CoverDownloads.init(this);
    CatalogUpdates.get(this).check(false);
    var mediaFilter = new IntentFilter(
        Intent.ACTION_MEDIA_MOUNTED);
    mediaFilter.addDataScheme("file");
    registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context,
          Intent intent) {
        CoverDownloads.catalogueChanged();
      }
    }, mediaFilter, Context.RECEIVER_EXPORTED);
    // Whenever either object notifies its observers, the pending tick is replaced with one timed
    // from the current waits.
    ProjectNews.get(this).observe(this::scheduleClientTick);
    AppUpdates.get(this).observe(this::scheduleClientTick);
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      int started;
      final Handler handler = new Handler(Looper.getMainLooper());
      final Runnable lock = SettingsAccess::lock;

      @Override public void onActivityStarted(Activity activity) {
        // Only the first started activity counts as entering the foreground; moving between
        // activities keeps the count above zero.
        if (started++ == 0) {
          CoverDownloads.refresh(false);
          TheatreUpdates.get(LanternApplication.this).start();
          clientsVisible = true;
          AppUpdates.get(LanternApplication.this).enteredForeground();
          clientClock.removeCallbacks(clientTick);
          clientTick.run();
        }
        // Every start cancels a pending lock, so switching activities within 200 ms does not lock
        // settings.
        handler.removeCallbacks(lock);
      }

      @Override public void onActivityStopped(Activity activity) {
        if (--started == 0) {
          handler.postDelayed(lock, 200);
          clientsVisible = false;
          clientClock.removeCallbacks(clientTick);
        }
      }

      @Override public void onActivityCreated(Activity activity,
          Bundle savedInstanceState) {
        // Every activity gets the music volume stream, and the orientation rule is applied again
        // on each resume.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        HandheldOrientation.apply(activity);
      }

      @Override public void onActivityResumed(Activity activity) {
        HandheldOrientation.apply(activity);
      }
      @Override public void onActivityPaused(Activity activity) {}
      @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
      @Override public void onActivityDestroyed(Activity activity) {}
    });
  }
}
