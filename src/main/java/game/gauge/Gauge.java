/*
 * Base for transition gauges: it keeps the owner to tell of completion, and subclasses supply the
 * per-frame update and draw.
 */
package game.gauge;

import RenroNex.GameGraphics;

public abstract class Gauge {
    protected EventListener owner;

    public final void setOwner(EventListener eventListener) {
        owner = eventListener;
    }

    public abstract void update();

    public abstract void draw(GameGraphics gameGraphics);
}
