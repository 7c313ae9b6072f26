/*
 * Shows the most recent part of the calculator's history on one line, with numbers as formatted
 * text and operators as image spans. renderControl appends the argument being typed, then walks
 * the history's operation stack from newest to oldest, inserting each item at the front while a
 * running pixel total stays within the view width. If anything is cut, it prepends an ellipsis
 * image. init must run before any render, because renderControl reads the expression and history
 * it stores. Renders are triggered by expression changes and size changes, which also supply the
 * width budget and orientation, and exceptions from rendering are dropped.
 */
package com.brivirel.calculator.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewDebug;
import android.widget.TextView;

import com.brivirel.calculator.CalcExpression;
import com.brivirel.calculator.CalcHistory;
import com.brivirel.calculator.ExpressionElement;
import com.brivirel.calculator.gp.R;

import java.util.HashMap;
import java.util.Iterator;

public class CalcHistoryDisplay extends TextView implements
		CalcExpression.ExpressionChangeListener {

	
	private CalcExpression mExpression;
	private CalcHistory mHistory;
	private int 					mWidth;
	private int 					mOrientation;
	private SpannableStringBuilder 	spanBuilder;


	/**
	 * Maps the operation text stored in history elements to the drawable drawn in its place. A
	 * value with no entry makes get return null, and unboxing that null for the int resource
	 * parameter throws, which ends the render.
	 */
	private static final HashMap<String, Integer> OPEARTION_MAPPING = new HashMap<String, Integer>();
	static {
		OPEARTION_MAPPING.put("asinh", R.drawable.ic_h_sinh_1);
		OPEARTION_MAPPING.put("acosh", R.drawable.ic_h_cosh_1);
		OPEARTION_MAPPING.put("atanh", R.drawable.ic_h_tanh_1);
		OPEARTION_MAPPING.put("sinh", R.drawable.ic_h_sinh);
		OPEARTION_MAPPING.put("cosh", R.drawable.ic_h_cosh);
		OPEARTION_MAPPING.put("tanh", R.drawable.ic_h_tanh);
		OPEARTION_MAPPING.put("asin", R.drawable.ic_h_sin_1);
		OPEARTION_MAPPING.put("acos", R.drawable.ic_h_cos_1);
		OPEARTION_MAPPING.put("atan", R.drawable.ic_h_tan_1);
		OPEARTION_MAPPING.put("sin", R.drawable.ic_h_sin);
		OPEARTION_MAPPING.put("cos", R.drawable.ic_h_cos);
		OPEARTION_MAPPING.put("tan", R.drawable.ic_h_tan);
		OPEARTION_MAPPING.put("log2", R.drawable.ic_h_log2);
		OPEARTION_MAPPING.put("1÷", R.drawable.ic_h_1divx);
		OPEARTION_MAPPING.put("xpowtwo", R.drawable.ic_h_pow2);
		OPEARTION_MAPPING.put("xpowthree", R.drawable.ic_h_pow3);
		OPEARTION_MAPPING.put("^(", R.drawable.ic_h_yx);
		OPEARTION_MAPPING.put("cbrt", R.drawable.ic_h_root3);
		OPEARTION_MAPPING.put("log", R.drawable.ic_h_log);
		OPEARTION_MAPPING.put("ln", R.drawable.ic_h_ln);
		OPEARTION_MAPPING.put("xppowx", R.drawable.ic_h_ex);
		OPEARTION_MAPPING.put("twopowx", R.drawable.ic_h_2x);
		OPEARTION_MAPPING.put("Rnd", R.drawable.ic_h_rand);
		OPEARTION_MAPPING.put("...", R.drawable.ic_h_elipsis);
		OPEARTION_MAPPING.put("+", R.drawable.ic_h_plus);
		OPEARTION_MAPPING.put("-", R.drawable.ic_h_minus);
		OPEARTION_MAPPING.put("÷", R.drawable.ic_h_div);
		OPEARTION_MAPPING.put("×", R.drawable.ic_h_mul);
		OPEARTION_MAPPING.put("(", R.drawable.ic_h_brace_l);
		OPEARTION_MAPPING.put(")", R.drawable.ic_h_brace_r);
		OPEARTION_MAPPING.put("%", R.drawable.ic_h_percent);
		OPEARTION_MAPPING.put("√", R.drawable.ic_h_root);
		OPEARTION_MAPPING.put("=", R.drawable.ic_h_equals);
		OPEARTION_MAPPING.put("π", R.drawable.ic_h_pi);
		OPEARTION_MAPPING.put("E", R.drawable.ic_h_ee);
		OPEARTION_MAPPING.put("!", R.drawable.ic_h_factorial);
	}


	public CalcHistoryDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWidth = 0;
		mOrientation = 0;
		spanBuilder = new SpannableStringBuilder();
		
	}

	/**
	 * Stores the expression together with its history so both refer to the same calculation.
	 */
	public void init(CalcExpression expression) {
		mHistory = expression.getHistory();
		mExpression = expression;

	}

	

	public void renderControl() {

		// Skips work in layout-editor previews and while the view is hidden.
		if (this.isInEditMode())
			return;

		if (getVisibility() != View.VISIBLE)
			return;

		// The budget starts at the text size rather than zero. For example, with a width of 600
		// and a text size of 30, items totalling more than 570 px trigger truncation.
		float lenght = getTextSize();
		ImageSpan imageSpan;

		spanBuilder.clear();
		
	
		
		

		// The argument is appended first, so it stays at the right end once history items are
		// inserted at index 0. Its width counts against the budget, but it is never dropped.
		String displExp = mExpression.getArgument();
		if (displExp.length() > 0)
		{
			String val = CalcDisplay.formatNumber(displExp, mOrientation, false, true);
			spanBuilder.append(CalcDisplay.formatNumber(displExp, mOrientation, false, true));
			
			lenght += this.getPaint().measureText(val);
		}
		
		
		
		

		// The iterator yields the newest element first, and each element is inserted at position
		// 0. The line therefore reads oldest to newest from left to right, and the loop stops at
		// the first element that would overflow, which keeps the most recent ones.
		Iterator<ExpressionElement> li = mHistory.getOperationStack()
				.descendingIterator();
		while (li.hasNext()) {
			ExpressionElement elem = li.next();

			if (elem.getType() == ExpressionElement.OperationType.TYPE_DIGIT) {
				
				String val = CalcDisplay.formatNumber(elem.getValue(), mOrientation, false, true);
				lenght += this.getPaint().measureText(val);
				
				// The width is added before the check, so after a break the total already exceeds
				// mWidth, and the ellipsis test below relies on that.
				if (lenght > (float)mWidth)
					break;
				
				spanBuilder.insert(0, val);

			} else {
				if (elem.getValue().equals("Ã—"))
					imageSpan = new ImageSpan(getContext(),
							R.drawable.ic_h_mul, DynamicDrawableSpan.ALIGN_BASELINE, this.getTextSize(), isDefault());
				else if (elem.getValue().equals("1Ã·"))
					imageSpan = new ImageSpan(getContext(),
							R.drawable.ic_h_1divx,
							DynamicDrawableSpan.ALIGN_BASELINE, this.getTextSize(), isDefault());
				else
					imageSpan = new ImageSpan(getContext(),
							OPEARTION_MAPPING.get(elem.getValue()),
							DynamicDrawableSpan.ALIGN_BASELINE, this.getTextSize(), isDefault());

				lenght += imageSpan.getSize();
				
				if (lenght > (float)mWidth)
					break;

				// The operator's own text is inserted as placeholder characters. The span range
				// must match that text's length exactly so that the image replaces those
				// characters when drawn.
				spanBuilder.insert(0, elem.getValue());
				spanBuilder.setSpan(imageSpan, 0, elem.getValue().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
			
		}

		// True after a break, or when the argument alone overflows. The ellipsis image is not
		// counted in the budget.
		if (lenght > mWidth) {
			
			imageSpan = new ImageSpan(getContext(),
					OPEARTION_MAPPING.get("..."), DynamicDrawableSpan.ALIGN_BASELINE, this.getTextSize(), isDefault());
			
			spanBuilder.insert(0, "...");
			spanBuilder.setSpan(imageSpan, 0, "...".length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		}

		setTextOut(spanBuilder);
		
		

	}
	

	
	
	/**
	 * The single point where the built text reaches the view, so subclasses can override it to
	 * redirect the output.
	 */
	protected void setTextOut(SpannableStringBuilder text)
	{
		setText(text);
	}


	

	@Override
	public void onExpressionChanged() {
		// Render errors are swallowed, so the previous text stays shown and the exception does not
		// reach the notifier.
		try{
			renderControl();
		}
		catch(Exception e){};
		
	}

	@Override
	public void onExpressionSymbolDeleted() {
		
	}
	
	
	public void setTextColor(int color) {
		super.setTextColor(color);
		
	}
	
	/**
	 * Passed to every ImageSpan created here. Returning false skips the two-thirds vertical
	 * adjustment in ImageSpan.draw.
	 */
	protected boolean isDefault()
	{
		return false;
	}
	

	
	public void setTextSize(int textSize) {
		
		// Treats the int as raw pixels instead of the scaled unit that TextView.setTextSize(float)
		// uses.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
	
	
	@Override
	public void setTypeface(Typeface typeface) 
	{
		super.setTypeface(typeface);
		
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged (w, h, oldw, oldh);
		// mWidth is set only here, so before the first layout it is 0 and the first history item
		// already overflows.
		mWidth = w;
		mOrientation = this.getResources().getConfiguration().orientation;		
		
		try{
			renderControl();
		}
		catch(Exception e){};
		
	}
	
	/**
	 * After measurement, the size is 60% of the measured height, so a height of 100 px gives 60.
	 * Before that, it is estimated from screen height with integer division. Extra-large screens
	 * use height/20 in landscape or height/28 in portrait. Other screens use height/25 in
	 * landscape, and in portrait height/32 above 1024 px, otherwise height/30. For example, a 1920
	 * px portrait phone gives 60.
	 */
	@ViewDebug.ExportedProperty(category = "text")
	public float getTextSize() 
	{
		float retVal;
		
        if (getMeasuredHeight() > 0 )
        {       	
        	retVal = getMeasuredHeight()*0.6f;
        	
        }
        else {
        
        int size = ( getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK );
        int ori = this.getResources().getConfiguration().orientation;
        
        
        int height = getContext().getResources().getDisplayMetrics().heightPixels;

        
        if ( size == Configuration.SCREENLAYOUT_SIZE_XLARGE )
        	retVal = (ori == Configuration.ORIENTATION_LANDSCAPE) ? (float)(height/20) : (float)(height/28);
        else
        {
        	if (ori == Configuration.ORIENTATION_LANDSCAPE)
        		retVal = height/25 ;      
        	else
        	{	
        		if (height>1024)
        			retVal = (float)(height/32);
        		else
        			retVal = (float)(height/30);
        	}
        }
        
        }
                
        return retVal;
        
	}

}
