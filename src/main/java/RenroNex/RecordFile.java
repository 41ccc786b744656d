package RenroNex;

import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
*    操作RecordStore的类。
*/
public class RecordFile {

   // 缓冲区每次增长的长度。 （以字节为单位）
   public static final int GROW_SIZE = 1024;

   // 操作模式，表明还没有读写权限
   public static final int MODE_NONE = 0;

   // 操作模式，表明获得了只读权限
   public static final int MODE_READ = 1;

   // 操作模式，表明获得了只写权限
   public static final int MODE_WRITE = 2;

   // 选项，可以用其表明此次使用只读模式。.
   public static final int FLAG_READ = 1;

   // 选项，可以用其表明此次使用只写模式。
   public static final int FLAG_WRITE = 2;

   // 选项，可以用其表明此次使用新建模式。
   public static final int FLAG_CREATE = 4;

   // RecordStore的名字。
   protected String name;

   // 当前的RecordStore。
   protected RecordStore store;

   // 读写等操作。
   protected int mode;

   // 数据缓冲区。
   protected byte[] buffer;

   // 当前位置。
   protected int position;

   // 当前数据的大小。
   protected int size;

   /**
    * Static, so one suffix applies to every RecordFile and to the static delete and exists. It is
    * appended as decimal text, so "save" with suffix 2 opens "save2".
    */
   protected static int nameSuffix;

public RecordFile() {
   }

    /**
     * 设置 recordStore 名称后缀 <br>
     * 最后 recordStore 的名称由名称＋后缀组成
     * 
     * @param suffix
     *            后缀
     */
   public void setNameSuffix(int suffix) {
      // Changes the name for every later open, delete and exists. A file that is already open
      // keeps the name it was opened with.
      nameSuffix = suffix;
   }

    /**
     * 获得 recordStore 名称后缀
     * 
     * @return 后缀
     */
   public int getNameSuffix() {
      return nameSuffix;
   }

   /**
    * Opens at once and drops open's result. If the store cannot be opened, store stays null and
    * every later read or write throws IOException.
    */
   public RecordFile(String name, int mode) {
      open(name, mode);
   }

    /**
     * 打开或者创建一个 RecordStore。
     * 
     * @param name
     *            RecordStore的名称。
     * @param mode
     *            模式,可以是只读FLAG_READ、只写FLAG_WRITE或者新建FLAG_CREATE的组合.
     * @return 返回是否成功打开或者创建。
     */
   public boolean open(String name, int mode) {
      // 先关闭以前文件。
      close();
      // 名称加上后缀
      name = name + nameSuffix;
      // 赋值操作
      this.name = name;
      // mode holds the FLAG bits. Readers test MODE_READ (1) and writers test MODE_WRITE (2),
      // which have the same values as FLAG_READ and FLAG_WRITE, so FLAG_READ | FLAG_WRITE allows
      // both.
      this.mode = mode;
      try {
         // The whole file lives in record 1. With FLAG_CREATE an existing store is reused and its
         // first record is loaded; otherwise a record is added so that later setRecord(1, ...) has
         // a target.
         if ((mode & FLAG_CREATE) != 0) {
            // 创建一个新的RecordStore对象。
            this.store = RecordStore.openRecordStore(name, true);
            if (this.store.getNumRecords() > 0) {
               // Record IDs start at 1, so the first record ever added to a store is record 1.
               this.buffer = this.store.getRecord(1);
               // An empty record (a file closed with nothing written) comes back as null.
               if (this.buffer == null) {
                  this.buffer = new byte[0];
               }
               this.size = this.buffer.length;
            } else {
               // 创建的当前缓冲区。
               this.buffer = new byte[GROW_SIZE];
               // Stores one zero byte from the fresh buffer to create record 1. size stays 0 from
               // close, so that byte is not treated as data.
               this.store.addRecord(buffer, 0, 1);
            }
         } else {
            // 创建一个新的RecordStore对象，如果该对象不存在，也不创建它。
            this.store = RecordStore.openRecordStore(name, false);
            // Without FLAG_CREATE a missing store makes openRecordStore throw, and open returns
            // false.
            this.buffer = this.store.getRecord(1);
            if (this.buffer == null) {
               this.buffer = new byte[0];
            }
            this.size = this.buffer.length;
         }
      } catch (RecordStoreException e) {
         // 打开或创建失败。
         // A store that opened but whose record could not be read is closed without saving, so
         // record 1 is not overwritten.
         if (this.store != null) {
            try {
               this.store.closeRecordStore();
            } catch (RecordStoreException e2) {
            }
            this.store = null;
         }
         return false;
      }
      return true;
   }

    /**
     * 关闭一个 RecordStore, 并将内容更新。
     * 
     * @return false if the content could not be saved, so it is lost.
     */
   public boolean close() {
      boolean saved = true;
      // 如果RecordStore对象存在，就更新并关闭它。
      if (this.store != null) {
         // 将内容更新。
         saved = save();
         // 关闭RecordStore,将RecordStore对象置为空。
         try {
            // save runs first so buffered writes reach record 1 while the store is still open.
            this.store.closeRecordStore();
            // Only cleared when closing succeeds. The fields below are reset either way.
            this.store = null;
         } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }
      }
      // 清除文件名。
      this.name = null;
      // 重置操作模式。
      this.mode = MODE_NONE;
      // 清空缓冲区。
      this.buffer = null;
      // 重置位置。
      this.position = 0;
      // 重置大小。
      this.size = 0;
      return saved;
   }

    /**
     * 保存数据
     * 
     * @return false if writing the record failed (storage full, for one).
     */
   public boolean save() {
      // 如果RecordStore对象还存在，就将缓冲区数据直接设置到其中。
      if (this.store != null) {
         try {
            // Only the first size bytes are stored, not the spare capacity. A 2048-byte buffer
            // with size 10 gives a 10-byte record, and size 0 gives an empty one.
            this.store.setRecord(1, this.buffer, 0, this.size);
         } catch (InvalidRecordIDException e) {
            e.printStackTrace();
            return false;
         } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
            return false;
         } catch (RecordStoreException e) {
            e.printStackTrace();
            return false;
         }
      }
      return true;
   }

    /**
     * 定位到指定位置。
     * 
     * @param pos
     *            偏移量，相对于基准点。
     * @param base
     *            基准点：
     *            <ul>
     *            <li>0,在当前文件开始处偏移。
     *            <li>1,在当前位置偏移。
     *            <li>2,在当前文件的结束处偏移。
     *            </ul>
     * @return 返回偏移后的位置。
     */
   public int seek(int pos, int base) {
      // 根据基准点做相应的偏移。
      if (base == 0) {
         this.position = pos;
      } else if (base == 1) {
         this.position += pos;
      } else if (base == 2) {
         this.position = this.size + pos;
      }
      // 如果偏移越界就修正。
      if (this.position < 0) {
         // The result is always clamped to 0..size. With size 20, seek(-5, 2) gives 15 and
         // seek(30, 0) gives 20. Any other base value only clamps the current position.
         this.position = 0;
      } else if (this.position > this.size) {
         this.position = this.size;
      }

      return this.position;
   }

    /**
     * 重置 , 重置当前的位置。
     * 
     */
   public void reset() {
      // 重置当前位置。
      this.position = 0;
      // 重置大小。
      this.size = 0;
   }

    /**
     * 删除指定名称的 RecordStore。
     * 
     * @param name
     *            RecordStore名称。
     * @return 成功删除返回true，否则返回false。
     */
   public static boolean delete(String name) {
      try {
         // Uses the same static suffix as open, so it removes the store open would use. A missing
         // store, or one still open, makes it return false.
         name += nameSuffix;
         RecordStore.deleteRecordStore(name);
         return true;
      } catch (RecordStoreException e) {
         return false;
      }
   }

    /**
     * 判断指定名称的 RecordStore是否存在。
     * 
     * @param name
     *            指定RecordStore的名称
     * @return 存在则返回true，否则返回false。
     */
   public static boolean exists(String name) {
      try {
         name += nameSuffix;
         // Opening without create throws when the store is missing, so reaching close means it
         // exists. The store is closed straight away.
         RecordStore.openRecordStore(name, false).closeRecordStore();
         return true;
      } catch (RecordStoreException e) {
         return false;
      }
   }

    /**
     * 获取当前的 RecordStore 大小。
     * 
     * @return 返回大小。
     */
   public int getSize() {
      // Number of valid bytes, not the buffer's capacity.
      return this.size;
   }

   /**
    * 获取当前 RecordStore 中的位置。
    */
   public int getPosition() {
      return this.position;
   }

    /**
     * 读取单个字节。
     * 
     * @return 0~255，到达文件尾返回-1。
     * @exception IOException
     *                文件没有打开或者不可读。
     */
   public int readRaw() throws IOException {
      if (this.store == null || (this.mode & MODE_READ) == 0) {
         throw new IOException();
         // 超过文件大小返回-1。
      } else if (this.position >= this.size) {
         return -1;
      }
      // Masking maps bytes to 0..255, which keeps -1 free as the end marker that the typed readers
      // turn into EOFException.
      return this.buffer[this.position++] & 0xFF;
   }

    /**
     * 读取多个字节。
     * 
     * @param b
     *            存储读取的数据。
     * @param off
     *            初始偏移。
     * @param len
     *            长度。
     * @return 实际读取的长度，如果到达文件尾就返回-1。
     * @exception IOException
     *                文件没有打开或者不可读。
     * @exception IndexOutOfBoundsException
     *                数组下标越界。
     */
   public int readBytes(byte b[], int off, int len) throws IOException {
      int c;
      if (this.store == null || (this.mode & MODE_READ) == 0) {
         throw new IOException();
      }
      if (b == null) {
         throw new NullPointerException();
      } else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
         throw new IndexOutOfBoundsException();
      } else if (len == 0) {
         return 0;
      }
      // -1 only when bytes were requested; a zero length returns 0 even at the end.
      if (this.position >= this.size) {
         return -1;
      }
      // 当前缓冲区的字节数。
      c = this.size - this.position;
      // 读取的字节数要大于缓冲区字节数，就置为缓冲区的字节数。
      if (len > c) {
         // Short read: with size 10, position 7 and len 5, three bytes are copied and 3 is
         // returned.
         len = c;
      }
      System.arraycopy(this.buffer, this.position, b, off, len);
      this.position += len;
      return len;
   }

    /**
     * 读取字节数据。
     * 
     * @param b
     *            存储读取的数据。
     * @exception IOException
     *                文件没有打开或者不可读,或者到达文件尾。
     * @exception IndexOutOfBoundsException
     *                数组下标越界。
     */
   public void readFully(byte b[]) throws IOException {
      readFully(b, 0, b.length);
   }

    /**
     * 读取多个字节。
     * 
     * @param b
     *            存储读取的数据。
     * @param off
     *            初始偏移。
     * @param len
     *            长度。
     * @exception IOException
     *                文件没有打开或者不可读,或者到达文件尾。
     * @exception IndexOutOfBoundsException
     *                数组下标越界。
     */
   public void readFully(byte b[], int off, int len) throws IOException {
      int c;
      if (this.store == null || (this.mode & MODE_READ) == 0) {
         throw new IOException();
      }
      if (b == null) {
         throw new NullPointerException();
      } else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
         throw new IndexOutOfBoundsException();
      } else if (len == 0) {
         return;
      }
      c = this.size - this.position;
      // Unlike readBytes, this is all or nothing. If fewer than len bytes remain, it throws and
      // the position does not move.
      if (c < len) {
         throw new EOFException();
      }
      System.arraycopy(this.buffer, this.position, b, off, len);
      this.position += len;
   }

    /**
     * 读取一个boolean类型值。
     * 
     * @return 读取的boolean类型值。
     * @exception IOException
     *                文件没有打开或者不可读,或者到达文件尾。
     */
   public boolean readBoolean() throws IOException {
      int temp = readRaw();
      if (temp < 0) {
         throw new EOFException();
      }
      return (temp != 0);
   }

    /**
     * 读取一个byte类型值。
     * 
     * @return 读取的byte类型值。
     * @exception IOException
     *                文件没有打开或者不可读,或者到达文件尾。
     */
   public byte readByte() throws IOException {
      int temp = readRaw();
      if (temp < 0) {
         throw new EOFException();
      }
      return (byte) temp;
   }

    /**
     * 读取一个unsigned byte类型值。
     * 
     * @return 读取的unsigned byte类型值
     * @exception IOException
     *                文件没有打开或者不可读,或者到达文件尾。
     */
   public int readUnsignedByte() throws IOException {
      int temp = readRaw();
      if (temp < 0) {
         throw new EOFException();
      }
      return temp;
   }

    /**
     * 读取一个short类型值。
     * 
     * @return 读取的short类型值。
     * @exception IOException
     *                文件没有打开或者不可读,或者到达文件尾。
     */
   public short readShort() throws IOException {
      // The cast keeps the low 16 bits, so bytes FF FF read as -1.
      return (short) readUnsignedShort();
   }

    /**
     * 读取一个unsigned short类型值。
     * 
     * @return 读取的unsigned short类型值。
     * @exception IOException
     *                文件没有打开或者不可读,或者到达文件尾。
     */
   public int readUnsignedShort() throws IOException {
      int ch1 = readRaw();
      int ch2 = readRaw();
      // A -1 from either read makes the OR negative. If only one byte remained, that byte stays
      // consumed.
      if ((ch1 | ch2) < 0) {
         throw new EOFException();
      }
      // Big-endian: bytes 12 34 give 0x1234 = 4660.
      return (ch1 << 8) + (ch2 << 0);
   }

    /**
     * 读取一个char类型值。
     * 
     * @return 读取的char类型值。
     * @exception IOException
     *                文件没有打开或者不可读,或者到达文件尾。
     */
   public char readChar() throws IOException {
      return (char) readUnsignedShort();
   }

    /**
     * 读取一个int类型值。
     * 
     * @return 读取的int类型值。
     * @exception IOException
     *                文件没有打开或者不可读,或者到达文件尾。
     */
   public int readInt() throws IOException {
      int ch1 = readRaw();
      int ch2 = readRaw();
      int ch3 = readRaw();
      int ch4 = readRaw();
      if ((ch1 | ch2 | ch3 | ch4) < 0) {
         throw new EOFException();
      }
      // Big-endian, high byte first. A first byte of 0x80 or more gives a negative value: FF FF FF
      // FE reads as -2.
      return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
   }

    /**
     * 读取一个long类型值。
     * 
     * @return 读取的long类型值。
     * @exception IOException
     *                文件没有打开或者不可读,或者到达文件尾。
     */
   public long readLong() throws IOException {
      // Java evaluates the left operand first, so the first int read is the high half. The long
      // mask stops the low half from sign-extending: high 1 and low -1 give 0x1FFFFFFFF.
      return ((long) (readInt()) << 32) + (readInt() & 0xFFFFFFFFL);
   }

    /**
     * 读取一个字符串类型。
     * 
     * @return 读取的字符串类型值。
     * @exception IOException
     *                文件没有打开或者不可读,或者到达文件尾。
     */
   public String readUTF() throws IOException {
      // Layout is a 2-byte big-endian byte count followed by modified UTF-8, as in
      // DataInput.readUTF. len counts bytes. Chars never outnumber bytes, so str fits, and d
      // counts the chars decoded.
      int len = readUnsignedShort();
      char str[] = new char[len];
      byte b[] = new byte[len];
      int i, c, d;
      d = 0;
      readFully(b, 0, len);
      for (i = 0; i < len;) {
         c = b[i] & 0xFF;
         // The top four bits give the sequence length: 0-7 one byte, 12-13 two, 14 three. 8-11 (a
         // continuation byte in lead position) and 15 are rejected.
         switch (c >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
               i++;
               str[d++] = (char) c;
               break;
            case 12:
            case 13:
               i += 2;
               // Stops a sequence from running past the counted bytes before its continuation
               // bytes are read.
               if (i > len) {
                  throw new UTFDataFormatException();
               }
               int t2 = b[i - 1];
               // Continuation bytes must have the form 10xxxxxx.
               if ((t2 & 0xC0) != 0x80) {
                  throw new UTFDataFormatException();
               }
               // C3 A9 decodes to (0x03 << 6) | 0x29 = 0xE9. C0 80 decodes to char 0.
               str[d++] = (char) (((c & 0x1F) << 6) | ((t2 & 0x3F) << 0));
               break;
            case 14:
               i += 3;
               if (i > len) {
                  throw new UTFDataFormatException();
               }
               int t1 = b[i - 2];
               t2 = b[i - 1];
               if (((t1 & 0xC0) != 0x80) || ((t2 & 0xC0) != 0x80)) {
                  throw new UTFDataFormatException();
               }
               // E4 B8 AD decodes to (0x4 << 12) | (0x38 << 6) | 0x2D = 0x4E2D.
               str[d++] = (char) (((c & 0x0F) << 12) | ((t1 & 0x3F) << 6) | ((t2 & 0x3F) << 0));
               break;
            default:
               throw new UTFDataFormatException();
         }
      }
      return new String(str, 0, d);
   }

    /**
     * 写入单个字节。
     * 
     * @param b
     *            要写的字节，低8位有效。
     * @exception IOException
     *                文件没有打开或者不可写。
     */
   public void writeRawByte(int b) throws IOException {
      if (this.store == null || (this.mode & MODE_WRITE) == 0) {
         throw new IOException();
      }
      // 如果缓冲区不够用了就增长。
      if (this.position >= this.buffer.length) {
         // Grows to position + GROW_SIZE and copies only the size valid bytes. A full 1024-byte
         // buffer grows to 2048.
         byte temp[] = new byte[this.position + GROW_SIZE];
         System.arraycopy(this.buffer, 0, temp, 0, this.size); // 缓冲区数据搬到更大的缓冲区里去。
         this.buffer = temp;
      }
      this.buffer[this.position++] = (byte) b;
      // Writing inside existing data overwrites in place and keeps size. Writing past the end
      // extends it.
      if (this.position > this.size) {
         this.size = this.position;
      }
   }

    /**
     * 写入字节数据。
     * 
     * @param b
     *            要写入的字节数据。
     * @exception IOException
     *                文件没有打开或者不可写。
     * @exception IndexOutOfBoundsException
     *                数组下标越界。
     */
   public void write(byte b[]) throws IOException {
      write(b, 0, b.length);
   }

    /**
     * 写入字节数据。
     * 
     * @param b
     *            要写入的字节数据。
     * @param off
     *            初始偏移。
     * @param len
     *            长度。
     * @exception IOException
     *                文件没有打开或者不可写。
     * @exception IndexOutOfBoundsException
     *                数组下标越界。
     */
   public void write(byte b[], int off, int len) throws IOException {
      if (this.store == null || (this.mode & MODE_WRITE) == 0) {
         throw new IOException();
      }
      if (b == null) {
         throw new NullPointerException();
      } else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
         throw new IndexOutOfBoundsException();
      } else if (len == 0) {
         return;
      }
      // Grows to position + max(GROW_SIZE, len), so the copy below always fits. Position 1000, len
      // 100 and a 1024-byte buffer give 2024 bytes. It also grows when the data would end exactly
      // at capacity.
      if (this.position + len >= this.buffer.length) {
         byte temp[] = new byte[this.position + (GROW_SIZE > len ? GROW_SIZE : len)];
         System.arraycopy(this.buffer, 0, temp, 0, this.size); // 缓冲区数据搬到更大的缓冲区里去。
         this.buffer = temp;
      }
      System.arraycopy(b, off, this.buffer, this.position, len);
      this.position += len;
      if (this.position > this.size) {
         this.size = this.position;
      }
   }

    /**
     * 写入boolean类型值。
     * 
     * @param v
     *            要写入的boolean类型值。
     * @exception IOException
     *                文件没有打开或者不可写。
     */
   public void writeBoolean(boolean v) throws IOException {
      writeRawByte(v ? 1 : 0);
   }

    /**
     * 写入byte类型值。
     * 
     * @param v
     *            要写入的byte类型值。
     * @exception IOException
     *                文件没有打开或者不可写。
     */
   public void writeByte(int v) throws IOException {
      writeRawByte(v);
   }

    /**
     * 写入short类型值。
     * 
     * @param v
     *            要写入的short类型值。
     * @exception IOException
     *                文件没有打开或者不可写。
     */
   public void writeShort(int v) throws IOException {
      // High byte first, matching readShort. Only the low 16 bits of v are written.
      writeRawByte((v >>> 8) & 0xFF);
      writeRawByte((v >>> 0) & 0xFF);
   }

    /**
     * 写入char类型值。
     * 
     * @param v
     *            要写入的char类型值。
     * @exception IOException
     *                文件没有打开或者不可写。
     */
   public void writeChar(int v) throws IOException {
      writeRawByte((v >>> 8) & 0xFF);
      writeRawByte((v >>> 0) & 0xFF);
   }

    /**
     * 写入int类型值。
     * 
     * @param v
     *            要写入的int类型值。
     * @exception IOException
     *                文件没有打开或者不可写。
     */
   public void writeInt(int v) throws IOException {
      // High byte first, matching readInt.
      writeRawByte((v >>> 24) & 0xFF);
      writeRawByte((v >>> 16) & 0xFF);
      writeRawByte((v >>> 8) & 0xFF);
      writeRawByte((v >>> 0) & 0xFF);
   }

    /**
     * 写入long类型值。
     * 
     * @param v
     *            要写入的long类型值。
     * @exception IOException
     *                文件没有打开或者不可写。
     */
   public void writeLong(long v) throws IOException {
      // High byte first, matching readLong.
      writeRawByte((int) (v >>> 56) & 0xFF);
      writeRawByte((int) (v >>> 48) & 0xFF);
      writeRawByte((int) (v >>> 40) & 0xFF);
      writeRawByte((int) (v >>> 32) & 0xFF);
      writeRawByte((int) (v >>> 24) & 0xFF);
      writeRawByte((int) (v >>> 16) & 0xFF);
      writeRawByte((int) (v >>> 8) & 0xFF);
      writeRawByte((int) (v >>> 0) & 0xFF);
   }

    /**
     * 写入字符串。
     * 
     * @param s
     *            要写入的字符串。
     * @exception IOException
     *                文件没有打开或者不可写。
     */
   public void writeUTF(String s) throws IOException {
      int strlen = s.length();
      int utflen = 0;
      int i, j;
      char str[] = new char[strlen];
      char c;
      s.getChars(0, strlen, str, 0);
      for (i = 0; i < strlen; i++) {
         c = str[i];
         // Char 0 falls outside 1..0x7F, so it takes the two-byte form C0 80 and no zero byte is
         // written. readUTF turns it back into 0.
         if ((c >= 0x0001) && (c <= 0x007F)) {
            utflen++;
         } else if (c > 0x07FF) {
            utflen += 3;
         } else {
            utflen += 2;
         }
      }
      // The length prefix has two bytes, so more than 65535 encoded bytes cannot be stored.
      // Nothing is written in that case.
      if (utflen > 65535) {
         throw new UTFDataFormatException();
      }
      // Two extra bytes hold the length prefix. The whole string goes through one write, so the
      // buffer grows at most once.
      byte b[] = new byte[utflen + 2];
      j = 0;
      b[j++] = (byte) ((utflen >>> 8) & 0xFF);
      b[j++] = (byte) ((utflen >>> 0) & 0xFF);
      for (i = 0; i < strlen; i++) {
         c = str[i];
         if ((c >= 0x0001) && (c <= 0x007F)) {
            b[j++] = (byte) c;
         } else if (c > 0x07FF) {
            b[j++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
            b[j++] = (byte) (0x80 | ((c >> 6) & 0x3F));
            b[j++] = (byte) (0x80 | ((c >> 0) & 0x3F));
         } else {
            b[j++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
            b[j++] = (byte) (0x80 | ((c >> 0) & 0x3F));
         }
      }
      write(b);
   }
}
