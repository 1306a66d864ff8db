/*
 * Extends Date with text parsing. A static initializer builds two ordered pattern lists. The
 * String constructor tries the full list in order. parseInterval builds an Interval either from a
 * single day or from two dates split at a dash.
 */
package com.selmero.common.util.time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MDate extends Date {
	private static final long serialVersionUID = 1L;

	public static class Interval {
		public final MDate start;
		public final MDate end;
		public Interval(MDate start, MDate end){
			super();
			this.start = start;
			this.end = end;
		}
		
		public MDate getStart(){
			return start;
		}
		public MDate getEnd(){
			return end;
		}
		
		public String toString(){
			return start + " - " + end;
		}
	}
	
	/**
	 * Holds each day pattern joined with each time pattern, twelve in all, then the four bare day
	 * patterns. DateFormat.parse may stop before the end of the text, so putting the bare days
	 * last keeps them from matching a string and dropping its time.
	 */
	private static List<DateFormat> SupportedFormats = new ArrayList<DateFormat>();
	/**
	 * Holds only the four bare day patterns; parseInterval uses them for a single-day interval.
	 */
	private static List<DateFormat> SupportedDayFormats = new ArrayList<DateFormat>();
	private static String[] dayFormats = {"dd.MM.yy",  "dd.MM.yyyy", "yyyy/MM/dd", "dd.MM"};
	private static String[] timeFormats = {"HH:mm:ss.SSS", "HH:mm:ss", "HH:mm"};
	static {
		for(String df: dayFormats){
			SupportedDayFormats.add(new SimpleDateFormat(df));
			for (String tf: timeFormats) 
				SupportedFormats.add(new SimpleDateFormat(df + " " + tf));
		}

		for(String df: dayFormats){
			SupportedFormats.add(new SimpleDateFormat(df));
		}
	}
	
	private static MDate parseM(String s){
		return new MDate(s);
	}

	public static Interval parseInterval(String s){
		// Splits at the first dash, which none of the listed patterns contains. Without a dash the
		// text is read as one day and the end comes from TimeFrame.D1.getEndOfFrame. Every failure
		// is rewrapped with the text, including the one raised inside the try.
		int idx = s.indexOf('-');
		try{
			if (idx < 0){
				Date start = null;
				for(DateFormat df: SupportedDayFormats){
					try{
						start = df.parse(s);
						break;
					}catch (ParseException e) {}
				}
				if (start != null){
					return new Interval(new MDate(start), new MDate(TimeFrame.D1.getEndOfFrame(start)));
				}else
					throw new RuntimeException("Can't parse interval '" + s + "'");
			}else {
				String s1 = s.substring(0, idx).trim();
				String s2 = s.substring(idx+1).trim();
				return new Interval(parseM(s1), parseM(s2));
			}
		}catch(Exception e){
			throw new RuntimeException("Can't parse interval '" + s + "'", e);
		}
	}
	
	private static Date parseD(String s){
		s = s.trim();
   		// The first pattern that parses wins. "2012/08/01 13:00" fails the dd.MM forms and the two
   		// yyyy/MM/dd forms with seconds, then matches yyyy/MM/dd HH:mm.
   		for(DateFormat df: SupportedFormats){
   			try{
   				return df.parse(s);
   			}catch(ParseException e){}
   		}
   		throw new RuntimeException("Can't parse '" + s + "'");
	}
	
	public MDate(int year, int month, int day){
		super(year-1900, month-1, day);
	}

	public MDate(int year, int month, int day, int hours, int mins, int secs){
		super(year-1900, month-1, day, hours, mins, secs);
	}

	public MDate(long date){
		super(date);
	}

	public MDate(Date date){
		super(date.getTime());
	}

	public MDate(Day day, int msec){
		super(day.getDate().getTime() + msec);
	}

	public MDate(String s){
		super(parseD(s).getTime());
	}

	public Day getDayM(){
		return new Day(this);
	}
	
	public static void main(String[] args) throws Exception {
		// None of the patterns reads a zone, so the trailing UTC is left unread and the time is
		// taken in the default zone.
		System.out.println(new MDate("2012/08/01 13:00 UTC"));
	}
}
