/*
 * Fills an in-memory SQLite table with names that differ only in a LIKE wildcard or a backslash,
 * builds one query from the SqlUtils templates and runs it with each escaped prefix. All four
 * checks share that query, so escapeLike and replaceEscapeChar must agree on the escape character.
 */
package net.galnoren.text;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A keyword escaped for LIKE matches its wildcard characters literally, in SQLite itself. */
@RunWith(RobolectricTestRunner.class)
public class SqlUtilsTest {

    @Test
    public void escapedKeywordMatchesWildcardsLiterally() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL(SqlUtils.replaceTableName("create table %TABLE_NAME% (screen_name text)", "names"));
        for (String name : new String[] {"a_b", "axb", "a%b", "ab", "a\\b"}) {
            db.execSQL("insert into names values (?)", new Object[] {name});
        }
        String sql = SqlUtils.replaceLimit(SqlUtils.replaceEscapeChar(
                "select screen_name from names where screen_name like ? escape '%ESCAPE_CHAR%'"
                        + " order by screen_name limit %LIMIT%"), 2);

        // Unescaped, a_% would match all five names; escaped, the underscore matches only itself.
        assertEquals(Arrays.asList("a_b"), query(db, sql, SqlUtils.escapeLike("a_") + "%"));
        assertEquals(Arrays.asList("a%b"), query(db, sql, SqlUtils.escapeLike("a%") + "%"));
        assertEquals(Arrays.asList("a\\b"), query(db, sql, SqlUtils.escapeLike("a\\") + "%"));
        // As a control, a raw % is a wildcard, so every name matches and the limit of 2 keeps the
        // two lowest in sort order.
        assertEquals(Arrays.asList("a%b", "a\\b"), query(db, sql, "a%"));
        db.close();
    }

    private static List<String> query(SQLiteDatabase db, String sql, String arg) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, new String[] {arg})) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }
}
