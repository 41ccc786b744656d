/*
 * Connects an actor to the script system. As a ScriptListener, onEvent receives a command name
 * from a ScriptRunner and pops that command's arguments from it, last argument first. Commands set
 * the name, load the sprite, toggle activity, open a dialogue, attach or remove an overlay effect,
 * play an action, shift the position or record a buy point. setActive resumes a runner parked in
 * pendingAction, and sendMessage goes to the runner in scriptHost.
 */
package game.actor;

import RenroNex.GameGraphics;
import RenroNex.ResourceIndex;
import app.game.ScriptPlayer;
import app.menu.GameMain;
import app.menu.ItemIcons;
import script.ScriptListener;
import script.ScriptRunner;

public class ScriptedActor extends BaseActor implements ScriptListener {

    protected String name = "??";

    public ScriptRunner scriptHost;

    public String scriptName;

    /**
     * Runner to resume the next time the actor is activated; it is cleared after that resume.
     */
    public ScriptRunner pendingAction;

    public String spriteDir;

    public String spriteName;

    public byte buyable = 0;

    public short buyY = 0;

    public short buyX = 0;

    public void sendMessage(String msg, boolean exclusive) {
        scriptHost.invokeByName(msg, exclusive);
    }

    public ScriptedActor() {
    }

    public ScriptedActor(String primaryName, String secondaryName, byte[] definition, byte[] image) {
        super(primaryName, secondaryName, definition, image);
    }

    public String getName() {
        return name;
    }

    public void setName(String title) {
        this.name = title;
    }

    public int getFootY() {
        return y;
    }

    /**
     * Final, so every subclass keeps the resume. Only a switch to active resumes pendingAction;
     * deactivating leaves it waiting.
     */
    public final void setActive(boolean value) {
        active = value;
        if (pendingAction != null) {
            if (value) {
                pendingAction.setRunning(true);
                pendingAction = null;
            }
        }
    }

    public void triggerTouchScript() {
        scriptHost.restoreAndInvoke("touchScript");
    }

    public void setScriptHost(ScriptRunner host) {
        this.scriptHost = host;

    }

    public void updateSprite() {
        // Unlike BaseActor's version, this skips inactive actors and tolerates a missing sprite.
        if (!active) {
            return;
        }
        if (sprite != null) {
            sprite.update();
        }
    }

    public void paintSprite(GameGraphics g, int xGap, int yGap) {
        super.paintSprite(g, xGap, yGap);
    }

    public void onEvent(ScriptRunner scriptCommand, String name) {
        if (name.equals("setName")) {
            setName(scriptCommand.popString());
        } else if (name.equals("initSprite")) {
            // The name is popped before the directory, so the script passes the directory first;
            // the directory becomes the sprite's first name.
            spriteName = scriptCommand.popString();
            spriteDir = scriptCommand.popString();
            loadSpriteData(spriteDir, spriteName);
        } else if (name.equals("setAlive")) {
            setActive(scriptCommand.popBoolean());
        } else if (name.equals("toDialogue")) {
            // The runner is paused so the script waits while the dialogue shows. The text gets the
            // actor's name as a prefix, as in "??:words" when no name was set.
            GameMain.setCurrentScript(scriptCommand);
            int pic = scriptCommand.popInt();
            int style = scriptCommand.popInt();
            String words = scriptCommand.popString();
            scriptCommand.setRunning(false);
            GameMain.dialogue.setText(getName() + ":" + words);
            GameMain.dialogue.startShowing();
            GameMain.dialogue.setSelectPosition(style);
            GameMain.dialogue.setPaused(false);
            GameMain.setWaitingDialogue(true);
            GameMain.dialogue.setSpriteSkin(ItemIcons.getSprite(pic));
        } else if (name.equals("setLook")) {
            int startFrame = scriptCommand.popInt();
            String bitName = scriptCommand.popString();
            String picName = scriptCommand.popString();
            // Default offset when no sprite exists. With one, the effect sits a sprite height
            // above the anchor, so height 48 gives offset (16,-48).
            int y = -32;
            String[] fileNames = new String[2];
            fileNames[0] = bitName;
            fileNames[1] = picName;
            byte[][] bytesArray = ResourceIndex.loadBatch(fileNames);
            // With no archive the batch is null, and the sprite then loads both files by name.
            if (bytesArray == null) {
                bytesArray = new byte[2][];
            }

            ScriptPlayer player = new ScriptPlayer();
            player.load(picName, bitName, bytesArray[1], bytesArray[0]);
            player.start(startFrame);
            setEffect(player);
            if (sprite != null) {
                y = -sprite.getHeight();
            }
            System.out.println("-------    " + y);
            setEffectOffset(16, y);

        } else if (name.equals("closeLook")) {
            clearEffect();
        } else if (name.equals("setAction")) {
            playAction(scriptCommand.popInt());
        } else if (name.equals("changeOffset")) {
            int oy = scriptCommand.popInt();
            // Shifts only the pixel anchor; the grid cell is unchanged.
            int ox = scriptCommand.popInt();
            setPixelPos(getX() + ox, getY() + oy);
        } else if (name.equals("colorGray")) {

        } else if (name.equals("setPngHSL")) {

        } else if (name.equals("setBuyPlace")) {
            // Unlike setMoveSpeed and changeOffset, x is popped first, so the script passes y
            // before x.
            buyX = (short) scriptCommand.popInt();
            buyY = (short) scriptCommand.popInt();
            buyable = 1;
        }
    }

    public void release() {
    }

    public void loadSpriteData(String imageFile, String bitFile) {
        byte[] defines = null;
        byte[] images = null;
        // 提取数据
        String[] fileNames = new String[2];
        fileNames[0] = bitFile;
        fileNames[1] = imageFile;
        try {
            // If the index is missing or reading throws, both arrays stay null and initSprite
            // still runs with the names alone. A null batch falls back to two empty arrays.
            ResourceIndex in = ResourceIndex.openIndex(ResourceIndex.archivePath);
            byte[][] bytesArray = new byte[2][0];
            if (in != null) {
                byte[][] temp = in.readBatch(fileNames);
                if (temp != null) {
                    bytesArray = temp;
                }
                defines = bytesArray[0];
                images = bytesArray[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.initSprite(imageFile, bitFile, images, defines);
    }
}
