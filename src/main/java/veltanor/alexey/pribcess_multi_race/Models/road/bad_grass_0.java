package veltanor.alexey.pribcess_multi_race.Models.road;

import veltanor.alexey.pribcess_multi_race.Models.standart_figures.plane_1x1;

/**
 * Placeholder grass beside a bad road tile: one solid plane_1x1 shape, sized for the scale its LoadRequest gives.
 */
public class bad_grass_0 extends plane_1x1 {
    @Override public void createArrays() {
        super.createArrays();
        // Scales the flat shape by 28 on x and y, after the base arrays exist.
        preScale(this, new float[]{28f, 28f, 1f});
    }
}
