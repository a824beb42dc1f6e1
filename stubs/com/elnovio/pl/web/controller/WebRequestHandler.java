// Stand-in for the web platform's request handler plug-in interface; the platform is not part of
// this project.
package com.elnovio.pl.web.controller;

import java.io.IOException;

/**
 * A plug-in that the platform's web controller asks about each request.
 */
public interface WebRequestHandler {
  /**
   * Whether this handler takes the request.
   */
  boolean shouldHandleRequest(WebRequestInfo request);

  /**
   * Answers a request that shouldHandleRequest took.
   */
  void handleRequest(WebRequestInfo request) throws IOException;
}
