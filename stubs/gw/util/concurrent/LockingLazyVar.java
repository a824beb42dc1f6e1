// Stand-in for the web platform's lazily created, lock-guarded value; the platform is not part of
// this project.
package gw.util.concurrent;

/**
 * Holds a value that init creates on the first get, under a lock.
 */
public abstract class LockingLazyVar<T> {
  private T _value;
  private boolean _initialized;

  /**
   * Creates the value; called at most once between two calls of clear.
   */
  protected abstract T init();

  /**
   * Returns the value, creating it on first use.
   */
  public synchronized T get() {
    if (!_initialized) {
      _value = init();
      _initialized = true;
    }
    return _value;
  }

  /**
   * Drops the value, so the next get creates it anew.
   */
  public synchronized void clear() {
    _value = null;
    _initialized = false;
  }
}
