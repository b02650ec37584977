/*
 * Dialog that shows one message, given either as a string or as a string resource id; whichever
 * setter ran last wins. A message set before the view exists is kept in the fields and applied
 * when onCreateView calls updateMessage.
 */
package com.mibeno.theweeklyapp.android.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibeno.theweeklyapp.android.R;

public class MessageDialog extends BaseDialogFragment {

	private TextView content;
	private int messageID;
	private String messageString;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View root = super.onCreateView(inflater, container, savedInstanceState);
		
		content = (TextView) root.findViewById(R.id.error_content);
		updateMessage();

		return root;
	}

    public void setMessage(String message){
    	 // Zeroing the id keeps a stale resource from showing if the string is later cleared.
    	 messageID = 0;
    	 messageString = message;
    	 updateMessage();
    }

	private void updateMessage() {
		// content is null until onCreateView runs, so early calls only store the values.
		if(content != null){
    	 if(messageString != null){
				content.setText(messageString);
			}
			else if (messageID != 0){
				content.setText(messageID);
			}
		}
	}

	protected int getTitleID(){ 
		return R.string.error_title; 
	}    
	 
	protected int getLayoutID(){ 
		return R.layout.dialog_error; 
	}
	
	public void setMessage(int stringId){
		messageID = stringId;
		messageString = null;
		updateMessage();
	}
}
