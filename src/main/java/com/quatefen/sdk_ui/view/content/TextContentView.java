/*
 * Shows one text item either as a read-only TextView or as an editable EditText. Both children are
 * built in createContentView and found again by tag. onBind copies the stored text into whichever
 * child matches the read-only flag and hides the other. Edits come back through afterTextChanged,
 * which updates the stored text and notifies the InlineEditListener only when the normalized value
 * really changed. The text and both hints are carried across state saves by SavedState.
 * newInstance fills every field before calling createView, because createContentView reads the
 * hints and the read-only flag while building.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.IViewInstanceState;

import java.lang.ref.WeakReference;

/**
 * イベント/スケジュールの項目を表現するタイプのViewです。
 */
public class TextContentView extends BaseContentView implements TextWatcher, IViewInstanceState {
    /**
     * Hint used while the edit field has focus; it is also the initial hint on both child views.
     */
    private String focusHint;
    /**
     * Hint used after the edit field loses focus; it is applied only on a focus change, never at
     * build time.
     */
    private String blurHint;

    private static final String contentType = ContentItems.TextItem.TYPE;

    /**
     * Callback that afterTextChanged fires once for each user edit that changes the stored text.
     */
    public interface InlineEditListener {
        public void onInlineEdit(TextContentView view);
    }
    private InlineEditListener inlineEditListener = null;

    /**
     * Current value of the item; null and empty are treated the same by isTrailing, onBind and
     * afterTextChanged.
     */
    private String text = null;

    /**
     * SavedStateの実装
     */
    protected static class SavedState extends ViewSavedState {
        public String focusHint;
        public String blurHint;
        public String text;
        SavedState(Parcelable state) {
            super(state);
        }
        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }
        /**
         * Write order must match readInstanceState: focusHint, blurHint, then text. The nullable
         * helpers let null values round-trip.
         */
        @Override
        protected void writeInstanceState(Parcel out, int flags) {
            ParcelUtil.writeNullableString(out, focusHint);
            ParcelUtil.writeNullableString(out, blurHint);
            ParcelUtil.writeNullableString(out, text);
        }
        @Override
        protected void readInstanceState(Parcel in) {
            this.focusHint = ParcelUtil.readNullableString(in);
            this.blurHint = ParcelUtil.readNullableString(in);
            this.text = ParcelUtil.readNullableString(in);
        }
        /**
         * Used by the Parcelable framework to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
    public TextContentView(Context context) {
        super(context);
    }
    public TextContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public TextContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The base state is wrapped so that onRestoreInstanceState can hand it back to super
        // before restoring this view's fields.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.focusHint = this.focusHint;
        ss.blurHint = this.blurHint;
        ss.text = this.text;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state this class did not produce goes straight to super, and the text and hints stay
        // as they are.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        this.focusHint = ss.focusHint;
        this.blurHint = ss.blurHint;
        this.text = ss.text;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes this view as the text watcher so a detached EditText no longer calls
        // afterTextChanged; any exception is ignored so that super is always reached.
        EditText editText = (EditText)findViewWithTag(ResourceIds.ViewIds.content_edit_text);
        if(editText != null) {
            try {
                editText.removeTextChangedListener(this);
            }catch(Exception ignoreX) {
            }
        }
        super.onDetachedFromWindow();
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
        // The item counts as trailing when it has no text, whether that is null or "".
        return TextUtils.isEmpty(this.text);
    }

    @Override
    protected boolean computeEnabled() {
        return true;
    }

    /**
     * Compares the given type with this view's type; a null argument gives false.
     */
    public static boolean matchesContentType(String itemType) {
        return contentType.equals(itemType);
    }

    @Override
    protected View createContentView() {
        LinearLayout outer = new LinearLayout(this.getContext());
        outer.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        outer.setLayoutParams(fl);
        outer.setDuplicateParentStateEnabled(true);

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Both children are created, and the read-only flag decides which one starts visible;
        // onBind sets the visibility again.
        TextView text = createTextView(this.getContext(), ResourceIds.ViewIds.content_text_view, ll);
        text.setHint(TextUtils.isEmpty(this.focusHint)? "": this.focusHint);
        text.setVisibility(this.isReadOnly()? View.VISIBLE: View.GONE);
        EditText edit = createEditText(this.getContext(), ResourceIds.ViewIds.content_edit_text, ll);
        // Every change in the edit field reaches afterTextChanged through this registration.
        edit.addTextChangedListener(this);
        // Swaps the hint on each focus change; a null or empty hint becomes "".
        edit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText text = ((EditText)v);
                if(hasFocus) {
                    text.setHint(TextUtils.isEmpty(focusHint)? "": focusHint);
                } else {
                    text.setHint(TextUtils.isEmpty(blurHint)? "": blurHint);
                }
            }
        });
        // A transparent background and zero padding let the edit field take the same space as the
        // read-only TextView.
        edit.setBackgroundResource(ResourceIds.ColorIds.transparent_rectangle);
        edit.setPadding(0, 0, 0, 0);
        edit.setHint(TextUtils.isEmpty(this.focusHint)? "": this.focusHint);
        edit.setVisibility(!this.isReadOnly()? View.VISIBLE: View.GONE);
        outer.addView(text);
        outer.addView(edit);

        // Both children get the theme typeface and the synthetic-bold flag when the theme has a
        // font; only the TextView gets the title colour here.
        ThemeSource theme = ThemeManager.getInstance().getThemeSource();
        edit.setIncludeFontPadding(false);
        edit.setTypeface(theme.getTypeface());
        edit.getPaint().setSubpixelText(true);
        if(theme.getFont() != null) {
            edit.getPaint().setFakeBoldText(theme.getFont().synthesizeBold);
        }
        CalendarColorSet colorSet = theme.getColorSet();

        text.setIncludeFontPadding(false);
        text.setTypeface(theme.getTypeface());
        text.getPaint().setSubpixelText(true);
        if(theme.getFont() != null) {
            text.getPaint().setFakeBoldText(theme.getFont().synthesizeBold);
        }
        text.setTextColor(colorSet.title_color);
        return outer;
    }

    @Override
    protected void onBind() {
        // Both lookups assume createContentView has already added the tagged children.
        TextView text = (TextView)findViewWithTag(ResourceIds.ViewIds.content_text_view);
        EditText edit = (EditText)findViewWithTag(ResourceIds.ViewIds.content_edit_text);
        if(this.isReadOnly()) {
            text.setText(TextUtils.isEmpty(this.text)? "": this.text);
            text.setVisibility(View.VISIBLE);
            edit.setVisibility(View.GONE);
        } else {
            // setText fires afterTextChanged, but the new value equals the stored text, so the
            // listener is not called.
            edit.setText(TextUtils.isEmpty(this.text)? "": this.text);
            text.setVisibility(View.GONE);
            edit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fields are set before createView so the build step sees the hints and the read-only flag.
     */
    public static TextContentView newInstance(Context context, boolean readOnly, String value, String text, String focusHint, String blurHint) {
        TextContentView view = new TextContentView(context);
        view.setOriginalValue(value);
        view.setReadOnly(readOnly);
        view.text = text;
        view.focusHint = focusHint;
        view.blurHint = blurHint;
        view.createView();
        return view;
    }

    public void setInlineEditListener(InlineEditListener inlineEditListener) {
        this.inlineEditListener = inlineEditListener;
    }

    public InlineEditListener getInlineEditListener() {
        return inlineEditListener;
    }

    /**
     * {@inheritDoc}
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * {@inheritDoc}
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * {@inheritDoc}
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Read-only views ignore changes to the text.
        if(this.isReadOnly()) {
            return;
        }
        InlineEditListener listener = this.getInlineEditListener();

        String current = this.getText();
        String edit = s == null? null: s.toString();

        // Null becomes "" so that a stored null and a cleared field compare equal and cause no
        // notification.
        current = TextUtils.isEmpty(current)? "": current;
        edit = TextUtils.isEmpty(edit)? "": edit;

        // Example: stored "abc", user types "d", the field becomes "abcd"; the values differ, so
        // the stored text becomes "abcd" and the listener is told once.
        if(!current.equals(edit)) {
            this.setText(edit);
            if(listener != null) {
                listener.onInlineEdit(TextContentView.this);
            }
        }
    }

    public String getText() {
        return this.text;
    }

    private void setText(String text) {
        this.text = text;
    }

    /**
     * プログラム的にフォーカスイベントを発生させます。
     */
    public boolean requestEditFocus(boolean showKeyboard) {
        // Returns true only if the tagged EditText exists and accepts focus; otherwise it returns
        // false with no other effect.
        EditText edit = (EditText)this.findViewWithTag(ResourceIds.ViewIds.content_edit_text);
        if(edit != null) {
            boolean result = edit.requestFocus();
            if(result) {
                // Puts the cursor at the end, for example at position 3 for "abc".
                edit.setSelection(edit.getText().length());
                if(showKeyboard) {
                    // Weak references keep the posted task from holding the context or the field
                    // alive; if either is gone when the task runs, no keyboard is shown.
                    final WeakReference<Context> contextRef = new WeakReference<Context>(this.getContext());
                    final WeakReference<EditText> viewRef = new WeakReference<EditText>(edit);
                    // Posting runs showSoftInput later on the view's queue, after the focus
                    // request has been handled.
                    edit.post(new Runnable() {
                        @Override
                        public void run() {
                            Context c = contextRef.get();
                            View v = viewRef.get();
                            if(c != null && v != null) {
                                InputMethodManager imm = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(v, 0);
                            }
                        }
                    });
                }
                return true;
            }
        }
        return false;
    }
}
