/*
 * Shows the saved statistics of one User and lets the player reset them. The caller puts the User
 * in the static user field before starting the activity, and onCreate fills the layout from it.
 * The action-bar reset button opens a confirmation Dialog whose yes button calls back into onClick
 * here, which clears the User and fills the views again. With user null the views keep their
 * layout defaults and the reset button does nothing.
 */
package com.ixredex.game.backgammon;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixredex.game.backgammon.dialog.Dialog;
import com.ixredex.game.backgammon.util.Utility;

public final class UserStatisticsActivity extends Activity implements View.OnClickListener 
{
	private View clearButton;
	/**
	 * Shared hand-off from the screen that starts this one; it keeps its value after this activity
	 * finishes, so the next start shows the same User unless the field is set again.
	 */
	public static User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_statistics_details);
		
		// setActionbar returns the button drawn with the reset icon; keeping it lets onClick tell
		// it apart from the dialog's yes button.
		clearButton = setActionbar(getString(R.string.Statistics), R.drawable.button_reset);
		clearButton.setOnClickListener(this);
		
		if(user != null)
			initStatistics(user);
	}
	
	private void initStatistics(final User user)
	{
		((ImageView)findViewById(R.id.imageView1)).setImageResource(user.getAvatar());
		((TextView)findViewById(R.id.name)).setText(user.toString());
		((TextView)findViewById(R.id.elo_rating)).setText(String.valueOf(user.getElo()));
		
		((TextView)findViewById(R.id.points_per_game)).setText(String.valueOf(user.getPointsPerRound()));
		((TextView)findViewById(R.id.number_of_rolls)).setText(String.valueOf(user.getRolls()));
		((TextView)findViewById(R.id.pip_per_roll)).setText(String.valueOf(user.getPipsPerRoll()));
		
		// The constants shown as E(X) equal (1/6)^n in percent for n doubles in a row: 1/6 is
		// 16.7, 1/36 is 2.78, down to 1/7776 at .013.
		initBlock(R.id.number_of_doubles, user.getDoubles(1), user.getDoublePercentage(1), 16.7f, R.string.Number_of_Doubles);
		initBlock(R.id.two_doubles, user.getDoubles(2), user.getDoublePercentage(2), 2.78f, R.string.Two_Doubles_in_a_Row);
		initBlock(R.id.three_doubles, user.getDoubles(3), user.getDoublePercentage(3), .46f, R.string.Three_Doubles_in_a_Row);
		initBlock(R.id.four_doubles, user.getDoubles(4), user.getDoublePercentage(4), .077f, R.string.Four_Doubles_in_a_Row);
		initBlock(R.id.five_doubles, user.getDoubles(5), user.getDoublePercentage(5), .013f, R.string.Five_Doubles_in_a_Row);
		
		// Each diagram gets won and lost as percentages, but total as the sum of the raw won and
		// lost counts.
		initDiagram(this, R.id.tournaments, user.getWonTournamentPercentage(), user.getLostTournamentPercentage(), user.getWonTournaments() + user.getLostTournaments(), R.string.Tournaments);
		initDiagram(this, R.id.games, user.getWonRoundPercentage(), user.getLostRoundPercentage(), user.getWonRounds() + user.getLostRounds(), R.string.Games);
		initDiagram(this, R.id.gammons, user.getWonGammonPercentage(), user.getLostGammonPercentage(), user.getWonGammons() + user.getLostGammons(), R.string.Gammons);
		initDiagram(this, R.id.backgammons, user.getWonBackgammonPercentage(), user.getLostBackgammonPercentage(), user.getWonBackgammons() + user.getLostBackgammons(), R.string.Backgammons);
		((TextView)findViewById(R.id.opening)).setText(Utility.formatDouble(user.getBegunRoundPercentage()) + "%");
	}
	
	/**
	 * The child ids value, in_percent, mean and title repeat in every included block, so they are
	 * looked up inside the block found by id, not in the whole window.
	 */
	private void initBlock(final int id, final int count, final float percentage, final float mean, final int title)
	{
		final View block = findViewById(id);
		((TextView)block.findViewById(R.id.value)).setText(String.valueOf(count));
		((TextView)block.findViewById(R.id.in_percent)).setText(Utility.formatDouble(percentage) + "%");
		((TextView)block.findViewById(R.id.mean)).setText("E(X) " + Utility.formatDouble(mean) + "%");
		((TextView)block.findViewById(R.id.title)).setText(title);
	}
	
	/**
	 * total is the count of won plus lost, not a percentage. Progress is won times
	 * ten, so one decimal survives the int cast: 45.5% gives 455.
	 */
	public static void initDiagram(Activity activity, int id, float won, float lost, int total, int titleId)
	{
		final View statistics = activity.findViewById(id);
		((TextView)statistics.findViewById(R.id.percent_text)).setText(String.valueOf(total));
		((TextView)statistics.findViewById(R.id.title)).setText(titleId);
		((TextView)statistics.findViewById(R.id.won)).setText(Utility.formatDouble(won) + "%");
		((TextView)statistics.findViewById(R.id.lost)).setText(Utility.formatDouble(lost) + "%");
		((ProgressBar)statistics.findViewById(R.id.progress)).setProgress((int)(10 * won));
	}
	
	@Override
	public void onClick(View view)
	{
		// The dialog's yes button also lands here, because setYesListener takes this activity as a
		// View.OnClickListener and Dialog.onClick passes the yes view itself; the second branch
		// matches it by id, and the dialog then dismisses itself.
		if(view.equals(clearButton) && user != null)
		{
			final Dialog d = new Dialog(this, false, R.string.Reset_Statistics_for_this_User, R.string.Do_you_realy_want_to_reset_the_statistics_from_this_user);
			d.setYesListener(this);
			d.show();
		}else if(view.getId() == R.id.yes)
		{
			if(user != null)
			{
				// Redrawing right after clearing shows the reset values without restarting the
				// activity.
				user.clear();
				initStatistics(user);
			}
		}
	}
}
