// Stand-in for the web platform's per-session variable; the platform is not part of this project.
package gw.api.web;

import com.elnovio.pl.system.dependency.PLDependencies;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;

/**
 * Keeps one value per HTTP session, in the session of the request in progress on this thread.
 */
public class SessionVar<T> {
  private static final AtomicInteger COUNTER = new AtomicInteger();

  private final String _attributeName = SessionVar.class.getName() + "." + COUNTER.incrementAndGet();

  /**
   * Returns this variable's value in the current session, or null when none was set.
   */
  @SuppressWarnings("unchecked")
  public T get() {
    return (T) session().getAttribute(_attributeName);
  }

  /**
   * Sets this variable's value in the current session.
   */
  public void set(T value) {
    session().setAttribute(_attributeName, value);
  }

  private HttpSession session() {
    return PLDependencies.getWebController().getRequest().getSession(true);
  }
}
