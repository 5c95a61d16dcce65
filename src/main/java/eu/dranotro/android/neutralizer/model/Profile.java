/*
 * Defines the profiles table columns and the Bundle keys used to carry a profile, and holds one
 * profile's fields together with its stages. The stages array is passed in at construction and is
 * never replaced. save writes the scalar fields plus one volume per stage into a Bundle. restore
 * reads them back onto the same object, writing each volume into the stage at the same position.
 */
package eu.dranotro.android.neutralizer.model;

import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.SparseArray;

import eu.dranotro.android.neutralizer.controller.StagesCollector;

public class Profile implements BaseColumns {

    public static final String TABLE_PROFILES = "profiles";

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_IS_ACTIVE = "is_active";
    public static final String COLUMN_OUTPUT = "output";
    public static final String COLUMN_OUTPUT_NAME = "output_name";

    public static final String EXTRA_VALUES = "values";
    public static final String EXTRA_PROFILE_ID = "profileId";
    public static final String EXTRA_PROFILE_NAME = "profileName";
    public static final String EXTRA_PROFILE_ICON = "profileIcon";
    public static final String EXTRA_PROFILE_OUTPUT = "profileOutput";
    public static final String EXTRA_PROFILE_OUTPUT_NAME = "profileOutputName";

    /**
     * Each constant carries a mutable outputName, and enum constants are singletons, so a name set
     * through one reference is seen by every user of that constant. setOutputName returns the
     * constant itself so calls can be chained.
     */
    public enum Output {
        SPEAKER,
        EARPHONES,
        BLUETOOTH;

        private String outputName;

        public String getOutputName() {
            return outputName;
        }

        public Output setOutputName(String outputName) {
            this.outputName = outputName;
            return this;
        }
    }


    private int id;
    private String name;
    private int imageIndex;
    private boolean isActive;
    private Output output;
    private String outputName;
    /**
     * save and restore reach the stages by position with valueAt(i) for i below STAGES_COUNT, so
     * the array must hold at least that many entries, and positions follow ascending key order.
     */
    private SparseArray<Stage> stages;

    public Profile(SparseArray<Stage> stages) {
        this.stages = stages;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public Output getOutput() {
        return output;
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public SparseArray<Stage> getStages() {
        return stages;
    }

    /**
     * getOutput() is dereferenced here, so output must be set before saving or a
     * NullPointerException is thrown. The output is stored as its ordinal rather than its name.
     */
    public void save(Bundle outState) {
        outState.putInt(EXTRA_PROFILE_ID, getId());
        outState.putString(EXTRA_PROFILE_NAME, getName());
        outState.putInt(EXTRA_PROFILE_ICON, getImageIndex());
        outState.putInt(EXTRA_PROFILE_OUTPUT, getOutput().ordinal());
        outState.putString(EXTRA_PROFILE_OUTPUT_NAME, getOutputName());

        // Only the volumes are saved, in position order. Index and frequency are not written to
        // the Bundle.
        short[] values = new short[StagesCollector.STAGES_COUNT];
        for (int i=0; i<StagesCollector.STAGES_COUNT; i++) {
            values[i] = getStages().valueAt(i).getVolume();
        }
        outState.putShortArray(EXTRA_VALUES, values);
    }

    /**
     * Every read passes the current value as the default, so a missing key leaves that field
     * unchanged. The id is read by neither path here, so it keeps whatever value it already had.
     */
    public void restore(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            setName(savedInstanceState.getString(EXTRA_PROFILE_NAME, getName()));
            setImageIndex(savedInstanceState.getInt(EXTRA_PROFILE_ICON, getImageIndex()));
            // The ordinal is mapped back through Output.values(), so reordering the enum constants
            // changes what an already saved bundle restores to. The default argument calls
            // getOutput().ordinal() even when the key is present, so output must be non-null here
            // too.
            setOutput(Output.values()[savedInstanceState.getInt(EXTRA_PROFILE_OUTPUT, getOutput().ordinal())]);
            setOutputName(savedInstanceState.getString(EXTRA_PROFILE_OUTPUT_NAME, getOutputName()));
            
            if (savedInstanceState.containsKey(EXTRA_VALUES)) {
                short[] values = savedInstanceState.getShortArray(EXTRA_VALUES);
                // A volume array of any other length is ignored as a whole, and every stage keeps
                // its current volume.
                if (values != null && values.length == StagesCollector.STAGES_COUNT) {
                    for (int i=0; i<StagesCollector.STAGES_COUNT; i++) {
                        getStages().valueAt(i).setVolume(values[i]);
                    }
                }
            }
        }
    }
}
