/*
 * Lets the user keep two lists of saved search terms, plain keywords and hashtags, each on its own
 * ViewPager page. It returns the enabled terms to the caller as one space-separated string.
 * onCreate loads every term from the database into the activity's LinkedHashMap before it builds
 * the pager. Each page fragment then filters that shared map by its section prefix to build its
 * list. Adding or deleting a term writes to the database, updates the map, and rebuilds the page's
 * list. The pager adapter sits in a static field so the fragments' listeners can reach both pages
 * to keep their checkboxes in step and to collect the result.
 */
package net.galnoren.android.tweecha2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.log.DebugLog;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AppPreferences;
import net.galnoren.android.tweecha2.edition.ThemeHelper;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.model.AccessToken2;
import net.galnoren.text.TextUtils;

public class KeywordsActivity extends AppCompatActivity
{
    private ViewPager                  pager;						// ページャ
    /**
     * Static so the static nested fragments can reach both pages through it; each onCreate
     * replaces it.
     */
    private static SectionsPagerAdapter pagerAdapter = null;		// ページアダプタ

    /**
     * Each row is a section key and its page title; index 0 is the keyword page, index 1 the
     * hashtag page, and the page count is this array's length.
     */
    private String[][] sections = null;
    /**
     * Terms of both sections keyed by token key; a page picks its entries by the "section:" key
     * prefix, and iteration order is the order the list shows.
     */
    private LinkedHashMap<String, AccessToken2> keywords
            = new LinkedHashMap<String, AccessToken2>();

    /**
     * Set from the "category" extra; it opens the hashtag page, hides the search-now box, and
     * makes submitKeywords put "#" before terms lacking it.
     */
    private boolean hashtagMode = false;
    /**
     * Starts from the stored preference, is kept in step with the search-now boxes, and is sent
     * back as "search_now".
     */
    private boolean searchNow = false;

    public LinkedHashMap<String, AccessToken2> getKeywords() {
        return keywords;
    }

    /**
     * addKeyword swaps in a new map here, so read the map through getKeywords each time instead of
     * keeping an old reference.
     */
    public void setKeywords(LinkedHashMap<String, AccessToken2> keywords) {
        this.keywords = keywords;
    }

    public boolean isHashtagMode() {
        return hashtagMode;
    }

    public boolean isSearchNow() {
        return searchNow;
    }

    public void setSearchNow(boolean searchNow) {
        this.searchNow = searchNow;
    }

    @Override
    public void onResume()
    {
        TweetHelper.applyLanguage(this);
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        DebugLog.instance.start(true);

        TweetHelper.initActivity(this);
        super.onCreate(savedInstanceState);

        TweetHelper.setupActivity(this, R.layout.activity_keywords, R.string.title_activity_keywords);

        searchNow = AppPreferences.isKeywordSearchNow(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if ("hashtags".equals(bundle.getString("category")))
                hashtagMode = true;
        }

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
        // Loading must happen before the adapter exists, because each fragment reads this map in
        // onActivityCreated; sections below must also be set first, since getCount reads
        // sections.length.
        dbHelper.loadKeywords(this.keywords, hashtagMode);

        this.sections = new String[][] {
                {"keywords", getString(R.string.label_keywords)},
                {"hashtags", getString(R.string.label_hashtags)},
        };

        // ページアダプタを作成し、ビューにセット
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        this.pager = (ViewPager) findViewById(R.id.pager);
        this.pager.setAdapter(pagerAdapter);

        if (hashtagMode)
            //ハッシュタグモード時は２ページ目を選択状態にする
            this.pager.setCurrentItem(1);

        DebugLog.instance.stop();
    }

    /**
     * Builds the result from the enabled terms of both pages and finishes. Each term is appended
     * after a space and the first character is cut off later, so enabled "a" and "b" give " a b"
     * and then "a b".
     */
    public void submitKeywords()
    {
        StringBuilder sb = new StringBuilder();
        // getCount() returns sections.length, so this visits both pages.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            KeywordListFragment fragment = (KeywordListFragment)pagerAdapter.getFragment(i);
            // A page whose list is not built yet ends the method with no result set and the
            // activity left open.
            if (fragment.keywordList == null)
                // Initial nullpo
                return;

            for (AccessToken2 item : fragment.keywordList) {
                if (item.isEnabled()) {
                    String head = "";
                    // In hashtag mode terms from both pages get a "#" if missing, so "news" is
                    // sent as "#news"; "#news" stays as it is.
                    if (hashtagMode && ! item.getText().startsWith("#"))
                        head = "#";

                    sb.append(" " + head + item.getText()); //$NON-NLS-1$
                }
            }
        }

        // No enabled term: finish() runs without setResult, so the caller gets the default
        // canceled result.
        if (sb.length() <= 0) {
            finish();
            return;
        }

        String value = sb.toString().substring(1);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("keyword", value); //$NON-NLS-1$
        bundle.putBoolean("search_now", searchNow); //$NON-NLS-1$
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * One row per term: a checkbox showing the token's enabled flag and the term's text.
     */
    public static class KeywordAdapter extends ArrayAdapter<AccessToken2>
    {

        private int layoutId;
        private List<AccessToken2> items;
        private LayoutInflater inflater;

        public KeywordAdapter(Context context, int resource, List<AccessToken2> items)
        {
            super(context, resource, items);

            this.layoutId = resource;
            this.items = items;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call and convertView is not reused.
            View view = inflater.inflate(this.layoutId, null);

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.enableCheckBox);
            TextView textView = (TextView) view.findViewById(R.id.keywordTextView);

            checkBox.setChecked(items.get(position).isEnabled());
            textView.setText(items.get(position).getText());

            return view;
        }
    }

    /**
     * ページごとのコンテンツのレイアウトとして使用するFragment
     */
    public static class KeywordListFragment extends Fragment
    {
        /**
         * "keywords" or "hashtags", read from the arguments in onActivityCreated; null until then.
         */
        private String sectionKey = null;
        /**
         * This page's terms in map order; null until the first refreshList, which submitKeywords
         * treats as not ready.
         */
        private List<AccessToken2> keywordList = null;

        /**
         * Fragmentに必須のコンストラクタ
         * (引数なし)
         */
        public KeywordListFragment()
        {
        }

        /**
         * Called on both pages by the shared checkbox listeners; it needs the page's view to
         * exist.
         */
        public void setMultipleSelectionChecked(boolean checked)
        {
            CheckBox checkBox;
            checkBox = (CheckBox)getView().findViewById(R.id.multipleSelectionCheckBox);
            checkBox.setChecked(checked);
        }

        public void setSearchNowChecked(boolean checked)
        {
            CheckBox checkBox;
            checkBox = (CheckBox)getView().findViewById(R.id.searchNowCheckBox);
            checkBox.setChecked(checked);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View root = inflater.inflate(R.layout.fragment_keywords, container, false);

            ThemeHelper.applyThemeToViewIds(
                    getActivity(),
                    true,
                    true,
                    true,
                    root
            );

            return root;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            // The key is set by SectionsPagerAdapter.getItem and decides which map entries this page
            // shows.
            this.sectionKey = getArguments().getString("section_key"); //$NON-NLS-1$
            final View root = getView();

            Button addButton = (Button)root.findViewById(R.id.addButton);
            addButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Empty input, or a term whose "section:term" key is already in the map, is
                    // ignored; otherwise the box is cleared, the term stored, and the list rebuilt
                    // with the new term selected.
                    EditText editText = (EditText)root.findViewById(R.id.keywordEditText);
                    String keyword = editText.getText().toString();
                    if (TextUtils.isEmpty(keyword))
                        return;
                    if (((KeywordsActivity)getActivity()).getKeywords().get(sectionKey + ":" + keyword) != null)
                        return;
                    editText.setText("");
                    AccessToken2 token = addKeyword(keyword, true);
                    refreshList(token);
                }
            });

            Button okButton = (Button)root.findViewById(R.id.okButton);
            okButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    ((KeywordsActivity)getActivity()).submitKeywords();
                }
            });

            //チェックボックスのイベントを設定
            CheckBox checkBox;
            checkBox = (CheckBox)root.findViewById(R.id.multipleSelectionCheckBox);
            // Ticking multiple selection on one page ticks it on the other, since each page's row
            // clicks read their own box.
            checkBox.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    boolean checked = ((CheckBox)view).isChecked();
                    for (int i = 0; i < pagerAdapter.getCount(); i++) {
                        KeywordListFragment fragment = (KeywordListFragment)pagerAdapter.getFragment(i);
                        fragment.setMultipleSelectionChecked(checked);
                    }
                }
            });

            //検索ボックスのイベントを設定
            CheckBox searchNowCheckBox;
            searchNowCheckBox = (CheckBox)root.findViewById(R.id.searchNowCheckBox);
            if (((KeywordsActivity)getActivity()).isHashtagMode()) {
                //ハッシュタグモード時は非表示
                searchNowCheckBox.setVisibility(View.GONE);
            }
            else {
                searchNowCheckBox.setChecked(((KeywordsActivity)getActivity()).isSearchNow());
                searchNowCheckBox.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        boolean checked = ((CheckBox)view).isChecked();

                        //アクティビティに反映
                        ((KeywordsActivity)getActivity()).setSearchNow(checked);

                        //全てのフラグメントのチェックボックスに通知
                        for (int i = 0; i < pagerAdapter.getCount(); i++) {
                            KeywordListFragment fragment = (KeywordListFragment)pagerAdapter.getFragment(i);
                            fragment.setSearchNowChecked(checked);
                        }
                    }
                });
            }

            //keywordハッシュのリストビュー項目クリック時の動作を設定
            ListView listView = (ListView)getView().findViewById(R.id.keywordListView);
            // Each tap flips the term's enabled flag and its row checkbox. Unless multiple
            // selection is ticked, the tap also submits, so one tap picks terms and closes the
            // screen; with it ticked the user toggles several and presses OK.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> listView, View view, int pos, long id)
                {
                    AccessToken2 item = (AccessToken2)listView.getItemAtPosition(pos);
                    CheckBox checkBox = (CheckBox)view.findViewById(R.id.enableCheckBox);

                    CheckBox multipleSelectionCheckBox = (CheckBox)getView().findViewById(R.id.multipleSelectionCheckBox);

                    //クリックされた行のアイテムとチェックボックスの状態を変更
                    item.setEnabled(!item.isEnabled());
                    checkBox.setChecked(item.isEnabled());

                    //チェックボックスが未選択の場合は変更を保存
                    if (!multipleSelectionCheckBox.isChecked()) {
                        ((KeywordsActivity)getActivity()).submitKeywords();
                    }
                }
            });

            //リストビューに<削除>のコンテキストメニューを設定
            registerForContextMenu(listView);
            //フォーカスをリストビューへ移動する。
            listView.requestFocus();

            // The first list is built only now, once the section key is known and the listeners
            // are set.
            refreshList(null);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            super.onCreateContextMenu(menu, v, menuInfo);
            menu.add(0, 1, 0, getString(R.string.label_delete));
        }

        @Override
        public boolean onContextItemSelected(MenuItem item)
        {
            // Context menu choices are passed to every fragment, so only the page the user sees
            // handles it; returning false lets the next fragment receive the call.
            if (!getUserVisibleHint())
                return false;

            ListView listView = (ListView)getView().findViewById(R.id.keywordListView);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

            switch (item.getItemId())
            {
                // 削除
                case 1:
                    // The token is taken when the menu is chosen; the handler deletes it from
                    // database and map only on the positive button, then rebuilds the list.
                    final AccessToken2 keyword = (AccessToken2)listView.getItemAtPosition(info.position);
                    DialogUtils.showConfirm(getActivity(), getString(R.string.dialog_confirm_delete), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            if (DialogInterface.BUTTON_POSITIVE != which)
                                return;
                            //キーワードから項目を削除
                            removeKeyword(keyword);
                            refreshList(null);
                        }
                    });
                    break;

                default:
                    DialogUtils.showNotImplemented(getActivity());
                    break;
            }
            return true;
        }

        /**
         * 設定値からリストビューの状態を再構築する。
         */
        private void refreshList(AccessToken2 selected)
        {
            // A new list is built on each call from the activity's current map; the trailing colon
            // in the prefix keeps "keywords:" entries off the hashtag page and the reverse.
            keywordList = new ArrayList<>();
            for (AccessToken2 token : ((KeywordsActivity)getActivity()).getKeywords().values()) {
                // Matches by exact section prefix of the key.
                if (token.getKey().startsWith(sectionKey + ":")) {
                    keywordList.add(token);
                }
            }

            ListView listView = (ListView)getView().findViewById(R.id.keywordListView);
            listView.setAdapter(new KeywordAdapter(getActivity(), R.layout.row_keyword, keywordList));

            if (selected != null) {
                // indexOf relies on AccessToken2's equals; a token not found leaves the list at
                // its top.
                int pos = keywordList.indexOf(selected);
                if (pos >= 0)
                    listView.setSelection(pos);
            }
        }

        /**
         * リストにキーワードを追加
         *
         * @param keyword 追加するキーワード
         * @return 追加したトークン
         */
        public AccessToken2 addKeyword(String keyword, Boolean enabled)
        {
            // On the hashtag page a term is stored with a leading "#", so "news" is saved as
            // "#news".
            if ("hashtags".equals(this.sectionKey) && ! keyword.startsWith("#"))
                keyword = "#" + keyword;

            AccessToken2 token = new AccessToken2(this.sectionKey, keyword);
            token.setEnabled(enabled);
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
            dbHelper.insertKeyword(token);

            // The new token goes in first and the old entries follow, so old entries a, b plus new
            // c give c, a, b. If an old entry has the same key, LinkedHashMap keeps the first
            // position but the old token replaces the new one.
            LinkedHashMap<String, AccessToken2> newList = new LinkedHashMap<>();

            LinkedHashMap<String, AccessToken2> oldList = ((KeywordsActivity)getActivity()).getKeywords();

            // put the new keyword first
            newList.put(token.getKey(), token);
            for (AccessToken2 i : oldList.values()) {
                newList.put(i.getKey(), i);
            }

            ((KeywordsActivity)getActivity()).setKeywords(newList);

            return token;
        }

        /**
         * リストにキーワードを削除
         *
         * @param keyword 削除するキーワード
         */
        public void removeKeyword(AccessToken2 keyword)
        {
            // db
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());

            // The database row goes first, then the map entry; the caller rebuilds the list.
            dbHelper.deleteKeyword(keyword.getKey());

            // memory
            ((KeywordsActivity)getActivity()).getKeywords().remove(keyword.getKey());
        }
    }

    /**
     * ViewPagerで必須のアダプタ。
     * FragmentPagerAdapterやFragmentStatePagerAdapterが使用できる。
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        public SectionsPagerAdapter(FragmentManager manager)
        {
            super(manager);
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position; the
         * section key argument picks which entries the page shows.
         */
        @Override
        public Fragment getItem(int position)
        {
            // ページ位置に対応したFragmentを
            // 作成して渡す
            Fragment f = new KeywordListFragment();
            Bundle b = new Bundle();
            b.putString("section_key", sections[position][0]); //$NON-NLS-1$
            b.putString("section_title", sections[position][1]); //$NON-NLS-1$
            f.setArguments(b);
            return f;
        }

        @Override
        public int getCount()
        {
            // サポートするページ数
            return sections.length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // ページトップに表示するタイトル
            return sections[position][1];
        }

        /**
         * instantiateItem returns the fragment the FragmentManager already holds for the position,
         * or makes one through getItem, so callers reach the live page.
         */
        public Fragment getFragment(int position)
        {
            // ページインデックスからFragmentを取得
            return (Fragment) super.instantiateItem(pager, position);
        }
    }
}
