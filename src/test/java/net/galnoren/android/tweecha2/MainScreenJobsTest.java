package net.galnoren.android.tweecha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.model.ListPosition;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.activity.SubActivity;
import net.galnoren.android.tweecha2.edition.AccountHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;
import twitterapi.stub.TwitterApiServer;

/** The main screen's columns (JOBS.md E1), from a signed-in MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AccountHelper.resetAccount(app);
        AppHost.signIn();
    }

    @Test
    public void followingAndFollowersColumnsListTheStandInsUsers() throws Exception {
        MainActivity main = start(AppHost.launcherIntent());
        View following = column(main, "sys:following").getView();
        View followers = column(main, "sys:followers").getView();
        assertTrue(AppHost.waitUntil(() -> texts(following).contains("Carol Writer")
                && texts(followers).contains("Bob Builder"), 15000));
        assertTrue(texts(following).contains("Bob Builder"));
        assertFalse("carol does not follow alice", texts(followers).contains("Carol Writer"));
    }

    @Test
    public void searchShowsTheStandInsMatches() throws Exception {
        as("bob").updateStatus("Spotted a zebra at the zoo");
        MainActivity main = start(AppHost.launcherIntent());
        main.selectColumn("sys:search", false);
        View search = column(main, "sys:search").getView();
        ((TextView) search.findViewById(R.id.searchAutoCompleteTextView)).setText("zebra");
        search.findViewById(R.id.searchImageButton).performClick();
        assertTrue(AppHost.waitUntil(() -> texts(search).contains("Spotted a zebra at the zoo"), 15000));
        assertFalse(texts(search).contains("Compiling... #java"));
    }

    @Test
    public void tappingATrendSearchesIt() throws Exception {
        as("carol").updateStatus("Stripes everywhere #zebrafan");
        MainActivity main = start(AppHost.launcherIntent());
        ListView trends = column(main, "sys:trends").getView().findViewById(R.id.trendKeywordLostView);
        assertTrue("no trends", AppHost.waitUntil(() -> indexOf(trends, "#zebrafan") >= 0, 15000));
        int i = indexOf(trends, "#zebrafan");
        trends.performItemClick(trends.getAdapter().getView(i, null, trends), i, i);

        assertEquals(main.getColumnNameList().indexOf("sys:search"), main.getPager().getCurrentItem());
        View search = column(main, "sys:search").getView();
        assertTrue(AppHost.waitUntil(() -> texts(search).contains("Stripes everywhere #zebrafan"), 15000));
    }

    @Test
    public void tappingAColumnInTheMenuSelectsIt() throws Exception {
        MainActivity main = start(AppHost.launcherIntent());
        ListView menu = column(main, "sys:menu").getView().findViewById(R.id.menuListView);
        int i = -1;
        for (int p = 0; p < menu.getAdapter().getCount(); p++) {
            Object item = menu.getAdapter().getItem(p);
            if (item instanceof ListPosition && ((ListPosition) item).getKey().endsWith(":sys:mentions")) {
                i = p;
            }
        }
        assertTrue("no mentions row in the menu", i >= 0);
        menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        assertEquals(main.getColumnNameList().indexOf("sys:mentions"), main.getPager().getCurrentItem());
    }

    @Test
    public void otherUsersProfileFollowsAndUnfollows() throws Exception {
        PrefUtils.putBoolean(app, "confirmation_follow_and_unfollow", false);
        MainActivity sub = start(new Intent(app, SubActivity.class).putExtra("screen_name", "bob"));
        View profile = column(sub, "sys:profile").getView();
        assertTrue(AppHost.waitUntil(() -> texts(profile).contains("Bob Builder"), 15000));
        Twitter alice = as("alice");
        assertTrue(alice.showFriendship("alice", "bob").isSourceFollowingTarget());

        profile.findViewById(R.id.followLayout).performClick();
        assertTrue("not unfollowed", AppHost.waitUntil(() -> !following(alice, "bob"), 15000));
        profile.findViewById(R.id.followLayout).performClick();
        assertTrue("not followed again", AppHost.waitUntil(() -> following(alice, "bob"), 15000));
    }

    private static boolean following(Twitter twitter, String target) {
        try {
            return twitter.showFriendship(twitter.getScreenName(), target).isSourceFollowingTarget();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static MainActivity start(Intent intent) throws Exception {
        Class<? extends MainActivity> screen = intent.getComponent().getClassName().equals(SubActivity.class.getName())
                ? SubActivity.class : MainActivity.class;
        MainActivity main = Robolectric.buildActivity(screen, intent).setup().get();
        assertTrue("columns not built", AppHost.waitUntil(() -> main.fragmentsReady, 10000));
        return main;
    }

    /** The fragment of a column ("sys:timeline", ...). */
    private static Fragment column(MainActivity main, String id) throws Exception {
        Fragment[] found = new Fragment[1];
        assertTrue("no column " + id, AppHost.waitUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f.getArguments() != null && f.getView() != null
                        && f.getArguments().getString("itemName", "").endsWith(":" + id)) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        }, 10000));
        return found[0];
    }

    private static int indexOf(ListView list, String item) {
        for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getCount(); p++) {
            if (item.equals(list.getAdapter().getItem(p))) {
                return p;
            }
        }
        return -1;
    }

    /** A client of the stand-in acting as a seeded user. */
    private static Twitter as(String screenName) throws Exception {
        TwitterApiServer server = AppHost.server();
        return new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey("test").setOAuthConsumerSecret("test")
                .setOAuthAccessToken(server.accessTokenOf(screenName))
                .setOAuthAccessTokenSecret(server.accessTokenSecretOf(screenName)).build()).getInstance();
    }

    /** The texts a view shows, in layout order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
