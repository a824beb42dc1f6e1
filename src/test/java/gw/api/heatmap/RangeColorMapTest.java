/*
 * Checks how RangeColorMap turns a value into a colour and into legend labels, and that a data set
 * starts with the shared default count map.
 */
package gw.api.heatmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.util.List;

import org.junit.Test;

public class RangeColorMapTest {
  private static final Color[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

  @Test
  public void valuesFallInBucketsOfIncrementAndClampToTheLastColour() {
    // With increment 5, red covers 1 to 5, green 6 to 10 and blue 11 upward, while 0 and negative
    // values have no colour.
    RangeColorMap map = new RangeColorMap(COLORS, 5);
    assertNull(map.getColorForValue(0));
    assertNull(map.getColorForValue(-3));
    assertEquals(Color.RED, map.getColorForValue(1));
    assertEquals(Color.RED, map.getColorForValue(5));
    assertEquals(Color.GREEN, map.getColorForValue(6));
    assertEquals(Color.BLUE, map.getColorForValue(11));
    assertEquals(Color.BLUE, map.getColorForValue(1000));
  }

  @Test
  public void labelsFollowIncrementAndScale() {
    // Without an increment, each label is a single count, and the last one is open-ended.
    assertArrayEquals(new String[] {"1", "2", ">= 3"}, new RangeColorMap(COLORS).getLabels());
    assertArrayEquals(new String[] {"<= 5", "<= 10", "> 10"}, new RangeColorMap(COLORS, 5).getLabels());
    // Increment 10 with scale 10 divides the bounds, giving labels of 1 and 2.
    assertArrayEquals(new String[] {"<= 1", "<= 2", "> 2"}, new RangeColorMap(COLORS, 10, 10).getLabels());
  }

  @Test
  public void dataSetsStartWithTheDefaultCountMap() {
    HeatMapDataSet dataSet = new HeatMapDataSet() {
      @Override
      public List<LatLong> mapPointQuery() {
        return null;
      }
    };
    // The data set must hold the very same default instance.
    assertSame(RangeColorMap.DEFAULT_COUNT_MAP, dataSet.getColorMap());
    assertEquals(10, RangeColorMap.DEFAULT_COLORS.length);
  }
}
