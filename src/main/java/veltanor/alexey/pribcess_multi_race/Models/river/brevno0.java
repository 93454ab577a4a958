package veltanor.alexey.pribcess_multi_race.Models.river;

import veltanor.alexey.pribcess_multi_race.Models.standart_figures.centered_cube_1x1;

/**
 * Placeholder river log: one solid centered_cube_1x1 shape, sized for the scale its LoadRequest gives.
 */
public class brevno0 extends centered_cube_1x1 {
    @Override public void createArrays() {
        super.createArrays();
        // Scales the unit shape by 300, 40 and 40 on x, y, z, after the base arrays exist.
        preScale(this, new float[]{300f, 40f, 40f});
    }
}
