/*
 * Lays out two dice side by side with a status label, and tracks which rolled values the current
 * player can still move with. A roll, random or given, fills the move list with both values, or
 * four copies on a double. consumeMove takes values out as checkers move and stacks them so
 * restoreLastMove can undo them in reverse order, and most changes are pushed to the board through
 * setRollsLeft. The opening roll throws the dice one at a time through startRoll1, then startRoll2
 * or rollDieWithResult, to decide who starts. A board must be set before rolling or moving, since
 * those calls update it.
 */
package com.ixredex.game.backgammon.exjni;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import com.ixredex.game.backgammon.App;
import com.ixredex.game.backgammon.R;

import java.util.Vector;

class BGDiceNode extends Node {
	// member variables
	private Vector<Integer> m_moves = new Vector<Integer>();
	/**
	 * Values taken by consumeMove, newest last, so restoreLastMove can pop them; a move using both
	 * dice is stored once as their sum, and each roll empties it.
	 */
	private Vector<Integer> restoreStack = new Vector<Integer>();
	/**
	 * Set by each roll when both dice match; it switches split, consumeMove and restoreLastMove to
	 * arithmetic in steps of one die.
	 */
	private boolean m_bDouble;
	private Board m_pBoard;
	private Label m_pInfo;
	private BGDie m_pDie1;
	private BGDie m_pDie2;
	private boolean m_bMirror;

	public BGDiceNode(Context context) {
		super(context);

		// Pixel dimensions are divided by display density, so spacing and die height are in
		// density-independent units.
		final int spacing = Math
				.round(getResources().getDimensionPixelSize(R.dimen.game_dice_spacing)
						/ getResources().getDisplayMetrics().density);
		final int diceHeight = Math
				.round(getResources().getDimensionPixelSize(R.dimen.game_dice_height)
						/ getResources().getDisplayMetrics().density);

		m_pDie1 = new BGDie(context);
		m_pDie1.setDiceHeight(diceHeight);
		// Wide enough for two dice plus nine spacings, and one spacing taller than a die above and
		// below.
		setContentSize(m_pDie1.getContentWidth() * 2 + 9 * spacing,
				m_pDie1.getContentHeight() + 2 * spacing);
		m_pDie1.setAnchorPoint(1, 0.5f);
		// Die 1 is anchored on its right edge and die 2 on its left, both about the centre,
		// leaving a gap of one spacing minus the highlight pad between them.
		m_pDie1.setPosition((getContentWidth() + m_pDie1.getHighlightPad() - spacing) / 2,
				getContentHeight() / 2);
		addView(m_pDie1);

		m_pDie2 = new BGDie(context);
		m_pDie2.setDiceHeight(diceHeight);
		m_pDie2.setAnchorPoint(0, 0.5f);
		m_pDie2.setPosition((getContentWidth() - m_pDie2.getHighlightPad() + spacing) / 2,
				getContentHeight() / 2);
		addView(m_pDie2);

		m_pInfo = new Label(context, context.getString(R.string.server_wait),
				getResources().getDimension(R.dimen.text_medium)
						/ getResources().getDisplayMetrics().scaledDensity);
		m_pInfo.setAnchorPoint(0.5f, 0.5f);
		// Sized to the space left of die 1 plus one spacing, and made fully transparent until
		// rolling starts.
		m_pInfo.setContentSize(m_pDie1.getPositionX() - m_pDie1.getContentWidth() + spacing,
				getContentHeight());
		m_pInfo.runAction(new FadeOut(0.0f));
		addView(m_pInfo);
	}

	// member functions
	public Vector<Integer> getMoves() {
		// Returns a copy, so changes by the caller don't reach m_moves.
		return new Vector<Integer>(m_moves);
	}

	public Board getBoard() {
		return m_pBoard;
	}

	public void setBoard(Board board) {
		m_pBoard = board;
	}

	public void setMirror(boolean mirror) {
		m_bMirror = mirror;
		m_pDie1.setMirror(mirror);
		m_pDie2.setMirror(mirror);
	}

	public void setComputer(BGPlayer player) {
		m_pDie1.setComputer(player);
		m_pDie2.setComputer(player);
	}

	public float getSpeed() {
		return m_pDie1.getSpeed();
	}

	public int movesLeft() {
		return m_moves.size();
	}

	/**
	 * Turns a move distance into the die steps that cover it. From the bar the smaller die comes
	 * first and the larger is added unless the distance equals the smaller: dice 2 and 5 give [2]
	 * for 2 and [2, 5] otherwise. Elsewhere, a distance larger than both dice becomes die 1 then
	 * die 2, or on a double ceil(distance / die) equal steps, so 3-3 gives [3, 3, 3] for 8 or 9;
	 * any other distance stays one step.
	 */
	public Vector<Integer> split(int dieResult, boolean isBar) {
		Vector<Integer> moveSequence = new Vector<Integer>();
		if (isBar) {
			int min = Math.min(m_pDie1.getRollValue(), m_pDie2.getRollValue());
			moveSequence.add(min);
			if (dieResult != min) {
				moveSequence.add(Math.max(m_pDie1.getRollValue(), m_pDie2.getRollValue()));
			}
		} else {
			if (dieResult > m_pDie1.getRollValue() && dieResult > m_pDie2.getRollValue()) {
				if (m_bDouble) {
					int stepSize = m_pDie1.getRollValue();
					int stepCount = (int) Math.ceil((double) dieResult / m_pDie1.getRollValue());
					for (int i = 0; i < stepCount; i++) {
						moveSequence.add(stepSize);
					}
				} else {
					moveSequence.add(m_pDie1.getRollValue());
					moveSequence.add(m_pDie2.getRollValue());
				}
			} else {
				moveSequence.add(dieResult);
			}
		}
		return moveSequence;
	}

	/**
	 * Removes the values spent on a move and dims or marks the dice to match. A negative argument
	 * is a distance that may be shorter than the die used, and is first rounded up to a die value.
	 * A value matching neither a remaining entry nor the sum of the first two changes nothing and
	 * skips the board update.
	 */
	public void consumeMove(int dieResult) {
		if (dieResult < 0) {
			int value = Math.abs(dieResult);
			if (m_bDouble) {
				// Rounds up to whole steps: with 2-2, distance 5 becomes 2 × 3 = 6.
				dieResult = m_pDie1.getRollValue()
						* (int) Math.ceil((double) value / m_pDie1.getRollValue());
			} else if (m_moves.size() > 1) {
				int low = Math.min(m_pDie1.getRollValue(), m_pDie2.getRollValue());
				int high = Math.max(m_pDie1.getRollValue(), m_pDie2.getRollValue());
				// Picks the smallest die or sum that covers the distance: with 2 and 5, distance 1
				// or 2 gives 2, 3 to 5 gives 5, 6 or more gives 7.
				if (value < low) {
					dieResult = low;
				} else if (value == low) {
					dieResult = low;
				} else {
					if (value <= high) {
						dieResult = high;
					} else {
						dieResult = low + high;
					}
				}
			} else {
				// With one value left, that value is taken whatever the distance.
				dieResult = m_moves.get(0);
			}
		}

		if (m_bDouble) {
			int stepSize = m_pDie1.getRollValue();
			// Integer division gives how many entries are spent, e.g. 6 with 2-2 removes three;
			// each is stacked on its own so undo returns one step at a time.
			int partial = dieResult / stepSize;
			for (int i = 0; i < partial; i++) {
				m_moves.remove(m_moves.size() - 1);
				restoreStack.add(stepSize);
			}

			// The remaining count sets the marks: three left marks one use on die 1, two marks
			// both on die 1, one adds a mark on die 2, none marks both on die 2.
			int count = m_moves.size();
			if (count < 4) {
				m_pDie1.setDiceOneDoubleUsed();
			}
			if (count < 3) {
				m_pDie1.setDiceTwoDoublesUsed();
			}
			if (count < 2) {
				m_pDie2.setDiceOneDoubleUsed();
			}
			if (count < 1) {
				m_pDie2.setDiceTwoDoublesUsed();
			}
		} else if (m_moves.remove(Integer.valueOf(dieResult))) {
			// Values differ on a non-double, so the die with the matching value is the one dimmed.
			if (dieResult == m_pDie1.getRollValue()) {
				m_pDie1.fadeOut();
			} else {
				m_pDie2.fadeOut();
			}
			restoreStack.add(dieResult);
		} else if (dieResult == m_moves.get(0) + m_moves.get(1)) {
			m_moves.clear();
			m_pDie1.fadeOut();
			m_pDie2.fadeOut();
			restoreStack.add(dieResult);
		} else {
			return;
		}
		m_pBoard.setRollsLeft(m_moves);
	}

	/**
	 * Undoes the latest consumeMove entry; restoreStack must not be empty.
	 */
	public void restoreLastMove() {
		int lastMove = restoreStack.remove(restoreStack.size() - 1);
		m_moves.add(lastMove);

		if (m_bDouble) {
			m_pDie1.setDiceNormal();
			m_pDie2.setDiceNormal();

			// The dice are reset first because the marks only add; reapplying them from the new
			// count gives the right state, e.g. three entries back marks one use on die 1.
			int count = m_moves.size();
			if (count < 4) {
				m_pDie1.setDiceOneDoubleUsed();
			}
			if (count < 3) {
				m_pDie1.setDiceTwoDoublesUsed();
			}
			if (count < 2) {
				m_pDie2.setDiceOneDoubleUsed();
			}
			if (count < 1) {
				m_pDie2.setDiceTwoDoublesUsed();
			}
		} else {
			if (lastMove == m_pDie1.getRollValue()) {
				m_pDie1.fadeIn();
			} else if (lastMove == m_pDie2.getRollValue()) {
				m_pDie2.fadeIn();
			} else {
				// A move with both dice gives both values back.
				m_pDie1.fadeIn();
				m_pDie2.fadeIn();
				// The popped sum is replaced by die 1's value and die 2's value is appended, so
				// both come back as separate entries.
				m_moves.set(m_moves.size() - 1, m_pDie1.getRollValue());
				m_moves.add(m_pDie2.getRollValue());
			}
			// With both values back, die 1's value is put first so the list matches the order a
			// roll builds.
			if (m_moves.size() == 2) {
				if (m_moves.get(0) != m_pDie1.getRollValue()) {
					Integer c = m_moves.get(0);
					m_moves.set(0, m_moves.get(1));
					m_moves.set(1, c);
				}
			}
		}
		m_pBoard.setRollsLeft(m_moves);
	}

	public void roll() {
		restoreStack.clear();
		m_pDie1.fadeIn();
		m_pDie2.fadeIn();
		m_pDie1.glowOff();
		m_pDie2.glowOff();
		m_pDie1.roll();
		m_pDie2.roll();
		m_moves.clear();
		m_moves.add(m_pDie1.getRollValue());
		m_moves.add(m_pDie2.getRollValue());
		// On a double two more copies are added, giving four moves of the same value.
		m_bDouble = m_pDie1.getRollValue() == m_pDie2.getRollValue();
		if (m_bDouble) {
			m_moves.add(m_pDie1.getRollValue());
			m_moves.add(m_pDie2.getRollValue());
		}
		m_pBoard.setRollsLeft(m_moves);

	}

	public void setRollValues(int die1, int die2) {
		setRollValues(die1, die2, true, true);
	}

	/**
	 * When anim is false the dice are not re-rolled, so the moves come from the values already
	 * shown rather than from die1 and die2; fadeIn false keeps the current alpha.
	 */
	public void setRollValues(int die1, int die2, boolean anim, boolean fadeIn) {
		restoreStack.clear();
		if (fadeIn) {
			m_pDie1.fadeIn();
			m_pDie2.fadeIn();
		}
		m_pDie1.glowOff();
		m_pDie2.glowOff();
		if (anim) {
			m_pDie1.roll(die1);
			m_pDie2.roll(die2);
		}
		m_moves.clear();
		m_moves.add(m_pDie1.getRollValue());
		m_moves.add(m_pDie2.getRollValue());
		m_bDouble = m_pDie1.getRollValue() == m_pDie2.getRollValue();
		if (m_bDouble) {
			m_moves.add(m_pDie1.getRollValue());
			m_moves.add(m_pDie2.getRollValue());
		}
		m_pBoard.setRollsLeft(m_moves);

	}

	public void setOppTurn(BGPlayer player) {
		m_pDie1.setDiceNormal();
		m_pDie2.setDiceNormal();
		m_pDie1.glowOff();
		m_pDie2.glowOff();
		m_pDie1.fadeOut();
		m_pDie2.fadeOut();
		if (player == BGPlayer.BGGreenPlayer) {
			m_pDie1.setDiceWhite();
			m_pDie2.setDiceWhite();
		} else {
			m_pDie1.setDiceBrown();
			m_pDie2.setDiceBrown();
		}
	}

	public void setTurnToRoll(BGPlayer player) {
		m_pDie1.setDiceNormal();
		m_pDie2.setDiceNormal();
		// glowOn dims the dice, so fadeIn must follow it to show them at full strength with the
		// glow.
		m_pDie1.glowOn();
		m_pDie2.glowOn();
		m_pDie1.fadeIn();
		m_pDie2.fadeIn();
		if (player == BGPlayer.BGGreenPlayer) {
			m_pDie1.setDiceWhite();
			m_pDie2.setDiceWhite();
		} else {
			m_pDie1.setDiceBrown();
			m_pDie2.setDiceBrown();
		}
	}

	public void setStartingConfiguration() {
		// GreenRoll
		m_pDie1.setDiceNormal();
		m_pDie2.setDiceNormal();
		m_pDie1.glowOn();
		m_pDie2.glowOff();
		m_pDie2.fadeOut();
		m_pDie1.setDiceWhite();
		int midY = getContentHeight() / 2;
		int die2DiffY = m_pDie2.getPositionY() - midY;
		// Die 2 returns to the vertical middle only if it lies past it: at a larger Y normally, a
		// smaller Y when mirrored.
		if (m_bMirror ? die2DiffY < 0 : die2DiffY > 0) {
			m_pDie2.runAction(new MoveTo(App.settings.getSpeed(), m_pDie2.getPositionX(), midY));
		}
	}

	public void unhighlight() {
		m_pDie1.glowOff();
		m_pDie2.glowOff();
	}

	/**
	 * First half of the opening roll: die 1 is thrown while die 2 turns brown and glows to show it
	 * goes next.
	 */
	public void startRoll1() {
		m_pDie2.setDiceBrown();
		m_pDie1.fadeIn();
		m_pDie1.glowOff();
		m_pDie2.glowOn();
		m_pDie1.roll();
	}

	/**
	 * Builds a two-entry list and clears the double flag whatever the values, as the opening roll
	 * needs.
	 */
	public void buildMoves() {
		m_bDouble = false;
		m_moves.clear();
		m_moves.add(m_pDie1.getRollValue());
		m_moves.add(m_pDie2.getRollValue());
	}

	/**
	 * Throws die 2 and names who starts: equal values give BGNoPlayer so the opening roll is
	 * repeated; otherwise a higher die 1 gives green and a higher die 2 gives red, with a
	 * two-value move list for that first turn.
	 */
	public BGPlayer startRoll2() {
		m_pDie2.roll();
		m_pDie2.fadeIn();
		m_pDie2.glowOff();
		m_pBoard.setRollsLeft(m_moves);
		if (m_pDie1.getRollValue() == m_pDie2.getRollValue()) {
			return BGPlayer.BGNoPlayer;
		} else {
			buildMoves();
			if (m_pDie1.getRollValue() > m_pDie2.getRollValue()) {
				return BGPlayer.BGGreenPlayer;
			}
			return BGPlayer.BGRedPlayer;
		}
	}

	/**
	 * Any number other than 1 reads die 2.
	 */
	public int getDieResult(int dieNum) {
		if (dieNum == 1) {
			return m_pDie1.getRollValue();
		}
		return m_pDie2.getRollValue();
	}

	/**
	 * After die 1 the glow passes to die 2; die 2 finishes the opening roll by building moves and
	 * updating the board.
	 */
	public void rollDieWithResult(int dieNum, int result) {
		if (dieNum == 1) {
			m_pDie1.roll(result);
			m_pDie1.glowOff();
			m_pDie2.glowOn();
		} else {
			m_pDie2.roll(result);
			m_pDie2.glowOff();
			buildMoves();
			m_pBoard.setRollsLeft(m_moves);
		}
	}

	public void startRolling() {
		m_pDie1.glowOff();
		m_pDie1.fadeIn();
		m_pDie2.glowOff();
		m_pDie2.fadeIn();
		m_pInfo.setPosition(m_pInfo.getContentWidth() / 2, m_pDie1.getPositionY());
		m_pInfo.clearAnimation();
		// Each frame stores the label's alpha, scaled to 0–255, in its view id so
		// stopRollingWithResult can fade out from wherever the fade-in reached.
		AlphaAnimation anim = new AlphaAnimation(0f, 1f) {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				m_pInfo.setId(Math.round(t.getAlpha() * 0xff));
			}
		};
		// The label appears only after one second of rolling and takes half a second to reach full
		// opacity.
		anim.setStartOffset(1000);
		anim.setDuration(500);
		m_pInfo.startAnimation(anim);
	}

	public void stopRollingWithResult(int left, int right) {
		m_pInfo.clearAnimation();
		// Starts from the stored alpha, e.g. id 128 gives 128/255 ≈ 0.5; fill-after keeps the
		// label hidden once done.
		AlphaAnimation anim = new AlphaAnimation((float) m_pInfo.getId() / 0xff, 0);
		anim.setFillAfter(true);
		anim.setDuration(500);
		m_pInfo.startAnimation(anim);
		// Shows the given values with the roll animation, without resetting the dice alpha.
		setRollValues(left, right, true, false);
	}
}
