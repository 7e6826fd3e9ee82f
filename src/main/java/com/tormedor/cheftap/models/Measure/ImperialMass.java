/*
 * Holds a mass in ounces or pounds and maps their common spellings to the two units. Arithmetic
 * and normalize turn the amount into ounces with a per-unit multiplier, where one pound is sixteen
 * ounces. Metric masses are turned into ounces before they are added or subtracted. Conversion to
 * other measures always starts from the ounce amount that getOunces returns. normalize changes
 * this object in place and picks pounds or ounces, whole numbers or eighths, for display.
 */
package com.tormedor.cheftap.models.Measure;

import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.numbers.DecimalNumber;
import com.tormedor.cheftap.models.numbers.Fraction;
import com.tormedor.cheftap.models.numbers.Number;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ImperialMass extends Measure {

    private static final String LOG_TAG = "ImperialMass";
    /**
     * Ounces per unit: 1 for oz and 16 for lbs. Keys are the normalized unit names stored in
     * m_measure.
     */
    private static final HashMap<String, Double> m_sOzMultiplier = new HashMap<>();
    /**
     * Maps each accepted spelling, lower case, to one of the two stored unit names.
     */
    private static final HashMap<String, String> m_sMeasureLookup = new HashMap<>();
    public static final String MEASURE_TYPE = "ImperialMass";

    protected static final String LBS = "lbs";

    static {
        m_sMeasureLookup.put("oz", "oz");
        m_sMeasureLookup.put("ozs", "oz");
        m_sMeasureLookup.put("ounce", "oz");
        m_sMeasureLookup.put("ounces", "oz");
        m_sMeasureLookup.put("pounds", "lbs");
        m_sMeasureLookup.put("pound", "lbs");
        m_sMeasureLookup.put("lbs", "lbs");
        m_sMeasureLookup.put("lb", "lbs");
        m_sOzMultiplier.put("oz", 1.0);
        m_sOzMultiplier.put("lbs", 16.0);
    }

    public ImperialMass(Number amount, String measure) throws IncompatibleTypeException {
        // Round it to the nearest 1/1000 by default
        m_amount = amount.snapToDenominator(1000);
        String measureVal = m_sMeasureLookup.get(normalizeMeasure(measure).toLowerCase());

        if (measureVal == null) {
            throw new IncompatibleTypeException("Type '" + measure + "' not supported");
        }
        else {
            m_measure = measureVal;
        }

        // Only a pounds unit sets MASS; any ounce spelling leaves the type UNKNOWN.
        if (m_measure.equals(LBS)) {
            m_type = TYPE.MASS;
        }
        else {
            m_type = TYPE.UNKNOWN;
        }
    }

    public ImperialMass(Number amount, String measure, TYPE type) throws IncompatibleTypeException {
        this(amount, measure);
        // Passing UNKNOWN keeps the type the main constructor chose, rather than clearing a MASS
        // it set for pounds.
        if (type != TYPE.UNKNOWN) {
            m_type = type;
        }
    }

    public ImperialMass(JSONObject json) throws JSONException {
        super(json);
    }

    public static boolean isType(String measure) {
        measure = normalizeMeasure(measure).toLowerCase();
        String measureVal = m_sMeasureLookup.get(measure);

        return (measureVal != null);
    }

    public Measure getOunces() {
        // Ounces are the "base" unit for this class!
        Measure ounces = null;

        try {
            // Multiplies a clone of the amount, for example 2 lbs times 16 gives 32 oz. The method
            // returns null if construction fails.
            ounces = new ImperialMass(m_amount.clone().multiply(Number.generate(m_sOzMultiplier.get(m_measure).doubleValue())), "oz");
        }
        catch (IncompatibleTypeException ite) {
            Log.e(LOG_TAG, "Unable to get this measure in ounces!?");
        }

        return ounces;
    }

    @Override
    public void setType(TYPE type) throws IncompatibleTypeException {
        // Types other than MASS and VOLUME are ignored, so the current type is kept.
        if (type == TYPE.MASS) {
            m_type = type;
        }
        else if (type == TYPE.VOLUME) {
            throw new IncompatibleTypeException("An ImperialMass cannot be set to TYPE.VOLUME!");
        }
    }

    @Override
    public void add(Measure measure) throws IncompatibleTypeException {
        if (measure == null) {
            return;
        }

        // Make sure to convert it if necessary!
        Measure newMeasure = convert(measure);
        if (isType(newMeasure.getMeasure())) {
            // Both amounts are scaled to ounces and summed, so the result is always in oz: 1 lb
            // plus 4 oz gives 16 + 4 = 20 oz.
            Number sum = m_amount.clone().multiply(new DecimalNumber(m_sOzMultiplier.get(m_measure)));
            sum = sum.add(newMeasure.getAmount().clone().multiply(new DecimalNumber(m_sOzMultiplier.get(newMeasure.getMeasure()))));
            m_measure = "oz";
            m_amount = sum;
        }
        else {
            throw new IncompatibleTypeException("Adding type '" + newMeasure.getMeasure() + "' not supported");
        }
    }

    @Override
    public void subtract(Measure measure) throws IncompatibleTypeException {
        if (measure == null) {
            return;
        }

        // Make sure to convert it if necessary!
        Measure newMeasure = convert(measure);
        if (isType(newMeasure.getMeasure())) {
            Number difference = m_amount.clone().multiply(new DecimalNumber(m_sOzMultiplier.get(m_measure)));
            // Works like add, but subtracts: 2 lbs minus 8 oz gives 32 - 8 = 24 oz.
            difference = difference.subtract(newMeasure.getAmount().clone().multiply(new DecimalNumber(m_sOzMultiplier.get(newMeasure.getMeasure()))));
            m_measure = "oz";
            m_amount = difference;
        }
        else {
            throw new IncompatibleTypeException("Adding type '" + newMeasure.getMeasure() + "' not supported");
        }
    }

    @Override
    protected Measure convert(Measure measure) {
        Measure newMeasure = null;

        if (measure instanceof MetricMass) {
            Measure grams = ((MetricMass) measure).getGrams();
            try {
                // Convert grams to oz
                double multiplier = GRAMS_TO_OUNCES;
                // If this fails, the grams measure is returned instead, and its "g" unit then
                // fails isType in add or subtract, which throws.
                newMeasure = new ImperialMass(grams.getAmount().multiply(Number.generate(multiplier)), "oz");
            }
            catch (IncompatibleTypeException ite) {
                Log.e(LOG_TAG, "Unable to convert grams to ounces!", ite);
                newMeasure = grams;
            }
        }
        else {
            newMeasure = measure;
        }

        return newMeasure;
    }

    @Override
    public Measure normalize() {
        Measure mass = getOunces();
        m_amount = mass.getAmount();
        m_measure = "oz";

        // Now, see if we can essentially do a measureDiv (lbs is the only other ImperialMass measure at the moment...)
        if (m_amount.intValue() >= m_sOzMultiplier.get(LBS)) {
            Number amount = m_amount.divide(Number.generate(m_sOzMultiplier.get(LBS)));
            m_amount = amount;
            m_measure = LBS;
        }

        // Get the fraction value if it's not already (ex: 5.0 -> 5 vs. 5.5 -> 11/2)
        Number amount = m_amount.fractionValue();
        m_amount = amount;

        // Now that we have the quantity in the best measure, reduce it a little
        // so we have like 1 1/8 ounces instead of 145/128 ounces
        if (((Fraction) amount).getDenominator() > 8) {
            amount = amount.snapToDenominator(8);
            m_amount = amount;

            // Amounts of less than 3/4 ounce are expressed in eighths instead
            if ((m_amount.doubleValue() < 0.75) && m_measure.equalsIgnoreCase("oz")) {
                piecesOfEight();
            }
        }

        return this;
    }

    @Override
    public ImperialVolume toImperialVolume() throws IncompatibleTypeException {
        // We can just use ounces as the "base" conversion point!
        Measure ounces = getOunces();
        // Uses the ounce count unchanged as a volume in ounces, so 1 lb becomes a volume of 16 oz.
        ImperialVolume volume = new ImperialVolume(ounces.getAmount(), "oz");
        volume.setType(Measure.TYPE.VOLUME);

        return volume;
    }

    @Override
    public ImperialMass toImperialMass() throws IncompatibleTypeException {
        setType(Measure.TYPE.MASS);
        return this;
    }

    @Override
    public MetricVolume toMetricVolume() throws IncompatibleTypeException {
        ImperialVolume imperialVolume = toImperialVolume();
        // Goes through the ounce-based ImperialVolume, so it inherits that conversion.
        return imperialVolume.toMetricVolume();
    }

    @Override
    public MetricMass toMetricMass() throws IncompatibleTypeException {
        Measure ounces = getOunces();

        double multiplier = OUNCES_TO_GRAMS;
        // Converts the ounce amount with the OUNCES_TO_GRAMS factor, so pounds are first turned
        // into ounces.
        MetricMass mass = new MetricMass(ounces.getAmount().multiply(Number.generate(multiplier)), "g");

        return mass;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Records which Measure subclass wrote this JSON alongside the fields the base class
        // writes.
        json.put("measure_type", MEASURE_TYPE);
        return json;
    }

    @Override
    public String getInstanceType() {
        return MEASURE_TYPE;
    }
}
