/*
 * Wraps a MIDP lcdui Image so the rest of the program creates and queries images through this
 * class. Each static factory builds the Image from one source and returns a new wrapper: encoded
 * bytes, a copy of another image, a blank size, a resource path or an ARGB array. getGraphics
 * wraps the image's Graphics in a GameGraphics of the same size.
 */
package RenroNex;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class GameImage {

   Image image;

   private GameImage() {
   }

   public Image getImage() {
      return image;
   }

   public static GameImage fromBytes(byte[] imageData, int imageOffset, int imageLength) {
      GameImage i = new GameImage();
      i.image = javax.microedition.lcdui.Image.createImage(imageData, imageOffset, imageLength);
      return i;
   }

   public static GameImage fromImage(Image source) {
      GameImage i = new GameImage();
      i.image = javax.microedition.lcdui.Image.createImage(source);
      return i;
   }

   public static GameImage create(int width, int height) {
      GameImage i = new GameImage();
      i.image = javax.microedition.lcdui.Image.createImage(width, height);
      return i;
   }

   public static GameImage fromResource(String filePath) throws IOException {
      GameImage i = new GameImage();
      i.image = javax.microedition.lcdui.Image.createImage(filePath);
      return i;
   }

   /**
    * Bytes take precedence: the path is read only when data is null.
    */
   public static GameImage fromResourceOrBytes(String path, byte[] data) throws IOException {
      if (data != null) {
         return fromBytes(data);
      }
      return fromResource(path);
   }

   public static GameImage fromBytes(byte[] data) throws IOException {
      GameImage i = new GameImage();
      i.image = javax.microedition.lcdui.Image.createImage(data, 0, data.length);
      return i;
   }

   /**
    * When processAlpha is false, the alpha byte of each pixel is ignored and the image is
    * opaque.
    */
   public static GameImage fromRgb(int[] rgb, int width, int height, boolean processAlpha) {
      GameImage i = new GameImage();
      i.image = javax.microedition.lcdui.Image.createRGBImage(rgb, width, height, processAlpha);
      return i;
   }

   /**
    * Image.getGraphics throws IllegalStateException for an immutable image. Among these factories
    * only create yields a mutable image, so only its results can be drawn on.
    */
   public GameGraphics getGraphics() {
      GameGraphics g = new GameGraphics(image.getWidth(), image.getHeight());
      g.setGraphics(image.getGraphics());
      return g;
   }

   public int getHeight() {
      return image.getHeight();
   }

   public int getWidth() {
      return image.getWidth();
   }

   public boolean isMutable() {
      return image.isMutable();
   }

}
