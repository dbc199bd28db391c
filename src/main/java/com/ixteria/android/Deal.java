/*
 * Holds one deal listing, built either from a server JSON object or restored from a Parcel when
 * passed between Android components. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.ixteria.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deal implements Parcelable {

    public ArrayList<String> pictures = new ArrayList<String>();
    public int image_position;
    boolean extraInfoVisible;
    public String title, cardTitle, description, city, source, url, uuid, price, _id;

    JSONArray options;

    public Deal() {
        this.image_position = 0;
        this.extraInfoVisible = false;
    }

    /**
     * Reads in the same order as writeToParcel; reordering either side alone shifts every later
     * value into the wrong field.
     */
    protected Deal(Parcel in) {
        this._id = in.readString();
        this.title = in.readString();
        this.cardTitle = in.readString();
        this.description = in.readString();
        this.city = in.readString();
        this.source = in.readString();
        this.url = in.readString();
        this.uuid = in.readString();
        this.price = in.readString();
        this.image_position = in.readInt();
        // The flag travels as a byte, 1 for true and 0 for false.
        this.extraInfoVisible = in.readByte() != 0;
        // This list replaces the empty one the field initializer made.
        this.pictures = in.createStringArrayList();
    }

    public static final Creator<Deal> CREATOR = new Creator<Deal>() {
        @Override
        public Deal createFromParcel(Parcel in) {
            return new Deal(in);
        }

        @Override
        public Deal[] newArray(int size) {
            return new Deal[size];
        }
    };

    /**
     * Any missing key makes getString throw JSONException, so no partial deal is built; _id is
     * left null on this path.
     */
    public Deal(JSONObject userObj) throws JSONException {
        this.title = userObj.getString("title");
        this.url = userObj.getString("url");
        this.uuid = userObj.getString("uuid");
        this.cardTitle = userObj.getString("card_title");
        this.description = userObj.getString("description");
        // City comes from the nested "location" object, not the top level.
        this.city = userObj.getJSONObject("location").getString("city");
        this.source = userObj.getString("source");
        this.price = userObj.getString("price");
        // The JSON gives a single image, so pictures starts with exactly one entry.
        this.pictures.add(userObj.getString("image"));
        this.image_position = 0;
        this.extraInfoVisible = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._id);
        dest.writeString(this.title);
        dest.writeString(this.cardTitle);
        dest.writeString(this.description);
        dest.writeString(this.city);
        dest.writeString(this.source);
        dest.writeString(this.url);
        dest.writeString(this.uuid);
        dest.writeString(this.price);
        dest.writeInt(this.image_position);
        dest.writeByte((byte) (this.extraInfoVisible ? 1 : 0));
        dest.writeStringList(pictures);
    }
}
