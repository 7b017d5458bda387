/*
 * Plays the campaign through a GameCanvas with key presses and bounded step loops. It covers a new
 * game and faction pick, moving, merging and recruiting stacks, taking a free site, the computer
 * factions' turns, turn messages and payouts, pausing and saving, the end of the demo, the
 * neutrals placed each round, and winning or losing by capitals. Positions are built by writing
 * the canvas's public arrays (units, owners, slots) and FontMenu's statics directly. The private
 * random field and runAiTurn are reached by reflection. Loops stop at a step bound, so a stall
 * fails an assertion rather than hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The campaign map from a new game to its end, driven by keys. */
public class CampaignTest {

    @Test
    public void newGameTellsTheStoryLetsAFactionBePickedAndDealsTheMap() throws Exception {
        GameCanvas c = Harness.menu();
        // Row 33 of the menu starts a new game, and the story's first wrapped line, from string
        // 98, shows after 25 steps.
        Harness.choose(c, 33);
        Harness.until(c, 46, 50);
        Harness.step(c, 25);
        assertEquals(c.wrapText(c.getString(98), 8000000, 0)[0], c.messagePanel.lines[0]);
        Harness.press(c, Harness.SOFT_LEFT);
        Harness.until(c, 32, 50);
        TextPanel panel = (TextPanel) Harness.object(c, "textPanel");
        // RIGHT moves selIndex from 0 to 1, and the panel's first line follows the description of
        // item 1 wrapped at width 166.
        Harness.press(c, Harness.RIGHT);
        Harness.step(c, 10);
        assertEquals(1, Harness.get(c, "selIndex"));
        assertEquals(c.wrapText(c.describeItem(1), 166, 0)[0], panel.lines[0]);
        // SOFT_RIGHT backs out to screen 8 without starting; the second pass then picks item 2
        // with two RIGHT presses and FIRE.
        Harness.press(c, Harness.SOFT_RIGHT);
        Harness.until(c, 8, 50);

        Harness.choose(c, 33);
        Harness.until(c, 46, 50);
        Harness.press(c, Harness.SOFT_LEFT);
        Harness.until(c, 32, 50);
        Harness.press(c, Harness.RIGHT);
        Harness.step(c, 10);
        Harness.press(c, Harness.RIGHT);
        Harness.step(c, 10);
        Harness.press(c, Harness.FIRE);
        Harness.until(c, 44, 200);
        int h = Harness.player(1);
        assertEquals(2, FontMenu.factions[h]);
        assertEquals(1, c.round);
        assertEquals(1, c.slots[6] & 1);
        // Each of the four players owns its capital, a cell of type 11, with a faction no earlier
        // player has, and only the human starts at level 1.
        for (int p = 0; p < 4; p++) {
            int capital = FontMenu.capitals[p];
            assertEquals(11, FontMenu.types[capital]);
            assertEquals(p, c.owners[capital]);
            for (int q = 0; q < p; q++) {
                assertTrue(FontMenu.factions[p] != FontMenu.factions[q]);
            }
            assertEquals(p == h ? 1 : 0, FontMenu.levels[p]);
        }
        // No one has acted yet: the human still holds its faction's starting gold.
        assertEquals(1000, FontMenu.funds[h]);
    }

    @Test
    public void mapTurnMovesTheCursorAndAUnitThatCollectsGoldThenEndsTheTurn() throws Exception {
        GameCanvas c = Harness.newGame();
        Harness.humanTurn(c);
        int me = FontMenu.activePlayer;
        int x = Harness.get(c, "focusX");
        int y = Harness.get(c, "focusY");
        // Holding KEY_NUM3 for five steps moves the focus right and up: x grows and y shrinks.
        c.keyPressed(Canvas.KEY_NUM3);
        Harness.step(c, 5);
        c.keyReleased(Canvas.KEY_NUM3);
        c.step();
        assertTrue(Harness.get(c, "focusX") > x && Harness.get(c, "focusY") < y);

        c.units[17] = null;
        GameUnit unit = Harness.place(c, 10, 14, 1, FontMenu.activePlayer);
        Harness.cursorTo(c, 10);
        Harness.press(c, Harness.FIRE);
        // FIRE on an own stack gives state 1, with linkedTiles listing the reachable cells; these
        // include 17 and never the stack's own cell.
        assertEquals(1, c.state);
        boolean reachable = false;
        for (int i = 0; i < c.linkedTiles.length; i++) {
            reachable |= c.linkedTiles[i] == 17;
            assertTrue(c.linkedTiles[i] != 10);
        }
        assertTrue(reachable);
        int funds = FontMenu.funds[me];
        Harness.cursorTo(c, 17);
        Harness.press(c, Harness.FIRE);
        for (int i = 0; i < 100 && c.state != 0; i++) {
            c.step();
        }
        assertNull(c.units[10]);
        assertTrue(c.units[17] == unit);
        assertEquals(me, c.owners[17]);
        // Entering the empty cell 17 takes it and pays 100 gold.
        assertEquals(funds + 100, FontMenu.funds[me]);

        // The view scrolls when the cursor pushes against an edge.
        int offset = c.offsetY;
        Harness.cursorTo(c, 38);
        assertTrue(c.offsetY < offset);

        // SOFT_LEFT raises message 22, and FIRE on it ends the turn, so another player becomes
        // active.
        Harness.press(c, Harness.SOFT_LEFT);
        assertEquals(22, c.messageType);
        Harness.press(c, Harness.FIRE);
        assertTrue(FontMenu.activePlayer != me);
    }

    @Test
    public void movingOntoAnOwnStackAsksToMergeOrRefuses() throws Exception {
        GameCanvas c = Harness.newGame();
        Harness.humanTurn(c);
        Harness.place(c, 10, 14, 1, FontMenu.activePlayer);
        GameUnit stay = Harness.place(c, 17, 15, 2, FontMenu.activePlayer);
        Harness.cursorTo(c, 10);
        Harness.press(c, Harness.FIRE);
        Harness.cursorTo(c, 17);
        Harness.press(c, Harness.FIRE);
        // One unit of kind 14 moving onto an own stack of two of kind 15 raises message 25, and
        // FIRE merges them into three units of two kinds.
        assertEquals(25, c.messageType);
        Harness.press(c, Harness.FIRE);
        for (int i = 0; i < 100 && c.state != 0; i++) {
            c.step();
        }
        assertNull(c.units[10]);
        assertTrue(c.units[17] == stay);
        assertEquals(3, stay.size);
        assertEquals(2, stay.skills.length);

        // Seven units of one kind take no more of it.
        Harness.place(c, 10, 15, 6, FontMenu.activePlayer);
        // Six of kind 15 onto a stack already holding two of kind 15 would make eight, so message
        // 26 refuses with the text after the '*' of string 85.
        Harness.cursorTo(c, 10);
        Harness.press(c, Harness.FIRE);
        Harness.cursorTo(c, 17);
        Harness.press(c, Harness.FIRE);
        assertEquals(26, c.messageType);
        String refusal = c.getString(85);
        assertEquals(refusal.substring(refusal.indexOf('*') + 1), c.messagePanel.lines[0]);
        Harness.press(c, Harness.FIRE);
        // After the refusal the move is dropped: state is 0 and the six units stay on cell 10.
        assertEquals(0, c.state);
        assertEquals(6, c.units[10].size);
    }

    @Test
    public void aFreeSiteIsTakenWithoutAFight() throws Exception {
        GameCanvas c = Harness.newGame();
        Harness.humanTurn(c);
        // Cell 21 holds building type 9, whose flag bit starts clear: nobody guards it.
        c.units[21] = null;
        GameUnit unit = Harness.place(c, 14, 14, 1, FontMenu.activePlayer);
        Harness.cursorTo(c, 14);
        Harness.press(c, Harness.FIRE);
        Harness.cursorTo(c, 21);
        Harness.press(c, Harness.FIRE);
        // Steps until state 3, when message 109 is up; FIRE on it returns to screen 44 with the
        // unit placed on cell 21 and that cell owned.
        for (int i = 0; i < 100 && c.state != 3; i++) {
            c.step();
        }
        assertEquals(109, c.messageType);
        Harness.press(c, Harness.FIRE);
        assertEquals(44, c.screen);
        assertTrue(c.units[21] == unit);
        assertEquals(FontMenu.activePlayer, c.owners[21]);
    }

    @Test
    public void recruitingAtTheCapitalPlacesTheStackAndTakesItsPrice() throws Exception {
        GameCanvas c = Harness.newGame();
        Harness.humanTurn(c);
        int me = FontMenu.activePlayer;
        int capital = FontMenu.capitals[me];
        FontMenu.funds[me] = 250;
        Harness.cursorTo(c, capital);
        Harness.press(c, Harness.FIRE);
        Harness.until(c, 43, 20);
        assertEquals(11, Harness.get(c, "itemCount"));
        Harness.step(c, 40);

        // The dearest kind costs more than the gold: the refusal shows.
        Harness.press(c, Harness.LEFT);
        // LEFT from row 0 wraps to the last row, 10, whose kind 250 gold cannot pay for.
        Harness.step(c, 10);
        assertEquals(10, Harness.get(c, "selIndex"));
        assertEquals(0, FontMenu.affordableCount(10));
        Harness.press(c, Harness.FIRE);
        assertEquals(24, c.messageType);
        // FIRE dismisses refusal message 24, leaving messageType at -1.
        Harness.press(c, Harness.FIRE);
        assertEquals(-1, c.messageType);

        Harness.press(c, Harness.RIGHT);
        Harness.step(c, 10);
        assertEquals(0, Harness.get(c, "selIndex"));
        // RIGHT wraps back to row 0, and FIRE on it raises message 23, where RIGHT raises the
        // amount.
        Harness.press(c, Harness.FIRE);
        assertEquals(23, c.messageType);
        Harness.press(c, Harness.RIGHT);
        Harness.press(c, Harness.RIGHT);
        // 250 gold buy two at 100.
        assertEquals(2, Harness.get(c, "adjustAmount"));
        Harness.press(c, Harness.FIRE);
        assertEquals(44, c.screen);
        assertEquals(1, c.state);
        // Takes the last linked cell with no building (type -1) and no unit, and the stack is
        // placed there.
        int cell = -1;
        for (int i = 0; i < c.linkedTiles.length; i++) {
            if (FontMenu.types[c.linkedTiles[i]] == -1 && c.units[c.linkedTiles[i]] == null) {
                cell = c.linkedTiles[i];
            }
        }
        Harness.cursorTo(c, cell);
        Harness.press(c, Harness.FIRE);
        Harness.until(c, 43, 100);
        // Two units at 100 each leave 250 - 200 = 50 gold.
        assertEquals(50, FontMenu.funds[me]);
        assertEquals(14, c.units[cell].type);
        assertEquals(2, c.units[cell].size);
        assertEquals(me, c.owners[cell]);

        Harness.press(c, Harness.SOFT_RIGHT);
        Harness.until(c, 44, 100);
        assertEquals(0, c.state);
    }

    @Test
    public void aiFactionsBuyAndPlaceUnitsThenTheTurnComesBack() throws Exception {
        GameCanvas c = Harness.newGame();
        Harness.humanTurn(c);
        int me = FontMenu.activePlayer;
        Harness.press(c, Harness.SOFT_LEFT);
        Harness.press(c, Harness.FIRE);
        // After SOFT_LEFT and FIRE end the turn, this second humanTurn call returns with the same
        // player active again, in round 2.
        Harness.humanTurn(c);
        assertEquals(me, FontMenu.activePlayer);
        assertEquals(2, c.round);
        // Every faction starts with 1000 or more. A stack the computer bought may fall in a fight,
        // so only the spent funds show that each bought, and the stacks left that they placed.
        int units = 0;
        for (int p = 0; p < 4; p++) {
            if (p == me) {
                continue;
            }
            assertTrue("player " + p + " bought nothing", FontMenu.funds[p] < 1000);
            for (int cell = 0; cell < 41; cell++) {
                if (c.units[cell] != null && c.units[cell].owner == p) {
                    units++;
                }
            }
        }
        assertTrue("no computer stack on the map", units > 0);
    }

    @Test
    public void turnEventsShowTheNewTurnPayTheBonusRoundAndTheTribute() throws Exception {
        GameCanvas c = Harness.newGame();
        int me = Harness.player(1);
        // Steps until the human holds the turn in state 3; the message then is type 0, and the
        // title is string 80 up to its '*'.
        for (int i = 0; i < 3000 && !(FontMenu.activePlayer == me && c.state == 3); i++) {
            c.step();
        }
        assertEquals(0, c.messageType);
        assertEquals(c.getString(80).substring(0, c.getString(80).indexOf('*')), Harness.object(c, "menuTitle"));
        Harness.humanTurn(c);
        Harness.press(c, Harness.SOFT_LEFT);
        Harness.press(c, Harness.FIRE);
        // Faction 0 gets its bonus in round 2, after the new-turn message.
        for (int i = 0; i < 3000 && !(FontMenu.activePlayer == me && c.state == 3 && c.messageType == 1); i++) {
            // While the human is shown a state-3 message other than type 1, FIRE passes it;
            // otherwise the canvas steps.
            if (FontMenu.activePlayer == me && c.state == 3) {
                Harness.press(c, Harness.FIRE);
            } else {
                c.step();
            }
        }
        assertEquals(1, c.messageType);
        int funds = FontMenu.funds[me];
        Harness.press(c, Harness.FIRE);
        // FIRE on the bonus message pays 1500.
        assertEquals(funds + 1500, FontMenu.funds[me]);

        // The tribute pays 60 to 234 for each percent of the 41 cells held.
        Harness.humanTurn(c);
        int held = 0;
        for (int cell = 0; cell < 41; cell++) {
            held += c.owners[cell] == me ? 1 : 0;
        }
        // For example, 5 cells held give 500 / 41 = 12 percent, so the payment lies between 720
        // and 2808 and is a multiple of 72.
        int percent = held * 100 / 41;
        funds = FontMenu.funds[me];
        // Setting flagBits to 4 makes the next step raise message 2, which FIRE pays.
        c.flagBits = 4;
        c.step();
        assertEquals(2, c.messageType);
        Harness.press(c, Harness.FIRE);
        int paid = FontMenu.funds[me] - funds;
        assertTrue(paid >= 60 * percent && paid <= 234 * percent && paid % (6 * percent) == 0);
    }

    @Test
    public void pauseOnTheMapResumesOrSavesAndQuitsToTheMenu() throws Exception {
        GameCanvas c = Harness.newGame();
        Harness.humanTurn(c);
        Harness.press(c, Harness.SOFT_RIGHT);
        // One step after SOFT_RIGHT, the map's pause screen 19 shows four rows, one fewer than in
        // a fight; FIRE on the first row returns to the map.
        c.step();
        assertEquals(19, c.screen);
        assertEquals(4, c.items.length);
        Harness.press(c, Harness.FIRE);
        assertEquals(44, c.screen);

        Harness.press(c, Harness.SOFT_RIGHT);
        c.step();
        // Row 14 opens screen 14 and SOFT_RIGHT returns to the pause screen; row 8 then raises
        // message 3, and FIRE on it saves and quits to screen 8.
        Harness.choose(c, 14);
        assertEquals(14, c.screen);
        Harness.press(c, Harness.SOFT_RIGHT);
        assertEquals(19, c.screen);
        Harness.choose(c, 8);
        assertEquals(3, c.messageType);
        int round = c.round;
        Harness.press(c, Harness.FIRE);
        Harness.until(c, 8, 50);
        // A new GameCanvas starts with bit 0 of slots[6] set and slots[10] equal to the round at
        // saving, so the save outlives this canvas.
        GameCanvas saved = new GameCanvas();
        assertEquals(1, saved.slots[6] & 1);
        assertEquals(round, saved.slots[10]);
        // The demo offers no Continue row.
        for (int i = 0; i < c.items.length; i++) {
            assertTrue(c.itemIds[i] != 12);
        }
    }

    @Test
    public void theDemoEndsAtTheStartOfRoundThree() throws Exception {
        GameCanvas c = Harness.newGame();
        Harness.humanTurn(c);
        // Ending the turn in round 2 rolls the round over to 3, screen 67 shows within 3000 steps,
        // and SOFT_RIGHT then leads to screen 66.
        c.round = 2;
        Harness.press(c, Harness.SOFT_LEFT);
        Harness.press(c, Harness.FIRE);
        for (int i = 0; i < 3000 && c.screen != 67; i++) {
            c.step();
        }
        assertEquals(67, c.screen);
        assertEquals(3, c.round);
        Harness.press(c, Harness.SOFT_RIGHT);
        Harness.until(c, 66, 50);
    }

    @Test(timeout = 30000)
    public void aNewRoundPutsTheWanderingNeutralsOnTheLastTwoFreeCells() throws Exception {
        GameCanvas c = Harness.newGame();
        Harness.humanTurn(c);
        // Stacks of kinds 10 and 12 are removed first, so only the runAiTurn call below can place
        // them.
        for (int cell = 0; cell < 41; cell++) {
            if (c.units[cell] != null && (c.units[cell].type == 10 || c.units[cell].type == 12)) {
                c.units[cell] = null;
            }
        }
        // Of the cells with no building or a type-10 building and no unit, the first two stay free
        // and every later one gets an own stack, leaving exactly two free cells.
        int[] free = new int[2];
        int found = 0;
        for (int cell = 0; cell < 41; cell++) {
            if ((FontMenu.types[cell] == -1 || FontMenu.types[cell] == 10) && c.units[cell] == null) {
                if (found < 2) {
                    free[found++] = cell;
                } else {
                    c.units[cell] = new GameUnit(14, 1, FontMenu.activePlayer);
                }
            }
        }
        c.slots[12] |= 0x10;
        FontMenu.activePlayer = 3;
        // Every draw picks the first free entry.
        Field random = ScreenBase.class.getDeclaredField("random");
        random.setAccessible(true);
        Object saved = random.get(c);
        // Only nextInt() is overridden to return 0; the original Random is put back in the finally
        // block even if runAiTurn throws.
        random.set(c, new Random() {
            public int nextInt() {
                return 0;
            }
        });
        try {
            Method endTurn = GameCanvas.class.getDeclaredMethod("runAiTurn");
            endTurn.setAccessible(true);
            endTurn.invoke(c);
        } finally {
            random.set(c, saved);
        }
        // Kind 10 goes on the first free cell and neutral kind 12 on the second.
        assertEquals(10, c.units[free[0]].type);
        assertEquals(12, c.units[free[1]].type);
        assertEquals(-1, c.units[free[1]].owner);
    }

    @Test
    public void takingTheFourthCapitalWinsAndLosingTheLastOneLoses() throws Exception {
        GameCanvas c = Harness.newGame();
        Harness.humanTurn(c);
        byte me = FontMenu.activePlayer;
        byte enemy = (byte) ((me + 1) % 4);
        int target = FontMenu.capitals[enemy];
        // The human already holds the three other capitals.
        int held = 0;
        // Packs the three capitals the human holds, one per byte: with me 0 and enemy 1, those of
        // players 0, 2 and 3 sit at shifts 0, 8 and 16.
        for (int p = 0, shift = 0; p < 4; p++) {
            if (p != enemy) {
                held += FontMenu.capitals[p] << shift;
                c.owners[FontMenu.capitals[p]] = me;
                shift += 8;
            }
        }
        // capitals[me] now carries those three cells, capitals[enemy] its own cell, and the other
        // two entries are 0.
        for (int p = 0; p < 4; p++) {
            FontMenu.capitals[p] = p == me ? held : p == enemy ? target : 0;
        }
        // With false the list holds neighbours only, so around[0] is a cell next to the target,
        // whose unit is cleared before the attack.
        byte[] around = c.findLinkedTiles(target, false, null);
        int from = around[0];
        c.units[target] = null;
        Harness.place(c, from, 24, 1, FontMenu.activePlayer);
        Harness.move(c, from, target);
        Harness.board(c);
        Harness.defeat(c, Harness.computer(c));
        // Beating the guardian of the fourth capital ends on screen 50, shows the text of string
        // 102 plus the faction's range, and clears bit 0 of slots[6].
        Harness.until(c, 50, 100);
        assertEquals(c.wrapText(c.getString(102 + FontMenu.ranges[FontMenu.factions[me]]), 166, 0)[0],
                c.messagePanel.lines[0]);
        assertEquals(0, c.slots[6] & 1);
        Harness.press(c, Harness.FIRE);
        Harness.until(c, 8, 100);

        c = Harness.newGame();
        Harness.aiTurn(c);
        me = Harness.player(1);
        c.units[FontMenu.capitals[me]] = null;
        // A one-unit computer stack of kind 24 is set to arrive on the human's capital, and
        // message 111 starts the defence.
        c.movingUnit = new GameUnit(24, 1, FontMenu.activePlayer);
        c.toCell = (byte) FontMenu.capitals[me];
        // An AI unit arrives on the human's only capital: the human defends it, and surrenders.
        c.showMessage(111, null, "", false);
        Harness.press(c, Harness.FIRE);
        Harness.until(c, 64, 100);
        Harness.step(c, 10);
        Harness.press(c, Harness.FIRE);
        Harness.until(c, 11, 50);
        // Steps until the board is at mode 0 or 19; at mode 0 the human surrenders through pause
        // row 51, as in BattleTest.
        for (int i = 0; i < 200 && c.gameBoard.mode != 0 && c.gameBoard.mode != 19; i++) {
            c.step();
        }
        if (c.gameBoard.mode == 0) {
            Harness.press(c, Harness.SOFT_RIGHT);
            Harness.choose(c, 51);
            Harness.press(c, Harness.SOFT_LEFT);
        }
        // The attacker may have won on the board before the surrender.
        for (int i = 0; i < 500 && c.screen != 50; i++) {
            // At mode 19 on screen 11, FIRE is pressed to move on; on any other screen the canvas
            // steps, until screen 50 shows string 106.
            if (c.screen == 11 && c.gameBoard.mode == 19) {
                Harness.press(c, Harness.FIRE);
            } else {
                c.step();
            }
        }
        assertEquals(50, c.screen);
        assertEquals(c.wrapText(c.getString(106), 166, 0)[0], c.messagePanel.lines[0]);
    }
}
