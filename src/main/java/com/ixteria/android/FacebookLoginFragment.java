/*
 * Runs the login slide of an intro flow. A Facebook login button, on success, posts the user id
 * and access token to the "users" endpoint. It then stores the token and expiry the server returns
 * in shared preferences and walks the location-permission chain. Control passes from the SDK
 * callback registered in onCreateView, through the HTTP handler, into saveUserToken and then
 * askForLocation. Once both permissions are held, askForLocation opens MainActivity and finishes
 * the host activity. The SDK reaches that callback only because onActivityResult forwards results
 * to the shared callbackManager.
 */
package com.ixteria.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.ixteria.notifications.Broadcasts;
import com.heinrichreimersoftware.materialintro.app.SlideFragment;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginFragment extends SlideFragment {

    View rootView;
    SharedPreferences sharedPref;
    private LoginButton loginButton;
    private CallbackManager callbackManager;
    private ProgressBar spinner;
    Activity activity;
    Context context;
    /**
     * Holds the last token passed to saveUserToken; askForLocation broadcasts it once both
     * permissions are granted.
     */
    String token;
    /**
     * Request codes for the two permission prompts. The results go to the host activity, because
     * the requests are made through it rather than through this fragment.
     */
    private final static int PERMISSION_ACCESS_COARSE_LOCATION = 0;
    private final static int PERMISSION_ACCESS_FINE_LOCATION = 1;



    @Override
    public boolean canGoForward() {
        // The intro never moves past this slide on its own. It is left only when askForLocation
        // starts MainActivity and finishes the host activity.
        return false;
    }

    public static FacebookLoginFragment newInstance() {
        return new FacebookLoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_login, container, false);


        context = getActivity();
        activity = getActivity();
        sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key),(Context.MODE_PRIVATE));

        spinner = (ProgressBar)rootView.findViewById(R.id.creatingUserSpinner);
        loginButton = (LoginButton) rootView.findViewById(R.id.login_button);
        loginButton.setVisibility(View.VISIBLE);
        // Must exist before registerCallback below, and onActivityResult feeds it the login
        // screen's result. Without that forwarding, none of the callback methods run.
        callbackManager = CallbackManager.Factory.create();

        loginButton.setReadPermissions(Arrays.asList(
                "email",
                "public_profile",
                "user_birthday",
                "user_education_history",
                "user_photos"));

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("REGISTRATION", "FB LOGIN SUCCESS");
                Log.d("FB Details: ID:",loginResult.getAccessToken().getUserId());
                RequestParams givenParams = new RequestParams();
                givenParams.put("user_id", loginResult.getAccessToken().getUserId());
                givenParams.put("fb_token", loginResult.getAccessToken().getToken());

                // Hiding the button while the request runs keeps a second login from being
                // started; the failure handler shows it again.
                loginButton.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);

                APIClient.post("users",  context, givenParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        loginButton.setVisibility(View.GONE);
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        try {
                            Log.d("REGISTRATION", "ACCOUNT CREATED");
                            // The response must hold both "token" and "expiresOn". If either is
                            // missing, the JSONException is only printed, nothing is saved and the
                            // permission chain never starts.
                            saveUserToken(response.getString("token"), response.getString("expiresOn"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        Log.d("REGISTRATION", "ACCOUNT CREATION FAILED");
                        // The button comes back so that the user can sign in again.
                        spinner.setVisibility(View.GONE);
                        loginButton.setVisibility(View.VISIBLE);

                    }
                });
            }

            @Override
            public void onCancel() {
                // Cancel and error only log. The button is hidden only on the success path, so it
                // stays visible here and the user can try again.
                Log.d("FB", "Login attempt canceled.");
            }

            @Override
            public void onError(FacebookException e) {
                Log.d("FB", "Login attempt failed.");
                Log.d("FB", String.valueOf(e));
            }


        });

        return rootView;
    }

    public void saveUserToken(String _token, String _expiresOn) throws IOException {
        Log.d("REGISTRATION", "Saving User TOken");
        // Kept in this field as well as in preferences, since askForLocation reads it from here.
        token = _token;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getString(R.string.user_token), token);
        editor.putString(getString(R.string.user_token_expiry), _expiresOn);

        // commit writes synchronously, so the token is stored before askForLocation can open
        // MainActivity.
        editor.commit();

        askForLocation();
    }

    /**
     * One step of the permission chain: asks for the first location permission still missing.
     * The launcher calls it again after each grant. Once both are granted, the location update is
     * broadcast and the main screen opens.
     */
    public void askForLocation() {
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Coarse is asked before fine, and each request names only one permission. Starting
            // from nothing granted, a full pass therefore takes two prompts and two calls back
            // into this method.
            ActivityCompat.requestPermissions(this.activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_ACCESS_COARSE_LOCATION);

            Log.d("REGISTRATION 2", "ASKING FOR PERMISIONS");
        }else{
            if(ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this.activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_ACCESS_FINE_LOCATION);
                Log.d("REGISTRATION 2", "ASKING FOR PERMISSIONS 2");
            }else{
                // Reached only when both checks pass. If both were granted earlier, this happens
                // on the first call and no prompt appears at all.
                new Broadcasts(this.context).sendUpdateLocationBroadcast(token);
                startActivity(new Intent(this.context, MainActivity.class));
                this.activity.finish();
            }
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the login screen's result to callbackManager, which dispatches it to the callback
        // registered in onCreateView.
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }
}
