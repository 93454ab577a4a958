package veltanor.alexey.pribcess_multi_race.graphics;

/**
 * defaultColor is one shared array; writing into it changes the colour for every model that uses
 * it.
 */
public class Palette {
    /** White RGBA, the colour a model gets when its LoadRequest names none. */
    public static final float[] defaultColor = {1, 1, 1, 1};
}
