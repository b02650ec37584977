/*
 * Shared request settings: Android context, default GET parameters, debug flag, timeouts and
 * time-measuring mode.
 */
package ch.ixvano.data;

import android.content.Context;

import ch.ixvano.data.tools.DebugTimeMessureMode;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public interface RequestContext {

	public Context getContext();
	public List<BasicNameValuePair> getDefaultGetParams();

	/**
	 * Appends to the same parameters that getDefaultGetParams returns.
	 */
	public void addGetParam(BasicNameValuePair param);

	public void setDebug(boolean debug);
	public boolean isDebug();

	public int getDefaultConnectionTimeout();
	public int getDefaultSocketTimeout();
	
	public DebugTimeMessureMode getDebugTimeMessureMode();
	public void setDebugTimeMessureMode(DebugTimeMessureMode mode);

}
