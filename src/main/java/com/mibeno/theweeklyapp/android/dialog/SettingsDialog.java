/*
 * Settings dialog for the content language and for whether to delete issues. On view creation it
 * collects the language radio buttons, checks the one whose tag equals the application's index
 * locale and attaches click handlers. The checkbox mirrors a boolean in the "Main" shared
 * preferences. A language click dismisses the dialog, passes the tag to the application and sets
 * langChange. onDismiss then reloads the hosting index activity and starts an index update.
 */
package com.mibeno.theweeklyapp.android.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mibeno.theweeklyapp.analytics.FifaAnalytics;
import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.activities.PDFIndexActivity;
import com.mibeno.theweeklyapp.android.application.FifaApplication;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SettingsDialog extends BaseDialogFragment {

    /**
     * Preference key, public so other code can read the same setting.
     */
    public static final String DELETE_ISSUES = "deleteIssues";

    /**
     * Set by any language click and read in onDismiss; once true it stays true for this instance.
     */
    public boolean langChange;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FifaAnalytics.trackSettings();
        View root = super.onCreateView(inflater, container, savedInstanceState);

        ArrayList<RadioButton> languageButtons = getLanguageButtons(root);
        updateLanguageButtonsWithLocale(languageButtons);
        listenToLanguageButtons(languageButtons);

        setupDeleteIssuesButton(root);

        return root;
    }

    private void setupDeleteIssuesButton(View root) {
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Main", Context.MODE_PRIVATE);
        CheckBox deleteIssues = (CheckBox)root.findViewById(R.id.delete_issues);
        // Defaults to unchecked when the key has never been stored.
        deleteIssues.setChecked(sharedPreferences.getBoolean(DELETE_ISSUES, false));

        deleteIssues.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               SharedPreferences.Editor editor = sharedPreferences.edit();
               editor.putBoolean(DELETE_ISSUES, isChecked);
               // commit writes synchronously on every toggle.
               editor.commit();
           }
       });
    }

    private void listenToLanguageButtons(ArrayList<RadioButton> languageButtons) {
        for(RadioButton radioButton : languageButtons) {
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Button tags hold language codes. For "pt", if the current time is before a
                    // parsed release date, an alert is shown and the dialog closes only when OK is
                    // tapped; otherwise, and for all other tags, it closes at once.
                    if (((String)v.getTag()).equals("pt")){
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date now = new Date();
                        Date releaseDate = null;
                        try {
                            releaseDate = sdf.parse("2014-07-25");
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if(now.before(releaseDate)){
                            AlertDialog.Builder ptAlert = new AlertDialog.Builder(getActivity());
                            ptAlert.setMessage(R.string.pt_first_alert);
                            ptAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dismiss();
                                }
                            });
                            ptAlert.create().show();
                        } else {
                            dismiss();
                        }
                    }
                    else{
                        dismiss();
                    }
                    // This runs whichever branch was taken, so on the alert path the language is
                    // already switched and langChange set before the user confirms.
                    FifaApplication app = (FifaApplication) getActivity().getApplication();
                    app.userChangeLocaleLanguage((String)v.getTag());
                    langChange = true;
                }
            });
        }
    }

    private void updateLanguageButtonsWithLocale(ArrayList<RadioButton> languageButtons) {
        FifaApplication app = (FifaApplication) getActivity().getApplication();
        String lang = app.getIndexLocale();

        for(RadioButton radioButton : languageButtons) {
            // If no tag matches the locale, no button is checked; only the first match is checked.
            if(lang.equals(radioButton.getTag())) {
                radioButton.setChecked(true);
                break;
            }
        }
    }

    private ArrayList<RadioButton> getLanguageButtons(View root) {
        ArrayList<RadioButton> languageButtons = new ArrayList<RadioButton>();
        RadioGroup radioGroup = (RadioGroup)root.findViewById(R.id.language_radiogroup);

        // Every child of the group must be a RadioButton, or the cast throws.
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            languageButtons.add((RadioButton) radioGroup.getChildAt(i));
        }

        return languageButtons;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	super.onDismiss(dialog);
    	// Nothing is reloaded unless a language was clicked in this dialog.
    	if(langChange){
    		// The cast requires the host to be a PDFIndexActivity. After detachment getActivity
    		// returns null, so the reload is skipped while the index update below still starts.
    		PDFIndexActivity activity = (PDFIndexActivity) getActivity();
            if (activity!=null) {
                activity.forceReload();
            }
    		JobMaster.getInstance().loadAndStartIndexUpdate(true);
    	}
    }

    protected int getTitleID(){
        return R.string.settings_title;
    }

    protected int getLayoutID(){
        return R.layout.dialog_settings;
    }
}
