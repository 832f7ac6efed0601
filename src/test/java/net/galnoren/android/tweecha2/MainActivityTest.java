/*
 * Walks sign-in from a cold start through MainActivity, AccountActivity and OAuthActivity. Each
 * activity is built separately with Robolectric and linked to the next by reading the intent it
 * started and passing its result back with returnResult. The PIN a person would read off the
 * authorize page is found by downloading the web view's last loaded URL over HTTP and matching the
 * page with a regular expression. setUp does not sign in, so the first two tests begin with no
 * account.
 */
package net.galnoren.android.tweecha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.AccountActivity;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.activity.OAuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics mode makes views really draw, which the screenshot taken in
 * pinSignInShowsTheHomeColumn relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Calls AppHost.server() and installs the signing certificate before any screen is built.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.server();
        AppHost.installSigningCertificate();
    }

    /**
     * With no account stored, the launch must start AccountActivity. getNextStartedActivity
     * returns null if nothing was started, which the first assertion reports.
     */
    @Test
    public void firstStartWithoutAccountOpensAccountScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppHost.launcherIntent()).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("no screen opened", next);
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void pinSignInShowsTheHomeColumn() throws Exception {
        // Behind the signature check: the check's cache holds the running signature.
        android.app.Application app = RuntimeEnvironment.getApplication();
        PrefUtils.putString(app, "signature", AppUtils.getAppSignature(app));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppHost.launcherIntent()).setup().get();
        // MainActivity asks for a result, so the request is kept for returnResult to answer later.
        ShadowActivity.IntentForResult toAccounts = shadowOf(main).getNextStartedActivityForResult();
        AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class, toAccounts.intent).setup().get();

        accounts.findViewById(R.id.addAccountButton).performClick();
        ShadowActivity.IntentForResult toOAuth = shadowOf(accounts).getNextStartedActivityForResult();
        assertEquals(OAuthActivity.class.getName(), toOAuth.intent.getComponent().getClassName());
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, toOAuth.intent).setup().get();

        // The sign-in page loads in the screen's web view; the user reads the PIN it shows.
        WebView webView = oauth.findViewById(R.id.oauthWebView);
        // Loading is asynchronous; the shadow reports a URL once the screen has called loadUrl.
        assertTrue("authorize page not loaded",
                AppHost.waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null, 10000));
        // readPin fetches that page itself and takes the digits from its oauth_pin element.
        String pin = readPin(shadowOf(webView).getLastLoadedUrl());
        ((EditText) oauth.findViewById(R.id.oauthPinEditText)).setText(pin);
        oauth.findViewById(R.id.oauthOkButton).performClick();
        // The screen finishes only after the PIN is accepted, which happens off the main thread.
        assertTrue("PIN not accepted", AppHost.waitUntil(oauth::isFinishing, 10000));
        // Hands OAuthActivity's result to AccountActivity so it refreshes its account list.
        returnResult(accounts, toOAuth, oauth);

        // The new account is listed; picking it returns to the main screen.
        ListView accountList = accounts.findViewById(R.id.accountListView);
        // Exactly one account must be listed after this first sign-in.
        assertTrue(AppHost.waitUntil(() -> accountList.getCount() == 1, 5000));
        // getView(0, null, list) builds a fresh row view. That is enough for the click listener,
        // which is told position 0.
        accountList.performItemClick(accountList.getAdapter().getView(0, null, accountList), 0, 0);
        // Picking an account finishes the screen at once, so no wait is needed.
        assertTrue(accounts.isFinishing());
        // Without this step MainActivity would never learn which account was picked and would
        // build no columns.
        returnResult(main, toAccounts, accounts);

        // Columns are built after the result arrives, so fragmentsReady is polled.
        assertTrue("columns not built", AppHost.waitUntil(() -> main.fragmentsReady, 10000));
        // indexOf gives -1 if there is no sys:timeline column, and the pager's item could not
        // equal that.
        int home = main.getColumnNameList().indexOf("sys:timeline");
        assertEquals(home, main.getPager().getCurrentItem());
        // Both tweets must appear; the second also checks that a link is shown by its display URL.
        assertTrue("home column shows no statuses", AppHost.waitUntil(() -> {
            List<String> texts = AppHost.shownTexts(main);
            // A row shows a link by its display URL, as Twitter gives it ("example.com/story").
            return texts.contains("Good morning! First #coffee of the day.")
                    && texts.contains("Drafting a new story about #java and #coffee example.com/story");
        }, 15000));
        // Saves an image of the finished home screen under the test's name.
        AppHost.screenshot(main, "MainActivityTest-home");
    }

    /**
     * Starts signed in, opens the account screen from the main menu and adds a second account
     * through the PIN page. Picking that account must then restart the main screen as bob.
     */
    @Test
    public void secondAccountPickedOnThePinPageIsSwitchedTo() throws Exception {
        AppHost.signIn();
        MainActivity main = AppHost.startMain(AppHost.launcherIntent());
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_account));
        ShadowActivity.IntentForResult toAccounts = shadowOf(main).getNextStartedActivityForResult();
        AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class, toAccounts.intent).setup().get();
        accounts.findViewById(R.id.addAccountButton).performClick();
        ShadowActivity.IntentForResult toOAuth = shadowOf(accounts).getNextStartedActivityForResult();
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, toOAuth.intent).setup().get();

        // The authorize page offers a link per user: the person taps bob's, and that page gives bob's PIN.
        WebView webView = oauth.findViewById(R.id.oauthWebView);
        assertTrue("authorize page not loaded",
                AppHost.waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null, 10000));
        // Downloads the authorize page, takes the href of the element with id user_bob and turns
        // the HTML-escaped &amp; back into & so the query string is valid. It then loads that URL,
        // whose page carries bob's PIN.
        webView.loadUrl(find(page(shadowOf(webView).getLastLoadedUrl()), "id=\"user_bob\" href=\"([^\"]+)\"")
                .replace("&amp;", "&"));
        ((EditText) oauth.findViewById(R.id.oauthPinEditText)).setText(readPin(shadowOf(webView).getLastLoadedUrl()));
        oauth.findViewById(R.id.oauthOkButton).performClick();
        assertTrue("PIN not accepted", AppHost.waitUntil(oauth::isFinishing, 10000));
        returnResult(accounts, toOAuth, oauth);

        // Both accounts are listed; picking bob's switches the main screen to him.
        ListView accountList = accounts.findViewById(R.id.accountListView);
        // Two accounts means the earlier one was kept and the new one added.
        assertTrue(AppHost.waitUntil(() -> accountList.getCount() == 2, 5000));
        // The test does not rely on row order. It takes row 0 if it shows @bob and row 1
        // otherwise, and the next line proves the choice.
        int bob = AppHost.shownTexts(accountList.getChildAt(0)).contains("@bob") ? 0 : 1;
        assertTrue(AppHost.shownTexts(accountList.getChildAt(bob)).contains("@bob"));
        // Passes the chosen row as both position and id.
        accountList.performItemClick(accountList.getAdapter().getView(bob, null, accountList), bob, bob);
        returnResult(main, toAccounts, accounts);
        // Switching accounts restarts MainActivity, so the started intent becomes a new screen
        // whose account is checked.
        MainActivity again = AppHost.startMain(shadowOf(main).getNextStartedActivity());
        assertEquals("bob", again.getAccount().getScreenName());
    }

    /**
     * Returns the first run of digits inside the element with id oauth_pin on that URL's page.
     */
    private static String readPin(String authorizeUrl) throws Exception {
        return find(page(authorizeUrl), "id=\"oauth_pin\">(\\d+)<");
    }

    /**
     * Reads the whole body as UTF-8; try-with-resources closes the stream even when reading
     * throws.
     */
    private static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns group 1 of the first match. A failed match fails the test with the regex and the
     * whole page in the message.
     */
    private static String find(String page, String regex) {
        Matcher m = Pattern.compile(regex).matcher(page);
        assertTrue("no " + regex + " on " + page, m.find());
        return m.group(1);
    }

    /**
     * Delivers callee's result code and data to caller as the answer to request, a step the test
     * must take itself for activities built apart.
     */
    private static void returnResult(Activity caller, ShadowActivity.IntentForResult request, Activity callee) {
        ShadowActivity callee2 = shadowOf(callee);
        shadowOf(caller).receiveResult(request.intent, callee2.getResultCode(), callee2.getResultIntent());
    }
}
