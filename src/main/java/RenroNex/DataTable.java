/*
 * Loads a column-oriented table from a binary resource and answers lookups by row number or by key
 * text. load reads a 12-byte header, then a type byte and a name for each column, then the cells
 * row by row. Each column is stored in its own typed array, and the key column's text is mapped to
 * its row number. The static readByte, readShort, readInt and readString helpers do all the
 * decoding from the stream. getRow and getRowByKey turn a stored row back into strings, and clear
 * drops the data.
 */
package RenroNex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class DataTable {

   // 文件标志
   public static final int MAGIC = 0x4442;

   // 数据的存储顺序 LITTLE_ENDIAN
   public static final byte ENDIAN_LITTLE = 0x01;

   // 数据的存储顺序 BIG_ENDIAN
   public static final byte ENDIAN_BIG = 0x00;

   // 文件的编码方式 UTF16
   public static final byte ENCODING_UTF16 = 0x01;

   // 文件的编码方式 NONE
   public static final byte ENCODING_NONE = 0x00;

   // 数据类型 标识1个字节
   public static final byte TYPE_UNSIGNED_BYTE = 0x01;

   // 数据类型 标识1个字节
   public static final byte TYPE_BYTE = TYPE_UNSIGNED_BYTE;

   // 数据类型 标识2个字节
   public static final byte TYPE_SHORT = 0x02;

   // 数据类型 标识4个字节
   public static final byte TYPE_INT = 0x03;

   // 数据类型 标识变长字符串
   public static final byte TYPE_STRING = 0x04;

   //文件存储
   protected int magic;
   protected int flags;
   protected int indexOffset;

   protected int version;
   protected int keyColumn;
   protected int columnCount;
   protected int rowCount;

   protected int endian;
   protected int encoding;

   /**
    * Holds a type code per column; it decides which kind of array the matching columns entry
    * holds.
    */
   protected int columnTypes[];
   protected String columnNames[];
   /**
    * Maps the key column's value, as text, to the Integer row number of that row.
    */
   protected Hashtable keyIndex;
   /**
    * One array of rowCount cells per column: byte[], short[], int[] or String[], chosen by
    * columnTypes.
    */
   protected Object columns[];

   /**
    * Only load creates instances, and only after the whole file has been read and checked.
    */
   private DataTable() {
   }

    /**
     * 加载一个数据表格。传入的数据不为空时返回null。
     * 
     * @param name
     *            文件名
     * @return 表格对象
     * @exception Exception
     *                抛出多种异常
     */
   public static DataTable load(String name, byte[] data) throws Exception {
      // A non-empty array is not parsed and gives null; only a null or empty one falls through to
      // the resource named by name.
      if (data == null || data.length < 1) {
         return load(name);
      }
      return null;
   }

    /**
     * 从资源文件加载一个数据表格。
     */
   public static DataTable load(String filename) throws Exception {
      DataTable table;
      int i, j, magic, version, indexOffset, flags, endian, encoding, keyColumn, columnCount, rowCount;
      int columnTypes[];
      String columnNames[];
      Hashtable keyIndex;
      Object columns[];
      Object column;
      InputStream is;
      is = DataTable.class.getResourceAsStream(filename);
      // A missing resource gives null rather than an exception.
      if (is == null)
         return null;
      // The finally block closes the stream on every exit from here, including the early null
      // returns for a bad header or column type.
      try {
         // The magic is read big-endian, because the flags are not known yet.
         magic = readShort(is, ENDIAN_BIG);
         version = readByte(is);
         flags = readByte(is);
         // Bit 7 selects byte order (1 matches ENDIAN_LITTLE, 0 matches ENDIAN_BIG) and the low
         // four bits give the encoding; e.g. flags 0x81 gives little-endian UTF-16.
         endian = (flags & 0x80) >> 7;
         encoding = flags & 0x0F;
         // Every multi-byte field after the flags uses the byte order they give; the header is 12
         // bytes in all.
         indexOffset = readInt(is, endian);
         keyColumn = readByte(is);
         columnCount = readByte(is);
         rowCount = readShort(is, endian);
         // The checks run only after the whole header has been read, and any failure yields null,
         // not an exception. Because keyColumn must be below columnCount, a file with zero columns
         // is rejected too.
         if (magic != MAGIC) {
            return null;
         } else if (encoding != ENCODING_UTF16) {
            return null;
            // 只支持版本1。
         } else if (version != 0x01) {
            return null;
            // key列出错 。
         } else if (keyColumn < 0 || keyColumn >= columnCount) {
            return null;
         }
         columnTypes = new int[columnCount];
         columnNames = new String[columnCount];
         columns = new Object[columnCount];
         for (i = 0; i < columnCount; i++) {
            columnTypes[i] = readByte(is);
            columnNames[i] = readString(is, endian, encoding);
            // An unknown type byte aborts the load with null. TYPE_BYTE and TYPE_UNSIGNED_BYTE
            // share one value, so both arrive at the first case.
            switch (columnTypes[i]) {
               case TYPE_BYTE:
                  column = new byte[rowCount];
                  break;
               case TYPE_SHORT:
                  column = new short[rowCount];
                  break;
               case TYPE_INT:
                  column = new int[rowCount];
                  break;
               case TYPE_STRING:
                  column = new String[rowCount];
                  break;
               default:
                  DebugLog.logMessage("default");
                  return null;
            }
            columns[i] = column;
         }
         keyIndex = new Hashtable(rowCount);
         String key = null;
         Integer index = null;
         // Cells are stored row-major: every column of row 0, then every column of row 1, and so
         // on.
         for (i = 0; i < rowCount; i++) {
            for (j = 0; j < columnCount; j++) {
               column = columns[j];
               switch (columnTypes[j]) {
                  case TYPE_BYTE:
                     byte buffer[];
                     buffer = (byte[]) column;
                     buffer[i] = (byte) readByte(is);
                     // When this is the key column, its value as text and the row number are kept
                     // until the row ends.
                     if (j == keyColumn) {
                        key = ""+buffer[i];
                        index = new Integer(i);
                     }
                     break;
                  case TYPE_SHORT:
                     short shorts[];
                     shorts = (short[]) column;
                     shorts[i] = (short) readShort(is, endian);
                     if (j == keyColumn) {
                        key = ""+shorts[i];
                        index = new Integer(i);
                     }
                     break;
                  case TYPE_INT:
                     int ints[];
                     ints = (int[]) column;
                     ints[i] = readInt(is, endian);
                     if (j == keyColumn) {
                        key = ""+ints[i];
                        index = new Integer(i);
                     }
                     break;
                  case TYPE_STRING:
                     String strings[];
                     strings = (String[]) column;
                     strings[i] = readString(is, endian, encoding);
                     if (j == keyColumn) {
                        key = strings[i];
                        index = new Integer(i);
                     }
                     break;
                  default:
                     DebugLog.logMessage("j="+j);
                     DebugLog.logMessage("i="+i);
                     DebugLog.logMessage("wrong");
                     break;
               }
            }
            // Each row adds one entry. When two rows share key text, Hashtable.put keeps the later
            // row.
            keyIndex.put(key, index);
         }
      } catch (Exception e) {
         throw e;
      } finally {
         is.close();
      }
      if ((table = new DataTable()) == null) {
         return null;
      }
      // Fields are copied only after the stream has been fully read and closed, so a failed load
      // never yields a partly filled table.
      table.magic = magic;
      table.flags = flags;
      table.indexOffset = indexOffset;
      table.version = version;
      table.keyColumn = keyColumn;
      table.columnCount = columnCount;
      table.rowCount = rowCount;
      table.endian = endian;
      table.encoding = encoding;
      table.columnTypes = columnTypes;
      table.columnNames = columnNames;
      table.keyIndex = keyIndex;
      table.columns = columns;
      return table;
   }

    /**
     * 清除此表。
     */
   public void clear() {
      // keyIndex is emptied rather than dropped. Afterwards getRowByKey returns null for any key,
      // while getRow, getColumnType and getColumnName throw NullPointerException.
      this.columnTypes = null;
      this.columnNames = null;
      this.keyIndex.clear();
      this.columns = null;
   }

   /**
    * 获取文件标志。
    */
   public int getMagic() {
      return magic;
   }

    /**
     * Get index offset of the file.
     */
   public int getIndexOffset() {
      return indexOffset;
   }

   /**
    * 获取版本。
    */
   public int getVersion() {
      return version;
   }

    /**
     * Get the flags of the file.
     */
   public int getFlags() {
      return flags;
   }

   /**
    * 获取key列。
    */
   public int getKeyColumn() {
      return keyColumn;
   }

   /**
    * 获取列的数量。
    */
   public int getColumnCount() {
      return columnCount;
   }

   /**
    * 获取行的数量。
    */
   public int getRowCount() {
      return rowCount;
   }

   /**
    * 获取指定列的数据类型。
    */
   public int getColumnType(int column) {
      return columnTypes[column];
   }

   /**
    * 获取指定列的数据名称。
    */
   public String getColumnName(int column) {
      return columnNames[column];
   }

    /**
     * 获取指定行的数据。
     */
   public String[] getRow(int row) {
      Object column;
      String results[] = new String[columnCount];
      // Each cell becomes decimal text. The masks make byte and short cells unsigned: a stored
      // byte -1 gives "255" and a short -1 gives "65535", while int cells keep their sign. A row
      // outside 0..rowCount-1 throws ArrayIndexOutOfBoundsException.
      for (int j = 0; j < columnCount; j++) {
         column = columns[j];
         switch (columnTypes[j]) {
            case TYPE_BYTE:
               byte buffer[];
               buffer = (byte[]) column;
               results[j] = ""+(buffer[row] & 0xFF);
               break;
            case TYPE_SHORT:
               short shorts[];
               shorts = (short[]) column;
               results[j] = ""+(shorts[row] & 0xFFFF); 
               break;
            case TYPE_INT:
               int ints[];
               ints = (int[]) column;
               results[j] = ""+(ints[row] & 0xFFFFFFFF);
               break;
            case TYPE_STRING:
               String strings[];
               strings = (String[]) column;
               results[j] = strings[row];
               break;
         }
      }
      return results;
   }

    /**
     * 根据key值来获取指定行的数据。
     */
   public String[] getRowByKey(String key) {
      Integer row;
      // The key must match exactly the text built at load time; an unknown key gives null.
      row = (Integer) keyIndex.get(key);
      if (row != null) {
         return getRow(row.intValue());
      }
      return null;
   }


   /**
    * 读取单个字节。
    */
   public static int readByte(InputStream is) throws IOException {
      int b = is.read();
      // read returns -1 only at end of stream, and this becomes EOFException, so callers never get
      // a partial value.
      if (b < 0) {
         throw new EOFException();
      } else {
         return b;
      }
   }

   /**
    * 读取2个字节。
    */
   public static int readShort(InputStream is, int endian) throws IOException {
      int ch1, ch2;
      ch1 = is.read();
      ch2 = is.read();
      // The OR of the two reads is negative only if one of them returned -1. Example: bytes 0x12,
      // 0x34 give 0x1234 big-endian and 0x3412 little-endian.
      if ((ch1 | ch2) < 0) {
         throw new EOFException();
      } else {
         // Any endian value other than ENDIAN_BIG is decoded little-endian.
         if (endian == ENDIAN_BIG) {
            return ((ch1 & 0xFF) << 8) + ((ch2 & 0xFF) << 0);
         }
         return ((ch1 & 0xFF) << 0) + ((ch2 & 0xFF) << 8);
      }
   }

   /**
    * 读取4个字节。
    */
   public static int readInt(InputStream is, int endian) throws IOException {
      int ch1, ch2, ch3, ch4;
      ch1 = is.read();
      ch2 = is.read();
      ch3 = is.read();
      ch4 = is.read();
      if ((ch1 | ch2 | ch3 | ch4) < 0) {
         throw new EOFException();
      } else {
         // In big-endian order the first byte goes into the top eight bits, so bytes 0x80 0x00
         // 0x00 0x00 give a negative int.
         if (endian == ENDIAN_BIG) {
            return ((ch1 & 0xFF) << 24) + ((ch2 & 0xFF) << 16) + ((ch3 & 0xFF) << 8) + ((ch4 & 0xFF) << 0);
         }
         return ((ch1 & 0xFF) << 0) + ((ch2 & 0xFF) << 8) + ((ch3 & 0xFF) << 16) + ((ch4 & 0xFF) << 24);
      }
   }

    /**
     * 读取一个字符串类型。
     */
   public static String readString(InputStream is, int endian, int encoding) throws Exception {
      char str[];
      int len, c, i;
      switch (encoding) {
         case ENCODING_UTF16:
            // The prefix counts bytes, so it is halved to get UTF-16 units: a prefix of 6 reads 3
            // chars, each a two-byte value in the table's byte order.
            len = (readShort(is, endian)) / 2;
            str = new char[len];
            for (i = 0; i < len; i++) {
               c = readShort(is, endian);
               str[i] = (char) c;
            }
            break;
         case ENCODING_NONE:
         // ENCODING_NONE and any other value throw. load calls this only after confirming UTF-16.
         default:
            throw new IllegalArgumentException();
      }
      return new String(str);
   }
}
