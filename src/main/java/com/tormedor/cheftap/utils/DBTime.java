package com.tormedor.cheftap.utils;

import android.content.Context;
import android.text.format.Time;
import android.util.TimeFormatException;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Wraps an android Time fixed to UTC. Values are stored and compared in UTC, and only
 * getUserTime-based output switches to the device's current zone.
 */
public class DBTime {
    /** LOG_TAG */
private static final String LOG_TAG = DBTime.class.getName();

    /** UTC time keeper */
    private final Time m_time = new Time(Time.TIMEZONE_UTC);

    /* *********************************************
     * Constructors
     ***********************************************/
    public DBTime() {
        m_time.setToNow();
    }

    public DBTime(final long millis) {
        setTimeMillis(millis);
    }

    public DBTime(final String d) {
        setDBTime(d);
    }

    public DBTime(final Date date) {
    	setTimeMillis(date.getTime());
	}

	public DBTime(int year, int month, int day) {
		setUserDate(year, month, day);
	}

	/* *********************************************
     * Time Accessors
     ***********************************************/
	public long getMillis() {
		return m_time.toMillis(false);
	}

    public boolean after(final DBTime d2) {
        return m_time.after(d2.m_time);
    }

    public boolean before(final DBTime d2) {
        return m_time.before(d2.m_time);
    }

    /**
     * Tries three forms in order: RFC 2445 via Time.parse, then the RFC 822 style patterns, then
     * the "YYYY-MM-DD hh:mm:ss" form. A null string leaves the stored time unchanged.
     */
    public void setDBTime(final String s) {
    	if (s != null) {
    		try {
    			m_time.parse(s);
    		} catch (final TimeFormatException e) {
    			if (!setDBTime822(s)) {
	    			// If this form fails too, setWPTime only logs, and the previous value stays.
	    			this.setWPTime(s); // Assume format otherwise
    			}
    		}
    	}
    }
    
    /**
     * Returns true only when one of the patterns matched. On false the stored time is not touched.
     */
    public boolean setDBTime822(String sDate) {
    	final Date date = parseRfc822DateString(sDate);
    	if (date != null) {
    		m_time.set(date.getTime());
    	}
    	return date != null;
    }

    /**
     * This is the stored form, shaped like "YYYYMMDDThhmmssZ", and setDBTime reads it back first.
     */
    public String getDBTime() {
        return m_time.format2445();
    }

    public String getWpTime() {
        return m_time.format("%Y-%m-%d %H:%M:%S");
    }
    
    public String getUserTime() {
    	return getUserTime("%b %d %Y %I:%M %p");
    }

    public String getUserDate() {
    	return getUserTime("%b %d, %Y");
    }

    /**
     * Whole days between the start of today (local) and the start of this time's day, taking the
     * absolute span and rounding to the nearest day. For example, 36 hours after today's midnight
     * falls on tomorrow, which gives 1, so it shows "tomorrow".
     */
    public String getJournalDate(final Context context, final boolean singleLine)
    {
        final DBTime now = new DBTime();
        final DBTime today = now.getDateStart();
        final int nDays = (int) Math.round(today.getSpanDays(getDateStart()));
        final String sDay = getUserTime("%a, %b %d, %Y");
        String text = null;
        if (nDays == 0) {
        	text = context.getString(R.string.date_today, sDay);
        } else if (today.before(this)) { // Positive number of days
            if (nDays == 1) {
            	text = context.getString(R.string.date_tomorrow, sDay);
            } else if (nDays > 1 && nDays < 7) {
            	text = context.getString(R.string.date_in_x_days, sDay, nDays);
            } else if (nDays == 7) {
            	text = context.getString(R.string.date_next_week, sDay);
            } else {
            	text = context.getString(R.string.date_more_than_next_week, sDay);
            }
        } else { // Negative number of days
            if (nDays == 1) {
            	text = context.getString(R.string.date_yesterday, sDay);
            } else if (nDays > 1 && nDays < 7) {
            	text = context.getString(R.string.date_x_days_ago, sDay, nDays);
            } else if (nDays == 7) {
            	text = context.getString(R.string.date_week_ago, sDay);
            } else {
            	text = context.getString(R.string.date_more_than_week_ago, sDay);
            }
        }

        // Strips the line breaks the string resources may contain.
        if (singleLine) {
        	text = text.replace("\n", "");
        }
        
        return text;
    }

    /**
     * Returns a date stamp of the same days but with the time set to 0:00 (12:00am). The effect of
     * this is to get a date stamp to time sorting on if one uses the underlying int timestamp.
     * 
     * @return date stamp with time set to represent the 12:00am of this date.
     */
    public DBTime getDateStart() {
        // Calendar.getInstance uses the default zone, so "midnight" is local midnight.
        // Milliseconds are not reset.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getMillis());
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	
        return new DBTime(cal.getTimeInMillis());
    }

    /**
     * Returns a date stamp of the same days but with the time set to 23:59:59 (11:59:59pm).
     * 
     * @return date stamp with time set to represent the last second of this date.
     */
    public DBTime getDateEnd() {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getMillis());
        
    	cal.set(Calendar.HOUR_OF_DAY, 23);
    	cal.set(Calendar.MINUTE, 59);
    	cal.set(Calendar.SECOND, 59);
    	
        return new DBTime(cal.getTimeInMillis());
    }

    public String getDayOfWeek() {
    	return getUserTime("%a");
    }

    public String getDayOfMonth() {
    	return getUserTime("%e");
    }

    public String getMonthName() {
    	return getUserTime("%B");
    }
    
    /**
     * Compares local calendar days only and returns -1, 0 or 1.
     */
    public int compareDate(final DBTime other) {
    	int result = 0;
    	if (getDateStart().equals(other.getDateStart())) {
    		result = 0;
    	} else if (getDateStart().before(other.getDateStart())) {
    		result = -1;
    	} else {
    		result = 1;
    	}
    	return result;
    }

    public void setToNow() {
    	m_time.setToNow();
    }
    
    public void setTimeMillis(long millis) {
    	m_time.set(millis);
    }

    public String getUserTime(final String sFormat) {
        // Works on a copy so the stored UTC value keeps its zone.
        final Time time = new Time(m_time);
        time.switchTimezone(Time.getCurrentTimezone());
        return time.format(sFormat);
    }

    public void setUserDate(int year, int month, int day) {
    	// clear() zeroes the time fields, so the result is local midnight. month is zero-based, as
    	// Calendar expects.
    	final Calendar cal = Calendar.getInstance();
    	cal.clear();
	    cal.set(year, month, day);
	    setTimeMillis(cal.getTimeInMillis());
    }
    
    public static final long MINUTE_O_MILLIS = 60 * 1000;
    public static final long HOUR_O_MILLIS = 60 * MINUTE_O_MILLIS;
    public static final long DAY_O_MILLIS = 24 * HOUR_O_MILLIS;

    /**
     * Return this time in milliseconds plus the given offset.
     * @param millis offset to add
     * @return the shifted time in milliseconds
     */
	public long getMillisPlus(final long millis) {
		return getMillis() + millis;
	}

    /**
     * All span methods return a fractional absolute value, so argument order does not matter.
     */
    public double getSpanSeconds(final DBTime dt) {
        return Math.abs((m_time.toMillis(false) - dt.m_time.toMillis(false)) / 1000.0);
    }

    public double getSpanMinutes(final DBTime dt) {
        return Math.abs((m_time.toMillis(false) - dt.m_time.toMillis(false)) / 1000.0 / 60);
    }

    public double getSpanHours(final DBTime dt) {
        return Math.abs((m_time.toMillis(false) - dt.m_time.toMillis(false)) / 1000.0 / 60 / 60);
    }

    public double getSpanDays(final DBTime dt) {
        return Math.abs((m_time.toMillis(false) - dt.m_time.toMillis(false)) / 1000.0 / 60 / 60 / 24);
    }

    public double getSpanWeeks(final DBTime dt) {
        return getSpanHours(dt) / 24 / 7;
    }

    public double getSpanMonths(final DBTime dt) {
        // Months are approximated as 30.5 days.
        return getSpanHours(dt) / 24 / 30.5;
    }
    
    
    /**
     * Compares the UTC year and day of year, so near local midnight this can disagree with
     * compareDate.
     */
    public boolean isSameDate(final DBTime dt) {
        return (m_time.year == dt.m_time.year) && (m_time.yearDay == dt.m_time.yearDay);
    }
    
    @Override
    public boolean equals(Object obj) {
        // Equality is exact to the millisecond, and hashCode uses the same value so the two stay
        // consistent.
        return (obj instanceof DBTime) && (m_time.toMillis(false) == ((DBTime) obj).m_time.toMillis(false));
    }

    @Override
    public int hashCode() {
        return (Long.valueOf(m_time.toMillis(false)).hashCode());
    }

    public static DBTime wp2rfc2445(final String wp) {
    	return new DBTime(convertWP2rfc2445(wp));
    }
    
    private static String convertWP2rfc2445(final String wp) {
    	// "YYYY-MM-DD hh:mm:ss" becomes "YYYYMMDDThhmmssZ", which is then read as UTC.
    	return wp.replace(":", "").replace("-", "").replace(' ', 'T') + "Z";
    }

    public void setWPTime(final String wp) {
    	final String time = convertWP2rfc2445(wp);
		try {
			m_time.parse(time);
		} catch (TimeFormatException e) {
			Log.e(LOG_TAG, "Unable to parse time string.", e);
		}
    }

	@Override
	public String toString() {
		return getUserTime("%b %d %Y %I:%M:%S %p");
	}

	/**
	 * Tries to parse the String as an RFC822 style date, trying each of a
	 * list of possible formats in turn.
	 * 
	 * @param dateString -- a string with the date.
	 * @return Date object for the dateString or null if dateString could not be parsed.
	 */
	private Date parseRfc822DateString(String dateString) {
		// Order matters, because the first pattern that parses wins. Day and month names are
		// read in English.
		final List<SimpleDateFormat> formatList = new ArrayList<SimpleDateFormat>();
		formatList.add(new SimpleDateFormat("EEE, d MMM yy HH:mm:ss z", Locale.US));
		formatList.add(new SimpleDateFormat("EEE, d MMM yy HH:mm z", Locale.US));
		formatList.add(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US));
		formatList.add(new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US));
		formatList.add(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US));
		formatList.add(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US));
		formatList.add(new SimpleDateFormat("d MMM yy HH:mm z", Locale.US));
		formatList.add(new SimpleDateFormat("d MMM yy HH:mm:ss z", Locale.US));
		formatList.add(new SimpleDateFormat("d MMM yyyy HH:mm z", Locale.US));
		formatList.add(new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.US));
		formatList.add(new SimpleDateFormat("MMM d, yyyy KK:mm:ss a", Locale.US));
		
		Date myDate = null;
		for (final SimpleDateFormat formatter : formatList) {
			try {
				myDate = formatter.parse(dateString);
			} catch (ParseException e) {
			}
			if (myDate != null) {
				break;
			}
		}
		// Null when no pattern matched.
		return myDate;
	}
}
