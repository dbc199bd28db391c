/*
 * Checks the Facebook photo picker against the local test backend. The grid loads photos a page at
 * a time, and scrolling to the end fetches the rest. Choosing one photo, through the preview and
 * confirm, adds it to the cached user and closes the screen.
 */
package com.ixteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.facebook.AccessToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookPhotosTest extends AppTest {

    @Test
    public void pagesThePhotosAndAddsTheChosenOne() throws Exception {
        JSONObject data = new JSONObject(shippedData());
        JSONObject account = data.getJSONArray("accounts").getJSONObject(0);
        JSONArray photos = account.getJSONArray("photos");
        // Pads the first account's photos with copies under new ids up to 130, so the grid needs a
        // first page of 100 and a second of 30.
        for (int i = photos.length(); i < 130; i++) {
            photos.put(new JSONObject(photos.getJSONObject(0).toString()).put("id", "extra" + i));
        }
        useData(data.toString());
        storeUser(signIn(account.getString("id")));
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", account.getString("id")));

        FacebookPhotosActivity grid = Robolectric.buildActivity(FacebookPhotosActivity.class).setup().get();
        GridView cells = (GridView) grid.findViewById(R.id.gridView);
        waitUntil(() -> cells.getCount() == 100);
        // Selecting the last cell of the first page counts as reaching the end and triggers the
        // second request.
        cells.setSelection(99);
        waitUntil(() -> cells.getCount() == 130);

        View preview = grid.findViewById(R.id.photoViewer);
        // Position 120 lies in the second page, so this also proves the appended photos can be
        // picked.
        cells.performItemClick(null, 120, 120);
        assertEquals(View.VISIBLE, preview.getVisibility());
        preview.performClick();
        assertEquals(View.GONE, preview.getVisibility());
        // Closing the preview dropped the choice, so the photo is tapped again before confirming.
        cells.performItemClick(null, 120, 120);
        grid.findViewById(R.id.confirmPicture).performClick();
        assertTrue(grid.isFinishing());
        // The user had three pictures, so the chosen photo is appended fourth, at index 3.
        assertEquals(4, storedUser().fbPictures.size());
        assertEquals("extra120", storedUser().fbPictures.get(3).id);
    }
}
