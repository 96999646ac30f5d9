/*
 * Header panel that shows both players' names, pip counts, tournament scores and token images. It
 * is built by inflating a layout in init and caching its views. The green player fills the
 * white-named views and the red player fills the black-named ones. setBoard must be called before
 * updatePip, which reads the pip counts from the board.
 */
package com.ixredex.game.backgammon.exjni;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixredex.game.backgammon.App;
import com.ixredex.game.backgammon.MatchActivity;
import com.ixredex.game.backgammon.R;

public class BGInfoLayer extends AbsoluteLayout
{
	protected TextView
		nameWhite,
		nameBlack,
		pipWhite,
		pipBlack,
		scoreWhite,
		scoreBlack,
		maxScore;
	protected ImageView tokenWhite, tokenBlack;
	protected String m_sPlayer1Name, m_sPlayer2Name;
	protected Board m_pBoard;
	protected BGPlayer m_activePlayer;
	
	public BGInfoLayer(Context context)
	{
		super(context);
		init();
	}
	
	/**
	 * Called from the constructor, so an override runs before any subclass fields are initialised.
	 */
	protected void init()
	{
	    setLayoutParams(MatchActivity.infoParams);
		LayoutInflater.from(getContext()).inflate(R.layout.game_info_layer, this, true);
		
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
	
	protected void setTokenDrawable(ImageView v, BGPlayer color)
	{
		// Theme numbers are shifted by one to match the drawable names: theme 0 builds tile_1_2
		// for green and tile_1_1 for red.
		int theme = App.settings.getTheme() + 1;
		
    	String tileName = "tile_" + theme + "_" + (color == BGPlayer.BGGreenPlayer ? "2" : "1");
    	int resId = v.getContext().getResources().getIdentifier(tileName, "drawable", v.getContext().getPackageName());
    	// getIdentifier returns 0 when no drawable has that name, and then the view keeps its
    	// current image and scale.
    	if (resId > 0)
    	{
    		v.setImageResource(resId);
    		v.setScaleX(1.3f);
    		v.setScaleY(1.3f);
    	}
	}
	
	public void setPlayer1Name(String name)
	{
		m_sPlayer1Name = name;
		nameWhite.setText(m_sPlayer1Name);
	}
	
	public void setPlayer2Name(String name)
	{
		m_sPlayer2Name = name;
		nameBlack.setText(m_sPlayer2Name);
	}
	
	public void setBoard(Board board)
	{
		m_pBoard = board;
	}
	
	
	public void updateTourney(TournamentInfo info)
	{
		int scoreW = info.getScore(BGPlayer.BGGreenPlayer);
		int scoreB = info.getScore(BGPlayer.BGRedPlayer);
		int max = info.getMaxScore();
		
		scoreWhite.setText(Integer.toString(scoreW));
		scoreBlack.setText(Integer.toString(scoreB));
		// A maximum score of 0 is shown as the infinity sign.
		maxScore.setText(max == 0 ? "\u221e" : Integer.toString(max));
	}
	
	public void updatePip()
	{
		int pW = m_pBoard.pip(BGPlayer.BGGreenPlayer);
		int pB = m_pBoard.pip(BGPlayer.BGRedPlayer);
		
		// Only the ads layout on screens under 360dp wide drops the label, so a pip count of 167
		// shows as 167 instead of Pip: 167.
		boolean shortVer = this instanceof BGInfoLayerAds && getResources().getConfiguration().smallestScreenWidthDp < 360;
		
		String strW = ((shortVer ? "" : "Pip: ") + pW), strB = ((shortVer ? "" : "Pip: ") + pB);
		
		pipWhite.setText(strW);
		pipBlack.setText(strB);
	}

	public void setActivePlayer(BGPlayer player)
	{
		m_activePlayer = player;
	}
}
