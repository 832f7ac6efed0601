/*
 * Shows the activity_retweets_and_favorites layout with no other behaviour; its options menu is
 * empty.
 */
package net.galnoren.android.tweecha2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import net.galnoren.android.tweecha.lite.R;

public class RetweetsAndFavoritesActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_retweets_and_favorites);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

}
