/*
 * Lists search operators, each constant holding the exact symbol text written into a query.
 */
package net.galnoren.twitter;

final public class SearchOperators {

    public enum SearchOperator {
        Question("?"),
        Positive(":)"),
        Negative(":("),
        FilterLinks("filter:links"),
        FilterImages("filter:images");

        public final String symbol;

        SearchOperator(String symbol) {
            this.symbol = symbol;
        }
    }

}
