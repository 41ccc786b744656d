/*
 * A MovingActor subclass adding no fields or behavior of its own.
 */
package app.ui;

import game.actor.MovingActor;

public class Hero extends MovingActor {
  public Hero() {
  }

}
