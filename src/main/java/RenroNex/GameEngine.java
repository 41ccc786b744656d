package RenroNex;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite of actions and frames, built from a sprite definition and a PNG.
 *
 * The definition is a ConfigReader file (KEY=VALUE lines, CRLF):
 * <pre>
 * WIDTH=16
 * HEIGHT=32
 * MODE=0
 * A0F0=0,0,16,32,-8,-32,4
 * A0F1=16,0,16,32,-8,-32,4
 * A1F0=32,0,16,32,-8,-32
 * </pre>
 * WIDTH and HEIGHT give the sprite size, and MODE a per-sprite number (3 = battle sprite with a
 * cast sequence); all three default to 0. A&lt;a&gt;F&lt;f&gt; is frame f of action a: the source
 * rectangle x, y, w, h in the PNG, the offset dx, dy of its top-left corner from the anchor
 * point, and optionally the ticks it is shown by update() (a missing value counts as 1). Actions
 * are counted from 0 until A&lt;a&gt;F0 is missing, and frames from 0 until A&lt;a&gt;F&lt;f&gt;
 * is missing.
 *
 * The constructor takes (name, bytes) for both files; bytes take precedence and null or empty
 * bytes load the name from the jar. The pair given first with a ".png" name or PNG bytes is taken
 * as the image, so both argument orders work. A missing or unreadable file gives an empty sprite
 * (no actions, or no image) that draws nothing. Decoded files are cached by name and shared; the
 * cache is dropped by DataPair.clearCache.
 */
public class GameEngine extends Sprite {

   /** Values per frame in an action row: x, y, w, h, dx, dy, delay. */
   private static final int FRAME_SIZE = 7;

   static Hashtable definitions = new Hashtable();
   static Hashtable images = new Hashtable();

   /** Row 0 holds width, height and mode; row a + 1 holds the frames of action a. */
   private int[][] definition = { { 0, 0, 0 } };
   private GameImage image;

   private int action;
   private int frame;
   private int tick;
   private int transform;
   private boolean looping = true;
   private boolean finished;
   private boolean enabled = true;

   public GameEngine(String defName, String imgName, byte[] defData, byte[] imgData) {
      if (isPng(defName, defData)) {
         String name = defName;
         defName = imgName;
         imgName = name;
         byte[] data = defData;
         defData = imgData;
         imgData = data;
      }
      try {
         definition = loadDefinition(defName, defData);
         setWidth(definition[0][0]);
         setHeight(definition[0][1]);
      } catch (Exception e) {
         definition = new int[][] { { 0, 0, 0 } };
      }
      image = loadImage(imgName, imgData);
   }

   /**
    * Shares the loaded definition and image of source, with its own action, frame and position.
    */
   protected GameEngine(GameEngine source) {
      super(source.getWidth(), source.getHeight());
      definition = source.definition;
      image = source.image;
   }

   private static boolean isPng(String name, byte[] data) {
      if (data != null && data.length > 3) {
         return data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
      }
      return name != null && name.toLowerCase().endsWith(".png");
   }

   private static int[][] loadDefinition(String name, byte[] data) {
      int[][] def = (int[][]) definitions.get(name);
      if (def != null) {
         return def;
      }
      ConfigReader cfg = new ConfigReader(name, data);
      int count = 0;
      while (cfg.getString("A" + count + "F0", null) != null) {
         count++;
      }
      def = new int[count + 1][];
      def[0] = new int[] { cfg.getInt("WIDTH", 0), cfg.getInt("HEIGHT", 0), cfg.getInt("MODE", 0) };
      for (int a = 0; a < count; a++) {
         int frames = 0;
         while (cfg.getString("A" + a + "F" + frames, null) != null) {
            frames++;
         }
         def[a + 1] = new int[frames * FRAME_SIZE];
         for (int f = 0; f < frames; f++) {
            String[] values = GameUtils.split(cfg.getString("A" + a + "F" + f, ""), ',');
            for (int i = 0; i < FRAME_SIZE; i++) {
               def[a + 1][f * FRAME_SIZE + i] = i < values.length ? Integer.parseInt(values[i].trim()) : 1;
            }
         }
      }
      definitions.put(name, def);
      return def;
   }

   /**
    * Returns null when the image cannot be read.
    */
   private static GameImage loadImage(String name, byte[] data) {
      try {
         GameImage img = (GameImage) images.get(name);
         if (img == null) {
            img = GameImage.fromResourceOrBytes(name, data != null && data.length > 0 ? data : null);
            images.put(name, img);
         }
         return img;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * The frames of the current action, or null when the action does not exist.
    */
   private int[] frames() {
      if (action < 0 || action + 1 >= definition.length) {
         return null;
      }
      return definition[action + 1];
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public int getActionCount() {
      return definition.length - 1;
   }

   public int getMode() {
      return definition[0][2];
   }

   /**
    * Starts the action at frame 0.
    */
   public void setCurrentAction(int action) {
      this.action = action;
      frame = 0;
      tick = 0;
      finished = false;
   }

   public int getCurrentAction() {
      return action;
   }

   public void setAction(int action) {
      setCurrentAction(action);
   }

   public int getAction() {
      return action;
   }

   public void setSequence(int sequence) {
      setCurrentAction(sequence);
   }

   public int getSequence() {
      return action;
   }

   public void setFrame(int frame) {
      this.frame = frame;
   }

   public int getFrame() {
      return frame;
   }

   public int getFrameCount() {
      int[] f = frames();
      return f == null ? 0 : f.length / FRAME_SIZE;
   }

   public void setLooping(boolean looping) {
      this.looping = looping;
   }

   /**
    * Steps one frame. Past the last frame it wraps to 0 when looping, otherwise it holds the last
    * frame. Reaching the last frame marks the action finished until the action is set again.
    */
   public void nextFrame() {
      if (frame + 1 >= getFrameCount()) {
         frame = looping ? 0 : Math.max(getFrameCount() - 1, 0);
      } else {
         frame++;
      }
      if (frame + 1 >= getFrameCount()) {
         finished = true;
      }
   }

   public void advance() {
      nextFrame();
   }

   /**
    * Per-tick animation: steps a frame once it has been shown for its delay.
    */
   public void update() {
      if (!enabled) {
         return;
      }
      int[] f = frames();
      tick++;
      if (f == null || frame < 0 || (frame + 1) * FRAME_SIZE > f.length || tick >= f[frame * FRAME_SIZE + 6]) {
         tick = 0;
         nextFrame();
      }
   }

   public boolean isFinished() {
      return finished;
   }

   public boolean isSequenceEnd() {
      return finished;
   }

   /**
    * True once the current one-shot action has played to its last frame.
    */
   public boolean isLoaded() {
      return finished;
   }

   /**
    * MIDP Sprite TRANS_* value (0 to 7) applied to each frame's region; offsets stay as defined.
    */
   public void setTransform(int transform) {
      this.transform = transform;
   }

   public int getX() {
      return posX;
   }

   public int getY() {
      return posY;
   }

   public void setX(int x) {
      posX = (short) x;
   }

   public void shift(int dx, int dy) {
      move(dx, dy);
   }

   /**
    * Draws the current frame with its offset from the anchor point (x, y). Nothing is drawn when
    * hidden, disabled, without an image or past the frames of the action.
    */
   public void paint(GameGraphics g, int x, int y) {
      int[] f = frames();
      if (!visible || !enabled || image == null || f == null || frame < 0 || (frame + 1) * FRAME_SIZE > f.length) {
         return;
      }
      int i = frame * FRAME_SIZE;
      g.drawImageRegion(image, f[i], f[i + 1], f[i + 2], f[i + 3], transform, x + f[i + 4], y + f[i + 5],
            Graphics.TOP | Graphics.LEFT);
   }

   public void draw(GameGraphics g) {
      paint(g, posX, posY);
   }

   public void paint(GameGraphics g) {
      draw(g);
   }

}
