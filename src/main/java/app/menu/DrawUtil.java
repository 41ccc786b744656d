/*
 * Static drawing helpers for menu screens, plus a few array, random and resource utilities. Digit
 * strings are drawn cell by cell from a sprite strip through drawDigit. drawScrollingText clips a
 * box and calls drawWrappedText, then reads the lineCount that call leaves in a static field to
 * decide whether to scroll. lineCount, textHeight and the scroll fields are shared static state,
 * so they describe only the most recent call, and all scrolling boxes share one scroll position.
 * layoutItems moves a MenuList's window of enabled items after the focus changes.
 */
package app.menu;

import java.util.Random;

import javax.microedition.lcdui.Font;

import RenroNex.DataPair;
import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import RenroNex.GameImage;
import RenroNex.ResourceIndex;
import app.menu2.MenuList;
import widget.NavItem;

public class DrawUtil {
   /**
    * Shared by every randomInt call.
    */
   private static final Random random = new Random();

   /**
    * Number of lines the last drawWrappedText call produced, counting both marker breaks and width
    * breaks; drawScrollingText and TaskScreen read it right after drawing.
    */
   public static int lineCount;
   public static int textHeight;
   /**
    * Frame counter for drawScrollingText: above 70 the text moves up a pixel per frame, from 31 to
    * 70 it moves down (capped at offset 0), and at 30 or below it holds still.
    */
   public static int scrollTimer;
   /**
    * Vertical shift in pixels, from 0 down to the bottom limit set in drawScrollingText.
    */
   public static int scrollOffset;
   public static String lastText;

   /**
    * Each character becomes char - '0', so '0' to '9' pick frames 0 to 9, and '/', '+' and '-'
    * become the -1, -5 and -3 that drawDigit remaps. E.g. "42" at x 100 with step 8 puts '4' at
    * 100 and '2' at 108.
    */
   public static void drawDigits( GameImage digitSheet, GameGraphics g, String str, int x, int y,
         int step, int digitH ) {
      char[] chars = str.toCharArray();
      int len = chars.length;

      for ( int i = 0; i < len; i++ ) {
         drawDigit( digitSheet, g, chars[i] - '0', x + (i * step), y, step, digitH );
      }
   }

   /**
    * The sheet is a horizontal strip of frames cellW wide and cellH tall. Clipping to one cell
    * and shifting the image left by digit * cellW shows that frame, e.g. digit 3 at width 10
    * draws the strip at x - 30. Afterwards the clip is reset to the full screen, not to the
    * caller's clip.
    */
   public static void drawDigit( GameImage digitSheet, GameGraphics g, int digit, int x, int y,
         int cellW, int cellH ) {
      // '/' and '+' share frame 10, '-' uses frame 11
      if ( digit == -1 ) {
         digit = 10;
      } else if ( digit == -5 ) {
         digit = 10;
      } else if ( digit == -3 ) {
         digit = 11;
      }
      g.setClip( x, y, cellW, cellH );
      // Anchor 20 is TOP | LEFT, so the strip's top-left corner is placed at the shifted point.
      g.drawImage( digitSheet, x - (digit * cellW), y, 20 );
      g.setClip( 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() );
   }

   /**
    * Right-aligned: the last character sits at x and each earlier one is step further left, e.g.
    * "123" at x 100 with step 8 draws '3' at 100, '2' at 92 and '1' at 84.
    */
   public static void drawDigitsRight( GameImage digitSheet, GameGraphics g, String str, int x,
         int y, int step, int digitH ) {
      char[] chars = str.toCharArray();
      int len = chars.length;
      int offset = 0;

      for ( int i = len - 1; i >= 0; i-- ) {
         drawDigit( digitSheet, g, chars[i] - '0', x - (offset++ * step), y, step, digitH );
      }
   }

   /**
    * Result lies in min to max inclusive: min 3 and max 5 give a remainder of 0 to 2, plus 3.
    */
   public static final int randomInt( int min, int max ) {
      int margin = max - min;
      return Math.abs( random.nextInt() ) % (margin + 1) + min;
   }

   /**
    * Returns a new array count longer, with the old values at the front and zeros after, e.g. [1,
    * 2] and 3 give [1, 2, 0, 0, 0].
    */
   public static final int[] expandArray( int[] arr, int count ) {
      int[] result = new int[arr.length + count];
      System.arraycopy( arr, 0, result, 0, arr.length );
      return result;
   }

   /**
    * Null in gives null out; otherwise one decimal string per element.
    */
   public static final String[] intsToStrings( int[] ints ) {
      if ( ints != null ) {
         String[] result = new String[ints.length];
         for ( int i = 0; i < result.length; i++ ) {
            result[i] = String.valueOf( ints[i] );
         }
         return result;
      }
      return null;
   }

   /**
    * Null in gives null out; an entry that is not a decimal integer makes Integer.parseInt throw
    * NumberFormatException to the caller.
    */
   public static final int[] stringsToInts( String[] strs ) {
      if ( strs != null ) {
         int[] result = new int[strs.length];
         for ( int i = 0; i < result.length; i++ ) {
            result[i] = Integer.parseInt( strs[i] );
         }
         return result;
      }
      return null;
   }

   public static final void touchInts( int[] arr ) {
   }

   /**
    * Both keys are fetched in one ResourceIndex.loadBatch call; if it returns null, the pair still
    * carries both keys, with null for both data arrays.
    */
   public static final DataPair loadDataPair( String keyA, String keyB ) {
      String[] keys = new String[] { keyA, keyB };
      byte[][] data = new byte[2][];
      byte[][] loaded = ResourceIndex.loadBatch( keys );
      if ( loaded != null ) {
         data = loaded;
      }
      return new DataPair( keys[0], keys[1], data[0], data[1] );
   }

   /**
    * Scroll state is static and restarts whenever the text differs from the last call.
    */
   public static final void drawScrollingText( GameGraphics g, String text, int x, int y,
         int width, int anchor, int visibleLines, int color ) {
      if ( text == null ) return;

      // A new text starts at offset 0 with the timer at 50, so it holds still for 20 frames (51 to
      // 70, where the offset is pinned at 0) before scrolling up.
      if ( !text.equals( lastText ) ) {
         scrollOffset = 0;
         scrollTimer = 50;
         lastText = text;
      }

      g.setColor( color );
      g.setClip( x, y, width, GameMain.defaultFont.getHeight() * visibleLines );
      DrawUtil.drawWrappedText( g, text, x, y + scrollOffset, width, anchor );

      // Only text that wraps to more lines than fit in the box scrolls; shorter text stays at
      // offset 0.
      if ( lineCount > visibleLines ) {
         int hiddenLines = lineCount - visibleLines;
         scrollTimer++;
         if ( scrollTimer > 70 ) {
            scrollOffset--;
         } else if ( scrollTimer > 30 ) {
            scrollOffset++;
         }

         // The bottom limit is the hidden lines' height plus 2, e.g. font height 12 and 3 hidden
         // lines give -38. On reaching it the timer drops to 10, so the text pauses 20 frames,
         // drifts back down for 40 frames (stopping at 0), then scrolls up again.
         if ( scrollOffset < -(GameMain.defaultFont.getHeight() * hiddenLines + 2) ) {
            scrollOffset = -(GameMain.defaultFont.getHeight() * hiddenLines + 2);
            scrollTimer = 10;
         }
         if ( scrollOffset > 0 ) {
            scrollOffset = 0;
         }
      }
      g.resetClip();
   }

   // "/n" starts a new line, "/m" starts a new line drawn with a centred anchor
   public static final void drawWrappedText( GameGraphics g, String text, int x, int y,
         int maxWidth, int anchor ) {
      // Null text draws nothing and leaves lineCount and textHeight as the previous call set them.
      if ( text == null ) {
         System.out.println( "drawTest   null" );
         return;
      }

      // Widths are measured with the small plain system font (face 0, style 0, size 8), not with
      // whatever font g draws in.
      Font font = Font.getFont( 0, 0, 8 );
      int len = text.length();
      // One pixel gap between lines; textHeight at the end is this times lineCount.
      int lineHeight = font.getHeight() + 1;
      int lineW = 0;
      int lineStart = 0;
      int yOffset = 0;
      lineCount = 1;
      int origAnchor = anchor;

      for ( int i = 0; i < len; i++ ) {
         // The i < len - 2 test means a marker in the last two characters is not recognised and is
         // drawn as text, e.g. "/n" in "ab/n" at i 2.
         if ( i < len - 2 && text.substring( i, i + 2 ).equals( "/n" ) ) {
            g.drawSubstring( text, lineStart, i - lineStart, x, y + yOffset, anchor );
            // Skipping both marker characters keeps them out of the drawn text; the character
            // after the marker is then measured below as the first of the new line.
            i += 2;
            lineStart = i;
            yOffset += lineHeight;
            lineCount++;
            lineW = 0;
         }

         if ( i < len - 2 && text.substring( i, i + 2 ).equals( "/m" ) ) {
            g.drawSubstring( text, lineStart, i - lineStart, x, y + yOffset, anchor );
            i += 2;
            lineStart = i;
            yOffset += lineHeight;
            lineCount++;
            lineW = 0;
            // 16 | 1 is TOP | HCENTER, so x becomes the line's centre; the centred anchor lasts
            // until the next width break restores the caller's anchor.
            anchor = 16 | 1;
         }

         lineW += font.stringWidth( text.substring( i, i + 1 ) );

         // The character that pushes the width to maxWidth is not drawn on this line but starts
         // the next one, which is why lineW restarts at its width rather than 0.
         if ( lineW >= maxWidth ) {
            g.drawSubstring( text, lineStart, i - lineStart, x, y + yOffset, anchor );
            lineStart = i;
            yOffset += lineHeight;
            lineCount++;
            lineW = font.stringWidth( text.substring( i, i + 1 ) );
            if ( anchor != origAnchor ) {
               anchor = origAnchor;
            }
         }

         // The final line runs through the last character inclusive, hence the + 1.
         if ( i == len - 1 ) {
            g.drawSubstring( text, lineStart, i - lineStart + 1, x, y + yOffset, anchor );
         }
      }

      textHeight = lineHeight * lineCount;
   }

   /**
    * Four copies shifted one pixel left, right, up and down in outlineColor form the outline, then
    * the text is drawn over them at (x, y) with anchor 4 | 16, LEFT | TOP. The graphics colour is
    * left at textColor.
    */
   public static void drawOutlinedText( GameGraphics g, String text, int x, int y, int outlineColor,
         int textColor ) {
      g.setColor( outlineColor );
      g.drawString( text, x - 1, y, 4 | 16 );
      g.drawString( text, x + 1, y, 4 | 16 );
      g.drawString( text, x, y - 1, 4 | 16 );
      g.drawString( text, x, y + 1, 4 | 16 );
      g.setColor( textColor );
      g.drawString( text, x, y, 4 | 16 );
   }

   // moves the window of visible items after the focus moved to focusedIndex
   public static void layoutItems( MenuList menu, int direction, int focusedIndex ) {
      if ( menu == null ) return;

      int count = menu.childCount();
      int visibleCount = menu.shownCount;

      // Direction 3 covers focus reached from the item before. Focus on 0 means it wrapped to the
      // first item, so every item returns to its row counted from the top and only the first
      // min(count, visibleCount) stay enabled.
      if ( direction == 3 ) {
         if ( focusedIndex == 0 ) {
            int visible = visibleCount >= count ? count : visibleCount;
            for ( int i = 0; i < count; i++ ) {
               NavItem item = menu.childAt( i );
               item.setOffset( item.getOffsetX(), menu.getStartY() + (menu.getRowSpacing() * i) );
               item.setPadding( item.getPaddingX(), menu.getBaseY() + (menu.getRowSpacing() * i) );
               item.enable();
               if ( i >= visible ) {
                  item.disable();
               }
            }
         } else {
            NavItem item = menu.childAt( focusedIndex );
            // An enabled item is already inside the window, so nothing moves. Otherwise the window
            // slides by one: with visibleCount 4 and focus on 4, item 4 takes item 3's place, item
            // 0 is disabled and items 0 to 3 move up one row.
            if ( !item.isEnabled() ) {
               item.enable();
               NavItem prev = menu.childAt( focusedIndex - 1 );
               item.setOffset( prev.getOffsetX(), prev.getOffsetY() );
               item.setPadding( prev.getPaddingX(), prev.getPaddingY() );
               menu.childAt( focusedIndex - visibleCount ).disable();
               for ( int i = focusedIndex - visibleCount; i < focusedIndex; i++ ) {
                  NavItem other = menu.childAt( i );
                  other.setOffset( other.getOffsetX(), other.getOffsetY() - menu.getRowSpacing() );
                  other.setPadding( other.getPaddingX(), other.getPaddingY() - menu.getRowSpacing() );
               }
            }
         }
      } else if ( direction == 2 ) {
         // Direction 2 covers focus reached from the item after. Focus on the last item means it
         // wrapped, so the window goes to the bottom: count 10 and visibleCount 4 give top 6, item
         // 6 on the start row and items 0 to 5 disabled above it.
         if ( focusedIndex == count - 1 ) {
            int top = count - visibleCount;
            if ( top <= 0 ) top = 0;
            for ( int i = 0; i < count; i++ ) {
               NavItem item = menu.childAt( i );
               item.setOffset( item.getOffsetX(), menu.getStartY() + (menu.getRowSpacing() * (i - top)) );
               item.setPadding( item.getPaddingX(), menu.getBaseY() + (menu.getRowSpacing() * (i - top)) );
               item.enable();
               if ( i < top ) {
                  item.disable();
               }
            }
         } else {
            NavItem item = menu.childAt( focusedIndex );
            // Mirror of the direction 3 slide: the hidden focused item takes the place of item
            // focusedIndex + 1, the item visibleCount below it is disabled and the items in
            // between move down one row.
            if ( !item.isEnabled() ) {
               item.enable();
               menu.childAt( focusedIndex + visibleCount ).disable();
               NavItem next = menu.childAt( focusedIndex + 1 );
               item.setOffset( next.getOffsetX(), next.getOffsetY() );
               item.setPadding( next.getPaddingX(), next.getPaddingY() );
               for ( int i = focusedIndex + 1; i < focusedIndex + visibleCount; i++ ) {
                  NavItem other = menu.childAt( i );
                  other.setOffset( other.getOffsetX(), other.getOffsetY() + menu.getRowSpacing() );
                  other.setPadding( other.getPaddingX(), other.getPaddingY() + menu.getRowSpacing() );
               }
            }
         }
      }
   }
}
