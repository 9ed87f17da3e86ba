/*
 * Drives the front-end screens before gameplay, chosen by GameCanvas.state: the intro logo
 * sequence (1), language and sound setup (2, 3, 10), asset loading (7), the main, options and exit
 * menus (4, 5, 6), the about and help pages (8, 9) and character selection (11). enter() prepares
 * a state by resetting its fields or by building an OptionMenu from the row tables through
 * buildMenu. update() reads keys and moves between states with GameCanvas.requestState, and
 * paint() draws from the same static fields. The menus share activeRows, activeTypes and
 * activeHelpIds, so OptionMenu.selectedRow indexes them only after buildMenu has run for the
 * current state.
 */
import javax.microedition.lcdui.Graphics;

public final class MainMenu {

	/**
	 * Indexed by GameCanvas.state to give the title passed to OptionMenu.setup; for example state
	 * 5 gets 24 and state 10 gets 25, while the language and main menu slots hold -1.
	 */
	private static byte[] titleIds = { -1, -1, -1, 9, -1, 24, 6, -1, -1, -1, 25, -1 };

	/**
	 * Each row table pairs with a help-id table of the same length: rows[i] holds the string ids
	 * handed to OptionMenu for row i, and helpIds[i] picks the primaryStrings entry scrolled along
	 * the bottom bar while that row is selected. A row with several ids, such as sound row {12,
	 * 13, 14}, gets a value in OptionMenu.selections.
	 */
	private static byte[][] languageRows = { { 0 }, { 1 } };
	private static byte[] languageHelpIds = { 46, 46 };
	private static byte[][] soundRows = { { 12, 13, 14 }, { 11 } };
	private static byte[] soundHelpIds = { 37, 37 };
	private static byte[][] mainRows = { { 1 }, { 2 }, { 3 }, { 4 } };
	/**
	 * mainTypes are the states requested when a row is chosen. optionTypes use -1 for rows that
	 * change a value in place.
	 */
	private static byte[] mainTypes = { 11, 5, 9, 8 };
	private static byte[] mainHelpIds = { 38, 39, 40, 41 };
	private static byte[][] optionRows = { { 11, 12, 13, 14 }, { 15, 16 }, { 17 }, { 18 } };
	private static byte[] optionTypes = { -1, -1, 10, 4 };
	private static byte[] optionHelpIds = { 37, 43, 46, 44 };
	private static byte[][] exitRows = { { 8 }, { 7 } };
	private static byte[] exitHelpIds = { 45, 45 };
	/**
	 * Rebuilt by buildMenu with only the rows actually shown, so their indices line up with
	 * OptionMenu.selectedRow even when optional rows are left out.
	 */
	private static byte[][] activeRows;
	private static byte[] activeTypes;
	private static byte[] activeHelpIds;
	/**
	 * bottomY is the top of the 26-pixel ticker bar, and startY lies midway between the 80-pixel
	 * header and that bar; with softKeyHeight 20, bottomY is 264 and startY is 172.
	 */
	private static int bottomY = 294 - GameCanvas.softKeyHeight - 10;
	private static short startY = (short) ((80 + bottomY) >> 1);
	/**
	 * 32 entries running blue to white and back; the length sets the frames per intro phase and
	 * the width of the sliding bars in paint.
	 */
	private static int[] colorRamp = { 0x0000FF, 0x1111FF, 0x2222FF, 0x3333FF, 0x4444FF, 0x5555FF, 0x6666FF, 0x7777FF,
			0x8888FF, 0x9999FF, 0xAAAAFF, 0xBBBBFF, 0xCCCCFF, 0xDDDDFF, 0xEEEEFF,
			0xFFFFFF, 0xFFFFFF, 0xEEEEFF, 0xDDDDFF, 0xCCCCFF, 0xBBBBFF, 0xAAAAFF,
			0x9999FF, 0x8888FF, 0x7777FF, 0x6666FF, 0x5555FF, 0x4444FF, 0x3333FF,
			0x2222FF, 0x1111FF, 0x0000FF };
	/**
	 * Selects the intro step drawn by paint in state 1: 0 logo on blue, 1 sliding ramp, 2 flash
	 * fade, 3 logo on black; once it passes 3, update leaves the intro.
	 */
	private static int phaseCount = 0;

	/**
	 * Each entry is a secondaryStrings id drawn as one line; slideOffsets holds one horizontal
	 * offset per line of the current page.
	 */
	private static short[][] aboutPages = { { 1, 3, 0, 2 }, { 4, 5, 0, 6 },
			{ 17, 0, 18, 19, 20, 21, 22, 23 } };
	private static int aboutPageCount = aboutPages.length;
	private static int aboutLineHeight = Renderer.lineHeights[0];
	private static int aboutPage = 0;
	private static int aboutTop;
	private static int[] slideOffsets;
	private static short[][] helpPages = { { 8, 0, 9, 10, 11 }, { 12, 0, 13, 0, 14, 15 } };
	private static int helpPageCount = helpPages.length;
	private static int helpLineHeight = Renderer.lineHeights[0];
	private static int helpPage = 0;
	private static int helpTop;
	private static int helpTicks = 0;
	// direction keys that have to be entered in this order to unlock the cheat
	private static int[] cheatPattern = { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3 };
	/**
	 * Counts matched pattern entries; a wrong key does not reset it, only enter() for state 8
	 * does.
	 */
	private static int cheatPatternPos = 0;
	private static int cheatCounter = 0;
	private static boolean cheatUnlocked = false;
	static int selectedOption = 0;
	private static int phaseState = 0;
	private static int stateTicks = 0;
	private static int introSize;
	private static int panelOffset;
	private static int introAlpha;

	/**
	 * These three tables are indexed by selectedOption, 0 to 2, on the character screen.
	 */
	static final String[] characterNames = { "KAI", "GAIA", "RAIDEN" };
	private static String[] characterStats = { "21", "32", "64" };
	static final int[] optionTextIndices = { 32, 33, 34 };
	/**
	 * Taken from sprite 18's info; itemTop serves both as a y position and as the half-size of
	 * each item's touch box, and itemGap is itemWidth / 16.
	 */
	private static int itemWidth = Renderer.spriteInfo[18][3];
	private static int itemTop = Renderer.spriteInfo[18][5];
	private static int itemGap = itemWidth >> 4;
	private static int bottomBarY = itemTop + (itemGap << 1) - Renderer.lineHeights[1];
	static int highScore = 1000;
	private static byte mainRow = 0;
	private static boolean optionsShown;
	/**
	 * Starting at 80 makes the first paintBackground call with bit 0 go past 80 and load the first
	 * fade pair at once.
	 */
	private static int fadeTimer = 80;
	private static int paletteIndex = 0;
	/**
	 * No channel here exceeds 95, so adding stripeCount * stripeStep (160) gives at most 255 and
	 * never carries into the next channel.
	 */
	private static short[][] colorPalette = {
			{ 0, 50, 95 }, { 25, 25, 95 }, { 50, 0, 95 },
			{ 95, 0, 50 }, { 95, 25, 25 }, { 95, 50, 0 },
			{ 50, 95, 0 }, { 25, 95, 25 }, { 0, 60, 80 } };
	private static short currentR, currentG, currentB;
	private static short fromR, fromG, fromB;
	private static short toR, toG, toB;
	private static int topColor, bottomColor;
	/**
	 * Both settings span 160 levels (10 * 16 or 40 * 4); devices reporting 4096 colours get fewer,
	 * coarser stripes.
	 */
	private static int stripeCount = Device.colorCount == 4096 ? 10 : 40;
	private static int stripeStep = Device.colorCount == 4096 ? 16 : 4;
	private static int backdropColor;

	static void enter() {
		GameCanvas.setFps(30);
		GameCanvas.transitionOut = false;
		GameCanvas.transitionIn = false;
		GameCanvas.transitionDone = false;
		switch (GameCanvas.state) {
		case 1:
			Renderer.beginLoading();
			Renderer.loadBank(5);
			Renderer.loadBank(6);
			Renderer.loadBank(9);
			Renderer.loadBank(0);
			Renderer.loadBank(2);
			Renderer.finishLoading();
			Device.initVibration();
			optionsShown = true;
			// Starting at 16, half the ramp length, puts phase 0 halfway to the 32-frame switch
			// checked in update.
			GameCanvas.stateFrames = colorRamp.length >> 1;
			// optionsShown, set just above, makes the main menu include its second row.
			Storage.loadState(1);
			Storage.loadState(0);
			break;
		case 2:
			buildMenu(languageRows, languageHelpIds);
			break;
		case 3:
			buildMenu(soundRows, soundHelpIds);
			break;
		case 10:
			buildMenu(languageRows, languageHelpIds);
			break;
		case 4:
			// Coming back from character selection (11) or loading (7) sets transitionOut for the
			// main menu.
			if (GameCanvas.previousState == 11 || GameCanvas.previousState == 7)
				GameCanvas.transitionOut = true;
			buildMenu(mainRows, mainHelpIds);
			// Restores the highlight to the row last chosen, which update stores in mainRow.
			OptionMenu.selectedRow = mainRow;
			break;
		case 5:
			buildMenu(optionRows, optionHelpIds);
			break;
		case 6:
			buildMenu(exitRows, exitHelpIds);
			break;
		case 8:
			// Only the pattern position is reset; cheatUnlocked stays as it was.
			cheatPatternPos = 0;
			aboutPage = 0;
			// Paint uses this as the y of the first row, so the rows are centred on y = 200 and
			// spaced aboutLineHeight apart.
			aboutTop = 200 - ((aboutPages[aboutPage].length * aboutLineHeight) >> 1);
			slideOffsets = new int[aboutPages[aboutPage].length];
			for (int i = 0; i < slideOffsets.length; ++i)
				slideOffsets[i] = -((i + 1) * 240);
			break;
		case 11:
			GameCanvas.transitionOut = true;
			selectedOption = 0;
			phaseState = 0;
			stateTicks = 0;
			break;
		case 9:
			helpPage = 0;
			helpTicks = 0;
			helpTop = 160 - ((Renderer.wrapText(helpPages[helpPage], GameCanvas.secondaryStrings, 210, 0, 2) * helpLineHeight) >> 1);
			break;
		case 7:
			// Loads the game banks, resets the remembered main row and starts track 0, then moves
			// straight on to the main menu.
			Renderer.loading = true;
			Renderer.loadBank(5);
			Renderer.loadBank(6);
			Renderer.loadBank(9);
			Renderer.loadBank(1);
			Renderer.loadBank(2);
			Renderer.loadBank(11);
			Renderer.loadBank(12);
			Renderer.loadBank(13);
			Renderer.loadBank(10);
			Renderer.finishLoading();
			mainRow = 0;
			Sound.stopMusic();
			Sound.scheduleTrack((byte) 0, true, 0);
			GameCanvas.requestState(4);
			break;
		default:
			break;
		}
	}

	/**
	 * Where a row is optional, start counts the rows added and becomes the count given to setup,
	 * so a left-out row leaves no gap: options without vibration show volume, language and the
	 * last row, and selectedRow 1 then reads type 10.
	 */
	private static void buildMenu(byte[][] rows, byte[] helpIds) {
		int count = rows.length;
		byte start = 0;
		switch (GameCanvas.state) {
		case 2:
		case 10:
			activeRows = new byte[rows.length][];
			activeHelpIds = new byte[helpIds.length];
			for (int i = 0; i < count; i++) {
				activeRows[i] = rows[i];
				activeHelpIds[i] = helpIds[i];
			}
			// The language menu takes its labels from languageNames, not primaryStrings, and
			// doesn't cycle.
			OptionMenu.setup(GameCanvas.languageNames, activeRows, titleIds[GameCanvas.state], (short) 15, startY, start, count, 6, 0, 0, 0, 2, 32);
			OptionMenu.cycleEnabled = false;
			break;
		case 4: {
			activeRows = new byte[rows.length][];
			activeTypes = new byte[mainTypes.length];
			activeHelpIds = new byte[helpIds.length];
			start = 0;
			activeRows[start] = rows[0];
			activeTypes[start] = mainTypes[0];
			activeHelpIds[start++] = helpIds[0];
			// The second main row appears only when optionsShown is set, which enter() does for
			// state 1.
			if (optionsShown) {
				activeRows[start] = rows[1];
				activeTypes[start] = mainTypes[1];
				activeHelpIds[start++] = helpIds[1];
			}
			activeRows[start] = rows[2];
			activeTypes[start] = mainTypes[2];
			activeHelpIds[start++] = helpIds[2];
			activeRows[start] = rows[3];
			activeTypes[start] = mainTypes[3];
			activeHelpIds[start++] = helpIds[3];
			OptionMenu.setup(GameCanvas.primaryStrings, activeRows, titleIds[GameCanvas.state], (short) 15, startY, 0, start, 6, 0, 0, 0, 2, 32);
			OptionMenu.cycleEnabled = true;
			break;
		}
		case 5: {
			activeRows = new byte[rows.length][];
			activeTypes = new byte[optionTypes.length];
			activeHelpIds = new byte[helpIds.length];
			start = 0;
			activeRows[start] = rows[0];
			activeTypes[start] = optionTypes[0];
			activeHelpIds[start++] = helpIds[0];
			if (Device.vibrateSupported) {
				activeRows[start] = rows[1];
				activeTypes[start] = optionTypes[1];
				activeHelpIds[start++] = helpIds[1];
			}
			if ("EFIGS".equals("EFIGS")) {
				activeRows[start] = rows[2];
				activeTypes[start] = optionTypes[2];
				activeHelpIds[start++] = helpIds[2];
			}
			activeRows[start] = rows[3];
			activeTypes[start] = optionTypes[3];
			activeHelpIds[start++] = helpIds[3];
			OptionMenu.setup(GameCanvas.primaryStrings, activeRows, titleIds[GameCanvas.state], (short) 15, startY, 0, start, 6, 0, 0, 0, 2, 32);
			OptionMenu.cycleEnabled = true;
			// Preselects the volume choice from volumeIndex and the vibration choice, where 0
			// means on, matching update's selections[1] == 0 test.
			OptionMenu.setSelection(0, Sound.volumeIndex);
			if (Device.vibrateSupported)
				OptionMenu.setSelection(1, Device.vibrationEnabled ? 0 : 1);
			break;
		}
		default:
			activeRows = new byte[rows.length][];
			activeHelpIds = new byte[helpIds.length];
			for (int i = 0; i < count; i++) {
				activeRows[i] = rows[i];
				activeHelpIds[i] = helpIds[i];
			}
			OptionMenu.setup(GameCanvas.primaryStrings, activeRows, titleIds[GameCanvas.state], (short) 15, startY, start, count, 6, 0, 0, 0, 2, 32);
			OptionMenu.cycleEnabled = false;
		}
	}

	static void update() {
		switch (GameCanvas.state) {
		case 1:
			// When stateFrames reaches 32 the intro moves to its next phase and the count
			// restarts.
			if (GameCanvas.stateFrames >= colorRamp.length) {
				++phaseCount;
				GameCanvas.stateFrames = 0;
			}
			// The intro ends after phase 3 or at once on any confirm key or the left soft key.
			if (phaseCount > 3 || Device.consumeKey((byte) 5, true) || Device.consumeKey((byte) 4, true)
					|| Device.consumeKey((byte) 14, true) || Device.isSoftKeyPressed(0, true)) {
				if ("EFIGS".equals("EFIGS")) {
					GameCanvas.requestState(2);
				} else {
					Storage.loadStrings(GameCanvas.language, 0, GameCanvas.primaryStrings, null);
					Storage.loadStrings(GameCanvas.language, 1, GameCanvas.secondaryStrings, null);
					GameCanvas.requestState(3);
				}
			}
			break;
		case 2:
			OptionMenu.update();
			if (OptionMenu.selectionMade) {
				// The chosen row becomes the language, and both string tables are reloaded
				// before the next menu.
				GameCanvas.language = OptionMenu.selectedRow;
				Storage.loadStrings(GameCanvas.language, 0, GameCanvas.primaryStrings, null);
				Storage.loadStrings(GameCanvas.language, 1, GameCanvas.secondaryStrings, null);
				GameCanvas.requestState(3);
			}
			break;
		case 3:
			OptionMenu.update();
			if (OptionMenu.selectionMade) {
				// Row 0, with three choices, turns music on with volumeIndex = choice + 1, so
				// choice 0 gives 1; row 1 turns it off with volumeIndex 0.
				Sound.musicEnabled = OptionMenu.selectedRow == 0;
				Sound.volumeIndex = 0;
				if (Sound.musicEnabled)
					Sound.volumeIndex = OptionMenu.selections[OptionMenu.selectedRow] + 1;
				GameCanvas.requestState(7);
			}
			break;
		case 4:
			// Input is ignored while transitionIn runs; a type-11 row plays the transition first
			// and its state is requested only once transitionDone is set.
			if (!GameCanvas.transitionIn) {
				if (Device.consumeKey((byte) 6, true) || Device.isSoftKeyPressed(1, true)) {
					GameCanvas.requestState(6);
				} else {
					OptionMenu.update();
					if (OptionMenu.selectionMade) {
						mainRow = OptionMenu.selectedRow;
						if (activeTypes[OptionMenu.selectedRow] == 11) {
							GameCanvas.transitionIn = true;
						} else {
							GameCanvas.requestState(activeTypes[OptionMenu.selectedRow]);
						}
					}
				}
			} else if (GameCanvas.transitionDone) {
				GameCanvas.requestState(activeTypes[OptionMenu.selectedRow]);
			}
			break;
		case 5:
			if (Device.consumeKey((byte) 6, true) || Device.isSoftKeyPressed(1, true)) {
				GameCanvas.requestState(4);
			} else {
				OptionMenu.update();
				if (OptionMenu.selectionMade) {
					// Rows of type -1 request nothing; their changes arrive through valueChanged
					// below.
					if (activeTypes[OptionMenu.selectedRow] != -1)
						GameCanvas.requestState(activeTypes[OptionMenu.selectedRow]);
				} else if (OptionMenu.valueChanged) {
					// idx follows the shown index of each optional row, stepping past vibration
					// only when buildMenu added it.
					byte idx = 0;
					if (OptionMenu.selectedRow == 0) {
						// Choice 0 turns music off; any other choice becomes volumeIndex directly,
						// as buildMenu preselected it. The music is stopped and track 0 scheduled
						// with 2000 where enter() passes 0.
						Sound.musicEnabled = OptionMenu.selections[OptionMenu.selectedRow] != 0;
						Sound.volumeIndex = OptionMenu.selections[OptionMenu.selectedRow];
						Sound.stopMusic();
						Sound.scheduleTrack((byte) 0, true, 2000);
					}
					++idx;
					if (Device.vibrateSupported) {
						if (OptionMenu.selectedRow == 1) {
							// Choice 0 means on; a 150 vibrate pulse confirms it, and saveState(1)
							// stores the setting.
							Device.vibrationEnabled = OptionMenu.selections[1] == 0;
							if (Device.vibrationEnabled)
								Device.vibrate(150);
							Storage.saveState(1);
						}
						++idx;
					}
					if ("EFIGS".equals("EFIGS")) {
						if (OptionMenu.selectedRow == idx) {
							Device.vibrationEnabled = OptionMenu.selections[idx] == 0;
							if (Device.vibrationEnabled)
								Device.vibrate(150);
							Storage.saveState(1);
						}
					}
				}
			}
			break;
		case 6:
			if (Device.consumeKey((byte) 6, true) || Device.isSoftKeyPressed(1, true)) {
				GameCanvas.requestState(4);
			} else {
				OptionMenu.update();
				if (OptionMenu.selectionMade) {
					switch (OptionMenu.selectedRow) {
						case 0:
							GameCanvas.requestState(4);
							break;
						case 1:
							// Sets the exit flags; no state is requested here.
							GameCanvas.exiting = true;
							GameCanvas.initializing = true;
							break;
					}
				}
			}
			break;
		case 8:
			if (!cheatUnlocked) {
				if (Device.keyState != 0) {
					// Presses of key 9 are counted, capped at 10.
					if (Device.consumeKey((byte) 9, true) && cheatCounter < 10)
						++cheatCounter;
					// Because || stops at the first true operand, a direction key that is consumed
					// but doesn't match lets the later checks run, while a matching one ends the
					// chain, so the position gains at most one per update.
					if ((Device.consumeKey((byte) 0, true) && cheatPattern[cheatPatternPos] == 0)
							|| (Device.consumeKey((byte) 1, true) && cheatPattern[cheatPatternPos] == 1)
							|| (Device.consumeKey((byte) 2, true) && cheatPattern[cheatPatternPos] == 2)
							|| (Device.consumeKey((byte) 3, true) && cheatPattern[cheatPatternPos] == 3)) {
						++cheatPatternPos;
					}
				}
				if (cheatPatternPos == cheatPattern.length)
					cheatUnlocked = true;
			}
			// Each offset closes by a third plus one, capped at 60: -240, -180, -120, -79, -52,
			// -34 ... 0. It can't overshoot, since |x| / 3 + 1 never exceeds |x| for |x| of 1 or
			// more.
			for (int i = 0; i < slideOffsets.length; ++i) {
				if (slideOffsets[i] < 0)
					slideOffsets[i] += Math.min(60, ((Math.abs(slideOffsets[i]) / 3) + 1));
			}
			if (Device.consumeKey((byte) 6, true) || Device.isSoftKeyPressed(1, true)) {
				GameCanvas.requestState(4);
			} else if (Device.consumeKey((byte) 5, true) || Device.consumeKey((byte) 4, true)
					|| Device.consumeKey((byte) 14, true) || Device.isSoftKeyPressed(0, true)) {
				if (aboutPage + 1 < aboutPageCount) {
					++aboutPage;
					// Recomputes the next page's top and slide offsets the same way enter() does.
					aboutTop = 200 - ((aboutPages[aboutPage].length * aboutLineHeight) >> 1);
					slideOffsets = new int[aboutPages[aboutPage].length];
					for (int i = 0; i < slideOffsets.length; ++i)
						slideOffsets[i] = -((i + 1) * 240);
				} else {
					GameCanvas.requestState(4);
				}
			}
			break;
		case 9:
			++helpTicks;
			if (Device.consumeKey((byte) 6, true) || Device.isSoftKeyPressed(1, true)) {
				GameCanvas.requestState(4);
			} else if (Device.consumeKey((byte) 5, true) || Device.consumeKey((byte) 4, true)
					|| Device.consumeKey((byte) 14, true) || Device.isSoftKeyPressed(0, true)) {
				// The first confirm press finishes the reveal: paint draws up to helpTicks * 3, so
				// setting helpTicks to textLength / 3 shows the whole page. The next press moves to
				// the next page or leaves.
				if (helpTicks < Renderer.textLength / 3) {
					helpTicks = Renderer.textLength / 3;
				} else if (helpPage + 1 < helpPageCount) {
					++helpPage;
					helpTicks = 0;
					helpTop = 160 - ((Renderer.wrapText(helpPages[helpPage], GameCanvas.secondaryStrings, 210, 0, 2) * helpLineHeight) >> 1);
				} else {
					GameCanvas.requestState(4);
				}
			}
			break;
		case 10:
			if (Device.consumeKey((byte) 6, true) || Device.isSoftKeyPressed(1, true)) {
				GameCanvas.requestState(4);
			} else {
				OptionMenu.update();
				if (OptionMenu.selectionMade) {
					GameCanvas.language = OptionMenu.selectedRow;
					Storage.loadStrings(GameCanvas.language, 0, GameCanvas.primaryStrings, null);
					Storage.loadStrings(GameCanvas.language, 1, GameCanvas.secondaryStrings, null);
					GameCanvas.requestState(5);
				}
			}
			break;
		// phaseState 0 is choosing, 1 is confirmed and 2 is going back to the main menu; input is
		// read only in phase 0 and while transitionOut is clear.
		case 11:
			++stateTicks;
			if (!GameCanvas.transitionOut && phaseState == 0) {
				if (Device.consumeKey((byte) 6, true) || Device.isSoftKeyPressed(1, true)) {
					GameCanvas.transitionIn = true;
					GameCanvas.transitionFrame = 0;
					GameCanvas.transitionDone = false;
					phaseState = 2;
					stateTicks = 0;
				} else if (Device.consumeKey((byte) 5, true) || Device.consumeKey((byte) 4, true)
						|| Device.consumeKey((byte) 14, true) || Device.isSoftKeyPressed(0, true)) {
					phaseState = 1;
					stateTicks = 0;
				} else if (Device.consumeKey((byte) 3, true) || Device.consumeKey((byte) 15, true)) {
					// The + 3 keeps the sum positive, so right from 2 gives 0 and left from 0
					// gives (0 + 3 - 1) % 3 = 2.
					selectedOption = (selectedOption + 3 + 1) % 3;
					stateTicks = 0;
				} else if (Device.consumeKey((byte) 2, true) || Device.consumeKey((byte) 13, true)) {
					selectedOption = (selectedOption + 3 - 1) % 3;
					stateTicks = 0;
				}
				int y = itemTop + (itemGap << 1);
				for (int i = 0; i < 3; i++) {
					// Same placement as paint: with itemWidth 64, itemTop 32 and itemGap 4, items
					// sit at x 64, 132 and 200, and the touch box reaches itemTop on each side.
					int x = 240 + itemTop - itemGap - (itemWidth + itemGap) * (3 - i);
					if (Device.isPointerInRect(x - itemTop, y - itemTop, x + itemTop, y + itemTop, true, false)) {
						if (selectedOption != i) {
							selectedOption = i;
							stateTicks = 0;
						}
						break;
					}
				}
			}
			if (phaseState == 2 && GameCanvas.transitionDone)
				GameCanvas.requestState(4);
			if (phaseState == 1) {
				// After confirming, the transition starts at tick 10 and state 20 is requested no
				// earlier than tick 20, once transitionDone is set.
				if (stateTicks == 10) {
					GameCanvas.transitionIn = true;
					GameCanvas.transitionFrame = 0;
				}
				if (stateTicks >= 20 && GameCanvas.transitionDone)
					GameCanvas.requestState(20);
			}
			break;
		}
	}

	static void applyBackdrop() {
		// Subtraction binds before the shifts and those before |, so each channel is 205 minus the
		// current one, with alpha 0x80: current (0, 50, 95) gives 0x80CD9B6E.
		backdropColor = 0x80000000 | 205 - currentR << 16 | 205 - currentG << 8 | 205 - currentB;
		Renderer.setColor(backdropColor);
	}

	/**
	 * Bit 0 draws the fading stripes and two stars, bit 2 a band in bottomColor, bit 1 a black
	 * header with frame 1; callers pass 85, 7, 5 or 1.
	 */
	static void paintBackground(Graphics graphics, int flags) {
		if ((flags & 0x1) != 0) {
			// Each palette step takes 81 calls: the reset call, interpolation at 1 to 79, and a
			// hold at 80 where neither branch runs.
			++fadeTimer;
			if (fadeTimer > 80) {
				fromR = colorPalette[paletteIndex][0];
				fromG = colorPalette[paletteIndex][1];
				fromB = colorPalette[paletteIndex][2];
				if (++paletteIndex >= colorPalette.length)
					paletteIndex = 0;
				toR = colorPalette[paletteIndex][0];
				toG = colorPalette[paletteIndex][1];
				toB = colorPalette[paletteIndex][2];
				fadeTimer = 0;
			} else if (fadeTimer < 80) {
				// Integer division truncates toward zero: from R 95 to 50 at fadeTimer 40 gives 95
				// + (-1800 / 80) = 95 - 22 = 73.
				currentR = (short) (fromR + (((toR - fromR) * fadeTimer) / 80));
				currentG = (short) (fromG + (((toG - fromG) * fadeTimer) / 80));
				currentB = (short) (fromB + (((toB - fromB) * fadeTimer) / 80));
				// topColor is the tone one step past the last stripe and bottomColor the darkest
				// tone; both feed the stars and band.
				topColor = ((currentR + (stripeCount * stripeStep)) << 16)
						+ ((currentG + (stripeCount * stripeStep)) << 8)
						+ (currentB + (stripeCount * stripeStep));
				bottomColor = (currentR << 16) + (currentG << 8) + currentB;
			}
			for (int i = 0; i < stripeCount; ++i) {
				int stripeColor = ((currentR + (i * stripeStep)) << 16)
						+ ((currentG + (i * stripeStep)) << 8)
						+ (currentB + (i * stripeStep));
				Renderer.setColor(stripeColor);
				// The + 1 covers rounding: 10 stripes of 33 reach 330 and 40 stripes of 9 reach
				// 360, both past the 320-pixel height.
				graphics.fillRect(0, i * ((320 / stripeCount) + 1), 240, ((320 / stripeCount) + 1));
			}
			Renderer.drawStar(30, 30, 30, 15, 5, GameCanvas.frameCount << 1, topColor);
			// The shift applies to (512 - frameCount % 512), so this star turns against the
			// top one at the same speed.
			Renderer.drawStar(210, 290, 30, 15, 5, 512 - (GameCanvas.frameCount % 512) << 1, bottomColor);
		}
		if ((flags & 0x4) != 0)
			Renderer.drawBand(4, 240, 320, 15, 0xFF000000 | bottomColor);
		if ((flags & 0x2) != 0) {
			Renderer.setColor(0);
			// Clip to the top 80 rows so the black fill and the star cover only the header.
			// The full 240x320 clip is restored before the sprite is drawn.
			graphics.setClip(0, 0, 240, 80);
			graphics.fillRect(0, 0, 240, 320);
			Renderer.drawStar(30, 30, 30, 15, 5, GameCanvas.frameCount << 1, 0x444444);
			graphics.setClip(0, 0, 240, 320);
			Renderer.drawFrame(1, 120, 40, 0, 0);
		}
		return;
	}

	static void paint(Graphics graphics) {
		switch (GameCanvas.state) {
		case 1:
			Renderer.setColor(0);
			// Blacks out the screen above and below the logo strip, which starts at 160 -
			// spriteInfo[0][6] and is spriteInfo[0][4] tall.
			graphics.fillRect(0, 0, 240, 160 - Renderer.spriteInfo[0][6]);
			graphics.fillRect(0, (160 + Renderer.spriteInfo[0][6]), 240, 160 - Renderer.spriteInfo[0][6]);
			if (phaseCount == 0) {
				Renderer.setColor(0xFF);
				graphics.fillRect(0, 160 - Renderer.spriteInfo[0][6], 240, Renderer.spriteInfo[0][4]);
				Renderer.drawFrame(0, 120, 160, 0, 0);
			} else if (phaseCount == 1) {
				Renderer.setColor(0xFF);
				graphics.fillRect(0, 160 - Renderer.spriteInfo[0][6], 240, Renderer.spriteInfo[0][4]);
				// barX = -240 + 15 * stateFrames runs from -240 at frame 0 to 225 at frame 31;
				// each of the 32 bars is 7 pixels wide plus 1 of overlap.
				int barX = -240 + ((480 / colorRamp.length) * GameCanvas.stateFrames);
				for (int i = 0; i < colorRamp.length; i++) {
					Renderer.setColor(colorRamp[i]);
					graphics.fillRect(barX + (240 / colorRamp.length) * i, 160 - Renderer.spriteInfo[0][6],
							(240 / colorRamp.length) + 1, Renderer.spriteInfo[0][4]);
				}
				Renderer.drawFrame(0, 120, 160, 0, 0);
			} else if (phaseCount == 2) {
				int barX = 0;
				int fadeColor;
				// During the first 16 frames red and green rise by 15 per frame over full blue
				// (225 at frame 15); afterwards all channels fall from 255 by 15 per frame,
				// reaching 30 at frame 31.
				if (GameCanvas.stateFrames < (colorRamp.length >> 1)) {
					fadeColor = ((255 / (colorRamp.length >> 1) * GameCanvas.stateFrames) << 16)
							+ ((255 / (colorRamp.length >> 1) * GameCanvas.stateFrames) << 8)
							+ 255;
				} else {
					fadeColor = ((255 - ((255 / (colorRamp.length >> 1)) * (GameCanvas.stateFrames - (colorRamp.length >> 1)))) << 16)
							+ ((255 - ((255 / (colorRamp.length >> 1)) * (GameCanvas.stateFrames - (colorRamp.length >> 1)))) << 8)
							+ (255 - ((255 / (colorRamp.length >> 1)) * (GameCanvas.stateFrames - (colorRamp.length >> 1))));
				}
				Renderer.setColor(fadeColor);
				Renderer.fillRect(0, 160 - Renderer.spriteInfo[0][6], 240, Renderer.spriteInfo[0][4]);
				Renderer.drawFrame(0, 120, 160, 0, 0);
				// The same fade colour is laid over the whole screen with fillAlphaRect.
				Renderer.fillAlphaRect(graphics, 0, 0, 240, 320, fadeColor, 100);
			} else if (phaseCount == 3) {
				Renderer.setColor(0);
				Renderer.fillRect(0, 160 - Renderer.spriteInfo[0][6], 240, Renderer.spriteInfo[0][4]);
				Renderer.drawFrame(0, 120, 160, 0, 0);
			}
			break;
		case 2:
		case 3:
			paintBackground(graphics, 85);
			OptionMenu.draw(graphics);
			GameCanvas.drawSoftKeys(10, -1);
			break;
		case 10:
		case 4:
		case 5:
		case 6:
			paintBackground(graphics, 7);
			OptionMenu.draw(graphics);
			Renderer.setRgb(0, 0, 0);
			Renderer.fillRect(0, bottomY, 240, 26);
			int textW = Renderer.textWidth(0, GameCanvas.primaryStrings[activeHelpIds[OptionMenu.selectedRow]], 2);
			// Enough copies to cover 240 pixels while shifted left by up to textW - 1: with textW
			// 100, four copies start between 0 and -99 and reach at least 300.
			int repeatCount = 240 / textW + 2;
			int x = 0 - (GameCanvas.frameCount % textW);
			for (int i = 0; i < repeatCount; ++i) {
				Renderer.drawText(graphics, 0, GameCanvas.primaryStrings[activeHelpIds[OptionMenu.selectedRow]], x, bottomY + 13, 2, 2, -1);
				x += textW;
			}
			if (GameCanvas.state == 4) {
				GameCanvas.drawSoftKeys(10, 14);
			} else {
				GameCanvas.drawSoftKeys(10, 11);
			}
			break;
		case 8:
			paintBackground(graphics, 5);
			// Each line is drawn at x 30 plus its slide offset, reaching x 30 when the offset
			// reaches 0.
			for (int i = 0; i < aboutPages[aboutPage].length; i++) {
				Renderer.drawText(graphics, 0, GameCanvas.secondaryStrings[aboutPages[aboutPage][i]],
						30 + slideOffsets[i], aboutTop + i * aboutLineHeight, 2, 20, -1);
			}
			GameCanvas.drawSoftKeys(12, 11);
			if (cheatUnlocked)
				Renderer.drawText(graphics, 1, "CHEAT OK!!!", 1, 1, 1, 20, -1);
			break;
		case 9:
			paintBackground(graphics, 5);
			// The reveal limit is helpTicks * 3, which is why update jumps helpTicks to textLength
			// / 3.
			Renderer.drawTextBox(graphics, helpPages[helpPage], GameCanvas.secondaryStrings, 15, helpTop, 210, 0, 2, helpLineHeight, 20,
					helpTicks * 3, false);
			GameCanvas.drawSoftKeys(12, 11);
			break;
		case 11:
			paintBackground(graphics, 1);
			int revealCount = -1;
			if (phaseState == 0) {
				// panelOffset = 80 - 8 * stateTicks runs 80, 72 ... 0, sliding the top bar down
				// and the bottom bar up into place.
				if (GameCanvas.stateFrames < 10) {
					panelOffset = 80 - (8 * stateTicks);
				} else {
					panelOffset = 0;
				}
				if (stateTicks < 10) {
					// During the intro, introSize grows from 120 to 150 and introAlpha rises by 25
					// per tick. revealCount passes the tick to drawText during the intro and -1
					// afterwards. Resetting stateTicks on a new selection replays the intro.
					introSize = 120 + (3 * stateTicks);
					introAlpha = 25 * stateTicks;
					revealCount = stateTicks;
				} else {
					introSize = 150;
					introAlpha = 255;
				}
			} else {
				// Once confirmed, the panels hold for 10 ticks, then move apart by 8 per paint.
				if (stateTicks < 10) {
					introSize = 150;
					introAlpha = 255;
					panelOffset = 0;
				} else {
					panelOffset += 8;
					introSize -= 3;
					if ((introAlpha -= 25) < 0)
						introAlpha = 0;
				}
			}
			// The selected character's frame, 25 plus selectedOption, sits just above the soft key
			// bar.
			Renderer.drawFrame(25 + selectedOption, 120, 320 - GameCanvas.softKeyHeight - 3, 0, 0);
			Renderer.setColor(0);
			graphics.fillRect(0, bottomBarY - panelOffset, 240, Renderer.lineHeights[1] << 1);
			Renderer.drawText(graphics, 1, GameCanvas.primaryStrings[23], 3,
					itemTop + (itemGap << 1) + 1 - panelOffset, 0, 6, -1);
			int itemY = itemTop + (itemGap << 1) - panelOffset;
			for (int i = 0; i < 3; i++) {
				int itemX = 240 + itemTop - itemGap - (itemWidth + itemGap) * (3 - i);
				Renderer.drawFrame(18 + i, itemX, itemY, 0, 0);
				if (i == selectedOption) {
					// The highlight cycles frames 21 to 23, changing every second frame.
					Renderer.drawFrame(21 + ((GameCanvas.frameCount / 2) % 3), itemX, itemY, 0, 0);
				}
			}
			// Name and stats vanish once the confirmed phase passes tick 10.
			if (phaseState != 1 || stateTicks <= 10) {
				Renderer.drawText(graphics, 1, GameCanvas.primaryStrings[29] + characterNames[selectedOption], 120,
						320 - Renderer.lineHeights[1] * 6 - 12, 0, 6, revealCount);
				Renderer.drawText(graphics, 1, GameCanvas.primaryStrings[30] + characterStats[selectedOption], 120,
						320 - Renderer.lineHeights[1] * 5 - 9, 0, 6, revealCount);
				Renderer.drawText(graphics, 1, GameCanvas.primaryStrings[31] + GameCanvas.primaryStrings[optionTextIndices[selectedOption]], 120,
						320 - (Renderer.lineHeights[1] << 2) - 6, 0, 6, revealCount);
			}
			Renderer.setColor(0);
			// The bottom bar with the high score moves down by panelOffset as the top bar moves
			// up.
			graphics.fillRect(0, 320 - GameCanvas.softKeyHeight - 3 + panelOffset, 240, GameCanvas.softKeyHeight + 3);
			Renderer.drawText(graphics, 0, GameCanvas.primaryStrings[22] + highScore, 120,
					320 - (GameCanvas.softKeyHeight >> 1) + panelOffset, 2, 3, -1);
			GameCanvas.drawSoftKeys(12, 11);
			break;
		}
	}

}
