package com.tormedor.cheftap.models.numbers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A number as recipes and grocery items hold it: a Fraction (an exact whole and fraction, as in
 * "1 1/2"), a DecimalNumber (as in "1.5") or a WrittenNumber (as in "one and a half"). The
 * arithmetic methods return a new number of the left-hand operand's type, so a Fraction times a
 * DecimalNumber is a Fraction.
 */
public abstract class Number {

    /* two numbers closer than this compare as equal */
    private static final double EPSILON = 1e-9;

    /* "1 1/2", "1-1/2" and "1 and 1/2" */
    private static final Pattern m_sWholeWithFraction = Pattern.compile("([-+]?\\d+)(?:\\s+|\\s*-\\s*|\\s+and\\s+)(\\d+)\\s*/\\s*(\\d+)");
    /* "1/2", and improper ones such as "3/2" */
    private static final Pattern m_sFraction = Pattern.compile("([-+]?\\d+)\\s*/\\s*(\\d+)");
    /* "2" */
    private static final Pattern m_sWhole = Pattern.compile("[-+]?\\d+");

    /* the single-character vulgar fractions, and what each stands for */
    private static final String m_sVulgarFractions = "\u00bd\u2153\u2154\u00bc\u00be\u2155\u2156\u2157\u2158\u2159\u215a\u2150\u215b\u215c\u215d\u215e\u2151\u2152";
    private static final String[] m_sVulgarValues = { "1/2", "1/3", "2/3", "1/4", "3/4", "1/5", "2/5", "3/5", "4/5",
            "1/6", "5/6", "1/7", "1/8", "3/8", "5/8", "7/8", "1/9", "1/10" };

    public abstract Number add(Number value);

    public abstract Number subtract(Number value);

    public abstract Number multiply(Number value);

    public abstract Number divide(Number value);

    @Override
    public abstract Number clone();

    /**
     * @return this number as a new, reduced Fraction in mixed form.
     */
    public abstract Fraction fractionValue();

    public abstract double doubleValue();

    public float floatValue() { return (float) doubleValue(); }

    /* The whole part, truncated toward zero. */
    public int intValue() { return (int) doubleValue(); }

    public long longValue() { return (long) doubleValue(); }

    /**
     * Adds one to this number and returns it; unlike add, this changes the number itself.
     */
    public abstract Number increment();

    /**
     * Subtracts one from this number and returns it; unlike subtract, this changes the number itself.
     */
    public abstract Number decrement();

    /**
     * @return the JSON form, with "number_type" naming the class so that generate(JSONObject)
     * rebuilds the same kind of number.
     */
    public abstract JSONObject toJson() throws JSONException;

    /**
     * Compares by value, whatever the types, so a DecimalNumber of 0.5 equals a Fraction of 1/2.
     */
    public int compareTo(Number value) {
        double difference = doubleValue() - value.doubleValue();
        if (Math.abs(difference) < EPSILON)
            return 0;
        return difference < 0 ? -1 : 1;
    }

    public boolean equals(Number value) { return value != null && compareTo(value) == 0; }

    /**
     * Rounds to the nearest multiple of 1/denominator. For example, 0.6667 snapped to 1000 is
     * 667/1000 and 1.13 snapped to 8 is 1 1/8. The result is a Fraction unless the subclass keeps
     * its own type.
     */
    public Number snapToDenominator(int denominator) { return fractionValue().snapToDenominator(denominator); }

    /**
     * Reads a number from text: "1 1/2", "1-1/2", "1½", "3/4" and "2" give a Fraction, "1.5" a
     * DecimalNumber and "one and a half" a WrittenNumber. Surrounding whitespace is ignored.
     *
     * @return the number, or null when the text holds none of these forms.
     */
    public static Number generate(String text) {
        if (text == null)
            return null;

        // Vulgar fractions become "n/d" after a space, so "1½" reads as "1 1/2" and "½" as "1/2".
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            int vulgar = m_sVulgarFractions.indexOf(c);
            if (vulgar >= 0)
                builder.append(' ').append(m_sVulgarValues[vulgar]);
            else if (c == '\u2044')
                builder.append('/'); // the fraction slash
            else
                builder.append(c);
        }
        String value = builder.toString().trim().toLowerCase();
        if (value.isEmpty())
            return null;

        try {
            Matcher matcher = m_sWholeWithFraction.matcher(value);
            if (matcher.matches())
                return makeFraction(Long.parseLong(matcher.group(1).replace("+", "")), Long.parseLong(matcher.group(2)), Long.parseLong(matcher.group(3)));

            matcher = m_sFraction.matcher(value);
            if (matcher.matches())
                return makeFraction(0, Long.parseLong(matcher.group(1).replace("+", "")), Long.parseLong(matcher.group(2)));

            if (m_sWhole.matcher(value).matches())
                return makeFraction(Long.parseLong(value.replace("+", "")), 0, 1);
        } catch (NumberFormatException e) {
            // More digits than a long holds; read it as a decimal below.
        }

        if (DecimalNumber.isDecimal(value))
            return new DecimalNumber(Double.parseDouble(value));

        if (WrittenNumber.isWrittenNumber(value))
            return new WrittenNumber(value);

        return null;
    }

    /**
     * @return the value as a Fraction, e.g. 1.5 gives 1 1/2.
     */
    public static Number generate(double value) { return new Fraction(value); }

    /**
     * Rebuilds a number written by toJson.
     */
    public static Number generate(JSONObject json) throws JSONException {
        String numberType = json.getString("number_type");
        switch (numberType) {
            case Fraction.NUMBER_TYPE:
                return new Fraction(json);
            case DecimalNumber.NUMBER_TYPE:
                return new DecimalNumber(json.getDouble("value"));
            case WrittenNumber.NUMBER_TYPE:
                return new WrittenNumber(json);
            default:
                throw new JSONException("Unknown number type " + numberType);
        }
    }

    /* null for a zero denominator, which is no number */
    private static Fraction makeFraction(long whole, long numerator, long denominator) {
        if (denominator == 0)
            return null;
        Fraction fraction = new Fraction();
        fraction.setWhole(whole);
        fraction.setFraction(whole < 0 ? -numerator : numerator, denominator);
        return fraction.fractionValue();
    }
}
