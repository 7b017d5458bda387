/*
 * Resolves skill actions on a battle screen whose map has 41 cells, each with an owner, a kind and
 * an optional effect. tick moves the screen's state on, depending on screenId and the turn phase.
 * beginSkill records the skill in cursorY, sets a flag bit for it and builds the effect and player
 * slots. It then either runs a randomized stat contest or switches to an interactive screen (42 or
 * 64). finishSkill applies success (isSelectable) or failure results to resources, cells and flag
 * words, then lays out the screen or advances the turn. moveUnit sets up the animated move of an
 * effect between two tiles, with a fixed-point start, a per-step delta and view clamping.
 */
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseScreen {
   private boolean hasTitle;
   private boolean animating;
   private boolean isSelectable;
   private boolean isMultiLine;
   private boolean isRunning;
   private Image[] icons;
   public int[] iconIds;
   private int cursorX;
   private int cursorY;
   /**
    * For skill 19, holds the percentage of the 41 cells owned by the current side, doubled when
    * that side's bonus bit is set; finishSkill passes it to adjustResource.
    */
   private int fadeStep;
   private int actionLimit;
   private int actionTimer;
   private int anchorY;
   /**
    * anchorY and cursorY2 hold the move start in 8.8 fixed point (tile coordinate shifted left by
    * 8); dragDx and dragDy are the per-step deltas.
    */
   private int cursorY2;
   private int dragDx;
   private int dragDy;
   private int animTimer;
   private int activeIndex;
   /**
    * Shared instance whose randomInt drives the random factors in the simulated contest.
    */
   public static BattleScreen instance;

   public final void refresh() {
      this.loadData();
   }

   /**
    * On screen 44 the message and state advance run once, guarded by flag bit 21 (2097152), and
    * are skipped while pendingState is 43, turnPhase is 3, or turnPhase is 2 on the first turn.
    * Screen 11 rebuilds its menu unless the battle's current action is 19, 85 or 20.
    */
   public final void tick() {
      if(this.screenId == 19) {
         this.nextState();
      } else if(this.screenId != 44 || this.pendingState == 43 || this.turnPhase == 3 || this.turnPhase == 2 && this.firstTurn) {
         if(this.screenId == 11 && this.battle.currentAction != 19 && this.battle.currentAction != 85 && this.battle.currentAction != 20) {
            this.buildMenu();
            this.nextState();
         }
      } else if((this.flags & 2097152) == 0) {
         if(!this.firstTurn) {
            this.setMessage(-1, -1, 8, true);
         }

         // The bit is known to be clear here, so adding it sets it without touching other bits.
         this.flags += 2097152;
         this.nextState();
      }

   }

   private void beginSkill(int skill) {
      this.pendingIndex = -1;
      this.cursorY = skill;
      this.isMultiLine = false;
      // Skills 0 to 21 each own one bit of flags while running; finishSkill clears the same bit.
      if(skill < 22 && skill > -1) {
         int bit = 1 << skill;
         if((this.flags & bit) == 0) {
            this.flags += bit;
         }
      }

      this.slotEnabled = new boolean[2];
      // Slot 0 is enabled except on the first turn; slot 1 is settled after the switch.
      this.slotEnabled[0] = !this.firstTurn;
      this.effects = null;
      // Skills 22 and up, except 36, get two effect slots with the current effect in slot 0. In
      // scene 49, skill 37 replaces the current effect with a kind 17 effect and puts a kind 16
      // effect in slot 1.
      if(skill >= 22 && skill != 36) {
         this.effects = new Effect[2];
         if(this.sceneId == 49 && skill == 37) {
            this.effect = new Effect(17, 1, 1);
            this.effects[1] = new Effect(16, 1, 2);
         }

         this.effects[0] = this.effect;
      }

      // -1 means no extra screen; any other value set below sends a non-automatic skill to screen
      // 64.
      this.cursorX = -1;
      int index;
      switch(skill) {
      case 1:
      case 2:
         this.cursorX = 6;
         break;
      case 3:
         this.cursorX = 3;
         break;
      case 4:
      case 5:
      case 7:
      case 8:
         this.cursorX = 3;
         break;
      case 6:
         this.cursorX = 4;
         break;
      case 9:
      case 10:
      case 11:
         this.cursorX = 1;
         break;
      case 12:
         this.cursorX = 4;
         break;
      case 13:
      case 14:
      case 15:
      case 16:
      case 18:
         this.isSelectable = true;
         break;
      case 17:
         this.cursorX = 6;
         break;
      case 19:
         this.fadeStep = 0;

         // Example: 10 of 41 cells owned gives 10 * 100 / 41 = 24. If bit 22 + side of
         // flagBits[12] is set, it is consumed and the value becomes 48.
         for(index = 0; index < 41; ++index) {
            if(this.owners[index] == this.currentSide) {
               this.fadeStep++;
            }
         }

         this.fadeStep = this.fadeStep * 100 / 41;
         int bonusBit = 1 << 22 + this.currentSide;
         if((this.flagBits[12] & bonusBit) != 0) {
            this.flagBits[12] -= bonusBit;
            this.fadeStep <<= 1;
         }
         break;
      case 27:
         this.cursorX = 7;
         this.effects[1] = this.cellEffects[this.target];
         break;
      case 36:
         this.cursorX = 11;
         break;
      case 37:
         this.cursorX = 9;
         break;
      case 100:
         this.cursorX = 3;
         break;
      case 102:
      case 105:
         this.cursorX = 6;
         break;
      case 103:
         this.cursorX = 4;
         break;
      case 104:
         this.cursorX = 7;
         this.effects[1] = new Effect(13, 1, -1);
         break;
      case 106:
      case 107:
      case 108:
      case 109:
         this.cursorX = 7;
         // Skills 106 to 109 map to ids 6 to 9. The first of the 8 skillIds slots holding that id
         // gives an effect of kind slot + 6; for example, skill 107 found in slot 2 gives kind 8.
         // When no slot matches, effects[1] stays null and all effects are dropped below.
         int skillSlot = skill - 100;
         byte slot = 0;

         while(true) {
            if(slot >= 8) {
               break;
            }

            if(this.skillIds[slot] == skillSlot) {
               this.effects[1] = new Effect(slot + 6, 1, -1);
               break;
            }

            ++slot;
         }
         break;
      case 111:
         this.cursorX = 7;
         this.effects[1] = new Effect(this.iconTable[this.owners[this.target]], 1, this.owners[this.target]);
      }

      // With a second effect, slot 1 is enabled when that effect has no owner or its owner has no
      // units left.
      this.slotEnabled[1] = this.slotEnabled[0];
      if(this.effects != null) {
         if(this.effects[1] != null) {
            this.slotEnabled[1] = this.effects[1].owner == -1 || this.unitsLeft[this.effects[1].owner] == 0;
         } else {
            this.effects = null;
         }
      }

      boolean automatic;
      // The contest is automatic when both slots are enabled or the skill is 19. Otherwise icon
      // storage is allocated with both icon ids at -1.
      if(!(automatic = this.slotEnabled[0] & this.slotEnabled[1] || skill == 19)) {
         this.icons = new Image[33];
         this.iconIds = new int[2];

         for(index = 0; index < 2; ++index) {
            this.iconIds[index] = -1;
         }

         this.layoutScreen();
      }

      if(this.effects != null) {
         this.players = new Player[2];
         this.playerIds = new byte[2];

         for(index = 0; index < 2; ++index) {
            this.playerIds[index] = -1;
         }

         // Each pass calls prepareTurn; once both player ids are set, each side's player is built
         // from its own id and the other side's id (side + 1 & 1).
         while(true) {
            this.prepareTurn();
            int side;
            if(this.playerIds[0] != -1 && this.playerIds[1] != -1) {
               for(side = 0; side < 2; ++side) {
                  this.players[side] = this.createPlayer(this.playerIds[side], this.playerIds[side + 1 & 1], side == 0, automatic?false:this.slotEnabled[side]);
               }
            }

            if(automatic) {
               // Simulated fight: weighted, randomized stat differences pick the side whose stats are adjusted
               Player first = this.players[0];
               Player second = this.players[1];
               int[] scores = new int[19];
               int total = 0;
               int midTotal = 0;

               // Stat weights are 30 for stat 0, 5 for stats 1 to 5, 2 for 12, 1 for 13, 10 for 9
               // to 11 and 14, and 15 for 6 to 8, 15 and 16. Stats 3 and 13 count against their
               // owner. The total skips stats 4 and 5, and midTotal sums stats 6 to 14.
               for(int stat = 0; stat <= 16; ++stat) {
                  int sign = stat != 3 && stat != 13?1:-1;
                  int weight = stat == 0?30:(stat <= 5?5:(stat == 12?2:(stat == 13?1:(stat >= 9 && stat <= 14?10:15))));
                  scores[stat] = sign * first.stat(stat) * (instance.randomInt(150) + 50) * weight - sign * second.stat(stat) * (instance.randomInt(150) + 50) * weight;
                  if(stat != 4 && stat != 5) {
                     total += scores[stat];
                  }

                  if(stat >= 6 && stat <= 14) {
                     midTotal += scores[stat];
                  }
               }

               // Ties go to the second player.
               boolean firstWins = total > 0;
               Player winner = firstWins?first:second;

               // For stats 0 to 3, the sign of scores[stat] + scores[stat + 15] + midTotal moves
               // the winner's stat by a random percentage of stat + 19. The result is kept between
               // 2 and stat + 19 and stored in stat + 19. Example: stat 50, cap 80, sign +1, 40%
               // gives 50 + 32 = 82, capped to 80.
               for(int stat = 0; stat <= 3; ++stat) {
                  int direction;
                  if((direction = scores[stat + 0] + scores[stat + 15] + midTotal) != 0) {
                     direction /= Math.abs(direction);
                  }

                  int value;
                  if((value = winner.stat(stat + 0) + direction * (instance.randomInt(60) + 10) * winner.stat(stat + 19) / 100) < 2) {
                     value = 2;
                  }

                  if(value > winner.stat(stat + 19)) {
                     value = winner.stat(stat + 19);
                  }

                  winner.setStat(stat + 19, value);
               }

               // side is the losing side. If its effect can pair with its player and the other
               // effect, the loop ends; otherwise that side's player is cleared and the loop
               // repeats.
               side = firstWins?1:0;
               if(this.effects[side].canPair(this.playerIds[side], this.effects[side + 1 & 1])) {
                  if(skill != 27) {
                     this.turnPhase = 0;
                  }

                  this.isSelectable = this.effects[0].power > 0;
                  break;
               }

               this.players[side] = null;
               this.playerIds[side] = -1;
            }

            // Reached in automatic mode only when pairing failed, so the loop runs again with one
            // side cleared.
            if(automatic) {
               continue;
            }

            // The first side with no player, or with an enabled effect whose steps length is not
            // 1, becomes active. Screen 42 then takes over and this method returns without
            // finishing.
            this.activeIndex = -1;

            for(side = 0; side < 2; ++side) {
               if(this.playerIds[side] == -1 || this.slotEnabled[side] && this.effects[side].steps.length != 1) {
                  this.activeIndex = side;
                  break;
               }
            }

            if(this.activeIndex != -1) {
               this.hasTitle = true;
               this.switchTo(42);
               return;
            }

            for(side = 0; side < 2; ++side) {
               // XOR with slotEnabled[0] swaps the icon slots when slot 0 is enabled. Ids below 6
               // load an "A" image into icons[27 + slot]; higher ids are kept as icon ids.
               int iconSlot = side == 0 ^ this.slotEnabled[0]?0:1;
               if(this.playerIds[side] < 6) {
                  this.icons[iconSlot + 27] = this.loadIcon((new StringBuffer()).append("A").append(this.playerIds[side]).toString());
               } else {
                  this.iconIds[iconSlot] = this.playerIds[side];
               }
            }
            break;
         }
      } else if(automatic) {
         this.turnPhase = 0;
         if(!this.isSelectable) {
            this.isSelectable = skill == 19 || this.randomInt(100) > 60;
         }
      } else {
         if(skill >= 100) {
            this.iconIds[0] = this.effect.kind;
         } else {
            this.icons[27] = this.loadIcon((new StringBuffer()).append("A").append(this.iconTable[this.currentSide]).toString());
         }

         if(skill != 19 && (skill < 9 || skill > 11)) {
            // Skills 2 and 12 show icon ids 23 and 9; skills of 100 and up show their own number.
            this.isRunning = skill == 12 || skill == 2 || skill >= 100;
            if(this.isRunning) {
               this.iconIds[1] = skill < 100?(skill == 12?9:23):skill;
            }
         }
      }

      if(!automatic && this.cursorX != -1) {
         this.hasTitle = true;
         this.switchTo(64);
      } else {
         this.finishSkill(automatic, false);
      }
   }

   private void finishSkill(boolean automatic, boolean returning) {
      int savedTimer = 0;
      int[] counts = null;
      // Only skills 7 and 19 use counts: fresh in automatic mode, otherwise the battle's unit
      // counts.
      if(this.cursorY == 19 || this.cursorY == 7) {
         counts = automatic?new int[6]:this.battle.unitCounts;
      }

      // gold comes from the battle in interactive mode and from randomInt(100) otherwise; failure
      // of skill 6 uses it.
      int gold = !automatic && this.battle != null?this.battle.gold:this.randomInt(100);
      this.players = null;
      this.playerIds = null;
      this.slotEnabled = null;
      if(returning) {
         this.icons = null;
         this.iconIds = null;
         // An animTimer of 24 is saved before switchTo(62) and written back after it.
         if(this.animTimer == 24) {
            savedTimer = this.animTimer;
         }

         this.switchTo(62);
         if(savedTimer == 24) {
            this.animTimer = savedTimer;
         }

         if(this.effects != null) {
            this.effect = this.effects[0];
         }
      }

      if(this.cursorY < 22 && this.cursorY > -1) {
         int bit = 1 << this.cursorY;
         if((this.flags & bit) != 0) {
            this.flags -= bit;
         }
      }

      boolean claimTarget = this.cursorY >= 22;
      // Working copy of flagBits[12], written back near the end; changes made to flagBits[12] in
      // between are overwritten.
      int flagWord = this.flagBits[12];
      int candidateCount = 0;
      // Candidates are cells owned by the current side that pass a per-skill filter. Skill 5 needs
      // no own effect and a kind other than 11; skill 12 needs no effect or an effect of kind 14
      // or more. Skill 2 needs an own effect; skill 3 needs kind 10 without an own effect.
      if(this.cursorY == 12 && this.isSelectable || (this.cursorY == 5 || this.cursorY == 3 || this.cursorY == 2) && !this.isSelectable) {
         this.candidates = new byte[41];

         for(byte cell = 0; cell < 41; ++cell) {
            if(this.owners[cell] == this.currentSide && (this.cursorY != 5 || (this.cellEffects[cell] == null || this.cellEffects[cell].owner != this.currentSide) && this.cellKinds[cell] != 11) && (this.cursorY != 12 || this.cellEffects[cell] == null || this.cellEffects[cell].kind >= 14) && (this.cursorY != 2 || this.cellEffects[cell] != null && this.cellEffects[cell].owner == this.currentSide) && (this.cursorY != 3 || this.cellKinds[cell] == 10 && (this.cellEffects[cell] == null || this.cellEffects[cell].owner != this.currentSide))) {
               this.candidates[candidateCount++] = cell;
            }
         }
      }

      int percent = 0;
      if(this.isSelectable) {
         boolean attachExtra = false;
         switch(this.cursorY) {
         case 6:
            this.isSelectable = false;
            break;
         case 9:
         case 10:
         case 11:
            this.adjustResource(this.currentSide, 1000, 1, 1);
            break;
         case 12: {
            byte cell = this.candidates[this.randomInt(candidateCount)];
            Effect bonus = new Effect(9, 1, this.currentSide);
            // A kind 9 bonus fills an empty cell or is merged into the cell's effect at the
            // returned level. The low byte of flagBits[16] is then set to 10.
            if(this.cellEffects[cell] == null) {
               this.cellEffects[cell] = bonus;
            } else {
               int level = this.cellEffects[cell].merge(bonus, false);
               this.cellEffects[cell].applyLevel(level);
            }

            flagWord -= 8;
            this.flagBits[16] = (this.flagBits[16] & ~0xff) + 10;
            break;
         }
         // When flag bit 17 is clear, skill 15 falls through to the shared bit setting below.
         case 15:
            if((this.flags & 131072) != 0) {
               this.flags -= 131072;
               break;
            }
         case 13:
         case 14:
         case 16: {
            // Bit 10 + (skill - 13) * 4 + side; for example, skill 14 on side 1 sets bit 15. Skill
            // 16 sets bit 22 + side, the bonus that doubles skill 19's percentage.
            int bit = 1 << 10 + (this.cursorY - 13 << 2) + this.currentSide;
            if((flagWord & bit) == 0) {
               flagWord += bit;
            }
            break;
         }
         case 17:
            percent = 65;
            break;
         case 18:
            this.adjustResource(this.currentSide, 1500, 1, 1);
            break;
         case 19: {
            int sum = 0;
            if(automatic) {
               for(int index = 0; index < 6; ++index) {
                  counts[index] = 10 + this.randomInt(30);
               }
            }

            for(byte index = 0; index < 6; ++index) {
               sum += counts[index];
            }

            this.turnPhase = 0;
            this.adjustResource(this.currentSide, sum, this.fadeStep, 1);
            break;
         }
         // Success clears the target's effect and starts the move phase without claiming the
         // target. The slot 1 effect is attached only when it has no owner.
         case 27:
            if(this.effects[1].owner == -1) {
               attachExtra = true;
            }

            this.cellEffects[this.target] = null;
            this.actionTimer = -2;
            this.turnPhase = 2;
            claimTarget = false;
            this.effect.pending = null;
            break;
         // Skill 101 pays and then falls into 100. Both set the side's byte of flagBits[14] to 7;
         // for side 1, bits 8 to 15.
         case 101:
            this.adjustResource(this.currentSide, 2000, -1, 1);
         case 100: {
            int shift = this.currentSide << 3;
            this.flagBits[14] = (this.flagBits[14] & -1 - (255 << shift)) + (7 << shift);
            break;
         }
         case 102:
            this.adjustResource(this.currentSide, 200, 1, 1);
            break;
         case 103:
            this.adjustResource(this.currentSide, 600 + this.randomInt(600), 1, 1);
            break;
         case 104:
         case 106:
         case 107:
         case 108:
         case 109:
            attachExtra = true;
            break;
         case 105:
            this.randomInt(6);
            this.adjustResource(this.currentSide, this.costs[this.currentSide] / 10, 1, 1);
            break;
         case 111: {
            byte previousOwner = this.owners[this.target];
            boolean full = true;

            // each side keeps up to three cell ids packed one per byte
            for(int slot = 0; slot < 3; ++slot) {
               int shift = slot << 3;
               if((this.cellBits[this.currentSide] >> shift & 255) == 0) {
                  full = false;
                  this.cellBits[this.currentSide] += this.target << shift;
                  break;
               }
            }

            boolean abort = false;
            if(full) {
               if(this.firstTurn) {
                  this.switchTo(50);
                  return;
               }

               abort = true;
            } else {
               int kept = 0;
               int remaining = 0;

               int cellId;
               // Removes the target from the previous owner's list and packs the rest down; for
               // example, bytes 5, 9, 12 with target 9 leave 5 + (12 << 8).
               for(int slot = 0; slot < 3 && (cellId = this.cellBits[previousOwner] >> (slot << 3) & 255) != 0; ++slot) {
                  if(cellId != this.target) {
                     remaining += cellId << (kept << 3);
                     ++kept;
                  }
               }

               this.cellBits[previousOwner] = remaining;
               // If that list becomes empty, a previous owner with one unit left aborts. Otherwise
               // its cells with effects pass to the current side with delay 50, its other cells
               // become unowned, and its unitsLeft is set to 3.
               if(this.cellBits[previousOwner] == 0) {
                  if(this.unitsLeft[previousOwner] == 1) {
                     abort = true;
                  } else {
                     for(int cell = 0; cell < 41; ++cell) {
                        if(this.owners[cell] == previousOwner) {
                           if(this.cellEffects[cell] != null) {
                              this.cellEffects[cell].owner = this.currentSide;
                              this.cellEffects[cell].delay = 50;
                              this.owners[cell] = this.currentSide;
                           } else {
                              this.owners[cell] = -1;
                           }
                        }
                     }

                     this.unitsLeft[previousOwner] = 3;
                  }
               }
            }

            if(abort) {
               this.isSelectable = false;
               this.switchTo(50);
               return;
            }
            break;
         }
         default:
            break;
         }

         // A trial merge (true) must return 0 before the real merge is done. Kind 10 sets the
         // second byte of flagBits[16] to 3, and any skill but 27 subtracts bit kind - 6 from
         // flagWord.
         if(attachExtra && this.effect.merge(this.effects[1], true) == 0) {
            this.effect.merge(this.effects[1], false);
            if(this.effects[1].kind == 10) {
               this.flagBits[16] = (this.flagBits[16] & ~0xff00) + 768;
            }

            if(this.cursorY != 27) {
               flagWord -= 1 << this.effects[1].kind - 6;
            }
         }

         // Skill 27 keeps its move phase and skill 19 has already set the phase.
         if(this.cursorY != 27 && this.cursorY != 19) {
            this.turnPhase = 0;
         }
      }

      if(!this.isSelectable) {
         switch(this.cursorY) {
         case 1:
            this.adjustResource(this.currentSide, this.costs[this.currentSide], -1, 5);
            break;
         case 2: {
            if(candidateCount > 0) {
               byte cell = this.candidates[this.randomInt(candidateCount)];
               this.cellEffects[cell] = null;
            }
            break;
         }
         case 3:
         case 5: {
            if(candidateCount > 0) {
               byte cell = this.candidates[this.randomInt(candidateCount)];
               this.owners[cell] = -1;
            }
            break;
         }
         case 6:
            // Example: gold 40 gives -10 - 60 * 9 / 10 = -64, with a divisor of 100.
            this.adjustResource(this.currentSide, this.costs[this.currentSide], -10 - (100 - gold) * 9 / 10, 100);
            break;
         case 7: {
            int drop = automatic?this.randomInt(9):10 - counts[0];
            this.adjustResource(this.currentSide, this.costs[this.currentSide], -drop, 20);
            break;
         }
         case 8: {
            int bit = 1 << 26 + this.currentSide;
            if((flagWord & bit) == 0) {
               flagWord += bit;
            }
            break;
         }
         case 17:
            percent = 123;
            break;
         // Failure of skill 27 puts the slot 1 effect on the target, then falls through so the
         // target is not claimed.
         case 27:
            this.cellEffects[this.target] = this.effects[1];
         case 104:
         case 106:
         case 107:
         case 108:
         case 109:
         case 111:
            claimTarget = false;
            break;
         case 103:
            this.adjustResource(this.currentSide, 600 + this.randomInt(600), -1, 1);
            break;
         case 105:
            this.adjustResource(this.currentSide, this.costs[this.currentSide], -1, 10);
            break;
         default:
            break;
         }

         this.turnPhase = 0;
      }

      // Skill 17 scales the side's byte of flagBits[15] by 65% on success or 123% on failure, kept
      // between 1 and 100. For example, 80 gives 52 or 98, and 90 on failure gives 110, capped to
      // 100.
      if(this.cursorY == 17) {
         int shift = this.currentSide << 3;
         int value;
         if((value = (this.flagBits[15] >> shift & 255) * percent / 100) > 100) {
            value = 100;
         } else if(value == 0) {
            value = 1;
         }

         this.flagBits[15] = (this.flagBits[15] & -1 - (255 << shift)) + (value << shift);
      }

      this.candidates = null;
      if(claimTarget) {
         this.owners[this.target] = this.currentSide;
         this.cellEffects[this.target] = this.effect;
      }

      // The current effect survives only a successful skill 27, which is still moving it.
      if(this.cursorY != 27 || !this.isSelectable) {
         this.effect = null;
      }

      this.effects = null;
      if(!returning) {
         this.actionLimit = 1000000;
         this.paintTiles();
      }

      this.pendingState = 44;
      this.flagBits[12] = flagWord;
      // A failed skill 4 advances the turn instead of laying out the screen.
      if(this.isSelectable || this.cursorY != 4) {
         this.layoutScreen();
      } else {
         this.advanceTurn();
      }

      this.isSelectable = false;
      if(this.turnPhase == 0 && this.flags != 0 && this.screenId == 44) {
         this.resumeTurn();
      }

      if(this.cellEffects[this.target] != null) {
         this.cellEffects[this.target].pending = null;
      }

   }

   /**
    * Moves the current effect from the attacker tile to the target tile. The delay is attacker
    * minus target, or 50 when both are the same.
    */
   private void moveUnit(byte attacker, byte target, boolean pay) {
      this.pendingIndex = -1;
      this.effect.delay = (byte)(attacker == target?50:attacker - target);
      if(this.effect.target == target) {
         this.effect.target = -1;
      }

      this.attacker = attacker;
      this.target = target;
      this.turnPhase = 2;
      this.anchorY = this.tileX[this.attacker] << 8;
      this.cursorY2 = this.tileY[this.attacker] << 8;
      int steps = !this.firstTurn?4:5;
      // Deltas cover the distance in 16 steps, or 32 on the first turn, which also turns the
      // animation off. Example: x from 10 to 26 gives 4096 >> 4 = 256 per step.
      this.dragDx = (this.tileX[this.target] << 8) - this.anchorY >> steps;
      this.dragDy = (this.tileY[this.target] << 8) - this.cursorY2 >> steps;
      this.actionTimer = -2;
      this.animating = !this.firstTurn;
      // Keeps the target at least 32 units inside each map edge in view coordinates.
      if(this.tileX[this.target] + this.viewX < 32) {
         this.viewX = 32 - this.tileX[this.target];
      } else if(this.tileX[this.target] + this.viewX > this.mapWidth - 32) {
         this.viewX = this.mapWidth - 32 - this.tileX[this.target];
      }

      if(this.tileY[this.target] + this.viewY < 32) {
         this.viewY = 32 - this.tileY[this.target];
      } else if(this.tileY[this.target] + this.viewY > this.mapHeight - 32) {
         this.viewY = this.mapHeight - 32 - this.tileY[this.target];
      }

      this.actionLimit = 1000000;
      // A paying move charges the low 24 bits of colorTable[kind - 14] against the effect's power;
      // otherwise the attacker cell's effect is removed.
      if(pay) {
         this.adjustResource(this.currentSide, this.colorTable[this.effect.kind - 14] & 16777215, -this.effect.power, 1);
      } else {
         this.cellEffects[attacker] = null;
      }

      this.candidates = null;
   }

}
