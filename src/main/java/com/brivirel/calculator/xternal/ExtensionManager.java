/*
 * Holds the registered modules in a synchronized EnumMap keyed by ModuleId, filled when the class
 * loads, and forwards each lifecycle call to every module in enum order. Each forwarding method
 * iterates over a copy taken under the map's lock. A module can therefore be unloaded from another
 * thread, or from inside a callback, without disturbing a dispatch in progress; a module removed
 * mid-dispatch still receives that call.
 */
package com.brivirel.calculator.xternal;

import android.app.Activity;
import android.app.Application;

import com.brivirel.calculator.xternal.advert.AdvertisingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps the loaded modules and hands every application and activity lifecycle call on to each of
 * them. onApplicationCreate runs on a background thread; the activity calls on the main thread.
 */
public class ExtensionManager {

	public enum ModuleId {
		/** The advert module: the free build's banner. */
		ADVERT_AMAZON
	}

	/**
	 * A module overrides the calls it needs.
	 */
	public static abstract class Extension {
		/**
		 * Every callback defaults to doing nothing.
		 */
		public void onApplicationCreate(Application app) {}
		public void onActivityCreate(Activity activity) {}
		public void onActivityStart(Activity activity) {}
		public void onActivityResume(Activity activity) {}
		public void onActivityPause(Activity activity) {}
		public void onActivityStop(Activity activity) {}
		public void onActivityDestroy(Activity activity) {}
	}

	/**
	 * EnumMap keeps enum order, and the synchronized wrapper guards puts and removes made from the
	 * background and main threads.
	 */
	private static final Map<ModuleId, Extension> sModules = Collections.synchronizedMap(new EnumMap<ModuleId, Extension>(ModuleId.class));

	static {
		sModules.put(ModuleId.ADVERT_AMAZON, new AdvertisingManager());
	}

	/**
	 * Removing an id that is not present does nothing.
	 */
	public static void unloadExtension(ModuleId id) {
		sModules.remove(id);
	}

	/**
	 * Iterating a synchronized map's values needs its lock; copying under the lock lets the
	 * callbacks run without holding it.
	 */
	private static ArrayList<Extension> modules() {
		synchronized (sModules) {
			return new ArrayList<Extension>(sModules.values());
		}
	}

	public static void onApplicationCreate(Application app) {
		for (Extension e : modules()) e.onApplicationCreate(app);
	}

	public static void onActivityCreate(Activity activity) {
		for (Extension e : modules()) e.onActivityCreate(activity);
	}

	public static void onActivityStart(Activity activity) {
		for (Extension e : modules()) e.onActivityStart(activity);
	}

	public static void onActivityResume(Activity activity) {
		for (Extension e : modules()) e.onActivityResume(activity);
	}

	public static void onActivityPause(Activity activity) {
		for (Extension e : modules()) e.onActivityPause(activity);
	}

	public static void onActivityStop(Activity activity) {
		for (Extension e : modules()) e.onActivityStop(activity);
	}

	public static void onActivityDestroy(Activity activity) {
		for (Extension e : modules()) e.onActivityDestroy(activity);
	}
}
