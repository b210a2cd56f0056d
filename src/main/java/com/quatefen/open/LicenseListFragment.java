/*
 * Shows one list of the open-source licenses read from a raw XML resource, followed by the fonts
 * that are not the system default. onCreateView parses the XML into entries, filters the fonts and
 * joins two adapters in a MergeAdapter so both kinds of rows share one list view. onViewCreated
 * then applies header options and sets the system typeface on the header title when there is one.
 * Tapping a font row that has an asset path opens a font introduction screen, passing the path
 * under one of two extra keys; tapping a license row does nothing. Both adapters inflate the same
 * row layout and tell their rows apart by the holder type in the view tag.
 */
package com.quatefen.open;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.model.CoverType;
import com.quatefen.sdk_ui.theme.FallbackThemeManager;
import com.quatefen.sdk_ui.theme.FontManager;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListAdapterBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * オープンソースライブラリライセンス一覧画面
 */
public class LicenseListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "s";

    private JListView listView;

    public static LicenseListFragment newInstance() {
        // The title string resource ID is stored in the arguments under the key "title".
        Bundle args = new Bundle();
        args.putInt("title", com.pasonatquila.pasonamypage.R.string.licenses);
        LicenseListFragment fragment = new LicenseListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.pasonatquila.pasonamypage.R.layout.fragment_license_list, container, false);

        ThemeSource theme = createPresetFontConfig(getActivity());

        this.listView = (JListView) view.findViewById(com.pasonatquila.pasonamypage.R.id.list);
        // The result is null when reading fails before any list exists, and a partial list when it
        // fails partway.
        List<LicenseEntry> licenses = loadLicenses(getActivity());
        List<FontSpec> fonts = new ArrayList<>();
        for(FontSpec font : FontManager.getInstance().getFonts()) {
            // Only fonts that are not the system default get a row.
            if(!font.isSystemDefault()) {
                fonts.add(font);
            }
        }
        // License rows come first and font rows after them, because the license adapter is added
        // to the merge adapter first.
        this.listView.setAdapter(createAdapter(getActivity(), licenses, fonts, theme));
        this.listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyFontPreview();

        JTextView headerTitle = (JTextView) view.findViewById(com.pasonatquila.pasonamypage.R.id.header_title);
        // The header keeps its layout typeface when no system typeface is returned.
        Typeface font = FontSpec.getSystemTypeface();
        if(font != null) {
            headerTitle.setTypeface(font);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            view.getId();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Object item = adapterView.getItemAtPosition(position);
        // Only font rows react; anything else, license entries included, is ignored.
        if(!(item instanceof LicenseEntry) && item instanceof FontSpec) {
            FontSpec font = (FontSpec) item;
            // A font without an asset path opens nothing.
            if(!TextUtils.isEmpty(font.assetPath)) {
                Intent intent = new Intent(getActivity(), FontIntroductionActivity.class);
                // A preset font without synthesized bold sends its path as "extra_txt_path", any
                // other font sends the same value as "extra_txt", so the receiving activity tells
                // the cases apart by key.
                if(font.isPreset() && !font.synthesizeBold) {
                    intent.putExtra("extra_font_name", font.displayName);
                    intent.putExtra("extra_txt_path", font.assetPath);
                } else {
                    intent.putExtra("extra_font_name", font.displayName);
                    intent.putExtra("extra_txt", font.assetPath);
                }
                startActivity(intent);
            }
        }
    }

    private void applyFontPreview() {
        ThemeSource theme = createPresetFontConfig(getActivity());

        // Header shown, with a theme built from the preset-cover font.
        onOptionsChangedWithData(
                new ViewOptions()
                        .setShowHeader(true),
                theme);
    }

    private ThemeSource createPresetFontConfig(Context context) {
        // Builds a theme from the font registered for the preset cover type, wrapped in a
        // FallbackThemeManager for this context.
        FontSpec presetFont = FontManager.getInstance().findFont(CoverType.PRESET, "");

        return new FallbackThemeManager(context, presetFont);
    }

    private MergeAdapter createAdapter(Context context, List<LicenseEntry> licenses, List<FontSpec> fonts, ThemeSource themeSource) {
        // Both adapters get this same typeface, so every license and font row is drawn with it.
        Typeface unifiedTypeface = FontSpec.getSystemTypeface();
        MergeAdapter merged = new MergeAdapter();
        merged.addAdapter(new LicenseListAdapter(context, licenses, unifiedTypeface));
        merged.addAdapter(new FontListAdapter(context, fonts, unifiedTypeface));
        return merged;
    }

    private List<LicenseEntry> loadLicenses(Context context) {
        List<LicenseEntry> ret = null;
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(com.pasonatquila.pasonamypage.R.raw.quatefen_licenses);
            // The DOM parser reads the whole resource into memory before any entry is read.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            Element docEle = doc.getDocumentElement();
            // Matches license elements at any depth below the root, in document order.
            NodeList entries = docEle.getElementsByTagName("license");
            if (entries != null) {
                ret = new ArrayList<LicenseEntry>();
                for (int i = 0; i < entries.getLength(); i++) {
                    Node node = entries.item(i);
                    Node id = node.getAttributes().getNamedItem("id");
                    Node name = node.getAttributes().getNamedItem("name");
                    Node licenseType = node.getAttributes().getNamedItem("license-type");
                    Node path = node.getAttributes().getNamedItem("path");
                    // Each element needs name, license-type and path attributes; a missing one
                    // leaves getNamedItem null, and the exception here sends control to the catch,
                    // which returns the entries added so far.
                    String nameStr = name.getNodeValue();
                    String licenseTypeStr = licenseType.getNodeValue();
                    String pathStr = path.getNodeValue();
                    ret.add(new LicenseEntry(nameStr, licenseTypeStr, pathStr));
                }
            }
            return ret;
        } catch (Exception e) {
            // The failure is logged only in debug builds; otherwise it is silent.
            if(AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Failed to read licenses define.", e);
            }
            // 読み込み途中で失敗した場合はそこまでの結果を返す
            return ret;
        } finally {
            // The stream is closed on every path, and a failure to close is ignored.
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Holds the three attribute values of one license element; fields are final and set once.
     */
    private static class LicenseEntry {
        public final String name;
        public final String licenseType;
        public final String path;
        public LicenseEntry(String name, String licenseType, String path) {
            this.name = name;
            this.licenseType = licenseType;
            this.path = path;
        }
    }

    private static class LicenseListAdapter extends ListAdapterBase<LicenseEntry> {
        private Typeface typeface;
        public LicenseListAdapter(Context context, List<LicenseEntry> objects, Typeface typeface) {
            super(context, objects);
            this.typeface = typeface;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LicenseViewHolder holder;
            // A row recycled from the font adapter uses the same layout but a different holder
            // type, so the instanceof check re-inflates it instead of casting the wrong holder.
            if (convertView == null || !(convertView.getTag(com.pasonatquila.pasonamypage.R.id.vtag_view_holder) instanceof LicenseViewHolder)) {
                convertView = getInflater().inflate(com.pasonatquila.pasonamypage.R.layout.item_license_list, null, false);
                holder = new LicenseViewHolder();
                holder.nameView = (JTextView)convertView.findViewById(com.pasonatquila.pasonamypage.R.id.name);
                holder.licenseTypeView = (JTextView)convertView.findViewById(com.pasonatquila.pasonamypage.R.id.license_type);
                convertView.setTag(com.pasonatquila.pasonamypage.R.id.vtag_view_holder, holder);
            } else {
                holder = (LicenseViewHolder)convertView.getTag(com.pasonatquila.pasonamypage.R.id.vtag_view_holder);
            }

            LicenseEntry item = getItem(position);
            ToolbarBinder.bindDefault(convertView);

            if(holder.nameView != null) {
                // A null item blanks the text so a recycled row does not keep earlier text.
                if(item != null) {
                    holder.nameView.setText(((item.name)));
                } else {
                    holder.nameView.setText("");
                }
                holder.nameView.setTypeface(typeface);
            }
            if(holder.licenseTypeView != null) {
                if(item != null) {
                    holder.licenseTypeView.setText((item.licenseType));
                } else {
                    holder.licenseTypeView.setText("");
                }
                holder.licenseTypeView.setTypeface(typeface);
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // IDs are positions within this adapter alone, so a license row and a font row can
            // share an ID in the merged list.
            return position;
        }

        private class LicenseViewHolder {
            public JTextView nameView;
            public JTextView licenseTypeView;
        }
    }

    private static class FontListAdapter extends ListAdapterBase<FontSpec> {
        private Typeface typeface;
        public FontListAdapter(Context context, List<FontSpec> objects, Typeface typeface) {
            super(context, objects);
            this.typeface = typeface;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FontViewHolder holder;
            // The same check keeps a recycled license row from being used as a font row; only the
            // name view is bound, and the shared layout's license-type view is left as inflated.
            if (convertView == null || !(convertView.getTag(com.pasonatquila.pasonamypage.R.id.vtag_view_holder) instanceof FontViewHolder)) {
                convertView = getInflater().inflate(com.pasonatquila.pasonamypage.R.layout.item_license_list, null, false);
                holder = new FontViewHolder();
                holder.nameView = (JTextView)convertView.findViewById(com.pasonatquila.pasonamypage.R.id.name);
                convertView.setTag(com.pasonatquila.pasonamypage.R.id.vtag_view_holder, holder);
            } else {
                holder = (FontViewHolder)convertView.getTag(com.pasonatquila.pasonamypage.R.id.vtag_view_holder);
            }

            FontSpec item = getItem(position);
            ToolbarBinder.bindDefault(convertView);

            if(holder.nameView != null) {
                if(item != null) {
                    // Font rows show the display name of the font.
                    holder.nameView.setText((item.displayName));
                } else {
                    holder.nameView.setText("");
                }
                holder.nameView.setTypeface(typeface);
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class FontViewHolder {
            public JTextView nameView;
        }
    }
}
