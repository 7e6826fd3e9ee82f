package com.tormedor.cheftap.models.numbers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An exact number in mixed form: a whole part and a fraction, as in 1 1/2. Read through the
 * getters it is reduced, with a proper fraction of the whole's sign, so 3/2 reads as whole 1,
 * numerator 1, denominator 2, and a whole number has numerator 0 and denominator 1.
 */
public class Fraction extends Number {

    /* name of this number type, written into its JSON form */
    public final static String NUMBER_TYPE = "Fraction";

    /* a double is read as the simplest fraction within this share of its value */
    private final static double TOLERANCE = 1e-7;
    private final static long MAX_DENOMINATOR = 1000000000L;

    /* As set; setWhole and setFraction store their parts apart, so "three halves" can be set as
     * the fraction 3/2 and a whole of 0. The getters reduce them first. */
    private long m_whole = 0;
    private long m_numerator = 0;
    private long m_denominator = 1;

    public Fraction() { }

    /**
     * The simplest fraction within a ten-millionth of the value, so 0.5 is 1/2, 1/3 as a double
     * (or a float) is 1/3, and 0.166667 is 166667/1000000.
     */
    public Fraction(double value) {
        boolean negative = value < 0;
        double x = Math.abs(value);
        long whole = (long) Math.floor(x);
        double fraction = x - whole;

        // Convergents h/k of the continued fraction of the fractional part.
        long h = 0, k = 1, hPrev = 1, kPrev = 0;
        double rest = fraction;
        while (Math.abs(fraction - (double) h / k) > TOLERANCE * x) {
            double inverse = 1 / rest;
            long a = (long) Math.floor(inverse);
            long hNext = a * h + hPrev;
            long kNext = a * k + kPrev;
            if (kNext > MAX_DENOMINATOR || kNext <= 0)
                break;
            hPrev = h;
            kPrev = k;
            h = hNext;
            k = kNext;
            rest = inverse - a;
            if (rest <= 0)
                break;
        }
        assign(negative ? -(whole * k + h) : whole * k + h, k);
    }

    public Fraction(JSONObject json) throws JSONException {
        m_whole = json.getLong("whole");
        m_numerator = json.getLong("numerator");
        m_denominator = json.getLong("denominator");
    }

    public long getWhole() {
        reduce();
        return m_whole;
    }

    public long getNumerator() {
        reduce();
        return m_numerator;
    }

    public long getDenominator() {
        reduce();
        return m_denominator;
    }

    /**
     * Sets the fraction part and keeps the whole part; the fraction may be improper.
     */
    public void setFraction(long numerator, long denominator) {
        m_numerator = numerator;
        m_denominator = denominator;
    }

    /**
     * Sets the whole part and keeps the fraction part.
     */
    public void setWhole(long whole) {
        m_whole = whole;
    }

    @Override
    public Number add(Number value) {
        Fraction other = value.fractionValue();
        try {
            return make(Math.addExact(Math.multiplyExact(improper(), other.m_denominator), Math.multiplyExact(other.improper(), m_denominator)),
                    Math.multiplyExact(m_denominator, other.m_denominator));
        } catch (ArithmeticException e) {
            return new Fraction(doubleValue() + value.doubleValue());
        }
    }

    @Override
    public Number subtract(Number value) {
        Fraction other = value.fractionValue();
        try {
            return make(Math.subtractExact(Math.multiplyExact(improper(), other.m_denominator), Math.multiplyExact(other.improper(), m_denominator)),
                    Math.multiplyExact(m_denominator, other.m_denominator));
        } catch (ArithmeticException e) {
            return new Fraction(doubleValue() - value.doubleValue());
        }
    }

    @Override
    public Number multiply(Number value) {
        Fraction other = value.fractionValue();
        try {
            return make(Math.multiplyExact(improper(), other.improper()), Math.multiplyExact(m_denominator, other.m_denominator));
        } catch (ArithmeticException e) {
            return new Fraction(doubleValue() * value.doubleValue());
        }
    }

    /**
     * @throws ArithmeticException when the divisor is zero.
     */
    @Override
    public Number divide(Number value) {
        Fraction other = value.fractionValue();
        if (other.improper() == 0)
            throw new ArithmeticException("Division by zero");
        try {
            return make(Math.multiplyExact(improper(), other.m_denominator), Math.multiplyExact(m_denominator, other.improper()));
        } catch (ArithmeticException e) {
            return new Fraction(doubleValue() / value.doubleValue());
        }
    }

    @Override
    public Number clone() { return make(improper(), m_denominator); }

    @Override
    public Fraction fractionValue() { return make(improper(), m_denominator); }

    @Override
    public double doubleValue() { return m_whole + (double) m_numerator / m_denominator; }

    @Override
    public Number increment() {
        assign(improper() + m_denominator, m_denominator);
        return this;
    }

    @Override
    public Number decrement() {
        assign(improper() - m_denominator, m_denominator);
        return this;
    }

    /**
     * Rounds the fraction part to the nearest multiple of 1/denominator and reduces it. For
     * example, 2/3 snapped to 1000 is 667/1000, 7/8 snapped to 1000 stays 7/8, and 1 15/16
     * snapped to 8 is 2.
     */
    @Override
    public Number snapToDenominator(int denominator) {
        reduce();
        long part = Math.round((double) m_numerator * denominator / m_denominator);
        return make(m_whole * denominator + part, denominator);
    }

    /**
     * "1 1/2", "3", "1/2", "-1 1/2" or "0".
     */
    @Override
    public String toString() {
        reduce();
        if (m_whole != 0 && m_numerator != 0)
            return m_whole + " " + Math.abs(m_numerator) + "/" + m_denominator;
        if (m_whole != 0)
            return String.valueOf(m_whole);
        if (m_numerator != 0)
            return m_numerator + "/" + m_denominator;
        return "0";
    }

    @Override
    public JSONObject toJson() throws JSONException {
        reduce();
        JSONObject json = new JSONObject();
        json.put("number_type", NUMBER_TYPE);
        json.put("whole", m_whole);
        json.put("numerator", m_numerator);
        json.put("denominator", m_denominator);
        return json;
    }

    /* the whole value as a numerator over m_denominator */
    private long improper() { return m_whole * m_denominator + m_numerator; }

    private static Fraction make(long numerator, long denominator) {
        Fraction fraction = new Fraction();
        fraction.assign(numerator, denominator);
        return fraction;
    }

    /* sets this to numerator/denominator, reduced and split into whole and fraction */
    private void assign(long numerator, long denominator) {
        if (denominator < 0) {
            numerator = -numerator;
            denominator = -denominator;
        }
        long gcd = gcd(Math.abs(numerator), denominator);
        if (gcd > 1) {
            numerator /= gcd;
            denominator /= gcd;
        }
        m_whole = numerator / denominator;
        m_numerator = numerator % denominator;
        m_denominator = m_numerator == 0 ? 1 : denominator;
    }

    private void reduce() { assign(improper(), m_denominator); }

    private static long gcd(long a, long b) {
        while (b != 0) {
            long t = a % b;
            a = b;
            b = t;
        }
        return a;
    }
}
