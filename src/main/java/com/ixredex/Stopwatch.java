package com.ixredex;

import android.os.SystemClock;

/**
 * A {@code Stopwatch} keeps track of the time passed in milliseconds and
 * reports it, formatted, to a {@link StopwatchListener}.
 * <p>
 * {@code Stopwatch} can be paused, reset, and resumed. An alarm can be set;
 * while it is set, the remaining time until the alarm is displayed.
 */
public class Stopwatch
{

	/**
	 * The seconds are shown without any padding, e.g., "9" and "42".
	 */
	public static final int FORMAT_SECONDS = 0;

	/**
	 * Each unit of time will show up as long a necessary, and time will be
	 * displayed in the largest unit necessary. The seconds will be
	 * zero-padded, e.g., "9", "2:40"
	 */
	public static final int FORMAT_S = 1;

	/**
	 * Minutes and seconds are always shown, even if the largest unit of time
	 * is bigger. E.g., "1:08", "24:30".
	 */
	public static final int FORMAT_M_SS = 2;

	/**
	 * All time units are always shown. E.g., "0:00:30", "1:30:38".
	 */
	public static final int FORMAT_H_MM_SS = 3;

	/**
	 * The format to be used
	 */
	private int format;

	/**
	 * Display tenths of seconds or not
	 */
	private boolean displayTenths;
	
	/**
	 * A flag to mark if the alarm was triggered
	 */
	private boolean triggered;

	/**
	 * Alarm time
	 */
	private long alarm;

	/**
	 * Tells if the alarm is set or not
	 */
	private boolean alarmSet;

	/**
	 * The moment this clock was resumed
	 */
	private long resumedAt;

	/**
	 * The time this clock was running for
	 */
	private long runningFor;

	/**
	 * The listener for this timer
	 */
	private StopwatchListener listener;

	/**
	 * A reusable string buffer
	 */
	private StringBuffer buffer;

	/**
	 * The runnable that will update the display
	 */
	private Runnable tick = new Runnable()
	{

		// Reposts itself with the delay until the display next changes. Past the alarm it goes
		// on at the display interval, so a reset or a new alarm is shown and fires.
		public void run()
		{
			final long delay = refresh();
			if (delay > 0)
			{
				Utils.MAIN_HANDLER.postDelayed(this, delay);
			}
		}
	};

	/**
	 * Creates a {@code Stopwatch} that has been initialized to 0
	 */
	public Stopwatch()
	{
		this(0l);
	}

	/**
	 * Creates a {@code Stopwatch} that has been initialized to a certain start
	 * time. All units of time are in milliseconds.
	 */
	public Stopwatch(final long startAt)
	{
		// initialization
		runningFor = 0l;
		resumedAt = 0l;
		alarmSet = false;
		format = FORMAT_M_SS;
		displayTenths = false;
		listener = null;
		buffer = new StringBuffer(9);
		set(startAt);
	}

	/**
	 * Reset the time to 0 without updating the alarm. Time keeps running.
	 */
	public void reset()
	{
		set(0l);
	}
	
	/**
	 * Set the timer
	 */
	public void set(final long time)
	{
		runningFor = time;
		if (alarmSet)
		{
			// Setting a time before the alarm re-arms it. triggerAlarm uses set(alarm) so the next
			// refresh fires it.
			if (time<alarm)
			{
				triggered = false;
			}
		}
		// A resumedAt of 0 means paused. While running, timing restarts from now so the old run is
		// not added to the new time.
		if (resumedAt != 0)
		{
			// restart the timer, don't update changes made in the
			// middle of the timing
			resumedAt = SystemClock.uptimeMillis();
		}
		refresh();
	}
	
	/**
	 * Add a millisecond-based time penalty to the timer. Negative penalties
	 * are rejected.
	 * 
	 * @param penalty
	 *            the penalty to add in milliseconds
	 */
	public void penalty(final long penalty)
	{
		if (penalty < 0)
		{
			throw new IllegalArgumentException("Penalty is negative");
		}
		runningFor += penalty;
		refresh();
	}

	/**
	 * Turn off the alarm.
	 */
	public void clearAlarm()
	{
		alarmSet = false;
	}

	/**
	 * Turns on the alarm to go off when the timer reaches the given time
	 */
	public void setAlarm(final long alarmTime)
	{
		if (alarmTime < 0)
		{
			throw new IllegalArgumentException("Alarm is negative");
		}
		alarm = alarmTime;
		alarmSet = true;
		triggered = false;
		refresh();
	}

	/**
	 * Manually triggers the alarm, if it is still being waited for
	 */
	public void triggerAlarm()
	{
		if (alarmSet && !triggered)
		{
			set(alarm);
		}
	}

	/**
	 * Determine if the alarm is set
	 * 
	 * @return the alarm time, or -1 if the alarm is <i>not</i> set
	 */
	public long getAlarm()
	{
		return alarmSet ? alarm : -1;
	}

	/**
	 * Pauses the timer
	 */
	public void pause()
	{
		if (resumedAt != 0)
		{
			// Folds the current run into runningFor; 0 then marks the paused state.
			runningFor += SystemClock.uptimeMillis() - resumedAt;
			resumedAt = 0;
			Utils.MAIN_HANDLER.removeCallbacks(tick);
		}
	}

	/**
	 * Resumes the timer
	 */
	public void resume()
	{
		if (resumedAt == 0l)
		{
			resumedAt = SystemClock.uptimeMillis();
			// Runs once right away to show the current time and start the repost chain.
			tick.run();
		}
	}

	/**
	 * Tells if the stopwatch is stopped or not
	 */
	public boolean paused()
	{
		return resumedAt==0l;
	}
	
	/**
	 * Query the timer to see the duration
	 */
	public long get()
	{
		return resumedAt != 0 ? runningFor
				+ SystemClock.uptimeMillis()
				- resumedAt : runningFor;
	}

	/**
	 * Set the timer listener that keeps track of the changes
	 */
	public void setStopwatchListener(final StopwatchListener listener)
	{
		this.listener = listener;
		refresh();
	}

	/**
	 * Set or changes the format of the timer
	 */
	public void setFormat(int format)
	{
		this.format = format;
	}

	/**
	 * Turn on or off displaying of tenths of seconds
	 */
	public void displayTenths(boolean on)
	{
		displayTenths = on;
	}

	@Override
	public String toString()
	{
		return buffer.toString();
	}

	private long refresh()
	{
		final long intervalSize = displayTenths ? 100 : 1000;
		final long elapsed = get();
		boolean alarm = false;
		// Example with the alarm at 5000 ms, 3200 ms elapsed and whole seconds: 1800 ms remain, so
		// showTime is 2799 and "0:02" shows. The next refresh comes in 800 ms, when 1000 ms remain
		// and "0:01" shows.
		long showTime;
		if (alarmSet)
		{
			if (elapsed >= this.alarm)
			{
				// The alarm fires only on the first refresh past the alarm time; later refreshes
				// just show 0.
				alarm = !triggered;
                triggered = true;
                showTime = 0;
			}
			else
			{
				// remaining time, rounded up to the display interval
				showTime = intervalSize - 1 + (this.alarm - elapsed);
			}
		}
		else
		{
			showTime = elapsed;
		}
		//now see how the time should be displayed
		long seconds = showTime / 1000;
		//shortcut if format is only seconds displayed
		buffer.delete(0, buffer.length());
		// FORMAT_SECONDS shows total seconds, so 125000 ms is "125".
		if (format != FORMAT_SECONDS)
		{
			seconds %= 60;
			if (format!=FORMAT_S || showTime>=60000)
			{
				// Example: 3725000 ms in FORMAT_S gives 1 hour, 2 minutes and 5 seconds, shown as
				// "1:02:05".
				long minutes = (showTime % 3600000) / 60000;
				if (format==FORMAT_H_MM_SS || showTime>=3600000)
				{
					long hours = showTime / 3600000;
					buffer.append(hours);
					buffer.append(':');
					if (minutes < 10)
					{
						buffer.append('0');
					}
				}
				buffer.append(minutes);
				buffer.append(':');
				if (seconds < 10)
				{
					buffer.append('0');
				}
			}
		}
		buffer.append(seconds);
		// display the fractions
		if (displayTenths)
		{
			buffer.append('.');
			long fractions = showTime % 1000 / 100;
			buffer.append(fractions);
		}
		// make the update
		if (listener != null)
		{
			listener.tick(this, buffer);
			if (alarm)
			{
				listener.alarm(this);
			}
		}
		// Without an alarm, the delay runs to the next interval boundary: 2300 ms elapsed with
		// whole seconds gives 700. Once the alarm has triggered, it returns the interval.
		return !alarmSet ? intervalSize - showTime % intervalSize
				: !triggered ? showTime % intervalSize + 1 : intervalSize;
	}

}
