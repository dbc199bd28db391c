/*
 * Holds one picture's data and its list of image versions, and passes them between components as a
 * Parcelable. Fields are written and read in the same fixed order, and getPictureQualitySource
 * picks an image source by index.
 */
package com.ixteria.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;

public class Picture implements Parcelable {
    String id;
    String created_time;
    ArrayList<FbImage> images = new ArrayList<>();
    public String picture;
    int width;

    /**
     * Reads fields in the order writeToParcel writes them: id, created_time, images, picture,
     * width; a change to one must be made in both.
     */
    protected Picture(Parcel in) throws JSONException {
        this.id = in.readString();
        this.created_time = in.readString();
        in.readTypedList(images, FbImage.CREATOR);
        this.picture = in.readString();
        this.width = in.readInt();
    }

    public Picture(String _id, String _created_time, ArrayList<FbImage> _images, String _picture, int _width) {
        this.id = _id;
        this.created_time = _created_time;
        this.images = _images;
        this.picture = _picture;
        this.width = _width;
    }

    public static final Creator<Picture> CREATOR = new Creator<Picture>() {
        @Override
        public Picture createFromParcel(Parcel in) {
            try {
                return new Picture(in);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };

    /**
     * Clamps the index to the last image: with 3 images, i = 5 gives min(5, 2) = 2. An empty list
     * gives index -1, and get throws.
     */
    public String getPictureQualitySource(int i){
        return this.images.get(Math.min(i, this.images.size() - 1)).source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.created_time);
        dest.writeTypedList(this.images);
        dest.writeString(this.picture);
        dest.writeInt(this.width);
    }
}
