/*
 * Pick-list entry that moves between Android components as a Parcelable. writeToParcel writes the
 * id and then the value, and the Parcel constructor reads them back in the same order, so the two
 * must be changed together.
 */
package com.raltalix.digivents.domain.models;

import android.os.Parcel;
import android.os.Parcelable;

/** An entry of a pick list (PopupListActivity): an id and the text shown. */
public class ListItem implements Parcelable {
    private String id;
    private String value;

    public ListItem() { }

    protected ListItem(Parcel in) {
        id = in.readString();
        value = in.readString();
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setValue(String value) { this.value = value; }

    /**
     * Returns the display text, so anything that renders items through toString shows the value;
     * this is null if the value was never set.
     */
    @Override
    public String toString() { return value; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(value);
    }

    /**
     * Required by the Parcelable contract to rebuild single items and arrays of items from a
     * Parcel.
     */
    public static final Creator<ListItem> CREATOR = new Creator<ListItem>() {
        @Override
        public ListItem createFromParcel(Parcel in) { return new ListItem(in); }

        @Override
        public ListItem[] newArray(int size) { return new ListItem[size]; }
    };
}
