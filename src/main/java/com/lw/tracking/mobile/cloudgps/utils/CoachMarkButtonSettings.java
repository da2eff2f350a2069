/*
 * Holds the visibility values passed to setVisibility for the three coach mark page buttons and
 * lets them travel in a Parcel. Both directions use one three-int array in the fixed order close,
 * custom, never-show-again. The reading constructor and writeToParcel must therefore change
 * together.
 */
package com.lw.tracking.mobile.cloudgps.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

@SuppressWarnings("ALL")
public class CoachMarkButtonSettings implements Parcelable{
    public int closeButtonVisibility = View.VISIBLE;
    public int customButtonVisibility = View.VISIBLE;
    public int neverShowAgainButtonVisibility = View.VISIBLE;

    public CoachMarkButtonSettings(int closeButton, int customButton, int neverShowAgain) {
        closeButtonVisibility = closeButton;
        customButtonVisibility = customButton;
        neverShowAgainButtonVisibility = neverShowAgain;
    }

    public CoachMarkButtonSettings(Parcel in) {
        int[] data = new int[3];
        in.readIntArray(data);

        closeButtonVisibility =  data[0];
        customButtonVisibility =  data[1];
        neverShowAgainButtonVisibility =  data[2];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int[] data = new int[3];
        data[0] = closeButtonVisibility;
        data[1] = customButtonVisibility;
        data[2] =  neverShowAgainButtonVisibility;
        dest.writeIntArray(data);
    }

    /**
     * Used by the platform to rebuild instances from a Parcel through the reading constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public CoachMarkButtonSettings createFromParcel(Parcel in) {
            return new CoachMarkButtonSettings(in);
        }

        public CoachMarkButtonSettings[] newArray(int size) {
            return new CoachMarkButtonSettings[size];
        }
    };
}
