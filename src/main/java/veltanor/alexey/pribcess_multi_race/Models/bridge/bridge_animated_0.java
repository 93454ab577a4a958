package veltanor.alexey.pribcess_multi_race.Models.bridge;

import veltanor.alexey.pribcess_multi_race.Models.standart_figures.centered_cube_1x1;

/**
 * Placeholder bridge piece: one solid centered_cube_1x1 shape, sized for the scale its LoadRequest gives.
 */
public class bridge_animated_0 extends centered_cube_1x1 {
    @Override public void createArrays() {
        super.createArrays();
        // Scales the unit shape by 60, 100 and 5 on x, y, z, after the base arrays exist.
        preScale(this, new float[]{60f, 100f, 5f});
    }
}
