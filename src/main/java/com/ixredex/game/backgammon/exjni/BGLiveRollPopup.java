/*
 * Full-screen picker for entering a dice roll by hand. It has two rows of six face buttons, found
 * by the ids die_1_N and die_2_N, and each tap checks one face in its row and stores it as that
 * die's choice. Both choices start at 1. Once setOkTarget gives the OK button a listener, pressing
 * it reports the two choices and removes the popup.
 */
package com.ixredex.game.backgammon.exjni;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixredex.game.backgammon.MatchActivity;
import com.ixredex.game.backgammon.R;
import com.ixredex.game.backgammon.widget.DieCheckableButton;

import java.util.Iterator;
import java.util.Vector;

class BGLiveRollPopup extends Node implements View.OnClickListener
{
	private DieCheckableButton[] buttons1, buttons2;
	private int die1Choice, die2Choice;
	private Button okButton;
	
	public BGLiveRollPopup(Context context)
	{
		super(context);
		
		buttons1 = new DieCheckableButton[6];
		buttons2 = new DieCheckableButton[6];
		
		setContentSize(MatchActivity.width, MatchActivity.height);
		
		LayoutInflater.from(getContext()).inflate(R.layout.game_live_roll_dialog, this, true);
		okButton = (Button)findViewById(R.id.ok_button);
		for (int i = 1; i <= 6; i++)
		{
			int dieId = getResources().getIdentifier("die_1_" + i, "id", getContext().getPackageName());
			if (dieId > 0)
			{
				buttons1[i - 1] = (DieCheckableButton)findViewById(dieId);
				buttons1[i - 1].setCount(i);
				// A final copy of the loop counter lets each listener keep its own face.
				final int face = i;
				buttons1[i - 1].setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						check(buttons1, face);
						die1Choice = face;
					}
				});
			}
			
			dieId = getResources().getIdentifier("die_2_" + i, "id", getContext().getPackageName());
			if (dieId > 0)
			{
				buttons2[i - 1] = (DieCheckableButton)findViewById(dieId);
				buttons2[i - 1].setCount(i);
				final int face = i;
				buttons2[i - 1].setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						check(buttons2, face);
						die2Choice = face;
					}
				});
			}
		}
		
		check(buttons1, 1);
		die1Choice = 1;
		check(buttons2, 1);
		die2Choice = 1;
	}
	
	/**
	 * Checks only the button whose face equals roll; with roll 4, index 3 is checked and the other
	 * five are cleared. Each of the six slots must hold a button here.
	 */
	private void check(DieCheckableButton[] buttons, int roll)
	{
		for (int i = 0; i < 6; i++)
			buttons[i].setChecked(i + 1 == roll);
	}
	
	@Override
	public void onClick(View v)
	{
		Object tag = v.getTag();
		// The popup removes itself from its parent only when a listener was set, and only after
		// that listener has the roll.
		if (tag instanceof OnLiveRollListener)
		{
			((OnLiveRollListener)tag).onLiveRoll(die1Choice, die2Choice);
			((ViewGroup)getParent()).removeView(this);
		}
	}
	
	protected void glowsOff(Vector<BGDie> dice)
	{	
		for (Iterator<BGDie> i = dice.iterator(); i.hasNext();)
		{
			BGDie die = i.next();
			die.glowOff();
			die.fadeIn();
		}
	}
	
	public void setOkTarget(OnLiveRollListener target)
	{
		okButton.setTag(target);
		okButton.setOnClickListener(this);
	}
	
	public interface OnLiveRollListener
	{
		public void onLiveRoll(int die1, int die2);
	}
}
