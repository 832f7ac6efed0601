/*
 * Renders each stored account as a list row with its profile image and its display screen name
 * formatted as a mention. Rows at or beyond the activity's account limit get gray text, and the
 * others get the theme's primary text color, picked by whether the light theme is active.
 */
package net.galnoren.android.tweecha2.a;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.media.ImageUtils;
import net.galnoren.android.model.TwitterUtils;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.AccountActivity;

public class AccountAdapter extends ArrayAdapter<UserInfo> {
	private int layoutResource;
	private List<UserInfo> accounts;
	private LayoutInflater inflater;
	private Context context;

	public AccountAdapter(Context context, int layoutResource, List<UserInfo> accounts) {
		super(context, layoutResource, accounts);
		this.context = context;
		this.layoutResource = layoutResource;
		this.accounts = accounts;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// A new row is inflated on every call, so the recycled view argument is never reused.
		view = inflater.inflate(layoutResource, null);

		UserInfo account = accounts.get(position);
		ImageView icon = (ImageView) view.findViewById(R.id.iconImageView);
		icon.setImageBitmap(ImageUtils.bytesToBitmap(account.getImageBytes()));
		
		TextView screenName = (TextView) view.findViewById(R.id.screenNameTextView);
		screenName.setText(TwitterUtils.toMention(account.getDisplayScreenName()));

		// accounts beyond the edition's limit are grayed out
		int primaryTextColor = context.getResources().getColor(AppUtils.isLightTheme(context) ? R.color.primary_text_light : R.color.primary_text_dark);
		// The context must be an AccountActivity, or this cast throws ClassCastException. With
		// maxAccounts 2, positions 0 and 1 keep the theme color and every position from 2 onward
		// is gray.
		screenName.setTextColor(((AccountActivity) context).maxAccounts <= position ? Color.GRAY : primaryTextColor);

		return view;
	}
}
