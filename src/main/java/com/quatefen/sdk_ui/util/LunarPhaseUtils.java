/*
 * Draws a moon-phase disc on an Android Canvas and computes the moon's age for a calendar day. The
 * int overload of drawPhase treats its value as a Julian day number. It passes that value through
 * getMoonAge to get the days since the last new moon, then hands that age to the double overload.
 * The double overload turns the age into a phase angle with dayToAngle and paints white and
 * theme-colored shapes. getMoonAge converts local noon of the day to a Modified Julian Date, and
 * computeMoonAge searches for the new moon by driving the gap between moonLongitude and
 * sunLongitude to zero. All methods are static and share no state.
 */
package com.quatefen.sdk_ui.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.format.Time;

import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;

public class LunarPhaseUtils {

	/**
	 * moonpase_value is read as a Julian day number, not as an age. A value near 2460000 usually
	 * becomes an age between 0 and about 29.55 days before anything is drawn.
	 */
	public static void drawPhase(Canvas canvas,
			DimensionConverter dpiManager, CalendarColorSet up_colorset,
			float radius, float positionX, float positionY,
			int moonpase_value) {
		drawPhase(canvas, dpiManager, up_colorset, radius, positionX,
				positionY, getMoonAge(moonpase_value));
	}

	/**
	 * positionX and positionY give the disc center, and radius is the outer radius in canvas
	 * units. Both the filled disc and the outline reach exactly that radius.
	 */
	public static void drawPhase(Canvas canvas,
			DimensionConverter dpiManager, CalendarColorSet up_colorset,
			float radius, float positionX, float positionY,
			double moon_age) {

		double phase_angle;
		// Each quarter of this angle selects one drawing branch below. For example, an age of
		// about 8.3 days gives 100 degrees, which runs the waxing gibbous branch.
		phase_angle = dayToAngle(moon_age);

		// The save here is balanced by the restore at the end, so the translate never reaches the
		// caller's canvas.
		canvas.save();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// After this translate, every rectangle below is centered on (0, 0), so positionX and
		// positionY matter only here.
		canvas.translate(positionX, positionY);

		// r is half the outer radius. Shapes built on final_radius cover an inner disc, while
		// shapes built on double_radius, which equals radius, form the visible moon.
		double r = radius / 2;
		double y2 = 0;

		double p_angle = 0;

		// Only one wrap is applied in each direction: -30 becomes 330 and 390 becomes 30. An angle
		// of exactly 360 is kept, matches none of the branches, and leaves only the outline.
		if (phase_angle < 0) {
			p_angle = phase_angle + 360;
		} else {
			p_angle = phase_angle;
		}

		if (p_angle > 360) {
			p_angle = p_angle - 360;
		}

		// 半円の半径

		double a = 1;
		double final_radius = r * a;

		// 位相角と反対側の角度から欠け際の楕円の幅を求める
		double rad = p_angle * 0.017453277777777776;
		// The constant turns degrees into radians. fc_1 and fc_4 equal r times cos(angle), and
		// fc_2 and fc_3 are its negation, so every difference used below has size 2r|cos|. For
		// radius 20 at 60 degrees, r is 10: the inner ellipse spans -5 to 5 and the outer one
		// spans -10 to 10.
		double fc_1 = Math.cos(rad) * r * a;
		double fc_2 = -(Math.cos(rad) * r) * a;
		double opposite_rad = (p_angle + 180) * 0.017453277777777776;
		double fc_3 = Math.cos(opposite_rad) * r * a;
		double fc_4 = -(r * Math.cos(opposite_rad)) * a;

		String today_angle_str = Double.toString(p_angle);

		final ThemeColors themeColors = ThemeManager.getInstance().getColorSetHolder();
		int circleColor = ThemeColors.blend(up_colorset.title_color, up_colorset.back_color, 8, 2);
		// a_color paints the lit part and c_color the shadow. The branches swap which of the two
		// fills the whole disc first.
		int a_color = Color.WHITE;
		int c_color;

		// circleColor is both the shadow color on light backgrounds and the outline color. On a
		// dark background, both become the same fixed gray (80, 80, 80).
		if (themeColors.isDark(up_colorset.back_color)) {
			circleColor = Color.rgb(80, 80, 80);
			c_color = Color.rgb(80, 80, 80);
		} else {
			c_color = circleColor;
		}

		double center = 0;
		// With center, padding and y2 all zero, every bounds rectangle is square and centered on
		// the translated origin.
		int padding = 0;

		/**
		 * 輪郭の円 Rect[left,top,right,bottom]
		 */
		int f_left = (int) (center - final_radius);
		int f_top = (int) ((center - final_radius) + padding);
		int f_right = (int) (center + final_radius);
		int f_bottom = (int) ((center + final_radius) + padding);

		// f_bounds, sp_bounds and g_bounds are the same inner square with half-side radius/2. They
		// lie inside cf_bounds and get the same colors in each branch, so the outer shapes decide
		// what is visible.
		RectF f_bounds = new RectF(f_left, f_top, f_right, f_bottom);

		double sp_center = center + 0;
		int sp_left = (int) (sp_center - final_radius);
		int sp_right = (int) (sp_center + final_radius);

		RectF sp_bounds = new RectF(sp_left, f_top, sp_right, f_bottom);
		RectF g_bounds = new RectF(sp_left, f_top, sp_right, f_bottom);
		RectF all_bounds = new RectF(sp_left, f_top, sp_right, f_bottom);

		/**
		 * 中心の半円を含む中心円の境界 Rect[left,top,right,bottom]
		 */
		double double_radius = final_radius * 2;
		// cf_bounds spans -radius to radius, matching the outline drawn at the end.
		int cf_left = (int) (sp_center - double_radius);
		int cf_top = (int) ((center - double_radius) + y2);
		int cf_right = (int) (sp_center + double_radius);
		int cf_bottom = (int) ((center + double_radius) + y2);

		RectF cf_bounds = new RectF(cf_left, cf_top, cf_right, cf_bottom);

		// 円全体を塗った後に左半分を塗り替え、欠け際の楕円を重ねて月相を描く

		if (p_angle >= 0 && p_angle < 90) {
			// Waxing crescent, 0 to 90 degrees: the whole disc turns white and its left half is
			// shaded. A shaded ellipse centered on the disc then eats into the lit right half.
			paint.setColor(a_color);// 白
			canvas.drawArc(f_bounds, 0, 360, true, paint);
			canvas.drawArc(sp_bounds, 0, 360, true, paint);
			canvas.drawArc(cf_bounds, 0, 360, true, paint);
			paint.setColor(c_color);
			// Android arcs start at 3 o'clock and sweep clockwise, with y pointing down. Start 90
			// with sweep 180 therefore runs from the bottom through the left to the top, which is
			// the left half-disc.
			canvas.drawArc(f_bounds, 90, 180, true, paint);
			canvas.drawArc(g_bounds, 90, 180, true, paint);
			canvas.drawArc(cf_bounds, 90, 180, true, paint);

			// At 0 degrees cos is 1, so the ellipse is as wide as the disc and hides all light
			// (new moon). Near 90 degrees it shrinks to a line, leaving the right half lit.
			double lin_color = fc_2 - fc_1;
			int lincolor_1 = (int) (center - (Math.abs(lin_color) * 0.5));
			int lincolor_2 = (int) (center + (Math.abs(lin_color) * 0.5));

			RectF circle_rect = new RectF(lincolor_1, f_top, lincolor_2, f_bottom);// 中心の楕円
			canvas.drawArc(circle_rect, 0, 360, true, paint);

			double lin_color2 = fc_4 - fc_3;
			int lincolor_3 = (int) (sp_center - (Math.abs(lin_color2) * 0.5));
			int lincolor_4 = (int) (sp_center + (Math.abs(lin_color2) * 0.5));

			RectF faccolor_rect = new RectF(lincolor_3, f_top, lincolor_4, f_bottom);
			canvas.drawArc(faccolor_rect, 0, 360, true, paint);

			int b_size1 = (int) (sp_center - ((Math.abs(lin_color2) * 0.5) * 2.0));
			int b_size2 = (int) (sp_center + ((Math.abs(lin_color2) * 0.5) * 2.0));

			RectF sp2_bounds = new RectF(b_size1, cf_top, b_size2, cf_bottom);
			canvas.drawArc(sp2_bounds, 0, 360, true, paint);

		}

		// Waxing gibbous, 90 to 180 degrees: the base is the same as the branch above, but the
		// central ellipse is white, so light spreads from the right half into the left. At 180
		// degrees the ellipse fills the disc (full moon).
		if (p_angle >= 90 && p_angle < 180) {
			paint.setColor(a_color);
			canvas.drawArc(f_bounds, 0, 360, true, paint);
			canvas.drawArc(sp_bounds, 0, 360, true, paint);
			canvas.drawArc(cf_bounds, 0, 360, true, paint);
			paint.setColor(c_color);
			canvas.drawArc(f_bounds, 90, 180, true, paint);
			canvas.drawArc(g_bounds, 90, 180, true, paint);
			canvas.drawArc(cf_bounds, 90, 180, true, paint);

			// Without switching back to white here, the ellipses would be drawn in the shadow
			// color that was still set above.
			paint.setColor(a_color);
			double lin_color = fc_4 - fc_3;
			int lincolor_1 = (int) (center - (Math.abs(lin_color) * 0.5));
			int lincolor_2 = (int) (center + (Math.abs(lin_color) * 0.5));
			int lincolor_3 = (int) (sp_center - (Math.abs(lin_color) * 0.5));
			int lincolor_4 = (int) (sp_center + (Math.abs(lin_color) * 0.5));

			RectF center_r = new RectF(lincolor_1, f_top, lincolor_2, f_bottom);
			canvas.drawArc(center_r, 0, 360, true, paint);

			RectF center_r2 = new RectF(lincolor_3, f_top, lincolor_4, f_bottom);
			canvas.drawArc(center_r2, 0, 360, true, paint);

			int b_size1 = (int) (sp_center - ((Math.abs(lin_color) * 0.5) * 2.0));
			int b_size2 = (int) (sp_center + ((Math.abs(lin_color) * 0.5) * 2.0));

			RectF sp2_bounds = new RectF(b_size1, cf_top, b_size2, cf_bottom);
			canvas.drawArc(sp2_bounds, 0, 360, true, paint);

		}

		// Waning gibbous, 180 to 270 degrees: the base colors are swapped, so the left half is
		// lit. A white ellipse, full width at 180 and vanishing at 270, widens the light into the
		// right half.
		if (p_angle >= 180 && p_angle < 270) {
			paint.setColor(c_color);
			canvas.drawArc(f_bounds, 0, 360, true, paint);
			canvas.drawArc(sp_bounds, 0, 360, true, paint);
			canvas.drawArc(cf_bounds, 0, 360, true, paint);
			paint.setColor(a_color);
			canvas.drawArc(f_bounds, 90, 180, true, paint);
			canvas.drawArc(g_bounds, 90, 180, true, paint);
			canvas.drawArc(cf_bounds, 90, 180, true, paint);

			double lin_color = fc_4 - fc_3;

			int lincolor_3 = (int) (center - (Math.abs(lin_color) * 0.5));
			int lincolor_4 = (int) (center + (Math.abs(lin_color) * 0.5));

			int lincolor_6 = (int) (sp_center - (Math.abs(lin_color) * 0.5));
			int lincolor_7 = (int) (sp_center + (Math.abs(lin_color) * 0.5));

			RectF center_r = new RectF(lincolor_3, f_top, lincolor_4, f_bottom);
			canvas.drawArc(center_r, 0, 360, true, paint);

			RectF center_r2 = new RectF(lincolor_6, f_top, lincolor_7, f_bottom);
			canvas.drawArc(center_r2, 0, 360, true, paint);

			int b_size1 = (int) (sp_center - ((Math.abs(lin_color) * 0.5) * 2.0));
			int b_size2 = (int) (sp_center + ((Math.abs(lin_color) * 0.5) * 2.0));

			RectF sp2_bounds = new RectF(b_size1, cf_top, b_size2, cf_bottom);
			canvas.drawArc(sp2_bounds, 0, 360, true, paint);

		}

		// Waning crescent, 270 to 360 degrees: the left half is lit, and a shaded ellipse grows
		// from nothing at 270 to almost the full disc just before 360.
		if (p_angle >= 270 && p_angle < 360) {
			paint.setColor(c_color);
			canvas.drawArc(f_bounds, 0, 360, true, paint);
			canvas.drawArc(sp_bounds, 0, 360, true, paint);
			canvas.drawArc(cf_bounds, 0, 360, true, paint);
			paint.setColor(a_color);
			canvas.drawArc(f_bounds, 90, 180, true, paint);
			canvas.drawArc(g_bounds, 90, 180, true, paint);
			canvas.drawArc(cf_bounds, 90, 180, true, paint);

			// The shadow color has to be set again because the half-disc step above left the paint
			// white.
			paint.setColor(c_color);
			double center_mc2 = fc_2 - fc_1;
			int center_1 = (int) (center - (Math.abs(center_mc2) * 0.5));
			int center_2 = (int) (center + (Math.abs(center_mc2) * 0.5));

			RectF center_rect = new RectF(center_1, f_top, center_2, f_bottom);
			canvas.drawArc(center_rect, 0, 360, true, paint);

			double center_mc1 = fc_4 - fc_3;
			int center_3 = (int) (sp_center - (Math.abs(center_mc1) * 0.5));
			int center_4 = (int) (sp_center + (Math.abs(center_mc1) * 0.5));

			RectF center_rect2 = new RectF(center_3, f_top, center_4, f_bottom);
			canvas.drawArc(center_rect2, 0, 360, true, paint);

			int b_size1 = (int) (sp_center - ((Math.abs(center_mc1) * 0.5) * 2.0));
			int b_size2 = (int) (sp_center + ((Math.abs(center_mc1) * 0.5) * 2.0));

			RectF sp2_bounds = new RectF(b_size1, cf_top, b_size2, cf_bottom);
			canvas.drawArc(sp2_bounds, 0, 360, true, paint);

		}

		// The outline is stroked after all the fills so it lies on top of them. Its width comes
		// from dpToPx(0.75), and the stroke is centered on the edge at radius.
		paint.setStrokeWidth(dpiManager.dpToPx(0.75f));

		paint.setColor(circleColor);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(0, 0, radius, paint);

		canvas.restore();
	}

	/**
	 * Returns the moon age in days at noon of the given Julian day.
	 * 
	 * @param julianday Julian day
	 * @return moon age in days
	 */
	public static double getMoonAge(double julianday) {
        // Time starts in the default time zone. setJulianDay takes an int, so any fraction of
        // julianday is dropped before the day is set.
        Time time = new Time();
		time.setJulianDay((int) julianday);
		// Fixing the hour at 12 makes the age refer to local noon of that day. normalize
		// recomputes the remaining fields after the change.
		time.hour = 12;
		time.normalize(false);

		// Subtracting 2400000.5 turns this Julian Date into a Modified Julian Date, which is the
		// scale computeMoonAge and the longitude methods expect.
		double jDay = toJulianDay(time);
		// 修正ユリウス日に変換
		return computeMoonAge(jDay - 2400000.5);
	}

	/**
	 * Adds the days elapsed since the Unix epoch to 2440587.5, the Julian Date of that epoch. Zero
	 * millis gives 2440587.5, and one day's worth of millis gives 2440588.5.
	 */
	public static double toJulianDay(Time time) {
		long millis = time.toMillis(false);
		return 2440587.5 + ((double) millis / (24.0 * 60 * 60 * 1000.0));
	}

	/**
	 * Returns the days from the new moon found to jDay, where jDay is an MJD. Starting at jDay,
	 * each step moves the estimate back by the moon-minus-sun gap divided by 12.1818, the degrees
	 * the moon is taken to gain on the sun per day. A gap of 121.818 degrees moves it back 10
	 * days.
	 */
	private static double computeMoonAge(double jDay) {

		double mLastNewMoon = jDay;
		int mIterationCount = 1;

		// At most 19 corrections run, and the loop stops early once the gap is within 0.0001
		// degrees of zero on either side. If the loop does not converge, the last estimate is used
		// as it is.
		while (mIterationCount < 20) {
			final double mDiffAngle = moonLongitude(mLastNewMoon)
					- sunLongitude(mLastNewMoon);

			if (mDiffAngle >= 0 && mDiffAngle <= 0.0001) {
				break;
			}
			if (mDiffAngle < 0 && mDiffAngle >= -0.0001) {
				break;
			}
			// A negative gap moves the estimate forward in time, and a gap near 360 moves it back
			// almost a month. The new moon found can therefore lie after jDay, or too far before
			// it.
			mLastNewMoon = mLastNewMoon - (mDiffAngle / 12.1818);
			mIterationCount++;
		}

		final double mDelta = jDay - mLastNewMoon;
		// The age is kept within one synodic month of 29.552282913855095 days. An estimate after
		// jDay moves back one month, or two if it is more than a month after. An estimate more
		// than a month earlier moves forward one month. For jDay 100 and an estimate of 105, the
		// search restarts at 75.45.
		if (mDelta < 0 || mDelta > 29.552282913855095) {
			if (mDelta < 0) {
				mLastNewMoon = mLastNewMoon - 29.552282913855095;
				if (mDelta < -29.552282913855095) {
					mLastNewMoon = mLastNewMoon - 29.552282913855095;
				}
			} else {
				mLastNewMoon = mLastNewMoon + 29.552282913855095;
			}

			// The second search starts from the shifted estimate with a fresh budget of 19
			// corrections and uses the same tolerance.
			mIterationCount = 1;

			while (mIterationCount < 20) {
				final double mDiffAngle = moonLongitude(mLastNewMoon)
						- sunLongitude(mLastNewMoon);

				if (mDiffAngle >= 0 && mDiffAngle <= 0.0001) {
					break;
				}
				if (mDiffAngle < 0 && mDiffAngle >= -0.0001) {
					break;
				}
				mLastNewMoon = mLastNewMoon - (mDiffAngle / 12.1818);
				mIterationCount++;
			}

		}
		// The result is normally between 0 and about 29.55 days. dayToAngle maps that range to 0
		// through about 354.6 degrees.
		return jDay - mLastNewMoon;

	}

	// 月と太陽の視黄経

	private static double moonLongitude(double jd) {
		final double _D2RD = 0.017453292519943278;

		// jd is an MJD, and 51544.5 is the J2000.0 epoch on that scale, so mT counts days from
		// that epoch.
		double mT = jd - 51544.5;

		// 基準時からの経過世紀数（ΔT補正を含む）
		final double mT2 = (mT + ((mT / 365.2425 + 64) / 86400)) / 36525.0;

		// The added (mT/365.2425 + 64)/86400 is a number of seconds, 64 plus one per elapsed year,
		// turned into days before dividing by 36525 days per century. After the mean longitude and
		// its quadratic term come periodic corrections, and _D2RD turns each argument from degrees
		// to radians.
		double mL = 218.3166 + (481267.8811 * mT2) - (0.0015 * mT2 * mT2)
				+ (Math.cos((_D2RD * (44.963 + (477198.868 * mT2)))) * 6.2888);
		mL += Math.cos((_D2RD * (10.74 + (413335.35 * mT2)))) * 1.274;
		mL += Math.cos((_D2RD * (145.7 + (890534.22 * mT2)))) * 0.6583;
		mL += Math.cos((_D2RD * (179.93 + (954397.74 * mT2)))) * 0.2136;
		mL += Math.cos((_D2RD * (87.53 + (35999.05 * mT2)))) * 0.1851;
		mL += Math.cos((_D2RD * (276.5 + (966404.0 * mT2)))) * 0.1144;
		mL += Math.cos((_D2RD * (124.2 + (63863.5 * mT2)))) * 0.0588;
		mL += Math.cos((_D2RD * (13.2 + (377336.3 * mT2)))) * 0.0571;
		mL += Math.cos((_D2RD * (280.7 + (1367733.1 * mT2)))) * 0.0533;
		mL += Math.cos((_D2RD * (148.2 + (854535.2 * mT2)))) * 0.0458;
		mL += Math.cos((_D2RD * (47.4 + (441199.8 * mT2)))) * 0.0409;
		mL += Math.cos((_D2RD * (27.9 + (445267.1 * mT2)))) * 0.0347;
		mL += Math.cos((_D2RD * (222.5 + (513197.9 * mT2)))) * 0.0304;
		mL += Math.cos((_D2RD * (41.0 + (75870.0 * mT2)))) * 0.0154;
		mL += Math.cos((_D2RD * (52.0 + (1443603.0 * mT2)))) * 0.0125;
		mL += Math.cos((_D2RD * (142.0 + (489205.0 * mT2)))) * 0.0110;
		mL += Math.cos((_D2RD * (246.0 + (1303870.0 * mT2)))) * 0.0107;
		mL += Math.cos((_D2RD * (315.0 + (1431597.0 * mT2)))) * 0.01;
		mL += Math.cos((_D2RD * (111.0 + (826671.0 * mT2)))) * 0.0085;
		mL += Math.cos((_D2RD * (188.0 + (449334.0 * mT2)))) * 0.0079;
		mL += Math.cos((_D2RD * (323.0 + (926533.0 * mT2)))) * 0.0068;
		mL += Math.cos((_D2RD * (107.0 + (31932.0 * mT2)))) * 0.0052;
		mL += Math.cos((_D2RD * (205.0 + (481266.0 * mT2)))) * 0.0050;
		mL += Math.cos((_D2RD * (283.0 + (1331734.0 * mT2)))) * 0.0040;
		mL += Math.cos((_D2RD * (56.0 + (1844932.0 * mT2)))) * 0.0040;
		mL += Math.cos((_D2RD * (29.0 + (133.0 * mT2)))) * 0.0040;
		mL += Math.cos((_D2RD * (21.0 + (1781068.0 * mT2)))) * 0.0038;
		mL += Math.cos((_D2RD * (259.0 + (541062.0 * mT2)))) * 0.0037;
		mL += Math.cos((_D2RD * (145.0 + (1934.0 * mT2)))) * 0.0028;
		mL += Math.cos((_D2RD * (182.0 + (918399.0 * mT2)))) * 0.0027;
		mL += Math.cos((_D2RD * (17.0 + (1379739.0 * mT2)))) * 0.0026;
		mL += Math.cos((_D2RD * (122.0 + (99863.0 * mT2)))) * 0.0024;
		mL += Math.cos((_D2RD * (163.0 + (922466.0 * mT2)))) * 0.0023;
		mL += Math.cos((_D2RD * (151.0 + (818536.0 * mT2)))) * 0.0022;
		mL += Math.cos((_D2RD * (357.0 + (990397.0 * mT2)))) * 0.0021;
		mL += Math.cos((_D2RD * (85.0 + (71998.0 * mT2)))) * 0.0021;
		mL += Math.cos((_D2RD * (16.0 + (341337.0 * mT2)))) * 0.0021;
		mL += Math.cos((_D2RD * (274.0 + (401329.0 * mT2)))) * 0.0018;
		mL += Math.cos((_D2RD * (152.0 + (1856938.0 * mT2)))) * 0.0016;
		mL += Math.cos((_D2RD * (249.0 + (1267871.0 * mT2)))) * 0.0012;
		mL += Math.cos((_D2RD * (186.0 + (1920802.0 * mT2)))) * 0.0011;
		mL += Math.cos((_D2RD * (129.0 + (858602.0 * mT2)))) * 0.0009;
		mL += Math.cos((_D2RD * (98.0 + (1403732.0 * mT2)))) * 0.0008;
		mL += Math.cos((_D2RD * (114.0 + (790672.0 * mT2)))) * 0.0007;
		mL += Math.cos((_D2RD * (50.0 + (405201.0 * mT2)))) * 0.0007;
		mL += Math.cos((_D2RD * (186.0 + (485333.0 * mT2)))) * 0.0007;
		mL += Math.cos((_D2RD * (127.0 + (27864.0 * mT2)))) * 0.0007;
		mL += Math.cos((_D2RD * (38.0 + (111869.0 * mT2)))) * 0.0006;
		mL += Math.cos((_D2RD * (156.0 + (2258267.0 * mT2)))) * 0.0006;
		mL += Math.cos((_D2RD * (90.0 + (1908795.0 * mT2)))) * 0.0005;
		mL += Math.cos((_D2RD * (24.0 + (1745069.0 * mT2)))) * 0.0005;
		mL += Math.cos((_D2RD * (242.0 + (509131.0 * mT2)))) * 0.0005;
		mL += Math.cos((_D2RD * (223.0 + (39871.0 * mT2)))) * 0.0004;
		mL += Math.cos((_D2RD * (187.0 + (12006.0 * mT2)))) * 0.0004;
		// Java's % keeps the sign of the dividend, so -10 % 360 is -10. Adding 360 maps it to 350,
		// which keeps the result from 0 up to but not including 360.
		mL = mL % 360;

		if (mL < 0) {
			mL += 360;
		}
		return mL;

	}

	private static double sunLongitude(double jd) {
		double mL;
		double mT;

		// Uses the same day count and seconds offset as moonLongitude, but divides by 365.25. The
		// time unit is therefore Julian years, and the linear rate is about 360 degrees per year.
		mT = jd - 51544.5;
		// 基準時からの経過年数（ΔT補正を含む）
		mT = (mT + ((mT / 365.2425 + 64) / 86400)) / 365.25;

		mL = 280.4603 + (360.00769 * mT)
				+ ((1.9146 - (0.00005 * mT)) * Math.sin((0.017453292519943278 * (357.538 + (359.991 * mT)))))
				+ (0.0200 * Math.sin((0.017453292519943278 * (355.05 + (719.981 * mT)))))
				+ (0.0048 * Math.sin((0.017453292519943278 * (234.95 + (19.341 * mT)))))
				+ (0.0020 * Math.sin((0.017453292519943278 * (247.1 + (329.64 * mT)))))
				+ (0.0018 * Math.sin((0.017453292519943278 * (297.8 + (4452.67 * mT)))))
				+ (0.0018 * Math.sin((0.017453292519943278 * (251.3 + (0.20 * mT)))))
				+ (0.0015 * Math.sin((0.017453292519943278 * (343.2 + (450.37 * mT)))))
				+ (0.0013 * Math.sin((0.017453292519943278 * (81.4 + (225.18 * mT)))))
				+ (0.0008 * Math.sin((0.017453292519943278 * (132.5 + (659.29 * mT)))))
				+ (0.0007 * Math.sin((0.017453292519943278 * (153.3 + (90.38 * mT)))))
				+ (0.0007 * Math.sin((0.017453292519943278 * (206.8 + (30.35 * mT)))))
				+ (0.0006 * Math.sin((0.017453292519943278 * (29.8 + (337.18 * mT)))))
				+ (0.0005 * Math.sin((0.017453292519943278 * (207.4 + (1.50 * mT)))))
				+ (0.0005 * Math.sin((0.017453292519943278 * (291.2 + (22.81 * mT)))))
				+ (0.0004 * Math.sin((0.017453292519943278 * (234.9 + (315.56 * mT)))))
				+ (0.0004 * Math.sin((0.017453292519943278 * (157.3 + (299.30 * mT)))))
				+ (0.0004 * Math.sin((0.017453292519943278 * (21.1 + (720.02 * mT)))))
				+ (0.0003 * Math.sin((0.017453292519943278 * (352.5 + (1079.97 * mT)))))
				+ (0.0003 * Math.sin((0.017453292519943278 * (329.7 + (44.43 * mT)))));
		// This uses the same normalization as the moon, so the difference taken in computeMoonAge
		// always lies strictly between -360 and 360.
		mL = mL % 360;
		if (mL < 0) {
			mL += 360;
		}
		return mL;
	}

	/**
	 * Converts age in days to a phase angle in degrees.
	 * 
	 * @param moonAge
	 *            age in days
	 * @return angle of the moon
	 */
	public static double dayToAngle(double moonAge) {
		// Scales linearly on a 30-day cycle, so 7.5 days gives 90 degrees and 22.5 days gives 270.
		// Negative ages give negative angles, which drawPhase wraps once.
		return (moonAge / 30.0) * 360;
	}

}
