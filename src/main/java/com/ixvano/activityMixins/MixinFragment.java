/*
 * Support-library fragment that forwards its lifecycle callbacks to an ordered list of
 * FragmentMixin objects, calling each mixin before the superclass. onCreateView threads one view
 * through the mixins: each return value becomes the next mixin's input. onBackPressed is not a
 * framework callback. MixinFragmentActivity calls it on tracked fragments, and it reports whether
 * any mixin consumed the press.
 */
package com.ixvano.activityMixins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

public class MixinFragment extends Fragment {

	/**
	 * Unlike the activity hosts, this class exposes no getter, so addMixin is the only way to
	 * change the list.
	 */
	private List<FragmentMixin> mixins = new LinkedList<FragmentMixin>();
	
	/**
	 * A mixin receives only the callbacks that fire after it is added. For example, a mixin added
	 * after attach never sees onAttach or onCreate.
	 */
	public void addMixin(FragmentMixin mixin) {
		mixins.add(mixin);
	}

	@Override
	public void onAttach(Activity activity) {
		for(FragmentMixin mixin : mixins) {
			mixin.onAttach(activity);
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		for(FragmentMixin mixin : mixins) {
			mixin.onCreate(savedInstanceState);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		for(FragmentMixin mixin : mixins) {
			mixin.onActivityCreated(savedInstanceState);
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for(FragmentMixin mixin : mixins) {
			mixin.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		for(FragmentMixin mixin : mixins) {
			mixin.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		for(FragmentMixin mixin : mixins) {
			mixin.onDestroyView();
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		for(FragmentMixin mixin : mixins) {
			mixin.onDetach();
		}
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base Fragment implementation yields null, so the fragment has no UI unless some
		// mixin returns a view. Later mixins must then pass that view along.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		for(FragmentMixin mixin : mixins) {
			view = mixin.onCreateView(view, inflater, container, savedInstanceState);
		}
		return view;
	}

	@Override
	public void onStart() {
		for(FragmentMixin mixin : mixins) {
			mixin.onStart();
		}
		super.onStart();
	}

	@Override
	public void onResume() {
		for(FragmentMixin mixin : mixins) {
			mixin.onResume();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		for(FragmentMixin mixin : mixins) {
			mixin.onPause();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		for(FragmentMixin mixin : mixins) {
			mixin.onStop();
		}
		super.onStop();
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		for(FragmentMixin mixin : mixins) {
			// Receives the final view produced by the onCreateView chain, as the framework passes
			// it back.
			mixin.onViewCreated(view, savedInstanceState);
		}
		super.onViewCreated(view, savedInstanceState);
	}

	public boolean onBackPressed() {
		// Stops at the first mixin that returns true. Returns false when none consumes the press,
		// including when no mixins were added.
		for(FragmentMixin mixin : mixins) {
			if(mixin.onBackPressed()) {
				return true;
			}
		}
		return false;
	}
	
	
}
