/*
 * Runs a shop dialog as a small state machine: a main menu leads to a buy panel or a sell panel
 * and finally to a close state that tears everything down. loadItemList must run before openBuy,
 * because it fills the id list that the buy panel shows. enter must run before either panel is
 * painted, because it loads the arrow icons. Each frame, update reads keys and paint draws for the
 * current state. MenuList widgets report selections back through onEvent, and the handler chosen
 * depends on the state. The counts array runs parallel to the panel rows. silver and
 * FightScreen.hitCount, which the code treats as the player's money, are shared between the
 * handlers and the price bar.
 */
package app.menu;

import app.gamedb.EquipmentRecord;
import app.gamedb.FightScreen;
import app.gamedb.PhysicsEntry;
import app.menu2.InfoPanel;
import app.menu2.MenuList;
import script.ScriptRunner;
import widget.Callback;
import widget.Effect;

public class ShopScreen implements Callback {
   public static final int STATE_MAIN = 0;
   public static final int STATE_BUY = 1;
   public static final int STATE_SELL = 2;
   public static final int STATE_CLOSE = 3;
   /**
    * Picks the branch that update, paint and onEvent take, and holds one of the four STATE_
    * constants.
    */
   public int state;
   /**
    * Ids for sale in mode 0. They stay 0 to 8 until loadItemList replaces them.
    */
   int[] itemIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
   /**
    * Ids for sale in every mode other than 0 and 4, filled by loadItemList.
    */
   int[] equipIds;
   /**
    * The sell arrays are rebuilt by openSell in panel row order, so index i matches counts[i].
    */
   int[] sellItemIds;
   int[] sellEquipIds;
   int[] taskItemIds;
   int[] sellTaskItemIds;
   /**
    * 0 selects records from physic.db and 4 selects task records. Any other value selects
    * equipment: 1 keeps type 0, 2 keeps non-zero types and 3 keeps all.
    */
   int mode;
   MenuList mainMenu;
   MenuList itemPanel;
   MenuList dialog;
   InfoPanel priceBar;
   String message;
   int messageX = 23;
   int messageY = 253;
   int messageWidth = 194;
   /**
    * The quantity chosen on each panel row, from 0 to 9. Its length is set from the panel's row
    * count, so it resets whenever a panel is rebuilt.
    */
   int[] counts;
   /**
    * In the buy state this is the total cost of the chosen counts. In the sell state it is the
    * money held before choosing began, so back can restore it.
    */
   int silver;
   /**
    * Panel row of the focused item, taken as the event index minus 100.
    */
   int selectedIndex;
   GameMain owner;
   ScriptRunner listener;
   /**
    * The arrows currently drawn beside the focused row. They switch between the idle and pressed
    * images.
    */
   RenroNex.GameImage leftIcon;
   RenroNex.GameImage rightIcon;
   RenroNex.GameImage leftIconIdle;
   RenroNex.GameImage leftIconPressed;
   RenroNex.GameImage rightIconIdle;
   RenroNex.GameImage rightIconPressed;
   /**
    * While true, update ignores input in the buy state. openBuy clears it.
    */
   public boolean busy;

   public ShopScreen(GameMain owner) {
      this.owner = owner;
      this.priceBar = new InfoPanel();
      // silver is still 0 here, so the bar starts with the current money and zero.
      this.priceBar.addTitledRow(String.valueOf(FightScreen.hitCount), String.valueOf(this.silver));
      this.reset();
   }

   /**
    * Must come before the buy or sell panel is shown, because the arrow icons are only loaded here
    * and leave clears them.
    */
   public void enter() {
      this.loadIcons();
      (new Effect()).configure(-6992340, 8, 3, 42, 20);
      this.mainMenu.focusAt(0);
   }

   public void loadIcons() {
      this.leftIconIdle = RenroNex.GameUtils.loadImage("/menu/left1.png");
      this.leftIconPressed = RenroNex.GameUtils.loadImage("/menu/left2.png");
      this.rightIconIdle = RenroNex.GameUtils.loadImage("/menu/right1.png");
      this.rightIconPressed = RenroNex.GameUtils.loadImage("/menu/right2.png");
   }

   /**
    * Drops any open panel and dialog but keeps the main menu, which is built only once, and
    * returns to STATE_MAIN.
    */
   public void reset() {
      if(this.itemPanel != null) {
         this.itemPanel.detach();
         this.itemPanel = null;
      }

      if(this.dialog != null) {
         this.dialog.detach();
         this.dialog = null;
      }

      this.message = null;
      if(this.mainMenu == null) {
         this.mainMenu = new MenuList();
         this.mainMenu.showThreeRows();
         this.mainMenu.setListener(this);
      }

      this.state = STATE_MAIN;
   }

   // Collects the ids of the records whose range column lies within [low, high].
   public void loadItemList(int mode, int low, int high) {
      this.mode = mode;
      int value = 0;
      String[] ranges = new String[0];
      String[] ids = new String[0];
      if(mode == 0) {
         ranges = RecordUtil.getColumn("/gamedb/physic.db", 7);
         ids = RecordUtil.getColumn("/gamedb/physic.db", 0);
         int[] found = new int[0];

         for(int i = 0; i < ranges.length; ++i) {
            value = Integer.parseInt(ranges[i]);
            if(value >= low && value <= high) {
               // Matches are appended one at a time, so the result keeps the record order of the
               // file.
               found = DrawUtil.expandArray(found, 1);
               found[found.length - 1] = Integer.parseInt(ids[i]);
            }
         }

         this.itemIds = found;
      } else if(mode == 4) {
         ranges = RecordUtil.getColumn("/gamedb/task.db", 3);
         ids = RecordUtil.getColumn("/gamedb/task.db", 0);
         int[] found = new int[0];

         for(int i = 0; i < ranges.length; ++i) {
            value = Integer.parseInt(ranges[i]);
            if(value >= low && value <= high) {
               found = DrawUtil.expandArray(found, 1);
               found[found.length - 1] = Integer.parseInt(ids[i]);
            }
         }

         this.taskItemIds = found;
      } else {
         ranges = RecordUtil.getColumn("/gamedb/equip.db", 3);
         ids = RecordUtil.getColumn("/gamedb/equip.db", 0);
         int[] found = new int[0];

         for(int i = 0; i < ranges.length; ++i) {
            int id;
            // The type test decides the equipment sub-list. A mode other than 1, 2 or 3 matches no
            // branch and leaves equipIds empty.
            if(mode == 1) {
               id = Integer.parseInt(ids[i]);
               if(EquipmentRecord.typeOf(id) == 0) {
                  value = Integer.parseInt(ranges[i]);
                  if(value >= low && value <= high) {
                     found = DrawUtil.expandArray(found, 1);
                     found[found.length - 1] = id;
                  }
               }
            } else if(mode == 2) {
               id = Integer.parseInt(ids[i]);
               if(EquipmentRecord.typeOf(id) != 0) {
                  value = Integer.parseInt(ranges[i]);
                  if(value >= low && value <= high) {
                     found = DrawUtil.expandArray(found, 1);
                     found[found.length - 1] = id;
                  }
               }
            } else if(mode == 3) {
               id = Integer.parseInt(ids[i]);
               value = Integer.parseInt(ranges[i]);
               if(value >= low && value <= high) {
                  found = DrawUtil.expandArray(found, 1);
                  found[found.length - 1] = id;
               }
            }
         }

         this.equipIds = found;
      }

   }

   public void update() {
      // Called once per frame. Keys are read here, while row and dialog choices arrive later
      // through onEvent.
      switch(this.state) {
      case STATE_MAIN:
         this.mainMenu.onShow();
         // Back from the main menu closes the whole shop. It resumes the script runner passed to
         // setListener, and then leave releases the panels and icons.
         if(RenroNex.GameCanvas.isPressed(RenroNex.GameCanvas.KEY_BACK_FLAG)) {
            this.owner.finishDialogue();
            if(this.listener != null) {
               this.listener.setRunning(true);
               this.listener = null;
            }

            this.leave();
         }
         break;
      case STATE_BUY:
         // Nothing in the buy state reacts while busy is set.
         if(this.busy) {
            break;
         }

         // An open dialog takes all input, so the item panel is frozen until it is dismissed.
         if(this.dialog != null) {
            this.dialog.onShow();
         } else {
            this.itemPanel.onShow();
            if(RenroNex.GameCanvas.isPressed(RenroNex.GameCanvas.KEY_BACK_FLAG)) {
               // No money is refunded here, because buying only charges FightScreen.hitCount when
               // the purchase is confirmed.
               this.reset();
            }

            // The handlers switch an arrow to its pressed image, and it stays that way until any
            // key is released.
            if(RenroNex.GameCanvas.anyReleased()) {
               this.leftIcon = this.leftIconIdle;
               this.rightIcon = this.rightIconIdle;
            }
         }
         break;
      case STATE_SELL:
         if(this.dialog != null) {
            this.dialog.onShow();
         } else {
            this.itemPanel.onShow();
            if(RenroNex.GameCanvas.isPressed(RenroNex.GameCanvas.KEY_BACK_FLAG)) {
               this.reset();
               // Leaving without selling restores the money changed while choosing.
               FightScreen.hitCount = this.silver;
            }

            if(RenroNex.GameCanvas.anyReleased()) {
               this.leftIcon = this.leftIconIdle;
               this.rightIcon = this.rightIconIdle;
            }
         }
         break;
      case STATE_CLOSE:
         // Reached through exit. It does the same teardown as back on the main menu, one frame
         // later.
         this.owner.finishDialogue();
         if(this.listener != null) {
            this.listener.setRunning(true);
            this.listener = null;
         }

         this.leave();
      }

   }

   public void paint(RenroNex.GameGraphics g) {
      switch(this.state) {
      case STATE_MAIN:
         this.paintMain(g);
         break;
      case STATE_BUY:
         this.paintTrade(g);
         if(this.busy) {
            ;
         }
         break;
      case STATE_SELL:
         this.paintTrade(g);
         break;
      case STATE_CLOSE:
         this.paintEmpty(g);
      }

   }

   /**
    * Draws the frame shared by both trade screens: six row boxes 30 px apart from y 52, a message
    * box at y 250, and the ok and cancel buttons in the bottom corners.
    */
   public void paintHeader(RenroNex.GameGraphics g) {
      int width = RenroNex.GameCanvas.getScreenWidth();
      int height = RenroNex.GameCanvas.getScreenHeight();
      GameMain.getInstance2().frameBorder.render(g, 0, 0, width, height);

      for(int i = 0; i < 6; ++i) {
         GameMain.getInstance2().frameSmall.render(g, 20, 52 + i * 30, 200, 20);
      }

      this.owner.frameLarge.render(g, 20, 250, 200, 60);
      GameMain.getInstance2();
      g.drawImage(GameMain.buttonOk, 6, height - 10, 4 | 32);
      GameMain.getInstance2();
      g.drawImage(GameMain.buttonCancel, width - 6, height - 10, 8 | 32);
   }

   public void paintTrade(RenroNex.GameGraphics g) {
      int countX = 164;
      this.paintHeader(g);
      // Rows that have scrolled out of view are disabled. A disabled first row shows the up arrow,
      // and a disabled last row shows the down arrow.
      if(this.itemPanel.childCount() > 0) {
         if(!this.itemPanel.childAt(0).isEnabled()) {
            GameMain.getInstance2();
            g.drawImage(GameMain.buttonUp, RenroNex.GameCanvas.getScreenWidth() / 2 - 8, 42, 0);
         }

         if(!this.itemPanel.childAt(this.itemPanel.childCount() - 1).isEnabled()) {
            GameMain.getInstance2();
            g.drawImage(GameMain.buttonDown, RenroNex.GameCanvas.getScreenWidth() / 2 - 8, 228, 0);
         }
      }

      this.itemPanel.paint(g);
      this.priceBar.draw(g);
      DrawUtil.drawScrollingText(g, this.message, this.messageX, this.messageY, this.messageWidth, 0, 2, -1);

      // This relies on counts being exactly as long as the panel's children, as openBuy and
      // openSell arrange. Counts are drawn only on visible rows, and the focused row gets a second
      // colour.
      for(int i = 0; i < this.counts.length; ++i) {
         int y = this.itemPanel.childAt(i).getOffsetY();
         if(this.itemPanel.childAt(i).isEnabled()) {
            g.setColor(-461387);
            if(this.itemPanel.childAt(i) == this.itemPanel.getFocus()) {
               g.setColor(-16372414);
            }

            g.drawString(String.valueOf(this.counts[i]), countX, y, 0);
         }
      }

      if(this.itemPanel.getFocus() != null) {
         // The two arrows sit at x 158 and x 174, on either side of the count at x 164.
         g.drawImage(this.leftIcon, countX - 6, this.itemPanel.getFocus().getOffsetY() + 5, 0);
         g.drawImage(this.rightIcon, countX + 10, this.itemPanel.getFocus().getOffsetY() + 5, 0);
      }

      // Drawn last so the dialog covers the panel.
      if(this.dialog != null) {
         this.dialog.paint(g);
      }

   }

   public void paintEmpty(RenroNex.GameGraphics g) {
   }

   public void paintMain(RenroNex.GameGraphics g) {
      this.mainMenu.paint(g);
   }

   /**
    * Callback entry used by every MenuList this class creates. Row events use indexes from 100 up,
    * and dialog events use small fixed indexes such as 20, 21 and 30.
    */
   public void onEvent(int action, int index, int itemId) {
      switch(this.state) {
      case STATE_MAIN:
         this.handleMenu(action, index, itemId);
         break;
      case STATE_BUY:
         this.handleBuy(action, index, itemId);
         break;
      case STATE_SELL:
         this.handleSell(action, index, itemId);
         break;
      case STATE_CLOSE:
         this.handleIdle(action, index, itemId);
      }

   }

   public void handleIdle(int action, int index, int itemId) {
   }

   public void handleSell(int action, int index, int itemId) {
      // Actions 2 and 3 only move the focus and are handled in the final else. Action 4 lowers a
      // count, 5 raises it, and 1 confirms.
      if(action != 3 && action != 2) {
         if(action == 4) {
            if(index >= 100) {
               int unitPrice;
               if(this.mode == 0) {
                  // Selling pays half the buy price, so a record priced 30 sells for 15.
                  unitPrice = PhysicsEntry.getPhysicWeight(itemId) / 2;
               } else if(this.mode == 4) {
                  unitPrice = PhysicsEntry.getTaskIntField4(itemId) / 2;
               } else {
                  unitPrice = EquipmentRecord.defenseOf(itemId) / 2;
               }
               // Money rises as soon as a count is chosen, and back undoes it using silver.
               FightScreen.hitCount -= unitPrice;
               --this.counts[this.selectedIndex];
               // Below zero wraps to the highest count the player owns, at most 9.
               if(this.counts[this.selectedIndex] < 0) {
                  FightScreen.hitCount += unitPrice;
                  this.counts[this.selectedIndex] = 9;
                  if(this.mode == 0) {
                     // Trace with owned 4 and unitPrice 15, starting from count 0: money goes down
                     // 15, then up 15, the count becomes 9 and is clipped to 4, and money rises by
                     // 60.
                     if(this.counts[this.selectedIndex] > GameMain.roleItems.getEntryCount(itemId)) {
                        this.counts[this.selectedIndex] = GameMain.roleItems.getEntryCount(itemId);
                     }
                  } else if(this.mode == 4) {
                     if(this.counts[this.selectedIndex] > GameMain.roleItems.getItemCount(itemId)) {
                        this.counts[this.selectedIndex] = GameMain.roleItems.getItemCount(itemId);
                     }
                  } else if(this.counts[this.selectedIndex] > GameMain.equipItems.getValue(itemId)) {
                     this.counts[this.selectedIndex] = GameMain.equipItems.getValue(itemId);
                  }

                  FightScreen.hitCount += unitPrice * this.counts[this.selectedIndex];
               }

               this.priceBar.setPair(String.valueOf(FightScreen.hitCount), "0", false);
               this.leftIcon = this.leftIconPressed;
            }
         } else if(action == 5) {
            if(index >= 100) {
               int unitPrice;
               if(this.mode == 0) {
                  unitPrice = PhysicsEntry.getPhysicWeight(itemId) / 2;
               } else if(this.mode == 4) {
                  unitPrice = PhysicsEntry.getTaskIntField4(itemId) / 2;
               } else {
                  unitPrice = EquipmentRecord.defenseOf(itemId) / 2;
               }
               FightScreen.hitCount += unitPrice;
               ++this.counts[this.selectedIndex];
               int maxCount;
               if(this.mode == 0) {
                  maxCount = GameMain.roleItems.getEntryCount(itemId);
               } else if(this.mode == 4) {
                  maxCount = GameMain.roleItems.getItemCount(itemId);
               } else {
                  maxCount = GameMain.equipItems.getValue(itemId);
               }

               // Above the owned count or above 9 wraps back to zero.
               if(this.counts[this.selectedIndex] > maxCount) {
                  this.counts[this.selectedIndex] = maxCount;
                  FightScreen.hitCount -= unitPrice;
                  FightScreen.hitCount -= unitPrice * this.counts[this.selectedIndex];
                  this.counts[this.selectedIndex] = 0;
               }

               // Reached only when more than 9 are owned. From count 9 with unitPrice 15, money
               // falls by 15 and 135, and the count returns to 0.
               if(this.counts[this.selectedIndex] > 9) {
                  FightScreen.hitCount -= unitPrice;
                  FightScreen.hitCount -= unitPrice * 9;
                  this.counts[this.selectedIndex] = 0;
               }

               this.priceBar.setPair(String.valueOf(FightScreen.hitCount), "0", false);
               this.rightIcon = this.rightIconPressed;
            }
         } else if(action == 1) {
            if(index >= 100) {
               // The yes/no prompt with id 20 only appears when at least one count is above zero.
               int anySelected = 0;

               for(int i = 0; i < this.counts.length; ++i) {
                  if(this.counts[i] > 0) {
                     anySelected = 1;
                     break;
                  }
               }

               if(anySelected != 0) {
                  this.dialog = new MenuList();
                  this.dialog.showYesNoDialog(20, "确定出售所选物品吗?");
                  this.dialog.setListener(this);
               }
            } else if(index == 20) {
               this.itemPanel = null;
               this.message = null;

               // counts[i] is paired with sellItemIds[i], sellTaskItemIds[i] or sellEquipIds[i],
               // the arrays openSell filled in row order for the current mode.
               for(int i = 0; i < this.counts.length; ++i) {
                  if(this.counts[i] > 0) {
                     if(this.mode == 0) {
                        GameMain.roleItems.removeEntry(this.sellItemIds[i], this.counts[i]);
                     } else if(this.mode == 4) {
                        GameMain.roleItems.removeItem(this.sellTaskItemIds[i], this.counts[i]);
                     } else {
                        GameMain.equipItems.subtract(this.sellEquipIds[i], this.counts[i]);
                     }
                  }
               }

               this.silver = FightScreen.hitCount;
               // Rebuilds the list from the reduced inventory and zeroes the counts. The success
               // message is created afterwards so it shows over the new panel.
               this.openSell();
               this.dialog = new MenuList();
               this.dialog.showMessage("出售成功");
               this.dialog.setListener(this);
            } else if(index == 21) {
               if(this.dialog != null) {
                  this.dialog.detach();
                  this.dialog = null;
               }
            } else if(index == 30 && this.dialog != null) {
               this.dialog.detach();
               this.dialog = null;
            }
         }
      } else if(index >= 100) {
         // Focus moved onto a row, so the message box shows that record's description.
         this.selectedIndex = index - 100;
         DrawUtil.layoutItems(this.itemPanel, action, this.selectedIndex);
         String description = null;
         if(this.mode == 0) {
            description = PhysicsEntry.getPhysicDescription(itemId);
         } else if(this.mode == 4) {
            description = PhysicsEntry.getTaskField2(itemId);
         } else {
            description = EquipmentRecord.descriptionOf(itemId);
         }

         this.message = description;
      }

   }

   public void handleBuy(int action, int index, int itemId) {
      if(action == 3 || action == 2) {
         if(index >= 100) {
            this.selectedIndex = index - 100;
            DrawUtil.layoutItems(this.itemPanel, action, this.selectedIndex);
            String description = null;
            if(this.mode == 0) {
               description = PhysicsEntry.getPhysicDescription(itemId);
            } else if(this.mode == 4) {
               description = PhysicsEntry.getTaskField2(itemId);
            } else {
               description = EquipmentRecord.descriptionOf(itemId);
            }

            this.message = description;
         }
      } else if(action == 4 || action == 5) {
         if(index >= 100) {
            this.adjustPrice(action, itemId);
         }
      } else if(action == 1) {
         if(index >= 100) {
            // silver holds the total cost here. If it exceeds the money held, a message is shown
            // instead of the confirm prompt.
            if(FightScreen.hitCount - this.silver < 0) {
               this.dialog = new MenuList();
               this.dialog.showMessage("银两不够");
               this.dialog.setListener(this);
            } else {
               int anySelected = 0;

               for(int i = 0; i < this.counts.length; ++i) {
                  if(this.counts[i] > 0) {
                     anySelected = 1;
                     break;
                  }
               }

               if(anySelected != 0) {
                  this.dialog = new MenuList();
                  this.dialog.showYesNoDialog(20, "确定购买所选物品吗?");
                  this.dialog.setListener(this);
               }
            }
         } else if(index == 20) {
            this.itemPanel = null;
            this.message = null;

            for(int i = 0; i < this.counts.length; ++i) {
               if(this.counts[i] > 0) {
                  if(this.mode == 0) {
                     GameMain.roleItems.addEntry(this.itemIds[i], this.counts[i]);
                  } else if(this.mode == 4) {
                     GameMain.roleItems.addItem(this.taskItemIds[i], this.counts[i]);
                  } else {
                     GameMain.equipItems.add(this.equipIds[i], this.counts[i]);
                  }
               }
            }

            FightScreen.hitCount -= this.silver;
            // Resets silver and the counts to zero and rebuilds the panel, so the owned counts
            // shown include the new items.
            this.openBuy();
            this.dialog = new MenuList();
            this.dialog.showMessage("购买成功");
            this.dialog.setListener(this);
         } else if(index == 21) {
            if(this.dialog != null) {
               this.dialog.detach();
               this.dialog = null;
            }
         } else if(index == 30) {
            if(this.dialog != null) {
               this.dialog.detach();
               this.dialog = null;
            }
         } else if(index == 50) {
            // Index 50 is ignored, and index 51 only clears the dialog field.
            ;
         } else if(index == 51) {
            this.dialog = null;
         }
      }

   }

   // Changes the chosen count by one, wrapping between 0 and 9, and updates the total cost.
   public void adjustPrice(int action, int itemId) {
      int price = 0;
      if(this.mode == 0) {
         price = PhysicsEntry.getPhysicWeight(itemId);
      } else if(this.mode == 4) {
         price = PhysicsEntry.getTaskIntField4(itemId);
      } else {
         price = EquipmentRecord.defenseOf(itemId);
      }

      if(action == 4) {
         this.silver -= price;
         --this.counts[this.selectedIndex];
         if(this.counts[this.selectedIndex] < 0) {
            this.silver += price;
            this.counts[this.selectedIndex] = 9;
            this.silver += price * 9;
         }

         // The money shown stays unchanged while choosing, because it is only charged on confirm.
         this.priceBar.setPair(String.valueOf(FightScreen.hitCount), String.valueOf(this.silver), true);
         this.leftIcon = this.leftIconPressed;
      } else if(action == 5) {
         this.silver += price;
         ++this.counts[this.selectedIndex];
         if(this.counts[this.selectedIndex] > 9) {
            this.silver -= price;
            this.counts[this.selectedIndex] = 0;
            this.silver -= price * 9;
         }

         this.priceBar.setPair(String.valueOf(FightScreen.hitCount), String.valueOf(this.silver), true);
         this.rightIcon = this.rightIconPressed;
      }

   }

   public void handleMenu(int action, int index, int itemId) {
      // Only confirm does anything here. Row 0 opens buying, row 1 opens selling and row 2 closes
      // the shop.
      if(action == 1) {
         if(index == 0) {
            this.openBuy();
         } else if(index == 1) {
            this.openSell();
         } else if(index == 2) {
            this.exit();
         }
      }

   }

   public void exit() {
      // Teardown happens in the next update, which handles STATE_CLOSE.
      this.itemPanel = null;
      this.state = STATE_CLOSE;
   }

   public void openSell() {
      this.selectedIndex = 0;
      this.silver = 0;
      // Snapshot of the money, restored if the player backs out without confirming.
      this.silver = FightScreen.hitCount;
      this.itemPanel = new MenuList();
      int[] shownCounts = new int[0];
      int[] ownedCounts = new int[0];
      this.sellItemIds = new int[0];
      this.sellEquipIds = new int[0];
      this.sellTaskItemIds = new int[0];
      int[] ids;
      if(this.mode == 0) {
         ids = GameMain.roleItems.getIds();
         ownedCounts = GameMain.roleItems.getCounts();

         for(int i = 0; i < ids.length; ++i) {
            // In mode 0, records whose duration field is 3 are not offered for sale.
            if(PhysicsEntry.getPhysicDuration(ids[i]) != 3) {
               this.sellItemIds = DrawUtil.expandArray(this.sellItemIds, 1);
               this.sellItemIds[this.sellItemIds.length - 1] = ids[i];
               shownCounts = DrawUtil.expandArray(shownCounts, 1);
               shownCounts[shownCounts.length - 1] = ownedCounts[i];
            }
         }

         ids = this.sellItemIds;
      } else if(this.mode == 4) {
         ids = GameMain.roleItems.getItemIds();
         ownedCounts = GameMain.roleItems.getItemCounts();
         // Task items are listed as owned, with no filter.
         this.sellTaskItemIds = ids;
         shownCounts = ownedCounts;
         ids = this.sellTaskItemIds;
      } else {
         ids = GameMain.equipItems.getKeys();
         ownedCounts = GameMain.equipItems.getValues();

         for(int i = 0; i < ids.length; ++i) {
            if(this.mode == 1) {
               // Mode 1 keeps type 0 equipment whose attack field is not 7. Mode 3 keeps any
               // equipment whose attack field is not 7. Mode 2 keeps any non-zero type.
               if(EquipmentRecord.typeOf(ids[i]) == 0 && EquipmentRecord.attackOf(ids[i]) != 7) {
                  this.sellEquipIds = DrawUtil.expandArray(this.sellEquipIds, 1);
                  this.sellEquipIds[this.sellEquipIds.length - 1] = ids[i];
                  shownCounts = DrawUtil.expandArray(shownCounts, 1);
                  shownCounts[shownCounts.length - 1] = ownedCounts[i];
               }
            } else if(this.mode == 2) {
               if(EquipmentRecord.typeOf(ids[i]) != 0) {
                  this.sellEquipIds = DrawUtil.expandArray(this.sellEquipIds, 1);
                  this.sellEquipIds[this.sellEquipIds.length - 1] = ids[i];
                  shownCounts = DrawUtil.expandArray(shownCounts, 1);
                  shownCounts[shownCounts.length - 1] = ownedCounts[i];
               }
            } else if(this.mode == 3 && EquipmentRecord.attackOf(ids[i]) != 7) {
               this.sellEquipIds = DrawUtil.expandArray(this.sellEquipIds, 1);
               this.sellEquipIds[this.sellEquipIds.length - 1] = ids[i];
               shownCounts = DrawUtil.expandArray(shownCounts, 1);
               shownCounts[shownCounts.length - 1] = ownedCounts[i];
            }
         }

         ids = this.sellEquipIds;
      }

      this.itemPanel.addNumberRows(this.mode, ids, shownCounts, 2);
      this.itemPanel.setListener(this);
      this.itemPanel.setMode(1);
      // Sized from the rows the panel actually created, so counts[i] stays paired with the i-th
      // sell id.
      this.counts = new int[this.itemPanel.childCount()];
      this.priceBar.setPair(String.valueOf(FightScreen.hitCount), "0", false);
      String description;
      // With no rows, the message box shows an empty-list notice instead of a description: one
      // wording for the equipment modes and another for the item modes.
      if(this.counts.length > 0) {
         description = null;
         if(this.mode == 0) {
            description = PhysicsEntry.getPhysicDescription(ids[0]);
         } else if(this.mode == 4) {
            description = PhysicsEntry.getTaskField2(ids[0]);
         } else {
            description = EquipmentRecord.descriptionOf(ids[0]);
         }

         this.message = description;
      } else if(this.mode != 0 && this.mode != 4) {
         this.message = "没有装备";
      } else {
         this.message = "没有物品";
      }

      this.leftIcon = this.leftIconIdle;
      this.rightIcon = this.rightIconIdle;
      this.state = STATE_SELL;
   }

   public void openBuy() {
      this.busy = false;
      this.selectedIndex = 0;
      this.silver = 0;
      String description = null;
      int[] ownedCounts = new int[0];
      int[] ids;
      // Each row shows how many of that id are already owned, beside the quantity being bought.
      if(this.mode == 0) {
         ids = this.itemIds;

         for(int i = 0; i < ids.length; ++i) {
            ownedCounts = DrawUtil.expandArray(ownedCounts, 1);
            ownedCounts[ownedCounts.length - 1] = GameMain.roleItems.getEntryCount(ids[i]);
         }
      } else if(this.mode == 4) {
         ids = this.taskItemIds;

         for(int i = 0; i < ids.length; ++i) {
            ownedCounts = DrawUtil.expandArray(ownedCounts, 1);
            ownedCounts[ownedCounts.length - 1] = GameMain.roleItems.getItemCount(ids[i]);
         }
      } else {
         ids = this.equipIds;

         for(int i = 0; i < ids.length; ++i) {
            ownedCounts = DrawUtil.expandArray(ownedCounts, 1);
            ownedCounts[ownedCounts.length - 1] = GameMain.equipItems.getValue(ids[i]);
         }
      }

      this.itemPanel = new MenuList();
      this.itemPanel.addNumberRows(this.mode, ids, ownedCounts, 1);
      this.itemPanel.setListener(this);
      this.itemPanel.setMode(1);
      this.counts = new int[this.itemPanel.childCount()];
      this.priceBar.setPair(String.valueOf(FightScreen.hitCount), String.valueOf(this.silver), true);
      description = null;
      // Shows the first row's description, matching selectedIndex 0.
      if(this.mode == 0) {
         description = PhysicsEntry.getPhysicDescription(ids[0]);
      } else if(this.mode == 4) {
         description = PhysicsEntry.getTaskField2(ids[0]);
      } else {
         description = EquipmentRecord.descriptionOf(ids[0]);
      }

      this.message = description;
      this.leftIcon = this.leftIconIdle;
      this.rightIcon = this.rightIconIdle;
      this.state = STATE_BUY;
   }

   /**
    * The script runner is resumed and released when the shop closes.
    */
   public void setListener(ScriptRunner listener) {
      this.listener = listener;
   }

   /**
    * Shared teardown for back on the main menu and STATE_CLOSE. It also closes the cached record
    * store, which the record reads in loadItemList go through.
    */
   public void leave() {
      if(this.itemPanel != null) {
         this.itemPanel.detach();
         this.itemPanel = null;
      }

      if(this.dialog != null) {
         this.dialog.detach();
         this.dialog = null;
      }

      RecordUtil.closeCachedStore();
      this.message = null;
      this.state = STATE_MAIN;
      // The arrow images are released here, so enter must run again before the next trade screen.
      this.clearIcons();
   }

   public void clearIcons() {
      this.leftIconIdle = null;
      this.leftIconPressed = null;
      this.rightIconIdle = null;
      this.rightIconPressed = null;
   }
}
