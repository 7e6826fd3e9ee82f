/*
 * Holds a metric volume amount with a unit symbol and does arithmetic and unit conversion on it.
 * Any accepted spelling is resolved to a canonical symbol through a static alias table. A second
 * static table gives liters per unit, and add, subtract, normalize and getLiters all scale through
 * liters. add and subtract first pass the other operand through convert, which turns imperial
 * volumes and "oz" masses into liters, and they leave this instance in liters; normalize then
 * rescales it to a readable unit. Conversions to the other Measure kinds go through ImperialVolume
 * in ounces, and toJson tags its output with MEASURE_TYPE.
 */
package com.tormedor.cheftap.models.Measure;

import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.numbers.DecimalNumber;
import com.tormedor.cheftap.models.numbers.Number;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** a unit of volume */
@SuppressWarnings("UnusedDeclaration")
public class MetricVolume extends Measure {
    private static final String     LOG_TAG           = "MetricMass";
    /**
     * Returned by getInstanceType and written as measure_type by toJson.
     */
    public static final String      MEASURE_TYPE      = "MetricVolume";

    /**
     * Canonical symbols: the Number constructors store only these in m_measure, and they are the
     * keys of m_sLiterMultiplier.
     */
    public static final String      LITER              = "l";
    public static final String      TERALITER           = "Tl";         // 10^12
    public static final String      GIGALITER           = "Gl";         // 10^9
    public static final String      MEGALITER           = "Ml";         // 10^6
    public static final String      KILOLITER           = "kl";         // 10^3
    public static final String      HECTOLITER          = "hl";         // 10^2
    public static final String      DECALITER          = "dal";         // 10^1
    public static final String      DECILITER           = "dl";         // 10^-1
    public static final String      CENTILITER          = "cl";         // 10^-2
    public static final String      MILLILITER          = "ml";         // 10^-3

    /**
     * Liters in one unit of each canonical symbol, for example MILLILITER to 0.001. Only canonical
     * symbols are keys.
     */
    private static final HashMap<String, Double>    m_sLiterMultiplier = new HashMap<String, Double>();
    /**
     * Maps each accepted spelling, including the symbol itself, to the canonical symbol. Lookups
     * try the input as given first, then lowercased.
     */
    private static final HashMap<String, String>    m_sMeasureLookup = new HashMap<String, String>();
    
    static {
        // Add metric measures
        m_sMeasureLookup.put(LITER,     LITER);
        // Alias keys are lowercase, so input such as "Liters" matches through the lowercase retry
        // in lookupMeasure.
        m_sMeasureLookup.put("liters",     LITER);
        m_sMeasureLookup.put("ls",     LITER);
        m_sMeasureLookup.put("liter",    LITER);

        m_sMeasureLookup.put(TERALITER,          TERALITER);
        m_sMeasureLookup.put("teraliter",          TERALITER);
        m_sMeasureLookup.put("teraliters",          TERALITER);
        
        m_sMeasureLookup.put(GIGALITER,          GIGALITER);
        m_sMeasureLookup.put("gigaliter",          GIGALITER);
        m_sMeasureLookup.put("gigaliters",          GIGALITER);
        
        // "Ml" is megaliter and "ml" is milliliter; the exact key wins, so "ML" misses, lowercases
        // to "ml" and resolves to milliliter.
        m_sMeasureLookup.put(MEGALITER,          MEGALITER);
        m_sMeasureLookup.put("megaliter",          MEGALITER);
        m_sMeasureLookup.put("megaliters",          MEGALITER);
        
        m_sMeasureLookup.put(KILOLITER,          KILOLITER);
        m_sMeasureLookup.put("kiloliter",          KILOLITER);
        m_sMeasureLookup.put("kiloliters",          KILOLITER);
        
        m_sMeasureLookup.put(HECTOLITER,          HECTOLITER);
        m_sMeasureLookup.put("hectoliter",          HECTOLITER);
        m_sMeasureLookup.put("hectoliters",          HECTOLITER);

        m_sMeasureLookup.put(DECALITER,          DECALITER);
        m_sMeasureLookup.put("decaliter",         DECALITER);
        m_sMeasureLookup.put("decaliters",         DECALITER);

        m_sMeasureLookup.put(DECILITER,          DECILITER);
        m_sMeasureLookup.put("deciliter",          DECILITER);
        m_sMeasureLookup.put("deciliters",          DECILITER);
        
        m_sMeasureLookup.put(CENTILITER,          CENTILITER);
        m_sMeasureLookup.put("centiliter",          CENTILITER);
        m_sMeasureLookup.put("centiliters",          CENTILITER);

        m_sMeasureLookup.put(MILLILITER,          MILLILITER);
        m_sMeasureLookup.put("milliliter",          MILLILITER);
        m_sMeasureLookup.put("milliliters",          MILLILITER);

        // Each value converts one unit to liters: an amount times its unit's value gives liters.
        m_sLiterMultiplier.put(LITER,             1.0);
        m_sLiterMultiplier.put(MILLILITER,        0.001);      // one-thousandth of a liter;
        m_sLiterMultiplier.put(CENTILITER,        0.01);       // one-hundredth of a liter;
        m_sLiterMultiplier.put(DECILITER,         0.1);        // one-tenth of a liter;
        m_sLiterMultiplier.put(DECALITER,    		10.0);       // ten liters;
        m_sLiterMultiplier.put(HECTOLITER,  		100.0);      // one hundred liters;
        m_sLiterMultiplier.put(KILOLITER,   		1000.0);      // a thousand liters;
        m_sLiterMultiplier.put(MEGALITER,          1000000.0);      // one million liters;
        m_sLiterMultiplier.put(GIGALITER,          1000000000.0);   // one billion liters;
        m_sLiterMultiplier.put(TERALITER,         1000000000000.0); // one trillion (million million) liters;
        
    }


    /* *************************************************************** *\
     *    Constructors
    \* *************************************************************** */
    public MetricVolume(Number num, String measure) throws IncompatibleTypeException {
        super();
        // Unlike MetricMass, the snapped amount is rebuilt as a DecimalNumber from its double
        // value, so every volume built here holds a DecimalNumber.
        m_amount = new DecimalNumber( num.snapToDenominator(1000).doubleValue() );
        // An unknown spelling resolves to null and is rejected below; the raw text appears only in
        // the error message.
        m_measure = lookupMeasure(normalizeMeasure(measure));
        if(m_measure == null) {
            throw new IncompatibleTypeException("Type '" + measure + "' not supported");
        }
        // Always VOLUME here; the three-argument constructor may replace it afterwards.
        m_type = TYPE.VOLUME;
    }

    public MetricVolume(Number num, String measure, TYPE type) throws IncompatibleTypeException {
        this(num, measure);
        // UNKNOWN keeps VOLUME; any other TYPE, MASS included, is assigned without the check that
        // setType makes.
        if (type != TYPE.UNKNOWN) {
            this.m_type = type;
        }
    }

    /**
     * Every field comes from the superclass JSON reader, with no alias lookup or type assignment.
     */
    public MetricVolume(JSONObject json) throws JSONException {
        super(json);
    }


    /* *************************************************************** *\
     *    G e t t e r s
    \* *************************************************************** */

    /** determine if this is a valid measure for a MetricVolume object */
    public static boolean isType(String measure) {
        // Accepts canonical symbols and every alias, compared after normalizeMeasure, as given
        // and then lowercased.
        measure = normalizeMeasure(measure);
        String validMeasure = lookupMeasure(measure);
        return (validMeasure != null);
    }

    /** canonical symbol for a measure, trying the exact spelling before the lowercased one */
    private static String lookupMeasure(String measure) {
        // Exact spelling first, then lowercase; null from both means the spelling is unsupported.
        String canonical = m_sMeasureLookup.get(measure);
        return (canonical != null) ? canonical : m_sMeasureLookup.get(measure.toLowerCase());
    }


    /** set type */
    @Override
    public void setType(TYPE type) throws IncompatibleTypeException {
        // VOLUME is stored and MASS throws; other values such as UNKNOWN are ignored and m_type is
        // left unchanged.
        if(type == TYPE.VOLUME) {
            m_type = type;
        } else if(type == TYPE.MASS) {
            throw new IncompatibleTypeException("A MetricVolume cannot be set to TYPE.MASS!");
        }
    }

    @Override
    public String getInstanceType() { return MEASURE_TYPE; }


    /**
     * add measure to this instance by conversion; the result is in liters.
     * If conversion is impossible, throw an exception.
     * @throws IncompatibleTypeException
     * @param otherMeasure
     */
    @Override
    public void add(Measure otherMeasure) throws IncompatibleTypeException {

        // A null operand makes the call a no-op.
        if(otherMeasure == null) { return; }
        // Imperial volumes and "oz" masses come back as liters; anything else is returned
        // unchanged and must already carry a metric volume spelling to pass the check.
        Measure measure = convert(otherMeasure);

        if(!isType(measure.getMeasure())) {
            throw new IncompatibleTypeException("Adding type '" + measure.getMeasure() + "' not supported");
        }
        // convert both amounts to liters and add them
        Number metricAmount = m_amount.clone();
        // Example: 2 l plus 250 ml gives 2 × 1 + 250 × 0.001 = 2.25, stored as 2.25 l.
        metricAmount = metricAmount.multiply(new DecimalNumber(m_sLiterMultiplier.get(m_measure)));

        Number measureAmount = measure.getAmount().clone();
        // The multiplier is looked up by the other measure's stored symbol, which must be
        // canonical, as it is for volumes built by the Number constructors.
        measureAmount = measureAmount.multiply(new DecimalNumber(m_sLiterMultiplier.get(measure.getMeasure())));

        metricAmount = metricAmount.add(measureAmount);

        // convert result back to our instance itself
        m_measure = LITER;
        // The instance is in liters after every add; normalize picks another unit.
        m_amount = metricAmount;
    }


    /**
     * subtract measure from this instance by conversion; the result is in liters.
     * If conversion is impossible, throw an exception.
     * @throws IncompatibleTypeException
     * @param otherMeasure
     */
    @Override
    public void subtract( Measure otherMeasure ) throws IncompatibleTypeException
    {

        if( otherMeasure == null ) { return; }
        // Uses the same conversion and check as add, so an unsupported operand throws before any
        // field changes.
        Measure measure = convert(otherMeasure);

        if( !isType( measure.getMeasure() ) ) {
            throw new IncompatibleTypeException("Subtracting type '" + measure.getMeasure() + "' not supported");
        }
        // convert both amounts to liters and subtract them
        Number metricAmount = m_amount.clone();
        metricAmount = metricAmount.multiply(new DecimalNumber(m_sLiterMultiplier.get(m_measure)));

        Number measureAmount = measure.getAmount().clone();
        measureAmount = measureAmount.multiply(new DecimalNumber(m_sLiterMultiplier.get(measure.getMeasure())));

        // Example: 1 l minus 300 ml gives 1 − 0.3 = 0.7 l; results can go negative.
        metricAmount = metricAmount.subtract(measureAmount);

        // convert result back to our instance itself
        m_measure = LITER;
        m_amount = metricAmount;
    }

    /**
     * Changes this instance in place and returns it, not a copy.
     */
    @Override
    public Measure normalize() 
    {
        // convert to liters, then draw back out as m_measure the largest type possible
        m_amount = m_amount.multiply( Number.generate( m_sLiterMultiplier.get(m_measure) ));
        m_measure = LITER;
        
        // The largest threshold that fits wins: 1500 l passes the kiloliter test and becomes 1.5
        // kl.
        if( m_amount.doubleValue() >= m_sLiterMultiplier.get( TERALITER ))
        {
            m_amount = m_amount.divide(Number.generate( m_sLiterMultiplier.get( TERALITER )));
            m_measure = TERALITER;
        }
        else if( m_amount.doubleValue() >= m_sLiterMultiplier.get( GIGALITER ))
        {
            m_amount = m_amount.divide(Number.generate( m_sLiterMultiplier.get( GIGALITER )));
            m_measure = GIGALITER;
        }
        else if( m_amount.doubleValue() >= m_sLiterMultiplier.get( MEGALITER ))
        {
            m_amount = m_amount.divide(Number.generate( m_sLiterMultiplier.get( MEGALITER)));
            m_measure = MEGALITER;
        }
        else if( m_amount.doubleValue() >= m_sLiterMultiplier.get( KILOLITER ))
        {
            m_amount = m_amount.divide(Number.generate( m_sLiterMultiplier.get( KILOLITER)));
            m_measure = KILOLITER;
        } 
        else if( m_amount.doubleValue() >= m_sLiterMultiplier.get( HECTOLITER ))
        {
            // From 10 l up to just under 1000 l, these branches divide by 1 and keep liters, so 50
            // l stays 50 l.
            m_amount = m_amount.divide(Number.generate( m_sLiterMultiplier.get( LITER)));
            m_measure = LITER;
        } 
        else if( m_amount.doubleValue() >= m_sLiterMultiplier.get( DECALITER ))
        {
            m_amount = m_amount.divide(Number.generate( m_sLiterMultiplier.get( LITER)));
            m_measure = LITER;
        } 
        else if( m_amount.doubleValue() >= m_sLiterMultiplier.get( LITER ))
        {
            m_amount = m_amount.divide(Number.generate( m_sLiterMultiplier.get( LITER)));
            m_measure = LITER;
        } 
        else if( m_amount.doubleValue() >= m_sLiterMultiplier.get( DECILITER ))
        {
            // From 0.001 l up to just under 1 l, the amount is expressed in milliliters: 0.25 l
            // divided by 0.001 gives 250 ml.
            m_amount = m_amount.divide(Number.generate( m_sLiterMultiplier.get( MILLILITER)));
            m_measure = MILLILITER;
        } 
        else if( m_amount.doubleValue() >= m_sLiterMultiplier.get( CENTILITER ))
        {
            m_amount = m_amount.divide(Number.generate( m_sLiterMultiplier.get( MILLILITER)));
            m_measure = MILLILITER;
        } 
        else if( m_amount.doubleValue() >= m_sLiterMultiplier.get( MILLILITER ))
        {
            m_amount = m_amount.divide(Number.generate( m_sLiterMultiplier.get( MILLILITER)));
            m_measure = MILLILITER;
        } 
        
        // Amounts below 0.001 l, zero and negatives included, stay in liters. The result is always
        // rebuilt as a DecimalNumber.
        m_amount = new DecimalNumber( m_amount.doubleValue() );
        return this;
    }
    
    
    
    /* *************************************************************** *\
     *    Conversion Methods
    \* *************************************************************** */

    /*
     * convert imperial mass OR imperial volume to metric volume.
     */
    @Override
    protected Measure convert(Measure measure) {
        // An ImperialMass qualifies only when its unit is "oz" in any letter case; other imperial
        // mass units are returned unchanged.
        if( measure instanceof ImperialVolume ||
            (measure instanceof ImperialMass && measure.getMeasure().equalsIgnoreCase("oz")))
        {
            try {
                // The operand is first turned into an ImperialVolume, so an ounce mass is
                // reinterpreted as volume by that class, then it is reduced to ounces and scaled
                // by OUNCES_TO_LITER.
                measure = measure.toImperialVolume();
                ImperialVolume imperialVolume = (ImperialVolume) measure;
                measure = imperialVolume.getOunces();
                return new MetricVolume( measure.getAmount().multiply( Number.generate(OUNCES_TO_LITER) ), LITER );
            } catch (IncompatibleTypeException e) {
                // After a failure, measure may already be the imperial volume or its ounce form,
                // and that is returned instead of the original.
                Log.e(LOG_TAG, "Unable to convert " + measure.getMeasure() + " to liters!");
            }
        }
        return measure;
    }

    
    
    @Override
    public ImperialVolume toImperialVolume() throws IncompatibleTypeException {
        Measure liters;
        // getLiters scales a clone, so this instance keeps its unit and amount.
        liters = getLiters();
        // The liter amount times LITER_TO_OUNCES becomes an "oz" measure typed VOLUME.
        ImperialVolume ounces = new ImperialVolume( liters.getAmount().multiply( Number.generate(LITER_TO_OUNCES)) , "oz" );
        ounces.setType(TYPE.VOLUME);
        return ounces;
    }

    @Override
    public ImperialMass toImperialMass() throws IncompatibleTypeException {
        // Goes through imperial ounces of volume and leaves the volume-to-mass step to
        // ImperialVolume.
        return toImperialVolume().toImperialMass();
    }
    
    @Override
    public MetricMass toMetricMass() throws IncompatibleTypeException {
        // Also passes through ImperialVolume, which performs the volume-to-mass step before
        // reaching metric mass.
        return toImperialVolume().toMetricMass();
    }
    
    @Override
    public MetricVolume toMetricVolume() throws IncompatibleTypeException {
        // Returns this same instance, so changes made through the result affect this object.
        return this;
    }

    
    
    
    /**
     * Get an equivalent measure in liters only, or null if it cannot be created.
     */
    public Measure getLiters() {
        Measure liters = null;
        Number metricAmount = m_amount.clone();
        // Example: 250 ml gives 250 × 0.001 = 0.25 l, built as a new MetricVolume.
        metricAmount = metricAmount.multiply( Number.generate(m_sLiterMultiplier.get(m_measure)) );
        try {
            liters = new MetricVolume( metricAmount, LITER);
        } catch (IncompatibleTypeException e) {
            // On failure the error is logged with its exception and null is returned.
            Log.e(LOG_TAG, "Unable to return amount in liters!", e);
        }
        return liters;
    }


    
    /**
     * Convert object to JSON
     */
    @Override
    public JSONObject toJson() throws JSONException {
        // Starts from the superclass fields and adds measure_type, so the JSON records
        // MEASURE_TYPE.
        JSONObject json = super.toJson();
        json.put("measure_type", MEASURE_TYPE);
        return json;
    }
}
