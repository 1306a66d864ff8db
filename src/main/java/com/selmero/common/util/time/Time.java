/*
 * Holds a time of day as milliseconds after midnight plus an optional time zone, where null means
 * the JVM default read at use. The static parse method reads HH:mm, HH:mm:ss or HH:mm:ss.SSS with
 * an optional zone ID in parentheses. getDate(Day) places the time on a calendar day in its zone,
 * and comparisons and the inner CrossTracker build on that.
 */
package com.selmero.common.util.time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Time {
	private final static int MIN_MSEC = 60*1000;
	private final static int HOUR_MSEC = 60*MIN_MSEC;
	private final static int DAY_MSEC = 24*HOUR_MSEC;
	private final static DateFormat HHMM = new SimpleDateFormat("HH:mm");
	private final static DateFormat HHMMSS = new SimpleDateFormat("HH:mm:ss");
	private final static DateFormat HHMMSSsss = new SimpleDateFormat("HH:mm:ss.SSS");
	
	/**
	 * The method is synchronized, so the three shared static formats are never used by two callers
	 * at once. TimeZone.getTimeZone returns GMT for unknown IDs, so the ID check rejects unknown
	 * zones. The longest pattern is tried first, so "16:25" fails the two longer ones and parses
	 * as HH:mm.
	 */
	public static synchronized Time parse(String s){
		String timeS = s.trim();
		TimeZone tz = null;
		int idx = s.indexOf("(");
		if (idx > -1){
			timeS = timeS.substring(0, idx).trim();
			int idx2 = s.indexOf(")");
			if (idx2 < 0)
				throw new RuntimeException("Couldn't parse '" + s + "'");
			String timeZoneS = s.substring(idx+1, idx2);
			tz = TimeZone.getTimeZone(timeZoneS);
			if (!tz.getID().equals(timeZoneS)){
				throw new RuntimeException("Couldn't parse timezone '" + timeZoneS + "'");
			}
		}
		try{
			return new Time(HHMMSSsss.parse(timeS),  tz);
		}catch(ParseException | NumberFormatException e){
			try{
				return new Time(HHMMSS.parse(timeS), tz);
			}catch(ParseException | NumberFormatException e1){
				try{
					return new Time(HHMM.parse(timeS), tz);
				}catch(Exception e2){
					throw new RuntimeException("Parsing time '" + s + "'", e2);
				}
			}
		}
	}

	private int msec;
	private TimeZone timeZone;
	
	public Time(int hours, int min){
		this(hours, min, null);
	}
	public Time(int hours, int min, TimeZone tz){
		this(hours, min, 0, tz);
	}

	public Time(int hours, int min, int sec){
		this(hours, min, sec, null);
	}
	public Time(int hours, int min, int sec, TimeZone tz){
		this(hours, min, sec, 0, tz);
	}

	public Time(int hours, int min, int sec, int msec){
		this(hours, min, sec, msec, null);
	}
	/**
	 * Fields are summed without wrapping, so Time(25, 0) keeps 90,000,000 ms; only the private
	 * constructors reduce a value into one day.
	 */
	public Time(int hours, int min, int sec, int msec, TimeZone tz){
		this.msec = hours*HOUR_MSEC + min*MIN_MSEC + sec*1000 + msec;
		this.timeZone = tz;
	}

	public Time(java.util.Date t){
		this(t, null);
	}
	
	public Time(java.util.Date t, TimeZone tz){
		// Fields are read in the default zone whatever tz is, and the remainder of the epoch time
		// divided by 1000 supplies the millisecond part.
		this(t.getHours(), t.getMinutes(), t.getSeconds(), (int)(t.getTime()%1000));
		this.timeZone = tz;
	}
	
	public Time(String time){
		this(parse(time).msec, parse(time).timeZone);
	}

	private Time(int msec){
		// floorMod keeps the value in 0 to 86,399,999, so -1,000 becomes 86,399,000, that is
		// 23:59:59.
		this.msec = Math.floorMod(msec, DAY_MSEC);
	}
	private Time(int msec, TimeZone tz){
		this.msec = Math.floorMod(msec, DAY_MSEC);
		this.timeZone = tz;
	}
	
	public Time(Time t, TimeZone tz){
		this.msec = t.msec;
		this.timeZone = tz;
	}
	
	/**
	 * Both times are placed on the same day, each in its own zone, so the comparison is between
	 * instants rather than clock readings.
	 */
	public boolean isBefore(Time t, Day d){
		Date thisT = this.getDate(d);
		Date thatT = t.getDate(d);
		return thisT.before(thatT);
	}
	public boolean isAfter(Time t, Day d){
		return this.getDate(d).after(t.getDate(d));
	}
	public int getTimeMsec(){
		return msec;
	}
	
	public int getHour(){
		return msec/HOUR_MSEC;
	}
	
	/**
	 * For 37,845,123 ms the getters give 10 h, 30 min (1,845,123 / 60,000), 45 s and 123 ms.
	 */
	public int getMin(){
		return (msec % HOUR_MSEC)/MIN_MSEC;
	}
	
	public int getSec() {
		return (msec %MIN_MSEC)/1000;
	}
	
	public int getMsec() {
		return msec %1000;
	}
	
	public Date getDate() {
		return getDate(new Date());
	}
	
	public Date getDate(Date day) {
		return getDate(new Day(day));
	}
	public boolean isDefaultTimeZone(){
		return timeZone == null;
	}
	
	public TimeZone getTimeZone(){
		return timeZone == null ? TimeZone.getDefault() : timeZone;
	}
	/**
	 * The Calendar starts at the current moment, so every field down to milliseconds is set and
	 * nothing of that moment remains. The date comes from the Day's fields, and the clock fields
	 * are read in this time's zone.
	 */
	public Date getDate(Day day){
		Calendar c = Calendar.getInstance(getTimeZone());
		c.set(Calendar.YEAR, day.getYear());
		c.set(Calendar.MONTH, day.getMonth()-1);
		c.set(Calendar.DAY_OF_MONTH, day.getDay());
		c.set(Calendar.HOUR_OF_DAY, getHour());
		c.set(Calendar.MINUTE, getMin());
		c.set(Calendar.SECOND, getSec());
		c.set(Calendar.MILLISECOND, getMsec());
		return c.getTime();
	}
	
	/**
	 * Goes through the wrapping private constructor and keeps the zone, so 23:59 plus two minutes
	 * gives 00:01.
	 */
	public Time add(int msec){
		return new Time(this.msec+msec, this.timeZone);
	}
	
	public Time addSeconds(int sec){
		return add(sec*1000);		
	}
	
	public Time addMinutes(int min){
		return addSeconds(min*60);		
	}
	
	public int hashCode(){
		return msec;
	}
	
   	/**
   	 * Only the milliseconds are compared, so equal clock readings in different zones count as
   	 * equal.
   	 */
   	public boolean equals(Object obj){
   		return msec == ((Time)obj).msec;
   	}
   	
   	public String toString(){
   		String ts;
   		// Picks the shortest form that loses nothing: 10:30:00.000 prints as 10:30, and 10:30:15
   		// prints as 10:30:15.
   		if (this.msec % MIN_MSEC == 0)
   			ts = String.format("%02d:%02d", getHour(), getMin());
   		else if (this.msec % 1000 == 0)
   			ts = String.format("%02d:%02d:%02d", getHour(), getMin(), getSec());
   		else
   			ts = String.format("%02d:%02d:%02d.%03d", getHour(), getMin(), getSec(), getMsec());
   		
   		ts += (this.isDefaultTimeZone() ? "" : " (" + getTimeZone().getID() + ")");
   		return ts;
   		
   	}
   	
   	// Reports, at most once per day, the first moment at or after this time of day,
   	// provided a moment within boundaryMsec before it was seen first.
   	public class CrossTracker {
   		/**
   		 * Width of the window before the border; a timestamp seen inside it arms the tracker.
   		 */
   		int boundaryMsec = MIN_MSEC;
   		long dayStart, dayEnd;
   		/**
   		 * 0 while waiting for a timestamp inside the window, 1 once one has been seen and the
   		 * border is awaited.
   		 */
   		int state;
   		/**
   		 * Timestamps earlier than this change nothing.
   		 */
   		long nextTime = 0;
   		
   		public boolean isCrossedNow(Date t){
   			return isCrossedNow(t.getTime());
   		}
   		
   		public boolean isCrossedNow(long t){
   			// dayStart and dayEnd start at 0, so the first non-negative timestamp loads its day.
   			// Each new day resets the state and places the first check one boundary before this
   			// time.
   			if (t < dayStart || t >= dayEnd){
   				Day d = new Day(t);
   				dayStart = d.getDate().getTime();
   				dayEnd = d.getNext().getDate().getTime();
   				state = 0;
   				nextTime = getDate(d).getTime() - boundaryMsec;
   			}
   			if (t >= nextTime){
   				long border = Time.this.getDate(new Day(t)).getTime();
   				// A timestamp seen before the border arms the tracker, which then waits for the
   				// border. If the first timestamp seen is already at or past the border, nothing is
   				// reported until the next day.
   				if (state == 0){
   					if (t < border) {
   						state = 1;
   						nextTime = border;
   					}else{
   						state = 0;
   						nextTime = dayEnd;
   					}
   				}else 
   					if (state == 1){
   						state = 0;
   						nextTime = dayEnd;
   						return true;
   					}
   			}
   			return false;
   		}
   	}
   	
   	public CrossTracker createCrossTracker(){
   		return new CrossTracker();
   	}

	public static void main(String[] args) throws Exception {
		System.out.println(new Time(17, 30).isBefore(Time.parse("16:25 (Europe/Vilnius)"), new Day(10, 1)));
		System.out.println(new Time(17, 30).isBefore(Time.parse("16:25 (Europe/Vilnius)"), new Day(11, 1)));
		
		// Ticks come every 10 seconds from 09:00. The tick at 10:29:00 arms the tracker, and the
		// tick at 10:30:00 is reported.
		CrossTracker tr = new Time("10:30").createCrossTracker();
		Date t = new MDate("2013/03/15 09:00");
		for (int i=0; i<10000; i++){
			 if (tr.isCrossedNow(t)) System.out.println("Crossed at: " + t);
			 t = new Date(t.getTime()+10000);
		}
	}
}
