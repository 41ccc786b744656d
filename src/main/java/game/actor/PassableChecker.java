/*
 * Answers whether a grid cell can be entered; PatrolActor asks before every step.
 */
package game.actor;

public interface PassableChecker {
    boolean isCellFree(int x, int y);
}
