/*
 * Covers the tweet detail screen, the retweeted-by list, replying to several selected tweets, and
 * the advanced search builder. Tests post and delete live statuses through AppHost.clientOf. They
 * cache each status with StatusCache under a key from buildKey and pass only that key as the
 * "tweet_data" extra. Activities a screen starts are taken from its shadow and built by hand.
 * Their results are then read back from the shadow. Statuses a test creates are destroyed at the
 * end of that test, after its assertions.
 */
package net.galnoren.android.tweecha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

import net.galnoren.android.model.TweetData;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.AdvancedSearchActivity;
import net.galnoren.android.tweecha2.activity.ItemDetailActivity;
import net.galnoren.android.tweecha2.activity.RetweetedByActivity;
import net.galnoren.android.tweecha2.activity.SelectMultipleTweetsActivity;
import net.galnoren.android.tweecha2.activity.TweetActivity;
import net.galnoren.android.tweecha2.cache.StatusCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;
import twitter4j.StatusUpdate;

/** A tweet's detail screen, who retweeted it, several tweets replied to in one, the advanced search builder. */
@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {
    /**
     * Assigned in setUp before signing in. It is the context for StatusCache calls and for every
     * intent built here.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.signIn();
    }

    @Test
    public void detailShowsReplyChainAndFavouriteButtonFavourites() throws Exception {
        Status question = AppHost.clientOf("bob").updateStatus("Which beans for a #coffee at noon?");
        // inReplyToStatusId links the answer to the question, which is what lets the detail screen
        // show both as one chain.
        Status answer = AppHost.clientOf("carol").updateStatus(
                new StatusUpdate("@bob Ethiopian, always").inReplyToStatusId(question.getId()));
        // The key under which the app caches a status it fetched.
        String key = StatusCache.buildKey("alice", "status", answer.getId());
        // Caches the answer under the key before the activity starts. The activity receives only
        // the key.
        StatusCache.fetchAndCache(app, key);

        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class,
                new Intent(app, ItemDetailActivity.class).putExtra("tweet_data", key)).setup().get();
        assertTrue("reply chain not shown", AppHost.waitUntil(() ->
                AppHost.shownTexts(detail).contains("@bob Ethiopian, always")
                && AppHost.shownTexts(detail).contains("Which beans for a #coffee at noon?"), 15000));

        // The favourite button asks for confirmation before acting.
        detail.findViewById(R.id.favoriteImageButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server and the app's cached copy are checked separately. The cached TweetData must
        // also report favourited, not just the server.
        assertTrue("not favourited on the server", AppHost.waitUntil(() -> favorited("alice", answer.getId()), 10000));
        assertTrue("not favourited in the app", AppHost.waitUntil(() -> StatusCache.get(app, key).isFavorited(), 10000));
        // Deletes the reply before the status it replies to.
        AppHost.clientOf("carol").destroyStatus(answer.getId());
        AppHost.clientOf("bob").destroyStatus(question.getId());
    }

    @Test
    public void aStoredItemOfTypeTweetOpensInItsStatusForm() throws Exception {
        TweetData stored = StatusCache.fetchFromApi(app, StatusCache.buildKey("alice", "status", 2001));
        // The fetched item's type is overridden to tweet. putByTweet stores it and returns the key
        // used in the extra.
        stored.setType(TweetData.TweetType.tweet);
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class,
                new Intent(app, ItemDetailActivity.class).putExtra("tweet_data", StatusCache.putByTweet(stored))).setup().get();
        assertTrue("not shown", AppHost.waitUntil(() ->
                AppHost.shownTexts(detail).contains("Good morning! First #coffee of the day."), 15000));
        // A visible retweet button is the sign that the status form was chosen for this type.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.retweetImageButton).getVisibility());
    }

    @Test
    public void failuresToUpdateAndToLoadRepliesAreShown() throws Exception {
        Status deleted = AppHost.clientOf("bob").updateStatus("Soon deleted");
        String key = StatusCache.buildKey("alice", "status", deleted.getId());
        StatusCache.fetchAndCache(app, key);
        // The status stays in the cache but is gone from the server, so the detail screen opens
        // but updating it fails.
        AppHost.clientOf("bob").destroyStatus(deleted.getId());
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class,
                new Intent(app, ItemDetailActivity.class).putExtra("tweet_data", key)).setup().get();
        assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_update_this_tweet));
        assertTrue("update failure not shown", AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));

        // A retweet whose original is neither cached nor on the server any more.
        String retweetKey = StatusCache.buildKey("alice", "status", 2006);
        TweetData retweet = StatusCache.fetchFromApi(app, retweetKey);
        // Points the retweet's extra label at a key whose status is missing. Loading the chain
        // then fails with the server's not-found message.
        retweet.setExtraLabel(StatusCache.buildKey("alice", "status", 987654321L));
        StatusCache.put(retweetKey, retweet);
        ItemDetailActivity retweetDetail = Robolectric.buildActivity(ItemDetailActivity.class,
                new Intent(app, ItemDetailActivity.class).putExtra("tweet_data", retweetKey)).setup().get();
        // The expected toast is error_from_twitter formatted with the server's message text.
        String notFound = app.getString(R.string.error_from_twitter, "No status found with that ID.");
        assertTrue("reply chain failure not shown", AppHost.waitUntil(() -> ShadowToast.showedToast(notFound), 10000));
        // Clears the first toast so the next wait cannot pass on the earlier failure.
        ShadowToast.reset();
        assertTrue(shadowOf(retweetDetail).clickMenuItem(R.id.menu_get_replies));
        assertTrue("replies failure not shown", AppHost.waitUntil(() -> ShadowToast.showedToast(notFound), 10000));
    }

    @Test
    public void retweetedByListsTheRetweeters() throws Exception {
        Status news = AppHost.clientOf("bob").updateStatus("Release 2.0 is out #java");
        // Exactly one other account retweets, so the list should hold one row and the title count
        // should be 1.
        AppHost.clientOf("carol").retweetStatus(news.getId());
        String key = StatusCache.buildKey("alice", "status", news.getId());
        StatusCache.fetchAndCache(app, key);
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class,
                new Intent(app, ItemDetailActivity.class).putExtra("tweet_data", key)).setup().get();

        assertTrue(shadowOf(detail).clickMenuItem(R.id.menu_open_retweeted_by));
        Intent toRetweeters = shadowOf(detail).getNextStartedActivityForResult().intent;
        RetweetedByActivity retweeters = Robolectric.buildActivity(RetweetedByActivity.class, toRetweeters).setup().get();
        ListView list = retweeters.findViewById(R.id.mainListView);
        assertTrue("retweeters not listed", AppHost.waitUntil(() -> list.getCount() == 1, 15000));
        assertTrue(AppHost.shownTexts(retweeters).toString(), AppHost.shownTexts(retweeters).contains("Carol Writer"));
        // The title is the screen name followed by the count in parentheses, here " (1)".
        assertEquals(retweeters.getString(R.string.title_activity_retweeted_by) + " (1)", retweeters.getSupportActionBar().getTitle());
        AppHost.clientOf("bob").destroyStatus(news.getId());
    }

    @Test
    public void selectedTweetsOpenComposeWithTheirAuthors() throws Exception {
        ArrayList<String> keys = new ArrayList<>();
        for (long id : new long[] {2006, 2002, 2001}) {
            keys.add(StatusCache.buildKey("alice", "status", id));
            // Caches each status as its key is added. keys.get(keys.size() - 1) is the key just
            // appended.
            StatusCache.fetchAndCache(app, keys.get(keys.size() - 1));
        }
        // As the timeline's context menu item "select multiple tweets" starts it, on bob's row.
        assertEquals("@bob @carol ", replyToSecondRow(keys, keys.get(0)));
    }

    @Test
    public void aSelectedTweetThatIsGoneIsLeftOutOfTheReply() throws Exception {
        String bobs = StatusCache.buildKey("alice", "status", 2001);
        String gone = StatusCache.buildKey("alice", "status", 987654321L);
        StatusCache.fetchAndCache(app, bobs);
        ArrayList<String> keys = new ArrayList<>(Arrays.asList(gone, bobs));
        // The preselected key has no cached status and none on the server. Only the other row
        // contributes a mention, so the text is a single mention.
        assertEquals("@bob ", replyToSecondRow(keys, gone));
    }

    /** Selects selectedKey and the second row among the keys, presses reply and returns the text compose starts with. */
    private String replyToSecondRow(ArrayList<String> keys, String selectedKey) {
        Intent intent = new Intent(app, SelectMultipleTweetsActivity.class).putExtra("column_id", "sys:timeline")
                .putStringArrayListExtra("item_ids", keys).putExtra("selected_id", selectedKey)
                .putExtra("list_position", -1).putExtra("list_position_y", 0);
        SelectMultipleTweetsActivity select = Robolectric.buildActivity(SelectMultipleTweetsActivity.class, intent).setup().get();
        ListView list = select.findViewById(R.id.mainListView);
        // Position 1 is the second row. Clicking it adds that row to the selection next to
        // selected_id. This needs at least two rows laid out.
        list.performItemClick(list.getChildAt(1), 1, 0);
        select.findViewById(R.id.replyImageButton).performClick();

        // Reply starts compose for a result. The text compose opens with is what this helper
        // returns.
        Intent toCompose = shadowOf(select).getNextStartedActivityForResult().intent;
        TweetActivity compose = Robolectric.buildActivity(TweetActivity.class, toCompose).setup().get();
        return ((EditText) compose.findViewById(R.id.tweetEditText)).getText().toString();
    }

    @Test
    public void advancedSearchReturnsTheOperatorQuery() {
        // As the search column's "advanced search" action starts it, with the typed query.
        AdvancedSearchActivity search = Robolectric.buildActivity(AdvancedSearchActivity.class,
                new Intent(app, AdvancedSearchActivity.class).putExtra("keyword", "coffee")).setup().get();
        ((Spinner) search.findViewById(R.id.WirittenInSpinner)).setSelection(1);
        ((Spinner) search.findViewById(R.id.RetweetsSpinner)).setSelection(1);
        ((CheckBox) search.findViewById(R.id.ContainingImagesCheckBox)).setChecked(true);
        ((CheckBox) search.findViewById(R.id.QuestionCheckBox)).setChecked(true);
        // Search finishes the activity with RESULT_OK. The built query goes back in the "keyword"
        // extra.
        search.findViewById(R.id.searchButton).performClick();

        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals("coffee lang:en include:retweets filter:images ?",
                shadowOf(search).getResultIntent().getStringExtra("keyword"));
    }

    /**
     * Any exception from the server lookup becomes an AssertionError, failing the test rather than
     * counting as not favourited.
     */
    private static boolean favorited(String user, long statusId) {
        try {
            return AppHost.clientOf(user).showStatus(statusId).isFavorited();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
