/*
 * Base hook for fragment lifecycle events. Every method does nothing, so a subclass overrides only
 * the events it cares about, and MixinFragment forwards each event to it.
 */
package com.ixvano.activityMixins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentMixin {

	public void onAttach(Activity activity) {}
	public void onCreate(Bundle savedInstanceState) {}
	public void onActivityCreated(Bundle savedInstanceState) {}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	public void onDestroy() {}
	public void onDestroyView() {}
	public void onDetach() {}
	/**
	 * Receives the view built so far and returns the view that replaces it. The default null wipes
	 * out whatever the earlier mixins built, so an override that does not build the view should
	 * return root.
	 */
	public View onCreateView(View root, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
	public void onStart() {}
	public void onResume() {}
	public void onPause() {}
	public void onStop() {}
	public void onViewCreated(View view, Bundle savedInstanceState) {}
	
	/**
	 * Return true when the press is consumed; false lets the host keep asking other handlers.
	 */
	public boolean onBackPressed() { return false; }
	
}
