/*
 * Converts a Date into a Persian solar year, month and day with integer day arithmetic. The
 * Gregorian fields are counted into one absolute day number, which is reduced step by step into a
 * year and a zero-based day of that year. The month and day follow from that day, and the three
 * results are set once in the public fields.
 */
package com.priterex.booklib.db;

import java.util.Calendar;
import java.util.Date;

/**
 * A Gregorian date as a Persian solar (Hijri Shamsi) year, month and day of month.
 */
public class SolarCalendar {
	public int year, month, date;

	public SolarCalendar(Date TheDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(TheDate);
		int gy = cal.get(Calendar.YEAR), gm = cal.get(Calendar.MONTH) + 1, gd = cal.get(Calendar.DAY_OF_MONTH);
		// Day count on a 33-year cycle, then years of 1461 and 365 days
		int[] MonthDays = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
		// The following year is used from March on, so the current year's February 29 counts only
		// once that day has passed.
		int gy2 = gm > 2 ? gy + 1 : gy;
		long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + MonthDays[gm - 1];
		long jy = -1595 + 33 * (days / 12053);
		days %= 12053;
		jy += 4 * (days / 1461);
		days %= 1461;
		if (days > 365) {
			jy += (days - 1) / 365;
			days = (days - 1) % 365;
		}
		year = (int) jy;
		// The first six months have 31 days (6 × 31 = 186) and the rest have 30. Day 185 gives
		// month 6, date 31; day 186 gives month 7, date 1; day 0 gives 1/1.
		month = (int) (days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30);
		date = (int) (1 + (days < 186 ? days % 31 : (days - 186) % 30));
	}
}
