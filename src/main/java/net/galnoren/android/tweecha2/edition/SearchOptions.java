/*
 * Maps the retweet choice from a search spinner to a search-query fragment, parsing the spinner's
 * value text by enum constant name.
 */
package net.galnoren.android.tweecha2.edition;

import android.content.Context;
import android.widget.Spinner;

import net.galnoren.android.common.ViewUtils;
import net.galnoren.android.tweecha.lite.R;

public class SearchOptions {

	public static enum RetweetMode {
		exclude_retweets ("exclude:nativeretweets"),
		include_retweets ("include:retweets"),
		/**
		 * This mode carries no query fragment, so searchQuery is null here.
		 */
		only_retweets (null),
		;

		private RetweetMode (String query) {
			searchQuery = query;
		}

		public final String searchQuery;

		/**
		 * valueOf matches the exact constant name; an unknown name or null throws, and the
		 * exception is turned into a null result.
		 */
		public static RetweetMode parse(String s) {
			try {
				return RetweetMode.valueOf(s);
			} catch (Exception e) {
				return null;
			}
		}

		public static RetweetMode fromSpinner(Context context, Spinner spinner) {
			return parse(ViewUtils.getSpinnerText(context, spinner, R.array.search_retweets_value));
		}
	}

}
