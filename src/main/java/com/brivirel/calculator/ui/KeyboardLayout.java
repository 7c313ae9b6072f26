/*
 * Builds a calculator keypad as a RelativeLayout of CalcButton views and sizes them to fit
 * whatever space the parent grants. Static button definitions are read once from string resources
 * into two lists, a left scientific pad and a right basic pad, each with anchors naming the button
 * to its left and above. Construction picks a button class per key from the skin returned by
 * SkinManager and adds the left pad only in landscape, then the right pad. Each measure pass that
 * sees a new size recomputes widths, heights and margins for every child before the normal
 * RelativeLayout measurement runs.
 */
package com.brivirel.calculator.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivirel.calctest.ui.CalcButton;
import com.brivirel.calctest.ui.CurvedBraceCalcButton;
import com.brivirel.calctest.ui.CurvedCalcButton;
import com.brivirel.calctest.ui.CurvedEqualsCalcButton;
import com.brivirel.calctest.ui.CurvedZeroCalcButton;
import com.brivirel.calctest.ui.DefaultCalcButton;
import com.brivirel.calctest.ui.DefaultEqualsCalcButton;
import com.brivirel.calctest.ui.DefaultZeroCalcButton;
import com.brivirel.calctest.ui.ModernCalcButton;
import com.brivirel.calctest.ui.ModernEqualsCalcButton;
import com.brivirel.calctest.ui.ModernZeroCalcButton;
import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.skin.SkinManager;

import java.util.ArrayList;

/**
 * Children are placed only by RIGHT_OF and BELOW rules between view ids, so sizes set later in
 * internalUpdate decide the whole grid.
 */
public class KeyboardLayout extends RelativeLayout {

    /**
     * FUNC_LEFT_TOP and MEMORY keys take the short top-row height in internalUpdate; EQUAL, DIGIT
     * and DOT also set flags on the button in createButton.
     */
    public enum KeyType {
        FUNC_BASE, FUNC_LEFT, FUNC_LEFT_TOP, MEMORY, EQUAL, DIGIT, DOT
    }

    /**
     * View id of the zero-sized centre view added in landscape; right-pad keys in the first column
     * use it as their left anchor.
     */
    private static final int ID_CENTER_ANCHOR = 0x1000000;
    /**
     * Both pads are four keys wide; in landscape the two pads share the width, giving eight
     * columns.
     */
    private static final int PAD_COLUMNS_COUNT = 4;
    /**
     * Both pads have one short top row plus five full rows.
     */
    private static final int PAD_ROWS_COUNT = 6;

    /**
     * Shared by every instance and filled only on the first call to initLayoutDefinition, so later
     * instances reuse the strings read then.
     */
    private static ArrayList<ButtonDefinition> LEFT_PAD;
    private static ArrayList<ButtonDefinition> RIGHT_PAD;

    /**
     * Definitions keyed by view id, filled alongside the two lists.
     */
    private static SparseArray<ButtonDefinition> BUTTONS;

    /**
     * Skin read once in populate; internalUpdate also reads it to choose the GIRL, OLD or plain
     * sizing rules.
     */
    private SkinManager.Skin mAppliedSkin;

    /**
     * Each constructor clears any children and builds the keypad at once, so the key set is fixed
     * for the life of the view.
     */
    public KeyboardLayout(Context context) {
        super(context);
        removeAllViews();
        populate(context);
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        removeAllViews();
        populate(context);
    }

    public KeyboardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        removeAllViews();
        populate(context);
    }

    /**
     * Definitions must exist before the loops below, hence initLayoutDefinition first. The
     * orientation read here decides whether the left pad and centre anchor exist at all.
     */
    private void populate(Context context) {
        initLayoutDefinition(context);

        Configuration config = context.getResources().getConfiguration();
        int orientation = config.orientation;

        mAppliedSkin = SkinManager.getCurrentAppliedSkin();

        // The centre anchor is only added in landscape; in portrait addButton swaps references to
        // it for ALIGN_PARENT_LEFT.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) { // left pad
            for (ButtonDefinition binfo : LEFT_PAD) {

                CalcButton button;
                // GIRL and OLD both use the second DefaultCalcButton form with false, as do other
                // skins on the right pad; DEFAULT and any unlisted skin use true here.
                switch (mAppliedSkin) {
                    case DEFAULT:
                        button = new DefaultCalcButton(context, true);
                        break;

                    case MODERN:
                        button = new ModernCalcButton(context);
                        break;

                    case DOODLE:
                        // Only the DOODLE skin gives the two brace keys their own button class on
                        // the left pad.
                        if (binfo.id == R.id.braceLeft || binfo.id == R.id.braceRight) {
                            button = new CurvedBraceCalcButton(context);
                        } else {
                            button = new CurvedCalcButton(context);
                        }
                        break;

                    case GIRL:
                        button = new DefaultCalcButton(context, false);
                        break;
                    case OLD:
                        button = new DefaultCalcButton(context, false);
                        break;
                    default:
                        button = new DefaultCalcButton(context, true);
                }

                createButton(button, binfo, orientation, true);
            }

            { // customize center anchor
                // Zero width and height with CENTER_HORIZONTAL put this view at the horizontal
                // middle, so right-pad keys placed RIGHT_OF it start halfway across.
                View centerAnchor = new View(context);
                centerAnchor.setId(ID_CENTER_ANCHOR);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
                lp.width = 0;
                lp.height = 0;
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                centerAnchor.setBackgroundColor(Color.RED);
                centerAnchor.setLayoutParams(lp);
                addView(centerAnchor);
            }
        }

        // right pad
        for (ButtonDefinition binfo : RIGHT_PAD) {
            // Equals and zero get their own classes under DEFAULT, MODERN and DOODLE because
            // internalUpdate gives them double height and double width.
            CalcButton button;

            switch (mAppliedSkin) {
                case DEFAULT:
                    if (binfo.id == R.id.equal) {
                        button = new DefaultEqualsCalcButton(context);
                    } else if (binfo.id == R.id.digit0) {
                        button = new DefaultZeroCalcButton(context, true);
                    } else {
                        button = new DefaultCalcButton(context, true);
                    }
                    break;

                case MODERN:
                    if (binfo.id == R.id.equal) {
                        button = new ModernEqualsCalcButton(context);
                    } else if (binfo.id == R.id.digit0) {
                        button = new ModernZeroCalcButton(context);
                    } else {
                        button = new ModernCalcButton(context);
                    }
                    break;

                case DOODLE:
                    if (binfo.id == R.id.equal) {
                        button = new CurvedEqualsCalcButton(context);
                    } else if (binfo.id == R.id.digit0) {
                        button = new CurvedZeroCalcButton(context);
                    } else {
                        button = new CurvedCalcButton(context);
                    }
                    break;

                default:
                    if (binfo.id == R.id.equal) {
                        button = new DefaultEqualsCalcButton(context);
                    } else if (binfo.id == R.id.digit0) {
                        button = new DefaultZeroCalcButton(context, false);
                    } else {
                        button = new DefaultCalcButton(context, false);
                    }
                    break;
            }

            createButton(button, binfo, orientation, false);
        }
    }

    /**
     * Copies the definition onto the button, applies the skin for the key type, then sets the
     * label and adds the view with its position rules. For single-function keys function2 is null,
     * so isHasSecondFunction is false.
     */
    private void createButton(CalcButton button, ButtonDefinition binfo, int orientation, boolean isLeftPad) {

        button.setId(binfo.id);
        button.primarySkinId = binfo.text;
        button.secondarySkinId = binfo.text2;
        button.funcValue = binfo.function;
        button.funcValue2 = binfo.function2;
        // True only when a second function string exists and is not the same object as the first.
        button.isHasSecondFunction = button.funcValue2 != null && button.funcValue != button.funcValue2;
        button.isDigit = binfo.type == KeyType.DIGIT;
        button.isDot = binfo.type == KeyType.DOT;
        button.keyType = binfo.type;
        button.isDontNeedsBrace = !binfo.needBrace;

        SkinManager.applySkin(button, mAppliedSkin, binfo.type);
        button.setText(binfo.text);
        addButton(button, binfo, orientation, isLeftPad);
    }

    /**
     * Sets only placement rules; width, height and margins are filled in later by internalUpdate.
     * An anchor of -1 means first column or first row and maps to the parent edge.
     */
    private void addButton(CalcButton button, ButtonDefinition binfo, int orientation, boolean isLeftPad) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        if (isLeftPad) {
            // put left
            if (binfo.layoutLeftAnchor != -1) {
                lp.addRule(RelativeLayout.RIGHT_OF, binfo.layoutLeftAnchor);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            // put top
            if (binfo.layoutTopAnchor != -1) {
                lp.addRule(RelativeLayout.BELOW, binfo.layoutTopAnchor);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            button.setVisibility(VISIBLE);
        } else {

            // put left
            if (binfo.layoutLeftAnchor != -1) {
                // In portrait no view has ID_CENTER_ANCHOR, so the first column of the right pad
                // is pinned to the parent's left edge instead.
                if (binfo.layoutLeftAnchor == ID_CENTER_ANCHOR && orientation == Configuration.ORIENTATION_PORTRAIT) {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                } else {
                    lp.addRule(RelativeLayout.RIGHT_OF, binfo.layoutLeftAnchor);
                }
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            // put top
            if (binfo.layoutTopAnchor != -1) {
                lp.addRule(RelativeLayout.BELOW, binfo.layoutTopAnchor);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
        }

        button.setLayoutParams(lp);
        addView(button);
    }

    /**
     * Content size after padding, used by internalUpdate to derive all key sizes.
     */
    int lastMeasuredWidth = 0;
    int lastMeasuredHeight = 0;

    boolean hasAlwaysVisibleBottomPanel = true;
    int screenHeightWithBottomPanel = 0;

    /**
     * The size is taken from the specs, with 100 as the fallback when a spec is UNSPECIFIED and as
     * the cap under AT_MOST. Example: AT_MOST 800 gives min(100, 800) = 100, while EXACTLY 800
     * gives 800.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int width = 100;
        int height = 100;

        int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        int specSizeW = MeasureSpec.getSize(widthMeasureSpec);

        int specModeH = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeH = MeasureSpec.getSize(heightMeasureSpec);

        if (specModeW == MeasureSpec.EXACTLY) {
            width = specSizeW;
        } else if (specModeW == MeasureSpec.AT_MOST) {
            width = Math.min(width, specSizeW);
        }

        if (specModeH == MeasureSpec.EXACTLY) {
            height = specSizeH;
        } else if (specModeH == MeasureSpec.AT_MOST) {
            height = Math.min(height, specSizeH);
        }

        // Sizes are recomputed only when the measured size differs from the stored one, not on
        // every pass.
        if (lastMeasuredWidth != width || lastMeasuredHeight != height) {
            lastMeasuredWidth = width - getPaddingRight() - getPaddingLeft();
            lastMeasuredHeight = height - getPaddingBottom() - getPaddingTop();
            internalUpdate();
        }
        // Runs after internalUpdate so children are measured with the LayoutParams just written.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Derives one column width, row heights and a margin from the stored content size, then writes
     * them into every button's LayoutParams. Equals spans two rows and zero spans two columns,
     * which is why each gets its own size.
     */
    private void internalUpdate() {
        int defaultWidthButton;
        int defaultHeightButton;
        int smallHeightButton;
        int doubleHeightButton;
        int zeroWidthButton;
        int margin;

        int orientation = getContext().getResources().getConfiguration().orientation;

        // Integer division; in landscape the result is halved again because eight columns share
        // the width. Example: 960 wide in portrait gives 240, in landscape 120.
        defaultWidthButton = lastMeasuredWidth / PAD_COLUMNS_COUNT;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            defaultWidthButton = defaultWidthButton / 2;
        }
        if (mAppliedSkin == SkinManager.Skin.GIRL) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                margin = (int) (defaultWidthButton * 0.025);
            } else {
                margin = (int) (defaultWidthButton * 0.025);
            }
            // Zero spans two cells but keeps only one pair of margins, so it matches two cells
            // plus the gap between them. With a 240 cell and margin 6: zero 468, others 228, each
            // plus 12 of margins gives 480 and 240.
            zeroWidthButton = defaultWidthButton * 2 - margin * 2;
            defaultWidthButton = defaultWidthButton - margin * 2;

            // The thresholds use the whole display size from DisplayMetrics, less 30 in height,
            // not the size of this view.
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            height -= 30;
            boolean isEnoughHeight = width + height > 1600;
            // The top row gets a fraction of one sixth of the height: 0.9 when width plus adjusted
            // height is at most 1600, 0.8 above 1900, otherwise 0.7. Example: 960 by 1200 content,
            // margin 6 from a 240 column, sum at most 1600: 1200 / 6 = 200, times 0.9 is 180,
            // minus 12 gives 168.
            if (!isEnoughHeight) {
                smallHeightButton = (int) (lastMeasuredHeight / PAD_ROWS_COUNT * 0.9) - margin * 2;
            } else if (width + height > 1900) {
                smallHeightButton = (int) (lastMeasuredHeight / PAD_ROWS_COUNT * 0.8) - margin * 2;
            } else {
                smallHeightButton = (int) (lastMeasuredHeight / PAD_ROWS_COUNT * 0.7) - margin * 2;
            }
            // The five remaining rows share what the top row and its margins leave. Continuing the
            // example, (1200 - 168 - 12) / 5 = 204, minus 12 gives 192. Equals gets 204 * 2 - 12 =
            // 396, so with its margins it fills exactly two 204 cells.
            defaultHeightButton = (lastMeasuredHeight - smallHeightButton - margin * 2) / 5 - margin * 2;
            doubleHeightButton = (lastMeasuredHeight - smallHeightButton - margin * 2) / 5 * 2 - margin * 2;
        } else if (mAppliedSkin == SkinManager.Skin.OLD) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                margin = (int) (defaultWidthButton * 0.035);
            } else {
                margin = (int) (defaultWidthButton * 0.035);
            }
            zeroWidthButton = defaultWidthButton * 2 - margin * 2;
            defaultWidthButton = defaultWidthButton - margin * 2;

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            boolean hasBottonPanel = height + width > 1600;
            if (!hasBottonPanel) {
                smallHeightButton = (int) (lastMeasuredHeight / PAD_ROWS_COUNT * 0.9) - margin * 2;
            } else if (width + height > 2600) {
                smallHeightButton = (int) (lastMeasuredHeight / PAD_ROWS_COUNT * 0.8) - margin * 2;
            } else if (metrics.density > 1.5f) {
                smallHeightButton = (int) (lastMeasuredHeight / PAD_ROWS_COUNT * 0.82) - margin * 2;
            } else {
                smallHeightButton = (int) (lastMeasuredHeight / PAD_ROWS_COUNT * 0.7) - margin * 2;
            }

            // As in the GIRL skin, the top row's pair of margins is taken off before the five
            // rows are split.
            defaultHeightButton = (lastMeasuredHeight - smallHeightButton - margin*2) / 5 - margin * 2;
            doubleHeightButton = (lastMeasuredHeight - smallHeightButton - margin*2) / 5 * 2 - margin * 2;
        } else {
            zeroWidthButton = defaultWidthButton * 2;
            smallHeightButton = defaultHeightButton = lastMeasuredHeight / PAD_ROWS_COUNT;
            doubleHeightButton = defaultHeightButton * 2;
            margin = 0;
        }

        // Every child other than the centre anchor is cast to CalcButton, since populate adds
        // nothing else.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            int id = view.getId();
            int height;
            if (id == ID_CENTER_ANCHOR) {
                // skip
            } else {
                CalcButton button =  (CalcButton) view;
                // Only the top row of each pad, memory keys on the right and FUNC_LEFT_TOP keys on
                // the left, use the short height.
                switch (button.keyType) {
                    case FUNC_LEFT_TOP: // use small height
                    case MEMORY:// use small height
                        height = smallHeightButton;
                        break;

                    default: // use default height
                        height = defaultHeightButton;
                        break;
                }

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // Equals keeps one column width but spans two rows, covering the row of 1 2 3 and
                // the row of 0 and dot.
                if (id == R.id.equal) {
                    lp.width = defaultWidthButton;
                    lp.height = doubleHeightButton;
                } else if (id == R.id.digit0) {
                    lp.width = zeroWidthButton;
                    lp.height = height;
                } else {
                    lp.width = defaultWidthButton;
                    lp.height = height;
                }
                // The same margin on all four sides gives twice the margin between neighbouring
                // keys.
                lp.setMargins(margin, margin, margin, margin);
                view.setLayoutParams(lp);
            }
        }
    }

    /**
     * Runs once per process; the null check on LEFT_PAD guards all three collections, which are
     * created together.
     */
    private static void initLayoutDefinition(Context ctx) {
        if (LEFT_PAD == null) {
            Resources rs = ctx.getResources();
            // Capacities match the keys added below: 24 on the left, 22 on the right, 46 in total.
            LEFT_PAD = new ArrayList<KeyboardLayout.ButtonDefinition>(24);
            RIGHT_PAD = new ArrayList<KeyboardLayout.ButtonDefinition>(22);
            BUTTONS = new SparseArray<ButtonDefinition>(46);

            // FUNC_LEFT_TOP//
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT_TOP, R.id.func2nd, R.string.label_func2nd, R.string.func2nd, -1, -1);
            // Each key names its left neighbour and the key above; -1 means the parent edge. Later
            // rows are anchored below the first key of the row above.
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT_TOP, R.id.braceLeft, R.string.label_braceLeft, R.string.braceLeft, R.id.func2nd, -1, true);
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT_TOP, R.id.braceRight, R.string.label_braceRight, R.string.braceRight, R.id.braceLeft, -1);
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT_TOP, R.id.percent, R.string.label_percent, R.string.percent, R.id.braceRight, -1);

            // FUNC_LEFT//
            // 1st row
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.func1divX, R.string.label_func1divX, R.string.func1divX, -1, R.id.func2nd, true);
            // The four-argument-text overloads are used where a key shows a second label and
            // function; the shorter ones leave text2 and function2 null.
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcXpov2, R.string.label_funcXpow2, R.string.funcXpow2, R.id.func1divX, R.id.func2nd);
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcXpov3, R.string.label_funcXpow3, R.string.funcXpow3, R.id.funcXpov2, R.id.func2nd);
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcYX, R.string.label_funcYX, R.string.funcYX, R.id.funcXpov3, R.id.func2nd);

            // 2nd row
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcFactorial, R.string.label_funcFactorial, R.string.funcFactorial, -1, R.id.func1divX, true);
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcRoot, R.string.label_funcRoot, R.string.funcRoot, R.id.funcFactorial, R.id.func1divX, true);
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcRootN, R.string.label_funcRootN, R.string.funcRootN, R.id.funcRoot, R.id.func1divX, true);
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcLogN, R.string.label_funcLogN, R.string.funcLogN, R.id.funcRootN, R.id.func1divX, true);

            // 3rd row
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcSin, R.string.label_funcSin, R.string.label_funcSin_1, R.string.funcSin,
                    R.string.funcSin_1, -1, R.id.funcFactorial, true);
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcCos, R.string.label_funcCos, R.string.label_funcCos_1, R.string.funcCos,
                    R.string.funcCos_1, R.id.funcSin, R.id.funcFactorial, true);
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcTan, R.string.label_funcTan, R.string.label_funcTan_1, R.string.funcTan,
                    R.string.funcTan_1, R.id.funcCos, R.id.funcFactorial, true);
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcLn, R.string.label_funcLn, R.string.label_funcLog2, R.string.funcLn, R.string.funcLog2,
                    R.id.funcTan, R.id.funcFactorial, true);

            // 4th row
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcSinH, R.string.label_funcSinH, R.string.label_funcSinH_1, R.string.funcSinH,
                    R.string.funcSinH_1, -1, R.id.funcSin, true);
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcCosH, R.string.label_funcCosH, R.string.label_funcCosH_1, R.string.funcCosH,
                    R.string.funcCosH_1, R.id.funcSinH, R.id.funcSin, true);
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcTanH, R.string.label_funcTanH, R.string.label_funcTanH_1, R.string.funcTanH,
                    R.string.funcTanH_1, R.id.funcCosH, R.id.funcSin, true);
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcExp, R.string.label_funcExp, R.string.label_func2x, R.string.funcExp, R.string.func2x,
                    R.id.funcTanH, R.id.funcSin, true);

            // 5th row
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcDeg, R.string.label_funcRad, R.string.label_funcDeg, R.string.funcDeg, R.string.funcDeg,
                    -1, R.id.funcSinH);
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcPi, R.string.label_funcPi, R.string.funcPi, R.id.funcDeg, R.id.funcSinH);
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcEE, R.string.label_funcEE, R.string.funcEE, R.id.funcPi, R.id.funcSinH);
            put(LEFT_PAD, rs, KeyType.FUNC_LEFT, R.id.funcRnd, R.string.label_funcRand, R.string.funcRnd, R.id.funcEE, R.id.funcSinH);

            // MEMORY//
            put(RIGHT_PAD, rs, KeyType.MEMORY, R.id.mc, R.string.label_mc, R.string.mc, ID_CENTER_ANCHOR, -1);
            // The right pad's first column anchors to ID_CENTER_ANCHOR, which addButton turns into
            // the parent's left edge in portrait.
            put(RIGHT_PAD, rs, KeyType.MEMORY, R.id.mp, R.string.label_mp, R.string.mp, R.id.mc, -1);
            put(RIGHT_PAD, rs, KeyType.MEMORY, R.id.mm, R.string.label_mm, R.string.mm, R.id.mp, -1);
            put(RIGHT_PAD, rs, KeyType.MEMORY, R.id.mr, R.string.label_mr, R.string.mr, R.id.mm, -1);

            // FUNC_BASE//
            put(RIGHT_PAD, rs, KeyType.FUNC_BASE, R.id.c, R.string.label_c, R.string.c, ID_CENTER_ANCHOR, R.id.mc);
            put(RIGHT_PAD, rs, KeyType.FUNC_BASE, R.id.plusminus, R.string.label_plusminus, R.string.plusminus, R.id.c, R.id.mc);
            put(RIGHT_PAD, rs, KeyType.FUNC_BASE, R.id.div, R.string.label_div, R.string.div, R.id.plusminus, R.id.mc);
            put(RIGHT_PAD, rs, KeyType.FUNC_BASE, R.id.mul, R.string.label_mul, R.string.mul, R.id.div, R.id.mc);

            // 7 8 9 -
            put(RIGHT_PAD, rs, KeyType.DIGIT, R.id.digit7, R.string.label_digit7, R.string.digit7, ID_CENTER_ANCHOR, R.id.c);
            put(RIGHT_PAD, rs, KeyType.DIGIT, R.id.digit8, R.string.label_digit8, R.string.digit8, R.id.digit7, R.id.c);
            put(RIGHT_PAD, rs, KeyType.DIGIT, R.id.digit9, R.string.label_digit9, R.string.digit9, R.id.digit8, R.id.c);
            put(RIGHT_PAD, rs, KeyType.FUNC_BASE, R.id.minus, R.string.label_minus, R.string.minus, R.id.digit9, R.id.c);

            // 4 5 6 +
            put(RIGHT_PAD, rs, KeyType.DIGIT, R.id.digit4, R.string.label_digit4, R.string.digit4, ID_CENTER_ANCHOR, R.id.digit7);
            put(RIGHT_PAD, rs, KeyType.DIGIT, R.id.digit5, R.string.label_digit5, R.string.digit5, R.id.digit4, R.id.digit7);
            put(RIGHT_PAD, rs, KeyType.DIGIT, R.id.digit6, R.string.label_digit6, R.string.digit6, R.id.digit5, R.id.digit7);
            put(RIGHT_PAD, rs, KeyType.FUNC_BASE, R.id.plus, R.string.label_plus, R.string.plus, R.id.digit6, R.id.digit7);

            // 1 2 3 =
            put(RIGHT_PAD, rs, KeyType.DIGIT, R.id.digit1, R.string.label_digit1, R.string.digit1, ID_CENTER_ANCHOR, R.id.digit4);
            put(RIGHT_PAD, rs, KeyType.DIGIT, R.id.digit2, R.string.label_digit2, R.string.digit2, R.id.digit1, R.id.digit4);
            put(RIGHT_PAD, rs, KeyType.DIGIT, R.id.digit3, R.string.label_digit3, R.string.digit3, R.id.digit2, R.id.digit4);
            // Equals anchors below 4, so its double height fills the rows of 1 2 3 and 0.
            put(RIGHT_PAD, rs, KeyType.EQUAL, R.id.equal, R.string.label_equal, R.string.equal, R.id.digit3, R.id.digit4);

            // 0 .
            put(RIGHT_PAD, rs, KeyType.DIGIT, R.id.digit0, R.string.label_digit0, R.string.digit0, ID_CENTER_ANCHOR, R.id.digit1);
            // Dot sits right of zero; because zero is two columns wide, dot lands in the third
            // column.
            put(RIGHT_PAD, rs, KeyType.DOT, R.id.dot, R.string.label_dot, R.string.dot, R.id.digit0, R.id.digit1);
        }
    }

    /**
     * Shorthand for a single-function key that leaves needBrace false.
     */
    private static void put(ArrayList<ButtonDefinition> list, Resources rs, KeyType type, int id, int textId, int funcId, int leftId, int topId) {
        put(list, rs, type, id, textId, funcId, leftId, topId, false);
    }

    /**
     * Resolves both string resources at once, so the definition holds text, not resource ids.
     * Stored twice: in the given pad list, whose order sets the order views are added, and in
     * BUTTONS by view id, where a repeated id would replace the earlier entry.
     */
    private static void put(ArrayList<ButtonDefinition> list, Resources rs, KeyType type, int id, int textId, int funcId, int leftId, int topId, boolean needBrace) {
        ButtonDefinition button = new ButtonDefinition(id);
        button.text = rs.getString(textId);
        button.function = rs.getString(funcId);
        button.layoutLeftAnchor = leftId;
        button.layoutTopAnchor = topId;
        button.type = type;
        button.needBrace = needBrace;
        BUTTONS.put(id, button);
        list.add(button);
    }

    /**
     * Shorthand for a two-function key that leaves needBrace false.
     */
    private static void put(ArrayList<ButtonDefinition> list, Resources rs, KeyType type, int id, int textId, int textId2, int funcId, int funcId2, int leftId, int topId) {
        put(list, rs, type, id, textId, textId2, funcId, funcId2, leftId, topId, false);
    }

    /**
     * Same as the single-function form but also fills text2 and function2, which createButton
     * copies to the secondary fields.
     */
    private static void put(ArrayList<ButtonDefinition> list, Resources rs, KeyType type, int id, int textId, int textId2, int funcId, int funcId2, int leftId, int topId, boolean needBrace) {
        ButtonDefinition button = new ButtonDefinition(id);
        button.text = rs.getString(textId);
        button.text2 = rs.getString(textId2);
        button.function = rs.getString(funcId);
        button.function2 = rs.getString(funcId2);
        button.layoutLeftAnchor = leftId;
        button.layoutTopAnchor = topId;
        button.type = type;
        button.needBrace = needBrace;
        BUTTONS.put(id, button);
        list.add(button);
    }

    /**
     * Static description of one key: its view id, the ids of its left and top anchors (-1 for the
     * parent edge), both labels and function strings, its KeyType and needBrace.
     */
    private static class ButtonDefinition {
        int id;
        int layoutLeftAnchor;
        int layoutTopAnchor;
        String text;
        String text2;
        String function;
        String function2;
        KeyType type;
        boolean needBrace;

        ButtonDefinition(int id) {
            this.id = id;
        }
    }
}
