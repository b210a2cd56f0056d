package com.quatefen.open;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.http.data.model.FontInfo;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * フォントの説明を表示するフラグメント
 */
public class FontIntroFragment extends BaseFragment {
    private static final String TAG = "i";

    /** ボディのテキスト */
    private JTextView textView;

    /** コンテンツファイルのパス */
    private String path;
    /** コンテンツJSONファイルかどうか */
    private Boolean isJson;

    public static FontIntroFragment newInstance(String title, String path) {
        // Defaults to the plain-text asset form.
        return newInstance(title, path, false);
    }

    public static FontIntroFragment newInstance(String title, String path, boolean isJson) {
        // Returns null for a null or empty path, so callers must check the result before adding
        // the fragment.
        if(TextUtils.isEmpty(path)) {
            return null;
        }
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("arg_txt_path", path);
        args.putBoolean("arg_is_json", isJson);
        FontIntroFragment fragment = new FontIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_font_indroduction, container, false);
        this.textView = (JTextView) v.findViewById(R.id.content);
        this.textView.setMovementMethod(ScrollingMovementMethod.getInstance());

        Bundle args = this.getArguments();

        // Saved state takes priority over the arguments, so values saved before a recreation win;
        // both use the keys written in onSaveInstanceState.
        if(savedInstanceState != null) {
            this.path = !savedInstanceState.containsKey("arg_txt_path") ? null : savedInstanceState.getString("arg_txt_path");
            this.isJson = savedInstanceState.containsKey("arg_is_json") ? savedInstanceState.getBoolean("arg_is_json") : null;

        } else if(args != null) {
            this.path = !args.containsKey("arg_txt_path") ? null : args.getString("arg_txt_path");
            this.isJson = args.containsKey("arg_is_json") ? args.getBoolean("arg_is_json") : null;
        }
        // Without a path the hosting activity is finished, but the view is still built and
        // returned.
        if(TextUtils.isEmpty(this.path)) {
            // ファイルパスがなきゃ終了
            getActivity().finish();
        }

        // タイトル
        ToolbarBinder.bindDefault(v);
        return v;
    }

    /**
     * コンテンツを読み込み、フォントを設定する
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadContent();
        JTextView headerTitle = (JTextView) view.findViewById(R.id.header_title);

        // When FontSpec gives no system typeface, both views keep their default font.
        Typeface typeface = FontSpec.getSystemTypeface();
        if (typeface != null) {
            textView.setTypeface(typeface);
            headerTitle.setTypeface(typeface);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-empty or non-null values are saved, so a missing key on restore leaves the
        // field null.
        if(!TextUtils.isEmpty(this.path)) {
            outState.putString("arg_txt_path", this.path);
        }
        if(this.isJson != null) {
            outState.putBoolean("arg_is_json", this.isJson);
        }
    }

    /**
     * イントロテキストファイルの内容を表示する
     */
    private void loadContent() {
        String str = null;

        // JSON paths are file-system paths, while plain-text paths are asset names.
        if (this.isJson) {
            File jsonFile = new File(this.path);
            // A missing file leaves str null, so the text view ends up empty.
            if (jsonFile.exists()) {
                FontInfo json = FileUtil.readJson(jsonFile, FontInfo.class);
                str = json.copyright;
            }

        } else {
            // Read errors are swallowed here after readAsset has logged them, which leaves the
            // view empty.
            try {
                str = this.readAsset(this.getActivity(), this.path, "SJIS");
            } catch (Exception e) {
            }
        }
        this.textView.setText(str);
    }

    private String readAsset(Context context, String path, String charsetName) throws Exception {
        StringBuilder sb = new StringBuilder();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = context.getAssets().open(path);
            inputStreamReader = new InputStreamReader(inputStream, charsetName);
            bufferedReader = new BufferedReader(inputStreamReader);
            String str = null;

            // readLine drops each line ending and a newline is appended, so CRLF endings become
            // plain newlines and the result always ends with one newline.
            while ((str = bufferedReader.readLine()) != null) {
                sb.append(str + "\n");
            }

            return sb.toString();

        } catch (Exception e) {
            if (AppBuildConfig.debugEnabled) {
                Log.d(TAG, "Failed to read " + path);
            }
            // Rethrown after the debug log, so loadContent decides what to show.
            throw e;

        } finally {
            // Streams are closed in reverse order of opening, and close errors are ignored so one
            // failing close neither skips the others nor hides the read result.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }

            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
