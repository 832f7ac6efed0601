/*
 * Shows saved drafts and templates on two swipeable pages and returns the one the user taps to the
 * caller. onCreate loads every draft from DatabaseHelper into the ordered drafts map and builds
 * the sections table, where each row is a key and a title. It then attaches a DraftPagerAdapter
 * and opens the template page when the "draftType" extra is "template". Each DraftListFragment
 * reads its section key, picks from the shared map the drafts whose key contains it, and shows
 * them with a StatusAdapter. A tap returns the draft's fields as the result. A context-menu delete
 * removes the draft from the database and the map, then reloads the page.
 */
package net.galnoren.android.tweecha2.activity;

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
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.log.DebugLog;
import net.galnoren.android.model.UserInfo;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.a.StatusAdapter;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.AccountHelper;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.model.Filter;

/**
 * 下書き・テンプレート保存
 */
public class DraftActivity extends AppCompatActivity {

    /** セクション */
    private String[][] sections = null;
    /** 下書き一覧 */
    private Map<String, Filter> drafts = new LinkedHashMap<String, Filter>();
    /** スワイプ識別 */
    private ViewPager pager;
    /** ペイジャのアダプタ */
    private DraftPagerAdapter pagerAdapter;

    /**
     * @return the drafts
     */
    public Map<String, Filter> getDrafts() {
        // The live map is returned, not a copy; fragments read it and deleteDraft removes entries
        // from it.
        return drafts;
    }

    @Override
    public void onResume() {
        TweetHelper.applyLanguage(this);
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        DebugLog.instance.start(true);

        TweetHelper.initActivity(this);
        super.onCreate(savedInstanceState);
        TweetHelper.setupActivity(this, R.layout.activity_draft,
                R.string.title_activity_draft);

        // データベースから読み込み
        DatabaseHelper.getInstance(this).loadDrafts(drafts);

        // セクションテーブルの生成～初期化
        this.sections = new String[][] {
                {
                        "draft",
                        getString(R.string.label_draft)
                },
                {
                        "template",
                        getString(R.string.label_template)
                }
        };

        // ペイジャ＆アダプタ取得
        pagerAdapter = new DraftPagerAdapter(getSupportFragmentManager());
        // sections is built before the adapter is attached, because getCount and getItem read it.
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        // セクションの遷移（デフォルトは下書きセクション）
        Bundle extras = getIntent().getExtras();
        // Page 0, drafts, is the default. Only the exact value "template" moves to index 1, which
        // matches the order of sections.
        if (null != extras) {
            String draftType = extras.getString("draftType");
            if ("template".equals(draftType)) {
                pager.setCurrentItem(1);
            }
        }

        DebugLog.instance.end();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true still lets the empty menu be shown.
        return true;
    }

    /**
     * ドラフトのフラグメントクラス
     */
    public static class DraftListFragment extends Fragment {
        /** セクションKEY */
        private String sectionKey = null;
        /** セクション下書き */
        private List<Filter> sectionDrafts = null;

        /**
         * Only the layout is inflated here. The list is wired in onActivityCreated, when getView
         * and the host activity are both available.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_draft, container,
                    false);

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Bundle bundle = this.getArguments();
            // The key comes from the arguments that DraftPagerAdapter.getItem set; it decides
            // which drafts loadDrafts keeps.
            sectionKey = bundle.getString("section_key");
            
            // 選択項目の処理
            ListView draftListView = (ListView) getView().findViewById(
                    R.id.draftListView);
            draftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // 選択項目取得
                    Filter draft = (Filter) parent
                            .getItemAtPosition(position);
                    Intent newIntent = new Intent();
                    // 選択したドラフト
                    Bundle bundle = new Bundle();
                    // カテゴリ取得
                    String category = draft.getName();

                    // Only an entry whose name is "template" is passed to saveDraft before it is
                    // returned; a draft is returned as it is.
                    if ("template".equals(category)) {
                        DatabaseHelper.getInstance(getActivity()).saveDraft(getActivity(), draft);
                    }

                    // Draft data is stored in Filter fields: getSinceId holds the reply status id,
                    // getTarget the reply screen name, getQuery the text and getValue the photo
                    // path.
                    bundle.putString("draftKey", draft.getKey());
                    bundle.putString("category", category);
                    bundle.putLong("inReplyToStatusId", draft.getSinceId());
                    bundle.putString("inReplyToScreenName", draft.getTarget());
                    bundle.putString("text", draft.getQuery());
                    bundle.putString("photoPath", draft.getValue());
                    // 結果にバインド
                    newIntent.putExtras(bundle);

                    // The result is set on the host activity, which then closes, so the tap ends
                    // the whole screen and not just this page.
                    getActivity().setResult(RESULT_OK, newIntent);
                    getActivity().finish();
                }

            });
            // The long-press menu built in onCreateContextMenu is attached to this list.
            registerForContextMenu(draftListView);

            draftListView.requestFocus();

            loadDrafts();
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            // Item id 1 is the id that onContextItemSelected handles as delete.
            menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.label_delete));
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // Both pages' fragments are attached, and a context-item event can reach each of them.
            // Only the visible page acts on it; the other returns false so that the event passes
            // on.
            if (!getUserVisibleHint()) {
                return false; // 処理なし＆イベントを消費しない
            }

            ListView draftListView = (ListView) getView().findViewById(
                    R.id.draftListView);
            // info.position is the long-pressed row, looked up in this page's list.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            switch (item.getItemId()) {
                case 1: {
                    final Filter draft = (Filter) draftListView
                            .getItemAtPosition(info.position);
                    DialogUtils.showConfirm(getActivity(), getString(R.string.dialog_confirm_delete),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button deletes; any other choice just
                                    // closes the dialog.
                                    dialog.dismiss();
                                    if (DialogInterface.BUTTON_POSITIVE != which) {
                                        return;
                                    }

                                    deleteDraft(draft);
                                    // The page is rebuilt from the map after the removal, so the
                                    // deleted row disappears.
                                    loadDrafts();
                                }
                            });
                    return true;
                }
            }

            // Any menu id other than 1 reports not implemented, and the event is still consumed.
            DialogUtils.showNotImplemented(getActivity());
            return true;
        }

        /**
         * 下書きをロード
         */
        private void loadDrafts() {

            // A new list is built on each load. A draft belongs to a page when its key contains
            // the section key as a substring, so a key containing both "draft" and "template"
            // would appear on both pages.
            sectionDrafts = new ArrayList<Filter>();
            
            for (Filter draft : ((DraftActivity) getActivity()).getDrafts()
                    .values()) {
                // キーにセクションキーが含まれていれば追加
                if (draft.getKey().contains(sectionKey)) {
                    sectionDrafts.add(draft);
                }
            }

            // アダプタにセットして表示
            ListView draftListView = (ListView) getView().findViewById(
                    R.id.draftListView);
            // StatusAdapter needs the account. If getting it fails, an error dialog is shown and
            // the list keeps its previous adapter.
            UserInfo account;
            try {
                account = AccountHelper.getAccount(getActivity());
            } catch (Exception e) {
                TweetHelper.showErrorDialog(getActivity(), e, null);
                e.printStackTrace();
                return;
            }
            // Drafts are shown with the timeline row layout through StatusAdapter.
            draftListView.setAdapter(new StatusAdapter(getActivity(), account,
                    R.layout.rowset_timeline, sectionDrafts));
        }

        /**
         * 下書きを削除
         * @param draft
         */
        public void deleteDraft(Filter draft) {
            // データベースから削除して、状態からも削除
            DatabaseHelper.getInstance(getActivity()).deleteDraft(draft.getKey());
            ((DraftActivity) getActivity()).getDrafts().remove(draft.getKey());
        }
    }

    /**
     * ドラフトのアダプタクラス
     */
    public class DraftPagerAdapter extends FragmentPagerAdapter {
        /**
         * The fragment manager passed in is the activity's support manager, so the page fragments
         * belong to the activity.
         */
        public DraftPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for a position,
            // so each page gets its arguments once.
            Fragment fragment = new DraftListFragment();
            Bundle args = new Bundle();
            // Position runs from 0 to sections.length - 1, the count that getCount() returns. Index 0 is
            // the key and index 1 is the title.
            args.putString("section_key", DraftActivity.this.sections[position][0]);
            args.putString("section_title",
                    DraftActivity.this.sections[position][1]);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return DraftActivity.this.sections.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is the localized label in column 1 of sections.
            return DraftActivity.this.sections[position][1];
        }
    }

}
