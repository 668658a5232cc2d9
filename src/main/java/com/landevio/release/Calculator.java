/*
 * Two-operand calculator screen. The four operator buttons only write their symbol into the
 * operator view. The equals button reads both inputs, applies whichever symbol is showing and
 * writes the result into the solution field; input that cannot be parsed leaves the solution
 * unchanged.
 */
package com.landevio.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class Calculator extends Activity{
	private EditText input1, input2, solution;
	/**
	 * The operator view holds the chosen symbol and is the only state linking the operator buttons
	 * to the equals button.
	 */
	private TextView operator;
	private Calculator mContext;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.calculator);

		
		input1 = (EditText) findViewById(R.id.input1);
		input2 = (EditText) findViewById(R.id.input2);
		solution = (EditText) findViewById(R.id.solution);
		operator = (TextView) findViewById(R.id.operator);

		Button plusButton  = (Button) findViewById (R.id.plusbutton);
		Button minusButton = (Button) findViewById (R.id.minusbutton);
		Button prodButton  = (Button) findViewById (R.id.prodbutton);
		Button divButton   = (Button) findViewById (R.id.divbutton);
		Button equalButton = (Button) findViewById (R.id.equalbutton);

		// Picking an operator computes nothing; the last symbol picked is the one used when equals
		// is pressed.
		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				operator.setText("+");

			}
		});
		minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				operator.setText("-");

			}
		});
		prodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				operator.setText("*");

			}
		});		
		divButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				operator.setText("/");

			}
		});
		// An empty operand, an operand of exactly one space, or no chosen operator ends the click
		// with no change.
		equalButton.setOnClickListener(new View.OnClickListener() {
			private AlertDialog show;
			@Override
			public void onClick(View view) {
				// Both operands are parsed as doubles, so results follow double arithmetic and
				// print that way: 1 + 2 shows "3.0".
				try {
					// nothing to compute while an operand or the operator is missing
					if (input1.getText().length() == 0 || input1.getText().toString().equals(" ") || 
						input2.getText().length() == 0 || input2.getText().toString().equals(" ") || 
						operator.getText().equals("") ){
					
					}
					else if(operator.getText().equals("+")){
						// new Double throws NumberFormatException for text that is not a number, such
						// as a lone "-" or "."; it is caught below and the solution is left as it is.
						double result = (new Double(input1.getText().toString())) + (new Double(input2.getText().toString()));
						solution.setText(Double.toString(result));
					}
					else if (operator.getText().equals("-")){
						double result = (new Double(input1.getText().toString())) - (new Double(input2.getText().toString()));
						solution.setText(Double.toString(result));
					}
					else if (operator.getText().equals("*")){
						double result = (new Double(input1.getText().toString())) * (new Double(input2.getText().toString()));
						solution.setText(Double.toString(result));
					}
					else if (operator.getText().equals("/")){
						// With doubles, division by zero throws nothing: 1 / 0 shows "Infinity"
						// and 0 / 0 shows "NaN".
						double result = (new Double(input1.getText().toString())) / (new Double(input2.getText().toString()));
						solution.setText(Double.toString(result));
					}					
				} catch (NumberFormatException e) {
				}
			}
		});
	}
}
