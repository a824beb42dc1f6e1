/*
 * Singleton that holds a single daemon Timer, created lazily by the first call to schedule, purge,
 * start or shutdown. shutdown cancels the timer, which discards its pending tasks, and then clears
 * the lazy holder.
 */
package gw.api.heatmap;

import gw.util.concurrent.LockingLazyVar;

import java.util.Timer;
import java.util.TimerTask;

public class HeatMapScheduler {

  private static HeatMapScheduler INSTANCE = new HeatMapScheduler();

  private LockingLazyVar<Timer> _timer = new LockingLazyVar<Timer>() {
    @Override
    protected Timer init() {
      // Daemon thread, so a pending task never blocks JVM exit.
      return new Timer("HeatMapCacheScheduler timer", true);
    }
  };

  private HeatMapScheduler() {

  }

  public static HeatMapScheduler getInstance() {
    return INSTANCE;
  }

  public void schedule(TimerTask timerTask, long delay) {
    _timer.get().schedule(timerTask, delay);
  }

  public void purge() {
    _timer.get().purge();
  }

  public void start() {
    // create the timer thread if not yet created
    _timer.get();
  }

  public void shutdown() {
    _timer.get().cancel();
    _timer.clear();
  }

}
