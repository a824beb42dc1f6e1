/*
 * Drives the heat map over real HTTP against the example host, which is started once on a free
 * port. A cookie manager makes every request share one session, and with it the map named demo
 * that is created at class start. The points file holds two points at 10,20 and one at -30,-40;
 * the tile, selection and tooltip checks depend on these.
 */
package com.elnovio.heatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.HeatMapExample;

import gw.api.heatmap.HeatMapGeneratorBase;
import gw.api.heatmap.RangeColorMap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.jetty.Server;

/**
 * The heat map requests, through the example host and a client that keeps the session cookie.
 */
public class HeatMapRequestsTest {
  private static Server _server;
  private static String _base;

  @BeforeClass
  public static void startHost() throws Exception {
    // The host reads its configuration keys from these system property names, and the page test
    // expects both values in its HTML.
    System.setProperty("HeatMapServiceTemplate", "road");
    System.setProperty("HeatMapCredential", "secret");
    File points = File.createTempFile("points", ".txt");
    points.deleteOnExit();
    // Two points on one spot, one far away.
    Files.write(points.toPath(), "10.0,20.0\n10.0,20.0\n-30.0,-40.0\n".getBytes(StandardCharsets.UTF_8));
    // Port 0 makes the connector take a free port, and the next line reads back the port it
    // actually bound.
    _server = HeatMapExample.start(0, points);
    _base = "http://127.0.0.1:" + _server.getConnectors()[0].getLocalPort();
    // The cookie manager must be installed before the first request. Otherwise HttpURLConnection
    // would not send the session cookie back, each request would start a new session, and demo
    // would be unknown.
    CookieHandler.setDefault(new CookieManager());
    // "demo center=" is 12 characters long, so this checks that the host created the map and
    // reported its view.
    assertEquals("demo center=", body(get("/HeatMap.do?mapName=demo")).substring(0, 12));
  }

  @AfterClass
  public static void stopHost() throws Exception {
    _server.stop();
    // The cookie handler is global to the JVM, so it is reset after the tests.
    CookieHandler.setDefault(null);
  }

  private static HttpURLConnection get(String path) throws IOException {
    return (HttpURLConnection) new URL(_base + path).openConnection();
  }

  private static String body(HttpURLConnection connection) throws IOException {
    InputStream in = connection.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  private static String overlay(String query) throws IOException {
    return body(get("/MapOverlay.do?mapName=demo&" + query));
  }

  @Test
  public void routingAndUnknownMap() throws IOException {
    // The test expects a MapOverlay.do under a longer path to still be taken, and an unknown map
    // to give an empty body with no-cache headers.
    HttpURLConnection unknown = get("/x/MapOverlay.do?mapName=nope&map.html=nope");
    assertEquals("", body(unknown));
    assertEquals("no-cache, no-store, must-revalidate", unknown.getHeaderField("Cache-Control"));
    assertEquals("", body(get("/MapOverlay.do?map.html=demo")));
    // A MapOverlay.html path is neither taken by the handler nor HeatMap.do, so the host answers
    // with 404.
    assertEquals(404, get("/MapOverlay.html?mapName=demo&map.html=demo").getResponseCode());
  }

  @Test
  public void tileDrawsPointsInTheirColourOverTheBackground() throws IOException {
    int zoom = 8;
    // World pixel coordinates at MAX_ZOOM are shifted down to zoom 8. The tile index is the pixel
    // over 256 and the pixel inside the tile is the low 8 bits; for example, x = 1000 gives tile 3
    // and pixel 232.
    int x = (int) (HeatMapGeneratorBase.lngToX(20.0) >> (HeatMapGeneratorBase.MAX_ZOOM - zoom));
    int y = (int) (HeatMapGeneratorBase.latToY(10.0) >> (HeatMapGeneratorBase.MAX_ZOOM - zoom));
    HttpURLConnection tile = get("/MapOverlay.do?mapName=demo&tile=t" + zoom + "_" + (x >> 8) + "_"
        + (y >> 8) + ".png");
    assertEquals("image/png", tile.getContentType());
    BufferedImage image = ImageIO.read(tile.getInputStream());
    assertEquals(256, image.getWidth());
    // Two points on one spot sum to 2, over the whole marker square.
    int pointColor = RangeColorMap.DEFAULT_COUNT_MAP.getColorForValue(2).getRGB();
    // The two points share one pixel, and the colour for the value 2 fills the marker two pixels
    // out, while three pixels along x shows the translucent white background.
    assertEquals(pointColor, image.getRGB(x & 255, y & 255));
    assertEquals(pointColor, image.getRGB((x & 255) + 2, (y & 255) - 2));
    assertEquals(0x4cffffff, image.getRGB((x & 255) + 3, y & 255));
    // Zoom 19 is not accepted, so the tile request gets an empty body.
    assertEquals("", overlay("tile=t19_0_0.png"));
  }

  @Test
  public void mapPageLegendAndViewState() throws IOException {
    // The page request carries a view state of center 1.5,-2.5 and zoom 7 along with the map name.
    HttpURLConnection page = get("/MapOverlay.do?mapName=demo&map.html=demo&centerLat=1.5&centerLng=-2.5&zoomLevel=7");
    assertEquals("text/html", page.getContentType());
    String html = body(page);
    assertTrue(html, html.contains("data-template=\"road\" data-credential=\"secret\""));
    // The view state is set after the page is rendered, so the next page shows it.
    assertTrue(overlay("map.html=demo").contains("data-center=\"1.5,-2.5\" data-zoom=\"7\""));

    HttpURLConnection legend = get("/MapOverlay.do?mapName=demo&legend=1");
    assertEquals("image/png", legend.getContentType());
    // drawLegend makes each colour stripe 10 pixels high.
    assertEquals(10 * RangeColorMap.DEFAULT_COLORS.length, ImageIO.read(legend.getInputStream()).getHeight());
  }

  @Test
  public void selectionAndToolTip() throws IOException {
    // The box from 0,0 to 20,30 holds the two points at 10,20 but not the one at -30,-40.
    HttpURLConnection selection = get("/MapOverlay.do?mapName=demo&point1Lat=0&point1Lng=0&point2Lat=20&point2Lng=30");
    assertEquals("text/plain", selection.getContentType());
    assertEquals("2 points selected, sum 2", body(selection));
    // A longitude that cannot be parsed gives an empty body rather than an error page.
    assertEquals("", overlay("point1Lat=0&point1Lng=oops"));

    // The example's tooltip box reaches 0.001 degrees either side of 10,20, which catches both
    // points there; the answer is prefixed with "lat,lng|".
    HttpURLConnection toolTip = get("/MapOverlay.do?mapName=demo&ttLat=10.0&ttLng=20.0");
    assertEquals("text/html", toolTip.getContentType());
    assertEquals("10.0,20.0|2 points here", body(toolTip));
    // No point lies near 0,0, so the text is empty, and wrapping empty text gives an empty answer.
    assertEquals("", overlay("ttLat=0&ttLng=0"));
  }

  @Test
  public void bindVariableLimitComesFromTheHostDatabase() {
    // The limit must be the one the example host gave the database at start-up.
    assertEquals(HeatMapExample.MAX_BIND_VARIABLES, HeatMapGeneratorBase.getMaxNumberOfBindVariables());
  }
}
