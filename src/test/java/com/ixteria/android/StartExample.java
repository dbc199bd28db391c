/*
 * Walks the sign-in flow for a person to watch and asserts nothing. It creates two other accounts
 * and signs in with a Facebook token for account 10001. It then grants the two location
 * permissions in the order the launcher asks and starts MainActivity from the launcher's intent.
 * Once both card decks have cards, it prints the tab count, the selected tab and the first card of
 * each deck.
 */
package com.ixteria.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, as the README says: `mvn -B test -Dtest=StartExample
 * -Dsurefire.failIfNoSpecifiedTests=false`. Signs in as the stand-in account Alex and prints what
 * the main screen shows. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends AppTest {

    @Test
    public void start() throws Exception {
        // These accounts give the people feed someone to show.
        for (String other : new String[]{"10002", "10003"}) {
            signUp(other);
        }
        // The launcher signs in with the current access token; StartTest shows that with none it
        // stores nothing.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "10001"));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.login_button).performClick();
        waitUntil(() -> shadowOf(launcher).getLastRequestedPermission() != null);
        // Coarse location is granted first and fine location second, with the codes 0 and 1 passed
        // to grant.
        grant(launcher, 0, Manifest.permission.ACCESS_COARSE_LOCATION);
        grant(launcher, 1, Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not start the next activity itself, so the launcher's recorded intent
        // is used to build MainActivity.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Cards load asynchronously, and the findViewById calls below find nothing until both
        // decks have children.
        waitUntil(() -> main.tabsAdapter.dealsFeed.cardStack.getChildCount() > 0
                && main.tabsAdapter.userFeed.cardStack.getChildCount() > 0);

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        System.out.println("Main screen of " + main.thisUser.name + ": " + tabs.getTabCount()
                + " tabs (deals, people, matches), selected tab " + tabs.getSelectedTabPosition());
        // findViewById on the stack returns the first matching view in a depth-first search, so
        // the text printed comes from the first card.
        TextView deal = (TextView) main.tabsAdapter.dealsFeed.cardStack.findViewById(R.id.deal_title);
        TextView city = (TextView) main.tabsAdapter.dealsFeed.cardStack.findViewById(R.id.deal_location);
        System.out.println("First deal card: " + deal.getText() + ", " + city.getText());
        TextView person = (TextView) main.tabsAdapter.userFeed.cardStack.findViewById(R.id.user_name);
        TextView details = (TextView) main.tabsAdapter.userFeed.cardStack.findViewById(R.id.user_details);
        System.out.println("First person card: " + person.getText() + ", " + details.getText());
    }
}
