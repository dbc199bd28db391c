/*
 * Holds one size of a Facebook photo (its source, height and width) and carries it between
 * components as a Parcelable.
 */
package com.ixteria.android;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

public class FbImage implements Parcelable {
    String source;
    int height;
    int width;

    public FbImage(String _source, int _height, int _width){
        this.source = _source;
        this.height = _height;
        this.width = _width;

    }
    /**
     * Reads fields in the same order writeToParcel writes them: source, height, width. Changing
     * one order without the other shifts every value.
     */
    protected FbImage(Parcel in) throws JSONException {

        source = in.readString();
        height = in.readInt();
        width = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(source);
        dest.writeInt(height);
        dest.writeInt(width);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    public static final Creator<FbImage> CREATOR = new Creator<FbImage>() {
        @Override
        public FbImage createFromParcel(Parcel in) {
            // Stays null only if the constructor throws.
            FbImage image = null;
            try {
                image = new FbImage(in);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return image;
        }

        @Override
        public FbImage[] newArray(int size) {
            return new FbImage[size];
        }
    };


}
