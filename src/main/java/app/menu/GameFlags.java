/*
 * Two global static flags: debugMode, public and only read here, and flying, read and written
 * through its accessors.
 */
package app.menu;

public class GameFlags {
   public static boolean debugMode = false;
   private static boolean flying = false;

   public static boolean getDebugMode() {
      return debugMode;
   }

   public static boolean isFlying() {
      return flying;
   }

   public static void setFlying( boolean flying ) {
      GameFlags.flying = flying;
   }
}
