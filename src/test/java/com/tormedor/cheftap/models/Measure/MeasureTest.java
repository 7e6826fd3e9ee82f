/*
 * Checks Measure through its factories: normalizing to a larger unit, converting between imperial
 * and metric, reading a volume as a mass, adding two measures, printing near-thirds as fractions
 * and a JSON round trip. Most measures come from one helper that parses the amount text with
 * Number.generate.
 */
package com.tormedor.cheftap.models.Measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.tormedor.cheftap.models.numbers.Number;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest
{
	private static Measure measure(String amount, String unit)
	{
		// Passes TYPE.UNKNOWN, unlike the MASS test below, which asks for a mass outright.
		return Measure.generate(Number.generate(amount), unit, Measure.TYPE.UNKNOWN);
	}

	@Test
	public void normalizeMovesToTheLargestFittingUnit()
	{
		assertEquals("1 cup", measure("16", "tablespoons").normalize().toString());
		assertEquals("1 1/4 lbs", measure("20", "oz").normalize().toString());
		assertEquals("2.5 kg", measure("2500", "g").normalize().toString());
		assertEquals("500 ml", measure("0.5", "l").normalize().toString());
	}

	@Test
	public void convertsBetweenImperialAndMetric()
	{
		// 2 oz at about 28.35 g per ounce gives 56.699 g; the reverse case turns 236.588 ml back
		// into exactly one cup.
		assertEquals("56.699 g", measure("2", "oz").convert("g").toString());
		assertEquals("1 cup", measure("236.588", "ml").convert("cup").toString());
	}

	@Test
	public void volumeAskedForAsMassIsWeighedAsWater()
	{
		Measure cup = Measure.generate(Number.generate("1"), "cup", Measure.TYPE.MASS);
		assertTrue(cup instanceof ImperialMass);
		// A cup asked for as MASS becomes an ImperialMass of 8 oz, the weight of a cup of water.
		assertEquals("8 oz", cup.toString());
	}

	@Test
	public void sumsAreInOunces() throws Exception
	{
		Measure cup = measure("1", "cup");
		cup.add(measure("2", "tbsp"));
		// add changes the cup in place: 8 oz plus 2 tbsp (1 oz) prints as 9 oz.
		assertEquals("9 oz", cup.toString());
	}

	@Test(expected = IncompatibleTypeException.class)
	public void aWeightCannotBeAddedToAVolume() throws Exception
	{
		measure("1", "cup").add(measure("1", "lbs"));
	}

	@Test
	public void repeatingThousandthsPrintAsSimpleFractions()
	{
		assertEquals("2/3 cup", measure("0.6667", "cup").toString());
	}

	@Test
	public void jsonRoundTripKeepsMeasure() throws Exception
	{
		Measure flour = measure("1 1/2", "cups");
		Measure back = Measure.generate(flour.toJson());
		// The class is checked first, so a round trip that changed the subclass fails here even if
		// equals held.
		assertEquals(flour.getClass(), back.getClass());
		assertTrue(flour.equals(back));
	}
}
