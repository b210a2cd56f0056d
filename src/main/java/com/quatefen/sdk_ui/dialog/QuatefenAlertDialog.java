package com.quatefen.sdk_ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ViewScaler;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * This is an AlertDialog whose content is a layout inflated from layoutResId and themed by
 * ViewScaler. The title, message, icon, buttons and custom view are written straight into that
 * layout's views, which are found by android ids.
 */
public abstract class QuatefenAlertDialog extends AlertDialog {
    private WeakReference<View> contentViewRef = null;
    private int layoutResId = ResourceIds.LayoutIds.quatefen_alert_dialog;
    private boolean cancelable = true;
    private final WeakReference<Context> contextRef;

    /**
     * Create a new Quatefen alert dialog with a custom theme.
     *
     * @param context The context the dialog is to run in.
     * @param theme   A style resource describing the theme to use for the
     *                window.
     */
    public QuatefenAlertDialog(Context context, int theme) {
        super(context, theme);
        this.contextRef = new WeakReference<Context>(context);
    }

    @Override
    public void setView(View view) {

        // ビュー設定
        ensureContentView();
        View contentView = contentViewRef == null ? null : contentViewRef.get();
        // If a layout is held, the given view goes into android.R.id.custom, replacing any earlier
        // custom view. A layout without a ViewGroup there is rejected.
        if(contentView != null) {

            View custom = contentView.findViewById(android.R.id.custom);
            if(custom != null && (custom instanceof ViewGroup)) {
                custom.setVisibility(View.VISIBLE);
                ViewGroup viewGroup = (ViewGroup)custom;
                viewGroup.removeAllViews();
                viewGroup.addView(view);
            } else {
                throw new RuntimeException("Invalid dialog layout.");
            }
        } else {
            // This path is reached only when the weakly held layout has been cleared. The given
            // view then becomes the whole content, without the header, footer or buttons.
            this.contentViewRef = new WeakReference<View>(view);
            super.setView(view);
        }
    }

    private void ensureContentView() {
        if(this.contentViewRef == null) {
            // The layout is inflated once, on the first setter. A reference that is later cleared
            // is not re-inflated, and the setters then do nothing.
            View contentView = LayoutInflater.from(getContext()).inflate(layoutResId, null, false);
            applyTheme(contentView, ThemeManager.getInstance().getThemeSource());

            this.contentViewRef = new WeakReference<View>(contentView);
            // Zero view spacing lets the inflated layout fill the dialog without the framework's
            // padding. It is attached immediately, unlike in the builder, which attaches only in
            // create().
            super.setView(contentView, 0, 0, 0, 0);
        }
    }

    private void bindButton(int buttonId, final int which, CharSequence buttonText, DialogInterface.OnClickListener listener) {

        ensureContentView();
        View contentView = this.contentViewRef == null ? null : this.contentViewRef.get();
        if(contentView != null) {

            // footer を表示
            View footer = contentView.findViewById(ResourceIds.ViewIds.footer);
            // The footer becomes visible once any button is bound, and it stays visible even if
            // every button text is empty.
            if(footer != null && footer.getVisibility() != View.VISIBLE) {
                footer.setVisibility(View.VISIBLE);
            }

            // ボタン設定
            View button = contentView.findViewById(buttonId);
            if(button != null && (button instanceof Button)) {
                final Button button2 = (Button)button;
                // Empty or null text hides this button, but its click listener is still replaced.
                button2.setVisibility(TextUtils.isEmpty(buttonText)? View.GONE : View.VISIBLE);
                button2.setText(buttonText);
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener runs before dismiss, so it still sees the dialog open.
                        Dialog dialog = QuatefenAlertDialog.this;
                        if(listener != null) {
                            listener.onClick(dialog, which);
                        }
                        if(dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
    }


    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }

    @Override
    public void setButton(int whichButton, CharSequence text,
            OnClickListener listener) {
        switch(whichButton) {
        case BUTTON_NEUTRAL:
            bindButton(android.R.id.button2, BUTTON_NEUTRAL, text, listener);
            break;
        case BUTTON_NEGATIVE:
            bindButton(android.R.id.button3, BUTTON_NEGATIVE, text, listener);
            break;
        case BUTTON_POSITIVE:
        default:
            bindButton(android.R.id.button1, BUTTON_POSITIVE, text, listener);
            break;
        }
    }

    @Override
    public void setButton3(CharSequence text, OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, text, listener);
    }

    @Override
    public void setButton2(CharSequence text, OnClickListener listener) {
        setButton(BUTTON_NEUTRAL, text, listener);
    }

    @Override
    public void setButton(CharSequence text, OnClickListener listener) {
        setButton(BUTTON_POSITIVE, text, listener);
    }


    @Override
    public void setTitle(CharSequence title) {

        ensureContentView();
        View contentView = contentViewRef == null ? null : contentViewRef.get();
        if(contentView != null) {

            int visiblity = TextUtils.isEmpty(title)? View.GONE : View.VISIBLE;

            // header を表示
            View header = contentView.findViewById(ResourceIds.ViewIds.header);
            // An empty or null title hides both the header container and the title view. This
            // applies to anything placed in the header as well.
            if(header != null && header.getVisibility() != visiblity) {
                header.setVisibility(visiblity);
            }

            View titleView = contentView.findViewById(android.R.id.title);
            if(titleView != null && (titleView instanceof TextView)) {
                TextView titleView2 = (TextView)titleView;
                titleView2.setVisibility(visiblity);
                titleView2.setText(title);
            }
        }

    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    @Override
    public void setMessage(CharSequence message) {

        ensureContentView();
        View contentView = contentViewRef == null ? null : contentViewRef.get();
        if(contentView != null) {

            View msgView = contentView.findViewById(android.R.id.message);
            if(msgView != null && (msgView instanceof TextView)) {
                TextView msgView2 = (TextView)msgView;
                msgView2.setVisibility(TextUtils.isEmpty(message)? View.GONE : View.VISIBLE);
                msgView2.setText(message);
            }
        }
    }

    @Override
    public void setIcon(Drawable icon) {

        // The layout is inflated even when the icon is ignored, so a themed dialog still gets its
        // content view. While ThemeManager reports a theme, icons are never shown.
        ensureContentView();
        if(ThemeManager.getInstance().hasTheme()) {
            return;
        }

        View contentView = contentViewRef == null ? null : contentViewRef.get();
        if(contentView != null) {

            View iconView = contentView.findViewById(android.R.id.icon);
            if(iconView != null && (iconView instanceof ImageView)) {
                ImageView iconView2 = (ImageView)iconView;
                // A null icon hides the icon view.
                iconView2.setVisibility(icon == null? View.GONE : View.VISIBLE);
                iconView2.setImageDrawable(icon);
            }
        }
    }

    @Override
    public void setIcon(int resId) {
        setIcon(getContext().getResources().getDrawable(resId));
    }

    @Override
    public void setCancelable(boolean flag) {
        this.cancelable = flag;
        super.setCancelable(flag);
    }

    @Override
    public void setOnKeyListener(OnKeyListener onKeyListener) {
        super.setOnKeyListener(onKeyListener);
    }

    @Override
    public void setInverseBackgroundForced(boolean forceInverseBackground) {
        super.setInverseBackgroundForced(forceInverseBackground);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        View contentView = contentViewRef == null ? null : contentViewRef.get();
        if(contentView != null) {
            View message = contentView.findViewById(android.R.id.message);
            View custom = contentView.findViewById(android.R.id.custom);
            int messageV = message == null? View.GONE : message.getVisibility();
            int customV = custom == null? View.GONE : custom.getVisibility();

            // リストのみの場合はレイアウトに手を加えない
            if(messageV != View.GONE || customV != View.GONE) {

                // list を表示しない
                View list = contentView.findViewById(android.R.id.list);
                if(list != null) {
                    list.setVisibility(View.GONE);
                }

                // 罫線を表示
                View header = contentView.findViewById(ResourceIds.ViewIds.hr_header);
                if(header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                View footer = contentView.findViewById(ResourceIds.ViewIds.hr_footer);
                if(footer != null) {
                    footer.setVisibility(View.VISIBLE);
                }
            }
        }

        // This registers the view contentViewRef now holds, with zero spacing, just before
        // super.onCreate builds the window content from it. Every visibility change above must run
        // before this call.
        super.setView(contentView, 0, 0, 0, 0);
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        // The window background is replaced with the ColorIds resource, so the inflated layout
        // supplies the visible frame.
        w.setBackgroundDrawableResource(ResourceIds.ColorIds.transparent_rectangle);
    }

    private static void applyTheme(View view, ThemeSource themeSource) {
        ViewScaler.applyTheme(view, themeSource);
    }

    /**
     * This ArrayAdapter styles each row with the current ThemeManager theme and fits check marks
     * to the list's choice mode.
     */
    public static class ThemedArrayAdapter<T> extends ArrayAdapter<T> {
        private LayoutInflater inflater;

        /**
         * Contains the ID of the layout file used to create views.
         */
        private int resourceId;

        /**
         * Contains the ID of the TextView within the layout file.
         */
        private int textViewId;

        /**
         * Contains the ID of the layout file used to create drop down views.
         */
        private int dropDownResourceId;

        /**
         * Constructor
         *
         * @param context The current context.
         * @param textViewResourceId The resource ID for a layout file containing a TextView to use when
         *                 instantiating views.
         * @param objects The objects to represent in the ListView.
         */
        public ThemedArrayAdapter(Context context, int textViewResourceId, T[] objects) {
            super(context, textViewResourceId, 0, Arrays.asList(objects));

            inflater = null;
            resourceId = 0;
            textViewId = 0;
            dropDownResourceId = 0;

            this.resourceId = textViewResourceId;
        }

        /**
         * Sets the layout resource to create the drop down views.
         *
         * @param resource the layout resource defining the drop down views
         * @see #getDropDownView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public void setDropDownViewResource(int resource) {
            super.setDropDownViewResource(resource);
            this.dropDownResourceId = resource;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // dropDownResourceId stays 0 until setDropDownViewResource is called, so that call
            // must come before any drop-down view is requested.
            return populateView(position, convertView, parent, dropDownResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return populateView(position, convertView, parent, resourceId);
        }

        private View populateView(int position, View convertView, ViewGroup parent, int resId) {
            TextView text;

            if (inflater == null) {
                inflater = LayoutInflater.from(getContext());
            }

            if (convertView == null) {
                convertView = inflater.inflate(resId, parent, false);
                // The minimum height is applied only when a row is freshly inflated. Recycled rows
                // keep the height they were given at inflation.
                convertView.setMinimumHeight(Math.round(ThemeManager.getInstance().getDimensionConverter().toPixels(64.0F)));
            }

            try {
                // The superclass receives 0 as the TextView id and textViewId stays 0, so the root
                // of the row layout must itself be a TextView. The simple_list_item layouts used
                // here satisfy this.
                if (textViewId == 0) {
                    //  The layout itself must be a TextView
                    text = (TextView) convertView;
                } else {
                    text = (TextView) convertView.findViewById(textViewId);
                }
            } catch (ClassCastException e) {
                Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }

            T item = getItem(position);
            if (item instanceof CharSequence) {
                text.setText((CharSequence) item);
            } else {
                text.setText(item.toString());
            }

            // テキストの装飾
            ThemeSource themeSource = ThemeManager.getInstance().getThemeSource();
            // The theme is re-applied on every bind, not only on inflation, so recycled rows pick
            // up the current theme source.
            ViewScaler.applyTheme(convertView, themeSource);
            // Text views that implement EventHandler are left without the typeface, paint and
            // colour settings below.
            if(!(text instanceof EventHandler)) {
                CalendarColorSet colorSet = themeSource.getColorSet();
                Typeface typeface = themeSource.getTypeface();
                FontSpec fontSpec = themeSource.getFont();

                // 文字装飾を適用
                text.setIncludeFontPadding(false);
                text.setTypeface(typeface);
                text.getPaint().setSubpixelText(true);
                if(fontSpec != null) {
                    text.getPaint().setFakeBoldText(fontSpec.bold);
                }
                text.setTextColor(colorSet.title_color);
            }
            // The check mark is replaced only when the row is a CheckedTextView inside a ListView.
            // Its drawable depends on the list's choice mode, and CHOICE_MODE_NONE keeps the
            // layout's own mark.
            if(text instanceof CheckedTextView) {

                Context context = getContext();
                Drawable drawable = null;
                if(parent instanceof ListView) {
                    switch(((ListView) parent).getChoiceMode()) {
                    case ListView.CHOICE_MODE_MULTIPLE:
                    case ListView.CHOICE_MODE_MULTIPLE_MODAL:
                        // 複数選択 (チェックボックス)
                        drawable = DrawableFactory.createDefaultDrawable(context);
                        ((CheckedTextView) text).setCheckMarkDrawable(drawable);
                        break;
                    case ListView.CHOICE_MODE_SINGLE:
                        // 単一選択 (ラジオボタン)
                        drawable = DrawableFactory.createPlainDrawable(context);
                        ((CheckedTextView) text).setCheckMarkDrawable(drawable);
                        break;
                    case ListView.CHOICE_MODE_NONE:
                    default:
                        // 選択なし
                        break;
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * This builder fills its own inflated layout instead of the framework's, and attaches it in
     * create(). The framework setters are forwarded to the themed methods below.
     */
    public static class ThemedAlertDialogBuilder extends AlertDialog.Builder {
        private WeakReference<Dialog> dialogRef = null;

        private WeakReference<View> contentViewRef = null;

        /** Holds the inflated layout until create() attaches it. */
        private View pendingContentView = null;

        private int layoutResId = ResourceIds.LayoutIds.quatefen_alert_dialog;

        private boolean cancelable = true;

        private final WeakReference<Context> contextRef;

        // The framework setters are routed to the themed implementations below.

        @Override
        public AlertDialog.Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            return setItemsAdapter(adapter, listener);
        }

        @Override
        public AlertDialog.Builder setCancelable(boolean cancelable) {
            return setCancelableFlag(cancelable);
        }

        @Override
        @Deprecated
        public AlertDialog.Builder setCursor(Cursor cursor, DialogInterface.OnClickListener listener, String labelColumn) {
            return setCursorUnsupported(cursor, listener, labelColumn);
        }

        @Override
        @Deprecated
        public AlertDialog.Builder setCustomTitle(View customTitleView) {
            return setCustomTitleView(customTitleView);
        }

        @Override
        public AlertDialog.Builder setIcon(int iconId) {
            return setIconDrawable(iconId);
        }

        @Override
        public AlertDialog.Builder setIcon(Drawable icon) {
            return setIconDrawable(icon);
        }

        @Override
        public AlertDialog.Builder setInverseBackgroundForced(boolean useInverseBackground) {
            return applyInverseBackground(useInverseBackground);
        }

        @Override
        public AlertDialog.Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            return setItemsRes(itemsId, listener);
        }

        @Override
        public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            return setItemsList(items, listener);
        }

        @Override
        public AlertDialog.Builder setMessage(int messageId) {
            return setMessageText(messageId);
        }

        @Override
        public AlertDialog.Builder setMessage(CharSequence message) {
            return setMessageText(message);
        }

        @Override
        public AlertDialog.Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems,
                DialogInterface.OnMultiChoiceClickListener listener) {
            return setMultiChoiceRes(itemsId, checkedItems, listener);
        }

        @Override
        @Deprecated
        public AlertDialog.Builder setMultiChoiceItems(Cursor cursor, String isCheckedColumn, String labelColumn,
                DialogInterface.OnMultiChoiceClickListener listener) {
            return setMultiChoiceCursorUnsupported(cursor, isCheckedColumn, labelColumn, listener);
        }

        @Override
        public AlertDialog.Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
                DialogInterface.OnMultiChoiceClickListener listener) {
            return setMultiChoiceList(items, checkedItems, listener);
        }

        @Override
        public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return addNegativeButton(textId, listener);
        }

        @Override
        public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return addNegativeButton(text, listener);
        }

        @Override
        public AlertDialog.Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return addNeutralButton(textId, listener);
        }

        @Override
        public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return addNeutralButton(text, listener);
        }

        @Override
        public AlertDialog.Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            return applyCancelListener(onCancelListener);
        }

        @Override
        public AlertDialog.Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
            return setItemSelectedListener(listener);
        }

        @Override
        public AlertDialog.Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
            return applyKeyListener(onKeyListener);
        }

        @Override
        public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return addPositiveButton(textId, listener);
        }

        @Override
        public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return addPositiveButton(text, listener);
        }

        @Override
        public AlertDialog.Builder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
            return setSingleChoiceRes(itemsId, checkedItem, listener);
        }

        @Override
        @Deprecated
        public AlertDialog.Builder setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn,
                DialogInterface.OnClickListener listener) {
            return setSingleChoiceCursorUnsupported(cursor, checkedItem, labelColumn, listener);
        }

        @Override
        public AlertDialog.Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem,
                DialogInterface.OnClickListener listener) {
            return setSingleChoiceAdapter(adapter, checkedItem, listener);
        }

        @Override
        public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                DialogInterface.OnClickListener listener) {
            return setSingleChoiceList(items, checkedItem, listener);
        }

        @Override
        public AlertDialog.Builder setTitle(int titleId) {
            return setTitleText(titleId);
        }

        @Override
        public AlertDialog.Builder setTitle(CharSequence title) {
            return setTitleText(title);
        }

        @Override
        public AlertDialog.Builder setView(View view) {
            return setCustomView(view);
        }

        /**
         * Constructs a new Builder with the specified Context.
         *
         * @param context The parent context
         */
        public ThemedAlertDialogBuilder(Context context) {
            super(context);
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        public Context getContext() {
            // This may return null once the context has been collected. The resource-id overloads
            // then fail on their getContext() call.
            return contextRef.get();
        }

        /**
         * Set a custom view to be the contents of the Dialog.
         *
         * @param view The view to use as the contents of the Dialog.
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder setCustomView(View view) {

            // ビュー設定
            ensureContentView();
            View contentView = contentViewRef == null ? null : contentViewRef.get();
            // If a layout is held, the given view replaces any earlier custom view inside
            // android.R.id.custom. A layout without a ViewGroup there is rejected.
            if(contentView != null) {

                View custom = contentView.findViewById(android.R.id.custom);
                if(custom != null && (custom instanceof ViewGroup)) {
                    custom.setVisibility(View.VISIBLE);
                    ViewGroup viewGroup = (ViewGroup)custom;
                    viewGroup.removeAllViews();
                    viewGroup.addView(view);
                } else {
                    throw new RuntimeException("Invalid dialog layout.");
                }
            } else {
                // This path is reached only when the weakly held layout has been cleared. The
                // given view then becomes the whole content and is passed to the framework
                // builder.
                this.contentViewRef = new WeakReference<View>(view);
                super.setView(view);
            }
            return this;
        }

        private void ensureContentView() {
            if(this.contentViewRef == null) {
                // The layout is inflated once, on the first setter that needs it, and is held
                // until create() attaches it.
                View contentView = LayoutInflater.from(getContext()).inflate(layoutResId, null, false);
                applyTheme(contentView, ThemeManager.getInstance().getThemeSource());
                this.contentViewRef = new WeakReference<View>(contentView);
                this.pendingContentView = contentView;
            }
        }

        /**
         * Replace the contents of the header with a custom title view.
         *
         * @param customTitleView The view to use as the title for the
         *        title bar instead of a simple text
         *
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        @Deprecated
        public ThemedAlertDialogBuilder setCustomTitleView(View customTitleView) {

            ensureContentView();
            View contentView = contentViewRef == null ? null : contentViewRef.get();
            if(contentView != null) {

                // The header is always made visible here, and its children are replaced by the
                // given view, including the default title TextView.
                View header = contentView.findViewById(ResourceIds.ViewIds.header);
                if(header != null && header.getVisibility() != View.VISIBLE) {
                    header.setVisibility(View.VISIBLE);
                }

                if(header != null && (header instanceof ViewGroup)) {
                    ViewGroup headerView = (ViewGroup)header;
                    headerView.removeAllViews();
                    headerView.addView(customTitleView);
                }
            }
            return this;
        }

        @Override
        public AlertDialog create() {
            View contentView = contentViewRef == null ? null : contentViewRef.get();
            if(contentView != null) {
                View message = contentView.findViewById(android.R.id.message);
                View custom = contentView.findViewById(android.R.id.custom);
                int messageV = message == null? View.GONE : message.getVisibility();
                int customV = custom == null? View.GONE : custom.getVisibility();

                // リストのみの場合はレイアウトに手を加えない
                if(messageV != View.GONE || customV != View.GONE) {

                    // list を表示しない
                    View list = contentView.findViewById(android.R.id.list);
                    if(list != null) {
                        list.setVisibility(View.GONE);
                    }

                    // 罫線を表示
                    View header = contentView.findViewById(ResourceIds.ViewIds.hr_header);
                    if(header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    View footer = contentView.findViewById(ResourceIds.ViewIds.hr_footer);
                    if(footer != null) {
                        footer.setVisibility(View.VISIBLE);
                    }
                }

            }

            // The dialog is created first and its reference stored, then the inflated layout is
            // attached. The button and list click handlers read dialogRef lazily, so a click
            // before create() passes a null dialog to the listener and dismisses nothing.
            AlertDialog alertDialog = super.create();
            // The cancelable flag also controls whether touching outside the dialog cancels it.
            alertDialog.setCanceledOnTouchOutside(cancelable);
            this.dialogRef = new WeakReference<Dialog>(alertDialog);
            if(contentView != null) {
                alertDialog.setView(contentView, 0, 0, 0, 0);
            }
            Window w = alertDialog.getWindow();
            // The window background is replaced with the ColorIds resource, so the inflated layout
            // supplies the visible frame.
            w.setBackgroundDrawableResource(ResourceIds.ColorIds.transparent_rectangle);
            return alertDialog;
        }

        @Override
        public AlertDialog show() {
            // super.show() goes through the overridden create(), so dialogRef and the themed
            // layout are set up here too.
            return super.show();
        }

        private void bindButton(int buttonId, final int which, CharSequence buttonText, final DialogInterface.OnClickListener listener) {

            ensureContentView();
            View contentView = contentViewRef == null ? null : contentViewRef.get();
            if(contentView != null) {

                // footer を表示
                View footer = contentView.findViewById(ResourceIds.ViewIds.footer);
                // The footer becomes visible once any button is bound, and it stays visible even
                // if every button text is empty.
                if(footer != null && footer.getVisibility() != View.VISIBLE) {
                    footer.setVisibility(View.VISIBLE);
                }

                // ボタン設定
                View button = contentView.findViewById(buttonId);
                if(button != null && (button instanceof Button)) {
                    final Button button2 = (Button)button;
                    // Empty or null text hides this button, but its click listener is still
                    // replaced.
                    button2.setVisibility(TextUtils.isEmpty(buttonText)? View.GONE : View.VISIBLE);
                    button2.setText(buttonText);
                    button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is resolved at click time, because buttons are bound
                            // before create() sets dialogRef.
                            Dialog dialog = dialogRef == null ? null : dialogRef.get();
                            if(listener != null) {
                                listener.onClick(dialog, which);
                            }
                            if(dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        }

        /**
         * Sets the callback that will be called if the dialog is canceled.
         *
         * @param onCancelListener The {@link android.content.DialogInterface.OnCancelListener} to use.
         * @return This Builder object to allow for chaining of calls to set
         *         methods
         */
        public ThemedAlertDialogBuilder applyCancelListener(final DialogInterface.OnCancelListener onCancelListener) {
            // The cast holds because the superclass returns this builder.
            return (ThemedAlertDialogBuilder)super.setOnCancelListener(onCancelListener);
        }


        /**
         * Set a listener to be invoked when the negative button of the dialog is pressed.
         *
         * @param text The text to display in the negative button
         * @param listener The {@link android.content.DialogInterface.OnClickListener} to use.
         *
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public ThemedAlertDialogBuilder addNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            bindButton(android.R.id.button3, Dialog.BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public ThemedAlertDialogBuilder addNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return addNegativeButton(getContext().getString(textId), listener);
        }

        /**
         * Set a listener to be invoked when the neutral button of the dialog is pressed.
         *
         * @param text The text to display in the neutral button
         * @param listener The {@link android.content.DialogInterface.OnClickListener} to use.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public ThemedAlertDialogBuilder addNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            bindButton(android.R.id.button2, Dialog.BUTTON_NEUTRAL, text, listener);
            return this;
        }

        public ThemedAlertDialogBuilder addNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return addNeutralButton(getContext().getString(textId), listener);
        }

        /**
         * Set a listener to be invoked when the positive button of the dialog is pressed.
         *
         * @param text The text to display in the positive button
         * @param listener The {@link android.content.DialogInterface.OnClickListener} to use.
         *
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public ThemedAlertDialogBuilder addPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            bindButton(android.R.id.button1, Dialog.BUTTON_POSITIVE, text, listener);
            return this;
        }

        public ThemedAlertDialogBuilder addPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return addPositiveButton(getContext().getText(textId), listener);
        }

        /**
         * Set the Dialog's title from a CharSequence.
         *
         * @param title The title to display in the Dialog.
         *
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder setTitleText(CharSequence title) {

            ensureContentView();
            View contentView = contentViewRef == null ? null : contentViewRef.get();
            if(contentView != null) {

                int visiblity = TextUtils.isEmpty(title)? View.GONE : View.VISIBLE;

                // header を表示
                View header = contentView.findViewById(ResourceIds.ViewIds.header);
                // An empty or null title hides the whole header. Calling this after
                // setCustomTitleView with an empty title therefore hides the custom title too.
                if(header != null && header.getVisibility() != visiblity) {
                    header.setVisibility(visiblity);
                }

                View titleView = contentView.findViewById(android.R.id.title);
                if(titleView != null && (titleView instanceof TextView)) {
                    TextView titleView2 = (TextView)titleView;
                    titleView2.setVisibility(visiblity);
                    titleView2.setText(title);
                }
            }
            return this;
        }

        /**
         * Set the Dialog's title from a resource identifier
         *
         * @param titleId The title's resource identifier
         *
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder setTitleText(int titleId) {
            return setTitleText(getContext().getText(titleId));
        }

        /**
         * Set the message to display using the given CharSequence.
         *
         * @param message The message to display in the Dialog.
         *
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder setMessageText(CharSequence message) {

            ensureContentView();
            View contentView = contentViewRef == null ? null : contentViewRef.get();
            if(contentView != null) {

                View msgView = contentView.findViewById(android.R.id.message);
                if(msgView != null && (msgView instanceof TextView)) {
                    TextView msgView2 = (TextView)msgView;
                    msgView2.setVisibility(TextUtils.isEmpty(message)? View.GONE : View.VISIBLE);
                    msgView2.setText(message);
                }
            }
            return this;
        }

        /**
         * Set the message to display using the given resource id.
         *
         * @param messageId The message's resource identifier
         *
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder setMessageText(int messageId) {
            return setMessageText(getContext().getText(messageId));
        }

        /**
         * Set the {@link Drawable} to be used as the icon.
         * Does nothing when {@link ThemeManager#hasTheme()} is true.
         *
         * @param drawable The Drawable to use as the icon or null if you don't
         *        want an icon.
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder setIconDrawable(Drawable drawable) {

            // The layout is inflated before the theme check, so the content exists even when the
            // icon is ignored. While a theme is active, this leaves the icon view untouched.
            ensureContentView();
            if(ThemeManager.getInstance().hasTheme()) {
                return this;
            }

            View contentView = contentViewRef == null ? null : contentViewRef.get();
            if(contentView != null) {

                View iconView = contentView.findViewById(android.R.id.icon);
                if(iconView != null && (iconView instanceof ImageView)) {
                    ImageView iconView2 = (ImageView)iconView;
                    // A null drawable hides the icon view.
                    iconView2.setVisibility(drawable == null? View.GONE : View.VISIBLE);
                    iconView2.setImageDrawable(drawable);
                }
            }
            return this;
        }

        /**
         * Set the resource id of the {@link Drawable} to be used as the icon.
         *
         * @param iconId The resource id of the icon drawable.
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder setIconDrawable(int iconId) {
            return setIconDrawable(getContext().getResources().getDrawable(iconId));
        }

        /**
         * Sets whether the dialog is cancelable or not, also when touched outside.  Default is true.
         *
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder setCancelableFlag(boolean cancelable) {
            this.cancelable = cancelable;
            // The flag is stored so that create() can also apply it to touches outside the dialog.
            return (ThemedAlertDialogBuilder)super.setCancelable(cancelable);
        }

        /**
         * Sets the callback that will be called if a key is dispatched to the dialog.
         *
         * @param onKeyListener The {@link android.content.DialogInterface.OnKeyListener} to use.
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder applyKeyListener(DialogInterface.OnKeyListener onKeyListener) {
            return (ThemedAlertDialogBuilder)super.setOnKeyListener(onKeyListener);
        }

        @SuppressWarnings("deprecation")
        public ThemedAlertDialogBuilder applyInverseBackground(boolean useInverseBackground) {
            return (ThemedAlertDialogBuilder)super.setInverseBackgroundForced(useInverseBackground);
        }

        /**
         * Set a list of items to be displayed in the dialog as the content,
         * you will be notified of the selected item via the supplied listener.
         *
         * @param adapter The adapter supplying the items of the list.
         * @param listener The listener to be notified of selections
         *
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder setItemsAdapter(ListAdapter adapter, final DialogInterface.OnClickListener listener) {

            ensureContentView();
            View contentView = contentViewRef == null ? null : contentViewRef.get();
            if(contentView != null) {

                View list = contentView.findViewById(android.R.id.list);
                if(list != null && (list instanceof ListView)) {
                    ListView list2 = (ListView)list;
                    list2.setVisibility(View.VISIBLE);

                    list2.setAdapter(adapter);
                    list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
                            // The listener, if any, runs first with the dialog, or null before
                            // create(). The dialog is then dismissed, so a plain item list closes on
                            // any row click.
                            Dialog dialog = dialogRef == null ? null : dialogRef.get();
                            if(listener != null) {
                                listener.onClick(dialog, position);
                            }
                            if(dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
            return this;
        }

        /**
         * Sets the callback that will be called if a list selection changed.
         *
         * @param listener The listener to use.
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder setItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
            // This does not inflate the layout. It has an effect only after a list setter has run,
            // and otherwise returns without change.
            View contentView = contentViewRef == null ? null : contentViewRef.get();
            if(contentView != null) {

                View list = contentView.findViewById(android.R.id.list);
                if(list != null && (list instanceof ListView)) {
                    ListView list2 = (ListView)list;
                    list2.setOnItemSelectedListener(listener);
                }
            }
            return this;
        }

        /**
         * Set a list of items to be displayed in the dialog as the content,
         * you will be notified of the selected item via the supplied listener.
         *
         * @param items The items to be displayed as a list.
         * @param listener The listener to be notified of selections
         *
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder setItemsList(CharSequence[] items, DialogInterface.OnClickListener listener) {
            // Each row must be a TextView, which android.R.layout.simple_list_item_1 satisfies.
            return setItemsAdapter(new ThemedArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_1, items), listener);
        }

        /**
         * Set a list of items to be displayed in the dialog as the content,
         * you will be notified of the selected item via the supplied listener.
         * This should be an array type i.e. R.array.foo
         *
         * @param itemsId the resource id of an array i.e. R.array.foo
         * @param listener The listener to be notified of selections
         *
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder setItemsRes(int itemsId, DialogInterface.OnClickListener listener) {
            return setItemsList(getContext().getResources().getStringArray(itemsId), listener);
        }

        /**
         * Not supported; always throws {@link UnsupportedOperationException}.
         */
        @Deprecated
        public ThemedAlertDialogBuilder setCursorUnsupported(Cursor cursor,
                OnClickListener listener, String labelColumn) {
            // The Cursor variant always throws, so callers must pass arrays or adapters.
            throw new UnsupportedOperationException("Not implemented of JAlertDialog.Builder#setCursor.");
        }

        /**
         * Set a list of items to be displayed in the dialog as the content,
         * you will be notified of the selected item via the supplied listener.
         * The list will have a check mark displayed to the right of the text for each checked
         * item. Clicking on an item in the list will not dismiss the dialog.
         * Clicking on a button will dismiss the dialog.
         *
         * @param items the items to display in the list
         * @param checkedItems specifies which items are checked. It may be null in which case no
         *        items are checked. Items without an entry are unchecked.
         * @param listener notified when an item on the list is clicked. The dialog will not be
         *        dismissed when an item is clicked. It will only be dismissed if clicked on a
         *        button, if no buttons are supplied it's up to the user to dismiss the dialog.
         *
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public ThemedAlertDialogBuilder setMultiChoiceList(CharSequence[] items, boolean[] checkedItems, final OnMultiChoiceClickListener listener) {

            ensureContentView();
            View contentView = contentViewRef == null ? null : contentViewRef.get();
            if(contentView != null) {

                View list = contentView.findViewById(android.R.id.list);
                if(list != null && (list instanceof ListView)) {
                	// This adapter sets the multiple-choice check mark in populateView, because
                	// the list's choice mode is CHOICE_MODE_MULTIPLE by the time rows are bound.
                	ThemedArrayAdapter<CharSequence> adapter = new ThemedArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_multiple_choice, items) {
                	};
                    ListView list2 = (ListView)list;
                    list2.setVisibility(View.VISIBLE);

                    // The choice mode is set before the adapter, so the first bind already sees
                    // the multiple-choice check mark.
                    list2.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    list2.setAdapter(adapter);
                    list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @SuppressWarnings("rawtypes")
						@Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
                            Dialog dialog = dialogRef == null ? null : dialogRef.get();
                            boolean checkState = false;
                            if(parent instanceof ListView) {
                            	SparseBooleanArray checked = ((ListView)parent).getCheckedItemPositions();
                            	if(checked != null) {
	                                checkState = checked.valueAt(position);
                            	}
                            }
                            // Clicking a row reports its position and state but never dismisses
                            // the dialog. Only a bound button closes it.
                            if(listener != null) {
                                listener.onClick(dialog, position, checkState);
                            }
                            // 複数選択は自動で dismiss しない
                        }
                    });
                    // The check state is written only after setChoiceMode and setAdapter, because
                    // a ListView keeps item checks only once a choice mode is set. A null or short
                    // checkedItems array leaves the remaining rows unchecked. For example, 3 items
                    // with {true} check row 0 and leave rows 1 and 2 unchecked.
                    for(int i=0; i<adapter.getCount(); i++) {
                        list2.setItemChecked(i, checkedItems != null && i < checkedItems.length? checkedItems[i] : false);
                    }
                }
            }
            return this;
        }

        /**
         * Not supported; always throws {@link UnsupportedOperationException}.
         */
        @Deprecated
        public ThemedAlertDialogBuilder setMultiChoiceCursorUnsupported(Cursor cursor,
                String isCheckedColumn, String labelColumn,
                OnMultiChoiceClickListener listener) {
            throw new UnsupportedOperationException("Not implemented of JAlertDialog.Builder#setMultiChoiceItems.");
        }

        /**
         * Set a list of items to be displayed in a multi-choice list in the dialog as the content,
         * you will be notified of the selected item via the supplied listener.
         * This should be an array type i.e. R.array.foo. The list will have
         * a check mark displayed to the right of the text for each checked
         * item. Clicking on an item in the list will not dismiss the dialog.
         * Clicking on a button will dismiss the dialog.
         *
         * @param itemsId the resource id of an array i.e. R.array.foo
         * @param checkedItems specifies which items are checked. It may be null in which case no
         *        items are checked. Items without an entry are unchecked.
         * @param listener notified when an item on the list is clicked. The dialog will not be
         *        dismissed when an item is clicked. It will only be dismissed if clicked on a
         *        button, if no buttons are supplied its up to the user to dismiss the dialog.
         *
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder setMultiChoiceRes(int itemsId, boolean[] checkedItems, final OnMultiChoiceClickListener listener) {
            return setMultiChoiceList(getContext().getResources().getStringArray(itemsId), checkedItems, listener);
        }

        /**
         * Set a list of items to be displayed in a single-choice list in the dialog as the content,
         * you will be notified of the selected item via the supplied listener.
         *
         * @param adapter the adapter supplying the items of the list
         * @param checkedItem specifies which item is checked. If -1 no items are checked.
         * @param listener notified when an item on the list is clicked.
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder setSingleChoiceAdapter(ListAdapter adapter, int checkedItem, final DialogInterface.OnClickListener listener) {

            ensureContentView();
            View contentView = contentViewRef == null ? null : contentViewRef.get();
            if(contentView != null) {

                View list = contentView.findViewById(android.R.id.list);
                if(list != null && (list instanceof ListView)) {
                    ListView list2 = (ListView)list;
                    list2.setVisibility(View.VISIBLE);

                    // The choice mode is set before the adapter, so the first bind already sees
                    // the single-choice check mark.
                    list2.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    list2.setAdapter(adapter);
                    list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
                            // Clicking a row reports the position but does not dismiss the dialog.
                            // Only a bound button closes it.
                            Dialog dialog = dialogRef == null ? null : dialogRef.get();
                            if(listener != null) {
                                listener.onClick(dialog, position);
                            }
                            // 単一選択は自動で dismiss しない
                        }
                    });
                    // A negative checkedItem, such as -1, checks nothing. Otherwise the row is
                    // checked and scrolled into view.
                    if(checkedItem >= 0) {
	                    list2.setItemChecked(checkedItem, true);
	                    list2.setSelection(checkedItem);
                    }
                }
            }
            return this;
        }

        /**
         * Set a list of items to be displayed in a single-choice list in the dialog as the content,
         * you will be notified of the selected item via the supplied listener.
         *
         * @param items the array of strings to display in the list
         * @param checkedItem specifies which item is checked. If -1 no items are checked.
         * @param listener notified when an item on the list is clicked.
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder setSingleChoiceList(CharSequence[] items, int checkedItem, final DialogInterface.OnClickListener listener) {
            return setSingleChoiceAdapter(new ThemedArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_single_choice, items), checkedItem, listener);
        }

        /**
         * Set a list of items to be displayed in a single-choice list in the dialog as the content,
         * you will be notified of the selected item via the supplied listener.
         * This should be an array type i.e. R.array.foo.
         *
         * @param itemsId the resource id of an array i.e. R.array.foo
         * @param checkedItem specifies which item is checked. If -1 no items are checked.
         * @param listener notified when an item on the list is clicked.
         * @return This Builder object to allow for chaining of calls to set
         *         methods.
         */
        public ThemedAlertDialogBuilder setSingleChoiceRes(int itemsId, int checkedItem, final DialogInterface.OnClickListener listener) {
            return setSingleChoiceList(getContext().getResources().getStringArray(itemsId), checkedItem, listener);
        }

        /**
         * Not supported; always throws {@link UnsupportedOperationException}.
         */
        @Deprecated
        public ThemedAlertDialogBuilder setSingleChoiceCursorUnsupported(Cursor cursor, int checkedItem,
                String labelColumn, final OnClickListener listener) {
            throw new UnsupportedOperationException("Not implemented of JAlertDialog.Builder#setSingleChoiceItems.");
        }

    }
}
