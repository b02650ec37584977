package ch.ixvano.data.resultHandler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * This handler is a base class. It will be called if a {@link JsonResult} has a status different than 0.
 * In this case it shows the user message from {@link JsonResult} as an alert, using the user message title
 * as the alert title. The "Ok" button dismisses the alert.
 * If there is no user message, or if onError is called, the getDefaultTitle() and getDefaultMessage()
 * methods provide the title and message of the alert.
 * 
 * 
 */
public abstract class SimpleAlertJsonResultHandler extends JsonResultHandler {
	public Context context;

	public SimpleAlertJsonResultHandler(Context context) {
		this.context = context;
	}

	@Override
	public void onErrorResult(JsonResult result) {
		String message = result.getUserMessageText();
		String title = result.getUserMessageTitle();
		if (message != null && message.length() > 0) {
			this.showMessage(title, message);
		} else {
			this.showUnknownErrorMessage();
		}
	}

	@Override
	public void onCancelled() {
		// nothing to do
	}

	@Override
	public void onError(Error error) {
		this.showUnknownErrorMessage();
		error.printStackTrace();
    }

	protected abstract String getDefaultTitle();
	protected abstract String getDefaultMessage();

	protected AlertDialog showMessage(String title, String message) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder = this.createDialog(title, message);
		if (builder != null) {
			dialog = builder.show();
		}
		return dialog;
	}

	protected AlertDialog.Builder createDialog(String title, String message) {
		AlertDialog.Builder builder = null;
		if (this.context != null) {
			builder = new AlertDialog.Builder(this.context).setMessage(message)
					.setTitle(title).setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
		}
		return builder;
	}

	protected AlertDialog showUnknownErrorMessage() {
		return this.showMessage(this.getDefaultTitle(), this.getDefaultMessage());
	}

}
