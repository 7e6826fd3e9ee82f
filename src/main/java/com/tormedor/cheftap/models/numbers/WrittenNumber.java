/*
 * Converts between numbers and English phrases such as "two hundred and five" or "one and a half",
 * holding the value as a Fraction. The String constructor splits text with m_sTokenizer and walks
 * the words through the four static word maps filled by the static block, building a whole part
 * and at most one fraction. isWrittenNumber uses the same tokenizer and maps only to test for a
 * match. In the other direction, toString builds words from the Fraction's whole, numerator and
 * denominator through writeNumber and writeDenominator. Arithmetic and comparison delegate to the
 * held Fraction, and toJson and the JSONObject constructor share the "value" key.
 */
package com.tormedor.cheftap.models.numbers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object representing a number in written form (i.e. sentence form).
 */
public class WrittenNumber extends Number {

    /* name of this number type, written into its JSON form */
    public final static String NUMBER_TYPE = "WrittenNumber";

    /* the value of the written number */
    private com.tormedor.cheftap.models.numbers.Fraction m_value = new com.tormedor.cheftap.models.numbers.Fraction();

    /* private tokenizer for seperating words */
    private final static Pattern m_sTokenizer = Pattern.compile("((?:\\w|\\d|\\.)+)[- ]*");

    /* private maps from words to the numeric value they stand for
     * (e.g. "sixty" is equivalent to 60). */
    private final static HashMap<String, Double> m_sWrittenValues = new HashMap<String,Double>();
    /**
     * Tens words; the parser adds them to the pending value without marking it set, so a following
     * ones word can join them.
     */
    private final static HashMap<String, Double> m_sWrittenDecades  = new HashMap<String, Double>();
    /**
     * Scale words; the parser multiplies the whole pending group by these.
     */
    private final static HashMap<String, Double> m_sWrittenMagnitudes = new HashMap<String, Double>();
    /**
     * Fraction words, singular and plural; the parser takes the numerator from the words before
     * them.
     */
    private final static HashMap<String, Double> m_sWrittenDenominators = new HashMap<String, Double>();

    /**
     * a constructor for a WrittenNumber from a Double value
     * @param value
     */
    public WrittenNumber(double value) { this.m_value = new com.tormedor.cheftap.models.numbers.Fraction(value); }

    /**
     * a constructor for a WrittenNumber from a Fraction object
     * @param value
     */
    public WrittenNumber(com.tormedor.cheftap.models.numbers.Fraction value)  { this.m_value = value; }

    /**
     * a public constructor for a WrittenNumber from a String.
     * if the String can be successfully parsed, the resulting
     * WrittenNumber object shall contain the corresponding value.
     * @param text
     */
    public WrittenNumber(String text) {

        // Receives the numerator and denominator when a fraction word is met, and the whole part
        // at the end.
        com.tormedor.cheftap.models.numbers.Fraction currentValue = new com.tormedor.cheftap.models.numbers.Fraction();
        // currentTotal holds groups already closed by "and" or by a new ones word after a scale
        // word, and value holds the group still being built.
        double currentTotal = 0;
        double value = 0;

        // find() skips characters that are neither word characters nor dots, such as commas, so
        // "one, two" yields the words "one" and "two".
        ArrayList<String> words = new ArrayList<String>();
        Matcher tokenized = WrittenNumber.m_sTokenizer.matcher(text);

        while( tokenized.find()) {
            words.add(tokenized.group(1));
        }

        // isValueSet marks that a ones or digit token just completed the group, and isMagnitude
        // that a scale word last multiplied it.
        boolean isValueSet = false;
        boolean isMagnitude = false;

        // Example "two thousand three hundred and five": two gives 2, thousand gives 2000, three
        // moves 2000 to currentTotal and starts 3, hundred gives 300, and moves it (total 2300),
        // five gives 5, so the whole is 2305. Tokens found in no map fall through every branch and
        // are skipped.
        for (String token : words) {

            token = token.toLowerCase().trim();

            /* a token already written as digits */
            if ( DecimalNumber.isDecimal(token) ) {
                // A second number directly after a completed one, as in "one two", ends parsing,
                // so only the first is kept and the rest of the text is ignored.
                if ( isValueSet ) {
                    break;
                }
                value = Double.parseDouble(token);
                isValueSet = true;
            }

            else if ( m_sWrittenValues.containsKey(token) ) {
                if ( isValueSet ) {
                    break;
                }
                // After a scale word a ones word starts a new group: in "two thousand three", 2000
                // moves to currentTotal and value restarts at 3.
                if (isMagnitude) {
                    currentTotal += value;
                    value = 0;
                }
                value += m_sWrittenValues.get(token);
                isValueSet = true;
                isMagnitude = false;
            }

            else if ( m_sWrittenDecades.containsKey(token) ) {
                if ( isValueSet ) {
                    break;
                }
                // Leaving isValueSet false lets a following ones word add on, so "twenty five"
                // gives 25, while "five twenty" stops at 5 through the check above.
                value += m_sWrittenDecades.get(token);
                isValueSet = false;
            }

            else if ( m_sWrittenMagnitudes.containsKey(token) ) {
                // A scale word with nothing pending counts as one of that scale, so "hundred"
                // alone gives 100; the multiply covers the whole pending group, so "one hundred
                // twenty thousand" gives 120000.
                if (value == 0)
                    value = 1;
                value *= m_sWrittenMagnitudes.get(token);
                isValueSet = false;
                isMagnitude = true;
            }

            else if ( m_sWrittenDenominators.containsKey(token) ) {
                // The pending value becomes the numerator, or 1 when it is zero, so "half" alone
                // is 1/2 and "two thirds" is 2/3; nothing after the first fraction word is read.
                // In "one and a half", "and" has already moved 1 to currentTotal, so the result is
                // one and one half.
                currentValue.setFraction(((long)value) != 0 ? (long)value : 1, (long) m_sWrittenDenominators.get(token).doubleValue());
                /* the pending value became the numerator, so it is not part of the whole */
                value = 0;
                break;
            }

            else if ( token.equals("and") ) {
                // Closes the current group into currentTotal and clears both flags so the next
                // word starts a fresh group, e.g. "two hundred and five" totals 200 and then 5.
                currentTotal += value;
                value = 0;
                isValueSet = false;
                isMagnitude = false;
            }
        }

        // The whole part is the closed groups plus the open one; the cast to long drops any
        // decimal part a digit token brought in.
        currentValue.setWhole((long) (currentTotal + value));
        this.m_value = currentValue;
    }

    /**
     * a constructor for a WrittenNumber from a JSONObject.
     * @param json
     */
    public WrittenNumber(JSONObject json) throws JSONException {
        // Only the "value" key is read; the "number_type" written by toJson is ignored here.
        this.m_value = new com.tormedor.cheftap.models.numbers.Fraction(json.getJSONObject("value"));
    }

    /**
     * a method that returns whether a String contains a written number.
     * @param text
     * @return
     */
    public static boolean isWrittenNumber(String text) {
        // Unlike the constructor, only the four word maps are checked, so digits alone or empty
        // text give false, while any mapped word, including "a" or "an", gives true.
        ArrayList<String> words = new ArrayList<>();
        Matcher tokenized = m_sTokenizer.matcher(text);

        while( tokenized.find()) {
            words.add(tokenized.group(1));
        }

        for ( String word : words ) {
            word = word.toLowerCase();
            if (m_sWrittenValues.containsKey(word)
                    || m_sWrittenDecades.containsKey(word)
                        || m_sWrittenMagnitudes.containsKey(word)
                            || m_sWrittenDenominators.containsKey(word) )
                return true;
        }

        return false;
    }

    /**
     * Each arithmetic result is computed by the held Fraction and wrapped in a new WrittenNumber,
     * leaving this object unchanged.
     */
    @Override
    public Number add(Number value) { return new WrittenNumber(this.m_value.add(value).fractionValue()); }

    @Override
    public Number subtract(Number value) { return new WrittenNumber(this.m_value.subtract(value).fractionValue()); }

    @Override
    public Number multiply(Number value) { return new WrittenNumber(this.m_value.multiply(value).fractionValue()); }

    @Override
    public Number divide(Number value) { return new WrittenNumber(m_value.divide(value).fractionValue()); }

    /**
     * Comparison and equality hand the other Number straight to the held Fraction.
     */
    @Override
    public int compareTo(Number value) { return m_value.compareTo(value); }

    @Override
    public boolean equals(Number value) { return m_value.equals(value); }

    @Override
    public Number clone() { return new WrittenNumber(m_value.clone().fractionValue()); }

    /**
     * Returns the fraction value of a clone of m_value rather than m_value itself.
     */
    @Override
    public com.tormedor.cheftap.models.numbers.Fraction fractionValue() { return this.m_value.clone().fractionValue(); }

    /**
     * The primitive conversions all delegate to the held Fraction.
     */
    @Override
    public double doubleValue() { return m_value.doubleValue(); }

    @Override
    public float floatValue() { return m_value.floatValue(); }

    @Override
    public int intValue() { return m_value.intValue(); }

    @Override
    public long longValue() { return m_value.longValue(); }

    /**
     * Unlike add and subtract, this calls increment on m_value and returns this object, not a new
     * one; since the Fraction constructor keeps the caller's object, whatever that call changes is
     * shared with the caller.
     */
    @Override
    public Number increment() {
        m_value.increment();
        return this;
    }

    @Override
    public Number decrement() {
        m_value.decrement();
        return this;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        double value = m_value.doubleValue();

        // Zero needs its own word because writeNumber(0) returns an empty string.
        if ( value == 0 )
            return buffer.append("zero").toString();
        // Whole multiples of 12 are written in dozens: 24 gives " two dozen" and 144 gives "
        // twelve dozen". The result starts with a space because writeNumber puts one before every
        // word.
        if ( value - ((long) value) == 0 && value % 12 == 0 ) {
            long dozens = (long) value / 12;
            return buffer.append(writeNumber(dozens)).append(" dozen").toString();
        }

        boolean wroteWhole = false;
        // Example one and a half: whole 1 writes " one", then " and", numerator " one" and "
        // half", giving " one and one half"; a pure fraction such as 2/3 skips the whole and gives
        // " two thirds".
        if (m_value.getWhole() != 0) {
            buffer.append(writeNumber(m_value.getWhole()));
            wroteWhole = true;
        }
        if (m_value.getNumerator() > 0) {
            if ( wroteWhole )
                buffer.append(" and");
            buffer.append(writeNumber(m_value.getNumerator()));
            buffer.append(writeDenominator());
        }

        return buffer.toString();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("number_type", NUMBER_TYPE);
        json.put("value", m_value.toJson());
        return json;
    }

    private String writeDenominator() {
        // Plural when the numerator exceeds one, e.g. 2/3 gets the "s" appended below to become "
        // thirds".
        boolean plural = m_value.getNumerator() > 1;

        StringBuilder builder = new StringBuilder();

        // Denominators 2 through 12 have words; any other, including the 16 that "sixteenths"
        // parses to, goes to the default, e.g. 3/16 prints as " three/16".
        switch ( (int) m_value.getDenominator() ) {
            case 2:
                // "halves" is already plural, so plural is cleared to keep the "s" below from
                // being added.
                if (plural) {
                    builder.append(" halves");
                    plural = false;
                }
                else
                    builder.append(" half");
                break;
            case 3:
                builder.append(" third"); break;
            case 4:
                builder.append(" fourth"); break;
            case 5:
                builder.append(" fifth"); break;
            case 6:
                builder.append(" sixth"); break;
            case 7:
                builder.append(" seventh"); break;
            case 8:
                builder.append(" eighth"); break;
            case 9:
                builder.append(" ninth"); break;
            case 10:
                builder.append(" tenth"); break;
            case 11:
                builder.append(" eleventh"); break;
            case 12:
                builder.append(" twelfth"); break;
            default:
                /* other denominators are written as "/n" and never pluralized */
                builder.append("/").append(m_value.getDenominator());
                plural = false;
                break;
        }

        if ( plural )
            builder.append("s");

        return builder.toString();
    }

    /**
     * a private method that writes a long in written form
     * @param value
     * @return
     */
    private String writeNumber(long value) {

        // Works from the largest scale down: each scale writes its quotient by recursion and keeps
        // the remainder. For 2305 this gives " two thousand", then " three hundred", then " five";
        // no "and" is inserted.
        StringBuilder buffer = new StringBuilder();

        if ( value >= 1000000000000000L ) {
            buffer.append(writeNumber(value / 1000000000000000L));
            buffer.append(" quadrillion");
            value %= 1000000000000000L;
        }
        if ( value >= 1000000000000L ) {
            buffer.append(writeNumber(value / 1000000000000L));
            buffer.append(" trillion");
            value %= 1000000000000L;
        }
        if ( value >= 1000000000L ) {
            buffer.append(writeNumber(value / 1000000000L));
            buffer.append(" billion");
            value %= 1000000000L;
        }
        if ( value >= 1000000L ) {
            buffer.append(writeNumber(value / 1000000L));
            buffer.append(" million");
            value %= 1000000L;
        }
        if ( value >= 1000L ) {
            buffer.append(writeNumber(value / 1000L));
            buffer.append(" thousand");
            value %= 1000L;
        }
        if ( value >= 100 ) {
            buffer.append(writeNumber(( value / 100 )));
            buffer.append(" hundred");
            value %= 100;
        }

        /* tens and teens; the remaining ones are written below */
        if ( value >= 90 ) {
            buffer.append(" ninety");
            value -= 90;
        }
        else if ( value >= 80 ) {
            buffer.append(" eighty");
            value -= 80;
        }
        else if ( value >= 70 ) {
            buffer.append(" seventy");
            value -= 70;
        }
        else if ( value >= 60 ) {
            buffer.append(" sixty");
            value -= 60;
        }
        else if ( value >= 50 ) {
            buffer.append(" fifty");
            value -= 50;
        }
        else if ( value >= 40 ) {
            buffer.append(" forty");
            value -= 40;
        }
        else if ( value >= 30 ) {
            buffer.append(" thirty");
            value -= 30;
        }
        else if ( value >= 20 ) {
            buffer.append(" twenty");
            value -= 20;
        }
        else if ( value == 19 ) {
            buffer.append(" nineteen");
            value = 0;
        }
        else if ( value == 18 ) {
            buffer.append(" eighteen");
            value = 0;
        }
        else if ( value == 17 ) {
            buffer.append(" seventeen");
            value = 0;
        }
        else if ( value == 16 ) {
            buffer.append(" sixteen");
            value = 0;
        }
        else if ( value == 15 ) {
            buffer.append(" fifteen");
            value = 0;
        }
        else if ( value == 14 ) {
            buffer.append(" fourteen");
            value = 0;
        }
        else if ( value == 13 ) {
            buffer.append(" thirteen");
            value = 0;
        }
        else if ( value == 12 ) {
            buffer.append(" twelve");
            value = 0;
        }
        else if ( value == 11 ) {
            buffer.append(" eleven");
            value = 0;
        }
        else if ( value == 10 ) {
            buffer.append(" ten");
            value = 0;
        }

        // value is now 0 to 9 here, and 0 adds nothing.
        if ( value == 9 ) {
            buffer.append(" nine");
        }
        else if ( value == 8 ) {
            buffer.append(" eight");
        }
        else if ( value == 7 ) {
            buffer.append(" seven");
        }
        else if ( value == 6 ) {
            buffer.append(" six");
        }
        else if ( value == 5 ) {
            buffer.append(" five");
        }
        else if ( value == 4 ) {
            buffer.append(" four");
        }
        else if ( value == 3 ) {
            buffer.append(" three");
        }
        else if ( value == 2 ) {
            buffer.append(" two");
        }
        else if ( value == 1 ) {
            buffer.append(" one");
        }

        return buffer.toString();
    }

    static {

        // Runs once when the class loads, so the maps are full before any constructor or
        // isWrittenNumber reads them. "a" and "an" count as 1, so "a dozen" gives 12 and "a half"
        // gives 1/2.
        m_sWrittenValues.put("a", 1.0);
        m_sWrittenValues.put("an", 1.0);
        m_sWrittenValues.put("zero", 0.0);
        m_sWrittenValues.put("one", 1.0);
        m_sWrittenValues.put("two", 2.0);
        m_sWrittenValues.put("three", 3.0);
        m_sWrittenValues.put("four", 4.0);
        m_sWrittenValues.put("five", 5.0);
        m_sWrittenValues.put("six", 6.0);
        m_sWrittenValues.put("seven", 7.0);
        m_sWrittenValues.put("eight", 8.0);
        m_sWrittenValues.put("nine", 9.0);
        m_sWrittenValues.put("ten", 10.0);
        m_sWrittenValues.put("eleven", 11.0);
        m_sWrittenValues.put("twelve", 12.0);
        m_sWrittenValues.put("thirteen", 13.0);
        m_sWrittenValues.put("fourteen", 14.0);
        m_sWrittenValues.put("fifteen", 15.0);
        m_sWrittenValues.put("sixteen", 16.0);
        m_sWrittenValues.put("seventeen", 17.0);
        m_sWrittenValues.put("eighteen", 18.0);
        m_sWrittenValues.put("nineteen", 19.0);

        m_sWrittenDecades.put("twenty", 20.0);
        m_sWrittenDecades.put("thirty", 30.0);
        m_sWrittenDecades.put("forty", 40.0);
        m_sWrittenDecades.put("fifty", 50.0);
        m_sWrittenDecades.put("sixty", 60.0);
        m_sWrittenDecades.put("seventy", 70.0);
        m_sWrittenDecades.put("eighty", 80.0);
        m_sWrittenDecades.put("ninety", 90.0);

        // "dozen" is grouped with the scales, so "two dozen" gives 24 by multiplication.
        m_sWrittenMagnitudes.put("dozen", 12.0);
        m_sWrittenMagnitudes.put("hundred", 100.0);
        m_sWrittenMagnitudes.put("thousand", Math.pow(10,3));
        m_sWrittenMagnitudes.put("million", Math.pow(10,6));
        m_sWrittenMagnitudes.put("billion", Math.pow(10,9));
        m_sWrittenMagnitudes.put("trillion", Math.pow(10,12));
        m_sWrittenMagnitudes.put("quadrillion", Math.pow(10,15));

        m_sWrittenDenominators.put("half", 2.0);
        m_sWrittenDenominators.put("halves", 2.0);
        m_sWrittenDenominators.put("third", 3.0);
        m_sWrittenDenominators.put("thirds", 3.0);
        m_sWrittenDenominators.put("fourth", 4.0);
        m_sWrittenDenominators.put("fourths", 4.0);
        m_sWrittenDenominators.put("fifth", 5.0);
        m_sWrittenDenominators.put("fifths", 5.0);
        m_sWrittenDenominators.put("sixth", 6.0);
        m_sWrittenDenominators.put("sixths", 6.0);
        m_sWrittenDenominators.put("seventh", 7.0);
        m_sWrittenDenominators.put("sevenths", 7.0);
        m_sWrittenDenominators.put("eighth", 8.0);
        m_sWrittenDenominators.put("eighths", 8.0);
        m_sWrittenDenominators.put("ninth", 9.0);
        m_sWrittenDenominators.put("ninths", 9.0);
        m_sWrittenDenominators.put("tenth", 10.0);
        m_sWrittenDenominators.put("tenths", 10.0);
        m_sWrittenDenominators.put("eleventh", 11.0);
        m_sWrittenDenominators.put("elevenths", 11.0);
        m_sWrittenDenominators.put("twelfth", 12.0);
        m_sWrittenDenominators.put("twelfths", 12.0);
        m_sWrittenDenominators.put("sixteenth", 16.0);
        m_sWrittenDenominators.put("sixteenths", 16.0);
    }
}
