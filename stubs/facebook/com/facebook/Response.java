package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Stand-in for the Facebook SDK 3.x Response: the answer to a graph request, either a graph object
 * or an error.
 */
public class Response {
	private final GraphObject mGraphObject;
	private final String mError;

	Response(GraphObject pGraphObject, String pError) {
		mGraphObject = pGraphObject;
		mError = pError;
	}

	/** The answer, or null when the request failed. */
	public final GraphObject getGraphObject() {
		return mGraphObject;
	}

	@Override
	public String toString() {
		return "{Response: " + (mError != null ? "error: " + mError
				: "graphObject: " + mGraphObject.getInnerJSONObject()) + "}";
	}
}
