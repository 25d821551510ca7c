package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Facebook SDK 3.x WebDialog: a plain Dialog that, when shown, sends the request
 * at once (as if the user confirmed it) and reports completion to its OnCompleteListener: values
 * "request" (the new request id) and "to[0]", "to[1]", .. (the ids of the "to" parameter), or a
 * FacebookException when the session is not open.
 */
public class WebDialog extends Dialog {

	/** Told when the dialog completes: values on success, error otherwise. */
	public interface OnCompleteListener {
		public void onComplete(Bundle pValues, FacebookException pError);
	}

	/**
	 * The last request sent: its parameters plus "action" and "request" (its id); null until one is
	 * sent. Tests read it.
	 */
	public static volatile Bundle lastRequest;

	private static final AtomicLong requestIds = new AtomicLong(1000);

	private final Session mSession;
	private final String mAction;
	private final Bundle mParams;
	private final OnCompleteListener mListener;

	private WebDialog(Context pContext, Session pSession, String pAction, Bundle pParams,
			OnCompleteListener pListener) {
		super(pContext);
		mSession = pSession;
		mAction = pAction;
		mParams = pParams != null ? new Bundle(pParams) : new Bundle();
		mListener = pListener;
	}

	/** Shows the dialog, sends the request, closes the dialog and reports to the listener. */
	@Override
	public void show() {
		super.show();
		Bundle values = null;
		FacebookException error = null;
		if (mSession == null || !mSession.isOpened()) {
			error = new FacebookException("Session is not open");
		} else {
			values = new Bundle();
			values.putString("request", String.valueOf(requestIds.incrementAndGet()));
			String to = mParams.getString("to");
			int count = 0;
			for (String id : to == null ? new String[0] : to.split(",")) {
				if (id.trim().length() > 0) {
					values.putString("to[" + count++ + "]", id.trim());
				}
			}
			Bundle request = new Bundle(mParams);
			request.putString("action", mAction);
			request.putString("request", values.getString("request"));
			lastRequest = request;
		}
		dismiss();
		if (mListener != null) {
			mListener.onComplete(values, error);
		}
	}

	/** Builds a WebDialog for an action of the session. */
	public static class Builder {
		private final Context mContext;
		private final Session mSession;
		private final String mAction;
		private final Bundle mParams;
		private OnCompleteListener mListener;

		public Builder(Context pContext, Session pSession, String pAction, Bundle pParams) {
			mContext = pContext;
			mSession = pSession;
			mAction = pAction;
			mParams = pParams;
		}

		public Builder setOnCompleteListener(OnCompleteListener pListener) {
			mListener = pListener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mContext, mSession, mAction, mParams, mListener);
		}
	}
}
