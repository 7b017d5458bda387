/*
 * Runs an 8x8 match-three duel between two ChoiceResult players. It lays out the screen, fills and
 * refills the tile grid, turns key input or computer choices into swaps, scores runs and special
 * tiles into player stats, and paints the board, panels and effects. update is called once per
 * frame and, after handling input, drives applyMode, a state machine whose mode field sequences
 * swap slides (1, 2, 4), resolution (5), blast and fall animation (17, 6, 7), cascade checks (8),
 * reveal effects (20, 85) and the result screen (19). Game logic edits tiles while paint draws
 * displayTiles plus whatever the current mode animates, so the two grids differ during animations
 * until resetBoard resyncs them. loadImages must run before startGame, which needs its arrays and
 * image sizes, and releaseResources drops them again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
	/**
	 * Several loops and bounds also use literal 7, 5 and 6, and reveal cells are packed with row
	 * << 3, so these assume eight cells per side.
	 */
	private static final int CELL_COUNT = 8;
	private static final int STAT_HEALTH = 0;
	/**
	 * Stat indices passed to getStat; the two chance stats are compared against
	 * game.randomInt(100), so they act as percentages.
	 */
	private static final int STAT_KEEP_TURN_CHANCE = 12;
	private static final int STAT_SWITCH_CHANCE = 13;
	/**
	 * Tile values keep a colour in the low three bits and a type in value & 0xfff8: 0 is a plain
	 * tile, 8 a blinking tile that still matches by colour, 64 to 112 in steps of 8 are special
	 * tiles, and -1 marks an empty cell. isObstacle treats every type except 0 and 8 as
	 * unmatchable, and that includes -1, whose masked type is 0xfff8.
	 */
	public static final byte COLOR_MASK = 7;
	/**
	 * tiles is the logical grid indexed [col][row]; displayTiles is the static layer paint draws
	 * and lags behind tiles while animations run.
	 */
	private Tile[][] tiles;
	private Tile[][] displayTiles;
	/**
	 * Scratch tile for swapCells, so a swap allocates nothing.
	 */
	private Tile tempTile;
	/**
	 * game.clock at the previous update; the difference is what update subtracts from moveTimer.
	 */
	private long lastUpdateTime = 0L;
	/**
	 * Counts update frames down from 900; reaching 0 during idle play hands the turn to the other
	 * player.
	 */
	private int turnTimer;
	public GameCanvas game;

	public GameBoard(GameCanvas game) {
		this.game = game;
	}

	/**
	 * Draws game.randomInt(6) until the value would not complete three equal values with the two
	 * cells to its left or the two above it. Whole values are compared, so a special neighbour
	 * never counts as equal to a new plain value. Checking only left and above is enough when
	 * cells are filled in column and row order, as startGame does, because each later cell checks
	 * back against this one.
	 */
	private void randomizeTile(int col, int row) {
		short value;
		do {
			value = (short)this.game.randomInt(6);
		} while(col > 1 && this.tiles[col - 1][row].value == value && this.tiles[col - 2][row].value == value || row > 1 && this.tiles[col][row - 1].value == value && this.tiles[col][row - 2].value == value);
		this.tiles[col][row].value = value;
	}

	public final void startGame(ChoiceResult[] choices, boolean swapped) {
		// choices[0] gets the first turn either way: unswapped it is players[0], swapped it
		// becomes players[1], which is then chosen as currentPlayer; swapped changes only which
		// side each player sits on.
		this.players = swapped ? new ChoiceResult[]{choices[1], choices[0]} : choices;
		this.flashFlags = new int[10];
		this.currentPlayer = this.players[swapped ? 1 : 0];
		this.turnTimer = 900;
		// paint sizes the stat bars from these two entries, 14 by 4 pixels.
		this.imageWidths[32] = 14;
		this.imageHeights[32] = 4;
		// Worked example: with image 29 10 px wide, panelWidth = (14 + 2) * 2 + 10 = 42 and
		// panelHeight = 30, giving two 14 px bars with an icon column between them and three icon
		// rows.
		int panelWidth = (this.imageWidths[32] + 2 << 1) + this.imageWidths[29];
		int panelHeight = 3 * this.imageWidths[29];
		this.leftPanelWidth = panelWidth;
		this.leftPanelHeight = panelHeight;
		// Grows the portrait area by one icon height, the strip under each portrait that holds the
		// health bar and its icon; bottomY then sits 2 px below whichever of the side panel and
		// the portrait area is taller.
		this.imageHeights[19] += this.imageWidths[29];
		this.bottomY = (this.leftPanelHeight > this.imageHeights[19] ? this.leftPanelHeight : this.imageHeights[19]) + 2;
		// The health bar starts at a quarter of the screen width but is cut so bar, icon and a 2
		// px gap fit beside the side panel; it can only widen imageWidths[19], never shrink it
		// below the wider portrait.
		int barWidth = this.width >> 2;
		int sideSpace = this.width - this.leftPanelWidth >> 1;
		int iconSpace = this.imageWidths[29] + 1;
		if(barWidth + iconSpace + 2 > sideSpace) {
			barWidth = sideSpace - iconSpace - 2;
		}

		if(barWidth > this.imageWidths[19]) {
			this.imageWidths[19] = barWidth;
		}

		this.portraitLeft = new int[2];
		this.portraitTop = new int[2];

		for(int p = 0; p < 2; ++p) {
			// Each portrait is centred in its side space with room for the icon; player 1's x is
			// then mirrored across the screen so the two sit symmetrically.
			this.portraitLeft[p] = sideSpace - this.imageWidths[p + 27] - iconSpace >> 1;
			this.portraitTop[p] = this.bottomY - this.imageHeights[p + 27] - this.imageWidths[29] >> 1;
		}

		this.portraitLeft[1] = this.width - this.portraitLeft[1] - this.imageWidths[28];
		this.topY = this.bottomY - this.leftPanelHeight >> 1;
		// When image 28 has no width the side panel is centred in the right half of the screen
		// instead of the whole width.
		this.sideX = this.imageWidths[28] != 0 ? this.width - this.leftPanelWidth >> 1 : (this.width >> 1) + ((this.width >> 1) - this.leftPanelWidth >> 1);
		// Each cell takes cellWidth pixels plus a 1 px grid line, with frame pixels added;
		// cellWidth 15 gives 8 * 16 + 3 = 131 px, and the height uses cellWidth too since cells
		// are square.
		this.boardWidthPx = CELL_COUNT * (this.cellWidth + 1) + 2 + 1;
		this.boardHeightPx = CELL_COUNT * (this.cellWidth + 1) + 2 + 1;
		this.boardY = this.bottomY + (this.height - this.bottomY - this.boardHeightPx >> 1);
		// boardX is the board's left x in every draw call; the board is centred horizontally, and
		// boardY centres it vertically below the panels.
		this.boardX = this.width - this.boardWidthPx >> 1;

		// Refill the board until at least one move is possible
		do {
			// tiles and displayTiles are filled together so paint shows the new board at once;
			// findMoves(false) compares whole values, type bits included.
			for(int col = 0; col < CELL_COUNT; ++col) {
				for(int row = 0; row < CELL_COUNT; ++row) {
					this.tiles[col][row].reset();
					this.randomizeTile(col, row);
					this.displayTiles[col][row].copyFrom(this.tiles[col][row]);
				}
			}
		} while(this.findMoves(false) == null);

		// The cursor starts on cell (4,4) with nothing selected, and the pending and animation
		// queues are emptied so nothing from a previous game is drawn or applied.
		this.cursorCol = 4;
		this.cursorRow = 4;
		this.selCol = -1;
		this.selRow = -1;
		this.animQueueSize = 0;
		this.pendingStart = 0;
		this.pendingEnd = 0;
		this.frameCount = 0;

		// barLevels hold the heights paint actually draws; zeroing them makes every bar grow from
		// empty toward the current stats.
		for(int i = 0; i < this.barLevels.length; ++i) {
			this.barLevels[i] = 0;
		}

		this.turnTimer = 900;
		this.turnsLeft = 1;
		// typeId 10 players get linkTo with an opponent each time they gain the turn, here at the
		// start and later in update and applyMode.
		if(this.currentPlayer.typeId == 10) {
			this.currentPlayer.linkTo(this.players[1]);
		}

		// copyBoardTo acts only for computer players; mode 20 starts the tile reveal, and state 0
		// lets update run the game and its defeat check.
		this.copyBoardTo(this.currentPlayer);
		this.setMode(20);
		this.state = 0;
	}

	public final void loadImages(int width, int height, Image[] images) {
		// state -1 keeps update returning false until startGame; turnTimer -1 stops the turn
		// countdown meanwhile.
		this.state = -1;
		this.turnTimer = -1;
		this.images = images;
		this.imageHeights = new int[images.length];
		this.imageWidths = new int[images.length];

		for(int i = 0; i < this.images.length; ++i) {
			if(this.images[i] != null) {
				// Null image slots keep size 0, which later code reads as an absent image, for
				// example image 28 when placing the side panel.
				this.imageWidths[i] = this.images[i].getWidth();
				this.imageHeights[i] = this.images[i].getHeight();
			}
		}

		// Slot 19 becomes the larger width and height of images 27 and 28, the two portraits;
		// startGame later grows it for the health bar strip.
		this.imageWidths[19] = this.imageWidths[27] > this.imageWidths[28] ? this.imageWidths[27] : this.imageWidths[28];
		this.imageHeights[19] = this.imageHeights[27] > this.imageHeights[28] ? this.imageHeights[27] : this.imageHeights[28];
		this.moveTimer = 0;
		this.moveLocked = false;
		this.width = width;
		this.height = height;
		// Cells are square with side imageWidths[3], because image 3 holds its tile frames stacked
		// vertically, one cell high each.
		this.cellWidth = this.imageWidths[3];
		this.cellHeight = this.imageWidths[3];
		// paint uses slots 6 to 11 for the six stat bars and 12 to 13 for the two health bars.
		this.barLevels = new int[14];
		this.tiles = new Tile[CELL_COUNT][CELL_COUNT];
		this.displayTiles = new Tile[CELL_COUNT][CELL_COUNT];
		this.tempTile = new Tile();
		// Room for all 64 cells: 320 ints are 64 fall entries of five ints, and 192 ints are 64
		// pending entries of three ints.
		this.animQueue = new int[320];
		this.pendingCells = new int[192];

		for(int col = 0; col < CELL_COUNT; ++col) {
			for(int row = 0; row < CELL_COUNT; ++row) {
				this.tiles[col][row] = new Tile();
				this.displayTiles[col][row] = new Tile();
			}
		}

		// Per player: the low byte counts frames left for an on-screen notice, and bit 8 picks
		// which half of string 122 paint shows.
		this.playerNoticeTimers = new int[2];
		this.lastUpdateTime = this.game.clock;
		System.gc();
	}

	/**
	 * Drops the arrays and references so they can be collected; state -1 makes update return
	 * false, and loadImages must run again before another startGame.
	 */
	public final void releaseResources() {
		this.state = -1;
		this.images = null;
		this.tempTile = null;
		this.animQueue = null;
		this.pendingCells = null;
		this.tiles = null;
		this.displayTiles = null;
		this.playerNoticeTimers = null;
		this.barLevels = null;
		this.currentPlayer = null;
		this.flashFlags = null;
		this.players = null;
	}

	/**
	 * The first input after a release sets moveTimer to 2; further inputs while moveLocked is set
	 * use 1, so held keys repeat faster than the first step. update subtracts elapsed clock time
	 * and reads input only once moveTimer is negative, and the lock clears when it falls below -3,
	 * that is, after a pause.
	 */
	private void recordMove() {
		if(this.moveLocked) {
			this.moveTimer = 1;
			return;
		}
		this.moveTimer = 2;
		this.moveLocked = true;
	}

	/**
	 * Called once per frame with the pressed keys; returns false only while state is -1. A first
	 * action stores a cell in selCol and selRow, and a second action, attack or a direction from
	 * that cell, calls attemptSwap.
	 */
	public final boolean update(boolean left, boolean right, boolean up, boolean down, boolean attack, boolean confirm) {
		++this.frameCount;

		for(int p = 0; p < 2; ++p) {
			// Only the low byte counts down, so bit 8, the choice of notice text, stays as it is
			// while the notice is shown.
			if((this.playerNoticeTimers[p] & 255) != 0) {
				--this.playerNoticeTimers[p];
			}
		}

		if(this.state == -1) {
			return false;
		}
		if(this.turnTimer > 0) {
			--this.turnTimer;
		}
		if(this.mode != 0 && this.mode != 19) {
			left = false;
			right = false;
			up = false;
			down = false;
			attack = false;
		}

		// When the 900-frame timer runs out during idle play, the turn passes without a move: the
		// player who ran out gets a 40-frame notice and any selection is dropped.
		if(this.mode == 0 && this.turnTimer <= 0) {
			this.turnTimer = 900;
			this.playerNoticeTimers[this.currentPlayer == this.players[0] ? 0 : 1] = 40;
			this.currentPlayer = this.players[this.currentPlayer == this.players[0] ? 1 : 0];
			this.turnsLeft = 1;
			this.selCol = -1;
			this.selRow = -1;
			if(this.currentPlayer.typeId == 10) {
				this.currentPlayer.linkTo(this.players[this.currentPlayer == this.players[1] ? 0 : 1]);
			}

			this.copyBoardTo(this.currentPlayer);
		}
		// Example: moveTimer 2 and a clock step of 3 give -1, so input is read this frame, while
		// moveLocked stays set until the timer drops below -3.
		int timeDelta = (int)(this.game.clock - this.lastUpdateTime);
		this.lastUpdateTime = this.game.clock;
		this.moveTimer -= timeDelta;
		if(this.moveTimer < -3) {
			this.moveLocked = false;
		}
		if(this.moveTimer < 0) {
			// Players with isComputer set ignore the keys and take their moves from pollChoice. Their
			// attack stays live only in modes with bit 64 set, or in mode 19.
			if(this.currentPlayer.isComputer) {
				left = false;
				right = false;
				up = false;
				down = false;
				if((this.mode & 64) == 0 && this.mode != 19) {
					attack = false;
				}
			}
			// On the result screen, confirm or attack ends the game: state becomes 2 or 1 from
			// winnerSide, the display grid is cleared and idleTicks is set to 5.
			if((confirm || attack) && this.mode == 19) {
				this.state = this.winnerSide == 0 ? 2 : 1;
				this.resetBoard(true);
				this.idleTicks = 5;
				this.resetMoveState();
			}

			// With a cell selected, attack tries the swap at once; in idle play a direction puts
			// the cursor one cell from the selection, without wrapping, and swaps.
			if(this.selCol != -1 && this.selRow != -1) {
				if(attack) {
					this.attemptSwap();
					this.recordMove();
				} else if(this.mode == 0) {
					boolean stepped = false;
					if(this.currentPlayer.isComputer) {
						int[] choice = this.currentPlayer.pollChoice();
						left = false;
						right = false;
						up = false;
						down = false;
						if(choice != null) {
							// pollChoice gives {col, row, direction}: direction 0 steps right,
							// anything else steps down, matching findMoves entries. The computer
							// selects on one update and steps on a later one.
							if(choice[2] == 0) {
								right = true;
							} else {
								down = true;
							}
						}
					}

					if(left) {
						if(this.selCol > 0) {
							this.cursorCol = this.selCol - 1;
							stepped = true;
						}
					} else if(right) {
						if(this.selCol < 7) {
							this.cursorCol = this.selCol + 1;
							stepped = true;
						}
					} else if(up) {
						if(this.selRow > 0) {
							this.cursorRow = this.selRow - 1;
							stepped = true;
						}
					} else if(down && this.selRow < 7) {
						this.cursorRow = this.selRow + 1;
						stepped = true;
					}

					if(stepped) {
						this.recordMove();
						this.attemptSwap();
					}
				}
			} else {
				// Nothing selected: a computer player moves the cursor to its chosen cell and
				// presses attack, which selects that cell through attemptSwap.
				if(this.currentPlayer.isComputer && this.mode == 0) {
					int[] choice = this.currentPlayer.pollChoice();
					left = false;
					right = false;
					up = false;
					down = false;
					attack = true;
					if(choice != null) {
						this.cursorCol = choice[0];
						this.cursorRow = choice[1];
					}
				}
				if(attack) {
					// attack skips the reveal of mode 20 straight into play with a fresh timer and
					// the end effect of mode 85 straight to the result screen; in other modes it
					// selects the cursor cell.
					switch(this.mode) {
						case 20:
							this.resetBoard(false);
							this.setMode(3);
							this.turnTimer = 900;
							break;
						case 85:
							this.resetMoveState();
							this.setMode(19);
							break;
						default:
							this.attemptSwap();
							break;
					}
					this.recordMove();
					// Clearing moveLocked after recordMove means the next input again gets the
					// longer first delay.
					this.moveLocked = false;
				} else if(this.mode == 0) {
					// The cursor wraps, so stepping left from column 0 lands on column 7 and
					// stepping down from row 7 lands on row 0.
					if(left) {
						--this.cursorCol;
						if(this.cursorCol < 0) {
							this.cursorCol = 7;
						}
					} else if(right) {
						++this.cursorCol;
						if(this.cursorCol >= CELL_COUNT) {
							this.cursorCol = 0;
						}
					} else if(up) {
						--this.cursorRow;
						if(this.cursorRow < 0) {
							this.cursorRow = 7;
						}
					} else if(down) {
						++this.cursorRow;
						if(this.cursorRow >= CELL_COUNT) {
							this.cursorRow = 0;
						}
					}

					if(left | right | down | up) {
						this.recordMove();
					}
				}
			}
		}

		// applyMode runs every frame, even while input is held back by moveTimer, so animations
		// keep moving.
		this.applyMode();
		// Defeat is checked only while the board is idle in play, so a cascade finishes first.
		// winnerSide is 2 when player 0 is out, otherwise 1.
		if(this.state == 0 && this.mode == 0) {
			boolean defeated = false;
			for(int p = 0; p < 2; ++p) {
				defeated |= this.players[p].getStat(STAT_HEALTH) <= 0;
			}
			if(defeated) {
				this.cursorVisible = false;
				this.setMode(85);
				// If both players are at 0 health, winnerSide is 2, the same as when player 0
				// alone is.
				this.winnerSide = this.players[0].getStat(STAT_HEALTH) <= 0 ? 2 : 1;
			}
		}
		return true;
	}

	/**
	 * The first call in idle play only selects the cursor cell. A later call clears the selection
	 * unless the game is in mode 0 and the cursor is within one cell of the selection on each axis
	 * and not on it. The tiles are then swapped, runs through both cells are scored, special tiles
	 * are queued or primed, and mode 1 or 2 plays the slide.
	 */
	private void attemptSwap() {
		if(this.mode == 0 && this.selCol == -1 && this.selRow == -1) {
			this.selCol = this.cursorCol;
			this.selRow = this.cursorRow;
			return;
		}
		int xDiff = this.selCol - this.cursorCol;
		int yDiff = this.selRow - this.cursorRow;
		if(this.mode != 0 || xDiff == 0 && yDiff == 0 || xDiff > 1 || xDiff < -1 || yDiff > 1 || yDiff < -1) {
			this.selCol = -1;
			this.selRow = -1;
			return;
		}

		// Types are read before the swap: type1 belongs to the tile that ends up on the selected
		// cell, type2 to the one that lands under the cursor.
		int type1 = this.tiles[this.cursorCol][this.cursorRow].value & 0xfff8;
		int type2 = this.tiles[this.selCol][this.selRow].value & 0xfff8;
		this.swapCells(this.tiles, this.cursorCol, this.cursorRow, this.selCol, this.selRow);
		// Resetting the pending list and counters makes the score below cover only this swap, with
		// comboCount starting from 0.
		this.pendingStart = 0;
		this.pendingEnd = 0;
		this.comboCount = 0;
		this.matchCount = 0;
		this.scoreAccum = 0;
		int col = this.cursorCol;
		int row = this.cursorRow;
		boolean firstCell = true;

		// Score both swapped cells: first the cursor cell, then the selected one
		while(true) {
			int start = 0;
			int count = 0;
			this.bonusFlag = false;

			// Up to three horizontal triples can pass through the cell, centred on col-1, col and
			// col+1; their count gives the run length, 1 for three, 2 for four, 3 for five. start
			// records where a four-run begins relative to col.
			for(int offset = -1; offset <= 1; ++offset) {
				if(this.matchHorizontal(col + offset, row, true, this.tiles)) {
					++count;
					if(offset != 0) {
						start = offset == -1 ? -2 : -1;
					}
				}
			}

			switch(count) {
				// Each run adds 10, 20 or 30 times the running comboCount, so a second run in the
				// same swap is worth double; a run holding a type-8 tile sets bonusFlag, which
				// doubles it again and skips the four or five flags. Example for count 2: the cell
				// at col 3 in a run over cols 1 to 4 matches centres 2 and 3, offset -1 sets start
				// -2, so first is 1 and cols 1 to 4 get 0x20.
				case 1:
					++this.comboCount;
					count = 10 * this.comboCount;
					break;
				case 2:
					++this.comboCount;
					count = 20 * this.comboCount;
					if(!this.bonusFlag) {
						int first = start + col;
						for(int i = 0; i <= 3; ++i) {
							this.tiles[first + i][row].flags |= 0x20;
						}
					}
					break;
				case 3:
					++this.comboCount;
					count = 30 * this.comboCount;
					if(!this.bonusFlag) {
						for(int i = -2; i <= 2; ++i) {
							this.tiles[col + i][row].flags |= 0x80;
						}
					}
					break;
				default:
					break;
			}

			if(this.bonusFlag) {
				count += count;
			}

			this.scoreAccum += count;
			start = 0;
			count = 0;
			this.bonusFlag = false;

			for(int offset = -1; offset <= 1; ++offset) {
				if(this.matchVertical(col, row + offset, true, this.tiles)) {
					++count;
					if(offset != 0) {
						start = offset == -1 ? -2 : -1;
					}
				}
			}

			// The vertical pass mirrors the horizontal one, marking four-runs with 0x10 and
			// five-runs with 0x40.
			switch(count) {
				case 1:
					++this.comboCount;
					count = 10 * this.comboCount;
					break;
				case 2:
					++this.comboCount;
					count = 20 * this.comboCount;
					if(!this.bonusFlag) {
						int first = start + row;
						for(int i = 0; i <= 3; ++i) {
							this.tiles[col][first + i].flags |= 0x10;
						}
					}
					break;
				case 3:
					++this.comboCount;
					count = 30 * this.comboCount;
					if(!this.bonusFlag) {
						for(int i = -2; i <= 2; ++i) {
							this.tiles[col][row + i].flags |= 0x40;
						}
					}
					break;
				default:
					break;
			}

			if(this.bonusFlag) {
				count += count;
			}

			this.scoreAccum += count;
			// The body runs exactly twice, first for the cursor cell and then for the selected
			// cell.
			if(!firstCell) {
				break;
			}
			col = this.selCol;
			row = this.selRow;
			firstCell = false;
		}

		// When anything scored, markSpecialCell may queue a special tile for either cell,
		// depending on the flags the matches left there.
		if(this.scoreAccum != 0) {
			this.markSpecialCell(this.tiles, this.selCol, this.selRow);
			this.markSpecialCell(this.tiles, this.cursorCol, this.cursorRow);
		}

		// A type-64 tile swapped with any non-obstacle takes that tile's colour and is primed;
		// otherwise each cell gets applyTileValue with the other's value, which primes only tiles
		// of types 72 to 112. A primed tile goes off in mode 5 even when no run formed.
		if(type1 == 64) {
			if(!isObstacle(type2)) {
				this.specialPrimed = applyTileValue(this.tiles, this.selCol, this.selRow, this.tiles[this.cursorCol][this.cursorRow].value & COLOR_MASK);
			}
		} else if(type2 == 64) {
			if(!isObstacle(type1)) {
				this.specialPrimed = applyTileValue(this.tiles, this.cursorCol, this.cursorRow, this.tiles[this.selCol][this.selRow].value & COLOR_MASK);
			}
		} else {
			this.specialPrimed = applyTileValue(this.tiles, this.cursorCol, this.cursorRow, this.tiles[this.selCol][this.selRow].value) | applyTileValue(this.tiles, this.selCol, this.selRow, this.tiles[this.cursorCol][this.cursorRow].value);
		}

		// Both display cells are emptied so paint's slide draws the moving pair without static
		// copies underneath.
		this.displayTiles[this.cursorCol][this.cursorRow].reset();
		this.displayTiles[this.selCol][this.selRow].reset();

		this.fromCol = this.cursorCol;
		this.fromRow = this.cursorRow;
		this.toCol = this.selCol;
		this.toRow = this.selRow;

		// With no score and nothing primed the swap is undone in tiles at once, and mode 2 shows
		// the slide out and back; otherwise mode 1 slides the pair and resolution follows.
		if(this.scoreAccum == 0 && !this.specialPrimed) {
			this.setMode(2);
			this.swapCells(this.tiles, this.cursorCol, this.cursorRow, this.selCol, this.selRow);
		} else {
			this.setMode(1);
		}
		this.selCol = -1;
		this.selRow = -1;
	}

	/**
	 * Primes the tile with flags 3, the same bits a cell in both a horizontal and a vertical run
	 * gets, so mode 5 collects it. A type-64 tile is first recoloured to value's colour and then
	 * falls through into the same priming, but refuses a value with type bits. Plain and type-8
	 * tiles return false untouched. Example: a type-64 tile of colour 3 (67) given value 5 becomes
	 * 69.
	 */
	public static boolean applyTileValue(Tile[][] grid, int col, int row, int value) {
		switch(grid[col][row].value & 0xfff8) {
			case 64:
				if((value & 0xfff8) != 0) {
					return false;
				}

				grid[col][row].value = (short)(value & COLOR_MASK | 0x40);
			case 72:
			case 80:
			case 88:
			case 96:
			case 104:
			case 112:
				grid[col][row].flags = 3;
				return true;
			default:
				return false;
		}
	}

	/**
	 * Stores the new mode and runs applyMode at once, so the mode's entry setup happens before
	 * setMode returns. The message panel and hint keys are changed only while game.messageType is
	 * -1.
	 */
	private void setMode(int newMode) {
		if(this.game.messageType == -1) {
			switch(newMode) {
				case 19: {
					int menuHeight = this.height - this.game.bottomBarHeight;
					int playerIdx = this.winnerSide == 1 ? 0 : 1;
					// The winner's name is string 28 + typeId; the label is string 22, or string
					// 24 for typeId 6 and up. Each string is cut before its first char code 42, so
					// those strings must contain it or substring throws.
					String name = this.game.getString(28 + this.players[playerIdx].typeId);
					name = name.substring(0, name.indexOf(42));
					String label = this.game.getString(22);
					label = label.substring(0, label.indexOf(42));
					String title = (this.players[playerIdx].typeId < 6 ? label : this.game.getString(24)) + ": " + name + " " + this.game.getString(121);

					if(this.players[playerIdx].secondaryId != -1) {
						String secondName = this.game.getString(28 + this.players[playerIdx].secondaryId);
						secondName = secondName.substring(0, secondName.indexOf(42));
						// A winner with a secondaryId gets a second line, joined with the literal
						// backslash-N sequence the message panel receives.
						title = title + "\\N" + label + ": " + secondName;
					}
					// The panel starts 4 px below the winner's portrait height and spans the
					// screen width less 4 px margins each side.
					int menuY = this.imageHeights[playerIdx + 27] + 4;
					this.game.messagePanel.show(title, 4, menuY, this.width - 8, menuHeight - menuY, 8, 0, 1, 0);
					this.game.setHints(3, -1, -1, false);
					break;
				}
				case 20:
				case 85:
					this.game.setHints(-1, -1, -1, false);
					break;
				default:
					this.game.setHints(-1, 14, -1, false);
			}
		}
		this.mode = newMode;
		this.modeChanged = true;
		this.applyMode();
	}

	/**
	 * Works in two phases: on the first call after setMode, with modeChanged set, only the entry
	 * setup below runs and the call returns; on later calls the mode's per-frame step runs. A
	 * per-frame step may call setMode, which runs the new mode's entry at once. Mode 3 has no
	 * entry work, so the check at the end runs it again in the same call, resyncing displayTiles
	 * and entering mode 0.
	 */
	private void applyMode() {
		if(this.modeChanged) {
			switch(this.mode) {
				case 0:
					this.cursorVisible = true;
					break;
				case 1:
				case 2:
					// Swap slides move animOffset from 0 to one cell step, cellWidth + 1, in 4 px
					// steps.
					this.animOffset = 0;
					this.animTarget = this.cellWidth + 1;
					break;
				case 6:
					// Mode 6 lasts cellWidth / 2 frames, counted only once any pending scroll has
					// ended, while the collected tiles shrink away. displayTiles is resynced, and
					// tiles held in the pending range are blanked because drawPendingTiles draws
					// them instead.
					this.dropCounter = 0;
					this.dropLimit = this.cellWidth >> 1;
					this.resetBoard(false);
					if(this.animating) {
						for(int i = this.pendingStart; i < this.pendingEnd; ++i) {
							this.displayTiles[this.pendingCells[i++]][this.pendingCells[i++]].reset();
						}
					}
					break;
				case 7: {
					// Entries here are five ints {col, row, value, delay, pixel offset}. For each
					// column the lowest empty cell is found from the bottom, and every non-empty
					// tile above it is queued with a delay of 4 frames for each tile already
					// queued in that column, capped at 84 frames when depth reaches 21.
					this.animQueueSize = 0;
					this.animQueueIndex = 0;
					this.fallStep = this.cellWidth + 1;
					int[] fallDepth = new int[CELL_COUNT];

					// Queue the falling of tiles above the lowest hole in each column
					for(int col = 0; col < CELL_COUNT; ++col) {
						int row = 7;
						while(row >= 0) {
							if(this.tiles[col][row].value != -1) {
								--row;
								continue;
							}
							--row;
							int depth = 0;
							for(; row >= 0; --row) {
								this.displayTiles[col][row].reset();
								short value = this.tiles[col][row].value;
								if(value != -1) {
									if(depth >= 22) {
										depth = 21;
									}

									this.animQueue[this.animQueueSize++] = col;
									this.animQueue[this.animQueueSize++] = row;
									this.animQueue[this.animQueueSize++] = value;
									this.animQueue[this.animQueueSize++] = depth++ << 2;
									this.animQueue[this.animQueueSize++] = 0;
								}
							}
							fallDepth[col] = depth;
							break;
						}
					}

					// Let the tiles drop into the holes
					for(int col = 0; col < CELL_COUNT; ++col) {
						for(int row = 7; row >= 0; --row) {
							boolean shifted;
							// Each empty cell pulls the column segment above it down one row,
							// repeating while any non-empty tile moved, so all holes end up at the
							// top of the column.
							do {
								shifted = false;
								if(this.tiles[col][row].value == -1) {
									for(int r = row; r > 0; --r) {
										if(this.tiles[col][r - 1].value != -1) {
											shifted = true;
										}
										this.tiles[col][r].copyFrom(this.tiles[col][r - 1]);
										this.tiles[col][r - 1].reset();
									}
								}
							} while(shifted);
						}
					}

					// Empty and already refilled (marked) cells are redrawn every round, so the
					// loop keeps re-rolling all new tiles until findMoves finds a swap; with no
					// holes at all nothing is refilled and it stops after three idle rounds.
					int stableRounds = 0;
					do {
						boolean refilled = false;
						for(int col = 0; col < CELL_COUNT; ++col) {
							for(int row = 0; row < CELL_COUNT; ++row) {
								if(this.tiles[col][row].value <= -1 || this.tiles[col][row].marked) {
									refilled = true;
									this.randomizeTile(col, row);
									this.tiles[col][row].marked = true;
								}
							}
						}

						if(!refilled) {
							++stableRounds;
						} else {
							stableRounds = 0;
						}
					} while(stableRounds <= 2 && this.findMoves(false) == null);

					// New tiles are queued from a column's lowest refilled row upward, with start
					// rows above the board and delays continuing from fallDepth so they follow the
					// old tiles down. Example: lowest refilled row 2 gives start rows -1, -2 and
					// -3 for rows 2, 1 and 0.
					this.fallStep = this.cellWidth + 1;

					// Queue the new tiles dropping in from above the board
					for(int col = 0; col < CELL_COUNT; ++col) {
						int row = 7;
						while(row >= 0) {
							if(!this.tiles[col][row].marked) {
								--row;
								continue;
							}
							int top = row + 1;
							int depth = fallDepth[col];
							for(; row >= 0; --row) {
								short value = this.tiles[col][row].value;
								if(depth >= 22) {
									depth = 21;
								}

								this.animQueue[this.animQueueSize++] = col;
								this.animQueue[this.animQueueSize++] = row - top;
								this.animQueue[this.animQueueSize++] = value;
								this.animQueue[this.animQueueSize++] = depth++ << 2;
								this.animQueue[this.animQueueSize++] = 0;
							}
							break;
						}
					}
					break;
				}
				case 17: {
					// Entry sets a 12-frame blast. For each column it finds the deepest blasted
					// row and walks up through adjacent blasted cells; display tiles above that
					// run are queued after the blast entries and blanked, to be drawn raised by
					// animOffset. Example: dropLimit 12 and cellWidth 15 give animTarget ((12 + 7)
					// >> 1) - 1 = 8.
					this.dropCounter = 0;
					this.dropLimit = 12;
					this.animOffset = 0;
					this.animTarget = (this.dropLimit + (this.cellWidth >> 1) >> 1) - 1;
					this.animating = true;
					int saved = this.pendingStart;

					int col = 0;
					while(col < CELL_COUNT) {
						int top = 0;

						for(int i = 0; i < saved; i += 3) {
							if(this.pendingCells[i] == col && this.pendingCells[i + 1] > top) {
								top = this.pendingCells[i + 1];
							}
						}

						while(true) {
							boolean found = false;

							for(int i = 0; i < saved; i += 3) {
								if(this.pendingCells[i] == col && this.pendingCells[i + 1] == top - 1) {
									if(top > 0) {
										--top;
										found = true;
									}
									break;
								}
							}

							if(!found) {
								for(int row = 0; row < top; ++row) {
									this.queueCell(col, row, this.displayTiles[col][row].value);
									this.displayTiles[col][row].reset();
								}
								++col;
								break;
							}
						}
					}

					// The appended tiles now span [pendingStart, pendingEnd), while the blast
					// entries stay in [0, pendingStart).
					this.pendingEnd = this.pendingStart;
					this.pendingStart = saved;
					break;
				}
				case 19:
					// idleTicks is raised once per paint on the result screen; the per-frame step
					// sets state 1 once it passes 100.
					this.idleTicks = 0;
					break;
				case 20:
					// Reveal modes start with no cell blocked; each frame blocks the previous pair
					// and picks two new free cells encoded as col + row * 8. Mode 85 also sets
					// fallStep to a quarter cell.
					this.blockedCells = new boolean[CELL_COUNT][CELL_COUNT];
					this.hintCell1 = -1;
					this.hintCell2 = -1;
					this.resetBoard(true);
					this.cursorVisible = false;
					break;
				case 85:
					this.blockedCells = new boolean[CELL_COUNT][CELL_COUNT];
					this.fallStep = this.cellWidth >> 2;
					this.hintCell2 = -1;
					this.hintCell1 = -1;
					this.resetBoard(true);
					this.cursorVisible = false;
					break;
				default:
					break;
			}
		}

		if(this.modeChanged) {
			this.modeChanged = false;
			return;
		}

		switch(this.mode) {
			case 1:
				// When the slide reaches one cell, the display is resynced and mode 5 resolves the
				// swap.
				this.animOffset += 4;
				if(this.animOffset >= this.animTarget) {
					this.resetBoard(false);
					this.setMode(5);
					this.animating = false;
					this.specialPrimed = false;
				}
				break;
			// Mode 2 slides the pair out to one cell, then mode 4 slides it back.
			case 2:
				this.animOffset += 4;
				if(this.animOffset >= this.animTarget) {
					this.setMode(4);
				}
				break;
			case 3:
				this.resetBoard(false);
				this.setMode(0);
				break;
			case 4:
				// When the slide back ends with no score, the failed swap uses up a turn:
				// turnsLeft drops, and at 0 the other player moves, subject to
				// switchPlayerRandomly.
				this.animOffset -= 4;
				if(this.animOffset <= 0) {
					this.setMode(3);
					if(this.scoreAccum == 0) {
						--this.turnsLeft;
						this.turnTimer = 900;
						if(this.turnsLeft < 1) {
							this.currentPlayer = this.players[this.currentPlayer == this.players[0] ? 1 : 0];
							this.turnsLeft = 1;
							this.switchPlayerRandomly();
							if(this.currentPlayer.typeId == 10) {
								this.currentPlayer.linkTo(this.players[this.currentPlayer == this.players[1] ? 0 : 1]);
							}
						}
						this.copyBoardTo(this.currentPlayer);
					}
				}
				break;
			case 5: {
				// Resolves a swap or cascade: flagged cells are collected, with specials setting
				// off more cells; flags 255 only get blast entry 246 without being collected.
				// Colour counts feed scorePlayers, and four or more of one colour grants an extra
				// turn (at most 2) with notice 296, that is 40 frames of the second notice text.
				// Entries queued before collection are then written into tiles.
				this.animQueueSize = 0;
				int saved = this.pendingStart;
				int[] colorCounts = new int[CELL_COUNT];

				for(int col = 0; col < CELL_COUNT; ++col) {
					for(int row = 0; row < CELL_COUNT; ++row) {
						switch(this.tiles[col][row].flags) {
							case 0:
								break;
							case 255:
								this.queueCell(col, row, 246);
								break;
							default:
								this.collectCell(this.tiles, col, row, colorCounts);
								break;
						}
					}
				}

				int playerIdx = this.currentPlayer == this.players[0] ? 0 : 1;
				if(this.scorePlayers(this.players, playerIdx, colorCounts) >= 4 && this.turnsLeft < 2) {
					++this.turnsLeft;
					this.playerNoticeTimers[playerIdx] = 296;
				}

				for(int i = 0; i < saved; i += 3) {
					int col = this.pendingCells[i];
					int row = this.pendingCells[i + 1];
					int packed = this.pendingCells[i + 2];

					// The two writes combine into value = packed's type bits with its colour bits,
					// and flags are cleared, so the cell becomes the special tile markSpecialCell
					// chose.
					Tile tile = this.tiles[col][row];
					tile.value = (short)(packed & COLOR_MASK);
					tile.flags = 0;
					tile.value = (short)((packed & 0xfff8) | tile.value & COLOR_MASK);
				}

				// Blast entries queued during collection move to the front so they start at index
				// 0 for modes 17 and 6.
				for(int i = 0; i < this.pendingStart - saved; i += 3) {
					this.pendingCells[i] = this.pendingCells[i + saved];
					this.pendingCells[i + 1] = this.pendingCells[i + 1 + saved];
					this.pendingCells[i + 2] = this.pendingCells[i + 2 + saved];
				}

				this.pendingStart -= saved;
				if(this.pendingStart < 0) {
					this.pendingStart = 0;
				}

				this.scoreAccum = 0;
				this.setMode(this.pendingStart > 0 ? 17 : 6);
				break;
			}
			case 6:
				// While a pending scroll is still running the counter holds still, so the pause
				// starts only after it ends.
				if(!this.animating) {
					++this.dropCounter;
				}

				if(this.dropCounter >= this.dropLimit) {
					this.animQueueSize = 0;
					if(this.animating) {
						this.animating = false;
						this.resetBoard(false);
					}

					this.setMode(7);
					break;
				}
				this.stepScroll();
				break;
			case 7:
				// Each queued tile waits out its delay, then moves 4 px per frame; after a full
				// step it advances one row and lands once the row is on the board and is row 7 or
				// sits on a display tile, writing its value into displayTiles and marking the
				// entry done with value -1. Example: cellWidth 15 gives 16 px steps, four frames
				// per row.
				for(int i = this.animQueueIndex; i < this.animQueueSize; i += 5) {
					if(this.animQueue[i + 3] > 0) {
						--this.animQueue[i + 3];
					} else {
						this.animQueue[i + 4] += 4;
						if(this.animQueue[i + 4] >= this.fallStep) {
							this.animQueue[i + 4] = 0;
							++this.animQueue[i + 1];
							int col = this.animQueue[i];
							int row = this.animQueue[i + 1];
							int value;
							if((value = this.animQueue[i + 2]) != -1 && row >= 0 && (row == 7 || this.displayTiles[col][row + 1].value != -1)) {
								this.displayTiles[col][row].value = (short)value;
								this.animQueue[i + 2] = -1;
							}
						}
					}
				}

				// animQueueIndex skips finished entries at the front so later frames start past
				// them; mode 8 follows once every entry has landed.
				while(this.animQueueIndex < this.animQueueSize && this.animQueue[this.animQueueIndex + 2] == -1) {
					this.animQueueIndex += 5;
				}

				if(this.animQueueIndex >= this.animQueueSize) {
					this.animQueueSize = 0;
					this.animQueueIndex = 0;
					this.setMode(8);
				}
				break;
			case 8: {
				clearTileFlags(this.tiles);
				int matchScore;
				// A cascade loops back to mode 5 with the combo still counting. Otherwise the turn
				// is used up, with a STAT_KEEP_TURN_CHANCE percent chance to keep it.
				if((matchScore = this.markMatches(this.tiles)) != 0) {
					if(matchScore > 0) {
						this.scoreAccum += matchScore;
					}

					this.setMode(5);
					break;
				}
				// Example: turnsLeft 1 drops to 0, and a successful keep roll restores 1 with a
				// 40-frame notice; turnsLeft 2 ends at 1 with or without the roll, because of the
				// cap, so no notice.
				--this.turnsLeft;
				int previousTurns = this.turnsLeft;
				if(this.game.randomInt(100) < this.currentPlayer.getStat(STAT_KEEP_TURN_CHANCE)) {
					++this.turnsLeft;
				}

				if(this.turnsLeft > 1) {
					this.turnsLeft = 1;
				}

				if(previousTurns != this.turnsLeft) {
					this.playerNoticeTimers[this.currentPlayer == this.players[0] ? 0 : 1] = 40 + (previousTurns > this.turnsLeft ? 256 : 0);
				}

				this.turnTimer = 900;
				if(this.turnsLeft < 1) {
					this.currentPlayer = this.players[this.currentPlayer == this.players[0] ? 1 : 0];
					this.turnsLeft = 1;
					this.switchPlayerRandomly();
					if(this.currentPlayer.typeId == 10) {
						this.currentPlayer.linkTo(this.players[this.currentPlayer == this.players[1] ? 0 : 1]);
					}
				}

				this.copyBoardTo(this.currentPlayer);
				this.setMode(3);
				break;
			}
			case 17:
				++this.dropCounter;
				if(this.dropCounter >= this.dropLimit && !this.animating) {
					// Blast entries in [0, pendingStart) are removed from the display before the
					// pause of mode 6.
					for(int i = 0; i < this.pendingStart; ++i) {
						this.displayTiles[this.pendingCells[i++]][this.pendingCells[i++]].reset();
					}

					this.setMode(6);
					break;
				}

				this.stepScroll();
				break;
			case 19:
				this.game.messagePanel.update();
				// state becomes 1 once idleTicks passes 100 or equals -1.
				if(this.idleTicks <= 100 && this.idleTicks != -1) {
					break;
				}
				this.state = 1;
				break;
			case 20: {
				if(this.hintCell1 != -1) {
					this.blockedCells[this.hintCell1 % CELL_COUNT][this.hintCell1 / CELL_COUNT] = true;
				}
				if(this.hintCell2 != -1) {
					this.blockedCells[this.hintCell2 % CELL_COUNT][this.hintCell2 / CELL_COUNT] = true;
				}

				int[] freeCells = new int[64];
				int freeCount = 0;

				for(int row = 0; row < CELL_COUNT; ++row) {
					for(int col = 0; col < CELL_COUNT; ++col) {
						if(!this.blockedCells[col][row]) {
							freeCells[freeCount] = col + (row << 3);
							++freeCount;
						}
					}
				}

				// With every cell blocked all tiles are visible, since paint draws blocked cells
				// in mode 20, and play starts with a fresh 900-frame timer.
				if(freeCount < 1) {
					this.setMode(3);
					this.turnTimer = 900;
					break;
				}
				this.hintCell1 = freeCells[this.game.randomInt(freeCount)];
				do {
					this.hintCell2 = freeCells[this.game.randomInt(freeCount)];
				} while(this.hintCell2 == this.hintCell1);
				break;
			}
			case 85: {
				if(this.hintCell1 != -1) {
					this.blockedCells[this.hintCell1 % CELL_COUNT][this.hintCell1 / CELL_COUNT] = true;
				}
				if(this.hintCell2 != -1) {
					this.blockedCells[this.hintCell2 % CELL_COUNT][this.hintCell2 / CELL_COUNT] = true;
				}

				int[] freeCells = new int[64];
				int freeCount = 0;

				for(int row = 0; row < CELL_COUNT; ++row) {
					for(int col = 0; col < CELL_COUNT; ++col) {
						if(!this.blockedCells[col][row]) {
							freeCells[freeCount] = col + (row << 3);
							++freeCount;
						}
					}
				}

				// In mode 85 paint draws only unblocked cells, so the board empties; when none
				// remain, the result screen waits until paint's displayed health of either player
				// reaches 0.
				if(freeCount < 1) {
					if(this.barLevels[12] > 0 && this.barLevels[13] > 0) {
						break;
					}

					this.setMode(19);
					break;
				}
				this.hintCell1 = freeCells[this.game.randomInt(freeCount)];
				do {
					this.hintCell2 = freeCells[this.game.randomInt(freeCount)];
				} while(this.hintCell2 == this.hintCell1);
				break;
			}
			default:
				break;
		}

		if(this.mode == 3) {
			this.applyMode();
		}
	}

	/**
	 * Runs after the turn passes: when randomInt(100) falls below the new player's
	 * STAT_SWITCH_CHANCE and that player's health is positive, the turn goes straight back to the
	 * other player and the skipped player gets a 40-frame notice.
	 */
	private void switchPlayerRandomly() {
		if(this.game.randomInt(100) < this.currentPlayer.getStat(STAT_SWITCH_CHANCE) && this.currentPlayer.getStat(STAT_HEALTH) > 0) {
			this.playerNoticeTimers[this.currentPlayer == this.players[0] ? 0 : 1] = 40;
			this.currentPlayer = this.players[this.currentPlayer == this.players[0] ? 1 : 0];
			this.turnsLeft = 1;
		}
	}

	/**
	 * Draws the tiles in [pendingStart, pendingEnd) raised by animOffset, skipping any cell that
	 * also appears among the blast entries in [0, pendingStart).
	 */
	private void drawPendingTiles(Graphics g) {
		if(this.animating) {
			int i = this.pendingStart;
			while(i < this.pendingEnd) {
				int col = this.pendingCells[i++];
				int row = this.pendingCells[i++];
				int type = this.pendingCells[i++];
				int inBlast = 0;

				for(int j = 0; j < this.pendingStart; j += 3) {
					inBlast |= (this.pendingCells[j] == col && this.pendingCells[j + 1] == row) ? 1 : 0;
				}

				if(inBlast == 0) {
					this.drawTileImage(g, type, col * (this.cellWidth + 1), row * (this.cellHeight + 1) - this.animOffset, 0);
				}
			}
		}
	}

	/**
	 * Raises animOffset 1 px per frame until it passes animTarget, then sets the target to 0 and
	 * lowers the offset 1 px per frame; at 0 the lifted tiles are written back into displayTiles
	 * and the next call clears animating. Example: target 8 takes 9 frames up and 9 down.
	 */
	private void stepScroll() {
		if(this.animating) {
			if(this.animTarget == 0) {
				if(this.animOffset <= 0) {
					this.animating = false;
					return;
				}
				--this.animOffset;
				if(this.animOffset <= 0) {
					this.animOffset = 0;

					int idx = this.pendingStart;
					while(idx < this.pendingEnd) {
						this.displayTiles[this.pendingCells[idx++]][this.pendingCells[idx++]].value = (short)this.pendingCells[idx++];
					}
				}
			} else {
				++this.animOffset;
				if(this.animOffset > this.animTarget) {
					this.animTarget = 0;
				}
			}
		}
	}

	/**
	 * clear true empties displayTiles; false copies tiles into it, ending any visual lag.
	 */
	private void resetBoard(boolean clear) {
		for(int col = 0; col < CELL_COUNT; ++col) {
			for(int row = 0; row < CELL_COUNT; ++row) {
				if(clear) {
					this.displayTiles[col][row].reset();
				} else {
					this.displayTiles[col][row].copyFrom(this.tiles[col][row]);
				}
			}
		}
	}

	/**
	 * Clears every cell's marks before markMatches looks for cascades, so flags from the previous
	 * resolution do not count again.
	 */
	public static void clearTileFlags(Tile[][] grid) {
		for(int col = 0; col < CELL_COUNT; ++col) {
			for(int row = 0; row < CELL_COUNT; ++row) {
				grid[col][row].marked = false;
				grid[col][row].flags = 0;
				grid[col][row].visited = false;
			}
		}
	}

	/**
	 * Appends {col, row, type} at pendingStart when three ints fit, the cell is on the board and
	 * type is non-negative; a cell already listed in [0, pendingStart) is ignored. Example:
	 * queuing (2,3) twice leaves one entry with the first type.
	 */
	private void queueCell(int col, int row, int type) {
		if(this.pendingStart + 3 <= this.pendingCells.length && type >= 0 && col >= 0 && row >= 0 && col < CELL_COUNT && row < CELL_COUNT) {
			for(int i = 0; i < this.pendingStart; i += 3) {
				if(this.pendingCells[i] == col && this.pendingCells[i + 1] == row) {
					return;
				}
			}

			this.pendingCells[this.pendingStart++] = col;
			this.pendingCells[this.pendingStart++] = row;
			this.pendingCells[this.pendingStart++] = type;
		}
	}

	/**
	 * Clears a cell and sets off its effect recursively. On tiles the old value is logged to
	 * animQueue as {col, row, value} for the shrink animation, matchCount rises and the tile is
	 * reset; on any other grid the cell is only marked visited. Cells off the board or already
	 * visited are ignored.
	 */
	public final void collectCell(Tile[][] grid, int startCol, int startRow, int[] colorCounts) {
		if(startCol < 0 || startRow < 0 || startCol > 7 || startRow > 7 || grid[startCol][startRow].visited) {
			return;
		}

		short value = grid[startCol][startRow].value;
		int color = value & COLOR_MASK;

		if(grid == this.tiles) {
			if(grid[startCol][startRow].value != -1) {
				if(this.animQueueSize + 3 <= this.animQueue.length) {
					this.animQueue[this.animQueueSize++] = startCol;
					this.animQueue[this.animQueueSize++] = startRow;
					this.animQueue[this.animQueueSize++] = value;
				}
				++this.matchCount;
			}
			grid[startCol][startRow].reset();
		} else {
			grid[startCol][startRow].visited = true;
		}

		// Effects by type: 8 hits the 3x3 square, 64 every non-obstacle tile of its colour, 72 and
		// 80 the two diagonals, 88 both, 96 a plus shape, 104 its row and 112 its column, the line
		// types within two cells. Each hit scores 10 only on tiles; plain tiles add to
		// colorCounts.
		switch(value & 0xfff8) {
			case 8:
				for(int rowOffset = -1; rowOffset < 2; ++rowOffset) {
					for(int colOffset = -1; colOffset < 2; ++colOffset) {
						if(grid == this.tiles) {
							this.queueCell(startCol + colOffset, startRow + rowOffset, colOffset == 0 && rowOffset == 0 ? 246 : 247);
						}
						if(colOffset != 0 || rowOffset != 0) {
							this.collectCell(grid, startCol + colOffset, startRow + rowOffset, colorCounts);
						}
					}
				}
				break;

			case 64:
				if(grid == this.tiles) {
					this.queueCell(startCol, startRow, 246);
				}
				for(int col = 0; col < CELL_COUNT; ++col) {
					for(int row = 0; row < CELL_COUNT; ++row) {
						short other;
						if(!isObstacle(other = grid[col][row].value) && (other & COLOR_MASK) == color) {
							if(grid == this.tiles) {
								this.queueCell(col, row, 246);
								this.scoreAccum += 10;
							}
							this.collectCell(grid, col, row, colorCounts);
						}
					}
				}
				break;

			case 72:
				for(int offset = -2; offset < 3; ++offset) {
					if(startCol - offset >= 0 && startRow + offset >= 0 && startCol - offset < CELL_COUNT && startRow + offset < CELL_COUNT) {
						if(grid == this.tiles) {
							this.queueCell(startCol - offset, startRow + offset, 246);
							this.scoreAccum += 10;
						}
						this.collectCell(grid, startCol - offset, startRow + offset, colorCounts);
					}
				}
				break;

			case 80:
				for(int offset = -2; offset < 3; ++offset) {
					if(startCol + offset >= 0 && startRow + offset >= 0 && startCol + offset < CELL_COUNT && startRow + offset < CELL_COUNT) {
						if(grid == this.tiles) {
							this.queueCell(startCol + offset, startRow + offset, 246);
							this.scoreAccum += 10;
						}
						this.collectCell(grid, startCol + offset, startRow + offset, colorCounts);
					}
				}
				break;

			case 88:
				for(int offset = -2; offset < 3; ++offset) {
					if(startCol + offset >= 0 && startRow + offset >= 0 && startCol + offset < CELL_COUNT && startRow + offset < CELL_COUNT) {
						if(grid == this.tiles) {
							this.queueCell(startCol + offset, startRow + offset, 246);
							this.scoreAccum += 10;
						}
						this.collectCell(grid, startCol + offset, startRow + offset, colorCounts);
					}
					if(startCol - offset >= 0 && startRow + offset >= 0 && startCol - offset < CELL_COUNT && startRow + offset < CELL_COUNT && offset != 0) {
						if(grid == this.tiles) {
							this.queueCell(startCol - offset, startRow + offset, 246);
							this.scoreAccum += 10;
						}
						this.collectCell(grid, startCol - offset, startRow + offset, colorCounts);
					}
				}
				break;

			case 96:
				for(int offset = -2; offset < 3; ++offset) {
					if(startCol + offset >= 0 && startCol + offset < CELL_COUNT) {
						if(grid == this.tiles) {
							this.queueCell(startCol + offset, startRow, 246);
							// The centre of the plus scores 20 (10 << 1); every other hit scores
							// 10.
							this.scoreAccum += 10 << (offset == 0 ? 1 : 0);
						}
						this.collectCell(grid, startCol + offset, startRow, colorCounts);
					}
					if(startRow + offset >= 0 && startRow + offset < CELL_COUNT && offset != 0) {
						if(grid == this.tiles) {
							this.queueCell(startCol, startRow + offset, 246);
							this.scoreAccum += 10;
						}
						this.collectCell(grid, startCol, startRow + offset, colorCounts);
					}
				}
				break;

			case 104:
				for(int col = startCol - 2; col < startCol + 3 && col < CELL_COUNT; ++col) {
					if(col >= 0) {
						if(grid == this.tiles) {
							this.queueCell(col, startRow, 246);
							this.scoreAccum += 10;
						}
						this.collectCell(grid, col, startRow, colorCounts);
					}
				}
				break;

			case 112:
				for(int row = startRow - 2; row < startRow + 3 && row < CELL_COUNT; ++row) {
					if(row >= 0) {
						if(grid == this.tiles) {
							this.queueCell(startCol, row, 246);
							this.scoreAccum += 10;
						}
						this.collectCell(grid, startCol, row, colorCounts);
					}
				}
				break;

			default:
				// Empty cells land here too: value -1 gives colour 7, which the eight-slot array
				// holds and scorePlayers never reads.
				if(colorCounts != null) {
					++colorCounts[color];
				}
				break;
		}
	}

	/**
	 * Picks the special a matched cell becomes and queues it on tiles, checking in order: a
	 * four-run (0x10 or 0x20) gives colour | 8 unless the run held a type-8 tile (0x200); a
	 * five-run (0x40 or 0x80) gives colour | 64; a cell in both directions (flags & 3 == 3) gets a
	 * line type from its centre bits (4 vertical, 8 horizontal) and run bits.
	 */
	private void markSpecialCell(Tile[][] grid, int col, int row) {
		int color = grid[col][row].value & COLOR_MASK;
		short flags = grid[col][row].flags;
		int special = -1;

		if((flags & 48) != 0) {
			if((flags & 512) == 0) {
				special = color | 8;
			}
		} else if((flags & 192) != 0) {
			special = color | 64;
		} else if((flags & 3) == 3) {
			switch(flags & 12) {
				case 0:
					// A crossing that is no run's centre gets a random type: a roll of 6 gives 72
					// + ((6 & 3) << 3) = 88.
					special = 72 + ((this.game.randomInt(15) & 3) << 3);
					break;
				case 4:
				case 8:
					switch(flags & 240) {
						case 0:
						case 64:
						case 128:
							special = 112;
							break;
						case 16:
						case 32:
							special = 104;
							break;
						default:
							break;
					}
					break;
				case 12:
					switch(flags & 240) {
						case 0:
						case 48:
							special = 104;
							break;
						case 16:
						case 32:
						case 64:
						case 128:
							special = 112;
							break;
						case 96:
						case 144:
							special = 96;
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}

		if(grid == this.tiles && special != -1) {
			this.queueCell(col, row, special);
		}
	}

	/**
	 * Restarts the input delay from the current clock, so time spent elsewhere is not subtracted
	 * from moveTimer.
	 */
	private final void resetMoveState() {
		this.lastUpdateTime = this.game.clock;
		this.moveTimer = 0;
		this.moveLocked = false;
	}

	/**
	 * Examples: 3 (plain) and 11 (type 8, colour 3) are false; 67 (type 64) and -1 are true.
	 */
	public static boolean isObstacle(int value) {
		if((value & 0xfff8) != 0 && (value & 0xfff8) != 8) {
			return true;
		}
		return false;
	}

	/**
	 * For players with isComputer set, snapshots tiles into new Tile objects in ChoiceResult.board
	 * and stores the list from player.gameBoard.findMoves(true). The last choice is kept as
	 * previousChoice.
	 */
	private void copyBoardTo(ChoiceResult player) {
		if(!player.isComputer) {
			return;
		}
		// board and moves are static on ChoiceResult, so one snapshot serves whichever computer
		// player is current and is replaced on every call.
		ChoiceResult.board = new Tile[CELL_COUNT][CELL_COUNT];
		for(int col = 0; col < CELL_COUNT; ++col) {
			for(int row = 0; row < CELL_COUNT; ++row) {
				ChoiceResult.board[col][row] = new Tile();
				ChoiceResult.board[col][row].copyFrom(this.tiles[col][row]);
			}
		}
		ChoiceResult.moves = player.gameBoard.findMoves(true);
		player.previousChoice = player.choice;
		player.choice = null;
	}

	/**
	 * Turns raw colour counts into tiers in place, raises playerIdx's stats 0 to 3 from colours 2,
	 * 4, 3 and 5, then lets colours 1 and 0 cast applySpell on the opponent when stats 1 and 2
	 * reach 4, and stat 3 reaching stat 22 casts a larger spell when stats 1 and 2 are both at
	 * least 7. Flash effects are set only when playerList is this.players. Returns the largest raw
	 * count, read before tiering.
	 */
	public final int scorePlayers(ChoiceResult[] playerList, int playerIdx, int[] colorCounts) {
		int opponentIdx = playerIdx + 1 & 1;
		int maxCount = 0;
		// Turn raw color counts into point tiers
		for(int i = 0; i < 6; ++i) {
			if(colorCounts[i] > maxCount) {
				maxCount = colorCounts[i];
			}
			// Example: counts {0, 2, 4, 7, 1, 3} become tiers {0, 1, 10, 15, 1, 5}.
			colorCounts[i] = colorCounts[i] >= 6 ? 15 : colorCounts[i] >= 4 ? 10 : colorCounts[i] >= 3 ? 5 : colorCounts[i] >= 1 ? 1 : 0;
		}

		for(int stat = 0; stat <= 3; ++stat) {
			ChoiceResult player = playerList[playerIdx];
			// The index maps stat 0 to colour 2, 1 to 4, 2 to 3 and 3 to 5. Gain example: tier 10
			// with stats 50 and 40 gives 10 * 50 * 40 / 10000 = 2, and a result of 0 is raised to
			// 1. typeId 13 gains nothing in stats 1 and 2, and typeIds 8 to 10 lose stat 0 instead
			// of gaining it.
			int points = colorCounts[stat + 2 + (stat == 1 ? 1 : stat == 2 ? -1 : 0)];
			if(points != 0 && (player.typeId != 13 || stat != 2 && stat != 1)) {
				int sign = 1;
				if(stat == 0 && player.typeId >= 8 && player.typeId <= 10) {
					sign = -1;
				}
				int gain;
				if((gain = points * player.stats[stat + 19] * player.stats[stat + 15] / 10000) == 0) {
					gain = 1;
				}
				player.setStat(stat, player.stats[stat] + gain * sign);
			}
		}

		for(int stat = 1; stat <= 2; ++stat) {
			int color = stat == 1 ? 1 : 0;
			if(colorCounts[color] > 0) {
				// At 4 or more the stat releases a spell using its colour's tier and flashes the
				// opponent's portrait for 32 frames (low byte 0x20); below 4 the player's own bar
				// for that stat blinks instead.
				if(playerList[playerIdx].getStat(stat) >= 4) {
					playerList[opponentIdx].applySpell(stat, color + 6, colorCounts[color], playerList[playerIdx]);
					if(playerList == this.players) {
						this.flashFlags[opponentIdx + 6] |= 0x20;
					}
				} else if(playerList == this.players) {
					this.flashFlags[(stat << 1) + playerIdx] = 32;
				}
			}
		}

		int threshold;
		// 0x120 adds bit 8 to the 32-frame flash, which makes paint draw the lightning until the
		// counter runs out. Stat 3 is reset to 0 whenever the threshold was met, whether or not a
		// spell was cast.
		if((threshold = playerList[playerIdx].getStat(22)) > 0 && playerList[playerIdx].getStat(3) >= threshold) {
			if(playerList[playerIdx].getStat(2) >= 7 && playerList[playerIdx].getStat(1) >= 7) {
				playerList[opponentIdx].applySpell(3, 8, colorCounts[5], playerList[playerIdx]);
				if(playerList == this.players) {
					this.flashFlags[opponentIdx + 6] |= 0x120;
				}
			} else if(playerList == this.players) {
				for(int stat = 1; stat <= 2; ++stat) {
					if(playerList[playerIdx].getStat(stat) < 7) {
						this.flashFlags[(stat << 1) + playerIdx] = 32;
					}
				}
			}
			playerList[playerIdx].setStat(3, 0);
		}
		return maxCount;
	}

	/**
	 * Contents move through tempTile, so each Tile object stays in its grid slot and only its data
	 * changes.
	 */
	private final void swapCells(Tile[][] grid, int col1, int row1, int col2, int row2) {
		this.tempTile.copyFrom(grid[col1][row1]);
		grid[col1][row1].copyFrom(grid[col2][row2]);
		grid[col2][row2].copyFrom(this.tempTile);
	}

	/**
	 * Scans grid for runs of three or more, sets run flags and scores each run like attemptSwap,
	 * with comboCount carried over so cascades grow, then chooses cells to become special tiles.
	 * pendingStart and pendingEnd are reset first, dropping earlier queued entries. Returns 0,
	 * with flags left set, when nothing matched.
	 */
	public final int markMatches(Tile[][] grid) {
		this.pendingStart = 0;
		this.pendingEnd = 0;
		int totalScore = 0;

		// Horizontal matches
		for(int row = 0; row < CELL_COUNT; ++row) {
			for(int col = 0; col < CELL_COUNT; ++col) {
				int localScore = 0;
				this.bonusFlag = false;

				// matchHorizontal(col + 1) tests cells col to col+2, and further centre tests at
				// col+2 and col+3 reveal four- and five-runs. Example: a run over cols 2 to 5 met
				// at col 2 matches centres 3 and 4 but not 5, so cols 2 to 5 get 0x20 and col
				// jumps to 5, the loop resuming at 6.
				if(this.matchHorizontal(col + 1, row, true, grid)) {
					boolean four = this.matchHorizontal(col + 1 + 1, row, true, grid);
					if(four & this.matchHorizontal(col + 2 + 1, row, true, grid)) {
						++this.comboCount;
						localScore = 30 * this.comboCount;
						for(int i = 0; i <= 4; ++i) {
							grid[col + i][row].flags |= 0x80 | (this.bonusFlag ? 512 : 0);
						}
						col += 4;
						// Runs beyond five are followed cell by cell: the sixth cell gets 0x80 and
						// later ones 0x180, whose 0x100 bit lets the special pass mark the far end
						// too.
						for(int extra = 0; this.matchHorizontal(col, row, true, grid); ++extra) {
							++col;
							if(!this.bonusFlag) {
								grid[col][row].flags |= (extra > 0) ? 384 : 128;
							}
						}
					} else if(four) {
						++this.comboCount;
						localScore = 20 * this.comboCount;
						for(int i = 0; i <= 3; ++i) {
							grid[col + i][row].flags |= 0x20 | (this.bonusFlag ? 512 : 0);
						}
						col += 3;
					} else {
						++this.comboCount;
						localScore = 10 * this.comboCount;
						col += 2;
					}

					if(this.bonusFlag) {
						localScore += localScore;
					}
					totalScore += localScore;
				}
			}
		}

		// Vertical matches
		for(int col = 0; col < CELL_COUNT; ++col) {
			for(int row = 0; row < CELL_COUNT; ++row) {
				this.bonusFlag = false;
				int localScore = 0;

				if(this.matchVertical(col, row + 1, true, grid)) {
					boolean four = this.matchVertical(col, row + 1 + 1, true, grid);
					if(four & this.matchVertical(col, row + 2 + 1, true, grid)) {
						++this.comboCount;
						localScore = 30 * this.comboCount;
						for(int i = 0; i <= 4; ++i) {
							grid[col][row + i].flags |= 0x40 | (this.bonusFlag ? 512 : 0);
						}
						row += 4;
						for(int extra = 0; this.matchVertical(col, row, true, grid); ++extra) {
							++row;
							if(!this.bonusFlag) {
								grid[col][row].flags |= (extra > 0) ? 320 : 64;
							}
						}
					} else if(four) {
						++this.comboCount;
						localScore = 20 * this.comboCount;
						for(int i = 0; i <= 3; ++i) {
							grid[col][row + i].flags |= 0x10 | (this.bonusFlag ? 512 : 0);
						}
						row += 3;
					} else {
						++this.comboCount;
						localScore = 10 * this.comboCount;
						row += 2;
					}

					if(this.bonusFlag) {
						localScore += localScore;
					}
					totalScore += localScore;
				}
			}
		}

		if(totalScore == 0) {
			return 0;
		}

		// Mark cells that turn into special tiles
		for(int row = 0; row < CELL_COUNT; ++row) {
			// Each horizontal four- or five-run is visited once, from its first cell: crossing
			// cells in it (flags & 3 == 3) take the special, only the first one being marked, and
			// block the run's own special; other cells lose their four and five bits. An unblocked
			// run restores its bit on its first cell and marks it, plus its far end when 0x100
			// shows seven or more cells.
			for(int col = 0; col < CELL_COUNT; ++col) {
				short flags = grid[col][row].flags;
				if((flags & 0xa0) != 0) {
					boolean blocked = false;
					int end;
					int lineFlag;
					if((flags & 0x80) != 0) {
						end = col + 5;
						short value = grid[col][row].value;
						while(end < CELL_COUNT && value == grid[end][row].value) {
							++end;
						}
						lineFlag = 128;
					} else {
						end = col + 4;
						lineFlag = 32;
					}
					if(end >= CELL_COUNT) {
						end = CELL_COUNT;
					}
					for(int x = col; x < end; ++x) {
						if((grid[x][row].flags & 3) == 3) {
							if(!blocked) {
								this.markSpecialCell(grid, x, row);
							}
							blocked = true;
						} else {
							grid[x][row].flags &= 0xff5f;
						}
					}
					if(!blocked) {
						grid[col][row].flags |= lineFlag;
						this.markSpecialCell(grid, col, row);
						if((grid[end - 1][row].flags & 0x100) != 0) {
							grid[end - 1][row].flags |= lineFlag;
							this.markSpecialCell(grid, end - 1, row);
						}
					}
					col = end - 1;
				} else if((flags & 0x50) != 0) {
					// Vertical runs work alike, except that any crossing or unflagged cell in the
					// span blocks the run without marking a special.
					boolean blocked = false;
					int end;
					int lineFlag;
					if((flags & 0x40) != 0) {
						end = row + 5;
						short value = grid[col][row].value;
						while(end < CELL_COUNT && value == grid[col][end].value) {
							++end;
						}
						lineFlag = 64;
					} else {
						end = row + 4;
						lineFlag = 16;
					}
					if(end >= CELL_COUNT) {
						end = CELL_COUNT;
					}
					for(int y = row; y < end; ++y) {
						short cellFlags = grid[col][y].flags;
						if((cellFlags & 3) != 3 && (cellFlags & 0x50) != 0) {
							grid[col][y].flags &= 0xffaf;
						} else {
							blocked = true;
						}
					}
					if(!blocked) {
						grid[col][row].flags |= lineFlag;
						this.markSpecialCell(grid, col, row);
						if((grid[col][end - 1].flags & 0x100) != 0) {
							grid[col][end - 1].flags |= lineFlag;
							this.markSpecialCell(grid, col, end - 1);
						}
					}
				} else if((flags & 2) != 0) {
					// A plain horizontal three-run only looks for a crossing among its three cells
					// and gives that cell the special.
					boolean blocked = false;
					int end;
					if((end = col + 3) >= CELL_COUNT) {
						end = CELL_COUNT;
					}
					for(int x = col; x < end; ++x) {
						if((grid[x][row].flags & 3) == 3) {
							if(!blocked) {
								this.markSpecialCell(grid, x, row);
							}
							blocked = true;
						}
					}
					if(!blocked) {
						this.markSpecialCell(grid, col, row);
					}
					col = end - 1;
				}
			}
		}
		return totalScore;
	}

	/**
	 * True when cells col-1 to col+1 share a colour and none is an obstacle, which also rules out
	 * empty cells; it then ORs 2 into all three and 8 into the centre, and sets bonusFlag when any
	 * has bit 8, a type-8 tile. Centres in column 0 or 7 give false.
	 */
	private boolean matchHorizontal(int col, int row, boolean track, Tile[][] grid) {
		if(col < 1 || col >= CELL_COUNT-1) {
			return false;
		}
		short left = grid[col-1][row].value;
		short center = grid[col][row].value;
		short right = grid[col+1][row].value;
		int color = center & COLOR_MASK;
		if(isObstacle(left) || isObstacle(center) || isObstacle(right) || color != (left & COLOR_MASK) || color != (right & COLOR_MASK) || center == -1) {
			return false;
		}
		if(((left | center | right) & 8) == 8) {
			this.bonusFlag = true;
		}
		grid[col-1][row].flags |= 2;
		grid[col][row].flags |= 10;
		grid[col+1][row].flags |= 2;
		return true;
	}

	/**
	 * Vertical twin of matchHorizontal, using bit 1 for run cells and bit 4 for the centre.
	 */
	private boolean matchVertical(int col, int row, boolean track, Tile[][] grid) {
		if(row < 1 || row >= CELL_COUNT-1) {
			return false;
		}
		short top = grid[col][row-1].value;
		short center = grid[col][row].value;
		short bottom = grid[col][row+1].value;
		int color = center & COLOR_MASK;
		if(isObstacle(top) || isObstacle(center) || isObstacle(bottom) || color != (top & COLOR_MASK) || color != (bottom & COLOR_MASK) || center == -1) {
			return false;
		}
		if(((top | center | bottom) & 8) == 8) {
			this.bonusFlag = true;
		}
		grid[col][row-1].flags |= 1;
		grid[col][row].flags |= 5;
		grid[col][row+1].flags |= 1;
		return true;
	}

	// Each entry is {col, row, direction}: 0 swaps with the cell to the right, 1 with the cell below
	public final Vector findMoves(boolean colorOnly) {
		Vector moves = new Vector();
		int mask = colorOnly ? COLOR_MASK : 268435455;
		int[] values = new int[4];

		for(int col = 0; col < 5; ++col) {
			for(int row = 0; row < CELL_COUNT; ++row) {
				boolean blocked = false;

				for(int k = 0; k <= 3; ++k) {
					values[k] = this.tiles[col + k][row].value & mask;
					if(k < 3 && isObstacle(values[k])) {
						blocked = true;
						break;
					}
				}

				if(!blocked && values[0] == values[3] && (values[0] == values[1] || values[0] == values[2]) && values[1] != values[2]) {
					moves.addElement(new int[] {values[0] == values[1] ? col + 2 : col, row, 0});
				}
			}
		}

		for(int col = 0; col < CELL_COUNT; ++col) {
			for(int row = 0; row < 5; ++row) {
				boolean blocked = false;

				for(int k = 0; k <= 3; ++k) {
					values[k] = this.tiles[col][row + k].value & mask;
					if(k < 3 && isObstacle(values[k])) {
						blocked = true;
						break;
					}
				}

				if(!blocked && values[0] == values[3] && (values[0] == values[1] || values[0] == values[2]) && values[1] != values[2]) {
					moves.addElement(new int[] {col, values[0] == values[1] ? row + 2 : row, 1});
				}
			}
		}

		int below0 = 0;
		int above0 = 0;
		int below1 = 0;
		int above1 = 0;
		int below2 = 0;
		int above2 = 0;

		for(int col = 0; col < 6; ++col) {
			for(int row = 0; row < CELL_COUNT; ++row) {
				boolean blocked = false;

				for(int k = 0; k <= 2; ++k) {
					values[k] = this.tiles[col + k][row].value & mask;
					if(isObstacle(values[k])) {
						blocked = true;
						break;
					}
				}

				if(!blocked && (values[0] != values[1] || values[0] != values[2])) {
					if(row < 7) {
						below0 = this.tiles[col][row + 1].value & mask;
						below1 = this.tiles[col + 1][row + 1].value & mask;
						below2 = this.tiles[col + 2][row + 1].value & mask;
					}

					if(row > 0) {
						above0 = this.tiles[col][row - 1].value & mask;
						above1 = this.tiles[col + 1][row - 1].value & mask;
						above2 = this.tiles[col + 2][row - 1].value & mask;
					}

					// Example: row values A B A with A above the middle cell give {col+1, row-1,
					// 1}, which swaps that cell with the middle one to make A A A; only one of the
					// above and below options is recorded per window.
					if(values[0] == values[2]) {
						if(row > 0 && values[0] == above1) {
							moves.addElement(new int[] {col + 1, row - 1, 1});
						} else if(row < 7 && values[0] == below1) {
							moves.addElement(new int[] {col + 1, row, 1});
						}
					} else if(values[0] == values[1]) {
						if(row > 0 && values[0] == above2) {
							moves.addElement(new int[] {col + 2, row - 1, 1});
						} else if(row < 7 && values[0] == below2) {
							moves.addElement(new int[] {col + 2, row, 1});
						}
					} else if(values[1] == values[2]) {
						if(row > 0 && values[2] == above0) {
							moves.addElement(new int[] {col, row - 1, 1});
						} else if(row < 7 && values[2] == below0) {
							moves.addElement(new int[] {col, row, 1});
						}
					}
				}
			}
		}

		int right0 = 0;
		int left0 = 0;
		int right1 = 0;
		int left1 = 0;
		int right2 = 0;
		int left2 = 0;

		for(int col = 0; col < CELL_COUNT; ++col) {
			for(int row = 0; row < 6; ++row) {
				boolean blocked = false;

				for(int k = 0; k <= 2; ++k) {
					values[k] = this.tiles[col][row + k].value & mask;
					if(isObstacle(values[k])) {
						blocked = true;
						break;
					}
				}

				if(!blocked && (values[0] != values[1] || values[0] != values[2])) {
					if(col < 7) {
						right0 = this.tiles[col + 1][row].value & mask;
						right1 = this.tiles[col + 1][row + 1].value & mask;
						right2 = this.tiles[col + 1][row + 2].value & mask;
					}

					if(col > 0) {
						left0 = this.tiles[col - 1][row].value & mask;
						left1 = this.tiles[col - 1][row + 1].value & mask;
						left2 = this.tiles[col - 1][row + 2].value & mask;
					}

					if(values[0] == values[2]) {
						if(col > 0 && values[0] == left1) {
							moves.addElement(new int[] {col - 1, row + 1, 0});
						} else if(col < 7 && values[0] == right1) {
							moves.addElement(new int[] {col, row + 1, 0});
						}
					} else if(values[0] == values[1]) {
						if(col > 0 && values[0] == left2) {
							moves.addElement(new int[] {col - 1, row + 2, 0});
						} else if(col < 7 && values[0] == right2) {
							moves.addElement(new int[] {col, row + 2, 0});
						}
					} else if(values[1] == values[2]) {
						if(col > 0 && values[2] == left0) {
							moves.addElement(new int[] {col - 1, row, 0});
						} else if(col < 7 && values[2] == right0) {
							moves.addElement(new int[] {col, row, 0});
						}
					}
				}
			}
		}

		if(moves.size() > 0) {
			if(colorOnly) {
				// Special tiles can be swapped in any direction
				for(int col = 0; col < CELL_COUNT; ++col) {
					for(int row = 0; row < CELL_COUNT; ++row) {
						short value;
						// Type-8 tiles are masked to their colour so they are not listed as
						// specials, and these extra swaps are added only when at least one
						// ordinary move was found.
						if(((value = this.tiles[col][row].value) & 0xfff8) == 8) {
							value &= COLOR_MASK;
						} else if((value & 0xfff8) != 0) {
							value &= 0xfff8;
						}

						switch(value) {
							case 64:
							case 72:
							case 80:
							case 88:
							case 96:
							case 104:
							case 112:
								if(col < 7) {
									moves.addElement(new int[] {col, row, 0});
								}

								if(col > 0) {
									moves.addElement(new int[] {col - 1, row, 0});
								}

								if(row < 7) {
									moves.addElement(new int[] {col, row, 1});
								}

								if(row > 0) {
									moves.addElement(new int[] {col, row - 1, 1});
								}
								break;
							default:
								break;
						}
					}
				}
			}

			return moves;
		}

		return null;
	}

	/**
	 * Draws either the result screen, for state 1 or mode 19 past its entry, or the game screen:
	 * background, grid, side panel with stat bars, portraits with health bars, and, only when
	 * game.screen is 11, the tiles, the current mode's animation, cursor, lightning and notices.
	 * paint also advances display state: barLevels approach the stats, flash counters count down
	 * and idleTicks rises.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, this.width, this.height);
		if(this.state == 1 || this.mode == 19 && !this.modeChanged) {
			int panelHeight = this.height >> 1;
			int portrait = this.winnerSide == 1 ? 27 : 28;
			int needed;
			// The panel is half the screen high, or the message height plus the winner's portrait
			// plus 6 px when that is taller.
			if((needed = this.game.messagePanel.measure(false) + (this.imageHeights[portrait] + 6)) > panelHeight) {
				panelHeight = needed;
			}

			int panelY = this.height - panelHeight - this.game.bottomBarHeight >> 1;
			g.setColor(1118220);
			g.fillRect(0, 0, this.width, this.height);
			g.setClip(0, panelY, this.width, panelHeight);
			g.setColor(3937036);
			g.fillRect(0, panelY, this.width, this.height);
			this.game.drawSeparators(g, panelY, panelY + panelHeight);

			int portraitX = this.width - this.imageWidths[portrait] >> 1;
			int portraitY = this.game.messagePanel.measure(true) - this.imageHeights[portrait];
			g.setClip(portraitX, portraitY, this.imageWidths[portrait], this.imageHeights[portrait]);
			g.drawImage(this.images[portrait], portraitX, portraitY, 0);
			++this.idleTicks;
			this.game.messagePanel.draw(g);
		} else {
			g.setColor(3937036);
			g.fillRect(0, 0, this.width, this.height);
			int originX = this.boardX;
			int originY = this.boardY;
			g.setColor(0);
			g.fillRect(originX + 1, originY + 1, this.boardWidthPx - 2, this.boardHeightPx - 2);

			// Board grid
			int boardW = this.boardWidthPx;
			int boardH = this.boardHeightPx;
			int lineX = originX + 1;
			g.setColor(4212275);
			// Nine 1 px lines each way, one before every cell and one after the last.
			for (int i = 0; i <= CELL_COUNT; i++) {
				g.fillRect(lineX, originY, 1, boardH);
				lineX += this.cellWidth + 1;
			}
			int lineY = originY + 1;
			for (int i = 0; i <= CELL_COUNT; i++) {
				g.fillRect(originX, lineY, boardW, 1);
				lineY += this.cellHeight + 1;
			}

			g.setColor(2106137);
			g.drawRect(originX + 1 - 1, originY + 1 - 1, boardW - 1, boardH - 1);

			// Side panel
			g.setColor(7816965);
			g.fillRect(this.sideX, this.topY, this.leftPanelWidth, this.leftPanelHeight);

			// Player portraits and health bars
			for(int p = 0; p < 2; ++p) {
				if(this.imageWidths[p + 27] != 0) {
					g.setClip(this.portraitLeft[p], this.portraitTop[p], this.imageWidths[p + 27], this.imageHeights[p + 27]);
					g.setColor(16758272);
					g.fillRect(this.portraitLeft[p], this.portraitTop[p], this.imageWidths[p + 27], this.imageHeights[p + 27]);

					// The current player's portrait is always highlighted. flashFlags[p + 6]
					// counts down once per paint in its low byte, bit 1 of the count toggling the
					// highlight, so a 32-frame flash blinks every two frames in colour 16711680;
					// bit 8 keeps the lightning up until the count is spent, then the flag clears.
					boolean highlighted = this.currentPlayer == this.players[p] | (this.flashFlags[p + 6] >> 1 & 1) != 0;
					int highlightColor = this.players[p].isComputer ? 255 : 65280;
					if((this.flashFlags[p + 6] & 255) > 0) {
						--this.flashFlags[p + 6];
						highlightColor = 16711680;
					} else if((this.flashFlags[p + 6] & 256) != 0) {
						this.flashFlags[p + 6] = 0;
					}

					if(highlighted) {
						g.setColor(highlightColor);
						g.fillRect(this.portraitLeft[p], this.portraitTop[p], this.imageWidths[p + 27], this.imageHeights[p + 27]);
					}

					g.drawImage(this.images[p + 27], this.portraitLeft[p], this.portraitTop[p], 0);
					int health = this.players[p].getStat(STAT_HEALTH);
					int max = this.players[p].getStat(19);
					if(health < 0) {
						health = 0;
					}

					// Displayed health moves toward the real value by at most 20 per paint, and
					// negative health shows as 0.
					for(int i = 0; i < 20; ++i) {
						if(this.barLevels[p + 12] < health) {
							++this.barLevels[p + 12];
						} else if(this.barLevels[p + 12] > health) {
							--this.barLevels[p + 12];
						}
					}

					boolean barVisible = (this.flashFlags[p + 8] >> 1 & 1) == 0;
					if((this.flashFlags[p + 8] & 255) > 0) {
						--this.flashFlags[p + 8];
					} else if((this.flashFlags[p + 8] & 256) != 0) {
						this.flashFlags[p + 8] = 0;
					}

					int barInnerWidth;
					// Example: bar 40 px wide, displayed level 30, max 100 give (40 - 2) * 30 /
					// 100 = 11 px, and any positive level shows at least 1 px. getStat(19) must be
					// non-zero here. Player 0's fill is right-aligned, player 1's left-aligned.
					if((barInnerWidth = (this.imageWidths[19] - 2) * this.barLevels[p + 12] / max) <= 0 && this.barLevels[p + 12] > 0) {
						barInnerWidth = 1;
					}

					int maxY = 0;
					for(byte pr = 0; pr < 2; ++pr) {
						int bottom;
						if((bottom = this.portraitTop[pr] + this.imageHeights[pr + 27]) > maxY) {
							maxY = bottom;
						}
					}

					int xOff = this.imageWidths[p + 27] - this.imageWidths[19] >> 1;
					int fillX = this.portraitLeft[p] + xOff + (p == 0 ? this.imageWidths[19] - barInnerWidth - 1 : 1);
					g.setClip(0, 0, this.width, this.height);
					g.setColor(0);
					g.fillRect(this.portraitLeft[p] + xOff, maxY, this.imageWidths[19], 6);
					if(barVisible) {
						g.setColor(14614528);
						g.fillRect(fillX, maxY + 1, barInnerWidth, 4);
					}

					int iconX = this.portraitLeft[p] + xOff + (p == 0 ? this.imageWidths[19] + 1 : -1 - this.imageWidths[29]);
					int iconY = maxY + (6 - this.imageWidths[29] >> 1);
					g.setClip(iconX, iconY, this.imageWidths[29], this.imageWidths[29]);
					// Image 29 stacks square icons vertically; shifting up two icon heights shows
					// the third one.
					g.drawImage(this.images[29], iconX, iconY - (this.imageWidths[29] << 1), 20);
				}
			}

			// Stat bars
			int statBarHeight = this.imageHeights[32];
			int barY = this.topY + (this.imageWidths[29] - statBarHeight >> 1);

			for(int bar = 0; bar < 6; ++bar) {
				// Bars 0 and 1 show stat 3, 2 and 3 stat 1, 4 and 5 stat 2; odd bars belong to
				// player 1, sit at the panel's right edge and fill from the left.
				int stat = bar < 2 ? 3 : bar >> 1;
				int value = this.players[bar & 1].getStat(stat);
				int maxValue = this.players[bar & 1].getStat(stat + 19);

				// Each displayed stat moves toward its value by at most 6 per paint.
				for(int i = 0; i < 6; ++i) {
					if(this.barLevels[bar + 6] < value) {
						++this.barLevels[bar + 6];
					} else if(this.barLevels[bar + 6] > value) {
						--this.barLevels[bar + 6];
					}
				}

				int barX = this.sideX + ((bar & 1) == 1 ? this.leftPanelWidth - this.imageWidths[32] : 0);
				g.setClip(0, 0, this.width, this.height);
				g.setColor(0);
				g.fillRect(barX, barY, this.imageWidths[32], this.imageHeights[32]);
				// While flashFlags[bar] counts down, bit 1 of the count hides the fill on
				// alternate pairs of frames.
				if((this.flashFlags[bar] >> 1 & 1) == 0) {
					int fillWidth = this.barLevels[bar + 6] * (this.imageWidths[32] - 2) / (maxValue == 0 ? 1 : maxValue);
					g.setColor(barColors[5 - (bar >> 1)]);
					g.fillRect(barX + ((bar & 1) != 0 ? 1 : this.imageWidths[32] - fillWidth - 1), barY + 1, fillWidth, 2);
				}

				if(this.flashFlags[bar] > 0) {
					--this.flashFlags[bar];
				}

				// After each pair the stat's icon, row 5 - (bar >> 1) of image 29, is drawn
				// between the two bars, and barY moves down one icon row.
				if((bar & 1) == 1) {
					int iconY = barY + (statBarHeight + 1 - this.imageWidths[29] >> 1);
					int iconX = this.sideX + (this.leftPanelWidth - this.imageWidths[29] >> 1);
					g.setClip(iconX, iconY, this.imageWidths[29], this.imageWidths[29]);
					g.drawImage(this.images[29], iconX, iconY - this.imageWidths[29] * (5 - (bar >> 1)), 0);
					barY += this.imageWidths[29];
				}
			}

			g.setClip(0, 0, this.width, this.height);
			g.setColor(0);
			g.drawRect(0, this.bottomY, this.width - 1, this.height - this.bottomY - 1);
			g.setColor(10983680);
			g.drawRect(0 + 1, this.bottomY + 1, this.width - 3, this.height - this.bottomY - 3);
			g.setColor(0);
			g.drawRect(0 + 2, this.bottomY + 2, this.width - 5, this.height - this.bottomY - 5);
			if(this.game.screen == 11) {
				g.setClip(0, 0, this.width, this.height);
				for(int col = 0; col < CELL_COUNT; ++col) {
					for(int row = 0; row < CELL_COUNT; ++row) {
						this.drawTile(g, this.displayTiles[col][row], col * (this.cellWidth + 1), row * (this.cellHeight + 1), true);
					}
				}
				if(!this.modeChanged) {
					switch(this.mode) {
						case 1:
						case 2:
						case 4: {
							// The two tiles slide toward each other's cells by animOffset px. In
							// mode 1 tiles already holds the swapped pair, so the lookup is
							// crossed to draw each tile leaving its original cell.
							int offsetX = 0;
							int offsetY = 0;
							if(this.fromCol - this.toCol != 0) {
								offsetX = this.animOffset;
								if(this.fromCol - this.toCol < 0) {
									offsetX = -offsetX;
								}
							}

							if(this.fromRow - this.toRow != 0) {
								offsetY = this.animOffset;
								if(this.fromRow - this.toRow < 0) {
									offsetY = -offsetY;
								}
							}

							Tile fromTile;
							Tile toTile;
							if(this.mode == 1) {
								toTile = this.tiles[this.fromCol][this.fromRow];
								fromTile = this.tiles[this.toCol][this.toRow];
							} else {
								fromTile = this.tiles[this.fromCol][this.fromRow];
								toTile = this.tiles[this.toCol][this.toRow];
							}

							this.drawTile(g, fromTile, this.fromCol * (this.cellWidth + 1) - offsetX, this.fromRow * (this.cellHeight + 1) - offsetY, false);
							this.drawTile(g, toTile, this.toCol * (this.cellWidth + 1) + offsetX, this.toRow * (this.cellHeight + 1) + offsetY, false);
							break;
						}
						case 6:
							this.drawPendingTiles(g);

							// Mode 6 draws the tiles collectCell logged in animQueue, three ints
							// each, with an inset of dropCounter, so they shrink toward their
							// centres.
							for(int i = 0; i < this.animQueueSize; i += 3) {
								this.drawTileImage(g, this.animQueue[i + 2], this.animQueue[i] * (this.cellWidth + 1), this.animQueue[i + 1] * (this.cellHeight + 1), this.dropCounter);
							}
							break;
						case 7:
							// Fall entries are five ints; each is drawn at its current row plus
							// its pixel offset, and rows above the board are clipped away by
							// drawTileImage.
							for(int i = 0; i < this.animQueueSize; i += 5) {
								this.drawTileImage(g, this.animQueue[i + 2], this.animQueue[i] * (this.cellWidth + 1), this.animQueue[i + 1] * (this.cellHeight + 1) + this.animQueue[i + 4], 0);
							}
							break;
						case 17:
							g.setClip(0, 0, this.width, this.height);
							if(this.dropCounter <= this.dropLimit) {
								int i = 0;
								while(i < this.pendingStart) {
									// Image 2 stacks square blast frames vertically; a new frame
									// shows every two counts of dropCounter, centred on each blast
									// cell.
									int size = this.imageWidths[2];
									int x = this.boardX + this.pendingCells[i++] * (this.cellWidth + 1) - (size - this.cellWidth - 1 >> 1) + 1;
									int y = this.pendingCells[i++] * (this.cellHeight + 1) + this.boardY - (size - this.cellHeight - 1 >> 1) + 1;
									++i;
									g.setClip(x, y, size, size);
									g.drawImage(this.images[2], x, y - this.dropCounter / 2 * size, 0);
								}
							}

							this.drawPendingTiles(g);
							break;
						case 20:
						case 85:
							for(int row = 0; row < CELL_COUNT; ++row) {
								for(int col = 0; col < CELL_COUNT; ++col) {
									// The XOR draws blocked cells in mode 20 and unblocked cells
									// in mode 85.
									if(this.blockedCells[col][row] ^ this.mode == 85) {
										this.drawTile(g, this.tiles[col][row], col * (this.cellWidth + 1), row * (this.cellHeight + 1), false);
									}
								}
							}
							break;
						default:
							break;
					}
				}

				if(this.cursorVisible && this.state != 1) {
					int cursorW = this.imageWidths[1];
					// The cursor image holds three frames stacked vertically; the second one shows
					// while a cell is selected.
					int cursorH = this.imageHeights[1] / 3;
					int stepX = this.cellWidth + 1;
					int stepY = this.cellHeight + 1;
					int cursorX = this.boardX + this.cursorCol * stepX + (stepX - cursorW >> 1) + 1 + 1;
					int cursorY = this.cursorRow * stepY + this.boardY + (stepY - cursorH >> 1) + 1 + 1;
					g.setClip(cursorX, cursorY, cursorW, cursorH);
					g.drawImage(this.images[1], cursorX, cursorY - (this.selCol >= 0 && this.selRow >= 0 ? cursorH : 0), 0);
				}

				// Lightning bolt from the attacking player to the target
				for(int p = 0; p < 2; ++p) {
					if((this.flashFlags[p + 6] & 256) != 0) {
						int source = p + 1 & 1;
						int startX = this.portraitLeft[source] + (this.imageWidths[source + 27] >> 1) + 1;
						int startY = this.bottomY >> 1;
						int endX = this.portraitLeft[p] + (this.imageWidths[p + 27] >> 1) + 1;
						int endY = this.bottomY >> 1;
						g.setClip(0, 0, this.width, this.height);
						g.setColor(16777215);
						// The bolt is 10 jittered segments, each stepping a twelfth of the
						// distance, then a last segment to the target, every segment drawn three
						// times 1 px apart for thickness.
						int stepX = (endX - startX) / 12;
						int stepY = (endY - startY) / 12;
						int x = startX;
						int y = startY;

						for(int i = 0; i < 10; ++i) {
							int nextX = x + stepX + this.game.randomInt(20) - 10;
							int nextY = y + stepY + this.game.randomInt(20) - 10;
							for(int j = -1; j < 2; ++j) {
								g.drawLine(x + j, y, nextX + j, nextY);
							}
							x = nextX;
							y = nextY;
						}

						for(int j = -1; j < 2; ++j) {
							g.drawLine(x, y, endX + j, endY + j);
						}
					}
				}

				for(int p = 0; p < 2; ++p) {
					int ticks;
					if((ticks = this.playerNoticeTimers[p] & 255) != 0) {
						String notice = this.game.getString(122);
						int separator = notice.indexOf(42);
						String text;
						// string 122 is split at its first char code 42: the first part shows
						// while bit 8 is clear, the second when it is set. The text rises half a
						// pixel per frame, from the portrait's bottom edge at 40 ticks to 19 px
						// higher at 2. Player 0's text is left-aligned, player 1's right-aligned.
						if(this.playerNoticeTimers[p] >> 8 == 0) {
							text = notice.substring(0, separator);
						} else {
							text = notice.substring(separator + 1);
						}

						this.game.drawText(g, text, p == 0 ? 1 : this.width - 1 - this.game.measureText(text, 0), this.portraitTop[p] + this.imageHeights[p + 27] - (40 - ticks >> 1), 0, 8, 0, 0);
					}
				}
			}
		}
	}

	/**
	 * x and y are pixels from the board's first cell; col and row are derived from them only to
	 * decide the cursor highlight, drawn only when highlight is set. The clip is limited to the
	 * board interior so sliding tiles do not spill onto the frame. Plain colours pick a frame of
	 * image 3 by colour, specials a frame of image 4 from the switch, drawn shifted up by offset *
	 * cellHeight.
	 */
	private void drawTile(Graphics g, Tile tile, int x, int y, boolean highlight) {
		int row = y / (this.cellHeight + 1);
		int col = x / (this.cellWidth + 1);
		int drawX = x + (this.boardX + 1 + 1);
		int drawY = y + (this.boardY + 1 + 1);
		if(col == this.cursorCol && row == this.cursorRow && this.cursorVisible && this.state != 1 && highlight) {
			g.setColor(this.currentPlayer != null && this.currentPlayer.isComputer ? 239 : 61184);
			g.setClip(0, 0, this.width, this.height);
			g.fillRect(drawX - 1, drawY - 1, this.cellWidth + 2, this.cellHeight + 2);
		}

		int value;
		if((value = tile.value) == -1) {
			return;
		}
		if((value & 0xfff8) == 8) {
			// type-8 tiles blink
			if((this.frameCount & 3) < 2) {
				return;
			}
			// A visible type-8 tile uses the plain frame of its colour.
			value &= COLOR_MASK;
		} else if((value & 0xfff8) != 0) {
			value &= 0xfff8;
		}

		int clipLeft = drawX;
		int clipTop = drawY;
		int clipRight = drawX + this.cellWidth - 1;
		int clipBottom = drawY + this.cellHeight - 1;

		if(clipLeft < this.boardX + 1) {
			clipLeft = this.boardX + 1;
		}

		if(clipTop < this.boardY + 1) {
			clipTop = this.boardY + 1;
		}

		if(clipRight > this.boardX + this.boardWidthPx - 1) {
			clipRight = this.boardX + this.boardWidthPx - 1;
		}

		if(clipBottom > this.boardY + this.boardHeightPx - 1) {
			clipBottom = this.boardY + this.boardHeightPx - 1;
		}

		if(clipRight - clipLeft < 1) {
			return;
		}
		if(clipBottom - clipTop < 1) {
			return;
		}
		g.setClip(clipLeft, clipTop, clipRight - clipLeft + 1, clipBottom - clipTop + 1);
		int offset = 0;
		Image image;

		if(value < 6) {
			image = this.images[3];
			offset = value;
		} else {
			image = this.images[4];

			switch(value) {
				case 64:
					offset = 6;
					break;
				case 72:
					offset = 2;
					break;
				case 80:
					offset = 3;
					break;
				case 88:
					offset = 1;
					break;
				case 96:
					offset = 0;
					break;
				case 104:
					offset = 5;
					break;
				case 112:
					offset = 4;
					break;
				default:
					image = null;
					break;
			}
		}

		if(image != null) {
			g.drawImage(image, drawX, drawY - offset * this.cellHeight, 0);
		}
	}

	/**
	 * Draws a raw tile value like drawTile, without the cursor highlight; inset narrows the clip
	 * on every side, so a growing inset shrinks the tile toward its centre.
	 */
	private void drawTileImage(Graphics g, int value, int x, int y, int inset) {
		if(value == -1) {
			return;
		}
		if((value & 0xfff8) == 8) {
			value &= COLOR_MASK;
			if((this.frameCount & 3) < 2) {
				return;
			}
		} else if((value & 0xfff8) != 0) {
			value &= 0xfff8;
		}

		int drawX = x + (this.boardX + 1 + 1);
		int drawY = y + (this.boardY + 1 + 1);
		int clipLeft = drawX + inset;
		int clipTop = drawY + inset;
		int clipRight = drawX + this.cellWidth - inset - 1;
		int clipBottom = drawY + this.cellHeight - inset - 1;
		if(clipLeft < this.boardX + 1) {
			clipLeft = this.boardX + 1;
		}

		if(clipTop < this.boardY + 1) {
			clipTop = this.boardY + 1;
		}

		if(clipRight > this.boardX + this.boardWidthPx - 1) {
			clipRight = this.boardX + this.boardWidthPx - 1;
		}

		if(clipBottom > this.boardY + this.boardHeightPx - 1) {
			clipBottom = this.boardY + this.boardHeightPx - 1;
		}

		if(clipRight - clipLeft >= 1 && clipBottom - clipTop >= 1) {
			g.setClip(clipLeft, clipTop, clipRight - clipLeft + 1, clipBottom - clipTop + 1);
			int offset = 0;
			Image image;

			if(value < 6) {
				image = this.images[3];
				offset = value;
			} else {
				image = this.images[4];

				switch(value) {
					case 64:
						offset = 6;
						break;
					case 72:
						offset = 2;
						break;
					case 80:
						offset = 3;
						break;
					case 88:
						offset = 1;
						break;
					case 96:
						offset = 0;
						break;
					case 104:
						offset = 5;
						break;
					case 112:
						offset = 4;
						break;
					default:
						image = null;
						break;
				}
			}

			if(image != null) {
				g.drawImage(image, drawX, drawY - offset * this.cellHeight, 0);
			}
		}
	}

	private Image[] images;
	private int[] imageWidths;
	private int[] imageHeights;
	private int width;
	private int height;
	private int boardY;
	private int boardX;
	private int sideX;
	private int topY;
	private int leftPanelWidth;
	private int leftPanelHeight;
	private int[] portraitLeft;
	private int[] portraitTop;
	private int bottomY;
	private int cellHeight;
	private int boardHeightPx;
	private int boardWidthPx;
	private int cellWidth;
	private int[] barLevels;
	private int moveTimer;
	private int frameCount;
	private boolean moveLocked;
	/**
	 * Points earned by the current swap or cascade; mode 4 reads it to decide whether a swap back
	 * costs a turn.
	 */
	private int scoreAccum;
	private int comboCount;
	private int matchCount;
	public int mode;
	/**
	 * Set by setMode so the next applyMode call runs only the entry setup; paint also skips mode
	 * animations while it is set.
	 */
	private boolean modeChanged;
	private int fromCol;
	private int fromRow;
	private int toCol;
	private int toRow;
	private int animOffset;
	private int animTarget;
	private int dropCounter;
	private int dropLimit;
	private int fallStep;
	/**
	 * Cells picked during a reveal, encoded col + row * 8, or -1 for none.
	 */
	private int hintCell2;
	private int hintCell1;
	private boolean[][] blockedCells;
	private int idleTicks;
	/**
	 * True while pending tiles are lifted and scrolling; modes 6 and 17 wait for it to clear.
	 */
	private boolean animating;
	/**
	 * Set when attemptSwap primed a special tile, so the swap stands even without a run.
	 */
	private boolean specialPrimed;
	private boolean bonusFlag;
	/**
	 * players[0] and players[1] keep their sides for the whole game; currentPlayer is always one
	 * of them.
	 */
	public ChoiceResult[] players;
	private ChoiceResult currentPlayer;
	private int turnsLeft;
	/**
	 * Ten flash counters: 0 to 5 for stat bars, 6 and 7 for portraits, 8 and 9 for health bars.
	 */
	private int[] flashFlags;
	private int[] playerNoticeTimers;
	public int winnerSide;
	/**
	 * -1 while idle, 0 during play, then 1 or 2 once the game ends; read from outside the class.
	 */
	public int state;
	private int cursorCol;
	private int cursorRow;
	private boolean cursorVisible;
	/**
	 * Both -1 when no cell is selected.
	 */
	private int selCol;
	private int selRow;
	/**
	 * Entries of three ints {col, row, type}: [0, pendingStart) is filled by queueCell, and
	 * [pendingStart, pendingEnd) holds the tiles lifted by the scroll.
	 */
	private int[] pendingCells;
	private int pendingStart;
	private int pendingEnd;
	/**
	 * Holds three-int entries from collectCell and five-int entries in mode 7; animQueueIndex is
	 * the first unfinished fall entry.
	 */
	private int[] animQueue;
	private int animQueueSize;
	private int animQueueIndex;
	/**
	 * Stat bar fill colours, indexed by 5 - (bar >> 1).
	 */
	private static final int[] barColors;

	static {
		int[] colors;
		(colors = new int[6])[0] = 16766976;
		colors[1] = 16711866;
		colors[2] = 16711680;
		colors[3] = 1244928;
		colors[4] = 15097;
		colors[5] = 16777215;
		barColors = colors;
	}
}
