package gw.api.heatmap;

import gw.lang.PublishInGosu;

import java.awt.Color;

@PublishInGosu
/**
 * This is a simple color map that will step from its minimum color
 * to its maximum color by a fixed increment.
 */
public class RangeColorMap implements HeatMapColorMap {
  Color[] colors;
  int     increment;
  int     scale;
  String[] labels;

  /**
   * Creates an heat map color range with a minimum count of 1.
   *
   * @param colors     array of Color objectes specifying the span of colors.
   */
  public RangeColorMap(Color[] colors) {
    this(colors, 1, 1);
  }

  /**
   * Creates an heat map color range with a minimum count of 1.
   *
   * @param colors     array of Color objectes specifying the span of colors.
   * @param increment  number of values covered by each color.
   */
  public RangeColorMap(Color[] colors, int increment) {
    this(colors, increment, 1);
  }

  public RangeColorMap(Color[] colors, int increment, int scale) {
    this.colors = colors;
    this.increment = increment;
    this.scale = scale;
    initLabels();
  }

  public Color[] getColors() {
    return colors;
  }

  public int getIncrement() {
    return increment;
  }

  public int getScale() {
    return scale;
  }

  public String[] getLabels() {
    return labels;
  }

  public void setLabels(String[] labels) {
    this.labels = labels;
  }

  /**
   * @param value the number of map points that occurred at this mile marker.
   * @return returns the color for this number of occurrences on the color map.
   */
  public Color getColorForValue(int value) {
    // Zero or negative values have no color, so callers get null.
    if(value <= 0)
      return null;

    // Ceiling division into buckets: with increment 5, values 1-5 give index 0 and 6-10 give index
    // 1.
    int colorIndex = ((value + increment - 1) / increment) - 1;
    if (colorIndex < 0) {
      colorIndex = 0;
    }
    // Values beyond the last bucket use the last color.
    return colors[colorIndex < colors.length ? colorIndex : colors.length - 1];
  }

  public String formatAmount(int value) {
    return Integer.toString(value);
  }

  /**
   * Field order matters: DEFAULT_COLORS must be initialized before DEFAULT_COUNT_MAP reads it.
   */
  public static final Color[]          DEFAULT_COLORS    = defaultColors();
  public static final RangeColorMap DEFAULT_COUNT_MAP = new RangeColorMap(DEFAULT_COLORS);

  void initLabels() {
    labels = new String[colors.length];
    for (int i = 1; i < colors.length; i++) {
      // Each label is the upper bound of its bucket, divided by scale using integer division;
      // increment 5 and scale 1 give "<= 5", "<= 10".
      int value = i * increment/scale;
      labels[i - 1] = increment == 1
              ? formatAmount(value)
              : "<= " + formatAmount(value);
    }
    // The last label is open-ended because getColorForValue clamps high values to the last color.
    labels[colors.length - 1] = increment == 1
            ? ">= " + formatAmount(colors.length/scale)
            : "> " + formatAmount(((colors.length-1)*increment)/scale);
  }

  static Color[] defaultColors() {
    // The slots below need at least 8 entries; initColorMapHSV returns 10.
    Color[] defaultColors = initColorMapHSV(0.7647059f, 1.0f);
    // replace the green entries of the generated table
    defaultColors[3] = defaultColors[4]; // instead of green
    defaultColors[4] = defaultColors[6]; // instead of green
    defaultColors[5] = Color.YELLOW; // replacement for green
    defaultColors[6] = Color.ORANGE;
    defaultColors[7] = new Color(0xff, 0x99, 0); // colorTable has a dark orange
    return defaultColors;
  }

  static Color[] initColorMapHSV(float V, float S) {
    Color[]    colors = new Color[256];
    float degrees = (240f / 255f);
    for (int i = 0; i < 256; i++) {
      float hue = i * degrees;
      // Filled in reverse, so index 0 holds the last step of the hue sweep.
      colors[colors.length - 1 - i] = new Color(
        hsvIntensity(hue + 240, V, S),
        hsvIntensity(hue + 120, V, S),
        hsvIntensity(hue, V, S)
      );
    }

    int length     = 10;
    Color[] defaultColors = new Color[length];

    for (int i = 0; i < defaultColors.length; i++) {
      // Takes evenly spaced samples: with length 10 the indexes are 25, 51, ..., 255, and the
      // largest stays within the 256-entry table.
      int val = (i + 1) * 255 / length;

      if (val > colors.length) {
        val = colors.length - 1;
      }
      defaultColors[i] = colors[val];
    }
    return defaultColors;
  }

  private static int hsvIntensity(float H, float V, float S) {
    float RGB = 0;
    // Wraps hue back into 0..360; callers here pass at most 480.
    if (H > 360) {
      H = H - 360;
    }
    // Piecewise ramp: min below 120, rising to V by 180, flat up to 300, then falling until 360.
    float min = V * (1 - S);
    if (H < 120) {
      RGB = min;
    } else if (H < 180) {
      RGB = min + (V - min) * (H - 120) / 60;
    } else if (H < 300) {
      RGB = V;
    } else if (H < 360) {
      RGB = V - (V - min) * (H - 300) / 60;
    }
    // Scales the 0..1 intensity to a 0..255 channel value.
    return (int) (RGB * 255);
  }

}
