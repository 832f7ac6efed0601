package net.galnoren.android.tweecha2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.activity.OAuthActivity;
import net.galnoren.android.tweecha2.activity.SubActivity;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import twitterapi.stub.TwitterApiServer;

/**
 * The host's part for the start and the end-to-end tests: the stand-in Twitter server, a signing
 * certificate as a device gives an installed app, and the launcher's intent.
 */
final class AppHost {
    /** A fixed test certificate (not the product's): the hex of a plain marker text. */
    static final String TEST_CERTIFICATE = hex("local test certificate of the tweecha start");

    private static TwitterApiServer server;

    private AppHost() {
    }

    private static Application installedApp;

    /**
     * Starts the stand-in once and points twitter4j (and the upload and media hosts) at it, before any factory
     * is used. Each test is a fresh install (a new Application): the stand-in goes back to its seed.
     */
    static synchronized TwitterApiServer server() throws IOException {
        if (server == null) {
            server = TwitterApiServer.start(Paths.get("stubs/twitter-api/seed.json"));
        }
        Application app = RuntimeEnvironment.getApplication();
        if (app != installedApp) {
            installedApp = app;
            forgetPreviousInstall(app);
            server.reset();
            // Settings are JVM-wide while each Robolectric sandbox has its own stand-in: point them here.
            server.applyTwitter4jSettings();
            server.routeHostsHere();
        }
        return server;
    }

    /** The app's package gets a signing certificate, as the package manager of a device gives it. */
    static void installSigningCertificate() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(TEST_CERTIFICATE)};
    }

    /**
     * Signs alice in (or the given seeded user) as the PIN flow ends (MainActivityTest walks the flow itself): the access
     * token the stand-in issued goes through OAuthActivity.updateUserAccount, and the account is
     * chosen as AccountActivity's result makes MainActivity choose it. Begins behind the signature
     * check: its cache holds the running signature.
     */
    static UserInfo signIn() throws Exception {
        return signIn("alice");
    }

    static UserInfo signIn(String screenName) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server();
        installSigningCertificate();
        PrefUtils.putString(app, "signature", AppUtils.getAppSignature(app));
        UserInfo user = OAuthActivity.updateUserAccount(app, true, null,
                server.accessTokenOf(screenName), server.accessTokenSecretOf(screenName));
        AppPreferences.setUserId(app, user.getId());
        AppPreferences.setScreenName(app, user.getDisplayScreenName());
        return AccountHelper.resetAccount(app);
    }

    /** The intent Android's launcher starts the app with. */
    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Runs the main looper (background tasks post their results there) until the condition holds. */
    static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The texts the screen shows, in layout order. */
    static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Saves a PNG of the activity's window under target/. */
    static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    private static String hex(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** A twitter4j client of the stand-in with a seeded user's token (the stand-in checks no consumer key). */
    static twitter4j.Twitter clientOf(String user) throws IOException {
        return new twitter4j.TwitterFactory(new twitter4j.conf.ConfigurationBuilder()
                .setOAuthConsumerKey("test").setOAuthConsumerSecret("test")
                .setOAuthAccessToken(server().accessTokenOf(user))
                .setOAuthAccessTokenSecret(server().accessTokenSecretOf(user)).build()).getInstance();
    }

    /** The user posts a photo; the stand-in serves it at the media URL of the status, which is returned. */
    static String postPhoto(String user, String text) throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", png);
        twitter4j.Twitter twitter = clientOf(user);
        long mediaId = twitter.uploadMedia("photo.png", new java.io.ByteArrayInputStream(png.toByteArray())).getMediaId();
        twitter4j.StatusUpdate update = new twitter4j.StatusUpdate(text);
        update.setMediaIds(mediaId);
        return twitter.updateStatus(update).getMediaEntities()[0].getMediaURLHttps();
    }

    /** Taps send on the compose screen, confirms, and waits until it closes; returns the text it handed back. */
    static String send(net.galnoren.android.tweecha2.activity.TweetActivity tweet) throws Exception {
        tweet.findViewById(net.galnoren.android.tweecha.lite.R.id.tweetButton).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        if (!waitUntil(tweet::isFinishing, 20000)) {
            throw new AssertionError("not sent: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        Intent result = shadowOf(tweet).getResultIntent();
        return result == null ? null : result.getStringExtra("key_status");
    }

    /**
     * Every test is a fresh install, but the app holds its database helper (with its mute cache) and
     * the signed-in account in static fields that outlive the test: let them go, so this install
     * opens its own database and reads its own account.
     */
    private static void forgetPreviousInstall(Application app) throws IOException {
        try {
            java.lang.reflect.Field instance = net.galnoren.android.tweecha2.database2.DatabaseHelper.class
                    .getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            AccountHelper.resetAccount(app);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /** The texts a part of the screen (e.g. one column's view) shows, in layout order. */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The page of the keywords screen (search history / hashtags) for the section "keywords" or "hashtags". */
    static View keywordsPage(net.galnoren.android.tweecha2.activity.KeywordsActivity keywords, String section) {
        for (android.support.v4.app.Fragment f : keywords.getSupportFragmentManager().getFragments()) {
            if (section.equals(f.getArguments().getString("section_key"))) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + section + " page");
    }

    /** The fragment of a column ("sys:timeline", ...) of the main screen, once its view is built. */
    static android.support.v4.app.Fragment column(MainActivity main, String id) throws InterruptedException {
        android.support.v4.app.Fragment[] found = new android.support.v4.app.Fragment[1];
        boolean built = waitUntil(() -> {
            for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f.getArguments() != null && f.getView() != null
                        && f.getArguments().getString("itemName", "").endsWith(":" + id)) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        }, 10000);
        if (!built) {
            throw new AssertionError("no column " + id);
        }
        return found[0];
    }

    /** The shown row of a list that shows the text, once the list shows it. */
    static View rowWith(android.widget.ListView list, String text) throws InterruptedException {
        View[] found = new View[1];
        boolean shown = waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shownTexts(list.getChildAt(i)).toString().contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }, 15000);
        if (!shown) {
            throw new AssertionError("no row " + text);
        }
        return found[0];
    }

    /** Clicks the item of the showing (context) menu dialog that has the title. */
    static void clickMenuItem(String title) {
        android.widget.ListView items = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Starts the intent's screen (MainActivity, or SubActivity for another user) and waits for its columns. */
    static MainActivity startMain(Intent intent) throws InterruptedException {
        Class<? extends MainActivity> screen = intent.getComponent().getClassName().equals(SubActivity.class.getName())
                ? SubActivity.class : MainActivity.class;
        MainActivity main = org.robolectric.Robolectric.buildActivity(screen, intent).setup().get();
        if (!waitUntil(() -> main.fragmentsReady, 10000)) {
            throw new AssertionError("columns not built");
        }
        return main;
    }
}
