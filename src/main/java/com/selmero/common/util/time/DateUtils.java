/*
 * Static helpers over java.util.Date that work in the JVM's default time zone. They build dates
 * from 1-based calendar fields, compare instants, test a clock time against an hour-and-minute
 * window, list weekdays in a range and count calendar days between two instants. Every
 * getWorkingDays form ends in the field-based overload: the String form goes through
 * MDate.parseInterval and the Date form reduces its dates to fields.
 */
package com.selmero.common.util.time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateUtils {
	public final static DateFormat SHORT_DAY_TIME = new SimpleDateFormat("dd.MM HH:mm:ss.SSS");
	public final static DateFormat SHORT_TIME = new SimpleDateFormat("HH:mm:ss.SSS");
	public final static DateFormat SHORT_DAY = new SimpleDateFormat("dd.MM.yy");
	
	/**
	 * Takes a full year and a 1-based month and shifts them to the deprecated constructor's base,
	 * so create(2013, 3, 15) becomes new Date(113, 2, 15), local midnight of 15 March 2013.
	 */
	public static Date create(int year, int month, int day){
		return new Date(year-1900, month-1, day);
	}
	public static Date create(int year, int month, int day, int hours, int mins, int secs){
		return new Date(year-1900, month-1, day, hours, mins, secs);
	}
	public static Date create(Date day, int hours, int mins, int secs){
		return new Date(day.getYear(), day.getMonth(), day.getDate(), hours, mins, secs);
	}
	/**
	 * The milliseconds are added to the instant, not set as a field, so values of 1000 or more
	 * carry into the seconds.
	 */
	public static Date create(Date day, int hours, int mins, int secs, int msec){
		Date t = new Date(day.getYear(), day.getMonth(), day.getDate(), hours, mins, secs);
		return new Date(t.getTime()+msec);
	}
	
	public static boolean before(Date t1, Date t2){
		return t1.getTime() < t2.getTime();
	}
	public static boolean beforeOrEquals(Date t1, Date t2){
		return t1.getTime() <= t2.getTime();
	}
	
	public static boolean after(Date t1, Date t2){
		return t1.getTime() > t2.getTime();
	}
	public static boolean afterOrEquals(Date t1, Date t2){
		return t1.getTime() >= t2.getTime();
	}
	
	/**
	 * Only the local hour and minute of t are read, and seconds are ignored. The start minute is
	 * included and the end minute excluded, so for 09:30 to 17:00, 09:30 passes and 17:00 fails.
	 * When hours1 exceeds hours2 the first test never holds, so the window cannot wrap past
	 * midnight.
	 */
	public static boolean timeBetween(Date t, int hours1, int mins1, int hours2, int mins2){
		if (t.getHours() >= hours1 && t.getHours() <= hours2){
			if (t.getHours() > hours1 && t.getHours() < hours2)
				return true;
			else{
				if (hours1 == hours2)
					return t.getMinutes() >= mins1 && t.getMinutes() < mins2;
				if (t.getHours() == hours1)
					return t.getMinutes() >= mins1;
				else if (t.getHours() == hours2)
					return t.getMinutes() < mins2;
				else throw new RuntimeException("Damned!");
			}
		}else
			return false;
		
	}

	public static Date[] getWorkingDays(String period){
		MDate.Interval period_ = MDate.parseInterval(period);
		return getWorkingDays(period_.getStart(), period_.getEnd());
	}
	

	/**
	 * Only the local year, month and day of each end are kept, so any time of day is dropped.
	 */
	public static Date[] getWorkingDays(Date startDay, Date endDay){
		return getWorkingDays(startDay.getYear()+1900, startDay.getMonth()+1, startDay.getDate(), 
				endDay.getYear()+1900, endDay.getMonth()+1, endDay.getDate());
	}
	/**
	 * Both ends are included, and Sunday (0) and Saturday (6) are skipped. From Friday 15 to
	 * Monday 18 March 2013 the result holds the 15th and the 18th, and an end before the start
	 * gives an empty array.
	 */
	public static Date[] getWorkingDays(int start_year, int start_month, int start_day, int end_year, int end_month, int end_day){
		List<Date> ret = new ArrayList<Date>();
		Date d = create(start_year, start_month, start_day);
		Date end = create(end_year, end_month, end_day);
		while(!d.after(end)){
			if (d.getDay() != 0 && d.getDay() != 6){
				ret.add(d);
			}
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			c.add(Calendar.DAY_OF_YEAR, 1);
			d = c.getTime();
		}
		Date[] r = new Date[ret.size()]; ret.toArray(r);
		return r;
	}
	
	public static int daysDiff(Date earlier, Date later){
		// in local time: a day of a daylight-saving change is an hour shorter or longer
		TimeZone tz = TimeZone.getDefault();
		// Adding each instant's own offset compares local wall-clock readings. The quotient
		// truncates toward zero, so 1 day 23 hours counts as 1, and a later value earlier than
		// earlier gives a negative count.
		return (int) ((later.getTime() + tz.getOffset(later.getTime()) - earlier.getTime() - tz.getOffset(earlier.getTime()))/86400000L);
	}
	
	public static String shortTimeFormat(Date t) {
		return SHORT_TIME.format(t);
	}
	public static String shortDayFormat(Date t){
		return SHORT_DAY.format(t);
	}
}
