/*
 * Manages mute rules in a swipeable pager with one page per kind: retweeters, users, apps and
 * text. onCreate builds a table of kind name and page title, and the pager adapter turns each row
 * into a MuteSettingsFragment whose arguments carry that kind. Each fragment reads and changes
 * mutes only through the activity's getMuteSettings map, writing to the database in the same step.
 * After every add, toggle or delete, the fragment rebuilds its list. The add path looks entries up
 * under the key kind + ":" + query, and each page lists only entries whose key has its own kind
 * prefix.
 */
package net.galnoren.android.tweecha2.activity;

import android.content.Context;
import android.content.DialogInterface;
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
import java.util.List;
import java.util.TreeMap;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.log.DebugLog;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.database2.DatabaseHelper;
import net.galnoren.android.tweecha2.edition.ThemeHelper;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.android.tweecha2.model.Source;
import net.galnoren.text.TextUtils;

public class MuteSettingsActivity extends AppCompatActivity {

    private SectionsPagerAdapter sectionsAdapter;
    private ViewPager pager;

    /**
     * Rows of {kind name, page title}; row order is page order. Null until onCreate fills it, and
     * the adapter reads it for count, titles and fragment arguments.
     */
    private String[][] sectionData = null;

    /**
     * Fragments call this on every read; after each database insert or delete they also put into
     * or remove from the map returned here.
     */
    public TreeMap<String, Source> getMuteSettings() {
        return DatabaseHelper.getInstance(this).getMutes();
    }

    @Override
    public void onResume(){
        // The language is applied on every resume, before the superclass resume runs.
        TweetHelper.applyLanguage(this);
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initActivity runs before super.onCreate, and setupActivity after it; the pager lookup
        // below depends on the layout passed to setupActivity.
        DebugLog.PerformanceLog.begin(true);
        TweetHelper.initActivity(this);
        super.onCreate(savedInstanceState);
        TweetHelper.setupActivity(this,R.layout.activity_mute_settings,R.string.title_activity_mute_settings);

        // Built after super.onCreate because getString needs the context, and before the adapter
        // is created because getCount reads its length.
        sectionData = new String[][]{
                {Source.Kind.retwees.name(), getString(R.string.twitter_who_retweeted)},
                {Source.Kind.user.name(), getString(R.string.label_user)},
                {Source.Kind.app.name(), getString(R.string.label_app)},
                {Source.Kind.text.name(), getString(R.string.label_text)},
        };

        sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(sectionsAdapter);
        // Index 1 is the user row of sectionData, so the pager opens on the user page.
        pager.setCurrentItem(1);
        DebugLog.PerformanceLog.end();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is empty.
        return true;
    }

    /**
     * A non-static inner class, so every call reads the enclosing activity's sectionData.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a MuteSettingsFragment (defined as a static inner class below).

            MuteSettingsFragment fragment = new MuteSettingsFragment();
            Bundle args = new Bundle();
            // The fragment reads only section_key (in onActivityCreated); section_title is passed
            // but not read there.
            args.putString("section_key", sectionData[position][0]);
            args.putString("section_title", sectionData[position][1]);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return sectionData.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return sectionData[position][1];
        }
    }

    public static class MuteSettingsFragment extends Fragment {

        /**
         * Rebuilt from the activity's map on each refreshList; sectionKey comes from the arguments
         * and selects which entries this page shows.
         */
        private List<Source> muteSettings = null;
        private String sectionKey = null;

        public MuteSettingsFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_mute_settings, container, false);
            ThemeHelper.applyThemeToViewIds(getActivity(), true, true, true, view, new int[]{
            });
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Assumes arguments set by SectionsPagerAdapter.getItem; a fragment created without
            // them has no bundle to read.
            sectionKey = getArguments().getString("section_key");

            //- - - - - - - - - - - - - - - - - - - - - -
            // Add Mute
            final View root = getView();
            Button addButton = (Button) root.findViewById(R.id.addButton);
            addButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EditText queryCtrl = (EditText) root.findViewById(R.id.muteEditText);
                            String queryText = queryCtrl.getText().toString();
                            // Three guards each return early and leave the typed text in place:
                            // empty input, an existing entry, or a failed mute-limit check. For
                            // example, typing foo on the user page looks up "user:foo".
                            if (TextUtils.isEmpty(queryText)) {
                                return;
                            }
                            if (((MuteSettingsActivity) getActivity()).getMuteSettings().get(sectionKey + ":" + queryText) != null) {
                                return;
                            }
                            if (!TweetHelper.checkMuteLimit(getActivity())) {
                                return;
                            }
                            // The field is cleared only after every guard has passed.
                            queryCtrl.setText("");
                            Source mute = addMuteSetting(queryText, true);

                            // Passing the new entry makes refreshList scroll the list to it.
                            refreshList(mute);
                        }
                    }
            );

            //- - - - - - - - - - - - - - - - - - -
            // リストをつくる
            ListView listView = (ListView) getView().findViewById(R.id.muteSettingListView);

            //- - - - - - - - - - - - - - - - - - - - - -
            // クリックしたら選択状態を変える
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // A click toggles the entry: a new Source with the same query and the opposite
                    // selected flag goes through the same insert and map put used for adding. The
                    // list rebuilt afterwards holds that new object.
                    Source muteSetting = (Source) adapterView.getItemAtPosition(position);
                    Source mute = addMuteSetting(muteSetting.getQuery(), !muteSetting.getSelected());
                    refreshList(mute);
                }
            });

            //- - - - - - - - - - - - - - - - - - - - - -
            // 長押ししたらCONTEXT＿MENUを出す
            registerForContextMenu(listView);

            //- - - - - - - - - - - - - - - - - - - - - -
            // 焦点を合わせる
            listView.requestFocus();

            //- - - - - - - - - - - - - - - - - - -
            // 一覧表示
            refreshList(null);
        }

        /**
         * Menu item id checked in onContextItemSelected.
         */
        private static final int ID_DELETE = 1;

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            menu.add(0, ID_DELETE, 0, getString(R.string.label_delete));
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // Context-menu selections are offered to each fragment until one returns true, so a
            // page the user cannot see returns false and leaves the event to the visible page.
            if (!getUserVisibleHint()) return false;

            final ListView listView = (ListView) getView().findViewById(R.id.muteSettingListView);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            switch (item.getItemId()) {
                case ID_DELETE:
                    // The row comes from the long-pressed position. It is captured as final so the
                    // dialog callback deletes that row.
                    final Source muteSetting = (Source) listView.getItemAtPosition(info.position);
                    DialogUtils.showConfirm(getActivity(), getString(R.string.dialog_confirm_delete),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is dismissed for any button; only the positive
                                    // button deletes and reloads the list.
                                    dialog.dismiss();
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        removeMuteSetting(muteSetting);
                                        refreshList(null);
                                    }
                                }
                            });

                    break;
                default:
                    DialogUtils.showNotImplemented(getActivity());
                    break;
            }
            // Returns true for every item once the page is visible, which ends dispatch to other
            // fragments.
            return true;
        }

        /**
         * Filters the activity's map down to this section, sets a new adapter, and, when mute is
         * non-null, scrolls to it.
         */
        private void refreshList(Source mute) {
            muteSettings = new ArrayList<>();

            //- - - - - - - - - - - - -
            // 読み込み
            TreeMap<String, Source> mutes = ((MuteSettingsActivity) getActivity()).getMuteSettings();
            for (Source entryMute : mutes.values()) {
                // Entries are kept when their key starts with this page's section key and a colon.
                // Their order follows the TreeMap's key order.
                if (entryMute.getKey().startsWith(sectionKey + ":")) {
                    muteSettings.add(entryMute);
                }
            }
            //- - - - - - - - - - - - -
            // 表示
            ListView listView = (ListView) getView().findViewById(R.id.muteSettingListView);
            // A new adapter replaces the old one on each call, so the scroll position is reset
            // unless the selection below sets it again.
            listView.setAdapter(new MuteSettingAdapter(getActivity(), R.layout.row_mute_setting, muteSettings));

            //- - - - - - - - - - - - -
            // スクロールする
            if (mute != null){
                // indexOf compares with equals; when the entry is absent it returns -1 and no
                // scrolling happens.
                int position = muteSettings.indexOf(mute);
                if (position >= 0)
                    listView.setSelection(position);
            }


        }

        /**
         * Used both for new entries and for toggles. It writes to the database first, then stores
         * the entry in the activity's map under its own key, and returns it so the caller can
         * scroll to it.
         */
        public Source addMuteSetting(String query, Boolean selected) {

            Source muteSetting = new Source(sectionKey, query, selected);
            DatabaseHelper.getInstance(getActivity()).insertMute(muteSetting);
            ((MuteSettingsActivity) getActivity()).getMuteSettings().put(muteSetting.getKey(), muteSetting);
            return muteSetting;
        }

        /**
         * Deletes by key from both the database and the activity's map, so the next refreshList no
         * longer lists it.
         */
        public void removeMuteSetting(Source muteSetting) {
            DatabaseHelper.getInstance(getActivity()).deleteMute(muteSetting.getKey());
            ((MuteSettingsActivity) getActivity()).getMuteSettings().remove(muteSetting.getKey());
        }

    }

    /**
     * Renders each row as a checkbox showing the selected flag and a text view showing the query;
     * checking happens through the list's item-click toggle.
     */
    public static class MuteSettingAdapter extends ArrayAdapter<Source> {
        private LayoutInflater inflater;
        private int layoutResourceId;
        private List<Source> entries;

        public MuteSettingAdapter(Context context, int layoutResId, List<Source> entries) {
            super(context, layoutResId, entries);
            this.layoutResourceId = layoutResId;
            this.entries = entries;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every position; both widgets are filled from the entry at
            // that position.
            View view = inflater.inflate(layoutResourceId, null);

            CheckBox enableCheckBox = (CheckBox) view.findViewById(R.id.enableCheckBox);
            TextView muteSettingTextView = (TextView) view.findViewById(R.id.muteSettingTextView);

            enableCheckBox.setChecked(entries.get(position).getSelected());
            muteSettingTextView.setText(entries.get(position).getQuery());
            return view;
        }
    }
}
