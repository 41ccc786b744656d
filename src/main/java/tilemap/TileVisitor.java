package tilemap;

/**
 * Callback for one tile, given grid and tile coordinates, an image path and a source width.
 */
public interface TileVisitor {
    boolean visit(int gridX, int gridY, int tileX, int tileY, String path, int sourceWidth);
}
