/*
 * Runs one frame of a turn-based board game's screen logic. A single update method dispatches on
 * the numeric state it shares with its base screen, reads the shared key flags, and moves to other
 * states through gotoState or by assigning state directly. Loading states spread asset and data
 * reads over successive ticks using loadStep, so each tick does only a small part of the work. Map
 * state 44 combines the human cursor, a computer player, the animated move of a piece between
 * slots, and a dialog loop driven by pendingCode and subState. It works on board, piece, slot,
 * flag and text tables held with the base screen and its helpers.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BattleScreen extends BaseScreen {
    private int returnState;
    private boolean hasTitle;
    /**
     * Step counter for work spread over ticks. States 1, 62 and 64 run one loading step per tick
     * and then advance it. State 50 reuses it to count ticks after its panel completes, and leaves
     * once it passes 25.
     */
    private int loadStep;
    public int footerHeight;
    private boolean animating;
    private TextPanel animator;
    public TextPanel infoPanel;
    private int commandLabel;
    private int commandTextX;
    private int commandTextY;
    private boolean commandFlag;
    private int leftSoftState;
    private int commandTarget;
    private boolean commandDirect;
    private boolean confirmPending;
    private boolean isSelectable;
    private int headerHeight;
    /**
     * Set in state 51 when a result leads straight into another battle. In state 64 it skips the
     * image steps and the key wait, and it is cleared before state 11 is entered.
     */
    private boolean isMultiLine;
    private MIDlet midlet;
    /**
     * Image table with fixed positions: 1 to 4 and 29 to 32 are filled during state 64, and 27
     * plus a side index holds that side's portrait, or null.
     */
    private Image[] icons;
    /**
     * Per-side id read in state 64, where an id of 100 or more loads the BU sheet. States 42 and
     * 51 store a picked slot here when that side has no portrait image.
     */
    public int[] iconIds;
    private int cursorX;
    private int cursorY;
    private int itemOffsetX;
    private int selectedIndex;
    private int visibleItems;
    private int itemCount;
    private int itemGap;
    private int pendingAction;
    private int itemHeight;
    private int headerHeight2;
    private int bottomPad;
    /**
     * Count chosen in the quantity dialogs (code 23). It is kept between 1 and the selected unit
     * count or the skill cost, and is used as that many removals or as the new piece's size.
     */
    private byte direction;
    /**
     * Multipurpose tick counter. The computer player acts only when it drops below zero, and the
     * tutorial uses it to pace scripted presses and auto-accepts at about 25 ticks.
     */
    private int cooldown;
    /**
     * Cursor position in screen coordinates; the map point under it is the cursor minus the scroll
     * offset.
     */
    private int cursorWorldX;
    private int cursorWorldY;
    private int actionLimit;
    private int mapWidth;
    private int mapHeight;
    private Image cursorImage;
    private Image buttonImage;
    private AnimatedSprite mapLayer;
    public AnimatedSprite leftMenu;
    public AnimatedSprite buildingLayer;
    private Image[] frames;
    /**
     * Per-slot bounding boxes in map coordinates. Hit testing checks them before the slower pixel
     * test on the map layer.
     */
    public int[] regionMinX;
    public int[] regionMinY;
    public int[] regionMaxX;
    public int[] regionMaxY;
    private int messageKind;
    public boolean campaignMode;
    /**
     * Slot whose region lies under the cursor, or -1; recomputed when the cursor or the scroll
     * moves.
     */
    private byte currentSlot;
    /**
     * Slot whose piece sprite lies under the cursor, or -1; found independently of currentSlot.
     */
    private byte activeIndex2;
    /**
     * Drives the move animation in subState 2. The value -2 means travelling, values below -2
     * count down to the merge or combat at -15, and non-negative values count down to the result
     * step at -1.
     */
    private int actionTimer;
    /**
     * Moving piece position in 8.8 fixed point, so a slot coordinate x is compared as x << 8.
     */
    private int moveX;
    private int moveY;
    /**
     * Per-tick step added to moveX and moveY, in the same fixed-point units. State 43 also
     * compares dragDy with the view height to tell when its closing slide is done.
     */
    private int dragDx;
    private int dragDy;
    private int frameCount;
    private int animTimer;
    private int activeIndex;

    // Advances the current screen state by one frame and handles its input.
    public final void updateState() {
        // Counts ticks in the current state; the branches below compare it as a timer, for example
        // states 3 and 4 move on once it exceeds 50.
        stateTime++;
        // Battle loading. Steps 1 to 7 each load a few images unless isMultiLine is set, and step
        // 9 posts the footer message. From step 10 on, the info panel runs until a key press,
        // isMultiLine or scene 49 leads to state 11.
        if (state == 64) {
            loadStep++;
            if (!isMultiLine) {
                if (loadStep == 1) {
                    // Each of the two sides loads at most one sprite sheet. An id of 100 or more
                    // loads BU once; otherwise UT is loaded if it is still missing. A high id
                    // whose BU sheet is already present also falls through to the UT check.
                    for (int side = 0; side < 2; side++) {
                        if (iconIds[side] >= 100 && buildingLayer == null) {
                            buildingLayer = new AnimatedSprite(this);
                            buildingLayer.load("BU", loadImage("BU"));
                        } else if (leftMenu == null) {
                            leftMenu = new AnimatedSprite(this);
                            leftMenu.load("UT", loadImage("UT"));
                        }
                    }
                }
                if (loadStep == 2) {
                    icons[2] = loadImage("EX");
                    icons[3] = loadImage("BSSM");
                } else if (loadStep == 5) {
                    icons[1] = loadImage("GCUR");
                } else if (loadStep == 6) {
                    icons[31] = loadImage("BA1");
                    // Image 32 depends on cursorX: values 7 and 9 select BH and any other value
                    // selects BA2. The same test picks sound 6 or 5 in the menus below.
                    icons[32] = loadImage(cursorX != 7 && cursorX != 9 ? "BA2" : "BH");
                } else if (loadStep == 7) {
                    icons[4] = loadImage("PUP");
                    boolean customIcon = false;
                    // In scene 33, cursorY values 3, 4, 5, 7 and 8 load UNSM into slot 30.
                    // icons[29] then aliases slot 30, and otherwise the BSSM image in slot 3; the
                    // help pages later reuse it as their overlay in subMode 11.
                    if (sceneId == 33) {
                        switch (cursorY) {
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                                icons[30] = loadImage("UNSM");
                                customIcon = true;
                                break;
                            default:
                                break;
                        }
                    }
                    icons[29] = icons[customIcon ? 30 : 3];
                }
            }
            if (loadStep == 9) {
                if (!isMultiLine && sceneId != 49) {
                    setMessage(-1, -1, 78, false);
                }
            } else if (loadStep >= 10) {
                if (sceneId != 49) {
                    infoPanel.update();
                    if (!isMultiLine) {
                        // Blink flag: (stateTime & 7) < 4 is true for four ticks and false for the
                        // next four, for example true at 8 to 11 and false at 12 to 15.
                        animating = (stateTime & 7) < 4;
                    }
                }
                // Precedence groups this as ((anyKeyPressed and neither up nor down) |
                // isMultiLine) || scene 49. Plain up or down presses therefore do not end the
                // wait, but any other key does.
                if ((anyKeyPressed && !(keyDown | keyUp)) | isMultiLine || sceneId == 49) {
                    isMultiLine = false;
                    hasTitle = true;
                    gotoState(11);
                }
            }
        } else if (state == 51) {
            // Result handling. Once stateTime exceeds 4, scene 33 decides whether the battle goes
            // on with a new pick, and scene 49 either returns to the campaign list or starts the
            // next tutorial level.
            setMessage(-1, -1, 8, true);
            if (stateTime > 4) {
                if (sceneId == 33) {
                    // The winner follows (endReason 1 or 3) XOR humanFlags[0]. For example,
                    // endReason 1 with a human first side gives false, so the winner index is 1.
                    // The loser is (winner + 1) & 1, always the other of 0 and 1.
                    isSelectable = (board.endReason == 1 || board.endReason == 3) ^ humanFlags[0];
                    if (players != null) {
                        int winner = isSelectable ? 0 : 1;
                        int loser = winner + 1 & 1;
                        isMultiLine = true;
                        // When the losing player cannot take its pick against the winner, the
                        // result is applied to the loser, its side is cleared and the cells are
                        // rebuilt. pickedSlots[loser] was set to -1 just before rebuildCells, so
                        // the branch below runs only if that call stored a new pick.
                        if (!players[loser].canTake(pickedSlots[loser], players[winner])) {
                            applyPlayerResult(players[loser], isSelectable ? (int) targetSlot : 41);
                            resetBoard();
                            isSelectable = false;
                            sides[loser] = null;
                            pickedSlots[loser] = -1;
                            rebuildCells();
                            if (pickedSlots[loser] != -1) {
                                for (int side = 0; side < 2; side++) {
                                    // Both sides are rebuilt, each against the opponent index
                                    // (side + 1) & 1. The last argument is true when that side's
                                    // player has no slot or its playerActive entry is 0.
                                    sides[side] = buildSlots(pickedSlots[side], pickedSlots[side + 1 & 1], side == 0,
                                            players[side].slot == -1 || playerActive[players[side].slot] == 0);
                                }
                                // The icon side is ((loser == 0) XOR humanFlags[0]) ? 0 : 1. With
                                // loser 0 and a human first side this yields 1, so icons[28] is
                                // cleared and iconIds[1] takes the new pick before reloading
                                // through state 64.
                                int iconSide = loser == 0 ^ humanFlags[0] ? 0 : 1;
                                icons[iconSide + 27] = null;
                                iconIds[iconSide] = pickedSlots[loser];
                                gotoState(64);
                                return;
                            }
                            // With no new pick, the loser chooses again; activeIndex tells state
                            // 42 which side is choosing.
                            activeIndex = loser;
                            gotoState(42);
                            return;
                        }
                    }
                    finishSkill(false, true);
                } else if (sceneId == 49) {
                    if (campaignMode) {
                        // Campaign mode maps the level back to a list entry. For example,
                        // levelNumber 50 gives nextScreen 1, the inverse of levelNumber = 40 +
                        // index * 10 in state 49.
                        nextScreen = levelNumber / 10 - 4;
                        gotoState(49);
                    } else {
                        sides = null;
                        pickedSlots = null;
                        humanFlags = null;
                        movingPiece = null;
                        players = null;
                        // Outside campaign mode, every tutorial level except 60 resets all four
                        // players to active, sets player 1 to move on a human turn and starts the
                        // next level. For example, level 20 becomes 30 and calls beginSkill(34).
                        // Level 60 ends in state 67 or 32.
                        if (levelNumber != 60) {
                            playerActive = new byte[4];
                            for (int player = 0; player < 4; player++) {
                                playerActive[player] = 1;
                            }
                            playerLevel = new byte[4];
                            currentPlayer = 1;
                            humanTurn = true;
                            levelNumber += 10;
                            beginSkill(31 + levelNumber / 10);
                        } else {
                            gotoState(demoMode ? 67 : 32);
                        }
                    }
                }
            }
        } else if (state == 11) {
            // The right soft key opens the in-game menu except while the board shows screens 19,
            // 85 or 20. Otherwise input goes to board.update, and a true result from it consumes
            // the keys.
            if (keyRightSoft && board.screen != 19 && board.screen != 85 && board.screen != 20) {
                clearInput();
                buildMenu();
            } else {
                if (board.update(keyLeft, keyRight, keyUp, keyDown, keyFire | keyAction, keyLeftSoft)) {
                    clearInput();
                }
                // A positive board result switches to state 51 by direct assignment, with
                // stateTime reset to 0 instead of going through gotoState.
                if (board.result > 0) {
                    stateTime = 0;
                    state = 51;
                }
            }
        } else if (state == 19) {
            pollInput();
            // Right soft acts as choosing the first entry: menuIndex 0 with keyFire set falls into
            // the selection switch below in the same tick.
            if (keyRightSoft) {
                clearInput();
                menuIndex = 0;
                keyFire = true;
            }
            if (keyLeftSoft || keyFire || keyAction) {
                clearInput();
                switch (menuItems[menuIndex]) {
                    case 6:
                        // Toggles sound. Turning it on plays sound 4 in subMode 44, otherwise 6
                        // for cursorX 7 or 9 and 5 for other values. The label is rebuilt from
                        // text 9 followed by text 10 or 11.
                        if (!toggled) {
                            toggled = true;
                            playSound(subMode == 44 ? 4 : cursorX != 7 && cursorX != 9 ? 5 : 6);
                        } else {
                            stopSound();
                            toggled = false;
                        }
                        setMenuLabel(menuIndex, new StringBuffer().append(text(9)).append(": ")
                                .append(text(toggled ? 10 : 11)).toString());
                        break;
                    case 8:
                        // In subMode 11 this entry quits. Scene 49 in campaign mode targets state
                        // 49 with nextScreen levelNumber / 10 - 4; anything else targets state 8
                        // with nextScreen 12. The dialog also receives 19, the current menu state.
                        if (subMode == 11) {
                            int target;
                            if (sceneId == 49 && campaignMode) {
                                nextScreen = levelNumber / 10 - 4;
                                target = 49;
                            } else {
                                nextScreen = 12;
                                target = 8;
                            }
                            // The prompt drops the first character of text 109. It keeps the rest
                            // to the end in a full scene 33 game, or only up to the first
                            // backslash otherwise; for "xAB\CD" the short form is "AB".
                            String quitText = text(109);
                            showDialog(quitText.substring(1,
                                    sceneId == 33 && !demoMode ? quitText.length() : quitText.indexOf(92)),
                                    text(1), text(2), target, 19, false);
                            break;
                        }
                        // Other subModes return to the map (state 44) after adding bit 20
                        // (1048576) to actionFlags, then call applyFlags. Accepting or declining
                        // code 20 later subtracts the same bit.
                        state = 44;
                        actionFlags += 1048576;
                        applyFlags();
                        break;
                    case 11:
                        // Resuming play: the first message value is 3 when a code is pending, 88
                        // in a non-campaign scene 49, and -1 otherwise.
                        setMessage(pendingCode != -1 ? 3 : sceneId == 49 && !campaignMode ? 88 : -1, 14, -1, false);
                        playSound(cursorX != 7 && cursorX != 9 ? 5 : 6);
                        state = 11;
                        break;
                    case 14:
                        showPage(14);
                        break;
                    case 44:
                        paintTiles();
                        // Returns to the map after repainting the tiles; the first message value
                        // is -1 during the computer's turn.
                        setMessage(!humanTurn ? -1 : sceneId == 49 ? 88 : 110, 14, -1, false);
                        playSound(4);
                        state = 44;
                        break;
                    case 51:
                        showDialog(text(157), text(1), text(2), 51, 19, false);
                        break;
                    default:
                        break;
                }
            }
        } else if (state == 1) {
            // Boot loading runs one step every third tick, because stateTime is reset to 0 and
            // must exceed 2 again. Steps 6 to 11 do nothing, and step 12 moves to state 4.
            if (stateTime > 2) {
                stateTime = 0;
                if (loadStep == 0) {
                    try {
                        // demoMode stays true unless the HO-Demo property equals DEMO_UNLOCK_CODE
                        // exactly. compareTo returning 0 is the only unlocked case, and a missing
                        // property keeps demo mode on.
                        String demoKey = midlet.getAppProperty("HO-Demo");
                        demoMode = demoKey == null || demoKey.compareTo("DEMO_UNLOCK_CODE") != 0;
                    } catch (Throwable ignored) {
                        // a missing or unreadable property leaves the demo flag as it was
                    }
                    String url;
                    // Locales without a download URL fall back to US English.
                    if ((url = midlet.getAppProperty(new StringBuffer().append("HO-URL-").append(localeCodes[0])
                            .toString())) == null || url.length() == 0) {
                        localeCodes[0] = "en-US";
                    }
                    optionOffset = 0;
                    // A zero in flags[0] is raised to 1; any other value is left as it is.
                    if (flags[0] == 0) {
                        flags[0] = 1;
                    }
                    nextScreen = 12;
                }
                if (loadStep == 1) {
                    initialize();
                }
                if (loadStep == 2) {
                    loadResources(true);
                }
                if (loadStep == 3) {
                    menuItems = new int[25];
                    setMessage(-1, -1, -1, false);
                    // Header and footer heights derive from baseHeight; for example, 12 gives 18
                    // and 16. menuItems holds 25 entries, the same count as the sprite records
                    // read next.
                    headerHeight = baseHeight + 6;
                    footerHeight = baseHeight + 4;
                    pageSize = 5;
                }
                if (loadStep == 4) {
                    // FPG is read in a fixed order that must match the file: 25 records of int x,
                    // int y, short cost and byte kind, then 11 shorts, 16 words, and 6 pairs of
                    // int cost and byte level. Reading fewer values, or in another order, would
                    // shift every later value.
                    DataReader reader = openData("FPG");
                    spriteX = new int[25];
                    spriteY = new int[25];
                    spriteCost = new int[25];
                    spriteKind = new byte[25];
                    for (int n = 0; n < 25; n++) {
                        spriteX[n] = reader.readInt();
                        spriteY[n] = reader.readInt();
                        spriteCost[n] = reader.readShort();
                        spriteKind[n] = reader.readByte();
                    }
                    tableA = new int[11];
                    for (int n = 0; n < 11; n++) {
                        tableA[n] = reader.readShort();
                    }
                    tableB = new short[16];
                    for (int n = 0; n < 16; n++) {
                        tableB[n] = reader.readWord();
                    }
                    typeCosts = new int[6];
                    typeLevels = new byte[6];
                    for (int n = 0; n < 6; n++) {
                        typeCosts[n] = reader.readInt();
                        typeLevels[n] = reader.readByte();
                    }
                    // Entries 2 and 3 of typeCosts are overwritten right after reading, so the
                    // values read from FPG for those two never take effect.
                    typeCosts[3] = 28688;
                    typeCosts[2] = 328965;
                }
                if (loadStep == 5) {
                    menus = new Menu[7];
                    menus[0] = loadMenu("MMENU");
                    menus[5] = loadMenu("MGAME");
                }
                if (loadStep == 12) {
                    gotoState(4);
                }
                loadStep++;
            }
        } else if (state == 3) {
            // States 4 and 3 each wait until stateTime exceeds 50 and then pass on, giving the
            // order 4, then 3, then 6.
            if (stateTime > 50) {
                gotoState(6);
            }
        } else if (state == 4) {
            if (stateTime > 50) {
                gotoState(3);
            }
        } else if (state == 6) {
            // Either soft key leaves state 6. toggled becomes false when right soft or fire is
            // held and true otherwise, and state 5 then waits for any key before the main menu.
            if (keyRightSoft | keyLeftSoft) {
                toggled = !(keyRightSoft | keyFire);
                hasTitle = true;
                gotoState(5);
            }
        } else if (state == 5) {
            if (anyKeyPressed) {
                hasTitle = true;
                gotoState(8);
            }
        } else if (state == 7) {
            if (stateTime > 4) {
                // After a five-tick pause, control returns to whatever state returnState holds.
                gotoState(returnState);
            }
        } else if (state == 62) {
            // Map loading. Step 0 loads the MAP layer without an image and records its first frame
            // size as the map size. Steps 2 to 5 load sheets and images, step 6 enters state 44,
            // and step 1 does nothing.
            if (loadStep == 0) {
                mapLayer = new AnimatedSprite(this);
                mapLayer.load("MAP", null);
                // mapWidth and mapHeight bound scrolling below; for example, scrollX can go down
                // to -(mapWidth - viewWidth).
                mapWidth = mapLayer.widths[0];
                mapHeight = mapLayer.heights[0];
            }
            if (loadStep == 2) {
                leftMenu = new AnimatedSprite(this);
                leftMenu.load("UT", loadImage("UT"));
            }
            if (loadStep == 3) {
                buildingLayer = new AnimatedSprite(this);
                buildingLayer.load("BU", loadImage("BU"));
            }
            if (loadStep == 4) {
                sideImage = loadImage("BSSM");
            }
            if (loadStep == 5) {
                buttonImage = loadImage("FL");
                cursorImage = loadImage("MCUR");
            }
            if (loadStep == 6) {
                gotoState(44);
            }
            loadStep++;
        } else if (state == 44) {
            // subState 10 is a delay before a menu. Once stateTime exceeds 4, it restores the
            // saved subState and opens the menu in nextScreen; in scene 49 at messageKind 0 it
            // also shows tutorial message 42.
            if (subState == 10 && stateTime > 4) {
                subState = nextSubState;
                openMenu(nextScreen);
                if (sceneId == 49 && messageKind == 0) {
                    showMessage(42, null, null, false);
                }
                return;
            }
            boolean redraw = false;
            int oldScrollX = scrollX;
            int oldScrollY = scrollY;
            // subStates 0 and 1 take map input: 0 chooses a piece or slot, and 1 chooses a
            // destination from candidates.
            if (subState <= 1) {
                if (actionFlags != 0) {
                    applyFlags();
                }
                // The old cursor values let the edge scrolling tell which way the cursor moved
                // this tick.
                int oldCursorX = cursorWorldX;
                int oldCursorY = cursorWorldY;
                boolean tutorialAction = false;
                if (humanTurn) {
                    // In the tutorial scene outside messageKind 4, keys do not move the cursor.
                    // The camera moves to fixed slots, and when moveCameraTo returns true,
                    // keyAction is set so the action code below runs as if the key had been
                    // pressed.
                    if (sceneId == 49 && messageKind != 4) {
                        if (messageKind != 4) {
                            boolean reached = false;
                            if (levelNumber == 10) {
                                if (messageKind == 0) {
                                    if (moveCameraTo(12)) {
                                        reached = true;
                                    }
                                } else if (messageKind == 3 && moveCameraTo(targetSlot)) {
                                    reached = true;
                                }
                            } else if (levelNumber == 20 || levelNumber == 30 || levelNumber == 40) {
                                if (messageKind == 1) {
                                    // The slot is 19 for level 30 and 17 for levels 20 and 40,
                                    // because the second test matters only when the level is not
                                    // 20.
                                    if (moveCameraTo(levelNumber != 20 && levelNumber == 30 ? 19 : 17)) {
                                        if (cooldown == 50) {
                                            reached = true;
                                        } else if (cooldown > 75) {
                                            showMessage(31 + levelNumber + 3, null, null, false);
                                        }
                                    }
                                } else if (messageKind == 3
                                        && moveCameraTo(levelNumber == 20 ? 18 : levelNumber == 30 ? 16 : 20)) {
                                    reached = true;
                                    cooldown = 0;
                                }
                            }
                            if (reached) {
                                clearInput();
                                tutorialAction = true;
                                keyAction = true;
                            }
                        }
                    } else {
                        // The cursor moves 2 pixels per tick along each pressed axis; diagonal
                        // keys move both axes.
                        if (keyLeft | keyUpLeft | keyDownLeft) {
                            cursorWorldX -= 2;
                        }
                        if (keyRight | keyUpRight | keyDownRight) {
                            cursorWorldX += 2;
                        }
                        if (keyUp | keyUpLeft | keyUpRight) {
                            cursorWorldY -= 2;
                        }
                        if (keyDown | keyDownLeft | keyDownRight) {
                            cursorWorldY += 2;
                        }
                    }
                    // Scroll the map when the cursor reaches a screen edge.
                    if (cursorWorldX < oldCursorX && cursorWorldX < 16) {
                        // Left edge example: a cursor below 16 moving left with scrollX -30 makes
                        // scrollX -18. That is still negative, so the cursor returns to its old x
                        // and only the map moves. At scrollX -6 the new scroll is 6, so the cursor
                        // itself moves and is clamped at 0.
                        scrollX += 12;
                        if (scrollX < 0) {
                            cursorWorldX = oldCursorX;
                        }
                        if (cursorWorldX < 0) {
                            cursorWorldX = 0;
                        }
                    }
                    if (cursorWorldX > oldCursorX && cursorWorldX > viewWidth - 32) {
                        // The right edge mirrors this with the limit -(mapWidth - viewWidth). With
                        // mapWidth 400 and viewWidth 176, the map scrolls while scrollX stays
                        // above -224, and the cursor is kept at most viewWidth - 3.
                        scrollX -= 12;
                        if (scrollX > -(mapWidth - viewWidth)) {
                            cursorWorldX = oldCursorX;
                        }
                        if (cursorWorldX >= viewWidth - 2) {
                            cursorWorldX = viewWidth - 2 - 1;
                        }
                    }
                    if (cursorWorldY < oldCursorY && cursorWorldY < 16) {
                        // Vertical edges follow the same rules, using mapHeight and viewHeight.
                        scrollY += 12;
                        if (scrollY < 0) {
                            cursorWorldY = oldCursorY;
                        }
                        if (cursorWorldY < 0) {
                            cursorWorldY = 0;
                        }
                    }
                    if (cursorWorldY > oldCursorY && cursorWorldY > viewHeight - 32) {
                        scrollY -= 12;
                        if (scrollY > -(mapHeight - viewHeight)) {
                            cursorWorldY = oldCursorY;
                        }
                        if (cursorWorldY >= viewHeight - 2) {
                            cursorWorldY = viewHeight - 2 - 1;
                        }
                    }
                    // Hit testing runs only when the cursor or scroll changed, or while stateTime
                    // is at most 25, so the hover values are set right after entering the map.
                    if (cursorWorldX != oldCursorX || cursorWorldY != oldCursorY || scrollX != oldScrollX
                            || scrollY != oldScrollY || stateTime <= 25) {
                        // Find the map region and the piece under the cursor.
                        int worldX = cursorWorldX - scrollX;
                        int worldY = cursorWorldY - scrollY;
                        currentSlot = -1;
                        activeIndex2 = -1;
                        boolean findRegion = true;
                        boolean findPiece = true;
                        // The loop stops once both a region and a piece are found. A region counts
                        // only if the point lies inside its box and mapLayer.hitTest accepts it,
                        // so the cheap box test filters slots first.
                        for (byte slot = 0; slot < 41 && (findRegion | findPiece); slot++) {
                            if (findRegion && worldX <= regionMaxX[slot] && worldY <= regionMaxY[slot]
                                    && worldX >= regionMinX[slot] && worldY >= regionMinY[slot]
                                    && mapLayer.hitTest(slot, worldX, worldY)) {
                                currentSlot = slot;
                                findRegion = false;
                            }
                            if (findPiece && pieces[slot] != null) {
                                // A piece sprite is centred on pieceX and sits above pieceY. For
                                // example, a frame 20 wide and 24 tall at (100, 80) covers x 90 to
                                // 109 and y 56 to 79. Width and height come from UT sheet frame
                                // kind - 6.
                                int halfWidth = leftMenu.widths[pieces[slot].kind - 6] >> 1;
                                if (worldX >= pieceX[slot] - halfWidth && worldX < pieceX[slot] + halfWidth) {
                                    short pieceBottom = pieceY[slot];
                                    if (worldY >= pieceBottom - leftMenu.heights[pieces[slot].kind - 6]
                                            && worldY < pieceY[slot]) {
                                        activeIndex2 = slot;
                                        findPiece = false;
                                    }
                                }
                            }
                        }
                    }
                    // Actions are ignored while a dialog (subState 3) is open. In the tutorial,
                    // only the left soft key, messageKind 4 or the scripted press get through.
                    if (subState != 3 && (sceneId != 49 || keyLeftSoft || messageKind == 4 || tutorialAction)) {
                        if (keyAction | keyFire) {
                            clearInput();
                            if (subState == 0) {
                                // Selecting an own piece with moveState 0 lists its reachable
                                // slots and switches to destination choice. In the scripted step
                                // with messageKind 20, the tutorial also fixes the target to slot
                                // 18.
                                if (activeIndex2 != -1 && pieces[activeIndex2].owner == currentPlayer) {
                                    if (pieces[activeIndex2].moveState == 0) {
                                        candidates = findTargets(activeIndex2, false, pieces[activeIndex2]);
                                        subState = 1;
                                        if (tutorialAction && messageKind == 20) {
                                            targetSlot = 18;
                                        }
                                    }
                                } else if (currentSlot != -1 && pieceOwners[currentSlot] == currentPlayer
                                        && pieceKinds[currentSlot] == 11 && pieceOwners[currentSlot] == currentPlayer
                                        && (sceneId != 49 || levelNumber == 10)) {
                                    // An own kind-11 slot opens the recruit menu (43) through the
                                    // subState 10 delay and remembers the slot in sourceSlot. In
                                    // the tutorial this works only on level 10.
                                    clearInput();
                                    sourceSlot = currentSlot;
                                    nextSubState = subState;
                                    nextScreen = 43;
                                    subState = 10;
                                    stateTime = 0;
                                    setMessage(-1, -1, 8, true);
                                    return;
                                }
                            } else if (subState == 1) {
                                // In subMode 44 the choice drops back to subState 0 first, so
                                // pressing a slot that is not a candidate ends the selection. In
                                // other subModes the selection stays open.
                                if (subMode == 44) {
                                    subState = 0;
                                }
                                if (currentSlot != -1) {
                                    for (int c = 0; c < candidates.length; c++) {
                                        if (currentSlot == candidates[c]) {
                                            targetSlot = candidates[c];
                                            if (subMode == 44) {
                                                // In subMode 44 the moving piece is the one on
                                                // sourceSlot; otherwise movingPiece is the piece
                                                // built by the recruit menu.
                                                movingPiece = pieces[sourceSlot];
                                            }
                                            // Moving onto an own piece asks first. A preview
                                            // attack(..., true) returning 0 gives code 25 with
                                            // text 85. Otherwise it gives code 26, with the part
                                            // of text 112 before its '*' for result 1 and the part
                                            // after it for other results.
                                            if (pieces[targetSlot] != null && pieces[targetSlot].owner == currentPlayer) {
                                                int merge;
                                                String message;
                                                if ((merge = pieces[targetSlot].attack(movingPiece, true)) == 0) {
                                                    pendingCode = 25;
                                                    message = text(85);
                                                } else {
                                                    pendingCode = 26;
                                                    String options;
                                                    int star = (options = text(112)).indexOf(42);
                                                    if (merge == 1) {
                                                        message = options.substring(0, star);
                                                    } else {
                                                        message = options.substring(star + 1);
                                                    }
                                                }
                                                showMessage(pendingCode, null, message, pendingCode == 25);
                                            }
                                            // The move starts at once only if no dialog has set
                                            // subState to 3; otherwise, accepting code 25 calls
                                            // moveUnit later.
                                            if (subState != 3) {
                                                moveUnit(sourceSlot, targetSlot, subMode == 43);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (keyLeftSoft) {
                            clearInput();
                            // In the tutorial, left soft clears movingPiece, sets subMode 44 and
                            // shows message 31 + level + 5, for example 56 at level 20. Elsewhere
                            // it asks to end the turn, with text 80 cut at its first backslash.
                            if (sceneId == 49) {
                                movingPiece = null;
                                subMode = 44;
                                showMessage(31 + levelNumber + 5, null, null, false);
                                keyLeftSoft = true;
                            } else {
                                String endTurnText;
                                showMessage(22, null, (endTurnText = text(80)).substring(0, endTurnText.indexOf(92)), true);
                            }
                        } else if (keyInfo && (activeIndex2 != -1 || currentSlot != -1 && pieceKinds[currentSlot] != -1)) {
                            keyInfo = false;
                            nextSubState = subState;
                            nextScreen = 44;
                            subState = 10;
                            stateTime = 0;
                            setMessage(-1, -1, 8, true);
                        }
                    }
                } else if (--cooldown < 0) {
                    // Computer player: pick the most threatened base, recruit there, then move units.
                    cooldown = 2;
                    // Per-player totals: unitCount sums piece sizes and strength sums strength().
                    // rank is 1 plus the number of players stronger than the current one, so 1
                    // means strongest.
                    int[] strength = new int[4];
                    int[] unitCount = new int[4];
                    for (byte slot = 0; slot < 41; slot++) {
                        if (pieces[slot] != null && pieces[slot].owner != -1) {
                            unitCount[pieces[slot].owner] += pieces[slot].size;
                            strength[pieces[slot].owner] += pieces[slot].strength();
                        }
                    }
                    int rank = 1;
                    for (byte player = 0; player < 4; player++) {
                        if (strength[player] > strength[currentPlayer]) {
                            rank++;
                        }
                    }
                    // playerSkills packs up to three base slots, one per byte, and its magnitude
                    // gives how many. For example, 3077 holds bytes 5 and 12 and is below 65536,
                    // so there are two bases: slot 5, then slot 12.
                    int baseSlot = playerSkills[currentPlayer] & 0xff;
                    int baseCount = playerSkills[currentPlayer] < 256 ? 1 : playerSkills[currentPlayer] < 65536 ? 2 : 3;
                    int bestThreat = -1;
                    for (int baseIndex = 0; baseIndex < baseCount; baseIndex++) {
                        int base = playerSkills[currentPlayer] >> (baseIndex << 3) & 0xff;
                        int threat = 0;
                        for (int slot = 0; slot < 41; slot++) {
                            if (pieces[slot] != null && pieces[slot].owner != currentPlayer && pieces[slot].owner != -1) {
                                int distance;
                                // Each enemy piece adds threat that falls with distance. Within 4
                                // steps it adds (strength << 8) / distance, for example strength
                                // 10 at distance 2 adds 1280. Farther pieces add 1280 / distance
                                // whatever their strength. Distance 0 counts as 1, so the division
                                // never divides by zero.
                                if ((distance = moveCost(base, slot)) == 0) {
                                    distance = 1;
                                }
                                threat += (distance <= 4 ? pieces[slot].strength() << 8 : 1280) / distance;
                            }
                        }
                        // The base with the highest threat wins, with ties settled by random(100)
                        // < 50. threatLevel then drops the 8 extra bits again.
                        if (threat > bestThreat || threat == bestThreat && random(100) < 50) {
                            baseSlot = base;
                            bestThreat = threat;
                        }
                    }
                    int threatLevel = bestThreat >> 8;
                    // defence sums the strength of the current player's pieces on slots reachable
                    // from the chosen base.
                    byte[] nearBase = findTargets(baseSlot, true, null);
                    int defence = 0;
                    for (int n = 0; n < nearBase.length; n++) {
                        if (pieces[nearBase[n]] != null && pieces[nearBase[n]].owner == currentPlayer) {
                            defence += pieces[nearBase[n]].strength();
                        }
                    }
                    // recruitKind starts at 25, a value the recruit step never assigns (it uses -1
                    // or 14 to 24), so later code can tell whether recruiting ran this tick.
                    int recruitKind = 25;
                    // With no pending action flags and random(100) above 60, the computer skips
                    // recruiting this tick and goes straight to moving pieces.
                    if (actionFlags == 0 && random(100) > 60) {
                        subState = 1;
                        cooldown = 0;
                    }
                    if (subState == 0) {
                        // kindTotals counts the recruitable kinds (type minus 14) the player
                        // already owns, adding counts[0] of each owning piece.
                        int[] kindTotals = new int[11];
                        for (int slot = 0; slot < 41; slot++) {
                            if (pieces[slot] != null && pieces[slot].owner == currentPlayer) {
                                for (int t = 0; t < pieces[slot].types.length; t++) {
                                    int kind;
                                    if ((kind = pieces[slot].types[t] - 14) >= 0) {
                                        kindTotals[kind] += pieces[slot].counts[0];
                                    }
                                }
                            }
                        }
                        int bestValue = -1;
                        byte bestSize = -1;
                        int bestKind = -1;
                        for (int kind = 0; kind < 11; kind++) {
                            // For each kind with a positive cost, a new piece of that size shrinks
                            // one unit at a time until a slot next to the base can take it.
                            // removeUnit returning true ends the attempt, and the kind counts as
                            // unreachable.
                            int cost = skillCost(kind);
                            boolean reachable = false;
                            if (cost > 0) {
                                movingPiece = new Effect(kind + 14, cost, currentPlayer);
                                do {
                                    candidates = findTargets(baseSlot, true, movingPiece);
                                    if (candidates.length > 0) {
                                        reachable = true;
                                        break;
                                    }
                                } while (!movingPiece.removeUnit(kind + 14, null));
                            }
                            if (reachable) {
                                byte size = movingPiece.size;
                                int value;
                                // The value is strength / 12, halved when the player already holds
                                // more of this kind than of the current best. For example,
                                // strength 600 gives 50, or 25 after halving. Ties replace the
                                // best when random(100) < 60.
                                if ((value = movingPiece.strength() / 12
                                        >> (bestKind != -1 && kindTotals[kind] > kindTotals[bestKind] ? 1 : 0)) > bestValue
                                        || value == bestValue && random(100) < 60) {
                                    bestKind = kind;
                                    bestValue = value;
                                    bestSize = size;
                                }
                            }
                        }
                        recruitKind = -1;
                        // The best kind is recruited if any listed condition holds, such as kind
                        // index 4 or more, high threat against this player's levelStep, not being
                        // strongest, few units, or an early level. Otherwise the computer moves
                        // pieces instead.
                        if (bestKind != -1 && (bestKind >= 4 || threatLevel >= levelStep[playerLevel[currentPlayer]] << 4
                                || rank != 1
                                || defence == 0 && threatLevel <= levelStep[playerLevel[currentPlayer]] << 1
                                || threatLevel > (levelStep[playerLevel[currentPlayer]] << 1) + defence
                                        && strength[currentPlayer] < 3000
                                || levelNumber < 3
                                || bestValue > 240 && unitCount[currentPlayer] < 50 || unitCount[currentPlayer] < 10
                                || rank == 4 && bestKind > 4 && strength[currentPlayer] < 5000)) {
                            recruitKind = bestKind + 14;
                        }
                        if (recruitKind != -1) {
                            // The recruit size is lowered by random(recruitSize) when it is above
                            // 1, and may be restored to the full size below.
                            int recruitSize = bestSize;
                            if (bestSize > 1) {
                                recruitSize -= random(recruitSize);
                            }
                            movingPiece = new Effect(recruitKind, recruitSize, currentPlayer);
                            byte choice = -1;
                            candidates = findTargets(baseSlot, true, movingPiece);
                            byte c = 0;
                            // Only the first candidate holding a piece not owned by the current
                            // player is examined. If that piece has an owner, or is weaker than
                            // the recruit, either the base slot (when first and occupied) or that
                            // candidate is chosen; either way the scan stops there.
                            while (c < candidates.length) {
                                if (pieces[candidates[c]] == null || pieces[candidates[c]].owner == currentPlayer) {
                                    c++;
                                    continue;
                                }
                                int power = movingPiece.strength();
                                if (pieces[candidates[c]].owner != -1 || power > pieces[candidates[c]].strength()) {
                                    if (candidates[0] == baseSlot && pieces[candidates[0]] != null) {
                                        choice = 0;
                                    } else if (pieces[baseSlot] == null || pieces[baseSlot].strength() < power) {
                                        choice = c;
                                    }
                                }
                                break;
                            }
                            if (choice == -1) {
                                // Otherwise three scores from scoreSlot are minimised over all
                                // candidates, each starting at 82. Score 2 is preferred when it is
                                // no worse than score 0, then score 0 if that slot is empty, then
                                // score 1.
                                byte[] bestIndex = new byte[3];
                                int[] bestScore = new int[3];
                                for (byte k = 0; k <= 2; k++) {
                                    bestScore[k] = 82;
                                    bestIndex[k] = -1;
                                }
                                for (byte candidate = 0; candidate < candidates.length; candidate++) {
                                    scoreSlot(candidates[candidate]);
                                    for (byte k = 0; k <= 2; k++) {
                                        if (slotScores[k] < bestScore[k]) {
                                            bestScore[k] = slotScores[k];
                                            bestIndex[k] = candidate;
                                        }
                                    }
                                }
                                if (bestIndex[2] != -1 && bestScore[2] <= bestScore[0]) {
                                    choice = bestIndex[2];
                                } else if (bestIndex[0] != -1 && pieces[candidates[bestIndex[0]]] == null) {
                                    choice = bestIndex[0];
                                } else {
                                    choice = bestIndex[1];
                                }
                            }
                            byte destination = candidates[choice];
                            // The full size is used again when the destination holds a hostile
                            // piece, or is empty with a slot kind from 4 to 9.
                            if (recruitSize < bestSize && (pieces[destination] != null && pieces[destination].owner != currentPlayer
                                    || pieces[destination] == null && pieceKinds[destination] >= 4
                                            && pieceKinds[destination] <= 9)) {
                                movingPiece = new Effect(recruitKind, bestSize, currentPlayer);
                            }
                            moveUnit((byte) baseSlot, (byte) destination, true);
                        } else {
                            movingPiece = null;
                            cooldown = -1;
                            subState = 1;
                        }
                    }
                    // Movement: each tick moves at most one own piece with moveState 0. The scan
                    // skips pieces with no reachable slot, picks a target, then steps toward it.
                    if (subState == 1) {
                        byte targetIndex = -1;
                        byte slot = 0;
                        while (true) {
                            if (slot < 41) {
                                if (pieces[slot] == null || pieces[slot].owner != currentPlayer
                                        || pieces[slot].moveState != 0) {
                                    slot++;
                                    continue;
                                }
                                targetIndex = -1;
                                candidates = findTargets(slot, false, pieces[slot]);
                                if (candidates.length <= 0) {
                                    slot++;
                                    continue;
                                }
                                scoreSlot(slot);
                                // A target equal to plannedSlots[3] is dropped when threatLevel is
                                // below (levelStep >> 1) / 4.
                                if (pieces[slot].target == plannedSlots[3]
                                        && threatLevel < (levelStep[playerLevel[currentPlayer]] >> 1) / 4) {
                                    pieces[slot].target = -1;
                                }
                                int power = pieces[slot].strength() * 120;
                                // An adjacent hostile piece weaker than 120 times this piece's
                                // strength becomes a direct move. The last such candidate in the
                                // list wins, and a set plannedSlots[1] target limits the choice to
                                // that slot.
                                for (byte c = 0; c < candidates.length; c++) {
                                    if (pieces[candidates[c]] != null && pieces[candidates[c]].owner != currentPlayer
                                            && (pieces[slot].target != plannedSlots[1] || pieces[slot].target == candidates[c])
                                            && power > pieces[candidates[c]].strength()) {
                                        targetIndex = c;
                                    }
                                }
                                // With no direct move and threat above the level step, a piece
                                // stronger than the defence targets the base, if the base is empty
                                // or the preview merge with it returns 0.
                                if (targetIndex == -1 && threatLevel > levelStep[playerLevel[currentPlayer]] && power > defence
                                        && (pieces[baseSlot] == null || pieces[slot].attack(pieces[baseSlot], true) == 0)) {
                                    pieces[slot].target = (byte) baseSlot;
                                }
                                // When the piece has no target, or its target's kind matches
                                // neither plan entry, fallbacks are tried in order:
                                // plannedSlots[4] or [1], then [0] if slotScores[0] is at most 4
                                // (or 8 when stronger than its owner), then [3], then [5] with
                                // more than 10 units, else [2].
                                if (pieces[slot].target == -1 || pieceKinds[pieces[slot].target] != plannedSlots[4]
                                        && pieceKinds[pieces[slot].target] != plannedSlots[1]) {
                                    if (power <= levelStep[pieceOwners[plannedSlots[1]]] * 50 && slotScores[1] > 4) {
                                        if (plannedSlots[4] != -1 && slotScores[0] * 150 > slotScores[4] * 100) {
                                            int level;
                                            // Finds the index of plannedSlots[4]'s kind in
                                            // skillKinds; the power needed grows as levelStep at
                                            // that index times 80.
                                            for (level = 0; level < 8 && pieceKinds[plannedSlots[4]] != skillKinds[level]; level++) {}
                                            if (power > levelStep[level] * 80) {
                                                pieces[slot].target = plannedSlots[4];
                                            }
                                        }
                                    } else {
                                        pieces[slot].target = plannedSlots[1];
                                    }
                                    if (pieces[slot].target == -1) {
                                        if (plannedSlots[0] != -1 && slotScores[0]
                                                <= 4 << (strength[currentPlayer] > strength[pieces[plannedSlots[0]].owner] ? 1 : 0)) {
                                            if (power > pieces[plannedSlots[0]].strength() * 100) {
                                                pieces[slot].target = plannedSlots[0];
                                            } else {
                                                int distance;
                                                // pathDistance measures from the slot the planned
                                                // enemy moves to when its moveState is not 50. The
                                                // piece heads to plannedSlots[3] only if that enemy
                                                // is within 4 steps and not getting closer.
                                                int pathDistance = distance = moveCost(plannedSlots[0], plannedSlots[3]);
                                                if (pieces[plannedSlots[0]].moveState != 50) {
                                                    pathDistance = moveCost(plannedSlots[0] + pieces[plannedSlots[0]].moveState,
                                                            plannedSlots[3]);
                                                }
                                                if (distance < 4 && distance <= pathDistance) {
                                                    pieces[slot].target = plannedSlots[3];
                                                }
                                            }
                                        }
                                        if (pieces[slot].target == -1) {
                                            if (plannedSlots[5] != -1 && unitCount[currentPlayer] > 10) {
                                                pieces[slot].target = plannedSlots[5];
                                            } else {
                                                pieces[slot].target = plannedSlots[2];
                                            }
                                        }
                                    }
                                }
                                // A target equal to the piece's own slot marks it done with
                                // moveState 50 and clears the target.
                                if (pieces[slot].target == slot) {
                                    pieces[slot].moveState = 50;
                                    pieces[slot].target = -1;
                                    slot++;
                                    continue;
                                }
                                if (pieces[slot].target == -1) {
                                    slot++;
                                    continue;
                                }
                                // Without a direct move, the step goes to the candidate with the
                                // smallest moveCost to the target, starting from 54.
                                if (targetIndex == -1) {
                                    slotScores[0] = 54;
                                    for (byte c = 0; c < candidates.length; c++) {
                                        int distance;
                                        if ((distance = moveCost(pieces[slot].target, candidates[c])) < slotScores[0]) {
                                            slotScores[0] = distance;
                                            targetIndex = c;
                                        }
                                    }
                                }
                                movingPiece = pieces[slot];
                                moveUnit(slot, candidates[targetIndex], false);
                            }
                            // If the scan ends without a move and recruiting did not run this tick
                            // (recruitKind still 25), recruiting is tried next; otherwise the turn
                            // passes through advanceTurn.
                            if (targetIndex == -1) {
                                if (recruitKind == 25) {
                                    subState = 0;
                                    break;
                                }
                                advanceTurn();
                                return;
                            }
                            break;
                        }
                    }
                }
            } else if (subState == 2) {
                // subState 2 animates the move. actionTimer -2 moves the piece, lower values count
                // down to the merge or combat, and values from 20 count down to the result step.
                if (actionTimer <= -2) {
                    if (actionTimer == -2) {
                        // The moving piece travels in 8.8 fixed point toward the target slot.
                        int toleranceX = (dragDx > 0 ? 1 : -1) * (dragDx >> 1) + 1;
                        int toleranceY = (dragDy > 0 ? 1 : -1) * (dragDy >> 1) + 1;
                        if (moveX <= (pieceX[targetSlot] << 8) + toleranceX && moveX >= (pieceX[targetSlot] << 8) - toleranceX
                                && moveY <= (pieceY[targetSlot] << 8) + toleranceY
                                && moveY >= (pieceY[targetSlot] << 8) - toleranceY) {
                            moveX = pieceX[targetSlot] << 8;
                            moveY = pieceY[targetSlot] << 8;
                            actionTimer = 20;
                            if (subMode == 43) {
                                selectedIndex = movingPiece.kind - 14;
                            }
                            // An empty target is occupied directly when the slot has no kind, is
                            // an own kind-11 slot, has kind 10, or the scene is 49. actionLimit is
                            // then set very high and the tiles repaint.
                            if (pieces[targetSlot] == null && (pieceKinds[targetSlot] == -1
                                    || pieceKinds[targetSlot] == 11 && pieceOwners[targetSlot] == currentPlayer
                                    || pieceKinds[targetSlot] == 10 || sceneId == 49)) {
                                pieces[targetSlot] = movingPiece;
                                movingPiece = null;
                                pieceOwners[targetSlot] = pieces[targetSlot].owner;
                                actionLimit = 1000000;
                                redraw = true;
                            } else if (pieceKinds[targetSlot] == 0) {
                                // A kind-0 slot removes each type-24 unit from the moving piece.
                                // If removeUnit returns true the piece is gone; otherwise it is
                                // adjusted by -5 per unit, for example 3 units give adjust(-15).
                                int trapIndex = -1;
                                for (int t = 0; t < movingPiece.types.length; t++) {
                                    if (movingPiece.types[t] == 24) {
                                        trapIndex = t;
                                        break;
                                    }
                                }
                                if (trapIndex != -1) {
                                    byte count = movingPiece.counts[trapIndex];
                                    for (int n = 0; n < count; n++) {
                                        if (movingPiece.removeUnit(24, null)) {
                                            movingPiece = null;
                                            break;
                                        }
                                    }
                                    if (movingPiece != null) {
                                        movingPiece.adjust(count * -5);
                                    }
                                }
                            }
                            // Meeting an own piece starts a countdown to the merge. -3 waits 12
                            // ticks when source and target are the same slot, while -15 resolves
                            // on the next tick.
                            if (pieces[targetSlot] != null && movingPiece != null && pieces[targetSlot].owner == currentPlayer) {
                                actionTimer = sourceSlot == targetSlot ? -3 : -15;
                            }
                        } else {
                            if (moveX > (pieceX[targetSlot] << 8) + toleranceX || moveX < (pieceX[targetSlot] << 8) - toleranceX) {
                                moveX += dragDx;
                            }
                            if (moveY > (pieceY[targetSlot] << 8) + toleranceY || moveY < (pieceY[targetSlot] << 8) - toleranceY) {
                                moveY += dragDy;
                            }
                        }
                    } else {
                        actionTimer--;
                        if (actionTimer <= -15) {
                            // attack(..., false) resolves the meeting for real, and its result
                            // feeds adjust on the target. The timer then restarts at 20 for the
                            // result step.
                            int result = pieces[targetSlot].attack(movingPiece, false);
                            pieces[targetSlot].adjust(result);
                            movingPiece = null;
                            actionTimer = 20;
                        }
                    }
                } else {
                    actionTimer--;
                    // After the 21-tick countdown from 20 the outcome is shown. flags[12] holds
                    // progress bits indexed like skillKinds.
                    if (actionTimer <= -1) {
                        nextSubState = 0;
                        int progress = flags[12];
                        animating = true;
                        if (movingPiece != null || sceneId == 49) {
                            subMode = 44;
                        }
                        if (movingPiece == null) {
                            // In scene 49, messageKind moves between 4 and 5, and levels 20 and 30
                            // set up their next task. The level message is 31 + level +
                            // messageKind, for example 55 at level 20 with kind 4.
                            if (sceneId == 49) {
                                if (messageKind == 4) {
                                    messageKind = 5;
                                } else {
                                    if (levelNumber == 20) {
                                        pieces[targetSlot].moveState = 0;
                                    } else if (levelNumber == 30) {
                                        int kind = 14 + random(11);
                                        pieces[19] = new Effect(kind, 1, 1);
                                        pieces[19].attack(new Effect(6, 1, -1), false);
                                        actionLimit = 1000000;
                                        paintTiles();
                                    }
                                    messageKind = 4;
                                }
                                showMessage(31 + levelNumber + messageKind, null, null, false);
                            } else if (pieceKinds[targetSlot] == 10 && pieces[targetSlot].moveState != 50) {
                                adjustResource(currentPlayer, 100, 1, 1);
                            }
                            // A finished recruit (subMode 43) reopens the recruit menu and sets
                            // pendingAction to 1001001.
                            if (subMode == 43) {
                                openMenu(43);
                                pendingAction = 1001001;
                            }
                        } else if (pieces[targetSlot] != null) {
                            if (sceneId != 49) {
                                // A computer move onto a piece with no owner, or an inactive
                                // owner, starts skill 27 at once, and so does bit 2 of flags[6].
                                // Otherwise message 27 is shown with title text 151.
                                if (!humanTurn && (pieces[targetSlot].owner == -1 || playerActive[pieces[targetSlot].owner] == 0)) {
                                    beginSkill(27);
                                    return;
                                }
                                if ((flags[6] & 4) != 0) {
                                    beginSkill(27);
                                    return;
                                }
                                showMessage(27, text(151), text(27, true), false);
                            } else {
                                if (messageKind == 4) {
                                    messageKind = 5;
                                } else {
                                    messageKind = 4;
                                    pieces[17] = new Effect(17, 1, 1);
                                }
                                showMessage(31 + levelNumber + messageKind, null, null, false);
                            }
                        } else if (pieceKinds[targetSlot] == 11) {
                            if (!humanTurn && playerActive[pieceOwners[targetSlot]] == 0) {
                                beginSkill(111);
                                return;
                            }
                            if ((flags[6] & 4) != 0) {
                                beginSkill(111);
                                return;
                            }
                            showMessage(111, text(151), text(111, true), false);
                        } else if (pieceKinds[targetSlot] != -1) {
                            // For other slot kinds, the title is text 61 + kind up to its '*', the
                            // body is text 113 + kind, and the code is 100 + kind. Kinds 0 and 2
                            // set confirm and fall through into the default search.
                            String nameText = text(61 + pieceKinds[targetSlot]);
                            String title = nameText.substring(0, nameText.indexOf(42));
                            String body = text(113 + pieceKinds[targetSlot]);
                            boolean confirm = false;
                            boolean undiscovered = false;
                            boolean showHint = false;
                            int code = 100 + pieceKinds[targetSlot];
                            int hintIndex = -1;
                            switch (pieceKinds[targetSlot]) {
                                case 0:
                                case 2:
                                    confirm = true;
                                default:
                                    // The slot kind's index in skillKinds selects a progress bit.
                                    // A clear bit sets undiscovered. A set bit allows a hint for
                                    // unit kinds 14 and above, and extra text on a human turn
                                    // unless bit 2 of flags[6] is set.
                                    for (int k = 0; k < 8; k++) {
                                        if (skillKinds[k] == pieceKinds[targetSlot]) {
                                            if (!(undiscovered = (progress & 1 << k) == 0)) {
                                                if (movingPiece.kind >= 14) {
                                                    hintIndex = k + 6;
                                                }
                                                if (humanTurn) {
                                                    if ((flags[6] & 4) == 0) {
                                                        showHint = true;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                case 1:
                                    // Kind 1 needs 2000 gold; with less, the code becomes 24 and
                                    // the undiscovered text is used.
                                    if (playerGold[currentPlayer] < 2000) {
                                        code = 24;
                                        undiscovered = true;
                                        break;
                                    }
                                    confirm = true;
                                    break;
                            }
                            int star;
                            // The body is split at '*'. When undiscovered it keeps the part after
                            // the '*', and for kind 8 then keeps the text after '/' if progress
                            // bit 8 is clear and before it if set. Otherwise it keeps the part
                            // before the '*', followed by a hint line from text 123 with <V>
                            // replaced.
                            if ((star = body.indexOf(42)) != -1) {
                                if (undiscovered) {
                                    body = body.substring(star + 1);
                                    if (pieceKinds[targetSlot] == 8) {
                                        int slash = body.indexOf(47);
                                        if ((progress & 0x100) == 0) {
                                            body = body.substring(slash + 1);
                                        } else {
                                            body = body.substring(0, slash);
                                        }
                                    }
                                } else {
                                    body = body.substring(0, star);
                                    if (hintIndex != -1) {
                                        String hintText = text(hintIndex + 36);
                                        String hintName = hintText.substring(0, hintText.indexOf(42));
                                        body = new StringBuffer().append(body).append("\\N")
                                                .append(replaceToken(text(123), "<V>", hintName)).toString();
                                    }
                                }
                            }
                            if (!undiscovered) {
                                body = new StringBuffer().append(body).append(text(100 + pieceKinds[targetSlot], showHint))
                                        .toString();
                            }
                            showMessage(code, title, body, confirm);
                        }
                        if (subState == 2) {
                            subState = 0;
                        }
                    }
                }
            }
            // subState 3 runs the open dialog. Accept and decline come from a 26-tick auto-accept
            // in the tutorial, from fixed rules on the computer's turn, or from the soft and fire
            // keys.
            if (subState == 3) {
                boolean closeDialog = pendingCode == -1;
                boolean accept = false;
                boolean decline = false;
                if (sceneId == 49 && (pendingCode < 29 || pendingCode >= 100) && messageKind != 4 && pendingCode != 20) {
                    if (++cooldown > 25) {
                        accept = true;
                        cooldown = 0;
                    }
                } else if (!humanTurn && pendingCode != 20 && pendingCode != 27 && pendingCode != 111) {
                    // On the computer's turn, codes 20, 27 and 111 are left to the keys. Code 25
                    // accepts if the preview attack returns 0, code 101 accepts if it is
                    // affordable, and any other code accepts.
                    switch (pendingCode) {
                        case 25:
                            accept = pieces[targetSlot].attack(movingPiece, true) == 0;
                            break;
                        case 101:
                            {
                                boolean canAfford;
                                // Code 101 is refused when progress bit 10 + player is set and
                                // that player's byte in flags[14] is 2 or more; for player 2 these
                                // are bit 12 and bits 16 to 23. The price is 3000, 4000 or 6000
                                // gold for level types 3, 2 and others.
                                if ((flags[12] & 1 << 10 + currentPlayer) != 0) {
                                    if ((flags[14] >> (currentPlayer << 3) & 0xff) >= 2) {
                                        canAfford = false;
                                    } else {
                                        canAfford = true;
                                    }
                                } else {
                                    canAfford = true;
                                }
                                if (canAfford) {
                                    int price = typeLevels[playerLevel[currentPlayer]] == 3 ? 3
                                            : typeLevels[playerLevel[currentPlayer]] == 2 ? 4 : 6;
                                    accept = playerGold[currentPlayer] >= price * 1000;
                                }
                                break;
                            }
                        default:
                            accept = true;
                            break;
                    }
                    decline = !accept;
                } else {
                    accept = keyLeftSoft | keyFire | keyAction;
                    decline = keyRightSoft;
                    infoPanel.update();
                    if (accept) {
                        stateTime = 0;
                    }
                }
                if (accept) {
                    clearInput();
                    stateTime = -1;
                    // Codes below 22 each own one bit of actionFlags, which is cleared on accept;
                    // for example, code 3 subtracts 8.
                    if (pendingCode < 22 && pendingCode != -1) {
                        actionFlags -= 1 << pendingCode;
                    }
                    switch (pendingCode) {
                        case 0:
                            closeDialog = true;
                            break;
                        // Code 20 leaves the game. In campaign scene 49 it goes to state 49 with
                        // nextScreen 0; otherwise it goes to state 8, with nextScreen 12 outside
                        // scene 49.
                        case 20:
                            clearSelections();
                            hasTitle = true;
                            if (sceneId != 49) {
                                nextScreen = 12;
                            } else if (campaignMode) {
                                nextScreen = 0;
                                gotoState(49);
                                return;
                            }
                            gotoState(8);
                            return;
                        case 22:
                            subMode = 44;
                            advanceTurn();
                            break;
                        case 24:
                            isSelectable = false;
                            beginSkill(101);
                            closeDialog = true;
                            break;
                        case 25:
                            setMessage(!humanTurn ? -1 : sceneId == 49 ? 88 : 110, 14, -1, false);
                            moveUnit(sourceSlot, targetSlot, subMode == 43);
                            break;
                        case 26:
                            if (subMode == 44) {
                                nextSubState = 0;
                                candidates = null;
                            } else {
                                nextSubState = 1;
                            }
                            closeDialog = true;
                            break;
                        default:
                            if (pendingCode != -1 && (pendingCode < 29 || pendingCode >= 100)) {
                                // Codes 101 to 109 with their progress bit clear place the moving
                                // piece on the slot. Code 108 with bit 8 set also clears that bit,
                                // resets the board and calls adjustResource with 5000.
                                if (pendingCode > 100 && pendingCode < 110) {
                                    int progress = flags[12];
                                    boolean undiscovered = false;
                                    for (int k = 0; k < 8; k++) {
                                        if (skillKinds[k] == pieceKinds[targetSlot]) {
                                            undiscovered = (progress & 1 << k) == 0;
                                            break;
                                        }
                                    }
                                    if (undiscovered) {
                                        pieces[targetSlot] = movingPiece;
                                        movingPiece = null;
                                        pieceOwners[targetSlot] = pieces[targetSlot].owner;
                                        redraw = true;
                                        actionLimit = 1000000;
                                        closeDialog = true;
                                        if (pendingCode == 108 && (progress & 0x100) != 0) {
                                            flags[12] = progress - 256;
                                            resetBoard();
                                            adjustResource(currentPlayer, 5000, 1, 1);
                                        }
                                    }
                                } else if (pendingCode == 19) {
                                    // Code 19 closes without a skill when the player's bit 26 +
                                    // player in flags[12] is set, and that bit is cleared.
                                    int progress = flags[12];
                                    int bit = 1 << 26 + currentPlayer;
                                    if ((progress & bit) != 0) {
                                        flags[12] = progress - bit;
                                        closeDialog = true;
                                    }
                                }
                                // Otherwise the skill for the code starts. The method returns at
                                // once unless the state is still 44 on a human turn, in which case
                                // the dialog closes.
                                if (!closeDialog) {
                                    isSelectable = pendingCode == 101;
                                    beginSkill(pendingCode);
                                    if (state == 44 && humanTurn) {
                                        closeDialog = true;
                                        break;
                                    }
                                    return;
                                }
                                break;
                            }
                            if (pendingCode == 29) {
                                showMessage(35, null, null, false);
                                break;
                            }
                            if (pendingCode == 30) {
                                showMessage(41, null, null, false);
                                break;
                            }
                            // messageKind 5 ends a tutorial task. levelNumber rises by 10 and the
                            // board is rearranged for the next lesson; at 50 the tutorial ends.
                            if (messageKind == 5) {
                                // Tutorial: set up the board for the next lesson.
                                levelNumber += 10;
                                switch (levelNumber) {
                                    case 10:
                                        // Level 10 undoes the +41 marks the panel step put on
                                        // candidates, makes every listed slot ownerless, and gives
                                        // the slot stored in playerSkills[1] to the current
                                        // player.
                                        for (int c = 0; c < candidates.length; c++) {
                                            pieceOwners[candidates[c] - (candidates[c] < 41 ? 0 : 41)] = -1;
                                        }
                                        candidates = null;
                                        pieceOwners[playerSkills[1]] = currentPlayer;
                                        showMessage(30, text(124), text(141), false);
                                        break;
                                    case 20:
                                        {
                                            byte[] cells = findTargets(12, false, null);
                                            pieces[12] = null;
                                            for (int c = 0; c < cells.length; c++) {
                                                pieceOwners[cells[c]] = -1;
                                                pieces[cells[c]] = null;
                                            }
                                            pieces[17] = new Effect(14 + random(11), 5, 1);
                                            pieceOwners[17] = 1;
                                            break;
                                        }
                                    case 30:
                                        {
                                            pieceOwners[17] = -1;
                                            byte[] cells = findTargets(18, true, null);
                                            for (int c = 0; c < cells.length; c++) {
                                                pieceOwners[cells[c]] = -1;
                                                pieces[cells[c]] = null;
                                            }
                                            byte[] enemyCells = findTargets(19, true, null);
                                            for (int c = 0; c < enemyCells.length; c++) {
                                                int kind;
                                                int size;
                                                // Around slot 19, slots 16, 19 and 21 get a random
                                                // unit kind with sizes 4, 1 and 3, and other
                                                // neighbours get kind 7 + random(7) of size 1. Every
                                                // cell after the first is marked done with moveState
                                                // 50.
                                                switch (enemyCells[c]) {
                                                    case 16:
                                                        kind = 14 + random(11);
                                                        size = 4;
                                                        break;
                                                    case 19:
                                                        kind = 14 + random(11);
                                                        size = 1;
                                                        break;
                                                    case 21:
                                                        kind = 14 + random(11);
                                                        size = 3;
                                                        break;
                                                    default:
                                                        kind = 7 + random(7);
                                                        size = 1;
                                                        break;
                                                }
                                                pieces[enemyCells[c]] = new Effect(kind, size, 1);
                                                pieceOwners[enemyCells[c]] = 1;
                                                if (c != 0) {
                                                    pieces[enemyCells[c]].moveState = 50;
                                                }
                                            }
                                            break;
                                        }
                                    case 40:
                                        {
                                            byte[] cells = findTargets(19, true, null);
                                            for (int c = 0; c < cells.length; c++) {
                                                pieceOwners[cells[c]] = -1;
                                                pieces[cells[c]] = null;
                                            }
                                            byte[] enemyCells = findTargets(17, true, null);
                                            for (int c = 0; c < enemyCells.length; c++) {
                                                // Owners cycle as (c + 1) & 3, so cells 0 to 3 go to
                                                // players 1, 2, 3 and 0. The first cell gets a
                                                // random unit kind and the others get kind 16.
                                                pieces[enemyCells[c]] = new Effect(c == 0 ? 14 + random(11) : 16, 1, c + 1 & 3);
                                                pieceOwners[enemyCells[c]] = (byte) (c + 1 & 3);
                                            }
                                            break;
                                        }
                                    case 50:
                                        if (campaignMode) {
                                            nextScreen = 0;
                                            hasTitle = true;
                                            gotoState(49);
                                            return;
                                        }
                                        beginSkill(36);
                                        return;
                                    default:
                                        break;
                                }
                                cooldown = 0;
                                actionLimit = 1000000;
                                paintTiles();
                                if (levelNumber != 10) {
                                    showMessage(31 + levelNumber + 1, null, null, false);
                                }
                                return;
                            }
                            if (messageKind == 4) {
                                // At messageKind 4 on levels 30 and 40, the cursor moves onto slot
                                // 19 or 17, 3 pixels above its base point.
                                if (levelNumber == 30 || levelNumber == 40) {
                                    int slot = levelNumber == 30 ? 19 : 17;
                                    cursorWorldX = scrollX + pieceX[slot];
                                    cursorWorldY = scrollY + pieceY[slot] - 3;
                                }
                                closeDialog = true;
                                break;
                            }
                            closeDialog = true;
                            break;
                    }
                    if (!closeDialog) {
                        nextSubState = 0;
                    }
                } else if (decline) {
                    clearInput();
                    switch (pendingCode) {
                        case 20:
                            actionFlags -= 1 << pendingCode;
                            closeDialog = true;
                            break;
                        case 22:
                            closeDialog = true;
                            break;
                        case 25:
                            nextSubState = 1;
                            closeDialog = true;
                            break;
                        case 100:
                        case 101:
                        case 102:
                            isSelectable = false;
                            cursorY = pendingCode;
                            finishSkill(false, false);
                            closeDialog = true;
                            break;
                        default:
                            break;
                    }
                }
                // Closing restores the saved subState. Code 20 rebuilds the menu with the last
                // entry selected, and other codes restore the map messages. Pending actionFlags at
                // subState 0 open the next queued dialog through applyFlags; otherwise pendingCode
                // and the overlay are cleared.
                if (closeDialog) {
                    subState = nextSubState;
                    nextSubState = 0;
                    if (pendingCode == 20) {
                        buildMenu();
                        menuIndex = menuLabels.length - 1;
                    } else {
                        setMessage(!humanTurn ? -1 : sceneId == 49 ? 88 : 110,
                                sceneId == 49 && subMode == 43 && messageKind != 4 ? -1 : subMode == 43 ? 5 : 14,
                                -1, false);
                    }
                    if (subState == 0 && actionFlags != 0) {
                        applyFlags();
                    } else {
                        pendingCode = -1;
                        overlayImage = null;
                    }
                }
            }
            if (subState == 4) {
                // subState 4 is the piece panel; confirmPending slides it closed by 3 per tick.
                // When it is closed, tutorial level 0 marks every candidate matching the slot's
                // kind with +41, and ends the task with message 36 once none are left unmarked.
                if (confirmPending) {
                    stateTime -= 3;
                    if (stateTime < 0) {
                        if (subMode != 43) {
                            frames = null;
                        }
                        selectedPiece = null;
                        setMessage(sceneId == 49 ? 88 : 110, subMode == 43 ? 5 : 14, -1, false);
                        if (sceneId == 49 && levelNumber == 0) {
                            byte kind = pieceKinds[currentSlot];
                            boolean allFound = true;
                            for (int c = 0; c < 25; c++) {
                                if (candidates[c] < 41) {
                                    if (pieceKinds[candidates[c]] == kind) {
                                        candidates[c] += 41;
                                    } else {
                                        allFound = false;
                                    }
                                }
                            }
                            if (allFound) {
                                subState = 0;
                                showMessage(36, null, null, false);
                                return;
                            }
                        }
                        subState = nextSubState;
                    }
                } else {
                    // Code 23 picks how many units to dismiss, from 1 to the selected count.
                    // Confirming removes that many; keyInfo is reused to hold the last removeUnit
                    // result, and true clears the slot's piece.
                    if (pendingCode == 23) {
                        if (keyLeft | keyRight) {
                            int step = keyRight ? 1 : -1;
                            clearInput();
                            if (direction + step > 0 && direction + step <= selectedPiece.counts[selectedIndex]) {
                                direction += step;
                            }
                        }
                        if (keyFire | keyLeftSoft | keyRightSoft) {
                            pendingCode = -1;
                            if (!keyRightSoft) {
                                clearInput();
                                int oldLength = selectedPiece.types.length;
                                for (int n = 0; n < direction; n++) {
                                    keyInfo = selectedPiece.removeUnit(menuItems[selectedIndex], null);
                                }
                                if (keyInfo) {
                                    pieces[activeIndex2] = null;
                                    nextSubState = 0;
                                } else if (oldLength != selectedPiece.types.length) {
                                    // Rebuild the item strip after a unit type was removed.
                                    itemCount = selectedPiece.types.length;
                                    for (int n = 0; n < itemCount; n++) {
                                        menuItems[n] = selectedPiece.types[n];
                                    }
                                    if (selectedIndex >= itemCount) {
                                        selectedIndex = itemCount - 1;
                                    }
                                    int itemSize = itemHeight + 2;
                                    itemOffsetX = 7 + textWidth("<", 0);
                                    int space = viewWidth - (itemOffsetX << 1);
                                    visibleItems = space / itemSize;
                                    if (visibleItems > itemCount) {
                                        visibleItems = itemCount;
                                    }
                                    if ((visibleItems & 1) == 0) {
                                        visibleItems--;
                                    }
                                    if (visibleItems > 1) {
                                        itemGap = (space - visibleItems * itemSize) / (visibleItems - 1);
                                        if (itemGap > itemSize >> 1) {
                                            itemGap >>= 1;
                                        }
                                    } else {
                                        itemGap = 0;
                                    }
                                    itemOffsetX += space - (visibleItems * itemSize + (visibleItems - 1) * itemGap) >> 1;
                                }
                            } else {
                                clearInput();
                            }
                            setMessage(15, 5, -1, false);
                        }
                    }
                    if (pendingCode == -1) {
                        animateMenu();
                        if (keyLeftSoft && selectedPiece.owner == currentPlayer && sceneId != 49) {
                            clearInput();
                            direction = selectedPiece.counts[selectedIndex];
                            showMessage(23, null, text(22), false);
                        }
                        if (keyRightSoft | keyInfo) {
                            clearInput();
                            confirmPending = true;
                            // stateTime is capped at (headerHeight2 + bottomPad) >> 4 before the
                            // slide back, which then subtracts 3 per tick until it goes below
                            // zero.
                            int limit = headerHeight2 + bottomPad >> 4;
                            if (stateTime > limit) {
                                stateTime = limit;
                            }
                        }
                    }
                }
            }
            // clampView may pull the scroll back, so the tiles repaint only if the scroll still
            // differs after clamping.
            if (oldScrollX != scrollX || oldScrollY != scrollY) {
                clampView();
                if (oldScrollX != scrollX || oldScrollY != scrollY) {
                    redraw = true;
                }
            }
            if (redraw) {
                paintTiles();
            }
            // frameCount and animTimer pause only while the quit dialog (code 20) is open.
            if ((subState != 3 || pendingCode != 20) && state == 44) {
                frameCount++;
                if (animTimer > 0) {
                    animTimer--;
                }
            }
            // Right soft during recruit target choice reopens the recruit menu. Elsewhere it adds
            // bit 21 of actionFlags, only when that bit (0x200000) is clear, so repeated presses
            // never add it twice.
            if (keyRightSoft) {
                if (subState == 1 && subMode == 43) {
                    if (sceneId != 49 || messageKind == 4) {
                        openMenu(43);
                        selectedIndex = movingPiece.kind - 14;
                    }
                } else if (subState != 3 && (subState != 2 || !humanTurn) && (actionFlags & 0x200000) == 0) {
                    if (!humanTurn) {
                        setMessage(-1, -1, 8, true);
                    }
                    actionFlags += 2097152;
                }
                clearInput();
            }
        } else if (state == 46) {
            // Splits text 153 into pages. They are shown from ticks 20, 160, 300 and 440 as page
            // (stateTime - 20) / 140, and cleared at 140, 280, 420 and 580. Left soft skips ahead
            // to tick 600.
            infoPanel.update();
            if (keyLeftSoft && stateTime < 600) {
                clearInput();
                stateTime = 600;
            }
            if (stateTime == 20 || stateTime == 160 || stateTime == 300 || stateTime == 440) {
                String[] pages = splitText(text(153), 8000000, 0);
                infoPanel.setText(pages[(stateTime - 20) / 140]);
            } else if (stateTime == 140 || stateTime == 280 || stateTime == 420 || stateTime == 580) {
                infoPanel.setText("");
            } else if (stateTime == 600) {
                infoPanel.setText(text(31));
                setMessage(1, 2, -1, false);
            }
            if (stateTime > 600) {
                if (keyRightSoft) {
                    hasTitle = true;
                    gotoState(32);
                } else if (keyLeftSoft | keyFire | keyAction) {
                    campaignMode = false;
                    sceneId = 49;
                    hasTitle = true;
                    gotoState(62);
                }
            }
        } else if (state == 50) {
            infoPanel.update();
            // State 50 advances loadStep each tick once the panel is complete; a key completes it
            // at once, and step 26 returns to the main menu.
            if (infoPanel.complete) {
                loadStep++;
            } else if (keyFire | keyAction | keyLeftSoft) {
                clearInput();
                infoPanel.complete = true;
                loadStep++;
            }
            if (loadStep > 25) {
                hasTitle = true;
                gotoState(8);
            }
        } else if (state == 32) {
            animateMenu();
            // When pendingAction is in [1000320, 1001000), bit 0 of flags[6] is cleared and scene
            // 33 loads through state 62.
            if (pendingAction >= 1000320 && pendingAction < 1001000) {
                hasTitle = true;
                int settings;
                if (((settings = flags[6]) & 1) != 0) {
                    settings--;
                }
                flags[6] = settings;
                sceneId = 33;
                gotoState(62);
            }
            if (keyRightSoft) {
                hasTitle = true;
                gotoState(8);
            }
        } else if (state == 43) {
            // Recruit menu. Without a pending dialog it handles selection and closing; with one it
            // runs the count dialog (23), the prompt (43) or a plain acknowledgement.
            if (pendingCode == -1) {
                if (sceneId == 49 && messageKind != 4) {
                    clearInput();
                    if (cooldown == 25) {
                        cooldown = 0;
                        if (messageKind == 1) {
                            if (selectedIndex < 3) {
                                keyRight = true;
                            } else {
                                showMessage(43, null, null, false);
                            }
                        }
                    } else if (pendingAction == 0 || selectedIndex < 2) {
                        cooldown++;
                    }
                }
                animateMenu();
                if (confirmPending) {
                    // Once the closing slide passes the view height, the menu returns to the map
                    // at subState 0.
                    if (dragDy > viewHeight) {
                        setMessage(sceneId == 49 ? 88 : 110, 14, -1, false);
                        subState = 0;
                        state = 44;
                        subMode = 44;
                        frames = null;
                        overlayImage = null;
                    }
                } else if (keyFire | keyLeftSoft | keyAction && pendingAction == 0) {
                    clearInput();
                    boolean affordable;
                    // A positive skillCost opens the count dialog starting at 1 (code 23, text
                    // 81); zero or less shows code 24 with text 84.
                    if (affordable = skillCost(selectedIndex) > 0) {
                        direction = 1;
                    }
                    showMessage(affordable ? 23 : 24, null, text(affordable ? 81 : 84), false);
                } else if (keyRightSoft) {
                    clearInput();
                    confirmPending = true;
                    pendingAction = 1001001;
                }
            } else {
                infoPanel.update();
                int result = -1;
                if (sceneId == 49 && messageKind != 4 && (pendingAction >= 1001000 || pendingCode < 28)) {
                    clearInput();
                    animateMenu();
                    if (cooldown < 25) {
                        cooldown++;
                    }
                }
                if (pendingCode == 23) {
                    // In the tutorial, simulated right presses every 25 ticks raise the count to
                    // 2, and then fire confirms it.
                    if (sceneId == 49 && messageKind != 4 && cooldown == 25) {
                        cooldown = 0;
                        if (direction + 1 <= 2) {
                            keyRight = true;
                        } else if (direction == 2) {
                            keyFire = true;
                        }
                    }
                    if (keyLeft | keyRight) {
                        int step = keyRight ? 1 : -1;
                        clearInput();
                        if (direction + step > 0 && direction + step <= skillCost(selectedIndex)) {
                            direction += step;
                        }
                    }
                    if (keyRightSoft) {
                        result = 0;
                    } else if (keyLeftSoft | keyFire | keyAction) {
                        result = 1;
                        // Confirming builds a recruit of size direction, lists slots reachable
                        // from the source, and returns to state 44 to choose a target in subMode
                        // 43. The tutorial picks a candidate at random(length - 1) + 1 and shows
                        // message 44.
                        movingPiece = new Effect(selectedIndex + 14, direction, currentPlayer);
                        candidates = findTargets(sourceSlot, true, pieces[sourceSlot]);
                        stateTime = -1;
                        subState = 1;
                        subMode = 43;
                        state = 44;
                        if (sceneId == 49 && messageKind != 4) {
                            targetSlot = candidates[random(candidates.length - 1) + 1];
                            showMessage(44, null, null, false);
                            result = -1;
                            clearInput();
                        }
                    }
                } else if (pendingCode == 43) {
                    if (keyFire | keyAction | keyLeftSoft) {
                        clearInput();
                        direction = 1;
                        showMessage(23, null, text(81), false);
                    }
                } else if (keyFire | keyAction | keyLeftSoft) {
                    result = 0;
                }
                if (result != -1) {
                    clearInput();
                    pendingCode = -1;
                    setMessage(result == 1 ? sceneId == 49 ? 88 : 110 : 3, 5, -1, false);
                    if (sceneId == 49 && messageKind != 4) {
                        actionFlags = 0;
                    }
                }
            }
        } else if (state == 42) {
            animateMenu();
            // A choice is taken when pendingAction reaches the range for a non-human picker, or on
            // a key press for a human in scene 33. After side 0 picks, the battle starts if side
            // 1's pick is set and side 1 is not human or its player has one unit; otherwise side 1
            // picks next.
            if (pendingAction >= 1000320 && (sceneId != 33 || !humanFlags[activeIndex])
                    || (keyFire || keyLeftSoft || keyAction) && sceneId == 33 && humanFlags[activeIndex]) {
                clearInput();
                boolean ready = false;
                if (activeIndex == 0) {
                    pickedSlots[0] = (byte) menuItems[selectedIndex];
                    if (pickedSlots[1] != -1 && (!humanFlags[1] || players[1].units.length == 1)) {
                        ready = true;
                    } else {
                        activeIndex++;
                        if (sceneId == 33) {
                            openMenu(42);
                        } else {
                            pendingAction = 0;
                            setMessage(3, 5, -1, false);
                        }
                    }
                } else {
                    pickedSlots[1] = (byte) menuItems[selectedIndex];
                    ready = true;
                }
                if (ready) {
                    // Both sides are built against each other. Picks below 6 load portrait A0 to
                    // A5 into icons[27 + side]; other picks clear that entry and store the id for
                    // state 64, which loads BU for ids of 100 or more.
                    for (int side = 0; side < 2; side++) {
                        sides[side] = buildSlots(pickedSlots[side], pickedSlots[side + 1 & 1], side == 0, humanFlags[side]);
                        int iconSide = side == 0 ^ humanFlags[0] ? 0 : 1;
                        if (pickedSlots[side] < 6) {
                            icons[iconSide + 27] = loadImage(new StringBuffer().append("A").append(pickedSlots[side]).toString());
                        } else {
                            icons[iconSide + 27] = null;
                            iconIds[iconSide] = pickedSlots[side];
                        }
                    }
                    gotoState(64);
                }
            }
        } else if (state == 8) {
            pollInput();
            if (keyLeftSoft || keyFire || keyAction) {
                clearInput();
                hasTitle = true;
                // Main menu: the chosen entry's id in menuItems selects the action, and hasTitle
                // is set before any state change.
                switch (menuItems[menuIndex]) {
                    case 6:
                        if (!toggled) {
                            toggled = true;
                            playSound(0);
                        } else {
                            stopSound();
                            toggled = false;
                        }
                        setMenuLabel(menuIndex, new StringBuffer().append(text(9)).append(": ")
                                .append(text(toggled ? 10 : 11)).toString());
                        break;
                    case 12:
                        sceneId = 33;
                        gotoState(62);
                        break;
                    case 13:
                    case 14:
                        nextScreen = menuItems[menuIndex];
                        gotoState(menuItems[menuIndex]);
                        break;
                    case 22:
                        sceneId = 22;
                        showDialog(text(155), text(1), text(2), demoMode ? 67 : 66, state, false);
                        break;
                    case 33:
                        {
                            // Entry 33 starts the tutorial in demo mode. Otherwise the first start
                            // sets bit 1 of flags[6] and resets the board, and with bit 0 set it
                            // opens a dialog for states 46 and 8 instead of going to state 46.
                            sceneId = demoMode ? 49 : 33;
                            if (demoMode) {
                                campaignMode = false;
                                gotoState(62);
                                break;
                            }
                            int settings;
                            if (((settings = flags[6]) & 2) == 0) {
                                settings += 2;
                                flags[6] = settings;
                                resetBoard();
                            } else if ((settings & 1) != 0) {
                                clearInput();
                                showDialog(text(154), text(1), text(2), 46, 8, false);
                                return;
                            }
                            gotoState(46);
                            break;
                        }
                    case 49:
                        sceneId = 49;
                        nextScreen = 0;
                        gotoState(49);
                        break;
                    case 65:
                        if (demoMode) {
                            hasTitle = true;
                            sceneId = 8;
                            gotoState(67);
                            break;
                        }
                        showDialog(text(165), text(1), text(2), 65, 8, false);
                        break;
                    default:
                        break;
                }
            }
        } else if (state == 13) {
            animator.update();
            if (keyRightSoft) {
                hasTitle = true;
                nextScreen = state;
                gotoState(8);
            }
        } else if (state == 49) {
            pollInput();
            if (keyRightSoft) {
                hasTitle = true;
                nextScreen = 49;
                gotoState(8);
            } else if (keyLeftSoft || keyFire || keyAction) {
                hasTitle = true;
                campaignMode = true;
                if (menuIndex == 0) {
                    gotoState(62);
                } else {
                    playerActive = new byte[4];
                    for (int player = 0; player < 4; player++) {
                        playerActive[player] = 1;
                    }
                    playerLevel = new byte[4];
                    currentPlayer = 1;
                    humanTurn = true;
                    levelNumber = 40 + menuIndex * 10;
                    beginSkill(31 + levelNumber / 10);
                }
            }
        }
        // This chain is tested after the one above, so a state set to 14, or to 70 through 76,
        // earlier in this call is handled in the same tick.
        if (state == 14) {
            pollInput();
            if (keyRightSoft) {
                if (subMode == 8) {
                    hasTitle = true;
                    nextScreen = state;
                    gotoState(8);
                    return;
                }
                clearInput();
                buildMenu();
                menuIndex = menuLabels.length - 2;
                return;
            }
            if (keyLeftSoft || keyFire || keyAction) {
                nextScreen = 0;
                if (subMode == 8) {
                    hasTitle = true;
                    // Page states are 70 plus the entry index, so entry 2 opens state 72; right
                    // soft there returns to 14 with nextScreen set to the entry.
                    gotoState(menuIndex + 70);
                    return;
                }
                clearInput();
                showPage(menuIndex + 70);
                return;
            }
        } else if (state >= 70 && state <= 76) {
            animator.update();
            if (keyRightSoft) {
                animator.focus = null;
                nextScreen = state - 70;
                if (subMode == 8) {
                    hasTitle = true;
                    gotoState(14);
                    return;
                }
                clearInput();
                overlayImage = subMode == 11 ? icons[29] : null;
                showPage(14);
                return;
            }
        } else if (state == 67) {
            animator.update();
            // State 67 leaves on right soft, or after 250 ticks unless the scene is 8. It goes to
            // the main menu for scene 8 and to state 66 otherwise; left soft opens state 65 if
            // hasPurchaseUrl returns true.
            if (keyRightSoft || sceneId != 8 && stateTime > 250) {
                nextScreen = 65;
                hasTitle = true;
                gotoState(sceneId == 8 ? 8 : 66);
                return;
            }
            if (keyLeftSoft) {
                clearInput();
                if (hasPurchaseUrl()) {
                    gotoState(65);
                    return;
                }
            }
        } else if (state == 66) {
            animator.update();
            // In demo mode, state 66 ignores keys until tick 51 and then finishes at once.
            // Otherwise finish() runs after 125 ticks, or on right soft when hasPurchaseUrl
            // returns true, and left soft opens state 65.
            if (!demoMode || stateTime > 50) {
                if (keyRightSoft && hasPurchaseUrl() || stateTime > (demoMode ? 50 : 125)) {
                    finish();
                    return;
                }
                if (keyLeftSoft) {
                    clearInput();
                    if (hasPurchaseUrl()) {
                        gotoState(65);
                        return;
                    }
                }
            }
        } else if (state == 30) {
            animator.update();
            // State 30 is a generic prompt. Right soft goes to commandTarget, either through
            // gotoState or by restoring the saved message and assigning state. Left soft with 51
            // forces a game end with round 0, and endReason 2 when players exist or 0 otherwise.
            if (keyRightSoft && commandTarget != -1) {
                if (commandDirect) {
                    hasTitle = true;
                    gotoState(commandTarget);
                    return;
                }
                setMessage(commandLabel, commandTextX, commandTextY, commandFlag);
                state = commandTarget;
                clearInput();
                return;
            }
            if (keyLeftSoft && leftSoftState != -1) {
                if (leftSoftState == 51) {
                    board.round = 0;
                    board.endReason = players != null ? 2 : 0;
                    stateTime = 0;
                    state = 51;
                    return;
                }
                hasTitle = true;
                gotoState(leftSoftState);
            }
        }
    }
}
