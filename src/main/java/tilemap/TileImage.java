/*
 * Reads a list of image source records, each a source x, source y, source width and path, from a
 * byte array or a classpath resource in one layout: int32 magic, version byte, unsigned-short
 * count, then per record three unsigned shorts and a string. Each path is prefixed with
 * TileMap.getBasePath() as it is read. A header mismatch, a missing resource or an IOException
 * yields null, and the stream is closed on every exit through finally.
 */
package tilemap;

import RenroNex.GameUtils;
import script.ScriptListener;
import script.ScriptRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TileImage implements ScriptListener {
    public ScriptRunner listener;

    private static final int MAGIC = 0x42455645;
    private static final int VERSION = 0x01;

    int sourceX, sourceY, sourceWidth;
    String path;

    public TileImage(int sourceX, int sourceY, int sourceWidth, String path) {
        this.sourceX = sourceX;
        this.sourceY = sourceY;
        this.sourceWidth = sourceWidth;
        this.path = path;
    }

    public static TileImage[] loadFromBytes(byte[] buffer) {
        InputStream is = new ByteArrayInputStream(buffer);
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
            // The count is an unsigned short, so at most 65535 records; a count of 0 returns an
            // empty array, not null.
            int count = GameUtils.readUnsignedShort(is, 1);
            TileImage[] images = new TileImage[count];
            for (int i = 0; i < count; i++) {
                int sourceX = GameUtils.readUnsignedShort(is, 1);
                int sourceY = GameUtils.readUnsignedShort(is, 1);
                int sourceWidth = GameUtils.readUnsignedShort(is, 1);
                // The base path is read once per record during loading, so changing it afterwards
                // does not alter paths already built.
                String path = TileMap.getBasePath() + GameUtils.readString(is, 0);
                TileImage image = new TileImage(sourceX, sourceY, sourceWidth, path);
                images[i] = image;
            }
            return images;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an IOException was caught, since every other exit returns inside the
        // try.
        return null;
    }

    public static TileImage[] loadFromResource(String resourcePath) {
        // Checked first because Class.getResourceAsStream throws NullPointerException for a null
        // name.
        if (resourcePath == null) {
            return null;
        }
        InputStream is = TileImage.class.getResourceAsStream(resourcePath);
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
            // Parsing matches loadFromBytes step for step; only the stream source differs.
            int count = GameUtils.readUnsignedShort(is, 1);
            TileImage[] images = new TileImage[count];
            for (int i = 0; i < count; i++) {
                int sourceX = GameUtils.readUnsignedShort(is, 1);
                int sourceY = GameUtils.readUnsignedShort(is, 1);
                int sourceWidth = GameUtils.readUnsignedShort(is, 1);
                String path = TileMap.getBasePath() + GameUtils.readString(is, 0);
                TileImage image = new TileImage(sourceX, sourceY, sourceWidth, path);
                images[i] = image;
            }
            return images;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public int getSourceX() {
        return sourceX;
    }
    public int getSourceY() {
        return sourceY;
    }
    public int getSourceWidth() {
        return sourceWidth;
    }
    public String getPath() {
        return path;
    }

    public void onEvent(ScriptRunner runner, String event) {
    }
    public void release() {
    }
}
