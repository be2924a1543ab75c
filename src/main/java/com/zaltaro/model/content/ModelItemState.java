/*
 * Four item states that pass through an Android Parcel as their ordinal integer.
 */
package com.zaltaro.model.content;

import android.os.Parcel;
import android.os.Parcelable;

public enum ModelItemState implements Parcelable {
    INVALID,

    CLEAN,

    DIRTY,

    NEW;

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so reordering or inserting constants changes how parcels
        // already written decode.
        dest.writeInt(ordinal());
    }
    public static final Parcelable.Creator<ModelItemState> CREATOR = new Parcelable.Creator<ModelItemState>() {

        @Override
        public ModelItemState createFromParcel(Parcel source) {
            // An int outside 0 to 3 throws ArrayIndexOutOfBoundsException here.
            return ModelItemState.values()[source.readInt()];
        }

        @Override
        public ModelItemState[] newArray(int size) {
            return new ModelItemState[size];
        }
    };
}
