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
 * Two-button confirmation dialog. The views exist from construction, so the Builder can set text
 * before show().
 */
public class MaterialConfirmDialog extends Dialog {

	/**
	 * The DialogInterface button values, so shared listeners can tell the buttons apart.
	 */
	public static final int BUTTON_NO = DialogInterface.BUTTON_NEGATIVE;
	public static final int BUTTON_YES = DialogInterface.BUTTON_POSITIVE;

	private TextView titleView;
	private TextView textView;
	private Button yesButton;
	private Button noButton;
	private OnClickListener onYesClickListener;
	private OnClickListener onNoClickListener;

	public MaterialConfirmDialog(Context context) {
		super(context);
		initComponents();
	}

	private void initComponents() {
		// Must run before setContentView, or requestWindowFeature fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirmation);
		titleView = (TextView) findViewById(R.id.dialog_title);
		textView = (TextView) findViewById(R.id.dialog_text);
		yesButton = (Button) findViewById(R.id.button_yes);
		noButton = (Button) findViewById(R.id.button_no);
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onYesClick();
			}
		});
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNoClick();
			}
		});
		// Touching outside or pressing back cancels the dialog, and cancelling is reported like a
		// No click.
		setCanceledOnTouchOutside(true);
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onNoClick();
			}
		});
	}

	private void onYesClick() {
		// A listener is optional. With none set, clicks do nothing and the dialog is not dismissed
		// here.
		if (null != onYesClickListener) {
			onYesClickListener.onClick(this, BUTTON_YES);
		}
	}

	private void onNoClick() {
		if (null != onNoClickListener) {
			onNoClickListener.onClick(this, BUTTON_NO);
		}
	}

	/**
	 * Calls the button yes onClick callback.
	 * Available since api 15 (4.0.3)
	 */
	@TargetApi(15)
	public void callYesButtonOnClick() {
		// callOnClick runs the same listener as a real tap, without the tap effects.
		yesButton.callOnClick();
	}

	/**
	 * Calls the button no onClick callback.
	 * Available since api 15 (4.0.3).
	 */
	@TargetApi(15)
	public void callNoButtonOnClick() {
		noButton.callOnClick();
	}

	/**
	 * Allows to create a material confirmation dialog
	 * and set its attributes.
	 */
	public static class Builder {

		private MaterialConfirmDialog dialog;

		public Builder(Context context) {
			this.dialog = new MaterialConfirmDialog(context);
		}

		/**
		 * Sets the title of the dialog.
		 *
		 * @param title the title
		 * @return the builder
		 */
		public Builder setTitle(CharSequence title) {
			// Fields are filled in initComponents, so the builder can change them before the
			// dialog is shown.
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
		 * Sets the label of the yes button.
		 *
		 * @param text the text to set
		 * @return the builder
		 */
		public Builder setYesButtonText(CharSequence text) {
			dialog.yesButton.setText(text);
			return this;
		}

		/**
		 * Sets the Yes button click listener.
		 *
		 * @param listener the listener to set
		 * @return the builder
		 */
		public Builder setYesButtonListener(
				DialogInterface.OnClickListener listener) {
			dialog.onYesClickListener = listener;
			return this;
		}

		/**
		 * Sets the No button text.
		 *
		 * @param text the text
		 * @return the builder
		 */
		public Builder setNoButtonText(CharSequence text) {
			dialog.noButton.setText(text);
			return this;
		}

		/**
		 * Sets the No button click listener.
		 *
		 * @param listener listener to set
		 * @return the builder
		 */
		public Builder setNoButtonListener(
				DialogInterface.OnClickListener listener) {
			dialog.onNoClickListener = listener;
			return this;
		}

		/**
		 * Show the dialog.
		 *
		 * @return the dialog
		 */
		public MaterialConfirmDialog show() {
			dialog.show();
			return dialog;
		}

	}

}
