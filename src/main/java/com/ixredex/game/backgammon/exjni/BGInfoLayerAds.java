/*
 * Same header as BGInfoLayer but inflated from the ads layout. The base constructor calls this
 * class's init, so the cached views come from that layout.
 */
package com.ixredex.game.backgammon.exjni;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixredex.game.backgammon.MatchActivity;
import com.ixredex.game.backgammon.R;

public class BGInfoLayerAds extends BGInfoLayer
{
	public BGInfoLayerAds(Context context)
	{
		super(context);
	}
	
	@Override
	protected void init()
	{
		setLayoutParams(MatchActivity.infoParams);
		LayoutInflater.from(getContext()).inflate(R.layout.game_info_layer_ads, this, true);
		
		nameWhite = (TextView)findViewById(R.id.name_white);
		nameBlack = (TextView)findViewById(R.id.name_black);
		pipWhite = (TextView)findViewById(R.id.pip_white);
		pipBlack = (TextView)findViewById(R.id.pip_black);
		scoreWhite = (TextView)findViewById(R.id.score_white);
		scoreBlack = (TextView)findViewById(R.id.score_black);
		maxScore = (TextView)findViewById(R.id.max_score);
		tokenWhite = (ImageView)findViewById(R.id.token_white);
		tokenBlack = (ImageView)findViewById(R.id.token_black);
        setTokenDrawable(tokenWhite, BGPlayer.BGGreenPlayer);
        setTokenDrawable(tokenBlack, BGPlayer.BGRedPlayer);
	}
	
	/**
	 * Unlike the base, this writes the stored name back into the newly active player's name view
	 * only. Green sets the white name, and any other value sets the black one.
	 */
	@Override
	public void setActivePlayer(BGPlayer player)
	{
		m_activePlayer = player;
		if (m_activePlayer == BGPlayer.BGGreenPlayer)
			nameWhite.setText(m_sPlayer1Name);
		else
			nameBlack.setText(m_sPlayer2Name);
	}
	
	@Override
	public void setPlayer1Name(String name)
	{
		m_sPlayer1Name = name;
		nameWhite.setText(m_sPlayer1Name);
	}
	
	@Override
	public void setPlayer2Name(String name)
	{
		m_sPlayer2Name = name;
		nameBlack.setText(m_sPlayer2Name);
	}
}
