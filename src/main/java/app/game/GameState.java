/*
 * Keeps the game's script-visible variables in static arrays that every instance shares, and
 * answers script commands through onEvent. The static initializer and reloadConfig build the same
 * arrays, sized from /config.ini. The instance setters and getters read and write those same
 * static fields, so a value set through one GameState is seen through every other. onEvent pops
 * operands from the ScriptRunner and then either returns a result with setRegisterInt or stores
 * into an array. setSaveLabel also saves settings.
 */
package app.game;

import RenroNex.ConfigReader;
import RenroNex.GameGraphics;
import RenroNex.ResourceIndex;
import app.menu.GameMain;
import script.ScriptListener;
import script.ScriptRunner;

public final class GameState implements ScriptListener {
   public static String[] strings;
   public static int[] intValues;
   public static String[] roles;
   public static int[] mainIds;
   public static int[] mainLabels;
   /**
    * Byte storage: a stored int keeps only its low eight bits and is read back sign-extended, so
    * 200 reads back as -56 and 300 as 44.
    */
   public static byte[] boxLabels;
   /**
    * Fixed at 50 entries and never reallocated by reloadConfig, so save labels survive a config
    * reload.
    */
   public static int[] saveLabels = new int[50];
   /**
    * Reset to 0 only in the static initializer; reloadConfig leaves it unchanged.
    */
   private static int mainEventNum;

   static {
      String[] configPaths = new String[]{"/config.ini"};
      // Fallback of one zero-length buffer, so ConfigReader receives empty data rather than null
      // when loadBatch returns null.
      byte[][] configData = new byte[1][0];
      byte[][] loaded = ResourceIndex.loadBatch(configPaths);
      if (loaded != null) {
         configData = loaded;
      }

      ConfigReader config = new ConfigReader(configPaths[0], configData[0]);
      // The second getInt argument is the default size handed to ConfigReader for each key.
      strings = new String[config.getInt("STRING_SIZE", 10)];
      intValues = new int[config.getInt("INT_SIZE", 100)];
      roles = new String[config.getInt("ROLE_SIZE", 20)];
      // Slot 0 of roles is seeded with a fixed string; the other slots start null.
      roles[0] = "卫道";
      mainLabels = new int[config.getInt("MAIN_LABEL_SIZE", 200)];
      boxLabels = new byte[config.getInt("BOX_LABEL_SIZE", 500)];
      // Always exactly eight ids, copied from GameGraphics constants and not sized by config.
      mainIds = new int[8];
      mainIds[0] = GameGraphics.MAIN_ID_0;
      mainIds[1] = GameGraphics.MAIN_ID_1;
      mainIds[2] = GameGraphics.MAIN_ID_2;
      mainIds[3] = GameGraphics.MAIN_ID_3;
      mainIds[4] = GameGraphics.MAIN_ID_4;
      mainIds[5] = GameGraphics.MAIN_ID_5;
      mainIds[6] = GameGraphics.MAIN_ID_6;
      mainIds[7] = GameGraphics.MAIN_ID_7;
      mainEventNum = 0;
   }

   /**
    * Replaces every config-sized array with a fresh empty one, so earlier values are lost. Arrays
    * obtained earlier through getStrings, getIntValues or getRoles still point at the old copies.
    * mainIds is rebuilt too; saveLabels and mainEventNum are not touched.
    */
   public static void reloadConfig() {
      String[] configPaths = new String[]{"/config.ini"};
      byte[][] configData = new byte[1][0];
      byte[][] loaded = ResourceIndex.loadBatch(configPaths);
      if (loaded != null) {
         configData = loaded;
      }

      ConfigReader config = new ConfigReader(configPaths[0], configData[0]);
      strings = new String[config.getInt("STRING_SIZE", 10)];
      intValues = new int[config.getInt("INT_SIZE", 100)];
      roles = new String[config.getInt("ROLE_SIZE", 20)];
      roles[0] = "卫道";
      mainLabels = new int[config.getInt("MAIN_LABEL_SIZE", 200)];
      boxLabels = new byte[config.getInt("BOX_LABEL_SIZE", 500)];
      mainIds = new int[8];
      mainIds[0] = GameGraphics.MAIN_ID_0;
      mainIds[1] = GameGraphics.MAIN_ID_1;
      mainIds[2] = GameGraphics.MAIN_ID_2;
      mainIds[3] = GameGraphics.MAIN_ID_3;
      mainIds[4] = GameGraphics.MAIN_ID_4;
      mainIds[5] = GameGraphics.MAIN_ID_5;
      mainIds[6] = GameGraphics.MAIN_ID_6;
      mainIds[7] = GameGraphics.MAIN_ID_7;
   }

   /**
    * An index outside the array throws ArrayIndexOutOfBoundsException, and the int is narrowed to
    * a byte as described on boxLabels.
    */
   public static void setBoxLabel(int index, int value) {
      boxLabels[index] = (byte)value;
   }

   public static int getBoxLabel(int index) {
      return boxLabels[index];
   }

   public static void setMainLabel(int index, int value) {
      mainLabels[index] = value;
   }

   public static int getMainLabel(int index) {
      return mainLabels[index];
   }

   public static void setMainEventNum(int eventNum) {
      mainEventNum = eventNum;
   }

   public static int getMainEventNum() {
      return mainEventNum;
   }

   /**
    * Replaces the shared static array itself, so later callers and scripts see the passed array
    * and its length.
    */
   public void setStrings(String[] values) {
      strings = values;
   }

   public void setString(int index, String value) {
      strings[index] = value;
   }

   public String[] getStrings() {
      return strings;
   }

   public String getString(int index) {
      return strings[index];
   }

   public void setIntValues(int[] values) {
      intValues = values;
   }

   public int[] getIntValues() {
      return intValues;
   }

   public void setIntValue(int index, int value) {
      intValues[index] = value;
   }

   public int getIntValue(int index) {
      return intValues[index];
   }

   public void setRoles(String[] values) {
      roles = values;
   }

   public void setRole(int index, String value) {
      roles[index] = value;
   }

   /**
    * Same effect as setRole: both write the same roles slot.
    */
   public void setRoleText(int index, String value) {
      roles[index] = value;
   }

   public String[] getRoles() {
      return roles;
   }

   public String getRole(int index) {
      return roles[index];
   }

   public void setMainIds(int[] values) {
      mainIds = values;
   }

   public int[] getMainIds() {
      return mainIds;
   }

   /**
    * Static, unlike setMainIds and getMainIds, but it reads the same shared array.
    */
   public static int getMainId(int index) {
      return mainIds[index];
   }

   /**
    * Dispatches on the command name; unknown commands are ignored. Setter commands pop the value
    * first and the index second, so a script must push the index before the value. For example,
    * push 3 then 7 to set entry 3 to 7.
    */
   public void onEvent(ScriptRunner runner, String command) {
      if (command.equals("getMainEventNum")) {
         runner.setRegisterInt(mainEventNum);
      }

      else if (command.equals("setMainEventNum")) {
         mainEventNum = runner.popInt();
      }

      else if (command.equals("getMainLabel")) {
         int index = runner.popInt();
         runner.setRegisterInt(mainLabels[index]);
      }

      else if (command.equals("setMainLabel")) {
         int value = runner.popInt();
         int index = runner.popInt();
         mainLabels[index] = value;
      }

      else if (command.equals("getMainLabel")) {
         int index = runner.popInt();
         runner.setRegisterInt(mainLabels[index]);
      }

      else if (command.equals("getBoxLabel")) {
         int index = runner.popInt();
         runner.setRegisterInt(boxLabels[index]);
      }

      else if (command.equals("setBoxLabel")) {
         int value = runner.popInt();
         int index = runner.popInt();
         boxLabels[index] = (byte)value;
      }

      else if (command.equals("getIntInformation")) {
         int index = runner.popInt();
         runner.setRegisterInt(intValues[index]);
      }

      else if (command.equals("setIntInformation")) {
         int value = runner.popInt();
         int index = runner.popInt();
         intValues[index] = value;
      }

      else if (command.equals("setSaveLabel")) {
         // Besides storing the value, asks GameMain to save settings, so each setSaveLabel command
         // triggers a save.
         int value = runner.popInt();
         int index = runner.popInt();
         saveLabels[index] = value;
         GameMain.getInstance2().saveSettings();
      }

      else if (command.equals("getSaveLabel")) {
         int index = runner.popInt();
         runner.setRegisterInt(saveLabels[index]);
      }
   }

   /**
    * Nothing to free: all state is static and outlives any instance.
    */
   public void release() {
   }
}
