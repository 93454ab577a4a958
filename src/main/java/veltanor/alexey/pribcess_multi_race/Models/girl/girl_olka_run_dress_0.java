package veltanor.alexey.pribcess_multi_race.Models.girl;

import veltanor.alexey.pribcess_multi_race.Models.standart_figures.centered_cube_1x1;

/**
 * Placeholder princess dress: one solid centered_cube_1x1 shape, sized for the scale its LoadRequest gives.
 */
public class girl_olka_run_dress_0 extends centered_cube_1x1 {
    @Override public void createArrays() {
        super.createArrays();
        // Scales the unit shape by 26, 26 and 20 on x, y, z, after the base arrays exist.
        preScale(this, new float[]{26f, 26f, 20f});
    }
}
