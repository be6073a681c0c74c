/*
 * Holds one phone contact, with every text field starting as an empty string and selection off.
 * Its own Parcelable form writes the six text fields and selected, as "1" or "0", in one
 * seven-element string array; the photo and photoBytes are not part of that form, while
 * ParcelableContactData does carry the photo.
 */
package com.tibco.tibbr.android.usercommunity;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class PhoneContactModel implements Parcelable {
    public String id = "";
    public String primaryName = "";
    public String secondaryName = "";
    public String displayName = "";
    public String phoneNumber = "";
    public String email = "";
    public boolean selected = false;
    public Bitmap photo;
    
    byte[] photoBytes;
    
    public static int count = 0;

    public PhoneContactModel() {}
    
    /**
     * The array passed to readStringArray must have the same length, seven, as the array that was
     * written, and its slots are read in the same order.
     */
    public PhoneContactModel(Parcel in) {
        String[] data = new String[7];

        in.readStringArray(data);
        this.id = data[0];
        this.primaryName = data[1];
        this.secondaryName = data[2];
        this.displayName = data[3];
        this.phoneNumber = data[4];
        this.email = data[5];
        // Only "1" gives true; any other value gives false.
        this.selected = data[6].equals("1") ? true : false;

    }

    public PhoneContactModel(String id, String primaryName, String secondaryName, String displayName, String phone,
            String email, boolean selected, Bitmap photo, byte[] photoBytes) {

        super();
        this.id = id;
        this.primaryName = primaryName;
        this.secondaryName = secondaryName;
        this.displayName = displayName;
        this.phoneNumber = phone;
        this.email = email;
        this.selected = selected;
        this.photo = photo;
        this.photoBytes = photoBytes;
    }

    

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A raw Creator that rebuilds a contact from the string array written below.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return new PhoneContactModel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new PhoneContactModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The position of each value here sets its index in the reading constructor; a new field
        // has to be added at the same position in both places and the array length raised in both.
        out.writeStringArray(new String[] {
                this.id, this.primaryName, this.secondaryName,
                this.displayName, this.phoneNumber, this.email, this.selected ? "1" : "0"
        });

    }
}
