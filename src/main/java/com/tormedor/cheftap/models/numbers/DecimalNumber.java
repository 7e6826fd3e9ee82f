package com.tormedor.cheftap.models.numbers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A number written with decimals, as in "1.5". It is shown with at most three decimals, so metric
 * amounts keep their decimal form where a Fraction would show "1 1/2".
 */
public class DecimalNumber extends Number {

    /* name of this number type, written into its JSON form */
    public final static String NUMBER_TYPE = "DecimalNumber";

    /* digits with an optional decimal point: "2", "1.5", ".5", "2." */
    private final static Pattern m_sDecimal = Pattern.compile("[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)");

    private double m_value;

    public DecimalNumber(double value) { m_value = value; }

    /**
     * @return whether the whole text is a number written in digits, with or without decimals.
     */
    public static boolean isDecimal(String text) { return text != null && m_sDecimal.matcher(text.trim()).matches(); }

    @Override
    public Number add(Number value) { return new DecimalNumber(m_value + value.doubleValue()); }

    @Override
    public Number subtract(Number value) { return new DecimalNumber(m_value - value.doubleValue()); }

    @Override
    public Number multiply(Number value) { return new DecimalNumber(m_value * value.doubleValue()); }

    @Override
    public Number divide(Number value) { return new DecimalNumber(m_value / value.doubleValue()); }

    @Override
    public Number clone() { return new DecimalNumber(m_value); }

    @Override
    public Fraction fractionValue() { return new Fraction(m_value); }

    @Override
    public double doubleValue() { return m_value; }

    @Override
    public Number increment() {
        m_value += 1;
        return this;
    }

    @Override
    public Number decrement() {
        m_value -= 1;
        return this;
    }

    /**
     * Rounds to the nearest multiple of 1/denominator and stays a DecimalNumber, e.g. 0.6667
     * snapped to 1000 is 0.667.
     */
    @Override
    public Number snapToDenominator(int denominator) { return new DecimalNumber((double) Math.round(m_value * denominator) / denominator); }

    /**
     * At most three decimals and no trailing zeros: 3.0 is "3", 1.25 is "1.25".
     */
    @Override
    public String toString() {
        return BigDecimal.valueOf(m_value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("number_type", NUMBER_TYPE);
        json.put("value", m_value);
        return json;
    }
}
