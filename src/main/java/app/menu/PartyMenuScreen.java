/*
 * Runs the party menu as a state machine held in state. A title list slides in, and confirming one
 * of its entries opens one of six sub-screens: member details, equipment, skills, items, tasks or
 * system (save, load and settings). The owner drives it through update(), which reads keys for the
 * active state, and render(), which draws that state. Widget callbacks arrive through onEvent and
 * are routed by the same state. The sub-screens share itemList, popupMenu, infoText and the
 * selectedMember, selectedItem and selectedId fields, and each screen gives these fields its own
 * meaning. Call reset() before the first update or render, because mainMenu is created lazily by
 * resetState. The back key returns a sub-screen to the title through resetState, and closing the
 * whole menu goes through finishDialogue followed by releaseState.
 */
package app.menu;

import RenroNex.DataPair;
import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import RenroNex.GameImage;
import RenroNex.GameUtils;
import app.battle.BattleScreen;
import app.gamedb.EquipmentRecord;
import app.gamedb.FightScreen;
import app.gamedb.LevelScene;
import app.gamedb.PhysicsEntry;
import app.menu2.InfoPanel;
import app.menu2.MenuList;
import app.task.TaskItem;
import ui.WindowSkin;
import widget.Callback;

/**
 * Each list and popup created here names this object as its listener, so every widget event comes
 * back to onEvent. Such an event is handled by whichever sub-screen is active when it fires, not
 * by the screen that built the widget.
 */
public class PartyMenuScreen implements Callback
{
    /**
     * The state codes run 0 to 6. render, update and onEvent each switch on them, so a new
     * sub-screen needs a case in all three and an enter method that sets state.
     */
    public static final int STATE_TITLE            = 0;
    public static final int STATE_MEMBER_LIST      = 1;
    public static final int STATE_EQUIP            = 2;
    public static final int STATE_SKILLS           = 3;
    public static final int STATE_ITEMS            = 4;
    public static final int STATE_TASKS            = 5;
    public static final int STATE_SYSTEM           = 6;
    private int             state;
    /**
     * Has two meanings. On the member, equip and skills screens it indexes party. On the items and
     * system screens it holds the active tab, 0 to 2, taken from the tab event's id.
     */
    private int             selectedMember;
    /**
     * On the equip screen this is the equipment slot being changed, taken from a slot row id minus
     * 10. On the system screen it is the save slot under the cursor, also id minus 10.
     */
    private int             selectedItem;
    /**
     * Holds the item id picked on the items screen and the skill id picked on the skills screen.
     * On the equip screen it holds the getId() of the member shown, so a tab event for that same
     * member is ignored.
     */
    private int             selectedId;
    private MenuList      mainMenu;
    /**
     * This is the per-frame horizontal step of the title slide. It counts down from 18 while the
     * menu slides in, and after a close key it counts below zero so the menu slides back out.
     */
    private int             slideStep;
    /**
     * Set when a close key is pressed on the settled title. While it is true, updateTitle skips
     * normal input and slides the menu out until the menu is closed.
     */
    private boolean         holdActive;
    private MenuList      memberList;
    private MenuList      itemList;
    private MenuList      popupMenu;
    private InfoPanel       memberRows;
    private InfoPanel       statRows;
    private InfoPanel       spareRows;
    /**
     * Description shown in the bottom info strip. null means there is nothing to draw. renderItems
     * and renderSkills place it with infoX, infoY and infoWidth, while renderEquip uses its own
     * fixed box at 24, 254 with width 192.
     */
    String                  infoText;
    int                     infoX         = 23;
    int                     infoY         = 253;
    int                     infoWidth     = 194;
    /**
     * Built once in the constructor. enterMemberList assigns it to memberRows, so the member
     * screen reuses one panel across visits.
     */
    private InfoPanel       memberRowsTop;
    /**
     * Shared list of equipment slots. enterEquip, member tab events and every finished equip
     * action restyle it with applyItemStyle for the member on screen and put it back into
     * itemList.
     */
    private MenuList      equipList;
    /**
     * Shared list of save slots used by system tabs 0 and 1. It is refilled from saveManager on
     * entry and on each switch between those tabs, so it reflects new saves.
     */
    private MenuList      slotList;
    /**
     * Cleared by reset(). When it is true, back on the system or tasks screen, and key 7 on the
     * tasks screen, closes the whole menu with finishDialogue and releaseState instead of going
     * back to the title.
     */
    public boolean          returnToField;
    GameImage               soundIcon;
    GameImage               soundBar;
    WindowSkin              statLabel;
    WindowSkin              titleLabel;
    DataPair                portraitA;
    DataPair                portraitB;
    DataPair                portraitC;
    /**
     * True only while the volume slider popup is open, which id 20 starts. updateSystem then turns
     * left and right into volume changes, and renderSystem draws the bar.
     */
    private boolean         quantityMode;
    /**
     * Has two meanings. On the equip screen, true means itemList holds the replacement choices for
     * slot selectedItem. On the tasks screen, true means the detail view of selectedDetail is
     * shown instead of the task list.
     */
    private boolean         equipMode;
    /**
     * Selects the page of the task detail view: 0 shows NPC, requirement, progress and reward, and
     * 1 shows the description. Only enterTasks resets it, so a newly opened detail keeps the last
     * page used.
     */
    private int             equipTab;
    /**
     * A one-line message on the items screen. While it is set, updateItems only waits for OK or
     * back to clear it, and nothing else takes input.
     */
    public MenuList       messagePopup;
    /**
     * The task whose details are shown. handleTaskEvent sets it from taskSystem.findTask when a
     * task row is confirmed.
     */
    public TaskItem         selectedDetail;
    /**
     * enterSystem sets it to false. Once it is true, update() stops passing input to updateSystem.
     */
    public boolean          finished;
    GameImage               nameImage;
    GameImage               classIconA;
    GameImage               classIconB;
    GameImage               classIconC;
    /**
     * Read at construction and read again in reset(), so changes to the party between openings of
     * the menu show up.
     */
    private FightScreen[]   party         = GameMain.getInstance2().getRoles();

    /**
     * Builds the lists that outlive one visit. memberRowsTop and equipList start from party[0], so
     * party must have at least one member at this point. mainMenu is not built here, so reset() or
     * resetState() must run before update or render touches it.
     */
    public PartyMenuScreen()
    {
        this.memberRowsTop = new InfoPanel();
        this.memberRowsTop.populateStats(this.party[0]);
        // equipList and slotList are built once and reused. equipList starts on member 0 and is
        // restyled for whichever member is shown.
        this.equipList = new MenuList();
        this.equipList.showItemDetail(this.party[0]);
        this.equipList.setListener(this);
        this.slotList = new MenuList();
        this.slotList.addLabelRows(GameMain.saveManager, 74);
        this.slotList.setListener(this);
        this.statLabel = new WindowSkin(GameMain.frameSmallAlt);
        this.titleLabel = new WindowSkin(GameMain.frameLarge);
    }

    /**
     * Prepares a new opening of the menu. resetState runs before focusAt(0) because it creates
     * mainMenu if it is missing, and setting slideStep to 18 starts the slide-in that updateTitle
     * plays.
     */
    public void reset()
    {
        this.returnToField = false;
        this.party = GameMain.getInstance2().getRoles();
        this.holdActive = false;
        this.slideStep = 18;
        this.resetState();
        // mainMenu cannot be null here, because resetState has just created it if it was missing.
        this.mainMenu.focusAt(0);
        this.state = 0;
    }

    /**
     * Returns to the title screen without tearing down the sub-screen. The lists of the previous
     * screen stay in their fields until an enter method replaces them or releaseState drops them.
     * mainMenu is created only once and then reused for later visits.
     */
    public void resetState()
    {
        this.selectedMember = 0;
        this.selectedItem = 0;
        this.selectedId = 0;
        if (this.mainMenu == null)
        {
            this.mainMenu = new MenuList();
            this.mainMenu.showPlayerSlots();
            this.mainMenu.setListener(this);
        }
        this.infoText = null;
        this.state = 0;
    }

    public void render(GameGraphics gfx)
    {
        // Each case draws a complete frame for its state. All the sub-screen renderers except
        // renderTitle start with drawBackground.
        switch (this.state)
        {
        case STATE_TITLE:
            this.renderTitle(gfx);
            break;

        case STATE_MEMBER_LIST:
            this.renderMemberList(gfx);
            break;

        case STATE_EQUIP:
            this.renderEquip(gfx);
            break;

        case STATE_SKILLS:
            this.renderSkills(gfx);
            break;

        case STATE_ITEMS:
            this.renderItems(gfx);
            break;

        case STATE_TASKS:
            this.renderTasks(gfx);
            break;

        case STATE_SYSTEM:
            this.renderSystem(gfx);
            if (this.finished)
            {
            }
        }
    }

    /**
     * Draws the task screen in one of two modes. In list mode, equipMode is false and the task
     * list is drawn with scroll arrows. In detail mode, equipMode is true and selectedDetail is
     * drawn on page equipTab. The labels come from the fontZi3 strip. A 56 by 13 clip shows one
     * 13-pixel row of the strip, and drawing the image k times 13 pixels higher picks row k.
     */
    public void renderTasks(GameGraphics gfx)
    {
        this.drawBackground(gfx);
        GameMain.getInstance2();
        gfx.drawImage(GameMain.buttonCancel,
                GameCanvas.getScreenWidth() - 6,
                GameCanvas.getScreenHeight() - 10,
                8 | 32);
        if (this.equipMode)
        {
            this.titleLabel.render(gfx, 20, 30, 200, 33);
            GameMain.frameLarge.render(gfx, 20, 70, 200, 220);
            int labelWidth = 56;
            int labelHeight = 13;
            if (this.equipTab == 0)
            {
                gfx.setColor(-3538956);
                gfx.drawString(this.selectedDetail.getName(),
                        GameCanvas.getScreenWidth() / 2,
                        35,
                        17);
                // The label column starts at x 28, and the values start 5 pixels after the
                // 56-pixel label at 89. The rows run downward from the NPC line at y 93, each 23
                // pixels below the end of the row above.
                int labelX = 28;
                int textX = 33 + labelWidth;
                int npcY = 93;
                gfx.setColor(-9371679);
                gfx.drawString(this.selectedDetail.getNpc(),
                        textX,
                        npcY,
                        0);
                int requirementY = npcY + 23;
                DrawUtil.drawWrappedText(gfx,
                        this.selectedDetail.getRequirement(),
                        textX,
                        requirementY,
                        128,
                        0);
                // lineCount is a static left by the drawWrappedText call just before, so this line
                // must stay right after it. For example, a requirement wrapped into 3 lines with a
                // font height of 16 gives textEndY = 116 + 2*16 = 148.
                int textEndY = requirementY + (DrawUtil.lineCount - 1)
                        * GameMain.defaultFont.getHeight();
                int progressY = textEndY;
                // Progress comes from the aims when there are any, and otherwise from held count
                // over required count. When the task has neither, the progress row is skipped,
                // progressY stays at textEndY and the reward comes 23 pixels below the requirement
                // text.
                int[] aims = this.selectedDetail.getAims();
                if (aims.length != 0)
                {
                    progressY = textEndY + 23;
                    int doneCount = 0;
                    for (int index = 0; index < aims.length; ++index)
                    {
                        // Each aim packs two numbers as value/100 and value%100, so 1203 becomes
                        // 12 and 3. An aim counts as done when heldCountOf returns a positive value.
                        if (TaskItem.heldCountOf(aims[index] / 100, aims[index] % 100) > 0)
                        {
                            ++doneCount;
                        }
                    }
                    gfx.drawString("" + doneCount + "/" + aims.length,
                            textX,
                            progressY,
                            0);
                }
                else if (this.selectedDetail.getCount() != 0)
                {
                    progressY = textEndY + 23;
                    gfx.drawString("" + this.selectedDetail.getHeldCount() + "/"
                            + this.selectedDetail.getCount(),
                            textX,
                            progressY,
                            0);
                }
                // Continuing the example, progress drawn at 148 + 23 = 171 puts the reward at 194.
                // Without a progress row the reward would sit at 171.
                int rewardY = progressY + 23;
                gfx.drawString(this.selectedDetail.getReward(),
                        textX,
                        rewardY,
                        0);
                // The labels are drawn after all the values and each uses its own clip. Strip rows
                // 0, 2, 3 and 4 label the NPC, requirement, progress and reward lines. resetClip
                // must follow so later drawing is not confined to the last label.
                gfx.setClip(labelX, npcY, labelWidth, labelHeight);
                gfx.drawImage(GameMain.fontZi3, labelX, npcY, 0);
                gfx.setClip(labelX, requirementY, labelWidth, labelHeight);
                gfx.drawImage(GameMain.fontZi3, labelX, requirementY - 2 * labelHeight, 0);
                if (aims.length != 0 || this.selectedDetail.getCount() != 0)
                {
                    gfx.setClip(labelX, progressY, labelWidth, labelHeight);
                    gfx.drawImage(GameMain.fontZi3, labelX, progressY - 3 * labelHeight, 0);
                }
                gfx.setClip(labelX, rewardY, labelWidth, labelHeight);
                gfx.drawImage(GameMain.fontZi3, labelX, rewardY - 4 * labelHeight, 0);
                gfx.resetClip();
                GameMain.arrowRight.nextFrame();
                // The arrow shows which side page 1 lies on. Page 1 shows the left arrow instead,
                // matching the left and right keys that updateTasks maps to pages 0 and 1.
                GameMain.arrowRight.draw(gfx, GameCanvas.getScreenWidth() - 11, GameCanvas.getScreenHeight() / 2);
            }
            else
            {
                // The title label of page 1 is row 5 of the same strip, centred at the top of the
                // screen.
                gfx.setClip(GameCanvas.getScreenWidth() / 2 - labelWidth / 2,
                        38,
                        labelWidth,
                        labelHeight);
                gfx.drawImage(GameMain.fontZi3,
                        GameCanvas.getScreenWidth() / 2,
                        38 - 5 * labelHeight,
                        17);
                gfx.resetClip();
                gfx.setColor(-9371679);
                DrawUtil.drawWrappedText(gfx,
                        this.selectedDetail.getDescription(),
                        31,
                        84,
                        180,
                        0);
                GameMain.arrowLeft.nextFrame();
                GameMain.arrowLeft.draw(gfx, 11, GameCanvas.getScreenHeight() / 2);
            }
        }
        else
        {
            // Eight background frames are drawn at fixed row spacing whatever the number of
            // entries. The first frame sits 32 pixels above the list's start y.
            for (int row = 0; row < 8; ++row)
            {
                GameMain.frameSmall.render(gfx,
                        20, this.itemList.getStartY() - 32 + row * this.itemList.getRowSpacing(),
                        200,
                        GameUtils.fontHeight + 4);
            }
            if (this.itemList != null)
            {
                // The up arrow shows while entry 1 is disabled and the down arrow while the last
                // entry is, at fixed heights 27 and 276.
                if (this.itemList.childCount() > 1)
                {
                    if (!this.itemList.childAt(1).isEnabled())
                    {
                        GameMain.getInstance2();
                        gfx.drawImage(GameMain.buttonUp,
                                GameCanvas.getScreenWidth() / 2 - 8,
                                27,
                                0);
                    }
                    if (!this.itemList.childAt(this.itemList.childCount() - 1).isEnabled())
                    {
                        GameMain.getInstance2();
                        gfx.drawImage(GameMain.buttonDown,
                                GameCanvas.getScreenWidth() / 2 - 8,
                                276,
                                0);
                    }
                }
                this.itemList.paint(gfx);
            }
            if (this.popupMenu != null)
            {
                this.popupMenu.paint(gfx);
            }
            gfx.drawImage(GameMain.buttonOk,
                    6,
                    GameCanvas.getScreenHeight() - 10,
                    4 | 32);
        }
    }

    /**
     * Draws the system screen. It draws tab frames behind memberList, then the save-slot boxes on
     * tabs 0 and 1 or one large frame on tab 2, then the lists and any popup. When quantityMode is
     * on, it also draws the volume slider over the popup.
     */
    public void renderSystem(GameGraphics gfx)
    {
        this.drawBackground(gfx);
        // Each tab gets a 62 by 20 frame set 18 pixels left of and 3 pixels above its entry's
        // offset, so the frames move with the widgets.
        for (int index = 0; index < this.memberList.childCount(); ++index)
        {
            GameMain.frameSmall.render(gfx,
                    this.memberList.childAt(index).getOffsetX() - 18,
                    this.memberList.childAt(index).getOffsetY() - 3,
                    62,
                    20);
        }
        // Tabs 0 and 1 are the save and load slot views, and selectedMember 2 is the four-button
        // settings tab.
        if (this.selectedMember != 2)
        {
            // There are three slot boxes, each 75 pixels tall and 82 apart, at y 56, 138 and 220.
            // The box at selectedItem is filled with a second colour. The name drawn in a slot is
            // the current name of party[0].
            int slotCount = 3;
            for (int slot = 0; slot < slotCount; ++slot)
            {
                int fillColor = -7644068;
                if (this.selectedItem == slot)
                {
                    fillColor = -204148;
                }
                gfx.setColor(fillColor);
                gfx.fillRect(20, 56 + 82 * slot, 200, 75);
                gfx.setColor(-11986132);
                gfx.drawRect(20, 56 + 82 * slot, 200, 75);
                // Blank slot text marks an empty slot, so no portrait or name is drawn. Tabs 0 and
                // 1 need at least three entries in itemList and portraitA loaded, which enterSystem
                // does.
                if (!this.itemList.childAt(slot).getText().trim().equals(""))
                {
                    this.portraitA.draw(gfx, 50, this.itemList.childAt(slot).getOffsetY() + 30);
                    gfx.setColor(-461387);
                    if (this.itemList.getFocus().equals(this.itemList.childAt(slot)))
                    {
                        gfx.setColor(-16372414);
                    }
                    gfx.drawString(this.party[0].getName(), 40, this.itemList.childAt(slot).getOffsetY() + 35, 0);
                }
            }
        }
        else
        {
            GameMain.frameLarge.render(gfx, 20, 56, 200, 240);
        }
        this.memberList.paint(gfx);
        this.itemList.paint(gfx);
        if (this.popupMenu != null)
        {
            this.popupMenu.paint(gfx);
            // The slider is drawn piecewise from soundIcon through clips. A 7-pixel left cap is
            // followed by twelve 5-pixel middle pieces and a 2-pixel right cap, which together
            // cover x 75 to 144.
            if (this.quantityMode)
            {
                int barX = 75;
                int barY = 140;
                gfx.setClip(barX, barY, 7, 12);
                gfx.drawImage(this.soundIcon, barX, barY, 0);
                for (int segment = 0; segment < 12; ++segment)
                {
                    // Each middle piece draws the icon 2 pixels left of its clip, so every piece
                    // repeats image columns 2 to 6. Segment 0 covers x 82 to 87 and segment 11
                    // covers x 137 to 142.
                    gfx.setClip(barX + 7 + 5 * segment, barY, 5, 12);
                    gfx.drawImage(this.soundIcon,
                            barX + 5 + 5 * segment,
                            barY,
                            0);
                }
                // The icon is drawn at 135 and clipped to 142 to 144, so this shows image columns
                // 7 and 8 as the right cap.
                gfx.setClip(142, barY, 2, 12);
                gfx.drawImage(this.soundIcon, 135, barY, 0);
                // The fill width is scaled from volume 0 to 100 onto 65 pixels. For example,
                // volume 40 gives 40*65/100 = 26 pixels and volume 100 gives 65. The eight bar
                // images span 72 pixels, and the clip trims them to the fill.
                gfx.setClip(barX + 2, barY, GameMain.soundVolume * 65 / 100, 12);
                for (int segment = 0; segment < 8; ++segment)
                {
                    gfx.drawImage(this.soundBar,
                            barX + 2 + 9 * segment,
                            barY + 1,
                            0);
                }
                // The digits end at x 160, so the number keeps its right edge fixed as the volume
                // goes from one digit to three.
                DrawUtil.drawDigitsRight(GameMain.numberImage,
                        gfx,
                        String.valueOf(GameMain.soundVolume),
                        160,
                        barY + 1,
                        7, 9);
            }
        }
        gfx.drawImage(GameMain.buttonOk,
                6,
                GameCanvas.getScreenHeight() - 10,
                4 | 32);
        GameMain.getInstance2();
        gfx.drawImage(GameMain.buttonCancel,
                GameCanvas.getScreenWidth() - 6,
                GameCanvas.getScreenHeight() - 10,
                8 | 32);
    }

    /**
     * Draws the item screen: category tabs, the item list with scroll arrows, and the scrolling
     * description. When a target popup is open, it also draws what each member would receive from
     * the chosen item.
     */
    public void renderItems(GameGraphics gfx)
    {
        this.drawBackground(gfx);
        this.titleLabel.render(gfx, 20, 56, 200, 180);
        GameMain.frameLarge.render(gfx, 20, 250, 200, 60);
        for (int index = 0; index < this.memberList.childCount(); ++index)
        {
            GameMain.frameSmall.render(gfx,
                    this.memberList.childAt(index).getOffsetX() - 18,
                    this.memberList.childAt(index).getOffsetY() - 3,
                    62,
                    20);
        }
        this.memberList.paint(gfx);
        if (this.itemList != null)
        {
            if (this.itemList.childCount() > 0)
            {
                if (!this.itemList.childAt(0).isEnabled())
                {
                    GameMain.getInstance2();
                    gfx.drawImage(GameMain.buttonUp,
                            GameCanvas.getScreenWidth() / 2 - 8,
                            48,
                            0);
                }
                if (!this.itemList.childAt(this.itemList.childCount() - 1).isEnabled())
                {
                    GameMain.getInstance2();
                    gfx.drawImage(GameMain.buttonDown,
                            GameCanvas.getScreenWidth() / 2 - 8,
                            238,
                            0);
                }
            }
            this.itemList.paint(gfx);
            DrawUtil.drawScrollingText(gfx,
                    this.infoText,
                    this.infoX,
                    this.infoY,
                    this.infoWidth,
                    0,
                    2,
                    -1);
        }
        if (this.popupMenu != null)
        {
            this.popupMenu.paint(gfx);
            // Items whose getPhysicDuration is 3 show each member's remaining uses. All other
            // items show the HP and MP bars from drawPartyStatus.
            if (PhysicsEntry.getPhysicDuration(this.selectedId) != 3)
            {
                this.drawPartyStatus(gfx);
            }
            else
            {
                // each member shows how many uses are left instead of the HP/MP bars
                for (int member = 0; member < this.party.length; ++member)
                {
                    int portraitX = 50;
                    int portraitY = 110;
                    // The portrait is chosen by member kind, id % 100, and loaded the first time
                    // it is needed. A member whose kind matches none of the three gets text but no
                    // portrait. The rows are 60 pixels apart.
                    if (this.party[member].getId() % 100 == FightScreen.KIND_HP)
                    {
                        if (this.portraitA == null)
                        {
                            this.portraitA = new DataPair("/syspic/zhujue1.sprite",
                                    "/syspic/zhujue1.png", null, null);
                        }
                        this.portraitA.draw(gfx, portraitX, portraitY + 60 * member);
                    }
                    else if (this.party[member].getId() % 100 == FightScreen.KIND_ATK)
                    {
                        if (this.portraitB == null)
                        {
                            this.portraitB = new DataPair("/npcpic/b.sprite",
                                    "/npcpic/zxt.png", null, null);
                        }
                        this.portraitB.draw(gfx, portraitX, portraitY + 60 * member);
                    }
                    else if (this.party[member].getId() % 100 == FightScreen.KIND_DEF)
                    {
                        if (this.portraitC == null)
                        {
                            this.portraitC = new DataPair("/npcpic/b.sprite",
                                    "/npcpic/zlj.png", null, null);
                        }
                        this.portraitC.draw(gfx, portraitX, portraitY + 60 * member);
                    }
                    gfx.setColor(-461387);
                    // The popup rows are built from party by addEntries, so child member is the
                    // row for party[member]. The text of the row under the popup's focus is drawn
                    // in the highlight colour.
                    if (this.popupMenu.getFocus().equals(this.popupMenu.childAt(member)))
                    {
                        gfx.setColor(-16372414);
                    }
                    gfx.drawString("剩余", 120, 70 + 60 * member, 0);
                    gfx.drawString("" + this.party[member].getRemainingUses() + "次",
                            120,
                            90 + 60 * member,
                            0);
                }
            }
        }
        if (this.messagePopup != null)
        {
            this.messagePopup.paint(gfx);
        }
        gfx.drawImage(GameMain.buttonOk,
                6,
                GameCanvas.getScreenHeight() - 10,
                4 | 32);
        GameMain.getInstance2();
        gfx.drawImage(GameMain.buttonCancel,
                GameCanvas.getScreenWidth() - 6,
                GameCanvas.getScreenHeight() - 10,
                8 | 32);
    }

    /**
     * Draws the skills screen: the class icon and switch arrows, the stat panel with the member
     * name from a strip image, the skill list with scroll arrows and its description. While a
     * target popup is open, it also draws the party's HP and MP bars.
     */
    public void renderSkills(GameGraphics gfx)
    {
        this.drawBackground(gfx);
        this.drawMemberIcon(gfx);
        this.titleLabel.render(gfx, 20, 125, 200, 120);
        GameMain.frameLarge.render(gfx, 20, 250, 200, 60);
        this.memberList.paint(gfx);
        for (int row = 0; row < this.statRows.getItemCount(); ++row)
        {
            // Each InfoPanel item gives its x through getTextX() and its y through getTextY(). The
            // label frame sits 10 pixels left and 3 pixels up from that point.
            int rowX = this.statRows.getItem(row).getTextX() - 10;
            int rowY = this.statRows.getItem(row).getTextY() - 3;
            this.statLabel.render(gfx, rowX, rowY, 103, 20);
        }
        if (this.nameImage == null)
        {
            this.nameImage = GameUtils.loadImage("/menu/name.png");
        }
        // nameImage holds one 13-pixel name per party index. Under a 37 by 13 clip, drawing it
        // 13*selectedMember pixels higher shows the name for that index, so selectedMember 2 draws
        // the strip 26 pixels up. This relies on party index, not member kind.
        int nameX = this.statRows.getItem(0).getTextX() - 10;
        int nameY = this.statRows.getItem(0).getTextY() - 4;
        gfx.setClip(nameX + 55, nameY + 4, 37, 13);
        gfx.drawImage(this.nameImage, nameX + 55, nameY + 4 - 13 * this.selectedMember, 0);
        this.statRows.draw(gfx);
        if (this.itemList != null)
        {
            if (this.itemList.childCount() > 0)
            {
                if (!this.itemList.childAt(0).isEnabled())
                {
                    GameMain.getInstance2();
                    gfx.drawImage(GameMain.buttonUp,
                            GameCanvas.getScreenWidth() / 2 - 8,
                            118,
                            0);
                }
                if (!this.itemList.childAt(this.itemList.childCount() - 1).isEnabled())
                {
                    GameMain.getInstance2();
                    gfx.drawImage(GameMain.buttonDown,
                            GameCanvas.getScreenWidth() / 2 - 8,
                            245,
                            0);
                }
            }
            this.itemList.paint(gfx);
            DrawUtil.drawScrollingText(gfx,
                    this.infoText,
                    this.infoX,
                    this.infoY,
                    this.infoWidth,
                    0,
                    2,
                    -1);
        }
        if (this.popupMenu != null)
        {
            this.popupMenu.paint(gfx);
            this.drawPartyStatus(gfx);
        }
        gfx.drawImage(GameMain.buttonOk,
                6,
                GameCanvas.getScreenHeight() - 10,
                4 | 32);
        GameMain.getInstance2();
        gfx.drawImage(GameMain.buttonCancel,
                GameCanvas.getScreenWidth() - 6,
                GameCanvas.getScreenHeight() - 10,
                8 | 32);
    }

    /**
     * Draws the class icon for party[selectedMember], chosen by id % 100. Each of the three icons
     * is loaded once and kept until releaseState.
     */
    public void drawMemberIcon(GameGraphics gfx)
    {
        if (this.party[this.selectedMember].getId() % 100 == FightScreen.KIND_HP)
        {
            if (this.classIconA == null)
            {
                this.classIconA = ItemIcons.getIconImage(1);
            }
            gfx.drawImage(this.classIconA, 7, 134, 4 | 32);
        }
        else if (this.party[this.selectedMember].getId() % 100 == FightScreen.KIND_ATK)
        {
            if (this.classIconB == null)
            {
                this.classIconB = ItemIcons.getIconImage(2);
            }
            gfx.drawImage(this.classIconB, 7, 134, 4 | 32);
        }
        else if (this.party[this.selectedMember].getId() % 100 == FightScreen.KIND_DEF)
        {
            if (this.classIconC == null)
            {
                this.classIconC = ItemIcons.getIconImage(3);
            }
            gfx.drawImage(this.classIconC, 7, 134, 4 | 32);
        }
        // The left and right arrows are drawn only when there is another member to switch to. Both
        // animate by one frame per call.
        if (this.party.length > 1)
        {
            GameMain.arrowRight.nextFrame();
            GameMain.arrowRight.draw(gfx, GameCanvas.getScreenWidth() - 11, GameCanvas.getScreenHeight() / 2);
            GameMain.arrowLeft.nextFrame();
            GameMain.arrowLeft.draw(gfx, 11, GameCanvas.getScreenHeight() / 2);
        }
    }

    /**
     * Draws one 60-pixel row per member with a portrait, an MP bar at y 70 + 60*member and an HP
     * bar 20 pixels below it. Each bar has its own cur/max digits 6 pixels under it.
     */
    public void drawPartyStatus(GameGraphics gfx)
    {
        for (int member = 0; member < this.party.length; ++member)
        {
            int portraitX = 50;
            int portraitY = 110;
            if (this.party[member].getId() % 100 == FightScreen.KIND_HP)
            {
                if (this.portraitA == null)
                {
                    this.portraitA = new DataPair("/syspic/zhujue1.sprite",
                            "/syspic/zhujue1.png", null, null);
                }
                this.portraitA.draw(gfx, portraitX, portraitY + 60 * member);
            }
            else if (this.party[member].getId() % 100 == FightScreen.KIND_ATK)
            {
                if (this.portraitB == null)
                {
                    this.portraitB = new DataPair("/npcpic/b.sprite",
                            "/npcpic/zxt.png", null, null);
                }
                this.portraitB.draw(gfx, portraitX, portraitY + 60 * member);
            }
            else if (this.party[member].getId() % 100 == FightScreen.KIND_DEF)
            {
                if (this.portraitC == null)
                {
                    this.portraitC = new DataPair("/npcpic/b.sprite",
                            "/npcpic/zlj.png", null, null);
                }
                this.portraitC.draw(gfx, portraitX, portraitY + 60 * member);
            }
            // The width is scaled as cur * iconWidth / max, multiplying first so integer division
            // keeps precision. For example, HP 30 of 120 with a 48-pixel icon gives 30*48/120 = 12
            // pixels.
            int hpWidth = this.party[member].getHp() * GameMain.iconHp.getWidth()
                    / this.party[member].getMaxHp();
            int mpWidth = this.party[member].getMp() * GameMain.iconMp.getWidth()
                    / this.party[member].getMaxMp();
            int barY = 70;
            int barX = 88;
            int rowHeight = 60;
            gfx.drawImage(GameMain.hpMpFrame,
                    barX - 1,
                    barY + rowHeight * member - 1,
                    0);
            // A clip 4 pixels tall and the scaled width wide shows only the filled part of the
            // full-size bar image over the frame.
            gfx.setClip(barX, barY + rowHeight * member, mpWidth, 4);
            gfx.drawImage(GameMain.iconMp,
                    barX,
                    barY + rowHeight * member,
                    0);
            // The clip goes back to the whole screen after each bar, so the next frame image and
            // the digits are not cut to the bar's clip.
            gfx.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            gfx.drawImage(GameMain.hpMpFrame,
                    barX - 1,
                    barY + 20 + rowHeight * member - 1,
                    0);
            gfx.setClip(barX, barY + 20 + rowHeight * member, hpWidth, 4);
            gfx.drawImage(GameMain.iconHp,
                    barX,
                    barY + 20 + rowHeight * member,
                    0);
            gfx.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            String mpText = "" + this.party[member].getMp() + "/"
                    + this.party[member].getMaxMp();
            String hpText = "" + this.party[member].getHp() + "/"
                    + this.party[member].getMaxHp();
            DrawUtil.drawDigits(GameMain.numberImage,
                    gfx,
                    mpText,
                    barX + 10,
                    barY + 6 + rowHeight * member,
                    7, 9);
            DrawUtil.drawDigits(GameMain.numberImage,
                    gfx,
                    hpText,
                    barX + 10,
                    barY + 6 + 20 + rowHeight * member,
                    7, 9);
        }
    }

    /**
     * Draws the equip screen. When equipMode is on, the replacement list is drawn over large
     * frames. Otherwise the screen shows the member icon, one frame per slot row, stat frames, the
     * name strip and the member tabs. In both modes the info strip, any popup and the OK and
     * cancel buttons follow.
     */
    public void renderEquip(GameGraphics gfx)
    {
        this.drawBackground(gfx);
        if (this.equipMode)
        {
            this.titleLabel.render(gfx, 20, 20, 200, 215);
            GameMain.frameLarge.render(gfx, 20, 250, 200, 60);
        }
        else
        {
            this.drawMemberIcon(gfx);
            // Each slot row gets a 197 by 20 frame 10 pixels left of and 3 pixels above its text,
            // so the frames follow the list as it is restyled.
            for (int index = 0; index < this.itemList.childCount(); ++index)
            {
                int entryX = this.itemList.childAt(index).getOffsetX() - 10;
                int entryY = this.itemList.childAt(index).getOffsetY() - 3;
                GameMain.frameSmallAlt.render(gfx, entryX, entryY, 197, 20);
            }
            for (int row = 0; row < this.statRows.getItemCount(); ++row)
            {
                int rowX = this.statRows.getItem(row).getTextX() - 10;
                int rowY = this.statRows.getItem(row).getTextY() - 3;
                this.statLabel.render(gfx, rowX, rowY, 103, 20);
            }
            if (this.nameImage == null)
            {
                this.nameImage = GameUtils.loadImage("/menu/name.png");
            }
            int nameX = this.statRows.getItem(0).getTextX() - 10;
            int nameY = this.statRows.getItem(0).getTextY() - 4;
            gfx.setClip(nameX + 55, nameY + 4, 37, 13);
            gfx.drawImage(this.nameImage, nameX + 55, nameY + 4 - 13
                    * this.selectedMember, 0);
            this.memberList.paint(gfx);
            this.statRows.draw(gfx);
        }
        // The description frame is drawn in both modes before itemList, so list rows that reach
        // into it are drawn over it.
        GameMain.frameLarge.render(gfx, 20, 250, 200, 60);
        this.itemList.paint(gfx);
        DrawUtil.drawScrollingText(gfx,
                this.infoText,
                24,
                254,
                192,
                0,
                2,
                -1);
        if (this.popupMenu != null)
        {
            this.popupMenu.paint(gfx);
        }
        gfx.drawImage(GameMain.buttonOk,
                6,
                GameCanvas.getScreenHeight() - 10,
                4 | 32);
        GameMain.getInstance2();
        gfx.drawImage(GameMain.buttonCancel,
                GameCanvas.getScreenWidth() - 6,
                GameCanvas.getScreenHeight() - 10,
                8 | 32);
    }

    /**
     * Draws the member details screen. The first three memberRows rows get narrow 98-pixel frames
     * and the name strip, and the remaining rows get full-width 197-pixel labels. The first loop
     * indexes rows 0 to 2 directly, so memberRows must hold at least three items.
     */
    public void renderMemberList(GameGraphics gfx)
    {
        this.drawBackground(gfx);
        this.memberList.paint(gfx);
        this.drawMemberIcon(gfx);
        for (int row = 0; row < 3; ++row)
        {
            int rowX = this.memberRows.getItem(row).getTextX() - 10;
            int rowY = this.memberRows.getItem(row).getTextY() - 4;
            GameMain.frameSmallAlt.render(gfx, rowX, rowY, 98, 20);
        }
        if (this.nameImage == null)
        {
            this.nameImage = GameUtils.loadImage("/menu/name.png");
        }
        int nameX = this.memberRows.getItem(0).getTextX() - 10;
        int nameY = this.memberRows.getItem(0).getTextY() - 4;
        // Uses the same name strip as renderSkills, placed 52 rather than 55 pixels right of the
        // first row.
        gfx.setClip(nameX + 52, nameY + 4, 37, 13);
        gfx.drawImage(this.nameImage, nameX + 52, nameY + 4 - 13
                * this.selectedMember, 0);
        // Rows from 3 onward use the statLabel skin. The loop bound is the panel's item count, so
        // extra rows get frames without any change here.
        for (int row = 3; row < this.memberRows.getItemCount(); ++row)
        {
            int rowX = this.memberRows.getItem(row).getTextX() - 10;
            int rowY = this.memberRows.getItem(row).getTextY() - 4;
            this.statLabel.render(gfx, rowX, rowY, 197, 20);
        }
        this.memberRows.draw(gfx);
        gfx.drawImage(GameMain.buttonOk,
                6,
                GameCanvas.getScreenHeight() - 10,
                4 | 32);
        GameMain.getInstance2();
        gfx.drawImage(GameMain.buttonCancel,
                GameCanvas.getScreenWidth() - 6,
                GameCanvas.getScreenHeight() - 10,
                8 | 32);
    }

    /**
     * Fills the whole screen with the border frame. Every renderer except renderTitle calls it
     * first so that everything else is drawn over it.
     */
    public void drawBackground(GameGraphics gfx)
    {
        int width = GameCanvas.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        GameMain.frameBorder.render(gfx, 0, 0, width, height);
    }

    /**
     * Only the sliding title list is drawn here. Its position comes from the offsetX that
     * updateTitle changes.
     */
    public void renderTitle(GameGraphics gfx)
    {
        this.mainMenu.paint(gfx);
    }

    /**
     * Each update method reads GameCanvas key state, so within one frame only the active
     * sub-screen responds to a key.
     */
    public void update()
    {
        // Per-frame input for the active state.
        switch (this.state)
        {
        case STATE_TITLE:
            this.updateTitle();
            break;

        case STATE_MEMBER_LIST:
            this.updateMemberList();
            break;

        case STATE_EQUIP:
            this.updateEquip();
            break;

        case STATE_SKILLS:
            this.updateSkills();
            break;

        case STATE_ITEMS:
            this.updateItems();
            break;

        case STATE_TASKS:
            this.updateTasks();
            break;

        case STATE_SYSTEM:
            // Once finished is set, the system screen stops reading input but is still drawn.
            if (!this.finished)
            {
                this.updateSystem();
            }
        }
    }

    /**
     * With a popup open, only the popup and the volume keys take input. Otherwise the tabs and
     * list take input, and back closes the menu when returnToField is set or returns to the title
     * when it is not.
     */
    public void updateSystem()
    {
        if (this.popupMenu != null)
        {
            // The back check runs after the popup has read its own input, and it repeats the null
            // test because that call may have led to the popup being closed through onEvent.
            this.popupMenu.onShow();
            if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG)
                    && this.popupMenu != null)
            {
                this.popupMenu.detach();
                this.popupMenu = null;
            }
            if (this.quantityMode)
            {
                // isHeld is used here instead of isPressed, so holding a key changes the volume by
                // one step on every frame.
                if (GameCanvas.isHeld(GameCanvas.KEY_LEFT_COMBO))
                {
                    // The volume is clamped to 0 to 100, and setVolume is called only when the new
                    // value is in range. At 0 with left held, the value goes to -1 and is set back
                    // to 0 without calling setVolume.
                    GameMain.soundVolume -= 1;
                    if (GameMain.soundVolume < 0)
                    {
                        GameMain.soundVolume = 0;
                    }
                    else
                    {
                        GameMain.getInstance2();
                        GameMain.setVolume(GameMain.soundVolume);
                    }
                }
                else if (GameCanvas.isHeld(GameCanvas.KEY_RIGHT_COMBO))
                {
                    GameMain.soundVolume += 1;
                    if (GameMain.soundVolume > 100)
                    {
                        GameMain.soundVolume = 100;
                    }
                    else
                    {
                        GameMain.getInstance2();
                        GameMain.setVolume(GameMain.soundVolume);
                    }
                    // Reaching exactly 1 can only happen by rising from 0. The stored music path
                    // is cleared first, then playBgm is given the current track, so the track is
                    // requested again as sound returns.
                    if (GameMain.soundVolume == 1)
                    {
                        GameMain.audioPlayer.musicPath = "";
                        GameMain.getInstance2();
                        GameMain.playBgm(GameMain.getInstance2().getBgm());
                    }
                }
            }
        }
        else
        {
            this.memberList.onShow();
            this.itemList.onShow();
            // Both branches drop the slider images and the save portrait that enterSystem loaded.
            // The close branch also goes through releaseState, while the other branch only returns
            // to the title.
            if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG))
            {
                if (this.returnToField)
                {
                    GameMain.getInstance2().finishDialogue();
                    this.releaseState();
                    // enterSystem loads the slider images and the save portrait on every entry, so
                    // every exit drops them.
                    this.soundIcon = null;
                    this.soundBar = null;
                    this.portraitA = null;
                }
                else
                {
                    this.soundIcon = null;
                    this.soundBar = null;
                    this.portraitA = null;
                    this.resetState();
                }
            }
        }
    }

    /**
     * Handles input on the tasks screen. A popup closes on OK or back. Otherwise the list scrolls
     * outside the detail view, left and right pick the detail page, and back leaves the detail
     * view before it leaves the screen.
     */
    public void updateTasks()
    {
        if (this.popupMenu != null)
        {
            if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG))
            {
                this.popupMenu = null;
            }
            else if (GameCanvas.isPressed(GameCanvas.KEY_OK_COMBO))
            {
                this.popupMenu = null;
            }
        }
        else
        {
            // In equipMode the task detail view is up: the list is still, and back returns to it.
            if (!this.equipMode)
            {
                this.itemList.onShow();
            }
            // The left and right keys switch equipTab to 0 and 1. updateSystem uses the same two keys
            // to lower and raise the volume.
            if (GameCanvas.isPressed(GameCanvas.KEY_LEFT_COMBO))
            {
                this.equipTab = 0;
            }
            else if (GameCanvas.isPressed(GameCanvas.KEY_RIGHT_COMBO))
            {
                this.equipTab = 1;
            }
            else if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG) && this.equipMode)
            {
                this.equipMode = false;
            }
            else if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG))
            {
                if (this.returnToField)
                {
                    GameMain.getInstance2().finishDialogue();
                    this.releaseState();
                }
                else
                {
                    this.resetState();
                }
            }
            else if (GameCanvas.isPressed(GameCanvas.KEY_7_FLAG) && this.returnToField)
            {
                GameMain.getInstance2().finishDialogue();
                this.releaseState();
            }
        }
    }

    /**
     * Input priority runs from messagePopup to popupMenu to the tab and item lists, so a message
     * must be dismissed before the target popup reacts again.
     */
    public void updateItems()
    {
        if (this.messagePopup != null)
        {
            if (GameCanvas.isPressed(GameCanvas.KEY_OK_COMBO))
            {
                this.messagePopup = null;
            }
            else if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG))
            {
                this.messagePopup = null;
            }
        }
        else if (this.popupMenu != null)
        {
            this.popupMenu.onShow();
            if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG)
                    && this.popupMenu != null)
            {
                this.popupMenu.detach();
                this.popupMenu = null;
            }
        }
        else
        {
            this.memberList.onShow();
            if (this.itemList != null)
            {
                this.itemList.onShow();
            }
            // Back from the item lists detaches itemList, returns to the title and closes the
            // cached record store. itemList may be null when the chosen category is empty.
            if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG))
            {
                if (this.itemList != null)
                {
                    this.itemList.detach();
                }
                this.resetState();
                RecordUtil.closeCachedStore();
            }
        }
    }

    /**
     * Reads skill screen input. While the target popup is open, only the popup reads keys.
     * Otherwise the member tabs and the skill list read them, and back leaves for the title.
     */
    public void updateSkills()
    {
        if (this.popupMenu != null)
        {
            this.popupMenu.onShow();
            if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG))
            {
                if (this.popupMenu != null)
                {
                    this.popupMenu.detach();
                    this.popupMenu = null;
                }
                // Also clears memberRows. enterMemberList sets it again from memberRowsTop on the
                // next visit.
                this.memberRows = null;
            }
        }
        else
        {
            this.memberList.onShow();
            if (this.itemList != null)
            {
                this.itemList.onShow();
            }
            // Back from the skill list detaches it, drops it, returns to the title and closes the
            // cached record store.
            if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG))
            {
                if (this.itemList != null)
                {
                    this.itemList.detach();
                    this.itemList = null;
                }
                this.resetState();
                RecordUtil.closeCachedStore();
            }
        }
    }

    /**
     * The active list, the popup if one is open or else itemList, reads input first. The back key
     * is checked after that in the same frame. Member tabs respond only outside equipMode.
     */
    public void updateEquip()
    {
        if (this.popupMenu == null)
        {
            this.itemList.onShow();
        }
        else
        {
            this.popupMenu.onShow();
        }
        if (!this.equipMode)
        {
            this.memberList.onShow();
            if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG))
            {
                this.resetState();
                RecordUtil.closeCachedStore();
            }
        }
        else if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG))
        {
            if (this.popupMenu != null)
            {
                this.popupMenu = null;
            }
            else
            {
                this.itemList = this.equipList;
                this.infoText = EquipmentRecord.descriptionOf(this.party[this.selectedMember].getEquipSlots()[this.selectedItem]);
                this.equipMode = false;
            }
        }
    }

    /**
     * The member tabs are the only input here. handleMemberEvent refreshes the rows on a tab
     * change, and back returns to the title.
     */
    public void updateMemberList()
    {
        this.memberList.onShow();
        if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG))
        {
            this.resetState();
        }
    }

    public void updateTitle()
    {
        // Opening slide. slideStep starts at the 18 set by reset() and serves as the scroll
        // step, so the menu moves 17, then 16, and so on down to a floor of 1 per frame, slowing
        // as it arrives.
        if (this.mainMenu.getOffsetX() < this.mainMenu.slideDistance)
        {
            if (!this.holdActive)
            {
                this.slideStep -= 1;
                if (this.slideStep <= 0)
                {
                    this.slideStep = 1;
                }
                this.mainMenu.shift(this.slideStep, 0);
            }
        }
        else
        {
            if (this.mainMenu.getOffsetX() != this.mainMenu.slideDistance)
            {
                // Snaps exactly onto slideDistance, since the last step may have overshot it.
                this.mainMenu.setOffsetX(this.mainMenu.slideDistance);
            }
            // Input is read only once the menu has settled at slideDistance. Any of the three
            // close keys starts the slide-out instead of reaching the menu.
            if (!this.holdActive)
            {
                if (!GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG)
                        && !GameCanvas.isPressed(GameCanvas.KEY_1_FLAG)
                        && !GameCanvas.isPressed(GameCanvas.KEY_SELECT_FLAG))
                {
                    this.mainMenu.onShow();
                }
                else if (!this.holdActive)
                {
                    this.holdActive = true;
                    this.slideStep = 0;
                }
                else
                {
                    this.holdActive = false;
                }
            }
        }
        // In the slide-out, slideStep starts at 0 and drops by 1 per frame, so the menu moves left
        // 1, 2, 3 and so on pixels. After n frames it has moved n(n+1)/2, and once offsetX falls
        // below 0 the menu closes and its offset is set back to 0.
        if (this.holdActive)
        {
            this.slideStep -= 1;
            this.mainMenu.shift(this.slideStep, 0);
            if (this.mainMenu.getOffsetX() < 0)
            {
                GameMain.getInstance2().finishDialogue();
                this.releaseState();
                this.mainMenu.setOffsetX(0);
            }
        }
    }

    public void onEvent(int type, int id, int value)
    {
        // Routes widget callbacks by state. The title state opens sub-screens.
        switch (this.state)
        {
        case STATE_TITLE:
            this.handleTitleEvent(type, id, value);
            break;

        case STATE_MEMBER_LIST:
            this.handleMemberEvent(type, id, value);
            break;

        case STATE_EQUIP:
            this.handleEquipPanelEvent(type, id, value);
            break;

        case STATE_SKILLS:
            this.handleSkillEvent(type, id, value);
            break;

        case STATE_ITEMS:
            this.handleItemEvent(type, id, value);
            break;

        case STATE_TASKS:
            this.handleTaskEvent(type, id, value);
            break;

        case STATE_SYSTEM:
            this.handleSystemEvent(type, id, value);
        }
    }

    // type 1 confirms an entry, 2 and 3 move the cursor, 4 and 5 switch the tab
    public void handleSystemEvent(int type, int id, int value)
    {
        if (type != 4 && type != 5)
        {
            if (type == 1)
            {
                this.quantityMode = false;
                // Rows 10 to 19 are save slots. Tab 0 asks for confirmation before saving into
                // slot id - 10. Tab 1 offers to load only when the slot's text is not empty, and
                // otherwise shows a message saying there is no save.
                if (id >= 10 && id < 20)
                {
                    this.popupMenu = new MenuList();
                    if (this.selectedMember == 0)
                    {
                        this.selectedItem = id - 10;
                        this.popupMenu.showConfirmPrompt();
                    }
                    else if (this.selectedMember == 1)
                    {
                        this.selectedItem = id - 10;
                        if (!this.itemList.childAt(this.selectedItem).getText().equals(""))
                        {
                            this.popupMenu.showDecisionPrompt();
                        }
                        else
                        {
                            this.popupMenu.showMessage("没有存档");
                        }
                    }
                    this.popupMenu.setListener(this);
                }
                else if (id == 20)
                {
                    this.popupMenu = new MenuList();
                    this.popupMenu.showEmptyFrame();
                    this.popupMenu.setListener(this);
                    this.quantityMode = true;
                }
                else if (id == 21)
                {
                    this.popupMenu = new MenuList();
                    this.popupMenu.showSettingsPrompt();
                    this.popupMenu.setListener(this);
                }
                else if (id == 22)
                {
                    this.popupMenu = new MenuList();
                    this.popupMenu.showWarningPrompt();
                    this.popupMenu.setListener(this);
                }
                else if (id == 23)
                {
                    this.popupMenu = new MenuList();
                    this.popupMenu.showMainMenu();
                    this.popupMenu.setListener(this);
                }
                else if (id == 30)
                {
                    if (this.popupMenu != null)
                    {
                        this.popupMenu.detach();
                        this.popupMenu = null;
                    }
                }
                else if (id == 50)
                {
                    if (this.popupMenu != null)
                    {
                        this.popupMenu.detach();
                        this.popupMenu = null;
                    }
                }
                else if (id == 51)
                {
                    // Confirmation on tab 0. Slot selectedItem is selected in saveManager, the
                    // slot list is refreshed so the change shows, and the map scene is named by
                    // the slot number.
                    GameMain.saveManager.saveSlot(this.selectedItem);
                    this.itemList.addValueRows(GameMain.saveManager);
                    if (this.popupMenu != null)
                    {
                        this.popupMenu.detach();
                        this.popupMenu = null;
                    }
                    GameMain.getInstance2().getMap().saveSlot("" + this.selectedItem);
                }
                else if (id == 60)
                {
                    this.popupMenu = null;
                }
                else if (id == 61)
                {
                    // Id 61 loads a save. Game state and script resources are reset first, and
                    // only then are saveManager and the map loaded from slot selectedItem. After
                    // that the map name is taken from the slot, and the menu is closed.
                    GameMain.resetGameState();
                    GameMain.clearScriptResources(null);
                    GameMain.saveManager.loadSlot(this.selectedItem);
                    GameMain.getInstance2().getMap().loadSlot("" + this.selectedItem);
                    GameMain.mapName = GameMain.saveManager.getName(this.selectedItem);
                    GameMain.getInstance2().finishDialogue();
                    this.releaseState();
                }
                else if (id == 80)
                {
                    if (this.popupMenu != null)
                    {
                        this.popupMenu.detach();
                        this.popupMenu = null;
                    }
                    // Id 80 closes the volume slider and returns left and right to their normal
                    // meaning.
                    this.quantityMode = false;
                }
                else if (id == 70)
                {
                    if (this.popupMenu != null)
                    {
                        this.popupMenu.detach();
                        this.popupMenu = null;
                    }
                }
                else if (id == 71)
                {
                    if (this.popupMenu != null)
                    {
                        this.popupMenu.detach();
                        this.popupMenu = null;
                    }
                    // Id 71 leaves the game for the main menu. It clears script resources and
                    // closes this menu after entering the main menu.
                    GameMain.clearScriptResources(null);
                    GameMain.getInstance2().enterMainMenu();
                    this.releaseState();
                }
                else if (id == 90)
                {
                    if (this.popupMenu != null)
                    {
                        this.popupMenu.detach();
                        this.popupMenu = null;
                    }
                    // Both choices only set BattleScreen.turnMode (to 3 or 2) and close the
                    // popup. This menu stays open.
                    BattleScreen.turnMode = 3;
                }
                else if (id == 91)
                {
                    if (this.popupMenu != null)
                    {
                        this.popupMenu.detach();
                        this.popupMenu = null;
                    }
                    BattleScreen.turnMode = 2;
                }
            }
            else if (type == 2 || type == 3)
            {
                if (id >= 10 && id < 20)
                {
                    this.selectedItem = id - 10;
                }
            }
        }
        else if (id == 0)
        {
            // Tabs 0 and 1 share slotList, refilled from saveManager. Tab 2 gets a new four-button
            // list each time.
            this.itemList = this.slotList;
            this.itemList.addValueRows(GameMain.saveManager);
            this.itemList.focusAt(0);
            this.selectedMember = id;
            this.selectedItem = 0;
        }
        else if (id == 1)
        {
            this.itemList = this.slotList;
            this.itemList.addValueRows(GameMain.saveManager);
            this.itemList.focusAt(0);
            this.selectedMember = id;
            this.selectedItem = 0;
        }
        else if (id == 2)
        {
            this.itemList = new MenuList();
            this.itemList.layoutFourButtons();
            this.itemList.setListener(this);
            this.selectedMember = id;
            this.selectedItem = 0;
        }
    }

    /**
     * Row ids start at 100, and each row's event value is the task id given to findTask. Id 99 is
     * a row that always opens task 0. Cursor moves on the rows pass the row index, id - 100, to
     * layoutItems to scroll the list.
     */
    public void handleTaskEvent(int type, int id, int value)
    {
        if (type == 1)
        {
            if (id >= 100)
            {
                this.selectedDetail = GameMain.taskSystem.findTask(value);
                this.equipMode = true;
            }
            else if (id == 99)
            {
                this.selectedDetail = GameMain.taskSystem.findTask(0);
                this.equipMode = true;
            }
        }
        else if ((type == 3 || type == 2) && id >= 100)
        {
            DrawUtil.layoutItems(this.itemList, type, id - 100);
        }
    }

    /**
     * The item screen has three tabs: 0 is consumables from roleItems, 1 is equipment from
     * equipItems, and 2 is items from roleItems' item lists. Item rows use ids of 100 and above,
     * cursor moves refresh infoText from the tab's description source, and only tab 0 items can be
     * used.
     */
    public void handleItemEvent(int type, int id, int value)
    {
        if (type != 4 && type != 5)
        {
            if ((type == 3 || type == 2) && id >= 100)
            {
                DrawUtil.layoutItems(this.itemList, type, id - 100);
                if (this.selectedMember == 0)
                {
                    this.infoText = PhysicsEntry.getPhysicDescription(value);
                }
                else if (this.selectedMember == 1)
                {
                    this.infoText = EquipmentRecord.descriptionOf(value);
                }
                else if (this.selectedMember == 2)
                {
                    this.infoText = PhysicsEntry.getTaskField2(value);
                }
            }
            else if (type == 1 && this.selectedMember == 0)
            {
                // Confirming a consumable opens a popup with one row per party member. Effect code
                // 9 passes 3 as the style count instead of 1, which matches effect 9 being applied
                // to every member below.
                if (id >= 100)
                {
                    int cost = PhysicsEntry.getPhysicCost(value);
                    this.popupMenu = new MenuList();
                    this.popupMenu.addEntries(this.party);
                    if (cost != 9)
                    {
                        this.popupMenu.applyStyle(1, 0);
                    }
                    else
                    {
                        this.popupMenu.applyStyle(3, 0);
                    }
                    this.popupMenu.setListener(this);
                    // The item id is kept in selectedId, so the later target row, with id 30 plus
                    // the member index, knows what to apply.
                    this.selectedId = value;
                    this.selectedItem = id - 400;
                }
                else if (id >= 30 && id < 40)
                {
                    boolean alreadyFull = false;
                    int effect = PhysicsEntry.getPhysicCost(this.selectedId);
                    // Decides whether the target has room for the effect. Code 0 needs HP below
                    // max and code 2 needs MP below max. Code 4 is refused only when both are
                    // full. Code 9 is refused only when every member's HP is full. Every other
                    // code is never refused.
                    switch (effect)
                    {
                    case 0:
                        if (this.party[id - 30].getHp() >= this.party[id - 30].getMaxHp())
                        {
                            alreadyFull = true;
                        }
                        break;

                    case 1:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    default:
                        break;

                    case 2:
                        if (this.party[id - 30].getMp() >= this.party[id - 30].getMaxMp())
                        {
                            alreadyFull = true;
                        }
                        break;

                    case 4:
                        if (this.party[id - 30].getMp() >= this.party[id - 30].getMaxMp()
                                && this.party[id - 30].getHp() >= this.party[id - 30].getMaxHp())
                        {
                            alreadyFull = true;
                        }
                        break;

                    case 9:
                        alreadyFull = true;
                        // Starts as full and flips as soon as any member still lacks HP.
                        for (int member = 0; member < this.party.length; ++member)
                        {
                            if (this.party[member].getHp() < this.party[member].getMaxHp())
                            {
                                alreadyFull = false;
                            }
                        }
                    }
                    if (!alreadyFull)
                    {
                        if (effect == 9)
                        {
                            for (int member = 0; member < this.party.length; ++member)
                            {
                                this.party[member].applySkill(this.selectedId);
                            }
                        }
                        else
                        {
                            this.party[id - 30].applySkill(this.selectedId);
                        }
                        // One unit is used. The list labels are refreshed from the new counts, so
                        // a count that is still positive shows its new value while the popup stays
                        // open for another use.
                        GameMain.roleItems.removeEntry(this.selectedId);
                        int[] ids = GameMain.roleItems.getIds();
                        String[] names = DrawUtil.intsToStrings(GameMain.roleItems.getCounts());
                        if (ids.length > 0)
                        {
                            this.itemList.setItemLabels(names);
                        }
                        if (GameMain.roleItems.getEntryCount(this.selectedId) > 0)
                        {
                        }
                        else
                        {
                            if (this.popupMenu != null)
                            {
                                this.popupMenu.detach();
                                this.popupMenu = null;
                            }
                            // The last unit is gone. The list is rebuilt from the remaining ids,
                            // or left null with no hint when the bag is empty; renderItems skips
                            // a null itemList.
                            this.itemList = null;
                            this.infoText = null;
                            if (ids.length > 0)
                            {
                                this.itemList = new MenuList();
                                this.itemList.addMixedRows(0, ids, names, 6);
                                this.itemList.setListener(this);
                                this.itemList.setMode(1);
                                this.infoText = PhysicsEntry.getPhysicDescription(GameMain.roleItems.getIds()[0]);
                            }
                        }
                    }
                    else
                    {
                        this.messagePopup = new MenuList();
                        this.messagePopup.showMessage("人物此状态已满");
                        this.messagePopup.setListener(this);
                    }
                }
            }
        }
        else if (id == 0)
        {
            // Each tab switch rebuilds itemList from its store with 7 visible rows, with the first
            // entry's description shown. When the store is empty, the list stays null and nothing
            // is described.
            int[] ids = GameMain.roleItems.getIds();
            String[] names = DrawUtil.intsToStrings(GameMain.roleItems.getCounts());
            this.itemList = null;
            this.infoText = null;
            if (ids.length > 0)
            {
                this.itemList = new MenuList();
                this.itemList.addMixedRows(0, ids, names, 7);
                this.itemList.setListener(this);
                this.itemList.setMode(1);
                this.infoText = PhysicsEntry.getPhysicDescription(ids[0]);
            }
            this.selectedMember = id;
        }
        else if (id == 1)
        {
            int[] ids = GameMain.equipItems.getKeys();
            String[] names = DrawUtil.intsToStrings(GameMain.equipItems.getValues());
            this.itemList = null;
            this.infoText = null;
            if (ids.length > 0)
            {
                this.itemList = new MenuList();
                this.itemList.addMixedRows(1, ids, names, 7);
                this.itemList.setListener(this);
                this.itemList.setMode(1);
                this.infoText = EquipmentRecord.descriptionOf(ids[0]);
            }
            this.selectedMember = id;
        }
        else if (id == 2)
        {
            int[] ids = GameMain.roleItems.getItemIds();
            String[] names = DrawUtil.intsToStrings(GameMain.roleItems.getItemCounts());
            this.itemList = null;
            this.infoText = "";
            if (ids.length > 0)
            {
                this.itemList = new MenuList();
                this.itemList.addMixedRows(2, ids, names, 7);
                this.itemList.setListener(this);
                this.itemList.setMode(1);
                this.infoText = PhysicsEntry.getTaskField2(ids[0]);
            }
            this.selectedMember = id;
        }
    }

    /**
     * Skill rows use ids 100 to 200, and target popup rows use 30 plus the member index.
     * Confirming a skill opens the popup, and confirming a target heals. Tab events swap the shown
     * member and rebuild the skill list from that member's stats.
     */
    public void handleSkillEvent(int type, int id, int value)
    {
        if (type != 4 && type != 5)
        {
            if (type == 3 || type == 2)
            {
                if (id >= 100 && id <= 200)
                {
                    DrawUtil.layoutItems(this.itemList, type, id - 100);
                    this.infoText = LevelScene.descriptionOf(value);
                }
                else if (id >= 30 && id <= 40)
                {
                    // While the cursor moves in the popup, the popup is restyled with the skill's
                    // target count and focus id - 30, so a multi-target skill moves its highlight
                    // with the cursor.
                    int rows = LevelScene.targetCountOf(this.selectedId);
                    this.popupMenu.applyStyle(rows, id - 30);
                }
            }
            else if (type == 1)
            {
                if (id >= 100)
                {
                    // Only entries whose modeOf is 1 open a target popup. Confirming any
                    // other entry does nothing.
                    if (LevelScene.modeOf(value) == 1)
                    {
                        int rows = LevelScene.targetCountOf(value);
                        this.popupMenu = new MenuList();
                        this.popupMenu.addEntries(this.party);
                        this.popupMenu.applyStyle(rows, 0);
                        this.popupMenu.setListener(this);
                        this.selectedId = value;
                    }
                }
                else if (id >= 30 && id < 40
                        && this.party[this.selectedMember].getMp() >= LevelScene.mpCostOf(this.selectedId))
                {
                    // The cost comes out of the MP of the member whose list is shown, not out of
                    // the target's MP. The condition above lets this run only when that MP is at
                    // least the cost. If the MP is lower, confirming a target does nothing.
                    this.party[this.selectedMember].addMp(-LevelScene.mpCostOf(this.selectedId));
                    int rows = LevelScene.targetCountOf(this.selectedId);
                    if (rows == 1)
                    {
                        // Each target regains a percentage of its own maximum HP, with
                        // powerOf giving the percent. A maxHp of 80 and a power of 25
                        // give 80*25/100 = 20. Integer division rounds down, so a small pool with
                        // a low percent can gain 0.
                        int amount = this.party[id - 30].getMaxHp() * LevelScene.powerOf(this.selectedId)
                                / 100;
                        this.party[id - 30].addHp(amount);
                    }
                    else if (rows == 2)
                    {
                        // A two-target skill heals the chosen member and the next one, wrapping to
                        // 0. In a party of 3, choosing id 32 gives members 2 and 0. In a party of
                        // 1 the second target also wraps to 0, and the length check keeps that
                        // member from being healed twice.
                        int first = id - 30;
                        int second = id - 30 + 1;
                        if (second >= this.party.length)
                        {
                            second = 0;
                        }
                        int firstAmount = this.party[first].getMaxHp() * LevelScene.powerOf(this.selectedId)
                                / 100;
                        this.party[first].addHp(firstAmount);
                        if (this.party.length > 1)
                        {
                            int secondAmount = this.party[second].getMaxHp() * LevelScene.powerOf(this.selectedId)
                                    / 100;
                            this.party[second].addHp(secondAmount);
                        }
                    }
                    else
                    {
                        // Any other target count heals every member by the percentage of that
                        // member's own maximum. The popup is not closed here, so another target
                        // can be confirmed while MP lasts.
                        for (int member = 0; member < this.party.length; ++member)
                        {
                            int amount = this.party[member].getMaxHp() * LevelScene.powerOf(this.selectedId)
                                    / 100;
                            this.party[member].addHp(amount);
                        }
                    }
                }
            }
        }
        else if (id == 0 || id == 1 || id == 2)
        {
            // The loop indexes memberList children by party size, disabling them all and then
            // enabling the focused one, so only the current tab looks active.
            for (int member = 0; member < this.party.length; ++member)
            {
                this.memberList.childAt(member).disable();
            }
            this.memberList.getFocus().enable();
            this.statRows.setValues(this.party[id].getInfoTexts());
            int[] values = this.party[id].getStats().getIds();
            this.itemList = null;
            this.infoText = null;
            if (values.length > 0)
            {
                this.itemList = new MenuList();
                this.itemList.addIntOptions(values);
                this.itemList.setListener(this);
                this.itemList.setMode(1);
                this.infoText = LevelScene.descriptionOf(values[0]);
            }
            this.selectedMember = id;
        }
    }

    /**
     * On the equip screen, ids 10 to 19 are slot rows, 99 is the unequip row, ids of 100 and above
     * are replacement items and 30 closes the popup. Tab events with id 0 to 2 switch members.
     * Moving over slots or items updates infoText, and confirming changes equipment.
     */
    public void handleEquipPanelEvent(int type, int id, int value)
    {
        if (type != 4 && type != 5)
        {
            if (type == 2 || type == 3)
            {
                if (id >= 10 && id < 20 || id == 99)
                {
                    if (id == 99)
                    {
                        this.infoText = "卸下当前装备";
                    }
                    else
                    {
                        this.infoText = EquipmentRecord.descriptionOf(value);
                    }
                }
                else if (id >= 100 && id <= 200)
                {
                    DrawUtil.layoutItems(this.itemList, type, id - 100);
                    this.infoText = EquipmentRecord.descriptionOf(value);
                }
            }
            else if (type == 1)
            {
                if (id >= 10 && id < 20)
                {
                    this.selectedItem = id - 10;
                    // Both option arrays use the same eligibility test on the same slot type, so
                    // item ids and count labels line up index for index in the new list.
                    int[] options = this.findAllEquipOptions(this.party[this.selectedMember],
                            this.selectedItem);
                    String[] labels = DrawUtil.intsToStrings(this.findEquipOptions(this.party[this.selectedMember], this.selectedItem));
                    this.itemList = new MenuList();
                    this.itemList.addLabeledList(options, labels);
                    this.itemList.setListener(this);
                    this.itemList.setMode(1);
                    this.infoText = "卸下当前装备";
                    this.equipMode = true;
                }
                else if (id == 99)
                {
                    // Unequips whatever is in slot selectedItem of the shown member, then goes
                    // back to the restyled slot list with no description.
                    int equipped = this.party[this.selectedMember].getEquipSlots()[this.selectedItem];
                    this.party[this.selectedMember].unequipItem(equipped);
                    this.itemList = this.equipList;
                    this.itemList.applyItemStyle(this.party[this.selectedMember]);
                    this.infoText = null;
                    this.equipMode = false;
                }
                else if (id >= 100)
                {
                    // An item can be equipped only when the member's base level reaches the item's
                    // minimum. For example, level 5 against a minimum of 8 opens a message saying
                    // the level is too low, and equipMode stays on.
                    if (this.party[this.selectedMember].getBaseLevel() >= EquipmentRecord.minLevelOf(value))
                    {
                        this.party[this.selectedMember].equipItem(value);
                        int[] slots = this.party[this.selectedMember].getEquipSlots();
                        this.itemList = this.equipList;
                        this.itemList.applyItemStyle(this.party[this.selectedMember]);
                        this.infoText = EquipmentRecord.descriptionOf(slots[this.selectedItem]);
                        this.equipMode = false;
                    }
                    else
                    {
                        this.popupMenu = new MenuList();
                        this.popupMenu.showMessage("你的等级不够");
                        this.popupMenu.setListener(this);
                    }
                }
                else if (id == 30)
                {
                    this.popupMenu = null;
                }
            }
        }
        else if (id == 0 || id == 1 || id == 2)
        {
            // Here selectedId holds the id of the member on screen, set in enterEquip. A tab
            // event naming the same member changes nothing.
            if (this.selectedId != this.party[id].getId())
            {
                for (int member = 0; member < this.party.length; ++member)
                {
                    this.memberList.childAt(member).disable();
                }
                this.memberList.getFocus().enable();
                this.statRows.setValues(this.party[id].getInfoTexts());
                int[] slots = this.party[id].getEquipSlots();
                this.itemList.applyItemStyle(this.party[id]);
                this.itemList.focusAt(0);
                this.infoText = EquipmentRecord.descriptionOf(slots[0]);
                this.selectedId = this.party[id].getId();
                this.selectedMember = id;
                this.selectedItem = 0;
            }
        }
    }

    /**
     * Returns the entries for slot sub that this member may use. An item qualifies when its slot
     * type equals the member kind (id % 100), equals the member's class, or is 5, which matches
     * any member. The loop walks entries but reads ids at the same index, so ids must be at least
     * as long as entries. The result grows by one copy per match and is empty when nothing
     * qualifies.
     */
    public int[] findEquipOptions(FightScreen member, int sub)
    {
        int[] ids = GameMain.equipItems.keysOfType(sub);
        int[] entries = GameMain.equipItems.valuesOfType(sub);
        int[] result = new int[0];
        for (int index = 0; index < entries.length; ++index)
        {
            int slotType = EquipmentRecord.slotTypeOf(ids[index]);
            if (slotType == member.getId() % 100 || slotType == member.level || slotType == 5)
            {
                int[] previous = result;
                result = new int[previous.length + 1];
                for (int copy = 0; copy < previous.length; ++copy)
                {
                    result[copy] = previous[copy];
                }
                result[previous.length] = entries[index];
            }
        }
        return result;
    }

    /**
     * Returns the item ids of slot type sub that this member may use, under the same three-way
     * test as findEquipOptions. It grows the result by one entry per match through
     * DrawUtil.expandArray and returns an empty array when nothing matches.
     */
    public int[] findAllEquipOptions(FightScreen member, int sub)
    {
        int[] ids = GameMain.equipItems.keysOfType(sub);
        int[] result = new int[0];
        for (int index = 0; index < ids.length; ++index)
        {
            int slotType = EquipmentRecord.slotTypeOf(ids[index]);
            if (slotType == member.getId() % 100 || slotType == member.level || slotType == 5)
            {
                result = DrawUtil.expandArray(result, 1);
                result[result.length - 1] = ids[index];
            }
        }
        return result;
    }

    /**
     * Only a tab event that names a different member does anything. It moves the active tab
     * highlight and reloads memberRows with that member's info texts.
     */
    public void handleMemberEvent(int type, int id, int value)
    {
        if ((type == 4 || type == 5) && id != this.selectedMember)
        {
            this.selectedMember = id;
            for (int index = 0; index < this.memberList.childCount(); ++index)
            {
                this.memberList.childAt(index).disable();
            }
            this.memberList.getFocus().enable();
            this.memberRows.setValues(this.party[this.selectedMember].getInfoTexts());
        }
    }

    /**
     * Title entries 0 to 5 open the member, equip, skills, items, tasks and system screens in that
     * order. The system screen is opened on its save tab.
     */
    public void handleTitleEvent(int type, int id, int value)
    {
        if (type == 1)
        {
            if (id == 0)
            {
                this.enterMemberList();
            }
            else if (id == 1)
            {
                this.enterEquip();
            }
            else if (id == 2)
            {
                this.enterSkills();
            }
            else if (id == 3)
            {
                this.enterItems();
            }
            else if (id == 4)
            {
                this.enterTasks();
            }
            else if (id == 5)
            {
                this.enterSystem(false);
            }
        }
    }

    /**
     * Opens the system screen. A true argument starts on tab 2 with the four-button list; false
     * starts on tab 0 with slotList refilled. It also loads the slider images and the portrait that
     * this screen's exits drop.
     */
    public void enterSystem(boolean systemTab)
    {
        this.selectedItem = 0;
        this.memberList = new MenuList();
        this.memberList.showChoiceButtons(systemTab);
        this.memberList.setListener(this);
        if (systemTab)
        {
            this.selectedMember = 2;
            this.itemList = new MenuList();
            this.itemList.layoutFourButtons();
            this.itemList.setListener(this);
        }
        else
        {
            this.selectedMember = 0;
            this.itemList = this.slotList;
            // The shared slot list is emptied and rebuilt with label rows, the same call the
            // constructor uses. Tab switches later refill it through addValueRows instead.
            this.itemList.clearChildren();
            this.itemList.addLabelRows(GameMain.saveManager, 74);
            this.itemList.focusAt(0);
        }
        // These three resources belong to the system screen. Both exits in updateSystem and
        // releaseState set them to null again.
        this.soundIcon = GameUtils.loadImage("/menu/sound.png");
        this.soundBar = GameUtils.loadImage("/menu/soundBar.png");
        this.portraitA = new DataPair("/syspic/zhujue1.sprite",
                "/syspic/zhujue1.png", null, null);
        this.finished = false;
        this.state = STATE_SYSTEM;
    }

    /**
     * Moves the tab focus and selectedMember together so they stay in step. memberList must
     * already exist, which means a sub-screen has been entered.
     */
    public void setSelected(int index)
    {
        this.memberList.focusAt(index);
        this.selectedMember = index;
    }

    /**
     * A new task list is built on every entry, and the screen opens in list mode on page 0.
     */
    public void enterTasks()
    {
        this.itemList = new MenuList();
        this.itemList.layoutListMenu(GameMain.taskSystem);
        this.itemList.setMode(1);
        this.itemList.setListener(this);
        this.equipMode = false;
        this.equipTab = 0;
        this.state = STATE_TASKS;
    }

    /**
     * Opens on tab 0 with the consumables. When there are none, itemList stays null, and both
     * renderItems and updateItems check for that.
     */
    public void enterItems()
    {
        this.selectedMember = 0;
        this.selectedItem = 0;
        this.memberList = new MenuList();
        this.memberList.showThreeChoices();
        this.memberList.setListener(this);
        int[] ids = GameMain.roleItems.getIds();
        String[] names = DrawUtil.intsToStrings(GameMain.roleItems.getCounts());
        this.itemList = null;
        this.infoText = null;
        if (ids.length > 0)
        {
            this.itemList = new MenuList();
            this.itemList.addMixedRows(0, ids, names, 7);
            this.itemList.setListener(this);
            this.itemList.setMode(1);
            this.infoText = PhysicsEntry.getPhysicDescription(ids[0]);
        }
        this.state = STATE_ITEMS;
    }

    /**
     * Opens on party[0] with a new stat panel and a list built from that member's skill ids. When
     * the member has no skills, itemList stays null.
     */
    public void enterSkills()
    {
        this.selectedMember = 0;
        this.selectedItem = 0;
        this.memberList = new MenuList();
        this.memberList.layoutCircular(this.party);
        this.memberList.setListener(this);
        this.statRows = new InfoPanel();
        this.statRows.populateHeader(this.party[0]);
        int[] values = this.party[0].getStats().getIds();
        this.itemList = null;
        this.infoText = null;
        if (values.length > 0)
        {
            this.itemList = new MenuList();
            this.itemList.addIntOptions(values);
            this.itemList.setListener(this);
            this.itemList.setMode(1);
            this.infoText = LevelScene.descriptionOf(values[0]);
        }
        this.state = STATE_SKILLS;
    }

    /**
     * Reuses equipList restyled for party[0], with the first slot's description. selectedId
     * records party[0]'s id so that a tab event for member 0 is ignored.
     */
    public void enterEquip()
    {
        this.selectedMember = 0;
        this.selectedItem = 0;
        this.memberList = new MenuList();
        this.memberList.layoutCircular(this.party);
        this.memberList.setListener(this);
        this.statRows = new InfoPanel();
        this.statRows.populateHeader(this.party[0]);
        int[] slots = this.party[0].getEquipSlots();
        this.itemList = this.equipList;
        this.itemList.applyItemStyle(this.party[0]);
        this.itemList.focusAt(0);
        this.infoText = EquipmentRecord.descriptionOf(slots[0]);
        this.equipMode = false;
        this.selectedId = this.party[0].getId();
        this.state = STATE_EQUIP;
    }

    /**
     * Shows party[0] in the shared memberRowsTop panel. handleMemberEvent refills it on tab
     * changes.
     */
    public void enterMemberList()
    {
        this.selectedMember = 0;
        this.memberList = new MenuList();
        this.memberList.layoutCircular(this.party);
        this.memberList.setListener(this);
        this.memberRows = this.memberRowsTop;
        this.memberRows.setValues(this.party[0].getInfoTexts());
        this.state = STATE_MEMBER_LIST;
    }

    /**
     * Returns the current state code, 0 to 6.
     */
    public int getState()
    {
        return this.state;
    }

    public void releaseState()
    {
        // Full teardown when the menu closes. Lists are detached, portraits and icons are dropped
        // so their null checks reload them on the next visit, and the title cursor returns to 0.
        // mainMenu, equipList and slotList are kept for the next opening.
        if (this.memberList != null)
        {
            this.memberList.detach();
            this.memberList = null;
        }
        // itemList is not detached here because it may be equipList or slotList, which are kept
        // for later openings.
        this.itemList = null;
        if (this.popupMenu != null)
        {
            this.popupMenu.detach();
            this.popupMenu = null;
        }
        this.statLabel.initialize();
        this.titleLabel.initialize();
        this.memberRows = null;
        this.statRows = null;
        GameMain.disposeMenuImages();
        this.mainMenu.setOffsetX(0);
        this.soundIcon = null;
        this.soundBar = null;
        this.classIconA = null;
        this.classIconB = null;
        this.classIconC = null;
        this.portraitA = null;
        this.portraitB = null;
        this.portraitC = null;
    }
}
