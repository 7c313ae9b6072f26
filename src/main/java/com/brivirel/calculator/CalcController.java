/*
 * Routes calculator key presses into a shared CalcExpression and CalcHistory, evaluates the
 * finished expression through MathEngine, and keeps the display, the AC/C key, the highlighted
 * keys and the memory register in step. onClick is the entry point. It first drops an errored
 * expression. If the history ends in equals, it either carries the result forward as the new
 * argument or starts fresh. It then dispatches by view id to a dedicated handler or to
 * onButtonClick. setViews and setActivity must run before any click, because checkAc and the
 * handlers use the display, AC button and activity, and memory is kept in Prefs as a formatted
 * string.
 */
package com.brivirel.calculator;

import android.content.res.Configuration;
import android.view.View;
import android.widget.Toast;

import com.brivirel.calculator.activity.ActivityCalculator;
import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.support.FlurryHelper;
import com.brivirel.calculator.ui.CalcButton;
import com.brivirel.calculator.ui.CalcDisplay;
import com.brivirel.calculator.utils.ALog;
import com.brivirel.calculator.utils.CalcUtil;
import com.brivirel.calculator.utils.Kostyl;
import com.brivirel.calculator.utils.Prefs;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Random;

import org.apfloat.Apfloat;
import org.javia.arity.SyntaxException;
import org.javia.arity.Util;

public class CalcController implements CalcExpression.ExpressionChangeListener {

static final char MINUS = '-';
 /**
  * Holds the most recently constructed controller; each new instance overwrites it, and single()
  * returns it.
  */
 private static CalcController sInstance;
 /**
  * View ids of keys currently shown as selected. The list is static, so every instance shares it,
  * and restoreSelection replays it onto the current activity's views.
  */
 private static ArrayList<Integer> selectedButtons = new ArrayList<Integer>();
 /**
  * boolean flag of result state
  */
 public boolean isResult = false;
 /**
  * Set when evaluation throws or yields NaN. The next onClick then clears the expression before
  * handling its key, and onMP and onMM do nothing while it is set.
  */
 public boolean isError = false;
 /**
  * Any key routed through onButtonClick sets this to false. checkAc switches to C mode only while
  * it is false, and onClear sets it back to true after clearing the argument.
  */
 public boolean isAc = true;
 public boolean isRand = false;
 
 /**
  * Held weakly so the static instance does not keep the activity alive. setActivity must be called
  * before onClick, clearSelection or restoreSelection dereference it.
  */
 WeakReference<ActivityCalculator> mActivity;
 
 //
 // Buttons
 //
 private CalcButton acButton;
 private CalcDisplay display;

 private CalcExpression expression;
 private CalcHistory history;

 private AcMode mAcMode;
 
 private MathEngine mathEngine;
 /**
  * Registers as a change listener so onExpressionSymbolDeleted can drop highlights, starts in AC
  * mode and publishes this instance for single().
  */
 public CalcController(CalcExpression expression, CalcHistory history) {

  this.history = history;
  mathEngine = new MathEngine();
  this.expression = expression;
  this.expression.addChangeLister(this);
  mAcMode = AcMode.AC;
  sInstance = this;
 }

 /**
  * checkAc runs at once, so the AC key label matches the expression state as soon as the views are
  * attached.
  */
 public void setViews(CalcDisplay display, CalcButton acbutton) {

  this.display = display;
  acButton = acbutton;
  checkAc();
 }
 
 public void setActivity(ActivityCalculator activity){
  mActivity = new WeakReference<ActivityCalculator>(activity);
 }

 //
 // Button handling
 //


 public static CalcController single() {
  return sInstance;
 }

 /**
  * Returns true for the mc, mp, mm and equal keys. onClick uses it so that these keys do not
  * discard a result that is being shown.
  */
 private boolean isNotClearButton(View v) {
  
  int buttonId = v.getId();
  if (buttonId == R.id.mc || buttonId == R.id.mp
    || buttonId == R.id.mm || buttonId == R.id.equal)
   return true;
  else
   return false;
 }

 /**
  * Ids tested by isOperator. plusminus is listed here, so after a result it also carries that
  * result forward as the argument.
  */
 int [] OPERATORS  = {
   R.id.plus,
   R.id.minus,
   R.id.mul,
   R.id.div,
   R.id.plusminus
 };
 
 int [] FUNCTION  = {
   R.id.func2nd,
   R.id.func1divX,
   R.id.funcXpov2,
   R.id.funcXpov3,
   R.id.funcYX,
   R.id.funcFactorial,
   R.id.funcRoot,
   R.id.funcRootN,
   R.id.funcLogN,
   R.id.funcSin,
   R.id.funcCos,
   R.id.funcTan,
   R.id.funcLn,
   R.id.funcSinH,
   R.id.funcCosH,
   R.id.funcTanH,
   R.id.funcExp
 };
 
 /**
  * Scans OPERATORS linearly. A match also resets the Prefs clear-expression flag, so every call
  * has that side effect.
  */
 private boolean isOperator(View v) {
  
  boolean result = false;
  int buttonId = v.getId();
  for(int i = 0; i < OPERATORS.length;i++){
   if (OPERATORS[i] == buttonId){
    Prefs.setClearExpression(false);
    result = true;
    break;
   }
  }
  
  return result;
 }
 
 private boolean isFunction(View v) {
  
  int buttonId = v.getId();
  boolean result = false;
  for(int i = 0; i < FUNCTION.length;i++){
   if (FUNCTION[i] == buttonId){
    result = true;
    break;
   }
  }
  
  return result;
 }
 
 
 /**
  * The order matters: the dot refresh and error reset happen before the result handling, and the
  * key-specific handling comes after, so each key sees a consistent expression.
  */
 public void onClick(View v) {
  

  if(expression!=null)
   expression.refreshDot();
  
  if (isError) {
   isError = false;
   expression.clear();
  }

        final View mrBtn = mActivity.get().findViewById(R.id.mr);
  // After equals, any key other than mc, mp, mm or equal ends the result state. Operators,
  // functions and percent reuse the result as the new first argument. For example, a result of 5
  // followed by plus continues from 5, while a digit starts a new expression.
  if (history.isLastElementEquals() && !isNotClearButton(v)) {
   isResult = false;
   int orient = mActivity.get().getResources().getConfiguration().orientation;
   // Set the argument to the current result
   if(isOperator(v)
     || isFunction(v)              || v.getId() == R.id.percent){
 
    String result = expression.getResult();
    // Plain results ending in .0 or ,0 are reformatted through CalcDisplay.formatNumber. Results
    // in exponent form are kept exactly as the expression returned them.
    if(!result.contains("e") && !result.contains("E")){
     if(result.endsWith(".0") || result.endsWith(",0")){
      result = CalcDisplay.formatNumber(expression.getResult(), orient, true, false);
     }
    }
     
    expression.clear();
    expression.setArgument(result);
    
   } else {
    // Start a new expression
    expression.clear();
   }
  }

  // Handle buttons
  switch (v.getId()) {

  case R.id.c:
   Prefs.setClearExpression(false);
   clearSelection();
   onClear();
   break;

  case R.id.mc:
   if(mrBtn != null)
    mrBtn.setSelected(false);
   rmMrSelection();
   onMC();
   break;
  case R.id.mr:
   onMR();
   break;

  case R.id.mp:
   Prefs.setClearExpression(true);
   if(mrBtn != null)
    setSelection(mrBtn);
   onMP();
   FlurryHelper.logEvent(FlurryHelper.M_PLUS);
   break;

  case R.id.mm:
   Prefs.setClearExpression(true);
   if(mrBtn != null)
    setSelection(mrBtn);
   onMM();
   break;


  case R.id.braceRight:
   Prefs.setClearExpression(false);
   // A closing bracket is accepted only while the history holds more opening than closing
   // brackets. Otherwise the key is ignored. If the last element is an opening bracket with
   // nothing typed after it, that empty pair is removed instead of closed.
   int openendCount = history.getOperationsCount("(");
   int closedCount = history.getOperationsCount(")");
   if (closedCount < openendCount) {
    if (history.isLastElementOpeningBracet() && expression.getArgument().length() == 0)
     // Remove the start brace if it is just before 
     // the closing brace.
     expression.removeLast();
    else
     onButtonClick(v);
   }           
   break;

  case R.id.dot:
   onDot();
   break;

  case R.id.percent:
   Prefs.setClearExpression(false);
   expression.appendOperation("%", false);
   FlurryHelper.logEvent(FlurryHelper.PERCENT);
   break;

  case R.id.funcEE:
   Prefs.setClearExpression(false);
   // EE needs a mantissa, so an empty argument becomes 0 before the EE operation is appended.
   if (expression.getArgument().length() == 0) {
    // Put by default 0
    expression.appendArgument("0");
    display.showArgument();
   }
   onButtonClick(v);
   FlurryHelper.logEvent(FlurryHelper.EE);
   break;

  case R.id.equal:
   Prefs.setClearExpression(false);
   clearSelection();
   onEnter();
   break;

  case R.id.funcRnd:
   Prefs.setClearExpression(false);
   onRandom();
   FlurryHelper.logEvent(FlurryHelper.RAND);
   break;
  case R.id.funcPi:

   // Pi is grouped to two fewer digits than the display allows, and commas are replaced so the
   // argument always uses a dot separator.
   int maxDigits = display.getMaxDigits() - 2;
   String result = CalcUtil.getGrouppedString(new BigDecimal(Math.PI), maxDigits).replace(',', '.');
   expression.setRandArgument(result);
   FlurryHelper.logEvent(FlurryHelper.PI);
   
   break;
  case R.id.plusminus:
   Prefs.setClearExpression(false);
   onPlusMinus();
   FlurryHelper.logEvent(FlurryHelper.PLUS_MINUS);
   break;

  default:
   onButtonClick(v);
   break;
  }
  
  // Runs after every key, so the AC/C label reflects the state left by whichever handler ran.
  checkAc();
 }

 /**
  * This handles most buttons, including numbers, operators, functions with parentheses, etc.
  * 
  * A handler in onClick catches these buttons first and performs other UI actions as required.
  * 
  * @param v The button
  */
 public void onButtonClick(View v) {

  // Only a CalcButton carries a function value; any other view is ignored.
  if (!(v instanceof CalcButton))
   return;
  CalcButton cb = (CalcButton) v;

  String funcrappedText = cb.getFuncValue();
  // The 1/x button value is mapped to the form the expression uses
  if (funcrappedText.equals("1\u00f7")) {
   funcrappedText = "1\u00c3\u00b7";
  }

  // Digits, the dot and other plain keys clear operator highlights. Operators, functions and EE
  // become the highlighted key, except factorial, which is never highlighted.
  if (!isOperator(v) && !isFunction(v) && v.getId() != R.id.funcEE) {
   clearSelection();
  } else if (v.getId() != R.id.funcFactorial) {
   setSelection(v);
  }
  
  // Each recognised function value logs its own FlurryHelper event and resets the clear-expression
  // flag. Unmatched values fall through without logging.
  if (funcrappedText.equals("sin")) {
   Prefs.setClearExpression(false);
   FlurryHelper.logEvent(FlurryHelper.SIN);
  } else if (funcrappedText.equals("cos")){
   Prefs.setClearExpression(false);
   FlurryHelper.logEvent(FlurryHelper.COS);
  } else if (funcrappedText.equals("tan")){
   Prefs.setClearExpression(false);
   FlurryHelper.logEvent(FlurryHelper.TAN);
  } else if (funcrappedText.equals("1\u00c3\u00b7")
    || funcrappedText.equals("1\u00f7")){
   Prefs.setClearExpression(false);
   FlurryHelper.logEvent(FlurryHelper.FRACTION);
  } else if (funcrappedText.equals("xpowtwo")){
   Prefs.setClearExpression(false);
   FlurryHelper.logEvent(FlurryHelper.X2);
  } else if (funcrappedText.equals("xpowthree")){
   Prefs.setClearExpression(false);
   FlurryHelper.logEvent(FlurryHelper.X3);
  } else if (funcrappedText.equals("^(")){
   Prefs.setClearExpression(false);
   FlurryHelper.logEvent(FlurryHelper.YX);
  } else if (funcrappedText.equals("\u00e2\u02c6\u0161")){
   Prefs.setClearExpression(false);
   FlurryHelper.logEvent(FlurryHelper.SQRT);
  } else if (funcrappedText.equals("log")){
   Prefs.setClearExpression(false);
   FlurryHelper.logEvent(FlurryHelper.LOG);
  } else if (funcrappedText.equals("ln")){
   Prefs.setClearExpression(false);
   FlurryHelper.logEvent(FlurryHelper.LN);
  } else if (funcrappedText.equals("sinh")){
   Prefs.setClearExpression(false);
   FlurryHelper.logEvent(FlurryHelper.SINH);
  } else if (funcrappedText.equals("cosh")){
   Prefs.setClearExpression(false);
   FlurryHelper.logEvent(FlurryHelper.COSH);
  } else if (funcrappedText.equals("tanh")){
   Prefs.setClearExpression(false);
   FlurryHelper.logEvent(FlurryHelper.TANH);
  } else if (funcrappedText.equals("xppowx")){
   Prefs.setClearExpression(false);
   FlurryHelper.logEvent(FlurryHelper.EX);
  } else if (funcrappedText.equals("!")){
   Prefs.setClearExpression(false);
   FlurryHelper.logEvent(FlurryHelper.NOT);
  } else if (funcrappedText.equals("cbrt")){
   Prefs.setClearExpression(false);
   FlurryHelper.logEvent(FlurryHelper.X_SQRT_Y);
  }
  
  
  isAc = false;
  // Insert digits, decimals, constants
  // Use addText because the View text shows digits,
  // rather than special strings.
  if (cb.isDigit || cb.isDot) {
   
   // start from blank
   if(Prefs.getClearExpression()){
    expression.clear();
    Prefs.setClearExpression(false);
   }
   
   expression.appendArgument(funcrappedText);
   display.showArgument();

   
   return;
  }

  // With no typed argument and no closing bracket before it, an operation that
  // ExpressionElement.isNeedsOperand flags gets a 0 inserted as its left operand, unless the
  // history already ends in an operator.
  if ((expression.isArgumentEmpty() && !history.isLastElementClosingBracet())) {
   if(
     ExpressionElement.isNeedsOperand(funcrappedText) 
     && !history.isLastElementIsOperator()
    )
   expression.appendArgument("0");
  }


  // When an argument has been typed, an extra operation token is appended before the 1/x token so
  // that both are applied to that argument.
  if (funcrappedText.equals("1\u00c3\u00b7") && expression.getArgument().length() > 0) {
   Prefs.setClearExpression(false);
   expression.appendOperation("\u00c3\u2014", false);
  }

  // Functions
  if (funcrappedText.equals(CalcApplication.single().getResources().getString(R.string.funcExp)) || funcrappedText.equals(CalcApplication.single().getResources().getString(R.string.func2x))){
   Prefs.setClearExpression(false);
   expression.appendOperation(funcrappedText, true);   
  }else if(funcrappedText.equals(CalcApplication.single().getResources().getString(R.string.funcEE))){
   Prefs.setClearExpression(false);
   expression.appendOperation(funcrappedText, false);
  } else if(funcrappedText.equals(CalcApplication.single().getResources().getString(R.string.funcRoot))){
   Prefs.setClearExpression(false);
   expression.appendOperation(funcrappedText, !cb.isDontNeedsBrace());
  } else{
   expression.appendOperation(funcrappedText, !cb.isDontNeedsBrace() && funcrappedText.length() >= 2);
   Prefs.setClearExpression(false);
  }
  
 }
 
 /**
  * Removes only the first mr id from the selection list and leaves the view's selected state
  * alone. onClick clears that state itself before calling this for mc.
  */
 public void rmMrSelection(){
  for (int i = 0; i < selectedButtons.size(); i++) {
   try {
    int btnId = selectedButtons.get(i);

    if (btnId > 0 && btnId == R.id.mr) {
     selectedButtons.remove(i);
     return;
    }
   } catch (Exception e) {
    e.printStackTrace();
   }
  }
 }
 
 /**
  * Unhighlights and forgets every selected key except mr, so the memory indicator survives
  * operator changes.
  */
 public void clearSelection(){
  for (int i = 0, size = selectedButtons.size(); i < size; i++) {
   try {
    int btnId = selectedButtons.get(i);
    
    if (btnId > 0 && btnId != R.id.mr){
     View v = mActivity.get().findViewById(btnId);
     if(v!=null)
      v.setSelected(false);

     selectedButtons.remove(i);
    }
   } catch (Exception e) {
    e.printStackTrace();
   }
  }
 }
 
 /**
  * For any key but mr, the previous highlight is cleared first, so one operator stays lit
  * alongside mr. The id is added only if it is not already in the list.
  */
 public void setSelection(View v){
  if(v.getId() != R.id.mr)
   clearSelection();
  v.setSelected(true);

  for (int i = 0; i < selectedButtons.size(); i++) {
   try {
    int btnId = selectedButtons.get(i);

    if (btnId > 0 && btnId == v.getId()){
     return;
    }
   } catch (Exception e) {
    e.printStackTrace();
   }
  }

  selectedButtons.add(v.getId());
 }
 
 /**
  * Re-marks every stored id as selected on the current activity's views. Ids with no matching view
  * are skipped.
  */
 public void restoreSelection(){
  for (int i = 0; i < selectedButtons.size(); i++) {
   try {
    int btnId = selectedButtons.get(i);
    if (btnId > 0) {
     View v = mActivity.get().findViewById(btnId);
     if(v!=null)
      v.setSelected(true);
    }
   } catch (Exception e) {
    e.printStackTrace();
   }
  }
 }

 /**
  * Set the AC button mode.
  * 
  * @param mode An AC button mode (AC or C) to select
  */
 public void setAc(AcMode mode) {
  // Re-running checkAc can override the requested mode, because an empty expression always forces
  // AC.
  mAcMode = mode;
  checkAc();
 }

 public AcMode getAc() {
  return mAcMode;
 }

 /**
  * An internal function to check when to toggle between AC and C
  */
 private void checkAc() {
  // An empty expression and argument always force AC. Otherwise C is chosen only once isAc is
  // false, so after onClear a non-empty expression keeps AC until the next key goes through
  // onButtonClick.
  if (expression.isExpressionEmpty() && expression.isArgumentEmpty()) {
   mAcMode = AcMode.AC;
   acButton.setText("n");
  } else if (!isAc) {
   mAcMode = AcMode.C;
   acButton.setText("m");
  }
 }

 /**
  * Clear the memory
  */
 public void onMC() {
  // Resets both the stored value and the flag, so onMR does nothing until the next M+ or M-.
  Prefs.setMemory("0"); // Set to 0
  Prefs.setIsMemory(false); // No numbers remembered

  Toast.makeText(display.getContext(), display.getContext().getResources().getString(R.string.toast_memory_cleared), Toast.LENGTH_SHORT).show();

 }

 /**
  * Recall the last remembered value
  */
 public void onMR() {
  // Memory is stored in display format. The Unicode minus sign and commas are normalised before
  // Apfloat parses the value at 50 digits of precision.
  if (Prefs.isMemory()) {

   String memory = Prefs.getMemory();

   memory = memory.replace('\u2212', '-').replace(",", ".");
   Apfloat f = new Apfloat(memory,50);
   expression.setArgument(f.toString(true));
   display.showArgument();

  }
 }

 /**
  * Adding to memory
  */
 public void onMP() {
  
        try{
          if(!isError){
            // Uses the display's ungrouped text rather than the expression, so it adds whatever is
            // currently shown. For example, memory 2 with 3 displayed stores 5. Any parse failure
            // is caught before Prefs is written, so memory stays unchanged.
            String argument = display.ungrouppedText;
            
            argument = Kostyl.longMinusToMinus(argument);
            
            argument = argument.replace('\u2212', '-').replace(",", ".");

            String memory = Prefs.getMemory();
            memory = memory.replace('\u2212', '-').replace(",", ".");
            Apfloat f1 = new Apfloat(argument, 50);
            Apfloat f2 = new Apfloat(memory, 50);
            f2 = f2.add(f1);
            
            // Formatting always uses ORIENTATION_LANDSCAPE, whatever the device's current
            // orientation.
            String putToMemory = CalcDisplay.formatNumber(f2.toString(true), Configuration.ORIENTATION_LANDSCAPE, true, false);

            Prefs.setMemory(putToMemory);

            Prefs.setIsMemory(true);
            
            Toast.makeText(display.getContext(), display.getContext().getResources().getString(R.string.toast_memory_adding) + " " + argument + display.getContext().getResources().getString(R.string.toast_memory_now) + putToMemory, Toast.LENGTH_SHORT).show();
            
          }
        } catch (Exception e){
                e.printStackTrace();
        }
 }


 /**
  * Subtract from memory
  */
 public void onMM() {

        try{
          if(!isError){
            // Follows the same path as onMP but subtracts. For example, memory 5 with 3 displayed
            // leaves 2, and a parse failure leaves memory unchanged.
            String argument = display.ungrouppedText;
            argument = Kostyl.longMinusToMinus(argument);
            argument = argument.replace('\u2212', '-').replace(",", ".");

            String memory = Prefs.getMemory();
            memory = memory.replace('\u2212', '-').replace(",", ".");
            Apfloat f1 = new Apfloat(argument, 50);
            Apfloat f2 = new Apfloat(memory, 50);
            f2 = f2.subtract(f1);
            

            String putToMemory = CalcDisplay.formatNumber(f2.toString(true), Configuration.ORIENTATION_LANDSCAPE, true, false);

            Prefs.setMemory(putToMemory);

            Prefs.setIsMemory(true);
            
            Toast.makeText(display.getContext(), display.getContext().getResources().getString(R.string.toast_memory_removing) + " "+ argument + display.getContext().getResources().getString(R.string.toast_memory_now) + putToMemory, Toast.LENGTH_SHORT).show();
            
          }
        } catch (Exception e){
                e.printStackTrace();
        }         
 }

 public void onPlusMinus() {
  expression.inverseArgumentSign();
  display.showArgument();
 }

 public void removeLast() {
  expression.removeLast();
 }

 /**
  * In C mode only the typed argument is cleared, and the key reverts to AC. A press in AC mode
  * clears the whole expression.
  */
 public void onClear() {
  if (mAcMode == AcMode.C) {
   expression.clearArgument();
   isAc = true;
   mAcMode = AcMode.AC;
  } else {
   expression.clear();
  }

  checkAc();
  display.showArgument();
 }

 public enum AcMode {
   C,
   AC
 }

 public void onEnter() {
  // A repeated equals is ignored while the history already ends in equals.
  if (!history.isLastElementEquals()) {

   // Adjust the expression if needed
   if (expression.isArgumentEmpty()
     && !history.isLastElementFactorial() && !history.isLastElementClosingBracet()
            && !history.isLastElementHasValue("xpowtwo")
            && !history.isLastElementHasValue("xpowthree")
            && !history.isLastElementHasValue("%"))
    expression.setArgument(expression.getDisplayedArgument());
   
   
   expression.appendEquals();
   evaluateAndShowResult();
   isResult = true;
   
  }
 }




 @Override
 public void onExpressionChanged() {
 }
 
 @Override
 public void onExpressionSymbolDeleted() {
  
  // Deleting a symbol can remove the operator a highlight refers to, so all non-memory highlights
  // are dropped.
  clearSelection();
  
 }

 /**
  * Maps nextDouble from [0, 1) to [-1, 1). For example, 0.75 gives -1 + 2 × 0.75 = 0.5, which is
  * then formatted to the display's digit limit.
  */
 public void onRandom() {
  final double rangeMin = -1.0f;
  final double rangeMax = 1.0f;

  Random r = new Random();
  double randomValue = rangeMin + (rangeMax - rangeMin) * r.nextDouble();

  String value = Util.doubleToString(randomValue, display.getMaxDigits(), 0);

  expression.setRandArgument(value);
 }

 /**
  * Uses the default locale's decimal separator. No separator is added if the argument already
  * contains a dot or comma, and an empty argument becomes 0 followed by the separator.
  */
 public void onDot() {
  String argument = expression.getArgument();

     DecimalFormat dm = new DecimalFormat();
  if (argument.length() > 0) {
   
   if(argument.contains(".") || argument.contains(",")){
    ; // already has a decimal separator
   } else {
    expression.appendArgument("" + dm.getDecimalFormatSymbols().getDecimalSeparator());
   }
  } else {
   // Put by default 0.
   expression.appendArgument("0");
   expression.appendArgument("" + dm.getDecimalFormatSymbols().getDecimalSeparator());
  }

 }

 /**
  * A leading Unicode minus in the result is swapped for an ASCII hyphen, so a result of −3 is
  * stored as -3. A NaN result is still shown but sets the error state. A SyntaxException shows its
  * message on the display and also sets the error state.
  */
 public void evaluateAndShowResult() {
  
  try {
   ALog.v("Expression", expression.getExpression());

   String result = mathEngine.evaluate(expression.getExpression(), 100);
   
   if((""+result.charAt(0))
     .equals("" + '\u2212'))// minus: &#8722;
    result = "-" + result.substring(1);
   
   ALog.v("result", result);
   
    expression.setResult(result);
    display.showResult();

    if("NaN".equalsIgnoreCase(result.trim()))
     isError = true;
   
  } catch (SyntaxException e) {
   display.setText(e.message);
   isError = true;
   e.printStackTrace();


  }
 }

 /**
  * Returns the decimal separator of the default locale, the same source that onDot reads through
  * DecimalFormat.
  */
 public static String getDecimalDelimiter(){
   DecimalFormatSymbols dfs = new DecimalFormatSymbols();
   return String.valueOf(dfs.getDecimalSeparator());
 }
 
}
