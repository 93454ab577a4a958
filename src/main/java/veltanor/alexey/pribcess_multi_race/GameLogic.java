package veltanor.alexey.pribcess_multi_race;

/**
 * One step of a level, run by GameLevel.update() on each timer tick.
 */
public interface GameLogic {
    /**
     * One call is one fixed step; speeds are per tick, not per second.
     */
    void update();
}
