/*
 * Maps each achievement, looked up by its appleId string, to a Google Play Games id and reports
 * progress through a GoogleApiClient kept in static state. The activity lifecycle must forward its
 * calls to onStart, onStop and onActivityResult. The first started activity builds a GameHelper,
 * and only a successful sign-in sets googleGames, which every reporting method checks first.
 * stages decides how a constant is reported: 0 as a leaderboard score, 1 as a single unlock, and
 * larger values as incremental steps. Sign-in progress goes to the optional SignInListener.
 */
package com.ixredex.game.backgammon.util;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.ixredex.app.basegameutils.GameHelper;
import com.ixredex.game.backgammon.R;
import com.ixredex.game.backgammon.dialog.Dialog;

public enum Achievement {

	BEGINNERS_LUCK_CLASSIC(1, "BeginnersLuckClassic", "CgkI2oSpvKQJEAIQBQ"),
	BEGINNERS_LUCK_NACKGAMMON(1, "BeginnersLuckNackgammon", "CgkI2oSpvKQJEAIQBg"),
	DICES_ARE_NOT_RIGGED(50, "DicesAreNotRigged", "CgkI2oSpvKQJEAIQAQ"),
	BAR_MASTER(1, "BarMaster", "CgkI2oSpvKQJEAIQBA"),
	BACKGAMMON_PROFESSIONAL(10, "BackgammonProfessional", "CgkI2oSpvKQJEAIQCg"),
	BACKGAMMON_VETERAN(100, "BackgammonVeteran", "CgkI2oSpvKQJEAIQDw"),
	MEGA_STREAKER(1, "MegaStreaker", "CgkI2oSpvKQJEAIQEA"),
	HARD_WINNER(10, "HardWinner", "CgkI2oSpvKQJEAIQCQ"),
	GOOD_GAMER(10, "GoodGamer", "CgkI2oSpvKQJEAIQCA"),
	EASY_GAMER(10, "EasyGamer", "CgkI2oSpvKQJEAIQBw"),
	BACKGAMMON_CAPTURER(1, "BackgammonCapturer", "CgkI2oSpvKQJEAIQAg"),
	BACKGAMMON_CAPTURER_PRO(1, "BackgammonCapturerPro", "CgkI2oSpvKQJEAIQAw"),
	AVOID_CAPTURES_IN_MEDIUM(1, "AvoidCapturesInMedium", "CgkI2oSpvKQJEAIQCw"),
	AVOID_CAPTURES_IN_HARD(1, "AvoidCapturesInHard", "CgkI2oSpvKQJEAIQDA"),
	BACKGAMMON_SEMI_VETERAN(50, "BackgammonSemiVeteran", "CgkI2oSpvKQJEAIQGQ"),
	BACKGAMMON_LOVER(25, "BackgammonLover", "CgkI2oSpvKQJEAIQDQ"),

	NACKGAMMON(10, "grp.nackgammon", "CgkI2oSpvKQJEAIQEg"),
	KICK_EM_OUT(20, "grp.kickemout", "CgkI2oSpvKQJEAIQEw"),
	ALL_IN(1, "grp.allin", "CgkI2oSpvKQJEAIQFA"),
	ALL_MY_FRIENDS(10, "grp.allmyfriends", "CgkI2oSpvKQJEAIQFQ");

	public static GameHelper googleHelper;
	/**
	 * Set only in onSignInSucceeded and cleared in onStopReally; while it is null, add, update and
	 * unlock do nothing.
	 */
	protected static GoogleApiClient googleGames;
	/**
	 * The activity tracked as started; it launches the Play Games screens and gets the helper
	 * rebuilt when another activity stops.
	 */
	private static Activity activity;
	public static SignInListener listener;

	private final int stages;
	private final String appleId;
	private final String googleId;

	private Achievement(int stages, String appleId, String googleId) {
		this.stages = stages;
		this.appleId = appleId;
		this.googleId = googleId;
	}

	/**
	 * Linear search on appleId, not on the enum name or googleId; returns null when nothing
	 * matches.
	 */
	public static Achievement get(String name) {
		for (Achievement ach: values()) {
			if (ach.appleId.equals(name)) return ach;
		}
		return null;
	}

	public static void onStart(Activity activity) {
		// Only the first activity to start sets the helper up; later ones just replace the tracked
		// reference.
		if (Achievement.activity == null) onStartReally(activity);
		Achievement.activity = activity;

	}

	public static void onStop(Activity activity) {
		// The helper is torn down on every stop. If a different activity is still tracked, the
		// helper is rebuilt for it, e.g. when B starts after A and then A stops.
		onStopReally(activity);
		if (Achievement.activity == activity) {
			Achievement.activity = null;
		} else if (Achievement.activity != null) {
			onStartReally(Achievement.activity);
		}
	}

	private static void onStartReally(final Activity activity) {
		if (checkPlayServices(activity)) {
			if (googleHelper == null) {
				// Built once per start cycle; the subclass adds the AppInvite API and anchors Play
				// Games popups at the top left.
				googleHelper = new GameHelper(activity, 1) {
					public GoogleApiClient.Builder createApiClientBuilder() {
						GoogleApiClient.Builder builder = super.createApiClientBuilder();
						builder.addApi(AppInvite.API);
						builder.setGravityForPopups(Gravity.TOP | Gravity.LEFT);
						return builder;
					}
				};
				googleHelper.setup(new GameHelper.GameHelperListener() {
					public void onSignInSucceeded() {
						// The null checks drop callbacks that arrive after onStopReally has
						// discarded this helper.
						if (googleHelper != null) {
							googleGames = googleHelper.getApiClient();
							AppInvite.AppInviteApi.getInvitation(googleGames, activity, true);
							if (listener != null) listener.signedIn();
						}
					}

					public void onSignInFailed() {
						if (googleHelper != null && listener != null) listener.failed();
					}
				});
			}
		}
		// The helper is null here only when Play Services are unavailable; then nothing starts and
		// started is not reported.
		if (googleHelper != null) {
			googleHelper.onStart(activity);
			if (listener != null) listener.started();
		}
	}

	private static void onStopReally(Activity activity) {
		if (googleHelper != null) {
			// googleGames is cleared first so reporting calls become no-ops; dropping the helper
			// makes the next start build a fresh one.
			googleGames = null;
			googleHelper.onStop();
			googleHelper = null;
		}
	}

	public static void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent) {
		if (googleHelper != null) googleHelper.onActivityResult(requestCode, responseCode, intent);
	}

	public void add(float percent) {
		if (stages == 0) throw new IllegalStateException("Is a leaderboard");
		// Converts a percentage into steps, e.g. 10 percent of 50 stages rounds to 5. The int
		// result widens to long, so the add(long) overload handles it.
		int diff = Math.round((percent * stages) / 100f);
		add(diff);
	}

	public void add(final long points) {
		if (stages == 0) {
			if (googleGames != null) {
				// Leaderboard path: loads the player-centred all-time public score with a forced
				// reload, then submits the old score plus points.
				PendingResult<Leaderboards.LoadScoresResult> result = Games.Leaderboards.loadPlayerCenteredScores(googleGames, googleId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 1, true);
				result.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
					public void onResult(Leaderboards.LoadScoresResult result) {
						LeaderboardScoreBuffer scores = result.getScores();
						if (scores != null) {
							long old = 0;
							// The old score is kept only when exactly one entry comes back and its
							// holder is the same object as the current player; otherwise points
							// alone is submitted.
							if (scores.getCount() == 1 && scores.get(0).getScoreHolder() == Games.Players.getCurrentPlayer(googleGames)) {
								old = scores.get(0).getRawScore();
							}
							scores.close();
							Games.Leaderboards.submitScore(googleGames, googleId, old + points);
						}
					}
				});
			}
		} else if (googleGames != null) {
			// A one-stage achievement is unlocked whatever points is; multi-stage ones are
			// incremented by points cast to int.
			if (stages == 1) {
				Games.Achievements.unlock(googleGames, googleId);
			} else {
				Games.Achievements.increment(googleGames, googleId, (int) points);
			}
		}
	}

	/**
	 * Sets an absolute value rather than adding one: leaderboards get points submitted directly,
	 * and achievements are raised to points steps by incrementing by the shortfall.
	 */
	public void update(final long points) {
		if (stages == 0) {
			if (googleGames != null) {
				Games.Leaderboards.submitScore(googleGames, googleId, points);
			}
		} else if (googleGames != null) {
			PendingResult<Achievements.LoadAchievementsResult> r = Games.Achievements.load(googleGames, true);
			r.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
				public void onResult(Achievements.LoadAchievementsResult result) {
					AchievementBuffer achievements = result.getAchievements();
					if (achievements != null) {
						for (int i = achievements.getCount() - 1; i >= 0; --i) {
							com.google.android.gms.games.achievement.Achievement achievement = achievements.get(i);
							if (googleId.equals(achievement.getAchievementId())) {
								// E.g. points 30 with 25 current steps increments by 5; nothing
								// happens when the current steps already reach points.
								long diff = points - achievement.getCurrentSteps();
								if (diff > 0) Games.Achievements.increment(googleGames, googleId, (int) diff);
							}
						}
						achievements.close();
					}
				}
			});
		}
	}

	public void unlock() {
		if (stages == 0) throw new IllegalStateException("Is a leaderboard");
		if (googleGames != null) Games.Achievements.unlock(googleGames, googleId);
	}

	public static void showAchievements() {
		if (googleHelper != null) {
			// When not signed in, this starts interactive sign-in instead of opening the list.
			if (!googleHelper.isSignedIn()) {
				googleHelper.beginUserInitiatedSignIn();

			} else if (googleGames != null) {
				try {
					activity.startActivityForResult(Games.Achievements.getAchievementsIntent(googleGames), 9002);
				} catch (RuntimeException e) {
					new Dialog(activity, false, R.string.Not_available).show();
				}
			}
		} else if (activity != null) {
			new Dialog(activity, false, activity.getString(R.string.Not_available)).show();
		}
	}

	public static void showLeaderboards() {
		// A single leaderboard is shown directly, otherwise the overview of all leaderboards
		Achievement board = null;
		// Stops at the second stages-0 constant and resets board to null, so the all-leaderboards
		// screen opens. With none found, board also stays null, which is the case for every
		// current constant.
		for (Achievement a: values()) {
			if (a.stages == 0) {
				if (board != null) {
					board = null;
					break;
				}
				board = a;
			}
		}
		showLeaderboard(board);
	}

	private static void showLeaderboard(Achievement a) {
		if (googleHelper != null) {
			if (!googleHelper.isSignedIn()) {
				googleHelper.beginUserInitiatedSignIn();

			} else if (googleGames != null) {
				Intent intent = (a != null) ? Games.Leaderboards.getLeaderboardIntent(googleGames, a.googleId) : Games.Leaderboards.getAllLeaderboardsIntent(googleGames);
				activity.startActivityForResult(intent, 9002);
			}
		}
	}

	private static boolean checkPlayServices(Activity activity) {
		try {
			// Any result other than SUCCESS, and any exception from the check, counts as
			// unavailable.
			int api = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
			if (api == ConnectionResult.SUCCESS) {
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * started follows each helper onStart, and signedIn and failed follow the sign-in callbacks;
	 * all are skipped while listener is null.
	 */
	interface SignInListener {
		public void started();

		public void signedIn();

		public void failed();
	}
}
