/*
 * An enemy that steps one grid tile at a time toward a nearby player, and otherwise drifts
 * randomly inside a 3×3 box around its patrol centre. updateSprite runs a small state machine.
 * IDLE_SEARCH picks a step and switches to RETURN_HOME, which slides the pixel position to that
 * step's target and switches back. WAIT_RESET counts ticks, then puts the actor back at its spawn
 * point. homeX and homeY hold the current grid cell, and the PlayerView given to setTarget
 * supplies the player's cell and passability; without one the actor stands still.
 */
package game.actor;

import RenroNex.GameUtils;
import script.ScriptRunner;

public class ChaserActor extends MovingActor {
    /**
     * Current grid column of the actor, not a fixed home. It changes when a step begins, so the
     * chase range is measured from the cell being moved into.
     */
    public short homeX;

    public short homeY;
    /**
     * Pixel position restored by waitAndReset.
     */
    public short spawnX;
    public short spawnY;
    /**
     * Centre of the wander box. Wandering is tried only while homeX and homeY are within one cell
     * of it.
     */
    public short patrolCenterX;
    public short patrolCenterY;
    /**
     * Wander rate: a step is tried only when the random roll is not above this value, so a larger
     * value makes wandering more frequent.
     */
    public short aggroChance = 10;

    public static final byte STATE_IDLE_SEARCH = 0;
    public static final byte STATE_CHASE_DONE = 1;
    public static final byte STATE_RETURN_HOME = 2;
    public static final byte STATE_WAIT_RESET = 3;

    public String fightScript;
    public ScriptRunner fightRunner;

    public static final byte ACTION_DEAD = 22;
    public static final byte ACTION_STAND = 4;
    // 0下 1左 2上 3右
    public byte facing = 1;
    /**
     * Pixels per tick while chasing, because returnHome moves by the speed directly. At 4 a 16 px
     * tile takes 4 ticks; wandering uses 1 and takes 16.
     */
    public byte stepDelay = 4;
    private String label;
    private PlayerView target;
    private short waitTicks;
    /**
     * Ticks counted by waitAndReset; the reset happens on tick 401.
     */
    private short waitLimit = 400;

    public void setTarget(PlayerView target) {
        this.target = target;
    }

    public PlayerView getTarget() {
        return target;
    }

    public void updateSprite() {
        if (sprite != null) {
            sprite.update();
        }
        // A state outside 0–3, such as the 22 set by toDead, matches no case, so only the sprite
        // animates.
        switch (state) {
            case STATE_IDLE_SEARCH:
                if (isActive()) {
                    chasePlayer();
                }
                break;
            case STATE_CHASE_DONE:
                // do nothing
                break;
            case STATE_RETURN_HOME:
                if (isActive()) {
                    returnHome();
                }
                break;
            case STATE_WAIT_RESET:
                // Unlike the other states this runs while inactive, which is how a resting actor
                // comes back.
                waitAndReset();
                break;
        }
    }

    public boolean canMoveTo(int x, int y) {
        if (target.isPassable(x, y)) {
            return true;
        }
        return false;
    }

    public void chasePlayer() {
        if (target == null) {
            return;
        }
        // 玩家在 3 格范围内时追逐
        if (target.isPlayerActive() //
                && target.getPlayerX() >= homeX - 3 && target.getPlayerX() <= homeX + 3//
                && target.getPlayerY() >= homeY - 3 && target.getPlayerY() <= homeY + 3) {
            // Columns are closed first, and rows are compared only once the columns match. With
            // the actor at (5,5) and the player at (7,4), it steps right to (6,5) with target
            // pixel (104,96). A blocked cell leaves the state at IDLE_SEARCH, so the step is tried
            // again next tick.
            if (target.getPlayerX() > homeX) {
                if (canMoveTo(homeX + 1, homeY)) {
                    playAction(BaseActor.ACTION_RIGHT);
                    homeX += 1;
                    setTargetTile(homeX * BaseActor.tileWidth + 8, homeY * BaseActor.tileHeight + 16);
                    setMoveSpeed(stepDelay, stepDelay);
                    setState(STATE_RETURN_HOME);
                }
            } else if (target.getPlayerX() < homeX) {
                if (canMoveTo(homeX - 1, homeY)) {
                    playAction(BaseActor.ACTION_LEFT);
                    homeX -= 1;

                    setTargetTile(homeX * BaseActor.tileWidth + 8, homeY * BaseActor.tileHeight + 16);
                    setMoveSpeed(stepDelay, stepDelay);
                    setState(STATE_RETURN_HOME);
                }
            } else {
                if (target.getPlayerY() > homeY) {
                    if (canMoveTo(homeX, homeY + 1)) {
                        playAction(BaseActor.ACTION_DOWN);
                        homeY += 1;

                        setTargetTile(homeX * BaseActor.tileWidth + 8, homeY * BaseActor.tileHeight + 16);
                        setMoveSpeed(stepDelay, stepDelay);
                        setState(STATE_RETURN_HOME);
                    }
                } else if (target.getPlayerY() < homeY) {
                    if (canMoveTo(homeX, homeY - 1)) {
                        playAction(BaseActor.ACTION_UP);
                        homeY -= 1;
                        setTargetTile(homeX * BaseActor.tileWidth + 8, homeY * BaseActor.tileHeight + 16);
                        setMoveSpeed(stepDelay, stepDelay);
                        setState(STATE_RETURN_HOME);
                    }
                }
            }
        } else {
            // 在巡逻区域内随机走动
            if (homeX < patrolCenterX + 2
                    //
                    && homeX > patrolCenterX - 2
                    //
                    && homeY > patrolCenterY - 2 //
                    && homeY < patrolCenterY + 2) //
            {
                // Reached only inside the box, columns and rows from centre-1 to centre+1. Outside
                // it nothing happens, so an actor left there by a chase waits until the player is
                // in range again.
                if (GameUtils.nextRange(0, 100) > aggroChance) {
                    return;
                }
                int dir = GameUtils.nextRange(0, 3);
                switch (dir) {
                    case 0:
                        // The facing action plays whenever the cell is passable, even if the box
                        // edge then refuses the step, so the actor may turn without moving.
                        if (canMoveTo(homeX, homeY + 1)) {
                            playAction(BaseActor.ACTION_DOWN);
                            if (homeY + 1 < patrolCenterY + 2) {
                                homeY += 1;
                                setTargetTile(homeX * BaseActor.tileWidth + 8, homeY * BaseActor.tileHeight + 16);
                                setMoveSpeed(1, 1);
                                setState(STATE_RETURN_HOME);
                            }
                        }
                        break;
                    case 1:
                        if (canMoveTo(homeX - 1, homeY)) {
                            playAction(BaseActor.ACTION_LEFT);
                            if (homeX - 1 > patrolCenterX - 2) {
                                homeX -= 1;
                                setTargetTile(homeX * BaseActor.tileWidth + 8, homeY * BaseActor.tileHeight + 16);
                                setMoveSpeed(1, 1);
                                setState(STATE_RETURN_HOME);
                            }
                        }
                        break;
                    case 2:
                        if (canMoveTo(homeX, homeY - 1)) {
                            playAction(BaseActor.ACTION_UP);
                            if (homeY - 1 > patrolCenterY - 2) {
                                homeY -= 1;
                                setTargetTile(homeX * BaseActor.tileWidth + 8, homeY * BaseActor.tileHeight + 16);
                                setMoveSpeed(1, 1);
                                setState(STATE_RETURN_HOME);
                            }
                        }
                        break;
                    case 3:
                        if (canMoveTo(homeX + 1, homeY)) {
                            playAction(BaseActor.ACTION_RIGHT);
                            if (homeX + 1 < patrolCenterX + 2) {
                                homeX += 1;
                                setTargetTile(homeX * BaseActor.tileWidth + 8, homeY * BaseActor.tileHeight + 16);
                                setMoveSpeed(1, 1);
                                setState(STATE_RETURN_HOME);
                            }
                        }
                        break;
                }
            }
        }
    }

    public void startRest() {
        // Zeroing the counter makes each rest last the full waitLimit ticks.
        setState(STATE_WAIT_RESET);
        waitTicks = 0;
    }

    public void setTargetTile2(int x, int y) {
        setTargetTile(x, y);
    }

    public void returnHome() {
        // Both axes move in the same tick, each by its own speed and clamped to the target, so no
        // step overshoots. Arrival is noticed only on the following tick.
        if (getX() == getTargetX() && getY() == getTargetY()) {
            // 回家
            setState(STATE_IDLE_SEARCH);
        } else {
            if (getX() > getTargetX()) {
                setPixelPos(Math.max(getX() - getSpeedX(), getTargetX()), getY());
            } else if (getX() < getTargetX()) {
                setPixelPos(Math.min(getX() + getSpeedX(), getTargetX()), getY());
            }
            if (getY() < getTargetY()) {
                setPixelPos(getX(), Math.min(getY() + getSpeedY(), getTargetY()));
            } else if (getY() > getTargetY()) {
                setPixelPos(getX(), Math.max(getY() - getSpeedY(), getTargetY()));
            }
        }
    }

    public void waitAndReset() {
        waitTicks++;
        // setActive here is ScriptedActor's final version, so reviving also resumes any
        // pendingAction runner.
        if (waitTicks > waitLimit) {
            setActive(true);
            homeX = patrolCenterX;
            homeY = patrolCenterY;
            setPixelPos(spawnX, spawnY);
            setState(STATE_IDLE_SEARCH);
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void onEvent(ScriptRunner scriptCommand, String name) {
        // Parent handlers run first, so the MovingActor and ScriptedActor commands also work on
        // this actor.
        super.onEvent(scriptCommand, name);
        if (name.equals("setMoveRect"))
        {
            // 读取并丢弃四个参数
            scriptCommand.popInt();
            scriptCommand.popInt();
            scriptCommand.popInt();
            scriptCommand.popInt();

        } else if (name.equals("toDead")) {
            setState(ACTION_DEAD);
        } else if (name.equals("setFightScript")) {
            fightScript = scriptCommand.popString();
        }
    }
}
