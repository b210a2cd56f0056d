/*
 * Shows a web link item as a padded, button-like TextView or as a link-styled TextView, chosen by
 * the link style when the content view is built. onBind shows the appearance text, or the URL if
 * that text is empty, or "". The URL and the appearance settings are kept across state saves by
 * SavedState. createBrowseIntent turns the URL into an Intent that only browsable activities can
 * handle.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_common.content.LinkStyle;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.util.IViewInstanceState;

import java.net.URISyntaxException;

/**
 * イベント/スケジュールの項目を表現するタイプのViewです。
 */
public class WeblinkContentView extends BaseContentView implements IViewInstanceState {

    private static final String contentType = ContentItems.WeblinkItem.TYPE;

    private String url = null;
    private String appearanceText = null;
    private LinkStyle appearanceTextStyle = null;
    /**
     * Boxed so that it can stay null; it is stored and saved but never read by the display code
     * here.
     */
    private Boolean appearancePreview = null;

    /**
     * SavedStateの実装
     */
    protected static class SavedState extends ViewSavedState {
        public String url;
        public String appearanceText;
        public LinkStyle appearanceTextStyle;
        public Boolean appearancePreview;
        SavedState(Parcelable state) {
            super(state);
        }
        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }
        @Override
        protected void writeInstanceState(Parcel out, int flags) {
            // The style is saved as its string value, or null when unset; readInstanceState reads
            // the fields in the same order.
            ParcelUtil.writeNullableString(out, this.url);
            ParcelUtil.writeNullableString(out, this.appearanceText);
            ParcelUtil.writeNullableString(out, this.appearanceTextStyle == null? null: this.appearanceTextStyle.value());
            ParcelUtil.writeNullableBoolean(out, this.appearancePreview);
        }
        @Override
        protected void readInstanceState(Parcel in) {
            this.url = ParcelUtil.readNullableString(in);
            this.appearanceText = ParcelUtil.readNullableString(in);
            // Turns the saved string back into a LinkStyle.
            this.appearanceTextStyle = LinkStyle.valueOfSelf(ParcelUtil.readNullableString(in));
            this.appearancePreview = ParcelUtil.readNullableBoolean(in);
        }
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
    public WeblinkContentView(Context context) {
        super(context);
    }
    public WeblinkContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public WeblinkContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The base state is wrapped so it can be handed back to super on restore.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.url = this.url;
        ss.appearanceText = this.appearanceText;
        ss.appearanceTextStyle = this.appearanceTextStyle;
        ss.appearancePreview = this.appearancePreview;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state this class did not produce goes straight to super, and the link fields stay
        // unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        this.url = ss.url;
        this.appearanceText = ss.appearanceText;
        this.appearanceTextStyle = ss.appearanceTextStyle;
        this.appearancePreview = ss.appearancePreview;
    }

    @Override
    protected String getContentType() {
        return contentType;
    }

    @Override
    protected boolean isWeighted() {
        return false;
    }

    @Override
    protected boolean isTrailing() {
        // A link item is never trailing, even with an empty URL.
        return false;
    }

    @Override
    protected boolean computeEnabled() {
        return true;
    }

    public static boolean matchesContentType(String itemType) {
        return contentType.equals(itemType);
    }

    @Override
    protected View createContentView() {
        DimensionConverter dc = this.getUnits();
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // A null style falls back to LINKTEXT, and any style other than BUTTON also gets the
        // link-text view.
        LinkStyle style = this.appearanceTextStyle == null? LinkStyle.LINKTEXT: this.appearanceTextStyle;
        View text;
        switch(style) {
        case BUTTON:
            // The button form gets 4dp of padding, converted to pixels by the view's units.
            text = createPaddedTextView(this.getContext(), ResourceIds.ViewIds.content_text_view, fl, Float.valueOf(dc.dpToPx(4.0F)));
            break;
        case LINKTEXT:
        default:
            text = createLinkTextView(this.getContext(), ResourceIds.ViewIds.content_text_view, fl);
            break;
        }
        return text;
    }

    @Override
    protected void onBind() {
        TextView text = (TextView) this.findViewWithTag(ResourceIds.ViewIds.content_text_view);
        // Example: empty appearance text with a set URL shows the URL; if both are empty, "" is
        // shown.
        text.setText(!TextUtils.isEmpty(this.appearanceText)?
                this.appearanceText: (!TextUtils.isEmpty(this.url)? this.url: ""));
    }

    /**
     * Fields are set before createView because createContentView reads appearanceTextStyle.
     */
    public static WeblinkContentView newInstance(Context context, boolean readOnly, String value, String url, String appereanceText, LinkStyle appereanceTextStyle, Boolean appereancePreview) {
        WeblinkContentView view = new WeblinkContentView(context);
        view.setOriginalValue(value);
        view.setReadOnly(readOnly);
        view.url = url;
        view.appearanceText = appereanceText;
        view.appearanceTextStyle = appereanceTextStyle;
        view.appearancePreview = appereancePreview;
        view.createView();
        return view;
    }

    public String getUrl() {
        return this.url;
    }

    public String getAppearanceText() {
        return this.appearanceText;
    }

    public LinkStyle getAppearanceTextStyle() {
        return this.appearanceTextStyle;
    }

    public Boolean getAppearancePreview() {
        return this.appearancePreview;
    }

    public Intent createBrowseIntent() throws URISyntaxException {
        // URI_INTENT_SCHEME accepts both plain URIs and intent: URIs; a malformed one throws
        // URISyntaxException to the caller.
        Intent intent = Intent.parseUri(this.url, Intent.URI_INTENT_SCHEME);
        // NEW_TASK allows the intent to be started from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // BROWSABLE together with the cleared component and selector makes the intent resolve only
        // to browsable activities, not to a target named inside an intent: URI.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        // setSelector exists only from API 15, so older platforms skip the call.
        if(Build.VERSION.SDK_INT >= 15) {
            intent.setSelector(null);
        }
        return intent;
    }
}
