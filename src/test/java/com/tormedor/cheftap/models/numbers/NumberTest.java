/*
 * Checks the Number family. generate reads recipe-style text into a Fraction, DecimalNumber or
 * WrittenNumber, or returns null. Arithmetic results keep the class of the left operand. increment
 * changes its receiver, while add does not. Snapping rounds to the nearest multiple of a
 * denominator. Values compare equal across subclasses and survive a JSON round trip.
 */
package com.tormedor.cheftap.models.numbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NumberTest
{
	@Test
	public void parsesTheFormsRecipesWriteNumbersIn()
	{
		// Mixed numbers with a space, a hyphen or "and", a glyph after a digit, and a padded
		// improper fraction must all come out as a Fraction worth 1.5.
		for (String text : new String[] { "1 1/2", "1-1/2", "1 and 1/2", "1\u00bd", " 3/2 " }) {
			Number n = Number.generate(text);
			assertEquals(text, Fraction.class, n.getClass());
			assertEquals(text, 1.5, n.doubleValue(), 0);
		}
		assertEquals("1/2", Number.generate("\u00bd").toString());
		assertEquals(DecimalNumber.class, Number.generate("1.5").getClass());
		Number written = Number.generate("one and a half");
		assertEquals(WrittenNumber.class, written.getClass());
		assertEquals(1.5, written.doubleValue(), 0);
		// Text with a word after the number, and a zero denominator, give null rather than an
		// exception.
		assertNull(Number.generate("2 eggs"));
		assertNull(Number.generate("1/0"));
	}

	@Test
	public void arithmeticKeepsTheLeftOperandsType()
	{
		Number fraction = Number.generate("1 1/2").multiply(new DecimalNumber(2));
		assertEquals(Fraction.class, fraction.getClass());
		// 1 1/2 × 2 = 3 stays a Fraction and prints with no fraction part.
		assertEquals("3", fraction.toString());
		assertEquals("1 1/2", Number.generate("3/4").add(Number.generate("3/4")).toString());
		Number decimal = new DecimalNumber(1.5).multiply(Number.generate("1/3"));
		assertEquals(DecimalNumber.class, decimal.getClass());
		// 1.5 × 1/3 = 0.5 stays a DecimalNumber because the decimal is on the left.
		assertEquals("0.5", decimal.toString());
		// a float scale factor of a third is read as exactly 1/3
		assertEquals("1/2", Number.generate("1 1/2").multiply(new DecimalNumber(1f / 3)).toString());
	}

	@Test(expected = ArithmeticException.class)
	public void fractionDivisionByZeroThrows()
	{
		Number.generate("1/2").divide(Number.generate(0));
	}

	@Test
	public void incrementChangesTheNumberButAddDoesNot()
	{
		Number half = Number.generate("1/2");
		half.add(Number.generate(1));
		// The sum from add is thrown away, so half is unchanged; increment then adds one to the
		// same object and returns it.
		assertEquals("1/2", half.toString());
		assertSame(half, half.increment());
		assertEquals("1 1/2", half.toString());
	}

	@Test
	public void snapsToTheNearestMultipleOfTheDenominator()
	{
		// 0.6667 × 1000 = 666.7 rounds to 667, giving 667/1000.
		Fraction twoThirds = (Fraction) Number.generate(0.6667).snapToDenominator(1000);
		assertEquals(667, twoThirds.getNumerator());
		assertEquals("7/8", Number.generate("7/8").snapToDenominator(1000).toString());
		// 1 15/16 is 15.5 eighths, which rounds to 16/8 and prints as 2.
		assertEquals("2", Number.generate("1 15/16").snapToDenominator(8).toString());
		Number decimal = new DecimalNumber(0.6667).snapToDenominator(1000);
		assertEquals(DecimalNumber.class, decimal.getClass());
		// A decimal snapped to thousandths stays a DecimalNumber: 0.6667 becomes 0.667.
		assertEquals("0.667", decimal.toString());
	}

	@Test
	public void comparesByValueAcrossTypes()
	{
		assertTrue(new DecimalNumber(0).equals(Number.generate(0)));
		assertTrue(new DecimalNumber(0.5).equals(Number.generate("1/2")));
		// compareTo gives -1 because 1/3 is less than 0.5, even though the two operands are of
		// different classes.
		assertEquals(-1, Number.generate("1/3").compareTo(new DecimalNumber(0.5)));
	}

	@Test
	public void jsonRoundTripKeepsTypeAndValue() throws Exception
	{
		// Covers one value of each subclass, including the written "two dozen".
		for (Number n : new Number[] { Number.generate("2 3/4"), new DecimalNumber(1.25), Number.generate("two dozen") }) {
			Number back = Number.generate(n.toJson());
			assertEquals(n.getClass(), back.getClass());
			assertTrue(n.toString(), n.equals(back));
		}
	}
}
