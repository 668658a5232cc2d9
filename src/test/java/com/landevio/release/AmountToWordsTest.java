/*
 * Checks that AmountToWords.convertDollarAmount turns decimal strings into words, with and without
 * a cents clause.
 */
package com.landevio.release;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmountToWordsTest {

	@Test
	public void amountWithCentsNamesDollarsAndCents() {
		// The expected texts pin two spaces after "And"; 16777217 is 2^24 + 1, the first whole
		// number a float cannot hold.
		assertEquals("One Thousand Two Hundred Thirty Four Dollars And  Fifty Six Cents",
				AmountToWords.convertDollarAmount("1234.56"));
		// more dollars than a float holds exactly
		assertEquals("Sixteen Million Seven Hundred Seventy Seven Thousand Two Hundred Seventeen Dollars And  Twenty Five Cents",
				AmountToWords.convertDollarAmount("16777217.25"));
	}

	@Test
	public void wholeAmountHasNoCentsClause() {
		// The zero thousands group of 2000015 adds no words, and an amount of 1 takes the singular
		// "Dollar".
		assertEquals("Two Million Fifteen Dollars", AmountToWords.convertDollarAmount("2000015"));
		assertEquals("One Dollar", AmountToWords.convertDollarAmount("1"));
	}
}
