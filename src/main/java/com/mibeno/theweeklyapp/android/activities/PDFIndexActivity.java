/*
 * Launcher screen that puts the issue-grid fragment in its container, opens one dialog per menu
 * item, and shows job errors as toasts or dialogs. An ErrorController built in onCreate gets
 * JobMaster events only between onResume and onPause. It calls back into this activity through the
 * MessageOutlet methods. forceReload swaps in a fresh grid fragment and rebuilds the options menu.
 */
package com.mibeno.theweeklyapp.android.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.dialog.AboutDialog;
import com.mibeno.theweeklyapp.android.dialog.ContactDialog;
import com.mibeno.theweeklyapp.android.dialog.FavoriteListDialog;
import com.mibeno.theweeklyapp.android.dialog.HowtoDialog;
import com.mibeno.theweeklyapp.android.dialog.SettingsDialog;
import com.mibeno.theweeklyapp.android.fragments.PDFIndexFragment;

/**
 * The launcher: hosts the issue grid, shows job errors and opens the dialogs of the menu. The dialogs track
 * their analytics state themselves.
 */
public class PDFIndexActivity extends CustomActionBarActivity implements ErrorController.MessageOutlet
{
    private ErrorController errorController;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_fragment);
        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack two grids in the container.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, new PDFIndexFragment())
                    .commit();
        }

        // A new controller is made on every onCreate, so its outlet is this activity instance and
        // never an earlier one.
        errorController = new ErrorController();
        errorController.setOutlet(this);
    }

    @Override
    protected boolean shouldShowBackButton()
    {
        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Paired with the removal in onPause, so job errors reach this screen only while it is in
        // the foreground.
        JobMaster.getInstance().addListener(errorController);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        JobMaster.getInstance().removeListener(errorController);
    }

    /**
     * Called by the settings dialog after a language change: a new grid and menu show the new locale.
     */
    public void forceReload()
    {
        // Unlike the add in onCreate, replace drops the old grid, so only one grid stays in the
        // container.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new PDFIndexFragment())
                .commit();
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_index, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        DialogFragment dialog;

        switch (item.getItemId())
        {
            case R.id.menu_favorites:
                dialog = new FavoriteListDialog();
                break;
            case R.id.menu_settings:
                dialog = new SettingsDialog();
                break;
            case R.id.menu_contact:
                dialog = new ContactDialog();
                break;
            case R.id.menu_about:
                dialog = new AboutDialog();
                break;
            case R.id.menu_howto:
                dialog = new HowtoDialog();
                break;
            default:
                // Items not listed here go to the base class, and its result is returned.
                return super.onOptionsItemSelected(item);
        }

        // Every menu dialog is shown under the same tag, "menu".
        dialog.show(getSupportFragmentManager(), "menu");
        return true;
    }

    @Override
    public void showToast(int resId)
    {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showDialog(DialogFragment dialog)
    {
        // ErrorController reuses one dialog: several errors in a row must not add it twice.
        if (!dialog.isAdded())
        {
            FragmentManager manager = getSupportFragmentManager();
            dialog.show(manager, "error");
            // Runs the show transaction at once, so isAdded() is already true when the next error
            // arrives instead of only after the queued commit.
            manager.executePendingTransactions();
        }
    }
}
