/*
 * Drives the list screens through Robolectric and then checks the resulting lists on the server
 * through a twitter4j client for the account "alice". setUp signs in before each test. Most tests
 * build an activity from an explicit Intent, act on its views, and wait with AppHost.waitUntil for
 * the background request to finish. The members helper then reads the server's member list back. A
 * test that creates a list on the server destroys it as its last step. The refusal test instead
 * destroys its list before the screen opens, so the cached copy points at nothing.
 */
package net.galnoren.android.tweecha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import net.galnoren.android.model.TwitterList;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.AddToListActivity;
import net.galnoren.android.tweecha2.activity.EditListActivity;
import net.galnoren.android.tweecha2.activity.ListMemberActivity;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import twitter4j.User;
import twitter4j.UserList;

/** Add a user to a list, create a list, view and remove list members. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    /**
     * Fetched in setUp and used to build intents and to reach the stored preferences and account
     * cache.
     */
    private Application app;

    /**
     * Runs before every test, so each screen finds a signed-in account unless a test clears it
     * again.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.signIn();
    }

    /**
     * Clearing both the stored screen name and the account before the build means
     * AddToListActivity starts with no account at all.
     */
    @Test
    public void addToListWithoutAnAccountCloses() throws Exception {
        AppPreferences.setScreenName(app, null);
        AccountHelper.resetAccount(app);
        // setup() runs create, start and resume, so a finish() called in any of them is already
        // visible to isFinishing without waiting.
        AddToListActivity add = Robolectric.buildActivity(AddToListActivity.class,
                new Intent(app, AddToListActivity.class).putExtra("member_id", 1003L)).setup().get();
        assertTrue(add.isFinishing());
    }

    /**
     * Creates a public list, caches the account's lists, opens the add screen for user 1003 and
     * taps that list's row. The screen must close and the list must then hold exactly that user.
     */
    @Test
    public void addToListAddsTheMember() throws Exception {
        UserList tea = AppHost.clientOf("alice").createUserList("Tea lovers", true, "");
        // The lists are cached as the main screen caches them when it builds its columns.
        AccountHelper.addUserLists(app, new ArrayList<>(), true, "alice", new ArrayList<>(), new HashMap<>(), new ArrayList<>());

        AddToListActivity add = Robolectric.buildActivity(AddToListActivity.class,
                new Intent(app, AddToListActivity.class).putExtra("member_id", 1003L)).setup().get();
        ListView lists = add.findViewById(R.id.mainListView);
        // The message argument is the full list of shown texts, so a failure prints what was on
        // screen.
        assertTrue(AppHost.shownTexts(add).toString(), AppHost.shownTexts(add).contains("Tea lovers"));
        // The assertion above guarantees the name is shown, so this walk from row 0 stops at the
        // list's row.
        int row = 0;
        while (!((TwitterList) lists.getItemAtPosition(row)).name.equals("Tea lovers")) {
            row++;
        }
        // Passes the row's child view, its position and id 0, which reaches the activity's
        // item-click listener as a tap would.
        lists.performItemClick(lists.getChildAt(row), row, 0);

        // The add request runs off the main thread, so this polls for up to 10000 ms for the
        // screen to finish before the server is read.
        assertTrue("screen not closed", AppHost.waitUntil(add::isFinishing, 10000));
        // members() asks the server, so this checks that the add really happened there and not
        // only on screen.
        assertEquals(List.of("carol"), members(tea.getId()));
        AppHost.clientOf("alice").destroyUserList(tea.getId());
    }

    /**
     * The add screen's button starts EditListActivity for a result. The test fills and saves the
     * form, then hands the edit screen's result back to the add screen itself, because the two
     * activities are built separately.
     */
    @Test
    public void newListIsCreated() throws Exception {
        AddToListActivity add = Robolectric.buildActivity(AddToListActivity.class,
                new Intent(app, AddToListActivity.class).putExtra("member_id", 1002L)).setup().get();
        add.findViewById(R.id.createNewListButton).performClick();
        ShadowActivity.IntentForResult toEdit = shadowOf(add).getNextStartedActivityForResult();
        EditListActivity edit = Robolectric.buildActivity(EditListActivity.class, toEdit.intent).setup().get();
        ((EditText) edit.findViewById(R.id.nameEditText)).setText("Builders");
        ((EditText) edit.findViewById(R.id.descriptionEditText)).setText("People who build");
        ((Spinner) edit.findViewById(R.id.privacySpinner)).setSelection(0);
        edit.findViewById(R.id.saveButton).performClick();
        // Confirms the dialog that saving raises; the screen only closes after this confirmation.
        clickPositive();
        assertTrue("screen not closed", AppHost.waitUntil(edit::isFinishing, 10000));
        // Passes the edit screen's result code and data to the add screen, whose result handling
        // must then offer the new list.
        shadowOf(add).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        assertTrue("new list not offered", AppHost.waitUntil(() -> AppHost.shownTexts(add).contains("Builders"), 5000));
        // Count 100 with cursor -1 reads the first page of lists alice owns. orElseThrow fails the
        // test if no list named Builders exists.
        UserList created = AppHost.clientOf("alice").getUserListsOwnerships("alice", 100, -1).stream()
                .filter(l -> l.getName().equals("Builders")).findFirst().orElseThrow();
        assertEquals("People who build", created.getDescription());
        assertFalse(created.isPublic());
        AppHost.clientOf("alice").destroyUserList(created.getId());
    }

    /**
     * Puts users 1002 and 1003 on a new list and opens its member screen. It removes 1003 through
     * the row's context menu, then checks both the screen and the server.
     */
    @Test
    public void listMembersAreShownAndOneIsRemoved() throws Exception {
        UserList crew = AppHost.clientOf("alice").createUserList("Crew", true, "");
        AppHost.clientOf("alice").createUserListMember(crew.getId(), 1002);
        AppHost.clientOf("alice").createUserListMember(crew.getId(), 1003);
        // The extras tell the member screen which list to load, under which owner, and what name
        // to show.
        Intent intent = new Intent(app, ListMemberActivity.class).putExtra("list_owner_id", 1001L)
                .putExtra("list_id", crew.getId()).putExtra("list_name", "Crew");
        ListMemberActivity members = Robolectric.buildActivity(ListMemberActivity.class, intent).setup().get();
        ListView list = members.findViewById(R.id.mainListView);
        assertTrue("members not shown", AppHost.waitUntil(() -> AppHost.shownTexts(members).contains("Bob Builder")
                && AppHost.shownTexts(members).contains("Carol Writer"), 15000));

        // Stays -1 if no row matches; if several rows match, the last one wins.
        int carol = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // Matches on the item's string form containing the user id 1003 rather than on a
            // display name.
            if (String.valueOf(list.getItemAtPosition(i)).contains("1003")) {
                carol = i;
            }
        }
        // The "remove" item of the row's context menu (item 1, shown for one's own list).
        AdapterView.AdapterContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(list.getChildAt(carol), carol, 0);
        // Overriding getMenuInfo hands onContextItemSelected the row built above, as the framework
        // would for a long-pressed row.
        RoboMenuItem remove = new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return row;
            }
        };
        // Calling the handler directly skips opening the context menu itself.
        members.onContextItemSelected(remove);
        // The removal waits for this confirmation dialog.
        clickPositive();
        assertTrue("member still shown", AppHost.waitUntil(() -> !AppHost.shownTexts(members).contains("Carol Writer"), 10000));
        assertEquals(List.of("bob"), members(crew.getId()));
        AppHost.clientOf("alice").destroyUserList(crew.getId());
    }

    /**
     * The cache is filled while "Gone soon" still exists and the list is then deleted, so the
     * screen still offers it and the add request fails. The test expects the error_page_not_exist
     * dialog and an open screen.
     */
    @Test
    public void serverRefusalIsShownAndTheScreenStaysOpen() throws Exception {
        // The cached lists still name a list that was deleted elsewhere since.
        UserList gone = AppHost.clientOf("alice").createUserList("Gone soon", true, "");
        // This must come before destroyUserList, otherwise the cache would not hold the list and
        // there would be no row to tap.
        AccountHelper.addUserLists(app, new ArrayList<>(), true, "alice", new ArrayList<>(), new HashMap<>(), new ArrayList<>());
        AppHost.clientOf("alice").destroyUserList(gone.getId());

        AddToListActivity add = Robolectric.buildActivity(AddToListActivity.class,
                new Intent(app, AddToListActivity.class).putExtra("member_id", 1002L)).setup().get();
        ListView lists = add.findViewById(R.id.mainListView);
        int row = 0;
        while (!((TwitterList) lists.getItemAtPosition(row)).name.equals("Gone soon")) {
            row++;
        }
        lists.performItemClick(lists.getChildAt(row), row, 0);

        assertTrue("no error shown", AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        // Compares against the app's own string resource, so the check follows the current
        // locale's text.
        assertEquals(app.getString(R.string.error_page_not_exist),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused request must leave the screen open for another choice.
        assertFalse(add.isFinishing());
    }

    /**
     * Taps the positive button of the most recent dialog Robolectric recorded. The cast requires
     * that dialog to be an AlertDialog.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Lists the member screen names with alice's client, reading the first page with cursor -1 in
     * the order the server returns them.
     */
    private static List<String> members(long listId) throws Exception {
        return AppHost.clientOf("alice").getUserListMembers(listId, -1).stream().map(User::getScreenName).collect(Collectors.toList());
    }
}
