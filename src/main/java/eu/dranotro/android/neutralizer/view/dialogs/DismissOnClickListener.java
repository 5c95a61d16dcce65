/*
 * Click listener that dismisses the dialog it belongs to, whichever button was pressed.
 */
package eu.dranotro.android.neutralizer.view.dialogs;

import android.content.DialogInterface;

public final class DismissOnClickListener implements
		DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
