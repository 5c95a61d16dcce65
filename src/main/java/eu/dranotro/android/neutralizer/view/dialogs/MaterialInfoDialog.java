package eu.dranotro.android.neutralizer.view.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import eu.dranotro.android.neutralizer.R;

/**
 * Single-button message dialog. It cannot be cancelled by touching outside.
 */
public class MaterialInfoDialog extends Dialog {

	public static final int BUTTON = DialogInterface.BUTTON_POSITIVE;

	private TextView titleView;
	private TextView textView;
	private Button button;
	private OnClickListener onClickListener;

	public MaterialInfoDialog(Context context) {
		super(context);
		initComponents();
	}

	private void initComponents() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_info);
		titleView = (TextView) findViewById(R.id.dialog_title);
		textView = (TextView) findViewById(R.id.dialog_text);
		button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != onClickListener) {
					// The dialog itself is passed, so the listener can dismiss it.
					onClickListener.onClick(MaterialInfoDialog.this, BUTTON);
				}
			}
		});
		// Back still cancels, but there is no cancel listener, so that case is never reported.
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Calls the button onClick callback.
	 * Available since api 15 (4.0.3).
	 */
	@TargetApi(15)
	public void callButtonOnClick() {
		button.callOnClick();
	}

	/**
	 * Allows to create a material info dialog
	 * and set its attributes.
	 */
	public static class Builder {

		private MaterialInfoDialog dialog;

		public Builder(Context context) {
			dialog = new MaterialInfoDialog(context);
		}

		/**
		 * Sets the title of the dialog.
		 *
		 * @param title the title
		 * @return the builder
		 */
		public Builder setTitle(CharSequence title) {
			dialog.titleView.setText(title);
			return this;
		}

		/**
		 * Sets the text message of the dialog.
		 *
		 * @param message the message to set
		 * @return the builder
		 */
		public Builder setMessage(CharSequence message) {
			dialog.textView.setText(message);
			return this;
		}

		/**
		 * Sets the label of the button.
		 *
		 * @param text the text to set
		 * @return the builder
		 */
		public Builder setButtonText(CharSequence text) {
			dialog.button.setText(text);
			return this;
		}

		/**
		 * Sets the button click listener.
		 *
		 * @param listener the listener to set
		 * @return the builder
		 */
		public Builder setButtonListener(DialogInterface.OnClickListener listener) {
			dialog.onClickListener = listener;
			return this;
		}

		/**
		 * Show the dialog.
		 *
		 * @return the dialog
		 */
		public MaterialInfoDialog show() {
			dialog.show();
			return dialog;
		}

	}

}
