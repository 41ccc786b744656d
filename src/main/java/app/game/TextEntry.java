/*
 * Holds a text string with an x, y position; its script listener methods do nothing, so commands
 * routed to it have no effect.
 */
package app.game;

import script.ScriptListener;
import script.ScriptRunner;

public class TextEntry implements ScriptListener {
   private String text;
   private int x;
   private int y;
   /**
    * Public and never assigned here; it stays null unless set from outside.
    */
   public ScriptRunner screen;

   public void setText(String text) {
      this.text = text;
   }

   public String getText() {
      return this.text;
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public int getX() {
      return this.x;
   }

   public int getY() {
      return this.y;
   }

   public TextEntry() {
   }

   public TextEntry(String text, int x, int y) {
      this.setText(text);
      this.setPosition(x, y);
   }

   public void onEvent(ScriptRunner runner, String command) {
   }

   public void release() {
   }
}
