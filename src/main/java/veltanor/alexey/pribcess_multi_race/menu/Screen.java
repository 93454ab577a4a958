package veltanor.alexey.pribcess_multi_race.menu;

/**
 * One screen of the HUD. Coordinates are in screen units, 0..1 with y pointing down; TouchDispatcher
 * switches the screens and hands them the touches.
 */
public abstract class Screen {
    /** Runs once each time the screen becomes current. */
    public abstract void onEnter();

    /**
     * Each pointer report calls onSelect, then onMove, both in screen units.
     */
    abstract void onSelect(float x, float y);

    abstract void onMove(float x, float y, long time);

    /** Runs every frame on the GL thread; the screens draw their sprites here. */
    abstract void update();

    abstract void onClick(float x, float y);

    /** Lays the screen out. */
    abstract void draw();

    /**
     * On a switch the old screen gets onHide, then the new one gets onShow, onEnter and draw.
     */
    abstract void onShow();

    abstract void onHide();

    /**
     * Called on pointer up.
     */
    abstract void onDeselectAll();

    public abstract void onBack();
}
