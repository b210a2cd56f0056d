/*
 * Builds content views for event bodies by choosing a view kind from a stored content type and
 * unpacking the serialized value into the arguments that the inherited ContentViewFactory builders
 * take. Two parallel dispatchers, one for ViewContent and one for QuatefenContract.EventContent,
 * test the types in the same order. The event-level entry points only choose the value for the
 * path slot and then delegate to those dispatchers. Tag records go through a separate pair of
 * methods that forward just the tag string, and a null record yields null rather than a view.
 */
package com.quatefen.open.events;

import android.content.Context;

import com.quatefen.open.util.ContentHelper;
import com.quatefen.sdk_common.content.ContentItems;
import com.quatefen.sdk_common.content.LinkStyle;
import com.quatefen.sdk_common.content.TextSize;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_ui.util.ContentViewFactory;
import com.quatefen.sdk_ui.view.content.BaseContentView;
import com.quatefen.sdk_ui.view.content.BreakContentView;
import com.quatefen.sdk_ui.view.content.IncompatibleContentView;
import com.quatefen.sdk_ui.view.content.QuatefenPhotoContentView;
import com.quatefen.sdk_ui.view.content.PhotoContentView;
import com.quatefen.sdk_ui.view.content.TextContentView;
import com.quatefen.sdk_ui.view.content.WeblinkContentView;
import com.pasonatquila.pasonamypage.R;

public class EventContentViews extends ContentViewFactory {

    /**
     * Fills in both hint strings from resources, so every text view built here, including those
     * from both dispatchers, gets the same hints; the dispatchers pass the raw serialized content
     * value as assetPath.
     */
    public static TextContentView createTextView(final Context            context
                                               , final boolean            readOnly
                                               , final String             assetPath
                                               , final String             text
    ) {
        return createTextContentView(
                context
                , readOnly
                , assetPath
                , text
                , context.getString(R.string.content_text_hint)
                , context.getString(R.string.content_text_no_focus_hint)
        );
    }

    public static BaseContentView createViewForTag(
            final Context        context
            , final boolean      readOnly
            , final String       eventId
            , final ViewTag      tag
    ) {
        // A missing tag gives no view at all, so callers must handle a null result; only the tag
        // string is passed on, not the whole record.
        if(tag == null) {
            return null;
        }
        return createTagContentView(
                context
                , readOnly
                , eventId
                , tag.tag
        );
    }

    public static BaseContentView createViewForEventTag(
            final Context                   context
            , final boolean                 readOnly
            , final String                  eventId
            , final QuatefenContract.EventTag  tag
    ) {
        // Same null rule as createViewForTag; only the tag string of the EventTag record is used.
        if(tag == null) {
            return null;
        }
        return createTagContentView(
                context
                , readOnly
                , eventId
                , tag.tag
        );
    }

    public static BaseContentView createViewForContent(
            final Context            context
            , final boolean          readOnly
            , final String           assetPath
            , final ViewContent      content
    ) {
        // Branches are tested top to bottom and the first matching type wins, so a type accepted
        // by more than one check is built by the earlier branch; a type that no check accepts
        // falls through to an incompatible-content view that keeps the raw value.
        if(content == null) {
            return null;

        } else if(TextContentView.matchesContentType(content.type)) {
            // If parsing yields null, a text view is still built with null text instead of falling
            // back to the incompatible view.
            final ContentItems.TextItem   item    = ContentHelper.parseBody(content.value);
            return createTextView(
                    context
                    , readOnly
                    , content.value
                    , item == null ? null : item.text
            );

        } else if(BreakContentView.matchesType(content.type)) {
            return createBreakContentView(
                    context
                    , readOnly
                    , content.value
            );

        } else if(QuatefenPhotoContentView.isContentType(content.type)) {
            // Nulls are handled at two levels: a null parse result blanks mime type and uri, and a
            // null appearance blanks frame and size, so TextSize.valueOfSelf is reached only when
            // an appearance exists.
            final ContentItems.QuatefenPhotoItem item = ContentHelper.parseLink(content.value);
            final ContentItems.QuatefenPhotoItem.QuatefenPhotoAppearance appearance = item == null ? null : item.appearance;
            // assetPath and the record's localValue are passed alongside the parsed fields; here
            // the path comes from the caller, not from the record.
            return createQuatefenPhotoContentView(
                    context
                    , readOnly
                    , content.value
                    , item == null ? null : item.mimeType
                    , item == null ? null : item.uri
                    , assetPath
                    , content.localValue
                    , appearance == null ? null : appearance.frame
                    , appearance == null ? null : TextSize.valueOfSelf(appearance.size)
            );

        } else if(PhotoContentView.isContentType(content.type)) {
            // Plain photos take only mime type and uri from the parsed item; unlike the Quatefen
            // photo branch, no path, local value or appearance is passed.
            final ContentItems.PhotoItem2  item   = ContentHelper.parseNote(content.value);
            return createPhotoContentView(
                    context
                    , readOnly
                    , content.value
                    , item == null ? null : item.mimeType
                    , item == null ? null : item.uri
            );

        } else if(WeblinkContentView.matchesContentType(content.type)) {
            final ContentItems.WeblinkItem item = ContentHelper.parseTag(content.value);
            // As in the Quatefen photo branch, a null item or appearance turns each missing piece
            // into null, and LinkStyle.valueOfSelf runs only on a present appearance.
            final ContentItems.WeblinkItem.WeblinkAppearance appearance = item == null ? null : item.appearance;
            return createWeblinkContentView(
                    context
                    , readOnly
                    , content.value
                    , item == null ? null : item.url
                    , appearance == null ? null : appearance.text
                    , appearance == null ? null : LinkStyle.valueOfSelf(appearance.textStyle)
                    , appearance == null ? null : appearance.preview
            );

        } else {
            // Because unknown types still produce a view, this method returns null only for a null
            // record.
            return IncompatibleContentView.create(
                    context
                    , readOnly
                    , content.value
            );
        }
    }

    /**
     * Same dispatch order as createViewForContent. Here the type, the raw value and the local value
     * are read from the content's type, value and localValue. eventId fills the assetPath slot for
     * Quatefen photos.
     */
    public static BaseContentView createViewForEventContent(
            final Context                   context
            , final boolean                 readOnly
            , final String                  eventId
            , final QuatefenContract.EventContent   content
    ) {
        if(content == null) {
            return null;

        } else if(TextContentView.matchesContentType(content.type)) {
            final ContentItems.TextItem item = ContentHelper.parseBody(content.value);
            return createTextView(
                    context
                    , readOnly
                    , content.value
                    , item == null ? null : item.text
            );

        } else if(BreakContentView.matchesType(content.type)) {
            return createBreakContentView(
                    context
                    , readOnly
                    , content.value
            );

        } else if(QuatefenPhotoContentView.isContentType(content.type)) {
            final ContentItems.QuatefenPhotoItem item = ContentHelper.parseLink(content.value);
            final ContentItems.QuatefenPhotoItem.QuatefenPhotoAppearance appearance = item == null ? null : item.appearance;
            // Everything else matches createViewForContent branch for branch, so a change to one
            // dispatcher needs the same change in the other.
            return createQuatefenPhotoContentView(
                    context
                    , readOnly
                    , content.value
                    , item == null ? null : item.mimeType
                    , item == null ? null : item.uri
                    , eventId
                    , content.localValue
                    , appearance == null ? null : appearance.frame
                    , appearance == null ? null : TextSize.valueOfSelf(appearance.size)
            );

        } else if(PhotoContentView.isContentType(content.type)) {
            final ContentItems.PhotoItem2 item = ContentHelper.parseNote(content.value);
            return createPhotoContentView(
                    context
                    , readOnly
                    , content.value
                    , item == null ? null : item.mimeType
                    , item == null ? null : item.uri
            );

        } else if(WeblinkContentView.matchesContentType(content.type)) {
            final ContentItems.WeblinkItem item = ContentHelper.parseTag(content.value);
            final ContentItems.WeblinkItem.WeblinkAppearance appearance = item == null ? null : item.appearance;
            return createWeblinkContentView(
                    context
                    , readOnly
                    , content.value
                    , item == null ? null : item.url
                    , appearance == null ? null : appearance.text
                    , appearance == null ? null : LinkStyle.valueOfSelf(appearance.textStyle)
                    , appearance == null ? null : appearance.preview
            );

        } else {
            return IncompatibleContentView.create(
                    context
                    , readOnly
                    , content.value
            );
        }
    }

    public static BaseContentView createViewForEvent(
            final Context            context
            , final boolean          readOnly
            , final ViewEvent       event
            , final ViewContent      content
    ) {
        // The event's syncAccount becomes the assetPath for Quatefen photo views; a null event
        // only blanks that path, and the content is still dispatched.
        return createViewForContent(
                context
                , readOnly
                , event == null ? null : event.syncAccount
                , content
        );
    }

    public static BaseContentView createViewForEventRecord(
            final Context           context
            , final boolean         readOnly
            , final EventData      event
            , final QuatefenContract.EventContent   content
    ) {
        // ownerAuthnId fills the eventId slot; a null event leaves that slot null while the
        // content is still built.
        return createViewForEventContent(
                context
                , readOnly
                , event == null ? null : event.ownerAuthnId
                , content
        );
    }
}
