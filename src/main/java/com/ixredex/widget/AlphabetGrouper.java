/*
 * Groups an item under the upper-case first character of its text from GroupAdapter.getText().
 */
package com.ixredex.widget;

public class AlphabetGrouper<T> implements Grouper<Character, T> {
	@Override
	public Character groupItem(T item) {
		return Character.toUpperCase(GroupAdapter.getText(item).charAt(0));
	}
}
