/*
 * Keeps the app's local SQLite store of tweets, timeline lists, accounts, color labels, mutes,
 * drafts, keywords and an image table behind one shared DatabaseHelper, whose single writable
 * connection is opened in the constructor. Writes go through compiled insert-or-replace statements
 * inside transactions. Several insert methods take a flag so that a caller such as
 * insertTweetsAndLists can wrap them in one outer transaction. Tweet rows are written by
 * insertTweets and decoded back into TweetData by three parallel readers, which must stay
 * column-for-column in step with the writer and with the schema in onCreate and onUpgrade. At
 * account start-up, initializeAccount syncs list rows, trims their item keys, loads the kept
 * tweets, appends read-more items and saves the lists, handing the database work to nested
 * AsyncTask classes that each reach the same singleton through getInstance.
 */
package net.galnoren.android.tweecha2.database2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.media.MediaType;
import net.galnoren.android.model.ListPosition;
import net.galnoren.android.model.TimelineSettings;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.model.TweetData.TweetType;
import net.galnoren.android.model.TwitterUtils;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.task.CompatAsyncTask;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.AppException;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.cache.ColumnCache;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.database.ScreenNameDao;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.model.AccessToken2;
import net.galnoren.android.tweecha2.model.Column;
import net.galnoren.android.tweecha2.model.Filter;
import net.galnoren.android.tweecha2.model.Source;
import net.galnoren.text.DateUtils;
import net.galnoren.text.SqlTemplate;
import net.galnoren.text.TextUtils;

import twitter4j.Paging;

/**
 * Extends SQLiteOpenHelper so the framework calls onCreate for a new file and onUpgrade when the
 * stored schema version is below the one passed to super. Every other method works on the database
 * field instead of calling getWritableDatabase again.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    // Constants

    public static final String KEYS_BY_ACCOUNT_QUERY = "\tselect\t\t_key\tfrom\t\ttweet_data\twhere\t\t_account = ?\t            and (notificationType is not null and notificationType <> '"
            + TweetData.NotificationType.undefined.name() + "') order by\toriginalId desc\tlimit\t\t1000";
    /**
     * Template for getTweetsPage: %1$s is replaced with extra originalId range conditions before
     * the query runs, then the two ? take the account and the row limit. As in
     * KEYS_BY_ACCOUNT_QUERY, rows whose notificationType is null or equal to the undefined name
     * are left out.
     */
    public static final String TWEETS_PAGE_QUERY = "\tselect\t\t*\tfrom\t\ttweet_data\twhere\t\t_account = ?\t            and (notificationType is not null and notificationType <> '"
            + TweetData.NotificationType.undefined.name()
            + "')             %1$s order by\toriginalId desc\tlimit\t\t?";

    /**
     * The one shared helper, created lazily by getInstance; the nested tasks reach it through
     * getInstance rather than holding a reference of their own.
     */
    private static DatabaseHelper instance;
    /**
     * Context from the first getInstance call, used for StatusCache lookups, string resources,
     * preferences and the cleanup task that loadTweetsByKeys starts.
     */
    private Context context;
    /**
     * The single writable connection used by every query and transaction here. Nested
     * beginTransaction calls made by helper methods on the same thread join the outer transaction,
     * which commits only when the outermost one ends marked successful.
     */
    private SQLiteDatabase database;

    // Singleton
    private DatabaseHelper(Context context) {
        // File name and schema version. When the file on disk has a lower version, onUpgrade runs
        // with that old number, so a schema change means raising this value, adding a matching
        // block at the end of onUpgrade and updating onCreate and the statements that list the
        // columns.
        super(context, "tweecha.db", null, 48);

        this.context = null;
        database = null;

        // The context is stored before getWritableDatabase, because that call may run onCreate or
        // onUpgrade on this same object.
        this.context = context;
        // Opens or creates the file now, so schema creation and upgrade happen inside the first
        // getInstance call instead of on the first query.
        this.database = this.getWritableDatabase();
    }

    /**
     * Builds a select of one tweet_list row by its key, which is the two parts joined with a
     * colon, the same form buildSourceAnalysis looks up. Both parts go through escapeLiteral
     * because they are inlined into the SQL text. For example, ("acct", "sys:timeline") yields
     * _key = 'acct:sys:timeline'.
     */
    public static String buildTweetListQuery(String screenNameOrPrefix, String pathOfUrl) {
        return String.format(
                "  select    *   from    tweet_list   where    _key = '%1$s:%2$s'  limit    2000",
                escapeLiteral(screenNameOrPrefix),
                escapeLiteral(pathOfUrl)
        );
    }

    /**
     * Doubles every single quote, the SQL way of writing a quote inside a quoted literal, so it's
     * becomes it''s. A null value stays null, and String.format then prints it as the word null.
     */
    private static String escapeLiteral(String value) {
        return (null == value) ? null : value.replace("'", "''");
    }

    /**
     * Counts, per source value, how many distinct users among the given tweet_data keys used it.
     * The inner query groups by userId with max(createdAt), and SQLite fills the other bare
     * columns, source included, from that user's latest row. The outer query groups those rows by
     * source and orders by count, highest first, with at most 1000 sources. Keys are inlined
     * through SqlTemplate.quoteList, not bound as arguments.
     */
    public static String buildSourceCountQuery(List<String> tweetDataKeys) {
        return String.format(
                "  select    source    , count(*) as count  from    (       select        userId        , screenName        , _key        , source        , max(createdAt)       from        tweet_data       where        _key in (           %1$s        )       group by        userId    )   group by    source   order by    count(*) desc   limit    1000",
                SqlTemplate.quoteList(tweetDataKeys.toArray(new String[0]))
        );
    }

    /**
     * Creates the helper on the first call and returns the same object afterwards. Only the
     * context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }

        return instance;
    }

    /**
     * Exposes the shared connection for callers that run their own statements outside this class.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Runs only for a file that has no schema yet. It creates every table at the current layout in
     * one pass, so a new install never runs the ALTER steps of onUpgrade. The column lists here
     * must match what the last upgrade block produces and what the insert statements below name.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // tweet_data holds one row per stored item, keyed by _key, with _account tying rows to a
        // signed-in account. Boolean-like columns are text holding "true" or "false". The cursor_*
        // columns hold the item's link cache, and the two in_reply_from_* columns hold its index
        // and sortOrder, as insertTweets binds them.
        db.execSQL("\tcreate table tweet_data (\t\t_key\t\t\t\t\ttext primary key,\t\t_account\t\t\t\ttext not null,\t\t_modified_at\t\t\ttext not null,\t\ttype\t\t\t\t\tinteger not null,\t\tnotificationType\t\ttext,\t\toriginalId\t\t\t\tinteger not null,\t\tuserId\t\t\t\t\tinteger not null,\t\tscreenName\t\t\t\ttext not null,\t\tname\t\t\t\t\ttext not null,\t\ttext\t\t\t\t\ttext not null,\t\tspannableText\t\t\ttext not null,\t\treplyText\t\t\t\ttext not null,\t\tcreatedAt\t\t\t\ttext not null,\t\tsource\t\t\t\t\ttext not null,\t\timageUrl\t\t\t\ttext not null,\t\tprofileUrlMini\t\t\ttext,\t\tprofileUrlNormal\t\ttext,\t\tprofileUrlBigger\t\ttext,\t\tinReplyToScreenName\t\ttext not null,\t\tinReplyToStatusId\t\tinteger not null,\t\tinReplyToUserId\t\t\tinteger not null,\t\tretweetedStatusDataKey\ttext not null,\t\tretweetCount\t\t\tinteger not null,\t\tfavorite_count\t\t\tinteger not null,\t\tsenderScreenName\t\ttext not null,\t\tisVerified\t\t\t\ttext not null,\t\tisProtected\t\t\t\ttext not null,\t\tisFavorited\t\t\t\ttext not null,\t\tisRecently\t\t\t\ttext not null,\t\tmediaTypes\t\t\t\ttext,\t\tmediaUrls\t\t\t\ttext,\t\texpandedUrls\t\t\ttext not null,\t\tcursor_maxId\t\t\tinteger not null,\t\tcursor_sinceId\t\t\tinteger not null,\t\tcursor_ids\t\t\t\ttext not null,\t\tcursor_searchTarget\t\ttext not null,\t\tcursor_keyword\t\t\ttext not null\t\t, in_reply_from_status_id\ttext\t\t, in_reply_from_user_id\t\ttext\t\t, longSpannableText\t\t\ttext not null\t\t, variant_urls\t\t\ttext not null\t\t)");
        // tweet_list stores, for each list key, the ordered item keys as one comma-joined itemIds
        // string, with the account in screenName and the list id in name.
        db.execSQL("\tcreate table tweet_list (\t\t_key\t\t\t\ttext primary key,\t\t_modified_at\t\ttext not null,\t\tscreenName\t\t\ttext not null,\t\tname\t\t\t\ttext not null,\t\ttitle\t\t\t\ttext not null,\t\titemIds\t\t\t\ttext not null\t\t)");
        // One row per signed-in user, keyed by screen name, including the access tokens and the
        // icon image bytes as a not-null blob.
        db.execSQL("\tcreate table account (\t\t_key\t\t\t\t\ttext primary key,\t\t_modified_at\t\t\ttext not null,\t\taccess_token\t\t\ttext not null,\t\taccess_token_secret\t\ttext not null,\t\tlogged_in_at\t\t\ttext not null,\t\tuser_id\t\t\t\t\tinteger not null,\t\tscreen_name\t\t\t\ttext not null,\t\tname\t\t\t\t\ttext not null,\t\tdescription\t\t\t\ttext not null,\t\tlocation\t\t\t\ttext not null,\t\twebsite\t\t\t\t\ttext not null,\t\ticon_url\t\t\t\ttext not null,\t\tprofileUrlMini\t\t\ttext,\t\tprofileUrlNormal\t\ttext,\t\tprofileUrlBigger\t\ttext,\t\theaderImageUrl\t\t\ttext,\t\ticon\t\t\t\t\tblob not null,\t\tstatuses_count\t\t\tinteger not null,\t\tfriends_count\t\t\tinteger not null,\t\tfollowers_count\t\t\tinteger not null,\t\tfavorites_count\t\t\tinteger not null,\t\tlisted_count\t\t\tinteger not null,\t\tis_verified\t\t\t\ttext not null,\t\tis_protected\t\t\ttext not null,\t\thtml_description\t\ttext not null\t\t)");
        // Per-account color labels, one per key, linking a user id and screen name to a color
        // code.
        db.execSQL("\tcreate table color_label (\t\t_key\t\t\t\ttext primary key,\t\t_account\t\t\ttext not null,\t\t_modified_at\t\ttext not null,\t\tuser_id\t\t\t\tinteger not null,\t\tscreen_name\t\t\ttext not null,\t\tcolor_code\t\t\ttext not null\t\t)");
        // Keyed binary rows with a _modified_at, which deleteImagesBefore compares against to
        // expire old rows.
        db.execSQL("\tcreate table image (\t\t_key\t\t\t\ttext primary key,\t\t_modified_at\t\ttext not null,\t\tdata\t\t\t\tblob not null\t\t)");
        // Mute entries keyed by _key; is_enabled holds "true" or "false" text read back by
        // loadMutes.
        db.execSQL("\tcreate table mute (\t\t_key\t\t\t\ttext primary key,\t\t_modified_at\t\ttext not null,\t\tcategory\t\t\ttext not null,\t\ttext\t\t\t\ttext not null,\t\tis_enabled\t\t\ttext not null\t\t)");
        // Drafts keep the reply target and a photo path next to the text, so a draft with only a
        // photo is still stored.
        db.execSQL("\tcreate table draft (\t\t_key\t\t\t\t\ttext primary key,\t\t_modified_at\t\t\ttext not null,\t\tcategory\t\t\t\ttext not null,\t\ttext\t\t\t\t\ttext not null,\t\tin_reply_to_status_id\tinteger not null,\t\tin_reply_to_screen_name\ttext not null,\t\tphoto_path\t\t\t\ttext not null\t\t)");
        // Screen names and names of users, keyed by _key, each row stamped with _modified_at.
        db.execSQL("\tcreate table tweeted_users (\t\t_key\t\t\t\t\ttext primary key,\t\t_modified_at\t\t\ttext not null,\t\tscreen_name\t\t\t\ttext not null,\t\tname\t\t\t\t\ttext not null\t\t)");
        // Saved keywords with a category, read newest first by loadKeywords.
        db.execSQL("\tcreate table keywords (\t\t_key\t\t\t\t\ttext primary key,\t\t_modified_at\t\t\ttext not null,\t\tcategory\t\t\t\ttext not null,\t\ttext\t\t\t\t\ttext not null\t\t)");

        // The screen-name table's schema lives in ScreenNameDao; onUpgrade creates the same table
        // for files below version 36.
        ScreenNameDao.createTable(db);
    }

    /**
     * Applies the steps cumulatively: each block runs when the old version is below its threshold,
     * so a file at version 30 runs every block from 32 through 48, in order. Each block after the
     * first is wrapped, so an error such as a table or column that already exists is printed and
     * the next block still runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Below version 11 the two tweet tables are dropped and rebuilt with the full current
        // column set, which discards stored tweets and lists. This block is not wrapped, so an
        // exception here propagates out of onUpgrade.
        if (11 > oldVersion) {
            db.execSQL("drop table tweet_data;");
            db.execSQL("drop table tweet_list;");
            db.execSQL("\tcreate table tweet_data (\t\t_key\t\t\t\t\ttext primary key,\t\t_account\t\t\t\ttext not null,\t\t_modified_at\t\t\ttext not null,\t\ttype\t\t\t\t\tinteger not null,\t\tnotificationType\t\ttext,\t\toriginalId\t\t\t\tinteger not null,\t\tuserId\t\t\t\t\tinteger not null,\t\tscreenName\t\t\t\ttext not null,\t\tname\t\t\t\t\ttext not null,\t\ttext\t\t\t\t\ttext not null,\t\tspannableText\t\t\ttext not null,\t\treplyText\t\t\t\ttext not null,\t\tcreatedAt\t\t\t\ttext not null,\t\tsource\t\t\t\t\ttext not null,\t\timageUrl\t\t\t\ttext not null,\t\tprofileUrlMini\t\t\ttext,\t\tprofileUrlNormal\t\ttext,\t\tprofileUrlBigger\t\ttext,\t\tinReplyToScreenName\t\ttext not null,\t\tinReplyToStatusId\t\tinteger not null,\t\tinReplyToUserId\t\t\tinteger not null,\t\tretweetedStatusDataKey\ttext not null,\t\tretweetCount\t\t\tinteger not null,\t\tfavorite_count\t\t\tinteger not null,\t\tsenderScreenName\t\ttext not null,\t\tisVerified\t\t\t\ttext not null,\t\tisProtected\t\t\t\ttext not null,\t\tisFavorited\t\t\t\ttext not null,\t\tisRecently\t\t\t\ttext not null,\t\tmediaTypes\t\t\t\ttext,\t\tmediaUrls\t\t\t\ttext,\t\texpandedUrls\t\t\ttext not null,\t\tcursor_maxId\t\t\tinteger not null,\t\tcursor_sinceId\t\t\tinteger not null,\t\tcursor_ids\t\t\t\ttext not null,\t\tcursor_searchTarget\t\ttext not null,\t\tcursor_keyword\t\t\ttext not null\t\t, in_reply_from_status_id\ttext\t\t, in_reply_from_user_id\t\ttext\t\t, longSpannableText\t\t\ttext not null\t\t, variant_urls\t\t\ttext not null\t\t)");
            db.execSQL("\tcreate table tweet_list (\t\t_key\t\t\t\ttext primary key,\t\t_modified_at\t\ttext not null,\t\tscreenName\t\t\ttext not null,\t\tname\t\t\t\ttext not null,\t\ttitle\t\t\t\ttext not null,\t\titemIds\t\t\t\ttext not null\t\t)");
        }

        // The account table is also created with its current columns, so a file below version 12
        // later reaches ALTER statements for columns it already has; those throw and are caught.
        if (12 > oldVersion) {
            try {
                db.execSQL("\tcreate table account (\t\t_key\t\t\t\t\ttext primary key,\t\t_modified_at\t\t\ttext not null,\t\taccess_token\t\t\ttext not null,\t\taccess_token_secret\t\ttext not null,\t\tlogged_in_at\t\t\ttext not null,\t\tuser_id\t\t\t\t\tinteger not null,\t\tscreen_name\t\t\t\ttext not null,\t\tname\t\t\t\t\ttext not null,\t\tdescription\t\t\t\ttext not null,\t\tlocation\t\t\t\ttext not null,\t\twebsite\t\t\t\t\ttext not null,\t\ticon_url\t\t\t\ttext not null,\t\tprofileUrlMini\t\t\ttext,\t\tprofileUrlNormal\t\ttext,\t\tprofileUrlBigger\t\ttext,\t\theaderImageUrl\t\t\ttext,\t\ticon\t\t\t\t\tblob not null,\t\tstatuses_count\t\t\tinteger not null,\t\tfriends_count\t\t\tinteger not null,\t\tfollowers_count\t\t\tinteger not null,\t\tfavorites_count\t\t\tinteger not null,\t\tlisted_count\t\t\tinteger not null,\t\tis_verified\t\t\t\ttext not null,\t\tis_protected\t\t\ttext not null,\t\thtml_description\t\ttext not null\t\t)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Color labels arrive at version 15; a file below it gets the table created here with the
        // same layout as onCreate.
        if (15 > oldVersion) {
            try {
                db.execSQL("\tcreate table color_label (\t\t_key\t\t\t\ttext primary key,\t\t_account\t\t\ttext not null,\t\t_modified_at\t\ttext not null,\t\tuser_id\t\t\t\tinteger not null,\t\tscreen_name\t\t\ttext not null,\t\tcolor_code\t\t\ttext not null\t\t)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (16 > oldVersion) {
            try {
                db.execSQL("\tcreate table image (\t\t_key\t\t\t\ttext primary key,\t\t_modified_at\t\ttext not null,\t\tdata\t\t\t\tblob not null\t\t)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (19 > oldVersion) {
            try {
                db.execSQL("\tcreate table mute (\t\t_key\t\t\t\ttext primary key,\t\t_modified_at\t\ttext not null,\t\tcategory\t\t\ttext not null,\t\ttext\t\t\t\ttext not null,\t\tis_enabled\t\t\ttext not null\t\t)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (22 > oldVersion) {
            try {
                db.execSQL("\tcreate table draft (\t\t_key\t\t\t\t\ttext primary key,\t\t_modified_at\t\t\ttext not null,\t\tcategory\t\t\t\ttext not null,\t\ttext\t\t\t\t\ttext not null,\t\tin_reply_to_status_id\tinteger not null,\t\tin_reply_to_screen_name\ttext not null,\t\tphoto_path\t\t\t\ttext not null\t\t)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (23 > oldVersion) {
            try {
                db.execSQL("\tcreate table tweeted_users (\t\t_key\t\t\t\t\ttext primary key,\t\t_modified_at\t\t\ttext not null,\t\tscreen_name\t\t\t\ttext not null,\t\tname\t\t\t\t\ttext not null\t\t)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (27 > oldVersion) {
            try {
                db.execSQL("\tcreate table keywords (\t\t_key\t\t\t\t\ttext primary key,\t\t_modified_at\t\t\ttext not null,\t\tcategory\t\t\t\ttext not null,\t\ttext\t\t\t\t\ttext not null\t\t)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both ALTERs share one try, so if the first throws, the second is skipped. For example,
        // from version 10 the account table built in the version-12 block already has is_verified,
        // so the first statement fails and the tweet_data ALTER never runs; tweet_data, rebuilt in
        // the version-11 block, already has isVerified.
        if (32 > oldVersion) {
            try {
                // The default 'false' is the text Boolean.parseBoolean reads as false, matching
                // how the readers decode this column.
                db.execSQL("\talter table account\tadd is_verified boolean not null default 'false'");
                db.execSQL("\talter table tweet_data\tadd isVerified boolean not null default 'false'");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The screen-name table arrives at version 36 through the same ScreenNameDao call that
        // onCreate makes.
        if (36 > oldVersion) {
            try {
                ScreenNameDao.createTable(db);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Existing rows get a favorite count of 0 so the not-null column can be added to a
        // populated table.
        if (37 > oldVersion) {
            try {
                db.execSQL("\talter table tweet_data\tadd favorite_count int not null default 0");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Six ALTERs share one try, so the first failure skips the remaining statements of this
        // block.
        if (38 > oldVersion) {
            try {
                db.execSQL("alter table account add profileUrlMini text");
                db.execSQL("alter table account add profileUrlNormal text");
                db.execSQL("alter table account add profileUrlBigger text");
                db.execSQL("alter table tweet_data add profileUrlMini text");
                db.execSQL("alter table tweet_data add profileUrlNormal text");
                db.execSQL("alter table tweet_data add profileUrlBigger text");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (39 > oldVersion) {
            try {
                db.execSQL("alter table account add headerImageUrl text");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // mediaUrls and, at version 44, mediaTypes are added as nullable text; readers split them
        // with splitKeepEmpty on a space.
        if (40 > oldVersion) {
            try {
                db.execSQL("alter table tweet_data add mediaUrls text");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // notificationType added as nullable, so older rows read back null and are left out by the
        // list queries that require a type.
        if (42 > oldVersion) {
            try {
                db.execSQL("alter table tweet_data add notificationType text");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (44 > oldVersion) {
            try {
                db.execSQL("alter table tweet_data add mediaTypes text");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both columns are added together and share one try; the readers load them into index and
        // sortOrder.
        if (45 > oldVersion) {
            try {
                db.execSQL("alter table tweet_data add in_reply_from_status_id text");
                db.execSQL("alter table tweet_data add in_reply_from_user_id text");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // html_description is added as nullable here, although onCreate declares it not null.
        if (46 > oldVersion) {
            try {
                db.execSQL("alter table account add html_description text");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (47 > oldVersion) {
            try {
                db.execSQL("alter table tweet_data add longSpannableText text");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // longSpannableText and variant_urls are added as nullable with no default, unlike in
        // onCreate, so rows written before these versions read back null. The readers pass
        // variant_urls through getStringOrEmpty for this reason.
        if (48 > oldVersion) {
            try {
                db.execSQL("alter table tweet_data add variant_urls text");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes each non-null TweetData as a full tweet_data row with insert-or-replace, so an
     * existing key is overwritten whole. For status items carrying an extra label, the referenced
     * item is fetched from StatusCache and written afterwards by a recursive call, then the batch
     * is handed to ScreenNameDao. With transaction true, the whole batch and its sub-items commit
     * or roll back together; with false, the caller owns the transaction.
     */
    public void insertTweets(TweetData[] tweetDataArray, boolean transaction) {
        // Null or empty input writes nothing and does not reach ScreenNameDao.
        if (null == tweetDataArray || 0 == tweetDataArray.length) {
            return;
        }

        try {
            // One timestamp for the whole batch, so every row written by this call shares the same
            // _modified_at.
            Date now = new Date();
            // Referenced items gathered during the loop; they are written only after the main loop
            // has finished and the statement is closed.
            List<TweetData> subItems = new ArrayList<>();

            // prepare
            SQLiteStatement insert = database.compileStatement("\tinsert or replace into tweet_data (\t\t_key, _account, _modified_at,\t\ttype, notificationType, originalId, userId, screenName, name, text, spannableText, replyText,\t\tcreatedAt, source, imageUrl, profileUrlMini, profileUrlNormal, profileUrlBigger, inReplyToScreenName, inReplyToStatusId, inReplyToUserId,\t\tretweetedStatusDataKey, retweetCount, favorite_count, senderScreenName, isVerified, isProtected, isFavorited,\t\tisRecently, mediaTypes, mediaUrls, expandedUrls,\t\tcursor_maxId, cursor_sinceId, cursor_ids, cursor_searchTarget, cursor_keyword, in_reply_from_status_id, in_reply_from_user_id, longSpannableText, variant_urls\t\t) \tvalues (\t\t  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?\t\t, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?\t\t, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?\t\t, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");

            // The statement is compiled before the transaction begins. Its 41 placeholders match
            // the 41 listed columns in order, and each loop pass rebinds all of them, so no value
            // carries over from the previous row.
            if (transaction) {
                database.beginTransaction();
            }

            // main
            for (TweetData tweetData : tweetDataArray) {
                // A null entry is skipped instead of failing the batch.
                if (null == tweetData) {
                    continue;
                }
                // Only status-type items with an extra label have their referenced item looked up.
                // A lookup that returns null is logged and that reference is not written, and an
                // exception from the cache is printed while the loop goes on.
                if (TweetType.status == tweetData.getType() && tweetData.hasExtraLabel()) {
                    try {
                        TweetData subItem = StatusCache.get(context, tweetData.getExtraLabel());
                        if (null == subItem) {
                            Log.e("insertOrReplaceTweetDat", "subItem is null: " + tweetData.getExtraLabel());
                        } else {
                            subItems.add(subItem);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // bindString rejects null with IllegalArgumentException, so every getter bound
                // through bindString must return non-null. The icon URLs and the summary go
                // through toStringOrEmpty for that reason.
                insert.bindString(1, tweetData.getKey());
                insert.bindString(2, tweetData.getAccount());    // _account
                // The batch timestamp, formatted with milliseconds like the other date columns.
                insert.bindString(3, DateUtils.formatWithMillis(now));    // _modified_at
                insert.bindLong(4, tweetData.getType().getValue());    // type
                // Stored as the enum constant's name. Readers turn it back through
                // NotificationType.parse, and the list queries skip rows whose value equals the
                // undefined name.
                insert.bindString(5, tweetData.notificationType.name());    // notificationType
                insert.bindLong(6, tweetData.getId());    // originalId
                insert.bindLong(7, tweetData.getUserId());    // userId
                insert.bindString(8, tweetData.getScreenName());    // screenName
                insert.bindString(9, tweetData.getUserName());    // name
                insert.bindString(10, tweetData.getText());    // text
                insert.bindString(11, tweetData.getHtml());    // spannableText
                insert.bindString(12, tweetData.getMentions());    // replyText
                // Dates are stored as text with formatWithMillis and read with parseWithMillis, so
                // the two must stay paired.
                insert.bindString(13, DateUtils.formatWithMillis(tweetData.getCreatedAt()));    // createdAt
                insert.bindString(14, tweetData.getSourceApp());    // source
                insert.bindString(15, TextUtils.toStringOrEmpty(tweetData.originalIcon));    // imageUrl
                insert.bindString(16, TextUtils.toStringOrEmpty(tweetData.miniIcon));    // profileUrlMini
                insert.bindString(17, TextUtils.toStringOrEmpty(tweetData.profileIcon));    // profileUrlNormal
                insert.bindString(18, TextUtils.toStringOrEmpty(tweetData.biggerIcon));    // profileUrlBigger
                insert.bindString(19, tweetData.getInReplyToScreenName());    // inReplyToScreenName
                insert.bindLong(20, tweetData.getInReplyToStatusId());    // inReplyToStatusId
                insert.bindLong(21, tweetData.getInReplyToUserId());    // inReplyToUserId
                insert.bindString(22, tweetData.getExtraLabel());    // retweetedStatusDataKey
                insert.bindLong(23, tweetData.getRetweetCount());    // retweetCount
                insert.bindLong(24, tweetData.getFavoriteCount());    // favorite_count
                insert.bindString(25, tweetData.getSenderScreenName());    // senderScreenName
                // Boolean objects are written as "true" or "false" text, which
                // Boolean.parseBoolean turns back.
                insert.bindString(26, tweetData.isVerified().toString());    // isVerified
                insert.bindString(27, tweetData.isProtected().toString());    // isProtected
                insert.bindString(28, tweetData.isFavorited().toString());    // isFavorited
                // The enabled flag is stored in the isRecently column.
                insert.bindString(29, tweetData.getEnabled().toString());    // isRecently
                // Lists are stored space-joined and split on a single space when read, so a value
                // that itself contains a space would come back as two entries.
                insert.bindString(30, TextUtils.joinWithSeparator(MediaType.toNames(tweetData.mediaTypes), " "));    // mediaTypes
                insert.bindString(31, TextUtils.joinWithSeparator(tweetData.mediaUrls.toArray(new String[0]), " "));    // mediaUrls
                insert.bindString(32, TextUtils.joinWithSeparator(tweetData.getExpandedUrls().toArray(new String[0]), " "));    // expandedUrls
                // The link cache's sinceId goes into cursor_maxId and its maxId into
                // cursor_sinceId. The readers load them back the same crossed way, so both values
                // round-trip unchanged.
                insert.bindLong(33, tweetData.getLinkCache().getSinceId());    // cursor_maxId
                insert.bindLong(34, tweetData.getLinkCache().getMaxId());    // cursor_sinceId
                // A null or empty id array is stored as an empty string, which readers turn back
                // into an empty long array. Otherwise the ids are comma-joined, so {12, 34}
                // becomes "12,34".
                long[] cursorIds = tweetData.getLinkCache().getAccountIds();
                if (null != cursorIds && 0 < cursorIds.length) {
                    insert.bindString(35, TextUtils.joinLongs(cursorIds, ","));    // cursor_ids
                } else {
                    insert.bindString(35, "");
                }
                insert.bindString(36, tweetData.getLinkCache().getSearchType());    // cursor_searchTarget
                insert.bindString(37, tweetData.getLinkCache().getSearchKeyword());    // cursor_keyword
                // The in_reply_from_* columns carry the item's index and sortOrder rather than
                // reply data.
                insert.bindLong(38, tweetData.index);    // in_reply_from_status_id
                insert.bindLong(39, tweetData.sortOrder);    // in_reply_from_user_id
                insert.bindString(40, TextUtils.toStringOrEmpty(tweetData.getSummaryHtml()));    // longSpannableText
                insert.bindString(41, TextUtils.joinWithSeparator(tweetData.getMediaVideoUrls().toArray(new String[0]), " "));    // variant_urls

                insert.execute();
            }
            // Closed before the recursive call, which compiles its own statement.
            insert.close();

            // Sub-items are written with transaction false, so they join this call's transaction
            // when there is one. Each level of recursion can queue its own referenced items in
            // turn.
            if (0 < subItems.size()) {
                insertTweets(subItems.toArray(new TweetData[0]), false);
            }

            // Receives the original array, not the sub-items, and the same transaction flag.
            ScreenNameDao.saveScreenNamesArray(database, transaction, false, tweetDataArray);

            // Marked successful only after every row and the screen-name save. Any exception skips
            // this, so endTransaction in finally rolls the whole batch back.
            if (transaction) {
                database.setTransactionSuccessful();
            }

        } finally {
            // Ends only a transaction this call began. With transaction false nothing is ended
            // here, and an exception propagates into the caller's transaction.
            if (null != database && transaction) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * Own-transaction form, used by TweetsSaveTask.
     */
    public void insertTweets(TweetData[] tweetDataArray) {
        insertTweets(tweetDataArray, true);
    }

    /**
     * Deletes the account's tweet rows whose key is outside a keep set made of the given keys plus
     * up to 1000 keys from getTweetKeys. The given list is extended in place, so the caller's list
     * grows by those keys. The keys are inlined through SqlTemplate.quoteList, while the account
     * is bound as an argument.
     */
    public void deleteTweetsNotIn(String accountScreenName, List<String> tweetDataKeys) {
        tweetDataKeys.addAll(getTweetKeys(accountScreenName));
        String query = String.format(
                "\tdelete from tweet_data\twhere\t_account = ?\tand\t\t_key not in (%s)",
                SqlTemplate.quoteList(tweetDataKeys.toArray(new String[0]))
        );

        // A single statement in its own transaction; if execSQL throws, endTransaction rolls it
        // back and the exception propagates to the caller.
        try {
            database.beginTransaction();
            database.execSQL(query, new Object[]{accountScreenName});
            database.setTransactionSuccessful();

        } finally {
            if (null != database) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * Appends the rows found for the given keys to dataList, decoding every column back into
     * TweetData in the layout insertTweets writes. The account does not filter the select; it
     * matters only for the cleanup step. Keys with no row are simply absent, and with no ORDER BY
     * the rows follow SQLite's order, not the key array's.
     */
    public void loadTweetsByKeys(String accountScreenName, String[] keys, List<TweetData> dataList, Boolean read_mores) {
        // Null or empty keys return at once, which is also what ends the recursion below.
        if (null == keys || 0 == keys.length) {
            return;
        }

        // Extra labels of the loaded rows, that is, keys of referenced items to load next.
        List<String> subItems = new ArrayList<>();
        Cursor cursor = null;

        try {
            // The keys are inlined into the IN list through SqlTemplate.quoteList, and at most
            // 15000 rows are read.
            String query = String.format(
                    "\tselect\t*\tfrom\ttweet_data\twhere\t_key in (%s)\tlimit\t15000",
                    SqlTemplate.quoteList(keys)
            );
            cursor = database.rawQuery(query, null);

            // Column positions are looked up once before the loop, not per row as queryTweets
            // does.
            int idx_account = cursor.getColumnIndex("_account");
            int idx_tweet_type = cursor.getColumnIndex("type");
            int idx_notification_type = cursor.getColumnIndex("notificationType");
            int idx_tweet_id = cursor.getColumnIndex("originalId");
            int idx_user_id = cursor.getColumnIndex("userId");
            int idx_screen_name = cursor.getColumnIndex("screenName");
            int idx_user_name = cursor.getColumnIndex("name");
            int idx_tweet_text = cursor.getColumnIndex("text");
            int idx_spannable_text = cursor.getColumnIndex("spannableText");
            int idx_reply_text = cursor.getColumnIndex("replyText");
            int idx_date_created = cursor.getColumnIndex("createdAt");
            int idx_source = cursor.getColumnIndex("source");
            int idx_image_url = cursor.getColumnIndex("imageUrl");
            int idx_profile_image_url_mini = cursor.getColumnIndex("profileUrlMini");
            int idx_profile_image_url_normal = cursor.getColumnIndex("profileUrlNormal");
            int idx_profile_image_url_bigger = cursor.getColumnIndex("profileUrlBigger");
            int idx_in_reply_to_screen_name = cursor.getColumnIndex("inReplyToScreenName");
            int idx_in_reply_to_status_id = cursor.getColumnIndex("inReplyToStatusId");
            int idx_in_reply_to_user_id = cursor.getColumnIndex("inReplyToUserId");
            int idx_tweet_data_key = cursor.getColumnIndex("retweetedStatusDataKey");
            int idx_retweet_count = cursor.getColumnIndex("retweetCount");
            int idx_favorite_count = cursor.getColumnIndex("favorite_count");
            int idx_sender_screen_name = cursor.getColumnIndex("senderScreenName");
            int idx_is_verified = cursor.getColumnIndex("isVerified");
            int idx_is_protected = cursor.getColumnIndex("isProtected");
            int idx_is_favorited = cursor.getColumnIndex("isFavorited");
            int idx_is_recently = cursor.getColumnIndex("isRecently");
            int idx_media_types = cursor.getColumnIndex("mediaTypes");
            int idx_media_urls = cursor.getColumnIndex("mediaUrls");
            int idx_expanded_urls = cursor.getColumnIndex("expandedUrls");
            int idx_cursor_maxId = cursor.getColumnIndex("cursor_maxId");
            int idx_cursor_sinceId = cursor.getColumnIndex("cursor_sinceId");
            int idx_cursor_ids = cursor.getColumnIndex("cursor_ids");
            int idx_cursor_searchTarget = cursor.getColumnIndex("cursor_searchTarget");
            int idx_cursor_keyword = cursor.getColumnIndex("cursor_keyword");
            int idx_in_reply_from_status_id = cursor.getColumnIndex("in_reply_from_status_id");
            int idx_in_reply_from_user_id = cursor.getColumnIndex("in_reply_from_user_id");
            int idx_long_spannable_text = cursor.getColumnIndex("longSpannableText");
            int idx_variant_urls = cursor.getColumnIndex("variant_urls");

            while (cursor.moveToNext()) {
                TweetData tweetData = new TweetData();

                tweetData.setAccount(cursor.getString(idx_account));
                // The stored integer becomes the TweetType enum again through fromValue, the
                // inverse of the getValue call in insertTweets.
                tweetData.setType(TweetType.fromValue((int) cursor.getLong(idx_tweet_type)));
                tweetData.notificationType = TweetData.NotificationType.parse(cursor.getString(idx_notification_type));
                tweetData.setId(cursor.getLong(idx_tweet_id));
                tweetData.setUserId(cursor.getLong(idx_user_id));
                tweetData.setScreenName(cursor.getString(idx_screen_name));
                tweetData.setUserName(cursor.getString(idx_user_name));
                tweetData.setText(cursor.getString(idx_tweet_text));
                tweetData.setHtml(cursor.getString(idx_spannable_text));
                tweetData.setMentions(cursor.getString(idx_reply_text));
                tweetData.setCreatedAt(DateUtils.parseWithMillis(cursor.getString(idx_date_created)));
                tweetData.setSourceApp(cursor.getString(idx_source));
                tweetData.originalIcon = cursor.getString(idx_image_url);
                tweetData.miniIcon = cursor.getString(idx_profile_image_url_mini);
                tweetData.profileIcon = cursor.getString(idx_profile_image_url_normal);
                tweetData.biggerIcon = cursor.getString(idx_profile_image_url_bigger);
                // Rows written before profileUrlBigger existed hold null there; an empty bigger
                // icon falls back to the original image URL.
                if (TextUtils.isEmpty(tweetData.biggerIcon)) {
                    tweetData.biggerIcon = tweetData.originalIcon;
                }
                tweetData.setInReplyToScreenName(cursor.getString(idx_in_reply_to_screen_name));
                tweetData.setInReplyToStatusId(cursor.getLong(idx_in_reply_to_status_id));
                tweetData.setInReplyToUserId(cursor.getLong(idx_in_reply_to_user_id));
                tweetData.setExtraLabel(cursor.getString(idx_tweet_data_key));
                tweetData.setRetweetCount(cursor.getLong(idx_retweet_count));
                tweetData.setFavoriteCount(cursor.getLong(idx_favorite_count));
                tweetData.setSenderScreenName(cursor.getString(idx_sender_screen_name));
                // The text "true" parses to true, and anything else, null included, parses to
                // false.
                tweetData.setVerified(Boolean.parseBoolean(cursor.getString(idx_is_verified)));
                tweetData.setProtected(Boolean.parseBoolean(cursor.getString(idx_is_protected)));
                tweetData.setFavorited(Boolean.parseBoolean(cursor.getString(idx_is_favorited)));
                tweetData.setEnabled(Boolean.parseBoolean(cursor.getString(idx_is_recently)));
                // Media types and URLs are split on a space with splitKeepEmpty, and each type
                // name is turned back through MediaType.fromName.
                String[] mediaTypeArray = TextUtils.splitKeepEmpty(cursor.getString(idx_media_types), " ");
                List<MediaType> mediaTypes = new ArrayList<>();
                for (String mediaTypeStr : mediaTypeArray) {
                    mediaTypes.add(MediaType.fromName(mediaTypeStr));
                }
                tweetData.mediaTypes = mediaTypes;
                tweetData.mediaUrls = Arrays.asList(TextUtils.splitKeepEmpty(cursor.getString(idx_media_urls), " "));
                // expandedUrls is not null in the schema, so it is split directly; an empty string
                // yields a list holding one empty string.
                tweetData.setExpandedUrls(Arrays.asList(cursor.getString(idx_expanded_urls).split(" ")));
                // variant_urls may be null on rows from before version 48, so getStringOrEmpty
                // guards the split.
                tweetData.setMediaVideoUrls(Arrays.asList(getStringOrEmpty(cursor, idx_variant_urls).split(" ")));
                // Crossed back: cursor_maxId feeds sinceId and cursor_sinceId feeds maxId,
                // mirroring the write.
                tweetData.getLinkCache().setSinceId(cursor.getLong(idx_cursor_maxId));
                tweetData.getLinkCache().setMaxId(cursor.getLong(idx_cursor_sinceId));
                // Empty or null text means no ids; otherwise the comma list is parsed, so "12,34"
                // becomes {12, 34}.
                String cursorIds = cursor.getString(idx_cursor_ids);
                if (!TextUtils.isEmpty(cursorIds)) {
                    tweetData.getLinkCache().setAccountIds(TextUtils.splitToLongs(cursorIds, ","));
                } else {
                    tweetData.getLinkCache().setAccountIds(new long[]{});
                }
                tweetData.getLinkCache().setQuery(cursor.getString(idx_cursor_searchTarget));
                tweetData.getLinkCache().setTitle(cursor.getString(idx_cursor_keyword));
                // index and sortOrder come from the in_reply_from_* columns, as insertTweets wrote
                // them.
                tweetData.index = cursor.getLong(idx_in_reply_from_status_id);
                tweetData.sortOrder = cursor.getLong(idx_in_reply_from_user_id);
                tweetData.setSummaryHtml(cursor.getString(idx_long_spannable_text));

                dataList.add(tweetData);

                // Every loaded row with an extra label queues its referenced key, whatever its
                // type, whereas insertTweets follows only status items.
                if (tweetData.hasExtraLabel()) {
                    subItems.add(tweetData.getExtraLabel());
                }
            }

        } finally {
            // The cursor is closed before the recursion starts, so only one cursor of this method
            // is open at a time.
            if (null != cursor) {
                cursor.close();
            }
        }

        // recursive call
        if (0 < subItems.size()) {
            // Loads the referenced items into the same dataList with read-more off, so only the
            // top-level call starts a cleanup. A chain of references recurses once per level until
            // a level queues no further keys.
            loadTweetsByKeys(accountScreenName, subItems.toArray(new String[0]), dataList, false);
        }

        // cleanup task
        if (read_mores && null != accountScreenName) {
            // Runs only for the top-level call with read-more set and a known account. The keep
            // set passed on is this call's direct references plus the requested keys;
            // deleteTweetsNotIn then adds the account's recent keys and deletes the rest in the
            // background.
            subItems.addAll(Arrays.asList(keys));
            new TweetCleanupTask(context, accountScreenName, subItems).execute();
        }
    }

    /**
     * Returns up to 1000 keys of the account's rows that carry a notification type other than
     * undefined, newest originalId first; deleteTweetsNotIn adds them to its keep set.
     */
    public List<String> getTweetKeys(String accountScreenName) {
        List<String> keys = new ArrayList<>();

        Cursor cursor = null;
        try {
            String query = KEYS_BY_ACCOUNT_QUERY;
            cursor = database.rawQuery(query, new String[]{accountScreenName});

            int idx_key = cursor.getColumnIndex("_key");

            while (cursor.moveToNext()) {
                keys.add(cursor.getString(idx_key));
            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return keys;
    }

    /**
     * Reads one page of the account's rows that have a notification type, newest originalId first,
     * up to the paging count. A positive maxId keeps ids below it and a positive sinceId keeps ids
     * above it; zero or negative values add no bound. With maxId 500 and sinceId 100, the template
     * receives " and originalId < 500 and originalId > 100".
     */
    public List<TweetData> getTweetsPage(String accountScreenName, Paging paging) {
        List<TweetData> dataList = new ArrayList<>();

        String query = TWEETS_PAGE_QUERY;

        String conditions = "";
        if (0 < paging.getMaxId()) {
            conditions += " and originalId < " + String.valueOf(paging.getMaxId());
        }
        if (0 < paging.getSinceId()) {
            conditions += " and originalId > " + String.valueOf(paging.getSinceId());
        }

        // The ids are longs from Paging and are inlined as numbers; only the account and the count
        // are bound.
        query = String.format(query, conditions);

        Cursor cursor = null;
        try {
            // The count goes in as the text of the second argument, for the LIMIT placeholder.
            cursor = database.rawQuery(query, new String[]{accountScreenName, String.valueOf(paging.getCount())});

            // Same column decoding as loadTweetsByKeys, but referenced items are not followed and
            // no cleanup runs.
            int idx_account = cursor.getColumnIndex("_account");
            int idx_tweet_type = cursor.getColumnIndex("type");
            int idx_notification_type = cursor.getColumnIndex("notificationType");
            int idx_tweet_id = cursor.getColumnIndex("originalId");
            int idx_user_id = cursor.getColumnIndex("userId");
            int idx_screen_name = cursor.getColumnIndex("screenName");
            int idx_user_name = cursor.getColumnIndex("name");
            int idx_tweet_text = cursor.getColumnIndex("text");
            int idx_spannable_text = cursor.getColumnIndex("spannableText");
            int idx_reply_text = cursor.getColumnIndex("replyText");
            int idx_date_created = cursor.getColumnIndex("createdAt");
            int idx_source = cursor.getColumnIndex("source");
            int idx_image_url = cursor.getColumnIndex("imageUrl");
            int idx_profile_image_url_mini = cursor.getColumnIndex("profileUrlMini");
            int idx_profile_image_url_normal = cursor.getColumnIndex("profileUrlNormal");
            int idx_profile_image_url_bigger = cursor.getColumnIndex("profileUrlBigger");
            int idx_in_reply_to_screen_name = cursor.getColumnIndex("inReplyToScreenName");
            int idx_in_reply_to_status_id = cursor.getColumnIndex("inReplyToStatusId");
            int idx_in_reply_to_user_id = cursor.getColumnIndex("inReplyToUserId");
            int idx_tweet_data_key = cursor.getColumnIndex("retweetedStatusDataKey");
            int idx_retweet_count = cursor.getColumnIndex("retweetCount");
            int idx_favorite_count = cursor.getColumnIndex("favorite_count");
            int idx_sender_screen_name = cursor.getColumnIndex("senderScreenName");
            int idx_is_verified = cursor.getColumnIndex("isVerified");
            int idx_is_protected = cursor.getColumnIndex("isProtected");
            int idx_is_favorited = cursor.getColumnIndex("isFavorited");
            int idx_is_recently = cursor.getColumnIndex("isRecently");
            int idx_media_types = cursor.getColumnIndex("mediaTypes");
            int idx_media_urls = cursor.getColumnIndex("mediaUrls");
            int idx_expanded_urls = cursor.getColumnIndex("expandedUrls");
            int idx_cursor_maxId = cursor.getColumnIndex("cursor_maxId");
            int idx_cursor_sinceId = cursor.getColumnIndex("cursor_sinceId");
            int idx_cursor_ids = cursor.getColumnIndex("cursor_ids");
            int idx_cursor_searchTarget = cursor.getColumnIndex("cursor_searchTarget");
            int idx_cursor_keyword = cursor.getColumnIndex("cursor_keyword");
            int idx_in_reply_from_status_id = cursor.getColumnIndex("in_reply_from_status_id");
            int idx_in_reply_from_user_id = cursor.getColumnIndex("in_reply_from_user_id");
            int idx_long_spannable_text = cursor.getColumnIndex("longSpannableText");
            int idx_variant_urls = cursor.getColumnIndex("variant_urls");

            while (cursor.moveToNext()) {
                TweetData tweetData = new TweetData();

                tweetData.setAccount(cursor.getString(idx_account));
                tweetData.setType(TweetType.fromValue((int) cursor.getLong(idx_tweet_type)));
                tweetData.notificationType = TweetData.NotificationType.parse(cursor.getString(idx_notification_type));
                tweetData.setId(cursor.getLong(idx_tweet_id));
                tweetData.setUserId(cursor.getLong(idx_user_id));
                tweetData.setScreenName(cursor.getString(idx_screen_name));
                tweetData.setUserName(cursor.getString(idx_user_name));
                tweetData.setText(cursor.getString(idx_tweet_text));
                tweetData.setHtml(cursor.getString(idx_spannable_text));
                tweetData.setMentions(cursor.getString(idx_reply_text));
                tweetData.setCreatedAt(DateUtils.parseWithMillis(cursor.getString(idx_date_created)));
                tweetData.setSourceApp(cursor.getString(idx_source));
                tweetData.originalIcon = cursor.getString(idx_image_url);
                tweetData.miniIcon = cursor.getString(idx_profile_image_url_mini);
                tweetData.profileIcon = cursor.getString(idx_profile_image_url_normal);
                tweetData.biggerIcon = cursor.getString(idx_profile_image_url_bigger);
                if (TextUtils.isEmpty(tweetData.biggerIcon)) {
                    tweetData.biggerIcon = tweetData.originalIcon;
                }
                tweetData.setInReplyToScreenName(cursor.getString(idx_in_reply_to_screen_name));
                tweetData.setInReplyToStatusId(cursor.getLong(idx_in_reply_to_status_id));
                tweetData.setInReplyToUserId(cursor.getLong(idx_in_reply_to_user_id));
                tweetData.setExtraLabel(cursor.getString(idx_tweet_data_key));
                tweetData.setRetweetCount(cursor.getLong(idx_retweet_count));
                tweetData.setFavoriteCount(cursor.getLong(idx_favorite_count));
                tweetData.setSenderScreenName(cursor.getString(idx_sender_screen_name));
                tweetData.setVerified(Boolean.parseBoolean(cursor.getString(idx_is_verified)));
                tweetData.setProtected(Boolean.parseBoolean(cursor.getString(idx_is_protected)));
                tweetData.setFavorited(Boolean.parseBoolean(cursor.getString(idx_is_favorited)));
                tweetData.setEnabled(Boolean.parseBoolean(cursor.getString(idx_is_recently)));
                String[] mediaTypeArray = TextUtils.splitKeepEmpty(cursor.getString(idx_media_types), " ");
                List<MediaType> mediaTypes = new ArrayList<>();
                for (String mediaTypeStr : mediaTypeArray) {
                    mediaTypes.add(MediaType.fromName(mediaTypeStr));
                }
                tweetData.mediaTypes = mediaTypes;
                tweetData.mediaUrls = Arrays.asList(TextUtils.splitKeepEmpty(cursor.getString(idx_media_urls), " "));
                tweetData.setExpandedUrls(Arrays.asList(cursor.getString(idx_expanded_urls).split(" ")));
                tweetData.setMediaVideoUrls(Arrays.asList(getStringOrEmpty(cursor, idx_variant_urls).split(" ")));
                tweetData.getLinkCache().setSinceId(cursor.getLong(idx_cursor_maxId));
                tweetData.getLinkCache().setMaxId(cursor.getLong(idx_cursor_sinceId));
                String cursorIds = cursor.getString(idx_cursor_ids);
                if (!TextUtils.isEmpty(cursorIds)) {
                    tweetData.getLinkCache().setAccountIds(TextUtils.splitToLongs(cursorIds, ","));
                } else {
                    tweetData.getLinkCache().setAccountIds(new long[]{});
                }
                tweetData.getLinkCache().setQuery(cursor.getString(idx_cursor_searchTarget));
                tweetData.getLinkCache().setTitle(cursor.getString(idx_cursor_keyword));
                tweetData.index = cursor.getLong(idx_in_reply_from_status_id);
                tweetData.sortOrder = cursor.getLong(idx_in_reply_from_user_id);
                tweetData.setSummaryHtml(cursor.getString(idx_long_spannable_text));

                dataList.add(tweetData);
            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return dataList;
    }

    /**
     * Returns the column's text, or "" when it is SQL NULL, so callers can split the result
     * without a null check.
     */
    public static String getStringOrEmpty(Cursor cursor, int index) {
        String value = cursor.getString(index);
        return value != null ? value : "";
    }

    /**
     * Runs a caller-supplied select and decodes every row into TweetData like the other readers,
     * looking up each column index row by row. The query must return every tweet_data column, as
     * select * does, because getColumnIndex gives -1 for a missing name. No referenced items are
     * loaded and no cleanup is started.
     */
    public List<TweetData> queryTweets(String query, String[] args) {
        List<TweetData> dataList = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, args);

            while (cursor.moveToNext()) {
                TweetData tweetData = new TweetData();

                // Each getColumnIndex call is repeated per row, although the positions are the
                // same for every row of one cursor.
                tweetData.setAccount(cursor.getString(cursor.getColumnIndex("_account")));
                tweetData.setType(TweetType.fromValue((int) cursor.getLong(cursor.getColumnIndex("type"))));
                tweetData.notificationType = TweetData.NotificationType.parse(cursor.getString(cursor.getColumnIndex("notificationType")));
                tweetData.setId(cursor.getLong(cursor.getColumnIndex("originalId")));
                tweetData.setUserId(cursor.getLong(cursor.getColumnIndex("userId")));
                tweetData.setScreenName(cursor.getString(cursor.getColumnIndex("screenName")));
                tweetData.setUserName(cursor.getString(cursor.getColumnIndex("name")));
                tweetData.setText(cursor.getString(cursor.getColumnIndex("text")));
                tweetData.setHtml(cursor.getString(cursor.getColumnIndex("spannableText")));
                tweetData.setMentions(cursor.getString(cursor.getColumnIndex("replyText")));
                tweetData.setCreatedAt(DateUtils.parseWithMillis(cursor.getString(cursor.getColumnIndex("createdAt"))));
                tweetData.setSourceApp(cursor.getString(cursor.getColumnIndex("source")));
                tweetData.originalIcon = cursor.getString(cursor.getColumnIndex("imageUrl"));
                tweetData.miniIcon = cursor.getString(cursor.getColumnIndex("profileUrlMini"));
                tweetData.profileIcon = cursor.getString(cursor.getColumnIndex("profileUrlNormal"));
                tweetData.biggerIcon = cursor.getString(cursor.getColumnIndex("profileUrlBigger"));
                if (TextUtils.isEmpty(tweetData.biggerIcon)) {
                    tweetData.biggerIcon = tweetData.originalIcon;
                }
                tweetData.setInReplyToScreenName(cursor.getString(cursor.getColumnIndex("inReplyToScreenName")));
                tweetData.setInReplyToStatusId(cursor.getLong(cursor.getColumnIndex("inReplyToStatusId")));
                tweetData.setInReplyToUserId(cursor.getLong(cursor.getColumnIndex("inReplyToUserId")));
                tweetData.setExtraLabel(cursor.getString(cursor.getColumnIndex("retweetedStatusDataKey")));
                tweetData.setRetweetCount(cursor.getLong(cursor.getColumnIndex("retweetCount")));
                tweetData.setFavoriteCount(cursor.getLong(cursor.getColumnIndex("favorite_count")));
                tweetData.setSenderScreenName(cursor.getString(cursor.getColumnIndex("senderScreenName")));
                tweetData.setVerified(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isVerified"))));
                tweetData.setProtected(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isProtected"))));
                tweetData.setFavorited(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isFavorited"))));
                tweetData.setEnabled(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isRecently"))));
                String[] mediaTypeArray = TextUtils.splitKeepEmpty(cursor.getString(cursor.getColumnIndex("mediaTypes")), " ");
                List<MediaType> mediaTypes = new ArrayList<>();
                for (String mediaTypeStr : mediaTypeArray) {
                    mediaTypes.add(MediaType.fromName(mediaTypeStr));
                }
                tweetData.mediaTypes = mediaTypes;
                tweetData.mediaUrls = Arrays.asList(TextUtils.splitKeepEmpty(cursor.getString(cursor.getColumnIndex("mediaUrls")), " "));
                tweetData.setExpandedUrls(Arrays.asList(cursor.getString(cursor.getColumnIndex("expandedUrls")).split(" ")));
                tweetData.setMediaVideoUrls(Arrays.asList(getStringOrEmpty(cursor, cursor.getColumnIndex("variant_urls")).split(" ")));
                tweetData.getLinkCache().setSinceId(cursor.getLong(cursor.getColumnIndex("cursor_maxId")));
                tweetData.getLinkCache().setMaxId(cursor.getLong(cursor.getColumnIndex("cursor_sinceId")));
                String cursorIds = cursor.getString(cursor.getColumnIndex("cursor_ids"));
                if (!TextUtils.isEmpty(cursorIds)) {
                    tweetData.getLinkCache().setAccountIds(TextUtils.splitToLongs(cursorIds, ","));
                } else {
                    tweetData.getLinkCache().setAccountIds(new long[]{});
                }
                tweetData.getLinkCache().setQuery(cursor.getString(cursor.getColumnIndex("cursor_searchTarget")));
                tweetData.getLinkCache().setTitle(cursor.getString(cursor.getColumnIndex("cursor_keyword")));
                tweetData.index = cursor.getLong(cursor.getColumnIndex("in_reply_from_status_id"));
                tweetData.sortOrder = cursor.getLong(cursor.getColumnIndex("in_reply_from_user_id"));
                tweetData.setSummaryHtml(cursor.getString(cursor.getColumnIndex("longSpannableText")));

                dataList.add(tweetData);
            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return dataList;
    }

    /**
     * Finds the account's rows that reply to the tweet by id or whose expandedUrls contain its
     * status URL, newest first, up to 1000. The URL from TwitterUtils.getStatusUrl is wrapped in %
     * wildcards, so any expanded URL list containing that address matches. A tweetId of zero or
     * below returns an empty list without querying.
     */
    public List<TweetData> getRepliesTo(String accountScreenName, String screenName, long tweetId) {
        ArrayList<TweetData> tweetData = new ArrayList<>();

        if (0 >= tweetId) {
            return tweetData;
        }

        // statement
        String query = "\tselect\t\t*\tfrom\t\ttweet_data\twhere\t\t_account = ?             and (inReplyToStatusId = ? or expandedUrls like ?) order by\toriginalId desc\tlimit\t\t1000";

        String condition = TwitterUtils.getStatusUrl(screenName, tweetId);

        String[] arguments = new String[3];
        arguments[0] = accountScreenName;
        arguments[1] = String.valueOf(tweetId);
        // LIKE also treats any % or _ inside the URL itself as a wildcard.
        arguments[2] = "%" + condition + "%";

        return queryTweets(query, arguments);
    }

    /**
     * Returns at most one row whose key starts with the prefix, through LIKE 'prefix%'; underscore
     * and percent characters inside the prefix act as wildcards too. With no ORDER BY, which row
     * comes back when several match is up to SQLite.
     */
    public List<TweetData> getTweetsByKeyPrefix(String key_prefix) {
        String query = "\tselect\t*\tfrom\ttweet_data\twhere\t_key like ?\tlimit\t1";
        String[] arguments = new String[1];
        arguments[0] = key_prefix + "%";

        return queryTweets(query, arguments);
    }

    /**
     * Fetches message-type rows exchanged in either direction between the two screen names on one
     * side of tweetId: newer picks originalId greater than it, otherwise less. Results are newest
     * first and capped at 20, so for newer the rows returned are the most recent above tweetId,
     * not the 20 closest to it.
     */
    public List<TweetData> getMentions(boolean newer, String senderScreenName, String receiverScreenName, long tweetId) {
        String query = "\tselect\t\t*\tfrom\t\ttweet_data\twhere\t\ttype = ?             and ((screenName = ? and inReplyToScreenName = ?) or (screenName = ? and inReplyToScreenName = ?))             and originalId %OPERATOR% ? order by\toriginalId desc\tlimit\t\t20";

        String operator = (newer) ? ">" : "<";
        // %OPERATOR% is a text placeholder swapped before the query runs, because a comparison
        // operator cannot be a bound argument.
        query = query.replace("%OPERATOR%", operator);

        // Six arguments in placeholder order: the message type value, the sender and receiver
        // pair, the reversed pair, then the id.
        String[] arguments = new String[6];

        arguments[0] = String.valueOf(TweetType.message.getValue());
        arguments[1] = senderScreenName;
        arguments[2] = receiverScreenName;
        arguments[3] = receiverScreenName;
        arguments[4] = senderScreenName;
        arguments[5] = String.valueOf(tweetId);

        return queryTweets(query, arguments);
    }

    /**
     * Loads one key plus its referenced items. Because the account is null, loadTweetsByKeys
     * starts no cleanup even though read-more is true. An empty key returns an empty list.
     */
    public List<TweetData> getTweetsByKey(String tweetDataKey) {
        List<TweetData> dataList = new ArrayList<>();

        // query
        if (!TextUtils.isEmpty(tweetDataKey)) {
            loadTweetsByKeys(null, new String[]{tweetDataKey}, dataList, true);
        }

        return dataList;
    }

    /**
     * Upserts one tweet_list row per ListPosition: the key, the account in the screenName column,
     * the list id in the name column, the display name as title and the tags comma-joined into
     * itemIds, all with one shared _modified_at. The transaction flag works as it does in
     * insertTweets.
     */
    public void insertTweetLists(ListPosition[] listPositionArray, boolean transaction) {
        if (null == listPositionArray || 0 == listPositionArray.length) {
            return;
        }

        try {
            // prepare
            Date now = new Date();
            SQLiteStatement insert = database.compileStatement("\tinsert or replace into tweet_list (\t\t_key,\t\t_modified_at,\t\tscreenName,\t\tname,\t\ttitle,\t\titemIds\t\t) \tvalues (\t\t?, ?, ?, ?, ?, ?\t\t)");

            if (transaction) {
                database.beginTransaction();
            }

            // main

            for (ListPosition listPosition : listPositionArray) {
                insert.bindString(1, listPosition.getKey());
                insert.bindString(2, DateUtils.formatWithMillis(now));
                insert.bindString(3, listPosition.getAccount());
                insert.bindString(4, listPosition.getId());
                insert.bindString(5, listPosition.getDisplayName());
                // Tags are comma-joined, so [k1, k2] is stored as "k1,k2", which
                // loadTweetListItemIds splits on the comma.
                insert.bindString(6, TextUtils.joinWithSeparator(listPosition.getTags().toArray(new String[]{}), ","));
                insert.execute();
            }

            if (transaction) {
                database.setTransactionSuccessful();
            }
        } finally {
            // Ends only a transaction begun here; with the flag false, the caller's transaction
            // stays open.
            if (transaction && database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Own-transaction form, used by TweetListSaveTask.
     */
    public void insertTweetLists(ListPosition[] listPositionArray) {
        insertTweetLists(listPositionArray, true);
    }

    /**
     * Writes tweets and list rows in one transaction, so both commit or neither does; the inner
     * calls get false so they do not open transactions of their own. Either array may be null or
     * empty, in which case that part is skipped.
     */
    public void insertTweetsAndLists(TweetData[] tweets, ListPosition[] tweetLists) {
        try {
            database.beginTransaction();
            insertTweets(tweets, false);
            insertTweetLists(tweetLists, false);
            database.setTransactionSuccessful();
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Stamps the given list rows with one _modified_at value. Returns false without running
     * anything for null or empty keys, and false after printing the message when execSQL throws.
     * The date and the keys are inlined into the SQL text.
     */
    public boolean updateTweetListDates(String[] keys, Date now) {
        if (null == keys || 0 == keys.length) {
            return false;
        }

        String query = String.format(
                "\tupdate\ttweet_list\tset\t\t_modified_at = '%s'\twhere\t_key in (%s)",
                DateUtils.formatWithMillis(now),
                SqlTemplate.quoteList(keys)
        );

        try {
            database.execSQL(query);
            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
    }

    /**
     * Deletes the account's list rows whose key is not in arrayNotIn. A null or empty array
     * returns false before any SQL, so that case deletes nothing instead of every list for the
     * account.
     */
    public boolean deleteTweetListsNotIn(String account, String[] arrayNotIn) {
        if (null == arrayNotIn || 0 == arrayNotIn.length) {
            return false;
        }

        String query = String.format(
                "\tdelete from\ttweet_list\twhere\tscreenName = ?\tand\t\t_key not in (%s)",
                SqlTemplate.quoteList(arrayNotIn)
        );

        try {
            database.execSQL(query, new Object[]{account});
            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
    }

    /**
     * Looks up a single list by screen name and list id, then parses the id from the first key in
     * the position's _itemIds via TweetData.parseKeyId. Returns -1 when the load failed, 0 when
     * _itemIds is empty, and otherwise the parsed id.
     */
    public long getTweetListFirstItemId(String screenName, String listId) {
        List<ListPosition> positions = new ArrayList<>();

        ListPosition position = new ListPosition(screenName, listId, null);
        positions.add(position);

        String[] keys = loadTweetListItemIds(positions);
        if (null == keys) {
            return -1;    // failed
        } else if (0 >= position._itemIds.size()) {
            return 0;    // no tweets
        } else {
            String key = position._itemIds.get(0);
            return TweetData.parseKeyId(key);
        }
    }

    /**
     * Fills each position's tag list from its stored itemIds and returns the queried keys in input
     * order. Matching rows replace the tag list's contents in place, so getTags must return a
     * modifiable list; positions with no row or empty itemIds keep their current tags. Returns
     * null after printing the message if the query or the fill throws.
     */
    public String[] loadTweetListItemIds(List<ListPosition> listPositions) {
        List<String> keys = new ArrayList<>();
        // Maps each key to its position so that rows, which come back in any order, find their
        // target. For a duplicate key, the last position wins in the map while the array keeps
        // both entries.
        Map<String, ListPosition> listMap = new HashMap<>();
        for (ListPosition item : listPositions) {
            String key = item.getKey();
            listMap.put(key, item);
            keys.add(key);
        }
        String[] keyArray = keys.toArray(new String[]{});

        // query
        String query = String.format(
                "\tselect\t*\tfrom\ttweet_list\twhere\t_key IN (%s)\tlimit\t1500",
                SqlTemplate.quoteList(keyArray)
        );

        Cursor cursor = null;

        try {
            cursor = database.rawQuery(query, null);

            int index_key = cursor.getColumnIndex("_key");
            int index_itemIds = cursor.getColumnIndex("itemIds");

            // main
            while (cursor.moveToNext()) {
                String key = cursor.getString(index_key);
                String itemIds = cursor.getString(index_itemIds);

                if (!TextUtils.isEmpty(itemIds)) {
                    // split drops trailing empty strings, so "a,b," gives [a, b]; addAll then
                    // copies the fixed-size list into the position's own list.
                    List<String> tags = Arrays.asList(itemIds.split(","));
                    List<String> tagsToBind = listMap.get(key).getTags();
                    // Clear and addAll keep the list object the position already holds, so anyone
                    // sharing that list sees the new items.
                    tagsToBind.clear();
                    tagsToBind.addAll(tags);
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return keyArray;
    }

    /**
     * The order matters: loading first fills every position's tags from the stored rows, then the
     * surviving keys get a fresh _modified_at, then the account's other list rows are deleted. If
     * loading fails it returns null, and both later calls return false on null, so nothing is
     * updated or deleted.
     */
    public void syncTweetLists(final String account, final List<ListPosition> listPositions) {
        String[] listKeys = loadTweetListItemIds(listPositions);
        boolean is_updated = updateTweetListDates(listKeys, new Date());
        boolean is_deleted = deleteTweetListsNotIn(account, listKeys);
        Log.d("DB Init", "isUpdated: " + (is_updated));
        Log.d("DB Init", "isDeleted: " + (is_deleted));
    }

    /**
     * Upserts one color_label row per Column in a single transaction: the key, the name as
     * account, the id as user id, the text as screen name, and the color code. Null or empty input
     * returns without starting a transaction.
     */
    public void insertColorLabels(Column[] positions) {
        if (null == positions || 0 == positions.length) {
            return;
        }

        try {
            // prepare
            Date now = new Date();
            SQLiteStatement insert = database.compileStatement("\tinsert or replace into color_label (\t\t_key,\t\t_account,\t\t_modified_at,\t\tuser_id,\t\tscreen_name,\t\tcolor_code\t\t)\tvalues (\t\t?, ?, ?, ?, ?, ?\t\t)");

            database.beginTransaction();

            // main

            for (Column item : positions) {
                insert.bindString(1, item.getKey());
                insert.bindString(2, item.getName());
                insert.bindString(3, DateUtils.formatWithMillis(now));

                insert.bindLong(4, item.getId());
                insert.bindString(5, item.getText());
                insert.bindString(6, item.getColor());

                insert.execute();
            }

            database.setTransactionSuccessful();
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Returns the label stored under the key, or null when there is none. The row's _modified_at
     * becomes the Column's created-at, and the key is not copied back onto the Column.
     */
    public Column getColorLabel(String key) {
        Column item = null;

        Cursor cursor = null;
        try {
            // query
            String query = "\tselect\t\t*\tfrom\t\tcolor_label\twhere\t\t_key = ?\tlimit\t\t1";
            cursor = database.rawQuery(query, new String[]{key});

            // main
            if (cursor.moveToFirst()) {
                item = new Column();
                item.setName(cursor.getString(cursor.getColumnIndex("_account")));
                item.setCreatedAt(DateUtils.parseWithMillis(cursor.getString(cursor.getColumnIndex("_modified_at"))));
                item.setId(cursor.getLong(cursor.getColumnIndex("user_id")));
                item.setText(cursor.getString(cursor.getColumnIndex("screen_name")));
                item.setColor(cursor.getString(cursor.getColumnIndex("color_code")));
            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Appends every color label of the account, up to 1000, to items without clearing it first.
     */
    public void loadColorLabels(final String account, List<Column> items) {
        Cursor cursor = null;

        try {
            // query
            String query = "\tselect\t\t*\tfrom\t\tcolor_label\twhere\t\t_account = ?\tlimit\t\t1000";
            cursor = database.rawQuery(query, new String[]{account});

            // main
            int index_key = cursor.getColumnIndex("_account");
            int index_modified_at = cursor.getColumnIndex("_modified_at");
            int index_user_id = cursor.getColumnIndex("user_id");
            int index_user_screen_name = cursor.getColumnIndex("screen_name");
            int index_color_code = cursor.getColumnIndex("color_code");

            while (cursor.moveToNext()) {
                Column item = new Column();

                // index_key points at the _account column, so setName receives the account,
                // matching how insertColorLabels stores getName.
                item.setName(cursor.getString(index_key));
                item.setCreatedAt(DateUtils.parseWithMillis(cursor.getString(index_modified_at)));
                item.setId(cursor.getLong(index_user_id));
                item.setText(cursor.getString(index_user_screen_name));
                item.setColor(cursor.getString(index_color_code));

                items.add(item);
            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes one label by key; an empty key returns at once.
     */
    public void deleteColorLabel(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        try {
            SQLiteStatement delete = database.compileStatement("\tdelete from color_label\twhere\t_key = ?");

            database.beginTransaction();

            delete.bindString(1, key);

            delete.execute();

            database.setTransactionSuccessful();
        } finally {
            if (null != database) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * Upserts the account row keyed by display screen name, which is also written to screen_name.
     * Values bound with bindString or bindBlob without a toStringOrEmpty wrapper, such as the
     * tokens, icon URLs and image bytes, must be non-null, because both binders reject null. A
     * null user writes nothing.
     */
    public void insertAccount(UserInfo user) {
        if (null == user) {
            return;
        }

        try {
            // prepare
            SQLiteStatement insert = database.compileStatement("\tinsert or replace into account (\t\t_key,\t\t_modified_at,\t\taccess_token,\t\taccess_token_secret,\t\tlogged_in_at,\t\tuser_id,\t\tscreen_name,\t\tname,\t\tdescription,\t\tlocation,\t\twebsite,\t\ticon_url,\t\tprofileUrlMini,\t\tprofileUrlNormal,\t\tprofileUrlBigger,\t\theaderImageUrl,\t\ticon,\t\tstatuses_count,\t\tfriends_count,\t\tfollowers_count,\t\tfavorites_count,\t\tlisted_count,\t\tis_verified,\t\tis_protected,\t\thtml_description\t\t)\tvalues (\t\t  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?\t\t, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?\t\t, ?, ?, ?, ?, ?)");

            database.beginTransaction();

            // main

            insert.bindString(1, user.getDisplayScreenName());    // _key
            // _modified_at takes the fetch time and logged_in_at the fetched date; loadAccounts
            // orders by logged_in_at when listing all accounts.
            insert.bindString(2, DateUtils.formatWithMillis(user.getFetchedAt()));    // _modified_at
            insert.bindString(3, user.getAccessToken());            // access_token
            insert.bindString(4, user.getAccessTokenSecret());    // access_token_secret
            insert.bindString(5, DateUtils.formatWithMillis(user.getFetchedDate()));    // logged_in_at
            insert.bindLong(6, user.getId());                        // user_id
            insert.bindString(7, user.getDisplayScreenName());    // screen_name
            insert.bindString(8, user.getDisplayName());            // name
            insert.bindString(9, TextUtils.toStringOrEmpty(user.getDescription()));        // description
            insert.bindString(10, TextUtils.toStringOrEmpty(user.getLocation()));            // location
            insert.bindString(11, TextUtils.toStringOrEmpty(user.getUrl()));                // website
            insert.bindString(12, user.originalProfileImageUrl);            // icon_url
            insert.bindString(13, user.miniProfileImageUrl);            // profileUrlMini
            insert.bindString(14, user.profileImageUrl);            // profileUrlNormal
            insert.bindString(15, user.biggerProfileImageUrl);            // profileUrlBigger
            insert.bindString(16, TextUtils.toStringOrEmpty(user.getBannerUrl()));            // headerImageUrl
            insert.bindBlob(17, user.getImageBytes());            // icon
            insert.bindLong(18, user.getStatusesCount());            // statuses_count
            insert.bindLong(19, user.getFriendsCount());            // friends_count
            insert.bindLong(20, user.getFollowersCount());        // followers_count
            insert.bindLong(21, user.getFavouritesCount());        // favorites_count
            insert.bindLong(22, user.getListedCount());            // listed_count
            insert.bindString(23, user.getVerified().toString());        // is_verified
            insert.bindString(24, user.getProtected().toString());        // is_protected
            insert.bindString(25, TextUtils.toStringOrEmpty(user.getDescriptionHtml()));    // html_description

            insert.execute();

            database.setTransactionSuccessful();
        } finally {
            if (null != database) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * With an empty key, appends up to 100 accounts ordered by logged_in_at, newest first; with a
     * key, appends at most that one account. items is appended to, not cleared.
     */
    public void loadAccounts(String key, List<UserInfo> items) {
        Cursor cursor = null;

        try {
            // query
            if (TextUtils.isEmpty(key)) {
                cursor = database.rawQuery("\tselect\t\t*\tfrom\t\taccount\torder by\tlogged_in_at desc\tlimit\t\t100", null);
            } else {
                cursor = database.rawQuery("\tselect\t*\tfrom\taccount\twhere\t_key = ?\tlimit\t1", new String[]{key});
            }

            // main

            if (cursor.moveToFirst()) {
                do {
                    UserInfo item = new UserInfo();

                    // The screen name comes from _key and the display screen name from
                    // screen_name; insertAccount writes the same value to both.
                    item.setScreenName(cursor.getString(cursor.getColumnIndex("_key")));
                    item.setFetchedAt(DateUtils.parseWithMillis(cursor.getString(cursor.getColumnIndex("_modified_at"))));
                    item.setAccessToken(cursor.getString(cursor.getColumnIndex("access_token")));
                    item.setAccessTokenSecret(cursor.getString(cursor.getColumnIndex("access_token_secret")));
                    item.setFetchedDate(DateUtils.parseWithMillis(cursor.getString(cursor.getColumnIndex("logged_in_at"))));
                    item.setId(cursor.getLong(cursor.getColumnIndex("user_id")));
                    item.setDisplayScreenName(cursor.getString(cursor.getColumnIndex("screen_name")));
                    item.setDisplayName(cursor.getString(cursor.getColumnIndex("name")));
                    item.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    item.setDescriptionHtml(cursor.getString(cursor.getColumnIndex("html_description")));
                    item.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                    item.setUrl(cursor.getString(cursor.getColumnIndex("website")));
                    item.originalProfileImageUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
                    item.miniProfileImageUrl = cursor.getString(cursor.getColumnIndex("profileUrlMini"));
                    item.profileImageUrl = cursor.getString(cursor.getColumnIndex("profileUrlNormal"));
                    item.biggerProfileImageUrl = cursor.getString(cursor.getColumnIndex("profileUrlBigger"));
                    // An empty bigger profile URL, as on rows from before that column existed,
                    // falls back to the original icon URL.
                    if (TextUtils.isEmpty(item.biggerProfileImageUrl)) {
                        item.biggerProfileImageUrl = item.originalProfileImageUrl;
                    }
                    item.setBannerUrl(cursor.getString(cursor.getColumnIndex("headerImageUrl")));
                    item.setImageBytes(cursor.getBlob(cursor.getColumnIndex("icon")));
                    // Counts are stored as SQLite integers and narrowed to int here.
                    item.setStatusesCount((int) cursor.getLong(cursor.getColumnIndex("statuses_count")));
                    item.setFriendsCount((int) cursor.getLong(cursor.getColumnIndex("friends_count")));
                    item.setFollowersCount((int) cursor.getLong(cursor.getColumnIndex("followers_count")));
                    item.setFavouritesCount((int) cursor.getLong(cursor.getColumnIndex("favorites_count")));
                    item.setListedCount((int) cursor.getLong(cursor.getColumnIndex("listed_count")));
                    item.setVerified(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_verified"))));
                    item.setProtected(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_protected"))));

                    items.add(item);

                } while (cursor.moveToNext());
            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the account with that key, or null if none. An empty key makes loadAccounts list
     * every account, so the result is then the one with the latest logged_in_at.
     */
    public UserInfo getAccount(String key) {
        List<UserInfo> items = new ArrayList<>();
        loadAccounts(key, items);

        return (0 < items.size())
                ? items.get(0)
                : null;
    }

    /**
     * Sets logged_in_at to now for one account, so loadAccounts, which orders by this column, sees
     * the new value; an empty key returns at once.
     */
    public void updateAccountLoginTime(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        Date now = new Date();

        try {
            SQLiteStatement update = database.compileStatement("\tupdate\taccount\tset\t\tlogged_in_at = ?\twhere\t_key = ?");

            database.beginTransaction();

            update.bindString(1, DateUtils.formatWithMillis(now));

            update.bindString(2, key);

            update.execute();

            database.setTransactionSuccessful();
        } finally {
            if (null != database) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * Removes the account row and then, in the same outer transaction, its list rows, tweet rows
     * and color labels. The helpers' own begin/end calls nest in this transaction, so all four
     * deletes commit together or none does.
     */
    public void deleteAccount(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        try {
            SQLiteStatement delete = database.compileStatement("\tdelete from account\twhere\t_key = ?");

            database.beginTransaction();

            delete.bindString(1, key);

            delete.execute();

            // delete tweet data
            deleteTweetListsByScreenName(key);
            deleteTweetsByAccount(key);
            deleteColorLabelsByAccount(key);
            // ColumnCache.clear is an in-memory step that runs before the commit, and a later
            // rollback does not undo it.
            ColumnCache.clear();

            // Reached only if all four deletes and the cache clear returned normally.
            database.setTransactionSuccessful();
        } finally {
            if (null != database) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * Deletes every list row whose screenName column, which insertTweetLists fills with the
     * account, matches. It runs in its own transaction, or nests in the caller's as it does under
     * deleteAccount.
     */
    public void deleteTweetListsByScreenName(String screenName) {
        try {
            database.beginTransaction();
            SQLiteStatement delete = database.compileStatement("\tdelete from\ttweet_list\twhere\t\tscreenName = ?");
            delete.bindString(1, screenName);
            delete.execute();
            database.setTransactionSuccessful();
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Deletes all tweet rows of the account, nesting in any transaction already open on this
     * thread.
     */
    public void deleteTweetsByAccount(String account) {
        try {
            database.beginTransaction();
            SQLiteStatement delete = database.compileStatement("\tdelete from tweet_data\twhere\t_account = ?");
            delete.bindString(1, account);
            delete.execute();
            database.setTransactionSuccessful();
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Deletes all color labels of the account; like the two deletes above, it is called from
     * deleteAccount inside that method's transaction.
     */
    public void deleteColorLabelsByAccount(String account) {
        try {
            database.beginTransaction();
            SQLiteStatement delete = database.compileStatement("\tdelete from color_label\twhere\t_account = ?");
            delete.bindString(1, account);
            delete.execute();
            database.setTransactionSuccessful();
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Deletes image rows whose _modified_at sorts below expires formatted with formatSeconds;
     * SQLite compares the two as text.
     */
    public void deleteImagesBefore(final Date expires) {
        try {
            database.beginTransaction();
            SQLiteStatement delete = database.compileStatement("\tdelete from image\twhere\t_modified_at < ?");
            delete.bindString(1, DateUtils.formatSeconds(expires));
            delete.execute();
            database.setTransactionSuccessful();
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Builds a fresh map of every mute row, up to 1500, keyed by _key, so entries iterate in key
     * order. The category becomes the name, the text becomes the query, and is_enabled becomes the
     * selected flag.
     */
    public TreeMap<String, Source> loadMutes() {
        TreeMap<String, Source> items = new TreeMap<>();

        Cursor cursor = null;

        try {
            items.clear();
            // query
            String query = "\tselect\t\t*\tfrom\t\tmute\torder by\t_key\tlimit\t\t1500";
            cursor = database.rawQuery(query, null);

            // main

            if (cursor.moveToFirst()) {
                do {
                    Source item = new Source();

                    item.setKey(cursor.getString(cursor.getColumnIndex("_key")));
                    item.setCreatedAt(DateUtils.parseWithMillis(cursor.getString(cursor.getColumnIndex("_modified_at"))));
                    item.setName(cursor.getString(cursor.getColumnIndex("category")));
                    item.setQuery(cursor.getString(cursor.getColumnIndex("text")));
                    item.setSelected(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_enabled"))));

                    items.put(item.getKey(), item);

                } while (cursor.moveToNext());
            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Returns the number of mute rows from the single count row, or 0 if the cursor has no row.
     */
    public int getMuteCount() {
        Cursor cursor = null;

        try {
            // query
            String query = "  select count(*) as count from mute";
            cursor = database.rawQuery(query, null);

            // main

            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("count"));
            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Replaces the cached map as a whole with a fresh read of the table.
     */
    public void reloadMutes() {
        mutes = loadMutes();
    }

    /**
     * Lazily filled cache of mutes: null until getMutes or reloadMutes first runs, then replaced
     * whole on each reload.
     */
    public TreeMap<String, Source> mutes = null;

    /**
     * Loads the cache on first use and returns the same map afterwards.
     */
    public TreeMap<String, Source> getMutes() {
        if (null == mutes) {
            reloadMutes();
        }

        return mutes;
    }

    /**
     * Upserts a mute row and, after marking the transaction successful, puts the same object into
     * the cached map under its key. If the cache was not loaded yet, getMutes reads the table here
     * on the same connection, and the put then replaces the freshly read entry with the passed
     * item.
     */
    public void insertMute(Source item) {
        if (null == item) {
            return;
        }

        try {
            // prepare
            SQLiteStatement insert = database.compileStatement("\tinsert or replace into mute (\t\t_key,\t\t_modified_at,\t\tcategory,\t\ttext,\t\tis_enabled\t\t)\tvalues (\t\t?, ?, ?, ?, ?\t\t)");

            database.beginTransaction();

            // main

            insert.bindString(1, item.getKey());
            insert.bindString(2, DateUtils.formatWithMillis(item.getCreatedAt()));
            insert.bindString(3, item.getName());
            insert.bindString(4, item.getQuery());
            insert.bindString(5, item.getSelected().toString());

            insert.execute();

            database.setTransactionSuccessful();

            getMutes().put(item.getKey(), item);
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Deletes one mute row by key in its own transaction.
     */
    public void deleteMute(String key) {
        try {
            database.beginTransaction();
            SQLiteStatement delete = database.compileStatement("\tdelete from mute\twhere\t_key = ?");
            delete.bindString(1, key);
            delete.execute();
            database.setTransactionSuccessful();
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Returns false for a null item. A draft with both the text and the photo path empty is
     * deleted by key instead, and false is returned. Otherwise the draft is saved and true is
     * returned. The item's created-at is set to now before binding, so the caller's object changes
     * too.
     */
    public boolean saveDraft(Context context, Filter item) {
        if (null == item) {
            return false;
        }

        if (TextUtils.isEmpty(item.getQuery()) && TextUtils.isEmpty(item.getValue())) {
            deleteDraft(item.getKey());
            return false;
        }

        try {
            // prepare

            item.setCreatedAt(new Date());

            // Mapping: name to category, query to text, sinceId to the reply status id, target to
            // the reply screen name, and value to the photo path; loadDrafts reads them back the
            // same way.
            SQLiteStatement insert = database.compileStatement("\tinsert or replace into draft (\t\t_key,\t\t_modified_at,\t\tcategory,\t\ttext,\t\tin_reply_to_status_id,\t\tin_reply_to_screen_name,\t\tphoto_path\t\t)\tvalues (\t\t?, ?, ?, ?, ?, ?, ?\t\t)");

            database.beginTransaction();

            // main

            insert.bindString(1, item.getKey());
            insert.bindString(2, DateUtils.formatWithMillis(item.getCreatedAt()));
            insert.bindString(3, item.getName());
            insert.bindString(4, item.getQuery());
            insert.bindLong(5, item.getSinceId());
            insert.bindString(6, TextUtils.toStringOrEmpty(item.getTarget()));
            insert.bindString(7, TextUtils.toStringOrEmpty(item.getValue()));

            insert.execute();

            database.setTransactionSuccessful();
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }

        return true;
    }

    /**
     * Clears the map and refills it from the draft table, newest first, up to 1000. That order
     * survives only if the map keeps insertion order, as a LinkedHashMap does.
     */
    public void loadDrafts(Map<String, Filter> items) {
        Cursor cursor = null;

        try {
            items.clear();

            // query
            String query = "\tselect\t\t*\tfrom\t\tdraft\torder by\t_modified_at desc\tlimit\t\t1000";
            cursor = database.rawQuery(query, null);

            // main

            if (cursor.moveToFirst()) {
                do {
                    Filter item = new Filter();

                    item.setKey(cursor.getString(cursor.getColumnIndex("_key")));
                    item.setCreatedAt(DateUtils.parseWithMillis(cursor.getString(cursor.getColumnIndex("_modified_at"))));
                    item.setName(cursor.getString(cursor.getColumnIndex("category")));
                    item.setQuery(cursor.getString(cursor.getColumnIndex("text")));
                    item.setSinceId(cursor.getLong(cursor.getColumnIndex("in_reply_to_status_id")));
                    item.setTarget(cursor.getString(cursor.getColumnIndex("in_reply_to_screen_name")));
                    item.setValue(cursor.getString(cursor.getColumnIndex("photo_path")));

                    items.put(item.getKey(), item);

                } while (cursor.moveToNext());
            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes one draft by key; saveDraft also calls it for drafts that have become empty.
     */
    public void deleteDraft(String key) {
        try {
            database.beginTransaction();
            SQLiteStatement delete = database.compileStatement("\tdelete from draft\twhere\t_key = ?");
            delete.bindString(1, key);
            delete.execute();
            database.setTransactionSuccessful();
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Upserts a keyword by key, with now as its time, which is also set on the passed item.
     * Returns false only for a null item; SQL errors propagate.
     */
    public boolean insertKeyword(AccessToken2 item) {
        if (null == item) {
            return false;
        }

        try {
            // prepare

            item.setCreatedAt(new Date());

            SQLiteStatement insert = database.compileStatement("\tinsert or replace into keywords (\t\t_key,\t\t_modified_at,\t\tcategory,\t\ttext\t\t)\tvalues (\t\t?, ?, ?, ?\t\t)");

            database.beginTransaction();

            // main

            insert.bindString(1, item.getKey());
            insert.bindString(2, DateUtils.formatWithMillis(item.getCreatedAt()));
            insert.bindString(3, item.getCategory());
            insert.bindString(4, item.getText());

            insert.execute();

            database.setTransactionSuccessful();
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }

        return true;
    }

    /**
     * Clears the map and refills it with stored keywords, newest first, up to 1000.
     */
    public void loadKeywords(Map<String, AccessToken2> items, boolean search) {
        Cursor cursor = null;

        try {
            items.clear();

            // query
            String query = "\tselect\t\t*\tfrom\t\tkeywords\torder by\t_modified_at desc\tlimit\t\t1000";
            cursor = database.rawQuery(query, null);

            // main

            if (cursor.moveToFirst()) {
                do {
                    AccessToken2 item = new AccessToken2();

                    item.setKey(cursor.getString(cursor.getColumnIndex("_key")));
                    item.setCreatedAt(DateUtils.parseWithMillis(cursor.getString(cursor.getColumnIndex("_modified_at"))));
                    item.setCategory(cursor.getString(cursor.getColumnIndex("category")));
                    item.setText(cursor.getString(cursor.getColumnIndex("text")));

                    items.put(item.getKey(), item);

                } while (cursor.moveToNext());
            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes one keyword by key in its own transaction.
     */
    public void deleteKeyword(String key) {
        try {
            database.beginTransaction();
            SQLiteStatement delete = database.compileStatement("\tdelete from keywords\twhere\t_key = ?");
            delete.bindString(1, key);
            delete.execute();
            database.setTransactionSuccessful();
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Per-source tally for buildSourceAnalysis; total is assigned separately before getPercentage
     * is called.
     */
    public class SourceCount {
        public long count = 0;
        public long total = 0;
        public final String name;

        public SourceCount(String name, long count) {
            // Removes everything from the first < to the last >, both included; a name with no
            // angle brackets is kept as is.
            this.name = name.replaceAll("<.*>", "");
            this.count = count;
        }

        /**
         * Share of total as a percent: count 30 of total 120 gives 25.0. A zero total gives NaN or
         * Infinity under double division.
         */
        public double getPercentage() {
            return (double) count * 100.0 / (double) total;
        }
    }

    /**
     * Builds a shareable summary of which posting sources appear in one stored list. It reads the
     * list's item keys, drops read-more keys, counts sources per distinct user through
     * buildSourceCountQuery, sums every source containing the fixed marker string into one tally,
     * and ranks that tally against the other sources. Returns null when the list has no usable
     * keys or the tally is zero.
     */
    public String buildSourceAnalysis(String userName, String accountScreenName, String tweetListId) {
        List<String> entityIds = new ArrayList<>();

        Cursor cursor = null;
        try {
            String query = "  select    *   from    tweet_list   where    _key = ?  limit    2000";
            // The key is the account and list id joined with a colon, the same form
            // buildTweetListQuery builds.
            cursor = database.rawQuery(query, new String[]{accountScreenName + ":" + tweetListId});
            int index_itemIds = cursor.getColumnIndex("itemIds");
            while (cursor.moveToNext()) {
                entityIds.addAll(Arrays.asList(
                        TextUtils.splitKeepEmpty(cursor.getString(index_itemIds), ",")));
            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        // Walks backwards, so removing an element does not shift the ones still to be checked; any
        // key containing :read_more: is dropped.
        for (int i = entityIds.size() - 1; i >= 0; i--) {
            String key = entityIds.get(i);
            if (key.contains(":" + TweetData.TweetType.read_more.name() + ":")) {
                entityIds.remove(i);
            }
        }
        // A list that held only read-more keys, or had no row at all, gives no analysis.
        if (entityIds.isEmpty()) {
            return null;
        }

        List<SourceCount> counts = new ArrayList<>();
        // Collects every source whose text contains the marker string, summed over however many
        // distinct source strings match.
        SourceCount tweecha = new SourceCount("tweecha", 0);
        int total = 0;
        try {
            String query = buildSourceCountQuery(entityIds);
            cursor = database.rawQuery(query, null);
            int idx_source = cursor.getColumnIndex("source");
            int idx_count = cursor.getColumnIndex("count");
            while (cursor.moveToNext()) {
                String source = cursor.getString(idx_source);
                long count = cursor.getLong(idx_count);
                // total counts every user across all sources, the marker sources included, so it
                // is the denominator of the percentage.
                total += count;
                if (!source.contains("tweecha")) {
                    counts.add(new SourceCount(source, count));
                } else {
                    tweecha.count += count;
                }
            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        // No matching users means nothing to report, so null is returned.
        if (0 == tweecha.count) {
            return null;
        }
        tweecha.total = total;

        // Rows arrive sorted by count, highest first, so the ranking is one plus the number of
        // leading other sources with a strictly higher count. For example, others with 50, 40 and
        // 10 against an own count of 30 give rank 3; a tie does not push the rank down.
        int ranking = 1;
        for (SourceCount count : counts) {
            if (count.count > tweecha.count) {
                ranking++;
            } else {
                break;
            }
        }

        // The resource text is a format string. After formatting, =PERCENT= is replaced by a
        // literal %, so the resource can show a percent sign without escaping it for
        // String.format.
        String format = context.getString(R.string.info_tweecha_analysis);
        // The mentions list id picks the mentions label; any other id, null included, picks the
        // timeline label.
        String timeline = context.getString(TextUtils.equalsNullSafe("sys:mentions", tweetListId)
                ? R.string.twitter_mentions : R.string.twitter_timeline);
        // Locale.US keeps the decimal separator a dot. The arguments follow the resource's
        // placeholders: user name, timeline label, total, own count, percentage, rank, hashtag and
        // store link.
        return String.format(
                Locale.US,
                format,
                userName,
                timeline,
                tweecha.total,
                tweecha.count,
                tweecha.getPercentage(),
                ranking,
                "#tweecha_analysis",
                "https://play.google.com/store/apps/details?id=net.galnoren.android.tweecha"
        ).replace("=PERCENT=", "%");
    }

    /**
     * Prepares an account's lists at start-up. It caches color labels, seeds the screen-name
     * table, syncs the list rows, and decides for each list which stored item keys to keep. It
     * then starts a background load of those keys, appends a read-more item to lists that need
     * one, saves the changed lists and starts an image cleanup, posting progress text to the
     * activity at each stage.
     */
    public void initializeAccount(MainActivity activity, String accountName, List<ListPosition> listPositions, int tweetCount) throws AppException {
        List<String> readMores = new ArrayList<>();
        List<ListPosition> tweetListsToSave = new ArrayList<>();

        List<Column> columns = new ArrayList<>();

        // Color labels go into ColumnCache before any list work; an exception from saveAll is cast
        // to AppException and rethrown.
        loadColorLabels(accountName, columns);
        try {
            ColumnCache.saveAll(activity, columns.toArray(new Column[0]));
        } catch (Exception e) {
            throw (AppException) e;
        }

        // Fills the screen-name table only when ScreenNameDao finds it empty.
        ScreenNameDao.populateIfEmpty(database);

        // Fills each position's tags from the stored rows and prunes list rows the account no
        // longer has, before the loop below reads those tags.
        syncTweetLists(accountName, listPositions);

        // When set, every list starts empty; the flag is cleared at the end so that later
        // start-ups keep stored items.
        boolean initTweets = AppPreferences.isInitTweets(context);

        int tweetListCount = listPositions.size();
        for (int i = 0; i < tweetListCount; i++) {
            activity.postInitMessage("Initializing 2." + (i + 1) + "...");
            ListPosition item = listPositions.get(i);

            // Read-more temporary settings

            List<String> tweetKeys = item.getTags();
            // Lists keep at most 200 items unless the requested count is below 200 or the list is
            // a timeline or a user list. For example, a count of 500 keeps 500 for sys:timeline
            // and 200 for sys:mentions, while a count of 80 keeps 80 everywhere.
            int saveCount = (tweetCount < 200
                    || item.getId().contains("sys:timeline") || item.getId().contains("@lists:"))
                    ? tweetCount : 200;

            // A full reset or a zero save count empties the list and marks it for saving. Lists
            // whose id contains sys:menu, streaming, search, following, followers, favorites or
            // retweets_of_me are handled the same way, and sys:profile lists are left untouched
            // and unsaved.
            if (initTweets || saveCount == 0) {
                // Init tweets

                // Clear all items

                tweetKeys.clear();

                // Mark item for no cursor initialize
                tweetListsToSave.add(item);

            } else if (item.getId().contains("sys:menu")
                    || item.getId().contains("sys:streaming")
                    || item.getId().contains("sys:search")
                    || item.getId().contains("sys:following")
                    || item.getId().contains("sys:followers")
                    || item.getId().contains("sys:favorites")
                    || item.getId().contains("sys:retweets_of_me")) {
                // No cursors

                // Clear all items

                tweetKeys.clear();

                // Mark item for no cursor initialize

                tweetListsToSave.add(item);

            } else if (item.getId().contains("sys:profile")) {
                // Always fetch: do not save profile, do not run post process

            } else {
                // Has cursor

                boolean needCursor = false;
                // Lists that keep cursors end up here. A leading read-more key is removed, which
                // flags the list for saving, so that a fresh read-more item can be appended at the
                // end later.
                if (tweetKeys.size() > 0 && tweetKeys.get(0).contains(":" + TweetType.read_more.name() + ":")) {
                    // contains the read-more item
                    tweetKeys.remove(0);
                    needCursor = true;
                }

                // post process

                if (tweetKeys.size() > 0) {
                    String tweetListId = item.getTags().get(0);

                    // Drops keys from the end down to saveCount: 250 tags with a saveCount of 200
                    // removes indexes 249 through 200 and flags the list for saving.
                    if (saveCount < item.getTags().size()) {

                        // remove items beyond the save count
                        for (int j = item.getTags().size() - 1; j >= saveCount; j--) {
                            item.getTags().remove(j);
                            needCursor = true;
                        }
                    }

                    // need cursor
                    if (needCursor) {
                        // Only lists that lost items or had a read-more key are saved; the others
                        // keep their stored row as it is.
                        tweetListsToSave.add(item);
                    }

                    // The kept keys of every cursor list, whether saved or not, are loaded
                    // together by one background task.
                    readMores.addAll(item.getTags());
                }
            }
        }

        activity.postInitMessage("Initializing 3...");
        // Loads the kept keys and their references into StatusCache in the background. Since
        // read-more is on, loadTweetsByKeys then starts a TweetCleanupTask that deletes the
        // account's rows outside those keys, their direct references and getTweetKeys' recent
        // keys.
        new TweetLoadTask(activity, accountName, readMores.toArray(new String[0])).execute();

        for (int i = 0, tweetListToSaveCount = tweetListsToSave.size(); i < tweetListToSaveCount; i++) {
            // The progress text concatenates i and 1, so the first list shows 4.01 and the
            // eleventh shows 4.101.
            activity.postInitMessage("Initializing 4." + i + "1...");
            ListPosition item = tweetListsToSave.get(i);

            List<String> listItems = item.getTags();

            // Only non-empty lists whose last key is not already a read-more key get a new
            // read-more item, so lists emptied above are skipped here.
            if (listItems.size() > 0
                    && !listItems.get(listItems.size() - 1).contains(":" + TweetData.TweetType.read_more.name() + ":")
                    ) {

                activity.postInitMessage("Initializing 4." + i + "1.1...");

                // build cursor item

                TweetData item_new = new TweetData(accountName, activity.getString(R.string.label_read_more));

                // get last item as reference (insert after the item)

                String readLater = listItems.get(listItems.size() - 1);

                // get cursor

                TweetData lastItem = StatusCache.get(activity, listItems.get(0));

                // The cursor ids come from the link cache of the list's first item as found in
                // StatusCache; if the item or its link cache is missing, the ids stay null.
                TimelineSettings cursor = null;
                long[] cursorIds = null;
                if (lastItem != null) {
                    cursor = lastItem.getLinkCache();
                    if (cursor != null) {
                        cursorIds = cursor.getAccountIds();
                    }
                }

                activity.postInitMessage("Initializing 4." + i + "1.2...");

                // set cursor

                if (cursorIds == null) {
                    // show dialog
                    String message = String.format("ERROR! Please let me know this message. list:%s, size:%d, item:%s, cursor:%s",
                            item.getId(), listItems.size(), lastItem, cursor);
                    // Missing cursor ids show an alert with the list id, the item count, the first
                    // item and the cursor, and no read-more item is added to that list.
                    DialogUtils.showAlert(activity, message);

                } else {

                    activity.postInitMessage("Initializing 4." + i + "1.3...");

                    // parse since id

                    String[] items = readLater.split(":");

                    activity.postInitMessage("Initializing 4." + i + "1.4...");

                    // The new item's sinceId is the third colon-separated field of the last kept
                    // key parsed as a long, its maxId is -1, and it takes the first item's account
                    // ids. A key with fewer than three fields throws
                    // ArrayIndexOutOfBoundsException, and a non-numeric field throws
                    // NumberFormatException. The key returned by StatusCache.saveAndCache is then
                    // appended, so the saved list ends with the read-more item.
                    item_new.getLinkCache().setSinceId(Long.valueOf(items[2]));
                    item_new.getLinkCache().setMaxId(-1);
                    item_new.getLinkCache().setAccountIds(cursorIds);

                    activity.postInitMessage("Initializing 4." + i + "1.5...");

                    // save item

                    listItems.add(StatusCache.saveAndCache(activity, item_new));
                }
            }
        }

        activity.postInitMessage("Initializing 5...");
        // Persists every list marked above, the emptied ones included, in one transaction on a
        // background thread.
        new TweetListSaveTask(context, tweetListsToSave.toArray(new ListPosition[0])).execute();

        activity.postInitMessage("Initializing 6...");
        // Image expiry runs last, on a background thread, through deleteImagesBefore with the date
        // that DateUtils.addToDate returns.
        new ImageCleanupTask(activity, DateUtils.addToDate(null, 0, 0, -2)).execute();

        // Reached only if every step above returned without throwing, so a start-up that fails
        // before this point repeats the full reset next time.
        if (initTweets) {
            AppPreferences.setInitTweets(context, false);
        }
    }

    // AsyncTask

    public static class TweetsSaveTask extends CompatAsyncTask<Void, Void, Boolean> {

        /**
         * TweetsSaveTask writes a batch of tweets through insertTweets off the main thread; the
         * context serves both to reach the singleton and to show an error dialog.
         */
        private Context context;
        private TweetData[] tweets = null;

        /**
         * Exception caught in doInBackground and read back in onPostExecute to show an alert.
         */
        private Exception error = null;

        public TweetsSaveTask(Context context, TweetData[] tweets) {
            this.context = context;

            this.tweets = tweets;
        }

        /**
         * Starts the task through CompatAsyncTask.executeCompat with the given params.
         */
        public void runInBackground(Void... params) {
            executeCompat(params);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Uses the own-transaction form, so a failure rolls the whole batch back before
                // the exception is stored.
                DatabaseHelper.getInstance(context).insertTweets(tweets);

            } catch (Exception e) {
                error = e;
                e.printStackTrace();

                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            // A stored error shows an alert; a false result without an error, or success, does
            // nothing further.
            if (error != null) {
                DialogUtils.showErrorAlert(context, error, null);
                return;
            }

            if (!bool) {
                return;
            }
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * Saves list rows through insertTweetLists on a background thread and reports any failure with
     * an error alert.
     */
    public static class TweetListSaveTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private ListPosition[] tweetLists = null;

        private Exception error = null;

        public TweetListSaveTask(Context context, ListPosition[] tweetListItemArray) {
            this.context = context;

            this.tweetLists = tweetListItemArray;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The own-transaction form, so all list rows of this task commit together or not
                // at all.
                DatabaseHelper.getInstance(context).insertTweetLists(tweetLists);

            } catch (Exception e) {
                error = e;
                e.printStackTrace();

                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            if (error != null) {
                DialogUtils.showErrorAlert(context, error, null);
                return;
            }

            if (!bool) {
                return;
            }
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * Loads tweets by key into a private list, then caches each one in StatusCache. The loaded
     * list stays inside the task, so the results reach other code only through the cache.
     */
    public static class TweetLoadTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;

        private String accountScreenName = "";
        private String[] tweetKeys = null;

        /**
         * Receives both the requested rows and the referenced rows that the recursion appends.
         */
        private List<TweetData> tweets = new ArrayList<>();

        private Exception error = null;

        public TweetLoadTask(Context context, String accountScreenName, String[] tweetDataKeys) {
            this.context = context;
            this.accountScreenName = accountScreenName;
            this.tweetKeys = tweetDataKeys;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Read-more is true, so with a non-null account this also starts a
                // TweetCleanupTask for that account.
                DatabaseHelper.getInstance(context).loadTweetsByKeys(
                        accountScreenName,
                        tweetKeys,
                        tweets,
                        true);

                for (TweetData item : tweets) {
                    // Referenced items loaded by the recursion are cached too, since they land in
                    // the same list.
                    StatusCache.putByTweet(item);
                }

            } catch (Exception e) {
                error = e;
                e.printStackTrace();

                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            if (error != null) {
                DialogUtils.showErrorAlert(context, error, null);
                return;
            }

            if (!bool) {
                return;
            }
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * Runs insertTweetsAndLists in the background, so tweets and list rows commit in one
     * transaction.
     */
    public static class TweetsAndListsSaveTask extends CompatAsyncTask<Void, Void, Boolean> {

        private Context context;
        private TweetData[] tweets = null;
        private ListPosition[] tweetLists = null;

        private Exception error = null;

        public TweetsAndListsSaveTask(Context context, TweetData[] tweetDataArray, ListPosition[] tweetListItemArray) {
            this.context = context;

            this.tweets = tweetDataArray;
            this.tweetLists = tweetListItemArray;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // A failure in either part rolls back both, because the two inserts share the
                // outer transaction.
                DatabaseHelper.getInstance(context).insertTweetsAndLists(tweets, tweetLists);

            } catch (Exception e) {
                error = e;
                e.printStackTrace();

                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            if (error != null) {
                DialogUtils.showErrorAlert(context, error, null);
                return;
            }

            if (!bool) {
                return;
            }
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * Runs deleteTweetsNotIn for the account in the background.
     */
    public static class TweetCleanupTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private String accountScreenName = "";
        /**
         * Holds the tweet_data keys to keep, not screen names; deleteTweetsNotIn extends this list
         * in place.
         */
        private List<String> screenNames = null;

        private Exception error = null;

        public TweetCleanupTask(Context context, String account, List<String> dataKeys) {
            this.context = context;
            this.accountScreenName = account;
            this.screenNames = dataKeys;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // If this throws, the delete's transaction has rolled back and no rows are
                // removed.
                DatabaseHelper.getInstance(context).deleteTweetsNotIn(accountScreenName, screenNames);

            } catch (Exception e) {
                error = e;
                e.printStackTrace();

                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            if (error != null) {
                DialogUtils.showErrorAlert(context, error, null);
                return;
            }

            if (!bool) {
                return;
            }
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * Deletes image rows older than the given date in the background; initializeAccount starts it
     * as its final step.
     */
    public static class ImageCleanupTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private Date date;

        private Exception error = null;

        public ImageCleanupTask(Context context, Date date) {
            this.context = context;
            this.date = date;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Runs in deleteImagesBefore's own transaction, so a failure leaves every image
                // row in place.
                DatabaseHelper.getInstance(context).deleteImagesBefore(date);

            } catch (Exception e) {
                error = e;
                e.printStackTrace();

                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            if (error != null) {
                DialogUtils.showErrorAlert(context, error, null);
                return;
            }

            if (!bool) {
                return;
            }
        }

        @Override
        protected void onPreExecute() {

        }
    }

}
