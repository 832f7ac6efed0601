/*
 * Runs one search column: a query box over a pull-to-refresh tweet list whose rows come from the
 * column's ListPosition in MainActivity's column map. Searches can start from the editor's
 * Enter/Go key, the buttons, the keyword menu, results from the history or advanced-search
 * screens, a query MainActivity hands over in onResume, a "read more" row tap, or pull-to-refresh.
 * Every one of these ends in search(), which fills in a missing query and category from the last
 * ones used and clears the list for a new search. It then adds search operators, saves the typed
 * keyword to history and starts an UpdateSearchTask on the shared ListPosition. The list adapter
 * binds to that ListPosition's tags, so it is only built once the entry exists.
 */
package net.galnoren.android.tweecha2.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import net.galnoren.android.common.AppUtils;
import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.PrefUtils;
import net.galnoren.android.common.SinLogger;
import net.galnoren.android.log.DebugLog;
import net.galnoren.android.model.ListPosition;
import net.galnoren.android.model.TimelineSettings;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.TweetViewBinder;
import net.galnoren.android.tweecha2.a.TimelineAdapter;
import net.galnoren.android.tweecha2.activity.AdvancedSearchActivity;
import net.galnoren.android.tweecha2.activity.KeywordsActivity;
import net.galnoren.android.tweecha2.activity.MainActivity;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.AppPreferences.SearchSubAction;
import net.galnoren.android.tweecha2.edition.SearchOptions;
import net.galnoren.android.tweecha2.edition.TweetContextMenu;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.edition.ThemeHelper;
import net.galnoren.android.tweecha2.model.AccessToken2;
import net.galnoren.android.tweecha2.task.UpdateSearchTask;
import net.galnoren.android.tweecha2.task.UpdateTweetTask;
import net.galnoren.android.ui.ContextMenuHelper;
import net.galnoren.text.TextUtils;
import net.galnoren.twitter.SearchOperators;

/**
 * Handles clicks and long clicks on the search bar buttons itself, and acts as the refresh target
 * that TweetContextMenu calls back.
 */
public class SearchFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener,
        TweetContextMenu.OnRefreshListener {
    /**
     * 前回の検索カテゴリ。
     */
    private String lastKeyword = "";
    /**
     * 前回の検索キーワード。
     */
    private String lastQuery = "";
    /**
     * {@link #setKeywordAndSearch(String)}でセットされたキーワード。
     */
    private String pendingKeyword = "";

    /**
     * Assigned by setupListAdapter; search() and the context menu read the adapter back from the
     * ListView through getListAdapter instead.
     */
    private TimelineAdapter adapter = null;

    /**
     * Activityのインスタンスを取得します。
     *
     * @return Activityのインスタンス
     */
    public MainActivity getMainActivity() {
        // The cast assumes the host activity is a MainActivity; any other host throws
        // ClassCastException.
        return (MainActivity) getActivity();
    }

    /**
     * カラムの識別子を取得します。
     *
     * @return カラムの識別子
     */
    public String getItemName() {
        // The "itemName" argument is the key into MainActivity's column map, so the fragment must
        // be created with arguments holding it.
        return getArguments().getString("itemName");
    }

    /**
     * {@link PullToRefreshListView}のViewインスタンスを返します。<br>
     * 
     * @return {@link PullToRefreshListView}
     */
    public PullToRefreshListView getRefreshListView() {
        // Only valid between onCreateView and view destruction, because getView() is null outside
        // that window.
        return (PullToRefreshListView) getView().findViewById(R.id.searchListView);
    }

    /**
     * リストビューを返す。
     *
     * @return リストビュー
     */
    public ListView getListView() {
        return (ListView) getRefreshListView().getRefreshableView();
    }

    /**
     * リストビューのアダプタを返す。
     * 
     * @return アダプタ
     */
    public ListAdapter getListAdapter() {
        // search() casts this result to TimelineAdapter, so the value returned must be the adapter
        // that setupListAdapter installed.
        return AppUtils.unwrapAdapter(getListView());
    }

    /**
     * このカラムの検索結果を返す。
     */
    public ListPosition getSearchResult() {
        // Null while the column map has no entry for this column; setupListAdapter waits for the
        // entry to appear.
        return getMainActivity().getColumnMap().get(getItemName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // onActivityCreated runs after onCreateView, so getView() below returns the inflated
        // search layout.
        super.onActivityCreated(savedInstanceState);

        final View root = getView();

        // 検索ユーザー・ボタン
        root.findViewById(R.id.searchUserImageButton)
                .setVisibility(AppPreferences.isUseSearchButton(getActivity()) ? View.VISIBLE : View.GONE);
        // The listener is attached even when the button is GONE, so the button works as soon as it
        // is made visible.
        root.findViewById(R.id.searchUserImageButton).setOnClickListener(this);

        root.findViewById(R.id.searchImageButton).setOnClickListener(this);
        root.findViewById(R.id.keywordImageButton).setOnClickListener(this);
        // A plain tap runs the sub-action chosen in preferences (showKeywordMenu); a long tap
        // always opens the keyword menu.
        root.findViewById(R.id.keywordImageButton).setOnLongClickListener(this);
        final AutoCompleteTextView editText = (AutoCompleteTextView) root
                .findViewById(R.id.searchAutoCompleteTextView);
        // Suggestions are loaded once here, so keywords saved later do not show up until the view
        // is created again.
        editText.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line,
                AccountHelper.loadStaticKeywords((MainActivity) getActivity())));

        // Gives rows a long-press menu; the keyword button's menu is opened separately through
        // ContextMenuHelper.
        registerForContextMenu(getListView());

        // Fast scroll follows the "show_fast_scroll" preference and is off when it is unset.
        getListView().setFastScrollEnabled(PrefUtils.getBoolean(getActivity(), "show_fast_scroll", false));

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        ((PullToRefreshListView) root.findViewById(R.id.searchListView))
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Null category and query make search() reuse lastKeyword and lastQuery.
                        // itemId -1 is not -2, so this is not a new search: a list of one row or
                        // less only ends the spinner.
                        search(root, null, null, null, -1, -1, true);
                    }
                });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // A hardware Enter key sends both a down and an up event; acting only on
                // ACTION_DOWN runs the search once per key press.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        search(getView(), "search_keyword", view.getText().toString(), null, -2, -2, false);
                    }
                } else if (EditorInfo.IME_ACTION_GO == actionId) {
                    search(getView(), "search_keyword", view.getText().toString(), null, -2, -2, false);
                }
                // Returning true consumes every editor action, including ones that start no
                // search.
                return true;
            }
        });

        new TweetHelper.TimelineClickHandler(
                ((MainActivity) SearchFragment.this.getActivity()).getAccount().getScreenName(), getActivity(), root,
                getListView()).setClickListener(new TweetHelper.ReadMoreListener() {

            @Override
            public void onReadMoreClick(View rowItemView, int itemId, long tweetId) {
                // The row's itemId and tweetId go to TweetHelper.createPagingRange, so the task
                // fetches the page next to the tapped row instead of starting over.
                search(root, null, null, rowItemView, itemId, tweetId, false);
            }
        });
        // May only schedule a retry if MainActivity has not yet put this column's ListPosition in
        // the map.
        setupListAdapter();

        // 検索モードで開かれたときは、タイムラインを復元する。
        if (getMainActivity().searchMode) {
            // Both flags are cleared before restoring, so the restore happens only once per
            // search-mode open.
            getMainActivity().searchMode = false;
            getMainActivity().pendingColumn = null;
            restoreTimeline(true, true);
        }

        // Dummy Button でファーカスをあわせる。
        final View dummyButton = root.findViewById(R.id.dummy_button);
        // Gives focus to the dummy view so the search box does not hold focus when the column
        // first appears.
        dummyButton.setFocusableInTouchMode(true);
        dummyButton.requestFocus();
    }

    private void setupListAdapter() {
        final ListPosition pos = getSearchResult();
        // The adapter shows pos.getTags(), the same list that search() clears and the
        // UpdateSearchTask fills, so the three share the results through that object.
        if (pos != null) {
            adapter = new TimelineAdapter(getActivity(), ((MainActivity) getActivity()).getAccount(),
                    R.layout.rowset_timeline, TweetViewBinder.ViewMode.Timeline, pos.getTags(),
                    TweetViewBinder.TimelineType.Search);
            getListView().setAdapter(adapter);
        } else {
            // 検索結果がまだないときは、少し待ってから再試行する。
            final SearchFragment self = this;
            // Polling loop: a background thread sleeps 100 ms, then calls setupListAdapter again
            // on the UI thread. This repeats until the ListPosition exists or the fragment is
            // detached.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SinLogger.debug("sleeping...");
                        // If the sleep is interrupted, the stack trace is printed and the retry
                        // goes ahead at once.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    final Activity activity = getActivity();
                    // getActivity() is null once the fragment is detached, which ends the retry
                    // loop.
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // isAdded guards against touching getView() after the fragment has
                            // been removed during the wait.
                            if (self.isAdded()) {
                                self.setupListAdapter();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A query handed over by MainActivity is run once; it is cleared afterwards so the next
        // resume does not search again.
        final String query = ((MainActivity) getActivity()).getSearchQuery();
        if (!TextUtils.isEmpty(query)) {
            ((AutoCompleteTextView) getView().findViewById(R.id.searchAutoCompleteTextView)).setText(query);
            search(getView(), "search_keyword", query, null, -2, -2, false);
            ((MainActivity) getActivity()).setSearchQuery("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.fragment_search, container, false);
        ThemeHelper.applyDefaultThemeToViewIds(getActivity(), true, true, v);
        return v;
    }

    /**
     * 保存されたキーワードで、検索する。
     */
    public void searchPendingKeyword() {
        // pendingKeyword is set only by setKeywordAndSearch. While it is still "", this clears the
        // list as a new search and then stops at the empty-query check.
        search(getView(), "search_keyword", pendingKeyword, null, -2, -2, false);
    }

    /**
     * キーワードをセットして、検索する。
     * 
     * @param query
     */
    public void setKeywordAndSearch(String query) {
        // Kept after the search so that a later onRefresh repeats the same keyword.
        pendingKeyword = query;
        ((AutoCompleteTextView) getView().findViewById(R.id.searchAutoCompleteTextView)).setText(pendingKeyword);
        searchPendingKeyword();
    }

    public void searchUsers(String query) {
        // The "search_user" category is remembered in lastKeyword, so a pull-to-refresh afterwards
        // stays a user search.
        search(getView(), "search_user", query, null, -2, -2, false);
    }

    /**
     * 検索オプションを処理する。
     */
    public void handleSearchOption(View view, SearchSubAction action) {
        // view maybe null.
        String query = getKeywordText();

        final Intent intent;
        // The filter cases add an operator to the typed text and run it. For example, typed "cats"
        // becomes "cats " followed by the images symbol, which search() later expands into an OR
        // group of domains.
        switch (action) {
            case open_advanced_search:
                // 高度な検索を表示
                intent = new Intent(getActivity(), AdvancedSearchActivity.class);
                intent.putExtra("keyword", query);
                // Request code 1 is handled by the advanced-search branch of onActivityResult.
                startActivityForResult(intent, 1);

                break;
            case open_search_history:
                // 検索ヒストリーを表示
                intent = new Intent(getActivity(), KeywordsActivity.class);
                intent.putExtra("category", "keywords");
                // Request code 0 is handled by the search-history branch of onActivityResult.
                startActivityForResult(intent, 0);

                break;
            case search_users:
                searchUsers(query);
                break;
            case search_tweets_containing_images:
                // 画像を含むツイート
                setKeywordAndSearch(query + " " + SearchOperators.SearchOperator.FilterImages.symbol);

                break;
            case search_tweets_containing_links:
                // リンクを含むツイート
                setKeywordAndSearch(query + " " + SearchOperators.SearchOperator.FilterLinks.symbol);
                break;
            case search_tweets_question:
                // 質問のツイート
                setKeywordAndSearch(query + " " + SearchOperators.SearchOperator.Question.symbol);
                break;
            case search_tweets_positive:
                // ポジティブツイート
                setKeywordAndSearch(query + " " + SearchOperators.SearchOperator.Positive.symbol);
                break;
            case search_tweets_negative:
                // ネガティブツイート
                setKeywordAndSearch(query + " " + SearchOperators.SearchOperator.Negative.symbol);
                break;
            case search_tweets_including_retweets:
                // リツイートを含むツイート
                setKeywordAndSearch(query + " " + SearchOptions.RetweetMode.include_retweets.searchQuery);
                break;
            case open_menu:
            default:
                // メニューを開く。
                ContextMenuHelper.openContextMenu2(SearchFragment.this, view);
                break;
        }
    }

    /**
     * キーワード・メニューを表示する。
     * 
     * @param view
     */
    public void showKeywordMenu(View view) {
        // The preference decides what a plain tap on the keyword button does, from opening a
        // screen to running a filtered search.
        handleSearchOption(view, AppPreferences.getSearchSubAction(getActivity()));
    }

    @Override
    public void onClick(View v) {

        // Read before the dispatch so every button acts on what is in the box at the moment of the
        // tap.
        final String query = getKeywordText();
        final int id = v.getId();
        if (id == R.id.searchUserImageButton) {
            searchUsers(query);
        } else if (id == R.id.searchImageButton) {
            search(getView(), "search_keyword", query, null, -2, -2, false);
        } else if (id == R.id.keywordImageButton) {
            showKeywordMenu(v);
        } else {
            // Any other view that has this fragment as its click listener shows the
            // not-implemented dialog.
            DialogUtils.showNotImplemented(getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final Bundle bundle;
        final AutoCompleteTextView editText = (AutoCompleteTextView) getView().findViewById(
                R.id.searchAutoCompleteTextView);
        switch (requestCode) {
            case 0: // search history
                // On cancel nothing changes; with RESULT_OK the code expects data to carry extras
                // "keyword" and "search_now".
                if (Activity.RESULT_OK != resultCode) {
                    // do nothing.
                    break;
                }
                bundle = data.getExtras();
                String keyword = bundle.getString("keyword");
                boolean searchNow = bundle.getBoolean("search_now");

                editText.setText(keyword);
                // Moves the caret to the end of the keyword put into the box.
                editText.setSelection(keyword.length());
                // With search_now, clicking searchImageButton sends the new text through onClick
                // as a fresh keyword search.
                if (searchNow) {
                    ((ImageButton) getView().findViewById(R.id.searchImageButton)).performClick();
                }
                break;
            case 1: // advanced-search
                if (Activity.RESULT_OK != resultCode) {
                    // do nothing.
                    break;
                }

                // An advanced-search result always searches at once, the same way as search_now in
                // the history branch.
                String keyword1 = data.getStringExtra("keyword");
                editText.setText(keyword1);
                editText.setSelection(keyword1.length());

                ((ImageButton) getView().findViewById(R.id.searchImageButton)).performClick();
                break;
            default:
                break;
        }
    }

    /**
     * @param v
     *            Buttonを呼び出したもの。
     * @param category
     *            search category. null to reuse the previous one.
     * @param queryOriginal
     *            search word. null to reuse the previous one.
     * @param rowItemView
     *            the row that was tapped, or null.
     * @param itemId
     *            -2 for a new search.
     * @param tweetId
     *            id of the tapped tweet.
     * @param isPullToRefresh
     *            Whether called by pull to refresh.
     */
    public void search(View v, String category, String queryOriginal, View rowItemView, int itemId, long tweetId,
            Boolean isPullToRefresh) {

        DebugLog.debug("SearchFragment#search", " >> begin");
        String query = null;
        String cat = null;
        View view = null;
        if (null != v) {
            view = v;
        } else {
            view = getView();
        }

        final AutoCompleteTextView editText = (AutoCompleteTextView) getView().findViewById(
                R.id.searchAutoCompleteTextView);
        final ListView listView = getListView();
        try {
            // Null means reuse the last value, and a non-null value also updates it. For example,
            // search(..., "search_keyword", "cats", ...) and then a pull-to-refresh with nulls
            // gives query "cats" and category "search_keyword".
            if (null == queryOriginal) {
                query = lastQuery;
            } else {
                query = queryOriginal;
                lastQuery = queryOriginal;
            }
            if (null == category) {
                cat = lastKeyword;
            } else {
                cat = category;
                lastKeyword = category;
            }
            final PullToRefreshListView refreshableListView;
            // The PullToRefreshListView is passed on only for pull-to-refresh, so the task and the
            // early returns can end the spinner; other callers have no spinner to stop.
            if (isPullToRefresh) {
                refreshableListView = getRefreshListView();

                DebugLog.debug("SearchFragment#search", "listview has got.");
            } else {
                refreshableListView = null;
            }
            // itemId -2 marks a new search: the shared tags list is emptied and the adapter
            // notified, so old results vanish before new ones arrive.
            if (-2 == itemId) {
                // new search
                final TimelineAdapter adapter = (TimelineAdapter) getListAdapter();
                if (null != adapter) {
                    getSearchResult().getTags().clear();
                    adapter.notifyDataSetChanged();
                }
            } else if (1 >= listView.getCount()) {
                if (null != refreshableListView) {
                    refreshableListView.onRefreshComplete();
                }
                return;
            }

            final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

            // An empty query stops here, after a new search has already cleared the list and
            // hidden the keyboard.
            if (TextUtils.isEmpty(query)) {
                if (null != refreshableListView) {
                    refreshableListView.onRefreshComplete();
                }
                return;
            }

            // RTを含めないという検索コマンドを入れる。
            if (!query.contains(SearchOptions.RetweetMode.include_retweets.searchQuery)) {
                query += " " + SearchOptions.RetweetMode.exclude_retweets.searchQuery;
            }

            // 画像付きツイートを絞る。
            query = query.replace(SearchOperators.SearchOperator.FilterImages.symbol,
                    " ( pic.twitter.com OR twimg.com OR twitpic.com OR flickr.com OR flic.kr OR moby.to OR yfrog.com OR movapic.com OR f.hatena.ne.jp OR img.ly OR twitgoo.com OR imgur.com OR yotube.com OR youtu.be OR ow.ly/i OR instagram.com OR instagr.am OR photozou.jp/photo OR p.twipple.jp) ");

            // Only a new search shows the toast; refreshes and read-more paging stay silent.
            if (-2 == itemId) {
                DialogUtils.showToast(getActivity(), getActivity().getString(R.string.info_searching));
            }

            // 検索キーワードを履歴に保存する。
            final AccessToken2 token = new AccessToken2("keywords", lastQuery);
            DatabaseHelper.getInstance(getActivity()).insertKeyword(token);

            // The paging range comes from the list's current state together with itemId, the
            // category and the finished query.
            TimelineSettings setting = TweetHelper.createPagingRange(getActivity(), listView, itemId, cat, query);

            // The task writes into the ListPosition passed to executeCompat, which is the same
            // object the adapter displays.
            final UpdateSearchTask task = new UpdateSearchTask(getMainActivity().isMainMode(), getActivity(),
                    getMainActivity().getAccount(), null, listView, rowItemView, R.layout.rowset_timeline, query,
                    itemId, tweetId, setting, refreshableListView);
            task.executeCompat(new ListPosition[] { getSearchResult() });
            isPullToRefresh = false;

        } catch (Exception e) {
            // Any failure while preparing the search clears the tapped row's flag and shows the
            // error in a dialog.
            UpdateTweetTask.setViewFlag(rowItemView, false);
            TweetHelper.showErrorDialog(getActivity(), e, null);
            e.printStackTrace();
        } finally {
            DebugLog.debug("SearchFragment#search#finally", " >> begin");
            DebugLog.debug("SearchFragment#search#finally", "<< end");
        }
        DebugLog.debug("SearchFragment#search", " << end");

    }

    public boolean restoreTimeline(boolean anim, boolean greatScroll) {
        final ListView listView;
        try {
            // getListView throws when the view does not exist yet, which is reported as false
            // instead of restoring.
            listView = getListView();
        } catch (Exception e) {
            return false;
        }

        return MainActivity.refreshListView(getActivity(), anim, greatScroll, listView, getRefreshListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Returns if the menu already has items after the super call, so the items are not added
        // twice.
        if (menu.size() > 0) {
            return;
        }

        if (v.getId() == R.id.keywordImageButton) {
            // Items appear in this order, with CONTEXT_SEARCH_6 (including retweets) listed last;
            // each id maps to a SearchSubAction in onContextItemSelected.
            menu.add(Menu.NONE, CONTEXT_SEARCH_1, Menu.NONE, getString(R.string.label_open_advanced_search));
            menu.add(Menu.NONE, CONTEXT_SEARCH_2, Menu.NONE, getString(R.string.label_open_search_history));
            menu.add(Menu.NONE, CONTEXT_SEARCH_3, Menu.NONE, getString(R.string.label_search_users));
            menu.add(Menu.NONE, CONTEXT_SEARCH_4, Menu.NONE,
                    getString(R.string.label_search_tweets_containing_images));
            menu.add(Menu.NONE, CONTEXT_SEARCH_5, Menu.NONE,
                    getString(R.string.label_search_tweets_containing_links));
            menu.add(Menu.NONE, CONTEXT_SEARCH_7, Menu.NONE, getString(R.string.label_search_tweets_question));
            menu.add(Menu.NONE, CONTEXT_SEARCH_8, Menu.NONE, getString(R.string.label_search_tweets_positive));
            menu.add(Menu.NONE, CONTEXT_SEARCH_9, Menu.NONE, getString(R.string.label_search_tweets_negative));
            menu.add(Menu.NONE, CONTEXT_SEARCH_6, Menu.NONE,
                    getString(R.string.label_search_tweets_including_retweets));
        } else {
            // Menus for rows are built by TweetContextMenu for this column's list.
            TweetContextMenu.buildContextMenu(getMainActivity(), menu, getListView(), getItemName(), v, menuInfo);
        }

    }

    @Override
    public void onRefresh() {
        // A refresh requested from the tweet menu repeats the last keyword set through
        // setKeywordAndSearch as a new search.
        searchPendingKeyword();
    }

    /**
     * 高度な検索を開く。
     */
    private final static int CONTEXT_SEARCH_1 = 12001;
    /**
     * 検索ヒストリーを開く。
     */
    private final static int CONTEXT_SEARCH_2 = 12002;
    /**
     * ユーザーを検索する。
     */
    private final static int CONTEXT_SEARCH_3 = 12003;
    /**
     * 画像つきツイートを検索する。
     */
    private final static int CONTEXT_SEARCH_4 = 12004;
    /**
     * リンクつきツイートを検索する。
     */
    private final static int CONTEXT_SEARCH_5 = 12005;
    /**
     * リツイートを含むツイートを検索する。
     */
    private final static int CONTEXT_SEARCH_6 = 12006;
    /**
     * 質問を含むツイートを検索する。
     */
    private final static int CONTEXT_SEARCH_7 = 12007;
    /**
     * ポジティブなツイートを検索する。
     */
    private final static int CONTEXT_SEARCH_8 = 12008;
    /**
     * ネガティブなツイートを検索する。
     */
    private final static int CONTEXT_SEARCH_9 = 12009;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections are offered to every fragment in turn; a column the user cannot
        // see returns false so the visible one handles the item.
        if (!getUserVisibleHint()) {
            return false;
        }

        int id = item.getItemId();
        switch (id) {
            case CONTEXT_SEARCH_1:
                // A null view is enough here because none of these actions opens the menu.
                handleSearchOption(null, SearchSubAction.open_advanced_search);
                break;
            case CONTEXT_SEARCH_2:
                handleSearchOption(null, SearchSubAction.open_search_history);
                break;
            case CONTEXT_SEARCH_3:
                handleSearchOption(null, SearchSubAction.search_users);
                break;
            case CONTEXT_SEARCH_4:
                handleSearchOption(null, SearchSubAction.search_tweets_containing_images);
                break;
            case CONTEXT_SEARCH_5:
                handleSearchOption(null, SearchSubAction.search_tweets_containing_links);
                break;
            case CONTEXT_SEARCH_6:
                handleSearchOption(null, SearchSubAction.search_tweets_including_retweets);
                break;
            case CONTEXT_SEARCH_7:
                handleSearchOption(null, SearchSubAction.search_tweets_question);
                break;
            case CONTEXT_SEARCH_8:
                handleSearchOption(null, SearchSubAction.search_tweets_positive);
                break;
            case CONTEXT_SEARCH_9:
                handleSearchOption(null, SearchSubAction.search_tweets_negative);
                break;
            default:
                // Ids that are not search items go to the tweet menu handler with this column's
                // list, adapter and ListPosition.
                return TweetContextMenu.onContextItemSelected(getMainActivity(), getListView(), getListAdapter(),
                        getItemName(), getSearchResult(), this, item);

        }
        return true;

    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.keywordImageButton) {
            // A long click ignores the preference and always opens the keyword menu.
            handleSearchOption(v, SearchSubAction.open_menu);
            return true;
        }

        return false;
    }

    /**
     * AutoCompleteEditTextから、キーワードを返す。
     * 
     * @return 入力中のキーワード
     */
    public String getKeywordText() {
        // Reads the box's current text each time, so it reflects edits made since the last search.
        return ((AutoCompleteTextView) getView().findViewById(
                R.id.searchAutoCompleteTextView)).getText().toString();
    }
}
