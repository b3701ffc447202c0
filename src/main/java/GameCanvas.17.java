import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static FIFA2007 midlet;

    private static final int SPRITE_DATA_SIZE = 2072;

    private static boolean textShown2;

    public static int tickCount;

    private static int[][] grid;
    private static byte[] byteBuffer2;

    private static int startTime;

    private static int phase2;

    private static boolean running2 = true;

    public static int[][] playerState;
    public static int gameMode;

    private static int cursor = 0;

    private static int[] sinTable;
    
    private static int cornerPoints;
    
    private static int goalkeeperY;
    
    private static int baseColorIndex;
    
    private static int viewportTop;
    
    private static int scissorLeft;
    
    private static int bottomClip;
    
    private static int okRectY2;
    
    private static int lastDirection;
    
    private static int attackMode;
    
    public static boolean flashEnabled;
    
    public static boolean mirrored;

    public static char[][] commentaryText;
    
    public static char[][][] animFrames;
    
    public static byte[] byteBuffer;
    
    private static int[][] cityGrid;

   
    private static int errorCode;
    
    private static Image fieldImage;
    
    private static byte[] fieldData;

    public static int colorTheme;
    
    public static int kitIndex;
    
    private static Image iconImage;
    
    private static byte[] edgeTable;

    private static int textIndex;
    
    private static boolean chaseMode;

    private static PolygonMode polygonMode;
    
    private static CompositingMode compositingMode;
    
    private static Appearance[][][] appearances;
   
    private static int[] formationOrder;

    
    private static Image headerImage;
    
    private static byte[] headerData;

    
    private static Image[] buttonImages;
    private static byte[] buttonData;

    private static int[] indexBuffer;
    private static byte bufferMode;


    private static byte[] bannerData;
    private static int[] bannerWidths;

    private static void setupState(final int step, final boolean reallocate) {

        final int[] kitColors =
        {
            0xFDC3C3, 0x775441
        };

        final int[] variantColors =
        {
            0xEEDD66, 0x775441, 0x222222, 0xCA6922
        };
        final int[] palette = new int[10];

        try {
            switch (step) {
                case 0: {
                    initRenderState();
                    loadLevelAssets();
                    buildWorlds();
                    initTrigTables();
                    kitIndex = randomInRange(0, 3, 3);
                    loadBackgrounds(colorTheme);

                    // Texture index packs theme and kit, e.g. theme 2, kit 1 gives 9.
                    loadTexture(colorTheme * 4 + kitIndex);

                    // chaseMode is only ever set here, never cleared, so it persists across later
                    // calls.
                    if (gameMode == 1 || gameMode == 5 || gameMode == 2) {
                        chaseMode = true;
                    }
                    return;
                }
                case 1: {
                    try {
                        appearances = null;
                        appearances = new Appearance[2][2][4];

                        // Every slot gets its modes before textures are built, so a failure below
                        // still leaves usable appearances.
                        for (int team = 0; team < 2; team++) {
                            for (int kit = 0; kit < 2; kit++) {
                                for (int variant = 0; variant < 4; variant++) {
                                    appearances[team][kit][variant] = new Appearance();
                                    appearances[team][kit][variant].setPolygonMode(polygonMode);
                                    appearances[team][kit][variant].setCompositingMode(compositingMode);
                                    appearances[team][kit][variant].setMaterial(null);
                                }
                            }
                        }

                        final byte[] pngData = ResourceLoader.loadResource("/player.png", SPRITE_DATA_SIZE);

                        for (int team = 0; team < 2; team++) {
                            // Copies the team row into palette; cityGrid rows must not exceed 10
                            // entries, and entries past the row keep their earlier values.
                            for (int i = 0; i < cityGrid[0].length; i++) {
                                palette[i] = cityGrid[team][i];
                            }

                            // swap the first two palette colours
                            final int[] swap = new int[8];

                            for (int i = 0; i < 1; i++) {
                                swap[i] = palette[0 + i];
                            }
                            for (int i = 0; i < 1; i++) {
                                palette[0 + i] = palette[1 + i];
                            }
                            for (int i = 0; i < 1; i++) {
                                palette[1 + i] = swap[i];
                            }
                            for (int kit = 0; kit < 2; kit++) {
                                // Themes 0, 3 and 4 take group 5 from the team's fourth colour;
                                // the others use the kit colour.
                                if (colorTheme == 4 || colorTheme == 3 || colorTheme == 0) {
                                    palette[5] = cityGrid[team][3];
                                } else {
                                    palette[5] = kitColors[kit];
                                }
                                palette[6] = kitColors[kit];
                                for (int variant = 0; variant < 4; variant++) {
                                    // Collects before each of the 16 textures to lower peak memory
                                    // while decoding.
                                    System.gc();
                                    palette[9] = variantColors[variant];
                                    final Image image = createTeamImage(pngData, SPRITE_DATA_SIZE, palette);
                                    final Image2D image2D = new Image2D(Image2D.RGB, image);
                                    final Texture2D texture = new Texture2D(image2D);

                                    appearances[team][kit][variant].setTexture(0, texture);
                                }
                            }
                        }
                        return;
                    } catch (Exception exception) {
                        return;
                    }
                }
                case 2: {
                    return;
                }
                case 3: {
                    return;
                }
                case 4: {
                    // Old buffers are dropped and collected before the new ones are allocated, so
                    // both sets never need to fit at once.
                    if (reallocate) {
                        formationOrder = null;
                        formationOrder = new int[6500];
                        indexBuffer = null;
                        bannerWidths = null;
                        bannerData = null;
                        System.gc();
                        indexBuffer = new int[30000];
                        bannerWidths = new int[120];
                        bannerData = new byte[4];
                        bufferMode = 0;
                    }
                    Object ref = null;
                    System.gc();
                    return;
                }
                case 5: {
                    Object ref = null;
                    System.gc();
                    break;
                }
            }
            return;
        } catch (Exception exception) {
            // Any failure in the other steps is reported only through errorCode.
            errorCode = 1;
            return;
        }
    }

    private static void releaseResources() {
        try {
            releaseBackgrounds();
            releaseAssets();
            releaseAssets();
            System.gc();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private static void loadResources() {
        int index = 0;
        // A failure stops loading at that point; fields loaded earlier stay set and the rest keep
        // their previous values.
        try {
            edgeTable = ResourceLoader.loadResource("/pointers.bin", 72);
            iconImage = Image.createImage("/pointers.png");
            fieldImage = Image.createImage("/freekick.png");
            fieldData = ResourceLoader.loadResource("/freekick.bin", 24);
            headerImage = Image.createImage("/replay_icons.png");
            headerData = ResourceLoader.loadResource("/replay_icons.bin", 8);
            buttonImages = new Image[4];
            final byte[] paletteData = ResourceLoader.loadResource("/replaypal.bin", 144);
            final byte[] pngData = ResourceLoader.loadResource("/replay.png", 288);
            // Only the first two of the four slots are filled here.
            for (int i = 0; i < 2; i++) {
                buttonImages[i] = ResourceLoader.loadPalettedImage(pngData, paletteData, 288, i);
            }

            buttonData = ResourceLoader.loadResource("/replay.bin", 16);

            System.gc();
        } catch (Exception exception) {
            return;
        }
    }

    // Rewrites the PLTE chunk of the PNG in place with shaded colours and updates its CRC.
    public static Image createPaletteImage(final byte[] png, final int length, final int[] colors) {

        int pos = 0;
        int colorIndex = 0;

        // Byte offset into the palette data; starting at 3 leaves palette entry 0 unchanged.
        int entry = 3;

        // Big-endian length of the chunk after IHDR (8-byte signature + 25-byte IHDR = offset 33);
        // its data starts at 41, after the 4-byte length and 4-byte type, and its CRC follows the
        // data.
        final int paletteLength = (png[33] & 0xFF) << 24 | (png[34] & 0xFF) << 16 | (png[35] & 0xFF) << 8
                | png[36] & 0xFF;

        // colors needs 10 entries, one per group, because colorIndex advances even for groups that
        // write nothing.
        for (int group = 0; group < 10; group++) {

            final int shades;

            if (group == 6) {
                shades = 6;
            } else if (group == 8) {
                shades = 2;
            } else if (group == 7) {
                shades = 1;
            } else {
                shades = 3;
            }

            for (int shade = 0; shade < shades; shade++) {
                // Groups 7 and 8 keep their palette entries and only advance the offset.
                if (group == 7 || group == 8) {
                    entry += 3;
                } else {
                    for (int channel = 0; channel < 3; channel++) {
                        final int base = colors[colorIndex] >> (2 - channel) * 8 & 0xFF;

                        int value;

                        // Six-shade ramp: a base of 200 gives 200, 175, 150, 125, 100, 75; bases
                        // of 80 or less step by 15 instead.
                        if (shades == 6) {
                            if (base > 80) {
                                value = base - 25 * shade;
                            } else {
                                value = base - 15 * shade;
                            }
                        } else {
                            // Three-shade ramp drops by 0, 40, 60, so a base of 200 gives 200,
                            // 160, 140.
                            value = base - (50 - 10 * shade) * shade;
                        }
                        if (value < 0) {
                            value = 0;
                        }

                        // Skips writes past the chunk length so a short palette does not spill
                        // into the CRC or later chunks.
                        if (entry < paletteLength) {
                            png[41 + entry + channel] = (byte) (value & 255);
                        }

                    }

                    entry += 3;
                }
            }

            colorIndex++;

        }

        // The CRC must match the edited bytes or the PNG decoder may reject the image.
        final int crc = crc32(png, 41, 41 + paletteLength);
        png[41 + paletteLength + 0] = (byte) (crc >> 24 & 255);
        png[41 + paletteLength + 1] = (byte) (crc >> 16 & 255);
        png[41 + paletteLength + 2] = (byte) (crc >> 8 & 255);
        png[41 + paletteLength + 3] = (byte) (crc >> 0 & 255);

        try {
            // png is changed in place, so reusing one buffer keeps only the latest colours.
            return Image.createImage(png, 0, length);
        } catch (Exception exception) {
        }
        return null;
    }

    // Rewrites the PLTE chunk of the player PNG with kit shades and the theme colour, then updates its CRC.
    private static Image createTeamImage(final byte[] png, final int length, final int[] colors) {

        int pos = 0;
        int colorIndex = 0;

        // Counts palette entries, not bytes; each entry is 3 bytes.
        int entry = 0;

        final int paletteLength = (png[33] & 0xFF) << 24 | (png[34] & 0xFF) << 16 | (png[35] & 0xFF) << 8
                | png[36] & 0xFF;

        // Groups 0-6 and 9 write 8 shades each, group 7 skips 8 entries and group 8 writes none,
        // so the theme colour lands at entry 72 and the palette must hold at least 73 entries (219
        // bytes).
        for (int group = 0; group < 10; group++) {

            final int shades;

            if (group == 8) {
                shades = 0;
            } else if (group == 7) {
                shades = 0;
                entry += 8;
            } else {
                shades = 8;
            }

            for (int shade = 0; shade < shades; shade++) {
                for (int channel = 0; channel < 3; channel++) {

                    final int base = colors[colorIndex] >> (2 - channel) * 8 & 0xFF;

                    int value;

                    // Step 12 for group 6, group 9, and group 5 when it matches colors[1]; other
                    // groups step 15, e.g. base 253 at shade 7 gives 148.
                    if (group == 5 && colors[5] == colors[1] || group == 6) {
                        value = base - 12 * shade;
                    } else if (group == 9) {
                        value = base - 12 * shade;
                    } else {
                        value = base - 15 * shade;
                    }

                    if (value < 0) {
                        value = 0;
                    }

                    png[41 + entry * 3 + channel] = (byte) (value & 255);
                }

                entry++;
            }

            colorIndex++;

        }

        int themeColor = 0;
        // Themes outside 0-4 leave the last entry black.
        switch (colorTheme) {

            case 0: {
                themeColor = 0x6D6C31;
            }
            break;
            case 1: {
                themeColor = 0x628A5A;
            }
            break;
            case 2: {
                themeColor = 0x678E33;
            }
            break;
            case 3: {
                themeColor = 0x788E61;
            }
            break;
            case 4: {
                themeColor = 0x577A37;
            }
            break;

        }

        for (int channel = 0; channel < 3; channel++) {
            png[41 + entry * 3 + channel] = (byte) ((themeColor >> (2 - channel) * 8 & 0xFF) & 0xFF);
        }

        final int crc = crc32(png, 41, 41 + paletteLength);

        png[41 + paletteLength + 0] = (byte) (crc >> 24 & 255);
        png[41 + paletteLength + 1] = (byte) (crc >> 16 & 255);
        png[41 + paletteLength + 2] = (byte) (crc >> 8 & 255);
        png[41 + paletteLength + 3] = (byte) (crc >> 0 & 255);

        try {
            return Image.createImage(png, 0, length);
        } catch (Exception exception) {
        }

        return null;
    }

    // CRC-32 over the chunk type (4 bytes before start) and data up to end.
    private static int crc32(byte[] data, int start, int end ) {
        // Moves back over the 4-byte chunk type, which the PNG CRC covers along with the data.
        start -= 4;
        final int length = end - start;
        int crc = -1;
        for (int i = 0; i < length; i++) {
            int c = (crc ^ (byte) (data[i + start] & 255)) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((c & 1) != 0) {
                    // Bitwise CRC-32 with the reflected polynomial, starting from all ones and
                    // inverted at the end.
                    c = 0xEDB88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            crc = c ^ crc >>> 8;
        }
        return ~crc;
    }

    private static void paintText(final Graphics graphics) {

        Object ref = null;

        final int lineHeight = UiUtils.lineHeight(0);

        int messageId = -1;

        // Resets the clip to the full 240x320 screen before drawing text.
        graphics.setClip(0, 0, 240, 320);

        if (!chaseMode && phase2 == 0) {
            if (cursor >= 0) {
                final int row = playerState[0][0] == 1 ? 0 : 1;


                final char[] text = animFrames[row][textIndex * 3 + 0];

                int length;
                // Length stops at the first NUL or the end of the array.
                for (length = 0; length < text.length && text[length] != '\0';) {
                    length++;
                }

                int count = 0;


                // Each text is drawn twice: style 3 offset by one pixel right and two down as a
                // shadow, then style 1 on top; 240 >> 1 ^ 1 is 121.
                UiUtils.drawText(graphics, 240 >> 1 ^ 1, (320>> 2) - lineHeight + 2, 0, text, 0, length, 3, 1);
                UiUtils.drawText(graphics, 240 >> 1, (320>> 2) - lineHeight, 0, text, 0, length, 1, 1);
            }
        } else if (chaseMode && phase2 == 0 && gameMode == 1) {

            int length = 0;
            int line = 0;

            // mirrored swaps which commentary line goes above the centre and which below.
            if (mirrored) {
                line = 1;
            }
            // This scan has no array-end bound, so each commentary line must contain a NUL.
            for (; commentaryText[line][length] != '\0';) {
                length++;
            }

            final char[] text = new char[length];
            for (int i = 0; i < length; i++) {
                text[i] = commentaryText[line][i];
            }

            UiUtils.drawText(graphics, 121, (320>> 1) - lineHeight + 2, 0, text, 0, text.length, 3, 1);
            UiUtils.drawText(graphics, 120, (320>> 1) - lineHeight, 0, text, 0, text.length, 1, 1);

            int secondLength = 0;
            int secondLine = 1;

            if (mirrored) {
                secondLine = 0;
            }

            for (; commentaryText[secondLine][secondLength] != '\0';) {
                secondLength++;
            }

            final char[] secondText = new char[secondLength];
            for (int i = 0; i < secondLength; i++) {
                secondText[i] = commentaryText[secondLine][i];
            }

            UiUtils.drawText(graphics, 121, 160 + lineHeight + 2, 0, secondText, 0, secondText.length, 3, 1);
            UiUtils.drawText(graphics, 120, 160 + lineHeight, 0, secondText, 0, secondText.length, 1, 1);
            messageId = 7;
        }

        if (messageId >= 0) {
            final char[] message = UiUtils.messages;

            // Loads into the shared UiUtils.messages buffer, overwriting its previous content.
            UiUtils.loadMessage(message, 0, 13, messageId);

            int length;
            for (length = 0; length < message.length && message[length] != '\0';) {
                length++;
            }
            UiUtils.drawText(graphics, 121, (320>> 1)+2, 0, message, 0, length, 3, 1);
            UiUtils.drawText(graphics, 120, (320>> 1), 0, message, 0, length, 1, 1);
        }
    }

    private static void clearInput() {
        // Once bit 0x40 of tickCount is seen, flashEnabled latches and tickCount is reset to 0 on
        // every later call.
        if((tickCount & 0x40) != 0 || flashEnabled)
        	{
            	flashEnabled = true;
            	tickCount = 0; 
            }

        try {
            // Exceptions from the game logic are swallowed so the caller keeps running.
            updateGameLogic();
        } catch (Exception exception) {
        }

    }

    public static void readMoreGamesConfig() {
        final int MoreGamesOFF = -1;
        final int MoreGamesSTATIC = 0;
        final int MoreGamesWAP = 1;

        String url = null;
        final String appProperty = ((MIDlet) midlet).getAppProperty("MoreGames_Impl");

        String mode;

        if (appProperty == null) {
            mode = "off";
        } else {
            // Property values are matched case-insensitively; unknown values turn the feature off.
            mode = appProperty.toLowerCase();
            if (mode.equals("static") || mode.equals("wap") || mode.equals("wapstatic")) {
                url = ((MIDlet) midlet).getAppProperty("MoreGames_WAP_URI");

                // "wap" needs a non-blank URL or it falls back to off; "wapstatic" falls back to
                // static instead.
                if (mode.equals("wap") && (url == null || url.trim().equals(""))) {
                    mode = "off";
                }

                if (mode.equals("wapstatic")) {
                    if (url == null || url.trim().equals("")) {
                        mode = "static";
                    } else {
                        mode = "wap";
                    }
                }

            } else {
                mode = "off";
            }
        }

        if (mode.equals("off")) {
            UiUtils.moreGamesMode = MoreGamesOFF;
        } else if (mode.equals("static")) {
            UiUtils.moreGamesMode = MoreGamesSTATIC;
        } else {
            UiUtils.moreGamesMode = MoreGamesWAP;
            UiUtils.moreGamesUrl = url;
        }
    }

}
