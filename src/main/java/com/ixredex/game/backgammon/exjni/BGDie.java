/*
 * Draws one die as a background sprite, a face sprite and a glow sprite centred in a node, and
 * holds its value from 1 to 6. A throw spins both sprites and flicks through random faces, then
 * updateRoll shows the face for the value. Colour moves the die to one end or the other of its
 * parent's height. Glow visibility depends on colour, glow state and which side the computer
 * plays. The parent calls setDiceHeight to size and centre the sprites.
 */
package com.ixredex.game.backgammon.exjni;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;

import com.ixredex.Utils;
import com.ixredex.game.backgammon.App;
import com.ixredex.game.backgammon.MatchActivity;

import java.util.Vector;

class BGDie extends Node {
	/**
	 * Spin length in seconds; the face flicker lasts 90% of it.
	 */
	public final static float kDiceAnimDuration = 0.4f;
	/**
	 * Alpha of a dimmed die, chosen by colour.
	 */
	public final static float kTransparentWhite = 0.55f;
	public final static float kTransparentBlack = 0.625f;

	/**
	 * The background is m_height square; the face is scaled by the ratio of the two images'
	 * intrinsic heights so it keeps its size relative to the background.
	 */
	private void refreshDiceHeight() {
		m_pDiceBG.setContentSize(Math.round(m_height), Math.round(m_height));
		m_pDice.setContentSize(
				Math.round(
						m_height * m_pDice.getBackground().getIntrinsicHeight()
								/ m_pDiceBG.getBackground().getIntrinsicHeight()),
				Math.round(
						m_height * m_pDice.getBackground().getIntrinsicHeight()
								/ m_pDiceBG.getBackground().getIntrinsicHeight()));
	}

	public BGDie(Context context) {
		super(context);
		m_bRollable = true;
		m_diceBGColor = Color.WHITE;
		m_bWhite = true;
		m_diceMotivesBlack = new Vector<String>();
		m_diceMotivesWhite = new Vector<String>();
		for (int i = 1; i <= 6; ++i) {
			m_diceMotivesWhite.add("dice_motive_b_" + i + ".png");
			m_diceMotivesBlack.add("dice_motive_" + i + ".png");
		}

		// Starts showing 5; face index 4 because faces are indexed by value minus one.
		m_iRollValue = 5;
		m_currentDiceMotives = m_diceMotivesBlack;
		m_pDiceBG = new Sprite(getContext(), "dice.png");
		m_pDiceBG.setAnchorPoint(0.5f, 0.5f);
		addView(m_pDiceBG);
		m_pDice = new Sprite(getContext(), m_currentDiceMotives.get(4));
		m_pDice.setAnchorPoint(0.5f, 0.5f);
		addView(m_pDice);
		m_pDiceGlow = new Sprite(getContext(), "dice_glow.png");
		m_pDiceGlow.setAnchorPoint(0.5f, 0.5f);
		addView(m_pDiceGlow);
		glowOff();
	}

	public void setDiceHeight(float diceHeight) {
		m_height = diceHeight;
		refreshDiceHeight();
		// The node and glow take the glow image's size at the same scale, so the glow overhangs
		// the die by the total getHighlightPad returns.
		float size = diceHeight * m_pDiceGlow.getBackground().getIntrinsicHeight()
				/ m_pDiceBG.getBackground().getIntrinsicHeight();
		setContentSize(Math.round(size), Math.round(size));
		m_pDiceGlow.setContentSize(Math.round(size), Math.round(size));
		m_pDiceBG.setPosition(size / 2, size / 2);
		m_pDice.setPosition(size / 2, size / 2);
		m_pDiceGlow.setPosition(size / 2, size / 2);
	}

	public int getHighlightPad() {
		return m_pDiceGlow.getContentWidth() - m_pDiceBG.getContentWidth();
	}

	public void roll() {
		if (m_bRollable) {
			stopFlash();
			int rand;
			// The loop rejects any value from the activity's random source outside 1 to 6; the
			// local branch, nextInt(6) + 1, is always in range.
			do {
				if (App.settings.isRandomOrgNumbersEnabled()) {
					rand = ((MatchActivity) getContext()).getRandomNumber();
				} else {
					rand = Utils.RND.nextInt(6) + 1;
				}
			} while (rand < 1 || rand > 6);
			roll(rand);
		}
	}

	public int getRollValue() {
		return m_iRollValue;
	}

	public void setRollValue(int value) {
		// Values outside 1 to 6 throw, since the value indexes six faces.
		if (value < 1 || value > 6) {
			throw new AssertionError();
		}

		m_iRollValue = value;
	}

	public void roll(int value) {
		setVisibility(VISIBLE);
		setRollValue(value);
		animDice();
	}

	public void setDiceColorBG(int color) {
		m_diceBGColor = color;
		m_pDiceBG.setColor(m_diceBGColor);
	}

	public void setMirror(boolean mirror) {
		m_bMirror = mirror;
	}

	public void setComputer(BGPlayer computer) {
		m_computer = computer;
	}

	public float getSpeed() {
		return App.settings.getSpeed() / 2.0f;
	}

	private void setDiceWhite(boolean white) {
		m_bWhite = white;
		int locHeightHalf = getContentHeight() / 2;
		int y = locHeightHalf;
		// Brown unmirrored or white mirrored sits half a die from Y zero; white unmirrored or
		// brown mirrored sits half a die from the parent's height.
		if (m_bMirror ^ m_bWhite) {
			y = ((Node) getParent()).getContentHeight() - locHeightHalf;
		}
		runAction(new MoveTo(getSpeed(), getPositionX(), y));
		// Glow visibility depends on colour, so it is recomputed.
		refreshGlow();
	}

	public void setDiceWhite() {
		setDiceWhite(true);
	}

	public void setDiceBrown() {
		setDiceWhite(false);
	}

	public void setDiceOneDoubleUsed() {
		m_pDiceBG.setSpriteFrame("dice_2.png", true);
		// The background colour is reapplied after each frame swap.
		setDiceColorBG(m_diceBGColor);
	}

	public void setDiceTwoDoublesUsed() {
		m_pDiceBG.setSpriteFrame("dice_3.png", true);
		setDiceColorBG(m_diceBGColor);
	}

	public void setDiceNormal() {
		m_pDice.setRotation(0.0f);
		m_pDiceBG.setRotation(0.0f);
		m_pDiceBG.setSpriteFrame("dice.png", true);
		setDiceColorBG(m_diceBGColor);
	}

	/**
	 * Cancels the spin and flicker, shows the face for the value and turns both sprites back
	 * upright in 0.1 s.
	 */
	public void updateRoll() {
		stopAllActions();
		m_pDice.stopAllActions();
		m_pDiceBG.stopAllActions();

		m_pDice.setSpriteFrame(m_currentDiceMotives.get(m_iRollValue - 1), true);
		m_pDice.runAction(new RotateTo(0.1f, 0.0f));
		m_pDiceBG.runAction(new RotateTo(0.1f, 0.0f));
	}

	public void startFlash() {
		// Fades the background to 64 of 255 in half a second, holds, fades back, forever;
		// stopFlash ends it and restores full alpha.
		_repFlashAction = new RepeatForever(new Sequence(new FadeTo(0.5f, 64),
				new DelayTime(0.5f), new FadeTo(0.5f, 255)));
		m_pDiceBG.runAction(_repFlashAction);
	}

	public void stopFlash() {
		if (_repFlashAction != null) {
			m_pDiceBG.stopAction(_repFlashAction);
			_repFlashAction = null;
			fadeIn();
		}
	}

	public void fadeIn() {
		m_pDice.setAlpha(1f);
		m_pDiceBG.setAlpha(1f);
	}

	public void fadeOut() {
		float factor = m_bWhite ? kTransparentWhite : kTransparentBlack;
		m_pDice.setAlpha(factor);
		m_pDiceBG.setAlpha(factor);
	}

	public void glowOn() {
		m_bGlow = true;
		// A glowing die is also dimmed.
		fadeOut();
		refreshGlow();
	}

	public void glowOff() {
		m_bGlow = false;
		refreshGlow();
	}

	private BGPlayer m_computer;
	private boolean m_bGlow;
	private boolean m_bMirror;
	private float m_height;
	private int m_diceBGColor;
	private boolean m_bWhite;
	private Vector<String> m_diceMotivesBlack;
	private Vector<String> m_diceMotivesWhite;
	private Vector<String> m_currentDiceMotives;
	private Sprite m_pDiceBG;
	private Sprite m_pDice;
	private Sprite m_pDiceGlow;
	private boolean m_bRollable;
	private int m_iRollValue;
	private RepeatForever _repFlashAction;
	private boolean m_bKeepRepeating;
	private int m_iQueuedResult;

	private void refreshGlow() {
		// Shows only when glow is on and either m_computer is BGNoPlayer or the colour check
		// passes: == binds tighter than ^, so a white die shows unless m_computer is green, a
		// brown one only when it is.
		m_pDiceGlow.setVisibility(m_bGlow && (m_computer == BGPlayer.BGNoPlayer
				|| m_bWhite ^ m_computer == BGPlayer.BGGreenPlayer) ? VISIBLE : INVISIBLE);
	}

	private Action anim() {
		// One rotate action runs on both sprites so they make a full turn together.
		Action rotate = new RotateBy(kDiceAnimDuration, 360.0f);
		m_pDiceBG.runAction(rotate);
		m_pDice.runAction(rotate);
		return new Action(kDiceAnimDuration * 0.9f) {
			@Override
			public void run(final Node v, final Runnable l) {
				final long startTime = SystemClock.uptimeMillis();
				final int id = v.getId();
				// cycle through random motives until the duration has elapsed
				new Runnable() {
					private float r;
					
					public void run() {
						// Progress is elapsed milliseconds over the duration in seconds times
						// 1000; e.g. 0.36 s ends after 360 ms. A change of the view's id also ends
						// the loop, and then the next action runs.
						r = (SystemClock.uptimeMillis() - startTime) / getDuration() / 1000.0f;
						if (id != v.getId() || r >= 1.0f) {
							if (l != null) {
								l.run();
							}
						} else {
							// Picks a face from the uptime modulo 6 and reposts itself for the
							// next frame.
							m_pDice.setSpriteFrame(m_currentDiceMotives.get((int)(SystemClock.uptimeMillis() % 6)), true);
							post(this);
						}
					}
				}.run();
			}
		};
	}

	private void animDice() {
		// The final face appears only after the flicker ends, through updateRoll.
		m_pDice.runAction(new Sequence(anim(),

				new CallFunc() {

					@Override
					public void run() {
						updateRoll();
					}
				}));
	}

	private Action getRandomMoveSeq() {
		final int backupX = m_pDiceBG.getPositionX();
		final int backupY = m_pDiceBG.getPositionY();

		Vector<Action> moves = new Vector<Action>();
		// Nine 0.02 s jumps by one random offset from -9 to 9 on both axes, then back to the
		// start: 0.2 s in all.
		for (int i = 0; i < 9; ++i) {
			int offset = Utils.RND.nextInt(10);
			if (Utils.RND.nextInt(2) == 0) {
				offset *= -1;
			}
			moves.add(new MoveTo(0.02f, backupX + offset, backupY + offset));
		}
		moves.add(new MoveTo(0.02f, backupX, backupY));

		return new Sequence(moves);
	}

	public void startRolling() {
		// Chains flicker cycles through repeatRoll until stopRollingWithResult clears the flag.
		m_bKeepRepeating = true;
		m_pDice.runAction(new Sequence(anim(),

				new CallFunc() {

					@Override
					public void run() {
						repeatRoll();
					}
				}));
	}

	private void repeatRoll() {
		if (m_bKeepRepeating) {
			m_pDice.runAction(new Sequence(anim(),

					new CallFunc() {

						@Override
						public void run() {
							repeatRoll();
						}
					}));
		}
	}

	public void stopRollingWithResult(int result) {
		m_bKeepRepeating = false;
		stopAllActions();

		// result must be 1 to 6, since updateRoll uses it to index the six faces.
		m_iRollValue = result;

		updateRoll();
	}
}
