package com.ixredex;

/**
 * Handles the {@link Stopwatch} ticks and alarms. The text that contains the
 * formatted timing is a buffer that the {@link Stopwatch} reuses and changes
 * on every tick, so it <em>should not</em> be kept or modified. If the text
 * needs to be kept for processing outside of the method, you must create a
 * copy:
 * 
 * <pre>
 * private CharSequence savedText;
 * 
 * public void tick(Stopwatch source, CharSequence text)
 * {
 * savedText = text.toString();
 * }
 * </pre>
 */
public interface StopwatchListener
{

	/**
	 * Called by the {@link Stopwatch} when it's ticking.
	 * 
	 * @param time
	 *            a textual reflecting of the time, formatted
	 */
	public void tick(Stopwatch source, CharSequence time);

	/**
	 * Called by the {@link Stopwatch} when the alarm time has been reached.
	 */
	public void alarm(Stopwatch source);
}
