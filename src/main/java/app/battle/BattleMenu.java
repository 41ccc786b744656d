/*
 * Runs the command menu for the hero whose turn it is. The main list offers attack, skills, items,
 * a shop and a rank-based special action at index 4, and each choice opens a sub-mode for picking
 * targets or buying goods. MenuList widgets report focus moves and confirms through onEvent(),
 * which dispatches on state to a handle*Action method; that method builds the next list or target
 * set and switches state. update() polls keys each frame for target picking and backing out, and
 * render() draws the current mode. A confirmed target pushes the targets onto the BattleScreen
 * stack, queues the action on the hero and calls finish(). enter() must run first, since update()
 * and render() read hero, itemY and selectedList, which it sets up and finish() clears.
 */
package app.battle;

import RenroNex.DataPair;
import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import RenroNex.GameImage;
import RenroNex.GameUtils;

import app.gamedb.FightScreen;
import app.gamedb.LevelScene;
import app.gamedb.PhysicsEntry;
import app.menu.DrawUtil;
import app.menu.GameMain;
import app.menu.RecordUtil;
import app.menu2.InfoPanel;
import app.menu2.MenuList;

import java.util.Vector;

import widget.Callback;
import widget.Widget;

/**
 * Battle command menu for one hero at a time. It is driven by update() and render() every frame
 * and by onEvent() from the MenuList widgets it creates. The MODE_* constants are the values of
 * state. In the magic code the same constants are also reused as LevelScene.sideOf() results: 1
 * targets the heroes and 2 targets the enemies.
 */
public class BattleMenu implements Callback {
    public static final int MODE_MAIN = 1;

    public static final int MODE_TARGET = 2;

    public static final int MODE_MAGIC = 3;

    public static final int MODE_GOODS = 4;

    public static final int MODE_SHOP = 5;

    public static final int MODE_SUMMARY = 6;

    /**
     * The list to restore when backing out of a sub-mode; it is saved just before a sub-list
     * replaces menu.
     */
    MenuList previousMenu;

    /**
     * A modal message or yes/no dialog. While it is non-null it takes the frame's input in main,
     * magic and shop modes instead of menu.
     */
    MenuList dialogMenu;

    /**
     * The description panel drawn at textX/textY. In the shop it instead holds the money and
     * total-cost pair.
     */
    InfoPanel infoBox;

    /**
     * The count or MP-cost label for the focused entry. In the shop it holds the focused item's
     * description.
     */
    InfoPanel countBox;

    GameImage pointerImage;

    /**
     * Item ids sold in the shop; counts and the shop rows are index-aligned with this array.
     */
    int[] itemIds = {6, 7, 8, 9, 10};

    /**
     * Always one of the MODE_* values, set only through setState().
     */
    private int state;

    /**
     * In MODE_MAGIC and MODE_GOODS, true means the player is picking targets and false means
     * browsing the list. In MODE_MAIN it only changes the panel clip height in render().
     */
    boolean justEntered;

    /**
     * True when MODE_MAGIC target picking was opened by the special action at main index 4. In
     * that case there is no skill list, so backing out returns straight to MODE_MAIN.
     */
    boolean learning;

    /**
     * In the shop this is the focused row (subType minus 100). In the goods and magic lists it
     * holds the focused entry's id, so an unchanged id skips rebuilding the panels.
     */
    int selectedIndex;

    /**
     * Cleared by resetShop(). While it is true, update() ignores shop input.
     */
    boolean shopActive;

    /**
     * Purchase count per shop item, each kept in the range 0..9 by adjustCount().
     */
    int[] counts;

    /**
     * Sum of weight times count over all shop items, maintained incrementally rather than
     * recomputed.
     */
    int totalCost;

    MenuList menu;

    /**
     * Pointer x per selected target, 6 px left of the target's x.
     */
    int[] itemX;

    /**
     * Pointer y per selected target, 14 px above the target's top. render() nudges these values to
     * make the pointers bob.
     */
    int[] itemY;

    /**
     * Counts render() calls and drives the pointer bobbing.
     */
    int frameCount;

    int textX = 2;

    int textY = 2;

    /**
     * Shared index into whatever is being browsed: the main list, heroes or enemies. Each mode
     * resets it to 0 or to its first target when it sets up a selection.
     */
    int cursor;

    /**
     * The acting hero. It is null after finish() until the next enter().
     */
    FightScreen hero;

    /**
     * The skill id being targeted. For the special action this is the hero's rank.
     */
    int selectedMagic;

    int selectedGoods;

    BattleScreen battle;

    /**
     * The chosen targets in selection order; getFirstSelected() reads element 0.
     */
    Vector selectedList;

    /**
     * The arrow image currently drawn left of the focused shop count. adjustCount() swaps in the
     * active image and update() restores the normal one on key release.
     */
    GameImage leftArrow;

    GameImage rightArrow;

    GameImage leftArrowNormal;

    GameImage leftArrowActive;

    GameImage rightArrowNormal;

    GameImage rightArrowActive;

    /**
     * Shared by all instances and filled by loadSprites(); enter() hands it to
     * showTwoPanelLayout().
     */
    private static DataPair panelSprite;

    private static DataPair iconSprite;
    /**
     * The party index of the current hero, copied from it in enter().
     */
    public int heroIndex;

    /**
     * Only the pointer and the four arrow variants load here. leftArrow and rightArrow stay null
     * until resetShop() assigns the normal images.
     */
    public BattleMenu(BattleScreen battle) {
        this.pointerImage = GameUtils.loadImage("/fightUI/zhandoujiantou.png");
        this.leftArrowNormal = GameUtils.loadImage("/menu/left1.png");
        this.leftArrowActive = GameUtils.loadImage("/menu/left2.png");
        this.rightArrowNormal = GameUtils.loadImage("/menu/right1.png");
        this.rightArrowActive = GameUtils.loadImage("/menu/right2.png");
        this.battle = battle;
    }

    public static void loadSprites() {
        panelSprite = DrawUtil.loadDataPair("/fightUI/panzhi.sprite", "/fightUI/panzhi.png");
    }

    /**
     * Resets cursor and flags for a new hero and points at the hero itself before any target
     * exists. selectedList starts empty, so getFirstSelected() has nothing to return until a mode
     * selects something. Every return to MODE_MAIN ends, as this does, with
     * setRewardsPending(true).
     */
    public void enter(FightScreen hero) {
        this.cursor = 0;
        this.justEntered = true;
        this.hero = hero;
        setSingleTarget(this.hero);
        this.heroIndex = hero.getPartyIndex();
        this.menu = new MenuList();
        this.menu.showTwoPanelLayout(panelSprite, null, hero.hasCharges());
        this.menu.setListener(this);
        this.selectedList = new Vector();
        setState(MODE_MAIN);
        this.battle.setRewardsPending(true);
    }

    public void clearHero() {
        this.hero = null;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Replaces the whole selection with one actor and moves the single pointer to it. Through
     * setSingleTarget() it also sets justEntered.
     */
    public void selectOne(Role actor) {
        this.selectedList.removeAllElements();
        this.selectedList.addElement(actor);
        setSingleTarget(actor);
    }

    /**
     * Replaces the selection with every given actor in order and lays out one pointer per actor.
     * Unlike selectOne(), it leaves justEntered untouched.
     */
    public void selectAll(Role[] actors) {
        this.selectedList.removeAllElements();
        for (int i = 0; i < actors.length; i++) {
            this.selectedList.addElement(actors[i]);
        }
        setTargetPositions(actors);
    }

    /**
     * Copies the selection into a fresh array, so the result does not change when the selection is
     * later replaced.
     */
    public Role[] getSelected() {
        Role[] result = new Role[this.selectedList.size()];
        this.selectedList.copyInto(result);
        return result;
    }

    /**
     * Vector.elementAt(0) throws ArrayIndexOutOfBoundsException when nothing is selected, which is
     * the case right after enter().
     */
    public Role getFirstSelected() {
        return (Role) this.selectedList.elementAt(0);
    }

    public FightScreen getHero() {
        return this.hero;
    }

    /**
     * A press on KEY_BACK_FLAG backs out of every sub-mode. Each back path restores previousMenu,
     * drops infoBox, re-points at the hero and returns to MODE_MAIN.
     */
    public void update() {
        switch (this.state) {
            case MODE_MAIN:
                // While a dialog is showing, any key closes it, and the main list gets no input
                // that frame.
                if (this.dialogMenu != null) {
                    if (GameCanvas.anyPressed()) {
                        this.dialogMenu = null;
                    }
                } else if (this.menu != null) {
                    this.menu.onShow();
                }
                break;
            case MODE_TARGET:
                // handleItemInput() may confirm and call finish(), which clears hero and the
                // menus.
                handleItemInput();
                if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG)) {
                    this.menu = this.previousMenu;
                    this.infoBox = null;
                    setSingleTarget(this.hero);
                    setState(MODE_MAIN);
                    this.battle.setRewardsPending(true);
                    break;
                }
                break;
            case MODE_MAGIC:
                // Here the flag means a skill is chosen and its targets are being picked.
                if (this.justEntered) {
                    handleMagicInput();
                    if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG)) {
                        // The special action never replaced menu, so falling back to MODE_MAIN
                        // shows the main list again.
                        if (this.learning) {
                            this.justEntered = false;
                            setState(MODE_MAIN);
                            setSingleTarget(this.hero);
                            this.learning = false;
                            break;
                        } else {
                            // Backing out of skill targeting stays in MODE_MAGIC and returns to
                            // browsing the skill list.
                            this.justEntered = false;
                            this.battle.setRewardsPending(false);
                            break;
                        }
                    }
                } else if (this.dialogMenu != null) {
                    this.dialogMenu.onShow();
                    break;
                } else {
                    // Browsing the skill list; backing out restores the main list.
                    this.menu.onShow();
                    if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG)) {
                        this.menu = this.previousMenu;
                        this.infoBox = null;
                        setState(MODE_MAIN);
                        setSingleTarget(this.hero);
                        this.battle.setRewardsPending(true);
                        break;
                    }
                }
                break;
            case MODE_GOODS:
                // Picking heroes for the chosen item; backing out returns to the item list.
                if (this.justEntered) {
                    handleTargetInput();
                    if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG)) {
                        this.justEntered = false;
                        this.battle.setRewardsPending(false);
                        break;
                    }
                } else {
                    this.menu.onShow();
                    if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG)) {
                        this.menu = this.previousMenu;
                        this.infoBox = null;
                        setState(MODE_MAIN);
                        setSingleTarget(this.hero);
                        this.battle.setRewardsPending(true);
                        break;
                    }
                }
                break;
            case MODE_SHOP:
                if (!this.shopActive) {
                    if (this.dialogMenu == null) {
                        this.menu.onShow();
                        if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG)) {
                            // Leaving the shop undoes resetShop()'s setAutoBattle(false) and drops
                            // both shop panels before restoring the main list.
                            this.menu = null;
                            this.countBox = null;
                            this.infoBox = null;
                            this.menu = this.previousMenu;
                            this.battle.setRewardsPending(true);
                            this.battle.setAutoBattle(true);
                            setState(MODE_MAIN);
                        }
                        // restore the idle arrow images once the key is released
                        if (GameCanvas.anyReleased()) {
                            this.leftArrow = this.leftArrowNormal;
                            this.rightArrow = this.rightArrowNormal;
                            return;
                        }
                        return;
                    }
                    // The purchase confirmation or result message takes focus until it is
                    // dismissed.
                    this.dialogMenu.onShow();
                    return;
                }
                return;
        }
    }

    /**
     * Cost 9 marks an item that affects all heroes. handleGoodsAction() has already selected them
     * all, so only confirm is read. Any other item targets one hero, with the cursor wrapping:
     * with 3 heroes, up from 0 goes to 2. Confirm removes one unit from roleItems and queues the
     * item. setFinishing() gets true only when the item's duration is 2.
     */
    public void handleTargetInput() {
        if (PhysicsEntry.getPhysicCost(this.selectedGoods) == 9) {
            if (GameCanvas.isPressed(GameCanvas.KEY_OK_COMBO) || GameCanvas.isPressed(GameCanvas.KEY_SELECT_FLAG)) {
                this.battle.pushStackAll(getSelected());
                this.hero.setDirection(6);
                this.hero.queueSkill(this.selectedGoods);
                GameMain.roleItems.removeEntry(this.selectedGoods, 1);
                if (PhysicsEntry.getPhysicDuration(this.selectedGoods) == 2) {
                    this.battle.setFinishing(true);
                } else {
                    this.battle.setFinishing(false);
                }
                finish();
            }
        } else if (GameCanvas.isPressed(GameCanvas.KEY_UP_COMBO)) {
            this.cursor--;
            if (this.cursor < 0) {
                this.cursor = this.battle.heroes.length - 1;
            }
            selectOne(this.battle.heroes[this.cursor]);
        } else if (GameCanvas.isPressed(GameCanvas.KEY_DOWN_COMBO)) {
            this.cursor++;
            if (this.cursor >= this.battle.heroes.length) {
                this.cursor = 0;
            }
            selectOne(this.battle.heroes[this.cursor]);
        } else if (GameCanvas.isPressed(GameCanvas.KEY_OK_COMBO) || GameCanvas.isPressed(GameCanvas.KEY_SELECT_FLAG)) {
            this.battle.pushStack(getFirstSelected());
            this.hero.setDirection(6);
            GameMain.roleItems.removeEntry(this.selectedGoods, 1);
            this.hero.queueSkill(this.selectedGoods);
            if (PhysicsEntry.getPhysicDuration(this.selectedGoods) == 2) {
                this.battle.setFinishing(true);
            } else {
                this.battle.setFinishing(false);
            }
            finish();
        }
    }

    /**
     * LevelScene.sideOf() picks the side (1 heroes, 2 enemies) and targetCountOf() picks the count (1
     * single, 2 a pair, anything else the preselected group). Other sides take no input.
     */
    public void handleMagicInput() {
        // The local magicId is the skill id; the switch below acts on its side.
        int magicId = this.selectedMagic;
        int targetRow = LevelScene.targetCountOf(magicId);
        switch (LevelScene.sideOf(magicId)) {
            case MODE_MAIN:
                if (targetRow == 1) {
                    handleSingleInput(this.battle.heroes);
                    return;
                } else if (targetRow == 2) {
                    handlePairInput(this.battle.heroes);
                    return;
                } else if (GameCanvas.isPressed(GameCanvas.KEY_OK_COMBO) || GameCanvas.isPressed(GameCanvas.KEY_SELECT_FLAG)) {
                    this.battle.pushStackAll(getSelected());
                    this.hero.setDirection(2);
                    this.hero.addAction(this.selectedMagic);
                    finish();
                    return;
                } else {
                    return;
                }
            case MODE_TARGET:
                if (targetRow == 1) {
                    handleSingleInput(this.battle.enemies);
                    return;
                } else if (targetRow == 2) {
                    handlePairInput(this.battle.enemies);
                    return;
                } else if (GameCanvas.isPressed(GameCanvas.KEY_OK_COMBO) || GameCanvas.isPressed(GameCanvas.KEY_SELECT_FLAG)) {
                    this.battle.pushStackAll(getSelected());
                    this.hero.setDirection(2);
                    this.hero.addAction(this.selectedMagic);
                    finish();
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Picks one target from the given side with a wrapping cursor. Unlike handleItemInput(), it
     * does not skip targets at 0 HP. Confirm faces direction 2 and queues the skill with
     * addAction(), where items use queueSkill().
     */
    public void handleSingleInput(Role[] targets) {
        if (GameCanvas.isPressed(GameCanvas.KEY_UP_COMBO)) {
            this.cursor--;
            if (this.cursor < 0) {
                this.cursor = targets.length - 1;
            }
            selectOne(targets[this.cursor]);
        } else if (GameCanvas.isPressed(GameCanvas.KEY_DOWN_COMBO)) {
            this.cursor++;
            if (this.cursor >= targets.length) {
                this.cursor = 0;
            }
            selectOne(targets[this.cursor]);
        } else if (GameCanvas.isPressed(GameCanvas.KEY_OK_COMBO) || GameCanvas.isPressed(GameCanvas.KEY_SELECT_FLAG)) {
            this.battle.pushStack(getFirstSelected());
            this.hero.setDirection(2);
            this.hero.addAction(this.selectedMagic);
            finish();
        }
    }

    /**
     * The pair is always the cursor's target and the next one, wrapping at the end. With 4
     * enemies, down from cursor 2 gives 3 and 0. With 2 or fewer targets the cursor keys do
     * nothing, so the pair preset by handleMagicAction() is what confirm uses.
     */
    public void handlePairInput(Role[] targets) {
        int nextIndex;
        if (targets.length > 2) {
            if (GameCanvas.isPressed(GameCanvas.KEY_UP_COMBO)) {
                this.cursor--;
                if (this.cursor < 0) {
                    this.cursor = targets.length - 1;
                }
                int nextIndex2 = this.cursor + 1;
                if (nextIndex2 >= targets.length) {
                    nextIndex2 = 0;
                }
                selectAll(new Role[]{targets[this.cursor], targets[nextIndex2]});
            } else if (GameCanvas.isPressed(GameCanvas.KEY_DOWN_COMBO)) {
                this.cursor++;
                if (this.cursor >= targets.length) {
                    this.cursor = 0;
                }
                int nextIndex3 = this.cursor + 1;
                if (nextIndex3 >= targets.length) {
                    nextIndex = 0;
                } else {
                    nextIndex = nextIndex3;
                }
                selectAll(new Role[]{targets[this.cursor], targets[nextIndex]});
            }
        }
        if (GameCanvas.isPressed(GameCanvas.KEY_OK_COMBO) || GameCanvas.isPressed(GameCanvas.KEY_SELECT_FLAG)) {
            this.battle.pushStackAll(getSelected());
            this.hero.setDirection(2);
            this.hero.addAction(this.selectedMagic);
            finish();
        }
    }

    /**
     * Enemy picking for a normal attack. The cursor wraps at both ends of the enemy array and
     * passes over enemies at 0 HP, which the array keeps until the turn ends.
     */
    public void handleItemInput() {
        if (GameCanvas.isPressed(GameCanvas.KEY_UP_COMBO)) {
            // steps caps the search at one full lap, so an array where every enemy has 0 HP cannot
            // loop forever; in that case the cursor ends back where it began. With 3 enemies,
            // cursor 0 and enemy 2 dead, up visits 2, then 1, and stops at 1.
            int steps = 0;
            do {
                this.cursor--;
                if (this.cursor < 0) {
                    this.cursor = this.battle.enemies.length - 1;
                }
            } while (++steps < this.battle.enemies.length && this.battle.enemies[this.cursor].getHp() <= 0);
            selectOne(this.battle.enemies[this.cursor]);
        } else if (GameCanvas.isPressed(GameCanvas.KEY_DOWN_COMBO)) {
            int steps = 0;
            do {
                this.cursor++;
                if (this.cursor >= this.battle.enemies.length) {
                    this.cursor = 0;
                }
            } while (++steps < this.battle.enemies.length && this.battle.enemies[this.cursor].getHp() <= 0);
            selectOne(this.battle.enemies[this.cursor]);
        } else if (GameCanvas.isPressed(GameCanvas.KEY_OK_COMBO) || GameCanvas.isPressed(GameCanvas.KEY_SELECT_FLAG)) {
            // A plain attack pushes only the target and queues no skill, and faces direction 1.
            this.hero.setDirection(1);
            this.battle.pushStack(getFirstSelected());
            finish();
        }
    }

    /**
     * Every confirm path ends here. It hands the turn back to BattleScreen and drops the hero, the
     * lists and the selection, so enter() must run again before this menu is used.
     */
    public void finish() {
        this.battle.setActionPending(false);
        this.battle.setRewardsPending(true);
        // In every turn mode except 1 (where the hero was queued before the menu), the hero joins
        // the turn queue and its cooldown is reset to -1.
        if (BattleScreen.turnMode != 1) {
            this.battle.addUnitToTurnQueue(this.hero);
            this.hero.setCooldown(-1);
        }
        // The battle moves to state 2 only when exactly one turn is left in the queue and the
        // array of spawned enemies is not empty.
        if (this.battle.turnQueue.size() == 1 && this.battle.spawnedEnemies.length != 0) {
            this.battle.setState(BattleScreen.STATE_SELECT);
        }
        this.menu = null;
        this.previousMenu = null;
        this.infoBox = null;
        this.countBox = null;
        this.hero = null;
        this.selectedList = null;
        RecordUtil.closeCachedStore();
    }

    public void render(GameGraphics g) {
        this.frameCount++;
        // make the target pointers bob up and down
        for (int i = 0; i < this.itemY.length; i++) {
            // Over each 20-frame cycle the pointers move 1 px up on frame 9 and 1 px down on frame
            // 19, because the frame-19 test runs first. The net drift is zero.
            if (this.frameCount % 20 == 19) {
                this.itemY[i] = this.itemY[i] + 1;
            } else if (this.frameCount % 10 == 9) {
                this.itemY[i] = this.itemY[i] - 1;
            }
        }
        if (this.justEntered) {
            // The panel image is clipped to one text line. At main index 4 the info box may need
            // two lines, and browsing lists always gets two.
            if (this.cursor != 4) {
                g.setClip(0, this.textY, GameCanvas.getScreenWidth(), this.battle.fontHeight + 1);
            } else {
                g.setClip(0, this.textY, GameCanvas.getScreenWidth(), (this.battle.fontHeight * 2) + 2);
            }
        } else {
            g.setClip(0, this.textY, GameCanvas.getScreenWidth(), (this.battle.fontHeight * 2) + 2);
        }
        // The panel draws inside that clip, then the clip is reset to the full screen for
        // everything else.
        g.drawImage(this.battle.panelImage, 0, 2, 0);
        g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        switch (this.state) {
            case MODE_MAIN:
                if (this.menu != null) {
                    this.menu.paint(g);
                }
                // Indices 0 to 3 show a caption and point at the caster. Index 4 shows the special
                // action's description and remaining charges, or a no-charges note.
                if (this.cursor != 4) {
                    g.setColor(-1);
                    String text = "";
                    if (this.cursor == 0) {
                        text = "普通攻击";
                    } else if (this.cursor == 1) {
                        text = "技能";
                    } else if (this.cursor == 2) {
                        text = "物品";
                    } else if (this.cursor == 3) {
                        text = "商店";
                    }
                    g.drawString(text, this.textX, this.textY, 0);
                    renderCaster(g);
                } else if (this.infoBox == null) {
                    // The info box is built once and reused on later frames, so its charge count
                    // stays fixed until a back path or finish() nulls infoBox.
                    boolean hasCharges = this.hero.hasCharges();
                    this.infoBox = new InfoPanel();
                    if (hasCharges) {
                        this.infoBox.addButton(String.valueOf(LevelScene.descriptionOf(this.hero.getRank())) + ",剩余次数" + String.valueOf(this.hero.getCharges()), this.textX, this.textY, 236);
                    } else {
                        this.infoBox.addButton("技能次数为0", this.textX, this.textY, 236);
                    }
                    this.infoBox.draw(g);
                } else {
                    this.infoBox.draw(g);
                }
                if (this.dialogMenu != null) {
                    this.dialogMenu.paint(g);
                    return;
                }
                return;
            case MODE_TARGET:
                renderStatus(g);
                return;
            case MODE_MAGIC:
                if (this.justEntered) {
                    renderMagicTarget(g);
                    return;
                }
                if (this.dialogMenu != null) {
                    this.dialogMenu.paint(g);
                }
                this.menu.paint(g);
                // The up and down hints appear when the first or last row is disabled, meaning it
                // has been scrolled out of the visible window.
                if (this.menu.childCount() > 0) {
                    if (!this.menu.childAt(0).isEnabled()) {
                        g.drawImage(GameMain.buttonUp, 220, GameCanvas.getScreenHeight() - 86 + 11, 0);
                    }
                    if (!this.menu.childAt(this.menu.childCount() - 1).isEnabled()) {
                        g.drawImage(GameMain.buttonDown, 220, 304, 0);
                    }
                }
                if (this.infoBox != null) {
                    this.infoBox.draw(g);
                    if (this.countBox != null) {
                        this.countBox.draw(g);
                        return;
                    }
                    return;
                }
                return;
            case MODE_GOODS:
                if (this.justEntered) {
                    renderItemTarget(g);
                    return;
                }
                this.menu.paint(g);
                if (this.menu.childCount() > 0) {
                    if (!this.menu.childAt(0).isEnabled()) {
                        g.drawImage(GameMain.buttonUp, 220, GameCanvas.getScreenHeight() - 86 + 11, 0);
                    }
                    if (!this.menu.childAt(this.menu.childCount() - 1).isEnabled()) {
                        g.drawImage(GameMain.buttonDown, 220, 304, 0);
                    }
                }
                if (this.infoBox != null) {
                    this.infoBox.draw(g);
                    if (this.countBox != null) {
                        this.countBox.draw(g);
                        return;
                    }
                    return;
                }
                return;
            case MODE_SHOP:
                renderShop(g);
                return;
            case MODE_SUMMARY:
            // MODE_SUMMARY draws only the panel above.
            default:
                return;
        }
    }

    /**
     * Draws the full-screen shop: six row frames from y 52 in 30 px steps, a description frame at
     * y 250, and a count column at x 164. Counts appear only for enabled, visible rows, and the
     * focused row's count uses a second colour. counts and the menu rows both come from itemIds,
     * so childAt(i2) matches counts[i2].
     */
    public void renderShop(GameGraphics g) {
        int width = GameCanvas.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        GameMain.frameBorder.draw(g, 0, 0, width, height);
        g.drawImage(GameMain.buttonOk, 6, height - 10, 36);
        g.drawImage(GameMain.buttonCancel, width - 6, height - 10, 40);
        for (int i = 0; i < 6; i++) {
            GameMain.frameSmall.render(g, 20, 52 + i * 30, 200, 20);
        }
        GameMain.frameLarge.render(g, 20, 250, 200, 60);
        if (this.menu.childCount() > 0) {
            if (!this.menu.childAt(0).isEnabled()) {
                g.drawImage(GameMain.buttonUp, (GameCanvas.getScreenWidth() / 2) - 8, 42, 0);
            }
            if (!this.menu.childAt(this.menu.childCount() - 1).isEnabled()) {
                g.drawImage(GameMain.buttonDown, (GameCanvas.getScreenWidth() / 2) - 8, 228, 0);
            }
        }
        this.menu.paint(g);
        this.infoBox.draw(g);
        this.countBox.draw(g);
        int offset = 164;
        for (int i2 = 0; i2 < this.counts.length; i2++) {
            int y = this.menu.childAt(i2).getOffsetY();
            if (this.menu.childAt(i2).isEnabled()) {
                g.setColor(-461387);
                if (this.menu.childAt(i2) == this.menu.getFocus()) {
                    g.setColor(-16372414);
                }
                g.drawString(String.valueOf(this.counts[i2]), offset, y, 0);
            }
        }
        if (this.menu.getFocus() != null) {
            // The arrows flank the focused row's count, 6 px to the left and 10 px to the right of
            // the count column.
            g.drawImage(this.leftArrow, offset - 6, this.menu.getFocus().getOffsetY() + 5, 0);
            g.drawImage(this.rightArrow, offset + 10, this.menu.getFocus().getOffsetY() + 5, 0);
        }
        if (this.dialogMenu != null) {
            this.dialogMenu.paint(g);
        }
    }

    public void renderStatus(GameGraphics g) {
        // Shown while an enemy is being picked for a normal attack. The cast to Fighter relies on
        // the selection coming from battle.enemies.
        g.drawImage(this.pointerImage, getFirstSelected().getX() - 6, this.itemY[0], 0);
        g.setColor(-1);
        g.drawString(String.valueOf(((Fighter) getFirstSelected()).getName()) + " 等级" + getFirstSelected().getLevel(), this.textX, this.textY, 0);
    }

    public void renderItemTarget(GameGraphics g) {
        // All-hero items draw one pointer per hero with no caption, using the stored itemX and
        // itemY positions. Single-target items also show the hero's name.
        int physicCost = PhysicsEntry.getPhysicCost(this.selectedGoods);
        g.setColor(-1);
        if (physicCost == 9) {
            for (int i = 0; i < getSelected().length; i++) {
                g.drawImage(this.pointerImage, this.itemX[i], this.itemY[i], 0);
            }
            return;
        }
        g.drawImage(this.pointerImage, this.itemX[0], this.itemY[0], 0);
        g.drawString(getFirstSelected().getName(), this.textX, this.textY, 0);
    }

    public void renderMagicTarget(GameGraphics g) {
        int magicId = this.selectedMagic;
        // The local cols holds the skill's side; it is compared against the MODE_* values as the
        // class comment describes.
        int cols = LevelScene.sideOf(magicId);
        int targetRow = LevelScene.targetCountOf(magicId);
        g.setColor(-1);
        switch (cols) {
            case MODE_MAIN:
                if (targetRow == 1) {
                    g.drawImage(this.pointerImage, getFirstSelected().getX() - 6, this.itemY[0], 0);
                    g.drawString(((FightScreen) getFirstSelected()).getName(), this.textX, this.textY, 0);
                    return;
                }
                // Group skills list the target names when there are fewer than 3 and show a single
                // group label otherwise. Pointer x follows the target's live position, while y
                // comes from the bobbing itemY.
                String text = "";
                int length = getSelected().length;
                for (int i = 0; i < length; i++) {
                    g.drawImage(this.pointerImage, getSelected()[i].getX() - 6, this.itemY[i], 0);
                    text = String.valueOf(text) + ((FightScreen) getSelected()[i]).getName() + " ";
                }
                if (length < 3) {
                    g.drawString(text, this.textX, this.textY, 0);
                    return;
                } else {
                    g.drawString("全体", this.textX, this.textY, 0);
                    return;
                }
            case MODE_TARGET:
                if (targetRow == 1) {
                    g.drawImage(this.pointerImage, getFirstSelected().getX() - 6, this.itemY[0], 0);
                    g.drawString(String.valueOf(((Fighter) getFirstSelected()).getName()) + " 等级" + getFirstSelected().getLevel(), this.textX, this.textY, 0);
                    return;
                }
                String text2 = "";
                int length2 = getSelected().length;
                for (int i2 = 0; i2 < length2; i2++) {
                    // Enemies whose state is 7 get neither a pointer nor a name, though they still
                    // count toward the 3-target label rule.
                    if (getSelected()[i2].getState() != 7) {
                        g.drawImage(this.pointerImage, getSelected()[i2].getX() - 6, this.itemY[i2], 0);
                        text2 = String.valueOf(text2) + ((Fighter) getSelected()[i2]).getName() + " ";
                    }
                }
                if (length2 < 3) {
                    g.drawString(text2, this.textX, this.textY, 0);
                    return;
                } else {
                    g.drawString("全体", this.textX, this.textY, 0);
                    return;
                }
            default:
                return;
        }
    }

    public void renderCaster(GameGraphics g) {
        g.drawImage(this.pointerImage, this.hero.getX() - 6, this.itemY[0], 0);
        // The name is drawn at the right edge, mirroring textX, with anchor 24 instead of the
        // caption's 0.
        g.drawString(this.hero.getName(), GameCanvas.getScreenWidth() - this.textX, this.textY, 24);
    }

    public void onEvent(int type, int subType, int data) {
        // MODE_TARGET and MODE_SUMMARY ignore widget events, because target input is polled in
        // update().
        switch (this.state) {
            case MODE_MAIN:
                handleMainAction(type, subType, data);
                return;
            case MODE_TARGET:
            case MODE_SUMMARY:
            default:
                return;
            case MODE_MAGIC:
                handleMagicAction(type, subType, data);
                return;
            case MODE_GOODS:
                handleGoodsAction(type, subType, data);
                return;
            case MODE_SHOP:
                handleShopAction(type, subType, data);
                return;
        }
    }

    public void handleShopAction(int type, int subType, int data) {
        // Event types seen here: 2 and 3 move focus, 4 and 5 lower or raise a count, and 1
        // confirms. subType values of 100 and up are item rows offset by 100; lower values come
        // from dialogs.
        if (type == 3 || type == 2) {
            if (subType >= 100) {
                this.selectedIndex = subType - 100;
                DrawUtil.layoutItems(this.menu, type, this.selectedIndex);
                this.countBox.setTitle(PhysicsEntry.getPhysicDescription(data));
            }
        } else if (!(type == 4 || type == 5)) {
            if (type == 1) {
                if (subType >= 100) {
                    // Buying is allowed when hitCount covers totalCost; for example, 50 against a
                    // total of 60 shows the not-enough-money message. If every count is 0, confirm
                    // does nothing.
                    if (FightScreen.hitCount - this.totalCost >= 0) {
                        boolean isSelected = false;
                        int i = 0;
                        while (true) {
                            if (i >= this.counts.length) {
                                break;
                            } else if (this.counts[i] > 0) {
                                isSelected = true;
                                break;
                            } else {
                                i++;
                            }
                        }
                        if (isSelected) {
                            this.dialogMenu = new MenuList();
                            this.dialogMenu.showYesNoDialog(20, "确定购买所选物品吗?");
                            this.dialogMenu.setListener(this);
                            return;
                        }
                        return;
                    }
                    this.dialogMenu = new MenuList();
                    this.dialogMenu.showMessage("银两不够");
                    this.dialogMenu.setListener(this);
                } else if (subType == 20) {
                    // subType 20 completes the purchase: it adds each non-zero count to roleItems,
                    // pays totalCost, then resetShop() rebuilds the rows with the new stock and
                    // zeroed counts.
                    for (int i2 = 0; i2 < this.counts.length; i2++) {
                        if (this.counts[i2] > 0) {
                            GameMain.roleItems.addEntry(this.itemIds[i2], this.counts[i2]);
                        }
                    }
                    FightScreen.hitCount -= this.totalCost;
                    resetShop();
                    this.dialogMenu = new MenuList();
                    this.dialogMenu.showMessage("购买成功");
                    this.dialogMenu.setListener(this);
                } else if (subType == 21) {
                    if (this.dialogMenu != null) {
                        this.dialogMenu.detach();
                        this.dialogMenu = null;
                    }
                } else if (subType == 30) {
                    if (this.dialogMenu != null) {
                        this.dialogMenu.detach();
                        this.dialogMenu = null;
                    }
                } else if (subType != 50 && subType == 51) {
                    this.dialogMenu = null;
                }
            }
        } else if (subType >= 100) {
            // data carries the item id, which adjustCount() uses to look up the item's weight.
            adjustCount(type, data);
        }
    }

    /**
     * Rebuilds the shop from scratch: current stock per item for the row labels, zeroed purchase
     * counts, a money/total pair and the first item's description. The stock array grows one slot
     * per item, ending with itemIds.length entries. The description button at 24,254 sits inside
     * the frame renderShop() draws at 20,250. Auto battle is switched off until the player backs
     * out.
     */
    public void resetShop() {
        this.shopActive = false;
        this.totalCost = 0;
        this.selectedIndex = 0;
        int[] counts2 = new int[0];
        for (int i = 0; i < this.itemIds.length; i++) {
            counts2 = DrawUtil.expandArray(counts2, 1);
            counts2[counts2.length - 1] = GameMain.roleItems.getEntryCount(this.itemIds[i]);
        }
        this.counts = new int[this.itemIds.length];
        this.menu = new MenuList();
        this.menu.addNumberRows(0, this.itemIds, counts2, 1);
        this.menu.setListener(this);
        this.menu.setMode(1);
        this.infoBox = new InfoPanel();
        this.infoBox.addTitledRow(String.valueOf(FightScreen.hitCount), String.valueOf(this.totalCost));
        this.infoBox.setPair(String.valueOf(FightScreen.hitCount), String.valueOf(this.totalCost), true);
        this.countBox = new InfoPanel();
        this.countBox.addButton(String.valueOf(PhysicsEntry.getPhysicDescription(this.itemIds[0])), 24, 254, 192);
        this.battle.setRewardsPending(false);
        this.battle.setAutoBattle(false);
        this.leftArrow = this.leftArrowNormal;
        this.rightArrow = this.rightArrowNormal;
        setState(MODE_SHOP);
    }

    /**
     * The second parameter receives the item id rather than a dialog code.
     */
    public void adjustCount(int mode, int subType) {
        int weight = PhysicsEntry.getPhysicWeight(subType);
        // the purchase count of an item wraps around between 0 and 9
        if (mode == 4) {
            this.totalCost -= weight;
            this.counts[this.selectedIndex]--;
            if (this.counts[this.selectedIndex] < 0) {
                this.totalCost += weight;
                this.counts[this.selectedIndex] = 9;
                this.totalCost += weight * 9;
            }
            this.infoBox.setPair(String.valueOf(FightScreen.hitCount), String.valueOf(this.totalCost), true);
            this.leftArrow = this.leftArrowActive;
        } else if (mode == 5) {
            this.totalCost += weight;
            this.counts[this.selectedIndex]++;
            if (this.counts[this.selectedIndex] > 9) {
                this.totalCost -= weight;
                this.counts[this.selectedIndex] = 0;
                this.totalCost -= weight * 9;
            }
            this.infoBox.setPair(String.valueOf(FightScreen.hitCount), String.valueOf(this.totalCost), true);
            this.rightArrow = this.rightArrowActive;
        }
    }

    public void handleGoodsAction(int type, int subType, int data) {
        // Focus moves rebuild the description and stock panels only when the focused item id
        // changes.
        if (type == 3 || type == 2 || type == 4 || type == 5) {
            if (subType >= 100 && data != this.selectedIndex) {
                updateCursorLayout(type, subType - 100);
                String text = PhysicsEntry.getPhysicDescription(data);
                this.infoBox = new InfoPanel();
                this.infoBox.addButton(text, this.textX, this.textY, 236);
                String count = String.valueOf(GameMain.roleItems.getEntryCount(data));
                this.countBox = new InfoPanel();
                this.countBox.addSmallLabel(count);
                this.selectedIndex = data;
                return;
            }
            return;
        }
        if (type == 1 && subType >= 100) {
            this.selectedGoods = data;
            // Cost 9 preselects every hero; anything else starts on the first hero. Either way
            // justEntered switches update() to target picking.
            if (PhysicsEntry.getPhysicCost(data) == 9) {
                selectAll(this.battle.heroes);
                this.cursor = 0;
            } else {
                selectOne(this.battle.heroes[0]);
                this.cursor = 0;
            }
            this.justEntered = true;
            this.battle.setRewardsPending(true);
        }
    }

    /**
     * Keeps a two-column list showing 6 entries, or 3 rows. Focusing a disabled entry scrolls by
     * one row: modes 3 and 5 reveal a later row and hide the row 6 entries back, shifting every
     * item up by rowSpacing. Modes 2 and 4 reveal an earlier row, hide the row 6 entries ahead,
     * and shift everything down. For example, with rows 0 to 5 visible, focusing 6 enables 6 and
     * 7, disables 0 and 1, and moves all items up.
     */
    public void updateCursorLayout(int mode, int index) {
        int totalItems = this.menu.childCount();
        int lastColumn = 6;
        // scroll the two-column list by one row when the focused item is hidden
        if (!this.menu.childAt(index).isEnabled()) {
            if (mode == 3 || mode == 5) {
                if (index % 2 == 0) {
                    this.menu.childAt(index).enable();
                    if (index < totalItems - 1) {
                        this.menu.childAt(index + 1).enable();
                    }
                    if (index - lastColumn >= 0) {
                        this.menu.childAt((index - lastColumn) + 1).disable();
                        this.menu.childAt(index - lastColumn).disable();
                    }
                } else {
                    this.menu.childAt(index).enable();
                    this.menu.childAt(index - 1).enable();
                    if (index - lastColumn - 1 >= 0) {
                        this.menu.childAt(index - lastColumn).disable();
                        this.menu.childAt((index - lastColumn) - 1).disable();
                    }
                }
                for (int i = 0; i < totalItems; i++) {
                    Widget item = this.menu.childAt(i);
                    item.setOffset(item.getOffsetX(), item.getOffsetY() - this.menu.rowSpacing);
                }
            } else if (mode == 2 || mode == 4) {
                if (index % 2 == 0) {
                    this.menu.childAt(index).enable();
                    this.menu.childAt(index + 1).enable();
                    if (index + lastColumn < totalItems) {
                        this.menu.childAt(index + lastColumn).disable();
                    }
                    if (index + lastColumn + 1 < totalItems) {
                        this.menu.childAt(index + lastColumn + 1).disable();
                    }
                } else {
                    this.menu.childAt(index).enable();
                    this.menu.childAt(index - 1).enable();
                    if (index + lastColumn - 1 < totalItems) {
                        this.menu.childAt((index + lastColumn) - 1).disable();
                    }
                    if (index + lastColumn < totalItems) {
                        this.menu.childAt(index + lastColumn).disable();
                    }
                }
                for (int i2 = 0; i2 < totalItems; i2++) {
                    Widget item2 = this.menu.childAt(i2);
                    item2.setOffset(item2.getOffsetX(), item2.getOffsetY() + this.menu.rowSpacing);
                }
            }
        }
    }

    /**
     * selectedIndex holds the focused skill id here as well. A confirm first checks MP against
     * mpCostOf() and then sets up targets by side and count.
     */
    public void handleMagicAction(int type, int subType, int data) {
        if (type == 3 || type == 2 || type == 4 || type == 5) {
            if (subType >= 100 && data != this.selectedIndex) {
                updateCursorLayout(type, subType - 100);
                String text = LevelScene.descriptionOf(data);
                this.selectedIndex = data;
                this.infoBox = new InfoPanel();
                this.infoBox.addButton(text, this.textX, this.textY, 236);
                String count = String.valueOf(LevelScene.mpCostOf(data));
                this.countBox = new InfoPanel();
                this.countBox.addLabel(count);
                return;
            }
            return;
        }
        if (type == 1) {
            if (subType >= 100) {
                // The local magicId holds sideOf(data), the skill's side, not a skill id.
                int magicId = LevelScene.sideOf(data);
                this.selectedMagic = data;
                // An MP shortfall only shows a message, and the list stays active behind the
                // dialog.
                if (this.hero.getMp() < LevelScene.mpCostOf(this.selectedMagic)) {
                    this.dialogMenu = new MenuList();
                    this.dialogMenu.showMessage("内力不足");
                    this.dialogMenu.setListener(this);
                } else {
                    int targetRow = LevelScene.targetCountOf(this.selectedMagic);
                    switch (magicId) {
                        case MODE_MAIN:
                            // A count of 0 is a self-cast: it is pushed and finished at once with
                            // no target picking.
                            if (targetRow == 0) {
                                this.battle.pushStack(this.hero);
                                this.hero.setDirection(2);
                                this.hero.addAction(this.selectedMagic);
                                finish();
                                this.cursor = 0;
                            } else if (targetRow == 1) {
                                selectOne(this.battle.heroes[0]);
                                this.cursor = 0;
                            } else if (targetRow == 2) {
                                // A pair is clamped to the side's size, so a party of one gets a
                                // one-element group.
                                if (targetRow > this.battle.heroes.length) {
                                    targetRow = this.battle.heroes.length;
                                }
                                FightScreen[] selected = new FightScreen[targetRow];
                                for (int k = 0; k < targetRow; k++) {
                                    selected[k] = this.battle.heroes[k];
                                }
                                selectAll(selected);
                                this.cursor = 0;
                            } else {
                                selectAll(this.battle.heroes);
                                this.cursor = 0;
                            }
                            this.justEntered = true;
                            this.battle.setRewardsPending(true);
                            return;
                        case MODE_TARGET:
                            if (targetRow == 1) {
                                selectOne(this.battle.enemies[0]);
                                this.cursor = 0;
                            } else if (targetRow == 2) {
                                if (targetRow > this.battle.enemies.length) {
                                    targetRow = this.battle.enemies.length;
                                }
                                Fighter[] selected2 = new Fighter[targetRow];
                                for (int k2 = 0; k2 < targetRow; k2++) {
                                    selected2[k2] = this.battle.enemies[k2];
                                }
                                selectAll(selected2);
                                this.cursor = 0;
                            } else {
                                selectAll(this.battle.enemies);
                                this.cursor = 0;
                            }
                            this.justEntered = true;
                            this.battle.setRewardsPending(true);
                            return;
                        default:
                            // Other sides still switch to target picking, but handleMagicInput()
                            // reads no input for them, so only the back key leaves.
                            this.justEntered = true;
                            this.battle.setRewardsPending(true);
                            return;
                    }
                }
            } else if (subType == 30) {
                this.dialogMenu = null;
            }
        }
    }

    /**
     * Places one pointer 6 px left of the target and 14 px above its top; a target at y 200 with
     * height 40 gets pointer y 146. It also sets justEntered, so a back path that clears the flag
     * and then calls this method ends with the flag true.
     */
    public void setSingleTarget(Role target) {
        this.itemX = new int[1];
        this.itemY = new int[1];
        this.itemX[0] = target.getX() - 6;
        this.itemY[0] = (target.getY() - target.getHeight()) - 14;
        this.justEntered = true;
    }

    /**
     * Uses the same offsets as setSingleTarget() for each target, but leaves justEntered
     * unchanged.
     */
    public void setTargetPositions(Role[] targets) {
        this.itemX = new int[targets.length];
        this.itemY = new int[targets.length];
        for (int i = 0; i < targets.length; i++) {
            this.itemX[i] = targets[i].getX() - 6;
            this.itemY[i] = (targets[i].getY() - targets[i].getHeight()) - 14;
        }
    }

    public void handleMainAction(int type, int subType, int data) {
        // Every event, including focus moves, copies the row into cursor, which render() uses to
        // choose the caption.
        this.cursor = subType;
        if (type == 1) {
            this.justEntered = false;
            this.battle.setFinishing(false);
            // Attack starts on the first enemy with HP above 0 and saves the main list so the back
            // key can restore it.
            if (subType == 0) {
                this.previousMenu = this.menu;
                this.menu = null;
                boolean found = false;
                int i = 0;
                while (true) {
                    if (i >= this.battle.enemies.length) {
                        break;
                    } else if (this.battle.enemies[i].getHp() > 0) {
                        selectOne(this.battle.enemies[i]);
                        this.cursor = i;
                        found = true;
                        break;
                    } else {
                        i++;
                    }
                }
                if (found) {
                    setState(MODE_TARGET);
                    this.justEntered = true;
                }
            } else if (subType == 1) {
                // When skills are blocked, the main list stays up and a message explains why.
                if (this.hero.isMagicAllowed()) {
                    this.selectedIndex = 0;
                    int[] magicIds = this.hero.getStatValues();
                    String[] magicNames = new String[magicIds.length];
                    for (int i2 = 0; i2 < magicNames.length; i2++) {
                        magicNames[i2] = LevelScene.nameOf(magicIds[i2]);
                    }
                    this.previousMenu = this.menu;
                    this.learning = false;
                    this.menu = new MenuList();
                    this.menu.addPairedList(magicNames, magicIds, 1);
                    this.menu.setListener(this);
                    this.infoBox = null;
                    this.countBox = null;
                    // Without any skills, the list opens empty with only a none-learned note.
                    if (magicNames.length > 0) {
                        String text = LevelScene.descriptionOf(magicIds[0]);
                        this.infoBox = new InfoPanel();
                        this.infoBox.addButton(text, this.textX, this.textY, 236);
                        String count = String.valueOf(LevelScene.mpCostOf(magicIds[0]));
                        this.countBox = new InfoPanel();
                        this.countBox.addLabel(count);
                    } else {
                        this.infoBox = new InfoPanel();
                        this.infoBox.addButton("没有学习魔法", this.textX, this.textY, 236);
                    }
                    setState(MODE_MAGIC);
                    this.battle.setRewardsPending(false);
                    return;
                }
                this.dialogMenu = new MenuList();
                this.dialogMenu.showMessage("禁魔状态无法使用魔法");
                this.dialogMenu.setListener(this);
            } else if (subType == 2) {
                this.selectedIndex = 0;
                String[] shopNames = GameMain.roleItems.getNames();
                int[] shopIds = GameMain.roleItems.getIds();
                this.previousMenu = this.menu;
                this.menu = new MenuList();
                this.menu.addPairedList(shopNames, shopIds, 0);
                this.menu.setListener(this);
                this.infoBox = null;
                this.countBox = null;
                if (this.menu.childCount() > 0) {
                    String text2 = PhysicsEntry.getPhysicDescription(shopIds[0]);
                    this.infoBox = new InfoPanel();
                    this.infoBox.addButton(text2, this.textX, this.textY, 236);
                    // The stock label reads the first count from roleItems, matching the first
                    // entry of getIds().
                    String count2 = String.valueOf(GameMain.roleItems.getCounts()[0]);
                    this.countBox = new InfoPanel();
                    this.countBox.addSmallLabel(count2);
                } else {
                    this.infoBox = new InfoPanel();
                    this.infoBox.addButton("没有药品", this.textX, this.textY, 236);
                }
                this.battle.setRewardsPending(false);
                setState(MODE_GOODS);
            } else if (subType == 3) {
                this.previousMenu = this.menu;
                resetShop();
            } else if (subType == 4 && this.hero.hasCharges()) {
                this.selectedMagic = this.hero.getRank();
                if (LevelScene.targetCountOf(this.selectedMagic) == 1) {
                    selectOne(this.battle.enemies[0]);
                    this.cursor = 0;
                    setState(MODE_MAGIC);
                    this.justEntered = true;
                    this.learning = true;
                    return;
                }
                this.battle.pushStackAll(this.battle.enemies);
                this.hero.addAction(this.hero.getRank());
                this.hero.setDirection(2);
                finish();
            }
        }
    }

    /**
     * Drops every reference, including battle, so the instance cannot be used afterwards.
     */
    public void clearRefs() {
        this.menu = null;
        this.previousMenu = null;
        this.dialogMenu = null;
        this.infoBox = null;
        this.countBox = null;
        this.pointerImage = null;
        this.hero = null;
        this.battle = null;
        this.selectedList = null;
        this.leftArrow = null;
        this.rightArrow = null;
        this.leftArrowNormal = null;
        this.leftArrowActive = null;
        this.rightArrowNormal = null;
        this.rightArrowActive = null;
    }

    /**
     * Clears the shared sprites; loadSprites() must run again before the next enter().
     */
    public static void clearStatic() {
        panelSprite = null;
        iconSprite = null;
    }
}
