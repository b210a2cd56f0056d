/*
 * Shows a dialog that lists tags and lets the user pick one or type a new one, keeping the list
 * ordered with the most recently used tag first. The initial list arrives in the arguments under
 * "arg_tags", and onCreateView copies it into the tags field. After recreation it reads the saved
 * state instead, which onSaveInstanceState writes under the same key. Every action reports through
 * OnTagListListener, trying the target fragment first, then the host activity, and otherwise
 * throwing IllegalStateException. Cancel and the back key report only the list. Adding or picking
 * a tag moves that tag to the front, reports both the list and the tag, and then closes the
 * dialog.
 */
package com.quatefen.open.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.view.ResourceImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JListView;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;

/**
 * タグリスト表示ダイアログ
 */
public class TagListDialog extends BaseDialogFragment implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener {

    ////////////////////////////////////////////////////////////
    // static

    /**
     * インスタンス生成
     * @param target
     */
    static public TagListDialog newInstance(final Fragment target, ArrayList<String> tags) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.tag_setting);
        // A null list leaves "arg_tags" unset, so onCreateView starts with an empty list.
        if (tags != null) {
            args.putStringArrayList("arg_tags", tags);
        }

        TagListDialog fragment = new TagListDialog();
        // The request code is unused here. The target fragment matters because it is the first
        // candidate checked for OnTagListListener in every handler.
        fragment.setTargetFragment(target, 0);
        fragment.setArguments(args);
        return fragment;
    }

    ////////////////////////////////////////////////////////////
    // instances

    private final ArrayList<String> tags = new ArrayList<>();

    private JEditText tagNameInput;
    private JButton cancelButton, addButton;

    /** リストビュー */
    private JListView listView;


    ////////////////////////////////////////////////////////////
    // callback

    public interface OnTagListListener {

        /**
         * タグリストが修正された。
         * @param tags 修正後のタグリスト
         */
        void onTagListUpdated(ArrayList<String> tags);

        /**
         * タグが選択された。
         * @param tag 選択されたタグ
         */
        void onTagSelected(String tag);
    }

    ////////////////////////////////////////////////////////////
    // constructors + initializer

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tag_list, container, false);
        Bundle args = getArguments();

        // create views
        cancelButton = (JButton) root.findViewById(R.id.cancel);
        addButton = (JButton) root.findViewById(R.id.add);
        tagNameInput = (JEditText) root.findViewById(R.id.tag_name);
        listView = (JListView) root.findViewById(R.id.list);
        // The dialog itself listens to both buttons and to row taps; onClick tells the buttons
        // apart by view id.
        cancelButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        // parse arguments
        ArrayList<String> tags = null;
        // Saved state wins over the arguments, so tags added or reordered before recreation
        // survive. Each branch clears the field before copying, so the list is rebuilt rather than
        // appended to. A saved state without the key yields an empty list.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("arg_tags")) {
                tags = savedInstanceState.getStringArrayList("arg_tags");
            }
            this.tags.clear();
            if (tags != null) {
                this.tags.addAll(tags);
            }
        } else if (args != null) {
            if (args.containsKey("arg_tags")) {
                tags = args.getStringArrayList("arg_tags");
            }
            this.tags.clear();
            if (tags != null) {
                this.tags.addAll(tags);
            }
        }

        // setup listview
        listView.setAdapter(new TagListAdapter(getActivity(), this.tags));

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current, possibly reordered, list goes back under the same key that newInstance
        // uses, so onCreateView reads both sources the same way.
        outState.putStringArrayList("arg_tags", tags);
    }


    ////////////////////////////////////////////////////////////
    // event handlers

    /**
     * ソフトキー押下時の処理。
     * @param v
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down acts; the matching key-up falls through to the final return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // タグリストを通知
                    final FragmentActivity activity = getActivity();
                    final Fragment fragment = getTargetFragment();
                    if (fragment instanceof OnTagListListener) {
                        ((OnTagListListener) fragment).onTagListUpdated(tags);
                    } else if (activity instanceof OnTagListListener) {
                        ((OnTagListListener) activity).onTagListUpdated(tags);
                    } else {
                        throw new IllegalStateException("OnTagListListener is not implemented in fragment or activity.");
                    }
                    // Returning false leaves the back event unconsumed, so the default back
                    // handling still runs after the listener has the list.
                    return false;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case and does nothing.
        switch (v == null ? -1 : v.getId()) {
            case R.id.cancel:
                final FragmentActivity activity = getActivity();
                final Fragment fragment = getTargetFragment();
                if (fragment instanceof OnTagListListener) {
                    ((OnTagListListener) fragment).onTagListUpdated(tags);
                } else if (activity instanceof OnTagListListener) {
                    ((OnTagListListener) activity).onTagListUpdated(tags);
                } else {
                    throw new IllegalStateException("OnTagListListener is not implemented in fragment or activity.");
                }
                // Cancel reports the list as it stands, which already includes any earlier
                // reordering, and closes without selecting a tag.
                onDismiss(getDialog());
                break;

            case R.id.add:
                // A missing input field gives null, which TextUtils.isEmpty treats as empty, so
                // nothing is reported and the dialog stays open.
                String tagName = tagNameInput == null ? null : tagNameInput.getText().toString();
                if (!TextUtils.isEmpty(tagName)) {
                    // Removing before inserting moves an existing name instead of duplicating it.
                    // For example, ["a","b","c"] plus "b" gives ["b","a","c"], while a new name
                    // "d" gives ["d","a","b","c"].
                    tags.remove(tagName);
                    tags.add(0, tagName);

                    final FragmentActivity activity2 = getActivity();
                    final Fragment fragment2 = getTargetFragment();
                    // The listener receives the updated list before the selected tag, in that
                    // order, in every branch.
                    if (fragment2 instanceof OnTagListListener) {
                        ((OnTagListListener) fragment2).onTagListUpdated(tags);
                        ((OnTagListListener) fragment2).onTagSelected(tagName);
                    } else if (activity2 instanceof OnTagListListener) {
                        ((OnTagListListener) activity2).onTagListUpdated(tags);
                        ((OnTagListListener) activity2).onTagSelected(tagName);
                    } else {
                        throw new IllegalStateException("OnTagListListener is not implemented in fragment or activity.");
                    }
                    onDismiss(getDialog());
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        // Only rows from this dialog's own adapter are handled; any other adapter makes the tap a
        // no-op.
        if (adapter instanceof TagListAdapter) {
            String tagName = ((TagListAdapter) adapter).getItem(position);
            // An empty row text is ignored and the dialog stays open.
            if (TextUtils.isEmpty(tagName)) {
                return;
            }
            // The same move-to-front rule as the add button applies, so a tapped tag becomes the
            // first entry.
            tags.remove(tagName);
            tags.add(0, tagName);

            // タグリストと選択されたタグを通知
            final FragmentActivity activity2 = getActivity();
            final Fragment fragment2 = getTargetFragment();
            if (fragment2 instanceof OnTagListListener) {
                ((OnTagListListener) fragment2).onTagListUpdated(tags);
                ((OnTagListListener) fragment2).onTagSelected(tagName);
            } else if (activity2 instanceof OnTagListListener) {
                ((OnTagListListener) activity2).onTagListUpdated(tags);
                ((OnTagListListener) activity2).onTagSelected(tagName);
            } else {
                throw new IllegalStateException("OnTagListListener is not implemented in fragment or activity.");
            }
            onDismiss(getDialog());
        }
    }


    ////////////////////////////////////////////////////////////
    // classes

    /**
     * Adapter for tag list.
     */
    private class TagListAdapter extends ArrayAdapter<String> {

        /**
         * The adapter wraps the tags field itself, so the rows reflect that list. Each item's text
         * is placed in the view with id name from item_tag_list.
         */
        public TagListAdapter(Context context, ArrayList<String> tags) {
            super(context, R.layout.item_tag_list, R.id.name, tags);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);


            // icon
            @SuppressWarnings("all")
            ResourceImageView view1 = (ResourceImageView) view.findViewById(com.salesforce.androidsdk.R.id.icon);
            if (view1 != null) {
                // OR-ing with 0xFF000000 forces full opacity, so a theme color such as 0x00336699
                // is drawn as 0xFF336699. SRC_IN paints the icon's shape in that color.
                view1.setColorFilter(
                        ThemeManager.getInstance().getColorSetHolder().getColor() |
                        0xFF000000,
                        PorterDuff.Mode.SRC_IN
                );
                view1.setImageResource(com.pasonatquila.pasonamypage.R.drawable.ic_tag);
            }

            ToolbarBinder.bindDefault(view);

            return view;
        }
    }
}
