/*
 * Abstract base for drawable objects: it keeps position, size and a visibility flag, and
 * subclasses supply paint. Position and size are stored as short, so values outside -32768..32767
 * wrap when set.
 */
package RenroNex;

public abstract class Sprite {

   protected short posX;
   protected short posY;
   protected short width;
   protected short height;

   /**
    * New sprites start visible.
    */
   protected boolean visible = true;

   /**
    * 构造器：默认宽高为0。
    */
   public Sprite() {
      setWidth(0);
      setHeight(0);
   }

   /**
    * 构造器：传入长宽。
    */
   public Sprite(int width, int height) {
      setWidth(width);
      setHeight(height);
   }

   /**
    * 设置位置。
    */
   public void setPosition(int x, int y) {
      this.posX = (short) x;
      this.posY = (short) y;
   }

   public void move(int offsetX, int offsetY) {
      // The compound assignment casts back to short with no overflow error, so a position can wrap
      // from 32767 to -32768.
      this.posX += offsetX;
      this.posY += offsetY;
   }

   /**
    * 获取精灵X位置。
    */
   public final int getPosX() {
      return posX;
   }

   /**
    * 获取精灵Y位置。
    */
   public final int getPosY() {
      return posY;
   }

   /**
    * 获取精灵Width。
    */
   public final int getWidth() {
      return width;
   }

   /**
    * 获取精灵Height。
    */
   public final int getHeight() {
      return height;
   }

   /**
    * 设置是否可见。
    */
   public void setVisible(boolean isVisible) {
      visible = isVisible;
   }

   /**
    * 判断是否可见。
    */
   public final boolean isVisible() {
      return visible;
   }

   /**
    * 精灵的绘制方法。
    */
   public abstract void paint(GameGraphics g);

   /**
    * 设置精灵宽度。
    */
   protected void setWidth(int width) {
      if (width < 0) {
         throw new IllegalArgumentException();
      }
      // Only negative input is rejected; a width above 32767 still wraps in the cast, e.g. 40000
      // becomes -25536.
      this.width = (short) width;
   }

   /**
    * 设置精灵高度。
    */
   protected void setHeight(int height) {
      if (height < 0) {
         throw new IllegalArgumentException();
      }
      this.height = (short) height;
   }

}
