/*
 * Checks that mixins attached to MixinActivity, MixinFragmentActivity, MixinListActivity and a
 * MixinFragment receive the lifecycle callbacks in order and get activity results. It also checks
 * that a mixin returning true from onBackPressed keeps the activity from finishing. The recording
 * mixins append each callback's name to the shared calls list, which each test compares with an
 * exact expected sequence. runThrough drives one activity through setup, a result, a pause and
 * restart cycle, two back presses and destruction. It clears calls first, so each activity is
 * checked on its own.
 */
package com.ixvano.activityMixins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MixinsTest {
    /**
     * Shared by every recording mixin of a test; runThrough clears it for each activity, while the
     * fragment test starts from the fresh instance JUnit creates per test.
     */
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void activityMixinsSeeTheLifecycleAndCanKeepTheActivityOpenOnBack() {
        // The mixin is added to the instance before setup runs, so it already receives onCreate.
        ActivityController<MixinActivity> plain = Robolectric.buildActivity(MixinActivity.class);
        RecordingMixin mixin = new RecordingMixin();
        plain.get().addMixin(mixin);
        runThrough(plain, mixin);
        ActivityController<MixinFragmentActivity> fragments = Robolectric.buildActivity(MixinFragmentActivity.class);
        mixin = new RecordingMixin();
        fragments.get().addMixin(mixin);
        runThrough(fragments, mixin);
        ActivityController<MixinListActivity> list = Robolectric.buildActivity(MixinListActivity.class);
        mixin = new RecordingMixin();
        list.get().addMixin(mixin);
        runThrough(list, mixin);
    }

    @Test
    public void fragmentMixinSeesTheLifecycleAndCanKeepTheActivityOpenOnBack() {
        // setup runs create, start and resume before the fragment is added, so the fragment
        // catches up through all of its callbacks during commitNow.
        ActivityController<MixinFragmentActivity> controller = Robolectric.buildActivity(MixinFragmentActivity.class)
                .setup();
        MixinFragment fragment = new MixinFragment();
        RecordingFragmentMixin mixin = new RecordingFragmentMixin();
        fragment.addMixin(mixin);
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                .commitNow();
        assertTrue(fragment.getView().isShown());
        // The shadow's receiveResult matches the started intent and hands request code 7 back,
        // which the mixin records as onActivityResult 7.
        fragment.startActivityForResult(new Intent("pick"), 7);
        shadowOf(controller.get()).receiveResult(new Intent("pick"), Activity.RESULT_OK, null);

        // With consumeBack true, the mixin takes the back press and the activity stays open. With
        // false, the press goes on and finishes the activity. Both presses are recorded.
        mixin.consumeBack = true;
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
        mixin.consumeBack = false;
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Only fragment callbacks are recorded here, so onCreate appears once, after onAttach,
        // although the activity itself was created earlier.
        assertEquals(Arrays.asList("onAttach", "onCreate", "onCreateView", "onViewCreated", "onActivityCreated",
                "onStart", "onResume", "onActivityResult 7", "onBackPressed", "onBackPressed", "onPause", "onStop",
                "onDestroyView", "onDestroy", "onDetach"), calls);
    }

    private void runThrough(ActivityController<? extends Activity> controller, RecordingMixin mixin) {
        // Cleared so the list holds only this activity's callbacks.
        calls.clear();
        Activity activity = controller.setup().get();
        // Inflating a layout made of a TextView makes the mixin's onCreateView see the name
        // TextView, which is checked at the end.
        activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
        activity.startActivityForResult(new Intent("pick"), 7);
        shadowOf(activity).receiveResult(new Intent("pick"), Activity.RESULT_OK, null);
        // The restart step is what puts onRestart between onStop and the second onStart.
        controller.pause().stop().restart().resume();

        mixin.consumeBack = true;
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        mixin.consumeBack = false;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(mixin.createdViews.contains("TextView"));
        // onAttachedToWindow follows onResume, and onDetachedFromWindow comes last, after
        // onDestroy. The class name as the message shows which of the three activities failed.
        assertEquals(activity.getClass().getSimpleName(), Arrays.asList("onCreate", "onStart", "onResume",
                "onAttachedToWindow", "onActivityResult 7", "onPause", "onStop", "onRestart",
                "onStart", "onResume", "onBackPressed", "onBackPressed", "onPause", "onStop", "onDestroy",
                "onDetachedFromWindow"), calls);
    }

    /**
     * Inner rather than static so it can write to the test's calls list.
     */
    private class RecordingMixin extends ActivityMixin {
        boolean consumeBack;
        List<String> createdViews = new ArrayList<String>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            calls.add("onCreate");
        }

        @Override
        public View onCreateView(View view, String name, Context context, AttributeSet attrs) {
            createdViews.add(name);
            // Returns the view unchanged, so inflation proceeds as without the mixin.
            return view;
        }

        @Override
        public void onAttachedToWindow() {
            calls.add("onAttachedToWindow");
        }

        @Override
        public void onStart() {
            calls.add("onStart");
        }

        @Override
        public void onResume() {
            calls.add("onResume");
        }

        @Override
        public void onPause() {
            calls.add("onPause");
        }

        @Override
        public void onStop() {
            calls.add("onStop");
        }

        @Override
        public void onRestart() {
            calls.add("onRestart");
        }

        @Override
        public void onDestroy() {
            calls.add("onDestroy");
        }

        @Override
        public void onDetachedFromWindow() {
            calls.add("onDetachedFromWindow");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            calls.add("onActivityResult " + requestCode);
        }

        @Override
        public boolean onBackPressed() {
            calls.add("onBackPressed");
            // Returning true consumes the back press.
            return consumeBack;
        }
    }

    /**
     * Records fragment callbacks into the same list as the activity mixin.
     */
    private class RecordingFragmentMixin extends FragmentMixin {
        boolean consumeBack;

        @Override
        public void onAttach(Activity activity) {
            calls.add("onAttach");
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            calls.add("onCreate");
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            calls.add("onActivityCreated");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            calls.add("onActivityResult " + requestCode);
        }

        @Override
        public void onDestroy() {
            calls.add("onDestroy");
        }

        @Override
        public void onDestroyView() {
            calls.add("onDestroyView");
        }

        @Override
        public void onDetach() {
            calls.add("onDetach");
        }

        @Override
        public View onCreateView(View root, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            calls.add("onCreateView");
            // Returning a non-null view is what makes onViewCreated follow and lets
            // getView().isShown() hold.
            return new View(inflater.getContext());
        }

        @Override
        public void onStart() {
            calls.add("onStart");
        }

        @Override
        public void onResume() {
            calls.add("onResume");
        }

        @Override
        public void onPause() {
            calls.add("onPause");
        }

        @Override
        public void onStop() {
            calls.add("onStop");
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            calls.add("onViewCreated");
        }

        @Override
        public boolean onBackPressed() {
            calls.add("onBackPressed");
            return consumeBack;
        }
    }
}
