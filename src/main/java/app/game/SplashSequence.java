/*
 * Shows a list of splash steps one at a time, then tells a listener which screen comes next. Image
 * steps show an image and a logo until their time is up, then show a music prompt and wait for a
 * key. Script steps play a ScriptPlayer until it stops. The owner calls updateSequence and
 * drawCurrentStep each frame. When the current step is done, the next one starts with a fresh
 * timer; after the last one, the listener receives nextScreenId with RESULT_NEXT.
 */
package app.game;

import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import app.menu.GameMain;

import java.io.IOException;
import java.util.Vector;

public class SplashSequence {
   public static final int RESULT_NEXT = 2;
   private int nextScreenId;
   private RenroNex.EventHandler listener;
   /**
    * Index of the next step that bindNextStep will colour; it moves independently of currentIndex.
    */
   int nextIndex = 0;
   private int currentIndex;
   private Vector steps = new Vector();
   /**
    * Set by an image step once its duration has passed. While it is true, updateSequence reads the
    * select and back keys and draw shows the prompt.
    */
   public boolean showSoundPrompt = false;

   public void setListener(RenroNex.EventHandler listener) {
      this.listener = listener;
   }

   public void setNextScreenId(int nextScreenId) {
      this.nextScreenId = nextScreenId;
   }

   public int getNextScreenId() {
      return this.nextScreenId;
   }

   public void addImageStep(String resourcePath, byte[] packedFiles, int durationMs, int anchorX, int anchorY) {
      SplashStep step = new SplashStep(resourcePath, packedFiles, durationMs, anchorX, anchorY);
      this.steps.addElement(step);
   }

   public void addScriptStep(String primaryScriptPath, String fallbackScriptPath, byte[] projectBytes, byte[] animationBytes, int x, int y, int playCount) {
      SplashStep step = new SplashStep(primaryScriptPath, fallbackScriptPath, projectBytes, animationBytes, x, y, playCount);
      this.steps.addElement(step);
   }

   /**
    * Gives steps a full-screen fill colour in the order they were added, one step per call; calls
    * after every step has a colour are ignored.
    */
   public void bindNextStep(int red, int green, int blue) {
      if (this.nextIndex < this.steps.size()) {
         SplashStep step = (SplashStep)this.steps.elementAt(this.nextIndex);
         step.visible = true;
         step.fillRed = red;
         step.fillGreen = green;
         step.fillBlue = blue;
         ++this.nextIndex;
      }
   }

   public void updateSequence() {
      // Throws if no step was added, since elementAt(0) is out of range on an empty Vector.
      SplashStep step = ((SplashStep)this.steps.elementAt(this.currentIndex));
      step.update();
      if (this.showSoundPrompt) {
         // Select turns music off and sets the volume to 0. Back turns music on, restoring a
         // volume of 50 when the stored volume is 0 or less. Either key marks the step finished.
         if (GameCanvas.isPressed(GameCanvas.KEY_SELECT_FLAG)) {
            step.finished = true;
            GameMain.musicEnabled = false;
            GameMain.setVolume(0);
         }

         else if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG)) {
            step.finished = true;
            GameMain.musicEnabled = true;
            if (GameMain.soundVolume <= 0) {
               GameMain.soundVolume = 50;
            }

            GameMain.setVolume(GameMain.soundVolume);
         }
      }

      if (step.isDone()) {
         // After the last step, finish runs again on every update while that step stays done, so
         // the listener is called each time until updating stops.
         if (this.currentIndex < this.steps.size() - 1) {
            ++this.currentIndex;
            // The next step asks again only once its own time is up.
            this.showSoundPrompt = false;
            this.resetStepTimer(this.currentIndex);
         }

         else {
            this.finish();
         }
      }

   }

   /**
    * Image steps start their clock at construction; this restarts it when a step becomes current,
    * so its duration counts from then.
    */
   public void resetStepTimer(int stepIndex) {
      SplashStep step = (SplashStep)this.steps.elementAt(stepIndex);
      step.startTime = System.currentTimeMillis();
   }

   private void finish() {
      this.listener.onEvent(this.nextScreenId, RESULT_NEXT, 0, 0, null, null);
   }

   public void drawCurrentStep(GameGraphics g) {
      SplashStep step = (SplashStep)this.steps.elementAt(this.currentIndex);
      step.draw(g);
   }

   public void onEnter() {
   }

   /**
    * Drops the images, scripts and the list itself. steps is null afterwards, so no other method
    * may be called on this sequence.
    */
   public void release() {
      int count = this.steps.size();

      for(int i = 0; i < count; ++i) {
         SplashStep step = (SplashStep)this.steps.elementAt(i);
         step.image = null;
         step.script = null;
         step = null;
      }

      this.steps.removeAllElements();
      this.steps = null;
   }

   /**
    * One splash entry: mode chooses between a timed image and a script animation, and visible adds
    * a colour fill behind either.
    */
   private class SplashStep {
      final int MODE_TIMER = 1;
      int imageX;
      int imageY;
      int mode;
      boolean finished;
      RenroNex.GameImage image;
      long startTime;
      int durationMs;
      ScriptPlayer script;
      boolean visible;
      int fillRed;
      int fillGreen;
      int fillBlue;
      RenroNex.GameImage logoImage;
      RenroNex.GameImage overlayImage;
      final int MODE_SCRIPT = 2;
      final int MODE_DRAW = 3;

      /**
       * If loading throws, the error is printed and mode stays 0, so isDone treats the step as
       * done at once.
       */
      public SplashStep(String resourcePath, byte[] packedFiles, int durationMs, int anchorX, int anchorY) {
         try {
            this.image = RenroNex.GameImage.fromResourceOrBytes(resourcePath, packedFiles);
            this.startTime = System.currentTimeMillis();
            this.durationMs = durationMs;
            this.mode = MODE_TIMER;
            this.imageX = anchorX;
            this.imageY = anchorY;
         }

         catch (Exception e) {
            e.printStackTrace();
         }

      }

      public SplashStep(String primaryScriptPath, String fallbackScriptPath, byte[] projectBytes, byte[] animationBytes, int x, int y, int playCount) {
         this.script = new ScriptPlayer();
         this.script.loadAt(primaryScriptPath, fallbackScriptPath, projectBytes, animationBytes, x, y);
         // A play count of -1 never ends, so the sequence stays on this step.
         this.script.start(playCount);
         this.mode = MODE_SCRIPT;
      }

      void update() {
         if (this.mode == MODE_TIMER) {
            // The timer only raises the prompt. The step finishes when a key is pressed, so it can
            // stay on screen well past durationMs.
            if (!this.finished && System.currentTimeMillis() - this.startTime > this.durationMs) {
               SplashSequence.this.showSoundPrompt = true;
            }
         }

         else if (this.mode == MODE_SCRIPT) {
            this.script.update();
         }

      }

      public void drawLogo(GameGraphics g) {
         // Both images load once and are then reused; if the first load fails, both stay null and
         // loading is tried again on the next draw.
         if (this.logoImage == null) {
            try {
               this.logoImage = RenroNex.GameImage.fromResource("/logo/logo_1.png");
               this.overlayImage = RenroNex.GameImage.fromResource("/logo/logo_3.png");
            }

            catch (IOException e) {
               e.printStackTrace();
            }
         }

         g.drawImage(this.overlayImage, GameCanvas.getScreenWidth() / 2, 10, 1 | 16);
         g.drawImage(this.logoImage, GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2, 1 | 2);
      }

      void draw(GameGraphics g) {
         // The fill is drawn first so that the step's content appears on top of it.
         if (this.visible) {
            g.setRgbColor(this.fillRed, this.fillGreen, this.fillBlue);
            g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
         }
         if(this.mode == MODE_TIMER) {
            g.resetClip();
            drawLogo(g);
            g.drawImage(this.image, this.imageX, this.imageY, 1 | 2);

            // The prompt text is centred near the bottom, with one answer label in each bottom
            // corner.
            if (SplashSequence.this.showSoundPrompt) {
               g.setColor(-1);
               g.drawString("是否开启音乐", GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() - 45, 1 | 32);
               g.drawString("否", 5, GameCanvas.getScreenHeight() - 5, 4 | 32);
               g.drawString("是", GameCanvas.getScreenWidth() - 5, GameCanvas.getScreenHeight() - 5, 8 | 32);
            }

         }
         else if(this.mode == MODE_SCRIPT) {
               this.script.draw(g);
            }
         else if(this.mode == MODE_DRAW) {
            drawLogo(g);
         }

      }

      /**
       * Any other mode, including a step whose image failed to load, counts as done.
       */
      boolean isDone() {
         if(this.mode == MODE_TIMER) {
            return this.finished;
         }
         else if(this.mode == MODE_SCRIPT) {
            return !this.script.running;
         }

         return true;
      }
   }
}
