package game.actor;

import RenroNex.DebugLog;
import script.ScriptRunner;

/**
 * Actor that loops through grid waypoints one tile at a time, checking every step with a
 * PassableChecker. setState and getState are overridden to use routeState instead of BaseActor's
 * state.
 */
public class PatrolActor extends MovingActor {

    /**
     * Waypoints as {column, row}; after the last one the index wraps back to the first.
     */
    public int[][] route;
    public static final int STATE_ROUTE_MOVE = 1;
    public static final int STATE_ROUTE_IDLE = 2;
    public static final int STATE_ROUTE_PATROL = 3;
    /**
     * Starts at 0, which matches no case, so the actor stands until beginCycleRoute or setState
     * gives it a state.
     */
    public int routeState;
    public int waypointIndex;
    /**
     * Action stored by saveAction and replayed by returnRoute before the patrol resumes.
     */
    public int savedAction;
    protected PassableChecker checker;

    public void saveAction() {
        savedAction = getAction();
    }

    public void restoreAction() {
        playAction(savedAction);
    }

    public void setChecker(PassableChecker checker) {
        this.checker = checker;
    }

    public void setState(int state) {
        this.routeState = state;
    }

    public int getState() {
        return routeState;
    }

    public void setCycleRoute(int[][] route) {
        this.route = route;
    }

    public void updateSprite() {
        if (!isActive()) {
            return;
        }
        // No null check here, so a sprite must be loaded before the actor is made active.
        sprite.update();
        // A route from the inherited setRoute is walked first, and the patrol goes on after it.
        if (moving) {
            stepRoute();
            return;
        }
        switch (routeState) {
            case STATE_ROUTE_MOVE:
                stepCycleRoute();
                break;
            case STATE_ROUTE_IDLE: // 等待期
                // Does nothing, so STATE_ROUTE_IDLE holds the actor in place until a script
                // changes the state.
                idleRoute();
                break;
            case STATE_ROUTE_PATROL: // 按路线巡逻
                walkCycleRoute();
                break;
        }
    }

    public void stepCycleRoute() {
        if (isAtTarget()) {
            // 移动下一位置
            setState(STATE_ROUTE_PATROL);
            resetMoveAccum();
            walkCycleRoute();
        } else { // 未到达位置
            // move
            accumulateMove();
            moveTowardTarget();
        }
    }

    public void idleRoute() // 巡逻等待
    {
    }

    public void walkCycleRoute() // 轮训
    {
        if (waypointIndex > route.length - 1) {
            waypointIndex = 0;
        }
        // Columns are matched before rows. A blocked cell leaves the state at PATROL, so the same
        // step is tried next tick. From (2,2) toward waypoint (4,3), the actor steps right to
        // (3,2) and (4,2), then down to (4,3).
        if (getGridX() < route[waypointIndex][0]) {
            if (checker.isCellFree(getGridX() + 1, getGridY())) {
                setGridPos(getGridX() + 1, getGridY());
                setTargetTile(//
                        getGridX() * BaseActor.tileWidth + 8,//
                        getGridY() * BaseActor.tileHeight + 16);
                playAction(BaseActor.ACTION_RIGHT);
                setState(STATE_ROUTE_MOVE);
            }
        } else if (getGridX() > route[waypointIndex][0]) {
            if (checker.isCellFree(getGridX() - 1, getGridY())) {
                setGridPos(getGridX() - 1, getGridY());
                setTargetTile(//
                        getGridX() * BaseActor.tileWidth + 8,//
                        getGridY() * BaseActor.tileHeight + 16);
                playAction(BaseActor.ACTION_LEFT);
                setState(STATE_ROUTE_MOVE);
            }
        } else if (getGridY() < route[waypointIndex][1]) {
            if (checker.isCellFree(getGridX(), getGridY() + 1)) {
                setGridPos(getGridX(), getGridY() + 1);
                setTargetTile(//
                        getGridX() * BaseActor.tileWidth + 8,//
                        getGridY() * BaseActor.tileHeight + 16);
                playAction(BaseActor.ACTION_DOWN);
                setState(STATE_ROUTE_MOVE);
            }
        } else if (getGridY() > route[waypointIndex][1]) {
            if (checker.isCellFree(getGridX(), getGridY() - 1)) {
                setGridPos(getGridX(), getGridY() - 1);
                setTargetTile(//
                        getGridX() * BaseActor.tileWidth + 8,//
                        getGridY() * BaseActor.tileHeight + 16);
                playAction(BaseActor.ACTION_UP);
                setState(STATE_ROUTE_MOVE);
            }
        } else // 到达该点
        {
            // 继续步骤
            waypointIndex += 1;
            // Recursing at once starts toward the next waypoint in the same tick.
            walkCycleRoute();
        }
    }

    public void onEvent(ScriptRunner scriptCommand, String name) {
        DebugLog.logMessage("ROute:" + name);
        super.onEvent(scriptCommand, name);
        if (name.equals("setCycleRoute"))
        {
            // The count is popped first, then the pairs from last to first, row before column.
            // With arguments (3,4), (7,4) and count 2, route[0] is {3,4} and route[1] is {7,4}. A
            // count below 2 keeps the old route.
            int length = scriptCommand.popInt();
            if (length < 2) {
                DebugLog.logMessage("路线设置长度错误 " + length);
                return;
            }
            route = new int[length][2];
            for (int i = length - 1; i > -1; i--) // 反向解析
            {
                route[i][1] = scriptCommand.popInt();
                route[i][0] = scriptCommand.popInt();
            }
        } else if (name.equals("beginCycleRoute"))
        {
            waypointIndex = 0;
            setState(STATE_ROUTE_PATROL);
        } else if (name.equals("returnRoute"))
        {
            // STATE_ROUTE_MOVE finishes the step to the existing target before walkCycleRoute
            // chooses the next one.
            restoreAction();
            setState(STATE_ROUTE_MOVE);


        }
    }
}
