/*
 * Runs MovingActor's update, then hands itself to the StepListener each tick while active.
 */
package game.actor;

public class ControlledActor extends MovingActor {

    private StepListener listener;

    // 绑定一个监听器
    public void setListener(StepListener listener) {
        this.listener = listener;
    }

    public void updateSprite() {
        if (!active) {
            return;
        }
        // 父类动画更新
        super.updateSprite();
        // The listener must be set before the actor is activated.
        listener.onStep(this);
    }
}
