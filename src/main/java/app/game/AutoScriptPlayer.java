/*
 * Script player that is running from construction; advance steps its track one frame, with no loop
 * counting.
 */
package app.game;

public final class AutoScriptPlayer extends ScriptPlayer {
   public AutoScriptPlayer() {
      this.running = true;
   }

   public void advance() {
      this.track.nextFrame();
   }
}
