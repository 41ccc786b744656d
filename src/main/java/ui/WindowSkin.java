/*
 * Describes a frame style and paints it into any rectangle, in one of three kinds held in kind: a
 * sliced image with four corner pieces, tiled edge strips and a solid colour fill; nested
 * single-colour rectangles; or two overlapping coloured rectangles with an optional fill. load()
 * fills in the image kind from a config resource, and setNestedFrame and setDualLineFrame switch
 * an instance to the other kinds. render() is the entry point: it clips to the target rectangle,
 * picks the drawing method by kind, restores only the colour, then opens the clip to the whole
 * screen. For the image kind, draw() runs computeLayout first, since drawEdges and drawCorners
 * read the corner positions and tile counts it stores in private fields.
 */
package ui;

import RenroNex.ConfigReader;
import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import RenroNex.GameImage;
import RenroNex.ResourceIndex;
import RenroNex.GameUtils;

public class WindowSkin
{
   // 皮膚類型常數：
   // KIND_IMAGE  - 基於圖片的皮膚（角落、邊緣、中間）
   // KIND_NESTED - 巢狀矩形框（多色線條）
   // KIND_DUAL   - 雙色線條框（內外線）
   public static final byte KIND_IMAGE = 0x00;
   public static final byte KIND_NESTED = 0x01;
   public static final byte KIND_DUAL = 0x02;

   /**
    * Holds one of the KIND_* values. Any other value draws nothing.
    */
   public byte kind;

   /**
    * Source sheet for every corner and edge piece; each piece is drawn by clipping to its target
    * rectangle and shifting the whole image so the piece's offset in the sheet lands there.
    */
   private GameImage image;

   // 分割影像支援：將一張大圖切成角落+邊緣+填充中間使用
   public static byte CORNER_TOP_LEFT = 0x00;
   public static byte CORNER_BOTTOM_LEFT = 0x01;
   public static byte CORNER_TOP_RIGHT = 0x02;
   public static byte CORNER_BOTTOM_RIGHT = 0x03;
   /**
    * Edge row indexes as the drawing uses them: the EDGE_TOP row is tiled downward along the left
    * side, the EDGE_LEFT row rightward along the top, EDGE_BOTTOM along the bottom, and EDGE_RIGHT
    * down the right side.
    */
   public static byte EDGE_TOP = 0x00;
   public static byte EDGE_LEFT = 0x01;
   public static byte EDGE_RIGHT = 0x02;
   public static byte EDGE_BOTTOM = 0x03;
   /**
    * Column indexes into a corners or edges row; corner rows have four columns, so INSET_X applies
    * only to edges.
    */
   public static byte OFFSET_X = 0x00;
   public static byte OFFSET_Y = 0x01;
   public static byte TILE_WIDTH = 0x02;
   public static byte TILE_HEIGHT = 0x03;
   public static byte INSET_X = 0x04;

   // 角落矩形陣列：(圖內偏移X, 圖內偏移Y, 寬, 高) 用於四個角落
   public short corners[][];

   /**
    * Screen positions of the four corner pieces from the last computeLayout call; drawCorners and
    * the partial edge tiles in drawEdges read them.
    */
   private short topLeftX, topLeftY, bottomLeftX, bottomLeftY, topRightX, topRightY, bottomRightX, bottomRightY;

   // 邊緣拼貼陣列：(圖內偏移X, 圖內偏移Y, 寬, 高, 內縮) 用於四個邊緣
   public short edges[][];

   /**
    * Whole edge tiles that fit between the corners along each strip, from computeLayout; the
    * leftover span gets one clipped partial tile.
    */
   private short topTileCount, leftTileCount, bottomTileCount, rightTileCount;

   // 填充使用哪個顏色索引（0=無，1-4=RGB 索引）
   public byte fillIndex = 1;

   // RGB 顏色分量（每個顏色索引各一個值）
   public int[] redValues;
   public int[] greenValues;
   public int[] blueValues;

   private short reservedShortA;

   private short reservedShortB;

   /**
    * Ring count for the nested kind, and also how far its fill is inset.
    */
   private byte colorCount;

   /**
    * Border colours, outermost first for the nested kind; the dual kind reads exactly two.
    */
   private int[] colors = new int[0];

   /**
    * Fill used by the nested and dual kinds when fillIndex is non-zero; the image kind takes its
    * colour from the RGB arrays instead.
    */
   private int fillColor;

   public WindowSkin()
   {
   }

   // copy constructor
   public WindowSkin(WindowSkin other)
   {
      // Copies only the fields the source's kind uses. Arrays and the image are assigned by
      // reference, so both skins share them and edits to one array show in the other; the RGB
      // arrays are shared for every kind.
      if (other.kind == KIND_IMAGE)
      {
         this.kind = KIND_IMAGE;
         this.image = other.image;
         this.corners = other.corners;
         this.edges = other.edges;
         this.fillIndex = other.fillIndex;
      }
      else if (other.kind == KIND_NESTED)
      {
         this.kind = KIND_NESTED;
         this.colorCount = other.colorCount;
         this.colors = other.colors;
         this.fillIndex = other.fillIndex;
         this.fillColor = other.fillColor;
      }
      else if (other.kind == KIND_DUAL)
      {
         this.kind = KIND_DUAL;
         this.colorCount = other.colorCount;
         this.colors = other.colors;
         this.fillIndex = other.fillIndex;
         this.fillColor = other.fillColor;
      }
      this.redValues = other.redValues;
      this.greenValues = other.greenValues;
      this.blueValues = other.blueValues;
   }

   // 從設定檔資源載入皮膚資料
   public void load(String configName)
   {
      byte[] buffer;

      // Set before any loading, so the instance is in image mode even if loading stops early.
      this.kind = KIND_IMAGE;

      String[] filenames = new String[]{configName};
      byte[][] buffers = new byte[1][];

      buffers[0] = new byte[0];

      byte buffers2[][] = ResourceIndex.loadBatch(filenames);

      // If the batch load returns null, the empty buffer stays and the reader gets no data, so
      // every lookup below falls back to its default.
      if (null != buffers2)
      {
         buffers = buffers2;
      }

      buffer = buffers[0];

      ConfigReader cfg = new ConfigReader(filenames[0], buffer);
      image = GameUtils.loadImage(cfg.getString("Image", ""));
      // Without an image, this returns before geometry and colours are read, leaving corners,
      // edges and the RGB arrays as they were.
      if (image == null) return;

      // Keys are "A" plus row and column digits; for example, A12 becomes corners[1][2], the
      // bottom-left corner's tile width. Missing keys give 0.
      this.corners = new short[4][4];
      for (int s = 0; s < this.corners.length; s++)
         for (int s2 = 0; s2 < 4; s2++)
            this.corners[s][s2] = (short)cfg.getInt("A" + s + "" + s2, 0);

      // Same scheme with "B" and five columns per row; for example, B04 is edges[0][4], the first
      // edge row's inset. These two-digit keys are distinct from the one-digit colour keys B0..B3
      // read below.
      this.edges = new short[4][5];
      for (int s = 0; s < this.edges.length; s++)
         for (int s2 = 0; s2 < 5; s2++)
            this.edges[s][s2] = (short)cfg.getInt("B" + s + "" + s2, 0);

      // 0 turns the image fill off; otherwise this picks an RGB slot, with 1 meaning slot 0.
      this.fillIndex = (byte)cfg.getInt("ISGROUND", 0);

      this.redValues = new int[4];
      this.greenValues = new int[4];
      this.blueValues = new int[4];

      // Four colour slots from R0..R3, G0..G3 and B0..B3, parsed with Integer.parseInt, which
      // throws NumberFormatException on non-numeric text.
      for (int s = 0; s < 4; s++)
      {
         this.redValues[s] = Integer.parseInt(cfg.getString("R" + s, "0"));
         this.greenValues[s] = Integer.parseInt(cfg.getString("G" + s, "0"));
         this.blueValues[s] = Integer.parseInt(cfg.getString("B" + s, "0"));
      }
      // Called only after every value has been copied out of the reader.
      cfg.clear();
   }

   // 設定為巢狀矩形框模式（多色線條 + 填充）
   public void setNestedFrame(int[] borderColors, int fillColor)
   {
      // Keeps a reference to the caller's array, so later changes to that array alter the frame;
      // fill is switched on.
      this.kind = KIND_NESTED;
      this.colorCount = (byte)borderColors.length;
      this.colors = borderColors;
      this.fillIndex = 1;
      this.fillColor = fillColor;
   }

   // 設定為雙色線條框模式
   public void setDualLineFrame(int color1, int color2, int fillColor)
   {
      // Fill is switched on here; renderWithFill can override it for a single call.
      this.kind = KIND_DUAL;
      this.colorCount = 2;
      this.colors = new int[]{color1, color2};
      this.fillIndex = 1;
      this.fillColor = fillColor;
   }

   // 繪製基於圖片的皮膚（角落+邊緣+填充）
   public void draw(GameGraphics g, int x, int y, int width, int height)
   {
      // computeLayout must come first because drawEdges and drawCorners use the positions and
      // counts it stores; pieces are then painted back to front: fill, edges, corners.
      this.computeLayout(x, y, width, height);
      this.drawFill(g, x, y, width, height);
      this.drawEdges(g, x, y, width, height);
      this.drawCorners(g);
   }

   // 繪製填充區域（皮膚區域內部矩形）
   public void drawFill(GameGraphics g, int x, int y, int width, int height)
   {
      // fillIndex picks the RGB slot one below it; for example, 2 uses redValues[1]. The rectangle
      // starts past the left column (EDGE_TOP inset plus tile width) and the top row (EDGE_LEFT
      // inset plus tile height), and it stops before the right column and the bottom row.
      if (this.fillIndex != 0)
      {
         g.setRgbColor(this.redValues[this.fillIndex - 1], this.greenValues[this.fillIndex - 1], this.blueValues[this.fillIndex - 1]);
         if (this.fillIndex != 5)
            g.fillRect(x + this.edges[EDGE_TOP][INSET_X] + this.edges[EDGE_TOP][TILE_WIDTH],
                        y + this.edges[EDGE_LEFT][INSET_X] + this.edges[EDGE_LEFT][TILE_HEIGHT],
                        width - this.edges[EDGE_TOP][TILE_WIDTH] - this.edges[EDGE_TOP][INSET_X] - this.edges[EDGE_RIGHT][TILE_WIDTH]
                              - this.edges[EDGE_RIGHT][INSET_X],
                        height - this.edges[EDGE_LEFT][TILE_HEIGHT] - this.edges[EDGE_LEFT][INSET_X] - this.edges[EDGE_BOTTOM][TILE_HEIGHT]
                              - this.edges[EDGE_BOTTOM][INSET_X]);
      }
   }

   // 繪製四個角落裁剪繪製
   public void drawCorners(GameGraphics g)
   {
      // Each corner clips to its tile size at the position from computeLayout and draws the whole
      // image shifted back by the piece's offset in the sheet, so only that piece shows.
      g.setClip(this.topLeftX, this.topLeftY, this.corners[CORNER_TOP_LEFT][TILE_WIDTH], this.corners[CORNER_TOP_LEFT][TILE_HEIGHT]);

      g.drawImage(this.image, this.topLeftX - this.corners[CORNER_TOP_LEFT][OFFSET_X], this.topLeftY - this.corners[CORNER_TOP_LEFT][OFFSET_Y],
            4 | 0x10);

      g.setClip(this.bottomLeftX, this.bottomLeftY, this.corners[CORNER_BOTTOM_LEFT][TILE_WIDTH],
            this.corners[CORNER_BOTTOM_LEFT][TILE_HEIGHT]);

      g.drawImage(this.image, this.bottomLeftX - this.corners[CORNER_BOTTOM_LEFT][OFFSET_X],
            this.bottomLeftY - this.corners[CORNER_BOTTOM_LEFT][OFFSET_Y], 4 | 0x10);

      g.setClip(this.topRightX, this.topRightY, this.corners[CORNER_TOP_RIGHT][TILE_WIDTH], this.corners[CORNER_TOP_RIGHT][TILE_HEIGHT]);

      g.drawImage(this.image, this.topRightX - this.corners[CORNER_TOP_RIGHT][OFFSET_X], this.topRightY - this.corners[CORNER_TOP_RIGHT][OFFSET_Y], 4 | 0x10);

      g.setClip(this.bottomRightX, this.bottomRightY, this.corners[CORNER_BOTTOM_RIGHT][TILE_WIDTH], this.corners[CORNER_BOTTOM_RIGHT][TILE_HEIGHT]);

      g.drawImage(this.image, this.bottomRightX - this.corners[CORNER_BOTTOM_RIGHT][OFFSET_X], this.bottomRightY - this.corners[CORNER_BOTTOM_RIGHT][OFFSET_Y],
            4 | 0x10);
   }

   // 繪製四個邊緣繪製直到填補剩餘空間
   public void drawEdges(GameGraphics g, int x, int y, int width, int height)
   {
      // Each strip draws whole tiles stepping along its length, then one last tile clipped to the
      // gap before the next corner. Example: height 100, corner heights 10 and 10 and tile height
      // 24 give 3 tiles covering 72 pixels and a final clip 8 pixels tall.
      int startX = x;
      int startY = y;
      // The EDGE_TOP row runs down the left side: x is fixed at its inset, and y steps by its tile
      // height from below the top-left corner.
      int tileX = x + this.edges[EDGE_TOP][INSET_X];
      int tileY = y + this.corners[CORNER_TOP_LEFT][TILE_HEIGHT];
      int i;

      for (i = 0; i < this.topTileCount; i++)
      {
         g.setClip(tileX, tileY, this.edges[EDGE_TOP][TILE_WIDTH], this.edges[EDGE_TOP][TILE_HEIGHT]);

         g.drawImage(this.image, tileX - this.edges[EDGE_TOP][OFFSET_X], tileY - this.edges[EDGE_TOP][OFFSET_Y], 4 | 0x10);

         tileY += this.edges[EDGE_TOP][TILE_HEIGHT];
      }

      g.setClip(tileX, tileY, this.edges[EDGE_TOP][TILE_WIDTH], this.bottomLeftY - tileY);

      g.drawImage(this.image, tileX - this.edges[EDGE_TOP][OFFSET_X], tileY - this.edges[EDGE_TOP][OFFSET_Y], 4 | 0x10);

      int leftEdgeX = startX;
      // The EDGE_LEFT row runs along the top: y is fixed at its inset, and x steps from past the
      // top-left corner up to topRightX.
      int leftEdgeY = y + this.edges[EDGE_LEFT][INSET_X];
      int leftTileX = leftEdgeX + this.corners[CORNER_TOP_LEFT][TILE_WIDTH];

      for (i = 0; i < this.leftTileCount; i++)
      {
         g.setClip(leftTileX, leftEdgeY, this.edges[EDGE_LEFT][TILE_WIDTH], this.edges[EDGE_LEFT][TILE_HEIGHT]);

         g.drawImage(this.image, leftTileX - this.edges[EDGE_LEFT][OFFSET_X], leftEdgeY - this.edges[EDGE_LEFT][OFFSET_Y], 4 | 0x10);

         leftTileX += this.edges[EDGE_LEFT][TILE_WIDTH];
      }

      g.setClip(leftTileX, leftEdgeY, this.topRightX - leftTileX, this.edges[EDGE_LEFT][TILE_HEIGHT]);

      g.drawImage(this.image, leftTileX - this.edges[EDGE_LEFT][OFFSET_X], leftEdgeY - this.edges[EDGE_LEFT][OFFSET_Y], 4 | 0x10);

      // The EDGE_BOTTOM row sits its tile height plus inset above the bottom edge and steps from
      // past the bottom-left corner to bottomRightX.
      int bottomEdgeY = startY - this.edges[EDGE_BOTTOM][INSET_X];
      int bottomTileX = leftEdgeX + this.corners[CORNER_BOTTOM_LEFT][TILE_WIDTH];

      for (i = 0; i < this.bottomTileCount; i++)
      {
         g.setClip(bottomTileX, bottomEdgeY + height - this.edges[EDGE_BOTTOM][TILE_HEIGHT], this.edges[EDGE_BOTTOM][TILE_WIDTH],
               this.edges[EDGE_BOTTOM][TILE_HEIGHT]);

         g.drawImage(this.image, bottomTileX - this.edges[EDGE_BOTTOM][OFFSET_X], bottomEdgeY + height - this.edges[EDGE_BOTTOM][TILE_HEIGHT]
               - this.edges[EDGE_BOTTOM][OFFSET_Y], 4 | 0x10);

         bottomTileX += this.edges[EDGE_BOTTOM][TILE_WIDTH];
      }

      g.setClip(bottomTileX, bottomEdgeY + height - this.edges[EDGE_BOTTOM][TILE_HEIGHT], this.bottomRightX - bottomTileX,
            this.edges[EDGE_BOTTOM][TILE_HEIGHT]);

      g.drawImage(this.image, bottomTileX - this.edges[EDGE_BOTTOM][OFFSET_X], bottomEdgeY + height - this.edges[EDGE_BOTTOM][TILE_HEIGHT]
            - this.edges[EDGE_BOTTOM][OFFSET_Y], 4 | 0x10);

      int rightEdgeY = startY;
      // The EDGE_RIGHT row sits its tile width plus inset left of the right edge and steps down
      // from below the top-right corner to bottomRightY.
      int rightEdgeX = startX - this.edges[EDGE_RIGHT][INSET_X];
      int rightTileY = rightEdgeY + this.corners[CORNER_TOP_RIGHT][TILE_HEIGHT];

      for (i = 0; i < this.rightTileCount; i++)
      {
         g.setClip(rightEdgeX + width - this.edges[EDGE_RIGHT][TILE_WIDTH], rightTileY, this.edges[EDGE_RIGHT][TILE_WIDTH],
               this.edges[EDGE_RIGHT][TILE_HEIGHT]);

         g.drawImage(this.image, rightEdgeX + width - this.edges[EDGE_RIGHT][TILE_WIDTH] - this.edges[EDGE_RIGHT][OFFSET_X],
               rightTileY - this.edges[EDGE_RIGHT][OFFSET_Y], 4 | 0x10);

         rightTileY += this.edges[EDGE_RIGHT][TILE_HEIGHT];
      }

      g.setClip(rightEdgeX + width - this.edges[EDGE_RIGHT][TILE_WIDTH], rightTileY, this.edges[EDGE_RIGHT][TILE_WIDTH],
            this.bottomRightY - rightTileY);

      g.drawImage(this.image, rightEdgeX + width - this.edges[EDGE_RIGHT][TILE_WIDTH] - this.edges[EDGE_RIGHT][OFFSET_X],
            rightTileY - this.edges[EDGE_RIGHT][OFFSET_Y], 4 | 0x10);
   }

   // 繪製巢狀矩形框皮膚
   public void drawNested(GameGraphics g, int x, int y, int width, int height)
   {
      // This clip replaces the one render set and is one pixel wider and taller. The fill starts
      // inside the rings at x+colorCount, and ring n is drawn n pixels in from each side; for
      // example, with 2 colours and width 50, the rings span widths 49 and 47.
      g.setClip(x, y, width + 1, height + 1);

      if (this.fillIndex != 0)
      {
         g.setColor(this.fillColor);
         g.fillRect(x + this.colorCount, y + this.colorCount, width - this.colorCount, height - this.colorCount);
      }
      for (int offset = 0; offset < this.colorCount; offset++)
      {
         g.setColor(this.colors[offset]);
         g.drawRect(x + offset, y + offset, width - 1 - offset * 2, height - 1 - offset * 2);
      }
   }

   // 繪製雙色線條框皮膚
   public void drawDual(GameGraphics g, int x, int y, int width, int height)
   {
      // The fill leaves one pixel on every side. colors[0] spans the full width but starts a row
      // in from top and bottom, and colors[1] spans the full height but a column in from left and
      // right, so the four outer corner pixels such as (x,y) stay unpainted.
      if (this.fillIndex != 0)
      {
         g.setColor(this.fillColor);
         g.fillRect(x + 1, y + 1, width - 2, height - 2);
      }

      g.setColor(this.colors[0]);

      g.drawRect(x, y + 1, width, height - 2);

      g.setColor(this.colors[1]);

      g.drawRect(x + 1, y, width - 2, height);
   }

   // 主渲染：根據皮膚類型繪製
   public void render(GameGraphics g, int x, int y, int width, int height)
   {
      // Only the colour is restored; the clip ends up covering the whole screen, not whatever the
      // caller had, so callers that need their own clip must set it again or save state around the
      // call.
      int savedColor = g.getColor();

      g.setClip(x, y, width, height);

      // A kind outside the three constants still gets the colour restore and the clip reset.
      switch (this.kind)
      {
         case KIND_IMAGE:
            this.draw(g, x, y, width, height);
            break;
         case KIND_NESTED:
            this.drawNested(g, x, y, width, height);
            break;
         case KIND_DUAL:
            this.drawDual(g, x, y, width, height);
            break;
      }

      g.setColor(savedColor);

      g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
   }

   /**
    * Swaps fillIndex for this one render and puts the saved value back, so the skin's own setting
    * is unchanged afterwards; Window passes 1.
    */
   public void renderWithFill(GameGraphics g, int x, int y, int width, int height, int overrideFillIndex)
   {
      byte savedFill = this.fillIndex;
      this.fillIndex = (byte)overrideFillIndex;
      this.render(g, x, y, width, height);
      this.fillIndex = savedFill;
   }

   public void initialize()
   {
   }

   public void release()
   {
      // Drops only the image reference; geometry and colours stay, and load must run again before
      // the image kind is drawn.
      image = null;
   }

   // 根據視窗大小計算邊緣繪製的角落位置與拼貼數量
   private void computeLayout(int x, int y, int width, int height)
   {
      // Left corners sit at x and top corners at y; right and bottom corners are pulled in by
      // their own width or height from the far edges. For example, x 0, width 120 and top-right
      // tile width 8 put topRightX at 112.
      topLeftX = (short)x;
      topLeftY = (short)y;

      bottomLeftX = (short)x;
      bottomLeftY = (short)(y + height - corners[CORNER_BOTTOM_LEFT][TILE_HEIGHT]);

      topRightX = (short)(x + width - corners[CORNER_TOP_RIGHT][TILE_WIDTH]);
      topRightY = (short)y;

      bottomRightX = (short)(x + width - corners[CORNER_BOTTOM_RIGHT][TILE_WIDTH]);
      bottomRightY = (short)(y + height - corners[CORNER_BOTTOM_RIGHT][TILE_HEIGHT]);

      // Tile counts use integer division, dropping the remainder that drawEdges covers with a
      // partial tile; for example, width 120, corner widths 8 and 8 and tile width 16 give 104/16
      // = 6. Each edge tile size used here as a divisor must be non-zero.
      topTileCount = (short)((height - corners[CORNER_TOP_LEFT][TILE_HEIGHT] - corners[CORNER_BOTTOM_LEFT][TILE_HEIGHT]) / edges[EDGE_TOP][TILE_HEIGHT]);

      leftTileCount = (short)((width - corners[CORNER_TOP_LEFT][TILE_WIDTH] - corners[CORNER_TOP_RIGHT][TILE_WIDTH]) / edges[EDGE_LEFT][TILE_WIDTH]);

      bottomTileCount = (short)((width - corners[CORNER_BOTTOM_LEFT][TILE_WIDTH] - corners[CORNER_BOTTOM_RIGHT][TILE_WIDTH]) / edges[EDGE_BOTTOM][TILE_WIDTH]);

      rightTileCount = (short)((height - corners[CORNER_TOP_RIGHT][TILE_HEIGHT] - corners[CORNER_BOTTOM_RIGHT][TILE_HEIGHT]) / edges[EDGE_RIGHT][TILE_HEIGHT]);
   }
}
