package ui;

import RenroNex.GameCanvas;
import RenroNex.GameGraphics;

/**
 * A push button. Key and pointer input move it between normal and pressed states, and results are
 * reported to the parent window.
 */
public class Button extends Window
{
    // 按鈕狀態常數
    // STATE_PRESSED: 按鈕處於按下狀態（使用者正在點擊）
    // STATE_HOVER: 滑鼠懸停在按鈕上
    // STATE_NORMAL: 按鈕處於正常（閒置）狀態
    public final static int STATE_PRESSED = 1, STATE_HOVER = 2, STATE_NORMAL = 0;

    /**
     * The shown code only ever sets 0 (normal) or 1 (pressed). The draw methods paint nothing for
     * other values.
     */
    private int state;

    // 按鈕事件類型常數
    public final static int EVENT_PRESS = 1, EVENT_RELEASE = EVENT_PRESS;

    public final static int EVENT_DOWN = 2, EVENT_UP = 3;

    /**
     * 新增按鍵按下事件支援
     *
     * @param keyCode The new added key code of pressed
     */
    public void onKeyDown(int keyCode)
    {
        // 處理按鍵按下事件
        // 根據按下的按鍵進行不同的處理

        if ((GameCanvas.getKeyCodeAt(GameCanvas.KEY_OK_INDEX) == keyCode)
           || (GameCanvas.getKeyCodeAt(GameCanvas.KEY_5_INDEX) == keyCode))
        {
            // 將按鈕狀態改為按下
            this.state = STATE_PRESSED;
        }
        else if ((GameCanvas.getKeyCodeAt(GameCanvas.KEY_DOWN_INDEX) == keyCode)
           || (GameCanvas.getKeyCodeAt(GameCanvas.KEY_8_INDEX) == keyCode))
        {
            // 按鈕狀態為正常時，通知父視窗
            if (this.state == STATE_NORMAL)
            {
                // The event goes through the parent, so the parent's listener receives the
                // parent's id. The button's id travels in param2. A button must be attached before
                // it gets keys.
                this.parent.sendEvent(this, EVENT_PRESS, EVENT_DOWN, this.id);
            }
        }
        else if ((GameCanvas.getKeyCodeAt(GameCanvas.KEY_UP_INDEX) == keyCode)
           || (GameCanvas.getKeyCodeAt(GameCanvas.KEY_2_INDEX) == keyCode))
        {
            // 按鈕狀態為正常時，通知父視窗
            if (this.state == STATE_NORMAL)
            {
                // Sent only from the normal state, so a held press suppresses it.
                this.parent.sendEvent(this, EVENT_PRESS, EVENT_UP, this.id);
            }
        }

    }

    /**
     * 新增按鍵釋放事件支援
     *
     * @param keyCode The new added key code of released
     */
    public void onKeyUp(int keyCode)
    {
        // 處理按鍵釋放事件器
        // 根據放開的按鍵進行不同的處理

        if ((GameCanvas.getKeyCodeAt(GameCanvas.KEY_OK_INDEX) == keyCode) && (this.state != STATE_NORMAL)
           || (GameCanvas.getKeyCodeAt(GameCanvas.KEY_5_INDEX) == keyCode) && (this.state != STATE_NORMAL))
        {
            // 回復到正常狀態
            this.state = STATE_NORMAL;
            // Fires only if a press was seen first, so a key-up with no matching down sends
            // nothing.
            this.parent.sendEvent(this, 2, STATE_PRESSED, this.id);
        }
    }

    /**
     * 新增按鍵按下判斷
     *
     * @param pointerX The X position as pointer was pressed
     * @param pointerY The Y position as pointer was pressed
     */
    public void onPointerDown(int pointerX, int pointerY)
    {
        // 檢查是否點擊在 Button 物件上
        if (pointerX >= this.posX && pointerX <= this.posX + this.width && pointerY >= this.posY
           && pointerY <= this.posY + this.height)
        {
            // dispatchPointerDown already hit-tests with the same inclusive bounds, so this check
            // only matters for direct calls.
            this.state = STATE_PRESSED;
        }
    }

    /**
     * 新增按鍵釋放確認判斷
     *
     * @param pointerX The X position as pointer was pressed
     * @param pointerY The Y position as pointer was pressed
     */
    public void onPointerUp(int pointerX, int pointerY)
    {
        // The release position is not checked, so lifting the pointer outside the button still
        // reports the event.
        if (this.state != STATE_NORMAL)
        {
            this.state = STATE_NORMAL;
            // Pointer release reports 0, 0 in the parameters, unlike key release, which sends
            // STATE_PRESSED and the id.
            this.parent.sendEvent(this, 2, STATE_NORMAL, STATE_NORMAL);
        }
    }

    // 產生按鈕中心文字的繪製命令。
    public void drawCaption(GameGraphics g)
    {
        // 文字位置：按鈕水平中央、頂端下方 5 像素
        int offsetX = this.posX + this.width / 2;
        int offsetY = this.posY + 5;

        // 如果按鈕正在被點擊，向下向右移動位移
        if (this.state == STATE_PRESSED)
        {
            offsetY++;
            offsetX++;
        }

        int savedColor = g.getColor();
        // 按鈕有焦點時使用固定的強調色
        if (getFocused() == this)
        {
            // 設定文字的顏色為亮黃色
            g.setColor(-1222);
        }
        else
        {
            // 設定文字的顏色
            g.setColor(this.textColor);
        }
        // 在指定位置繪製按鈕上的文字
        g.drawString(this.text, offsetX, offsetY, 1 | 0x10);
        g.setColor(savedColor);
    }

    public void drawSkinned(GameGraphics g)
    {
        // The pressed state calls the skin directly and skips the save/restore wrapper used in
        // Window.drawSkinned().
        if (this.state == STATE_NORMAL)
        {
            super.drawSkinned(g);
            this.drawCaption(g);
        }
        else if (this.state == STATE_PRESSED)
        {
            this.skin.renderWithFill(g, this.posX, this.posY, this.width, this.height, 1);
            // 繪製按鈕上的文字
            this.drawCaption(g);
        }
    }

    // 繪製最小按鈕（立體外框），並將子視窗於目前繪製上下文內繪出。
    public void drawPlain(GameGraphics g)
    {
        // 設定背景顏色
        g.setColor(this.backgroundColor);
        // State 0 draws a raised bevel and state 1 a sunken one. Other states draw no frame.
        if (this.state == STATE_NORMAL)
        {
            // 繪製按鈕的凸邊框
            this.drawBevel(g, this.posX, this.posY, this.width, this.height, true);
        }
        else if (this.state == STATE_PRESSED)
        {
            // 繪製按鈕的凹邊框
            this.drawBevel(g, this.posX, this.posY, this.width, this.height, false);
        }
        // The focus rectangle is hidden while the button is pressed.
        if ((getFocused() == this) && (this.state != STATE_PRESSED))
        {
            int savedLineStyle = g.getStrokeStyle();
            int savedColor = g.getColor();
            g.setStrokeStyle(1);
            g.setColor(0);
            // Inset 3 pixels on each side; the -7 keeps the right and bottom lines inside the
            // bevel.
            g.drawRect(this.posX + 3, this.posY + 3, this.width - 7, this.height - 7);
            g.setColor(savedColor);
            g.setStrokeStyle(savedLineStyle);
        }

        // 文字位置：按鈕中央
        int offsetX = this.posX + this.width / 2;
        // Vertical centre plus 5. Pressing shifts the caption one pixel right and down to match
        // the sunken bevel.
        int offsetY = this.posY + this.height / 2 + 5;

        // 如果按鈕正在被點擊，向下向右移動位移
        if (this.state == STATE_PRESSED)
        {
            offsetY++;
            offsetX++;
        }

        int savedColor = g.getColor();
        g.setColor(this.textColor);
        g.drawString(this.text, offsetX, offsetY, 1 | GameGraphics.flagCap);
        g.setColor(savedColor);

        g.translate(this.posX, this.posY);
        this.drawChildren(g);
        g.translate(-this.posX, -this.posY);
    }
}
