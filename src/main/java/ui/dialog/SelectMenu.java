package ui.dialog;

import RenroNex.EventHandler;
import RenroNex.GameGraphics;
import ui.Button;
import ui.Window;
import ui.WindowSkin;

import java.util.Vector;

public final class SelectMenu implements EventHandler {
    private static int EVENT_ID = 3;
    private int state;
    public static final int STATE_IDLE = 0;
    public static final int STATE_SHOWING = 1;
    public static final int STATE_SELECTED = 2;
    private Vector options;
    private int menuX;
    private int menuY;
    private int itemWidth;
    private int itemHeight;
    private Window menu;
    private Button[] items;
    private WindowSkin optionResource;
    private int selectedIndex;
    private int textColor = -9467995;

    public SelectMenu() {
        options = new Vector();
        menu = new Window();
        menu.setListener(this);
        menu.setId(EVENT_ID);
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public boolean isSelected() {
        return state == STATE_SELECTED;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setOptionText(String text) {
        optionResource = new WindowSkin();
        optionResource.load(text);
    }

    public void setOptionResource(WindowSkin resource) {
        optionResource = resource;
    }

    public void setItemWidth(int width) {
        itemWidth = width;
    }

    public void setItemHeight(int height) {
        itemHeight = height;
    }

    public void setMenuPosition(int x, int y) {
        menuX = x;
        menuY = y;
    }

    public int getMenuX() {
        return menuX;
    }

    public int getMenuY() {
        return menuY;
    }

    public void addOption(String option) {
        options.addElement(option);
    }

    public void clearOptions() {
        options.removeAllElements();
        menu = null;
        menu = new Window();
    }

    public void parseOptions(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int start = 0;
        int end = 0;

        for (int i = 0; i < length; i++) {
            if (chars[i] == '\u0007') {
                end = i;
                if (end > start) {
                    addOption(new String(chars, start, end - start));
                }
                start = i + 1;
            } else if (i == length - 1) {
                addOption(new String(chars, start, chars.length - start));
            }
        }

        buildItems();
    }

    public void activateMenu() {
        Window.rootWindow = menu;
    }

    public void buildItems() {
        int count = options.size();
        menu.setBounds(menuX, menuY, 0, 0);
        menu.setId(EVENT_ID);
        menu.setListener(this);
        state = STATE_SHOWING;

        items = new Button[count];
        for (int i = 0; i < count; i++) {
            items[i] = new Button();
            items[i].attachTo(menu, 0, 0, -i * itemHeight, itemWidth, itemHeight);
            items[i].setText((String) options.elementAt(i));
            items[i].setTextColor(textColor);
            items[i].setSkin(optionResource);
            items[i].setId(i);
        }

        items[0].focus();
    }

    public void draw(GameGraphics graphics) {
        if (state == STATE_SHOWING) {
            menu.draw(graphics);
        }
    }

    public void onEvent(int windowId, int eventType, int param1, int param2, String param3, Object param4) {
        if (windowId == EVENT_ID) {
            if (eventType == 1) {
                if (param1 == Button.EVENT_UP) {
                    if (param2 < items.length - 1) {
                        items[param2 + 1].focus();
                    } else {
                        items[0].focus();
                    }
                } else if (param1 == Button.EVENT_DOWN) {
                    if (param2 > 0) {
                        items[param2 - 1].focus();
                    } else {
                        items[items.length - 1].focus();
                    }
                }
            } else if (eventType == 2) {
                selectedIndex = param2;
                state = STATE_SELECTED;
            }
        }
    }
}
