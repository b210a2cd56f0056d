/*
 * Shows one tag string in a padded TextView. The static layoutTag() arranges many such tags in a
 * RelativeLayout, left to right, starting a new row when the next tag would pass maxWidth. The
 * container stores the running x-offset of the current row as a view tag under
 * vtag_relative_position. Each child receives an id equal to its 1-based add position, and the
 * next tag's RIGHT_OF or BELOW rule refers to that id. For this to work, tags must be added to a
 * given container only through layoutTag(), in display order.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.IViewInstanceState;

/**
 * タグコンテンツを表現するView
 */
public class TagContentView extends BaseContentView implements IViewInstanceState {

    /**
     * Null until create() sets it. onBind() shows null or empty as an empty string.
     */
    private String tagText = null;

	public TagContentView(Context context) {
		super(context);
	}

	public TagContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TagContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * Only tagText is added to the superclass state.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.tagText = tagText;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        tagText = ss.tagText;
    }

	/**
	 * tagText is assigned before createView() so the view is built with the text in place.
	 */
	public static TagContentView create(Context context, boolean readOnly, String originalValue, String tagText) {
		TagContentView content = new TagContentView(context);
		content.setOriginalValue(originalValue);
		content.setReadOnly(readOnly);
		content.tagText = tagText;
		content.createView();
		return content;
	}

	@Override
	protected View createContentView() {
		DimensionConverter units = getUnits();
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Tagged content_text_view so that both onBind() and layoutTag() can find the TextView.
		// The padding is 4dp.
		TextView tag = createPaddedTextView(getContext(), ResourceIds.ViewIds.content_text_view, layoutParams, units.dpToPx(4f));
        // With no unit given, setTextSize treats 14 as scaled pixels.
        tag.setTextSize(14);
		return tag;
	}

	/**
	 * Casts without a null check, so the view must already have been built by createView().
	 */
	@Override
	protected void onBind() {
		((TextView) findViewWithTag(ResourceIds.ViewIds.content_text_view)).setText(
                TextUtils.isEmpty(tagText) ? "" : tagText);
	}

    public String getTagText() {
        return tagText;
    }

    @Override
	protected boolean computeEnabled() {
		return true;
	}

	@Override
	protected boolean isTrailing() {
		return false;
	}

	@Override
	protected boolean isWeighted() {
		return false;
	}

	@Override
	protected String getContentType() {
		// Returns a fixed literal. Unlike the photo views, this class has no isContentType()
		// helper.
		return "@@@@@text@@@@@/@@@@@tag@@@@@";
	}

    /**
     * Viewの状態を保存するクラス
     */
    protected static class SavedState extends ViewSavedState {
        /**
         * Written and read as the only field, by writeInstanceState and readInstanceState.
         */
        public String tagText;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel out, @SuppressWarnings("unused") int flags) {
            ParcelUtil.writeNullableString(out, tagText);
        }

        @Override
        protected void readInstanceState(Parcel in) {
            tagText = ParcelUtil.readNullableString(in);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }


    /**
     * Width and wrap decisions use the text paint of the child's TextView, so the child must be
     * built before this call.
     */
    public static void layoutTag(Context context, RelativeLayout tagContainer, int maxWidth, final TagContentView child) {
        DimensionConverter u = child.getUnits();
        // The padding is 6dp on each side, and the leading is 4dp x 1.25 = 5dp on each side.
        final int padding = Math.round(u.dpToPx(6f));
        int leading = Math.round(u.dpToPx(4f) * 1.25f);

        RelativeLayout.LayoutParams tagParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        TextView tagTxt = (TextView) child.findViewWithTag(ResourceIds.ViewIds.content_text_view);
        // Reads the running x-offset left by the previous call. A container with no stored offset
        // starts at 0.
        int left = tagContainer.getTag(ResourceIds.ViewIds.vtag_relative_position) instanceof Integer ? (Integer) tagContainer
                .getTag(ResourceIds.ViewIds.vtag_relative_position) : 0;
        // The tag's width is the measured text width plus twice the padding plus twice the
        // leading. For example, at 2px per dp, text 100px wide gives 100 + 24 + 20 = 144.
        int width = Math.round(tagTxt.getPaint().measureText(TextUtils.isEmpty(child.getTagText()) ? "" : child.getTagText()) + padding * 2 + leading * 2);
        if (tagContainer.getChildCount() > 0) {
            // The previous child's id equals getChildCount(), because ids are assigned as
            // childCount + 1. An overflow moves the tag below the previous one and resets the
            // offset. For example, maxWidth 500, left 400 and width 144 give 544 > 500, so the tag
            // starts a new row.
            if ((maxWidth - (left + width)) < 0) {
                tagParams.addRule(RelativeLayout.BELOW, tagContainer.getChildCount());
                tagParams.addRule(RelativeLayout.ALIGN_LEFT, -1);
                left = 0;
            } else {
                // Otherwise the tag goes on the same row, top-aligned with and to the right of the
                // previous tag.
                tagParams.addRule(RelativeLayout.ALIGN_TOP, tagContainer.getChildCount());
                tagParams.addRule(RelativeLayout.RIGHT_OF, tagContainer.getChildCount());
            }
        } else {
            // 最初のタグは先頭から配置する
            left = 0;
        }
        // The offset now marks the right edge of this tag and is stored for the next call.
        left += width;

        tagContainer.setTag(ResourceIds.ViewIds.vtag_relative_position, left);
        // The id is set before addView, so the first tag gets id 1, matching the anchor the next
        // call will compute.
        child.setId(tagContainer.getChildCount() + 1);
        child.setLayoutParams(tagParams);
        child.setPadding(padding, padding, padding, padding);

        tagContainer.addView(child);
        // Content is updated only after the child joins the container.
        child.updateContent();
    }
}
