/*
 * Models a quantity in US customary volume units. Free-text unit names are turned into one
 * canonical key through an alias table, and all arithmetic goes through a table of fluid ounces
 * per unit. Adding or subtracting converts both operands to ounces, turning metric volumes from
 * liters into ounces first, and leaves the result in ounces. normalize then rescales those ounces
 * into the largest fitting unit and rounds to eighths. Conversions to mass or metric volume start
 * from getOunces, and a bare oz stays TYPE.UNKNOWN until a type is set or the unit text names
 * "fl".
 */
package com.tormedor.cheftap.models.Measure;

import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.numbers.DecimalNumber;
import com.tormedor.cheftap.models.numbers.Fraction;
import com.tormedor.cheftap.models.numbers.Number;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ImperialVolume extends Measure {
    /**
     * Written as measure_type by toJson and returned by getInstanceType.
     */
    public static final String MEASURE_TYPE = "ImperialVolume";
    private static final String LOG_TAG = "ImperialVolume";

    /**
     * Canonical unit keys, used as values of m_sMeasureLookup and as keys of m_sOzMultiplier, so
     * the two maps meet on these strings.
     */
    protected static final String BARREL = "barrel";
    protected static final String BUSHEL = "bushel";
    protected static final String CUP = "cup";
    protected static final String DESSERTSPOON = "dstspn";
    protected static final String GAL = "gal";
    protected static final String GILL = "gill";
    protected static final String HOGSHEAD = "hogshead";
    protected static final String JIGGER = "jigger";
    protected static final String PECK = "peck";
    protected static final String PINT = "pint";
    protected static final String QUART = "quart";
    protected static final String SHOT = "shot";
    protected static final String TBSP = "tbsp";
    protected static final String TSP = "tsp";

    /**
     * Fluid ounces per canonical unit. Every value in m_sMeasureLookup needs a key here, because
     * getOunces, add and subtract look the factor up without a null check.
     */
    private static final HashMap<String, Double> m_sOzMultiplier;
    /**
     * Maps lowercase aliases to canonical units. normalizeMeasure lowercases the text and strips
     * "fluid", "fl" and "heaping" before the lookup, so a key with uppercase letters or one of
     * those substrings can never match.
     */
    private static final HashMap<String, String> m_sMeasureLookup;
    static {
        m_sMeasureLookup = new HashMap<>();
        m_sMeasureLookup.put("oz",             "oz");
        m_sMeasureLookup.put("ozs",            "oz");
        m_sMeasureLookup.put("ounce",          "oz");
        m_sMeasureLookup.put("ounces",         "oz");
        m_sMeasureLookup.put(CUP, CUP);
        m_sMeasureLookup.put("cups",           CUP);
        m_sMeasureLookup.put("cps",            CUP);
        m_sMeasureLookup.put("c",              CUP);
        m_sMeasureLookup.put("cs",             CUP);
        m_sMeasureLookup.put(GILL, GILL);
        m_sMeasureLookup.put("gills",          GILL);
        m_sMeasureLookup.put(PINT, PINT);
        m_sMeasureLookup.put("pints",          PINT);
        m_sMeasureLookup.put("pts",            PINT);
        m_sMeasureLookup.put("pt",             PINT);
        m_sMeasureLookup.put(QUART, QUART);
        m_sMeasureLookup.put("quarts",         QUART);
        m_sMeasureLookup.put("qt",             QUART);
        m_sMeasureLookup.put("qts",            QUART);
        m_sMeasureLookup.put("gallon",  GAL);
        m_sMeasureLookup.put("gallons", GAL);
        m_sMeasureLookup.put(GAL,       GAL);
        m_sMeasureLookup.put("gals",    GAL);
        m_sMeasureLookup.put("teaspoon",  TSP);
        m_sMeasureLookup.put("teaspoons", TSP);
        m_sMeasureLookup.put("t",         TSP);
        m_sMeasureLookup.put(TSP,         TSP);
        m_sMeasureLookup.put("tsps",      TSP);
        m_sMeasureLookup.put("tablespoon",  TBSP);
        m_sMeasureLookup.put("tablespoons", TBSP);
        m_sMeasureLookup.put("tbs",       TBSP);
        m_sMeasureLookup.put(TBSP,       TBSP);
        m_sMeasureLookup.put("tbsps",      TBSP);
        m_sMeasureLookup.put("tblsp",      TBSP);
        m_sMeasureLookup.put("tblsps",     TBSP);
        m_sMeasureLookup.put("tsbp",       TBSP);
        m_sMeasureLookup.put("tsbps",      TBSP);
        m_sMeasureLookup.put(DESSERTSPOON,        DESSERTSPOON);
        m_sMeasureLookup.put("dsp",               DESSERTSPOON);
        m_sMeasureLookup.put("dsps",              DESSERTSPOON);
        m_sMeasureLookup.put("dessertspoon",      DESSERTSPOON);
        m_sMeasureLookup.put("dessert spoon",     DESSERTSPOON);
        m_sMeasureLookup.put("dessertspoons",     DESSERTSPOON);
        m_sMeasureLookup.put("dessert spoons",    DESSERTSPOON);
        m_sMeasureLookup.put(SHOT, SHOT);
        m_sMeasureLookup.put("shots",  SHOT);
        m_sMeasureLookup.put(JIGGER, JIGGER);
        m_sMeasureLookup.put("jiggers",        JIGGER);
        m_sMeasureLookup.put("measure",        JIGGER);
        m_sMeasureLookup.put("measures",       JIGGER);
        m_sMeasureLookup.put(BARREL, BARREL);
        m_sMeasureLookup.put("barrels", BARREL);
        m_sMeasureLookup.put(HOGSHEAD, HOGSHEAD);
        m_sMeasureLookup.put("hogsheads", HOGSHEAD);
        m_sMeasureLookup.put(PECK, PECK);
        m_sMeasureLookup.put("pecks", PECK);
        m_sMeasureLookup.put("bushel",  BUSHEL);
        m_sMeasureLookup.put("bushels", BUSHEL);

        m_sOzMultiplier = new HashMap<>();
        // Worked check: 3 tsp × 0.166667 ≈ 0.5 oz, which is one tbsp, and a gallon at 128 equals
        // 16 cups at 8.
        m_sOzMultiplier.put(TSP,         0.166667);          // US teaspoon
        m_sOzMultiplier.put(DESSERTSPOON, 0.400316807);      // Dessertspoon
        m_sOzMultiplier.put(TBSP,        0.5);               // US tablespoon
        m_sOzMultiplier.put("oz",        1.0);
        m_sOzMultiplier.put(SHOT,       ((double)3) / 2);   // Same as a jigger
        m_sOzMultiplier.put(JIGGER,   ((double)3) / 2);   // Jigger
        m_sOzMultiplier.put(GILL,        4.0);               // Gill
        m_sOzMultiplier.put(CUP,          8.0);               // US Cup
        m_sOzMultiplier.put(PINT,        16.0);              // US Pint
        m_sOzMultiplier.put(QUART,        32.0);              // US Quart
        m_sOzMultiplier.put(GAL,         128.0);             // US Gallon
        m_sOzMultiplier.put(PECK,      297.893695);        // US Peck
        m_sOzMultiplier.put(BUSHEL,    1191.57478);        // US Bushel
        m_sOzMultiplier.put(BARREL,      4032.0);            // US Barrel
        m_sOzMultiplier.put(HOGSHEAD,    8064.0);            // US Hogshead
    }

    // Inquire if this measure is of the Measure subtype:
    public static boolean isType(String measure) {
        // True exactly when the text maps to a known unit. A null argument throws rather than
        // returning false, since normalizeMeasure calls a method on it.
        return (normalizeMeasure(measure) != null);
    }

    // Maps a measure string to its canonical imperial volume unit, or null if unknown
    protected static String normalizeMeasure(String measure) {
        // Do some preliminary correction:
        if (measure.equalsIgnoreCase("tbs.")) {
            measure = Measure.normalizeMeasure(measure);
        }
        measure = Measure.normalizeMeasure(measure);

        // "T" and "tb" stand for tablespoon
        if ((measure.equals("T")) || measure.equalsIgnoreCase("tb")) {
            measure = TBSP;
        }

        // Categorize the resulting measure:
        String normalized = measure.toLowerCase()
                .replace("fluid", "")
                .replace("fl", "")
                .replace("heaping", "").trim();
        return m_sMeasureLookup.get(normalized);
    }


    public ImperialVolume(Number amount, String measure) throws IncompatibleTypeException {
        // The raw text is kept for the "fl" check because normalizing drops it: "fl oz" and "oz"
        // both become oz, but only the first is marked VOLUME.
        m_measure = normalizeMeasure(measure);
        if (measure.toLowerCase().contains("fl") || !m_measure.contains("oz")) {
            m_type = TYPE.VOLUME;
        } else {
            // A plain "oz" may be a weight ounce rather than a fluid ounce
            m_type = TYPE.UNKNOWN;
        }
        m_amount = amount.snapToDenominator(1000).fractionValue();
    }
    /**
     * A type of UNKNOWN keeps whatever the two-argument constructor chose. Any other type is
     * assigned directly, without going through setType.
     */
    public ImperialVolume(Number amount, String measure, TYPE type) throws IncompatibleTypeException {
        this(amount, measure);
        if (type != TYPE.UNKNOWN) {
            m_type = type;
        }
    }
    public ImperialVolume(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public void setType(TYPE type) throws IncompatibleTypeException {
        // Only VOLUME is stored. MASS throws, and any other value, such as UNKNOWN, is ignored and
        // leaves the current type.
        if (type == TYPE.VOLUME) {
            m_type = type;
        } else if (type == TYPE.MASS) {
            throw new IncompatibleTypeException("An ImperialVolume cannot be set to TYPE.MASS!");
        }
    }

    @Override
    public void add(Measure additionalMeasure) throws IncompatibleTypeException {
        // A null operand leaves this measure unchanged.
        if (additionalMeasure == null) {
            return;
        }
        // Metric volumes become ounces here. Other measures pass through unchanged and are
        // accepted only if their unit string is an imperial volume alias.
        additionalMeasure = convert(additionalMeasure);
        if (isType(additionalMeasure.getMeasure())) {
            // Both sides are scaled to ounces before summing. For example, 1 cup plus 2 tbsp is
            // 1×8 + 2×0.5 = 9 oz; call normalize to get a larger unit back.
            m_amount = m_amount.clone()
                    .multiply( new DecimalNumber(m_sOzMultiplier.get(m_measure)) )
                    .add( additionalMeasure.getAmount().clone()
                            .multiply( new DecimalNumber(m_sOzMultiplier.get(additionalMeasure.getMeasure())))
                    );
            m_measure = "oz"; // The sum is expressed in ounces
        } else {
            throw new IncompatibleTypeException("Adding type '" + additionalMeasure.getMeasure() + "' not supported");
        }
    }
    @Override
    public void subtract(Measure additionalMeasure) throws IncompatibleTypeException {
        if (additionalMeasure == null) {
            return;
        }
        additionalMeasure = convert(additionalMeasure);
        if (isType(additionalMeasure.getMeasure())) {
            // Uses the same ounce scaling as add: 1 cup minus 2 tbsp is 8 − 1 = 7 oz.
            m_amount = m_amount.clone()
                    .multiply( new DecimalNumber(m_sOzMultiplier.get(m_measure)) )
                    .subtract( additionalMeasure.getAmount().clone()
                            .multiply( new DecimalNumber(m_sOzMultiplier.get(additionalMeasure.getMeasure())))
                    );
            m_measure = "oz"; // The difference is expressed in ounces
        } else {
            throw new IncompatibleTypeException("Subtracting type '" + additionalMeasure.getMeasure() + "' not supported");
        }
    }

    @Override
    protected Measure convert(Measure measure) {
        // Converts through liters, multiplying the amount in liters by LITER_TO_OUNCES to get
        // ounces. The result carries TYPE.UNKNOWN because its unit text is plain oz. If
        // construction throws, the liter measure is logged and returned instead.
        if (measure instanceof MetricVolume) {
            Measure liters = ((MetricVolume)measure).getLiters();
            try {
                measure = new ImperialVolume(
                        liters.getAmount().multiply(Number.generate(LITER_TO_OUNCES)),
                        "oz"
                );
            } catch (IncompatibleTypeException ite) {
                com.tormedor.cheftap.logging.Log.e(LOG_TAG, "Unable to convert liters to ounces!", ite);
                measure = liters;
            }
        }

        return measure;
    }

    @Override
    public Measure normalize() {
        // Collapses the amount to ounces first, so the unit choice below only compares ounce
        // counts.
        Measure ounces = getOunces();
        m_amount = ounces.getAmount();
        m_measure = "oz";
        // The integer value of the ounces drives the unit choice, while the full amount, fractions
        // included, is what gets divided.
        int osz = m_amount.intValue();

        // The four largest units are taken as soon as the threshold is reached, even for
        // fractional results, e.g. 300 oz / 297.893695 ≈ 1.007 peck. The peck and bushel
        // thresholds are not whole, so 298 oz is the least that becomes a peck.
        if (osz >= m_sOzMultiplier.get(HOGSHEAD)) {
            m_amount = m_amount.divide(Number.generate(m_sOzMultiplier.get(HOGSHEAD)));
            m_measure = HOGSHEAD;
        } else if (osz >= m_sOzMultiplier.get(BARREL)) {
            m_amount = m_amount.divide(Number.generate(m_sOzMultiplier.get(BARREL)));
            m_measure = BARREL;
        } else if (osz >= m_sOzMultiplier.get(BUSHEL)) {
            m_amount = m_amount.divide(Number.generate(m_sOzMultiplier.get(BUSHEL)));
            m_measure = BUSHEL;
        } else if (osz >= m_sOzMultiplier.get(PECK)) {
            m_amount = m_amount.divide(Number.generate(m_sOzMultiplier.get(PECK)));
            m_measure = PECK;
        } else if (osz >= m_sOzMultiplier.get(GAL) && isWhole(osz, GAL)) {
            m_amount = m_amount.divide(Number.generate(m_sOzMultiplier.get(GAL)));
            m_measure = GAL;
        } else if (osz >= m_sOzMultiplier.get(CUP) && isWhole(osz, CUP)) {
            m_amount = m_amount.divide(Number.generate(m_sOzMultiplier.get(CUP)));
            m_measure = CUP;
        }
        m_amount = m_amount.fractionValue();

        // Fractions finer than eighths are snapped to eighths. For example, 24.25 oz has whole
        // part 24, so it becomes 97/32 cup and then about 3 cups.
        if (((Fraction)m_amount).getDenominator() > 8) {
            m_amount = m_amount.snapToDenominator(8);
            // This is reached only when the fraction needed snapping, and only for amounts left in
            // ounces below 0.75; piecesOfEight is inherited from Measure.
            if ( (m_amount.doubleValue() < 0.75) && (m_measure.equalsIgnoreCase("oz")) ) {
                // "Pieces of eight"
                piecesOfEight();
            }
        }

        // The instance is changed in place and returned.
        return this;
    }

    private boolean isWhole(int i, String key) {
        // int % Double gives a double remainder, so 24 % 8.0 is 0.0 and counts as whole.
        return (i % m_sOzMultiplier.get(key)) == 0;
    }

    @Override
    public ImperialVolume toImperialVolume() throws IncompatibleTypeException {
        // Returns this same instance with its type confirmed as VOLUME, not a copy.
        setType(TYPE.VOLUME);
        return this;
    }
    @Override
    public ImperialMass toImperialMass() throws IncompatibleTypeException {
        // Treats one fluid ounce as one ounce of mass, so 2 cups becomes 16 oz of mass.
        Measure ounces = getOunces();
        ImperialMass mass = new ImperialMass(
                ounces.getAmount(),
                "oz"
        );
        mass.setType(TYPE.MASS);
        return mass;
    }
    @Override
    public MetricVolume toMetricVolume() throws IncompatibleTypeException {
        Measure ounces = getOunces();
        // Multiplies the ounce count by OUNCES_TO_LITER, and the result is always expressed in
        // liters.
        return new MetricVolume(
                ounces.getAmount().multiply(Number.generate(OUNCES_TO_LITER)),
                "l"
        );
    }
    @Override
    public MetricMass toMetricMass() throws IncompatibleTypeException {
        // Goes through ImperialMass, so the same one-to-one ounce mapping applies before the
        // metric step.
        return this.toImperialMass().toMetricMass();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();
        // Adds a measure_type tag alongside the fields written by Measure.toJson.
        jsonObject.put("measure_type", MEASURE_TYPE);
        return jsonObject;
    }

    public Measure getOunces() {
        // Builds a new instance in oz, which gets TYPE.UNKNOWN from the constructor. m_measure
        // must be a key of m_sOzMultiplier, since doubleValue is called on the looked-up factor.
        // If construction fails, it logs and returns null.
        try {
            return new ImperialVolume(
                    m_amount.clone().multiply( Number.generate(m_sOzMultiplier.get(m_measure).doubleValue()) ),
                    "oz"
            );
        } catch (IncompatibleTypeException ite) {
            com.tormedor.cheftap.logging.Log.e(LOG_TAG, "Unable to get this measure in ounces!?");
        }
        return null;
    }

    @Override
    public String getInstanceType() {
        return MEASURE_TYPE;
    }
}
