/*
 * Loads preset theme definitions from a bundled raw XML resource into a process-wide singleton,
 * and resolves themes and their display names. initialize parses each theme element's id and path
 * once into an asset-backed ThemeSource. getThemes and findTheme then read that list. The name
 * methods look up string resources through the context stored by initialize, so they need
 * initialize to have run first.
 */
package com.quatefen.open.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.theme.ThemeSource;
import com.quatefen.sdk_common.AppBuildConfig;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PresetThemeRegistry {
    private static final String TAG = "s";

    private Context context = null;
    private boolean initialized = false;
    private final List<ThemeSource> themes = new ArrayList<ThemeSource>();

    private static class PresetThemeRegistryHolder {
        private static final PresetThemeRegistry INSTANCE = new PresetThemeRegistry();
    }

    public static PresetThemeRegistry getInstance() {
        return PresetThemeRegistryHolder.INSTANCE;
    }

    /**
     * Private constructor.
     */
    private PresetThemeRegistry() {
    }

    public void initialize(Context context) {
        if(!initialized) {
            synchronized(PresetThemeRegistry.class) {
                if(!initialized) {
                    // The name lookups below read this field, so they depend on this assignment
                    // having happened.
                    this.context = context.getApplicationContext();
                    loadThemes(context.getApplicationContext());
                    // Set even after a failed parse, because loadThemes catches its errors; the
                    // load is not retried.
                    initialized = true;
                }
            }
        }
    }

    private void loadThemes(Context context) {
        this.themes.clear();

        InputStream in = null;
        try {
            Resources res = context.getResources();
            in = res.openRawResource(R.raw.preset_themes);
            DocumentBuilder domBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = domBuilder.parse(in);
            Element el = doc.getDocumentElement();

            // Matches theme elements at any depth below the root, in document order.
            NodeList nl = el.getElementsByTagName("theme");
            if(nl != null) {
                NamedNodeMap attr;
                for(int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    attr = n.getAttributes();
                    Node idNode = attr.getNamedItem("id");
                    Node pathNode = attr.getNamedItem("path");

                    // A theme element without id or path throws here. That ends the load, and
                    // themes read earlier are kept.
                    String themeId = idNode.getNodeValue();
                    String themePath = pathNode.getNodeValue();

                    themes.add(ThemeSource.ofAsset(themeId, themePath));
                }
            }
        } catch (Exception e) {
            // Any exception is logged only in debug builds and otherwise swallowed.
            if(AppBuildConfig.debugEnabled) Log.e(TAG, "Failed to initialize themes.", e);
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public List<ThemeSource> getThemes() {
        // Returns the live list, not a copy.
        return themes;
    }

    public ThemeSource findTheme(String themeName) {
        for(ThemeSource theme : themes) {
            // The first theme in file order that matchesName accepts is returned; null when none
            // does.
            if(ThemeSource.matchesName(theme, themeName)) {
                return theme;
            }
        }
        return null;
    }

    public String getThemeNameById(String id) {
        if(!TextUtils.isEmpty(id)) {
            Resources res = context.getResources();
            // Builds a string resource name, e.g. id "blue" looks up preset_theme_name_blue.
            // getIdentifier returns 0 when no such string exists.
            int resId = res.getIdentifier("preset_theme_name_" + id, "string", context.getPackageName());
            if(resId > 0) {
                return context.getString(resId);
            }
        }
        // A null or empty id and an unknown name both give the empty string, never null.
        return "";
    }

    public String getThemeName(ThemeSource source) {
        if(source == null) {
            return "";
        }
        // A null source gives the empty string; otherwise the source's name is used as the id.
        return getThemeNameById(source.name);
    }
}
