/*
 * Default RequestContext that carries the Android context, a debug flag, a time-measuring mode,
 * connection and socket timeouts, and a GET parameter list that starts with a device ID taken at
 * construction. Timeouts start from Constants and can only be changed through the two setters
 * here, which the interface does not declare.
 */
package ch.ixvano.data;

import android.content.Context;

import ch.ixvano.data.tools.DebugTimeMessureMode;
import ch.ixvano.tools.Tools;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class DefaultRequestContext implements RequestContext {
	protected Context context;
	protected ArrayList<BasicNameValuePair> defaultGetParams;
	protected boolean debug;
	
	private int defaultConnectionTimeout = Constants.DEFAULT_CONNECTION_TIMEOUT;
	private int defaultSocketTimeout = Constants.DEFAULT_SOCKET_TIMEOUT;

	private DebugTimeMessureMode debugTimeMessureMode = DebugTimeMessureMode.NONE;
	
	public DefaultRequestContext(Context context) {
		this.context = context;
		// Must run after context is assigned, because the device ID is read from it.
		this.initDefaultGetParams();
	}

	protected void initDefaultGetParams() {
		defaultGetParams = new ArrayList<BasicNameValuePair>();

		String deviceid = Tools.getDeviceID(context);
		defaultGetParams.add(new BasicNameValuePair("deviceid", deviceid));
	};

	@Override
	public Context getContext() {
		return context;
	};

	@Override
	public List<BasicNameValuePair> getDefaultGetParams() {
		// Returns the live list rather than a copy, so a caller that adds to it changes this
		// context just as addGetParam does.
		return this.defaultGetParams;
	};

	@Override
	public void addGetParam(BasicNameValuePair param) {
		// No duplicate check is made; adding the same name twice keeps both pairs.
		this.defaultGetParams.add(param);
	};
	
	@Override
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	@Override
	public boolean isDebug() {
		return this.debug;
	}

	public void setDefaultConnectionTimeout(int defaultConnectionTimeout) {
		this.defaultConnectionTimeout = defaultConnectionTimeout;
	}

	public void setDefaultSocketTimeout(int defaultSocketTimeout) {
		this.defaultSocketTimeout = defaultSocketTimeout;
	}

	@Override
	public int getDefaultConnectionTimeout() {
		return this.defaultConnectionTimeout;
	}

	@Override
	public int getDefaultSocketTimeout() {
		return this.defaultSocketTimeout;
	}

	@Override
	public DebugTimeMessureMode getDebugTimeMessureMode() {
		return this.debugTimeMessureMode;
	}

	@Override
	public void setDebugTimeMessureMode(DebugTimeMessureMode mode) {
		this.debugTimeMessureMode = mode;
	}

}
