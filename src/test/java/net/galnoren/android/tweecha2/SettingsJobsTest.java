/*
 * Covers the account list, the settings screen, mute settings and the lite edition's caps on
 * accounts and mutes. The tests work on the app's own storage, DatabaseHelper and PrefUtils, and
 * check both the views and what was stored. Three helpers support them. userPage finds the mute
 * screen's user page by its section_key argument. contextItem builds a menu item carrying a list
 * position, as a long press would. clickPreference clicks a settings row by its preference key.
 */
package net.galnoren.android.tweecha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.AccountActivity;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.activity.MuteSettingsActivity;
import net.galnoren.android.tweecha2.activity.OAuthActivity;
import net.galnoren.android.tweecha2.activity.TweechaPreferenceActivity_api_v11;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.model.Source;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Accounts, settings and mute settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The application is fetched before signing in, and the sign-in leaves alice as the only
        // stored account.
        AppHost.signIn();
    }

    @Test
    public void accountsArePickedAndDeleted() throws Exception {
        AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class,
                new Intent(app, AccountActivity.class)).setup().get();
        ListView list = accounts.findViewById(R.id.accountListView);
        assertEquals(1, list.getCount());
        assertTrue(AppHost.shownTexts(accounts).contains("@alice"));

        // Picking the row returns the account.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(accounts.isFinishing());
        // The result carries the picked account's user id; 1001 is alice's.
        assertEquals(1001L, shadowOf(accounts).getResultIntent().getLongExtra("user_id", 0));

        // Deleting it (context item 1, confirmed) empties the list and the table.
        accounts = Robolectric.buildActivity(AccountActivity.class, new Intent(app, AccountActivity.class)).setup().get();
        // Context item 1 on row 0, confirmed by the positive button, deletes that account.
        accounts.onContextItemSelected(contextItem(1, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work that refreshes the list after the deletion.
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((ListView) accounts.findViewById(R.id.accountListView)).getCount());
        List<UserInfo> stored = new ArrayList<>();
        // loadAccounts fills the given list from the accounts table; an empty list means the row
        // is gone from storage.
        DatabaseHelper.getInstance(app).loadAccounts(null, stored);
        assertTrue(stored.isEmpty());
        // With no account left, the stored current user id reads 0.
        assertEquals(0L, AppPreferences.getUserId(app));
    }

    @Test
    public void settingsStoreAToggleAndReportIt() {
        TweechaPreferenceActivity_api_v11 settings = Robolectric.buildActivity(TweechaPreferenceActivity_api_v11.class,
                new Intent(app, TweechaPreferenceActivity_api_v11.class)).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.fragmentFrameLayout);
        // The notification setting starts out on, so the click below must turn it off.
        assertTrue(PrefUtils.getBoolean(app, "notification", false));

        // Each click on a checkbox preference flips its stored value: simple_tweet goes from off
        // to on and notification from on to off.
        clickPreference(fragment, "simple_tweet");
        clickPreference(fragment, "notification");
        assertTrue(PrefUtils.getBoolean(app, "simple_tweet", false));
        assertFalse(PrefUtils.getBoolean(app, "notification", true));

        // The Prime+ entry asks to go to the store: nothing is bought, the pro settings stay off.
        clickPreference(fragment, "get_prime_plus_extensions");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(fragment.findPreference("pro_tweets").isEnabled());
        assertFalse(AppPreferences.isPro(app));

        // Back closes the screen. Its result must ask for a restart and a notification reset, and
        // report no Prime+ purchase.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent result = shadowOf(settings).getResultIntent();
        assertTrue(result.getBooleanExtra("need_reboot", false));
        assertTrue(result.getBooleanExtra("reset_notify", false));
        assertFalse(result.getBooleanExtra("prime_plus", true));
    }

    @Test
    public void aMutedUserIsStoredAndHiddenFromTheTimeline() throws Exception {
        MuteSettingsActivity mutes = Robolectric.buildActivity(MuteSettingsActivity.class,
                new Intent(app, MuteSettingsActivity.class)).setup().get();
        ViewPager pager = mutes.findViewById(R.id.pager);
        // The mute screen opens on its "User" page.
        assertEquals("User", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        View page = userPage(mutes);
        ((EditText) page.findViewById(R.id.muteEditText)).setText("bob");
        page.findViewById(R.id.addButton).performClick();
        // Idling lets the added mute reach the list and the table before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals(1, ((ListView) page.findViewById(R.id.muteSettingListView)).getCount());
        assertTrue(AppHost.shownTexts(mutes).contains("bob"));
        // The mute cache is reloaded from the table, where the entry is stored under the key
        // "user:bob".
        DatabaseHelper.getInstance(app).reloadMutes();
        assertNotNull(DatabaseHelper.getInstance(app).getMutes().get("user:bob"));

        // bob's rows in the home column hide their content, icon included.
        MainActivity main = AppHost.startMain(AppHost.launcherIntent());
        ListView home = ((android.support.v4.app.ListFragment) AppHost.column(main, "sys:timeline")).getListView();
        List<View> muted = new ArrayList<>();
        // Rows are polled until bob's load; muted rows keep their row view but set tweetLayout to
        // GONE. The list is cleared on each try so retries do not add duplicates.
        assertTrue("no muted row", AppHost.waitUntil(() -> {
            muted.clear();
            for (int i = 0; i < home.getChildCount(); i++) {
                View tweet = home.getChildAt(i).findViewById(R.id.tweetLayout);
                if (tweet != null && tweet.getVisibility() == View.GONE) muted.add(home.getChildAt(i));
            }
            return !muted.isEmpty();
        }, 15000));
        // Each collected muted row must also hide its icon.
        for (View row : muted) assertFalse("a muted row shows its icon", row.findViewById(R.id.iconImageView).isShown());
    }

    /** The edition's caps: lite takes 3 accounts and 100 mutes; past them the Prime dialog shows. */
    @Test
    public void editionCapsStopAccountsAndMutes() throws Exception {
        // Adding bob and carol next to alice fills the three accounts the lite edition allows.
        for (String name : new String[] {"bob", "carol"}) {
            OAuthActivity.updateUserAccount(app, true, null, AppHost.server().accessTokenOf(name),
                    AppHost.server().accessTokenSecretOf(name));
        }
        AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class,
                new Intent(app, AccountActivity.class)).setup().get();
        accounts.findViewById(R.id.addAccountButton).performClick();
        // At the cap the add button starts no sign-in activity and shows a dialog instead.
        assertNull(shadowOf(accounts).getNextStartedActivity());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // One hundred text mutes fill the mute cap, and reloadMutes loads them into the cache.
        for (int i = 0; i < 100; i++) {
            db.insertMute(new Source(Source.Kind.text.name(), "word" + i, true));
        }
        db.reloadMutes();
        MuteSettingsActivity mutes = Robolectric.buildActivity(MuteSettingsActivity.class,
                new Intent(app, MuteSettingsActivity.class)).setup().get();
        View page = userPage(mutes);
        ((EditText) page.findViewById(R.id.muteEditText)).setText("bob");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        page.findViewById(R.id.addButton).performClick();
        // A different latest dialog proves the add button opened a new one. The text stays in the
        // box and no user mute is stored.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("bob", ((EditText) page.findViewById(R.id.muteEditText)).getText().toString());
        assertNull(db.getMutes().get("user:bob"));
    }

    private static android.view.View userPage(MuteSettingsActivity mutes) {
        for (android.support.v4.app.Fragment f : mutes.getSupportFragmentManager().getFragments()) {
            // The page is chosen by the "user" section_key argument its fragment was given, and
            // every fragment listed must have arguments.
            if ("user".equals(f.getArguments().getString("section_key"))) {
                return f.getView();
            }
        }
        // Reaching here means no fragment has the "user" section key, which fails the test.
        throw new AssertionError("no user page");
    }

    private static RoboMenuItem contextItem(int id, int position) {
        // The info has no target view, the given position and id 0.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        // Overriding getMenuInfo hands the code under test the adapter position, as a real long
        // press on a row would.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    private static void clickPreference(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The fragment's list adapter returns the Preference objects themselves, so the first
            // row whose key matches is clicked.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }
}
