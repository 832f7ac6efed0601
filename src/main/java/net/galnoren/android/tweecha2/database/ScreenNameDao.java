/*
 * Keeps a table of known screen names, each with a modified time and an optional written time, and
 * serves search suggestions from it. Names arrive through saveScreenNames, either directly or
 * collected from TweetData arrays. populateIfEmpty fills an empty table once from the names
 * TweetDataDao reads out of tweet_data. Queries pass through buildTableQuery, which puts
 * screen_names in place of %TABLE_NAME%.
 */
package net.galnoren.android.tweecha2.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.galnoren.android.common.SqliteUtils;
import net.galnoren.android.model.TweetData;
import net.galnoren.text.DateUtils;
import net.galnoren.text.SqlUtils;
import net.galnoren.text.TextUtils;

public class ScreenNameDao {

	public static void createTable(SQLiteDatabase db) {
		db.execSQL(SqlUtils.replaceTableName(
		         "    create table %TABLE_NAME% (" +
		         "      screen_name\ttext primary key" +
		         "    , _modified_at\ttext not null" +
		         "    , _written_at\ttext" +
		         "  )"
		         , "screen_names"));
	}

	public static String buildTableQuery(String sql) {
		return SqlUtils.replaceTableName(sql, "screen_names");
	}

	/**
	 * Returns at most 50 names and closes the cursor in finally, even if the query or a read
	 * throws. With a null or empty keyword there is no filter. Names come ordered by newest
	 * _written_at; never-written names have NULL there, so they sort last in SQLite's descending
	 * order.
	 */
	public static List<String> searchScreenNames(SQLiteDatabase db, String keyword) {
		List<String> result = new ArrayList<String>();
		String sql;
		List<String> args = new ArrayList<String>();

		if (TextUtils.isNullOrEmpty(keyword)) {
			sql = "    select * from %TABLE_NAME%"
			    + "  order by _written_at desc, screen_name"
			    + "  limit %LIMIT%";
		} else {
			// The three values fill the three ? in order: a prefix pattern, a pattern where the
			// keyword follows at least one character (LIKE's _ matches one character), and the
			// prefix pattern again for the not-like. For keyword ab, abc matches the first branch
			// and cab matches the second.
			args.add(String.format("%s%%", SqlUtils.escapeLike(keyword)));
			args.add(String.format("%%_%s%%", SqlUtils.escapeLike(keyword)));
			args.add(String.format("%s%%", SqlUtils.escapeLike(keyword)));
			// IS_FRONT and IS_WRITTEN exist only for ordering: prefix matches come first, then
			// within each group names with a _written_at, then names alphabetically.
			sql = "      select *, 1 IS_FRONT, case when _written_at is not null then 1 else 0 end IS_WRITTEN" +
			      "    from screen_names" +
			      "    where screen_name like ? escape '%ESCAPE_CHAR%'" +
			      "  union" +
			      "    select *, 0 IS_FRONT, case when _written_at is not null then 1 else 0 end IS_WRITTEN" +
			      "    from screen_names" +
			      "    where screen_name like ? escape '%ESCAPE_CHAR%' and screen_name not like ? escape '%ESCAPE_CHAR%'" +
			      "  order by IS_FRONT desc, IS_WRITTEN desc, screen_name" +
			      "  limit %LIMIT%";
		}

		sql = SqlUtils.replaceLimit(SqlUtils.replaceEscapeChar(buildTableQuery(sql)), 50);

		Cursor c = null;
		try {
			c = db.rawQuery(sql, args.toArray(new String[args.size()]));

			int snIndex = c.getColumnIndex("screen_name");

			while (c.moveToNext()) {
				result.add(c.getString(snIndex));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}
	
	/**
	 * Upserts each name with now as _modified_at. When written is true, _written_at is also set to
	 * now; otherwise any existing _written_at is kept. When transaction is false, the caller
	 * manages any transaction.
	 */
	public static void saveScreenNames(SQLiteDatabase db, boolean transaction, boolean written, Set<String> screenNames) {
		if (screenNames == null || screenNames.size() == 0) {
			return;
		}
		// The empty string is removed from the caller's own set, so the argument is changed.
		if (screenNames.contains("")) {
			screenNames.remove("");  // あるんだ
		}

		String now = DateUtils.formatWithMillis(new Date());

		String sql = buildTableQuery(
		   written ? ""
              + "    insert or replace into %TABLE_NAME% ("
              + "      screen_name"
              + "    , _modified_at"
              + "    , _written_at"
              + "  )"
              + "  values (?, ?, ?)" // <- screen_name, modified_at, written_at
		   :   ""
             + "    insert or replace into %TABLE_NAME% ("
             + "      screen_name"
             + "    , _modified_at"
             + "    , _written_at"
             + "  )"
             + "  values (?, ?" // <- screen_name, modified_at
             + "    , (select _written_at from %TABLE_NAME% where screen_name = ?)" // <- written_at
             + "  )"
        );

		SQLiteStatement statement = null;

		try {
			statement = db.compileStatement(sql);
			if (transaction) {
				db.beginTransaction();
			}

			for (String screenName : screenNames) {
				statement.bindString(1, screenName);
				statement.bindString(2, now);
				if (written) {
					statement.bindString(3, now);
				} else {
					// Here the third parameter is the subselect's key, not a time: insert or
					// replace deletes the old row, so _written_at is read from it first. For a new
					// name it stays NULL.
					statement.bindString(3, screenName);
				}
				statement.execute();
			}
			if (transaction) {
				db.setTransactionSuccessful();
			}
		} finally {
			// Ending without setTransactionSuccessful, as when a statement throws, rolls back
			// every insert of this call.
			if (transaction) {
				if (db.inTransaction()) {
					db.endTransaction();
				}
			}
			if (statement != null) {
				statement.close();
			}
		}
	}

	public static void saveScreenNamesArray(SQLiteDatabase db, boolean transaction, boolean written, TweetData[] tweetData) {
		Set<String> names = new HashSet<String>();
		for (TweetData data : tweetData) {
			names.add(data.getScreenName());
		}
		saveScreenNames(db, transaction, written, names);
	}

	public static int countScreenNames(SQLiteDatabase db) {
		return SqliteUtils.countRows(db, "screen_names");
	}

	/**
	 * Acts only on a table with no rows. The names are saved as not written.
	 */
	public static void populateIfEmpty(SQLiteDatabase db) {
		if (countScreenNames(db) > 0) {
			return;
		}
		Set<String> screenNames = TweetDataDao.loadTweetScreenNames(db);
		saveScreenNames(db, true, false, screenNames);
	}
}
