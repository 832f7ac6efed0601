/*
 * Checks the columns of a signed-in MainActivity. Each test starts the main screen with
 * AppHost.startMain, finds a column fragment by its name, such as sys:following or sys:menu,
 * through AppHost.column, and inspects or taps its views. Taps that switch account or open a user
 * start a new MainActivity intent. The test builds a second screen from that intent and checks its
 * account, user or selected page.
 */
package net.galnoren.android.tweecha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;


import net.galnoren.android.model.ListPosition;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.activity.OAuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


/** The main screen's columns, from a signed-in MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenJobsTest {
    /**
     * Captured when the test instance is made, which JUnit does anew for each test method.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.signIn();
    }

    @Test
    public void followingAndFollowersColumnsListTheStandInsUsers() throws Exception {
        MainActivity main = AppHost.startMain(AppHost.launcherIntent());
        View following = AppHost.column(main, "sys:following").getView();
        View followers = AppHost.column(main, "sys:followers").getView();
        // The two columns load separately, so the wait lasts until both show their expected users.
        assertTrue(AppHost.waitUntil(() -> AppHost.shownTexts(following).contains("Carol Writer")
                && AppHost.shownTexts(followers).contains("Bob Builder"), 15000));
        // Checked only after the wait, since following must hold both users.
        assertTrue(AppHost.shownTexts(following).contains("Bob Builder"));
        // Followers must list Bob Builder but not Carol Writer.
        assertFalse("carol does not follow alice", AppHost.shownTexts(followers).contains("Carol Writer"));
    }

    @Test
    public void anAccountWhoseNameHoldsARowTypeSeesItsTweets() throws Exception {
        // The tweet is posted before signing in as spacer_sam, so it is already on the server when
        // the home column loads.
        AppHost.clientOf("spacer_sam").updateStatus("Sam's first tweet");
        AppHost.signIn("spacer_sam");
        MainActivity main = AppHost.startMain(AppHost.launcherIntent());
        ListView home = AppHost.column(main, "sys:timeline").getView().findViewById(android.R.id.list);
        // rowWith must find a row holding the tweet; no extra wait is used here.
        assertNotNull(AppHost.rowWith(home, "Sam's first tweet"));
    }

    @Test
    public void tappingAColumnInTheMenuSelectsIt() throws Exception {
        MainActivity main = AppHost.startMain(AppHost.launcherIntent());
        ListView menu = AppHost.column(main, "sys:menu").getView().findViewById(R.id.menuListView);
        // Stays -1 if the menu has no mentions entry, which the assertion below reports.
        int i = -1;
        for (int p = 0; p < menu.getAdapter().getCount(); p++) {
            Object item = menu.getAdapter().getItem(p);
            // Keys carry a prefix before the column name, so the match is on the suffix
            // :sys:mentions.
            if (item instanceof ListPosition && ((ListPosition) item).getKey().endsWith(":sys:mentions")) {
                i = p;
            }
        }
        assertTrue("no mentions row in the menu", i >= 0);
        menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        // Tapping the menu row must move the pager to the mentions column's index.
        assertEquals(main.getColumnNameList().indexOf("sys:mentions"), main.getPager().getCurrentItem());
    }

    @Test
    public void switchingToTheSecondAccountInTheMenuColumnShowsIt() throws Exception {
        // Adds bob's account with his tokens from the server before the main screen starts, so the
        // menu column can show an icon for him.
        OAuthActivity.updateUserAccount(app, true, null, AppHost.server().accessTokenOf("bob"),
                AppHost.server().accessTokenSecretOf("bob"));
        MainActivity main = AppHost.startMain(AppHost.launcherIntent());
        ViewGroup icons = AppHost.column(main, "sys:menu").getView().findViewById(R.id.accountLayoutRight);
        View bob = null;
        // Account icons are tagged with their UserInfo; the loop keeps the child tagged with
        // screen name bob.
        for (int i = 0; i < icons.getChildCount(); i++) {
            Object tag = icons.getChildAt(i).getTag();
            if (tag instanceof UserInfo && "bob".equals(((UserInfo) tag).getScreenName())) {
                bob = icons.getChildAt(i);
            }
        }
        assertNotNull("no icon for bob", bob);
        bob.performClick();
        // Choosing another account starts a new MainActivity, built here from the intent the first
        // screen started.
        MainActivity next = AppHost.startMain(shadowOf(main).getNextStartedActivity());
        assertEquals("bob", next.getAccount().getScreenName());
        // The new screen's progress text must begin with bob's display name.
        assertTrue(((TextView) next.findViewById(R.id.progressTextView)).getText().toString().startsWith("Bob Builder"));
    }

    @Test
    public void aUserTappedInTheFollowingColumnOpensOnTheProfile() throws Exception {
        MainActivity main = AppHost.startMain(AppHost.launcherIntent());
        ListView following = AppHost.column(main, "sys:following").getView().findViewById(android.R.id.list);
        assertTrue(AppHost.waitUntil(() -> AppHost.shownTexts(following).contains("Bob Builder"), 15000));
        // Children are only the rows laid out, so the adapter position is the first visible
        // position plus the child index. For example, child 2 with first visible position 5 gives
        // position 7, whose item id is passed too.
        for (int i = 0; i < following.getChildCount(); i++) {
            if (AppHost.shownTexts(following.getChildAt(i)).contains("Bob Builder")) {
                int p = following.getFirstVisiblePosition() + i;
                following.performItemClick(following.getChildAt(i), p, following.getItemIdAtPosition(p));
            }
        }
        // The tapped user opens in a new MainActivity, which must show bob and sit on its
        // sys:profile column.
        MainActivity sub = AppHost.startMain(shadowOf(main).getNextStartedActivity());
        assertEquals("bob", sub.getCurrentUser().getScreenName());
        assertEquals(sub.getColumnNameList().indexOf("sys:profile"), sub.getPager().getCurrentItem());
    }
}
