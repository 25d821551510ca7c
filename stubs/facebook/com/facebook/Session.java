package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK 3.x Session: a sign-in against the graph file named by the system
 * property lineup.facebook.graph (see {@link Graph}). Opening signs in at once, with no login
 * screen: the session becomes OPENED, or CLOSED_LOGIN_FAILED when the graph file is missing or
 * unreadable, and the status callbacks are called on the calling thread. No token is cached between
 * sessions.
 */
public class Session {

	/** Told of every state change of the session. */
	public interface StatusCallback {
		public void call(Session pSession, SessionState pState, Exception pException);
	}

	/** What to open a session with: the callback and the permissions asked for. */
	public static final class OpenRequest {
		private StatusCallback mCallback;
		private List<String> mPermissions;

		public OpenRequest(Activity pActivity) {
		}

		public OpenRequest setCallback(StatusCallback pCallback) {
			mCallback = pCallback;
			return this;
		}

		/** The permissions are granted as asked; the graph does not check them. */
		public OpenRequest setPermissions(List<String> pPermissions) {
			mPermissions = pPermissions;
			return this;
		}
	}

	private static volatile Session activeSession;

	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;
	private Graph mGraph;
	private List<String> mPermissions = new ArrayList<String>();
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

	/** A new session in state CREATED. */
	public Session(Context pContext) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session pSession) {
		activeSession = pSession;
	}

	/**
	 * Returns the session saved in the bundle, or null. Sessions are never saved to a bundle by this
	 * stand-in, so it is always null.
	 */
	public static Session restoreSession(Context pContext, Object pTokenCachingStrategy,
			StatusCallback pCallback, Bundle pBundle) {
		return null;
	}

	/**
	 * Makes a new session the active one and opens it for reading. Without allowLoginUI there is no
	 * cached token to open it with, so nothing happens and null is returned.
	 */
	public static Session openActiveSession(Activity pActivity, boolean pAllowLoginUI,
			StatusCallback pCallback) {
		if (!pAllowLoginUI) {
			return null;
		}
		Session session = new Session(pActivity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(pActivity).setCallback(pCallback));
		return session;
	}

	public final synchronized SessionState getState() {
		return mState;
	}

	public final synchronized boolean isOpened() {
		return mState.isOpened();
	}

	public final synchronized boolean isClosed() {
		return mState.isClosed();
	}

	/** The token of the open session, else null. */
	public final synchronized String getAccessToken() {
		return mAccessToken;
	}

	public final void openForRead(OpenRequest pRequest) {
		open(pRequest);
	}

	public final void openForPublish(OpenRequest pRequest) {
		open(pRequest);
	}

	/**
	 * Signs the user of the graph file in and tells the callbacks.
	 * 
	 * @throws UnsupportedOperationException if the session was already opened or closed.
	 */
	private void open(OpenRequest pRequest) {
		Exception error = null;
		synchronized (this) {
			if (mState != SessionState.CREATED && mState != SessionState.CREATED_TOKEN_LOADED) {
				throw new UnsupportedOperationException(
						"Session: an attempt was made to open a session in state " + mState);
			}
			if (pRequest.mCallback != null && !mCallbacks.contains(pRequest.mCallback)) {
				mCallbacks.add(pRequest.mCallback);
			}
			if (pRequest.mPermissions != null) {
				mPermissions.addAll(pRequest.mPermissions);
			}
			mGraph = Graph.load();
			if (mGraph == null) {
				mState = SessionState.CLOSED_LOGIN_FAILED;
				error = new FacebookException("Login failed: no readable graph file in the "
						+ Graph.PROPERTY + " property");
			} else {
				mState = SessionState.OPENED;
				mAccessToken = UUID.randomUUID().toString();
			}
		}
		notifyCallbacks(error);
	}

	/** Closes the session, forgets its token and tells the callbacks (state CLOSED). */
	public final void closeAndClearTokenInformation() {
		synchronized (this) {
			mState = SessionState.CLOSED;
			mAccessToken = null;
			mGraph = null;
		}
		notifyCallbacks(null);
	}

	/**
	 * Takes the result of the login activity. Opening never starts one here, so no result is ever
	 * this session's: it returns false and does nothing.
	 */
	public final boolean onActivityResult(Activity pActivity, int pRequestCode, int pResultCode,
			Intent pData) {
		return false;
	}

	/** The graph that requests of this session are answered from; null unless open. */
	synchronized Graph getGraph() {
		return mGraph;
	}

	private void notifyCallbacks(Exception pError) {
		SessionState state;
		List<StatusCallback> callbacks;
		synchronized (this) {
			state = mState;
			callbacks = new ArrayList<StatusCallback>(mCallbacks);
		}
		for (StatusCallback callback : callbacks) {
			callback.call(this, state, pError);
		}
	}

	@Override
	public String toString() {
		return "{Session state:" + getState() + ", permissions:" + mPermissions + "}";
	}
}
