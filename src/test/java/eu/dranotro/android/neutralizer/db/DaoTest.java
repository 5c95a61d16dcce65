/*
 * Tests ProfilesDao and StagesDao on a database opened through NeutralizerDatabaseHelper for the
 * test application. The tests cover keeping a single active profile, finding profiles by output
 * and Bluetooth device name, deleting a profile once, creating and rebuilding a profile's stages,
 * and the shared DatabaseManager closing only after its last close. Both DAOs are opened before
 * each test and closed after it in reverse order.
 */
package eu.dranotro.android.neutralizer.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import eu.dranotro.android.neutralizer.Host;
import eu.dranotro.android.neutralizer.model.Profile;
import eu.dranotro.android.neutralizer.model.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    private Host host;
    private ProfilesDao profiles;
    private StagesDao stages;

    @Before
    public void open() {
        host = Host.start();
        NeutralizerDatabaseHelper helper = new NeutralizerDatabaseHelper(host.application);
        profiles = new ProfilesDao(helper);
        // Both DAOs are built on the same helper.
        stages = new StagesDao(helper);
        profiles.open();
        stages.open();
    }

    @After
    public void close() {
        stages.close();
        profiles.close();
    }

    /**
     * Starts with an empty stage array. The returned profile carries the id the assertions use.
     */
    private Profile insert(String name, Profile.Output output, String outputName) {
        Profile profile = new Profile(new SparseArray<Stage>());
        profile.setName(name);
        profile.setOutput(output);
        profile.setOutputName(outputName);
        return profiles.insert(profile);
    }

    /**
     * Counts the profiles flagged active across everything findAll returns.
     */
    private int activeCount() {
        int count = 0;
        SparseArray<Profile> all = profiles.findAll();
        for (int i = 0; i < all.size(); i++) {
            count += all.valueAt(i).isActive() ? 1 : 0;
        }
        return count;
    }

    @Test
    public void activateLeavesExactlyOneActiveProfile() {
        Profile first = insert("First", Profile.Output.SPEAKER, null);
        Profile second = insert("Second", Profile.Output.SPEAKER, null);

        // Activating by object and then by id must leave only the last one active.
        profiles.activate(first);
        profiles.activate(second.getId());

        assertEquals(1, activeCount());
        assertEquals(second.getId(), profiles.findActive().getId());
    }

    @Test
    public void profilesAreFoundByOutputAndBluetoothOnesByDeviceName() {
        Profile phones = insert("Phones", Profile.Output.EARPHONES, null);
        insert("Car", Profile.Output.BLUETOOTH, "Car kit");
        Profile speaker = insert("Box", Profile.Output.BLUETOOTH, "Box 2");

        assertEquals(phones.getId(), profiles.findByOutput(Profile.Output.EARPHONES).getId());
        // An output with no profile gives null rather than an exception.
        assertNull(profiles.findByOutput(Profile.Output.SPEAKER));
        assertEquals(speaker.getId(),
                profiles.findByOutputAndOutputName(Profile.Output.BLUETOOTH, "Box 2").getId());
        assertNull(profiles.findByOutputAndOutputName(Profile.Output.BLUETOOTH, "Unknown"));
    }

    @Test
    public void deleteRemovesTheProfileOnce() {
        Profile profile = insert("Gone", Profile.Output.SPEAKER, null);

        assertTrue(profiles.delete(profile));
        assertFalse(profiles.delete(profile));
        assertNull(profiles.findById(profile.getId()));
    }

    @Test
    public void stagesAreMadeOnceAndRemadeWhenTheirCountIsWrong() {
        float[] frequencies = {100, 1000, 10000};
        // The first call stores one stage per frequency at volume 500. The second call, with the
        // same count, must return the stored stages, keeping the first key and the updated 900.
        SparseArray<Stage> made = stages.findOrInsertByProfileId(42, frequencies, (short) 500);
        Stage changed = made.valueAt(1);
        changed.setVolume((short) 900);
        stages.update(changed);

        SparseArray<Stage> found = stages.findOrInsertByProfileId(42, frequencies, (short) 500);
        assertEquals(3, found.size());
        assertEquals(made.keyAt(0), found.keyAt(0));
        assertEquals(900, found.valueAt(1).getVolume());

        // Two frequencies against three stored stages is a count mismatch, so the stages are
        // rebuilt at 300 and only two remain stored.
        SparseArray<Stage> remade = stages.findOrInsertByProfileId(42, new float[] {100, 1000}, (short) 300);
        assertEquals(2, remade.size());
        assertEquals(300, remade.valueAt(1).getVolume());
        assertEquals(2, stages.findByProfileId(42).size());
    }

    @Test
    public void theDatabaseClosesOnlyWithTheLastClose() {
        // The test's own open adds to the two DAO opens, so its close leaves the database open.
        // Closing both DAOs then closes it. Reopening both DAOs keeps the later closes in close()
        // matched by opens.
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase database = manager.openDatabase();

        manager.closeDatabase();
        assertTrue(database.isOpen());

        stages.close();
        profiles.close();
        assertFalse(database.isOpen());
        profiles.open();
        stages.open();
    }
}
