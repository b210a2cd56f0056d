/*
 * Builds each kind of event content view by handing the stored value and its extra fields,
 * unchanged, to that view's own static factory, and creates random UUID strings for use as content
 * ids. No state is shared, so the methods can be called in any order.
 */
package com.quatefen.sdk_ui.util;

import android.content.Context;

import com.quatefen.sdk_common.content.LinkStyle;
import com.quatefen.sdk_common.content.TextSize;
import com.quatefen.sdk_ui.view.content.BreakContentView;
import com.quatefen.sdk_ui.view.content.PhotoContentView;
import com.quatefen.sdk_ui.view.content.QuatefenPhotoContentView;
import com.quatefen.sdk_ui.view.content.TagContentView;
import com.quatefen.sdk_ui.view.content.TextContentView;
import com.quatefen.sdk_ui.view.content.WeblinkContentView;

import java.util.UUID;

/**
 * Builds the content views of an event (text, line break, tag, photo, web link) from their
 * stored values; the app's builder extends it.
 */
public class ContentViewFactory {

    /** A new id for a content item. */
    public static String generateContentId() {
        // A random (version 4) UUID in its 36-character text form; the id is not checked against
        // existing content, because a collision is very unlikely.
        return UUID.randomUUID().toString();
    }

    /** A new content id for items that are not stored content (e.g. tags shown among contents). */
    public static String getDeviceId() {
        // Each call returns a new random UUID, the same as generateContentId, so the value is not
        // stable across calls or launches.
        return UUID.randomUUID().toString();
    }

    public static TextContentView createTextContentView(Context context, boolean readOnly, String value, String text, String focusHint, String blurHint) {
        return TextContentView.newInstance(context, readOnly, value, text, focusHint, blurHint);
    }

    public static BreakContentView createBreakContentView(Context context, boolean readOnly, String value) {
        return BreakContentView.create(context, readOnly, value);
    }

    public static TagContentView createTagContentView(Context context, boolean readOnly, String value, String tagText) {
        return TagContentView.create(context, readOnly, value, tagText);
    }

    /**
     * The Boolean and TextSize arguments are passed on as objects, so a null reaches the view's
     * factory unchanged.
     */
    public static QuatefenPhotoContentView createQuatefenPhotoContentView(Context context, boolean readOnly, String value, String mimeType, String remoteUri, String authToken, String localUri, Boolean appearanceFrame, TextSize appearanceSize) {
        return QuatefenPhotoContentView.create(context, readOnly, value, mimeType, remoteUri, authToken, localUri, appearanceFrame, appearanceSize);
    }

    public static PhotoContentView createPhotoContentView(Context context, boolean readOnly, String value, String mimeType, String remoteUri) {
        return PhotoContentView.create(context, readOnly, value, mimeType, remoteUri);
    }

    /**
     * preview is a Boolean object and, like textStyle, is passed on without a default being filled
     * in here.
     */
    public static WeblinkContentView createWeblinkContentView(Context context, boolean readOnly, String value, String url, String text, LinkStyle textStyle, Boolean preview) {
        return WeblinkContentView.newInstance(context, readOnly, value, url, text, textStyle, preview);
    }
}
