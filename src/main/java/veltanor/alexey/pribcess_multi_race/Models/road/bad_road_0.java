package veltanor.alexey.pribcess_multi_race.Models.road;

import veltanor.alexey.pribcess_multi_race.Models.standart_figures.plane_1x1;

/**
 * Placeholder bad road: one solid plane_1x1 shape, sized for the scale its LoadRequest gives.
 */
public class bad_road_0 extends plane_1x1 {
    @Override public void createArrays() {
        super.createArrays();
        // Scales the flat shape by 14 on x and 28 on y, leaving z.
        preScale(this, new float[]{14f, 28f, 1f});
    }
}
