/*
 * Runs a dialogue window that reveals text a character at a time, scrolls up one line each time
 * the box fills, and ends either on a key press or through a choice menu. loadConfig reads layout,
 * speeds, skins and the wait sprite and creates the SelectMenu. The caller then sets text, a
 * lookup and a listener, calls startShowing and clears paused. Each frame, update advances the
 * reveal, wait, scroll, done and select steps, while draw paints the box and, through drawText,
 * moves the state on when the box fills or the last character shows. Both ending paths reset the
 * reveal, set paused and report to eventListener.
 */
package ui.dialog;

import RenroNex.ConfigReader;
import RenroNex.DataPair;
import RenroNex.EventHandler;
import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import RenroNex.GameImage;
import RenroNex.ResourceIndex;
import app.game.AutoScriptPlayer;
import app.game.GameState;
import app.menu.GameMain;
import ui.Window;
import ui.WindowSkin;

import javax.microedition.lcdui.Font;

public final class DialogBox {
    public static final int POS_UP = 1;
    public static final int SELECT_UP = 1;
    public static final int POS_MIDDLE = 2;
    public static final int POS_DOWN = 3;
    public static final int STATE_OPEN = 4;
    public static final int STATE_CLOSE = 5;
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_RIGHT = 3;
    private int baseX;
    private int baseY;
    private int width;
    private int height;
    private AutoScriptPlayer choiceMenu;
    private boolean choiceShown;
    private int portraitX;
    private int portraitY;
    private WindowSkin textResource;
    private boolean useBackground;
    private String text;
    private char[] textChars;
    /**
     * Number of leading textChars that drawText may show: charOffset / 100 capped at the text
     * length, lowered by drawText when the box fills.
     */
    private int visibleChars;
    private int charWidth;
    private int lineHeight;
    private int textColor;
    private int lineColor;
    /**
     * Reveal speed in hundredths of a character per update. It is static, so every DialogBox
     * shares it and the last loadConfig or setSpeedX wins; 100 reveals one character per update
     * and 50 one every second update.
     */
    private static int speedX;
    /**
     * Scroll growth per update in hundredths of a pixel, shared by all instances like speedX; see
     * updateScroll.
     */
    private static int speedY;
    /**
     * Reveal progress in hundredths of a character, grown by advanceChars and snapped to
     * visibleChars * 100 whenever drawText stops the reveal at a full box.
     */
    private int charOffset;
    private int maxLineWidth;
    private int maxLines;
    private int drawX;
    private int drawY;
    /**
     * Line that drawText is on during the current paint, counted from 0 at textStartY and rebuilt
     * on every call.
     */
    private int lineIndex;
    /**
     * Highest line index any earlier paint reached. A wrap checks for a full box only on a line
     * beyond it, so redrawing lines already paged does not stop the reveal again; it goes back to
     * 0 when the dialogue ends.
     */
    private int maxLineReached;
    private int charsOnLine;
    private int textStartX;
    /**
     * Top of the first text line relative to baseY; each scroll lowers it by one lineHeight, so
     * earlier lines move above the clip.
     */
    private int textStartY;
    /**
     * Top of the visible text area relative to baseY, used for the clip and the box height; only
     * loadConfig sets it, so unlike textStartY it does not scroll.
     */
    private int lineStartY;
    /**
     * Configured start of the text, restored by resetText and handleSelect so the next dialogue
     * starts unscrolled.
     */
    private int initialTextY;
    private int upX;
    private int upY;
    private int middleX;
    private int middleY;
    private int downX;
    private int downY;
    /**
     * Source of substituted strings, ints and roles; markers 1 to 3 in the text call it while
     * drawing.
     */
    private GameState textLookup;
    /**
     * Sum of speedY since scrolling began; it is not cleared while the text moves, so each step is
     * larger than the last.
     */
    private int speedAccum;
    /**
     * Value of textStartY at which the current scroll stops, one lineHeight above where it began.
     */
    private int scrollLimit;
    private int state;
    private DataPair spriteSkin;
    private GameImage background;
    /**
     * update handles TEXT, WAIT, SCROLL, DONE and SELECT and does nothing for IDLE. drawText moves
     * TEXT to WAIT, DONE or SELECT, updateWait moves WAIT to SCROLL, and updateScroll moves SCROLL
     * back to TEXT.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_TEXT = 1;
    public static final int STATE_WAIT = 2;
    public static final int STATE_SCROLL = 3;
    public static final int STATE_DONE = 4;
    public static final int STATE_SELECT = 5;
    private DataPair waitSprite;
    private int waitX;
    private int waitY;
    private int selectX;
    private int selectY;
    private SelectMenu selectMenu;
    /**
     * True once parseOptions has loaded choices; when the last character shows, drawText then
     * opens the select menu instead of finishing.
     */
    private boolean finished;
    /**
     * While true, update and draw do nothing. Both end-of-dialogue paths set it, so the caller
     * must clear it to show the next text.
     */
    private boolean paused;
    /**
     * Passed back unchanged as the first argument of each eventListener.onEvent call, so the
     * listener can tell which dialogue ended.
     */
    private int selectIndex;
    private EventHandler eventListener;

    public void setSpriteSkin(DataPair skinPair) {
        spriteSkin = skinPair;
    }

    public void setBackground(GameImage bgImage) {
        background = bgImage;
    }

    public int getState() {
        return state;
    }

    public void setState(int stateVal) {
        state = stateVal;
    }

    public void setEventListener(EventHandler listener) {
        eventListener = listener;
    }

    public void setSelectIndex(int index) {
        selectIndex = index;
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    public void setPaused(boolean pausedState) {
        paused = pausedState;
    }

    /**
     * selectMenu splits this text and builds its buttons at the menu position already stored, so
     * setSelectPosition has to come first. The flag set here makes the end of the text open the
     * menu.
     */
    public void parseOptions(String optionsText) {
        selectMenu.parseOptions(optionsText);
        finished = true;
    }

    public DialogBox(int xVal, int yVal, int widthVal, int heightVal) {
        baseX = xVal;
        baseY = yVal;
        width = widthVal;
        height = heightVal;
    }

    public DialogBox() {
    }

    /**
     * Moves the whole box to one of three configured spots and puts the select menu at the
     * SELECT_BEGIN offset from it. Any value other than POS_UP or POS_MIDDLE, POS_DOWN included,
     * picks the lower spot; selectMenu must already exist, from loadConfig or setSelectMenu.
     */
    public void setSelectPosition(int posId) {
        switch (posId) {
            case POS_UP:
                baseX = upX;
                baseY = upY;
                break;
            case POS_MIDDLE:
                baseX = middleX;
                baseY = middleY;
                break;
            default:
                baseX = downX;
                baseY = downY;
                break;
        }
        selectMenu.setMenuPosition(selectX + baseX, selectY + baseY);
    }

    /**
     * Must run before setSelectPosition, parseOptions and any drawing, since it creates selectMenu
     * and sets the widths, line limits and speeds that the layout and reveal use.
     */
    public void loadConfig(String configPath) {
        // Load font
        Font font = Font.getFont(0, 0, 8);

        // Load config file
        String[] path = {configPath};
        // If loadBatch returns null this one-slot array is kept, so configData[0] is null rather
        // than the index failing.
        byte[][] configData = new byte[1][];
        byte[][] loadedConfig = ResourceIndex.loadBatch(path);
        if (loadedConfig != null) {
            configData = loadedConfig;
        }
        ConfigReader reader = new ConfigReader(configPath, configData[0]);

        // Load window skin
        String skinFile = reader.getString("SKIN", "");

        // A skin that fails to load is only logged: textResource and useBackground keep their old
        // values, so on a first load draw falls back to drawFrame.
        try {
            WindowSkin skin = new WindowSkin();
            skin.load(skinFile);
            setTextResource(skin);
            setUseBackground(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Read position configs
        upX = reader.getInt("UP_X", 0);
        upY = reader.getInt("UP_Y", 0);
        middleX = reader.getInt("MIDDLE_X", 0);
        middleY = reader.getInt("MIDDLE_Y", 0);
        downX = reader.getInt("DOWN_X", 0);
        downY = reader.getInt("DOWN_Y", 0);
        // The same colour starts each paint and is what a colour marker with id -1 returns to.
        textColor = reader.getInt("WORDS_COLOR", 0);
        setLineColor(textColor);
        textStartX = reader.getInt("WORDS_BEGIN_X", 0);
        textStartY = reader.getInt("WORDS_BEGIN_Y", 0);
        lineStartY = textStartY;
        initialTextY = textStartY;
        // The font is the system face, plain style, small size (0, 0, 8). Every character is laid
        // out at the width of the one measured here, so wrapping uses a fixed advance per
        // character.
        charWidth = font.stringWidth("\u5b57");
        lineHeight = font.getHeight();
        maxLineWidth = reader.getInt("WORDS_SHOW_MAX_LENGTH", 0);
        maxLines = reader.getInt("WORDS_SHOW_MAX_LINE", 0);
        width = GameCanvas.getScreenWidth();
        // Text area plus equal top and bottom margins: lineHeight 14, 3 lines and WORDS_BEGIN_Y 6
        // give 42 + 12 = 54.
        height = lineHeight * maxLines + lineStartY * 2;

        // Keeps the lower position on screen: with a 208-pixel screen and height 54, a DOWN_Y of
        // 170 becomes 154, so the box ends at the bottom edge.
        if (GameCanvas.getScreenHeight() - height < downY) {
            downY = GameCanvas.getScreenHeight() - height;
        }

        // Both speeds default to 100, one character or a slowly growing scroll step per update.
        speedX = reader.getInt("X_SPEED", 100);
        speedY = reader.getInt("Y_SPEED", 100);

        // Load wait sprite
        String[] spritePaths = new String[2];
        spritePaths[0] = reader.getString("WAIT_SPRITE", "");
        spritePaths[1] = reader.getString("WAIT_PNG", "");

        String spriteFile = spritePaths[0];
        String pngFile = spritePaths[1];

        byte[][] spriteData = new byte[2][];
        // Both wait-sprite files are fetched in one batch; a null result leaves two null slots for
        // setWaitResource.
        byte[][] loadedSprite = ResourceIndex.loadBatch(spritePaths);
        if (loadedSprite != null) {
            spriteData = loadedSprite;
        }

        setWaitResource(spriteFile, pngFile, spriteData[0], spriteData[1]);
        waitX = reader.getInt("WAIT_BEGIN_X", 0);
        waitY = reader.getInt("WAIT_BEGIN_Y", 0);
        selectX = reader.getInt("SELECT_BEGIN_X", 0);
        selectY = reader.getInt("SELECT_BEGIN_Y", 0);

        // Configure select menu
        selectMenu = new SelectMenu();
        // A new menu replaces any earlier one here, so options parsed before this call go with the
        // old instance.
        selectMenu.setItemWidth(reader.getInt("SELECT_WIDTH", 0));
        selectMenu.setItemHeight(reader.getInt("SELECT_HEIGHT", 0));
        selectMenu.setTextColor(-9467995);
        selectMenu.setOptionResource(GameMain.optionMenuConfig);

        // Portrait position
        portraitX = reader.getInt("PROTRAIT_X", 0);
        portraitY = reader.getInt("PROTRAIT_Y", 0);
    }

    public void setBounds(int xVal, int yVal, int widthVal, int heightVal) {
        baseX = xVal;
        baseY = yVal;
        width = widthVal;
        height = heightVal;
    }

    public void setSelectMenu(SelectMenu menu) {
        selectMenu = menu;
    }

    /**
     * Builds the animated indicator shown in STATE_WAIT from the two names and their bytes.
     */
    public void setWaitResource(String name1, String name2, byte[] data1, byte[] data2) {
        waitSprite = new DataPair(name1, name2, data1, data2);
    }

    public void setTextLookup(GameState lookup) {
        textLookup = lookup;
    }

    public void setCharWidth(int width) {
        charWidth = width;
    }

    public void setLineHeight(int height) {
        lineHeight = height;
    }

    public void setMaxLineWidth(int maxWidth) {
        maxLineWidth = maxWidth;
    }

    public void setMaxLines(int maxCount) {
        maxLines = maxCount;
    }

    /**
     * Also turns choiceShown on, so from the next frame update advances this player and draw
     * paints it, until resetText or handleSelect clears the flag.
     */
    public void setChoiceMenu(AutoScriptPlayer menu) {
        choiceMenu = menu;
        choiceShown = true;
    }

    public void chooseOption(int x, int y) {
        choiceMenu.setDrawPosition(x, y);
    }

    public void setChoiceShown(boolean show) {
        choiceShown = show;
    }

    /**
     * Markers in the string are control chars 1 to 5; 1 to 4 are followed by one skipped char, a
     * decimal id and a closing ']', as parsed in drawText.
     */
    public void setText(String txt) {
        text = txt;
        textChars = txt.toCharArray();
    }

    public void setTextResource(WindowSkin resource) {
        textResource = resource;
    }

    public WindowSkin getTextResource() {
        return textResource;
    }

    public void setUseBackground(boolean val) {
        useBackground = val;
    }

    public void setPosition(int xVal, int yVal) {
        baseX = xVal;
        baseY = yVal;
    }

    public void setTextStart(int xVal, int yVal) {
        textStartX = xVal;
        textStartY = yVal;
    }

    public static void setSpeedX(int speed) {
        speedX = speed;
    }

    public int getSpeedX() {
        return speedX;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void handleEvent(int eventId) {
        switch (eventId) {
            default:
        }
    }

    /**
     * One reveal step per update in STATE_TEXT, with no state change; drawText decides when the
     * text pauses or ends.
     */
    public void beginText() {
        advanceChars();
    }

    public void startShowing() {
        state = STATE_TEXT;
    }

    /**
     * Any key starts the one-line scroll; the wait sprite animates on every update in this state,
     * including the one that leaves it.
     */
    public void updateWait() {
        if (GameCanvas.anyPressed()) {
            startScrolling();
        }
        waitSprite.updateFrame();
    }

    public void startWaiting() {
        state = STATE_WAIT;
    }

    /**
     * No step is taken until speedAccum passes 100, and since it is not cleared while moving,
     * steps grow. With speedY 100 and lineHeight 12 the steps are 0, 2, 3, 4, then 3 clamped at
     * scrollLimit; the next update sees the limit, clears speedAccum and returns to STATE_TEXT.
     */
    public void updateScroll() {
        speedAccum += speedY;

        if (speedAccum > 100) {
            if (textStartY > scrollLimit) {
                textStartY = Math.max(scrollLimit, textStartY - speedAccum / 100);
            } else {
                speedAccum = 0;
                startShowing();
            }
        }
    }

    /**
     * The limit is taken from the current textStartY, so each wait scrolls exactly one lineHeight
     * further.
     */
    public void startScrolling() {
        state = STATE_SCROLL;
        speedAccum = 0;
        scrollLimit = textStartY - lineHeight;
    }

    public boolean isDone() {
        return state == STATE_DONE;
    }

    /**
     * Sets the select menu's window as Window.rootWindow; drawText calls this on each paint that
     * reaches the last character while options are loaded.
     */
    public void startSelecting() {
        state = STATE_SELECT;
        selectMenu.activateMenu();
    }

    /**
     * drawText calls this on each paint that shows the last character with no options; resetText
     * then waits for a key.
     */
    public void finishText() {
        Window.rootWindow = null;
        finished = false;
        state = STATE_DONE;
    }

    /**
     * Moving out of STATE_TEXT happens in drawText, so the box stays in STATE_TEXT unless draw
     * runs too. choiceMenu advances on each unpaused update in any state.
     */
    public void update() {
        if (!paused) {
            switch (state) {
                case STATE_TEXT:
                    beginText();
                    break;
                case STATE_WAIT:
                    updateWait();
                    break;
                case STATE_SCROLL:
                    updateScroll();
                    break;
                case STATE_DONE:
                    resetText();
                    break;
                case STATE_SELECT:
                    handleSelect();
                    break;
            }

            if (choiceShown) {
                choiceMenu.advance();
            }
        }
    }

    /**
     * In STATE_DONE any key ends the dialogue: reveal counters, scroll and options go back to
     * their start, paused is set, GameMain.waitingDialogue is cleared and the listener gets option
     * 0. state stays DONE, so the caller must set a new state before unpausing or the next key
     * ends it again.
     */
    public void resetText() {
        if (GameCanvas.anyPressed()) {
            charOffset = 0;
            visibleChars = 0;
            selectMenu.clearOptions();
            lineIndex = 0;
            finished = false;
            choiceShown = false;
            paused = true;
            textStartY = initialTextY;
            maxLineReached = 0;
            GameMain.waitingDialogue = false;
            eventListener.onEvent(selectIndex, 0, 1, 0, null, null);
        }
    }

    /**
     * Polled in STATE_SELECT until the menu reports a choice; it then does the same reset as
     * resetText, re-initializes the skin and reports the chosen option index instead of 0.
     */
    public void handleSelect() {
        if (selectMenu.isSelected()) {
            charOffset = 0;
            visibleChars = 0;
            selectMenu.clearOptions();
            lineIndex = 0;
            finished = false;
            choiceShown = false;
            paused = true;
            textStartY = initialTextY;
            maxLineReached = 0;
            GameMain.waitingDialogue = false;

            if (textResource != null) {
                textResource.initialize();
            }

            int optionIndex = selectMenu.getSelectedIndex();
            eventListener.onEvent(selectIndex, optionIndex, 1, 0, null, null);
        }
    }

    /**
     * With speedX 40, charOffset goes 40, 80, 120, so the first character appears on the third
     * update; the cap stops visibleChars, not charOffset, at the text length.
     */
    public void advanceChars() {
        charOffset += speedX;
        visibleChars = Math.min(charOffset / 100, textChars.length);
    }

    /**
     * Paints in layers: portrait backdrop unclipped, the box clipped to its bounds (skin over
     * GameMain.uiBackground, or the plain frame), the select menu unclipped, the text inside the
     * text clip, then the portrait sprite and choice player. It also drives state through
     * drawText, so it has to run every frame the box is active.
     */
    public void draw(GameGraphics graphics) {
        if (!paused) {
            if (background != null) {
                graphics.resetClip();
                graphics.drawImage(background, portraitX + baseX, portraitY + baseY, 4 | 0x20);
            }

            if (useBackground) {
                graphics.setClip(baseX, baseY, width, height);
                graphics.drawImage(GameMain.uiBackground, baseX + 2, baseY + 2, 0);
                textResource.renderWithFill(graphics, baseX, baseY, width, height, 0);
            } else {
                drawFrame(graphics);
            }

            if (state == STATE_SELECT) {
                graphics.resetClip();
                selectMenu.draw(graphics);
            }

            // The window minus its top margin, cut to exactly maxLines lines, so lines scrolled
            // above and the line waiting below stay hidden.
            graphics.setClip(baseX, baseY + lineStartY, width, height - 2);
            graphics.intersectClip(baseX, baseY + lineStartY, width, lineHeight * maxLines);
            drawText(graphics);

            if (state == STATE_WAIT) {
                // No resetClip comes before this, so the wait sprite is clipped to the text area.
                waitSprite.draw(graphics, waitX + baseX, waitY + baseY);
            }

            if (spriteSkin != null) {
                graphics.resetClip();
                // The portrait animates once per painted frame, not per update.
                spriteSkin.updateFrame();
                spriteSkin.draw(graphics, portraitX + baseX, portraitY + baseY);
            }

            if (choiceShown) {
                // Drawn under whatever clip the step before left: none if spriteSkin is set, the
                // text clip otherwise.
                choiceMenu.drawAt(graphics, portraitX + baseX, portraitY + baseY);
            }
        }
    }

    /**
     * Lays out the visible prefix from scratch on every paint, starting at textStartY, so after a
     * scroll the first lines land above the clip. A line wraps once charsOnLine * charWidth
     * reaches maxLineWidth, and a wrap onto a new line at or past maxLines stops the reveal and
     * waits. Reaching the last index ends the text or opens the menu.
     */
    public void drawText(GameGraphics graphics) {
        graphics.setColor(lineColor);
        drawX = textStartX + baseX;
        drawY = textStartY + baseY;
        charsOnLine = 0;
        lineIndex = 0;

        for (int i = 0; i < visibleChars; i++) {
            int j;
            int newIndex;

            switch (textChars[i]) {
                case 1: // %s substitution
                    // A missing ']' (93) ends this paint at the marker. Each substituted char
                    // costs one reveal step, counted as i + j, so a value appears one char per
                    // step like plain text.
                    newIndex = text.indexOf(93, i);
                    if (newIndex == -1) return;

                    // The id sits between the skipped char and ']': marker at 10 and ']' at 13
                    // give substring(12, 13). A non-numeric id makes parseInt throw
                    // NumberFormatException.
                    int stringIndex = Integer.parseInt(text.substring(i + 2, newIndex).trim());
                    char[] symbol = textLookup.getString(stringIndex).toCharArray();
                    int symbolLen = symbol.length;
                    // An empty value draws nothing, and i jumps past the marker at once.
                    if (symbolLen == 0) i = newIndex;

                    for (j = 0; j < symbolLen; j++) {
                        // Stops at the reveal edge: marker at 3 and visibleChars 6 draw value
                        // chars 0 and 1, then return at j = 2 since 3 + 2 = 5.
                        if (j + i == visibleChars - 1) return;
                        // After the value's last char, i stands on ']', so the outer loop resumes
                        // past the marker and the end-of-text check sees the marker's end.
                        if (j == symbolLen - 1) i = newIndex;

                        graphics.drawChar(symbol[j], drawX, drawY, 0);
                        drawX += charWidth;
                        charsOnLine++;

                        // Long values wrap mid-value, with the same full-box check as plain text.
                        if (charsOnLine * charWidth >= maxLineWidth) {

                            drawY += lineHeight;
                            charsOnLine = 0;
                            drawX = textStartX + baseX;
                            lineIndex++;

                            if (lineIndex > maxLineReached) {
                                if (lineIndex >= maxLines) {
                                    startWaiting();
                                    // The reveal stops after char j, as at the wrap below; past
                                    // the last char i already stands on ']'.
                                    visibleChars = j == symbolLen - 1 ? i + 1 : i + j + 2;
                                    charOffset = visibleChars * 100;
                                }
                                maxLineReached = lineIndex;
                            }
                        }
                    }
                    break;

                case 2: // %d substitution
                    // Same marker layout, but the id reads an int whose decimal digits are drawn,
                    // minus sign included; an int always gives at least one char, so there is no
                    // empty case.
                    newIndex = text.indexOf(93, i);
                    if (newIndex == -1) return;

                    stringIndex = Integer.parseInt(text.substring(i + 2, newIndex).trim());
                    int intVal = textLookup.getIntValue(stringIndex);
                    char[] intChars = new StringBuffer().append("").append(intVal).toString().toCharArray();
                    symbolLen = intChars.length;

                    for (j = 0; j < symbolLen; j++) {
                        if (j + i == visibleChars - 1) return;
                        if (j == symbolLen - 1) i = newIndex;

                        graphics.drawChar(intChars[j], drawX, drawY, 0);
                        drawX += charWidth;
                        charsOnLine++;

                        if (charsOnLine * charWidth >= maxLineWidth) {

                            drawY += lineHeight;
                            charsOnLine = 0;
                            drawX = textStartX + baseX;
                            lineIndex++;

                            if (lineIndex > maxLineReached) {
                                if (lineIndex >= maxLines) {
                                    startWaiting();
                                    visibleChars = j == symbolLen - 1 ? i + 1 : i + j + 2;
                                    charOffset = visibleChars * 100;
                                }
                                maxLineReached = lineIndex;
                            }
                        }
                    }
                    break;

                case 3: // %s substitution
                    newIndex = text.indexOf(93, i);
                    if (newIndex == -1) return;

                    stringIndex = Integer.parseInt(text.substring(i + 2, newIndex).trim());
                    // Same as marker 1, but the value comes from getRole.
                    symbol = textLookup.getRole(stringIndex).toCharArray();
                    symbolLen = symbol.length;
                    if (symbolLen == 0) i = newIndex;

                    for (j = 0; j < symbolLen; j++) {
                        if (j + i == visibleChars - 1) return;
                        if (j == symbolLen - 1) i = newIndex;

                        graphics.drawChar(symbol[j], drawX, drawY, 0);
                        drawX += charWidth;
                        charsOnLine++;

                        if (charsOnLine * charWidth >= maxLineWidth) {

                            drawY += lineHeight;
                            charsOnLine = 0;
                            drawX = textStartX + baseX;
                            lineIndex++;

                            if (lineIndex > maxLineReached) {
                                if (lineIndex >= maxLines) {
                                    startWaiting();
                                    visibleChars = j == symbolLen - 1 ? i + 1 : i + j + 2;
                                    charOffset = visibleChars * 100;
                                }
                                maxLineReached = lineIndex;
                            }
                        }
                    }
                    break;

                case 4: // Color substitution
                    newIndex = text.indexOf(93, i);
                    if (newIndex == -1) return;

                    stringIndex = Integer.parseInt(text.substring(i + 2, newIndex).trim());
                    // If the colour marker is the last revealed char, charOffset jumps by the
                    // marker's length: marker at 10 and ']' at 13 add 400, so the reveal passes
                    // the markup without pausing on it.
                    if (i == visibleChars - 1) {
                        charOffset += (newIndex - i + 1) * 100;
                    }
                    // Colour markers draw nothing and take no width.
                    i = newIndex;

                    // -1 returns to lineColor; any other id goes to GameState.getMainId and the
                    // result becomes the colour.
                    if (stringIndex == -1) {
                        graphics.setColor(lineColor);
                    } else {
                        graphics.setColor(GameState.getMainId(stringIndex));
                    }
                    break;

                case 5: // Newline
                    // Setting charsOnLine to 100 makes the wrap check below fire, provided 100 *
                    // charWidth reaches maxLineWidth. At a line start it is ignored, so a newline
                    // right after a wrap adds no blank line.
                    if (charsOnLine != 0) { // Only trigger if not at start of line
                        charsOnLine = 100;
                        drawX = textStartX + baseX;
                    }
                    break;

                default: // Regular character
                    graphics.drawChar(textChars[i], drawX, drawY, 0);
                    drawX += charWidth;
                    charsOnLine++;
                    break;
            }

            // Check if we need to advance line
            if (i == textChars.length - 1) {
                // Reached on every paint that draws the last index, so this call repeats each
                // frame while the full text shows. Being an else-if, a last char that fills its
                // line neither wraps nor waits.
                if (finished) {
                    startSelecting();
                } else {
                    finishText();
                }
            } else if (charsOnLine * charWidth >= maxLineWidth) {
                drawY += lineHeight;
                charsOnLine = 0;
                drawX = textStartX + baseX;
                lineIndex++;

                if (lineIndex > maxLineReached) {
                    if (lineIndex >= maxLines) {
                        startWaiting();
                        // The reveal stops after the character that filled the box: the rest
                        // is drawn, and the text finished, only after the box has scrolled.
                        visibleChars = i + 1;
                        charOffset = visibleChars * 100;
                    }
                    maxLineReached = lineIndex;
                }
            }
        }
    }

    // Paged version of drawText
    public void drawTextPaged(GameGraphics graphics) {
        // Same layout and markup as drawText, except that a plain-text wrap onto a full box calls
        // startWaiting and returns without cutting visibleChars or updating maxLineReached; wraps
        // inside substituted values still cut the reveal as drawText does.
        graphics.setColor(lineColor);
        drawX = textStartX + baseX;
        drawY = textStartY + baseY;
        charsOnLine = 0;
        lineIndex = 0;

        for (int i = 0; i < visibleChars; i++) {
            switch (textChars[i]) {
                case 1: { // %s substitution
                    int endIndex = text.indexOf(93, i);
                    if (endIndex == -1) {
                        return; // Exit paint code
                    }
                    int strId = Integer.parseInt(text.substring(i + 2, endIndex).trim());
                    char[] strLength = textLookup.getString(strId).toCharArray();
                    int drawLen = strLength.length;
                    if (drawLen == 0) {
                        i = endIndex;
                    }

                    for (int j = 0; j < drawLen; j++) {
                        // Check if done for now
                        if (j + i == visibleChars - 1) {
                            return;
                        } else if (j == drawLen - 1) {
                            i = endIndex;
                        }
                        graphics.drawChar(strLength[j], drawX, drawY, 0);
                        drawX += charWidth;
                        charsOnLine++;
                        if (charsOnLine * charWidth >= maxLineWidth) {

                            // Update base line
                            drawY += lineHeight;
                            charsOnLine = 0;
                            drawX = textStartX + baseX;
                            lineIndex++;
                            if (lineIndex > maxLineReached) {
                                if (lineIndex >= maxLines) {
                                    startWaiting();
                                    visibleChars = j == drawLen - 1 ? i + 1 : i + j + 2;
                                    charOffset = visibleChars * 100;
                                }
                                maxLineReached = lineIndex;
                            }
                        }
                    }
                    break;
                }

                case 2: { // %d substitution
                    int endIndex = text.indexOf(93, i);
                    if (endIndex == -1) {
                        return; // Exit paint code
                    }
                    int strId = Integer.parseInt(text.substring(i + 2, endIndex).trim());
                    int idVal = textLookup.getIntValue(strId);
                    char[] strId2 = new StringBuffer().append("").append(idVal).toString().toCharArray();
                    int strId2Len = strId2.length;
                    for (int j = 0; j < strId2Len; j++) {

                        // Check if done for now
                        if (j + i == visibleChars - 1) {
                            return;
                        } else if (j == strId2Len - 1) {
                            // Advance to next substitution
                            i = endIndex;
                        }

                        graphics.drawChar(strId2[j], drawX, drawY, 0);
                        drawX += charWidth;
                        charsOnLine++;

                        if (charsOnLine * charWidth >= maxLineWidth) {

                            // Update base line
                            drawY += lineHeight;
                            charsOnLine = 0;
                            drawX = textStartX + baseX;
                            lineIndex++;

                            if (lineIndex > maxLineReached) {
                                if (lineIndex >= maxLines) {
                                    startWaiting();
                                    visibleChars = j == strId2Len - 1 ? i + 1 : i + j + 2;
                                    charOffset = visibleChars * 100;
                                }
                                maxLineReached = lineIndex;
                            }
                        }
                    }
                    break;
                }

                case 3: { // %s substitution
                    int endIndex = text.indexOf(93, i);
                    if (endIndex == -1) {
                        return; // Exit paint code
                    }
                    int strId = Integer.parseInt(text.substring(i + 2, endIndex).trim());
                    char[] strId3 = textLookup.getRole(strId).toCharArray();
                    int strId3Len = strId3.length;
                    if (strId3Len == 0) {
                        i = endIndex;
                    }
                    for (int j = 0; j < strId3Len; j++) {

                        // Check if done for now
                        if (j + i == visibleChars - 1) {
                            return;
                        } else if (j == strId3Len - 1) {
                            // Advance to next substitution
                            i = endIndex;
                        }

                        graphics.drawChar(strId3[j], drawX, drawY, 0);
                        drawX += charWidth;
                        charsOnLine++;

                        if (charsOnLine * charWidth >= maxLineWidth) {

                            // Update base line
                            drawY += lineHeight;
                            charsOnLine = 0;
                            drawX = textStartX + baseX;
                            lineIndex++;

                            if (lineIndex > maxLineReached) {
                                if (lineIndex >= maxLines) {
                                    startWaiting();
                                    visibleChars = j == strId3Len - 1 ? i + 1 : i + j + 2;
                                    charOffset = visibleChars * 100;
                                }
                                maxLineReached = lineIndex;
                            }
                        }
                    }
                    break;
                }

                case 4: { // Color substitution

                    // Find end of bracket
                    int endIndex = text.indexOf(93, i);
                    if (endIndex == -1) {
                        return; // Exit paint code
                    }

                    // Get MainId
                    int strId = Integer.parseInt(text.substring(i + 2, endIndex).trim());

                    // Update charOffset if needed
                    if (i == visibleChars - 1) {
                        charOffset += (endIndex - i + 1) * 100;
                    }

                    // Advance to next substitution
                    i = endIndex;

                    // Go back to default colour
                    if (strId == -1) {
                        graphics.setColor(lineColor);
                    } else {
                        graphics.setColor(GameState.getMainId(strId));
                    }
                    break;
                }

                case 5: { // Newline

                    // Refresh char count, and cause next cycle to trigger newline
                    if (charsOnLine != 0) { // Only trigger if not at start of line
                        charsOnLine = 100;
                        drawX = textStartX + baseX;
                    }
                    break;
                }

                default: {
                    // Other chars
                    graphics.drawChar(textChars[i], drawX, drawY, 0);
                    drawX += charWidth;
                    charsOnLine++;
                    break;
                }
            }

            // Check for display finish/new line
            if (i == textChars.length - 1) {
                // All chars drawn
                if (finished) {
                    // Has selections
                    startSelecting();
                } else {
                    finishText();
                }
            } else if (charsOnLine * charWidth >= maxLineWidth) {

                // Update base line
                drawY += lineHeight;
                charsOnLine = 0;
                drawX = textStartX + baseX;
                lineIndex++;

                if (lineIndex > maxLineReached) {
                    if (lineIndex >= maxLines) {
                        startWaiting();
                        return; // Exit paint code
                    }
                    maxLineReached = lineIndex;
                }
            }
        }
    }

    /**
     * Used when useBackground is false: a blue fill with a black outline over the box bounds.
     */
    public void drawFrame(GameGraphics graphics) {
        graphics.setColor(GameGraphics.BLUE);
        graphics.fillRect(baseX, baseY, width, height);
        graphics.setColor(GameGraphics.BLACK);
        graphics.drawRect(baseX, baseY, width, height);
    }

    /**
     * update in STATE_WAIT and draw use the wait sprite, and draw uses the skin when useBackground
     * is set, so call this only once the box is no longer run.
     */
    public void release() {
        textResource = null;
        waitSprite = null;
    }
}
