/*
 * Draws the doubling cube as a gold tile with a number label on top and a glow sprite, all centred
 * in one node. setCubeHeight sizes the tile and grows the node to fit the scaled glow. The other
 * setters only change the label text, the label colours or the glow's visibility, and the getters
 * return the stored state.
 */
package com.ixredex.game.backgammon.exjni;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.ixredex.game.backgammon.R;

class BGDoublingCubeNode extends Node
{
	private Sprite m_pBGSprite, m_pHighlightSprite;
	private Label m_pValueLabel;
	private int m_value;
	private BGPlayer m_owner;
	/**
	 * Mirrors the glow's visibility: highlight sets it true and unhighlight sets it false.
	 */
	private boolean m_active;
	
	public boolean getActive()
	{
		return m_active;
	}
	
	public BGDoublingCubeNode(Context context)
	{
		super(context);
		m_pHighlightSprite = new Sprite(getContext(), "dice_glow.png");
		m_pBGSprite = new Sprite(getContext(), "dice_gold.png");
		m_pBGSprite.setAnchorPoint(0.5f, 0.5f);
		addView(m_pBGSprite);
		m_pValueLabel = new Label(getContext(), "1");
		m_pValueLabel.setAnchorPoint(.5f, .5f);
		m_pValueLabel.setTextColor(Color.BLACK);
		addView(m_pValueLabel);
		// The glow is added after the tile and label, and it stays hidden until highlight is
		// called.
		m_pHighlightSprite.setAnchorPoint(.5f, .5f);
		m_pHighlightSprite.setVisibility(View.INVISIBLE);
		addView(m_pHighlightSprite);
	}
	
	public void setCubeHeight(float height)
	{
		m_pBGSprite.setContentSize(Math.round(height), Math.round(height));
		
		// The tile's scale against its image; the glow image is scaled by the same factor.
		// Example: height 40 with an 80-pixel tile image gives 0.5, so a 120-pixel glow becomes
		// 60, the node becomes 60 by 60, and its middle is at 30.
		float scale = height / m_pBGSprite.getBackground().getIntrinsicHeight();
		m_pValueLabel.setTextSize(getResources().getDimension(R.dimen.text_title) / getResources().getDisplayMetrics().scaledDensity);
		
		float glowSize = scale * m_pHighlightSprite.getBackground().getIntrinsicHeight(); 
		setContentSize(Math.round(glowSize), Math.round(glowSize));
		
		m_pHighlightSprite.setContentSize(Math.round(glowSize), Math.round(glowSize));
		
		float middle = glowSize / 2.0f;
		m_pBGSprite.setPosition(middle, middle);
		m_pValueLabel.setPosition(middle, middle + 1.0f);
		m_pHighlightSprite.setPosition(middle, middle);
	}
	
	public void setValue(int value)
	{
		m_value = value;
		m_pValueLabel.setText(Integer.toString(value));
	}
	
	public int getValue()
	{
		return m_value;
	}
	
	public void setOwner(BGPlayer owner)
	{
		m_owner = owner;
		if (m_owner == BGPlayer.BGRedPlayer)
		{
			m_pValueLabel.setTextColor(Color.WHITE);
			m_pValueLabel.setTextOutlineColor(Color.BLACK);
		}
		else
		{
			m_pValueLabel.setTextColor(Color.BLACK);
			m_pValueLabel.setTextOutlineColor(Color.TRANSPARENT);
		}
	}
	
	public BGPlayer getOwner()
	{
		return m_owner;
	}
	
	public void highlight()
	{
		m_pHighlightSprite.setVisibility(View.VISIBLE);
		m_active = true;
	}
	
	public void unhighlight()
	{
		m_pHighlightSprite.setVisibility(View.INVISIBLE);
		m_active = false;
	}
}
