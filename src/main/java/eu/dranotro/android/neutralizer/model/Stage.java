/*
 * Names the columns of the stages table and holds one stage row: its id, the owning profile's id,
 * its position index, its volume and its frequency. Profile only touches the volume, through
 * getVolume and setVolume, when it saves and restores its state.
 */
package eu.dranotro.android.neutralizer.model;

import android.provider.BaseColumns;

public class Stage implements BaseColumns {

    public static final String TABLE_STAGES = "stages";

    /**
     * Links a stage row to the id of its profile row, matching the profileId field.
     */
    public static final String COLUMN_ID_PROFILE = "id_profile";
    public static final String COLUMN_INDEX = "stage_index";
    public static final String COLUMN_VOLUME = "volume";
    public static final String COLUMN_FREQUENCY = "frequency";

    private int id;

    private int profileId;

    private short index;

    /**
     * Stored as a short, the same type Profile packs into its saved short array.
     */
    private short volume;

    private float frequency;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public short getIndex() {
        return index;
    }

    public void setIndex(short index) {
        this.index = index;
    }

    public short getVolume() {
        return volume;
    }

    public void setVolume(short volume) {
        this.volume = volume;
    }

    public float getFrequency() {
        return frequency;
    }

    public void setFrequency(float frequency) {
        this.frequency = frequency;
    }
}
