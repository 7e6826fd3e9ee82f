package com.tormedor.cheftap.models.Measure;

import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.numbers.Number;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A measure whose unit text is not recognised. It keeps the unit text as given, combines only with
 * measures that have the same text, and refuses every unit conversion.
 */
public class UnknownMeasure extends Measure {
	private static final String LOG_TAG = "UnknownMeasure";
	public static final String MEASURE_TYPE = LOG_TAG;

	public UnknownMeasure(Number amount, String measureOf) {
		m_amount = amount;
		if (measureOf != null) {
			// Lower-cased and trimmed so that "Cups " and "cups" compare equal in add and
			// subtract. A null unit leaves m_measure unset by this constructor.
			m_measure = measureOf.toLowerCase().trim();
		}
		Log.w(LOG_TAG, "Creating UnknownMeasure for " + this.toString());
	}

	public UnknownMeasure(JSONObject json) throws JSONException {
		super(json);
	}

	@Override
	public void setType(TYPE type) throws IncompatibleTypeException {
		// Takes any type without checking, so this override never throws.
		m_type = type;
	}

	@Override
	protected Measure convert(Measure measure) {
		// Unknown units have no conversion rules, so the argument comes back unchanged.
		return measure;
	}

	/**
	 * Adds the amount of another measure with the same unit text.
	 */
	public void add(Measure measure) throws IncompatibleTypeException {
		// this is an unknown measure, so all we have to do is check that we are trying to
		// add the same unknown measure
		if (!m_measure.equals(measure.getMeasure())) {
			// This is an exact, case-sensitive match on the unit text, so "cup" and "cups" count
			// as different units.
			throw new IncompatibleTypeException("The type '" + measure.getMeasure()
			+ "' is incompatible with '" + m_measure + "'.");
		}
		m_amount.add(measure.getAmount());
	}

	/**
	 * Subtracts the amount of another measure with the same unit text.
	 */
	public void subtract(Measure measure) throws IncompatibleTypeException {
		// this is an unknown measure, so all we have to do is check that we are trying to
		// subtract the same unknown measure
		if (!m_measure.equals(measure.getMeasure())) {
			throw new IncompatibleTypeException("The type '" + measure.getMeasure()
			+ "' is incompatible with '" + m_measure + "'.");
		}
		m_amount.subtract(measure.getAmount());
	}

	@Override
	public ImperialVolume toImperialVolume() throws IncompatibleTypeException {
		// Callers must be ready for every conversion on an unknown measure to fail.
		throw new IncompatibleTypeException("Can't convert an Unknown measure to anything.");
	}

	@Override
	public ImperialMass toImperialMass() throws IncompatibleTypeException {
		throw new IncompatibleTypeException("Can't convert an Unknown measure to anything.");
	}

	@Override
	public MetricVolume toMetricVolume() throws IncompatibleTypeException {
		throw new IncompatibleTypeException("Can't convert an Unknown measure to anything.");
	}

	@Override
	public MetricMass toMetricMass() throws IncompatibleTypeException {
		throw new IncompatibleTypeException("Can't convert an Unknown measure to anything.");
	}

	@Override
	public Measure normalize() {
		// The unknown measure doesn't know how to normalize.
		return this;
	}

	@Override
	public String getInstanceType() {
		return MEASURE_TYPE;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject result = super.toJson();
		// Tags the base fields with this class's type name.
		result.put("measure_type", MEASURE_TYPE);
		return result;
	}

}
