/*
 * Turns a past moment into relative "... ago" text in two independent ways. getRemotenessString
 * parses a date string, counts whole Joda units up to now and formats the largest nonzero one
 * through string resources. getFriendlyTime splits elapsed seconds into approximate units (30-day
 * months, 360-day years) and builds English text that may add a second, smaller unit.
 */
package com.velvidor.android.util;

import android.content.Context;

import com.velvidor.android.R;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Seconds;
import org.joda.time.Weeks;
import org.joda.time.Years;

public class DateUtils 
{
	public static String getRemotenessString(Context context, String dateStr)
	{
		String remotenessString = "";
		
		// The String goes through Joda's ISO-8601 parser, and a value it cannot parse throws
		// IllegalArgumentException.
		DateTime dt = new DateTime(dateStr);
		DateTime dtToday = DateTime.now();
		
		int years = Years.yearsBetween(dt, dtToday).getYears();
		int months = Months.monthsBetween(dt, dtToday).getMonths();
		int weeks = Weeks.weeksBetween(dt, dtToday).getWeeks();
		int days = Days.daysBetween(dt, dtToday).getDays();
		int hours = Hours.hoursBetween(dt, dtToday).getHours();
		int minutes = Minutes.minutesBetween(dt, dtToday).getMinutes();
		int seconds = Seconds.secondsBetween(dt, dtToday).getSeconds();
		
		// Each level is entered only when the smaller unit is positive, so the largest nonzero
		// count wins. For 3 days 5 hours, days is 3 and weeks is 0, so the days text gets 3. A
		// future time, or one within the current second, gives seconds <= 0 and an empty string.
		if(seconds > 0)
		{
			if(minutes > 0)
			{
				if(hours > 0)
				{
					if(days > 0)
					{
						if(weeks > 0)
						{
							if(months > 0)
							{
								if(years > 0)
								{
									remotenessString = formatRemotenessString(context.getString(R.string.text_years_ago), years);
								}
								else
								{
									remotenessString = formatRemotenessString(context.getString(R.string.text_months_ago), months);
								}
							}
							else
							{
								remotenessString = formatRemotenessString(context.getString(R.string.text_weeks_ago), weeks);
							}
						}
						else
						{
							remotenessString = formatRemotenessString(context.getString(R.string.text_days_ago), days);
						}
					}
					else
					{
						remotenessString = formatRemotenessString(context.getString(R.string.text_hours_ago), hours);
					}
				}
				else
				{
					remotenessString = formatRemotenessString(context.getString(R.string.text_minutes_ago), minutes);
				}
			}
			else
			{
				remotenessString = formatRemotenessString(context.getString(R.string.text_seconds_ago), seconds);
			}
		}
		
		return remotenessString;
	}
	
	private static String formatRemotenessString(String strFormat, int time)
	{
		String outputString = "";
		// The resource format takes a count and a plural suffix: 3 gives the arguments ("3", "s"),
		// while 1 gives ("a", ""). Callers only pass positive counts.
		if(time > 1)
		{
			outputString = String.format(strFormat, String.valueOf(time), "s");
		}
		else
		{
			outputString = String.format(strFormat, "a", "");
		}
		
		return outputString; 					
	}
	
	
	public static String getFriendlyTime(Date dateTime)
	{
		StringBuffer sb=new StringBuffer();
  		Date current=Calendar.getInstance().getTime();
			long seconds=(current.getTime()-dateTime.getTime())/1000;
			// Each step keeps the remainder and passes the rest up. For example, 3725 seconds
			// gives second 5, minute 2, hour 1 and zeros above, which prints "an hour and 2
			// minutes ago". For a future date all parts stay negative, and the text falls through
			// to "about a second ago".
			long second=seconds>=60?seconds%60:seconds;
			long minute=(seconds/=60)>=60?seconds%60:seconds;
			long hour=(seconds/=60)>=24?seconds%24:seconds;
			long day=(seconds/=24)>=30?seconds%30:seconds;
			long month=(seconds/=30)>=12?seconds%12:seconds;
			long year=(seconds/=12);
		if(year>0)
		{
			sb.append(year==1?"a year":year+" years");
			// A second unit is added only for smaller spans: months up to 6 years, days up to 6
			// months, and hours up to 3 days. Minutes or seconds are added only when there is more
			// than one.
			if(year<=6&&month>0)
			{
				sb.append(month==1?" and a month":" and "+month+" months");
			}
		} 
		else
		{
			if(month>0)
			{
				sb.append(month==1?"a month":month+" months");
				if(month<=6&&day>0)
				{
					sb.append(day==1?" and a day":" and "+day+" days");
				}
			} 
			else
			{
				if(day>0)
				{
					sb.append(day==1?"a day":day+" days");
					if(day<=3&&hour>0)
					{
						sb.append(hour==1?" and an hour":" and "+hour+" hours");
					}
				} 
				else
				{
					if(hour>0)
					{
						sb.append(hour==1?"an hour":hour+" hours");
						if(minute>1)
						{
							sb.append(" and "+minute+" minutes");
						}
					} 
					else
					{
						if(minute>0)
						{
							sb.append(minute==1?"a minute":minute+" minutes");
							if(second>1)
							{
								sb.append(" and "+second+" seconds");
							}
						} 
						else
						{
							// Under a minute, 2 to 59 seconds read "about N seconds", while 0 or 1
							// reads "about a second".
							sb.append(second>1?"about "+second+" seconds":"about a second");
						}
					}
				}
			}
		}
		sb.append(" ago");
		return sb.toString();
	}
}
