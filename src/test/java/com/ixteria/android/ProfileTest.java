/*
 * Tests the profile screen built from the stored user: the name, the age and college line, the
 * bio, liked deals listed as interests, pictures that cycle on each tap, and the preferences link.
 * The expected age is computed from a fixed birth date against today, so the assertion stays right
 * over time. The last part rebuilds the screen with one picture and then six to check the cycle at
 * both ends.
 */
package com.ixteria.android;

import static com.ixteria.android.DealFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.Period;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest {

    @Test
    public void showsTheStoredUserAndTheirInterests() throws Exception {
        String alex = signIn("10001");
        call("POST", "users/update", token(alex) + "&bio=Climbing+and+coffee");
        // Two deal likes give the two rows the interest list waits for.
        call("POST", "deals/like/deal-04", token(alex));
        call("POST", "deals/like/deal-07", token(alex));
        storeUser(alex);

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        View screen = profile.getWindow().getDecorView();
        assertEquals("Alex", text(screen, R.id.profile_name));
        // Period.between counts whole years, so the age only rises once the birthday has passed.
        int age = Period.between(LocalDate.of(1994, 3, 2), LocalDate.now()).getYears();
        assertEquals(age + ", Trinity College", text(screen, R.id.profile_sub_info));
        assertEquals("Climbing and coffee", text(screen, R.id.profile_bio));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.about_me_title).getVisibility());

        ListView interests = (ListView) profile.findViewById(R.id.things_to_do_list);
        waitUntil(() -> interests.getCount() == 2);
        assertEquals("Cinema pass", ((Deal) interests.getItemAtPosition(0)).cardTitle);
        assertEquals("Cooking class", ((Deal) interests.getItemAtPosition(1)).cardTitle);

        // Three pictures: each tap shows the next, and the third wraps round to the first.
        View[] pictures = {profile.findViewById(R.id.profile_image), profile.findViewById(R.id.profile_image_2),
                profile.findViewById(R.id.profile_image_3)};
        // At tap 1, picture 0 is clicked, picture 1 shows and picture 0 hides; at tap 3, picture 2
        // is clicked and picture 0 (3 % 3) shows again.
        for (int tap = 1; tap <= 3; tap++) {
            pictures[(tap - 1) % 3].performClick();
            assertEquals(View.VISIBLE, pictures[tap % 3].getVisibility());
            assertEquals(View.INVISIBLE, pictures[(tap - 1) % 3].getVisibility());
        }

        clickText(screen, "Preferences");
        assertEquals(PreferencesActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // A single picture stays when tapped; six pictures in five slots come back to the first.
        for (int count : new int[]{1, 6}) {
            setPictures(alex, count);
            storeUser(alex);
            View first = Robolectric.buildActivity(ProfileActivity.class).setup().get().findViewById(R.id.profile_image);
            // Math.min gives one tap for a single picture and five for six pictures; either way
            // the first picture is visible at the end.
            for (int tap = 0; tap < Math.min(count, 5); tap++) {
                first.performClick();
            }
            assertEquals(View.VISIBLE, first.getVisibility());
        }
    }
}
