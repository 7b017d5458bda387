/*
 * Switches the screen into a numbered state and loads what that state needs. Most states first
 * drop the previous state's images, tables and board data and run the garbage collector; state 44
 * keeps them because it builds on data loaded by state 62. A pending title message can divert the
 * call to state 7, with the requested state saved in returnState. The state then loads its own
 * data, such as the board, the map records read from "FP", the saved game, menus or text pages.
 * The busy flag is cleared while this runs and set again at the end.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds each state's resources in fields, so that enterState can release them by setting them to
 * null and reload them for the next state.
 */
public final class BattleScreen extends BaseScreen {
  /**
   * State requested when a title message diverted the transition to state 7.
   */
  private int returnState;
  /**
   * One-shot flag: the next enterState call shows message 8, goes to state 7 instead of the
   * requested state, and clears the flag.
   */
  private boolean hasTitle;
  private Image backgroundImage;
  private int loadStep;
  public int footerHeight;
  private String leftLabel;
  private boolean animating;
  private TextPanel animator;
  public TextPanel infoPanel;
  private boolean isSelectable;
  private boolean hasBackdrop;
  private Image arrowImage;
  private int headerHeight;
  private boolean isMultiLine;
  private MIDlet midlet;
  /**
   * Kept across states 11, 42, 44 and 50 and the states that leave the first switch early; state
   * 11 passes it to the board and uses entry 29 as the page image.
   */
  private Image icons[];
  public int iconIds[];
  /**
   * Picks the board start-up mode in state 11 and the text shown in state 64.
   */
  private int currentSlot;
  private int selectedIndex;
  private int headerHeight2,listY2;
  private int cursorWorldX,cursorWorldY;
  private int actionLimit;
  private Image cursorImage,buttonImage;
  private AnimatedSprite mapLayer;
  private Image cursorImage2;
  private Graphics gfx;
  public AnimatedSprite leftMenu,buildingLayer;
  private Image frames[];
  /**
   * Bounding box of each of the 41 map positions, computed in state 44 and dropped on entry to any
   * other state.
   */
  public int regionMinX[],regionMinY[],regionMaxX[],regionMaxY[];
  private int messageKind;
  private byte selection;
  private int actionTimer;
  /**
   * Cursor anchor restored from a saved game, in fixed point with 8 fractional bits (position
   * shifted left by 8).
   */
  private int anchorY,cursorY2;
  private int animTimer;

  private void enterState(int state) {
    // Cleared while the transition runs; set again at the end of the method, or on the state-7
    // diversion.
    busy = false;
    hasBackdrop = false;
    try {
      Thread.sleep(200);
    } catch (Throwable e) {
    }

    this.state = state;
    arrowImage = null;
    // State 44 skips this release because its setup reads mapLayer and the tables loaded by state
    // 62.
    if (this.state != 44) {
      backgroundImage = null;
      pageImage = null;
      tileImage = null;
      cursorImage2 = null;
      cursorImage = null;
      buttonImage = null;
      // The menu layers survive only into state 11 or while isMultiLine is set.
      if (this.state != 11 && !isMultiLine) {
        leftMenu = null;
        buildingLayer = null;
      }
      mapLayer = null;
      sparkles = null;
      effects = null;
      slotKinds = null;

      pickList = null;    
      posX = null;
      posY = null;
      posKind = null;
      extraCodes = null;
      hintIds = null;
      // Entering state 62 keeps prices, because new-game setup reads prices[order[i]] and only
      // then nulls it.
      if (this.state != 62) {
        prices = null;
      }
      unitKinds = null;
      bonusKinds = null;

      scores = null;
      slotFlags = null;
      
      animator.layoutOwner = null;
      infoPanel.layoutOwner = null;

      // Only the board's contents are released; the object itself is reused in state 11, which
      // creates one only when it is null.
      if (board != null) {
        board.releaseAll();
      }
    }

    resetScreen();
    pendingArg = 0;
    loadStep = 0;
    // Message slot 8 is requested only when a title is pending, which is the case that diverts to
    // state 7 below.
    setMessage(-1,-1,hasTitle ? 8 : -1, hasTitle);
    if (hasTitle) {
      hasTitle = false;
      returnState = state;
      this.state = 7;
      busy = true;
      return;
    }

    // These states keep the icons and skip loading the arrow image and setting the backdrop.
    switch (this.state) {
    case 1:
    case 3:
    case 4:
    case 62:    
    case 64:
    case 65:
    case 66:
      break;

    default:
      // Icons survive into 11, 42, 44 and 50; state 11 needs them for board.loadImages and the
      // page image.
      if (this.state != 44 && this.state != 50 && this.state != 11 && this.state != 42) {
        icons = null;
        iconIds = null;
      }

      switch (this.state) {
      case 1:
      case 6:
      case 11:
      case 32:
      case 42:
      case 44:
      case 46:
      case 50:
       break;

      default:
        // The "L1" arrow is not loaded for state 13, 67 or 70 to 76, but hasBackdrop is still set
        // for those states.
        if (this.state != 13 && (this.state < 70 || this.state > 76) && this.state != 67) {
          arrowImage = loadImage("L1");
        }
        hasBackdrop = true;
        break;
      }
    }

    if (this.state != 44) {
      regionMinX = null;
      regionMinY = null;
      regionMaxX = null;
      regionMaxY = null;
      frames = null;
    }

    // Collecting twice with a pause in between gives memory freed by the nulling above time to be
    // reclaimed before the new state loads.
    System.gc();

    try {
      Thread.sleep(100);
    } catch (Throwable e) {}

    System.gc();
    if (this.state == 64) {

      // In game mode 49 no slot text is laid out, so only the message is set.
      if (gameMode != 49) {
        infoPanel
            .layoutText(getText(currentSlot,false), margin, 2,
                width - (margin << 1), (height - footerHeight
                    - 2 - 2) - 8, 8, 0, 1,
                0);
      }

      setMessage(-1, -1, 8, true);
    }
    else if (this.state == 11) {

      pendingState = 11;

      pageImage = icons[29];

      lastPick = -1;
      if (board == null) {
        board = new GameBoard(this);
      }

      // Both players share this one board, so a board reused from an earlier game is rewired to
      // them here.
      if (players != null) {
        for (int i = 0; i < 2; i++) {
          players[i].board = board;
        }
      } 

      board.loadImages(width, height, icons);      
      switch (currentSlot) {
      case 11:
        {
          board.startVsAi(0);
        }
        break;

      case 7:
        board.startPlayers(players, playerFlags[0]);
        break;

      case 9:
        board.startTwoPlayer(players);
        break;

      case 1:
        // Level 0 gives 39/10 = 3; level 29 gives 1; level 35 gives 0, which is raised to the
        // minimum of 1.
        int limit = (39 - level) / 10;

        if (limit < 1) {
          limit = 1;
        }

        board.startTimed(100 + randomInt(100), limit);
        break;

      case 3:
        int kinds[] = new int[6];
        int counts[] = new int[6];

        // Only the slot at bonusIndex gets a goal: count bonusValue and a kind clamped to 5..13.
        // Every other slot gets count -1 and kind 0. In mode 33 the kind is level/3, so level 9
        // gives 3, which is raised to 5.
        for (int i = 0; i < 6; i++) {
          if (i == bonusIndex) {
            counts[i] = bonusValue;

            if (gameMode == 33) {
              kinds[i] = level / 3;
            } else {
              kinds[i] = 5 + randomInt(8);
            }

            if (kinds[i] < 5) {
              kinds[i] = 5;
            } else if (kinds[i] > 13) {
              kinds[i] = 13;
            }
          } else {
            counts[i] = -1;
            kinds[i] = 0;
          }
        }

        // The counts are handed to the board before startGoals runs.
        board.imageRemap = counts;
        board.startGoals(kinds);
        break;

      case 4:
        board.startBonusRound(128, -1, 100);
        break;

      case 6:
        int maxAmounts[] = new int[6];
        for (byte i = 0; i < maxAmounts.length; i++) {
          // Level 0 allows 10 and level 12 allows 6; level 15 would give 5, which is raised to 6.
          maxAmounts[i] = 10 - level / 3;

          if (maxAmounts[i] < 6) {
            maxAmounts[i] = 6;
          }
        }

        // Level 0 gives 5 and level 9 gives 2; level 12 would give 1, which is raised to 2.
        int limit2 = 5 - level / 3;

        if (limit2 < 2) {
          limit2 = 2;
        }

        board.startTimeAttack(0x64, maxAmounts, limit2);
        break;
    }

    board.layoutBoard();
    // Slots 7 and 9, the modes started with the players array, go on to 6; every other slot goes
    // on to 5.
    setNextState(currentSlot != 7 && currentSlot != 9 ? 5: 6);
  }
  else if (this.state != 1)         
  {
  
    if (this.state == 3) {
      backgroundImage = loadImage("VG");
 }
    else if (this.state == 4) {
      backgroundImage = loadImage("HOM");
    }      
    else if (this.state == 6) {
      
      animator.layoutText(getText(0),
          margin, footerHeight, width
              - (margin << 1), height
              - (footerHeight << 1), 16,
          0, 1, 0);
      setMessage(1, 2, -1, false);
    }
    else if (this.state == 5) {
      setNextState(0);
    }
    else if (this.state == 62) {
      setMessage(-1, -1, 8, true);
      pendingState = 44;
      animTimer = 0;
      selection = -1;
      stage = 0;
      mainIdx = 0;
      // The "FP" records are read in a fixed order: six unit records (byte, byte, short), of which
      // only the first byte is kept here, then 25 shorts, 8 bonus bytes, 41 position records (x,
      // y, kind), and a count byte followed by that many shorts. State 32 reads the same six unit
      // records.
      DataReader li=openReader("FP");
      unitKinds = new byte[6];
      for (int i = 0; i < 6; i++) {
        unitKinds[i] = (byte) li.readByte();
        li.readByte();
        li.readShort();
      }

      table25 = new short[25];
      for (int i = 0; i < 25; i++) {
        table25[i] = (short) li.readShort();
      }

      bonusKinds = new byte[8];
      for (int i = 0; i < 8; i++) {
        bonusKinds[i] = li.readByte();
      }

      posX = new short[41];
      posY = new short[41];
      posKind = new byte[41];
      for(int i=0; i<41;i++){
                posX[i] = li.readShort();
                posY[i] = li.readShort();
                posKind[i] = li.readByte();
          }
          extraCodes = new short[li.readByte()];
          for (int i = 0; i < extraCodes.length; i++) {
            extraCodes[i] = (short) li.readShort();
          }
          flagsArr = new byte[4];
          costs = new int[4];
          order = new byte[4];
          slotKinds = new byte[41];
          effects = new Effect[41];
          slotOf = new int[4];

          // restore the saved game
          if ((savedValues[6] & 1) != 0 && gameMode != 49) {
            int savedCodes = 0;

            level = savedValues[10];
            startMode = (byte) savedValues[11];
            extraVal = savedValues[17];
            savedCodes = savedValues[18];

            int savedFlags2 = savedValues[19];
            // Four entries are packed one byte each, entry i in bits 8i to 8i+7; for example
            // 0x03020100 unpacks to order {0,1,2,3}.
            for (byte i = 0; i < 4; i++) {
              order[i] = (byte) (savedCodes >> (i << 3));
              flagsArr[i] = (byte) (savedFlags2 >> (i << 3));
              slotOf[i] = savedValues[20 + i];
              costs[i] = savedValues[35 + i];
            }

            flagOn = (flagsArr[startMode] != 0);
            // Indexes 0 to 40 fill slotKinds and effects; index 41 only restores extraEffect.
            // slotKinds are packed four per int from savedValues[24 + i/4], reloaded whenever i is
            // a multiple of 4, so position 40 comes from savedValues[34].
            for (byte i = 0; i < 42; i++) {
              Effect tempEffect = null;

              if (i != 41) {
                int shift;

                if ((shift = (i & 3) << 3) == 0) {
                  savedCodes = savedValues[24 + (i >> 2)];
                }

                slotKinds[i] = (byte) (savedCodes >> shift);
              }

              // Each effect takes three ints starting at 39 + 3i, so index 41 ends at 164, just
              // before posIndex at 165.
              int idx = 39 + i * 3;

              int code;
              // The value 0x40000000 marks an empty slot, which leaves its effect null.
              if ((code = savedValues[idx]) != 0x40000000) {
                int loopCount, value2;

                // The low byte of the second int is the step count. Steps 0 to 2 come from its
                // bytes 1 to 3, and step 3 onward from successive bytes of the third int. Each
                // step byte holds the score in bits 0 to 2 and the id in bits 3 to 7.
                loopCount = ((value2 = savedValues[idx + 1]) & 255);//loop count

                for (int k = 0; k < loopCount; k++) {
                  if (k == 3) {
                    value2 = savedValues[idx + 2];
                  } else {
                    value2 >>= 8;
                  }

                  int score = value2 & 7;
                  int id = value2 >> 3 & 31;

                  if (k == 0) {
                    // The first step creates the effect with byte 2 of code; later steps are
                    // appended to it.
                    tempEffect = new Effect(id, score,
                        (byte) (code >> 16));
                  } else {
                    tempEffect.addStep(id, score);
                  }
                }

                // Byte 0 of code is the code, byte 1 the param, and byte 3 (unsigned shift) the
                // extra value; build runs only after every field is set.
                tempEffect.code = (byte) code;         
                tempEffect.param = (byte) (code >> 8);
                tempEffect.extra = (byte) (code >>> 24);
                
                tempEffect.build();
              }

              if (i == 41) {
                extraEffect = tempEffect;
              } else {
                effects[i] = tempEffect;
              }
            }

            // A restored extra effect resumes stage 2, with the cursor anchored on the saved
            // position.
            if (extraEffect != null) {
              stage = 2;
              posIndex = (byte) savedValues[165];
              anchorY = posX[posIndex] << 8;
              cursorY2 = posY[posIndex] << 8;
              actionTimer = -2;
            }

            // The view offset is stored as two 16-bit halves of savedValues[7], X in the low half
            // and Y in the high half, negated and shifted by 16.
            offX = -(savedValues[7] & 0xffff) + 16;
            offY = -((savedValues[7] >> 16) & 0xffff) + 16;

            cursorWorldX = width >> 1;
            cursorWorldY = height >> 1;
          } else {
            // start a new game
            flagsArr[0] = 1;

            for (int i = 1; i < 4; i++) {
              flagsArr[i] = (byte) (gameMode == 49 ? 1 : 0);
            }

            byte skillTiers[] = new byte[4];

            if (gameMode != 49) {
              order[0] = (byte) selectedIndex;
            } else {
              order[0] = 0;
            }

            skillTiers[0] = 0;

            // Outside mode 49, entries 1 to 3 are drawn again until they differ from every earlier
            // entry, so order holds four distinct values from randomInt(6). In mode 49 order
            // becomes {0,1,2,3}.
            for (byte i = 1; i < 4; i++) {
              if (gameMode != 49) {
                while (true) {
                  order[i] = (byte) randomInt(6);
                  boolean flg = false;

                  for (int j = 0; j < i; j++) {
                    if (order[j] == order[i]) {
                      flg = true;
                      break;
                    }
                  }

                  if (!flg) {
                    break;
                  }
                }
              } else {
                order[i] = i;
              }

              skillTiers[i] = i;
            }

            if (gameMode != 49) {
              savedValues[6] = savedValues[6] + 1;

              // seeds holds the real arrays, not copies, so each swap below permutes order,
              // flagsArr and skillTiers in place.
              byte seeds[][] = new byte[3][4];
              seeds[0] = order;
              seeds[1] = flagsArr;
              seeds[2] = skillTiers;
              int seedCnt = 9 + randomInt(5);
              int seed2 = 0, seed3 = 0;

              // shuffle; the flags reuse the positions drawn for the order
              for (int i = 0; i < seedCnt; i++) {
                for (int j = 0; j < 3; j++) {
                  if (j != 1) {
                    seed2 = (randomInt(80)
                        + randomInt(10 + randomInt(20))) % 4;
                    seed3 = (1 + randomInt(120
                        + randomInt(20))) % 4;

                    // Equal positions would make a no-op swap, so j is stepped back and the pair
                    // is drawn again.
                    if (seed2 == seed3) {
                      j--;
                      continue;
                    }
                  }

                  byte value = seeds[j][seed2];
                  seeds[j][seed2] = seeds[j][seed3];
                  seeds[j][seed3] = value;
                }
              }
            }

            int costTotal = 0;
            int costBits = 0;

            int shift;
            for (int i = 0; i < order.length; i++) {
              // Each entry's byte i in costTotal is 0x41 for unit class 1, 0x32 for class 2 and
              // 0x23 otherwise; costBits byte i is 2 + randomInt(2).
              costs[i] = (gameMode == 49 ? 400 : prices[order[i]]);
              shift = i << 3;

              costTotal |= (unitClass[order[i]] == 1 ? 0x41 :
                ((unitClass[order[i]] == 2) ? 0x32 : 0x23)) << shift;
              costBits |= (2 + randomInt(2)) << shift;
            }

            prices = null;
            savedValues[15] = costTotal;
            savedValues[13] = costBits;
            savedValues[14] = 0;

            // Positions of kind 11 receive the shuffled tiers in position order, and slotOf maps
            // each tier back to its position; all other positions get -1.
            for (int i = 0, ii = 0; i < 41; i++) {
              if (posKind[i] == 11) {
                slotKinds[i] = skillTiers[ii];
                slotOf[skillTiers[ii++]] = i;
              } else {
                slotKinds[i] = -1;
              }
            }

            if (gameMode != 49) {
              savedValues[12] = 0x1ff;
            }

            if (gameMode == 49) {
              startMode = 1;
              // Mode 49 centres the view on position 12.
              offX = -(posX[12] - (width >> 1));
              offY = -(posY[12] - (height >> 1));
              cursorWorldX = (width >> 1);
              cursorWorldY = (height >> 1);
              messageKind = 4;
              level = -1;
              pickList = new byte[25];
              int cnt2 = 0;

              // pickList collects every position whose kind is not -1, in index order.
              for (byte i = 0; i < 41; i++) {
                if (posKind[i] != -1) {
                  pickList[cnt2++] = i;
                }
              }

              flagOn = true;
            } else {
              startMode = -1;
              level = 0;
              updateCosts();
            }
          }
      }
      else if (this.state == 44) {
        // Off-screen buffer the size of the screen; gfx draws into it.
        cursorImage2 = Image.createImage(width, height);
        gfx = cursorImage2.getGraphics();

        regionMinX = new int[41];
        regionMinY = new int[41];
        regionMaxX = new int[41];
        regionMaxY = new int[41];
        AnimatedSprite  sp;
        sp = mapLayer;
        // bounding box of the points of every position's shapes
        for (int i = 0; i < 41; i++) {
          // Position i's record starts at offsets[i + 1]. It holds a shape count, then the initial
          // minimum X and Y, then for each shape a varint, a skipped field, a point count and the
          // points.
          sp.reader.pos = sp.offsets[i + 1];
          
          int drumCount = sp.reader.readVarInt();
          sp.owner.regionMinX[i] = sp.reader.readShort();
          sp.owner.regionMinY[i] = sp.reader.readShort();

          // The maximums start at -100000, so the first point read sets them.
          sp.owner.regionMaxX[i] =  -100000;
          sp.owner.regionMaxY[i] = -100000;
          for (int j = 0; j < drumCount; j++) {
            sp.reader.readVarInt();
            sp.reader.skip();
            short pointCount = sp.reader.readShort();

            for (int k = 0; k < pointCount; k++) {
              short x = sp.reader.readShort();
              short y = sp.reader.readShort();

              if (x < sp.owner.regionMinX[i]) {
                sp.owner.regionMinX[i] = x;
              }

              if (x > sp.owner.regionMaxX[i]) {
                sp.owner.regionMaxX[i] = x;
              }

              if (y < sp.owner.regionMinY[i]) {
                sp.owner.regionMinY[i] = y;
              }

              if (y > sp.owner.regionMaxY[i]) {
                sp.owner.regionMaxY[i] = y;
              }
            }
          }
        }      

        scores = new int[6];
        slotFlags = new byte[6];
        actionLimit = 1000000;
        clampView();
        paintTiles();
        if (gameMode == 49) {
          showMessage(29, getText(124),getText(140), false);
        } else {
          setMessage(!flagOn ? -1 : 110,
              14, -1,   false);
          // Animation is suppressed only when a restored game resumes at stage 2 with its flag on.
          animating = (stage != 2 || !flagOn);
        }
        setNextState(4);
      }
      else if (this.state == 42) {
        openMenu(42);
      }
      else if (this.state == 32) {
        // Reads the same six "FP" unit records as state 62, keeping all three fields this time.
        DataReader ni=openReader("FP");
        hintIds = new byte[6];
        prices = new short[6];
        unitKinds = new byte[6];
        for (int i = 0; i < 6; i++) {
          unitKinds[i] = (byte) ni.readByte();
          hintIds[i] = (byte) ni.readByte();
          prices[i] = (short) ni.readShort();
        }

        openMenu(32);       
        setNextState(0);
      }
      else if (this.state == 46) {
        headerHeight2 = 4;
        listY2 = height - headerHeight2 - footerHeight;
        showMessage(200, null, "", false);
        setNextState(0);
      }
      else if (this.state == 50) {
        // Clearing bit 0 before saveProgress means the next entry to state 62 starts a new game
        // instead of restoring.
        int tmp2 = savedValues[6];

        if ((tmp2 & 1) != 0) {
          savedValues[6] = tmp2 - 1;
        }

        saveProgress();
        // When isSelectable, the class of the active entry selects text 157 + kind and the next
        // state; otherwise kind 4 is used and the next state is 3.
        byte kind = isSelectable ? unitClass[order[startMode]] : (byte) 4;
        headerHeight2 = 4;
        listY2 = height - headerHeight2 - footerHeight;

        infoPanel
            .layoutText(getText(157 + kind), 5,
                headerHeight2, width - 10, listY2,
                8, 0, 1,
                1);

        setMessage(88, -1, -1, false);
        setNextState(isSelectable ? kind : 3);
      }
      else if (this.state == 8) {
        isSelectable = false;
        pendingState = 8;
        pendingPlayers = null;
        players = null;
        unlocks = null;
        playerFlags = null;
        setNextState(0);

        int tmp2;
        int savedFlags2, itemCount = 0;
        // The count must match the labels filled in below: five items always, one each for
        // saved-game bits 0 and 1 when unlocked, and one when a purchase URL exists.
        savedFlags2 = savedValues[6];
        itemCount++;

        if (!locked) {
          if ((savedFlags2 & 1) != 0) {
            itemCount++;
          }

          if ((savedFlags2 & 2) != 0) {
            itemCount++;
          }
        }

        itemCount++;
        itemCount++;
        itemCount++;

        boolean hasPurchase;
        if (hasPurchase = hasPurchaseUrl()) {
          itemCount++;
        }

        itemCount++;
        String itemLabels[] = new String[itemCount];
        tmp2 = 0;

        itemLabels[0] = getText(20);
        // menuCodes runs parallel to itemLabels, so each label's index carries its action code.
        menuCodes[0] = 33;
        tmp2++;
        if (!locked) {
          if ((savedFlags2 & 1) != 0) {
            itemLabels[1] = getText(7);
            menuCodes[1] = 12;
            tmp2++;
          }
          if ((savedFlags2 & 2) != 0) {
            itemLabels[tmp2] = getText(124);
            menuCodes[tmp2++] = 49;
          }
        }
        itemLabels[tmp2] = (new StringBuffer()).append(getText(9)).append(": ").append(getText(alternate ? 10 : 11)).toString();
        menuCodes[tmp2++] = 6;
        itemLabels[tmp2] = getText(12);
        menuCodes[tmp2++] = 14;
        itemLabels[tmp2] = getText(13);
        menuCodes[tmp2++] = 13;
        if (hasPurchase) {
          itemLabels[tmp2] = getLabelText();
          menuCodes[tmp2++] = 65;
        }
        itemLabels[tmp2] = getText(4);
        menuCodes[tmp2] = 22;

        applyStyle(lastCode);
        // The menu width is the widest label plus two "<  " widths, capped at width - margin - 2,
        // and the menu is centred horizontally just above the footer.
        int lineW = measureItems(itemLabels, 0, false) + (textWidth("<  ", 0) << 1);
        if (lineW > width - margin - 2) {
          lineW = width - margin - 2;
        }

        showMenu(width - lineW >> 1,
            (height - footerHeight) - rowHeight - 4, lineW,
            rowHeight, itemLabels, 2, 0, 0,
            0, 1, lastCode, 1);
       
        setMessage(3, -1, -1, false);
      } else if (this.state == 13) {//about
        // The about text joins the uppercased MIDlet-Name, text 164 with the version, and text 152
        // with its <V> token replaced by the uppercased vendor.
        String text2= midlet.getAppProperty("MIDlet-Name").toUpperCase()+"\\N"
        +getText(164)+" "+versionNo+"\\N\\N";
        text2=text2+formatText(getText(152), "<V>",midlet.getAppProperty("MIDlet-Vendor").toUpperCase());

        animator.layoutText(text2, margin, headerHeight, width  - (margin << 1), (height - headerHeight) - footerHeight, 16, 0, 1, 0);
        setMessage(-1, 5, -1, false);
        setNextState(0);
      } else if (this.state == 49) {
       
        pendingState = 49;
        setNextState(0);

        String itemLabels[] = new String[3];
        for (int tmp2 = 0; tmp2 < 3; tmp2++) {
          itemLabels[tmp2] = getText(tmp2 + 27);
        }

        int lineW = measureItems(itemLabels, 0, false) + (textWidth("<  ", 0) << 1);

        if (lineW > width - margin - 2) {
          lineW = width - margin - 2;
        }
        showMenu(width - lineW >> 1,
        (height - footerHeight) - rowHeight - 4, lineW,
        rowHeight, itemLabels, 2, 0, 0,
         0, 1, lastCode, 1);
        
        setMessage(3, 5, -1, false);
      }
      else if (this.state == 14 || (this.state >= 70 && this.state <= 76)) {
        showPage(this.state);
      }
      else if (this.state == 65) {
        try {
          // The URL comes from the application property "HO-URL-" plus urlKeys[0]; if the request
          // or the exit throws, text 166 is shown with lastCode set to 65.
          midlet.platformRequest(
              midlet.getAppProperty("HO-URL-" + urlKeys[0]));

          exitApp();
        } catch (Throwable t) {
          lastCode = 65;
          showText(getText(166), "", getText(4), -1, 22, true);
        }
      }
      else if (this.state == 67) {
        String text = getText(188);

        // Text 188 is split at '*' and '#': the part before '*' is always kept, followed by the
        // part between the two marks when a purchase URL exists, or the part after '#' otherwise.
        // For example, "A*B#C" gives "AB" with a purchase URL and "AC" without.
        int idx2, idx = text.indexOf('*');
        idx2 = text.indexOf('#');
        boolean hasPurchase = hasPurchaseUrl();

        text = text.substring(0, idx) + text.substring((hasPurchase ? idx : idx2) + 1, hasPurchase ? idx2 : text.length());
        animator.layoutText(text, margin, headerHeight, width  - (margin << 1), (height - headerHeight) - footerHeight, 16, 0, 1, 0);
        setMessage(hasPurchase ? 163 : -1, (gameMode == 8) ? 5 : 4, -1, false);
        returnToMenu();
      } else if (this.state == 66) {
        arrowImage = loadImage("HOM");

        // The credit text is laid out directly below the loaded image.
        animator.layoutText("c 2008 SAMPLE SOFT, INC\\NWWW.SAMPLESOFT.EXAMPLE", 1, arrowImage.getHeight() + 1, width - 2, (height - arrowImage.getHeight()) - footerHeight - 2, 8, 0, 1, 0);
        animating = false;
        if (!locked && hasPurchaseUrl()) {
          setMessage(-1, 4, -1, false);
          leftLabel = getLabelText();
        }
        returnToMenu();
      } else if (this.state == 22) {
        exitApp();
      }
    }

    // The screen is reset again so that the new state starts from the layout set up above, and the
    // screen is then marked busy.
    resetScreen();
    busy = true;
  }
}
