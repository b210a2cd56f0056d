/*
 * Lets the user build a set of search tags, shown as chips that wrap across rows, choose which are
 * active, and then start an event search. Tags come from a bundled default array on first run and
 * from two space-joined strings in SharedPreferences, and every add, toggle or delete rewrites
 * both strings through saveTags. Four collections share state: addedTags, activeTags and allTags
 * hold names, while tagRows holds Tag chips in row order, which layoutTags turns into
 * RelativeLayout rules. A one-time tutorial overlay is stepped through by clicks, and the search
 * button initialises the calendar cache and then finishes with RESULT_OK.
 */
package com.quatefen.open.pasona.eventsearch;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.dialog.EventCalendarFragment;
import com.quatefen.open.pasona.calendar.CalendarEventCache;
import com.quatefen.open.pasona.session.PasonaSessionHelper;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the single click listener for the add, search and location buttons, each chip's title
 * and delete views, and both tutorial overlays, and dispatches on view id in onClick.
 */
public class PasonaEventSearchActivity extends BaseActivity implements View.OnClickListener {

    private JEditText tagInput;
    private JButton addButton;
    private JButton locationButton;
    private TextView locationText;
    private Button searchButton;
    private RelativeLayout tagLayout;

    private LayoutInflater inflater;

    private ArrayList<String> addedTags; // 表示中のタグ
    private ArrayList<String> activeTags; // Activeなタグ
    private ArrayList<String> allTags; // すべてのタグ

    /**
     * Chips grouped into visual rows: a new chip goes into the first row with room, and layoutTags
     * anchors each row below the first chip of the row before it.
     */
    private ArrayList<ArrayList<Tag>> tagRows;

    /**
     * Display density, used to turn the 20dp margin and the 51dp chip padding into pixels.
     */
    private float density;
    /**
     * Set in onCreate before any tag is loaded, because addTag compares summed row widths against
     * it.
     */
    private int maxRowWidth;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pasona_eventsearch);

        tagInput = (JEditText)findViewById(R.id.tag_name_input);
        addButton = (JButton) findViewById(R.id.add_button);
        locationButton = (JButton) findViewById(R.id.location_button);
        locationText = (TextView) findViewById(R.id.location_text);
        searchButton = (Button) findViewById(R.id.search_button);
        tagLayout = (RelativeLayout) findViewById(R.id.tag_layout);

        addButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);

        inflater = getLayoutInflater();
        activeTags = new ArrayList<>();
        addedTags = new ArrayList<>();
        tagRows = new ArrayList<>();
        allTags = new ArrayList<>();

        // This file holds DEFAULT_TAG_KEY and the two tag strings COURSE_EVENT_ALL and
        // COURSE_EVENT_ACTIVE.
        prefs = getSharedPreferences("COURSE_EVENT_SEARCH_PREFS", MODE_PRIVATE);

        density = getResources().getDisplayMetrics().density;
        // 20dpを除いたのがmaxRowWidth
        maxRowWidth = getResources().getDisplayMetrics().widthPixels - (int)(20 * density);

        // 検索地域表示
        locationText.setText(CalendarEventCache.getSubscribedCalendarNames());

        // Order matters: density, maxRowWidth and the lists must exist before any chip is built,
        // and the defaults are saved first so loadSavedTags reads them back; for names already
        // shown, addTag only re-applies their state.
        loadDefaultTags();
        loadSavedTags();
        showTutorialIfNeeded();
    }

    /**
     * Runs only while DEFAULT_TAG_KEY is unset. Each default is added inactive and recorded in
     * allTags here, because addTag puts only active tags into allTags; the tags are then saved and
     * the flag is set so later launches skip this.
     */
    private void loadDefaultTags() {
        if (!prefs.getBoolean("DEFAULT_TAG_KEY", false)) {
            for(String defaultTag : Arrays.asList(getResources().getStringArray(R.array.pasona_course_event_search_tags))) {
                addTag(defaultTag, false);
                if (!allTags.contains(defaultTag)) {
                    allTags.add(defaultTag);
                }
            }
            saveTags();
            prefs.edit().putBoolean("DEFAULT_TAG_KEY", true).apply();
        }
    }

    private void loadSavedTags() {
        // Splitting an empty stored string yields one empty element, which the loop skips; stored
        // names hold no spaces because the add button splits its input on spaces.
        List<String> savedActive = Arrays.asList(prefs.getString("COURSE_EVENT_ACTIVE", "").split(" "));
        List<String> savedAll = Arrays.asList(prefs.getString("COURSE_EVENT_ALL", "").split(" "));
        for (String t : savedAll) {
            if (!t.equals("")) {
                if (savedActive.contains(t)) {
                    addTag(t, true);
                }else{
                    addTag(t, false);
                }
                if (!allTags.contains(t)) {
                    allTags.add(t);
                }
            }
        }
    }

    private void scheduleSearch() {
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // Runs at once; the first run shuts the executor down, so no later run follows. The run
        // initialises the cache, sets RESULT_OK and finishes the activity.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                scheduler.shutdown();
                CalendarEventCache.initialize(getApplicationContext());
                setResult(Activity.RESULT_OK);
                finish();
            }
        }, 0, 12, TimeUnit.HOURS);
    }

    /**
     * Writes allTags and activeTags as space-joined strings, which loadSavedTags splits back
     * apart; apply() writes in the background.
     */
    private void saveTags() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("COURSE_EVENT_ALL", TextUtils.join(" ", allTags));
        edit.putString("COURSE_EVENT_ACTIVE", TextUtils.join(" ", activeTags));
        edit.apply();
    }

    private void showTutorialIfNeeded() {
        if(PasonaSessionHelper.getInstance().isEventSearchTutorialEnabled()) {
            showTutorial();
        }
    }

    /**
     * The overlay is inflated straight into the content view, and the tag input stays unfocusable
     * until dismissTutorial restores it.
     */
    private void showTutorial() {
        tagInput.setFocusable(false);
        LayoutInflater layoutInflater = getLayoutInflater();
        layoutInflater.inflate(R.layout.pasona_eventsearch_tutorial,(ViewGroup) findViewById(android.R.id.content), true);
        findViewById(R.id.tutorial0).setOnClickListener(this);
    }

    private void showSecondTutorialStep() {
        findViewById(R.id.tutorial0).setVisibility(View.GONE);
        findViewById(R.id.tutorial1).setVisibility(View.VISIBLE);
        findViewById(R.id.tutorial1).setOnClickListener(this);
    }

    private void dismissTutorial() {
        // Overlayを削除
        ((ViewGroup)findViewById(android.R.id.content)).removeView((View) findViewById(R.id.tutorial1).getParent());
        // Storing false makes isEventSearchTutorialEnabled return false, so showTutorialIfNeeded
        // skips the overlay on later launches.
        PasonaSessionHelper.getInstance().setEventSearchTutorialEnabled(false);
        tagInput.setFocusableInTouchMode(true);
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case.
        int id = ( v == null ) ? -1 : v.getId();
        switch (id) {
            case R.id.add_button:
                String tagsText = tagInput.getText().toString();
                if (!TextUtils.isEmpty(tagsText)) {
                    String space = "\u3000";
                    tagsText = tagsText.replaceAll(space, " ");
                    String[] tags = tagsText.split(" ");
                    for (String tag : tags) {
                        if ( ! tag.equals("") && ! tag.equals(" ") ) {
                            addTag(tag, true);
                        }
                    }
                    tagInput.setText("");
                }
                // Tags are saved even when the input was empty.
                saveTags();
                break;
            // Chip title and delete views sit two levels below the chip root, whose view tag holds
            // the tag name.
            case com.salesforce.androidsdk.R.id.title:
                toggleTag(v);
                saveTags();
                break;
            case R.id.delete:
                removeTag((String)((View) v.getParent().getParent()).getTag());
                saveTags();
                break;
            case R.id.search_button:
                FlurryManager.getInstance().sendLogEvent("button_event_search");
                scheduleSearch();
                break;
            case R.id.location_button:
                EventCalendarFragment fragment = EventCalendarFragment.newInstance(this);
                fragment.setCancelable(false);
                ActivityUtils.showDialog(this, fragment);
                break;
            case R.id.tutorial0:
                showSecondTutorialStep();
                break;
            case R.id.tutorial1:
                dismissTutorial();
                break;
        }
    }

    /**
     * Flips a chip by checking the name against activeTags, which updates both the list and the
     * background drawable.
     */
    private void toggleTag(View v) {
        View parent = (View) v.getParent().getParent();
        String tagName = (String)parent.getTag();
        if (activeTags.contains(tagName)) {
            deactivateTag(parent);
        }else{
            activateTag(parent);
        }
    }

    /**
     * Sum of each chip's text width plus its 51dp padding, which addTag compares with maxRowWidth.
     */
    private int sumTagWidths(ArrayList<Tag> tagList) {
        int sum = 0;
        for (Tag t : tagList) {
            sum += t.getTotalWidth();
        }
        return sum;
    }

    /**
     * A name that is already active is not added twice, and the background is set to active either
     * way.
     */
    private void activateTag(View v) {
        String tagName = (String) v.getTag();
        if (!activeTags.contains(tagName)) {
            activeTags.add(tagName);
        }
        v.findViewById(R.id.background).setBackgroundResource(R.drawable.jobsearch_tag_shape_active);
    }

    private void deactivateTag(View v) {
        String tagName = (String) v.getTag();
        if (activeTags.contains(tagName)) {
            activeTags.remove(tagName);
        }
        v.findViewById(R.id.background).setBackgroundResource(R.drawable.jobsearch_tag_shape_inactive);
    }

    /**
     * Finds the chip by its text, takes it out of its row and out of tagLayout, and drops the row
     * if that left it empty, since layoutTags reads the first chip of each earlier row. It then
     * clears the name from all three lists and re-anchors the rest. Chips are not moved between
     * rows.
     */
    private void removeTag(String t) {
        Tag goner = null;
        ArrayList<Tag> tagRow = null;
        for (ArrayList<Tag> row : tagRows) {
            for (Tag tag : row) {
                if (tag.tagText.equals(t)) {
                    goner = tag;
                    break;
                }
            }
            if (goner != null) {
                row.remove(goner);
                tagLayout.removeView(goner.tagView);
                if (row.isEmpty()) {
                    tagRow = row;
                }
            }
        }
        if (tagRow != null) {
            tagRows.remove(tagRow);
        }

        if (activeTags.contains(t)) {
            activeTags.remove(t);
        }
        if (addedTags.contains(t)) {
            addedTags.remove(t);
        }
        if (allTags.contains(t)) {
            allTags.remove(t);
        }

        layoutTags();
    }

    /**
     * Returns the first chip whose text matches, or null when none does.
     */
    private Tag findTag(String t) {
        for (ArrayList<Tag> row : tagRows) {
            for (Tag tags : row) {
                if (tags.tagText.contentEquals(t)) {
                    return tags;
                }
            }
        }
        return null;
    }

    /**
     * Empty input and a lone space are ignored. A new name gets a chip placed first-fit into the
     * rows; a name already shown only has its state changed.
     */
    private void addTag(String t, boolean active) {
        if (TextUtils.isEmpty(t) || t.equals(" ")) {
            return;
        }

        if (!addedTags.contains(t)) {
            Tag newTag = new Tag(t);
            addedTags.add(t);
            if (active) {
                activeTags.add(t);
                activateTag(newTag.tagView);

                if (!allTags.contains(t)) {
                    allTags.add(t);
                }
            }

            boolean placed = false;

            for(ArrayList<Tag> row : tagRows) {
                int tw = sumTagWidths(row);
                int tnw = newTag.getTotalWidth();
                // With widthPixels 1080 and density 2, maxRowWidth is 1040. A row already at 900px
                // cannot take a 202px chip (900 + 202 = 1102), so the next row is tried, and a new
                // row is made if none fits.
                if (tw + tnw <= maxRowWidth) {
                    row.add(newTag);
                    placed = true;
                    break;
                }
            }
            if (!placed) {
                ArrayList<Tag> newRow = new ArrayList<>();
                newRow.add(newTag);
                tagRows.add(newRow);
            }
            layoutTags();
        }
        else {
            // A name that is already active stays active even when active is false.
            if (activeTags.contains(t)) {
                return;
            }
            if (active) {
                // findTag finds a chip here because addTag and removeTag change addedTags and the
                // chips together.
                activateTag(findTag(t).tagView);
            }else {
                deactivateTag(findTag(t).tagView);
            }
        }
    }

    /**
     * Rebuilds every chip's rules from its position: the first row sits at the top and later rows
     * below the first chip of the row above; the first chip in a row sits at the left and the
     * others to the right of the chip before them. Each chip starts from a fresh copy of its
     * original params, so rules from an earlier position do not carry over.
     */
    private void layoutTags() {
        for (ArrayList<Tag> row : tagRows) {
            int ri = tagRows.indexOf(row);
            for (Tag t : row) {
                int ti = row.indexOf(t);

                RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(t.layoutParams);
                if (ri == 0) {
                    newParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }else{
                    // For example, chip 1 of row 2 gets BELOW row 1's first chip and RIGHT_OF chip
                    // 0 of row 2.
                    newParams.addRule(RelativeLayout.BELOW, tagRows.get(ri - 1).get(0).tagView.getId());
                }
                if (ti == 0) {
                    newParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }else{
                    newParams.addRule(RelativeLayout.RIGHT_OF, row.get(ti - 1).tagView.getId());
                }
                t.tagView.setLayoutParams(newParams);
            }
        }
    }

    /**
     * Re-reads the subscribed calendar names into the label, the same text that onCreate sets.
     */
    public void refreshLocationText() {
        locationText.setText(CalendarEventCache.getSubscribedCalendarNames());
    }

    /**
     * One chip: it inflates the tag layout, wires the title and delete views to the activity's
     * onClick, starts out inactive, and takes a generated id that layoutTags rules can refer to.
     * It is added to tagLayout as soon as it is built.
     */
    private class Tag {
        View tagView;
        int viewId;
        String tagText;
        RelativeLayout.LayoutParams layoutParams;
        int textWidth;

        Tag(String text) {
            this.tagText = text;

            this.tagView = inflater.inflate(R.layout.pasona_jobsearch_tag, null, false);
            TextView t = (TextView) tagView.findViewById(com.salesforce.androidsdk.R.id.title);
            t.setText(text);
            t.setOnClickListener(PasonaEventSearchActivity.this);
            ImageButton b = (ImageButton) tagView.findViewById(R.id.delete);
            b.setImageDrawable(getResources().getDrawable(R.drawable.ic_searchtag_close));
            b.setOnClickListener(PasonaEventSearchActivity.this);

            tagView.findViewById(R.id.background).setBackgroundResource(R.drawable.jobsearch_tag_shape_inactive);
            tagView.setTag(tagText);

            viewId = View.generateViewId();
            tagView.setId(viewId);

            tagLayout.addView(tagView);

            // Copied after addView, once tagLayout has given the view its params; layoutTags
            // copies these again on every relayout.
            layoutParams = new RelativeLayout.LayoutParams(tagView.getLayoutParams());

            Rect bounds = new Rect();
            Paint textPaint = t.getPaint();
            // Measures the rendered text width with the title view's own paint.
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            textWidth = bounds.width();
        }

        public int getTotalWidth() {
            // For example, density 2 gives 102px of padding, so a 100px text makes a 202px chip.
            int padding = (int)(51 * density);
            return textWidth + padding;
        }
    }
}
