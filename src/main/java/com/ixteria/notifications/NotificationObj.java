/*
 * Carries one notification's data between components as a Parcelable: a type, title and sub text,
 * a raw JSON body, and structured payloads as a User list, a JSON match array, a deal and a
 * message. Each public constructor fills the fields for one kind of payload, and for certain type
 * strings it also builds the title and sub text. writeToParcel and the protected Parcel
 * constructor must handle the same fields in the same order. convertJsonArrayToUsers turns the
 * JSON match array into User objects afterwards.
 */
package com.ixteria.notifications;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ixteria.android.Deal;
import com.ixteria.android.Message;
import com.ixteria.android.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationObj implements Parcelable {

    public String type;

    public String title;
    public String subText;

    // Raw JSON Data
    public JSONObject body;

    // Structured Data
    public ArrayList<User> matches = new ArrayList<User>();
    /**
     * Starts as an empty array so writeToParcel can call toString on it even when only User
     * matches were given.
     */
    public JSONArray jsonMatches = new JSONArray(new ArrayList<JSONObject>());

    public Deal interest = null;
    public Message message = null;

    public static final Creator<NotificationObj> CREATOR = new Creator<NotificationObj>() {
        @Override
        public NotificationObj createFromParcel(Parcel in) {
            // Stays null when the body or match array string fails to parse as JSON, so
            // getParcelable on the receiving side can return null.
            NotificationObj obj = null;

            try {
                obj = new NotificationObj(in);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj;
        }

        @Override
        public NotificationObj[] newArray(int size) {
            return new NotificationObj[size];
        }
    };

    protected NotificationObj(Parcel in) throws JSONException {
        this.type = in.readString();
        this.title = in.readString();
        this.subText = in.readString();
        // The read order here mirrors writeToParcel field by field; any difference would load
        // values into the wrong fields.
        this.body = new JSONObject(in.readString());
        this.matches = in.createTypedArrayList(User.CREATOR);
        this.interest = in.readParcelable(Deal.class.getClassLoader());
        this.message = in.readParcelable(Message.class.getClassLoader());
        this.jsonMatches = new JSONArray(in.readString());
    }

    public NotificationObj(String _type, Message _message) {
        this.type = _type;
        this.body = new JSONObject();
        this.message = _message;

        Log.d("PARCABLE", this.message.toString());

        if(_type == "match") {
            this.title = "New Message on Wynk";
            this.subText = message.body;
        }
    }

    public NotificationObj(String _type, ArrayList<User> _matches, Deal _interest) {
        this.type = _type;
        this.body = new JSONObject();

        this.matches = _matches;
        this.interest = _interest;

        if(_type == "multi_match") {
            this.title = "New Matches on Wynk";
            // Example: with matches named A, B and C, the sub text reads "You just matched with A
            // and 2 others"; the list needs at least one entry.
            this.subText = "You just matched with "
                    + _matches.get(0).name
                    + " and " + (_matches.size() - 1 )
                    +  " others";
        }
    }

    public NotificationObj(String _type, JSONArray _matches, Deal _interest) {
        this.type = _type;
        this.body = new JSONObject();

        this.jsonMatches = _matches;
        this.interest = _interest;

        if(_type == "multi_match") {
            this.title = "New Matches on Wynk";

            try {
                this.subText = "You just matched with "
                        + this.jsonMatches.getJSONObject(0).getString("name")
                        + " and " + (this.jsonMatches.length() - 1)
                        + " others";
            } catch (JSONException e) {
                // When the first entry is not an object or has no name, the text falls back to a
                // count only, for example "You just matched with 3 people".
                this.subText = "You just matched with "
                        + this.jsonMatches.length() + " people";
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the given body as it is, and title, sub text and payloads stay at their defaults;
     * writeToParcel calls toString on body, so it must not be null.
     */
    public NotificationObj(String _type, JSONObject _body) {
        this.type = _type;
        this.body = _body;
    }

    /**
     * Appends one entry to matches per JSON entry and never clears first, so calling it twice
     * duplicates users. An entry missing a field is logged and left out.
     */
    public void convertJsonArrayToUsers() {
        for (int i = 0; i < this.jsonMatches.length(); i++) {
            User matchedUser = null;
            try {
                matchedUser = new User(
                        this.jsonMatches.getJSONObject(i).getString("_id"),
                        this.jsonMatches.getJSONObject(i).getString("name"),
                        this.jsonMatches.getJSONObject(i).getJSONArray("pictures"),
                        this.jsonMatches.getJSONObject(i).getString("birthday"),
                        this.jsonMatches.getJSONObject(i).getString("bio"),
                        this.jsonMatches.getJSONObject(i).getJSONObject("education")
                );
                // A missing match_id or is_match also throws before the add below, so that user is
                // skipped.
                matchedUser.matchId = this.jsonMatches.getJSONObject(i).getString("match_id");
                // Only the exact string "true" marks the user as a match; any other value gives
                // false.
                matchedUser.isMatch = "true".equals(this.jsonMatches.getJSONObject(i).getString("is_match"));
                this.matches.add(matchedUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(subText);
        dest.writeString(body.toString());
        dest.writeTypedList(matches);
        dest.writeParcelable(interest, flags);
        dest.writeParcelable(message, flags);
        dest.writeString(jsonMatches.toString());
    }
}
