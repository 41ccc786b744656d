/*
 * Runs one tile-map exploration scene. The hero, plain NPCs, patrol NPCs, controlled actors,
 * chasers, decorative map objects and script tiles each live in their own list, and
 * updateGameState advances them every frame according to gameState. draw paints them sorted by
 * foot Y, with the hero sometimes left out. The map loader hands placed objects to visit, and
 * scripts drive actors, camera and state through onEvent. The hero moves one tile at a time: input
 * picks a target tile, the hero walks there, and handleHeroTile runs whatever script sits on that
 * tile. The save writers and load readers must use the same field order.
 */
package app.menu;

import RenroNex.DataPair;
import RenroNex.DebugLog;
import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import RenroNex.GameUtils;
import RenroNex.RecordFile;
import RenroNex.ResourceIndex;

import app.game.GameState;
import app.game.ScriptPlayer;
import app.game.TextEntry;
import app.ui.Hero;
import game.actor.BaseActor;
import game.actor.ChaserActor;
import game.actor.ControlledActor;
import game.actor.MovingActor;
import game.actor.PassableChecker;
import game.actor.PatrolActor;
import game.actor.PlayerView;
import game.actor.ScriptedActor;
import game.actor.StepListener;
import script.ScriptListener;
import script.ScriptRunner;
import tilemap.TileAnimation;
import tilemap.TileImage;
import tilemap.TileMap;
import tilemap.TilePainter;
import tilemap.TileVisitor;

import java.util.Vector;

/**
 * Implements the shown callbacks: visit for map loading, draw for layer painting, onEvent for
 * script commands, compare for depth sorting, onStep for controlled actors, isCellFree for patrol
 * actors, and getPlayerX/getPlayerY/isPlayerActive for chasers.
 */
public class MapController implements TileVisitor, TilePainter, ScriptListener, RenroNex.ObjectComparator, StepListener, PassableChecker, PlayerView {
    /**
     * While true, triggerChaseContact returns at once and paintEnemies draws nothing. The
     * hideEnemy and showEnemy events set it, and it is saved as the first field of the enemy
     * block.
     */
    public static boolean enemiesHidden = false;
    /**
     * Values for gameState, read by updateGameState and paintHud. Script events can also set any
     * of them through setState.
     */
    public static final int STATE_SCRIPT = 1;
    public static final int STATE_CAMERA_SITE = 2;
    public static final int STATE_EXPLORE = 3;
    /**
     * Values for playerState. They share numbers with the gameState constants (STATE_RUN and
     * STATE_SCRIPT are both 1) but apply only to the playerState field.
     */
    public static final int STATE_RUN = 1;
    public static final int STATE_FOCUS_SITE_MOVE = 2;
    public static final int STATE_FOCUS_TARGET = 4;
    /**
     * Starts at STATE_NONE, and neither updateGameState nor paintHud does anything until a state
     * from 1 to 4 is set.
     */
    public int gameState = 0;
    public static final int STATE_NONE = 0;
    public static final int CODE_11 = 11;
    /**
     * Object type codes used by visit and by the addNpc script event. Code 0 means a plain
     * MovingActor NPC.
     */
    public static final int TYPE_CONTROLLED = 77;
    public static final int CODE_55 = 55;
    public static final int CODE_66 = 66;
    public static final int TYPE_PATROL = 33;
    public static final int TYPE_CHASER = 44;
    public static final int CODE_99 = 99;
    public static final int CODE_22 = 22;
    /**
     * The value 100 has three uses: the compare key for foot-Y sorting, the speed value that moves
     * a map object into the top painting pass, and one of the draw layer markers (a, b and c all
     * 100).
     */
    public static final int LAYER_ORDER = 100;
    /**
     * Move speeds passed to hero.setMoveSpeed for both axes when the hero takes off or lands.
     */
    public static final int FLY_SPEED = 8000;
    public static final int WALK_SPEED = 4000;
    public static boolean sceneReady = false;
    public static boolean useArchives; // ISRC=1 in /config.ini, set by GameCanvas: read resources from the .rc archive
    private TileMap tileMap;
    private String mapName;
    private String mapDisplayName;
    /**
     * gameState captured when a setFocusTo* event parks its script. Only updateCameraThenRestore
     * puts it back, and only on arrival.
     */
    private int savedGameState;
    private Hero hero;
    /**
     * Actor whose position updateCamera re-centres on every frame in STATE_FOCUS_TARGET. The hero
     * or a named NPC is assigned by setFocusToPlayer or setFocusToNpc.
     */
    private MovingActor focusTarget;
    /**
     * STATE_RUN lets updateHero read keys. STATE_FOCUS_SITE_MOVE makes it walk the hero toward the
     * target tile chosen by a routeHero* method.
     */
    private int playerState;
    private ScriptRunner currentScript;
    /**
     * Script paused until the camera reaches its target. The camera updaters resume it and set
     * this back to null, so it resumes only once.
     */
    private ScriptRunner focusScript;
    /**
     * Screen-space window, in pixels, that the hero may move within before clampCameraToHero
     * scrolls the map. See setScrollBounds for the argument order.
     */
    private int scrollMinX;
    private int scrollMaxX;
    private int scrollMinY;
    private int scrollMaxY;
    /**
     * View origin that the camera steps toward, at most cameraSpeedX/Y pixels per frame on each
     * axis.
     */
    private int targetViewX;
    private int targetViewY;
    /**
     * Plain NPCs (MovingActor). They block the hero through isNotBlocked and answer the OK key
     * through turnMovingActor.
     */
    private Vector npcs;
    /**
     * Actors that wander on their own; onStep chooses their next one-tile move. They are not
     * written by saves.
     */
    private Vector controlledActors;
    /**
     * Arrows and signs added by script events. A sign's speed of LAYER_ORDER puts it in
     * paintTopObjects; everything else is painted by paintLowerObjects.
     */
    private Vector mapObjects;
    private Vector routeNpcs;
    private Vector scriptTiles;
    /**
     * Chasers. The rebuild methods fix enemyCount at 0, so these never enter allObjects;
     * paintEnemies draws them after the sorted actors.
     */
    private Vector enemies;
    /**
     * Snapshot of the actors sorted and painted by draw and checked by isCellFree. A vector change
     * shows up here only after rebuildObjectList (hero left out) or rebuildObjectListWithHero
     * (hero at index 0) runs.
     */
    private BaseActor[] allObjects;
    private int cameraSpeedX = 4;
    private int cameraSpeedY = 4;
    /**
     * When false, handleKeyInput ignores all keys. The setControlAble event sets it, and loadSlot
     * turns it back on.
     */
    private boolean controlEnabled = true;
    private boolean touchLocked;
    /**
     * Checked before take-off on key 9. The setMapCanFly event sets it, and saveSlot and loadSlot
     * carry it because no map script runs on a slot load.
     */
    public static boolean mapCanFly = true;
    int spareCounter = 0;
    /**
     * Hero action recorded at each take-off or landing.
     */
    public static byte savedDirection;
    /**
     * True while a take-off or landing sprite change is pending. updateHero waits until the hero
     * sprite reports loaded, swaps back to the walking sprite if GameFlags says not flying, and
     * clears this flag. GameFlags.isFlying holds the actual flying state.
     */
    public static boolean flyingMode;
    /**
     * Hero actions played when take-off and landing start.
     */
    public static byte FLY_ACTION = 8;
    public static byte LAND_ACTION = 9;
    /**
     * Frames counted before any chaser contact is tested. It rises to 10 and stays there; only
     * loadSlot resets it to 0, which gives a short grace period after a slot load.
     */
    public static byte contactCooldown = 0;
    /**
     * Two HUD sprites loaded on the first paintHud call and reused after that.
     */
    DataPair[] hudSprites;
    /**
     * Set by pauseMap and cleared by resumeMap and loadSlot. While it is true, visit skips chaser
     * entries.
     */
    boolean unloaded;
    int[] scratch;

    public Hero getHero() {
        return hero;
    }

    public boolean isTouchLocked() {
        return touchLocked;
    }

    public void setControlEnabled(boolean enabled) {
        this.controlEnabled = enabled;
    }

    public boolean isControlEnabled() {
        return controlEnabled;
    }

    public TileMap getTileMap() {
        return tileMap;
    }

    /**
     * Builds the empty lists and the TileMap, then registers this object as the map's object
     * factory and listener before the empty onInit hook runs.
     */
    public MapController() {
        npcs = new Vector();
        controlledActors = new Vector();
        mapObjects = new Vector();
        routeNpcs = new Vector();
        scriptTiles = new Vector();
        enemies = new Vector();
        tileMap = new TileMap();
        tileMap.setObjectFactory(this);
        tileMap.setListener(this);
        onInit();
    }

    public void addRouteNpc(PatrolActor a) {
        routeNpcs.addElement(a);
    }

    /**
     * Only the upper bound is clamped, so the view cannot show past the right or bottom edge of
     * the map. For example, 40 columns of 16-pixel tiles on a 240-pixel screen gives maxX = 640 -
     * 240 = 400, so x=500 becomes 400. Callers keep the lower bound at 0 themselves with Math.max.
     */
    public void setCameraTarget(int x, int y) {
        int maxX = tileMap.getCols() * BaseActor.tileWidth - GameCanvas.getScreenWidth();
        int maxY = tileMap.getRows() * BaseActor.tileHeight - GameCanvas.getScreenHeight();
        int clampX = Math.min(maxX, x);
        int clampY = Math.min(maxY, y);
        targetViewX = clampX;
        targetViewY = clampY;
    }

    public void setCameraSpeed(int speedX, int speedY) {
        this.cameraSpeedX = speedX;
        this.cameraSpeedY = speedY;
    }

    public void setGameState(int state) {
        this.gameState = state;
    }

    /**
     * Used while the hero flies, because draw paints the flying hero separately, above everything.
     * The order is npcs, then controlled actors, then route NPCs. For example, with 3 NPCs, 1
     * controlled actor and 2 route NPCs the array length is 6 and the route NPCs start at index 4.
     */
    public void rebuildObjectList() {
        int heroCount = 0;
        int npcCount = npcs.size();
        int controlledCount = controlledActors.size();
        int routeCount = routeNpcs.size();
        int enemyCount = 0;
        allObjects = new BaseActor[npcCount + controlledCount + routeCount + enemyCount + heroCount];
        for (int i = 0; i < npcCount; i++) {
            allObjects[i + heroCount] = (BaseActor) npcs.elementAt(i);
        }
        for (int i = 0; i < controlledCount; i++) {
            allObjects[i + npcCount + heroCount] = (BaseActor) controlledActors.elementAt(i);
        }
        for (int i = 0; i < routeCount; i++) {
            allObjects[i + npcCount + controlledCount + heroCount] = (BaseActor) routeNpcs.elementAt(i);
        }
        // enemyCount is 0 here, so this loop never runs.
        for (int i = 0; i < enemyCount; i++) {
            allObjects[i + npcCount + controlledCount + routeCount + heroCount] = (BaseActor) enemies.elementAt(i);
        }
    }

    /**
     * Same layout as rebuildObjectList with everything shifted by one, so the hero sits at index
     * 0. With the counts 3, 1 and 2 the length is 7 and the route NPCs start at index 5.
     */
    public void rebuildObjectListWithHero() {
        int heroCount = 1;
        int npcCount = npcs.size();
        int controlledCount = controlledActors.size();
        int routeCount = routeNpcs.size();
        int enemyCount = 0;
        allObjects = new BaseActor[npcCount + controlledCount + routeCount + enemyCount + heroCount];
        allObjects[0] = hero;
        for (int i = 0; i < npcCount; i++) {
            allObjects[i + heroCount] = (BaseActor) npcs.elementAt(i);
        }
        for (int i = 0; i < controlledCount; i++) {
            allObjects[i + npcCount + heroCount] = (BaseActor) controlledActors.elementAt(i);
        }
        for (int i = 0; i < routeCount; i++) {
            allObjects[i + npcCount + controlledCount + heroCount] = (BaseActor) routeNpcs.elementAt(i);
        }
        for (int i = 0; i < enemyCount; i++) {
            allObjects[i + npcCount + controlledCount + routeCount + heroCount] = (BaseActor) enemies.elementAt(i);
        }
    }

    public void addControlledActor(ControlledActor a) {
        controlledActors.addElement(a);
    }

    public void addNpc(MovingActor a) {
        npcs.addElement(a);
    }

    public void addMapObject(BaseActor a) {
        mapObjects.addElement(a);
    }

    /**
     * The Y bounds come before the X bounds in the argument list, unlike most position setters.
     */
    public void setScrollBounds(int minY, int maxY, int minX, int maxX) {
        this.scrollMinY = minY;
        this.scrollMaxY = maxY;
        this.scrollMinX = minX;
        this.scrollMaxX = maxX;
    }

    /**
     * Loads the named map from the archive path at once, so map size and tiles are ready for
     * everything called after this.
     */
    public void setMapName(String s) {
        this.mapName = s;
        tileMap.loadMap(mapName, ResourceIndex.archivePath);
    }

    public String getMapName() {
        return mapName;
    }

    public void setViewport(int x, int y, int width, int height) {
        tileMap.setViewport(x, y, width, height);
    }

    public void setViewOrigin(int x, int y) {
        tileMap.setViewOrigin(x, y);
    }

    public void setCurrentScript(ScriptRunner script) {
        this.currentScript = script;
    }

    public ScriptRunner getCurrentScript() {
        return currentScript;
    }

    public void setHero(Hero hero) {
        this.hero = hero;
    }

    public void setPlayerState(int state) {
        this.playerState = state;
    }

    /**
     * Re-centres the target on focusTarget every frame, so a moving actor is followed. Each axis
     * moves by at most its speed and never passes the target: a view Y of 100, a target of 110 and
     * a speed of 4 go 104, 108, 110. When both axes already match, the paused script resumes, but
     * gameState stays STATE_FOCUS_TARGET.
     */
    public void updateCamera() {
        setCameraTarget(Math.max(focusTarget.getX() - GameCanvas.getScreenWidth() / 2, 0), Math.max(focusTarget.getY() - GameCanvas.getScreenHeight() / 2, 0));
        int reachedX = 0;
        int reachedY = 0;
        if (tileMap.getViewY() != targetViewY) {
            if (tileMap.getViewY() < targetViewY) {
                tileMap.scrollBy(0, Math.min(cameraSpeedY, targetViewY - tileMap.getViewY()));
            } else {
                tileMap.scrollBy(0, Math.max(-cameraSpeedY, targetViewY - tileMap.getViewY()));
            }
        } else {
            reachedY = 1;
        }
        if (tileMap.getViewX() != targetViewX) {
            if (tileMap.getViewX() < targetViewX) {
                tileMap.scrollBy(Math.min(cameraSpeedX, targetViewX - tileMap.getViewX()), 0);
            } else {
                tileMap.scrollBy(Math.max(-cameraSpeedX, targetViewX - tileMap.getViewX()), 0);
            }
        } else {
            reachedX = 1;
        }
        // Arrival is tested before this frame's scroll is counted, so the script resumes one frame
        // after the view lands on the target.
        if (reachedX != 0 && reachedY != 0 && focusScript != null) {
            focusScript.setRunning(true);
            focusScript = null;
        }
    }

    /**
     * STATE_SCRIPT and STATE_EXPLORE run the same updates, except that only exploring tests chaser
     * contact. The two camera states skip controlled actors, map objects and the hero-follow
     * clamp, because the camera is following a target instead of the hero.
     */
    public void updateGameState() {
        switch (gameState) {
            case STATE_SCRIPT:
                tileMap.resetTilesets();
                updateNpcs();
                updateControlledActors();
                // The camera is clamped to the hero's previous position before updateHero moves
                // him this frame.
                clampCameraToHero();
                updateHero();
                updateMapObjects();
                updateRouteNpcs();
                break;
            case STATE_CAMERA_SITE:
                tileMap.resetTilesets();
                updateCameraThenRestore();
                updateNpcs();
                updateHero();
                updateRouteNpcs();
                break;
            case STATE_EXPLORE:
                tileMap.resetTilesets();
                updateNpcs();
                updateControlledActors();
                clampCameraToHero();
                updateHero();
                updateMapObjects();
                updateRouteNpcs();
                triggerChaseContact();
                break;
            case STATE_FOCUS_TARGET:
                // The camera steps before the tileset reset here, while the other states reset
                // first.
                updateCamera();
                tileMap.resetTilesets();
                updateNpcs();
                updateHero();
                updateRouteNpcs();
                break;
        }
    }

    /**
     * After the cooldown, updates each chaser's sprite and checks whether an active chaser's home
     * tile equals the hero's tile while the hero is on foot. The first match switches to
     * STATE_SCRIPT, rests the chaser, runs its touchScript, snaps the hero to his tile and
     * deactivates the chaser. It then returns, so later chasers skip their sprite update that
     * frame.
     */
    public void triggerChaseContact() {
        if (enemiesHidden) {
            return;
        }
        if (contactCooldown < 10) {
            contactCooldown++;
            return;
        }
        Object lastContacted = null;
        for (int i = 0; i < enemies.size(); i++) {
            ChaserActor e = (ChaserActor) enemies.elementAt(i);
            e.updateSprite();
            if (hero != null && e.isActive() && !GameFlags.isFlying() && !flyingMode && e.homeX == hero.getGridX() && e.homeY == hero.getGridY()) {
                if (gameState == STATE_SCRIPT) {
                    continue;
                }
                gameState = STATE_SCRIPT;
                e.startRest();
                // The fight script is loaded on first contact and kept on the chaser for later
                // contacts.
                if (e.fightRunner == null) {
                    e.fightRunner = GameMain.loadScriptById(e.fightScript, this);
                }
                e.fightRunner.restoreAndInvoke("touchScript");
                int gridX = hero.getGridX();
                int gridY = hero.getGridY();
                hero.setGridPos(gridX, gridY);
                // Places the hero at the tile's horizontal centre and bottom edge with 16-pixel
                // tiles: tile (3, 5) gives pixel (56, 96). Every hero placement in this class uses
                // the same formula.
                hero.setPixelPos(16 * gridX + 8, 16 * gridY + 16);
                playerState = STATE_RUN;
                hero.updateFacing();
                e.setActive(false);
                return;
            }
            continue;
        }
    }

    public void updateRouteNpcs() {
        int size = routeNpcs.size();
        for (int i = 0; i < size; i++) {
            ((PatrolActor) routeNpcs.elementAt(i)).updateSprite();
        }
    }

    public void updateMapObjects() {
        int size = mapObjects.size();
        for (int i = 0; i < size; i++) {
            ((BaseActor) mapObjects.elementAt(i)).updateSprite();
        }
    }

    /**
     * Steps toward a fixed target set by setFocusToSite and does not re-centre. On arrival it
     * resumes the parked script and also restores savedGameState, which updateCamera does not do.
     */
    public void updateCameraThenRestore() {
        int reachedX = 0;
        int reachedY = 0;
        if (tileMap.getViewY() != targetViewY) {
            if (tileMap.getViewY() < targetViewY) {
                tileMap.scrollBy(0, Math.min(cameraSpeedY, targetViewY - tileMap.getViewY()));
            } else {
                tileMap.scrollBy(0, Math.max(-cameraSpeedY, targetViewY - tileMap.getViewY()));
            }
        } else {
            reachedY = 1;
        }
        if (tileMap.getViewX() != targetViewX) {
            if (tileMap.getViewX() < targetViewX) {
                tileMap.scrollBy(Math.min(cameraSpeedX, targetViewX - tileMap.getViewX()), 0);
            } else {
                tileMap.scrollBy(Math.max(-cameraSpeedX, targetViewX - tileMap.getViewX()), 0);
            }
        } else {
            reachedX = 1;
        }
        if (reachedX != 0 && reachedY != 0 && focusScript != null) {
            focusScript.setRunning(true);
            setGameState(savedGameState);
            focusScript = null;
        }
    }

    public void updateNpcs() {
        int size = npcs.size();
        for (int i = 0; i < size; i++) {
            ((ScriptedActor) npcs.elementAt(i)).updateSprite();
        }
    }

    public void updateControlledActors() {
        int size = controlledActors.size();
        for (int i = 0; i < size; i++) {
            ((ControlledActor) controlledActors.elementAt(i)).updateSprite();
        }
    }

    /**
     * Picks the next single-tile step only while the actor is idle, and tries the current facing
     * first. Facing 0 or 4 (down) tries down, right, left, up; 1 or 5 (left) tries left, up, down,
     * right; 2 or 6 (up) tries up, right, left, down; 3 or 7 (right) tries right, up, down, left.
     * If all four are blocked, nothing changes. For example, facing down with a wall below and the
     * right side free gives action 7 and route R1.
     */
    @Override
    public void onStep(ControlledActor a) {
        if (!a.isMoving()) {
            switch (a.getAction()) {
                case 0:
                case 4:
                    if (canMoveControlled(a, a.getGridX(), a.getGridY() + 1)) {
                        a.playAction(4);
                        a.setRoute("D1");
                    } else if (canMoveControlled(a, a.getGridX() + 1, a.getGridY())) {
                        a.playAction(7);
                        a.setRoute("R1");
                    } else if (canMoveControlled(a, a.getGridX() - 1, a.getGridY())) {
                        a.playAction(5);
                        a.setRoute("L1");
                    } else if (canMoveControlled(a, a.getGridX(), a.getGridY() - 1)) {
                        a.playAction(6);
                        a.setRoute("U1");
                    }
                    break;
                case 1:
                case 5:
                    if (canMoveControlled(a, a.getGridX() - 1, a.getGridY())) {
                        a.playAction(5);
                        a.setRoute("L1");
                    } else if (canMoveControlled(a, a.getGridX(), a.getGridY() - 1)) {
                        a.playAction(6);
                        a.setRoute("U1");
                    } else if (canMoveControlled(a, a.getGridX(), a.getGridY() + 1)) {
                        a.playAction(4);
                        a.setRoute("D1");
                    } else if (canMoveControlled(a, a.getGridX() + 1, a.getGridY())) {
                        a.playAction(7);
                        a.setRoute("R1");
                    }
                    break;
                case 2:
                case 6:
                    if (canMoveControlled(a, a.getGridX(), a.getGridY() - 1)) {
                        a.playAction(6);
                        a.setRoute("U1");
                    } else if (canMoveControlled(a, a.getGridX() + 1, a.getGridY())) {
                        a.playAction(7);
                        a.setRoute("R1");
                    } else if (canMoveControlled(a, a.getGridX() - 1, a.getGridY())) {
                        a.playAction(5);
                        a.setRoute("L1");
                    } else if (canMoveControlled(a, a.getGridX(), a.getGridY() + 1)) {
                        a.playAction(4);
                        a.setRoute("D1");
                    }
                    break;
                case 3:
                case 7:
                    if (canMoveControlled(a, a.getGridX() + 1, a.getGridY())) {
                        a.playAction(7);
                        a.setRoute("R1");
                    } else if (canMoveControlled(a, a.getGridX(), a.getGridY() - 1)) {
                        a.playAction(6);
                        a.setRoute("U1");
                    } else if (canMoveControlled(a, a.getGridX(), a.getGridY() + 1)) {
                        a.playAction(4);
                        a.setRoute("D1");
                    } else if (canMoveControlled(a, a.getGridX() - 1, a.getGridY())) {
                        a.playAction(5);
                        a.setRoute("L1");
                    }
                    break;
            }
        }
    }

    /**
     * Compares the hero's on-screen position (world minus view) with the scroll window and scrolls
     * just enough to bring him back to its edge. For example, with scrollMinY 144, hero Y 200 and
     * view Y 80 the screen Y is 120, so the view scrolls by -24 to 56. The view is not clamped to
     * the map edges here.
     */
    public void clampCameraToHero() {
        if (hero == null) {
            return;
        }
        if (hero.getY() - tileMap.getViewY() < scrollMinY) {
            tileMap.scrollBy(0, hero.getY() - tileMap.getViewY() - scrollMinY);
        }
        if (hero.getY() - tileMap.getViewY() > scrollMaxY) {
            tileMap.scrollBy(0, hero.getY() - tileMap.getViewY() - scrollMaxY);
        }
        if (hero.getX() - tileMap.getViewX() < scrollMinX) {
            tileMap.scrollBy(hero.getX() - tileMap.getViewX() - scrollMinX, 0);
        }
        if (hero.getX() - tileMap.getViewX() > scrollMaxX) {
            tileMap.scrollBy(hero.getX() - tileMap.getViewX() - scrollMaxX, 0);
        }
    }

    /**
     * The pending take-off or landing check comes first and blocks everything else until the
     * sprite has loaded. After that, a moving flag on the hero holds off input. In
     * STATE_FOCUS_SITE_MOVE, reaching the target tile first resets the move accumulator and runs
     * handleHeroTile, which may queue the next tile, before the hero advances again.
     */
    public synchronized void updateHero() {
        if (hero == null) {
            return;
        }
        hero.updateSprite();
        // flyingMode is set both for take-off and for landing. Only when GameFlags says the hero
        // has landed is the walking sprite restored, and action 0 is played in both cases.
        if (flyingMode) {
            if (hero.sprite.isLoaded()) {
                if (!GameFlags.isFlying()) {
                    hero.initSprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
                }
                hero.playAction(0);
                flyingMode = false;
            }
            return;
        }
        if (hero.moving) {
            return;
        }
        switch (playerState) {
            case STATE_RUN:
                if (gameState == STATE_SCRIPT) {
                    return;
                }
                handleKeyInput();
                break;
            case STATE_FOCUS_SITE_MOVE:
                if (hero.isAtTarget()) {
                    hero.resetMoveAccum();
                    handleHeroTile();
                }
                hero.accumulateMove();
                hero.moveTowardTarget();
                break;
        }
    }

    /**
     * A TileImage map object on the hero's tile comes first: its script is loaded fresh on each
     * visit, takes over as STATE_SCRIPT, and runs main. Otherwise script tiles are checked. If the
     * game is still exploring after that, a held direction key continues the walk; releasing it
     * stops the hero and turns him to face that way.
     */
    public void handleHeroTile() {
        currentScript = null;
        if (hasMapObjectAt(hero.getGridX(), hero.getGridY())) {
            TileImage t = tileMap.findObjectAt(hero.getGridX(), hero.getGridY());
            String objPath = t.getPath();
            t.listener = null;
            t.listener = GameMain.loadScript(objPath, t);
            playerState = STATE_RUN;
            gameState = STATE_SCRIPT;
            hero.updateFacing();
            t.listener.restoreAndInvoke("main");
            return;
        }
        triggerScriptTileAt(hero.getGridX(), hero.getGridY());
        // triggerScriptTileAt sets STATE_SCRIPT when a tile matches, so this return also ends the
        // walk after a triggered script.
        if (gameState != STATE_EXPLORE) {
            return;
        }
        // keep walking while the direction key is still held
        switch (hero.getAction()) {
            // Actions 4 to 7 are the walking animations for down, left, up and right.
            case 4:
                if (GameCanvas.isPressedOrHeld(GameCanvas.KEY_DOWN_COMBO)) {
                    routeHeroDown();
                } else {
                    setPlayerState(STATE_RUN);
                    hero.updateFacing();
                }
                break;
            case 5:
                if (GameCanvas.isPressedOrHeld(GameCanvas.KEY_LEFT_COMBO)) {
                    routeHeroLeft();
                } else {
                    setPlayerState(STATE_RUN);
                    hero.updateFacing();
                }
                break;
            case 6:
                if (GameCanvas.isPressedOrHeld(GameCanvas.KEY_UP_COMBO)) {
                    routeHeroUp();
                } else {
                    setPlayerState(STATE_RUN);
                    hero.updateFacing();
                }
                break;
            case 7:
                if (GameCanvas.isPressedOrHeld(GameCanvas.KEY_RIGHT_COMBO)) {
                    routeHeroRight();
                } else {
                    setPlayerState(STATE_RUN);
                    hero.updateFacing();
                }
                break;
        }
    }

    public boolean hasMapObjectAt(int x, int y) {
        if (tileMap.findObjectAt(x, y) != null) {
            return true;
        }
        return false;
    }

    /**
     * Only the first matching key acts each frame: 9, then 7, then the four directions, then OK,
     * then the rest. Key 9 toggles flight. Take-off drops the hero from the sorted list and loads
     * the flying sprite. Landing is allowed only where canLandAt agrees, puts the hero back in the
     * list and restores walking speed.
     */
    public void handleKeyInput() {
        if (!controlEnabled || GameMain.waitingDialogue) {
            return;
        }
        if (gameState == STATE_SCRIPT) {
            return;
        }
        // toggle between flying and walking
        if (GameCanvas.isPressed(GameCanvas.KEY_9_FLAG)) {
            if (!GameFlags.isFlying()) {
                if (mapCanFly) {
                    savedDirection = (byte) hero.getAction();
                    rebuildObjectList();
                    hero.initSprite("/syspic/fly.sprite", "/syspic/fly.png", null, null);
                    hero.playAction(FLY_ACTION);
                    flyingMode = true;
                    GameFlags.setFlying(true);
                    hero.setMoveSpeed(FLY_SPEED, FLY_SPEED);
                } else {
                    // When mapCanFly is false, a message box is shown and flight stays off.
                    GameMain.messageBox.show("该地图不可飞行", 0, 0);
                }
            } else if (canLandAt(hero.getGridX(), hero.getGridY())) {
                savedDirection = (byte) hero.getAction();
                rebuildObjectListWithHero();
                hero.playAction(LAND_ACTION);
                GameFlags.setFlying(false);
                // flyingMode is set for landing too, so updateHero swaps the walking sprite back
                // once the landing sprite reports loaded.
                flyingMode = true;
                hero.setMoveSpeed(WALK_SPEED, WALK_SPEED);
            }
        } else if (GameCanvas.isPressed(GameCanvas.KEY_7_FLAG)) {
        } else if (GameCanvas.isPressedOrHeld(GameCanvas.KEY_LEFT_COMBO)) {
            routeHeroLeft();
        } else if (GameCanvas.isPressedOrHeld(GameCanvas.KEY_RIGHT_COMBO)) {
            routeHeroRight();
        } else if (GameCanvas.isPressedOrHeld(GameCanvas.KEY_DOWN_COMBO)) {
            routeHeroDown();
        } else if (GameCanvas.isPressedOrHeld(GameCanvas.KEY_UP_COMBO)) {
            routeHeroUp();
        } else if (GameCanvas.isPressed(GameCanvas.KEY_OK_COMBO)) {
            // With touchScriptType 0, OK interacts with what is ahead. Type 1 interacts from the
            // routeHero* methods instead, whenever a step is refused.
            if (GameCanvas.touchScriptType == 0) {
                if (GameFlags.isFlying()) {
                    return;
                }
                moveHeroAhead();
            }
        } else if (GameCanvas.isPressed(GameCanvas.KEY_STAR_FLAG)) {
        } else if (GameCanvas.isPressed(GameCanvas.KEY_POUND_FLAG)) {
        } else if (GameCanvas.isPressed(GameCanvas.KEY_0_FLAG)) {
        }
        // Runs after every handled frame, including frames with no key, so movement accumulated
        // before the next step is discarded.
        hero.resetMoveAccum();
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    /**
     * Layout: map name, hero grid X and Y, game state, then writeAllState. The old record is
     * deleted first so nothing of it remains. An exception is printed and the file is still
     * closed, which can leave a partial save.
     */
    public void saveGame() {
        RecordFile f = new RecordFile();
        RecordFile.delete("save");
        f.open("save", 6);
        try {
            f.writeUTF(getMapName());
            f.writeInt(hero.getGridX());
            f.writeInt(hero.getGridY());
            writeGameState(f);
            writeAllState(f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        f.close();
    }

    /**
     * The order here must match readAllState: NPCs, route NPCs, enemies, the empty block, map
     * objects, script tiles.
     */
    public void writeAllState(RecordFile f) {
        writeNpcs(f);
        writeRouteNpcs(f);
        writeEnemies(f);
        writeNone(f);
        writeMapObjects(f);
        writeScriptTiles(f);
    }

    /**
     * A count, then the script text and tile X and Y for each entry.
     */
    public void writeScriptTiles(RecordFile f) {
        try {
            int size = scriptTiles.size();
            f.writeInt(size);
            for (int i = 0; i < size; i++) {
                TextEntry t = (TextEntry) scriptTiles.elementAt(i);
                f.writeUTF(t.getText());
                f.writeInt(t.getX());
                f.writeInt(t.getY());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Thirteen fields per NPC, in the order readNpcs reads them. The buy fields are written as
     * ints and narrowed to byte and short when read back.
     */
    public void writeNpcs(RecordFile f) {
        try {
            int size = npcs.size();
            f.writeInt(size);
            for (int i = 0; i < size; i++) {
                MovingActor n = (MovingActor) npcs.elementAt(i);
                f.writeUTF(n.scriptName);
                f.writeUTF(n.getName());
                f.writeUTF(n.getPrimaryName());
                f.writeUTF(n.getSecondaryName());
                f.writeInt(n.getGridX());
                f.writeInt(n.getGridY());
                f.writeInt(n.getX());
                f.writeInt(n.getY());
                f.writeInt(n.getAction());
                f.writeBoolean(n.isActive());
                f.writeInt(n.buyable);
                f.writeInt(n.buyX);
                f.writeInt(n.buyY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After the scalar fields, each route is stored as its length followed by X,Y pairs, so
     * readRouteNpcs can size the array before filling it.
     */
    public void writeRouteNpcs(RecordFile f) {
        try {
            int size = routeNpcs.size();
            f.writeInt(size);
            for (int i = 0; i < size; i++) {
                PatrolActor n = (PatrolActor) routeNpcs.elementAt(i);
                f.writeUTF(n.scriptName);
                f.writeInt(n.getGridX());
                f.writeInt(n.getGridY());
                f.writeInt(n.getX());
                f.writeInt(n.getY());
                f.writeInt(n.getAction());
                f.writeInt(n.waypointIndex);
                f.writeInt(n.routeState);
                f.writeInt(n.savedAction);
                f.writeInt(n.route.length);
                int len = n.route.length;
                for (int j = 0; j < len; j++) {
                    f.writeInt(n.route[j][0]);
                    f.writeInt(n.route[j][1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each enemy's home tile is not written; readEnemies sets it from the patrol centre.
     */
    public void writeEnemies(RecordFile f) {
        try {
            f.writeBoolean(MapController.enemiesHidden);
            f.writeInt(enemies.size());
            for (int i = 0; i < enemies.size(); i++) {
                ChaserActor n = (ChaserActor) enemies.elementAt(i);
                f.writeUTF(n.scriptName);
                f.writeInt(n.patrolCenterX);
                f.writeInt(n.patrolCenterY);
                f.writeInt(n.spawnX);
                f.writeInt(n.spawnY);
                f.writeInt(n.getAction());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void writeNone(RecordFile f) {
    }

    /**
     * Appends to scriptTiles; readAllState clears the list first.
     */
    public void readScriptTiles(RecordFile f) {
        try {
            int count = f.readInt();
            for (int i = 0; i < count; i++) {
                TextEntry t = new TextEntry();
                t.setText(f.readUTF());
                t.setPosition(f.readInt(), f.readInt());
                addScriptTile(t);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each list is emptied just before its block is read, so loaded entries replace the current
     * ones. controlledActors is left alone. The hero is put back in allObjects even when flying;
     * loadSlot rebuilds again afterwards to match the saved flight state.
     */
    public void readAllState(RecordFile f) {
        npcs.removeAllElements();
        readNpcs(f);
        routeNpcs.removeAllElements();
        readRouteNpcs(f);
        enemies.removeAllElements();
        readEnemies(f);
        readNone(f);
        mapObjects.removeAllElements();
        readMapObjects(f);
        scriptTiles.removeAllElements();
        readScriptTiles(f);
        rebuildObjectListWithHero();
    }

    public void writeMapObjects(RecordFile f) {
        try {
            int size = mapObjects.size();
            f.writeInt(size);
            for (int i = 0; i < size; i++) {
                BaseActor o = (BaseActor) mapObjects.elementAt(i);
                f.writeUTF(o.getPrimaryName());
                f.writeUTF(o.getSecondaryName());
                f.writeInt(o.getX());
                f.writeInt(o.getY());
                f.writeInt(o.getAction());
                f.writeInt(o.getSpeed());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each map object becomes a fresh BaseActor. Restoring its speed also restores the LAYER_ORDER
     * marker that decides whether it is painted in the top pass.
     */
    public void readMapObjects(RecordFile f) {
        try {
            int count = f.readInt();
            for (int i = 0; i < count; i++) {
                BaseActor o = new BaseActor();
                o.initSprite(f.readUTF(), f.readUTF(), null, null);
                o.setPixelPos(f.readInt(), f.readInt());
                o.playAction(f.readInt());
                o.setActive(true);
                o.setSpeed(f.readInt());
                addMapObject(o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The script is attached before the name and sprite are set, and the grid position before the
     * pixel position. If an exception occurs, the NPCs already added stay in npcs.
     */
    public void readNpcs(RecordFile f) {
        try {
            int count = f.readInt();
            for (int i = 0; i < count; i++) {
                MovingActor n = new MovingActor();
                n.scriptName = f.readUTF();
                n.setScriptHost(GameMain.loadScript(n.scriptName, n));
                n.setName(f.readUTF());
                n.loadSpriteData(f.readUTF(), f.readUTF());
                int gx = f.readInt();
                int gy = f.readInt();
                int px = f.readInt();
                int py = f.readInt();
                int act = f.readInt();
                boolean active = f.readBoolean();
                n.setGridPos(gx, gy);
                n.setPixelPos(px, py);
                n.playAction(act);
                n.setActive(active);
                n.buyable = (byte) f.readInt();
                n.buyX = (short) f.readInt();
                n.buyY = (short) f.readInt();
                addNpc(n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The init message is sent before the saved position, action, waypoint index, state and route
     * are applied.
     */
    public void readRouteNpcs(RecordFile f) {
        try {
            int count = f.readInt();
            for (int i = 0; i < count; i++) {
                PatrolActor n = new PatrolActor();
                n.scriptName = f.readUTF();
                n.setScriptHost(GameMain.loadScript(n.scriptName, n));
                n.setChecker(this);
                n.sendMessage("init", false);
                int gx = f.readInt();
                int gy = f.readInt();
                int px = f.readInt();
                int py = f.readInt();
                int act = f.readInt();
                n.setGridPos(gx, gy);
                n.setPixelPos(px, py);
                n.playAction(act);
                n.waypointIndex = f.readInt();
                n.routeState = f.readInt();
                n.savedAction = f.readInt();
                int len = f.readInt();
                n.route = new int[len][2];
                for (int j = 0; j < len; j++) {
                    n.route[j][0] = f.readInt();
                    n.route[j][1] = f.readInt();
                }
                addRouteNpc(n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Names are trimmed, home is reset to the patrol centre, and the pixel position comes from the
     * spawn point. If the script fails to load, the error is logged and the enemy is still added,
     * without a script host.
     */
    public void readEnemies(RecordFile f) {
        try {
            MapController.enemiesHidden = f.readBoolean();
            int count = f.readInt();
            for (int i = 0; i < count; i++) {
                ChaserActor e = new ChaserActor();
                e.scriptName = f.readUTF();
                e.scriptName = e.scriptName.trim();
                int cx = f.readInt();
                int cy = f.readInt();
                int sx = f.readInt();
                int sy = f.readInt();
                int act = f.readInt();
                e.patrolCenterX = (short) cx;
                e.patrolCenterY = (short) cy;
                e.homeX = e.patrolCenterX;
                e.homeY = e.patrolCenterY;
                e.spawnX = (short) sx;
                e.spawnY = (short) sy;
                e.setPixelPos(e.spawnX, e.spawnY);
                e.setState(0);
                e.playAction(act);
                e.setTarget(this);
                e.setActive(true);
                try {
                    e.setScriptHost(GameMain.loadScript(e.scriptName, e));
                } catch (Exception ex) {
                    DebugLog.logMessage(new StringBuffer().append("loadEnemyVector()  wrong name:").append(e.scriptName).toString());
                    ex.printStackTrace();
                }
                e.sendMessage("init", false);
                addEnemy(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void readNone(RecordFile f) {
    }

    /**
     * The event number, then mainLabels, intValues and boxLabels, each preceded by its length.
     */
    public void writeGameState(RecordFile f) {
        try {
            f.writeInt(GameState.getMainEventNum());
            int len = GameState.mainLabels.length;
            f.writeInt(len);
            for (int i = 0; i < len; i++) {
                f.writeInt(GameState.mainLabels[i]);
            }
            len = GameState.intValues.length;
            f.writeInt(len);
            for (int i = 0; i < len; i++) {
                f.writeInt(GameState.intValues[i]);
            }
            len = GameState.boxLabels.length;
            f.writeInt(len);
            for (int i = 0; i < len; i++) {
                f.writeByte(GameState.boxLabels[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field order must match writeGameState: event number, mainLabels, intValues, then
     * boxLabels as bytes. Each array is reallocated to the length stored in the file.
     */
    public void readGameState(RecordFile f) {
        try {
            GameState.setMainEventNum(f.readInt());
            int len = f.readInt();
            GameState.mainLabels = new int[len];
            for (int i = 0; i < len; i++) {
                GameState.mainLabels[i] = f.readInt();
            }
            len = f.readInt();
            GameState.intValues = new int[len];
            for (int i = 0; i < len; i++) {
                GameState.intValues[i] = f.readInt();
            }
            len = f.readInt();
            GameState.boxLabels = new byte[len];
            for (int i = 0; i < len; i++) {
                GameState.boxLabels[i] = f.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns silently when there is no save record. The hero must already exist here; loadSlot
     * creates one if it is missing. The map is loaded before the hero is placed, so the hero's
     * position applies to the new map.
     */
    public void loadGame() {
        RecordFile f = new RecordFile();
        if (!f.open("save", 1)) {
            return;
        }
        try {
            String mapName = f.readUTF();
            int gx = f.readInt();
            int gy = f.readInt();
            setMapName(mapName);
            rebuildObjectListWithHero();
            hero.setGridPos(gx, gy);
            hero.setPixelPos(16 * gx + 8, 16 * gy + 16);
            hero.setActive(true);
            readGameState(f);
            readAllState(f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        f.close();
    }

    /**
     * Same layout as saveGame, plus the hero action, the flight flag and the map's fly permission
     * at the end. loadSlot reads those three last.
     */
    public void saveSlot(String slot) {
        RecordFile f = new RecordFile();
        RecordFile.delete(new StringBuffer().append(GameMain.saveKey).append(slot).toString());
        f.open(new StringBuffer().append(GameMain.saveKey).append(slot).toString(), 6);
        try {
            f.writeUTF(getMapName());
            f.writeInt(hero.getGridX());
            f.writeInt(hero.getGridY());
            writeGameState(f);
            writeAllState(f);
            f.writeInt(hero.getAction());
            f.writeBoolean(GameFlags.isFlying());
            f.writeBoolean(mapCanFly);
        } catch (Exception e) {
            e.printStackTrace();
        }
        f.close();
    }

    /**
     * Resets camera speed, viewport, player state and a scroll window of ±16 pixels around the
     * screen centre. On a 240×320 screen that is Y 144–176 and X 104–136. The hero is placed and
     * the camera clamped before the shared state is read, and the three slot-only fields come
     * last, in the order saveSlot wrote them.
     */
    public void loadSlot(String slot) {
        RecordFile f = new RecordFile();
        if (!f.open(new StringBuffer().append(GameMain.saveKey).append(slot).toString(), 1)) {
            return;
        }
        try {
            DataPair.clearCache();
            unloaded = false;
            String mapName = f.readUTF();
            int gx = f.readInt();
            int gy = f.readInt();
            setCameraSpeed(4, 4);
            // The map's own controlled actors come back through visit; the previous map's go.
            controlledActors.removeAllElements();
            setMapName(mapName);
            setViewport(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            setPlayerState(STATE_RUN);
            setScrollBounds(GameCanvas.getScreenHeight() / 2 - 16, GameCanvas.getScreenHeight() / 2 + 16, GameCanvas.getScreenWidth() / 2 - 16, GameCanvas.getScreenWidth() / 2 + 16);
            controlEnabled = true;
            if (hero == null) {
                Hero h = new Hero();
                h.initSprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
                hero = h;
            }
            hero.setGridPos(gx, gy);
            hero.setPixelPos(16 * gx + 8, 16 * gy + 16);
            hero.setActive(true);
            clampCameraToHero();
            readGameState(f);
            readAllState(f);
            int savedAction = f.readInt();
            boolean savedFlying = f.readBoolean();
            // No map script runs on a load, so the map's fly permission comes from the slot too.
            mapCanFly = f.readBoolean();
            // Three cases. Saved flying: flying sprite and speed, hero left out of the sorted
            // list. Saved walking while currently flying: walking sprite and speed restored.
            // Walking in both: only the action changes.
            if (savedFlying) {
                hero.releaseSprite();
                hero.initSprite("/syspic/fly.sprite", "/syspic/fly.png", null, null);
                hero.playAction(savedAction);
                GameFlags.setFlying(true);
                hero.setMoveSpeed(FLY_SPEED, FLY_SPEED);
                rebuildObjectList();
            } else {
                if (GameFlags.isFlying()) {
                    hero.releaseSprite();
                    hero.initSprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
                    hero.playAction(savedAction);
                    GameFlags.setFlying(false);
                    hero.setMoveSpeed(WALK_SPEED, WALK_SPEED);
                } else {
                    hero.playAction(savedAction);
                }
                rebuildObjectListWithHero();
            }
            // Restarts the contact grace period and returns to exploring, whatever state was
            // active before the load.
            contactCooldown = 0;
            setGameState(STATE_EXPLORE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        f.close();
    }

    /**
     * Facing 0 to 3 (down, left, up, right) gives the tile ahead. Walking actions 4 to 7 reach
     * default and return, so interaction needs a standing hero. A plain NPC ahead is checked
     * before a patrol NPC.
     */
    public void moveHeroAhead() {
        int dir = hero.getAction();
        int ax;
        int ay;
        switch (dir) {
            case 0:
                ax = hero.getGridX();
                ay = hero.getGridY() + 1;
                break;
            case 1:
                ax = hero.getGridX() - 1;
                ay = hero.getGridY();
                break;
            case 2:
                ax = hero.getGridX();
                ay = hero.getGridY() - 1;
                break;
            case 3:
                ax = hero.getGridX() + 1;
                ay = hero.getGridY();
                break;
            default:
                return;
        }
        // isNotBlocked is false only when an active plain NPC, or its buy tile, is on that cell.
        if (!isNotBlocked(ax, ay)) {
            turnMovingActor(ax, ay, dir);
        } else if (!isNotBlockedByNpc(ax, ay)) {
            turnPatrolActor(ax, ay, dir);
        }
    }

    /**
     * Precondition: an NPC occupies (x, y) or its alternate tile, so the loop stops on that entry.
     * The NPC is turned to face the hero: hero facing down (0) makes the NPC face up (2), and so
     * on. Its touch script runs only if no script is already active.
     */
    public void turnMovingActor(int x, int y, int heroDirection) {
        int size = npcs.size();
        MovingActor n = null;
        for (int i = 0; i < size; i++) {
            n = (MovingActor) npcs.elementAt(i);
            if ((n.getGridX() == x && n.getGridY() == y) || (n.buyable != 0 && n.buyX == x && n.buyY == y)) {
                break;
            }
        }
        switch (heroDirection) {
            case 0:
                n.playAction(2);
                break;
            case 2:
                n.playAction(0);
                break;
            case 1:
                n.playAction(3);
                break;
            case 3:
                n.playAction(1);
                break;
            default:
                break;
        }
        if (gameState != STATE_SCRIPT) {
            gameState = STATE_SCRIPT;
            n.scriptHost.restoreAndInvoke("touchScript");
        }
    }

    /**
     * Precondition: a patrol NPC stands on (x, y). Its action is saved and its state set to 2
     * before it turns, and its touch script always runs.
     */
    public void turnPatrolActor(int x, int y, int heroDirection) {
        int size = routeNpcs.size();
        PatrolActor n = null;
        for (int i = 0; i < size; i++) {
            n = (PatrolActor) routeNpcs.elementAt(i);
            if (n.getGridX() == x && n.getGridY() == y) {
                break;
            }
        }
        n.saveAction();
        n.setState(2);
        switch (heroDirection) {
            case 0:
                n.playAction(2);
                break;
            case 2:
                n.playAction(0);
                break;
            case 1:
                n.playAction(3);
                break;
            case 3:
                n.playAction(1);
                break;
            default:
                break;
        }
        n.scriptHost.restoreAndInvoke("touchScript");
        gameState = STATE_SCRIPT;
    }

    /**
     * Off-map cells return false. An on-map cell is slippery when a tile on any layer has slip
     * bits above 0.
     */
    public boolean hasSlipTile(int x, int y) {
        if (x < 0 || y < 0 || x > tileMap.getCols() - 1 || y > tileMap.getRows() - 1) {
            return false;
        }
        int layerCount = tileMap.getLayerCount();
        for (int i = 0; i < layerCount; i++) {
            TileAnimation t = tileMap.getTileAt(i, x, y);
            if (t != null && t.getSlipBits() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * hasSlipTile() is true for cells with slip bits on any layer, and landing is refused there,
     * so a flying hero cannot set down on such a cell even when it is passable and free of NPCs.
     */
    public boolean canLandAt(int x, int y) {
        boolean passable = isPassable(x, y);
        if (hasSlipTile(x, y)) {
            return false;
        }
        if (!passable) {
            return false;
        }
        if (!isNotBlocked(x, y)) {
            return false;
        }
        return true;
    }

    /**
     * The bounds check comes before the flying shortcut, so a flying hero still cannot leave the
     * map. While flying, tiles and NPCs are ignored.
     */
    public boolean canMoveTo(int x, int y) {
        if (x < 0 || y < 0 || x > tileMap.getCols() - 1 || y > tileMap.getRows() - 1) {
            return false;
        }
        if (GameFlags.isFlying()) {
            return true;
        }
        if (!isPassable(x, y)) {
            return false;
        }
        if (!isNotBlocked(x, y)) {
            return false;
        }
        if (!isNotBlockedByNpc(x, y)) {
            return false;
        }
        return true;
    }

    /**
     * The hero's own cell is refused first. Note that canMoveTo returns true for any on-map cell
     * while the hero flies, and that covers controlled actors as well.
     */
    public boolean canMoveControlled(ControlledActor n, int x, int y) {
        if (hero.getGridX() == x && hero.getGridY() == y) {
            return false;
        }
        if (!canMoveTo(x, y)) {
            return false;
        }
        return true;
    }

    /**
     * Only active NPCs block. An NPC with buyable set also occupies its second tile at buyX, buyY.
     */
    public boolean isNotBlocked(int x, int y) {
        int size = npcs.size();
        ScriptedActor n = null;
        for (int i = 0; i < size; i++) {
            n = (ScriptedActor) npcs.elementAt(i);
            if (n.getGridX() == x && n.getGridY() == y && n.isActive()) {
                return false;
            }
            if (n.buyable != 0 && n.buyX == x && n.buyY == y && n.isActive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks only active route NPCs' grid cells; plain NPCs are checked by isNotBlocked.
     */
    public boolean isNotBlockedByNpc(int x, int y) {
        int size = routeNpcs.size();
        PatrolActor n = null;
        for (int i = 0; i < size; i++) {
            n = (PatrolActor) routeNpcs.elementAt(i);
            if (n.getGridX() == x && n.getGridY() == y && n.isActive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A cell is refused when any layer has a tile whose isSolid() returns false; layers with no
     * tile at that cell do not count. In simpleMode, slip tiles also block. The check ends with
     * isNotBlocked, so canMoveTo's own NPC check repeats it.
     */
    public boolean isPassable(int x, int y) {
        if (x < 0 || y < 0 || x > tileMap.getCols() - 1 || y > tileMap.getRows() - 1) {
            return false;
        }
        int layerCount = tileMap.getLayerCount();
        for (int i = 0; i < layerCount; i++) {
            TileAnimation t = tileMap.getTileAt(i, x, y);
            if (t != null && !t.isSolid()) {
                return false;
            }
        }
        if (TileMap.simpleMode && hasSlipTile(x, y)) {
            return false;
        } else if (!isNotBlocked(x, y)) {
            return false;
        }
        return true;
    }

    /**
     * Tries a chain of cases. NPC ahead and on foot: face up and stop. Free cell: start a one-tile
     * step. Both upper diagonals free: only turn. Blocked ahead but the left column free: slide
     * left, and the same for the right. Otherwise: face up and stop. With touchScriptType 1, each
     * refused step also interacts with what is ahead.
     */
    public void routeHeroUp() {
        if (!isNotBlocked(hero.getGridX(), hero.getGridY() - 1) && !GameFlags.isFlying()) {
            hero.playAction(2);
            setPlayerState(STATE_RUN);
            if (GameCanvas.touchScriptType == 1) {
                moveHeroAhead();
            }
        } else if (canMoveTo(hero.getGridX(), hero.getGridY() - 1)) {
            hero.alignFollower(hero.getX(), hero.getY());
            hero.moveFollowerTo(hero.getGridX(), hero.getGridY());
            hero.playAction(6);
            // The grid cell changes before the pixel walk starts, so blocking checks made during
            // the step already see the hero on the new tile.
            hero.setGridPos(hero.getGridX(), hero.getGridY() - 1);
            hero.setTargetTile(hero.getX(), hero.getY() - BaseActor.tileHeight);
            setPlayerState(STATE_FOCUS_SITE_MOVE);
        } else if (canMoveTo(hero.getGridX() - 1, hero.getGridY() - 1) && canMoveTo(hero.getGridX() + 1, hero.getGridY() - 1)) {
            // While already walking up (action 6) nothing changes, so a held key does not reset
            // the walk animation.
            if (hero.getAction() != 6) {
                hero.playAction(2);
                if (GameCanvas.touchScriptType == 1) {
                    moveHeroAhead();
                }
            }
        } else if (!isPassable(hero.getGridX(), hero.getGridY() - 1) && canMoveTo(hero.getGridX() - 1, hero.getGridY()) && canMoveTo(hero.getGridX() - 1, hero.getGridY() - 1)) {
            // The slide's conditions include canMoveTo for the cell beside the hero, so
            // routeHeroLeft always takes its direct-step branch here and the slides cannot call
            // back and forth.
            routeHeroLeft();
        } else if (!isPassable(hero.getGridX(), hero.getGridY() - 1) && canMoveTo(hero.getGridX() + 1, hero.getGridY()) && canMoveTo(hero.getGridX() + 1, hero.getGridY() - 1)) {
            routeHeroRight();
        } else {
            hero.playAction(2);
            setPlayerState(STATE_RUN);
            if (GameCanvas.touchScriptType == 1) {
                moveHeroAhead();
            }
        }
    }

    /**
     * Mirrors routeHeroUp with facing 0 and walking action 4. A blocked cell below slides left or
     * right when that column is free.
     */
    public void routeHeroDown() {
        if (!isNotBlocked(hero.getGridX(), hero.getGridY() + 1) && !GameFlags.isFlying()) {
            hero.playAction(0);
            setPlayerState(STATE_RUN);
            if (GameCanvas.touchScriptType == 1) {
                moveHeroAhead();
            }
        } else if (canMoveTo(hero.getGridX(), hero.getGridY() + 1)) {
            hero.alignFollower(hero.getX(), hero.getY());
            hero.moveFollowerTo(hero.getGridX(), hero.getGridY());
            hero.playAction(4);
            hero.setGridPos(hero.getGridX(), hero.getGridY() + 1);
            hero.setTargetTile(hero.getX(), hero.getY() + BaseActor.tileHeight);
            setPlayerState(STATE_FOCUS_SITE_MOVE);
        } else if (canMoveTo(hero.getGridX() - 1, hero.getGridY() + 1) && canMoveTo(hero.getGridX() + 1, hero.getGridY() + 1)) {
            if (hero.getAction() != 4) {
                hero.playAction(0);
                if (GameCanvas.touchScriptType == 1) {
                    moveHeroAhead();
                }
            }
        } else if (!isPassable(hero.getGridX(), hero.getGridY() + 1) && canMoveTo(hero.getGridX() - 1, hero.getGridY()) && canMoveTo(hero.getGridX() - 1, hero.getGridY() + 1)) {
            routeHeroLeft();
        } else if (!isPassable(hero.getGridX(), hero.getGridY() + 1) && canMoveTo(hero.getGridX() + 1, hero.getGridY()) && canMoveTo(hero.getGridX() + 1, hero.getGridY() + 1)) {
            routeHeroRight();
        } else {
            hero.playAction(0);
            setPlayerState(STATE_RUN);
            if (GameCanvas.touchScriptType == 1) {
                moveHeroAhead();
            }
        }
    }

    /**
     * Mirrors routeHeroUp on the X axis, with facing 1 and walking action 5. A blocked cell to the
     * left slides up or down.
     */
    public void routeHeroLeft() {
        if (!isNotBlocked(hero.getGridX() - 1, hero.getGridY()) && !GameFlags.isFlying()) {
            hero.playAction(1);
            setPlayerState(STATE_RUN);
            if (GameCanvas.touchScriptType == 1) {
                moveHeroAhead();
            }
        } else if (canMoveTo(hero.getGridX() - 1, hero.getGridY())) {
            hero.alignFollower(hero.getX(), hero.getY());
            hero.moveFollowerTo(hero.getGridX(), hero.getGridY());
            hero.playAction(5);
            hero.setGridPos(hero.getGridX() - 1, hero.getGridY());
            hero.setTargetTile(hero.getX() - BaseActor.tileWidth, hero.getY());
            setPlayerState(STATE_FOCUS_SITE_MOVE);
        } else if (canMoveTo(hero.getGridX() - 1, hero.getGridY() - 1) && canMoveTo(hero.getGridX() - 1, hero.getGridY() + 1)) {
            if (hero.getAction() != 5) {
                hero.playAction(1);
                if (GameCanvas.touchScriptType == 1) {
                    moveHeroAhead();
                }
            }
        } else if (!isPassable(hero.getGridX() - 1, hero.getGridY()) && canMoveTo(hero.getGridX(), hero.getGridY() - 1) && canMoveTo(hero.getGridX() - 1, hero.getGridY() - 1)) {
            routeHeroUp();
        } else if (!isPassable(hero.getGridX() - 1, hero.getGridY()) && canMoveTo(hero.getGridX(), hero.getGridY() + 1) && canMoveTo(hero.getGridX() - 1, hero.getGridY() + 1)) {
            routeHeroDown();
        } else {
            hero.playAction(1);
            setPlayerState(STATE_RUN);
            if (GameCanvas.touchScriptType == 1) {
                moveHeroAhead();
            }
        }
    }

    /**
     * Mirrors routeHeroLeft to the right, with facing 3 and walking action 7.
     */
    public void routeHeroRight() {
        if (!isNotBlocked(hero.getGridX() + 1, hero.getGridY()) && !GameFlags.isFlying()) {
            hero.playAction(3);
            setPlayerState(STATE_RUN);
            if (GameCanvas.touchScriptType == 1) {
                moveHeroAhead();
            }
        } else if (canMoveTo(hero.getGridX() + 1, hero.getGridY())) {
            hero.alignFollower(hero.getX(), hero.getY());
            hero.moveFollowerTo(hero.getGridX(), hero.getGridY());
            hero.playAction(7);
            hero.setGridPos(hero.getGridX() + 1, hero.getGridY());
            hero.setTargetTile(hero.getX() + BaseActor.tileWidth, hero.getY());
            setPlayerState(STATE_FOCUS_SITE_MOVE);
        } else if (canMoveTo(hero.getGridX() + 1, hero.getGridY() - 1) && canMoveTo(hero.getGridX() + 1, hero.getGridY() + 1)) {
            if (hero.getAction() != 7) {
                hero.playAction(3);
                if (GameCanvas.touchScriptType == 1) {
                    moveHeroAhead();
                }
            }
        } else if (!isPassable(hero.getGridX() + 1, hero.getGridY()) && canMoveTo(hero.getGridX(), hero.getGridY() - 1) && canMoveTo(hero.getGridX() + 1, hero.getGridY() - 1)) {
            routeHeroUp();
        } else if (!isPassable(hero.getGridX() + 1, hero.getGridY()) && canMoveTo(hero.getGridX(), hero.getGridY() + 1) && canMoveTo(hero.getGridX() + 1, hero.getGridY() + 1)) {
            routeHeroDown();
        } else {
            hero.playAction(3);
            setPlayerState(STATE_RUN);
            if (GameCanvas.touchScriptType == 1) {
                moveHeroAhead();
            }
        }
    }

    /**
     * In any of the four active states, paints the map and then the two HUD sprites at fixed
     * bottom corners: one at (12, height-2), the other at (width-16, height-2). resetClip comes
     * first so the HUD is not clipped by the map's viewport.
     */
    public void paintHud(GameGraphics g) {
        switch (gameState) {
            case STATE_SCRIPT:
            case STATE_CAMERA_SITE:
            case STATE_EXPLORE:
            case STATE_FOCUS_TARGET:
                tileMap.paint(g);
                if (hudSprites == null) {
                    hudSprites = new DataPair[2];
                    hudSprites[0] = DrawUtil.loadDataPair("/syspic/cd.sprite", "/syspic/cd.png");
                    hudSprites[1] = DrawUtil.loadDataPair("/syspic/qian.sprite", "/syspic/qian.png");
                }
                g.resetClip();
                hudSprites[0].ensureLoaded();
                hudSprites[1].ensureLoaded();
                hudSprites[0].paint(g, 12, GameCanvas.getScreenHeight() - 2);
                hudSprites[1].paint(g, GameCanvas.getScreenWidth() - 16, GameCanvas.getScreenHeight() - 2);
                break;
        }
    }

    public void onInit() {
    }

    /**
     * Called once per object placed in the map file. type is the type code (44 TYPE_CHASER, 0
     * plain NPC, 33 TYPE_PATROL, 77 TYPE_CONTROLLED). x and y are pixel coordinates, snapped to a
     * tile and re-anchored at tile x+8, y+16. For example, x=37 with 16-pixel tiles gives tx=2 and
     * a pixel x of 40. Returning true keeps the map loader visiting.
     */
    @Override
    public boolean visit(int type, int reserved, int x, int y, String path, int extra) {
        // Chaser entries use tile coordinates, found by integer division. For example, y=50 with
        // 16-pixel tiles gives tile row 3.
        String scriptName = path.trim();
        if (type == TYPE_CHASER) {
            if (!unloaded) {
                spawnChaser(null, scriptName, x / BaseActor.tileWidth, y / BaseActor.tileHeight);
            }
        } else if (type == 0) {
            MovingActor n = new MovingActor();
            // Entries with an empty script name are skipped for plain and patrol NPCs. Controlled
            // actors, further down, have no such check.
            if (scriptName == null || scriptName.length() < 1) return true;
            n.scriptName = scriptName;
            n.setScriptHost(GameMain.loadScript(scriptName, n));
            n.sendMessage("init", false);
            int tx = x / BaseActor.tileWidth;
            int ty = y / BaseActor.tileHeight;
            n.setPixelPos(tx * BaseActor.tileWidth + 8, ty * BaseActor.tileHeight + 16);
            n.setGridPos(tx, ty);
            addNpc(n);
        } else if (type == TYPE_PATROL) {
            PatrolActor n = new PatrolActor();
            if (scriptName == null || scriptName.length() < 1) return true;
            n.scriptName = scriptName;
            n.setScriptHost(GameMain.loadScript(scriptName, n));
            n.setChecker(this);
            n.sendMessage("init", false);
            int tx = x / BaseActor.tileWidth;
            int ty = y / BaseActor.tileHeight;
            n.setPixelPos(tx * BaseActor.tileWidth + 8, ty * BaseActor.tileHeight + 16);
            n.setGridPos(tx, ty);
            addRouteNpc(n);
        } else if (type == TYPE_CONTROLLED) {
            ControlledActor n = new ControlledActor();
            n.setListener(this);
            n.setScriptHost(GameMain.loadScript(scriptName, n));
            n.sendMessage("init", false);
            int tx = x / BaseActor.tileWidth;
            int ty = y / BaseActor.tileHeight;
            n.setPixelPos(tx * BaseActor.tileWidth + 8, ty * BaseActor.tileHeight + 16);
            n.setGridPos(tx, ty);
            addControlledActor(n);
        }
        return true;
    }

    /**
     * Draws only objects whose speed is LAYER_ORDER, such as signs. Screen position is world
     * position minus the view origin.
     */
    public void paintTopObjects(GameGraphics g) {
        int size = mapObjects.size();
        for (int i = 0; i < size; i++) {
            BaseActor o = (BaseActor) mapObjects.elementAt(i);
            if (o.getSpeed() == LAYER_ORDER) {
                o.paintSprite(g, o.getX() - tileMap.getViewX(), o.getY() - tileMap.getViewY());
            }
        }
    }

    /**
     * Draws every object whose speed is anything other than LAYER_ORDER, such as arrows.
     */
    public void paintLowerObjects(GameGraphics g) {
        int size = mapObjects.size();
        for (int i = 0; i < size; i++) {
            BaseActor o = (BaseActor) mapObjects.elementAt(i);
            if (o.getSpeed() != LAYER_ORDER) {
                o.paintSprite(g, o.getX() - tileMap.getViewX(), o.getY() - tileMap.getViewY());
            }
        }
    }

    /**
     * Top objects are painted on every call. Markers (-1,-1,-1) while flying add the lower objects
     * and the hero, who is not in allObjects then. Three marker sets run the sorted pass: a==1
     * with c>0; a==1, c==-1 with b<=0; or all three LAYER_ORDER. That pass paints lower objects,
     * allObjects in ascending foot Y, then enemies on top.
     */
    @Override
    public void draw(GameGraphics g, int a, int b, int c, TileMap map) {
        paintTopObjects(g);
        if (a == -1 && b == -1 && c == -1 && GameFlags.isFlying()) {
            paintLowerObjects(g);
            if (hero != null) {
                hero.paintSprite(g, hero.getX() - map.getViewX(), hero.getY() - map.getViewY());
            }
        }
        if ((a == 1 && c > 0) || (a == 1 && c == -1 && b <= 0) || (a == LAYER_ORDER && b == LAYER_ORDER && c == LAYER_ORDER)) {
            // With no sorted actors, only the enemies are painted in this pass, and the lower
            // objects are skipped.
            if (allObjects == null || allObjects.length < 1) {
                paintEnemies(g);
                return;
            }
            paintLowerObjects(g);
            GameUtils.sortObjects(allObjects, 0, allObjects.length - 1, false, LAYER_ORDER, this);
            int size = allObjects.length;
            for (int i = 0; i < size; i++) {
                allObjects[i].paintSprite(g, allObjects[i].getX() - map.getViewX(), allObjects[i].getY() - map.getViewY());
            }
            g.resetClip();
            paintEnemies(g);
        }
        // Effects are drawn after the sprites. allObjects is read without a null check, so a
        // rebuild must have happened before the first draw.
        if (a == -1 && b == -1 && c == -1) {
            int size = allObjects.length;
            for (int i = 0; i < size; i++) {
                allObjects[i].paintEffect(g, allObjects[i].getX() - map.getViewX(), allObjects[i].getY() - map.getViewY());
            }
        }
    }

    private void paintEnemies(GameGraphics g) {
        if (enemiesHidden) return;
        int size = enemies.size();
        for (int i = 0; i < size; i++) {
            ChaserActor e = (ChaserActor) enemies.elementAt(i);
            e.paintSprite(g, e.getX() - tileMap.getViewX(), e.getY() - tileMap.getViewY());
        }
    }

    @Override
    public int compare(Object a, Object b, int key, boolean descending) {
        // Inactive actors, or actors without a sprite, compare equal, so the sort leaves them in
        // place. With descending false the order is ascending foot Y; otherwise it is descending.
        if (key == LAYER_ORDER) {
            BaseActor x = (BaseActor) a;
            BaseActor y = (BaseActor) b;
            if (!x.isActive() || !y.isActive()) {
                return 0;
            }
            if (x.sprite == null || y.sprite == null) {
                return 0;
            }
            // In ascending order, an actor with foot Y 90 sorts before one at 120, so the lower
            // actor on screen is painted later and covers the other.
            if (x.getFootY() < y.getFootY()) {
                if (descending) {
                    return 1;
                } else {
                    return -1;
                }
            }
            if (x.getFootY() > y.getFootY()) {
                if (descending) {
                    return -1;
                } else {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Logs every event name and then dispatches on it. Arguments are popped in reverse of the
     * order the script pushed them; addArrow, for example, pops dir, y, x, sprite and pic. Unknown
     * names change nothing.
     */
    @Override
    public void onEvent(ScriptRunner a, String b) {
        DebugLog.logMessage(b);
        if (b.equals("addArrow")) {
            int dir = a.popInt();
            int y = a.popInt();
            // Tile coordinates become the tile's pixel centre: x=3 with 16-pixel tiles gives
            // 3*16+8 = 56. If loadBatch returns null, both data entries stay null when passed to
            // initSprite.
            int x = a.popInt();
            String sprite = a.popString();
            String pic = a.popString();
            String[] resources = new String[2];
            resources[0] = sprite;
            resources[1] = pic;
            byte[][] data = new byte[2][];
            byte[][] r = ResourceIndex.loadBatch(resources);
            if (r != null) {
                data = r;
            }
            BaseActor arrow = new BaseActor();
            arrow.setNames(pic, sprite);
            arrow.initSprite(resources[1], resources[0], data[1], data[0]);
            arrow.setPixelPos(x * BaseActor.tileWidth + BaseActor.tileWidth / 2, y * BaseActor.tileHeight + BaseActor.tileHeight / 2);
            arrow.playAction(dir);
            arrow.setActive(true);
            addMapObject(arrow);
        } else if (b.equals("addMapSign")) {
            int dir = a.popInt();
            int y = a.popInt();
            int x = a.popInt();
            String sprite = a.popString();
            String pic = a.popString();
            String[] resources = new String[2];
            resources[0] = sprite;
            resources[1] = pic;
            byte[][] data = new byte[2][];
            byte[][] r = ResourceIndex.loadBatch(resources);
            if (r != null) {
                data = r;
            }
            BaseActor sign = new BaseActor();
            sign.setNames(pic, sprite);
            sign.initSprite(resources[1], resources[0], data[1], data[0]);
            sign.setPixelPos(x * BaseActor.tileWidth + BaseActor.tileWidth / 2, y * BaseActor.tileHeight + BaseActor.tileHeight / 2);
            sign.playAction(dir);
            sign.setActive(true);
            // The LAYER_ORDER speed is the only difference from addArrow, and it moves the sign
            // into paintTopObjects.
            sign.setSpeed(LAYER_ORDER);
            addMapObject(sign);
        } else if (b.equals("setFocusPlayerFly")) {
            // Take-off by script happens only in debug mode. Landing by script is always allowed
            // and skips the canLandAt check.
            if (a.popBoolean()) {
                if (GameFlags.getDebugMode()) {
                    rebuildObjectList();
                    hero.initSprite("/syspic/fly.sprite", "/syspic/fly.png", null, null);
                    GameFlags.setFlying(true);
                    hero.setMoveSpeed(FLY_SPEED, FLY_SPEED);
                }
            } else {
                int hx = hero.getGridX();
                int hy = hero.getGridY();
                rebuildObjectListWithHero();
                hero.initSprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
                GameFlags.setFlying(false);
                hero.setMoveSpeed(WALK_SPEED, WALK_SPEED);
            }
        } else if (b.equals("setControlAble")) {
            controlEnabled = a.popBoolean();
        } else if (b.equals("setFocusPlayerLook")) {
            // The first pop is the play count and the second is the frame, matching
            // showHeroEffect's parameters.
            int a1 = a.popInt();
            int a2 = a.popInt();
            showHeroEffect(a1, a2);
        } else if (b.equals("closeFocusPlayerLook")) {
            hero.clearEffect();
        } else if (b.equals("setFocusPlayerSpeed")) {
            int speedY = a.popInt();
            int speedX = a.popInt();
            hero.setMoveSpeed(speedX, speedY);
        }
        // A second chain of checks that runs even after a match above. The names do not overlap,
        // so each event still triggers at most one branch.
        if (b.equals("showFocusPlayer")) {
            hero.setActive(true);
        } else if (b.equals("hideFocusPlayer")) {
            hero.setActive(false);
        } else if (b.equals("setFocusPlayerRoute")) {
            // With loop set, the calling script is paused and handed to the hero as its command
            // source.
            boolean loop = a.popBoolean();
            hero.setRouteLoop(loop);
            hero.setRoute(a.popString());
            if (loop) {
                hero.setCommandSource(a);
                a.setRunning(false);
            }
        } else if (b.equals("setFocusPlayerAction")) {
            int dir = a.popInt();
            hero.playAction(dir);
        } else if (b.equals("getFocusPlayerAction")) {
            a.setRegisterInt(hero.getAction());
        } else if (b.equals("getFocusPlayerSiteX")) {
            a.setRegisterInt(hero.getGridX());
        } else if (b.equals("getFocusPlayerSiteY")) {
            a.setRegisterInt(hero.getGridY());
        } else if (b.equals("setFocusPlayerSite")) {
            int y = a.popInt();
            int x = a.popInt();
            hero.setGridPos(x, y);
            hero.setPixelPos(16 * x + 8, 16 * y + 16);
            hero.setActive(true);
            hero.syncFollower();
        } else if (b.equals("setNpcRoute")) {
            boolean loop = a.popBoolean();
            String route = a.popString();
            String name = a.popString();
            if (!loop) {
                setNpcRouteNoLoop(name, route);
            } else {
                playNpcRoute(name, route, a);
            }
        } else if (b.equals("setNpcMoveSpeed")) {
            int speedY = a.popInt();
            int speedX = a.popInt();
            MovingActor n = findNpc(a.popString());
            if (n != null) {
                n.setMoveSpeed(speedX, speedY);
            }
        } else if (b.equals("setNpcAction")) {
            int dir = a.popInt();
            String name = a.popString();
            playNpcAction(name, dir);
        } else if (b.equals("setNpcLook")) {
            int a1 = a.popInt();
            int a2 = a.popInt();
            playNpcEffect(a.popString(), a1, a2);
        } else if (b.equals("closeNpcLook")) {
            MovingActor n = findNpc(a.popString());
            n.clearEffect();
        } else if (b.equals("setNpcAlive")) {
            boolean active = a.popBoolean();
            BaseActor n = findNpc(a.popString());
            n.setActive(active);
        } else if (b.equals("setNpcSite")) {
            int y = a.popInt();
            int x = a.popInt();
            BaseActor n = findNpc(a.popString());
            n.setGridPos(x, y);
            n.setPixelPos(16 * x + 8, 16 * y + 16);
        } else if (b.equals("setFocusToSite")) {
            boolean loop = a.popBoolean();
            int y = a.popInt();
            int x = a.popInt();
            int pixelY = y * BaseActor.tileHeight;
            setCameraTarget(Math.max(x * BaseActor.tileWidth - GameCanvas.getScreenWidth() / 2, 0), Math.max(pixelY - GameCanvas.getScreenHeight() / 2, 0));
            if (loop) {
                focusScript = a;
                savedGameState = gameState;
                a.setRunning(false);
                setGameState(STATE_CAMERA_SITE);
            }
        } else if (b.equals("setFocusToNpc")) {
            boolean loop = a.popBoolean();
            String name = a.popString();
            MovingActor n = findNpc(name);
            if (n != null) {
                if (loop) {
                    focusScript = a;
                    savedGameState = gameState;
                    a.setRunning(false);
                }
                focusTarget = n;
                setGameState(STATE_FOCUS_TARGET);
            }
        } else if (b.equals("setFocusToPlayer")) {
            boolean loop = a.popBoolean();
            if (hero != null) {
                if (loop) {
                    focusScript = a;
                    savedGameState = gameState;
                    a.setRunning(false);
                }
                focusTarget = hero;
                setGameState(STATE_FOCUS_TARGET);
            }
        } else if (b.equals("setCameraMoveSpeed")) {
            // The Y speed is popped first, then the X speed.
            int speedY = a.popInt();
            cameraSpeedX = a.popInt();
            cameraSpeedY = speedY;
        } else if (b.equals("setState")) {
            int s = a.popInt();
            setGameState(s);
        } else if (b.equals("addNpc")) {
            int y = a.popInt();
            int x = a.popInt();
            String scriptName = a.popString();
            int type = a.popInt();
            // Adding a plain or patrol NPC pauses the calling script and records it as
            // pendingAction. Pixel position is set before grid position, the same order visit()
            // uses.
            if (type == TYPE_CHASER) {
                spawnChaser(a, scriptName, x, y);
            } else if (type == 0) {
                a.setRunning(false);
                MovingActor n = new MovingActor();
                n.pendingAction = a;
                n.scriptName = scriptName;
                n.setScriptHost(GameMain.loadScript(scriptName, n));
                n.setPixelPos(x * BaseActor.tileWidth + 8, y * BaseActor.tileHeight + 16);
                n.setGridPos(x, y);
                n.sendMessage("init", false);
                addNpc(n);
            } else if (type == TYPE_PATROL) {
                a.setRunning(false);
                PatrolActor n = new PatrolActor();
                n.pendingAction = a;
                n.scriptName = scriptName;
                n.setScriptHost(GameMain.loadScript(scriptName, n));
                n.setPixelPos(x * BaseActor.tileWidth + 8, y * BaseActor.tileHeight + 16);
                n.setGridPos(x, y);
                n.setChecker(this);
                n.sendMessage("init", false);
                addRouteNpc(n);
            }
        } else if (b.equals("resetNpc")) {
            // Always rebuilds with the hero included, even while flying.
            rebuildObjectListWithHero();
        } else if (b.equals("addScriptTile")) {
            int y = a.popInt();
            int x = a.popInt();
            String text = a.popString();
            TextEntry t = new TextEntry();
            t.setText(text);
            t.setPosition(x, y);
            addScriptTile(t);
        } else if (b.equals("deleteScriptTile")) {
            String text = a.popString();
            // Removes every script tile whose text equals the popped string.
            removeScriptTile(text);
        } else if (b.equals("hideEnemy")) {
            enemiesHidden = true;
        } else if (b.equals("showEnemy")) {
            enemiesHidden = false;
        } else if (b.equals("hideRouteNpc")) {
            int size = routeNpcs.size();
            for (int i = 0; i < size; i++) {
                ((PatrolActor) routeNpcs.elementAt(i)).setActive(false);
            }
        } else if (b.equals("showRouteNpc")) {
            int size = routeNpcs.size();
            for (int i = 0; i < size; i++) {
                ((PatrolActor) routeNpcs.elementAt(i)).setActive(true);
            }
        } else if (b.equals("deleteNpc")) {
            // Rebuilds allObjects so the removed NPC stops being painted and blocking, and leaves
            // the hero out while flying.
            String name = a.popString();
            MovingActor n = findNpc(name);
            if (n != null) {
                n.setActive(false);
                npcs.removeElement(n);
            }
            if (GameFlags.isFlying()) rebuildObjectList();else
                rebuildObjectListWithHero();
        } else if (b.equals("deleteEnemy")) {
            // Clears every enemy; this event pops no arguments.
            enemies.removeAllElements();
            if (GameFlags.isFlying()) rebuildObjectList();else
                rebuildObjectListWithHero();
        } else if (b.equals("showMapName")) {
            // Stored only; nothing shown here reads it.
            mapDisplayName = a.popString();
        } else if (b.equals("setMapCanFly")) {
            mapCanFly = a.popBoolean();
        }
    }

    /**
     * Labels are compared with ==, so only the same String object matches, not an equal copy.
     * Returns -1 when nothing matches.
     */
    public int findEnemyIndex(String label) {
        int size = enemies.size();
        for (int i = 0; i < size; i++) {
            if (((ChaserActor) enemies.elementAt(i)).getLabel() == label) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both branches add a new enemy. Only the first sets the patrol centre and home from the tile;
     * the second leaves them at ChaserActor's defaults. A calling script is parked in pendingAction,
     * as addNpc does, and the setActive(true) that follows resumes it.
     */
    public void spawnChaser(ScriptRunner host, String scriptName, int tileX, int tileY) {
        if (findEnemyIndex(scriptName) == -1) {
            ChaserActor e = new ChaserActor();
            e.patrolCenterX = (short) tileX;
            e.patrolCenterY = (short) tileY;
            e.homeX = (short) tileX;
            e.homeY = (short) tileY;
            // Spawn position uses the tile anchor: tile (4, 6) with 16-pixel tiles gives pixel
            // (72, 112), which is stored as spawnX and spawnY.
            e.setPixelPos(tileX * BaseActor.tileWidth + 8, tileY * BaseActor.tileHeight + 16);
            e.spawnX = (short) e.getX();
            e.spawnY = (short) e.getY();
            e.setLabel(scriptName);
            if (host != null) {
                host.setRunning(false);
                e.pendingAction = host;
            }
            e.scriptName = scriptName;
            e.setScriptHost(GameMain.loadScript(scriptName, e));
            e.sendMessage("init", false);
            e.setActive(true);
            e.setTarget(this);
            addEnemy(e);
        } else {
            ChaserActor e = new ChaserActor();
            e.scriptName = scriptName;
            e.setPixelPos(tileX * BaseActor.tileWidth + 8, tileY * BaseActor.tileHeight + 16);
            e.spawnX = (short) e.getX();
            e.spawnY = (short) e.getY();
            e.setLabel(scriptName);
            if (host != null) {
                host.setRunning(false);
                e.pendingAction = host;
            }
            e.setScriptHost(GameMain.loadScript(scriptName, e));
            e.sendMessage("init", false);
            e.setActive(true);
            e.setTarget(this);
            addEnemy(e);
        }
    }

    /**
     * Attaches the shared face animation to the named NPC, starting at the given frame. The Y
     * offset is 32 minus the sprite height, so a 48-pixel sprite gets -16 and the effect moves up
     * to match. An unknown name does nothing.
     */
    public void playNpcEffect(String name, int playCount, int frame) {
        BaseActor n = findNpc(name);
        if (n != null) {
            String pic = "/syspic/npcface.png";
            String sprite = "/syspic/npcface.sprite";
            String[] resources = new String[2];
            resources[0] = pic;
            resources[1] = sprite;
            byte[][] data = new byte[2][];
            byte[][] r = ResourceIndex.loadBatch(resources);
            if (r != null) {
                data = r;
            }
            ScriptPlayer e = new ScriptPlayer();
            // resources[0] is the image and resources[1] the sprite, so data[1] and data[0] line
            // up with the sprite and image arguments.
            e.loadAt(sprite, pic, data[1], data[0], 0, 0);
            e.seekFrame(frame);
            e.start(playCount);
            n.setEffect(e);
            int offsetY = 0;
            if (n.sprite != null) {
                offsetY = 32 - n.sprite.getHeight();
            }
            n.setEffectOffset(0, offsetY);
        }
    }

    /**
     * Same as playNpcEffect, applied to the hero. The offset is computed before the effect is
     * attached, and stays 0 when the hero has no sprite.
     */
    public void showHeroEffect(int playCount, int frame) {
        String pic = "/syspic/npcface.png";
        String sprite = "/syspic/npcface.sprite";
        String[] resources = new String[2];
        resources[0] = pic;
        resources[1] = sprite;
        byte[][] data = new byte[2][];
        byte[][] r = ResourceIndex.loadBatch(resources);
        if (r != null) {
            data = r;
        }
        ScriptPlayer effect = new ScriptPlayer();
        effect.loadAt(sprite, pic, data[1], data[0], 0, 0);
        effect.seekFrame(frame);
        effect.start(playCount);
        int offsetY = 0;
        if (hero.sprite != null) {
            offsetY = 32 - hero.sprite.getHeight();
        }
        hero.setEffect(effect);
        hero.setEffectOffset(0, offsetY);
    }

    public void playNpcAction(String name, int action) {
        BaseActor n = findNpc(name);
        if (n != null) {
            n.playAction(action);
        }
    }

    /**
     * Sets the route and turns off looping; the calling script keeps running.
     */
    public void setNpcRouteNoLoop(String name, String route) {
        MovingActor n = findNpc(name);
        if (n != null) {
            n.setRoute(route);
            n.setRouteLoop(false);
        }
    }

    /**
     * Sets a looping route, hands the script to the NPC as its command source and pauses it. An
     * unknown name leaves the script running.
     */
    public void playNpcRoute(String name, String route, ScriptRunner script) {
        MovingActor n = findNpc(name);
        if (n != null) {
            n.setRoute(route);
            n.setRouteLoop(true);
            n.setCommandSource(script);
            script.setRunning(false);
        }
    }

    /**
     * Searches only plain NPCs and returns the first whose name matches with equals, or null if
     * none does.
     */
    public MovingActor findNpc(String name) {
        int size = npcs.size();
        for (int i = 0; i < size; i++) {
            MovingActor n = (MovingActor) npcs.elementAt(i);
            if (n.getName().equals(name)) {
                return n;
            }
        }
        return null;
    }

    public void release() {
    }

    public void addScriptTile(TextEntry t) {
        scriptTiles.addElement(t);
    }

    /**
     * Returns the text of the first script tile at (x, y), or null if there is none.
     */
    public String getScriptTextAt(int x, int y) {
        int size = scriptTiles.size();
        for (int i = 0; i < size; i++) {
            TextEntry t = (TextEntry) scriptTiles.elementAt(i);
            if (t.getX() == x && t.getY() == y) {
                return t.getText();
            }
        }
        return null;
    }

    /**
     * Runs every entry on the tile, not just the first. Each script is loaded once and cached in
     * the entry's screen field. The size is re-read on each pass, so entries a script adds or
     * removes during the loop change how far it goes.
     */
    public void triggerScriptTileAt(int x, int y) {
        for (int i = 0; i < scriptTiles.size(); i++) {
            TextEntry t = (TextEntry) scriptTiles.elementAt(i);
            if (t.getX() == x && t.getY() == y) {
                playerState = STATE_RUN;
                gameState = STATE_SCRIPT;
                hero.updateFacing();
                if (t.screen == null) {
                    t.screen = GameMain.loadScriptTrimmed(t.getText(), t);
                }
                t.screen.restoreAndInvoke("main");
            }
        }
    }

    public void removeScriptTile(String s) {
        // Walks backwards so removing an element does not shift unvisited entries, and repeated
        // texts are all removed.
        int i = scriptTiles.size() - 1;
        while (i >= 0) {
            TextEntry t = (TextEntry) scriptTiles.elementAt(i);
            if (t.getText().equals(s)) {
                scriptTiles.removeElementAt(i);
            }

            i--;
        }
    }

    public void addEnemy(ChaserActor e) {
        enemies.addElement(e);
    }

    /**
     * Empties the lists but leaves allObjects as it is; releaseAll also drops the snapshot.
     */
    public void clearAllEntities() {
        npcs.removeAllElements();
        controlledActors.removeAllElements();
        mapObjects.removeAllElements();
        routeNpcs.removeAllElements();
        scriptTiles.removeAllElements();
        enemies.removeAllElements();
    }

    /**
     * Releases the sprite of every sorted actor except the hero, who is kept for the next map,
     * then frees the tile map.
     */
    public void releaseAll() {
        clearAllEntities();
        if (allObjects != null) {
            int len = allObjects.length;
            for (int i = 0; i < len; i++) {
                if (allObjects[i] != hero) {
                    allObjects[i].releaseSprite();
                }
            }
            allObjects = null;
        }
        allObjects = null;
        tileMap.release();
    }

    /**
     * Checks allObjects whether each actor is active or not. The hero counts only while on foot,
     * because the flying rebuild leaves him out.
     */
    @Override
    public boolean isCellFree(int x, int y) {
        int len = allObjects.length;
        for (int i = 0; i < len; i++) {
            if (allObjects[i].getGridX() == x && allObjects[i].getGridY() == y) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports 0 when there is no hero; getPlayerY does the same.
     */
    @Override
    public int getPlayerX() {
        if (hero != null) {
            return hero.getGridX();
        }
        return 0;
    }

    @Override
    public int getPlayerY() {
        if (hero != null) {
            return hero.getGridY();
        }
        return 0;
    }

    /**
     * Requests pn's data first and p's second. data[0], the pn bytes, goes in the fourth DataPair
     * argument, and data[1], the p bytes, in the third. If the archive cannot be opened, both stay
     * null.
     */
    public static DataPair loadSpriteData(String p, String pn) {
        byte[] p0 = null;
        byte[] pn0 = null;
        String[] resources = new String[2];
        resources[0] = pn;
        resources[1] = p;
        try {
            ResourceIndex rs = ResourceIndex.open(ResourceIndex.archivePath);
            byte[][] data = new byte[2][0];
            if (rs != null) {
                byte[][] r = rs.readBatch(resources);
                if (r != null) {
                    data = r;
                }
                p0 = data[0];
                pn0 = data[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new DataPair(p, pn, pn0, p0);
    }

    /**
     * Reports the hero as inactive while flying.
     */
    @Override
    public boolean isPlayerActive() {
        return !GameFlags.isFlying();
    }

    /**
     * Clears the sprite cache, reloads the current map by name, and only then clears unloaded.
     */
    public void resumeMap() {
        DataPair.clearCache();
        setMapName(mapName);
        unloaded = false;
    }

    /**
     * Sets unloaded before releasing the tile map and clearing the sprite cache; resumeMap
     * reverses this.
     */
    public void pauseMap() {
        unloaded = true;
        tileMap.release();
        DataPair.clearCache();
    }

    /**
     * Lists each chaser script name once, in first-seen order. For example, chasers a, b, a give
     * {a, b}.
     */
    public String[] getEnemyNames() {
        Vector names = new Vector();
        for (int i = 0; i < enemies.size(); i++) {
            ChaserActor e = (ChaserActor) enemies.elementAt(i);
            boolean exists = false;
            for (int j = 0; j < names.size(); j++) {
                if (names.elementAt(j).equals(e.scriptName)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                names.addElement(e.scriptName);
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }
}
