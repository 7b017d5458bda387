/*
 * Runs one screen of a turn-based board game on a 41-tile map, with up to four player slots.
 * nextTurn hands the turn to the next player and, at the start of each round, places the two
 * ownerless piece types (10 and 12). It also charges each unit's item upkeep and rolls per-player
 * events, working on state inherited from BaseScreen (units, tileOwners, playerMoney, the packed
 * gameFlags words). In mode 44 it re-centres the view through clampScroll. openItemMenu must run
 * before updateItemMenu and drawItemMenu: it fills menuItems, sets iconSize and lays out the icon
 * strip (stripX, stripY, visibleSlots, slotGap) and the description area that the other two read
 * every frame. moveCursorTowards steps the on-screen cursor toward a tile and reports when it has
 * rested there long enough.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseScreen {
   private Image panelImage;
   public int informationPaneHeight;
   private TextPanel descriptionPanel;
   public TextPanel dialogPanel;
   private int stateCounter;
   private boolean slidingOut;
   private Image headerImage;
   private boolean temporaryItem;
   private int stripX;
   private int stripY;
   private int selectedIndex;
   private int visibleSlots;
   private int itemCount;
   private int slotGap;
   /**
    * Both a pixel offset and a phase marker. 0 is idle, and small values of either sign slide the
    * strip toward a neighbouring slot. Values of 1000000 and above are a separate phase: below
    * 1001000 they count up by 16 per update, and in mode 43 values from 1001000 drive the panel
    * slide.
    */
   private int scrollOffset;
   private int iconSize;
   private int descriptionY;
   private int descriptionHeight;
   /**
    * Amount chosen while dialog 23 is open. drawItemMenu shows it in the quantity box and, in mode
    * 44, subtracts it from the selected stack's displayed count.
    */
   private byte selectedQuantity;
   /**
    * Counts the calls the cursor has spent resting on its target. moveCursorTowards returns true
    * once this reaches 25, and nextTurn resets it to 0.
    */
   private int cursorWaitTicks;
   private int cursorX;
   private int cursorY;
   private int viewX;
   private int viewY;
   private int bannerState;
   private int mapWidth;
   private int mapHeight;
   public AnimatedSprite itemSprites;
   public AnimatedSprite hudLayer;
   private Image[] itemImages;
   private byte selectedTile;
   private byte selectedUnit;
   private int slideY;
   private int turnActionCount;
   private int shopIndex;

   /**
    * Gives the turn to the next active player, or repeats the current player on an extra turn. It
    * then runs round-start placement, unit upkeep and event rolls, and writes the local flag word
    * back to gameFlags[12] near the end.
    */
   private void nextTurn() {
      inputMode = 0;
      // turnNumber 0 means no round has been counted yet, so the first call also starts a round.
      boolean newRound = turnNumber == 0;
      int flags = gameFlags[12];
      // One extra-turn bit per player sits at bits 14 to 17 of gameFlags[12]; + binds tighter than
      // <<, so the shift is 14 + currentPlayer. If the bit is set it is consumed below and the
      // player does not change.
      int extraTurnBit = 1 << 14 + currentPlayer;
      boolean extraTurn = (flags & extraTurnBit) != 0;
      pendingAction = null;
      turnActionCount = 0;
      if (extraTurn) {
         flags -= extraTurnBit;
      } else {
         // advance to the next player that is still in the game
         do {
            if (currentPlayer == 3) {
               currentPlayer = 0;
               newRound = true;
            } else {
               currentPlayer++;
            }
         } while (playerControllers[currentPlayer] == 3);
         // humanTurn is set for any controller value other than 0 and decides the soft keys near
         // the end.
         humanTurn = playerControllers[currentPlayer] != 0;
      }
      if (newRound) {
         turnNumber++;
         // Either flag bit 0x10 or 0x40 enables the per-round placement of piece types 10 and 12.
         if ((flags & 0x10) != 0 || (flags & 0x40) != 0) {
            Effect[] spawned = new Effect[2];
            boolean[] present = new boolean[2];
            // Records which of the two types exists anywhere on the board, and lifts ownerless
            // (owner -1) pieces off their tiles so they can be placed again.
            for (int i = 0; i < 41; i++) {
               if (units[i] != null && (units[i].type == 10 || units[i].type == 12)) {
                  int kind = units[i].type == 10 ? 0 : 1;
                  present[kind] = true;
                  if (units[i].owner == -1) {
                     spawned[kind] = units[i];
                     units[i] = null;
                  }
               }
            }
            // A type missing from the whole board is created fresh with owner -1. A type that
            // exists only in a player's hands stays null and is not placed.
            for (int kind = 0; kind < 2; kind++) {
               if (!present[kind]) {
                  spawned[kind] = new Effect(kind == 0 ? 10 : 12, 1, -1);
               }
            }
            // Candidate tiles have type -1 or 10 and no unit on them.
            byte[] freeTiles = new byte[41];
            int freeCount = 0;
            for (byte tile = 0; tile < 41; tile++) {
               if ((tileTypes[tile] == -1 || tileTypes[tile] == 10) && units[tile] == null) {
                  freeTiles[freeCount++] = tile;
               }
            }
            for (int kind = 0; kind < 2; kind++) {
               if (spawned[kind] != null && freeCount > 0) {
                  // take a random free tile and remove it from the candidates
                  int pick = random(freeCount);
                  byte tile = freeTiles[pick];
                  // Swap-remove: the last candidate overwrites the picked one, so the two types
                  // never land on the same tile. With no free tile the lifted piece is not put
                  // back.
                  freeTiles[pick] = freeTiles[--freeCount];
                  units[tile] = spawned[kind];
                  // Landing a piece clears the tile's owner.
                  tileOwners[tile] = -1;
               }
            }
         }
      }
      turnEvents = 0;
      // & 0xff reads the stored start tile as unsigned.
      int startTile = playerStartTiles[currentPlayer] & 0xff;
      if (!extraTurn) {
         // Centres the view on the player's start tile by negating the tile's offset from the
         // screen middle. This is skipped on an extra turn so the view stays where it was.
         scrollX = -(tileX[startTile] - (screenWidth >> 1));
         scrollY = -(tileY[startTile] - (screenHeight >> 1));
         if (mode == 44) {
            clampScroll();
         }
         cursorX = screenWidth >> 1;
         cursorY = screenHeight >> 1;
      }
      // Every unit of the new player gets actionState 0; the upkeep below runs only on a normal
      // turn.
      for (int i = 0; i < 41; i++) {
         if (units[i] != null && units[i].owner == currentPlayer) {
            units[i].actionState = 0;
            if (!extraTurn) {
               int moraleChange = 0;
               for (int slot = 0; slot < units[i].itemIds.length; slot++) {
                  byte item = units[i].itemIds[slot];
                  // Items 9 and 10 draw on shared supply counters, items 21 and 23 cost money each
                  // turn, and every other item is skipped.
                  if (item != 9 && item != 10) {
                     if (item != 21 && item != 23) {
                        continue;
                     }
                     byte count = units[i].itemCounts[slot];
                     // The cost is count times the top byte of itemPrices[item - 14]. For example,
                     // 3 items whose price has top byte 4 remove 12.
                     playerMoney[currentPlayer] -= count * (itemPrices[item - 14] >> 24);
                     if (playerMoney[currentPlayer] >= 0) {
                        continue;
                     }
                     // When money goes below zero it is set to 0, the unit loses 5 morale per item
                     // and uses each item once. A unit left with strength 0 or less is removed and
                     // its remaining slots are skipped.
                     playerMoney[currentPlayer] = 0;
                     moraleChange += count * -5;
                     for (int n = 0; n < count; n++) {
                        units[i].useItem(item, null);
                     }
                     if (units[i].strength > 0) {
                        continue;
                     }
                     units[i] = null;
                     break;
                  } else {
                     // gameFlags[16] packs two 8-bit counters shared by all units: bits 0-7 for
                     // item 9 and bits 8-15 for item 10. Each slot holding the item takes one from
                     // its counter.
                     int shift = item == 10 ? 8 : 0;
                     int supplies = gameFlags[16] - (1 << shift);
                     gameFlags[16] = supplies;
                     if ((supplies >> shift & 0xff) > 0) {
                        continue;
                     }
                     // When the counter byte reaches 0 the item is used. A false result handles
                     // the same slot again with another 30 morale lost; a true result removes the
                     // unit.
                     if (!units[i].useItem(item, null)) {
                        // retry the same slot
                        slot--;
                        moraleChange -= 30;
                        continue;
                     }
                     units[i] = null;
                     break;
                  }
               }
               if (moraleChange != 0 && units[i] != null) {
                  int morale;
                  // moraleChange is never positive here, so only the lower bound of 0 needs a
                  // check before the byte cast.
                  if ((morale = units[i].morale + moraleChange) < 0) {
                     units[i].morale = 0;
                  } else {
                     units[i].morale = (byte) morale;
                  }
               }
            }
         }
      }
      if (!extraTurn) {
         // turnEvents collects this turn's bits. Bit 0 marks a normal turn, 262144 is bit 18 (the
         // character's event turn), 131072 is bit 17 (every tenth turn) and 524288 is bit 19
         // (every third turn).
         turnEvents++;
         if (turnNumber == characterEventTurns[playerCharacters[currentPlayer]]) {
            turnEvents += 262144;
         }
         if (turnNumber % 10 == 0) {
            int skipBit = 1 << 18 + currentPlayer;
            // A set skip bit at 18 + player is consumed instead of adding bit 17.
            if ((flags & skipBit) == 0) {
               turnEvents += 131072;
            } else {
               flags -= skipBit;
            }
         }
         if (turnNumber % 3 == 0) {
            turnEvents += 524288;
         }
         // gameFlags[13], [14] and [15] each hold one byte per player at bit 8 * player: the event
         // timer, the cooldown, and the chance percentage for events 1 to 8.
         int shift = currentPlayer << 3;
         int cooldown = gameFlags[14] >> shift & 0xff;
         if (--cooldown < 0) {
            cooldown = 0;
         }
         // -1 - (255 << shift) equals ~(255 << shift), so this clears the player's byte and writes
         // the decremented cooldown, held at 0 or above. For player 2 the shift is 16, so bits
         // 16-23 are replaced.
         gameFlags[14] = (gameFlags[14] & -1 - (255 << shift)) + (cooldown << shift);
         int eventTimer = gameFlags[13] >> shift & 0xff;
         // When the timer reaches 0 it restarts at 2 + random(2), and one event is rolled.
         if (--eventTimer <= 0) {
            eventTimer = 2 + random(2);
            boolean blocked = cooldown > 0;
            int blockBit = 1 << 10 + currentPlayer;
            if ((flags & blockBit) != 0) {
               flags -= blockBit;
               blocked = true;
            }
            int chance;
            // A remaining cooldown, or the one-shot block bit 10 + player (consumed here), forces
            // the chance to 0, so events 9 to 16 are used.
            if (blocked) {
               chance = 0;
            } else {
               chance = gameFlags[15] >> shift & 0xff;
            }
            boolean goodEvent = random(100) < chance;
            // an event marked here cannot be picked
            boolean[] excluded = new boolean[8];
            // A roll under the chance selects from events 1 to 8, otherwise from 9 to 16. The loop
            // checks event + firstEvent for each of the eight.
            int firstEvent = goodEvent ? 1 : 9;
            for (int event = 0; event < 8; event++) {
               switch (event + firstEvent) {
                  case 1:
                  case 6:
                  case 7:
                     // Events 1, 6 and 7 are excluded while the player holds less than 100 money.
                     excluded[event] = playerMoney[currentPlayer] < 100;
                     break;
                  // Event 2 is excluded when any owned tile carries the player's unit with item
                  // 23, when no owned tile has a player unit, or when random(41) exceeds four
                  // times the owned-tile count. For example, with 3 owned tiles any roll above 12
                  // excludes it.
                  case 2: {
                     int ownedTiles = 0;
                     excluded[event] = false;
                     boolean noUnits = true;
                     for (int tile = 0; tile < 41; tile++) {
                        if (tileOwners[tile] == currentPlayer) {
                           ownedTiles++;
                           if (units[tile] != null && units[tile].owner == currentPlayer) {
                              noUnits = false;
                              for (int slot = 0; slot < units[tile].itemIds.length; slot++) {
                                 if (units[tile].itemIds[slot] == 23) {
                                    excluded[event] = true;
                                    break;
                                 }
                              }
                           }
                        }
                     }
                     if (!excluded[event]) {
                        excluded[event] = noUnits | random(41) > ownedTiles << 2;
                     }
                     break;
                  }
                  // Event 3 needs an owned type-10 tile that is empty or holds an ownerless piece.
                  case 3: {
                     excluded[event] = true;
                     for (int tile = 0; tile < 41; tile++) {
                        if (tileOwners[tile] == currentPlayer && tileTypes[tile] == 10 && (units[tile] == null || units[tile].owner == -1)) {
                           excluded[event] = false;
                           break;
                        }
                     }
                     break;
                  }
                  // Event 5 needs an owned tile not of type 11 that is empty or holds an ownerless
                  // piece.
                  case 5: {
                     excluded[event] = true;
                     for (int tile = 0; tile < 41; tile++) {
                        if (tileOwners[tile] == currentPlayer && tileTypes[tile] != 11 && (units[tile] == null || units[tile].owner == -1)) {
                           excluded[event] = false;
                           break;
                        }
                     }
                     break;
                  }
                  case 8:
                     // Event 8 is excluded once bit 26 + player of gameFlags[12] is set.
                     excluded[event] = (gameFlags[12] & 1 << 26 + currentPlayer) != 0;
                     break;
                  case 12:
                     // Event 12 needs flag bit 8 and an owned tile that is empty or holds a unit
                     // of type 14 or above.
                     excluded[event] = (flags & 8) == 0;
                     if (!excluded[event]) {
                        excluded[event] = true;
                        for (int tile = 0; tile < 41; tile++) {
                           if (tileOwners[tile] == currentPlayer && (units[tile] == null || units[tile].type >= 14)) {
                              excluded[event] = false;
                              break;
                           }
                        }
                     }
                     break;
                  // Event 4 and every event from 9 to 16 except 12 reach this default. Both halves
                  // therefore keep at least one allowed event, and the draw loop below ends.
                  default:
                     excluded[event] = false;
                     break;
               }
            }
            int picked;
            do {
               // Redraws until an allowed event comes up.
               picked = random(8);
            } while (excluded[picked]);
            turnEvents += 1 << picked + firstEvent;
         }
         // Writes the timer back into the player's byte of gameFlags[13] with the same mask as the
         // cooldown.
         gameFlags[13] = (gameFlags[13] & -1 - (255 << shift)) + (eventTimer << shift);
         if (mode == 44) {
            updateHud();
         }
      }
      gameFlags[12] = flags;
      // On a turn where humanTurn is false, or on an extra turn, the cursor wait restarts and the
      // first soft key becomes -1 or 110 accordingly.
      if (mode == 44 && (!humanTurn || extraTurn)) {
         cursorWaitTicks = 0;
         setSoftKeys(!humanTurn ? -1 : 110, 14, -1, false);
      }
      updatePlayers();
      if (mode == 44) {
         bannerState = 1000000;
         updateTurnDisplay();
      }
      frameCounter = 0;
   }

   /**
    * Lets the map scroll at most 16 pixels past each edge, then sets viewX and viewY to the scroll
    * shifted by the map's overhang plus 64. For example, with mapHeight 400 and screenHeight 320,
    * scrollY is kept in -96..16 and viewY in 48..160.
    */
   private void clampScroll() {
      if (scrollY < -(mapHeight - screenHeight + 16)) {
         scrollY = -(mapHeight - screenHeight + 16);
      }
      if (scrollY > 16) {
         scrollY = 16;
      }
      if (scrollX < -(mapWidth - screenWidth + 16)) {
         scrollX = -(mapWidth - screenWidth + 16);
      }
      if (scrollX > 16) {
         scrollX = 16;
      }
      // scrollY is made even by stepping toward positive. Since 16 is even, this cannot push it
      // past the upper bound.
      if ((scrollY & 1) == 1) {
         scrollY++;
      }
      viewX = scrollX + (mapWidth + 64 - screenWidth);
      viewY = scrollY + (mapHeight + 64 - screenHeight);
   }

   /**
    * Sets up the icon strip for menuMode 42, 43 or 44 (or another mode), with an id list in
    * menuItems. It measures the largest icon, lays out the strip and the description panel, and
    * then switches mode.
    */
   private void openItemMenu(int menuMode) {
      dialogType = -1;
      // Mode 44, and mode 42 with subMode 33, list an entity's own items; other modes list a fixed
      // range of ids.
      if (menuMode == 42 && subMode == 33 || menuMode == 44) {
         if (menuMode == 44 && selectedUnit == -1) {
            // With no unit on the tile, a new ownerless Effect of type 100 + tile type is created
            // and flagged temporaryItem.
            activeUnit = new Effect(100 + tileTypes[selectedTile], 1, -1);
            temporaryItem = true;
            int itemId = -1;
            if (tileTypes[selectedTile] != 11) {
               // For tiles not of type 11, the matching shopTileTypes entry gives item i + 6, but
               // only when bit i of gameFlags[12] is set, unless subMode is 49. A type-11 tile
               // with an owner shows that owner's character id.
               for (int i = 0; i < 8; i++) {
                  if (shopTileTypes[i] == tileTypes[selectedTile]) {
                     if (subMode != 49) {
                        if ((gameFlags[12] & 1 << i) == 0) {
                           break;
                        }
                     }
                     itemId = i + 6;
                     break;
                  }
               }
            } else if (tileOwners[selectedTile] != -1) {
               itemId = playerCharacters[tileOwners[selectedTile]];
            }
            if (itemId != -1) {
               activeUnit.addItem(itemId, 1);
            }
         } else {
            activeUnit = menuMode == 44 ? units[selectedUnit] : shops[shopIndex];
         }
         itemCount = activeUnit.itemIds.length;
         for (int i = 0; i < itemCount; i++) {
            menuItems[i] = activeUnit.itemIds[i];
         }
      } else {
         int end;
         int start;
         // Mode 43 lists ids 14 to 24 (11 items), mode 42 without subMode 33 lists 0 to 24, and
         // any other mode lists 0 to 5.
         if (menuMode != 43 && menuMode != 42) {
            start = 0;
            end = 6;
         } else {
            end = 25;
            start = menuMode == 43 ? 14 : 0;
         }
         itemCount = end - start;
         for (int i = start; i < end; i++) {
            menuItems[i - start] = i;
         }
      }
      if (menuMode == 42 && subMode == 33) {
         headerImage = loadImage(new StringBuffer().append("A").append(playerCharacters[activeUnit.owner]).toString());
      }
      if (statusImage == null) {
         statusImage = loadImage("BSSM");
      }
      // The image array is rebuilt unless previousMode is 43; when menuMode and previousMode are
      // both 43, icons are reused without reloading.
      if (previousMode != 43) {
         itemImages = new Image[25];
      }
      String prefix = "A";
      iconSize = 0;
      for (int i = 0; i < itemCount; i++) {
         int item = menuItems[i];
         Image image = null;
         // Ids below 6 have their own image. Other ids are sprite frames: ids of 100 and above use
         // hudLayer frame id - 100, and the rest use itemSprites frame id - 6.
         if (item < 6) {
            if (menuMode != 43 || previousMode != 43) {
               itemImages[item] = loadImage(new StringBuffer().append(prefix).append(item).toString());
            }
            image = itemImages[item];
         }
         int width;
         int height;
         if (image == null) {
            if (itemSprites == null) {
               itemSprites = new AnimatedSprite(this);
               itemSprites.addSheet("UT", loadImage("UT"));
            }
            AnimatedSprite sprite = item >= 100 ? hudLayer : itemSprites;
            int frame = item - (item >= 100 ? 100 : 6);
            width = sprite.frameWidths[frame];
            height = sprite.frameHeights[frame];
         } else {
            width = image.getWidth();
            height = image.getHeight();
         }
         // iconSize is the largest width or height among all icons, so every slot is square.
         if (width > iconSize) {
            iconSize = width;
         }
         if (height > iconSize) {
            iconSize = height;
         }
      }
      int slotWidth = iconSize + 2;
      int slotHeight = iconSize + 2;
      // stripX first reserves the arrow glyph plus 6 pixels on each side; available is the width
      // left between them.
      stripX = 6 + textWidth("<", 0);
      int available = screenWidth - (stripX << 1);
      visibleSlots = available / slotWidth;
      if (visibleSlots > itemCount) {
         visibleSlots = itemCount;
      }
      // keep an odd number of slots so the selection sits in the middle
      if ((visibleSlots & 1) == 0) {
         visibleSlots--;
      }
      if (visibleSlots > 1) {
         // Leftover width becomes the gap, halved if it exceeds half a slot. For example,
         // available 176 and slot width 34 give 5 slots, 6 pixels left over and a gap of 6 / 4 =
         // 1.
         slotGap = (available - visibleSlots * slotWidth) / (visibleSlots - 1);
         if (slotGap > slotWidth >> 1) {
            slotGap >>= 1;
         }
      } else {
         slotGap = 0;
      }
      // The subtraction happens before >> 1, so this centres the strip's total width on the
      // screen.
      stripX = screenWidth - visibleSlots * slotWidth - (visibleSlots - 1) * slotGap + 2 >> 1;
      if (menuMode == 44) {
         stripY = 4 + (screenHeight >> 6);
      } else {
         stripY = menuMode == 43 ? panelFrames.getHeight() / 7 + 4 + 4 : headerImage != null ? headerImage.getHeight() + 4 : 8;
      }
      // The description area starts 4 pixels under the strip and reserves informationPaneHeight at
      // the bottom, except in mode 44, which reserves 2.
      descriptionY = stripY + slotHeight + 4;
      descriptionHeight = screenHeight - descriptionY - (menuMode == 44 ? 2 : informationPaneHeight);
      // The selection survives only when mode 43 is reopened from mode 43.
      if (menuMode != 43 || previousMode != 43) {
         selectedIndex = 0;
      }
      frameCounter = 0;
      // A locked shop preselects its default item; updateItemMenu then blocks scrolling.
      if (menuMode == 42 && subMode == 33 && shopLocked[shopIndex]) {
         for (int i = 0; i < itemCount; i++) {
            if (menuItems[i] == shopDefaultItems[shopIndex]) {
               selectedIndex = i;
               break;
            }
         }
      }
      // Mode 43 starts its panel at slideY = screenHeight with the slide phase already set, so
      // updateItemMenu moves it into view.
      if (menuMode == 43) {
         slideY = screenHeight;
         scrollOffset = 1001000;
      } else {
         scrollOffset = 0;
      }
      slidingOut = false;
      setSoftKeys(menuMode != 44 ? 3 : activeUnit.owner == currentPlayer && subMode != 49 ? 15 : -1, menuMode == 42 && subMode == 33 ? -1 : 5, -1, false);
      this.mode = menuMode;
      if (menuMode == 44) {
         inputMode = 4;
      }
      // The text starts one font line below descriptionY, leaving room for the title that
      // drawItemMenu draws there.
      descriptionPanel.layout(getItemDescription(menuItems[selectedIndex]), margin, descriptionY + fontHeight + 2, screenWidth - (margin << 1), descriptionHeight - fontHeight - (menuMode == 44 ? informationPaneHeight : 2), 12, 0, 4, 0);
   }

   /**
    * Advances the slide and slot animations once per frame and turns left, right and confirm keys
    * into them. With a single item only the description panel updates.
    */
   private void updateItemMenu() {
      int previousIndex = selectedIndex;
      if (itemCount != 1) {
         // step is a quarter of the slot pitch; the offset grows 4 pixels per frame and stops at 4
         // * step. For example, pitch 33 gives step 8, so the offset runs 4, 8, ..., 32.
         int step = iconSize + 2 + slotGap >> 2;
         if (scrollOffset >= 1000000) {
            if (scrollOffset < 1001000) {
               scrollOffset += 16;
            } else if (mode == 43) {
               // In mode 43 a fresh key press moves to 1001001, which halves the shift below and
               // speeds up the slide.
               if (!anyKeyDown && anyKeyPressed) {
                  scrollOffset = 1001001;
               }
               int targetY = mode == 43 ? 0 : stripY - (screenHeight >> 6) - (headerImage != null ? headerImage.getHeight() : 0) >> 1;
               int speed = (slidingOut ? -1 : 1) * screenHeight >> (scrollOffset == 1001000 ? 5 : 4) - (mode == 43 ? 1 : 0);
               // The panel rises by speed per frame until it reaches targetY; reaching it ends the
               // phase with scrollOffset 0.
               if (slideY > targetY || slidingOut) {
                  slideY -= speed;
                  if (slideY <= targetY) {
                     slideY = targetY;
                     scrollOffset = 0;
                  }
               }
            }
         } else if (scrollOffset != 0) {
            int direction = scrollOffset > 0 ? 1 : -1;
            scrollOffset += direction * 4;
            if (direction * (scrollOffset >> 2) == step) {
               scrollOffset = 0;
               // A positive offset (left) ends by decrementing selectedIndex and a negative one by
               // incrementing it; the wrap below fixes the range in the same frame.
               selectedIndex -= direction;
            }
         }
         boolean canScroll = true;
         // A locked shop cannot scroll, and at frame 4 it enters the confirm phase on its own.
         if (mode == 42 && subMode == 33 && shopLocked[shopIndex]) {
            canScroll = false;
            if (frameCounter == 4) {
               scrollOffset = 1000000;
            }
         }
         if (scrollOffset == 0 && canScroll) {
            // Confirm keys start the 1000000 phase, except in modes 43 and 44.
            if ((firePressed | selectPressed | okPressed) && mode != 44 && mode != 43) {
               scrollOffset = 1000000;
               setSoftKeys(-1, -1, 8, true);
            } else if (leftPressed | rightPressed) {
               scrollOffset = leftPressed ? 4 : -4;
               clearKeys();
            }
            if (selectedIndex != previousIndex) {
               // Wraps the index: -1 becomes itemCount - 1, and itemCount becomes 0.
               if (selectedIndex < 0) {
                  selectedIndex = itemCount + selectedIndex;
               } else if (selectedIndex >= itemCount) {
                  selectedIndex %= itemCount;
               }
               // The panel's scroll position is carried over to the new text. scrollPixel is
               // zeroed when the kept line already reaches the end of the new text.
               int scrollLine = descriptionPanel.scrollLine;
               int scrollPixel = descriptionPanel.scrollPixel;
               descriptionPanel.setText(getItemDescription(menuItems[selectedIndex]));
               descriptionPanel.scrollLine = scrollLine;
               descriptionPanel.scrollPixel = scrollPixel;
               if (descriptionPanel.scrollLine + descriptionPanel.visibleLines >= descriptionPanel.lines.length) {
                  descriptionPanel.scrollPixel = 0;
               }
            }
         }
      }
      descriptionPanel.update();
   }

   /**
    * Draws visibleSlots icons centred on selectedIndex, shifted by the slide offset, with indices
    * wrapped around itemCount. It then draws either the open dialog or the selected item's title
    * and description.
    */
   private void drawItemMenu(Graphics graphics) {
      // Adding 4 covers the two-pixel frame around each end slot; the clip starts 3 pixels left of
      // stripX.
      int stripWidth = visibleSlots * (iconSize + 2 + slotGap) - slotGap + 4 + 1 - 1;
      graphics.setClip(stripX - 3, stripY - 3, stripWidth, iconSize + 6);
      // Phase values from 1000000 up never shift the strip.
      int offset = scrollOffset < 1000000 ? scrollOffset : 0;
      int x = stripX + offset;
      int first = selectedIndex - (visibleSlots >> 1);
      // While sliding right, one extra slot is drawn at the left so no gap shows; a leftward slide
      // adds one at the right through last.
      if (offset > 0) {
         first--;
         x -= iconSize + 2 + slotGap;
      }
      // For example, with 5 visible slots and selectedIndex 0, slots -2 to 2 are drawn, and -2
      // maps to itemCount - 2.
      int last = selectedIndex + visibleSlots - (visibleSlots >> 1) + (scrollOffset < 0 ? 1 : 0);
      for (int slot = first; slot < last; slot++) {
         // With dialog 23 open, only the selected slot is drawn.
         if (dialogType != 23 || slot == selectedIndex) {
            int index = slot;
            if (slot < 0) {
               index = itemCount + index;
            } else if (index >= itemCount) {
               index %= itemCount;
            }
            boolean selected = slot == selectedIndex && offset == 0;
            graphics.setColor(selected ? 16758272 : 5636360);
            graphics.fillRect(x, stripY, iconSize, iconSize);
            Image image;
            if ((image = menuItems[index] >= 100 ? null : itemImages[menuItems[index]]) == null) {
               AnimatedSprite sprite = menuItems[index] >= 100 ? hudLayer : itemSprites;
               int frame = menuItems[index] - (menuItems[index] >= 100 ? 100 : 6);
               // The sprite gets its own clip to the strip bounds, and the strip clip is set again
               // afterwards.
               sprite.clipTo(graphics, stripX - 3, stripY - 3, stripX - 3 + stripWidth, stripY + iconSize + 3);
               sprite.drawFrame(graphics, x + (iconSize - sprite.frameWidths[frame] >> 1), stripY + (iconSize - sprite.frameHeights[frame] >> 1), frame, 0);
               graphics.setClip(stripX - 3, stripY - 3, stripWidth, iconSize + 6);
            } else {
               graphics.drawImage(image, x + (iconSize - image.getWidth() >> 1), stripY + (iconSize - image.getHeight() >> 1), 20);
            }
            if (selected) {
               graphics.setColor(menuItems[selectedIndex] < 6 ? itemColors[menuItems[selectedIndex]] : 16758272);
               graphics.drawRect(x - 1, stripY - 1, iconSize + 1, iconSize + 1);
               graphics.drawRect(x - 2, stripY - 2, iconSize + 3, iconSize + 3);
            } else {
               graphics.setColor(0);
               graphics.drawRect(x - 1, stripY - 1, iconSize + 1, iconSize + 1);
               graphics.setColor(7366912);
               graphics.drawRect(x - 2, stripY - 2, iconSize + 3, iconSize + 3);
            }
            if (mode == 42 && subMode == 33 || mode == 44 && selectedUnit != -1) {
               // The shop and unit views show stack counts. While a quantity is being chosen in
               // mode 44, the chosen amount is shown as already taken off.
               String count = String.valueOf(activeUnit.itemCounts[index] - (mode == 44 && dialogType == 23 && index == selectedIndex ? selectedQuantity : (byte) 0));
               int countWidth = textWidth(count, 0);
               int countX;
               // The count is drawn only when it fits fully inside the strip.
               if ((countX = x + iconSize - countWidth) >= stripX - 3 && countX + countWidth < stripX - 3 + stripWidth) {
                  drawText(graphics, count, countX, stripY + iconSize - fontHeight, 0, 8, 0, 0);
                  graphics.setClip(stripX - 3, stripY - 3, stripWidth, iconSize + 6);
               }
            } else if (mode == 43 && getAvailableCount(index) == 0) {
               drawMarker(graphics, x + iconSize - 5 - 2, stripY + iconSize - 5 - 2, 5, selected && (frameCounter & 7) > 3 ? 16777215 : 16711680, 0);
            }
         }
         x += slotGap + iconSize + 2;
      }
      boolean showArrows = true;
      if (mode == 42 && subMode == 33 && shopLocked[shopIndex]) {
         showArrows = false;
      }
      // (frameCounter & 7) > 3 holds for 4 frames out of every 8, so the arrows blink.
      if ((frameCounter & 7) > 3 && dialogType == -1 && itemCount != 1 && showArrows) {
         int arrowY = stripY + (iconSize - fontHeight >> 1);
         drawText(graphics, ">", stripX + stripWidth - 2, arrowY, 0, 12, 0, 0);
         int arrowWidth = textWidth("<", 0);
         drawText(graphics, "<", stripX - arrowWidth - 3 - 1, arrowY, 0, 12, 0, 0);
      }
      if (dialogType != -1 && (mode == 43 || mode == 44)) {
         drawDialog(graphics);
         if (dialogType == 23) {
            int dialogBottom;
            // The quantity box is centred vertically between the dialog panel's bottom and the
            // bottom of the description area.
            int boxY = (dialogBottom = dialogPanel.getMargin(true) + dialogPanel.getMargin(false) + dialogPanel.y) + (descriptionY + descriptionHeight - dialogBottom - fontHeight - 4 >> 1);
            int boxWidth = textWidth("10", 0) + 4;
            int boxX = screenWidth - boxWidth >> 1;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16758272);
            graphics.fillRect(boxX, boxY - 1, boxWidth, fontHeight + 3);
            graphics.setColor(5636360);
            graphics.fillRect(boxX + 1, boxY, boxWidth - 2, fontHeight + 1);
            if ((frameCounter & 7) > 3) {
               if (selectedQuantity != 1) {
                  drawText(graphics, "<", boxX - textWidth("<", 0) - 1, boxY, 0, 8, 0, 0);
               }
               // The right arrow hides at the maximum: the available count in mode 43, the unit's
               // stack otherwise. The left arrow hides at 1.
               if (selectedQuantity != (mode == 43 ? getAvailableCount(selectedIndex) : (int) activeUnit.itemCounts[selectedIndex])) {
                  drawText(graphics, ">", boxX + boxWidth + 1, boxY, 0, 8, 0, 0);
               }
            }
            String quantity = String.valueOf(selectedQuantity);
            int quantityWidth = textWidth(quantity, 0);
            drawText(graphics, quantity, screenWidth - quantityWidth >> 1, boxY, 0, 8, 0, 0);
         }
         return;
      }
      String text;
      // The text id is 36 + id for ids below 100 and id - 39 for the rest. The title is the text
      // before the first '*' (char 42), so each such text must contain one.
      String title = (text = getText((menuItems[selectedIndex] < 100 ? 36 : -39) + menuItems[selectedIndex])).substring(0, text.indexOf(42));
      drawText(graphics, title, 0, descriptionY + 1, 0, 8, 1, screenWidth - textWidth(title, 0));
      descriptionPanel.paint(graphics);
      if (mode != 44) {
         // The scroll bar is drawn only outside mode 44.
         drawScrollBar(graphics, -10000, descriptionY, descriptionY + descriptionHeight);
      }
   }

   /**
    * Moves the cursor 2 pixels per axis toward the tile's screen point, 3 pixels above it,
    * snapping when within 2. Once on target it counts calls and returns true from the 25th; while
    * moving it returns false.
    */
   private boolean moveCursorTowards(int tile) {
      int targetX = scrollX + tileX[tile];
      int targetY = scrollY + tileY[tile] - 3;
      if (cursorX == targetX && cursorY == targetY) {
         cursorWaitTicks++;
         if (cursorWaitTicks >= 25) {
            return true;
         }
      } else {
         if (cursorX >= targetX - 2 && cursorX <= targetX + 2) {
            cursorX = targetX;
         } else {
            cursorX += 2 * (cursorX < targetX ? 1 : -1);
         }
         if (cursorY >= targetY - 2 && cursorY <= targetY + 2) {
            cursorY = targetY;
         } else {
            cursorY += 2 * (cursorY < targetY ? 1 : -1);
         }
      }
      return false;
   }
}
