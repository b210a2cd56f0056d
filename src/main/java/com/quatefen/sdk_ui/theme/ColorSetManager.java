/*
 * Loads the preset color sets once per process from a raw XML resource and answers lookups over
 * them. init takes a class-wide lock and checks twice. It parses every colorset element into a
 * ColorSetSource and then marks the manager initialized, so later init calls do nothing.
 * findColorset, findColorsetById and getDefaultColorset scan that list in file order.
 * getLocalizedName resolves a string resource through the application context that init saved.
 */
package com.quatefen.sdk_ui.theme;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.model.BackgroundType;
import com.quatefen.sdk_ui.ResourceIds;

import java.io.File;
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
 * Process-wide holder of the preset color sets read from the raw quatefen_colorsets XML resource. The
 * list is filled by init and read by the lookups below.
 */
public class ColorSetManager {

    private static final String TAG = "g";
    /**
     * Bitwise & with true leaves the flag equal to AppBuildConfig.debugEnabled; the value is
     * passed to loadColorsets as its useAssets argument.
     */
    private static boolean DEBUG = AppBuildConfig.debugEnabled & true;

    private Context context = null;
    private File file = null;
    /**
     * Volatile so the unlocked first check in init sees a true written by another thread under the
     * lock.
     */
    private volatile boolean initialized = false;

    /**
     * Final and shared: getColorsets hands out this very list, so callers see whatever
     * loadColorsets left in it.
     */
    private final List<ColorSetSource> colorsets = new ArrayList<ColorSetSource>();

    public static ColorSetManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final ColorSetManager instance = new ColorSetManager();
    }

    private ColorSetManager() {
    }

    public void init(Context context, File file) {
        // Double-checked locking: the outer test skips the lock once loaded, and the inner test
        // stops a thread that waited on the lock from loading a second time.
        if (!initialized) {
            synchronized (ColorSetManager.class) {
                if (!initialized) {
                    this.context = context.getApplicationContext();
                    this.file = file;
                    loadColorsets(context.getApplicationContext(), file, DEBUG);
                    // Set after loading even when loading failed and the list is empty or partial,
                    // so a failed load is not retried.
                    initialized = true;
                }
            }
        }
    }

    /**
     * quatefen_colorsets リソースから色セットを読み込む。
     * @param context コンテキスト
     */
    private void loadColorsets(Context context, File file, boolean useAssets) {
        // Clearing first keeps entries from appearing twice if this method runs again.
        colorsets.clear();

        InputStream in = null;
        try {
            Resources resources = context.getResources();
            in = resources.openRawResource(ResourceIds.raw.quatefen_colorsets);

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            Element root = doc.getDocumentElement();
            NodeList colorsets = root.getElementsByTagName("colorset");
            if (colorsets != null) {
                for (int i=0; i<colorsets.getLength(); i++) {
                    // 色セットを抽出
                    Node element = colorsets.item(i);
                    // id, name, description, author and path are read without null checks, so a
                    // colorset element lacking one of them throws a NullPointerException; the
                    // catch below ends the loop and keeps the entries added before it.
                    Node id = element.getAttributes().getNamedItem("id");
                    Node name = element.getAttributes().getNamedItem("name");
                    Node description = element.getAttributes().getNamedItem("description");
                    Node author = element.getAttributes().getNamedItem("author");
                    Node path = element.getAttributes().getNamedItem("path");
                    Node etc = element.getAttributes().getNamedItem("etc");

                    String idv = id.getNodeValue();
                    String namev = name.getNodeValue();
                    String descriptionv = description.getNodeValue();
                    String authorv = author.getNodeValue();
                    String pathv   = path.getNodeValue();
                    String etcv   = etc != null ? etc.getNodeValue() : null;
                    // etc is optional and only a case-insensitive "true" sets the flag: etc="TRUE"
                    // gives true, while a missing etc or "yes" gives false.
                    boolean iline = etcv != null && etcv!=null && etcv.toLowerCase().equals("true");
                    // Every entry is created as a preset source, with the last argument fixed to
                    // true.
                    ColorSetSource source = ColorSetSource.createPresetSource(idv, namev, descriptionv, authorv, pathv, iline, true);
                    this.colorsets.add(source);
                }
            }

        } catch (Exception e) {
            // Any parse or attribute failure is swallowed and logged only in debug builds; callers
            // just see fewer or no color sets.
            if (AppBuildConfig.debugEnabled) {
                Log.e(TAG, "Failed to initialize colorsets.", e);
            }
        } finally {
            // The stream is closed whether parsing succeeded or not, and a failure to close is
            // ignored.
            if (in != null) {
                try { in.close(); } catch (IOException e) {}
            }
        }
    }

    public List<ColorSetSource> getColorsets() {
        return colorsets;
    }

    /**
     * デフォルトの色セットを取得する。
     * @return 色セット
     */
    public ColorSetSource getDefaultColorset() {
        // The first colorset in the XML counts as the default; the result is null when nothing was
        // loaded.
        return colorsets.isEmpty() ? null : colorsets.get(0);
    }

    /**
     * 色セット名(ローカライズ対応)
     * @param id 色セットID
     * @return 色セット名
     */
    public String getLocalizedName(String id) {
        // Resolves the string resource "quatefen_res_colorset_name_" + id, e.g. id "blue" gives
        // quatefen_res_colorset_name_blue. Returns "" for an empty id or a missing resource. Needs
        // init first, because context is set only there.
        String name = "";
        int resId;
        if (!TextUtils.isEmpty(id)
                && (resId = context.getResources().getIdentifier("quatefen_res_colorset_name_"+id, "string", context.getPackageName()))>0) {
            name = context.getString(resId);
        }
        return name;
    }

    /**
     * 色セット名(ローカライズ対応)
     * @param colorSet 色セット
     * @return 色セット名
     */
    public String getLocalizedName(ColorSetSource colorSet) {
        // A null color set yields the same empty name as an unknown id.
        if (colorSet == null) {
            return "";
        }
        return getLocalizedName(colorSet.id);
    }

    /**
     * 種別とIDに一致する色セットを検索する。
     * @return 色セット
     */
    public ColorSetSource findColorset(BackgroundType type, String id) {
        // Returns the first match in file order, so with duplicate entries the earlier one wins.
        for (ColorSetSource colorSetSource : getColorsets()) {
            if (ColorSetSource.matchesSource(colorSetSource, type, id)) {
                return colorSetSource;
            }
        }
        return null;
    }

    /**
     * IDでマスタを検索する。
     * @param id 色指定ID
     * @return マスタ
     */
    public ColorSetSource findColorsetById(String id) {
        // Compares against toUniqueKey rather than the id field, so the argument must be in that
        // key form; an empty or null id returns null without scanning.
        if (!TextUtils.isEmpty(id)) {
            for (ColorSetSource colorSetSource : getColorsets()) {
                if (id.equals(colorSetSource.toUniqueKey())) {
                    return colorSetSource;
                }
            }
        }
        return null;
    }

}
