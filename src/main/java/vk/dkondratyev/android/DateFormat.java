/*
 * Formats times received from the server for display, correcting for the offset between the phone
 * clock and the server clock. vkServerTime records that offset in seconds, and getPhoneTime and
 * getServerNowTime convert with it. The formatting methods shift server timestamps to phone time
 * before reading calendar fields. All methods share one Calendar, which each call sets before
 * reading, and getInstance hands out one lazily created object.
 */
package vk.dkondratyev.android;

import java.util.Calendar;
import java.util.Date;

public class DateFormat {
	private static DateFormat instance = null;
	/**
	 * Seconds added to a server timestamp to get phone time. Example: a phone clock at 1000 while
	 * the server reports 940 gives 60, so server time 900 maps to phone time 960.
	 */
	private long timePlus = 0;
	private Calendar cal;

	public DateFormat() {
		cal = Calendar.getInstance();
	}

	public static DateFormat getInstance() {
		if (instance == null) {
			instance = new DateFormat();
		}
		return instance;
	}

	public void vkServerTime(int time) {
		long timenow = System.currentTimeMillis() / 1000;

		// Must be plus time
		timePlus = timenow - time;
	}

	public long getPhoneTime(long time) {
		return timePlus + time;
	}
	
	public long getServerNowTime() {
		return System.currentTimeMillis() / 1000 - timePlus;
	}

	/**
	 * With realTime false the value is a server timestamp and is shifted first. The result is a
	 * zero-padded 24-hour "HH:mm" in the default time zone.
	 */
	public String getMessagesTime(long time, boolean realTime) {
		StringBuilder sb = new StringBuilder();
		long l;
		if (!realTime) {
			l = getPhoneTime(time);
		} else {
			l = time;
		}
		cal.setTimeInMillis(l * 1000);
		Date date = cal.getTime();
		int hours = date.getHours();
		int minutes = date.getMinutes();

		sb.append((hours < 10) ? ("0" + hours) : hours);
		sb.append(":");
		sb.append((minutes < 10) ? ("0" + minutes) : minutes);

		return sb.toString();
	}
	
	public StaticClass.DateListMessage getMessageDataList(long time) {
		StaticClass.DateListMessage datelist = new StaticClass.DateListMessage();
		long phoneTime = getPhoneTime(time);
		cal.setTimeInMillis(phoneTime * 1000);
		
		datelist.days = cal.get(Calendar.DATE);
		datelist.month = cal.get(Calendar.MONTH);
		datelist.year = cal.get(Calendar.YEAR);

		return datelist;
	}
	
	
	
	/**
	 * Picks one of six templates by how long ago lastTime was, so templates needs six entries and
	 * last_months_array twelve, indexed by the 0-based month. Under 12 hours, case 1 is below 5
	 * minutes, case 2 is 5 to 59 minutes and case 3 is 1 hour or more, with $H and $M giving
	 * elapsed time. From 12 hours on, case 4 is the same day, case 5 the previous day of the same
	 * month and case 6 anything older, with $H and $M giving the clock time and $m, $d, $y the
	 * date.
	 */
	public String getLastTime(long lastTime, String[] last_months_array,
			String[] templates, String[] hour_variations,
			String[] minute_variations) {
		int timecase = 0;

		long timenow = getPhoneTime(getServerNowTime());
		cal.setTimeInMillis(timenow * 1000);

		int now_day = cal.get(Calendar.DATE);
		int now_month = cal.get(Calendar.MONTH);
		int now_year = cal.get(Calendar.YEAR);

		long time = getPhoneTime(lastTime);

		cal.setTimeInMillis(time * 1000);

		int last_minute = cal.get(Calendar.MINUTE);
		int last_hour = cal.get(Calendar.HOUR_OF_DAY);
		int last_day = cal.get(Calendar.DATE);
		int last_month = cal.get(Calendar.MONTH);
		int last_year = cal.get(Calendar.YEAR);

		long difference = timenow - time;

		int res_hours = 0;
		int res_minutes = 0;
		String str_minutes;
		String str_hours;

		long twelveHours = 60 * 60 * 12;

		if (difference < twelveHours) {
			timecase = 1;

			// Example: 7500 seconds is 125 minutes, which is 2 hours and 5 minutes and selects
			// case 3.
			long all_minutes = difference / 60;

			res_hours = (int) (all_minutes / 60);
			res_minutes = (int) (all_minutes % 60);

			if (res_hours > 0) {
				timecase = 3;
			} else {
				if (res_minutes > 4) {
					timecase = 2;
				}
			}

		} else {
			boolean currentmonth = (last_month == now_month && last_year == now_year);
			if ((last_day == now_day && currentmonth)) {
				// today

				timecase = 4;

			} else {
				if ((last_day == now_day - 1 && currentmonth)) {
					// yesterday
					timecase = 5;

				} else {
					// old
					timecase = 6;
				}
			}
		}

		String template = templates[timecase - 1];
		if (timecase > 1) {

			if (timecase < 4) {
				str_hours = getRightCountString(res_hours, hour_variations);
				if (res_minutes == 0) {
					str_minutes = "";
				} else {
					str_minutes = getRightCountString(res_minutes,
							minute_variations);
				}

			} else {
				str_hours = getRightCountString(last_hour, hour_variations);
				if (last_minute == 0) {
					str_minutes = "";
				} else {
					str_minutes = getRightCountString(last_minute,
							minute_variations);
				}
			}

			template = template.replace("$M", str_minutes);
			template = template.replace("$H", str_hours);

			if (timecase > 3) {
				template = template.replace("$m", last_months_array[last_month]);
				template = template.replace("$d", String.valueOf(last_day));

				// The year shows only when it differs; otherwise $y is dropped and the double
				// space collapsed on return.
				if (now_year != last_year) {
					template = template.replace("$y",
							String.valueOf(last_year));
				} else {
					template = template.replace("$y", "");
				}

			}
		}

		return template.replace("  ", " ");
	}
	
	/**
	 * Appends one of three suffixes chosen by the last digit, and a tens digit of 1 always takes
	 * the third. So 1 and 21 take variants[0], 2 to 4 and 23 take variants[1], and 0, 5, 11 to 14
	 * and 25 take variants[2]. The suffix is attached directly, so variants carry their own
	 * spacing.
	 */
	public static String getRightCountString(int x, String[] variants) {
		if (x < 0) {
			x = -x;
		}

		int first = x % 10;
		int second = (x / 10) % 10;
		if (second != 1) {
			if (first == 1) {
				return x + variants[0]; // 1:
			}
			if (first > 1 && first < 5) {
				return x + variants[1]; // 2,3,4:
			}
		}
		return x + variants[2];

	}
	
	/**
	 * Returns H:MM for today and the yesterday string for the previous day of the same month.
	 * Otherwise it fills datetemplate with unpadded $D and $M, zero-padded $2D and $2M, and $Y as
	 * the year modulo 100, so 2013 gives "13". Within the current year $Y and a dot on either side
	 * are removed, so "$2D.$2M.$Y" for 5 March becomes "05.03".
	 */
	public String getDialogDate(long date, String yesterday, String datetemplate) {
		String text = "";
		int timecase = 0;
		
		
		
		long timenow = getPhoneTime(getServerNowTime());
		cal.setTimeInMillis(timenow * 1000);
		
		int now_day = cal.get(Calendar.DATE);
		int now_month = cal.get(Calendar.MONTH);
		int now_year = cal.get(Calendar.YEAR);
		
		long time = getPhoneTime(date);
		
		cal.setTimeInMillis(time * 1000);
		
		int last_minute = cal.get(Calendar.MINUTE);
		int last_hour = cal.get(Calendar.HOUR_OF_DAY);
		int last_day = cal.get(Calendar.DATE);
		int last_month = cal.get(Calendar.MONTH);
		int last_year = cal.get(Calendar.YEAR);
		
		boolean currentmonth = (now_month == last_month && now_year == last_year);
		
		if (now_day == last_day && currentmonth) {
			timecase = 1;
		} else if (last_day+1 == now_day && currentmonth) {
			timecase = 2;
		} else if (last_year == now_year) {
			timecase = 3;
		} else timecase = 4;

		switch (timecase) {
		case 1: {
			//сегодня
			text = HH_MM(last_hour, last_minute);
			break;
		}
		case 2: {
			//вчера
			text = yesterday;
			break;
		}
		default: {
			String datestr = datetemplate;
			String year;
			
			if (last_year == now_year) {
				year = "";
				datestr = datetemplate.replaceAll("\\.?\\$Y\\.?", "");
			} else {
				year = String.valueOf(last_year%100) ;
				datestr = datetemplate.replace("$Y", year);
			}
			
			int show_month = last_month+1;
			datestr = datestr.replace("$M", String.valueOf(show_month));
			datestr = datestr.replace("$D", String.valueOf(last_day));
			datestr = datestr.replace("$2M", (show_month<10 ? "0" : "") + show_month);
			datestr = datestr.replace("$2D", (last_day<10 ? "0" : "") + last_day);
			
			text = datestr;
			break;
		}
		}
		
		return text;
	}
	
	/**
	 * Returns null when both values are the same day. Otherwise it picks chatdate_templates by the
	 * date of two: 0 for today, 1 for yesterday in the same month, 2 for this year and 3 for
	 * earlier. Only cases 2 and 3 get $D, $M as a name from months, and $Y as the full year.
	 */
	public String equalTwoDateList(StaticClass.DateListMessage one, StaticClass.DateListMessage two, String[] months, String[] chatdate_templates) {
		String template = null;
		if (one.days != two.days || one.month != two.month || one.year != two.year) {
			int timecase = 0;
			
			long timenow = getPhoneTime(getServerNowTime());
			cal.setTimeInMillis(timenow * 1000);
			
			int now_day = cal.get(Calendar.DATE);
			int now_month = cal.get(Calendar.MONTH);
			int now_year = cal.get(Calendar.YEAR);
			
			boolean currentmonth = (now_month == two.month && now_year == two.year);
			
			if (now_day == two.days && currentmonth) {
				timecase = 0;
			} else if (now_day == two.days+1 && currentmonth) {
				timecase = 1;
			} else if (now_year == two.year) {
				timecase = 2;
			} else timecase = 3;
			
			
			template = chatdate_templates[timecase];
			if (timecase > 1) {
				
				template = template.replace("$D", String.valueOf(two.days));
				template = template.replace("$M", months[two.month]);
				template = template.replace("$Y", String.valueOf(two.year));
				
			}
		}
		return template;
	}

	/**
	 * The hour is not padded and the minute is: (9, 5) gives "9:05".
	 */
	public static String HH_MM(int hour, int minute) {
		StringBuilder sb = new StringBuilder();
		sb.append(hour);
		if (minute >= 10) {
			sb.append(":");
		} else {
			sb.append(":0");
		}
		sb.append(minute);
		return sb.toString();

	}
	

}
