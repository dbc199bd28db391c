/*
 * Lets the user edit their stored profile, then save it: pictures, bio, search distance, age range
 * and the two interest switches. onCreate parses the user from private shared preferences, fills
 * the views and attaches listeners that write each edit into thisUser in memory only.
 * setupPictures lays out up to five picture slots from thisUser.fbPictures, and runs again after a
 * delete and on every resume, when only the picture list is reloaded from storage. Nothing is sent
 * or stored until leaveAndSave runs, from either the back button or the save menu item.
 */
package com.ixteria.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import io.apptik.widget.MultiSlider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.danlew.android.joda.JodaTimeAndroid;

public class PreferencesActivity extends AppCompatActivity {
    SharedPreferences sharedPref;
	public User thisUser;

    /**
     * These lists are indexed by slot 0 to 4, so the large image, thumbnail and delete badge of
     * one slot share an index.
     */
    ArrayList<ImageView> profileImage = new ArrayList<>();
    ArrayList<CircleImageView> profileThumbnail = new ArrayList<>();
    ArrayList<CircleImageView> deleteButton = new ArrayList<>();
    /**
     * Six spacers for five slots: setupPictures shows spacer i with slot i and hides spacer i+1
     * when it hides slot i, so spacer 0 is always shown.
     */
    ArrayList<Space> spacers =  new ArrayList<Space>();

    /**
     * Index of the slot whose large image is visible; a thumbnail tap sets it, and a delete steps
     * it back by one but never below 0.
     */
    int pictureCount = 0;
    TextView profileBio;
    MultiSlider distanceSlider;
    TextView distanceValue;
    MultiSlider ageSlider;
    TextView ageValue;

    Switch showMen;
    Switch showWomen;
    /**
     * Holds the loaded age range, distance and bio as text keyed by field name; filled once in
     * onCreate from the parsed user.
     */
    Map<String, String> settings = new HashMap<>();
    Context context;

    /**
     * Initialise the preferences activity.
     * Populate it with the thisUser attributes from shared preferences
     * and let the user edit pictures, bio, distance, age range and interests.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        JodaTimeAndroid.init(this);
        context = this;

        // The user is kept as one Gson JSON string, and its key is the resource id of this_user
        // written as decimal text, not the string resource's value; every read and write in both
        // activities uses that same form.
        sharedPref = this.getSharedPreferences((getString(R.string.preference_file_key)), Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString(String.valueOf(R.string.this_user), null);

        if(json != null){
            thisUser = gson.fromJson(json, User.class);
        }

        // The order added here sets the slot index, and slot i shows fbPictures entry i.
        profileImage.add((ImageView) findViewById(R.id.profile_image_1));
        profileImage.add((ImageView) findViewById(R.id.profile_image_2));
        profileImage.add((ImageView) findViewById(R.id.profile_image_3));
        profileImage.add((ImageView) findViewById(R.id.profile_image_4));
        profileImage.add((ImageView) findViewById(R.id.profile_image_5));

        profileThumbnail.add((CircleImageView) findViewById(R.id.profile_thumb_1));
        profileThumbnail.add((CircleImageView) findViewById(R.id.profile_thumb_2));
        profileThumbnail.add((CircleImageView) findViewById(R.id.profile_thumb_3));
        profileThumbnail.add((CircleImageView) findViewById(R.id.profile_thumb_4));
        profileThumbnail.add((CircleImageView) findViewById(R.id.profile_thumb_5));

        deleteButton.add((CircleImageView) findViewById(R.id.profile_thumb_del_1));
        deleteButton.add((CircleImageView) findViewById(R.id.profile_thumb_del_2));
        deleteButton.add((CircleImageView) findViewById(R.id.profile_thumb_del_3));
        deleteButton.add((CircleImageView) findViewById(R.id.profile_thumb_del_4));
        deleteButton.add((CircleImageView) findViewById(R.id.profile_thumb_del_5));

        spacers.add((Space) findViewById(R.id.pic_space_0));
        spacers.add((Space) findViewById(R.id.pic_space_1));
        spacers.add((Space) findViewById(R.id.pic_space_2));
        spacers.add((Space) findViewById(R.id.pic_space_3));
        spacers.add((Space) findViewById(R.id.pic_space_4));
        spacers.add((Space) findViewById(R.id.pic_space_5));

        profileBio = (TextView) findViewById(R.id.profile_bio);

        distanceSlider = (MultiSlider) findViewById(R.id.profile_distance);
        distanceValue = (TextView) findViewById(R.id.distance_value);

        showMen = (Switch) findViewById(R.id.profile_show_men);
        showWomen = (Switch) findViewById(R.id.profile_show_women);

        ageValue = (TextView) findViewById(R.id.profile_age_range_value);
        ageSlider = (MultiSlider) findViewById(R.id.profile_age_range);

        Log.d("PREFERENCES", String.valueOf(thisUser.age_min));
        settings.put("age_min", String.valueOf(thisUser.age_min));
        settings.put("age_max", String.valueOf(thisUser.age_max));
        settings.put("distance_filter", String.valueOf(thisUser.distance_filter));
        settings.put("bio", thisUser.bio);

        setupPictures();

        Log.d("THIS USER", thisUser.name);
        String bio = thisUser.bio;
        // The placeholder is only displayed; thisUser.bio keeps its null or empty value, so the
        // edit dialog opens blank instead of showing the placeholder.
        if(bio == null || bio.isEmpty()){
            bio = "Tap to add a bio..";
        }
        profileBio.setText(bio);

        distanceValue.setText(String.valueOf(thisUser.distance_filter) + "km");
        // The sliders get their values before their change listeners are attached below, so these
        // calls do not write back into thisUser.
        distanceSlider.getThumb(0).setValue(thisUser.distance_filter);

        // In interested_in, 0 goes with the men switch and 1 with the women switch.
        showMen.setChecked(thisUser.interested_in.contains(0));
        // Likewise, the switches are set before they have listeners, so interested_in is not
        // changed here.
        showWomen.setChecked(thisUser.interested_in.contains(1));

        ageValue.setText(thisUser.age_min + " - " + thisUser.age_max);
        ageSlider.getThumb(0).setValue(thisUser.age_min);
        ageSlider.getThumb(1).setValue(thisUser.age_max);

        // The dialog is seeded from the in-memory bio, and only Save changes it.
        profileBio.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                LayoutInflater inflater=LayoutInflater.from(context);
                View layout=inflater.inflate(R.layout.dialogue_bio_edit, null);

                final EditText bioTextET = (EditText) layout.findViewById(R.id.bio_text);
                bioTextET.setText(thisUser.bio);
                bioTextET.setTextColor(Color.BLACK);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Set up the dialog content
                builder.setTitle("Edit About Me").setView(layout);

                // Add action buttons
                builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        Log.d("BIO TEXt", bioTextET.getText().toString());
                        String newBio = bioTextET.getText().toString();
                        // Only the in-memory user and the label change; the new bio is stored and
                        // sent later by leaveAndSave.
                        thisUser.bio = newBio;
                        profileBio.setText(newBio);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel leaves the bio as it was; AlertDialog buttons dismiss the dialog by
                    // default, so nothing more is needed.
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

                // Create the AlertDialog
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Only thumb 0 drives the distance, and values from any other thumb are ignored. Moving it
        // to 25 sets distance_filter to 25 and shows 25km.
        distanceSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                if(thumbIndex == 0){
                    thisUser.distance_filter = value;
                    distanceValue.setText(String.valueOf(thisUser.distance_filter) + "km");
                }
            }
        });

        // Thumb 0 is the lower bound and thumb 1 the upper. The label is rebuilt from both stored
        // values on each move, so with a minimum of 18, moving thumb 1 to 40 shows 18 - 40.
        ageSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                if(thumbIndex == 0){
                    thisUser.age_min = value;
                }
                else if(thumbIndex == 1){
                    thisUser.age_max = value;
                }
                ageValue.setText(String.valueOf(thisUser.age_min) + " - " + String.valueOf(thisUser.age_max));
            }
        });

        // Unchecking rebuilds the list from the other switch instead of removing 0, so [0, 1] with
        // women still checked becomes [1]. Checking adds 0 only when it is absent, which keeps
        // duplicates out.
        showMen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(thisUser.interested_in.contains(0) && ! isChecked){
                    thisUser.interested_in = new ArrayList<Integer>();
                    if(showWomen.isChecked()){
                        thisUser.interested_in.add(1);
                    }
                } else if(! thisUser.interested_in.contains(0) && isChecked){
                    thisUser.interested_in.add(0);
                }
            }
        });

        // Mirror of the men switch for value 1: unchecking while men is on leaves [0], and
        // unchecking while men is off leaves an empty list.
        showWomen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(thisUser.interested_in.contains(1) && ! isChecked){
                    thisUser.interested_in = new ArrayList<Integer>();
                    if(showMen.isChecked()){
                        thisUser.interested_in.add(0);
                    }
                } else if(! thisUser.interested_in.contains(1) && isChecked){
                    thisUser.interested_in.add(1);
                }
            }
        });
    }

    /**
     * Reloads the stored pictures every time the activity returns, so a picture added while it was
     * paused is shown. The other unsaved edits on screen stay. On first start it runs right after
     * onCreate, repeating the load and setupPictures.
     */
    protected void onResume() {
        Log.d("Preferences:", "Resuming");
        Gson gson = new Gson();
        String json = sharedPref.getString(String.valueOf(R.string.this_user), null);

        if(json != null){
            // Only fbPictures is taken from the freshly parsed user; the rest of that parse is
            // dropped.
            thisUser.fbPictures = gson.fromJson(json, User.class).fbPictures;
        }

        setupPictures();

        super.onResume();
    }

    /**
     * Can run repeatedly: each run rewrites visibility, images and click handlers for the slots it
     * touches. With n pictures, slots 0 to n-1 show pictures, slot n becomes the add button when n
     * is below 5, and slots n+1 to 4 are hidden. For n = 2, slots 0 and 1 hold pictures, slot 2 is
     * the add button, and the second loop hides slots 4 and 3 together with spacers 5 and 4.
     */
    public void setupPictures(){
        Log.d("Pictures Size:", String.valueOf(thisUser.fbPictures.size()));

        // The current slot is shown first, and the loop then hides the other filled slots.
        profileImage.get(pictureCount).setVisibility(View.VISIBLE);

        // Covers the filled slots plus one add slot, capped at five; with 5 pictures there is no
        // add slot.
        for(int i = 0; i < Math.min(thisUser.fbPictures.size() + 1, 5); i++){
            spacers.get(i).setVisibility(View.VISIBLE);
            profileThumbnail.get(i).setVisibility(View.VISIBLE);
            if(i < thisUser.fbPictures.size()) {
                Picasso.with(this).load(thisUser.getLargePicture(i)).fit().centerCrop().into(profileImage.get(i));
                Picasso.with(this).load(thisUser.getThumbnail(i)).fit().centerCrop().into(profileThumbnail.get(i));
                if(i != pictureCount){
                    profileImage.get(i).setVisibility(View.INVISIBLE);
                }
                // Copies the slot index into a final local so the click handlers, which run later,
                // see this iteration's value.
                final int num = i;
                profileThumbnail.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("CLICKED thumb", String.valueOf(num));
                        // Hides the previous large image before showing the tapped one, so tapping
                        // the current slot leaves it visible.
                        profileImage.get(pictureCount).setVisibility(View.INVISIBLE);
                        profileImage.get(num).setVisibility(View.VISIBLE);
                        pictureCount = num;
                    }
                });

                deleteButton.get(i).setVisibility(View.VISIBLE);
                deleteButton.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletion is offered only with three or more pictures, so at least two
                        // remain; with exactly two the toast is shown instead.
                        if(thisUser.fbPictures.size() > 2){
                            Log.d("DEL CLICKED thumb", String.valueOf(num));

                            final AlertDialog confirm = new AlertDialog.Builder(context).
                                    setTitle("Are you sure?")
                                    .setMessage("This will remove this photo from your account")
                                    .setIcon(android.R.drawable.ic_menu_delete)
                                    .setPositiveButton("I'm sure", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Log.d("USER PIC JSON", thisUser.pictures.toString());
                                            thisUser.fbPictures.remove(num);
                                            // Steps the shown slot back by one so it stays inside
                                            // the shorter list; 0 stays 0.
                                            pictureCount = Math.max(0, pictureCount - 1);
                                            Gson gson = new Gson();
                                            String json = gson.toJson(thisUser);

                                            SharedPreferences.Editor prefsEditor = sharedPref.edit();
                                            prefsEditor.putString(String.valueOf(R.string.this_user), json);
                                            // The change is stored at once because onResume
                                            // reloads fbPictures from storage, and without this
                                            // write a later resume would bring the deleted picture
                                            // back.
                                            prefsEditor.commit();
                                            // Redrawing turns the freed last slot into the add
                                            // button.
                                            setupPictures();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).create();

                            // Button colours are set in onShow because getButton returns nothing
                            // before the dialog is shown.
                            confirm.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface shownDialog) {
                                    confirm.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.blackTitle));
                                    confirm.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                                }
                            });

                            confirm.show();
                        }
                        else {
                            Toast.makeText(PreferencesActivity.this, "You must have at least two pictures", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            else {
                Log.d("Preferences:", "Adding the Add");
                // Resolves the add drawable by name at run time.
                int imageResource = this.getResources().getIdentifier("@drawable/pic_thumb_add", null, getPackageName());

                Drawable res = getResources().getDrawable(imageResource);
                profileThumbnail.get(i).setImageDrawable(res);
                profileImage.get(i).setVisibility(View.INVISIBLE);
                deleteButton.get(i).setVisibility(View.GONE);
                profileThumbnail.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Returning from that screen runs onResume, which reloads fbPictures and
                        // reruns this method.
                        Intent intent = new Intent(context, FacebookPhotosActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }
        // Hides each slot after the add slot, counting down from 4 to n+1; with n of 4 or 5 the
        // loop does not run. Spacer i+1 goes with slot i.
        for(int i = 4; i > thisUser.fbPictures.size(); i--){
            profileThumbnail.get(i).setImageDrawable(getResources().getDrawable(getResources().getIdentifier("@drawable/avatar", null, getPackageName())));
            profileImage.get(i).setVisibility(View.INVISIBLE);
            profileThumbnail.get(i).setVisibility(View.GONE);
            spacers.get(i + 1).setVisibility(View.GONE);
            deleteButton.get(i).setVisibility(View.GONE);
            final int num = i;
            // These slots are hidden, so this handler only logs.
            profileThumbnail.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("CLICKED thumb", "To add new image: " + String.valueOf(num));
                }
            });
        }

    }

    /**
     * Shared exit path for the back button and the save item. It sends the in-memory user with the
     * stored token, or the literal no-token default, and writes the JSON back under the same key.
     * It then finishes through super.onBackPressed, because this class's onBackPressed calls back
     * into this method and would recurse.
     */
    public void leaveAndSave(){
        String token = sharedPref.getString(getResources().getString(R.string.user_token), "no-token");
        thisUser.updatePreferences(token, context);

        Gson gson = new Gson();
        String json = gson.toJson(thisUser);

        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        prefsEditor.putString(String.valueOf(R.string.this_user), json);
        // commit blocks until the data is stored, so the screen that opened this one reads the new
        // JSON as soon as it resumes.
        prefsEditor.commit();

        super.onBackPressed();
    }

    /**
     * Passes a plain-text invitation to any app that accepts ACTION_SEND.
     */
    public void shareWynk(View v){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Checkout Wynk, the new way to meet people! https://meetapp.example");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    public void contactUsAndSupport(View v){

        // Starts a send intent prefilled with the support address and subject; the text/html type
        // limits which apps can take it.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "info@meetapp.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Wynk Support");

        startActivity(intent);
    }

    public void openPrivacyPolicy(View v){
        // Opens the policy document in whatever app handles a view intent for that address.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://meetapp.example/privacy-policy.pdf"));
        startActivity(browserIntent);
    }

    public void openTermsOfService(View v){
        Toast.makeText(context, "We are still finalising our Terms of Service", Toast.LENGTH_LONG).show();
    }

    /**
     * Back always saves; the actual finish happens inside leaveAndSave.
     */
    public void onBackPressed(){
        leaveAndSave();
    }

    /**
     * Adds one item with group 0, id 0 and order 0; onOptionsItemSelected matches it by that order
     * value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the save option menu item
        menu.add(0, 0, 0, "Save")
                .setIcon(R.drawable.ic_done_white_48dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Make the toolbar icons dark instead of white
        final Drawable upArrow = menu.getItem(0).getIcon();
        // mutate gives this icon its own drawable state, so the colour filter does not tint other
        // uses of the same resource.
        upArrow.mutate();
        upArrow.setColorFilter(getResources().getColor(R.color.blackTitle), PorterDuff.Mode.SRC_ATOP);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Order 0 is the save item added in onCreateOptionsMenu; any other item gets the default
        // handling.
        switch (item.getOrder()) {
            case 0:
                // Handle save menu items
                leaveAndSave();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
