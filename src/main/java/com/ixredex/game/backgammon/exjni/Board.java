/*
 * Holds one backgammon position and its rules in a 28-slot signed vector: 24 points, both bars and
 * both homes, where each stone count carries its player's integer sign. Callers pass points
 * relative to the moving player, and realPoint mirrors them for red; the queries and moveAllowed
 * work in that relative space, while moveUnchecked works on physical slots. move checks a step,
 * sends a hit blot to its bar and pushes an undo record that undoLast reverses. The rule to play
 * as many dice as possible is enforced by maxMoves, a recursive search over board copies cached in
 * a static map that every board shares. Serialize and Deserialize save and restore the position,
 * undo stack, roll, cube and result as JSON.
 */
package com.ixredex.game.backgammon.exjni;

import android.util.Log;
import android.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Board {
	
	private static final String TAG = "Board";
	
	/**
	 * Slot indices above the 24 points: 24 and 25 are the bars, 26 and 27 the homes. realPoint
	 * leaves any index of 24 or more unchanged, so these name the same slot for both players.
	 */
	public static final int kGreenBar = 24;
	public static final int kRedBar = 25;
	public static final int kGreenHome = 26;
	public static final int kRedHome = 27;
	public static final int kPointCount = 24;
	
	/**
	 * A value v means |v| stones of the player whose toInt has v's sign, and 0 means empty. Both
	 * constructors create all 28 entries.
	 */
	private Vector<Integer> points;
	/**
	 * Undo history since the last commit. Each entry holds the move as passed to move, followed by
	 * the opponent's move to the bar when that step hit a blot.
	 */
	private Vector<Vector<BGMove>> moveStack = new Vector<Vector<BGMove>>();
	private BGRoll lastRoll;
	private int doublingCubeValue;
	private BGPlayer doublingCubeOwner;
	private BGPlayer winner;
	private boolean doubleRejected;
	private int tokenCount;
	/**
	 * Dice still to be played this turn. move does not consume them; only board copies inside the
	 * max-moves search remove entries.
	 */
	private Vector<Integer> rollsLeft = new Vector<Integer>();
	/**
	 * Cache from stateString to the most dice playable from that state. It is static, so every
	 * Board shares it and it lasts across games until didReceiveMemoryWarning clears it.
	 */
	private static Map<String, Integer> maxMoveMap = new HashMap<String, Integer>();
	/**
	 * When set, isBackgammon always returns false.
	 */
	private boolean tavla;

	/**
	 * Copies the points, undo and dice vectors and makes a new roll object, so a copy can be moved
	 * and lose dice without touching this board. The undo entries themselves are the same inner
	 * vectors.
	 */
	public Board(Board other) {
		doubleRejected = other.doubleRejected;
		points = new Vector<Integer>(other.points);
		lastRoll = new BGRoll(other.lastRoll.roll1, other.lastRoll.roll2);
		doublingCubeValue = other.doublingCubeValue;
		doublingCubeOwner = other.doublingCubeOwner;
		winner = other.winner;
		tokenCount = other.tokenCount;
		moveStack = new Vector<Vector<BGMove>>(other.moveStack);
		rollsLeft = new Vector<Integer>(other.rollsLeft);
		tavla = other.tavla;
	}
	public Board(boolean tavla) {

		doubleRejected = false;

		points = new Vector<Integer>();

		// Zero-fills all 28 slots so that index-based get and set work before any init method
		// runs; tokenCount stays 0 here.
		while(points.size() < 28)
			points.add(0);

		lastRoll = new BGRoll(1, 1);

		doublingCubeValue = 1;
		doublingCubeOwner = BGPlayer.BGNoPlayer;

		winner = BGPlayer.BGNoPlayer;
		
		this.tavla = tavla;

	}

	/**
	 * Keeps the caller's vector itself rather than a copy, so later changes by the caller are seen
	 * by maxMoves and moveAllowed.
	 */
	public void setRollsLeft(Vector<Integer> rollsLeft) {
		this.rollsLeft = rollsLeft;
		Log.v(TAG, "Rolls left:");

		for(Integer roll : rollsLeft)
			Log.v(TAG, "" + roll);

		Log.v(TAG, "=========");
	}

	public Vector<Integer> getRollsLeft() {
		return this.rollsLeft;
	}

	public void setLastRoll(BGRoll roll) {
		lastRoll = roll;
	}

	public BGRoll getLastRoll() {
		return lastRoll;
	}

	public void doubleDoublingCube() {
		doublingCubeValue *= 2;
	}

	public int getDoublingCube() {
		return doublingCubeValue;
	}

	public void setDoublingCubeOwner(BGPlayer player) {
		doublingCubeOwner = player;
	}

	public BGPlayer getDoublingCubeOwner() {
		return doublingCubeOwner;
	}

	/**
	 * Records the opponent of the conceding player as winner. A rejected double makes isGammon and
	 * isBackgammon return false.
	 */
	public void concede(BGPlayer player, boolean doubleRejected) {
		winner = BGPlayer.opponent(player);
		this.doubleRejected = doubleRejected;
	}

	/**
	 * Green uses the point unchanged and red is mirrored as 23 - p, so red point 0 is slot 23.
	 * Indices of 24 and up pass through unchanged. Negative bear-off targets stay negative for
	 * green and become 24 or more for red.
	 */
	public int realPoint(int bgPoint, BGPlayer player) {

		if (bgPoint >= 24) return bgPoint;

		return player == BGPlayer.BGGreenPlayer ? bgPoint : 23 - bgPoint;
	}

	/**
	 * player.toInt() * value below 1 means the slot is empty or held by the other side, which
	 * gives 0.
	 */
	public int tokensAt(int point, BGPlayer player) {

		int pnt = realPoint(point, player);

		if (player.toInt() * points.get(pnt) < 1) return 0;

		return Math.abs(points.get(pnt));
	}

	/**
	 * Mirrors the point into the opponent's frame so both sides read the same physical slot: for
	 * green at p, the opponent index 23 - p maps back to slot p.
	 */
	public int oppTokensAt(int point, BGPlayer player) {
		return tokensAt(23-point, BGPlayer.opponent(player));
	}

	/**
	 * Bearing off needs an empty bar and no stone on relative points 6 and up, which leaves every
	 * stone on points 0 to 5.
	 */
	public boolean playerCanBearOff(BGPlayer player) {

		if (tokensOnBar(player) > 0) return false;

		// Entferne Steine:
		for (int i = 6; i <= 24; ++i) {
			if (tokensAt(i, player) > 0)
				return false;
		}

		return true;

	}

	/**
	 * to is from minus the die, so a value below -1 means the die overshoots. For example, from 2
	 * with a 5 gives -3, which is allowed only while points 3 to 5 are empty.
	 */
	public boolean playerCanBearOff(BGPlayer player, int from, int to) {

		if(!playerCanBearOff(player)) return false;

		// A roll higher than needed may only bear off when no tokens stand on higher points
		if (to < -1) {
			for(int i = from + 1; i < 6; ++i)
				if(tokensAt(i, player) > 0)
					return false;
		}

		return true;
	}

	/**
	 * Overwrites the slot with count stones of this player; any stones of the other sign there are
	 * replaced, not added to.
	 */
	public void setTokensAt(int count, int point, BGPlayer player) {
		int pnt = realPoint(point, player);
		points.set(pnt, player.toInt() * count);
	}

	public int tokensBearedOff(BGPlayer player) {
		return Math.abs(points.get(player == BGPlayer.BGGreenPlayer ? kGreenHome : kRedHome));
	}

	public int tokensOnBar(BGPlayer player) {
		return Math.abs(points.get(player == BGPlayer.BGGreenPlayer ? kGreenBar : kRedBar));
	}

	public int tokensOnBoard(BGPlayer player) {
		return tokensInPlay(player) + tokensOnBar(player);
	}

	public int tokensInPlay(BGPlayer player) {
		int count = 0;

		for (int i = 0; i < kPointCount; ++i)
			count += tokensAt(i, player);

		return count;
	}

	/**
	 * A stone entering from the bar lands on 24 minus the die, i.e. on points 18 to 23. The player
	 * is primed only when the opponent holds two or more stones on every one of those points.
	 */
	public boolean isPrimed(BGPlayer player) {

		for (int i = 23; i >= 18; --i)
			if (oppTokensAt(i, player) < 2) return false;

		return true;
	}

	/**
	 * Builds the cache key: the player, the remaining dice written back to back, then each of the
	 * 28 slot values followed by a colon. For example, dice [5,3] put "|53|" before the slot
	 * values.
	 */
	public String stateString(BGPlayer player) {
		
		String ret = "" + player + "|";
		
		for(int i : rollsLeft)
			ret += i;
		ret += "|";
		
		for(int i : points)
			ret += i + ":";
		
		return ret;
	}

	/**
	 * Returns 0 when no dice are left, -1 when the state is not cached, and otherwise the cached
	 * count capped at the number of dice left.
	 */
	public int maxMovesFromMap(BGPlayer player) {

		if(rollsLeft.isEmpty()) return 0;

		String str = stateString(player);

		if(!maxMoveMap.containsKey(str)) return -1;
		
		return Math.min(maxMoveMap.get(str), rollsLeft.size());
	}

	/**
	 * Depth-first search for the most dice playable from here. Each legal one-die step is tried on
	 * a copy with that die removed, and the result is one more than the copy's best. Candidates
	 * are built with checkOpt false, because moveAllowed with checkOpt true calls back into this
	 * method.
	 */
	public int maxMoves(BGPlayer player) {

		final int sl = rollsLeft.size();

		if(sl == 0) return 0;

		{
			int mm = maxMovesFromMap(player);

			if (mm >= 0) return mm;
		}
		
		Vector<Pair<Integer, Integer>> moves = possibleSourceTargetPairsSingle(player, rollsLeft, false);
		int maxTurnCount = 0;

		if(moves.size() != 0) maxTurnCount = 1;
		
		for(Pair<Integer, Integer> p : moves) {

			// A fresh copy for each candidate, so every branch starts from this position and these
			// dice.
			Board b = new Board(this);

			int pnt1 = p.first, pnt2 = p.second;

			if(pnt1 != kRedBar) pnt1 = realPoint(pnt1, player);
			pnt2 = realPoint(pnt2, player);

			// Recomputes the distance in relative points, counting the red bar as 24 and any home
			// as -1. For example, bearing off from point 2 costs 3.
			int x1 = p.first, x2 = p.second;

			if(x1 == kRedBar) --x1;
			if(x2 == kRedHome || x2 == kGreenHome) x2 = -1;

			int eyes = x1 - x2; // Augen

			// When no die equals the distance, the smallest remaining die is used only if it is
			// below the distance. Otherwise the search returns its best count so far without
			// storing it in the cache.
			if(!b.rollsLeft.remove((Integer)eyes)) {
				if(b.playerCanBearOff(player, x1, x2)) {

					Collections.sort(b.rollsLeft);
					Integer i = b.rollsLeft.firstElement();

					if(i < eyes) {
						b.rollsLeft.remove(i);
						b.moveUnchecked(pnt1, pnt2, player);
					} else return maxTurnCount;

				} else return maxTurnCount;
			} else {
				// moveUnchecked clears a lone opposing stone without placing it on a bar; opposing
				// bar stones never limit this player's moves.
				b.moveUnchecked(pnt1, pnt2, player);
			}

			int mm = b.maxMoves(player);

			// For example, if a first step leaves a copy that can still play one die, mm is 1 and
			// the count becomes 2.
			maxTurnCount = Math.max(maxTurnCount, mm + 1);
			
		}

		{
			
			String str = stateString(player);

			// Checks before caching: the result cannot exceed the dice left, cannot be negative,
			// and must match any value already stored under this key.
			if (maxTurnCount > rollsLeft.size())
				throw new AssertionError();

			if(maxMoveMap.containsKey(str) && maxMoveMap.get(str) != maxTurnCount) {
				throw new AssertionError();
			}

			if (maxTurnCount < 0) throw new AssertionError();

			maxMoveMap.put(str, maxTurnCount);

			if (maxMoveMap.get(str) < 0) throw new AssertionError();
		}

		return maxTurnCount;
	}

	public boolean isOdd(int x) {
		return x % 2 == 1;
	}

	/**
	 * Decides whether this step still lets the player use the most dice possible this turn. A red
	 * bar source may arrive as either bar constant and is normalised to kRedBar. A best of one die
	 * means any legal step already uses all that can be played.
	 */
	public boolean moveDoesntViolateMaxMoves(int from, int to, BGPlayer player) {

		if(from == kGreenBar && player == BGPlayer.BGRedPlayer)
			from = kRedBar;

		int optimalMaxMoves = maxMoves(player);

		if(optimalMaxMoves == 1) return true;

		Board b = new Board(this);

		int pnt1, pnt2;

		// A red bar source counts as relative 24 for the distance, while the physical source slot
		// stays kRedBar.
		if(from == kRedBar) {
			--from;
			pnt1 = kRedBar;
		} else pnt1 = realPoint(from, player);

		pnt2 = realPoint(to, player);

		// Home slots (above kRedBar) and negative targets both mean bearing off: the physical
		// target becomes the player's own home and the distance is measured to -1.
		if(pnt2 > kRedBar || to < 0) {

			if (player == BGPlayer.BGGreenPlayer)
				pnt2 = kGreenHome;
			else
				pnt2 = kRedHome;

			to = -1;
		}

		int eyes = from - to; // Augen

		// Same die choice as maxMoves: an exact die first, otherwise the smallest die if it is
		// below the distance, in which case eyes takes that die's value.
		if(b.rollsLeft.remove((Integer)eyes)) {
			b.moveUnchecked(pnt1, pnt2, player);
		} else if(!b.rollsLeft.isEmpty()) {
			Collections.sort(b.rollsLeft);
			Integer i = b.rollsLeft.firstElement();

			if(i < eyes) {
				b.rollsLeft.remove(i);
				b.moveUnchecked(pnt1, pnt2, player);
				eyes = i;
			}
		}

		int mm = b.maxMoves(player);

		++mm;

		boolean isOptimal;

		// The step is accepted when it and the moves after it use every die, and rejected when
		// they use fewer than the best possible.
		if(mm == rollsLeft.size())
			isOptimal = true;
		else if(mm < optimalMaxMoves)
			isOptimal = false;
		else {

			// Otherwise a step played with the lower of the two rolled values is rejected when
			// this board, minus that die, could still move. With a 6 and a 2, for example, the 2
			// is refused while the 6 remains playable.
			int higherEyes = eyes==lastRoll.roll1?lastRoll.roll2:lastRoll.roll1;

			isOptimal = true;

			if(eyes < higherEyes) {

				Board b2 = new Board(this);

				if(!b2.rollsLeft.remove((Integer)eyes)) {

					if(!b2.rollsLeft.isEmpty()) {
						Collections.sort(b2.rollsLeft);
						Integer i = b2.rollsLeft.firstElement();

						if(i < eyes) {
							b2.rollsLeft.remove(i);
						}

					}

				}

				if (b2.maxMoves(player) > 0) isOptimal = false;
			}
		}
		
		return isOptimal;
	}

	public BGCantMoveReason moveAllowed(int pnt1, int pnt2, BGPlayer player) {
		return moveAllowed(pnt1, pnt2, player, true);
	}
	
	/**
	 * Refusals are checked in a fixed order: slot out of range, stones on the bar but the source
	 * is not a bar, empty source or empty bar, bear-off not allowed or wrong home, backward step,
	 * then a block. With checkOpt false the method stops before the max-dice check. The distance
	 * from pnt1 to pnt2 is not compared with the dice here.
	 */
	public BGCantMoveReason moveAllowed(int pnt1, int pnt2, BGPlayer player, boolean checkOpt) {

		if(pnt1 >= kPointCount + 4 /* Basis */ || pnt2 >= kPointCount + 4) return BGCantMoveReason.BGMoveOutsideBoard;

		if (tokensOnBar(player) > 0 
				&& pnt1 != kGreenBar && pnt1 != kRedBar) return BGCantMoveReason.BGTokenOnBar;

		if (pnt1 != kGreenBar && pnt1 != kRedBar) {
			// Prüfe ob Stein an Start-Punkt
			if (tokensAt(pnt1, player) == 0) return BGCantMoveReason.BGPointEmpty;
		} else if (tokensOnBar(player) == 0) // Prüfe ob Stein auf Bar verfügbar
			return BGCantMoveReason.BGBarEmpty;

		boolean offMove = false;

		// Entfernen
		if (pnt2 < 0) {
			if (playerCanBearOff(player, pnt1, pnt2))
				offMove = true;
			else
				return BGCantMoveReason.BGCantBearOff;
		}

		if (pnt2 == kRedHome || pnt2 == kGreenHome) {
			if ((pnt2 == kRedHome && player == BGPlayer.BGGreenPlayer) || (pnt2 == kGreenHome && player == BGPlayer.BGRedPlayer))
				return BGCantMoveReason.BGWrongHome;

			if (playerCanBearOff(player, pnt1, pnt2))
				offMove = true;
			else
				return BGCantMoveReason.BGCantBearOff;
		}

		// Falsche Bewegungsrichtung:
		if (pnt2 > pnt1 && !offMove) return BGCantMoveReason.BGBackwardsMove;

		// Vom Gegner geblockt:
		if (!offMove && oppTokensAt(pnt2, player) > 1) return BGCantMoveReason.BGOppBlock;

		if(!checkOpt) return BGCantMoveReason.BGCanMove;

		// With one die left, any legal step uses all remaining dice, so the search is skipped.
		if(rollsLeft.size() == 1) return BGCantMoveReason.BGCanMove;

		if (!moveDoesntViolateMaxMoves(pnt1, pnt2, player))
			return BGCantMoveReason.BGViolatesMaxMoves;

		return BGCantMoveReason.BGCanMove;
	}
	
	public Set<Integer> possibleTargetsSingle(int point, BGPlayer player, Vector<Integer> eylist) {
		return possibleTargetsSingle(point, player, eylist, true);
	}

	/**
	 * Gives targets reachable with exactly one die. The red bar counts as relative 24, so a 3 from
	 * the bar lands on 21. Bear-off targets are reported as the player's home slot, and equal dice
	 * give a single set entry.
	 */
	public Set<Integer> possibleTargetsSingle(int point, BGPlayer player, Vector<Integer> eylist, boolean checkOpt) {
		
		Set<Integer> ret = new HashSet<Integer>();
		
		for(int x : eylist) {
			
			int pnt2 = point == kRedBar ? point - 1 : point;
			
			pnt2 -= x;
			
			if(moveAllowed(point == kRedBar ? point - 1 : point, pnt2, player, checkOpt) == BGCantMoveReason.BGCanMove) { 
			
				if (pnt2 < 0) {
					ret.add(player == BGPlayer.BGGreenPlayer
							? kGreenHome : kRedHome);
					continue;
				}
				
				ret.add(pnt2);
			}
		}
		
		return ret;
	}
	
	public Set<Integer> possibleTargets(int point, BGPlayer player, 
			Vector<Integer> eylist) {
		return possibleTargets(point, player, eylist, true);
	}

	/**
	 * Works like possibleTargetsSingle but also adds points reached by chaining several dice with
	 * one stone. Each intermediate step is tried on a temporary board with checkOpt false.
	 */
	public Set<Integer> possibleTargets(int point, BGPlayer player, 
			Vector<Integer> eylist, boolean checkOpt) {
		
		Set<Integer> ret = new HashSet<Integer>();
		
		// i counts the dice handled so far; the chain loop uses it to skip them.
		int i = 0;
		
		for(int x : eylist) {
			
			int pnt2;
			
			++i;

			// Turns the red bar into relative 24 on the first pass; later passes see 24 and leave
			// it unchanged.
			if(point == kRedBar) --point;

			pnt2 = point - x;
			
			if(moveAllowed(point, pnt2, player, checkOpt) == BGCantMoveReason.BGCanMove) { 
			
				if (pnt2 < 0) {
					ret.add(player == BGPlayer.BGGreenPlayer
							? kGreenHome : kRedHome);
					continue;
				}
				
				ret.add(pnt2);
				
				// With two or more stones on the bar, the next die must enter another stone, so no
				// chained target is added for this one.
				if(tokensOnBar(player) >=  2) continue;
				
				// For two different dice, when x is the second value it is paired with the first
				// value from pnt2. For example, dice [5,3] from 20 reach 12 here, and also through
				// the chain branch when x is 5.
				if(eylist.size() > 1
						&& x == eylist.get(1) && x != eylist.get(0)) {
					// Second step with the first roll from the reached point
					{
						Board tmp = new Board(this);
						// Relative bar 24 is kGreenBar, so for red it is swapped back to kRedBar
						// before the physical move.
						tmp.moveUnchecked(point == kGreenBar && player == BGPlayer.BGRedPlayer ? kRedBar : realPoint(point, player), realPoint(pnt2, player), player);
						
						if(tmp.moveAllowed(pnt2, pnt2 - eylist.get(0), player, false) == BGCantMoveReason.BGCanMove) {
							
							{
								int pnt3 = point - (x + eylist.get(0));

								if (pnt3 < 0) {

									ret.add(player == BGPlayer.BGGreenPlayer
											? kGreenHome : kRedHome);
								} else {
									ret.add(pnt3);
								}
							}
						}
					}
				} else {

					// Chain the following rolls from the reached point
					{
						Board tmp = new Board(this);
						tmp.moveUnchecked(point == kGreenBar && player == BGPlayer.BGRedPlayer ? kRedBar : realPoint(point, player), realPoint(pnt2, player), player);

						// Skips the first i dice, then walks the later dice in order. For example,
						// doubles [3,3,3,3] from 20, with x as the first 3, add 14, 11 and 8 after
						// 17.
						int l = i;
						int sum = x;

						for(int e : eylist) {

							if(--l >= 0) continue;
							
							int p = point - sum;

							sum += e;

							int p2 = p - e;
							
							// Stops once a previous step has borne off, i.e. p has gone below 0.
							if(p < 0 || p > kRedHome) break;
						
							int pReal2 = realPoint(p2, player);

							// A physical target outside 0 to 27 is replaced by the player's home.
							if(pReal2 < 0 || pReal2 > kRedHome) {
							
								if(player == BGPlayer.BGGreenPlayer) pReal2 = kGreenHome;
								else pReal2 = kRedHome;
							}
							
							// The chain ends at the first refused step, because later dice would
							// start from where it stopped.
							if(tmp.moveAllowed(p, p2, player, false) == BGCantMoveReason.BGCanMove) {
								
								{
									tmp.moveUnchecked(realPoint(p, player), pReal2, player);

									p = point - sum;

									if (p < 0)
										p = player == BGPlayer.BGGreenPlayer ? kGreenHome : kRedHome;

									ret.add(p);

								}
							} else break;
						}
						
					}
					
				}
			}
		}
		
		return ret;
	}
	
	public Set<Integer> possibleSourcePoints(BGPlayer player, 
			Vector<Integer> eylist) {
		return possibleSourcePoints(player, eylist, true);
	}
	
	public Set<Integer> possibleSourcePoints(BGPlayer player, 
			Vector<Integer> eylist, boolean checkOpt) {
		
		Set<Integer> ret = new HashSet<Integer>();
		
		// With stones on the bar, only the player's own bar constant can be a source. Otherwise
		// each relative point 0 to 23 that has at least one target is a source.
		if (tokensOnBar(player) > 0) {
			Set<Integer> tmp = possibleTargets(player == BGPlayer.BGGreenPlayer ? kGreenBar : kRedBar, player, eylist, checkOpt);
			if(tmp.size() != 0) ret.add(player == BGPlayer.BGGreenPlayer ? kGreenBar : kRedBar);
		} else {
			for(int i = 0; i < kPointCount; ++i) {
				Set<Integer> tmp = possibleTargets(i, player, eylist, checkOpt);
				if(!tmp.isEmpty()) ret.add(i);
			}
		}
		
		return ret;
	}
	
	/**
	 * Pairs each source with its one-die targets, then moves pairs whose distance equals the first
	 * die to the front, keeping the order within each group. For example, with dice [4,2], a move
	 * from 3 to home counts 3 - (-1) = 4 and comes first. An empty dice list yields no pairs, so
	 * get(0) is never reached.
	 */
	public Vector<Pair<Integer, Integer>> possibleSourceTargetPairsSingle(BGPlayer player, 
			Vector<Integer> eylist, boolean checkOpt) {
		
		Vector<Pair<Integer, Integer>> ret = new Vector<Pair<Integer, Integer>>();
		
		for(int src : possibleSourcePoints(player, eylist, checkOpt)) {
		
			for(int tgt : possibleTargetsSingle(src, player, eylist, checkOpt)) {
				
				ret.add(Pair.create(src, tgt));
			}
		}
		
		// Moves using the first roll come first
		Vector<Pair<Integer, Integer>> preferred = new Vector<Pair<Integer, Integer>>();
		Vector<Pair<Integer, Integer>> nonPreferred  = new Vector<Pair<Integer, Integer>>();
		for(Pair<Integer, Integer> p : ret) {
			
			int t1 = p.first;
			
			if(t1 == kRedBar) --t1;
			
			int t2 = p.second;
			
			if(t2 == kRedHome || t2 == kGreenHome) t2 = -1;
			
			if(t1 - t2 == eylist.get(0)) {
				preferred.add(p);
			} else nonPreferred.add(p);
		}
		
		preferred.addAll(nonPreferred);
		
		ret.clear();
		ret = preferred;
		
		return ret;
	}
	
	public Vector<Pair<Integer, Integer>> possibleSourceTargetPairs(BGPlayer player, 
			Vector<Integer> eylist) {
		return possibleSourceTargetPairs(player, eylist, true);
	}

	/**
	 * Same ordering as the one-die version, but built from possibleTargets, so chained targets are
	 * included.
	 */
	public Vector<Pair<Integer, Integer>> possibleSourceTargetPairs(BGPlayer player, 
			Vector<Integer> eylist, boolean checkOpt) {
		
		Vector<Pair<Integer, Integer>> ret = new Vector<Pair<Integer, Integer>>();
		
		for(int src : possibleSourcePoints(player, eylist, checkOpt)) {
		
			for(int tgt : possibleTargets(src, player, eylist, checkOpt)) {
				
				ret.add(Pair.create(src, tgt));
			}
		}
		
		// Moves using the first roll come first
		Vector<Pair<Integer, Integer>> preferred = new Vector<Pair<Integer, Integer>>();
		Vector<Pair<Integer, Integer>> nonPreferred  = new Vector<Pair<Integer, Integer>>();
		for(Pair<Integer, Integer> p : ret) {
			
			int t1 = p.first;
			
			if(t1 == kRedBar) --t1;
			
			int t2 = p.second;
			
			if(t2 == kRedHome || t2 == kGreenHome) t2 = -1;
			
			if(t1 - t2 == eylist.get(0)) {
				preferred.add(p);
			} else nonPreferred.add(p);
		}
		
		preferred.addAll(nonPreferred);
		
		ret.clear();
		ret = preferred;
		
		return ret;
	}
	
	/**
	 * Moves one stone between physical slots with no rule checks: the player's sign is taken from
	 * the source and added to the target. A target holding one stone of the other sign is first
	 * set to 0 rather than sent to a bar, so -1 becomes 0 and then +1 for a +1 player.
	 */
	public void moveUnchecked(int pnt1, int pnt2, BGPlayer player) {

		points.set(pnt1, points.get(pnt1) - player.toInt());

		if (points.get(pnt2) * player.toInt() == -1)
			points.set(pnt2, 0);

		points.set(pnt2, points.get(pnt2) + player.toInt());

	}

	/**
	 * Returns -1 when moveAllowed refuses, 1 when an opposing blot was hit, and 0 otherwise. The
	 * undo record keeps the relative points as given.
	 */
	public int move(int pnt1, int pnt2, BGPlayer player) {

		BGCantMoveReason ans = moveAllowed(pnt1, pnt2, player);

		if (ans != BGCantMoveReason.BGCanMove) {
			Log.e(TAG, "Move not allowed reason: " + ans);
			return -1;
		}

		Vector<BGMove> tmp = new Vector<BGMove>();

		tmp.add(new BGMove(pnt1, pnt2, player));

		pnt1 = realPoint(pnt1, player);

		int ret = 0;

		// Any bear-off target, whether negative or a home slot, goes to the mover's own home.
		if (pnt2 < 0 || pnt2 == kRedHome || pnt2 == kGreenHome) { // entferne
			int pntO = player == BGPlayer.BGGreenPlayer
					? kGreenHome : kRedHome;
			moveUnchecked(pnt1, pntO, player);
		} else {

			int pntReal2 = realPoint(pnt2, player);

			// The blot goes to the opponent's bar before the mover's stone lands; landing first
			// would let moveUnchecked wipe the blot out instead.
			if (oppTokensAt(pnt2, player) > 0) {

				int pntBar = player == BGPlayer.BGGreenPlayer
						? kRedBar : kGreenBar;

				BGPlayer oPlayer = BGPlayer.opponent(player);

				moveUnchecked(pntReal2, pntBar, oPlayer);

				ret = 1;

				// The hit is recorded in the opponent's relative frame (23 - pnt2), so undoLast
				// can map it back with realPoint.
				tmp.add(new BGMove(23 - pnt2, pntBar, oPlayer));
			}

			moveUnchecked(pnt1, pntReal2, player);

		}

		moveStack.add(tmp);

		return ret;
	}

	/**
	 * Places 2 + 5 + 3 + 5 = 15 stones on relative points 23, 12, 7 and 5. The loop starts at the
	 * green player's integer and steps by 2 up to 1, applying the layout for each player value it
	 * reaches.
	 */
	public void initStandard() {

		for(int i = BGPlayer.BGGreenPlayer.toInt(); i <= 1; i += 2) {

			setTokensAt(2, 23, BGPlayer.fromInt(i));

			setTokensAt(5, 12, BGPlayer.fromInt(i));
			setTokensAt(3, 7, BGPlayer.fromInt(i));
			setTokensAt(5, 5, BGPlayer.fromInt(i));

		}

		tokenCount = 15;
	}

	/**
	 * Places 2 + 2 + 4 + 3 + 4 = 15 stones on relative points 23, 22, 12, 7 and 5.
	 */
	public void initNackgammon() {

		for(int i = BGPlayer.BGGreenPlayer.toInt(); i <= 1; i += 2) {

			setTokensAt(2, 23, BGPlayer.fromInt(i));

			setTokensAt(2, 22, BGPlayer.fromInt(i));

			setTokensAt(4, 12, BGPlayer.fromInt(i));
			setTokensAt(3, 7, BGPlayer.fromInt(i));
			setTokensAt(4, 5, BGPlayer.fromInt(i));

		}

		tokenCount = 15;
	}

	/**
	 * Puts all 15 stones on home points 0 to 5, so bearing off can start at once.
	 */
	public void initFinishMode() {

		for(int i = BGPlayer.BGGreenPlayer.toInt(); i <= 1; i += 2) {

			setTokensAt(2, 0, BGPlayer.fromInt(i));
			setTokensAt(2, 1, BGPlayer.fromInt(i));
			setTokensAt(2, 2, BGPlayer.fromInt(i));

			setTokensAt(3, 3, BGPlayer.fromInt(i));
			setTokensAt(3, 4, BGPlayer.fromInt(i));
			setTokensAt(3, 5, BGPlayer.fromInt(i));

		}

		tokenCount = 15;
	}

	/**
	 * Writes physical slot values directly, so each pass of the loop does the same thing. The
	 * positive values sum to 15, and the negative ones also sum to 15 counting the 5 on slot 26.
	 */
	public void initEdgeCase() {

		for(int i = BGPlayer.BGGreenPlayer.toInt(); i <= 1; i += 2) {

			{
				points.set(0, 2);
				points.set(1, -9);
				points.set(2, -1);
				points.set(3, 2);
				points.set(4, 1);
				points.set(5, 0);
				points.set(6, 0);
				points.set(7, 0);
				points.set(8, 1);
				points.set(9, 0);
				points.set(10, 1);
				points.set(11, 0);
				points.set(12, 1);
				points.set(13, 0);
				points.set(14, 0);
				points.set(15, 0);
				points.set(16, 1);
				points.set(17, 0);
				points.set(18, 3);
				points.set(19, 0);
				points.set(20, 0);
				points.set(21, 2);
				points.set(22, 0);
				points.set(23, 1);
				points.set(24, 0);
				points.set(25, 0);
				points.set(26, -5);
				points.set(27, 0);
			}

		}

		tokenCount = 15;
	}

	/**
	 * Sets winner the first time either side has borne off tokenCount stones, checking green
	 * first, and keeps that winner afterwards. tokenCount is 0 until an init method runs, so
	 * before that the green check succeeds at once.
	 */
	public boolean gameEnded() {

		if (winner != BGPlayer.BGNoPlayer) return true;

		if (tokensBearedOff(BGPlayer.BGGreenPlayer) < tokenCount
				&& tokensBearedOff(BGPlayer.BGRedPlayer) < tokenCount)
			return false;

		if (tokensBearedOff(BGPlayer.BGGreenPlayer) >= tokenCount)
			winner = BGPlayer.BGGreenPlayer;
		else
			winner = BGPlayer.BGRedPlayer;

		return true;
	}

	public BGPlayer gameWinner() {
		return winner;
	}

	public boolean isGammon() {
		return isGammon(BGPlayer.BGNoPlayer);
	}

	/**
	 * The loser (by default the winner's opponent) is gammoned when none of their stones is borne
	 * off and the game did not end with a rejected double.
	 */
	public boolean isGammon(BGPlayer player) {

		if (player == BGPlayer.BGNoPlayer)
			player = BGPlayer.opponent(gameWinner());

		return !doubleRejected && tokensBearedOff(player) == 0;
	}

	public boolean isBackgammon() {
		return isBackgammon(BGPlayer.BGNoPlayer);
	}

	/**
	 * A backgammon also needs a losing stone on the bar or on relative points 18 to 23, the points
	 * farthest from that player's own home.
	 */
	public boolean isBackgammon(BGPlayer player) {

		if(tavla) return false;

		if (player == BGPlayer.BGNoPlayer)
			player = BGPlayer.opponent(gameWinner());

		if (!isGammon(player))
			return false;

		if (tokensOnBar(player) > 0)
			return true;

		for (int p = 23; p > 17; --p)
			if (tokensAt(p, player) > 0)
				return true;

		return false;
	}

	public Vector<Integer> getPoints() {
		return points;
	}

	/**
	 * Point i is i + 1 pips from bearing off and the bar counts 25. For example, two stones on
	 * point 5 and one on the bar give 2*6 + 25 = 37.
	 */
	public int pip(BGPlayer player) {

		int ret = 0;

		for (int i = 0; i < kPointCount; ++i)
			ret += tokensAt(i, player) * (i + 1);

		ret += tokensOnBar(player) * (kPointCount + 1);

		return ret;
	}

	public void commit() {
		moveStack.clear();
	}

	public Vector<Vector<BGMove>> getMoveStack() {
		return moveStack;
	}

	/**
	 * Vector.setSize drops entries past the count, or pads with null entries when the count is
	 * larger.
	 */
	public void trimMoveStack(int moveStackCount) {
		moveStack.setSize(moveStackCount);
	}

	public int undoesLeft() {
		return moveStack.size();
	}

	/**
	 * Reverts the newest move-stack entry and returns the reversing moves. The mover's stone goes
	 * back first, so when the hit stone then leaves its bar, the target no longer holds a lone
	 * mover stone for moveUnchecked to wipe. On an empty stack, lastElement throws.
	 */
	public Vector<BGMove> undoLast() {

		Vector<BGMove> last = moveStack.lastElement();

		Vector<BGMove> ret = new Vector<BGMove>();

		{
			BGMove m = last.get(0);

			moveUnchecked(realPoint(m.to, m.player), realPoint(m.from, m.player), m.player);

			ret.add(new BGMove(m.to, m.from, m.player));
		}
		if(last.size() > 1) {
			BGMove m = last.get(1);

			moveUnchecked(realPoint(m.to, m.player), realPoint(m.from, m.player), m.player);

			ret.add(new BGMove(m.to, m.from, m.player));
		}

		moveStack.remove(last);

		return ret;
	}

	/**
	 * Plays the moves through move, where refused ones return -1 and change nothing, then returns
	 * the resulting slot vector and restores the saved points and undo stack. Dice, cube and
	 * winner are untouched, because move never changes them.
	 */
	public Vector<Integer> simulateMoves(Vector<BGMove> moves) {

		Vector<Integer> pointsTmp = new Vector<Integer>(points);
		Vector<Vector<BGMove>> moveStackTmp = new Vector<Vector<BGMove>>(moveStack);

		for(BGMove m : moves)
			move(m.from, m.to, m.player);

		Vector<Integer> ret = points;

		points = pointsTmp;
		moveStack = moveStackTmp;

		return ret;
	}
	
	/**
	 * Writes the slots, undo stack, last roll, cube, winner, token count and the rejected-double
	 * flag. The pip object is derived and Deserialize does not read it; rollsLeft and tavla are
	 * not written.
	 */
	public void Serialize(JSONObject json) throws JSONException {

		JSONArray jPoints = new JSONArray();

		for (Integer j : points)
			jPoints.put((int)j);

		json.put("points", jPoints);

		JSONArray jMoveStack = new JSONArray();

		for(Vector<BGMove> step : moveStack) {

			JSONArray jStep = new JSONArray();

			for(BGMove m : step) {
				JSONObject jMove = new JSONObject();
				jMove.put("from", m.from);
				jMove.put("to", m.to);
				jMove.put("player", m.player.toInt());

				jStep.put(jMove);
			}

			jMoveStack.put(jStep);
		}

		json.put("moveStack", jMoveStack);

		JSONObject jLastRoll = new JSONObject();
		jLastRoll.put("roll1", lastRoll.roll1);
		jLastRoll.put("roll2", lastRoll.roll2);

		json.put("lastRoll", jLastRoll);
		json.put("doublingCubeValue", doublingCubeValue);
		json.put("doublingCubeOwner", doublingCubeOwner.toInt());
		json.put("winner", winner.toInt());
		json.put("tokenCount", tokenCount);
		
		{
			JSONObject jPip = new JSONObject();
			
			jPip.put("green", pip(BGPlayer.BGGreenPlayer));
			jPip.put("red", pip(BGPlayer.BGRedPlayer));
			
			json.put("pip", jPip);
		}
		json.put("doubleRejected", doubleRejected);
	}

	/**
	 * points and moveStack are optional, but every other key is required, and getInt or getBoolean
	 * throws JSONException when one is missing. Points are written by index into the existing 28
	 * slots. The roll object is changed in place, so a BGRoll shared through setLastRoll sees the
	 * new values.
	 */
	public void Deserialize(JSONObject json) throws JSONException {

		JSONArray jPoints = json.optJSONArray("points");

		for(int i = 0; jPoints != null && i < jPoints.length(); ++i)
			points.set(i, jPoints.getInt(i));

		moveStack.clear();

		JSONArray jMoveStack = json.optJSONArray("moveStack");

		for(int i = 0; jMoveStack != null && i < jMoveStack.length(); ++i) {
			JSONArray jStep = jMoveStack.optJSONArray(i);

			Vector<BGMove> step = new Vector<BGMove>();

			for(int j = 0; jStep != null && j < jStep.length(); ++j) {

				JSONObject jMove = jStep.getJSONObject(j);

				BGMove m = new BGMove();

				m.from = jMove.getInt("from");
				m.to = jMove.getInt("to");
				m.player = BGPlayer.fromInt(jMove.getInt("player"));

				step.add(m);
			}

			moveStack.add(step);
		}

		JSONObject jLastRoll = json.getJSONObject("lastRoll");

		lastRoll.roll1 = jLastRoll.getInt("roll1");
		lastRoll.roll2 = jLastRoll.getInt("roll2");

		doublingCubeValue = json.getInt("doublingCubeValue");

		doublingCubeOwner = BGPlayer.fromInt(json.getInt("doublingCubeOwner"));

		winner = BGPlayer.fromInt(json.getInt("winner"));

		tokenCount = json.getInt("tokenCount");
		
		doubleRejected = json.getBoolean("doubleRejected");
	}

	/**
	 * Drops the whole shared cache; maxMoves rebuilds entries as needed, so only speed is
	 * affected.
	 */
	public static void didReceiveMemoryWarning() {
		maxMoveMap.clear();
	}
}
