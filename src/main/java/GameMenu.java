/*
 * Runs the menu layer of a 128x128 game. It loads packed menu data, font sheets and team data in
 * numbered steps, then draws screens and handles keys. Screens, their rows, cells, list items and
 * text come from one byte blob that menuData holds, found through id-to-offset tables. setScreen
 * records the current screen in static fields. After that, render draws it and feeds the key bits
 * into handleKey. handleKey routes them to handleAction, handleCommand (enter and leave hooks) and
 * handleItemSelect (per-item codes). lineWidths is shared between wrapped-text line lengths and
 * per-screen option indices. Settings and tournament progress are saved to a record store.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public final class GameMenu {
	/**
	 * Chooses which entry of images drawText takes its glyphs from. Drawing code sets it to 0, 1
	 * or 2 before drawing text.
	 */
	public static int imageIndex;
	/**
	 * Font sheets built in load step 1. images[3] is built from the same sheet index as images[1].
	 */
	public static Image[] images;
	/**
	 * Bytes 0..255 map a character code to a glyph number, where 255 means no glyph. Six-byte
	 * glyph records start at byte 256: width, height, sheet x, sheet y, then byte 5 is subtracted
	 * when placing the glyph vertically. Byte 377 is the base height that fontHeights and many
	 * vertical offsets are scaled from.
	 */
	public static byte[] fontData;

	/**
	 * Images and arrow frame data loaded in step 2 and dropped again by releaseResources.
	 */
	private static Image background;
	private static Image[] icons;
	private static Image arrowsImage;
	private static byte[] arrowsData;

	/**
	 * Packed menu blob. It starts with a count and (id, offset) pairs that findOffset searches.
	 * Table 0 holds text entries (2-byte little-endian length, then bytes), table 1 holds groups
	 * of entries, table 2 holds screen records and table 4 holds row layouts.
	 */
	public static byte[] menuData;
	/**
	 * Has two uses. wrapText stores each wrapped line's length here, with bit 16 set for a
	 * newline. On option screens, entry i is the chosen option index of list item i, and entries 0
	 * and 1 are the team or control choices.
	 */
	private static int[] lineWidths;
	/**
	 * Output of formatNumber: ASCII digits ended by a zero byte.
	 */
	private static byte[] textBuffer;
	/**
	 * Scratch for formatNumber's digits. drawItem also uses it for the formation values of players
	 * 0..10.
	 */
	private static byte[] digitBuffer;
	private static char[] charBuffer;
	/**
	 * Working copy of the current line in wrapText; it holds up to 300 bytes.
	 */
	private static byte[] lineBuffer;
	
	/**
	 * Values of screen 4's three options when the screen was entered. Leaving screen 4 with
	 * goingBack restores them.
	 */
	private static int[] savedSettings;	
	private static Font[] fonts;
	/**
	 * Pixel heights per font id. They are derived from fontData byte 377, not from the Font
	 * objects.
	 */
	private static int[] fontHeights;

	/**
	 * Current screen state, reset by setScreen.
	 */
	private static int screenId;
	/**
	 * Horizontal scroll in pixels of the row named as scrollable in the layout header. It runs
	 * from 0 to maxScroll in steps of scrollStep.
	 */
	private static int scrollOffset;
	private static int maxScroll;
	private static int scrollStep;
	private static int backScreen;
	/**
	 * firstVisibleItem is the first list item drawn; innerScroll is how many leading cells of the
	 * scrollable row are skipped.
	 */
	private static int firstVisibleItem;
	private static int selectedItem;
	private static int innerScroll;
	/**
	 * Set when content exceeds its box. arrowFlags bits 1, 2, 4 and 8 pick the four frames in
	 * drawScrollArrows.
	 */
	private static int overflowFlag;
	private static int arrowFlags;
	/**
	 * Screen that a navigation action moves to. Item handlers may change it before setScreen runs.
	 */
	private static int nextScreen;
	/**
	 * From layout flags: wrapSelection lets the selection wrap past the list ends, and
	 * showHighlight draws the selection bar and dividers.
	 */
	private static boolean wrapSelection;
	private static boolean showHighlight;
	/**
	 * When set, render starts a match after the current frame.
	 */
	private static boolean matchQueued;
	/**
	 * Marks a move back. Handlers read it on leave; setScreen keeps the stored back target while
	 * it is set and clears it at the end.
	 */
	private static boolean goingBack;
	/**
	 * List items are 4-byte records: text id, kind, option group, item code. They start at
	 * itemsOffset.
	 */
	private static int itemCount;
	private static int itemsOffset;
	/**
	 * focusRow is the row index where the list is drawn; focusRowLayout is that row's 18-byte
	 * layout record.
	 */
	private static int focusRow;
	private static int focusRowLayout;
	/**
	 * Cumulative y offset of each list item, with the total stored after the last one. handleKey
	 * uses it to keep the selection in view.
	 */
	private static short[] itemOffsets;
	/**
	 * Cells are 4-byte records (text id, kind, argument, code) that start 18 bytes into the screen
	 * record. cellTotal counts them.
	 */
	private static int cellTotal;
	private static int cellsStart;
	/**
	 * First wrapped line shown in the screen's text cell.
	 */
	private static int textScroll;
	private static int lineCount;

	/**
	 * Frames left to redraw; drawScreen paints only while it is positive. setScreen sets 5 and
	 * input handlers set 1. A value above 5 makes drawItem skip every code but 2, and makes
	 * handleAction swallow the press.
	 */
	public static int redrawTicks;
	/**
	 * Pixel x of each column, filled by parseColumnStarts from a template string.
	 */
	private static int[] columnStarts;
	
	/**
	 * The width of sampleText in fonts[2] sets the half gap around the centre for codes 64 and
	 * 66..71.
	 */
	private static String sampleText = "xxxx";
	private static String templateText = "xxx8txxxxxxxxxxxxxxxx88x88x88x88x88x88x88xxxxxxxxx";
	private static String fillerText = "xxxxxxxxxxxxx88x";
	
	/**
	 * Byte tables filled for the match. drawLabel draws zero-terminated rowData entries. initMatch
	 * fills rowCodes and playerData from menu text groups 10 and 11, and nameCodes with a length
	 * byte of 3 followed by each team's three-letter code.
	 */
	public static byte[][] rowData;
	public static byte[][] rowCodes;
	public static byte[][] nameCodes;	
	public static byte[][] playerData;
	/**
	 * Team file. Byte 17 is the team count. Each 360-byte team record starts at 24, with its name
	 * in bytes 0..15, five ratings at 22 and its code at 27. Player records of 22 bytes start at
	 * 30.
	 */
	public static byte[] textTable;
	/**
	 * Knockout bracket of 32 team numbers: round 0 at 0..15, then 16..23, 24..27, 28..29 and the
	 * winner at 30. An empty slot holds -1.
	 */
	private static byte[] bracketSlots;
	/**
	 * Teams of the current round, copied from bracketSlots. Pairs (0,1), (2,3) and so on play each
	 * other.
	 */
	private static byte[] roundTeams;
	/**
	 * Current tournament round, 0..4. Round 0 has 16 teams and round 4 has one.
	 */
	private static byte tournamentStage;
	/**
	 * exitStage is the round where the player went out. saveSlot is only read and written with the
	 * settings.
	 */
	private static byte exitStage;
	private static byte saveSlot;
	/**
	 * Maps a squad slot (0..10 pitch, 11..14 bench) to a player index in the team record. Swaps in
	 * handleItemSelect reorder it.
	 */
	private static byte[] squadOrder;
	
	private static int formationIndex;
	private static int strategyIndex;
	/**
	 * 0, 1 or 2; it sets the match time, see initMatch.
	 */
	private static int matchLength;
	/**
	 * Game mode 0..3; mode 2 is the tournament, and modes 1 and 3 need two different teams.
	 */
	public static int gameMode;
	private static int savedTeam;
	public static int soundOn;
	public static int musicLevel;
	/**
	 * Team numbers 0..15, indices into teamNameStrings and the 360-byte records.
	 */
	public static int myTeam;
	public static int leftTeam;
	public static int rightTeam;
	/**
	 * Squad slot marked for a swap, or -1.
	 */
	private static int pickedRow;
	/**
	 * Count of bench players brought on, and the slots used for them, which are reset to -1 per
	 * match.
	 */
	private static int substitutionCount;
	private static byte[] substitutedSlots;
	/**
	 * Match counters. 0 and 1 are the goals shown, 12 and 13 feed the percentages in 10 and 11,
	 * and codes 66..71 draw pairs 0..11.
	 */
	public static int[] scores;
	/**
	 * Per-slot position value. It is an index into colorPalette and into text group 8.
	 */
	private static byte[] slotPositions;
	/**
	 * Status per player index. 1 draws a yellow mark, 2 and 4 a red one, and 3 an icon. Status 4
	 * cannot be picked for a swap.
	 */
	public static byte[] slotStatus;
	/**
	 * Scratch used by shuffleBracket to mark teams already placed.
	 */
	private static byte[] usedFlags;
	private static Image userImage;	
	private static byte[] userData;	
	private static String[] teamNameStrings;
	private static String[] teamCodes;
	/**
	 * Indexed by the per-slot values in slotPositions and by formation values. It has 11 entries, so
	 * those values must stay in 0..10.
	 */
	private static int[] colorPalette = { 14600076, 9752509, 9752509, 9752509, 10273758, 10273758, 10273758, 13542044,
			13542044, 13542044, 10858149 };
	/**
	 * Five key-bit sequences, each ending in -1. Completing one on screen 21 flips the matching
	 * toggles entry.
	 */
	private static int[][] comboSequences = { { 4, 4, 1, 2, 8, 4, -1 }, { 4, 4, 4, 4, 8, 4, -1 }, { 1, 1, 1, 1, 2, 4, -1 },
			{ 2, 2, 2, 2, 1, 8, -1 }, { 8, 8, 8, 8, 4, 2, -1 } };
	/**
	 * Next position expected in each sequence.
	 */
	private static int[] comboIndex = new int[5];
	public static boolean[] toggles = { false, false, false, false, false, false };
	/**
	 * Two bytes for each character code from 192. The first is the base letter; the second picks
	 * one of the last five glyphs as the accent.
	 */
	public static byte[] charMap;
	/**
	 * Adds one pixel after each character in measureText and drawText.
	 */
	public static boolean extraSpacing = true;
	/**
	 * Raised by 2 after a match won or lost by more than 5 goals. It never stays below minIdle,
	 * which the music level sets to 0, 10 or 20.
	 */
	public static int idleCounter = 0;
	public static int minIdle = 0;
	/**
	 * Text entry ids for jersey choices 0..9. jerseyTitleIds gives the title of screen 28, and
	 * jerseyLabelIds is written into that screen's first cell.
	 */
	private static byte[] jerseyTitleIds = { 44, 43, 42, 41, 40, 39, 38, 37, 36, 35 };
	/**
	 * Both arrays have 10 entries, so jerseyIndex must stay in 0..9.
	 */
	private static byte[] jerseyLabelIds = { 54, 53, 52, 51, 50, 49, 48, 47, 46, 45 };

	/**
	 * Builds the team name and code strings from the team file. Each team's 16-byte name and
	 * 3-byte code are read from its 360-byte record. If the file fails to load, only
	 * teamNameStrings is cleared.
	 */
	private static void loadTeamNames() {
		textTable = MainScreen.loadFile("/International", 5784);
		if (textTable != null) {
			byte count = textTable[17];
			teamNameStrings = new String[count];
			teamCodes = new String[count];
			for (int index = 0; index < count; index++) {
				int base = 24 + index * 360;
				teamNameStrings[index] = new String(textTable, base + 0, 16);
				teamCodes[index] = new String(textTable, base + 27, 3);
			}
			System.gc();
		} else
			teamNameStrings = null;
	}

	/**
	 * Performs one loading step per call, chosen by MainScreen.loadStep, and advances that
	 * counter. It returns true only at step 8, after resetting the counter. Steps 6 and 7 just
	 * advance. Exceptions are swallowed, so a failed step still moves on. The order matters: step
	 * 1 loads fontData before step 4 reads its byte 377, and step 3 allocates lineWidths before
	 * step 5 calls setScreen.
	 */
	public static boolean loadStage(int stage) {
		try {
			switch (stage) {
			case 0:
				// Copies field 32 of each of side 0's eleven players into slotStatus at the index
				// held in field 36.
				if (slotStatus != null) {
					for (int index = 0; index < 11; index++)
						slotStatus[MainScreen.players[0][index][36]] = (byte) MainScreen.players[0][index][32];
				}
				loadTeamNames();
				System.gc();
				menuData = MainScreen.loadFile("/menu.bin", 8460);
				break;
			case 1: {
				fontData = null;
				images = null;
				System.gc();
				images = new Image[4];
				byte[] sheetData = MainScreen.loadResource(5);
				byte[] sheetTable = MainScreen.loadResource(10);
				images[0] = MainScreen.buildImage(sheetTable, sheetData, sheetTable.length, 0);
				images[2] = MainScreen.buildImage(sheetTable, sheetData, sheetTable.length, 2);
				images[1] = MainScreen.buildImage(sheetTable, sheetData, sheetTable.length, 1);
				images[3] = MainScreen.buildImage(sheetTable, sheetData, sheetTable.length, 1);
				imageIndex = 0;
				System.gc();
				fontData = MainScreen.loadResource(11);
				break;
			}
			case 2:
				background = Image.createImage("/bg.png");
				arrowsImage = Image.createImage("/arrows.png");
				arrowsData = MainScreen.loadFile("/arrows.bin", 16);
				icons = new Image[7];
				icons[0] = null;
				icons[1] = MainScreen.loadImage(19);
				icons[3] = Image.createImage("/divider.png");
				icons[2] = null;
				icons[4] = null;
				icons[5] = null;
				icons[6] = Image.createImage("/mea.png");
				break;
			case 3:
				itemOffsets = new short[150];
				lineWidths = new int[150];
				charBuffer = new char[300];
				lineBuffer = new byte[300];
				textBuffer = new byte[128];
				digitBuffer = new byte[16];
				slotPositions = new byte[15];
				break;
			case 4:
				fonts = new Font[3];
				fontHeights = new int[3];
				// If byte 377 is 8, the heights are 12, 24 and 24.
				fontHeights[0] = fontData[377] * 3 >> 1;
				fontHeights[1] = fontData[377] * 3;
				fontHeights[2] = fontData[377] * 3;
				// MIDP constants: face 64 is proportional, style 0 plain and 1 bold, size 8 small
				// and 0 medium.
				fonts[0] = fonts[1] = Font.getFont(64, 0, 8);
				fonts[2] = Font.getFont(64, 1, 0);
				break;
			case 5:
				setScreen(0, 0);
				break;
			case 8:
				MainScreen.loadStep = 0;
				return true;
			}
		} catch (Exception exception) {
		}
		// Reached after steps 0..5, after steps 6 and 7, and when a step throws.
		System.gc();
		MainScreen.loadStep++;
		return false;
	}

	/**
	 * Drops every loaded image, buffer and table so memory can be reclaimed. loadStage has to run
	 * again before the menu is drawn.
	 */
	public static void releaseResources() {
		textTable = null;
		menuData = null;
		background = null;
		arrowsImage = null;
		MainScreen.sharedData = null;
		if (icons != null)
			icons = null;
		itemOffsets = null;
		lineWidths = null;
		charBuffer = null;
		lineBuffer = null;
		textBuffer = null;
		digitBuffer = null;
		slotPositions = null;
		if (fonts != null) {
			fonts[0] = null;
			fonts[1] = null;
			fonts[2] = null;
		}
		fontHeights = null;
		if (images != null) {
			images[0] = null;
			images[1] = null;
			images[2] = null;
			images[3] = null;
		}
		fontData = null;
		teamNameStrings = null;
		teamCodes = null;
		userImage = null;
		userData = null;
		System.gc();
	}

	/**
	 * Copies the text of entry index in group into dest, with its length in dest[0] as a byte.
	 * dest must hold length + 1 bytes.
	 */
	private static void readEntry(int group, int index, byte[] dest) {
		int entry = lookupSubOffset(group, index);
		int len = (menuData[entry + 0] & 0xff) | (menuData[entry + 1] & 0xff) << 8;
		System.arraycopy(menuData, entry + 2, dest, 1, len);
		dest[0] = (byte) len;
	}

	/**
	 * Reads a little-endian 32-bit value from menuData.
	 */
	private static int readInt(int offset) {
		return (menuData[offset] & 0xff) | (menuData[offset + 1] & 0xff) << 8 | (menuData[offset + 2] & 0xff) << 16 | (menuData[offset + 3] & 0xff) << 24;
	}

	// The menu data starts with a count followed by (id, offset) pairs.
	private static int findOffset(int id) {
		// Each pair is 8 bytes, id then offset. The result is -1 if the id is absent.
		int count = readInt(0);
		int pos = 0;
		int pos2 = 4;
		while (pos < count) {
			if (readInt(pos2) == id)
				return readInt(pos2 + 4);
			pos++;
			pos2 += 8;
		}
		return -1;
	}

	/**
	 * Returns the offset of entry index in the table with id group. The table starts with a count,
	 * followed by 4-byte offsets. An index past the count gives -1.
	 */
	private static int lookupOffset(int index, int group) {
		int table = findOffset(group);
		if (index < readInt(table + 0))
			return readInt(table + (index << 2) + 4);
		return -1;
	}

	/**
	 * Looks up entry sub of text group index in table 1. For example, (14, gameMode) gives the
	 * game mode's title.
	 */
	private static int lookupSubOffset(int index, int sub) {
		int table = lookupOffset(index, 1);
		if (sub < readInt(table + 0))
			return readInt(table + (sub << 2) + 4);
		return -1;
	}

	/**
	 * Number of entries in a text group, which is the option count of a selector item.
	 */
	private static int countChildren(int index) {
		return readInt(lookupOffset(index, 1) + 0);
	}

	/**
	 * Scans the screen's cells for a wrapped-text cell (kind 1), using the per-row cell counts at
	 * bytes 6..9. Returns the row layout offset in the low 16 bits and the cell index in the high
	 * bits, or -1; the last match wins. Cells are read from cellsStart, so setScreen must already
	 * have set it for this screen.
	 */
	private static int findTextCell(int screenRecord) {
		// The offset is the layout header plus 8 plus 18 bytes per row.
		int result = -1;
		int counter = 0;
		int group = 0;
		while (group < 4) {
			int itemCountInGroup = menuData[screenRecord + 6 + group] & 0xff;
			for (int j = 0; j < itemCountInGroup; j++, counter++) {
				if ((menuData[cellsStart + (counter << 2) + 1] & 0xff) == 1)
					result = lookupOffset(menuData[screenRecord + 2] & 0xff, 4) + 8 + group * 18 | counter << 16;
			}
			group++;
		}
		return result;
	}

	/**
	 * Makes screen the current one and remembers fromScreen as where it came from. It resets
	 * scrolling and selection, reads cell and item positions and layout flags, and clears all 150
	 * lineWidths. The enter hook (command 2) then seeds option values, and layoutItems measures
	 * the content.
	 */
	public static void setScreen(int screen, int fromScreen) {
		int previous = lookupOffset(fromScreen, 2);
		// Stores the current selection in byte 5 of the screen being left, which fromScreen names.
		// Byte 4 of the new screen becomes its back target unless input is locked; then the stored
		// one is kept.
		menuData[previous + 5] = (byte) selectedItem;
		// A screen record holds: cell count, item count, layout id, focus row, back screen, saved
		// selection, and cell counts for four rows at 6..9. The soft-key action records are at 10
		// and 14.
		int offset = lookupOffset(screen, 2);
		if (!goingBack)
			menuData[offset + 4] = (byte) fromScreen;
		backScreen = menuData[offset + 4];
		screenId = screen;
		selectedItem = 0;
		textScroll = 0;
		firstVisibleItem = 0;
		innerScroll = 0;
		scrollOffset = 0;
		maxScroll = 0;
		scrollStep = 32;
		int screenOffset = lookupOffset(screen, 2);
		cellTotal = menuData[screenOffset + 0] & 0xff;
		cellsStart = screenOffset + 18;
		itemCount = menuData[screenOffset + 1] & 0xff;
		itemsOffset = screenOffset + 18 + cellTotal * 4;
		focusRow = menuData[screenOffset + 3] & 0xff;
		int headerEnd = lookupOffset(menuData[screenOffset + 2] & 0xff, 4) + 8;
		wrapSelection = true;
		showHighlight = true;
		// Bit 1 of the layout flags turns off selection wrap, and bit 2 the highlight bar.
		if ((menuData[headerEnd - 4] & 1) != 0)
			wrapSelection = false;
		if ((menuData[headerEnd - 4] & 2) != 0)
			showHighlight = false;
		focusRowLayout = headerEnd + focusRow * 18;
		redrawTicks = 5;
		// Cleared before the enter hook, so screens whose hook sets nothing start every option at
		// 0.
		for (int index = 0; index < 150; index++)
			lineWidths[index] = 0;
		handleCommand(screen, 2);
		layoutItems();
		// goingBack lasts for one transition only.
		goingBack = false;
	}

	/**
	 * Measures the current screen. It wraps the text cell, if there is one, and sets the up and
	 * down arrows (bits 4 and 8) when more lines exist than fit the cell height. It then adds list
	 * item heights into itemOffsets. Example with fontHeights 12: a plain item adds 13 and a
	 * two-line selector adds 25. A total over the focus row height plus one also marks overflow.
	 */
	private static void layoutItems() {
		overflowFlag = 0;
		lineCount = 0;
		arrowFlags = 0;
		int found;
		// found has the cell index in its high bits and the row layout offset in its low 16 bits.
		if ((found = findTextCell(lookupOffset(screenId, 2))) >= 0) {
			int group = found >> 16;
			int detail = found & 0xffff;
			wrapText(lookupOffset(menuData[cellsStart + (group << 2) + 0] & 0xff, 0), menuData[detail + 16] & 0xff);
			int limit = (menuData[detail + 17] & 0xff) / (fontHeights[menuData[detail + 13]] + 1);
			if (lineCount > limit) {
				overflowFlag = 1;
				arrowFlags |= 12;
			}
		}
		int total = 0;
		byte spacing = menuData[focusRowLayout + 13];
		for (int index = 0; index < itemCount; index++) {
			textWidth(lookupOffset(menuData[itemsOffset + (index << 2) + 0] & 0xff, 0));
			itemOffsets[index] = (short) total;
			// Selector items (kind 4) take an extra line for their option text, unless their code
			// is 73, which draws the option on the same line.
			if ((menuData[itemsOffset + (index << 2) + 1] & 0xff) == 4 && (menuData[itemsOffset + (index << 2) + 3] & 0xff) != 73)
				total += fontHeights[spacing];
			total += fontHeights[spacing] + 1;
		}
		if (total > (menuData[focusRowLayout + 17] & 0xff) + 1) {
			overflowFlag = 1;
			arrowFlags |= 12;
		}
		// The total after the last item lets handleKey measure the last item's bottom edge.
		itemOffsets[itemCount] = (short) total;
	}

	/**
	 * Returns the pixel width of length bytes as drawText would lay them out. Accented bytes from
	 * 192 to 252, apart from the listed exceptions, are measured as their base letter from
	 * charMap. A character without a glyph uses glyph 0's width. With extraSpacing, three glyphs
	 * of width 5 measure 18.
	 */
	private static int measureText(byte[] text, int start, int length) {
		int width = 0;
		for (int index = 0; index < length; index++) {
			int ch;
			if ((ch = text[index + start] & 0xff) >= 192 && ch <= 252 && ch != 199 && ch != 231 && ch != 230 && ch != 198 && ch != 161 && ch != 191 && ch != 223)
				ch = charMap[ch - 192 << 1];
			int glyph;
			if ((glyph = fontData[ch] & 0xff) == 255)
				glyph = 0;
			width += fontData[glyph * 6 + 0 + 256];
			if (extraSpacing)
				width++;
		}
		return width;
	}

	public static void drawText(Graphics graphics, byte[] text, int start, int length, int x, int y, int align) {
		int extra = 0;
		// Anchors use the MIDP Graphics values. 20 is top-left, 17 top-centre, 24 top-right, 36
		// bottom-left and 40 bottom-right. Every value but 20 needs the measured width. Anchor 20
		// moves the text down by half the base height.
		if (align != 20) {
			int measured = measureText(text, start, length);
			if (align == 40) {
				x -= measured;
				y -= fontData[377];
			} else if (align == 36)
				y -= fontData[377];
			else if (align == 17)
				x -= measured >> 1;
			else
				x -= measured;
		} else
			y += fontData[377] >> 1;
		// The glyph record count, (length - 256) / 6, locates the accent glyphs as the last five
		// records.
		int fontLen = fontData.length;
		for (int index = 0; index < length; index++) {
			int ch;
			if ((ch = text[index + start] & 0xff) >= 192 && ch <= 252 && ch != 199 && ch != 231 && ch != 230 && ch != 198 && ch != 161 && ch != 191 && ch != 223) {
				// Accented character: draw the accent glyph, then the base letter below
				int glyphA = ((fontLen - 256) / 6 - 5 + charMap[(ch - 192 << 1) + 1]) * 6 + 256;
				int drawY = 10 + y - fontData[glyphA + 5] + 1;
				// Base letters below 'a' raise the accent 2 pixels.
				if ((ch = charMap[ch - 192 << 1]) < 97)
					extra = 2;
				else
					extra = 0;
				graphics.setClip(x, drawY - extra, fontData[glyphA + 0], fontData[glyphA + 1]);
				graphics.drawImage(images[imageIndex], x - (fontData[glyphA + 2] & 0xff), drawY - (fontData[glyphA + 3] & 0xff) - extra, 20);
			}
			int glyphB;
			// Each glyph is drawn by clipping to its cell and drawing the whole sheet shifted by
			// the glyph's sheet position. The clip is left on the last glyph, so callers reset it.
			if ((glyphB = fontData[ch] & 0xff) != 255) {
				int glyphOffset = glyphB * 6 + 256;
				int glyphY = 10 + y - fontData[glyphOffset + 5] + 1;
				graphics.setClip(x, glyphY, fontData[glyphOffset + 0], fontData[glyphOffset + 1]);
				graphics.drawImage(images[imageIndex], x - (fontData[glyphOffset + 2] & 0xff), glyphY - (fontData[glyphOffset + 3] & 0xff), 20);
				x += fontData[glyphOffset + 0] & 0xff;
				if (extraSpacing)
					x++;
			} else
				x += fontData[256] & 0xff;
		}
	}

	/**
	 * Draws length bytes from text at start. It also copies them, up to a zero byte, into
	 * lineBuffer; running past the end of text throws, and that is caught. A length of zero or
	 * less draws nothing.
	 */
	private static void drawLimitedText(Graphics graphics, byte[] text, int start, int length, int x, int y, int align) {
		int originalLength = length;
		int originalStart = start;
		try {
			for (int index = 0; index < length && text[start] != 0; index++, start++)
				lineBuffer[index] = (byte) (text[start] & 0xff);
		} catch (Exception exception) {
		}
		// The draw uses the original range, not the copy.
		if (originalLength > 0)
			drawText(graphics, text, originalStart, originalLength, x, y, align);
	}

	/**
	 * Draws text entry textId from table 0.
	 */
	private static void drawItemText(Graphics graphics, int textId, int x, int y, int align) {
		drawTextEntry(graphics, lookupOffset(textId, 0), x, y, align);
	}

	/**
	 * Draws a stored entry: a 2-byte little-endian length, then that many text bytes.
	 */
	private static void drawTextEntry(Graphics graphics, int entry, int x, int y, int align) {
		int len = (menuData[entry + 0] & 0xff) | (menuData[entry + 1] & 0xff) << 8;
		drawLimitedText(graphics, menuData, entry + 2, len, x, y, align);
	}

	/**
	 * Widens bytes into charBuffer up to a zero byte, then returns the width of the full length.
	 */
	private static int decodeChars(byte[] text, int start, int length) {
		int originalLength = length;
		int originalStart = start;
		for (int index = 0; index < length && text[start] != 0; index++, start++)
			charBuffer[index] = (char) (text[start] & 0xff);
		return measureText(text, originalStart, originalLength);
	}

	/**
	 * Returns the pixel width of a stored text entry.
	 */
	private static int textWidth(int entry) {
		int len = (menuData[entry + 0] & 0xff) | (menuData[entry + 1] & 0xff) << 8;
		return decodeChars(menuData, entry + 2, len);
	}

	/**
	 * Draws a small triangle from stacked one-pixel columns. Each column is 2 shorter, one pixel
	 * lower and slant pixels across, so height 7 gives columns of 7, 5, 3 and 1. A slant of -1
	 * points left and +1 points right.
	 */
	private static void drawArrowhead(Graphics graphics, int x, int y, int height, int slant) {
		for (; height > 0; height -= 2) {
			graphics.drawRect(x, y, 1, height);
			x += slant;
			y++;
		}
	}

	// Splits a text entry into lines that fit the width; line lengths go to lineWidths, bit 16 marks a line ending in '\n'.
	private static void wrapText(int entry, int width) {
		// Keeps a 2-pixel margin inside the cell.
		width -= 2;
		int len = (menuData[entry + 0] & 0xff) | (menuData[entry + 1] & 0xff) << 8;
		entry += 2;
		int lineStart = 0;
		int breakAt = -1;
		int lines = 0;
		int forced = 0;
		for (int index = 0; index < len; index++) {
			char c1 = (char) (menuData[entry + index] & 0xff);
			// At each space, newline or the final byte, the line so far is measured, without the
			// current byte. If it fits, the break point is remembered. If not, a break is forced
			// at the last remembered point.
			if (index == len - 1 || c1 == ' ' || c1 == '\n') {
				int measured = measureText(lineBuffer, 0, index - lineStart);
				if (index == len - 1) {
					if (measured >= width)
						forced = 1;
				} else if (measured < width)
					breakAt = index;
				else
					forced = 1;
			}
			if (c1 == '\n')
				forced = 1;
			lineBuffer[index - lineStart] = (byte) c1;
			if (forced != 0) {
				// No space fitted, as with one long word, so index is moved back until the prefix
				// fits.
				if (breakAt == -1) {
					while (measureText(lineBuffer, 0, index - lineStart + 1) >= width)
						index--;
					breakAt = index;
					c1 = (char) (menuData[entry + index] & 0xff);
				}
				// The line length includes its space or newline. Say width becomes 38, "AAA"
				// measures 20 and "AAA BB" measures 44. Then "AAA " is stored as length 4 and
				// wrapping restarts at "BBB".
				lineWidths[lines] = breakAt - lineStart + 1;
				if (c1 == '\n')
					lineWidths[lines] |= 65536;
				lineStart = breakAt + 1;
				index = breakAt;
				lines++;
				breakAt = -1;
				forced = 0;
			}
		}
		// Text after the last break becomes a final line. 150 lineWidths entries allow at most 150
		// lines.
		if (len - lineStart > 0) {
			lineWidths[lines] = len - lineStart;
			lines++;
		}
		lineCount = lines;
	}

	/**
	 * Paints the current screen for as long as redrawTicks is positive, then stops until input
	 * sets it again. Order: background, then header and footer bars. Next each layout row with its
	 * clip, cells and, on the focus row, the list items. Finally the scroll arrows and the two
	 * soft-key labels.
	 */
	private static void drawScreen(Graphics graphics) {
		int itemsDrawn = 0;
		if (redrawTicks > 0) {
			redrawTicks--;
			int screenOffset = lookupOffset(screenId, 2);
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			// Screens 11, 12, 18 and 19 get a lighter panel, narrowed by 30 pixels on each side
			// for 18 and 19. Screen 4 keeps only the background image.
			if (screenId != 12 && screenId != 11 && screenId != 19 && screenId != 18) {
				graphics.drawImage(background, 0, 25, 20);
				if (screenId != 4) {
					graphics.setColor(16448250);
					graphics.fillRect(8, 35, 112, 72);
				}
			} else {
				graphics.drawImage(background, 0, 25, 20);
				int barX = 8;
				int barWidth = 112;
				if (screenId == 19 || screenId == 18) {
					barX += 30;
					barWidth -= 60;
				}
				graphics.setColor(15790272);
				graphics.fillRect(barX, 35, barWidth, 72);
			}
			if (screenId == 20) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 128, 128);
			}
			graphics.setColor(2631720);
			graphics.fillRect(0, 0, 128, 25);
			graphics.fillRect(0, 113, 128, 15);
			if (icons[6] != null && screenId != 16 && screenId != 17)
				graphics.drawImage(icons[6], 103, 1, 0);
			if (screenId == 16 || screenId == 17) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 12, 128, 102);
			}
			graphics.setColor(0);
			int rowOffset;
			// Layout header: row count, flag bits at +4, the inner scroll step at +5 and the
			// scrollable row at +6. Then come 18-byte rows: colours at +4 and +8, anchor at +12,
			// font id at +13, and the box x, y, w and h at +14..+17.
			int rowCount = readInt(rowOffset = lookupOffset(menuData[screenOffset + 2] & 0xff, 4));
			rowOffset += 8;
			// Only this row follows scrollOffset and innerScroll.
			byte pickedRowIndex = menuData[rowOffset - 2];
			int entryOffset = cellsStart;
			int row = 0;
			while (row < rowCount) {
				int y;
				int h;
				int w;
				int x;
				int fontId = menuData[rowOffset + 13] & 0xff;
				int kind = menuData[rowOffset + 12] & 0xff;
				x = menuData[rowOffset + 14] & 0xff;
				y = menuData[rowOffset + 15] & 0xff;
				w = menuData[rowOffset + 16] & 0xff;
				h = menuData[rowOffset + 17] & 0xff;
				graphics.setClip(x, y, w, h);
				int imageSel;
				// The row colour doubles as an image sheet selector when it is 0..2.
				if ((imageSel = readInt(rowOffset + 4)) >= 0 && imageSel < 3)
					imageIndex = imageSel;
				graphics.setFont(fonts[fontId]);
				int textX = x;
				// The anchor code picks the text x: the box centre for 17, the right edge for 24,
				// otherwise 1 pixel in.
				if (kind == 17)
					textX += w >> 1;
				else if (kind == 24)
					textX += w;
				else
					textX++;
				int textY = y + 1;
				int cellCount = menuData[screenOffset + 6 + row] & 0xff;
				if (row == pickedRowIndex)
					textX -= scrollOffset;
				int cell = 0;
				while (cell < cellCount) {
					// A cell whose text would reach within 6 pixels of the box bottom marks
					// overflow.
					if (textY + 6 >= y + h)
						overflowFlag = 1;
					// Screen 20 leaves out cells that would overflow instead of drawing them
					// clipped.
					if (screenId == 20 && textY + 6 >= y + h)
						;
					else if (row != pickedRowIndex || cell >= innerScroll) {
						// Cell kind 1 is wrapped text, kind 2 an icon, and any other kind a single
						// text line. drawItem draws first, and its nonzero result suppresses the
						// default drawing.
						int cellKind = menuData[entryOffset + 1] & 0xff;
						int cellArg = menuData[entryOffset + 2] & 0xff;
						int cellValue = lookupOffset(menuData[entryOffset + 0] & 0xff, 0);
						int cellHidden = drawItem(graphics, screenId, menuData[entryOffset + 3] & 0xff, cellValue, textX, textY, false);
						if (cellKind == 1) {
							if (cellHidden == 0) {
								imageIndex = 0;
								// Skips the bytes of the lines above textScroll, using the stored
								// line lengths.
								for (int k = 0; k < textScroll; k++)
									cellValue += lineWidths[k] & 0xffff;
								// Number of lines that fit. For example, a 72-pixel box with
								// 12-pixel lines fits 72 / 13 = 5.
								int visible = h / (fontHeights[fontId] + 1);
								int line = textScroll;
								while (line < lineCount) {
									arrowFlags |= 12;
									// Both vertical arrows are set while lines remain. The up
									// arrow is cleared at the top, and the down arrow once the
									// last line is drawn.
									if (visible == 0) {
										if (textScroll == 0)
											arrowFlags &= -5;
										break;
									}
									if (line == lineCount - 1)
										arrowFlags &= -9;
									int lineLen;
									// The newline at the end of a line is counted in its length
									// but not drawn.
									if (((lineLen = lineWidths[line]) & 65536) != 0)
										lineLen = (lineLen & 0xffff) - 1;
									drawLimitedText(graphics, menuData, cellValue + 2, lineLen, textX, textY + 1, kind);
									cellValue += lineWidths[line] & 0xffff;
									textY += fontHeights[fontId] + 1;
									line++;
									visible--;
								}
							}
						} else if (cellKind == 2) {
							if (cellHidden == 0)
								graphics.drawImage(icons[cellArg], textX, textY, kind);
						} else {
							if (cellHidden == 0) {
								if (screenId == 23 || screenId == 24 || screenId == 2)
									imageIndex = 0;
								graphics.setColor(readInt(rowOffset + 4));
								drawTextEntry(graphics, cellValue, textX, textY, kind);
							}
							// Only this kind moves textY, and it does so even when drawItem took
							// over the drawing.
							textY += fontHeights[fontId] + 1;
						}
						graphics.setClip(x, y, w, h);
					}
					cell++;
					entryOffset += 4;
				}
				// The list starts 14 pixels further right when the highlight is on, leaving room
				// for the bar.
				if (row == focusRow) {
					if (showHighlight)
						textX += 14;
					int listOffset = itemsOffset + (firstVisibleItem << 2);
					int itemIdx = firstVisibleItem;
					while (itemIdx < itemCount) {
						int itemKind = menuData[listOffset + 1] & 0xff;
						int itemCode = menuData[listOffset + 0] & 0xff;
						int itemArg = menuData[listOffset + 2] & 0xff;
						if (firstVisibleItem == 0)
							if (itemIdx == itemCount && itemKind != 1) {
								overflowFlag = 0;
								arrowFlags = 0;
							}
						int itemHeight;
						// Two-line selector items stop the list if their second line would leave
						// the box.
						if (itemKind == 4 && (menuData[listOffset + 3] & 0xff) != 73) {
							itemHeight = fontHeights[fontId] * 2;
							if (textY + itemHeight >= y + h)
								break;
						} else
							itemHeight = fontHeights[fontId];
						// Divider images above and below each item.
						if (showHighlight && screenId != 19 && screenId != 18) {
							if (redrawTicks <= 5) {
								graphics.setClip(0, 0, 128, 128);
								graphics.drawImage(icons[3], 12, textY - 1, 20);
								graphics.drawImage(icons[3], 12, textY + itemHeight, 20);
							}
						}
						int itemHidden = drawItem(graphics, screenId, menuData[listOffset + 3] & 0xff, itemCode, textX, textY, itemIdx == selectedItem);
						int paletteOff;
						// The selected item gets the bar and the second colour at +8; others use
						// +4.
						if (showHighlight && itemHidden == 0) {
							if (itemIdx == selectedItem) {
								graphics.setColor(12352544);
								graphics.setClip(0, 0, 128, 128);
								if (screenId == 4)
									graphics.setColor(12352544);
								graphics.fillRect(12, textY, 104, itemHeight);
								paletteOff = 8;
							} else
								paletteOff = 4;
						} else
							paletteOff = 4;
						// Kinds 9 and 10 draw no label of their own.
						if (itemHidden == 0 && itemKind != 9 && itemKind != 10) {
							graphics.setColor(readInt(rowOffset + paletteOff));
							int markColor;
							if ((markColor = readInt(rowOffset + paletteOff)) >= 0 && markColor < 3)
								imageIndex = markColor;
							drawItemText(graphics, itemCode, textX + 1, textY + 1, kind);
						}
						if (itemHidden == 0) {
							// Kinds 4 and 9 show the chosen option, which is entry
							// lineWidths[itemIdx] of the item's group, between two arrowheads.
							// Kind 4 puts it on the next line.
							if (itemKind == 4 || itemKind == 9) {
								if (itemKind == 4)
									textY += fontHeights[fontId];
								graphics.setColor(readInt(rowOffset + paletteOff));
								int labelWidth;
								int textRef;
								// The option width plus two characters sets where the arrowheads
								// go.
								labelWidth = textWidth(textRef = lookupSubOffset(itemArg, lineWidths[itemIdx])) + fonts[fontId].stringWidth("xx");
								int labelX;
								// Code 73 puts the option to the right on the label's own line,
								// centred 68 pixels in. Other items centre it under the label, or
								// at x 64 for centred rows.
								if ((menuData[listOffset + 3] & 0xff) == 73) {
									labelX = textX + 68;
									textY -= fontHeights[fontId] - 3;
								} else if (kind == 17)
									labelX = 64;
								else
									labelX = textX + 4 + labelWidth / 2;
								drawTextEntry(graphics, textRef, labelX, textY + 1, 17);
								graphics.setClip(x, y, w, h);
								graphics.setGrayScale(255);
								// This centres the 7-pixel arrowhead on the line. With fontHeights
								// 12, the offset is 13 / 2 - 7 = -1.
								int tickY = (fontHeights[fontId] + 1) / 2 - 7;
								drawArrowhead(graphics, labelX - labelWidth / 2 - 1, textY + tickY, 7, -1);
								drawArrowhead(graphics, labelX + labelWidth / 2 + 1, textY + tickY, 7, 1);
								if ((menuData[listOffset + 3] & 0xff) == 73)
									textY -= 3;
							}
						}
						graphics.setClip(x, y, w, h);
						// The list stops when the next item would start within 6 pixels of the box
						// bottom.
						if ((textY += fontHeights[fontId] + 1) + 6 >= y + h)
							break;
						itemIdx++;
						listOffset += 4;
					}
				}
				row++;
				rowOffset += 18;
			}
			graphics.setClip(0, 0, 128, 128);
			// Overflow is also set by cells and lines that did not fit.
			if (overflowFlag != 0) {
				drawScrollArrows(graphics, arrowFlags);
				graphics.setClip(0, 0, 128, 128);
			}
			graphics.setColor(255, 255, 255);
			graphics.setFont(fonts[0]);
			imageIndex = 2;
			// Soft-key labels come from the text ids at bytes 10 and 14, drawn bottom-left and
			// bottom-right. A negative id hides the label. Mode 3 on screen 12 forces text 66 on
			// the left.
			for (int side = 0; side < 2; side++) {
				byte sideCode;
				if (side == 0 && gameMode == 3 && screenId == 12)
					sideCode = 66;
				else
					sideCode = menuData[screenOffset + 10 + (side << 2)];
				int hgt = fontData[377] * 3 >> 2;
				if (sideCode < 0)
					;
				else if (side == 0)
					drawItemText(graphics, sideCode, 1, 128 - hgt, 36);
				else
					drawItemText(graphics, sideCode, 127, 128 - hgt, 40);
			}
		}
	}

	/**
	 * Runs a 4-byte action record: +1 kind, +2 target screen, +3 item code. Kind 3 navigates: it
	 * runs the item code, then the leave hook, then setScreen. Any other kind runs the code and
	 * redraws. A negative kind does nothing.
	 */
	private static void handleAction(int screen, int entry) {
		if (redrawTicks > 5) {
			redrawTicks = 1;
			return;
		}
		byte kind;
		// Kind 8 means "use the selected list item's record", so a soft key can act on the
		// highlighted item.
		if ((kind = menuData[entry + 1]) < 0)
			return;
		if (kind == 8) {
			entry = itemsOffset + (selectedItem << 2);
			kind = menuData[entry + 1];
		}
		int arg = menuData[entry + 3] & 0xff;
		if (kind == 3) {
			// The target screen is set before the handlers, which may replace it; code 12 sends
			// back to backScreen. The on-leave command runs before setScreen so it still sees
			// this screen's lineWidths.
			nextScreen = menuData[entry + 2];
			handleItemSelect(screen, arg, 0);
			handleCommand(screen, 3);
			setScreen(nextScreen, screen);
			return;
		}
		// Runs with phase 0, the press.
		handleItemSelect(screen, arg, 0);
		redrawTicks = 1;
	}

	/**
	 * Handles one frame's key bits. The bits in 80 trigger the action at byte 10 and bit 32 the
	 * action at byte 14. Bits 1 and 2 scroll sideways or step the selected option down or up. Bits
	 * 4 and 8 move the selection, or page the text or cells on screens with at most one item.
	 * Screen 21 also checks the combo sequences.
	 */
	private static void handleKey(int key) {
		int maxRow;
		int rowOffset;
		int rowCount;
		int offset;
		byte stepA;
		int arg;
		int selOffset;
		// Key sequences entered on screen 21 toggle hidden options
		if (screenId == 21 && key != 0)
			for (int combo = 0; combo < 5; combo++) {
				// A wrong key resets that sequence's progress. Reaching the -1 end flips its
				// toggle and starts the sequence over.
				if (key == comboSequences[combo][comboIndex[combo]]) {
					if (comboSequences[combo][++comboIndex[combo]] < 0) {
						MainScreen.playSound(1);
						comboIndex[combo] = 0;
						toggles[combo] = !toggles[combo];
						// Toggle 0 sets the match time to 10. Turning it off recomputes the time
						// with initMatch's formula.
						if (toggles[0])
							MainScreen.matchTime = 10;
						else
							MainScreen.matchTime = ((matchLength << 1) + 3) * 60 * 256 / 90 * 1000 >> 8;
						// While toggle 1 is off, toggles 2 and 3 set a one-goal lead for side 0 or
						// side 1 and set the time to 10. Toggle 4 in tournament mode plays rounds
						// until stage 3. Each is cleared once used.
						if (!toggles[1])
							if (toggles[2]) {
								toggles[2] = false;
								scores[0] = scores[1] + 1;
								MainScreen.entities[0][8] = scores[0];
								MainScreen.entities[1][8] = scores[1];
								MainScreen.matchTime = 10;
							} else if (toggles[3]) {
								toggles[3] = false;
								scores[1] = scores[0] + 1;
								MainScreen.entities[0][8] = scores[0];
								MainScreen.entities[1][8] = scores[1];
								MainScreen.matchTime = 10;
							} else if (toggles[4]) {
								toggles[4] = false;
								if (gameMode == 2) {
									while (tournamentStage < 3) {
										int unusedCount = 0;
										int didSwap = 0;
										int unusedTwo = 0;
										// With goals set to 1-0, putting the player's team first
										// in its pair makes pickWinner award it the match. After
										// advanceRound the swap is undone in the new roundTeams.
										int pairCount = 16 >> tournamentStage;
										for (int p = 0; p < pairCount; p += 2)
											if (roundTeams[p + 1] == myTeam) {
												byte tmp = roundTeams[p];
												roundTeams[p] = roundTeams[p + 1];
												roundTeams[p + 1] = tmp;
												didSwap = 1;
											}
										// Goals of 1 and 0 make pickWinner favour the first team
										// of a pair involving myTeam.
										MainScreen.goals[0] = 1;
										MainScreen.goals[1] = 0;
										advanceRound();
										if (didSwap == 1) {
											int half = 16 >> tournamentStage - 1;
											for (int pairIdx = 0; pairIdx < half; pairIdx += 2)
												if (roundTeams[pairIdx] == myTeam) {
													byte tmp = roundTeams[pairIdx];
													roundTeams[pairIdx] = roundTeams[pairIdx + 1];
													roundTeams[pairIdx + 1] = tmp;
												}
										}
									}
								}
								MainScreen.matchTime = 10;
							}
					}
				} else
					comboIndex[combo] = 0;
			}
		handleCommand(screenId, 5);
		offset = lookupOffset(screenId, 2);
		// Each soft-key action record starts 10 or 14 bytes into the screen record.
		if ((key & 80) != 0)
			handleAction(screenId, offset + 10);
		if ((key & 32) != 0)
			handleAction(screenId, offset + 14);
		// Horizontal scroll is clamped to 0..maxScroll. With a step of 32 and a maximum of 200,
		// presses give 0, 32, ..., 192, 200. Clearing bits 1 and 2 first means only arrows with
		// room to scroll stay on.
		if (maxScroll > 0) {
			arrowFlags &= -4;
			if ((key & 1) != 0) {
				scrollOffset -= scrollStep;
				if (scrollOffset < 0)
					scrollOffset = 0;
				redrawTicks = 1;
			}
			if ((key & 2) != 0) {
				scrollOffset += scrollStep;
				if (scrollOffset > maxScroll)
					scrollOffset = maxScroll;
				redrawTicks = 1;
			}
			if (scrollOffset > 0)
				arrowFlags |= 1;
			if (scrollOffset < maxScroll)
				arrowFlags |= 2;
		}
		// With no list to move through, up and down scroll content. A text cell moves by one page
		// of limit lines. Otherwise the scrollable row moves by the header's step.
		if (itemCount <= 1) {
			int found;
			if ((found = findTextCell(offset)) >= 0) {
				int detail = found & 0xffff;
				int limit = (menuData[detail + 17] & 0xff) / (fontHeights[menuData[detail + 13]] + 1);
				if ((key & 4) != 0)
					if (textScroll > 0) {
						textScroll -= limit;
						redrawTicks = 1;
					}
				if ((key & 8) != 0)
					if (textScroll < lineCount - limit) {
						textScroll += limit;
						redrawTicks = 1;
					}
			} else {
				// maxRow is the number of cells beyond what fits. With 20 cells, a 72-pixel box
				// and 12-pixel lines, it is 20 - 5 = 15.
				maxRow = 0;
				int rowFont;
				int rowLimit;
				int rowItems;
				rowCount = readInt(rowOffset = lookupOffset(menuData[offset + 2] & 0xff, 4));
				rowOffset += 8;
				stepA = menuData[rowOffset - 3];
				byte pickedRowIndex = menuData[rowOffset - 2];
				int row = 0;
				while (row < rowCount) {
					rowFont = menuData[rowOffset + 13] & 0xff;
					rowLimit = menuData[rowOffset + 17] & 0xff;
					rowItems = menuData[offset + 6 + row] & 0xff;
					if (row == pickedRowIndex) {
						if ((maxRow = rowItems - rowLimit / (fontHeights[rowFont] + 1)) < 0)
							maxRow = 0;
						arrowFlags |= 12;
					}
					row++;
					rowOffset += 18;
				}
				if ((key & 4) != 0) {
					innerScroll -= stepA;
					redrawTicks = 1;
				}
				if ((key & 8) != 0) {
					innerScroll += stepA;
					redrawTicks = 1;
				}
				// Clamping to 0..maxRow also clears the up or down arrow at either end.
				if (innerScroll <= 0) {
					innerScroll = 0;
					arrowFlags &= -5;
				}
				if (innerScroll >= maxRow) {
					innerScroll = maxRow;
					arrowFlags &= -9;
				}
			}
		}
		selOffset = itemsOffset + (selectedItem << 2);
		// For selector kinds, the option index wraps over the group size, so with 3 options it
		// runs 0, 1, 2, 0. handleItemSelect then gets phase 1 for a decrease or 4 for an increase.
		if ((menuData[selOffset + 1] & 0xff) == 4 || (menuData[selOffset + 1] & 0xff) == 9) {
			int c1 = countChildren(menuData[selOffset + 2] & 0xff);
			arg = menuData[selOffset + 3] & 0xff;
			if ((key & 1) != 0) {
				lineWidths[selectedItem]--;
				if (lineWidths[selectedItem] < 0)
					lineWidths[selectedItem] = c1 - 1;
				handleItemSelect(screenId, arg, 1);
				redrawTicks = 1;
			}
			if ((key & 2) != 0) {
				lineWidths[selectedItem]++;
				if (lineWidths[selectedItem] >= c1)
					lineWidths[selectedItem] = 0;
				handleItemSelect(screenId, arg, 4);
				redrawTicks = 1;
			}
		}
		int itemOff = itemsOffset + (selectedItem << 2);
		// Kind 3 items get the same phases without a stored index.
		if ((menuData[itemOff + 1] & 0xff) == 3) {
			arg = menuData[itemOff + 3] & 0xff;
			if ((key & 1) != 0) {
				handleItemSelect(screenId, arg, 1);
				redrawTicks = 1;
			}
			if ((key & 2) != 0) {
				handleItemSelect(screenId, arg, 4);
				redrawTicks = 1;
			}
		}
		if (itemCount <= 1) {
			return;
		}
		int low;
		int high;
		// With wrap, moving up from the first item goes to the last and down from the last goes to
		// the first. Without wrap, the selection stays at the end.
		if (wrapSelection) {
			low = itemCount - 1;
			high = 0;
		} else {
			low = 0;
			high = itemCount - 1;
		}
		if ((key & 12) != 0) {
			if ((key & 4) != 0) {
				selectedItem--;
				if (selectedItem < 0)
					selectedItem = low;
			} else {
				selectedItem++;
				if (selectedItem > itemCount - 1)
					selectedItem = high;
			}
			// firstVisibleItem is raised until the selected item's bottom is within 72 pixels of
			// the first visible item's top. On screens 16 and 17 the focus row height plus one is
			// used instead. With 13-pixel items, selecting item 5 (bottom 78) moves the first item
			// from 0 to 1.
			if (selectedItem < firstVisibleItem)
				firstVisibleItem = selectedItem;
			if (screenId != 16 && screenId != 17) {
				while (itemOffsets[selectedItem + 1] - itemOffsets[firstVisibleItem] > 72)
					firstVisibleItem++;
			} else
				while (itemOffsets[selectedItem + 1] - itemOffsets[firstVisibleItem] > (menuData[focusRowLayout + 17] & 0xff) + 1)
					firstVisibleItem++;
			redrawTicks = 1;
		}
	}

	/**
	 * Runs one frame: draw with the old state, then apply the keys.
	 */
	public static void render(Graphics graphics, int key) {
		drawScreen(graphics);
		handleKey(key);
		// A match queued by an item code starts here, after drawing. Clearing keyState keeps the
		// press from reaching the match.
		if (matchQueued) {
			initMatch(true);
			MainScreen.keyState = 0;
			MainScreen.menuActive = false;
		}
	}

	/**
	 * Writes value into textBuffer at pos, with a leading '-' when negative. Exactly digits digits
	 * are taken, the lowest ones, so 123 with 2 digits gives "23". Leading zeros are dropped
	 * unless keepZeros, but the last digit is always written, so 0 gives "0". It returns the
	 * position of the terminating zero, which is the text length when pos is 0.
	 */
	private static int formatNumber(int value, int pos, int digits, boolean trailingSpace, boolean keepZeros) {
		if (value < 0) {
			textBuffer[pos++] = 45;
			value = -value;
		}
		for (int index = 0; index < digits; index++) {
			digitBuffer[digits - 1 - index] = (byte) (value % 10);
			value /= 10;
		}
		// Once a digit is written, keepZeros is set so inner zeros stay.
		for (int index = 0; index < digits; index++)
			if (keepZeros || digitBuffer[index] > 0 || index == digits - 1) {
				textBuffer[pos++] = (byte) (digitBuffer[index] + 48);
				keepZeros = true;
			}
		if (trailingSpace)
			textBuffer[pos++] = 32;
		textBuffer[pos] = 0;
		return pos;
	}

	/**
	 * Runs after a match. It picks the result screen by mode, with screen 7 as the tournament's
	 * back target. It updates idleCounter from the goal difference, so 7-1 or 1-7 adds 2, and
	 * saves the settings.
	 */
	public static void updateState() {
		int diff;
		goingBack = false;
		switch (gameMode) {
		case 0:
		case 1:
			setScreen(20, 0);
			break;
		case 2:
			if (tournamentStage >= 5)
				setScreen(15, 0);
			else
				setScreen(20, 7);
			break;
		case 3:
			setScreen(25, 0);
			break;
		}
		if ((diff = MainScreen.goals[0] - MainScreen.goals[1]) > 5)
			idleCounter += 2;
		else if (diff < -5)
			idleCounter += 2;
		if (idleCounter < minIdle)
			idleCounter = minIdle;
		saveSettings();
	}

	/**
	 * Big-endian 32-bit helpers, used only for savedTeam at record byte 5.
	 */
	private static int readIntBE(byte[] bs, int offset) {
		return (bs[offset + 0] & 0xff) << 24 | (bs[offset + 1] & 0xff) << 16 | (bs[offset + 2] & 0xff) << 8 | (bs[offset + 3] << 0) & 0xff;
	}

	private static void writeIntBE(byte[] bs, int offset, int value) {
		bs[offset + 0] = (byte) ((value >> 24) & 0xff);
		bs[offset + 1] = (byte) ((value >> 16) & 0xff);
		bs[offset + 2] = (byte) ((value >> 8) & 0xff);
		bs[offset + 3] = (byte) ((value >> 0) & 0xff);
	}

	/**
	 * Loads both teams for a match, putting myTeam on the home side: side 0 when it is leftTeam,
	 * side 1 otherwise. With fresh set, it first clears toggles, scores, substitutions and
	 * statuses, sets the time, copies team codes and per-match text, and switches MainScreen to
	 * state 4. Without fresh, it only reloads the teams, for example to resume.
	 */
	private static void initMatch(boolean fresh) {
		int side;
		int homeTeam;
		int awayTeam;
		if (leftTeam != myTeam) {
			side = 1;
			homeTeam = rightTeam;
			awayTeam = leftTeam;
		} else {
			side = 0;
			homeTeam = leftTeam;
			awayTeam = rightTeam;
		}
		if (fresh) {
			for (int index = 0; index < 6; index++)
				toggles[index] = false;
			for (int index = 0; index < 14; index++)
				scores[index] = 0;
			for (int index = 0; index < 3; index++)
				substitutedSlots[index] = -1;
			for (int index = 0; index < 15; index++)
				slotStatus[index] = 0;
			substitutionCount = 0;
			MainScreen.matchStarting = true;
			// Match length comes from matchLength in integer steps. Length 0 gives 180 * 256 /
			// 90 = 512, and 512 * 1000 >> 8 = 2000. Length 1 gives 3332 and length 2 gives
			// 4664. handleKey repeats the same formula.
			MainScreen.matchTime = ((matchLength << 1) + 3) * 60 * 256 / 90 * 1000 >> 8;
			MainScreen.setupMatch(gameMode, side);
			// Each nameCodes row holds a length byte and then the three code letters.
			System.arraycopy(teamCodes[homeTeam].getBytes(), 0, nameCodes[0], 1, 3);
			System.arraycopy(teamCodes[awayTeam].getBytes(), 0, nameCodes[1], 1, 3);
			byte[] first;
			first = nameCodes[0];
			nameCodes[1][0] = (byte) 3;
			first[0] = (byte) 3;
			for (int index = 0; index < 9; index++)
				readEntry(11, index, playerData[index]);
			for (int index = 0; index < 9; index++)
				readEntry(10, index, rowCodes[index]);
			// Mode 3 sets game phase 2 and target state 9; the other modes target state 5.
			if (gameMode == 3) {
				MainScreen.gamePhase = 2;
				MainScreen.targetState = 9;
				MainScreen.changeState(4);
			} else {
				MainScreen.targetState = 5;
				MainScreen.changeState(4);
			}
		}
		// Players are loaded in squadOrder's order, so swaps made on the squad screens take
		// effect.
		MainScreen.loadTeam(textTable, homeTeam, squadOrder, 0, true);
		MainScreen.loadTeam(textTable, awayTeam, squadOrder, 1, true);
		// When toggle 1 is set, the low byte of field 34 of every player on side 1 becomes 1. The
		// toggle is then cleared.
		if (toggles[1]) {
			toggles[1] = false;
			for (int index = 0; index < 11; index++) {
				MainScreen.players[1][index][34] &= -256;
				MainScreen.players[1][index][34] |= 1;
			}
		}
		matchQueued = false;
	}

	/**
	 * Per-screen hooks. Command 2 runs on entering a screen, from setScreen. Command 3 runs on
	 * leaving through a navigation action, before setScreen, so lineWidths still holds the old
	 * screen's option values. Command 5 runs on every key pass and has no cases.
	 */
	private static void handleCommand(int screen, int command) {
		switch (command) {
		case 2:
			switch (screen) {
			// Seeds screen 4's options from the current settings and keeps copies for a cancel.
			case 4:
				savedSettings[0] = lineWidths[0] = soundOn;
				savedSettings[1] = lineWidths[1] = musicLevel;
				savedSettings[2] = lineWidths[2] = matchLength;
				break;
			// Screen 11 falls through to 10. For 11 the two team choices start at 0 and 1, so they
			// differ.
			case 11:
				lineWidths[1] = 1;
			case 10:
				lineWidths[0] = 0;
				break;
			case 12:
				try {
					userImage = Image.createImage("/user.png");
					userData = MainScreen.loadResource(22);
				} catch (Exception exception) {
				}
				break;
			// In tournament mode the screen shows 32 cells scrolled sideways in steps of 110, up
			// to 440. Clearing bits 1 and 4 hides the left and up arrows at the start.
			case 15: {
				int count = 0;
				if (gameMode == 2) {
					count = 32;
					scrollStep = 110;
					maxScroll = scrollStep * 4;
				}
				if (maxScroll < 0)
					maxScroll = 0;
				arrowFlags &= -6;
				int screenOffset = lookupOffset(screenId, 2);
				// The cell count for row 0 is written into the screen record, and every cell's
				// code is cleared except the last, which becomes 42. That way drawBracket runs
				// once for the row.
				menuData[screenOffset + 6] = (byte) (count & 0xff);
				int entry = cellsStart;
				int idx = 0;
				while (idx < count) {
					menuData[entry + 3] = 0;
					idx++;
					entry += 4;
				}
				menuData[entry - 4 + 3] = 42;
				break;
			}
			// Squad screens: every slot starts at position 10, the formation fills in the real
			// ones, and the mark is cleared. The horizontal scroll range is the template width
			// minus the 128-pixel screen.
			case 16:
			case 17:
				for (int index = 0; index < 15; index++)
					slotPositions[index] = 10;
				MainScreen.getFormation(formationIndex, slotPositions);
				pickedRow = -1;
				maxScroll = measureText(templateText.getBytes(), 0, templateText.length()) - 128;
				if (maxScroll < 0)
					maxScroll = 0;
				parseColumnStarts(templateText);
				break;
			case 18:
				lineWidths[0] = formationIndex;
				break;
			case 19:
				lineWidths[0] = strategyIndex;
				break;
			// Turns the two counters into percentages. For example, 30 and 20 give 60 and 40.
			case 20: {
				int total;
				if ((total = scores[12] + scores[13]) > 0) {
					scores[10] = scores[12] * 100 / total;
					scores[11] = 100 - scores[10];
				}
				break;
			}
			case 21:
			case 22:
				lineWidths[1] = soundOn;
				break;
			// Falls through to 25, which sets the columns from fillerText.
			case 26: {
				int unusedCount = 0;
			}
			case 25:
				parseColumnStarts(fillerText);
				break;
			}
			break;
		case 3:
			switch (screen) {
			// Returning from screen 1 in tournament mode restores the saved team and reloads the
			// names.
			case 1:
				if (gameMode == 2) {
					myTeam = savedTeam;
					try {
						loadTeamNames();
						idleCounter = 0;
					} catch (Exception exception) {
					}
				}
				break;
			// The game mode is the index of the selected item. Entering a tournament that is under
			// way sends the player to screen 1 with screen 3 as the back target.
			case 3:
				gameMode = selectedItem;
				if (gameMode == 2 && tournamentStage > 0 && !goingBack) {
					goingBack = false;
					nextScreen = 1;
					backScreen = 3;
				}
				break;
			// Cancel restores the saved copies. Otherwise the options are applied, minIdle is
			// derived (0, 10 or 20 for music levels 0, 1, 2) and everything is saved.
			case 4:
				if (goingBack) {
					soundOn = savedSettings[0];
					musicLevel = savedSettings[1];
					matchLength = savedSettings[2];
				} else {
					soundOn = lineWidths[0];
					musicLevel = lineWidths[1];
					matchLength = lineWidths[2];
					minIdle = musicLevel == 0 ? 0 : musicLevel == 1 ? 10 : 20;
					saveSettings();
				}
				break;
			// Coming from screens 1 or 2: going back redirects to screen 3, and going forward
			// refreshes roundTeams from the bracket.
			case 7:
				if (backScreen == 1 || backScreen == 2) {
					if (goingBack) {
						nextScreen = 3;
						goingBack = true;
					} else
						copyRoundTeams();
				}
				if (gameMode == 2) {
					// Finds the pair holding myTeam and sets leftTeam and rightTeam to its two
					// teams. The while loop runs once, since again is never set inside it.
					int again = 1;
					while (again != 0) {
						again = 0;
						for (int index = 0; index < 16; index += 2) {
							if (myTeam == roundTeams[index]) {
								leftTeam = myTeam;
								rightTeam = roundTeams[index + 1];
								break;
							} else if (myTeam == roundTeams[index + 1]) {
								rightTeam = myTeam;
								leftTeam = roundTeams[index];
								break;
							}
						}
					}
				}
				break;
			// A new selection reloads the team names and resets squadOrder to 0..14. A tournament
			// keeps the chosen team and shuffles a new bracket; modes 1 and 3 take both choices.
			case 10:
				if (!goingBack) {
					loadTeamNames();
					for (int index = 0; index < 15; index++)
						squadOrder[index] = (byte) index;
					if (gameMode == 2) {
						myTeam = savedTeam = lineWidths[0];
						shuffleBracket();
					}
					if (gameMode == 1 || gameMode == 3) {
						leftTeam = lineWidths[0];
						rightTeam = lineWidths[1];
					}
				} else if (backScreen == 1 || backScreen == 2)
					nextScreen = 3;
				break;
			case 11:
				leftTeam = lineWidths[0];
				rightTeam = lineWidths[1];
				loadTeamNames();
				for (int index = 0; index < 15; index++)
					squadOrder[index] = (byte) index;
				break;
			// Frees the control-screen images. Choice 0 plays as leftTeam and any other choice as
			// rightTeam. In mode 3, choice 2 gives control mode 2.
			case 12:
				userData = null;
				userImage = null;
				myTeam = lineWidths[0] == 0 ? leftTeam : rightTeam;
				if (gameMode == 3)
					if (lineWidths[0] == 2)
						MainScreen.controlMode = 2;
					else
						MainScreen.controlMode = 1;
				break;
			case 15:
				goingBack = true;
				break;
			case 18:
				formationIndex = lineWidths[0];
				break;
			case 19:
				strategyIndex = lineWidths[0];
				break;
			// Game phase 6 resumes a match by reloading the teams. Phase 7 ends it: in a
			// tournament the round is advanced, and progress is saved.
			case 20:
				if (MainScreen.gamePhase == 6) {
					initMatch(false);
					MainScreen.gamePhase = 3;
					MainScreen.changeState(4);
				} else if (MainScreen.gamePhase == 7) {
					if (gameMode == 2)
						advanceRound();
					saveSettings();
				}
				break;
			case 21:
			case 22:
				soundOn = lineWidths[1];
				break;
			}
			break;
		case 5:
			break;
		}
	}

	/**
	 * Handles an item code in one of three phases. Phase 0 is a press, phase 1 a decrement and
	 * phase 4 an increment. Some codes only change state, while others set nextScreen, goingBack
	 * or matchQueued for the caller to act on.
	 */
	private static void handleItemSelect(int screen, int code, int phase) {
		if (phase == 0) {
			// Code 1 and codes 109..117 set jerseyIndex to 0..9. They write that choice's label
			// text id into the first cell of screen 28 before it is drawn.
			if (code == 1) {
				int entry = lookupOffset(28, 2);
				menuData[entry + 18 + 0] = jerseyLabelIds[0];
				jerseyIndex = 0;
			}
			if (code >= 109 && code <= 117) {
				jerseyIndex = code - 109 + 1;
				backScreen = 27;
				int entry = lookupOffset(28, 2);
				menuData[entry + 18 + 0] = jerseyLabelIds[jerseyIndex];
			}
			// Picks two different random teams from 0..15 and overwrites the values copied just
			// before.
			if (code == 6) {
				leftTeam = lineWidths[0];
				rightTeam = lineWidths[1];
				loadTeamNames();
				leftTeam = (MainScreen.nextRandom() & 0xff) % 16;
				do
					rightTeam = (MainScreen.nextRandom() & 0xff) % 16;
				while (rightTeam == leftTeam);
			}
			// Restarts the tournament at its first round.
			if (code == 5)
				tournamentStage = 0;
			// Slots 0..10 are on the pitch and 11..14 on the bench. The first press marks a slot,
			// and pressing it again clears the mark. A second slot swaps the two players in
			// squadOrder, but two bench slots cannot be swapped. A slot with status 4 cannot be
			// picked. On screen 17 each bench player brought on goes into substitutedSlots, at most
			// three, and cannot be picked again.
			if (code >= 45 && code <= 59) {
				int slot = code - 45;
				if (slotStatus[squadOrder[slot]] != 4)
					if (pickedRow == slot)
						pickedRow = -1;
					else if (pickedRow == -1) {
						// A bench slot can be marked only while fewer than two substitutions are
						// recorded, and no slot already in substitutedSlots can be marked.
						if (substitutedSlots[0] != slot && substitutedSlots[1] != slot && substitutedSlots[2] != slot && (slot < 11 || substitutionCount < 2))
							pickedRow = slot;
					} else if (slot < 11 || pickedRow < 11) {
						int target = -1;
						if (slot > 10)
							target = slot;
						if (pickedRow > 10)
							target = pickedRow;
						// target is the bench slot involved, or -1 for two pitch slots. A swap
						// needs that target not already used and substitutionCount at most 2.
						if ((substitutedSlots[0] != target && substitutedSlots[1] != target && substitutedSlots[2] != target || target == -1) && (target <= 10 || substitutionCount <= 2)) {
							if (screen == 17)
								if (target >= 0) {
									substitutedSlots[substitutionCount] = (byte) target;
									substitutionCount++;
								}
							byte swap = squadOrder[slot];
							squadOrder[slot] = squadOrder[pickedRow];
							squadOrder[pickedRow] = swap;
							pickedRow = -1;
						}
					}
			}
			// In mode 3, any press on screen 12 other than code 12 queues the match.
			if (gameMode == 3) {
				if (code != 12)
					if (screen == 12)
						matchQueued = true;
			}
			if (code == 7)
				goingBack = true;
			else if (code == 14)
				matchQueued = true;
			else if (code == 11)
				MainScreen.changeState(10);
			else if (code == 72) {
				// Resumes the match through the same path as leaving screen 20 in phase 6, then
				// saves.
				initMatch(false);
				MainScreen.gamePhase = 3;
				MainScreen.changeState(4);
				saveSettings();
			} else if (code == 12) {
				goingBack = true;
				nextScreen = backScreen;
			} else if (code == 74) {
				// Quits the match: statuses are cleared, phase 7 is set, MainScreen is reset and
				// the menu goes to screen 0 after saving.
				for (int index = 0; index < 15; index++)
					slotStatus[index] = 0;
				MainScreen.gamePhase = 7;
				MainScreen.reset(true);
				nextScreen = 0;
				saveSettings();
			}
		}
		// Codes 60 and 62 apply the option index at once; it becomes formationIndex or
		// strategyIndex.
		if (phase == 1 || phase == 4) {
			if (code == 60 || code == 62) {
				if (code == 60)
					formationIndex = lineWidths[0];
				else
					strategyIndex = lineWidths[0];
			}
			// Codes 8 and 73 set sound from the option index and play sound 0 when it is turned
			// on.
			if (code == 8) {
				soundOn = lineWidths[0];
				if (lineWidths[0] == 1)
					MainScreen.playSound(0);
			}
			if (code == 73) {
				soundOn = lineWidths[1];
				if (lineWidths[1] == 1)
					MainScreen.playSound(0);
			}
		}
		if (phase == 1) {
			// Team choices step down with wrap from 0 to 15. In modes 1 and 3 the step repeats
			// past the other side's team, so the two never match.
			if (code == 19)
				do {
					if (--lineWidths[0] < 0)
						lineWidths[0] = 15;
				} while (lineWidths[0] == lineWidths[1] && (gameMode == 1 || gameMode == 3));
			if (code == 20)
				do {
					if (--lineWidths[1] < 0)
						lineWidths[1] = 15;
				} while (lineWidths[0] == lineWidths[1] && (gameMode == 1 || gameMode == 3));
			// The control choice wraps from 0 to 1, or to 2 in mode 3.
			if (code == 21)
				if (--lineWidths[0] < 0)
					if (gameMode == 3)
						lineWidths[0] = 2;
					else
						lineWidths[0] = 1;
		}
		// These mirror the phase-1 steps upward: teams wrap from 15 to 0, and the control choice
		// wraps back to 0.
		if (phase == 4) {
			if (code == 19)
				do
					if (++lineWidths[0] >= 16)
						lineWidths[0] = 0;
				while (lineWidths[0] == lineWidths[1] && (gameMode == 1 || gameMode == 3));
			if (code == 20)
				do
					if (++lineWidths[1] >= 16)
						lineWidths[1] = 0;
				while (lineWidths[0] == lineWidths[1] && (gameMode == 1 || gameMode == 3));
			if (code == 21) {
				int limit;
				if (gameMode == 3)
					limit = 2;
				else
					limit = 1;
				if (++lineWidths[0] > limit)
					lineWidths[0] = 0;
			}
		}
	}

	/**
	 * Fills the selection bar at y with the bar colour. It leaves the clip on the bar and the
	 * colour white for the text drawn over it.
	 */
	private static void drawSelectionBar(Graphics graphics, int y) {
		graphics.setColor(12352544);
		graphics.setClip(0, 0, 128, 128);
		graphics.setClip(12, y, 104, fontHeights[1]);
		graphics.fillRect(12, y, 104, fontHeights[1]);
		graphics.setColor(16777215);
	}

	/**
	 * Draws the custom content for an item or cell code at (x, y). It returns 1 when that replaces
	 * the caller's default text and 0 when the caller should still draw it. Codes 118 and 64 draw
	 * but return 0. Codes 45..59 (squad slots) always return 1. While redrawTicks is above 5, it
	 * returns 1 for every code except 2 without drawing.
	 */
	private static int drawItem(Graphics graphics, int currentScreen, int code, int value, int x, int y, boolean selected) {
		int drawn = 0;
		if (redrawTicks > 5 && code != 2)
			return 1;
		switch (code) {
		case 60:
		// Draws the formation or strategy option title centred at the top, with arrowheads placed
		// from its width plus three characters.
		case 62: {
			imageIndex = 0;
			int textIdx;
			if (code == 60)
				textIdx = 3;
			else
				textIdx = 4;
			int unusedPosA = 0;
			drawTextEntry(graphics, lookupSubOffset(textIdx, lineWidths[0]), 64, 22, 17);
			int widthA = textWidth(lookupSubOffset(textIdx, lineWidths[0])) + fonts[0].stringWidth("xxx");
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(0);
			int unusedPosB = 0;
			drawArrowhead(graphics, 64 - widthA / 2 - 2, 23 + (fontData[377] * 3 >> 3), 7, -1);
			drawArrowhead(graphics, 64 + widthA / 2 + 1, 23 + (fontData[377] * 3 >> 3), 7, 1);
			drawn = 1;
			break;
		}
		case 61:
		case 63: {
			// Formation preview: one dot per player on the pitch image
			MainScreen.applyFormation(formationIndex);
			MainScreen.getFormation(formationIndex, digitBuffer);
			// Code 63 previews the strategy option being edited; code 61 uses the stored
			// strategyIndex.
			int style = code == 63 ? lineWidths[0] : strategyIndex;
			int width = icons[1].getWidth();
			graphics.drawImage(icons[1], 64, y, 17);
			x = 64 - width / 2;
			for (int player = 0; player < 11; player++) {
				// Each player's coordinates come from the upper 16 bits of entity 2's fields, at 9
				// + 2p for x and 10 + 2p for y. y is flipped against 160.
				int posY = 160 - (MainScreen.entities[2][9 + player * 2 + 1] >> 16);
				int posX = MainScreen.entities[2][9 + player * 2 + 0] >> 16;
				if (player != 0) {
					// The goalkeeper, player 0, never moves. Styles 0..2 shift the outfield
					// players by -12, 0 and +12. Style 3 moves players whose formation value is 9
					// or more by 12. Styles 4 and 5 spread or narrow x around 48; with style 4, x
					// 80 becomes 86.
					if (style < 3)
						posY += (style - 1) * 12;
					else if (style == 3) {
						if (digitBuffer[player] >= 9)
							posY += 12;
					} else if (style == 4)
						posX = ((posX - 48) * 19 >> 4) + 48;
					else if (style == 5)
						posX = ((posX - 48) * 3 >> 2) + 48;
				}
				// Scales to the pitch image: x by 100/256 and y by 150/256, so x 48 lands 18
				// pixels in.
				int dotY = posY * 150 >> 8;
				int dotX = posX * 100 >> 8;
				graphics.setColor(0);
				graphics.fillRect(x + dotX + 1 + 2, y + dotY + 1, 4, 4);
				// Each dot is drawn with a dark shadow one pixel down and right, and its colour
				// comes from the player's formation value.
				graphics.setColor(colorPalette[digitBuffer[player]]);
				graphics.fillRect(x + dotX + 2, y + dotY, 4, 4);
			}
			drawn = 1;
			break;
		}
		// In tournament mode, code 28 shows the round where the player went out; code 27 shows its
		// own text.
		case 28:
			if (gameMode == 2) {
				imageIndex = 0;
				drawTextEntry(graphics, lookupSubOffset(13, exitStage), 64, 68, 17);
			}
			drawn = 1;
			break;
		case 27:
			if (gameMode == 2) {
				imageIndex = 0;
				drawTextEntry(graphics, value, 64, 59, 17);
			}
			drawn = 1;
			break;
		// Screen title at (4, 6), drawn even while other codes are skipped. Screen 28 takes its
		// title from the current jersey choice.
		case 2:
			imageIndex = 2;
			if (screenId == 28)
				value = lookupOffset(jerseyTitleIds[jerseyIndex], 0);
			drawTextEntry(graphics, value, 4, 6, 20);
			drawn = 1;
			break;
		// Paints a grey panel and returns 0, so the cell's text is drawn on top.
		case 118:
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(14540253);
			graphics.fillRect(0, 25, 128, 88);
			imageIndex = 0;
			break;
		// Squad header: the title, then one label per column. They start at columnStarts and move
		// with scrollOffset, and screen 17 uses a different title text.
		case 44: {
			imageIndex = 2;
			graphics.setColor(0);
			graphics.setClip(0, 0, 128, 128);
			graphics.fillRect(0, 0, 128, 22);
			graphics.setColor(16777215);
			graphics.fillRect(0, 12, 128, 1);
			y -= 5;
			int titleX = 39;
			if (currentScreen == 17)
				titleX = 64;
			drawItemText(graphics, titleX, 1, y, 20);
			// Column labels follow columnStarts and scroll with scrollOffset. From the third on
			// they are right-aligned and one line lower.
			int colX = -scrollOffset;
			y += fontHeights[0] + 1;
			for (int col = 0; col < 9; col++) {
				int colAlign;
				if (col > 1) {
					colAlign = 24;
					if (col == 2)
						y += (fontData[377] * 3 >> 3) + 1;
				} else
					colAlign = 20;
				drawTextEntry(graphics, lookupSubOffset(9, col), colX + 1, y, colAlign);
				colX = -scrollOffset + columnStarts[col];
			}
			drawn = 1;
			break;
		}
		// Clears the screen, draws the bracket, then blanks the bottom line where the soft-key
		// labels go.
		case 42:
			graphics.setColor(0);
			graphics.setClip(0, 0, 128, 128);
			graphics.fillRect(0, 0, 128, 128);
			drawBracket(graphics, x, y);
			graphics.setColor(0);
			graphics.setClip(0, 0, 128, 128);
			graphics.setClip(0, 128 - (fontHeights[0] + 2), 128, fontHeights[0] + 2);
			graphics.fillRect(0, 128 - (fontHeights[0] + 2), 128, fontHeights[0] + 2);
			drawn = 1;
			break;
		// Draws myTeam's code right-aligned to the left of x and the other team's code
		// left-aligned to the right.
		case 64: {
			imageIndex = 0;
			int halfW = fonts[2].stringWidth(sampleText) >> 1;
			int otherTeam;
			if (myTeam == leftTeam)
				otherTeam = rightTeam;
			else
				otherTeam = leftTeam;
			byte[] bytes = teamCodes[myTeam].getBytes();
			y = (fontData[377] * 3 >> 1) * 3;
			y -= 4;
			drawText(graphics, bytes, 0, bytes.length, x - halfW, y - 4, 24);
			y++;
			byte[] bytes1 = teamCodes[otherTeam].getBytes();
			drawText(graphics, bytes1, 0, bytes1.length, x + halfW, y - 8, 20);
			imageIndex = 2;
			break;
		}
		case 65:
			graphics.setColor(4868680);
			graphics.fillRect(0, y - 1, 128, fontHeights[2]);
			graphics.setGrayScale(255);
			drawTextEntry(graphics, value, 64, y - 3 + 1, 17);
			drawn = 1;
			break;
		case 75:
		case 76: {
			int teamRef;
			// Code 75 shows myTeam and code 76 the opponent, with scores[0] and scores[1]
			// appended.
			if (myTeam == leftTeam) {
				if (code != 75)
					teamRef = rightTeam;
				else
					teamRef = leftTeam;
			} else if (code == 75)
				teamRef = rightTeam;
			else
				teamRef = leftTeam;
			// The loop stops after a zero byte, 16 bytes or the end of the name.
			byte[] bytes = teamNameStrings[teamRef].getBytes();
			int len = 0;
			while (bytes[len++] != 0 && len < 16 && len < bytes.length)
				;
			String nameStr = new String(bytes, 0, len);
			String scoreStr = new String(new StringBuffer().append(" ").append(scores[code - 75]).toString());
			String full = new StringBuffer().append(nameStr).append(scoreStr).toString();
			drawText(graphics, full.getBytes(), 0, full.length(), 64, y + 1, 17);
			drawn = 1;
			break;
		}
		case 23:
		case 24:
			imageIndex = 0;
			// Code 23 draws at y 41 and code 24 at y 50.
			drawTextEntry(graphics, value, 64, 23 + 9 * (2 + (code - 23)), 17);
			drawn = 1;
			break;
		case 17:
			drawTextEntry(graphics, value, 64, 64, 17);
			drawn = 1;
			break;
		// Title of the current game mode, entry gameMode of group 14.
		case 13: {
			imageIndex = 0;
			int unusedIndex = 0;
			int modeTitle = 0;
			switch (gameMode) {
			case 0:
			case 1:
			case 2:
			case 3:
				modeTitle = lookupSubOffset(14, gameMode);
				break;
			}
			drawTextEntry(graphics, modeTitle, 64, 22, 17);
			drawn = 1;
			break;
		}
		// Draws the left team at y 48 or the right team at y 80, then falls into the round title
		// below.
		case 16:
		case 18: {
			int team;
			int nameY;
			if (code == 16) {
				team = leftTeam;
				nameY = 48;
			} else {
				team = rightTeam;
				nameY = 80;
			}
			byte[] bytes = teamNameStrings[team].getBytes();
			int len = 0;
			while (len < 15 && bytes[len++] != 0)
				;
			drawText(graphics, bytes, 0, len, 64, nameY, 17);
		}
		// falls through to draw the stage title
		case 15: {
			// Outside the tournament, round title 5 is used.
			byte stage;
			if (gameMode == 2)
				stage = tournamentStage;
			else
				stage = 5;
			drawTextEntry(graphics, lookupSubOffset(0, stage), 64, 22, 17);
			drawn = 1;
			break;
		}
		// Team pickers: code 19 shows choice 0 and code 20 choice 1. The selected one gets the
		// bar, image sheet 1 and arrowheads at the name's edges.
		case 19:
		case 20: {
			int len = 0;
			Object unusedObj = null;
			if (selected) {
				imageIndex = 1;
				drawSelectionBar(graphics, y);
			} else
				imageIndex = 0;
			byte[] bytes;
			if (code == 19)
				bytes = teamNameStrings[lineWidths[0]].getBytes();
			else
				bytes = teamNameStrings[lineWidths[1]].getBytes();
			y += 5;
			while (len < 15 && len < bytes.length && bytes[len++] != 0)
				;
			drawText(graphics, bytes, 0, len, 64, y - 2, 17);
			int nameWidth = measureText(bytes, 0, len) + fonts[0].stringWidth("x");
			int unusedPos = 0;
			if (selected) {
				graphics.setClip(0, 0, 128, 128);
				drawArrowhead(graphics, 64 - nameWidth / 2 - 3, y + (fontData[377] * 3 >> 3), 7, -1);
				drawArrowhead(graphics, 64 + nameWidth / 2 + 1, y + (fontData[377] * 3 >> 3), 7, 1);
			}
			drawn = 1;
			break;
		}
		// Control screen: both team names, plus a figure under each from the user image. Choice 0
		// or 1 gives the two figures opposite frames, and choice 2 in mode 3 gives both frame 1.
		case 21: {
			byte[] bytes = teamNameStrings[leftTeam].getBytes();
			int len = 0;
			while (len < bytes.length && len < 16 && bytes[len++] != 0)
				;
			drawText(graphics, bytes, 0, len, 15, y + 1 - (fontData[377] * 3 >> 2), 20);
			byte[] bytes1 = teamNameStrings[rightTeam].getBytes();
			int len1 = 0;
			while (len1 < bytes1.length && len1 < 16 && bytes1[len1++] != 0)
				;
			drawText(graphics, bytes1, 0, len1, 113, y + (fontData[377] * 3 >> 1) - 1, 24);
			if (gameMode == 3 && lineWidths[0] == 2) {
				MainScreen.drawFrame(graphics, userImage, userData, 1, 32, y + 44, false);
				MainScreen.drawFrame(graphics, userImage, userData, 1, 96, y + 44, false);
			} else {
				MainScreen.drawFrame(graphics, userImage, userData, 1 - lineWidths[0], 32, y + 44, false);
				MainScreen.drawFrame(graphics, userImage, userData, lineWidths[0], 96, y + 44, false);
			}
			int arrowX = 0;
			if (gameMode == 0)
				arrowX = 1;
			graphics.setClip(0, 0, 128, 128);
			drawArrowhead(graphics, 10 + arrowX, 64, 7, -1);
			drawArrowhead(graphics, 116, 64, 7, 1);
			drawn = 1;
			break;
		}
		// Draws only on screen 13; elsewhere it returns 0.
		case 25:
			if (currentScreen == 13) {
				imageIndex = 0;
				drawTextEntry(graphics, value, 64, 23, 17);
				drawn = 1;
			}
			break;
		}
		// Squad slot rows. The background colour comes from the slot's position; a marked slot is
		// white and the selected slot has its own colour. Next come the status mark, the position
		// label, the player name, the player's position and six stats. The row also updates the
		// left soft-key label.
		if (code >= 45 && code <= 59) {
			int canSelect = 1;
			int slot = code - 45;
			graphics.setClip(0, 0, 128, 128);
			y += 2;
			graphics.setColor(colorPalette[slotPositions[slot]]);
			if (slot == pickedRow)
				graphics.setColor(16777215);
			if (selected)
				graphics.setColor(13148160);
			graphics.fillRect(x, y, columnStarts[0] - 2, fontHeights[0] + 1);
			graphics.fillRect(x + columnStarts[0] - 1, y, 640, fontHeights[0] + 1);
			graphics.setColor(16777215);
			graphics.fillRect(0, y, 128, 1);
			if (selected) {
				graphics.setColor(14406869);
				graphics.fillRect(0, y - 1, 128, 1);
				graphics.fillRect(0, y + fontHeights[0], 128, 1);
			}
			y++;
			byte markState;
			// The status is looked up by the player in the slot, so marks move with swaps.
			if ((markState = slotStatus[squadOrder[slot]]) != 0) {
				if (markState == 1)
					graphics.setColor(16776960);
				else if (markState != 4 && markState != 2) {
					if (markState == 3)
						graphics.setColor(16777215);
				} else {
					graphics.setColor(16711680);
					canSelect = 0;
				}
				int markW = (fontHeights[0] - 2) * 3 >> 2;
				int markH = fontHeights[0] - 1;
				if (markState != 2 && markState != 4 && markState != 1) {
					if (markState == 3) {
						graphics.setClip(0, 0, 128, 128);
						graphics.drawImage(icons[6], x + columnStarts[1] - markW + (markW * 3 >> 3) - columnStarts[0] - 2, y, 20);
					}
				} else {
					graphics.setClip(x + columnStarts[1] - markW - columnStarts[0] + 4, y, markW, markH);
					graphics.fillRect(x + columnStarts[1] - markW - columnStarts[0] + 4, y, markW, markH);
				}
			}
			imageIndex = 0;
			if (slot == pickedRow)
				canSelect = 0;
			drawTextEntry(graphics, lookupSubOffset(8, slotPositions[slot]), x + 1, y - (fontHeights[0] >> 1), 20);
			// Player record: the name in 16 bytes, byte 17 whose low 4 bits pick the position
			// text, and bytes 18..20 with two 4-bit stats each.
			int nameOff = 24 + myTeam * 360 + squadOrder[slot] * 22 + 30;
			decodeChars(textTable, nameOff, 16);
			drawLimitedText(graphics, textTable, nameOff, 16, x + columnStarts[0], y - (fontHeights[0] >> 1), 20);
			drawTextEntry(graphics, lookupSubOffset(8, textTable[nameOff + 17] & 0xf), x + columnStarts[1] + 1, y - (fontData[377] * 3 >> 3), 24);
			// Stats are right-aligned at columnStarts 2..7. Drawing stops at the first pair whose
			// column starts beyond the screen.
			for (int k = 0; k < 3; k++) {
				if (x + columnStarts[k * 2 + 1] > 128)
					break;
				int digitA = formatNumber(textTable[nameOff + 18 + k] >> 4 & 0xf, 0, 2, false, false);
				drawLimitedText(graphics, textBuffer, 0, digitA, x + columnStarts[k * 2 + 2], y - (fontData[377] * 3 >> 3), 24);
				int digitB = formatNumber(textTable[nameOff + 18 + k] & 0xf, 0, 2, false, false);
				drawLimitedText(graphics, textBuffer, 0, digitB, x + columnStarts[k * 2 + 3], y - (fontData[377] * 3 >> 3), 24);
			}
			// On screen 17, a slot cannot be picked after its substitution, after three
			// substitutions, or when it is on the same side as the mark. On screen 16 only
			// statuses 2 and 4, and the marked slot itself, block a pick.
			if (selected) {
				if (screenId == 17) {
					if (substitutedSlots[0] == slot || substitutedSlots[1] == slot || substitutedSlots[2] == slot || substitutionCount > 2)
						canSelect = 0;
					if (pickedRow > 0 && pickedRow < 11 && slot < 11)
						canSelect = 0;
					else if (pickedRow >= 11 && slot >= 11)
						canSelect = 0;
				}
				int rowIdx = lookupOffset(screenId, 2);
				// Text 73 or 27 becomes the left soft-key label. A change adds a redraw frame so
				// the new label appears.
				if (menuData[rowIdx + 10 + 0] != (byte) (canSelect != 0 ? 73 : 27)) {
					menuData[rowIdx + 10 + 0] = (byte) (canSelect != 0 ? 73 : 27);
					redrawTicks++;
				}
			}
			return 1;
		}
		// Stat bars: codes 66..71 show scores pairs 0..11, split at the centre. Code 71 adds a
		// percent sign to both values.
		if (code >= 66 && code <= 71) {
			graphics.setColor(4868680);
			graphics.fillRect(63, y, 2, fontHeights[1] / 2);
			graphics.setColor(6385532);
			graphics.fillRect(0, y, 63, fontHeights[1] / 2);
			graphics.setColor(8490134);
			graphics.fillRect(65, y, 63, fontHeights[1] / 2);
			graphics.setGrayScale(255);
			int halfWidth = fonts[2].stringWidth(sampleText) >> 1;
			int pairIdx = code - 66 << 1;
			int lenA = formatNumber(scores[pairIdx + 0], 0, 3, false, false);
			if (code == 71) {
				textBuffer[lenA] = 37;
				lenA++;
			}
			y += 0;
			y--;
			drawLimitedText(graphics, textBuffer, 0, lenA, x - halfWidth, y - 1, 24);
			y++;
			int lenB = formatNumber(scores[pairIdx + 1], 0, 3, false, false);
			if (code == 71) {
				textBuffer[lenB] = 37;
				lenB++;
			}
			drawLimitedText(graphics, textBuffer, 0, lenB, x + halfWidth, y - 5, 20);
			drawn = 1;
		}
		return drawn;
	}

	/**
	 * Draws a zero-terminated rowData entry, leaving out the terminator. It then turns
	 * extraSpacing back on, so a caller can turn it off for one label.
	 */
	public static void drawLabel(Graphics graphics, int textIndex, int x, int y, int align) {
		int len = 0;
		while (rowData[textIndex][len++] != 0)
			;
		drawText(graphics, rowData[textIndex], 0, len - 1, x, y - 3, align);
		extraSpacing = true;
	}

	/**
	 * Draws the scroll arrow frames 0..3 for flag bits 1, 2, 4 and 8. Bits 1 and 2 sit left and
	 * right of the centre and bits 4 and 8 are stacked at the centre. Their positions come from
	 * bytes 0, 1, 12 and 13 of arrowsData.
	 */
	private static void drawScrollArrows(Graphics graphics, int flags) {
		if ((flags & 1) != 0) {
			int x = 64 - (arrowsData[0] + (arrowsData[12] + 1 >> 1 & 0xfffffe) + 2);
			int y = 128 - (arrowsData[13] + (arrowsData[1] >> 1));
			MainScreen.drawFrame(graphics, arrowsImage, arrowsData, 0, x, y, true);
		}
		if ((flags & 2) != 0) {
			int x = 64 + ((arrowsData[12] + 1 >> 1 & 0xfffffe) + 1);
			int y = 128 - (arrowsData[13] + (arrowsData[1] >> 1));
			MainScreen.drawFrame(graphics, arrowsImage, arrowsData, 1, x, y, true);
		}
		if ((flags & 4) != 0) {
			int x = 64 - (arrowsData[12] + 1 >> 1);
			int y = 128 - (arrowsData[13] << 1);
			MainScreen.drawFrame(graphics, arrowsImage, arrowsData, 2, x, y, true);
		}
		if ((flags & 8) != 0) {
			int x = 64 - (arrowsData[12] + 1 >> 1);
			int y = 128 - arrowsData[13];
			MainScreen.drawFrame(graphics, arrowsImage, arrowsData, 3, x, y, true);
		}
	}

	/**
	 * In tournament mode, fills round one with a random order of teams 0..15, redrawing until an
	 * unused team comes up. It empties the later rounds and restarts at stage 0. roundTeams is always
	 * refreshed.
	 */
	private static void shuffleBracket() {
		if (gameMode == 2) {
			for (byte index = 0; index < 16; index = (byte) (index + 1))
				usedFlags[index] = -1;
			// Values are (random & 127) % 16, drawn again until they hit an unused team, so round
			// 0 holds each of 0..15 once.
			for (byte index = 0; index < 16; index = (byte) (index + 1)) {
				do
					bracketSlots[index] = (byte) (((MainScreen.nextRandom() & 127) % 16));
				while (usedFlags[bracketSlots[index]] != -1);
				usedFlags[bracketSlots[index]] = 1;
			}
			for (byte index = 16; index < 32; index = (byte) (index + 1))
				bracketSlots[index] = -1;
			tournamentStage = 0;
		}
		copyRoundTeams();
	}

	/**
	 * After a round, returns 1 when the tournament is won and -1 when the player is out. It
	 * returns 0 when myTeam is still in the current round. At stage 4 only the final score
	 * decides: 1 if scores[0] beats scores[1], else -1.
	 */
	private static int checkTournamentStatus() {
		int offset = 0;
		if (gameMode == 2 && tournamentStage == 4) {
			if ((scores[0] > scores[1] ? 1 : 2) == 1)
				return 1;
		} else {
			// The round start is the sum of the earlier round sizes. Stage 2 starts at 16 + 8 = 24
			// and has 4 teams.
			for (int index = 0; index < tournamentStage; index++)
				offset += 16 >> index;
			byte count = (byte) (16 >> tournamentStage);
			for (int index = 0; index < count; index++)
				if (bracketSlots[offset + index] == myTeam)
					return 0;
		}
		return -1;
	}

	/**
	 * Copies the current round into roundTeams. Rounds start at 0, 16, 24, 28 and 30.
	 */
	private static void copyRoundTeams() {
		if (gameMode == 2) {
			byte offset = 0;
			for (byte stageIdx = 0; stageIdx < tournamentStage; stageIdx = (byte) (stageIdx + 1))
				offset += 16 >> stageIdx;
			byte count = (byte) (16 >> tournamentStage);
			for (byte index = 0; index < count; index = (byte) (index + 1))
				roundTeams[index] = bracketSlots[offset + index];
		}
	}

	/**
	 * Writes each pair's winner into the next round. A win ends the tournament with screen 13.
	 * Going out ends it with screen 14, and exitStage keeps the 0-based stage reached. Either end
	 * resets the stage and returns 1; otherwise the new round is loaded.
	 */
	private static int advanceRound() {
		int offset = 0;
		if (gameMode == 2) {
			// The offset is the start of the next round, one further than in copyRoundTeams; from
			// stage 0 it is 16.
			for (int index = 0; index < tournamentStage + 1; index++)
				offset += 16 >> index;
			int count = 16 >> tournamentStage;
			for (int index = 0; index < count; index += 2) {
				byte winner = pickWinner(roundTeams[index], roundTeams[index + 1]);
				// Pair index/2 fills one slot of the next round. A result of 0 or 1 takes the
				// first team of the pair and any other result the second.
				bracketSlots[offset + (index >> 1)] = (winner == 0 || winner == 1) ? roundTeams[index] : roundTeams[index + 1];
			}
			// The status is checked against the new stage.
			tournamentStage++;
			int status;
			if ((status = checkTournamentStatus()) == 1) {
				tournamentStage = 0;
				nextScreen = 13;
				backScreen = 0;
				return 1;
			}
			if (status == -1) {
				exitStage = (byte) (tournamentStage - 1);
				tournamentStage = 0;
				nextScreen = 14;
				backScreen = 0;
				return 1;
			}
			copyRoundTeams();
			return 0;
		}
		return 0;
	}

	/**
	 * Returns 1 when teamA wins and 2 when teamB wins. A pair with myTeam is decided by the match
	 * goals, and any other pair by simulateMatch. Outside mode 2 it returns -1.
	 */
	private static byte pickWinner(byte teamA, byte teamB) {
		byte winner = -1;
		switch (gameMode) {
		case 2:
			if (teamA == myTeam || teamB == myTeam)
				winner = MainScreen.goals[0] <= MainScreen.goals[1] ? (byte) 2 : (byte) 1;
			else
				winner = (byte) (simulateMatch(teamA, teamB) == teamA ? 1 : 2);
			break;
		}
		return winner;
	}

	/**
	 * Simulates a match from the five ratings stored at byte 22 of each team record, and returns
	 * the winning team. Each side runs 7..14 random steps on a position that starts at 2. A step
	 * succeeds when the attacker's rating there plus 2 and random bits beats the defender's rating
	 * at the mirrored position plus random bits.
	 */
	private static int simulateMatch(int teamA, int teamB) {
		int[] wins = new int[2];
		int[][] state = new int[2][5];
		wins[0] = 0;
		wins[1] = 0;
		int base;
		int offA = (base = 24 + textTable[19] * 0) + teamA * 360 + 22;
		int offB = (base) + teamB * 360 + 22;
		for (int index = 0; index < 5; index++) {
			state[0][index] = textTable[offA + index];
			state[1][index] = textTable[offB + index];
		}
		int rounds = 7 + (MainScreen.nextRandom() & 7);
		for (int side = 0; side < 2; side++) {
			int cur = side;
			int pos = 2;
			for (int step = 0; step < rounds; step++) {
				// A success moves forward; a failure hands play to the other team at the mirrored
				// position, at least 1.
				if ((state[cur][pos] + (MainScreen.nextRandom() >> 7 & 7) + 2) >= (state[cur ^ 1][4 - pos] + (MainScreen.nextRandom() & 7))) {
					if (++pos == 5) {
						// Reaching position 5 is a chance. It counts for the outer loop's side
						// when random bits 9..16 exceed 64. Either way play switches sides.
						if ((MainScreen.nextRandom() >> 9 & 255) > 64) {
							wins[side]++;
							pos = 2;
						} else
							pos = 1;
						cur ^= 1;
					}
				} else {
					cur ^= 1;
					if ((pos = 4 - pos) <= 0)
						pos = 1;
				}
			}
		}
		// A draw is broken by comparing the totals plus random bits, so the result always has a
		// winner.
		if (wins[0] == wins[1]) {
			if ((wins[0] + (MainScreen.nextRandom() >> 7 & 7)) > (wins[1] + (MainScreen.nextRandom() & 7)))
				wins[0]++;
			else
				wins[1]++;
		}
		System.gc();
		if (wins[0] > wins[1])
			return teamA;
		return teamB;
	}

	// Draws the tournament tree, one column of boxes per round.
	private static void drawBracket(Graphics graphics, int x, int y) {
		// Rows scroll by 15 pixels per step of innerScroll.
		int bracketY = 30 - innerScroll * 15;
		x += 10;
		int rowIdx = 0;
		int colOff = 0;
		int colX = 0;
		for (int stage = 0; stage < 5; stage++) {
			// Box pitch doubles each round: 30 pixels in round 0, then 60, 120 and so on. colOff
			// places each later box between the two boxes that feed it.
			int boxH = 15 + ((1 << stage + 1) - 1) * 15;
			int count = 16 >> stage;
			for (int slot = 0; slot < count; slot++) {
				int boxY = bracketY + colOff + slot * boxH;
				graphics.setColor(7371916);
				graphics.fillRoundRect(x + colX, boxY, 90, 15, 5, 5);
				// myTeam's boxes are highlighted and use image sheet 1.
				if (bracketSlots[rowIdx + slot] == myTeam) {
					graphics.setColor(9184276);
					imageIndex = 1;
				} else {
					graphics.setColor(6319228);
					imageIndex = 2;
				}
				graphics.fillRoundRect(x + colX + 2, boxY + 2, 86, 11, 5, 5);
				if (bracketSlots[rowIdx + slot] >= 0) {
					byte[] bytes = teamNameStrings[bracketSlots[rowIdx + slot]].getBytes();
					int len = 0;
					while (bytes[len++] != 0 && len < 16 && len < bytes.length)
						;
					drawText(graphics, bytes, 0, len, x + colX + 45, boxY + (7 - (fontHeights[0] >> 1)) - 2, 17);
					graphics.setClip(0, 0, 128, 128);
				}
				if (stage > 0) {
					graphics.setColor(7371916);
					graphics.fillRect(x + colX - 10 + 1, boxY + 7 - 1, 10, 3);
					graphics.setColor(16777215);
					graphics.fillRect(x + colX - 10, boxY + 7, 10, 1);
				}
				// Each even slot gets a vertical connector down to its partner, plus a stub to the
				// right. The final round gets neither.
				if ((slot & 1) == 0 && stage < 4) {
					graphics.setColor(7371916);
					graphics.fillRect(x + colX + 90 + 10 - 1, boxY + 7 - 1, 3, boxH + 1 + 2);
					graphics.setColor(16777215);
					graphics.fillRect(x + colX + 90 + 10, boxY + 7, 1, boxH + 1);
				}
				if (stage < 4) {
					graphics.setColor(7371916);
					graphics.fillRect(x + colX + 90, boxY + 7 - 1, 10, 3);
					graphics.setColor(16777215);
					graphics.fillRect(x + colX + 90, boxY + 7, 10, 1);
				}
			}
			colOff = ((1 << stage + 1) - 1) * 15;
			colX += 110;
			rowIdx += 16 >> stage;
			// Columns are 110 pixels apart, matching the tournament scrollStep, and drawing stops
			// once a column would start off-screen.
			if (x + colX >= 128)
				break;
		}
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 14);
		// Round titles across the top, spaced by scrollStep.
		for (int stage = 0; stage < 5; stage++)
			drawTextEntry(graphics, lookupSubOffset(0, stage), x + stage * scrollStep + 45, 0, 17);
	}

	// Each run of non-'x' characters marks a column start; its pixel offset goes to columnStarts.
	private static void parseColumnStarts(String columnTemplate) {
		// Records where each run of non-'x' characters begins, as pixel widths. Every later
		// template run overwrites the matching columnStarts entry.
		int outIdx = 0;
		int inRun = 0;
		for (int index = 0; index < columnTemplate.length(); index++) {
			if (columnTemplate.charAt(index) != 'x') {
				if (inRun == 0) {
					// fillerText has one run, at index 13, so columnStarts[0] is the width of its
					// first 13 characters. templateText gives 8 starts, which fit in the 10 slots.
					columnStarts[outIdx++] = measureText(columnTemplate.getBytes(), 0, index);
					inRun = 1;
				}
			} else
				inRun = 0;
		}
	}

	/**
	 * Reads the first record of the settings store into the same fields and offsets that
	 * saveSettings writes. minIdle is derived from the stored music level. It returns 1 when the
	 * store opened. Any error keeps the constructor's defaults.
	 */
	private static int loadSettings() {
		RecordStore store = null;
		int result = 0;
		try {
			store = RecordStore.openRecordStore("FIFA2007IED", false);
			byte[] bs = new byte[1024];
			// The store holds a single record, so the first id in the enumeration is that record.
			store.getRecord(store.enumerateRecords((RecordFilter) null, (RecordComparator) null, false).nextRecordId(), bs, 0);
			soundOn = bs[0] & 0xff;
			musicLevel = bs[1] & 0xff;
			minIdle = musicLevel == 0 ? 0 : musicLevel == 1 ? 10 : 20;
			matchLength = bs[2] & 0xff;
			tournamentStage = (byte) (bs[3] & 0xff);
			saveSlot = (byte) (bs[4] & 0xff);
			savedTeam = readIntBE(bs, 5);
			System.arraycopy(bs, 9, bracketSlots, 0, 32);
			System.arraycopy(bs, 41, roundTeams, 0, 16);
			System.arraycopy(bs, 57, squadOrder, 0, 16);
		} catch (Exception exception) {
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception exception) {
			}
			result = 1;
		}
		return result;
	}

	// Record layout: settings at 0-4, saved team at 5, tournament slots at 9, roundTeams at 41, squad order at 57.
	public static void saveSettings() {
		// Deletes the store and recreates it with one 1024-byte record, so loadSettings finds only
		// the newest data. Failures are ignored.
		RecordStore store = null;
		System.gc();
		byte[] bs = new byte[1024];
		try {
			RecordStore.deleteRecordStore("FIFA2007IED");
		} catch (Exception exception) {
		}
		bs[0] = (byte) soundOn;
		bs[1] = (byte) musicLevel;
		bs[2] = (byte) matchLength;
		bs[3] = tournamentStage;
		bs[4] = saveSlot;
		writeIntBE(bs, 5, savedTeam);
		System.arraycopy(bracketSlots, 0, bs, 9, 32);
		System.arraycopy(roundTeams, 0, bs, 41, 16);
		System.arraycopy(squadOrder, 0, bs, 57, 16);
		try {
			store = RecordStore.openRecordStore("FIFA2007IED", true);
			store.addRecord(bs, 0, 1024);
		} catch (Exception exception) {
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception exception) {
			}
			return;
		}
	}

	/**
	 * Allocates the shared arrays and loads charMap. Sound defaults to on and the "Sound-Default"
	 * property can turn it off. Saved settings, loaded last, override these defaults. It has to
	 * run before any load step or screen code touches these arrays.
	 */
	public GameMenu() {
		charMap = MainScreen.loadResource(1);
		scores = new int[14];
		slotStatus = new byte[15];
		substitutedSlots = new byte[3];
		rowData = new byte[22][17];
		rowCodes = new byte[9][16];
		nameCodes = new byte[2][4];
		playerData = new byte[9][20];
		columnStarts = new int[10];
		bracketSlots = new byte[32];
		roundTeams = new byte[16];
		squadOrder = new byte[16];
		savedSettings = new int[6];
		usedFlags = new byte[16];
		System.gc();
		soundOn = 1;
		String appProperty;
		// Only "On"/"ON" and "Off"/"OFF" are recognised; any other value keeps sound on.
		if ((appProperty = MainScreen.midlet.getAppProperty("Sound-Default")) != null
				&& (appProperty.equals("On") || appProperty.equals("ON")))
			soundOn = 1;
		else if (appProperty != null && (appProperty.equals("Off") || appProperty.equals("OFF")))
			soundOn = 0;
		musicLevel = 0;
		matchLength = 1;
		for (int index = 0; index < 16; index++)
			squadOrder[index] = (byte) index;
		System.gc();
		loadSettings();
	}

	/**
	 * Current jersey choice, set by codes 1 and 109..117 and read when drawing screen 28's title.
	 */
	private static int jerseyIndex;
}
