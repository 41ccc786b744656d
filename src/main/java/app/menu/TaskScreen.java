/*
 * Screen for browsing tasks, driven together with a ScriptRunner. While state is 0 the screen is
 * inactive and render and update do nothing; init opens STATE_LIST, and the script's "setTask"
 * command opens STATE_DETAIL for one task. Choosing a list item records selectedTaskId and
 * pendingAction and invokes the script's "main", which reads them back through onEvent(runner,
 * command) as "getSelect" and "getTaskId". returnToMain sets state back to 0 and sets the runner
 * running again. setScreenManager must be called before any choice, since screenManager is used
 * without a null check when an item is chosen or the detail view is confirmed.
 */
package app.menu;

import javax.microedition.lcdui.Graphics;

import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import app.menu2.MenuList;
import app.task.TaskItem;
import script.ScriptListener;
import script.ScriptRunner;
import ui.WindowSkin;
import widget.Callback;
import widget.NavItem;

public class TaskScreen implements Callback, ScriptListener {
   public static final int STATE_LIST = 1;
   public static final int STATE_DETAIL = 2;

   /**
    * Panel behind the task title in the detail view; built in init from GameMain.frameLarge and
    * released by returnToMain.
    */
   WindowSkin taskListPanel;

   private MenuList itemList;
   /**
    * Non-null while a message is showing; it is drawn over the list and takes the list's keys
    * until dismissed.
    */
   private MenuList messageBox;

   /**
    * -1 when nothing is chosen; otherwise the data of the last chosen item event, which findTask
    * treats as a task id.
    */
   public int selectedTaskId;
   /**
    * 0 shows the summary page, 1 the description page.
    */
   public int detailTab;
   int state = 0;
   TaskItem currentTask;
   /**
    * Read by the script through "getSelect": 0 after leaving or going back, 100 after choosing a
    * task not yet taken, 101 after confirming in the detail view.
    */
   private int pendingAction;
   ScriptRunner screenManager;

   public TaskScreen() {
      state = 0;
   }

   /**
    * types and names go to addStringOptions to build the list, and registering this screen as
    * listener routes item events to onEvent(int, int, int). Must run before render or update,
    * which use itemList.
    */
   public void init( int[] types, String[] names ) {

      itemList = new MenuList();
      itemList.addStringOptions( types, names );
      itemList.setListener( this );

      taskListPanel = new WindowSkin( GameMain.frameLarge );
      detailTab = 0;
      selectedTaskId = -1;
      pendingAction = 0;
      state = STATE_LIST;
   }

   public void render( GameGraphics g ) {
      switch ( state ) {
         case STATE_LIST:
            renderList( g );
            break;
         case STATE_DETAIL:
            renderDetail( g );
            break;
      }
   }

   public void renderList( GameGraphics g ) {
      GameMain.frameBorder.render( g, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() );

      // Eight row frames are drawn whatever the item count, one row spacing apart from the list's
      // start Y.
      for ( int i = 0; i < 8; i++ ) {
         GameMain.frameSmall.render( g, 20, itemList.getStartY() + i * itemList.getRowSpacing(), 200, 20 );
      }

      if ( itemList != null ) {
         if ( itemList.childCount() > 0 ) {
            // A disabled first or last item lies outside the shown window, so an arrow hints that
            // the list scrolls that way.
            if ( !itemList.childAt( 0 ).isEnabled() ) {
               GameMain.getInstance2();
               g.drawImage( GameMain.buttonUp, GameCanvas.getScreenWidth() / 2 - 8, 27, 0 );
            }
            if ( !itemList.childAt( itemList.childCount() - 1 ).isEnabled() ) {
               GameMain.getInstance2();
               g.drawImage( GameMain.buttonDown, GameCanvas.getScreenWidth() / 2 - 8, 276, 0 );
            }
         }
         itemList.paint( g );
      }

      if ( messageBox != null ) {
         messageBox.paint( g );
      }

      g.drawImage( GameMain.buttonOk, 6, GameCanvas.getScreenHeight() - 10, Graphics.LEFT | Graphics.BOTTOM );
      GameMain.getInstance2();
      g.drawImage( GameMain.buttonCancel, GameCanvas.getScreenWidth() - 6, GameCanvas.getScreenHeight() - 10,
            Graphics.RIGHT | Graphics.BOTTOM );
   }

   /**
    * Needs currentTask set by the "setTask" command. Tab 0 lays rows out top to bottom, each row's
    * Y built from the one above, so a longer requirement pushes the later rows down.
    */
   public void renderDetail( GameGraphics g ) {
      GameMain.frameBorder.render( g, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() );

      taskListPanel.render( g, 20, 30, 200, 33 );
      GameMain.frameLarge.render( g, 20, 70, 200, 220 );

      int colWidth = 56;
      int rowH = 13;

      if ( detailTab == 0 ) {
         g.setColor( 0xFFC9FFF4 );
         g.drawString( currentTask.getName(), GameCanvas.getScreenWidth() / 2, 35, Graphics.HCENTER | Graphics.TOP );
         int txtXOffset = 28;
         int labelSpacing = 23;
         int txtX = 33 + colWidth;
         int lblNpc = 93;

         g.setColor( 0xFF70FFE1 );
         g.drawString( currentTask.getNpc(), txtX, lblNpc, 0 );
         int lblRequirement = lblNpc + labelSpacing;
         DrawUtil.drawWrappedText( g, currentTask.getRequirement(), txtX, lblRequirement, 128, 0 );
         // Bottom of the wrapped requirement, from the lineCount the call above left; 3 lines with
         // font height 12 give lblRequirement + 24.
         int requirementEnd = lblRequirement + (DrawUtil.lineCount - 1) * GameMain.defaultFont.getHeight();

         // With neither aims nor a count, the progress row takes no space and the reward row
         // follows the requirement directly.
         int lblAimStatus = requirementEnd;
         int[] aims = currentTask.getAims();
         if ( aims.length != 0 ) {
            lblAimStatus = requirementEnd + labelSpacing;
            int completeCount = 0;
            for ( int i = 0; i < aims.length; i++ ) {
               // Each aim packs two values as aim / 100 and aim % 100, e.g. 1203 gives 12 and 3.
               // An aim counts as done when heldCountOf returns a positive value.
               if ( TaskItem.heldCountOf( aims[i] / 100, aims[i] % 100 ) > 0 ) {
                  completeCount++;
               }
            }
            g.drawString( "" + completeCount + "/" + aims.length, txtX, lblAimStatus, 0 );
         } else if ( currentTask.getCount() != 0 ) {
            lblAimStatus = requirementEnd + labelSpacing;
            g.drawString( "" + currentTask.getHeldCount() + "/" + currentTask.getCount(), txtX, lblAimStatus, 0 );
         }

         int lblReward = lblAimStatus + labelSpacing;
         g.drawString( currentTask.getReward(), txtX, lblReward, 0 );

         // label captions are cut out of one image strip, one row per caption
         g.setClip( txtXOffset, lblNpc, colWidth, rowH );
         // Each caption row is rowH tall; shifting the strip up by n * rowH inside a one-row clip
         // shows row n, so the NPC, requirement, progress and reward captions use rows 0, 2, 3 and
         // 4.
         g.drawImage( GameMain.fontZi3, txtXOffset, lblNpc, 0 );
         g.setClip( txtXOffset, lblRequirement, colWidth, rowH );
         g.drawImage( GameMain.fontZi3, txtXOffset, lblRequirement - 2 * rowH, 0 );
         if ( aims.length != 0 || currentTask.getCount() != 0 ) {
            g.setClip( txtXOffset, lblAimStatus, colWidth, rowH );
            g.drawImage( GameMain.fontZi3, txtXOffset, lblAimStatus - 3 * rowH, 0 );
         }
         g.setClip( txtXOffset, lblReward, colWidth, rowH );
         g.drawImage( GameMain.fontZi3, txtXOffset, lblReward - 4 * rowH, 0 );
         g.resetClip();

         // The right arrow marks the description page to the right; the left arrow on page 1 leads
         // back.
         GameMain.arrowRight.nextFrame();
         GameMain.arrowRight.draw( g, GameCanvas.getScreenWidth() - 11, GameCanvas.getScreenHeight() / 2 );
      } else {
         g.setClip( GameCanvas.getScreenWidth() / 2 - colWidth / 2, 38, colWidth, rowH );
         // Row 5 of the caption strip, centred on the screen through anchor 0x11, TOP | HCENTER.
         g.drawImage( GameMain.fontZi3, GameCanvas.getScreenWidth() / 2, 38 - 5 * rowH, 0x11 );
         g.resetClip();
         g.setColor( 0xFF70FFE1 );
         DrawUtil.drawWrappedText( g, currentTask.getDescription(), 31, 84, 180, 0 );

         GameMain.arrowLeft.nextFrame();
         GameMain.arrowLeft.draw( g, 11, GameCanvas.getScreenHeight() / 2 );
      }

      // Key captions cut from the fontZi2 strip, rows 13 and 5 at 13 pixels each, drawn in the
      // bottom corners.
      g.setClip( 7, GameCanvas.getScreenHeight() - 23, 25, rowH );
      g.drawImage( GameMain.fontZi2, 7, GameCanvas.getScreenHeight() - 23 - 13 * 13, 0 );
      g.setClip( 210, GameCanvas.getScreenHeight() - 23, 25, rowH );
      g.drawImage( GameMain.fontZi2, 210, GameCanvas.getScreenHeight() - 23 - 5 * 13, 0 );
      g.setClip( 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() );
   }

   public void update() {
      switch ( state ) {
         case STATE_LIST:
            updateList();
            break;
         case STATE_DETAIL:
            updateDetail();
            break;
      }
   }

   /**
    * Left and right switch pages. Back returns to the list, removes the selected task from
    * GameMain.taskSystem and clears the selection.
    */
   public void updateDetail() {
      if ( GameCanvas.isPressed( GameCanvas.KEY_LEFT_COMBO ) ) {
         detailTab = 0;
      } else if ( GameCanvas.isPressed( GameCanvas.KEY_RIGHT_COMBO ) ) {
         detailTab = 1;
      } else if ( GameCanvas.isPressed( GameCanvas.KEY_BACK_FLAG ) ) {
         state = STATE_LIST;
         GameMain.taskSystem.removeTask( selectedTaskId );
         selectedTaskId = -1;
         pendingAction = 0;
      } else if ( GameCanvas.isPressed( GameCanvas.KEY_SELECT_FLAG ) ) {
         // Set before restoreAndInvoke so the script's "getSelect" during "main" reads 101.
         pendingAction = 101;
         screenManager.restoreAndInvoke( "main" );
         GameMain.getInstance2().finishDialogue();
         returnToMain();
      }
   }

   public void updateList() {
      // While a message box is up, back or OK only dismiss it, and the list gets no input that
      // frame.
      if ( messageBox != null ) {
         if ( GameCanvas.isPressed( GameCanvas.KEY_BACK_FLAG ) ) {
            messageBox = null;
         } else if ( GameCanvas.isPressed( GameCanvas.KEY_OK_COMBO ) ) {
            messageBox = null;
         }
      } else {
         // Called every frame the list has focus; back then closes the screen with pendingAction
         // 0.
         itemList.onShow();
         if ( GameCanvas.isPressed( GameCanvas.KEY_BACK_FLAG ) ) {
            pendingAction = 0;
            GameMain.getInstance2().finishDialogue();
            returnToMain();
         }
      }
   }

   /**
    * State 0 makes render and update do nothing.
    */
   public void returnToMain() {
      state = 0;
      taskListPanel.release();
      if ( screenManager != null ) {
         screenManager.setRunning( true );
      }
   }

   /**
    * Item events carry a subType from 100 up. For type 1 the data is a task id: a task not yet in
    * taskSystem is recorded with pendingAction 100 and the script's "main" is run, while one
    * already there only opens a message box. Types 2 and 3 scroll, with subType - 100 as the
    * focused index.
    */
   public void onEvent( int eventType, int subType, int data ) {
      if ( eventType == 1 ) {
         if ( subType >= 100 ) {
            TaskItem task = GameMain.taskSystem.findTask( data );
            if ( task == null ) {
               selectedTaskId = data;
               pendingAction = 100;
               screenManager.restoreAndInvoke( "main" );
            } else {
               messageBox = new MenuList();
               messageBox.showMessage( "此任务已接受" );
               messageBox.setListener( this );
            }
         }
      } else if ( eventType == 3 || eventType == 2 ) {
         if ( subType >= 100 ) {
            scrollItems( eventType, subType - 100 );
         }
      }
   }

   /**
    * Same window logic as DrawUtil.layoutItems, applied to itemList: input 3 covers focus reached
    * from the item before (index 0 resets to the top), input 2 focus reached from the item after
    * (the last index moves the window to the bottom). E.g. count 10 and visibleCount 4 with focus
    * on 9 give top 6, with items 0 to 5 disabled.
    */
   public void scrollItems( int input, int subType ) {
      int count = itemList.childCount();
      int visibleCount = itemList.shownCount;

      if ( input == 3 ) {
         if ( subType == 0 ) {
            int visible = visibleCount >= count ? count : visibleCount;
            for ( int i = 0; i < count; i++ ) {
               NavItem item = itemList.childAt( i );
               item.setOffset( item.getOffsetX(), itemList.getStartY() + (itemList.getRowSpacing() * i) );
               item.setPadding( item.getPaddingX(), itemList.getBaseY() + (itemList.getRowSpacing() * i) );
               item.enable();
               if ( i >= visible ) {
                  item.disable();
               }
            }
         } else {
            NavItem item = itemList.childAt( subType );
            if ( !item.isEnabled() ) {
               item.enable();
               NavItem prev = itemList.childAt( subType - 1 );
               item.setOffset( prev.getOffsetX(), prev.getOffsetY() );
               item.setPadding( prev.getPaddingX(), prev.getPaddingY() );
               itemList.childAt( subType - visibleCount ).disable();
               for ( int i = subType - visibleCount; i < subType; i++ ) {
                  NavItem other = itemList.childAt( i );
                  other.setOffset( other.getOffsetX(), other.getOffsetY() - itemList.getRowSpacing() );
                  other.setPadding( other.getPaddingX(), other.getPaddingY() - itemList.getRowSpacing() );
               }
            }
         }
      } else if ( input == 2 ) {
         if ( subType == count - 1 ) {
            int top = count - visibleCount;
            if ( top <= 0 ) top = 0;
            for ( int i = 0; i < count; i++ ) {
               NavItem item = itemList.childAt( i );
               item.setOffset( item.getOffsetX(), itemList.getStartY() + (itemList.getRowSpacing() * (i - top)) );
               item.setPadding( item.getPaddingX(), itemList.getBaseY() + (itemList.getRowSpacing() * (i - top)) );
               item.enable();
               if ( i < top ) {
                  item.disable();
               }
            }
         } else {
            NavItem item = itemList.childAt( subType );
            if ( !item.isEnabled() ) {
               item.enable();
               itemList.childAt( subType + visibleCount ).disable();
               NavItem next = itemList.childAt( subType + 1 );
               item.setOffset( next.getOffsetX(), next.getOffsetY() );
               item.setPadding( next.getPaddingX(), next.getPaddingY() );
               for ( int i = subType + 1; i < subType + visibleCount; i++ ) {
                  NavItem other = itemList.childAt( i );
                  other.setOffset( other.getOffsetX(), other.getOffsetY() + itemList.getRowSpacing() );
                  other.setPadding( other.getPaddingX(), other.getPaddingY() + itemList.getRowSpacing() );
               }
            }
         }
      }
   }

   @Override
   public void onEvent( ScriptRunner runner, String command ) {
      if ( command.equals( "getSelect" ) ) {
         runner.setRegisterInt( pendingAction );
      } else if ( command.equals( "getTaskId" ) ) {
         runner.setRegisterInt( selectedTaskId );
      } else if ( command.equals( "setTask" ) ) {
         int taskId = runner.popInt();
         currentTask = GameMain.taskSystem.findTask( taskId );
         state = STATE_DETAIL;
      } else if ( command.equals( "quitTaskMenu" ) ) {
         GameMain.getInstance2().finishDialogue();
         returnToMain();
      } else if ( command.equals( "setHiht" ) ) {
         String text = runner.popString();
         messageBox = new MenuList();
         messageBox.showMessage( text );
         messageBox.setListener( this );
      }
   }

   public void setScreenManager( ScriptRunner manager ) {
      screenManager = manager;
   }

   public void release() {
   }
}
