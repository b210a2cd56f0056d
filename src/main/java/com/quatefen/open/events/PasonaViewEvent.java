/*
 * Adapts one PasonaEvent work-time record for display and editing, and carries it between screens
 * as a Parcelable. Getters turn the record's byte and short fields into minute counts and into
 * text with locale suffixes. Setters split minute counts back into hour and minute bytes. Monthly
 * day and hour totals come from PasonaEventUtils for the record's day. The Parcel form writes
 * eight fields in a fixed order, and the private Parcel constructor reads them back in that order
 * without a Context.
 */
package com.quatefen.open.events;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.PasonaEventUtils;
import com.quatefen.sdk_db.PasonaEventUtils.WorkType;
import com.quatefen.sdk_ui.date.LocaleDateNames;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.pasonatquila.pasonamypage.R;

import java.util.HashMap;

/**
 * Wraps a PasonaEvent, one work-time record: julianDay is its day, clockInHr and clockInMin hold
 * the start hour and minute, and clockOutHr and clockOutMin hold the end hour and minute. breakTime
 * holds the break minutes and subtype the WorkType ordinal.
 */
public class PasonaViewEvent extends AbstractViewValue {

  private static final HashMap<String, PasonaViewEvent> cache = new HashMap<>();

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }

  public boolean hasEventId() {
    // A null or negative rowId both count as no id, and getEventId then returns -1.
    return event != null && event.rowId != null && event.rowId >= 0;
  }

  public long getEventId() {
    if (hasEventId()) {
      return event.rowId;
    } else {
      return -1;
    }
  }

  public String getStartTimeText() {
    return PasonaEventUtils.formatStartTime(event, true);
  }
  public String getEndTimeText() {
    return PasonaEventUtils.formatEndTime(event, true);
  }

  public WorkType getEventType() {
    return PasonaEventUtils.getEventType(event);
  }

  /**
   * typeOrdinal indexes WorkType.values() directly, so a value outside the enum's range throws
   * ArrayIndexOutOfBoundsException.
   */
  public void setEventTypeFromOrdinal(int typeOrdinal) {
    setEventType( WorkType.values()[typeOrdinal] );
  }

  public void setEventType(WorkType type) {
    // Stored as a byte ordinal, the form that isWorkingType compares against and the Parcel code
    // writes and reads.
    event.subtype = (byte)type.ordinal();
  }

  /**
   * The wrapped PasonaEvent, as PasonaEventUtils stores it (the same object, not a copy).
   */
  public QuatefenContract.PasonaEvent toEntity() {
    return event;
  }

  public void initEvent() {
    if (event == null) event = new QuatefenContract.PasonaEvent();
  }


  public String getBreakTimeText() {
    String str = "";
    // A negative breakTime means none is set and gives an empty string.
    if (event.breakTime >= 0) {
      // For breakTime 45 this gives "45" followed by the minutes suffix string.
      str = String.format("%d" + context.getString(R.string.PASONA_minutes_suffix), event.breakTime);
    }
    return str;
  }

  public String getDaysText() {
    // Both totals are for the month that holds the record's julianDay, and each call fetches them
    // from PasonaEventUtils again.
    int days = PasonaEventUtils.countWorkDaysInMonth(this.context, event.julianDay);
    return String.format("%d" + this.context.getString(R.string.PASONA_days_suffix), days);
  }
  public String getHoursText() {
    int hours = PasonaEventUtils.getMonthlyWorkedHours(this.context, event.julianDay);
    return String.format("%d" + this.context.getString(R.string.PASONA_hours_suffix), hours);
  }

  public boolean isWorkingType() {
    // Only NORMAL and EXTRA_WORK count as working; getDateLabel adds clock times only for these
    // two.
    return (event.subtype == WorkType.NORMAL.ordinal()  || event.subtype == WorkType.EXTRA_WORK.ordinal());
  }


  // "11日(月) 09:00 - 17:45"
  // "11日(月)"
  public String getDateLabel() {
    String label = "";

    // The day, the weekday and the suffix all come from the record's julianDay and this.context,
    // so a Context must be set.
    CalendarTime calendar = new CalendarTime(event.julianDay);
    LocaleDateNames dateNames = new LocaleDateNames(this.context);

    label += calendar.day;
    label += this.context.getString(R.string.PASONA_days_suffix);
    label += "(";
    // calendar.weekday is used directly as the index into the short weekday names.
    label += dateNames.shortWeekdays[calendar.weekday];
    label += ") ";
    if ( isWorkingType() ) {
      label += PasonaEventUtils.formatStartTime(event, true);
      label += " - ";
      label += PasonaEventUtils.formatEndTime(event, true);
    }
    return label;
  }

  // returns minutes from 00:00 of the day[0..1440]
  // 12:30 -> 750 min.
  public int getStartMinutes() {
    // A negative minute field means no start time. For example, clockInHr 12 and clockInMin 30
    // give 12*60+30 = 750.
    if (event.clockInMin < 0) return -1;
    return Math.max(0, event.clockInHr) * 60  + Math.max(0, event.clockInMin);
  }
  public int getEndMinutes() {
    // Same rule as getStartMinutes on the clock-out fields: 17:45 gives 17*60+45 = 1065, and a
    // negative minute gives -1.
    if (event.clockOutMin < 0) return -1;
    return Math.max(0, event.clockOutHr) * 60 + Math.max(0, event.clockOutMin);
  }
  public int getBreakTime() {
    return event.breakTime;
  }

  public void setBreakTime(short minutes) {
    event.breakTime = minutes;
  }

  public void setStartMinutes(int minutes) {
    // Negative input goes into both fields, so the getter returns -1. For example, 750 stores
    // clockInMin 30 and clockInHr 12. Up to 1440 the hour stays within a byte.
    event.clockInMin   = (byte)(minutes >= 0 ? (minutes % 60) : minutes);
    event.clockInHr = (byte)(minutes >= 0 ? (minutes / 60) : minutes);
  }
  public void setEndMinutes(int minutes) {
    // Same split as setStartMinutes; for example, 1065 stores clockOutMin 45 and clockOutHr 17.
    event.clockOutMin    = (byte)(minutes >= 0 ? (minutes % 60) : minutes);
    event.clockOutHr = (byte)(minutes >= 0 ? (minutes / 60) : minutes);
  }

  public String getEventTypeLabel() {
    return PasonaEventUtils.getTypeLabel(this.context, getEventType());
  }
  private QuatefenContract.PasonaEvent event;
  private Context context;

  /**
   * Starts with an empty record, so the setters and getters can be used at once.
   */
  public PasonaViewEvent(Context c) {
    this.context = c;
    this.event = new QuatefenContract.PasonaEvent();
  }
  public PasonaViewEvent(Context c, QuatefenContract.PasonaEvent e) {
    this.context = c;
    // With a null record the field stays unset, and initEvent can fill it before any method that
    // reads event is called.
    if (e == null) { return; }
    this.event = e;
  }

  public static PasonaViewEvent loadById(Context context, int id) {
    // id is used as a Julian day for the lookup, and when no record exists for that day a new one
    // is built with the same value.
    QuatefenContract.PasonaEvent e = PasonaEventUtils.findEventByJulianDay(context, id);
    if (e == null) {
      e = new QuatefenContract.PasonaEvent(id);
    }
    return new PasonaViewEvent(context, e);
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the Parcel constructor exactly; adding or moving a field means
    // changing both places.
    ParcelUtil.writeNullableLong(dest, event.rowId);
    // getterを経由しない
    ParcelUtil.writeNullableInt(dest, (int)event.subtype);
    ParcelUtil.writeNullableInt(dest, (int)event.clockInHr);
    ParcelUtil.writeNullableInt(dest, (int)event.clockInMin);
    ParcelUtil.writeNullableInt(dest, (int)event.clockOutHr);
    ParcelUtil.writeNullableInt(dest, (int)event.clockOutMin);
    ParcelUtil.writeNullableInt(dest, event.julianDay);
    ParcelUtil.writeNullableInt(dest, (int)event.breakTime);
  }
  private PasonaViewEvent(Parcel parcel) {
    // context is not restored here, so the text methods that read resources need a PasonaViewEvent
    // that was built with a Context.
    this.event = new QuatefenContract.PasonaEvent();

    event.rowId = ParcelUtil.readNullableLong(parcel);
    // The byte and short fields were widened to int on writing and are narrowed back here;
    // intValue() needs a non-null Integer in each slot.
    event.subtype   = (byte)ParcelUtil.readNullableInt(parcel).intValue();
    event.clockInHr   = (byte)ParcelUtil.readNullableInt(parcel).intValue();
    event.clockInMin     = (byte)ParcelUtil.readNullableInt(parcel).intValue();
    event.clockOutHr = (byte)ParcelUtil.readNullableInt(parcel).intValue();
    event.clockOutMin    = (byte)ParcelUtil.readNullableInt(parcel).intValue();
    event.julianDay       = ParcelUtil.readNullableInt(parcel);
    event.breakTime       = (short)ParcelUtil.readNullableInt(parcel).intValue();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<PasonaViewEvent> CREATOR = new Parcelable.Creator<PasonaViewEvent>() {
    @Override
    public PasonaViewEvent createFromParcel(Parcel parcel) {
      return new PasonaViewEvent(parcel);
    }
    @Override
    public PasonaViewEvent[] newArray(int size) {
      return new PasonaViewEvent[size];
    }
  };

  /**
   * Only the wrapper is new: it takes this object's context and points at the same record, so
   * setters on either one change both.
   */
  public PasonaViewEvent copy() {
    PasonaViewEvent copy = new PasonaViewEvent(this.context);
    copy.event = event;
    return copy;
  }
  @Override
  protected String describe() {
    return "" + this.event.toString();
  }
  @Override
  protected StringBuilder buildString() {
    StringBuilder sb = new StringBuilder();
    sb.append(nonNullString(event.toString()));
    return sb;
  }

  public QuatefenContract.PasonaEvent getEvent() {
    return event;
  }
}
