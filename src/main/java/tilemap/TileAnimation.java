/*
 * Holds one tileset entry's property bytes (solid, slip, hazard, water, climb) and optional
 * animation frames, each an int packing a tile number in its high 16 bits and a delay in its low
 * 16 bits. Callers drive a frame cursor and a time value: advance and rewind move the cursor with
 * wrap-around, and currentTile and currentDelay decode the frame under it. A null frame array
 * counts as zero frames, so the frame accessors then throw IndexOutOfBoundsException.
 */
package tilemap;

public class TileAnimation {
    public static final int FLAG_SOLID = 0x1;
    public static final int FLAG_SLIP = 0x2;
    public static final int FLAG_HAZARD = 0x4;
    public static final int FLAG_WATER = 0x8;
    public static final int FLAG_CLIMB = 0x10;
    public static final int FLAG_LADDER = 0x20;

    public static final int MASK_SOLID = 0x1;
	public static final int MASK_SLIP = 0x2;
	public static final int MASK_HAZARD = 0x4;
	public static final int MASK_WATER = 0x8;
	public static final int MASK_CLIMB = 0x10;

    private static final int HIGH_SHIFT = 16;
    private static final int LOW_HALF_MASK = 65535;
    private static final int LOW_SHIFT = 0;
    private static final int HIGH_HALF_MASK = 65535;

    /**
     * Stored as bytes; the getters mask with 0xFF so a stored 0xC0 reads back as 192, not -64.
     */
    byte solidBits, slipBits, hazardBits, waterBits, climbBits;
    int[] frames;	// Tile #, delay

    int frameIndex;
    /**
     * TileLayer treats -1 as not started and any other value as a deadline in milliseconds; a new
     * instance starts at 0.
     */
    long time;

    public TileAnimation(int solidBits, int slipBits, int hazardBits, int waterBits, int climbBits, int[] frames) {
        this.solidBits = (byte) (solidBits & 0xFF);
        this.slipBits = (byte) (slipBits & 0xFF);
        this.hazardBits = (byte) (hazardBits & 0xFF);
        this.waterBits = (byte) (waterBits & 0xFF);
        this.climbBits = (byte) (climbBits & 0xFF);
        this.frames = frames;
    }

    public final boolean isSolid() {
        return solidBits != 0x0;
	}
    public final int getSolidBits() {
        return solidBits & 0xFF;
    }
    public final int getSlipBits() {
        return slipBits & 0xFF;
    }
    public final int getHazardBits() {
        return hazardBits & 0xFF;
    }
    public final boolean isWater() {
        return waterBits != 0x0;
    }
    public final int getWaterBits() {
        return waterBits & 0xFF;
    }
    public final int getClimbBits() {
        return climbBits & 0xFF;
    }

    public int getFrameCount() {
        if (frames == null) {
            return 0;
        }
        return frames.length;
    }

    public int getFrame(int index) {
        if (index < 0 || index >= getFrameCount()) {
            throw new IndexOutOfBoundsException();
        }
        return frames[index];
    }

    /**
     * Frame 0x00030064 gives tile 3 and delay 100.
     */
    public int frameTile(int index) {
        // The mask drops the sign bits that the arithmetic shift copies in, so a frame of
        // 0xFFFF0010 gives tile 65535 rather than -1.
        return (getFrame(index) >> HIGH_SHIFT) & HIGH_HALF_MASK;
    }

    public int frameDelay(int index) {
        return (getFrame(index) >> LOW_SHIFT) & LOW_HALF_MASK;
    }

    public int currentTile() {
        return (getFrame(frameIndex) >> HIGH_SHIFT) & HIGH_HALF_MASK;
    }

    public int currentDelay() {
        return (getFrame(frameIndex) >> LOW_SHIFT) & LOW_HALF_MASK;
    }

    public boolean hasFrames() {
        return getFrameCount() != 0;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public long getFrameIndex() {
        return frameIndex;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void advance() {
        // Wraps to 0 after the last frame, e.g. index 2 of 3 frames becomes 0; with no frames the
        // modulo by zero throws ArithmeticException.
        frameIndex = ((frameIndex + 1) % getFrameCount());
    }

    public void rewind() {
        // Wraps from the first frame to the last, e.g. index 0 of 3 frames becomes 2; with no
        // frames the index becomes -1.
        if (frameIndex == 0) {
            frameIndex = getFrameCount() - 1;
        } else {
            frameIndex--;
        }
    }

}
