package com.lordalin.lineup.utils;

import com.lordalin.lineup.enums.Provider;

/**
 * Build settings. The server addresses are read from system properties, so runs and tests can point
 * them at this machine.
 */
public class Configuration {

	public static Provider provider = Provider.GOOGLE_PLAY;

	/**
	 * Enables the logs and unlocks every level; false in release.
	 */
	public static boolean testMode = false;

	public static boolean isFullVersion = false;

	public static String redisHost = System.getProperty("lineup.redis.host", "localhost");

	public static int redisPort = Integer.getInteger("lineup.redis.port", 6379);

	public static String notificationUrl = System.getProperty("lineup.notification.url",
			"https://notifications.example/service/notification/index.php");
}
