package gw.api.heatmap;

import gw.lang.PublishInGosu;

import java.util.ArrayList;
import java.util.List;

@PublishInGosu
/**
 * Maintains a collection of Latitude/Longitude coordinates on the map.
 * mapPointQuery() should be overridden by enhancements to the this class to provide these coordinates.
 */
public abstract class HeatMapDataSet {
  /**
   * -1 means the count has not been computed; it is reset whenever the point list changes.
   */
  int                 _numPointsSelected = -1;
  private long        _sumOfSelectedPoints;
  /**
   * Must be set before setMapPoints or any selection method is called, since those dereference it.
   */
  HeatMapGeneratorBase _hmg;
  List<LatLong>       _mapPoints;

  /**
   * Gets the colorMap associated with this data set.
   */
  public HeatMapColorMap getColorMap() {
    return _colorMap;
  }

  /**
   * Sets the colorMap to be used with this data set.
   */
  public void setColorMap(HeatMapColorMap colorMap) {
    _colorMap = colorMap;
  }

  /**
   * Although declared after the accessors, it is initialized with each instance, so every data set
   * starts with the default count map.
   */
  private HeatMapColorMap _colorMap = RangeColorMap.DEFAULT_COUNT_MAP;

  /**
   * By default each point has a weight of 1. Override this method in your
   * dataset to have points with different weights
   * @return 1
   */
  public int getWeight(LatLong mapPoint) {
    return 1;
  }

  /**
   * Return the list of map points for this dataset.
   * This method will use the values set with setMapPoints() if any
   * or if none were set it will run mapPointQuery() to generate them.
   *
   * @return Collection of LatLong objects containing map coordinates.
   */
  public List<LatLong> getMapPoints() {
    // Lazy load: the query runs only when no list is cached, and a query that returns null is
    // rerun on every call.
    if (_mapPoints == null) {
      setMapPoints(mapPointQuery());
    }
    return _mapPoints;
  }

  /**
   * Return the set of map points that were previously set using setMapPoints(), or null if no points were set.
   *
   * @return Collection of LatLong objects containing map coordinates.
   */
  @Deprecated
  public List<LatLong> getMapPointsRaw() {
    return _mapPoints;
  }

  /**
   * Enhancements hooking into HeatMapLib that which to cache there own collection of points for efficiency
   * can use this method to set the list of points to be used for this dataset.
   * If this method is not used the mapPointQuery() method will be run to generate the point set.
   *
   * @param mapPoints - Collection of LatLong objects containing map coordinates.
   */
  @Deprecated
  public void setMapPoints(List<LatLong> mapPoints) {
    _mapPoints = mapPoints;
    _numPointsSelected = -1;
    // Pushes back the generator's timeout, so freshly set points are kept longer before the timer
    // clears them.
    _hmg.postponeTimeout();
  }

  /**
   * Enhancements hooking into HeatMapLib that which to cache there own collection of points for efficiency can
   * use this method to clear the list of points to force mapPointQuery() to be run on the next query.
   */
  @Deprecated
  public void clearMapPoints() {
    _mapPoints = null;
    _numPointsSelected = -1;
  }

  /**
   * Returns the sum of the selected points.
   */
  public long getSumOfSelectedPoints() {
    // Recounts on every call; the sum is stored as a side effect of that count.
    computeCountOfPointsSelected();
    return _sumOfSelectedPoints;
  }

  /**
   * Returns the number of selected points.
   */
  public int getCountOfPointsSelected() {
    return computeCountOfPointsSelected();
  }

  /**
   * Counts the points inside the current selection and records their total weight.
   */
  @Deprecated
  public int computeCountOfPointsSelected() {
    // With no selection the result is 0, and the stored sum keeps its previous value.
    if (_hmg.getSelectionPoint1() == null) {
      return 0;
    }
    final HeatMapSelectionCallback selectionCallback = new HeatMapSelectionCallback() {
      public void selectedPoint(LatLong latLong) {
        count++;
        total += getWeight(latLong);
      }
    };
    // Visits every map point, so the cost grows linearly with the size of the point list.
    processSelectedPoints(_hmg.getSelectionPoint1(), _hmg.getSelectionPoint2(), selectionCallback);
    _sumOfSelectedPoints = selectionCallback.total;
    return selectionCallback.count;
  }

  void processSelectedPoints(LatLong selectedPoint1, LatLong selectedPoint2, HeatMapSelectionCallback selectionCallback) {
    // The latitude range does not depend on corner order; longitude does, see longInSelectedRange.
    double lowLat = Math.min(selectedPoint1.getLat(), selectedPoint2.getLat());
    double highLat = Math.max(selectedPoint1.getLat(), selectedPoint2.getLat());

    for (LatLong mapPoint : getMapPoints()) {
      if ((mapPoint.getLat() >= lowLat) && (mapPoint.getLat() <= highLat) && longInSelectedRange(selectedPoint1.getLong(), selectedPoint2.getLong(), mapPoint.getLong()) && filter(mapPoint)) {
        selectionCallback.selectedPoint(mapPoint);
      }
    }
  }

  /**
   * If point1 lies east of point2, the selection is taken to cross the antimeridian: 170 to -170
   * accepts 175 and -175 but not 0. Both bounds are inclusive.
   */
  boolean longInSelectedRange(double point1Lng, double point2Lng, double lng) {
    if (point1Lng <= point2Lng) {
      if ((lng >= point1Lng) && (lng <= point2Lng)) return true;
    } else {
      if ((lng >= point1Lng) || (lng <= point2Lng)) return true;
    }
    return false;
  }

  /**
   * Enhancements that want to work with the list of selected points can use this method to return them.
   *
   * @param selectedPoint1 Corner point of selection area
   * @param selectedPoint2 Corner point of selection area
   * @return ArrayList of LatLong objects containing map coordinates.
   */
  public ArrayList<LatLong> generateSelectedSetOfPoints(LatLong selectedPoint1, LatLong selectedPoint2) {
    final ArrayList<LatLong> selectedPoints = new ArrayList<LatLong>();

    processSelectedPoints(selectedPoint1, selectedPoint2, new HeatMapSelectionCallback() {
      public void selectedPoint(LatLong latLong) {
        selectedPoints.add(latLong);
      }
    });
    return selectedPoints;
  }

  /**
   * Override this method to optionally not include points in the selected set returned
   * by generateSelectedSetOfPoints() and also reflected in the sum and count that are displayed
   * based on criteria native to that point.
   *
   * @param point point to include in the list or filter out.
   */
  public boolean filter(LatLong point) {
    return true;
  }

  /**
   * Override this method to query and return a collection of points that represents the map locations for this dataset.
   *
   * @return Collection of LatLong objects containing map coordinates.
   */
  public abstract List<LatLong> mapPointQuery();

}
