/*
 * Turns small integer codes into character sprite resources. getSprite uses a two-digit code to
 * pick a sheet and a frame. getIconImage loads the sheet image with the same number, or returns
 * null for index 0.
 */
package app.menu;

public class ItemIcons {
   public static final int ICON_NONE = 0;
   public static final int ICON_GROUP_1 = 1;
   public static final int ICON_GROUP_2 = 2;
   public static final int ICON_GROUP_3 = 3;
   public static final int ICON_TYPE_1 = 1;
   public static final int ICON_TYPE_2 = 2;
   public static final int ICON_TYPE_3 = 3;

   // The tens digit picks the sprite sheet, the units digit the frame.
   public static RenroNex.DataPair getSprite(int code) {
      // For code 23 the group is 2, so the second sheet is loaded and its frame index is 23 - 20 =
      // 3.
      int group = code / 10;
      RenroNex.DataPair sprite = null;
      switch(group) {
      case 1:
         sprite = DrawUtil.loadDataPair("/syspic/zhujuespx.sprite", "/syspic/zhujuespx1.png");
         sprite.setFrameIndex(code - group * 10);
         break;
      case 2:
         sprite = DrawUtil.loadDataPair("/syspic/zhujuespx.sprite", "/syspic/zhujuespx2.png");
         sprite.setFrameIndex(code - group * 10);
         break;
      case 3:
         sprite = DrawUtil.loadDataPair("/syspic/zhujuespx.sprite", "/syspic/zhujuespx3.png");
         sprite.setFrameIndex(code - group * 10);
      }

      // Codes whose tens digit is not 1, 2 or 3, such as 5 or 42, match no case and return null.
      return sprite;
   }

   public static RenroNex.GameImage getIconImage(int index) {
      RenroNex.GameImage image = null;
      if(index == 0) {
         image = null;
      } else {
         // Index 2, for example, loads "/syspic/zhujuespx2.png", the same image getSprite uses for
         // group 2.
         image = RenroNex.GameUtils.loadImage(new StringBuffer().append("/syspic/zhujuespx").append(index).append(".png").toString());
      }

      return image;
   }
}
