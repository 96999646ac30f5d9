/*
 * Full-screen pause menu with continue, forfeit and menu buttons. Each set...Target method stores
 * the given listener in its button's tag and routes the click through onClick. onClick calls that
 * listener and then closes the popup, except for the menu button, which leaves it open. Any touch
 * that reaches the node itself also closes it.
 */
package com.ixredex.game.backgammon.exjni;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixredex.game.backgammon.MatchActivity;
import com.ixredex.game.backgammon.R;

class BGIngameMenuPopup extends Node implements View.OnClickListener
{
	private View continueButton, forfeitButton, menuButton;
	private DialogInterface.OnDismissListener dismissTarget;
	
	public BGIngameMenuPopup(Context context, boolean forfeitEnabled)
	{
		super(context);
		setContentSize(MatchActivity.width, MatchActivity.height);
		
		LayoutInflater.from(context).inflate(R.layout.game_pause_dialog_old, this, true);
		
		continueButton = findViewById(R.id.continue_play_button);
		forfeitButton = findViewById(R.id.forfeit_button);
		menuButton = findViewById(R.id.menu_button);
		// When forfeit is off, the button is dimmed to half opacity and disabled, so it takes no
		// clicks.
		if (!forfeitEnabled)
		{
			forfeitButton.setAlpha(0.5f);
			forfeitButton.setEnabled(false);
		}
		
		setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				dismiss();
				
				return true;
			}
		});
	}
	
	public void setForfeitTarget(View.OnClickListener target)
	{
		forfeitButton.setTag(target);
		forfeitButton.setOnClickListener(this);
	}
	
	public void setContinueTarget(View.OnClickListener target)
	{
		continueButton.setTag(target);
		continueButton.setOnClickListener(this);
	}
	
	public void setMenuTarget(View.OnClickListener target)
	{
		menuButton.setTag(target);
		menuButton.setOnClickListener(this);
	}
	
	public void setDismissTarget(DialogInterface.OnDismissListener dismissTarget)
	{
		this.dismissTarget = dismissTarget;
	}

	@Override
	public void onClick(View v)
	{
		Object tag = v.getTag();
		if (tag instanceof View.OnClickListener)
			((View.OnClickListener)tag).onClick(v);
		if (v != menuButton)
			dismiss();
	}
	
	/**
	 * Does nothing unless the popup is still attached, so repeated calls notify the dismiss
	 * listener once; the listener receives null for its dialog.
	 */
	private void dismiss()
	{
		if (getParent() instanceof ViewGroup)
		{
			((ViewGroup)getParent()).removeView(this);
			if (dismissTarget != null)
				dismissTarget.onDismiss(null);
		}
	}
	
}
