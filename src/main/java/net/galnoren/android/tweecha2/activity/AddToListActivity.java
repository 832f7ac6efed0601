/*
 * Lets the current account pick one of its own Twitter lists and add the user from the "member_id"
 * extra to it. onCreate shows the cached lists through showLists, which keeps only lists the
 * account owns. Tapping a row puts the list id and member id in a Bundle and restarts loader 0.
 * onCreateLoader shows a progress dialog and forces an AddMemberLoader to call
 * createUserListMember in the background. onLoadFinished dismisses the dialog, then either shows
 * the error or toasts and closes. The new-list button opens EditListActivity with request code 1,
 * and onActivityResult puts the returned list first in the cache and redraws.
 */
package net.galnoren.android.tweecha2.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.log.DebugLog;
import net.galnoren.android.model.TwitterList;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.model.Result;

/**
 * リストに追加
 * 
 */
public class AddToListActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Result<Void>>, View.OnClickListener,
        android.widget.AdapterView.OnItemClickListener {

    /** プログレスダイアログ */
    private ProgressDialog progressDialog = null;
    /** ユーザID */
    private long memberId = 0L;
    /** アカウント */
    private UserInfo account = null;

    /**
     * Nothing extra is saved here; after recreation, memberId is read again from the intent extras
     * in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        TweetHelper.applyLanguage(this);
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With no account there are no lists to show. super.onCreate is still called, because
        // Android requires it, and the activity finishes at once.
        account = AccountHelper.findAccount(this);
        if (null == account) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        DebugLog.instance.start(true);
        // initActivity runs before super.onCreate, and setupActivity runs after it; setupActivity
        // is given the layout whose views are looked up below.
        TweetHelper.initActivity(this);
        super.onCreate(savedInstanceState);
        TweetHelper.setupActivity(this, R.layout.activity_add_to_list,
                R.string.label_add_to_list);

        // 引数の読み込み
        Bundle extras = getIntent().getExtras();
        // With no extras, memberId stays 0. That is treated as fatal only when the activity is
        // being restored, which is when savedInstanceState is not null.
        if (null != extras) {
            memberId = extras.getLong("member_id");
        } else {
            if (null != savedInstanceState) {
                // 復帰しようとしたが引数が無くなっていた場合は落す
                finish();
                return;
            }
        }

        // The activity itself handles row taps and both button clicks.
        ListView listView = (ListView) findViewById(R.id.mainListView);
        listView.setOnItemClickListener(this);

        Button createNewListButton = (Button) findViewById(R.id.createNewListButton);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        createNewListButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // リスト一覧をキャッシュから取得して表示
        List<TwitterList> lists = AppPreferences.getTwitterLists(this,
                account.getId());
        // The list comes only from the preference cache; nothing is fetched from the server on
        // this screen.
        showLists(lists);

        DebugLog.instance.end();

    }

    /**
     * Keeps only lists whose ownerId equals the account id, and builds a new adapter on each call.
     * For example, cached lists owned by ids 5, 9 and 5 with account 5 give two rows. lists must
     * not be null.
     */
    public void showLists(List<TwitterList> lists) {
        List<TwitterList> displayLists = new ArrayList<TwitterList>();
        for (TwitterList twitterList : lists) {
            if (account.getId() == twitterList.ownerId) {
                displayLists.add(twitterList);
            }
        }

        // アダプタにデータを統合してセット
        TwitterListAdapter adapter = new TwitterListAdapter(this,
                R.layout.row_twitter_list, displayLists);

        ListView listView = (ListView) findViewById(R.id.mainListView);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        // アダプタからデータの取得
        ListView listView = (ListView) parent;
        // The adapter holds the owner-filtered list, so the tapped position indexes the displayed
        // rows directly.
        TwitterList twitterList = (TwitterList) listView.getAdapter().getItem(
                position);

        // Loader起動
        Bundle args = new Bundle();
        args.putLong("list_id", twitterList.listId);
        args.putLong("member_id", memberId);
        // restartLoader drops any earlier loader with id 0, so each tap starts a fresh add request
        // with these arguments, which onCreateLoader receives.
        getSupportLoaderManager().restartLoader(0, args, this);

    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.cancelButton) {
            finish(); // 画面を閉じる
        } else if (id == R.id.createNewListButton) {
            Intent intent = new Intent(this, EditListActivity.class);
            // No "user_list" extra is sent, so EditListActivity keeps listId 0 and creates a new
            // list. Request code 1 is what onActivityResult checks for.
            startActivityForResult(intent, 1);
        } else {
            DialogUtils.showNotImplemented(this);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 戻ってきたときの処理

        if (1 == requestCode && RESULT_OK == resultCode) {
            // 新しくリストが作成された !
            List<TwitterList> displayLists = AppPreferences.getTwitterLists(
                    this, account.getId());
            // The new list goes to the front of the full cached list, not the owner-filtered one.
            // That whole list is then saved, and only the lists this account owns are shown.
            TwitterList newList = (TwitterList) data
                    .getSerializableExtra("user_list");
            displayLists.add(0, newList);

            // リスト一覧をキャッシュに保存
            AppPreferences.setTwitterLists(this, account.getId(), displayLists);
            // The returned intent is marked with RESULT_OK. onLoadFinished and cancel both finish
            // without calling setResult again, so the caller still sees that a list was created.
            getIntent().putExtra("is_new_list_created", true);
            setResult(RESULT_OK, getIntent());

            // 表示
            showLists(displayLists);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true still lets the empty menu be shown.
        return true;
    }

    /**
     * ユーザリストのアダプター
     * 
     */
    public class TwitterListAdapter extends ArrayAdapter<TwitterList> {

        /** 画面構成ID */
        private int layoutId;
        /** ユーザリスト */
        private List<TwitterList> lists;
        /** レイアウトインフレータ */
        private LayoutInflater inflater;

        /**
         * コンストラクタ
         */
        public TwitterListAdapter(Context context, int layoutId,
                List<TwitterList> lists) {

            // The same list reference is kept so that getView can read rows by position.
            super(context, layoutId, lists);
            this.layoutId = layoutId;
            this.lists = lists;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A fresh row is inflated for each call; convertView is not used.
            view = inflater.inflate(layoutId, null);
            TwitterList userList = lists.get(position);
            TextView titleView = (TextView) view
                    .findViewById(R.id.titleTextView);
            titleView.setText(userList.name);

            View lockView = view.findViewById(R.id.lockImageView);
            // The lock icon appears only for lists that are not public.
            lockView.setVisibility((userList.isPublic) ? View.GONE
                    : View.VISIBLE);

            return view;
        }

    }

    /**
     * メンバ追加Loader
     * 
     */
    public static class AddMemberLoader extends android.support.v4.content.AsyncTaskLoader {
        private final long listId;
        private final long memberId;

        /**
         * The Bundle is the one built in onItemClick, with keys "list_id" and "member_id".
         */
        public AddMemberLoader(Context context, Bundle args) {
            super(context);
            this.listId = args.getLong("list_id");
            this.memberId = args.getLong("member_id");
        }

        @Override
        public Object loadInBackground() {
            // The loader is a raw type, so the result goes out as Object and the callbacks treat
            // it as Result<Void>.
            return addMemberToList();
        }

        /**
         * Returns a Result that carries no data. Its error is set only when the server call
         * throws.
         */
        public Result<Void> addMemberToList() {
            Result<Void> result = new Result<Void>();

            // アカウントの確認
            try {
                AccountHelper.getAccount(getContext()).getId();
            } catch (Exception e1) {
                DialogUtils.showErrorAlert(getContext(), e1, null);
            }

            try {
                // The exception is stored instead of thrown, so that onLoadFinished can report it
                // on the main thread.
                AccountHelper.getAccountSettings(getContext()).getTwitter()
                        .createUserListMember(listId, memberId);
            } catch (Exception e) {
                result.error = e;
                return result;
            }
            return result;
        }
    }

    @Override
    public android.support.v4.content.Loader<Result<Void>> onCreateLoader(int id,
            Bundle args) {
        // The dialog is kept in the field so that onLoadFinished can dismiss it.
        progressDialog = DialogUtils
                .showProgress(this,
                        getString(R.string.info_connecting));
        AddMemberLoader loader = new AddMemberLoader(this,
                args);
        // An AsyncTaskLoader does not run when it is created; forceLoad starts loadInBackground
        // now.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(
            android.support.v4.content.Loader<Result<Void>> loader,
            Result<Void> result) {
        DialogUtils.dismissDialog(progressDialog);
        // On error the screen stays open, so the user can pick another list or try again.
        if (result.hasError()) {
            TweetHelper.showErrorDialog(this, result.error, null);
            return;
        } else {
            // 成功 !
            DialogUtils.showToast(this,
                    getString(R.string.info_added_to_list));
            finish(); // 画面を閉じる
        }

    }

    /**
     * The loader holds no cursor or view, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(
            android.support.v4.content.Loader<Result<Void>> loader) {
    }
}
