/*
 * Static helpers for the game: drawing numbers from a digit-strip image, loading images and raw
 * resource bytes, random numbers, CRC-32, UTF-8 length, text wrapping, quicksort, string
 * splitting, binary stream reads, ratio formatting and recoloring images. drawNumber depends on
 * shared state. The digit strip must first be set through setCurrentImage or loadCurrentImage, and
 * digitSpacing and digitHeight give the size of each digit cell in it. The CRC lookup table is
 * built lazily on the first updateCrc call and shared afterwards. Every random helper draws from
 * one shared Random.
 */
package RenroNex;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtils {
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    /**
     * Shared by nextBounded and its callers and handed out by getRandom, so draws made elsewhere
     * advance the same sequence.
     */
    private static Random random = new Random();
    /**
     * Null until the first updateCrc call fills it with 256 entries.
     */
    private static int[] crcTable;

    public static Font font = Font.getFont(0, 0, 8);
    public static int fontHeight = font.getHeight();
    public static int wideCharWidth = font.stringWidth("宽");

    /**
     * The digit strip read by drawDigit; it stays null until one of the two setters above runs.
     */
    private static GameImage currentImage;
    /**
     * Width of one digit cell in the strip and the step between drawn digits; digitHeight is the
     * cell height. Both are public and mutable, and drawDigit reads them on each call.
     */
    public static int digitSpacing = 6;
    public static int digitHeight = 7;

    public static void setCurrentImage(GameImage image) {
        currentImage = image;
    }

    public static void loadCurrentImage(String path) {
        currentImage = loadImage(path);
    }

    /**
     * Each decimal character is drawn digitSpacing pixels right of the one before, so 407 at x=10
     * puts 4, 0 and 7 at x 10, 16 and 22 with the default spacing.
     */
    public static void drawNumber(GameGraphics g, int number, int x, int y) {
        char[] digits = String.valueOf(number).toCharArray();
        for (int i = 0; i < digits.length; i++) {
            drawDigit(g, digits[i] - '0', x + i * digitSpacing, y);
        }
    }

    /**
     * The clip exposes one cell, and the strip is shifted left so that cell holds the wanted
     * digit. Digit 3 with spacing 6 draws the strip at x-18, showing its pixels 18 to 23.
     */
    private static void drawDigit(GameGraphics g, int digit, int x, int y) {
        if (digit < 0 || digit > 9) {
            // Values outside 0..9 are logged and then drawn in the same way.
            DebugLog.logMessage("paintOneNum wrong :" + digit);
        }
        g.setClip(x, y, digitSpacing, digitHeight);
        g.drawImage(currentImage, x - digit * digitSpacing, y, Graphics.LEFT | Graphics.TOP);
    }

    private GameUtils() {
    }

    /**
     * Returns null when loading throws IOException, after printing the path, so callers must
     * handle a null image.
     */
    public static GameImage loadImage(String path) {
        GameImage image = null;
        try {
            image = GameImage.fromResourceOrBytes(path, null);
        } catch (IOException e) {
            System.out.println("can't load image" + path);
        }
        return image;
    }

    /**
     * path.getClass() is String.class, so the name is resolved as Class.getResourceAsStream
     * resolves it for String, and a name starting with '/' is taken from the classpath root.
     * Returns null when no such resource exists.
     */
    public static InputStream getResourceStream(String path) {
        return path.getClass().getResourceAsStream(path);
    }

    /**
     * Returns null both when the resource is absent and when reading fails; once opened, the
     * stream is closed in every case.
     */
    public static byte[] readResourceBytes(String path) {
        byte[] data = null;
        InputStream is = getResourceStream(path);
        if (is == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            // Reads to end of stream in 1024-byte chunks. On IOException, null is returned rather
            // than the bytes read so far.
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        return out.toByteArray();
    }

    public static int nextBounded(int max) {
        // Clearing the sign bit makes the value non-negative before the modulo, so the result lies
        // in 0..max-1. max must be positive, since zero makes the modulo throw
        // ArithmeticException.
        return (random.nextInt() & Integer.MAX_VALUE) % max;
    }

    public static int nextPositiveInt() {
        return nextBounded(Integer.MAX_VALUE);
    }

    /**
     * Both ends are inclusive: nextRange(3, 5) takes nextBounded(3), which is 0..2, and adds 3.
     */
    public static int nextRange(int min, int max) {
        return nextBounded(max - min + 1) + min;
    }

    public static Random getRandom() {
        return random;
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Builds the byte-wise table for the reflected CRC-32 polynomial 0xEDB88320. Each entry is its
     * own index run through eight shift-and-xor steps.
     */
    private static void initCrcTable() {
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int j = 0; j < 8; j++) {
                if ((c & 1) > 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crcTable[i] = c;
        }
    }

    /**
     * crc is the raw register, not a previous result. Since the result comes back inverted,
     * continuing a checksum over more data means passing ~previousResult.
     */
    public static int updateCrc(int crc, byte[] data, int offset, int length) {
        if (crcTable == null) {
            initCrcTable();
        }
        if (data == null) throw new NullPointerException();
        if (offset < 0 || offset > data.length ||
                length < 0 || offset + length > data.length ||
                offset + length < 0) throw new IndexOutOfBoundsException();
        // An empty range returns crc inverted like any other, so crc32 of it yields 0.
        if (length == 0) return ~crc;
        for (int i = 0; i < length; i++) {
            // Data bytes are signed, but the & 0xFF keeps only the low 8 bits of the xor, so sign
            // extension does not change the table index.
            crc = crcTable[(crc ^ data[offset + i]) & 0xFF] ^ (crc >>> 8);
        }
        return ~crc;
    }

    public static int crc32(byte[] data, int offset, int length) {
        // Starting from all ones and inverting at the end gives the common CRC-32, the same value
        // java.util.zip.CRC32 computes.
        return updateCrc(0xFFFFFFFF, data, offset, length);
    }

    public static Font getFont() {
        return font;
    }

    /**
     * Counts bytes the way DataOutputStream.writeUTF would encode s: 1 for 0x01..0x7F, 3 above
     * 0x7FF and 2 otherwise, which includes char 0. The result adds the 2-byte length prefix, so
     * "a" followed by U+00E9 gives 1 + 2 + 2 = 5. A result of -1 means the encoded body exceeds
     * 65535 bytes.
     */
    public static int utf8Length(String s) {
        int utflen = 0;
        int len = s.length();
        char[] charr = new char[len];
        int c;

        s.getChars(0, len, charr, 0);

        for (int i = 0; i < len; ++i) {
            c = charr[i];
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            } else if (c > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }

        if (utflen > 65535)
            return -1;

        return utflen + 2;
    }

    /**
     * Breaks greedily by character, with no regard to spaces: a character that would push the line
     * past maxWidth starts a new line. Empty text yields an empty array.
     */
    public String[] wrapText(Font font, String text, int maxWidth) {
        // Lines are gathered as they are broken: a line can end short of maxWidth, so the total
        // width divided by maxWidth can count too few.
        Vector lines = new Vector();
        int lastBreak = 0;
        int length = text.length();
        int currentWidth = 0;

        for (int i = 0; i < length; i++) {
            int charWidth = font.charWidth(text.charAt(i));
            if (currentWidth + charWidth > maxWidth) {
                lines.addElement(text.substring(lastBreak, i));
                lastBreak = i;
                currentWidth = 0;
            }
            currentWidth += charWidth;
            // The last line runs to the end of the text, its last character included.
            if (i == length - 1) {
                lines.addElement(text.substring(lastBreak, length));
            }
        }
        String[] wrapped = new String[lines.size()];
        lines.copyInto(wrapped);
        return wrapped;
    }

    /**
     * In-place quicksort of items[left..right], both ends inclusive, ordered by comp with the
     * given key index and direction; the pivot is the middle element by value. Elements that
     * compare equal are not swapped, and the order among equal elements is not kept.
     */
    public static void sortObjects(Object[] items, int left, int right, boolean descending, int keyIndex, ObjectComparator comp) {
        int i = left;
        int j = right;

        if (right > left) {
            Object pivot = items[(left + right) / 2];

            while (i <= j) {
                while (i < right && comp.compare(items[i], pivot, keyIndex, descending) < 0) {
                    i++;
                }
                while (j > left && comp.compare(items[j], pivot, keyIndex, descending) > 0) {
                    j--;
                }
                if (i <= j) {
                    if (comp.compare(items[i], items[j], keyIndex, descending) != 0) {
                        Object temp = items[i];
                        items[i] = items[j];
                        items[j] = temp;
                    }
                    i++;
                    j--;
                }
            }

            // After partitioning, j ends below i. The two sides are sorted recursively, and a side
            // of one element is skipped.
            if (left < j) {
                sortObjects(items, left, j, descending, keyIndex, comp);
            }
            if (i < right) {
                sortObjects(items, i, right, descending, keyIndex, comp);
            }
        }
    }

    /**
     * Empty tokens from leading, repeated or trailing delimiters are dropped, so "a,,b," gives
     * ["a", "b"]. Returns null for null input and also when no token remains, as for "" or ",,".
     */
    public static String[] split(String s, char delimiter) {
        if (s == null) return null;
        Vector tokens = new Vector();
        int len = s.length();
        int start = 0;
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) == delimiter) {
                if (i - start >= 1) {
                    tokens.addElement(s.substring(start, i));
                }
                start = i + 1;
            } else if (i == len - 1) {
                tokens.addElement(s.substring(start, len));
            }
        }

        int count = tokens.size();
        if (count == 0) return null;
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = (String) tokens.elementAt(i);
        }
        return result;
    }

    public static int readUnsignedByte(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    /**
     * endian 0 means big-endian and any other value little-endian. A read past the end returns -1,
     * which makes the OR negative and throws EOFException.
     */
    public static int readInt32(InputStream is, int endian) throws IOException {
        int b1 = is.read();
        int b2 = is.read();
        int b3 = is.read();
        int b4 = is.read();
        if ((b1 | b2 | b3 | b4) < 0) throw new EOFException();

        if (endian == 0) {
            return ((b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0));
        } else {
            return ((b1 << 0) + (b2 << 8) + (b3 << 16) + (b4 << 24));
        }
    }

    public static int readUnsignedShort(InputStream is, int endian) throws IOException {
        int b1 = is.read();
        int b2 = is.read();
        if ((b1 | b2) < 0) throw new EOFException();

        if (endian == 0) {
            return ((b1 << 8) + (b2 << 0));
        } else {
            return ((b1 << 0) + (b2 << 8));
        }
    }

    /**
     * Format 0 is one length byte followed by that many little-endian 16-bit chars. Any other
     * format, and any read error, gives null after printing.
     */
    public static String readString(InputStream is, int format) {
        try {
            switch (format) {
                case 0: {
                    StringBuffer sb = new StringBuffer();
                    int len = readUnsignedByte(is);
                    sb.setLength(len);
                    for (int j = 0; j < len; j++) {
                        int c = readUnsignedShort(is, 1);
                        sb.setCharAt(j, (char) c);
                    }
                    return sb.toString();
                }
                default: {
                    System.out.println("不支持的格式:" + format);
                    return null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("字符串格式错误:" + format);
            return null;
        }
    }

    public static String formatRatio(long dividend, long divisor) {
        long integer = dividend / divisor;
        // The fraction is the remainder in hundredths, padded to two digits. 1234/1000 gives
        // "1.23", and 105/100 gives "1.05". A divisor below 100 makes divisor / 100 zero and
        // throws.
        long remainder = (dividend % divisor) / (divisor / 100L);
        StringBuffer buffer = new StringBuffer();
        buffer.append(integer);
        buffer.append(".");
        if (remainder < 10) {
            buffer.append('0');
        }
        buffer.append(remainder);
        return buffer.toString();
    }

    public static Image replaceColorInImage(GameImage image, int targetColor, int newColor) {
        return replaceColor(image.getImage(), targetColor, newColor);
    }

    /**
     * A pixel is replaced when its low 24 RGB bits equal targetColor's, whatever its alpha. The
     * replacement keeps only newColor's low 8 bits, as its alpha, with RGB all zero, so newColor 0
     * makes matching pixels fully transparent.
     */
    public static Image replaceColor(Image image, int targetColor, int newColor) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgbData = new int[width * height];

        image.getRGB(rgbData, 0, width, 0, 0, width, height);
        int replacementColor = newColor << 24;
        targetColor &= 0xFFFFFF;

        for (int i = 0; i < rgbData.length; i++) {
            if ((rgbData[i] & 0xFFFFFF) == targetColor) {
                rgbData[i] = replacementColor;
            }
        }

        // processAlpha true keeps the alpha bytes of the array, including those set above.
        return Image.createRGBImage(rgbData, width, height, true);
    }
}
