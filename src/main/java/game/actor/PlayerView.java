/*
 * Gives ChaserActor the player's cell, activity flag and map passability.
 */
package game.actor;

public interface PlayerView {
    int getPlayerX();

    int getPlayerY();

    boolean isPlayerActive();

    boolean isPassable(int x, int y);
}
