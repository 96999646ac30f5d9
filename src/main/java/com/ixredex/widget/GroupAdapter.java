package com.ixredex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A ListAdapter which provides multiple headers (one header per group of items).
 * 
 * Use it as follows:
 * 
 * <ol>
 * <li>Implement {@link Grouper} in the way that you can determine a group header by an item.
 * <li>Create an instance of this adapter passing the context, the layout resource ID for a group
 * header and the layout resource ID for an item to {@link #GroupAdapter(Context, int, int)}, or use
 * one of the constructors which immediately also add some items.  
 * </ol>
 * 
 * @param H the value type of the group header
 * @param I the value type of an item
 * 
 * @see Grouper
 */
public class GroupAdapter<H, I> extends BaseAdapter {
	
	/**
	 * Positions are flattened: each group contributes its header, then its items, in group order.
	 */
	private final transient LayoutInflater layoutInflater;
	
	/** The list of groups. */
	private List<GroupAdapter<H,I>.Group> groups = new ArrayList<GroupAdapter<H,I>.Group>();
	
	/** Determines the group header of an item. */
	private Grouper<H,I> grouper = null;
	
	/** The resource ID for a group header by {link #layoutInflater}.  */
	private final int headerResource;
	
	/** The resource ID for the TextView within the layout by {@link #headerResource}.  */
	private final int headerTextViewResourceId;

	/** The resource ID for an item by {link #layoutInflater}.  */
	private final int itemResource;
	
	/** The resource ID for the TextView within the layout by {@link #itemResource}.  */
	private final int itemTextViewResourceId;
	
	/** A thread local to cache a QueryResult per calling thread. */
	private transient ThreadLocal<QueryResult> queryResultThreadLocal = new ThreadLocal<QueryResult>() {
		@Override
		protected QueryResult initialValue() {
			return new QueryResult();
		}
	};

	/**
	 * Constructor. 
	 * This constructor leaves {@link #grouper} uninitialized. Use one of the other constructors
	 * which take a grouper, if items are added without a header.
	 * The root views of both layouts must be TextViews.
	 * 
	 * Use this constructor does not add any items to the created adapter.
	 * 
	 * @param context The current context.
	 * @param headerResource The resource ID for a group header.
	 * @param itemResource The resource ID for an item.
	 */
	public GroupAdapter(Context context, int headerResource, int itemResource) {
		// 0 for both TextView ids means the root of each layout is the TextView.
		this(context, headerResource, 0, itemResource, 0);
	}
	
	/**
	 * Constructor. 
	 * Use this constructor does not add any items to the created adapter.
	 * 
	 * @param context The current context.
	 * @param headerResource The resource ID for a group header.
	 * @param itemResource The resource ID for an item.
	 * @param grouper Determines the group header of an item.
	 */
	public GroupAdapter(Context context, int headerResource, int itemResource, Grouper<H,I> grouper) {
		this(context, headerResource, 0, itemResource, 0, grouper);
	}
	
	/**
	 * Constructor. 
	 * Use this constructor, if the TextView is the root of the layout.
	 * 
	 * @param context The current context.
	 * @param headerResource The resource ID for a group header.
	 * @param itemResource The resource ID for an item.
	 * @param grouper Determines the group header of an item.
	 * @param items The items to add.
	 */
	public GroupAdapter(Context context, int headerResource, int itemResource, Grouper<H,I> grouper, List<I> items) {
		this(context, headerResource, 0, itemResource, 0, grouper, items);
	}
	
	/**
	 * Constructor. 
	 * Use this constructor, if the TextView is the root of the layout.
	 * 
	 * @param context The current context.
	 * @param headerResource The resource ID for a group header.
	 * @param itemResource The resource ID for an item.
	 * @param grouper Determines the group header of an item.
	 * @param items The items to add.
	 */
	public GroupAdapter(Context context, int headerResource, int itemResource, Grouper<H,I> grouper, I... items) {
		this(context, headerResource, 0, itemResource, 0, grouper, items);
	}
	
	/**
	 * Constructor. 
	 * This constructor leaves {@link #grouper} uninitialized. Use one of the other constructors
	 * which take a grouper, if items are added without a header.
	 * 
	 * Use this constructor does not add any items to the created adapter.
	 * 
	 * @param context The current context.
	 * @param headerResource The resource ID for a group header.
	 * @param headerTextViewResourceId The id of the {@link TextView} within the layout resource. Pass 0 if the root of the layout specified by headerResource is the TextView. 
	 * @param itemResource The resource ID for an item.
	 * @param itemTextViewResourceId id of the {@link TextView} within the layout resource. Pass 0 if the root of the layout specified by itemResource is the TextView.
	 */
	public GroupAdapter(Context context, int headerResource, int headerTextViewResourceId, int itemResource, int itemTextViewResourceId) {
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This constructing thread gets a QueryResult now; any other thread gets its own on its
		// first query.
		queryResultThreadLocal.set(new QueryResult());
		this.headerResource = headerResource;
		this.headerTextViewResourceId = headerTextViewResourceId;
		this.itemResource = itemResource;
		this.itemTextViewResourceId = itemTextViewResourceId;
	}
	
	/**
	 * Constructor. 
	 * Use this constructor does not add any items to the created adapter.
	 * 
	 * @param context The current context.
	 * @param headerResource The resource ID for a group header.
	 * @param headerTextViewResourceId The id of the {@link TextView} within the layout resource. Pass 0 if the root of the layout specified by headerResource is the TextView. 
	 * @param itemResource The resource ID for an item.
	 * @param itemTextViewResourceId id of the {@link TextView} within the layout resource. Pass 0 if the root of the layout specified by itemResource is the TextView.
	 * @param grouper Determines the group header of an item.
	 */
	public GroupAdapter(Context context, int headerResource, int headerTextViewResourceId, int itemResource, int itemTextViewResourceId, Grouper<H,I> grouper) {
		this(context, headerResource, headerTextViewResourceId, itemResource, itemTextViewResourceId);
		this.grouper = grouper;
	}
	
	/**
	 * Constructor. 
	 * 
	 * @param context The current context.
	 * @param headerResource The resource ID for a group header.
	 * @param headerTextViewResourceId The id of the {@link TextView} within the layout resource. Pass 0 if the root of the layout specified by headerResource is the TextView.
	 * @param itemResource The resource ID for an item.
	 * @param itemTextViewResourceId id of the {@link TextView} within the layout resource. Pass 0 if the root of the layout specified by itemResource is the TextView.
	 * @param grouper Determines the group header of an item.
	 * @param items The items to add.
	 */
	public GroupAdapter(Context context, int headerResource, int headerTextViewResourceId, int itemResource, int itemTextViewResourceId, Grouper<H,I> grouper, List<I> items) {
		this(context, headerResource, headerTextViewResourceId, itemResource, itemTextViewResourceId, grouper);
		addAll(items);
	}
	
	/**
	 * Constructor. 
	 * 
	 * @param context The current context.
	 * @param headerResource The resource ID for a group header.
	 * @param headerTextViewResourceId The id of the {@link TextView} within the layout resource. Pass 0 if the root of the layout specified by headerResource is the TextView. 
	 * @param itemResource The resource ID for an item.
	 * @param itemTextViewResourceId id of the {@link TextView} within the layout resource. Pass 0 if the root of the layout specified by itemResource is the TextView. 
	 * @param grouper Determines the group header of an item.
	 * @param items The items to add.
	 */
	public GroupAdapter(Context context, int headerResource, int headerTextViewResourceId, int itemResource, int itemTextViewResourceId, Grouper<H,I> grouper, I... items) {
		this(context, headerResource, headerTextViewResourceId, itemResource, itemTextViewResourceId, grouper);
		addAll(items);
	}

	/**
	 * Removes all headers and items.
	 * Notifies a change only if there was something to remove.
	 */
	public void clear() {
		if(!groups.isEmpty()) {
			groups.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Removes every header or item which equals the given object.
	 * If a header matches, its whole group is removed. Groups which are left
	 * without items are removed as well.
	 * 
	 * @param toBeRemoved The object to be removed.
	 */
	public void remove(Object toBeRemoved) {
		boolean modified = false;
		// Walks backwards so removing by index never shifts an entry not yet visited.
		for(int i = groups.size()-1; i>=0; i--) {
			Group group = groups.get(i);
			if(group.header.equals(toBeRemoved)) {
				groups.remove(i);
				modified = true;
			} else {
				List<I> items = group.items;
				for(int j = items.size()-1; j>=0; j--) {
					if(items.get(j).equals(toBeRemoved)) {
						items.remove(j);
						modified = true;
					}
				}
				// A group is never kept without items, since its header alone would show as an
				// empty section.
				if(items.isEmpty()) {
					groups.remove(i);
				}
			}
		}
		if(modified) {
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Adds the items.
	 * This does the grouping by calling {@link #add(Object)} for each item in the list.
	 * 
	 * @param items The list of items.
	 */
	public void addAll(@SuppressWarnings("unchecked") I... items) {
		for(I item : items) {
			add(item);
		}
	}
	
	/**
	 * Adds the items.
	 * This does the grouping by calling {@link #add(Object)} for each item in the collection.
	 * 
	 * @param items The collection of items.
	 */
	public void addAll(Collection<? extends I> items) {
		for(I item : items) {
			add(item);
		}
	}
	
	/**
	 * Adds the items.
	 * Uses {@link #add(Object, Object)} to add the items one after another.
	 * 
	 * @param header The header for this group of items.
	 * @param items The list of items. 
	 */
	public void addAll(H header, @SuppressWarnings("unchecked") I... items) {
		for(I item : items) {
			add(header, item);
		}
	}
	
	/**
	 * Adds the items.
	 * Uses {@link #add(Object, Object)} to add the items one after another.
	 * 
	 * @param header The header for this group of items.
	 * @param items The collection of items. 
	 */
	public void addAll(H header, Collection<? extends I> items) {
		for(I item : items) {
			add(header, item);
		}
	}
	
	/**
	 * Adds an item.
	 * Calls {@link #add(Object, Object)} by using {@link #grouper} to retrieve the header for
	 * the new item.
	 * 
	 * @param item The new item.
	 */
	public void add(I item) {
		// Needs a grouper; the constructors without one leave it null.
		add(grouper.groupItem(item), item);
	}
	
	/**
	 * Adds an item to the group of items with an equal header.
	 * Checks the list of groups and adds the new item to the corresponding existing group. Creates
	 * a new group, if no group has the same header. Finally notifies a change.
	 * 
	 * @param header The header for the new item. Is used only, if a new group must be created.
	 * @param item The item to add.
	 */
	public void add(H header, I item) {
		List<I> items;
		// The labelled block lets a found group skip the creation below. Headers are matched with
		// equals. New groups are appended, so groups keep the order their headers first appeared.
		groupCheck: {
			for(int i=0; i<groups.size(); i++) {
				Group group = groups.get(i);
				if(group.header.equals(header)) {
					items = group.items;
					break groupCheck;
				}
			}
			items = new ArrayList<I>();
			Group g = new Group();
			g.header = header;
			g.items = items;
			groups.add(g);
		}
		items.add(item);
		// Notifies once per item, so addAll with n items notifies n times.
		notifyDataSetChanged();
	}

	/**
	 * Sorts all headers (using groupHeaderComparator) and items (using itemComparator).
	 * 
	 * @param groupHeaderComparator Compares two headers queried by a {@link Grouper}. Pass null to leave 
	 * 	the current header order unchanged.
	 * @param itemComparator Compares two items.  Pass null to leave the current item order within a group unchanged.
	 */
	public void sort(final Comparator<? super H> groupHeaderComparator, final Comparator<? super I> itemComparator) {
		// Nothing to reorder, so no change is notified.
		if(groupHeaderComparator == null && itemComparator == null) {
			return;
		}
		if(!groups.isEmpty()) {
			if(groupHeaderComparator != null) {
				Collections.sort(groups, new Comparator<GroupAdapter<H,I>.Group>() {
					@Override
					public int compare(Group lhs, Group rhs) {
						return groupHeaderComparator.compare(lhs.header, rhs.header);
					}
				});
			}
			if(itemComparator != null) {
				// Items are sorted only within their own group, so each header still precedes its
				// items.
				for(int i=groups.size()-1; i>=0; i--) {
					List<I> items = groups.get(i).items;
					Collections.sort(items, itemComparator);
				}
			}
			notifyDataSetChanged();
		}
	}
	
	/*** A single header or item queried from this adapter. */
	private class QueryResult {
		
		/** The header or item. */
		public Object viewed;
		
		/**
		 * The item, if viewed is the an item and not a header!
		 * 
		 * The following postcondition must be true for every query:
		 * viewed instanceof H == exposed == null
		 */
		public I exposed;
		
		/** {@code true} if enabled. Only items in {@link #exposed} are toggled, otw. always false. */ 
		public boolean enabled;
		
		/** The resource of the layout {@link #viewed} object. */
		public int resource;
		
		/** The id of the {@link TextView} for {@link #viewed}. */
		public int textViewResourceId;
		
	}
	
	/**
	 * Instances of this class hold a group header and the items which belongs to
	 * the group header. 
	 */
	private class Group {
		
		/** The group header. */
		public H header;
		
		/** The items. */
		public List<I> items = new ArrayList<I>();
	}
	
	/**
	 * Finds the header or item  for the given position within the list of groupHeaders/items.
	 * 
	 * @param position The global position.
	 * @return The cached result of the calling thread, filled for the header or item at the position.
	 * @throws ArrayIndexOutOfBoundsException if the position is negative or beyond the last item.
	 */
	private QueryResult query(final int position) {
		// Example: group A with 2 items, then B with 1. Positions are 0 A, 1-2 A's items, 3 B, 4
		// B's item. For 4: in A, 4 becomes 3, then 3 - 2 = 1 carries into B; 1 is not a header, it
		// drops to 0, and 0 - 1 < 0 selects B's item 0.
		if(position >= 0) {
			int relativePosition = position;
			// The same object is refilled on every query from this thread, so a caller must read
			// it before querying again.
			QueryResult result = queryResultThreadLocal.get();
			for(int i = 0; i<groups.size(); i++) {
				Group group = groups.get(i);
				if(relativePosition == 0) {
					result.viewed = group.header;
					result.exposed = null; // must be!!!
					result.enabled = false;
					result.resource = headerResource;
					result.textViewResourceId = headerTextViewResourceId;
					return result;
				}
				relativePosition--;
				List<I> children = group.items;
				int interHeader = relativePosition - children.size();
				if(interHeader < 0) {
					result.exposed = children.get(relativePosition);
					result.viewed = result.exposed;
					// BaseAdapter's default returns true, so every item is enabled and every
					// header disabled.
					result.enabled = super.isEnabled(relativePosition);
					result.resource = itemResource;
					result.textViewResourceId = itemTextViewResourceId;
					return result;
				} else {
					relativePosition = interHeader;
				}
			}
		}
		throw new ArrayIndexOutOfBoundsException(position);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Headers are disabled, so not all positions are enabled.
		return false;
	}
	
	@Override
	public int getCount() {
		// One position per group for its header, plus one per item.
		int count = groups.size();
		for(int i = groups.size()-1; i>=0; i--) {
			count += groups.get(i).items.size();
		}
		return count;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return query(position).enabled;
	}

	/**
	 * Determines the item within this adapter. Headers and items are queried from one group by
	 * calling {@link #query(int)}.
	 * 
	 * @param position The global position of the item within this adapter.
	 * @return The item at the position, or null if the position belongs to a header.
	 * 
	 * @see #query(int)
	 * @see Grouper
	 */
	@Override
	public I getItem(final int position) {
		return query(position).exposed;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids move whenever headers or items are added, removed or
		// sorted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup group) {
		QueryResult result = query(position);
		// A new row is inflated on every call; convertView is not used.
		View row = layoutInflater.inflate(result.resource, group, false);
		// With id 0 the inflated root itself must be a TextView, or the cast fails.
		TextView textView = (result.textViewResourceId != 0)
			? (TextView)row.findViewById(result.textViewResourceId)
			: (TextView)row;
		textView.setText(getText(result.viewed));
		return row;
	}
	
	/**
	 * Gets a valid text for the given object. Uses {@link String#valueOf(Object)} if {@code value}
	 * is not an instance of {@link CharSequence}.
	 * 
	 * @param value The value to convert.
	 * @return A valid text for the given object. 
	 */
	static CharSequence getText(final Object value) {
		// A null value becomes the text "null".
		return value instanceof CharSequence
			? (CharSequence)value  
			: String.valueOf(value);
	}
	
}
