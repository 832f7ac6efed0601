package net.galnoren.text;

/**
 * Builds SQL text from templates.
 */
public final class SqlTemplate {

    /**
     * Gives each value as an SQL string literal, separated by commas: {"a", "b'c"} gives
     * 'a','b''c'. A null value gives NULL.
     */
    public static String quoteList(String[] values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) sb.append(',');
            sb.append(null == value ? "NULL" : "'" + value.replace("'", "''") + "'");
        }
        return sb.toString();
    }

    public static String build(String template, String tableName) {
        return SqlUtils.replaceTableName(template, tableName);
    }
}
