/*
 * Static lookups into DataTable stores opened by name. getColumn, getRecords, getRecordRange and
 * hasRecord each load the store, read what they need and call clear on it before returning.
 * getCachedField instead keeps one table open in cachedStore and cachedStoreName across calls
 * until another name is asked for or closeCachedStore runs. Exceptions thrown inside the try
 * blocks are printed and end as a null or false result.
 */
package app.menu;

import RenroNex.DataTable;

public class RecordUtil {
   /**
    * Name of the table held in cachedStore; meaningful only while cachedStore is non-null.
    */
   static String cachedStoreName;
   static DataTable cachedStore;

   /**
    * Returns one entry per row, holding that row's value in the given column; rows that are null
    * or too short leave null in their slot. A null name or a store that fails to load gives null.
    */
   public static String[] getColumn( String storeName, int column ) {
      String[] data = null;
      if ( storeName == null ) return null;

      try {
         DataTable store = DataTable.load( storeName );
         if ( store != null ) {
            int rowCount = store.getRowCount();
            data = new String[rowCount];
            for ( int i = 0; i < rowCount; i++ ) {
               String[] row = store.getRow( i );
               if ( row != null && column < row.length )
                  data[i] = row[column];
            }
            store.clear();
         }
      } catch ( Exception e ) {
         e.printStackTrace();
      }
      return data;
   }

   public static String[] getRecords( String storeName, String key ) {
      String[] result = null;
      if ( storeName == null || key == null ) return null;

      try {
         DataTable store = DataTable.load( storeName );
         if ( store != null ) {
            // The row whose key matches, as DataTable.getRowByKey returns it.
            result = store.getRowByKey( key );
            store.clear();
         }
      } catch ( Exception e ) {
         e.printStackTrace();
      }
      return result;
   }

   public static String[] getRecordRange( String storeName, String key, int start, int end ) {
      String[] row = null;
      // Holds columns start to end inclusive, e.g. start 2 and end 4 give 3 entries. An end past
      // the row's last column gives null.
      String[] result = new String[(end - start) + 1];
      if ( storeName == null || key == null ) return null;

      try {
         DataTable store = DataTable.load( storeName );
         if ( store != null ) {
            row = store.getRowByKey( key );
            store.clear();
         }
      } catch ( Exception e ) {
         e.printStackTrace();
      }

      // A key that is not found, or a store that fails to load, also ends here as null.
      if ( row != null && end < row.length ) {
         for ( int i = start; i <= end; i++ ) {
            result[i - start] = row[i];
         }
         return result;
      }
      return null;
   }

   // keeps the last opened table open between calls
   public static String getCachedField( String storeName, String key, int column ) {
      // cachedStoreName is only compared while cachedStore is non-null. The old table is closed
      // before another is loaded, so at most one stays open and a failed load leaves none cached.
      String[] row = null;
      if ( storeName == null || key == null ) return null;

      try {
         if ( cachedStore != null ) {
            if ( !cachedStoreName.equals( storeName ) ) {
               closeCachedStore();
               cachedStore = DataTable.load( storeName );
               cachedStoreName = storeName;
            }
         } else {
            cachedStore = DataTable.load( storeName );
            cachedStoreName = storeName;
         }
         if ( cachedStore != null ) {
            row = cachedStore.getRowByKey( key );
         }
      } catch ( Exception e ) {
         e.printStackTrace();
      }

      if ( row != null ) {
         return row[column];
      }
      return null;
   }

   /**
    * Clears and drops the held table, so the next getCachedField call loads afresh.
    */
   public static void closeCachedStore() {
      if ( cachedStore != null ) {
         cachedStore.clear();
         cachedStore = null;
      }
   }

   /**
    * True only when the store loads and getRowByKey gives a non-null row for the key; any
    * exception counts as false.
    */
   public static boolean hasRecord( String storeName, String key ) {
      String[] row = null;
      if ( storeName == null || key == null ) return false;

      try {
         DataTable store = DataTable.load( storeName );
         if ( store == null ) return false;

         row = store.getRowByKey( key );
         store.clear();
         if ( row == null ) return false;

         return true;
      } catch ( Exception e ) {
         e.printStackTrace();
         return false;
      }
   }
}
