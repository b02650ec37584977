/*
 * Contact form dialog that checks names, email and message against regex rules and sends the form
 * through JobMaster. It gets the outcome back through the job listener callbacks. Each field hides
 * its warning while it is edited and checks itself when it loses focus. Submit checks all fields
 * at once and shows one general warning. On success the form is cleared, a thank-you alert appears
 * and the dialog closes; on failure an error alert appears and the input is kept.
 */
package com.mibeno.theweeklyapp.android.dialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mibeno.theweeklyapp.analytics.FifaAnalytics;
import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.data.job.JobBase;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.model.Contact;
import com.mibeno.theweeklyapp.android.model.ContactSecretBuilder;

public class ContactDialog extends BaseDialogFragment implements View.OnClickListener, JobBase.JobListener {

    private static final String VALIDATION_EMAIL = "[A-Za-z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,10}";
    private static final String VALIDATION_NAME = ".+";
    /**
     * The (?is) flags make the match case-insensitive and let "." also match newlines, so a
     * multi-line message passes as long as it is not empty. A name under ".+" fails if it holds a
     * line break.
     */
    private static final String VALIDATION_MESSAGE = "(?is).+";
    private String messageTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FifaAnalytics.trackContact();
        View root = super.onCreateView(inflater, container, savedInstanceState);

        root.findViewById(R.id.dialog_reset).setOnClickListener(this);
        root.findViewById(R.id.dialog_submit).setOnClickListener(this);

        addTextValidation(root, R.id.contact_firstname, R.id.contact_warning_firstname, VALIDATION_NAME);
        addTextValidation(root, R.id.contact_lastname, R.id.contact_warning_lastname, VALIDATION_NAME);
        addTextValidation(root, R.id.contact_email1, R.id.contact_warning_email1, VALIDATION_EMAIL);
        addTextValidation(root, R.id.contact_email2, R.id.contact_warning_email2, R.id.contact_email1);
        addTextValidation(root, R.id.contact_message, R.id.contact_warning_message, VALIDATION_MESSAGE);

        // Only takes effect if setMessageTitle was called before the view is created.
        if(messageTitle != null) {
            TextView tv = (TextView) root.findViewById(R.id.message_title);
            tv.setText(messageTitle);
        }

        return root;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    private void addTextValidation(View root, int editId, final int warningId, int sameAsEditId) {
        addTextValidation(root, editId, warningId, null, sameAsEditId);
    }

    private void addTextValidation(View root, int editId, final int warningId, String pattern) {
        addTextValidation(root, editId, warningId, pattern, 0);
    }

    private void addTextValidation(View root, int editId, final int warningId, final String pattern, final int sameAsEditId) {
        final EditText editText = (EditText) root.findViewById(editId);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            // Any edit, including the clearing done by resetDialog, hides this field's warning
            // until it loses focus again.
            @Override
            public void afterTextChanged(Editable s) {
                final View warning = getView().findViewById(warningId);
                warning.setVisibility(View.INVISIBLE);
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkValidity(editText, warningId, pattern, sameAsEditId);
                }
            }
        });


    }

    private void checkValidity(EditText editText, int warningId, String pattern, int sameAsEditId) {
        final boolean valid = isValid(editText, pattern, sameAsEditId);

        final View warning = getView().findViewById(warningId);
        warning.setVisibility(valid ? View.INVISIBLE : View.VISIBLE);
    }

    private boolean isValid(EditText editText, String pattern, int sameAsEditId) {
        boolean valid = true;
        String editTextValue = editText.getText().toString();
        if (pattern != null) {
            valid &= editTextValue.matches(pattern);
        }

        // A field tied to another one is valid only if that field is non-empty and equal to it.
        // Two empty email fields therefore fail.
        if (sameAsEditId != 0) {
            String sameAsText = ((EditText)getView().findViewById(sameAsEditId)).getText().toString();
            valid &= !sameAsText.equals("");
            valid &= editTextValue.equals(sameAsText);
        }
        return valid;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.dialog_reset:
            resetDialog();
            return;
        case R.id.dialog_submit:
            if (validate()) {
                submit();
            } else {
                // Whichever field validate focused, focus ends up on the first name field.
                final EditText editText = (EditText) getView().findViewById(R.id.contact_firstname);
                editText.requestFocus();
            }
            return;

        default:
            // Only the reset and submit buttons register this listener, so any other id is not
            // expected here.
            throw new IllegalArgumentException();
        }
    }

    private void submit() {
        Contact contact = new Contact(getActivity());
        contact.setFirstname(((EditText)getView().findViewById(R.id.contact_firstname)).getText().toString());
        contact.setLastname(((EditText)getView().findViewById(R.id.contact_lastname)).getText().toString());
        contact.setEmail(((EditText)getView().findViewById(R.id.contact_email1)).getText().toString());
        contact.setMessage(((EditText)getView().findViewById(R.id.contact_message)).getText().toString());
        // The secret is set last, after the builder has been given the contact with all its fields
        // filled.
        contact.setSecret(ContactSecretBuilder.build(getActivity(), contact));

        // This dialog is the job's listener; the result comes back through onJobSuccess or
        // onJobFailed.
        JobMaster.getInstance().submitContact(contact, this);
    }

    private boolean validate() {
        boolean valid = true;
        // &= does not short-circuit, so every field is checked. Each invalid field takes focus in
        // turn, so the last invalid one in this order holds focus. The per-field warnings are not
        // changed here; only the general warning is.
        valid &= validate(R.id.contact_email2, R.id.contact_email1, null);
        valid &= validate(R.id.contact_email1, 0, VALIDATION_EMAIL);
        valid &= validate(R.id.contact_lastname, 0, VALIDATION_NAME);
        valid &= validate(R.id.contact_firstname, 0, VALIDATION_NAME);
        valid &= validate(R.id.contact_message, 0, VALIDATION_MESSAGE);

        final View warning = getView().findViewById(R.id.contact_warning);
        warning.setVisibility(valid ? View.GONE : View.VISIBLE);

        return valid;
    }

    private boolean validate(int editId, int sameAsEditId, String pattern) {
        EditText editText = (EditText) getView().findViewById(editId);
        boolean valid = isValid(editText, pattern, sameAsEditId);

        if (!valid){
            editText.requestFocus();
        }

        return valid;
    }

    private void resetDialog() {
        reset(R.id.contact_firstname);
        reset(R.id.contact_message);
        reset(R.id.contact_lastname);
        reset(R.id.contact_email1);
        reset(R.id.contact_email2);
    }

    private void reset(int resId) {
        EditText editText = (EditText) getView().findViewById(resId);
        editText.setText("");
    }
    @Override
    public void onJobError(JobBase job, Exception pE) {
    }
    @Override
    public void onJobProgress(JobBase job, long pCurrentProgress, long pTotal) {

    }
    @Override
    public void onJobComplete(JobBase job) {
    }
    @Override
    public void onJobCancelled(JobBase job) {
    }
    @Override
    public void onJobSuccess(JobBase job) {
        if (!isAdded()) {
            return; // the dialog was closed while the form was sent
        }
        // Clearing first also hides the per-field warnings through their text watchers. The alert
        // is built on the activity, so it stays visible after this dialog is dismissed.
        resetDialog();
        showSuccessMessage();

        getDialog().dismiss();
    }

    private void showSuccessMessage() {
        String messageString = getResources().getString(R.string.contact_form_thanks);
        showMessageDialog(messageString);
    }

    private void showMessageDialog(String messageString) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageString);
        // A null listener means the OK button only closes the alert.
        builder.setPositiveButton(R.string.ok, null);
        final AlertDialog dialog = builder.create();

        dialog.show();
    }

    private void showErrorMessage() {
        String messageString = getResources().getString(R.string.contact_form_error);
        showMessageDialog(messageString);
    }

    @Override
    public void onJobFailed(JobBase Job) {
        if (isAdded()) {
            showErrorMessage();
        }
    }

    @Override
    protected int getTitleID() {
        return R.string.contact_form_title;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.dialog_contact;
    }

}
