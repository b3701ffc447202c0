/*
 * Drives GameEngine's menus and text routines directly, without the phone's loop. The class setup
 * boots the emulator, allocates the name arrays and builds one engine, and that engine is shared
 * by every test through static fields. Before each test the main menu is reopened at its first
 * item. Keys are fed in as bits through handleInput, and the assertions then read the screen, page
 * and match data that GameCanvas and GameEngine hold. The text tests check loadText's output in
 * textBuffer, and how drawChars and measureText place and size characters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameEngineTest {
    @BeforeClass
    public static void boot() {
        EmulatorSetup.init();
        // As GameCanvas.initResources allocates them before new GameEngine().
        GameCanvas.matchPlayerNames = new char[2][60][];
        // The constructor loads its data into static fields, which every test in the class then
        // shares.
        new GameEngine();
    }

    @Before
    public void mainMenu() {
        // Leaving match mode and setting moreGamesMode to -1 before reopening the menu undoes what
        // an earlier test left in these statics.
        GameEngine.setInMatch(false);
        GameEngine.moreGamesMode = -1;
        GameEngine.menuLoadStep(2, 0, -1);
    }

    @Test
    public void loadTextWritesTheTextAndEndsItWithNul() {
        // Writes the text at offset 0 of the shared buffer and returns its length, which does not
        // count the trailing nul.
        int n = GameEngine.loadText(GameEngine.textBuffer, 0, 13, 16);
        assertEquals("GOAL", new String(GameEngine.textBuffer, 0, n));
        assertEquals(0, GameEngine.textBuffer[n]);
    }

    @Test
    public void textsShowTheStringsAndNumbersHandedOver() {
        byte[] args = {2, 3, 0, 'R', 'E', 'D', 4, 0, 'B', 'L', 'U', 'E'};
        System.arraycopy(args, 0, GameEngine.stringArgs[0], 0, args.length);
        GameEngine.messageArgs[102] = 2;
        GameEngine.messageArgs[103] = 10;
        // The expected text combines the two names from stringArgs with the two numbers from
        // messageArgs, written from offset 5 of the buffer.
        int n = GameEngine.loadText(GameEngine.textBuffer, 5, 9, 2);
        assertEquals("RED 2 - 10 BLUE", new String(GameEngine.textBuffer, 5, n));
    }

    @Test
    public void drawCharsPlacesTextByItsAnchorAndStopsAtNul() {
        Image image = Image.createImage(240, 100);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 100);
        char[] c = {'W', 'W', 0, 'W'};
        GameEngine.drawChars(g, 120, 60, 0, c, 0, 4, 0, Graphics.RIGHT | Graphics.BOTTOM);
        int w = GameEngine.measureText(0, c, 0, 4);
        // Measuring all four characters gives the same width as measuring the first two, because
        // the nul at index 2 ends the text.
        assertEquals(GameEngine.measureText(0, c, 0, 2), w);
        int[] px = new int[240 * 100];
        image.getRGB(px, 0, 240, 0, 0, 240, 100);
        int left = 240;
        int right = -1;
        int top = 100;
        int bottom = -1;
        // Finds the bounding box of every non-black pixel, so the checks depend only on where the
        // glyphs landed.
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) != 0) {
                left = Math.min(left, i % 240);
                right = Math.max(right, i % 240);
                top = Math.min(top, i / 240);
                bottom = Math.max(bottom, i / 240);
            }
        }
        // With a right and bottom anchor at (120, 60), the ink must lie left of x 120 and within
        // one text width of it, and must reach past half that width. It must also sit within one
        // line height above y 60.
        assertTrue(left >= 120 - w && right < 120 && right > 120 - w / 2);
        assertTrue(top >= 60 - GameEngine.lineHeight(0) && bottom < 60);
    }

    @Test
    public void choosingMatchAndTwoTeamsStartsLoadingTheMatch() {
        // Each 16 confirms the highlighted item, and 2 and 1 move the highlight between the teams.
        GameEngine.handleInput(16);
        // Your team: the second; the opponent: back from the second to the first.
        GameEngine.handleInput(2);
        GameEngine.handleInput(16);
        GameEngine.handleInput(1);
        GameEngine.handleInput(16);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(6, GameCanvas.nextScreen);
        assertEquals(5, GameCanvas.currentScreen);
        assertEquals("BLUEBAY\0", new String(GameCanvas.matchTeamNames[0]));
        assertEquals("RED", new String(GameCanvas.matchTeamCodes[1]));
        assertEquals("ABBOTT", new String(GameCanvas.matchPlayerNames[1][0]));
    }

    @Test
    public void backOnTheOpponentGoesBackToYourTeam() {
        GameEngine.handleInput(16);
        GameEngine.handleInput(16);
        // Each 32 goes back one step, and two steps back from the opponent choice must leave
        // menuPage at 1.
        GameEngine.handleInput(32);
        GameEngine.handleInput(32);
        assertEquals(1, GameEngine.menuPage);
    }

    @Test
    public void aBreakOtherThanPauseOffersOnlyContinue() {
        // Builds a break whose reason in messageArgs[1] is 1 and opens page 0 as its menu. Moving
        // with 8 and then confirming must still return to play on screen 6, because Continue is
        // the page's only item.
        GameEngine.setInMatch(true);
        GameCanvas.gameMode = 4;
        GameCanvas.currentScreen = 13;
        GameEngine.messageArgs[1] = 1;
        GameEngine.openPage(0);
        GameEngine.handleInput(8);
        GameEngine.handleInput(16);
        assertEquals(6, GameCanvas.currentScreen);
    }

    @Test
    public void mainMenuLeavesOutMoreGamesWhenItIsOff() {
        // Up from the first item wraps to the last.
        GameEngine.handleInput(4);
        GameEngine.handleInput(16);
        assertEquals(9, GameCanvas.currentScreen);

        // With moreGamesMode 0 the main menu drops that entry. Two steps up from the first item
        // now stop on an item that opens page 8, not on the one that opens screen 9.
        GameEngine.moreGamesMode = 0;
        GameEngine.openPage(1);
        GameEngine.handleInput(4);
        GameEngine.handleInput(4);
        GameEngine.handleInput(16);
        assertEquals(8, GameEngine.menuPage);
    }
}
