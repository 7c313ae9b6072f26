/*
 * Chooses a help base URL and an asset folder by build market and wraps them in a
 * HelpMoreHelpNameGenerator. It then initialises HelpManager with that generator and turns on SD
 * use.
 */
package com.brivirel.calculator.support;

import android.content.Context;

import com.brivirel.calculator.config.Const;
import com.brivirel.calculator.config.DeviceConfig;
import com.brivirel.help.HelpManager;

public abstract class HelpMoreHelper {
    
    public static void init(final Context activity, DeviceConfig deviceConfig) {
	    final DeviceConfig.Market m = Const.DEFAULT_MARKET;
	    
		HelpMoreHelpNameGenerator helpNameGenerator = null;
		
		if (m == DeviceConfig.Market.AMAZON) {

		}
	
		if (m == DeviceConfig.Market.AMAZON) {
			helpNameGenerator = new HelpMoreHelpNameGenerator("http://help.example/calculator_amazon_free_1_7/", "help/amazon_free/");
		}
		
		if (m == DeviceConfig.Market.GOOGLE) {
			helpNameGenerator = new HelpMoreHelpNameGenerator("http://help.example/calculator_pro_gp/", "help/gp_free/");
		}
	
		// On any market other than AMAZON or GOOGLE the generator is still null here and is passed
		// as null.
		HelpManager.init(activity, helpNameGenerator);
		HelpManager.setUseSd(true);
	}
}
