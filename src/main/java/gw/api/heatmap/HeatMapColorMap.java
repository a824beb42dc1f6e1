package gw.api.heatmap;

import gw.lang.PublishInGosu;

import java.awt.Color;

/**
 * Supplies the colors and legend labels that a data set uses to render point values.
 */
@PublishInGosu
public interface HeatMapColorMap {
  /**
   * Returns an array of awt.Colors, this will be used to animate the map.
   */
  public Color[] getColors();

  /**
   * Returns a string array that will be displayed in the legend.
   */
  public String[] getLabels();

  /**
   * Return the Color for a particular point value.
   */
  public Color getColorForValue(int count);
}
