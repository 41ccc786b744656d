/*
 * Callback that ControlledActor invokes with itself after each active update.
 */
package game.actor;

public interface StepListener {
    void onStep(ControlledActor actor);
}
