package com.brivirel.calculator.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.text.ClipboardManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.brivirel.calculator.CalcExpression;
import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.utils.Kostyl;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.apfloat.Apfloat;

/**
 * This class implements logic for displaying arguments and results.
 */
public class CalcDisplay extends TextView implements CalcExpression.ExpressionChangeListener{
    public static final int PORTRAIT_MAX_DIGITS = 9;
    public static final int LANDSCAPE_MAX_DIGITS = 15;
    private int maxDigits;
    public static final int DEFAULT_MAX_DIGITS = LANDSCAPE_MAX_DIGITS;
	public static final float MIN_TEXT_SIZE = 7;

    public int orient;

    private static final BigDecimal minPositiveDecimalNumberBeforeExponentLand = new BigDecimal("0.00000000000001");
    private static final BigDecimal maxPositiveDecimalNumberBeforeExponentLand = new BigDecimal("999999999999999.0");

    private static final BigDecimal minNegativeDecimalNumberBeforeExponentLand = new BigDecimal("-0.00000000000001");
    private static final BigDecimal maxNegativeDecimalNumberBeforeExponentLand = new BigDecimal("-999999999999999.0");

    private static final BigDecimal minPositiveDecimalNumberBeforeExponentPort = new BigDecimal("0.00000001");
    private static final BigDecimal maxPositiveDecimalNumberBeforeExponentPort = new BigDecimal("999999999.0");

    private static final BigDecimal minNegativeDecimalNumberBeforeExponentPort = new BigDecimal("-0.00000001");
    private static final BigDecimal maxNegativeDecimalNumberBeforeExponentPort = new BigDecimal("-999999999.0");


    private static DecimalFormat formatter1;
    private static DecimalFormat formatter2;
    private static DecimalFormat formatter3;
    private static DecimalFormat formatter4;

    public CalcExpression expression;
    public String ungrouppedText = "";
    int SWIPE_MAX_OFF_PATH = 500;
    int SWIPE_MIN_DISTANCE = 50;
    /**
     * With a value of 0, any nonzero horizontal speed is enough.
     */
    int SWIPE_THRESHOLD_VELOCITY = 0;
    GestureDetector gestureDetector = new GestureDetector(new DisplayGestureDetector());

    View.OnTouchListener gestureListener = new View.OnTouchListener() {
        @Override
		public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    };

    class DisplayGestureDetector extends GestureDetector.SimpleOnGestureListener{
    	@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Swipes that drift vertically by more than 500 px are ignored. A horizontal swipe
                // in either direction deletes the last symbol.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH){
                	// vertical offset is too large
                }else if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
                	expression.removeLast();
                }else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
                	expression.removeLast();
                }
            } catch (Exception e) {
                // nothing
            }
            // Returning false leaves the touch to other handlers, so the long-click menu still
            // works.
            return false;
        }
    }

    public int getMaxDigits() {
        return maxDigits;
    }

    public void setDisplayOrientation(int orientation) {
        orient = orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                maxDigits = PORTRAIT_MAX_DIGITS;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                maxDigits = LANDSCAPE_MAX_DIGITS;
                break;
            default:
                // Orientations other than portrait and landscape get the landscape digit count.
                // formatNumber also treats anything that is not portrait as landscape.
                maxDigits = DEFAULT_MAX_DIGITS;
                break;
        }
    }

    public void init(CalcExpression expression) {
        this.expression = expression;
        showArgument();
        // The text size at init time becomes the base size that resizing starts from. resizeText
        // does nothing while mTextSize is 0.
        mTextSize = getTextSize();
    }

    public void setGestureListener(View view){
        view.setOnTouchListener(gestureListener);
    }

    public CalcDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnTouchListener(gestureListener);
        setSingleLine();

        setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showCopyPasteMenu();
				return true;
			}
		});
    }

	Dialog pw;
	private void showCopyPasteMenu() {
		Context c = getContext();
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.copy_paste, null, false);
		
		popupView.findViewById(R.id.copy).setOnClickListener(buttonListener);
		popupView.findViewById(R.id.paste).setOnClickListener(buttonListener);
		
		int baseLine = getLineBounds(0, null);
        // Places the menu near the vertical middle of the text line. The padding below uses 4/5 of
        // this offset.
        int yOff = getTop() + (baseLine - (int)getTextSize()/2);

		pw = new Dialog(c);
		pw.setCanceledOnTouchOutside(true);
		pw.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pw.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		pw.getWindow().setGravity(Gravity.TOP);
		pw.setContentView(popupView);
		popupView.setPadding(0, yOff * 4 / 5, 0, 0);

        View copyButton = popupView.findViewById(R.id.copy);
        ViewGroup.LayoutParams p = copyButton.getLayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxLength;
        int symbol_width;
        String s2 = getResources().getString(R.string.paste);
        String s1 = getResources().getString(R.string.copy);

        if (metrics.heightPixels > metrics.widthPixels) {
            maxLength = 7;
            symbol_width = 7;

            if (s1.length() > maxLength){
                maxLength = s1.length();
            }
            if (s2.length() > maxLength){
               maxLength = s2.length();
            }

            // The button is 1/20 of the screen height, and its width grows with the longer label,
            // counting at least 7 characters. For example, at a height of 1920: height 96, width
            // (96*202/90/7)*7 = 30*7 = 210. The integer division order matters.
            p.height = (metrics.heightPixels/20);

            p.width = ((metrics.heightPixels/20 * 202 / 90 / symbol_width) * maxLength);
        } else {
            maxLength = 5;
            symbol_width = 5;

            if (s1.length() > maxLength){
                maxLength = s1.length();
            }
            if (s2.length() > maxLength){
                maxLength = s2.length();
            }

            // Landscape uses 1/15 of the height and at least 5 characters. For example, at a
            // height of 1080: height 72, width (72*202/90/5)*5 = 32*5 = 160.
            p.height = ((metrics.heightPixels/15));

            p.width = ((metrics.heightPixels/15 * 202 / 90 / symbol_width) * maxLength);
        }

        popupView.findViewById(R.id.copy).setLayoutParams(p);
        popupView.findViewById(R.id.paste).setLayoutParams(p);

		try {
			pw.show();
		} catch (Exception e) {
			// failures to show the dialog are ignored
		}
	}
	
	OnClickListener buttonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.copy:
				// The menu is closed before acting, so it does not stay over the display.
				pw.dismiss();
				doCopy();
				break;
			case R.id.paste:
				pw.dismiss();
				doPaste();
				break;

			default:
				break;
			}
		}
	};

	private void doCopy() {
		ClipboardManager clip = getClipboardManager();
		String v = expression.getArgument();
		if (v.length() == 0) {
			// If no argument has been entered, the current result is copied instead.
			v = expression.getResult();
		}
		
		v = Kostyl.longMinusToMinus(v.trim());

		clip.setText(v);
		Toast.makeText(getContext(), getResources().getString(R.string.copied), Toast.LENGTH_SHORT).show();
	}

	private void doPaste() {
		ClipboardManager clip = getClipboardManager();
		CharSequence s = clip.getText();

		// "∞" and any decimal number BigDecimal parses is accepted, without surrounding spaces.
		if (s != null && !"NaN".equalsIgnoreCase(s.toString()) && s != null && isCorrectValue(s)) {
			expression.setArgument(s.toString().trim());
			showArgument();
		}
	}
	

	private boolean isCorrectValue(CharSequence s) {
		boolean result = false;
		
		if (s.length() == 0) {
			return result;
		} else {
			String value = s.toString().trim();
			
			if ("∞".equals(value)) {
				result = true;
			} else {
				try {
					// BigDecimal, which the display parses with, rejects "NaN", "Infinity",
					// hex and type suffixes such as "5f" that Double.parseDouble would take.
					new BigDecimal(value);
					result = true;
				} catch (Exception e) {
					
				}
			}
		}
		
		return result;
	}
	
	private ClipboardManager getClipboardManager() {
		return (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
	}

    public void showResult() {
        // The ungrouped copy always uses the landscape digit budget and no grouping, whatever the
        // current orientation. The visible text follows orient and uses grouping.
        ungrouppedText = formatNumber(expression.getResult(), Configuration.ORIENTATION_LANDSCAPE, true, false);
        setText(formatNumber(expression.getResult(),orient,true, true));
    }

    public void showArgument() {
        ungrouppedText = formatNumber(expression.getDisplayedArgument(), Configuration.ORIENTATION_LANDSCAPE, true, false);
        // An argument is formatted as input, not as a result, so any trailing zeros the user typed
        // are kept.
        setText(formatNumber(expression.getDisplayedArgument(),orient,false , true));
    }

    public void showError() {
    }

    /**
     * Synchronized because formatter1 to formatter4 are shared static fields that every call
     * reassigns, so two threads formatting at once would overwrite each other's formatter.
     */
    public static synchronized String formatNumber(String s, int orient, boolean isResult, boolean withGrouping) {

        // Both the Unicode minus and a comma decimal separator are turned into characters
        // BigDecimal can parse.
        s = s.replace('−','-');

        s = s.replace(",", ".");

        // Text that is not a finite number, including an empty string, "∞" and messages, is
        // returned as it is apart from trimming.
        if (isNumeric(s) == false) {
            return s.trim();
        }

        BigDecimal bigDecimal = new BigDecimal(s);


        BigDecimal minPositiveDecimalNumberBeforeExponent = minPositiveDecimalNumberBeforeExponentLand;
        BigDecimal maxPositiveDecimalNumberBeforeExponent = maxPositiveDecimalNumberBeforeExponentLand;

        BigDecimal minNegativeDecimalNumberBeforeExponent = minNegativeDecimalNumberBeforeExponentLand;
        BigDecimal maxNegativeDecimalNumberBeforeExponent = maxNegativeDecimalNumberBeforeExponentLand;

        int digitBudget = DEFAULT_MAX_DIGITS;

        if (orient == Configuration.ORIENTATION_PORTRAIT) {
            digitBudget = PORTRAIT_MAX_DIGITS;
            minPositiveDecimalNumberBeforeExponent = minPositiveDecimalNumberBeforeExponentPort;
            maxPositiveDecimalNumberBeforeExponent = maxPositiveDecimalNumberBeforeExponentPort;

            minNegativeDecimalNumberBeforeExponent = minNegativeDecimalNumberBeforeExponentPort;
            maxNegativeDecimalNumberBeforeExponent = maxNegativeDecimalNumberBeforeExponentPort;
        }

        // Positive values outside the plain range switch to exponent form. In portrait the plain
        // range is 0.00000001 to 999999999, so 1234567890 is shown as an exponent.
        if (bigDecimal.compareTo(BigDecimal.ZERO)  == 1 &&
            (bigDecimal.compareTo(minPositiveDecimalNumberBeforeExponent) == -1 ||
                    bigDecimal.compareTo(maxPositiveDecimalNumberBeforeExponent) == 1)){

            formatter1 = new DecimalFormat();
            formatter1.applyPattern("#.#E+0");
            formatter1.setMaximumIntegerDigits(digitBudget);
            formatter1.setMaximumFractionDigits(digitBudget);

            String result = formatter1.format(bigDecimal.doubleValue());
            // A value too small for a double formats as "0E+0". In that case the original string
            // is formatted with Apfloat instead, so a nonzero value is not shown as zero.
            if (result.equals("0E+0")) {
                result = new Apfloat(s).toString(false);
            } else {
                result = formatter1.format(bigDecimal.doubleValue());
            }

            return result;

        } else if (bigDecimal.compareTo(BigDecimal.ZERO)  == -1 &&
                (bigDecimal.compareTo(minNegativeDecimalNumberBeforeExponent) == 1 ||
                        bigDecimal.compareTo(maxNegativeDecimalNumberBeforeExponent) == -1)){

            formatter2 = new DecimalFormat();
            formatter2.applyPattern("#.#E+0");
            formatter2.setMaximumIntegerDigits(digitBudget);
            formatter2.setMaximumFractionDigits(digitBudget);

            String result = formatter2.format(bigDecimal.doubleValue());
            if (result.equals("0E+0")) {
                result = new Apfloat(s).toString(false);
            } else {
                result = formatter2.format(bigDecimal.doubleValue());
            }

            return result;

        }

        // Values inside the plain range that arrived in exponent form are written out as plain
        // digits, for example "1.5E3" becomes "1500".
        if  (s.indexOf("E") >= 0) {
            s = new BigDecimal(s).stripTrailingZeros().toPlainString();
        }

        boolean dot = false;    // есть точка в числе
        boolean minus = false;  //есть минус в числе
        boolean endsWithSeparator = false;    // последний символ - точка

        if (s.indexOf(".") != -1 || s.indexOf(",") != -1) {
            dot = true;
        }

        if (s.startsWith("-")) {
            minus = true;
        }

        char decSep = new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator();

        if ( s.length() > 0) {
            // This is true while typing leaves a trailing separator, as in "12.". DecimalFormat
            // would drop that separator, so it is appended again below using the locale's symbol.
            endsWithSeparator = !Character.isDigit(s.charAt(s.length()-1));
        }

        if (minus) {
            // The minus sign takes one display slot, so the digit budget grows by one.
            digitBudget++; //если минус в числе то увелич размерность числа на 1
        }

        //проверка на превышение цифр в точности displa

        double d = new Apfloat(s).doubleValue();
        Long l = new Apfloat(s).longValue();
        // The integer part as text includes its minus sign, so "-3.5" counts 2 characters before
        // the dot.
        int digitsBeforeDot = l.toString().length();		// кол-во цифр до точки

        /* если целая часть 0 и число отрицательное, учитываем минус */
        if (l == 0 && minus) {
            // A long of 0 prints as "0" without a sign, so for "-0.5" the minus has to be counted
            // by hand.
            digitsBeforeDot++;
        }

        double frac = d - (long)d;			// дробная часть числа
        // The dot takes one character. For example, "12.345" gives 6 - 2 - 1 = 3. A number without
        // a dot, such as "123", gives -1, which is clamped below.
        int digitsAfterDot = s.length() - digitsBeforeDot - 1;		// кол-во цифр после точки

        // Because && binds tighter than ||, the fraction is dropped when there is no dot, when a
        // result has a zero fraction (a result of 5.0 shows as 5), or when the count came out
        // negative.
        if(dot == false || frac == 0 && isResult || digitsAfterDot < 0){
            digitsAfterDot = 0;
        }

        // Fits the budget, so every digit is shown. For example, "1234.5678" in portrait uses 4 +
        // 4 = 8 of 9 digits.
        if (digitsAfterDot + digitsBeforeDot <= digitBudget) {

            formatter3 = new DecimalFormat();
            formatter3.setMaximumIntegerDigits(digitsBeforeDot);
            formatter3.setMaximumFractionDigits(digitsAfterDot);

            if (!isResult && !endsWithSeparator) {
                // While an argument is being typed, trailing zeros the user entered must stay
                // visible, so "1.50" is not shortened to "1.5". Results drop them.
                formatter3.setMinimumFractionDigits(digitsAfterDot);
            }

            formatter3.setGroupingUsed(withGrouping);

            String result;
            if (endsWithSeparator){
                result = formatter3.format(d) + decSep;
            } else {
                result = formatter3.format(d);
            }
            return result;
        }
        else  {

            formatter4 = new DecimalFormat();
            formatter4.setMaximumIntegerDigits(digitsBeforeDot);
            // Too long for the budget, so fraction digits are cut to whatever the integer part
            // leaves. For example, "3.14159265358" in portrait has 1 integer digit, so at most 8
            // fraction digits remain and it shows as 3.14159265.
            formatter4.setMaximumFractionDigits(digitBudget - digitsBeforeDot);
            formatter4.setGroupingUsed(withGrouping);


            String result;
            if (endsWithSeparator){
                result = formatter4.format(d) + decSep;
            } else {
                result = formatter4.format(d);
            }

            return result;
        }
    }

    @Override
    public void onExpressionChanged() {
        if (expression.isResultEmpty()) {
            showArgument();
        } else {
            showResult();
        }
    }

    @Override
    public void onExpressionSymbolDeleted() {

    }

    private static boolean isNumeric(String str)
    {
        boolean bl = true;
        try
        {
            double d = Double.parseDouble(str);
            // Values whose size overflows a double, such as 1E400, parse to infinity and count as
            // non-numeric. The BigDecimal attempt only runs when Double rejects the syntax.
            if(Double.isInfinite(d) || Double.isNaN(d))
                bl = false;
        }
        catch(NumberFormatException nfe)
        {
            try
            {
                new BigDecimal(str);
            }
            catch (Exception e)
            {
                bl = false;
            }
        }
        return bl;
    }

    // Interface for resize notifications
    public interface OnTextResizeListener {
        public void onTextResize(TextView textView, float oldSize, float newSize);
    }

    // Ellipsis string
    private static final String mEllipsis = "...";

    // Philosophy is to scale down everything
    private float mTextSize;
    private OnTextResizeListener mTextResizeListener;
    private boolean mNeedsResize = false;
    private float mMaxTextSize = 0;
    private float mMinTextSize = MIN_TEXT_SIZE;
    private float mSpacingMult = 1.0f;
    private float mSpacingAdd  = 0.0f;
    private boolean mAddEllipsis = false;
    private String mCurrText = "";

    HashMap<String, Integer> fontSizeMap = new HashMap<String, Integer>();

    /**
     * We override this method to listen for calls to set text.
     * We then want to recalculate the new font size.
     */
    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        // Trigger resize event on text change
        mNeedsResize = true;

        // The TextView constructor can set text before this class's field initializers run, so
        // mCurrText may still be null here.
        if (mCurrText == null) {
            mCurrText = "";
        }

        if (text != null && !mCurrText.equals(text.toString())) {
            mCurrText = text.toString();
            resetTextSize();
        }
    }

    /**
     * We override this method to listen for size change calls, so that we can
     * trigger the size change event.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Trigger resize event on size change
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    /**
     * We override this method so that we can store the last text size.
     */
    @Override
    public void setTextSize(final float size) {
        super.setTextSize(size);
        mTextSize = getTextSize();
    }

    /**
     * We override this method so that we can store the last text size.
     */
    @Override
    public void setTextSize(final int unit, final float size) {
        super.setTextSize(unit, size);
        mTextSize = getTextSize();
    }

    /**
     * We override this method so that we can store the line spacing.
     */
    @Override
    public void setLineSpacing(final float add, final float mult) {
        super.setLineSpacing(add, mult);
        mSpacingMult = mult;
        mSpacingAdd  = add;
    }

    /**
     * Set the max text size in pixel. If set to 0 this wont be used in the calculations.
     */
    public void setMaxTextSize(final float maxTextSize) {
        mMaxTextSize = maxTextSize;
        resizeText(getWidth(), getHeight());
    }

    /**
     * Return the max text size in pixel.
     */
    public float getMaxTextSize() {
        return mMaxTextSize;
    }

    /**
     * Set the min text size in pixel.
     */
    public void setMinTextSize(final float minTextSize) {
        mMinTextSize = minTextSize;
        resizeText(getWidth(), getHeight());
    }

    /**
     * Return the min text size in pixel.
     */
    public float getMinTextSize() {
        return mMinTextSize;
    }

    /**
     * Set the add ellipsis entry.
     * If set to true, "..." will be added at the end of the text.
     */
    public void setAddEllipsis(final boolean addEllipsis) {
        mAddEllipsis = addEllipsis;
    }

    /**
     * Return the add ellipsis entry.
     */
    public boolean getAddEllipsis() {
        return mAddEllipsis;
    }

    /**
     * Reset the text to the original size.
     */
    public void resetTextSize() {
        // Goes back to the base size and makes it the maximum, so every new text is fitted
        // starting from full size.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        mMaxTextSize = mTextSize;
        resizeText(getWidth(), getHeight());
    }

	@Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Do resize text only if width or height has changed OR we need resize!
        // On change calculates new text size to fit
        if (changed || mNeedsResize) {
            resizeText(getWidth(), getHeight());
        }
        // Now let the base put text layout into view, should fit
        super.onLayout(changed, left, top, right, bottom);
	}
	
    /**
     * Resize the text to fit the view size without padding.
     */
    public void resizeText() {
        final int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
        // Padding is subtracted here. onLayout passes the full view size instead.
        final int widthLimit = getWidth() - getPaddingLeft() - getPaddingRight();
        resizeText(widthLimit, heightLimit);
    }
    /**
     * Resize text after measuring
     */
    public void resizeText(int width, int height) {
        final CharSequence text = getText();
        // Do not resize if the view does not have dimensions or there is no text or no resize
        if (text == null || text.length() == 0 || height <= 0 || width <= 0 || mTextSize == 0) {
            return;
        }
        // Get the text view's paint object
        final TextPaint textPaint = getPaint();
        // Store the current text size
        final float oldTextSize = textPaint.getTextSize();
        // If there is a max text size set, use the lesser of that and the default text size
        float targetTextSize = mMaxTextSize > 0 ? Math.min(mTextSize, mMaxTextSize) : mTextSize;
        // Get the required text height
        int textHeight = getTextHeight(text, width, targetTextSize);
        int textWidth = getTextWidth(text, textPaint, targetTextSize);

        // Until we either fit within our text view or we had reached our min text size, incrementally try smaller sizes
        if ((textWidth > width || textHeight > height) && targetTextSize > mMinTextSize){

            boolean cached = false;

            // The cached size is kept for this text, starting size and room.
            String key = text + " " + targetTextSize + " " + width + "x" + height;

            if (fontSizeMap.containsKey(key)) {
                targetTextSize = fontSizeMap.get(key);
                cached = true;
            }

            while ((textWidth > width || textHeight > height) && targetTextSize > mMinTextSize && cached == false) {
                // Shrinks in 2 px steps and never goes below mMinTextSize. For example, with a
                // minimum of 7, a size of 40 tries 38, 36, and so on down to 7.
                targetTextSize = Math.max(targetTextSize - 2, mMinTextSize);
                textHeight = getTextHeight(text, width, targetTextSize);
                textWidth = getTextWidth(text, textPaint, targetTextSize);
            }

            fontSizeMap.put(key, (int)targetTextSize);

        }

        // If we had reached our minimum text size and still don't fit, append an ellipsis
        if (mAddEllipsis && targetTextSize == mMinTextSize && textHeight > height) {
            // Draw using a static layout
            StaticLayout layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, false);
            // Check that we have a least one line of rendered text
            if (layout.getLineCount() > 0) {
                // Since the line at the specific vertical position would be cut off,
                //  we must trim up to the previous line
                final int lastLine = layout.getLineForVertical(height) - 1;
                // If the text would not even fit on a single line, clear it (can be fixed with further resizing)
                if (lastLine < 0) {
                    setText("");
                }
                // Otherwise, trim to the previous line and add an ellipsis
                else {
                    final int start	= layout.getLineStart(lastLine);
                    int end	= layout.getLineEnd(lastLine);
                    float lineWidth	= layout.getLineWidth(lastLine);
                    final float ellipseWidth = textPaint.measureText(mEllipsis);
                    // Trim characters off until we have enough room to draw the ellipsis
                    while (width < lineWidth + ellipseWidth) {
                        // Drops one character at a time from the end of the last fitting line
                        // until the ellipsis fits as well.
                        lineWidth = textPaint.measureText(text.subSequence(start, --end + 1).toString());
                    }
                    setText(text.subSequence(0, end) + "...");
                }
            }
        }
        // Some devices try to auto adjust line spacing, so force default line spacing
        // and invalidate the layout as a side effect
        textPaint.setTextSize(targetTextSize);
        // Reapplying the same spacing forces default line spacing and relayout after the paint
        // size has changed.
        setLineSpacing(mSpacingAdd, mSpacingMult);
        // Notify the listener if registered
        if (mTextResizeListener != null) {
            mTextResizeListener.onTextResize(this, oldTextSize, targetTextSize);
        }

        // Reset force resize flag
        mNeedsResize = false;
    }

    private int getTextHeight(CharSequence source, int width, float textSize) {
    	getPaint().setTextSize(textSize);
    	// The height is taken to be the text size itself, which matches the single-line setup from
    	// the constructor.
    	return (int)textSize;
    }
    
    private int getTextWidth(CharSequence source, TextPaint paint, float textSize) {
    	paint.setTextSize(textSize);
    	setLineSpacing(mSpacingAdd, mSpacingMult);
    	return (int)paint.measureText(source.toString());
    }
}
