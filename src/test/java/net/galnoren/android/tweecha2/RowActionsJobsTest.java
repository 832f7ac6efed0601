/*
 * Tests a home timeline row's delete menu entry, its more button's sub-action and share menu, its
 * photo thumbnail and accepting a gift, from a signed-in MainActivity. Each test opens a main
 * screen, finds a row by its text with AppHost.rowWith and acts on it. It then checks the result
 * on the server through AppHost.clientOf, or through the intent Robolectric recorded on the
 * application.
 */
package net.galnoren.android.tweecha2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.activity.TweetActivity;
import net.galnoren.android.tweecha2.edition.GiftHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import twitter4j.TwitterException;

/**
 * A home timeline row's actions, its more button's menu, its photo thumbnail and an
 * accepted gift, from a signed-in MainActivity against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RowActionsJobsTest {
    /**
     * Started activities are recorded on this application, where shadowOf(app) reads them back; it
     * also resolves the menu labels.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.signIn();
    }

    @Test
    public void deletingOwnTweetFromTheRowMenuDestroysIt() throws Exception {
        ListView list = homeRows();
        View row = AppHost.rowWith(list, "Hello world, trying out this client");
        // showContextMenu returns true only if a context menu was actually shown, and the entry is
        // then picked by its label.
        assertTrue(row.showContextMenu());
        AppHost.clickMenuItem(app.getString(R.string.label_delete_tweet));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("row still shown", AppHost.waitUntil(
                () -> !AppHost.shownTexts(list).toString().contains("Hello world, trying out"), 15000));
        // Status 2003 is the deleted tweet's id; the server must answer 404 for it.
        try {
            AppHost.clientOf("alice").showStatus(2003);
            fail("status 2003 still on the stand-in");
        } catch (TwitterException e) {
            assertTrue(e.getStatusCode() == 404);
        }
    }

    @Test
    public void theRowsSubActionButtonFavouritesTheTweet() throws Exception {
        // The preference is stored before homeRows builds the screen, so the row's more button
        // gets the favourite sub-action.
        PrefUtils.putString(app, "select_sub_action", "favorite");
        ListView list = homeRows();
        // Checking that the tweet starts out not favourited means the wait below can only pass
        // because of the click.
        assertFalse(AppHost.clientOf("alice").showStatus(2006).isFavorited());
        AppHost.rowWith(list, "Compiling... #java").findViewById(R.id.menuMoreButtonBaseImage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("not favourited on the stand-in", AppHost.waitUntil(() -> {
            try {
                return AppHost.clientOf("alice").showStatus(2006).isFavorited();
            } catch (Exception e) {
                return false;
            }
        }, 15000));
    }

    @Test
    public void theRowsMoreButtonMenuSharesTheTweet() throws Exception {
        ListView list = homeRows();
        AppHost.rowWith(list, "Compiling... #java").findViewById(R.id.menuMoreButtonBaseImage).performClick();
        AppHost.clickMenuItem(app.getString(R.string.label_share));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Sharing starts a chooser; the ACTION_SEND intent it wraps sits in the chooser's
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Compiling... #java"));
    }

    @Test
    public void aRowsPhotoThumbnailOpensTheViewerWithTheUploadedImage() throws Exception {
        String mediaUrl = AppHost.postPhoto("alice", "Sunset from the roof");
        ImageView thumb = AppHost.rowWith(homeRows(), "Sunset from the roof").findViewById(R.id.thumbnailImageView1);
        // The thumbnail loads asynchronously, so the click waits until it is shown and has a
        // drawable.
        assertTrue("no thumbnail", AppHost.waitUntil(() -> thumb.isShown() && thumb.getDrawable() != null, 15000));
        thumb.performClick();
        Intent toViewer = shadowOf(app).getNextStartedActivity();
        // The viewer's data must begin with the uploaded media URL; a prefix check lets the app
        // append to it.
        assertTrue(toViewer.getDataString(), toViewer.getDataString().startsWith(mediaUrl));
        ImageViewPagerActivity pager = Robolectric.buildActivity(ImageViewPagerActivity.class, toViewer).setup().get();
        ImageView photo = pager.findViewById(Resources2.ViewIds.imageView);
        assertTrue("image not shown", AppHost.waitUntil(() -> photo.getDrawable() != null, 10000));
    }

    @Test
    public void aGiftBobSendsThroughTheAppIsAcceptedAndTheNextStartHasNoBanner() throws Exception {
        // bob sends the gift. A bare Activity hosts GiftHelper, whose composer intent is built
        // into a TweetActivity and posted through AppHost.send.
        AppHost.signIn("bob");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GiftHelper.replyWithGift(host, "alice");
        AppHost.send(Robolectric.buildActivity(TweetActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get());
        AppHost.signIn("alice");

        // Signing back in as alice and starting fresh makes the gift tweet appear in her home
        // column.
        MainActivity main = AppHost.startMain(AppHost.launcherIntent());
        ListView list = AppHost.column(main, "sys:timeline").getView().findViewById(android.R.id.list);
        View banner = main.findViewById(R.id.ads_banner_container);
        // The banner must be shown before acceptance, so its absence afterwards is caused by the
        // gift.
        assertTrue("no banner before the gift", banner.isShown());
        assertTrue(AppHost.rowWith(list, "I have sent you a tweecha gift").showContextMenu());
        AppHost.clickMenuItem(app.getString(R.string.label_accept_a_tweecha_gift));
        assertEquals(app.getString(R.string.info_you_have_received_a_tweecha_gift, "Bob Builder", 1),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The banner is hidden as soon as the gift is accepted, on the same screen.
        assertFalse(banner.isShown());

        MainActivity next = AppHost.startMain(AppHost.launcherIntent());
        // A new main screen also hides it, so the acceptance is kept past this activity.
        assertFalse("banner shown again", next.findViewById(R.id.ads_banner_container).isShown());
    }

    /**
     * Each call starts a new MainActivity and returns its home column's list.
     */
    private static ListView homeRows() throws Exception {
        return (ListView) AppHost.column(AppHost.startMain(AppHost.launcherIntent()), "sys:timeline").getView().findViewById(android.R.id.list);
    }
}
