/*
 * Visitor for selected points; subclasses accumulate tallies in count and total.
 */
package gw.api.heatmap;

public abstract class HeatMapSelectionCallback {
  int  count;
  long total;

  abstract void selectedPoint(LatLong latLong);
}
