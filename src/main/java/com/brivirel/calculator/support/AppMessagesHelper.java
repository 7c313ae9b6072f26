/*
 * Starts an app-messages session with an id and key chosen by build market and upgrade state, then
 * forwards activity resume, pause and show-message calls to it. The static isEnabled flag ties
 * these together: init sets it, and each forwarding method checks it. As a result, those calls do
 * nothing before init runs or on a market that init does not handle.
 */
package com.brivirel.calculator.support;

import android.app.Activity;

import com.brivirel.appmessages.AppMessagesSession;
import com.brivirel.calculator.CalcApplication;
import com.brivirel.calculator.config.Const;
import com.brivirel.calculator.config.DeviceConfig;
import com.brivirel.calculator.utils.Prefs;

public class AppMessagesHelper {	
	
	static private boolean isEnabled=false;
	
 public static void reinit( CalcApplication app, DeviceConfig deviceConfig ) {
	init(app,deviceConfig);
}

   /**
    * GOOGLE builds choose the upgraded pair once Prefs.isUpgraded is true, and reinit runs this
    * again with that state read afresh. Any market other than AMAZON or GOOGLE returns early with
    * forwarding turned off.
    */
   public static void init(CalcApplication app, DeviceConfig deviceConfig){
	   final DeviceConfig.Market m = Const.DEFAULT_MARKET;
	   if (m == DeviceConfig.Market.AMAZON) {
	
	   }	   
	   if (m == DeviceConfig.Market.AMAZON) {
			AppMessagesSession.init(app,"YOUR_AMAZON_APP_ID", "YOUR_AMAZON_APP_KEY",3,false );     
	   }else
	   if (m == DeviceConfig.Market.GOOGLE) {
		   if(!Prefs.isUpgraded(app.getApplicationContext())){	
			   AppMessagesSession.init(app,"YOUR_GOOGLE_FREE_APP_ID", "YOUR_GOOGLE_FREE_APP_KEY",3,false );    
		   }else{
		   AppMessagesSession.init(app,"YOUR_GOOGLE_UPGRADED_APP_ID", "YOUR_GOOGLE_UPGRADED_APP_KEY",3,false );	
		   }
	   }else{
		   isEnabled=false;
		   return;
	   }   

	   isEnabled=true;
   }

	public static void onActivityResume( Activity act  ) {
		if(isEnabled)
			AppMessagesSession.onResume(act);
	}
	
	public static void allowShowMessages(){
		if(isEnabled)
			AppMessagesSession.allowShowMessage();
	}
	
	public static void onActivityPause( Activity act  ) {
		if(isEnabled)
			AppMessagesSession.onPause(act);
	}
}
