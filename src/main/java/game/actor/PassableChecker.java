package game.actor;

/**
 * Grid-cell walkability test that PatrolActor makes before every one-tile step.
 */
public interface PassableChecker {
    boolean isPassable2(int x, int y);
}
