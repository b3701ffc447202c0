import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The words, fonts and menus of the game. Texts come from /text.txt, teams from /teams.txt, and the
 * sound and vibration settings are kept in the record store.
 *
 * Pages (menuPage): 0 break in a match, by messageArgs[1] (0 pause, 1 half-time, 2 before extra time, 3
 * extra-time break, 4 before penalties); 1 main menu; 2 message box, text messageArgs[3] of group messageArgs[2];
 * 3 text page messageArgs[200]; 4 statistics; 5 pause in modes 3 to 5; 6 team choice; 7 settings; 8 more
 * games; -1 none. A page's own texts are its group in /text.txt, except for pages 4 (group 9) and
 * 5 (group 0).
 */
public final class GameEngine {
    /** Text that loadText writes, shared by all callers. */
    public static char[] textBuffer = new char[512];
    /**
     * Ints handed to the pages and the texts: [1] break kind, [2] and [3] message group and entry,
     * [100..109] match statistics, [173] and [174] camera, [200] page. "{n}" in a text shows [n].
     */
    public static int[] messageArgs = new int[256];
    /**
     * stringArgs[0]: a count, then for each string a length byte, a 0 and its characters. "{sn}" in
     * a text shows string n.
     */
    public static byte[][] stringArgs = new byte[1][64];
    /**
     * Position name (text group 16) of each slot, by formation. Slot 0 is the keeper, then the
     * defenders, midfielders and forwards as GameCanvas lays the units out.
     */
    public static byte[][] positionIds = {
            {0, 1, 2, 2, 3, 7, 8, 8, 9, 14, 14},
            {0, 1, 2, 2, 3, 8, 6, 8, 11, 13, 12},
            {0, 2, 2, 2, 4, 8, 6, 8, 5, 14, 14},
            {0, 4, 2, 2, 2, 5, 8, 8, 8, 14, 14},
            {0, 1, 2, 2, 3, 7, 8, 6, 8, 9, 14},
            {0, 2, 2, 2, 7, 8, 8, 9, 11, 13, 12},
            {0, 1, 2, 2, 3, 6, 6, 11, 10, 12, 14},
            {0, 4, 2, 2, 2, 5, 7, 8, 8, 9, 14},
            {0, 1, 2, 2, 3, 6, 7, 8, 8, 9, 14},
            {0, 2, 2, 2, 7, 8, 8, 9, 10, 14, 14}};
    public static int menuPage = -1;
    public static int menuIndex;
    /** Frames for which draw paints the page; GameCanvas sets 1 in a match and 10 after showNotify. */
    public static int redrawFrames;
    /** A match waiting to be resumed rather than started afresh. */
    public static boolean resumePending;
    public static int teamCount;
    /** Language of the loading caption: 0 English. */
    public static int languageIndex;
    /** 1 or 2 draw the loading caption in the large font. */
    public static int captionFontMode;
    /** -1 off, 0 static page, 1 WAP: moreGamesUrl opens in the browser. */
    public static int moreGamesMode = -1;
    public static String moreGamesUrl;

    /** 0 banner, 1 HUD and scrolling lines, 2 large caption. */
    private static Font[] fonts;
    /** 0 normal, 1 banner and the chosen item, 3 shadow (2 is not used). */
    private static final int[] colours = {0xFFFFFF, 0xFCE800, 0, 0x000000};
    private static Hashtable texts;
    private static String[] teamNames;
    private static char[][] teamCodes;
    /** loadPlayerStats order; [0] (human) and [3] (side) are set when the team is loaded. */
    private static int[][] teamInfo;
    private static char[][][] playerNames;
    private static int[][][] playerStats;
    /** Team of each side, and which side the team page is choosing. */
    private static int[] chosen = {0, 1};
    private static int pick;
    private static int textGroup;
    private static int textEntry;
    /** Set while a match is loaded: pages are then drawn as a box over the match. */
    private static boolean inMatch;

    public GameEngine() {
        fonts = new Font[] {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE)};
        // Lines of /text.txt: group, entry, text.
        texts = new Hashtable();
        Vector lines = readLines("/text.txt");
        for (int i = 0; i < lines.size(); i++) {
            String[] f = split((String) lines.elementAt(i), 3);
            texts.put(new Integer(Integer.parseInt(f[0]) << 8 | Integer.parseInt(f[1])), f[2]);
        }
        // Lines of /teams.txt: "T code formation strategy rating colour*5 name", then up to 20
        // lines "P stat*12 name", one for each player.
        lines = readLines("/teams.txt");
        teamCount = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (((String) lines.elementAt(i)).charAt(0) == 'T') {
                teamCount++;
            }
        }
        teamNames = new String[teamCount];
        teamCodes = new char[teamCount][];
        teamInfo = new int[teamCount][10];
        playerNames = new char[teamCount][20][];
        playerStats = new int[teamCount][20][12];
        int t = -1;
        int p = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.charAt(0) == 'T') {
                String[] f = split(line, 11);
                t++;
                p = 0;
                teamCodes[t] = f[1].toCharArray();
                teamInfo[t][1] = Integer.parseInt(f[2]);
                teamInfo[t][2] = Integer.parseInt(f[3]);
                teamInfo[t][4] = Integer.parseInt(f[4]);
                for (int k = 0; k < 5; k++) {
                    teamInfo[t][5 + k] = Integer.parseInt(f[5 + k], 16);
                }
                teamNames[t] = f[10];
            } else {
                String[] f = split(line, 14);
                for (int k = 0; k < 12; k++) {
                    playerStats[t][p][k] = Integer.parseInt(f[1 + k]);
                }
                playerNames[t][p++] = f[13].toCharArray();
            }
        }
        AudioManager.soundOn = true;
        GameCanvas.vibrationEnabled = 1;
        try {
            RecordStore rs = RecordStore.openRecordStore("settings", false);
            byte[] b = rs.getRecord(1);
            AudioManager.soundOn = b[0] != 0;
            GameCanvas.vibrationEnabled = b[1];
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Sound on/off and vibration (GameCanvas.vibrationEnabled), as record 1 of the store "settings". */
    public static void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            byte[] b = {(byte) (AudioManager.soundOn ? 1 : 0), (byte) GameCanvas.vibrationEnabled};
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, 2);
            } else {
                rs.setRecord(1, b, 0, 2);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** The resource's lines, without blank lines and lines starting with '#'. Bytes are Latin-1. */
    private static Vector readLines(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = GameEngine.class.getResourceAsStream(name);
            StringBuffer line = new StringBuffer();
            for (int c = in.read(); ; c = in.read()) {
                if (c == '\n' || c < 0) {
                    String s = line.toString().trim();
                    if (s.length() > 0 && s.charAt(0) != '#') {
                        lines.addElement(s);
                    }
                    line.setLength(0);
                    if (c < 0) {
                        break;
                    }
                } else {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {
        }
        return lines;
    }

    /** The first n - 1 space-separated fields of line, and the rest of it as the last. */
    private static String[] split(String line, int n) {
        String[] f = new String[n];
        for (int i = 0; i < n - 1; i++) {
            int end = line.indexOf(' ');
            f[i] = line.substring(0, end);
            line = line.substring(end + 1).trim();
        }
        f[n - 1] = line;
        return f;
    }

    /**
     * Writes text index of group into buf from start, with "{n}" replaced by messageArgs[n] and "{sn}" by
     * string n of stringArgs[0], ends it with a NUL and returns its length. A missing text is empty.
     */
    public static int loadText(char[] buf, int start, int group, int index) {
        String s = (String) texts.get(new Integer(group << 8 | index));
        int n = start;
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '{') {
                buf[n++] = c;
                continue;
            }
            int end = s.indexOf('}', i);
            if (s.charAt(i + 1) == 's') {
                byte[] b = stringArgs[0];
                int pos = 1;
                for (int k = Integer.parseInt(s.substring(i + 2, end)); k > 0; k--) {
                    pos += 2 + (b[pos] & 255);
                }
                for (int k = 0; k < (b[pos] & 255); k++) {
                    buf[n++] = (char) (b[pos + 2 + k] & 255);
                }
            } else {
                String v = String.valueOf(messageArgs[Integer.parseInt(s.substring(i + 1, end))]);
                v.getChars(0, v.length(), buf, n);
                n += v.length();
            }
            i = end;
        }
        buf[n] = 0;
        return n - start;
    }

    /** Characters before the first NUL, at most length. */
    private static int visible(char[] chars, int offset, int length) {
        int n = 0;
        while (n < length && chars[offset + n] != 0) {
            n++;
        }
        return n;
    }

    public static int lineHeight(int font) {
        return fonts[font].getHeight();
    }

    public static int measureText(int font, char[] chars, int offset, int length) {
        return fonts[font].charsWidth(chars, offset, visible(chars, offset, length));
    }

    /**
     * Draws chars up to the first NUL. The anchor is worked out here, so a horizontal or vertical
     * part alone will do: HCENTER and RIGHT move x, BOTTOM moves y, and the rest is TOP | LEFT.
     */
    public static void drawChars(Graphics g, int x, int y, int font, char[] chars, int offset, int length,
            int colour, int anchor) {
        length = visible(chars, offset, length);
        Font f = fonts[font];
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= f.charsWidth(chars, offset, length) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= f.charsWidth(chars, offset, length);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        }
        g.setFont(f);
        g.setColor(colours[colour]);
        g.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Opens a page. Pages 2 and 3 keep the text that messageArgs names now. */
    public static void openPage(int page) {
        menuPage = page;
        menuIndex = 0;
        textGroup = messageArgs[2];
        textEntry = page == 3 ? messageArgs[200] : messageArgs[3];
        redrawFrames = 1;
    }

    /** true: a match is being loaded or played; false: the menus are. */
    public static void setInMatch(boolean match) {
        inMatch = match;
    }

    /** An interrupted load back to the menus starts again with no page open. */
    public static void reset(boolean keepMatch) {
        resumePending = keepMatch;
        menuPage = -1;
    }

    /**
     * One step of a load. Kind 1 (back from a match) and kind 2 (after the logos) open page arg, or
     * the main menu when arg is negative. Kind 3 loads the match: step 1 + t hands team t to the side
     * that plays it; its other steps have nothing to do.
     */
    public static void menuLoadStep(int kind, int step, int arg) {
        if (kind == 3) {
            int team = step - 1;
            for (int side = 0; side < 2; side++) {
                if (chosen[side] == team) {
                    int[] info = new int[10];
                    System.arraycopy(teamInfo[team], 0, info, 0, 10);
                    // The player controls side 0.
                    info[0] = 1 - side;
                    info[3] = side;
                    GameCanvas.loadPlayerStats(side, info);
                    for (int u = 0; u < 11; u++) {
                        GameCanvas.setUnitStats(side, u, playerStats[team][GameCanvas.slotPlayerIds[side][u]]);
                    }
                }
            }
        } else if (step == 0) {
            openPage(arg < 0 ? 1 : arg);
        }
    }

    /**
     * Main menu entry at index: 0 match, 1 training, 2 shoot-out, 3 set pieces, 4 tutorial, 5
     * settings, 6 more games (left out while moreGamesMode is -1), 7 quit.
     */
    private static int mainItem(int index) {
        return moreGamesMode == -1 && index >= 6 ? index + 1 : index;
    }

    /** Number of items on the page, 0 on pages without any. */
    private static int itemCount() {
        switch (menuPage) {
            case 0:
                return messageArgs[1] == 0 ? 2 : 1;
            case 1:
                return moreGamesMode == -1 ? 7 : 8;
            case 5:
                return 2;
            case 6:
                return teamCount;
            case 7:
                return 3;
            case 8:
                return 1;
        }
        return 0;
    }

    /**
     * Keys: 4 or 1 previous, 8 or 2 next, 16 or 64 choose, 32 back. On the main menu only 4 and 8
     * move, so that the unlock sequence (GameCanvas.cheatCodes[2], typed on it) keeps its entry. A
     * message box or text page closes on any key.
     */
    public static void handleInput(int keys) {
        if (keys == 0) {
            return;
        }
        redrawFrames = 1;
        int n = itemCount();
        if (n == 0) {
            if (menuPage == 2 || menuPage == 3) {
                menuPage = -1;
            }
        } else if ((keys & (menuPage == 1 ? 4 : 5)) != 0) {
            menuIndex = (menuIndex + n - 1) % n;
        } else if ((keys & (menuPage == 1 ? 8 : 10)) != 0) {
            menuIndex = (menuIndex + 1) % n;
        } else if ((keys & 80) != 0) {
            choose();
        } else if (menuPage == 6 && pick == 1) {
            pick = 0;
            menuIndex = chosen[0];
        } else if (menuPage >= 6) {
            openPage(1);
        }
    }

    private static void choose() {
        switch (menuPage) {
            case 0:
            case 5:
                if (menuIndex == 1) {
                    // Quit the match: back to the menus through the loading screen.
                    GameCanvas.nextScreen = 4;
                    exitToScreen(3);
                } else {
                    exitToScreen(6);
                }
                break;
            case 1: {
                int item = mainItem(menuIndex);
                if (item == 0) {
                    openPage(6);
                    pick = 0;
                    menuIndex = chosen[0];
                } else if (item < 5) {
                    startGame(item + 1);
                } else if (item == 5) {
                    openPage(7);
                } else if (item == 7) {
                    GameCanvas.changeScreen(9);
                } else if (moreGamesMode == 1) {
                    try {
                        // true: the MIDlet must close before the browser opens.
                        if (GameCanvas.midlet.platformRequest(moreGamesUrl)) {
                            GameCanvas.changeScreen(9);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    openPage(8);
                }
                break;
            }
            case 6:
                chosen[pick] = menuIndex;
                if (pick == 0) {
                    pick = 1;
                    menuIndex = chosen[1];
                } else {
                    startGame(1);
                }
                break;
            case 7:
                if (menuIndex == 0) {
                    AudioManager.soundOn = !AudioManager.soundOn;
                    AudioManager.stopAll();
                } else if (menuIndex == 1) {
                    GameCanvas.vibrationEnabled = GameCanvas.vibrationEnabled == 0 ? 1 : 0;
                } else {
                    openPage(1);
                }
                break;
            case 8:
                openPage(1);
                break;
        }
    }

    /** Closes the page and hands over to GameCanvas screen. */
    private static void exitToScreen(int screen) {
        menuPage = -1;
        GameCanvas.changeScreen(screen);
    }

    /**
     * Starts gameMode (1 match, 2 training, 3 shoot-out, 4 set pieces, 5 tutorial) with the chosen
     * teams. What the menus don't offer is fixed: a friendly (matchType 0) of length 3 and skill 3,
     * extra time then penalties after a draw (tieBreakRule 3), colour theme 4, ends not swapped, and
     * the first camera (messageArgs[174] view, messageArgs[173] distance).
     */
    private static void startGame(int gameMode) {
        GameCanvas.gameMode = gameMode;
        GameCanvas.tieBreakRule = 3;
        GameCanvas.matchLength = 3;
        GameCanvas.skillLevel = 3;
        GameCanvas.matchType = 0;
        GameCanvas.colorTheme = 4;
        GameCanvas.teamsSwapped = false;
        messageArgs[173] = 0;
        messageArgs[174] = 0;
        GameCanvas.matchTeamNames = new char[][] {(teamNames[chosen[0]] + "\0").toCharArray(),
                (teamNames[chosen[1]] + "\0").toCharArray()};
        GameCanvas.matchTeamCodes = new char[][] {teamCodes[chosen[0]], teamCodes[chosen[1]]};
        for (int side = 0; side < 2; side++) {
            for (int p = 0; p < 20 && playerNames[chosen[side]][p] != null; p++) {
                GameCanvas.matchPlayerNames[side][p * 3] = playerNames[chosen[side]][p];
            }
        }
        GameCanvas.nextScreen = 6;
        exitToScreen(5);
    }

    /**
     * Paints the page while redrawFrames is above 0. In a match it is a box over the picture, in the
     * menus a page on black.
     */
    public static void draw(Graphics g) {
        if (redrawFrames <= 0 || menuPage < 0) {
            return;
        }
        redrawFrames--;
        g.setClip(0, 0, 240, 320);
        int h = content(null, 0);
        int y = 160 - h / 2;
        g.setColor(0);
        if (inMatch) {
            g.fillRect(8, y - 8, 224, h + 16);
            g.setColor(colours[0]);
            g.drawRect(8, y - 8, 223, h + 15);
        } else {
            g.fillRect(0, 0, 240, 320);
        }
        content(g, y);
    }

    /** Draws the page's lines from y down, or only measures them when g is null; returns the y below. */
    private static int content(Graphics g, int y) {
        switch (menuPage) {
            case 0:
            case 5: {
                int kind = menuPage == 0 ? messageArgs[1] : 0;
                y = line(g, 0, kind, y, 0, 1) + 4;
                if (kind == 0) {
                    y = line(g, 0, 5, y, 2, menuIndex == 0 ? 1 : 0);
                    y = line(g, 0, 6, y, 2, menuIndex == 1 ? 1 : 0);
                } else {
                    y = line(g, 0, 7, y, 2, 1);
                }
                break;
            }
            case 1:
                for (int i = 0; i < itemCount(); i++) {
                    y = line(g, 1, mainItem(i), y, 2, menuIndex == i ? 1 : 0);
                }
                break;
            case 2:
                y = paragraph(g, textGroup, textEntry, y);
                break;
            case 3:
                y = line(g, 3, 0, y, 0, 1);
                y = paragraph(g, 28, textEntry, y);
                break;
            case 4:
                y = line(g, 9, 1, y, 0, 1) + 4;
                for (int e = 2; e < 7; e++) {
                    y = line(g, 9, e, y, 1, 0);
                }
                break;
            case 6: {
                y = line(g, 6, pick, y, 0, 1) + 8;
                char[] c = ("< " + teamNames[menuIndex] + " >").toCharArray();
                if (g != null) {
                    drawChars(g, 120, y, 2, c, 0, c.length, 1, Graphics.TOP | Graphics.HCENTER);
                }
                y += lineHeight(2);
                break;
            }
            case 7:
                y = line(g, 7, 0, y, 0, 1) + 4;
                y = line(g, 7, AudioManager.soundOn ? 1 : 2, y, 2, menuIndex == 0 ? 1 : 0);
                y = line(g, 7, GameCanvas.vibrationEnabled != 0 ? 3 : 4, y, 2, menuIndex == 1 ? 1 : 0);
                y = line(g, 7, 5, y, 2, menuIndex == 2 ? 1 : 0);
                break;
            case 8:
                y = line(g, 8, 0, y, 0, 1) + 4;
                y = paragraph(g, 8, 1, y) + 4;
                y = line(g, 7, 5, y, 2, 1);
                break;
        }
        return y;
    }

    /** One text centred on the screen at y. */
    private static int line(Graphics g, int group, int entry, int y, int font, int colour) {
        int n = loadText(textBuffer, 0, group, entry);
        if (g != null) {
            drawChars(g, 120, y, font, textBuffer, 0, n, colour, Graphics.TOP | Graphics.HCENTER);
        }
        return y + lineHeight(font);
    }

    /** One text in font 1, centred and broken at spaces into lines at most 216 pixels wide. */
    private static int paragraph(Graphics g, int group, int entry, int y) {
        int n = loadText(textBuffer, 0, group, entry);
        for (int start = 0; start < n; ) {
            int fit = start;
            for (int end = start; end <= n; end++) {
                if (end == n || textBuffer[end] == ' ') {
                    if (fit > start && measureText(1, textBuffer, start, end - start) > 216) {
                        break;
                    }
                    fit = end;
                }
            }
            if (g != null) {
                drawChars(g, 120, y, 1, textBuffer, start, fit - start, 0, Graphics.TOP | Graphics.HCENTER);
            }
            y += lineHeight(1);
            start = fit + 1;
        }
        return y;
    }
}
