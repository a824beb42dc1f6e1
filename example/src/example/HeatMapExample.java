// The example host. It plays the part of the web platform that loads HeatMapContentHandler, so the
// heat map library can be started and tried on its own: a Jetty 6 server with HTTP sessions that
// hands MapOverlay.do requests to the handler, and a /HeatMap.do page that creates a map the way
// an application would. It is not part of the library.
package example;

import com.elnovio.heatmap.HeatMapContentHandler;
import com.elnovio.pl.system.database.DatabaseDependencies;
import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.web.controller.WebRequestInfo;

import gw.api.heatmap.HeatMapColorMap;
import gw.api.heatmap.HeatMapDataSet;
import gw.api.heatmap.HeatMapGeneratorBase;
import gw.api.heatmap.LatLong;
import gw.api.system.StringParameterKey;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * Starts the example host: {@code HeatMapExample PORT POINTS_FILE}.
 */
public class HeatMapExample {
  /** The bind-variable limit of the database that this host hands out. */
  public static final int MAX_BIND_VARIABLES = 1000;

  /** Half the side, in degrees, of the box that a tooltip counts points in. */
  static final double TOOLTIP_BOX = 0.001;

  /**
   * Starts the server and waits for it.
   */
  public static void main(String[] args) throws Exception {
    // A missing argument throws ArrayIndexOutOfBoundsException, and a port that is not a number
    // throws NumberFormatException; join blocks until the server stops.
    start(Integer.parseInt(args[0]), new File(args[1])).join();
  }

  /**
   * Configures the library as the platform does at start-up and starts the server on localhost;
   * port 0 takes a free port.
   */
  public static Server start(int port, final File pointsFile) throws Exception {
    // HeatMapRequestsTest sets system properties with these two names before it calls start.
    HeatMapContentHandler.setConfigParameters(
        new StringParameterKey("HeatMapServiceTemplate"), new StringParameterKey("HeatMapCredential"));
    // This must be set before any request: bindVariableLimitComesFromTheHostDatabase expects the
    // generator to report this limit.
    DatabaseDependencies.setDatabase(new DatabaseDependencies.Database(MAX_BIND_VARIABLES));
    final HeatMapContentHandler handler = new HeatMapContentHandler();

    Server server = new Server();
    SelectChannelConnector connector = new SelectChannelConnector();
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    // Sessions are needed because each map is kept in the session of the request that created it.
    Context context = new Context(server, "/", Context.SESSIONS);
    context.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void service(HttpServletRequest request, HttpServletResponse response)
          throws IOException {
        // The library reaches the session through the request stored for this thread, so the
        // request is set first. It is cleared in finally so that a pooled thread does not carry it
        // into its next request.
        PLDependencies.getWebController().setRequest(request);
        try {
          WebRequestInfo info = new WebRequestInfo(request, response);
          // The handler is asked first; only requests it declines reach the page or the 404.
          if (handler.shouldHandleRequest(info)) {
            handler.handleRequest(info);
          } else if (request.getRequestURI().endsWith("/HeatMap.do")) {
            createMap(request.getParameter("mapName"), pointsFile, response);
          } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
          }
        } finally {
          PLDependencies.getWebController().setRequest(null);
        }
      }
    }), "/*");
    server.start();
    return server;
  }

  /**
   * Creates the named map in the current session, as an application's page would.
   */
  static void createMap(String mapName, File pointsFile, HttpServletResponse response)
      throws IOException {
    // Constructing the map is enough to register it in the current session under mapName.
    ExampleMap map = new ExampleMap(mapName);
    HeatMapDataSet dataSet = new PointsFileDataSet(pointsFile);
    map.setDataSets(dataSet);
    // This must follow setDataSets, since the box is fitted to their points; with no points it
    // gives centre 0,0 and zoom 0.
    map.computeBoundingBox();
    map.setLegendImage(drawLegend(dataSet.getColorMap()));
    response.setContentType("text/plain");
    response.getWriter().println(mapName + " center=" + map.getCenterLat() + "," + map.getCenterLng()
        + " zoom=" + map.getZoom());
  }

  /**
   * One stripe for each colour of the colour map, lowest first.
   */
  static BufferedImage drawLegend(HeatMapColorMap colorMap) {
    Color[] colors = colorMap.getColors();
    // The legend is 20 px wide with 10 px per colour, so the ten default colours give 20 x 100. An
    // empty colour array gives height 0, which BufferedImage rejects with
    // IllegalArgumentException.
    BufferedImage legend = new BufferedImage(20, 10 * colors.length, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = legend.createGraphics();
    for (int i = 0; i < colors.length; i++) {
      g2d.setColor(colors[i]);
      g2d.fillRect(0, 10 * i, 20, 10);
    }
    g2d.dispose();
    return legend;
  }

  /**
   * The example's map: a small page, and messages that count the selected points.
   */
  static class ExampleMap extends HeatMapGeneratorBase {
    ExampleMap(String mapName) {
      super(mapName);
    }

    @Override
    public String renderMapTemplate(String mapName) {
      // The tile URL uses the t<zoom>_<x>_<y>.png form that parseTileId accepts. The ampersand is
      // written as &amp; because it sits inside an HTML attribute.
      return "<html><body><div id=\"map\" data-template=\"" + getHeatMapServiceTemplateName()
          + "\" data-credential=\"" + getHeatMapCredential() + "\" data-center=\"" + getCenterLat()
          + "," + getCenterLng() + "\" data-zoom=\"" + getZoom() + "\" data-size=\""
          + getInitialWidth() + "x" + getInitialHeight() + "\" data-tiles=\"MapOverlay.do?mapName="
          + mapName + "&amp;tile=t{z}_{x}_{y}.png\"></div></body></html>";
    }

    @Override
    public String getSelectionMessage() {
      // Only the first data set is counted, using the selection last set on the map.
      HeatMapDataSet dataSet = getDataSet(0);
      return dataSet.getCountOfPointsSelected() + " points selected, sum "
          + dataSet.getSumOfSelectedPoints();
    }

    @Override
    public String getToolTip(LatLong point) {
      // The box is 0.002 degrees on a side, centred on the point: at 10,20 it covers latitudes
      // 9.999 to 10.001 and longitudes 19.999 to 20.001.
      int count = getDataSet(0).generateSelectedSetOfPoints(
          new LatLong(point.getLat() - TOOLTIP_BOX, point.getLong() - TOOLTIP_BOX),
          new LatLong(point.getLat() + TOOLTIP_BOX, point.getLong() + TOOLTIP_BOX)).size();
      return wrapToolTip(count == 0 ? "" : count + " points here", point);
    }
  }

  /**
   * Reads its points from a file of "lat,lng" lines.
   */
  static class PointsFileDataSet extends HeatMapDataSet {
    private final File _pointsFile;

    PointsFileDataSet(File pointsFile) {
      _pointsFile = pointsFile;
    }

    @Override
    public List<LatLong> mapPointQuery() {
      List<LatLong> points = new ArrayList<LatLong>();
      try {
        // The whole file is read again on every query.
        for (String line : Files.readAllLines(_pointsFile.toPath(), StandardCharsets.UTF_8)) {
          String[] latLng = line.split(",");
          // Lines without exactly one comma, blank lines included, are skipped; a non-number in a
          // two-part line throws NumberFormatException.
          if (latLng.length == 2) {
            points.add(new LatLong(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())));
          }
        }
      } catch (IOException e) {
        throw new IllegalStateException("cannot read " + _pointsFile, e);
      }
      return points;
    }
  }
}
