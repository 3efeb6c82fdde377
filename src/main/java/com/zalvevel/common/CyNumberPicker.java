/*
 * An on-screen keypad view that inflates digit, clear, backspace, sign, separator and quarter-step
 * buttons around an editable display, and builds a plain number, a decimal or an hours:minutes
 * value from taps. Click listeners wired in the constructor update the display text together with
 * the shared hour, minute, decimalSuffix and empty fields. The getters read those fields or parse
 * the display back. Mode setters such as setTimeFormat, setEditing, setTimeEntry, setType,
 * setLength and setPasswordMode change how the shared digit listener reads each tap, so they
 * belong after construction and before the user types. Parse errors are caught and ignored, which
 * leaves earlier field values as they were.
 */
package com.zalvevel.common;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util2.Logger;

public class CyNumberPicker extends LinearLayout {

	/**
	 * empty starts false, so a new picker reports non-empty until clear(), the Clear button or
	 * backspacing to nothing sets it.
	 */
	public boolean isEmpty(){
		return empty;
	}


	/**
	 * Puts the picker in the same state as the Clear button. isEmpty() then reports true until a
	 * digit or quarter button is pressed.
	 */
	public void clear(){
		decimalSuffix = ".00";
		hour = 0;
		display.setText("");
		minute = 0;
		empty = true;
	}
	
	private RelativeLayout extraPanel;

	/**
	 * Set by setPasswordMode; digit taps then skip all hour and fraction logic and only append
	 * characters, up to maxIntegerDigits.
	 */
	private boolean passwordMode;
	public Button presetButton1;
	public Button presetButton2;
	public Button presetButton3;
	public Button presetButton4;
	public Button presetButton5;
	/**
	 * Selects ':' instead of '.' as the separator and makes the quarter buttons mean :15, :30 and
	 * :45 minutes.
	 */
	private boolean timeFormat = false;

	private TextView headerLabel;
	private Button clearButton;
	private Button backspaceButton;
	private Button negateButton;
	private Button separatorButton;
	private Button zeroMinuteButton;
	private Button quarterButton;
	private Button halfButton;
	private Button threeQuarterButton;
	private EditText display;

	private Button digitButton1;
	private Button digitButton2;
	private Button digitButton3;
	private Button digitButton4;
	private Button digitButton5;
	private Button digitButton6;
	private Button digitButton7;
	private Button digitButton8;
	private Button digitButton9;
	private Button digitButton0;

	/**
	 * Integer part of the value. In timeFormat or editing mode the digit listener parses it and
	 * redraws the display from it. In plain mode only setValue, setHour and the sign button change
	 * it.
	 */
	protected int hour = 0;
	/**
	 * Fraction picked by the quarter buttons: 0/25/50/75 in decimal mode, 0/15/30/45 in
	 * timeFormat. In timeFormat with autoCommit it holds the typed minutes.
	 */
	private int minute = 0;
	/**
	 * Text appended after hour when the display is redrawn. The quarter buttons set it to .00 to
	 * .75, which also selects the :00 to :45 form in timeFormat. setMinute stores a ':mm' form
	 * here instead.
	 */
	private String decimalSuffix = ".00";

	/**
	 * Limits parsed by setLength from "integer,decimal". The defaults allow one integer digit and
	 * no decimals.
	 */
	private int maxIntegerDigits = 1;
	private int maxDecimalDigits = 0;
	private boolean timeMode = false;
	private boolean negativeAllowed = false;
	/**
	 * When true, digits build up hour and the display is redrawn as hour plus suffix instead of
	 * showing raw text.
	 */
	private boolean editing = false;
	/**
	 * Set only by setTimeEntry and never reset here. Digits after the separator then go straight
	 * to the display and into minute.
	 */
	private boolean autoCommit = false;
	private boolean empty = false;
	private LinearLayout pickerLayout;

	/**
	 * Also turns editing on or off, because time entry redraws the display from hour. The labels
	 * are reset to decimal form first, so turning timeFormat off restores them.
	 */
	public void setTimeFormat(boolean value){
		this.timeFormat = value;
		this.setEditing(value);

		quarterButton.setText(".25");
		halfButton.setText(".50");
		threeQuarterButton.setText(".75");

		if (timeFormat){
			quarterButton.setText(":15");
			halfButton.setText(":30");
			threeQuarterButton.setText(":45");
		}
	}

	public void setNegativeAllowed(boolean value){
		negativeAllowed = value;
		negateButton.setEnabled(negativeAllowed);
	}

	/**
	 * Only the true branch changes views: it shows the quarter panel, hides backspace and disables
	 * the separator. Passing false clears the flag but leaves the views as they were.
	 */
	public void setEditing(boolean value){
		editing = value;

		if (editing){
			extraPanel.setVisibility(View.VISIBLE);
			backspaceButton.setVisibility(View.GONE);
			timeMode = false;
			separatorButton.setEnabled(false);
		}
	}

	/**
	 * Like setEditing(true), but backspace and the separator stay usable so minutes can be typed
	 * after ':', and autoCommit is switched on.
	 */
	public void setTimeEntry(boolean value){
		editing = value;
		if (editing){
			autoCommit = true;
			extraPanel.setVisibility(View.VISIBLE);
			backspaceButton.setVisibility(View.VISIBLE);
			timeMode = true;
			separatorButton.setEnabled(true);
		}
	}

	public CyNumberPicker(Context context, AttributeSet attrs)
	{
		// The defStyle argument of the three-argument constructor is not passed on to the
		// superclass.
		this(context, attrs, 0);
		Logger.log("CyNumberPicker CyNumberPicker 2");
	}

	public CyNumberPicker(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
		Logger.log("CyNumberPicker CyNumberPicker 3");
		this.setOrientation(LinearLayout.VERTICAL);

		String service = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(service);
		// Inflating with attachToRoot true makes the layout's views children of this picker, so
		// the findViewById calls below resolve inside it.
		inflater.inflate(R.layout.number_picker, this, true);

		extraPanel = (RelativeLayout)findViewById(R.id.extraPanel);
		// Hidden until setEditing(true) or setTimeEntry(true) shows it.
		extraPanel.setVisibility(View.GONE);

		headerLabel = (TextView)findViewById(R.id.label);
		clearButton = (Button)findViewById(R.id.btnClear);
		backspaceButton = (Button)findViewById(R.id.btnBackspace);
		negateButton = (Button)findViewById(R.id.btnNegative);
		// The sign and separator buttons start disabled. setNegativeAllowed, setTimeEntry and
		// setType enable them.
		negateButton.setEnabled(false);
		separatorButton = (Button)findViewById(R.id.btnSeparator);
		separatorButton.setEnabled(false);
		zeroMinuteButton = (Button)findViewById(R.id.zeroMinuteButton);
		quarterButton = (Button)findViewById(R.id.quarterButton);
		halfButton = (Button)findViewById(R.id.halfButton);
		threeQuarterButton = (Button)findViewById(R.id.threeQuarterButton);
		display = (EditText)findViewById(R.id.display);

		clearButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
				 decimalSuffix = ".00";
		    	 hour = 0;
		    	 display.setText("");
		    	 minute = 0;
		    	 empty = true;
		      }
		});

		backspaceButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
            	backspace();
            }
        });

		negateButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Toggles a leading '-'. On an empty display it only shows "-". Otherwise it flips
		    	// the sign of hour and adds or strips the minus, e.g. "12.50" becomes "-12.50" and
		    	// back again.
		    	String txtValue = display.getText().toString();
		    	String newvalue = "";

		    	if (txtValue.length() == 0){
		    		display.setText("-");
		    		return;
		    	}
		    	String lefty = txtValue.substring(0,1);

		    	hour = hour * -1;
		    	if (lefty.equalsIgnoreCase("-")){
		    		newvalue = txtValue.substring(1);
		    	} else
		    		newvalue = "-" + txtValue;
		    	display.setText(newvalue);
		    }
		});

		separatorButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	String txtValue = display.getText().toString();

		    	// Only one separator is allowed. An empty display gets a leading zero, e.g. ""
		    	// becomes "0." or, in timeFormat, "0:".
		    	if (txtValue.contains(".") || txtValue.contains(":"))
		    		return;

		    	String newvalue = "";
		    	if (txtValue.length() == 0){
		    		newvalue =  "0" + (timeFormat ? ":" : ".");
		    	} else
		    		newvalue = txtValue + (timeFormat ? ":" : ".");

		    	display.setText(newvalue);
            }
    	});

		zeroMinuteButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Each quarter button writes hour plus its fraction and replaces any typed
		    	// fraction, e.g. hour 3 with the quarter button shows "3.25", or "3:15" in
		    	// timeFormat.
		    	decimalSuffix = ".00";
		    	display.setText(String.valueOf(hour) + decimalSuffix);
		    	minute = 0;
		    	if (timeFormat){
		    		display.setText(String.valueOf(hour) + ":00");
		    	}
		    	empty = false;
            }
    	});

		quarterButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	decimalSuffix = ".25";
		    	display.setText(String.valueOf(hour) + decimalSuffix);
		    	// In decimal mode minute holds the hundredths (25); in timeFormat it is
		    	// overwritten with real minutes (15).
		    	minute = 25;
		    	if (timeFormat){
		    		minute = 15;
		    		display.setText(String.valueOf(hour) + ":15");
		    	}
		    	empty = false;
    		}
    	});

		halfButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	decimalSuffix = ".50";
		    	display.setText(String.valueOf(hour) + decimalSuffix);
		    	minute = 50;
		    	if (timeFormat){
		    		minute = 30;
		    		display.setText(String.valueOf(hour) + ":30");
		    	}
		    	empty = false;
    		}
    	});

		threeQuarterButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	decimalSuffix = ".75";
		    	display.setText(String.valueOf(hour) + decimalSuffix);
		    	minute = 75;
		    	if (timeFormat){
		    		minute = 45;
		    		display.setText(String.valueOf(hour) + ":45");
		    	}
		    	empty = false;
    		}
    	});

		digitButton1 = (Button)findViewById(R.id.btnDigit1);
		digitButton2 = (Button)findViewById(R.id.btnDigit2);
		digitButton3 = (Button)findViewById(R.id.btnDigit3);
		digitButton4 = (Button)findViewById(R.id.btnDigit4);
		digitButton5 = (Button)findViewById(R.id.btnDigit5);
		digitButton6 = (Button)findViewById(R.id.btnDigit6);
		digitButton7 = (Button)findViewById(R.id.btnDigit7);
		digitButton8 = (Button)findViewById(R.id.btnDigit8);
		digitButton9 = (Button)findViewById(R.id.btnDigit9);
		digitButton0 = (Button)findViewById(R.id.btnDigit0);

		// Shared handler for all digit keys; appends the pressed digit within the configured length limits
		OnClickListener listener = new OnClickListener()
		{
			public void onClick(View v){
				Button b = (Button) v;
				String data = b.getText().toString();

				// One try covers the whole tap and its catch ignores errors, so a failure midway
				// keeps any display change already made.
				try{
					int numDigits = 0;
					int decimalDigits = 0;
					boolean targetIsHours = false;
					String txtValue = display.getText().toString();
					String hours = txtValue;

					// The display is treated as an opaque code: input stops at maxIntegerDigits
					// characters and hour is never touched.
					if (passwordMode){
						numDigits = txtValue.length();
						if (maxIntegerDigits == numDigits){
							return;
						} else
							display.setText(txtValue + data);
						return;
					}

					if (txtValue.contains(".") || txtValue.contains(":")){

						String timer = ".";
						if (timeFormat)
							timer = ":";

						// The text is split at the separator into integer and fraction parts, e.g.
						// "12.5" gives ["12","5"], numDigits 2 and decimalDigits 1.
						String[] temp = txtValue.replace(timer, ",").split(",");

						numDigits = temp[0].length();

						// A lone "0" before the separator, as in "0.", does not count toward the
						// integer limit.
						if (temp[0].equalsIgnoreCase("0")){
							numDigits--;
						}

						hours = temp[0];
						txtValue = temp[0] + timer;

						if (temp.length > 1){
							decimalDigits = temp[1].length();
							txtValue = temp[0] + timer + temp[1];
						}

						// In timeFormat or editing mode, digits go to the integer part even after
						// a separator. With autoCommit they go to the fraction until it has two
						// digits; after that they take the hours path.
						targetIsHours = false;
						if (timeFormat){
							targetIsHours = true;
						} else if (editing){
							targetIsHours = true;
						}

						if (autoCommit)
							targetIsHours = (decimalDigits == 2);

					} else {
						// With no separator yet, the whole text is the integer part. A lone "0" is
						// dropped, so tapping 5 after 0 gives "5", not "05".
						targetIsHours = true;
						numDigits = txtValue.length();

						if (numDigits > 0 && txtValue.equalsIgnoreCase("0")){
							numDigits--;
							txtValue = "";
						}
						hours = txtValue;

					}

					if (targetIsHours){
						// A leading '-' is not counted, e.g. "-9" with a limit of 2 counts as one
						// digit, so one more digit is accepted.
						if (negativeAllowed && (txtValue.length() > 0) && (txtValue.substring(0,1).equalsIgnoreCase("-"))){
							numDigits--;
						}

						if (maxIntegerDigits <= numDigits){
							return;
						}

						if (timeFormat || editing)
							hours = hours + data;
					} else {

						if (maxDecimalDigits <= decimalDigits){
							return;
						}

						// With autoCommit the fraction digit is written to the display here; the
						// redraw below leaves it in place.
						if (autoCommit)
							display.setText(txtValue + data);
					}

					txtValue = txtValue + data;

					// Without autoCommit the display is redrawn from the parsed hour plus the
					// current suffix, so typed fraction text is replaced. E.g. "1.50" plus a tap
					// on 2 gives hour 12 and shows "12.50", or "12:30" in timeFormat.
					if (timeFormat || (editing)){

						if (autoCommit){
							if (targetIsHours && decimalDigits != 2){
								try{
									// If parsing fails, e.g. on more digits than an int holds,
									// hour keeps its previous value.
									hour = Integer.parseInt(hours);
								} catch (Exception x){
								}

								display.setText(String.valueOf(hour));
							}
						} else {
							try{
								hour = Integer.parseInt(hours);
							} catch (Exception x){
							}

							display.setText(String.valueOf(hour) + decimalSuffix);
							if (timeFormat){
								switch (decimalSuffix){
								case ".00":
									display.setText(String.valueOf(hour) + ":00");
									break;
								case ".25":
									display.setText(String.valueOf(hour) + ":15");
									break;
								case ".50":
									display.setText(String.valueOf(hour) + ":30");
									break;
								case ".75":
									display.setText(String.valueOf(hour) + ":45");
									break;
								}
							}
						}
					} else {
						display.setText(txtValue);
					}

					empty = false;

					// Typed minutes become minute. A third digit is cut off. A single first digit
					// from 6 to 9 resets the display to "h:". A single digit d counts as d*10.
					// E.g. "2:3" gives minute 30; "2:7" shows "2:" and gives minute 0.
					if (timeFormat && autoCommit){

						String[] temp = txtValue.replace(":", ",").split(",");
						if (temp.length > 1){
							if (temp[1].length() > 2){
								temp[1] = temp[1].substring(0,temp[1].length() - 1);
							}

							int countdown = Integer.parseInt(temp[1]);
							if (!temp[1].startsWith("0")
								&& countdown < 10
						  		&& countdown > 5){

								txtValue = temp[0] + ":";
								display.setText(txtValue);
								countdown = 0;
							}

							if (temp[1].length() < 2){
								countdown = countdown * 10;
							}
							minute = countdown;
						}
					}

				} catch (Exception xx){
				};
				return;

			}
		};

		digitButton1.setOnClickListener(listener);
		digitButton2.setOnClickListener(listener);
		digitButton3.setOnClickListener(listener);
		digitButton4.setOnClickListener(listener);
		digitButton5.setOnClickListener(listener);
		digitButton6.setOnClickListener(listener);
		digitButton7.setOnClickListener(listener);
		digitButton8.setOnClickListener(listener);
		digitButton9.setOnClickListener(listener);
		digitButton0.setOnClickListener(listener);

		// Because setEnabled is overridden, this call also disables the quarter buttons when the
		// view starts out disabled.
		if (!this.isEnabled())
			this.setEnabled(false);
	}

	/**
	 * Parses the display text, so time text such as "3:15" or an empty display gives 0.0 instead
	 * of an error.
	 */
	public double getDecimal(){
		double result = 0.0;
		try{
			result = Double.parseDouble(display.getText().toString());
		} catch (Exception x){
		}

		return result;
	}

	public int getHour(){
		return hour;
	}

	/**
	 * Returns the same field as getHour. In plain mode digit taps never update it, so it reflects
	 * only setValue, setHour and the sign button.
	 */
	public int getInteger(){
		return hour;
	}

	public int getMinute(){
		return minute;
	}

	/**
	 * Raw display text, or "" if reading it throws.
	 */
	public String getValue(){
		String result = "";
		try{
			String data = display.getText().toString();;

			if (data != null){
				result = data;
			}
		} catch (Exception x1){
		}

		return(result);
	}


	/**
	 * Nothing here clears passwordMode once it is set. The display masks its characters from now
	 * on.
	 */
	public void setPasswordMode(){
		display.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    display.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passwordMode = true;
		GlobalDataStore.disableTextSelection(display);
	}

	/**
	 * Finds the five preset buttons, which are public for the caller to wire up, and shows the
	 * picker layout. Returns false if anything throws, e.g. when the picker layout is missing.
	 */
	public boolean initViews(boolean autoshow){

		try{

			boolean functionput = false;
			pickerLayout = (LinearLayout)findViewById(R.id.pickerLayout);


			presetButton1 = (Button)findViewById(R.id.btnPresetButton1);
			presetButton2 = (Button)findViewById(R.id.btnPresetButton2);
			presetButton3 = (Button)findViewById(R.id.btnPresetButton3);
			presetButton4 = (Button)findViewById(R.id.btnPresetButton4);
			presetButton5 = (Button)findViewById(R.id.btnPresetButton5);

			pickerLayout.setVisibility(VISIBLE);
			functionput = true;

			return(functionput);

		} catch (Exception ex){
			return(false);
		}
	}

	@Override
	public void setEnabled(boolean value){

		// The base call does not reach child views, so the quarter buttons are set explicitly.
		super.setEnabled(value);
		zeroMinuteButton.setEnabled(value);
		quarterButton.setEnabled(value);
		halfButton.setEnabled(value);
		threeQuarterButton.setEnabled(value);

	}

	public void setHeader(String value){
		headerLabel.setText(value);
	}

	/**
	 * Zero or negative values update the field but leave the display as it is.
	 */
	public void setHour(int value){
		hour = value;

		if (hour > 0){
			display.setText(String.valueOf(hour) + decimalSuffix);
		}
	}

	/**
	 * Expects "integer,decimal"; a value without a comma means no decimals, e.g. "4" gives 4 and
	 * 0, and "3,2" gives 3 and 2. Null or empty input is ignored. The integer limit is stored
	 * before the decimal part is parsed, so a bad decimal part keeps only the old decimal limit.
	 */
	public void setLength(String value){
		String length = "";
		if (value == null || value.length() == 0)
			return;

		if (!value.contains(","))
			length = value + ",0";
		else
			length = value;

		String[] lengths = length.split(",");
		try{
			maxIntegerDigits = Integer.parseInt(lengths[0]);
			maxDecimalDigits = Integer.parseInt(lengths[1]);
		} catch (Exception v){
		}
	}

	/**
	 * Stores the absolute minute and rewrites decimalSuffix as ":mm", so later redraws from hour
	 * use the colon form. E.g. hour 2 and value -5 show "-2:05". The sign only affects the
	 * display, and nothing is shown while hour and minute are both zero.
	 */
	public void setMinute(int value){
		boolean negative = false;

		if (value < 0){
			negative = true;
			value = value * -1;
		}

		minute = value;
		decimalSuffix = ":" + String.format("%02d", minute);

		if (minute > 0 || hour > 0){
			if (negative)
				display.setText("-" + String.valueOf(hour) + decimalSuffix);
			else
				display.setText(String.valueOf(hour) + decimalSuffix);
		}
	}

	/**
	 * true enables the separator unless editing is on. false also calls setEditing(false), which
	 * only clears the editing flag.
	 */
	public void setType(boolean value){
		timeMode = value;
		if (timeMode){
			if (!editing){
				separatorButton.setEnabled(true);
			}
		} else {
			setEditing(false);
			separatorButton.setEnabled(false);
		}
	}

	/**
	 * Text containing '.' is parsed as a double and hour is left alone; other text is parsed as an
	 * int into hour. A value of zero shows an empty display. If parsing fails, the text is still
	 * shown unchanged.
	 */
	public void setValue(String value){
		boolean valueWasDecimal = false;

		valueWasDecimal = value.contains(".");

		try{

			double test = 0;
			if (valueWasDecimal)
				test = Double.parseDouble(value);
			else {
				hour = Integer.parseInt(value);
				test = hour;
			}

			if (test == 0){
				value = "";
			}
		} catch (Exception x){
		}

		display.setText(value);
	}

	/**
	 * Removes the last character from the display only; hour and minute keep their values. Sets
	 * empty when no text remains and returns the remaining text.
	 */
	private String backspace() {
    	String txtValue = display.getText().toString();

		if (txtValue.length() == 0) {
			empty = true;
			return txtValue;
		}

		txtValue = txtValue.substring(0, txtValue.length() - 1);
		display.setText(txtValue);

		if (txtValue.length() == 0) {
			empty = true;
		}

		return txtValue;
	}
}
