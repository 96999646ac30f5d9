/*
 * Runs a backgammon match screen as one view layer: it builds point, bar, home and token views
 * from a Board model, turns touches and clicks into moves, and drives computer turns through
 * AIController. It also handles doubling, undo, replay of the last turn, saving, and the
 * end-of-game and end-of-tournament flow. Play advances through m_currentTurnState, a state
 * machine whose transitions are spread across onClick, the start-roll methods, rollDice,
 * performMove, nextTurn and switchPlayer, often after delays scheduled with runAction. The Board
 * holds the rules and positions and the node views mirror them; after each committed turn the
 * views are rebuilt from the Board, and m_vPoints maps each board index 0..27 to its node. Callers
 * construct the layer, call init to load prefs, sprite packs and layout, and then call newMatch or
 * loadMatch.
 */
package com.ixredex.game.backgammon.exjni;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixredex.Utils;
import com.ixredex.game.backgammon.App;
import com.ixredex.game.backgammon.MatchActivity;
import com.ixredex.game.backgammon.MatchResultActivity;
import com.ixredex.game.backgammon.R;
import com.ixredex.game.backgammon.TransitionActivity;
import com.ixredex.game.backgammon.dialog.Dialog;
import com.ixredex.game.backgammon.util.Achievement;
import com.ixredex.media.Soundtrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class BGGameLayer extends Sprite
        implements View.OnTouchListener, View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnClickListener
{
    private static final String		TAG				= "BGGameLayer";

    public final static boolean		BOT				= false;
    public final static boolean		BOT_RANDOM		= false;

    /**
     * Player whose turn the layer is running. It is BGNoPlayer while the opening roll is undecided
     * or tied, and in that case startGame and showStartRollResults restart the start roll.
     */
    protected BGPlayer				m_currentPlayer;
    /**
     * Decides which branch of onClick handles a tap. It is saved as its enum ordinal, so
     * reordering BGTurnState changes how existing save files are read back.
     */
    protected BGTurnState			m_currentTurnState;
    /**
     * AI moves still waiting to be shown. processAI fills it, and each scheduled showAIMove call
     * removes and plays the front entry.
     */
    protected Vector<AIMove>        m_savedMoves;
    protected Map<BGPlayer, String>m_mNames;

    /**
     * Point the human picked as a move source, or null when none is picked. A later tap on one of
     * its legal targets performs the move, and highlightPossibleTargets uses it to mark the
     * selection.
     */
    protected BGPointNode			m_pSelectedPoint;
    /**
     * Token being dragged, or null. Set in onClick when a legal source's top token is touched,
     * moved in onTouchMoved, and cleared on drop or cancel. m_grabbedTokenOrigin holds the spot it
     * snaps back to.
     */
    protected BGTokenNode			m_pGrabbedToken;

    /**
     * Board index to node: 0..23 are points, and the Board.kGreenBar, kRedBar, kGreenHome and
     * kRedHome keys hold the bars and homes. Which screen point sits under which key depends on
     * the orientation chosen in buildGameFromBoard.
     */
    protected Map<Integer, BGPointNode>		m_vPoints;
    /**
     * Per player, the token nodes on each point as they stood when copyPointOccupants last ran for
     * that player. phantomUndo reads the opponent's entry to put tokens back before a replay.
     */
    protected Map<BGPlayer, Map<Integer, Vector<BGTokenNode>>> m_vPointOccupantsCopy;

    protected BGDiceNode		m_pDiceNode;
    protected BGTutorNode		m_pTutor;
    protected BGBarNode			m_pGreenBar;
    protected BGBarNode			m_pRedBar;
    protected BGHomeNode		m_pGreenHome;
    protected BGHomeNode		m_pRedHome;
    protected Sprite        	m_pUndoButton;
    protected Sprite        	m_pPauseButton;
    protected Sprite        	m_pReplayButton;
    protected Sprite			m_pConfirmButton;
    protected BGInfoLayer		m_pInfoLayer;
    /**
     * Transparent token sprite that fakeMoveToken makes visible and animates, so a move can be
     * shown without moving a real token node.
     */
    protected Sprite			m_pFakeToken;

    /**
     * Layout values in density-scaled units, filled by loadLayout. drawInitial and
     * buildGameFromBoard read them, so loadLayout must run before either.
     */
    protected int				m_iMidX;
    protected int				m_iHomeX;
    protected int				m_iButtonHeight;
    protected Point				m_grabbedTokenOrigin;

    /**
     * Set while AI moves or a replay are shown; nextTurn and finishReplay clear it.
     */
    protected boolean			m_bReplaying;
    /**
     * Match id, set from the current time in seconds in newMatch. It names the save file
     * "<id>.save.json" in the app data directory.
     */
    protected int				m_iMatchID;

    /**
     * Static, so every instance shares it; loadLayout writes it.
     */
    protected static int		m_iMidY;

    protected Board				m_pBoard;
    protected TournamentInfo	m_pTourney;
    protected AIController		m_pAi;
    protected BGAIType			m_aiType;
    /**
     * Human or AI per player. newMatch derives it from the stored player names, and Deserialize
     * reads it back from a save.
     */
    protected Map<BGPlayer, BGPlayerType>	m_playerTypes = new HashMap<>();
    protected BGBoardType		m_boardType;
    protected BGTurnState		m_oldTurnState;
    /**
     * Difficulty from settings. newMatch maps values above 3, 2 and 1 to Expert, Hard and Medium,
     * and anything else to Easy.
     */
    protected float				m_aiDifficulty;
    /**
     * Set when a computer move captures a token, and reset in newGame. showWinMessage grants the
     * avoid-capture achievements only while it is false.
     */
    protected boolean			m_bHumanTokenCaptured;

    /**
     * Static and set by each constructor, so the most recently built layer's activity is the one
     * that getVariantResourceId, the dialogs and finish() use.
     */
    protected static MatchActivity matchActivity;

    protected boolean			m_useLiveDice;
    protected boolean			m_useTutor;
    protected boolean			m_useDoublingCube;
    /**
     * m_bDidUndo makes the next switchPlayer call return without switching; performMove clears it.
     * m_bGameForfeited is passed to tournament evaluation and stops nextTurn from switching
     * players on its own.
     */
    protected boolean			m_bDidUndo, m_bGameForfeited;
    protected BGDoublingCubeNode m_pDoublingCube;
    
    /**
     * Moves of the turn that was just finished, stored in view indexes by savePlayerMoves or
     * processAI. replayTurn plays them again.
     */
    protected Vector<AIMove>	m_lastAITurn;
    protected Soundtrack		soundtrack;

    /**
     * Static default preferences set in init. newMatch and Serialize read the player names from
     * it, so init must run before them.
     */
    static SharedPreferences	prefs;
    
    /**
     * The context must be a MatchActivity because it is cast and stored in the static
     * matchActivity. The layer listens to its own clicks so that taps outside the nodes reach
     * onClick.
     */
    public BGGameLayer(Context con)
    {
        super(con, null);

        m_vPointOccupantsCopy = new HashMap<>();
        m_savedMoves = new Vector<>();
        m_lastAITurn = new Vector<>();
        m_mNames = new HashMap<>();
	    soundtrack = App.instance.soundtrack;
	    
	    matchActivity = (MatchActivity) con;
        setOnClickListener(this);
    }

    /**
     * Builds a sibling resource name from the given id: it appends "320" when the screen height is
     * 320 and "_" when ads are shown. For example, entry "game_board_y" on a 320-high screen with
     * ads becomes "game_board_y320_", while with no ads on another height it stays "game_board_y".
     * getIdentifier returns 0 when no such resource exists.
     */
    static int getVariantResourceId(int id) {
	    Resources res = matchActivity.getResources();
        return res.getIdentifier(res.getResourceEntryName(id) + (MatchActivity.height == 320 ? "320" : "") + (matchActivity.noAds() ? "" : "_"),
                res.getResourceTypeName(id), res.getResourcePackageName(id));
    }

	public void close() {
		Sprite.clearCache();
	}


    /**
     * Removes every child and recreates the background, glossy overlay, decorations, dice,
     * optional doubling cube, info layer, undo button, tutor or confirm button, and pause and
     * replay buttons. Point and token nodes are not made here: buildGameFromBoard adds them
     * afterwards, inserting points just before the dice node. Relies on loadLayout having set
     * m_iMidY, m_iHomeX and m_iButtonHeight.
     */
    public void drawInitial()
    {
        int i;

        removeAllViews();
        if (m_mNames.get(BGPlayer.BGGreenPlayer).startsWith("\u007f"))
        	m_mNames.put(BGPlayer.BGGreenPlayer, "Computer");
        if (m_mNames.get(BGPlayer.BGRedPlayer).startsWith("\u007f"))
        	m_mNames.put(BGPlayer.BGRedPlayer, "Computer");

        int boardThemeNr = App.settings.getTheme() + 1;
        // Themes 2, 9 and 12 (settings value plus one) tile the background mirrored; all others
        // repeat it.
        Shader.TileMode mode = (boardThemeNr == 9 || boardThemeNr == 12 || boardThemeNr == 2) ?
                Shader.TileMode.MIRROR : Shader.TileMode.REPEAT;

        setSpriteFrame("game_bg.png");
        setContentSize(MatchActivity.width, MatchActivity.height);
        // The cast fails if the background is not a BitmapDrawable. In that case the error is
        // recorded with the theme and screen size, and drawing goes on with the default tiling.
        try {
            ((BitmapDrawable) getBackground())
                    .setTileModeXY(mode, mode);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("boardThemeNr=" + boardThemeNr
                    + ",width=" + MatchActivity.width + ",height=" + MatchActivity.height, e));
        }
        // Two overlays are drawn (i = 0 and 1) only for theme 1 when MatchActivity.down is
        // non-zero; otherwise the loop runs once with i = 1.
        i = boardThemeNr == 1 && MatchActivity.down != 0 ? 0 : 1;
        for(; i < 2; i++)
        {
            Sprite bgGlossy;
            if (matchActivity.noAds()) {
                bgGlossy = new Sprite(getContext(), "game_bg_b.png");
            } else {
                bgGlossy = new Sprite(getContext(), "game_bg_a1.png");
            }
            bgGlossy.setAnchorPoint(0, 0);
            bgGlossy.setPosition(0, 0);
            bgGlossy.setScaleX((float) getContentWidth() / bgGlossy.getContentWidth());
            // The vertical scale shrinks by down*i*1.3. For example, a 480-high layer, a 400-high
            // overlay, down 50 and i 1 give 480 / (400 + 65), about 1.03; with i 0 it is 1.2.
            bgGlossy.setScaleY(getContentHeight() / (bgGlossy.getContentHeight() +
                    MatchActivity.down*i*1.3f));
            addView(bgGlossy);
        }
        
        drawDecorations();
        
        // Pixel dimensions are divided by display density and rounded. For example, 90 px at
        // density 2 gives 45, the unit used for every position in this layer.
        int diceX = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_dice_x)/getResources().getDisplayMetrics().density);
        m_pDiceNode = new BGDiceNode(getContext());
        m_pDiceNode.setOnClickListener(this);
        m_pDiceNode.setAnchorPoint(0.5f, 0.5f);
        m_pDiceNode.setPosition(diceX, m_iMidY);
        addView(m_pDiceNode);

        // The cube node is created only when m_useDoublingCube is set; other code tests that flag
        // before using m_pDoublingCube.
        if (m_useDoublingCube)
        {
            int cubeX = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_doublingcube_x)/getResources().getDisplayMetrics().density);
            m_pDoublingCube = new BGDoublingCubeNode(getContext());
            m_pDoublingCube.setOnClickListener(this);
            m_pDoublingCube.setAnchorPoint(0.5f, 0.5f);
            m_pDoublingCube.setPosition(cubeX, m_iMidY);
            m_pDoublingCube.setCubeHeight(Math.round(getResources().getDimensionPixelSize(R.dimen.game_dice_height)/getResources().getDisplayMetrics().density));
            addView(m_pDoublingCube);
        }

        // Ad-showing screens use the BGInfoLayerAds variant of the info layer.
        if (matchActivity.noAds())
	        m_pInfoLayer = new BGInfoLayer(getContext());
        else
	        m_pInfoLayer = new BGInfoLayerAds(getContext());
        m_pInfoLayer.setPlayer1Name(m_mNames.get(BGPlayer.BGGreenPlayer));
        m_pInfoLayer.setPlayer2Name(m_mNames.get(BGPlayer.BGRedPlayer));
        addView(m_pInfoLayer);

        int undoX = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_undo_x)/getResources().getDisplayMetrics().density);
        m_pUndoButton = new Sprite(getContext(), "dice_undo.png");
        m_pUndoButton.setOnTouchListener(this);
        // The undo and confirm buttons are 1.35 times the button height; a height of 40 gives 54.
        m_pUndoButton.setContentSize(Math.round(m_iButtonHeight*1.35f),Math.round(m_iButtonHeight*1.35f));
        m_pUndoButton.setAnchorPoint(0.5f, 0.5f);
        m_pUndoButton.setPosition(undoX, m_iMidY);
        // Hidden until performMove shows it after a human move.
        m_pUndoButton.setVisibility(INVISIBLE);
        addView(m_pUndoButton);

        if (m_useTutor)
        {
            m_pTutor = new BGTutorNode(getContext());
            m_pTutor.setAnchorPoint(0, 0.5f);

            int tutorX = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_tutor_x)/getResources().getDisplayMetrics().density);
            m_pTutor.setPosition(tutorX, m_iMidY);

            m_pTutor.setTutorHeight(Math.round(getResources().getDimensionPixelOffset(R.dimen.game_tutor_height)/getResources().getDisplayMetrics().density));
            addView(m_pTutor);
        }

        // A confirm button exists only with confirm-turn enabled and the tutor off. Otherwise the
        // field is null, and every use checks for null.
        if (App.settings.isConfirmTurnEnabled() && !m_useTutor)
        {
            int confirmX = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_confirm_x)/getResources().getDisplayMetrics().density);
            m_pConfirmButton = new Sprite(getContext(), "tutor_button_ok.png", "tutor_button_ok_press.png");
            m_pConfirmButton.setOnClickListener(this);
            m_pConfirmButton.setContentSize(Math.round(m_iButtonHeight*1.35f), Math.round(m_iButtonHeight*1.35f));
            m_pConfirmButton.setPosition(confirmX,m_iMidY);
            m_pConfirmButton.setVisibility(INVISIBLE);
        }
        else
        {
            m_pConfirmButton = null;
        }

        {
            m_pPauseButton = new Sprite(getContext(), "button_pause.png");
            m_pPauseButton.setOnClickListener(this);

            m_pPauseButton.setContentSize(m_iButtonHeight,m_iButtonHeight);

            int buttonSpace = Math.round(getResources().getDimensionPixelSize(R.dimen.game_button_spacing)/getResources().getDisplayMetrics().density);
            // The pause button sits buttonSpace above the mid line at the home column, and the
            // replay button sits the same distance below it.
            m_pPauseButton.setPosition(m_iHomeX, m_iMidY+buttonSpace);

            m_pReplayButton = new Sprite(getContext(), "button_rewind.png");
            m_pReplayButton.setOnClickListener(this);

            m_pReplayButton.setPosition(m_iHomeX, m_iMidY-buttonSpace);
            m_pReplayButton.setVisibility(INVISIBLE);

            m_pReplayButton.setContentSize(m_iButtonHeight,m_iButtonHeight);

            // Added last, in this order, so these buttons draw above the board children created
            // earlier.
            if (m_pPauseButton != null) addView(m_pPauseButton);
            if (m_pReplayButton != null) addView(m_pReplayButton);
            if (m_pConfirmButton != null) addView(m_pConfirmButton);
        }
    }

    /**
     * Themes 6, 7, 8 and 12 get two decoration sprites at 0.45 scale on the mid line, one left and
     * one right; every other theme gets none. Themes 7, 8 and 12 share one pair of offset
     * dimensions.
     */
    public void drawDecorations()
    {
        Sprite deco;
        
        int boardThemeNr = App.settings.getTheme()+1;
        
        if(boardThemeNr == 6)
        {
            int decoLeft = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_decoration_6_left)/getResources().getDisplayMetrics().density);
            int decoRight = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_decoration_6_right)/getResources().getDisplayMetrics().density);

            deco = new Sprite(getContext(), "game_element_6a.png");
            deco.setAnchorPoint(0, 0.5f);
            deco.setPosition(decoLeft, m_iMidY);
            deco.setScale(0.45f);
            addView(deco);

            deco = new Sprite(getContext(), "game_element_6b.png");
            deco.setAnchorPoint(1.0f, 0.5f);
            deco.setPosition(decoRight, m_iMidY);
            deco.setScale(0.45f);
            addView(deco);
        }
        
        if(boardThemeNr == 7)
        {
            int decoLeft = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_decoration_7_8_12_left)/getResources().getDisplayMetrics().density);
            int decoRight = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_decoration_7_8_12_right)/getResources().getDisplayMetrics().density);

            deco = new Sprite(getContext(), "game_element_7a.png");
            deco.setAnchorPoint(0.5f, 0.5f);
            deco.setPosition(decoLeft, m_iMidY);
            deco.setScale(0.45f);
            addView(deco);

            deco = new Sprite(getContext(), "game_element_7b.png");
            deco.setAnchorPoint(0.5f, 0.5f);
            deco.setPosition(decoRight, m_iMidY);
            deco.setScale(0.45f);
            addView(deco);
        }
        
        if(boardThemeNr == 8)
        {
            int decoLeft = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_decoration_7_8_12_left)/getResources().getDisplayMetrics().density);
            int decoRight = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_decoration_7_8_12_right)/getResources().getDisplayMetrics().density);

            deco = new Sprite(getContext(), "game_element_8.png");
            deco.setAnchorPoint(0.5f, 0.5f);
            deco.setPosition(decoLeft, m_iMidY);
            deco.setScale(0.45f);
            addView(deco);

            deco = new Sprite(getContext(), "game_element_8.png");
            deco.setAnchorPoint(0.5f, 0.5f);
            deco.setPosition(decoRight, m_iMidY);
            deco.setScale(0.45f);
            addView(deco);
        }
        
        if(boardThemeNr == 12)
        {
            int decoLeft = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_decoration_7_8_12_left)/getResources().getDisplayMetrics().density);
            int decoRight = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_decoration_7_8_12_right)/getResources().getDisplayMetrics().density);

            deco = new Sprite(getContext(), "game_element_12.png");
            deco.setAnchorPoint(0.5f, 0.5f);
            deco.setPosition(decoLeft, m_iMidY);
            deco.setScale(0.45f);
            addView(deco);

            deco = new Sprite(getContext(), "game_element_12.png");
            deco.setAnchorPoint(0.5f, 0.5f);
            deco.setPosition(decoRight, m_iMidY);
            deco.setScale(0.45f);
            addView(deco);
        }
    }
    
    /**
     * A change in ad state changes which variant dimensions getVariantResourceId picks, so the
     * layout values are reloaded and the whole board is redrawn from the Board. The turn check
     * only writes a log line.
     */
    public void noAdsPurchased()
    {
        if(m_playerTypes.get(m_currentPlayer) != BGPlayerType.BGPlayerTypeHuman && m_currentTurnState != BGTurnState.BGTurnStateAwaitRoll)
        {
	        Log.v(TAG, "Waiting");
        }
        loadLayout();
        rebuildBoard();
    }
    
    /**
     * Disables pause, replay and confirm until continueHandler runs. The menu's flag is true only
     * on a human turn with the undo button hidden.
     */
    public void pausePressed()
    {
        if(m_pPauseButton != null) m_pPauseButton.setEnabled(false);
        if(m_pReplayButton != null) m_pReplayButton.setEnabled(false);
        if(m_pConfirmButton != null) m_pConfirmButton.setEnabled(false);

        BGIngameMenuPopup menu = new BGIngameMenuPopup(getContext(),
                m_currentPlayer != BGPlayer.BGNoPlayer &&
                m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeHuman &&
                m_pUndoButton.getVisibility() == INVISIBLE);
        menu.setForfeitTarget(this);
        menu.setContinueTarget(this);
        menu.setMenuTarget(this);
        menu.setDismissTarget(this);
        addView(menu);
    }

	/**
	 * Any dialog that reports its dismissal here re-enables the buttons that pausePressed turned
	 * off.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		continueHandler();
	}

	/**
	 * Builds a report of the exported match plus the Board's point values joined with ", ", and
	 * hands it to a mail app through an ACTION_VIEW mailto intent with subject and text extras.
	 */
	public void logHandler() {
        String sgf = m_pTourney.exportJellyfishMatch(m_mNames.get(BGPlayer.BGGreenPlayer), m_mNames.get(BGPlayer.BGRedPlayer));
		Vector<Integer> board = m_pBoard.getPoints();
		String board_s = "";
		for (int i : board) board_s += i + ", ";

        String subject = "Backgammon Board Weirdness";
        String text = sgf + "\n\n Board state: \n\n" + board_s;
		
		getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@boardgame-support.example")).putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text));
	}
	
    public void continueHandler()
    {
        if(m_pPauseButton != null) m_pPauseButton.setEnabled(true);
        if(m_pReplayButton != null) m_pReplayButton.setEnabled(true);
        if(m_pConfirmButton != null) m_pConfirmButton.setEnabled(true);
    }
    
    /**
     * Starts a match from settings and stored prefs: it sets player types, board type, cube use,
     * AI level and names, then draws the layer and starts the first game. Both stored names must
     * be present, because startsWith is called on them directly.
     */
    public void newMatch()
    {
        // Seconds since the epoch, cast to int; Math.abs keeps the id non-negative if the cast
        // wraps.
        m_iMatchID = Math.abs((int) (System.currentTimeMillis() / 1000));
        m_bDidUndo = false;

        m_useTutor = App.settings.isTutorEnabled();
	
		m_playerTypes.put(BGPlayer.BGGreenPlayer,
				prefs.getString("greenPlayerName", null).startsWith("\u007f") ?
						BGPlayerType.BGPlayerTypeAI : BGPlayerType.BGPlayerTypeHuman);
		m_playerTypes.put(BGPlayer.BGRedPlayer,
				prefs.getString("redPlayerName", null).startsWith("\u007f") ?
						BGPlayerType.BGPlayerTypeAI : BGPlayerType.BGPlayerTypeHuman);

        // Tavla wins over Nackgammon if both settings are on; with neither, the board is classic.
        m_boardType = App.settings.isTavlaModeEnabled() ? BGBoardType.BGBoardTypeTavla :
	        App.settings.isNackgammonModeEnabled() ? BGBoardType.BGBoardTypeNackgammon :
	        BGBoardType.BGBoardTypeClassic;

        // Tavla games never use the doubling cube, whatever the setting says.
        m_useDoublingCube = App.settings.isDoublingDiceEnabled() && m_boardType != BGBoardType.BGBoardTypeTavla;
	
		m_aiDifficulty = App.settings.getDifficulty();
        if(m_playerTypes.get(BGPlayer.BGGreenPlayer) == BGPlayerType.BGPlayerTypeAI ||
            m_playerTypes.get(BGPlayer.BGRedPlayer) == BGPlayerType.BGPlayerTypeAI)
        {
            // For example, difficulty 3.5 gives Expert, 2.5 gives Hard, 1.5 gives Medium, and 1.0
            // gives Easy.
            if(m_aiDifficulty > 3)
                m_aiType = BGAIType.BGAITypeExpert;
            else if(m_aiDifficulty > 2)
                m_aiType = BGAIType.BGAITypeHard;
            else if(m_aiDifficulty > 1)
                m_aiType = BGAIType.BGAITypeMedium;
            else
                m_aiType = BGAIType.BGAITypeEasy;
        }
        else
        {
            m_aiType = BGAIType.BGAITypeNoAI;
        }
        // Created even when both players are human; diceRolled still hands it the board and
        // tournament on human turns.
        m_pAi = new AIController(m_aiDifficulty);

        m_pAi.setUseBackgammons(m_boardType != BGBoardType.BGBoardTypeTavla);
        m_pAi.setUseDoublingCube(m_useDoublingCube);

	    m_mNames.put(BGPlayer.BGGreenPlayer, prefs.getString("greenPlayerName", null));
	    m_mNames.put(BGPlayer.BGRedPlayer, prefs.getString("redPlayerName", null));
        // The tournament takes its length from settings, and saveHistory is turned off.
        m_pTourney = new TournamentInfo(App.settings.getTournamentLength());
        m_pTourney.setSaveHistory(false);

        // Do initial setup
        drawInitial();
        newGame();
    }

    /**
     * A read or parse error is logged and closes the match screen.
     */
    public void loadMatch(String prevMatchID) {
		// Save files live in the app data directory as "<matchID>.save.json", the same name that
		// save(JSONObject) writes and deleteSaveGame removes.
		File matchData = new File(getContext().getApplicationInfo().dataDir, prevMatchID + ".save.json");
		try {
            JSONObject jsonData = new JSONObject(new String(Utils.load(new FileInputStream(matchData))));
			Deserialize(jsonData);
		} catch (Exception e) {
			// Without its save the match can't be set up, so the screen closes.
			Log.e(TAG, "Error reading file '" + matchData + "'", e);
			matchActivity.finish();
			return;
		}
		
		// Drawing comes after Deserialize because drawInitial reads m_mNames and m_useDoublingCube
		// from the save.
		drawInitial();
		m_pDiceNode.setBoard(m_pBoard);

        // The AI is rebuilt because Deserialize restored the difficulty, board type and cube
        // setting it depends on.
        m_pAi = new AIController(m_aiDifficulty);
        m_pAi.setUseBackgammons(m_boardType != BGBoardType.BGBoardTypeTavla);
        m_pAi.setUseDoublingCube(m_useDoublingCube);
		
		if(m_pInfoLayer != null)
        {
            m_pInfoLayer.setBoard(m_pBoard);
            m_pInfoLayer.updateTourney(m_pTourney);
        }

        if(m_useDoublingCube && m_pDoublingCube != null)
        {
            m_pDoublingCube.setValue(m_pBoard.getDoublingCube());
            m_pDoublingCube.setOwner(m_pBoard.getDoublingCubeOwner());
        }

        buildGameFromBoard();
        m_pDiceNode.setTurnToRoll(m_currentPlayer);
        m_pInfoLayer.updatePip();

        if(m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeAI)
        {
            startAITurn();
            if (m_pDoublingCube != null) m_pDoublingCube.unhighlight();
        }
        else
        {
            // A save made mid-turn resumes as AwaitMove; PerformMove is folded into it because any
            // animation running at save time is gone.
            if(m_currentTurnState == BGTurnState.BGTurnStateAwaitMove || m_currentTurnState == BGTurnState.BGTurnStatePerformMove)
            {
                m_currentTurnState = BGTurnState.BGTurnStateAwaitMove;
                // The cube can be offered only outside the Crawford game, while it is centred or
                // owned by the current player, and while its value is below 64. During a move it
                // is unhighlighted, and before a roll it is highlighted.
                if(m_useDoublingCube && m_pTourney.getCrawfordState() != BGCrawfordState.BGCrawfordStateCrawfordGame &&
                        (m_pBoard.getDoublingCubeOwner() == m_currentPlayer || m_pBoard.getDoublingCubeOwner() == BGPlayer.BGNoPlayer) &&
                        m_pBoard.getDoublingCube() < 64)
                {
                    m_pDoublingCube.unhighlight();
                }
                // The dice are restored from the Board's last roll so that getMoves lists the
                // remaining dice. checkSkip may then pass the turn if no move is possible.
                m_pDiceNode.setRollValues(m_pBoard.getLastRoll().roll1, m_pBoard.getLastRoll().roll2);
                Set<Integer>poss = m_pBoard.possibleSourcePoints(m_currentPlayer, m_pDiceNode.getMoves());
                checkSkip(poss);
                highlightPossibleSources(poss);
            }
            else
            {
                m_currentTurnState = BGTurnState.BGTurnStateAwaitRoll;
                if(m_useDoublingCube && m_pTourney.getCrawfordState() != BGCrawfordState.BGCrawfordStateCrawfordGame &&
                        (m_pBoard.getDoublingCubeOwner() == m_currentPlayer || m_pBoard.getDoublingCubeOwner() == BGPlayer.BGNoPlayer) &&
                        m_pBoard.getDoublingCube() < 64)
                {
                    m_pDoublingCube.highlight();
                }
            }
        }
		
	}
	
    /**
     * m_iMidY uses the variant resource, so it depends on the 320 height and the ad state; the
     * other three values do not.
     */
    public void loadLayout()
    {
        m_iMidX = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_board_x)/getResources().getDisplayMetrics().density);
        m_iMidY = Math.round(getResources().getDimensionPixelOffset(getVariantResourceId(R.dimen.game_board_y))/getResources().getDisplayMetrics().density);
        m_iHomeX = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_home_x)/getResources().getDisplayMetrics().density);
        m_iButtonHeight = Math.round(getResources().getDimensionPixelSize(R.dimen.game_button_height)/getResources().getDisplayMetrics().density);
    }

    /**
     * Must run before newMatch and loadMatch: it sets the static prefs, the sound volume and the
     * live-dice flag, loads the sprite packs, and computes the layout.
     */
    public void init()
    {
	    prefs = PreferenceManager.getDefaultSharedPreferences(matchActivity);
        soundtrack.setFXVolume(App.settings.getVolume());
        m_useLiveDice = App.settings.isLiveDiceEnabled();
        
        loadGraphics();
        loadLayout();
    }

    public void loadGraphics()
    {
        // Board and token packs use the same number, the theme setting plus one; setting 3 loads
        // "board-4.plist" and "tokens-4.plist".
        int boardThemeNr = App.settings.getTheme()+1;
        int tokenThemeNr = App.settings.getTheme()+1;

	    Sprite.addPack(getContext(), "board-"+boardThemeNr+".plist");
	    Sprite.addPack(getContext(), "tokens-"+tokenThemeNr+".plist");
	    Sprite.addPack(getContext(), "general.plist");
	    Sprite.addPack(getContext(), "dice.plist");
    }

    /**
     * Creates the 24 point nodes, both bars and both homes, stores them in m_vPoints under board
     * indexes, and adds one token node per checker from the Board's point counts. The screen is
     * oriented for green unless red is the only human.
     */
    public void buildGameFromBoard()
    {
        // greenView is false only when red is human and green is not, so a human playing red sees
        // the board from red's side.
        boolean greenView = !(m_playerTypes.get(BGPlayer.BGRedPlayer) == BGPlayerType.BGPlayerTypeHuman && m_playerTypes.get(BGPlayer.BGGreenPlayer) != BGPlayerType.BGPlayerTypeHuman);
        m_pDiceNode.setMirror(greenView);
		// The dice are told which seat is computer-run: green if green is not human, otherwise red
		// if red is not human, otherwise nobody.
		m_pDiceNode.setComputer(m_playerTypes.get(BGPlayer.BGGreenPlayer) != BGPlayerType.BGPlayerTypeHuman ? BGPlayer.BGGreenPlayer :
				m_playerTypes.get(BGPlayer.BGRedPlayer) != BGPlayerType.BGPlayerTypeHuman ? BGPlayer.BGRedPlayer : BGPlayer.BGNoPlayer);

        Vector<Integer> points = m_pBoard.getPoints();
        m_vPoints = new HashMap<>();

        int pointWidth = Math.round(getResources().getDimensionPixelSize(R.dimen.game_point_width)/getResources().getDisplayMetrics().density);
        int barWidth = Math.round(getResources().getDimensionPixelSize(R.dimen.game_bar_width)/getResources().getDisplayMetrics().density);
        int boardWidth = Math.round(getResources().getDimensionPixelSize(R.dimen.game_board_width)/getResources().getDisplayMetrics().density);
        int boardHeight = Math.round(getResources().getDimensionPixelSize(getVariantResourceId(R.dimen.game_board_height))/getResources().getDisplayMetrics().density);

        BGPointType pointType = BGPointType.BGGreenPointType;
        
        // The upper row runs right to left from the board's right edge, and points past the sixth
        // skip the bar. For example, with midX 240, boardWidth 360, pointWidth 28 and barWidth 24,
        // point 0 is at x 406 and point 6 is at 240 + 180 - 168 - 24 - 14 = 214.
        for(int i = 0; i < 12; i++)
        {
            BGPointNode pointNode = new BGPointNode(getContext(), pointType, BGPointRow.BGPointUpperRow);
            pointNode.setPointWidth(pointWidth);
            int barOffset = i > 5 ? barWidth : 0;
            pointNode.setAnchorPoint(0.5f, 1.0f);
            pointNode.setPosition(m_iMidX+boardWidth/2-i*pointWidth-barOffset-pointWidth/2,m_iMidY+boardHeight/2.0f+1);

            // Colours alternate on every point. Twelve toggles bring pointType back to its
            // starting value, so the lower row starts with the same colour as the upper row.
            pointType = pointType == BGPointType.BGGreenPointType ? 
                            BGPointType.BGRedPointType
                            : BGPointType.BGGreenPointType;

            // In green view the upper-right point is index 23 and the upper-left is 12; in red
            // view the same spots are 0 and 11.
            int index = !greenView ? i : 23-i;
            m_vPoints.put(index, pointNode);
        }
        for(int i = 0; i < 12; i++)
        {
            BGPointNode pointNode = new BGPointNode(getContext(), pointType, BGPointRow.BGPointLowerRow);
            pointNode.setPointWidth(pointWidth);
            int barOffset = i > 5 ? barWidth : 0;
            pointNode.setAnchorPoint(0.5f, 0);
            pointNode.setPosition(m_iMidX-boardWidth/2+i*pointWidth+barOffset+pointWidth/2,m_iMidY-boardHeight/2.0f-2.25f);
            pointType = pointType == BGPointType.BGGreenPointType ? BGPointType.BGRedPointType : BGPointType.BGGreenPointType;

            // The lower row runs left to right. In green view its leftmost point is index 11 and
            // its rightmost is 0; in red view they are 12 and 23.
            int index = greenView ? 11-i : i+12;
            m_vPoints.put(index, pointNode);
        }
        
        // Both bars sit at the board centre. Their anchors are opposite, so their tokens stack
        // away from each other, and the anchors swap with the orientation.
        m_pGreenBar = new BGBarNode(getContext());
        m_pGreenBar.setPosition(m_iMidX, m_iMidY);
        m_vPoints.put(Board.kGreenBar, m_pGreenBar);

        m_pRedBar = new BGBarNode(getContext());
        m_pRedBar.setPosition(m_iMidX, m_iMidY);
        m_vPoints.put(Board.kRedBar, m_pRedBar);
		
		if(greenView)
        {
            m_pGreenBar.setAnchorPoint(0.5f, 0);
            m_pRedBar.setAnchorPoint(0.5f, 1.0f);
        }
        else
        {
            m_pGreenBar.setAnchorPoint(0.5f, 1.0f);
            m_pRedBar.setAnchorPoint(0.5f, 0);
        }

        int homeX = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_home_x)/getResources().getDisplayMetrics().density);
        int greenHomeY = Math.round(getResources().getDimensionPixelOffset(getVariantResourceId(R.dimen.game_home_y_green))/getResources().getDisplayMetrics().density);
        int redHomeY = Math.round(getResources().getDimensionPixelOffset(getVariantResourceId(R.dimen.game_home_y_red))/getResources().getDisplayMetrics().density);

        m_pGreenHome = new BGHomeNode(getContext(), BGPlayer.BGGreenPlayer);
        m_pGreenHome.setAnchorPoint(0.5f,0.5f);
		// The green home is rotated half a turn. The homes also swap their y positions between the
		// two orientations.
		m_pGreenHome.setRotation(180.0f);
        m_vPoints.put(Board.kGreenHome, m_pGreenHome);

        m_pRedHome = new BGHomeNode(getContext(), BGPlayer.BGRedPlayer);
        m_pRedHome.setAnchorPoint(0.5f,0.5f);
        m_vPoints.put(Board.kRedHome, m_pRedHome);

        if(greenView)
        {
            m_pGreenHome.setPosition(homeX,redHomeY);
            m_pRedHome.setPosition(homeX,greenHomeY);
        }
        else
        {
            m_pGreenHome.setPosition(homeX,greenHomeY);
            m_pRedHome.setPosition(homeX,redHomeY);
        }

        // Points are inserted starting at the dice node's child index, so they draw beneath the
        // dice and everything added after it. The loop needs m_vPoints to hold every key 0..27, or
        // get returns null and the call fails.
        int offset = indexOfChild(m_pDiceNode);
        for(int i = 0; i < 28; i++)
        {
            BGPointNode pointNode = m_vPoints.get(i);
            pointNode.setIndex(i);
            pointNode.setOnTouchListener(this);
            addView(pointNode, i+offset);
        }

        int tokenWidth = Math.round(getResources().getDimensionPixelSize(R.dimen.game_token_width)/getResources().getDisplayMetrics().density);
        int tokenOffset = getChildCount();
        
        // Tokens are inserted from the child count taken after the points were added, so they draw
        // above every point.
        for(int i = 0; i < 28; i++)
        {
            BGPointNode pointNode = m_vPoints.get(i);
            int count = points.get(i);
            // A negative count means green checkers and a positive one means red; a count of 0
            // adds no tokens.
            BGPlayer owner = count < 0 ? BGPlayer.BGGreenPlayer : BGPlayer.BGRedPlayer;
            count = Math.abs(count);
            
            int j = count;
            while(--j >= 0)
            {
                Point position = pointNode.getFreePoint();
                BGTokenNode tokenNode = new BGTokenNode(getContext(), owner);
                tokenNode.setAnchorPoint(0.5f, 0.5f);
                tokenNode.setPosition(position.x,position.y);
                tokenNode.setTokenWidth(tokenWidth);
                tokenNode.setPoint(pointNode);

                // The token made last for a point (j == 0) is the only one there given this touch
                // listener. Tokens in a home get none.
                if(!(pointNode instanceof BGHomeNode) && j == 0)
                {
                    tokenNode.setOnTouchListener(this);
                }
                else
                {
                    tokenNode.setOnTouchListener(null);
                }
                addView(tokenNode, tokenOffset);
                pointNode.addOccupant(tokenNode, 0);
                
                tokenOffset++;
            }
        }
        
        // The fake token starts fully transparent and is scaled to the token width; fakeMoveToken
        // changes its frame and makes it visible.
        m_pFakeToken = new Sprite(getContext(), "tile_1.png");
        m_pFakeToken.setAlpha(0.0f);
        m_pFakeToken.setScale((float)tokenWidth/m_pFakeToken.getContentWidth());
        addView(m_pFakeToken);
    }
    
    /**
     * Maps an index seen from a player's side to the index used by m_vPoints. Green indexes pass
     * through unchanged. For red, point 5 becomes 18, 24 and 25 become Board.kRedBar, and anything
     * higher becomes Board.kRedHome.
     */
    public int getRealIndexForIndexAndPlayer(int index, BGPlayer player)
    {
        if(player == BGPlayer.BGGreenPlayer)
            return index;
        
        if(index < 24)
            return 23-index;
        
        if(index < 26)
            return Board.kRedBar;
        
        return Board.kRedHome;
    }

    /**
     * The state is set before rollDice so that a live-dice popup answering later finds the turn
     * already waiting for moves.
     */
    public void diceRoll()
    {
        m_currentTurnState = BGTurnState.BGTurnStateAwaitMove;
        rollDice();
    }

    /**
     * Adds the child's left and top offsets so the coordinates are relative to this layer. A press
     * acts as a click on the touched view, and every event is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent me) {
        float x = me.getX()+v.getLeft();
        float y = me.getY()+v.getTop();
        switch(me.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                onClick(v);
                break;

            case MotionEvent.ACTION_MOVE:
                onTouchMoved(x, y);
                break;

            case MotionEvent.ACTION_UP:
                onTouchEnded(x, y);
                break;

            case MotionEvent.ACTION_CANCEL:
                onTouchCancelled(x, y);
                break;
        }

        return true;
    }

    /**
     * Pause-menu button ids are handled first. The rest is handled by which view was tapped, and
     * for board views by the current turn state.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
	    if (id == R.id.continue_play_button) {
		    continueHandler();
	    } else if (id == R.id.forfeit_button) {
            continueHandler();
		    forfeit();
	    } else if (id == R.id.menu_button) {
            // Pause is re-enabled for a moment because onBackPressed opens its quit dialog only
            // while pause is enabled; it is disabled again while the menu stays up.
            m_pPauseButton.setEnabled(true);
		    onBackPressed();
            m_pPauseButton.setEnabled(false);
	    }

        // A tap on the undo button does nothing while the button is hidden.
        if (v == m_pUndoButton && v.getVisibility() == VISIBLE)
        {
            undoLast();
        }
        else if (v == m_pConfirmButton)
        {
            v.setVisibility(INVISIBLE);
            switchPlayer();
        }
        else if (v == m_pPauseButton)
        {
            pausePressed();
        }
        else if (v == m_pReplayButton)
        {
            replayTurn();
        }
        else if (m_currentTurnState == BGTurnState.BGTurnStateAwaitStartRoll1)
        {
            // The state moves on before the roll is shown. With red as AI it becomes AwaitAI,
            // which no onClick branch handles, so extra taps are ignored until processStartRoll1
            // rolls for red.
            if(v == m_pDiceNode)
            {
                if(m_playerTypes.get(BGPlayer.BGRedPlayer) == BGPlayerType.BGPlayerTypeAI)
                    m_currentTurnState = BGTurnState.BGTurnStateAwaitAI;
                else
                    m_currentTurnState = BGTurnState.BGTurnStateAwaitStartRoll2;

                if(m_useLiveDice)
                {
                    BGLiveRollPopup popup = new BGLiveRollPopup(getContext());
                    popup.setOkTarget(new BGLiveRollPopup.OnLiveRollListener() {
	                    @Override
	                    public void onLiveRoll(int r1, int r2) {
		                    BGGameLayer.this.liveRollCallbackForStartRoll(r1, r2);
	                    }
                    });
                    addView(popup);
                }
                else
                {
                    m_pDiceNode.startRoll1();
                    runAction(new Sequence(new DelayTime(m_pDiceNode.getSpeed()), new CallFunc() {
                        @Override
                        public void run() {
                            processStartRoll1();
                        }
                    }));
                }
            }
        }
        else if(m_currentTurnState == BGTurnState.BGTurnStateAwaitStartRoll2)
        {
            if(v == m_pDiceNode)
            {
                // startRoll2 returns the winner of the opening roll, or BGNoPlayer on a tie; the
                // result is shown after two speed units.
                m_currentTurnState = BGTurnState.BGTurnStatePerformMove;
                m_currentPlayer = m_pDiceNode.startRoll2();
                runAction(new Sequence(new DelayTime(App.settings.getSpeed()*2), new CallFunc() {
                    @Override
                    public void run() {
                        showStartRollResults();
                    }
                }));
            }
        }
        else if (m_currentTurnState == BGTurnState.BGTurnStateAwaitRoll)
        {
            if (v == m_pDiceNode)
            {
                diceRoll();
            }
            // When the cube is inactive and this is the Crawford game, a dialog explains why it
            // cannot be doubled. An active cube opens the offer.
            boolean allowCube = m_useDoublingCube &&
                    (m_currentPlayer == m_pBoard.getDoublingCubeOwner() || m_pBoard.getDoublingCubeOwner() == BGPlayer.BGNoPlayer) &&
                    m_pBoard.getDoublingCube() < 64;
            if(allowCube && v == m_pDoublingCube)
            {
                if (m_pDoublingCube.getActive() && m_currentTurnState == BGTurnState.BGTurnStateAwaitRoll)
                {
                    offerDouble();
                }
                else if(m_pTourney.getCrawfordState() == BGCrawfordState.BGCrawfordStateCrawfordGame)
                    new Dialog(matchActivity, true, R.string.Can_not_double_This_is_the_Crawford_Game).show();
            }
        }
        else if (m_currentTurnState == BGTurnState.BGTurnStateAwaitMove)
        {
            // The tapped view is resolved to a point. A token stands for the point it sits on, and
            // any other view clears the selection and restores the source highlights.
            BGTokenNode token = null;
            BGPointNode point = null;
            if(v instanceof BGTokenNode)
            {
                token = (BGTokenNode) v;
                point = token.getPoint();
            }
            else if(v instanceof BGPointNode)
            {
                point = (BGPointNode) v;
            }
            else
            {
                highlightPossibleSources();
                m_pSelectedPoint = null;
                return;
            }
            int selectedPointIdx = point.getIndex(m_currentPlayer);
            BGPointNode sourcePoint = m_pSelectedPoint;
            Vector<Integer>moves = m_pDiceNode.getMoves();
            // First case: a source is already selected and the tapped point is one of its legal
            // targets, so the move is made.
            if(sourcePoint != null && sourcePoint.getIndex(m_currentPlayer) < 28 &&
                    m_pBoard.possibleTargets(sourcePoint.getIndex(m_currentPlayer), m_currentPlayer, moves).contains(selectedPointIdx))
            {
                performMove(sourcePoint, point, 0, 0);
                m_pSelectedPoint = null;
            }
            else if(token == point.topOccupant() && token != null && m_pBoard.possibleSourcePoints(m_currentPlayer, moves).contains(selectedPointIdx))
            {
                m_pSelectedPoint = point;
                highlightPossibleTargets(point);
                if(m_pGrabbedToken == null)
                {
                    m_pGrabbedToken = token;
                    token.setGrabbed(true);
                    m_grabbedTokenOrigin = new Point(m_pGrabbedToken.getPositionX(), m_pGrabbedToken.getPositionY());
                }
            }
            else if(sourcePoint == null)
            {
                for (Pair<Integer, Integer> pair : m_pBoard.possibleSourceTargetPairs(m_currentPlayer, moves)) {
                    int sIdx = pair.first;
                    int tIdx = pair.second;
                    if (tIdx == selectedPointIdx) {
                        int src = getRealIndexForIndexAndPlayer(sIdx, m_currentPlayer);
                        int tgt = getRealIndexForIndexAndPlayer(tIdx, m_currentPlayer);
                        performMove(m_vPoints.get(src), m_vPoints.get(tgt), 0, 0);
                        break;
                    }
                }
            }
            else
            {
                highlightPossibleSources();
                m_pSelectedPoint = null;
            }
        }
    }

    /**
     * Touch positions are turned into layer units with y measured from the bottom. For example,
     * with scaleX 2 and x 300 the token goes to x 150; with height 320, scaleY 2 and y 100 it goes
     * to y 320 - 50 = 270.
     */
    public void onTouchMoved(float x, float y)
    {
        if(m_currentTurnState == BGTurnState.BGTurnStateAwaitMove && m_pGrabbedToken != null)
        {
            m_pGrabbedToken.setPosition(Math.round(x / MatchActivity.scaleX), Math.round(MatchActivity.height - (y / MatchActivity.scaleY)));
        }
    }

    /**
     * Dropping the grabbed token inside the bounding box of a legal target makes the move. Any
     * other release goes to onTouchCancelled, which snaps the token back.
     */
    public void onTouchEnded(float x, float y)
    {
        if(m_pGrabbedToken != null && m_pSelectedPoint != null)
        {
            Set<Integer> targets = m_pBoard.possibleTargets(m_pSelectedPoint.getIndex(m_currentPlayer), m_currentPlayer, m_pDiceNode.getMoves());
	        for (BGPointNode p : m_vPoints.values()) {
                if(p.boundingBox().contains(x, y) && targets.contains(p.getIndex(m_currentPlayer)))
                {
                    m_pGrabbedToken = null;
                    performMove(m_pSelectedPoint, p, 0, 0);
                    m_pUndoButton.setVisibility(VISIBLE);
                    highlightPossibleSources();
                    m_pSelectedPoint = null;
                    return;
                }
            }
        }

        onTouchCancelled(x, y);
    }

    /**
     * The token returns to its origin. The selection is kept if the finger lifts over the selected
     * point itself, so a plain tap on a source leaves it selected for a second tap on a target.
     */
    public void onTouchCancelled(float x, float y)
    {
        if(m_pGrabbedToken != null)
        {
            m_pGrabbedToken.setPosition(m_grabbedTokenOrigin.x, m_grabbedTokenOrigin.y);

            if(m_pSelectedPoint != null && !m_pSelectedPoint.boundingBox().contains(x, y))
            {
                highlightPossibleSources();
                m_pSelectedPoint = null;
            }

            m_pGrabbedToken.setGrabbed(false);
            m_pGrabbedToken = null;
        }
    }

    /**
     * Both paths end in diceRolled, with the Board's last roll set from the first two die values.
     * The live path waits for the popup's callback.
     */
    public void rollDice()
    {
        if (m_useDoublingCube)
            m_pDoublingCube.unhighlight();

        if(m_useLiveDice)
        {
            BGLiveRollPopup popup = new BGLiveRollPopup(getContext());
            popup.setOkTarget(new BGLiveRollPopup.OnLiveRollListener() {
	            @Override
	            public void onLiveRoll(int r1, int r2) {
		            BGGameLayer.this.liveRollCallback(r1, r2);
	            }
            });
            addView(popup);
        }
        else
        {
            m_pDiceNode.roll();

            BGRoll roll = new BGRoll(m_pDiceNode.getMoves().get(0), m_pDiceNode.getMoves().get(1));
            m_pBoard.setLastRoll(roll);
            diceRolled();
        }
    }

    public void liveRollCallback(int roll1, int roll2)
    {
        m_pDiceNode.setRollValues(roll1, roll2);
        
        BGRoll roll = new BGRoll(m_pDiceNode.getMoves().get(0), m_pDiceNode.getMoves().get(1));
        m_pBoard.setLastRoll(roll);
        diceRolled();
    }

    /**
     * The higher die starts the game. Equal dice give BGNoPlayer, and showStartRollResults then
     * starts the opening roll again.
     */
    public void liveRollCallbackForStartRoll(int roll1, int roll2)
    {
        if(roll1 > roll2)
            m_currentPlayer = BGPlayer.BGGreenPlayer;
        else if(roll2 > roll1)
            m_currentPlayer = BGPlayer.BGRedPlayer;
        else
            m_currentPlayer = BGPlayer.BGNoPlayer;
        
        m_pDiceNode.setRollValues(roll1,roll2);
        
        BGRoll roll = new BGRoll(m_pDiceNode.getMoves().get(0), m_pDiceNode.getMoves().get(1));
        
        m_pBoard.setLastRoll(roll);
        
        showStartRollResults();
    }

    /**
     * Saves first, so a save made right after a roll resumes at AwaitMove. An AI player has its
     * moves computed, while a human gets the tutor, possible-skip handling, a delayed auto-move
     * check and source highlights.
     */
    public void diceRolled()
    {
        save();
        soundtrack.startFX(R.raw.fx_roll);

        if (m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeHuman && m_useTutor)
            m_pTutor.startCalculations(m_pBoard, m_currentPlayer, m_pTourney);

        if (m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeAI)
            processAI();

        if (m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeHuman)
        {
            if (m_pAi != null)
            {
                m_pAi.setBoard(m_pBoard);
                m_pAi.setTourney(m_pTourney);
            }

            // Double six on a human roll adds to this achievement.
            if (m_pDiceNode.getDieResult(1) == 6 && m_pDiceNode.getDieResult(2) == 6)
                increaseAchievementForKeyBy(Achievement.DICES_ARE_NOT_RIGGED, 2.0f);

            Set<Integer> poss = m_pBoard.possibleSourcePoints(m_currentPlayer, m_pDiceNode.getMoves());
            checkSkip(poss);
            runAction(new Sequence(new DelayTime(App.settings.getSpeed()), new CallFunc() {
                @Override
                public void run() {
                    checkAutoMove();
                }
            }));
            highlightPossibleSources(poss);
        }
    }

    /**
     * The offer is recorded under the doubling player. The active player then switches to the
     * opponent, who decides: an AI answers through acceptCube at once, and a human answers through
     * a yes/no dialog that cannot be cancelled.
     */
    public void offerDouble()
    {
        m_pTourney.saveDouble(BGDouble.BGDoubleOffer, m_currentPlayer);
        switchActivePlayer();

        if(m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeAI)
        {
            m_pAi.setTourney(m_pTourney);
            m_pAi.setBoard(m_pBoard);
            int decision = m_pAi.acceptCube(BGPlayer.opponent(m_currentPlayer), m_pBoard.getDoublingCube());
	        Log.v(TAG, "AI Doubling decision: "+decision);
	        if (decision == AIController.S_ACCEPT)
                acceptDouble();
	        else
                refuseDouble();
        }
        else
        {
            final Dialog d = new Dialog(getContext(), true, m_mNames.get(BGPlayer.opponent(m_currentPlayer))+" "+getContext().getString(R.string.__accept_doubling));
            d.setCancelable(false);
            d.setYesListener(new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
		            acceptDouble();
	            }
            });
            d.setNoListener(new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
		            refuseDouble();
	            }
            });
	        d.show();
        }
    }

    /**
     * On entry m_currentPlayer is the player accepting, so that player becomes the cube owner. The
     * switch then hands the turn back to the doubler, and an AI doubler goes on to roll.
     */
    public void acceptDouble()
    {
        m_pTourney.saveDouble(BGDouble.BGDoubleAccept, m_currentPlayer);
        m_pBoard.doubleDoublingCube();
        m_pDoublingCube.setValue(m_pBoard.getDoublingCube());
        m_pDoublingCube.unhighlight();
        m_pBoard.setDoublingCubeOwner(m_currentPlayer);
        m_pDoublingCube.setOwner(m_currentPlayer);
        switchActivePlayer();
        if(m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeAI) continueAITurn();
    }

    /**
     * The refusing player concedes with the flag set to true, which ends the game at once.
     */
    public void refuseDouble()
    {
        m_pTourney.saveDouble(BGDouble.BGDoubleReject, m_currentPlayer);
        m_pBoard.concede(m_currentPlayer, true);
        showWinMessage();
    }

    /**
     * Acts only on a non-AI turn in one of the four waiting states. During the opening roll the
     * player due to roll concedes: green in the first step and red in the second. Otherwise the
     * current player concedes and the result appears after 200 ms.
     */
    public void forfeit()
    {
        if(m_playerTypes.get(m_currentPlayer) != BGPlayerType.BGPlayerTypeAI && (m_currentTurnState == BGTurnState.BGTurnStateAwaitMove || m_currentTurnState == BGTurnState.BGTurnStateAwaitRoll
                || m_currentTurnState == BGTurnState.BGTurnStateAwaitStartRoll1 || m_currentTurnState == BGTurnState.BGTurnStateAwaitStartRoll2))
        {
            if(m_currentTurnState == BGTurnState.BGTurnStateAwaitStartRoll1)
            {
                m_pBoard.concede(BGPlayer.BGGreenPlayer, false);
                showWinMessage();
            }
            else if(m_currentTurnState == BGTurnState.BGTurnStateAwaitStartRoll2)
            {
                m_pBoard.concede(BGPlayer.BGRedPlayer, false);
                showWinMessage();
            }
            else
            {
                m_pBoard.concede(m_currentPlayer, false);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showWinMessage();
                    }
                }, 200);
            }
            m_bGameForfeited = true;
        }
    }

    /**
     * Runs only with the show-possible-moves setting on. A node is highlighted when its index,
     * seen from the current player's side, is in the Board's target set for the source.
     */
    public void highlightPossibleTargets(final BGPointNode sourcePoint)
    {
        if(App.settings.isShowPossibleMovesEnabled())
        {
            unhighlightAllPoints();
            Set<Integer> targets = m_pBoard.possibleTargets(sourcePoint.getIndex(m_currentPlayer), m_currentPlayer, m_pDiceNode.getMoves());
            for (Integer i : targets)
            {
	            Log.i(TAG, "Target: "+i);
	        }
	        for (Map.Entry<Integer, BGPointNode> entry : m_vPoints.entrySet()) {
                if(targets.contains(entry.getValue().getIndex(m_currentPlayer)))
                {
                    entry.getValue().highlight(true);
                }
            }
        }
    }

    public void highlightPossibleSources()
    {
        if(App.settings.isShowPossibleMovesEnabled())
        {
            Set<Integer> poss = m_pBoard.possibleSourcePoints(m_currentPlayer, m_pDiceNode.getMoves());
            highlightPossibleSources(poss);
        }
    }

    /**
     * When the current player has tokens on the bar, the targets from that player's bar are
     * highlighted instead of sources, and highlightPossibleTargets checks the setting itself.
     */
    public void highlightPossibleSources(Set<Integer> poss)
    {
        int bar = m_pBoard.tokensOnBar(m_currentPlayer);
        if(bar > 0)
        {
            BGPointNode bn = m_currentPlayer == BGPlayer.BGGreenPlayer ? m_pGreenBar : m_pRedBar;
            highlightPossibleTargets(bn);
        }
        else if (App.settings.isShowPossibleMovesEnabled())
        {
            unhighlightAllPoints();
            for (Map.Entry<Integer, BGPointNode> entry : m_vPoints.entrySet()) {
                if (poss.contains(entry.getValue().getIndex(m_currentPlayer))) {
                    entry.getValue().highlight(false);
                }
            }
        }
    }

    /**
     * After clearing every node, a selected point is re-marked as a source so the selection stays
     * visible.
     */
    public void unhighlightAllPoints()
    {
	    for (Map.Entry<Integer, BGPointNode> entry : m_vPoints.entrySet()) {
            if (entry.getValue() != null)
	            entry.getValue().unhighlight();
        }
        if(m_pSelectedPoint != null)
            m_pSelectedPoint.highlight(false);
    }

    /**
     * Plays a move from source to target, splitting a distance that spans several dice into
     * single-die steps through recursive calls; depth counts the recursion. A single step updates
     * the Board, animates the token and any captured token, uses up dice, and either ends the turn
     * or prepares the next move.
     */
    public void performMove(BGPointNode sourcePoint, BGPointNode targetPoint, float waitForAnimations, int depth)
    {
        if(m_pBoard.gameEnded())
            return;

        // At depth 5 the case is reported to analytics, but the move still goes ahead.
        if(depth == 5)
        {
            logBoardError("Move_error", sourcePoint.getIndex(m_currentPlayer), targetPoint.getIndex(m_currentPlayer));
        }
        m_pReplayButton.setVisibility(INVISIBLE);

        m_pSelectedPoint = null;

        int tgt = targetPoint.getIndex(m_currentPlayer);
        // A home target counts as position -1, so a bear-off distance includes the step off the
        // board.
        if(targetPoint.getIndex(m_currentPlayer) > 25) //home
        {
            tgt = -1;
        }
        // For example, from index 5 to home the distance is 5 - (-1) = 6.
        int spaceinc = sourcePoint.getIndex(m_currentPlayer)-tgt;

        // Index 25 is one step further from the board than 24, so one is taken off. For example,
        // 25 to 20 gives a distance of 4.
        if(sourcePoint.getIndex(m_currentPlayer) == 25) //redbar
        {
            spaceinc -= 1;
        }

        if(spaceinc <= 0)
        {
            logBoardError("dist = "+spaceinc, sourcePoint.getIndex(m_currentPlayer), targetPoint.getIndex(m_currentPlayer));
        }

        int tokensInPlay = m_pBoard.tokensInPlay(m_currentPlayer);
        boolean canBearOff = m_pBoard.playerCanBearOff(m_currentPlayer);
        int maxMoves = m_pBoard.maxMoves(m_currentPlayer);
        // Set when the last token in play can bear off with more than one move left at the top
        // call, or when the Board reports the direct move would break the max-moves rule. split
        // uses it to choose how to cover the distance.
        boolean userMaxMoves = (tokensInPlay == 1 && canBearOff && maxMoves>1 && depth == 0)
			| m_pBoard.moveAllowed(sourcePoint.getIndex(m_currentPlayer), targetPoint.getIndex(m_currentPlayer), m_currentPlayer, true)
				== BGCantMoveReason.BGViolatesMaxMoves;

        // split returns the die values that make up the distance. More than one value means the
        // move is played as several steps.
        Vector<Integer> moves = m_pDiceNode.split(spaceinc, userMaxMoves);
		
        if(moves.size() > 1)
        {
            /* Test which split is correct
             */
            int src = sourcePoint == m_pRedBar ? 24 : sourcePoint.getIndex(m_currentPlayer);
            int inter = src - moves.get(0);
            if(m_pBoard.moveAllowed(sourcePoint.getIndex(m_currentPlayer), src-moves.get(0), m_currentPlayer) != BGCantMoveReason.BGCanMove)
            {
                int swp = moves.get(0);
                moves.set(0, moves.get(1));
                moves.set(1, swp);
            }
            else
            {
                // The test runs on a copy with the first die removed and the first step applied
                // unchecked, so the real Board is not touched.
                Board trial = new Board(m_pBoard);
                trial.getRollsLeft().remove(moves.get(0));
                trial.moveUnchecked(trial.realPoint(sourcePoint.getIndex(m_currentPlayer), m_currentPlayer), trial.realPoint(inter, m_currentPlayer), m_currentPlayer);
                if(trial.moveAllowed(inter, inter-moves.get(1), m_currentPlayer) != BGCantMoveReason.BGCanMove)
                {
                    int swp = moves.get(0);
                    moves.set(0, moves.get(1));
                    moves.set(1, swp);
                }
            }

            BGPointNode source = sourcePoint;
            float wait = 0.0f;
            // Each step recurses as a single move, and wait grows by 1.5 speed units so the
            // animations play one after another. In absolute green indexes green moves down and
            // red moves up: from 10 with a 3, green reaches 7 and red reaches 13. A result outside
            // 0..23 goes to that player's home.
            for (int move : moves) {
                if (m_currentPlayer == BGPlayer.BGGreenPlayer)
                    move *= -1;

                BGPointNode target;
                if (source == m_pRedBar) {
                    // From the red bar a die of 4 enters at index 3.
                    target = m_vPoints.get(move - 1);
                } else {
                    int t = source.getIndex(BGPlayer.BGGreenPlayer) + move;
                    if (t > 23 || t < 0) {
                        t = m_currentPlayer == BGPlayer.BGGreenPlayer ? Board.kGreenHome : Board.kRedHome;
                    }
                    target = m_vPoints.get(t);
                }

                performMove(source, target, wait, depth + 1);
                source = target;
                wait += App.settings.getSpeed() * 3.0f / 2.0f;
            }
        }
        else
        {
            // The Board returns a negative value for a refused move, 0 for a plain move, and a
            // positive value when an opposing token is hit.
            int moveResult = m_pBoard.move(sourcePoint.getIndex(m_currentPlayer), targetPoint.getIndex(m_currentPlayer), m_currentPlayer);
            boolean success = moveResult >= 0;
            boolean capturesToken = moveResult > 0;
            if (capturesToken && m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeHuman)
                increaseAchievementForKeyBy(Achievement.KICK_EM_OUT, 5.0f);
            // A move the Board refuses is reported, and the match screen closes.
            if(!success)
            {
	            logBoardError("!success", sourcePoint.getIndex(m_currentPlayer), targetPoint.getIndex(m_currentPlayer));
                matchActivity.finish();
                return;
            }
            if (m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeHuman)
            {
                m_pUndoButton.setVisibility(VISIBLE);
                m_pUndoButton.setAlpha(1.0f);
            }

            // The hit token goes to the opponent's bar. Its animation starts 0.75 speed units
            // after the given wait and lasts half a speed unit.
            if(capturesToken)
            {
                int barId = m_currentPlayer == BGPlayer.BGGreenPlayer ? Board.kRedBar : Board.kGreenBar;
                BGPointNode bar = m_vPoints.get(barId);
                BGTokenNode token = targetPoint.popOccupant();
                Point free = bar.getFreePoint();
                token.runAction(new Sequence(new DelayTime(waitForAnimations+App.settings.getSpeed() * 3.0f / 4.0f), new MoveTo(App.settings.getSpeed()/2.0f, free.x, free.y)));
                bar.addOccupant(token, waitForAnimations);
                token.setPoint(bar);
                bar.reorderOccupants();
            }
            
            // The mover is added to the target with the animation length as its delay, and both
            // points re-stack their tokens.
            BGTokenNode token = sourcePoint.popOccupant();
            float moveTime = moveAnimToken(sourcePoint, targetPoint, token, waitForAnimations);
            targetPoint.addOccupant(token, moveTime);
            token.setPoint(targetPoint);

            sourcePoint.reorderOccupants();
            targetPoint.reorderOccupants();

            // The distance handed to the dice uses the same rules as above. From 8 to 3 it is 5,
            // and from index 25 to 20 it is 4. A bear-off from 3 passes -4.
            int spaceUsed = sourcePoint.getIndex(m_currentPlayer)-targetPoint.getIndex(m_currentPlayer);
            if(sourcePoint == m_pRedBar)
                spaceUsed -= 1;
            if(targetPoint == m_pRedHome || targetPoint == m_pGreenHome)
                spaceUsed = -sourcePoint.getIndex(m_currentPlayer)-1;
            m_pDiceNode.consumeMove(spaceUsed);
            m_pInfoLayer.updatePip();
            
            // A new move cancels any pending effect of an undo, so the next switchPlayer is not
            // skipped.
            m_bDidUndo = false;
            if(m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeHuman)
            {
                if(capturesToken)
                {
                    // Human hits on the AI add achievements: four opponent tokens on the bar, or
                    // two on the bar against a Medium or a Hard AI.
                    if(m_pBoard.tokensOnBar(BGPlayer.opponent(m_currentPlayer)) == 4)
                        increaseAchievementForKeyBy(Achievement.BAR_MASTER, 100.0f);

                    if(m_aiType == BGAIType.BGAITypeMedium && m_pBoard.tokensOnBar(BGPlayer.opponent(m_currentPlayer)) == 2)
                        increaseAchievementForKeyBy(Achievement.BACKGAMMON_CAPTURER, 100.0f);

                    if(m_aiType == BGAIType.BGAITypeHard && m_pBoard.tokensOnBar(BGPlayer.opponent(m_currentPlayer)) == 2)
                        increaseAchievementForKeyBy(Achievement.BACKGAMMON_CAPTURER_PRO, 100.0f);
                }
            }
            else
            {
                if(capturesToken)
                {
                    m_bHumanTokenCaptured = true;
                }
            }

            // With no dice left, nextTurn runs once the animation has finished plus one speed unit
            // and 0.1 s. Otherwise the turn may be skipped, and a human also gets an auto-move
            // check and fresh highlights.
            if(m_pDiceNode.movesLeft() == 0)
            {
                runAction(new Sequence(new DelayTime(moveTime+App.settings.getSpeed()+0.1f), new CallFunc() {
                    @Override
                    public void run() {
                        nextTurn();
                    }
                }));
            }
            else
            {
                Set<Integer> sources = m_pBoard.possibleSourcePoints(m_currentPlayer, m_pDiceNode.getMoves());
                checkSkip(sources);
                if(m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeHuman)
                {
                    runAction(new Sequence(new DelayTime(App.settings.getSpeed()), new CallFunc() {
                        @Override
                        public void run() {
                            checkAutoMove();
                        }
                    }));
                    highlightPossibleSources(sources);
                }
            }
        }
    }

    public void moveSound()
    {
	    soundtrack.startFX(R.raw.fx_move);
    }

    /**
     * A dragged token moves straight to the target's free spot in half a speed unit; any other
     * token follows a curve through both points' peaks. The move sound plays at the end, and the
     * returned length includes the initial wait.
     */
    private float moveAnimToken(BGPointNode source, final BGPointNode target, BGTokenNode token, float timeToWait)
    {
        Point free = target.getFreePoint();

        Action move = new Sequence(new DelayTime(timeToWait), !token.getGrabbed() ?
                new BezierTo(App.settings.getSpeed(), source.getPeak(), target.getPeak(), free) :
                new MoveTo(App.settings.getSpeed()/2.0f, free.x, free.y), new CallFunc() {
            @Override
            public void run() {
                moveSound();
            }
        });
        token.runAction(move);
        return move.getDuration();
    }
    
    /**
     * Red indexes below 24 are flipped, for example 4 becomes 19, and -1 means the mover's home.
     * The fake token shows the tile_2 frame for green and tile_1 for red. The returned time adds
     * one speed unit to the animation for the fade.
     */
    public float fakeMoveToken(int src_idx, int tgt_idx, float waitFor)
    {
        if(m_currentPlayer == BGPlayer.BGGreenPlayer)
            m_pFakeToken.setSpriteFrame("tile_2.png");
        else
            m_pFakeToken.setSpriteFrame("tile_1.png");

        if(m_currentPlayer == BGPlayer.BGRedPlayer && src_idx < 24)
            src_idx = 23 - src_idx;
        if(m_currentPlayer == BGPlayer.BGRedPlayer && tgt_idx >= 0 && tgt_idx < 24)
            tgt_idx = 23 - tgt_idx;
        if(tgt_idx == -1)
            tgt_idx = m_currentPlayer == BGPlayer.BGGreenPlayer ? Board.kGreenHome : Board.kRedHome;

        final BGPointNode source = m_vPoints.get(src_idx);
        final BGPointNode target = m_vPoints.get(tgt_idx);
        final Point start = source.getFreePoint();
        
        Action move = new Sequence(new DelayTime(waitFor), new CallFunc() {
            @Override
            public void run() {
                m_pFakeToken.setAlpha(1.0f);
                m_pFakeToken.setPosition(start.x, start.y);
            }
        }, new BezierTo(App.settings.getSpeed(), source.getPeak(), target.getPeak(), target.getFreePoint()),
                new FadeOut(App.settings.getSpeed()));
        m_pFakeToken.runAction(move);
        return move.getDuration() + App.settings.getSpeed();
    }

    /**
     * Green rolls first. When green is AI and dice are not live, the roll happens by itself after
     * two speed units; with live dice it waits for a tap on the dice.
     */
    public void startStartRoll()
    {
        m_pInfoLayer.setActivePlayer(BGPlayer.BGGreenPlayer);
        m_pDiceNode.setStartingConfiguration();
        m_currentTurnState = BGTurnState.BGTurnStateAwaitStartRoll1;
        
        if(m_playerTypes.get(BGPlayer.BGGreenPlayer) == BGPlayerType.BGPlayerTypeAI && !m_useLiveDice)
        {
            m_currentTurnState = BGTurnState.BGTurnStateAwaitAI;
            m_pDiceNode.startRoll1();
            runAction(new Sequence(new DelayTime(App.settings.getSpeed()*2), new CallFunc() {
                @Override
                public void run() {
                    processStartRoll1();
                }
            }));
        }
    }

    /**
     * After green's die, red becomes active. An AI red rolls at once and the result appears after
     * two speed units; a human red taps the dice.
     */
    public void processStartRoll1()
    {
        soundtrack.startFX(R.raw.fx_roll);

        m_pInfoLayer.setActivePlayer(BGPlayer.BGRedPlayer);
        m_currentTurnState = BGTurnState.BGTurnStateAwaitStartRoll2;

        if(m_playerTypes.get(BGPlayer.BGRedPlayer) == BGPlayerType.BGPlayerTypeAI)
        {
            m_currentTurnState = BGTurnState.BGTurnStateAwaitAI;
            m_currentPlayer = m_pDiceNode.startRoll2();
            runAction(new Sequence(new DelayTime(App.settings.getSpeed()*2), new CallFunc() {
                @Override
                public void run() {
                    showStartRollResults();
                }
            }));
        }
    }

    /**
     * A tie goes back to the opening roll. Outside Tavla the opening dice become the winner's
     * first roll. In Tavla the winner rolls again: by AI turn, or by a human tap in AwaitRoll.
     */
    public void startGame()
    {
        if(m_currentPlayer == BGPlayer.BGNoPlayer)
        {
            startStartRoll();
            return;
        }
        if (m_boardType != BGBoardType.BGBoardTypeTavla)
        {
            BGRoll roll = new BGRoll(m_pDiceNode.getMoves().get(0), m_pDiceNode.getMoves().get(1));
            m_pBoard.setLastRoll(roll);
            if (m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeAI)
            {
                m_currentTurnState = BGTurnState.BGTurnStateAwaitAI;
                m_pAi.setBoard(m_pBoard);
                m_pAi.setTourney(m_pTourney);
                processAI();
            }
            else
            {
                // The human's token layout is recorded before the first move so a later replay by
                // the opponent can restore it.
                copyPointOccupants();
                if (m_useTutor)
                    m_pTutor.startCalculations(m_pBoard, m_currentPlayer, m_pTourney);
                m_currentTurnState = BGTurnState.BGTurnStateAwaitMove;
                highlightPossibleSources();
            }
        }
        else
        {
            if (m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeAI)
            {
                startAITurn();
            }
            else
            {
                m_pDiceNode.setTurnToRoll(m_currentPlayer);
                m_currentTurnState = BGTurnState.BGTurnStateAwaitRoll;
            }
        }
    }

    /**
     * Clears the forfeit flag at the start of every game. The winner is announced in a dialog, and
     * dismissing it calls startGame.
     */
    public void showStartRollResults()
    {
        soundtrack.startFX(R.raw.fx_roll);

        m_bGameForfeited = false;
        if(m_currentPlayer == BGPlayer.BGNoPlayer)
        {
            startStartRoll();
            return;
        }
        
        m_pDiceNode.setTurnToRoll(m_currentPlayer);
        m_pDiceNode.unhighlight();
        m_pInfoLayer.setActivePlayer(m_currentPlayer);
        BGStatisticsManager.sharedManager().trackOpeningWonForPlayer(m_currentPlayer);

        final Dialog d = new Dialog(matchActivity, true, m_mNames.get(m_currentPlayer)+" "+getContext().getString(R.string.starts));
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                startGame();
            }
        });
        d.show();
    }
            
    /**
     * Checked in order: tutor evaluation for a human with the tutor on; the confirm button when
     * moves were made and the game is running; for a human with no sources left, a fade of the
     * undo button before switching; for anyone else, an immediate switch unless the game was
     * forfeited; otherwise the highlights are refreshed.
     */
    public void nextTurn()
    {
        unhighlightAllPoints();
        m_bReplaying = false;
        if (m_useTutor && m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeHuman)
        {
            evalTurn();
        }
        else if(m_pConfirmButton != null && m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeHuman && m_pBoard.getMoveStack().size() > 0 && !m_pBoard.gameEnded())
        {
            m_pConfirmButton.setVisibility(VISIBLE);
        }
        else if(m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeHuman
                && m_pBoard.possibleSourcePoints(m_currentPlayer, m_pDiceNode.getMoves()).size() == 0)
        {
            // At speed 0.5 the fade or wait takes 2.0 s before nextTurnFinal runs.
            float animTime = App.settings.getSpeed() * 2 + 1.0f;
            m_pUndoButton.runAction(new Sequence(
                    m_pUndoButton.getVisibility() == VISIBLE ? new FadeOut(animTime) : new DelayTime(animTime),
                    new CallFunc() {
                        @Override
                        public void run() {
                            nextTurnFinal();
                        }
                    }));
        }
        else if (!m_bGameForfeited && m_pBoard.possibleSourcePoints(m_currentPlayer, m_pDiceNode.getMoves()).size() == 0)
        {
            switchPlayer();
        }
        else
        {
            highlightPossibleSources();
        }
    }

    /**
     * The undo button is hidden at once, and the switch follows 400 ms later.
     */
    public void nextTurnFinal()
    {
        m_pUndoButton.setVisibility(INVISIBLE);
        m_pUndoButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                switchPlayer();
            }
        }, 400);
    }

    public void evalTurn()
    {
	    m_pTutor.evalTurn(m_pBoard.getPoints());
    }

    /**
     * Red indexes below 24 are flipped into view indexes; for example, red from 2 to 7 becomes 21
     * to 16. Bar and home indexes are left as they are.
     */
    public AIMove convertMove(int from, int to, BGPlayer player)
    {
        // Flip indices where necessary
        if(from < 24)
        {
            if(player == BGPlayer.BGRedPlayer)
                from = 23-from;
        }

        if(to < 24)
        {
            if(player == BGPlayer.BGRedPlayer)
                to = 23-to;
        }

        AIMove move = new AIMove();
        move.from = from;
        move.to = to;

        return move;
    }

    /**
     * Takes the first BGMove of each move-stack entry, converts it to view indexes, and overwrites
     * m_lastAITurn with it for whichever player just moved. replayTurn can then show that turn to
     * the next player.
     */
    public void savePlayerMoves()
    {
        m_lastAITurn.clear();
	    for (Vector<BGMove> moves : m_pBoard.getMoveStack()) {
		    m_lastAITurn.add(convertMove(moves.get(0).from, moves.get(0).to, moves.get(0).player));
	    }
    }

    public void switchActivePlayer()
    {
	    m_currentPlayer = BGPlayer.opponent(m_currentPlayer);
    }

    public void switchPlayer()
    {
        switchPlayer(false);
    }

    /**
     * Ends the current turn: it records achievements, evaluates the turn for the tournament,
     * commits the Board, rebuilds the views, and either ends the game or hands over to the
     * opponent. Pass true for the forced pass of a blocked player.
     */
    public void switchPlayer(boolean automaticPass)
    {
        // Swallows one switch request after an undo, so a delayed nextTurnFinal cannot end a turn
        // the player just reopened.
        if(m_bDidUndo)
        {
            m_bDidUndo = false;
            return;
        }

        m_pUndoButton.setVisibility(INVISIBLE);

        if(m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeHuman)
        {
            // Counts move-stack entries that start from index 24 or 25; two or more in one human
            // turn earn the achievement.
            int allIns = 0;
            for (Vector<BGMove> move : m_pBoard.getMoveStack()) {
                if (move.size() > 0 && (move.get(0).from == 25 || move.get(0).from == 24))
                    allIns++;
            }
            if(allIns >= 2)
                increaseAchievementForKeyBy(Achievement.ALL_IN, 100.0f);
        }

        m_pUndoButton.stopAllActions();
        m_pUndoButton.setAlpha(1.0f);

        // automaticPass is set for the pass below, which is not evaluated for the tournament.
        if(!automaticPass)
            m_pTourney.evaluateTurnForBoard(m_pBoard, m_currentPlayer);
        unhighlightAllPoints();
	    savePlayerMoves();

	    // The Board commits before the views are rebuilt from it, and both homes clear their
	    // occupant lists, so the views match the committed position.
	    m_pBoard.commit();
	    m_pGreenHome.cleanOccupants();
	    m_pRedHome.cleanOccupants();
	    rebuildPoints();

        if(m_pBoard.gameEnded())
        {
            showWinMessage();
        }
        else
        {
	        switchActivePlayer();

	        Log.d(TAG, "Current player: "+m_currentPlayer.toInt());

	        // A player with tokens on the bar facing a closed board cannot move. For such a player
	        // no AI turn is started, and the nested call with true passes the turn straight back
	        // without evaluating it for the tournament.
	        boolean cannotEnter = m_pBoard.tokensOnBar(m_currentPlayer) > 0 && m_pBoard.isPrimed(m_currentPlayer);
            
            m_pDiceNode.setTurnToRoll(m_currentPlayer);
            
            m_currentTurnState = BGTurnState.BGTurnStateAwaitRoll;
            // Saved after the switch, so the file records the new player waiting to roll.
            save();
	        if(m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeAI && !cannotEnter)
	        {
                m_pUndoButton.setVisibility(INVISIBLE);
		        startAITurn();
	        }
            else if(m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeHuman)
            {
                m_pReplayButton.setVisibility(VISIBLE);
                m_currentTurnState = BGTurnState.BGTurnStateAwaitRoll;
                boolean allowCube = m_useDoublingCube && m_pTourney.getCrawfordState() != BGCrawfordState.BGCrawfordStateCrawfordGame &&
                        (m_pBoard.getDoublingCubeOwner() == m_currentPlayer || m_pBoard.getDoublingCubeOwner() == BGPlayer.BGNoPlayer) &&
                        m_pBoard.getDoublingCube() < 64;
                if(allowCube) m_pDoublingCube.highlight();
            }
            
            if(cannotEnter)
            {
                m_lastAITurn.clear();
                copyPointOccupants();
                switchPlayer(true);
            }
        }
        m_pInfoLayer.setActivePlayer(m_currentPlayer);
        m_pInfoLayer.updatePip();
        m_pInfoLayer.updateTourney(m_pTourney);
        // Snapshot of the token layout at the start of a human turn, for phantomUndo.
        if (m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeHuman)
            copyPointOccupants();
    }

    /**
     * Each point's occupant list is copied into a new Vector, so later moves do not change the
     * snapshot. The token nodes inside are the same objects.
     */
    public void copyPointOccupants()
    {
        Map<Integer, Vector<BGTokenNode>> copy = new HashMap<>();
	    for (Map.Entry<Integer, BGPointNode> entry : m_vPoints.entrySet()) {
            Vector<BGTokenNode> occupants = entry.getValue().getOccupants();

            copy.put(entry.getKey(), new Vector<>(occupants));
        }
        m_vPointOccupantsCopy.put(m_currentPlayer, copy);
    }
    
    /**
     * When the AI may double (it owns the cube or the cube is centred), offerCube decides: no
     * double or too good goes on to the roll, and double or redouble makes the offer. Without cube
     * rights the AI simply rolls.
     */
    public void startAITurn()
    {
        m_pReplayButton.setVisibility(INVISIBLE);
        m_currentTurnState = BGTurnState.BGTurnStateAwaitAI;
	    m_pAi.setBoard(m_pBoard);
        m_pAi.setTourney(m_pTourney);
        if(m_useDoublingCube &&
                (m_currentPlayer == m_pBoard.getDoublingCubeOwner() || m_pBoard.getDoublingCubeOwner() == BGPlayer.BGNoPlayer))
        {
            int decision = m_pAi.offerCube(m_currentPlayer, m_pBoard.getDoublingCube());
	        Log.v(TAG, "AI Cube decision: "+decision);
            if(decision == AIController.S_NO_DOUBLE || decision == AIController.S_TO_GOOD)
                continueAITurn();
            if(decision == AIController.S_DOUBLE || decision == AIController.S_RE_DOUBLE)
                offerDouble();
        }
        else
        {
            continueAITurn();
        }
    }

    /**
     * The roll waits for the dice node's speed before it starts.
     */
    public void continueAITurn()
    {
        runAction(new Sequence(new DelayTime(m_pDiceNode.getSpeed()), new CallFunc() {
            @Override
            public void run() {
                rollDice();
            }
        }));
    }

    /**
     * Snapshots the layout, returns early if no move is possible, and asks the AI for the best
     * move sequence. Each move is then scheduled for display, the first after two speed units and
     * the rest one speed unit apart.
     */
    public void processAI()
    {
        copyPointOccupants();
        if(checkSkip())
            return;
        
        m_savedMoves = m_pAi.getBestMove(m_currentPlayer, m_pBoard.getLastRoll());
        
        // Since a size above 4 is also above 2, this fires whenever the AI returns more than four
        // moves.
        if((m_pBoard.getLastRoll().roll1 != m_pBoard.getLastRoll().roll2 || m_savedMoves.size() > 2)
                && m_savedMoves.size() > 4)
        {
            throw new AssertionError();
        }
        
        // A count different from the Board's max moves is only logged after a call to
        // Board.didReceiveMemoryWarning; the AI's moves are still played.
        int maxmove = m_pBoard.maxMoves(m_currentPlayer);
        if(maxmove != m_savedMoves.size())
        {
	        Log.w(TAG, "Computer calculated wrong number of moves "+m_savedMoves.size()+" - Correct: "+maxmove);
            Board.didReceiveMemoryWarning();
            maxmove = m_pBoard.maxMoves(m_currentPlayer);
        }

        m_lastAITurn = new Vector<>(m_savedMoves);
        float time = App.settings.getSpeed()*2;
        
        Log.v(TAG, "AI HAS "+m_savedMoves.size()+" moves");
        
        for (AIMove move : m_savedMoves) {
	        Log.v(TAG, "AI MOVE from " + move.from + " to " + move.to);
	        runAction(new Sequence(new DelayTime(time), new CallFunc() {
                @Override
                public void run() {
                    showAIMove();
                }
            }));
            time += App.settings.getSpeed();
        }
    }

    /**
     * Plays the front saved move through performMove at depth 0. If the saved moves plus the move
     * stack exceed five, the stack is trimmed; for example, with 2 saved moves it is trimmed to 2
     * entries.
     */
    public void showAIMove()
    {
        if(m_savedMoves.size() < 1)
            return;

	    m_bReplaying = true;
        AIMove nextMove = m_savedMoves.remove(0);
		
		Log.v(TAG, "Performing AI MOVE from "+nextMove.from+" to "+nextMove.to);
		Log.v(TAG, "AIMoves left: "+m_savedMoves.size());
        
        performMove(m_vPoints.get(nextMove.from), m_vPoints.get(nextMove.to), 0, 0);

        if(m_savedMoves.size()+m_pBoard.getMoveStack().size() > 5)
        {
	        Log.e(TAG, "Computer replicated his moves");
            while(m_savedMoves.size()+m_pBoard.getMoveStack().size() > 5)
                m_pBoard.trimMoveStack(4 - m_savedMoves.size());
        }
    }

    /**
     * Moves each token whose current point differs from the opponent's snapshot back to its
     * snapshot point, all at the same time. It returns the length of the last such move, or 0 when
     * there is no snapshot or nothing moved.
     */
    public float phantomUndo()
    {
        float wait = 0.0f;
        
        if(m_vPointOccupantsCopy != null)
        {
            BGPlayer opponent = BGPlayer.opponent(m_currentPlayer);
            Map<Integer, Vector<BGTokenNode>> occupantsBeforeAI = m_vPointOccupantsCopy.get(opponent);

            if(occupantsBeforeAI == null)
                return 0.0f;
            
            for (Map.Entry<Integer, Vector<BGTokenNode>> entry : occupantsBeforeAI.entrySet()) {
                BGPointNode pn = m_vPoints.get(entry.getKey());

	            for (BGTokenNode token : entry.getValue()) {
                    if(!pn.isOccupant(token))
                    {
                        // Tokens faded by a fake move are made visible again, and each is taken
                        // off the point it currently sits on before going back.
                        token.setAlpha(1.0f);
                        token.getPoint().removeOccupant(token);

                        Point p = pn.getFreePoint();

                        MoveTo move = new MoveTo(App.settings.getSpeed(), p.x, p.y);
                        token.runAction(move);
                        wait = move.getDuration();

                        pn.addOccupant(token, 0);
                    }
                }
            }
        }

        return wait;
    }

    /**
     * plays the last AI Move again
     */
    public float phantomMove(AIMove m, float wait)
    {
        BGPointNode src = m_vPoints.get(m.from);
        BGPointNode tgt = m_vPoints.get(m.to);
        
        if(src.topOccupant() == null)
        {
	        Log.e(TAG, "Invalid token in phantom move");
            return 0.0f;
        }

        // If the target's top token belongs to the other side, it is sent to its own bar, as in a
        // real hit.
        if(tgt.topOccupant() != null && tgt.topOccupant().getOwner() != src.topOccupant().getOwner())
        {
            int id = src.topOccupant().getOwner() == BGPlayer.BGGreenPlayer ? Board.kRedBar : Board.kGreenBar;

            BGPointNode bar = m_vPoints.get(id); //use ID to get the right bar
            BGTokenNode token = tgt.popOccupant();

            Point free = bar.getFreePoint();
            token.runAction(new Sequence(new DelayTime(wait+App.settings.getSpeed()*3.0f/4.0f), new MoveTo(App.settings.getSpeed()/2.0f, free.x, free.y)));
            bar.addOccupant(token, 0.0f);
            token.setPoint(bar);
        }

        BGTokenNode token = src.popOccupant();
        float moveTime = moveAnimToken(src, tgt, token, wait);
        tgt.addOccupant(token, wait);
        return moveTime;
    }

    /**
     * Shows the last AI move again
     */
    public void replayTurn()
    {
        float timeForUndo = phantomUndo();
        
        m_bReplaying = true;
        // The state before the replay is kept for finishReplay. BGTurnStateReplay has no branch in
        // onClick, so board taps are ignored while the replay runs.
        m_oldTurnState = m_currentTurnState;
        m_currentTurnState = BGTurnState.BGTurnStateReplay;
        m_pReplayButton.setVisibility(INVISIBLE);
        m_pDiceNode.unhighlight();
        unhighlightAllPoints();
        m_savedMoves.clear();

        // phantomMove returns the end time of its animation, which becomes the start delay of the
        // next move, so the moves play in sequence.
        for (AIMove move : m_lastAITurn)
            timeForUndo = phantomMove(move, timeForUndo);
        
        runAction(new Sequence(new DelayTime(timeForUndo), new CallFunc() {
            @Override
            public void run() {
                finishReplay();
            }
        }));
    }

    /**
     * Restores the old state and compares each node's token count with the Board. Any mismatch
     * rebuilds the whole board, so the replay cannot leave the views out of step with the model.
     */
    public void finishReplay()
    {
        m_bReplaying = false;
        m_pReplayButton.setVisibility(VISIBLE);
        m_currentTurnState = m_oldTurnState;
        
        for (Map.Entry<Integer, BGPointNode> entry : m_vPoints.entrySet()) {
            BGPointNode pn = entry.getValue();
            Vector<BGTokenNode> oc = pn.getOccupants();
            int count = Math.abs(m_pBoard.getPoints().get(pn.getIndex(BGPlayer.BGGreenPlayer)));
            if(oc.size() != count)
            {
                rebuildBoard();
                break;
            }
        }
        
        if(m_currentTurnState == BGTurnState.BGTurnStateAwaitRoll)
            m_pDiceNode.setTurnToRoll(m_currentPlayer);
        else
            highlightPossibleSources();
    }

    /**
     * Draw everything and rebuild the tokens
     */
    public void rebuildBoard()
    {
        drawInitial();
        buildGameFromBoard();
        m_pDiceNode.setBoard(m_pBoard);
        
        // The dice are shown ready to roll only in the three roll-waiting states.
        if(m_currentTurnState == BGTurnState.BGTurnStateAwaitRoll || m_currentTurnState == BGTurnState.BGTurnStateAwaitStartRoll1 || m_currentTurnState == BGTurnState.BGTurnStateAwaitStartRoll2)
            m_pDiceNode.setTurnToRoll(m_currentPlayer);

        if(m_pInfoLayer != null)
        {
            m_pInfoLayer.setBoard(m_pBoard);
            m_pInfoLayer.updateTourney(m_pTourney);
            m_pInfoLayer.updatePip();
        }

        if(m_useDoublingCube && m_pDoublingCube != null)
        {
            m_pDoublingCube.setValue(m_pBoard.getDoublingCube());
            m_pDoublingCube.setOwner(m_pBoard.getDoublingCubeOwner());
        }
    }

    /**
     * Home nodes are skipped; switchPlayer clears their occupant lists instead.
     */
    public void rebuildPoints()
    {
	    for (Map.Entry<Integer, BGPointNode> entry : m_vPoints.entrySet()) {
            BGPointNode p = entry.getValue();
            if(!(p instanceof BGHomeNode))
                p.rebuildOccupants();
        }
    }

    public boolean checkSkip()
    {
        return checkSkip(m_pBoard.possibleSourcePoints(m_currentPlayer, m_pDiceNode.getMoves()));
    }

    /**
     * An empty set of possible sources hides the replay button and schedules nextTurn one speed
     * unit later. It returns true so callers stop preparing moves.
     */
    public boolean checkSkip(Set<Integer> poss)
    {
        if(poss.size() == 0)
        {
            m_pReplayButton.setVisibility(INVISIBLE);
            runAction(new Sequence(new DelayTime(App.settings.getSpeed()), new CallFunc() {
                @Override
                public void run() {
                    nextTurn();
                }
            }));
            return true;
        }
        return false;
    }

    /**
     * With automatic moves on and a human to play, a move is made for the player only when there
     * is exactly one possible source with exactly one target.
     */
    public void checkAutoMove()
    {
        if(App.settings.isAutomaticMovesEnabled())
        {
            if(m_playerTypes.get(m_currentPlayer) == BGPlayerType.BGPlayerTypeHuman)
            {
                Set<Integer> poss = m_pBoard.possibleSourcePoints(m_currentPlayer, m_pDiceNode.getMoves());
                if(poss.size() == 1)
                {
                    Integer from = poss.iterator().next();
                    Set<Integer> targets = m_pBoard.possibleTargetsSingle(from, m_currentPlayer, m_pDiceNode.getMoves());
                    if(targets.size() == 1)
                    {
                        Integer to = targets.iterator().next();
                        // The Board reports red indexes from red's side; m_vPoints needs view
                        // indexes, so indexes below 24 are flipped.
                        if (from < 24 && m_currentPlayer == BGPlayer.BGRedPlayer)
                            from = 23-from;
                        if (to < 24 && m_currentPlayer == BGPlayer.BGRedPlayer)
                            to = 23-to;

                        performMove(m_vPoints.get(from), m_vPoints.get(to), 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Sets the game-ended state, scores the game for the tournament, updates the info layer, and
     * shows the win dialog. The avoid-capture achievements against Medium and Hard AIs depend on
     * no human token having been hit.
     */
    public void showWinMessage()
    {
        if (!m_bHumanTokenCaptured)
        {
            if (m_aiType == BGAIType.BGAITypeMedium)
            {
                increaseAchievementForKeyBy(Achievement.AVOID_CAPTURES_IN_MEDIUM, 100.0f);
            }
            if (m_aiType == BGAIType.BGAITypeHard)
            {
                increaseAchievementForKeyBy(Achievement.AVOID_CAPTURES_IN_HARD, 100.0f);
            }
        }
        m_currentTurnState = BGTurnState.BGTurnStateGameEnded;
        m_pTourney.evaluateGameForBoard(m_pBoard, m_bGameForfeited);
        m_pInfoLayer.updateTourney(m_pTourney);

        // The interstitial is requested only when the tournament continues.
        if (!m_pTourney.getFinished())
	        matchActivity.showInterstitial(null);

        final DialogInterface.OnDismissListener nextStepAction = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // When the tournament goes on, settings changed during the game take effect before
                // newGame. An Expert AI drops to Hard if the difficulty is now 3 or lower, and a
                // disabled tutor is removed, with a confirm button added if confirm-turn is on.
                if (!m_pTourney.getFinished()) {
                    ((App) getContext().getApplicationContext()).disableProducts();
                    // For example, a match that started at 3.5 with the setting now 3.0 continues
                    // at 3.0 with the Hard type.
                    if (m_aiDifficulty > 3 && App.settings.getDifficulty() <= 3.0f) {
                        m_aiDifficulty = 3.0f;
                        m_aiType = BGAIType.BGAITypeHard;
                        m_pAi = new AIController(m_aiDifficulty);
                        m_pAi.setUseBackgammons(m_boardType != BGBoardType.BGBoardTypeTavla);
                        m_pAi.setUseDoublingCube(m_useDoublingCube);
                    }
                    if (m_useTutor && !App.settings.isTutorEnabled())
                    {
                        removeView(m_pTutor);
                        m_pTutor = null;
                        m_useTutor = false;
                        if (App.settings.isConfirmTurnEnabled())
                        {
                            int confirmX = Math.round(getResources().getDimensionPixelOffset(R.dimen.game_confirm_x)/getResources().getDisplayMetrics().density);
                            m_pConfirmButton = new Sprite(getContext(), "tutor_button_ok.png", "tutor_button_ok_press.png");
                            m_pConfirmButton.setOnClickListener(BGGameLayer.this);
                            m_pConfirmButton.setContentSize(Math.round(m_iButtonHeight*1.35f), Math.round(m_iButtonHeight*1.35f));
                            m_pConfirmButton.setPosition(confirmX,m_iMidY);
                            m_pConfirmButton.setVisibility(INVISIBLE);
                            addView(m_pConfirmButton);
                        }
                    }
                    newGame();
                } else {
                    endTournament();
                }
            }
        };

        // Backgammon is checked before gammon; anything else is a single game.
        int resultTitle = m_pBoard.isBackgammon() ? R.string.Backgammon :
                m_pBoard.isGammon() ? R.string.Gammon : R.string.Single_Game;
        Dialog popup = createWinPopup(m_pBoard.gameWinner(), resultTitle);
        popup.setOnDismissListener(nextStepAction);
        popup.show();
    }

	/**
	 * Fills the win text by replacing #name#, #type# and #points# in the winpopup string, then
	 * adds one avatar row with the winner's name and last game score. The second avatar and the
	 * round and line views of the reused tournament layout are hidden.
	 */
	protected final Dialog createWinPopup(BGPlayer winPlayer, int gameType) {
		String playerName = m_mNames.get(winPlayer);
		String points = Integer.toString(m_pTourney.getLastGameScore());
		String message = getResources().getString(R.string.winpopup)
				.replace("#name#", playerName)
				.replace("#type#", getContext().getString(gameType))
				.replace("#points#", points);
		Dialog popup = new Dialog(matchActivity, true, message);

		// Add the winner's avatar, name and score below the prompt
		LinearLayout contents = (LinearLayout) popup.findViewById(R.id.window);
		View promptView = contents.findViewById(R.id.prompt);
		promptView.setPadding(contents.getPaddingLeft(),
				contents.getPaddingTop(), contents.getPaddingRight(), 15);
		contents.setPadding(0, 0, 0, 14);
		RelativeLayout gameOverResult = (RelativeLayout) popup.getLayoutInflater()
				.inflate(R.layout.view_tournament_avatar, contents, false);
		gameOverResult.setBackgroundColor(0xffe6dbc0);
		gameOverResult.setPadding(0, 11, 0, 12);
		RelativeLayout.LayoutParams nameLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		nameLayoutParams.rightMargin = 27;
		nameLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.avatar_1_holder);
		nameLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView nameView = new TextView(matchActivity);
		nameView.setGravity(Gravity.RIGHT);
		nameView.setTypeface(Label.tf);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimensionPixelSize(R.dimen.text_medium));
		nameView.setText(playerName);
		gameOverResult.addView(nameView, nameLayoutParams);
		((RelativeLayout.LayoutParams) gameOverResult.findViewById(R.id.avatar_1_holder)
				.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
		changeWinAvatar(gameOverResult, (ImageView) gameOverResult.findViewById(R.id.avatar_1),
				winPlayer);
		((TextView) gameOverResult.findViewById(R.id.score_1)).setText(points);
		gameOverResult.findViewById(R.id.line_1).setVisibility(View.GONE);
		gameOverResult.findViewById(R.id.left_line).setVisibility(View.GONE);
		gameOverResult.findViewById(R.id.right_line).setVisibility(View.GONE);
		gameOverResult.findViewById(R.id.round).setVisibility(View.GONE);
		gameOverResult.findViewById(R.id.avatar_2_holder).setVisibility(View.GONE);
		contents.addView(gameOverResult, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		((TextView) popup.findViewById(R.id.yes)).setText(m_pTourney.getFinished() ? R.string.ok :
				R.string.Continue_Tournament);
		return popup;
	}

	/**
	 * Only a red winner changes the avatar image; for green the layout's default image stays.
	 */
	protected void changeWinAvatar(View container, ImageView imageView, BGPlayer winPlayer) {
		if (winPlayer == BGPlayer.BGRedPlayer)
			imageView.setImageResource(R.drawable.winner_human_black);
	}

    /**
     * Deletes the save, grants the tournament-count and mode achievements, and grants achievements
     * for the difficulty beaten when the tournament winner is human. It then opens the results
     * screen.
     */
    public void endTournament()
    {
        deleteSaveGame();
        
        if (m_playerTypes.get(BGPlayer.BGGreenPlayer) == BGPlayerType.BGPlayerTypeHuman &&
                m_playerTypes.get(BGPlayer.BGRedPlayer) == BGPlayerType.BGPlayerTypeHuman)
        {
            increaseAchievementForKeyBy(Achievement.ALL_MY_FRIENDS, 10.0f);
            if (m_boardType == BGBoardType.BGBoardTypeClassic)
                increaseAchievementForKeyBy(Achievement.BEGINNERS_LUCK_CLASSIC, 100.0f);
            else if (m_boardType == BGBoardType.BGBoardTypeNackgammon)
                increaseAchievementForKeyBy(Achievement.BEGINNERS_LUCK_NACKGAMMON, 100.0f);
        }
        increaseAchievementForKeyBy(Achievement.BACKGAMMON_LOVER, 4.0f);
        increaseAchievementForKeyBy(Achievement.BACKGAMMON_SEMI_VETERAN, 2.0f);
        increaseAchievementForKeyBy(Achievement.BACKGAMMON_VETERAN, 1.0f);
        
        // The winner comes from the tournament, so the difficulty achievements below apply only
        // when that seat is human.
        boolean humanWon = m_playerTypes.get(m_pTourney.getWinner()) == BGPlayerType.BGPlayerTypeHuman;
        
        if (m_boardType == BGBoardType.BGBoardTypeNackgammon)
            increaseAchievementForKeyBy(Achievement.NACKGAMMON, 10.0f);
        if (humanWon)
            if (BGStatisticsManager.sharedManager().getWinStreakForPlayer(m_pTourney.getWinner()) >= 25)
                increaseAchievementForKeyBy(Achievement.MEGA_STREAKER, 100.0f);
        
        if (humanWon && m_aiType == BGAIType.BGAITypeEasy)
            increaseAchievementForKeyBy(Achievement.EASY_GAMER, 10.0f);
        if (humanWon && m_aiType == BGAIType.BGAITypeMedium)
            increaseAchievementForKeyBy(Achievement.GOOD_GAMER, 10.0f);
        if (humanWon && m_aiType == BGAIType.BGAITypeHard)
            increaseAchievementForKeyBy(Achievement.HARD_WINNER, 10.0f);
        if (humanWon && m_aiType == BGAIType.BGAITypeExpert)
            increaseAchievementForKeyBy(Achievement.BACKGAMMON_PROFESSIONAL, 10.0f);

        finishTournament();
    }
    
    /**
     * Replaces the Board with a fresh one set up for Nackgammon or the standard layout, resets the
     * cube, replay, tutor and capture flag, rebuilds the nodes, and starts the opening roll.
     */
    public void newGame()
    {
        Log.v(TAG, "Setting up new game");
        removeOldGame();
    
        m_pBoard = null;
        m_pBoard = new Board(m_boardType == BGBoardType.BGBoardTypeTavla);
        m_pDiceNode.setBoard(m_pBoard);
        
        if(m_boardType == BGBoardType.BGBoardTypeNackgammon)
            m_pBoard.initNackgammon();
        else
            m_pBoard.initStandard();

        if(m_pInfoLayer != null)
        {
            m_pInfoLayer.setBoard(m_pBoard);
            m_pInfoLayer.updateTourney(m_pTourney);
            m_pInfoLayer.updatePip();
            m_pInfoLayer.setActivePlayer(BGPlayer.BGGreenPlayer);
        }

        if(m_useDoublingCube && m_pDoublingCube != null)
        {
            m_pDoublingCube.setValue(m_pBoard.getDoublingCube());
            m_pDoublingCube.setOwner(m_pBoard.getDoublingCubeOwner());
            m_pDoublingCube.unhighlight();
        }

        if(m_pReplayButton != null) m_pReplayButton.setVisibility(INVISIBLE);

        if(m_pTutor != null) m_pTutor.clear();
        m_bHumanTokenCaptured = false;
        
        buildGameFromBoard();

	    // A save is written here only once either player has scored, so a match with no finished
	    // game is first saved at the next roll.
	    if (m_pTourney.getScore(BGPlayer.BGGreenPlayer) > 0 ||
			    m_pTourney.getScore(BGPlayer.BGRedPlayer) > 0)
	    {
		    save();
	    }

        startStartRoll();

        ((App) getContext().getApplicationContext()).consumeProducts();
    }

    /**
     * Walks the children from the end so that removing one does not shift the indexes still to be
     * visited. Only point and token nodes are removed, and points have their labels reset first.
     */
    public void removeOldGame() 
    {
        m_savedMoves = new Vector<AIMove>();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof BGPointNode || child instanceof BGTokenNode) {
                if (child instanceof BGPointNode)
                    ((BGPointNode) child).resetLabel();
                removeView(child);
            }
        }
    }

    /**
     * Takes back the last stack entry from the Board and moves the matching token nodes back. It
     * returns early when the stack is empty, and the dice regain the used value.
     */
    public void undoLast()
    {
        m_bDidUndo = true;
        m_pUndoButton.stopAllActions();
        if(m_pBoard.getMoveStack().size() == 0)
            return;
        
        Vector<BGMove> undone = m_pBoard.undoLast();
        if(undone.size() > 0)
        {
            BGMove move = undone.get(0);

            int src = move.from;
            int tgt = move.to;

            // Red moves are stored from red's side, so points up to 23 are flipped to view
            // indexes.
            if(move.player != BGPlayer.BGGreenPlayer)
            {
                if(src <= 23)
                    src = 23 - src;
                if(tgt <= 23)
                    tgt = 23 - tgt;
            }

            BGPointNode source = m_vPoints.get(src);
            BGPointNode target = m_vPoints.get(tgt);
			
			m_pDiceNode.restoreLastMove();

            BGTokenNode token = source.popOccupant();
            token.stopAllActions();

            Point pos = target.getFreePoint();
			target.addOccupant(token, 0);
            token.setPoint(target);
            
            // A second entry in the undone group is replayed too, moving another token between the
            // nodes it names after the first token starts its half-second move.
            if(undone.size() > 1)
            {
                BGMove bar_move = undone.get(1);
                token.runAction(new MoveTo(0.5f, pos.x, pos.y));

                int newSrc = bar_move.from;
                int newTgt = bar_move.to;

                if(bar_move.player != BGPlayer.BGGreenPlayer && bar_move.from != 25)
                    newSrc = 23 - newSrc;
                if(bar_move.player != BGPlayer.BGGreenPlayer && bar_move.to != 27)
                    newTgt = 23 - newTgt;

                source = m_vPoints.get(newSrc);
                target = m_vPoints.get(newTgt);

                token = source.popOccupant();
				pos = target.getFreePoint();
				target.addOccupant(token, 0);
				token.setPoint(target);
            }
            source.reorderOccupants();
            target.reorderOccupants();

            token.runAction(new MoveTo(0.5f, pos.x, pos.y));

            highlightPossibleSources();

            if(m_pConfirmButton != null)
                m_pConfirmButton.setVisibility(INVISIBLE);

            // With no undos left the undo button hides and the replay button returns.
            if(m_pBoard.undoesLeft() == 0)
            {
                m_pUndoButton.setVisibility(INVISIBLE);
                m_pReplayButton.setVisibility(VISIBLE);
            }
            else
            {
                m_pUndoButton.setAlpha(1.0f);
            }
        }
        else
        {
	        throw new AssertionError("Cant undo empty");
        }
    }
        
    /**
     * Builds the JSON on the calling thread, so it reflects the state at this moment, and writes
     * it on the background handler. The activity is told the match id.
     */
    public void save()
    {
		try {
			final JSONObject jsonData = new JSONObject();
			Serialize(jsonData);
            Utils.BACKGROUND_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    save(jsonData);
                }
            });

            matchActivity.onGameStarted(Integer.toString(m_iMatchID));
		} catch (Exception exc) {
		}
    }

	/**
	 * Overwrites "<matchID>.save.json" in the app data directory; write errors are ignored.
	 */
	private void save(JSONObject jsonData) {
		try {
			OutputStream file = new FileOutputStream(new File(getContext().getApplicationInfo().dataDir,
					m_iMatchID + ".save.json"));
			try {
				file.write(jsonData.toString().getBytes());
			} finally {
				file.close();
			}
		} catch (Exception exc) { }
	}

	/**
	 * Enums are stored as ordinals and the current player through toInt. Names come from prefs, so
	 * the raw names with their AI prefix are saved rather than the display names in m_mNames.
	 */
	public void Serialize(JSONObject data) throws JSONException
    {
        data.put("date", System.currentTimeMillis() / 1000);
        data.put("matchID", m_iMatchID);
        data.put("tutor", m_useTutor);

        JSONObject names = new JSONObject();
	    names.put("green", prefs.getString("greenPlayerName", null));
	    names.put("red", prefs.getString("redPlayerName", null));
        data.put("names", names);

	    JSONObject playerTypes = new JSONObject();
	    playerTypes.put("green", m_playerTypes.get(BGPlayer.BGGreenPlayer).ordinal());
	    playerTypes.put("red", m_playerTypes.get(BGPlayer.BGRedPlayer).ordinal());
        data.put("playerTypes", playerTypes);

	    data.put("boardType", m_boardType.ordinal());
	    data.put("aiDifficulty", m_aiDifficulty);
	    data.put("useDoublingCube", m_useDoublingCube);
	    data.put("turnState", m_currentTurnState.ordinal());
	    data.put("currentPlayer", m_currentPlayer.toInt());

        JSONObject boardData = new JSONObject();
        m_pBoard.Serialize(boardData);
        data.put("board", boardData);

        //save tourney data
        JSONObject tourneyData = new JSONObject();
        m_pTourney.Serialize(tourneyData);
        data.put("tournament", tourneyData);
    }

    /**
     * Reads the fields written by Serialize. An existing Board or tournament object is reused and
     * filled in place; a missing one is created first.
     */
    public void Deserialize(JSONObject data) throws JSONException
    {
        m_iMatchID = data.getInt("matchID");
        m_useTutor = data.getBoolean("tutor");

        m_mNames.put(BGPlayer.BGGreenPlayer, data.getJSONObject("names").getString("green"));
        m_mNames.put(BGPlayer.BGRedPlayer, data.getJSONObject("names").getString("red"));

        m_playerTypes.put(BGPlayer.BGGreenPlayer, BGPlayerType.values()[data.getJSONObject("playerTypes").getInt("green")]);
        m_playerTypes.put(BGPlayer.BGRedPlayer, BGPlayerType.values()[data.getJSONObject("playerTypes").getInt("red")]);
        m_boardType = BGBoardType.values()[data.getInt("boardType")];
        m_aiDifficulty = (float) data.getDouble("aiDifficulty");
        m_useDoublingCube = data.getBoolean("useDoublingCube");
        m_currentTurnState = BGTurnState.values()[data.getInt("turnState")];
        m_currentPlayer = BGPlayer.fromInt(data.getInt("currentPlayer"));

        JSONObject boardData = data.getJSONObject("board");
        if(m_pBoard == null)
        {
            m_pBoard = new Board(m_boardType == BGBoardType.BGBoardTypeTavla);
            if(m_pDiceNode != null) m_pDiceNode.setBoard(m_pBoard);
        }
        m_pBoard.Deserialize(boardData);
        
        JSONObject tourneyData = data.getJSONObject("tournament");
        if(m_pTourney == null)
            m_pTourney = new TournamentInfo();
        m_pTourney.Deserialize(tourneyData);
    }
    
    public Board getBoard() {
	    return m_pBoard;
    }

	/**
	 * The quit dialog opens only while pause is enabled, that is, while no pause menu is open. Yes
	 * reaches onClick(DialogInterface, int), which closes the activity.
	 */
	public void onBackPressed() {
        if (m_pPauseButton.isEnabled()) {
            Dialog popup = new Dialog(getContext(), true, R.string.lib_really_quit);
            popup.setYesListener((DialogInterface.OnClickListener) this);
            popup.setNoListener((DialogInterface.OnClickListener) null);
            popup.show();
        }
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		matchActivity.finish();
	}

	/**
	 * Removes both the JSON save and a ".save.png" file with the same match id.
	 */
	protected void deleteSaveGame() {
		//noinspection ResultOfMethodCallIgnored
		new File(getContext().getApplicationInfo().dataDir, m_iMatchID + ".save.json").delete();
		//noinspection ResultOfMethodCallIgnored
		new File(getContext().getApplicationInfo().dataDir, m_iMatchID + ".save.png").delete();
	}

	/**
	 * Each game becomes one int: gameValue shifted left one bit, or 0 when forfeited, with the low
	 * bit set for a red winner. For example, red winning a value-2 game gives 5, and a forfeited
	 * game won by green gives 0.
	 */
	protected final void finishTournament() {
		matchActivity.finish();
		Vector<BGGameResult> results = m_pTourney.getResults();
		int[] gameResults = new int[results.size()];
		int i = gameResults.length;
		while(--i >= 0)
		{
			BGGameResult result = results.get(i);
			gameResults[i] = (result.forfeited ? 0 : result.gameValue<<1)
					| (result.winner == BGPlayer.BGGreenPlayer ? 0 : 1);
		}
		Intent intent = new Intent(getContext(), MatchResultActivity.class);
		intent.putExtra("results", gameResults);
		finishTournamentExtras(intent);
		matchActivity.startActivity(TransitionActivity.wrap(getContext(), intent));

	}

	/**
	 * Adds the tournament's max score as "length"; subclasses may override it to add more extras.
	 */
	protected Intent finishTournamentExtras(Intent intent) {
		return intent.putExtra("length", m_pTourney.getMaxScore());
	}
	
	/**
	 * Sends the serialized match state under the given event name, with names, match id and date
	 * removed, plus the source and target indexes. A failed serialization sends whatever had been
	 * written.
	 */
	public void logBoardError(String message, int sourcePoint, int targetPoint) {
		JSONObject board = new JSONObject();
		try {
			Serialize(board);
		} catch (JSONException e) {
		}
		board.remove("names");
		board.remove("matchID");
		board.remove("date");
		
		Bundle params = new Bundle(3);
		params.putInt("From", sourcePoint);
		params.putInt("To", targetPoint);
		params.putString("Match", board.toString());
		FirebaseAnalytics.getInstance(getContext()).logEvent(message, params);
	}
	
	/**
	 * An IllegalStateException from the achievement schedules another attempt 5 s later, and this
	 * repeats until the add succeeds.
	 */
	protected void increaseAchievementForKeyBy(final Achievement achievement, final float value) {
		try {
			achievement.add(value);
		} catch (IllegalStateException exc) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					increaseAchievementForKeyBy(achievement, value);
				}
			}, 5000L);
		}
	}
}
