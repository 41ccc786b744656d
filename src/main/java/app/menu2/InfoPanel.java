/*
 * Holds an ordered list of Label entries that builder methods fill and that later calls update by
 * index and draw. populateStats, populateHeader, addTitledRow and the add methods create labels
 * with fixed icons and positions and append them through addEntry. Each entry's index therefore
 * depends on everything added since the last clear. setTitle, setPair, setValues and the row
 * layout in populateStats address entries by absolute index, so they assume the list was empty
 * when the layout was built.
 */
package app.menu2;

import RenroNex.GameGraphics;
import RenroNex.GameImage;

import widget.Label;

import app.gamedb.FightScreen;

import java.util.Vector;

import app.menu.GameMain;

public class InfoPanel {
    /**
     * Elements are always Label, because addEntry is the only way in, and every reader casts them
     * back to Label.
     */
    private Vector items = new Vector();
    /**
     * Offsets handed to every label's draw call; getWidth and getHeight return these same two
     * values.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to
     * getItemCount() - 1.
     */
    public Label getItem(int i) {
        return (Label) items.elementAt(i);
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends ten labels. The heading, the level and the hit count are each placed near x 128;
     * then come seven rows for HP, MP, experience, attack, defence, agility and luck, whose
     * positions the closing loop assigns.
     */
    public void populateStats(FightScreen fightScreen) {
        GameImage fontZi1 = GameMain.fontZi1;
        int topX;
        int topY;
        Label label;
        int rowX;
        int firstRowY;
        int rowSpacing;
        Label label2;
        Label label3;
        Label label4;
        int iconOffsetX;
        int level;
        int nextLevelExp;
        Label label5;
        Label label6;
        Label label7;
        Label label8;
        Label label9;
        Label label10;
        Label label11;
        int rowY;
        topX = 128;
        topY = 46;
        label = new Label();
        // No hint here; setValues fills index 0 through setText rather than setHint.
        label.setIcon(fontZi1, 0, 0 * 13, 25, 13);
        label.setTextPos(128, 46);
        label.setIconPos(128 + 65, 46 - 2);
        addEntry(label);
        label2 = new Label();
        label2.setIcon(fontZi1, 0, 1 * 13, 25, 13);
        label2.setHint(String.valueOf(fightScreen.getLevel()));
        label2.setTextPos(128, 46 + 25);
        label2.setIconPos(128 + 50, 46 + 25 + 1);
        addEntry(label2);
        label3 = new Label();
        label3.setIcon(fontZi1, 0, 9 * 13, 25, 13);
        // Reads the static FightScreen.hitCount, not a value of the fightScreen argument.
        label3.setHint(String.valueOf(FightScreen.hitCount));
        label3.setTextPos(topX, topY + 50);
        label3.setIconPos(128 + 45, 46 + 50 + 1);
        addEntry(label3);
        rowX = 30;
        firstRowY = 134;
        rowSpacing = 25;
        label4 = new Label();
        label4.setIcon(fontZi1, 0, 3 * 13, 25, 13);
        // Current and maximum are joined as text, so 35 and 50 give "35/50"; this row and the six
        // after it get no position until the loop below.
        label4.setHint(new StringBuffer().append(String.valueOf(fightScreen.getHp())).append("/").append(String.valueOf(fightScreen.getMaxHp())).toString());
        addEntry(label4);
        iconOffsetX = 70;
        label5 = new Label();
        label5.setIcon(fontZi1, 0, 4 * 13, 25, 13);
        label5.setHint(new StringBuffer().append(String.valueOf(fightScreen.getMp())).append("/").append(String.valueOf(fightScreen.getMaxMp())).toString());
        addEntry(label5);
        level = fightScreen.getLevel();
        // experience needed for the next level
        nextLevelExp = (3 + ((-1 + level) / 15) * 2) * level * level + 10;
        label6 = new Label();
        label6.setIcon(fontZi1, 0, 2 * 13, 25, 13);
        label6.setHint(new StringBuffer().append(String.valueOf(fightScreen.getExperience())).append("/").append(String.valueOf(nextLevelExp)).toString());
        addEntry(label6);
        label7 = new Label();
        label7.setIcon(fontZi1, 0, 5 * 13, 25, 13);
        label7.setHint(String.valueOf(fightScreen.getAttack()));
        addEntry(label7);
        label8 = new Label();
        label8.setIcon(fontZi1, 0, 6 * 13, 25, 13);
        label8.setHint(String.valueOf(fightScreen.getDefense()));
        addEntry(label8);
        label9 = new Label();
        label9.setIcon(fontZi1, 0, 7 * 13, 25, 13);
        label9.setHint(String.valueOf(fightScreen.getAgility()));
        addEntry(label9);
        label10 = new Label();
        label10.setIcon(fontZi1, 0, 8 * 13, 25, 13);
        label10.setHint(String.valueOf(fightScreen.getLuck()));
        addEntry(label10);
        // lay out the entries after the first three as a column of rows
        for (int i = 3; i < items.size(); i++) {
            label11 = (Label) items.elementAt(i);
            rowY = firstRowY + rowSpacing * (i - 3);
            label11.setTextPos(rowX, rowY);
            label11.setIconPos(rowX + iconOffsetX, 1 + rowY);
        }
    }

    /**
     * Needs at least getItemCount() strings, or strArr[i2] throws ArrayIndexOutOfBoundsException.
     * Index 0 goes through setText and the rest through setHint, matching populateStats, where
     * only the heading lacks a hint.
     */
    public void setValues(String[] strArr) {
        for (int i2 = 0; i2 < items.size(); i2++) {
            Label label = (Label) items.elementAt(i2);
            if (i2 == 0) {
                label.setText(strArr[i2]);
            } else {
                label.setHint(strArr[i2]);
            }
        }
    }

    public void render(GameImage gameImage) {
        int size = items.size();
        for (int i2 = 0; i2 < size; i2++) {
            ((Label) items.elementAt(i2)).setIconOnly(gameImage);
        }
    }

    /**
     * Adds only the heading and level labels of the populateStats layout, shifted to (129, 45)
     * with other icon offsets: the heading icon sits at (191, 43) and the level icon at (179, 72).
     */
    public void populateHeader(FightScreen fightScreen) {
        Label label = new Label();
        label.setIcon(GameMain.fontZi1, 0, 0, 25, 13);
        label.setTextPos(129, 45);
        label.setIconPos(129 + 45 + 17, 45 + -2);
        addEntry(label);
        Label label2 = new Label();
        label2.setIcon(GameMain.fontZi1, 0, 13, 25, 13);
        label2.setTextPos(129, 45 + 25);
        label2.setHint(String.valueOf(fightScreen.getLevel()));
        label2.setIconPos(129 + 45 + 5, 45 + 2 + 25);
        addEntry(label2);
    }

    /**
     * Adds exactly six entries: four headings at y 20, then the two hinted labels that setPair
     * updates. money goes to index 4 and cost to index 5.
     */
    public void addTitledRow(String money, String cost) {
        Label label = new Label();
        label.setIcon(GameMain.fontZi4, 0, 0 * 13, 25, 13);
        label.setTextPos(35, 20);
        addEntry(label);
        Label label2 = new Label();
        label2.setIcon(GameMain.fontZi4, 0, 1 * 13, 25, 13);
        label2.setTextPos(113, 20);
        addEntry(label2);
        Label label3 = new Label();
        label3.setIcon(GameMain.fontZi4, 0, 2 * 13, 25, 13);
        label3.setTextPos(153, 20);
        addEntry(label3);
        Label label4 = new Label();
        label4.setIcon(GameMain.fontZi4, 0, 3 * 13, 25, 13);
        label4.setTextPos(192, 20);
        addEntry(label4);
        Label label5 = new Label();
        label5.setIcon(GameMain.fontZi4, 0, 5 * 13, 25, 13);
        label5.setTextPos(3 + 137, 230);
        label5.setIconPos(170, 230 + 3);
        label5.setHint(money);
        addEntry(label5);
        Label label6 = new Label();
        label6.setIcon(GameMain.fontZi4, 0, 4 * 13, 25, 13);
        label6.setTextPos(40, 230);
        label6.setIconPos(70, 230 + 3);
        label6.setHint(cost);
        addEntry(label6);
    }

    /**
     * Expects the layout from addTitledRow and throws with fewer than six entries. When showCost
     * is false, entry 5 is disabled and keeps its previous hint.
     */
    public void setPair(String money, String cost, boolean showCost) {
        Label label = (Label) items.elementAt(4);
        label.setHint(money);
        Label label2 = (Label) items.elementAt(5);
        if (showCost) {
            label2.setEnabled(true);
            label2.setHint(cost);
        } else {
            label2.setEnabled(false);
        }
    }

    /**
     * Text at (102, 220) and icon at (129, 223), the same spots addSmallLabel uses. The two differ
     * only in image (fontZi1 here, fontZi4 there) and icon row (4 * 13 against 2 * 13).
     */
    public void addLabel(String string) {
        Label label = new Label();
        label.setIcon(GameMain.fontZi1, 0, 4 * 13, 25, 13);
        label.setHint(string);
        label.setTextPos(99 + 3, 220);
        label.setIconPos(129, 220 + 3);
        addEntry(label);
    }

    /**
     * Changes the caption of index 0, not its text or hint, and throws on an empty list.
     */
    public void setTitle(String string) {
        Label label = (Label) items.elementAt(0);
        label.setCaption(string);
    }

    public void addSmallLabel(String string) {
        Label label = new Label();
        label.setIcon(GameMain.fontZi4, 0, 2 * 13, 25, 13);
        label.setHint(string);
        label.setTextPos(99 + 3, 220);
        label.setIconPos(129, 220 + 3);
        addEntry(label);
    }

    /**
     * A null caption leaves the label's caption unset. The colour is fixed at -1 here, while
     * addSizedButton takes it as an argument.
     */
    public void addButton(String caption, int x, int y, int wrapWidth) {
        Label label = new Label();
        if (caption != null) {
            label.setCaption(caption);
        }
        label.setColor(-1);
        label.setTextPos(x, y);
        label.setWrapWidth(wrapWidth);
        addEntry(label);
    }

    public void addSizedButton(String caption, int x, int y, int wrapWidth, int color) {
        Label label = new Label();
        if (caption != null) {
            label.setCaption(caption);
        }
        label.setColor(color);
        label.setTextPos(x, y);
        label.setWrapWidth(wrapWidth);
        addEntry(label);
    }

    public void addEntry(Label label) {
        items.addElement(label);
    }

    /**
     * Puts every entry's text at the same point (i, i2); the icon positions set by the builders
     * stay unchanged.
     */
    public void moveAll(int i, int i2) {
        for (int i3 = 0; i3 < items.size(); i3++) {
            Label label = (Label) items.elementAt(i3);
            label.setTextPos(i, i2);
        }
    }

    /**
     * Empties the list so the next builder starts again at index 0, which the fixed indices of the
     * updaters need.
     */
    public void clear() {
        items.removeAllElements();
    }

    /**
     * With a non-null array, sets text, not hint, on each entry whose index is within the array
     * and whose string is non-null; other entries keep their text, so a shorter array is accepted.
     * A null array sets every entry's text to null.
     */
    public void setHints(String[] strArr) {
        if (strArr != null) {
            for (int i3 = 0; i3 < items.size(); i3++) {
                if (i3 < strArr.length && strArr[i3] != null) {
                    Label label2 = (Label) items.elementAt(i3);
                    label2.setText(strArr[i3]);
                }
            }
            return;
        }
        for (int i4 = 0; i4 < items.size(); i4++) {
            Label label3 = (Label) items.elementAt(i4);
            label3.setText(null);
        }
    }

    /**
     * Same rules as setHints, but through setHint; a null array sets every hint to null.
     */
    public void setLabels(String[] strArr) {
        if (strArr != null) {
            for (int i3 = 0; i3 < items.size(); i3++) {
                if (i3 < strArr.length && strArr[i3] != null) {
                    Label label2 = (Label) items.elementAt(i3);
                    label2.setHint(strArr[i3]);
                }
            }
            return;
        }
        for (int i4 = 0; i4 < items.size(); i4++) {
            Label label3 = (Label) items.elementAt(i4);
            label3.setHint(null);
        }
    }

    public void draw(GameGraphics gameGraphics) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            ((Label) items.elementAt(i)).draw(gameGraphics, offsetX, offsetY);
        }
    }

    public void computeDoubles(int i, int i2) {
        int i3 = i + i;
        int i4 = i2 + i2;
    }

    public int getWidth() {
        return offsetX;
    }

    public int getHeight() {
        return offsetY;
    }

    /**
     * Calls release on each entry but keeps them all in the list; only clear removes them.
     */
    public void refresh() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            ((Label) items.elementAt(i)).release();
        }
    }
}
