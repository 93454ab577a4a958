package veltanor.alexey.pribcess_multi_race.Models.road;

import veltanor.alexey.pribcess_multi_race.Models.standart_figures.centered_cube_1x1;

/**
 * Placeholder castle: one solid centered_cube_1x1 shape, sized for the scale its LoadRequest gives.
 */
public class castle extends centered_cube_1x1 {
    @Override public void createArrays() {
        super.createArrays();
        // Scales the unit shape by 750 evenly on all three axes, after createArrays.
        preScale(this, new float[]{750f, 750f, 750f});
    }
}
