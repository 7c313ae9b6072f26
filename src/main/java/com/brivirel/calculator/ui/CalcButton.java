/*
 * Calculator key view whose settings are read once from layout XML and then kept in public fields.
 * A key may carry a primary value and an optional second value. getText and getFuncValue choose
 * between them on every call from the global second-mode preference, so toggling that preference
 * changes what each key reports without rebuilding it. Selection changes are passed on to a single
 * optional listener after the normal view state update.
 */
package com.brivirel.calculator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivirel.calculator.CalcApplication;
import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.utils.Prefs;

public class CalcButton extends TextView {

    public KeyboardLayout.KeyType keyType;
    public boolean isHasSecondFunction;
    public String funcValue;
    public String funcValue2;
    public boolean isDigit;
    public boolean isDot;
    public String primarySkinId;
    public String secondarySkinId;
    private OnSelectedChangedListener mOnSelectedChangedListener;
    public boolean isDontNeedsBrace;

    /**
     * Only the primary value is compared, so a key whose second value is the root function still
     * uses the XML flag.
     */
    public boolean isDontNeedsBrace() {
        // the root function always needs braces
        if (funcValue.equals(CalcApplication.single().getResources().getString(R.string.funcRoot))) {
            return false;
        }
        return this.isDontNeedsBrace;
    }

    public CalcButton(Context context) {
        super(context);
        init(null);
    }

    public CalcButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CalcButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @Override
    public CharSequence getText() {
        if (isInEditMode()) {
            // Edit mode skips the Prefs lookup and always shows the primary value.
            return funcValue;
        } else {
            // The second value is used only when second mode is on and the key was declared with a
            // second state.
            return Prefs.isSecondMode() && isHasSecondFunction ? funcValue2 : funcValue;
        }
    }

    public String getFuncValue() {
        return Prefs.isSecondMode() && isHasSecondFunction ? funcValue2 : funcValue;
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CalcButton);
            isHasSecondFunction = a.getBoolean(R.styleable.CalcButton_isHas2ndState, false);
            isDontNeedsBrace = a.getBoolean(R.styleable.CalcButton_isDontNeedsBrace, false);
            primarySkinId = a.getString(R.styleable.CalcButton_primarySkinId);
            secondarySkinId = a.getString(R.styleable.CalcButton_secondarySkinId);
            funcValue = a.getString(R.styleable.CalcButton_funcVal);
            funcValue2 = a.getString(R.styleable.CalcButton_funcVal2);
            // These flags come from the primary value only, so a second value never makes a key a
            // digit or dot key.
            isDigit = isDigit(funcValue);
            // Both period and comma count as the decimal separator.
            isDot = ".".equals(funcValue) || ",".equals(funcValue);
            a.recycle();
        }
    }

    /**
     * True only for a single-character digit: "7" passes, while "12" and "" do not.
     */
    public static boolean isDigit(String data) {
        return data.length() == 1 && Character.isDigit(data.toCharArray()[0]);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (mOnSelectedChangedListener != null)
            mOnSelectedChangedListener.onSelected(selected);
    }

    public void setOnSelectedChangedListener(OnSelectedChangedListener onSelectedChangedListener) {
        mOnSelectedChangedListener = onSelectedChangedListener;
    }

    public interface OnSelectedChangedListener {
        void onSelected(boolean selected);
    }
}
