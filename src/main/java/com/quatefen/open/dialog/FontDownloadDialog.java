/*
 * Lists downloadable preset fonts in a dialog and, when one is tapped, stores its font files in
 * app storage. A background task fetches the list from the calendar API client. The list is kept
 * both as FontInfo objects and as JSON strings, so it survives a saved-instance round trip, and is
 * handed to the inner adapter. A tap checks the row and passes it to an item-selected listener.
 * That listener's task backs up existing files as ".old" copies, downloads to cache files, writes
 * metadata JSON, copies the downloads into the font's folder, and then deletes or restores the
 * backups.
 */
package com.quatefen.open.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatefen.open.AccountHttpTransport;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.util.DialogAsyncTask;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.download.FallbackDownloader;
import com.quatefen.sdk_common.files.FileSource;
import com.quatefen.sdk_common.files.FileUtil;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.data.model.FontInfo;
import com.quatefen.sdk_ui.SdkUiConfig;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.theme.FontManager;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click, item-click and alert-callback listener; the request codes below tell
 * apart the alert dialogs it opens when they report back through onButtonClicked.
 */
public class FontDownloadDialog extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, JAlertDialogFragment.ClickCallback {
    private static final String TAG = "i";
    private static final String ARG_FONTS = "arg_fonts_list";
    /**
     * Request codes given to the alert dialogs this fragment opens; only REQUEST_LOAD_FONTS_ERROR
     * is acted on in onButtonClicked, where it closes this dialog.
     */
    private static final int REQUEST_FONT_DOWNLOAD_SUCCESS = 257;
    private static final int REQUEST_FONT_DOWNLOAD_ERROR = 258;
    private static final int REQUEST_LOAD_FONTS_ERROR = 259;
    /**
     * Fonts currently listed; filled either from the server in showFonts or rebuilt from
     * savedFontJsons after a restore, and null before either happens.
     */
    private ArrayList<FontInfo> fonts;
    /**
     * JSON form of fonts, one string per font in the same order; this is what onSaveInstanceState
     * stores under ARG_FONTS, so a recreated dialog can skip the network reload.
     */
    private ArrayList<String> savedFontJsons;
    private FontListAdapter adapter;
    private ListView listView;
    /**
     * Set in onCreateView from createItemSelectedListener; onItemClick forwards each tapped row to
     * it, which starts the download.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = null;
    /**
     * Last row passed to selectItem, -1 until a row is tapped.
     */
    private int selectedPosition = -1;

    /**
     * Adapter over its own copy of the font list; each row shows the font name and, when the font
     * has a sample, an image loaded from that sample URI.
     */
    public class FontListAdapter extends ListAdapterBase {
        private final Context context;
        private LayoutInflater inflater2;

        private List<FontInfo> fonts;


        /**
         * Returns the FontInfo itself, which is why the download listener can cast
         * parent.getItemAtPosition to FontInfo.
         */
        @Override
        public Object getItem(int position) {
            return getFont(position);
        }

        public FontListAdapter(Context context) {
            super(context);
            this.context = context;
            inflater2 = LayoutInflater.from(context);

            this.fonts = new ArrayList<>();
        }

        /**
         * Copies the given items into the adapter's own list instead of keeping the caller's list,
         * then redraws; passing an empty list clears the rows.
         */
        public void setFonts(List<FontInfo> fonts) {
            this.fonts.clear();
            this.fonts.addAll(fonts);

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.fonts.size();
        }

        public FontInfo getFont(int position) {
            return this.fonts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled view is reused only when its tag under vtag_view_holder holds a
            // ViewHolder; any other view is replaced by a freshly inflated row.
            if (convertView == null || !(convertView.getTag(R.id.vtag_view_holder) instanceof ViewHolder)) {
                convertView = getInflater().inflate(R.layout.item_font_download, null, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.sampleView = (FitImageView) convertView.findViewById(R.id.sample);

                convertView.setTag(R.id.vtag_view_holder, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.vtag_view_holder);
            }

            final FontInfo item = getFont(position);
            holder.nameView.setText(item.name);
            // The visible branch loads the image from the sample URI; the other branch hides and
            // clears the image so a recycled row does not keep the previous font's sample.
            if(!TextUtils.isEmpty(item.sample)) {
                holder.sampleView.setVisibility(View.VISIBLE);
                holder.sampleView.setImageURI(Uri.parse(item.sample));
            }
            else {
                holder.sampleView.setVisibility(View.GONE);
                holder.sampleView.clearImage();

            }

            ToolbarBinder.bindDefault(convertView);

            return convertView;
        }

        private class ViewHolder {
            public TextView nameView;
            public FitImageView sampleView;
        }
    }


    private void setItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    /**
     * The caller's fragment becomes the target with request code 0; the argument bundle is empty
     * because the font list is loaded after the view is created.
     */
    public static FontDownloadDialog newInstance(android.support.v4.app.Fragment target) {
        Bundle args = new Bundle();
        FontDownloadDialog fragment = new FontDownloadDialog();
        fragment.setTargetFragment(target, 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_font_download_list, container, false);

        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        listView = (ListView) view.findViewById(R.id.list);
        listView.getLayoutParams();

        // On recreation the JSON strings saved by onSaveInstanceState are parsed back into
        // FontInfo objects; when the key is absent, fonts stays null and onViewCreated reloads
        // from the server.
        if (savedInstanceState != null) {
            savedFontJsons = !savedInstanceState.containsKey(ARG_FONTS) ? null : savedInstanceState.getStringArrayList(ARG_FONTS);
            if (savedFontJsons != null) {
                fonts = new ArrayList<>();
                for (String json : savedFontJsons) {
                    fonts.add(JsonUtils.fromJson(json, FontInfo.class));
                }
            }
        }
        adapter = new FontListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The listener holds the activity and this fragment weakly, so it has to be created while
        // getActivity still returns the host.
        setItemSelectedListener(createItemSelectedListener());

        ToolbarBinder.setHeaderTitle(view, getResources().getString(R.string.font_download));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A non-empty restored list is shown directly; a null or empty one triggers loadFontList,
        // so an empty server result is fetched again on each recreation.
        if (fonts != null && !fonts.isEmpty()) {
            adapter.setFonts(fonts);
        } else {
            loadFontList();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored until showFonts has filled savedFontJsons, so a dialog recreated
        // before the first load finishes loads again.
        if (savedFontJsons != null) {
            outState.putStringArrayList(ARG_FONTS, savedFontJsons);
        }

    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so nothing happens.
        int id = v == null ? -1 : v.getId();
        switch (id) {
            // Both buttons close the dialog the same way, through onDismiss with the current
            // dialog.
            case R.id.cancel:
                getTargetFragment();
                onDismiss(getDialog());
                break;
            case R.id.ok:
                getTargetFragment();
                onDismiss(getDialog());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The row is checked first, then the listener starts the download for the same position;
        // each tap starts a new download task, including repeated taps on the same row.
        selectItem(position);
        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(parent, view, position, id);
        }
    }

    @Override
    public void onButtonClicked(int requestCode, Bundle resultParameter, DialogInterface dialog, int btn) {
        // Only the list-load error closes this dialog; the success and download-error alerts are
        // not handled here, so the list stays open after them.
        switch (requestCode) {
            case REQUEST_LOAD_FONTS_ERROR:
                onDismiss(getDialog());
                break;
        }

    }

    /**
     * The weak references let this listener and its background task stop quietly when the activity
     * or fragment has gone, instead of holding them for the whole download.
     */
    private AdapterView.OnItemSelectedListener createItemSelectedListener() {
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        final WeakReference<android.support.v4.app.Fragment> fragmentRef = new WeakReference<android.support.v4.app.Fragment>(this);
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final FragmentActivity activity = activityRef.get();
                final android.support.v4.app.Fragment fragment = fragmentRef.get();
                if (activity == null || fragment == null) {
                    return;
                }
                // Read on the UI thread before the task starts, so the background work acts on the
                // font that was tapped.
                final FontInfo itemAtPosition = (FontInfo) parent.getItemAtPosition(position);

                new DialogAsyncTask<Void, Void, Boolean>(activity, fragment) {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        if (getActivity() == null || getFragment() == null) {
                            return false;
                        }

                        try {
                            AccountHttpTransport transport = new AccountHttpTransport(getActivity(), com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.fasterxml.jackson.databind.ObjectMapper());
                            FallbackDownloader downloader = new FallbackDownloader(getActivity(), transport);
                            // Backups come first: if an existing file cannot be copied to its
                            // ".old" name, nothing is downloaded and the run counts as failed. An
                            // exception from building the transport, backing up or fetching is
                            // logged in debug builds and also counts as failure.
                            if (backupFontFiles(itemAtPosition)) {
                                return fetchFontFiles(downloader, itemAtPosition);
                            } else {
                                return false;
                            }
                        } catch (Exception e) {
                            if (AppBuildConfig.debugEnabled) {
                                Log.e(TAG, "failed to Download and Save font file", e);
                            }
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        handleResult(result);
                    }

                    // super.onPostExecute runs before the activity check, so it happens even when
                    // the result is then ignored.
                    protected void handleResult(Boolean result) {
                        super.onPostExecute(result);
                        if (getActivity() == null || getFragment() == null) {
                            return;
                        }

                        // A null Boolean counts as failure. On success the font manager is
                        // initialised again and a full-refresh intent is broadcast before the
                        // alert naming the font is shown under REQUEST_FONT_DOWNLOAD_SUCCESS.
                        if (result != null && result) {
                            FontManager.getInstance().init(getActivity(), null);
                            QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.FULL_REFRESH"));

                            JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.font_download)
                                    .setPositiveButton(R.string.ok);
                            builder.setMessage(getActivity().getString(R.string.font_downloads__succeed_download_font, itemAtPosition.name));
                            final JAlertDialogFragment daf = JAlertDialogFragment.newInstance(
                                    getFragment(), REQUEST_FONT_DOWNLOAD_SUCCESS, builder);
                            ActivityUtils.showDialog(getActivity(), daf);
                        } else {
                            // Restore the files that were backed up before the download
                            markOldFiles(itemAtPosition);

                            JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                                    .setTitleId(R.string.error)
                                    .setMessageId(R.string.error_download_explanation)
                                    .setPositiveButton(R.string.ok);
                            final JAlertDialogFragment daf = JAlertDialogFragment.newInstance(
                                    getFragment(), REQUEST_FONT_DOWNLOAD_ERROR, builder);
                            ActivityUtils.showDialog(getActivity(), daf);
                        }
                    }

                    // Copies each existing font file to "<name>.old"
                    private boolean backupFontFiles(FontInfo target) {
                        // Three files are covered, in this order: the main font, named after the
                        // last path segment of its ttf or otf URI; the number font, in a number
                        // subfolder; and the metadata JSON for the default language. For a font
                        // with id 7, a URI ending in a.ttf and English as language, these are
                        // 7/a.ttf, 7/number/<segment> and 7/7.en.json under quatefen/font/res. The
                        // first failed check or copy returns false and leaves earlier backups in
                        // place.
                        File baseDir = SdkUiConfig.useExternalStorage ? getActivity().getExternalFilesDir(null) : getActivity().getFilesDir();

                        File dir = new File(baseDir, "quatefen/font/res/" + target.id + "/");
                        // Rejects an id whose folder would resolve outside the font root, for
                        // example one containing "..", before any path under it is used.
                        if (!isInside(new File(baseDir, "quatefen/font/res/"), dir)) return false;

                        List<String> segments = Uri.parse(getFontUri(target)).getPathSegments();

                        String path = dir + "/" + segments.get(segments.size() - 1);
                        if (!isInside(dir, new File(path)) || !backupFile(path)) return false;

                        segments = Uri.parse(getFontUri(target.number)).getPathSegments();
                        path = dir + "/" + "number" + "/" + segments.get(segments.size() - 1);
                        if (!isInside(dir, new File(path)) || !backupFile(path)) return false;

                        path = dir + "/" + target.id + "." + Locale.getDefault().getLanguage() + ".json";
                        if (!isInside(dir, new File(path)) || !backupFile(path)) return false;
                        return true;
                    }

                    // A missing file counts as backed up, so a font downloaded for the first time
                    // passes this step with no copies made.
                    private boolean backupFile(String path) {
                        File targetFile = new File(path);
                        if(!targetFile.exists()) {
                            return true;
                        } else {
                            File old = new File(path + ".old");
                            return FileUtil.copyFile(targetFile, old);
                        }
                    }

                    // Runs after a failed download. For each of the same three paths,
                    // renameOrDelete puts the ".old" copy back if one exists; otherwise it removes
                    // whatever is at the path.
                    private void markOldFiles(FontInfo target) {
                        File baseDir = SdkUiConfig.useExternalStorage ? getActivity().getExternalFilesDir(null) : getActivity().getFilesDir();

                        File dir = new File(baseDir, "quatefen/font/res/" + target.id + "/");
                        if (!isInside(new File(baseDir, "quatefen/font/res/"), dir)) return;

                        List<String> segments = Uri.parse(getFontUri(target)).getPathSegments();

                        String name = dir + "/" + segments.get(segments.size() - 1);
                        if (isInside(dir, new File(name))) renameOrDelete(name, name + ".old");

                        segments = Uri.parse(getFontUri(target.number)).getPathSegments();
                        name = dir + "/" + "number" + "/" + segments.get(segments.size() - 1);
                        if (isInside(dir, new File(name))) renameOrDelete(name, name + ".old");

                        name = dir + "/" + target.id + "." + Locale.getDefault().getLanguage() + ".json";
                        if (isInside(dir, new File(name))) renameOrDelete(name, name + ".old");
                    }

                    // name is the live path and old its backup: with a.ttf.old present, the backup
                    // is renamed over a.ttf, while with no backup a.ttf is deleted if it exists.
                    // The results of renameTo and delete are not checked.
                    private void renameOrDelete(String name, String old) {
                        File nameFile = new File(old);
                        if(nameFile.exists()) {
                            nameFile.renameTo(new File(name));
                        } else {
                            nameFile = new File(name);
                            if(nameFile.exists()) {
                                nameFile.delete();
                            }
                        }
                    }

                    // Called only after saveFontFiles succeeds, so the ".old" copies made by
                    // backupFontFiles are removed once the new files are in place; for a missing
                    // backup, delete simply returns false, which is ignored.
                    private void deleteOldFiles(FontInfo target) {
                        File baseDir = SdkUiConfig.useExternalStorage ? getActivity().getExternalFilesDir(null) : getActivity().getFilesDir();

                        File dir = new File(baseDir, "quatefen/font/res/" + target.id + "/");
                        if (!isInside(new File(baseDir, "quatefen/font/res/"), dir)) return;

                        List<String> segments = Uri.parse(getFontUri(target)).getPathSegments();

                        String name = dir + "/" + segments.get(segments.size() - 1) + ".old";
                        File delFile = new File(name);
                        if (isInside(dir, delFile)) delFile.delete();

                        segments = Uri.parse(getFontUri(target.number)).getPathSegments();
                        name = dir + "/" + "number" + "/" + segments.get(segments.size() - 1) + ".old";
                        delFile = new File(name);
                        if (isInside(dir, delFile)) delFile.delete();

                        name = dir + "/" + target.id + "." + Locale.getDefault().getLanguage() + ".json.old";
                        delFile = new File(name);
                        if (isInside(dir, delFile)) delFile.delete();
                    }

                    // Both downloads go to separate temporary files in the cache directory, which
                    // the finally block deletes on every exit, including early returns and
                    // exceptions. The number font is fetched only when its URI is non-empty and
                    // differs from the main URI; otherwise numberSource stays null and only the
                    // main font is copied. Metadata is written before the font files, so a later
                    // copy failure still marks the run failed and leads to restoration.
                    private boolean fetchFontFiles(FallbackDownloader downloader, FontInfo target) throws IOException {
                        File tmpDest = File.createTempFile("fontdownload_", "_download", getActivity().getCacheDir());
                        File numberTmpDest = null;
                        try {
                            String fontUri = getFontUri(target);
                            String numberUri = getFontUri(target.number);

                            FileSource fontSource = downloader.downloadToFile(getActivity(), fontUri, tmpDest);
                            // A null source or file means the download produced nothing usable; at
                            // this point nothing in the font folder has been written.
                            if (fontSource == null || fontSource.file == null) {
                                return false;
                            }

                            FileSource numberSource = null;
                            if (!TextUtils.isEmpty(numberUri) && !fontUri.equals(numberUri)) {
                                numberTmpDest = File.createTempFile("fontdownload_", "_download", getActivity().getCacheDir());
                                numberSource = downloader.downloadToFile(getActivity(), numberUri, numberTmpDest);
                                if (numberSource == null || numberSource.file == null) {
                                    return false;
                                }
                            }

                            if (!saveMetaData(target)) {
                                return false;
                            } else {
                                final boolean result = saveFontFiles(fontSource, numberSource);
                                if (result) {
                                    deleteOldFiles(target);
                                }
                                return result;
                            }
                        } finally {
                            tmpDest.delete();
                            if (numberTmpDest != null) {
                                numberTmpDest.delete();
                            }
                        }
                    }

                    // The main font is copied into the font's folder and, only if that succeeded,
                    // the number font into its number subfolder; with no main file the result
                    // stays false. The folder comes from itemAtPosition rather than a parameter,
                    // so it is the tapped font's folder.
                    private boolean saveFontFiles(FileSource fontSource, FileSource numberSource) {
                        File baseDir = SdkUiConfig.useExternalStorage ? getActivity().getExternalFilesDir(null) : getActivity().getFilesDir();

                        File dir = new File(baseDir, "quatefen/font/res/" + itemAtPosition.id + "/");
                        if (!isInside(new File(baseDir, "quatefen/font/res/"), dir)) {
                            return false;
                        }

                        boolean result = false;
                        if (fontSource != null && fontSource.file != null) {
                            result = copyDownloaded(fontSource, dir);
                        }

                        if (result && numberSource != null && numberSource.file != null) {
                            result = copyDownloaded(numberSource, new File(dir, "number/"));
                        }

                        return result;
                    }

                    // The destination name is the last path segment of the source URI; a URI
                    // ending in /fonts/a.otf is copied to dir/a.otf. The containment check rejects
                    // segments that would resolve outside dir.
                    private boolean copyDownloaded(FileSource src, File dir) {
                        List<String> segments = Uri.parse(src.uri).getPathSegments();

                        File dest = new File(dir + "/" + segments.get(segments.size() - 1));
                        if (!isInside(dir, dest)) {
                            return false;
                        }

                        return FileUtil.copyFile(src.file, dest);
                    }

                    // Serialises the whole FontInfo to JSON and writes it to
                    // "<id>.<language>.json", creating the font folder when needed;
                    // backupFontFiles, markOldFiles and deleteOldFiles handle the same name.
                    // FileWriter is opened without append, so an existing file is overwritten. An
                    // IOException is logged in debug builds and returns false.
                    private boolean saveMetaData(FontInfo target) {
                        String metaData = JsonUtils.toJson(target);

                        Locale systemLocale = Locale.getDefault();

                        File baseDir = SdkUiConfig.useExternalStorage ? getActivity().getExternalFilesDir(null) : getActivity().getFilesDir();
                        File dir = new File(baseDir, "quatefen/font/res/" + target.id + "/");

                        String path = dir + "/" + target.id + "." + systemLocale.getLanguage() + ".json";
                        File file = new File(path);
                        if (!isInside(new File(baseDir, "quatefen/font/res/"), dir) || !isInside(dir, file)) {
                            return false;
                        }

                        try {
                            if (!file.exists()) {
                                file.getParentFile().mkdirs();
                                file.createNewFile();
                            }

                            // The result of createNewFile is not checked; this test catches a path
                            // that is not a writable regular file, such as an existing directory
                            // of that name.
                            if (file.isFile() && file.canWrite()) {
                                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
                                out.write(metaData);
                                out.close();
                            } else {
                                return false;
                            }

                            return true;
                        } catch (IOException e) {
                            if (AppBuildConfig.debugEnabled) {
                                Log.e(TAG, "failed to save font metaData", e);
                            }
                            return false;
                        }
                    }
                }.execute();


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // No op.
            }
        };
    }

    /**
     * Marks the row as checked in the ListView and remembers the index in selectedPosition.
     */
    public void selectItem(int idx) {
        listView.setItemChecked(idx, true);
        selectedPosition = idx;
    }

    /**
     * Fetches the preset font list in the background. On the UI thread it then either publishes
     * the list to fonts, savedFontJsons and the adapter, or shows the load-error alert whose
     * button closes this dialog.
     */
    private void loadFontList() {

        new DialogAsyncTask<Void, Void, ArrayList<FontInfo>>(getActivity(), this) {
            @Override
            protected ArrayList<FontInfo> doInBackground(Void... voids) {
                return loadPresetFonts();
            }

            @Override
            protected void onPostExecute(ArrayList<FontInfo> fonts) {
                showFonts(fonts);
            }

            // Returns null when the activity is gone or the request fails with an IOException. The
            // loader is closed before the client, each in its own finally block, and an
            // IOException from closing the client is ignored.
            protected ArrayList<FontInfo> loadPresetFonts() {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return null;
                }

                CalendarApiClient client = null;
                try {
                    final AccountHttpTransport transport = new AccountHttpTransport(activity, com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.fasterxml.jackson.databind.ObjectMapper());
                    final AccountContext accountContext = new AccountContext(activity, transport);
                    client = new CalendarApiClient(accountContext, QuatefenApplication.getInstance().getAccountId());

                    CalendarApiClient.PagedLoader<FontInfo> fontsLoader = client.listPresetFonts(
                            Locale.getDefault(), 200);

                    ArrayList<FontInfo> presetFonts = new ArrayList<FontInfo>();

                    try {
                        while (fontsLoader.hasNext()) {
                            FontInfo info = fontsLoader.next();
                            // Fonts with neither a ttf nor an otf URI are dropped, since the
                            // download and all the file paths rely on getFontUri.
                            if(!TextUtils.isEmpty(getFontUri(info))) presetFonts.add(info);
                        }


                        // Fonts named "B" and "A" with no order and fonts with orders 2 and 1 end
                        // up as "A", "B", 1, 2. A font with no order compares lower than any
                        // ordered one, and two ordered fonts compare by their difference, here 1 -
                        // 2 = -1.
                        Collections.sort(presetFonts, new Comparator<FontInfo>() {
                            @Override
                            public int compare(FontInfo object1, FontInfo object2) {
                                return compareFonts(object1, object2);
                            }

                            // 優先順位の昇順（優先順位なしは先頭、どちらもなしならフォント名の昇順）
                            public int compareFonts(FontInfo obj1, FontInfo obj2) {
                                if (obj1.order != null && obj2.order == null) {
                                    return 1;
                                } else if (obj1.order == null && obj2.order != null) {
                                    return -1;
                                } else if (obj1.order == null && obj2.order == null) {
                                    return obj1.name.compareTo(obj2.name);
                                }
                                return obj1.order - obj2.order;
                            }
                        });
                        return presetFonts;
                    } finally {
                        fontsLoader.close();
                    }
                } catch (IOException ignore) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(TAG, "Failed to query Preset Font List.", ignore);
                    }
                } finally {
                    if (client != null) {
                        try {
                            client.close();
                        } catch (IOException ignored) {
                            // No op.
                        }
                    }
                }
                return null;
            }

            // super.onPostExecute is called first, as in the download task. A null list means
            // loading failed. On success the JSON strings are rebuilt from scratch in list order,
            // so savedFontJsons matches fonts one to one.
            protected void showFonts(ArrayList<FontInfo> fonts) {
                super.onPostExecute(fonts);
                if (fonts != null) {
                    FontDownloadDialog.this.fonts = fonts;
                    FontDownloadDialog.this.savedFontJsons = new ArrayList<>();
                    for (FontInfo font : fonts) {
                        FontDownloadDialog.this.savedFontJsons.add(JsonUtils.toJson(font));
                    }
                    adapter.setFonts(fonts);
                } else {
                    JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder()
                            .setTitleId(R.string.error)
                            .setMessageId(R.string.font_downloads__failed_get_font_list)
                            .setPositiveButton(R.string.ok);
                    final JAlertDialogFragment daf = JAlertDialogFragment.newInstance(
                            getFragment(), REQUEST_LOAD_FONTS_ERROR, builder);
                    ActivityUtils.showDialog(getActivity(), daf);
                }
            }
        }.execute();
    }

    /**
     * Both paths are canonicalised, which resolves ".." and symbolic links, before they are
     * compared. A match needs the same path or a prefix followed by the separator, so "/x/font" is
     * not taken to contain "/x/fonts". A canonicalisation error counts as outside.
     */
    private static boolean isInside(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Prefers the ttf URI over the otf one and returns null when the font, its URI set or both
     * URIs are missing or empty; an empty ttf with "x.otf" as otf gives "x.otf".
     */
    private String getFontUri(FontInfo src) {
        if (src == null || src.uris == null) {
            return null;
        }

        if (!TextUtils.isEmpty(src.uris.ttf)) {
            return src.uris.ttf;
        } else if (!TextUtils.isEmpty(src.uris.otf)) {
            return src.uris.otf;
        }

        return null;
    }
}
