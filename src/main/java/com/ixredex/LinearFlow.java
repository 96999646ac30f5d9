/*
 * Runs numbered steps that a subclass implements in takeStep. A single loop in skipTo moves
 * between steps, so a step can choose the next one from inside its own call without nesting.
 * Moving forward calls stepCompleted for the step left and clears the passed data; moving back
 * does neither. Step -1 means not started or finished.
 */
package com.ixredex;

public abstract class LinearFlow<T>
{
	
	private T data;
	private int currentStep = -1;
	private int nextStep;
	private boolean lock;
	private boolean seekBackwards;

	
	public final void pass(T data)
	{
		if (lock)
		{
			throw new IllegalStateException("Passing forbidden while going to another step");
		}
		this.data = data;
	}

	protected final T data()
	{
		return data;
	}
	
	public final int step()
	{
		return currentStep;
	}
	
	public final void first()
	{
		skipTo(0);
	}
	
	public final void next()
	{
		skipTo(currentStep+1);
	}
	
	public final void back()
	{
		skipTo(currentStep-1,true);
	}
	
	/**
	 * Continues in the last direction moved.
	 */
	protected final void nothing()
	{
		if (seekBackwards)
		{
			back();
		}
		else
		{
			next();
		}
	}
	
	protected final void done()
	{
		skipTo(-1);
	}
	
	protected final void skipTo(int step)
	{
		skipTo(step,false);
	}

	private void skipTo(int step, boolean seekBackwards)
	{
		this.seekBackwards = seekBackwards;
		// Any negative step is clamped to -1, which ends the flow; -2 is the loop's marker for no
		// next step chosen.
		nextStep = Math.max(step,-1);
		// calls made from inside takeStep only record the next step; the outer call runs the loop
		if (!lock)
		{
			lock = true;
			try
			{
				do
				{
					if (currentStep>=0 && !this.seekBackwards)
					{
						stepCompleted(currentStep);
						data = null;
					}
					currentStep = nextStep;
					nextStep = -2;
					if (currentStep>=0) takeStep(currentStep);
				}
				while (nextStep>=-1);
			}
			finally
			{
				lock = false;
			}
		}
	}
	
	protected void stepCompleted(int step)
	{
		
	}

	protected abstract void takeStep(int step);
	
}
