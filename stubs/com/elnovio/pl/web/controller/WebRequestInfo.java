// Stand-in for the web platform's description of one request; the platform is not part of this
// project. The host makes one for each request from the servlet request and response.
package com.elnovio.pl.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * The request in progress and the response that answers it.
 */
public class WebRequestInfo {
  private final RequestWrapper _requestWrapper;
  private final HttpServletResponse _response;

  /**
   * Wraps the servlet request and response of one request.
   */
  public WebRequestInfo(HttpServletRequest request, HttpServletResponse response) {
    _requestWrapper = new RequestWrapper(request);
    _response = response;
  }

  /**
   * Returns the wrapper around the servlet request.
   */
  public RequestWrapper getRequestWrapper() {
    return _requestWrapper;
  }

  /**
   * Returns the servlet response.
   */
  public HttpServletResponse getResponse() {
    return _response;
  }

  /**
   * A servlet request wrapper that hands back the HTTP request it wraps.
   */
  public static class RequestWrapper extends HttpServletRequestWrapper {
    RequestWrapper(HttpServletRequest request) {
      super(request);
    }

    /**
     * Returns the wrapped HTTP request.
     */
    @Override
    public HttpServletRequest getRequest() {
      return (HttpServletRequest) super.getRequest();
    }
  }

  /**
   * Response helpers.
   */
  public static class Util {
    private Util() {
    }

    /**
     * Sets the headers that stop browsers and proxies from caching the response.
     */
    public static void setNoCacheHeader(HttpServletResponse response) {
      response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
      response.setHeader("Pragma", "no-cache");
      response.setDateHeader("Expires", 0);
    }
  }
}
