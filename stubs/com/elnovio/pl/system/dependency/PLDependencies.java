// Stand-in for the web platform's dependency registry; the platform is not part of this project.
// Only the web controller's current request is kept, and the host sets and clears it around each
// request.
package com.elnovio.pl.system.dependency;

import javax.servlet.http.HttpServletRequest;

/**
 * Hands out the platform's services.
 */
public class PLDependencies {
  private static final WebController WEB_CONTROLLER = new WebController();

  private PLDependencies() {
  }

  /**
   * Returns the platform's web controller.
   */
  public static WebController getWebController() {
    return WEB_CONTROLLER;
  }

  /**
   * Knows the HTTP request in progress on each thread.
   */
  public static class WebController {
    private final ThreadLocal<HttpServletRequest> _request = new ThreadLocal<HttpServletRequest>();

    /**
     * Returns the request in progress on this thread, or null outside a request.
     */
    public HttpServletRequest getRequest() {
      return _request.get();
    }

    /**
     * Sets the request in progress on this thread; null clears it.
     */
    public void setRequest(HttpServletRequest request) {
      _request.set(request);
    }
  }
}
