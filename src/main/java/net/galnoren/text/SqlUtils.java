package net.galnoren.text;

/**
 * Fills the placeholders %TABLE_NAME%, %ESCAPE_CHAR% and %LIMIT% of the given SQL, and escapes
 * LIKE wildcards with ESCAPE_CHAR.
 */
public final class SqlUtils {
    public static final String ESCAPE_CHAR = "\\";

    /**
     * The escape character itself is escaped first, then "%" and "_", so "a_b%" gives "a\_b\%".
     */
    public static String escapeLike(String value) {
        return value.replace(ESCAPE_CHAR, ESCAPE_CHAR + ESCAPE_CHAR)
                .replace("%", ESCAPE_CHAR + "%")
                .replace("_", ESCAPE_CHAR + "_");
    }

    public static String replaceEscapeChar(String sql) {
        return sql.replace("%ESCAPE_CHAR%", ESCAPE_CHAR);
    }

    public static String replaceLimit(String sql, int limit) {
        return sql.replace("%LIMIT%", Integer.toString(limit));
    }

    public static String replaceTableName(String sql, String tableName) {
        return sql.replace("%TABLE_NAME%", tableName);
    }
}
