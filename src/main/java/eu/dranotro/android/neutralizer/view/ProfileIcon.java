/*
 * Maps profile icon positions to drawable resource ids. Lookups go by ordinal, whether the
 * position is a plain index or a Profile.Output.
 */
package eu.dranotro.android.neutralizer.view;

import eu.dranotro.android.neutralizer.R;
import eu.dranotro.android.neutralizer.model.Profile;

public enum ProfileIcon {
    SPEAKER(R.drawable.ic_speaker_white_36dp),
    HEADSET(R.drawable.ic_headset_white_36dp),
    BLUETOOTH(R.drawable.ic_bluetooth_audio_white_36dp),
    PHONE_SPEAKER(R.drawable.ic_speaker_phone_white_36dp),
    CAR_SET(R.drawable.ic_directions_car_white_36dp),
    SPEAKERS(R.drawable.ic_speakers_white_36px);

    private int resId;

    ProfileIcon(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return this.resId;
    }

    /**
     * An index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
     */
    public static int getResId(int index) {
        return values()[index].getResId();
    }

    /**
     * Ids come in declaration order, so position i matches getResId(i).
     */
    public static int[] getResIds() {
        int[] ids = new int[values().length];

        for (int i=0; i<values().length; i++) {
            ids[i] = values()[i].getResId();
        }

        return ids;
    }

    /**
     * Maps by ordinal, so SPEAKER gives SPEAKER, EARPHONES gives HEADSET and BLUETOOTH gives
     * BLUETOOTH. The first three constants must keep the same order as Output.
     */
    public static ProfileIcon valueOf(Profile.Output output) {
        return values()[output.ordinal()];
    }
}
