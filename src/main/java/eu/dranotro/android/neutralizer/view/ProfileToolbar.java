/*
 * A header view showing one profile's icon and name next to save and delete buttons, inflated from
 * a layout resource into itself. Every constructor runs init, which finds the four child views and
 * tints the buttons. Callers fill in the profile with setProfile, attach click handlers through
 * the setters and can reach each child view through the getters.
 */
package eu.dranotro.android.neutralizer.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.dranotro.android.neutralizer.R;
import eu.dranotro.android.neutralizer.model.Profile;

public class ProfileToolbar extends RelativeLayout {

    /**
     * One SRC_ATOP filter in the active icon colour, shared by the icon and both buttons.
     */
    private ColorFilter colorFilter;

    private ImageButton iconButton;
    private TextView titleView;
    private ImageButton saveButton;
    private ImageButton deleteButton;

    public ProfileToolbar(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.icon_active), PorterDuff.Mode.SRC_ATOP);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below search them.
        inflater.inflate(R.layout.view_profile_toolbar, this, true);
        iconButton = (ImageButton) findViewById(R.id.profile_image);
        titleView = (TextView) findViewById(R.id.profile_name);
        saveButton = (ImageButton) findViewById(R.id.profile_button_save);
        // The buttons are tinted once here; the icon is tinted in setProfile along with its image.
        saveButton.setColorFilter(colorFilter);
        deleteButton = (ImageButton) findViewById(R.id.profile_button_delete);
        deleteButton.setColorFilter(colorFilter);
    }

    public ProfileToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProfileToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The four-argument RelativeLayout constructor exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProfileToolbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }


    public void setProfile(Profile profile) {
        // Always uses the active caption colour, whatever the profile's active state.
        iconButton.setImageResource(ProfileIcon.getResId(profile.getImageIndex()));
        iconButton.setColorFilter(colorFilter);
        titleView.setText(profile.getName());
        titleView.setTextColor(getResources().getColor(R.color.caption_active));
    }

    public void setIconOnClickListener(OnClickListener listener) {
        iconButton.setOnClickListener(listener);
    }

    public void setNameOnClickListener(OnClickListener listener) {
        titleView.setOnClickListener(listener);
    }

    public void setSaveOnClickListener(OnClickListener listener) {
        saveButton.setOnClickListener(listener);
    }

    public void setDeleteOnClickListener(OnClickListener listener) {
        deleteButton.setOnClickListener(listener);
    }

    /**
     * Returned as a plain View, so callers get no ImageButton-specific methods without a cast.
     */
    public View getIconButton() {
        return iconButton;
    }

    public View getTitleView() {
        return titleView;
    }

    public View getSaveButton() {
        return saveButton;
    }

    public View getDeleteButton() {
        return deleteButton;
    }
}
