package RenroNex;

/**
 * A GameEngine sprite built from its (definition, image) pair, with copies that share the loaded
 * data and static calls that drop the shared cache of decoded files. Dropping the cache leaves
 * existing sprites with their data.
 */
public class DataPair extends GameEngine {

   public DataPair(String defName, String imgName, byte[] defData, byte[] imgData) {
      super(defName, imgName, defData, imgData);
   }

   /**
    * Shares the definition and image of source, with its own action, frame and position.
    */
   public DataPair(DataPair source) {
      super(source);
   }

   public static void clearCache() {
      definitions.clear();
      images.clear();
   }

   public static void releaseCache() {
      clearCache();
   }

   public static void releaseAll() {
      clearCache();
   }

   public static void release() {
      clearCache();
   }

   /**
    * Sprites keep their data when the cache is dropped, so there is nothing to reload.
    */
   public void ensureLoaded() {
   }

   public int getAnimation() {
      return getAction();
   }

   public void setAnimation(int animation) {
      setAction(animation);
   }

   public int getFrameIndex() {
      return getFrame();
   }

   public void setFrameIndex(int index) {
      setFrame(index);
   }

   public void updateFrame() {
      update();
   }

   public void draw(GameGraphics g, int x, int y) {
      paint(g, x, y);
   }

   public void drawAt(GameGraphics g, int x, int y) {
      paint(g, x, y);
   }

   public void setY(int y) {
      posY = (short) y;
   }

   public void moveBy(int dx, int dy) {
      move(dx, dy);
   }

}
