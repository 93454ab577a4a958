package veltanor.alexey.pribcess_multi_race.Models.river;

import veltanor.alexey.pribcess_multi_race.Models.standart_figures.plane_1x1;

/**
 * Placeholder sand at the river exit: one solid plane_1x1 shape, sized for the scale its LoadRequest gives.
 */
public class sand extends plane_1x1 {
    @Override public void createArrays() {
        super.createArrays();
        // Scales the flat shape by 5 on x and y, leaving z unchanged.
        preScale(this, new float[]{5f, 5f, 1f});
    }
}
