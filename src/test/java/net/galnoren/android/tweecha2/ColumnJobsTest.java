/*
 * Signs alice in before each test and posts statuses as seeded users through twitter4j. Each test
 * then starts MainActivity from the launcher intent and selects a column that is fed by a search.
 * It waits up to fifteen seconds for the column's shown texts to include the expected status.
 */
package net.galnoren.android.tweecha2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import net.galnoren.android.tweecha2.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Columns of the main screen fed by a search, from a signed-in MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ColumnJobsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.signIn();
    }

    @Test
    public void quotedTweetsColumnShowsTheTweetsThatLinkToAlice() throws Exception {
        String quote = "Have a look at twitter.com/alice/status/2003";
        // Posted before the main screen starts, so the column's first load can find it.
        AppHost.clientOf("bob").updateStatus(quote);
        MainActivity main = AppHost.startMain(AppHost.launcherIntent());
        // false is passed as the second argument to selectColumn.
        main.selectColumn("sys:quoted_tweets", false);
        View column = AppHost.column(main, "sys:quoted_tweets").getView();
        assertTrue(AppHost.shownTexts(column).toString(),
                AppHost.waitUntil(() -> AppHost.shownTexts(column).contains(quote), 15000));
        // Queries the server directly with a search that leaves out retweets and /photo/ links,
        // confirming the server's search itself finds the quote.
        assertTrue("the stand-in's search finds it", AppHost.clientOf("alice")
                .search(new twitter4j.Query("-RT -/photo/ twitter.com/alice")).getTweets().stream()
                .anyMatch(s -> s.getText().equals(quote)));
    }

    @Test
    public void tweetsWithImagesColumnShowsAlicesPhotoAndNotBobsLink() throws Exception {
        AppHost.postPhoto("alice", "Worth a look, my desk");
        // A status with only a link in its text and no uploaded media.
        AppHost.clientOf("bob").updateStatus("My desk is at https://imgur.com/desk");
        MainActivity main = AppHost.startMain(AppHost.launcherIntent());
        main.selectColumn("sys:tweets_with_images", false);
        View column = AppHost.column(main, "sys:tweets_with_images").getView();
        assertTrue(AppHost.shownTexts(column).toString(), AppHost.waitUntil(
                () -> AppHost.shownTexts(column).toString().contains("Worth a look, my desk"), 15000));
        // Checked only after alice's photo status shows, so bob's link status has had the same
        // load in which to appear.
        assertFalse(AppHost.shownTexts(column).toString().contains("imgur.com"));
    }
}
