/*
 * Unit tests for the generator base class, placed in its own package so they can read XYTileId's
 * fields and call parseTileId, generateTile and the raw point accessors directly. Each test wraps
 * Points data sets in an anonymous generator whose page template is empty. Points returns fixed
 * points, gives each point one weight, drops points on one longitude and counts its queries.
 */
package gw.api.heatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class HeatMapGeneratorBaseTest {

  private static HeatMapGeneratorBase generator(HeatMapDataSet... dataSets) {
    HeatMapGeneratorBase generator = new HeatMapGeneratorBase("test") {
      @Override
      public String renderMapTemplate(String mapName) {
        return "";
      }
    };
    generator.setDataSets(dataSets);
    return generator;
  }

  /**
   * Points with the given weight, less those on the filtered longitude.
   */
  private static class Points extends HeatMapDataSet {
    final List<LatLong> _points;
    final int _weight;
    final double _filteredLng;
    /**
     * Counts the calls to mapPointQuery, so the timeout test can tell whether the points were
     * queried again.
     */
    int _queries;

    Points(int weight, double filteredLng, LatLong... points) {
      _points = Arrays.asList(points);
      _weight = weight;
      _filteredLng = filteredLng;
    }

    @Override
    public List<LatLong> mapPointQuery() {
      _queries++;
      return _points;
    }

    @Override
    public int getWeight(LatLong mapPoint) {
      return _weight;
    }

    @Override
    public boolean filter(LatLong point) {
      // Keeps a point unless its longitude equals _filteredLng exactly; the tests pass 999 to
      // filter nothing.
      return point.getLong() != _filteredLng;
    }
  }

  @Test
  public void tileIdsParseAsBingQuadKeysOrGoogleZoomXY() {
    HeatMapGeneratorBase generator = generator();
    // Each quad-key digit adds one zoom level, with bit 1 going to x and bit 2 going to y. The
    // digits 0,1,2,3 give x bits 0101 = 5, y bits 0011 = 3 and zoom 4.
    XYTileId bing = generator.parseTileId("t0123.png");
    assertEquals(Arrays.asList(5, 3, 4), Arrays.asList(bing.x, bing.y, bing.zoom));
    assertEquals("t", bing.prefix);
    XYTileId google = generator.parseTileId("t13_5132_7642.png");
    assertEquals(Arrays.asList(5132, 7642, 13), Arrays.asList(google.x, google.y, google.zoom));
    // Zoom 18 is still accepted.
    assertNotNull(generator.parseTileId("t18_0_0.png"));
    // These are rejected: a digit 4, an overlong quad key, zoom 19, a negative column and a suffix
    // other than png.
    for (String bad : new String[] {"t0124.png", "t01234012340123401230.png", "t19_0_0.png", "t1_-1_0.png", "t1_0_0.jpg"}) {
      assertNull(bad, generator.generateTile(bad));
    }
  }

  @Test
  public void tileSumsWeightsOfFilteredPointsAndTheFirstColouredDataSetWins() {
    LatLong p = new LatLong(0.1, 0.1);
    LatLong q = new LatLong(0.1, 0.2);
    // The first set has weight 3 and drops q. Its map has increment 2, so red covers 1 to 2 and
    // green covers 3 to 4.
    Points first = new Points(3, 0.2, p, q);
    first.setColorMap(new RangeColorMap(new Color[] {Color.RED, Color.GREEN}, 2));
    // The second set keeps both points with weight 1 and colours everything blue.
    Points second = new Points(1, 999, p, q);
    second.setColorMap(new RangeColorMap(new Color[] {Color.BLUE}));
    HeatMapGeneratorBase generator = generator(first, second);
    generator.setOverlayBackgroundColor(Color.BLACK);

    // The shift turns MAX_ZOOM pixels into zoom 10 pixels, where the 0.1 degree gap between p and
    // q spans about 73 pixels.
    int shift = HeatMapGeneratorBase.MAX_ZOOM - 10;
    int y = (int) (HeatMapGeneratorBase.latToY(0.1) >> shift);
    int px = (int) (HeatMapGeneratorBase.lngToX(0.1) >> shift);
    int qx = (int) (HeatMapGeneratorBase.lngToX(0.2) >> shift);
    BufferedImage tile = (BufferedImage) generator.generateTile("t10_" + (px >> 8) + "_" + (y >> 8) + ".png");
    // Weight 3 falls in the second bucket of increment 2.
    assertEquals(Color.GREEN.getRGB(), tile.getRGB(px & 255, y & 255));
    // The first data set filters q out, so the second one colours it.
    assertEquals(Color.BLUE.getRGB(), tile.getRGB(qx & 255, y & 255));
    // The pixel halfway between the two points lies outside both markers, so it shows the black
    // background.
    assertEquals(Color.BLACK.getRGB(), tile.getRGB((px + qx) / 2 & 255, y & 255));
  }

  @Test
  public void selectionCountsAndSumsFilteredPointsAcrossTheAntimeridian() {
    // Weight 5, with longitude 179 filtered out. Of the five points, one has latitude 50 and one
    // lies at longitude 0.
    Points points = new Points(5, 179,
        new LatLong(0, 175), new LatLong(0, -175), new LatLong(0, 0), new LatLong(0, 179), new LatLong(50, 175));
    HeatMapGeneratorBase generator = generator(points);
    // Longitude runs east from 170 across the date line to -170. This takes 175 and -175 (count 2,
    // sum 10), while 179 is filtered and 0 and latitude 50 fall outside.
    generator.setSelection(new LatLong(-10, 170), new LatLong(10, -170));
    assertEquals(2, points.getCountOfPointsSelected());
    assertEquals(10, points.getSumOfSelectedPoints());
    // With the corners swapped, longitude runs from -170 east to 170 and only the point at 0
    // remains. Latitude 0 is inside in either corner order.
    generator.setSelection(new LatLong(10, -170), new LatLong(-10, 170));
    assertEquals(1, points.getCountOfPointsSelected());
    assertEquals(Arrays.asList(new LatLong(0, 0)),
        points.generateSelectedSetOfPoints(new LatLong(10, -170), new LatLong(-10, 170)));
  }

  @Test
  public void boundingBoxFitsAllPointsAndTakesTheShortWayOverTheDateLine() {
    HeatMapGeneratorBase generator = generator(new Points(1, 999, new LatLong(10, 10), new LatLong(20, 30)));
    generator.setSize(512, 512);
    // At 512 by 512, the points 10,10 and 20,30 centre on longitude 20 at zoom 5.
    generator.computeBoundingBox();
    assertEquals(20.0, generator.getCenterLng(), 1e-9);
    // Mercator: the middle in pixels lies north of the middle in degrees.
    assertEquals(15.0587, generator.getCenterLat(), 1e-4);
    assertEquals(5, generator.getZoom());

    // Points at 170 and -170 centre on 180, across a 20 degree gap rather than a 340 degree one.
    generator.setDataSets(new Points(1, 999, new LatLong(0, 170), new LatLong(0, -170)));
    generator.computeBoundingBox();
    assertEquals(180.0, generator.getCenterLng(), 1e-9);
    assertEquals(5, generator.getZoom());

    // With no points, the centre and zoom are all 0.
    generator.setDataSets(new Points(1, 999));
    generator.computeBoundingBox();
    assertEquals(Arrays.asList(0.0, 0.0, 0.0),
        Arrays.asList(generator.getCenterLat(), generator.getCenterLng(), (double) generator.getZoom()));

    // A negative margin makes computeBoundingBox throw.
    generator.setMargin(-1);
    try {
      generator.computeBoundingBox();
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void pointsExpireAfterTheTimeoutAndAreQueriedAgain() throws InterruptedException {
    Points points = new Points(1, 999, new LatLong(1, 1));
    HeatMapGeneratorBase generator = generator(points);
    // After a 50 ms timeout, the points set by hand are dropped by the time 300 ms have passed.
    generator.setMapPointsTimeout(50);
    points.setMapPoints(Collections.<LatLong>emptyList());
    Thread.sleep(300);
    assertNull(points.getMapPointsRaw());
    // getMapPoints queries again and gets the one point. Exactly one query shows that setMapPoints
    // itself ran none.
    assertEquals(1, points.getMapPoints().size());
    assertEquals(1, points._queries);

    // After a shutdown the next use starts a new timer.
    HeatMapScheduler.getInstance().shutdown();
    // postponeTimeout after a shutdown still schedules the expiry.
    generator.postponeTimeout();
    Thread.sleep(300);
    assertNull(points.getMapPointsRaw());
  }

  @Test
  public void wrapToolTipPrefixesThePoint() {
    HeatMapGeneratorBase generator = generator();
    assertEquals("1.5,-2.0|text", generator.wrapToolTip("text", new LatLong(1.5, -2)));
    // A null point leaves an empty prefix before the bar.
    assertEquals("|text", generator.wrapToolTip("text", null));
    // Empty text stays empty, with no point prefix.
    assertEquals("", generator.wrapToolTip("", new LatLong(1.5, -2)));
  }
}
