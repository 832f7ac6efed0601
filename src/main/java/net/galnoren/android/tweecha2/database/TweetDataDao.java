/*
 * Reads screen names from tweet_data; ScreenNameDao.populateIfEmpty uses them to fill its own
 * table.
 */
package net.galnoren.android.tweecha2.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

import net.galnoren.text.SqlUtils;

public class TweetDataDao {
	public static final String tableName = null;

	public static String buildTweetQuery(String sql) {
		return SqlUtils.replaceTableName(sql, "tweet_data");
	}

	public static Set<String> loadTweetScreenNames(SQLiteDatabase db) {
		Set<String> result = new HashSet<String>();

		// At most 2000 distinct names are read, with no order given, so a larger table is only
		// partly copied.
		String sql = buildTweetQuery(""
				+ "    select distinct screenName from %TABLE_NAME%"
				+ "  limit 2000"
				);
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);

			int index = c.getColumnIndex("screenName");
			while (c.moveToNext()) {
				result.add(c.getString(index));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

}
