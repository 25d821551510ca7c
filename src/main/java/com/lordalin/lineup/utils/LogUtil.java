/*
 * Thin wrapper over a libGDX Logger set to DEBUG level. The single-argument methods log only when
 * Configuration.testMode was true at class load. The overloads that take a tag ignore it and log
 * unconditionally.
 */
package com.lordalin.lineup.utils;

import com.badlogic.gdx.utils.Logger;

public class LogUtil {

	private static final String TAG = "LineUp";

	/**
	 * Copied once when the class loads, so later changes to Configuration.testMode have no effect
	 * here.
	 */
	private static final boolean DEBUG = Configuration.testMode;

	private static final Logger logger = new Logger(TAG, Logger.DEBUG);

	/** Send a DEBUG log message */
	public static void d(Object obj) {
		if (DEBUG) {
			// obj must be non-null, because toString is called on it.
			logger.debug(obj.toString());
		}
	}

	public static void i(Object obj) {
		if (DEBUG) {
			logger.info(obj.toString());
		}
	}

	public static void e(Exception e) {
		if (DEBUG) {
			logger.error("", e);
		}
	}

	/** Send a ERROR log message */
	public static void e(Object obj) {
		if (DEBUG) {
			logger.error(obj.toString());
		}
	}

	public static void i(String tag, String message) {
		logger.info(message);
	}

	public static void e(String tag, String message, Exception e) {
		logger.error(message, e);
	}

	public static void e(String tag, String message) {
		logger.error(message);
	}

}
