package veltanor.alexey.pribcess_multi_race.Models.road;

import veltanor.alexey.pribcess_multi_race.Models.standart_figures.plane_1x1;

/**
 * Placeholder grass where the road begins: one solid plane_1x1 shape, sized for the scale its LoadRequest gives.
 */
public class begin_grass_0 extends plane_1x1 {
    @Override public void createArrays() {
        super.createArrays();
        // Scales the flat shape by 28 on x and 14 on y, leaving z.
        preScale(this, new float[]{28f, 14f, 1f});
    }
}
