package com.nordafen.utils.remindeer.alarmsManagement;

import com.nordafen.utils.remindeer.helperClasses.Logger;
import com.nordafen.utils.remindeer.helperClasses.RepetitionModes;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Works in the device's default zone and calendar, with "now" read once per call.
 */
class AlarmTimeCalculatorNew {

	private static final String LOG_TAG = "NewAlarmCalc";
	private static final String LOG_ERROR = "Error! Calculated a time before the current time";
	private static final String LOG_TO_DST = "Current time is in DST, start time is not -" +
			" diff addition is needed";
	private static final String LOG_FROM_DST = "Start time is in DST, current time is not - " +
			" diff subtraction is needed";
	private static final String LOG_NUMBER_PASSED = "Number of units passed: %12d";
	private static final String LOG_NUMBER_TO_ADD = "Number of units to add: %1$d";
	private static final String LOG_NEXT_DAY = "Next day of reminder to be triggered: %1$d";
	
	/**
	 * Milliseconds per minute (60,000), day (86,400,000) and week (604,800,000). All fit in int.
	 */
	private static final int MINUTES_SEPARATOR = 1000 * 60;
	private static final int DAYS_SEPARATOR = MINUTES_SEPARATOR * 60 * 24;
	private static final int WEEKS_SEPARATOR = DAYS_SEPARATOR * 7;

	/**
	 * Return the next time that the alarm which started a given time should
	 * be triggered, or -1 if there's not such time
	 * @param startTime
	 * 			The trigger time of the original alarm
	 * @param repetition The repetition mode of the alarm
	 * @return Either the next time the alarm should be triggered, or -1 if the repetition should stop	
	 */
	static long getNextTime(long startTime, RepetitionModes repetition, int primaryInterval, int secondaryInterval)
	{
	
		Calendar currentTimeCal = Calendar.getInstance();
		long currentTime = currentTimeCal.getTimeInMillis();
		
		// if start time is in the future - use it and quit
		if (startTime >= currentTime)
		{
			return startTime;
		}
		
		// Create a Calendar object for the given time
		Calendar startTimeCal = Calendar.getInstance();
		startTimeCal.setTimeInMillis(startTime);
		
		// Create a Calendar object to hold the next time
		Calendar nextTimeCal = Calendar.getInstance();
		nextTimeCal.set(Calendar.SECOND, 0);
		nextTimeCal.set(Calendar.MILLISECOND, 0);
		
		// Perform calculations depending on interval
		switch(repetition){
		case NOT_REPEATED:
			return -1;
		case CUSTOM_TIME:
			// Primary is hours and secondary is minutes, e.g. 1 and 30 give 90. The total must not
			// be zero, or the modulo throws ArithmeticException.
			int totalMinutesInterval = primaryInterval * 60 + secondaryInterval;
			int offsetDiff = getDSTAdjustment(currentTime, startTimeCal);
			// Adding the DST adjustment counts wall-clock minutes. Interval 90 with 200 minutes
			// passed: 200 % 90 = 20, so 70 minutes are added to now.
			long unitsPassed = (currentTime - startTime + offsetDiff)
					/ MINUTES_SEPARATOR;
			Logger.verbose(LOG_TAG, LOG_NUMBER_PASSED,
					unitsPassed);
			long unitsToAdd = totalMinutesInterval - (unitsPassed % totalMinutesInterval);
			Logger.verbose(LOG_TAG, LOG_NUMBER_TO_ADD,
					unitsToAdd);
			nextTimeCal.setTimeInMillis(nextTimeCal.getTimeInMillis() + unitsToAdd
					* MINUTES_SEPARATOR);	
			break;
		case DAILY:
			// Compute next trigger day
			// Subtract start date mark from current date mark in D
			unitsPassed = (currentTime - startTime) / DAYS_SEPARATOR;			
			Logger.verbose(LOG_TAG, LOG_NUMBER_PASSED,
					unitsPassed);
			// Round up to the next N mark and subtract this mark
			unitsToAdd = primaryInterval - (unitsPassed % primaryInterval);			
			// The current day was used as a start - need to subtract it
			if (isTimeInFutureOfCurrentDay(startTime, currentTimeCal))
			{
				unitsToAdd -= 1;
			}
			Logger.verbose(LOG_TAG, LOG_NUMBER_TO_ADD,
					unitsToAdd);
			
			nextTimeCal.set(Calendar.HOUR_OF_DAY, startTimeCal.get(Calendar.HOUR_OF_DAY));
			nextTimeCal.set(Calendar.MINUTE, startTimeCal.get(Calendar.MINUTE));
			
			nextTimeCal.add(Calendar.DAY_OF_MONTH, (int) unitsToAdd);
			break;
		case SELECTED_DAYS:
			// primaryInterval is a weekday bit mask here.
			int currentWeekDay = currentTimeCal.get(Calendar.DAY_OF_WEEK);
			boolean isAfterCurrentDay = isTimeInFutureOfCurrentDay(startTime, currentTimeCal);

			// Since the encoding of Weekdays on the database table is according to Calendar,
			// we need to offset our current day, so that the start date is D = S, the next one is 2D = S and so on
			// Note - if the start date is the current date - we need to 'decrease' one week 
			if (isAfterCurrentDay)
			{
				// Step back one day (Sunday 1 wraps to Saturday 7) so computeNextDay, which
				// searches strictly after, can return today.
				currentWeekDay-=1;
				if (currentWeekDay == 0){
					currentWeekDay = 7;
				}
			}
			
			int nextDay = computeNextDay(startTimeCal.get(Calendar.DAY_OF_WEEK), currentWeekDay, primaryInterval);
			
			Logger.verbose(LOG_TAG, LOG_NEXT_DAY, nextDay);
			
			// Compute how many days should be added to current time in order to bring it 
			// to the first day in the selected days bit mask
			currentWeekDay = currentTimeCal.get(Calendar.DAY_OF_WEEK);
			// Wrap to next week, e.g. today Friday (6) and next Monday (2): 2 + 7 - 6 = 3 days
			// ahead.
			if (nextDay < currentWeekDay ||
					// The selected day is the start date , and the start date is already passed  
					(nextDay == currentWeekDay && !isAfterCurrentDay))
			{
				nextDay += 7;
			}
			
			nextTimeCal.set(Calendar.HOUR_OF_DAY, startTimeCal.get(Calendar.HOUR_OF_DAY));
			nextTimeCal.set(Calendar.MINUTE, startTimeCal.get(Calendar.MINUTE));
		    nextTimeCal.add(Calendar.DAY_OF_WEEK, nextDay - currentWeekDay);
		    break;
		case WEEKLY:
			// Compute next trigger day
			// Subtract start date mark from current date mark in W
			unitsPassed = (currentTime - startTime) / WEEKS_SEPARATOR;			
			Logger.verbose(LOG_TAG, LOG_NUMBER_PASSED,
					unitsPassed);
			// Subtract round up N mark
			unitsToAdd = primaryInterval - (unitsPassed % primaryInterval);			
			nextTimeCal.set(Calendar.HOUR_OF_DAY, startTimeCal.get(Calendar.HOUR_OF_DAY));
			nextTimeCal.set(Calendar.MINUTE, startTimeCal.get(Calendar.MINUTE));

			// This moves within the calendar's current week, which can land before or after now.
			nextTimeCal.set(Calendar.DAY_OF_WEEK, startTimeCal.get(Calendar.DAY_OF_WEEK));
			
			// If this week's slot is still ahead, it is the current unit, so one fewer week is
			// added.
			if (currentTimeCal.before(nextTimeCal))
			{
				// We start counting from the same day - need to subtract this point
				unitsToAdd -= 1;
			}
			
			Logger.verbose(LOG_TAG, LOG_NUMBER_TO_ADD,
					unitsToAdd);
			nextTimeCal.add(Calendar.WEEK_OF_YEAR, (int) unitsToAdd);
			break;
		case MONTHLY:
			int currentYear = currentTimeCal.get(Calendar.YEAR);
			int currentMonth = currentTimeCal.get(Calendar.MONTH);
			int startTimeYear = startTimeCal.get(Calendar.YEAR);
			int startTimeMonth = startTimeCal.get(Calendar.MONTH);
			// Start at month index 10 and now at month index 1 of the next year: 12 + 1 - 10 = 3
			// months passed.
			unitsPassed = ((currentYear - startTimeYear) * 12
					+ currentMonth - startTimeMonth);
			if (isTimeInFutureOfCurrentMonth(startTime, currentTimeCal))
			{
				//The current month - need to subtract it
				unitsPassed -= 1;
			}
			Logger.verbose(LOG_TAG, LOG_NUMBER_PASSED,
					unitsPassed);
			unitsToAdd = primaryInterval - (unitsPassed % primaryInterval);
			Logger.verbose(LOG_TAG, LOG_NUMBER_TO_ADD,
					unitsToAdd);
			// Adding months to the original start keeps its day and time. Calendar.add clamps the
			// day to the target month's length.
			nextTimeCal.setTimeInMillis(startTime);
			nextTimeCal.add(Calendar.MONTH, (int)(unitsPassed + unitsToAdd));
			break;
		case YEARLY:
			currentYear = currentTimeCal.get(Calendar.YEAR);
			startTimeYear = startTimeCal.get(Calendar.YEAR);
			unitsPassed = (currentYear - startTimeYear);
			if (isTimeInFutureOfCurrentYear(startTime, currentTimeCal))
			{

				//The current year - need to subtract it
				unitsPassed -= 1;
			}
			
			Logger.verbose(LOG_TAG, LOG_NUMBER_PASSED,
					unitsPassed);
			unitsToAdd = primaryInterval - (unitsPassed % primaryInterval);	
			Logger.verbose(LOG_TAG, LOG_NUMBER_TO_ADD,
					unitsToAdd);

			nextTimeCal.setTimeInMillis(startTime);
			nextTimeCal.add(Calendar.YEAR, (int)(unitsPassed + unitsToAdd));
			break;
		}
		
		// Any result before now is logged and reported as -1, the same value as "stop repeating".
		if (nextTimeCal.before(currentTimeCal))
		{
			Logger.error(LOG_TAG, LOG_ERROR);
			return -1;
		}
		
		else {
			return nextTimeCal.getTimeInMillis();
		}
	}
	
	/**
	 * True when today's occurrence of the start's clock time is still ahead of now.
	 */
	private static boolean isTimeInFutureOfCurrentDay(long startTime, Calendar currentTimeCal)
	{
		// First, update the start time calendar to have the same year, month and day
		Calendar tempTimeCal = Calendar.getInstance();
		tempTimeCal.setTimeInMillis(startTime);
		tempTimeCal.set(Calendar.YEAR, currentTimeCal.get(Calendar.YEAR));
		tempTimeCal.set(Calendar.MONTH, currentTimeCal.get(Calendar.MONTH));
		tempTimeCal.set(Calendar.DAY_OF_MONTH, currentTimeCal.get(Calendar.DAY_OF_MONTH));
		// Check if the current time is before the start time - case it is
		// it means that the start hour is still in the future, so the current day is considered as 
		// its own starting day
		return currentTimeCal.before(tempTimeCal);
	}
	
	private static boolean isTimeInFutureOfCurrentMonth(long startTime, Calendar currentTimeCal)
	{
		// First, update the start time calendar to have the same year, month
		Calendar tempTimeCal = Calendar.getInstance();
		tempTimeCal.setTimeInMillis(startTime);
		tempTimeCal.add(Calendar.MONTH, (currentTimeCal.get(Calendar.YEAR) - tempTimeCal.get(Calendar.YEAR)) * 12
				+ currentTimeCal.get(Calendar.MONTH) - tempTimeCal.get(Calendar.MONTH));
		
		// Check if the current time is before the start time - case it is
		// it means that month day is still in the future, so the current month is considered as 
		// its own starting month
		return currentTimeCal.before(tempTimeCal);
	}
	
	private static boolean isTimeInFutureOfCurrentYear(long startTime, Calendar currentTimeCal)
	{
		// First, update the start time calendar to have the same year
		Calendar tempTimeCal = Calendar.getInstance();
		tempTimeCal.setTimeInMillis(startTime);
		tempTimeCal.add(Calendar.YEAR, currentTimeCal.get(Calendar.YEAR) - tempTimeCal.get(Calendar.YEAR));

		
		// Check if the current time is before the start time - case it is
		// it means that year day is still in the future, so the current year is considered as 
		// its own starting year
		return currentTimeCal.before(tempTimeCal);
	}

	
	
	/**
	 * Returns milliseconds to add so elapsed time matches the wall clock. It is +DST savings (e.g.
	 * 3,600,000) when now is in DST and the start is not, the negative value in the reverse case,
	 * otherwise 0.
	 */
	private static int getDSTAdjustment(long currentTime, Calendar startTime)
	{
		Calendar currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(currentTime);
		return getDSTAdjustment(currentTimeCalendar, startTime);
	}
	private static int getDSTAdjustment(Calendar currentTime, Calendar startTime)
	{
		TimeZone timezone = currentTime.getTimeZone();
		int diff = timezone.getDSTSavings();
		// Check for DST
		if (diff != 0)
		{
			if (timezone.inDaylightTime(currentTime.getTime()) && 
					 !timezone.inDaylightTime(startTime.getTime()))
			{
				Logger.verbose(LOG_TAG, LOG_TO_DST);
				return diff;
			}
			else if (!timezone.inDaylightTime(currentTime.getTime()) && 
					 timezone.inDaylightTime(startTime.getTime()))
			{
				Logger.verbose(LOG_TAG, LOG_FROM_DST);
				return -1 * diff;
			}
			
		}
		
		return 0;
	}
	
	/**
	 * Finds the next day of the week after the current day that is set in the
	 * selected days bit mask (bit 0 is Calendar.SUNDAY)
	 * @param startDate day of week returned when no days are selected
	 * @param currentDay the day of week to start searching after
	 * @param selectedDays bit mask of the selected week days
	 * @return the next selected day of week
	 */
	private static int computeNextDay(int startDate, int currentDay, int selectedDays)
	{

		// No days are selected - remain on the same day
		if (selectedDays == 0)
		{
			return startDate;
		}
		
		int dayBit;
		int numberOfLoop = 0;
		do 
		{
			// Cycles 1..7, with 7 wrapping to 1.
			currentDay = (currentDay % 7) + 1;
			// Day d maps to bit d-1: Sunday 1, Saturday 64.
			dayBit = (int) Math.pow(2, currentDay-1);
			numberOfLoop++;
		} while((selectedDays & dayBit) == 0 && numberOfLoop < 7);
		
		return currentDay;
	}
}
