/*
 * Drives TweetActivity under Robolectric against the local TwitterApiServer, with alice signed in
 * before each test. Each test builds the compose screen from an intent (reply, share, quote, gift,
 * direct message or blank) and acts on its views. It then sends through AppHost.send and reads the
 * outcome back from the server's JSON API as a seeded user. Images arrive either as content URIs
 * whose bytes the shadow content resolver serves, or as files written under the app's external
 * files directory. Activities built one by one here pass no results to each other, so returnResult
 * hands a callee's result to its caller.
 */
package net.galnoren.android.tweecha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.galnoren.android.model.TweetData;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.receiver.NowPlayingPrefs;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.DraftActivity;
import net.galnoren.android.tweecha2.activity.KeywordsActivity;
import net.galnoren.android.tweecha2.activity.TweetActivity;
import net.galnoren.android.tweecha2.database.ScreenNameDao;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.GiftHelper;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.model.Filter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Composing and sending from TweetActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ComposeJobsTest {

    /**
     * The application of the current test; each test is a fresh install with a new one.
     */
    private Application app;
    /**
     * The signed-in account from setUp, the author of every status these tests post.
     */
    private UserInfo alice;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alice = AppHost.signIn();
        // Granted up front, so a storage-permission check on the picked images passes without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Reply to bob's status with a photo picked in the image picker. */
    @Test
    public void replyWithPhotoPostsStatusWithMedia() throws Exception {
        // A plain activity starts the reply, so its shadow can capture the intent TweetHelper
        // starts for result.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Status 2001 is fetched through the signed-in account's own twitter4j client and wrapped
        // as the tweet being replied to.
        TweetData bobs = new TweetData(app, alice.getDisplayScreenName(),
                AccountHelper.getAccountSettings(app).getTwitter().showStatus(2001), null);
        TweetHelper.startReplyTweet(host, 1, bobs, alice, AppPreferences.PostClient.tweecha_app);
        // The captured intent builds the compose screen as the system would start it.
        TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        EditText editor = tweet.findViewById(R.id.tweetEditText);
        // A reply begins with the author's mention and a trailing space, so typed text follows it.
        assertEquals("@bob ", editor.getText().toString());

        tweet.findViewById(R.id.photoImageButton).performClick();
        // The photo button starts a picker for result; answering that request with RESULT_OK and a
        // data URI plays the gallery's choice.
        ShadowActivity.IntentForResult pick = shadowOf(tweet).getNextStartedActivityForResult();
        Uri photo = image("content://media/external/images/media/71");
        shadowOf(tweet).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // One attached URI shows the picked result was accepted before sending.
        assertEquals(1, tweet.getPhotoUris().size());

        editor.append("Same here, with a view");
        String posted = AppHost.send(tweet);

        // send returns the text the screen hands back in its result intent: the mention followed
        // by the appended words.
        assertEquals("@bob Same here, with a view", posted);
        // The newest status on alice's timeline, read as raw JSON text so the reply id and the
        // media entity can be searched for.
        String timeline = api("alice", "statuses/user_timeline.json?count=1");
        assertTrue(timeline, timeline.contains("\"text\":\"@bob Same here, with a view"));
        assertTrue(timeline, timeline.contains("\"in_reply_to_status_id\":2001"));
        assertTrue(timeline, timeline.contains("\"media\""));
    }

    @Test
    public void aPluginsTextReplacesABackwardSelection() {
        TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class, new Intent(app, TweetActivity.class)).setup().get();
        EditText editor = tweet.findViewById(R.id.tweetEditText);
        editor.setText("hello world");
        // Start 11 lies after end 6. getSelectedText must still give "world", and processText must
        // replace characters 6 to 11, leaving "hello X".
        editor.setSelection(11, 6); // dragged from the end back over "world"
        assertEquals("world", tweet.getSelectedText());
        assertEquals("hello X", tweet.processText("X"));
    }

    @Test
    public void aMentionCandidateIsListedOnce() {
        // Stores bob as a known screen name, so auto-complete has exactly one name to offer.
        ScreenNameDao.saveScreenNames(DatabaseHelper.getInstance(app).getDatabase(), true, true, Collections.singleton("bob"));
        TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class, new Intent(app, TweetActivity.class)).setup().get();
        tweet.showAutoCompleteCandidates("b"); // "bob" starts with b and holds another b
        // Each candidate is one child view of this layout, so the child count is the number of
        // names listed.
        assertEquals(1, ((ViewGroup) tweet.findViewById(R.id.autoCompleteLinearLayout)).getChildCount());
    }

    /** Text and two images shared from another app prefill the screen and go out together. */
    @Test
    public void sharedTextAndImagesArePosted() throws Exception {
        // Shaped as a gallery's share of several images: subject, text and two image streams.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, TweetActivity.class)
                .setType("image/*")
                .putExtra(Intent.EXTRA_SUBJECT, "Holiday")
                .putExtra(Intent.EXTRA_TEXT, "two shots from the beach")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        image("content://media/external/images/media/81"),
                        image("content://media/external/images/media/82"))));
        TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class, share).setup().get();

        // The subject and the text are joined by one space in the editor.
        assertEquals("Holiday two shots from the beach",
                ((EditText) tweet.findViewById(R.id.tweetEditText)).getText().toString());
        // The photo strip is shown only once the shared images are attached.
        assertEquals(View.VISIBLE, tweet.findViewById(R.id.photos_layout).getVisibility());
        assertEquals("Holiday two shots from the beach", AppHost.send(tweet));

        JSONObject status = new JSONArray(api("alice", "statuses/user_timeline.json?count=1")).getJSONObject(0);
        // The server adds media links after the text; splitting at the first space followed by an
        // http or https URL leaves only the composed part.
        assertEquals("Holiday two shots from the beach", status.getString("text").split(" https?://")[0]);
        // Two entries under extended_entities show both streams were uploaded with the status.
        assertEquals(2, status.getJSONObject("extended_entities").getJSONArray("media").length());
    }

    /** Two photos picked as files are decoded, uploaded and posted as two media. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the real files
    public void twoPickedFilePhotosArePostedWithTwoMedia() throws Exception {
        TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class, new Intent(app, TweetActivity.class)).setup().get();
        tweet.findViewById(R.id.photoImageButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(tweet).getNextStartedActivityForResult();
        // Several picks come back as ClipData, not a data URI: the clip is made with the first
        // file and the second is added as an item.
        ClipData picked = ClipData.newRawUri("photos", file("one.png"));
        picked.addItem(new ClipData.Item(file("two.png")));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(tweet).receiveResult(pick.intent, Activity.RESULT_OK, result);
        ((EditText) tweet.findViewById(R.id.tweetEditText)).setText("Two files");
        AppHost.send(tweet);

        JSONObject status = new JSONArray(api("alice", "statuses/user_timeline.json?count=1")).getJSONObject(0);
        // startsWith, because media links follow the typed text.
        assertTrue(status.getString("text").startsWith("Two files"));
        assertEquals(2, status.getJSONObject("extended_entities").getJSONArray("media").length());
    }

    /** A direct message to bob, from the screen the profile's message button opens. */
    @Test
    public void directMessageReachesRecipient() throws Exception {
        // sender_screen_name makes this a message to bob, and tweet_texts gives an empty starting
        // text.
        Intent intent = new Intent(app, TweetActivity.class)
                .putExtra("sender_screen_name", "bob").putExtra("tweet_texts", "");
        TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class, intent).setup().get();
        // The photo button is hidden on this screen.
        assertEquals(View.GONE, tweet.findViewById(R.id.photoImageButton).getVisibility());

        ((EditText) tweet.findViewById(R.id.tweetEditText)).setText("Lunch works, see you at noon");
        AppHost.send(tweet);

        // The info_send toast is the screen's confirmation that the message went out.
        assertEquals(app.getString(R.string.info_send), ShadowToast.getTextOfLatestToast());
        // Bob's direct-message events must hold the exact text.
        String bobsInbox = api("bob", "direct_messages/events/list.json");
        assertTrue(bobsInbox, bobsInbox.contains("\"text\":\"Lunch works, see you at noon\""));
    }

    /** A text kept as a draft comes back through the draft list, and a hashtag is picked. */
    @Test
    public void draftAndHashtagPickerFillTheText() throws Exception {
        TweetActivity first = Robolectric.buildActivity(TweetActivity.class,
                new Intent(app, TweetActivity.class)).setup().get();
        ((EditText) first.findViewById(R.id.tweetEditText)).setText("Notes for later");
        // Back with text in the editor asks whether to keep it; the positive button keeps it as a
        // draft.
        first.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The finish is handled on the main looper, so it is run before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(first.isFinishing());

        TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class,
                new Intent(app, TweetActivity.class)).setup().get();
        EditText editor = tweet.findViewById(R.id.tweetEditText);
        // The draft button opens DraftActivity for result.
        tweet.findViewById(R.id.draftImageButton).performClick();
        ShadowActivity.IntentForResult toDrafts = shadowOf(tweet).getNextStartedActivityForResult();
        DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class, toDrafts.intent).setup().get();
        ListView draftList = drafts.findViewById(R.id.draftListView);
        // The draft list fills in the background, so this waits up to five seconds for the saved
        // text.
        assertTrue(AppHost.waitUntil(() -> AppHost.shownTexts(drafts).contains("Notes for later"), 5000));
        // Row 0 is the only draft, as this install saved just one.
        draftList.performItemClick(draftList.getAdapter().getView(0, null, draftList), 0, 0);
        // The chosen draft reaches the compose screen only through this hand-over.
        returnResult(tweet, toDrafts, drafts);
        assertEquals("Notes for later", editor.getText().toString());

        tweet.findViewById(R.id.hashtagsImageButton).performClick();
        ShadowActivity.IntentForResult toTags = shadowOf(tweet).getNextStartedActivityForResult();
        KeywordsActivity tags = Robolectric.buildActivity(KeywordsActivity.class, toTags.intent).setup().get();
        // KeywordsActivity keeps one page per section; the hashtags page is picked by its section
        // argument.
        View page = AppHost.keywordsPage(tags, "hashtags");
        ((EditText) page.findViewById(R.id.keywordEditText)).setText("coffee");
        page.findViewById(R.id.addButton).performClick();
        // A keyword added on this page is shown with a leading #.
        assertTrue(AppHost.waitUntil(() -> AppHost.shownTexts(tags).contains("#coffee"), 5000));
        page.findViewById(R.id.okButton).performClick();
        returnResult(tweet, toTags, tags);
        // The picked hashtag is appended to the restored draft after a space.
        assertEquals("Notes for later #coffee", editor.getText().toString());
    }

    /** The now-playing menu item writes the playing track into the tweet, which is posted. */
    @Test
    public void nowPlayingTweetIsPosted() throws Exception {
        // The track is stored directly, without a broadcast, to drive the menu item alone.
        NowPlayingPrefs.setArtist(app, "The Examples");
        NowPlayingPrefs.setAlbum(app, "Loopback");
        NowPlayingPrefs.setTrack(app, "Port 8080");
        TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class,
                new Intent(app, TweetActivity.class)).setup().get();

        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(shadowOf(tweet).clickMenuItem(R.id.menu_tweet_now_playing));
        // Track, then " - " and the artist, then the album in parentheses, set between two music
        // signs and ending with #NowPlaying.
        String text = "\u266C Port 8080 - The Examples (Loopback) \u266A #NowPlaying";
        assertEquals(text, ((EditText) tweet.findViewById(R.id.tweetEditText)).getText().toString());
        AppHost.send(tweet);

        JSONObject status = new JSONArray(api("alice", "statuses/user_timeline.json?count=1")).getJSONObject(0);
        // The text must come back unchanged, as no media link is added.
        assertEquals(text, status.getString("text"));
    }

    /** A music player's metadata broadcast (extras, or the Walkman player's content URI) is kept for the now-playing tweet. */
    @Test
    public void musicPlayerBroadcastIsStored() throws Exception {
        // This action carries artist, album and track as plain extras.
        app.sendBroadcast(new Intent("com.android.music.metachanged")
                .putExtra("artist", "Carol Writer").putExtra("album", "Words").putExtra("track", "Oslo Nights"));
        // Broadcasts are delivered on the main looper, so it is run before reading the stored
        // text.
        ShadowLooper.idleMainLooper();

        assertEquals("\u266C Oslo Nights - Carol Writer (Words) \u266A #NowPlaying",
                NowPlayingPrefs.getNowPlayingText(app));

        // The Walkman player names a track row of its provider instead; a device types the broadcast as the provider does.
        ShadowContentResolver.registerProviderInternal("walkman.example", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            // The values are placed by position: addRow needs as many values as there are columns,
            // so this answers a five-column projection, and track, artist and album depend on the
            // order the receiver asks for.
            @Override public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
                MatrixCursor row = new MatrixCursor(columns);
                row.addRow(new Object[] {"Fjord", "Bob Builder", "Coast", "", 7});
                return row;
            }
            // An item audio type, so the broadcast below is typed as the provider types its rows.
            @Override public String getType(Uri u) { return "vnd.android.cursor.item/audio"; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // Names row 7 of the provider registered above.
        Uri track = Uri.parse("content://walkman.example/track/7");
        // Data and type are set together, so a receiver filtering on them matches.
        Intent walkman = new Intent("com.sonymobile.music.metachanged").setDataAndType(track, app.getContentResolver().getType(track));
        // Robolectric's sendBroadcast gives manifest receivers no data filter: deliver as the system resolves it.
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(walkman, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, walkman);
        }
        // The stored text comes from the provider's row, not from extras.
        assertEquals("\u266C Fjord - Bob Builder (Coast) \u266A #NowPlaying", NowPlayingPrefs.getNowPlayingText(app));
    }

    /** Sending bob a gift opens the compose screen with the gift text, and it is posted to him. */
    @Test
    public void giftReplyIsPostedToRecipient() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The gift flow opens the compose screen for result on the host.
        GiftHelper.replyWithGift(host, "bob");
        ShadowActivity.IntentForResult toCompose = shadowOf(host).getNextStartedActivityForResult();
        // Request code 5 is what the gift compose request is started with.
        assertEquals(5, toCompose.requestCode);
        TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class, toCompose.intent).setup().get();

        String text = ((EditText) tweet.findViewById(R.id.tweetEditText)).getText().toString();
        // The text opens with the mention and carries the gift hashtag.
        assertTrue(text, text.startsWith("@bob ") && text.contains("#tweecha_gift"));
        AppHost.send(tweet);

        // Bob's newest mention shows the gift reached him.
        String mentions = api("bob", "statuses/mentions_timeline.json?count=1");
        assertTrue(mentions, mentions.contains("#tweecha_gift"));
        JSONObject status = new JSONArray(mentions).getJSONObject(0);
        // The text as the server returns it must still read as a gift addressed to bob.
        assertTrue(GiftHelper.isGiftAddressedTo("bob", status.getString("text")));
    }

    /**
     * Rules of composing: a quote carries the tweet as an attachment and refuses photos; a status the
     * server refuses (a duplicate) is reported and the screen stays open with its draft.
     */
    @Test
    public void quoteRulesAndRefusedPost() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TweetData carols = new TweetData(app, alice.getDisplayScreenName(),
                AccountHelper.getAccountSettings(app).getTwitter().showStatus(2002), null);
        // The link_to_tweet style opens the compose screen for a quote of status 2002.
        TweetHelper.openQuoteTweet(host, 1, carols, TweetHelper.QuoteStyle.link_to_tweet,
                AppPreferences.PostClient.tweecha_app);
        TweetActivity quote = Robolectric.buildActivity(TweetActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        quote.findViewById(R.id.photoImageButton).performClick();
        // No picker was started, so the photo was refused before any request.
        assertNull(shadowOf(quote).getNextStartedActivityForResult());
        // The refusal is shown as the latest dialog's message.
        assertEquals(app.getString(R.string.cannot_attach_images_into_quoted_tweets), dialogText());
        ((EditText) quote.findViewById(R.id.tweetEditText)).setText("Worth reading");
        AppHost.send(quote);
        JSONObject status = new JSONArray(api("alice", "statuses/user_timeline.json?count=1")).getJSONObject(0);
        // quoted_status_id shows the quote went out attached to status 2002.
        assertEquals(2002, status.getLong("quoted_status_id"));

        // The same text again from a fresh screen, which the server refuses as a duplicate.
        TweetActivity again = Robolectric.buildActivity(TweetActivity.class,
                new Intent(app, TweetActivity.class)).setup().get();
        ((EditText) again.findViewById(R.id.tweetEditText)).setText("Worth reading");
        again.findViewById(R.id.tweetButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String alreadyTweeted = app.getString(R.string.error_already_tweeted);
        // The refusal arrives after a server round trip, so the toast is awaited for up to twenty
        // seconds.
        assertTrue("refusal not shown", AppHost.waitUntil(
                () -> alreadyTweeted.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // A refused post leaves the screen open.
        assertFalse(again.isFinishing());
        Map<String, Filter> drafts = new LinkedHashMap<>();
        // loadDrafts fills the map, and a draft's text is read from getQuery.
        DatabaseHelper.getInstance(app).loadDrafts(drafts);
        assertTrue(drafts.values().stream().anyMatch(d -> "Worth reading".equals(d.getQuery())));
    }

    /**
     * String.valueOf turns a missing message into "null", so an assert shows a mismatch instead of
     * throwing.
     */
    private static String dialogText() {
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    /**
     * Fails unless the callee has finished, then gives its result code and intent to the caller's
     * shadow for that request.
     */
    private static void returnResult(Activity caller, ShadowActivity.IntentForResult request, Activity callee) {
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
    }

    /**
     * A PNG image, decoded once from Base64 and used for every image and file these tests pick.
     */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /** A content URI whose bytes the content resolver serves, as a gallery's would. */
    private Uri image(String uri) {
        Uri u = Uri.parse(uri);
        // The supplier makes a new stream each time, so the URI can be read more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(PNG));
        return u;
    }

    /** A photo file on the device, as a file manager hands it over. */
    private Uri file(String name) throws Exception {
        // Files.write replaces a file of the same name, so repeated names are overwritten.
        java.io.File f = new java.io.File(app.getExternalFilesDir(null), name);
        java.nio.file.Files.write(f.toPath(), PNG);
        // A file URI, as a file manager returns it.
        return Uri.fromFile(f);
    }

    /** GET on the stand-in as the given seeded user. */
    private static String api(String user, String pathAndQuery) throws Exception {
        // "1.1/" is joined straight onto baseUrl, so baseUrl must end with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().baseUrl() + "1.1/" + pathAndQuery)
                .openConnection();
        // Only the seeded user's token goes in the OAuth header; no signature is computed.
        c.setRequestProperty("Authorization",
                "OAuth oauth_token=\"" + AppHost.server().accessTokenOf(user) + "\"");
        // Codes of 400 and above are read from the error stream, so the body is returned either
        // way and shows in failing asserts.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
