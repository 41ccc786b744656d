/*
 * Looks up item rows in /gamedb/physic.db and task rows in /gamedb/task.db through RecordUtil's
 * cached field reader, keyed by the id written as a decimal string. load copies one item's columns
 * into fields and then closes the cached store. The static getters each read a single column and
 * never close it. Numeric columns are parsed with Integer.parseInt.
 */
package app.gamedb;

import app.menu.RecordUtil;

public class PhysicsEntry {
   public static final int COLUMN_0 = 0;
   public static final int COLUMN_1 = 1;
   public static final int COLUMN_2 = 2;
   public static final int COLUMN_3 = 3;
   public static final int COLUMN_4 = 4;
   public static final int COLUMN_5 = 5;
   public static final int COLUMN_6 = 6;
   public static final int COLUMN_7 = 7;
   public static final int COLUMN_8 = 8;
   public static final int COLUMN_9 = 9;
   public static final int COLUMN_10 = 10;
   public static final int COLUMN_11 = 11;
   /**
    * Item columns map as follows: 1 is name, 2 cost, 3 description, 4 width, 5 height, 6 weight
    * and 7 duration.
    */
   private String name;
   private int weight;
   private int duration;
   private int key;
   private int width;
   private int height;
   private int cost;
   private String description;

   /**
    * Fields are filled in the order key, name, width, height, weight, cost, description, duration.
    * If a numeric column fails to parse, NumberFormatException stops the load, leaves the earlier
    * fields already overwritten, and skips closeCachedStore.
    */
   public void load(int itemId) {
      this.key = itemId;
      String keyStr = String.valueOf(itemId);
      this.name = queryPhysicDb(keyStr, 1);
      this.width = Integer.parseInt(queryPhysicDb(keyStr, 4));
      this.height = Integer.parseInt(queryPhysicDb(keyStr, 5));
      this.weight = Integer.parseInt(queryPhysicDb(keyStr, 6));
      this.cost = Integer.parseInt(queryPhysicDb(keyStr, 2));
      this.description = queryPhysicDb(keyStr, 3);
      this.duration = Integer.parseInt(queryPhysicDb(keyStr, 7));
      RecordUtil.closeCachedStore();
   }

   public static String queryPhysicDb(String key, int column) {
      return RecordUtil.getCachedField("/gamedb/physic.db", key, column);
   }

   /**
    * Task columns 1 and 2 are returned as text; the getters below parse columns 3 and 4 as ints.
    */
   public static String queryTaskDb(String key, int column) {
      return RecordUtil.getCachedField("/gamedb/task.db", key, column);
   }

   public static String getTaskField2(int taskId) {
      return queryTaskDb(String.valueOf(taskId), 2);
   }

   public static String getTaskField1(int taskId) {
      return queryTaskDb(String.valueOf(taskId), 1);
   }

   public static int getTaskIntField3(int taskId) {
      return Integer.parseInt(queryTaskDb(String.valueOf(taskId), 3));
   }

   public static int getTaskIntField4(int taskId) {
      return Integer.parseInt(queryTaskDb(String.valueOf(taskId), 4));
   }

   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }

   public int getKey() {
      return this.key;
   }

   public int getCost() {
      return this.cost;
   }

   public int getWeight() {
      return this.weight;
   }

   public String getName() {
      return this.name;
   }

   public String getDescription() {
      return this.description;
   }

   public int getDuration() {
      return this.duration;
   }

   /**
    * Each static getter reads one column for the given id without building an entry; for example,
    * getPhysicCost(12) parses column 2 of key "12".
    */
   public static String getPhysicName(int itemId) {
      return queryPhysicDb(String.valueOf(itemId), 1);
   }

   public static int getPhysicCost(int itemId) {
      return Integer.parseInt(queryPhysicDb(String.valueOf(itemId), 2));
   }

   public static int getPhysicDuration(int itemId) {
      return Integer.parseInt(queryPhysicDb(String.valueOf(itemId), 7));
   }

   public static int getPhysicWeight(int itemId) {
      return Integer.parseInt(queryPhysicDb(String.valueOf(itemId), 6));
   }

   public static int getPhysicWidth(int itemId) {
      return Integer.parseInt(queryPhysicDb(String.valueOf(itemId), 4));
   }

   public static int getPhysicHeight(int itemId) {
      return Integer.parseInt(queryPhysicDb(String.valueOf(itemId), 5));
   }

   public static String getPhysicDescription(int itemId) {
      return queryPhysicDb(String.valueOf(itemId), 3);
   }
}
