/*
 * Shows a dialog where the user types a search word and hands a non-empty word to a listener.
 * newInstance stores a title string resource and the product type's string value in the arguments,
 * and records the calling fragment as the target. onCreateView takes the type from saved state if
 * there is any, otherwise from those arguments, and wires both buttons to onClick. On search, the
 * word goes to the target fragment if it implements OnMarketSearchListener, otherwise to the
 * activity, and then the dialog is dismissed; cancel only dismisses it.
 */
package com.quatefen.open.market;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.sdk_common.market.ProductTarget;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.pasonatquila.pasonamypage.R;

/**
 * 検索フラグメント
 */
public class MarketSearchFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * 検索指示リスナ
     */
    public interface OnMarketSearchListener {
        /**
         * 検索実行
         * @param newSearchWord 新規検索キーワード
         */
        void onSearch(String newSearchWord);
    }

    /**
     * インスタンス構築
     * @param targetFragment 親フラグメント
     * @param type 種別
     * @return フラグメント
     */
    public static MarketSearchFragment newInstance(Fragment targetFragment, ProductTarget type) {
        Bundle extras = new Bundle();
        extras.putInt("title", R.string.markets__search_text);
        // The type is stored as its string value and turned back into a ProductTarget with
        // valueOfSelf in onCreateView.
        extras.putString("search_type", type.value());

        MarketSearchFragment fragment = new MarketSearchFragment();
        // The target fragment set here is the first place onClick looks for an
        // OnMarketSearchListener.
        fragment.setTargetFragment(targetFragment, 0);
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * 種別
     */
    private ProductTarget searchType;
    /** 検索ボタン */
    private JButton searchButton;
    /** キャンセルボタン */
    private JButton cancelButton;
    /** 検索語入力 */
    private JEditText searchWordInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View main = inflater.inflate(R.layout.fragment_market_search, container, false);
        // エクストラを解析
        Bundle args = getArguments();
        // Saved state takes priority over the arguments, so a recreated dialog keeps the type it
        // had. A missing key falls back to ProductTarget.ALL. If neither bundle exists, searchType
        // stays null and onSaveInstanceState skips it.
        if ( savedInstanceState != null ) {
            searchType = !savedInstanceState.containsKey("search_type") ? ProductTarget.ALL : ProductTarget.valueOfSelf(savedInstanceState.getString("search_type"));
        } else if ( args != null ) {
            searchType = !args.containsKey("search_type") ? ProductTarget.ALL : ProductTarget.valueOfSelf(args.getString("search_type"));
        }

        // ビューを設定
        searchButton = main.findViewById(R.id.search);
        cancelButton = main.findViewById(R.id.cancel);
        searchWordInput = main.findViewById(R.id.search_word);

        searchButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return main;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 種別
        if ( searchType != null ) {
            // Written under the same key the arguments use, so onCreateView reads either bundle
            // the same way.
            outState.putString("search_type", searchType.value());
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches neither button, so the click is ignored.
        int id = v==null ? -1 : v.getId();
        if ( id == R.id.cancel) {
            // キャンセル
            onDismiss(getDialog());
        } else if ( id == R.id.search ) {
            // 検索実行
            String word = searchWordInput==null ? null : searchWordInput.getText().toString();
            // An empty or null word does nothing: no listener is called and the dialog stays open.
            if ( !TextUtils.isEmpty(word) ) {
                // 検索実行
                FragmentActivity activity = getActivity();
                Fragment parent = getTargetFragment();
                // The target fragment is checked before the activity. If neither implements the
                // listener, the click throws instead of dropping the search.
                if ( parent instanceof OnMarketSearchListener) {
                    ((OnMarketSearchListener) parent).onSearch(word);
                } else if ( activity instanceof OnMarketSearchListener ) {
                    ((OnMarketSearchListener) activity).onSearch(word);
                } else {
                    throw new IllegalStateException("OnMarketSearchListener is not implemented in fragment or activity.");
                }
                // Dismissal comes only after the listener returns, so a listener that throws
                // leaves the dialog open.
                onDismiss(getDialog());
            }
        }
    }
}
