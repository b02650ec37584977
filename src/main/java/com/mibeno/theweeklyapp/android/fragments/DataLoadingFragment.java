/*
 * Base for fragments that load data in background tasks. Subclasses register their AsyncTasks so
 * that all of them are cancelled when the fragment stops. Subclasses also bracket each load with
 * onLoadStart and onLoadComplete. The isLoading flag is shared between those two calls and a
 * delayed callback. As a result, the subclass's indicator appears only if a load is still flagged
 * as running once the configured delay has passed.
 */
package com.mibeno.theweeklyapp.android.fragments;

import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.mibeno.theweeklyapp.android.application.Constants;

import java.util.ArrayList;
import java.util.List;

public abstract class DataLoadingFragment extends Fragment
{
    protected boolean isLoading = false;
    private List<AsyncTask<?, ?, ?>> cancelableTasks = new ArrayList<AsyncTask<?, ?, ?>>();

    public void addCancelableTask(AsyncTask<?, ?, ?> task)
    {
        cancelableTasks.add(task);
    }

    public void cancelTasks()
    {
        // Cancels with interruption allowed and skips null entries, then forgets every task so a
        // later stop does not cancel them again.
        for (AsyncTask<?, ?, ?> task : cancelableTasks)
        {
            if (task != null)
            {
                task.cancel(true);
            }
        }
        cancelableTasks.clear();
    }

    protected void onLoadStart()
    {
        onLoadStart(true);
    }

    protected void onLoadStart(boolean delayed)
    {
        isLoading = true;
        if (delayed)
        {
            showDelayedLoadingIndicator();
        }
        else
        {
            showLoadingIndicator();
        }
    }

    private void showDelayedLoadingIndicator()
    {
        // A Handler created with no arguments binds to the calling thread's looper, so onLoadStart
        // must run on a looper thread, normally the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The flag is read only when the delay expires, so onLoadComplete before then
                // suppresses the indicator.
                if (isLoading)
                {
                    showLoadingIndicator();
                }
            }
        }, Constants.LOADING_INDICATOR_DELAY);
    }

    protected void onLoadComplete()
    {
        // Hides unconditionally, even if the delayed indicator was never shown.
        hideLoadingIndicator();
        isLoading = false;
    }

    @Override
    public void onStop()
    {
        cancelTasks();
        super.onStop();
    }

    protected abstract void hideLoadingIndicator();

    protected abstract void showLoadingIndicator();

}
