package veltanor.alexey.pribcess_multi_race.Models.butterfly;

import veltanor.alexey.pribcess_multi_race.Models.standart_figures.plane_1x1;

/**
 * Placeholder butterfly: one solid plane_1x1 shape, sized for the scale its LoadRequest gives.
 */
public class butterfly_0 extends plane_1x1 {
    @Override public void createArrays() {
        super.createArrays();
        // Scales the flat shape by 50 on x and y, leaving z unchanged.
        preScale(this, new float[]{50f, 50f, 1f});
    }
}
