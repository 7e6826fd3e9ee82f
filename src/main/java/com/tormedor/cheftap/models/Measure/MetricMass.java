/*
 * Holds a metric mass amount with a unit symbol and does arithmetic and unit conversion on it. Any
 * accepted spelling is resolved to a canonical symbol through a static alias table. A second
 * static table gives grams per unit, and add, subtract, normalize and getGrams all scale through
 * grams. add and subtract first pass the other operand through convert, which turns an
 * ImperialMass into grams, and they leave this instance in grams; normalize then rescales it to a
 * readable unit. Conversions to the other Measure kinds go through ImperialMass in ounces, and
 * toJson tags its output with MEASURE_TYPE.
 */
package com.tormedor.cheftap.models.Measure;

import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.numbers.DecimalNumber;
import com.tormedor.cheftap.models.numbers.Number;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** a unit of mass */
@SuppressWarnings("UnusedDeclaration")
public class MetricMass extends Measure {
    private static final String     LOG_TAG           = "MetricMass";
    /**
     * Returned by getInstanceType and written as measure_type by toJson.
     */
    public static final String      MEASURE_TYPE      = "MetricMass";

    /**
     * Canonical symbols: the Number constructors store only these in m_measure, and they are the
     * keys of m_sGramMultiplier.
     */
    public static final String      GRAM              = "g";
    public static final String      TERAGRAM           = "Tg";         // 10^12
    public static final String      GIGAGRAM           = "Gg";         // 10^9
    public static final String      MEGAGRAM           = "Mg";         // 10^6
    public static final String      KILOGRAM           = "kg";         // 10^3
    public static final String      HECTOGRAM          = "hg";         // 10^2
    public static final String      DECAGRAM          = "dag";         // 10^1
    public static final String      DECIGRAM           = "dg";         // 10^-1
    public static final String      CENTIGRAM          = "cg";         // 10^-2
    public static final String      MILLIGRAM          = "mg";         // 10^-3

    /**
     * Grams in one unit of each canonical symbol, for example KILOGRAM to 1000.0. Aliases are not
     * keys here, so lookups need the canonical symbol.
     */
    private static final HashMap<String, Double>    m_sGramMultiplier = new HashMap<String, Double>();
    /**
     * Maps each accepted spelling, including the symbol itself, to the canonical symbol stored in
     * m_measure. Lookups try the input as given first, then lowercased.
     */
    private static final HashMap<String, String>    m_sMeasureLookup = new HashMap<String, String>();
    static {
        // Add metric measures
        m_sMeasureLookup.put(GRAM,     GRAM);
        // Alias keys are all lowercase, so mixed-case input such as "Grams" matches through the
        // lowercase retry in lookupMeasure.
        m_sMeasureLookup.put("grams",     GRAM);
        m_sMeasureLookup.put("gm",     GRAM);
        m_sMeasureLookup.put("gms",     GRAM);
        m_sMeasureLookup.put("gram",    GRAM);

        m_sMeasureLookup.put(TERAGRAM,          TERAGRAM);
        m_sMeasureLookup.put("teragram",          TERAGRAM);
        m_sMeasureLookup.put("teragrams",          TERAGRAM);
        
        m_sMeasureLookup.put(GIGAGRAM,          GIGAGRAM);
        m_sMeasureLookup.put("gigagram",          GIGAGRAM);
        m_sMeasureLookup.put("gigagrams",          GIGAGRAM);
        
        // "Mg" and "mg" are separate keys and the exact match is tried first, so "Mg" resolves to
        // megagram while "MG" misses, lowercases to "mg" and resolves to milligram.
        m_sMeasureLookup.put(MEGAGRAM,          MEGAGRAM);
        m_sMeasureLookup.put("megagram",          MEGAGRAM);
        m_sMeasureLookup.put("megagrams",          MEGAGRAM);
        
        m_sMeasureLookup.put(KILOGRAM,          KILOGRAM);
        m_sMeasureLookup.put("kilogram",          KILOGRAM);
        m_sMeasureLookup.put("kilograms",          KILOGRAM);
        
        m_sMeasureLookup.put(HECTOGRAM,          HECTOGRAM);
        m_sMeasureLookup.put("hectogram",          HECTOGRAM);
        m_sMeasureLookup.put("hectograms",          HECTOGRAM);

        m_sMeasureLookup.put(DECAGRAM,          DECAGRAM);
        m_sMeasureLookup.put("decagram",         DECAGRAM);
        m_sMeasureLookup.put("decagrams",         DECAGRAM);

        m_sMeasureLookup.put(DECIGRAM,          DECIGRAM);
        m_sMeasureLookup.put("decigram",          DECIGRAM);
        m_sMeasureLookup.put("decigrams",          DECIGRAM);
        
        m_sMeasureLookup.put(CENTIGRAM,          CENTIGRAM);
        m_sMeasureLookup.put("centigram",          CENTIGRAM);
        m_sMeasureLookup.put("centigrams",          CENTIGRAM);

        m_sMeasureLookup.put(MILLIGRAM,          MILLIGRAM);
        m_sMeasureLookup.put("milligram",          MILLIGRAM);
        m_sMeasureLookup.put("milligrams",          MILLIGRAM);

        m_sGramMultiplier.put(GRAM,             1.0);
        // Sub-gram factors such as 0.001 are not exact binary doubles, so amounts scaled through
        // them can carry small rounding errors.
        m_sGramMultiplier.put(MILLIGRAM,        0.001);      // one-thousandth of a gram;
        m_sGramMultiplier.put(CENTIGRAM,        0.01);       // one-hundredth of a gram;
        m_sGramMultiplier.put(DECIGRAM,         0.1);        // one-tenth of a gram;
        m_sGramMultiplier.put(DECAGRAM,    		10.0);       // ten grams;
        m_sGramMultiplier.put(HECTOGRAM,  		100.0);      // one hundred grams;
        m_sGramMultiplier.put(KILOGRAM,   		1000.0);      // a thousand grams;
        m_sGramMultiplier.put(MEGAGRAM,          1000000.0);      // one million grams;
        m_sGramMultiplier.put(GIGAGRAM,          1000000000.0);   // one billion grams;
        m_sGramMultiplier.put(TERAGRAM,         1000000000000.0); // one trillion (million million) grams;
        
    }


    /* *************************************************************** *\
     *    Constructors
    \* *************************************************************** */

    public MetricMass(Number num, String measure) throws IncompatibleTypeException {
        super();
        // The amount is snapped with snapToDenominator(1000) before it is stored.
        m_amount = num.snapToDenominator(1000);
        // An unknown spelling resolves to null and is rejected just below, so every instance built
        // here holds a canonical symbol; the raw text is used only in the error message.
        m_measure = lookupMeasure(normalizeMeasure(measure));
        if(m_measure == null) {
            throw new IncompatibleTypeException("Type '" + measure + "' not supported");
        }
        // Always MASS here; the three-argument constructor may replace it afterwards.
        m_type = TYPE.MASS;
    }

    public MetricMass(Number num, String measure, TYPE type) throws IncompatibleTypeException {
        this(num, measure);
        // UNKNOWN keeps the MASS set by the delegated constructor; any other TYPE, VOLUME
        // included, is assigned directly without the check that setType makes.
        if (type != TYPE.UNKNOWN) {
            this.m_type = type;
        }
    }


    /**
     * Every field comes from the superclass JSON reader; no alias lookup or type assignment
     * happens here.
     */
    public MetricMass(JSONObject json) throws JSONException {
        super(json);
    }


    /* *************************************************************** *\
     *    G e t t e r s
    \* *************************************************************** */

    /** determine if this is a valid measure for a MetricMass object */
    public static boolean isType(String measure) {
        // Accepts canonical symbols and every alias, compared after normalizeMeasure, as given
        // and then lowercased.
        measure = normalizeMeasure(measure);
        String validMeasure = lookupMeasure(measure);
        return (validMeasure != null);
    }

    /** find the canonical symbol, trying the exact spelling before the lowercased one */
    private static String lookupMeasure(String measure) {
        // A null from the exact lookup triggers the lowercase retry; null from both means the
        // spelling is unsupported.
        String found = m_sMeasureLookup.get(measure);
        return (found != null) ? found : m_sMeasureLookup.get(measure.toLowerCase());
    }


    /** set type */
    @Override
    public void setType(TYPE type) throws IncompatibleTypeException {
        // MASS is stored and VOLUME throws; any other value, such as UNKNOWN, is ignored and
        // m_type keeps its old value.
        if(type == TYPE.MASS)
        {
            m_type = type;
        }
        else if(type == TYPE.VOLUME)
        {
            throw new IncompatibleTypeException("A MetricMass cannot be set to TYPE.VOLUME!");
        }
    }

    @Override
    public String getInstanceType() { return MEASURE_TYPE; }


    /**
     * add measure to this instance by conversion; the result is in grams.
     * If conversion is impossible, throw an exception.
     * @throws IncompatibleTypeException
     * @param otherMeasure
     */
    @Override
    public void add(Measure otherMeasure) throws IncompatibleTypeException {

        // A null operand makes the call a no-op rather than an error.
        if(otherMeasure == null) { return; }
        // An ImperialMass comes back as a MetricMass in grams; any other measure is returned
        // unchanged and must already carry a metric mass spelling to pass the check below.
        Measure measure = convert(otherMeasure);

        if(!isType(measure.getMeasure())) {
            throw new IncompatibleTypeException("Adding type '" + measure.getMeasure() + "' not supported");
        }
        // convert both amounts to grams and add them
        Number metricAmount = m_amount.clone();
        // Example: 2 kg plus 500 g gives 2 × 1000 + 500 × 1 = 2500, stored as 2500 g rather than
        // normalized back to kilograms.
        metricAmount = metricAmount.multiply(new DecimalNumber(m_sGramMultiplier.get(m_measure)));

        Number measureAmount = measure.getAmount().clone();
        // The multiplier is looked up by the other measure's stored symbol, so that symbol must be
        // canonical, as it is for any measure built by this class's Number constructors.
        measureAmount = measureAmount.multiply(new DecimalNumber(m_sGramMultiplier.get(measure.getMeasure())));

        metricAmount = metricAmount.add(measureAmount);

        // convert result back to our instance itself
        m_measure = GRAM;
        // The instance is in grams after every add, whatever its starting unit; call normalize to
        // move to a larger or smaller unit.
        m_amount = metricAmount;
    }


    /**
     * subtract measure from this instance by conversion; the result is in grams.
     * If conversion is impossible, throw an exception.
     * @throws IncompatibleTypeException
     * @param otherMeasure
     */
    @Override
    public void subtract(Measure otherMeasure) throws IncompatibleTypeException {

        if(otherMeasure == null) { return; }
        // Uses the same conversion and check as add, so an unsupported operand throws before any
        // field changes.
        Measure measure = convert(otherMeasure);

        if(!isType(measure.getMeasure())) {
            throw new IncompatibleTypeException("Subtracting type '" + measure.getMeasure() + "' not supported");
        }
        // convert both amounts to grams and subtract them
        Number metricAmount = m_amount.clone();
        metricAmount = metricAmount.multiply(new DecimalNumber(m_sGramMultiplier.get(m_measure)));

        Number measureAmount = measure.getAmount().clone();
        measureAmount = measureAmount.multiply(new DecimalNumber(m_sGramMultiplier.get(measure.getMeasure())));

        // Example: 1 kg minus 250 g gives 1000 − 250 = 750 g; nothing bounds the result, so 100 g
        // minus 1 kg gives −900 g.
        metricAmount = metricAmount.subtract(measureAmount);

        // convert result back to our instance itself
        m_measure = GRAM;
        m_amount = metricAmount;
    }
    
    /**
     * Changes this instance in place and returns it, not a copy.
     */
    @Override
    public Measure normalize() 
    {
        // convert to grams, then draw back out as m_measure the largest type possible
        m_amount = m_amount.multiply(Number.generate(m_sGramMultiplier.get(m_measure)));
        m_measure = GRAM;
        
        // Thresholds are tested from largest to smallest and the first match wins; 2500 g passes
        // the kilogram test and becomes 2.5 kg.
        if( m_amount.doubleValue() >= m_sGramMultiplier.get( TERAGRAM ))
        {
            m_amount = m_amount.divide(Number.generate( m_sGramMultiplier.get( TERAGRAM )));
            m_measure = TERAGRAM;
        }
        else if( m_amount.doubleValue() >= m_sGramMultiplier.get( GIGAGRAM ))
        {
            m_amount = m_amount.divide(Number.generate( m_sGramMultiplier.get( GIGAGRAM )));
            m_measure = GIGAGRAM;
        }
        else if( m_amount.doubleValue() >= m_sGramMultiplier.get( MEGAGRAM ))
        {
            m_amount = m_amount.divide(Number.generate( m_sGramMultiplier.get( MEGAGRAM)));
            m_measure = MEGAGRAM;
        }
        else if( m_amount.doubleValue() >= m_sGramMultiplier.get( KILOGRAM ))
        {
            m_amount = m_amount.divide(Number.generate( m_sGramMultiplier.get( KILOGRAM)));
            m_measure = KILOGRAM;
        } 
        else if( m_amount.doubleValue() >= m_sGramMultiplier.get( HECTOGRAM ))
        {
            // From 10 g up to just under 1000 g, the hectogram and decagram branches divide by 1
            // and keep grams, so 350 g stays 350 g.
            m_amount = m_amount.divide(Number.generate( m_sGramMultiplier.get( GRAM)));
            m_measure = GRAM;
        } 
        else if( m_amount.doubleValue() >= m_sGramMultiplier.get( DECAGRAM ))
        {
            m_amount = m_amount.divide(Number.generate( m_sGramMultiplier.get( GRAM)));
            m_measure = GRAM;
        } 
        else if( m_amount.doubleValue() >= m_sGramMultiplier.get( GRAM ))
        {
            m_amount = m_amount.divide(Number.generate( m_sGramMultiplier.get( GRAM)));
            m_measure = GRAM;
        } 
        else if( m_amount.doubleValue() >= m_sGramMultiplier.get( DECIGRAM ))
        {
            // From 0.001 g up to just under 1 g, the amount is expressed in milligrams: 0.25 g
            // divided by 0.001 gives 250 mg.
            m_amount = m_amount.divide(Number.generate( m_sGramMultiplier.get( MILLIGRAM)));
            m_measure = MILLIGRAM;
        } 
        else if( m_amount.doubleValue() >= m_sGramMultiplier.get( CENTIGRAM ))
        {
            m_amount = m_amount.divide(Number.generate( m_sGramMultiplier.get( MILLIGRAM)));
            m_measure = MILLIGRAM;
        } 
        else if( m_amount.doubleValue() >= m_sGramMultiplier.get( MILLIGRAM ))
        {
            m_amount = m_amount.divide(Number.generate( m_sGramMultiplier.get( MILLIGRAM)));
            m_measure = MILLIGRAM;
        } 

        // Amounts under 0.001 g, zero and negatives included, match no branch and stay in grams.
        // Every result is rebuilt as a DecimalNumber from its double value.
        m_amount = new DecimalNumber( m_amount.doubleValue() );
        return this;
    }

    /* *************************************************************** *\
     *    Conversion Methods
    \* *************************************************************** */

    /*
     * convert imperial mass to metric mass.
     */
    @Override
    protected Measure convert(Measure measure) {
        // Only an ImperialMass is converted: it is reduced to ounces and scaled by OUNCES_TO_GRAMS
        // into a gram measure.
        if(measure instanceof ImperialMass) {
            try {
                ImperialMass imperialMass = (ImperialMass) measure;
                measure = imperialMass.getOunces();
                return new MetricMass(measure.getAmount().multiply( Number.generate(OUNCES_TO_GRAMS) ) , GRAM);
            } catch (IncompatibleTypeException e) {
                // After a failure the method falls through and returns measure, which by then
                // holds the ounce form, not the caller's original object.
                Log.e(LOG_TAG, "Unable to convert " + measure.getMeasure() + " to grams!");
            }
        }
        return measure;
    }


    @Override
    public ImperialVolume toImperialVolume() throws IncompatibleTypeException {
        // Goes through ounces of mass and leaves the mass-to-volume step to ImperialMass.
        return this.toImperialMass().toImperialVolume();
    }


    @Override
    public ImperialMass toImperialMass() throws IncompatibleTypeException {
        // getGrams builds a separate gram measure, so this instance keeps its unit and amount.
        Measure grams = getGrams();
        ImperialMass ounces = new ImperialMass( grams.getAmount().multiply( Number.generate(GRAMS_TO_OUNCES)) , "oz" );
        ounces.setType(TYPE.MASS);
        return ounces;
    }


    
    
    @Override
    public MetricVolume toMetricVolume() throws IncompatibleTypeException {
        // Chains MetricMass to ImperialMass to ImperialVolume to MetricVolume, so the conversion
        // factor of each step applies in turn.
        return toImperialVolume().toMetricVolume();
    }
    
    @Override
    public MetricMass toMetricMass() throws IncompatibleTypeException {
        // Returns this same instance, so changes made through the result affect this object.
        return this;
    }


    /**
     * Get an equivalent measure in grams only, or null if it cannot be created.
     */
    public Measure getGrams() {
        Measure grams = null;
        Number metricAmount = m_amount.clone();
        // Scales a clone to grams, leaving m_amount as it was; for example, 2.5 kg gives 2.5 ×
        // 1000 = 2500 g.
        metricAmount = metricAmount.multiply(Number.generate(m_sGramMultiplier.get(m_measure)));
        try {
            grams = new MetricMass(metricAmount, GRAM);
        } catch (IncompatibleTypeException e) {
            // On failure the error is logged and null is returned.
            Log.e(LOG_TAG, "Unable to return measure in grams!");
        }
        return grams;
    }

    
    /**
     * Convert object to JSON
     */
    @Override
    public JSONObject toJson() throws JSONException {
        // Starts from the superclass fields and adds measure_type, so the JSON records this
        // subclass's MEASURE_TYPE.
        JSONObject json = super.toJson();
        json.put("measure_type", MEASURE_TYPE);
        return json;
    }
}
