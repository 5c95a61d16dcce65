package eu.dranotro.android.neutralizer.view.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.dranotro.android.neutralizer.R;

/**
 * Text input dialog. Update is enabled only while the text is non-empty.
 */
public class MaterialInputDialog extends Dialog {
	
	public static final int BUTTON_DISCARD = DialogInterface.BUTTON_NEGATIVE;
	public static final int BUTTON_UPDATE = DialogInterface.BUTTON_POSITIVE;
	
	private TextView labelView;
	private EditText editText;
	private Button updateButton;
	private Button discardButton;
	private OnClickListener onUpdateClickListener;
	private OnClickListener onDiscardClickListener;
	
	public MaterialInputDialog(Context context) {
		super(context);
		initComponents();
	}

	private void initComponents() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_input);
		labelView = (TextView) findViewById(R.id.dialog_input_label);
		editText = (EditText) findViewById(R.id.dialog_input_text);
		updateButton = (Button) findViewById(R.id.button_update);
		discardButton = (Button) findViewById(R.id.button_discard);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Empty
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty
			}
			@Override
			public void afterTextChanged(Editable s) {
				// This runs only on text changes, so a value set before show() also sets the
				// button state.
				updateButton.setEnabled(s.length() > 0);
			}
		});
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUpdateClick();
			}
		});
		discardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDiscardClick();
			}
		});
		// Outside touch or back is reported as Discard.
		setCanceledOnTouchOutside(true);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onDiscardClick();
			}
		});
	}

	private void onUpdateClick() {
		if (null != onUpdateClickListener) {
			onUpdateClickListener.onClick(this, BUTTON_UPDATE);
		}
	}

	private void onDiscardClick() {
		if (null != onDiscardClickListener) {
			onDiscardClickListener.onClick(this, BUTTON_DISCARD);
		}
	}
	
	/**
	 * Returns the input value.
	 *
	 * @return the input value
	 */
	public CharSequence getValue() {
		// Returns the live Editable, so the contents change with later edits.
		return editText.getText();
	}
	
	/**
	 * Sets the dialog input value.
	 * @param text value to set
	 */
	public void setValue(CharSequence text) {
		editText.setText(text);
	}

	/**
	 * Calls the button yes onClick callback.
	 * Available since api 15 (4.0.3)
	 */
	@TargetApi(15)
	public void callYesButtonOnClick() {
		// Triggers the update button.
		updateButton.callOnClick();
	}

	/**
	 * Calls the button no onClick callback.
	 * Available since api 15 (4.0.3).
	 */
	@TargetApi(15)
	public void callNoButtonOnClick() {
		// Triggers the discard button.
		discardButton.callOnClick();
	}
	
	/**
	 * Allows to create a material input dialog
	 * and set its attributes.
	 */
	public static class Builder {

		private MaterialInputDialog dialog;

		public Builder(Context context) {
			this.dialog = new MaterialInputDialog(context);
		}

		/**
		 * Sets the label/title of the dialog.
		 *
		 * @param label the label
		 * @return the builder
		 */
		public Builder setLabel(CharSequence label) {
			dialog.labelView.setText(label);
			return this;
		}

		/**
		 * Sets the text value of the dialog.
		 *
		 * @param text text to set
		 * @return the builder
		 */
		public Builder setValue(CharSequence text) {
			dialog.editText.setText(text);
			return this;
		}

		/**
		 * Sets the update button click listener.
		 *
		 * @param listener the listener to set
		 * @return the builder
		 */
		public Builder setUpdateButtonListener(DialogInterface.OnClickListener listener) {
			dialog.onUpdateClickListener = listener;
			return this;
		}

		/**
		 * Sets the discard button click listener.
		 *
		 * @param listener listener to set
		 * @return the builder
		 */
		public Builder setDiscardButtonListener(
				DialogInterface.OnClickListener listener) {
			dialog.onDiscardClickListener = listener;
			return this;
		}

		/**
		 * Show the dialog.
		 *
		 * @return the dialog
		 */
		public MaterialInputDialog show() {
			// Puts the cursor at the end of the preset value. An empty value gives position 0.
			dialog.editText.setSelection(dialog.getValue().length());
			// Asks for the keyboard to open as soon as the dialog appears.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.show();
			return dialog;
		}

	}
}
