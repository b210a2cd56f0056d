/*
 * Gives display labels for content views, builds the storage paths for per-event resource files,
 * and converts each content item model to and from JSON. The external and cache base directories
 * and a sequence number are cached in static fields on first use. buildResFile joins them into
 * base/seqNo/eventId/evt/contentId/filename. Every parse and toJson method returns null on empty
 * input; the overloads without a mapper create a new ObjectMapper on each call.
 */
package com.quatefen.open.util;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_common.content.ContentType;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.view.content.BaseContentView;
import com.quatefen.sdk_ui.view.content.BreakContentView;
import com.quatefen.sdk_ui.view.content.IncompatibleContentView;
import com.quatefen.sdk_ui.view.content.QuatefenPhotoContentView;
import com.quatefen.sdk_ui.view.content.PhotoContentView;
import com.quatefen.sdk_ui.view.content.TagContentView;
import com.quatefen.sdk_ui.view.content.TextContentView;
import com.quatefen.sdk_ui.view.content.WeblinkContentView;
import com.pasonatquila.pasonamypage.R;

import java.io.File;

public class ContentHelper extends ContentBase {

    /**
     * コンテンツを表すラベル文字列表現を取得する
     * @param view コンテンツビュー
     * @return ラベル文字列表現
     */
    public static String describeContentType(BaseContentView view) {
        // The label comes from the view's own context, so it is in the language of that context's
        // resources.
        Context context = view.getContext();
        if (view instanceof TextContentView) {
            return context.getString(R.string.content_type_text);
        } else if (view instanceof TagContentView) {
            String tagText = ((TagContentView) view).getTagText();
            // A tag view adds its text after " : ". For tag text "work" the result is the tag
            // label followed by " : work"; empty or null text gives the bare label.
            return context.getString(R.string.content_type_tag) + (TextUtils.isEmpty(tagText)? "" : " : " + tagText);
        } else if (view instanceof QuatefenPhotoContentView) {
            // Both photo view types share the file label.
            return context.getString(R.string.content_type_file);
        } else if (view instanceof PhotoContentView) {
            return context.getString(R.string.content_type_file);
        } else if (view instanceof BreakContentView) {
            return context.getString(R.string.content_type_break);
        } else if (view instanceof WeblinkContentView) {
            return context.getString(R.string.content_type_weblink);
        } else if (view instanceof IncompatibleContentView) {
            return context.getString(R.string.content_type_unknown);
        } else {
            // Incompatible views and any view type not tested above get the same unknown label.
            return context.getString(R.string.content_type_unknown);
        }
    }

    /**
     * Cached for the life of the process once set, and never reset by this class.
     */
    private static File externalResDir, cacheResDir;
    private static Long seqNo;

    public static File getExternalResDir(Context context) {
        if (externalResDir == null) {
            synchronized (ContentHelper.class) {
                if (externalResDir == null) {
                    // The directory comes from the context of the first call; later calls return
                    // it whatever context they pass. The File is only built here; nothing creates
                    // the directory.
                    externalResDir = new File(context.getExternalFilesDir(null), "quatefen/content/res");
                }
            }
        }
        return externalResDir;
    }

    public static File getCacheResDir(Context context) {
        if (cacheResDir == null) {
            synchronized (ContentHelper.class) {
                if (cacheResDir == null) {
                    // The cache base is fixed by the first call's context, as with the external
                    // directory.
                    cacheResDir = new File(context.getCacheDir(), "quatefen/content/res");
                }
            }
        }
        return cacheResDir;
    }

    private static long loadSeqNo(Context context) {
        if (seqNo == null) {
            synchronized (ContentHelper.class) {
                if (seqNo == null) {
                    // The number is read once from the ".seqno" file under the external resource
                    // directory. Later changes to that file are not seen by this class for the
                    // rest of the process.
                    seqNo = readLong(new File(getExternalResDir(context), ".seqno"));
                }
            }
        }
        return seqNo;
    }

    private static File buildResFile(Context context, File base, long eventId, long contentId, String filename) {
        // java.io.File resolves the child path beneath base even though it starts with "/". With
        // seqNo 3, eventId 42, contentId 7 and "a.jpg", the file is base/3/42/evt/7/a.jpg.
        return new File(base, "/"+String.valueOf(loadSeqNo(context))+"/"+String.valueOf(eventId)+"/evt/"+String.valueOf(contentId)+"/"+filename);
    }

    public static File getExternalEventFile(Context context, long eventId, long contentId, String filename) {
        // The same relative path under the external base as getCacheEventFile uses under the cache
        // base, so one content item maps to matching files in both places.
        return buildResFile(context, getExternalResDir(context), eventId, contentId, filename);
    }

    public static File getCacheEventFile(Context context, long eventId, long contentId, String filename) {
        return buildResFile(context, getCacheResDir(context), eventId, contentId, filename);
    }

    public static boolean isPhotoContent(QuatefenContract.EventContent entity) {
        if (entity == null) return false;
        // True only when the type resolves to QUATEFEN_PHOTO and localValue is non-empty; a photo
        // row with no local value returns false.
        if (ContentType.QUATEFEN_PHOTO.equals(ContentType.valueOfSelf(entity.type)) &&
                !TextUtils.isEmpty(entity.localValue)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each column is paired with a fixed item type: body with TextItem, attachment with BreakItem,
     * link with QuatefenPhotoItem, note with PhotoItem2 and tag with WeblinkItem. The matching
     * toJson overloads write the same types back.
     */
    public static ContentItems.TextItem parseBody(ObjectMapper mapper, String body) {
        if (TextUtils.isEmpty(body)) return null;
        return JsonUtils.fromJson(mapper, body, ContentItems.TextItem.class);
    }
    public static ContentItems.TextItem parseBody(String body) {
        if (TextUtils.isEmpty(body)) return null;
        // The empty check comes before the mapper is built, so empty input never creates an
        // ObjectMapper. Pass a shared mapper when converting many values.
        return parseBody(new ObjectMapper(), body);
    }
    public static ContentItems.BreakItem parseAttachment(ObjectMapper mapper, String attachment) {
        if (TextUtils.isEmpty(attachment)) return null;
        return JsonUtils.fromJson(mapper, attachment, ContentItems.BreakItem.class);
    }
    public static ContentItems.QuatefenPhotoItem parseLink(ObjectMapper mapper, String link) {
        if (TextUtils.isEmpty(link)) return null;
        return JsonUtils.fromJson(mapper, link, ContentItems.QuatefenPhotoItem.class);
    }
    public static ContentItems.QuatefenPhotoItem parseLink(String link) {
        if (TextUtils.isEmpty(link)) return null;
        return parseLink(new ObjectMapper(), link);
    }
    public static ContentItems.PhotoItem2 parseNote(ObjectMapper mapper, String note) {
        if (TextUtils.isEmpty(note)) return null;
        return JsonUtils.fromJson(mapper, note, ContentItems.PhotoItem2.class);
    }
    public static ContentItems.PhotoItem2 parseNote(String note) {
        if (TextUtils.isEmpty(note)) return null;
        return parseNote(new ObjectMapper(), note);
    }
    public static ContentItems.WeblinkItem parseTag(ObjectMapper mapper, String tag) {
        if (TextUtils.isEmpty(tag)) return null;
        return JsonUtils.fromJson(mapper, tag, ContentItems.WeblinkItem.class);
    }
    public static ContentItems.WeblinkItem parseTag(String tag) {
        if (TextUtils.isEmpty(tag)) return null;
        return parseTag(new ObjectMapper(), tag);
    }
    /**
     * Null input returns null rather than a JSON "null" string, so a stored column stays null.
     */
    public static String toJson(ObjectMapper mapper, ContentItems.TextItem body) {
        if (body == null) return null;
        return JsonUtils.toJson(mapper, body);
    }
    public static String toJson(ContentItems.TextItem body) {
        if (body == null) return null;
        // Each call builds a new ObjectMapper; use the overload that takes a mapper inside loops.
        return toJson(new ObjectMapper(), body);
    }
    public static String toJson(ObjectMapper mapper, ContentItems.BreakItem attachment) {
        if (attachment == null) return null;
        return JsonUtils.toJson(mapper, attachment);
    }
    public static String toJson(ContentItems.BreakItem attachment) {
        if (attachment == null) return null;
        return toJson(new ObjectMapper(), attachment);
    }
    public static String toJson(ObjectMapper mapper, ContentItems.QuatefenPhotoItem link) {
        if (link == null) return null;
        return JsonUtils.toJson(mapper, link);
    }
    public static String toJson(ContentItems.QuatefenPhotoItem link) {
        if (link == null) return null;
        return toJson(new ObjectMapper(), link);
    }
    public static String toJson(ObjectMapper mapper, ContentItems.PhotoItem2 note) {
        if (note == null) return null;
        return JsonUtils.toJson(mapper, note);
    }
    public static String toJson(ContentItems.PhotoItem2 note) {
        if (note == null) return null;
        return toJson(new ObjectMapper(), note);
    }
    public static String toJson(ObjectMapper mapper, ContentItems.WeblinkItem tag) {
        if (tag == null) return null;
        return JsonUtils.toJson(mapper, tag);
    }
    public static String toJson(ContentItems.WeblinkItem tag) {
        if (tag == null) return null;
        return toJson(new ObjectMapper(), tag);
    }
}
