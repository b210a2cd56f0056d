/*
 * Tests the photo viewer and the saving of photos picked in the event editor. It uses Robolectric
 * and a provider store reset before each test. The viewer is opened through openViewer with a list
 * of PhotoItem and a start position, and its PhotoSurfaceView frames are checked as flings arrive.
 * The editor test creates a calendar, opens a new schedule, feeds picked photos to the form and
 * saves. It then reads the stored photo contents back through photoContents.
 */
package com.quatefen.open.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.UiWait;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.PhotoItem;
import com.quatefen.open.events.EventEditActivity;
import com.quatefen.open.events.EventEditFragment2;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.photo.view.MessageQueue2;
import com.quatefen.open.photo.view.PhotoSurfaceView;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.model.CalendarType;
import com.quatefen.sdk_common.content.ContentType;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * J14: a photo picked in the event editor is stored with the event; the photo screen shows the
 * event's photos one at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoScreensTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts from a fresh provider store, so photo contents left by earlier tests
        // cannot be counted.
        com.quatefen.open.ProviderStartup.fresh(app);
    }

    @Test
    public void thePhotoScreenShowsTheEventsPhotos() throws Exception {
        File picture = picture("beach.png");
        // shown: the photo screen as the detail screen opens it
        ArrayList<PhotoItem> photos = new ArrayList<>();
        // The item is built from an id, the mime type, the file URI string and the absolute path,
        // all for the PNG just written.
        photos.add(new PhotoItem("c1", "image/png", Uri.fromFile(picture).toString(), picture.getAbsolutePath()));
        PhotoViewActivity viewer = openViewer(photos, 0);
        PhotoSurfaceView view = (PhotoSurfaceView) viewer.findViewById(R.id.image_view);
        // One photo gives one frame, and start position 0 selects it.
        assertEquals(1, view.getFrameCount());
        assertEquals(0, view.getCurrentFrame());
    }

    @Test
    public void aFlingTurnsToTheNextPhotoAndStopsAtTheEnds() throws Exception {
        ArrayList<PhotoItem> photos = new ArrayList<>();
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            File f = picture(name);
            photos.add(new PhotoItem(name, "image/png", Uri.fromFile(f).toString(), f.getAbsolutePath()));
        }
        // Opening at position 2 starts on the last of three frames.
        PhotoSurfaceView view = (PhotoSurfaceView) openViewer(photos, 2).findViewById(R.id.image_view);
        assertEquals(2, view.getCurrentFrame());
        // Velocity is along x: negative moves forward and positive moves back. This first fling
        // tries to go past the last frame, so the frame stays at 2.
        view.handleEvent(new MessageQueue2.Fling(null, null, -2000f, 0f));     // to the left: next
        assertEquals(2, view.getCurrentFrame());                              // already the last
        view.handleEvent(new MessageQueue2.Fling(null, null, 2000f, 0f));      // to the right: previous
        assertEquals(1, view.getCurrentFrame());
        view.handleEvent(new MessageQueue2.Fling(null, null, 100f, 0f));       // too slow to turn
        assertEquals(1, view.getCurrentFrame());
        // a position outside the list starts at the nearest end
        assertEquals(2, ((PhotoSurfaceView) openViewer(photos, 9).findViewById(R.id.image_view)).getCurrentFrame());
        // without photos the screen closes
        assertTrue(openViewer(new ArrayList<PhotoItem>(), 0).isFinishing());
    }

    @Test
    public void twoPickedPhotosAreStoredWithTheEvent() throws Exception {
        File picture = picture("picked.png");
        // The new schedule is opened in a calendar inserted for this test, so the save has a
        // calendar to write into.
        EventEditActivity editor = openNewSchedule(insertCalendar());
        EventEditFragment2 form = (EventEditFragment2) editor.getSupportFragmentManager().findFragmentById(R.id.container);
        ((EditText) editor.findViewById(R.id.title)).setText("Beach day");
        // Both picks pass 0 as the first argument, yet two stored photos are expected after
        // saving.
        form.onPhotoSelected(0, "image/png", Uri.fromFile(picture).toString());      // as the picker returns it
        form.onPhotoSelected(0, "image/png", Uri.fromFile(picture("second.png")).toString());
        editor.findViewById(R.id.create).performClick();
        // The editor finishes when saving is done, possibly after background work, so the test
        // polls for that before reading the store.
        assertTrue(UiWait.until(editor::isFinishing));                             // saved
        assertEquals(2, photoContents("Beach day").size());
        String stored = photoContents("Beach day").get(0).localValue;              // local_value: the app's own copy
        // The stored value must point at a different file that exists, which shows the picked file
        // was copied.
        assertTrue(!stored.equals(Uri.fromFile(picture).toString()) && new File(Uri.parse(stored).getPath()).exists());
    }

    /**
     * Starts PhotoViewActivity with the two extras it reads, the photo list and the start
     * position, and returns it after setup.
     */
    private PhotoViewActivity openViewer(ArrayList<PhotoItem> photos, int position) {
        Intent intent = new Intent(app, PhotoViewActivity.class);
        intent.putExtra("arg_photo_items", photos);
        intent.putExtra("arg_photo_position", position);
        return Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
    }

    /**
     * Writes a 40 by 30 solid blue PNG to the app's files directory and returns the file. Reusing
     * a name overwrites the earlier file.
     */
    private File picture(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Finds the first event with the given title and returns its contents of the photo type. An
     * unknown title gives an empty list.
     */
    private List<QuatefenContract.EventContent> photoContents(String title) {
        List<QuatefenContract.Event> events = DaoManager.getDao(QuatefenContract.Event.class)
                .query(app, "title=?", new String[]{title}, null).getEntities(true);
        List<QuatefenContract.EventContent> photos = new ArrayList<>();
        if (events.isEmpty()) {
            return photos;
        }
        for (QuatefenContract.EventContent c : DaoManager.getDao(QuatefenContract.EventContent.class)
                .query(app, "event_id=?", new String[]{String.valueOf(events.get(0).rowId)}, null).getEntities(true)) {
            if (ContentType.QUATEFEN_PHOTO.value().equals(c.type)) {      // type column
                photos.add(c);
            }
        }
        return photos;
    }

    private long insertCalendar() {
        return com.quatefen.open.providers.TestProviders.insertCalendar(app, "Trips");
    }

    /**
     * Builds the editor intent for a new schedule. The base event carries the calendar, the kind
     * and the default zone, and the calendar id extra gives the app's own calendar type.
     */
    private EventEditActivity openNewSchedule(long calendarId) {
        ViewEvent base = new ViewEvent();
        base.calendarId = calendarId;
        base.kind = EntryKind.SCHEDULE.value();
        base.beginTz = CalendarTime.getDefaultZoneId();
        Intent intent = new Intent(app, EventEditActivity.class);
        intent.putExtra("calendar_id", new CalendarId(CalendarType.QUATEFEN_CALENDARS, calendarId));
        intent.putExtra("arg_event_base", base);
        intent.putExtra("arg_event_kind", EntryKind.SCHEDULE.value());
        return Robolectric.buildActivity(EventEditActivity.class, intent).setup().get();
    }
}
