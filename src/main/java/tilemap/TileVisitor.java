package tilemap;

/**
 * Callback for one placed map object, given its type code, pixel position x, y and script path.
 */
public interface TileVisitor {
    boolean visit(int type, int reserved, int x, int y, String path, int extra);
}
