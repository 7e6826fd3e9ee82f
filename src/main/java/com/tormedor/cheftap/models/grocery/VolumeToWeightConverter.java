package com.tormedor.cheftap.models.grocery;

import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Measure.ImperialVolume;
import com.tormedor.cheftap.models.Measure.IncompatibleTypeException;
import com.tormedor.cheftap.models.Measure.Measure;
import com.tormedor.cheftap.models.Measure.MetricVolume;

/**
 * Puts a grocery item that is bought by weight (its measure type is MASS) on the list as a
 * weight when its measure is a volume, in the same system, e.g. "2 cups" becomes 1 lbs. The
 * measures' own conversions weigh a volume as water.
 */
public class VolumeToWeightConverter {

    private static final String LOG_TAG = "VolumeToWeightConverter";

    public static void convert(GroceryItem item) {
        Measure measure = item.getMeasure();
        if (item.getMeasureType() != Measure.TYPE.MASS) {
            return;
        }
        try {
            if (measure instanceof ImperialVolume) {
                item.setMeasure(measure.toImperialMass().normalize());
            } else if (measure instanceof MetricVolume) {
                item.setMeasure(measure.toMetricMass().normalize());
            }
        } catch (IncompatibleTypeException ite) {
            Log.e(LOG_TAG, "Unable to weigh " + measure, ite);
        }
    }
}
