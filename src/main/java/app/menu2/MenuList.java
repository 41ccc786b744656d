/*
 * Builds and drives key-navigated menus. Each layout method adds NavItem children with an id, an
 * optional value, a position and a highlight Effect, wires their up/down/left/right neighbours and
 * sets the first focus. onShow polls the keys on each call. selectItem then moves focus to the
 * neighbour in the pressed direction, or stays put when there is none, and passes the event code,
 * the focused item's id and its value to the panel's listener. Layouts append to the children
 * already present, and linkItems rewires and refocuses every child, including any added earlier.
 * The list layouts record startY, rowSpacing and baseY, count enabled rows in shownCount and add
 * rows past a per-layout limit disabled.
 */
package app.menu2;

import RenroNex.DataPair;
import RenroNex.GameCanvas;
import RenroNex.GameImage;

import app.gamedb.EquipmentRecord;
import app.gamedb.FightScreen;
import app.gamedb.LevelScene;
import app.gamedb.PhysicsEntry;
import app.gamedb.SaveManager;

import app.menu.GameMain;

import app.task.TaskItem;
import app.task.TaskManager;

import ui.WindowSkin;

import widget.Effect;
import widget.NavItem;
import widget.Widget;
import widget.WidgetPanel;

import javax.microedition.lcdui.Font;

/**
 * Panel of NavItem children whose arrow-key neighbours are wired by each layout method.
 * setNeighbors takes (up, down, left, right), as addPairedList shows. The listener identifies a
 * choice by the focused item's id and value, so the distinct id ranges below are what tell the
 * choices apart.
 */
public class MenuList extends WidgetPanel {
	
	/**
	 * Modes read by onShow: MODE_IDLE acts once per key press, while MODE_ACTIVE repeats arrow
	 * moves while a key is held, paced by tick.
	 */
	public static final int MODE_IDLE = 0;
	public static final int MODE_ACTIVE = 1;
	private int mode = MODE_IDLE;
	
	/**
	 * Auto-repeat counter for MODE_ACTIVE; onShow raises it on each call while any key is active
	 * and clears it once keys are released.
	 */
	private int tick;
	/**
	 * Y of the first row and the step between rows from the most recent list layout; addPairedList
	 * sets only rowSpacing.
	 */
	public int startY;
	public int rowSpacing;
    /**
     * Y passed to each row's setPadding in addLabeledList, addMixedRows and addNumberRows, one or
     * two pixels below startY.
     */
    public int baseY;
    /**
     * Running count of rows added enabled by the list layouts; nothing in this class lowers it, so
     * a second layout on the same panel adds to the first one's count.
     */
    public int shownCount = 0;
    /** Slide-in distance of the showPlayerSlots bar, whose bounds start 136 px left of the screen. */
    public int slideDistance = 136;

    /**
     * Takes effect on the next onShow call; tick is not reset here, so switching to MODE_ACTIVE
     * keeps whatever count was left.
     */
    public void setMode(int mode) {

        this.mode = mode;
    }

    public int getMode() {

        return mode;
    }
    	
	/**
	 * Adds one image item whose frame is chosen by pos, recentred on centerY, then relinks all
	 * children. Because linkItems moves focus to the first child, every call sends focus back to
	 * the top of the list.
	 */
	public void addItemAt(Effect effect, GameImage image, int posX, int posY,int unitW,int unitH,int pos,int centerY, int groupZ) {
		NavItem item = new NavItem();
		item.setImageSized(image, 0, pos, unitW,unitH);
		item.recenter(0, centerY);
		item.setId(groupZ);
		item.setOffset(posX, posY);
        item.setEffect(effect);
		addChild(item);
		
		// Rewires the whole list so the new item joins the wrap-around up/down ring.
		linkItems();
	}
	
	/**
	 * Replaces the image on every child; a null effect leaves each child's current effect in
	 * place. Every child must be a NavItem or the cast fails.
	 */
	public void drawItems(Effect effect, GameImage image) {

		int i = 0, total = children.size();
        while( i < total ) {
			NavItem item =(NavItem) children.elementAt(i++);
			item.setImage(image);
			if (effect != null) {
				item.setEffect(effect);
			}
		}
	}
	
	/**
	 * Sizes the panel from the children present at call time, 20 px per item, then appends a title
	 * bar below them. Example: with 3 existing items panelHeight is 60, the bounds are height + 80
	 * tall and the title sits at y 70 + 10 + 60 = 140. Items added later neither resize the panel
	 * nor move the title.
	 */
	public void addTitledPanel(GameImage titleImage, int width, int height, int titleImageOffset, int type, int groupZ) {
		
		// Centres a box of the given width horizontally; integer division drops any half pixel.
		int x = GameCanvas.getScreenWidth() / 2 - width / 2;
		int y = 70;
		int padding = 0;
        int itemCount = children.size();
        int panelHeight = itemCount * 20;
        setBounds(GameMain.optionBgConfig, x, y, 69, panelHeight + height + 20, 1);

		Effect effect = new Effect();
		effect.configure(0xFFC58376, 6, 3, 61, 20);

		// 子项: 标题栏
		NavItem titleItem = new NavItem();
		titleItem.setImageSized(titleImage, 0, type, width, height);
		titleItem.setId(groupZ);
		titleItem.setOffset(x + 10, y + 10 + panelHeight );
		titleItem.setEffect(effect);
		addChild(titleItem);
		
		// Rewires all children, the title included, into one up/down ring and focuses the first
		// child.
		linkItems();
	}
	
	/**
	 * The three items form a left/right ring. Up and down are null, so those keys fire an event
	 * without moving focus. focusLast puts focus on the rightmost item.
	 */
	public void showChoiceButtons(boolean focusLast) {
		
	    GameImage Image = GameMain.fontZi2;
		int imageW = 25;
		int imageH = 13;
		int defaultX = 38;
		int defaultY = 28;
		int stepX = 70;
		Effect effect = new Effect();
		effect.setEntry(GameMain.optionBgConfig, 20, 8, 65, 29);
		
		// 子项0: 选择项
		NavItem item0 = new NavItem();
		item0.setImageSized(Image, 0, 3, imageW, imageH);
		item0.setId(0);
		item0.setOffset(defaultX, defaultY);
		item0.setEffect(effect);
		addChild(item0);
		
		// 子项1: 选择项
		NavItem item1 = new NavItem();
		item1.setImageSized(Image, 0, 4, imageW, imageH);
		item1.setId(1);
		item1.setOffset(defaultX + stepX, defaultY);
		item1.setEffect(effect);
		addChild(item1);
		
		// 子项2: 选择项
		NavItem item2 = new NavItem();
		item2.setImageSized(Image, 0, 6, imageW, imageH);
		item2.setId(2);
		item2.setOffset(defaultX + stepX * 2, defaultY);
		item2.setEffect(effect);
		addChild(item2);
        
		item0.setNeighbors(null, null, item2, item1);
		item1.setNeighbors(null, null, item0, item2);
		item2.setNeighbors(null, null, item1, item0);
		
		if (!focusLast) {
			setFocus(item0);
		} else {
			setFocus(item2);
		}
	}
	
	/**
	 * The four items form an up/down ring in screen order (y 130, 160, 190, 210). Their ids
	 * do not follow that order: top to bottom they report 20, 22, 23, 21.
	 */
	public void layoutFourButtons() {
		
		int width1 = 49;
		int height = 13;

		WindowSkin skin = new WindowSkin();
        skin.setNestedFrame(new int[] { 0xFFE8CE76 }, 0xFFE8CE76);

		int x3 = GameCanvas.getScreenWidth() / 2 - 12;
		int y1 = 130;
		Effect effect = new Effect();
        // One skin backs four separate Effects, each placed 22 px left of its own item's x so the
        // highlight lines up under that item.
        effect.setEntry(skin, x3 - 22, 4, 196, 23);

		NavItem item1 = new NavItem();
        item1.setImageSized(GameMain.fontZi2, 0, 14, 25, height);
		item1.setId(20);
		item1.setOffset(x3, y1);
        item1.setEffect(effect);
		addChild(item1);
		
		int x4 = GameCanvas.getScreenWidth() / 2 - width1 / 2;
		int y2 = 160;
		effect = new Effect();
        effect.setEntry(skin, x4 - 22, 4, 196, 23);

		NavItem item2 = new NavItem();
        item2.setImageSized(GameMain.fontZi3, 0, 8, width1, height);
		item2.setId(22);
		item2.setOffset(x4, y2);
		item2.setEffect(effect);
		addChild(item2);
		
		int x = GameCanvas.getScreenWidth() / 2 - 12;
		int y = 190;
		effect = new Effect();
        effect.setEntry(skin, x - 22, 4, 196, 23);

		NavItem item3 = new NavItem();
        item3.setImageSized(GameMain.fontZi2, 0, 18, 25, height);
		item3.setId(23);
		item3.setOffset(x, y);
		item3.setEffect(effect);
		addChild(item3);
		
		int x2 = GameCanvas.getScreenWidth() / 2 - 30;
		int y3 = 210;
		effect = new Effect();
        effect.setEntry(skin, x2 - 22, 4, 196, 23);

		NavItem item4 = new NavItem();
        item4.setImageSized(GameMain.fontZi3, 0, 6, 61, height);
		item4.setId(21);
		item4.setOffset(x2, y3);
		item4.setEffect(effect);
		addChild(item4);
		
		item1.setNeighbors(item4, item2, null, null);
		item2.setNeighbors(item1, item3, null, null);
		item3.setNeighbors(item2, item4, null, null);
		item4.setNeighbors(item3, item1, null, null);

		setFocus(item1);
	}
	
	/**
	 * Builds three save-slot rows 82 px apart from y. Each row shows level and time from the
	 * slot's entries and takes the slot name as tooltip, with its padding point 22 px below the
	 * row. Every array from saves needs at least three entries.
	 */
	public void addLabelRows(SaveManager saves, int y) {
		
		String[] valueTexts = saves.getLevels();
		String[] labelTexts = saves.getTimes();
        int x = 89;

		NavItem item0 = new NavItem();
		item0.setText(valueTexts[0] + " " + labelTexts[0]);
		item0.setId(10);
		item0.setOffset(x, y);
		item0.setTooltip(saves.getNames()[0]);
		item0.setPadding(x, y + 22);
		item0.setColors(0xFF062D42, 0xFFF8F5B5);
		addChild(item0);

		NavItem item1 = new NavItem();
		item1.setText(valueTexts[1] + " " + labelTexts[1]);
		item1.setId(11);
		item1.setOffset(x, y + 82);
		item1.setTooltip(saves.getNames()[1]);
		item1.setPadding(x, y + 82 + 22);
		item1.setColors(0xFF062D42, 0xFFF8F5B5);
		addChild(item1);

		NavItem item2 = new NavItem();
		item2.setText(valueTexts[2] + " " + labelTexts[2]);
		item2.setId(12);
		item2.setOffset(x, y + 164);
		item2.setTooltip(saves.getNames()[2]);
		item2.setPadding(x, y + 164 + 22);
		item2.setColors(0xFF062D42, 0xFFF8F5B5);
		addChild(item2);

		// Up/down ring: up from the top row goes to the bottom row, and down from the bottom row
		// returns to the top.
		item0.setNeighbors(item2, item1, null, null);
		item1.setNeighbors(item0, item2, null, null);
		item2.setNeighbors(item1, item0, null, null);
		
		setFocus(item0);
	}
	
	/**
	 * Refreshes the texts of rows built by addLabelRows without rebuilding them or moving focus;
	 * the arrays need an entry for each child.
	 */
	public void addValueRows(SaveManager saves) {
		
		String[] valueTexts = saves.getLevels();
		String[] labelTexts = saves.getTimes();

		for (int index = 0; index < childCount(); index++) {
			
			NavItem item = childAt(index);
			item.setText(valueTexts[index] + " " + labelTexts[index]);
			item.setTooltip(saves.getNames()[index]);
		}
	}
	
	/**
	 * Two-item vertical menu in a framed box centred on screen. x is screenWidth / 2 - 12, for
	 * example 108 on a 240 px screen, and the box starts 19 px left of it. Ids 50 and 51 tell the
	 * two choices apart.
	 */
	public void showConfirmPrompt() {
		
		GameImage image = GameMain.fontZi2;
		int imageW1 = 25;
		int imageH = 13;
		int x = GameCanvas.getScreenWidth() / 2 - imageW1 / 2;
		int y = 155;
		
		WindowSkin skin0 = new WindowSkin();
		skin0.setNestedFrame(new int[]{ 0xFFA34353, 0xFFE8E897, 0xFFA34353 }, 0xFFFFC072);
		setBounds(skin0, x - 19, y - 10, 64, 54, 1);
		
		Effect effect = new Effect();
		effect.configure(0xFFA34353, 17, 3, 59, 20);
		
		// 子项0: 选择项
		NavItem item0 = new NavItem();
		item0.setImageSized(image, 0, 5, imageW1, imageH);
		item0.setId(50);
		item0.setEffect(effect);
		item0.setOffset(x, y);
		addChild(item0);

		// 子项1: 选择项
		NavItem item1 = new NavItem();
		item1.setImageSized(image, 0, 3, imageW1, imageH);
		item1.setId(51);
		item1.setOffset(x, y + 20);
		item1.setEffect(effect);
		addChild(item1);
		

		// Each item has the other as both up and down neighbour, so either key just toggles
		// between the two.
		item0.setNeighbors(item1, item1, null, null);
		item1.setNeighbors(item0, item0, null, null);
		
		setFocus(item0);
	}
	
	/**
	 * Same box and layout as showConfirmPrompt, but the second item uses frame 4 and the ids are
	 * 60 and 61.
	 */
	public void showDecisionPrompt() {
		
		GameImage image = GameMain.fontZi2;
		int imageW = 25;
		int imageH = 13;
		int x = GameCanvas.getScreenWidth() / 2 - imageW / 2;
		int y = 155;
		
		WindowSkin skin0 = new WindowSkin();
		skin0.setNestedFrame(new int[]{ 0xFFA34353, 0xFFE8E897, 0xFFA34353 }, 0xFFFFC072);
		setBounds(skin0, x - 19, y - 10, 64, 54, 1);
		
		Effect effect = new Effect();
		effect.configure(0xFFA34353, 17, 3, 59, 20);
		
		// 子项0: 选择项
		NavItem item0 = new NavItem();
		item0.setImageSized(image, 0, 5, imageW, imageH);
		item0.setId(60);
		item0.setEffect(effect);
		item0.setOffset(x, y);
		addChild(item0);
		
		// 子项1: 选择项
		NavItem item1 = new NavItem();
		item1.setImageSized(image, 0, 4, imageW, imageH);
		item1.setId(61);
		item1.setEffect(effect);
		item1.setOffset(x, y + 20);
		addChild(item1);
		

		item0.setNeighbors(item1, item1, null, null);
		item1.setNeighbors(item0, item0, null, null);
		
		setFocus(item0);
	}
	
	/**
	 * Same two-item toggle, lowered to y 180, with ids 70 and 71.
	 */
	public void showSettingsPrompt() {
		
	    GameImage image = GameMain.fontZi2;
		int imageW = 25;
		int imageH = 13;
		int x = GameCanvas.getScreenWidth() / 2 - imageW / 2;
		int y = 180;

        WindowSkin skin0 = new WindowSkin();
        skin0.setNestedFrame(new int[] { 0xFFA34353, 0xFFE8E897, 0xFFA34353 }, 0xFFFFC072);
        setBounds(skin0, x - 19, y - 10, 64, 54, 1);
		
		Effect effect = new Effect();
		effect.configure(0xFFA34353, 17, 3, 59, 20);

		NavItem item0 = new NavItem();
		item0.setImageSized(image, 0, 5, imageW, imageH);
		item0.setId(70);
		item0.setOffset(x, y);
		item0.setEffect(effect);
		addChild(item0);

		NavItem item1 = new NavItem();
		item1.setImageSized(image, 0, 15, imageW, imageH);
		item1.setId(71);
		item1.setOffset(x, y + 20);
        item1.setEffect(effect);
		addChild(item1);

		item0.setNeighbors(item1, item1, null, null);
		item1.setNeighbors(item0, item0, null, null);

		setFocus(item0);
	}
	
	/**
	 * Same two-item toggle at y 160, with frames 16 and 17 and ids 90 and 91.
	 */
	public void showWarningPrompt() {
	    GameImage image = GameMain.fontZi2;
		int imageW = 25;
		int imageH = 13;
		int x = GameCanvas.getScreenWidth() / 2 - imageW / 2;
		int y = 160;
		
		WindowSkin skin0 = new WindowSkin();
		skin0.setNestedFrame(new int[]{ 0xFFA34353, 0xFFE8E897, 0xFFA34353 }, 0xFFFFC072);
		setBounds(skin0, x - 19, y - 10, 64, 54, 1);

		Effect effect = new Effect();
		effect.configure(0xFFA34353, 17, 3, 59, 20);

		NavItem item0 = new NavItem();
		item0.setImageSized(image, 0, 16, imageW, imageH);
		item0.setId(90);
		item0.setOffset(x, y);
		item0.setEffect(effect);
		addChild(item0);

		NavItem item1 = new NavItem();
		item1.setImageSized(image, 0, 17, imageW, imageH);
		item1.setId(91);
		item1.setOffset(x, y + 20);
		item1.setEffect(effect);
		addChild(item1);

		item0.setNeighbors(item1, item1, null, null);
		item1.setNeighbors(item0, item0, null, null);
		
		setFocus(item0);
	}
	
	/**
	 * Framed box with a single imageless item, id 80, which takes focus so that events have a
	 * focused child to report.
	 */
	public void showEmptyFrame() {
		
		WindowSkin skin = new WindowSkin();
        skin.setNestedFrame(new int[] { 0xFFA34353, 0xFFE8E897, 0xFFA34353 }, 0xFFFFC072);
		setBounds(skin, 62, 127, 118, 37, 1);

		// 子项0: 空白项
		NavItem item0 = new NavItem();
		item0.setId(80);
		addChild(item0);
		
		setFocus(item0);
	}
	
	/**
	 * Large frame with one blinking item near the bottom; its text comes from MenuScreen.helpText
	 * when that is set. It reports id 80, like showEmptyFrame.
	 */
	public void showMainMenu() {
		
		WindowSkin skin = new WindowSkin();
		skin.setNestedFrame(new int[]{ 0xFFA34353, 0xFFE8E897, 0xFFA34353 }, 0xFFFFC072);
		setBounds(skin, 20, 20, 200, 280, 1);

		// 子项0
		NavItem item0 = new NavItem();
		item0.blinking = true;
		if (app.menu.MenuScreen.helpText != null) {
			item0.setText(app.menu.MenuScreen.helpText);
		}
		item0.setOffset(25, 285);
		item0.setId(80);
		addChild(item0);
		
		setFocus(item0);
	}
	
	/**
	 * Lists the root's tasks. The first task becomes item id 99 at y 40, and later ones get ids
	 * 100 + i from y 70. Example: task 3 gets id 103 at y 70 + 30 * 2 = 130. Each item's value is
	 * its task's id. The root needs at least one task for sub[0], and getTasks must hold taskCount
	 * entries.
	 */
	public void layoutListMenu(TaskManager root) {
		
		Effect effect = new Effect();
        WindowSkin panelSkin = new WindowSkin(GameMain.optionBgConfig);
        panelSkin.fillIndex = 4;
        effect.setEntry(panelSkin, GameCanvas.getScreenWidth() / 2 - 15, 5, 210, 27);

		// 子项0
		TaskItem[] sub = root.getTasks();
		NavItem item0 = new NavItem();
		item0.setValue(sub[0].getId());
		item0.setText(sub[0].getName());
		item0.setColors(0xFF1E1828, 0xFFF8F5B5);
		item0.setId(99);
		item0.setOffset(GameCanvas.getScreenWidth() / 2, 40);
		item0.setSpacing(17, (0));
		item0.setEffect(effect);
		addChild(item0);
		
		// 计算起始yy坐标和对象之间的行距
		startY = 40 + 30;
		rowSpacing = 30;
		
		for (int i = 1; i < root.taskCount(); i++) {
			// 当前简单对象
			NavItem item = new NavItem();
			item.setValue(sub[i].getId());
			item.setText(sub[i].getName());
			item.setColors(0xFF1E1828, 0xFFF8F5B5);
			item.setId(100 + i);
			item.setOffset(GameCanvas.getScreenWidth() / 2, startY + rowSpacing * (i - 1));
			item.setSpacing(17, (0));
			item.setEffect(effect);
			// Rows from index 8 on are added disabled and not counted, so at most seven rows after
			// the first add to shownCount.
			if(i >= 8) {
				item.disable();
			}
			else
				shownCount += 1;
			addChild(item);
		}

		// Unlike linkItems, this chain does not wrap. Up on the first item and down on the last
		// find no neighbour, so selectItem reports the event without moving focus.
		int total = children.size();
		if(total > 1)
		{
			((NavItem)(children.elementAt(0))).setNeighbors(null, 
					                      ((NavItem)(children.elementAt(1))), null, null);
			((NavItem)(children.elementAt(total - 1))).setNeighbors(((NavItem)(children.elementAt(total - 2))), 
					                                    null, null, null);
		}
		else if(total == 1)
				((NavItem)(children.elementAt(0))).setNeighbors(null, null, null, null);
		
		// Links each middle item to its direct neighbours; with two children the loop does not
		// run, and the two ends already point at each other.
		for(int i = 1; i < total - 1; i ++)
			((NavItem)(children.elementAt(i))).setNeighbors(((NavItem)(children.elementAt(i - 1))),
					                      ((NavItem)(children.elementAt(i + 1))), null, null);
		if(total > 0)
			setFocus((NavItem)(children.elementAt(0)));

	}
	
	/**
	 * One row per data entry, with value data[i] and text labels[i], placed 30 px apart from y 40
	 * with ids 100 + i. labels needs at least data.length entries.
	 */
	public void addStringOptions(int[] data, String[] labels) {
		
		Effect effect = new Effect();
		effect.setEntry(GameMain.optionBgConfig, GameCanvas.getScreenWidth() / 2 - 15, 8, 210, 29);
		
		// 计算起始yy坐标和对象之间的行距
		startY = 10 + 30;
		rowSpacing = 30;
		
		for (int i = 0; i < data.length; i++) {
			// 当前简单对象
			NavItem item = new NavItem();
			item.setValue(data[i]);
			item.setText(labels[i]);
			item.setColors(0xFF062D42, 0xFFFFFFFF);
			item.setId(100 + i);
			item.setOffset(GameCanvas.getScreenWidth() / 2, startY + rowSpacing * i);
			item.setSpacing(17, (0));
			item.setEffect(effect);
			// Only the first eight rows count toward shownCount; later rows are added disabled.
			if(i >= 8) {
				item.disable();
			}
			else
				shownCount += 1;
			addChild(item);
		}

		// Wraps the rows into an up/down ring and focuses row 0.
		linkItems();
	}
	
	/**
	 * Same three-button left/right ring as showChoiceButtons, drawn with frames 0 to 2, and focus
	 * always starts on the leftmost button.
	 */
	public void showThreeChoices() {
		
		GameImage image = GameMain.fontZi2;
		int width = 25;				// 点选框宽度
		int height = 13;			// 点选框高度
		int x = 38;					// 第一个点选框的起始x坐标
		int y = 28;					// 点选框的起始y坐标
		int spacing = 70;			// 每个点选框之间的间隔
		Effect effect = new Effect();
		effect.setEntry(GameMain.optionBgConfig, 20, 8, 65, 29);
		
		// 子项0: 选择项
		NavItem item0 = new NavItem();
		item0.setImageSized(image, 0, 0, width, height);
		item0.setId(0);
		item0.setOffset(x, y);
		item0.setEffect(effect);
		addChild(item0);
		
		// 子项1: 选择项
		NavItem item1 = new NavItem();
		item1.setImageSized(image, 0, 1, width, height);
		item1.setId(1);
		item1.setOffset(x + spacing, y);
		item1.setEffect(effect);
		addChild(item1);
		
		// 子项2: 选择项
		NavItem item2 = new NavItem();
		item2.setImageSized(image, 0, 2, width, height);
		item2.setId(2);
		item2.setOffset(x + spacing * 2, y);
		item2.setEffect(effect);
		addChild(item2);
		
		item0.setNeighbors(null, null, item2, item1);
		item1.setNeighbors(null, null, item0, item2);
		item2.setNeighbors(null, null, item1, item0);
		
		// 指定当前焦点
		setFocus(item0);
	}
	
	// 添加整数选项
	public void addIntOptions(int[] data) {
		
		WindowSkin skin = new WindowSkin();
        skin.setNestedFrame(new int[] { 0xFFFCE28C }, 0xFFFCE28C);
		Effect effect = new Effect();
		effect.setEntry(skin, GameCanvas.getScreenWidth() / 2 - 22, 2, 196, 20);
		
		// 计算起始yy坐标和对象之间的行距
		startY = 122 + 10;
		rowSpacing = 30;
		
		// Each row's text is the level name for its value. Rows start at y 132, 30 px apart, and
		// rows from index 4 on are disabled, so at most four count toward shownCount.
		for (int i = 0; i < data.length; i++) {
			// 当前简单对象
			NavItem item = new NavItem();
			item.setValue(data[i]);
			item.setText((LevelScene.nameOf(data[i])));
			item.setColors(0xFF1E1828, 0xFFF8F5B5);
			item.setId(100 + i);
			item.setOffset(GameCanvas.getScreenWidth() / 2, startY + rowSpacing * i);
			item.setSpacing(17, (0));
			item.setEffect(effect);
			if(i >= 4) {
				item.disable();
			}
			else
				shownCount += 1;
			addChild(item);
		}
		
		linkItems();
	}

	
	/**
	 * records only sets the row count. Rows sit 60 px apart from y 66, with ids 30 + i.
	 */
	public void addEntries(FightScreen[] records) {
		
		// 设置所有对象的包围盒
		setBounds(GameMain.optionMenuConfig, 22, 58, 158, 188, 3);
		
		// 逐个添加所有子项
		for (int i = 0; i < records.length; i++) {
			
			// These items carry no image or text; only their id and position are set.
			Widget item = new NavItem();
			item.setId(30 + i);
			item.setOffset(30, 66 + 60 * i);
			addChild(item);
		}
		
		linkItems();
	}
	
	// 对界面布局的各种元素进行设置
	public void applyStyle(int layoutIndex, int itemIndex) {
		
		// Style values shared by every child; layoutIndex decides which children also get colour
		// B.
		final int edge = 3;
		final int margin = 3;
		final int colorMask = 0xFFFCE28C;
		final int length = 148;
		final int thickness = 58;
		
		for (int i = 0; i < childCount(); i++) {
			
			Widget item = childAt(i);
			Effect effect = new Effect();
			
			// Any layoutIndex other than 1 to 3 gives each child a fresh Effect that is never
			// configured.
			if(layoutIndex == 1) {

				effect.configure(colorMask, edge, margin, length, thickness);
			} else if(layoutIndex == 2) {

				// Highlights the child after itemIndex; when itemIndex is the last index it
				// becomes -1, so the highlight wraps to child 0. Example: with 4 children and
				// itemIndex 3, child 0 gets colour B. The new value carries into later iterations,
				// where -1 no longer matches the last index.
				if(itemIndex == childCount() - 1) itemIndex = -1;
				if(i != itemIndex + 1) {
					effect.configure(colorMask, edge, margin, length, thickness);
				} else {
					effect.configure(colorMask, edge, margin, length, thickness);
					effect.setColorB(colorMask);
				}
			} else if(layoutIndex == 3) {

				effect.configure(colorMask, edge, margin, length, thickness);
				effect.setColorB(colorMask);
			}
			
			item.setEffect(effect);
		}
	}
	
	// 显示装备栏详情
	public void showItemDetail(FightScreen record) {
		
		// The five slot rows, ids 10 to 14, read ids[0] to ids[4], so the record must return at
		// least five slots.
		int[] ids = record.getEquipSlots();
		
		GameImage Image = GameMain.fontZi2;
		int width = 25;
		int height = 13;
		Effect optionbox = new Effect();
		optionbox.setEntry(GameMain.optionBgConfig, 12, 6, 200, 27);
		
		// 起始x、y坐标
		int startX = 30;
		// This local startY shadows the field, so the layout leaves the field and getStartY
		// unchanged.
		int startY = 128;
		int gap1 = 25;
		int offsetX = 60;
		int offsetY = -1;
		int leftColor = 0xFFFFFB3A;
		int rightColor = 0xFF1E1828;
		
		// 子项0
		NavItem item1 = new NavItem();
		item1.setImageSized(Image, 0, 7, width, height);
		item1.setEffect(optionbox);
		item1.setId(10);
		item1.setOffset(startX, startY);
		item1.setValue(ids[0]);
		item1.setTooltip((EquipmentRecord.nameOf(ids[0])));
		item1.setColors(leftColor, rightColor);
		// The padding point lies 60 px right of the item and 1 px above it, for example (90, 127)
		// for the first row.
		item1.setPadding(startX + offsetX, startY + offsetY);
		addChild(item1);
		
		// 子项1
		NavItem item2 = new NavItem();
		item2.setImageSized(Image, 0, 8, width, height);
		item2.setEffect(optionbox);
		item2.setId(11);
		item2.setOffset(startX, startY + gap1 * 1);
		item2.setValue(ids[1]);
		item2.setTooltip((EquipmentRecord.nameOf(ids[1])));
		item2.setColors(leftColor, rightColor);
		item2.setPadding(startX + offsetX, startY + gap1 * 1 + offsetY);
		addChild(item2);
		
		// 子项2
		NavItem item3 = new NavItem();
		item3.setImageSized(Image, 0, 9, width, height);
		item3.setEffect(optionbox);
		item3.setId(12);
		item3.setOffset(startX, startY + gap1 * 2);
		item3.setValue(ids[2]);
		item3.setTooltip((EquipmentRecord.nameOf(ids[2])));
		item3.setColors(leftColor, rightColor);
		item3.setPadding(startX + offsetX, startY + gap1 * 2 + offsetY);
		addChild(item3);

		// 子项3
		NavItem item4 = new NavItem();
		item4.setImageSized(Image, 0, 10, width, height);
		item4.setEffect(optionbox);
		item4.setId(13);
		item4.setOffset(startX, startY + gap1 * 3);
		item4.setValue(ids[3]);
		item4.setTooltip((EquipmentRecord.nameOf(ids[3])));
		item4.setColors(leftColor, rightColor);
		item4.setPadding(startX + offsetX, startY + gap1 * 3 + offsetY);
		addChild(item4);
		
		// 子项4
		NavItem item5 = new NavItem();
		item5.setImageSized(Image, 0, 11, width, height);
		item5.setEffect(optionbox);
		item5.setId(14);
		item5.setOffset(startX, startY + gap1 * 4);
		item5.setValue(ids[4]);
		item5.setTooltip((EquipmentRecord.nameOf(ids[4])));
		item5.setColors(leftColor, rightColor);
		item5.setPadding(startX + offsetX, startY + gap1 * 4 + offsetY);
		addChild(item5);
		
		item1.setNeighbors(item5, item2, null, null);
		item2.setNeighbors(item1, item3, null, null);
		item3.setNeighbors(item2, item4, null, null);
		item4.setNeighbors(item3, item5, null, null);
		item5.setNeighbors(item4, item1, null, null);
		
		// 指定当前焦点
		setFocus(item1);
	}
	
	/**
	 * Updates the value and tooltip of the first ids.length children in place, in the slot order
	 * used by showItemDetail; the panel needs at least that many children.
	 */
	public void applyItemStyle(FightScreen record) {
		
		int[] ids = record.getEquipSlots();
		
		// 逐个更新
		for (int i = 0; i < ids.length; i++) {
			
			NavItem item = childAt(i);
			item.setValue(ids[i]);
			item.setTooltip(EquipmentRecord.nameOf(ids[i]));
		}
	}
	
	/**
	 * A header item with id 99 comes first, then one row per data entry with id 100 + (i + 1). Row
	 * i therefore sits one step below the header at y = 27 + 25 * (i + 1), for example 52 for i =
	 * 0. tags needs at least data.length entries.
	 */
	public void addLabeledList(int[] data, String[] tags) {
		
		WindowSkin skin = new WindowSkin();
        skin.setNestedFrame(new int[] { 0xFFFCE28C }, 0xFFFCE28C);
		Effect effect = new Effect();
		effect.setEntry(skin, 6, 2, 196, 20);
		
		startY = 20 + 7;
		baseY = 22 + 7;
		rowSpacing = 25;
		
		// 子项0
		NavItem item0 = new NavItem();
		item0.setImageSized(GameMain.fontZi3, 0, 7, 49, 13);
		// 0xFFFFFFFF is -1 as an int, so the header reports value -1 to the listener.
		item0.setValue(0xFFFFFFFF);
		item0.setEffect(effect);
		item0.setId(99);
		item0.setOffset(28, startY);
		addChild(item0);
		
		for (int i = 0; i < data.length; i++) {

			NavItem item = new NavItem();
			item.setValue(data[i]);
			item.setText((EquipmentRecord.nameOf(data[i])));
			item.setColors(0xFF1E1828, 0xFFF8F5B5);
			item.setTooltip(tags[i]);
			item.setPadding(215, baseY + rowSpacing * (i + 1));
			item.setSpacing(0, 24);
			item.setId(100 + (i + 1));
			item.setOffset(28, startY + rowSpacing * (i + 1));
			item.setEffect(effect);
			// Only the first seven rows count toward shownCount; the header is never counted.
			if(i >= 7) {
				item.disable();
			}
			else
				shownCount += 1;
			addChild(item);
		}
		
		// Non-wrapping chain, as in layoutListMenu, with the header at the top end.
		int total = children.size();
		if(total > 1)
		{
			((NavItem)(children.elementAt(0))).setNeighbors(null, 
					                      ((NavItem)(children.elementAt(1))), null, null);
			((NavItem)(children.elementAt(total - 1))).setNeighbors(((NavItem)(children.elementAt(total - 2))), 
					                                    null, null, null);
		}
		else if(total == 1)
				((NavItem)(children.elementAt(0))).setNeighbors(null, null, null, null);
		
		for(int i = 1; i < total - 1; i ++)
			((NavItem)(children.elementAt(i))).setNeighbors(((NavItem)(children.elementAt(i - 1))),
					                      ((NavItem)(children.elementAt(i + 1))), null, null);
		if(total > 0)
			setFocus((NavItem)(children.elementAt(0)));
		
		return;
	}
	
	// 附加子菜单列表
	public void addMixedRows(int category, int[] data, String[] tags, int distance) {
		
		WindowSkin skin = new WindowSkin();
        skin.setNestedFrame(new int[] { 0xFFE8CE76 }, 0xFFE8CE76);
		Effect effect = new Effect();
		effect.setEntry(skin, 6, 2, 196, 20);
		
		// Rows start at y 63, 25 px apart, with ids 100 + i; distance sets how many leading rows
		// stay enabled and count toward shownCount.
		startY = 61 + 2;
		baseY = 63 + 2;
		rowSpacing = 25;
		
		for (int i = 0; i < data.length; i++) {
			// 当前简单对象
			NavItem item = new NavItem();
			item.setValue(data[i]);
			// category picks the text source; any category other than 0, 1 or 2 leaves the row
			// without text, though its value and tooltip are still set.
			if(category == 0)
				item.setText((PhysicsEntry.getPhysicName(data[i])));
			else if(category == 1)
				item.setText(EquipmentRecord.nameOf(data[i]));
			else if(category == 2)
				item.setText(PhysicsEntry.getTaskField1(data[i]));
			item.setTooltip(tags[i]);
			item.setColors(0xFF1E1828, 0xFFF8F5B5);
			item.setPadding(215, baseY + rowSpacing * i);
			item.setSpacing(0, 24);
			item.setId(100 + i);
			item.setOffset(28, startY + rowSpacing * i);
			item.setEffect(effect);
			if(i >= distance) {
				item.disable();
			}
			else
				shownCount += 1;
			addChild(item);
		}
		
		linkItems();
		
		return;
	}
	
	/**
	 * Adds one disabled item per entry, all at the same position, and enables only the first.
	 * entries only sets the count and must not be empty, because items[0] is used.
	 */
	public void layoutCircular(FightScreen[] entries) {
		
		int startX = 0;
		
		NavItem[] items = new NavItem[entries.length];
		for (int i = 0; i < entries.length; i++) {
			
			items[i] = new NavItem();
			items[i].setId(i);
			items[i].setOffset(startX, 10);
			items[i].disable();
			addChild(items[i]);
		}
		
		for (int i = 0; i < entries.length; i++) {
			
			int upIndex = i - 1;
			int downIndex = i + 1;
			
			if (upIndex < 0) {
				upIndex = entries.length - 1;
			}
			if (downIndex > entries.length - 1) {
				downIndex = 0;
			}
			
			// upIndex and downIndex, wrapped at both ends, become the left and right neighbours,
			// so left/right cycle through the items and up/down have none. Example: with 3
			// entries, item 0 gets item 2 on its left and item 1 on its right.
			items[i].setNeighbors(null, null, items[upIndex], items[downIndex]);
		}
		
		items[0].enable();
		
		// 指定当前焦点
		setFocus(items[0]);
	}
	
	/**
	 * Row of six image items along the bottom edge, 21 px apart (13 px wide plus 8). The first
	 * starts at x -127 and the last ends at -127 + 105 + 13 = -9, so the whole bar starts off
	 * screen.
	 */
	public void showPlayerSlots() {
		
		int startX = -127;
		int startY = GameCanvas.getScreenHeight() - 34;
		int width = 13;
		int height = 25;
		int unitW = width + 8;
		
		// The bounds begin 9 px before the first item, at x -136, and are 136 px wide.
		setBounds(GameMain.optionBgConfig, startX - 9, startY - 9, 136, 43, 2);
		
		// 设置效果
		Effect effect = new Effect();
		effect.configure(0xFFEDE661, 2, 6, 17, 37);
		
		GameImage Image = GameMain.fontZi5;
		
		// 子项0: 选择项
		NavItem item0 = new NavItem();
		item0.setImageSized(Image, 0, 0, width, height);
		item0.setEffect(effect);
		item0.setId(0);
		item0.setOffset(startX, startY);
		addChild(item0);
		
		// 子项1: 选择项
		NavItem item1 = new NavItem();
		item1.setImageSized(Image, 1, 0, width, height);
		item1.setEffect(effect);
		item1.setId(1);
		item1.setOffset(startX + unitW, startY);
		addChild(item1);
		
		// 子项2: 选择项
		NavItem item2 = new NavItem();
		item2.setImageSized(Image, 2, 0, width, height);
		item2.setEffect(effect);
		item2.setId(2);
		item2.setOffset(startX + unitW * 2, startY);
		addChild(item2);
		
		// 子项3: 选择项
		NavItem item3 = new NavItem();
		item3.setImageSized(Image, 3, 0, width, height);
		item3.setEffect(effect);
		item3.setId(3);
		item3.setOffset(startX + unitW * 3, startY);
		addChild(item3);
		
		// 子项4: 选择项
		NavItem item4 = new NavItem();
		item4.setImageSized(Image, 4, 0, width, height);
		item4.setEffect(effect);
		item4.setId(4);
		item4.setOffset(startX + unitW * 4, startY);
		addChild(item4);
		
		// 子项5: 选择项
		NavItem item5 = new NavItem();
		item5.setImageSized(Image, 5, 0, width, height);
		item5.setEffect(effect);
		item5.setId(5);
		item5.setOffset(startX + unitW * 5, startY);
		addChild(item5);
		
		// item0到item5连接
		item0.setNeighbors(null, null, item5, item1);
		item1.setNeighbors(null, null, item0, item2);
		item2.setNeighbors(null, null, item1, item3);
		item3.setNeighbors(null, null, item2, item4);
		item4.setNeighbors(null, null, item3, item5);
		// This closes the ring: right from item5 returns to item0, just as left from item0 reaches
		// item5.
		item5.setNeighbors(null, null, item4, item0);
		
		// 指定当前焦点
		setFocus(item0);
	}
	
	/**
	 * Three image items stacked 20 px apart at y 110, 130 and 150 inside a horizontally centred
	 * box, linked in an up/down ring.
	 */
	public void showThreeRows() {
		
		GameImage Image = GameMain.fontZi6;
		int width = 25;
		int height = 13;
		int x = GameCanvas.getScreenWidth() / 2 - width / 2;
		int y = 100;
		
		// 信封包围盒设置
		setBounds(GameMain.optionBgConfig, x, y, 50, 76, 1);
		
		// 设置效果
		Effect effect = new Effect();
		effect.configure(0xFFC58376, 8, 3, 42, 20);
		
		// 子项0: 上半部分选项
		NavItem item0 = new NavItem();
		item0.setImageSized(Image, 0, 0, width, height);
		item0.setId(0);
		item0.setOffset(x + 12, y + 10);
		item0.setEffect(effect);
		addChild(item0);
		
		// 子项1: 中间部分选项
		NavItem item1 = new NavItem();
		item1.setImageSized(Image, 0, 1, width, height);
		item1.setId(1);
		item1.setOffset(x + 12, y + 10 + 20);
		item1.setEffect(effect);
		addChild(item1);
		
		// 子项2: 下半部分选项
		NavItem item2 = new NavItem();
		item2.setImageSized(Image, 0, 2, width, height);
		item2.setId(2);
		item2.setOffset(x + 12, y + 10 + 40);
		item2.setEffect(effect);
		addChild(item2);
		
		// 子项0、1、2连接
		item0.setNeighbors(item2, item1, null, null);
		item1.setNeighbors(item0, item2, null, null);
		item2.setNeighbors(item1, item0, null, null);
		
		// 指定当前焦点
		setFocus(item0);
	}
	
	// 加载数值栏
	public void addNumberRows(int category, int[] data, int[] counts, int units) {
		
		// Each row shows a name, a count label and a number derived from the value divided by
		// units. units must not be zero, and integer division drops the remainder, so 250 / 100
		// gives "2". counts needs an entry per row.
		Effect effect = new Effect();
        WindowSkin skin = new WindowSkin(GameMain.optionBgConfig);
        skin.fillIndex = 4;
        effect.setEntry(skin, 10, 6, 204, 30);
		
		// The numbers use the same category choice as the row text: 0 reads the physics weight, 4
		// reads the task field, and any other category reads the equipment defense.
		String[] texts = new String[data.length];
		for (int i = 0; i < texts.length; i++) {
			if (category == 0)
				texts[i] = String.valueOf(PhysicsEntry.getPhysicWeight(data[i]) / units);
			else if (category == 4)
				texts[i] = String.valueOf(PhysicsEntry.getTaskIntField4(data[i]) / units);
			else
				texts[i] = String.valueOf(EquipmentRecord.defenseOf(data[i]) / units);
		}
		
		startY = 53;
		baseY = 53 + 1;
		rowSpacing = 30;
		
		for (int i = 0; i < data.length; i++) {

			NavItem item = new NavItem();
			item.setValue(data[i]);
			if (category == 0)
				item.setText(PhysicsEntry.getPhysicName(data[i]));
			else if (category == 4)
				item.setText(PhysicsEntry.getTaskField1(data[i]));
			else
				item.setText(EquipmentRecord.nameOf(data[i]));
			item.setColors(0xFF1E1828, 0xFFF8F5B5);
			item.setLabel(String.valueOf(counts[i]), 60);
			item.setTooltip(texts[i]);
			item.setSpacing(0, 24);
			item.setEffect(effect);
			item.setPadding(150, baseY + rowSpacing * i);
			item.setId(100 + i);
			item.setOffset(28, startY + rowSpacing * i);
			// Rows past index 5 are disabled, so at most six count toward shownCount.
			if(i > 5) {
				item.disable();
			}
			else
				shownCount += 1;
			addChild(item);
		}

		linkItems();
		
		return;
	}
	
	// 显示是否询问对话框
	public void showYesNoDialog(int indexBase, String content) {
		
		// Estimates the wrapped height by summing character widths against 170 px. When a
		// character pushes the line to 170 or more, a new line starts with that character.
		// Example: with lineHeight 13 and text that wraps once, toltalHeight is 26, the box is 26
		// + 17 + 13 = 56 tall and the buttons sit at y 116.
		Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
		char[] chars = content.toCharArray();
		int charNumber = chars.length;
		int stringWidth = 0;
		// 行高
		int lineHeight = font.getHeight() + 1;
		// 根据字符串自动决定包围盒高度
		int toltalHeight = lineHeight;
		int maxLineWidth = 170;
		for (int i = 0; i < charNumber; i++) {
			// 累加字符宽度
			stringWidth += font.charWidth(chars[i]);
			// 超过当前行的最大宽度则自动折行
			if (stringWidth >= maxLineWidth) {
				// 增加一行高度
				toltalHeight += lineHeight;
				// 重置当前行宽度
				stringWidth = font.charWidth(chars[i]);
			}
		}
		
		// 信封包围盒设置
		setBounds(GameMain.optionBgConfig, 25, 80, 190, toltalHeight + 17 + lineHeight, 1);
		
		// 设置效果
		Effect effect = new Effect();
		effect.configure(0xFFE8E897, 1, 1, lineHeight + 1, lineHeight + 1);
		
		// 子项0: "是"选项
		NavItem item0 = new NavItem();
		item0.setText(("是"));
		item0.setColors(0xFF062D42, 0xFFF8F5B5);
		item0.setId(indexBase);
		item0.setOffset(150, 90 + toltalHeight);
		item0.setEffect(effect);
		addChild(item0);
		
		// 子项1: "否"选项
		NavItem item1 = new NavItem();
		item1.setText(("否"));
		item1.setColors(0xFF062D42, 0xFFF8F5B5);
		item1.setId(indexBase + 1);
		item1.setOffset(180, 90 + toltalHeight);
		item1.setEffect(effect);
		addChild(item1);
		
		// The message item gets id indexBase + 2 but no item lists it as a neighbour, so arrow
		// keys never reach it and focus stays on the two buttons.
		NavItem item3 = new NavItem();
		item3.setText(content);
		item3.setColors(0xFFFFFFFF, 0xFFFFFFFF);
		item3.setId(indexBase + 2);
		item3.setStyle(170);
		item3.setOffset(35, 89);
		addChild(item3);
		
		// item0与item1互相连接
		item0.setNeighbors(null, null, item1, item1);
		// Left and right both lead to the other button.
		item1.setNeighbors(null, null, item0, item0);
		
		// 指定当前焦点
		setFocus(item0);
	}
	
	/**
	 * Shows a single text item in a framed box sized to the text. The line limit is screenWidth -
	 * 72 px; text wider than that wraps, and the box takes the full limit width.
	 */
	public void showMessage(String content) {
		
		Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
		// 能够绘制字符的最大宽度
		final int maxLineWidth = GameCanvas.getScreenWidth() - 60 - 12;
		// 当前行宽度
		int stringWidth = 0;
		// 包围盒高度
		int toltalHeight = 30;

		// 将当前字符串转换成字符数组
		char[] chars = content.toCharArray();
		// 获得当前字符串的字符数量
		int charNumber = chars.length;
		// 行高
		int lineHeight = font.getHeight() + 1;

		// The single-line case centres a box of text width + 12. Example: a 240 px screen and 100
		// px of text give startX (240 - 112) / 2 = 64.
		int startX;
		int boundWidth;
		// 单行显示或者多行显示
		if (maxLineWidth >= font.stringWidth(content)) {
			// 如果单行足够显示,则包围盒宽度等于当前字符串宽度
			boundWidth = font.stringWidth(content);
			// 计算实际包围盒的起始x坐标
			startX = (GameCanvas.getScreenWidth() - (boundWidth + 12)) / 2;
		}
		else {
			
			// Uses the same wrap estimate as showYesNoDialog, but measured against maxLineWidth
			// and starting from a 30 px base height instead of one line.
			for (int i = 0; i < charNumber; i++) {
				// 累加字符宽度
				stringWidth += font.charWidth(chars[i]);
				// 超过当前行的最大宽度则自动折行
				if (stringWidth >= maxLineWidth) {
					// 增加一行高度, 增加的高度为一行所占用
					toltalHeight += lineHeight;
					// 重置当前行宽度
					stringWidth = font.charWidth(chars[i]);
				}
			}
			
			// A wrapped message fills the width from x 30, so the box ends at 30 + maxLineWidth +
			// 12 = screenWidth - 30, symmetric about the centre.
			boundWidth = maxLineWidth;
			// 计算实际包围盒的起始x坐标
			startX = 30;
		}
		
		// 信封包围盒设置
		setBounds(GameMain.optionBgConfig, startX, 8 + 90, boundWidth + 12, toltalHeight, 1);
		
		// 子项0: 文字按钮
		NavItem item = new NavItem();
		item.setText(content);
		item.setStyle(maxLineWidth);
		item.setId(30);
		// The text starts 6 px inside the box's left edge and 6 px below its top at y 98.
		item.setOffset(startX + 6, 14 + 90);
		item.setColors(-198, -198);
		addChild(item);
		
		// 指定当前焦点
		setFocus(item);
	}
	
	/**
	 * Sets each child's tooltip from labels by index; missing or null entries give an empty
	 * tooltip, and a null array changes nothing.
	 */
	public void setItemLabels(String[] labels) {
		
		if (labels == null) return;
		
		for (int i = 0; i < children.size(); i++) {
			if (i < labels.length && labels[i] != null) {
				((NavItem)children.elementAt(i)).setTooltip(labels[i]);
			}
			else {
				((NavItem)children.elementAt(i)).setTooltip((""));
			}
		}
	}
	
	public void addPairedList(String[] labels, int[] ids, int category) {
		
		for (int i = 0; i < labels.length; i++) {
			
			// With category 0, entries whose physics duration is 3 are skipped, so there can be
			// fewer children than labels; ids must be at least as long as labels.
			if (!(category == 0 && PhysicsEntry.getPhysicDuration(ids[i]) == 3)) {

				NavItem item = new NavItem();
				item.setValue(ids[i]);
				item.setText(labels[i]);
				item.setColors(0xFFFFF876, 0xFFA9E2FF);
				addChild(item);
			}
		}
		
		rowSpacing = 24;
		int childNumber = children.size();
		NavItem item = null, left = null, up = null, right = null, down = null;
		for (int i = 0; i < childNumber; i++) {
			
			// 添加所有子对象到菜单框中
			item = (NavItem)children.elementAt(i);
			// Only the first six children stay enabled and count toward shownCount.
			if(i > 5) {
				item.disable();
			}
			else
				shownCount += 1;
			item.setId(100 + i);
			// Two columns 95 px apart from x 20, and rows 24 px apart from y 248. Example: i = 3
			// lands at (115, 272).
			item.setOffset(20 + 95 * (i % 2), 248 + rowSpacing * (i / 2));
			
			// 设置每个子对象的上下左右相邻对象
			up = (i - 2 < 0 ? null : (NavItem)children.elementAt(i - 2));
			// Grid links follow list order: up/down step by two, left/right step by one, and null
			// lies past either end. Left from the first item of a row therefore reaches the last
			// item of the row above.
			left = (i - 1 < 0 ? null : (NavItem)children.elementAt(i - 1));
			right = (i + 1 >= childNumber ? null : (NavItem)children.elementAt(i + 1));
			down = (i + 2 >= childNumber ? null : (NavItem)children.elementAt(i + 2));
			item.setNeighbors(up, down, left, right);
		}
		
		if (childNumber > 0) {
			setFocus((NavItem)children.elementAt(0));
		}
	}
	
	/**
	 * Sets a count label on each child; counts needs one entry per child.
	 */
	public void setItemValues(int[] counts) {
		
		for (int i = 0; i < children.size(); i++) {
			((NavItem)children.elementAt(i)).setLabel(String.valueOf(counts[i]), 80);
		}
	}
	
	/**
	 * Attaches the first pair near the bottom centre, then adds five items with no image or
	 * offset. Their left/right ring follows the first setPosition argument, from 0 to 4 and back
	 * to 0: item1, item0, item4, item2, item3.
	 */
	public void showTwoPanelLayout(DataPair first, DataPair second, boolean mode) {
		
		attach(first, GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() - 75);
		
		NavItem item0 = new NavItem();
		item0.setPosition(1, 0);
		item0.setId(0);
		addChild(item0);
		
		NavItem item1 = new NavItem();
		item1.setPosition(0, 0);
		item1.setId(1);
		addChild(item1);
		
		NavItem item2 = new NavItem();
		item2.setPosition(3, 0);
		item2.setId(2);
		addChild(item2);
		
		NavItem item3 = new NavItem();
		item3.setPosition(4, 0);
		item3.setId(3);
		addChild(item3);
		
		NavItem item4 = new NavItem();
		item4.setPosition(2, 0);
		item4.setId(4);
		addChild(item4);
				
		item0.setNeighbors(null, null, item1, item4);
		item1.setNeighbors(null, null, item3, item0);
		item2.setNeighbors(null, null, item4, item3);
		item3.setNeighbors(null, null, item2, item1);
		item4.setNeighbors(null, null, item0, item2);
		
		// 指定当前焦点
		setFocus(item0);
	}
	
	/**
	 * Key polling: in MODE_IDLE each arrow or OK press fires exactly one event. The codes passed
	 * to selectItem are 1 for select, 2 up, 3 down, 4 left and 5 right.
	 */
	public void onShow() {
		
        NavItem stateItem = (NavItem) this.focused;

		// With no focused child there is nothing to move from or report, so input is ignored.
		if(focused == null) return;
		
		if(getMode() == MenuList.MODE_IDLE) {
			if (GameCanvas.isPressed(GameCanvas.KEY_UP_COMBO)) {
				selectItem(2, stateItem.getUp());	// 菜单指向上
			}
			else if (GameCanvas.isPressed(GameCanvas.KEY_DOWN_COMBO)) {
				selectItem(3, stateItem.getDown());// 菜单指向下
			}
			else if (GameCanvas.isPressed(GameCanvas.KEY_LEFT_COMBO)) {
				selectItem(4, stateItem.getLeft());			// 菜单指向左
			}
			else if (GameCanvas.isPressed(GameCanvas.KEY_RIGHT_COMBO)) {
				selectItem(5, stateItem.getRight());		// 菜单指向右
			}
			else if(GameCanvas.isPressed(GameCanvas.KEY_OK_COMBO) ||GameCanvas.isPressed(GameCanvas.KEY_SELECT_FLAG)) {
				selectItem(1, stateItem);		// 菜单选择键
			}
		}
		else if(getMode() == MenuList.MODE_ACTIVE) {
			// Auto-repeat: a held arrow acts while tick is 0, then waits while tick runs from 1 to
			// 12, then acts on every call from 13 on. OK still needs a fresh press.
			if(tick == 0 || tick > 12) {
					if (GameCanvas.isHeld(GameCanvas.KEY_UP_COMBO)) {
						selectItem(2, stateItem.getUp());	// 菜单指向上
					}
					else if (GameCanvas.isHeld(GameCanvas.KEY_DOWN_COMBO)) {
						selectItem(3, stateItem.getDown());// 菜单指向下
					}
					else if (GameCanvas.isHeld(GameCanvas.KEY_LEFT_COMBO)) {
						selectItem(4, stateItem.getLeft());			// 菜单指向左
					}
					else if (GameCanvas.isHeld(GameCanvas.KEY_RIGHT_COMBO)) {
						selectItem(5, stateItem.getRight());		// 菜单指向右
					}
					else if(GameCanvas.isPressed(GameCanvas.KEY_OK_COMBO) ||GameCanvas.isPressed(GameCanvas.KEY_SELECT_FLAG)) {
						selectItem(1, stateItem);		// 菜单选择键
					}
			}
            // tick grows on every call while a key is active, not only when an arrow acted, and
            // resets once keys are released.
            if (GameCanvas.anyKeyActive()) {
					tick ++;
            }
            else if (GameCanvas.anyReleased()){
            	tick = 0;
            }
		}
	}
	
	/**
	 * With a null target, focus stays put and the event reports the current item. Otherwise the
	 * target is hidden and focused before the event fires, so the listener receives the new item's
	 * id and value.
	 */
	public final void selectItem(int evt, Widget item) {
		if (item == null)
    		listener.onEvent(evt, focused.getId(), focused.getValue());
		else {
			item.hide();
			setFocus(item);
			listener.onEvent(evt, focused.getId(), focused.getValue());
		}
	}
	
	public void onReset() {}
	
	/**
	 * These getters return the values last written by a list layout.
	 */
	public int getStartY(){
		return this.startY;
	}
	
	public int getRowSpacing(){
		return this.rowSpacing;
	}
	
	public int getBaseY(){
		return this.baseY;
	}
	
	/**
	 * Detaches the panel, then calls release2 on each child; every child must be a NavItem.
	 */
	public void detach() {
		super.detach();
		for(int i = 0; i < children.size(); i ++)
			((NavItem)children.elementAt(i)).release2();
	}
	
	/**
	 * Links all children into an up/down ring in list order: the first item's up is the last item,
	 * and the last item's down is the first. Left and right are cleared. Example: with 3 children,
	 * child 0 has up 2 and down 1, and child 2 has up 1 and down 0. Focus always returns to child
	 * 0.
	 */
	public void linkItems() {
		
		int childNumber = children.size();
		if(childNumber > 1)
		{
			((NavItem)(children.elementAt(0))).setNeighbors(((NavItem)(children.elementAt(childNumber - 1))), 
					                      ((NavItem)(children.elementAt(1))), null, null);
			((NavItem)(children.elementAt(childNumber - 1))).setNeighbors(((NavItem)(children.elementAt(childNumber - 2))), 
					                                    ((NavItem)(children.elementAt(0))), null, null);
		}
		else if(childNumber == 1)
				((NavItem)(children.elementAt(0))).setNeighbors(null, null, null, null);
		
		// Middle items get only their direct neighbours; the two ends were linked above.
		for(int i = 1; i < childNumber - 1; i ++)
			((NavItem)(children.elementAt(i))).setNeighbors(((NavItem)(children.elementAt(i - 1))),
					                      ((NavItem)(children.elementAt(i + 1))), null, null);
		if(childNumber > 0)
			setFocus((NavItem)(children.elementAt(0)));
		
	}
}
