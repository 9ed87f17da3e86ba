/*
 * Runs the in-game part of a vertical scrolling shooter as one static class. onStateChange
 * prepares each game state when GameCanvas enters it, update advances one frame of logic, and
 * render paints the frame for the current state. In update the player moves from keys or a touch
 * drag, each live enemy steps its per-type state machine, and wave rows spawn as the scroll offset
 * passes their triggers; explosions, popups, pickups, player bullets and enemy shots then move,
 * and checkHits resolves collisions last. All objects live in fixed-size arrays paired with alive
 * flags and are reused in place, with positions in 1/256 px on a 240 by 320 field. Some counters,
 * such as the screen shake, the stage title and the dialog ticks, advance inside render, so they
 * move once per painted frame.
 */
import javax.microedition.lcdui.Graphics;

public final class ShooterGame
{
	// Runtime state and mode selection

	static final int MODE_NONE = 0;
	/**
	 * Overlay modes held in mode. MODE_NONE lets the game run; the other two show an OptionMenu in
	 * place of the play field.
	 */
	static final int MODE_PAUSE = 1;
	static final int MODE_QUIT = 2;

	/**
	 * Read by update and render on every frame; a nonzero value stops the simulation and switches
	 * painting to the menu screen. Only update assigns it, copying it from pendingMode.
	 */
	static int mode;
	/**
	 * Stage index 0 to 2. It picks the wave script, backdrop tiles, sound banks, music track and
	 * dialog script, and it is raised each time STATE_INTRO is entered from anywhere but character
	 * select.
	 */
	static byte level;
	/**
	 * Holds a requested mode until the start of the next update. The menu for it is built there,
	 * not at the moment of the request.
	 */
	private static int pendingMode;
	private static boolean modePending;

	/**
	 * Only records the request, so it can be called from inside the menu handling itself; a second
	 * call in the same frame overwrites the first.
	 */
	static void requestMode(int newMode)
	{
		pendingMode = newMode;
		modePending = true;
	}
	
	// UI layout constants
	private static int hudHeight = Renderer.spriteInfo[164][4];
	/**
	 * Top of the panel on the pause screen: 26 px down to the portrait strip, the strip's height,
	 * then a 20 px gap.
	 */
	private static int playTop = 26 + hudHeight + 20;
	/**
	 * The panel leaves 40 + 20 px below it. For a strip height of 60, playTop is 106 and
	 * playHeight is 154.
	 */
	private static int playHeight = 320 - playTop - 40 - 20;
	/**
	 * Vertical middle of that panel, passed to OptionMenu.setup as the menu's y for both the pause
	 * and quit menus.
	 */
	private static short playCenter = (short)(playTop + (playHeight >> 1));
	/**
	 * Top of the lower translucent band on the level-end dialog screen, which puts its bottom at y
	 * 267.
	 */
	private static int hudBottomY = 267 - hudHeight;
	/**
	 * The boss warning bands are 26 px tall. Adding half the strip height and subtracting 13
	 * centres the upper band on the dialog band that starts at y 53; titleBottom does the same for
	 * the lower band.
	 */
	private static int titleTop = 53 + (hudHeight >> 1) - 13;
	private static int titleBottom = hudBottomY + (hudHeight >> 1) - 13;

	// Pause and quit menu rows
	private static byte[][] pauseRows = {{20}, {11, 12, 13, 14}, {15, 16}, {19}};
	/**
	 * Quit confirmation: row 0 returns to the pause menu and row 1 goes to the title screen.
	 */
	private static byte[][] quitRows = {{8}, {7}};
	/**
	 * Rebuilt each time the pause menu opens. It is sized for all four rows, but setup is given
	 * only the count actually filled.
	 */
	private static byte[][] activeRows;
	
	/**
	 * Distance scrolled in the stage, in 1/256 px. It grows by scrollStep per frame in STATE_LEVEL
	 * and STATE_BOSS and is compared directly with wave trigger values and the stage length.
	 */
	private static int scrollOffset;

	// Level constants and tile layout
	private static int tileSize = Renderer.spriteInfo[85][4];
	// Scroll speed scaled to the tile height.
	private static int scrollStep = (170 * tileSize) / 192;
	/**
	 * Per stage, the repeating tile and the tile drawn for rows lying past levelLength, at the far
	 * end of the stage.
	 */
	private static int[][] backdropTiles = new int[][]{{85, 86}, {87, 88}, {87, 88}};
	/**
	 * Every stage is eight tiles long in pixels, 1536 px for tileSize 192.
	 */
	private static int[] levelLength = new int[]{tileSize << 3, tileSize << 3, tileSize << 3};

	// Player constants and sprite frames
	private static int[] playerFrames = new int[]{28, 47, 66};
	/**
	 * Row 0 is the keypad speed per character in 1/256 px per frame; 1280 is 5 px. Row 1 is the
	 * fastest a drag can move the ship, and its first entry also sets how close a press must land
	 * to the ship to count as grabbing it.
	 */
	private static int[][] moveSpeeds = new int[][]
	{
		{1280, 1536, 1024},
		{2560, 3072, 2048}
	};

	// Core level and player state
	private static int playerPhase;
	/**
	 * 8.8 fixed point. Adding ANIM_STEP once per frame makes animTimer >> 8 rise by about 2 every
	 * 3 frames. checkHits resets it to 0 on a hit, so it also times the death sequence.
	 */
	private static int animTimer;
	/**
	 * Shot power level 0 to 4. It selects the rapid-fire pattern and the damage, reach and drawn
	 * size of shots. Power pickups raise it, death resets it to 0 and key 9 cycles it.
	 */
	private static int shotType;
	/**
	 * Weapon 0 to 2, first taken from the chosen character. It indexes palettes, bulletDamage and
	 * bulletReach, and key 5 cycles it.
	 */
	private static int weapon;
	/**
	 * Ship movement per frame in 1/256 px. It is rebuilt every frame from keys or the drag and
	 * halved while charging.
	 */
	private static int velocityX;
	private static int velocityY;
	
	/**
	 * Ship centre in 1/256 px. While input is enabled, update clamps it to 8..232 px across and
	 * 16..304 px down.
	 */
	private static int playerX;
	private static int playerY;
	/**
	 * True from the end of the fly-in until the ship is hit. While it is false, spawnShot creates
	 * nothing and checkHits skips the ship test, so the ship cannot be hit during fly-in or while
	 * exploding.
	 */
	private static boolean landingReady;
	/**
	 * Gates all player input, movement and clamping in update. It is cleared on death and in
	 * STATE_RESULTS.
	 */
	private static boolean touchEnabled;
	/**
	 * Gates both the player's firing and every enemy shot, since spawnShot returns early when it
	 * is false. Entering STATE_BOSS turns it off and entering STATE_BOSS_INTRO turns it back on.
	 */
	private static boolean fireEnabled;
	
	/**
	 * True from a pointer press until release. While it is set, keypad movement is skipped and the
	 * ship follows the pointer.
	 */
	private static boolean dragging;
	/**
	 * Set when the press landed on the ship. Until release it acts like holding the fire key, so
	 * it starts the charged shot.
	 */
	private static boolean dragHit;
	/**
	 * Reference point of the drag in 1/256 px. It moves by the ship's velocity each frame, so the
	 * ship keeps the offset to the pointer that it had at the press.
	 */
	private static int touchTargetX;
	private static int touchTargetY;
	/**
	 * Latest pointer position in 1/256 px, written while the drag continues.
	 */
	private static int touchX;
	private static int touchY;

	// Progress, scoring, and overlays
	private static int score;
	private static int lives;
	/**
	 * Multiplier in hundredths: 100 is x1.00 and 500, the cap in checkHits, is x5.00. Each
	 * rapid-shot hit adds 1, and kill points are scaled by it.
	 */
	private static int scoreMultiplier;
	/**
	 * Frames since the last hit. Once it passes 60, the multiplier loses 1 per frame back toward
	 * 100.
	 */
	private static int comboTimer;
	/**
	 * Death burst dots, each given as an x step, a y step per animation unit, and a divisor that
	 * shrinks the dot, as used by drawPlayer.
	 */
	private static int[][] burstOffsets = new int[][]
	{
		{-4, -4, 2},
		{-8,  0, 2},
		{-10, 2, 2},
		{ 4,  4, 3},
		{ 8, -2, 2},
		{ 1,  4, 2},
		{-1,  4, 3},
		{ 2, -6, 3}
	};
	/**
	 * Stage title animation state, advanced in render. introTimer counts painted frames,
	 * introOffset moves the two lines apart, and introStep and introSteps are set up on the first
	 * frame.
	 */
	private static boolean introRunning;
	private static int introTimer;
	private static int introOffset;
	private static int introStep;
	private static int introSteps;
	/**
	 * Slide offsets in px for the bonus rows on the results screen. Each starts at 240, off
	 * screen, and shrinks to 0; the screen draws rows from entries 0 to 2.
	 */
	private static int[] bonusValues = new int[5];
	// Bonus display animation limits.
	private static int bonusCap = Renderer.lineHeights[0];
	
	// Enemy and wave data
	private static int[][] enemies = new int[25][12];
	/**
	 * Companion arrays for enemies, whose slot fields are 0 type, 1 x, 2 y, 3 vx, 4 vy (motion in
	 * 1/256 px), 5 current behaviour state, 6 state to switch to, 7 ticks in the current state, 8
	 * hit points, 9 sprite frame, 10 hit-flash flag and 11 transform passed to drawFrame.
	 * enemyAngle is an aim in degrees, stored by types that aim once and then fire several shots
	 * along it.
	 */
	private static double[] enemyAngle = new double[25];
	/**
	 * True for types whose enemyTypes column 8 is 1; drawEnemies gives these a shadow.
	 */
	private static boolean[] enemyGround = new boolean[25];
	private static boolean[] enemyAlive = new boolean[25];
	/**
	 * Set true by every spawn. Both hit tests and target selection skip slots where it is false.
	 */
	private static boolean[] enemyTargetable = new boolean[25];
	/**
	 * Rebuilt each frame from the live targetable enemies, with -1 when there are none.
	 * closestEnemy is chosen by horizontal distance to the ship, topEnemy by largest y and
	 * frontEnemy by Manhattan distance; frontEnemy aims the weapon 0 charged beam.
	 */
	private static int closestEnemy;
	private static int topEnemy;
	private static int frontEnemy;
	/**
	 * Slot of the boss, set by onStateChange. The boss HP bar reads its hit points.
	 */
	private static int targetEnemy;
	/**
	 * Half a sprite dimension. It serves as the hit half-size of ordinary enemies and as the
	 * muzzle y offset for every type.
	 */
	private static int spriteHalf = Renderer.spriteInfo[100][3] >> 1;
	private static int bossHalf = Renderer.spriteInfo[102][4] >> 1;
	/**
	 * Columns: 0 and 1 hit half-width and half-height in 1/256 px, 2 and 3 muzzle offset from the
	 * centre in px, 4 starting hit points, 5 kill points, 6 first sprite frame, 7 explosionSpec
	 * row used on death, 8 slot order and shadow flag (1 fills slots from the top and draws a
	 * shadow).
	 */
	private static int[][] enemyTypes = new int[][]
	{
		{spriteHalf << 8, spriteHalf << 8, 0, (1 * spriteHalf), 40, 100, 100, 0, 1},
		{spriteHalf << 8, spriteHalf << 8, 0, (1 * spriteHalf), 80, 200, 101, 0, 1},
		{spriteHalf << 8, spriteHalf << 8, 0, (1 * spriteHalf), 20, 100, 109, 1, 1},
		{bossHalf << 8, bossHalf << 8, 0, (1 * spriteHalf), 240, 200, 102, 4, 1},
		{spriteHalf << 8, spriteHalf << 8, 0, (1 * spriteHalf), 80, 200, 105, 1, 1},
		{spriteHalf << 8, spriteHalf << 8, 0, (1 * spriteHalf), 4800, 200, 118, 2, 1},
		{spriteHalf << 8, spriteHalf << 8, 0, (1 * spriteHalf), 80, 100, 130, 0, 0},
		{spriteHalf << 8, spriteHalf << 8, 0, (1 * spriteHalf), 120, 200, 131, 0, 0},
		{bossHalf << 8, bossHalf << 8, 0, (1 * spriteHalf), 240, 200, 132, 4, 1},
		{spriteHalf << 8, spriteHalf << 8, 0, (1 * spriteHalf), 40, 200, 135, 1, 1},
		{spriteHalf << 8, spriteHalf << 8, 0, (1 * spriteHalf), 40, 200, 137, 1, 1},
		{spriteHalf << 8, spriteHalf << 8, 0, (1 * spriteHalf), 6000, 200, 147, 2, 1}
	};
	/**
	 * Index of the next wave row to spawn. The loop in update advances it and STATE_LEVEL entry
	 * resets it.
	 */
	private static int nextWaveIndex;
	/**
	 * Per stage, rows sorted by trigger: 0 the scrollOffset at which to spawn, 1 x, 2 y, 3 vx, 4
	 * vy (1/256 px), 5 enemy type, 6 transform. The last row is the boss, which onStateChange
	 * spawns; the trigger loop does not. For example, with tileSize 192 the first row triggers at
	 * 100 px of scroll and places a type 0 enemy at x 30 px, 15 px above the screen, falling about
	 * 5.3 px per frame.
	 */
	private static int[][][] waveScripts = new int[][][]
	{
		// level 0
		{
			{(100 * tileSize / 192) << 8,		7680, -3840, 0, 1364, 0, 0},
			{(100 * tileSize / 192) << 8,		15360, -7680, 0, 1364, 0, 0},
			{(100 * tileSize / 192) << 8,		23040, -3840, 0, 1364, 0, 0},
			{(200 * tileSize / 192) << 8,		30720, -3840, 0, 1364, 4, 0},
			{(300 * tileSize / 192) << 8,		15360, -6656, 0, 2046, 0, 0},
			{(300 * tileSize / 192) << 8,		7680, -13312, 0, 2046, 0, 0},
			{(300 * tileSize / 192) << 8,		46080, -6656, 0, 2046, 0, 0},
			{(300 * tileSize / 192) << 8,		53760, -13312, 0, 2046, 0, 0},
			{(400 * tileSize / 192) << 8,		30720, -6656, 0, 1364, 1, 0},
			{(480 * tileSize / 192) << 8,		46080, -10240, 0, 341, 3, 0},
			{(510 * tileSize / 192) << 8,		15360, -10240, 0, 341, 3, 0},
			{(600 * tileSize / 192) << 8,	15360, -6656, 0, 2046, 0, 0},
			{(600 * tileSize / 192) << 8,	7680, -13312, 0, 2046, 0, 0},
			{(600 * tileSize / 192) << 8,	15360, -19968, 0, 2046, 0, 0},
			{(600 * tileSize / 192) << 8,	46080, -6656, 0, 2046, 0, 0},
			{(600 * tileSize / 192) << 8,	53760, -13312, 0, 2046, 0, 0},
			{(600 * tileSize / 192) << 8,	46080, -19968, 0, 2046, 0, 0},
			{(700 * tileSize / 192) << 8,	-15360, 20480, 2046, -682, 2, 0},
			{(700 * tileSize / 192) << 8,	-7680, 15360, 2046, -682, 2, 0},
			{(700 * tileSize / 192) << 8,	-15360, 10240, 2046, -682, 2, 0},
			{(710 * tileSize / 192) << 8,	-15360, 20480, 2046, -682, 2, 0},
			{(710 * tileSize / 192) << 8,	-7680, 15360, 2046, -682, 2, 0},
			{(710 * tileSize / 192) << 8,	-15360, 10240, 2046, -682, 2, 0},
			{(720 * tileSize / 192) << 8,	-15360, 20480, 2046, -682, 2, 0},
			{(720 * tileSize / 192) << 8,	-7680, 15360, 2046, -682, 2, 0},
			{(720 * tileSize / 192) << 8,	-15360, 10240, 2046, -682, 2, 0},
			{(730 * tileSize / 192) << 8,	-15360, 20480, 2046, -682, 2, 0},
			{(730 * tileSize / 192) << 8,	-7680, 15360, 2046, -682, 2, 0},
			{(730 * tileSize / 192) << 8,	-15360, 10240, 2046, -682, 2, 0},
			{(740 * tileSize / 192) << 8,	-15360, 20480, 2046, -682, 2, 0},
			{(740 * tileSize / 192) << 8,	-7680, 15360, 2046, -682, 2, 0},
			{(740 * tileSize / 192) << 8,	-15360, 10240, 2046, -682, 2, 0},
			{(760 * tileSize / 192) << 8,	76800, 20480, -2046, -682, 2, 2},
			{(760 * tileSize / 192) << 8,	69120, 15360, -2046, -682, 2, 2},
			{(760 * tileSize / 192) << 8,	76800, 10240, -2046, -682, 2, 2},
			{(770 * tileSize / 192) << 8,	76800, 20480, -2046, -682, 2, 2},
			{(770 * tileSize / 192) << 8,	69120, 15360, -2046, -682, 2, 2},
			{(770 * tileSize / 192) << 8,	76800, 10240, -2046, -682, 2, 2},
			{(780 * tileSize / 192) << 8,	76800, 20480, -2046, -682, 2, 2},
			{(780 * tileSize / 192) << 8,	69120, 15360, -2046, -682, 2, 2},
			{(780 * tileSize / 192) << 8,	76800, 10240, -2046, -682, 2, 2},
			{(790 * tileSize / 192) << 8,	76800, 20480, -2046, -682, 2, 2},
			{(790 * tileSize / 192) << 8,	69120, 15360, -2046, -682, 2, 2},
			{(790 * tileSize / 192) << 8,	76800, 10240, -2046, -682, 2, 2},
			{(800 * tileSize / 192) << 8,	76800, 20480, -2046, -682, 2, 2},
			{(800 * tileSize / 192) << 8,	69120, 15360, -2046, -682, 2, 2},
			{(800 * tileSize / 192) << 8,	76800, 10240, -2046, -682, 2, 2},
			{(820 * tileSize / 192) << 8,	-15360, 20480, 2046, -682, 2, 0},
			{(820 * tileSize / 192) << 8,	-7680, 15360, 2046, -682, 2, 0},
			{(820 * tileSize / 192) << 8,	-15360, 10240, 2046, -682, 2, 0},
			{(830 * tileSize / 192) << 8,	-15360, 20480, 2046, -682, 2, 0},
			{(830 * tileSize / 192) << 8,	-7680, 15360, 2046, -682, 2, 0},
			{(830 * tileSize / 192) << 8,	-15360, 10240, 2046, -682, 2, 0},
			{(840 * tileSize / 192) << 8,	-15360, 20480, 2046, -682, 2, 0},
			{(840 * tileSize / 192) << 8,	-7680, 15360, 2046, -682, 2, 0},
			{(840 * tileSize / 192) << 8,	-15360, 10240, 2046, -682, 2, 0},
			{(850 * tileSize / 192) << 8,	-15360, 20480, 2046, -682, 2, 0},
			{(850 * tileSize / 192) << 8,	-7680, 15360, 2046, -682, 2, 0},
			{(850 * tileSize / 192) << 8,	-15360, 10240, 2046, -682, 2, 0},
			{(860 * tileSize / 192) << 8,	-15360, 20480, 2046, -682, 2, 0},
			{(860 * tileSize / 192) << 8,	-7680, 15360, 2046, -682, 2, 0},
			{(860 * tileSize / 192) << 8,	-15360, 10240, 2046, -682, 2, 0},
			{(900 * tileSize / 192) << 8,		15360, -6656, 0, 2046, 4, 0},
			{(900 * tileSize / 192) << 8,		7680, -13312, 0, 2046, 4, 0},
			{(900 * tileSize / 192) << 8,		46080, -6656, 0, 2046, 4, 0},
			{(900 * tileSize / 192) << 8,		53760, -13312, 0, 2046, 4, 0},
			{(1080 * tileSize / 192) << 8,		46080, -10240, 0, 341, 3, 0},
			{(1100 * tileSize / 192) << 8,		30720, -10240, 0, 341, 3, 0},
			{(1120 * tileSize / 192) << 8,		15360, -10240, 0, 341, 3, 0},
			{(1300 * tileSize / 192) << 8,	30720, -10240, 0, scrollStep, 5, 0}
		},
		// level 1
		{
			{(100 * tileSize / 192) << 8,		23040, -3840, 0, 341, 6, 0},
			{(100 * tileSize / 192) << 8,		30720, -7680, 0, 341, 6, 0},
			{(100 * tileSize / 192) << 8,		38400, -3840, 0, 341, 6, 0},
			{(200 * tileSize / 192) << 8,		15360, -10240, 0, 341, 6, 0},
			{(200 * tileSize / 192) << 8,		15360, -20480, 0, 341, 6, 0},
			{(200 * tileSize / 192) << 8,		15360, -30720, 0, 341, 6, 0},
			{(300 * tileSize / 192) << 8,		46080, -10240, 0, 341, 6, 0},
			{(300 * tileSize / 192) << 8,		46080, -20480, 0, 341, 6, 0},
			{(300 * tileSize / 192) << 8,		46080, -30720, 0, 341, 6, 0},
			{(400 * tileSize / 192) << 8,		15360, -10240, 0, 341, 6, 0},
			{(400 * tileSize / 192) << 8,		15360, -20480, 0, 341, 6, 0},
			{(400 * tileSize / 192) << 8,		15360, -30720, 0, 341, 6, 0},
			{(400 * tileSize / 192) << 8,		46080, -10240, 0, 341, 6, 0},
			{(400 * tileSize / 192) << 8,		46080, -20480, 0, 341, 6, 0},
			{(400 * tileSize / 192) << 8,		46080, -30720, 0, 341, 6, 0},
			{(400 * tileSize / 192) << 8,		30720, -30720, 0, 341, 7, 0},
			{(480 * tileSize / 192) << 8,		30720, -10240, 0, 341, 8, 0},
			{(600 * tileSize / 192) << 8,		15360, -10240, 0, 341, 6, 0},
			{(600 * tileSize / 192) << 8,		23040, -20480, 0, 341, 6, 0},
			{(600 * tileSize / 192) << 8,		15360, -30720, 0, 341, 6, 0},
			{(600 * tileSize / 192) << 8,		46080, -10240, 0, 341, 6, 0},
			{(600 * tileSize / 192) << 8,		38400, -20480, 0, 341, 6, 0},
			{(600 * tileSize / 192) << 8,		46080, -30720, 0, 341, 6, 0},
			{(700 * tileSize / 192) << 8,	15360, 81920, -341, -682, 10, 0},
			{(710 * tileSize / 192) << 8,	15360, 81920, -341, -682, 10, 0},
			{(720 * tileSize / 192) << 8,	15360, 81920, -341, -682, 10, 0},
			{(730 * tileSize / 192) << 8,	15360, 81920, -341, -682, 10, 0},
			{(750 * tileSize / 192) << 8,	46080, 81920, 341, -682, 10, 2},
			{(760 * tileSize / 192) << 8,	46080, 81920, 341, -682, 10, 2},
			{(770 * tileSize / 192) << 8,	46080, 81920, 341, -682, 10, 2},
			{(780 * tileSize / 192) << 8,	46080, 81920, 341, -682, 10, 2},
			{(820 * tileSize / 192) << 8,	15360, -6656, 0, 2046, 9, 0},
			{(820 * tileSize / 192) << 8,	46080, -6656, 0, 2046, 9, 0},
			{(820 * tileSize / 192) << 8,	30720, 81920, -682, -682, 10, 0},
			{(830 * tileSize / 192) << 8,	30720, 81920, 682, -682, 10, 2},
			{(840 * tileSize / 192) << 8,	30720, 81920, -682, -682, 10, 0},
			{(850 * tileSize / 192) << 8,	30720, 81920, 682, -682, 10, 2},
			{(860 * tileSize / 192) << 8,	30720, 81920, -682, -682, 10, 0},
			{(870 * tileSize / 192) << 8,	30720, 81920, 682, -682, 10, 2},
			{(900 * tileSize / 192) << 8,	15360, -6656, 0, 341, 6, 0},
			{(900 * tileSize / 192) << 8,	7680, -13312, 0, 341, 6, 0},
			{(900 * tileSize / 192) << 8,	46080, -6656, 0, 341, 6, 0},
			{(900 * tileSize / 192) << 8,	53760, -13312, 0, 341, 6, 0},
			{(1080 * tileSize / 192) << 8,	46080, -10240, 0, 341, 8, 0},
			{(1100 * tileSize / 192) << 8,	30720, -10240, 0, 341, 8, 0},
			{(1120 * tileSize / 192) << 8,	15360, -10240, 0, 341, 8, 0},
			{(1300 * tileSize / 192) << 8,	30720, -10240, 0, scrollStep, 11, 0}
		},
		// level 2
		{
			{(100 * tileSize / 192) << 8,		15360, -6656, 0, 2046, 0, 0},
			{(100 * tileSize / 192) << 8,		46080, -6656, 0, 2046, 0, 0},
			{(200 * tileSize / 192) << 8,		30720, -10240, 0, 341, 6, 0},
			{(200 * tileSize / 192) << 8,		15360, -20480, 0, 341, 6, 0},
			{(200 * tileSize / 192) << 8,		46080, -20480, 0, 341, 6, 0},
			{(300 * tileSize / 192) << 8,		30720, -6656, 0, 2046, 4, 0},
			{(400 * tileSize / 192) << 8,		30720, -10240, 0, 341, 7, 0},
			{(480 * tileSize / 192) << 8,		46080, -10240, 0, 341, 3, 0},
			{(500 * tileSize / 192) << 8,	-15360, 20480, 2046, -682, 2, 0},
			{(510 * tileSize / 192) << 8,	-15360, 15360, 2046, -682, 2, 0},
			{(520 * tileSize / 192) << 8,	-15360, 10240, 2046, -682, 2, 0},
			{(600 * tileSize / 192) << 8,	15360, 81920, -341, -682, 10, 0},
			{(620 * tileSize / 192) << 8,	46080, 81920, 341, -682, 10, 2},
			{(700 * tileSize / 192) << 8,	15360, -6656, 0, 2046, 1, 0},
			{(700 * tileSize / 192) << 8,	46080, -6656, 0, 2046, 9, 0},
			{(760 * tileSize / 192) << 8,	76800, 20480, -2046, -682, 2, 2},
			{(770 * tileSize / 192) << 8,	76800, 15360, -2046, -682, 2, 2},
			{(780 * tileSize / 192) << 8,	76800, 10240, -2046, -682, 2, 2},
			{(900 * tileSize / 192) << 8,	30720, -10240, 0, 341, 8, 0},
			{(1080 * tileSize / 192) << 8,	15360, -10240, 0, 341, 3, 0},
			{(1100 * tileSize / 192) << 8,	46080, -10240, 0, 341, 8, 0},
			{(1300 * tileSize / 192) << 8,	30720, -10240, 0, scrollStep, 5, 0}
		}
	};
	
	// Stage presentation strings and scripts
	private static String[] stageNames = new String[]{"MANGALA", "SAN", "GATSU"};
	/**
	 * Per stage, the sprite frame of its level-end banner.
	 */
	private static int[] stageBanners = new int[]{129, 158, 129};
	/**
	 * Ticks since the current dialog line started, raised in render. The text box is given
	 * resultTicks << 1 as its reveal count, so update treats textLength >> 1 ticks as fully shown.
	 */
	private static int resultTicks;
	/**
	 * Index of the current line in resultScripts. Moving past the last line starts
	 * STATE_BOSS_INTRO.
	 */
	private static int resultFrame;
	/**
	 * Indexed [stage][character][line] = {string index into GameCanvas.primaryStrings, band}. Band
	 * 0 puts the text in the upper band beside the stage banner; 1 puts it in the lower band
	 * beside the portrait.
	 */
	private static short[][][][] resultScripts = new short[][][][]
	{
		{
			{{55, 0}, {56, 0}, {57, 1}},
			{{58, 0}, {59, 1}},
			{{60, 0}, {61, 1}}
		},
		{
			{{55, 0}, {56, 0}, {57, 1}},
			{{58, 0}, {59, 1}},
			{{60, 0}, {61, 1}}
		},
		{
			{{55, 0}, {56, 0}, {57, 1}},
			{{58, 0}, {59, 1}},
			{{60, 0}, {61, 1}}
		}
	};

	// Boss HP bar colors
	private static int[] barColors = new int[]
	{16561152, 16309248, 16579764, 16309248, 16561152, 16540672, 15740928, 12582912, 7340032, 7340032, 12582912};
	/**
	 * One bar row per colour, so the bar is 11 px tall.
	 */
	private static int barHeight = barColors.length;
	/**
	 * Boss starting hit points, set on entering STATE_BOSS_INTRO. The bar width and the boss phase
	 * thresholds at 2/3 and 1/3 are computed from it.
	 */
	private static int maxEnemyHp;
	/**
	 * Filled width of the boss bar in px, recomputed in render.
	 */
	private static int barWidth;

	// Player shot pool, collision data, and effect colors
	private static int[][] bullets = new int[50][8];
	/**
	 * Pool of 50 bullets, taken first-free by spawnBullet. Slot fields are 0 weapon, 1 x, 2 y, 3
	 * vx, 4 vy in 1/256 px, 5 age in frames, 6 shot level for size, 7 mode (0 rapid, 1 charged).
	 */
	private static boolean[] bulletAlive = new boolean[50];
	/**
	 * Six colours per weapon, used by shots, sparks and the death blast. Rapid shots and beams
	 * draw index 2 as their outer layer and index 0 as their core.
	 */
	private static int[][] palettes = new int[][]
	{
		{16777215, 15650047, 11176191, 7820799, 4465356, 153},
		{16777215, 12320716, 6745770, 3390344, 34901, 21794},
		{16777215, 16776960, 16737792, 16711680, 6684672, 3342336}
	};
	/**
	 * [weapon][mode][shotType]: damage per hit for rapid shots, per frame for charged ones.
	 */
	private static int[][][] bulletDamage = new int[][][]
	{
		{{6, 8, 7, 8, 7}, {4, 5, 6, 7, 8}},
		{{4, 6, 5, 6, 5}, {6, 7, 8, 9, 10}},
		{{8, 10, 12, 14, 12}, {9, 10, 11, 12, 13}}
	};
	/**
	 * Indexed like bulletDamage: the bullet's horizontal hit reach in 1/256 px, either side.
	 */
	private static int[][][] bulletReach = new int[][][]
	{
		{{256, 512, 768, 1024, 1280}, {256, 256, 256, 256, 256}},
		{{256, 512, 768, 1024, 1280}, {2560, 3072, 3584, 4096, 4608}},
		{{256, 512, 1024, 1280, 1280}, {2048, 2560, 3072, 3584, 4096}}
	};
	/**
	 * One 30-step sway cycle for the weapon 1 charged beam.
	 */
	private static int[] wobble = new int[]{0, 2, 3, 4, 6, 7, 8, 8, 8, 8, 7, 6, 4, 3, 2, 0, -2, -3, -4, -6, -7, -8, -8, -8, -8, -7, -6, -4, -3, -2};

	// Player shot firing and gauge state
	private static int chargeTimer;
	/**
	 * Charge reserve from 0 to 46080, shown as a bar up to 60 px wide. Charging drains 255 a
	 * frame, about 180 frames from full. Refill is 340 a frame while ready and 85 once emptied, so
	 * a drained gauge needs about 542 frames before charging is possible again.
	 */
	private static int gaugeValue;
	/**
	 * False after the gauge runs dry. Until it is full again, the fire key gives rapid fire only.
	 */
	private static boolean gaugeReady;

	// Enemy shot pool, collision data, and effect colors
	private static int[][] shots2 = new int[128][6];
	/**
	 * Enemy shot pool, whose slot fields are 0 style (0 arrow, 1 orb), 1 x, 2 y, 3 vx, 4 vy in
	 * 1/256 px and 5 age in frames. shotAngle holds the heading in degrees with y pointing down,
	 * so 90 moves straight down.
	 */
	private static double[] shotAngle = new double[128];
	/**
	 * Pixel offsets of the three arrow corners from the shot centre, filled only for style 0.
	 */
	private static int[][] shotArc = new int[128][6];
	private static boolean[] shotAlive = new boolean[128];
	/**
	 * Set for every slot when a boss dies. Such shots stop moving, no longer hit, and shrink away
	 * over shotRadius frames.
	 */
	private static boolean[] shotReturning = new boolean[128];
	private static int[][] colorPairs = new int[][]{{16768477, 16720418}, {16768494, 16711816}, {16768511, 15597806}, {15654399, 8913151}};
	/**
	 * A quarter of a sprite dimension. It is the orb's drawn size and also the frame count of the
	 * cancel shrink.
	 */
	private static int shotRadius = Renderer.spriteInfo[100][3] >> 2;
	private static int shotRadius2 = shotRadius >> 1;
	/**
	 * Scratch box of the enemy under test in checkHits, in 1/256 px.
	 */
	private static int hitLeft;
	private static int hitRight;
	private static int hitTop;
	private static int hitBottom;
	/**
	 * Half-width of the current bullet's horizontal hit band, read from bulletReach for each test.
	 */
	private static int hitReach = 1;

	// Shake and pickup state
	private static int flyerCount;
	/**
	 * Pickup fields: 0 x, 1 y, 2 vx, 3 vy in 1/256 px, 4 kind, 5 state (0 bouncing, 1 collected),
	 * 6 frames since collection. flyerCount counts pickups spawned in the run, and its low bits
	 * choose each new pickup's starting diagonal.
	 */
	private static int[][] flyers = new int[3][7];
	private static boolean[] flyerAlive = new boolean[3];
	/**
	 * Kind values: A adds a life and B raises the shot level. D replaces B when the level is
	 * already 4, so the collected sprite differs.
	 */
	private static int flyerKindA = 0;
	private static int flyerKindB = 1;
	private static int flyerKindC = 2;
	private static int flyerKindD = 3;
	/**
	 * Set by startShake. render then jitters the backdrop by up to shakeAmount >> 8 px, lowering
	 * the amount by 170 per painted frame, so a shake from 2048 lasts about 12 frames.
	 */
	private static boolean shaking;
	private static int shakeX;
	private static int shakeY;
	private static int shakeAmount;

	// Explosion effect runtime arrays
	private static int[][] explosions = new int[32][10];
	/**
	 * Explosion pool of 32. Slot fields are 0 x, 1 y, 2 vx, 3 vy in 1/256 px, 4 step 1..10, 5
	 * starting size, 6 current size, 7 colour, 8 frames of delay left, 9 effect.
	 */
	private static boolean[] explosionAlive = new boolean[32];
	private static int[][] explosionSpec = new int[][]
	{
		// offset, speed, min size, max size, count, delay step, effect
		{1000, 2, 20, 60, 8, 1, 0},
		{1000, 2, 15, 30, 8, 1, 1},
		{1500, 4, 40, 90, 12, 2, 0},
		{1500, 4, 30, 60, 12, 2, 1},
		{2000, 8, 60, 120, 12, 2, 0}
	};
	/**
	 * Score popup fields: 0 x, 1 y in 1/256 px, 2 age in frames, 3 points shown.
	 */
	private static int[][] popups = new int[32][4];
	private static boolean[] popupAlive = new boolean[32];
	
	// State entry handling
	
	static void onStateChange()
	{
		// Runs once each time GameCanvas enters a new state and prepares it. The transition flags
		// are cleared first, so each case sets only the one it needs.
		GameCanvas.transitionOut = false;
		GameCanvas.transitionIn = false;
		GameCanvas.transitionDone = false;

		switch (GameCanvas.state)
		{
			case STATE_INTRO:
			{
				// Entering from the character select starts a run; any other entry moves to the
				// next level.
				if (GameCanvas.previousState == STATE_CHARACTERS)
				{
					// Only a run started from character select resets these. Any other entry,
					// including from STATE_RESULTS, keeps score, lives, weapon and shot level.
					level = 0;
					score = 0;
					// The starting weapon is the chosen character's index, and the shot level
					// starts at 1.
					shotType = 1;
					weapon = MainMenu.selectedOption;
					lives = 3;
					flyerCount = 0;
				}
				else
					level++;

				// Banks 21 + level and 24 + level are per stage and 14 + and 17 + are per
				// character, so level must already hold its new value at this point.
				Renderer.beginLoading();
				Renderer.loading = true;
				Renderer.loadBank(5);
				Renderer.loadBank(6);
				Renderer.loadBank(9);
				Renderer.loadBank(21 + level);
				Renderer.loadBank(24 + level);
				Renderer.loadBank(20);
				Renderer.loadBank(14 + MainMenu.selectedOption);
				Renderer.loadBank(17 + MainMenu.selectedOption);
				Renderer.loadBank(3);
				Renderer.loadImageWithPalettes(5, new byte[]{-1, 2});
				Renderer.finishLoading();

				GameCanvas.transitionOut = true;
				introRunning = true;
				introTimer = 0;
				// Stage title texts for the intro animation: a prefix string followed by the
				// 1-based stage number, and the stage's own string.
				introTextA = GameCanvas.primaryStrings[50] + (level + 1);
				introTextB = GameCanvas.primaryStrings[51 + level];

				// Each stage begins at x1.00 with the combo timer at its limit, so no grace period
				// carries into the stage.
				scoreMultiplier = 100;
				comboTimer = 60;

				Sound.stopMusic();
				// Track 1 + level, looped; the pause menu uses the same call to restart it after a
				// volume change.
				Sound.scheduleTrack((byte)(1 + level), true, 0);

				// STATE_INTRO draws nothing and moves straight on. The stage title then plays over
				// STATE_LEVEL while introRunning is set.
				GameCanvas.requestState(STATE_LEVEL);
			}
			break;
			case STATE_LEVEL:
			{
				if (GameCanvas.previousState == STATE_INTRO)
					GameCanvas.transitionOut = true;

				// Resets the stage: overlay menus, scroll, waves, the ship's fly-in from x 80 px,
				// y 320 px, a full ready gauge, and every pool. Score, lives, weapon and shot
				// level are left as they are.
				dragging = false;
				dragHit = false;

				modePending = false;
				pendingMode = MODE_NONE;
				mode = MODE_NONE;
				// Speeds in this class are per frame and its timers count frames, so at this rate
				// 30 frames is one second.
				GameCanvas.setFps(30);
				GameCanvas.initializing = true;

				scrollOffset = 0;
				nextWaveIndex = 0;
				animTimer = 0;
				// Phase 5 makes update lift the ship 1 px a frame until it is above y 240, then
				// hand over control.
				playerPhase = 5;
				playerX = 20480;
				playerY = 81920;
				velocityX = 0;
				velocityY = 0;
				landingReady = false;
				touchEnabled = false;
				fireEnabled = false;
				chargeTimer = 0;
				gaugeValue = 46080;
				gaugeReady = true;

				for (int i = 0; i < 50; i++)
					bulletAlive[i] = false;
				for (int i = 0; i < 128; i++)
					shotAlive[i] = false;
				for (int i = 0; i < 25; i++)
					enemyAlive[i] = false;
				for (int i = 0; i < 3; i++)
					flyerAlive[i] = false;

				shaking = false;
			}
			break;
			case STATE_BOSS:
			{
				// A ship that is neither destroyed nor flying in is stopped and its charge
				// dropped. Firing goes off so neither side shoots during the boss approach.
				if (playerPhase < 4)
				{
					playerPhase = 0;
					velocityX = 0;
					velocityY = 0;
					chargeTimer = 0;
				}
				fireEnabled = false;
				// Spawns the last wave row, the boss, with that row's x, velocity and transform,
				// but at tileSize - 80 px above the screen instead of the row's y; the + binds
				// before the shift. The returned slot, or -1 if all 25 are in use, becomes
				// targetEnemy.
				targetEnemy = spawnEnemy(
					waveScripts[level][waveScripts[level].length - 1][5],
					waveScripts[level][waveScripts[level].length - 1][1],
					-tileSize + 80 << 8,
					waveScripts[level][waveScripts[level].length - 1][3],
					waveScripts[level][waveScripts[level].length - 1][4],
					waveScripts[level][waveScripts[level].length - 1][6]
				);
			}
			break;
			case STATE_LEVEL_END:
				resultFrame = 0;
				resultTicks = 0;
				break;
			case STATE_BOSS_INTRO:
			{
				// Takes the starting hit points from the boss type row, so the bar starts full.
				// The boss's own update moves it to state 1 when it sees this state.
				maxEnemyHp = enemyTypes[enemies[targetEnemy][0]][4];
				fireEnabled = true;
			}
			break;
			case STATE_RESULTS:
			{
				// The results branch of update accelerates the ship off the top, so movement and
				// charge are cleared and input is disabled. Every bonus row starts 240 px away
				// from its final place.
				playerPhase = 0;
				velocityX = 0;
				velocityY = 0;
				chargeTimer = 0;
				touchEnabled = false;
				for (int i = 0; i < bonusValues.length; i++)
					bonusValues[i] = 240;
			}
			break;
		}
	}
	
	// Frame update and logic flow

	static void update()
	{
		// Applies a requested mode before anything else. Opening the pause menu builds its rows
		// and loads the current volume and vibration settings into it.
		if (modePending)
		{
			modePending = false;
			if ((mode = pendingMode) == MODE_PAUSE)
			{
				activeRows = new byte[pauseRows.length][];
				int index = 0;
				activeRows[index++] = pauseRows[0];
				activeRows[index++] = pauseRows[1];
				// Without vibration the menu has three rows. The quit row is always rowCount - 1,
				// and the vibration row, when present, is rowCount - 2.
				if (Device.vibrateSupported)
					activeRows[index++] = pauseRows[2];
				activeRows[index++] = pauseRows[3];
				OptionMenu.setup(GameCanvas.primaryStrings, activeRows, (byte)-1, MENU_X, playCenter, 0, index, 6, 0, 0, 0, 2, 32);
				OptionMenu.cycleEnabled = true;

				// Sync selections from current settings.
				OptionMenu.selections[1] = (byte)Sound.volumeIndex;
				if (Device.vibrateSupported)
					OptionMenu.setSelection(2, Device.vibrationEnabled ? 0 : 1);
			}
			else if (mode == MODE_QUIT)
			{
				OptionMenu.setup(GameCanvas.primaryStrings, quitRows, (byte)21, MENU_X, playCenter, 0, quitRows.length, 6, 0, 0, 0, 2, 32);
				OptionMenu.cycleEnabled = false;
			}
		}

		// While a menu is open, update drives only the menu and returns, so the game world stays
		// frozen.
		if (mode != MODE_NONE)
		{
			// stateFrames is lowered by one on each menu frame.
			GameCanvas.stateFrames--;
			// Key 6 or soft key 1 closes the menu from either mode, saving with saveState(1).
			if (Device.consumeKey((byte)6, true) || Device.isSoftKeyPressed(1, true))
			{
				requestMode(MODE_NONE);
				Storage.saveState(1);
				return;
			}
			OptionMenu.update();
			if (OptionMenu.selectionMade)
			{
				switch (mode)
				{
					case MODE_PAUSE:
					{
						// Row 0 resumes. The last row, at whatever index it sits, opens the quit
						// confirmation.
						if (OptionMenu.selectedRow == 0)
						{
							requestMode(MODE_NONE);
							Storage.saveState(1);
						}
						if (OptionMenu.selectedRow == OptionMenu.rowCount - 1)
						{
							requestMode(MODE_QUIT);
							Storage.saveState(1);
							return;
						}
					}
					break;
					case MODE_QUIT:
					{
						// Row 0 goes back to the pause menu; row 1 leaves for the title and saves
						// with saveState(0).
						if (OptionMenu.selectedRow == 0)
							requestMode(MODE_PAUSE);
						if (OptionMenu.selectedRow == 1)
						{
							GameCanvas.requestState(STATE_TITLE);
							Storage.saveState(0);
						}
					}
					break;
				}
			}
			else if (OptionMenu.valueChanged)
			{
				// Row 1 is the music volume, with value 0 meaning off. The track is stopped and,
				// unless the new value is 0, restarted from the beginning.
				if (OptionMenu.selectedRow == 1)
				{
					Sound.musicEnabled = OptionMenu.selections[OptionMenu.selectedRow] != 0;
					Sound.volumeIndex = OptionMenu.selections[OptionMenu.selectedRow];
					Sound.stopMusic();
					if (Sound.musicEnabled)
						Sound.scheduleTrack((byte)(1 + level), true, 0);
				}
				// The assignment stores the new setting. The 150 ms buzz is a sample, given only
				// when vibration is switched on (value 0).
				if (Device.vibrateSupported && OptionMenu.selectedRow == OptionMenu.rowCount - 2)
					if (Device.vibrationEnabled = OptionMenu.selections[OptionMenu.rowCount - 2] == 0)
						Device.vibrate(150);
			}
			return;
		}
		
		// States that need only input handling leave this block with break gameLogic. A plain
		// break out of the switch continues into the shared simulation below; STATE_LEVEL_END uses
		// it, so enemies, ship and shots keep updating behind the dialog.
		gameLogic:
		{
			switch (GameCanvas.state)
			{
				case STATE_LEVEL:
				case STATE_BOSS:
				case STATE_BOSS_INTRO:
				case STATE_BOSS_DIAG:
					break;
				case STATE_LEVEL_END:
				{
					if (Device.consumeKey((byte)5, true) || Device.consumeKey((byte)4, true) || Device.consumeKey((byte)14, true) || Device.isSoftKeyPressed(0, true))
					{
						// The first press completes the text, the next one advances the dialog.
						if (resultTicks > (Renderer.textLength >> 1))
						{
							// Passing the script's last line starts the boss fight through
							// STATE_BOSS_INTRO.
							resultTicks = 0;
							resultFrame++;
							if (resultFrame == resultScripts[level][MainMenu.selectedOption].length)
								GameCanvas.requestState(STATE_BOSS_INTRO);
						}
						else
							resultTicks = (Renderer.textLength >> 1);
					}
				}
				break;
				case STATE_RESULTS:
				{
					// The ship accelerates upward by 170 a frame to at most 100 px per frame and
					// stops at y -200 px, off the top of the screen.
					animTimer += ANIM_STEP;
					if ((velocityY -= 170) < -25600)
						velocityY = -25600;
					if ((playerY += velocityY) < -51200)
						playerY = -51200;

					// A press during the first 30 frames skips the fade. A later press leaves: to
					// the title after the last stage, otherwise to STATE_INTRO, which raises level
					// and loads the next stage.
					if (Device.consumeKey((byte)5, true) || Device.consumeKey((byte)4, true) || Device.consumeKey((byte)14, true))
					{
						if (GameCanvas.stateFrames < 30)
							GameCanvas.stateFrames = 30;
						// After the last stage the run ends at the title, its score kept.
						else if (level == levelLength.length - 1)
						{
							GameCanvas.requestState(STATE_TITLE);
							Storage.saveState(0);
						}
						else
							GameCanvas.requestState(STATE_INTRO);
					}

					if (GameCanvas.stateFrames > 30)
					{
						// Rows start sliding one after another: row i waits i * BONUS_ROW_DELAY
						// frames after frame 30, then loses a tenth of its offset plus 1 per
						// frame, as in 240, 215, 193, 173. It ends at exactly 0 because the step
						// never exceeds the value.
						for (int i = 0; i < bonusValues.length; i++)
							if (GameCanvas.stateFrames - 30 > i * BONUS_ROW_DELAY)
								if (bonusValues[i] > 0)
									bonusValues[i] -= ((bonusValues[i] / 10) + 1);
					}
				}
				break gameLogic;
				case STATE_GAME_OVER:
				{
					if (Device.consumeKey((byte)5, true) || Device.consumeKey((byte)4, true) || Device.consumeKey((byte)14, true))
						GameCanvas.requestState(STATE_TITLE);
				}
				break gameLogic;
				default:
					break gameLogic;
			}

			// Scrolling happens only in STATE_LEVEL and STATE_BOSS and stops at levelLength - (320
			// - tileSize) px, 1408 px for tileSize 192. The boss is called one tile earlier, at
			// 1216 px.
			if (GameCanvas.state == STATE_LEVEL || GameCanvas.state == STATE_BOSS)
			{
				scrollOffset += scrollStep;
				if (GameCanvas.state == STATE_BOSS && playerY >> 8 < 160)
					velocityY = moveSpeeds[0][MainMenu.selectedOption] / 2;
				// Requires lives > 0, so the boss is not called while the game-over countdown
				// runs.
				if (GameCanvas.state == STATE_LEVEL && lives > 0 && scrollOffset > ((levelLength[level] - (320 - tileSize)) - tileSize) << 8)
					GameCanvas.requestState(STATE_BOSS);
				// Reaching the end of the scroll during STATE_BOSS ends the approach and starts
				// the dialog.
				if (scrollOffset > (levelLength[level] - (320 - tileSize)) << 8)
				{
					scrollOffset = (levelLength[level] - (320 - tileSize)) << 8;
					if (GameCanvas.state == STATE_BOSS)
						GameCanvas.requestState(STATE_LEVEL_END);
				}
			}
			
			// The boss-defeated state lasts 120 frames before the results.
			if (GameCanvas.state == STATE_BOSS_DIAG && GameCanvas.stateFrames == 120)
				GameCanvas.requestState(STATE_RESULTS);
				
			animTimer += ANIM_STEP;
			
			// Fly-in: the ship rises 1 px a frame from y 320, about 81 frames. Once above 240 px
			// it gets control and becomes hittable, and it fires again unless the boss approach or
			// the dialog is under way.
			if (playerPhase == 5)
			{
				if ((playerY -= 256) >> 8 < 240)
				{
					playerPhase = 0;
					touchEnabled = true;
					landingReady = true;
					if (GameCanvas.state != STATE_BOSS && GameCanvas.state != STATE_LEVEL_END)
						fireEnabled = true;
				}
			}
			else if (playerPhase == 4)
			{
				// Destroyed. With lives left, the ship respawns once animTimer >> 8 reaches 20,
				// about 31 frames, with the multiplier reset. With none left, after 60, about 91
				// frames, the game moves to game over and saves the high score when the score has
				// reached it.
				if (lives > 0)
				{
					if ((animTimer >> 8) >= 20)
					{
						scoreMultiplier = 100;
						comboTimer = 60;
						playerPhase = 5;
						playerX = 20480;
						playerY = 81920;
					}
				}
				else
				{
					if ((animTimer >> 8) >= 60)
					{
						GameCanvas.requestState(STATE_GAME_OVER);
						if (score >= MainMenu.highScore)
						{
							MainMenu.highScore = score;
							Storage.saveState(0);
						}
					}
				}
			}

			// The ship is moved and clamped only inside this block, so it stays still while input
			// is off; the fly-in moves playerY directly above.
			if (touchEnabled)
			{
				if (!dragging)
				{
					// Start a drag; touching the ship itself also holds the charge attack.
					if (Device.isPointerHeld(false, false))
					{
						int nx = (int)Device.pointerX;
						int ny = (int)Device.pointerY;
						touchTargetX = nx << 8;
						touchTargetY = ny << 8;
						dragging = true;
						// The grab zone is ±moveSpeeds[1][0] around the ship on each axis, 10 px
						// either way.
						if (Math.abs(touchTargetX - playerX) < moveSpeeds[1][0] && Math.abs(touchTargetY - playerY) < moveSpeeds[1][0])
						{
							dragHit = true;
						}
					}
				}
				else
				{
					// While the pointer stays down, each axis velocity becomes the pointer's
					// offset from touchTarget, clamped to the character's drag limit. With a limit
					// of 2560, a pointer 30 px right of the target gives velocityX 2560; at 4 px
					// right it gives 1024.
					if (Device.isPointerHeld(false, true))
					{
						int nx = (int)Device.pointerX;
						touchX = (nx) << 8;
						if (touchX < touchTargetX + moveSpeeds[1][MainMenu.selectedOption])
							velocityX = -Math.min(moveSpeeds[1][MainMenu.selectedOption], touchTargetX - touchX);
						else if (touchX > touchTargetX - moveSpeeds[1][MainMenu.selectedOption])
							velocityX = Math.min(moveSpeeds[1][MainMenu.selectedOption], touchX - touchTargetX);
						int ny = (int)Device.pointerY;
						touchY = (ny) << 8;
						if (touchY < touchTargetY + moveSpeeds[1][MainMenu.selectedOption])
							velocityY = -Math.min(moveSpeeds[1][MainMenu.selectedOption], touchTargetY - touchY);
						else if (touchY > touchTargetY - moveSpeeds[1][MainMenu.selectedOption])
							velocityY = Math.min(moveSpeeds[1][MainMenu.selectedOption], touchY - touchTargetY);
					}
					else
					{
						// Lifting the pointer ends the drag and the grab-charge together.
						dragging = false;
						dragHit = false;
					}
				}
				// Keypad movement applies only when no drag is active. Keys 3 or 15 go right, 2 or
				// 13 left, 0 or 11 up and 1 or 17 down, each at the row 0 speed; no key means
				// stop.
				if (!dragging)
				{
					if (Device.consumeKey((byte)3, false) || Device.consumeKey((byte)15, false))
					{
						velocityX = moveSpeeds[0][MainMenu.selectedOption];
						playerPhase = 2;
					}
					else if (Device.consumeKey((byte)2, false) || Device.consumeKey((byte)13, false))
					{
						velocityX = -moveSpeeds[0][MainMenu.selectedOption];
						playerPhase = 1;
					}
					else
					{
						velocityX = 0;
						playerPhase = 0;
					}
					
					if (Device.consumeKey((byte)0, false) || Device.consumeKey((byte)11, false))
					{
						velocityY = -moveSpeeds[0][MainMenu.selectedOption];
					}
					else if (Device.consumeKey((byte)1, false) || Device.consumeKey((byte)17, false))
					{
						velocityY = moveSpeeds[0][MainMenu.selectedOption];
					}
					else
						velocityY = 0;
				}
				// The banking pose follows the final horizontal velocity, whether it came from
				// keys or a drag.
				if (velocityX > 0)
					playerPhase = 2;
				else if (velocityX < 0)
					playerPhase = 1;
				else
					playerPhase = 0;

				// Fire key 4 or 14, or a grab on the ship, selects the charged shot when the gauge
				// is ready. Otherwise rapid fire runs and the gauge refills.
				if (fireEnabled)
				{
					if ((!Device.consumeKey((byte)4, false) && !Device.consumeKey((byte)14, false) && !dragHit || !gaugeReady))
					{
						chargeTimer = 0;
						gaugeValue += gaugeReady ? 340 : 85;
						if (gaugeValue > 46080)
						{
							gaugeValue = 46080;
							gaugeReady = true;
						}

						// A volley fires on frames where frameCount % 6 is 0 or 3, every third
						// frame, which is 10 volleys a second at 30 fps. Every rapid bullet
						// travels 12 px up per frame.
						if (GameCanvas.frameCount % 6 == 0 || GameCanvas.frameCount % 6 == 3)
						{
							switch (weapon)
							{
								// Patterns grow with shotType. At level 4, weapon 0 fires an outer
								// pair two levels weaker and an inner pair at full level, four
								// bullets per volley.
								case 0:
								{
									switch (shotType)
									{
										case 0:
										case 1:
											spawnBullet(0, weapon, shotType,   playerX - 2560, playerY - 3328, 0, -3072);
											spawnBullet(0, weapon, shotType,   playerX + 2560, playerY - 3328, 0, -3072);
											break;
										case 2:
										case 3:
											spawnBullet(0, weapon, shotType-1, playerX - 4096, playerY - 3328, 0, -3072);
											spawnBullet(0, weapon, shotType-1, playerX + 4096, playerY - 3328, 0, -3072);
											spawnBullet(0, weapon, shotType,   playerX,        playerY - 4096, 0, -3072);
											break;
										case 4:
											spawnBullet(0, weapon, shotType-2, playerX - 6656, playerY - 3328, 0, -3072);
											spawnBullet(0, weapon, shotType-2, playerX + 6656, playerY - 3328, 0, -3072);
											spawnBullet(0, weapon, shotType,   playerX - 2560, playerY - 4096, 0, -3072);
											spawnBullet(0, weapon, shotType,   playerX + 2560, playerY - 4096, 0, -3072);
											break;
									}
								}
								break;
								// From level 2, weapon 1 spreads its outer bullets sideways by 1
								// px per frame, or 2 px at level 4.
								case 1:
								{
									switch (shotType)
									{
										case 0:
										case 1:
											spawnBullet(0, weapon, shotType,	playerX - 3840, playerY - 3328, 0, -3072);
											spawnBullet(0, weapon, shotType,	playerX + 3840, playerY - 3328, 0, -3072);
											break;
										case 2:
										case 3:
											spawnBullet(0, weapon, shotType,	playerX - 5120, playerY - 3328, -256, -3072);
											spawnBullet(0, weapon, shotType,	playerX + 5120, playerY - 3328, 256, -3072);
											spawnBullet(0, weapon, shotType,	playerX,        playerY - 4352, 0, -3072);
											break;
										case 4:
											spawnBullet(0, weapon, shotType-1,	playerX - 7680, playerY - 3328, -512, -3072);
											spawnBullet(0, weapon, shotType-1,	playerX + 7680, playerY - 3328, 512, -3072);
											spawnBullet(0, weapon, shotType,	playerX - 3840, playerY - 4352, 0, -3072);
											spawnBullet(0, weapon, shotType,	playerX + 3840, playerY - 4352, 0, -3072);
											break;
									}
								}
								break;
								// Weapon 2 keeps two bullets through level 3 and adds a third,
								// higher centre bullet at level 4.
								case 2:
								{
									switch (shotType)
									{
										case 0:
										case 1:
										case 2:
										case 3:
											spawnBullet(0, weapon, shotType,   playerX - 2048, playerY - 5120, 0, -3072);
											spawnBullet(0, weapon, shotType,   playerX + 2048, playerY - 5120, 0, -3072);
											break;
										case 4:
											spawnBullet(0, weapon, shotType-1, playerX - 3328, playerY - 5120, 0, -3072);
											spawnBullet(0, weapon, shotType-1, playerX + 3328, playerY - 5120, 0, -3072);
											spawnBullet(0, weapon, shotType,   playerX,        playerY - 6656, 0, -3072);
											break;
									}
								}
								break;
							}
						}
					}
					else
					{
						// Charging halves the ship's speed and drains the gauge. An empty gauge
						// zeroes chargeTimer, which ends the charged bullet in updateBullets and
						// locks charging until the gauge is full again.
						playerPhase = 3;
						velocityX = velocityX >> 1;
						velocityY = velocityY >> 1;
						chargeTimer++;
						gaugeValue -= 255;
						if (gaugeValue < 0)
						{
							gaugeValue = 0;
							chargeTimer = 0;
							gaugeReady = false;
						}
						// chargeTimer counts charging frames. Only its first frame spawns the
						// charged bullet at the ship, and updateBullets removes that bullet once
						// chargeTimer is 0 again.
						if (chargeTimer == 1)
							spawnBullet(1, weapon, shotType, playerX, playerY, 0, 0);
					}
				}

				playerX += velocityX;
				playerY += velocityY;
				// Moving the drag reference with the ship keeps the pointer-to-ship offset
				// constant, so velocity falls to 0 once the ship has caught up with the pointer.
				if (dragging)
				{
					touchTargetX += velocityX;
					touchTargetY += velocityY;
				}
					
				// Bounds are 8..232 px across and 16..304 px down, the same box that pickups
				// bounce in.
				if (playerX < 2048)
					playerX = 2048;
				if (playerX > 59392)
					playerX = 59392;
				if (playerY < 4096)
					playerY = 4096;
				if (playerY > 77824)
					playerY = 77824;
				// Keys 9 and 5 cycle shot level and weapon. Both drop the charge, so a held charge
				// restarts with the new settings on the next frame.
				if (Device.consumeKey((byte)9, true))
				{
					shotType = (shotType + 1) % 5;
					chargeTimer = 0;
				}
				if (Device.consumeKey((byte)5, true))
				{
					weapon = (weapon + 1) % 3;
					chargeTimer = 0;
				}
			}
			
			// The target indices are rebuilt from scratch during the enemy pass below.
			closestEnemy = -1;
			topEnemy = -1;
			frontEnemy = -1;
			for (int i = 0; i < 25; i++)
			{
				if (enemyAlive[i])
				{
					// Age ticks first, so the state code below sees 1 on a state's first frame.
					enemies[i][7]++;
					switch (enemies[i][0])
					{
						// Small enemies
						case 0:
						case 1:
						case 4:
						case 9:
						{
							// State 0 brakes the entry speed by 341 every 6 ticks and parks the
							// enemy once it is under 2 px per frame. From 1364 that happens at
							// tick 18; from 2046, at tick 30.
							if (enemies[i][5] == 0)
							{
								if (enemies[i][7] % 6 == 0)
									enemies[i][4] -= 341;
								if (enemies[i][4] >> 8 < 2)
								{
									enemies[i][6] = 1;
									enemies[i][3] = 0;
									enemies[i][4] = 0;
								}
							}

							// Parked. Types 0 and 1 fire three aimed arrows at ticks 20, 23 and
							// 26. Types 4 and 9 aim at ticks 1 and 33 and fire three-arrow fans,
							// 24 degrees apart, at ticks 3, 6, 9, 33, 36 and 39. At tick 48 all of
							// them leave.
							if (enemies[i][5] == 1)
							{
								if (enemies[i][0] != 4 && enemies[i][0] != 9)
								{
									if (enemies[i][7] == 20 || enemies[i][7] == 23 || enemies[i][7] == 26)
									{
										spawnShot(0, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1364, true, 0);
									}
								}
								else
								{
									if (enemies[i][7] == 1 || enemies[i][7] == 33)
									{
										enemyAngle[i] = angleTo(enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8));
									}
									if (enemies[i][7] == 3 || enemies[i][7] == 6 || enemies[i][7] == 9 || enemies[i][7] == 33 || enemies[i][7] == 36 || enemies[i][7] == 39)
									{
										spawnShot(0, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1364, false, enemyAngle[i] + 24);
										spawnShot(0, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1364, false, enemyAngle[i] - 24);
										spawnShot(0, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1364, false, enemyAngle[i]);
									}
								}
								if (enemies[i][7] == 48)
									enemies[i][6] = 2;
							}
							
							// Leaving: the enemy accelerates upward by 682 every 6 ticks while
							// drifting sideways, right for even slots and left for odd ones, and
							// is freed once above y -32 px.
							if (enemies[i][5] == 2)
							{
								if (enemies[i][7] % 6 == 0)
								{
									enemies[i][4] -= 682;
									enemies[i][3] += i % 2 == 0 ? 341 : -341;
								}
								if (enemies[i][2] >> 8 < -32)
									enemyAlive[i] = false;
							}
						}
						break;
						// Type 2 enters from a side while climbing and eases its climb by 170
						// every 6 ticks. It fires one aimed orb at tick 24 and is freed after
						// passing 272 px moving right or -32 px moving left.
						case 2:
						{
							if (enemies[i][4] < 0 && enemies[i][7] % 6 == 0)
								enemies[i][4] += 170;
							if (enemies[i][7] == 24)
								spawnShot(1, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1705, true, 0);
							if (enemies[i][3] > 0 && enemies[i][1] >> 8 > 272)
								enemyAlive[i] = false;
							if (enemies[i][3] < 0 && enemies[i][1] >> 8 < -32)
								enemyAlive[i] = false;
						}
						break;
						// A ring of 12 orbs, 30 degrees apart, every 30 ticks.
						case 3:
						{
							if (enemies[i][7] % 30 == 0)
							{
								for (int j = 0; j < 360; j += 30)
									spawnShot(1, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1023, false, j);
							}
						}
						break;
						// Boss
						case 5:
						{
							// Boss state 0 shows sprite 118 while the boss descends at the wave
							// row's speed, scrollStep. It stops when the dialog starts and
							// switches to state 1 when STATE_BOSS_INTRO begins.
							if (enemies[i][5] == 0)
							{
								enemies[i][9] = 118;

								if (GameCanvas.state == STATE_LEVEL_END)
									enemies[i][4] = 0;

								if (GameCanvas.state == STATE_BOSS_INTRO)
								{
									enemies[i][6] = 1;
								}
							}
							// For its first 10 ticks, and whenever it is left of 80 px, the boss
							// accelerates right by 42 every other tick. Right of 160 px it
							// accelerates left; in between it coasts. Acceleration stops once the
							// speed passes 341 either way.
							if (enemies[i][5] == 1)
							{
								enemies[i][9] = 119;
								if (enemies[i][7] >= 10 && enemies[i][1] >> 8 >= 80)
								{
									if (enemies[i][1] >> 8 > 160 && enemies[i][3] > -341 && enemies[i][7] % 2 == 0)
										enemies[i][3] -= 42;
								}
								else
								{
									if (enemies[i][3] < 341 && enemies[i][7] % 2 == 0)
										enemies[i][3] += 42;
								}
								// In each 180-tick cycle, the first 90 ticks fire a 12-orb ring
								// every 30 ticks and the last 90 fire aimed orbs on 10 of every 30
								// ticks.
								if (enemies[i][7] % 180 < 90)
								{
									if (enemies[i][7] % 30 == 0)
										for (int j = 0; j < 360; j += 30)
											spawnShot(1, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1023, false, j);
								}
								else if (enemies[i][7] % 30 < 10)
									spawnShot(1, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1705, true, 0);
								// Below two thirds of its starting hit points, the boss shakes the
								// screen and enters state 2.
								if (enemies[i][8] < (2 * (maxEnemyHp / 3)))
								{
									enemies[i][6] = 2;
									startShake(8, true);
								}
								
								// Transform 0 while moving right, 2 otherwise.
								enemies[i][11] = enemies[i][3] > 0 ? 0 : 2;
							}
							// States 2 and 4 are short damage pauses with small explosions every
							// frame. After 30 ticks the state increments, 2 to 3 and 4 to 5.
							if (enemies[i][5] == 2 || enemies[i][5] == 4)
							{ // Taken damage state
								enemies[i][9] = 120;
								spawnExplosion(
									enemies[i][1] + Device.randomInRange(-1000, 1000),
									enemies[i][2] + Device.randomInRange(-1000, 1000),
									Device.randomInRange(-1, 1),
									Device.randomInRange(-1, 1),
									Device.randomInRange(15, 30),
									1,
									1
								);
								
								if (enemies[i][7] > 30)
									enemies[i][6]++;
							}
							// State 3 repeats the sway with rings every 15 ticks, each turned by
							// the age in degrees, and aimed orbs on 10 of every 20 ticks. Below a
							// third of its hit points the boss enters state 4.
							if (enemies[i][5] == 3)
							{ // faster pattern
								enemies[i][9] = 119;
								if (enemies[i][1] >> 8 < 80)
								{
									if (enemies[i][3] < 341 && enemies[i][7] % 2 == 0)
										enemies[i][3] += 42;
								}
								else
								{
									if (enemies[i][1] >> 8 > 160 && enemies[i][3] > -341 && enemies[i][7] % 2 == 0)
										enemies[i][3] -= 42;
								}
								if (enemies[i][7] % 180 < 90)
								{
									if (enemies[i][7] % 15 == 0)
										for (int j = 0; j < 360; j += 30)
											spawnShot(1, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1023, false, j + enemies[i][7]);
								}
								else if (enemies[i][7] % 20 < 10)
									spawnShot(1, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1705, true, 0);
								if (enemies[i][8] < (maxEnemyHp / 3))
								{
									enemies[i][6] = 4;
								}

								enemies[i][11] = enemies[i][3] > 0 ? 0 : 2;
							}
							// State 5 halts the boss. Every 10 ticks it fires a 15-orb ring, 24
							// degrees apart and turned by its age, until killed.
							if (enemies[i][5] == 5)
							{
								enemies[i][9] = 120;
								enemies[i][3] = enemies[i][4] = 0;
								if (enemies[i][7] % 10 == 0)
									for (int j = 0; j < 360; j += 24)
										spawnShot(1, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1364, false, j + enemies[i][7]);
							}
						}
						break;
						// Types 6 and 7 fire an aimed arrow every 32 ticks while in the upper half
						// of the screen and are freed below y 320 px.
						case 6:
						case 7:
						{
							if (enemies[i][5] == 0)
							{
								if (enemies[i][7] % 32 == 0 && enemies[i][2] >> 8 < 160)
									spawnShot(0, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1364, true, 0);
								if (enemies[i][2] >> 8 > 320)
									enemyAlive[i] = false;
							}
						}
						break;
						// Type 8 alternates aimed arrows 32 degrees to either side every 5 ticks
						// and sweeps orbs across its stored aim in a 61-tick loop.
						case 8:
						{
							if (enemies[i][7] % 10 == 0)
								spawnShot(0, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1023, true, 32);
							if (enemies[i][7] % 10 == 5)
								spawnShot(0, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1023, true, -32);
							// The aim is taken once per loop, on tick 1.
							if (enemies[i][7] == 1)
								enemyAngle[i] = angleTo(enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8));
							// Even ticks 2 to 8 fire at the aim -6, -2, +2 and +6 degrees, and
							// ticks 32 to 38 sweep back from +6 to -6.
							if (enemies[i][7] > 1 && enemies[i][7] < 10)
							{
								if (enemies[i][7] % 2 == 0)
									spawnShot(1, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1023, false, (enemyAngle[i] - 10) + ((enemies[i][7] % 10) << 1));
							}
							if (enemies[i][7] > 30 && enemies[i][7] < 40)
							{
								if (enemies[i][7] % 2 == 0)
									spawnShot(1, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1023, false, (enemyAngle[i] + 10) - ((enemies[i][7] % 10) << 1));
							}
							// Resetting age to 0 makes the next frame tick 1 again, which re-aims
							// the pattern.
							if (enemies[i][7] > 60)
								enemies[i][7] = 0;
						}
						break;
						case 10:
						{
							// Type 10 sheds sideways speed by 85 every 6 ticks and snaps to 0 on
							// the last step.
							if (enemies[i][7] % 6 == 0 && enemies[i][3] != 0)
							{
								if (enemies[i][3] > 0)
								{
									if (enemies[i][3] < 85)
										enemies[i][3] = 0;
									else
										enemies[i][3] -= 85;
								}
								else if (enemies[i][3] < 0)
								{
									if (enemies[i][3] > -85)
										enemies[i][3] = 0;
									else
										enemies[i][3] += 85;
								}
							}
							// Rising from below, it switches to state 1 once it is no more than
							// about 1.3 px below the ship.
							if (enemies[i][5] == 0)
							{
								enemies[i][9] = 137;
								if (enemies[i][2] - 341 < playerY)
								{
									enemies[i][6] = 1;
									enemies[i][9] = 138;
								}
							}
							if (enemies[i][5] == 1)
							{
								// At ticks 3 and 12 it turns to face the ship and fires a slow
								// aimed orb from about 6.7 px above its centre. At tick 30 it
								// flies off.
								if (enemies[i][7] == 3 || enemies[i][7] == 12)
								{
									if (enemies[i][1] > playerX)
										enemies[i][11] = 2;
									else
										enemies[i][11] = 0;
									spawnShot(1, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] - 1705, 682, true, 0);
								}
								if (enemies[i][7] == 30)
									enemies[i][6] = 2;
							}
							// Leaving: it accelerates upward by 341 every 8 ticks and is freed
							// above y -32 px.
							if (enemies[i][5] == 2)
							{
								enemies[i][9] = 137;
								if (enemies[i][7] % 8 == 0)
									enemies[i][4] -= 341;
							}
							if (enemies[i][2] >> 8 < -32)
								enemyAlive[i] = false;
						}
						break;
						// Boss
						case 11:
						{
							// Type 11 runs the same state sequence as type 5, with its own frames
							// and larger damage explosions.
							if (enemies[i][5] == 0)
							{
								enemies[i][9] = 147;
								if (GameCanvas.state == STATE_LEVEL_END)
									enemies[i][4] = 0;
								if (GameCanvas.state == STATE_BOSS_INTRO)
								{
									enemies[i][6] = 1;
								}
							}
							// Phase 1
							if (enemies[i][5] == 1)
							{
								enemies[i][9] = 148;
								if (enemies[i][7] >= 10 && enemies[i][1] >> 8 >= 80)
								{
									if (enemies[i][1] >> 8 > 160 && enemies[i][3] > -341 && enemies[i][7] % 2 == 0)
										enemies[i][3] -= 42;
								}
								else
								{
									if (enemies[i][3] < 341 && enemies[i][7] % 2 == 0)
										enemies[i][3] += 42;
								}
								if (enemies[i][7] % 180 < 90)
								{
									if (enemies[i][7] % 30 == 0)
										for (int j = 0; j < 360; j += 30)
											spawnShot(1, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1023, false, j);
								}
								else if (enemies[i][7] % 30 < 10)
									spawnShot(1, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1705, true, 0);
								if (enemies[i][8] < (2 * (maxEnemyHp / 3)))
								{
									enemies[i][6] = 2;
									startShake(8, true);
								}
								
								enemies[i][11] = enemies[i][3] > 0 ? 0 : 2;
							}
							if (enemies[i][5] == 2 || enemies[i][5] == 4)
							{ // Taken damage state
								enemies[i][9] = 149;
								spawnExplosion(
									enemies[i][1] + Device.randomInRange(-1000, 1000),
									enemies[i][2] + Device.randomInRange(-1000, 1000),
									Device.randomInRange(-1, 1),
									Device.randomInRange(-1, 1),
									Device.randomInRange(20, 60),
									1,
									1);
								
								if (enemies[i][7] > 30)
									enemies[i][6]++;
							}
							// Phase 2
							if (enemies[i][5] == 3)
							{ // faster pattern
								enemies[i][9] = 148;
								if (enemies[i][1] >> 8 < 80)
								{
									if (enemies[i][3] < 341 && enemies[i][7] % 2 == 0)
										enemies[i][3] += 42;
								}
								else
								{
									if (enemies[i][1] >> 8 > 160 && enemies[i][3] > -341 && enemies[i][7] % 2 == 0)
										enemies[i][3] -= 42;
								}
								if (enemies[i][7] % 180 < 90)
								{
									if (enemies[i][7] % 15 == 0)
										for (int j = 0; j < 360; j += 30)
											spawnShot(1, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1023, false, j + enemies[i][7]);
								}
								else if (enemies[i][7] % 20 < 10)
									spawnShot(1, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1705, true, 0);
								if (enemies[i][8] < (maxEnemyHp / 3))
								{
									enemies[i][6] = 4;
								}

								enemies[i][11] = enemies[i][3] > 0 ? 0 : 2;
							}
							if (enemies[i][5] == 5)
							{ 
								enemies[i][9] = 148;
								enemies[i][3] = enemies[i][4] = 0;
								if (enemies[i][7] % 10 == 0)
									for (int j = 0; j < 360; j += 24)
										spawnShot(1, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1364, false, j + enemies[i][7]);
							}
						}
						break;
					}

					// Movement is applied after the behaviour code, so velocity changes take
					// effect in the same frame.
					enemies[i][1] += enemies[i][3];
					enemies[i][2] += enemies[i][4];
					
					// Any enemy that falls past y 352 px is freed, whatever its type.
					if (enemies[i][2] >> 8 > 320 + 32)
						enemyAlive[i] = false;

					// Death is checked here rather than in checkHits. A slot that drops to 0 hit
					// points during checkHits is scored on the next update.
					if (enemies[i][8] <= 0)
					{
						// Kill points scale with the multiplier: 200 points at 150 give 300.
						int points = (enemyTypes[enemies[i][0]][5] * scoreMultiplier) / 100;
						score += points;
						
						// Spawns a score floater.
						int j;
						// Uses the first free popup slot. With all 32 busy no popup appears, but
						// the score still counts.
						for (j = 0; j < 32; j++)
						{
							if (!popupAlive[j])
							{
								popups[j][0] = enemies[i][1];
								popups[j][1] = enemies[i][2];
								popups[j][2] = 1;
								popups[j][3] = points;
								popupAlive[j] = true;
								break;
							}
						}
						// The type's explosionSpec row gives the count, scatter (1000 is about 4
						// px), speed and size ranges. Explosion j waits j times the delay step, so
						// they go off in sequence.
						int k = enemyTypes[enemies[i][0]][7];
						for (j = 0; j < explosionSpec[k][4]; j++)
						{
							spawnExplosion(
								enemies[i][1] + (explosionSpec[k][0] - Device.randomBelow(explosionSpec[k][0] << 1)),
								enemies[i][2] + (explosionSpec[k][0] - Device.randomBelow(explosionSpec[k][0] << 1)),
								explosionSpec[k][1] - Device.randomBelow(explosionSpec[k][1] << 1),
								explosionSpec[k][1] - Device.randomBelow(explosionSpec[k][1] << 1),
								Device.randomInRange(explosionSpec[k][2], explosionSpec[k][3]),
								j * explosionSpec[k][5],
								explosionSpec[k][6]
							);
						}

						// Type 2 fires one last aimed orb as it dies.
						if (enemies[i][0] == 2)
							spawnShot(1, enemies[i][1] + (enemyTypes[enemies[i][0]][2] << 8), enemies[i][2] + (enemyTypes[enemies[i][0]][3] << 8), 1705, true, 0);
							
						enemyAlive[i] = false;
						// Types 1 and 7 drop a pickup: kind 0 when randomBelow(10) returns 0,
						// otherwise kind 1.
						if (enemies[i][0] == 1 || enemies[i][0] == 7)
							spawnFlyer(Device.randomBelow(10) == 0 ? 0 : 1, enemies[i][1], enemies[i][2]);

						if (enemies[i][0] == 3 || enemies[i][0] == 5 || enemies[i][0] == 11 || enemies[i][0] == 99)
						{
							startShake(8, true);
						}

						// Killing a boss type ends the fight. Every enemy shot switches to shrinking,
						// with its age reset.
						if (enemies[i][0] == 5 || enemies[i][0] == 11 || enemies[i][0] == 99)
						{
							// Other enemies stay alive, but every enemy shot is made harmless at
							// once.
							GameCanvas.requestState(STATE_BOSS_DIAG);
							for (j = 0; j < 128; j++)
							{
								shotReturning[j] = true;
								shots2[j][5] = 0;
							}
						}
					}

					// Pending state changes are committed at the end of the enemy's frame and
					// restart its age at 0.
					if (enemies[i][5] != enemies[i][6])
					{
						enemies[i][5] = enemies[i][6];
						enemies[i][7] = 0;
					}
					
					if (enemyTargetable[i])
					{
						if (closestEnemy == -1)
						{
							closestEnemy = i;
							topEnemy = i;
							frontEnemy = i;
						}
						// The comparisons are strict, so ties keep the earlier slot.
						if (Math.abs(enemies[i][1] - playerX) < Math.abs(enemies[closestEnemy][1] - playerX))
							closestEnemy = i;
						// y grows downward, so topEnemy is the target lowest on the screen.
						if (enemies[i][2] > enemies[topEnemy][2])
							topEnemy = i;
						// manhattanDistance takes both x values first, then both y values.
						if (manhattanDistance(playerX, enemies[i][1], playerY, enemies[i][2]) < manhattanDistance(playerX, enemies[frontEnemy][1], playerY, enemies[frontEnemy][2]))
							frontEnemy = i;
					}
				}
			}
			int j;
			// Spawns every due row this frame, in order. The loop stops before the last row, the
			// boss. A row whose spawn finds no free slot is skipped, not retried.
			for (j = nextWaveIndex; j < waveScripts[level].length - 1 && waveScripts[level][nextWaveIndex][0] <= scrollOffset; j++)
			{
				spawnEnemy(waveScripts[level][nextWaveIndex][5], waveScripts[level][nextWaveIndex][1], waveScripts[level][nextWaveIndex][2], waveScripts[level][nextWaveIndex][3], waveScripts[level][nextWaveIndex][4], waveScripts[level][nextWaveIndex][6]);
				nextWaveIndex++;
			}
			// Effects, pickups, bullets and shots update after the enemies, and checkHits runs
			// last, so it tests the positions everything ended the frame at.
			updateExplosions();
			for (int i = 0; i < 32; i++)
				if (popupAlive[i])
				{
					// Popups drift 80/256 px right and up per frame and vanish after 19 frames.
					popups[i][0] += 80;
					popups[i][1] -= 80;
					popups[i][2]++;
					if (popups[i][2] >= 20)
						popupAlive[i] = false;
				}
			updateFlyers();
			updateBullets();
			updateShots();
			checkHits();

			// Once 60 frames pass without a hit, the multiplier drops by 1 each frame; from 250 it
			// takes 150 more frames to reach 100.
			comboTimer++;
			if (comboTimer > 60)
			{
				if (scoreMultiplier > 100)
					scoreMultiplier--;
				if (scoreMultiplier < 100)
					scoreMultiplier = 100;
			}
			// The pause request takes effect at the start of the next update.
			if (Device.consumeKey((byte)6, true) || Device.isSoftKeyPressed(1, true))
				requestMode(MODE_PAUSE);
		}

		// The displayed high score follows the score live during play.
		if (score > MainMenu.highScore)
			MainMenu.highScore = score;
	}
	
	// High level paint orchestration
	
	static void render(Graphics g)
	{
		// With a menu open, render draws the pause screen: the character strip with score, weapon
		// and shot level, and lives, then a panel behind the menu, then the menu itself.
		if (mode != MODE_NONE)
		{
			MainMenu.paintBackground(g, 1);

			Renderer.setColor(0);
			g.fillRect(0, 26, 240, hudHeight);

			Renderer.drawFrame(164 + MainMenu.selectedOption, 0, 26, 0, 0);
			Renderer.drawText(g, 1, MainMenu.characterNames[MainMenu.selectedOption], 1, 25, 1, 68, -1);

			// Text rows are spaced a quarter of the strip height apart.
			int y = 26 + (hudHeight >> 2);
			Renderer.drawText(g, 0, GameCanvas.primaryStrings[27], 135, y, 2, 6, -1);
			Renderer.drawText(g, 0, String.valueOf(score), 225, y, 2, 10, -1);

			y = y + (hudHeight >> 2);
			Renderer.drawText(g, 0, GameCanvas.primaryStrings[MainMenu.optionTextIndices[weapon]] + " x", 135, y, 2, 6, -1);
			Renderer.drawText(g, 0, String.valueOf(shotType), 225, y, 2, 10, -1);

			y = y + (hudHeight >> 2);
			Renderer.drawText(g, 0, GameCanvas.primaryStrings[28], 135, y, 2, 6, -1);

			// More than 3 lives show one icon and a count. Otherwise there is one icon per life,
			// stepping left from x 225.
			if (lives > 3)
			{
				Renderer.drawText(g, 0, "x" + lives, 225, y, 2, 10, -1);
				Renderer.drawFrame(93, (225 - Renderer.spriteInfo[93][5]) - Renderer.textWidth(0, "x" + lives, 2) - 2, y, 0, 0);
			}
			else
			{
				int w = (Renderer.spriteInfo[93][4] + 1);
				for (int i = 0; i < lives; i++)
					Renderer.drawFrame(93, (225 - Renderer.spriteInfo[93][5]) - (w * i), y, 0, 0);
			}

			Renderer.setColor(64);
			g.fillRect(0, playTop, 240, playHeight);

			OptionMenu.draw(g);

			GameCanvas.drawSoftKeys(10, 11);
			return;
		}
		
		switch (GameCanvas.state)
		{
			case STATE_INTRO:
				break;
			case STATE_LEVEL:
			case STATE_BOSS:
			case STATE_BOSS_INTRO:
			case STATE_BOSS_DIAG:
			{
				// The shake amount is used up here, so it decays per painted frame.
				if (shaking)
				{
					shakeX = Device.randomInRange(-shakeAmount >> 8, shakeAmount >> 8);
					shakeY = Device.randomInRange(-shakeAmount >> 8, shakeAmount >> 8);
					shakeAmount -= 170;
					if (shakeAmount < 0)
					{
						shaking = false;
						shakeX = 0;
						shakeY = 0;
					}
				}

				// Tiles are drawn from the bottom up, one tile apart, and pushed down by the
				// scrolled distance modulo tileSize so they wrap. A row whose scrolled position is
				// past levelLength uses the end tile.
				for (int i = 0; i < 320 + tileSize; i += tileSize)
				{
					if (i + (scrollOffset >> 8) < levelLength[level])
						Renderer.drawFrame(backdropTiles[level][0], 0 + shakeX, 320 - i + (scrollOffset >> 8) % tileSize + shakeY, 0, 0);
					else
						Renderer.drawFrame(backdropTiles[level][1], 0 + shakeX, 320 - i + (scrollOffset >> 8) % tileSize + shakeY, 0, 0);
				}
				
				// Boss warning: two black bands open to 26 px over 30 frames. They then show
				// string 49 repeated and scrolling 1 px a frame, leftward in the lower band and
				// mirrored rightward in the upper band.
				if (GameCanvas.state == STATE_BOSS)
				{
					Renderer.setRgb(0, 0, 0);

					if (GameCanvas.stateFrames < 30)
					{
						Renderer.fillRect(0, (titleBottom + 13) - (13 * GameCanvas.stateFrames / 30), 240, (26 * GameCanvas.stateFrames / 30));
						Renderer.fillRect(0, (titleTop + 13) - (13 * GameCanvas.stateFrames / 30), 240, (26 * GameCanvas.stateFrames / 30));
					}
					else
					{
						Renderer.fillRect(0, titleBottom, 240, 26);
						Renderer.fillRect(0, titleTop, 240, 26);

						int bossW = Renderer.textWidth(0, GameCanvas.primaryStrings[49], 2);
						// The two extra copies cover the partial ones at both edges as the strip
						// scrolls by up to one text width.
						int bossCount = (240 / bossW) + 2;
						int bossX = 0 - (GameCanvas.frameCount % bossW);
						for (int k = 0; k < bossCount; k++)
						{
							Renderer.drawText(g, 0, GameCanvas.primaryStrings[49], bossX, titleBottom + 13, 2, 2, -1);
							Renderer.drawText(g, 0, GameCanvas.primaryStrings[49], 240 - bossX - bossW, titleTop + 13, 2, 2, -1);
							bossX += bossW;
						}
					}
				}
				else
				{
					// In-play HUD: weapon and shot level at bottom left with the gauge above,
					// lives at bottom centre, high score at top centre and the multiplier at top
					// right.
					int cpLeft = 0;
					int hudH = Renderer.spriteInfo[90][3] + 3;
					Renderer.setRgb(0, 0, 0);
					Renderer.fillRect(0, 320 - hudH, 48, hudH);
					Renderer.fillTriangle(48, 320 - hudH, 48, 320, hudH + 48, 320);
					Renderer.drawFrame(90 + weapon, 1, 320 - Renderer.spriteInfo[90][6], 0, 0);
					Renderer.drawText(g, 0, " x " + shotType, Renderer.spriteInfo[90][3] + 2, 320 - hudH / 2 + 1, 2, 6, -1);
					// Gauge
					if (gaugeValue < 46080)
					{
						// The gauge is hidden while full. Its bar is 60 px at full, so 23040 shows
						// 30 px, and below a quarter full it blinks every 2 frames while still
						// usable.
						Renderer.setColor(0);
						Renderer.fillRect(2, 320 - hudH - 3, 60, 2);
						Renderer.setColor(gaugeReady ? 16776960 : 12303291);
						if (gaugeValue < 11520 && gaugeReady)
							Renderer.setColor(GameCanvas.frameCount % 4 < 2 ? 16777215 : 16711680);
						Renderer.fillRect(1, 320 - hudH - 4, 60 * gaugeValue / 46080, 2);
					}

					// The lives panel is sized for three icons.
					int cpHalf = (Renderer.spriteInfo[93][3] + 2) * 3 >> 1;
					Renderer.setRgb(0, 0, 0);
					Renderer.fillRect(120 - cpHalf, 320 - hudH, cpHalf << 1, hudH);
					Renderer.fillTriangle(120 - cpHalf, 320 - hudH, 120 - cpHalf, 320, (120 - cpHalf) - hudH, 320 - hudH);
					Renderer.fillTriangle(cpHalf + 120, 320 - hudH, cpHalf + 120, 320, (cpHalf + 120) + hudH, 320);
					if (lives > 3)
					{
						Renderer.drawFrame(93, 120 - Renderer.spriteInfo[93][5], (320 - Renderer.spriteInfo[93][6]) - 1, 0, 0);
						Renderer.drawText(g, 0, " x " + lives, 119, 320 - (hudH >> 1) + 1, 2, 6, -1);
					}
					else
					{
						// Centres the row of icons on x 120.
						int lifeX = 120 + Renderer.spriteInfo[93][5] - ((Renderer.spriteInfo[93][3] * lives) >> 1);
						for (int i = 0; i < lives; i++)
						{
							Renderer.drawFrame(93, lifeX, (320 - Renderer.spriteInfo[93][6]) - 1, 0, 0);
							lifeX += Renderer.spriteInfo[93][3] + 1;
						}
					}

					int w = Renderer.textWidth(0, GameCanvas.primaryStrings[22] + String.valueOf(MainMenu.highScore), 2);
					// The top panel is at least 120 px wide and grows to fit the high score text.
					cpLeft = Math.max(w >> 1, 60);
					// Formats the multiplier with two decimals: 105 shows "x1.05" and 250 shows
					// "x2.50".
					Renderer.drawText(g, 0, "x" + (scoreMultiplier / 100) + "." + (scoreMultiplier % 100 < 10 ? "0" : "") + (scoreMultiplier % 100), 239, 2, 2, 24, -1);

					Renderer.fillRect(120 - cpLeft, 0, cpLeft << 1, hudH);
					Renderer.fillTriangle(120 - cpLeft, hudH, 120 - cpLeft, 0, (120 - cpLeft) - hudH, 0);
					Renderer.fillTriangle(cpLeft + 120, hudH, cpLeft + 120, 0, (cpLeft + 120) + hudH, 0);

					Renderer.drawText(g, 0, GameCanvas.primaryStrings[22] + MainMenu.highScore, 120, 2, 2, 17, -1);

					if (GameCanvas.state == STATE_LEVEL)
					{
						// The progress marker value is 93 at the start and 0 when the boss is
						// called, drawn from y 213 up to y 120; halfway it is 47.
						int distanceY = 93 - ((93 * scrollOffset) / (((levelLength[level] - (320 - tileSize)) - tileSize) << 8));
						Renderer.setRgb(255, 255, 255);
						Renderer.drawRect(231, 118, 6, 109);
						Renderer.fillRect(233, distanceY + 120, 3, 13);
					}
				}

				// && binds first, so the bar shows throughout STATE_BOSS_INTRO and only for the
				// first 30 frames of STATE_BOSS_DIAG.
				if (GameCanvas.state == STATE_BOSS_INTRO || GameCanvas.state == STATE_BOSS_DIAG && GameCanvas.stateFrames < 30)
				{
					// The bar grows 6 px a frame to 180 as the fight begins and shrinks at the
					// same rate after the kill.
					int barLength = 180;
					if (GameCanvas.state == STATE_BOSS_INTRO && GameCanvas.stateFrames < 30)
						barLength = (6 * GameCanvas.stateFrames);
					if (GameCanvas.state == STATE_BOSS_DIAG)
						barLength = 180 - (6 * GameCanvas.stateFrames);

					Renderer.setColor(0);
					Renderer.drawRect(28, 18, barLength + 3, barHeight + 3);
					Renderer.fillTriangle(28, 18, 28, (20 + barHeight) + 2, 26 - (barHeight >> 1), 20 + (barHeight >> 1));
					Renderer.fillTriangle(barLength + 30 + 2, 18, barLength + 30 + 2, 20 + barHeight + 2, barLength + 30 + 4 + (barHeight >> 1), 20 + (barHeight >> 1));

					// With barLength 180 and half the hit points left, barWidth is 90. maxEnemyHp
					// is set on entering STATE_BOSS_INTRO.
					barWidth = (barLength * enemies[targetEnemy][8]) / maxEnemyHp;
					for (int i = 0; i < barColors.length; i++)
					{
						Renderer.setColor(barColors[i]);
						Renderer.fillRect(30, i + 20, barWidth, 1);
					}
					Renderer.setColor(0);
					// Dividers at x 90 and 150 mark thirds of the bar, the hit-point levels at
					// which the boss changes phase.
					if (barLength > 60)
						Renderer.fillRect(90, 16, 2, barHeight + 8);
					if (barLength > 120)
						Renderer.fillRect(150, 16, 2, barHeight + 8);
				}

				// This paint order puts enemy shots above everything else in the play field, and
				// the ship above bullets and explosions.
				drawEnemies();
				Renderer.drawParticles(g, mode == MODE_NONE);
				drawFlyers();
				drawBullets(g);
				drawExplosions();
				drawPopups(g);
				drawPlayer();
				drawShots();

				// Stage title: lines sweep in from both sides over 90 frames while the two texts
				// are typed one step every 2 frames after frame 10. After frame 90 the texts
				// shrink one character a frame, with a particle at the erase point.
				if (introRunning)
				{
					introTimer++;
					if (introTimer < 90)
					{
						Renderer.setColor(16777215);
						Renderer.fillRect(-240 + (introTimer << 4), 140, 120, 1);
						Renderer.fillRect(360 - (introTimer << 4), 180, 120, 1);
						// On the first frame this finds the smallest step count whose running sum
						// 1 + 2 + ... reaches 160, giving 18 steps and a sum of 171.
						if (introTimer == 1)
						{
							introOffset = 0;
							introSteps = 0;
							int step = 0;
							int f;
							for (f = 0; f < 160; f += step)
								step++;
							introSteps = step;
							introStep = f;
						}
						if (introTimer < introSteps && introTimer > (90 - introSteps))
						{
							introOffset += introStep;
							introStep++;
						}
						else
						{
							// In the other branch, the texts drift apart by 1 px every 12 frames.
							if (introTimer % 12 == 0)
								introOffset++;
						}
						if (introTimer > 9)
						{
							Renderer.drawText(g, 0, introTextA, 60, 170 - introOffset, 2, 3, (introTimer - 10) / 2);
							Renderer.drawText(g, 0, introTextB, 160, 150 + introOffset, 2, 3, (introTimer - 10) / 2);
						}
					}
					if (introTimer > 90)
					{
						// The particle x starts at 60 plus half the text width and moves left by
						// the text width divided by its length per frame. introRunning ends once
						// both texts are gone.
						int remainA = introTextA.length() - (introTimer - 90);
						int remainB = introTextB.length() - (introTimer - 90);
						int introWidthA = Renderer.textWidth(0, introTextA, 2);
						int introWidthB = Renderer.textWidth(0, introTextB, 2);
						int introXA = 60 + (introWidthA >> 1) - ((introWidthA * (introTimer - 90)) / introTextA.length());
						int introXB = 160 + (introWidthB >> 1) - ((introWidthB * (introTimer - 90)) / introTextB.length());
						if (remainA < 1 && remainB < 1)
							introRunning = false;
						if (remainA > 0)
						{
							Renderer.drawText(g, 0, introTextA, 60, 170 - introOffset, 2, 3, remainA);
							Renderer.spawnParticle(introXA << 8, (170 - introOffset) << 8, Device.randomInRange(512, 768), Device.randomInRange(-512, -768), 17, 17, Device.randomInRange(1536, 2560), Device.randomInRange(1536, 2560), (byte)30, 16777215, (byte)2);
						}
						if (remainB > 0)
						{
							Renderer.drawText(g, 0, introTextB, 160, 150 + introOffset, 2, 3, remainB);
							Renderer.spawnParticle(introXB << 8, (150 + introOffset) << 8, Device.randomInRange(512, 768), Device.randomInRange(-512, -768), 17, 17, Device.randomInRange(1536, 2560), Device.randomInRange(1536, 2560), (byte)30, 16777215, (byte)2);
						}
					}
				}
				GameCanvas.drawSoftKeys(-1, 13);
			}
			break;
			case STATE_LEVEL_END:
			{
				// Dialog screen: the frozen play view under two half-transparent bands, with the
				// stage banner and name at the top and the character portrait and name below.
				for (int i = 0; i < 320 + tileSize; i += tileSize)
				{
					if (i + (scrollOffset >> 8) < levelLength[level])
						Renderer.drawFrame(backdropTiles[level][0], 0 + shakeX, 320 - i + (scrollOffset >> 8) % tileSize + shakeY, 0, 0);
					else
						Renderer.drawFrame(backdropTiles[level][1], 0 + shakeX, 320 - i + (scrollOffset >> 8) % tileSize + shakeY, 0, 0);
				}

				drawEnemies();
				drawFlyers();
				drawPlayer();

				Renderer.fillAlphaRect(g, 0, 53, 240, hudHeight, 0, 128);
				Renderer.drawFrame(stageBanners[level], 0, 53, 0, 0);
				Renderer.drawText(g, 1, stageNames[level], 1, 52, 1, 68, -1);

				Renderer.fillAlphaRect(g, 0, hudBottomY, 240, hudHeight, 0, 128);
				Renderer.drawFrame(164 + MainMenu.selectedOption, 240 - Renderer.spriteInfo[164 + MainMenu.selectedOption][3], hudBottomY, 0, 0);
				Renderer.drawText(g, 1, MainMenu.characterNames[MainMenu.selectedOption], 239, hudBottomY - 1, 1, 72, -1);

				// Counted per painted frame.
				resultTicks++;
				// Each line is drawn twice, once one pixel right and down with style 262 and once
				// in place; the band value chooses which band.
				if (resultScripts[level][MainMenu.selectedOption][resultFrame][1] == 0)
				{
					// Centres the text block vertically in the band, using the line count the
					// renderer reports.
					int stageTop = 53 + (hudHeight >> 1) - ((Renderer.textLineCount - 1) * (Renderer.lineHeights[0] + 1) >> 1);
					Renderer.drawTextBox(g, new short[]{resultScripts[level][MainMenu.selectedOption][resultFrame][0]}, GameCanvas.primaryStrings, 121, stageTop + 1, 105, 0, 1, Renderer.lineHeights[0] + 1, 262, resultTicks << 1, resultTicks == 1);
					Renderer.drawTextBox(g, new short[]{resultScripts[level][MainMenu.selectedOption][resultFrame][0]}, GameCanvas.primaryStrings, 120, stageTop, 105, 0, 1, Renderer.lineHeights[0] + 1, 6, resultTicks << 1, resultTicks == 1);
				}
				else
				{
					int bottomY = hudBottomY + (hudHeight >> 1) - ((Renderer.textLineCount - 1) * (Renderer.lineHeights[0] + 1) >> 1);
					Renderer.drawTextBox(g, new short[]{resultScripts[level][MainMenu.selectedOption][resultFrame][0]}, GameCanvas.primaryStrings, 16, bottomY + 1, 105, 0, 1, Renderer.lineHeights[0] + 1, 262, resultTicks << 1, resultTicks == 1);
					Renderer.drawTextBox(g, new short[]{resultScripts[level][MainMenu.selectedOption][resultFrame][0]}, GameCanvas.primaryStrings, 15, bottomY, 105, 0, 1, Renderer.lineHeights[0] + 1, 6, resultTicks << 1, resultTicks == 1);
				}

				// The soft key label changes once resultTicks reaches half the string's length,
				// when the reveal count covers the whole string.
				GameCanvas.drawSoftKeys(resultTicks < (GameCanvas.primaryStrings[resultScripts[level][MainMenu.selectedOption][resultFrame][0]].length() >> 1) ? 12 : 10, 13);
			}
			break;
			case STATE_RESULTS:
			{
				// The first 30 frames fade the play view out under an overlay whose alpha rises by
				// about 8.5 per frame.
				if (GameCanvas.stateFrames < 30)
				{
					for (int i = 0; i < 320 + tileSize; i += tileSize)
					{
						if (i + (scrollOffset >> 8) < levelLength[level])
							Renderer.drawFrame(backdropTiles[level][0], 0 + shakeX, 320 - i + (scrollOffset >> 8) % tileSize + shakeY, 0, 0);
						else
							Renderer.drawFrame(backdropTiles[level][1], 0 + shakeX, 320 - i + (scrollOffset >> 8) % tileSize + shakeY, 0, 0);
					}

					drawFlyers();
					drawPlayer();
					Renderer.fillAlphaRect(g, 0, 0, 240, 320, 15658632, 256 * GameCanvas.stateFrames / 30);
				}
				else
				{
					Renderer.setColor(15658632);
					Renderer.fillRect(0, 0, 240, 320);
					int temp = 0;
					// Band height grows 1 px every 2 frames up to bonusCap. cpHalfInc is half of
					// it, so each band opens around its row.
					int cpHalfInc = (temp = Math.min((GameCanvas.stateFrames - 30) / 2, bonusCap)) >> 1;

					// Banner
					Renderer.setColor(0);
					Renderer.fillRect(0, 108 - cpHalfInc, 240, temp);
					// Text is shadowed by drawing first at +1 px with style 259, then in place
					// with style 3.
					Renderer.drawText(g, 0, "BONUS SCORE", 121, 109, 2, 259, GameCanvas.stateFrames - 30);
					Renderer.drawText(g, 0, "BONUS SCORE", 120, 108, 2, 3, GameCanvas.stateFrames - 30);

					// Time, perfect and score rows
					Renderer.fillRect(0, 160 - cpHalfInc, 240, temp);
					// Labels slide in from the left and values from the right, each by its row's
					// bonusValues offset.
					Renderer.drawText(g, 0, "TIME BONUS: ", 60 - bonusValues[0] + 1, 161, 2, 259, -1);
					Renderer.drawText(g, 0, "TIME BONUS: ", 60 - bonusValues[0], 160, 2, 3, -1);
					Renderer.drawText(g, 0, String.valueOf(0), 180 + bonusValues[0] + 1, 161, 2, 259, -1);
					Renderer.drawText(g, 0, String.valueOf(0), 180 + bonusValues[0], 160, 2, 3, -1);

					Renderer.fillRect(0, 186 - cpHalfInc, 240, temp);
					Renderer.drawText(g, 0, "PERFECT BONUS: ", 60 - bonusValues[1] + 1, 187, 2, 259, -1);
					Renderer.drawText(g, 0, "PERFECT BONUS: ", 60 - bonusValues[1], 186, 2, 3, -1);
					Renderer.drawText(g, 0, String.valueOf(0), 180 + bonusValues[1] + 1, 187, 2, 259, -1);
					Renderer.drawText(g, 0, String.valueOf(0), 180 + bonusValues[1], 186, 2, 3, -1);

					Renderer.fillRect(0, 212 - cpHalfInc, 240, temp);
					Renderer.drawText(g, 0, GameCanvas.primaryStrings[27], 60 - bonusValues[2] + 1, 213, 2, 259, -1);
					Renderer.drawText(g, 0, GameCanvas.primaryStrings[27], 60 - bonusValues[2], 212, 2, 3, -1);
					Renderer.drawText(g, 0, String.valueOf(score), 180 + bonusValues[2] + 1, 213, 2, 259, -1);
					Renderer.drawText(g, 0, String.valueOf(score), 180 + bonusValues[2], 212, 2, 3, -1);
				}

				// HUD panel
				{
					// The bottom lives panel and top high score panel are drawn in the same layout
					// as during play.
					int cpLeft = 0;
					int hudH = Renderer.spriteInfo[90][3] + 3;
					int cpHalfInc = (Renderer.spriteInfo[93][3] + 2) * 3 >> 1;

					Renderer.setRgb(0, 0, 0);
					Renderer.fillRect(120 - cpHalfInc, 320 - hudH, cpHalfInc << 1, hudH);
					Renderer.fillTriangle(120 - cpHalfInc, 320 - hudH, 120 - cpHalfInc, 320, (120 - cpHalfInc) - hudH, 320 - hudH);
					Renderer.fillTriangle(cpHalfInc + 120, 320 - hudH, cpHalfInc + 120, 320, (cpHalfInc + 120) + hudH, 320);

					if (lives > 3)
					{
						Renderer.drawFrame(93, 120 - Renderer.spriteInfo[93][5], (320 - Renderer.spriteInfo[93][6]) - 1, 0, 0);
						Renderer.drawText(g, 0, " x " + lives, 119, 320 - (hudH >> 1) + 1, 2, 6, -1);
					}
					else
					{
						int lifeX = 120 + Renderer.spriteInfo[93][5] - ((Renderer.spriteInfo[93][3] * lives) >> 1);
						for (int i = 0; i < lives; i++)
						{
							Renderer.drawFrame(93, lifeX, (320 - Renderer.spriteInfo[93][6]) - 1, 0, 0);
							lifeX += Renderer.spriteInfo[93][3] + 1;
						}
					}

					int w = Renderer.textWidth(0, GameCanvas.primaryStrings[22] + String.valueOf(MainMenu.highScore), 2);
					cpLeft = Math.max(w >> 1, 60);

					Renderer.fillRect(120 - cpLeft, 0, cpLeft << 1, hudH);
					Renderer.fillTriangle(120 - cpLeft, hudH, 120 - cpLeft, 0, (120 - cpLeft) - hudH, 0);
					Renderer.fillTriangle(cpLeft + 120, hudH, cpLeft + 120, 0, (cpLeft + 120) + hudH, 0);

					Renderer.drawText(g, 0, GameCanvas.primaryStrings[22] + MainMenu.highScore, 120, 2, 2, 17, -1);

					GameCanvas.drawSoftKeys(10, -1);
				}
			}
			break;
			case STATE_GAME_OVER:
			{
				// Game over: the last play view with enemies, pickups and shots, under a
				// translucent overlay with string 35 centred on it.
				for (int i = 0; i < 320 + tileSize; i += tileSize)
				{
					if (i + (scrollOffset >> 8) < levelLength[level])
						Renderer.drawFrame(backdropTiles[level][0], 0 + shakeX, 320 - i + (scrollOffset >> 8) % tileSize + shakeY, 0, 0);
					else
						Renderer.drawFrame(backdropTiles[level][1], 0 + shakeX, 320 - i + (scrollOffset >> 8) % tileSize + shakeY, 0, 0);
				}
				drawEnemies();
				drawFlyers();
				drawShots();
				
				Renderer.fillAlphaRect(g, 0, 0, 240, 320, 15658496, 100);
				Renderer.drawText(g, 1, GameCanvas.primaryStrings[35], 120, 160, 0, 3, -1);

				GameCanvas.drawSoftKeys(12, -1);
			}
			break;
		}
	}
	
	// Player rendering

	private static void drawPlayer()
	{
		int drawX = toScreenX(playerX >> 8);
		int drawY = toScreenY(playerY >> 8);
		int t = animTimer >> 8;
		
		// Offsets from the character's base frame: +1 banking (transform 2 for left), +2 charging,
		// +3..+10 a one-sided flame loop, and +11..+18 a flame drawn twice with transforms 0 and
		// 2. The flame frame advances every 2 units of animTimer >> 8, about every 3 frames.
		switch (playerPhase)
		{
			case 0:
				Renderer.drawFrame(playerFrames[MainMenu.selectedOption], drawX, drawY, 0, 0);
				Renderer.drawFrame(playerFrames[MainMenu.selectedOption] + 8 + 3 + (t / 2) % 8, drawX, drawY, 0, 0);
				Renderer.drawFrame(playerFrames[MainMenu.selectedOption] + 8 + 3 + (t / 2) % 8, drawX, drawY, 0, 2);
				break;
			case 1:
				Renderer.drawFrame(playerFrames[MainMenu.selectedOption] + 1, drawX, drawY, 0, 2);
				Renderer.drawFrame(playerFrames[MainMenu.selectedOption] + 3 + (t / 2) % 8, drawX, drawY, 0, 2);
				break;
			case 2:
				Renderer.drawFrame(playerFrames[MainMenu.selectedOption] + 1, drawX, drawY, 0, 0);
				Renderer.drawFrame(playerFrames[MainMenu.selectedOption] + 3 + (t / 2) % 8, drawX, drawY, 0, 0);
				break;
			case 3:
				Renderer.drawFrame(playerFrames[MainMenu.selectedOption] + 2, drawX, drawY, 0, 0);
				Renderer.drawFrame(playerFrames[MainMenu.selectedOption] + 8 + 3 + (t / 2) % 8, drawX, drawY, 0, 0);
				Renderer.drawFrame(playerFrames[MainMenu.selectedOption] + 8 + 3 + (t / 2) % 8, drawX, drawY, 0, 2);
				break;
			case 4: // Death explosion
			{
				// t counts up from 0 after the hit. The blast uses t up to 9, and nothing is drawn
				// from 10 until the respawn at 20. The ring grows 24 px in radius per unit; the
				// core grows until t is 5, then shrinks beside a widening flat flare.
				if (t < 10)
				{
					Renderer.setColor(palettes[weapon][2]);
					Renderer.drawRoundRect(drawX - t * 24, drawY - t * 24, t * 48, t * 48, t * 48, t * 48);

					if (t < 5)
					{
						Renderer.setColor(palettes[weapon][2]);
						Renderer.fillRoundRect(drawX - (t << 2), drawY - (t << 2), t << 3, t << 3, t << 3, t << 3);

						Renderer.setColor(palettes[weapon][weapon == 2 ? 1 : 0]);
						Renderer.fillRoundRect(drawX - t * 3, drawY - t * 3, t * 6, t * 6, t * 6, t * 6);
					}
					else
					{
						Renderer.setColor(palettes[weapon][2]);
						Renderer.fillRoundRect(drawX - ((10 - t) << 2), drawY - ((10 - t) << 2), (10 - t) << 3, (10 - t) << 3, (10 - t) << 3, (10 - t) << 3);
						Renderer.fillRoundRect(drawX - (t - 4) * 40, drawY - ((10 - t) << 1) - 3, (t - 4) * 80, ((10 - t) << 2) + 6, (t - 4) * 80, ((10 - t) << 2) + 6);
						Renderer.setColor(palettes[weapon][weapon == 2 ? 1 : 0]);
						Renderer.fillRoundRect(drawX - (10 - t) * 3, drawY - (10 - t) * 3, (10 - t) * 6, (10 - t) * 6, (10 - t) * 6, (10 - t) * 6);
						Renderer.fillRoundRect(drawX - ((t - 4) << 5), drawY - ((10 - t) << 1), (t - 4) << 6, (10 - t) << 2, (t - 4) << 6, (10 - t) << 2);
					}

					Renderer.setColor(16711680);
					// Each burst dot moves out by t/2 times its offsets, and its size is 2 * (10 -
					// t) divided by its divisor.
					for (int i = 0; i < burstOffsets.length; i++)
						Renderer.fillRoundRect(drawX + (t / 2) * burstOffsets[i][0], drawY + (t / 2) * burstOffsets[i][1], ((10 - t) << 1) / burstOffsets[i][2], ((10 - t) << 1) / burstOffsets[i][2], ((10 - t) << 1) / burstOffsets[i][2], ((10 - t) << 1) / burstOffsets[i][2]);
				}
			}
			break;
			case 5: // Respawning, blinking
				// Visible on 6 of every 8 frames while flying in.
				if (GameCanvas.frameCount % 8 < 6)
				{
					Renderer.drawFrame(playerFrames[MainMenu.selectedOption], drawX, drawY, 0, 0);
					Renderer.drawFrame(playerFrames[MainMenu.selectedOption] + 8 + 3 + (t / 2) % 8, drawX, drawY, 0, 0);
					Renderer.drawFrame(playerFrames[MainMenu.selectedOption] + 8 + 3 + (t / 2) % 8, drawX, drawY, 0, 2);
				}
			break;
		}
	}
	
	// Enemy pool and wave scripting

	private static int spawnEnemy(int type, int x, int y, int vx, int vy, int pal)
	{
		// Types with column 8 equal to 1 take the highest free slot and others the lowest.
		// drawEnemies paints slot 24 first, so low slots end up on top. Returns the slot, or -1
		// when all 25 are in use.
		int index = -1;
		if (enemyTypes[type][8] == 1)
		{
			for (int i = 24; i >= 0; i--)
				if (!enemyAlive[i])
				{
					index = i;
					break;
				}
		}
		else
		{
			for (int i = 0; i < 25; i++)
				if (!enemyAlive[i])
				{
					index = i;
					break;
				}
		}
		if (index != -1)
		{
			enemies[index][1] = x;
			enemies[index][2] = y;
			enemies[index][3] = vx;
			enemies[index][4] = vy;
			enemies[index][7] = 0;
			enemies[index][5] = 0;
			enemies[index][6] = 0;
			enemies[index][0] = type;
			enemies[index][8] = enemyTypes[type][4];
			enemies[index][9] = enemyTypes[type][6];
			// Column 11 is the wave row's transform, passed straight to drawFrame.
			enemies[index][11] = pal;
			enemyGround[index] = enemyTypes[type][8] == 1;
			enemyTargetable[index] = true;
			enemyAlive[index] = true;
			return index;
		}
		return -1;
	}
	
	/**
	 * Paints every live enemy in two passes, so no shadow covers a body; shadows sit 53 px below
	 * the enemy.
	 */
	private static void drawEnemies()
	{
		// First pass: shadows.
		for (int i = 24; i >= 0; i--)
		{
			if (enemyAlive[i])
			{
				if (enemyGround[i])
				{
					int drawX = toScreenX(enemies[i][1] >> 8);
					int drawY = toScreenY((enemies[i][2] >> 8)) + 53;
					// Frame 168 for types whose hit half-width equals bossHalf, 169 for all
					// others.
					Renderer.drawFrame(168 + (toScreenX(enemyTypes[enemies[i][0]][0] >> 8) == bossHalf ? 0 : 1), drawX, drawY, 0, 0);
				}
			}
		}
		
		for (int i = 24; i >= 0; i--)
		{
			if (enemyAlive[i])
			{
				int drawX = toScreenX(enemies[i][1] >> 8);
				int drawY = toScreenY(enemies[i][2] >> 8);
				
				// Decorations by type: 4 and 5 get flames from frames 110 or 121 on both sides, 3
				// and 8 get two frames above that alternate each frame, and 9 and 11 get flames
				// from 139 or 150. Type 10 shows flames only while moving in states 0 and 2; all
				// other types draw just the body.
				if (enemies[i][0] != 4 && enemies[i][0] != 5)
				{
					if (enemies[i][0] != 3 && enemies[i][0] != 8)
					{
						if (enemies[i][0] != 11 && enemies[i][0] != 9)
						{
							if (enemies[i][0] != 10)
							{
								Renderer.drawFrame(enemies[i][9], drawX, drawY, 0, enemies[i][11]);
							}
							else
							{
								Renderer.drawFrame(enemies[i][9], drawX, drawY, 0, enemies[i][11]);
								if (enemies[i][5] == 0 || enemies[i][5] == 2)
								{
									int t = (animTimer >> 8) - 4;
									Renderer.drawFrame(139 + ((t / 2) % 8), drawX - 2, drawY, 0, 2);
									Renderer.drawFrame(139 + ((t / 2) % 8), drawX + 2, drawY, 0, 0);
								}
							}
						}
						else
						{
							int t = (animTimer >> 8) - 4;
							int startFrame = 139;
							if (enemies[i][0] == 11)
								startFrame = 150;
							Renderer.drawFrame(startFrame + ((t / 2) % 8), drawX + 2, drawY, 0, 0);
							Renderer.drawFrame(startFrame + ((t / 2) % 8), drawX - 2, drawY, 0, 2);
							Renderer.drawFrame(enemies[i][9], drawX, drawY, 0, enemies[i][11]);
						}
					}
					else
					{
						Renderer.drawFrame(enemies[i][9] + 1 + ((GameCanvas.frameCount % 4) % 2), drawX - (spriteHalf >> 1), drawY - spriteHalf, 0, 0);
						Renderer.drawFrame(enemies[i][9] + 1 + ((GameCanvas.frameCount % 4) % 2), drawX + (spriteHalf >> 1), drawY - spriteHalf, 0, 0);
						Renderer.drawFrame(enemies[i][9], drawX, drawY, 0, enemies[i][11]);
					}
				}
				else
				{
					int t = (animTimer >> 8) - 4;
					int s = 110;
					if (enemies[i][0] == 4)
						s = 110;
					else
						s = 121;
					Renderer.drawFrame(s + ((t / 2) % 8), drawX + 2, drawY, 0, 0);
					Renderer.drawFrame(s + ((t / 2) % 8), drawX - 2, drawY, 0, 2);
					Renderer.drawFrame(enemies[i][9], drawX, drawY, 0, enemies[i][11]);
				}

				// The flag set by checkHits flashes the sprite for one painted frame and is
				// cleared here.
				if (enemies[i][10] == 1)
				{
					Renderer.drawFlash(enemies[i][9], drawX, drawY, enemies[i][11], -1);
					enemies[i][10] = 0;
				}
			}
		}
	}
	
	// Enemy fire

	// Fires an enemy shot; with target set, the angle is relative to the player.
	private static void spawnShot(int emitter, int x, int y, int speed, boolean target, double angle)
	{
		// No shot is created while the ship is not hittable or firing is off, which covers fly-in,
		// death, the boss approach and the dialog.
		if (!landingReady)
			return;
		if (!fireEnabled)
			return;

		// Takes the first free of 128 slots; the shot is dropped when all are busy.
		for (int i = 0; i < 128; i++)
		{
			if (!shotAlive[i])
			{
				shots2[i][0] = emitter;
				shots2[i][1] = x;
				shots2[i][2] = y;
				shots2[i][5] = 0;
				shotAngle[i] = angle;
				if (target)
					shotAngle[i] = angleTo(x, y) + angle;
				// Speed is in 1/256 px per frame along the heading. 1364 at 90 degrees gives vx 0
				// and vy 1364, about 5.3 px down each frame.
				double r = Math.toRadians(shotAngle[i]);
				shots2[i][3] = (int)(Math.cos(r) * speed);
				shots2[i][4] = (int)(Math.sin(r) * speed);

				if (emitter == 0)
				{
					// Triangle corners for the arrow-shaped shot.
					shotArc[i][0] = (int)(Math.cos(r) * shotRadius);
					shotArc[i][1] = (int)(Math.sin(r) * shotRadius);
					// The back corners lie 145 degrees to either side of the heading, the same
					// distance out as the tip.
					r = Math.toRadians((shotAngle[i] + 120) + 25);
					shotArc[i][2] = (int)(Math.cos(r) * shotRadius);
					shotArc[i][3] = (int)(Math.sin(r) * shotRadius);
					r = Math.toRadians((shotAngle[i] + 240) - 25);
					shotArc[i][4] = (int)(Math.cos(r) * shotRadius);
					shotArc[i][5] = (int)(Math.sin(r) * shotRadius);
				}

				shotAlive[i] = true;
				shotReturning[i] = false;
				return;
			}
		}
	}

	private static void updateShots()
	{
		for (int i = 0; i < 128; i++)
		{
			if (shotAlive[i])
			{
				// Age counts for moving and cancelled shots alike. The boss kill resets it, so a
				// cancelled shot lives exactly shotRadius frames.
				shots2[i][5]++;
				if (!shotReturning[i])
				{
					// Shots die once they leave the screen.
					shots2[i][1] += shots2[i][3];
					shots2[i][2] += shots2[i][4];
					// The shot stays alive within 0..320 px down and -32..272 px across.
					if (shots2[i][2] >> 8 < 0 || shots2[i][2] >> 8 > 320 || shots2[i][1] >> 8 < -32 || shots2[i][1] >> 8 > 272)
						shotAlive[i] = false;
				}
				else
				{
					if (shots2[i][5] == shotRadius)
						shotAlive[i] = false;
				}
			}
		}
	}
	
	private static void drawShots()
	{
		for (int i = 0; i < 128; i++)
		{
			if (shotAlive[i])
			{
				int drawX = toScreenX(shots2[i][1] >> 8);
				int drawY = toScreenY(shots2[i][2] >> 8);
				if (!shotReturning[i])
				{
					switch (shots2[i][0])
					{
						case 0:
							{
								// Arrows flicker between the two colours of colorPairs row 2 on
								// alternate frames.
								Renderer.setColor(colorPairs[2][GameCanvas.frameCount % 2]);
								Renderer.fillTriangle(drawX + shotArc[i][0], drawY + shotArc[i][1], drawX + shotArc[i][2], drawY + shotArc[i][3], drawX + shotArc[i][4], drawY + shotArc[i][5]);
							}
							break;
						case 1:
							{
								// Orbs pulse, with the outer size cycling through shotRadius +
								// 0..3 as they age.
								int s = shotRadius + (shots2[i][5] % 4);
								Renderer.setColor(colorPairs[2][1]);
								Renderer.fillRoundRect(drawX - (s >> 1), drawY - (s >> 1), s, s, s, s);

								s = shotRadius2 + (shots2[i][5] % 4);
								Renderer.setColor(colorPairs[2][0]);
								Renderer.fillRoundRect(drawX - (s >> 1), drawY - (s >> 1), s, s, s, s);
							}
							break;
					}
				}
				else // Cancelled shots shrink away
				{
					// A cancelled shot draws a filled disc shrinking from shotRadius by 1 px a
					// frame and a ring growing from shotRadius2, doubled during the first half of
					// the shrink.
					int s = shotRadius - shots2[i][5];
					switch (shots2[i][0])
					{
						case 0:
						case 1:
							{
								Renderer.setColor(colorPairs[2][1]);
								Renderer.fillRoundRect(drawX - (s >> 1), drawY - (s >> 1), s, s, s, s);
								s = shotRadius2 + shots2[i][5];
								Renderer.setColor(colorPairs[2][0]);
								Renderer.drawRoundRect(drawX - (s >> 1), drawY - (s >> 1), s, s, s, s);

								if (shots2[i][5] < shotRadius >> 1)
									Renderer.drawRoundRect(drawX - (s >> 1) + 1, drawY - (s >> 1) + 1, s - 2, s - 2, s - 2, s - 2);
							}
							break;
					}
				}
			}
		}
	}

	// Geometry helpers

	private static int manhattanDistance(int x1, int x2, int y1, int y2)
	{
		return Math.abs(x1 - x2) + Math.abs(y1 - y2);
	}
	
	/**
	 * With 240 on both sides this returns x unchanged while x * 240 fits in an int; toScreenY does
	 * the same with 320.
	 */
	private static int toScreenX(int x)
	{
		return (x * 240) / 240;
	}
	private static int toScreenY(int y)
	{
		return (y * 320) / 320;
	}

	// Aiming

	// Angle in degrees from the given point towards the player.
	private static double angleTo(int x1, int y1)
	{
		// Angle from (x1, y1) to the ship in degrees with y down, computed as atan2(dy, dx)
		// through arcTan: 0 points right and 90 straight down. Both differences come from ints, so
		// they are finite. When the point equals the ship's position both are 0 and the result is
		// NaN; Java casts NaN to 0, so a shot on that heading gets zero velocity.
		double ang = playerY - y1;
		double quant = playerX - x1;
		double phase = ang;
		double atan2;

		compute:
		{
			if (Double.isNaN(ang) || Double.isNaN(quant))
			{
				atan2 = Double.NaN;
				break compute;
			}

			if (Double.isInfinite(phase))
			{
				if (phase > 0.0)
				{
					if (Double.isInfinite(quant))
					{
						atan2 = quant > 0.0 ? DP_PI_DIV_4 : 2.356194490192345;
						break compute;
					}
					if (quant != 0.0)
					{
						atan2 = DP_PI_DIV_2;
						break compute;
					}
				}
				else
				{
					if (Double.isInfinite(quant))
					{
						atan2 = quant > 0.0 ? -DP_PI_DIV_4 : -2.356194490192345;
						break compute;
					}
					if (quant != 0.0)
					{
						atan2 = -DP_PI_DIV_2;
						break compute;
					}
				}
			}
			else if (phase == 0.0)
			{
				if (quant > 0.0)
				{
					atan2 = phase;
					break compute;
				}
				if (quant < 0.0)
				{
					atan2 = DP_PI;
					break compute;
				}
			}
			else if (Double.isInfinite(quant))
			{
				if (quant > 0.0)
				{
					if (phase > 0.0)
					{
						atan2 = 0.0;
						break compute;
					}
					if (phase < 0.0)
					{
						atan2 = -0.0;
						break compute;
					}
				}
				else
				{
					if (phase > 0.0)
					{
						atan2 = DP_PI;
						break compute;
					}
					if (phase < 0.0)
					{
						atan2 = -DP_PI;
						break compute;
					}
				}
			}
			else if (quant == 0.0)
			{
				if (phase > 0.0)
				{
					atan2 = DP_PI_DIV_2;
					break compute;
				}
				if (phase < 0.0)
				{
					atan2 = -DP_PI_DIV_2;
					break compute;
				}
			}

			// When |dx| > |dy| the ratio is at most 1. Otherwise the angle is pi/2 minus
			// atan(dx/dy), keeping the sign of that quotient.
			if (Math.abs(quant) > Math.abs(phase))
			{
				atan2 = arcTan(phase / quant);
			}
			else
			{
				double inverse = arcTan(quant / phase);
				if (inverse < 0.0)
					atan2 = -DP_PI_DIV_2 - inverse;
				else
					atan2 = DP_PI_DIV_2 - inverse;
			}

			// For dx < 0 the result is moved into the left half-plane by adding or subtracting pi.
			// For dx -1, dy 2 the inner value -1.107 plus pi gives 2.034 radians.
			if (quant < 0.0)
			{
				if (phase < 0.0)
					atan2 -= DP_PI;
				else
					atan2 += DP_PI;
			}
		}
		// Converts radians to degrees; the divisor is pi rounded to a float.
		return (atan2 * 180) / (float)Math.PI;
	}
	private static final double DP_PI = Math.PI;
	private static final double DP_PI_DIV_2 = DP_PI / 2;
	private static final double DP_PI_DIV_4 = DP_PI / 4;

	// Arctangent approximation
	private static double arcTan(double quant)
	{
		// Odd symmetry handles negative inputs and atan(x) = pi/2 - atan(1/x) handles inputs over
		// 1, leaving 0 < x <= 1.
		if (Double.isNaN(quant))
			return Double.NaN;
		if (quant == 0.0)
			return quant;

		boolean isNeg = false;
		if (quant < 0.0)
		{
			quant = -quant;
			isNeg = true;
		}

		boolean transform = false;
		if (quant > 1.0)
		{
			quant = 1.0 / quant;
			transform = true;
		}

		int iterNeeded = 0;

		// Reduce the argument below pi/12, adding pi/6 back per step.
		while (quant > 0.2617993877991494)
		{
			// Each pass applies atan(x) = pi/6 + atan((x * sqrt3 - 1) / (x + sqrt3)). For x = 1 it
			// takes two passes, 1 to 0.268 to -0.268, and the loop ends because the value is now
			// negative.
			iterNeeded++;
			double sqrt3Quant = quant * TRIGROOT3;
			quant = (sqrt3Quant - 1.0) * (1.0 / (quant + TRIGROOT3));
		}

		// A rational approximation of atan for the reduced value; its slope at 0 is 0.6031 +
		// 0.5591 / 1.4088, about 1.0. For -0.268 it gives about -0.2618, and the two pi/6 steps
		// bring that to 0.7854, which is pi/4.
		double quantSquare = quant * quant;
		double denom = quantSquare + 1.4087812;
		double temp = 0.55913709 / denom + 0.60310579;
		double result = temp - (quantSquare * 0.05160454);

		result = result * quant;
		for (int i = 0; i < iterNeeded; i++)
			result += 0.5235987755982988;

		if (transform)
			result = DP_PI_DIV_2 - result;

		if (isNeg)
			result = -result;

		return result;
	}
	private static final double TRIGROOT3 = 1.732050807569;

	// Collision handling

	private static void checkHits()
	{
		int i, j, k;
		
		for (i = 0; i < 128; i++)
		{
			if (shotAlive[i] && !shotReturning[i])
			{
				if (landingReady)
				{
					if (shots2[i][1] - playerX < 1024 && shots2[i][1] - playerX > -1024)
					{
						if (shots2[i][2] - playerY < 1024 && shots2[i][2] - playerY > -1024)
						{
							// The ship's hit box is ±4 px around its centre on both axes. A hit
							// sets phase 4 and animTimer 0 to start the death timing, clears
							// touchEnabled and landingReady, takes a life and refills the gauge.
							playerPhase = 4;
							animTimer = 0;
							velocityX = 0;
							velocityY = 0;
							chargeTimer = 0;
							touchEnabled = false;
							landingReady = false;
							lives--;
							gaugeValue = 46080;
							Device.vibrate(500);

							// Drops one power pickup for each level above 1, three at level 4,
							// though only free pickup slots are filled; the level then falls to 0.
							// These pickups cannot be collected until the fly-in ends.
							for (j = 0; j < shotType - 1; j++)
								spawnFlyer(1, playerX, playerY);
							shotType = 0;

							// landingReady is now false, so no further shot can hit this frame.
							shotAlive[i] = false;
						}
					}
				}
			}
		}
		
		for (i = 0; i < 50; i++)
		{
			if (bulletAlive[i])
			{
				if (bullets[i][7] == 0)
				{
					// Reach is read from bulletReach with the current shotType, not the level
					// stored in the bullet; 256 gives 1 px either side.
					hitReach = bulletReach[bullets[i][0]][bullets[i][7]][shotType];
					
					// A rapid bullet tests the live enemies in slot order. The first one hit takes
					// the damage and consumes the bullet.
					for (j = 0; j < 25; j++)
					{
						if (enemyAlive[j] && enemyTargetable[j])
						{
							hitLeft = enemies[j][1] - enemyTypes[enemies[j][0]][0];
							hitRight = enemies[j][1] + enemyTypes[enemies[j][0]][0];

							// A hit needs either edge of the band x ± hitReach to lie strictly
							// inside the enemy's x range. Reach 256 at x 100 px against an enemy
							// spanning 95 to 105 px puts 101 inside, so it hits.
							if (bullets[i][1] + hitReach > hitLeft && bullets[i][1] + hitReach < hitRight || bullets[i][1] - hitReach > hitLeft && bullets[i][1] - hitReach < hitRight)
							{
								hitTop = enemies[j][2] - enemyTypes[enemies[j][0]][1];
								hitBottom = enemies[j][2] + enemyTypes[enemies[j][0]][1];

								if (bullets[i][2] > hitTop && bullets[i][2] < hitBottom)
								{
									// Damage comes from row 0 at the current shotType. Weapon 0 at
									// level 1 does 8, so a type 0 enemy with 40 hit points dies
									// after 5 hits.
									enemies[j][8] -= bulletDamage[bullets[i][0]][0][shotType];
									bulletAlive[i] = false;
									// Each hit gives 10 points, restarts the combo window and adds
									// 0.01 to the multiplier, capped at x5.00.
									score += 10;
									comboTimer = 0;
									scoreMultiplier++;
									if (scoreMultiplier > 500)
									{
										scoreMultiplier = 500;
									}
		
									// Three sparks in weapon colours start from a random point
									// near the hit, up to 5 px to either side and up to 10 px
									// below.
									int u = -1280 + Device.randomBelow(2560);
									int v = Device.randomBelow(2560);
									
									for (k = 0; k < 3; k++)
									{
										int dirX = -512 + Device.randomBelow(1024);
										int dirY = 256 + Device.randomBelow(512);
										int seq = Device.randomInRange(512, 1024);
										
										Renderer.spawnParticle
										(
											bullets[i][1] + u,
											bullets[i][2] + v,
											dirX,
											dirY,
											0,
											0,
											seq,
											seq,
											(byte)10,
											palettes[bullets[i][0]][Device.randomBelow(4)],
											(byte)0
										);
									}
									enemies[j][10] = 1;
									break;
								}
							}
						}
					}
				}
				
				if (bullets[i][7] == 1)
				{
					switch (bullets[i][0])
					{
						case 0:
							// After 15 ticks of charging, weapon 0 damages frontEnemy every frame.
							// Each hit scores 5 points and does not raise the multiplier.
							if (frontEnemy != -1 && bullets[i][5] >= 15)
							{
								// With the type 5 boss at 4800 hit points and level 2 damage of 6
								// per frame, about 800 frames of beam are needed.
								enemies[frontEnemy][8] -= bulletDamage[bullets[i][0]][1][shotType];

								score += 5;
								comboTimer = 0;		

								int u = Device.randomInRange(-1280, 1280);
								int v = Device.randomBelow(2560);
								
								for (k = 0; k < 3; k++)
								{
									int dirX = Device.randomInRange(-512, 512);
									int dirY = 256 + Device.randomBelow(512);
									int seq = Device.randomInRange(512, 768);
									
									Renderer.spawnParticle
									(
										enemies[frontEnemy][1] + u,
										enemies[frontEnemy][2] + v,
										dirX,
										dirY,
										0,
										0,
										seq,
										seq,
										(byte)10,
										palettes[bullets[i][0]][Device.randomBelow(4)],
										(byte)0
									);
								}
								// The target flashes on 2 of every 4 frames.
								if (GameCanvas.frameCount % 4 < 2)
									enemies[frontEnemy][10] = 1;
							}
						break;
						case 1:
						case 2:
							{
								// u ends as the hit enemy; -1 means nothing blocks the beam.
								int u = -1;
								
								for (j = 0; j < 25; j++)
								{
									// Only enemies between the beam's tip and the ship count. Each
									// match pulls the tip down to that enemy, and later candidates
									// must lie below the new tip, so the final u is the matching
									// enemy with the largest y still above the ship.
									if (enemyAlive[j] && enemyTargetable[j] && enemies[j][2] > bullets[i][2] && enemies[j][2] < playerY)
									{
										hitLeft = enemies[j][1] - enemyTypes[enemies[j][0]][0];
										hitRight = enemies[j][1] + enemyTypes[enemies[j][0]][0];
										hitReach = bulletReach[bullets[i][0]][1][shotType];

										// The third case counts a band that covers the enemy's
										// whole width. For weapon 1 at level 2 the band is 3584,
										// 14 px either side.
										if (bullets[i][1] + hitReach > hitLeft && bullets[i][1] + hitReach < hitRight || bullets[i][1] - hitReach > hitLeft && bullets[i][1] - hitReach < hitRight || bullets[i][1] - hitReach < hitLeft && bullets[i][1] + hitReach > hitRight)
										{
											bullets[i][2] = enemies[j][2];
											u = j;
										}
									}
								}
								
								if (u != -1)
								{
									// Damage per frame comes from row 1, 8 for weapon 1 at level
									// 2, and each frame scores 5 points.
									enemies[u][8] -= bulletDamage[bullets[i][0]][1][shotType];

									score += 5;
									comboTimer = 0;
									
									int v = Device.randomInRange(-1280, 1280);
									
									for (k = 0; k < 3; k++)
									{
										int dirX = Device.randomInRange(-768, 768);
										int dirY = 512 + Device.randomBelow(512);
										int seq = Device.randomInRange(512, 768);
										
										Renderer.spawnParticle
										(
											enemies[u][1] + v,
											enemies[u][2],
											dirX,
											dirY,
											0,
											0,
											seq,
											seq,
											(byte)10,
											palettes[bullets[i][0]][Device.randomBelow(4)],
											(byte)0
										);
									}
									if (GameCanvas.frameCount % 4 < 2)
										enemies[u][10] = 1;
								}
							}
							break;
					}
				}
			}
		}
	}
	
	// Visual effects and HUD popups

	private static void startShake(int amount, boolean unused)
	{
		// Both arguments are ignored; each call restarts the shake at 2048, which is 8 px.
		shaking = true;
		shakeAmount = 2048;
	}
	
	private static void spawnFlyer(int kind, int x, int y)
	{
		// Takes the first free of the 3 slots; the pickup is dropped when all are busy.
		for (int i = 0; i < 3; i++)
		{
			if (!flyerAlive[i])
			{
				flyers[i][6] = 0;
				flyers[i][5] = 0;
				flyers[i][4] = kind;
				flyers[i][0] = x;
				flyers[i][1] = y;
				// The start is 2 px a frame on each axis, cycling through down-right, down-left,
				// up-right and up-left as flyerCount rises.
				flyers[i][2] = flyerCount % 2 == 0 ? 512 : -512;
				flyers[i][3] = flyerCount % 4 < 2 ? 512 : -512;
				flyerAlive[i] = true;
				flyerCount++;
				return;
			}
		}
	}
	
	private static void updateFlyers()
	{
		for (int i = 0; i < 3; i++)
		{
			if (flyerAlive[i])
			{
				// Bouncing pickups reverse an axis at the same bounds the ship is clamped to.
				if (flyers[i][5] == 0)
				{
					flyers[i][0] += flyers[i][2];
					flyers[i][1] += flyers[i][3];
					if (flyers[i][0] > 59392)
					{
						flyers[i][0] = 59392;
						flyers[i][2] = -flyers[i][2];
					}
					if (flyers[i][0] < 2048)
					{
						flyers[i][0] = 2048;
						flyers[i][2] = -flyers[i][2];
					}
					if (flyers[i][1] > 77824)
					{
						flyers[i][1] = 77824;
						flyers[i][3] = -flyers[i][3];
					}
					if (flyers[i][1] < 4096)
					{
						flyers[i][1] = 4096;
						flyers[i][3] = -flyers[i][3];
					}
					// Collected by a playable ship, phases 0 to 3, within 9 px on both axes.
					if (playerPhase < 4)
					{
						if (flyers[i][0] - playerX < 2304 && flyers[i][0] - playerX > -2304)
						{
							if (flyers[i][1] - playerY < 2304 && flyers[i][1] - playerY > -2304)
							{
								if (flyers[i][4] == flyerKindA)
								{
									// Kind 0 adds a life, with no upper limit.
									lives++;
								}
								else if (flyers[i][4] == flyerKindB)
								{
									// At level 4 a further power pickup scores 1000 instead and
									// becomes kind 3, which changes the sprite shown as it floats
									// away.
									shotType++;
									if (shotType > 4)
									{
										shotType = 4;
										score += 1000;
										flyers[i][4] = flyerKindD;
									}
								}
								flyers[i][5] = 1;
							}
						}
					}
				}
				else if (flyers[i][5] == 1)
				{
					// Collected pickups rise 1/4 px a frame and disappear after 62 frames.
					flyers[i][1] -= 64;
					
					if (flyers[i][6]++ > 60)
						flyerAlive[i] = false;
				}
			}
		}
	}
	
	private static void drawFlyers()
	{
		for (int i = 0; i < 3; i++)
		{
			if (flyerAlive[i])
			{
				int drawX = toScreenX(flyers[i][0] >> 8);
				int drawY = toScreenY(flyers[i][1] >> 8);
				// Uncollected pickups use frame 93 + kind; collected ones use 96 + kind and show
				// on even frames only.
				if (flyers[i][5] == 0)
				{
					Renderer.drawFrame(93 + flyers[i][4], drawX, drawY, 0, 0);
				}
				else if (flyers[i][5] == 1)
				{
					if (GameCanvas.frameCount % 2 == 0)
						Renderer.drawFrame(96 + flyers[i][4], drawX, drawY, 0, 0);
				}
			}
		}
	}
	
	// Explosion effects

	private static void spawnExplosion(int originX, int originY, int speedX, int speedY, int size, int delay, int effect)
	{
		// Speed arrives in px per frame and is stored in 1/256 px. Takes the first free of 32
		// slots; the explosion is dropped otherwise.
		int i;
		for (i = 0; i < 32; i++)
		{
			if (!explosionAlive[i])
			{
				explosions[i][0] = originX;
				explosions[i][1] = originY;
				explosions[i][2] = speedX << 8;
				explosions[i][3] = speedY << 8;
				explosions[i][5] = size;
				explosions[i][6] = size;
				explosions[i][4] = 1;
				// Effect 1 is a smaller red flash.
				explosions[i][7] = 16777198;
				explosions[i][8] = delay;
				explosions[i][9] = effect;
				// Effect 1 keeps its colour for life and starts at half size; for effect 0,
				// updateExplosions recomputes a fading colour each step.
				if (effect == 1)
				{
					explosions[i][7] = 15597568;
					explosions[i][6] = size / 2;
				}
				explosionAlive[i] = true;
				return;
			}
		}
	}

	private static void updateExplosions()
	{
		for (int i = 0; i < 32; i++)
		{
			if (explosionAlive[i])
			{
				// While the delay runs the explosion does not move, and drawExplosions skips it.
				if (explosions[i][8] > 0)
					explosions[i][8]--;
				else
				{
					// Size falls linearly from 90% of the start at step 1 to 10% at step 9, and
					// the slot is freed at step 10, 9 updates after the delay.
					explosions[i][6] = explosions[i][5] - ((explosions[i][5] * explosions[i][4]) / 10);
					
					if (explosions[i][9] == 0)
					{
						// Effect 0 fades each channel; at step 5 the three 8-bit channels, high to
						// low, are 155, 130 and 105.
						explosions[i][7] = (255 - ((200 * explosions[i][4]) / 10)) << 16 | (255 - ((250 * explosions[i][4]) / 10)) << 8 | (200 - ((190 * explosions[i][4]) / 10));
					}
	
					explosions[i][0] += explosions[i][2];
					explosions[i][1] += explosions[i][3];
					explosions[i][4]++;
					
					if (explosions[i][4] >= 10)
						explosionAlive[i] = false;
				}
			}
		}
	}
	
	private static void drawExplosions()
	{
		for (int i = 0; i < 32; i++)
		{
			if (explosionAlive[i])
			{
				int drawX = toScreenX(explosions[i][0] >> 8);
				int drawY = toScreenY(explosions[i][1] >> 8);
				if (explosions[i][8] <= 0)
				{
					Renderer.setColor(explosions[i][7]);
					Renderer.fillRoundRect(drawX - (explosions[i][6] >> 1), drawY - (explosions[i][6] >> 1), explosions[i][6], explosions[i][6], explosions[i][6], explosions[i][6]);
				}
			}
		}
	}
	
	private static void drawPopups(Graphics g)
	{
		for (int i = 0; i < 32; i++)
		{
			if (popupAlive[i])
			{
				int drawX = toScreenX(popups[i][0] >> 8);
				int drawY = toScreenY(popups[i][1] >> 8);
				// Shows "+" and the points at the popup's drifting position.
				Renderer.drawText(g, 1, "+" + popups[i][3], drawX, drawY, 1, 3, -1);
			}
		}
	}
	
	// Player shots

	private static void spawnBullet(int mode, int type, int size, int x, int y, int vx, int vy)
	{
		for (int i = 0; i < 50; i++)
		{
			if (!bulletAlive[i])
			{
				// Mode 0 is rapid and 1 charged. Type is the weapon, choosing the palette,
				// damage and reach rows; size, the shot level, sets the drawn size. A bullet is
				// dropped silently when all 50 slots are used.
				bullets[i][7] = mode;
				bullets[i][0] = type;
				bullets[i][6] = size;
				bullets[i][1] = x;
				bullets[i][2] = y;
				bullets[i][3] = vx;
				// Multiplying by 30 and dividing by 30 leaves vy unchanged, so speeds stay per
				// frame.
				bullets[i][4] = vy * 30 / 30;
				bullets[i][5] = 0;
				bulletAlive[i] = true;
				return;
			}
		}
	}
	
	private static void updateBullets()
	{
		for (int i = 0; i < 50; i++)
		{
			if (bulletAlive[i])
			{
				// Rapid bullets move each frame and are freed once above the top edge; no sideways
				// limit applies.
				if (bullets[i][7] == 0)
				{
					// move rapid shot up the screen
					bullets[i][2] += bullets[i][4];
					bullets[i][1] += bullets[i][3];
					if (bullets[i][2] < 0)
						bulletAlive[i] = false;
				}
				else if (bullets[i][7] == 1)
				{
					bullets[i][5]++;
					// The charged bullet survives only while chargeTimer is nonzero and the ship
					// is not flying in. Weapon 0's bullet stays where it spawned, because
					// drawBullets and checkHits use the ship and frontEnemy instead.
					if (chargeTimer != 0 && playerPhase != 5)
					{ // Charged shot follows the player while held
						switch (bullets[i][0])
						{
							case 0:
								break;
							case 1:
							case 2:
								bullets[i][1] = playerX;
								// Weapon 1 and 2 beams extend upward 1 px faster each frame and
								// stop at the top edge. checkHits pulls the tip back to a blocking
								// enemy.
								bullets[i][4] += 256;
								bullets[i][2] -= bullets[i][4];
								if (bullets[i][2] < 0)
									bullets[i][2] = 0;
								break;
						}
					}
					else
						bulletAlive[i] = false;
				}
			}
		}
	}
	
	// Player shot drawing

	private static void drawBullets(Graphics g)
	{
		for (int i = 0; i < 50; i++)
		{
			if (bulletAlive[i])
			{
				int drawX = toScreenX(bullets[i][1] >> 8);
				int drawY = toScreenY(bullets[i][2] >> 8);
				int dist = 0;
				
				if (bullets[i][7] == 0) // Rapid shots
				{
					switch (bullets[i][0])
					{
						// Weapon 0 draws shot level + 1 vertical streaks 4 px apart, starting 1 +
						// 2 * level px left of centre; level 2 gives streaks at -5, -1 and +3.
						case 0:
						{
							int s = toScreenY(4 + bullets[i][6]);
							for (dist = 0; dist < bullets[i][6] + 1; dist++)
							{
								Renderer.setColor(palettes[bullets[i][0]][2]);
								g.fillRect((drawX - 1 - (bullets[i][6] << 1)) + (dist << 2), drawY + bullets[i][6], 1, s);
								Renderer.setColor(palettes[bullets[i][0]][0]);
								g.fillRect((drawX - 1 - (bullets[i][6] << 1)) + (dist << 2), drawY, 1, s >> 1);
							}
						}
						break;
						// Weapon 1 draws an outer ellipse (4 + level) * 4 px wide and a smaller
						// inner one in the core colour.
						case 1:
						{
							int w = toScreenX((4 + bullets[i][6]) << 2);
							int h = toScreenY((2 + bullets[i][6]) << 1);
							Renderer.setColor(palettes[bullets[i][0]][2]);
							Renderer.fillRoundRect(drawX - (w >> 1), drawY - (h >> 1), w, h, w, h);
		
							w = toScreenX((2 + bullets[i][6]) << 2);
							h = toScreenY((1 + bullets[i][6]) << 1);
							Renderer.setColor(palettes[bullets[i][0]][0]);
							Renderer.fillRoundRect(drawX - (w >> 1), drawY - (h >> 1), w, h, w, h);
						}
						break;
						// Weapon 2 draws a ball with level + 1 pairs of trailing lines below it,
						// shorter further out, and a smaller core.
						case 2:
						{
							int w = toScreenX((1 + bullets[i][6]) << 2);
							int h = toScreenY((1 + bullets[i][6]) << 2);
							Renderer.setColor(palettes[bullets[i][0]][2]);
							Renderer.fillRoundRect(drawX - (w >> 1), drawY - (h >> 1), w, h, w, h);
		
							for (dist = 0; dist < Math.max(1, toScreenX(bullets[i][6] + 1)); dist++)
							{
								h = toScreenY((bullets[i][6] + 2 - dist) * 5);
								g.fillRect(drawX - 1 - (dist << 1), drawY, 2, h);
								g.fillRect(drawX - 1 + (dist << 1), drawY, 2, h);
							}
							w = toScreenX((1 + bullets[i][6]) << 1);
							h = toScreenY((1 + bullets[i][6]) << 1);
							Renderer.setColor(palettes[bullets[i][0]][1]);
							Renderer.fillRoundRect(drawX - (w >> 1), drawY - (h >> 1), w, h, w, w);
						}
						break;
					}
				}
				else if (bullets[i][7] == 1) // Charged Shots
				{
					// Charged shots are drawn from the ship's current position.
					int x2 = toScreenX(playerX >> 8);
					int y2 = toScreenY(playerY >> 8);
					
					switch (bullets[i][0])
					{
						case 0:
						{
							// For its first 15 frames weapon 0 shows a charging triangle of beams.
							// After that the beam shows on 2 of every 4 frames, aimed at
							// frontEnemy or straight off the top.
							if (bullets[i][5] < 15)
							{ // Still charging
								Renderer.drawBeam(g, x2 - 30, y2, x2, y2 - 20, 1, 3, palettes[bullets[i][0]][0]);
								Renderer.drawBeam(g, x2 + 30, y2, x2, y2 - 20, 1, 3, palettes[bullets[i][0]][0]);
								Renderer.drawBeam(g, x2 - 30, y2, x2 + 30, y2, 1, 3, palettes[bullets[i][0]][0]);
							}
							else
							{ // Beams to the nearest enemy, or straight up
								if (GameCanvas.frameCount % 4 < 2)
								{
									if (frontEnemy != -1)
									{
										int frontX = toScreenX(enemies[frontEnemy][1] >> 8);
										int frontY = toScreenY(enemies[frontEnemy][2] >> 8);
										
										// depth rises by 1 for every 45 px of vertical distance
										// between the ship and the target.
										int depth = (Math.abs(playerY - enemies[frontEnemy][2]) >> 8) / 45;
										// Extra strands by level: positions 0 and 2 use the
										// weapon's colour and 1 and 3 use palettes[2][1], so level
										// 4 adds four strands. The last beam's fifth argument
										// grows with shotType / 2.
										for (int i2 = 0; i2 < shotType; i2++)
											if (i2 == 0 || i2 == 2)
												Renderer.drawBeam(g, x2, y2, frontX, frontY, 1, 1 + depth, palettes[bullets[i][0]][2]);
										for (int i2 = 0; i2 < shotType; i2++)
											if (i2 == 1 || i2 == 3)
												Renderer.drawBeam(g, x2, y2, frontX, frontY, 1, 1 + depth, palettes[2][1]);
										Renderer.drawBeam(g, x2, y2, frontX, frontY, 1 + (shotType / 2), 1 + depth, palettes[bullets[i][0]][0]);
									}
									else
									{
										int depth = (playerY >> 8) / 45;
										for (int i2 = 0; i2 < shotType; i2++)
											if (i2 == 0 || i2 == 2)
												Renderer.drawBeam(g, x2, y2, x2, -10, 1, 1 + depth, palettes[bullets[i][0]][2]);
										for (int i2 = 0; i2 < shotType; i2++)
											if (i2 == 1 || i2 == 3)
												Renderer.drawBeam(g, x2, y2, x2, -10, 1, 1 + depth, palettes[2][1]);
										Renderer.drawBeam(g, x2, y2, x2, -10, 1 + (shotType / 2), 1 + depth, palettes[bullets[i][0]][0]);
									}
								}
							}
						}
						break;
						case 1:
						{
							// Weapon 1 draws one segment per 16 px from the ship to the tip, each
							// wider than the last, swayed by wobble and moved up 6 px a frame
							// modulo 16 so the beam appears to flow.
							for (int i2 = 0; i2 < ((y2 - drawY) / 16) + 1; i2++)
							{
								int w = i2 + toScreenX(4 + ((bullets[i][6] * i2) / 3));
								
								int h = w >> 1;
								int px = (x2 - w) + wobble[(GameCanvas.frameCount + i2) % wobble.length];
								int py = (y2 - (i2 << 4)) - ((GameCanvas.frameCount * 6) % 16);
								
								Renderer.setColor(palettes[bullets[i][0]][2]);
								Renderer.fillRect((px + h), (py - 3), w, 16);
								Renderer.setColor(palettes[bullets[i][0]][0]);
								Renderer.fillRect(px, (py - 1), h, 3);
								Renderer.fillRect(px + h, py, w + h, 3);
								Renderer.fillRect((px - 1), (py - 3), 4, 3);
								Renderer.fillRect(px, py - 4, h, 1);

								Renderer.setColor(palettes[bullets[i][0]][1]);
								Renderer.fillRect(px + (w << 1) - 4, py + 3, 3, 1);
								Renderer.fillRect(px + (w << 1) - 5, py + 4, 2, 1);

								// Random sparks, roughly 1 in 30 per segment and side each frame.
								if (Device.randomBelow(30) == 0)
									Renderer.spawnParticle((px + h) << 8, py << 8, Device.randomInRange(-512, -256), Device.randomInRange(-512, -256), 50, 0, Device.randomInRange(256, 768), Device.randomInRange(256, 768), (byte)30, palettes[bullets[i][0]][1 + (GameCanvas.frameCount % 3)], (byte)0);
								if (Device.randomBelow(30) == 1)
									Renderer.spawnParticle((px + h) << 8, py << 8, Device.randomInRange(256, 512), Device.randomInRange(-512, -256), -50, 0, Device.randomInRange(256, 768), Device.randomInRange(256, 768), (byte)30, palettes[bullets[i][0]][1 + (GameCanvas.frameCount % 3)], (byte)0);
							}
						}
						break;
						case 2:
						{
							// This writes the bullet's age back, so the width pulses in a 4-frame
							// loop; at level 2 the drawn age cycles 20, 21, 22, 23.
							if (bullets[i][5] > 15 + (bullets[i][6] << 2))
								bullets[i][5] = 12 + (bullets[i][6] << 2);
								
							int w = toScreenX(bullets[i][5]);
							int h = toScreenY((6 + bullets[i][5]) << 1);
							// Three nested layers, each colour index cycling with the frame, with
							// a round glow at the ship.
							Renderer.setColor(palettes[bullets[i][0]][2 + (GameCanvas.frameCount % 3)]);
							Renderer.fillRect(x2 - (w >> 1), drawY, w, y2 - drawY);
							Renderer.fillRoundRect(x2 - (h >> 1), y2 - (h >> 1), h, h, h, h);
		
							w = toScreenX(bullets[i][5] - (bullets[i][5] >> 2));
							Renderer.setColor(palettes[bullets[i][0]][1 + (GameCanvas.frameCount % 3)]);
							Renderer.fillRect(x2 - (w >> 1), drawY, w, y2 - drawY);
							Renderer.fillRoundRect(x2 - (h >> 2), y2 - (h >> 2), h >> 1, h >> 1, h >> 1, h >> 1);
		
							w = toScreenX(bullets[i][5] >> 1);
							h = toScreenY(bullets[i][5] << 1);
							Renderer.setColor(palettes[bullets[i][0]][0 + (GameCanvas.frameCount % 3)]);
							Renderer.fillRect(x2 - (w >> 1), drawY, w, y2 - drawY);
							Renderer.fillRoundRect(x2 - (h >> 1), y2 - (h >> 1), h, h, h, h);
							// Walks the beam in 5 px steps, with a 1 in 60 chance of a spark on
							// each side.
							for (int i2 = bullets[i][2]; i2 < playerY; i2 += 1280)
							{
								if (Device.randomBelow(60) == 0)
									Renderer.spawnParticle(playerX - ((bullets[i][5] / 2) << 8), i2, -256, -256, 17, 17, Device.randomInRange(256, 768), Device.randomInRange(256, 768), (byte)15, palettes[bullets[i][0]][1 + (GameCanvas.frameCount % 3)], (byte)0);
								if (Device.randomBelow(60) == 1)
									Renderer.spawnParticle(playerX + ((bullets[i][5] / 2) << 8), i2, 256, -256, -17, 17, Device.randomInRange(256, 768), Device.randomInRange(256, 768), (byte)15, palettes[bullets[i][0]][1 + (GameCanvas.frameCount % 3)], (byte)0);
							}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * animTimer rise per frame in 8.8 fixed point, two thirds of a unit.
	 */
	private static final int ANIM_STEP = 170;
	/**
	 * Frames between successive bonus rows starting to slide in.
	 */
	private static final int BONUS_ROW_DELAY = 5;
	private static final short MENU_X = 15;

	/**
	 * State ids that this class compares against GameCanvas.state and passes to requestState.
	 */
	private static final int STATE_TITLE = 7;
	private static final int STATE_CHARACTERS = 11;
	private static final int STATE_INTRO = 20;
	private static final int STATE_LEVEL = 21;
	private static final int STATE_BOSS = 22;
	private static final int STATE_LEVEL_END = 23;
	private static final int STATE_BOSS_INTRO = 24;
	private static final int STATE_BOSS_DIAG = 25;
	private static final int STATE_RESULTS = 26;
	private static final int STATE_GAME_OVER = 27;
	
	/**
	 * Stage title lines, built on STATE_INTRO entry and read by the intro animation in render.
	 */
	private static String introTextA;
	private static String introTextB;
}
