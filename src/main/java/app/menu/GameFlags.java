package app.menu;

/**
 * Static switches shared by the whole program; debugMode can also be set directly.
 */
public class GameFlags {
   public static boolean debugMode = false;
   private static boolean flag = false;

   public static boolean getDebugMode() {
      return debugMode;
   }

   public static boolean getFlag() {
      return flag;
   }

   public static void setFlag( boolean state ) {
      flag = state;
   }
}
