/*
 * Shows an AlertDialog whose content is read entirely from the fragment's argument Bundle, and
 * reports its events together with a request code. Callers fill a Builder and pass it to
 * newInstance(), which merges its keys with request_code into the arguments and sets the target
 * fragment. onCreateDialog() then maps each known key onto a ThemedAlertDialogBuilder and
 * registers this fragment as every listener. The requestCode and data fields are the state echoed
 * back with each event, and they are restored from saved state when the fragment is re-created.
 */
package com.quatefen.sdk_ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ParcelUtil;

/**
 * Dialog fragment built entirely from its argument Bundle, with keys set through Builder. Clicks,
 * checks, cancel and dismiss are forwarded with requestCode and data to getTargetFragment() if it implements the
 * matching callback, otherwise to getActivity().
 */
public class JAlertDialogFragment extends DialogFragment
        implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnMultiChoiceClickListener {
    private final static String TAG = JAlertDialogFragment.class.getSimpleName();

    /**
     * -1 stands for no request code. It stays -1 when neither the saved state nor the arguments
     * carry request_code.
     */
    private int requestCode = -1;
    /**
     * Caller-supplied Bundle that is passed back with every callback. It stays null when
     * Builder.setData() was never called.
     */
    private Bundle data = null;

    public JAlertDialogFragment() {
        super();
    }

    /**
     * A null fm leaves no target fragment, so every event falls through to the activity.
     */
    private static JAlertDialogFragment createInstance(Fragment fm, int requestCode, Bundle args) {
        JAlertDialogFragment f = new JAlertDialogFragment();
        f.setTargetFragment(fm, requestCode);
        f.setArguments(args);
        return f;
    }

    /**
     * A null param yields a dialog that carries only the request code, with no title, message,
     * buttons or list.
     */
    public static JAlertDialogFragment newInstance(Fragment fm, int requestCode, Builder param) {
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        if(param != null) {
            args.putAll(param.getArgs());
        }
        return createInstance(fm, requestCode, args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        com.quatefen.sdk_ui.dialog.QuatefenAlertDialog.ThemedAlertDialogBuilder d = new com.quatefen.sdk_ui.dialog.QuatefenAlertDialog.ThemedAlertDialogBuilder(getActivity());
        if(args != null) {
            // Title and message accept either text or a string resource id, matching the
            // setTitle()/setTitleId() and setMessage()/setMessageId() pairs. A value of any other
            // type is ignored.
            if(args.containsKey("title")) {
                Object argTitle = args.get("title");
                if (argTitle instanceof CharSequence) {
                    d.setTitleText((CharSequence)argTitle);
                } else if (argTitle instanceof Integer) {
                    d.setTitleText((Integer)argTitle);
                }
            }
            if(args.containsKey("message")) {
                Object argMessage = args.get("message");
                if (argMessage instanceof CharSequence) {
                    d.setMessageText((CharSequence)argMessage);
                } else if (argMessage instanceof Integer) {
                    d.setMessageText((Integer)argMessage);
                }
            }
            // The icon may be a Bitmap, which is wrapped in a BitmapDrawable using this fragment's
            // resources, or a drawable resource id.
            if(args.containsKey("arg_icon")) {
                Object arg = args.get("arg_icon");
                if (arg instanceof Bitmap) {
                    Bitmap bmp = (Bitmap)arg;
                    d.setIconDrawable(new BitmapDrawable(getResources(), bmp));
                } else if (arg instanceof Integer) {
                    d.setIconDrawable((Integer)arg);
                }
            }
            // Builder stores button labels as resource ids. A String label is also accepted, but
            // other CharSequence types match neither branch and the button is left out. This
            // fragment is the click listener for all three buttons.
            if(args.containsKey("arg_button_positive")) {
                Object argButton = args.get("arg_button_positive");
                if (argButton instanceof String) {
                    d.addPositiveButton((String)argButton, this);
                } else if (argButton instanceof Integer) {
                    d.addPositiveButton((Integer)argButton, this);
                }
            }
            if(args.containsKey("arg_button_negative")) {
                Object argButton = args.get("arg_button_negative");
                if (argButton instanceof String) {
                    d.addNegativeButton((String)argButton, this);
                } else if (argButton instanceof Integer) {
                    d.addNegativeButton((Integer)argButton, this);
                }
            }
            if(args.containsKey("arg_button_neutral")) {
                Object argButton = args.get("arg_button_neutral");
                if (argButton instanceof String) {
                    d.addNeutralButton((String)argButton, this);
                } else if (argButton instanceof Integer) {
                    d.addNeutralButton((Integer)argButton, this);
                }
            }
            // The flag goes to both the dialog builder and the fragment. DialogFragment applies
            // its own cancelable setting to the dialog it shows, so a value set only on the
            // builder would be overwritten.
            if(args.containsKey("arg_cancelable")) {
                d.setCancelableFlag(args.getBoolean("arg_cancelable"));
                setCancelable(args.getBoolean("arg_cancelable"));
            }

            // Only one list kind is shown: the first key present wins, in the order items,
            // single-choice, multi-choice, then the three resource-id variants. A missing
            // checked-item key gives -1, so no row is preselected.
            if(args.containsKey("arg_items")) {
                d.setItemsList(args.getCharSequenceArray("arg_items"), this);
            } else if(args.containsKey("arg_single_choice_items")) {
                d.setSingleChoiceList(args.getCharSequenceArray("arg_single_choice_items"),
                        !args.containsKey("arg_single_choice_checked_item") ? -1 : args.getInt("arg_single_choice_checked_item"), this);
            } else if(args.containsKey("arg_multi_choice_items")) {
                CharSequence[] items = args.getCharSequenceArray("arg_multi_choice_items");
                // Without a checked array, a new array of items.length false values is used, so
                // every row starts unchecked.
                boolean[] checked = !args.containsKey("arg_multi_choice_checked_items") ? new boolean[items.length] : args.getBooleanArray("arg_multi_choice_checked_items");
                d.setMultiChoiceList(items, checked, this);
            } else if(args.containsKey("arg_items_id")) {
                d.setItemsRes(args.getInt("arg_items_id"), this);
            } else if(args.containsKey("arg_single_choice_items_id")) {
                d.setSingleChoiceRes(args.getInt("arg_single_choice_items_id"),
                        !args.containsKey("arg_single_choice_checked_item") ? -1 : args.getInt("arg_single_choice_checked_item"), this);
            } else if(args.containsKey("arg_multi_choice_items_id")) {
                int argItems = args.getInt("arg_multi_choice_items_id");
                // For a resource list, the row count must be read from the string array to size
                // the default checked array. If there is no activity or the resource is missing,
                // checked stays null and no list is added.
                boolean[] checked = !args.containsKey("arg_multi_choice_checked_items") ? null : args.getBooleanArray("arg_multi_choice_checked_items");
                if(checked == null) {
                    Context ctx = getActivity();
                    if (ctx != null) {
                        try {
                            checked = new boolean[ctx.getResources().getStringArray(argItems).length];
                        } catch (Resources.NotFoundException e) {
                            // 項目の数のリソースが見つからないので続行
                        }
                    }
                }
                if(checked != null) {
                    d.setMultiChoiceRes(argItems, checked, this);
                }
            }
        }

        // Saved state takes precedence over the arguments so that values written by
        // onSaveInstanceState() survive re-creation. On a first creation the values come from the
        // arguments that newInstance() filled.
        if(savedInstanceState != null) {
            requestCode = savedInstanceState.containsKey("request_code") ? savedInstanceState.getInt("request_code") : -1;
            data = savedInstanceState.containsKey("data") ? savedInstanceState.getBundle("data") : null;
        } else if(args != null){
            requestCode = args.containsKey("request_code") ? args.getInt("request_code") : -1;
            data = args.containsKey("data") ? args.getBundle("data") : null;
        }

        // The listeners are set on the created dialog so that this fragment's onCancel() and
        // onDismiss() receive its events.
        AlertDialog dialog = d.create();
        dialog.setOnDismissListener(this);
        dialog.setOnCancelListener(this);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only request_code and data are saved. A null data is omitted and read back as null by
        // onCreateDialog().
        outState.putInt("request_code", requestCode);
        if(data != null) {
            outState.putBundle("data", data);
        }
    }

    /**
     * Parcelable, so a configured Builder can itself be stored in a Bundle or Parcel. Its whole
     * state is the args Bundle, which is written and read back through ParcelUtil's
     * nullable-bundle helpers.
     */
    public static class Builder implements Parcelable {
        private Bundle args;
        public Builder() {
            args = new Bundle();
        }
        private Builder(Parcel in) {
            args = ParcelUtil.readNullableBundle(in);
        }

        private Bundle getArgs() {
            return args;
        }

        /**
         * The button setters store only string resource ids, under the keys that onCreateDialog()
         * reads.
         */
        public Builder setNegativeButton(int stringId) {
            args.putInt("arg_button_negative", stringId);
            return this;
        }

        public Builder setNeutralButton(int stringId) {
            args.putInt("arg_button_neutral", stringId);
            return this;
        }

        public Builder setPositiveButton(int stringId) {
            args.putInt("arg_button_positive", stringId);
            return this;
        }

        /**
         * setTitle() and setTitleId() share the title key, so whichever is called last decides the
         * type that onCreateDialog() sees. The same holds for the message pair.
         */
        public Builder setTitle(CharSequence title) {
            args.putCharSequence("title", title);
            return this;
        }

        public Builder setTitleId(int resId) {
            args.putInt("title", resId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            args.putCharSequence("message", message);
            return this;
        }

        public Builder setMessageId(int resId) {
            args.putInt("message", resId);
            return this;
        }
        public Builder setCancelable(boolean cancelable) {
            args.putBoolean("arg_cancelable", cancelable);
            return this;
        }
        /**
         * The Bundle is stored as given and handed back, together with the request code, to every
         * callback.
         */
        public Builder setData(Bundle data) {
            args.putBundle("data", data);
            return this;
        }
        /**
         * Both list keys are removed before the new array is stored, so only the array form
         * remains for onCreateDialog().
         */
        public Builder setItems(CharSequence[] items) {
            args.remove("arg_items_id");
            args.remove("arg_items");
            args.putCharSequenceArray("arg_items", items);
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelUtil.writeNullableBundle(dest, args);
        }

        public static final Creator<Builder> CREATOR = new Creator<Builder>() {
            @Override
            public Builder createFromParcel(Parcel in) {
                return new Builder(in);
            }

            @Override
            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        };
    }

    /**
     * Receives button clicks and also taps on plain and single-choice list rows, because
     * onCreateDialog() passes this listener to both. which therefore holds either a button
     * constant or a row index.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(AppBuildConfig.DEBUG) Log.d(TAG, String.format("onClick(req=%d, param=%s, dialog=%s, which=%d)", requestCode, data, dialog, which));
        // getTargetFragment() is checked before getActivity(), and only one receives the event. If neither
        // implements the callback, the click is dropped.
        if(getTargetFragment() instanceof ClickCallback) {
            ((ClickCallback) getTargetFragment()).onButtonClicked(requestCode, data, dialog, which);
        } else if(getActivity() instanceof ClickCallback) {
            ((ClickCallback) getActivity()).onButtonClicked(requestCode, data, dialog, which);
        }
    }

    /**
     * Called for multi-choice rows and forwarded with the same target-then-activity precedence as
     * button clicks.
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if(AppBuildConfig.DEBUG) Log.d(TAG, String.format("onClick(req=%d, param=%s, dialog=%s, which=%d, isChecked=%b)", requestCode, data, dialog, which, isChecked));
        if(getTargetFragment() instanceof MultiChoiceCallback) {
            ((MultiChoiceCallback) getTargetFragment()).onItemChecked(requestCode, data, dialog, which, isChecked);
        } else if(getActivity() instanceof MultiChoiceCallback) {
            ((MultiChoiceCallback) getActivity()).onItemChecked(requestCode, data, dialog, which, isChecked);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(AppBuildConfig.DEBUG) Log.d(TAG, String.format("onCancel(req=%d, param=%s, dialog=%s)", requestCode, data, dialog));
        // super.onCancel() runs before forwarding. A cancelled dialog is also dismissed, so a
        // receiver that implements both interfaces gets onCancelled() and then onDismissed().
        super.onCancel(dialog);
        if(getTargetFragment() instanceof CancelCallback) {
            ((CancelCallback) getTargetFragment()).onCancelled(requestCode, data, dialog);
        } else if(getActivity() instanceof CancelCallback) {
            ((CancelCallback) getActivity()).onCancelled(requestCode, data, dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(AppBuildConfig.DEBUG) Log.d(TAG, String.format("onDismiss(code=%d, param=%s, dialog=%s)", requestCode, data, dialog));
        // Dismiss also follows button clicks and cancels, so DismissCallback is notified however
        // the dialog closes.
        super.onDismiss(dialog);
        if(getTargetFragment() instanceof DismissCallback) {
            ((DismissCallback) getTargetFragment()).onDismissed(requestCode, data, dialog);
        } else if(getActivity() instanceof DismissCallback) {
            ((DismissCallback) getActivity()).onDismissed(requestCode, data, dialog);
        }
    }


    /**
     * buttonId carries the which value from onClick(), which is either a DialogInterface button
     * constant or a list row index.
     */
    public interface ClickCallback {
        void onButtonClicked(int requestCode, Bundle data, DialogInterface dialog, int buttonId);
    }
    public interface MultiChoiceCallback {
        void onItemChecked(int requestCode, Bundle data, DialogInterface dialog, int which, boolean isChecked);
    }
    public interface CancelCallback {
        void onCancelled(int requestCode, Bundle data, DialogInterface dialog);
    }
    public interface DismissCallback {
        void onDismissed(int requestCode, Bundle data, DialogInterface dialog);
    }
}
