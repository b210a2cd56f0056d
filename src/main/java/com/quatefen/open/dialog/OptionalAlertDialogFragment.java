/*
 * Wraps a themed alert dialog in a support DialogFragment and routes its events back to a caller.
 * A static factory packs a request code and the Builder's bundle into the fragment arguments and
 * records the target fragment. onCreateDialog turns those arguments into title, message, icon and
 * buttons, restores the request code and data, and may add a checkbox. Clicks, multi-choice
 * checks, cancel and dismiss all arrive at this fragment, which passes them with the request code
 * and data to the target fragment first, or else to the activity, whichever implements the
 * matching callback.
 */
package com.quatefen.open.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.dialog.QuatefenAlertDialog;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.util.DimensionConverter;
import com.quatefen.sdk_ui.widget.JCheckBox;

import java.lang.ref.WeakReference;

/**
 * {@link com.quatefen.sdk_ui.dialog.QuatefenAlertDialog}のラッパーFragment！
 */
public class OptionalAlertDialogFragment extends android.support.v4.app.DialogFragment implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener,
        DialogInterface.OnMultiChoiceClickListener {
    /**
     * Log tag for the debug-only traces in the event handlers.
     */
    private final static String TAG = "OptionalAlertDialogFragment";

    /**
     * Identifies the request in every callback; -1 when none was supplied. requestData is an
     * optional caller bundle under the "data" key and may stay null.
     */
    private int requestCode = -1;
    private Bundle requestData = null;

    /**
     * Collects dialog options into one Bundle using the same keys onCreateDialog reads; as a
     * Parcelable it writes only that bundle.
     */
    public static class Builder  implements Parcelable {
        private Bundle args = new Bundle();

        public Builder() {}

        private Bundle getArgs() {
            return args;
        }

        /**
         * Button labels are stored as ints, so onCreateDialog takes its Integer branch rather than
         * the String one.
         */
        public Builder setNegativeButton(int label) {
            args.putInt("arg_button_negative", label);
            return this;
        }

        public Builder setPositiveButton(int label) {
            args.putInt("arg_button_positive", label);
            return this;
        }

        public Builder setTitle(int resId) {
            args.putInt("title", resId);
            return this;
        }
        /**
         * A message stored as a CharSequence is passed on as text, while the title set above is an
         * int and goes through the Integer path.
         */
        public Builder setMessage(CharSequence message) {
            args.putCharSequence("message", message);
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The whole option set travels as one nullable bundle; the private constructor below
            // reads it back in the same form.
            ParcelUtil.writeNullableBundle(dest, this.args);
        }

        public static final Parcelable.Creator<Builder> CREATOR = new Creator<Builder>() {
            @Override
            public Builder createFromParcel(Parcel source) {
                return new Builder(source);
            }

            @Override
            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        };
        private Builder(Parcel in) {
            this.args = ParcelUtil.readNullableBundle(in);
        }
    }

    public OptionalAlertDialogFragment() {
    }

    /**
     * Accessors used by the checkbox listener, which reaches this fragment through a weak
     * reference.
     */
    private int getRequestCode() {
        return this.requestCode;
    }

    private Bundle getRequestData() {
        return this.requestData;
    }

    /**
     * The request code goes both to setTargetFragment and, through show, into the arguments, from
     * which onCreateDialog restores it.
     */
    private static OptionalAlertDialogFragment newInstance(android.support.v4.app.Fragment fm, int requestCode, Bundle args) {
        OptionalAlertDialogFragment frag = new OptionalAlertDialogFragment();
        frag.setTargetFragment(fm, requestCode);
        frag.setArguments(args);
        return frag;
    }

    /**
     * ダイアログのインスタンスを生成する。
     * @param fm 結果を受け取るFragment
     * @param requestCode リクエストコード
     * @param builder 引数
     * @return ダイアログ
     */
    public static OptionalAlertDialogFragment show(android.support.v4.app.Fragment fm, int requestCode, Builder builder){
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        // putAll runs after the request code is written, so a "request_code" key in the builder's
        // bundle would override it; a null builder leaves only the request code.
        if(builder != null) args.putAll(builder.getArgs());

        return newInstance(fm, requestCode, args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // パラメータの取得
        Bundle arguments = getArguments();

        // ダイアログの作成
        QuatefenAlertDialog.ThemedAlertDialogBuilder builder = new QuatefenAlertDialog.ThemedAlertDialogBuilder(getActivity());
        // Each option is applied only when its key is present and the stored value has one of the
        // accepted types; a value of any other type is ignored without error. For example, a title
        // stored by Builder.setTitle is an Integer and reaches setTitleText(int).
        if(arguments != null) {
            if (arguments.containsKey("title")) {
                Object obj = arguments.get("title");
                if (obj instanceof CharSequence) {
                    builder.setTitleText((CharSequence) obj);
                } else if (obj instanceof Integer) {
                    builder.setTitleText((int) obj);
                }
            }
            if (arguments.containsKey("message")) {
                Object obj = arguments.get("message");
                if (obj instanceof CharSequence) {
                    builder.setMessageText((CharSequence) obj);
                } else if (obj instanceof Integer) {
                    builder.setMessageText((int) obj);
                }
            }
            if (arguments.containsKey("arg_icon")) {
                Object obj = arguments.get("arg_icon");
                // The icon accepts a Bitmap, wrapped in a BitmapDrawable with this fragment's
                // resources, or an Integer passed to setIconDrawable(int).
                if (obj instanceof Bitmap) {
                    builder.setIconDrawable(new BitmapDrawable(getResources(), (Bitmap) obj));
                } else if (obj instanceof Integer) {
                    builder.setIconDrawable((int) obj);
                }
            }
            if (arguments.containsKey("arg_button_positive")) {
                Object obj = arguments.get("arg_button_positive");
                // Buttons accept String rather than any CharSequence, so a label of another text
                // type falls through both branches and no button is added.
                if (obj instanceof String) {
                    builder.addPositiveButton((String) obj, this);
                } else if (obj instanceof Integer) {
                    builder.addPositiveButton((int) obj, this);
                }
            }
            if (arguments.containsKey("arg_button_negative")) {
                Object obj = arguments.get("arg_button_negative");
                if (obj instanceof String) {
                    builder.addNegativeButton((String) obj, this);
                } else if (obj instanceof Integer) {
                    builder.addNegativeButton((int) obj, this);
                }
            }
            // All three buttons share this fragment as listener, so the which value is what tells
            // them apart in onClick.
            if (arguments.containsKey("arg_button_neutral")) {
                Object obj = arguments.get("arg_button_neutral");
                if (obj instanceof String) {
                    builder.addNeutralButton((String) obj, this);
                } else if (obj instanceof Integer) {
                    builder.addNeutralButton((int) obj, this);
                }
            }
            // One flag feeds both the builder and setCancelable. Without the key, neither is called.
            if (arguments.containsKey("arg_cancelable")) {
                builder.setCancelableFlag(arguments.getBoolean("arg_cancelable"));
                setCancelable(arguments.getBoolean("arg_cancelable"));
            }
        }

        // パラメータの再設定
        if (savedInstanceState != null) {
            // Saved state wins over arguments so values restored after recreation are not replaced
            // by the originals; with neither bundle, the fields keep their current values.
            requestCode = !savedInstanceState.containsKey("request_code") ? -1 : savedInstanceState.getInt("request_code");
            requestData = !savedInstanceState.containsKey("data") ? null : savedInstanceState.getBundle("data");
        } else if(arguments != null) {
            requestCode = !arguments.containsKey("request_code") ? -1 : arguments.getInt("request_code");
            requestData = !arguments.containsKey("data") ? null : arguments.getBundle("data");
        }

        // 表示状態フラグ
        if(arguments != null && (getTargetFragment() instanceof CheckStateListener || getActivity() instanceof CheckStateListener)){
            // Reached only when the object from getTargetFragment() or from getActivity() implements CheckStateListener.
            // Otherwise no checkbox is added.
            DimensionConverter converter = ThemeManager.getInstance().getDimensionConverter();

            // [チェックボックス]表示状態を示す
            JCheckBox checkBox = new JCheckBox(getActivity());
            checkBox.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            checkBox.setText(com.pasonatquila.pasonamypage.R.string.default_calendar_select__never_ask);
            if(getTargetFragment() instanceof CheckStateListener) {
                // Needs requestCode and requestData to be set above first. The target fragment
                // is asked before the activity.
                checkBox.setChecked(((CheckStateListener) getTargetFragment()).isChecked(requestCode, requestData));
            } else if(getActivity() instanceof CheckStateListener) {
                checkBox.setChecked(((CheckStateListener) getActivity()).isChecked(requestCode, requestData));
            }
            // The click listener holds the fragment only weakly and returns early once it has been
            // collected, and it reads the request code and data through that reference at click
            // time.
            final WeakReference<OptionalAlertDialogFragment> fragmentRef = new WeakReference<>(this);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OptionalAlertDialogFragment f = fragmentRef.get();
                    if(f == null) return;
                    if(!(v instanceof CheckBox)) return;
                    CheckBox checkFlag = (CheckBox)v;
                    if(f.getTargetFragment() instanceof  CheckStateListener) {
                        ((CheckStateListener) f.getTargetFragment()).onCheckChanged(f.getRequestCode(), f.getRequestData(),checkFlag.isChecked());
                    } else if(getActivity() instanceof CheckStateListener){
                        ((CheckStateListener) getActivity()).onCheckChanged(f.getRequestCode(), f.getRequestData(),checkFlag.isChecked());
                    }
                }
            });
            // The checkbox sits in a vertical LinearLayout padded 20dp on the left and right and
            // 8dp at the bottom, then is handed to the builder as its custom view.
            LinearLayout customView = new LinearLayout(getActivity());
            customView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // dp sizes are converted by the theme's converter and then Math.round; a converted
            // 52.5 px, for example, becomes 53 px.
            customView.setPadding(Math.round(converter.dpToPx(20)), 0, Math.round(converter.dpToPx(20)), Math.round(converter.dpToPx(8)));
            customView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            customView.setOrientation(LinearLayout.VERTICAL);
            customView.addView(checkBox);
            builder.setCustomView(customView);
        }

        // ダイアログの生成
        AlertDialog dialog = builder.create();
        // Both dismiss and cancel are routed to this fragment, which forwards them to whichever of
        // getTargetFragment() or getActivity() implements the callback.
        dialog.setOnDismissListener(this);

        // キャンセルリスナーの設定
        dialog.setOnCancelListener(this);

        // 生成したダイアログを返す
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // request_code is always written, data only when non-null; onCreateDialog reads an absent
        // "data" key back as null.
        outState.putInt("request_code", requestCode);
        if(requestData != null) {
            outState.putBundle("data", requestData);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button uses this listener. The event goes only to the first of getTargetFragment() then getActivity() that
        // implements ClickCallback. With neither, it is only logged, and only in debug builds.
        if(AppBuildConfig.debugEnabled) Log.d(TAG,
                String.format("onClick(req=%d, param=%s, dialog=%s, which=%d)",
                requestCode, requestData, dialog, which));

        // 呼び出し元Fragmentへのコールバック
        if(getTargetFragment() instanceof JAlertDialogFragment.ClickCallback) {
            ((JAlertDialogFragment.ClickCallback) getTargetFragment()).onButtonClicked(requestCode, requestData, dialog, which);
        } else if(getActivity() instanceof JAlertDialogFragment.ClickCallback){
            ((JAlertDialogFragment.ClickCallback) getActivity()).onButtonClicked(requestCode, requestData, dialog, which);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Same target-before-activity order as button clicks, using MultiChoiceCallback.
        if(AppBuildConfig.debugEnabled) Log.d(TAG,
                String.format("onClick(req=%d, param=%s, dialog=%s, which=%d, isChecked=%b)",
                requestCode, requestData, dialog, which, isChecked));

        // 呼び出し元Fragmentへのコールバック
        if(getTargetFragment() instanceof JAlertDialogFragment.MultiChoiceCallback) {
            ((JAlertDialogFragment.MultiChoiceCallback) getTargetFragment()).onItemChecked(requestCode, requestData, dialog, which, isChecked);
        } else if(getActivity() instanceof JAlertDialogFragment.MultiChoiceCallback){
            ((JAlertDialogFragment.MultiChoiceCallback) getActivity()).onItemChecked(requestCode, requestData, dialog, which, isChecked);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Logs only when the app's debug flag is on; requestData is formatted with %s, so a null
        // bundle prints as null.
        if(AppBuildConfig.debugEnabled) Log.d(TAG,
                String.format("onCancel(req=%d, param=%s, dialog=%s)",
                requestCode, requestData, dialog));
        // super.onCancel runs before the caller is told, and the callback gets the same request
        // code and data as the button clicks.
        super.onCancel(dialog);

        // 呼び出し元Fragmentへのコールバック
        if(getTargetFragment() instanceof JAlertDialogFragment.CancelCallback) {
            ((JAlertDialogFragment.CancelCallback) getTargetFragment()).onCancelled(requestCode, requestData, dialog);
        } else if(getActivity() instanceof JAlertDialogFragment.CancelCallback){
            ((JAlertDialogFragment.CancelCallback) getActivity()).onCancelled(requestCode, requestData, dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(AppBuildConfig.debugEnabled) Log.d(TAG,
                String.format("onDismiss(code=%d, param=%s, dialog=%s)",
                        requestCode, requestData, dialog));
        // super.onDismiss runs first; the dismiss callback follows the same target-before-activity
        // order and is a separate interface from CancelCallback, so a caller may take one without
        // the other.
        super.onDismiss(dialog);

        // 呼び出し元Fragmentへのコールバック
        if(getTargetFragment() instanceof JAlertDialogFragment.DismissCallback) {
            ((JAlertDialogFragment.DismissCallback) getTargetFragment()).onDismissed(requestCode, requestData, dialog);
        } else if(getActivity() instanceof JAlertDialogFragment.DismissCallback){
            ((JAlertDialogFragment.DismissCallback) getActivity()).onDismissed(requestCode, requestData, dialog);
        }
    }

    /**
     * Contract for the optional checkbox: isChecked is asked each time the dialog is built to set
     * the initial state, and onCheckChanged is told the new state on each click. Implementing it
     * on the target fragment or the activity, with arguments present, is what makes the checkbox
     * appear.
     */
    public interface CheckStateListener {
        /**
         * チェック状態の変更を通知する
         */
        void onCheckChanged(int requestCode, Bundle data, boolean isChecked);
        /**
         * 状態を取得する
         */
        boolean isChecked(int requestCode, Bundle data);
    }
}
