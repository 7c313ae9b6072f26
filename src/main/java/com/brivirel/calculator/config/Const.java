package com.brivirel.calculator.config;

/**
 * <p>
 *     application constants
 * </p>
 */
public class Const
{


	/**
	 * public android market, see {@link DeviceConfig.Market} for details
	 */
	public final static DeviceConfig.Market DEFAULT_MARKET = DeviceConfig.Market.GOOGLE;
	

	/**
	 *  Character to use as decimal separator.
	 */
	public final static char DOT = '.';
	
	/**
	 * Comma counterpart of DOT, the other decimal separator character.
	 */
	public final static char DOT2 = ',';

	/**
	 * String forms of DOT and DOT2, for APIs that take a String rather than a char. Keep each
	 * equal to its char constant.
	 */
	public final static String SDOT = ".";
	
	public final static String SDOT2 =",";
	
	/** 
	 * Debug flag 
	 */
	public final static boolean DEBUG = false;
	
	
	/** ads refreshing rate in seconds **/
	public static final int ADS_REFRESH_TIME = 30;   // 30 seconds
	
	
	/**
	 * Flag prefs name
	 */
	public static final String PREFS_NAME = "CalcPrefs";
	
	/**
	 * Pref for tracking IAP
	 */
	public static final String PREF_IS_UPGRADED = "isUpgraded";
	
	
	/**
	 * Pref for track offset calculations in IAP
	 */
	public static final String PREF_IAP_OFFSET = "offset";
	
	/**
	 * Prefernces for known application version when IAP was successful
	 */
	public static final String PREF_IS_UPGRADED_TO_VER = "isUpgradedToVer";
	
	
	/**
	 * Pref for history disabling
	 */
	public static final String PREFS_HISTORY_DISABLED = "isHistoryDisabled";
	
	
	/**
	 * Existing Amazon IAP user
	 */
	public static final String PREF_AMAZON_USER_ID ="amazonUid";
	
	
	/**
	 * Pref for sound disabling
	 */
	public static final String PREFS_SOUND_DISABLED = "isSoundDisabled";
	
	/**
	 * Pref for storing last selected degree mode
	 */
	public static final String PREFS_DEGREE_MODE = "degreemode";
	
	/**
	 * Pref for storing clear button mode (Clear\Backspace)
	 */
	public static final String PREFS_CLEAR_EXPRESSION = "pref_clear_expression";
	
	/**
	 * Pref for storing shift mode
	 */
	public static final String PREFS_SECOND_MODE = "pref_is_second_mode";
	
	/**
	 * Pref for storing is there variable value in memory
	 */
	public static final String PREF_IS_MEMORY = "pref_is_memory";
	
	/**
	 * Pref for storing variable value in memory
	 */
	public static final String PREFS_MEMORY = "pref_memory";
	
	/**
	 * Eternal skus id prefs
	 */
	public final static String SKU_PURCHASED = "sku_purchased";
	
	/** All user-purchasable applications features constants */
	public final static String SKU_SKINPACK_1 = "com.brivirel.calculator.skinpack1";
	
	/**
	 * Store product ids. Each must stay identical to the id registered for that product in the
	 * store, or purchase lookups for it will not match.
	 */
	public final static String SKU_SKINPACK_2 = "com.brivirel.calculator.skinpack2";

	
	public final static String SKIN = "skin";
	
	public final static String SKIN_DEFAULT = "default";
	
	public final static String SNAP = "snap";
	
	/**
	 * This value is shown when user dismiss tutorial dialog with mark "Don't shown this tutorial anymore"
	 */
	public static final String PREFS_SHOW_TUTORIAL = "show_tutorial";

	
	/**
	 * Analytics campaign source parameter name
	 */
	public static final String GA_CAMPAIGN_SOURCE_PARAM = "utm_source";

	
	/** menu items **/	
	
	/** Settings **/
	public final static int MENU_SETTINGS = 1;
	
	/** About **/
	public final static int MENU_ABOUT = 2;
	
	/** Help **/
	public final static int MENU_HELP = 3;
	
	/** More apps **/
	public final static int MENU_MORE = 4;
	
	
	
	public final static String GA_SCREEN_LABEL = "Calc Screen";
	public final static String GA_PROPERTY_ID = "YOUR_GA_PROPERTY_ID";
	
	
	public static final String MAT_ADV_ID = "YOUR_MAT_ADV_ID";
	public static final String MAT_CONV_KEY = "YOUR_MAT_CONV_KEY";
	
	/**
	 * Amazon ad keys are split between the full and free builds. AdMob mediation units are split
	 * between Play, Kindle devices and other Amazon devices.
	 */
	public static final String ADV_AMAZON_ID_FULL = "YOUR_AMAZON_ADS_FULL_APP_KEY";
	public static final String ADV_AMAZON_ID = "YOUR_AMAZON_ADS_APP_KEY";
	public static final String ADV_ADMOB_MEDIATION_GP = "YOUR_ADMOB_MEDIATION_GP_UNIT_ID";
	public static final String ADV_ADMOB_MEDIATION_AMAZON_KINDLES = "YOUR_ADMOB_MEDIATION_AMAZON_KINDLES_UNIT_ID";
	public static final String ADV_ADMOB_MEDIATION_AMAZON_OTHERS = "YOUR_ADMOB_MEDIATION_AMAZON_OTHERS_UNIT_ID";
	
	//~Analytics constants
    
	// Free
	private static final String FLURRY_GP_FREE_KEY = "YOUR_FLURRY_GP_FREE_KEY";
	private static final String FLURRY_AMAZON_FREE_KEY = "YOUR_FLURRY_AMAZON_FREE_KEY";
	private static final String CRITTERCISM_GP_FREE_ID = "YOUR_CRITTERCISM_GP_FREE_ID";
	private static final String CRITTERCISM_AMAZON_FREE_ID = "YOUR_CRITTERCISM_AMAZON_FREE_ID";	
	
	// Full
	private static final String FLURRY_AMAZON_FULL_KEY = "YOUR_FLURRY_AMAZON_FULL_KEY";
	private static final String CRITTERCISM_AMAZON_FULL_ID = "YOUR_CRITTERCISM_AMAZON_FULL_ID";
	
	
	/**
	 * Not final. The static block below assigns these from DEFAULT_MARKET when Const is first
	 * initialised, so any outside read already sees the chosen values.
	 */
	public static String FLURRY_ID; 
	public static String CRITTERCISM_ID;
	
	static{
					
		CRITTERCISM_ID = CRITTERCISM_AMAZON_FULL_ID;			
		
		// Only GOOGLE and AMAZON have their own free keys. SAMSUNG falls to default and gets the
		// Play keys. With DEFAULT_MARKET set to GOOGLE, the Play keys are chosen.
		switch (DEFAULT_MARKET) {
		case AMAZON:						
				FLURRY_ID = FLURRY_AMAZON_FREE_KEY;
				CRITTERCISM_ID = CRITTERCISM_AMAZON_FREE_ID;
			break;
		case GOOGLE:												
			FLURRY_ID = FLURRY_GP_FREE_KEY;
			CRITTERCISM_ID = CRITTERCISM_GP_FREE_ID;
			break;
		default:			
			FLURRY_ID = FLURRY_GP_FREE_KEY;
			CRITTERCISM_ID = CRITTERCISM_GP_FREE_ID;
			break;
		}
	}
	
	/**
	 * Banner unit ids, one per screen class. The interstitial ids below have phone and tablet
	 * variants only.
	 */
	public static final String MOPUB_AD_BANNER_PHONE = "YOUR_MOPUB_BANNER_PHONE_UNIT_ID";
	public static final String MOPUB_AD_BANNER_480 = "YOUR_MOPUB_BANNER_480_UNIT_ID";
	public static final String MOPUB_AD_BANNER_TABLE = "YOUR_MOPUB_BANNER_TABLET_UNIT_ID";
	
	public static final String MOPUB_AD_INTER_PHONE = "YOUR_MOPUB_INTERSTITIAL_PHONE_UNIT_ID";
	public static final String MOPUB_AD_INTER_TABLE = "YOUR_MOPUB_INTERSTITIAL_TABLET_UNIT_ID";
		
}
