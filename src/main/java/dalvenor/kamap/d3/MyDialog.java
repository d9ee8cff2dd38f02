/*
 * Wraps a non-cancelable info AlertDialog built at construction, so only Hide closes it. Show and
 * Hide post to the UI thread and so may be called from any thread, but the context must be an
 * Activity for the cast.
 */
package dalvenor.kamap.d3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Simple AlertDialog Wrapper
 */
public class MyDialog {

	AlertDialog dialog; 
	Context context;

    public MyDialog(Context context, String title) {
		this.context = context;
		dialog= new AlertDialog.Builder(context).create();
		dialog.setTitle(title);
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setCancelable(false);
	}

	public void Hide() {
		((Activity)context).runOnUiThread(
			new Runnable() {
				public void run() {
					dialog.cancel();
				}
		});
	}	

	public void Show() {
		((Activity)context).runOnUiThread(
			new Runnable() {
				public void run() {
					dialog.show();
				}
		});
	}	
}
