/*
 * Base for the app's framed dialogs. It inflates the subclass layout and binds a title view and a
 * close button. On API 11 and later it caps the window height on every layout pass. Subclasses
 * supply the layout and title through two abstract getters. The title can be changed later as a
 * string or a resource id, and the view shows it once it exists.
 */
package com.mibeno.theweeklyapp.android.dialog;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mibeno.theweeklyapp.android.R;

public abstract class BaseDialogFragment extends DialogFragment {
    private TextView title;
    private int titleID;
    /**
     * If set, this overrides titleID. The two setTitle methods keep only one of them active.
     */
    private String titleString;

    private int layoutID;

    private static final int MAX_DIALOG_HEIGHT_DP = 600;

    /**
     * The abstract getters run while the superclass is being constructed, before any subclass
     * fields are initialised, so overrides must return constants.
     */
    public BaseDialogFragment() {
        setTitle(getTitleID());
        setLayoutID(getLayoutID());
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.LargeDialog);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Resizing the window when the keyboard appears triggers layout changes, which re-run the
        // height check below.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final ViewGroup root = (ViewGroup) inflater.inflate(layoutID, container);

        // View.OnLayoutChangeListener only exists from API 11 (Honeycomb), so older devices keep
        // the default dialog size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            initSize(root);
        }

        title = (TextView) root.findViewById(R.id.dialog_title);
        // Applies any title set before the view existed; until now updateTitle had no view to
        // write to.
        updateTitle();
        root.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return root;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initSize(final ViewGroup root) {
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                setMaxHeightIfNeeded(root);
            }
        });
    }

    protected void setMaxHeightIfNeeded(ViewGroup root) {
            Rect rect = new Rect();
            // The listener can fire after the dialog is gone, so a missing dialog skips the
            // resize.
            if (getDialog() != null) {
                Window window = getDialog().getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rect);

                // Converts the dp cap to pixels. At density 2.0 the cap is 1200px. A visible frame
                // 1000px high keeps WRAP_CONTENT, while an 1800px frame fixes the height at
                // 1200px.
                int maxHeightInPixels = (int) (MAX_DIALOG_HEIGHT_DP * getResources().getDisplayMetrics().density);
                int heightPixels = rect.bottom - rect.top;
                if (heightPixels < maxHeightInPixels) {
                    window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, maxHeightInPixels);
                }
            }
    }

    public void setTitle(String titleString) {
        this.titleString = titleString;
        this.titleID = 0;

        updateTitle();
    }

    private void updateTitle() {
        if (this.title != null) {
            if (titleString != null) {
                title.setText(titleString);
            } else {
                // With no string set, the resource id is used; setText with an int looks up a
                // string resource.
                title.setText(titleID);
            }
        }
    }

    public void setTitle(int titleID) {
        this.titleString = null;
        this.titleID = titleID;

        updateTitle();
    }

    public void setLayoutID(int layoutID) {
        this.layoutID = layoutID;
    }

    protected abstract int getLayoutID();
    protected abstract int getTitleID();

}
