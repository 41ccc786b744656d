/*
 * Callback a gauge uses to tell its owner it has finished (EVENT_HIDE).
 */
package game.gauge;

public interface EventListener {
    public static final int EVENT_HIDE = 1;

    void onEvent(int event);
}
