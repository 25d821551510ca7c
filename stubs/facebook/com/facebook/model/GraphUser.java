package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3.x GraphUser: a user of the graph (id, name, username; other
 * fields such as gender through getProperty).
 */
public class GraphUser extends GraphObject {

	public GraphUser(JSONObject pJson) {
		super(pJson);
	}

	public String getId() {
		return getString("id");
	}

	public String getName() {
		return getString("name");
	}

	public String getUsername() {
		return getString("username");
	}

	private String getString(String pName) {
		Object value = getProperty(pName);
		return value == null ? null : value.toString();
	}
}
