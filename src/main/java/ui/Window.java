/*
 * Forms a tree of rectangular widgets that share one static focused window and one static root,
 * route key and pointer input, and draw themselves either with a skin or with a plain bevelled
 * look. The static dispatch methods take raw input. Keys go first to tagged direct children of
 * rootWindow as ACTION_PRESSED or ACTION_RELEASED events, then to the focused window's onKey
 * hooks. Pointers go to the first direct child of rootWindow whose bounds contain the point, which
 * is focused before its hook runs. attachTo links a child into its parent's list, and that list
 * order decides both hit-testing (first wins) and painting (later on top). Subclasses override the
 * on* hooks and drawSkinned/drawPlain, and report back through sendEvent to the listener.
 */
package ui;

import RenroNex.DebugLog;
import RenroNex.EventHandler;
import RenroNex.GameGraphics;
import RenroNex.Sprite;

import java.util.Vector;

public class Window extends Sprite
{

   // 視窗焦點和根視窗
   static Window focusedWindow;
   /**
    * Input dispatch does nothing until this is set, and it only scans this window's direct
    * children, never deeper descendants.
    */
   public static Window rootWindow;

   /**
    * Event types sent by the tag dispatch, with the key code as param1 and 0 as param2.
    */
   public static final int ACTION_PRESSED = 0x10;
   public static final int ACTION_RELEASED = 0x11;

   /**
    * Set by setSkin; draw() calls drawSkinned when true and drawPlain otherwise.
    */
   protected boolean skinned;
   /**
    * When set, draw() returns before painting this window or any of its children.
    */
   private boolean hidden;
   private EventHandler listener;
   /**
    * Passed as the first argument of every listener callback made through sendEvent.
    */
   protected int id;
   private int priority;
   /**
    * Child windows in attach order; index order is both hit-test order and paint order.
    */
   private Vector children = new Vector(0);
   protected Window parent;
   protected int backgroundColor;
   protected int textColor;
   // 視窗文字
   protected String text;
   /**
    * setTag stores the key and sets this flag; untag clears only the flag, so getTag still returns
    * the old key.
    */
   private boolean tagged;
   private int tag;
   protected WindowSkin skin;

   public Window()
   {
      super(0, 0);
   }

   public Window(int x, int y)
   {
      super(x, y);
   }

   // 設定事件回呼的視窗 ID
   public void setId(int id)
   {
      this.id = id;
   }

   public int getId()
   {
      return this.id;
   }

   // 設定接收 sendEvent 回呼的監聽器
   public void setListener(EventHandler listener)
   {
      this.listener = listener;
   }

   public void setHidden(boolean hidden)
   {
      this.hidden = hidden;
   }

   public boolean isHidden()
   {
      return this.hidden;
   }

   /**
    * Tagged children react even without focus, and then the focused window also gets onKeyDown, so
    * a tagged child that also has focus sees the key twice: once as an event and once through the
    * hook.
    */
   public static final void dispatchKeyDown(int keyCode)
   {
      if (rootWindow == null) return;

      int childCount = rootWindow.children.size();
      for (int idx = 0; idx < childCount; idx++)
      {
         Window child = (Window)rootWindow.children.elementAt(idx);

         if (child.tagged && keyCode == child.tag)
         {
            child.sendEvent(rootWindow, ACTION_PRESSED, keyCode, 0);
         }
      }
      if (focusedWindow != null)
      {
         focusedWindow.onKeyDown(keyCode);
      }
   }

   /**
    * Hold repeats skip the tag scan and reach only the focused window.
    */
   public static final void dispatchKeyHold(int keyCode)
   {
      if (rootWindow == null) return;

      if (focusedWindow != null)
      {
         focusedWindow.onKeyHold(keyCode);
      }
   }

   /**
    * Mirrors dispatchKeyDown with ACTION_RELEASED, so a tagged child gets a release event for the
    * same key code it got a press for.
    */
   public static final void dispatchKeyUp(int keyCode)
   {
      if (rootWindow == null) return;

      int childCount = rootWindow.children.size();
      for (int idx = 0; idx < childCount; idx++)
      {
         Window child = (Window)rootWindow.children.elementAt(idx);

         if (child.tagged && keyCode == child.tag)
         {
            child.sendEvent(rootWindow, ACTION_RELEASED, keyCode, 0);
         }
      }
      if (focusedWindow != null)
      {
         focusedWindow.onKeyUp(keyCode);
      }
   }

   /**
    * The first child in list order whose bounds contain the point takes focus before onPointerDown
    * runs, so the hook already sees itself as focused; later overlapping children are never tried.
    */
   public static final void dispatchPointerDown(int pointerX, int pointerY)
   {
      if (rootWindow == null) return;

      int idx = rootWindow.children.size();
      for (int n = 0; n < idx; n++)
      {
         Window child = (Window)rootWindow.children.elementAt(n);
         // Bounds are inclusive on both ends: a child at posX 10 with width 20 accepts x from 10
         // to 30.
         if (pointerX < child.posX || pointerX > child.posX + child.width
            || pointerY < child.posY || pointerY > child.posY + child.height
            )
            continue;
         child.focus();
         child.onPointerDown(pointerX, pointerY);
         break;
      }
   }

   /**
    * Release is hit-tested on its own, so if the pointer moved, onPointerUp goes to whichever
    * child is under it now, not to the one that got the press.
    */
   public static final void dispatchPointerUp(int pointerX, int pointerY)
   {
      if (rootWindow == null) return;

      int idx = rootWindow.children.size();
      for (int n = 0; n < idx; n++)
      {
         Window child = (Window)rootWindow.children.elementAt(n);
         if (pointerX >= child.posX && pointerX <= child.posX + child.width
            && pointerY >= child.posY && pointerY <= child.posY + child.height)
         {
            child.focus();
            child.onPointerUp(pointerX, pointerY);
            break;
         }
      }
   }

   // 連結此視窗到父視窗: attachTo(parent, priority, x, y, width, height)
   public boolean attachTo(Window parent, int priority, int x, int y, int width, int height)
   {
      // Appends to the end of the parent's list, so the newest child paints on top and is
      // hit-tested last. The background colour is set here, after the bounds, so any colour set
      // before attaching is overwritten and setBackgroundColor must follow attachTo to take
      // effect. The result is always true.
      this.parent = parent;
      setBounds(x, y, width, height);
      this.priority = priority;
      parent.children.addElement(this);
      setBackgroundColor(GameGraphics.rgb(212, 208, 200));
      return true;
   }

   // 移除此子視窗
   public void detach()
   {
      // Without a parent nothing happens; focus moves to the parent only when this window held it.
      if (this.parent != null)
      {
         this.parent.children.removeElement(this);
         // 若子視窗被移除時擁有焦點，焦點將回到父視窗
         if (getFocused() == this)
         {
            this.parent.focus();
         }
      }
   }

   public void setPriority(int priority)
   {
      this.priority = priority;
   }

   public int getPriority()
   {
      return this.priority;
   }

   /**
    * Set the text of this window.
    * @param text The text
    */
   public void setText(String text)
   {
      this.text = text;
   }

   /**
    * Get the text of this window.
    * @return The text
    */
   public String getText()
   {
      return this.text;
   }

   /**
    * Set a tag to respond to a corresponding key
    * @param tag The assumed RenroNex.GameCanvas key
    */
   public void setTag(int tag)
   {
      this.tag = tag;
      this.tagged = true;
   }

   /**
    * Get the assigned key
    * @return The assumed RenroNex.GameCanvas key
    */
   public int getTag()
   {
      return this.tag;
   }

   /**
    * Return tag validation
    * @return Whether the KWindow object is assigned an event.
    */
   public boolean isTagged()
   {
      return this.tagged;
   }

   /**
    * Remove tag
    */
   public void untag()
   {
      this.tagged = false;
   }

   /**
    * Set the text color
    * @param color The pre-defined color
    */
   public void setTextColor(int color)
   {
      this.textColor = color;
   }

   public int getTextColor()
   {
      return this.textColor;
   }

   /**
    * Set the background color
    * @param color The pre-defined color
    */
   public void setBackgroundColor(int color)
   {
      this.backgroundColor = color;
   }

   public int getBackgroundColor()
   {
      return this.backgroundColor;
   }

   public void setBounds(int x, int y, int width, int height)
   {
      // Each value is narrowed to 16 bits, so anything outside -32768..32767 wraps; for example,
      // 40000 becomes -25536.
      this.posX = (short)x;
      this.posY = (short)y;
      this.width = (short)width;
      this.height = (short)height;
   }

   public boolean focus()
   {
      // Any window can take focus; the previous holder is not notified and the result is always
      // true.
      focusedWindow = this;
      return true;
   }

   public final Window getFocused()
   {
      return focusedWindow;
   }

   /**
    * Finds the focused window among this window's children and returns the one after it, wrapping
    * from the last to the first; with 3 children and focus on index 2, it returns index 0. If
    * focus is not among the children, currentIdx stays 0 and index 1 is returned (index 0 when
    * there is one child), and an empty list returns null.
    */
   public final Window nextSibling()
   {
      int childCount = this.children.size();
      int currentIdx = 0;

      // Linear search for matched handle
      Window child = null;

      for (int idx = 0; idx < childCount; idx++)
      {
         child = (Window)this.children.elementAt(idx);
         if (child == focusedWindow)
         {
            currentIdx = idx;
            break;
         }
      }
      if (currentIdx < childCount - 1)
      {
         return (Window)this.children.elementAt(currentIdx + 1);
      }

      if (currentIdx == childCount - 1)
      {
         return (Window)this.children.elementAt(0);
      }

      return child;
   }

   /**
    * Same search stepping backwards, wrapping from the first child to the last; when focus is not
    * among the children, currentIdx stays 0, so the last child is returned.
    */
   public final Window previousSibling()
   {
      int childCount = this.children.size();
      int currentIdx = 0;

      // Linear search for matched handle
      Window child = null;

      for (int idx = 0; idx < childCount; idx++)
      {
         child = (Window)this.children.elementAt(idx);
         if (child == focusedWindow)
         {
            currentIdx = idx;
            break;
         }
      }
      if (currentIdx > 0)
      {
         return (Window)this.children.elementAt(currentIdx - 1);
      }

      if (currentIdx == 0)
      {
         return (Window)this.children.elementAt(childCount - 1);
      }
      return focusedWindow;
   }

   /**
    * 避免使用(被取代!!)
    * @param g
    */
   public void paint(GameGraphics g)
   {
      // Only logs; painting goes through draw().
      DebugLog.logMessage("KWindow : Please Use onDraw() repleace paint()");
   }

   // 繪製所有子視窗。
   public final void drawChildren(GameGraphics g)
   {
      // Children draw in list order, so later ones overlap earlier ones; callers translate to this
      // window's origin first, so child positions are relative to the parent.
      int childCount = this.children.size();
      for (int idx = 0; idx < childCount; idx++)
      {
         ((Window)this.children.elementAt(idx)).draw(g);
      }
   }

   public void onKeyDown(int keyCode)
   {
   }

   public void onKeyHold(int keyCode)
   {
   }

   public void onKeyUp(int keyCode)
   {
   }

   public void onPointerDown(int pointerX, int pointerY)
   {
   }

   public void onPointerUp(int pointerX, int pointerY)
   {
   }

   /**
    * Draws only for the focused window, with the right and bottom lines at posX+width-1 and
    * posY+height-1 so they stay inside the bounds; it leaves the stroke style and colour changed.
    */
   public void drawFocusRect(GameGraphics g)
   {
      if (getFocused() == this)
      {
         g.setStrokeStyle(1);
         g.setColor(0);
         g.drawRect(this.posX, this.posY, this.width - 1, this.height - 1);
      }
   }

   /**
    * Children are drawn after this window, inside a translation to its origin that is undone
    * afterwards so siblings keep the parent's coordinates; a hidden window skips both.
    */
   public final void draw(GameGraphics g)
   {
      if (this.hidden)
         return;
      
      if (this.skinned) {
          this.drawSkinned(g);
      }  
      else {
          this.drawPlain(g);
      }
      
      g.translate(this.posX, this.posY);
      this.drawChildren(g);
      g.translate(-this.posX, -this.posY);

   }

   // 設定或清除 WindowSkin 皮膚；皮膚同時會啟用／停用可皮膚模式
   public void setSkin(WindowSkin skin)
   {
      if (skin == null)
      {
         this.skin = null;
         this.skinned = false;
      }
      else
      {
         this.skin = skin;
         this.skinned = true;
      }
   }

   public WindowSkin getSkin()
   {
      return this.skin;
   }

   public void drawSkinned(GameGraphics g)
   {
      // Brackets the skin render, which itself resets the clip to the whole screen before
      // returning.
      g.saveState();
      if (getFocused() == this)
    	  skin.renderWithFill(g, this.posX, this.posY, this.width, this.height,1);
      else
    	  skin.renderWithFill(g, this.posX, this.posY, this.width, this.height,1);
      g.restoreState();
   }

   public void drawPlain(GameGraphics g)
   {
      // Fills the whole bounds with backgroundColor first, then draws the focus rectangle so the
      // fill does not hide it.
      g.setColor(this.backgroundColor);
      g.fillRect(this.posX, this.posY, this.width, this.height);

      this.drawFocusRect(g);
   }

    // Method to send an event notification to the listener
    public void sendEvent(Window handle, int eventType, int param1, int param2)
    {
        // Notify the listener if an event handler is defined
        if (this.listener != null)
        {
            // Pass this window's id, the event type, the parameters and the source handle
            this.listener.onEvent(this.id, eventType, param1, param2, null, handle);
        }
    }


   /**
    * 繪製矩形視窗邊框
    * <p> 凸起時左上為亮色、右下為暗色；凹陷時相反，並以 rgb(212, 208, 200) 填滿內部。
    *
    * @param g The RenroNex.GameGraphics object to draw
    * @param x The X position
    * @param y The Y position
    * @param width The frame width
    * @param height The frame height
    * @param raised Whether the window is "raised"
    */
   public void drawBevel(GameGraphics g, int x, int y, int width, int height, boolean raised)
   {
      // Raised look: white top and left, dark grey outer right and bottom at x+width and y+height
      // (one pixel past the span), mid grey just inside them, then the interior. With x 0 and
      // width 40, the dark line is at x 40, the grey at 39, and the fill covers 1 to 38.
      if (raised)
      {
         g.setColor(GameGraphics.rgb(255, 255, 255));
         g.drawLine(x, y, x + width - 1, y);
         g.drawLine(x, y, x, y + height - 1);

         g.setColor(GameGraphics.rgb(64, 64, 64));
         g.drawLine(x + width, y, x + width, y + height);
         g.drawLine(x, y + height, x + width, y + height);

         g.setColor(GameGraphics.rgb(128, 128, 128));
         g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
         g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
         g.setColor(GameGraphics.rgb(212, 208, 200));
         g.fillRect(x + 1, y + 1, width - 2, height - 2);
      }
      else
      {
         // Sunken look swaps white and dark grey and puts the mid grey inside the top and left;
         // the interior is rgb(212,208,200) in both looks, whatever backgroundColor holds.
         g.setColor(GameGraphics.rgb(64, 64, 64));
         g.drawLine(x, y, x, y + height - 1);
         g.drawLine(x, y, x + width - 1, y);

         g.setColor(GameGraphics.rgb(255, 255, 255));
         g.drawLine(x + width, y, x + width, y + height);
         g.drawLine(x, y + height, x + width, y + height);

         g.setColor(GameGraphics.rgb(128, 128, 128));
         g.drawLine(x + 1, y + 1, x + 1, y + height - 2);
         g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
         g.setColor(GameGraphics.rgb(212, 208, 200));
         g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
         g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
         g.fillRect(x + 2, y + 2, width - 2, height - 2);
      }
   }
}
