/*
 * Paints one frame of the display, choosing what to draw from the current state value, or from the
 * underlying state when state 19 or 14 sits over it. The battle state draws the map, a reveal
 * animation, the turn header with player button and move points, and the cursor. Loading states
 * draw a progress bar driven by loadStep. Other states draw messages, text panels, menus or the
 * splash logo. Footer labels are drawn last when animating is set, using shared values such as
 * frameCounter and screen size that are not declared here.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseScreen
{
	/**
	 * When null, the splash draws the studio name as text instead of an image.
	 */
	private Image backgroundImage;
	/**
	 * Drives the progress bar and decides which parts of state 50 are drawn.
	 */
	private int loadStep;
	/**
	 * Height of the bottom band that holds the labels; the progress bar in states 62 and 64 is
	 * lifted above it.
	 */
	public int footerHeight;
	private String leftLabel;
	private String line2;
	/**
	 * When this is the empty literal, the left and second labels are drawn; otherwise only this
	 * label is drawn, centred.
	 */
	private String centerLabel;
	private boolean animating;
	private TextPanel animator;
	public TextPanel infoPanel;
	/**
	 * Fills the footer band plus a one-pixel line above it before the labels are drawn.
	 */
	private boolean footerShaded;

	private Image arrowImage;
	private int selectedIndex;
	private int pendingAction;
	/**
	 * Together with menuHeight, marks the bottom of the menu area that the reveal animation grows
	 * towards.
	 */
	private int headerHeight2;
	private int menuHeight;
	/**
	 * Multiplies the selected item's cost in game mode 23; the value 2 also affects whether the
	 * blinking left label is suppressed.
	 */
	private byte direction;
	private int cursorWorldX;
	private int cursorWorldY;
	private Image cursorImage;
	/**
	 * Horizontal strip of 6 frames; playerFrames picks which frame is shown for each player.
	 */
	private Image buttonImage;
	public AnimatedSprite leftMenu;
	/**
	 * Values of 4 or more select text 124 and stop the blink.
	 */
	private int messageKind;
	private int dragDy;
	/**
	 * While positive on the local turn, the move-point number blinks.
	 */
	private int animTimer;

	/** Draws the current screen and, when enabled, the footer labels. */
	public final void paintScreen(Graphics graphics)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The tutorial also stays visible beneath a dialog in state 19 or 14.
		if ((state == 11) || ((state == 19 || state == 14) && underlyingState == 11))
		{
			tutorial.paint(graphics);
		}
		if (state == 44 || ((state == 19 || state == 14) && underlyingState == 44))
		{
			int mapTop = 0;
			int mapBottom = 0;
			boolean drawMap = true;
			if (battlePhase == 4)
			{
				// the map extent grows with the frame counter until it reaches the menu
				int menuBottom = headerHeight2 + menuHeight;
				// Example: frameCounter 5 gives 80; if the menu bottom is 60, both values clamp to
				// 60 and the map is no longer painted.
				mapTop = mapBottom = frameCounter << 4;
				if (mapBottom > menuBottom)
				{
					mapBottom = menuBottom;
					drawMap = false;
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(3937036);
				graphics.fillRect(0, 0, screenWidth, headerHeight2 + menuHeight);
				paintMenu(graphics);
				paintOverlay(graphics, -10000, headerHeight2, -10000);
			}
			if (drawMap)
			{
				paintMap(graphics, mapTop, mapBottom);
			}
			int top = -10000;
			// In phase 4 the menu bottom is passed to paintOverlay only once the reveal has been
			// clamped to it.
			if (battlePhase == 3 && (localPlayerTurn || gameMode == 20 || gameMode == 27 || gameMode == 111))
			{
				paintScreen2(graphics);
			}
			else
			{
				if (battlePhase == 4)
				{
					top = headerHeight2 + menuHeight;
					if (mapBottom != top)
					{
						top = -10000;
					}
				}
			}
			paintOverlay(graphics, screenHeight >> 1, -10000, top);

			if (state == 44 && battlePhase != 4 && battlePhase != 3)
			{
				if (gameType == 49)
				{
					String s1 = getText((messageKind >= 4 ? 124 : 143));
					// frameCounter & 7 below 4 shows the text for 4 of every 8 frames.
					if ((frameCounter & 7) < 4 || messageKind >= 4)
					{
						paintTileRegion(graphics, s1, screenWidth - textWidth(s1, 0) >> 1, 5, 0, 0, 0, 0);
					}
				}
				else
				{
					// Width of one frame; the clip plus a negative x shift exposes only that
					// frame.
					int jumpFrame = buttonImage.getWidth() / 6;

					String s1 = new StringBuffer().append(getText(82)).append(" ").append(turnNumber).toString();

					graphics.setClip(4, 4, jumpFrame, buttonImage.getHeight());
					graphics.drawImage(buttonImage, 4 - jumpFrame * playerFrames[currentPlayer], 4, 20);

					boolean ok_to_draw_button = false;
					// gameStats[14] packs one byte per player. Example: player 2 reads bits 16 to
					// 23; the other test checks bit 12 of gameStats[12].
					if ((this.gameStats[14] >> (currentPlayer * 8) & 0xFF) > 0)
                        ok_to_draw_button = true;
					if ((this.gameStats[12] & (1 << (currentPlayer + 10))) != 0)
                        ok_to_draw_button = true;

                    if (ok_to_draw_button)
					{
						// Places the button just right of the turn text.
						int buttonCenterLeft = jumpFrame + 8 + textWidth(s1, 0);

						int buttonCenterTop = 4 + (buttonImage.getHeight() - leftMenu.frameHeights[19] >> 1);
						leftMenu.setClipArea(graphics, 0, 0, screenWidth, screenHeight);
						leftMenu.drawFrame(graphics, buttonCenterLeft, buttonCenterTop, 19, 0);
					}

					int textTop = 4 + (buttonImage.getHeight() - fontHeight >> 1);
					paintTileRegion(graphics, s1, 4 + jumpFrame + 2, textTop, 0, 0, 0, 0);

					// draw move points
					int width = moveIcon.getWidth();
					int mx = screenWidth - 4 - width;

					String s2 = String.valueOf((movePoints[currentPlayer]));

					// the value blinks while the timer runs on the local player's turn
					if (!localPlayerTurn || this.animTimer <= 0 || (this.animTimer & 7) > 3)
					{
						paintTileRegion(graphics, s2, mx - 2 - textWidth(s2, 0), textTop, 0, 0, 0, 0);
					}

					int my = textTop + (fontHeight - width >> 1);
					graphics.setClip(mx, my, width, width);
					// The move icon is a vertical strip; shifting by width * 6 inside a
					// width-by-width clip shows its seventh cell.
					graphics.drawImage(moveIcon, mx, my - width * 6, 20);
				}

			}
			// draw cursor
			if (battlePhase <= 1 && state == 44 && localPlayerTurn && inputLock == 0)
			{
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(cursorImage, cursorWorldX - 2, cursorWorldY - 2, 20);
			}
		}
		if (state == 19 || (state == 14 && underlyingState != 8))
		{
			drawMessage(graphics, getText(state == 19 ? 6 : 12));
			paintDialog(graphics);
		}
		else if (state == 1 || state == 64 || state == 62)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			// Loading has 12 steps in state 1, 7 in state 62 and 10 in state 64.
			int progressMax = state == 1 ? 12 : state == 62 ? 7 : 10;

			if (state == 64 && gameType != 49)
			{
				int top2 = infoPanel.measure(true);
				int h = infoPanel.measure(false);
				// With every line shown, the backing box starts half a font height higher and is a
				// full font height taller; otherwise it starts 2 pixels higher.
				if (this.infoPanel.shownLines == this.infoPanel.lines.length)
				{
					top2 += -(fontHeight >> 1);
					h += fontHeight;
				}
				else
				{
					top2 += -2;
				}
				int screenW = screenWidth;
				int w = screenW - (margin << 1);
				graphics.setColor(5636360);
				graphics.fillRect(margin, top2, w, h);
				infoPanel.paint(graphics);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
			// draw progress bar
			int progMax = screenWidth >> 1;
			graphics.setColor(5636360);
			int footerH = (state == 1 ? 0 : footerHeight + 3);
			int yPos = screenHeight - 6 - footerH;
			// The bar is halved to mid-screen except in state 64 outside game type 49, where it
			// stays above the footer.
			if (state != 64 || gameType == 49)
			{
				yPos >>= 1;
			}
			graphics.fillRect(progMax >> 1, yPos, progMax, 6);
			int progNow = this.loadStep + 1;
			if (progNow > progressMax)
			{
				progNow = progressMax;
			}
			// Example: screenWidth 176 gives progMax 88; state 1 with loadStep 5 gives progNow 6,
			// then 86 * 6 / 12 = 43 pixels.
			progNow = (progMax - 2) * progNow / progressMax;
			graphics.setColor(16758272);
			graphics.fillRect((progMax >> 1) + 1, yPos + 1, progNow, 4);
		}
		else if (state == 6)
		{
			drawMessage(graphics, "");
			animator.paint(graphics);
			paintOverlay(graphics, screenHeight >> 1, -10000, -10000);
		}
		else if (state == 5)
		{
			drawMessage(graphics, "");
			paintOverlay(graphics, screenHeight >> 1, -10000, -10000);
			// blinking text in the footer
			if ((frameCounter & 0x15) < 8)
			{
				paintTileRegion(graphics, getText(78), 0, screenHeight - footerHeight + (footerHeight - fontHeight >> 1) - 1, 0, 8, 1, screenWidth - textWidth(getText(78), 0));
			}
		}
		else if ((state == 42 || state == 32) || state == 46 || state == 43 || state == 50)
		{
			int yPos = 0;
			int listTop = 0;
			graphics.setColor(1118220);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (state != 50 || this.loadStep <= 15)
			{
				if (state != 46 && state != 50)
				{
					paintMenu(graphics);
				}
				if (state == 46 || state == 50 && this.loadStep < 7)
				{
					infoPanel.paint(graphics);
				}
				// The arrow sits at 0 in state 42, at dragDy in state 43 and at 4 otherwise.
				yPos += (state == 42 ? 0 : state == 43 ? this.dragDy : 4);
				if (this.arrowImage != null)
				{
					graphics.drawImage(this.arrowImage, screenWidth - this.arrowImage.getWidth() >> 1, yPos, 20);
				}
			}

			if (state == 42 || state == 43)
			{
				// The list starts below one move-icon cell plus 3 in state 43, otherwise below the
				// arrow, or at yPos when there is no arrow.
				listTop = yPos + (state == 43 ? this.moveIcon.getHeight() / 7 + 3 : this.arrowImage != null ? this.arrowImage.getHeight() : 0);
				paintOverlay(graphics, -10000, listTop, -10000);
			}

			if (state == 43)
			{
				if (yPos > 0)
				{
					paintMap(graphics, (yPos - screenHeight), (yPos - screenHeight));
				}
				// draw move point cost.
				int mx = listTop - this.moveIcon.getHeight() / 7 - 1;

				int mw = this.moveIcon.getWidth();
				int mh = this.moveIcon.getHeight() / 7;
				// The icon slides in from -2 * mw, one pixel every two frames, and stops at x = 3.
				int n = -(mw << 1) + (frameCounter >> 1);
				if (n > 3)
				{
					n = 3;
				}

				int moveCost = this.movePoints[currentPlayer];
				if (this.gameMode == 23)
                    moveCost -= ((int) direction) * (this.itemValues[this.selectedIndex] & 0xffffff);

                String s1 = "" + moveCost;
				graphics.setClip(n, mx, mw, mh);
				graphics.drawImage(moveIcon, n, mx - mh * 6, 20);
				paintTileRegion(graphics, s1, n + (mw + 3), mx + (mh - fontHeight >> 1), 0, 12, 0, 0);
				if (gameType == 49)
				{
					String s2 = getText((messageKind >= 4 ? 124 : 143));
					if ((frameCounter & 7) < 4 || messageKind >= 4)
					{
						paintTileRegion(graphics, s2, screenWidth - textWidth(s2, 0) - margin, 5, 0, 0, 0, 0);
					}
				}
			}
			int top = -10000;
			int h = -10000;

			// && binds tighter here: this means state 46, or state 50 with loadStep below 22.
			if (state == 46 || state == 50 && loadStep < 22)
			{
				top = headerHeight2;
				h = headerHeight2 + menuHeight;
			}

			paintOverlay(graphics, screenHeight >> 1, top, h);
		}
		else if (state == 8 || state == 14 || state == 49)
		{
			// Text 12 for state 14, 124 for state 49, otherwise 162 or 156 by resultFlag.
			drawMessage(graphics, getText((state == 14 ? 12 : (state == 49 ? 124 : (resultFlag ? 162 : 156)))));
			paintDialog(graphics);
			paintOverlay(graphics, screenHeight >> 1, -10000, -10000);
		}
		else if (state == 13 || (state >= 70 && state <= 76))
		{
			// Example: state 72 gives 175 + 2 = 177; state 75 gives 15 + 5 = 20.
			drawMessage(graphics, getText((state == 13 ? 13 : (state >= 75 ? 15 : 175) + (state - 70))));
			animator.paint(graphics);
			paintOverlay(graphics, screenHeight >> 1, -10000, -10000);
		}
		else if (state == 66)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(this.arrowImage, screenWidth - this.arrowImage.getWidth() >> 1, animator.measure(true) - this.arrowImage.getHeight() >> 1, 20);
			animator.paint(graphics);
		}
		else if (state == 30 || state == 67)
		{
			drawMessage(graphics, "");
			animator.paint(graphics);
			paintOverlay(graphics, screenHeight >> 1, -10000, -10000);
		}
		// draw the splash logo
		else if (state == 3 || state == 4)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			int width = (this.backgroundImage != null ? this.backgroundImage.getWidth() : textWidth("BRIGHT LEAF STUDIO", 0));
			int moveOffset = screenWidth - width >> 1;
			int x = moveOffset;
			if (state == 3)
			{
				// State 3 slides the logo in from off the left edge at 8 pixels per frame until it
				// reaches the centred position; state 4 draws it centred at once.
				x = -width + (frameCounter << 3);
			}
			if (x > moveOffset)
			{
				x = moveOffset;
			}
			if (this.backgroundImage != null)
			{
				graphics.drawImage(this.backgroundImage, x, screenHeight - backgroundImage.getHeight() >> 1, 20);
			}
			else
			{
				paintTileRegion(graphics, "BRIGHT LEAF STUDIO", x, screenHeight - fontHeight >> 1, 0, 8, 0, 0);
			}
		}
		// draw footer labels
		if (animating)
		{
			// This combination in game type 49, state 43 leaves the footer undrawn.
			if (gameType == 49 && state == 43 && this.messageKind != 4 && gameMode < 29 && !(gameMode != -1 && this.direction == 2) && !(gameMode == -1 && this.pendingAction == 0 && this.selectedIndex == 3))
			{
				;
			}
			else
			{
				if (footerShaded)
				{
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(1387287);
					graphics.fillRect(0, screenHeight - footerHeight, screenWidth, footerHeight);
					graphics.setColor(6646543);
					graphics.fillRect(0, screenHeight - footerHeight - 1, screenWidth, 1);
				}
				int top = screenHeight - footerHeight + (footerHeight - fontHeight >> 1) - 1;
				int left = (state == 66 ? 0 : 4);
				
				if (centerLabel == "")
				{
					// In game type 49, during battle phase 3 or the matching state-43 selections,
					// the left label blinks on frameCounter & 7; messageKind 4 and some game modes
					// keep it steady.
					if (leftLabel != ""
							&& (gameType != 49
									|| (frameCounter & 7) >= 4
									|| (state != 44 || battlePhase != 3) && (state != 43 || (
											(gameMode == -1 || this.direction != 2) && (gameMode != -1 || pendingAction != 0 || this.selectedIndex != 3)
											))
									|| messageKind == 4
									|| gameMode >= 29 || gameMode < -1 || gameMode == 20))
						paintTileRegion(graphics, leftLabel, left, top, 0, 16, 0, 0);
					
					if (line2 != "")
						paintTileRegion(graphics, line2, -left, top, 0, 16, 2, screenWidth - textWidth(line2, 0));
				}
				else
					paintTileRegion(graphics, centerLabel, screenWidth - textWidth(centerLabel, 0) >> 1, top, 0, 16, 0, 0);
			}
		}

	}

}
