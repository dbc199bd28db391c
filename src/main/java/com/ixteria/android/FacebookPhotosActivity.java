/*
 * Shows the user's Facebook photos in a grid, loads them a page at a time from the Graph API, and
 * lets the user pick one to add to the stored user. getFbPictures fetches a page and appends each
 * parsed Picture to the grid adapter. The scroll listener calls it again at the bottom of the
 * grid, guarded by isLoading, and the cursor in after carries one page on to the next. Tapping a
 * tile opens a large viewer and sets selectedPicture. Confirming adds that picture to
 * thisUser.fbPictures, and leaveAndSave writes thisUser back to preferences as JSON before
 * closing.
 */
package com.ixteria.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.ixteria.photoGallery.GridViewAdapter;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPhotosActivity extends AppCompatActivity {
    SharedPreferences sharedPref;
    Context context;
    ArrayList<Picture> pictures = new ArrayList<>();
    public Picture selectedPicture;
    private FrameLayout largeViewer;
    private ImageView largeViewerImage;
    private ImageView confirmPicture;
    private GridViewAdapter gridAdapter;
    private GridView gridView;
    public User thisUser;
    /**
     * True while a page request is in flight. It starts true, so scrolling cannot start a second
     * fetch before the first page arrives.
     */
    private Boolean isLoading = true;
    /**
     * Cursor returned with the latest page. It is null until the first page is read, so the first
     * request starts from the beginning.
     */
    private String after = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_grid);
        context = this;
        sharedPref = this.getSharedPreferences(getString(R.string.preference_file_key),(Context.MODE_PRIVATE));

        Gson gson = new Gson();
        // The key is the resource id turned into digits, not the string the id names. leaveAndSave
        // uses the same expression, so the two must change together. With nothing stored, thisUser
        // stays null.
        String json = sharedPref.getString(String.valueOf(R.string.this_user), null);
        if(json != null){
            thisUser = gson.fromJson(json, User.class);
        }

        gridView = (GridView) findViewById(R.id.gridView);
        gridAdapter = new GridViewAdapter(this, R.layout.photo_grid_item, pictures);
        gridView.setAdapter(gridAdapter);
        largeViewer = (FrameLayout) findViewById(R.id.photoViewer);
        largeViewerImage = (ImageView) findViewById(R.id.photoViewerImage);
        confirmPicture = (ImageView) findViewById(R.id.confirmPicture);
        largeViewer.setVisibility(View.GONE);

        getFbPictures();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Taps are ignored while the viewer is open, so selectedPicture changes only after
                // the viewer is closed.
                if(largeViewer.getVisibility() == View.GONE) {
                    Picture pic = (Picture) parent.getItemAtPosition(position);
                    selectedPicture = pic;

                    Picasso.with(context).load(pic.getPictureQualitySource(1)).fit().centerCrop().into(largeViewerImage);
                    largeViewer.setVisibility(View.VISIBLE);
                }
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen; for example, first 20 plus 10 visible
                // reaches a total of 30.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // The size check needs at least ten loaded pictures, so a short or empty first
                    // page does not set off a fetch each time onScroll fires. isLoading blocks a
                    // second request while one is pending.
                    if(pictures.size() > 9 && isLoading == false) {
                        isLoading = true;
                        // End has been reached
                        Log.d("FB Photos", "End Reached");
                        getFbPictures();
                    }
                }
            }
        });
        largeViewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                largeViewer.setVisibility(View.GONE);
                selectedPicture = null;
            }
        });



        confirmPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a user loaded in onCreate and an open viewer, since selectedPicture is set
                // only by a tile tap.
                thisUser.fbPictures.add(selectedPicture);
                leaveAndSave();
            }
        });

    }

    public void getFbPictures(){
        isLoading = true;
        // The SDK is initialised before the request is built, and newMeRequest uses whichever
        // access token is current.
        FacebookSdk.sdkInitialize(context);
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.d("FB Photos", String.valueOf(object));
                        JSONArray photos;

                        if(object != null){
                            try {
                                if (object.has("photos")){
                                    // The cursor is read before the data. A page without a paging
                                    // block therefore throws here and adds nothing.
                                    after = object.getJSONObject("photos").getJSONObject("paging").getJSONObject("cursors").getString("after");
                                    // get the JsonArray from the object
                                    photos = object.getJSONObject("photos").getJSONArray("data");
                                    for(int i = 0; i < photos.length(); i++){
                                        ArrayList<FbImage> fbImages = new ArrayList<>();
                                        // Each entry in the photo's images array becomes an
                                        // FbImage built from its source, height and width.
                                        for(int j = 0; j < photos.getJSONObject(i).getJSONArray("images").length(); j++){
                                            fbImages.add(new FbImage(
                                                    photos.getJSONObject(i).getJSONArray("images").getJSONObject(j).getString("source"),
                                                    photos.getJSONObject(i).getJSONArray("images").getJSONObject(j).getInt("height"),
                                                    photos.getJSONObject(i).getJSONArray("images").getJSONObject(j).getInt("width")
                                            ));
                                        }
                                        Picture p = new Picture(
                                                photos.getJSONObject(i).getString("id"),
                                                photos.getJSONObject(i).getString("created_time"),
                                                fbImages,
                                                photos.getJSONObject(i).getString("picture"),
                                                photos.getJSONObject(i).getInt("width")
                                        );
                                        // The adapter is refreshed after each photo, so tiles
                                        // appear as the page is parsed. If a later photo throws,
                                        // the earlier ones stay.
                                        gridAdapter.add(p);
                                        gridAdapter.notifyDataSetChanged();

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Reset on every outcome, including a null object or a parse error, so the
                        // next scroll to the end can try again. When the response has no photos
                        // field, after keeps its old value.
                        isLoading = false;
                        Log.d("FB PHOTOS, L: ", String.valueOf(pictures.size()));
                    }
                });
        Bundle parameters = new Bundle();
        String query = "photos.limit(100)";
        String queryAfter = "";
        if(after != null){
            queryAfter = ".after(" + after + ")";
        }
        // The first call gives photos.limit(100){id,name,picture,created_time,width,images}. With
        // a cursor C it becomes photos.limit(100).after(C){...}, which asks for the page that
        // follows.
        query += queryAfter + "{id,name,picture,created_time,width,images}";
        parameters.putString("fields", query);
        request.setParameters(parameters);
        // Returns at once; the callback above runs when the response arrives.
        request.executeAsync();
    }

    public void leaveAndSave(){
        Gson gson = new Gson();
        // Serialises the whole user, including any picture added by the confirm button, under the
        // same key onCreate reads.
        String json = gson.toJson(thisUser);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        prefsEditor.putString(String.valueOf(R.string.this_user), json);
        prefsEditor.commit();

        // Calls the base back handling directly and skips this class's override, which would
        // otherwise call leaveAndSave again.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // A back press with the viewer open closes it and clears the selection; a back press with
        // the viewer closed saves and leaves.
        if(largeViewer.getVisibility() != View.GONE) {
            largeViewer.setVisibility(View.GONE);
            selectedPicture = null;
        }else{
            leaveAndSave();
        }
    }

}
