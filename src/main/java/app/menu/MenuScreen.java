/*
 * Runs the title menu, which has a main option strip, a save-slot menu, a scrolling about page, a
 * volume screen, an exit prompt and a closing logo screen, all chosen by the integer state. A
 * named script drives it: each runScript call reloads the script and runs one function, and that
 * script calls back into onEvent(ScriptRunner, String) to set images, change state or read the
 * cursor and selection. update handles input for the current state and paint draws the same state,
 * so both must be called each frame. Images released by resetScreen are loaded again by the paint
 * methods when they are next needed.
 */
package app.menu;

import RenroNex.DataPair;
import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import RenroNex.GameImage;
import RenroNex.GameUtils;
import app.game.GameState;
import app.menu2.InfoPanel;
import app.menu2.MenuList;
import javax.microedition.lcdui.Font;
import script.ScriptListener;
import script.ScriptRunner;
import widget.Callback;

/**
 * Listens to two sources: MenuList events arrive through the Callback onEvent(int, int, int), and
 * script API calls arrive through the ScriptListener onEvent.
 */
public class MenuScreen implements Callback, ScriptListener {

    public static final int STATE_MAIN = 1;
    public static final int STATE_SELECT = 2;
    public static final int STATE_SYSTEM_MENU = 3;
    public static final int STATE_ABOUT = 4;
    public static final int STATE_INFO = 7;
    public static final int STATE_LOGO = 5;
    public static final int STATE_EXIT_CONFIRM = 6;
    public static final int STATE_SOUND = 8;

    public static final int KEY_MODE_VERTICAL = 0;
    public static final int KEY_MODE_HORIZONTAL = 1;
    public static final int KEY_MODE_BOTH = 2;

    /**
     * Starts at 0, which neither update nor paint handles, so the screen does nothing until the
     * script sets a state through setState, setAboutShow or initSystemMenu.
     */
    private int state;

    public ScriptRunner scriptRunner;
    public String scriptName;
    public int selectResult;

    MenuList menuList;
    MenuList subMenuList;

    InfoPanel textPanel;

    DataPair heroSprite;
    int initialY;
    GameMain game;

    DataPair overlay;

    private int selectedIndex;
    private GameImage backgroundImage;
    String bgSpxName;
    String bgImagePath;

    private int bgX;
    private int bgY;

    private GameImage optionImage;

    private int optionX;
    private int optionY;

    String optionSpxName;
    String optionImagePath;
    int keyMode;
    int cursor;
    short itemSpacing;

    GameImage aboutImage;
    String aboutText;
    int lineHeight;
    /**
     * Width at which paintAbout wraps a line; with the text drawn at x = 10 this leaves a 10-pixel
     * margin on each side.
     */
    int textWidth = GameCanvas.getScreenWidth() - 20;
    int scrollOffset;
    boolean scrollAtEnd;
    int bgRed = 0;
    int bgGreen = 0;
    int bgBlue = 0;
    int textRed = 255;
    int textGreen = 255;
    int textBlue = 255;
    String hintText;
    private int textBoxHeight;
    private int sealY;
    private int sealX;
    public String title;
    public String subtitle;
    /**
     * Number of options in the main strip, used by updateMenu to wrap the cursor; the script can
     * replace it through setOptionSpx.
     */
    public int itemCount = 6;
    /**
     * Static, so every MenuScreen shares these three images and each new instance loads them
     * again.
     */
    public static GameImage flowerImage1;
    public static GameImage flowerImage2;
    public static GameImage flowerImage3;
    public int pageIndex;
    public int[] flower1X;
    public int[] flower1Y;
    public int[] flower2X;
    public int[] flower2Y;
    public int[] flower3X;
    public int[] flower3Y;
    GameImage soundIcon;
    GameImage soundBarImage;
    GameImage cachedImage;
    GameImage cachedImage2;
    GameImage logoImage = null;
    public static String helpText;

    public MenuScreen(GameMain main, String name) {
        this.game = main;
        this.scriptName = name;
        this.initialY = 145;
        menuList = new MenuList();
        menuList.addLabelRows(GameMain.saveManager, 54);
        menuList.setListener(this);
        // Runs before the flower arrays exist, so the init script may set backgrounds and options
        // through onEvent but must not trigger paintMenu.
        runScript("init");
        flowerImage1 = GameUtils.loadImage("/syspic/huaban1.png");
        flowerImage2 = GameUtils.loadImage("/syspic/huaban2.png");
        flowerImage3 = GameUtils.loadImage("/syspic/huaban3.png");
        this.flower1X = new int[3];
        this.flower1Y = new int[3];
        flower2X = new int[2];
        flower2Y = new int[2];
        this.flower3X = new int[1];
        this.flower3Y = new int[1];
        // Spreads the petals over the top right of the screen. For example, i = 1 gives x = 200
        // minus a random nextBounded(40) offset and y = 40.
        for (int i = 0; i < this.flower1X.length; ++i) {
            this.flower1X[i] = 260 - 60 * i - GameUtils.nextBounded(40);
            this.flower1Y[i] = -10 + 50 * i;
        }
        for (int i = 0; i < this.flower2X.length; ++i) {
            this.flower2X[i] = 260 - 60 * i - GameUtils.nextBounded(40);
            this.flower2Y[i] = -50 + 80 * i;
        }
        // The single large petal starts above the screen at y = -50, so it drifts into view.
        for (int i = 0; i < this.flower3X.length; ++i) {
            this.flower3X[i] = 300 - 100 * i - GameUtils.nextBounded(40);
            this.flower3Y[i] = -50 - 100 * i;
        }
    }

    /**
     * Runs the script's setMenu function first and then puts the cursor on the first option, so
     * the reset holds even if the script moves the cursor.
     */
    public void resetCursor() {
        this.runScript("setMenu");
        this.cursor = 0;
    }

    /**
     * Switches to the exit prompt. The new InfoPanel is dropped again when the player presses
     * select there.
     */
    public void showTextPanel(String content) {
        this.state = STATE_EXIT_CONFIRM;
        this.textPanel = new InfoPanel();
        this.textPanel.addButton(content, 25, 35, 126);
    }

    /**
     * Lets paintMenu reload the image from bgImagePath after resetScreen clears backgroundImage.
     */
    public void loadBackground(String bgName, String imgPath, int x, int y) {
        this.backgroundImage = GameUtils.loadImage(imgPath);
        this.bgSpxName = bgName;
        this.bgImagePath = imgPath;
        this.bgX = 0;
        this.bgY = 0;
    }

    /**
     * Sets a fixed 18-pixel spacing between bands of the option image, which matches the
     * 18-pixel-high clip window in paintMenu.
     */
    public void loadOption(String spxName, String imgPath, int x, int y, int keyMode, int itemCount) {
        this.optionImage = GameUtils.loadImage(imgPath);
        this.itemSpacing = 18;
        this.optionSpxName = spxName;
        this.optionImagePath = imgPath;
        this.optionX = 81;
        this.optionY = 265;
        this.keyMode = keyMode;
        this.itemCount = itemCount;
    }

    /**
     * Asks GameMain for the script by name on each call and stores the runner, so scriptRunner
     * always refers to the runner of the last function invoked.
     */
    public void runScript(String funcName) {
        this.scriptRunner = GameMain.loadScriptById(this.scriptName, this);
        this.scriptRunner.invokeByName(funcName, false);
    }

    public void setOverlay(DataPair sprite) {
        this.overlay = sprite;
    }

    /**
     * Handles input for one frame. Any state not listed here, including 0 and the 10 set by
     * clearMenu, is ignored.
     */
    public void update() {
        switch (this.state) {
            case STATE_MAIN:
                this.updateMenu();
                return;
            // While a submenu is open it receives the input, so the back key only leaves the slot
            // list when no submenu is showing.
            case STATE_SYSTEM_MENU:
                if (this.subMenuList != null) {
                    this.subMenuList.onShow();
                } else {
                    this.menuList.onShow();
                    if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG)) {
                        this.state = STATE_MAIN;
                        this.heroSprite = null;
                    }
                }
                
                return;
            //情报
            case STATE_ABOUT:
                if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG)) {
                    this.state = STATE_MAIN;
                }
                // Scrolling moves by one text line. Down works only when paintAbout found text
                // below the box, and up works only when the page is already scrolled. lineHeight
                // comes from the last paint, so the page must be painted once before it can
                // scroll.
                if (this.scrollAtEnd && GameCanvas.isPressed(GameCanvas.KEY_DOWN_COMBO)) {
                    this.scrollOffset -= this.lineHeight;
                }
                if (this.scrollOffset < 0 && GameCanvas.isPressed(GameCanvas.KEY_UP_COMBO)) {
                    this.scrollOffset += this.lineHeight;
                }
                
               return;
            // On select the game stops and exits with openUrlOnExit set; on back it exits without
            // that flag.
            case STATE_LOGO:
                if (GameCanvas.isPressed(GameCanvas.KEY_SELECT_FLAG)) {
                    game.stop();
                    game.exit();
                    game.openUrlOnExit = true;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG)) {
                    game.stop();
                    game.exit();
                }
                
                return;
            // The prompt labels select as "否" and back as "是": select closes the prompt and
            // returns to the main menu, and back moves on to the logo screen.
            case STATE_EXIT_CONFIRM:

                
                if (GameCanvas.isPressed(GameCanvas.KEY_SELECT_FLAG)) {
                    this.textPanel = null;
                    this.state = STATE_MAIN;
                }
                if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG)) {
                    this.state = STATE_LOGO;
                }
                
                return;
                
            case STATE_SOUND:
                
                // isHeld is polled each frame, so holding a key changes the volume by 1 per
                // update, which is 100 frames to go from 0 to full.
                if (GameCanvas.isHeld(GameCanvas.KEY_LEFT_COMBO)) {
                    GameMain.soundVolume--;
                    // When the value goes past 0 or 100 it is clamped back without calling
                    // setVolume, because the player already has that level.
                    if (GameMain.soundVolume < 0) {
                        GameMain.soundVolume = 0;
                    } else {
                        GameMain.getInstance2().setVolume(GameMain.soundVolume);
                    }
                } else if (GameCanvas.isHeld(GameCanvas.KEY_RIGHT_COMBO)) {
                    GameMain.soundVolume++;
                    if (GameMain.soundVolume > 100) {
                        GameMain.soundVolume = 100;
                    } else {
                        GameMain.getInstance2().setVolume(GameMain.soundVolume);
                    }
                    // On rising from 0 to 1, musicPath is cleared and the current BGM is replayed
                    // so music returns after being muted.
                    if (GameMain.soundVolume == 1) {
                        GameMain.audioPlayer.musicPath = "";
                        GameMain.getInstance2().playBgm(GameMain.getInstance2().getBgm());
                    }
                }
                // The back check follows the volume change, so a frame that moves the volume can
                // also close the screen.
                if (GameCanvas.isPressed(GameCanvas.KEY_BACK_FLAG)) {
                    this.state = STATE_MAIN;
                }
                
                return;
        }
    }

    /**
     * Direction 0 means previous and any other value means next. Mode 0 reads left and right, mode
     * 1 reads up and down, and mode 2 accepts either pair; any other mode never reports a press.
     */
    public boolean isKeyPressed(int direction) {
        if (this.keyMode == KEY_MODE_VERTICAL) {
            if (direction == 0) {
                if (GameCanvas.isPressed(GameCanvas.KEY_LEFT_COMBO)) {
                    return true;
                }
            } else if (GameCanvas.isPressed(GameCanvas.KEY_RIGHT_COMBO)) {
                return true;
            }
        } else if (this.keyMode == KEY_MODE_HORIZONTAL) {
            if (direction == 0) {
                if (GameCanvas.isPressed(GameCanvas.KEY_UP_COMBO)) {
                    return true;
                }
            } else if (GameCanvas.isPressed(GameCanvas.KEY_DOWN_COMBO)) {
                return true;
            }
        } else if (this.keyMode == KEY_MODE_BOTH) {
            if (direction == 0) {
                if (GameCanvas.isPressed(GameCanvas.KEY_LEFT_COMBO) || GameCanvas.isPressed(GameCanvas.KEY_UP_COMBO)) {
                    return true;
                }
            } else if (GameCanvas.isPressed(GameCanvas.KEY_RIGHT_COMBO) || GameCanvas.isPressed(GameCanvas.KEY_DOWN_COMBO)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the cursor around the strip of itemCount options.
     */
    public void updateMenu() {
        if (this.isKeyPressed(0)) {
            --this.cursor;
            // Wraps around, so with itemCount 6 stepping back from 0 lands on 5, and stepping
            // forward from 5 returns to 0.
            if (this.cursor < 0) {
                this.cursor = this.itemCount - 1;
            }
        } else if (this.isKeyPressed(1)) {
            ++this.cursor;
            if (this.cursor > this.itemCount - 1) {
                this.cursor = 0;
            }
        }
        // Sets the fixed result 100 before running the script's main function, which can read that
        // value back through getSelect and the chosen option through getOptionAction.
        if (GameCanvas.isPressed(GameCanvas.KEY_OK_COMBO)) {
            this.selectResult = 100;
            this.runScript("main");
        }
    }

    /**
     * Uses the same states as update. STATE_SELECT and STATE_INFO have no drawing here, just as
     * they have no input handling.
     */
    public void paint(GameGraphics g) {
        
        switch (this.state) {
            case STATE_MAIN:
                this.paintMenu(g);
                return;
            case STATE_SYSTEM_MENU:
                this.paintSystemMenu(g);
                return;
            case STATE_ABOUT:
                this.paintAbout(g);
                return;
            case STATE_LOGO:
                this.paintLogo(g);
                return;
            case STATE_EXIT_CONFIRM:
                this.paintExitConfirm(g);
                return;
            case STATE_SOUND:
                this.paintVolume(g);
                return;
        }
    }

    /**
     * Draws a volume bar assembled from slices of one icon image, with a fill whose clip width
     * grows with the volume.
     */
    private void paintVolume(GameGraphics g) {
        int i;
        int screenWidth = GameCanvas.getScreenWidth();
        int screenHeight = GameCanvas.getScreenHeight();
        
        GameMain.frameBorder.render(g, 0, 0, screenWidth, screenHeight);
        
        g.drawImage(GameMain.buttonCancel, screenWidth - 13, screenHeight - 13, 32 | 8);
        if (this.soundIcon == null) {
            this.soundIcon = GameUtils.loadImage("/menu/sound.png");
            this.soundBarImage = GameUtils.loadImage("/menu/soundBar.png");
        }
        int barX = 75;
        int barY = 140;
        g.setColor(0xFFFF0000);
        g.drawString("音量", GameCanvas.getScreenWidth() / 2, barY - 8, 32 | 1);
        // The left cap takes 7 pixels, then twelve 5-pixel middle slices are taken from x + 5 of
        // the icon and placed side by side, then a 2-pixel right cap at x 142. This stretches the
        // icon to cover x 75 to 144.
        g.setClip(barX, barY, 7, 12);
        g.drawImage(this.soundIcon, barX, barY, 0);
        for (i = 0; i < 12; ++i) {
            g.setClip(barX + 7 + 5 * i, barY, 5, 12);
            g.drawImage(this.soundIcon, barX + 5 + 5 * i, barY, 0);
        }
        g.setClip(142, barY, 2, 12);
        g.drawImage(this.soundIcon, 135, barY, 0);
        // Fill width is soundVolume * 65 / 100, so volume 50 shows 32 pixels and volume 100 shows
        // 65. The eight fill tiles cover 72 pixels and the clip cuts them down.
        g.setClip(77, barY, GameMain.soundVolume * 65 / 100, 12);
        for (i = 0; i < 8; ++i) {
            g.drawImage(this.soundBarImage, 77 + 9 * i, barY + 1, 0);
        }
        // Prints the volume as a number with the digit image, right-aligned at x 160.
        DrawUtil.drawDigitsRight(GameMain.numberImage, g, String.valueOf(GameMain.soundVolume), 160, barY + 1, 7, 9);
    }

    /**
     * Loads the logo image lazily on first paint. If loading throws, the stack trace is printed
     * and logoImage stays null.
     */
    public void paintLogo(GameGraphics g) {
        g.setColor(0xFF000000);
        g.resetClip();
        g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        g.setColor(0xFFFFFFFF);
        if (this.logoImage == null) {
            try {
                this.logoImage = GameImage.fromResource("/logo/logo_5.png");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        g.drawImage(this.logoImage, GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2, 2 | 0x1);
        int textY = GameCanvas.getScreenHeight() / 2 - 20;
        g.drawString("更多精彩游戏", GameCanvas.getScreenWidth() / 2, textY, 32 | 1);
        g.drawString("尽在游戏频道", GameCanvas.getScreenWidth() / 2, textY += 22, 32 | 1);
        g.drawString("wap.gamesite.example", GameCanvas.getScreenWidth() / 2, textY += 22, 32 | 1);
        g.drawString("\u786e\u5b9a", 5, GameCanvas.getScreenHeight() - 5, 32 | 4);
        g.drawString("退出", GameCanvas.getScreenWidth() - 5, GameCanvas.getScreenHeight() - 5, 32 | 8);
        System.out.println("asdadasdasdaaadad");
    }

    /**
     * Only draws the prompt; the key handling is in the STATE_EXIT_CONFIRM case of update.
     */
    public void paintExitConfirm(GameGraphics g) {
        g.setColor(0xFF000000);
        g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        g.setColor(0xFFFFFFFF);
        g.drawString("是否退出游戏", GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() / 2, 32 | 1);
        g.drawString("否", 5, GameCanvas.getScreenHeight() - 5, 32 | 4);
        g.drawString("是", GameCanvas.getScreenWidth() - 5, GameCanvas.getScreenHeight() - 5, 32 | 8);
    }
    
    /**
     * Word-wraps aboutText into a 220-pixel window starting at y 50 and shifted by scrollOffset,
     * and records in scrollAtEnd whether the text runs past the window.
     */
    public void paintAbout(GameGraphics g) {
        if (this.aboutImage != null) {
            g.drawImage(this.aboutImage, 0, 0, 0);
        } else {
            g.setRgbColor(bgRed, bgGreen, bgBlue);
            g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        }
        g.setRgbColor(textRed, textGreen, textBlue);
        Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
        // Stored in a field because update scrolls by this amount.
        this.lineHeight = smallFont.getHeight() + 2;
        int textLength = this.aboutText.length(), lineWidth = 0, offsetY = 0, lineStart = 0;
        int drawX = 10;
        // scrollOffset is zero or negative, so scrolling down moves the text upward.
        int baseY = 50 + this.scrollOffset;
        this.textBoxHeight = 220;
        int maxLines = this.textBoxHeight / this.lineHeight;
        g.setClip(0, 50, GameCanvas.getScreenWidth(), textBoxHeight);
        // Walks the text one character at a time, adding up the width, and draws each finished
        // line with drawSubstring from lineStart.
        for (int i = 0; i < textLength; ++i) {
            // "/n" in the text forces a line break
            if (i < textLength - 2 && this.aboutText.substring(i, i + 2).equals("/n")) {
                // Draws the text before the "/n" and skips both of its characters. The bound i <
                // textLength - 2 keeps i + 2 inside the string, so the character after the break
                // can be measured in the same step.
                g.drawSubstring(this.aboutText, lineStart, i - lineStart, drawX, baseY + offsetY, 0);
                i += 2;
                lineStart = i;
                offsetY += this.lineHeight;
                lineWidth = 0;
            }
            // Width is measured per character, so kerning between characters is not counted.
            lineWidth += smallFont.stringWidth(this.aboutText.substring(i, i + 1));
            
            // When the width reaches textWidth, the line is drawn without the current character,
            // and that character starts the next line with its own width.
            if (lineWidth >= textWidth) {
                g.drawSubstring(this.aboutText, lineStart, i - lineStart, drawX, baseY + offsetY, 0);
                lineStart = i;
                offsetY += this.lineHeight;
                lineWidth = smallFont.stringWidth(this.aboutText.substring(i, i + 1));
            }
            // The last character flushes whatever is left, including that character, as the final
            // line.
            if (i != textLength - 1) continue;
            g.drawSubstring(this.aboutText, lineStart, i - lineStart + 1, drawX, baseY + offsetY, 0);
        }
        g.resetClip();
        if (this.scrollOffset < 0) {
            g.drawImage(GameMain.buttonUp, GameCanvas.getScreenWidth() / 2, 45, 32 | 1);
        }
        // offsetY is the top of the last line. For example, a 14-pixel line gives maxLines 15, so
        // text still continues below once offsetY + scrollOffset reaches 210.
        if (offsetY + this.scrollOffset >= this.lineHeight * maxLines) {
            this.scrollAtEnd = true;
            g.drawImage(GameMain.buttonDown, GameCanvas.getScreenWidth() / 2, 55 + this.textBoxHeight, 0x10 | 1);
        } else {
            this.scrollAtEnd = false;
        }
        g.drawImage(GameMain.buttonCancel, GameCanvas.getScreenWidth() - 5, GameCanvas.getScreenHeight() - 5, 32 | 8);
    }

    /**
     * Draws three save slots as 200 by 75 boxes, 82 pixels apart, highlighting selectedIndex, and
     * then draws the MenuList and any open submenu over them.
     */
    public void paintSystemMenu(GameGraphics g) {
        int width = GameCanvas.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        
        int slotWidth = 200;
        int slotHeight = 75;
        GameMain.frameBorder.render(g, 0, 0, width, height);

        g.drawImage(GameMain.buttonOk, 13, height - 13, 32 | 4);
        g.drawImage(GameMain.buttonCancel, width - 13, height - 13, 32 | 8);

        int menuY = 36;
        int menuX = 20;
        int menuCount = 3;
        // Only three slots are drawn here, even though handleSystemMenuEvent accepts slot indices
        // up to 9.
        for (int i = 0; i < menuCount; i++) {
            int backColor = 0xFF8B5C5C;
            if (this.selectedIndex == i) {
                backColor = 0xFFFCE28C;
            }
            g.setColor(backColor);
            g.fillRect(menuX, menuY + 82 * i, slotWidth, slotHeight);
            
            int borderColor = 0xFF491B2C;
 
            g.setColor(borderColor);
            g.drawRect(menuX, menuY + 82 * i, slotWidth, slotHeight);
            // A slot whose text is blank gets only its box. heroSprite is needed for filled slots,
            // and initSystemMenu sets it before entering this state.
            if (menuList.childAt(i).getText().trim().equals("")) continue;
            heroSprite.draw(g, 50, menuList.childAt(i).getOffsetY() + 25);
            g.setColor(0xFFF8F5B5);
            if (this.menuList.getFocus().equals(this.menuList.childAt(i))) {
                g.setColor(0xFF062D42);
            }
            g.drawString("郝仁", 40, menuList.childAt(i).getOffsetY() + 30, 0);

        }
        this.menuList.paint(g);
        if (this.subMenuList != null) {
            subMenuList.paint(g);
        }
    }

    /**
     * Draws the optional overlay, the background, the falling petals and then one band of the
     * option image.
     */
    public void paintMenu(GameGraphics g) {
        if (this.overlay != null) {
            this.overlay.update();
            this.overlay.draw(g);
        }
        // resetScreen clears the image fields, so they are reloaded from their stored paths here
        // on the next paint.
        if (this.backgroundImage == null) {
            this.backgroundImage = GameUtils.loadImage(this.bgImagePath);
        }
        g.resetClip();
        g.drawImage(this.backgroundImage, this.bgX, this.bgY, 0);
        this.paintFlowers(g);
        if (this.optionImage == null) {
            this.optionImage = GameUtils.loadImage(this.optionImagePath);
        }
        // Shows a 78 by 18 window and shifts the option image up by cursor * itemSpacing. For
        // example, cursor 2 draws the image at optionY - 36, which shows its third band.
        g.setClip(81, this.optionY, 78, 18);
        g.drawImage(this.optionImage, this.optionX, this.optionY - this.cursor * this.itemSpacing, 0);
        g.resetClip();
    }

    /**
     * Each frame, every petal is drawn at its current position and then moved left and down by
     * small random steps, so the three groups drift at different speeds.
     */
    private void paintFlowers(GameGraphics g) {
        for (int i = 0; i < this.flower1X.length; ++i) {
            g.drawImage(flowerImage1, this.flower1X[i], this.flower1Y[i], 0);
            this.flower1X[i] -= GameUtils.nextRange(2, 4);
            this.flower1Y[i] += GameUtils.nextRange(4, 6);
            // A petal that leaves on the left jumps a random distance to the right and is placed
            // again above the top edge.
            if (this.flower1X[i] < -10) {
                this.flower1X[i] += GameUtils.nextRange(100, GameCanvas.getScreenWidth() + 150);
                this.flower1Y[i] = -50 - GameUtils.nextBounded(100);
            }
            // A petal that falls below the bottom goes back to its starting column and is lifted
            // by about one screen height.
            if (this.flower1Y[i] <= GameCanvas.getScreenHeight()) continue;
            this.flower1X[i] = 280 - 60 * i - GameUtils.nextBounded(40);
            this.flower1Y[i] -= GameUtils.nextRange(GameCanvas.getScreenHeight(), GameCanvas.getScreenHeight() + 50);
        }
        for (int i = 0; i < this.flower2X.length; ++i) {
            g.drawImage(flowerImage2, this.flower2X[i], this.flower2Y[i], 0);
            this.flower2X[i] -= GameUtils.nextRange(2, 3);
            this.flower2Y[i] += GameUtils.nextRange(3, 5);
            if (this.flower2X[i] < -10) {
                this.flower2X[i] += GameUtils.nextRange(100, GameCanvas.getScreenWidth() + 200);
                this.flower2Y[i] = -50 - GameUtils.nextBounded(50);
            }
            if (this.flower2Y[i] <= GameCanvas.getScreenHeight()) continue;
            this.flower2X[i] = 260 - 60 * i - GameUtils.nextBounded(40);
            this.flower2Y[i] -= GameUtils.nextRange(GameCanvas.getScreenHeight(), GameCanvas.getScreenHeight() + 50);
        }
        for (int i = 0; i < this.flower3X.length; ++i) {
            g.drawImage(flowerImage3, this.flower3X[i], this.flower3Y[i], 0);
            this.flower3X[i] -= GameUtils.nextRange(3, 6);
            this.flower3Y[i] += GameUtils.nextRange(2, 3);
            // The random value picks where the large petal comes back in. At 0 it is shifted right
            // by 150 to 249 pixels at y -50; at 1 it is shifted right by 350 to 449 pixels at y
            // 100.
            if (this.flower3X[i] < -10) {
                int rand = GameUtils.nextRange(0, 1);
                this.flower3X[i] += 150 + 200 * rand + GameUtils.nextBounded(100);
                this.flower3Y[i] = -50 + 150 * rand;
            }
            if (this.flower3Y[i] <= GameCanvas.getScreenHeight()) continue;
            this.flower3X[i] = 300 - 100 * i - GameUtils.nextBounded(40);
            this.flower3Y[i] -= GameUtils.nextRange(GameCanvas.getScreenHeight(), GameCanvas.getScreenHeight() + 50);
        }
    }

    /**
     * MenuList events are acted on only while the save-slot menu is showing; in any other state
     * they are ignored.
     */
    public void onEvent(int eventType, int menuIndex, int option) {
        
        switch (this.state) {
            case STATE_SYSTEM_MENU:
                this.handleSystemMenuEvent(eventType, menuIndex, option);
                return;
        }
    }

	/**
	 * Indices 10..19 map to slots 0..9. Event 1 activates an entry and events 2 and 3 only move
	 * the selection. 30 and 60 close the submenu, and 61 loads the selected slot and hands it to
	 * the game.
	 */
	public void handleSystemMenuEvent(int eventType, int menuIndex, int option) {
		// Selecting a slot opens a new submenu and makes this screen its listener. A slot with
		// blank text gets a message instead of the decision prompt.
		if (eventType == 1) {
		    if (menuIndex >= 10 && menuIndex < 20) {
		        subMenuList = new MenuList();
		        selectedIndex = menuIndex - 10;
		        // Unlike paintSystemMenu, this test does not trim, so a slot whose text is only
		        // spaces still gets the decision prompt.
		        if (!this.menuList.childAt(selectedIndex).getText().equals("")) {
		            subMenuList.showDecisionPrompt();
		        } else {
		            subMenuList.showMessage("没有存档");
		        }
		        subMenuList.setListener(this);
		    } else if (menuIndex == 30) {
		        subMenuList = null;
		    } else if (menuIndex == 60) {
		        subMenuList = null;
		    } else if (menuIndex == 61) {
		        // Steps in order: read the save slot, reset the global game state, load the map
		        // for that slot, set the map name from the save's name, end any dialogue, then
		        // free the menu images and close the submenu.
		        GameMain.saveManager.loadSlot(selectedIndex);
		        GameMain.resetGameState();
		        this.game.getMap().loadSlot(String.valueOf(selectedIndex));
		        this.game.mapName = GameMain.saveManager.getName(selectedIndex);
		        this.game.finishDialogue();
		        this.resetScreen();
		        this.subMenuList = null;
		    }
		} else if ((eventType == 2 || eventType == 3) && menuIndex >= 10 && menuIndex < 20) {
		    selectedIndex = menuIndex - 10;
		}
	}

    /**
     * Releases the menu's images so memory is free for play. paintMenu and paintVolume reload
     * their images on demand, while aboutImage comes back only through setAboutShow.
     */
    public void resetScreen() {
        this.soundIcon = null;
        this.soundBarImage = null;
        this.aboutImage = null;
        this.game.disposeMenuImages();
        this.heroSprite = null;
        this.backgroundImage = null;
        this.optionImage = null;
    }

    /**
     * Handles API calls from the menu script. Arguments are taken with pop calls in the order
     * written here, and get-style calls return a value through setRegisterInt.
     */
    @Override
    public void onEvent(ScriptRunner runner, String eventName) {
        System.out.println("----------------callAPI   " + eventName);
        if (eventName.equals("setHelpStr")) {
            helpText = runner.popString();
        } else if (eventName.equals("setAboutShow")) {
            // Reads the text first, then the text color as blue, green and red, then an image
            // path, then the background color in the same order. A blank path means a solid
            // background fill.
            this.aboutText = runner.popString();
            this.textBlue = runner.popInt();
            this.textGreen = runner.popInt();
            this.textRed = runner.popInt();
            String imgPath = runner.popString();
            // The path is trimmed before it is tested, so a path of only spaces also selects the
            // solid fill.
            if (imgPath.trim().equals("")) {
                this.aboutImage = null;
            } else {
                this.aboutImage = GameUtils.loadImage(imgPath);
            }
            this.bgBlue = runner.popInt();
            this.bgGreen = runner.popInt();
            this.bgRed = runner.popInt();
            this.scrollAtEnd = false;
            this.scrollOffset = 0;
            this.state = STATE_ABOUT;
        } else if (eventName.equals("setMoreMenu")) {
            // The boolean argument is read and thrown away; the string becomes the exit URL, and
            // the game stops with openUrlOnExit set.
            runner.popBoolean();
            GameCanvas.exitUrl = runner.popString();
            game.stop();
            game.exit();
            game.openUrlOnExit = true;
        } else if (eventName.equals("setSealPlace")) {
            this.sealX = runner.popInt();
            this.sealY = runner.popInt();
        } else if (eventName.equals("initSystemMenu")) {
            // Rebuilds the slot list from the save manager each time, so the slot texts show the
            // current saves, and puts focus on the first row.
            this.heroSprite = new DataPair("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
            this.menuList.clearChildren();
            this.menuList.addLabelRows(GameMain.saveManager, 54);
            this.menuList.focusAt(0);
            this.state = STATE_SYSTEM_MENU;
        } else if (eventName.equals("setMenuBgSpx")) {
            int y = runner.popInt();
            int x = runner.popInt();
            String imgPath = runner.popString();
            String spxName = runner.popString();
            this.loadBackground(spxName, imgPath, x, y);
        } else if (eventName.equals("setOptionSpx")) {
            // Takes keyMode, y, x, the image path and the sprite name, then the item count last,
            // as the final argument to loadOption.
            int keyMode = runner.popInt();
            int y = runner.popInt();
            int x = runner.popInt();
            String imgPath = runner.popString();
            String spxName = runner.popString();
            this.loadOption(spxName, imgPath, x, y, keyMode, runner.popInt());
        } else if (eventName.equals("getSelect")) {
            // Gives back 100 after an OK press in the main menu, or whatever earlier value is
            // still held.
            runner.setRegisterInt(selectResult);
        } else if (eventName.equals("getOptionAction")) {
            System.out.println("          " + this.cursor);
            runner.setRegisterInt(this.cursor);
        } else if (eventName.equals("initGame")) {
        	GameState.reloadConfig();
            GameMain.lastTick = System.currentTimeMillis();
            this.game.resetGameData();
        } else if (eventName.equals("clearMenu")) {
            // Frees the images and sets state 10, which no case handles, so this screen stops
            // updating and painting.
            this.resetScreen();
            this.state = 10;
        } else if (eventName.equals("setState")) {
            this.state = runner.popInt();
        } else if (eventName.equals("getState")) {
            runner.setRegisterInt(this.state);
        }
    }

    public void release() {
    }

}
