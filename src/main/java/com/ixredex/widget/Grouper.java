package com.ixredex.widget;

/**
 * Maps an item to its header; items with equal headers share one group.
 */
public interface Grouper<H, I> {
	
	/**
	 * Gets the group header for a given item.
	 * 
	 * @param value The value of an item.
	 * @return The group header for the given item.  
	 */
	public H groupItem(I value);
	
}
