package gw.api.heatmap;

import com.elnovio.heatmap.HeatMapContentHandler;
import com.elnovio.heatmap.HeatMapTimerTask;
import com.elnovio.pl.system.database.DatabaseDependencies;
import com.elnovio.pl.system.dependency.PLDependencies;

import gw.api.web.SessionVar;
import gw.lang.PublishInGosu;
import gw.util.StreamUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for heat map generation. Instances of subclasses can be used to display a heat map.
 */

@PublishInGosu
public abstract class HeatMapGeneratorBase {

  private String _mapFrameHTML = "";

  /*
   * Outer dimensions of displayed map.
   */
  private boolean _autoScale;
  private int _initialHeight = 256;
  private int _initialWidth = 256;
  private int _margin = 28;

  /**
   * The Square Marker size to use for every point in pixels. Increasing this makes the map look
   * blurry, decreasing makes it look blocky
   */
  private int _markerSize = 5;

  /**
   * Background color to use when generating overlay tiles. Default is white at 30% opacity.
   */
  private Color _tileBackgroundColor = new Color(255, 255, 255, (int) (.3 * 255));

  /**
   * Timeout, in milliseconds, scheduled for the map points. The timer is reset when the map is
   * accessed. 1 hour default.
   */
  private int _mapPointsTimeout = 1000 * 60 * 60;

  /*
   * Color to display the selection.
   */
  private Color _selectionColor = new Color(0, 150, 100, 255);

  /*
   * Corners of the current selection.
   */
  private LatLong _selectedPoint1;
  private LatLong _selectedPoint2;

  /*
   * Color to display the area of interest.
   */
  private Color _areaOfInterestColor;

  /*
   * Corners of the area of interest.
   */
  private LatLong _areaOfInterestPoint1;
  private LatLong _areaOfInterestPoint2;

  /**
   * The contents of a legend for the heat map. Only used if this is set.
   */
  private byte[] _legendImage;

  /**
   * ID that can be used to identify the context this heat map marks, such as a claim number.
   * The programmer can put something unique here, then use it in getSelectionMessage.
   */
  private String _selectionMessageID;

  /**
   * Flag to indicate whether the map should be refreshed after a selection is made.
   */
  private boolean _refreshUponSelection;

  private String _mapName;

  private double _centerLng; // initial map center, if not default

  private double _centerLat; // initial map center, if not default

  private int _zoom; // initial zoom setting, if not default

  private long _boundingBoxWidth;

  private long _boundingBoxHeight;

  private int _boundaryWidth;

  /*
   * Cached map contents (within current session).
   */
  private static SessionVar<HashMap<String, HeatMapGeneratorBase>> _heatMapHashMap = new SessionVar<HashMap<String, HeatMapGeneratorBase>>();

  BoundingBoxCounters counters;

  static final int TILE_SIZE = 256;

  public static final int MAX_ZOOM = 19;

  private static final int GOOGLE_MAX_ZOOM = 18;

  private static HashMap<String, HeatMapGeneratorBase> getHeatMapHashMap() {
    // Lazily creates the map table for the current session on first access.
    if (_heatMapHashMap.get() == null) {
      _heatMapHashMap.set(new HashMap<String, HeatMapGeneratorBase>());
    }

    return _heatMapHashMap.get();
  }

  public static HeatMapGeneratorBase getMap(String mapName) {
    return getHeatMapHashMap().get(mapName);
  }

  private static synchronized void putMap(String mapName, HeatMapGeneratorBase heatMap) {
    getHeatMapHashMap().put(mapName, heatMap);
  }

  /**
   * Instantiates a new heat map named 'mapName' and caches it so it can be retrieved from the
   * session later on
   *
   * @param mapName the name of the map. This must match the name used when popping up the
   * Javascript dialog which uses this heat map.
   */
  public HeatMapGeneratorBase(String mapName) {
    this._mapName = mapName;
    // The map is registered in the session cache only when a web request is in progress, so maps
    // built outside a request cannot be found by getMap.
    if (PLDependencies.getWebController() != null && PLDependencies.getWebController().getRequest() != null) {
      putMap(mapName, this);
    }
  }

  public abstract String renderMapTemplate(String mapName);

  public final void setDataSets(HeatMapDataSet... dataSets) {
    // Changing the number of data sets changes the first dimension of the cached arrays, so they
    // are dropped and reallocated on next use.
    if (_dataSets != null && _dataSets.length != dataSets.length) {
      _rawMapRef = null;
      _blurredMapRef = null;
    }

    _dataSets = dataSets;
    for (HeatMapDataSet dataSet : dataSets) {
      dataSet._hmg = this;
      // -1 marks the selected-point count as not yet computed.
      dataSet._numPointsSelected = -1;
    }
  }

  public HeatMapDataSet[] getDataSets() {
    return _dataSets;
  }

  public HeatMapDataSet getDataSet(int index) {
    return _dataSets[index];
  }

  public String getHeatMapServiceTemplateName() {
    return HeatMapContentHandler.getHeatMapServiceTemplateName();
  }

  public static String getHeatMapCredential() {
    return HeatMapContentHandler.getHeatMapCredential();
  }

  public static boolean isHeatMapConfigured() {
    String template = HeatMapContentHandler.getHeatMapServiceTemplateName();
    String credential = HeatMapContentHandler.getHeatMapCredential();
    return template != null && template.trim().length() != 0 && credential != null && credential.trim().length() != 0;
  }

  public String getMapName() {
    return _mapName;
  }

  /**
   * Sets map dimensions.
   *
   * @param initialWidth width in pixels.
   * @param initialHeight height in pixels.
   */
  public final void setSize(int initialWidth, int initialHeight) {
    _initialWidth = initialWidth;
    _initialHeight = initialHeight;
  }

  /**
   * Sets map height.
   *
   * @param initialHeight height in pixels.
   */
  public void setInitialHeight(int initialHeight) {
    _initialHeight = initialHeight;
  }

  /**
   * Sets map width.
   *
   * @param initialWidth width in pixels.
   */
  public void setInitialWidth(int initialWidth) {
    _initialWidth = initialWidth;
  }

  /**
   * Sets unused space, in pixels, that should surround points of interest when initializing the
   * map. If not set default is 28. This is used to determine the zoom at which the points fit
   * in the specified size (_initialHeight, _initialWidth) while leaving some space around them.
   *
   * @param margin margin thickness in pixels.
   */
  public void setMargin(int margin) {
    _margin = margin;
  }


  /**
   * Sets the HTML of the map frame. (Internal use only).
   *
   * @param frameHTML the HTML to embed.
   */
  public void setMapFrameHTML(String frameHTML) {
    _mapFrameHTML = frameHTML;
  }

  /**
   * Sets the latitude-longitude coordinates of the two corners of the selection on the map display.
   *
   * @param point1 one corner of the selection.
   * @param point2 the diagonal corner of the selection.
   */
  public void setSelection(LatLong point1, LatLong point2) {
    _selectedPoint1 = point1;
    _selectedPoint2 = point2;

    for (int ds = 0; ds < _dataSets.length; ds++) {
      _dataSets[ds]._numPointsSelected = -1;
    }
  }

  /**
   * Gets one corner of the selection area.
   */
  public LatLong getSelectionPoint1() {
    return _selectedPoint1;
  }

  /**
   * Gets the diagonal corner of the selection area.
   */
  public LatLong getSelectionPoint2() {
    return _selectedPoint2;
  }

  /**
   * Sets the color of the selection area. (Internal use only).
   */
  public void setSelectionColor(Color selectionColor) {
    _selectionColor = selectionColor;
  }

  /**
   * Gets the color of the selection area. (Internal use only).
   */
  public Color getSelectionColor() {
    return _selectionColor;
  }

  /**
   * Sets the latitude-longitude coordinates of the two corners of interest on the map display.
   *
   * @param point1 one corner of the area of interest.
   * @param point2 the diagonal corner of the area of interest.
   */
  public void setAreaOfInterest(LatLong point1, LatLong point2) {
    _areaOfInterestPoint1 = point1;
    _areaOfInterestPoint2 = point2;
  }

  /**
   * Gets one corner of the area of interest.
   */
  public LatLong getAreaOfInterestPoint1() {
    return _areaOfInterestPoint1;
  }

  /**
   * Gets the diagonal corner of the area of interest.
   */
  public LatLong getAreaOfInterestPoint2() {
    return _areaOfInterestPoint2;
  }

  /**
   * Sets the color of the area of interest. (Internal use only).
   */
  public void setAreaOfInterestColor(Color areaOfInterestColor) {
    _areaOfInterestColor = areaOfInterestColor;
  }

  /**
   * Gets the color of the area of interest. (Internal use only).
   */
  public Color getAreaOfInterestColor() {
    return _areaOfInterestColor;
  }

  /**
   * Gets the initial latitude for the center of the map.
   */
  public double getCenterLat() {
    return _centerLat;
  }

  /**
   * Sets the initial latitude for the center of the map.
   */
  public void setCenterLat(double centerLat) {
    _centerLat = centerLat;
  }

  /**
   * Gets the initial longitude for the center of the map.
   */
  public double getCenterLng() {
    return _centerLng;
  }

  /**
   * Sets the initial longitude for the center of the map.
   */
  public void setCenterLng(double centerLng) {
    _centerLng = centerLng;
  }

  /**
   * Gets the zoom level for the initial map display. This can be from 0 (zoomed out all the way) to
   * MAX_ZOOM.
   *
   * @see #MAX_ZOOM
   */
  public int getZoom() {
    return _zoom;
  }

  /**
   * Sets the zoom level for the initial map display. This can be from 0 (zoomed out all the way) to
   * MAX_ZOOM.
   *
   * @see #MAX_ZOOM
   */
  public void setZoom(int zoom) {
    _zoom = zoom;
  }

  /**
   * Gets the initial map height in pixels.
   */
  public int getInitialHeight() {
    return _initialHeight;
  }

  /**
   * Unused space, in pixels, that surrounds points of interest when initializing the
   * map.
   * This is used to determine the zoom at which the points fit in
   * the specified size (_initialHeight, _initialWidth) while leaving
   * some space around them.
   * Default is 28.
   */
  public int getMargin() {
    return _margin;
  }

  /**
   * The Square Marker size to use for every point in pixels. Increasing this makes the map look
   * blurry, decreasing makes it look blocky.
   *
   * @param size the height of the square marker for every point in pixels
   */
  public void setMarkerSize(int size) {
    _markerSize = size;
    // Clear cached maps so they can be reallocated using the new marker size
    if (_rawMapRef != null) {
      _rawMapRef.clear();
    }
    if (_blurredMapRef != null) {
      _blurredMapRef.clear();
    }
  }

  /**
   * The width of the square marker for every point in pixels. Increasing this makes the map look
   * blurry, decreasing makes it look blocky.
   *
   */
  public int getMarkerSize() {
    return _markerSize;
  }

  /**
   * Sets the color to use as the background for overlay tiles. Default is white with 30% opacity.
   */
  public void setOverlayBackgroundColor(Color color) {
    _tileBackgroundColor = color;
  }

  /**
   * Gets color to use as the background for overlay tiles. Default is white with 30% opacity.
   */
  public Color getOverlayBackgroundColor() {
    return _tileBackgroundColor;
  }

  /**
   * Sets the timeout, in milliseconds, scheduled for the map points. The timer is reset when the
   * map is accessed. 1 hour default.
   *
   * @param timeout Timeout in milliseconds.
   */
  public void setMapPointsTimeout(int timeout) {
    _mapPointsTimeout = timeout;
  }

  /**
   * Gets the timeout, in milliseconds, scheduled for the map points. The timer is reset when the
   * map is accessed. 1 hour default.
   */
  public int getMapPointsTimeout() {
    return _mapPointsTimeout;
  }

  /**
   * The width of the smallest box that bounds all the map points, in pixels at maximum zoom.
   * (Internal use only).
   *
   * @see #getInitialWidth()
   */
  public long getBoundingBoxWidth() {
    return _boundingBoxWidth;
  }

  /**
   * The height of the smallest box that bounds all the map points, in pixels at maximum zoom.
   * (Internal use only).
   *
   * @see #getInitialHeight
   */
  public long getBoundingBoxHeight() {
    return _boundingBoxHeight;
  }

  public int getInitialWidth() {
    return _initialWidth;
  }

  /**
   * Whether a legend image has been set.
   *
   * @return True if _legendImage has been set with RenderedImage data, and false otherwise.
   */
  public boolean haveLegendImage() {
    return _legendImage != null;
  }

  /**
   * Sets a legend to display on the map.
   */
  public void setLegendImage(RenderedImage legendImage) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // If encoding fails, the previous legend is kept and the error is only printed.
      ImageIO.write(legendImage, "png", out);
      _legendImage = out.toByteArray();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  /**
   * Sets the selectionMessageID for the current map.
   */
  public void setSelectionMessageID(String messageID) {
    this._selectionMessageID = messageID;
  }

  /**
   * Gets the selectionMessageID for the current map.
   */
  public String getSelectionMessageID() {
    return _selectionMessageID;
  }

  /**
   * Specifies whether the map should be refreshed after a selection is made.
   */
  public void setRefreshUponSelection(boolean refresh) {
    this._refreshUponSelection = refresh;
  }

  /**
   * Gets whether the map should be refreshed after a selection is made.
   */
  public boolean getRefreshUponSelection() {
    return _refreshUponSelection;
  }

  public static int getMaxNumberOfBindVariables() {
    return DatabaseDependencies.getDatabase().getDBSupport().getQuerySupport().getMaxNumberOfBindVariables();
  }

  public void setAutoScale(boolean autoScale) {
    _autoScale = autoScale;
  }

  public boolean getAutoScale() {
    return _autoScale;
  }

  /**
   * When a location is selected on the map and a message should be displayed regarding that
   * selection, this method determines and returns the message that should be displayed. When this
   * method is left as a stub returning an empty string, nothing is displayed. This method is called
   * by the method handleRequest.
   *
   * @return The message (string) about the area selected. Returning the empty string signifies that
   * no message should be displayed.
   * @see #handleRequest
   */
  public String getSelectionMessage() {
    return "";
  }

  /**
   * When the user hovers over a point on the map, the tooltip that should be displayed is
   * determined by this method.
   *
   * @param clickPoint The point the user moused over.
   * @return The tooltip to display.
   */
  public String getToolTip(LatLong clickPoint) {
    return "";
  }

  /**
   * Processes incoming HTTP requests: requests for map.html, legend and map tile requests,
   * selection updates, map center and zoom updates, and tooltip lookups. Custom map developers
   * should not need to override the handleRequest method. The getSelectionMessage and getToolTip
   * methods are more appropriately overridden.
   */
  public void handleRequest(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    // Every request, including tile fetches, extends the lifetime of the map points.
    postponeTimeout();

    String mapHtml = request.getParameter("map.html");
    String tileParameter = request.getParameter("tile");

    if (mapHtml != null) {
      response.setHeader("Content-Type", "text/html");
      String html = "";
      try {
        html = renderMapTemplate(mapHtml);
      } catch (NullPointerException npe) {
        //ignore
      }
      response.getOutputStream().write(StreamUtil.toBytes(html));
    } else if (request.getParameter("legend") != null) {
      if (this._legendImage != null) {
        response.setHeader("Content-Type", "image/png");
        response.getOutputStream().write(this._legendImage);
      }
    } else if (tileParameter != null) {
      RenderedImage image = generateTile(tileParameter);
      if (image != null) {
        response.setHeader("Content-Type", "image/png");
        ImageIO.write(image, "png", response.getOutputStream());
      }
    }
    // Selection, center, zoom and tooltip parameters are checked independently of the branches
    // above, so one request can both serve content and update state. A malformed selection is only
    // logged, but malformed center, zoom or tooltip values make parseDouble or parseInt throw out
    // of this method.
    String point1Lat = request.getParameter("point1Lat");
    if (point1Lat != null) {
      try {
        setSelection(new LatLong(Double.parseDouble(point1Lat), Double.parseDouble(request.getParameter("point1Lng"))),
            new LatLong(Double.parseDouble(request.getParameter("point2Lat")), Double.parseDouble(request.getParameter("point2Lng"))));
        response.setHeader("Content-Type", "text/plain");
        response.getOutputStream().write(StreamUtil.toBytes(getSelectionMessage()));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    String centerLat = request.getParameter("centerLat");
    if (centerLat != null) {
      setCenterLat(Double.parseDouble(centerLat));
    }
    String centerLng = request.getParameter("centerLng");
    if (centerLng != null) {
      setCenterLng(Double.parseDouble(centerLng));
    }
    String zoomLevel = request.getParameter("zoomLevel");
    if (zoomLevel != null) {
      setZoom(Integer.parseInt(zoomLevel));
    }

    String ttLatStr = request.getParameter("ttLat");
    if (ttLatStr != null) {
      LatLong point = new LatLong(Double.parseDouble(ttLatStr), Double.parseDouble(request.getParameter("ttLng")));
      String tooltip = getToolTip(point);
      response.setHeader("Content-Type", "text/html");
      response.getOutputStream().write(StreamUtil.toBytes(tooltip));
    }
  }

  /**
   * Construct a "wrapped" string out of the tooltip and its lat/long location.
   *
   * @return the wrapped tooltip.
   */
  public String wrapToolTip(String tooltip, LatLong point) {
    // Throws NullPointerException when tooltip is null. An empty tooltip yields an empty string
    // with no location prefix.
    if (tooltip.equals(""))
      return "";
    if (point != null)
      return point.getLat() + "," + point.getLong() + "|" + tooltip;
    else
      return "|" + tooltip;
  }


  //
  // Implementation details.
  //
  /**
   * Calculates the smallest bounding box that will contain all the points on the map. This is
   * useful to maximize the zoom level and not have to manually set it.
   */
  class BoundingBoxCounters {

    double latMin = 90.0;
    double latMax = -90.0;
    double lngMin = 180.0;
    double lngMax = -180.0;

    double lngMinPos = 200.0;
    double lngMaxNeg = -200.0;

    public void addPoint(LatLong ll) {
      latMin = Math.min(latMin, ll.getLat());
      latMax = Math.max(latMax, ll.getLat());
      lngMin = Math.min(lngMin, ll.getLong());
      lngMax = Math.max(lngMax, ll.getLong());
      if (ll.getLong() >= 0.0) {
        lngMinPos = Math.min(lngMinPos, ll.getLong());
      } else {
        lngMaxNeg = Math.max(lngMaxNeg, ll.getLong());
      }
    }

    public void setBoundingBox() {
      // lngRange assumes the points do not cross the date line. lngMinPos and lngMaxNeg, which
      // still hold their 200/-200 sentinels when no point lies on that side, support the
      // alternative span across plus or minus 180.
      double lngRange = lngMax - lngMin;

      // Assume NOT crossing date line
      _boundingBoxWidth = lngToX(lngMax) - lngToX(lngMin);
      // Negated because higher latitudes have smaller y, so the result is positive.
      _boundingBoxHeight = -(latToY(latMax) - latToY(latMin));

      // The center latitude is found in pixel space, not by averaging degrees, because the
      // Mercator projection is not linear in latitude.
      _centerLat = yToLat(latToY(latMin) - _boundingBoxHeight / 2);
      _centerLng = lngMin + lngRange / 2.0;

      // Range if crossing date line
      double reverseLngRange = (180 - lngMinPos) + (lngMaxNeg + 180);

      // It crossed, recalculate things.
      if (lngMinPos != 200.0 && lngMaxNeg != -200.0 && lngRange > reverseLngRange) {
        _centerLng = lngMinPos + reverseLngRange / 2.0;
        _boundingBoxWidth = lngToX(lngMaxNeg) + lngToX(-lngMinPos);
        // Keeps the center longitude within (-180, 180].
        if (_centerLng > 180)
          _centerLng -= 360;
      }
      // Choose the largest zoom at which the bounding box fits within the margins
      if (_initialHeight > 0 && _initialWidth > 0) {
        double minSize = -1.0;
        if (_boundingBoxHeight != 0) {
          // Shifting by MAX_ZOOM gives the ratio of available pixels at zoom 0 to the box
          // size at maximum zoom, that is the scale factor 2^zoom that fits. For example, 200 free
          // pixels over a box of 200<<10 pixels gives 512, so the zoom is 9.
          minSize = ((long) (_initialHeight - _margin * 2) << MAX_ZOOM) / (double) _boundingBoxHeight;
        }
        if (_boundingBoxWidth != 0) {
          double lngSize = ((long) (_initialWidth - _margin * 2) << MAX_ZOOM) / (double) _boundingBoxWidth;
          if (_boundingBoxHeight != 0) {
            minSize = Math.min(minSize, lngSize);
          } else {
            minSize = lngSize;
          }
        }
        // logBase2 takes an int, so ratios of 2^31 or more (a tiny box) overflow the cast. A ratio
        // below 1 truncates to 0, which also gives zoom 0. -1 means the box is a single point, and
        // that case falls back to zoom 0.
        _zoom = (minSize != -1.0) ? logBase2((int) minSize) : 0;

        if (_zoom > MAX_ZOOM)
          _zoom = MAX_ZOOM;
      }
    }
  }

  /**
   * Floor of log2 for a positive int, found by a binary search over shift widths of 16, 8, 4, 2
   * and 1. For example, 512 returns 9. Returns 0 for inputs of 0 or 1.
   */
  int logBase2(int minSize) {
    int rv = 0;
    for (int bit = 16; bit > 0; bit >>= 1) {
      int temp = minSize >>> bit;
      if (temp > 0) {
        minSize = temp;
        rv = rv | bit;
      }
    }
    return rv;
  }

  /**
   * Sets up the default center and zoom of the map so that all the points that need to be
   * displayed are visible.
   */
  public void computeBoundingBox() {
    if (_initialWidth < 0)
      throw new IllegalArgumentException("Invalid InitialWidth: " + _initialWidth);
    if (_initialHeight < 0)
      throw new IllegalArgumentException("Invalid InitialHeight: " + _initialHeight);
    if (_margin < 0)
      throw new IllegalArgumentException("Invalid Margin: " + _margin);

    counters = new BoundingBoxCounters();

    boolean haveCenter = false;

    // The lat/lng range of the area of interest is included in the bounding box, so that the four
    // corners are visible. Also, the middle part of the range is included to ensure that the
    // correct hemisphere is used.
    if (_areaOfInterestPoint1 != null) {
      haveCenter = true;
      counters.addPoint(_areaOfInterestPoint1);
      counters.addPoint(_areaOfInterestPoint2);
      // When lng1 > lng2 the area wraps across the date line, so its midpoint is measured eastward
      // from lng1. Adding that point makes the bounding box pick the wrapping side.
      double lng1 = _areaOfInterestPoint1._lng;
      double lng2 = _areaOfInterestPoint2._lng;
      double midLng;
      if (lng1 <= lng2) {
        midLng = (lng1 + lng2) / 2;
      } else {
        midLng = lng1 + ((180 - lng1) + (180 + lng2)) / 2;
        if (midLng > 180) {
          midLng -= 360;
        }
      }
      counters.addPoint(new LatLong(_areaOfInterestPoint1._lat, midLng));
    }

    for (int ds = 0; ds < _dataSets.length; ds++) {
      List<LatLong> mapPoints = _dataSets[ds].getMapPoints();

      // haveCenter stays false only if there is no area of interest and every data set is empty.
      haveCenter |= mapPoints.size() > 0;
      for (LatLong ll : mapPoints) {
        counters.addPoint(ll);
      }
    }

    if (haveCenter) {
      counters.setBoundingBox();
    } else {
      //if map is truely empty then default zoom level and center to zero.
      _centerLat = 0.0;
      _centerLng = 0.0;
      _zoom = 0;

      // the whole world at maximum zoom
      _boundingBoxWidth = (long) TILE_SIZE << MAX_ZOOM;
      _boundingBoxHeight = (long) TILE_SIZE << MAX_ZOOM;
    }
  }

  HeatMapDataSet[] _dataSets = new HeatMapDataSet[0];

  WeakReference<int[][][]> _rawMapRef;

  WeakReference<int[][][]> _blurredMapRef;

  // A pattern to represent strings inserted into the query string by Bing Maps
  private static final Pattern bingQuadTreePattern =
      Pattern.compile("^([a-zA-z_]*)([0-3]+)\\.png$");

  // A pattern to represent strings inserted into the query string by Google Maps
  private static final Pattern googleTilePattern =
      Pattern.compile("^([a-zA-z_]*)([0-9]+)_([0-9]+)_([0-9]+)\\.png$");

  private static final double PI_OVER_180 = Math.PI / 180;

  /*
   * Number of pixels per degree of longitude at zoom level 0.
   */
  private static final double PIXELS_PER_DEGREE = TILE_SIZE / 360.0;

  /*
   * Number of pixels per radian at zoom level 0.
   */
  private static final double PIXELS_PER_RADIAN = TILE_SIZE / (2 * Math.PI);

  private TimerTask _mapPointsTimeoutTask;

  /**
   * Parses a tile ID that was in the query string when the tile was requested by JavaScript code in
   * the map.html file.
   */
  XYTileId parseTileId(String tileId) {
    // Check a "tile" param, e.g. tile=13225544.png. Case for satellite tile map (Bing maps).
    Matcher bingMatcher = bingQuadTreePattern.matcher(tileId);
    if (bingMatcher.matches()) {
      // Map from the tile id string that Bing maps gives us in the URL, to a more convenient form,
      // namely a XYTileId instance.
      XYTileId tileID = quadTreeIdToTileId(bingMatcher.group(2));
      if (tileID != null) {
        tileID.prefix = bingMatcher.group(1);
      }
      return tileID;
    }

    // A URL parameter derived from the JavaScript Google Maps API has been detected. Case for
    // Google road maps and terrain maps.
    Matcher googleMatcher = googleTilePattern.matcher(tileId);
    if (googleMatcher.matches()) {
      try {
        int zoom = Integer.parseInt(googleMatcher.group(2));
        int x = Integer.parseInt(googleMatcher.group(3));
        int y = Integer.parseInt(googleMatcher.group(4));
        XYTileId tileID = createGoogleTileId(x, y, zoom);
        tileID.prefix = googleMatcher.group(1);
        return tileID;
      } catch (NullPointerException npe) {
        return null;
      }
    }
    return null;
  }

  /**
   * Performs generation of map image tile data, and returns the result.
   * <p/>
   * The tile params may look like: <ul> <li> <b>Bing</b> - "t13225544.png" (prefix followed by a
   * quad tree id) </li> <li> <b>Google maps</b> - "t13_5132_7642.png" (prefix followed by
   * zoom_x_y) </li> </ul>
   *
   * @param tileParameter the tile param, for e.g. "t13225544.png". It is extracted from the HTTP
   * query string. If the tile can not be generated, null is returned
   * @return RenderedImage instance, ready for the main file to "write" it to the wire
   */
  RenderedImage generateTile(String tileParameter) {
    XYTileId tileId = parseTileId(tileParameter);
    if (tileId == null) {
      return null;
    }

    BufferedImage bufferedImage
        = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = bufferedImage.createGraphics();
    // SRC composite replaces the pixels instead of blending with them, so the translucent
    // background alpha is stored exactly in the tile.
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
    g2d.setColor(_tileBackgroundColor);
    g2d.fillRect(0, 0, TILE_SIZE, TILE_SIZE);

    generateMapTile(g2d, tileId);

    g2d.dispose();
    return bufferedImage;
  }

  /**
   * Draws the heat map points that fall within the given tile.
   */
  public void generateMapTile(Graphics2D g2d, XYTileId tileId) {
    // The raw and blurred arrays are held through WeakReferences so the garbage collector can
    // reclaim them between tile requests. They are reused and reset by initArray on every tile, so
    // they are not safe for concurrent tile generation on one instance.
    int[][][] rawMap = _rawMapRef != null ? _rawMapRef.get() : null;
    if (rawMap == null) {
      // _boundaryWidth sets the array dimensions, so it is only recomputed when a new array is
      // allocated. setMarkerSize clears the cached references, which forces that allocation and
      // keeps the width and the array size in step.
      _boundaryWidth = _markerSize / 2;
      rawMap = newArray();
      _rawMapRef = new WeakReference<int[][][]>(rawMap);
    }
    initArray(rawMap);

    int count = addPointsToTile(rawMap, tileId);
    // Even a tile with no points is blurred and painted when the background is not fully
    // transparent.
    if (count > 0 || _tileBackgroundColor.getAlpha() > 0) {
      int[][][] blurredMap = blurMap(rawMap);

      final int[] counts = new int[_dataSets.length];
      for (int x = 0; x < TILE_SIZE; x++) {
        for (int y = 0; y < TILE_SIZE; y++) {
          boolean havePoint = false;
          for (int ds = 0; ds < _dataSets.length; ++ds) {
            // Reads the blurred array shifted by _boundaryWidth, so only the inner TILE_SIZE
            // square is drawn and the border only feeds the blur.
            int val = blurredMap[ds][x + _boundaryWidth][y + _boundaryWidth];

            havePoint |= val >= 0;
            counts[ds] = val;
          }
          if (havePoint) {
            Color c = getColorForValues(counts);
            if (c != null) {
              g2d.setColor(c);
              g2d.fillRect(x, y, 1, 1);
            }
          }
        }
      }

    }
  }

  /**
   * @return the frame html. (Internal use only).
   */
  public String getMapFrameHTML() {
    return _mapFrameHTML;
  }

  private int[][][] newArray() {
    return new int[_dataSets.length][TILE_SIZE + 2 * _boundaryWidth][TILE_SIZE + 2 * _boundaryWidth];
  }

  void initArray(int[][][] array) {
    // Assumes the array is square and has one layer per data set.
    int limit = array[0].length;
    for (int ds = 0; ds < _dataSets.length; ++ds) {
      for (int x = 0; x < limit; x++) {
        for (int y = 0; y < limit; y++) {
          array[ds][x][y] = -1;
        }
      }
    }
  }

  /*
   * Fleshes out the rawMap by spreading out point values to cover a marker-sized block.
   */
  int[][][] blurMap(int[][][] rawMap) {
    int[][][] blurredMap = _blurredMapRef != null ? _blurredMapRef.get() : null;

    if (blurredMap == null) {
      blurredMap = newArray();
      _blurredMapRef = new WeakReference<int[][][]>(blurredMap);
    }
    initArray(blurredMap);

    final int size = blurredMap[0].length;
    final int[] counts = new int[_dataSets.length];

    for (int x = 0; x < size; x++) {
      for (int y = 0; y < size; y++) {
        boolean havePoint = false;
        for (int ds = 0; ds < _dataSets.length; ++ds) {
          counts[ds] = rawMap[ds][x][y];
          havePoint |= counts[ds] >= 0;
        }
        if (havePoint) {
          // Offsets by _boundaryWidth so the marker is roughly centered on the raw cell. With
          // _markerSize 5 the boundary is 2, so cell x covers x-2..x+2.
          applyRectanglePattern(blurredMap, _markerSize, x - _boundaryWidth,
              y - _boundaryWidth, counts);
        }
      }
    }

    return blurredMap;
  }

  /**
   * Merges a rectangle pattern into a blurred map.
   */
  void applyRectanglePattern(int[][][] blurredArray, int patternSize, int x0, int y0,
                               int[] counts) {
    int blurArraySize = blurredArray[0].length;
    // Clips the marker square to the array bounds. x0 and y0 can be negative, by up to
    // _boundaryWidth, or can run past the far edge. For example, with patternSize 5, x0 = -2 gives
    // xMin = 2, so only columns 2..4 of the pattern are written.
    int xMin = x0 >= 0 ? 0 : -x0;
    int yMin = y0 >= 0 ? 0 : -y0;
    int xAdj = x0 + patternSize - blurArraySize;
    int xMax = xAdj > 0 ? patternSize - xAdj : patternSize;
    int yAdj = y0 + patternSize - blurArraySize;
    int yMax = yAdj > 0 ? patternSize - yAdj : patternSize;

    for (int xPattern = xMin; xPattern < xMax; xPattern++) {
      for (int yPattern = yMin; yPattern < yMax; yPattern++) {
        // x,y are mapped to a range in the actual image which corresponds to the pattern where x=0
        // is where the pattern starts and where subsequent x values are left to right and subsequent
        // y values go top to bottom.
        for (int ds = 0; ds < _dataSets.length; ++ds) {
          if (counts[ds] >= 0) {
            int blurValue = blurredArray[ds][x0 + xPattern][y0 + yPattern];
            if (blurValue < 0) blurValue = 0;
            // Adds this cell's count across the whole marker square, and clamps at
            // Integer.MAX_VALUE on overflow as addPointsToTile does.
            int sum = blurValue + counts[ds];
            if (sum < 0) sum = Integer.MAX_VALUE;

            blurredArray[ds][x0 + xPattern][y0 + yPattern] = sum;
          }
        }
      }
    }
  }

  /**
   * The first data set, in array order, that yields a non-null color wins. Earlier data sets
   * therefore take priority where data sets overlap.
   */
  public Color getColorForValues(int[] values) {
    Color color = null;
    for (int ds = 0; ds < _dataSets.length; ++ds) {
      color = _dataSets[ds].getColorMap().getColorForValue(values[ds]);
      if (color != null) {
        break;
      }
    }
    return color;
  }

  /**
   * Accumulates the weights of the filtered points of each data set into rawMap cells for this
   * tile, including the border. Returns how many points were added, and a point counts once for
   * each data set that holds it.
   */
  private int addPointsToTile(int[][][] rawMap, XYTileId tileId) {
    final int adjTileSize = TILE_SIZE + 2 * _boundaryWidth;

    final int zoomScale = MAX_ZOOM - tileId.zoom;
    // tile coordinates times TILE_SIZE (2^8)
    final int tileXLow = (tileId.x << 8) - _boundaryWidth;
    final int tileXHigh = tileXLow + adjTileSize;
    final int tileYLow = (tileId.y << 8) - _boundaryWidth;
    final int tileYHigh = tileYLow + adjTileSize;

    // Shifting left by zoomScale converts from pixels at the tile's zoom to pixels at MAX_ZOOM,
    // the space that xToLng and yToLat expect. The shift is done in int before widening to long,
    // so it relies on tile pixels times 2^zoomScale staying below 2^31. At MAX_ZOOM the world is
    // 256<<19 = 2^27 pixels wide, so that holds.
    double lngLow = xToLng(tileXLow << zoomScale);
    double lngHigh = xToLng(tileXHigh << zoomScale);
    // Y grows southward, so the low pixel edge gives the high latitude and the high edge gives the
    // low latitude.
    double latHigh = yToLat(tileYLow << zoomScale);
    double latLow = yToLat(tileYHigh << zoomScale);

    int count = 0; // return the number of points added

    for (int ds = 0; ds < _dataSets.length; ++ds) {
      HeatMapDataSet dataSet = _dataSets[ds];

      for (LatLong latLong : dataSet.getMapPoints()) {
        double lat = latLong.getLat();
        double lng = latLong.getLong();

        if (lng >= lngLow && lng < lngHigh && lat >= latLow && lat < latHigh) {
          // Projects the point to pixels at MAX_ZOOM and shifts right by zoomScale to get pixels
          // at the tile's zoom, then subtracts the widened tile origin. The result indexes rawMap,
          // which carries a border of _boundaryWidth on each side.
          int x = (((int) lngToX(lng) >> zoomScale) - tileXLow);
          int y = (((int) latToY(lat) >> zoomScale) - tileYLow);
          // A second range check on x and y guards against rounding at the tile edges that the
          // lat/lng test above might let through.
          if (dataSet.filter(latLong) && x >= 0 && x < adjTileSize && y >= 0 && y < adjTileSize) {
            int rawValue = rawMap[ds][x][y];
            // -1 marks "no point here", so it must become 0 before a weight is added.
            if (rawValue < 0) rawValue = 0;
            int sum = rawValue + dataSet.getWeight(latLong);
            // A negative sum means int overflow, so the value saturates at Integer.MAX_VALUE
            // instead of wrapping around.
            if (sum < 0) sum = Integer.MAX_VALUE;
            rawMap[ds][x][y] = sum;
            ++count;
          }
        }
      }
    }

    return count;
  }

  /**
   * Convert a longitude in degrees to X coordinate in pixel units at maximum zoom.
   *
   * @param longitude in the range (-180..+180]
   * @return X value in the range (0..(TILE_SIZE&lt;&lt;MAX_ZOOM))
   */
  public static long lngToX(double longitude) {
    final long offset = (long) TILE_SIZE << (MAX_ZOOM - 1);
    // Linear in longitude: 0 degrees maps to the offset (half the world width at maximum zoom),
    // and each degree spans PIXELS_PER_DEGREE pixels at zoom 0, scaled by 2^MAX_ZOOM. Longitude
    // -180 maps to 0 and +180 maps to TILE_SIZE << MAX_ZOOM.
    double d = offset + longitude * PIXELS_PER_DEGREE * (1L << MAX_ZOOM);
    return Math.round(d);
  }

  /**
   * Convert a latitude in degrees to Y coordinate in pixel units at maximum zoom.
   *
   * @param latitude in the range (-85..+85)
   * @return Y value in the range (0..(TILE_SIZE&lt;&lt;MAX_ZOOM))
   */
  public static long latToY(double latitude) {
    double radians = latitude * PI_OVER_180;
    double a = Math.sin(radians);
    final long offset = (long) TILE_SIZE << (MAX_ZOOM - 1);
    // Mercator projection: 0.5*ln((1+sin)/(1-sin)) is the Mercator y in radians, negated so north
    // is up (smaller y). Latitude 0 maps to the offset, the vertical middle of the world.
    // Latitudes of plus or minus 90 make the log infinite, which is why the documented input range
    // stops near 85.
    double b = offset + 0.5 * Math.log((1 + a) / (1 - a)) * -PIXELS_PER_RADIAN * (1L << MAX_ZOOM);
    return Math.round(b);
  }

  /**
   * Convert a X coordinate in pixels at maximum zoom to longitude in degrees
   *
   * @param x pixel X in the range (0..(TILE_SIZE&lt;&lt;MAX_ZOOM))
   * @return longitude in the range (-180..+180]
   */
  public static double xToLng(long x) {
    final long offset = (long) TILE_SIZE << (MAX_ZOOM - 1);
    // Inverse of lngToX. The result is not wrapped, so x values outside the world width give
    // longitudes beyond plus or minus 180.
    return (x - offset) / (PIXELS_PER_DEGREE * (1L << MAX_ZOOM));
  }

  /**
   * Convert a Y coordinate in pixels at maximum zoom to latitude in degrees
   *
   * @param y pixel Y in the range (0..(TILE_SIZE&lt;&lt;MAX_ZOOM))
   * @return latitude in the range (-85..+85)
   */
  public static double yToLat(long y) {
    final long offset = (long) TILE_SIZE << (MAX_ZOOM - 1);
    // Inverse of latToY: the Gudermannian function turns the Mercator y back into a latitude in
    // degrees.
    return (2 * Math.atan(Math.exp((y - offset) / (-PIXELS_PER_RADIAN * (1L << MAX_ZOOM)))) - Math.PI / 2) / PI_OVER_180;
  }

  /**
   * @return the tile id, or null if the quad tree id is invalid
   */
  static XYTileId quadTreeIdToTileId(String tileId) {
    // Each quad digit encodes one zoom level, so the string length is the zoom. An empty string
    // yields tile 0,0 at zoom 0.
    if (tileId == null || tileId.length() > MAX_ZOOM) {
      return null;
    }

    int x = 0;
    int y = 0;

    for (int i = 0; i < tileId.length(); i++) {
      char aChar = tileId.charAt(i);
      if (aChar < '0' || aChar > '3') {
        return null;
      }

      // Bit 0 of each digit is the x bit and bit 1 is the y bit, read from the most significant
      // level down. For example, "13" gives x = 0b11 = 3 and y = 0b01 = 1 at zoom 2.
      int bits = aChar - '0';
      x <<= 1;
      if ((bits & 1) != 0) {
        x |= 1;
      }

      y <<= 1;
      if ((bits & 2) != 0) {
        y |= 1;
      }
    }

    return new XYTileId(x, y, tileId.length());
  }

  /**
   * Expects pixel coordinates at the given zoom, and produces the reverse of quadTreeIdToTileId's
   * encoding.
   */
  static String xyToQuadTreeId(long x, long y, int zoom) {
    x = x / TILE_SIZE;
    y = y / TILE_SIZE;
    StringBuffer result = new StringBuffer(MAX_ZOOM + 1);
    for (int i = zoom - 1; i >= 0; i--) {
      long bits = ((x >>> i) & 1) | (((y >>> i) & 1) << 1);
      result.append((char) ('0' + bits));
    }
    return result.toString();
  }

  private XYTileId createGoogleTileId(int x, int y, int zoom) {
    // Rejects a zoom beyond GOOGLE_MAX_ZOOM and negative coordinates, so a null return here makes
    // the caller in parseTileId throw NullPointerException, which is caught there and returned as
    // null.
    if (zoom < 0 || zoom > GOOGLE_MAX_ZOOM || x < 0 || x >= (TILE_SIZE << zoom)
        || y < 0 || y >= (TILE_SIZE << zoom)) {
      return null;
    }

    return new XYTileId(x, y, zoom);
  }

  /**
   * Only maps whose data sets hold raw point lists need the expiry timer. Each request cancels the
   * pending task and schedules a fresh one, so the timeout counts from the last access. purge
   * drops the cancelled tasks from the scheduler's queue.
   */
  synchronized void postponeTimeout() {
    boolean doTimeoutsHere = false;

    for (HeatMapDataSet dataSet : _dataSets) {
      if (dataSet.getMapPointsRaw() != null) {
        doTimeoutsHere = true;
      }
    }
    if (!doTimeoutsHere) {
      return;
    }

    if (_mapPointsTimeoutTask != null) {
      _mapPointsTimeoutTask.cancel();
    }

    _mapPointsTimeoutTask = new HeatMapTimerTask(this);
    HeatMapScheduler scheduler = HeatMapScheduler.getInstance();
    scheduler.purge();
    scheduler.schedule(_mapPointsTimeoutTask, _mapPointsTimeout);
  }

}
