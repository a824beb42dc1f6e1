package gw.api.heatmap;

/**
 * Identifies one map tile by its column, row and zoom level, as parsed from a tile request.
 */
public class XYTileId {
  /** Tile column. */
  int x;
  /** Tile row. */
  int y;
  /**
   * Zoom level; for a quad key this is its digit count, so "0123" gives 4.
   */
  int zoom;
  /** The letters that stood before the tile id in the request, such as "t". */
  String prefix;

  XYTileId(int x, int y, int zoom) {
    this.x = x;
    this.y = y;
    this.zoom = zoom;
  }
}
