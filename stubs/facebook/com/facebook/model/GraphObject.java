package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3.x GraphObject: an object of the graph, wrapping its JSON.
 */
public class GraphObject {
	private final JSONObject mJson;

	public GraphObject(JSONObject pJson) {
		mJson = pJson;
	}

	public final JSONObject getInnerJSONObject() {
		return mJson;
	}

	/** The value of the property, or null when it is missing or null. */
	public final Object getProperty(String pName) {
		return mJson.isNull(pName) ? null : mJson.opt(pName);
	}

	@Override
	public String toString() {
		return "GraphObject" + mJson;
	}
}
