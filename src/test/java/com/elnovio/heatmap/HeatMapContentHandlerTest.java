/*
 * Tests two things about the content handler: how it deals with an I/O failure raised by a map,
 * and when it counts the heat map as configured. The first test sets a Mockito request as the
 * thread's current request and builds an anonymous generator that throws from its request
 * handling. The second test points the two configuration keys at test-only system properties and
 * changes their values.
 */
package com.elnovio.heatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.web.controller.WebRequestInfo;

import gw.api.heatmap.HeatMapGeneratorBase;
import gw.api.system.StringParameterKey;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.mortbay.jetty.EofException;

public class HeatMapContentHandlerTest {

  /**
   * A map that fails every request with the given exception.
   */
  private static void handleWithMapFailing(final IOException failure) throws IOException {
    HttpServletRequest request = mock(HttpServletRequest.class);
    HttpSession session = mock(HttpSession.class);
    when(request.getSession(true)).thenReturn(session);
    // The HashMap is created once, when the stub is set up, so every attribute lookup returns the
    // same instance. Whatever is put into it stays visible to later lookups within one call.
    when(session.getAttribute(anyString())).thenReturn(new HashMap<String, HeatMapGeneratorBase>());
    // The mapName parameter matches the generator's name, so the handler looks for that map.
    when(request.getParameter("mapName")).thenReturn("failing");
    // The current request must be set before the generator is built and before the handler runs;
    // the finally block clears it so no later test on this thread sees it.
    PLDependencies.getWebController().setRequest(request);
    try {
      // The reference is not kept, so the test relies on the handler finding this generator by the
      // name "failing" through the session.
      new HeatMapGeneratorBase("failing") {
        @Override
        public String renderMapTemplate(String mapName) {
          return "";
        }

        @Override
        public void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
          throw failure;
        }
      };
      // The response is a bare Mockito mock, because the failing map never writes to it.
      new HeatMapContentHandler().handleRequest(new WebRequestInfo(request, mock(HttpServletResponse.class)));
    } finally {
      PLDependencies.getWebController().setRequest(null);
    }
  }

  @Test
  public void clientGoneIsSwallowedAndOtherIOExceptionsAreRethrown() throws IOException {
    // An IOException caused by Jetty's EofException must return normally, while any other
    // IOException must reach the caller as the very same object.
    handleWithMapFailing(new IOException(new EofException()));
    IOException other = new IOException("disk full");
    try {
      handleWithMapFailing(other);
      fail();
    } catch (IOException e) {
      assertSame(other, e);
    }
  }

  @Test
  public void configuredOnlyWithTemplateAndCredential() {
    HeatMapContentHandler.setConfigParameters(
        new StringParameterKey("test.template"), new StringParameterKey("test.credential"));
    System.setProperty("test.template", "road");
    // The template is set but the credential is not, so the heat map is not configured.
    System.clearProperty("test.credential");
    assertFalse(HeatMapGeneratorBase.isHeatMapConfigured());
    // A credential of only spaces counts as unset.
    System.setProperty("test.credential", "  ");
    assertFalse(HeatMapGeneratorBase.isHeatMapConfigured());
    System.setProperty("test.credential", "key");
    assertTrue(HeatMapGeneratorBase.isHeatMapConfigured());
    assertEquals("road", HeatMapContentHandler.getHeatMapServiceTemplateName());
    assertEquals("key", HeatMapContentHandler.getHeatMapCredential());
    // An empty template also makes the heat map unconfigured again, even though the credential is
    // still "key".
    System.setProperty("test.template", "");
    assertFalse(HeatMapGeneratorBase.isHeatMapConfigured());
  }
}
