package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x Request: a graph request of an open session, answered by the
 * session's {@link Graph}. A closed session, a wrong access_token parameter or an unsupported path
 * give a Response with no graph object.
 */
public class Request {

	/** Told of the response of a request. */
	public interface Callback {
		public void onCompleted(Response pResponse);
	}

	/** Told of the user of a /me request; null on error. */
	public interface GraphUserCallback {
		public void onCompleted(GraphUser pUser, Response pResponse);
	}

	/** Told of the friends of a friends request; null on error. */
	public interface GraphUserListCallback {
		public void onCompleted(List<GraphUser> pUsers, Response pResponse);
	}

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mMethod;
	private final Callback mCallback;

	public Request(Session pSession, String pGraphPath, Bundle pParameters, HttpMethod pMethod,
			Callback pCallback) {
		mSession = pSession;
		mGraphPath = pGraphPath;
		mParameters = pParameters != null ? pParameters : new Bundle();
		mMethod = pMethod != null ? pMethod : HttpMethod.GET;
		mCallback = pCallback;
	}

	/** GET /me: the user who signed in. */
	public static Request newMeRequest(Session pSession, final GraphUserCallback pCallback) {
		return new Request(pSession, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response pResponse) {
				if (pCallback != null) {
					GraphObject answer = pResponse.getGraphObject();
					pCallback.onCompleted(answer == null ? null
							: new GraphUser(answer.getInnerJSONObject()), pResponse);
				}
			}
		});
	}

	/** GET /me/friends: the friends of the user who signed in. */
	public static Request newMyFriendsRequest(Session pSession,
			final GraphUserListCallback pCallback) {
		return new Request(pSession, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response pResponse) {
				if (pCallback != null) {
					pCallback.onCompleted(toUsers(pResponse.getGraphObject()), pResponse);
				}
			}
		});
	}

	private static List<GraphUser> toUsers(GraphObject pAnswer) {
		if (pAnswer == null) {
			return null;
		}
		try {
			JSONArray data = pAnswer.getInnerJSONObject().getJSONArray("data");
			List<GraphUser> users = new ArrayList<GraphUser>();
			for (int i = 0; i < data.length(); i++) {
				users.add(new GraphUser(data.getJSONObject(i)));
			}
			return users;
		} catch (JSONException e) {
			return null;
		}
	}

	/** Runs the request and its callback on the calling thread, then returns the response. */
	public Response executeAndWait() {
		Response response = execute();
		if (mCallback != null) {
			mCallback.onCompleted(response);
		}
		return response;
	}

	/** Runs the request and its callback later, on the main thread. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				executeAndWait();
			}
		});
	}

	private Response execute() {
		Graph graph = mSession == null ? null : mSession.getGraph();
		if (graph == null || !mSession.isOpened()) {
			return new Response(null, "Session is not open");
		}
		String token = mParameters.getString("access_token");
		if (token != null && !token.equals(mSession.getAccessToken())) {
			return new Response(null, "Invalid OAuth access token");
		}
		try {
			return new Response(new GraphObject(graph.answer(mGraphPath, mParameters, mMethod)),
					null);
		} catch (FacebookException e) {
			return new Response(null, e.getMessage());
		}
	}

	@Override
	public String toString() {
		return "{Request: " + mMethod + " /" + mGraphPath + ", parameters: " + mParameters + "}";
	}
}
