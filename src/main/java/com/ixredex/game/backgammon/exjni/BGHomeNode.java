/*
 * Shows a player's home area. Each token added there fades out after a delay and is replaced by a
 * flat tile stacked from the bottom. Removing a token restores its opacity and drops the top tile.
 * m_homeSprites grows and shrinks together with m_occupants, one tile per occupant.
 */
package com.ixredex.game.backgammon.exjni;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.ixredex.game.backgammon.App;
import com.ixredex.game.backgammon.R;

import java.util.Iterator;
import java.util.Vector;

class BGHomeNode extends BGPointNode
{
	private Vector<Sprite> m_homeSprites;
	private BGPlayer m_owner;
	private int homeWidth;
	
	public BGHomeNode(Context context, BGPlayer owner)
	{
		super(context);
		m_homeSprites = new Vector<Sprite>();
		m_owner = owner;
		homeWidth = Math.round(getResources().getDimensionPixelSize(R.dimen.game_home_width) / getResources().getDisplayMetrics().density);

		m_pHighlightSprite = new Sprite(getContext(), "homeHi.png");
		int w = Math.round(getResources().getDimensionPixelSize(R.dimen.game_home_width) / getResources().getDisplayMetrics().density);
		int h = Math.round(getResources().getDimensionPixelSize(BGGameLayer.getVariantResourceId(R.dimen.game_home_height)) / getResources().getDisplayMetrics().density);
		setContentSize(w, h);
		m_pHighlightSprite.setAnchorPoint(0.5f, 0.5f);
		m_pHighlightSprite.setPosition(getContentWidth() / 2, getContentHeight() / 2);
		m_pHighlightSprite.setContentSize(w, h);
		addView(m_pHighlightSprite);
		
		m_pHighlightSprite.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows the end state at once, with every occupant invisible and every tile visible, without
	 * waiting for the fade actions.
	 */
	void cleanOccupants()
	{
		for (Iterator<BGTokenNode> i = m_occupants.iterator(); i.hasNext();)
		{
			i.next().setAlpha(0.0f);
		}
		
		for (Iterator<Sprite> i = m_homeSprites.iterator(); i.hasNext();)
		{
			i.next().setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void addOccupant(final BGTokenNode token, float speed)
	{
		m_occupants.add(token);
		reorderOccupants();
		
		// The new tile sits at the newest occupant's slot and stays hidden until the fade ends,
		// when the callback swaps it in for the token.
		final Sprite sprite = addHomeSprite(m_occupants.size() - 1);
		sprite.setVisibility(View.INVISIBLE);
		
		token.runAction(new Sequence(new DelayTime(speed), new FadeOut(App.settings.getSpeed() / 2.0f), new CallFunc()
		{
			@Override
			public void run()
			{
				token.setAlpha(0.0f);
				sprite.setVisibility(View.VISIBLE);
			}
		}));
		
		
	}
	
	@Override
	public void removeOccupant(BGTokenNode token)
	{
		if (m_occupants.remove(token))
		{
			// Stopping actions first keeps a pending fade callback from hiding the token again
			// after its alpha is restored.
			token.stopAllActions();
			token.setAlpha(1.0f);
			removeView(m_homeSprites.lastElement());
			m_homeSprites.remove(m_homeSprites.size() - 1);
		}
	}
	
	@Override
	public BGTokenNode popOccupant()
	{
		// The home must not be empty here; lastElement throws NoSuchElementException on an empty
		// vector.
		BGTokenNode token = m_occupants.lastElement();
		m_occupants.remove(m_occupants.size() - 1);
		token.setAlpha(1.0f);
		
		removeView(m_homeSprites.lastElement());
		m_homeSprites.remove(m_homeSprites.size() - 1);
		
		return token;
		
	}
	
	@Override
	public int getIndex(BGPlayer player)
	{
		return m_iIndex;
	}

	@Override
	public Point getPeak()
	{
		return getFreePoint();
	}
	
	@Override
	public Point getFreePoint()
	{
		// Gives the node's centre in parent coordinates whatever its anchor: anchor 0, width 40
		// and x 100 give 100 - (-0.5 * 40) = 120.
		int x = Math.round(getPositionX() - (getAnchorPointX() - 0.5f) * getContentWidth());
		int y = Math.round(getPositionY() - (getAnchorPointY() - 0.5f) * getContentHeight());
		
		return new Point(x, y);
	}
	
	private Sprite addHomeSprite(int pos)
	{
		Sprite sprite;
		int x = getContentWidth() / 2;
		if (m_owner == BGPlayer.BGGreenPlayer)
			sprite = new Sprite(getContext(), "tile_2b.png");
		else
			sprite = new Sprite(getContext(), "tile_1b.png");
		
		sprite.setAnchorPoint(0.5f, 0);
		// Tiles stack up from the bottom in fifteenths of the node height: with height 300, slot 3
		// sits at y 60.
		sprite.setPosition(x, pos * getContentHeight() / 15);
		sprite.setScale((float)homeWidth / sprite.getContentWidth());
		addView(sprite);
		m_homeSprites.add(sprite);
		
		return sprite;
	}
	
}
