/*
 * Carries a PhoneContactModel through a Parcel, writing its six text fields and then its photo
 * bitmap; the private constructor reads them back in the same order, and CREATOR is what the
 * Parcelable mechanism calls to rebuild it. The selected flag and photoBytes are not carried, so a
 * rebuilt contact has selected false and photoBytes null.
 */
package com.tibco.tibbr.android.usercommunity;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableContactData implements Parcelable {
    PhoneContactModel contact;

    public static final Parcelable.Creator<ParcelableContactData> CREATOR = new Parcelable.Creator<ParcelableContactData>() {
        @Override
        public ParcelableContactData createFromParcel(Parcel in) {
            return new ParcelableContactData(in);
        }

        @Override
        public ParcelableContactData[] newArray(int size) {
            return new ParcelableContactData[size];
        }
    };

    /**
     * The reads must keep exactly the order of writeToParcel, because a Parcel is read by
     * position.
     */
    private ParcelableContactData(Parcel in) {
        contact = new PhoneContactModel();
        contact.id = in.readString();
        contact.primaryName = in.readString();
        contact.secondaryName = in.readString();
        contact.displayName = in.readString();
        contact.phoneNumber = in.readString();
        contact.email = in.readString();
        // writeParcelable writes a null bitmap as null, so the photo can come back as null.
        contact.photo = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public ParcelableContactData(PhoneContactModel contact) {
        this.contact = contact;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(contact.id);
        out.writeString(contact.primaryName);
        out.writeString(contact.secondaryName);
        out.writeString(contact.displayName);
        out.writeString(contact.phoneNumber);
        out.writeString(contact.email);
        out.writeParcelable(contact.photo, flags);
    }
}
