/*
 * Records a match as a list of games, each a list of turns that hold either dice moves or a cube
 * action. The last game in the list is always the one in play. Callers append turns with
 * finishTurn and close a game with finishGame, which also opens the next. The history can be
 * exported as a Jellyfish-style text match record, or written to and rebuilt from a JSON object.
 */
package com.ixredex.game.backgammon.exjni;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MatchHistory {
	
	/**
	 * The constructor and finishGame always leave an empty open game at the end. Deserialize can
	 * leave the list empty, and then lastElement in finishTurn or finishGame throws
	 * NoSuchElementException.
	 */
	private Vector<BGGame> m_Match = new Vector<BGGame>();
	
	/**
	 * The match length in points, used for the header and to detect the match-winning game.
	 */
	private int maxScore;

	public MatchHistory(int max) {
		this.maxScore = max;
		m_Match.add(new BGGame(new Vector<BGTurn>(),BGPlayer.BGNoPlayer,0) );
	}

	/**
	 * Appends a dice turn with no cube action to the game in play.
	 */
	public void finishTurn(Vector<BGSaveMove> moves, BGRoll roll, BGPlayer player) {
		BGTurn turn = new BGTurn(moves, roll, BGDouble.BGDoubleNoDouble, player);
		(m_Match.lastElement()).turns.add(turn);
	}
	
	/**
	 * Appends a cube action as a turn with no moves and a 0-0 roll.
	 */
	public void finishTurn(BGDouble dbl, BGPlayer player) {
		BGTurn turn = new BGTurn(new Vector<BGSaveMove>(), new BGRoll(0,0), dbl, player);
		(m_Match.lastElement()).turns.add(turn);
	}
	
	/**
	 * Stamps the winner and value on the game in play, then opens a fresh empty game.
	 */
	public void finishGame(BGPlayer winner, int score) {
		BGGame last = m_Match.lastElement();
		last.winner = winner;
		last.pointValue = score;
		m_Match.add(new BGGame(new Vector<BGTurn>(),BGPlayer.BGNoPlayer,0));
	}

	/**
	 * Pads with spaces on the right. For example, ("ab", 5) gives "ab   ", and longer strings come
	 * back unchanged.
	 */
	public String paddedStringToLength(String string, int length)
	{
	    String result = string;

	    if (length > string.length())
	    {
	        // new char[n] is all '\0', and the replace turns those characters into spaces.
	        result = result + (new String(new char[length - string.length()])).replace('\0', ' ');
	    }

	    return result;
	}

	/**
	 * Each numbered line holds green's move in a padded left column and red's move on the right.
	 * Running totals advance after each finished game, and the loop stops at the first game
	 * without a winner.
	 */
	public String exportToJellyfish(String greenPlayer, String redPlayer) {
	    String game_result = "";
	    // The header shows the totals before each game.
	    int green_points = 0;
	    int red_points = 0;
	    int gameID = 1;
	    game_result =  game_result + " " + this.maxScore + " point match " + "\n\n";

	    for (BGGame game : m_Match)
	    {
	        // The cube restarts at 1 each game, so a second offer in a game prints "Doubles => 4".
	        int currentDoublingCube = 1;
	        int turn_count = 1;
	        game_result += " Game " + gameID + "\n";
	        game_result = game_result + " " + paddedStringToLength (greenPlayer + " : " + green_points, 32) + redPlayer + " : " + red_points + "\n";
	        if (game.turns.size() > 0 && game.turns.firstElement().player == BGPlayer.BGRedPlayer)
	        {
	            // When red moves first, a blank left cell keeps red's move in the right column.
	            game_result = game_result + paddedStringToLength ("  1)", 33);
	        }
	        
	        for (BGTurn turn : game.turns)
	        {
	            String move_str;
	            if (turn.doubleMove != BGDouble.BGDoubleNoDouble)
	            {
	                if (turn.doubleMove == BGDouble.BGDoubleOffer)
	                {
	                    currentDoublingCube *= 2;
	                    move_str = " Doubles => " + currentDoublingCube;
	                }
	                else if (turn.doubleMove == BGDouble.BGDoubleAccept)
	                {
	                    move_str = " Takes";
	                }
	                else
	                {
	                    move_str = " Drops";
	                }
	            }
	            else
	            {
	                // The two dice are joined as digits, so a roll of 6 and 3 gives "63: ". It is
	                // followed by from/to pairs, with * marking a capture.
	                move_str = "" + turn.roll.roll1 + turn.roll.roll2 + ": ";
	                for (BGSaveMove saveMove : turn.saveMoves)
	                {
	                    move_str = move_str + convertPoint(saveMove.move.from) + "/" + convertPoint(saveMove.move.to);
	                    if (saveMove.capture)
	                    {
	                        move_str = move_str + "*";
	                    }
	                    move_str = move_str + " ";
	                }
	            }
	            
	            // A green turn opens a numbered line, and a red turn closes it and advances the
	            // number.
	            if (turn.player == BGPlayer.BGGreenPlayer)
	            {
	                game_result = game_result + "  " + turn_count + ") " + paddedStringToLength (move_str, 28);
	            }

	            if (turn.player == BGPlayer.BGRedPlayer)
	            {
	                turn_count++;
	                game_result = game_result + move_str + "\n";
	            }
	        }

	        // A game ending on green's turn leaves its line open. A green win closes it here,
	        // while a red win continues it with the " Wins" text below.
	        if (game.turns.size() > 0 && game.turns.lastElement().player == BGPlayer.BGGreenPlayer)
	        {
	            if (game.winner == BGPlayer.BGGreenPlayer)
	            {
	                game_result = game_result + "\n";
	            }
	        }
	        
	        // The game in play, always the last, has no result yet.
	        if (game.winner == BGPlayer.BGNoPlayer)
	        {
	            break;
	        }

	        // Result line of the game
	        String win_str = "";
	        String points_str = "points";

	        // Values of 0 or 1 use the singular "point".
	        if (game.pointValue <= 1)
	        {
	            points_str = "point";
	        }

	        // The game that brings its winner's total to the match length ends the match.
	        if ((game.winner == BGPlayer.BGRedPlayer ? red_points : green_points) + game.pointValue >= maxScore)
	        {
	            points_str = points_str + " and the match";
	        }
	        
	        if (game.winner == BGPlayer.BGRedPlayer && game.turns.size() > 0 && game.turns.lastElement().player == BGPlayer.BGGreenPlayer)
	        {
	        	red_points += game.pointValue;
	            win_str =           " Wins " + game.pointValue + " " + points_str;
	        }
	        else if (game.winner == BGPlayer.BGRedPlayer)
	        {
	        	red_points += game.pointValue;
	            // The leading spaces put red's result under red's column.
	            win_str = "                                  " + "Wins " + game.pointValue + " "  + points_str;
	        }
	        else
	        {
	        	green_points += game.pointValue;
	            win_str = "      " + "Wins " + game.pointValue + " "  + points_str;
	        }
	        
	        game_result += win_str + "\n\n";
	        gameID++;
	    }
	    return game_result;
	}
	
	/**
	 * Writes "max" and "h", a game array with winner, points and "t" turns. Each turn holds "r"
	 * [roll1, roll2], "d", "p" and "m" as a list of [from, to, player, capture as 0 or 1]. The
	 * open game is included.
	 */
	public void Serialize(JSONObject save) throws JSONException{
		save.put("max", maxScore);
		JSONArray jGames = new JSONArray();
		for(BGGame game : m_Match) {
			JSONObject jGame = new JSONObject();
			jGame.put("winner", game.winner.toInt());
			jGame.put("points", game.pointValue);
			JSONArray jTurns = new JSONArray();
			for(BGTurn turn : game.turns) {
				JSONObject jTurn = new JSONObject();
				JSONArray jRoll = new JSONArray();
				jRoll.put(turn.roll.roll1);
				jRoll.put(turn.roll.roll2);
				jTurn.put("r", jRoll);
				// Stored as the enum ordinal, so reordering BGDouble constants changes what saved
				// data means.
				jTurn.put("d", turn.doubleMove.ordinal());
				jTurn.put("p", turn.player.toInt());
				JSONArray jMoves = new JSONArray();
				for(BGSaveMove sm : turn.saveMoves) {
					JSONArray jMove = new JSONArray();
					jMove.put(sm.move.from);
					jMove.put(sm.move.to);
					jMove.put(sm.move.player.toInt());
					jMove.put(sm.capture ? 1 : 0);
					jMoves.put(jMove);
				}
				jTurn.put("m", jMoves);
				jTurns.put(jTurn);
			}
			jGame.put("t", jTurns);
			jGames.put(jGame);
		}
		save.put("h", jGames);
	}
	
	/**
	 * Replaces the whole history. "max" is required, while missing "h", "t" or "m" arrays read as
	 * empty. A "d" index outside the BGDouble range throws ArrayIndexOutOfBoundsException.
	 */
	public void Deserialize(JSONObject load) throws JSONException{
		maxScore = load.getInt("max");
		m_Match.clear();
		JSONArray array = load.optJSONArray("h");
		for(int i=0; array!=null && i<array.length(); i++) {
			JSONObject jGame = array.getJSONObject(i);
			BGGame game = new BGGame();
			game.winner = BGPlayer.fromInt(jGame.getInt("winner"));
			game.pointValue = jGame.getInt("points");
			JSONArray jTurns = jGame.optJSONArray("t");
			for(int j=0; jTurns!=null && j<jTurns.length(); j++) {
				JSONObject jTurn = jTurns.getJSONObject(j);
				BGTurn turn = new BGTurn();
				JSONArray jRoll = jTurn.getJSONArray("r");
				turn.roll.roll1 = jRoll.getInt(0);
				turn.roll.roll2 = jRoll.getInt(1);
				turn.doubleMove = BGDouble.values()[jTurn.getInt("d")];
				turn.player = BGPlayer.fromInt(jTurn.getInt("p"));
				JSONArray jMoves = jTurn.optJSONArray("m");
				for(int k=0; jMoves!=null && k<jMoves.length(); k++) {
					JSONArray jMove = jMoves.getJSONArray(k);
					BGSaveMove sm = new BGSaveMove();
					sm.move.from = jMove.getInt(0);
					sm.move.to = jMove.getInt(1);
					sm.move.player = BGPlayer.fromInt(jMove.getInt(2));
					sm.capture = jMove.getInt(3) != 0;
					turn.saveMoves.add(sm);
				}
				game.turns.add(turn);
			}
			m_Match.add(game);
		}
	}

	/**
	 * Maps internal point indices to notation. 0–23 become 1–24 (for example, 5 becomes 6), 24 and
	 * 25 become 25, and 26 and 27 become 0.
	 */
	public int convertPoint(int from) {
		int to;
	    if(from == 24 || from == 25)
	        to = 25;
	    else if (from == 26 || from == 27)
	        to = 0;
	    else
	        to = from + 1;
	    return to;
	}
}
