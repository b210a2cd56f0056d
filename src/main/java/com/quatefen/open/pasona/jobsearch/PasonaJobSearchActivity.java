/*
 * Builds a job-search screen where the user collects keyword tags, switches each tag on or off,
 * picks a region, and then opens a browser search built from the active tags. During onCreate,
 * tags come from the logged-in user's working conditions, dependent label and rail line, and then
 * from tags stored in SharedPreferences; later tags come from words typed into the input field.
 * Four lists share the tag state: addedTags holds every tag on screen, activeTags the selected
 * ones, savedTags the ones written back to preferences, and tagRows groups SearchTag views into
 * rows that fit the screen width. Every add or remove ends in relayoutTags, which chains
 * RelativeLayout rules so each tag sits to the right of its row neighbour and below the row above.
 */
package com.quatefen.open.pasona.jobsearch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.base.BaseActivity;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ジョブサーチ画面のActivity
 */
public class PasonaJobSearchActivity extends BaseActivity implements View.OnClickListener {

    // 地域
    private int locationCode;
    /**
     * locationCode goes into the search URL path, and locationName is only shown on the location
     * button; setLocation replaces both together.
     */
    private String locationName;

    // 選択中(活性)の条件タグ
    private ArrayList<String> activeTags;

    // 追加済みの条件タグ
    private ArrayList<String> addedTags;

    // 表示する条件のタグ（行ごと）
    private ArrayList<ArrayList<SearchTag>> tagRows;

    // 保存対象のタグ
    private ArrayList<String> savedTags;

    private JButton addButton;
    private JButton locationButton;
    private JEditText tagInput;
    private RelativeLayout tagLayout;
    private Button searchButton;

    /**
     * Used by the SearchTag constructor, so it must be assigned before any addTag call.
     */
    private LayoutInflater inflater;

    // タグの幅計算のため
    private float density;
    /**
     * A row accepts another tag only while the sum of its tags' getTotalWidth stays at or below
     * this value. For example, a 1080 px screen at density 3 gives 1080 - 60 = 1020.
     */
    private int maxRowWidth;

    /**
     * One preference file is shared by loadSavedTags, saveTags, showTutorialIfNeeded and
     * finishTutorial.
     */
    private final String prefsName = "JOB_SEARCH_PREFS";

    /**
     * ACTIVE and ALL store tag lists joined with single spaces; TUTORIAL is a boolean that is set
     * once the tutorial is finished.
     */
    private final String activeKey = "ACTIVE";
    private final String allKey = "ALL";
    private final String tutorialKey = "TUTORIAL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ログインしたユーザ情報取得
        QuatefenApplication.getInstance().getLoginState().fetchUserInfo();

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.pasona_jobsearch);

        // View
        tagInput = (JEditText) this.findViewById(R.id.tag_name_input);
        addButton = (JButton) findViewById(R.id.add_button);
        locationButton= (JButton)findViewById(R.id.location_button);
        searchButton= (Button)findViewById(R.id.search_button);
        tagLayout = (RelativeLayout) findViewById(R.id.tag_layout);

        addButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);

        // The inflater, the widget fields and the lists must all exist before restoreSearchTerms
        // and loadSavedTags run, because those methods create tag views.
        inflater = getLayoutInflater();

        // Init
        activeTags = new ArrayList<>();
        addedTags = new ArrayList<>();
        tagRows = new ArrayList<>();
        savedTags = new ArrayList<>();

        // 値の設定系は必ず存在するのでそのままゲット
        density = getResources().getDisplayMetrics().density;
        // density and maxRowWidth are also needed before any tag is added, since getTotalWidth and
        // the row packing read them.
        maxRowWidth = getResources().getDisplayMetrics().widthPixels - (int) (20 * density);

        // 地域設定（デフォルトは東京）
        locationCode = JsonUtils.parseIntOrNull(getResources().getString(R.string.PASONA_jobsearch_loc_menu_tokyo_code));
        locationName = getResources().getString(R.string.PASONA_jobsearch_loc_menu_tokyo);

        // View表示
        locationButton.setText(locationName);

        // ユーザ情報から取得した値の処理
        restoreSearchTerms();

        //　SharedPreferencesから読み込む
        loadSavedTags();

        // チュートリアルを出す
        showTutorialIfNeeded();
    }

    // 条件設定をリストアします
    private void restoreSearchTerms() {

        // 条件のリストアを行います
        String[] conditions = QuatefenApplication.getInstance().getLoginState().getWorkingConditions();

        // When conditions is null, only the dependent label and the rail line are tried; addTag
        // drops null or empty values, so a missing value adds no tag.
        if (conditions != null) {

            // The two arrays are parallel. A condition found in the terms array is replaced by the
            // entry at the same index in the tags array, and any other condition becomes a tag as
            // it is. Restored tags start inactive and are not put in savedTags.
            List<String> jobs = Arrays.asList(getResources().getStringArray(R.array.pasona_jobsearch_terms));
            List<String> jobTags = Arrays.asList(getResources().getStringArray(R.array.pasona_jobsearch_tags));

            for (String t : conditions) {
                int index = jobs.indexOf(t);
                if (index == -1) {
                    // そのままタグ化
                    addTag(t, false);
                } else {
                    // jobs -> jobTags
                    addTag(jobTags.get(index), false);
                }
            }
        }

        // 扶養
        addTag(QuatefenApplication.getInstance().getLoginState().getDependentLabel(), false);

        // 沿線
        addTag(QuatefenApplication.getInstance().getLoginState().getRailLine(), false);

    }

    // SharedPreferencesから作成された保存タグの読み込み
    private void loadSavedTags() {
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);

        // All Saved Tags
        String allJoin = prefs.getString(allKey, "");
        // An empty stored value splits into one empty string, and consecutive spaces also yield
        // empty elements; the check below skips both.
        final List<String> all = Arrays.asList(allJoin.split(" "));

        // Active Tags
        String activeJoin = prefs.getString(activeKey, "");
        final List<String> active = Arrays.asList(activeJoin.split(" "));

        // Load
        for (String s : all) {
            if (!s.equals("")) {
                // Example: ALL = "A B" and ACTIVE = "B" adds A inactive and B active. If A was
                // already restored from user info, addTag only updates its state.
                if (active.contains(s)) {
                    addTag(s, true);
                } else {
                    addTag(s, false);
                }

                // addTag with active=true already adds to savedTags, so this check is what records
                // saved tags that load as inactive, without creating duplicates.
                if (!savedTags.contains(s)) {
                    savedTags.add(s);
                }
            }
        }
    }

    // 検索用URLの生成
    private String buildSearchUrl() {
        // Each active tag is percent-encoded separately and the results are joined with '+', so a
        // tag's own characters cannot split it into separate keywords. For example, "C++" and
        // "remote" become "C%2B%2B+remote". With no active tags the keywords parameter is empty.
        // Keyword order follows the order of activation.
        List<String> encodedTags = new ArrayList<>();
        for (String t : activeTags) {
            encodedTags.add(Uri.encode(t));
        }
        // The region code is placed in the path, so a region chosen in the dialog only takes
        // effect through setLocation.
        String url = "https://www.jobsite.example/jobsearch/" + locationCode + "/list?keywords=" + TextUtils.join("+", encodedTags);

        return url;
    }

    // 検索ボタンクリック時の画面遷移
    private void launchSearch() {
        String url = buildSearchUrl();

        // Webブラウザで開きます
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An ACTION_VIEW intent with an https URI lets the system choose a browser to handle it.
        intent.setData(Uri.parse(url));

        startActivity(intent);
    }

    // タグを保存します
    private void saveTags() {
        // SharedPreferencesに保存
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The values are joined with single spaces so that the split(" ") calls in loadSavedTags
        // read them back. apply writes asynchronously. This runs after every add, toggle and
        // delete in onClick.
        editor.putString(allKey, TextUtils.join(" ", savedTags));
        editor.putString(activeKey, TextUtils.join(" ", activeTags));
        editor.apply();
    }

    // チュートリアルの表示
    private void showTutorialIfNeeded() {
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);

        // Because the default is false, the tutorial appears on every launch until finishTutorial
        // stores true.
        if (!prefs.getBoolean(tutorialKey, false)) {
            showTutorial();
        }
    }

    // Step1
    private void showTutorial() {
        // チュートリアル開始中はキーボードをフォーカスさせない
        tagInput.setFocusable(false);
        // The tutorial layout is attached on top of the activity content, and its tutorial0 view
        // is clicked to move to the next step.
        getLayoutInflater().inflate(R.layout.pasona_jobsearch_tutorial, (ViewGroup) findViewById(android.R.id.content), true);

        // step0 Viewをクリックするだけ
        findViewById(R.id.tutorial0).setOnClickListener(this);
    }

    // Step2
    private void showTutorialStep2() {
        // Step two hides tutorial0, shows tutorial1 and routes its click to finishTutorial through
        // onClick.
        findViewById(R.id.tutorial0).setVisibility(View.GONE);
        findViewById(R.id.tutorial1).setVisibility(View.VISIBLE);
        findViewById(R.id.tutorial1).setOnClickListener(this);

    }

    // チュートリアルの終了と設定の保存
    private void finishTutorial() {
        // チュートリアルを消す
        ((ViewGroup) findViewById(android.R.id.content)).removeView((View) findViewById(R.id.tutorial1).getParent());

        // sharedPreferenceに保存
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        // This flag is stored only after the view holding tutorial1 has been removed from the
        // content view, so the tutorial ends only when both steps have been tapped through.
        e.putBoolean(tutorialKey, true);
        e.apply();

        // キーボードフォーカスを戻す
        tagInput.setFocusableInTouchMode(true);
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case.
        int id = v == null ? -1 : v.getId();
        switch (id) {

            // step0, 1ではViewをクリックするだけ
            case R.id.tutorial0:
                showTutorialStep2();
                break;
            case R.id.tutorial1:
                finishTutorial();
                break;


            // 入力テキストの解析
            case R.id.add_button:
                // Full-width spaces are turned into ASCII spaces before splitting. For example,
                // "sales  remote" splits into "sales", "" and "remote", the empty piece is
                // skipped, and each word becomes an active tag. The field is cleared only when it
                // had text, but saveTags runs either way.
                String input = tagInput.getText().toString();
                if (!TextUtils.isEmpty(input)) {
                    String[] words = input
                            .replaceAll("　", " ")
                            .split(" ");
                    for (String w : words) {
                        if (!w.equals("") && !w.equals(" ")) {
                            addTag(w, true);
                        }
                    }
                    tagInput.setText("");
                }
                saveTags();
                break;

            // タグのトグル
            case com.salesforce.androidsdk.R.id.title:
                // Each tag's title TextView is wired to this listener in SearchTag, and toggleTag
                // climbs two parents to reach the tag's root view.
                toggleTag(v);
                saveTags();
                break;

            // タグの削除
            case R.id.delete:
                // The delete button's grandparent is the tag root view, whose view tag holds the
                // tag text set in SearchTag.
                View tagItem = (View) v.getParent().getParent();
                String s = (String) tagItem.getTag();
                removeTag(s);
                saveTags();
                break;

            case R.id.search_button:
                // An analytics event is logged before the browser is opened.
                FlurryManager.getInstance().sendLogEvent("button_job_search");
                launchSearch();
                break;

            case R.id.location_button:
                // The dialog receives the current code so it can check the matching row; it
                // reports the user's choice back through setLocation.
                ActivityUtils.showDialog(this,
                        PasonaJobSearchLocationFragment.newInstance(this, this.locationCode));
                break;
        }
    }

    // 条件の選択・選択解除
    private void toggleTag(View v) {
        // The decision rests on activeTags rather than on the view's look, so the list and the
        // background stay in step.
        View root = (View) v.getParent().getParent();
        String key = (String) root.getTag();
        if (activeTags.contains(key)) {
            // Uncheck
            deselectTag(root);
        } else {
            selectTag(root);
        }
    }

    // 行に並んだタグの合計幅
    private int totalWidth(List<SearchTag> l) {
        // Returns the width a row would use, or zero for an empty row.
        int r = 0;
        for (SearchTag s : l) {
            r += s.getTotalWidth();
        }
        return r;
    }

    // 条件の選択
    private void selectTag(View root) {
        String key = (String) root.getTag();

        // The guard keeps activeTags free of duplicates, and the background is switched whether or
        // not the list changed.
        if (!activeTags.contains(key)) {
            activeTags.add(key);
        }

        View container = root.findViewById(R.id.background);
        container.setBackgroundResource(R.drawable.jobsearch_tag_shape_active);
    }

    // 条件の選択解除
    private void deselectTag(View root) {
        String key = (String) root.getTag();
        // remove(Object) drops the first matching entry, and the guard above keeps at most one.
        if (activeTags.contains(key)) {
            activeTags.remove(key);
        }

        View container = root.findViewById(R.id.background);
        container.setBackgroundResource(R.drawable.jobsearch_tag_shape_inactive);
    }

    // 条件の削除
    private void removeTag(String key) {
        // Tags are not repacked after a removal: the remaining tags keep their rows, and only an
        // emptied row disappears.
        ArrayList<SearchTag> emptyLine = null;
        SearchTag delete = null;

        for (ArrayList<SearchTag> line : tagRows) {
            for (SearchTag item : line) {
                if (item.text.equals(key)) {
                    // Remove
                    tagLayout.removeView(item.view);
                    delete = item;
                    break;
                }
            }

            if (delete != null) {
                // Remove entry
                line.remove(delete);
                if (line.isEmpty()) {
                    emptyLine = line;
                }
            }
        }

        // 空行の削除
        if (emptyLine != null) {
            // An empty row must not stay, because relayoutTags reads the first tag of the row
            // above.
            tagRows.remove(emptyLine);
        }

        if (activeTags.contains(key)) {
            activeTags.remove(key);
        }

        // 追加タグも削除
        if (addedTags.contains(key)) {
            addedTags.remove(key);
        }

        // 保持タグも削除
        if (savedTags.contains(key)) {
            savedTags.remove(key);
        }

        // Relayout
        relayoutTags();
    }

    /**
     * A linear search over all rows that returns the first tag with matching text, or null.
     */
    private SearchTag findTagItem(String tagName) {
        for (ArrayList<SearchTag> line : tagRows) {
            for (SearchTag item : line) {
                if (item.text.contentEquals(tagName)) {
                    return item;
                }
            }
        }
        return null;
    }

    // 条件タグの並び替えアルゴリズム
    private void addTag(String tagName, boolean active) {

        // Check
        if (tagName == null || tagName.equals(" ") || tagName.equals("")) {
            // null, empty and single-space names are ignored.
            return;
        }

        // If the tag is already active, any call is ignored, even one with active=false, so an
        // inactive restore or load cannot switch off a tag the user selected.
        if (addedTags.contains(tagName)) {
            // すでに追加されている場合はステータス更新だけ
            if (activeTags.contains(tagName)) {
                // 選択されていての追加は無視する
                return;
            }

            if (active) {
                selectTag(findTagItem(tagName).view);

                // 保存リストにも追加
                if (!savedTags.contains(tagName)) {
                    savedTags.add(tagName);
                }
            } else {
                deselectTag(findTagItem(tagName).view);
            }
            return;
        }

        // Constructing a SearchTag inflates the tag view and attaches it to tagLayout straight
        // away.
        SearchTag newSearchTag = new SearchTag(tagName);
        addedTags.add(tagName);

        if (active) {
            activeTags.add(tagName);
            selectTag(newSearchTag.view);

            // 保存リストにも追加
            if (!savedTags.contains(tagName)) {
                savedTags.add(tagName);
            }
        }

        // 自分を入れられる行があるか検索
        boolean found = false;

        // First fit: rows are scanned from the top, so a short tag added later can fill space in
        // an earlier row. For example, with maxRowWidth 1020 and density 3, a 60 px text gives
        // 213; a row already at 900 would reach 1113, so the next row is tried. A tag wider than
        // maxRowWidth always gets a new row.
        for (List<SearchTag> line : tagRows) {
            if (totalWidth(line) + newSearchTag.getTotalWidth() <= maxRowWidth) {
                line.add(newSearchTag);
                found = true;
                break;
            }
        }

        if (!found) {
            // なければ行をつくる

            ArrayList<SearchTag> newRow = new ArrayList<>();
            newRow.add(newSearchTag);
            tagRows.add(newRow);
        }

        // Relayout
        relayoutTags();
    }

    // ViewとLayoutParamsの生成
    private class SearchTag {
        /**
         * width is the measured text width in pixels only; getTotalWidth adds the fixed allowance.
         */
        int width;
        String text;
        View view;
        RelativeLayout.LayoutParams layoutParams;
        /**
         * A generated ID lets other tags anchor to this view with RIGHT_OF and BELOW.
         */
        int viewId;

        SearchTag(String s) {
            text = s;

            view = inflater.inflate(R.layout.pasona_jobsearch_tag, null, false);

            // 値を設定
            TextView textView = (TextView) view.findViewById(com.salesforce.androidsdk.R.id.title);
            textView.setText(s);
            textView.setOnClickListener(PasonaJobSearchActivity.this);

            ImageButton deleteButton = (ImageButton) view.findViewById(R.id.delete);
            Drawable d = getResources().getDrawable(R.drawable.ic_searchtag_close);
            deleteButton.setImageDrawable(d);
            deleteButton.setOnClickListener(PasonaJobSearchActivity.this);

            // 背景
            View container = view.findViewById(R.id.background);
            container.setBackgroundResource(R.drawable.jobsearch_tag_shape_inactive);

            // タグの値
            view.setTag(text);

            // IDを取得して他のViewのAnchor対象にする
            viewId = View.generateViewId();
            view.setId(viewId);

            tagLayout.addView(view);

            // Kept as a base without rules, which relayoutTags copies afresh on each pass.
            layoutParams = new RelativeLayout.LayoutParams(view.getLayoutParams());

            // width を計算
            Rect bounds = new Rect();

            TextPaint paint = textView.getPaint();
            // Measures the text's bounds with the TextView's own paint, so the measured width
            // matches the font actually drawn.
            paint.getTextBounds(s, 0, s.length(), bounds);

            width = bounds.width();
        }

        // 合計幅
        public int getTotalWidth() {

            // パディングやマージンの幅
            int pad = (int) (51 * density);

            // For example, density 2 gives a pad of 102, so a 60 px text counts as 162.
            return pad + width;
        }

    }

    // ルールに従って再配置
    private void relayoutTags() {

        // Tags in row 0 align to the parent's top, and tags in later rows are placed below the
        // first tag of the previous row. A row's first tag aligns to the parent's left, and each
        // later tag sits right of its left neighbour.
        for (List<SearchTag> line : tagRows) {
            int rowIndex = tagRows.indexOf(line);

            for (SearchTag s : line) {

                int colIndex = line.indexOf(s);

                // 相対座標指定のまま
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(s.layoutParams);

                // 縦方向
                if (rowIndex == 0) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {

                    // 上の行
                    ArrayList<SearchTag> topLine = tagRows.get(rowIndex - 1);

                    // 上の行の先頭のタグ
                    SearchTag topItem = topLine.get(0);

                    params.addRule(RelativeLayout.BELOW, topItem.view.getId());
                }

                // 横方向
                if (colIndex == 0) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                } else {
                    SearchTag leftItem = line.get(colIndex - 1);
                    params.addRule(RelativeLayout.RIGHT_OF, leftItem.view.getId());
                }

                // Setting new params asks tagLayout to lay out again.
                s.view.setLayoutParams(params);
            }
        }
    }

    /**
     * Called by the location dialog; the next search uses the new code, and the button shows the
     * new name.
     */
    public void setLocation(int locationCode, String locationName) {
        this.locationCode = locationCode;
        this.locationName = locationName;
        locationButton.setText(locationName);
    }
}
