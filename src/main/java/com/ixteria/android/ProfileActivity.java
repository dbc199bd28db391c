/*
 * Shows the stored user's profile for viewing: a stack of pictures that cycles on tap, the name,
 * age and education, the bio, and a list of interests fetched from the server. onCreate parses the
 * user from shared preferences, fills the views and starts the interests request. The request's
 * success handler adds each interest to the adapter and then sizes the list to fit all of its
 * rows. onResume parses the whole user again and reruns setupPictures, so changes saved by the
 * preferences screen appear on return.
 */
package com.ixteria.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixteria.messaging.CommonInterestAdapter.CommonInterestAdapter;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    SharedPreferences sharedPref;
    public User thisUser;

    TextView profileBio;
    TextView profileName;
    TextView profileDetails;
    TextView aboutMeTitle;
    ArrayList<ImageView> profileImage = new ArrayList<>();
    Context context;
    private ListView commonInterestsList;
    private CommonInterestAdapter interestsAdapter;

    /**
     * Index of the picture currently shown; each tap advances it modulo the number of loaded
     * slots.
     */
    int pictureCount = 0;

    /**
     * Initialise the profile activity.
     * Populate it with the thisUser attributes from shared preferences
     * This activity presents them in a nice cover-sheet show-off way.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        context = this;

        sharedPref = this.getSharedPreferences((getString(R.string.preference_file_key)), Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString(String.valueOf(R.string.this_user), null);

        if(json != null){
            thisUser = gson.fromJson(json, User.class);
        }

        profileImage.add((ImageView) findViewById(R.id.profile_image));
        profileImage.add((ImageView) findViewById(R.id.profile_image_2));
        profileImage.add((ImageView) findViewById(R.id.profile_image_3));
        profileImage.add((ImageView) findViewById(R.id.profile_image_4));
        profileImage.add((ImageView) findViewById(R.id.profile_image_5));

        profileName = (TextView) findViewById(R.id.profile_name);
        profileDetails = (TextView) findViewById(R.id.profile_sub_info);
        profileBio = (TextView) findViewById(R.id.profile_bio);
        aboutMeTitle = (TextView) findViewById(R.id.about_me_title);



        setupPictures();

        profileName.setText(thisUser.name);
        profileDetails.setText(thisUser.age() + ", " + thisUser.education);
        profileBio.setText(thisUser.bio);

        // Only an empty string hides the bio and its title; the comparison is made on the literal,
        // so a null bio does not throw.
        if("".equals(thisUser.bio)){
            aboutMeTitle.setVisibility(View.GONE);
            profileBio.setVisibility(View.GONE);
        }

        commonInterestsList = (ListView) findViewById(R.id.things_to_do_list);
        interestsAdapter = new CommonInterestAdapter(this, this);
        commonInterestsList.setAdapter(interestsAdapter);

        // The request completes after onCreate returns, so the list is filled and resized in the
        // success handler.
        APIClient.get("users/me/interests", context,null, new JsonHttpResponseHandler(){
            @Override
            public void onStart(){
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
                // A failure only prints the error body, and the list stays empty.
                System.out.println(errorResponse);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
                Log.d("COMMON INTERESS", response.toString());

                try {
                    // Each element of the interests array becomes one Deal row. A malformed
                    // element ends the loop there, and the rows added before it are kept.
                    for(int i = 0; i < response.getJSONArray("interests").length(); i++) {
                        Deal deal = new Deal(response.getJSONArray("interests").getJSONObject(i));
                        interestsAdapter.addInterest(deal);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This runs even after a parse error, so the list fits whatever rows were added.
                setListViewHeightBasedOnChildren(commonInterestsList, interestsAdapter, interestsAdapter.getCount());
            }
        });
    }

    protected void onResume() {
        Log.d("Preferences:", "Resuming");
        Gson gson = new Gson();
        String json = sharedPref.getString(String.valueOf(R.string.this_user), null);

        if(json != null){
            // Unlike the preferences screen, the whole user is replaced here, which picks up
            // everything saved there.
            thisUser = gson.fromJson(json, User.class);
        }

        setupPictures();

        super.onResume();
    }

    public void setupPictures(){
        // Only slots with a picture are loaded and given a tap handler, up to the five slots.
        for(int i = 0; i < thisUser.fbPictures.size() && i < profileImage.size(); i++){
            Picasso.with(this).load(thisUser.getLargePicture(i)).fit().centerCrop().into(profileImage.get(i));

            profileImage.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("CLICKED", String.valueOf(pictureCount));

                    // Any tap advances from the shown picture and wraps around: with 3 pictures,
                    // index 2 goes to 0. The current picture is hidden before the next one is
                    // shown, so a single picture stays.
                    profileImage.get(pictureCount).setVisibility(View.INVISIBLE);
                    int shown = Math.min(thisUser.fbPictures.size(), profileImage.size());
                    profileImage.get((pictureCount + 1) % shown).setVisibility(View.VISIBLE);
                    pictureCount = (pictureCount + 1) % shown;
                }

            });
        }

    }

    public void openPreferences(View v){

        Intent intent = new Intent(context, PreferencesActivity.class);
        startActivity(intent);
    }

    /**
     * Sets the list's height to the sum of its rows plus dividers, so it shows all of its content
     * instead of scrolling. Each row is built by the adapter, with the previous row view passed
     * back as convertView, and measured against the list's current width with no height limit.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, CommonInterestAdapter listAdapter, int count) {
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        int totalHeight = 0;
        // UNSPECIFIED mode lets each row report its natural width.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            listItem = listAdapter.getView(i, listItem, listView);

            if(i == 0){
                // Only the first row gets explicit layout params; later calls pass this view back
                // to the adapter as convertView.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // count rows have count - 1 dividers, so 3 rows of 100 px with a 2 px divider give 304.
        // With count 0 there is no divider and the height is 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(count - 1, 0));
        listView.setLayoutParams(params);
    }
}
