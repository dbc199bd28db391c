/*
 * Checks model and client rules against profiles and deals fetched through the AppTest helpers.
 * Three tests write objects to a Parcel and read them back: one compares each field, one checks
 * how out-of-range picture indexes are clamped, and one turns match entries into Users. The last
 * test checks which requests carry the stored token. The JSON entries in the match test hold
 * is_match once as a string and once as a boolean, and both must read as true. APIClient.get sends
 * the stored token, and post_sync gets no Context, so it sends none.
 */
package com.ixteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixteria.notifications.NotificationObj;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;


import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the jobs: parcels, picture addresses, match payloads and the token. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {

    @Test
    public void usersNotificationsAndDealsComeBackWholeThroughAParcel() throws Exception {
        String token = signUp("10002");
        User user = new User(call("GET", "users/me", token(token)));
        // Fields set here are not part of the users/me JSON, so the parcel has to carry them on
        // its own, including the nested Message.
        user.setMatchId("1000042");
        user.setLastMessage(new Message("Hi", "1000042", "1000001", new DateTime(1700000000000L), false));
        // roundTrip writes the user and reads it back through User.CREATOR, so each assertion
        // below checks that one field survived.
        User back = roundTrip(user, User.CREATOR);
        assertEquals("Bea", back.name);
        assertEquals("1000042", back.matchId);
        assertEquals("Hi", back.lastMessage.body);
        assertEquals("1000001", back.lastMessage.from);
        assertFalse(back.lastMessage.read);
        // pictures is measured with length() and fbPictures with size(); the profile has three of
        // each.
        assertEquals(3, back.pictures.length());
        assertEquals(3, back.fbPictures.size());
        // Comparing one quality source deep in the third picture checks that each picture's nested
        // image list is written and read back.
        assertEquals(user.fbPictures.get(2).getPictureQualitySource(1), back.fbPictures.get(2).getPictureQualitySource(1));
        assertEquals(user.interested_in, back.interested_in);

        // The first deal of the feed is expected to be titled "Pizza for two" and to have uuid
        // "deal-01".
        Deal deal = new Deal(new JSONArray(request("GET", "deals/feed", token(token))).getJSONObject(0));
        assertEquals("Pizza for two", roundTrip(deal, Deal.CREATOR).cardTitle);
        assertEquals(deal.pictures, roundTrip(deal, Deal.CREATOR).pictures);

        // The notification gets its matches and message after construction, so the parcel must
        // carry users, a message, the deal and the raw JSON array together.
        NotificationObj noti = new NotificationObj("match", new JSONArray().put(new JSONObject().put("name", "Bea")), deal);
        noti.matches.add(user);
        noti.message = user.lastMessage;
        NotificationObj notiBack = roundTrip(noti, NotificationObj.CREATOR);
        assertEquals("Bea", notiBack.matches.get(0).name);
        // The deal given to the constructor comes back as interest.
        assertEquals("deal-01", notiBack.interest.uuid);
        assertEquals("Hi", notiBack.message.body);
        assertEquals("Bea", notiBack.jsonMatches.getJSONObject(0).getString("name"));
    }

    @Test
    public void pictureAddressesClampTheirIndexes() throws Exception {
        User user = new User(call("GET", "users/me", token(signUp("10002"))));
        String first = user.fbPictures.get(0).id;
        String last = user.fbPictures.get(2).id;
        // With no argument, getThumbnail uses the first picture; thumbnails end in "-2.jpg" and
        // large pictures in "-1.jpg".
        assertTrue(user.getThumbnail().endsWith(first + "-2.jpg"));
        assertTrue(user.getLargePicture(7).endsWith(last + "-1.jpg"));
        assertTrue(user.getThumbnail(1).endsWith(user.fbPictures.get(1).id + "-2.jpg"));
        // Quality 5 is out of range and is expected to give the same source as images.get(2).
        assertEquals(user.fbPictures.get(0).images.get(2).source, user.fbPictures.get(0).getPictureQualitySource(5));
    }

    @Test
    public void matchPayloadsBecomeUsersSlotBySlot() throws Exception {
        JSONObject profile = call("GET", "users/me", token(signUp("10002")));
        // Each entry is a separate copy of the profile made from its text, so putting match_id on
        // one does not touch the other.
        JSONArray entries = new JSONArray()
                .put(new JSONObject(profile.toString()).put("match_id", "1000007").put("is_match", "true"))
                .put(new JSONObject(profile.toString()).put("match_id", "1000008").put("is_match", true));
        NotificationObj noti = new NotificationObj("match", entries, null);
        noti.convertJsonArrayToUsers();
        // Users come out in entry order, so slot 0 holds match 1000007.
        assertEquals(2, noti.matches.size());
        assertEquals("1000007", noti.matches.get(0).matchId);
        assertTrue(noti.matches.get(0).isMatch);
        assertTrue(noti.matches.get(1).isMatch);
    }

    @Test
    public void requestsCarryTheStoredTokenOrNoToken() throws Exception {
        // The one-slot array lets the anonymous handler report the status, and 0 means no answer
        // yet, which waitUntil polls for.
        int[] status = new int[1];
        APIClient.get("users/me", context, null, recorder(status));
        waitUntil(() -> status[0] != 0);
        // No token is stored yet, so the backend refuses the call.
        assertEquals(401, status[0]);

        signIn("10001");
        // The status is reset so that waitUntil waits for the new answer instead of seeing the old
        // 401.
        status[0] = 0;
        APIClient.get("users/me", context, null, recorder(status));
        waitUntil(() -> status[0] != 0);
        assertEquals(200, status[0]);

        // post_sync takes no Context, so even with a stored token it sends none.
        status[0] = 0;
        APIClient.post_sync("users/update", new RequestParams("bio", "x"), recorder(status));
        // There is no waitUntil here. The assertion relies on the answer having arrived by the
        // time post_sync returns, and on its callback running once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(401, status[0]);
    }

    /**
     * Success and failure both store the status code, so a 401 and a 200 are read the same way.
     */
    private static JsonHttpResponseHandler recorder(int[] status) {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                status[0] = statusCode;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                status[0] = statusCode;
            }
        };
    }

    /**
     * After writing with flags 0, the position is rewound to 0 so that the creator reads from the
     * start; without this it would read from the end of the written data.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }
}
