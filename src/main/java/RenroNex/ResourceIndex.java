/*
 * Reads a packed archive resource: open parses a 16-byte header and an index table and keeps the
 * stream open just past the table, and the read methods then pull entries out by name. The header
 * is a big-endian 16-bit magic, a version byte and a flags byte, followed by hashOffset,
 * dataOffset and count as 32-bit ints in the byte order the flags give. The table holds count name
 * hashes, then count (offset, size, checksum) triples. Names are found by hashing their upper-case
 * form and probing the hashes; entry offsets count from the end of the index table, where readPos
 * is 0. Cached reads share the one stream, track its position in readPos, skip forward and rewind
 * when an entry lies behind, and readResources orders a batch by offset so that after its first
 * entry the stream moves only forward.
 */
package RenroNex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceIndex {
    /**
     * Chooses the mode that readBytes and readBatch pass to readResource; when false, loadBatch
     * returns null at once.
     */
    public static boolean useCache = true;
    /**
     * Path of the archive that each loadBatch call opens.
     */
    public static String archivePath = "";

    public static final int MAGIC = 21059;

    public static final int ENDIAN_LITTLE = 1;
    public static final int ENDIAN_BIG = 0;

    public static final int FORMAT_UTF16 = 1;
    public static final int FORMAT_STRING = 2;

    public static final int FLAG_NONE = 0;
    public static final int FLAG_SET = 1;

    /**
     * Bytes in the fixed header: 2 for the magic, 1 for the version, 1 for the flags and three
     * 4-byte ints.
     */
    private static final int HEADER_SIZE = 16;
    /**
     * Static, so shared by all instances: once reset fails on any stream, every later rewind
     * reopens the resource instead of trying reset.
     */
    private static boolean canRewind = true;

    protected int headerMagic;
    protected int version;
    protected int flags;
    protected int hashOffset;
    protected int dataOffset;
    protected int count;
    protected int[] hashes;
    protected int[] offsets;
    protected int[] sizes;
    protected int[] checksums;
    protected boolean compressed;
    protected String resourcePath;
    protected InputStream stream;
    /**
     * Position of the shared stream within the data area, counted from the end of the index table;
     * cached reads compute their skips from it.
     */
    protected int readPos;

    private ResourceIndex() {
    }

    /**
     * Returns null for a path under two characters, an absent resource, or a header with the wrong
     * magic, format or version. A read error closes the stream and is rethrown. On success the
     * stream is left open right after the index table, and the archive owns it until close.
     */
    public static ResourceIndex open(String path) throws Exception {
        if (path == null || path.length() < 2) return null;

        InputStream is = path.getClass().getResourceAsStream(path);
        if (is == null) return null;

        try {
            // The magic is always read big-endian, because the byte order is known only from the
            // flags that follow.
            int magic = readUnsignedShort(is, ENDIAN_BIG);
            int ver = readUnsignedByte(is);
            int flags = readUnsignedByte(is);

            // flags: bit 7 = endianness, bit 6 = compressed, low 4 bits = format
            int endian = (flags & 0x80) >> 7;
            int compressed = (flags & 0x40) >> 6;
            int fmt = (flags & 0xF) >> 0;

            int hashOffset = readInt32(is, endian);
            int dataOffset = readInt32(is, endian);
            int count = readInt32(is, endian);

            // These checks run only after the whole 16-byte header has been read, so a short
            // stream fails with EOFException first. A rejected header closes the stream.
            if (magic != MAGIC) {
                is.close();
                return null;
            }
            if (fmt != FORMAT_UTF16) {
                is.close();
                return null;
            }
            if (ver != 1) {
                is.close();
                return null;
            }

            // The four arrays are sized from the header's count and share indices, so entry i is
            // hashes[i], offsets[i], sizes[i] and checksums[i].
            int[] hashes = new int[count];
            int[] offsets = new int[count];
            int[] sizes = new int[count];
            int[] checksums = new int[count];

            for (int i = 0; i < count; i++) {
                hashes[i] = readInt32(is, endian);
            }

            for (int i = 0; i < count; i++) {
                offsets[i] = readInt32(is, endian);
                sizes[i] = readInt32(is, endian);
                checksums[i] = readInt32(is, endian);
            }

            ResourceIndex archive = new ResourceIndex();
            if (archive == null) return null;

            archive.headerMagic = magic;
            archive.version = ver;
            // The raw flags byte is kept whole; the byte order decoded from it is not stored.
            archive.flags = flags;
            archive.hashOffset = hashOffset;
            archive.dataOffset = dataOffset;
            archive.count = count;
            archive.hashes = hashes;
            archive.offsets = offsets;
            archive.sizes = sizes;
            archive.checksums = checksums;
            archive.compressed = (compressed == 1);
            archive.resourcePath = path;
            archive.stream = is;
            archive.readPos = 0;
            return archive;
        } catch (Exception e) {
            is.close();
            throw e;
        }
    }

    public static ResourceIndex openIndex(String path) throws Exception {
        return open(path);
    }

    /**
     * A second call does nothing, since resourcePath is cleared here and checked first.
     */
    public void close() throws Exception {
        if (resourcePath == null) {
            return;
        }

        hashes = null;
        offsets = null;
        sizes = null;
        checksums = null;
        resourcePath = null;
        readPos = 0;

        if (stream != null) {
            stream.close();
        }
        stream = null;
    }

    /**
     * Returns the shared stream to the start of the data area. reset is tried first; when it
     * throws, the stream is reopened from resourcePath, and canRewind turns false for every
     * archive.
     */
    public void rewind() throws Exception {
        if (resourcePath == null) return;
        if (stream == null) return;

        if (canRewind) {
            try {
                stream.reset();
            } catch (IOException e) {
                canRewind = false;
                stream.close();
                stream = resourcePath.getClass().getResourceAsStream(resourcePath);
                if (stream == null) throw new IOException();
            }
        } else {
            if (stream != null) {
                stream.close();
                stream = null;
            }
            stream = resourcePath.getClass().getResourceAsStream(resourcePath);
            if (stream == null) throw new IOException();
        }

        // skip the header and the index table (four ints per entry); what skip leaves is read
        // byte by byte
        int n = HEADER_SIZE + count * (4 * 4);
        for (n -= stream.skip(n); n > 0 && stream.read() >= 0; n--) {
        }
        readPos = 0;
    }

    public int getHeaderMagic() {
        return headerMagic;
    }

    public int getHashOffset() {
        return hashOffset;
    }

    public int getVersion() {
        return version;
    }

    public int getFlags() {
        return flags;
    }

    public int getCount() {
        return count;
    }

    public int getDataOffset() {
        return dataOffset;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    /**
     * Matching is by hash alone, on the upper-case name, so lookups ignore case. Probing starts at
     * the hash modulo count and steps forward with wraparound: with count 8 and a masked hash of
     * 21 it starts at 5, tries 6, 7, 0 and onward, and returns -1 once it is back at 5.
     */
    public int findIndex(String name) {
        int key = name.toUpperCase().hashCode();
        int idx = ((key & 0x7FFFFFFF) % count);

        // linear probing until the hash is found or the table wraps around
        int start = idx;
        while (hashes[idx] != key) {
            idx = (idx + 1) % count;
            if (hashes[idx] == key) {
                break;
            }
            if (idx == start) {
                return -1;
            }
        }
        return idx;
    }

    /**
     * Each by-name getter returns -1 when findIndex finds no entry.
     */
    public int getHash(String name) {
        int idx = findIndex(name);
        if (idx == -1) {
            return -1;
        }
        return hashes[idx];
    }

    public int getOffset(String name) {
        int idx = findIndex(name);
        if (idx == -1) {
            return -1;
        }
        return offsets[idx];
    }

    public int getSize(String name) {
        int idx = findIndex(name);
        if (idx == -1) {
            return -1;
        }
        return sizes[idx];
    }

    public int getChecksum(String name) {
        int idx = findIndex(name);
        if (idx == -1) {
            return -1;
        }
        return checksums[idx];
    }

    /**
     * The At getters take a table index directly, which must lie in 0..count-1.
     */
    public int getHashAt(int index) {
        return hashes[index];
    }

    public int getOffsetAt(int index) {
        return offsets[index];
    }

    public int getSizeAt(int index) {
        return sizes[index];
    }

    public int getChecksumAt(int index) {
        return checksums[index];
    }

    public int getReadPos() {
        return readPos;
    }

    public byte[] readBytes(String name) throws IOException {
        return readResource(name, useCache);
    }

    public byte[][] readBatch(String[] names) throws IOException {
        return readResources(names, useCache);
    }

    /**
     * When cached is true, entries are read from the one shared stream. Moving forward skips
     * bytes, and moving backward rewinds to the start of the data area. Otherwise the resource is
     * opened on its own and read whole, sized by available().
     */
    public byte[] readResource(String resourcePath, boolean cached) throws IOException {
        if (cached) {
            int idx = findIndex(resourcePath);
            if (idx == -1) {
                return null;
            }

            int offset = offsets[idx];
            int size = sizes[idx];
            int checksum = checksums[idx];

            // Offsets are relative to the data area, so the gap from readPos is how far the stream
            // has to move.
            int skip = offset - readPos;
            if (skip < 0) {
                try {
                    rewind();
                    // After rewind the stream sits at readPos 0, so the whole offset is skipped,
                    // and whatever skip leaves is read byte by byte.
                    int n = offset;
                    for (n -= stream.skip(n); n > 0 && stream.read() >= 0; n--) {
                    }
                    readPos = offset;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                readPos += skip;
                // skip may pass over fewer bytes than asked; the rest are read byte by byte.
                for (skip -= stream.skip(skip); skip > 0 && stream.read() >= 0; skip--) {
                }
            }

            byte[] data = new byte[size];
            if (data == null) return null;

            // readPos advances by the full size before reading, so it already points past this
            // entry.
            readPos += size;
            // read may return fewer bytes than asked, so it is called until the entry is complete.
            // Only the end of the stream makes this return null rather than a partial entry.
            for (int n = 0, r; n < size; n += r) {
                r = stream.read(data, n, size - n);
                if (r < 0) return null;
            }
            return data;
        } else {
            InputStream is = resourcePath.getClass().getResourceAsStream(resourcePath);
            if (is == null) return null;

            // The buffer is sized from available() when the stream opens, and the loop reads
            // exactly that many bytes.
            byte[] buffer = new byte[is.available()];
            for (int n = 0, r; n < buffer.length; n += r) {
                r = is.read(buffer, n, buffer.length - n);
                if (r < 0) {
                    is.close();
                    return null;
                }
            }
            is.close();
            return buffer;
        }
    }

    /**
     * Names are sorted by entry offset so the shared stream moves only forward. keys carries each
     * name's original index, so results follow the caller's order. For example, A(offset 50) and
     * B(offset 10) sort to [B, A] with keys [1, 0]. A copy is sorted, so the caller's names keep
     * their order.
     */
    public byte[][] readResources(String[] names, boolean cached) throws IOException {
        String[] resourcePaths = new String[names.length];
        System.arraycopy(names, 0, resourcePaths, 0, names.length);
        int[] keys = new int[resourcePaths.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = i;
        }

        // With two or more names, compareOffset throws IllegalArgumentException when it compares a
        // name that is not in the archive. The whole batch then fails, rather than giving a null
        // slot.
        sortByOffset(resourcePaths, keys, 0, resourcePaths.length - 1);

        byte[][] result = new byte[resourcePaths.length][];
        for (int i = 0; i < resourcePaths.length; i++) {
            // keys[i] is the original position of the i-th sorted name, so each result lands where
            // the caller listed its name.
            result[keys[i]] = readResource(resourcePaths[i], cached);
        }
        return result;
    }

    public Image loadImage(String name) throws IOException {
        byte[] data = readBytes(name);
        // A name missing from the archive, or an entry cut short, gives no image.
        if (data == null) return null;
        return Image.createImage(data, 0, data.length);
    }

    public Image[] loadImages(String[] names) throws IOException {
        byte[][] batch = readBatch(names);
        Image[] images = new Image[names.length];
        for (int i = 0; i < names.length; i++) {
            // Entries that came back null leave their image slot null.
            if (batch[i] != null) images[i] = Image.createImage(batch[i], 0, batch[i].length);
        }
        return images;
    }

    /**
     * Throws EOFException at end of stream instead of returning -1.
     */
    public static int readUnsignedByte(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    /**
     * ENDIAN_BIG (0) takes the first byte as the high one, and any other value takes it as the low
     * one, so bytes 0x12, 0x34 give 0x1234 or 0x3412.
     */
    public static int readUnsignedShort(InputStream is, int endian) throws IOException {
        int b1 = is.read();
        int b2 = is.read();
        if ((b1 | b2) < 0) throw new EOFException();

        switch (endian) {
            case ENDIAN_BIG: {
                return ((b1 & 0xFF) << 8) | ((b2 & 0xFF) << 0);
            }
            default: {
                return ((b1 & 0xFF) << 0) | ((b2 & 0xFF) << 8);
            }
        }
    }

    /**
     * Same byte-order rule over four bytes; if any of the four reads hits end of stream,
     * EOFException is thrown before the value is assembled.
     */
    public static int readInt32(InputStream is, int endian) throws IOException {
        int b1 = is.read();
        int b2 = is.read();
        int b3 = is.read();
        int b4 = is.read();
        if ((b1 | b2 | b3 | b4) < 0) throw new EOFException();

        switch (endian) {
            case ENDIAN_BIG: {
                return ((b1 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 8) | ((b4 & 0xFF) << 0);
            }
            default: {
                return ((b1 & 0xFF) << 0) | ((b2 & 0xFF) << 8) | ((b3 & 0xFF) << 16) | ((b4 & 0xFF) << 24);
            }
        }
    }

    /**
     * The 16-bit length counts bytes and is halved into chars, so a length of 6 reads three chars
     * and an odd length leaves its last byte unread. Formats other than FORMAT_UTF16 throw
     * IllegalArgumentException.
     */
    public static String readString(InputStream is, int endian, int format) throws Exception {
        switch (format) {
            case FORMAT_UTF16: {
                int len = readUnsignedShort(is, endian) / 2;
                char[] buffer = new char[len];
                for (int i = 0; i < len; i++) {
                    buffer[i] = (char) readUnsignedShort(is, endian);
                }
                return new String(buffer);
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Middle-pivot quicksort of names by entry offset, where every swap in items is mirrored in
     * keys so each name keeps its original index. Each comparison looks both names up through
     * findIndex.
     */
    public void sortByOffset(String[] items, int[] keys, int left, int right) {
        int i = left;
        int j = right;

        if (right > left) {
            String pivot = items[(left + right) / 2];

            while (i <= j) {
                while (i < right && compareOffset(items[i], pivot) < 0) {
                    i++;
                }
                while (j > left && compareOffset(items[j], pivot) > 0) {
                    j--;
                }
                if (i <= j) {
                    String temp = items[i];
                    items[i] = items[j];
                    items[j] = temp;

                    int keyTemp = keys[i];
                    keys[i] = keys[j];
                    keys[j] = keyTemp;

                    i++;
                    j--;
                }
            }

            if (left < j) {
                sortByOffset(items, keys, left, j);
            }
            if (i < right) {
                sortByOffset(items, keys, i, right);
            }
        }
    }

    /**
     * Returns -1, 0 or 1 by entry offset and runs findIndex twice per call.
     */
    private int compareOffset(String a, String b) {
        int offsetA = getOffset(a);
        int offsetB = getOffset(b);

        if ((offsetA | offsetB) < 0) {
            throw new IllegalArgumentException();
        }

        if (offsetA > offsetB) return 1;
        if (offsetA < offsetB) return -1;
        return 0;
    }

    /**
     * Opens a fresh archive at archivePath for each call and closes it after reading the batch.
     * Returns null when useCache is false, when the archive cannot be opened, or on any exception.
     */
    public static byte[][] loadBatch(String[] names) {
        if (!useCache) return null;
        ResourceIndex archive = null;
        try {
            archive = open(archivePath);
            if (archive == null) return null;
            byte[][] result = archive.readBatch(names);
            archive.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed read still closes the archive's stream.
            try {
                if (archive != null) archive.close();
            } catch (Exception e2) {
            }
            return null;
        }
    }
}
