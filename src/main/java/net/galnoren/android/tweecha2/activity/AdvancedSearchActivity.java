/*
 * Builds a Twitter search query from a keyword box, a language spinner, a retweet-mode spinner and
 * five filter check boxes, then returns it to the caller. onCreate creates SearchViews, which
 * looks up every widget once. initViews wires the two buttons and fills the keyword from the
 * "keyword" extra. Pressing search runs submitSearch, which collects the query parts in a fixed
 * order, joins them with spaces and returns the text in the "keyword" extra with RESULT_OK. Cancel
 * finishes without setting a result.
 */
package net.galnoren.android.tweecha2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.common.DialogUtils;
import net.galnoren.android.common.ViewUtils;
import net.galnoren.android.tweecha.lite.R;
import net.galnoren.android.tweecha2.edition.SearchOptions.RetweetMode;
import net.galnoren.android.tweecha2.edition.TweetHelper;
import net.galnoren.twitter.SearchOperators;
import net.galnoren.util.StringUtils;

/**
 * 拡張検索画面
 */
public class AdvancedSearchActivity extends AppCompatActivity implements
        View.OnClickListener {

    /**
     * View群
     */
    public SearchViews views = null;

    @Override
    public void onResume() {
        TweetHelper.applyLanguage(this);
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TweetHelper.initActivity(this);
        super.onCreate(savedInstanceState);
        TweetHelper.setupActivity(this, R.layout.activity_advanced_search,
                R.string.title_activity_advanced_search);

        // SearchViews must be created after setupActivity, which receives the layout, because its
        // constructor looks up the widgets with findViewById.
        views = new SearchViews();

        // View群の初期化
        initViews();
    }

    /**
     * View群の初期化
     */
    public void initViews() {

        // リスナセットアップ
        views.searchButton.setOnClickListener(this);
        // Both buttons go to this activity's onClick.
        views.cancelButton.setOnClickListener(this);

        // キーワード（エディットボックス）セット
        String keyword = getIntent().getStringExtra("keyword");
        // The "keyword" extra must be present, since its length is read next. The whole text is
        // selected, so typing replaces it.
        views.keywordEdit.setText(keyword);
        views.keywordEdit.setSelection(0, keyword.length());

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Clicks are matched against the buttons' own ids, held in views.
        if (id == views.searchButton.getId()) {
            // 検索ボタン押下時の処理
            submitSearch();

        } else if (id == views.cancelButton.getId()) {

            finish(); // 画面を閉じる

        } else {
            DialogUtils.showNotImplemented(this);
        }

    }

    /**
     * 検索を実行します
     */
    public void submitSearch() {

        // The order of parts is keyword, language, retweet filter, images, links, question,
        // positive, negative. For example, "cats" with language "ja", retweets included and images
        // checked gives "cats lang:ja", then the include-retweets query, then the images symbol,
        // separated by spaces.
        List<String> buf = new ArrayList<String>();

        // ヘルパから取得
        String writtenIn = ViewUtils.getSpinnerText(this,
                views.writtenInSpinner,
                R.array.written_in_value);

        // ヘルパから取得
        RetweetMode retweetMode = RetweetMode.fromSpinner(this,
                views.retweetsSpinner);

        // テキスト
        String word = views.keywordEdit.getText().toString();
        // The keyword goes through StringUtils.append rather than a plain add.
        StringUtils.append(buf, word);

        // 言語
        if (StringUtils.isNotEmpty(writtenIn)) {
            // The spinner text comes from the written_in_value array, so a position with an empty
            // value adds no language filter.
            buf.add("lang:" + writtenIn);
        }

        // リツイートモード
        switch (retweetMode) {
            // Excluding retweets adds no part; only the include mode adds its own searchQuery
            // text.
            case exclude_retweets:
                // なにもしない
                break;
            case include_retweets:
                buf.add(RetweetMode.include_retweets.searchQuery);
                break;
            default:
                // Any RetweetMode without a case here stops the search with an exception instead
                // of building a query without it.
                throw new IllegalStateException("Case not defined: "
                        + retweetMode.toString());
        }

        // 画像
        if (views.imagesCheckBox.isChecked()) {
            buf.add(SearchOperators.SearchOperator.FilterImages.symbol);
        }

        // リンク
        if (views.linksCheckBox.isChecked()) {
            buf.add(SearchOperators.SearchOperator.FilterLinks.symbol);
        }

        // 質問
        if (views.questionCheckBox.isChecked()) {
            buf.add(SearchOperators.SearchOperator.Question.symbol);
        }

        // ポジティブ
        if (views.positiveCheckBox.isChecked()) {
            buf.add(SearchOperators.SearchOperator.Positive.symbol);
        }

        // ネガティブ
        if (views.negativeCheckBox.isChecked()) {
            buf.add(SearchOperators.SearchOperator.Negative.symbol);
        }

        // クエリ作成
        String query = StringUtils.join(buf, " ");

        // result
        Intent intent = new Intent();
        // The result uses the same "keyword" key that the screen was opened with.
        intent.putExtra("keyword", query);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true still lets the empty menu be shown.
        return true;
    }

    /**
     * View群
     * 
     */
    public class SearchViews {
        /** キーワード */
        public final EditText keywordEdit;
        /** 言語スピナー */
        public final Spinner writtenInSpinner;
        /** リツイートスピナー */
        public final Spinner retweetsSpinner;
        /** 画像チェックボックス */
        public final CheckBox imagesCheckBox;
        /** リンクチェックボックス */
        public final CheckBox linksCheckBox;
        /** 質問チェックボックス */
        public final CheckBox questionCheckBox;
        /** ポジティブチェックボックス */
        public final CheckBox positiveCheckBox;
        /** ネガティブチェックボックス */
        public final CheckBox negativeCheckBox;
        /** 検索ボタン */
        public final Button searchButton;
        /** キャンセルボタン */
        public final Button cancelButton;

        /** コンストラクタ */
        public SearchViews() {
            // As an inner class, it calls the enclosing activity's findViewById, so it can only be
            // built after the layout is in place.
            keywordEdit = (EditText) findViewById(R.id.keywordEditText);
            writtenInSpinner = (Spinner) findViewById(R.id.WirittenInSpinner);
            retweetsSpinner = (Spinner) findViewById(R.id.RetweetsSpinner);
            imagesCheckBox = (CheckBox) findViewById(R.id.ContainingImagesCheckBox);
            linksCheckBox = (CheckBox) findViewById(R.id.ContainingLinksCheckBox);
            questionCheckBox = (CheckBox) findViewById(R.id.QuestionCheckBox);
            positiveCheckBox = (CheckBox) findViewById(R.id.PositiveCheckBox);
            negativeCheckBox = (CheckBox) findViewById(R.id.NegativeCheckBox);
            searchButton = (Button) findViewById(R.id.searchButton);
            cancelButton = (Button) findViewById(R.id.cancelButton);
        }

    }

}
