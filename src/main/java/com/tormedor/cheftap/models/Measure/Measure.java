package com.tormedor.cheftap.models.Measure;

import android.text.TextUtils;

import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.numbers.Fraction;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Measure is a class used to describe measures of volume and weight.
 *
 * Concrete measures include:
 *  - UnknownMeasure: used when we aren't sure if the measure is a mass or a volume.
 *  - ImperialMass: describes weight measurements in Imperial units, such as oz and pound.
 *  - ImperialVolume: describes volume measurements in Imperial units, such as teaspoon, cup, and
 *    barrel.
 *  - MetricMass
 *  - MetricVolume
 */
public abstract class Measure {
    private static final String LOG_TAG = Measure.class.getSimpleName();

    // Conversion from ounces to grams
    protected static final double OUNCES_TO_GRAMS = 28.3495;
    // Conversion from grams to ounces
    protected static final double GRAMS_TO_OUNCES = 0.035274;
    // Conversion from ounces to liters and from liters to ounces
    protected static final double OUNCES_TO_LITER = 0.0295735;
    /**
     * This is 1/0.0295735 rounded. One ounce converted to liters and back gives about 0.9999983.
     */
    protected static final double LITER_TO_OUNCES = 33.814;

    /**
     * Enumeration type used to differentiate between Volume-type measures, and Mass-type measures,
     * Used in conversion.
     */
    public enum TYPE {
        /**
         * Used when a unit could be either mass or volume, or is not recognised.
         */
        UNKNOWN,
        MASS,        // Includes grams, ounces, pounds, etc
        VOLUME      // includes Teaspoons, cups, gallons, etc
    }

    /* Static members */
    /** Ounces, mostly used for Imperial weight.  */
    public static final String OZ = "oz";

    /**
     * List of Unit measurements used for measuring ingredients.
     */
    private static ArrayList<String> m_sMeasureTypes = null;

    private static HashMap<String, String> m_measurePlurals = null;

    /**
     * Sets up the static list Unit measurements used for measuring ingredients.
     * @return the list of measurement types that we use
     */
    public static ArrayList<String> getMeasureTypes() {
        // Built once and then shared. Callers get the same mutable list, so changes to it affect
        // every later caller.
        if (m_sMeasureTypes != null) {
            return m_sMeasureTypes;
        }
        // Singleton
        final ArrayList<String> temp = new ArrayList<>();

        // UnknownMeasure has no units or type.
        temp.add("");

        // Imperial Weight units
        temp.add("oz");
        temp.add("lbs");

        // Metric Weight units
        temp.add("g");
        temp.add("mg");
        temp.add("kg");

        // Imperial Volume units
        temp.add("tsp");
        temp.add("tbsp");
        temp.add("cup");
        temp.add("dstspn");
        temp.add("pint");
        temp.add("quart");
        temp.add("gal");

        /* Metric Volume units */
        temp.add("ml");
        temp.add("l");
        temp.add("dl");

        // Obscure Imperial Volume units
        temp.add("barrel");
        temp.add("bushel");
        temp.add("gill");
        temp.add("hogshead");
        temp.add("jigger");
        temp.add("peck");
        temp.add("shot");

        // Obscure Metric Units (prefix based)
        temp.add("cl");
        temp.add("dal");
        temp.add("hl");
        temp.add("kl");
        // Unit strings are case sensitive. "Ml" and "ml", and "Mg" and "mg", are different units
        // here.
        temp.add("Ml");
        temp.add("Gl");
        temp.add("Tl");
        temp.add("cg");
        temp.add("dg");
        temp.add("dag");
        temp.add("hg");
        temp.add("Mg");
        temp.add("Gg");
        temp.add("Tg");

        // Assigned only after the list is complete, so this field never refers to a partly filled
        // list.
        m_sMeasureTypes = temp;

        return m_sMeasureTypes;
    }

    /** the amount of the measure */
    protected com.tormedor.cheftap.models.numbers.Number m_amount;

    /** what kind of measure this is, such as cup, or teaspoon  */
    protected String m_measure;

    /** Measures have a type that can either be unknown, Volume-type, or Mass type.*/
    protected TYPE m_type;

    /**
     * Default constructor, initializes the type to unknown, the amount to 0 and no units.
     */
    protected Measure() {
        super();

        m_amount = new Fraction();
        // A null unit makes toString print the amount alone.
        m_measure = null;
        m_type = TYPE.UNKNOWN;
    }

    /**
     * Builds a measure from its JSON representation.
     * @param jsonMeasure the JSON object holding amount, measure and type
     * @throws JSONException when a field is missing or invalid
     */
    public Measure(JSONObject jsonMeasure) throws JSONException {
        m_amount = com.tormedor.cheftap.models.numbers.Number.generate(jsonMeasure.getJSONObject("amount"));
        m_measure = jsonMeasure.getString("measure");
        // Enum.valueOf throws IllegalArgumentException, not JSONException, for a type name that is
        // not UNKNOWN, MASS or VOLUME.
        m_type = TYPE.valueOf(jsonMeasure.getString("type"));
    }

    /**
     * Generates a measurement of a value and name.  Depending upon the value of the string it
     * generates a specific implementation.  If the value gets passed as null, or we don't know
     * the measure, then it creates UnknownMeasure.
     * @param measure the amount of measure
     * @param value the type of actual measure
     * @param type can specify if we know if it is a mass or volume.
     *
     * @return The Measure
     */
    public static Measure generate(com.tormedor.cheftap.models.numbers.Number measure, String value, TYPE type) {
        try {
            // When the requested type disagrees with the unit family, the unit is converted to the
            // requested type within the same system. For example, a cup asked for as MASS becomes
            // an ImperialMass. Imperial units are tested before metric ones.
            if ((type == TYPE.MASS) &&
                (ImperialMass.isType(value) || ImperialVolume.isType(value))) {
                if (ImperialVolume.isType(value)) {
                    ImperialVolume volumeConvert = new ImperialVolume(measure.clone(), value);
                    return volumeConvert.toImperialMass();
                }
                else {
                    return new ImperialMass(measure.clone(), value, type);
                }
            } else if ((type == TYPE.VOLUME) &&
                       (ImperialVolume.isType(value) || ImperialMass.isType(value))) {
                if (ImperialMass.isType(value)) {
                    ImperialMass massConvert = new ImperialMass(measure.clone(), value);
                    return massConvert.toImperialVolume();
                }
                else {
                    return new ImperialVolume(measure.clone(), value, type);
                }
            } else if ((type == TYPE.MASS)
                        && (MetricMass.isType(value) || MetricVolume.isType(value))) {
                if (MetricVolume.isType(value)) {
                    MetricVolume volumeConvert = new MetricVolume(measure.clone(), value);
                    return volumeConvert.toMetricMass();
                }
                else {
                    return new MetricMass(measure.clone(), value, type);
                }
            } else if ((type == TYPE.VOLUME)
                       && (MetricVolume.isType(value)
                       || MetricMass.isType(value))) {
                if (MetricMass.isType(value)) {
                    MetricMass massConvert = new MetricMass(measure.clone(), value);
                    return massConvert.toMetricVolume();
                }
                else {
                    return new MetricVolume(measure.clone(), value, type);
                }
            } else if (type == TYPE.UNKNOWN) {
                // With no known type, the first isType match wins, in the order imperial mass,
                // imperial volume, metric mass, metric volume.
                if (ImperialMass.isType(value)) {
                    return new ImperialMass(measure.clone(), value, type);
                } else if (ImperialVolume.isType(value)) {
                    return new ImperialVolume(measure.clone(), value, type);
                } else if (MetricMass.isType(value)) {
                    return new MetricMass(measure.clone(), value, type);
                } else if (MetricVolume.isType(value)) {
                    return new MetricVolume(measure.clone(), value, type);
                }
            }
        } catch (Throwable e) {
            // Fall back to an unknown measure below.
            Log.w(LOG_TAG, e);
        }

        // Fall through, just return generic.
        if (null == measure) {
            measure = com.tormedor.cheftap.models.numbers.Number.generate(0);
        }
        return new UnknownMeasure(measure.clone(), value);
    }

    public static Measure generate(JSONObject jsonMeasure) throws JSONException {
        String instance_type = jsonMeasure.getString("instance_type");
        Measure measure = null;
        switch (instance_type) {
            case "UnknownMeasure":
                com.tormedor.cheftap.models.numbers.Number amount =
                    com.tormedor.cheftap.models.numbers.Number.generate(
                        jsonMeasure.getJSONObject("amount"));
                // A stored UnknownMeasure is rebuilt through generate(), so it comes back as a
                // concrete subclass if its unit is now recognised.
                measure = Measure.generate(amount,
                        jsonMeasure.getString("measure"),
                        TYPE.valueOf(jsonMeasure.getString("type")));
                break;
            case "ImperialVolume":
                measure = new ImperialVolume(jsonMeasure);
                break;
            case "ImperialMass":
                measure = new ImperialMass(jsonMeasure);
                break;
            case "MetricMass":
                measure = new MetricMass(jsonMeasure);
                break;
            case "MetricVolume":
                measure = new MetricVolume(jsonMeasure);
                break;
            default:
                // Only the five instance_type names written by getInstanceType are accepted.
                throw new JSONException("Unknown Measure instance type");
        }
        return measure;
    }

    /** Validates and Normalizes input */
    protected static String normalizeMeasure(String measure) {
        if (TextUtils.isEmpty(measure)) {
            return "";
        }

        // replace periods, hyphens and dashes with spaces.
        measure  = measure.replace('.', ' ')
                            .replace('-', ' ')
                            .replace('\u2013',' ')
                            .replace('\u2014',' ');
        return measure.trim();
    }


    /**
     * Rounds the fractional part of the amount up to the next eighth.
     */
    protected void piecesOfEight() {
        // Rounds the fractional part up to the next eighth and never down. For example, 2.3 has
        // remainder 0.3, which is above 2/8, so it becomes 2.375. A remainder of exactly 0.25
        // stays 0.25, and anything above 7/8 becomes the next whole number. Eighths are exact in
        // float, so these comparisons do not drift.
        double wholeUnit = Math.floor(m_amount.doubleValue());
        // Floor moves negative amounts downward, so -1.3 gives remainder 0.7 and rounds to -1.25,
        // toward positive.
        double remainder = m_amount.doubleValue() - Math.floor(m_amount.doubleValue());
        if (remainder > 0) {
            if (remainder > (7f / 8)) {
                m_amount = com.tormedor.cheftap.models.numbers.Number.generate(wholeUnit + 1);
            } else if (remainder > (6f / 8f)) {
                m_amount = com.tormedor.cheftap.models.numbers.Number.generate(wholeUnit + (7f / 8));
            } else if (remainder > (5f / 8f)) {
                m_amount = com.tormedor.cheftap.models.numbers.Number.generate(wholeUnit + (6f / 8f));
            } else if (remainder > (4f / 8f)) {
                m_amount = com.tormedor.cheftap.models.numbers.Number.generate(wholeUnit + (5f / 8f));
            } else if (remainder > (3f / 8f)) {
                m_amount = com.tormedor.cheftap.models.numbers.Number.generate(wholeUnit + (4f / 8f));
            } else if (remainder > (2f / 8f)) {
                m_amount = com.tormedor.cheftap.models.numbers.Number.generate(wholeUnit + (3f / 8f));
            } else if (remainder > (1f / 8f)) {
                m_amount = com.tormedor.cheftap.models.numbers.Number.generate(wholeUnit + (2f / 8f));
            } else if (remainder > 0) {
                m_amount = com.tormedor.cheftap.models.numbers.Number.generate(wholeUnit + (1f / 8f));
            }
        }
    }


    /**
     * @return The amount of measure (such as 1 cup of water)
     */
    public com.tormedor.cheftap.models.numbers.Number getAmount()
    {
        // This returns the stored number itself, so changes made to it change this measure.
        return m_amount;
    }

    /**
     * Sets a new amount of measure.
     * @param amount the amount we wish to set
     */
    public void setAmount(com.tormedor.cheftap.models.numbers.Number amount)
    {
        // Snapping to thousandths keeps values like 0.6667 printable as simple fractions. A null
        // amount throws here.
        m_amount = amount.snapToDenominator(1000);
    }

    /**
     * Increases amount of measure by 1
     */
    public Measure increment() {
        // Changes the stored number in place and returns this measure so calls can be chained.
        m_amount.increment();
        return this;
    }

    /**
     * Decreases amount of measure by 1
     */
    public Measure decrement() {
        m_amount.decrement();
        return this;
    }


    /** @return The type of measure (such as cup, or teaspoon or ounce via our measure constants) */
    public String getMeasure() {
        return m_measure;
    }

    /**
     * Volume is simply a cup, teaspoon, gal, etc.  Mass is anything related to weight like oz,
     * pounds, grams, etc.
     *
     * @return the TYPE identifier for the subclass
     */
    public TYPE getType() {
        return m_type;
    }

    /**
     * Just change the type to something else like a mass to volume, like liters versus grams.
     * @param type the type we want to change to.
     * @throws IncompatibleTypeException if the type of measure isn't compatible with other measure
     */
    public abstract void setType(TYPE type) throws IncompatibleTypeException;

    /**
     * @return normalize implementation for the type of measure.
     */
    public abstract Measure normalize();

    /**
     * Returns the instance_type that the JSON object will contain, so we can determine which
     * class to instantiate.
     *
     * @return the instance_type for the measure.
     */
    public abstract String getInstanceType();

    /**
     * Creates a json object from the given Measure.
     * @return The JSON object that contains the Measure.
     * @throws JSONException when the creation of object fails.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonMeasure = new JSONObject();

        // These four keys must match those read by the JSON constructor and generate(JSONObject).
        // The type is written as the enum name so valueOf can read it back.
        jsonMeasure.put("instance_type", this.getInstanceType());
        jsonMeasure.put("amount", m_amount.toJson());
        jsonMeasure.put("measure", m_measure);
        jsonMeasure.put("type", m_type.toString());

        return jsonMeasure;
    }

    /**
     * Adds another measurement.
     * @param measure the measurement we're adding.
     */
	public abstract void add(Measure measure) throws IncompatibleTypeException;

    /**
     * subtracts another measurement.
     * @param measure the measurement we're subtracting.
     */
	public abstract void subtract(Measure measure) throws IncompatibleTypeException;

	/**
	 * This generates an outgoing conversion of my measure we want.
	 *
	 * @param measure measure we want to convert to.
	 *
	 * @return the measure
	 */
	protected abstract Measure convert(Measure measure);

    /**
     * This generates an outgoing conversion of my measure we want.
     *
     * @return The converted
     * @throws IncompatibleTypeException if the type isn't compatible.
     */
    public abstract ImperialMass toImperialMass() throws IncompatibleTypeException;

    /**
     * This generates an outgoing conversion of my measure we want.
     *
     * @return The converted
     * @throws IncompatibleTypeException if the type isn't compatible.
     */
	public abstract ImperialVolume toImperialVolume() throws IncompatibleTypeException;

	/**
	 * This generates an outgoing conversion of my measure we want.
	 *
     * @return The converted
     * @throws IncompatibleTypeException if the type isn't compatible.
     */
	public abstract MetricMass toMetricMass() throws IncompatibleTypeException;

	/**
	 * This generates an outgoing conversion of my measure we want.
	 *
	 * @return The converted
     * @throws IncompatibleTypeException if the type isn't compatible.
	 */
	public abstract MetricVolume toMetricVolume() throws IncompatibleTypeException;

    /**
     * Measures are converted to another measure.
     *
     * @param type the type we want to try.
     * @return the measure
	 */
	public Measure convert(String type)
	{
		// If conversion fails or the unit is not recognised, this measure itself is normalized and
		// returned.
		Measure measure = this;
		try {
			if (ImperialMass.isType(type))
				measure = (measure.toImperialMass());
			else if (ImperialVolume.isType(type))
				measure = (measure.toImperialVolume());
			else if (MetricMass.isType(type))
				measure = (measure.toMetricMass());
			else if (MetricVolume.isType(type))
				measure = (measure.toMetricVolume());
		} catch (Throwable e) {
            // We'll just return what we have then.
		    Log.e(LOG_TAG, "Unable to convert", e);
        }

        // normalize() runs on both the converted and the unconverted result.
        return measure.normalize();
	}

	/**
	 * Try to be readable, with fractions when needed.
	 * @return a string version of us.
	 */
	@Override
	public String toString()
	{
		StringBuilder strRet = new StringBuilder();

		if (m_amount != null) {
            // Try snapping things at 1000ths, such that we can do 7/8 rather than
            // straight decimal that creeps out.
            com.tormedor.cheftap.models.numbers.Number number = m_amount.snapToDenominator(1000);
            if (number instanceof Fraction) {
                Fraction amountFract = (Fraction) number;
                // Only the numerator of the snapped fraction is checked. Repeating decimals such
                // as 2/3 can round to 666 or 667 thousandths, so both values print as the same
                // simple fraction. For example, 0.6667 snaps to 667/1000 and prints "2/3". 999
                // prints "1".
                switch ((int) amountFract.getNumerator()) {
                    case 166:   strRet.append("1/6");   break;
                    case 167:   strRet.append("1/6");   break;
                    case 285:   strRet.append("2/7");   break;
                    case 286:   strRet.append("2/7");   break;
                    case 428:   strRet.append("3/7");   break;
                    case 429:   strRet.append("3/7");   break;
                    case 555:   strRet.append("5/9");   break;
                    case 556:   strRet.append("5/9");   break;
                    case 666:   strRet.append("2/3");   break;
                    case 667:   strRet.append("2/3");   break;
                    case 777:   strRet.append("7/9");   break;
                    case 778:   strRet.append("7/9");   break;
                    case 571:   strRet.append("4/7");   break;
                    case 714:   strRet.append("5/7");   break;
                    case 833:   strRet.append("5/6");   break;
                    case 857:   strRet.append("6/7");   break;
                    case 858:   strRet.append("6/7");   break;
                    case 222:   strRet.append("2/9");   break;
                    case 333:   strRet.append("1/3");   break;
                    case 444:   strRet.append("4/9");   break;
                    case 888:   strRet.append("8/9");   break;
                    case 889:   strRet.append("8/9");   break;
                    case 999:   strRet.append("1");     break;
                    case 111:   strRet.append("1/9");   break;
                    case 142:   strRet.append("1/7");   break;
                    default:
                        strRet.append(amountFract.toString());
                        break;
                }
            } else {
                strRet.append(m_amount.snapToDenominator(1000).toString());
            }
		}
		// With no unit, only the amount is printed and no trailing space is added.
		if (m_measure != null) {
            strRet.append(" ");
            strRet.append(measureToString());
        }

		return strRet.toString();
	}

    /**
     * An equals which compares the units as well.
     *
     * @param lhs the measure the compare against.
     * @return true if equal, false otherwise.
     */
    public boolean equals(Measure lhs) {
        // This overloads and does not override Object.equals, so collections and equals(Object) do
        // not use it. The TYPE is not compared.
        return this.m_measure.equals(lhs.getMeasure())
                && this.m_amount.equals(lhs.getAmount());
    }

    /**
     * String returned when querying the name of this measurement.
     * @return the string representation of the measurement.
     */
    private String measureToString() {
        // Filled once on first use and then reused by every measure.
        if (m_measurePlurals == null) {
            m_measurePlurals = new HashMap<>();
            m_measurePlurals.put("cup", "cups");
            m_measurePlurals.put("pint", "pints");
            m_measurePlurals.put("quart", "quarts");
            m_measurePlurals.put("gal", "gallons");
            m_measurePlurals.put("barrel", "barrels");
            m_measurePlurals.put("bushel", "bushels");
            m_measurePlurals.put("gill", "gills");
            m_measurePlurals.put("hogshead", "hogsheads");
            m_measurePlurals.put("jigger", "jiggers");
            m_measurePlurals.put("peck", "pecks");
            m_measurePlurals.put("shot", "shots");
        }
        if (m_measurePlurals.containsKey(m_measure)) {
            // Only amounts above one take the plural, so "1 cup" and "1.5 cups". Units missing
            // from the map, such as oz or tsp, are never pluralized.
            if (m_amount.doubleValue() > 1.0) {
                return m_measurePlurals.get(m_measure);
            }
        }

        return m_measure;
    }
}
