/*
 * Fills the Calculator activity's two inputs, optionally presses an operator button, presses
 * equals and reads the solution field. The first test covers each of the four operators; the
 * second covers input that leaves the solution empty.
 */
package com.landevio.release;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

	private Calculator start() {
		return Robolectric.buildActivity(Calculator.class).setup().get();
	}

	/**
	 * An operatorButton of 0 presses no operator. The activity is reused across calls, so whatever
	 * one call leaves behind is still there for the next.
	 */
	private String solve(Calculator calc, String a, int operatorButton, String b) {
		((EditText) calc.findViewById(R.id.input1)).setText(a);
		((EditText) calc.findViewById(R.id.input2)).setText(b);
		if (operatorButton != 0) calc.findViewById(operatorButton).performClick();
		calc.findViewById(R.id.equalbutton).performClick();
		return ((EditText) calc.findViewById(R.id.solution)).getText().toString();
	}

	@Test
	public void operatorsComputeTheSolution() {
		Calculator calc = start();
		assertEquals("5.5", solve(calc, "2", R.id.plusbutton, "3.5"));
		assertEquals("-1.5", solve(calc, "2", R.id.minusbutton, "3.5"));
		// Results appear as a Java double's text, so 2 × 3.5 shows as "7.0", not "7".
		assertEquals("7.0", solve(calc, "2", R.id.prodbutton, "3.5"));
		assertEquals("0.5", solve(calc, "2", R.id.divbutton, "4"));
	}

	@Test
	public void equalsWithAnOperandOrOperatorMissingOrNotANumberLeavesTheSolution() {
		Calculator calc = start();
		// This no-operator case runs first, on a fresh activity, before any operator has been
		// pressed.
		assertEquals("", solve(calc, "2", 0, "3"));
		assertEquals("", solve(calc, "", R.id.plusbutton, "3"));
		assertEquals("", solve(calc, "2", R.id.plusbutton, " "));
		// A lone "-", a lone "." and a blank operand are not numbers, so the solution stays ""
		// even after an operator is pressed.
		assertEquals("", solve(calc, "-", R.id.plusbutton, "3"));
		assertEquals("", solve(calc, "2", R.id.divbutton, "."));
	}
}
