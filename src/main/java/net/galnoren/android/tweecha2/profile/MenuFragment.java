/*
 * Shows the side menu: a list of columns taken from MainActivity and drawn by the inner
 * MenuAdapter, plus a strip of up to five account avatars that switch the signed-in account. The
 * list adapter can be built only once MainActivity reports fragmentsReady. If that flag is not yet
 * set, onActivityCreated polls on a background thread and posts initAdapter back to the UI thread.
 * The show-account-list preference places the strip on the left or the right, or hides it. Avatar
 * taps are checked against the edition level before switchAccount stores the new account and
 * restarts the activity.
 */
package net.galnoren.android.tweecha2.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.FavoonLauncher;
import net.galnoren.android.common.ImageLoaderHelper;
import net.galnoren.android.common.SinLogger;
import net.galnoren.android.media.ImageUtils;
import net.galnoren.android.model.ListPosition;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.AccountHelper.Category;
import net.galnoren.android.tweecha2.edition.EditionUtils;
import net.galnoren.text.TextUtils;

public class MenuFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Set in onActivityCreated and null before then; used as the Context for preferences, the
	 * database and dialogs.
	 */
	public Activity activity = null;

	public MenuAdapter adapter = null;

	/**
	 * Builds each menu row from a ListPosition: a null item is a spacer, an id containing the
	 * category marker is a section header, and any other item is a column row with icon, title and
	 * optional lock.
	 */
	public class MenuAdapter extends ArrayAdapter<ListPosition> implements View.OnClickListener {

		private int layoutId;
		private LayoutInflater inflater;
		private List<ListPosition> items;

		private Context context;
		
		public MenuAdapter(Context context, int textViewResourceId, List<ListPosition> objects) {
			super(context, textViewResourceId, objects);

			this.context = context; 
			this.layoutId = textViewResourceId;
			this.items = objects;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * The row's spacer stays only when the account strip is on the left; for any other
		 * preference value it is set to GONE.
		 */
		public void hideSpacerIfNotLeft(View row) {
			if (!"left".equals(AppPreferences.getShowAccountList(context))) {
				View accountListSpaceLayout = row.findViewById(R.id.accountListSpaceLayout);
				accountListSpaceLayout.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Sizes scale from the menu-size preference, with 16 as the base. For ss = 24 the factor
		 * is 1.5, so icons become 45dp, the lock 30dp, header text 21sp and the refresh button
		 * 36dp. Column titles use ss itself, 24sp.
		 */
		protected void resizeRowViews(View row, boolean isCategory) {
			double ss = AppPreferences.getSizeScreenMenu(getContext());
			double SS = ss / 16d;
			double iss = SS * 30d;  // 30,样式アイコンの横幅
			double lockSize = SS * 20d; // 20,样式アイコンの横幅
			double tss = SS * 14d;  // 14,样式テキストの大きさ
			double bss = SS * 24d; // 24,@lists更新ボタンの大きさ
			
			if (isCategory) {
				TextView text = (TextView) row.findViewById(R.id.titleTextView);
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) tss);
				
				View refreshImageView = row.findViewById(R.id.refreshImageView);
				ViewGroup.LayoutParams lp = refreshImageView.getLayoutParams();
				lp.width = AppUtils.dpToPx(getContext(), bss);
				lp.height = AppUtils.dpToPx(getContext(), bss);
			} else {
				TextView text = (TextView) row.findViewById(R.id.titleTextView);
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) ss);
				
				View iconImageView = row.findViewById(R.id.iconImageView);
				ViewGroup.LayoutParams lp = iconImageView.getLayoutParams();
				lp.width = AppUtils.dpToPx(getContext(), iss);
				lp.height = AppUtils.dpToPx(getContext(), iss);
				
				View lockImageView = row.findViewById(R.id.lockImageView);
				lp = lockImageView.getLayoutParams();
				lp.width = AppUtils.dpToPx(getContext(), lockSize);
				lp.height = AppUtils.dpToPx(getContext(), lockSize);
			}
		}

		/**
		 * convertView is never reused: each call inflates a new row, because the item decides
		 * which of three layouts it needs.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ListPosition item = items.get(position);
			View row;

			if (item == null) {
				row = inflater.inflate(R.layout.row_spacer_old, null);
			} else {
				boolean isCategory = item.getId().contains(Category._category_.name());
				
				if (isCategory) {
					row = inflater.inflate(R.layout.row_menu_category, null);
					
					resizeRowViews(row, true);
					
					View rimg = row.findViewById(R.id.refreshImageView);
					// Only the lists header gets a visible refresh button, tagged with the item id
					// so onClick can recognise it. Other headers keep the space but set the button
					// INVISIBLE.
					if (item.getId().contains(Category._category_lists.name())) {
						rimg.setTag(item.getId());
						rimg.setVisibility(View.VISIBLE);
						rimg.setOnClickListener(this);
					} else {
						rimg.setVisibility(View.INVISIBLE);
					}
					
					TextView title = (TextView) row.findViewById(R.id.titleTextView);
					title.setText(item.getDisplayName());

					hideSpacerIfNotLeft(row);
				} else {
					row = inflater.inflate(layoutId, null);
					
					resizeRowViews(row, false);
					
					ImageView imageView = (ImageView) row.findViewById(R.id.iconImageView);
					TextView titleTextView = (TextView) row.findViewById(R.id.titleTextView);
					ImageView lockImageView = (ImageView) row.findViewById(R.id.lockImageView);
					
					hideSpacerIfNotLeft(row);
					
					boolean showLock;
					
					// The profile row shows the current account's image from stored bytes; the
					// cast needs the adapter's context to be a MainActivity.
					if (item.getId().contains("sys:profile")) {
						imageView.setImageBitmap(ImageUtils.bytesToBitmap(((MainActivity) context).getAccount().getImageBytes()));
						titleTextView.setText(item.getDisplayName());
						showLock = false;
					} else {
						// On list rows the icon becomes clickable, with the item as its tag, and
						// the lock shows when the parent list is not public.
						if (item.getId().contains("@lists:")) {
							imageView.setOnClickListener(this);
							imageView.setTag(item);
							showLock = !item.parentItem.isPublic;
						} else {
							showLock = false;
						}
						imageView.setImageResource(item.getIndex());
						titleTextView.setText(item.describe(false, AppPreferences.isScrollPositionShowInColumnMenu(context)));
					}
					lockImageView.setVisibility(showLock ? View.VISIBLE : View.GONE);
				}
			}

			return row;
		}

		/**
		 * Handles taps inside rows by view id. An icon opens the context menu only if it carries a
		 * ListPosition tag. The lists refresh button asks for confirmation first. Any other view
		 * shows a not-implemented dialog.
		 */
		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			if (id == R.id.iconImageView) {
				ListPosition position = (ListPosition) v.getTag();
				if (position == null) {
					return;
				}
				AppUtils.openContextMenuFor(getActivity(), v);
			} else if (R.id.refreshImageView == id) {
				String s = String.valueOf(v.getTag());
				//--------------------------------------------------
				// @lists
				//--------------------------------------------------
				if (s.contains(Category._category_lists.name())) {
					DialogUtils.showConfirmYesNo(getActivity(),
							getString(R.string.conf_refresh_lists),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (DialogInterface.BUTTON_POSITIVE != which) {
								return;
						    }
							// Only the positive button goes on; the account's stored lists are set
							// to null and the activity is restarted.
							AppPreferences.setTwitterLists(getActivity(), getMainActivity().account.getId(), null);
					    	AppUtils.restartActivity(getMainActivity(), false, getString(R.string.info_restarting));
						}
					});
				}
			}
			else {
				DialogUtils.showNotImplemented(getContext());
			}
		}
	}

	public MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

	/**
	 * Reads getView(), so it must run after the view exists. Only the first min(5, accounts) slots
	 * get an avatar: with 3 accounts, slots 1 to 3 become visible and 4 to 5 stay GONE.
	 */
	public void updateAccountImages() {
		String showAccountList = AppPreferences.getShowAccountList(activity);
		
		View v = getView();
		if ("invisible".equals(showAccountList)) {
			v.findViewById(R.id.accountLayoutLeft).setVisibility(View.GONE);
			v.findViewById(R.id.accountLayoutRight).setVisibility(View.GONE);
			return;
		}
		
		List<ImageView> imageViews = new ArrayList<ImageView>();		
		if ("left".equals(showAccountList)) {
			v.findViewById(R.id.accountLayoutRight).setVisibility(View.GONE);
			imageViews.add((ImageView) v.findViewById(R.id.accountImageViewLeft1));
			imageViews.add((ImageView) v.findViewById(R.id.accountImageViewLeft2));
			imageViews.add((ImageView) v.findViewById(R.id.accountImageViewLeft3));
			imageViews.add((ImageView) v.findViewById(R.id.accountImageViewLeft4));
			imageViews.add((ImageView) v.findViewById(R.id.accountImageViewLeft5));
		} else {
			v.findViewById(R.id.accountLayoutLeft).setVisibility(View.GONE);
			imageViews.add((ImageView) v.findViewById(R.id.accountImageView1));
			imageViews.add((ImageView) v.findViewById(R.id.accountImageView2));
			imageViews.add((ImageView) v.findViewById(R.id.accountImageView3));
			imageViews.add((ImageView) v.findViewById(R.id.accountImageView4));
			imageViews.add((ImageView) v.findViewById(R.id.accountImageView5));
		}

		List<UserInfo> result = new ArrayList<UserInfo>();

		try {
			// If loading accounts fails, an error is shown and the avatars are left as they were.
			DatabaseHelper.getInstance(activity).loadAccounts(null, result);
		} catch (Exception e) {
			DialogUtils.showErrorAlert(activity, e, null);
			return;
		}
		
		// All slots are hidden first, so avatars from an earlier call don't remain when there are
		// now fewer accounts.
		for (ImageView imageView : imageViews) {
			imageView.setVisibility(View.GONE);
		}
		
		int numberOfAccounts = Math.min(imageViews.size(), result.size());
		
		for (int i = 0; i < numberOfAccounts; i ++) {
			ImageView imageView = imageViews.get(i);
			UserInfo userInfo = result.get(i);
			
			ImageLoaderHelper.displayImageDefault(userInfo.biggerProfileImageUrl, imageView);
			imageView.setVisibility(View.VISIBLE);
			// The tag holds the account for this fragment's onClick.
			imageView.setTag(userInfo);
			imageView.setOnClickListener(this);
		}
	}

	public ListView getMenuListView() {
		View layout = getView();
		ListView listView = (ListView) layout.findViewById(R.id.menuListView);
		return listView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Must be set before updateAccountImages, which uses it.
		activity = getActivity();

		ListView listView = getMenuListView();
		
		listView.setOnItemClickListener(this);
		
		updateAccountImages();

		getActivity().registerForContextMenu(listView);

		// An adapter that is already attached means the list was built before, so no further setup
		// is done.
		if (listView.getAdapter() != null) {
			return;
		}

		if (((MainActivity) getActivity()).fragmentsReady) {
			initAdapter();
		}
		else {
			// 未だ Activity の準備ができてなければ待つ
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// Polls up to 250 times at 20 ms apart, about five seconds. It stops if the
					// fragment loses its activity. If fragmentsReady never becomes true, this path
					// sets no adapter.
					for (int i = 0; i < 250; i ++) {
						MainActivity mainActivity = (MainActivity) getActivity();
						if (null == mainActivity) break;
						if (mainActivity.fragmentsReady) {
							// The adapter is attached to a view, so it is built on the UI thread
							// and not on this worker.
							mainActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									initAdapter();
								}
							});
							break;
						}
						try {
							SinLogger.debug("sleeping...");
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			new Thread(r).start();
		}
	}
	
	/**
	 * Passes MainActivity's column items to the adapter and hands the same adapter to MainActivity
	 * as columnListAdapter.
	 */
	private void initAdapter() {
		ListView listView = getMenuListView();

		adapter = new MenuAdapter(getActivity(), R.layout.row_menu, getMainActivity().getColumnItems());
		listView.setAdapter(adapter);
		getMainActivity().columnListAdapter = adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		return view;
	}

	/**
	 * Spacers (null) and category headers are ignored. The bookmarks item goes to FavoonLauncher.
	 * Any other item selects the page whose position matches its key in MainActivity's column
	 * names.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView listView = getMenuListView();

		ListPosition intent = (ListPosition) listView.getAdapter().getItem(position);

		if (intent == null || intent.getKey().contains(Category._category_.name())) {
			// 何か余分なもの
			return;
		}
		
		if (TextUtils.equalsNullSafe("sys:bookmarks", intent.id)) {
			FavoonLauncher.openFavoon(activity);
		} else {
			getMainActivity().selectPage(getMainActivity().getColumnNames().indexOf(intent.getKey()), false);
		}
	}
	
	/**
	 * Tapping the current account only opens its profile column. Otherwise the login time is
	 * updated, the new id and screen name are stored, and the activity is restarted.
	 */
	public void switchAccount(UserInfo userInfo) {
		String newScreenName = userInfo.getDisplayScreenName();
		
		String currentScreenName = AppPreferences.getScreenName(activity);
		if (newScreenName.equals(currentScreenName)) {
			((MainActivity) activity).selectColumn("sys:profile", false);
			return;
		}
		DatabaseHelper.getInstance(activity).updateAccountLoginTime(userInfo.getScreenName());

		AppPreferences.setUserId(activity, userInfo.getId());
		AppPreferences.setScreenName(activity, newScreenName);
		AppUtils.restartActivity(activity, false, getString(R.string.info_restarting));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Maps each avatar view to its slot, 0 to 4; the left and right strips share the same
	 * numbering. Any other view gives -1.
	 */
	public Integer indexForViewId(int viewId) {
		if (viewId == R.id.accountImageView1) {
			return 0;
		} else if (viewId == R.id.accountImageView2) {
			return 1;
		} else if (viewId == R.id.accountImageView3) {
			return 2;
		} else if (viewId == R.id.accountImageView4) {
			return 3;
		} else if (viewId == R.id.accountImageView5) {
			return 4;
		}
		
		else if (viewId == R.id.accountImageViewLeft1) {
			return 0;
		} else if (viewId == R.id.accountImageViewLeft2) {
			return 1;
		} else if (viewId == R.id.accountImageViewLeft3) {
			return 2;
		} else if (viewId == R.id.accountImageViewLeft4) {
			return 3;
		} else if (viewId == R.id.accountImageViewLeft5) {
			return 4;
		}
		
		return -1;
	}
	
	@Override
	public void onClick(View v) {
		// Views outside the avatar strip get a not-implemented dialog.
		Integer numberOfAccount = indexForViewId(v.getId());
		if (numberOfAccount < 0) {
			DialogUtils.showNotImplemented(activity);
			return;
		}
		//--------------------------------------------------
		// アップグレード
		//--------------------------------------------------
		int editionLevel = EditionUtils.getEditionLevel(getActivity());
		// A slot works only when its index is below the edition level. With level 2, slots 0 and 1
		// switch accounts, and a tap on the third shows the upgrade message.
		if (editionLevel <= numberOfAccount) {
			int primePlusLevel = EditionUtils.getPrimePlusLevel(getActivity());
			DialogUtils.showInformation(getActivity(), getString(R.string.message_gradeup, editionLevel, primePlusLevel));
			return;
		}
		Object tag = v.getTag();
		// A missing tag, or one that is not a UserInfo, means no account is bound, so the tap does
		// nothing.
		if (tag == null) {
			return;
		}
		if (!(tag instanceof UserInfo)) {
			return;
		}
		UserInfo userInfo = (UserInfo) tag;
		switchAccount(userInfo);
	}

	public void notifyAdapterChanged() {
		// Does nothing until initAdapter has created the adapter.
		if (adapter == null) {
			return;
		}
		adapter.notifyDataSetChanged();
	}
}
