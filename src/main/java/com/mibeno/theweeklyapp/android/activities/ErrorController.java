/*
 * Receives job callbacks and turns failures into a message for the user; the other callbacks do
 * nothing. onJobError picks a string resource by job type and, for issue jobs, by how far the
 * entry got. It shows the message as a modal dialog for user-initiated jobs or when the index is
 * empty, and as a toast otherwise. setOutlet must be called before the first error, since
 * onJobError dereferences the reference it stores.
 */
package com.mibeno.theweeklyapp.android.activities;

import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.data.job.ContactJob;
import com.mibeno.theweeklyapp.android.data.job.IndexJob;
import com.mibeno.theweeklyapp.android.data.job.IssueJob;
import com.mibeno.theweeklyapp.android.data.job.JobBase;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.dialog.MessageDialog;
import com.mibeno.theweeklyapp.android.model.IndexEntry;

import java.lang.ref.WeakReference;

/**
 * Controller for displaying errors to the user.
 */
public class ErrorController implements JobBase.JobListener
{
    interface MessageOutlet
    {
        void showToast(int resId);

        void showDialog(DialogFragment dialog);
    }

    private MessageDialog dialog;
    /**
     * Held weakly so this controller does not keep the outlet alive; once the outlet is collected,
     * errors are only logged.
     */
    private WeakReference<MessageOutlet> outlet;

    private int getStringForError(JobBase job, Exception error)
    {
        // Default kept by index jobs and by issue jobs whose issue already exists.
        int stringId = R.string.failed_to_load_issues;

        if (job instanceof ContactJob)
        {
            stringId = R.string.failed_to_send_message;
        }
        else if (job instanceof IndexJob)
        {
            // keeps failed_to_load_issues
        }
        else if (job instanceof IssueJob)
        {
            IssueJob issueJob = (IssueJob) job;
            IndexEntry entry = issueJob.getEntry();

            // With no issue yet, a ready preview gives download_interrupted; otherwise the result
            // is download_failed.
            if (entry.getIssue() == null)
            {
                stringId = entry.isPreviewReady() ? R.string.download_interrupted : R.string.download_failed;
            }
        }
        else
        {
            // Unknown error
            stringId = R.string.unknown_error_during_issue_update;
        }

        return stringId;
    }

    /**
     * In some cases we always want to show a modal dialog (like if there is no internet and we don't have any issues
     * yet).
     */
    private boolean alwaysShowDialog(JobBase job, Exception error)
    {
        // True when the job master's index has no entries, whatever the job or error.
        return JobMaster.getInstance().getIndex().isEmpty();
    }

    @Override
    public void onJobError(JobBase job, Exception error)
    {
        int stringId = getStringForError(job, error);
        MessageOutlet outletInstance = outlet.get();

        if (outletInstance != null)
        {
            /*
             * Only show modal dialogs for jobs which were executed by the user in response to his interaction. Other
             * jobs show their error as a toast.
             */
            if (job.isUserInitiated() || alwaysShowDialog(job, error))
            {
                // One dialog instance is made lazily and reused; its title and message are reset
                // on every error before it is shown again.
                if (dialog == null)
                {
                    dialog = new MessageDialog();
                }

                dialog.setTitle(R.string.error_title);
                dialog.setMessage(stringId);

                outletInstance.showDialog(dialog);
            }
            else
            {
                outletInstance.showToast(stringId);
            }
        }
        else
        {
            Log.e("ERROR", "No error outlet for error");
        }
    }

    @Override
    public void onJobProgress(JobBase job, long progress, long total)
    {
    }

    @Override
    public void onJobComplete(JobBase job)
    {
    }

    public void setOutlet(MessageOutlet outlet)
    {
        this.outlet = new WeakReference<ErrorController.MessageOutlet>(outlet);
    }

    @Override
    public void onJobCancelled(JobBase jobBase)
    {
    }

    @Override
    public void onJobSuccess(JobBase jobBase)
    {
    }

    @Override
    public void onJobFailed(JobBase jobBase)
    {
    }
}
