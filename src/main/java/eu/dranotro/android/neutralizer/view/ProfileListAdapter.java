/*
 * Shows the profiles returned by a ProfileLoader as RecyclerView rows, styling each row by whether
 * its profile is active and forwarding taps, long presses and edit clicks to one OnActionListener
 * as SELECT_PROFILE or EDIT_PROFILE. Rows follow the order of the SparseArray the loader returns.
 * reloadProfiles replaces that array and compares it with the previous row count and active flags
 * to choose which change notifications to send. The listener field is assigned only in
 * Builder.build, which also requires a loader.
 */
package eu.dranotro.android.neutralizer.view;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import eu.dranotro.android.neutralizer.NeutralizerService;
import eu.dranotro.android.neutralizer.R;
import eu.dranotro.android.neutralizer.model.Profile;
import eu.dranotro.android.neutralizer.view.graph.GraphView;

public class ProfileListAdapter extends RecyclerView.Adapter<ProfileListAdapter.ViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Keys are profile ids; a row position is an index into this array, so rows are ordered by
     * ascending id.
     */
    private SparseArray<Profile> profiles;
    private ProfileLoader profileLoader;
    /**
     * Per-row flags from the previous reload; reloadProfiles reads them to find the previously
     * active row before replacing them.
     */
    private boolean[] profileActive;
    private OnActionListener listener;
    private final ColorFilter enabledFilter;
    private final ColorFilter disabledFilter;

    public ProfileListAdapter(Context context, ProfileLoader loader) {
        super();
        this.context = context;
        // SRC_ATOP paints the colour over the icon's opaque pixels and keeps its transparency.
        enabledFilter = new PorterDuffColorFilter(getColor(R.color.icon_active), PorterDuff.Mode.SRC_ATOP);
        disabledFilter = new PorterDuffColorFilter(getColor(R.color.icon_inactive), PorterDuff.Mode.SRC_ATOP);
        this.profileLoader = loader;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // On this first call profileActive is null and the id is -1, so only the full-range
        // refresh at the end is sent.
        reloadProfiles(-1);
    }

    @SuppressWarnings("deprecation")
    @ColorInt
    private int getColor(@ColorRes int colorId) {
        // Context.getColor exists only from API 23; older versions fall back to the deprecated
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(colorId);
        }
        else {
            return context.getResources().getColor(colorId);
        }
    }

    /**
     * Reloads profiles from the loader, notifies a removed or added row, the changed id's row and
     * any move of the active profile, then refreshes every row.
     */
    public void reloadProfiles(int changedId) {
        int oldActive = -1;
        int newActive = -1;
        profiles = profileLoader.loadProfiles();
        if (profileActive != null) {
            // A shrink is reported as one removal at the old last row; growth is reported as an
            // insert at the end, e.g. old length 3 and new size 5 give an insert at 3 of 2 rows.
            if (profiles.size() < profileActive.length) {
                notifyItemRemoved(profileActive.length - 1);
            } else if (profiles.size() > profileActive.length) {
                notifyItemRangeInserted(profileActive.length, profiles.size() - profileActive.length);
            }
            // Scans only indices that existed before this reload; if several profiles are active,
            // the last one wins.
            for (int i = 0; i < profileActive.length; i++) {
                if (profileActive[i]) oldActive = i;
                if (profiles.size() > i && profiles.valueAt(i).isActive()) newActive = i;
            }
        }
        profileActive = new boolean[profiles.size()];
        if (changedId >= 0) {
            // changedId is a profile id, so it is translated to its row index first.
            int changedIndex = profiles.indexOfKey(changedId);
            notifyItemChanged(changedIndex);
        }
        // Only the row found active in the scan is flagged; every other entry stays false.
        if (newActive >= 0 && newActive < profiles.size()) {
            profileActive[newActive] = true;
        }
        if (newActive != oldActive) {
            if (newActive >= 0 && newActive < profiles.size()) {
                notifyItemChanged(newActive);
            }
            if (oldActive >= 0 && oldActive < profiles.size()) {
                notifyItemChanged(oldActive);
            }
        }

        // Rebinds every row regardless of the notices above, so all names, icons and active
        // styling are refreshed.
        notifyItemRangeChanged(0, getItemCount());
    }

    public Profile getProfileAt(int i) {
        return profiles.valueAt(i);
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = inflater.inflate(R.layout.list_item_profile, parent, false);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // keyAt then get gives the same profile as valueAt(position); the id is kept for the
        // holder.
        final int id = profiles.keyAt(position);
        final Profile profile = profiles.get(id);
        holder.header.setBackgroundResource(profile.isActive() ? R.drawable.active_profile_background : R.drawable.inactive_profile_background);
        holder.image.setImageResource(ProfileIcon.getResId(profile.getImageIndex()));
        holder.image.setColorFilter(profile.isActive() ? enabledFilter : disabledFilter);
        holder.name.setText(profile.getName());
        holder.name.setTextColor(getColor(profile.isActive() ? R.color.caption_active : R.color.caption_inactive));
        // Keeps the bound profile on the row view, so code holding only the view can reach it.
        holder.itemView.setTag(profile);
        bindButton(holder.editButton, Action.EDIT_PROFILE, profile);
        // Row taps reach this through ViewHolder.onClick; the id argument is ignored and the
        // captured profile is used.
        holder.listener = new OnItemClickListener() {
            @Override
            public void onItemClick(int nothing) {
                listener.onAction(profile, Action.SELECT_PROFILE);
            }
        };
        holder.graphView.applyValues(profile.getStages());
        // The graph, like the edit button, is shown only for the active profile; GONE also removes
        // it from the layout.
        holder.graphView.setVisibility(profile.isActive() ? View.VISIBLE : View.GONE);
        holder.id = profile.getId();
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onAction(profile, Action.EDIT_PROFILE);
                return true;
            }
        });
        // Holders are reused, so any graph selection left from an earlier bind is cleared.
        holder.graphView.setSelectedValue(-1);
    }

    private void bindButton(ImageButton button, final Action action, final Profile profile) {
        button.setColorFilter(enabledFilter);
        button.setVisibility(profile.isActive() ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAction(profile, action);
            }
        });
    }

    /**
     * Registers itself once as the row's click listener; each bind then replaces the
     * OnItemClickListener it forwards to, and the null check covers a tap before any bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ViewGroup header;
        private ImageView image;
        private TextView name;
        private ImageButton editButton;
        private GraphView graphView;

        private int id;
        private View itemView;
        private OnItemClickListener listener;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            itemView.setOnClickListener(this);
            header = (ViewGroup) itemView.findViewById(R.id.profile_header);
            image = (ImageView) itemView.findViewById(R.id.profile_image);
            name = (TextView) itemView.findViewById(R.id.profile_name);
            editButton = (ImageButton) itemView.findViewById(R.id.profile_edit);
            graphView = (GraphView) itemView.findViewById(R.id.graph_view);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemClick(id);
            }
        }

    }

    public interface OnItemClickListener {
        void onItemClick(int id);
    }

    /**
     * Fetches profiles from the service binder; onLoadComplete is an empty hook that subclasses
     * can override, receiving the count, or 0 if the binder returned null.
     */
    public static class ProfileLoader {

        private NeutralizerService.NeutralizerBinder service;

        public ProfileLoader(NeutralizerService.NeutralizerBinder service) {
            this.service = service;
        }

        public SparseArray<Profile> loadProfiles() {
            SparseArray<Profile> profiles = service.getProfiles();
            onLoadComplete(profiles == null ? 0 : profiles.size());
            return profiles;
        }

        public void onLoadComplete(int size) {}
    }

    public interface OnActionListener {
        void onAction(Profile profile, Action action);
    }

    public enum Action {
        SELECT_PROFILE, EDIT_PROFILE
    }

    public static class Builder {

        private Context context;
        private OnActionListener listener;
        private ProfileLoader profileLoader;

        public Builder inContextOf(Context context) {
            this.context = context;
            return this;
        }

        public Builder withListener(OnActionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withLoader(ProfileLoader loader) {
            this.profileLoader = loader;
            return this;
        }

        /**
         * Only the loader is checked; context and listener may be left unset. The adapter
         * constructor already calls the loader, so its service is queried during build.
         */
        public ProfileListAdapter build() {
            if (profileLoader == null) {
                throw new IllegalStateException("ProfileLoader must not be null");
            }
            ProfileListAdapter adapter = new ProfileListAdapter(context, profileLoader);
            adapter.listener = this.listener;

            return adapter;
        }
    }
}
