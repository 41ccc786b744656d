/*
 * Plays a DataPair animation track at a draw position and counts play-throughs, notifying a
 * listener when the requested loops are done. load or loadAt builds the track, and start sets the
 * loop count and marks the player running. After that, update advances one frame per call and draw
 * paints the track while it is running. frameLimit comes from the track's frame count and is set
 * only by loadAt and seekFrame.
 */
package app.game;

import RenroNex.DataPair;
import RenroNex.GameGraphics;

public class ScriptPlayer {
   protected DataPair track;
   protected RenroNex.EventHandler listener;
   protected int callbackId;
   public static final int STATE_ACTIVE = 1;
   /**
    * Protected so that subclasses can begin in the running state without calling start.
    */
   protected boolean running;
   private int drawX;
   private int drawY;
   private int frameLimit;
   private boolean waitingForEnd;
   private int loops;

   public void setCallbackId(int callbackId) {
      this.callbackId = callbackId;
   }

   public int getCallbackId() {
      return this.callbackId;
   }

   public void setListener(RenroNex.EventHandler listener) {
      this.listener = listener;
   }

   public void load(String primary, String fallback, byte[] primaryArchive, byte[] fallbackArchive) {
      this.track = new DataPair(primary, fallback, primaryArchive, fallbackArchive);
      this.track.setEnabled(true);
   }

   public void setTrack(DataPair track) {
      this.track = track;
   }

   public DataPair getTrack() {
      return this.track;
   }

   public int getKind() {
      return 0;
   }

   public void loadAt(String primary, String fallback, byte[] primaryArchive, byte[] fallbackArchive, int x, int y) {
      this.load(primary, fallback, primaryArchive, fallbackArchive);
      this.frameLimit = this.track.getFrameCount();
      this.drawX = x;
      this.drawY = y;
   }

   public void setDrawPosition(int x, int y) {
      this.drawX = x;
      this.drawY = y;
   }

   /**
    * A playCount of -1 loops forever. A playCount of 0 keeps the player running on its current
    * frame, because update then never advances it.
    */
   public void start(int playCount) {
      this.loops = playCount;
      this.running = true;
   }

   public void update() {
      if (!this.running) {
         return;
      }

      if (this.loops == -1) {
         this.track.nextFrame();
         return;
      }

      if (this.loops > 0) {
         this.track.nextFrame();
         // Once the frame after the current one would reach frameLimit, the loop is marked as
         // ending; with a frameLimit of 4 this happens at frame 3.
         if (this.track.getFrameIndex() + 1 >= this.frameLimit) {
            this.waitingForEnd = true;
         }
      }

      // A loop is counted only when the track reports frame 0 again, so with loops 2 the listener
      // fires on the second return to frame 0.
      if (this.waitingForEnd && this.track.getFrameIndex() == 0) {
         this.waitingForEnd = false;
         --this.loops;
         if (this.loops < 1) {
            this.running = false;
            if (this.listener != null) {
               // The completion event carries callbackId with code 1, so one listener can tell
               // several players apart.
               this.listener.onEvent(this.callbackId, 1, 0, 0, null, null);
            }
         }
      }
   }

   public void stop() {
      this.running = false;
   }

   public void draw(GameGraphics g) {
      if (this.running) {
         // The clip is reset first so that clipping left on g by earlier drawing does not cut off
         // the track.
         g.resetClip();
         this.track.paint(g, this.drawX, this.drawY);
      }
   }

   public void drawAt(GameGraphics g, int x, int y) {
      if (this.running) {
         g.resetClip();
         this.track.paint(g, x, y);
      }
   }

   /**
    * Refreshes frameLimit because the newly selected action may have a different frame count.
    */
   public void seekFrame(int index) {
      this.track.setAction(index);
      this.frameLimit = this.track.getFrameCount();
   }
}
