/*
 * Routes web requests whose URI contains "MapOverlay.do" to the heat map generator named by the
 * "mapName" request parameter, after marking the response as not cacheable. Two static parameter
 * keys, stored by setConfigParameters, supply the service template name and credential. Their
 * getters throw NullPointerException if called before that setter. An IOException caused by
 * Jetty's EofException is ignored, and any other IOException is rethrown.
 */
package com.elnovio.heatmap;

import com.elnovio.pl.web.controller.WebRequestHandler;
import com.elnovio.pl.web.controller.WebRequestInfo;

import gw.api.heatmap.HeatMapGeneratorBase;
import gw.api.system.StringParameterKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.EofException;

public class HeatMapContentHandler implements WebRequestHandler {
  private static final String MAP_OVERLAY = "MapOverlay";

  private static StringParameterKey _heatMapServiceTemplateName;
  private static StringParameterKey _heatMapCredential;

  public static void setConfigParameters(
      StringParameterKey heatMapServiceTemplate,
      StringParameterKey heatMapCredential) {
    _heatMapServiceTemplateName = heatMapServiceTemplate;
    _heatMapCredential = heatMapCredential;
  }

  public static String getHeatMapServiceTemplateName() {
    return (String) _heatMapServiceTemplateName.getValue();
  }

  public static String getHeatMapCredential() {
    return (String) _heatMapCredential.getValue();
  }

  public boolean shouldHandleRequest(WebRequestInfo request) {
    HttpServletRequest httpRequest = request.getRequestWrapper().getRequest();
    String uri = httpRequest.getRequestURI();

    // Matches anywhere in the URI, so "/app/MapOverlay.do" and "/x/MapOverlay.do/y" are both
    // handled.
    return uri.contains(MAP_OVERLAY + ".do");
  }

  public void handleRequest(WebRequestInfo request) throws IOException {
    // Set before the lookup, so even a response for an unknown map carries the no-cache header.
    WebRequestInfo.Util.setNoCacheHeader(request.getResponse());

    HttpServletRequest servletRequest = request.getRequestWrapper().getRequest();

    String mapName = servletRequest.getParameter("mapName");

    HeatMapGeneratorBase map = HeatMapGeneratorBase.getMap(mapName);
    // When no generator matches the name, the method returns without writing a body.
    if (null == map) {
      return;
    }

    HttpServletResponse servletResponse = request.getResponse();

    try {
      map.handleRequest(servletRequest, servletResponse);
    } catch (IOException e) {
      // Only an EofException cause is ignored, so a dropped client doesn't log an error.
      if (e.getCause() instanceof EofException) {
        // client closed the connection
      } else {
        throw e;
      }
    }
  }
}
