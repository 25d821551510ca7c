/*
 * Holds a notification's title, body, key and Facebook id and converts it to and from standard
 * JSON with libGDX's Json. toNotification returns null when parsing throws instead of passing the
 * error on.
 */
package com.lordalin.lineup.model;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

public class BarNotif {
	
	public String title;
	public String body;
	public String key;
	public String facebookId;
	
	public static BarNotif toNotification(String pJson) {
		BarNotif notification = null;
		try {
			Json json = new Json();
			json.setOutputType(JsonWriter.OutputType.json);
			notification = json.fromJson(BarNotif.class, pJson);
		} catch (Exception ex) {
		}
		return notification;
	}
	
	public String getJson() {
		Json json = new Json();
		json.setOutputType(JsonWriter.OutputType.json);
		return json.toJson(this);
	}
	
	@Override
	public String toString() {
		return this.title+", "+this.body;
	}	
	
}
