package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Stand-in for the Android support library's NotificationCompat: its Builder hands every call on
 * to the framework's Notification.Builder. From API 26 the notifications go to the channel
 * {@value Builder#CHANNEL_ID}, created on the NotificationManager when missing.
 */
public class NotificationCompat {

	/** Builds a Notification through the framework's Notification.Builder. */
	public static class Builder {
		/** Id of the notification channel used from API 26. */
		public static final String CHANNEL_ID = "lineup";

		private final Notification.Builder mBuilder;

		@SuppressWarnings("deprecation")
		public Builder(Context pContext) {
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationManager manager = (NotificationManager) pContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				if (manager.getNotificationChannel(CHANNEL_ID) == null) {
					NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "LineUp",
							NotificationManager.IMPORTANCE_DEFAULT);
					channel.enableLights(true);
					manager.createNotificationChannel(channel);
				}
				mBuilder = new Notification.Builder(pContext, CHANNEL_ID);
			} else {
				mBuilder = new Notification.Builder(pContext);
			}
		}

		public Builder setSmallIcon(int pIcon) {
			mBuilder.setSmallIcon(pIcon);
			return this;
		}

		public Builder setContentTitle(CharSequence pTitle) {
			mBuilder.setContentTitle(pTitle);
			return this;
		}

		public Builder setContentText(CharSequence pText) {
			mBuilder.setContentText(pText);
			return this;
		}

		public Builder setLargeIcon(Bitmap pIcon) {
			mBuilder.setLargeIcon(pIcon);
			return this;
		}

		/** Blinks the LED in argb for onMs, off for offMs; from API 26 the channel's lights apply. */
		@SuppressWarnings("deprecation")
		public Builder setLights(int pArgb, int pOnMs, int pOffMs) {
			mBuilder.setLights(pArgb, pOnMs, pOffMs);
			return this;
		}

		public Builder setContentIntent(PendingIntent pIntent) {
			mBuilder.setContentIntent(pIntent);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Notification build() {
			return Build.VERSION.SDK_INT >= 16 ? mBuilder.build() : mBuilder.getNotification();
		}
	}
}
