package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Facebook Graph API servers behind the SDK 3.x: the graph (the user who signs in,
 * the friends, the scores, the app id) is read from the JSON file named by the system property
 * {@value #PROPERTY}, and the scores posted are kept in memory. File layout:
 * <pre>
 * {"appId":"..", "me":{"id":..,"name":..,"username":..,"gender":..},
 *  "friends":[{"id":..,"name":..}, ..], "scores":[{"user":"&lt;id&gt;","score":N}, ..]}
 * </pre>
 */
final class Graph {
	/** System property that names the graph file. */
	static final String PROPERTY = "lineup.facebook.graph";

	/** The graph last read; it is kept, with what was posted, while its file is unchanged. */
	private static Graph loaded;

	private final String mPath;
	private final long mModified;
	private final String mAppId;
	private final JSONObject mMe;
	private final JSONArray mFriends;
	/** Score of each user id, in the order given. */
	private final Map<String, Integer> mScores = new LinkedHashMap<String, Integer>();

	private Graph(String pPath, long pModified, JSONObject pJson) throws JSONException {
		mPath = pPath;
		mModified = pModified;
		mAppId = pJson.getString("appId");
		mMe = pJson.getJSONObject("me");
		// The sign-in needs these; a graph without them is unreadable.
		mMe.getString("id");
		mMe.getString("name");
		mMe.getString("username");
		mFriends = pJson.optJSONArray("friends") != null ? pJson.getJSONArray("friends")
				: new JSONArray();
		JSONArray scores = pJson.optJSONArray("scores");
		for (int i = 0; scores != null && i < scores.length(); i++) {
			JSONObject score = scores.getJSONObject(i);
			mScores.put(score.getString("user"), score.getInt("score"));
		}
	}

	/**
	 * Returns the graph of the file named by the property, or null when the property is not set or
	 * the file is missing or unreadable.
	 */
	static synchronized Graph load() {
		String path = System.getProperty(PROPERTY);
		if (path == null) {
			return null;
		}
		File file = new File(path).getAbsoluteFile();
		if (!file.isFile()) {
			return null;
		}
		if (loaded != null && loaded.mPath.equals(file.getPath())
				&& loaded.mModified == file.lastModified()) {
			return loaded;
		}
		try {
			loaded = new Graph(file.getPath(), file.lastModified(), new JSONObject(read(file)));
			return loaded;
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	private static String read(File pFile) throws IOException {
		InputStream in = new FileInputStream(pFile);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Answers a request of the signed-in user. Supported: GET me, GET me/friends, GET me/scores,
	 * GET &lt;appId&gt;/scores and POST me/scores (param score).
	 * 
	 * @throws FacebookException for anything else or bad parameters.
	 */
	synchronized JSONObject answer(String pPath, Bundle pParams, HttpMethod pMethod) {
		String path = pPath == null ? "" : pPath.replaceAll("^/+|/+$", "");
		try {
			if (pMethod == HttpMethod.GET && path.equals("me")) {
				return new JSONObject(mMe.toString());
			}
			if (pMethod == HttpMethod.GET && path.equals("me/friends")) {
				return new JSONObject().put("data", new JSONArray(mFriends.toString()));
			}
			if (pMethod == HttpMethod.GET && path.equals("me/scores")) {
				return scores(Collections.singletonList(mMe.getString("id")));
			}
			if (pMethod == HttpMethod.GET && path.equals(mAppId + "/scores")) {
				List<String> ids = new ArrayList<String>();
				ids.add(mMe.getString("id"));
				for (int i = 0; i < mFriends.length(); i++) {
					ids.add(mFriends.getJSONObject(i).getString("id"));
				}
				return scores(ids);
			}
			if (pMethod == HttpMethod.POST && path.equals("me/scores")) {
				String score = pParams == null ? null : pParams.getString("score");
				try {
					mScores.put(mMe.getString("id"), Integer.parseInt(score));
				} catch (NumberFormatException e) {
					throw new FacebookException("(#100) Invalid score: " + score);
				}
				return new JSONObject().put("success", true);
			}
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
		throw new FacebookException("Unsupported " + pMethod + " request: /" + path);
	}

	/** The scores of the given users who have one, highest first, in the Graph API shape. */
	private JSONObject scores(List<String> pIds) throws JSONException {
		List<String> ids = new ArrayList<String>();
		for (String id : pIds) {
			if (mScores.containsKey(id)) {
				ids.add(id);
			}
		}
		Collections.sort(ids, new Comparator<String>() {
			@Override
			public int compare(String pA, String pB) {
				return mScores.get(pB).compareTo(mScores.get(pA));
			}
		});
		JSONArray data = new JSONArray();
		for (String id : ids) {
			data.put(new JSONObject()
					.put("user", new JSONObject().put("id", id).put("name", nameOf(id)))
					.put("score", mScores.get(id).intValue())
					.put("application", new JSONObject().put("id", mAppId)));
		}
		return new JSONObject().put("data", data);
	}

	private String nameOf(String pId) throws JSONException {
		if (pId.equals(mMe.getString("id"))) {
			return mMe.getString("name");
		}
		for (int i = 0; i < mFriends.length(); i++) {
			JSONObject friend = mFriends.getJSONObject(i);
			if (pId.equals(friend.getString("id"))) {
				return friend.getString("name");
			}
		}
		return null;
	}
}
