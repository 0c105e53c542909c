/*
 * Implements a full-screen MIDP puzzle game as one canvas. A background thread (run) ticks every
 * frame: it advances either a menu screen or the in-game state machine, then repaints. Key events
 * arrive separately through keyPressed and handleMenuKey and only change fields that the next tick
 * or paint reads. screenId picks the screen (103 is the board, the rest are menus and banners),
 * and gameState picks the phase of play on the board. Scores, settings and level progress persist
 * in a four-record RMS store named data. Int fields such as loopIdx, colIndex, rowIndex, rowBase,
 * tmpIndex and tmpKind are shared scratch, so a call made inside a loop over one of them can
 * change it.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

class GameCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Screen reached from each main-menu row, indexed by menuSelection. Row 5 never indexes here,
   * because handleMenuKey exits the MIDlet first.
   */
  private final static int[] menuTargets = {5, 4, 112, 105, 114, 1003};
  /**
   * Screen reached from each pause-menu row. Row 0 resumes the board (103), and row 5 is handled
   * before the lookup by returning to the title.
   */
  private final static int[] pauseTargets = {103, 111, 112, 105, 114, 101};
  /**
   * Fourteen zeros copied over clearCounts, and over the first eight slots of typeCounts, to reset
   * them without allocating.
   */
  private final static int[] zeroCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  /**
   * Lines shown per help page.
   */
  private int lineCount = 5;
  /**
   * Pages per help topic. At five lines per page, 25, 35 and 25 text lines give 5, 7 and 5 pages;
   * topic 3 is a single contact page.
   */
  private int[] pageCounts = {5, 7, 5, 1};

  /**
   * Pause-menu labels drawn as text by drawScreen case 109, one per pauseTargets entry. The width
   * of entry 4 also sets the width of the menu box.
   */
  protected final static String[] menuLabels = 
  {
    "\u7ee7 \u7eed \u6e38 \u620f",
    "\u4fdd \u5b58 \u6e38 \u620f",
    "\u6e38 \u620f \u8bf4 \u660e",
    "\u9ad8   \u5206   \u699c",
    "\u58f0 \u97f3 \u9009 \u9879",
    "\u9000 \u51fa \u6e38 \u620f"
  };
  /**
   * Topic 0 help text, read five lines per page by drawTextPage. The trailing blank entries pad
   * the last page to five lines, so indexing never runs past the end.
   */
  protected final static String[] controlHelp = 
  {
    "  <\u64cd\u4f5c\u8bf4\u660e>",
    " 4 : \u5411\u5de6\u79fb\u52a8",
    " 6 : \u5411\u53f3\u79fb\u52a8",
    " 2 : \u5411\u4e0a\u79fb\u52a8",
    " 8 : \u5411\u4e0b\u79fb\u52a8",
    " 5 : \u9009\u62e9",
    " 0 (\u6311\u6218\u6a21\u5f0f\u4e2d) :",
    " \u724c\u4e0a\u5347\u4e00\u5c42",
    " \u6e38\u620f\u7531\u6311\u6218\u6a21\u5f0f",
    " \u548c\u76ca\u667a\u6a21\u5f0f\u6784\u6210\u3002",
    " \u524d\u8005\u987b\u5728\u7d27\u8feb\u7684",
    " \u60c5\u51b5\u4e0b\u5c3d\u91cf\u51fa\u66f4",
    " \u591a\u7684\u8fde\u9501\u53cd\u5e94\uff1b",
    " \u540e\u8005\u987b\u5728\u89c4\u5b9a\u7684",
    " \u673a\u4f1a\u5185\u6e05\u9664\u6240\u6709",
    " \u7684\u724c\u3002",
    " \u5728\u4e00\u6b3e\u6e38\u620f\u4e2d\u60a8",
    " \u53ef\u4ee5\u5c1d\u8bd5\u4e24\u79cd\u4e0d",
    " \u540c\u7684\u6a21\u5f0f\u3002",
    " \u8fd8\u6709\u7279\u6b8a\u7684\u60ca\u559c",
    " \u7b49\u5f85\u7740\u60a8\u5462\uff01",
    " ",
    "    ^_^   ^_^   ^_^",
    "",
    ""
  };
  /**
   * Topic 1 help text. A line starting with & plus one more character is drawn with an icon chosen
   * by that character, followed by the rest of the line from index 2.
   */
  protected final static String[] challengeHelp = 
  {
    " 1. \u9009\u62e9\u76f8\u540c\u7684\u724c\uff0c",
    " \u724c\u4fbf\u4f1a\u6d88\u5931\u3002",
    " \u724c\u5728\u4e92\u76f8\u78b0\u649e\u5f53",
    " \u4e2d\u53d7\u5230\u51b2\u51fb\u3002",
    " 2. \u53d7\u5230\u51b2\u51fb\u7684\u724c",
    " \u82e5\u518d\u6b21\u53d7\u5230\u51b2\u51fb\uff0c",
    " \u5c31\u4f1a\u548c\u76f8\u540c\u6a21\u6837",
    " \u7684\u724c\u4e00\u8d77\u6d88\u5931\u3002",
    " 3. \u5982\u679c\u724c\u8fde\u7eed\u6d88",
    " \u5931\uff0c\u5c31\u4f1a\u4ea7\u751f\u8fde",
    " \u9501\u53cd\u5e94\u3002\u4ea7\u751f\u66f4",
    " \u591a\u7684\u8fde\u9501\u53cd\u5e94,\u5c31",
    " \u4f1a\u5f97\u5230\u66f4\u591a\u7684\u65f6",
    " \u95f4\u548c\u5206\u6570\u3002",
    " 4. \u8d85\u65f6\u6216\u724c\u4e0a\u5347",
    " \u5230\u6700\u9876\u5c42\uff0c\u6e38\u620f",
    " \u5c06\u7ed3\u675f\u3002",
    " 5. \u4e0d\u80fd\u9009\u62e9\u88ab\u5305",
    " \u56f4\u7684\u724c\u3002",
    " 6. \u63090\u952e\u6216\u53d6\u6d88\u724c\uff0c",
    " \u724c\u5c31\u4f1a\u4e0a\u5347\u3002",
    "    <\u5b9d\u7269\u7bb1>",
    " \u8fde\u9501\u53cd\u5e94\u9891\u7e41\u51fa",
    " \u73b0\u65f6\uff0c\u4f1a\u51fa\u73b0\u5b9d",
    " \u7269\u7bb1\u3002\u5b9d\u7269\u7bb1\u91cc",
    " \u6709\u591a\u6837\u7684\u9879\u76ee\u3002",
    "&$ : \u586b\u51451/3\u65f6\u95f4\u6761",
    "&% : + 2000 \u5206",
    "&^ : \u53d8\u66f4\u724c\u4f4d\u7f6e",
    "&& : \u7834\u574f\u5468\u8fb9\u724c",
    "&# : \u52a0\u5feb\u901f\u5ea6",
    "",
    "",
    "",
    ""
  };
  /**
   * Topic 2 help text in the same format; drawTextPage takes its & icons from different sprite
   * cells than for topic 1.
   */
  protected final static String[] bonusHelp = 
  {
    "1. \u9009\u62e9\u76f8\u540c\u7684\u724c,",
    "\u724c\u4fbf\u4f1a\u6d88\u5931\u3002",
    "\u724c\u5728\u4e00\u6b21\u78b0\u649e\u4e2d",
    "\u53d7\u5230\u51b2\u51fb\u540e\u968f\u5373",
    "\u6d88\u5931\u3002",
    "2. \u76ca\u667a\u6a21\u5f0f\u5171\u7531",
    "100\u5173\u7ec4\u6210\u3002",
    "3. \u5728\u89c4\u5b9a\u7684\u673a\u4f1a",
    "\u5185\u6e05\u9664\u6240\u6709\u724c\uff0c",
    "\u624d\u80fd\u8fc7\u5173\u3002",
    "   <\u5b9d\u7269\u7bb1>",
    "\u5b9d\u7269\u7bb1\u724c\u843d\u5230\u5730\u9762",
    "\u65f6\u624d\u80fd\u751f\u6548\u3002",
    "&@ : \u82e5\u4e0d\u5728\u6700\u540e\u6e05\u9664",
    "     \u751f\u547d\u503c\u5c06\u51cf\u5c0f\u4e00\u4e2a",
    "&# : \u82e5\u5728\u6700\u540e\u6e05\u9664",
    "     \u751f\u547d\u503c\u5c06\u589e\u52a0\u4e00\u4e2a",
    "     (\u751f\u547d\u503c\u4e0d\u80fd\u8d85\u8fc73)",
    "&$ : \u6e05\u9664\u5728\u540c\u4e00\u884c\u7684",
    "     \u6240\u6709\u724c",
    "&% : \u5956\u52b1\u4e00\u6b21\u673a\u4f1a",
    "&^ : \u4e0a\u5c42\u724c\u5168\u90e8\u6d6e\u5728",
    "     \u7a7a\u4e2d",
    "&& : \u53d8\u66f4\u724c\u4f4d\u7f6e",
    " "
  };

  private final static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private final static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  private MIDlet midlet;
  private Thread gameThread;
  private Random random = new Random();

  private Image tileImage = null;
  private Image titleImage = null;
  private Image titleBarImage = null;
  private Image copyrightImage = null;
  private Image iconImage = null;
  /**
   * Off-screen image, canvas-wide and 113 pixels tall, holding the tiled background and the static
   * HUD. Every full redraw starts by copying it, and drawCursor copies only the patch under the
   * old cursor.
   */
  private Image boardBuffer = null;
  private Image spareImage = null;
  private Image digitImage = null;
  private Image panelImage = null;
  private Image menuTextImage = null;
  private Image textImage = null;
  private Image logoImage = null;
  private Image cmdImage = null;
  private Image brandImage = null;
  private Image boxImage  = null;
  private Image sloganImage = null;


  /**
   * Five sprite sheets, ps0 to ps4, of 12x12 special-piece icons spaced 13 pixels apart
   * horizontally.
   */
  private Image[] symbolImages = new Image[5];

  /**
   * Slots 0-1 hold the two burst frames for plain pieces (the set is chosen by loadEffectImages);
   * slots 2-3 hold the frames for special pieces, loaded in startRound.
   */
  private Image[] effectImages = new Image[4];

  /**
   * Indexed by a cell's low three type bits.
   */
  private Image[] normalPieceImages = new Image[8];

  /**
   * Same indexing; drawBoardRows uses this set once a piece carries either impact bit (0x18000).
   */
  private Image[] specialPieceImages = new Image[8];

  /**
   * When set, paint redraws the whole board and HUD instead of only the patch around the cursor.
   */
  private boolean needsRedraw;
  /**
   * Set by settleBoard and recordClear when any cell moved, landed or was removed. State 3 treats
   * a settle pass that leaves it false as the board having come to rest.
   */
  private boolean pieceChanged;
  /**
   * True while cells are marked for removal. settleBoard holds back the second removal stage, and
   * drawBoardRows draws burst frames over the marked cells.
   */
  private boolean removalPending;
  /**
   * Set when a kind-8 piece is cleared in mode 0 while other pieces still stand above row 8; state
   * 3 then takes a life.
   */
  private boolean skipPending;
  /**
   * Set by recordClear during a settle pass, so settleBoard plays the clear sound once at its end.
   */
  private boolean clearPending;
  /**
   * Chosen once in the constructor. When true, levels come from the smaller file with one variant
   * per round, and the progress bitmap is 15 bytes.
   */
  private boolean lowMemory;
  /**
   * On screen 102 this toggles between a new game and continuing. In startRound it keeps score,
   * round and lives from the save.
   */
  private boolean continueMode;
  /**
   * True while sub-menus were opened from the pause menu. Their back keys then return to 109, and
   * they paint over a cleared screen instead of the background.
   */
  private boolean returnToGame = false;
  private boolean muted = false;
  private boolean savedMute = false;
  private boolean unhandledKey = false;
  private boolean startupFlag = true;
  /**
   * False while screen 102 shows the no-save message; the right soft key sets it back.
   */
  private boolean saveAvailable = true;
  /**
   * Set when a 48 piece transforms and bumps roundCount. The next rise rebuilds the background, so
   * its tile follows the new round parity.
   */
  private boolean bonusReady = false;
  /**
   * First-tick marker for the frame-time calibration in run.
   */
  private boolean timerStarted = false;
  private boolean emptySavePanel = false;

  /**
   * Four flags persisted in record 2. Only index 3 changes during play: it is set when mode 0 runs
   * out of levels.
   */
  private boolean [] unlocked = new boolean[4];

  private boolean restartFlag = false;
  /**
   * One bit per cleared mode-0 level, or per level variant when memory allows; stored as record 4.
   */
  private byte[] progressBits;
  /**
   * Current screen. prevScreen and olderScreen keep two steps of history, so setScreen(1001) can
   * step back.
   */
  private int screenId;
  private int prevScreen;
  private int olderScreen;
  /**
   * Phase of play on screen 103. 0 and 1 wait for the first and second pick, 2 compares them, 3
   * resolves falls and removals, and 4 raises the stack. 11 is the level intro, 12 the tally, 13
   * no levels left, 14 a lost life and 15 game over. Phases below 10 show a left soft-key label.
   */
  private int gameState;

  /**
   * Screen remembered by hideNotify and restored by showNotify.
   */
  private int savedScreen;
  /**
   * 0 plays stored levels with tries and lives; 1 plays an endless rising stack against a timer.
   */
  private int gameMode;
  
  /**
   * Tick counter for the current screen or phase. setGameState resets it, and setScreen resets it
   * unless gameState is 12.
   */
  private int stateTimer;
  /**
   * Base sleep per tick in milliseconds: 10 for fast animation, 50 for menus.
   */
  private int frameDelay;
  /**
   * Zero-based level number in mode 0. In mode 1 it is reset to 0 at start and incremented by each
   * transformed 48 piece.
   */
  private int roundCount;
  /**
   * Which of the three layouts of the current round is read from /data.1.
   */
  private int variant; 
  private int lives;

  /**
   * Matches still allowed in the current mode-0 level, read from the level data; each successful
   * pair uses one.
   */
  private int triesLeft;
  /**
   * Mode-1 ticks remaining, capped at computeTimeLimit.
   */
  private int timeLeft;
  /**
   * Percentage points taken off the mode-1 time limit by a kind-32 special, until the next
   * level-up resets it.
   */
  private int specialCharge;
  private int timeLimit;

  private int score;
  private int bestScore;
 
  /**
   * In mode 0, the rows by which the top of the stack has dropped, paid at 20 points each in the
   * level bonus. In mode 1, the rises left before a forced rise at levels above 11.
   */
  private int carryOver;
  /**
   * In mode 1, the value carryOver restarts from, cut down at high levels and also used for the
   * level bonus. In mode 0 it is zeroed at start.
   */
  private int maxLinkCount;
  /**
   * Number of values a generated mode-1 piece type is drawn from (random % spawnMax): 4, rising
   * with level to at most 8.
   */
  private int spawnMax;
  /**
   * Alternates between 0 and 1, so consecutive generated rows use even or odd columns and match
   * the staggered layout.
   */
  private int spawnParity;

  /**
   * Mode-1 level derived from score; levelThreshold is the step to the next level while that is
   * computed.
   */
  private int levelIndex;
  private int levelThreshold;

  /**
   * Clears in the current chain. maxCombo is the longest chain this level, and bestCombo the
   * longest this session.
   */
  private int comboCount;
  private int maxCombo;
  private int bestCombo;

  /**
   * Points being counted into score during the tally; the four fields after it are the bonus parts
   * that feed it.
   */
  private int pendingScore;
  private int levelBonus;
  private int chainBonus;
  private int sparePoints;
  private int triesBonus;

  /**
   * First row from the top holding a piece other than kind 8, or 9 when there is none. prevTopRow
   * is its value at the last mode-0 check.
   */
  private int topRow;
  private int prevTopRow;
  /**
   * Candidate position tried during the cursor search and the nearest-piece scan.
   */
  private int tryCol;
  private int tryRow;

  private int cursorCol;
  private int cursorRow;
  private int prevCursorCol;
  private int prevCursorRow;

  /**
   * Board position of the first and second picked piece. A pick row of 0 marks no pick.
   */
  private int pickCol1;
  private int pickRow1;
  private int pickCol2;
  private int pickRow2;

  /**
   * Special kind waiting to fire, with the cell it came from.
   */
  private int pendingSpecial;
  private int specialCol;
  private int specialRow;
  private int colIndex;
  private int rowIndex;
  private int rowAbove;
  private int rowBase;
  private int belowBase;
  private int cellCheck;
  private int belowMask;
  private int loopIdx;
  private int tmpIndex;
  private int tmpKind;
   
  private int colCursor;
  private int rowCursor;
  private int pixelX;
  private int pixelBaseY;
  private int pixelY;
  private int animOffset;
  private int cellValue;
  private int cellIdx;

  /**
   * Highlighted row in the main and pause menus. buildBackground also overwrites it with the tile
   * number, so callers reset it afterwards.
   */
  private int menuSelection;
  /**
   * Tab on the score screen: 0 shows the mode-1 block, 1 the mode-0 block.
   */
  private int menuChoice;
  /**
   * Chain length at which generateNewRow puts a 48 piece in the last slot of the next row: 5 plus
   * half the level, at most 10.
   */
  private int bonusThreshold;

  /**
   * Row of cmdImage shown as each soft-key label, or -1 for none.
   */
  private int leftSoftIcon = 0;
  private int rightSoftIcon = 0;
  /**
   * Page shown on screen 104 within the current help topic.
   */
  private int pageIndex = 0;
  /**
   * Canvas size, read once when the object is constructed.
   */
  private int canvasWidth = getWidth();
  private int canvasHeight = getHeight();
  /**
   * 0 means the save is about to run, 1 means it is done, 2 means saving is not offered in this
   * mode. It selects the box drawn on screen 111.
   */
  private int saveState = 0; 
  /**
   * Read offset into the level record; newGame resets it before loadLevel.
   */
  private int dataPos = 0;
  /**
   * Starts at 1000 and is recalibrated once from the first measured frame. Until it drops to 990
   * or below, handleMenuKey ignores keys.
   */
  private int frameBudget = 1000;
  private int yShift = 0;


  /**
   * Seven ints per mode at gameMode*7: +0 best score, +1 best chain, +2 furthest round (screen 105
   * overwrites the mode-0 slot with progress), +3 play count. records[5] is set to 1 once every
   * mode-0 level has been cleared.
   */
  private int[] records = new int[14];
  /**
   * Ten rows of 21 columns; cell (row, col) is board[row*21+col]. Pieces play in rows 1-8 and
   * columns 2-18. Row 0 only fills when a rise pushes pieces up, and row 9 plus columns 0 and 20
   * hold 0x200 as floor and walls. Pieces are 12 pixels wide at x = col*6-12, so neighbours sit
   * two columns apart. Bits: 0x07 type, 0x38 special kind, 0x40 occupied, 0x80 resting, 0x200
   * supported, 0x1000 support rechecked, 0x2000 rising, 0x8000/0x10000 impacts, 0x40000/0x80000
   * removal stages.
   */
  private int[] board = new int[210];
  /**
   * Preview of the next mode-1 row, by column. 0 is empty; other values are a type below spawnMax
   * or 48.
   */
  private int[] newRow = new int[21];
  private int[] columnOrder = new int[9];
  /**
   * Clears counted per kind during a settle pass: plain types at 0-7, specials at (kind>>3)+7.
   * flagMatches spends them and then zeroes the array.
   */
  private int[] clearCounts = new int[14];
  /**
   * Per-type counts used by the kind-40 shuffle in applySpecial.
   */
  private int[] typeCounts= new int[8];


  private long creationTime;
  /**
   * Time of the previous tick, used once to calibrate frameBudget.
   */
  private long lastFrameTime = 0;
  /**
   * The five lines of the help page being drawn.
   */
  private String[] pageLines = new String[5];

  /**
   * While true, run skips its tick, so the game freezes in the background.
   */
  protected boolean hidden = false;
  protected static int sessionCounter;

  protected final static int SOUND_ID_1 = 1;
  protected final static int SOUND_ID_2 = 2;
  protected final static int SOUND_ID_3 = 3;
  protected final static int SOUND_ID_4 = 4;
  protected final static int SOUND_ID_5 = 5;
  protected final static int SOUND_ID_6 = 6;
  protected final static int SOUND_ID_7 = 7;  
  protected final static int SOUND_ID_8 = 8;
  protected final static int SOUND_ID_9 = 9;

  protected final static int SOUND_ID_10 = 10;

  /**
   * Byte length of each tone resource, 0.ott to 9.ott; readResource reads exactly that many bytes.
   */
  protected static int[] soundLengths = 
  {
    115, 27, 20, 18, 23, 21, 20, 20, 28, 23
  };

  protected Sound[] sounds = new Sound[10];

  /**
   * Last tone started; -1 after stopSound.
   */
  protected int currentSound;

  /**
   * Cleared when a kind-8 piece is removed early on a life-bonus round; completeLevel then
   * withholds the extra life.
   */
  private boolean lifeBonusAllowed = true;

  /**
   * Holds the mode-1 level-up banner. State 4 waits extra ticks, paint keeps needsRedraw set, and
   * drawStatus hides the lives and preview.
   */
  private boolean levelUpPending = false;

  /**
   * Progress of the splash. paint widens the slogan reveal by 10 per frame and then counts in 2s;
   * run starts loading when it equals the slogan width + 30.
   */
  private int introStep = 0;
  public final static int BONUS_SCORE = 2000;
  protected long startMillis;


/**
 * Loads the splash images, then sizes the progress bitmap from the heap. Below 300000 bytes of
 * total memory it gets 15 bytes (120 bits for 100 levels); otherwise 40 bytes (320 bits for 300
 * level variants).
 */
public GameCanvas()
{
  // A failed splash load leaves that field null; paint skips the splash when brandImage is null.
  try
  {
    brandImage = Image.createImage("/monternet.png");
    sloganImage = Image.createImage("/slogan.png");
    boxImage = Image.createImage("/bbox50.png");
  }
  catch(Exception e)
  {}

  creationTime = new Date().getTime();
  if(Runtime.getRuntime().totalMemory() < 300000L)    
    lowMemory = true;
  else
    lowMemory = false;
  if(lowMemory)
    progressBits = new byte[15];
  else
    progressBits = new byte[40];
  menuSelection = 0;
  continueMode = false;
}

/**
 * Makes this canvas current and loads the ten tones. The game thread itself is started by
 * showNotify once the canvas is shown.
 */
public void start(MIDlet argMidlet) 
{
  midlet = argMidlet;
  Display.getDisplay(midlet).setCurrent(this);
  savedScreen = 0;
  try
  {
    logoImage = loadImage("c2s");
  }
  catch(Exception e)
  {}
  // Tone files are named /0.ott to /9.ott, each read with its length from soundLengths.
  for(int i = 0; i < 10; i++) 
  {
    sounds[i] = new Sound(readResource(new StringBuffer().append("/").append(i).append(".ott").toString(), soundLengths[i]), Sound.FORMAT_TONE);
  }
  repaint();
  serviceRepaints();
}

/**
 * run skips its ticks while hidden. A game in progress switches to the pause menu before the
 * current screen is remembered for showNotify.
 */
protected void hideNotify()
{
  hidden = true;
  pauseGame();
  savedScreen = screenId;
}

/**
 * Only acts on the board screen. returnToGame makes the pause sub-menus come back to 109.
 */
protected void pauseGame()
{
  if(screenId == 103)
  {
    returnToGame = true;
    menuSelection = 0;
    setScreen(109);
  }
}

/**
 * Restores the screen saved by hideNotify. On the first show (screen 0, no thread yet) it starts
 * the game loop; a later show that lands on screen 0 or 1 goes to the title instead.
 */
protected void showNotify()
{
  hidden = false;
  needsRedraw = true;
  setScreen(savedScreen);
  if(screenId <= 1)
  {
    if(gameThread == null)
      try
      {
        gameThread = new Thread(this);
        gameThread.start();
      }
      catch(Exception e) 
      { }
    else
      setScreen(100);
  }
}

/**
 * Reads a resource into a buffer of exactly argLength bytes with a single read call; any exception
 * yields null.
 */
protected static byte[] readResource(String argTarget, int argLength)
{
  byte byteData[] = new byte[argLength];
    try
    {
    InputStream inStream = argTarget.getClass().getResourceAsStream(argTarget);
    inStream.read(byteData);
    inStream.close();
 	return byteData;
    }
    catch (Exception e)
    {
    }
    return null;
  }

  /**
   * Plays tone soundId once unless muted, and remembers it for stopSound; playback errors are
   * swallowed.
   */
  protected void playSound(int soundId)
  {
    if(muted)
      return;
    try
    {
      sounds[soundId].play(1);
      currentSound = soundId;
    }
    catch(Exception e) { }
  }

  /**
   * Stops whichever tone was last started; the argument is not consulted.
   */
  protected void stopSound(int soundId)
  {
    try
    {
      if(currentSound != -1)
      {
        sounds[currentSound].stop();
        currentSound = -1;
      }
    }
    catch(Exception e) { }
  }

private void setSoftKeys(int leftKeyValue, int rightKeyValue)
{
this.leftSoftIcon = leftKeyValue;
    this.rightSoftIcon = rightKeyValue;
}

/**
 * Draws the bottom command bar from y 113 down, then each label from cmdImage in 13-pixel rows
 * indexed by the icon value. Values 12 and 13 reuse rows 0 and 1, and -1 leaves that side blank.
 * For example, a right icon of 9 copies cmdImage rows 117-129 to x = width-33.
 */
private void drawSoftKeys(Graphics argGraphics)
{
  int startY = 113 + yShift;
  int length = canvasHeight - startY;
  argGraphics.setClip(0, startY, canvasWidth, length);
  argGraphics.setColor(0, 73, 171);
  argGraphics.fillRect(2, startY, canvasWidth - 4, length - 2);
  argGraphics.setColor(146, 219, 255);
  argGraphics.drawRect(1, startY - 1, canvasWidth - 3, length - 1);
  argGraphics.drawRect(1, startY - 14, canvasWidth - 3, length - 1);
  argGraphics.setColor(0);
  argGraphics.drawRect(0, startY - 2, canvasWidth - 1, length + 1);
  if(this.leftSoftIcon != -1)
  {
  int rowOffset = this.leftSoftIcon;
  if(this.leftSoftIcon == 12)
    rowOffset = 0;
  if(this.leftSoftIcon == 13)
    rowOffset = 1;
  drawImageRegion(argGraphics, cmdImage, 1, canvasHeight - 15, 44, 13, 0, rowOffset * 13);
  }
  if(this.rightSoftIcon != -1)
  {
  int yOffset = this.rightSoftIcon;
  if(this.rightSoftIcon == 12)
    yOffset = 0;
  if(this.rightSoftIcon == 13)
    yOffset = 1;
  drawImageRegion(argGraphics, cmdImage, canvasWidth - 33, canvasHeight - 15, 32, 13, 0, yOffset * 13);
  }
}

/**
 * Fills the canvas black and leaves a grey colour and the small font set for the caller's text.
 */
private void clearScreen(Graphics argGraphics)
{
  argGraphics.setColor(0);
  argGraphics.setClip(0, 0, canvasWidth, canvasHeight);
  argGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
  argGraphics.setColor(0xCCCCCC);
  argGraphics.setFont(smallFont);
}

/**
 * Loads /<name>.png after a 10 ms pause. Callers null the previous image and run System.gc()
 * first, so the old image can be freed before the new one is allocated.
 */
private Image loadImage(String argFilename) throws IOException
{
  try  
  {
    Thread.sleep(10L);
  }
  catch(Exception e) { }

  return Image.createImage(new StringBuffer().append("/").append(argFilename).append(".png").toString());
}

/**
 * Loads the eight plain piece images pn(8*kind+i) and their hit variants pn(32+8*kind+i), plus the
 * digit sheet msg6 and the panel sheet msg7. With kind 2, as both callers pass, that is pn16-pn23
 * and pn48-pn55. A failed load leaves that slot null.
 */
private void loadPieceImages(int kind)
{
    for(loopIdx = 0; loopIdx < 8; loopIdx++) {
    try 
    {
      normalPieceImages[loopIdx] = null;
      System.gc();
      specialPieceImages[loopIdx] = null;
      System.gc();
      normalPieceImages[loopIdx] = loadImage(new StringBuffer().append("pn").append(loopIdx + (kind << 3)).toString());
      specialPieceImages[loopIdx] = loadImage(new StringBuffer().append("pn").append(32 + loopIdx + (kind << 3)).toString());
    }
    catch(Exception e) { }
  }
  
  try
  {
    digitImage = null;
    System.gc();
    digitImage = loadImage("msg6");
    panelImage = null;
    System.gc();
    panelImage = loadImage("msg7");
  }
  catch(Exception e){}
}

/**
 * Repaints boardBuffer with tiles and, on game screens, the fixed HUD. The tile number is
 * argIndex*5 plus 0 or 1: on screens 103, 2 and 5 it follows roundCount parity, elsewhere it is
 * random. For example, argIndex 2 with roundCount 3 loads tile11. Tile counts are rounded up by
 * three each way so the buffer is fully covered.
 */
private void buildBackground(int argIndex)
{
  // Height of the area to tile: the canvas height minus 26, or minus 20 on screens 140 pixels tall
  // or less.
  int areaH = canvasHeight - 26;
    if(canvasHeight <= 140) 
      areaH += 6;

    if(screenId == 103 || screenId == 2 || screenId == 5) 
      menuSelection = roundCount % 2 + argIndex * 5;
    else
      menuSelection = Math.abs(random.nextInt()) % 2 + argIndex * 5;

  tileImage = null;
  System.gc();
  try
  {
    tileImage = loadImage(new StringBuffer().append("tile").append(menuSelection).toString());
  } catch(Exception e)
  {
  }
  int width = tileImage.getWidth();
  int height = tileImage.getHeight();
  int cols = canvasWidth/ width + 3;
  // rowBase is borrowed here as the number of tile rows.
  rowBase = areaH/ height + 3;
  Graphics buffGraphics = boardBuffer.getGraphics();
    while(tileImage == null) 
  {
    try
    {
      Thread.sleep(10L);
    }
    catch(Exception e) { }
  }
  for(int row = 0; row < rowBase; row++) 
  {
    for(int col = 0; col < cols; col++)
      buffGraphics.drawImage(tileImage, col * width, row * height, Graphics.LEFT | Graphics.TOP);

  }

  // The tile image is dropped once drawn; only the composed buffer is kept.
  tileImage = null;
  System.gc();

     // On game screens, add the HUD. Mode 1 gets a level caption and the GLeft gauge image at x
     // 115, mode 0 a cropped icon, and both a black strip at y 107 above the command bar.
     if(screenId == 103 || screenId == 2 || screenId == 5) 
  {
    if(gameMode == 1)
      drawOutlinedText(buffGraphics, "\u7ea7\u522b", 5, 1, 0, 0xFFFFFF, Graphics.LEFT | Graphics.TOP, smallFont);
    else
    {
      buffGraphics.setClip(7, 4, 21, 8);
      buffGraphics.drawImage(iconImage, 7, -17, Graphics.LEFT | Graphics.TOP);
      buffGraphics.setClip(0, 0, canvasWidth, canvasHeight);
    }
    if(gameMode == 1)
    {
      try
      {
        tileImage = loadImage("GLeft");
      }
      catch(Exception e) { }
      buffGraphics.drawImage(tileImage, 115, 11 + yShift, Graphics.LEFT | Graphics.TOP);
      tileImage = null;
      System.gc();
    }
    buffGraphics.setColor(0);
    buffGraphics.fillRect(0, 107 + yShift, canvasWidth, 6);
  }
}

/**
 * Fills effect slots 0 and 1 with eff(2n) and eff(2n+1). recordClear and run switch n between 0, 1
 * and 2 as the chain grows.
 */
private void loadEffectImages(int argIndex)
{
  for(loopIdx = 0; loopIdx < 2; loopIdx++) 
  {
    try
    {
      effectImages[loopIdx] = null;
      System.gc();
      effectImages[loopIdx] = loadImage(new StringBuffer().append("eff").append(loopIdx + (argIndex << 1)).toString());
    }
    catch(Exception e) { }
  }
}

/**
 * Resets per-game state before the first level. It copies the stored best score, bumps the play
 * counter (held below 0x7ffffffe so it cannot overflow) and loads burst images. Mode 0 keeps
 * score, round and lives when continuing a save. Mode 1 always restarts at round 0 with one life
 * and the lowest chain threshold.
 */
private void startRound() {
  bestScore = records[gameMode * 7 + 0];
  bestCombo = 0;
  if(records[gameMode * 7 + 3] < 0x7ffffffe)
    records[gameMode * 7 + 3]++;
  if(gameMode == 1 || !continueMode)
  {
    score = 0;
    roundCount = 0;
  }
  levelIndex = 0;
  levelThreshold = 3000;
  carryOver = 0;
  spawnParity = 0;
  bonusReady = false;
  loadEffectImages(0);
  for(loopIdx = 0; loopIdx < 2; loopIdx++) 
  {
    try
    {
      effectImages[loopIdx + 2] = null;
      System.gc();
      effectImages[loopIdx + 2] = loadImage(new StringBuffer().append("eff").append(loopIdx + 6).toString());
    }
    catch(Exception e) { }
  }

  levelUpPending = false;
  if(gameMode != 1)
  {
    if(!continueMode)
      lives = 3;
    maxLinkCount = 0;
  } 
  else
  {
    lives = 1;
    specialCharge = 0;
    bonusThreshold = 5;
    roundCount = 0;
  }
}

/**
 * Builds the board for the next level and shows its intro (state 11 on screen 103). Mode 0 loads
 * the layout from the level file, or goes to state 13 when none is left. Mode 1 on round 0 starts
 * from an empty board and pre-fills it. The cursor is reset only when the board was rebuilt.
 */
private void newGame() 
{
  lifeBonusAllowed = true;
  System.gc();
  buildBackground(2);
  dataPos = 0;
  System.gc();
  if(gameMode != 1 || roundCount == 0)
  {
    // Clears rows 0-8, then makes row 9 a floor and columns 0 and 20 of rows 1-8 walls. All carry
    // 0x200, so pieces resting on them count as supported.
    for(loopIdx = 188; loopIdx >= 0; loopIdx--)
      board[loopIdx] = 0;

    for(loopIdx = 209; loopIdx >= 21 * 9; loopIdx--)
      board[loopIdx] = 512;
      // Steps through 168, 147, …, 21, which is column 0 of rows 8 down to 1; adding 20 gives
      // column 20.
      for(loopIdx = 21 * 8; loopIdx > 0; loopIdx -= 21) 
    {
      board[loopIdx] = 512;
      board[loopIdx + 21 - 1] = 512;
    }
  }
  comboCount = 0;
  if(gameMode == 1)
  {
    timeLeft = 150;
    timeLimit = computeTimeLimit();
    spawnMax = 4;
    if(roundCount == 0)
    {
      maxLinkCount = 5;
      triesLeft = 1;
      generateNewRow();
      // Each pass marks the pieces above the preview, lifts them and copies the preview into row
      // 8. Five passes leave five rows of pieces and a fresh preview.
      for(int row = 0; row < 5; row++)
      {
        propagateMarks();
        raiseStack();
        findTopRow();
        moveCursorToPiece();
        generateNewRow();
      }
    }
    // The forced-rise countdown restarts from maxLinkCount (5 on the first round).
    carryOver = maxLinkCount;
  } else
  {
    // A false return means the level file had no record for this round, so every level has been
    // played.
    if(!loadLevel())
    {
      for(loopIdx = 188; loopIdx >= 0; loopIdx--)
        board[loopIdx] = 0;

      frameDelay = 50;
      setGameState(13);
      return;
    }
    timeLimit = computeTimeLimit();
  }
  // Per-level counters restart here: clear counts, the chain high, the timer, any pending special
  // and both picks.
  System.arraycopy(zeroCounts, 0, clearCounts, 0, 14);
  skipPending = false;
  maxCombo = 0;
  timeLeft = computeTimeLimit();
  pendingSpecial = 0;
  pickRow1 = 0;
  pickRow2 = 0;
  if(gameMode != 1 || roundCount == 0)
  {
    // The search starts from column 2 of row 1 and snaps to the nearest resting piece.
    cursorCol = 2;
    cursorRow = 1;
    prevCursorCol = 2;
    prevCursorRow = 1;
    findTopRow();
    prevTopRow = topRow;
    moveCursorToPiece();
  }
  frameDelay = 50;
  setGameState(11);
  setScreen(103);
}

/**
 * Reads one 137-byte level record: 8 rows of 17 cells for columns 2-18, then one tries byte.
 * Low-memory mode 0 uses /data.2, one record per round. Otherwise /data.1 holds three variants per
 * round at (roundCount*3 + variant)*137; round 4 variant 2 starts at byte 1918. Returns false at
 * end of file or on an I/O error.
 */
private boolean loadLevel()
{
  System.gc();
  // Picks the special kind for this level's 35 cells from 101 roll values: 0x10 for 0-49, 0x18 for
  // 50-64, 0x20 for 65-79 and 0x28 for 80-100.
  loopIdx = Math.abs(random.nextInt()) % 101;
  if(loopIdx < 50)
    tmpKind = 0x10;
  else
  if(loopIdx < 65)
    tmpKind = 0x18;
  else
  if(loopIdx < 80)
    tmpKind = 0x20;
  else
    tmpKind = 0x28;
  byte[] data = new byte[137];
  try
  {
    if(gameMode == 0 && lowMemory)
    {
      InputStream data2Stream = getClass().getResourceAsStream("/data.2");
      data2Stream.skip(roundCount * 137);
      loopIdx = data2Stream.read(data, 0, 137);
      data2Stream.close();
      System.gc();
    } else
    {
      InputStream data1Stream = getClass().getResourceAsStream("/data.1");
      data1Stream.skip((roundCount * 3 + variant) * 137);
      loopIdx = data1Stream.read(data, 0, 137);
      data1Stream.close();
      System.gc();
    }
    if(loopIdx == -1)
      return false;
    for(rowBase = 21; rowBase <= 168; rowBase += 21)
    {
      for(colIndex = 2; colIndex <= 18; colIndex++)
      {
        loopIdx = data[dataPos];
            // A byte of 48 leaves the cell empty. 35 places a piece of kind tmpKind, and 66 places
            // 4808 (kind 8 with the occupied, resting, supported and recheck bits). Any other byte
            // b places type b-49. Every loaded piece starts supported.
            if(loopIdx != 48)
              if(loopIdx == 35)
                board[rowBase + colIndex] = tmpKind | 0x40 | 0x80 | 0x200 | 0x1000;
              else
                if(loopIdx == 66)
                  board[rowBase + colIndex] = 4808;
                else
                  board[rowBase + colIndex] = (loopIdx - 49) | 0x40 | 0x80 | 0x200 | 0x1000;
        dataPos++;
        System.gc();
      }
    }
    // The byte after the 136 cells gives triesLeft as its value minus 48.
    loopIdx = data[dataPos];
    triesLeft = loopIdx - 48;
    return true;
  } catch(IOException ioe)
  {
    return false;
  }
}

// Percentage (in tenths) of puzzle levels already cleared, counted from the progress bits.
private int computeProgress()
{
  // Counts every set bit in the bitmap, so each cleared level or variant counts once. The full set
  // is 100 levels, times 3 variants unless memory is low. For example, 45 bits out of 300 return
  // 150, which screen 105 shows as 15. A full set also flags records[5].
  int slots = 3;
  if(lowMemory)
    slots = 1;
  colIndex = 0;
  for(loopIdx = progressBits.length - 1; loopIdx >= 0; loopIdx--)
  {
    tmpKind = progressBits[loopIdx];
    for(tmpIndex = 7; tmpIndex >= 0; tmpIndex--)
    {
      if((tmpKind & 1) != 0)
        colIndex++;
      tmpKind >>= 1;
    }
  }
  if(colIndex == 100 * slots)
    records[5] = 1;
  return colIndex * 1000 / (100 * slots);
}

/**
 * Mode 0 always gets 150. Mode 1 gets 150 times a percentage that loses 5 points per level and
 * specialCharge points, never below 50. Level 4 with a charge of 5 gives 75 percent, so 112 ticks.
 */
private int computeTimeLimit()
{
  if(gameMode != 1)
    return 150;
  int percent;
  if((percent = 100 - levelIndex * 5 - specialCharge) < 50)
    percent = 50;
  return 150 * percent / 100;
}

/**
 * Books one cleared piece for the chain and for flagMatches. In mode 0, a kind-8 piece cleared
 * while others still stand above row 8 is not counted. On rounds where roundCount mod 20 exceeds 9
 * and roundCount mod 5 is 4 (14, 19, 34, …) it only forfeits the extra life; on other rounds it
 * sets skipPending.
 */
private void recordClear(int value)
{
  pieceChanged = true;
  clearPending = true;
  int kind = value & 0x3f;
  if(gameMode != 1 && kind == 8 && topRow < 8)
  {
    if(roundCount % 20 > 9 && roundCount % 5 == 4)
    {
      lifeBonusAllowed = false;
      return;
    }
    skipPending = true;
    return;
  }
  // Index into clearCounts: plain types 0-7 map to themselves, specials to kind/8 plus 7. So kind
  // 40 maps to 12 and kind 48 to 13.
  tmpIndex = kind > 7 ? (kind >> 3) + 7 : kind;
  clearCounts[tmpIndex]++;
  comboCount++;
  // Every fifth clear in a chain swaps in a bigger burst set: set 1 at 5, set 2 at 10, 15, 20 and
  // so on.
  if(comboCount % 5 == 0)
  {
    if(comboCount > 4 && comboCount < 10)
      loadEffectImages(1);
    else if(comboCount > 9)
      loadEffectImages(2);
  }
  if(maxCombo < comboCount)
  {
    maxCombo = comboCount;
    if(bestCombo < comboCount)
      bestCombo = comboCount;
  }
}

// 1001 returns to the previous screen.
private void setScreen(int newScreen)
{
  // Going back swaps prevScreen in and moves olderScreen up, keeping two steps of history; any
  // other target pushes the current screen. Each case then frees and loads what its screen needs
  // and sets the soft keys before an immediate repaint.
  if(newScreen == 1001)
  {
    screenId = prevScreen;
    prevScreen = olderScreen;
  } else
  {
    olderScreen = prevScreen;
    prevScreen = screenId;
    screenId = newScreen;
  }
  // The level tally (state 12) keeps its tick count across a screen change.
  if(gameState != 12)
    stateTimer = 0;
  needsRedraw = true;
  switch(screenId)
  {
  case 2:
    frameDelay = 10;
    playSound(3);
    return;

  // Screen 4 is transient: it loads the mode-0 text and continues as screen 102, the new/continue
  // choice.
  case 4:
    frameDelay = 50;
    gameMode = 0;
    menuTextImage = null;
    System.gc();
    textImage = null;
    System.gc();
    playSound(3);
    try
    {
      textImage = loadImage("txt2");
    } catch(Exception e) { }
    continueMode = false;
    screenId = 102;
    break;

  // Screen 5 starts mode 1 at once; newGame switches to screen 103 from inside this call.
  case 5:
    frameDelay = 10;
    gameMode = 1;
    menuTextImage = null;
    System.gc();
    textImage = null;
    System.gc();
    loadPieceImages(2);
    startRound();
    variant = Math.abs(random.nextInt()) % 3;
    newGame();
    break;

  // Title screen: releases every game image, rebuilds the background and loads the title art
  // before playing tone 0.
  case 100:
    frameDelay = 50;
    stateTimer = 0;
    textImage = null;
    System.gc();
    for(loopIdx = 0; loopIdx < 4; loopIdx++)
    {
      effectImages[loopIdx] = null;
      System.gc();
    }
    for(loopIdx = 0; loopIdx < 8; loopIdx++)
    {
      normalPieceImages[loopIdx] = null;
      System.gc();
      specialPieceImages[loopIdx] = null;
      System.gc();
    }
    panelImage = null;
    System.gc();
    buildBackground(2);
    try
    {
      titleImage = null;
      System.gc();
      copyrightImage = null;
      System.gc();
      menuTextImage = null;
      System.gc();
      titleBarImage = null;
      System.gc();
      titleImage = loadImage("tit");
      copyrightImage = loadImage("copy");
      menuTextImage = loadImage("txt1");
      titleBarImage = loadImage("tit1");
    } catch(Exception e) { }
    playSound(0);
    break;

  case 101:
    frameDelay = 50;
    setSoftKeys(0, 9);
    digitImage = null;
    System.gc();
    panelImage = null;
    System.gc();
    textImage = null;
    System.gc();
    titleImage = null;
    System.gc();
    copyrightImage = null;
    System.gc();
    titleBarImage = null;
    System.gc();
    menuTextImage = null;
    System.gc();
    try
    {
      menuTextImage = loadImage("txt1");
    } catch(Exception e) { }
    playSound(3);
    break;

  case 102:
    setSoftKeys(0, 9);
    break;

  case 103:
    if(restartFlag)
    {
      setSoftKeys(2, -1);
      break;
    }
    setSoftKeys(2, 7);
    break;

  case 104:
    setSoftKeys(-1, 1);
    pageIndex = 0;
    playSound(3);
    break;

  case 105:
    digitImage = null;
    System.gc();
    try
    {
      digitImage = loadImage("msg6");
    } catch(Exception e) { }
    menuTextImage = null;
    System.gc();
    try
    {
      menuTextImage = loadImage("txt3");
    } catch(Exception e) { }
    playSound(3);
    menuChoice = 0;
    // Mode-0 progress is recomputed into records[2] for display each time the score screen opens.
    records[2] = computeProgress();
    rowIndex = 0;
    setSoftKeys(-1, 1);
    break;

  case 109:
    frameDelay = 50;
    setSoftKeys(0, 1);
    textImage = null;
    System.gc();
    break;

  // Entering with saveState 0 writes the save record immediately and flips saveState to 1.
  // saveState 2 (mode 1) only shows a message.
  case 111:
    setSoftKeys(-1, 13);
    if(saveState == 0)
    {
      writeProgress();
      saveState = 1;
    }
    break;

  case 112:
    textImage = null;
    System.gc();
    setSoftKeys(0, 1);
    try
    {
      textImage = loadImage("txt3");
    } catch(Exception e) { }
    playSound(3);
    break;

  // savedMute lets the back key undo changes made on this screen.
  case 114:
    savedMute = muted;
    textImage = null;
    System.gc();
    setSoftKeys(0, 1);
    try
    {
      textImage = loadImage("txt4");
    } catch(Exception e) { }
    playSound(3);
    break;

  case 116:
    setSoftKeys(-1, 1);
    buildBackground(2);
    break;

  default:
    setSoftKeys(-1, -1);
    break;
  }
  repaint();
  serviceRepaints();
}

/**
 * Switches the play phase, restarting its tick count and forcing a full repaint. In mode 1,
 * entering the rise (4) after a 48 piece transformed rebuilds the background for the new
 * roundCount. Phases below 10 show a left soft-key label; the others hide both labels.
 */
private void setGameState(int state)
{
  needsRedraw = true;
  gameState = state;
  stateTimer = 0;
  if(gameMode == 1 && gameState == 4 && bonusReady)
  {
    bonusReady = false;
    buildBackground(2);
  }
  if(gameState < 10)
  {
    setSoftKeys(2, -1);
    return;
  }
  setSoftKeys(-1, -1);
}

/**
 * Finishes a mode-0 level. It sets the level's progress bit and fills the four tally parts that
 * state 12 counts into the score. For round 4 with carryOver 6, the level bonus is 150*5 + 6*20 =
 * 870; with 2 tries left, the tries bonus is 1740.
 */
private void completeLevel()
{
  loadEffectImages(0);
  restartFlag = false;
  if(gameMode == 0)
  {
    if(lowMemory)
      progressBits[roundCount / 8] |= 1 << roundCount % 8;
    else
      progressBits[(roundCount * 3 + variant) / 8] |= 1 << (roundCount * 3 + variant) % 8;
  }
  pendingScore = 0;
  switch(gameMode)
  {
  case 0:
    levelBonus = computeTimeLimit() * (roundCount + 1) + carryOver * 20;
    chainBonus = maxCombo * (roundCount + 1);
    sparePoints = 0;
    triesBonus = triesLeft * levelBonus;
    // ++lives only runs when the round conditions hold, and the cap takes it back when lives were
    // already 3.
    if(lifeBonusAllowed && roundCount % 20 > 9 && roundCount % 5 == 4 && ++lives > 3)
      lives = 3;
    break;

  case 1:
    levelBonus = maxLinkCount * 20;
    chainBonus = maxCombo * 5;
    sparePoints = 0;
    triesBonus = 0;
    break;

  default:
    break;
  }
  setGameState(12);
}

/**
 * Takes a life. At zero it keeps the best score and ends the game (state 15). Otherwise state 14
 * replays the same level through screen 2, since roundCount is unchanged.
 */
private void loseLife()
{
  if(--lives <= 0)
  {
    frameDelay = 10;
    if(bestScore < score)
      bestScore = score;
    playSound(1);
    restartFlag = false;
    setGameState(15);
    return;
  }
  playSound(5);
  setGameState(14);
}

protected void keyPressed(int keyCode)
{
  // Negative codes are device keys. -6 and -7 stay raw and act as the left and right soft keys;
  // the others become game actions.
  if(keyCode < 0)
  {
    if(keyCode != -6 && keyCode != -7)
      keyCode = getGameAction(keyCode);
  } else if(screenId != 102)
  {
    // number keys 2/4/5/6/8 act as up/left/fire/right/down
    switch(keyCode)
    {
    case KEY_NUM2:
      keyCode = UP;
      break;
    case KEY_NUM4:
      keyCode = LEFT;
      break;
    case KEY_NUM5:
      keyCode = FIRE;
      break;
    case KEY_NUM6:
      keyCode = RIGHT;
      break;
    case KEY_NUM8:
      keyCode = DOWN;
      break;
    default:
      break;
    }
  }
  // Off the board, every key goes to the menu handler.
  if(screenId != 103)
  {
    handleMenuKey(keyCode);
    return;
  }
  // Picking phases: move the cursor over pieces or pick one.
  if(gameState < 2)
  {
    prevCursorCol = cursorCol;
    prevCursorRow = cursorRow;
    tryCol = cursorCol;
    tryRow = cursorRow;
    // keep stepping until the cursor lands on an occupied cell
    do
    {
      switch(keyCode)
      {
      case -6:
        playSound(3);
        returnToGame = true;
        menuSelection = 0;
        setScreen(109);
        break;

      // Moves up one row, but not above topRow. If that cell is empty it tries the two diagonal
      // columns, ordered by the current row's parity. If both are empty it stays on the new row
      // and turns into a sideways scan.
      case UP:
        if(tryRow > topRow)
          tryRow--;
        rowBase = tryRow * 21;
        if(board[rowBase + tryCol] == 0)
        {
          tryCol = cursorCol + ((cursorRow & 1) == 0 ? -1 : 1);
          if(board[rowBase + tryCol] == 0)
          {
            tryCol = cursorCol + ((cursorRow & 1) != 0 ? -1 : 1);
            if(board[rowBase + tryCol] == 0)
            {
              cursorRow = tryRow;
              keyCode = (cursorRow & 1) == 0 ? LEFT : RIGHT;
            }
          }
        }
        break;

      // Sideways moves wrap: left past column 1 continues at 18, right past 18 at 2. The loop
      // keeps stepping until it hits a piece or returns to the start cell.
      case LEFT:
        if(tryCol > 1)
        {
          tryCol--;
          break;
        }
        tryCol = 18;
        break;

      case RIGHT:
        if(tryCol < 18)
        {
          tryCol++;
          break;
        }
        tryCol = 2;
        break;

      // Same as UP but downward, never below row 8.
      case DOWN:
        if(tryRow < 8)
          tryRow++;
        rowBase = tryRow * 21;
        if(board[rowBase + tryCol] == 0)
        {
          tryCol = cursorCol + ((cursorRow & 1) == 0 ? -1 : 1);
          if(board[rowBase + tryCol] == 0)
          {
            tryCol = cursorCol + ((cursorRow & 1) != 0 ? -1 : 1);
            if(board[rowBase + tryCol] == 0)
            {
              cursorRow = tryRow;
              keyCode = (cursorRow & 1) == 0 ? LEFT : RIGHT;
            }
          }
        }
        break;

      // Kind-8 pieces can never be picked.
      case FIRE:
        rowBase = tryRow * 21;
        cellCheck = board[rowBase + tryCol] & 0x38;
        if(cellCheck == 8)
        {
          playSound(7);
          return;
        }
        // a piece surrounded on all sides cannot be picked
        if(board[rowBase + cursorCol + 2] != 0 && board[rowBase + cursorCol - 2] != 0
            && (board[rowBase + 21 + cursorCol] != 0 || board[rowBase + 21 + cursorCol - 1] != 0 && board[rowBase + 21 + cursorCol + 1] != 0)
            && (board[rowBase - 21 + cursorCol] != 0 || board[rowBase - 21 + cursorCol - 1] != 0 && board[rowBase - 21 + cursorCol + 1] != 0))
        {
          playSound(7);
          return;
        }
        // The first pick waits in state 1. The second moves to state 2, where run compares the two
        // on its second tick.
        if(gameState == 0)
        {
          pickCol1 = cursorCol;
          pickRow1 = cursorRow;
          setGameState(1);
        } else
        {
          pickCol2 = cursorCol;
          pickRow2 = cursorRow;
          setGameState(2);
        }
        playSound(9);
        return;

      // Cancels the first pick.
      case GAME_B:
        if(gameState == 1)
        {
          pickRow1 = 0;
          setGameState(0);
          playSound(9);
        }
        return;

      // In mode 1 the 0 key raises the stack at once.
      case KEY_NUM0:
        if(gameMode == 1)
        {
          propagateMarks();
          setGameState(4);
        }
        return;

      default:
        break;
      }
      // Returning to the start cell means no other piece lies that way, so the cursor stays put.
      if(tryCol == cursorCol && tryRow == cursorRow)
        return;
    } while(board[tryRow * 21 + tryCol] == 0);
    cursorCol = tryCol;
    cursorRow = tryRow;
    playSound(6);
  } else if(gameState == 11)
  {
    // Level intro: the left soft key pauses; the right soft key or fire starts play.
    if(keyCode == -6)
    {
      returnToGame = true;
      menuSelection = 0;
      setScreen(109);
    } else if(keyCode == -7 || keyCode == FIRE)
    {
      restartFlag = true;
      frameDelay = 10;
      setGameState(0);
    }
  } else if(gameState == 13)
  {
    // The right soft key skips the rest of the state-13 wait by moving the timer to its limit.
    if(keyCode == -7)
      stateTimer = 50;
  } else if(gameState == 15 && stateTimer > 8)
  {
    // Game over: once the curtain has filled (after 8 ticks), any key saves the records and
    // returns to the title.
    saveRecords();
    roundCount = 0;
    returnToGame = false;
    setScreen(100);
  }
  // Only the picking phases repaint at once; other phases repaint on the next tick.
  if(gameState < 2)
    repaint();
}

/**
 * Game loop: waits for the splash, loads shared images behind a progress bar, then ticks forever.
 * Each tick sleeps, advances either the current menu screen or the board's gameState, and
 * repaints. Any exception ends the loop after a console message.
 */
public void run()
{
  try
  {
    while(true)
    {
      if(!hidden)
      {
        // Fires once, when the splash ends. Screen 1 shows a bar that grows with colIndex as each
        // image loads (10 steps of 8 pixels). Then the title opens and introStep moves past the
        // trigger value.
        if(introStep == sloganImage.getWidth() + 30)
        {
          setScreen(1);
          colIndex = 0;
          loadRecords();
          System.gc();
          try
          {
            for(loopIdx = 0; loopIdx < 5; loopIdx++)
            {
              symbolImages[loopIdx] = loadImage(new StringBuffer().append("ps").append(loopIdx).toString());
              colIndex++;
              System.gc();
              repaint();
              serviceRepaints();
            }
            iconImage = loadImage("etc1");
            colIndex++;
            System.gc();
            repaint();
            serviceRepaints();
            cmdImage = loadImage("cmd");
            colIndex += 3;
            System.gc();
            repaint();
            serviceRepaints();
            // boardBuffer is 113 pixels tall: the play area and HUD above the command bar.
            boardBuffer = Image.createImage(canvasWidth, 113);
            colIndex++;
            System.gc();
            repaint();
            serviceRepaints();
          } catch(Exception e) { }
          setScreen(100);
          introStep++;
          tileImage = null;
          System.gc();
        }
        // Before calibration a tick sleeps a full frameBudget. While the player is choosing
        // pieces, frameBudget is added on top, so the idle board ticks slower.
        int delay = frameDelay;
        if(!timerStarted)
          delay = frameBudget;
        if(screenId == 103 && gameState < 2)
          delay += frameBudget;
        // One-time calibration. The first tick only sets timerStarted. The second measures the
        // time since the previous tick and, if it is over 990 ms, sets frameBudget to 1270 minus
        // it, at least 0. For example, 1100 ms of sleep plus 30 ms of work gives 140. After that,
        // calibration stops and menus accept keys.
        if(frameBudget > 990)
        {
          if(!timerStarted)
            timerStarted = true;
          else
          {
            int elapsed;
            if((elapsed = (int)(new Date().getTime() - lastFrameTime)) > 990)
              frameBudget = 1270 - elapsed;
            if(frameBudget < 0)
              frameBudget = 0;
          }
        }
        lastFrameTime = new Date().getTime();
        try
        {
          Thread.sleep(delay + 100);
        } catch(Exception e) { }
        if(screenId != 103)
        {
          updateScreen();
        } else
        {
          switch(gameState)
          {
          // Mode-1 idle tick. A low stack (highest piece in row 6 or below) forces a rise, and so
          // does an exhausted carryOver past level 11. Otherwise each tick spends one unit of
          // time, and reaching zero ends the game.
          case 0:
            if(gameMode == 1)
            {
              if(topRow > 5)
              {
                propagateMarks();
                setGameState(4);
                break;
              }
              if(levelIndex > 11 && carryOver <= 0)
              {
                carryOver = maxLinkCount;
                propagateMarks();
                setGameState(4);
                // With maxLinkCount above 1, the forced rise replaces this tick's timer step.
                if(maxLinkCount > 1)
                  break;
              }
              if(--timeLeft <= 0)
              {
                if(bestScore < score)
                  bestScore = score;
                playSound(1);
                restartFlag = false;
                setGameState(15);
              }
            }
            break;

          // On the second tick, the pair matches when the kind bits (0x3f) agree and the picks are
          // different cells. A mismatch just returns to state 0 at no cost.
          case 2:
            if(++stateTimer >= 2)
            {
              if((board[pickRow1 * 21 + pickCol1] & 0x3f) == (board[pickRow2 * 21 + pickCol2] & 0x3f) && (pickCol1 != pickCol2 || pickRow1 != pickRow2))
              {
                // Mode 0 pays 100 and uses a try. Mode 1 pays 100 scaled by (11+level)/10, so 160
                // at level 5.
                if(gameMode != 1)
                {
                  score += 100;
                  triesLeft--;
                } else
                {
                  score += 100 * (11 + levelIndex) / 10;
                }
                loopIdx = pickRow1 * 21 + pickCol1;
                // Both cells lose the resting bit and gain the first removal bit; settleBoard
                // finishes the removal.
                board[loopIdx] = board[loopIdx] & ~0x80 | 0x40000;
                loopIdx = pickRow2 * 21 + pickCol2;
                board[loopIdx] = board[loopIdx] & ~0x80 | 0x40000;
                playSound(4);
                pieceChanged = true;
                frameDelay = 10;
                removalPending = true;
                setGameState(3);
              } else
              {
                frameDelay = 10;
                setGameState(0);
              }
              pickRow1 = 0;
              pickRow2 = 0;
            }
            break;

          // Resolution phase. When a removal is pending it waits until the second tick. A settle
          // pass that changed nothing means the board is at rest, so the chain is scored;
          // otherwise another pass runs and lets clears spread.
          case 3:
            if(removalPending && ++stateTimer < 2)
              break;
            removalPending = false;
            findTopRow();
            if(!pieceChanged)
            {
              moveCursorToPiece();
              if(gameMode != 1)
              {
                // topRow only grows as pieces are removed, so the difference adds the rows cleared
                // since the last check to carryOver.
                if(prevTopRow < topRow)
                {
                  carryOver += topRow - prevTopRow;
                  prevTopRow = topRow;
                }
                // Completion is checked before tries, so the last try can still finish a level.
                if(topRow > 8)
                {
                  completeLevel();
                  break;
                }
                if(triesLeft <= 0)
                {
                  loseLife();
                  break;
                }
                if(comboCount > 4)
                  loadEffectImages(0);
                // Chain score per (comboCount+1) is 110 below 5 clears, then 120, 150, 200 and 300
                // from 5, 10, 15 and 20 clears. For example, 6 clears give 120*7 = 840.
                int chainScore = 110 * (comboCount + 1);
                if(comboCount >= 5 && comboCount < 10)
                  chainScore = 120 * (comboCount + 1);
                if(comboCount >= 10 && comboCount < 15)
                  chainScore = 150 * (comboCount + 1);
                if(comboCount >= 15 && comboCount < 20)
                  chainScore = 200 * (comboCount + 1);
                if(comboCount >= 20)
                  chainScore = 300 * (comboCount + 1);
                score += chainScore;
                comboCount = 0;
                frameDelay = 10;
                setGameState(0);
              } else
              {
                // Mode 1 also refills time: limit/30 per chain, plus 5, 10, 15 or 20 thirtieths
                // for longer chains, capped at the limit. With limit 150, a chain of 6 adds 5 + 25
                // = 30. The chain score is scaled by (11+level)/10, so 840 at level 2 becomes
                // 1092; then the stack rises.
                int limit = computeTimeLimit();
                timeLeft += limit / 30;
                int chainScore = 110 * (comboCount + 1);
                if(comboCount >= 5 && comboCount < 10)
                {
                  timeLeft += limit * 5 / 30;
                  chainScore = 120 * (comboCount + 1);
                }
                if(comboCount >= 10 && comboCount < 15)
                {
                  timeLeft += limit * 10 / 30;
                  chainScore = 150 * (comboCount + 1);
                }
                if(comboCount >= 15 && comboCount < 20)
                {
                  timeLeft += limit * 15 / 30;
                  chainScore = 200 * (comboCount + 1);
                }
                if(comboCount >= 20)
                {
                  timeLeft += limit * 20 / 30;
                  chainScore = 300 * (comboCount + 1);
                }
                if(timeLeft > limit)
                  timeLeft = limit;
                score += chainScore * (11 + levelIndex) / 10;
                if(comboCount > 4)
                  loadEffectImages(0);
                propagateMarks();
                setGameState(4);
              }
            } else if(skipPending && topRow <= 8)
            {
              // A pass that still changed the board but raised skipPending ends the turn with a
              // lost life.
              loseLife();
              break;
            }
            // stateTimer is reset before one settle pass runs. If the pass changed anything,
            // pieces of the kinds just cleared are flagged and a pending special fires.
            stateTimer = 0;
            settleBoard();
            if(pieceChanged)
            {
              flagMatches();
              if(pendingSpecial != 0)
                applySpecial();
            }
            break;

          // Rise phase. drawBoardRows slides marked pieces up 3 pixels per tick, and on the third
          // tick the stack is actually raised, a new preview generated and the level recomputed
          // from score. A level-up banner holds the phase for more ticks, each with a 500 ms
          // sleep.
          case 4:
            if(++stateTimer >= 3)
            {
              if(levelUpPending)
              {
                levelUpPending = false;
                needsRedraw = false;
                stateTimer = 0;
              } else
              {
                carryOver--;
                raiseStack();
                findTopRow();
                moveCursorToPiece();
                generateNewRow();
                comboCount = 0;
                if(topRow == 0)
                {
                  if(bestScore < score)
                    bestScore = score;
                  playSound(1);
                  restartFlag = false;
                  setGameState(15);
                  break;
                }
                // Level from total score: 3000 reaches level 1, and each further step grows by
                // 1000, so level 2 needs 7000 and level 3 needs 12000. The chain threshold and
                // type count grow by one every two levels (capped at 10 and 8). Past level 11,
                // each rise trims maxLinkCount by level-12, down to 2.
                int remaining = score;
                int oldLevel = levelIndex;
                levelIndex = 0;
                bonusThreshold = 5;
                spawnMax = 4;
                levelThreshold = 3000;
                while(remaining >= levelThreshold)
                {
                  remaining -= levelThreshold;
                  levelThreshold += 1000;
                  levelIndex++;
                }
                bonusThreshold += levelIndex / 2;
                spawnMax += levelIndex / 2;
                if(levelIndex > 11)
                {
                  maxLinkCount -= levelIndex - 12;
                  if(maxLinkCount < 2)
                    maxLinkCount = 2;
                }
                if(bonusThreshold > 10)
                  bonusThreshold = 10;
                if(spawnMax > 8)
                  spawnMax = 8;
                if(levelIndex > oldLevel)
                {
                  levelUpPending = true;
                  stateTimer = 0;
                  specialCharge = 0;
                  needsRedraw = true;
                  break;
                }
              }
              // A first pick made before the rise is kept by returning to state 1.
              if(pickRow1 == 0)
              {
                frameDelay = 10;
                setGameState(0);
                break;
              }
              frameDelay = 10;
              setGameState(1);
              break;
            }
            if(levelUpPending)
            {
              try
              {
                Thread.sleep(500L);
              } catch(Exception e) { }
            }
            break;

          // Tally phase. After a 7-tick pause, each tick moves nine tenths of every bonus into
          // pendingScore with integer division, so 870 is paid as 783, 79 and 8. When all parts
          // reach 0 it waits one second, drains pendingScore into score the same way, and 13 ticks
          // later starts the next level.
          case 12:
            if(stateTimer < 7)
            {
              if(stateTimer == 6)
                playSound(8);
              stateTimer++;
              break;
            }
            if(levelBonus + chainBonus + sparePoints + triesBonus != 0)
            {
              pendingScore += levelBonus - levelBonus / 10 + (chainBonus - chainBonus / 10) + (sparePoints - sparePoints / 10) + (triesBonus - triesBonus / 10);
              levelBonus /= 10;
              chainBonus /= 10;
              // Mode 1 leaves the spare and tries parts undivided; completeLevel sets both to 0 in
              // that mode.
              if(gameMode != 1)
              {
                sparePoints /= 10;
                triesBonus /= 10;
              }
              if(levelBonus + chainBonus + sparePoints + triesBonus == 0)
              {
                repaint();
                serviceRepaints();
                try
                {
                  Thread.sleep(1000L);
                } catch(Exception e) { }
                playSound(8);
              }
              break;
            }
            if(pendingScore > 0)
            {
              score += pendingScore - pendingScore / 10;
              if(score > bestScore)
                bestScore = score;
              pendingScore /= 10;
              break;
            }
            if(stateTimer >= 20)
            {
              roundCount++;
              variant = Math.abs(random.nextInt()) % 3;
              // Mode 0 autosaves when the new roundCount is 4, 9, 14 and so on.
              if(gameMode == 0 && roundCount % 5 == 4)
                writeProgress();
              newGame();
            }
            stateTimer++;
            break;

          // No levels left. After 50 ticks the records are saved. The first time in mode 0 it also
          // sets unlock flag 3, saves the settings and shows screen 116.
          case 13:
            if(++stateTimer > 50)
            {
              boolean justUnlocked = false;
              if(gameMode != 1 && !unlocked[3])
              {
                justUnlocked = true;
                unlocked[3] = true;
                saveSettings();
              }
              saveRecords();
              roundCount = 0;
              if(justUnlocked)
              {
                setScreen(116);
                break;
              }
              setScreen(100);
            }
            break;

          // Life lost: after 5 ticks, screen 2 reloads the same level.
          case 14:
            if(++stateTimer > 5)
              setScreen(2);
            break;

          // Game-over curtain: one row per tick, rows 1-8, is filled with 704 (a supported,
          // resting type-0 piece) on even columns.
          case 15:
            if(++stateTimer <= 8)
            {
              loopIdx = Math.min(72, stateTimer + (Math.abs(random.nextInt()) % 6 + 5));
              rowBase = stateTimer * 21;
              for(colIndex = 2; colIndex <= 18; colIndex += 2)
              {
                board[rowBase + colIndex] = 704;
                board[rowBase + colIndex + 1] = 0;
              }
            }
            break;

          default:
            break;
          }
        }
        repaint();
        serviceRepaints();
      }
    }
  } catch(Exception e)
  {
    System.out.println(new StringBuffer().append("run...").append(e).toString());
    return;
  }
}

/**
 * Fills newRow with 5 to 7 placements at columns 2+parity, 4+parity, and so on. Slots are drawn at
 * random and may repeat, and a type roll of 0 leaves the slot empty. If the current chain has
 * reached bonusThreshold, the last placement becomes a 48 piece. Parity then flips, so the next
 * row sits between this row's pieces.
 */
private void generateNewRow()
{
  for(tmpIndex = 0; tmpIndex < 20; tmpIndex++)
    newRow[tmpIndex] = 0;
  for(tmpIndex = 0; tmpIndex < 9; tmpIndex++)
    columnOrder[tmpIndex] = tmpIndex;
  tmpKind = Math.min(9 - spawnParity, Math.abs(random.nextInt()) % 3 + 5);
  for(tmpIndex = 0; tmpIndex < tmpKind; tmpIndex++)
  {
    loopIdx = Math.abs(random.nextInt()) % (8 - spawnParity + 1);
    colIndex = (loopIdx << 1) + 2 + spawnParity;
    newRow[colIndex] = Math.abs(random.nextInt()) % spawnMax;
    columnOrder[loopIdx] = columnOrder[tmpIndex];
    if(comboCount >= bonusThreshold && tmpIndex == tmpKind - 1)
      newRow[colIndex] = 48;
  }
  spawnParity = (spawnParity + 1) % 2;
}

// Marks every piece resting on a rising piece so the whole stack moves up together.
private void propagateMarks()
{
  // First mark the row-8 pieces sitting on a preview entry: the one in the same column, or else
  // both diagonal neighbours, matching how the staggered rows overlap.
  for(colIndex = 2; colIndex <= 18; colIndex++)
  {
    if(newRow[colIndex] != 0)
    {
      if((board[168 + colIndex] & 0x40) == 64)
        board[168 + colIndex] |= 0x2000;
      else
      {
        if((board[168 + colIndex - 1] & 0x40) == 64)
          board[168 + colIndex - 1] |= 0x2000;
        if((board[168 + colIndex + 1] & 0x40) == 64)
          board[168 + colIndex + 1] |= 0x2000;
      }
    }
  }
  // Then spread the marks upward so each marked piece marks whatever rests on it the same way.
  // Going from row 8 to row 1 lets a single pass reach the top of a stack.
  for(rowIndex = 8; rowIndex >= 1; rowIndex--)
  {
    rowAbove = rowIndex - 1;
    rowBase = rowAbove * 21;
    for(colIndex = 18; colIndex >= 2; colIndex--)
    {
      if((board[rowIndex * 21 + colIndex] & 0x2000) == 8192)
      {
        if((board[rowBase + colIndex] & 0x40) == 64)
          board[rowBase + colIndex] |= 0x2000;
        else
        {
          if((board[rowBase + colIndex - 1] & 0x40) == 64)
            board[rowBase + colIndex - 1] |= 0x2000;
          if((board[rowBase + colIndex + 1] & 0x40) == 64)
            board[rowBase + colIndex + 1] |= 0x2000;
        }
      }
    }
  }
}

/**
 * Lifts every 0x2000-marked piece up one row and clears the mark, then copies the preview row
 * into row 8. Picks and the cursor are moved first, while the marks are still readable.
 */
private void raiseStack()
{
  boolean moved = false;
  if((board[pickRow2 * 21 + pickCol2] & 0x2000) == 8192)
    pickRow2--;
  if((board[pickRow1 * 21 + pickCol1] & 0x2000) == 8192)
    pickRow1--;
  if((board[cursorRow * 21 + cursorCol] & 0x2000) == 8192)
    cursorRow--;
  for(rowIndex = 1; rowIndex <= 8; rowIndex++)
  {
    rowBase = rowIndex * 21;
    for(colIndex = 18; colIndex >= 2; colIndex--)
    {
      loopIdx = rowBase + colIndex;
      if((board[loopIdx] & 0x2000) == 8192)
      {
        moved = true;
        board[rowBase - 21 + colIndex] = board[loopIdx] & ~0x2000;
        board[loopIdx] = 0;
      }
    }
  }
  // Preview entries enter row 8 as occupied, resting, supported pieces with the recheck bit.
  for(colIndex = 18; colIndex >= 2; colIndex--)
  {
    if(newRow[colIndex] != 0)
      board[168 + colIndex] = newRow[colIndex] | 0x40 | 0x80 | 0x1000 | 0x200;
  }
  if(moved && screenId == 103)
    playSound(2);
}

// Lets unsupported pieces fall, removes exploded ones and handles collisions.
private void settleBoard()
{
  // Four passes, each from the bottom up and right to left. pieceChanged and clearPending describe
  // this call only.
  pieceChanged = false;
  clearPending = false;
  // A pick or the cursor on a falling piece (occupied but not supported) moves down with it. This
  // runs before the move, while the piece is still in its old cell.
  if(pickRow2 != 0 && (board[pickRow2 * 21 + pickCol2] & 0x240) == 64)
    pickRow2++;
  if(pickRow1 != 0 && (board[pickRow1 * 21 + pickCol1] & 0x240) == 64)
    pickRow1++;
  if((board[cursorRow * 21 + cursorCol] & 0x240) == 64)
    cursorRow++;
  // Pass 1. A removed cell takes two stages: once removalPending is false or stateTimer has
  // reached 3 it gains 0x80000, and the next pass empties it. A single impact (0x8000) is promoted
  // to both impact bits. Unsupported pieces drop one row; scanning from the bottom means a piece
  // moves at most one row per pass.
  for(rowIndex = 8; rowIndex >= 1; rowIndex--)
  {
    int idx = rowIndex * 21 + 18;
    for(colIndex = 18; colIndex >= 2; colIndex--)
    {
      cellCheck = board[idx];
      if((cellCheck & 0x40) == 64)
      {
        if((cellCheck & 0x40000) == 262144)
        {
          if((cellCheck & 0xc0000) == 786432)
          {
            board[idx] = 0;
            pieceChanged = true;
            idx--;
            continue;
          }
          if(!removalPending || stateTimer >= 3)
          {
            board[idx] |= 0xc0000;
            pieceChanged = true;
          }
        } else if((cellCheck & 0x8000) == 32768)
        {
          board[idx] |= 0x18000;
        }
        if((cellCheck & 0x200) == 0)
        {
          board[idx + 21] = board[idx];
          board[idx] = 0;
          pieceChanged = true;
        }
      }
      idx--;
    }
  }
  // Pass 2, row 8: pieces that just fell onto the floor. In mode 1, a twice-hit piece is removed,
  // a special is removed and fires, and any other piece gains support and one impact. In mode 0,
  // every landing piece is removed and counted.
  int groundIdx = 186;
  for(colIndex = 18; colIndex >= 2; colIndex--)
  {
    cellCheck = board[groundIdx];
    if((cellCheck & 0x240) == 64)
    {
      if(gameMode == 1)
      {
        if((cellCheck & 0x18000) == 98304)
        {
          board[groundIdx] = cellCheck & ~0x80 | 0x40200;
          removalPending = true;
          recordClear(cellCheck);
        } else if((cellCheck & 0x38) != 0)
        {
          board[groundIdx] = cellCheck & ~0x80 | 0x40200;
          pendingSpecial = cellCheck & 0x38;
          specialCol = colIndex;
          specialRow = 8;
          removalPending = true;
          recordClear(cellCheck);
          applySpecial();
        } else
        {
          board[groundIdx] = cellCheck & ~0x80 | 0x8200;
        }
      } else if((cellCheck & 0x40000) == 0)
      {
        board[groundIdx] |= 0x40280;
        removalPending = true;
        recordClear(cellCheck);
      }
    }
    groundIdx--;
  }
  // Pass 3, rows 7-1, for pieces with the recheck bit. Any supported cell among the three below
  // (column-1, column, column+1) holds the piece; without one it loses support and resting and
  // falls next pass.
  for(rowIndex = 7; rowIndex >= 1; rowIndex--)
  {
    rowBase = rowIndex * 21;
    belowBase = rowBase + 21;
    int cell = rowBase + 18;
    for(colIndex = 18; colIndex >= 2; colIndex--)
    {
      cellCheck = board[cell];
      belowMask = board[belowBase + colIndex - 1] | board[belowBase + colIndex] | board[belowBase + colIndex + 1];
      if((cellCheck & 0x1040) == 4160)
      {
        if((belowMask & 0x200) == 512)
        {
          if((cellCheck & 0x200) == 0)
          {
            board[cell] = (cellCheck | 0x200) & ~0x80;
            // Mode-1 collision: a newly landed piece that meets a piece below still carrying 0x80
            // is hit, removed if already hit twice, or fired if special. Every such piece among
            // the three below is treated the same way.
            if(gameMode == 1 && (belowMask & 0x80) == 128)
            {
              if((cellCheck & 0x18000) == 98304)
              {
                board[cell] = board[cell] & ~0x80 | 0x40000;
                removalPending = true;
                recordClear(cellCheck);
              } else if((cellCheck & 0x38) != 0)
              {
                board[cell] = board[cell] & ~0x80 | 0x40000;
                pendingSpecial = board[cell] & 0x38;
                specialCol = colIndex;
                specialRow = rowIndex;
                removalPending = true;
                recordClear(cellCheck);
                applySpecial();
              } else
              {
                board[cell] |= 0x8000;
              }
              int below = belowBase + colIndex - 1;
              for(int side = 0; side < 3; side++)
              {
                if((board[below] & 0x80) == 128)
                {
                  if((board[below] & 0x18000) == 98304)
                  {
                    board[below] = board[below] & ~0x80 | 0x40000 | 0x200;
                    removalPending = true;
                    recordClear(board[below]);
                  } else if((board[below] & 0x38) != 0)
                  {
                    board[below] = board[below] & ~0x80 | 0x40000 | 0x200;
                    pendingSpecial = board[below] & 0x38;
                    specialCol = colIndex - 1 + side;
                    specialRow = rowIndex + 1;
                    removalPending = true;
                    recordClear(board[below]);
                    applySpecial();
                  } else
                  {
                    board[below] |= 0x8200;
                  }
                }
                below++;
              }
            }
          }
        } else
        {
          board[cell] &= ~0x280;
          pieceChanged = true;
        }
      }
      cell--;
    }
  }
  // Pass 4 gives the resting bit back to every occupied cell lacking it, so bits cleared during
  // this call only affect the checks above.
  for(rowIndex = 8; rowIndex >= 1; rowIndex--)
  {
    int cell = rowIndex * 21 + 18;
    for(colIndex = 18; colIndex >= 2; colIndex--)
    {
      if((board[cell] & 0xc0) == 64)
        board[cell] |= 0x80;
      cell--;
    }
  }
  if(clearPending)
    playSound(4);
}

// Marks resting pieces of the kinds just cleared for removal.
private void flagMatches()
{
  // Scans from the top-left. Each resting piece not yet removed, whose kind still has clears left,
  // is marked and uses one clear. So n clears of a kind remove up to n more pieces of that kind,
  // the first found. Mode 1 skips special pieces. Counts are zeroed afterwards, so unspent clears
  // are dropped.
  for(rowIndex = 1; rowIndex <= 8; rowIndex++)
  {
    int idx = rowIndex * 21 + 2;
    for(colIndex = 2; colIndex <= 18; colIndex++)
    {
      cellCheck = board[idx];
      tmpIndex = cellCheck & 0x3f;
      if(gameMode != 1 || tmpIndex <= 7)
      {
        if(tmpIndex > 7)
          tmpIndex = (tmpIndex >> 3) + 7;
        if((cellCheck & 0x40040) == 64 && clearCounts[tmpIndex] != 0)
        {
          // A flagged special is remembered with its position; run then calls applySpecial.
          if(tmpIndex > 7)
          {
            pendingSpecial = cellCheck & 0x38;
            specialCol = colIndex;
            specialRow = rowIndex;
          }
          board[idx] = cellCheck & ~0x80 | 0x40000;
          removalPending = true;
          clearCounts[tmpIndex]--;
        }
      }
      idx++;
    }
  }
  System.arraycopy(zeroCounts, 0, clearCounts, 0, 14);
}

/**
 * Applies special kind pendingSpecial at specialRow/specialCol, then clears pendingSpecial.
 */
private void applySpecial()
{
  switch(pendingSpecial)
  {
  default:
    break;

  // Kind 8: 2000 points, in mode 1 only.
  case 8:
    if(gameMode == 1)
      score += BONUS_SCORE;
    break;

  // Kind 16: removes every plain resting piece in the special's row, counting each as a clear, and
  // lets flagMatches spread those clears at once.
  case 16:
    int base = specialRow * 21;
    for(colIndex = 2; colIndex <= 18; colIndex++)
      if((board[base + colIndex] & 0x40078) == 64)
      {
        recordClear(board[base + colIndex]);
        board[base + colIndex] |= 0x40000;
      }

    removalPending = true;
    flagMatches();
    break;

  // Kind 24: a third of the time limit in mode 1 (50 ticks at limit 150), or one more try in mode
  // 0.
  case 24:
    if(gameMode == 1)
    {
      timeLeft += computeTimeLimit() / 3;
    } else
    {
      triesLeft++;
    }
    break;

  // Kind 32: in mode 1 it sets specialCharge to 5, lowering the time limit by five points. In mode
  // 0, the piece above (or both diagonals) loses the recheck bit and gains support, so pass 3 of
  // settleBoard no longer lets it fall.
  case 32:
    if(gameMode == 1)
    {
      specialCharge = 5;
    } else
    {
      int idx = (specialRow - 1) * 21 + specialCol;
      if((board[idx] & 0x40040) == 64)
        board[idx] = (board[idx] & ~0x1000) | 0x200;
      else
      {
        if((board[idx - 1] & 0x40040) == 64)
          board[idx - 1] = (board[idx - 1] & ~0x1000) | 0x200;
        if((board[idx + 1] & 0x40040) == 64)
          board[idx + 1] = (board[idx + 1] & ~0x1000) | 0x200;
      }
    }
    break;

  // Kind 40: counts types among plain resting pieces, then gives each a random type drawn from
  // those counts, stepping to the next type with any left. The types present are preserved; only
  // their positions change.
  case 40:
  {
    System.arraycopy(zeroCounts, 0, typeCounts, 0, typeCounts.length);

    for(int idx = 189; idx >= 0; idx--)
    {
      int val;
      if(((val = board[idx]) & 0x40078) == 64)
        typeCounts[val & 7]++;
    }

    for(int idx = 189; idx >= 0; idx--)
    {
      int val;
      if(((val = board[idx]) & 0x40078) == 64)
      {
        int slot = Math.abs(random.nextInt()) % 8;
        while(true)
        {
          if(typeCounts[slot] != 0)
          {
            typeCounts[slot]--;
            board[idx] = val & ~7 | slot;
            break;
          }
          slot = (slot + 1) % 8;
        }
      }
    }

  }
    break;

  // Kind 48: turns the piece into a random special: 8 for rolls 0-19, 16 for 20-39, 24 for 40-59,
  // 32 for 60-79, 40 for 80-100. The new piece lacks the resting bit, and the background is
  // flagged for a rebuild.
  case 48:
    int roll;
    if((roll = Math.abs(random.nextInt()) % 101) < 20)
      tmpKind = 8;
    else
    if(roll < 40)
      tmpKind = 16;
    else
    if(roll < 60)
      tmpKind = 24;
    else
    if(roll < 80)
      tmpKind = 32;
    else
      tmpKind = 40;
    board[specialRow * 21 + specialCol] = (tmpKind | 0x40 | 0x80 | 0x1000 | 0x200) & ~0x80;
    roundCount++;
    bonusReady = true;
    break;
  }
  pendingSpecial = 0;
}

/**
 * Snaps the cursor to the nearest resting piece. Distance is the column difference plus twice the
 * row difference, since a row is 12 pixels and a column 6; the first piece found wins ties. Leaves
 * the cursor unchanged when no piece rests on the board.
 */
private void moveCursorToPiece()
{
  loopIdx = Integer.MAX_VALUE;
  for(rowIndex = 1; rowIndex <= 8; rowIndex++)
  {
    rowBase = rowIndex * 21;
    for(colIndex = 2; colIndex <= 18; colIndex++)
    {
      if((board[rowBase + colIndex] & 0x80) == 128)
      {
        tmpIndex = Math.abs(cursorCol - colIndex) + Math.abs((cursorRow - rowIndex) << 1);
        if(loopIdx > tmpIndex)
        {
          loopIdx = tmpIndex;
          tryCol = colIndex;
          tryRow = rowIndex;
        }
      }
    }
  }
  if(loopIdx < Integer.MAX_VALUE)
  {
    cursorCol = tryCol;
    cursorRow = tryRow;
  }
}

/**
 * Sets topRow to the first row from 0 holding an occupied cell other than a kind-8 piece, or 9
 * when there is none. So kind-8 pieces never keep a level from completing.
 */
private void findTopRow()
{
  for(rowIndex = 0; rowIndex <= 8; rowIndex++)
  {
    rowBase = rowIndex * 21;
    for(colIndex = 2; colIndex <= 18; colIndex++)
    {
      if((board[rowBase + colIndex] & 0x40) != 0 && (board[rowBase + colIndex] & 0x38) != 8)
      {
        topRow = rowIndex;
        return;
      }
    }

  }
  topRow = 9;
}

/**
 * Three layers: the splash while brandImage exists, menu screens through drawScreen, and the
 * board. On the board, a needsRedraw frame redraws everything and the picking phases only patch
 * the cursor. Animating phases redraw the board with the chain counter, and the banner phases draw
 * their panel over it.
 */
protected void paint(Graphics g)
{

  try{
    
      if(brandImage != null)
      {
        // Splash: the slogan is revealed left to right as the clip widens 10 pixels per frame,
        // with the logo drawn once introStep passes the slogan width. From width + 20 it counts up
        // by 2. At exactly width + 30 the logo image is dropped, which ends the splash; run starts
        // loading on the same value.
        if(introStep == 0)
        {
          g.setColor(0xFFFFFF);
          g.setClip(0, 0, canvasWidth, canvasHeight);
          g.fillRect(0, 0, canvasWidth, canvasHeight);
        }
        if(introStep >= sloganImage.getWidth())
        {
          g.setClip(0, 0, canvasWidth, canvasHeight);
          if(brandImage != null)
            g.drawImage(brandImage, (canvasWidth - brandImage.getWidth()) / 2, (canvasHeight - sloganImage.getHeight() - brandImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
          if(introStep >= sloganImage.getWidth() + 20)
          {
            introStep += 2;
            if(introStep == sloganImage.getWidth() + 30)
            {
              brandImage = null;
              System.gc();
            }
            return;
          }
        }
        g.translate((canvasWidth - sloganImage.getWidth()) / 2, (canvasHeight - sloganImage.getHeight() - brandImage.getHeight()) / 2 + brandImage.getHeight() + 4);
    g.setClip(0, 0, introStep - 10, sloganImage.getHeight());
        g.drawImage(sloganImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        if(introStep <= sloganImage.getWidth() + 30)
        {
          introStep += 10;
        repaint();
      }
    }

   if(screenId != 103) 
     {
        drawScreen(g);
        return;
    }
        
    if (needsRedraw) 
    {
      g.setClip(0, 0, canvasWidth, canvasHeight);
      drawHud(g);
      drawStatus(g);
      // The level-up banner keeps needsRedraw set, so every frame repaints it.
      if (!levelUpPending)
        needsRedraw = false;

      if(gameState < 10)
      {
        drawSoftKeys(g);
        return;
      }
    }

     if(gameState < 2)
      {
        drawCursor(g);
        drawStatus(g);
        drawSoftKeys(g);
        return;
      }

if(gameState < 10)
    {
        drawHud(g);
        drawStatus(g);
        // The chain counter rises one pixel per tick of stateTimer.
        if(comboCount > 0)
        {
          int x = 40;
          int y = 40;
          int srcX = 0;
          int srcY = 22;
          int w = 36;
          int h = 18;
          if (panelImage != null)
          {
            drawImageRegion(g, panelImage, x + 12, y + yShift, w, h, srcX, srcY);
          }
          drawLargeNumber(g, comboCount, 48, 38 - stateTimer + yShift);
          g.setClip(0, 0, canvasWidth, canvasHeight);
        }
        drawSoftKeys(g);
        return;
      }

      if(gameState == 11)
      {
        if(gameMode == 1)
        {
          int x = 30;
          int y = 40;
          int srcX = 63;
          int srcY = 22;
          int w = 50;
          int h = 21;
          if(panelImage != null)
          {
            drawImageRegion(g, panelImage, x, y + yShift, w, h, srcX, srcY);
          }
        } else
        {
          int panelX = (canvasWidth - 69) / 2 - 4;
          int y = 40;
          int srcX = 0;
          int srcY = 64;
          int w = 69;
          int h = 21;
          if(panelImage != null)
          {
            drawImageRegion(g, panelImage, panelX, y + yShift, w, h, srcX, srcY);
          }
          // drawLargeNumber draws leftward from x, so x is the right edge: 64 for rounds 1-9, 78
          // for 10-99 and 80 from round 100.
          if(roundCount < 99)
          {
            int xOffset;
            if(roundCount < 9)
              xOffset = 64;
            else
            if(roundCount > 99)
              xOffset = 72;
            else
              xOffset = 78;
            drawLargeNumber(g, roundCount + 1, xOffset, 40 + yShift);
          } else
          {
            drawLargeNumber(g, roundCount + 1, 80, 40 + yShift);
          }
          setSoftKeys(2, 7);
        }
        drawSoftKeys(g);
        return;
      }
    drawHud(g);
      drawStatus(g);
      if(gameState == 12)
      {
        if(stateTimer >= 20)
        {
          drawSoftKeys(g);
          return;
        }
        int x = (canvasWidth - 52) / 2;
        int y = 21;
        int srcX = 70;
        int srcY = 64;
        int w = 52;
        int h = 21;
        if(panelImage != null)
        {
          drawImageRegion(g, panelImage, x, y + yShift, w, h, srcX, srcY);
        }
        if(levelBonus + chainBonus + sparePoints + triesBonus == 0)
        {
          drawNumber(g, pendingScore, 68, 42 + yShift);
        } else
        {
          // While the tally is still counting, the pending total jitters by up to 5 pixels.
          drawNumber(g, pendingScore, 68, 42 + yShift + (Math.abs(random.nextInt()) % 6));
        }
        if(digitImage != null)
        {
          drawImageRegion(g, digitImage, 7, 57 + yShift, 57, 55, 0, 44);
        }
        // Bonus lines appear one at a time at ticks 2, 4 and 6; the tries line appears only in
        // mode 0.
        if(stateTimer > 1)
        {
          drawNumber(g, levelBonus, 98, 58 + yShift + 2);
        }
        if(stateTimer > 3)
        {
          drawNumber(g, chainBonus, 98, 68 + yShift + 5);
        }
        if(gameMode != 1 && stateTimer > 5)
        {
          drawNumber(g, triesBonus, 98, 78 + yShift + 10);
        }
      } else if(gameState == 13)
      {
        int x = (canvasWidth - 62) / 2 + (stateTimer % 2 << 1);
        int y = 40;
        int srcX = 0;
        int srcY = 41;
        int w = 62;
        int h = 22;
        if(panelImage != null)
        {
          drawImageRegion(g, panelImage, x, y + yShift, w, h, srcX, srcY);
        }
        int textColor = 0xFFFFFF;
        int outlineColor = 0;
        drawOutlinedText(g, "\u5168\u90e8\u901a\u5173!!", (canvasWidth - 10) / 2, 70 + yShift, outlineColor, textColor, Graphics.HCENTER | Graphics.TOP, smallFont);
        drawOutlinedText(g, "\u5168\u90e8\u901a\u5173!!", (canvasWidth - 10) / 2, 71 + yShift, outlineColor, textColor, Graphics.HCENTER | Graphics.TOP, smallFont);
        setSoftKeys(-1, 1);
      } else if(gameState == 14)
      {
        int x = (canvasWidth - 42) / 2;
        int y = 40;
        int srcX = 0;
        int srcY = 0;
        int w = 42;
        int h = 20;
        if(panelImage != null)
        {
          drawImageRegion(g, panelImage, x, y + yShift, w, h, srcX, srcY);
        }
      } else if(gameState == 15)
      {
        int textColor = 0xFFFFFF;
        int outlineColor = 0;
        // After the 8-tick curtain come the game-over panel and a prompt that hides every fourth
        // tick.
        if(stateTimer > 8)
        {
          int offset = 0;
          if(gameMode == 1)
          {
            offset += (canvasWidth - 108) / 2;
          }
          int panelX = (canvasWidth - 41) / 2;
          int panelY = 35;
          int srcX = 43;
          int srcY = 0;
          int panelW = 41;
          int panelH = 21;
          if (panelImage != null)
          {
            drawImageRegion(g, panelImage, panelX - offset, panelY + yShift, panelW, panelH, srcX, srcY);
          }
          int shift;
          if(gameMode == 1)
          {
            shift = 8;
          } else
          {
            shift = 0;
          }
          if(stateTimer % 4 != 0)
          {
            drawOutlinedText(g, "\u6309  \u4efb  \u610f  \u952e", canvasWidth / 2 - shift, 35 + (smallFont.getHeight() + 2) * 3, outlineColor, textColor, Graphics.HCENTER | Graphics.TOP, smallFont);
          }
        }
      }
      drawSoftKeys(g);


  }catch(Exception e){System.out.println(new StringBuffer().append("run...").append(e).toString());}
}

/**
 * When the cursor has moved, restores the background under the old position (a 20x20 patch) from
 * boardBuffer. It then redraws the pieces within two columns and one row of it; that call also
 * draws the cursor at its new place.
 */
private void drawCursor(Graphics g)
{
    if(prevCursorCol != cursorCol || prevCursorRow != cursorRow)
    {
      int offX = 0;
      if(gameMode != 1)
        offX = (canvasWidth - 108) / 2;
      g.setClip(prevCursorCol * 6 - 12 - 4 + offX, prevCursorRow * 12 - 1 - 4 + yShift, 6 * 3 + 2, 12 * 1 + 8);
      g.drawImage(boardBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
      g.setClip(0, 0, canvasWidth, canvasHeight);
      drawBoardRows(g, prevCursorCol - 2, prevCursorCol + 2, prevCursorRow - 1, prevCursorRow + 1, false);
    }
}

/**
 * Full board frame: background, all pieces, the score right-aligned at x 117, the level in mode 1,
 * and the level-up panel blinking by one pixel.
 */
private void drawHud(Graphics g)
{
  g.drawImage(boardBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
  drawBoardRows(g, 2, 18, 1, 8, true);
  int hudY = 1;
  drawNumber(g, score, 118 - 1, hudY);
  if (gameMode == 1)
  {
    drawNumber(g, levelIndex + 1, 42, hudY);
  }
  if (levelUpPending)
  {
    int panelX = 33;
    int panelY = 40;
    int offX = 63;
    int offY = 43;
    int panelW = 49;
    int panelH = 20;
    if (panelImage != null)
    {
      drawImageRegion(g, panelImage, panelX, panelY + yShift + (stateTimer % 2), panelW, panelH, offX, offY);
    }
  }
  g.setClip(0, 0, canvasWidth, canvasHeight);
}

/**
 * Draws rows maxRow to minRow and columns maxCol to minCol, bottom up and right to left, then the
 * removal bursts and the pick and cursor markers. In mode 0 the 108-pixel board is centred by
 * offX; mode 1 draws from x 0, leaving room for the time bar. Cell (row, col) lands at x =
 * col*6-12, y = row*12-1, so row 1 column 2 is at (0, 11).
 */
private void drawBoardRows(Graphics g, int minCol, int maxCol, int minRow, int maxRow, boolean dimmed)
{
  if(maxRow > 8)
    maxRow = 8;
  animOffset = stateTimer * 3;
  int offX = 0;
  if(gameMode != 1)
    offX = (canvasWidth - 108) / 2;

  for(rowCursor = maxRow; rowCursor >= minRow; rowCursor--)
  {
    cellIdx = rowCursor * 21 + maxCol;
    pixelBaseY = rowCursor * 12 - 1;
    pixelX = maxCol * 6 - 12;
    for(colCursor = maxCol; colCursor >= minCol; colCursor--)
    {
      cellValue = board[cellIdx];
      if((cellValue & 0x40040) == 64)
      {
        // Rising pieces are drawn 3 pixels per tick higher and unsupported ones 3 pixels per tick
        // lower, animating between the board's logical steps.
        if((cellValue & 0x2000) == 8192)
          pixelY = pixelBaseY - animOffset;
        else
        if((cellValue & 0x200) == 512)
          pixelY = pixelBaseY;
        else
          pixelY = pixelBaseY + animOffset;

        pixelY += yShift;
        // Special pieces draw an icon chosen by kind. Other pieces use specialPieceImages once
        // either impact bit is set, and normalPieceImages otherwise, indexed by type.
        if((cellValue & 0x38) != 0)
        {
          if(gameMode == 1)
          {
            if((cellValue & 0x38) == 48)
              g.drawImage(symbolImages[4], pixelX + offX - 1, pixelY - 1, Graphics.LEFT | Graphics.TOP);

            if((cellValue & 0x38) == 8)
              drawImageRegion(g, symbolImages[2], pixelX + offX - 1, pixelY - 1, 12, 12, 0, 0);

            if((cellValue & 0x38) == 24)
              drawImageRegion(g, symbolImages[3], pixelX + offX - 1, pixelY - 1, 12, 12, 0, 0);

            if((cellValue & 0x38) == 16)
              drawImageRegion(g, symbolImages[2], pixelX + offX - 1, pixelY - 1, 12, 12, 13, 0);

            if((cellValue & 0x38) == 32)
              drawImageRegion(g, symbolImages[3], pixelX + offX - 1, pixelY - 1, 12, 12, 13, 0);

            if((cellValue & 0x38) == 40)
              drawImageRegion(g, symbolImages[2], pixelX + offX - 1, pixelY - 1, 12, 12, 26, 0);
          } else
          {
            if((cellValue & 0x38) == 8)
            {
              // On the life-bonus rounds, kind-8 pieces use a second icon.
              if(roundCount % 20 > 9 && roundCount % 5 == 4)
                drawImageRegion(g, symbolImages[1], pixelX + offX - 1, pixelY - 1, 12, 12, 13, 0);
              else
                drawImageRegion(g, symbolImages[1], pixelX + offX - 1, pixelY - 1, 12, 12, 0, 0);
            } else
            {
              // Mode-0 special icons come from symbolImages[0] at x ((kind/8)-2)*13: kind 16 at 0,
              // 24 at 13, 32 at 26, 40 at 39.
              drawImageRegion(g, symbolImages[0], pixelX + offX - 1, pixelY - 1, 12, 12, (((cellValue >> 3) & 7) - 1) * 13 - 13, 0);
            }
          }
        } else
        if((cellValue & 0x18000) != 0)
          g.drawImage(specialPieceImages[cellValue & 7], pixelX + offX, pixelY, Graphics.LEFT | Graphics.TOP);
        else
          g.drawImage(normalPieceImages[cellValue & 7], pixelX + offX, pixelY, Graphics.LEFT | Graphics.TOP);

        g.setClip(0, 0, canvasWidth, canvasHeight);
      }
      cellIdx--;
      pixelX -= 6;
    }

  }

  // Burst frames over cells being removed, alternating each tick. A cell's overlay stops once its
  // second removal stage is set.
  if(removalPending)
  {
    for(rowCursor = maxRow; rowCursor >= minRow; rowCursor--)
    {
      cellIdx = rowCursor * 21 + 18;
      pixelBaseY = rowCursor * 12 - 1 - 3;
      pixelX = maxCol * 6 - 12 - 3;
      for(colCursor = maxCol; colCursor >= minCol; colCursor--)
      {
        cellValue = board[cellIdx];
        if((cellValue & 0xc0000) != 0xc0000 && (cellValue & 0x40040) == 0x40040)
        {
          if((cellValue & 0x200) == 512)
            pixelY = pixelBaseY;
          else
          if((cellValue & 0x2000) == 8192)
            pixelY = pixelBaseY - animOffset;
          else
            pixelY = pixelBaseY + animOffset;

          pixelY += yShift;
          g.setClip(0, 0, canvasWidth, canvasHeight);
          if((cellValue & 0x38) > 0)
          {
            if(effectImages[stateTimer % 2 + 2] != null)
              g.drawImage(effectImages[stateTimer % 2 + 2], pixelX + offX + 6, pixelY + 6, Graphics.HCENTER | Graphics.VCENTER);
          } else
          if(effectImages[stateTimer % 2] != null)
            g.drawImage(effectImages[stateTimer % 2], pixelX + offX + 6, pixelY + 6, Graphics.HCENTER | Graphics.VCENTER);
        }
        cellIdx--;
        pixelX -= 6;
      }

    }

  }
  // Markers: the first pick, then the second pick, or the cursor when there is no second pick.
  if(gameState <= 2) 
  {
    if(pickRow1 != 0)
      drawImageRegion(g, iconImage, pickCol1 * 6 - 1 - 12 + offX, pickRow1 * 12 - 1 - 1 + yShift, 14, 14, 14, 0);
    if(pickRow2 != 0)
      drawImageRegion(g, iconImage, pickCol2 * 6 - 1 - 12 + offX, pickRow2 * 12 - 1 - 1 + yShift, 14, 14, 14, 0);
    else
      drawImageRegion(g, iconImage, cursorCol * 6 - 1 - 12 + offX, cursorRow * 12 - 1 - 1 + yShift, 14, 14, 0, 0);
  }
}

/**
 * Mode-1 time bar: white covers the spent part of an 80-pixel column at x 117. With 75 of 150
 * ticks left, fill is 40, so 40 pixels are whited out. Below the board, mode 1 shows the top of
 * the preview row and mode 0 shows lives and remaining tries. The level-up banner hides all but
 * the time bar.
 */
private void drawStatus(Graphics g)
{
  g.setClip(0, 0, canvasWidth, canvasHeight);
  if(gameMode == 1)
  {
    int fill = (80 * timeLeft) / computeTimeLimit();
    g.setColor(0xFFFFFF);
    g.fillRect(117, 13 + yShift, 4, 80 - fill);
  }

  if (!levelUpPending)
  {
  if(gameMode != 1)
  {
  int livesY = 2;
    for(loopIdx = 0; loopIdx < lives; loopIdx++)
    {
      drawImageRegion(g, iconImage, 31 + loopIdx * 7 - 24, livesY + 2, 7, 7, 29, 6);
    }
    g.setClip(0, 0, canvasWidth, canvasHeight);
  }

    if(gameMode == 1)
    {
      // During a rise the preview slides up 3 pixels per tick, its visible height growing down to
      // y 112.
      if(gameState == 4)
        rowCursor = 107 - stateTimer * 3;
      else
        rowCursor = 107;
      rowCursor += yShift;
      for(colCursor = 2; colCursor <= 18; colCursor++)
      {
        if((cellValue = newRow[colCursor]) != 0)
          if((cellValue & 0x38) != 0)
          {
            if((cellValue & 0x38) == 48)
              drawImageRegion(g, symbolImages[4], colCursor * 6 - 12, rowCursor, 12, 112 + yShift - rowCursor, 0, 0);

            if((cellValue & 0x38) == 8)
              drawImageRegion(g, symbolImages[2], colCursor * 6 - 12, rowCursor, 12, 112 + yShift - rowCursor, 0 , 0);

            if((cellValue & 0x38) == 24)
              drawImageRegion(g, symbolImages[3], colCursor * 6 - 12, rowCursor, 12, 112 + yShift - rowCursor, 0, 0);    

            if((cellValue & 0x38) == 16)
              drawImageRegion(g, symbolImages[2], colCursor * 6 - 12, rowCursor, 12, 112 + yShift - rowCursor, 13, 0);  

            if((cellValue & 0x38) == 32)
              drawImageRegion(g, symbolImages[3], colCursor * 6 - 12, rowCursor, 12, 112 + yShift - rowCursor, 13, 0);    

            if((cellValue & 0x38) == 40)
              drawImageRegion(g, symbolImages[2], colCursor * 6 - 12, rowCursor, 12, 112 + yShift - rowCursor, 26, 0);   
          } 
	  else
	    drawImageRegion(g, normalPieceImages[cellValue], colCursor * 6 - 12, rowCursor, 12, 112 + yShift - rowCursor, 0, 0);  

      }

    } else
    {
      drawSmallNumber(g, triesLeft, 73, 108 + yShift);
      g.setClip(0, 0, canvasWidth, canvasHeight);

    }
    }
}

/**
 * Dispatches a key for the current menu screen. Nothing happens until calibration has brought
 * frameBudget to 990 or below.
 */
private void handleMenuKey(int key)
{
  if(frameBudget <= 990)
  {
    switch(screenId)
    {
    case 100:
      // The title accepts any key once its drop-in animation has settled (stateTimer 15).
      if(stateTimer >= 15)
      {
        menuSelection = 0;
        setScreen(101);
        break;
      }
      return;

    case 101:
      switch(key)
      {
      case -7:
        setScreen(100);
        break;
      case -6:
      case FIRE:
        System.gc();
        // Choosing help resets the topic cursor to 0; the last row quits the MIDlet.
        if(menuSelection == 2)
          colIndex = 0;
        if(menuSelection == 5)
        {
          midlet.notifyDestroyed();
          return;
        }
        setScreen(menuTargets[menuSelection]);
        break;
      case UP:
        // The menu wraps in both directions over its six rows.
        menuSelection = (menuSelection - 1 + menuTargets.length) % menuTargets.length;
        playSound(3);
        break;
      case DOWN:
        menuSelection = (menuSelection + 1) % menuTargets.length;
        playSound(3);
        break;
      default:
        break;
      }
      break;

    case 102:
      switch(key)
      {
      case -7:
      case -6:
      case KEY_NUM5:
        // The right soft key leaves, or first dismisses the no-save message if it is shown.
        if(key == -7)
        {
          if(!saveAvailable)
          {
            playSound(3);
            saveAvailable = true;
            setSoftKeys(0, 9);
            return;
          }
          setScreen(101);
          break;
        }
        // hasSavedGame also loads round, variant, score and lives from the save, and startRound
        // keeps them because continueMode is set. writeProgress always writes the score field as
        // zeros.
        if(continueMode && !hasSavedGame())
        {
          playSound(3);
          saveAvailable = false;
          setSoftKeys(-1, 13);
          return;
        }
        frameDelay = 10;
        textImage = null;
        System.gc();
        loadPieceImages(2);
        startRound();
        // A new game picks a fresh variant; a continued one keeps the saved variant.
        if(!continueMode)
          variant = Math.abs(random.nextInt()) % 3;
        loadEffectImages(0);
        setScreen(2);
        break;
      case UP:
      case DOWN:
      case KEY_NUM2:
      case KEY_NUM8:
        playSound(3);
        continueMode = !continueMode;
        break;
      default:
        break;
      }
      break;

    case 104:
      switch(key)
      {
      case -7:
        {
          // The topic is held in a local while setScreen runs, so the topic list reopens on it.
          int topic = colIndex;
          setScreen(112);
          colIndex = topic;
          break;
        }
      case UP:
        if(pageIndex > 0)
        {
          pageIndex--;
          playSound(3);
        }
        break;
      case DOWN:
        // DOWN stops at the last page of the topic.
        if(pageIndex < pageCounts[colIndex] - 1)
        {
          pageIndex++;
          playSound(3);
        }
        break;
      default:
        break;
      }
      break;

    case 105:
      frameDelay = 50;
      switch(key)
      {
      case -7:
        if(returnToGame)
        {
          setScreen(109);
          break;
        }
        setScreen(101);
        break;
      case UP:
        if(menuChoice == 1)
        {
          menuChoice = 0;
          playSound(3);
        }
        break;
      case DOWN:
        if(menuChoice == 0)
        {
          menuChoice = 1;
          playSound(3);
        }
        break;
      default:
        break;
      }
      break;

    // Pause menu: the right soft key resumes. Choosing save sets the message for screen 111 by
    // mode.
    case 109:
      switch(key)
      {
      case -7:
        returnToGame = false;
        setScreen(103);
        break;
      case -6:
      case FIRE:
        if(menuSelection == 1)
        {
          if(gameMode == 0)
            saveState = 0;
          else
            saveState = 2;
        }
        if(menuSelection == 2)
          colIndex = 0;
        // Quit to title: saves records, frees game images and rebuilds the title background.
        // menuSelection is zeroed again because buildBackground overwrote it.
        if(menuSelection == 5)
        {
          restartFlag = false;
          returnToGame = false;
          menuSelection = 0;
          saveRecords();
          System.gc();
          for(loopIdx = 0; loopIdx < 8; loopIdx++)
          {
            normalPieceImages[loopIdx] = null;
            System.gc();
            specialPieceImages[loopIdx] = null;
            System.gc();
          }
          panelImage = null;
          System.gc();
          for(loopIdx = 0; loopIdx < 4; loopIdx++)
          {
            effectImages[loopIdx] = null;
            System.gc();
          }
          buildBackground(2);
          menuSelection = 0;
          setScreen(100);
          return;
        }
        setScreen(pauseTargets[menuSelection]);
        break;
      case UP:
        menuSelection = (menuSelection - 1 + 6) % 6;
        playSound(3);
        break;
      case DOWN:
        menuSelection = (menuSelection + 1) % 6;
        playSound(3);
        break;
      default:
        break;
      }
      break;

    case 111:
      // The save screen can only be left once the save finished or was refused (saveState above
      // 0).
      if(key != -7 && key != FIRE || saveState <= 0)
        break;
      returnToGame = false;
      setScreen(103);
      break;

    case 112:
      switch(key)
      {
      case -7:
        if(returnToGame)
        {
          setScreen(109);
          break;
        }
        setScreen(101);
        break;
      case -6:
      case FIRE:
        setScreen(104);
        break;
      case UP:
        // Four help topics, wrapping in both directions.
        if(--colIndex < 0)
          colIndex = 3;
        playSound(3);
        break;
      case DOWN:
        if(++colIndex > 3)
          colIndex = 0;
        playSound(3);
        break;
      default:
        break;
      }
      break;

    case 114:
      switch(key)
      {
      case -7:
        muted = savedMute;
        if(returnToGame)
        {
          setScreen(109);
          break;
        }
        setScreen(101);
        break;
      case -6:
      case FIRE:
        saveSettings();
        if(returnToGame)
        {
          setScreen(109);
          break;
        }
        setScreen(101);
        break;
      case UP:
      case DOWN:
        // UP and DOWN toggle sound. Unmuting plays a tone as feedback; muting stops the current
        // tone.
        if(muted)
        {
          muted = false;
          playSound(3);
          break;
        }
        muted = true;
        stopSound(currentSound);
        break;
      default:
        break;
      }
      break;

    case 116:
      if(key == -7)
        setScreen(100);
      break;

    default:
      unhandledKey = true;
      break;
    }
    repaint();
  }
}

/**
 * Per-tick work for screens other than the board. Screen 2 builds the level (newGame moves on to
 * 103), the title advances its animation counter by two per tick, and the main menu by one.
 */
private void updateScreen()
{
  switch(screenId)
  {
  case 2:
    newGame();
    break;
  case 100:
    stateTimer++;
    if(++stateTimer % 35 == 0)
      return;
    break;
  case 101:
    stateTimer++;
    return;
  default:
    break;
  }
}

/**
 * Paints every screen except the board. The command bar is added to all of them except the loading
 * and title screens.
 */
private void drawScreen(Graphics g)
{
  int textColor = 0xFFFFFF;
  int outlineColor = 0;
  switch(screenId)
  {
    // Loading screen: the logo and a progress bar whose fill is colIndex*8 pixels.
    case 1:
      g.setColor(0xFFFFFF);
      g.setClip(0, 0, canvasWidth, canvasHeight);
      g.fillRect(0, 0, canvasWidth, canvasHeight);
      if(boxImage != null)
        g.drawImage(boxImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      if(logoImage != null)
      g.drawImage(logoImage, canvasWidth / 2, canvasHeight / 2 + 5, Graphics.VCENTER | Graphics.HCENTER);
      int barW = 86;
      g.setColor(0xFFFFFF);
      g.drawRect((canvasWidth - barW) / 2 - 5, canvasHeight / 2 + 27, barW + 7, 26);
      g.fillRect((canvasWidth - barW) / 2 - 3, canvasHeight / 2 + 29, barW + 6, 25);
      drawOutlinedText(g, "\u8f7d\u5165\u4e2d...", canvasWidth / 2 - 20, 91, 0, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP, smallFont);
      g.setColor(0);
    g.drawRect((canvasWidth - barW) / 2, canvasHeight / 2 + 42, barW, 8);
      g.drawRect((canvasWidth - barW) / 2 + 1, canvasHeight / 2 + 42 + 1, barW -2, 6);
      g.fillRect((canvasWidth - barW) / 2 + 3, canvasHeight / 2 + 42 + 3, colIndex << 3, 3);
      break;

    // Title: the art drops in from -20 by 10 per step, bounces through the offsets table, then
    // rests at 20.
    case 100:
      if(stateTimer < 5)
      {
        drawTitleBanner(g, stateTimer * 10 - 20);
        break;
      }
      if(stateTimer < 15)
      {
        int offsets[] = 
            {
              0, -4, -6, -7, -5, -3, -1, 0, -1, 0, 
              0
            };
        drawTitleBanner(g, offsets[stateTimer - 5] + 20);
    System.gc();
        break;
      } else
      {
        frameDelay = 50;
    drawTitleBanner(g, 20);

      }
      break;

    case 101:
      g.drawImage(boardBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
      for (loopIdx = 0; loopIdx < menuTargets.length; loopIdx++)
      {
        if(menuTextImage != null)
          drawImageRegion(g, menuTextImage, 30, 7 + 16 * loopIdx, 78, 16, 0, loopIdx * 17);
      }

      drawImageRegion(g, iconImage, 29, 8 + 16 * menuSelection, 14, 14, 0, 0);
      break;

    case 102:
      if(textImage != null)
      {
        g.drawImage(boardBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        if(!saveAvailable)
        {
          rowCursor = 3;
          drawOutlinedText(g, "\u6ca1\u6709\u4fdd\u5b58\u7684\u6e38\u620f\uff0c", canvasWidth / 2, rowCursor + 18 + (smallFont.getHeight() + 2) * 0, outlineColor, textColor, Graphics.HCENTER | Graphics.TOP, smallFont);
          drawOutlinedText(g, " ", canvasWidth / 2, rowCursor + 18 + (smallFont.getHeight() + 2) * 1, outlineColor, textColor, Graphics.HCENTER | Graphics.TOP, smallFont);
          drawOutlinedText(g, " \u6bcf\u901a\u8fc75\u5173\u5c06\u81ea\u52a8\u4fdd\u5b58\u3002", canvasWidth / 2, rowCursor + 18 + (smallFont.getHeight() + 2 << 1), outlineColor, textColor, Graphics.HCENTER | Graphics.TOP, smallFont);
          emptySavePanel = true;
        } else
        {
          drawImageRegion(g, textImage, (canvasWidth - 68) / 2, canvasHeight / 2 - 16 - 5, 78, 16, 0, 0);
          drawImageRegion(g, textImage, (canvasWidth - 68) / 2, canvasHeight / 2 + 5, 78, 16, 0, 17);
          rowBase = canvasHeight / 2 - 16 - 5 + 2;
          if(continueMode)
            rowBase += 26;
          drawImageRegion(g, iconImage, (canvasWidth - 68) / 2 - 1, rowBase, 14, 14, 0, 0);
        }
      }

      break;

    case 104:
      drawTextPage(g, colIndex);
      break;

    // Score tables. menuChoice 0 shows the mode-1 block (records 7-13); 1 shows mode 0 with its
    // progress, stored in tenths of a percent and rounded for display, so 153 shows as 15.
    case 105:
      if(returnToGame)
        clearScreen(g);
      else
        g.drawImage(boardBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
      if(menuChoice == 0)
      {
        if(menuTextImage != null)
          drawImageRegion(g, menuTextImage, (canvasWidth - 47) / 2, 9, 49, 16, 16, 17);
        drawImageRegion(g, symbolImages[1], (canvasWidth - 54) / 2 - 14, 11, 12, 12, 13, 0);
        drawImageRegion(g, symbolImages[1], (canvasWidth + 54) / 2 + 2, 11, 12, 12, 13, 0);
      } else
      {
        if(menuTextImage != null)
          drawImageRegion(g, menuTextImage, (canvasWidth - 47) / 2, 9, 49, 16, 16, 34);
        drawImageRegion(g, symbolImages[1], (canvasWidth - 54) / 2 - 14, 11, 12, 12, 13, 0);
        drawImageRegion(g, symbolImages[1], (canvasWidth + 54) / 2 + 2, 11, 12, 12, 13, 0);
      }
      // The selection arrow blinks every other frame.
      if(++stateTimer % 2 == 0)
      {
        g.setClip(53, canvasHeight - 21 - 25 + 12, 14, 10);
        g.drawImage(iconImage, 28, canvasHeight - 21 - 25 + 7 - (menuChoice != 0 ? 53 : 64), Graphics.LEFT | Graphics.TOP);
      }
      int panelH = 55;
      if(menuChoice == 0)
        panelH = 41;
      if(digitImage != null)
        drawImageRegion(g, digitImage, 5, 38, 57, panelH, 58, 44);
      drawNumber(g, records[7 * (1 - menuChoice) + 3], 115, 39);
      drawNumber(g, records[7 * (1 - menuChoice) + 0], 115, 53);
      drawNumber(g, records[7 * (1 - menuChoice) + 1], 115, 67);
      if(1 - menuChoice == 0)
      {
        drawNumber(g, (records[7 * (1 - menuChoice) + 2] + 5) / 10, 107, 81);
        if(digitImage != null)
          drawImageRegion(g, digitImage, 113, 81, 8, 8, 90, 0);
      }
      break;

    // Pause-menu box sized for seven lines of the small font; the selected row is drawn in red
    // with a yellow outline.
    case 109:
      int menuH = 7 * (smallFont.getHeight() + 4);
      int menuW = smallFont.stringWidth(menuLabels[4]) + 17;
      int menuY = canvasHeight - menuH - 20;
      try
      {
        drawHud(g);
        drawStatus(g);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.drawRect(0, menuY, menuW, menuH + 5);
        g.setColor(0x46B7D2);
        g.fillRect(1, menuY + 1, menuW - 1, menuH + 4);
        for(loopIdx = 0; loopIdx < 6; loopIdx++)
          if(loopIdx == menuSelection)
            drawOutlinedText(g, menuLabels[loopIdx], 5, menuY + 12 + (smallFont.getHeight() + 5) * loopIdx, 0xFFFF00, 0xFF0000, Graphics.LEFT | Graphics.TOP, smallFont);
          else
            drawOutlinedText(g, menuLabels[loopIdx], 5, menuY + 12 + (smallFont.getHeight() + 5) * loopIdx, 0xFFFFFF, 0, Graphics.LEFT | Graphics.TOP, smallFont);
      }
      catch(Exception e)
      { }
      break;

    // The message box is chosen by saveState.
    case 111:
      drawHud(g);
      drawStatus(g);
      g.setClip(0, 0, canvasWidth, canvasHeight);
      if(saveState == 0) 
      {
        g.setColor(0x46B7D2);
        g.fillRect(30, canvasHeight / 2 - 10, canvasWidth - 60, 20);
        g.setColor(0);
        g.drawRect(30, canvasHeight / 2 - 10, canvasWidth - 60, 20);
        g.drawString("\u4fdd\u5b58\u4e2d", canvasWidth / 2, canvasHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
      }
      if(saveState == 1) 
      {
        g.setColor(0x46B7D2);
        g.fillRect(20, canvasHeight / 2 - 20, canvasWidth - 40, 20);
        g.setColor(0);
        g.drawRect(20, canvasHeight / 2 - 20, canvasWidth - 41, 19);
        g.drawString("\u4fdd\u5b58\u5b8c\u6bd5", canvasWidth / 2, canvasHeight / 2 - 18, Graphics.HCENTER | Graphics.TOP);
      }
      if(saveState == 2) 
      {
        g.setColor(0x46B7D2);
        g.fillRect(10, canvasHeight / 2 - 40, canvasWidth - 20, 50);
        g.setColor(0);
        g.drawRect(10, canvasHeight / 2 - 40, canvasWidth - 20, 50);
        g.setFont(smallFont);
        g.drawString("\u53ea\u6709\u5728\u76ca\u667a\u6a21\u5f0f", canvasWidth / 2, canvasHeight / 2 - 31 , Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u4e2d\u53ef\u4ee5\u4fdd\u5b58\u6e38\u620f\u3002", canvasWidth / 2, canvasHeight / 2 - 31 + 17, Graphics.HCENTER | Graphics.TOP);
      }
      break;

    case 112:
      if(returnToGame)
        clearScreen(g);
      else
        g.drawImage(boardBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
      if(textImage != null)
      {
        for(loopIdx = 0; loopIdx < 4; loopIdx++)
          drawImageRegion(g, textImage, 30, 20 + 16 * loopIdx, 78, 16, 0, loopIdx * 17);

        drawImageRegion(g, iconImage, 29, 21 + 16 * colIndex, 14, 14, 0, 0);
      }
      break;

    default:
      break;

    case 114:
      if(textImage != null)
      {
        if(returnToGame)
          clearScreen(g);
        else
          g.drawImage(boardBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        drawImageRegion(g, textImage, (canvasWidth - 54) / 2, 11, 54, 13, 0, 0);
        drawImageRegion(g, symbolImages[1], (canvasWidth - 54) / 2 - 14, 11, 12, 12, 13, 0);
        drawImageRegion(g, symbolImages[1], (canvasWidth + 54) / 2 + 2, 11, 12, 12, 13, 0);
        drawImageRegion(g, textImage, 63, 42, 19, 13, 0, 13);
        drawImageRegion(g, textImage, 64, 64, 24, 13, 20, 13);
        drawImageRegion(g, textImage, 39, 42, 12, 12, 55, 0);
        drawImageRegion(g, textImage, 39, 64, 12, 12, 55, 13);
        int cursorY = 42;
        if(muted)
          cursorY = 64;
        drawImageRegion(g, iconImage, 38, cursorY - 1, 14, 14, 0, 0);
      }
      break;

    // Shown once, when the last mode-0 level has been played.
    case 116:

      g.setClip(0, 0, canvasWidth, canvasHeight);
      g.drawImage(boardBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
      rowCursor = 3;
      drawOutlinedText(g, "\u795d\u8d3a\u60a8\u6210\u529f", canvasWidth / 2, rowCursor + 18 + (smallFont.getHeight() + 4) * 1, outlineColor, textColor, Graphics.HCENTER | Graphics.TOP, smallFont);
      drawOutlinedText(g, "\u901a\u8fc7100\u5927\u5173!", canvasWidth / 2, rowCursor + 18 + (smallFont.getHeight() + 4 << 1), outlineColor, textColor, Graphics.HCENTER | Graphics.TOP, smallFont);

      break;

  }
  if(screenId > 1)
    if(screenId != 100)
    drawSoftKeys(g);
  System.gc();
}

/**
 * Draws one help page: five lines from the topic array starting at pageIndex*5, plus arrows when
 * pages exist above or below. Topic 3 is a fixed contact page. The header image appears only on a
 * topic's first page.
 */
private void drawTextPage(Graphics g, int topic)
{
  if(returnToGame)
    clearScreen(g);
  else
    g.drawImage(boardBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
  int textColor = 0xFFFFFF;
  int outlineColor = 0;
  rowCursor = 3;
  if(topic != 3)
  {
    for(tmpKind = 0; tmpKind < lineCount; tmpKind++)
    {
      if(topic == 0)
        pageLines[tmpKind] = controlHelp[pageIndex * 5 + tmpKind];
      if(topic == 1)
        pageLines[tmpKind] = challengeHelp[pageIndex * 5 + tmpKind];
      if(topic == 2)
        pageLines[tmpKind] = bonusHelp[pageIndex * 5 + tmpKind];
    }
 
    for(loopIdx = 0; loopIdx < lineCount; loopIdx++)
    {
      // A marker line needs at least two characters: the icon is chosen by the second, and the
      // text starts at the third.
      if(pageLines[loopIdx].length() > 1 && pageLines[loopIdx].substring(0, 1).equals("&"))
      {
        if(pageLines[loopIdx].substring(1, 2).equals("@"))
          drawImageRegion(g, symbolImages[1], 5, rowCursor + 13 + (smallFont.getHeight() + 6) * loopIdx, 12, 12, 0, 0);
        else
        if(pageLines[loopIdx].substring(1, 2).equals("#"))
        {
          if(topic == 1)
            drawImageRegion(g, symbolImages[3], 5, rowCursor + 13 + (smallFont.getHeight() + 6) * loopIdx, 12, 12, 13, 0);
          else
            drawImageRegion(g, symbolImages[1], 5, rowCursor + 13 + (smallFont.getHeight() + 6) * loopIdx, 12, 12, 13, 0);
        } else
        if(pageLines[loopIdx].substring(1, 2).equals("$"))
        {
          if(topic == 1)
            drawImageRegion(g, symbolImages[3], 5, rowCursor + 13 + (smallFont.getHeight() + 6) * loopIdx, 12, 12, 0, 0);
          else
            drawImageRegion(g, symbolImages[0], 5, rowCursor + 13 + (smallFont.getHeight() + 6) * loopIdx, 12, 12, 0, 0);
        } else
        if(pageLines[loopIdx].substring(1, 2).equals("%"))
        {
          if(topic == 1)
            drawImageRegion(g, symbolImages[2], 5, rowCursor + 13 + (smallFont.getHeight() + 6) * loopIdx, 12, 12, 0, 0);
          else
            drawImageRegion(g, symbolImages[0], 5, rowCursor + 13 + (smallFont.getHeight() + 6) * loopIdx, 12, 12, 13, 0);
        } else
        if(pageLines[loopIdx].substring(1, 2).equals("^"))
        {
          if(topic == 1)
            drawImageRegion(g, symbolImages[2], 5, rowCursor + 13 + (smallFont.getHeight() + 6) * loopIdx, 12, 12, 26, 0);
          else
            drawImageRegion(g, symbolImages[0], 5, rowCursor + 13 + (smallFont.getHeight() + 6) * loopIdx, 12, 12, 26, 0);
        } else
        if(pageLines[loopIdx].substring(1, 2).equals("&"))
        {
          if(topic == 1)
            drawImageRegion(g, symbolImages[2], 5, rowCursor + 13 + (smallFont.getHeight() + 6) * loopIdx, 12, 12, 13, 0);
          else
            drawImageRegion(g, symbolImages[0], 5, rowCursor + 13 + (smallFont.getHeight() + 6) * loopIdx, 12, 12, 39, 0);
        }
        drawOutlinedText(g, pageLines[loopIdx].substring(2), 17, rowCursor + 13 + (smallFont.getHeight() + 6) * loopIdx, outlineColor, textColor, Graphics.LEFT | Graphics.TOP, smallFont);
      } else
      {
        drawOutlinedText(g, pageLines[loopIdx], 10, rowCursor + 12 + (smallFont.getHeight() + 6) * loopIdx, outlineColor, textColor, Graphics.LEFT | Graphics.TOP, smallFont);
      }
    }

    if(pageIndex != 0)
      drawImageRegion(g, iconImage, 51, rowCursor - 2, 14, 10, 25, 58);
    if(pageIndex != pageCounts[topic] - 1)
      drawImageRegion(g, iconImage, 51, rowCursor + 20 + (smallFont.getHeight() + 4) * lineCount, 14, 10, 25, 69);
  } else
  {
    drawOutlinedText(g, "\u5ba2\u670d\u7535\u8bdd\uff1a", canvasWidth / 2, 18 + (smallFont.getHeight() + 1) * 0, outlineColor, textColor, Graphics.HCENTER | Graphics.TOP, smallFont);
    drawOutlinedText(g, "000-00000000", canvasWidth / 2, 18 + (smallFont.getHeight() + 1) * 1, outlineColor, textColor, Graphics.HCENTER | Graphics.TOP, smallFont);
    drawOutlinedText(g, "\u7535\u5b50\u90ae\u4ef6\uff1a", canvasWidth / 2, 18 + (smallFont.getHeight() + 1 << 1), outlineColor, textColor, Graphics.HCENTER | Graphics.TOP, smallFont);
    drawOutlinedText(g, "support@game.example", canvasWidth / 2, 18 + (smallFont.getHeight() + 1) * 3, outlineColor, textColor, Graphics.HCENTER | Graphics.TOP, smallFont);
    drawOutlinedText(g, "\u516c\u53f8\u4e3b\u9875\uff1a", canvasWidth / 2, 18 + (smallFont.getHeight() + 1 << 2), outlineColor, textColor, Graphics.HCENTER | Graphics.TOP, smallFont);
    drawOutlinedText(g, "www.game.example", canvasWidth / 2, 18 + (smallFont.getHeight() + 1) * 5, outlineColor, textColor, Graphics.HCENTER | Graphics.TOP, smallFont);
    drawOutlinedText(g, "GameCo", canvasWidth / 2 - 50, 18 + (smallFont.getHeight() + 1) * 6, 0xFFFFFF, 0xFF0000, Graphics.LEFT | Graphics.TOP, smallFont);
    drawOutlinedText(g, "\uff08\u6e38\u620f\u516c\u53f8\uff09", canvasWidth / 2 - 10, 18 + (smallFont.getHeight() + 1) * 6, outlineColor, textColor, Graphics.LEFT | Graphics.TOP, smallFont);
  }
  if(pageIndex == 0 && screenId == 104) 
  {
    int textW = 48;
  if(textImage != null)
      drawImageRegion(g, textImage, (canvasWidth - textW )/ 2, 0, textW + 4, 16, 14, topic * 17);
  drawImageRegion(g, symbolImages[1], (canvasWidth - textW + 6) / 2 - 14, 2, 12, 12, 13, 0);
    drawImageRegion(g, symbolImages[1], (canvasWidth + textW + 6) / 2 + 2, 2, 12, 12, 13, 0);
  }
}

/**
 * Title frame: bars top and bottom with titleBarImage scrolled 4 pixels per tick, wrapping every
 * bannerW pixels (image width + 1). Each bar is drawn in two pieces to cover the seam; with
 * bannerW 101 at tick 30, shift is 19. The prompt blinks off every fourth tick.
 */
private void drawTitleBanner(Graphics g, int offset)
{
  clearScreen(g);
  if(titleBarImage != null)
  {
    if(titleImage != null)
    {
      g.drawImage(boardBuffer, 0, 13, Graphics.LEFT | Graphics.TOP);
      g.drawImage(titleImage, canvasWidth / 2, 13 + offset, Graphics.HCENTER | Graphics.TOP);
    }
    if(copyrightImage != null)
      g.drawImage(copyrightImage, canvasWidth / 2, canvasHeight - 30, Graphics.HCENTER | Graphics.TOP);
      g.setColor(0xFF6DAB);
    g.fillRect(0, 0, canvasWidth, 14);
    g.fillRect(0, canvasHeight - 14, canvasWidth, 14);
    int bannerW = titleBarImage.getWidth() + 1;
    int shift = (4 * stateTimer) % bannerW;
    drawImageRegion(g, titleBarImage, 0, 1, canvasWidth, 12, shift, 0);
    drawImageRegion(g, titleBarImage, bannerW - shift, 1, shift, 12, 0, 0);
    drawImageRegion(g, titleBarImage, shift, canvasHeight - 13, canvasWidth - shift, 12, 0, 0);
    drawImageRegion(g, titleBarImage, 0, canvasHeight - 13, shift, 12, bannerW - shift, 0);
    if(stateTimer % 4 != 0)
      drawOutlinedText(g, "\u6309  \u4efb  \u610f  \u952e", canvasWidth / 2, 35 + (smallFont.getHeight() + 2) * 3, 0, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP, smallFont);
  }
}

/**
 * Draws the text eight times at the surrounding one-pixel offsets in the outline colour, then once
 * in the text colour, and restores the small font.
 */
private void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor, int flags, Font font)
{
  g.setClip(0, 0, canvasWidth, canvasHeight);
  g.setFont(font);
  g.setColor(outlineColor);
  g.drawString(text, x - 1, y - 1, flags);
  g.drawString(text, x, y - 1, flags);
  g.drawString(text, x + 1, y - 1, flags);
  g.drawString(text, x - 1, y + 1, flags);
  g.drawString(text, x, y + 1, flags);
  g.drawString(text, x + 1, y + 1, flags);
  g.drawString(text, x - 1, y, flags);
  g.drawString(text, x + 1, y, flags);
  g.setColor(textColor);
  g.drawString(text, x, y, flags);
  g.setFont(smallFont);
}

/**
 * Draws the value right to left, one digit every 6 pixels, each cut from a vertical strip of
 * 9-pixel digits in digitImage; a value of 0 still draws one digit. For 870, 0 is drawn first
 * nearest x, then 7 and 8 further left.
 */
private void drawNumber(Graphics g, int value, int x, int y)
{
   int digitH = 9;
    do
    {
      x -= 6;
      g.setClip(x + 4, y, 7 + 4, 9);
      if(digitImage != null)
        g.drawImage(digitImage, (x - 116) + 4, y - (value % 10) * digitH, Graphics.LEFT | Graphics.TOP);
    }
    while((value /= 10) != 0);
}

/**
 * Same scheme with 5-pixel steps and a 4x5 digit strip taken from iconImage.
 */
private void drawSmallNumber(Graphics g, int value, int x, int y)
{
  do
  {
    x -= 5;
    g.setClip(x, y, 4, 5);
    g.drawImage(iconImage, x - 39, y - (value % 10) * 5, Graphics.LEFT | Graphics.TOP);
  }
  while((value /= 10) != 0);
}

/**
 * Large digits sit in a 5-by-2 grid in digitImage: column value%5 at 18-pixel spacing, with the
 * second row (22 pixels down) for 5-9. Each digit is 17 wide, so 7 comes from (36, 22).
 */
private void drawLargeNumber(Graphics g, int value, int x, int y)
{
  do
  {
    x -= 17;
    g.setClip(x, y, 17, 21);
    if(digitImage != null)
      g.drawImage(digitImage, x - (value % 5 * 18), y - (value % 10 < 5 ? 0 : 22), Graphics.LEFT | Graphics.TOP);
  }
  while((value /= 10) != 0);
}


/**
 * Reads the RMS store data, or creates it. A new store gets four records, numbered 1-4 by RMS: the
 * save line, the settings line, 56 zero bytes for the 14 ints, and the progress bitmap; the fields
 * get first-run defaults. An existing store is parsed back: record 1 is tab-separated round,
 * variant, score and lives; record 2 the mute flag and four unlock flags; record 3 big-endian
 * ints; record 4 the bitmap. Returns false only when the store cannot be opened or created.
 */
private boolean loadRecords()
{

    boolean storeExisted = false;
    String saveData = "";
    RecordStore store = null;

    byte[] value = new byte[56];

    try 
    {
        store = RecordStore.openRecordStore("data", false);
        storeExisted = true;
    } 
    catch (RecordStoreNotFoundException e) 
    {
        try 
        {
            store = RecordStore.openRecordStore("data", true);

            for(loopIdx = 0; loopIdx < 14; loopIdx++)
                writeIntAt(loopIdx << 2, value, 0);
        String st1 = "000\t0\t00000000\t0\t";
        byte[] settings = st1.getBytes();
        store.addRecord(settings, 0, settings.length);
        String st2 = "0\t1\t1\t1\t0\t";
        byte[] settings2 = st2.getBytes();
        store.addRecord(settings2, 0, settings2.length);
        store.addRecord(value, 0, value.length);
        store.addRecord(progressBits, 0, progressBits.length);
        }
        catch(RecordStoreException e1) {
        return false;
        }
    }
    catch (RecordStoreException e) {
        return false;
    }
    if(storeExisted)
    {
      int ofs = 0;
      try
      {
        saveData = new String(store.getRecord(1));
      } catch(Exception e) { }
      ofs = saveData.indexOf("\t", ofs);
      // Each field ends at a tab, and parsing resumes after the previous tab.
      roundCount = Integer.parseInt(saveData.substring(0, ofs));
      int start = ofs + 1;
      ofs = saveData.indexOf("\t", start);
      variant = Integer.parseInt(saveData.substring(start, ofs));
      start = ofs + 1;
      ofs = saveData.indexOf("\t", start);
      score = Integer.parseInt(saveData.substring(start, ofs));
      start = ofs + 1;
      ofs = saveData.indexOf("\t", start);
      lives = Integer.parseInt(saveData.substring(start, ofs));
      ofs = 0;
      try
      {
        saveData = new String(store.getRecord(2));
      } catch(Exception e) { }

      ofs = saveData.indexOf("\t", ofs);
      muted = !saveData.substring(0, ofs).equals("0");

      for(loopIdx = 0; loopIdx < 4; loopIdx++)
      {
        start = ofs + 1;
        ofs = saveData.indexOf("\t", start);
        unlocked[loopIdx] = !saveData.substring(start, ofs).equals("0");
      }

      try
      {
        value = store.getRecord(3);
      } catch(Exception e) { }
      for(loopIdx = 0; loopIdx < 14; loopIdx++)
        records[loopIdx] = readIntAt(loopIdx << 2, value);

      try
      {
        // The bitmap is replaced by the stored record, so its length is whatever was saved.
        progressBits = store.getRecord(4);
      } catch(Exception e) { }
    } else {
      roundCount = 0;
      variant = 0;
      score = 0;
      lives = 0;
      muted = false;
      for(loopIdx = 0; loopIdx < 3; loopIdx++)
        unlocked[loopIdx] = true;

      unlocked[3] = false;
      for(loopIdx = 0; loopIdx < 14; loopIdx++)
        records[loopIdx] = 0;

      try
      {
        progressBits = store.getRecord(4);
      } catch(Exception e1) { }
    }
    try
    {
      store.closeRecordStore();
    } catch(Exception e) { }
    saveData = null;
    System.gc();
    value = null;
    System.gc();
    return true;
}

/**
 * Folds this session's best score, best chain and furthest round into the current mode's block of
 * records, then writes records 3 and 4; failures are ignored.
 */
private void saveRecords()
{
  if(records[gameMode * 7 + 0] < bestScore)
    records[gameMode * 7 + 0] = bestScore;
  if(records[gameMode * 7 + 1] < bestCombo)
    records[gameMode * 7 + 1] = bestCombo;
  if(records[gameMode * 7 + 2] < roundCount)
    records[gameMode * 7 + 2] = roundCount;
  try
  {
    RecordStore store = RecordStore.openRecordStore("data", false);
    byte[] value = new byte[56];
    for(loopIdx = 0; loopIdx < 14; loopIdx++)
      writeIntAt(loopIdx << 2, value, records[loopIdx]);

    store.setRecord(3, value, 0, value.length);
    store.setRecord(4, progressBits, 0, progressBits.length);
    store.closeRecordStore();
  } catch(Exception e) { }
  System.gc();
}

/**
 * Parses record 1 directly into roundCount, variant, score and lives, and reports a save only when
 * the round is above 0. A fresh store, with round 000, has none.
 */
private boolean hasSavedGame()
{
  boolean hasSave = false;
  try
  {
    RecordStore store = RecordStore.openRecordStore("data", false);
    String saveData = new String(store.getRecord(1));
    int ofs = 0;
    ofs = saveData.indexOf("\t", ofs);
    roundCount = Integer.parseInt(saveData.substring(0, ofs));
    int start = ofs + 1;
    ofs = saveData.indexOf("\t", start);
    variant = Integer.parseInt(saveData.substring(start, ofs));
    start = ofs + 1;
    ofs = saveData.indexOf("\t", start);
    score = Integer.parseInt(saveData.substring(start, ofs));
    start = ofs + 1;
    ofs = saveData.indexOf("\t", start);
    lives = Integer.parseInt(saveData.substring(start, ofs));
    if(roundCount > 0) 
      hasSave = true;
    store.closeRecordStore();
  } catch(Exception e) { }
  System.gc();
  return hasSave;
}

// Stores the current round (zero-padded to three digits), variant and lives in record 1.
private void writeProgress()
{
  // The round is left-padded to three digits (7 becomes 007, 42 becomes 042). The score field is a
  // fixed run of eight zeros, and the line ends with a tab, like the one loadRecords creates.
  int round = roundCount;
  String prefix = "";
  String scoreField = "00000000";
  if(round / 100 == 0)
    prefix = new StringBuffer().append(prefix).append("0").toString();
  if(round / 10 == 0)
    prefix = new StringBuffer().append(prefix).append("0").toString();
  String roundText = new StringBuffer().append(prefix).append(roundCount).toString();
  byte[] data = new StringBuffer().append(roundText).append("\t").append(variant).append("\t").append(scoreField).append("\t")
      .append(lives).append("\t").toString().getBytes();
  try
  {
    RecordStore store = RecordStore.openRecordStore("data", false);
    store.setRecord(1, data, 0, data.length);
    store.closeRecordStore();
  } catch(Exception e) { }
  System.gc();
  System.gc();
}

/**
 * Writes record 2 as the mute flag and four unlock flags, each 1 or 0 followed by a tab, the
 * format loadRecords reads.
 */
private void saveSettings()
{
  String str;

  str = new StringBuffer().append("").append(muted ? 1 : 0).append("\t").toString();
  for(loopIdx = 0; loopIdx < 4; loopIdx++)
    str = new StringBuffer().append(str).append(unlocked[loopIdx] ? 1 : 0).append("\t").toString();

  byte[] settings = str.getBytes();
  try
  {
    RecordStore store = RecordStore.openRecordStore("data", false);
    store.setRecord(2, settings, 0, settings.length);
    store.closeRecordStore();
  } catch(Exception e) { }
  System.gc();
}

/**
 * Big-endian int from the four bytes at offset. writeIntAt is its inverse: 300 is stored as 0, 0,
 * 1, 44.
 */
private int readIntAt(int offset, byte[] value)
{
  return (value[0 + offset] & 0xff) << 24 | (value[1 + offset] & 0xff) << 16 | (value[2 + offset] & 0xff) << 8 | value[3 + offset] & 0xff;
}

private void writeIntAt(int offset, byte[] value, int number)
{
  value[0 + offset] = (byte)((number >> 24) & 0xff);
  value[1 + offset] = (byte)((number >> 16) & 0xff);
  value[2 + offset] = (byte)((number >> 8) & 0xff);
  value[3 + offset] = (byte)((number >> 0) & 0xff);
}


/**
 * Copies the w-by-h region at (srcX, srcY) of a sprite sheet to (x, y) by clipping to the
 * destination and offsetting the whole image. The clip stays set, so callers that draw elsewhere
 * reset it.
 */
private void drawImageRegion(Graphics g, Image image, int x, int y, int w, int h, int srcX, int srcY)
{
  g.setClip(x, y, w, h);
  g.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
}

/**
 * Milliseconds since resetTimer last ran.
 */
protected long elapsedMillis()
{
  return System.currentTimeMillis() - startMillis;
}

// 重置定时器
protected void resetTimer()
{
  startMillis = System.currentTimeMillis();
}

}
