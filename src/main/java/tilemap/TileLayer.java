/*
 * Holds a tileset image cut into fixed-size cells together with per-entry TileAnimation records,
 * and draws single tiles from it. The order array maps each entry index to the tileset cell
 * actually drawn: it starts as the identity, and advanceAnimations overwrites a slot with the
 * current frame's tile whenever that entry's deadline passes, so draw shows animation without the
 * map data changing. Both loaders read magic, version, tile size, columns, layer id and an entry
 * count, then per entry five property bytes, a frame count byte and that many int32 frames.
 */
package tilemap;

import RenroNex.GameGraphics;
import RenroNex.GameImage;
import RenroNex.GameUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TileLayer {
    private static final int MAGIC = 0x42534554;
    private static final int VERSION = 0x01;

    GameImage tileset;
    int tileWidth, tileHeight, columns, layerId;
    TileAnimation[] entries;
    int[] order;

    public TileLayer(GameImage tileset, int tileWidth, int tileHeight, int columns, int layerId, TileAnimation[] entries) {
        this.tileset = tileset;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.columns = columns;
        this.layerId = layerId;
        this.entries = entries;
        // Sized to entries and filled with the identity, so entries must not be null here and
        // every tile first draws its own cell.
        this.order = new int[entries.length];
        resetOrder();
    }

    public static TileLayer loadFromBytes(byte[] define, byte[] image) {
        InputStream is = new ByteArrayInputStream(define);
        if (is == null) {
            return null;
        }
        try {
            // The image is obtained before the header is checked, so if no image results, null is
            // returned before any definition byte is read.
            GameImage tileset = GameImage.fromResourceOrBytes("", image);
            if (tileset == null) {
                return null;
            }
            if (GameUtils.readInt32(is, 0) != MAGIC) {
                return null;
            }
            if (GameUtils.readUnsignedByte(is) != VERSION) {
                return null;
            }
            int tileWidth = GameUtils.readUnsignedShort(is, 1);
            int tileHeight = GameUtils.readUnsignedShort(is, 1);
            int columns = GameUtils.readUnsignedShort(is, 1);
            int layerId = GameUtils.readUnsignedShort(is, 1);
            // Unlike the other header fields this count is a signed 32-bit value; a negative count
            // makes the allocation throw NegativeArraySizeException.
            int entryCount = GameUtils.readInt32(is, 1);
            TileAnimation[] entries = new TileAnimation[entryCount];
            for (int i = 0; i < entryCount; i++) {
                int solidBits = GameUtils.readUnsignedByte(is);
                int slipBits = GameUtils.readUnsignedByte(is);
                int hazardBits = GameUtils.readUnsignedByte(is);
                int waterBits = GameUtils.readUnsignedByte(is);
                int climbBits = GameUtils.readUnsignedByte(is);
                // A frame count of 0 leaves frames null, which TileAnimation reports as zero
                // frames, so the entry stays static and reset and advanceAnimations leave its
                // frame state alone; this byte caps an entry at 255 frames.
                int frameCount = GameUtils.readUnsignedByte(is);
                int[] frames = null;
                if (frameCount != 0) {
                    frames = new int[frameCount];
                    for (int j = 0; j < frameCount; j++) {
                        // Each frame packs the tile number in its high 16 bits and the delay in
                        // its low 16 bits, decoded by TileAnimation.
                        frames[j] = GameUtils.readInt32(is, 1);
                    }
                }
                entries[i] = new TileAnimation(solidBits, slipBits, hazardBits, waterBits, climbBits, frames);
            }
            return new TileLayer(tileset, tileWidth, tileHeight, columns, layerId, entries);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static TileLayer loadFromResource(String resourcePath) {
        InputStream is = TileLayer.class.getResourceAsStream(resourcePath);
        if (is == null) {
            return null;
        }
        try {
            // The tileset is looked up beside the definition with .png appended, e.g. /layer
            // becomes /layer.png.
            GameImage tileset = GameImage.fromResourceOrBytes(resourcePath+".png", null);
            if (tileset == null) {
                return null;
            }
            if (GameUtils.readInt32(is, 0) != MAGIC) {
                return null;
            }
            if (GameUtils.readUnsignedByte(is) != VERSION) {
                return null;
            }
            int tileWidth = GameUtils.readUnsignedShort(is, 1);
            int tileHeight = GameUtils.readUnsignedShort(is, 1);
            int columns = GameUtils.readUnsignedShort(is, 1);
            int layerId = GameUtils.readUnsignedShort(is, 1);
            int entryCount = GameUtils.readInt32(is, 1);
            TileAnimation[] entries = new TileAnimation[entryCount];
            for (int i = 0; i < entryCount; i++) {
                int solidBits = GameUtils.readUnsignedByte(is);
                int slipBits = GameUtils.readUnsignedByte(is);
                int hazardBits = GameUtils.readUnsignedByte(is);
                int waterBits = GameUtils.readUnsignedByte(is);
                int climbBits = GameUtils.readUnsignedByte(is);
                int frameCount = GameUtils.readUnsignedByte(is);
                int[] frames = null;
                if (frameCount != 0) {
                    frames = new int[frameCount];
                    for (int j = 0; j < frameCount; j++) {
                        frames[j] = GameUtils.readInt32(is, 1);
                    }
                }
                entries[i] = new TileAnimation(solidBits, slipBits, hazardBits, waterBits, climbBits, frames);
            }
            return new TileLayer(tileset, tileWidth, tileHeight, columns, layerId, entries);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void resetOrder() {
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Time -1 marks an entry as not started, which advanceAnimations turns into frame 0 on its
     * next call; order is reset to the identity for static entries too.
     */
    public void reset() {
        for (int i = 0; i < entries.length; i++) {
            TileAnimation entry = entries[i];
            if (entry.getFrameCount() != 0) {
                entry.setFrameIndex(0);
                entry.setTime(-1L);
            }
            order[i] = i;
        }
    }

    public void advanceAnimations() {
        for (int i = 0; i < entries.length; i++) {
            TileAnimation entry = entries[i];
            if (entry.getFrameCount() != 0) {
                // Loader-built entries keep the default time 0, which is already past, so unless
                // reset ran first their first update takes the second branch and steps one frame
                // forward.
                if (entry.getTime() == -1L) {
                    entry.setFrameIndex(0);
                    int frameTile = entry.currentTile();
                    int frameDelay = entry.currentDelay();
                    // The deadline counts from now, not from the old deadline: with now 5000 and
                    // delay 100 the next step is due at 5100, and at most one frame is stepped per
                    // call even after a long gap.
                    entry.setTime(GameUtils.currentTimeMillis()+frameDelay);
                    order[i] = frameTile;
                } else if (GameUtils.currentTimeMillis() >= entry.getTime()) {
                    entry.advance();
                    int frameTile = entry.currentTile();
                    int frameDelay = entry.currentDelay();
                    entry.setTime(GameUtils.currentTimeMillis()+frameDelay);
                    order[i] = frameTile;
                }
            }
        }
    }

    public final GameImage getTileset() {
        return tileset;
    }
    public final int getTileWidth() {
        return tileWidth;
    }
    public final int getTileHeight() {
        return tileHeight;
    }
    public final int getColumns() {
        return columns;
    }
    public final int getLayerId() {
        return layerId;
    }

    public final int getEntryCount() {
        if (entries == null) {
            return 0;
        }
        return entries.length;
    }

    public final TileAnimation getEntry(int index) {
        if (entries == null) {
            return null;
        }
        if (index < 0 || index >= entries.length) {
            return null;
        }
        return entries[index];
    }

	public final void draw(GameGraphics g, int x, int y, int tile, int transform) {
        // Only the upper bound is checked: a tile past the last entry draws nothing, while a
        // negative tile throws at the order lookup.
        if (tile > order.length-1) {
            return;
        }
        tile = order[tile];
        // The clip is saved first because intersectClip narrows it; restoring it afterwards keeps
        // later drawing from being confined to this cell.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Cells are numbered row by row across the tileset: tile 13 with 8 columns of 16x16 cells
        // starts at x (13 % 8) * 16 = 80, y (13 / 8) * 16 = 16.
        int regionX = (tile%columns)*tileWidth;
        int regionY = (tile/columns)*tileHeight;
        // Clip to the tile cell, draw the tileset region, then restore the previous clip
        g.intersectClip(x, y, tileWidth, tileHeight);
        g.drawImageRegion(tileset, regionX, regionY, tileWidth, tileHeight, transform, x, y, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void release() {
        tileset = null;
    }
}
