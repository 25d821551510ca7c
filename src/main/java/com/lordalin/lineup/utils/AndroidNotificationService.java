/*
 * Sends device and app details to a notification endpoint on a background thread and keeps the
 * parsed JSON reply, then turns that reply into an in-game modal and stored preference values.
 * `run` builds and posts the form request, and the HTTP listener stores the reply in the volatile
 * `notificationData`. `proccessMessage`, called later with a stage, walks the reply's "signal"
 * array. It posts at most one "modal" entry to the render thread for `showNotificationModal` and
 * writes each "pref" entry into the "PREFS_LINEUP" preferences. Each modal is keyed by its "hash":
 * the hash preference defaults to true and is set false once the modal is shown.
 */
package com.lordalin.lineup.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.net.HttpParametersUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.lordalin.lineup.interfaces.INotificationService;
import com.lordalin.lineup.interfaces.IPlatformUtils;
import com.lordalin.lineup.screens.modals.GenericModal;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidNotificationService implements INotificationService {

	/**
	 * Written by the HTTP callback thread and read by `proccessMessage`, hence volatile. It stays
	 * set after the first good reply, so every later `proccessMessage` call handles the same
	 * entries again; "pref" entries are rewritten each time, while modals are held back by their
	 * hash preference.
	 */
	public volatile JSONObject notificationData;
	private GenericModal modal;
	/**
	 * Allows at most one modal per `proccessMessage` pass; it is reset at the start of each pass.
	 */
	private boolean showedOneModal = false;

	@Override
	public void run(final int counter) {
		// The platform queries, parameter building and request all run on this new thread, so the
		// caller returns at once.
		Thread t = new Thread() {
            public void run () {
            	try {
	            	IPlatformUtils platformUtils = ScreenManager.getPlatformUtils();
	            	final boolean hasWifi = platformUtils.hasWifiConnection();           	
	            	String phoneId = platformUtils.getPhoneId();
	            	// `AndroidPlatformUtils.getPhoneId` returns null, so without this the
	            	// parameter would be null and the concatenation below would hash the text
	            	// "null".
	            	if (phoneId==null) {
	            		phoneId = "";
	            	}
	            	LogUtil.i("Phone id: "+phoneId);
	            	// MD5 of the phone id joined with a fixed suffix; it is only sent when not on
	            	// iOS.
	            	final String hash = Tools.MD5(phoneId+"YOUR_HASH_SALT");
	            	final Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("phone_id", phoneId);
					parameters.put("app_package", "com.lordalin.lineup");
					parameters.put("provider", Configuration.provider.toString().toLowerCase());
					parameters.put("app_version", String.valueOf(platformUtils.getVersionCode()));
					parameters.put("device_model", platformUtils.getModel());
					parameters.put("os_version", String.valueOf(platformUtils.getSDKVersion()));
					parameters.put("platform", Gdx.app.getType().toString());
					parameters.put("wifi", String.valueOf(hasWifi));
					parameters.put("carrier", "");
					parameters.put("language", Locale.getDefault().getLanguage());
					parameters.put("country", Locale.getDefault().getCountry());
					parameters.put("run_count", String.valueOf(counter));
					parameters.put("is_xlarge", String.valueOf(Tools.isTablet()));
					if (!Tools.isIOS()) {
						parameters.put("hash", hash);
					}
					Net.HttpRequest httpPost = new Net.HttpRequest("POST");
					httpPost.setUrl(Configuration.notificationUrl);
					// The map is encoded as a form body.
					httpPost.setContent(HttpParametersUtils.convertHttpParameters(parameters));
					Gdx.net.sendHttpRequest (httpPost, new Net.HttpResponseListener() {
						public void handleHttpResponse(Net.HttpResponse httpResponse) {
							final String response = httpResponse.getResultAsString();
							try {
								// If the reply is not valid JSON, the exception is logged and the
								// previous `notificationData` is kept.
								notificationData = new JSONObject(response);
							} catch (Exception e) {
								LogUtil.e("Could not process notification: "+e);
							}
						}
						public void failed(Throwable t) {
							LogUtil.e("Service Http notification request failed: "+t);
						}
						public void cancelled() {
						}
					});
            	} catch (Exception e) {
            		LogUtil.e(e);
            	}
            }
        };
        t.start();
	}

	@Override
	public void proccessMessage(final Stage pStage) {
		final Group modalGroup = pStage.getRoot().findActor("generic_modal");
		if (notificationData!=null) {
			showedOneModal = false;
			try {
				Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
				JSONArray notifsArray = notificationData.getJSONArray("signal");
				for (int i=0; i<notifsArray.length(); i++) {
					final JSONObject notification = notifsArray.getJSONObject(i);
					String type = notification.getString("type");
					// A modal is chosen only if no modal was picked in this pass, the
					// "generic_modal" group is hidden, and its hash preference is still true
					// (never shown).
					if ("modal".equals(type) && !showedOneModal && !modalGroup.isVisible()
							&& prefs.getBoolean(notification.getString("hash"), true)) {
						showedOneModal = true;
						// UI work is deferred to the render thread; `showNotificationModal` checks
						// the hash preference again when it runs.
						Gdx.app.postRunnable(new Runnable() {	
							@Override
							public void run() {
								try {
									showNotificationModal(pStage, notification);
								} catch (JSONException e) {
									LogUtil.e("Could not show notification: " + e);
								}
							}
						});
					} else if ("pref".equals(type)) {
						String key = notification.getString("key");
						String var = notification.getString("var");
						if ("int".equals(var)) {
							int value = notification.getInt("value");
							prefs.putInteger(key, value);
						} else if ("bool".equals(var)) {
							boolean value = notification.getBoolean("value");
							prefs.putBoolean(key, value);
						} else if ("str".equals(var)) {
							String value = notification.getString("value");
							prefs.putString(key, value);
						}
						prefs.flush();
					}
				}
			} catch (Exception e) {
				// A JSON error in any entry stops the loop, but entries handled before it have
				// already taken effect.
				LogUtil.i("NotificationService", "Processing of Notification Sercvice failed: "+e);
			}
		}
	}
	
	/**
	 * Sets the hash preference to false and flushes it before showing the modal, so a given hash
	 * is shown once. Each "option" sets a button: "link" opens its href and closes the modal;
	 * "cancel" or "not_again" only closes it; "cancelable" makes the modal non-cancelable and
	 * exits the game on the negative button. A later option of the same kind overwrites the
	 * earlier callback.
	 */
	private void showNotificationModal(Stage pStage, JSONObject messageData) throws JSONException {
		Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
		String title = messageData.getString("title");
		String body = messageData.getString("body");
		String hash = messageData.getString("hash");		
		boolean showModal = prefs.getBoolean(hash, true);
		if (showModal) {
			showedOneModal = true;
			prefs.putBoolean(hash, false);
			prefs.flush();
			modal = new GenericModal(pStage);
			modal.setBody(body);
			modal.setTitle(title);
			JSONArray buttons = messageData.getJSONArray("option");
			for (int i=0; i<buttons.length(); i++) {
				JSONObject option = buttons.getJSONObject(i);
				String type = option.getString("type");
				if ("link".equals(type)) {
					final String href = option.getString("href");
					modal.positiveCallback = new Callback<Object>() {	
						@Override
						public void onCallback(Object pCallbackValue) {
							Gdx.net.openURI(href);
							modal.close();
						}
					};
				} else if ("cancel".equals(type) || "not_again".equals(type)) {
					modal.negativeCallback = new Callback<Object>() {	
						@Override
						public void onCallback(Object pCallbackValue) {
							modal.close();
						}
					};
				} else if("cancelable".equals(type)) {
					modal.setCancelable(false);
					modal.negativeCallback = new Callback<Object>() {	
						@Override
						public void onCallback(Object pCallbackValue) {
							ScreenManager.getPlatformUtils().exitGame();
						}
					};
				}
			}
			modal.show();
		}
	}

	@Override
	public GenericModal getModal() {
		return modal;
	}
}
