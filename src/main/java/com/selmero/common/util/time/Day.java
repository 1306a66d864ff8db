/*
 * Represents a calendar day as the Date that TimeFrame.D1.getStartOfFrame returns for its input.
 * Every constructor ends in that call, so the stored value is set the same way however the day was
 * given, and equality, hashing, ordering and isThatDay all rest on it. Calendar fields are read
 * back from it in the default zone.
 */
package com.selmero.common.util.time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Day {
	private Date day;
	
	private final static DateFormat PARSE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
	
	/**
	 * Reads the yyyy/MM/dd pattern and rethrows a ParseException as an unchecked exception.
	 */
	public Day(String s){
		try {
			Date d = PARSE_FORMAT.parse(s);
			day = TimeFrame.D1.getStartOfFrame(d);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	public Day(long t){
		this(new Date(t));
	}

	public Day(Date day){
		this.day = TimeFrame.D1.getStartOfFrame(day);
	}

	public Day(int year, int month, int day){
		this(DateUtils.create(year, month, day));
	}
	
	/**
	 * The year comes from the clock at each call, so the same arguments give a different Day once
	 * the year changes.
	 */
	public Day(int month, int day){
		this(DateUtils.create(new Date().getYear()+1900, month, day));
	}

	public Date getDate(){
		return day;
	}

	public boolean isThatDay(Date t){
		// Half-open range: the start of this day is included and the start of the next day is
		// excluded.
		return t.getTime() >= day.getTime() && t.getTime() < getNext().getDate().getTime();
	}

	public Day getNext(){
		return new Day(TimeFrame.D1.getStartOfNextFrame(day));
	}

	public Day getPrevious(){
		return add(-1);
	}
	
	/**
	 * Calendar.add carries across month and year ends, so add(1) on 31.12.2013 gives 01.01.2014.
	 * The result goes back through the normalising constructor.
	 */
	public Day add(int days){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getDate());
		calendar.add(Calendar.DAY_OF_YEAR, days);
		return new Day(calendar.getTime());		
	}
	
	public int getYear(){
		return day.getYear()+1900;
	}

	public int getMonth(){
		return day.getMonth()+1;
	}

	public int getDay(){
		return day.getDate();
	}

	public boolean isBefore(Day d){
		return day.getTime() < d.getDate().getTime();
	}

	public boolean isBeforeOrEqual(Day d){
		return day.getTime() <= d.getDate().getTime();
	}

	public boolean isAfter(Day d){
		return day.getTime() > d.getDate().getTime();
	}

	public boolean isAfterOrEqual(Day d){
		return day.getTime() >= d.getDate().getTime();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Day && day.equals(((Day)obj).day);
	}

	@Override
	public int hashCode() {
		return day.hashCode();
	}

	private final static SimpleDateFormat DF = new SimpleDateFormat("dd.MM.yyyy");
	@Override
	public String toString() {
		return Day.DF.format(day);
	}
	
	
}
