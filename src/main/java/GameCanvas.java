/*
 * Runs a turn-based map strategy game as a screen state machine: tick() advances the current
 * screen, paint() draws it, and changeState() frees and loads resources for a new screen,
 * optionally after wait screen 7. On map screen 44 the 41 cells live in parallel arrays, players
 * take turns through runAiTurn, moves animate in state 2 and dialogs wait in state 3. A contested
 * move calls enterStage, which settles the fight at random or sends it through pick screen 42,
 * loading screen 64 and battle screen 11, after which screen 51 passes the result to finishStage.
 * movingUnit, fromCell, toCell, options, forced and autoPick carry one move and one fight across
 * these steps, and slots holds the saved game.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends FontMenu and reads and writes its inherited fields (screen, state, slots, units,
 * flagBits and others) directly, so most game state is shared with that base class.
 */
public final class GameCanvas extends FontMenu {
    /**
     * Screen that wait screen 7 opens after its 4 ticks; changeState stores it here when
     * showTransition was on.
     */
    private int resumeState;
    /**
     * One-shot request read by the next changeState, which shows wait screen 7 with hint 8 first
     * and clears it there, so each transition must set it again.
     */
    private boolean showTransition;
    /**
     * Image drawn at the top by drawBackground, and the image slid in on splash screens 3 and 4.
     */
    private Image splashImage;
    /**
     * Reset by every changeState. It counts load stages on screens 1, 62 and 64, which the loading
     * bar reads, and frames of the ending on screen 50.
     */
    private int frameCounter;
    /**
     * Height of the hint bar, fontHeight + 4, set at load stage 3; most layouts subtract it from
     * the screen height.
     */
    public int bottomBarHeight;
    /**
     * Hint strings drawn by paint; a blank slot is the "" literal, tested by reference.
     */
    private String hintLeft;
    private String hintRight;
    private String hintCenter;
    private boolean hintsVisible;
    /**
     * Panel for help pages, the about and confirm text screens and strip menu descriptions;
     * messagePanel holds dialogs, the story and the ending.
     */
    private TextPanel textPanel;
    public TextPanel messagePanel;
    /**
     * Copies of the last setHints arguments, replayed when text screen 30 goes back without a
     * reload.
     */
    private int savedLeftHint;
    private int savedRightHint;
    private int savedCenterHint;
    private boolean savedShowBar;
    /**
     * Targets of text screen 30: soft left goes to nextState and soft right to fallbackState, -1
     * disabling that key; exitOnFallback chooses a full changeState over a plain screen switch for
     * the way back.
     */
    private int nextState;
    private int fallbackState;
    private boolean exitOnFallback;
    /**
     * Set when the buy menu closes: the header then moves back down and tick returns to the map
     * once stepY passes the screen height.
     */
    private boolean scrollingUp;
    private boolean showBottomBar;
    /**
     * Outcome of the last stage for the current player; finishStage reads it and clears it, and
     * screen 50 uses it to pick the ending.
     */
    private boolean playerWon;
    /**
     * Lets drawBackground draw footerImage; changeState sets it for screens outside its exclusion
     * list.
     */
    private boolean showFooter;
    private Image footerImage;
    /**
     * Top of text areas under the title band, fontHeight + 8, set at load stage 3.
     */
    private int textTop;
    /**
     * Set on screen 51 when a fight goes on with the loser's next skill; it keeps the sprite
     * sheets through changeState and makes screen 64 skip both image loading and the wait for a
     * key.
     */
    private boolean rematch;
    private MIDlet host;
    private String menuTitle;
    /**
     * Battle images: 1 to 4 and 29 are loaded on screen 64, 27 and 28 hold the two portraits. It
     * is allocated in enterStage for fights with a human side, and changeState keeps it for
     * screens 11, 42, 44 and 50.
     */
    private Image[] imageCache;
    /**
     * Action given to enterStage, kept so finishStage can apply it after a battle round trip.
     */
    private int pendingAction;
    /**
     * Share of the 41 cells the current player owns, in percent, worked out for action 2 and used
     * as its reward multiplier.
     */
    private int ownedPercent;
    /**
     * Strip menu layout: left edge and top of the item row, then the selected item index.
     */
    private int listX;
    private int listY;
    private int selIndex;
    /**
     * How many strip items are drawn; kept odd so the selection sits in the middle.
     */
    private int visibleItems;
    private int itemCount;
    private int itemGap;
    /**
     * Strip animation state. Small values in steps of 4 slide the strip by one item; from 1000000
     * it counts up by 16 as the confirm pause, done at 1000320 after 20 ticks; 1001000 and 1001001
     * drive the buy menu header at normal and double speed.
     */
    private int slideOffset;
    /**
     * Side of the square item cell: the largest frame width or height among the icon images, each
     * image holding 6 frames side by side.
     */
    private int itemSize;
    /**
     * Text area under the strip or dialog, set per screen and by showMessage.
     */
    private int textAreaY;
    private int textAreaHeight;
    /**
     * Quantity in the buy dialog (message 23), kept between 1 and affordableCount.
     */
    private byte adjustAmount;
    /**
     * Countdown for computer turns: an action runs when it drops below 0 and then resets to 2, so
     * one action every third tick.
     */
    private int aiDelay;
    /**
     * Map cursor position in screen pixels; the map point under it is focus minus offset.
     */
    private int focusX;
    private int focusY;
    /**
     * Scroll position into the wrapping map buffer, computed by clampScroll as offset + mapWidth +
     * 64 - width, and likewise for Y.
     */
    private int viewMaxX;
    private int viewMaxY;
    /**
     * Buffer split point at the last redrawMap; lastSplitX 1000000 forces a full redraw on the
     * next call.
     */
    private int lastSplitX;
    private int lastSplitY;
    /**
     * Size of frame 0 of the map sheet, read at load stage 0 of screen 62.
     */
    private int mapWidth;
    private int mapHeight;
    /**
     * Cursor, faction flag strip with 6 frames across, and map region sheet, all loaded on screen
     * 62.
     */
    private Image cursorImage;
    private Image playerIcons;
    private SpriteSheet mapSprites;
    /**
     * Screen-sized buffer used as a wrapping tile of (width - 2) by (height - 2) pixels, painted
     * by drawMapTiles and stitched onto the screen by drawBoard.
     */
    private Image mapBuffer;
    private Graphics mapGraphics;
    /**
     * Unit and building sheets, indexed by unit type - 6 and by cell type.
     */
    private SpriteSheet unitSprites;
    private SpriteSheet buildingSprites;
    /**
     * Strip menu icons indexed by item id.
     */
    private Image[] labelImages;
    /**
     * Per-cell bounding boxes in map pixels, computed on entering screen 44 and used for hit tests
     * and to skip cells that lie off screen.
     */
    public int[] minX;
    public int[] minY;
    public int[] maxX;
    public int[] maxY;
    /**
     * Cell and unit under the cursor, each -1 when there is none.
     */
    private byte hoverCell;
    private byte hoverUnit;
    /**
     * Phase of state 2: -2 while walking, -3 down to -15 for the pause before a merge, then 20
     * down to -1 before the arrival is handled.
     */
    private int moveStep;
    /**
     * Walking unit position in 8.8 fixed point (pixels shifted left by 8) and the step added per
     * tick.
     */
    private int animX;
    private int animY;
    private int stepX;
    private int stepY;
    /**
     * Set to 24 by addFunds and lowered once per map tick; while it is above 0 on a human turn the
     * funds figure blinks.
     */
    private int scoreBlink;
    /**
     * Side, 0 or 1, whose skill is being picked on screen 42.
     */
    private int pickIndex;
    /**
     * Static handle to the canvas, set by start.
     */
    public static GameCanvas instance;

    /**
     * Stores the midlet whose application properties screens 1 and 13 read and which screen 66
     * destroys.
     */
    public final void setMidlet(MIDlet host) {
        this.host = host;
    }

    /**
     * Creates both text panels before changeState(1), which clears their lines and would otherwise
     * dereference null; the game then opens on loading screen 1.
     */
    public final void start() {
        playingChannel = -1;
        messagePanel = new TextPanel(this);
        textPanel = new TextPanel(this);
        instance = this;
        changeState(1);
    }

    public final void setHints(int leftId, int rightId, int centerId, boolean showBar) {
        // showBar only matters while hints are visible: paint draws the bar background under them.
        showBottomBar = showBar;
        hintsVisible = false;
        savedLeftHint = leftId;
        savedRightHint = rightId;
        savedCenterHint = centerId;
        // The saved copies are taken before the branches, so they record the request even when the
        // bar ends up hidden.
        savedShowBar = showBottomBar;
        // With centerId -1, leftId and rightId are string ids for the left and right hints, -1
        // meaning blank; with both -1 the bar stays hidden. Any other centerId shows one centred
        // hint. Blank hints are the "" literal, which paint tests by reference.
        if (centerId == -1) {
            if (leftId != -1 || rightId != -1) {
                hintCenter = "";
                hintsVisible = true;
                hintLeft = leftId == -1 ? "" : getString(leftId);
                hintRight = rightId == -1 ? "" : getString(rightId);
            }
        } else {
            hintCenter = getString(centerId);
            hintLeft = "";
            hintRight = "";
            hintsVisible = true;
        }
    }

    /**
     * Builds pause menu screen 19 over the map or battle. Item ids are the screen the pause came
     * from, which resumes it, 51 in battle only, 6 for sound, 14 for help and 8 for leaving; tick
     * dispatches on these ids. The screen is switched directly, without changeState, so map and
     * battle resources stay loaded.
     */
    protected final void openPauseMenu() {
        // The help screen opened from this menu must not overwrite parentScreen. Otherwise returning
        // would lose the screen the pause came from.
        if (screen != 14) {
            parentScreen = screen;
        }
        // Four items everywhere, plus item 51 when the pause came from battle screen 11.
        int totalCount = 4;
        if (parentScreen == 11) {
            totalCount++;
        }
        String[] labels = new String[totalCount];
        int currentIndex = 0;
        labels[currentIndex] = getString(70);
        itemIds[currentIndex++] = parentScreen;
        if (parentScreen == 11) {
            labels[currentIndex] = getString(77);
            itemIds[currentIndex++] = 51;
        }
        // The sound label joins text 9 with text 10 or 11 by soundOn; toggling rebuilds it the
        // same way.
        labels[currentIndex] = getString(9) + ": " + getString(soundOn ? 10 : 11);
        itemIds[currentIndex++] = 6;
        labels[currentIndex] = getString(12);
        itemIds[currentIndex++] = 14;
        labels[currentIndex] = getString(78);
        itemIds[currentIndex] = 8;
        // The one-line list is centred between the title band and the hint bar: y = textTop +
        // (height - bottomBarHeight - fontHeight - textTop) / 2.
        setItems(margin, textTop + (height - bottomBarHeight - fontHeight - textTop >> 1), width - (margin << 1),
                fontHeight, labels, 2, 0, 0, 0, 1, 0, 1);
        hintsVisible = true;
        setHints(3, 5, -1, false);
        // Help list 14 checks this screen number to keep parentScreen unchanged when opened from
        // here.
        screen = 19;
    }

    /**
     * Shows help list 14 or a help page 70 to 75 without changeState. The list labels are texts
     * 109 to 113 and 19, matching the page titles paint builds; a page body is text 114 + (menuId
     * - 70), so page 72 shows text 116.
     */
    private void showHelp(int menuId) {
        if (menuId == 14) {
            String[] labels = new String[6];
            for (int i = 0; i < 6; i++) {
                labels[i] = getString((i >= 5 ? 14 : 109) + i);
            }
            int menuWidth = width - margin - 2;
            setItems(width - menuWidth >> 1, menuY, menuWidth, menuHeight, labels, 2, 0, 0, 0, 1, itemIndex, 1);
        } else {
            String s1 = getString(114 + (menuId - 70));
            if (menuId == 74) {
                // Page 74 has a fixed sequence removed from its body before it is shown.
                s1 = replaceFirst(s1, "\\N\\N<B>\\N<V>.", "");
            }
            // Page 71 needs the small icon image, loaded here; leaving the page resets iconImage.
            if (menuId == 71) {
                iconImage = loadImage("BSSM");
            }
            textPanel.show(s1, margin, textTop, width - (margin << 1), height - textTop - bottomBarHeight, 16, 0, 1, 0);
        }
        // The list gets left hint 3 to open a page; every page offers only hint 5 to go back.
        setHints(menuId == 14 ? 3 : -1, 5, -1, false);
        screen = menuId;
    }

    /**
     * Opens confirm screen 30 showing content: soft left continues to nextStateId, soft right
     * returns to backState by a plain screen switch that keeps the current screen's resources.
     * Hints are replaced only when a label is given, a label counting as given when it is not the
     * "" literal itself, compared by reference.
     */
    private void showText(String content, String left, String right, int nextStateId, int backState,
            boolean transitionBack) {
        if (left != "" || right != "") {
            hintLeft = left;
            hintRight = right;
            hintCenter = "";
            hintsVisible = true;
            showBottomBar = false;
        }
        // The text sits between top and bottom margins that are each as tall as the hint bar.
        textPanel.show(content, margin, bottomBarHeight, width - (margin << 1), height - (bottomBarHeight << 1), 16, 0,
                1, 0);
        screenTicks = 0;
        // exitOnFallback false makes soft right restore the saved hints and switch back without
        // reloading.
        exitOnFallback = false;
        nextState = nextStateId;
        fallbackState = backState;
        screen = 30;
    }

    /**
     * Switches to newScreen in three phases: release what the new screen does not use, optionally
     * divert to wait screen 7, then load and set up the new screen. ready stays false until setup
     * ends. Screen 44 keeps everything, because it is entered only from screen 62 after the map
     * has been loaded; battle 11 and rematches also keep the sprite sheets.
     */
    private void changeState(int newScreen) {
        ready = false;
        showFooter = false;
        try {
            Thread.sleep(200L);
        } catch (Throwable e) {
        }
        screen = newScreen;
        footerImage = null;
        if (screen != 44) {
            splashImage = null;
            iconImage = null;
            secondaryImage = null;
            mapBuffer = null;
            cursorImage = null;
            playerIcons = null;
            // Unit and building sprite sheets also survive entering battle 11 and a rematch, so
            // they are not reloaded afterwards.
            if (screen != 11 && !rematch) {
                unitSprites = null;
                buildingSprites = null;
            }
            mapSprites = null;
            // Map and game arrays are dropped here; screen 62 rebuilds them, from a new game or
            // from slots.
            pickUnit = null;
            units = null;
            owners = null;
            linkedTiles = null;
            xs = null;
            ys = null;
            types = null;
            pairs = null;
            descIndex = null;
            // startingFunds holds the faction funds read on screen 32, and a new game on screen 62 still
            // needs them.
            if (screen != 62) {
                startingFunds = null;
            }
            amounts = null;
            flagCodes = null;
            nearestDistances = null;
            nearestCells = null;
            // Clearing the panels' lines drops their wrapped text while the panels stay, which is
            // why start creates them first.
            textPanel.lines = null;
            messagePanel.lines = null;
            // The battle board object is kept and reused; only its resources are released.
            if (gameBoard != null) {
                gameBoard.releaseResources();
            }
        }
        // Input is cleared here and again after setup, so a key held during the switch does not
        // act on the new screen.
        clearInput();
        screenTicks = 0;
        frameCounter = 0;
        // With a transition pending, hint 8 is centred on the bar during the wait screen;
        // otherwise all hints are cleared.
        setHints(-1, -1, showTransition ? 8 : -1, showTransition);
        // Show the short wait screen first, then come back to the requested screen
        if (showTransition) {
            showTransition = false;
            resumeState = newScreen;
            screen = 7;
            ready = true;
            return;
        }
        // The loader, splash, loading and credits screens (1, 3, 4, 62, 64, 66) skip the
        // background images.
        switch (screen) {
            case 1:
            case 3:
            case 4:
            case 62:
            case 64:
            case 66:
                break;
            default:
                // imageCache survives into battle 11, pick screen 42, the map and the ending;
                // every other screen drops it. Faction select 32 and story 46 draw their own
                // backdrop, so T1 is not loaded for them.
                if (screen != 44 && screen != 50 && screen != 11 && screen != 42) {
                    imageCache = null;
                    if (screen != 32 && screen != 46) {
                        splashImage = loadImage("T1");
                    }
                }
                switch (screen) {
                    case 1:
                    case 11:
                    case 32:
                    case 42:
                    case 44:
                    case 46:
                    case 50:
                        break;
                    default:
                        // The L1 footer is not loaded for about screen 13, help pages 70 to 76 and
                        // screen 67, though showFooter is still set for them.
                        if (screen != 13 && (screen < 70 || screen > 76) && screen != 67) {
                            footerImage = loadImage("L1");
                        }
                        showFooter = true;
                        break;
                }
                break;
        }
        // Only the map keeps region bounds and strip icons.
        if (screen != 44) {
            minX = null;
            minY = null;
            maxX = null;
            maxY = null;
            labelImages = null;
        }
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Throwable e) {
        }
        System.gc();
        // Loading screen 64 shows the wait hint on a bar; its images are loaded in tick.
        if (screen == 64) {
            setHints(-1, -1, 8, true);
        } else if (screen == 11) {
            // parentScreen 11 tells the pause menu and help pages they came from battle. The icon
            // comes from imageCache[29], loaded on screen 64, each side's stats get the shared
            // board, and autoPick[0] tells startGame whether side 0 plays itself.
            parentScreen = 11;
            iconImage = imageCache[29];
            messageType = -1;
            if (gameBoard == null) {
                gameBoard = new GameBoard(this);
            }
            if (overrides != null) {
                for (int i = 0; i < 2; i++) {
                    overrides[i].gameBoard = gameBoard;
                }
            }
            gameBoard.loadImages(width, height, imageCache);
            gameBoard.startGame(overrides, autoPick[0]);
            playChannel(6);
        } else if (screen != 1) {
            if (screen == 3) {
                splashImage = loadImage("VG");
            } else if (screen == 4) {
                splashImage = loadImage("HOM");
            } else if (screen == 6) {
                textPanel.show(getString(0), margin, bottomBarHeight, width - (margin << 1),
                        height - (bottomBarHeight << 1), 16, 0, 1, 0);
                setHints(1, 2, -1, false);
            } else if (screen == 5) {
                playChannel(0);
            } else if (screen == 62) {
                // Screen 62 rebuilds the whole game state here, while tick loads its sprites over
                // 7 stages.
                setHints(-1, -1, 8, true);
                parentScreen = 44;
                scoreBlink = 0;
                hoverCell = -1;
                state = 0;
                savedState = 0;
                // FP repeats the record layout read on screen 32; here only the first byte of each
                // of the 6 faction records is kept.
                DataReader reader = openData("FP");
                amounts = new byte[6];
                for (int i = 0; i < 6; i++) {
                    amounts[i] = reader.readByte();
                    reader.readByte();
                    reader.readShort();
                }
                weights = new short[25];
                for (int i = 0; i < 25; i++) {
                    weights[i] = reader.readShort();
                }
                flagCodes = new byte[8];
                for (int i = 0; i < 8; i++) {
                    flagCodes[i] = reader.readByte();
                }
                xs = new short[41];
                ys = new short[41];
                types = new byte[41];
                for (int i = 0; i < 41; i++) {
                    xs[i] = reader.readShort();
                    ys[i] = reader.readShort();
                    types[i] = reader.readByte();
                }
                // The pair list is prefixed by its byte count.
                pairs = new short[reader.readByte()];
                for (int i = 0; i < pairs.length; i++) {
                    pairs[i] = reader.readShort();
                }
                // Per-player arrays for 4 players; a level of 0 is a computer player, 1 a human
                // and 3 a player out of the game, as runAiTurn and finishStage treat them.
                levels = new byte[4];
                funds = new int[4];
                factions = new byte[4];
                owners = new byte[41];
                units = new GameUnit[41];
                capitals = new int[4];
                // Bit 0 of slots[6] marks a saved game. With it clear a new game is set up and the
                // bit is set by adding 1.
                if ((slots[6] & 1) == 0) {
                    // New game: pick distinct factions and shuffle the seating order
                    levels[0] = 1;
                    for (int i = 1; i < 4; i++) {
                        levels[i] = 0;
                    }
                    byte[] order = new byte[4];
                    // Player 0 takes the faction chosen on screen 32 (selIndex); each other player
                    // draws a random faction 0 to 5, drawing again until it differs from all
                    // earlier ones.
                    factions[0] = (byte) selIndex;
                    order[0] = 0;
                    for (byte player = 1; player < 4; player++) {
                        while (true) {
                            factions[player] = (byte) randomInt(6);
                            boolean duplicate = false;
                            for (int j = 0; j < player; j++) {
                                if (factions[j] == factions[player]) {
                                    duplicate = true;
                                    break;
                                }
                            }
                            if (!duplicate) {
                                break;
                            }
                        }
                        order[player] = player;
                    }
                    slots[6] = slots[6] + 1;
                    int first = 0;
                    int second = 0;
                    byte[][] tables = new byte[3][4];
                    tables[0] = factions;
                    tables[1] = levels;
                    tables[2] = order;
                    // 9 to 13 rounds of swaps; a draw where both indices match is repeated by
                    // stepping t back.
                    int shuffles = 9 + randomInt(5);
                    for (int n = 0; n < shuffles; n++) {
                        // On table 1 (levels) the indices drawn for table 0 are reused, so each
                        // level moves together with its faction type in ITEM_TYPES. Only the order
                        // table gets its own swap pair.
                        for (int t = 0; t < 3; t++) {
                            if (t != 1) {
                                first = (randomInt(80) + randomInt(randomInt(20) + 10)) % 4;
                                second = (randomInt(randomInt(20) + 120) + 1) % 4;
                                if (first == second) {
                                    t--;
                                    continue;
                                }
                            }
                            byte tmp = tables[t][first];
                            tables[t][first] = tables[t][second];
                            tables[t][second] = tmp;
                        }
                    }
                    // startingFunds survived changeState because it is only released when entering a
                    // screen other than 62. It is dropped once copied into funds.
                    for (int n = 0; n < factions.length; n++) {
                        funds[n] = startingFunds[factions[n]];
                    }
                    startingFunds = null;
                    int next = 0;
                    // Type 11 cells are capitals, handed out in the shuffled seating order.
                    // capitals[p] starts with that one capital in its low byte. order has four
                    // entries, so the map data may hold at most four type 11 cells.
                    for (int cell = 0; cell < 41; cell++) {
                        if (types[cell] == 11) {
                            owners[cell] = order[next];
                            capitals[order[next++]] = cell;
                        } else {
                            owners[cell] = -1;
                        }
                    }
                    // Set bits of slots[12] are cleared in finishStage and when a type 108 message is
                    // confirmed. runAiTurn relocates neutral units of types 10 and 12 only while
                    // bit 4 or bit 6 is still set.
                    slots[12] = 503;
                    // activePlayer -1 with round 0 makes runAiTurn advance to player 0 and open round
                    // 1.
                    activePlayer = -1;
                    round = 0;
                    runAiTurn();
                } else {
                    // Saved layout: slot 7 holds the scroll position and 10 holds round. 11 is the
                    // current player, 17 is flagBits, and 18 and 19 hold one byte per player for
                    // factions and levels. 20-23 are capitals, 24-34 are owners at four cells per
                    // int, and 35-38 are funds. 39-164 hold three ints per unit slot, and 165
                    // holds toCell.
                    round = slots[10];
                    activePlayer = (byte) slots[11];
                    flagBits = slots[17];
                    int packedTypes = slots[18];
                    int packedLevels = slots[19];
                    for (byte n = 0; n < 4; n++) {
                        factions[n] = (byte) (packedTypes >> (n << 3));
                        levels[n] = (byte) (packedLevels >> (n << 3));
                        capitals[n] = slots[n + 20];
                        funds[n] = slots[n + 35];
                    }
                    humanTurn = levels[activePlayer] != 0;
                    // Index 41 has no owner entry but reads a unit slot like the others.
                    for (byte n = 0; n < 42; n++) {
                        GameUnit unit = null;
                        if (n != 41) {
                            int shift;
                            // Owners are packed four per int, cell n in byte n & 3; a new int is
                            // loaded whenever that byte index returns to 0.
                            if ((shift = (n & 3) << 3) == 0) {
                                packedTypes = slots[24 + (n >> 2)];
                            }
                            owners[n] = (byte) (packedTypes >> shift);
                        }
                        int base = 39 + n * 3;
                        int code;
                        // 1073741824 marks an empty unit slot. Otherwise code holds moveDir in its
                        // low byte, the owner in bits 16 to 23 and target in the top byte.
                        if ((code = slots[base]) != 1073741824) {
                            int packed;
                            // The second int starts with the skill count; each skill is one byte
                            // with its level in bits 0 to 2 and its id in bits 3 to 7. Skills 1 to
                            // 3 sit in bytes 1 to 3 of that int, later ones in the third int from
                            // byte 0. Example: byte 0x53 gives skill 10 at level 3.
                            int skillCount = (packed = slots[base + 1]) & 0xff;
                            for (int k = 0; k < skillCount; k++) {
                                if (k == 3) {
                                    packed = slots[base + 2];
                                } else {
                                    packed >>= 8;
                                }
                                int level = packed & 7;
                                int skill = packed >> 3 & 0x1f;
                                if (k == 0) {
                                    // The first skill creates the unit; the owner comes from bits
                                    // 16 to 23 of code.
                                    unit = new GameUnit(skill, level, (byte) (code >> 16));
                                } else {
                                    unit.addSkill(skill, level);
                                }
                            }
                            unit.moveDir = (byte) code;
                            unit.target = (byte) (code >>> 24);
                            unit.finish();
                        }
                        // Slot 41 is the unit that was mid-move when saved. Restoring it resumes
                        // the move animation at cell toCell.
                        if (n == 41) {
                            movingUnit = unit;
                        } else {
                            units[n] = unit;
                        }
                    }
                    // animX and animY start at toCell itself, so the first state 2 tick ends the
                    // walk at once.
                    if (movingUnit != null) {
                        state = 2;
                        toCell = (byte) slots[165];
                        animX = xs[toCell] << 8;
                        animY = ys[toCell] << 8;
                        moveStep = -2;
                    }
                    // The saved scroll is stored as 16 - offset, x in the low 16 bits and y in the
                    // high 16 bits.
                    offsetX = -(slots[7] & 0xffff) + 16;
                    offsetY = -(slots[7] >> 16 & 0xffff) + 16;
                    focusX = width >> 1;
                    focusY = height >> 1;
                }
            } else if (screen == 44) {
                // Entering the map builds the wrapping buffer and the region bounds it needs
                // before the first redraw.
                mapBuffer = Image.createImage(width, height);
                mapGraphics = mapBuffer.getGraphics();
                minX = new int[41];
                minY = new int[41];
                maxX = new int[41];
                maxY = new int[41];
                SpriteSheet sheet = mapSprites;
                // Compute the bounding box of every map region
                for (int cell = 0; cell < 41; cell++) {
                    // Region frames start at index 1; frame 0 is the whole map, whose size became
                    // mapWidth and mapHeight.
                    sheet.reader.position = sheet.offsets[cell + 1];
                    int partCount = sheet.reader.readCount();
                    // The record header's two shorts seed the minimum, the maximums start far
                    // below any coordinate, and every point of every part then widens the box.
                    minX[cell] = sheet.reader.readShort();
                    minY[cell] = sheet.reader.readShort();
                    maxX[cell] = -100000;
                    maxY[cell] = -100000;
                    for (int part = 0; part < partCount; part++) {
                        sheet.reader.readCount();
                        sheet.reader.readWord();
                        short pointCount = sheet.reader.readShort();
                        for (int p = 0; p < pointCount; p++) {
                            short px = sheet.reader.readShort();
                            short py = sheet.reader.readShort();
                            if (px < minX[cell]) {
                                minX[cell] = px;
                            }
                            if (px > maxX[cell]) {
                                maxX[cell] = px;
                            }
                            if (py < minY[cell]) {
                                minY[cell] = py;
                            }
                            if (py > maxY[cell]) {
                                maxY[cell] = py;
                            }
                        }
                    }
                }
                nearestDistances = new int[6];
                nearestCells = new byte[6];
                lastSplitX = 1000000;
                // clampScroll must run first, because it computes viewMaxX and viewMaxY, which
                // redrawMap reads.
                clampScroll();
                redrawMap();
                setHints(!humanTurn ? -1 : 84, 14, -1, false);
                // During a human move animation the hints stay hidden.
                hintsVisible = state != 2 || !humanTurn;
                playChannel(4);
            } else if (screen == 42) {
                openStripMenu(42);
            } else if (screen == 32) {
                // Each FP record holds a byte amounts entry, a byte description index and a short
                // starting funds value, one record per faction.
                DataReader reader = openData("FP");
                descIndex = new byte[6];
                startingFunds = new short[6];
                amounts = new byte[6];
                for (int i = 0; i < 6; i++) {
                    amounts[i] = reader.readByte();
                    descIndex[i] = reader.readByte();
                    startingFunds[i] = reader.readShort();
                }
                openStripMenu(32);
                playChannel(0);
            } else if (screen == 46) {
                // The story uses dialog type 200, which showMessage always displays and for which
                // it keeps this text area.
                textAreaY = 4;
                textAreaHeight = height - textAreaY - bottomBarHeight;
                showMessage(200, null, "", false);
                playChannel(0);
            } else if (screen == 50) {
                // Screen 50 ends the game: bit 0 of slots[6] is cleared so the saved game is gone
                // before it is written.
                if ((slots[6] & 1) != 0) {
                    slots[6] = slots[6] - 1;
                }
                saveProgress();
                // playerWon true means the current player won. Its faction's ranges entry then
                // picks ending text 102 + entry; otherwise ending 4 is used.
                byte ending = playerWon ? ranges[factions[activePlayer]] : 4;
                textAreaY = 4;
                textAreaHeight = height - textAreaY - bottomBarHeight;
                // Text 102 + ending is shown, and on a win the same value is the music channel, so
                // a winning faction's ranges entry doubles as a channel index; a loss plays
                // channel 3.
                messagePanel.show(getString(ending + 102), 5, textAreaY, width - 10, textAreaHeight, 8, 0, 1, 1);
                setHints(79, -1, -1, false);
                playChannel(playerWon ? ending : 3);
            } else if (screen == 8) {
                // Main menu: all fight state is cleared. Item ids are 33 for the story and a new
                // game, 12 to load the saved game on screen 62, 6 for sound, 14 for help, 13 for
                // about and 22 for exit; 12 appears only with a saved game and ownFlag clear.
                playerWon = false;
                parentScreen = 8;
                options = null;
                overrides = null;
                forced = null;
                autoPick = null;
                playChannel(0);
                int total = 0;
                int saveFlags = slots[6];
                // total counts the items: five, or six with the load item.
                total++;
                if (!ownFlag && (saveFlags & 1) != 0) {
                    total++;
                }
                total++;
                total++;
                total++;
                total++;
                String[] menuItems = new String[total];
                int p = 0;
                menuItems[p] = getString(19);
                itemIds[p++] = 33;
                if (!ownFlag && (saveFlags & 1) != 0) {
                    menuItems[p] = getString(7);
                    itemIds[p++] = 12;
                }
                menuItems[p] = getString(9) + ": " + getString(soundOn ? 10 : 11);
                itemIds[p++] = 6;
                menuItems[p] = getString(12);
                itemIds[p++] = 14;
                menuItems[p] = getString(13);
                itemIds[p++] = 13;
                menuItems[p] = getString(4);
                itemIds[p] = 22;
                selectIndex(itemIndex);
                int menuWidth = width - margin - 2;
                // The list is one line high and sits just above the hint bar.
                setItems(width - menuWidth >> 1, height - bottomBarHeight - fontHeight - 4, menuWidth, fontHeight,
                        menuItems, 2, 0, 0, 0, 1, itemIndex, 1);
                setHints(3, -1, -1, false);
            } else if (screen == 13) {
                // About text: the midlet name and version, a blank line, then text 97 with <V>
                // replaced by the vendor; both names are standard JAD attributes.
                String s1 = host.getAppProperty("MIDlet-Name").toUpperCase() + "\\N" + getString(108) + " " + version
                        + "\\N\\N";
                String s2 = s1 + replaceFirst(getString(97), "<V>", host.getAppProperty("MIDlet-Vendor").toUpperCase());
                textPanel.show(s2, margin, textTop, width - (margin << 1), height - textTop - bottomBarHeight, 16, 0, 1,
                        0);
                setHints(-1, 5, -1, false);
                playChannel(0);
            } else if (screen != 14 && (screen < 70 || screen > 76)) {
                if (screen == 67) {
                    textPanel.show(getString(120), margin, textTop, width - (margin << 1), height - textTop - bottomBarHeight, 16,
                            0, 1, 0);
                    // Right hint 5 or 4 depends on variant; tick leaves for the main menu when
                    // variant is 8, otherwise for closing screen 66.
                    setHints(-1, variant == 8 ? 5 : 4, -1, false);
                    stopChannel();
                } else if (screen == 66) {
                    // The closing screen centres HOM above its text; tick ends the application
                    // from here.
                    footerImage = loadImage("HOM");
                    textPanel.show("c 2008 NORTHWIND INTERACTIVE\\NWWW.NORTHWIND.EXAMPLE", 1,
                            footerImage.getHeight() + 1, width - 2,
                            height - footerImage.getHeight() - bottomBarHeight - 2, 8, 0, 1, 0);
                    hintsVisible = false;
                    stopChannel();
                }
            } else {
                showHelp(screen);
            }
        }
        clearInput();
        ready = true;
    }

    /**
     * Dropping keys that were held while paused is all resuming does.
     */
    public final void resumeGame() {
        clearInput();
    }

    /**
     * Reacts to a pause: on the pause menu it only stops music. On the map, when no dialog or
     * human move is running, it raises bit 21 of flagBits once, the same request soft right makes,
     * showing hint 8 on a computer turn. In battle it opens the pause menu unless the board is in
     * mode 19, 20 or 85.
     */
    public final void pauseGame() {
        if (screen == 19) {
            stopChannel();
            return;
        }
        if (screen == 44 && parentScreen != 43 && state != 3 && (state != 2 || !humanTurn)) {
            if ((flagBits & 0x200000) == 0) {
                if (!humanTurn) {
                    setHints(-1, -1, 8, true);
                }
                // 2097152 is 1 << 21; the test above keeps the bit from being added twice.
                flagBits += 2097152;
                stopChannel();
                return;
            }
        } else if (screen == 11 && gameBoard.mode != 19 && gameBoard.mode != 85
                && gameBoard.mode != 20) {
            openPauseMenu();
            stopChannel();
        }
    }

    /**
     * Starts the consequence of action on toCell. Actions below 22 are events; 27 attacks the unit
     * on toCell, 104 and 106 to 109 fight a neutral defender of a special cell, and 111 attacks a
     * capital. A fight with no human side, and action 2, is settled here; otherwise it goes
     * through pick screen 42 or loading screen 64, and finishStage runs once the outcome is known.
     */
    private void enterStage(int action) {
        messageType = -1;
        pendingAction = action;
        rematch = false;
        // Actions 0..21 are event bits in flagBits. The bit is set here and cleared again in
        // finishStage.
        if (action < 22 && action > -1) {
            int bit = 1 << action;
            if ((flagBits & bit) == 0) {
                flagBits += bit;
            }
        }
        autoPick = new boolean[2];
        // autoPick[n] true marks a side whose pick is made without input. Side 0 is the current
        // player, automatic when it is not human.
        autoPick[0] = !humanTurn;
        options = null;
        // Actions from 22 on are fights. Side 0 is the moving unit movingUnit, and side 1 is the
        // defender set below.
        if (action >= 22) {
            options = new GameUnit[2];
            options[0] = movingUnit;
        }
        // battle stays -1 for events, so they never go to the battle screen.
        int battle = -1;
        switch (action) {
            case 1:
                playerWon = true;
                break;
            case 2:
                ownedPercent = 0;
                for (int cell = 0; cell < 41; cell++) {
                    if (owners[cell] == activePlayer) {
                        ownedPercent++;
                    }
                }
                // ownedPercent is the share of the 41 cells the current player owns. Example: 12
                // cells give 29.
                ownedPercent = ownedPercent * 100 / 41;
                break;
            case 27:
                battle = 0;
                options[1] = units[toCell];
                break;
            case 104:
                battle = 0;
                // Action 104 always faces a type 13 neutral defender at level 1.
                options[1] = new GameUnit(13, 1, (byte) -1);
                break;
            case 106:
            case 107:
            case 108:
            case 109: {
                battle = 0;
                // Actions 106 to 109 look up the flagCodes entry equal to action - 100, and entry
                // n gives defender type n + 6. With no match options[1] stays null and the fight
                // is dropped below.
                int flag = action - 100;
                for (byte n = 0; n < 8; n++) {
                    if (flagCodes[n] == flag) {
                        options[1] = new GameUnit(n + 6, 1, (byte) -1);
                        break;
                    }
                }
                break;
            }
            case 111:
                battle = 0;
                // A capital's defender is a unit of the owning player's faction type, owned by
                // that player.
                options[1] = new GameUnit(factions[owners[toCell]], 1, owners[toCell]);
                break;
            default:
                break;
        }
        autoPick[1] = autoPick[0];
        if (options != null) {
            if (options[1] != null) {
                // The defender plays itself when it is neutral (owner -1) or belongs to a computer
                // player (level 0).
                autoPick[1] = options[1].owner == -1 || levels[options[1].owner] == 0;
            } else {
                // No defender means no fight.
                options = null;
            }
        }
        // Resolved without the player when no human side takes part
        boolean autoResolve = (autoPick[0] & autoPick[1]) || action == 2;
        if (!autoResolve) {
            // Battle images are needed only when a human takes part; packStats runs before the
            // fight.
            imageCache = new Image[33];
            packStats();
        }
        if (options != null) {
            overrides = new ChoiceResult[2];
            forced = new byte[2];
            for (int n = 0; n < 2; n++) {
                forced[n] = -1;
            }
            while (true) {
                // resolveOptions fills forced with each side's skill; stats are built only once
                // both are known.
                resolveOptions();
                if (forced[0] != -1 && forced[1] != -1) {
                    for (int n = 0; n < 2; n++) {
                        overrides[n] = createStats(forced[n], forced[n + 1 & 1], n == 0,
                                autoResolve ? false : autoPick[n]);
                    }
                }
                // Automatic fight, repeated until a side is used up: each stat of side 0 minus
                // side 1 is scaled by a random factor of 50 to 199 and a weight (30 for stat 0, 5
                // for 1 to 5, 2 for 12, 1 for 13, 10 for 9 to 11 and 14, 15 otherwise), stats 3
                // and 13 counting against their owner.
                simulate: {
                    if (autoResolve) {
                        ChoiceResult first = overrides[0];
                        ChoiceResult second = overrides[1];
                        int[] scores = new int[19];
                        int total = 0;
                        int middle = 0;
                        for (int stat = 0; stat <= 16; stat++) {
                            int sign = stat != 3 && stat != 13 ? 1 : -1;
                            int weight = stat == 0 ? 30
                                    : stat <= 5 ? 5
                                            : stat == 12 ? 2 : stat == 13 ? 1 : stat >= 9 && stat <= 14 ? 10 : 15;
                            scores[stat] = sign * first.getStat(stat) * (randomInt(150) + 50) * weight
                                    - sign * second.getStat(stat) * (randomInt(150) + 50) * weight;
                            if (stat != 4 && stat != 5) {
                                total += scores[stat];
                            }
                            if (stat >= 6 && stat <= 14) {
                                middle += scores[stat];
                            }
                        }
                        // Side 0 wins only when the total, which leaves out stats 4 and 5, is
                        // positive; a tie goes to side 1.
                        int firstWins = total > 0 ? 1 : 0;
                        ChoiceResult winner = firstWins != 0 ? first : second;
                        // For n 0 to 3, winner stat n + 19 becomes stat n moved by 10 to 69
                        // percent of stat n + 19, in the sign of the related scores plus the
                        // middle sum, then kept between 2 and its old value. Example: stat 0 of
                        // 30, stat 19 of 50, a negative sign and a draw of 20 give 20.
                        for (int n = 0; n <= 3; n++) {
                            int direction;
                            if ((direction = scores[n + 0] + scores[n + 15] + middle) != 0) {
                                direction /= Math.abs(direction);
                            }
                            int value;
                            if ((value = winner.getStat(n + 0)
                                    + direction * (randomInt(60) + 10) * winner.getStat(n + 19) / 100) < 2) {
                                value = 2;
                            }
                            if (value > winner.getStat(n + 19)) {
                                value = winner.getStat(n + 19);
                            }
                            winner.setStat(n + 19, value);
                        }
                        int loser = firstWins != 0 ? 1 : 0;
                        // removeSkill drops the loser's used skill and returns true once the loser
                        // is used up, which ends the fight; otherwise that side's pick is cleared
                        // and the loop resolves its next skill.
                        if (options[loser].removeSkill(forced[loser], options[loser + 1 & 1])) {
                            break simulate;
                        }
                        overrides[loser] = null;
                        forced[loser] = -1;
                        continue;
                    }
                }
                if (autoResolve) {
                    if (action != 27) {
                        state = 0;
                    }
                    // After an automatic fight playerWon is whether side 0 still has units; an
                    // attack (27) keeps its state for the walk-in.
                    playerWon = options[0].size > 0;
                    break;
                }
                // A pick screen is needed when a side has no skill yet, or when a computer side
                // has more than one skill, so its choice can be shown.
                pickIndex = -1;
                for (int n = 0; n < 2; n++) {
                    if (forced[n] == -1 || autoPick[n] && options[n].skills.length != 1) {
                        pickIndex = n;
                        break;
                    }
                }
                if (pickIndex != -1) {
                    showTransition = true;
                    changeState(42);
                    return;
                }
                for (int n = 0; n < 2; n++) {
                    // Battle portraits: slot 27 gets side 0 when autoPick[0] is false, else side 1.
                    // Slot 28 gets the other side.
                    imageCache[n == 0 ^ autoPick[0] ? 27 : 28] = loadImage("A" + forced[n]);
                }
                break;
            }
        } else if (autoResolve) {
            state = 0;
            playerWon = true;
        }
        // A human fight goes through loading screen 64. finishStage then runs later from screen 51.
        if (!autoResolve && battle != -1) {
            showTransition = true;
            changeState(64);
            return;
        }
        finishStage(false);
    }

    /**
     * Applies the outcome in playerWon to the map: clears the event bit, pays rewards, moves or
     * restores units, saves with packStats and lets processFlags go on. reload is true after a
     * battle, when the map is first rebuilt on screen 62 from the saved slots.
     */
    private void finishStage(boolean reload) {
        int savedBlink = 0;
        overrides = null;
        forced = null;
        autoPick = null;
        // reload comes after a battle. changeState(62) reloads the map from the save and zeroes
        // scoreBlink, so a running blink is restored afterwards, and options[0] takes back its
        // place as movingUnit.
        if (reload) {
            imageCache = null;
            if (scoreBlink == 24) {
                savedBlink = scoreBlink;
            }
            changeState(62);
            if (savedBlink == 24) {
                scoreBlink = savedBlink;
            }
            if (options != null) {
                movingUnit = options[0];
            }
        }
        // Clears the event bit that enterStage set.
        if (pendingAction < 22 && pendingAction > -1) {
            int bit = 1 << pendingAction;
            if ((flagBits & bit) != 0) {
                flagBits -= bit;
            }
        }
        // By default the winner of a fight takes cell toCell. The cases below clear this where it
        // does not apply.
        boolean placeUnit = pendingAction >= 22;
        // progress is a working copy of slots[12], written back after all changes.
        int progress = slots[12];
        if (playerWon) {
            boolean consume = false;
            switch (pendingAction) {
                case 1:
                    // Event 1 pays a fixed 1500 to the current player.
                    addFunds(activePlayer, 1500, 1, 1);
                    break;
                case 2: {
                    // The reward is 60..234 scaled by ownedPercent. Example: 120 at 29 percent
                    // adds 3480.
                    int reward = 60 + 6 * randomInt(30);
                    state = 0;
                    addFunds(activePlayer, reward, ownedPercent, 1);
                    break;
                }
                case 27:
                    // A neutral defender is taken over below; one owned by a player is only
                    // removed.
                    if (options[1].owner == -1) {
                        consume = true;
                    }
                    // The cell is emptied, and state 2 with moveStep -2 replays the arrival, so
                    // the attacker walks in. movingUnit is kept for that below.
                    units[toCell] = null;
                    moveStep = -2;
                    state = 2;
                    placeUnit = false;
                    movingUnit.pendingAnim = null;
                    break;
                case 104:
                case 106:
                case 107:
                case 108:
                case 109:
                    // Beating the neutral defender of a special cell also tries to take it over.
                    consume = true;
                    break;
                case 111: {
                    byte loserOwner = owners[toCell];
                    boolean full = true;
                    // capitals packs up to three capital cells, one per byte, and a zero byte is
                    // free. Taking another capital while three are held ends the game.
                    for (int n = 0; n < 3; n++) {
                        int shift = n << 3;
                        if ((capitals[activePlayer] >> shift & 0xff) == 0) {
                            full = false;
                            capitals[activePlayer] += toCell << shift;
                            break;
                        }
                    }
                    boolean finished = false;
                    if (full) {
                        // A human winner keeps playerWon true, so screen 50 shows the ending for
                        // its faction.
                        if (humanTurn) {
                            changeState(50);
                            return;
                        }
                        finished = true;
                    } else {
                        int kept = 0;
                        int remaining = 0;
                        int capital;
                        // Repacks the loser's capitals without toCell, shifting later ones down a
                        // byte and stopping at the first zero byte. Example: 0x0A05 (cells 5 and
                        // 10) losing cell 5 becomes 0x0A.
                        for (int n = 0; n < 3 && (capital = capitals[loserOwner] >> (n << 3) & 0xff) != 0; n++) {
                            if (capital != toCell) {
                                remaining += capital << (kept << 3);
                                kept++;
                            }
                        }
                        capitals[loserOwner] = remaining;
                        if (capitals[loserOwner] == 0) {
                            // A human player left with no capital ends the game as a loss.
                            if (levels[loserOwner] == 1) {
                                finished = true;
                            } else {
                                // A computer player with no capital is out (level 3): its cells
                                // holding units pass to the winner with those units marked as
                                // having acted, and its empty cells become neutral.
                                for (int cell = 0; cell < 41; cell++) {
                                    if (owners[cell] == loserOwner) {
                                        if (units[cell] != null) {
                                            units[cell].owner = activePlayer;
                                            units[cell].moveDir = 50;
                                            owners[cell] = activePlayer;
                                        } else {
                                            owners[cell] = -1;
                                        }
                                    }
                                }
                                levels[loserOwner] = 3;
                            }
                        }
                    }
                    if (finished) {
                        playerWon = false;
                        changeState(50);
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
            // canTake is called first as a test, and only a 0 result lets the second call apply it
            // to options[1].
            if (consume && movingUnit.canTake(options[1], true) == 0) {
                movingUnit.canTake(options[1], false);
                if (options[1].type == 10) {
                    // A type 10 defender sets byte 1 of slots[16] to 3; runAiTurn lowers that byte
                    // each turn for each of the active player's units holding skill 10 and removes
                    // the skill at 0.
                    slots[16] = (slots[16] & ~0xff00) + 768;
                }
                if (pendingAction != 27) {
                    // Beating a special defender of type t clears bit t - 6 of progress. Example:
                    // the type 13 defender of action 104 clears bit 7 (128).
                    progress -= 1 << options[1].type - 6;
                }
            }
            if (pendingAction != 27 && pendingAction != 2) {
                state = 0;
            }
        }
        if (!playerWon) {
            switch (pendingAction) {
                case 27:
                    // A lost attack puts options[1] back on toCell, then falls through so the
                    // attacker is not placed.
                    units[toCell] = options[1];
                case 104:
                case 106:
                case 107:
                case 108:
                case 109:
                case 111:
                    placeUnit = false;
                    break;
                default:
                    break;
            }
            state = 0;
        }
        linkedTiles = null;
        // A won fight other than an attack puts movingUnit on toCell for the current player.
        if (placeUnit) {
            owners[toCell] = activePlayer;
            units[toCell] = movingUnit;
        }
        // movingUnit survives only after a won attack, for the walk-in animation.
        if (pendingAction != 27 || !playerWon) {
            movingUnit = null;
        }
        options = null;
        // After a reload screen 44 redraws the map on entry, so only a finish in place redraws
        // here.
        if (!reload) {
            lastSplitX = 1000000;
            redrawMap();
        }
        parentScreen = 44;
        slots[12] = progress;
        packStats();
        playerWon = false;
        // Further pending events run at once, but only on the map with no move or dialog open.
        if (state == 0 && flagBits != 0 && screen == 44) {
            processFlags();
        }
        // The unit now on toCell drops any pending animation.
        if (units[toCell] != null) {
            units[toCell].pendingAnim = null;
        }
    }

    /**
     * Starts state 2: movingUnit walks from from to to, animated by tick. moveDir becomes from -
     * to, or 50 for a move onto its own cell, so it is non-zero and the unit counts as having
     * acted this turn; reaching its AI target clears that target.
     */
    private void moveUnit(byte from, byte to, boolean buy) {
        messageType = -1;
        movingUnit.moveDir = (byte) (from == to ? 50 : from - to);
        if (movingUnit.target == to) {
            movingUnit.target = -1;
        }
        fromCell = from;
        toCell = to;
        state = 2;
        animX = xs[fromCell] << 8;
        animY = ys[fromCell] << 8;
        // The walk takes 16 ticks on a computer turn and 32 on a human one, the 8.8 distance being
        // shifted right by 4 or 5. Example: 64 pixels is 16384, a human step of 512.
        int shift = !humanTurn ? 4 : 5;
        stepX = (xs[toCell] << 8) - animX >> shift;
        stepY = (ys[toCell] << 8) - animY >> shift;
        moveStep = -2;
        hintsVisible = !humanTurn;
        // The view scrolls so the destination lies at least 32 pixels inside each screen edge.
        if (xs[toCell] + offsetX < 32) {
            offsetX = 32 - xs[toCell];
        } else if (xs[toCell] + offsetX > width - 32) {
            offsetX = width - 32 - xs[toCell];
        }
        if (ys[toCell] + offsetY < 32) {
            offsetY = 32 - ys[toCell];
        } else if (ys[toCell] + offsetY > height - 32) {
            offsetY = height - 32 - ys[toCell];
        }
        // Marks the next redrawMap as full, since the view may have jumped.
        lastSplitX = 1000000;
        // Buying charges the low 24 bits of unitPrices for the type times the stack size. A move
        // empties the source cell.
        if (buy) {
            addFunds(activePlayer, unitPrices[movingUnit.type - 14] & 0xffffff, -movingUnit.size, 1);
        } else {
            units[from] = null;
        }
        linkedTiles = null;
    }

    /**
     * Ends the current turn and starts the next player's, human or computer: it skips players out
     * of the game (level 3), opens a new round after player 3, moves neutral units, charges upkeep
     * and counters, centres the view on the player's first capital and sets the turn-start bits in
     * flagBits.
     */
    private void runAiTurn() {
        state = 0;
        boolean newRound = round == 0;
        int progress = slots[12];
        movingUnit = null;
        scoreBlink = 0;
        do {
            if (activePlayer == 3) {
                activePlayer = 0;
                newRound = true;
            } else {
                activePlayer++;
            }
        } while (levels[activePlayer] == 3);
        humanTurn = levels[activePlayer] != 0;
        if (newRound) {
            round++;
            // With ownFlag set, play ends on screen 67 once round 3 begins.
            if (ownFlag && round >= 3) {
                changeState(67);
                return;
            }
            if ((progress & 0x10) != 0 || (progress & 0x40) != 0) {
                // Relocate the neutral units of type 10 and 12 to random free cells
                GameUnit[] neutral = new GameUnit[2];
                // present records whether a unit of that type exists at all; a missing one is
                // created anew, while one owned by a player stays where it is.
                boolean[] present = new boolean[2];
                for (int cell = 0; cell < 41; cell++) {
                    if (units[cell] != null && (units[cell].type == 10 || units[cell].type == 12)) {
                        int slot = units[cell].type == 10 ? 0 : 1;
                        present[slot] = true;
                        if (units[cell].owner == -1) {
                            neutral[slot] = units[cell];
                            units[cell] = null;
                        }
                    }
                }
                for (int n = 0; n < 2; n++) {
                    if (!present[n]) {
                        neutral[n] = new GameUnit(n == 0 ? 10 : 12, 1, (byte) -1);
                    }
                }
                byte[] free = new byte[41];
                int freeCount = 0;
                for (byte cell = 0; cell < 41; cell++) {
                    // Free cells are plain (type -1) or type 10 cells with no unit.
                    if ((types[cell] == -1 || types[cell] == 10) && units[cell] == null) {
                        free[freeCount++] = cell;
                    }
                }
                for (int n = 0; n < 2; n++) {
                    if (neutral[n] != null && freeCount > 0) {
                        // The second unit goes on a different cell than the first: a picked cell
                        // leaves the free list.
                        int at = randomInt(freeCount);
                        byte last = free[at];
                        free[at] = free[--freeCount];
                        units[last] = neutral[n];
                        owners[last] = -1;
                    }
                }
            }
        }
        // flagBits is rebuilt from zero for the new turn.
        flagBits = 0;
        // The low byte of capitals is the first capital, centred on screen; it is clamped only on
        // the map, and entering screen 44 clamps anyway.
        int capital = capitals[activePlayer] & 0xff;
        offsetX = -(xs[capital] - (width >> 1));
        offsetY = -(ys[capital] - (height >> 1));
        if (screen == 44) {
            clampScroll();
        }
        focusX = width >> 1;
        focusY = height >> 1;
        for (int cell = 0; cell < 41; cell++) {
            if (units[cell] != null && units[cell].owner == activePlayer) {
                // Each of the player's units may act again.
                units[cell].moveDir = 0;
                for (int n = 0; n < units[cell].skills.length; n++) {
                    byte skill;
                    // Skills 21 and 23 cost level times the top byte of unitPrices each turn. If funds
                    // run out, they are set to 0, those skill levels are removed, and the unit is
                    // deleted when it empties.
                    if ((skill = units[cell].skills[n]) != 9 && skill != 10) {
                        if (skill == 21 || skill == 23) {
                            byte level = units[cell].skillLevels[n];
                            funds[activePlayer] -= level * (unitPrices[skill - 14] >> 24);
                            if (funds[activePlayer] < 0) {
                                funds[activePlayer] = 0;
                                for (int k = 0; k < level; k++) {
                                    units[cell].removeSkill(skill, null);
                                }
                                if (units[cell].size <= 0) {
                                    units[cell] = null;
                                    break;
                                }
                            }
                        }
                    } else {
                        // Skills 9 and 10 share the counter int slots[16], byte 0 for 9 and byte 1
                        // for 10. It drops by one per unit holding the skill per turn; at 0 the
                        // skill is removed and n steps back because the skill list shifted, unless
                        // the unit emptied.
                        int counters = slots[16];
                        int shift = skill == 10 ? 8 : 0;
                        int updated = counters - (1 << shift);
                        slots[16] = updated;
                        if ((updated >> shift & 0xff) <= 0) {
                            if (units[cell].removeSkill(skill, null)) {
                                units[cell] = null;
                                break;
                            }
                            n--;
                        }
                    }
                }
            }
        }
        // Bit 0 marks turn start, bit 1 is set when the round equals this faction's amounts entry,
        // and bit 2 is set every third round. processFlags handles them.
        flagBits++;
        if (round == amounts[factions[activePlayer]]) {
            flagBits += 2;
        }
        if (round % 3 == 0) {
            flagBits += 4;
        }
        if (screen == 44) {
            processFlags();
        }
        slots[12] = progress;
        // A computer turn starts its first action without delay and hides the left hint.
        if (screen == 44 && !humanTurn) {
            aiDelay = 0;
            setHints(!humanTurn ? -1 : 84, 14, -1, false);
        }
        packStats();
        if (screen == 44) {
            lastSplitX = 1000000;
            redrawMap();
        }
        screenTicks = 0;
    }

    /**
     * Keeps the offsets within 16 pixels beyond each map edge and recomputes viewMaxX and
     * viewMaxY. Example: mapWidth 400 and width 240 allow offsetX from -176 to 16, giving viewMaxX
     * from 48 to 240.
     */
    private void clampScroll() {
        if (offsetY < -(mapHeight - height + 16)) {
            offsetY = -(mapHeight - height + 16);
        }
        if (offsetY > 16) {
            offsetY = 16;
        }
        if (offsetX < -(mapWidth - width + 16)) {
            offsetX = -(mapWidth - width + 16);
        }
        if (offsetX > 16) {
            offsetX = 16;
        }
        // An odd offsetY is moved to the next even value.
        if ((offsetY & 1) == 1) {
            offsetY++;
        }
        viewMaxX = offsetX + (mapWidth + 64 - width);
        viewMaxY = offsetY + (mapHeight + 64 - height);
    }

    /**
     * Opens a horizontal strip menu: 42 picks a skill of options[pickIndex], 43 buys unit types 14
     * to 24, and 32 chooses among factions 0 to 5. It loads icons A plus id, lays out an odd
     * number of equal cells centred on screen and shows the selected item's description.
     */
    private void openStripMenu(int menu) {
        messageType = -1;
        if (menu == 42) {
            pickUnit = options[pickIndex];
            itemCount = pickUnit.skills.length;
            for (int n = 0; n < itemCount; n++) {
                itemIds[n] = pickUnit.skills[n];
            }
        } else {
            int end;
            int start;
            if (menu != 43 && menu != 42) {
                start = 0;
                end = 6;
            } else {
                end = 25;
                start = menu == 43 ? 14 : 0;
            }
            itemCount = end - start;
            for (int n = start; n < end; n++) {
                itemIds[n - start] = n;
            }
        }
        if (menu == 42) {
            // The pick screen shows the picking side's faction image as its header.
            footerImage = loadImage("A" + factions[pickUnit.owner]);
        }
        if (iconImage == null) {
            iconImage = loadImage("BSSM");
        }
        // Reopening the buy menu from the map (parentScreen 43) reuses the label images already
        // loaded.
        if (parentScreen != 43) {
            labelImages = new Image[25];
        }
        itemSize = 0;
        for (int n = 0; n < itemCount; n++) {
            int id = itemIds[n];
            Image image = null;
            if (id < 100) {
                // When the buy menu reopens from the map the cached icons are reused.
                if (menu != 43 || parentScreen != 43) {
                    labelImages[id] = loadImage("A" + id);
                }
                image = labelImages[id];
            }
            int frameWidth = image.getWidth() / 6;
            int frameHeight = image.getHeight();
            if (frameWidth > itemSize) {
                itemSize = frameWidth;
            }
            if (frameHeight > itemSize) {
                itemSize = frameHeight;
            }
        }
        int cellSize = itemSize;
        int rowHeight = itemSize;
        listX = 6 + measureText("<", 0);
        int available = width - (listX << 1);
        // Example: width 240, a 32-pixel cell and a '<' 8 pixels wide give listX 14 and 212
        // pixels: 6 cells fit, cut to 5, with gaps of (212 - 160) / 4 = 13, so the strip spans 212
        // and listX recentres to 14.
        visibleItems = available / cellSize;
        if (visibleItems > itemCount) {
            visibleItems = itemCount;
        }
        if ((visibleItems & 1) == 0) {
            visibleItems--;
        }
        if (visibleItems > 1) {
            itemGap = (available - visibleItems * cellSize) / (visibleItems - 1);
            // A gap wider than half a cell is halved.
            if (itemGap > cellSize >> 1) {
                itemGap >>= 1;
            }
        } else {
            itemGap = 0;
        }
        listX = width - visibleItems * cellSize - (visibleItems - 1) * itemGap >> 1;
        // The buy menu row sits under the coin frame, a seventh of secondaryImage's height; other
        // menus sit under their header image.
        listY = menu == 43 ? secondaryImage.getHeight() / 7 + 4 + 2
                : footerImage != null ? footerImage.getHeight() : 2;
        textAreaY = listY + rowHeight;
        textAreaHeight = height - textAreaY - bottomBarHeight;
        if (menu != 43 || parentScreen != 43) {
            // Reopening the buy menu keeps the previous selection.
            selIndex = 0;
        }
        screenTicks = 0;
        // For a computer side the strip starts at its forced choice.
        if (menu == 42 && autoPick[pickIndex]) {
            for (int n = 0; n < itemCount; n++) {
                if (itemIds[n] == forced[pickIndex]) {
                    selIndex = n;
                    break;
                }
            }
        }
        // The buy menu header starts at stepY = height, below the screen, and slides up in
        // updateCursor.
        if (menu == 43) {
            stepY = height;
            slideOffset = 1001000;
        } else {
            slideOffset = 0;
        }
        scrollingUp = false;
        setHints(3, menu == 42 ? -1 : 5, -1, false);
        screen = menu;
        textPanel.show(describeItem(itemIds[selIndex]), margin, textAreaY + fontHeight + 2,
                width - (margin << 1), textAreaHeight - fontHeight - 2, 12, 0, 4, 0);
    }

    /**
     * Advances the strip animation one tick and reads the left, right and confirm keys. A slide
     * moves 4 pixels per tick until one item pitch is covered, then shifts selIndex; confirm
     * starts the count that screens 32 and 42 wait for; on screen 43 the header is moved.
     */
    private void updateCursor() {
        int previous = selIndex;
        if (itemCount != 1) {
            // stepLimit is the pitch in 4-pixel steps. Example: cell 32 and gap 13 give 11 steps,
            // so a slide ends at 44 pixels.
            int stepLimit = itemSize + itemGap >> 2;
            if (slideOffset >= 1000000) {
                if (slideOffset < 1001000) {
                    slideOffset += 16;
                } else if (screen == 43) {
                    // Any key other than soft right doubles the header speed.
                    if (!keySoftRight && keyAny) {
                        slideOffset = 1001001;
                    }
                    int targetY = screen == 43 ? 0
                            : listY - (height >> 6) - (footerImage != null ? footerImage.getHeight() : 0) >> 1;
                    // Speed is height / 16 per tick, height / 8 once sped up; while scrollingUp it
                    // is negative, so stepY grows until tick leaves for the map. Example: height
                    // 320 moves 20 pixels a tick.
                    int speed = (scrollingUp ? -1 : 1) * height >> (slideOffset == 1001000 ? 5 : 4)
                            - (screen == 43 ? 1 : 0);
                    if (stepY > targetY || scrollingUp) {
                        stepY -= speed;
                        if (stepY <= targetY) {
                            stepY = targetY;
                            slideOffset = 0;
                        }
                    }
                }
            } else if (slideOffset != 0) {
                int direction = slideOffset > 0 ? 1 : -1;
                slideOffset += direction * 4;
                // Covering the full pitch ends the slide and moves the selection; a left key gives
                // a positive slide and selects the previous item.
                if (direction * (slideOffset >> 2) == stepLimit) {
                    slideOffset = 0;
                    selIndex -= direction;
                }
            }
            boolean moveEnabled = true;
            // A computer side's pick takes no input; at tick 4 the confirm count starts on its
            // own.
            if (screen == 42 && autoPick[pickIndex]) {
                moveEnabled = false;
                if (screenTicks == 4) {
                    slideOffset = 1000000;
                }
            }
            if (slideOffset == 0 && moveEnabled) {
                // Screens 43 and 44 read confirm themselves in tick.
                if (keyFire | keySelect | keySoftLeft && screen != 44 && screen != 43) {
                    slideOffset = 1000000;
                    setHints(-1, -1, 8, true);
                } else if (keyLeft | keyRight) {
                    slideOffset = keyLeft ? 4 : -4;
                    clearInput();
                }
                // selIndex wraps around both ends, and the description follows the new item.
                if (selIndex != previous) {
                    if (selIndex < 0) {
                        selIndex = itemCount + selIndex;
                    } else if (selIndex >= itemCount) {
                        selIndex %= itemCount;
                    }
                    textPanel.setText(describeItem(itemIds[selIndex]));
                }
            }
        }
        textPanel.update();
    }

    /**
     * Draws the strip clipped to its own box: visibleItems cells centred on selIndex, wrapping
     * around the list and shifted by the current slide, then the blinking arrows, the selected
     * item's name and description, and on screen 43 the buy dialog.
     */
    private void drawMenuStrip(Graphics g) {
        int stripWidth = visibleItems * (itemSize + itemGap) - itemGap + 4 + 1;
        g.setClip(listX - 3, listY - 3, stripWidth, itemSize + 6);
        int scroll = slideOffset < 1000000 ? slideOffset : 0;
        int drawX = listX + scroll;
        int first = selIndex - (visibleItems >> 1);
        // A slide to the right reveals an item on the left, so drawing starts one pitch earlier; a
        // slide to the left draws one extra item at the end.
        if (scroll > 0) {
            first--;
            drawX -= itemSize + itemGap;
        }
        int last = selIndex + visibleItems - (visibleItems >> 1) + (slideOffset < 0 ? 1 : 0);
        for (int n = first; n < last; n++) {
            // While the amount dialog (23) is open only the selected item is drawn.
            if (messageType != 23 || n == selIndex) {
                int index = n;
                if (n < 0) {
                    index = itemCount + index;
                } else if (index >= itemCount) {
                    index %= itemCount;
                }
                // The selected cell gets the highlight colour only while the strip is at rest.
                g.setColor(n == selIndex && scroll == 0 ? 16758272 : 5636360);
                g.fillRect(drawX, listY, itemSize, itemSize);
                Image icon = labelImages[itemIds[index]];
                // Icons of ids 0 to 5 are bottom-aligned in the cell; the others are centred
                // vertically.
                g.drawImage(icon, drawX + (itemSize - icon.getWidth() >> 1),
                        listY + (itemSize - icon.getHeight() >> (itemIds[index] < 6 ? 0 : 1)), 20);
                if (screen != 42 && (screen != 44 || hoverUnit == -1)) {
                    // A small corner mark flags a unit type the player cannot afford.
                    if (screen == 43 && affordableCount(index) == 0) {
                        g.setColor(16711680);
                        g.fillRect(drawX + itemSize - 3, listY + itemSize - 3, 3, 3);
                    }
                } else {
                    // The pick screen shows each skill's level; the number is drawn only when it
                    // fits inside the strip, and the clip is restored after drawText.
                    String amount = String.valueOf(pickUnit.skillLevels[index]
                            - (screen == 44 && messageType == 23 && index == selIndex ? adjustAmount : 0));
                    int amountWidth = measureText(amount, 0);
                    int amountX;
                    if ((amountX = drawX + itemSize - amountWidth) >= listX - 3
                            && amountX + amountWidth < listX - 3 + stripWidth) {
                        drawText(g, amount, amountX, listY + itemSize - fontHeight, 0, 8, 0, 0);
                        g.setClip(listX - 3, listY - 3, stripWidth, itemSize + 6);
                    }
                }
            }
            drawX += itemGap + itemSize;
        }
        boolean showArrows = true;
        if (screen == 42 && autoPick[pickIndex]) {
            showArrows = false;
        }
        // The arrows show 4 ticks out of 8, only with no dialog open and more than one item.
        if ((screenTicks & 7) > 3 && messageType == -1 && itemCount != 1 && showArrows) {
            int arrowY = listY + (itemSize - fontHeight >> 1);
            drawText(g, ">", listX + stripWidth - 2, arrowY, 0, 12, 0, 0);
            int arrowWidth = measureText("<", 0);
            drawText(g, "<", listX - arrowWidth - 3, arrowY, 0, 12, 0, 0);
        }
        if (messageType != -1 && screen == 43) {
            drawMessage(g);
            if (messageType == 23) {
                // The amount box is centred between the end of the dialog text and the bottom of
                // the text area.
                int textBottom = messagePanel.measure(true) + messagePanel.measure(false) + messagePanel.contentHeight;
                int boxY = textBottom + (textAreaY + textAreaHeight - textBottom - fontHeight - 4 >> 1);
                int boxWidth = measureText("10", 0) + 4;
                int boxX = width - boxWidth >> 1;
                g.setClip(0, 0, width, height);
                g.setColor(16758272);
                g.fillRect(boxX, boxY - 1, boxWidth, fontHeight + 3);
                g.setColor(5636360);
                g.fillRect(boxX + 1, boxY, boxWidth - 2, fontHeight + 1);
                if ((screenTicks & 7) > 3) {
                    // Each arrow hides at its limit: 1 on the left, the affordable count or skill
                    // level on the right.
                    if (adjustAmount != 1) {
                        drawText(g, "<", boxX - measureText("<", 0) - 1, boxY, 0, 8, 0, 0);
                    }
                    if (adjustAmount != (screen == 43 ? affordableCount(selIndex) : pickUnit.skillLevels[selIndex])) {
                        drawText(g, ">", boxX + boxWidth + 1, boxY, 0, 8, 0, 0);
                    }
                }
                String amountText = String.valueOf(adjustAmount);
                int amountWidth = measureText(amountText, 0);
                drawText(g, amountText, width - amountWidth >> 1, boxY, 0, 8, 0, 0);
            }
            return;
        }
        // The name is the part of text 28 + id before '*'.
        String fullText = getString((itemIds[selIndex] < 100 ? 28 : -47) + itemIds[selIndex]);
        String name = fullText.substring(0, fullText.indexOf('*'));
        drawText(g, name, 0, textAreaY + 1, 0, 8, 1, width - measureText(name, 0));
        textPanel.draw(g);
        if (screen != 44) {
            drawSeparators(g, textAreaY, textAreaY + textAreaHeight);
        }
    }

    /**
     * Runs one frame of the current screen: reads the key flags, updates that screen and calls
     * changeState when it ends; most branches return right after a switch.
     */
    public final void tick() {
        screenTicks++;
        // Screen 64 spreads battle image loading over ticks 2, 5 and 7 so the loading bar
        // advances. A rematch already has the images.
        if (screen == 64) {
            frameCounter++;
            if (!rematch) {
                if (frameCounter == 2) {
                    imageCache[2] = loadImage("EX");
                    imageCache[3] = loadImage("BS");
                } else if (frameCounter == 5) {
                    imageCache[1] = loadImage("GCUR");
                } else if (frameCounter == 7) {
                    imageCache[4] = loadImage("PUP");
                    imageCache[29] = loadImage("BSSM");
                }
            }
            // At tick 9 a first load shows hint 69 and then waits for any key other than up or
            // down; a rematch goes on to the battle without waiting.
            if (frameCounter == 9) {
                if (!rematch) {
                    setHints(-1, -1, 69, false);
                    return;
                }
            } else if (frameCounter >= 10 && (keyAny && !(keyDown | keyUp)) | rematch) {
                rematch = false;
                showTransition = true;
                changeState(11);
                return;
            }
        } else if (screen == 51) {
            setHints(-1, -1, 8, true);
            if (screenTicks > 4) {
                // The battle reports the winner from its own side order. xor with autoPick[0] turns
                // that into whether the current player won.
                playerWon = (gameBoard.winnerSide == 1 || gameBoard.winnerSide == 3) ^ autoPick[0];
                if (options != null) {
                    int winner = playerWon ? 0 : 1;
                    int loser = winner + 1 & 1;
                    rematch = true;
                    // The loser drops the skill it fought with. If it still has units, it is saved
                    // back to toCell (or slot 41 for the mover) and a new duel starts with its next
                    // skill.
                    if (!options[loser].removeSkill(forced[loser], options[winner])) {
                        packUnit(options[loser], playerWon ? toCell : 41);
                        saveProgress();
                        playerWon = false;
                        overrides[loser] = null;
                        forced[loser] = -1;
                        resolveOptions();
                        // If the next skill was resolved automatically, the fight restarts through
                        // screen 64 with rematch set, so loaded assets are kept. Otherwise the
                        // pick screen asks for it.
                        if (forced[loser] != -1) {
                            for (int n = 0; n < 2; n++) {
                                overrides[n] = createStats(forced[n], forced[n + 1 & 1], n == 0,
                                        options[n].owner == -1 || levels[options[n].owner] == 0);
                            }
                            // The loser's new portrait uses the same slot rule as enterStage, slot
                            // 27 or 28 by autoPick[0].
                            int slot = loser == 0 ^ autoPick[0] ? 0 : 1;
                            imageCache[slot + 27] = loadImage("A" + forced[loser]);
                            changeState(64);
                            return;
                        }
                        pickIndex = loser;
                        changeState(42);
                        return;
                    }
                }
                // With the fight over, the map is rebuilt from the save and the result applied.
                finishStage(true);
                return;
            }
        } else if (screen == 11) {
            // Soft right pauses the battle except in board modes 19, 20 and 85, the modes
            // pauseGame also skips.
            if (keySoftRight && gameBoard.mode != 19 && gameBoard.mode != 85
                    && gameBoard.mode != 20) {
                clearInput();
                openPauseMenu();
                return;
            }
            if (gameBoard.update(keyLeft, keyRight, keyUp, keyDown, keyFire | keySelect, keySoftLeft)) {
                clearInput();
            }
            // A positive board state means the battle has ended; screen 51 reads the winner.
            if (gameBoard.state > 0) {
                screenTicks = 0;
                screen = 51;
                return;
            }
        } else if (screen == 19) {
            scrollSelection();
            // Soft right acts as choosing item 0, which resumes the screen the pause came from.
            if (keySoftRight) {
                clearInput();
                focusIndex = 0;
                keyFire = true;
            }
            if (keySoftLeft || keyFire || keySelect) {
                clearInput();
                switch (itemIds[focusIndex]) {
                    case 6:
                        if (!soundOn) {
                            soundOn = true;
                            // Turning sound on resumes the map tune (channel 4) or the battle tune
                            // (channel 6).
                            playChannel(parentScreen == 44 ? 4 : 6);
                        } else {
                            stopChannel();
                            soundOn = false;
                        }
                        setItem(focusIndex, getString(9) + ": " + getString(soundOn ? 10 : 11));
                        return;
                    case 8:
                        // From battle, leaving asks first on screen 30 with text 83 from its
                        // second character up to its first backslash, the whole text when variant
                        // is 33 and ownFlag is clear; from the map it raises event bit 3 for
                        // processFlags.
                        if (parentScreen == 11) {
                            itemIndex = 12;
                            String s = getString(83);
                            showText(s.substring(1, variant == 33 && !ownFlag ? s.length() : s.indexOf('\\')),
                                    getString(1), getString(2), 8, 19, false);
                            return;
                        }
                        screen = 44;
                        flagBits += 8;
                        processFlags();
                        break;
                    case 11:
                        setHints(messageType != -1 ? 3 : -1, 14, -1, false);
                        playChannel(6);
                        screen = 11;
                        return;
                    case 14:
                        showHelp(14);
                        return;
                    case 44:
                        redrawMap();
                        setHints(!humanTurn ? -1 : 84, 14, -1, false);
                        playChannel(4);
                        screen = 44;
                        return;
                    case 51:
                        // Item 51 asks first with text 102; confirming ends the battle through
                        // screen 30.
                        showText(getString(102), getString(1), getString(2), 51, 19, false);
                        return;
                    default:
                        break;
                }
                return;
            }
        } else if (screen == 1) {
            // The loader runs one stage every third tick and advances frameCounter; the loading
            // bar counts 12 stages.
            if (screenTicks > 2) {
                screenTicks = 0;
                if (frameCounter == 0) {
                    try {
                        String demoKey = host.getAppProperty("HO-Demo");
                        // ownFlag is cleared only when the HO-Demo property equals a fixed string;
                        // a missing property sets it and an exception leaves it unchanged. With it
                        // set the load item is hidden and play ends at round 3.
                        ownFlag = demoKey == null || demoKey.compareTo("UNLOCK_CODE_PLACEHOLDER") != 0;
                    } catch (Throwable e) {
                    }
                    // A slots[0] of 0 is raised to 1.
                    if (slots[0] == 0) {
                        slots[0] = 1;
                    }
                    itemIndex = 12;
                }
                if (frameCounter == 1) {
                    loadFontMetrics();
                }
                if (frameCounter == 2) {
                    loadStringTable(true);
                }
                if (frameCounter == 3) {
                    itemIds = new int[25];
                    setHints(-1, -1, -1, false);
                    // These metrics use fontHeight, so this stage must follow loadFontMetrics at stage
                    // 1.
                    textTop = fontHeight + 8;
                    bottomBarHeight = fontHeight + 4;
                    margin = 5;
                }
                if (frameCounter == 4) {
                    // FPG tables: 25 records of power, stats, modifier word and category; 11 unit
                    // prices; 16 type chart entries; and per faction a colour and a ranges byte.
                    // Each price packs the cost in its low 24 bits and the upkeep per level in its
                    // top byte.
                    DataReader reader = openData("FPG");
                    power = new int[25];
                    stats = new int[25];
                    modifiers = new int[25];
                    categories = new byte[25];
                    for (int i = 0; i < 25; i++) {
                        power[i] = reader.readInt();
                        stats[i] = reader.readInt();
                        modifiers[i] = reader.readWord();
                        categories[i] = reader.readByte();
                    }
                    unitPrices = new int[11];
                    for (int i = 0; i < 11; i++) {
                        unitPrices[i] = reader.readWord();
                    }
                    typeChart = new short[16];
                    for (int i = 0; i < 16; i++) {
                        typeChart[i] = reader.readShort();
                    }
                    factionColors = new int[6];
                    ranges = new byte[6];
                    for (int i = 0; i < 6; i++) {
                        factionColors[i] = reader.readInt();
                        ranges[i] = reader.readByte();
                    }
                    // Two faction colours are replaced with fixed values after reading.
                    factionColors[3] = 28688;
                    factionColors[2] = 328965;
                }
                if (frameCounter == 5) {
                    // Channel use elsewhere: 0 for menus, 4 for the map, 6 for battle, 1 to 3 for
                    // the endings.
                    channels = new MenuItem[7];
                    channels[0] = loadMenuItem("MMENU");
                    channels[1] = loadMenuItem("MGOOD");
                    channels[2] = loadMenuItem("MNEUT");
                    channels[3] = loadMenuItem("MEVIL");
                    channels[4] = loadMenuItem("MMAP");
                    channels[6] = loadMenuItem("MFIGHT");
                    channels[5] = loadMenuItem("MGAME");
                }
                // Stages 6 to 11 do nothing, so the bar fills before splash screen 4.
                if (frameCounter == 12) {
                    changeState(4);
                }
                frameCounter++;
                return;
            }
        } else if (screen == 3) {
            if (screenTicks > 50) {
                changeState(6);
                return;
            }
        } else if (screen == 4) {
            if (screenTicks > 50) {
                changeState(3);
                return;
            }
        } else if (screen == 6) {
            // Soft left turns sound on, soft right turns it off; either goes on to title screen 5.
            if (keySoftRight | keySoftLeft) {
                soundOn = !(keySoftRight | keyFire);
                showTransition = true;
                changeState(5);
                return;
            }
        } else if (screen == 5) {
            if (keyAny) {
                showTransition = true;
                changeState(8);
                return;
            }
        } else if (screen == 7) {
            if (screenTicks > 4) {
                changeState(resumeState);
                return;
            }
        } else if (screen == 62) {
            // Screen 62 loads the map sheet at stage 0, units at 2, buildings at 3, the coin strip
            // at 4, flags and cursor at 5, and enters the map at 6.
            if (frameCounter == 0) {
                mapSprites = new SpriteSheet(this);
                mapSprites.load("MAP", null);
                mapWidth = mapSprites.frameWidths[0];
                mapHeight = mapSprites.frameHeights[0];
            }
            if (frameCounter == 2) {
                unitSprites = new SpriteSheet(this);
                unitSprites.load("UT", loadImage("UT"));
            }
            if (frameCounter == 3) {
                buildingSprites = new SpriteSheet(this);
                buildingSprites.load("BU", loadImage("BU"));
            }
            if (frameCounter == 4) {
                secondaryImage = loadImage("BS");
            }
            if (frameCounter == 5) {
                playerIcons = loadImage("FL");
                cursorImage = loadImage("MCUR");
            }
            if (frameCounter == 6) {
                changeState(44);
            }
            frameCounter++;
            return;
        } else if (screen == 44) {
            // state 10 delays the buy menu by 4 ticks so the wait hint is drawn first. state
            // returns to the value saved in savedState.
            if (state == 10 && screenTicks > 4) {
                state = savedState;
                openStripMenu(itemIndex);
                return;
            }
            boolean redraw = false;
            int oldOffsetX = offsetX;
            int oldOffsetY = offsetY;
            // States 0 and 1 take human input or run a computer action; pending events are handled
            // first.
            if (state <= 1) {
                if (flagBits != 0) {
                    processFlags();
                }
                int oldFocusX = focusX;
                int oldFocusY = focusY;
                if (humanTurn) {
                    // The cursor moves 2 pixels per tick, diagonals included.
                    if (keyLeft | keyUpLeft | keyDownLeft) {
                        focusX -= 2;
                    }
                    if (keyRight | keyUpRight | keyDownRight) {
                        focusX += 2;
                    }
                    if (keyUp | keyUpLeft | keyUpRight) {
                        focusY -= 2;
                    }
                    if (keyDown | keyDownLeft | keyDownRight) {
                        focusY += 2;
                    }
                    // Within 16 pixels of the left edge the map scrolls 12 pixels instead and the
                    // cursor holds still, unless offsetX has reached 0, where it may go on to the
                    // edge. The other edges mirror this, with 32 pixels on the right and bottom.
                    if (focusX < oldFocusX && focusX < 16) {
                        offsetX += 12;
                        if (offsetX < 0) {
                            focusX = oldFocusX;
                        }
                        if (focusX < 0) {
                            focusX = 0;
                        }
                    }
                    if (focusX > oldFocusX && focusX > width - 32) {
                        offsetX -= 12;
                        if (offsetX > -(mapWidth - width)) {
                            focusX = oldFocusX;
                        }
                        if (focusX >= width - 2) {
                            focusX = width - 2 - 1;
                        }
                    }
                    if (focusY < oldFocusY && focusY < 16) {
                        offsetY += 12;
                        if (offsetY < 0) {
                            focusY = oldFocusY;
                        }
                        if (focusY < 0) {
                            focusY = 0;
                        }
                    }
                    if (focusY > oldFocusY && focusY > height - 32) {
                        offsetY -= 12;
                        if (offsetY > -(mapHeight - height)) {
                            focusY = oldFocusY;
                        }
                        if (focusY >= height - 2) {
                            focusY = height - 2 - 1;
                        }
                    }
                    // Hover is found again only after movement, and every tick during the first 25
                    // ticks of the screen.
                    if (focusX != oldFocusX || focusY != oldFocusY || offsetX != oldOffsetX || offsetY != oldOffsetY
                            || screenTicks <= 25) {
                        // Find the region and the unit under the cursor
                        int mapX = focusX - offsetX;
                        int mapY = focusY - offsetY;
                        hoverCell = -1;
                        hoverUnit = -1;
                        boolean needCell = true;
                        boolean needUnit = true;
                        for (byte cell = 0; cell < 41 && (needCell | needUnit); cell++) {
                            // The bounding box is tested first, then the exact region shape.
                            if (needCell && mapX <= maxX[cell] && mapY <= maxY[cell] && mapX >= minX[cell]
                                    && mapY >= minY[cell] && mapSprites.containsPoint(cell, mapX, mapY)) {
                                hoverCell = cell;
                                needCell = false;
                            }
                            if (needUnit && units[cell] != null) {
                                // A unit's hit box is its sprite, centred on the cell point
                                // horizontally and standing on it.
                                int halfWidth = unitSprites.frameWidths[units[cell].type - 6] >> 1;
                                if (mapX >= xs[cell] - halfWidth && mapX < xs[cell] + halfWidth) {
                                    if (mapY >= ys[cell] - unitSprites.frameHeights[units[cell].type - 6]
                                            && mapY < ys[cell]) {
                                        hoverUnit = cell;
                                        needUnit = false;
                                    }
                                }
                            }
                        }
                    }
                    if (state != 3) {
                        if (keySelect | keyFire) {
                            clearInput();
                            if (state == 0) {
                                // An own unit that has not acted starts a move, and its reachable
                                // cells go to linkedTiles.
                                if (hoverUnit != -1 && units[hoverUnit].owner == activePlayer) {
                                    if (units[hoverUnit].moveDir == 0) {
                                        linkedTiles = findLinkedTiles(hoverUnit, false, units[hoverUnit]);
                                        state = 1;
                                    }
                                } else if (hoverCell != -1 && owners[hoverCell] == activePlayer
                                        && types[hoverCell] == 11 && owners[hoverCell] == activePlayer) {
                                    clearInput();
                                    fromCell = hoverCell;
                                    savedState = state;
                                    itemIndex = 43;
                                    state = 10;
                                    screenTicks = 0;
                                    setHints(-1, -1, 8, true);
                                    return;
                                }
                            } else if (state == 1) {
                                // On the map a press first drops back to state 0, so pressing
                                // outside the reachable cells cancels the selection; while buying,
                                // state 1 stays.
                                if (parentScreen == 44) {
                                    state = 0;
                                }
                                if (hoverCell != -1) {
                                    // Only a cell listed in linkedTiles is a valid destination.
                                    for (int n = 0; n < linkedTiles.length; n++) {
                                        if (hoverCell == linkedTiles[n]) {
                                            toCell = linkedTiles[n];
                                            if (parentScreen == 44) {
                                                movingUnit = units[fromCell];
                                            }
                                            // Moving onto the player's own unit asks first:
                                            // message 25 when canTake's test passes, else 26 with
                                            // one of two texts by the result. showMessage sets
                                            // state 3, so the move below waits for the answer.
                                            if (units[toCell] != null && units[toCell].owner == activePlayer) {
                                                int result;
                                                String message;
                                                if ((result = units[toCell].canTake(movingUnit, true)) == 0) {
                                                    messageType = 25;
                                                    message = getString(76);
                                                } else {
                                                    messageType = 26;
                                                    String choices = getString(85);
                                                    int star = choices.indexOf('*');
                                                    if (result == 1) {
                                                        message = choices.substring(0, star);
                                                    } else {
                                                        message = choices.substring(star + 1);
                                                    }
                                                }
                                                showMessage(messageType, null, message, messageType == 25);
                                            }
                                            if (state != 3) {
                                                // From the buy menu (parentScreen 43) the move is a
                                                // purchase.
                                                moveUnit(fromCell, toCell, parentScreen == 43);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (keySoftLeft) {
                            // Soft left offers message 22; confirming it ends the turn through
                            // runAiTurn.
                            clearInput();
                            String s = getString(71);
                            showMessage(22, null, s.substring(0, s.indexOf('\\')), true);
                        }
                    }
                } else if (--aiDelay < 0) {
                    aiDelay = 2;
                    int[] strengthSum = new int[4];
                    int[] unitTotals = new int[4];
                    for (byte cell = 0; cell < 41; cell++) {
                        if (units[cell] != null && units[cell].owner != -1) {
                            unitTotals[units[cell].owner] += units[cell].size;
                            strengthSum[units[cell].owner] += units[cell].strength();
                        }
                    }
                    // rank 1 means no player has a larger strength sum.
                    int rank = 1;
                    for (byte p = 0; p < 4; p++) {
                        if (strengthSum[p] > strengthSum[activePlayer]) {
                            rank++;
                        }
                    }
                    // Pick the most threatened capital as the base
                    int base = capitals[activePlayer] & 0xff;
                    // The capital count comes from how many bytes of capitals are in use.
                    int capitalCount = capitals[activePlayer] < 256 ? 1 : capitals[activePlayer] < 65536 ? 2 : 3;
                    int bestThreat = -1;
                    for (int n = 0; n < capitalCount; n++) {
                        int capital = capitals[activePlayer] >> (n << 3) & 0xff;
                        int threat = 0;
                        for (int cell = 0; cell < 41; cell++) {
                            if (units[cell] != null && units[cell].owner != activePlayer && units[cell].owner != -1) {
                                int distance;
                                if ((distance = cellDistance(capital, cell)) == 0) {
                                    distance = 1;
                                }
                                // Threat to a capital: each enemy unit within 5 cells adds its
                                // strength times 256 over its distance, farther ones a flat 1280
                                // over distance. Example: strength 10 at distance 2 adds 1280; any
                                // unit at distance 8 adds 160.
                                threat += (distance <= 5 ? units[cell].strength() << 8 : 1280) / distance;
                            }
                        }
                        if (threat > bestThreat || threat == bestThreat && randomInt(100) < 50) {
                            base = capital;
                            bestThreat = threat;
                        }
                    }
                    int threatLevel = bestThreat >> 8;
                    // defence sums the player's own units on cells linked to the chosen base.
                    byte[] around = findLinkedTiles(base, true, null);
                    int defence = 0;
                    for (int n = 0; n < around.length; n++) {
                        if (units[around[n]] != null && units[around[n]].owner == activePlayer) {
                            defence += units[around[n]].strength();
                        }
                    }
                    // chosenType 25 marks that buying was skipped; that happens when no events are
                    // pending and randomInt(100) exceeds 60.
                    int chosenType = 25;
                    if (flagBits == 0 && randomInt(100) > 60) {
                        state = 1;
                        aiDelay = 0;
                    }
                    if (state == 0) {
                        // owned counts the player's levels of each buyable type 14 to 24.
                        int[] owned = new int[11];
                        for (int cell = 0; cell < 41; cell++) {
                            if (units[cell] != null && units[cell].owner == activePlayer) {
                                for (int n = 0; n < units[cell].skills.length; n++) {
                                    int index;
                                    if ((index = units[cell].skills[n] - 14) >= 0) {
                                        owned[index] += units[cell].skillLevels[n];
                                    }
                                }
                            }
                        }
                        int bestValue = -1;
                        byte bestCount = -1;
                        int bestType = -1;
                        for (int type = 0; type < 11; type++) {
                            int affordable = affordableCount(type);
                            boolean placeable = false;
                            if (affordable > 0) {
                                // The largest affordable stack is shrunk by removeSkill until some
                                // cell next to the base can take it; a true result means the stack
                                // is gone.
                                movingUnit = new GameUnit(type + 14, affordable, activePlayer);
                                do {
                                    linkedTiles = findLinkedTiles(base, true, movingUnit);
                                    if (linkedTiles.length > 0) {
                                        placeable = true;
                                        break;
                                    }
                                } while (!movingUnit.removeSkill(type + 14, null));
                            }
                            if (placeable) {
                                byte size = movingUnit.size;
                                int value;
                                // A type scores strength / 12, halved when the player already
                                // holds more of it than of the current best; ties are broken at
                                // random.
                                if ((value = movingUnit.strength() / 12 >> (bestType != -1 && owned[type] > owned[bestType]
                                        ? 1 : 0)) > bestValue || value == bestValue && randomInt(100) < 60) {
                                    bestType = type;
                                    bestValue = value;
                                    bestCount = size;
                                }
                            }
                        }
                        chosenType = -1;
                        // The best type is bought when any listed need holds: an index of 4 or
                        // more, high threat, not being the strongest, weak defence, a round below
                        // 3, or too few units.
                        if (bestType != -1 && (bestType >= 4 || threatLevel >= weights[factions[activePlayer]] << 4
                                || rank != 1
                                || defence == 0 && threatLevel <= weights[factions[activePlayer]] << 1
                                || threatLevel > (weights[factions[activePlayer]] << 1) + defence
                                        && strengthSum[activePlayer] < 3000
                                || round < 3
                                || bestValue > 240 && unitTotals[activePlayer] < 50 || unitTotals[activePlayer] < 10
                                || rank == 4 && bestType > 4 && strengthSum[activePlayer] < 5000)) {
                            chosenType = bestType + 14;
                        }
                        if (chosenType != -1) {
                            // A stack of more than one is cut to a random size from 1 to
                            // bestCount.
                            int buyCount = bestCount;
                            if (bestCount > 1) {
                                buyCount -= randomInt(buyCount);
                            }
                            movingUnit = new GameUnit(chosenType, buyCount, activePlayer);
                            byte targetIndex = -1;
                            linkedTiles = findLinkedTiles(base, true, movingUnit);
                            byte n = 0;
                            // The first linked cell holding a unit not the player's decides an
                            // attack from the base: index 0 when that is the occupied base itself,
                            // else that cell when the base is empty or weaker.
                            while (n < linkedTiles.length) {
                                if (units[linkedTiles[n]] == null || units[linkedTiles[n]].owner == activePlayer) {
                                    n++;
                                    continue;
                                }
                                int unitPower = movingUnit.strength();
                                if (units[linkedTiles[n]].owner != -1 || unitPower > units[linkedTiles[n]].strength()) {
                                    if (linkedTiles[0] == base && units[linkedTiles[0]] != null) {
                                        targetIndex = 0;
                                    } else if (units[base] == null || units[base].strength() < unitPower) {
                                        targetIndex = n;
                                    }
                                }
                                break;
                            }
                            if (targetIndex == -1) {
                                // Without an attack, computeBestMoves ranks every candidate cell,
                                // 82 being the starting bound: category 2 wins when at least as
                                // close as category 0, then an empty category 0 cell, else
                                // category 1.
                                byte[] bestIndex = new byte[3];
                                int[] bestCost = new int[3];
                                for (byte k = 0; k <= 2; k++) {
                                    bestCost[k] = 82;
                                    bestIndex[k] = -1;
                                }
                                for (byte k = 0; k < linkedTiles.length; k++) {
                                    computeBestMoves(linkedTiles[k]);
                                    for (byte m = 0; m <= 2; m++) {
                                        if (nearestDistances[m] < bestCost[m]) {
                                            bestCost[m] = nearestDistances[m];
                                            bestIndex[m] = k;
                                        }
                                    }
                                }
                                if (bestIndex[2] != -1 && bestCost[2] <= bestCost[0]) {
                                    targetIndex = bestIndex[2];
                                } else if (bestIndex[0] != -1 && units[linkedTiles[bestIndex[0]]] == null) {
                                    targetIndex = bestIndex[0];
                                } else {
                                    targetIndex = bestIndex[1];
                                }
                            }
                            byte destination = linkedTiles[targetIndex];
                            // A reduced stack that would fight or settle on a type 4 to 9 cell is
                            // bought at full size instead.
                            if (buyCount < bestCount && (units[destination] != null
                                    && units[destination].owner != activePlayer
                                    || units[destination] == null && types[destination] >= 4
                                            && types[destination] <= 9)) {
                                movingUnit = new GameUnit(chosenType, bestCount, activePlayer);
                            }
                            moveUnit((byte) base, destination, true);
                        } else {
                            movingUnit = null;
                            aiDelay = -1;
                            state = 1;
                        }
                    }
                    // Move phase: the first own unit that has not acted and can reach a cell gets
                    // a target and takes one step. When none is left the turn ends, unless buying
                    // was skipped, in which case state 0 tries buying next.
                    if (state == 1) {
                        byte targetIndex = -1;
                        byte cell = 0;
                        while (true) {
                            if (cell < 41) {
                                if (units[cell] == null || units[cell].owner != activePlayer
                                        || units[cell].moveDir != 0) {
                                    cell++;
                                    continue;
                                }
                                targetIndex = -1;
                                linkedTiles = findLinkedTiles(cell, false, units[cell]);
                                if (linkedTiles.length <= 0) {
                                    cell++;
                                    continue;
                                }
                                computeBestMoves(cell);
                                if (units[cell].target == nearestCells[3]
                                        && threatLevel < (weights[factions[activePlayer]] >> 1) / 5) {
                                    units[cell].target = -1;
                                }
                                // unitPower is 120 times strength; any reachable non-own unit
                                // weaker than that can be attacked, the last one found winning.
                                int unitPower = units[cell].strength() * 120;
                                for (byte n = 0; n < linkedTiles.length; n++) {
                                    if (units[linkedTiles[n]] != null && units[linkedTiles[n]].owner != activePlayer
                                            && (units[cell].target != nearestCells[1] || units[cell].target == linkedTiles[n])
                                            && unitPower > units[linkedTiles[n]].strength()) {
                                        targetIndex = n;
                                    }
                                }
                                // With no attack, high threat and a unit stronger than the base's
                                // defence, it heads back to the base.
                                if (targetIndex == -1 && threatLevel > weights[factions[activePlayer]] && unitPower > defence
                                        && (units[base] == null || units[cell].canTake(units[base], true) == 0)) {
                                    units[cell].target = (byte) base;
                                }
                                if (units[cell].target == -1 || types[units[cell].target] != nearestCells[4]
                                        && types[units[cell].target] != nearestCells[1]) {
                                    if (unitPower <= weights[owners[nearestCells[1]]] * 50 && nearestDistances[1] > 5) {
                                        if (nearestCells[4] != -1 && nearestDistances[0] * 150 > nearestDistances[4] * 100) {
                                            int flag;
                                            for (flag = 0; flag < 8 && types[nearestCells[4]] != flagCodes[flag]; flag++) {
                                            }
                                            if (unitPower > weights[flag] * 80) {
                                                units[cell].target = nearestCells[4];
                                            }
                                        }
                                    } else {
                                        units[cell].target = nearestCells[1];
                                    }
                                    if (units[cell].target == -1) {
                                        if (nearestCells[0] != -1 && nearestDistances[0] <= 5 << (strengthSum[activePlayer]
                                                > strengthSum[units[nearestCells[0]].owner] ? 1 : 0)) {
                                            if (unitPower > units[nearestCells[0]].strength() * 100) {
                                                units[cell].target = nearestCells[0];
                                            } else {
                                                int distance;
                                                int previousDistance = distance = cellDistance(nearestCells[0], nearestCells[3]);
                                                if (units[nearestCells[0]].moveDir != 50) {
                                                    previousDistance = cellDistance(nearestCells[0] + units[nearestCells[0]].moveDir, nearestCells[3]);
                                                }
                                                if (distance < 5 && distance <= previousDistance) {
                                                    units[cell].target = nearestCells[3];
                                                }
                                            }
                                        }
                                        if (units[cell].target == -1) {
                                            if (nearestCells[5] != -1 && unitTotals[activePlayer] > 10) {
                                                units[cell].target = nearestCells[5];
                                            } else {
                                                units[cell].target = nearestCells[2];
                                            }
                                        }
                                    }
                                }
                                // A unit whose target is its own cell stays put and is marked as
                                // having acted.
                                if (units[cell].target == cell) {
                                    units[cell].moveDir = 50;
                                    units[cell].target = -1;
                                    cell++;
                                    continue;
                                }
                                if (units[cell].target == -1) {
                                    cell++;
                                    continue;
                                }
                                // With no direct attack, step to the reachable cell nearest the
                                // target. nearestDistances[0] serves as the running minimum, starting at
                                // 54.
                                if (targetIndex == -1) {
                                    nearestDistances[0] = 54;
                                    for (byte n = 0; n < linkedTiles.length; n++) {
                                        int distance;
                                        if ((distance = cellDistance(units[cell].target, linkedTiles[n])) < nearestDistances[0]) {
                                            nearestDistances[0] = distance;
                                            targetIndex = n;
                                        }
                                    }
                                }
                                movingUnit = units[cell];
                                moveUnit(cell, linkedTiles[targetIndex], false);
                            }
                            if (targetIndex == -1) {
                                if (chosenType == 25) {
                                    state = 0;
                                    break;
                                }
                                runAiTurn();
                                return;
                            }
                            break;
                        }
                    }
                }
            } else if (state == 2) {
                // Walk phase: step until within tolerance of toCell, then snap onto it.
                if (moveStep <= -2) {
                    if (moveStep == -2) {
                        // Tolerance is half the step size plus 1, in 8.8 fixed point.
                        int toleranceX = (stepX > 0 ? 1 : -1) * (stepX >> 1) + 1;
                        int toleranceY = (stepY > 0 ? 1 : -1) * (stepY >> 1) + 1;
                        if (animX <= (xs[toCell] << 8) + toleranceX && animX >= (xs[toCell] << 8) - toleranceX
                                && animY <= (ys[toCell] << 8) + toleranceY && animY >= (ys[toCell] << 8) - toleranceY) {
                            animX = xs[toCell] << 8;
                            animY = ys[toCell] << 8;
                            moveStep = 20;
                            if (parentScreen == 43) {
                                selIndex = movingUnit.type - 14;
                            }
                            // Plain cells, own capitals and type 10 cells take the unit at once;
                            // anything else waits for the outcome below.
                            if (units[toCell] == null && (types[toCell] == -1
                                    || types[toCell] == 11 && owners[toCell] == activePlayer || types[toCell] == 10)) {
                                units[toCell] = movingUnit;
                                movingUnit = null;
                                owners[toCell] = units[toCell].owner;
                                lastSplitX = 1000000;
                                redraw = true;
                            }
                            // Arriving on an own unit pauses before merging: 12 ticks when the
                            // unit stayed on its cell, one tick otherwise.
                            if (units[toCell] != null && movingUnit != null && units[toCell].owner == activePlayer) {
                                moveStep = fromCell == toCell ? -3 : -15;
                            }
                        } else {
                            if (animX > (xs[toCell] << 8) + toleranceX || animX < (xs[toCell] << 8) - toleranceX) {
                                animX += stepX;
                            }
                            if (animY > (ys[toCell] << 8) + toleranceY || animY < (ys[toCell] << 8) - toleranceY) {
                                animY += stepY;
                            }
                        }
                    } else {
                        moveStep--;
                        if (moveStep <= -15) {
                            units[toCell].canTake(movingUnit, false);
                            movingUnit = null;
                            moveStep = 20;
                        }
                    }
                } else {
                    // 20 ticks after arrival the outcome is handled.
                    moveStep--;
                    if (moveStep <= -1) {
                        savedState = 0;
                        int progress = slots[12];
                        hintsVisible = true;
                        if (movingUnit != null) {
                            parentScreen = 44;
                        }
                        if (movingUnit == null) {
                            // Reaching a type 10 cell pays 100, except for a unit marked with
                            // moveDir 50.
                            if (types[toCell] == 10 && units[toCell].moveDir != 50) {
                                addFunds(activePlayer, 100, 1, 1);
                            }
                            if (parentScreen == 43) {
                                // While buying, the buy menu reopens with its header sliding in at
                                // double speed.
                                openStripMenu(43);
                                slideOffset = 1001001;
                            }
                        } else {
                            // Another player's or a neutral unit means fight 27, another player's
                            // capital fight 111, and any other typed cell a dialog of type 100 +
                            // cell type.
                            if (units[toCell] != null) {
                                enterStage(27);
                                return;
                            }
                            if (types[toCell] == 11) {
                                enterStage(111);
                                return;
                            }
                            if (types[toCell] != -1) {
                                String fullTitle = getString(53 + types[toCell]);
                                String title = fullTitle.substring(0, fullTitle.indexOf('*'));
                                String text = getString(86 + types[toCell]);
                                boolean available = false;
                                int action = 100 + types[toCell];
                                int defenderType = -1;
                                int flag = 0;
                                // The cell type's flagCodes index decides: its bit clear in
                                // progress means the cell is free to take; when set, a bought unit
                                // (type 14 and up) learns the defender type flag + 6.
                                while (flag < 8) {
                                    if (flagCodes[flag] != types[toCell]) {
                                        flag++;
                                        continue;
                                    }
                                    if (!(available = (progress & 1 << flag) == 0)) {
                                        if (movingUnit.type >= 14) {
                                            defenderType = flag + 6;
                                        }
                                        if (humanTurn) {
                                            if ((slots[6] & 4) == 0) {
                                            }
                                        }
                                    }
                                    break;
                                }
                                int star;
                                // The text holds two parts split by '*', after it for a free cell
                                // and before it otherwise; the free text of type 8 splits again at
                                // '/', chosen by bit 8 of progress.
                                if ((star = text.indexOf('*')) != -1) {
                                    if (available) {
                                        text = text.substring(star + 1);
                                        if (types[toCell] == 8) {
                                            int slash = text.indexOf('/');
                                            if ((progress & 0x100) == 0) {
                                                text = text.substring(slash + 1);
                                            } else {
                                                text = text.substring(0, slash);
                                            }
                                        }
                                    } else {
                                        text = text.substring(0, star);
                                        if (defenderType != -1) {
                                            String itemText = getString(defenderType + 28);
                                            String itemName = itemText.substring(0, itemText.indexOf('*'));
                                            text = text + "\\N" + replaceFirst(getString(96), "<V>", itemName);
                                        }
                                    }
                                }
                                showMessage(action, title, text, false);
                            }
                        }
                        if (state == 2) {
                            state = 0;
                        }
                    }
                }
            }
            if (state == 3) {
                boolean close = messageType == -1;
                boolean confirm;
                boolean cancel;
                // Computer turns answer dialogs themselves, except types 3, 27 and 111, which wait
                // for keys like human ones; 25 is accepted only if the merge test passes, all
                // others always.
                if (!humanTurn && messageType != 3 && messageType != 27 && messageType != 111) {
                    switch (messageType) {
                        case 25:
                            confirm = units[toCell].canTake(movingUnit, true) == 0;
                            break;
                        default:
                            confirm = true;
                            break;
                    }
                    cancel = !confirm;
                } else {
                    confirm = keySoftLeft | keyFire | keySelect;
                    cancel = keySoftRight;
                    messagePanel.update();
                    if (confirm) {
                        screenTicks = 0;
                    }
                }
                if (confirm) {
                    clearInput();
                    screenTicks = -1;
                    // Confirming an event dialog clears its bit in flagBits.
                    if (messageType < 22 && messageType != -1) {
                        flagBits -= 1 << messageType;
                    }
                    switch (messageType) {
                        case 0:
                            close = true;
                            break;
                        case 3:
                            // Message 3 saves with packStats and returns to the main menu.
                            packStats();
                            showTransition = true;
                            itemIndex = 12;
                            changeState(8);
                            return;
                        case 22:
                            parentScreen = 44;
                            runAiTurn();
                            break;
                        case 25:
                            setHints(!humanTurn ? -1 : 84, 14, -1, false);
                            moveUnit(fromCell, toCell, parentScreen == 43);
                            break;
                        case 26:
                            // Declining a merge cancels the move on the map; while buying it
                            // returns to choosing a cell.
                            if (parentScreen == 44) {
                                savedState = 0;
                                linkedTiles = null;
                            } else {
                                savedState = 1;
                            }
                            close = true;
                            break;
                        default:
                            if (messageType != -1) {
                                // A free special cell is taken without a fight; message 108 with
                                // bit 8 of progress set also pays 5000 once, clearing the bit and
                                // saving.
                                if (messageType > 100 && messageType < 110) {
                                    int progress = slots[12];
                                    boolean available = false;
                                    for (int flag = 0; flag < 8; flag++) {
                                        if (flagCodes[flag] == types[toCell]) {
                                            available = (progress & 1 << flag) == 0;
                                            break;
                                        }
                                    }
                                    if (available) {
                                        units[toCell] = movingUnit;
                                        movingUnit = null;
                                        owners[toCell] = units[toCell].owner;
                                        redraw = true;
                                        lastSplitX = 1000000;
                                        close = true;
                                        if (messageType == 108 && (progress & 0x100) != 0) {
                                            slots[12] = progress - 256;
                                            saveProgress();
                                            addFunds(activePlayer, 5000, 1, 1);
                                        }
                                    }
                                }
                                if (close) {
                                    break;
                                }
                                // A guarded cell starts its fight; the handler returns when that
                                // left the map or on a computer turn.
                                enterStage(messageType);
                                if (screen != 44 || !humanTurn) {
                                    return;
                                }
                            }
                            close = true;
                            break;
                    }
                    if (!close) {
                        savedState = 0;
                    }
                } else if (cancel) {
                    clearInput();
                    switch (messageType) {
                        case 3:
                            flagBits -= 1 << messageType;
                            close = true;
                            break;
                        case 22:
                            close = true;
                            break;
                        case 25:
                            // Cancelling a merge keeps the unit selected for another destination.
                            savedState = 1;
                            close = true;
                            break;
                        default:
                            break;
                    }
                }
                if (close) {
                    state = savedState;
                    savedState = 0;
                    // Closing message 3 returns to the pause menu with its last item focused.
                    if (messageType == 3) {
                        openPauseMenu();
                        focusIndex = items.length - 1;
                    } else {
                        setHints(!humanTurn ? -1 : 84, parentScreen == 43 ? 5 : 14, -1, false);
                    }
                    // Further events show right away; otherwise the dialog is cleared.
                    if (state == 0 && flagBits != 0) {
                        processFlags();
                    } else {
                        messageType = -1;
                        iconImage = null;
                    }
                }
            }
            // A scroll is clamped, and the buffer redrawn only if the view still moved.
            if (oldOffsetX != offsetX || oldOffsetY != offsetY) {
                clampScroll();
                if (oldOffsetX != offsetX || oldOffsetY != offsetY) {
                    redraw = true;
                }
            }
            if (redraw) {
                redrawMap();
            }
            if ((state != 3 || messageType != 3) && screen == 44 && scoreBlink > 0) {
                scoreBlink--;
            }
            if (keySoftRight) {
                // Soft right while placing a bought unit returns to the buy menu on that unit
                // type; elsewhere it raises the bit 21 pause request like pauseGame.
                if (state == 1 && parentScreen == 43) {
                    openStripMenu(43);
                    selIndex = movingUnit.type - 14;
                } else if (state != 3 && (state != 2 || !humanTurn) && (flagBits & 0x200000) == 0) {
                    if (!humanTurn) {
                        setHints(-1, -1, 8, true);
                    }
                    flagBits += 2097152;
                }
                clearInput();
                return;
            }
        } else if (screen == 46) {
            messagePanel.update();
            // Soft left skips the story to tick 600.
            if (keySoftLeft && screenTicks < 600) {
                clearInput();
                screenTicks = 600;
            }
            // Four story pages show at ticks 20, 160, 300 and 440, each cleared 120 ticks later
            // (140 for the last). (screenTicks - 20) / 140 gives page 0..3.
            if (screenTicks == 20 || screenTicks == 160 || screenTicks == 300 || screenTicks == 440) {
                String[] pages = wrapText(getString(98), 8000000, 0);
                messagePanel.setText(pages[(screenTicks - 20) / 140]);
            } else if (screenTicks == 140 || screenTicks == 280 || screenTicks == 420 || screenTicks == 580) {
                messagePanel.setText("");
            } else if (screenTicks == 600) {
                keySoftRight = true;
                screenTicks++;
            }
            if (screenTicks > 600) {
                if (keySoftRight) {
                    showTransition = true;
                    changeState(32);
                    return;
                }
                if (keySoftLeft | keyFire | keySelect) {
                    showTransition = true;
                    changeState(62);
                    return;
                }
            }
        } else if (screen == 50) {
            messagePanel.update();
            // frameCounter runs once the text is finished or skipped; past 25 the main menu
            // follows.
            if (messagePanel.finished) {
                frameCounter++;
            } else if (keyFire | keySelect | keySoftLeft) {
                clearInput();
                messagePanel.finished = true;
                frameCounter++;
            }
            if (frameCounter > 25) {
                showTransition = true;
                changeState(8);
                return;
            }
        } else if (screen == 32) {
            updateCursor();
            // After the 20-tick confirm count the chosen faction starts a new game: clearing bit 0
            // of slots[6] makes screen 62 set one up.
            if (slideOffset >= 1000320 && slideOffset < 1001000) {
                showTransition = true;
                int saveFlags = slots[6];
                if ((saveFlags & 1) != 0) {
                    saveFlags--;
                }
                slots[6] = saveFlags;
                variant = 33;
                changeState(62);
            }
            if (keySoftRight) {
                showTransition = true;
                changeState(8);
                return;
            }
        } else if (screen == 43) {
            if (messageType == -1) {
                updateCursor();
                if (scrollingUp) {
                    if (stepY > height) {
                        setHints(84, 14, -1, false);
                        state = 0;
                        screen = 44;
                        parentScreen = 44;
                        labelImages = null;
                        iconImage = null;
                        return;
                    }
                } else {
                    // Confirm opens dialog 23 at amount 1 when a unit is affordable, else message
                    // 24.
                    if (keyFire | keySoftLeft | keySelect && slideOffset == 0) {
                        clearInput();
                        boolean affordable;
                        if (affordable = affordableCount(selIndex) > 0) {
                            adjustAmount = 1;
                        }
                        showMessage(affordable ? 23 : 24, null, getString(affordable ? 72 : 75), false);
                        return;
                    }
                    if (keySoftRight) {
                        clearInput();
                        scrollingUp = true;
                        slideOffset = 1001001;
                        return;
                    }
                }
            } else {
                messagePanel.update();
                int result = -1;
                if (messageType == 23) {
                    if (keyLeft | keyRight) {
                        int delta = keyRight ? 1 : -1;
                        clearInput();
                        // The amount stays within 1..affordableCount(selIndex).
                        if (adjustAmount + delta > 0 && adjustAmount + delta <= affordableCount(selIndex)) {
                            adjustAmount += delta;
                        }
                    }
                    if (keySoftRight) {
                        result = 0;
                    } else if (keySoftLeft | keyFire | keySelect) {
                        result = 1;
                        // The bought stack starts from capital fromCell. state 1 with parentScreen 43
                        // places it on the map.
                        movingUnit = new GameUnit(selIndex + 14, adjustAmount, activePlayer);
                        linkedTiles = findLinkedTiles(fromCell, true, units[fromCell]);
                        screenTicks = -1;
                        state = 1;
                        parentScreen = 43;
                        screen = 44;
                    }
                } else if (keyFire | keySelect | keySoftLeft) {
                    result = 0;
                }
                if (result != -1) {
                    clearInput();
                    messageType = -1;
                    setHints(result == 1 ? 84 : 3, 5, -1, false);
                    return;
                }
            }
        } else if (screen == 42) {
            updateCursor();
            // A human pick ends with the confirm count; a computer pick shown to the player waits
            // for a key.
            if (slideOffset >= 1000320 && !autoPick[pickIndex]
                    || (keyFire || keySoftLeft || keySelect) && autoPick[pickIndex]) {
                clearInput();
                boolean done = false;
                if (pickIndex == 0) {
                    forced[0] = (byte) itemIds[selIndex];
                    // Side 1 is skipped when its skill is already known and it is not automatic or
                    // has one skill; otherwise picking moves to it, reopening the strip on variant
                    // 33 or reusing it otherwise.
                    if (forced[1] != -1 && (!autoPick[1] || options[1].skills.length == 1)) {
                        done = true;
                    } else {
                        pickIndex++;
                        if (variant == 33) {
                            openStripMenu(42);
                        } else {
                            slideOffset = 0;
                            setHints(3, 5, -1, false);
                        }
                    }
                } else {
                    forced[1] = (byte) itemIds[selIndex];
                    done = true;
                }
                if (done) {
                    for (int n = 0; n < 2; n++) {
                        overrides[n] = createStats(forced[n], forced[n + 1 & 1], n == 0, autoPick[n]);
                        imageCache[n == 0 ^ autoPick[0] ? 27 : 28] = loadImage("A" + forced[n]);
                    }
                    changeState(64);
                    return;
                }
            }
        } else if (screen == 8) {
            scrollSelection();
            if (keySoftLeft || keyFire || keySelect) {
                clearInput();
                showTransition = true;
                switch (itemIds[focusIndex]) {
                    case 6:
                        if (!soundOn) {
                            soundOn = true;
                            playChannel(0);
                        } else {
                            stopChannel();
                            soundOn = false;
                        }
                        setItem(focusIndex, getString(9) + ": " + getString(soundOn ? 10 : 11));
                        return;
                    case 12:
                        variant = 33;
                        changeState(62);
                        return;
                    case 13:
                    case 14:
                        itemIndex = itemIds[focusIndex];
                        changeState(itemIds[focusIndex]);
                        return;
                    case 22:
                        variant = 22;
                        // Exit asks first with text 100, then goes to screen 67 with ownFlag set,
                        // else to closing screen 66.
                        showText(getString(100), getString(1), getString(2), ownFlag ? 67 : 66, screen, false);
                        break;
                    case 33:
                        variant = 33;
                        // With a saved game, a new game asks first with text 99.
                        if (!ownFlag && (slots[6] & 1) != 0) {
                            clearInput();
                            showText(getString(99), getString(1), getString(2), 46, 8, false);
                            return;
                        }
                        changeState(46);
                        return;
                    default:
                        break;
                }
                return;
            }
        } else if (screen == 13) {
            textPanel.update();
            if (keySoftRight) {
                showTransition = true;
                itemIndex = screen;
                changeState(8);
                return;
            }
        } else if (screen == 14) {
            scrollSelection();
            if (keySoftRight) {
                if (parentScreen == 8) {
                    showTransition = true;
                    itemIndex = screen;
                    changeState(8);
                    return;
                }
                clearInput();
                openPauseMenu();
                focusIndex = items.length - 2;
                return;
            }
            if (keySoftLeft || keyFire || keySelect) {
                itemIndex = 0;
                if (parentScreen == 8) {
                    showTransition = true;
                    // Help topic n opens page 70 + n; from the main menu through changeState, in
                    // game by a plain switch.
                    changeState(focusIndex + 70);
                    return;
                }
                clearInput();
                showHelp(focusIndex + 70);
                return;
            }
        } else if (screen >= 70 && screen <= 76) {
            textPanel.update();
            if (keySoftRight) {
                textPanel.lines = null;
                itemIndex = screen - 70;
                if (parentScreen == 8) {
                    showTransition = true;
                    changeState(14);
                    return;
                }
                clearInput();
                // Back from a page restores the battle icon when in battle.
                iconImage = parentScreen == 11 ? imageCache[29] : null;
                showHelp(14);
                return;
            }
        } else if (screen == 67) {
            textPanel.update();
            if (keySoftRight || variant != 8 && screenTicks > 250) {
                itemIndex = 65;
                showTransition = true;
                changeState(variant == 8 ? 8 : 66);
                return;
            }
        } else if (screen == 66) {
            textPanel.update();
            // Screen 66 closes the application after 50 ticks with ownFlag set, 125 without.
            if ((!ownFlag || screenTicks > 50) && screenTicks > (ownFlag ? 50 : 125)) {
                // The host does not call destroyApp after notifyDestroyed, so the loop ends here.
                stopLoop();
                host.notifyDestroyed();
                return;
            }
        } else if (screen == 30) {
            textPanel.update();
            if (keySoftRight && fallbackState != -1) {
                if (exitOnFallback) {
                    showTransition = true;
                    changeState(fallbackState);
                    return;
                }
                // Going back without a reload restores the hints recorded by setHints and the
                // previous screen.
                setHints(savedLeftHint, savedRightHint, savedCenterHint, savedShowBar);
                screen = fallbackState;
                clearInput();
                return;
            }
            if (keySoftLeft && nextState != -1) {
                if (nextState == 51) {
                    // Confirming 51 from the battle pause sets winnerSide to 2 or 0, neither
                    // counted as a side 1 win, so screen 51 sets playerWon to autoPick[0].
                    gameBoard.winnerSide = options != null ? 2 : 0;
                    screenTicks = 0;
                    screen = 51;
                    return;
                }
                showTransition = true;
                changeState(nextState);
            }
        }
    }

    /**
     * Paints the menu backdrop: a fill except under pause overlays (19, and help 14 from in game),
     * the splash and footer images away from the map, and a scrolling title in the band above
     * textTop.
     */
    private void drawBackground(Graphics g, String title) {
        if (screen != 19 && (screen != 14 || parentScreen == 8)) {
            g.setColor(1118220);
            g.fillRect(0, 0, width, height);
        }
        if (splashImage != null && parentScreen != 44) {
            g.drawImage(splashImage, width - splashImage.getWidth() >> 1, 0, 20);
            if (showFooter && footerImage != null && screen != 30) {
                g.drawImage(footerImage, width - footerImage.getWidth() >> 1,
                        height - footerImage.getHeight() - bottomBarHeight - fontHeight - 6, 20);
            }
        }
        // A title of the "" literal, tested by reference, draws nothing.
        if (title != "") {
            drawScrollingText(g, textTop - fontHeight >> 1, title, 12, 0);
        }
    }

    // Redraws only the parts of the wrapping map buffer that scrolled into view
    private void redrawMap() {
        // The buffer wraps as a tile of (width - 2) by (height - 2): baseX and baseY are the tile
        // origins below viewMaxX and viewMaxY, splitX and splitY where the wrap falls. Example:
        // tile width 238 and viewMaxX 300 give baseX 238 and splitX 176.
        int tileWidth = mapBuffer.getWidth() - 2;
        int tileHeight = mapBuffer.getHeight() - 2;
        int baseX = viewMaxX / tileWidth * tileWidth;
        int baseY = viewMaxY / tileHeight * tileHeight;
        int splitX = tileWidth - viewMaxX % tileWidth;
        int splitY = tileHeight - viewMaxY % tileHeight;
        // The previous split is kept only if it moved along one axis by at most 48 pixels;
        // otherwise everything is redrawn.
        if (lastSplitX != 1000000 && (lastSplitX != splitX && lastSplitY != splitY
                || Math.abs(lastSplitX - splitX) > 48 || Math.abs(lastSplitY - splitY) > 48)) {
            lastSplitX = 1000000;
        }
        // fullY also tests lastSplitX, since only lastSplitX carries the 1000000 sentinel.
        boolean fullX = lastSplitX == 1000000 || lastSplitX == splitX;
        boolean fullY = lastSplitX == 1000000 || lastSplitY == splitY;
        // Each of the four quadrants is redrawn whole on a full pass, or only in the strip between
        // the old and new split that came into view.
        if (lastSplitX == 1000000 || splitX > lastSplitX || splitY > lastSplitY) {
            drawMapTiles(mapGraphics, baseX, baseY, fullX ? 0 : lastSplitX, fullY ? 0 : lastSplitY, splitX, splitY);
        }
        if (lastSplitX == 1000000 || splitX < lastSplitX || splitY > lastSplitY) {
            drawMapTiles(mapGraphics, baseX + tileWidth, baseY, splitX, fullY ? 0 : lastSplitY,
                    fullX ? tileWidth : lastSplitX, splitY);
        }
        if (lastSplitX == 1000000 || splitX > lastSplitX || splitY < lastSplitY) {
            drawMapTiles(mapGraphics, baseX, baseY + tileHeight, fullX ? 0 : lastSplitX, splitY, splitX,
                    fullY ? tileHeight : lastSplitY);
        }
        if (lastSplitX == 1000000 || splitX < lastSplitX || splitY < lastSplitY) {
            drawMapTiles(mapGraphics, baseX + tileWidth, baseY + tileHeight, splitX, splitY,
                    fullX ? tileWidth : lastSplitX, fullY ? tileHeight : lastSplitY);
        }
        lastSplitX = splitX;
        lastSplitY = splitY;
    }

    /**
     * Repaints a rectangle of mapBuffer: clears it, then draws each region whose bounding box is
     * on screen, first with a value computed from the cell index alone, so a cell always looks the
     * same, then owned ones in their owner's faction colour.
     */
    private void drawMapTiles(Graphics g, int sourceX, int sourceY, int left, int top, int right, int bottom) {
        g.setClip(left, top, right - left, bottom - top);
        g.setColor(255);
        g.fillRect(left, top, right - left, bottom - top);
        mapSprites.applyClip(g, left, top, right, bottom);
        for (int cell = 0; cell < 41; cell++) {
            if (offsetX + minX[cell] <= width && offsetY + minY[cell] <= height && offsetX + maxX[cell] >= 0
                    && offsetY + maxY[cell] >= 0) {
                mapSprites.drawFrame(g, -viewMaxX + offsetX + sourceX, -viewMaxY + offsetY + sourceY, cell + 1,
                        37405456 + (cell * cell * 3 + cell / 3 & 0x3f)
                                - ((cell * cell * cell * cell * cell * 11 + cell * cell / 3 & 0x3f) << 8)
                                + ((cell * cell * cell * 5 - cell * 7 & 0x3f) << 16));
                // Owned regions get a second pass in their owner faction's colour from factionColors.
                if (owners[cell] != -1) {
                    mapSprites.drawFrame(g, -viewMaxX + offsetX + sourceX, -viewMaxY + offsetY + sourceY, cell + 1,
                            factionColors[factions[owners[cell]]]);
                }
            }
        }
    }

    /**
     * Draws the map view shifted down by top: the wrapped buffer is blitted four times so its
     * quadrants meet at the split, then highlights, buildings, flags and units on top. A true
     * clipToRegion result skips that piece.
     */
    private void drawBoard(Graphics g, int top, int clipTop) {
        int tileWidth = mapBuffer.getWidth() - 2;
        int tileHeight = mapBuffer.getHeight() - 2;
        int splitX = Math.abs(viewMaxX % tileWidth);
        int splitY = Math.abs(viewMaxY % tileHeight);
        if (!clipToRegion(g, splitX, top + splitY, tileWidth - splitX, tileHeight - splitY, clipTop, null)) {
            g.drawImage(mapBuffer, splitX, top + splitY, 20);
        }
        if (!clipToRegion(g, 0, top + splitY, splitX, tileHeight - splitY, clipTop, null)) {
            g.drawImage(mapBuffer, -tileWidth + splitX, top + splitY, 20);
        }
        if (!clipToRegion(g, splitX, top, tileWidth - splitX, splitY, clipTop, null)) {
            g.drawImage(mapBuffer, splitX, -tileHeight + splitY + top, 20);
        }
        if (!clipToRegion(g, 0, top, splitX, splitY, clipTop, null)) {
            g.drawImage(mapBuffer, -tileWidth + splitX, -tileHeight + splitY + top, 20);
        }
        int baseY = top + offsetY;
        if (screen == 44) {
            // In state 0 on a human turn, a hovered cell with no unit blinks in one value when the
            // player owns it and another otherwise.
            if (state == 0 && humanTurn && hoverUnit == -1 && hoverCell != -1 && (screenTicks & 7) > 3
                    && offsetX + minX[hoverCell] <= width && offsetY + minY[hoverCell] <= height
                    && offsetX + maxX[hoverCell] >= 0 && offsetY + maxY[hoverCell] >= 0
                    && !clipToRegion(g, 0, 0, width, height, clipTop, mapSprites)) {
                mapSprites.drawFrame(g, offsetX, offsetY, hoverCell + 1,
                        owners[hoverCell] != activePlayer ? 9474192 : 16777215);
            }
            // In state 1 the reachable cells blink every 8 ticks and the hovered one every 16,
            // with a second pass in the player's colour.
            if (state == 1 && humanTurn) {
                for (int n = 0; n < linkedTiles.length; n++) {
                    int mask = linkedTiles[n] == hoverCell ? 15 : 7;
                    if ((screenTicks & mask) > mask >> 1 && offsetX + minX[linkedTiles[n]] <= width
                            && offsetY + minY[linkedTiles[n]] <= height && offsetX + maxX[linkedTiles[n]] >= 0
                            && offsetY + maxY[linkedTiles[n]] >= 0
                            && !clipToRegion(g, 0, 0, width, height, clipTop, mapSprites)) {
                        mapSprites.drawFrame(g, offsetX, baseY, linkedTiles[n] + 1,
                                mask != 15 ? 16777215 : factionColors[factions[activePlayer]]);
                        if (mask == 15) {
                            mapSprites.drawFrame(g, offsetX, baseY, linkedTiles[n] + 1,
                                    16777216 + factionColors[factions[activePlayer]]);
                        }
                    }
                }
            }
        }
        int flagWidth = playerIcons.getWidth() / 6;
        int flagHeight = playerIcons.getHeight();
        // Index -1 stands for the unit that is currently moving
        for (int cell = 40; cell >= -1; cell--) {
            if (cell > -1 && types[cell] != -1) {
                byte type = types[cell];
                int buildingWidth = buildingSprites.frameWidths[type];
                int buildingHeight = buildingSprites.frameHeights[type];
                int x = offsetX + xs[cell] - (buildingWidth >> 1);
                int y = baseY + ys[cell] - buildingHeight;
                if (!clipToRegion(g, x, y, buildingWidth, buildingHeight, clipTop, buildingSprites)) {
                    buildingSprites.drawFrame(g, x, y, type, 0);
                }
            }
            GameUnit unit;
            if (cell == -1) {
                // The moving unit is drawn only while walking or under a dialog, except merge
                // dialogs 25 and 26, where it is hidden.
                if (state != 2 && state != 3 || messageType == 25 || messageType == 26) {
                    return;
                }
                unit = movingUnit;
            } else {
                unit = units[cell];
            }
            if (unit != null) {
                int unitWidth = unitSprites.frameWidths[unit.type - 6];
                int unitHeight = unitSprites.frameHeights[unit.type - 6];
                int left = offsetX - (unitWidth >> 1);
                int topY = baseY - unitHeight;
                int x;
                int y;
                if (cell > -1) {
                    x = left + xs[cell];
                    y = topY + ys[cell];
                } else {
                    x = left + (animX >> 8);
                    y = topY + (animY >> 8);
                }
                // A selectable unit under the cursor blinks off 3 ticks of every 8.
                boolean blinkHidden = screen == 44 && (screenTicks & 7) > 4 && hoverUnit != -1 && cell == hoverUnit
                        && units[hoverUnit].owner == activePlayer && units[hoverUnit].moveDir == 0 && state == 0
                        && humanTurn;
                if (unit.owner != -1 && unit.owner < 4 && !blinkHidden) {
                    int flagX = x - (unit.type != 7 && unit.type != 19 ? flagWidth >> (unit.type == 10 ? 2 : 1) : 0);
                    int flagY = y + unitHeight - 3 * (flagHeight >> 1) + (unit.type == 19 ? 3 : 0);
                    if (!clipToRegion(g, flagX, flagY, flagWidth, flagHeight, clipTop, null)) {
                        // The flag strip is shifted so only the owner's faction frame shows inside
                        // the clip.
                        g.drawImage(playerIcons, flagX - factions[unit.owner] * flagWidth, flagY, 20);
                    }
                }
                if (!blinkHidden && !clipToRegion(g, x, y, unitWidth, unitHeight, clipTop, unitSprites)) {
                    unitSprites.drawFrame(g, x, y, unit.type - 6, 0);
                    // Stacks above 1 show their size at the sprite's corner.
                    if (unit.size > 1) {
                        drawText(g, String.valueOf(unit.size), x + unitWidth - 6, y + unitHeight - 6, 0, 8, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Adds amount times multiplier to a player's funds, never below 0, and starts the 24-tick
     * funds blink; a negative multiplier charges, as a purchase passing -size.
     */
    public final void addFunds(int player, int amount, int multiplier, int flags) {
        funds[player] += amount * multiplier;
        if (funds[player] < 0) {
            funds[player] = 0;
        }
        scoreBlink = 24;
    }

    /**
     * Opens dialog type on messagePanel. It is drawn only in battle, for the story (200), on human
     * turns, or for types 3, 27 and 111; otherwise only the state changes and a computer turn
     * answers it in tick. On the map it saves state and enters state 3.
     */
    public final void showMessage(int type, String title, String content, boolean confirm) {
        messageType = type;
        if (screen == 11 || type == 200 || humanTurn || type == 3 || type == 27 || type == 111) {
            menuTitle = title;
            int addTop = 2 + (2 + (menuTitle != null ? fontHeight : 0));
            if (screen != 43 && type != 200 && type != 23) {
                // Map dialogs use the middle three fifths of the screen; the buy menu, story and
                // amount dialogs keep their own text area.
                textAreaY = height / 5;
                textAreaHeight = height - (textAreaY << 1);
            }
            messagePanel.show(content, 4, textAreaY + addTop, width - 8,
                    textAreaHeight - addTop - (type == 23 ? fontHeight + 5 : 0), 8, 0, 1, 0);
            // Confirm dialogs get hints 1 and 2, the story 79 and others 3; the right hint is 14
            // in battle and 5 for the amount dialog.
            setHints(confirm ? 1 : type == 200 ? 79 : 3,
                    confirm ? 2 : screen == 11 && type != -70 ? 14 : type == 23 ? 5 : -1, -1, false);
        }
        if (screen == 44) {
            // savedState keeps the state to restore on close. Opening over another message keeps 0.
            savedState = state != 3 ? state : 0;
            state = 3;
        }
    }

    /**
     * Clears the dialog area unless the dialog shares its screen with other content, then draws
     * the optional title, separators and text.
     */
    private void drawMessage(Graphics g) {
        if (screen != 43 && messageType != 200 && messageType != 23) {
            g.setClip(0, textAreaY, width, textAreaHeight);
            g.setColor(1118220);
            g.fillRect(0, 0, width, height);
        }
        if (menuTitle != null) {
            drawScrollingText(g, textAreaY + 2, menuTitle, 12, 0);
        }
        drawSeparators(g, textAreaY, textAreaY + textAreaHeight);
        messagePanel.draw(g);
    }

    /**
     * Draws the current screen: the map view with its top bar for 44 and overlays opened from it,
     * the battle board for 11 and its overlays, then each screen's own content, and last the hint
     * bar.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        if (screen != 11 && (screen != 19 && screen != 14 || parentScreen != 11)) {
            if (screen == 44 || (screen == 19 || screen == 14) && parentScreen == 44) {
                drawBoard(g, 0, 0);
                if (state == 3 && (humanTurn || messageType == 3 || messageType == 27 || messageType == 111)) {
                    drawMessage(g);
                }
                drawSeparators(g, -10000, -10000);
                if (screen == 44) {
                    // The faction flag is one frame of the 6-frame strip, picked by clipping.
                    int flagWidth = playerIcons.getWidth() / 6;
                    String turnText = getString(73) + " " + round;
                    // The top bar shows the current faction flag, the round number and
                    // funds.
                    g.setClip(4, 4, flagWidth, playerIcons.getHeight());
                    g.drawImage(playerIcons, 4 - factions[activePlayer] * flagWidth, 4, 20);
                    int textY = 4 + (playerIcons.getHeight() - fontHeight >> 1);
                    drawText(g, turnText, flagWidth + 4 + 2, textY, 0, 0, 0, 0);
                    int coinWidth = secondaryImage.getWidth();
                    int coinX = width - 4 - coinWidth;
                    String money = String.valueOf(funds[activePlayer]);
                    // On a human turn the funds disappear while scoreBlink is in the low half of
                    // each 8 ticks.
                    if (!humanTurn || scoreBlink <= 0 || (scoreBlink & 7) > 3) {
                        drawText(g, money, coinX - 2 - measureText(money, 0), textY, 0, 0, 0, 0);
                    }
                    int coinY = textY + (fontHeight - coinWidth >> 1);
                    g.setClip(coinX, coinY, coinWidth, coinWidth);
                    // The coin is the seventh frame of secondaryImage, stacked vertically, cut
                    // here as a square of its width.
                    g.drawImage(secondaryImage, coinX, coinY - coinWidth * 6, 20);
                }
                // The cursor shows only on a human turn in states 0 and 1 with no events pending.
                if (state <= 1 && screen == 44 && humanTurn && flagBits == 0) {
                    g.setClip(0, 0, width, height);
                    g.drawImage(cursorImage, focusX - 2, focusY - 2, 20);
                }
            }
        } else {
            gameBoard.paint(g);
        }
        if (screen != 19 && (screen != 14 || parentScreen == 8)) {
            if (screen != 1 && screen != 64 && screen != 62) {
                if (screen != 3 && screen != 4) {
                    if (screen != 6) {
                        if (screen == 5) {
                            drawBackground(g, "");
                            drawSeparators(g, -10000, -10000);
                            // (screenTicks & 0x15) < 8 holds exactly when bit 4 is clear, so the
                            // prompt shows for 16 of every 32 ticks.
                            if ((screenTicks & 0x15) < 8) {
                                drawText(g, getString(69), 0,
                                        height - bottomBarHeight + (bottomBarHeight - fontHeight >> 1) - 1, 0, 8, 1,
                                        width - measureText(getString(69), 0));
                            }
                        } else if (screen == 42 || screen == 32 || screen == 46 || screen == 43 || screen == 50) {
                            g.setColor(1118220);
                            g.fillRect(0, 0, width, height);
                            int headerY = 0;
                            int stripTop = 0;
                            // The ending drops its header after frame 15 and its text from
                            // frame 7.
                            if (screen != 50 || frameCounter <= 15) {
                                if (screen != 46 && screen != 50) {
                                    drawMenuStrip(g);
                                }
                                if (screen == 46 || screen == 50 && frameCounter < 7) {
                                    messagePanel.draw(g);
                                }
                                // On the buy menu the header image follows stepY, so it slides
                                // with it.
                                headerY = screen == 42 ? 0 : screen == 43 ? stepY : 4;
                                if (footerImage != null) {
                                    g.drawImage(footerImage, width - footerImage.getWidth() >> 1, headerY, 20);
                                }
                            }
                            if (screen == 42 || screen == 43) {
                                stripTop = headerY + (screen == 43 ? secondaryImage.getHeight() / 7 + 3 + 2
                                        : footerImage != null ? footerImage.getHeight() : 0);
                                drawSeparators(g, stripTop, -10000);
                            }
                            if (screen == 43) {
                                if (headerY > 0) {
                                    // While the header slides, the map is drawn above it, shifted
                                    // up by the screen height.
                                    drawBoard(g, headerY - height, headerY - height);
                                }
                                int coinY = stripTop - secondaryImage.getHeight() / 7 - 1;
                                int coinWidth = secondaryImage.getWidth();
                                int coinHeight = secondaryImage.getHeight() / 7;
                                int coinX;
                                // The coin slides in from the left half a pixel per tick until x
                                // reaches 3.
                                if ((coinX = -(coinWidth << 1) + (screenTicks >> 1)) > 3) {
                                    coinX = 3;
                                }
                                // In the amount dialog the funds shown already subtract the chosen
                                // quantity times the price.
                                String money = "" + (funds[activePlayer]
                                        - (messageType == 23 ? adjustAmount * (unitPrices[selIndex] & 0xffffff) : 0));
                                g.setClip(coinX, coinY, coinWidth, coinHeight);
                                g.drawImage(secondaryImage, coinX, coinY - coinHeight * 6, 20);
                                drawText(g, money, coinX + (coinWidth + 3), coinY + (coinHeight - fontHeight >> 1), 0,
                                        12, 0, 0);
                            }
                            int scrollTop = -10000;
                            int scrollBottom = -10000;
                            if (screen == 46 || screen == 50 && frameCounter < 22) {
                                scrollTop = textAreaY;
                                scrollBottom = textAreaY + textAreaHeight;
                            }
                            drawSeparators(g, scrollTop, scrollBottom);
                        } else if (screen == 8 || screen == 14) {
                            drawBackground(g, getString(screen == 14 ? 12 : ownFlag ? 107 : 101));
                            drawList(g);
                            drawSeparators(g, -10000, -10000);
                        } else if (screen == 13 || screen >= 70 && screen <= 76) {
                            drawBackground(g, getString(screen == 13 ? 13 : (screen >= 75 ? 14 : 109) + (screen - 70)));
                            textPanel.draw(g);
                            drawSeparators(g, -10000, -10000);
                        } else if (screen == 66) {
                            g.setColor(0);
                            g.fillRect(0, 0, width, height);
                            g.drawImage(footerImage, width - footerImage.getWidth() >> 1,
                                    textPanel.measure(true) - footerImage.getHeight() >> 1, 20);
                            textPanel.draw(g);
                        } else if (screen == 30 || screen == 67) {
                            drawBackground(g, "");
                            textPanel.draw(g);
                            drawSeparators(g, -10000, -10000);
                        }
                    } else {
                        drawBackground(g, "");
                        textPanel.draw(g);
                        drawSeparators(g, -10000, -10000);
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);
                    // Screen 3 slides its image in 8 pixels per tick until centred; screen 4 shows
                    // it centred; without an image a text title is drawn instead.
                    int titleWidth = splashImage != null ? splashImage.getWidth()
                            : measureText("BLUE LANTERN STUDIO", 0);
                    int centerX = width - titleWidth >> 1;
                    int x;
                    if ((x = screen == 3 ? -titleWidth + (screenTicks << 3) : centerX) > centerX) {
                        x = centerX;
                    }
                    if (splashImage != null) {
                        g.drawImage(splashImage, x, height - splashImage.getHeight() >> 1, 20);
                    } else {
                        drawText(g, "BLUE LANTERN STUDIO", x, height - fontHeight >> 1, 0, 8, 0, 0);
                    }
                }
            } else {
                // Loading bar: 12 stages on screen 1, 7 on 62 and 10 on 64, filled in proportion
                // to frameCounter + 1. Example: width 240 at 5 of 12 fills 118 × 6 / 12 = 59
                // pixels.
                int frames = screen == 1 ? 12 : screen == 62 ? 7 : 10;
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                int barWidth = width >> 1;
                g.setColor(5636360);
                int barY = height - 6 >> 1;
                g.fillRect(barWidth >> 1, barY, barWidth, 6);
                int progress;
                if ((progress = frameCounter + 1) > frames) {
                    progress = frames;
                }
                int fill = (barWidth - 2) * progress / frames;
                g.setColor(16758272);
                g.fillRect((barWidth >> 1) + 1, barY + 1, fill, 4);
            }
        } else {
            drawBackground(g, getString(screen == 19 ? 6 : 12));
            drawList(g);
        }
        // Hints draw over everything, centred when hintCenter is set, otherwise at the left and
        // right.
        if (hintsVisible) {
            if (showBottomBar) {
                g.setClip(0, 0, width, height);
                g.setColor(1387287);
                g.fillRect(0, height - bottomBarHeight, width, bottomBarHeight);
                g.setColor(6646543);
                g.fillRect(0, height - bottomBarHeight - 1, width, 1);
            }
            int y = height - bottomBarHeight + (bottomBarHeight - fontHeight >> 1) - 1;
            if (hintCenter == "") {
                if (hintLeft != "") {
                    drawText(g, hintLeft, 4, y, 0, 16, 0, 0);
                }
                if (hintRight != "") {
                    drawText(g, hintRight, -4, y, 0, 16, 2, width - measureText(hintRight, 0));
                }
            } else {
                drawText(g, hintCenter, width - measureText(hintCenter, 0) >> 1, y, 0, 16, 0, 0);
            }
        }
    }
}
