/*
 * Shows the members of one list and lets the user remove a member when the signed-in account owns
 * the list. Two loaders share the LoaderCallbacks. Loader 0 runs a TweetDataLoader that fills the
 * list, at start and on each "More" row tap. Loader 1 runs RemoveMemberLoader, which calls the
 * Twitter API. onLoadFinished tells them apart by the result key, "get_data" or "remove_member".
 * The list IDs come from intent extras or saved state and reach both loaders through Bundles.
 */
package net.galnoren.android.tweecha2.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.log.DebugLog;
import net.galnoren.android.model.ListPosition;
import net.galnoren.android.model.TimelineSettings;
import net.galnoren.android.model.TweetData;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.TweetViewBinder;
import net.galnoren.android.tweecha2.a.TimelineAdapter;
import net.galnoren.android.tweecha2.cache.StatusCache;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.EditionUtils;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.model.Result;
import net.galnoren.android.tweecha2.model.Timeline;
import net.galnoren.android.tweecha2.task.TweetDataLoader;
import net.galnoren.android.tweecha2.task.UpdateTweetTask;
import net.galnoren.android.ui.ListViewAdapterHolder;

public class ListMemberActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Result<Object>>, AdapterView.OnItemClickListener
{
    /**
     * True when the signed-in account's ID equals the list owner ID; it gates the remove menu and
     * is passed as the loader's notify flag.
     */
    private boolean isOwnList = false;
    private long listOwnerId = 0;
    private long listId = 0;
    private String listName = "";

    /**
     * Shared by both loaders: each onCreateLoader case stores a new dialog here, and
     * onLoadFinished and onDestroy dismiss it.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Passed to each timeline load as tweetList; its tags go to a newly built TimelineAdapter.
     */
    private ListPosition itemCache = new ListPosition("temp", "sys:list_member", null);

    /**
     * Holds the since ID between loads; a More tap passes it back for the next page, and it also
     * goes to the loader as searchSource.
     */
    private TimelineSettings lastIdHolder = new TimelineSettings();

    private ListView listView = null;

    /**
     * Saves the list IDs and name so onCreate can restore them when the intent carries no extras.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putLong("list_owner_id", listOwnerId);
        outState.putLong("list_id", listId);
        outState.putString("list_name", listName);
    }

    /**
     * Stores the since ID, builds the loader parameters and restarts loader 0, which drops any
     * earlier timeline request. If no account can be read, an error shows and nothing loads.
     */
    public void startTimelineLoad(int position, long sinceId)
    {
        lastIdHolder.setSinceId(sinceId);

        UserInfo account = null;
        try {
            account = AccountHelper.getAccount(this);
        }
        catch (Exception e) {
            DialogUtils.showErrorAlert(this, e, null);
            return;
        }

        listView = (ListView)findViewById(R.id.mainListView);
        listView.setOnItemClickListener(this);

        TweetDataLoader.LoaderParams params = new TweetDataLoader.LoaderParams();

        params.notify = isOwnList;
        params.activity = this;
        params.source = account;
        params.cursor = new ListViewAdapterHolder(listView);
        params.index = R.layout.rowset_timeline;
        params.timelineKind = TweetViewBinder.ViewMode.Timeline;
        params.screenName = account.getDisplayScreenName();
        params.position = position;
        params.searchSource = lastIdHolder;
        // The list owner ID and list ID travel in the parameters' sinceId and maxId fields.
        params.sinceId = listOwnerId;
        params.maxId = listId;

        params.tweetList = itemCache;

        Bundle bundle = new Bundle();
        // Stored as a Serializable; onCreateLoader reads it back under the same key.
        bundle.putSerializable("update_tweet_params", params);

        // Start the loader with ID 0.
        getSupportLoaderManager().restartLoader(0, bundle, this);
    }

    @Override
    public void onResume()
    {
        TweetHelper.applyLanguage(this);

        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        DialogUtils.dismissDialog(progressDialog);

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        DebugLog.instance.start(true);

        TweetHelper.initActivity(this);
        super.onCreate(savedInstanceState);

        TweetHelper.setupActivity(this, R.layout.activity_list_member, R.string.label_list_members);

        Bundle bundle = getIntent().getExtras();
        // Intent extras win over saved state; with neither, both IDs stay 0 and the name empty.
        if (bundle != null) {
            // ListMemberActivityを新しく生成して情報を引き継ぐ
            listOwnerId = bundle.getLong("list_owner_id");
            listId = bundle.getLong("list_id");
            listName = bundle.getString("list_name");
        }
        else if (savedInstanceState != null) {
            // ListMemberActivityを再生成して情報を引き継ぐ
            listOwnerId = savedInstanceState.getLong("list_owner_id");
            listId = savedInstanceState.getLong("list_id");
            listName = savedInstanceState.getString("list_name");
        }

        UserInfo self = null;
        try {
            self = AccountHelper.getAccount(this);

            // リストの所有者が自分の場合
            isOwnList = self.getId() == listOwnerId ? true : false;
        }
        catch (Exception e) {
            DialogUtils.showErrorAlert(this, e, null);
            return;
        }

        EditionUtils.setTitle(this, listName + "/" + getString(R.string.label_list_members));

        listView = (ListView)findViewById(R.id.mainListView);

        listView.setOnItemClickListener(this);

        // リストに表示されるコンテキストメニューを定義
        registerForContextMenu(listView);

        // The first load starts from onCreate; a More tap later passes its row position and the
        // stored since ID instead.
        startTimelineLoad(-2, -1);

        DebugLog.instance.stop();
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id)
    {
        // listViewの項目を取得
        ListView lv = (ListView)listView;
        ListAdapter adapter = lv.getAdapter();
        // Adapter items are status keys; StatusCache turns a key into TweetData, and item may be
        // null when nothing is cached.
        String item_key = (String)adapter.getItem(position);
        TweetData item = StatusCache.getSafe(this, item_key);

        // <More>項目の場合
        if (item_key.contains(":" + TweetData.TweetType.read_more.name() + ":")) {
            // <More>の状態を示す
            if (!UpdateTweetTask.setViewFlag(view, true))
                return;

            // Loads the next page from this row's position with the since ID kept from the last
            // load; a false setViewFlag above stops it.
            startTimelineLoad(position, lastIdHolder.getSinceId());

            return;
        }

        // 項目を持っていない場合
        if (item == null)
            return;

        boolean isSelf = false;
        try {
            // 自分自身の現在のアクセストークンを取得
            UserInfo info = AccountHelper.getAccount(this);
            // Screen names are compared to spot the user's own row, which opens nothing; other
            // rows open the member's tweets in SubActivity.
            isSelf = info.getDisplayScreenName().equals(item.getScreenName());
        }
        catch (Exception e) {
            DialogUtils.showErrorAlert(this, e, null);
            return;
        }

        /* 項目を持っている場合 */

        if (isSelf)
            return;

        // 他人(リストメンバー)
        Intent intent = new Intent(this, SubActivity.class);
        intent.putExtra("screen_name", item.getScreenName()); //$NON-NLS-1$
        intent.putExtra("item_name", "sys:tweets");//$NON-NLS-1$

        startActivity(intent);
    }

    /**
     * リストのメンバーを削除
     */
    public void startRemoveMember(String itemKey)
    {
        // The row's key goes to loader 1 and comes back in the result so the row can be dropped
        // from the adapter.
        Bundle bundle = new Bundle();
        bundle.putLong("list_owner_id", listOwnerId);
        bundle.putLong("list_id", listId);
        bundle.putString("item_key", itemKey);
        getSupportLoaderManager().restartLoader(1, bundle, this);
    }

    /**
     * LoaderCallbacks
     */
    @Override
    public Loader<Result<Object>> onCreateLoader(int id, Bundle args)
    {
        // Both cases show the progress dialog and call forceLoad so the background work starts at
        // once; any other ID returns null.
        Loader<Result<Object>> loader = null;
        switch (id) {
            case 0:
                // タイムラインロード
                progressDialog = DialogUtils.showProgress(this, getString(R.string.info_connecting));
                TweetDataLoader.LoaderParams params = (TweetDataLoader.LoaderParams)args.getSerializable("update_tweet_params");
                loader = (Loader) new TweetDataLoader(params);
                loader.forceLoad();
                break;
            case 1:
                // リストのメンバーを削除
                progressDialog = DialogUtils.showProgress(this, getString(R.string.info_connecting));
                loader = new RemoveMemberLoader(this, args);
                loader.forceLoad();
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Result<Object>> loader, Result<Object> result)
    {
        // Dismissed before the error check so the dialog closes on failure too.
        DialogUtils.dismissDialog(progressDialog);

        if (result.hasError()) {
            TweetHelper.showErrorDialog(this, result.error, null);
            return;
        }

        String tag = result.key;

        ListView listView = (ListView)findViewById(R.id.mainListView);
        // The reply and parameters come back in the result's extras; an existing adapter is
        // reused, otherwise one is built from the parameters.
        if ("get_data".equals(tag)) {
            Timeline response = (Timeline)result.extras.getSerializable("request_data");
            TweetDataLoader.LoaderParams params = (TweetDataLoader.LoaderParams)result.extras.getSerializable("update_tweet_params");
            TimelineAdapter my_adapter = null;

            try {
                response.fetchCount();

                my_adapter = (TimelineAdapter)listView.getAdapter();
                if (my_adapter == null) {
                    my_adapter = new TimelineAdapter(this, params.source, params.index, params.timelineKind, params.tweetList.getTags(), params.searchKind);
                }
            }
            catch (Exception e) {
                TweetHelper.showErrorDialog(this, e, null);
                return;
            }

            // スクロール状態を保持
            int currentPosition = listView.getFirstVisiblePosition();
            int top = (listView.getCount() > 0 && listView.getChildAt(0) != null) ? listView.getChildAt(0).getTop() : 0;

            listView.setAdapter(my_adapter);

            // 再描画を促す
            my_adapter.notifyDataSetChanged();

            listView.setSelectionFromTop(currentPosition, top);
        }
        else if ("remove_member".equals(tag)) {
            //削除したメンバーIDをListViewから削除
            String id_str = result.extras.getString("item_key");
            TimelineAdapter my_adapter = (TimelineAdapter)listView.getAdapter();

            my_adapter.remove(id_str);

            //削除を通知
            my_adapter.notifyDataSetChanged();

            // メッセージ
            DialogUtils.showToast(this, getString(R.string.info_removed));
        }
    }

    @Override
    public void onLoaderReset(Loader<Result<Object>> loader)
    {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Returns if the menu already holds items, so the remove entry is not added twice.
        if (menu.size() > 0)
            return;

        // 自分のリストの場合のみメニューを追加
        if (!isOwnList)
            return;

        // メニューを追加
        switch (v.getId()) {
            case R.id.mainListView:
                // Item ID 1 is the entry onContextItemSelected handles.
                menu.add(0, 1, 0, getString(R.string.label_remove));
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        ListView listView = (ListView)findViewById(R.id.mainListView);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        if (listView == null) {
            DialogUtils.showWarningToast(this, "The listView is null.");
            return false;
        }

        if (info == null) {
            DialogUtils.showWarningToast(this, "The menuinfo is null.");
            return false;
        }

        // The row's key is read now and kept for the confirmation handler, which starts the
        // removal only on the positive button.
        final String itemKey = (String)listView.getItemAtPosition(info.position);

        switch (item.getItemId()) {
            case 1:
                DialogUtils.showConfirm(this, getString(R.string.confirm_remove_member_from_list), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        if (DialogInterface.BUTTON_POSITIVE != which)
                            return;
                        startRemoveMember(itemKey);
                    }
                });
                break;

            default:
                DialogUtils.showNotImplemented(this);
                break;
        }
        return true;
    }

    /**
     * リストのメンバーを削除する非同期ロード
     */
    public static class RemoveMemberLoader extends AsyncTaskLoader<Result<Object>>
    {
        /**
         * Values are copied out of the Bundle in the constructor.
         */
        private final Context context;
        private final long ownerId;
        private final long listId;
        private final String itemKey;

        public RemoveMemberLoader(Context context, Bundle params)
        {
            super(context);
            this.context = context;
            this.ownerId = params.getLong("list_owner_id");
            this.listId = params.getLong("list_id");
            this.itemKey = params.getString("item_key");
        }

        /**
         * Remove the member from the list.
         */
        public Result<Object> removeMember()
        {
            // The result keeps the "remove_member" key and item key even if the call fails; an
            // exception is stored in result.error, not thrown, so onLoadFinished shows it as an
            // error.
            Result<Object> result = new Result<Object>("remove_member", null);
            result.extras.putString("item_key", this.itemKey);

            // The member's user ID is parsed from the item key and passed with the list ID to
            // destroyUserListMember.
            try {
                // メンバーID
                Long userId = TweetData.parseKeyId(this.itemKey);
                // リストのメンバーを削除
                AccountHelper.getAccountSettings(this.context).getTwitter().destroyUserListMember(this.listId, userId);
            }
            catch (Exception e) {
                result.error = e;
            }
            return result;
        }

        @Override
        public Result<Object> loadInBackground()
        {
            // Runs on a worker thread; onLoadFinished receives the result on the main thread.
            return removeMember();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        return true;
    }
}
