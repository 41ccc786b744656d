/*
 * Stores a rectangular map of 16-bit tile words in row-major order and loads it from a byte array
 * or a classpath resource that share one binary layout. Each word packs a 4-bit type in bits
 * 12-15, a 3-bit attribute in bits 9-11 and a 9-bit id in bits 0-8; packTile builds words, the
 * unpack methods take them apart, and the coordinate accessors bounds-check x and y against cols
 * and rows before indexing.
 */
package tilemap;

import RenroNex.GameGraphics;
import RenroNex.GameUtils;
import RenroNex.Sprite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Grid of cols * rows packed 16-bit tiles, stored row by row.
 */
public class TileGrid extends Sprite {

    private static final int MAGIC = 0x424C4159;
    private static final int VERSION = 3;

    private static final int TYPE_SHIFT = 12;
    private static final int TYPE_MASK = 0xF;
    private static final int ID_SHIFT = 0;
    private static final int ID_MASK = 0x1FF;
    private static final int ATTR_SHIFT = 9;
    private static final int ATTR_MASK = 0x7;
    private static final int RESERVED_SHIFT = 0;
    private static final int RESERVED_MASK = 0x0;

    int tileWidth, tileHeight, cols, rows;
    short[] tiles;

    public TileGrid(int tileWidth, int tileHeight, int cols, int rows, short[] tiles) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.cols = cols;
        this.rows = rows;
        this.tiles = tiles;
    }
    /**
     * Layout: int32 magic, version byte, four unsigned shorts (tileWidth, tileHeight, cols, rows),
     * then cols * rows tile shorts. Returns null on a magic or version mismatch or an IOException.
     */
    public static TileGrid loadFromBytes(byte[] buffer) {
        InputStream is = new ByteArrayInputStream(buffer);
        if (is == null) {
            return null;
        }
        try {
            // Magic is checked before version, and both before any dimension is read, so a wrong
            // header returns null without allocating the tile array.
            if (GameUtils.readInt32(is, 0) != MAGIC) {
                return null;
            }
            if (GameUtils.readUnsignedByte(is) != VERSION) {
                return null;
            }
            int tileWidth = GameUtils.readUnsignedShort(is, 1);
            int tileHeight = GameUtils.readUnsignedShort(is, 1);
            int cols = GameUtils.readUnsignedShort(is, 1);
            int rows = GameUtils.readUnsignedShort(is, 1);
            // Both factors are at most 65535, so the product can overflow: 65535 * 65535 wraps to
            // -131071 and the allocation throws NegativeArraySizeException, which the IOException
            // handler does not catch; a zero column or row count gives an empty grid.
            int tileCount = cols * rows;
            short[] tiles = new short[tileCount];
            for (int i = 0; i < tileCount; i++) {
                // The cast keeps the low 16 bits, so words above 32767 are stored as negative
                // shorts; getRawTile then returns 0xF001 as -4095, yet unpackHighBits still yields
                // 15 because its mask removes the sign-extended bits.
                tiles[i] = (short) GameUtils.readUnsignedShort(is, 1);
            }
            return new TileGrid(tileWidth, tileHeight, cols, rows, tiles);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit, including the early null returns for a bad header, so the stream
            // is closed either way.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same layout and failure handling as loadFromBytes, read from a classpath resource; a missing
     * resource returns null before any read.
     */
    public static TileGrid loadFromResource(String resourcePath) {
        InputStream is = TileGrid.class.getResourceAsStream(resourcePath);
        if (is == null) {
            return null;
        }
        try {
            if (GameUtils.readInt32(is, 0) != MAGIC) {
                return null;
            }
            if (GameUtils.readUnsignedByte(is) != VERSION) {
                return null;
            }
            int tileWidth = GameUtils.readUnsignedShort(is, 1);
            int tileHeight = GameUtils.readUnsignedShort(is, 1);
            int cols = GameUtils.readUnsignedShort(is, 1);
            int rows = GameUtils.readUnsignedShort(is, 1);
            int tileCount = cols * rows;
            short[] tiles = new short[tileCount];
            for (int i = 0; i < tileCount; i++) {
                tiles[i] = (short) GameUtils.readUnsignedShort(is, 1);
            }
            return new TileGrid(tileWidth, tileHeight, cols, rows, tiles);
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

    public void paint(GameGraphics g) {
    }

    public int getCols() {
        return cols;
    }
    public int getRows() {
        return rows;
    }
    public int getTileWidth() {
        return tileWidth;
    }
    public int getTileHeight() {
        return tileHeight;
    }

    /**
     * Returns the short widened to int, so any type of 8 or more sets bit 15 and gives a negative
     * result.
     */
    public int encodeTile(int type, int id, int attr) {
        return packTile(type, id, attr, RESERVED_SHIFT);
    }

    // Bits 12-15 hold the type, 9-11 the attribute, 0-8 the tile id
    public short packTile(int type, int id, int attr, int reserved) {
        // Each field is masked before shifting, so out-of-range values are cut rather than
        // spilling into neighbouring fields: type 2, id 5, attr 3 gives 0x2605 (9733), and id 600
        // keeps only 600 & 511 = 88.
        return (short) (
            ((type & TYPE_MASK) << TYPE_SHIFT) |
            ((id & ID_MASK) << ID_SHIFT) |
            ((attr & ATTR_MASK) << ATTR_SHIFT) |
            ((reserved & RESERVED_MASK) << RESERVED_SHIFT)
        );
    }

    public void setTileAt(int x, int y, int type, int id, int attr, int reserved) {
        // Checking x against cols matters because the index is flattened: x equal to cols would
        // otherwise land on column 0 of the next row.
        if (x < 0 || x >= cols || y < 0 || y >= rows) {
            throw new IndexOutOfBoundsException();
        }
        // Row-major index: x 3, y 2, cols 10 gives 23.
        tiles[y * cols + x] = packTile(type, id, attr, reserved);
    }

    public void setTile(int x, int y, int type, int id, int attr) {
        setTileAt(x, y, type, id, attr, RESERVED_SHIFT);
    }

    public void setRawTile(int x, int y, int rawTile) {
        if (x < 0 || x >= cols || y < 0 || y >= rows) {
            throw new IndexOutOfBoundsException();
        }
        tiles[y * cols + x] = (short) rawTile;
    }

    public int getRawTile(int x, int y) {
        if (x < 0 || x >= cols || y < 0 || y >= rows) {
            throw new IndexOutOfBoundsException();
        }
        return tiles[y * cols + x];
    }

    public int unpackHighBits(int rawTile) {
        return (rawTile >> TYPE_SHIFT) & TYPE_MASK;
    }

    public int unpackTileId(int rawTile) {
        return (rawTile >> ID_SHIFT) & ID_MASK;
    }

    public int unpackAttr(int rawTile) {
        return (rawTile >> ATTR_SHIFT) & ATTR_MASK;
    }

    public int unpackReserved(int rawTile) {
        return (rawTile >> RESERVED_SHIFT) & RESERVED_MASK;
    }

    public int getTypeAt(int x, int y) {
        // Type and id are both read offset by one: raw 0x2605 gives type 1 here and id 4 from
        // getTileIdAt, and a zero field reads as -1.
        return unpackHighBits(getRawTile(x, y)) - 1;
    }

    public int getTileIdAt(int x, int y) {
        return unpackTileId(getRawTile(x, y)) - 1;
    }

    public int getAttrAt(int x, int y) {
        return unpackAttr(getRawTile(x, y));
    }

    public int getReservedAt(int x, int y) {
        return unpackReserved(getRawTile(x, y));
    }

}
