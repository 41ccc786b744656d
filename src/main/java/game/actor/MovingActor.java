/*
 * Moves an actor along a route of direction-and-count pairs such as "R3D2", in fixed-point steps,
 * and drags a chain of followers behind it. setRoute parses the first pair. Each updateSprite call
 * then runs stepRoute: it adds the speeds to the accumulators, turns whole thousandths into pixels
 * toward targetX/targetY, and parses the next pair on arrival. The accumulate, move, reset and
 * facing calls each recurse into follower, so every link moves in the same tick. A looping route
 * set from a script pauses that script until the route ends.
 */
package game.actor;

import RenroNex.DebugLog;
import RenroNex.GameGraphics;
import script.ScriptRunner;

public class MovingActor extends ScriptedActor {

    /**
     * Thousandths of a pixel per tick; the default 4000 is 4 px per tick.
     */
    protected short speedX = 4000;

    protected short speedY = 4000;

    public MovingActor follower;

    /**
     * Sub-pixel remainder carried between ticks. It is a short, so speed plus a remainder of up to
     * 1000 must stay below 32768.
     */
    protected short accumX;

    protected short accumY;

    protected short targetX;

    protected short targetY;

    protected short routeIndex;

    /**
     * Pairs of a letter L, U, R or D and a single-digit count, so the array length must be even.
     */
    protected char[] routeSteps;

    /**
     * Set when a script started the route with loop and is waiting for it; notifyRouteDone resumes
     * that script and clears the flag.
     */
    protected boolean routeLoop;

    protected ScriptRunner commandSource;

    public static final short STEP_UNIT = 1000; // 取整数

    public boolean moving;

    public void setCommandSource(ScriptRunner scriptCommand) {
        this.commandSource = scriptCommand;
    }

    public void setRouteLoop(boolean loop) {
        this.routeLoop = loop;
    }

    public MovingActor() {
    }

    /**
     * 移动完整后调用此函数 以立即更新朝向
     */
    public void updateFacing() {
        // Swaps walking actions 4–7 for actions 0–3 of the same direction. Mixing else-if and
        // separate ifs does no harm, because each replacement is below 4.
        if (getAction() == ACTION_DOWN) {
            playAction(BaseActor.STATE_STAND);
        } else if (getAction() == ACTION_UP) {
            playAction(BaseActor.STATE_RETURN);
        }
        if (getAction() == ACTION_LEFT) {
            playAction(BaseActor.STATE_WALK);
        }
        if (getAction() == ACTION_RIGHT) {
            playAction(BaseActor.STATE_WAIT);
        }
        if (follower != null) {
            follower.updateFacing();
        }
    }

    public MovingActor(String primaryName, String secondaryName, byte[] definition, byte[] image) {
        super(primaryName, secondaryName, definition, image);
    }

    /**
     * 重置移动累计数值
     */
    public void resetMoveAccum() {
        // 移动累计清零
        accumX = 0;
        accumY = 0;
        if (follower != null) {
            follower.resetMoveAccum();
        }
    }

    public void setMoveSpeed(int speedX, int speedY) {
        this.speedX = (short) speedX;
        this.speedY = (short) speedY;
    }

    public int getSpeedX() {
        return speedX;
    }

    public int getSpeedY() {
        return speedY;
    }

    public void setFollower(MovingActor follower) {
        this.follower = follower;
        // Speed is copied only here, so a later setMoveSpeed on the leader does not reach the
        // follower.
        follower.setMoveSpeed(getSpeedX(), getSpeedY());
    }

    public void moveFollowerTo(int col, int row) {
        if (follower != null) {
            // The tail moves first, using each follower's own old cell. In a chain A→B→C, C takes
            // B's cell and B then takes the given cell, so no cell is read after it is
            // overwritten.
            follower.moveFollowerTo(follower.getGridX(), follower.getGridY());
            follower.setGridPos(col, row);
        }
    }

    public void alignFollower(int x, int y) {
        if (follower != null) {
            // Same tail-first order, in pixels. The follower then faces toward (x, y), with the
            // horizontal direction winning, aims its target there and takes the leader's current
            // cell.
            follower.alignFollower(follower.getX(), follower.getY());
            if (x < follower.getX()) {
                follower.playAction(ACTION_LEFT);
            } else if (x > follower.getX()) {
                follower.playAction(ACTION_RIGHT);
            } else {
                if (y < follower.getY()) {
                    follower.playAction(ACTION_UP);
                } else if (y > follower.getY()) {
                    follower.playAction(ACTION_DOWN);
                }
            }
            follower.resetMoveAccum();
            follower.setTargetTile(x, y);
            follower.setGridPos(getGridX(), getGridY());
        }
    }

    /**
     * 同步一次图像位置
     */
    public void syncFollower() {
        if (follower != null) {
            follower.setGridPos(getGridX(), getGridY());
            follower.setPixelPos(getX(), getY());
            // Target equals position, so isAtTarget is true at once.
            follower.setTargetTile(getX(), getY());
            follower.syncFollower();
        }
    }

    public void setTargetTile(int x, int y) {
        this.targetX = (short) x;
        this.targetY = (short) y;
    }

    public int getTargetX() {
        return targetX;
    }

    public int getTargetY() {
        return targetY;
    }

    public void updateSprite() {
        super.updateSprite();
        // ScriptedActor's inactive check only skips the sprite update, so the route and the
        // follower still advance while inactive.
        if (moving) {
            stepRoute();
        }
        if (follower != null) {
            follower.updateSprite();
        }
    }

    public boolean isMoving() {
        return moving;
    }

    public void stepRoute() {
        // 当前 目标位置 判断当前是否到达位置
        if (isAtTarget()) {
            // 移动下一位置
            advanceRoute();
        } else { // 未到达位置
            // move
            accumulateMove();
            moveTowardTarget();
        }

    }

    public void advanceRoute() {
        // Past the last pair, the route stops, the facing action replaces the walk and any paused
        // script resumes. Otherwise the next pair is parsed and moved on in the same tick, so no
        // tick is spent standing between pairs.
        if (routeIndex > routeSteps.length - 1) {
            moving = false;
            this.updateFacing();
            notifyRouteDone();
        } else {
            parseNextStep();
            accumulateMove();
            moveTowardTarget();
        }
    }

    public void notifyRouteDone() {
        if (routeLoop) {
            commandSource.setRunning(true);
            routeLoop = false;
        }
    }

    /**
     * 累积一次移动距离
     */
    public void accumulateMove() {
        accumX += getSpeedX();
        accumY += getSpeedY();
        if (follower != null) {
            follower.accumulateMove();
        }
    }

    /**
     * 是否移动到了指定的位置
     */
    public boolean isAtTarget() {
        if (getX() == targetX && getY() == targetY) {
            return true;
        }
        return false;
    }

    /**
     * 累积更新一次累积移动
     */
    public void moveTowardTarget() {
        if (getX() != targetX) {
            moveX();
        }
        if (getY() != targetY) {
            moveY();
        }
        if (follower != null) {
            follower.moveTowardTarget();
        }
    }

    public void moveX() {
        // Strictly greater: at speed 1000 the first tick moves nothing and the second moves 2 px.
        // At 1500 the ticks move 1 then 2 px, leaving remainders 500 then 0. The clamp keeps x
        // from passing the target.
        if (accumX > STEP_UNIT) { // 累积值大于单位值
            if (getX() > getTargetX()) {
                x -= (accumX / STEP_UNIT);
                accumX %= STEP_UNIT;
                x = (short) Math.max(getTargetX(), x);
            } else {
                x += (accumX / STEP_UNIT);
                accumX %= STEP_UNIT;
                x = (short) Math.min(getTargetX(), x);
            }
        }
    }

    public void moveY() {
        if (accumY > STEP_UNIT) {
            if (getY() > getTargetY()) {
                y -= (accumY / STEP_UNIT); // 超出步长
                accumY %= STEP_UNIT;
                y = (short) Math.max(getTargetY(), y);
            } else {
                y += (accumY / STEP_UNIT); // 超出步长
                accumY %= STEP_UNIT;
                y = (short) Math.min(getTargetY(), y);
            }
        }
    }

    public void paintSprite(GameGraphics g, int xGap, int yGap) {
        super.paintSprite(g, xGap, yGap);
        if (follower != null) {
        }
    }

    // 设置一个路径路径
    public void setRoute(String steps) {
        routeSteps = steps.toCharArray();
        routeIndex = 0;
        moving = true;
        parseNextStep();
    }

    // 解析路径步骤
    public void parseNextStep() {
        // Snaps the anchor to the current cell, shifts the cell by the count and sets the target
        // that many tiles away. From cell (2,5), "R3" gives anchor (40,96), cell (5,5) and target
        // (88,96).
        int value = routeSteps[routeIndex + 1] - '0';
        switch (routeSteps[routeIndex]) {
            case 'L':
                playAction(ACTION_LEFT);
                setPixelPos(tileWidth * getGridX() + tileWidth / 2, tileHeight * getGridY() + tileHeight); // 底部
                setGridPos(getGridX() - value, getGridY());
                setTargetTile(getX() - value * tileWidth, getY());
                break;
            case 'U':
                playAction(ACTION_UP);
                setPixelPos(tileWidth * getGridX() + tileWidth / 2, tileHeight * getGridY() + tileHeight); // 底部
                setGridPos(getGridX(), getGridY() - value);
                setTargetTile(getX(), getY() - value * tileHeight);
                break;
            case 'R':
                playAction(ACTION_RIGHT);
                setPixelPos(tileWidth * getGridX() + tileWidth / 2, tileHeight * getGridY() + tileHeight); // 底部
                setGridPos(getGridX() + value, getGridY());
                setTargetTile(getX() + value * tileWidth, getY());
                break;
            case 'D':
                playAction(ACTION_DOWN);
                setPixelPos(tileWidth * getGridX() + tileWidth / 2, tileHeight * getGridY() + tileHeight); // 底部
                setGridPos(getGridX(), getGridY() + value);
                setTargetTile(getX(), getY() + value * tileHeight);
                break;
            default:
                DebugLog.logMessage("toSetTarget() 出现了 无法解释的 方向 " + routeSteps[routeIndex]);
        }
        routeIndex += 2;
        resetMoveAccum();
    }

    public void onEvent(ScriptRunner scriptCommand, String name) {
        super.onEvent(scriptCommand, name);
        if (name.equals("setMoveSpeed"))
        {
            // Popped in reverse of the script's argument order: y first, then x.
            int sy = scriptCommand.popInt();
            int sx = scriptCommand.popInt();
            setMoveSpeed(sx, sy);
        } else if (name.equals("setRoute"))
        {
            boolean loop = scriptCommand.popBoolean();
            String routeMessage = scriptCommand.popString();
            setRoute(routeMessage);
            setRouteLoop(loop);
            // Only a looping route pauses the script; with a plain route the script keeps running.
            if (loop) {
                // 路线走完前暂停脚本
                setCommandSource(scriptCommand);
                scriptCommand.setRunning(false);
            }
        }
    }
}
