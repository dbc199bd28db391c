package com.ixteria.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Opens MainActivity when a user token is stored, otherwise shows the Facebook login slide and
 * answers its location-permission requests.
 */
public class LauncherActivity extends AppCompatActivity {

    FacebookLoginFragment loginFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        if (sharedPref.getString(getString(R.string.user_token), null) != null) {
            openMain();
            return;
        }
        loginFragment = FacebookLoginFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, loginFragment).commit();
    }

    /**
     * A grant carries the chain on to its next step; a refusal ends it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loginFragment.askForLocation();
        } else {
            openMain();
        }
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
