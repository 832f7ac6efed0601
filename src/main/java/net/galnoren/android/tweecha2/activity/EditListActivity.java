/*
 * Creates a new Twitter list or edits an existing one, depending on whether a "user_list" extra
 * arrived. initViews reads that extra into userList and listId, fills the name, the description
 * and a two-entry privacy spinner, and wires the buttons. Save asks for confirmation; saveUserList
 * then builds a TwitterList from the form and restarts loader 0. SaveListLoader calls
 * createUserList when the id is 0 or less and updateUserList otherwise. onLoadFinished returns the
 * server's list in the "user_list" extra with RESULT_OK; on error it shows the error and the
 * screen stays open.
 */
package net.galnoren.android.tweecha2.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.model.TwitterList;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.model.Result;

import twitter4j.TwitterException;
import twitter4j.UserList;

/**
 * ユーザリスト編集画面
 */
public class EditListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Result<Void>>,  View.OnClickListener {

    /** プログレスダイアログ */
    private static ProgressDialog progressDialog;
    /** リストID */
    private long listId = 0L;
    /** ユーザリスト */
    private TwitterList userList = new TwitterList();
    /* UI */
    /** 名前エディット */
    private EditText nameEdit = null;
    /** 説明エディット */
    private EditText descriptionEdit = null;
    /** プライバシースピナー */
    private Spinner privacySpinner = null;

    /**
     * ユーザリスト情報を取得します
     */
    public void loadUserList() {

        // 引数の読み込み
        Bundle extras = getIntent().getExtras();
        // With no extras, userList stays an empty TwitterList and listId stays 0, so a later save
        // creates a new list.
        if (null == extras) {
            return;
        }

        // When extras exist, "user_list" must hold a TwitterList, since its listId is read next.
        userList = (TwitterList) extras.getSerializable("user_list");
        listId = userList.listId;
    }

    /**
     * View の初期化
     */
    public void initViews() {

        nameEdit = (EditText) findViewById(R.id.nameEditText);
        descriptionEdit = (EditText) findViewById(R.id.descriptionEditText);
        privacySpinner = (Spinner) findViewById(R.id.privacySpinner);

        Button saveButton = (Button) findViewById(R.id.saveButton);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // 公開設定のセット
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        // The dropdown uses the platform's standard spinner row layouts.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The order is fixed: position 0 is private and position 1 is public. The setSelection
        // below and the check in saveUserList both rely on it.
        adapter.add(getString(R.string.label_private));
        adapter.add(getString(R.string.label_public));
        privacySpinner.setAdapter(adapter);

        // ユーザリスト情報をロード
        loadUserList();

        // 取得したデータを入れる
        nameEdit.setText(userList.name);
        descriptionEdit.setText(userList.description);
        // For example, a public list selects position 1 and a private one position 0.
        privacySpinner.setSelection(userList.isPublic ? 1 : 0);

    }

    @Override
    public void onResume() {
        TweetHelper.applyLanguage(this);
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // initActivity runs before super.onCreate, and setupActivity runs after it with this
        // screen's layout, before initViews looks up the widgets.
        TweetHelper.initActivity(this);
        super.onCreate(savedInstanceState);
        TweetHelper.setupActivity(this, R.layout.activity_edit_list,
                R.string.label_edit_list);

        // View の初期化
        initViews();

    }

    /**
     * 入力内容でユーザリストを保存します
     */
    public void saveUserList() {

        // ユーザリスト生成
        TwitterList newUserList = new TwitterList();
        // The id carried over from the extra decides whether the loader creates or updates.
        newUserList.listId = listId;
        newUserList.name = nameEdit.getText().toString();
        newUserList.description = descriptionEdit.getText().toString();
        // Position 1 means public; any other position, including none selected, gives a private
        // list.
        newUserList.isPublic = (1 == privacySpinner.getSelectedItemPosition()) ? true
                : false;

        // サーバに送信
        Bundle args = new Bundle();
        args.putSerializable("user_list", newUserList);
        // restartLoader replaces any earlier save loader, so each confirmed save sends a fresh
        // request.
        getSupportLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Cancel finishes without setting a result.
        if (id == R.id.cancelButton) {

            finish(); // 画面を閉じる

        } else if (id == R.id.saveButton) {

            // 確認ダイアログ
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Only the positive button saves; any other choice just closes the dialog.
                    if (DialogInterface.BUTTON_POSITIVE != which) {
                        return;
                    }

                    // Twitterに保存
                    saveUserList();
                }

            };

            // Nothing is sent until the user confirms.
            DialogUtils.showConfirm(this, getString(R.string.confirm_save), listener);

        } else {
            DialogUtils.showNotImplemented(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * リスト保存Loader
     * 
     */
    public static class SaveListLoader extends android.support.v4.content.AsyncTaskLoader {

        /** ユーザリスト */
        private final TwitterList userList;

        public SaveListLoader(Context context, Bundle args) {
            super(context);
            // The Bundle is the one saveUserList built under "user_list".
            this.userList = (TwitterList) args.getSerializable("user_list");
        }

        @Override
        public Object loadInBackground() {
            return saveList();
        }

        public Result<Void> saveList() {

            Result<Void> result = new Result<Void>();

            UserList newList = null;
            // For example, a list opened with no extra has listId 0 and is created; a list with
            // listId 12345 is updated under that same id.
            if (0L >= userList.listId) {
                // リストの作成
                try {
                    newList = AccountHelper.getAccountSettings(getContext()).getTwitter()
                            .createUserList(userList.name, userList.isPublic,
                                    userList.description);
                } catch (TwitterException e) {
                    // A TwitterException is returned in result.error for onLoadFinished to show;
                    // no list is put in extras.
                    result.error = e;
                    return result;
                }
            } else {
                // リストの更新
                try {
                    newList = AccountHelper.getAccountSettings(getContext()).getTwitter()
                            .updateUserList(userList.listId, userList.name,
                                    userList.isPublic, userList.description);
                } catch (TwitterException e) {
                    result.error = e;
                    return result;
                }
            }

            // コピーして積む
            TwitterList newTwitterList = new TwitterList(newList);
            // The twitter4j UserList is copied into a TwitterList so that it can be stored in a
            // Bundle with putSerializable.
            result.extras.putSerializable("user_list", newTwitterList);

            return result;
        }
    }

    @Override
    public android.support.v4.content.Loader<Result<Void>> onCreateLoader(int id, Bundle args) {
        // The dialog is kept so that onLoadFinished can dismiss it.
        progressDialog = DialogUtils.showProgress(this,
                getString(R.string.info_connecting));
        SaveListLoader loader = new SaveListLoader(this, args);
        // An AsyncTaskLoader does not run when it is created; forceLoad starts loadInBackground
        // now.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Result<Void>> loader, Result<Void> result) {
        DialogUtils.dismissDialog(progressDialog);
        if (result.hasError()) {
            TweetHelper.showErrorDialog(this, result.error, null);
            return;
        }

        DialogUtils.showToast(this, getString(R.string.info_saved));

        // The starting intent is returned with "user_list" set to the saved list;
        // AddToListActivity reads this key in onActivityResult.
        Intent intent = getIntent();
        intent.putExtra("user_list",
                result.extras.getSerializable("user_list"));
        setResult(RESULT_OK, intent);
        finish(); // 画面を閉じる

    }

    /**
     * The loader holds no cursor or view, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Result<Void>> loader) {
        
    }

}
