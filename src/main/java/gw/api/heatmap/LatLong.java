/*
 * Immutable latitude/longitude pair compared by exact double values.
 */
package gw.api.heatmap;

import gw.lang.PublishInGosu;

@PublishInGosu
/**
 * A set of latitude and longitude coordinates to be used to define a location on the map.
 */
public class LatLong {
  final double _lat;
  final double _lng;

  public LatLong(double lat, double lng) {
    _lng = lng;
    _lat = lat;
  }

  public double getLong() {
    return _lng;
  }

  public double getLat() {
    return _lat;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof LatLong)) {
      return false;
    }
    final LatLong other = (LatLong) obj;
    // Double.compare makes NaN equal NaN and treats 0.0 and -0.0 as different.
    return (Double.compare(other._lat, _lat) == 0) && (Double.compare(other._lng, _lng) == 0);
  }

  public int hashCode() {
    long temp;
    int result;
    // -0.0 != +0.0 is false, so both zeros hash to 0. Objects that are equal still always share a
    // hash.
    temp = _lat != +0.0d ? Double.doubleToLongBits(_lat) : 0L;
    result = (int)(temp ^ (temp >>> 32));
    temp = _lng != +0.0d ? Double.doubleToLongBits(_lng) : 0L;
    result = 31*result + (int)(temp ^ (temp >>> 32));
    return result;
  }

  public String toString() {
    return "(" + _lat + ", " + _lng + ")";
  }
}
