/*
 * Composes, sends and redeems gift tweets that grant days of use. buildGiftTweet combines the
 * edition's gift sentence, the gift hashtag and the edition's gift page address. replyWithGift
 * opens the tweet composer with that text addressed to a user. On the receiving side, acceptGift
 * runs validateGift, then stores a date a number of days ahead equal to the sending variant's
 * tier. The detection helpers do plain substring matching and accept the strings of either
 * edition, whichever edition is running.
 */
package net.galnoren.android.tweecha2.edition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.model.TwitterUtils;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.activity.TweetActivity;
import net.galnoren.text.DateUtils;
import net.galnoren.text.TextUtils;

public final class GiftHelper {
    public static String getGiftUrl(Context context) {
        // The premium edition gets one gift page address and every other edition gets the other;
        // isGiftUrl accepts both.
        String url = EditionUtils.isPremium(context) ? "http://app-gift.example/tweecha-gift/" : "http://app-gift.example/tweecha-gift_en/";
        return url;
    }

    public static void openGiftPage(Activity activity) {
        String url = getGiftUrl(activity);
        AppUtils.openUrl(activity, url);
    }

    public static boolean isGiftTag(String html) {
        return (html.contains("#tweecha_gift"));
    }

    public static boolean isGiftUrl(String html) {
        if (html.contains("http://app-gift.example/tweecha-gift/")) {
            return true;
        }
        if (html.contains("http://app-gift.example/tweecha-gift_en/")) {
            return true;
        }
        return false;
    }

    public static boolean isGiftText(String html) {
        if (html.contains("さんにtweechaギフトを贈りました。")) {
            return true;
        }
        if (html.contains("I have sent you a tweecha gift.")) {
            return true;
        }
        return false;
    }

    /**
     * A message counts as a gift only if it contains the hashtag, one of the two page addresses
     * and one of the two gift sentences.
     */
    public static boolean isGiftMessage(String html) {
        if (!isGiftTag(html)) {
            return false;
        }
        if (!isGiftUrl(html)) {
            return false;
        }
        if (!isGiftText(html)) {
            return false;
        }
        return true;
    }

    /**
     * The sentence must directly follow the recipient's mention and a single space. The text built
     * by replyWithGift, "<mention> " + sentence + ..., has exactly this shape.
     */
    public static boolean isGiftAddressedTo(String screenName, String content) {
        String mention = TwitterUtils.toMention(screenName);
        if (content.contains(mention + " さんにtweechaギフトを贈りました。")) {
            return true;
        }
        if (content.contains(mention + " I have sent you a tweecha gift.")) {
            return true;
        }
        return false;
    }

    public static String getGiftText(Context context) {
        return EditionUtils.isPremium(context) ? "さんにtweechaギフトを贈りました。" : "I have sent you a tweecha gift.";
    }

    public static String buildGiftTweet(Context context) {
        return getGiftText(context) + " #tweecha_gift " + getGiftUrl(context);
    }

    public static void replyWithGift(Activity activity, String screenName) {
        String mention = TwitterUtils.toMention(screenName);
        final Intent intent = new Intent(activity, TweetActivity.class);
        intent.putExtra("in_reply_to_screen_name", mention);
        // Request code 5 is how the result of the composer comes back to this activity's
        // onActivityResult.
        intent.putExtra("tweet_texts", String.format("%s ", mention) + buildGiftTweet(activity));
        activity.startActivityForResult(intent, 5);
    }

    /**
     * Checks run in a fixed order, and only the first failure is shown: known sending app, gift
     * message shape, age, addressee, not sent to oneself, and recipient not already on PrimePlus.
     * The shape check uses the HTML, while the addressee check uses the plain text.
     */
    public static boolean validateGift(Context context, String screenName, TweetData item) {
        if (EditionUtils.AppVariant.findByDisplayName(item.getSourceApp()) == null) {
            DialogUtils.showInformation(context, context.getString(R.string.info_this_does_not_seem_to_be_a_tweecha_gift_message_sent_from_tweecha_app));
            return false;
        }
        if (!isGiftMessage(item.getHtml())) {
            DialogUtils.showInformation(context, context.getString(R.string.info_could_not_decipher_tweecha_gift_message));
            return false;
        }
        // A negative result from DateUtils.compareWithNow for the creation time means the gift has
        // expired.
        if (0 > DateUtils.compareWithNow(item.getCreatedAt(), 10, 24)) {
            DialogUtils.showInformation(context, context.getString(R.string.info_tweecha_gift_is_not_valid_anymore));
            return false;
        }
        if (!isGiftAddressedTo(screenName, item.getText())) {
            DialogUtils.showInformation(context, context.getString(R.string.info_this_does_not_seem_to_be_a_tweecha_gift_addressed_to_you));
            return false;
        }
        if (TextUtils.equalsNullSafe(screenName, item.getScreenName())) {
            DialogUtils.showInformation(context, context.getString(R.string.info_you_cannot_send_a_tweecha_gift_to_yourself));
            return false;
        }
        if (EditionUtils.isPrimePlus(context)) {
            DialogUtils.showInformation(context, context.getString(R.string.info_thank_you_for_using_tweechaprimeplus));
            return false;
        }
        return true;
    }

    public static void acceptGift(MainActivity activity, String screenName, TweetData item) {
        if (!validateGift(activity, screenName, item)) {
            return;
        }
        // A non-null variant is guaranteed here, because validateGift has already rejected any
        // source app without a matching AppVariant.
        EditionUtils.AppVariant appVariant = EditionUtils.AppVariant.findByDisplayName(item.getSourceApp());

        final Calendar c = Calendar.getInstance();
        // The tier is used as a day count: tier 7 stores the date one week from now, with the time
        // of day unchanged.
        c.add(Calendar.DATE, appVariant.tier);
        AppPreferences.setGiftDatetime(activity, c.getTime());
        DialogUtils.showInformation(activity, activity.getString(R.string.info_you_have_received_a_tweecha_gift, item.getUserName(), appVariant.tier));

        activity.hideBanner();
    }
}
