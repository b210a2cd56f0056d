/*
 * Loads the preset icon catalogue from a bundled raw XML resource into a process-wide singleton,
 * indexed both as one flat list and per gender group. initialize parses the resource once.
 * findIcon and findPresetIcon then scan the flat list, and getIconsForGroup reads the per-gender
 * map. Before initialize, or after a parse error, these calls see empty or partial data and raise
 * no error.
 */
package com.quatefen.open.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.define.Gender;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_ui.model.PresetIcon;
import com.quatefen.sdk_ui.util.EventAppearanceCache;
import com.pasonatquila.pasonamypage.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PresetIconRegistry implements EventAppearanceCache.IconProvider {
    private static final String TAG = "r";
    /**
     * The same empty list instance is returned for every group that has no icons.
     */
    private static final List<PresetIcon> EMPTY_ICONS = new ArrayList<PresetIcon>();

    private Context context = null;
    private boolean initialized = false;
    private final List<PresetIcon> icons = new ArrayList<PresetIcon>();
    /**
     * Filled only by loadIcons. An icon tagged with several genders sits in each of their lists,
     * in file order.
     */
    private final Map<Gender, List<PresetIcon>> iconsByGroup = new HashMap<Gender, List<PresetIcon>>();

    @Override
    public PresetIcon findPresetIcon(String key) {
        // Same matching and null-on-miss as findIcon.
        return findIcon(key);
    }

    private static class PresetIconRegistryHolder {
        /**
         * Built lazily on the first getInstance call; class initialization makes the creation
         * happen once across threads.
         */
        private static final PresetIconRegistry INSTANCE = new PresetIconRegistry();
    }

    public static PresetIconRegistry getInstance() {
        return PresetIconRegistryHolder.INSTANCE;
    }

    /**
     * Private constructor.
     */
    private PresetIconRegistry() {
    }

    public void initialize(Context context) {
        // Double-checked: the outer test avoids locking after setup, and the inner test keeps a
        // thread that waited on the lock from loading again.
        if(!initialized) {
            synchronized(PresetIconRegistry.class) {
                if(!initialized) {
                    this.context = context.getApplicationContext();
                    loadIcons(context.getApplicationContext());
                    // Set even if loading failed, since loadIcons catches its errors; a failed
                    // load is not retried.
                    initialized = true;
                }
            }
        }
    }

    private void loadIcons(Context context) {
        this.icons.clear();

        InputStream in = null;
        try {
            Resources res = context.getResources();
            in = res.openRawResource(R.raw.preset_icons);
            DocumentBuilder domBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = domBuilder.parse(in);
            Element el = doc.getDocumentElement();

            // Matches icon elements at any depth below the root, in document order.
            NodeList nl = el.getElementsByTagName("icon");
            if(nl != null) {
                NamedNodeMap attr;
                for(int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    attr = n.getAttributes();
                    Node idNode = attr.getNamedItem("id");
                    Node groupsNode = attr.getNamedItem("groups");
                    Node resNode = attr.getNamedItem("resource");

                    // A missing id, groups or resource attribute makes this dereference throw. The
                    // catch then stops the load, keeping the icons already added.
                    String iconId = idNode.getNodeValue();
                    String groups = groupsNode.getNodeValue();
                    String resource = resNode.getNodeValue();
                    List<Gender> genders = new ArrayList<Gender>();
                    if(!TextUtils.isEmpty(groups)) {
                        // Example: groups "a,b,a" yields three tokens. Tokens that valueOfSelf
                        // turns into null are skipped, and the duplicate is added once.
                        String[] groupsToken = TextUtils.split(groups, ",");
                        if(groupsToken != null) {
                            for(String g : groupsToken) {
                                Gender gender = Gender.valueOfSelf(g);
                                if(gender != null && !genders.contains(gender)) {
                                    genders.add(gender);
                                }
                            }
                        }
                    }

                    PresetIcon icon = new PresetIcon(
                            AppBuildConfig.quatefenContentPresetIconBaseUrl + iconId,
                            res.getIdentifier(resource, "drawable", context.getPackageName()));
                    icons.add(icon);

                    for(Gender g : genders) {
                        List<PresetIcon> list = iconsByGroup.get(g);
                        if(list == null) {
                            list = new ArrayList<PresetIcon>();
                        }
                        list.add(icon);
                        // Only needed for a newly created list; otherwise it re-stores the same
                        // object.
                        iconsByGroup.put(g, list);
                    }
                }
            }
        } catch (Exception e) {
            // Catches every exception from opening, parsing and reading attributes; it is logged
            // only in debug builds.
            if(AppBuildConfig.debugEnabled) Log.e(TAG, "Failed to initialize icons.", e);
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public List<PresetIcon> getIconsForGroup(Gender group) {
        List<PresetIcon> list = iconsByGroup.get(group);
        // Returns the stored list itself rather than a copy.
        return list != null ? list : EMPTY_ICONS;
    }

    public List<PresetIcon> getIconsForGroup(com.quatefen.sdk_common.market.Gender group) {
        // Maps the other Gender type through valueOfSelf; a null result finds no entry and returns
        // the empty list.
        return getIconsForGroup(Gender.valueOfSelf(group));
    }

    public PresetIcon findIcon(String iconName) {
        for(PresetIcon icon : icons) {
            // First icon in load order that matchesName accepts wins; null when none does,
            // including before initialize.
            if(PresetIcon.matchesName(icon, iconName)) {
                return icon;
            }
        }
        return null;
    }
}
