/*
 * Models a user profile that is built from server JSON, carried between Android components as a
 * Parcelable, and sent back to the server. Both JSON constructors walk the same "pictures" array.
 * They fill pictureList with raw image source strings and fbPictures with Picture objects, adding
 * one entry per array element in the same order. Picture URLs are derived from fbPictures, so that
 * list must hold at least one entry before any thumbnail or large-picture call. Parcelling writes
 * and reads fields in one fixed sequence. updatePreferences sends the filter fields and fbPictures
 * in a form post, and a successful post triggers a feed-update broadcast.
 */
package com.ixteria.android;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ixteria.notifications.Broadcasts;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GSON serializable class which represents a wynk user-profile
 */
public class User implements Parcelable {

    //User properties
    public String _id;
    public String name;
    public String bio;
    public String facebookId;
    public String birthday;
    public String email;
    public String education;
    public String city;
    //Filter properties
    public int age_min;
    public int age_max;
    public int distance_filter;
    public int gender;
    //Match properties
    public String matchId = null;
    public Message lastMessage = null;
    //Internal properties
    public int image_position;
    public boolean bioVisible;
    public boolean isMatch = false;
    /**
     * Stays 0 when the server JSON has no "location" key, because the JSON constructor assigns it
     * only when that key is present.
     */
    public int location;
    /**
     * The outer index matches the position in the pictures JSON array, and each inner list holds
     * that picture's image source strings in JSON order, so pictureList.get(i) and
     * fbPictures.get(i) describe the same picture.
     */
    public ArrayList<ArrayList<String>> pictureList = new ArrayList<>();
    public ArrayList<Integer> interested_in = new ArrayList<>();
    public ArrayList<Picture> fbPictures = new ArrayList<>();

    public double lat;
    public double lng;


    /**
     * Base of every generated picture URL; getS3PictureUrl appends a picture id, a dash, an image
     * index and ".jpg".
     */
    private String S3_PICTURES_ROOT_URL = "https://user-images.example/";


    //Facebook pictures
    public JSONArray pictures;

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or reordering a field
     * on one side without the other shifts every later read. Throws JSONException if the parcelled
     * pictures text is not valid JSON.
     */
    protected User(Parcel in) throws JSONException {
        _id = in.readString();
        name = in.readString();
        bio = in.readString();
        facebookId = in.readString();
        birthday = in.readString();
        email = in.readString();
        education = in.readString();
        city = in.readString();
        matchId = in.readString();
        lastMessage = in.readParcelable(Message.class.getClassLoader());
        age_min = in.readInt();
        age_max = in.readInt();
        distance_filter = in.readInt();
        gender = in.readInt();
        image_position = in.readInt();
        location = in.readInt();
        lat = in.readDouble();
        lng = in.readDouble();
        bioVisible = in.readByte() != 0;
        isMatch = in.readByte() != 0;

        pictures = new JSONArray(in.readString());
        pictureList = (ArrayList<ArrayList<String>>) in.readSerializable();
        interested_in = (ArrayList<Integer>) in.readSerializable();
        in.readTypedList(this.fbPictures, Picture.CREATOR);

    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            // A JSONException from the pictures text is printed and null is returned instead of a
            // User, so code reading this parcel can receive null.
            try {
                return new User(in);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Education comes from _education.school.name. Each element of _pictures must carry "images"
     * (each with source, height and width) plus id, created_time, picture and width, or a
     * JSONException ends construction.
     */
    public User(String id, String _name, JSONArray _pictures, String _birthday, String _bio, JSONObject _education) throws JSONException {
        _id = id;
        name = _name;
        birthday = _birthday;
        bio = _bio;
        education = _education.getJSONObject("school").getString("name");
        pictures = _pictures;

        for (int i=0; i<pictures.length(); i++){
            ArrayList<FbImage> fbImages = new ArrayList<>();
            // Creates the inner list for index i on first use; pictureList starts empty, so this
            // adds exactly one list per picture.
            if (pictureList.size() < i+1) {
                pictureList.add(new ArrayList<String>());
            }
            for (int j=0; j<pictures.getJSONObject(i).getJSONArray("images").length(); j++) {
                pictureList.get(i).add(pictures.getJSONObject(i).getJSONArray("images").getJSONObject(j).getString("source"));
                fbImages.add(new FbImage(pictures.getJSONObject(i).getJSONArray("images").getJSONObject(j).getString("source")
                        , pictures.getJSONObject(i).getJSONArray("images").getJSONObject(j).getInt("height")
                        , pictures.getJSONObject(i).getJSONArray("images").getJSONObject(j).getInt("width")));
            }

            fbPictures.add(new Picture(pictures.getJSONObject(i).getString("id"),pictures.getJSONObject(i).getString("created_time"),
                    fbImages, pictures.getJSONObject(i).getString("picture"), pictures.getJSONObject(i).getInt("width")));

        }
    }

    /**
     * Every key read with a get method is required, and a missing one throws JSONException; only
     * "location" is checked before reading.
     */
    public User(JSONObject userObj) throws JSONException {
        _id = userObj.getString("_id");
        name = userObj.getString("name");
        bio = userObj.getString("bio");
        birthday = userObj.getString("birthday");
        education = userObj.getJSONObject("education").getJSONObject("school").getString("name");
        age_min = userObj.getInt("age_min");
        age_max = userObj.getInt("age_max");
        distance_filter = userObj.getInt("distance_filter");
        gender = userObj.getInt("gender");

        if (userObj.has("location"))
            location = userObj.getInt("location");

        pictures = userObj.getJSONArray("pictures");

        for (int i=0; i<pictures.length(); i++){
            if (pictureList.size() < i+1) {
                pictureList.add(new ArrayList<String>());
            }
            ArrayList<FbImage> fbImages = new ArrayList<>();
            for (int j=0; j<pictures.getJSONObject(i).getJSONArray("images").length(); j++) {
                fbImages.add(new FbImage(pictures.getJSONObject(i).getJSONArray("images").getJSONObject(j).getString("source")
                        , pictures.getJSONObject(i).getJSONArray("images").getJSONObject(j).getInt("height")
                        , pictures.getJSONObject(i).getJSONArray("images").getJSONObject(j).getInt("width")));
                pictureList.get(i).add(pictures.getJSONObject(i).getJSONArray("images").getJSONObject(j).getString("source"));
            }

            fbPictures.add(new Picture(pictures.getJSONObject(i).getString("id"),pictures.getJSONObject(i).getString("created_time"),
                    fbImages, pictures.getJSONObject(i).getString("picture"), pictures.getJSONObject(i).getInt("width")));

        }

        // Values are copied as ints in array order, for example [1, 2] yields interested_in of [1,
        // 2].
        for (int i=0; i<userObj.getJSONArray("interested_in").length(); i++) {
            interested_in.add(userObj.getJSONArray("interested_in").getInt(i));
        }

        // Display state starts at the first image with the bio hidden, and a freshly parsed
        // profile is not treated as a match.
        image_position = 0;
        bioVisible = false;
        isMatch = false;
        Gson gson = new Gson();
        String json = gson.toJson(fbPictures);
        Log.d("Pictures Json?", json);
    }

    /**
     * This field order is the wire format that the Parcel constructor reads back, so keep both in
     * step. pictures must be non-null, because its text form is written without a check.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(name);
        dest.writeString(bio);
        dest.writeString(facebookId);
        dest.writeString(birthday);
        dest.writeString(email);
        dest.writeString(education);
        dest.writeString(city);
        dest.writeString(matchId);
        dest.writeParcelable(lastMessage, flags);
        dest.writeInt(age_min);
        dest.writeInt(age_max);
        dest.writeInt(distance_filter);
        dest.writeInt(gender);
        dest.writeInt(image_position);
        dest.writeInt(location);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeByte((byte) (bioVisible ? 1 : 0));
        dest.writeByte((byte) (isMatch ? 1 : 0));

        // JSONArray is not Parcelable, so it travels as its JSON text and is parsed again on the
        // read side.
        dest.writeString(pictures.toString());
        dest.writeSerializable(pictureList);
        dest.writeSerializable(interested_in);

        Log.d("Serialize:", this.fbPictures.toString());
        dest.writeTypedList(this.fbPictures);

    }

    /**
     * Leaves pictures null and fbPictures empty, so fields must be filled before this instance is
     * parcelled or asked for picture URLs.
     */
    public User() {
        isMatch = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //Return the age of the user given the birthday
    public int age(){
        Date javaBirthday = null;
        try {
            // Uses a two-digit-year pattern with a time part; a string that does not match prints
            // a stack trace and leaves javaBirthday null.
            javaBirthday = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(birthday);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Joda treats a null instant as the current time, so an unparseable birthday yields 0;
        // getYears counts only whole elapsed years.
        DateTime bday = new DateTime(javaBirthday);
        Period age = new Period(bday, new DateTime());
        return age.getYears();
    }

    /**
     * Clamps both indexes to what exists. Example: with 3 pictures and 3 images in the last one,
     * picture 5 and quality 4 both become 2, giving the root plus that picture's id and "-2.jpg".
     * An empty fbPictures gives index -1, and get throws.
     */
    private String getS3PictureUrl(int picture, int quality){
        int safePicture = Math.min(picture, fbPictures.size() -1);
        return S3_PICTURES_ROOT_URL + fbPictures.get(safePicture).id + "-" + Math.min(quality, fbPictures.get(safePicture).images.size()-1) + ".jpg";

    }

    /**
     * Asks for image index 4, which getS3PictureUrl caps at the picture's highest image index.
     */
    public String getThumbnail(){
        return getS3PictureUrl(0,4);
    }

    public String getThumbnail(int i){
        return getS3PictureUrl(i,4);
    }

    /**
     * Uses the same clamping as the thumbnail but asks for image index 1, so a picture with a
     * single image falls back to index 0.
     */
    public String getLargePicture(int i){
        return getS3PictureUrl(i,1);
    }

    public void setMatchId(String _matchId) {
        matchId = _matchId;
    }

    public void setLastMessage(Message _lastMessage){
        lastMessage = _lastMessage;
    }


    /**
     * Posts the token, filter values, bio, interested_in and the Gson JSON of fbPictures as form
     * fields to users/update; the outcome is seen only through the handler passed below.
     */
    public void updatePreferences(String token, final Context context){
        RequestParams params = new RequestParams();
        params.put("x-access-token", token);
        params.put("age_min", age_min);
        params.put("age_max", age_max);
        params.put("distance_filter", distance_filter);
        params.put("bio", bio);
        // Sent as the list's toString text, for example "[1, 2]", rather than as repeated
        // parameters.
        params.put("interested_in", interested_in.toString());

        Gson gson = new Gson();
        Log.d("UPDATE JSON U", gson.toJson(fbPictures));
        String json = gson.toJson(fbPictures);
        Log.d("UPDATE JSON", json);
        params.put("pictures", json);

        Log.d("USER", "UPDATING USER");
        APIClient.post("users/update", context, params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                System.out.println(errorResponse);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                System.out.println(response);
                // Only a success response sends the feed-update broadcast; a failure just prints
                // the error body.
                Broadcasts broadcasts = new Broadcasts(context);
                broadcasts.sendUpdateFeedBroadcast();
            }


        });


    }

}
