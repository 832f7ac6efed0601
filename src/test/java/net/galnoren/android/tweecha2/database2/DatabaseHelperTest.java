/*
 * Saves three tweets and one timeline column whose key order matches neither the array order nor
 * the id order. It then reads the column into a new ListPosition and loads the tweets by its keys.
 * Texts are collected by walking the restored keys, so the order checked comes from the stored
 * column, not from the order in which loadTweetsByKeys fills the list.
 */
package net.galnoren.android.tweecha2.database2;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.galnoren.android.model.ListPosition;
import net.galnoren.android.model.TweetData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A column saved with its tweets comes back, after a restart, with the same tweets in the same order. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void columnTweetsComeBackInOrder() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // The array runs newest, oldest, middle while the column wants newest, middle, oldest, so
        // a restore that fell back to insertion order would fail the last assert.
        TweetData[] tweets = {tweet(30, "newest"), tweet(10, "oldest"), tweet(20, "middle")};
        ArrayList<String> order = new ArrayList<>(Arrays.asList(tweets[0].getKey(), tweets[2].getKey(), tweets[1].getKey()));
        db.insertTweetsAndLists(tweets, new ListPosition[] {
                new ListPosition(null, "me", "sys:timeline", "Home", 0, 0, null, null, order)});

        ListPosition restored = new ListPosition("me", "sys:timeline", "Home");
        db.syncTweetLists("me", new ArrayList<>(Arrays.asList(restored)));
        List<TweetData> loaded = new ArrayList<>();
        db.loadTweetsByKeys("me", restored.getTags().toArray(new String[0]), loaded, true);

        assertEquals(order, restored.getTags());
        List<String> texts = new ArrayList<>();
        for (String key : restored.getTags()) {
            for (TweetData t : loaded) {
                // A key with no loaded tweet adds nothing, which leaves texts short and fails the
                // assert.
                if (t.getKey().equals(key)) texts.add(t.getText());
            }
        }
        assertEquals(Arrays.asList("newest", "middle", "oldest"), texts);
    }

    private static TweetData tweet(long id, String text) {
        TweetData t = new TweetData();
        t.setAccount("me");
        t.setType(TweetData.TweetType.status);
        t.setId(id);
        t.setScreenName("alice");
        t.setUserName("Alice");
        t.setText(text);
        t.setCreatedAt(new Date(id * 1000));
        return t;
    }
}
