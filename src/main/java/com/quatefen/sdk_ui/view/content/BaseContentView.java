/*
 * Base for one content item in a layout: a FrameLayout that builds a single child from its
 * subclass and keeps an original value, a read-only flag and a cached enabled state across
 * instance-state saves. Subclass factories set those fields and call createView once. The static
 * addContentView then places the item into a LinearLayout and calls updateContent, which binds the
 * item or shows an error text. Weighted items share horizontal wrapper rows until their image
 * ratios pass 100, and items are inserted before the last child when a trailing item is found.
 * Static finders walk nested groups by id or type, and removeContentView undoes placement,
 * dropping emptied rows.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.view.LinkTextView;

/**
 * BaseContentView
 */
public abstract class BaseContentView extends FrameLayout implements IViewInstanceState {
    /**
     * コンテンツタイプ
     * @return コンテンツタイプを定数で返します。
     */
    protected abstract String getContentType();

    /**
     * Called by createView only when isContentEnabled is true; returning null makes createView
     * fall back to the tagged padded text view that updateContent writes ERROR into.
     */
    protected abstract View createContentView();

    /**
     * Called by updateContent, after addContentView has placed the item, and only when the content
     * is enabled; fills the view that createContentView built.
     */
    protected abstract void onBind();

    /**
     * Reached through isContentEnabled, which stores the answer, so it runs at most once per
     * instance and not at all after a restore; the result decides both whether createContentView
     * runs and whether onBind runs.
     */
    protected abstract boolean computeEnabled();

    /**
     * When the item found by findFirstContentView answers true, addContentView inserts later items
     * at childCount - 1, so the parent's current last child stays at the end.
     */
    protected abstract boolean isTrailing();

    /**
     * Weighted items get zero width with weight 1 and are grouped into horizontal wrapper rows by
     * addContentView; hasEditableContent looks for them, and weighted subclasses must override
     * getImageRatio.
     */
    protected abstract boolean isWeighted();

    // デザインリソース
    private final ThemeSource design;
    // 単位変換
    private final DimensionConverter units;
    // クリックリスナー
    private OnContentClickListener clickListener = null;
    // オリジナル値
    private String originalValue = null;
    // 表示モード（編集/参照）
    private boolean readOnly = true;
    // 項目入力可否
    private Boolean enabledCache = null;

    /**
     * Each constructor builds the converter from this context's display metrics and keeps whatever
     * theme source the ThemeManager singleton holds at construction time.
     */
    public BaseContentView(Context context) {
        super(context);
        units = new DimensionConverter(context.getResources().getDisplayMetrics());
        design = ThemeManager.getInstance().getThemeSource();
    }

    public BaseContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        units = new DimensionConverter(context.getResources().getDisplayMetrics());
        design = ThemeManager.getInstance().getThemeSource();
    }

    public BaseContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        units = new DimensionConverter(context.getResources().getDisplayMetrics());
        design = ThemeManager.getInstance().getThemeSource();
    }

    protected ThemeSource getDesign() {
        return design;
    }

    protected ThemeColors getColorUtil() {
        return design.getPaletteHolder();
    }

    protected CalendarColorSet getColorSet() {
        return design.getColorSet();
    }

    protected DimensionConverter getUnits() {
        return units;
    }

    protected boolean isReadOnly() {
        return readOnly;
    }

    protected void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * オリジナル値を設定します。
     * @param value オリジナル値
     */
    protected void setOriginalValue(String value) {
        this.originalValue = value;
    }

    /**
     * オリジナル値を取得します。
     * @return オリジナル値
     */
    public String getOriginalValue() {
        return this.originalValue;
    }

    /**
     * Share of a wrapper row that addContentView sums against a cap of 100. Non-weighted items
     * count 0, and the base throws for weighted items, so a weighted subclass must supply its own
     * value.
     */
    protected int getImageRatio() {
        if (isWeighted()) {
            throw new UnsupportedOperationException("Unimplemented getImageRatio for image content.");
        }
        return 0;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the framework state so that a restore brings back the original value, the
        // read-only flag and the cached enabled state without calling computeEnabled again.
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.originalValue = originalValue;
        savedState.readOnly = readOnly;
        savedState.enabled = enabledCache;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State of any other class is passed straight to the superclass and leaves these fields as
        // they are.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        originalValue = savedState.originalValue;
        readOnly = savedState.readOnly;
        enabledCache = savedState.enabled;
    }

    public boolean isContentEnabled() {
        // The first call computes and stores the result; later calls and restored instances reuse
        // it, so a later change in what computeEnabled would return is not seen.
        if (enabledCache != null) {
            return enabledCache;
        }
        enabledCache = computeEnabled();
        return enabledCache;
    }

    @Override
    public boolean isEnabled() {
        // Answers from the cached content state, so isEnabled follows computeEnabled rather than
        // the flag that setEnabled changes.
        return isContentEnabled();
    }

    protected void createView() {
        // createView must run exactly once on an empty view; a second call, or a call after
        // children were added, throws.
        if (getChildCount() > 0) {
            throw new IllegalStateException(String.format("View have been created already. (%s)", this.getClass().getSimpleName()));
        }

        View contentView = null;
        boolean enabled = isContentEnabled();
        // Disabled content never gets a subclass view, so it always ends on the fallback path
        // below.
        if (enabled) {
            contentView = createContentView();
        }
        if (contentView == null) {
            // 既定 もしくは エラーケース
            DimensionConverter units = getUnits();
            // The fallback text view carries the content_text_view tag that updateContent looks up
            // to show ERROR, and it gets 4 dp of padding through createPaddedTextView.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            TextView textView = createPaddedTextView(getContext(), ResourceIds.ViewIds.content_text_view, layoutParams, units.dpToPx(4));
            contentView = textView;
        }
        addView(contentView);

        // The single child is kept under a view tag so that onDetachedFromWindow can find it and
        // release its drawables.
        setTag(ResourceIds.ViewIds.vtag_content_view, contentView);
    }

    public void updateContent() {
        boolean enabled = isContentEnabled();
        if (enabled) {
            onBind();
        } else {
            // This branch needs the tagged fallback text view from createView, so createView must
            // run before updateContent.
            CalendarColorSet colorSet = getColorSet();
            TextView contentText = (TextView) findViewWithTag(ResourceIds.ViewIds.content_text_view);
            contentText.setText("ERROR");
            contentText.setTextColor(colorSet.holiday_title_color);
        }
    }

    /**
     * The id is stored as the view's tag, not as its view id, so callers find the view with
     * findViewWithTag. Theme and colors are read from the ThemeManager singleton at call time
     * rather than from the design field. Fake bold is applied only when the theme has a font.
     */
    protected TextView createTextView(Context context, int id, ViewGroup.LayoutParams layoutParams) {
        TextView textView = new TextView(context);
        ThemeSource design = ThemeManager.getInstance().getThemeSource();
        CalendarColorSet colorSet = ThemeManager.getInstance().getColorSet();
        textView.setTag(id);
        if (layoutParams != null) {
            textView.setLayoutParams(layoutParams);
        }
        textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        textView.setTextColor(colorSet.title_color);
        textView.setTypeface(design.getTypeface());
        textView.setIncludeFontPadding(false);
        TextPaint paint = textView.getPaint();
        paint.setSubpixelText(true);
        if (design.getFont() != null) {
            paint.setFakeBoldText(design.getFont().synthesizeBold);
        }
        textView.setLineSpacing(0, 1.0f);
        return textView;
    }

    /**
     * Same styling as createTextView but without the fake-bold step; the IME options ask for a
     * Done action and suppress the enter action.
     */
    protected EditText createEditText(Context context, int id, ViewGroup.LayoutParams layoutParams) {
        EditText editText = new EditText(context);
        ThemeSource design = ThemeManager.getInstance().getThemeSource();
        CalendarColorSet colorSet = ThemeManager.getInstance().getColorSet();
        editText.setTag(id);
        if (layoutParams != null) {
            editText.setLayoutParams(layoutParams);
        }
        editText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        editText.setTextColor(colorSet.title_color);
        editText.setTypeface(design.getTypeface());
        editText.setIncludeFontPadding(false);
        TextPaint paint = editText.getPaint();
        paint.setSubpixelText(true);
        editText.setLineSpacing(0, 1.0f);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION|EditorInfo.IME_ACTION_DONE);
        return editText;
    }

    /**
     * Like createTextView, but colored with link_color and with font padding kept on.
     */
    protected LinkTextView createLinkTextView(Context context, int id, ViewGroup.LayoutParams layoutParams) {
        LinkTextView linkTextView = new LinkTextView(context);
        ThemeSource design = ThemeManager.getInstance().getThemeSource();
        CalendarColorSet colorSet = ThemeManager.getInstance().getColorSet();
        linkTextView.setTag(id);
        if (layoutParams != null) {
            linkTextView.setLayoutParams(layoutParams);
        }
        linkTextView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        linkTextView.setTextColor(colorSet.link_color);
        linkTextView.setTypeface(design.getTypeface());
        linkTextView.setIncludeFontPadding(true);
        TextPaint paint = linkTextView.getPaint();
        paint.setSubpixelText(true);
        if (design.getFont() != null) {
            paint.setFakeBoldText(design.getFont().synthesizeBold);
        }
        linkTextView.setLineSpacing(0, 1.0f);
        return linkTextView;
    }

    /**
     * Vertical padding is the value truncated to whole pixels, and horizontal padding is 1.25
     * times it, rounded: 8.0 px gives 8 top and bottom and 10 left and right. A null padding skips
     * setPadding. The background drawable changes its look with the view's pressed state.
     */
    protected TextView createPaddedTextView(Context context, int id, ViewGroup.LayoutParams layoutParams, Float padding) {
        TextView textView = createTextView(context, id, layoutParams);
        textView.setBackgroundDrawable(new ContentStateDrawable(getDesign(), getUnits()));
        if (padding != null) {
            int paddingVertical = padding.intValue();
            int paddingHorizontal = Math.round(padding * 1.25f);
            textView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        }
        return textView;
    }

    /**
     * Replaces any earlier listener. The handler reads the field at click time, so
     * clearClickListener stops delivery. onContentClick receives this content view, not the clicked
     * view.
     */
    public void setOnContentClickListener(OnContentClickListener listener) {
        setOnClickListener(null);
        this.clickListener = listener;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final int id = view == null ? -1 : view.getId();
                OnContentClickListener listener = clickListener;
                if (listener != null) {
                    listener.onContentClick(BaseContentView.this);
                }
            }
        });
    }

    /**
     * Acts only when a listener was set through setOnContentClickListener; removeContentView calls
     * it before emptying the item.
     */
    protected void clearClickListener() {
        if (this.clickListener != null) {
            setOnClickListener(null);
            this.clickListener = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the drawables of the stored child tree and removes all children before
        // detaching; any exception is swallowed so that super.onDetachedFromWindow always runs.
        try {
            View contentView = (View) getTag(ResourceIds.ViewIds.vtag_content_view);
            if (contentView != null) {
                recycleViewDrawables(contentView);
            }
            removeAllViews();
        } catch (Exception ignore) {
        }
        super.onDetachedFromWindow();
    }

    /**
     * Clears image, progress, thumb and background drawables from this view, then recurses into
     * each child of a group, so the whole subtree stops holding them.
     */
    public static void recycleViewDrawables(View v) {
        if (v instanceof ImageButton) {
            ((ImageButton) v).setImageDrawable(null);
        } else if (v instanceof ImageView) {
            ((ImageView) v).setImageDrawable(null);
        } else if (v instanceof SeekBar) {
            ((SeekBar) v).setProgressDrawable(null);
            ((SeekBar) v).setThumb(null);
        }
        v.setBackgroundDrawable(null);
        if (v instanceof ViewGroup) {
            ViewGroup vG = (ViewGroup) v;
            for (int i = 0; i < vG.getChildCount(); i++) {
                recycleViewDrawables(vG.getChildAt(i));
            }
        }
    }

    /**
     * コンテンツIDを取得します。
     * @return コンテンツIDを返します。
     */
    public String getContentId() {
        // Returns null until setContentId has stored an id under the content-id tag.
        return (String) getTag(ResourceIds.ViewIds.vtag_content_id);
    }

    public void setContentId(String contentId) {
        setTag(ResourceIds.ViewIds.vtag_content_id, contentId);
    }

    /**
     * Searches depth-first in child order and returns the first content view whose id equals id.
     * It never looks inside a content view, because the BaseContentView test comes before the
     * ViewGroup test. A null parent or null id gives null.
     */
    protected static BaseContentView findContentView(ViewGroup parent, String id) {
        if (parent == null || id == null) {
            return null;
        }
        for (int i = 0; i < parent.getChildCount(); i ++) {
            View contentView = parent.getChildAt(i);
            if (contentView instanceof BaseContentView) {
                if (id.equals(((BaseContentView) contentView).getContentId())) {
                    return (BaseContentView) contentView;
                }
            } else if (contentView instanceof ViewGroup) {
                BaseContentView result = findContentView((ViewGroup) contentView, id);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Delegates to findLastContentView with no type filter, so it returns the content view met
     * first when scanning from the last child backwards, not the earliest one in layout order.
     */
    protected static BaseContentView findFirstContentView(ViewGroup parent) {
        return findLastContentView(parent, null);
    }

    /**
     * Scans children from last to first and descends into groups that are not content views; with
     * a null contentType any content view matches. For children [A, row[B, C]], the result is C.
     */
    protected static BaseContentView findLastContentView(ViewGroup parent, String contentType) {
        if (parent == null) {
            return null;
        }
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View contentView = parent.getChildAt(i);
            if (contentView instanceof BaseContentView) {
                if (contentType == null || contentType.equals(((BaseContentView) contentView).getContentType())) {
                    return (BaseContentView) contentView;
                }
            } else if (contentView instanceof ViewGroup) {
                BaseContentView result = findLastContentView((ViewGroup) contentView, contentType);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Counts content views at any depth, but never inside another content view. With no types
     * given, every content view counts; otherwise a view counts only when ValueUtils.containsAny
     * accepts its type against the list.
     */
    public static int countContentViews(ViewGroup parent, String ...contentTypes) {
        if (parent == null) {
            return 0;
        }
        int numContentView = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View contentView = parent.getChildAt(i);
            if (contentView != null && contentView instanceof BaseContentView) {
                if (contentTypes != null && contentTypes.length > 0) {
                    if (ValueUtils.containsAny(((BaseContentView) contentView).getContentType(), contentTypes)) {
                        numContentView++;
                    }
                } else {
                    numContentView++;
                }
            } else if (contentView != null && contentView instanceof ViewGroup) {
                numContentView += countContentViews((ViewGroup) contentView, contentTypes);
            }
        }
        return numContentView;
    }

    /**
     * Returns true as soon as any content view at any depth reports isWeighted; addContentView
     * uses it to decide whether a row already holds weighted items.
     */
    public static boolean hasEditableContent(ViewGroup parent) {
        if (parent == null) {
            return false;
        }
        for (int i = 0; i < parent.getChildCount(); i ++) {
            View contentView = parent.getChildAt(i);
            if (contentView instanceof BaseContentView) {
                if (((BaseContentView) contentView).isWeighted()) {
                    return true;
                }
            } else if (contentView instanceof ViewGroup) {
                if (hasEditableContent((ViewGroup) contentView)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean containsContentView(ViewGroup parent, String contentId) {
        return findContentView(parent, contentId) != null;
    }

    public static BaseContentView getContentView(ViewGroup parent, String contentId) {
        return findContentView(parent, contentId);
    }

    public static void applyTextFlag(final LinearLayout parent) {
        if (parent != null) {
            // Uses the content view found by the end-first scan; only a TextContentView is asked
            // to take edit focus.
            final BaseContentView first = findFirstContentView(parent);
            if (first instanceof TextContentView) {
                ((TextContentView) first).requestEditFocus(true);
            }
        }
    }

    public static boolean isTextContentLayout(final LinearLayout parent) {
        // Returns false for a null or empty layout; otherwise returns true when the end-first scan
        // lands on a TextContentView.
        if (parent != null && parent.getChildCount() > 0) {
            final BaseContentView first = findFirstContentView(parent);
            if (first instanceof TextContentView) {
                return true;
            }
        }
        return false;
    }

    public static void addContentView(Context context, final LinearLayout parent, final BaseContentView content) {
        DimensionConverter units = content.getUnits();
        int padding = Math.round(units.dpToPx(6));
        LinearLayout.LayoutParams layoutParams = null;
        // A weighted item gets zero width with weight 1, so the items in one wrapper row split its
        // width; any other item takes the full width with no weight.
        if (content.isWeighted()) {
            layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1.0f;
        } else {
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 0.0f;
        }
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        content.setLayoutParams(layoutParams);
        content.setPadding(padding, padding, padding, padding);
        if (!content.isWeighted()) {
            BaseContentView first = findFirstContentView(parent);
            // Inserting at childCount - 1 keeps the current last child, the trailing item, at the
            // end.
            if (first != null && first.isTrailing()) {
                parent.addView(content, parent.getChildCount() - 1);
            } else {
                parent.addView(content);
            }
        } else {
            BaseContentView first = findFirstContentView(parent);
            View wrapperView = null;
            // Picks a row to join. With a trailing item, the candidate is the child just before
            // it, used only if it is a group that already holds weighted content. Otherwise, when
            // the found item is itself weighted, its own wrapper row is used.
            if (first != null && first.isTrailing()) {
                // Trailingの場合は追加対象のContentを参照する(Weightedかつ空きがある場合のみ)
                View inside = null;
                if (parent.getChildCount() >= 2) {
                    inside = parent.getChildAt(parent.getChildCount() - 2);
                }
                if (inside != null && inside instanceof ViewGroup && hasEditableContent((ViewGroup) inside)) {
                    wrapperView = inside;
                }
            } else if (first != null && first.isWeighted()) {
                wrapperView = (View) first.getParent();
            }
            boolean newOne = true;
            if (wrapperView != null && wrapperView instanceof LinearLayout) {
                LinearLayout child = (LinearLayout) wrapperView;
                // The new item's ratio plus those already in the row must not exceed 100. With 40
                // joining a row holding 30 and 20, the sum is 90 and the item joins; with 30 and
                // 40 already there, the sum is 110 and a new row is made. Each child of the row is
                // cast to BaseContentView, so rows must hold only content views.
                int ratio = content.getImageRatio();
                for (int i = 0; i < child.getChildCount(); i++) {
                    BaseContentView childContent = (BaseContentView) child.getChildAt(i);
                    ratio += (childContent == null ? 0 : childContent.getImageRatio());
                }
                if (ratio <= 100) {
                    child.addView(content);
                    newOne = false;
                }
            }
            if (newOne) {
                // The new row is horizontal, centered and full width, and takes its drawable state
                // from the parent; like a non-weighted item, it goes before a trailing last child.
                LinearLayout wrapper = new LinearLayout(context);
                wrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                wrapper.setGravity(Gravity.CENTER);
                wrapper.setOrientation(LinearLayout.HORIZONTAL);
                wrapper.setDuplicateParentStateEnabled(true);
                wrapper.addView(content);
                if (first != null && first.isTrailing()) {
                    parent.addView(wrapper, parent.getChildCount() - 1);
                } else {
                    parent.addView(wrapper);
                }
            }
        }
        // Binding happens only after the item is in the layout; disabled items get the ERROR text
        // instead.
        content.updateContent();
    }

    public static void removeContentView(Context context, final LinearLayout parent, final String contentId) {
        // Unknown ids are ignored. The click listener is cleared, and every group under the item
        // is emptied depth-first before the item leaves its parent.
        final BaseContentView content = findContentView(parent, contentId);
        if (content == null) {
            return;
        }
        boolean weighted = content.isWeighted();
        content.clearClickListener();
        final ViewGroup oldParent = (ViewGroup) content.getParent();
        new Consumer<ViewGroup>() {
            @Override
            public void accept(ViewGroup viewGroup) {
                if (viewGroup == null) {
                    return;
                }
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View v = viewGroup.getChildAt(i);
                    if (v != null && v instanceof ViewGroup) {
                        accept((ViewGroup) v);
                    }
                }
                viewGroup.removeAllViews();
            }
        }.accept(content);
        oldParent.removeView(content);
        // A weighted item lives in its own wrapper row, so when that row is left empty it is
        // removed from its parent too.
        if (weighted && (oldParent.getChildCount() == 0)) {
            ViewGroup pp = (ViewGroup) oldParent.getParent();
            if (pp != null) {
                pp.removeView(oldParent);
            }
        }
    }

    public static interface OnContentClickListener {
        void onContentClick(BaseContentView content);
    }

    /**
     * Background drawable.
     */
    protected class ContentBackgroundDrawable extends Drawable {
        private final ThemeSource design;
        private final DimensionConverter units;
        private Integer width = null;
        private Integer height = null;
        private RectF bounds;
        private Paint paint;
        private Float strokeWidth;

        public ContentBackgroundDrawable(ThemeSource design, DimensionConverter units) {
            super();
            this.design = design;
            this.units = units;
        }

        /**
         * Fixes the size that is drawn and reported. Until it is called, the intrinsic size is -1,
         * meaning none, and draw uses the owning view's current size.
         */
        public void setIntrinsicSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
        @Override
        public int getIntrinsicWidth() {
            return width == null ? -1 : width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height == null ? -1 : height;
        }

        @Override
        public void draw(Canvas canvas) {
            // Paint, rect and the 1 dp stroke width are created on the first draw and reused after
            // that.
            if (paint == null) {
                paint = new Paint();
            }
            if (bounds == null) {
                bounds = new RectF();
            }
            if (strokeWidth == null) {
                this.strokeWidth = units.dpToPx(1);
            }

            // Draws to the fixed size or to the owning content view's size, not to the drawable's
            // own bounds.
            int width = this.width == null ? BaseContentView.this.getWidth() : this.width;
            int height = this.height == null ? BaseContentView.this.getHeight() : this.height;
            bounds.set(0, 0, width, height);

            CalendarColorSet colorSet = design.getPaletteHolder().getPalette();

            paint.setStyle(Paint.Style.FILL);
            // The fill uses title_color at alpha 24, and the border drawn next uses alpha 64.
            paint.setColor(ThemeColors.withAlpha(colorSet.title_color, 24));
            canvas.drawRect(bounds, paint);

            paint.setStrokeWidth(strokeWidth);
            // The border rect is inset by half the stroke so the whole line stays inside: a 2 px
            // stroke on a 100 px width is drawn on a rect spanning 1 to 99, covering 0 to 100.
            float strokeHalfWidth = paint.getStrokeWidth() / 2;
            bounds.left += strokeHalfWidth;
            bounds.right -= strokeHalfWidth;
            bounds.top += strokeHalfWidth;
            bounds.bottom -= strokeHalfWidth;
            paint.setColor(ThemeColors.withAlpha(colorSet.title_color, 64));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(bounds, paint);
        }

        /**
         * Alpha and color-filter requests are ignored; colors come only from the theme palette.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * 状態遷移対応タイル
     */
    private class ContentStateDrawable extends StateListDrawable {

        /**
         * Each state entry, both enabled and disabled, maps to the same PressedBackgroundDrawable,
         * so the look changes only when that drawable reads the view's pressed state.
         */
        public ContentStateDrawable(ThemeSource design, DimensionConverter units) {
            super();
            final PressedBackgroundDrawable pressed = new PressedBackgroundDrawable(design, units);
            this.addState(new int[] { android.R.attr.state_pressed }, pressed);
            this.addState(new int[] { android.R.attr.state_focused }, pressed);
            this.addState(new int[] { android.R.attr.state_enabled }, pressed);
            this.addState(new int[] { -android.R.attr.state_enabled }, pressed);
        }
    }

    /**
     * 押下状態表現Drawable
     */
    private class PressedBackgroundDrawable extends Drawable {
        private final ThemeSource design;
        private final DimensionConverter units;
        private RectF bounds;
        private Paint paint;
        private Float strokeWidth;

        public PressedBackgroundDrawable(ThemeSource design, DimensionConverter units) {
            super();
            this.design = design;
            this.units = units;
        }

        @Override
        public void draw(Canvas canvas) {
            if (paint == null) {
                paint = new Paint();
            }
            if (bounds == null) {
                bounds = new RectF();
            }
            if (strokeWidth == null) {
                this.strokeWidth = units.dpToPx(1);
            }

            Rect beforeBounds = getBounds();
            beforeBounds.union(strokeWidth.intValue(), strokeWidth.intValue(), -strokeWidth.intValue(), -strokeWidth.intValue());
            this.bounds.set(beforeBounds);

            // The corner radius is a tenth of the height, capped at three strokes: a height of 40
            // with a 2 px stroke gives min(4, 6) = 4.
            float radius = Math.min(bounds.height() / 10, strokeWidth * 3);
            CalendarColorSet colorSet = design.getPaletteHolder().getPalette();

            // reset clears the STROKE style left by the previous draw, so the first rect is
            // filled.
            paint.reset();
            paint.setAntiAlias(true);
            // isPressed is the enclosing content view's state, since Drawable has none. A pressed
            // view is filled at alpha 64, otherwise at alpha 24.
            if (isPressed()) {
                //pressed
                paint.setColor(ThemeColors.withAlpha(colorSet.title_color, 64));
            } else {
                //non-pressed
                paint.setColor(ThemeColors.withAlpha(colorSet.title_color, 24));
            }
            canvas.drawRoundRect(bounds, radius, radius, paint);

            // The border doubles in width while pressed and is inset by half its width; its alpha
            // is 96 in both states.
            paint.setStrokeWidth(isPressed() ? strokeWidth * 2 : strokeWidth * 1);
            float strokeHalfWidth = paint.getStrokeWidth() / 2;
            bounds.left += strokeHalfWidth;
            bounds.right -= strokeHalfWidth;
            bounds.top += strokeHalfWidth;
            bounds.bottom -= strokeHalfWidth;
            paint.setColor(ThemeColors.withAlpha(colorSet.title_color, 96));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Single-method callback that removeContentView uses to empty nested groups recursively.
     */
    interface Consumer<A> { void accept(A value); }

    /**
     * Carries the three fields alongside the framework state. writeInstanceState and
     * readInstanceState must keep the same order, the string and then the two flags, so a change
     * to one must be made in the other.
     */
    protected static class SavedState extends ViewSavedState {
        public String originalValue;
        public boolean readOnly;
        public boolean enabled;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel out, int flags) {
            ParcelUtil.writeNullableString(out, originalValue);
            ParcelUtil.writeNullableBoolean(out, readOnly);
            ParcelUtil.writeNullableBoolean(out, enabled);
        }

        @Override
        protected void readInstanceState(Parcel in) {
            this.originalValue = ParcelUtil.readNullableString(in);
            this.readOnly = ParcelUtil.readBooleanOrDefault(in, false);
            this.enabled = ParcelUtil.readBooleanOrDefault(in, false);
        }

        /**
         * Parcelable creator that lets the framework rebuild a SavedState from a parcel through
         * the Parcel constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
