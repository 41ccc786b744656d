package tilemap;

import RenroNex.ConfigReader;
import RenroNex.GameGraphics;
import RenroNex.ResourceIndex;
import RenroNex.Sprite;

/**
 * A map: its layers (TileGrid), tilesets (TileLayer), placed objects (TileImage), the camera and
 * the MapRenderer that draws them.
 *
 * The map name that scripts pass is the path of a ConfigReader file (KEY=VALUE lines, CRLF)
 * naming the other files:
 * <pre>
 * BASE=/
 * LAYER0=/maps/m01_0.lay
 * LAYER1=/maps/m01_1.lay
 * SET0=/maps/a.set
 * SET1=/maps/b.set
 * OBJECTS=/maps/m01.obj
 * EVENTS=/maps/m01.eve
 * </pre>
 * LAYER&lt;i&gt; are the layer grids (at least one, all of layer 0's size) and SET&lt;i&gt; the
 * tilesets, whose image is the same path plus ".png"; both are counted from 0 until a key is
 * missing. A raw tile of type t uses SET&lt;t-1&gt;. OBJECTS and EVENTS are optional object lists.
 * Each OBJECTS entry is handed to the object factory as visit(code, 0, x, y, path, 0), where x
 * and y are the entry's source x and y (pixel position) and code its source width (the kind of
 * actor). EVENTS entries are the map objects returned by findObjectAt for the cell holding their
 * pixel position. BASE (default "") is prefixed to every object path.
 *
 * With an archive path, each file is read from that ResourceIndex archive, and from the jar when
 * it is not there. Layer 0 is drawn through the buffered renderer, then the actor pass of the
 * listener. Layer 1 is buffered with layer 0, under the actors, when simpleMode is set; otherwise
 * it is the upper layer, drawn on every frame over the actors (so its tile animations show) and
 * under the listener's top pass. The view is kept inside the map.
 */
public class TileMap extends Sprite {

    /**
     * Set from MAP_BUF_BG2 in config.ini: layer 1 is drawn into the renderer buffer with layer 0.
     */
    public static boolean simpleMode;

    private static String basePath = "";

    private TileGrid[] layers;
    private TileLayer[] tilesets;
    private TileImage[] events;
    private MapRenderer renderer;

    private TileVisitor visitor;
    private TilePainter listener;

    private int viewportX, viewportY, viewportWidth, viewportHeight;
    private int viewX, viewY;

    public TileMap() {
    }

    public static String getBasePath() {
        return basePath;
    }

    public void setObjectFactory(TileVisitor v) {
        visitor = v;
    }

    public void setListener(TilePainter p) {
        listener = p;
    }

    private static byte[] read(ResourceIndex archive, String path) {
        try {
            return archive == null ? null : archive.readBytes(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the loaded map. A map whose layers cannot be read leaves nothing loaded.
     */
    public void loadMap(String mapName, String archivePath) {
        release();
        ResourceIndex archive = null;
        try {
            archive = ResourceIndex.open(archivePath);
        } catch (Exception e) {
        }
        try {
            ConfigReader cfg = new ConfigReader(mapName, read(archive, mapName));
            basePath = cfg.getString("BASE", "");

            int count = 0;
            while (cfg.getString("LAYER" + count, null) != null) {
                count++;
            }
            TileGrid[] grids = new TileGrid[count];
            for (int i = 0; i < count; i++) {
                String path = cfg.getString("LAYER" + i, null);
                byte[] data = read(archive, path);
                grids[i] = data != null ? TileGrid.loadFromBytes(data) : TileGrid.loadFromResource(path);
                if (grids[i] == null) {
                    throw new IllegalArgumentException(path);
                }
            }

            count = 0;
            while (cfg.getString("SET" + count, null) != null) {
                count++;
            }
            tilesets = new TileLayer[count];
            for (int i = 0; i < count; i++) {
                String path = cfg.getString("SET" + i, null);
                byte[] data = read(archive, path);
                byte[] image = read(archive, path + ".png");
                tilesets[i] = data != null && image != null ? TileLayer.loadFromBytes(data, image)
                        : TileLayer.loadFromResource(path);
            }

            layers = grids;
            renderer = new MapRenderer(this);
            renderer.setTwoLayer(simpleMode && layers.length > 1);
            setViewport(viewportX, viewportY, viewportWidth, viewportHeight);

            events = loadObjects(archive, cfg.getString("EVENTS", null));
            TileImage[] objects = loadObjects(archive, cfg.getString("OBJECTS", null));
            for (int i = 0; objects != null && i < objects.length; i++) {
                visitor.visit(objects[i].getSourceWidth(), 0, objects[i].getSourceX(), objects[i].getSourceY(),
                        objects[i].getPath(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure after the renderer is built keeps the map with the objects visited so far.
            if (renderer == null) {
                release();
            }
        }
        try {
            if (archive != null) {
                archive.close();
            }
        } catch (Exception e) {
        }
    }

    private static TileImage[] loadObjects(ResourceIndex archive, String path) {
        if (path == null) {
            return null;
        }
        byte[] data = read(archive, path);
        return data != null ? TileImage.loadFromBytes(data) : TileImage.loadFromResource(path);
    }

    /**
     * The map is drawn at the screen's top-left corner and clipped to this rectangle. The values
     * are kept for later loads.
     */
    public void setViewport(int x, int y, int w, int h) {
        viewportX = x;
        viewportY = y;
        viewportWidth = w;
        viewportHeight = h;
        if (renderer != null) {
            renderer.setViewSize(w, h);
            renderer.setClip(x, y, w, h);
            // A new buffer is empty, so the next frame redraws it whole.
            renderer.loadLayerInfo();
        }
        setViewOrigin(viewX, viewY);
    }

    /**
     * Camera position in map pixels, kept inside the map.
     */
    public void setViewOrigin(int x, int y) {
        // MapRenderer cannot draw outside the map, so the view stops at the map edges.
        viewX = Math.max(0, Math.min(x, layers == null ? 0 : getCols() * layers[0].getTileWidth() - viewportWidth));
        viewY = Math.max(0, Math.min(y, layers == null ? 0 : getRows() * layers[0].getTileHeight() - viewportHeight));
    }

    public void scrollBy(int dx, int dy) {
        setViewOrigin(viewX + dx, viewY + dy);
    }

    public int getViewX() {
        return viewX;
    }

    public int getViewY() {
        return viewY;
    }

    public int getLayerCount() {
        return layers == null ? 0 : layers.length;
    }

    public TileGrid getLayer(int i) {
        return layers[i];
    }

    /**
     * Null for a tileset the map does not name.
     */
    public TileLayer getTileset(int i) {
        return tilesets == null || i < 0 || i >= tilesets.length ? null : tilesets[i];
    }

    /**
     * Map size in tiles, 0 when nothing is loaded.
     */
    public int getCols() {
        return layers == null ? 0 : layers[0].getCols();
    }

    public int getRows() {
        return layers == null ? 0 : layers[0].getRows();
    }

    /**
     * The tileset entry of the tile at x, y on a layer, or null for an empty cell.
     */
    public TileAnimation getTileAt(int layer, int x, int y) {
        TileGrid grid = layers[layer];
        int raw = grid.getRawTile(x, y);
        int type = grid.unpackHighBits(raw);
        if (type == 0) {
            return null;
        }
        TileLayer set = getTileset(type - 1);
        return set == null ? null : set.getEntry(grid.unpackTileId(raw) - 1);
    }

    /**
     * The event object placed in the cell gridX, gridY, or null.
     */
    public TileImage findObjectAt(int gridX, int gridY) {
        for (int i = 0; events != null && i < events.length; i++) {
            if (events[i].getSourceX() / layers[0].getTileWidth() == gridX
                    && events[i].getSourceY() / layers[0].getTileHeight() == gridY) {
                return events[i];
            }
        }
        return null;
    }

    /**
     * Per-frame tick of the tile animations.
     */
    public void resetTilesets() {
        for (int i = 0; tilesets != null && i < tilesets.length; i++) {
            if (tilesets[i] != null) {
                tilesets[i].advanceAnimations();
            }
        }
    }

    /**
     * Draws the buffered layers, the actor pass of the listener, the unbuffered layer 1, then the
     * listener's top pass. Draws nothing while no map is loaded.
     */
    public void paint(GameGraphics g) {
        if (renderer == null) {
            return;
        }
        renderer.setPointer(viewX, viewY);
        renderer.updateView();
        renderer.drawQuadrants(g);
        g.setClip(viewportX, viewportY, viewportWidth, viewportHeight);
        if (listener != null) {
            listener.draw(g, 100, 100, 100, this);
        }
        if (!simpleMode && layers.length > 1) {
            g.setClip(viewportX, viewportY, viewportWidth, viewportHeight);
            drawLayer(g, layers[1]);
        }
        if (listener != null) {
            listener.draw(g, -1, -1, -1, this);
        }
    }

    /**
     * Draws the visible cells of a layer straight to g; empty cells are left transparent.
     */
    private void drawLayer(GameGraphics g, TileGrid grid) {
        int tw = grid.getTileWidth();
        int th = grid.getTileHeight();
        for (int y = Math.max(viewY / th, 0); y <= (viewY + viewportHeight) / th && y < grid.getRows(); y++) {
            for (int x = Math.max(viewX / tw, 0); x <= (viewX + viewportWidth) / tw && x < grid.getCols(); x++) {
                int raw = grid.getRawTile(x, y);
                TileLayer set = getTileset(grid.unpackHighBits(raw) - 1);
                if (set != null) {
                    set.draw(g, x * tw - viewX, y * th - viewY, grid.unpackTileId(raw) - 1, grid.unpackAttr(raw));
                }
            }
        }
    }

    /**
     * Drops the layers, tilesets, objects and renderer; loadMap loads again.
     */
    public void release() {
        for (int i = 0; tilesets != null && i < tilesets.length; i++) {
            if (tilesets[i] != null) {
                tilesets[i].release();
            }
        }
        layers = null;
        tilesets = null;
        events = null;
        renderer = null;
    }

}
