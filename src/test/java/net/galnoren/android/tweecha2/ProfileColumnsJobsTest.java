/*
 * Drives the profile, streaming, trends and search columns through Robolectric activities and
 * checks each result both on screen and on the TwitterApiServer that AppHost runs. Each test signs
 * in first, builds an activity, acts on its views and then polls with AppHost.waitUntil, because
 * the columns fill in asynchronously. The private helpers work as a set. startMain opens
 * MainActivity on one column, and column and shows find a fragment by type and search its visible
 * texts. confirm presses the newest alert dialog's positive button. The api overloads call the
 * server's REST endpoints directly with a user's access token, so server state is read without
 * going through the UI.
 */
package net.galnoren.android.tweecha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.galnoren.android.model.ListPosition;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.EditProfileActivity;
import net.galnoren.android.tweecha2.activity.KeywordsActivity;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.activity.SubActivity;
import net.galnoren.android.tweecha2.profile.SearchFragment;
import net.galnoren.android.tweecha2.profile.StreamingFragment;
import net.galnoren.android.tweecha2.profile.UserFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twitterapi.stub.TwitterApiServer;

/** Profile, streaming, trends and search columns against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileColumnsJobsTest {

    @Before
    public void setUp() throws Exception {
        // Every test relies on this signed-in account, alice, whose user id 1001 is the source_id
        // in the friendship queries below.
        AppHost.signIn();
    }

    /** Another user's profile (follow toggles the friendship) and the own profile's editor. */
    @Test
    public void profileShowsUserFollowsAndEditsOwnProfile() throws Exception {
        // As TweetViewBinder opens a user: SubActivity with the screen name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubActivity.class).putExtra("screen_name", "bob");
        // setup() takes the activity through create, start and resume, so the profile load begins
        // here.
        SubActivity sub = Robolectric.buildActivity(SubActivity.class, intent).setup().get();
        // Both conditions are needed: the fragments are created asynchronously, and the user's
        // data arrives after them.
        assertTrue("bob's profile not shown", AppHost.waitUntil(
                () -> sub.fragmentsReady && shows(sub, UserFragment.class, "Bob Builder"), 15000));
        TextView follow = sub.findViewById(R.id.followTextView);
        String following = sub.getString(R.string.twitter_following_button);
        // The label starts as "following" because alice already follows bob on the server, as the
        // visible message button also shows.
        assertTrue(AppHost.waitUntil(() -> following.equals(follow.getText().toString()), 10000));
        android.view.View message = sub.findViewById(R.id.sendMessageButton);
        assertEquals(android.view.View.VISIBLE, message.getVisibility()); // alice and bob follow each other

        // Tapping the follow layout only asks for confirmation; the change happens after confirm
        // presses the positive button.
        sub.findViewById(R.id.followLayout).performClick();
        confirm();
        assertTrue("unfollow not shown", AppHost.waitUntil(
                () -> sub.getString(R.string.twitter_follow).equals(follow.getText().toString()), 10000));
        // Reading the friendship back from the server shows the unfollow really reached the API
        // rather than only changing the label.
        assertTrue(api("friendships/show.json?source_id=1001&target_id=1002").contains("\"following\":false"));
        assertEquals(android.view.View.GONE, message.getVisibility());
        // The waitUntil condition is never true, so this is a fixed three-second pause that lets
        // the refresh finish. The label must still read "follow" afterwards, so a reload from the
        // server agrees with the change.
        column(sub, UserFragment.class).getView().findViewById(R.id.refreshImageView).performClick();
        AppHost.waitUntil(() -> false, 3000);
        assertEquals(sub.getString(R.string.twitter_follow), follow.getText().toString());
        // Following again puts the friendship back to its starting state, and the server check
        // confirms it.
        sub.findViewById(R.id.followLayout).performClick();
        confirm();
        assertTrue("follow not shown", AppHost.waitUntil(() -> following.equals(follow.getText().toString()), 10000));
        assertTrue(api("friendships/show.json?source_id=1001&target_id=1002").contains("\"following\":true"));

        // Alice's own profile column: edit profile saves through account/update_profile.
        MainActivity main = startMain("sys:profile");
        assertTrue(AppHost.waitUntil(() -> shows(main, UserFragment.class, "Alice Example"), 10000));
        // Robolectric only records activities started for result, so the editor is built by hand
        // from the recorded intent.
        main.findViewById(R.id.editProfileButton).performClick();
        ShadowActivity.IntentForResult toEdit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EditProfileActivity.class.getName(), toEdit.intent.getComponent().getClassName());
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, toEdit.intent).setup().get();
        EditText location = edit.findViewById(R.id.locationEditText);
        // Waiting for the server's stored location "Lisbon" shows the editor has loaded the
        // profile before the field is overwritten.
        assertTrue(AppHost.waitUntil(() -> "Lisbon".equals(location.getText().toString()), 10000));
        location.setText("Porto");
        // Saving also goes through a confirmation; the editor finishes once the update call is
        // done.
        edit.findViewById(R.id.saveButton).performClick();
        confirm();
        assertTrue("profile not saved", AppHost.waitUntil(edit::isFinishing, 10000));
        // The server's users/show reply must carry the new location, so the save went through
        // account/update_profile.
        assertTrue(api("users/show.json?screen_name=alice").contains("\"location\":\"Porto\""));
    }

    /** The streaming column's button opens the user stream; a status bob posts then appears. */
    @Test
    public void streamingColumnShowsStatusesAsTheyArePosted() throws Exception {
        // The streaming fragment is committed into android.R.id.content on top of this screen.
        MainActivity main = startMain("sys:timeline");
        // No column set of createTimelineTabs holds sys:streaming: the column is hosted as buildPages would host it.
        ListPosition column = new ListPosition("alice", "sys:streaming", "Streaming");
        // The column is put into the activity's column map under the same key that the fragment
        // then receives as itemName. This happens before the commit.
        main.getColumnMap().put(column.getKey(), column);
        StreamingFragment streaming = new StreamingFragment();
        Bundle args = new Bundle();
        args.putString("itemName", column.getKey());
        args.putInt("index", 0);
        streaming.setArguments(args);
        // commitNow runs the fragment's lifecycle synchronously, so its list view can be found on
        // the next line.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, streaming).commitNow();
        ListView list = main.findViewById(R.id.streamingListView);
        // A non-null adapter is the sign that the fragment has finished setting up its list.
        assertTrue(AppHost.waitUntil(() -> list.getAdapter() != null, 5000));

        TwitterApiServer server = AppHost.server();
        // The connection count is taken before the click, so the check below only passes on a new
        // user-stream connection.
        int before = server.userStreamConnections();
        main.findViewById(R.id.streamingButton).performClick();
        assertTrue("user stream not opened", AppHost.waitUntil(() -> server.userStreamConnections() > before, 10000));
        assertEquals(main.getString(R.string.label_streaming_now),
                ((TextView) main.findViewById(R.id.streamingTextView)).getText().toString());
        // System.nanoTime makes the text unique, so no earlier status can satisfy the wait.
        String text = "Streaming hello from bob " + System.nanoTime();
        // bob posts through the REST API with a form-encoded body; alice's stream should then
        // deliver it to the column.
        api("bob", "POST", "statuses/update.json", "status=" + URLEncoder.encode(text, "UTF-8"));
        assertTrue("streamed status not shown", AppHost.waitUntil(() -> AppHost.shownTexts(streaming.getView()).contains(text), 15000));
        main.findViewById(R.id.streamingButton).performClick();
    }

    /** The trends column lists the stand-in's hashtags; tapping one searches it in the search column. */
    @Test
    public void trendsColumnListsHashtagsAndSearchesTheTappedOne() throws Exception {
        MainActivity main = startMain("sys:trends");
        ListView keywords = main.findViewById(R.id.trendKeywordLostView);
        // The hashtags come from the server's trends reply.
        assertTrue("no trends shown", AppHost.waitUntil(() -> AppHost.shownTexts(keywords).contains("#coffee"), 15000));
        // The loop keeps the index of the last row whose item equals "#coffee". The wait above has
        // already seen the tag, so row is found.
        int row = -1;
        for (int i = 0; i < keywords.getCount(); i++) {
            if ("#coffee".equals(keywords.getItemAtPosition(i))) {
                row = i;
            }
        }
        // The row index is passed as both position and id; no row view is given.
        keywords.performItemClick(null, row, row);

        // The tap must switch the pager to the position of "sys:search" in the screen's column
        // name list.
        assertEquals(main.getColumnNameList().indexOf("sys:search"), main.getPager().getCurrentItem());
        assertTrue("trend not searched", AppHost.waitUntil(
                () -> shows(main, SearchFragment.class, "Good morning! First #coffee of the day."), 15000));
    }

    /** The search column finds tweets (one just posted on the stand-in, its keyword from the history) and users. */
    @Test
    public void searchColumnFindsTweetsAndUsers() throws Exception {
        // carol posts a unique tweet first, so the search can only pass by finding this new tweet
        // on the server.
        String text = "Fresh #teatime notes " + System.nanoTime();
        api("carol", "POST", "statuses/update.json", "status=" + URLEncoder.encode(text, "UTF-8"));
        MainActivity main = startMain("sys:search");
        // The keyword is added to the search history and taken from there (OK searches at once).
        column(main, SearchFragment.class).onContextItemSelected(new RoboMenuItem(12002));
        ShadowActivity.IntentForResult toHistory = shadowOf(main).getNextStartedActivityForResult();
        KeywordsActivity history = Robolectric.buildActivity(KeywordsActivity.class, toHistory.intent).setup().get();
        android.view.View page = AppHost.keywordsPage(history, "keywords");
        ((EditText) page.findViewById(R.id.keywordEditText)).setText("#teatime");
        page.findViewById(R.id.addButton).performClick();
        page.findViewById(R.id.okButton).performClick();
        // Robolectric does not deliver results between hand-built activities, so
        // KeywordsActivity's result code and intent are handed to the main screen here.
        shadowOf(main).receiveResult(toHistory.intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertTrue("tweet not found", AppHost.waitUntil(() -> shows(main, SearchFragment.class, text), 15000));

        // Users: the keyword menu's "search users" entry.
        ((EditText) main.findViewById(R.id.searchAutoCompleteTextView)).setText("builder");
        // Context item 12003 runs the user search on the text now in the search box.
        column(main, SearchFragment.class).onContextItemSelected(new RoboMenuItem(12003));
        assertTrue("user not found", AppHost.waitUntil(() -> shows(main, SearchFragment.class, "Bob Builder"), 15000));

        // A hardware Enter searches once: the box hears both its key down and its key up.
        android.view.View box = main.findViewById(R.id.searchAutoCompleteTextView);
        box.requestFocus();
        // Resetting the toast count makes the assertion below count only the toasts that the Enter
        // key causes.
        ShadowToast.reset();
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Exactly one toast shows that the key down and key up of one Enter press ran a single
        // search, not two.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** A signed-in main screen showing the given column. */
    private static MainActivity startMain(String column) throws Exception {
        // The launcher intent and the signed-in account make the activity build its columns;
        // fragmentsReady turns true once they exist.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppHost.launcherIntent()).setup().get();
        assertTrue("columns not built", AppHost.waitUntil(() -> main.fragmentsReady, 15000));
        main.selectColumn(column, false);
        // A fixed 300 ms pause, since the condition is never true, gives the pager time to settle
        // on the selected column.
        AppHost.waitUntil(() -> false, 300);
        return main;
    }

    /** The main screen's column of the given fragment type. */
    private static <T extends Fragment> T column(MainActivity main, Class<T> type) {
        // The first fragment of the type, in the order the fragment manager lists them, is
        // returned; null means none is attached yet.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Whether the main screen's column of the given fragment type shows the text. */
    private static boolean shows(MainActivity main, Class<? extends Fragment> type, String text) {
        Fragment f = column(main, type);
        // Every step is null-checked, so the result is false rather than an exception while the
        // fragment or its view is still missing. This is what lets it serve as a waitUntil
        // condition.
        return f != null && f.getView() != null && AppHost.shownTexts(f.getView()).contains(text);
    }

    /** Answers the latest confirmation dialog with its positive button. */
    private static void confirm() throws Exception {
        // The dialog may appear only after a background step, so the check polls for up to five
        // seconds.
        assertTrue("no confirmation", AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing the recorded dialog stops a later confirm from finding this already-answered
        // one.
        ShadowAlertDialog.reset();
    }

    /** A GET on the stand-in's REST API as alice. */
    private static String api(String pathAndQuery) throws Exception {
        return api("alice", "GET", pathAndQuery, null);
    }

    /** A call on the stand-in's REST API as the given user, with an optional form body. */
    private static String api(String user, String method, String pathAndQuery, String form) throws Exception {
        // Paths are relative to the server's "1.1/" REST root, for example
        // "users/show.json?screen_name=alice".
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().baseUrl() + "1.1/" + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        // The header carries only the user's access token, which is how the server tells the
        // callers apart.
        c.setRequestProperty("Authorization", "OAuth oauth_token=\"" + AppHost.server().accessTokenOf(user) + "\"");
        // A null form means a request without a body. With a form, output is enabled before the
        // body is written.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream sends the request and reads the reply. HttpURLConnection throws an
        // IOException for an error status, which fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
