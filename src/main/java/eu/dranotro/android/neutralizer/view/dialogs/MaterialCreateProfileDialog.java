package eu.dranotro.android.neutralizer.view.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import eu.dranotro.android.neutralizer.R;
import eu.dranotro.android.neutralizer.model.Profile;
import eu.dranotro.android.neutralizer.model.Profile.Output;
import eu.dranotro.android.neutralizer.view.ProfileIcon;
import eu.dranotro.android.neutralizer.view.dialogs.MaterialIconDialog.OnResponseListener;

/**
 * Dialog that builds a Profile from a name and an icon. OK stays enabled only while the name is
 * non-empty.
 */
public class MaterialCreateProfileDialog extends Dialog {
	
	public static final int BUTTON_CANCEL = DialogInterface.BUTTON_NEGATIVE;
	public static final int BUTTON_OK = DialogInterface.BUTTON_POSITIVE;
	
	private ImageButton iconButton;
	private EditText nameText;
	private Button okButton;
	private Button cancelButton;
	private OnClickListener onOKClickListener;
	private OnClickListener onCancelClickListener;
	/**
	 * Starts as an empty profile. setOutput fills in the output, the name and the icon.
	 */
	private Profile profile = new Profile(new SparseArray<>());
	
	public MaterialCreateProfileDialog(Context context) {
		super(context);
		initComponents();
	}

	private void initComponents() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_create_profile);
		iconButton = (ImageButton) findViewById(R.id.profile_image);
		nameText = (EditText) findViewById(R.id.profile_name);
		okButton = (Button) findViewById(R.id.button_ok);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		iconButton.setColorFilter(new PorterDuffColorFilter(getContext().getResources().getColor(
				R.color.dialog_image_button_icon), PorterDuff.Mode.SRC_ATOP));
		
		nameText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { // empty 
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { // empty
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Enabled only when the name field is non-empty. This fires only after text
				// changes, so the starting state comes from the layout.
				okButton.setEnabled(s.length() > 0);
			}
		});
		
		iconButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new MaterialIconDialog(getContext(), ProfileIcon.getResIds())
				.setOnResponseListener(new OnResponseListener() {
					@Override
					public void onResponse(int response) {
						// A cancelled picker sends RESPONSE_NONE and keeps the current icon.
						if (MaterialIconDialog.RESPONSE_NONE != response) {
							// The response is an index into ProfileIcon.getResIds(), and it is
							// stored as the profile's image index.
							profile.setImageIndex(response);
							iconButton.setImageResource(ProfileIcon.getResId(response));
						}
					}
				})
				.show();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onOKClick();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCancelClick();
			}
		});
		// Cancelling from outside or with back is reported as a Cancel click.
		setCanceledOnTouchOutside(true);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onCancelClick();
			}
		});
	}
	
	private void onOKClick() {
		// Neither listener dismisses the dialog, so the caller has to.
		if (null != onOKClickListener) {
			onOKClickListener.onClick(this, BUTTON_OK);
		}
	}
	
	private void onCancelClick() {
		if (null != onCancelClickListener) {
			onCancelClickListener.onClick(this, BUTTON_CANCEL);
		}
	}
	
	private void setOutput(Output output) {
		profile.setOutput(output);
		// Sets the text field, which also fires the watcher and enables OK if the name is
		// non-empty.
		profile.setOutputName(output.getOutputName());
		nameText.setText(generateProfileName(output));
		setIcon(output);
	}
	
	private String generateProfileName(Output output) {
		String profileName;
		switch (output) {
		case SPEAKER:
			profileName = getContext().getResources().getString(R.string.profile_speaker);
			break;
		case EARPHONES:
			profileName = getContext().getResources().getString(R.string.profile_earphones);
			break;
		case BLUETOOTH:
			// A Bluetooth profile is named after the device output name rather than a fixed
			// string.
			profileName = output.getOutputName();
			break;
		default:
			// Other outputs start with an empty name, which leaves OK disabled until the user
			// types one.
			profileName = "";
			break;
		}
		return profileName;
	}
	
	private void setIcon(Output output) {
		ProfileIcon profileIcon = ProfileIcon.valueOf(output);
		// The image index is the ProfileIcon ordinal, so changing the enum order changes stored
		// profiles.
		profile.setImageIndex(profileIcon.ordinal());
		iconButton.setImageResource(profileIcon.getResId());
	}
	
	/**
	 * Returns the profile set in the dialog.<br>
	 * Note that if the user cancel or close the dialog,
	 * this method will still return something.
	 * 
	 * @return the created profile
	 */
	public Profile getProfile() {
		// The name is read from the field at call time, so later edits are included.
		profile.setName(nameText.getText().toString());
		return profile;
	}
	
	/**
	 * Calls the button ok onClick callback.
	 * Available since api 15 (4.0.3)
	 */
	@TargetApi(15)
	public void callOKButtonOnClick() {
		okButton.callOnClick();
	}

	/**
	 * Calls the button cancel onClick callback.
	 * Available since api 15 (4.0.3).
	 */
	@TargetApi(15)
	public void callCancelButtonOnClick() {
		cancelButton.callOnClick();
	}
	
	/**
	 * Allows to create a material create profile dialog
	 * and set its attributes.
	 */
	public static class Builder {
		
		private MaterialCreateProfileDialog dialog;
		
		public Builder(Context context) {
			this.dialog = new MaterialCreateProfileDialog(context);
		}
		
		/**
		 * Sets the output.<br>
		 * The output defines the name and the image.
		 * 
		 * @param output
		 * @return the builder
		 */
		public Builder setOutput(Output output) {
			// Call this before show() so the name and icon are preset.
			dialog.setOutput(output);
			return this;
		}
		
		/**
		 * Sets the OK button click listener.
		 * 
		 * @param listener the listener to set
		 * @return the builder
		 */
		public Builder setOKButtonListener(DialogInterface.OnClickListener listener) {
			dialog.onOKClickListener = listener;
			return this;
		}
		
		/**
		 * Sets the cancel button click listener.
		 *
		 * @param listener listener to set
		 * @return the builder
		 */
		public Builder setCancelButtonListener(DialogInterface.OnClickListener listener) {
			dialog.onCancelClickListener = listener;
			return this;
		}
		
		/**
		 * Shows the dialog.<br>
		 * You can then get the profile using {@link MaterialCreateProfileDialog#getProfile()}.
		 * 
		 * @return the dialog
		 */
		public MaterialCreateProfileDialog show() {
			dialog.show();
			return dialog;
		}
		
	}

}
