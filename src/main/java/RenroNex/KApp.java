/*
 * MIDlet entry point. The constructor records the single instance and its Display, builds the
 * GameMain canvas and shows it. startApp and pauseApp then start and stop that canvas, and exit
 * lets any code end the application through the static instance.
 */
package RenroNex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.menu.GameMain;

public class KApp extends MIDlet {
   private static KApp instance;
   private static Display display;
   private GameCanvas screen;

   public KApp() {
      instance = this;
      display = Display.getDisplay(this);
      try {
         this.screen = new GameMain();
         getDisplay().setCurrent(this.screen);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   protected void startApp() {
      getDisplay().setCurrent(this.screen);
      this.screen.start();
   }

   protected void pauseApp() {
      this.screen.stop();
   }

   protected void destroyApp(boolean unconditional) {
   }

   public static KApp getInstance() {
      return instance;
   }

   public static Display getDisplay() {
      return display;
   }

   /**
    * The argument status is not used. notifyDestroyed ends the MIDlet without destroyApp being
    * called.
    */
   public static void exit(int status) {
      getInstance().notifyDestroyed();
   }
}
