/*
 * Counts a table's rows with a raw count query and closes the cursor even when the query fails.
 */
package net.galnoren.android.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.galnoren.text.SqlTemplate;

public final class SqliteUtils {
	/**
	 * Returns the number of rows in the given table.
	 */
	public static int countRows(final SQLiteDatabase dbOpenedForRead, final String tableName) {
		int count = 0;
		final String sql = SqlTemplate.build("select count(1) from %TABLE_NAME%", tableName);
		Cursor cursor = null;
		try {
			cursor = dbOpenedForRead.rawQuery(sql, null);
			// When the query returns no row, 0 is returned. The finally block closes the cursor on
			// both paths.
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return count;
	}
}
