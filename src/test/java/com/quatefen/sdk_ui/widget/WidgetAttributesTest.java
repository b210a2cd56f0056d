/*
 * Checks the app's custom widgets under Robolectric. The app's layouts must inflate to the
 * calendar view classes, and the buttons must read their XML attributes and get them back from a
 * parcelled saved state. Fitted text must keep a starting size that already fits, and
 * JOptionButton is exercised in a real activity. The option-button tests idle the main looper
 * after each change so that posted work runs before the checks.
 */
package com.quatefen.sdk_ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.sdk_ui.theme.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The widgets inflate from the app's layouts, read their XML attributes and keep them across a saved state. */
@RunWith(RobolectricTestRunner.class)
public class WidgetAttributesTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ThemeManager.getInstance().init(context, false);
    }

    @Test
    public void appLayoutsInflateTheCalendarWidgets() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each layout must hold a view with id calendar of the expected class; instanceof is false
        // when the view is missing, so the check fails then too.
        assertTrue(inflater.inflate(R.layout.quatefen_item_calendar, null).findViewById(R.id.calendar) instanceof JCalendar);
        assertTrue(inflater.inflate(R.layout.item_timeview_calendar_body, null).findViewById(R.id.calendar) instanceof JCalendarBody);
        assertTrue(inflater.inflate(R.layout.item_timeview_calendar_header, null).findViewById(R.id.calendar) instanceof JCalendarHeader);
    }

    @Test
    public void buttonsReadTheirAttributesAndRestoreThemFromASavedState() {
        // The attributes are given as strings, the way XML gives them: two booleans and three
        // integers for the button's constructor to parse.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.red, "true")
                .addAttribute(R.attr.flat, "true")
                .addAttribute(R.attr.textAlpha, "128")
                .addAttribute(R.attr.symbolType, "2")
                .addAttribute(R.attr.shapeType, "3")
                .build();
        JSignButton button = new JSignButton(context, attrs);
        assertTrue(button.red);
        assertTrue(button.flat);
        // blue is not among the attributes, so it stays false.
        assertFalse(button.blue);
        assertEquals(Integer.valueOf(128), button.textAlpha);
        assertEquals(2, button.symbolType);
        assertEquals(3, button.shapeType);

        // a plain button from code: only adjustText is on
        JButton plain = new JButton(context);
        assertTrue(plain.adjustText);
        assertFalse(plain.red);

        // A plain instance receives the parcelled state; since it read no attributes itself, every
        // value checked on it must have come from the state.
        JSignButton restored = new JSignButton(context);
        restored.onRestoreInstanceState(throughParcel(button.onSaveInstanceState()));
        assertTrue(restored.red);
        assertTrue(restored.flat);
        assertEquals(2, restored.symbolType);
        assertEquals(3, restored.shapeType);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void fittedTextStartsFromTheSizeSetInDp() {
        JTextView text = new JTextView(context);
        text.setAdjustText(true);
        text.setText("A");
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        text.layout(0, 0, 1000, 500);
        // 10dp is 20px on xhdpi, and it fits the wide view as it is
        assertEquals(20f, text.getTextSize(), 0.01f);
    }

    @Test
    public void optionButtonShowsTheItemOfAnAdapterSetAfterLayout() {
        // setup() takes the activity through its start-up, so the button is attached to a window
        // as it would be in the app.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JOptionButton button = new JOptionButton(activity);
        activity.setContentView(button);
        // Idling the main looper runs the posted layout work; with no adapter set, the button has
        // no child.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, button.getChildCount());

        // simple_list_item_1 inflates a TextView, so once the adapter is set the first child can
        // be read as one.
        button.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[]{"one"}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one", ((TextView) button.getChildAt(0)).getText().toString());
    }

    @Test
    public void disabledOptionButtonOpensNoListOnATap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JOptionButton button = new JOptionButton(activity);
        activity.setContentView(button);
        button.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[]{"one"}));
        // The button is disabled after the adapter is set, so only the enabled flag stands between
        // the tap and the list.
        button.setEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();

        long now = SystemClock.uptimeMillis();
        // A down and an up at (1, 1), 10 ms apart, form a tap; the looper is then idled so that
        // any dialog the tap posted would exist before the check.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog is expected to have been shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Writes the state, rewinds to the start and reads it back with the test's class loader so the
     * widgets' own state classes can be found; the parcel is recycled in finally even if reading
     * throws.
     */
    private static Parcelable throughParcel(Parcelable state) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(state, 0);
            parcel.setDataPosition(0);
            return parcel.readParcelable(WidgetAttributesTest.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
