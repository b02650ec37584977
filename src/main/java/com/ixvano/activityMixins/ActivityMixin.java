/*
 * Base hooks that mirror activity lifecycle and event callbacks, each doing nothing by default, so
 * a mixin overrides only the ones it needs. onCreateView hands back the view it was given, and
 * onBackPressed returns false.
 */
package com.ixvano.activityMixins;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class ActivityMixin {

	public void onCreate(Bundle savedInstanceState) {}
	public View onCreateView(View view, String name, Context context, AttributeSet attrs) { return view; }
	public void onAttachedToWindow() {}
	public void onStart() {}
	public void onResume() {}
	public void onPause() {}
	public void onStop() {}
	public void onRestart() {}
	public void onDestroy() {}
	public void onDetachedFromWindow() {}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	
	public boolean onBackPressed() { return false; }
	
}
