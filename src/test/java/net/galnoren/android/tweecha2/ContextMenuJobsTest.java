/*
 * Drives the main screen under Robolectric with the account AppHost signs in, and checks two
 * context menus end to end. The first test opens the menu column's list row menu twice. One pick
 * starts the list members screen. The other starts the list editor, saves a renamed list, and
 * hands the editor's result back to the main activity. The second test opens another account's
 * profile and checks that the gift item fills in compose. Robolectric only records the activities
 * a screen starts, so each test takes the intent from the launcher's shadow and builds the target
 * activity itself.
 */
package net.galnoren.android.tweecha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.EditListActivity;
import net.galnoren.android.tweecha2.activity.ListMemberActivity;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.activity.SubActivity;
import net.galnoren.android.tweecha2.activity.TweetActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The context menus that the main screen builds for a menu column's list and the profile's gift. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContextMenuJobsTest {
    /**
     * Used only to resolve string resources, so menu items are looked up by the same label the app
     * shows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test opens its screens already signed in.
        AppHost.signIn();
    }

    @Test
    public void menuColumnListOpensItsMembersAndItsEditor() throws Exception {
        MainActivity main = AppHost.startMain(AppHost.launcherIntent());
        ListView menu = AppHost.column(main, "sys:menu").getView().findViewById(R.id.menuListView);
        // The lists come last in the menu column: scroll to them.
        menu.setSelection(menu.getCount() - 1);
        // Clicking the row's icon is what opens the context menu. clickMenuItem then picks an item
        // by its label text.
        AppHost.rowWith(menu, "Friends").findViewById(R.id.iconImageView).performClick();
        AppHost.clickMenuItem(app.getString(R.string.label_list_members));
        Intent toMembers = shadowOf(main).getNextStartedActivity();
        ListMemberActivity members = Robolectric.buildActivity(ListMemberActivity.class, toMembers).setup().get();
        // Members load in the background, so this polls for up to 15000 ms until both names are on
        // screen.
        assertTrue("members not shown", AppHost.waitUntil(() -> AppHost.shownTexts(members).contains("Bob Builder")
                && AppHost.shownTexts(members).contains("Carol Writer"), 15000));

        // The first pick closed the menu, so it is opened again. This item starts the editor for a
        // result, hence getNextStartedActivityForResult.
        AppHost.rowWith(menu, "Friends").findViewById(R.id.iconImageView).performClick();
        AppHost.clickMenuItem(app.getString(R.string.label_edit_list));
        ShadowActivity.IntentForResult toEdit = shadowOf(main).getNextStartedActivityForResult();
        EditListActivity edit = Robolectric.buildActivity(EditListActivity.class, toEdit.intent).setup().get();
        EditText name = edit.findViewById(R.id.nameEditText);
        assertEquals("Friends", name.getText().toString());
        name.setText("Close friends");
        edit.findViewById(R.id.saveButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The editor finishing marks the save as done. Only then is the list re-read from the
        // server under its id.
        assertTrue("list not saved", AppHost.waitUntil(edit::isFinishing, 10000));
        assertEquals("Close friends", AppHost.clientOf("alice").showUserList(3001).getName());
        // The editor's result is delivered by hand. The main activity then reloads its lists, and
        // that reload shows up as the activity finishing.
        shadowOf(main).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue("lists not reloaded", main.isFinishing());
    }

    @Test
    public void profileGiftButtonComposesTheGift() throws Exception {
        // A SubActivity given a screen_name opens that account's profile, which this test reaches
        // through its "sys:profile" column.
        Intent intent = new Intent(app, SubActivity.class).putExtra("screen_name", "bob");
        MainActivity sub = AppHost.startMain(intent);
        View gift = AppHost.column(sub, "sys:profile").getView().findViewById(R.id.sendTweechaGiftLayout);
        // The null check covers a layout without the gift view. Waiting covers the view staying
        // hidden until the profile has loaded.
        assertTrue("no gift button", AppHost.waitUntil(() -> gift != null && gift.isShown(), 15000));
        gift.performClick();
        AppHost.clickMenuItem(app.getString(R.string.label_send_a_tweecha_gift));
        Intent toTweet = shadowOf(sub).getNextStartedActivityForResult().intent;
        TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class, toTweet).setup().get();
        assertEquals("@bob I have sent you a tweecha gift. #tweecha_gift http://app-gift.example/tweecha-gift_en/",
                ((EditText) tweet.findViewById(R.id.tweetEditText)).getText().toString());
    }
}
