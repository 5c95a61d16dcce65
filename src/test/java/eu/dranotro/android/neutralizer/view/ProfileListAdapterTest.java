/*
 * Checks that after the service deletes a profile, reloading the adapter leaves two rows, moves
 * the third profile up into row 1 and sends one removal callback to a registered observer.
 */
package eu.dranotro.android.neutralizer.view;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import eu.dranotro.android.neutralizer.Host;
import eu.dranotro.android.neutralizer.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileListAdapterTest {

    @Test
    public void reloadAfterARemovalDropsTheRowAndReportsIt() {
        Host host = Host.start();
        host.createProfile("First", Profile.Output.SPEAKER, null);
        Profile second = host.createProfile("Second", Profile.Output.EARPHONES, null);
        Profile third = host.createProfile("Third", Profile.Output.BLUETOOTH, "Box");
        ProfileListAdapter adapter = new ProfileListAdapter.Builder()
                .inContextOf(host.application)
                .withLoader(new ProfileListAdapter.ProfileLoader(host.service))
                .build();
        // Final so that the anonymous observer can append to it; it collects the start position of
        // each removal callback, so its size counts how many were sent.
        final List<Integer> removed = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed.add(positionStart);
            }
        });

        // The profile is deleted through the service that the loader reads, so the adapter only
        // sees the change when reloadProfiles is called.
        host.service.deleteProfile(second);
        adapter.reloadProfiles(-1);

        assertEquals(2, adapter.getItemCount());
        // The second profile sat at row 1, so after it goes, the third profile shifts up from row
        // 2 into row 1.
        assertEquals(third.getId(), adapter.getProfileAt(1).getId());
        assertEquals(1, removed.size());
    }
}
