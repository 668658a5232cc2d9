/*
 * Turns a decimal amount string into English words for dollars and, if the string contains a
 * point, cents as well. convertDollarAmount splits the parsed value into whole dollars and rounded
 * cents. convertDollars cuts the dollars into three-digit groups, and convertLessThanOneThousand
 * spells each group from the two word tables.
 */
package com.landevio.release;

import android.util.Log;

import java.text.DecimalFormat;

public class AmountToWords {

	private static final String[] tensNames = { "", " Ten", " Twenty", " Thirty", " Forty", " Fifty", " Sixty",
			" Seventy", " Eighty", " Ninety" };
	private static final String[] numNames = { "", " One", " Two", " Three", " Four", " Five", " Six", " Seven",
			" Eight", " Nine", " Ten", " Eleven", " Twelve", " Thirteen", " Fourteen", " Fifteen", " Sixteen",
			" Seventeen", " Eighteen", " Nineteen" };

	public static String convertDollarAmount(String sAmt) {

		// Cents are added only when the input has a point, so "12" gives dollars alone while
		// "12.00" also adds zero cents.
		boolean boolForceCents = sAmt.contains(".");

		double dAmt = Double.parseDouble(sAmt);
		long lDollars = (long)dAmt;
		// round to avoid floating point truncation (e.g. 0.29 -> 28)
		int iCents = (int)Math.round((dAmt - lDollars) * 100);
		String sWords = convertDollars(lDollars);
		Log.i("LACKEY", "convertDollarAmount("+sAmt+") dAmt="+dAmt+" iDollars="+lDollars+" iCents="+iCents);
		if(boolForceCents)
			sWords = sWords.trim() + " And "+convertLessThanOneThousand(iCents)+" Cent" + (iCents != 1 ? "s" : "");

		Log.i("LACKEY", "convertDollarAmount("+sAmt+") = "+sWords);
		return sWords;
	}

	/**
	 * Spells 0 to 999 by using numNames directly when the last two digits are under 20, and a tens
	 * word plus a units word otherwise, then prefixing any hundreds digit; 342 becomes " Two",
	 * then " Forty Two", then " Three Hundred Forty Two", and 0 gives an empty string.
	 */
	private static String convertLessThanOneThousand(int number) {
		String sCurrent;
		int iNumber = number;
		if (iNumber % 100 < 20) {
			sCurrent = numNames[iNumber % 100];
			iNumber /= 100;
		}
		else {
			sCurrent = numNames[iNumber % 10];
			iNumber /= 10;

			sCurrent = tensNames[iNumber % 10] + sCurrent;
			iNumber /= 10;
		}
		if (iNumber != 0)
			sCurrent = numNames[iNumber] + " Hundred" + sCurrent;
		return sCurrent;
	}

	private static String convertDollars(long lDollars) {

		String result = "";                    // holds the result

		if (lDollars == 0) {
			result = "Zero";
		}
		else {

			String mask = "000000000000000";        // 15 zeros
			DecimalFormat df = new DecimalFormat(mask);
			// Padding to 15 digits lets fixed substrings pick out the groups: 1234567 becomes
			// "000000001234567", giving millions 1, thousands 234 and hundreds 567.
			String sNumber = df.format(lDollars);

			int trillions = Integer.parseInt(sNumber.substring(0,3));
			int billions = Integer.parseInt(sNumber.substring(3,6));
			int millions = Integer.parseInt(sNumber.substring(6,9));
			int thousands = Integer.parseInt(sNumber.substring(9,12));
			int hundreds = Integer.parseInt(sNumber.substring(12,15));

			if ( trillions != 0 ) result += convertLessThanOneThousand(trillions)+" Trillion ";
			if ( billions  != 0 ) result += convertLessThanOneThousand(billions) +" Billion ";
			if ( millions  != 0 ) result += convertLessThanOneThousand(millions) +" Million ";
			if ( thousands != 0 ) result += convertLessThanOneThousand(thousands)+" Thousand ";
			result += convertLessThanOneThousand(hundreds);
			result = result.trim();
			// Group words end with a space and spelled groups begin with one, so the joins leave
			// double spaces that this collapses to single ones.
			result = result.replaceAll("\\b\\s{2,}\\b", " ");
		}
		return result+" Dollar"+(lDollars != 1 ? "s" : "");
	}

}
