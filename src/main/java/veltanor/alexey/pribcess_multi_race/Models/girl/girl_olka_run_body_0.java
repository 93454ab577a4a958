package veltanor.alexey.pribcess_multi_race.Models.girl;

import veltanor.alexey.pribcess_multi_race.Models.standart_figures.centered_cube_1x1;

/**
 * Placeholder princess body: one solid centered_cube_1x1 shape, sized for the scale its LoadRequest gives.
 */
public class girl_olka_run_body_0 extends centered_cube_1x1 {
    @Override public void createArrays() {
        super.createArrays();
        // Scales the unit shape by 16, 16 and 44 on x, y, z, after the base arrays exist.
        preScale(this, new float[]{16f, 16f, 44f});
    }
}
