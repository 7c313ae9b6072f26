/*
 * Wraps Flurry analytics. onStart and onStop begin and end a session for a Context using
 * Const.FLURRY_ID, and logEvent turns one of the integer codes below into a fixed event name.
 * logSkinEvent sends the given skin name as the event name without any mapping.
 */
package com.brivirel.calculator.support;

import android.content.Context;

import com.brivirel.calculator.config.Const;
import com.flurry.android.FlurryAgent;

public class FlurryHelper {
	
	/**
	 * Codes 1 to 7 cover the settings, info and help menus and the review-prompt actions. They are
	 * plain ints, so any value outside 1 to 34 matches no case in logEvent and logs nothing.
	 */
	public static final int SETTINGS_CLICKED=1;
	public static final int INFO_CLICKED=2;
	public static final int HELP_CLICKED=3;
	public static final int REVIEW_CLICKED_1ST=4;
	public static final int REVIEW_CLICKED_2ST=5;
	public static final int REVIEW_CLICKED_3ST=6;
	public static final int NO_THANKS_CLICKED=7;
	/**
	 * Codes 8 to 32 stand for keypad functions, and each maps to an event name ending in
	 * "clicked"; for example, 11 (YX) logs "Y^X clicked".
	 */
	public static final int FRACTION=8;
	public static final int X2=9;
	public static final int X3=10;
	public static final int YX=11;
	public static final int SQRT=12;
	public static final int X_SQRT_Y=13;
	public static final int LOG=14;
	public static final int SIN=15;
	public static final int COS=16;
	public static final int TAN=17;
	public static final int LN=18;	
	public static final int SINH=19;
	public static final int COSH=20;
	public static final int TANH=21;
	public static final int EX=22;
	public static final int PI=23;
	public static final int EE=24;
	public static final int RAND=25;
	public static final int PERCENT=26;
	public static final int PLUS_MINUS=27;
	public static final int FUNC2ND=28;
	public static final int M_PLUS=29;
	public static final int DEG=30;	
	public static final int RAD=31;
	public static final int NOT=32;
	/**
	 * 33 and 34 record the screen orientation rather than a key press.
	 */
	public static final int PORTRAIT=33;
	public static final int LANDSCAPE=34;

	public static void onStart(Context context) {
		FlurryAgent.onStartSession(context, Const.FLURRY_ID);
	}

	public static void onStop(Context context) {
		FlurryAgent.onEndSession(context);
	}
	
	/**
	 * The name is logged as given, so two spellings of one skin become two separate events.
	 */
	public static void logSkinEvent(String skinName){
		FlurryAgent.logEvent(skinName);
	}
	
	/**
	 * The switch picks a literal event name for each code, so a new constant also needs a case
	 * here or it logs nothing. For example, logEvent(PORTRAIT) passes 33 and sends "orientation
	 * portrait".
	 */
	public static void logEvent(int stat){
		switch(stat){
			case SETTINGS_CLICKED:{FlurryAgent.logEvent("settings");break;}
			case INFO_CLICKED:{FlurryAgent.logEvent("info");break;}
			case HELP_CLICKED:{FlurryAgent.logEvent("help");break;}
			case REVIEW_CLICKED_1ST:{FlurryAgent.logEvent("review clicked 1");break;}
			case REVIEW_CLICKED_2ST:{FlurryAgent.logEvent("review clicked 2");break;}
			case REVIEW_CLICKED_3ST:{FlurryAgent.logEvent("review clicked 3");break;}
			case NO_THANKS_CLICKED:{FlurryAgent.logEvent("no thanks clicked");break;}
			case FRACTION:{FlurryAgent.logEvent("1/x clicked");break;}
			case X2:{FlurryAgent.logEvent("X^2 clicked");break;}
			case X3:{FlurryAgent.logEvent("X^3 clicked");break;}
			case YX:{FlurryAgent.logEvent("Y^X clicked");break;}
			case SQRT:{FlurryAgent.logEvent("sqrt clicked");break;}
			case X_SQRT_Y:{FlurryAgent.logEvent("x sqrt x clicked");break;}
			case LOG:{FlurryAgent.logEvent("log clicked");break;}
			case SIN:{FlurryAgent.logEvent("sin clicked");break;}
			case COS:{FlurryAgent.logEvent("cos clicked");break;}
			case TAN:{FlurryAgent.logEvent("tan clicked");break;}
			case LN:{FlurryAgent.logEvent("ln clicked");break;}
			case SINH:{FlurryAgent.logEvent("sinh clicked");break;}
			case COSH:{FlurryAgent.logEvent("cosh clicked");break;}
			case TANH:{FlurryAgent.logEvent("tanh clicked");break;}
			case EX:{FlurryAgent.logEvent("ex clicked");break;}
			case PI:{FlurryAgent.logEvent("pi clicked");break;}
			case EE:{FlurryAgent.logEvent("EE clicked");break;}
			case RAND:{FlurryAgent.logEvent("Rand clicked");break;}
			case PERCENT:{FlurryAgent.logEvent("% clicked");break;}
			case PLUS_MINUS:{FlurryAgent.logEvent("+/- clicked");break;}
			case FUNC2ND:{FlurryAgent.logEvent("2nd clicked");break;}
			case M_PLUS:{FlurryAgent.logEvent("m+ clicked");break;}
			case DEG:{FlurryAgent.logEvent("Deg clicked");break;}
			case RAD:{FlurryAgent.logEvent("Rad clicked");break;}
			case NOT:{FlurryAgent.logEvent("x! clicked");break;}
			case PORTRAIT:{FlurryAgent.logEvent("orientation portrait");break;}
			case LANDSCAPE:{FlurryAgent.logEvent("orientation landscape");break;}	
		}
		
	}

	
}
