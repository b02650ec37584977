/*
 * ListActivity host for ActivityMixin objects. Each overridden lifecycle callback calls the
 * matching method on every mixin, in the order added, and then the superclass. onCreateView passes
 * one view through the mixins in turn. onBackPressed lets the first mixin that returns true
 * consume the press.
 */
package com.ixvano.activityMixins;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

public class MixinListActivity extends ListActivity {
	
	/**
	 * This live list is shared by all callbacks and is returned as-is by getMixins, so outside
	 * changes affect later events.
	 */
	private List<ActivityMixin> mixins = new LinkedList<ActivityMixin>();
	
	public void addMixin(ActivityMixin mixin) {
		mixins.add(mixin);
	}
	
	public List<ActivityMixin> getMixins() {
		return mixins;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Forwarded before super.onCreate, so only mixins added before this call see it. A
		// subclass therefore adds its mixins before calling super.onCreate.
		for(ActivityMixin mixin : mixins) {
			mixin.onCreate(savedInstanceState);
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		// Each mixin receives the previous result, and its return value becomes the next mixin's
		// input. A mixin that returns null hands null to the next mixin and, if it is last, to the
		// framework.
		View view = super.onCreateView(name, context, attrs);
		
		for(ActivityMixin mixin : mixins) {
			view = mixin.onCreateView(view, name, context, attrs);
		}
		return view;
	}

	@Override
	public void onAttachedToWindow() {
		for(ActivityMixin mixin : mixins) {
			mixin.onAttachedToWindow();
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onStart() {
		for(ActivityMixin mixin : mixins) {
			mixin.onStart();
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		for(ActivityMixin mixin : mixins) {
			mixin.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		for(ActivityMixin mixin : mixins) {
			mixin.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		for(ActivityMixin mixin : mixins) {
			mixin.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		// Runs only when a stopped activity is started again, and comes before the onStart
		// forwarding.
		for(ActivityMixin mixin : mixins) {
			mixin.onRestart();
		}
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		for(ActivityMixin mixin : mixins) {
			mixin.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onDetachedFromWindow() {
		for(ActivityMixin mixin : mixins) {
			mixin.onDetachedFromWindow();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		for(ActivityMixin mixin : mixins) {
			mixin.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		for(ActivityMixin mixin : mixins) {
			// A true result skips the remaining mixins and ListActivity's default back handling.
			if(mixin.onBackPressed()) {
				return;
			}
		}
		super.onBackPressed();
	}
}
