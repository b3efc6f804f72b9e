/*
 * Carries a String map across a Parcel: writeToParcel writes the map whole, and CREATOR reads it
 * back into a fresh instance's map.
 */
package com.seldalia.play68appsdk.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class UserInfoParcelable implements Parcelable {
    public Map<String, String> map = new HashMap<>();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(map);
    }

    public static final Creator<UserInfoParcelable> CREATOR = new Creator<UserInfoParcelable>() {
        @Override
        public UserInfoParcelable createFromParcel(Parcel source) {
            UserInfoParcelable info = new UserInfoParcelable();

            // Entries go into the empty map the new instance already holds, so the result has only
            // the parcelled entries.
            source.readMap(info.map, Map.class.getClassLoader());

            return info;
        }

        @Override
        public UserInfoParcelable[] newArray(int size) {
            return null;
        }
    };
}
