/*
 * Lists the stored users as a four-column grid of avatar tiles and opens the detail statistics
 * screen for the tapped one. The user array is copied into a slot array whose length is a whole
 * number of rows, and slots left null become invisible tiles. A tap hands the User over through
 * UserStatisticsActivity.user before starting that activity.
 */
package com.ixredex.game.backgammon;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

public class UserStatisticsOverviewActivity extends Activity 
{
	private GridView gridView;
	private User users[];
	private int rows;
	private int cols;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_statistics_overview);
		setActionbar(R.string.Statistics);
		
		users = User.list(true);
		
		Log.d("STATS", users.length + "");
		
		cols = 4;
		// Rows are 1 plus ceil((n - 4) / 4) when n is at least 4, else 1. With six users, (6 - 4)
		// / 4 is 0 and the remainder 2 adds 1, giving 2 rows and 8 slots: users 0 and 1 go to
		// slots 0 and 1, users 2 to 5 go to slots 4 to 7, and slots 2 and 3 stay null.
		rows = 1 + ((users.length - cols) >= 0 ? ((users.length - cols) / cols) + ((users.length - cols) % cols == 0 ? 0 : 1) : 0);
		
		// the last cols users always fill the last row, the gap before it stays empty
		final Object objects[] = new Object[rows * cols];
		for(int i = 0; i < users.length - cols; ++i)
			objects[i] = users[i];
		
		for(int i = 0; i < cols; ++i)
			objects[objects.length - cols + i] = users[users.length - cols + i];
	
		gridView = (GridView)findViewById(R.id.gridview);
		gridView.setNumColumns(cols);
		
		final ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, 0, objects)
		{
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) 
			{
				if(convertView == null)
				{
					convertView = getLayoutInflater().inflate(R.layout.user_statistics_user, null, false);
					convertView.setOnTouchListener(UserStatisticsOverviewActivity.this);
				}
				
				final Object user = getItem(position);
				
				if(user != null)
				{
					// A recycled tile may have been hidden for a null slot, so visibility and the
					// click listener are reset on every bind.
					convertView.setVisibility(View.VISIBLE);
					convertView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							if(user instanceof User)
							{
								UserStatisticsActivity.user = (User) user;
								startActivity(new Intent(UserStatisticsOverviewActivity.this, UserStatisticsActivity.class));
							}
						}
					});
					
					final String name = user.toString();
					((TextView)convertView.findViewById(R.id.name)).setText(name);
					
					final ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
					imageView.setImageResource(((User) user).getAvatar());
					
					if(!((User) user).isHuman())
					{
						// Only computer players get the shortened label, which overwrites the full
						// name set above.
						final String shortName = name.replace("Computadora", "Comp.");
						((TextView)convertView.findViewById(R.id.name)).setText(shortName);
					}
					
					((ImageView)convertView.findViewById(R.id.bg)).setImageResource(R.drawable.button_statistics_bg);
				}else
				{
					// INVISIBLE rather than GONE keeps the empty cell's space, so the last row
					// stays aligned.
					convertView.setVisibility(View.INVISIBLE);
				}
				
				return convertView;
			}
		};
		
		gridView.setAdapter(adapter);
	}

}
