/*
 * Covers work reached outside the column screens. This includes media viewers, the save-on-grant
 * path, the streaming and polling notification services, sharing and copying a tweet, crash
 * reporting at the next start, the rate-limit dialog and theme text colours from a launch intent.
 * setUp signs in through AppHost before each test, and most checks wait with AppHost.waitUntil for
 * work done off the main thread. Helpers read posted notifications from the NotificationManager
 * shadow, build twitter4j clients for other accounts, find a TextView by its text, and clear the
 * crash reporter's static context so it installs again.
 */
package net.galnoren.android.tweecha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.tweecha.activity.VideoPlayerActivity;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.AccountActivity;
import net.galnoren.android.tweecha2.activity.ItemDetailActivity;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.service.TweechaService;
import net.galnoren.android.tweecha2.service.TweechaStreamingNotificationService;
import net.galnoren.android.util.media.MediaLauncher;
import net.ralvidor.android.tweechaimageviewer.TweechaImageViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/** Media viewers, notifications, share, crash report, rate limit, theme. */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {
    /**
     * Set in setUp; used for intents, preferences, system services and string resources.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.signIn();
    }

    /**
     * One posted photo is opened three ways: by MediaLauncher into the pager viewer, by
     * MediaLauncher as a video with .png swapped for .mp4, and into TweechaImageViewerActivity by
     * an ACTION_VIEW intent.
     */
    @Test
    public void imagesAndVideoAreShown() throws Exception {
        String mediaUrl = AppHost.postPhoto("alice", "A photo");
        // The account screen serves only as the activity from which MediaLauncher starts the
        // viewers.
        AccountActivity host = Robolectric.buildActivity(AccountActivity.class, new Intent(app, AccountActivity.class)).setup().get();

        MediaLauncher.openImageViewer(host, mediaUrl, new String[] {mediaUrl}, false);
        Intent toPager = shadowOf(host).getNextStartedActivity();
        ImageViewPagerActivity pager = Robolectric.buildActivity(ImageViewPagerActivity.class, toPager).setup().get();
        ImageView photo = pager.findViewById(Resources2.ViewIds.imageView);
        // Images load asynchronously, so the drawable is polled until one is set.
        assertTrue("image not shown", AppHost.waitUntil(() -> photo.getDrawable() != null, 10000));

        MediaLauncher.playVideo(host, mediaUrl.replace(".png", ".mp4"), MediaLauncher.MediaType.video.name(), mediaUrl);
        VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // ExoPlayer's PlayerView must already have a player attached once setup returns.
        assertNotNull(((com.google.android.exoplayer2.ui.PlayerView) video.findViewById(R.id.simple_exo_player_view)).getPlayer());

        // setClass keeps the ACTION_VIEW intent aimed at this viewer rather than resolved through
        // the package manager.
        TweechaImageViewerActivity viewer = Robolectric.buildActivity(TweechaImageViewerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(mediaUrl)).setClass(app, TweechaImageViewerActivity.class)).setup().get();
        ImageView matrix = viewer.findViewById(net.ralvidor.android.tweechaimageviewer.R.id.matrixImageView);
        assertTrue("old viewer shows no image", AppHost.waitUntil(() -> matrix.getDrawable() != null, 10000));
    }

    /**
     * The pager opens at the first of two photos; that one must be the one saved.
     */
    @Test
    public void grantingStorageInTheViewerSavesTheShownImage() throws Exception {
        String first = AppHost.postPhoto("alice", "First photo");
        String second = AppHost.postPhoto("alice", "Second photo");
        AccountActivity host = Robolectric.buildActivity(AccountActivity.class, new Intent(app, AccountActivity.class)).setup().get();
        MediaLauncher.openImageViewer(host, first, new String[] {first, second}, false);
        ImageViewPagerActivity pager = Robolectric.buildActivity(ImageViewPagerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();

        // Calls the permission callback with a grant for the download request code, as if the user
        // had allowed storage access.
        pager.onRequestPermissionsResult(AppInfo.RequestCode.download_permission.code,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue("not saved", AppHost.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saved: "), 15000));
        // The toast must end with an underscore and the URL's last path segment, so a URL ending
        // /abc.png expects a toast ending _abc.png.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("_" + first.substring(first.lastIndexOf('/') + 1)));
    }

    /**
     * Turning on stream notifications before the main screen starts makes it start the streaming
     * service among others.
     */
    @Test
    public void streamingServiceNotifiesAMentionAndADirectMessage() throws Exception {
        PrefUtils.putBoolean(app, "stream_notifications_enabled", true);
        MainActivity main = AppHost.startMain(AppHost.launcherIntent());
        Intent service;
        // Each call takes the next started service intent; a run out of intents yields null and
        // ends the test with an exception.
        do {
            service = shadowOf(main).getNextStartedService();
        } while (!TweechaStreamingNotificationService.class.getName().equals(service.getComponent().getClassName()));
        // Runs the service's start command with flags 0 and start id 1.
        Robolectric.buildService(TweechaStreamingNotificationService.class, service).create().startCommand(0, 1);
        twitterapi.stub.TwitterApiServer server = AppHost.server();
        // The server counts open user streams, so this waits until the service has connected.
        assertTrue("no user stream", AppHost.waitUntil(() -> server.userStreamConnections() > 0, 10000));

        twitterOf("bob").updateStatus("@alice are you streaming?");
        assertTrue("no notification", AppHost.waitUntil(() -> !notifications().isEmpty(), 10000));
        // Only one notification can exist yet, so the first is the mention.
        String shown = notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(shown, shown.contains("@alice are you streaming?"));

        twitterOf("bob").sendDirectMessage("alice", "Lunch at noon?");
        // anyMatch is used because the mention's notification may still be listed; the DM text
        // appears as @bob: followed by the message.
        assertTrue("no DM notification", AppHost.waitUntil(() -> notifications().stream().anyMatch(n ->
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("@bob:Lunch at noon?")), 10000));
    }

    @Test
    public void pollingServiceNotifiesMentions() throws Exception {
        // Starts the polling service directly, without the main screen; its first notification
        // must carry the text @bob>@alice.
        Robolectric.buildService(TweechaService.class).create().startCommand(0, 1);
        assertTrue("no notification", AppHost.waitUntil(() -> !notifications().isEmpty(), 10000));
        Notification shown = notifications().get(0);
        assertTrue(shown.extras.toString(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .contains("@bob>@alice"));
    }

    @Test
    public void aTweetIsSharedAndCopied() throws Exception {
        // The tweet_data extra gives the tweet id 2001 as a string.
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class,
                new Intent(app, ItemDetailActivity.class).putExtra("tweet_data", "2001")).setup().get();
        String text = "Good morning! First #coffee of the day.";
        assertTrue("tweet not shown", AppHost.waitUntil(() -> AppHost.shownTexts(detail).contains(text), 10000));

        // Share starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent. Its text must start
        // with the tweet and contain its id.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share_text));
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(text));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("2001"));

        // Copy must put exactly the tweet text, with no id, as the clipboard's first item.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_copy_tweet));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aCrashIsReportedAtTheNextStart() throws Exception {
        // Clears the static context so this first setup installs the reporter.
        forgetCrashReporter();
        Robolectric.buildActivity(AccountActivity.class, new Intent(app, AccountActivity.class)).setup();
        // A thread that dies with an uncaught exception hands it to the default handler, which the
        // reporter records.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        // join waits until the dying thread, and the handler run on it, has finished before the
        // next start is built.
        crashing.join();

        forgetCrashReporter(); // the process died: the next start installs the reporter afresh
        AccountActivity next = Robolectric.buildActivity(AccountActivity.class, new Intent(app, AccountActivity.class)).setup().get();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no report offered", offer);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> true, 0);
        // The positive button must start a mail intent. Its subject must name the exception class
        // and its text must hold the exception message.
        Intent mail = shadowOf(next).getNextStartedActivity();
        assertEquals("mailto:info@crashreport.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("java.lang.IllegalStateException"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
    }

    @Test
    public void rateLimitsAreShownFromTheMainMenu() throws Exception {
        MainActivity main = AppHost.startMain(AppHost.launcherIntent());
        // Uses the app's own twitter4j client, so the calls count against the same limits the
        // dialog reports.
        Twitter own = net.galnoren.android.tweecha2.edition.AccountHelper.getAccountSettings(app).getTwitter();
        own.getRetweetsOfMe(); // one call each, so both have the same remaining count
        own.getFavorites();
        // clickMenuItem returns false when the item is not found, which fails the assertion.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_show_twitter_status));
        // A ProgressDialog is itself an AlertDialog, so the wait goes on until a different dialog
        // appears.
        assertTrue("no rate limits", AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 10000));
        String shown = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        // (?s) lets .* cross line breaks. Some line must read like ": 899 / 900, reset in 42 Rate
        // second". The failure message flattens line breaks to spaces.
        assertTrue(shown.replace('\r', ' ').replace('\n', ' '),
                shown.matches("(?s).*: 8\\d\\d / 900, reset in \\d+ Rate second.*"));
        // Both labels must be present, each followed by a colon and space.
        assertTrue(shown, shown.contains(app.getString(R.string.label_rate_statuses_retweets_of_me) + ": ")
                && shown.contains(app.getString(R.string.label_rate_favorites_list) + ": "));
    }

    @Test
    public void aThemeAppsIntentColoursTheText() throws Exception {
        // The same colour is given for dark and light text, so the expected colour does not depend
        // on which one applies.
        Intent theme = AppHost.launcherIntent().putExtra("theme_package_name", "com.example.theme").putExtra("theme_title", "Sea")
                .putExtra("theme_dark_text_color", 0xff112233).putExtra("theme_light_text_color", 0xff112233);
        MainActivity main = AppHost.startMain(theme);
        android.view.View home = AppHost.column(main, "sys:timeline").getView();
        String text = "Good morning! First #coffee of the day.";
        assertTrue("tweet not shown", AppHost.waitUntil(() -> AppHost.shownTexts(home).contains(text), 15000));
        // The TextView holding the tweet must use exactly the colour from the intent.
        assertEquals(0xff112233, textView(home, text).getCurrentTextColor());
    }

    @Test
    public void aThemeWithoutTextColoursKeepsTheTextVisible() throws Exception {
        // Only a theme package is given, with no colour extras.
        MainActivity main = AppHost.startMain(AppHost.launcherIntent().putExtra("theme_package_name", "com.example.theme"));
        android.view.View home = AppHost.column(main, "sys:timeline").getView();
        String text = "Good morning! First #coffee of the day.";
        assertTrue("tweet not shown", AppHost.waitUntil(() -> AppHost.shownTexts(home).contains(text), 15000));
        // The text colour's alpha must be fully opaque, so the text is not transparent.
        assertEquals(0xff, android.graphics.Color.alpha(textView(home, text).getCurrentTextColor()));
    }

    /**
     * Searches depth-first for the first TextView whose trimmed text equals text, or returns null.
     * The loop condition checks for a ViewGroup before each cast, so a leaf view ends at once.
     */
    private static TextView textView(android.view.View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            TextView found = textView(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Every notification posted so far, as recorded by the NotificationManager shadow.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Builds a twitter4j client for another account with that account's access token and secret
     * from AppHost.server(). The consumer key and secret are the literal value "test".
     */
    private static Twitter twitterOf(String name) throws Exception {
        return new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey("test").setOAuthConsumerSecret("test")
                .setOAuthAccessToken(AppHost.server().accessTokenOf(name))
                .setOAuthAccessTokenSecret(AppHost.server().accessTokenSecretOf(name)).build()).getInstance();
    }

    /**
     * Sets CrashReporter's private static field appContext to null through reflection; the null
     * receiver is allowed because the field is static. The next activity setup then installs the
     * reporter again.
     */
    private static void forgetCrashReporter() throws ReflectiveOperationException {
        java.lang.reflect.Field appContext = CrashReporter.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(null, null);
    }
}
