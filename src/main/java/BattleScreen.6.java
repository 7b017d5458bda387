/*
 * Draws a J2ME battle screen: a scrolling map of 41 regions tinted by owner, the buildings and
 * units standing on it, and a text panel for messages. The map is cached in a tile-sized image
 * that wraps around. paintTiles redraws only the strips of that image that scrolling has exposed,
 * and paintMap draws the image four times so that it fills the view. score and lives act as the
 * map's pixel scroll offsets in both methods. showMessage lays out the panel band and the title
 * height that paintScreen2 later reads, and in state 44 it moves the game into phase 3 after
 * saving the old phase.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen
extends BaseScreen {
    private boolean isRunning;
    private int score;
    private int lives;
    /**
     * Holds the previous horizontal wrap seam inside cursorImage2, or 1000000 when the whole
     * buffer must be redrawn; bonus holds the vertical seam.
     */
    private int actionLimit;
    private int bonus;
    private int angleBase;
    private int anchorY;
    private Image cursorImage2;
    private Image buttonImage;
    public AnimatedSprite leftMenu;
    private AnimatedSprite mapLayer;
    public AnimatedSprite buildingLayer;
    /**
     * Bounding boxes of the 41 map regions, relative to mapX/mapY, used to skip regions that lie
     * off screen.
     */
    public int[] regionMaxX;
    public int[] regionMaxY;
    public int[] regionMinX;
    public int[] regionMinY;
    public TextPanel infoPanel;
    private int messageKind;
    private String pageTitle;
    private int cooldown;
    public int footerHeight;
    private int headerHeight;
    private int headerHeight2;
    private int panelHeight;
    private int cursorY2;
    private byte activeIndex2;
    private byte currentSlot;
    private Image arrowImage;
    private int animTimer;
    private Graphics gfx;
    private boolean hasBackdrop;

    private void drawMessage(Graphics graphics, String string) {
        // Fills the screen with the dark backdrop, except in state 19 and in state 14 when
        // subState is not 8.
        if (this.state != 19 && (this.state != 14 || this.subState == 8)) {
            graphics.setColor(1118220);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        if (this.state != 19 && this.state != 30 && this.hasBackdrop && this.arrowImage != null && this.state != 30 && this.state != 6) {
            // Centres the image horizontally and places its bottom 6 px above a text line that
            // sits on the footer; anchor 20 is TOP|LEFT.
            graphics.drawImage(this.arrowImage, this.screenWidth - this.arrowImage.getWidth() >> 1, this.screenHeight - this.arrowImage.getHeight() - this.footerHeight - this.fontHeight - 6, 20);
        }
        if (string != "") {
            // The shift binds after the subtraction, so the text is centred in the header: a 20 px
            // header with a 12 px font gives y = 4.
            this.drawTextLine(graphics, this.headerHeight - this.fontHeight >> 1, string, 12, 0);
        }
    }

    public final void paintScreen2(Graphics graphics) {
        if (this.state != 43 && this.messageId != 200 && this.messageId != 23) {
            // The clip keeps the fill inside the band between header and footer that showMessage
            // set up; state 43 and messages 200 and 23 skip the fill and keep what was drawn
            // before.
            graphics.setClip(0, this.headerHeight2, this.screenWidth, this.panelHeight);
            graphics.setColor(1118220);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        int textY = this.headerHeight2 + 2;
        if (this.pageTitle != null) {
            // Tutorial pages (mode 49, message 31..99 or at or below -10) show a numbered heading,
            // then the page title on a second line; pageIndex 20 gives the number 3.
            boolean tutorialSection = this.mode == 49 && (this.messageId >= 31 && this.messageId < 100 || this.messageId <= -10);
            this.drawTextLine(graphics, textY, tutorialSection ? (this.getText(124) + " " + (this.pageIndex / 10 + 1) + ".") : this.pageTitle, 12, 0);
            textY += this.fontHeight;
            if (tutorialSection) {
                this.drawTextLine(graphics, textY + 1, this.pageTitle, 12, 0);
            }
        }
        this.paintScene(graphics, -10000, this.headerHeight2, this.headerHeight2 + this.panelHeight);
        this.infoPanel.paint(graphics);
    }

    private void paintTiles() {
        int tileWidth = this.cursorImage2.getWidth();
        int tileHeight = this.cursorImage2.getHeight();
        int tileLeft = this.score / tileWidth * tileWidth;
        int tileTop = this.lives / tileHeight * tileHeight;
        // edgeX is where the wrap seam falls inside the buffer; with tileWidth 128 and score 300,
        // tileLeft is 256 and edgeX is 84.
        int edgeX = tileWidth - this.score % tileWidth;
        int edgeY = tileHeight - this.lives % tileHeight;
        // 1000000 marks that the whole buffer has to be redrawn
        if (this.actionLimit != 1000000 && (this.actionLimit != edgeX && this.bonus != edgeY || Math.abs(this.actionLimit - edgeX) > 48 || Math.abs(this.bonus - edgeY) > 48)) {
            this.actionLimit = 1000000;
        }
        // When a seam did not move, the strips along that axis span the whole range between 0 and
        // the tile edge.
        boolean fullX = this.actionLimit == 1000000 || this.actionLimit == edgeX;
        boolean fullY = this.actionLimit == 1000000 || this.bonus == edgeY;
        // Each of the four calls redraws one quadrant around the seam, limited to the strip
        // between the old and new seam. If edgeX drops from 86 to 84 with y unchanged, the second
        // and fourth calls repaint the full-height column 84..86 using map origin tileLeft +
        // tileWidth.
        if (this.actionLimit == 1000000 || edgeX > this.actionLimit || edgeY > this.bonus) {
            this.drawMapRegion(this.gfx, tileLeft, tileTop, fullX ? 0 : this.actionLimit, fullY ? 0 : this.bonus, edgeX, edgeY);
        }
        if (this.actionLimit == 1000000 || edgeX < this.actionLimit || edgeY > this.bonus) {
            this.drawMapRegion(this.gfx, tileLeft + tileWidth, tileTop, edgeX, fullY ? 0 : this.bonus, fullX ? tileWidth : this.actionLimit, edgeY);
        }
        if (this.actionLimit == 1000000 || edgeX > this.actionLimit || edgeY < this.bonus) {
            this.drawMapRegion(this.gfx, tileLeft, tileTop + tileHeight, fullX ? 0 : this.actionLimit, edgeY, edgeX, fullY ? tileHeight : this.bonus);
        }
        if (this.actionLimit == 1000000 || edgeX < this.actionLimit || edgeY < this.bonus) {
            this.drawMapRegion(this.gfx, tileLeft + tileWidth, tileTop + tileHeight, edgeX, edgeY, fullX ? tileWidth : this.actionLimit, fullY ? tileHeight : this.bonus);
        }
        // Saves the seams so the next call redraws only what scrolling newly exposes.
        this.actionLimit = edgeX;
        this.bonus = edgeY;
    }

    private void drawMapRegion(Graphics graphics, int originX, int originY, int left, int top, int right, int bottom) {
        // Clips to the strip, clears it to blue (255) and draws the base map, so regions are
        // painted only inside the strip.
        graphics.setClip(left, top, right - left, bottom - top);
        graphics.setColor(255);
        graphics.fillRect(left, top, right - left, bottom - top);
        this.mapLayer.drawRegion(graphics, left, top, right, bottom);
        for (int i = 0; i < 41; ++i) {
            // Skips a region when its box, shifted by mapX/mapY, lies wholly outside the screen.
            if (this.mapX + this.regionMinX[i] > this.screenWidth || this.mapY + this.regionMinY[i] > this.screenHeight || this.mapX + this.regionMaxX[i] < 0 || this.mapY + this.regionMaxY[i] < 0) continue;
            // colour derived from the region index
            this.mapLayer.drawFrame(graphics, -this.score + this.mapX + originX, -this.lives + this.mapY + originY, i + 1, 37405456 + (i * i * 3 + i / 3 & 0x3F) - ((i * i * i * i * i * 11 + i * i / 3 & 0x3F) << 8) + ((i * i * i * 5 - i * 7 & 0x3F) << 16));
            if (this.colorIndex[i] == -1) continue;
            this.mapLayer.drawFrame(graphics, -this.score + this.mapX + originX, -this.lives + this.mapY + originY, i + 1, COLOR_TABLE[this.colorSlots[this.colorIndex[i]]]);
        }
    }

    private void paintMap(Graphics graphics, int offsetY, int region) {
        int tileWidth = this.cursorImage2.getWidth();
        int tileHeight = this.cursorImage2.getHeight();
        // With tileWidth 128 and score 300, shiftX is 44, so the buffer is drawn at x 44 and x -84
        // and covers 0..172; this matches the seam at 84 that paintTiles left.
        int shiftX = Math.abs(this.score % tileWidth);
        int shiftY = Math.abs(this.lives % tileHeight);
        // Each quadrant is drawn only if isOccluded reports that it is not hidden for this region.
        if (!this.isOccluded(graphics, shiftX, offsetY + shiftY, tileWidth - shiftX, tileHeight - shiftY, region, null)) {
            graphics.drawImage(this.cursorImage2, shiftX, offsetY + shiftY, 20);
        }
        if (!this.isOccluded(graphics, 0, offsetY + shiftY, shiftX, tileHeight - shiftY, region, null)) {
            graphics.drawImage(this.cursorImage2, -tileWidth + shiftX, offsetY + shiftY, 20);
        }
        if (!this.isOccluded(graphics, shiftX, offsetY, tileWidth - shiftX, shiftY, region, null)) {
            graphics.drawImage(this.cursorImage2, shiftX, -tileHeight + shiftY + offsetY, 20);
        }
        if (!this.isOccluded(graphics, 0, offsetY, shiftX, shiftY, region, null)) {
            graphics.drawImage(this.cursorImage2, -tileWidth + shiftX, -tileHeight + shiftY + offsetY, 20);
        }
        int baseY = offsetY + this.mapY;
        if (this.state == 44) {
            // In selection phase 0 with no active unit, the current region flashes on 4 of every 8
            // frames: white if its colorIndex equals activeIndex, the other shade otherwise.
            if (this.phase == 0 && this.selecting && this.activeIndex2 == -1 && this.currentSlot != -1) {
                if ((this.frameCounter & 7) > 3 && this.mapX + this.regionMinX[this.currentSlot] <= this.screenWidth && this.mapY + this.regionMinY[this.currentSlot] <= this.screenHeight && this.mapX + this.regionMaxX[this.currentSlot] >= 0 && this.mapY + this.regionMaxY[this.currentSlot] >= 0 && !this.isOccluded(graphics, 0, 0, this.screenWidth, this.screenHeight, region, this.mapLayer)) {
                    this.mapLayer.drawFrame(graphics, this.mapX, baseY, this.currentSlot + 1, this.colorIndex[this.currentSlot] != this.activeIndex ? 9474192 : 0xFFFFFF);
                }
            }
            if (this.phase == 1 && this.selecting || this.mode == 49 && this.pageIndex == 0) {
                for (int i = 0; i < this.selectableIndexes.length; ++i) {
                    int blinkMask;
                    if (this.selectableIndexes[i] >= 41) continue;
                    // The current slot blinks at half speed (mask 15, 8 of 16 frames on) in the
                    // active player's colour; other selectable regions blink white on 4 of 8
                    // frames. Indices of 41 and up have no region bounds and are skipped.
                    blinkMask = this.selectableIndexes[i] == this.currentSlot ? 15 : 7;
                    if ((this.frameCounter & blinkMask) <= (blinkMask >> 1) || this.mapX + this.regionMinX[this.selectableIndexes[i]] > this.screenWidth || this.mapY + this.regionMinY[this.selectableIndexes[i]] > this.screenHeight || this.mapX + this.regionMaxX[this.selectableIndexes[i]] < 0 || this.mapY + this.regionMaxY[this.selectableIndexes[i]] < 0 || this.isOccluded(graphics, 0, 0, this.screenWidth, this.screenHeight, region, this.mapLayer)) continue;
                    this.mapLayer.drawFrame(graphics, this.mapX, baseY, this.selectableIndexes[i] + 1, blinkMask == 15 ? COLOR_TABLE[this.colorSlots[this.activeIndex]] : 0xFFFFFF);
                    if (blinkMask != 15) continue;
                    // A second pass of the current slot adds the 0x1000000 flag to the same
                    // colour.
                    this.mapLayer.drawFrame(graphics, this.mapX, baseY, this.selectableIndexes[i] + 1, 0x1000000 + COLOR_TABLE[this.colorSlots[this.activeIndex]]);
                }
            }
        }
        // buttonImage is a strip of six badge cells; the cell is chosen by shifting the whole
        // strip left by colorSlots[owner] cell widths.
        int badgeWidth = this.buttonImage.getWidth() / 6;
        int badgeHeight = this.buttonImage.getHeight();
        // Runs from index 40 down to -1, so lower indices paint over higher ones; -1 stands for
        // the hero.
        for (int i = 40; i >= -1; --i) {
            int originX = this.mapX;
            if (i > -1 && this.buildingIds[i] != -1) {
                byte buildingId = this.buildingIds[i];
                int buildingWidth = this.buildingLayer.frameWidths[buildingId];
                int buildingHeight = this.buildingLayer.frameHeights[buildingId];
                int buildingX = originX + this.spriteOffsetX[i] - (buildingWidth >> 1);
                int buildingY = baseY + this.spriteOffsetY[i] - buildingHeight;
                if (!this.isOccluded(graphics, buildingX, buildingY, buildingWidth, buildingHeight, region, this.buildingLayer)) {
                    this.buildingLayer.drawFrame(graphics, buildingX, buildingY, buildingId, 0);
                }
            }
            // The hero is drawn only in phases 2 and 3, and not while message 25 or 26 is shown.
            Effect effect = i == -1 ? (this.phase != 2 && this.phase != 3 || this.messageId == 25 || this.messageId == 26 ? null : this.hero) : this.units[i];
            if (effect == null) continue;
            // Unit frames are indexed by type minus 6, so type 6 uses frame 0.
            int unitWidth = this.leftMenu.frameWidths[effect.type - 6];
            int unitHeight = this.leftMenu.frameHeights[effect.type - 6];
            int unitX = originX - (unitWidth >> 1);
            int unitY = baseY - unitHeight;
            if (effect.type == 14 || effect.type == 24 || effect.type == 9) {
                int restY = unitY;
                int foldOffset = 0;
                // Adding type, owner and index to the phase keeps units out of step. With
                // angleBase 0, type 9, owner 0 and i 0: (72 + 32 + 32) << 2 = 544, and 544 % 360 =
                // 184.
                int angle = (this.angleBase + (effect.type << 3) + (effect.owner + 2 << 4) + (i + 1 << 5) << 2) % 360;
                int folded = angle;
                // Folds the angle into -90..90 and flips the sign later for angles of 180 and up.
                // For 184, foldOffset -180 gives 4, so the result is -sin(4°).
                if (angle >= 90) {
                    if (folded < 180) {
                        foldOffset = 180;
                        folded = -folded;
                    } else if (folded < 270) {
                        foldOffset = -180;
                    } else {
                        foldOffset = 360;
                        folded = -folded;
                    }
                }
                // fixed-point Taylor series for the sine of the folded angle
                int x = (foldOffset + folded) * 71;
                int x2 = x * x >> 12;
                int x3 = x * x2 >> 12;
                int x5 = x3 * x2 >> 12;
                int x7 = x5 * x2 >> 12;
                int sine = (x - x3 / 6 + x5 / 120 - x7 / 5040) >> 4;
                // sine >> 7 ranges about -2..2, so the bob moves the unit between 4 px up and its
                // rest height.
                unitY = restY + (((angle < 180 ? sine : -sine) >> 7) - 2);
            }
            // The hero takes its offsets from anchorY and cursorY2, shifted right by 8 bits.
            int drawX = i > -1 ? unitX + this.spriteOffsetX[i] : unitX + (this.anchorY >> 8);
            int drawY = i > -1 ? unitY + this.spriteOffsetY[i] : unitY + (this.cursorY2 >> 8);
            // The active unit of the active player (status 0) flashes during phase 0 selection: on
            // 3 of every 8 frames both its badge and its sprite are skipped.
            boolean blinkedOut = this.state == 44 && (this.frameCounter & 7) > 4 && this.activeIndex2 != -1 && i == this.activeIndex2 && this.units[this.activeIndex2].owner == this.activeIndex && this.units[this.activeIndex2].status == 0 && this.phase == 0 && this.selecting;
            if (effect.owner != -1 && effect.owner < 4 && !blinkedOut) {
                // Types 7 and 19 keep the badge at drawX, type 10 shifts it left by a quarter
                // badge width, and other types by half.
                int badgeX = drawX - (effect.type != 7 && effect.type != 19 ? badgeWidth >> (effect.type == 10 ? 2 : 1) : 0);
                int badgeY = drawY + unitHeight - 3 * (badgeHeight >> 1) + (effect.type == 19 ? 3 : 0);
                if (!this.isOccluded(graphics, badgeX, badgeY, badgeWidth, badgeHeight, region, null)) {
                    graphics.drawImage(this.buttonImage, badgeX - this.colorSlots[effect.owner] * badgeWidth, badgeY, 20);
                    if (this.selecting && (this.phase == 1 || i == this.activeIndex2) || i == -1) {
                        // Health 0..33 gives one bar (red), 34..67 two (yellow) and 68..101 three
                        // (green). Each bar is a 1 px dot every 3 px on a black 3 px-wide backing
                        // that is bars × 3 tall.
                        int bars = effect.health / 34 + 1;
                        int barX = badgeX + (badgeWidth - 4);
                        badgeY++;
                        graphics.setColor(0);
                        graphics.fillRect(barX, badgeY, 3, bars * 3);
                        barX++;
                        badgeY++;
                        graphics.setColor(bars == 1 ? 0xFF0000 : (bars == 2 ? 0xFFFF00 : 65280));
                        for (byte bar = 0; bar < bars; bar++) {
                            graphics.fillRect(barX, badgeY, 1, 1);
                            badgeY += 3;
                        }
                    }
                }
            }
            if (blinkedOut) continue;
            if (!this.isOccluded(graphics, drawX, drawY, unitWidth, unitHeight, region, this.leftMenu)) {
                this.leftMenu.drawFrame(graphics, drawX, drawY, effect.type - 6, 0);
                // Stacks of more than one show their count near the sprite's lower right corner.
                if (effect.count > 1) {
                    this.drawLabel(graphics, String.valueOf(effect.count), drawX + unitWidth - 6, drawY + unitHeight - 6, 0, 8, 0, 0);
                }
            }
        }
    }

    public final void adjustResource(int index, int amount, int numerator, int denominator) {
        // The product is computed in int before the division, which truncates toward zero: amount
        // 10 with 3/4 gives 7. A denominator of 0 throws ArithmeticException.
        int delta = amount * numerator / denominator;
        this.resourceAmounts[index] += delta;
        if (this.resourceAmounts[index] < 0) {
            this.resourceAmounts[index] = 0;
        }
        // A negative result is clamped to 0, and the timer restarts at 24 after every change.
        this.animTimer = 24;
    }

    public final void showMessage(int messageId, String title, String text, boolean confirm) {
        this.isRunning = false;
        this.messageId = messageId;
        // The panel is laid out only in state 11, while selecting, or for messages 200, 20, 27 and
        // 111; other messages only affect the phase switch below.
        if (this.state == 11 || messageId == 200 || this.selecting || messageId == 20 || messageId == 27 || messageId == 111) {
            if (this.mode == 49 && this.state != 11 && messageId >= 31 && messageId < 100) {
                this.cooldown = 0;
                // For tutorial messages, id 57 gives messageKind 6 and pageIndex 20, so the title
                // is entry 2 of the split text 126. Kind 4 builds a summary from texts 133, 135 +
                // page and 134 (when pageIndex is above 10), kind 5 uses text 125, and other kinds
                // use 142 plus 127 + kind.
                this.messageKind = (messageId - 31) % 10;
                this.pageIndex = messageId - 31 - this.messageKind;
                this.pageTitle = this.splitLines(this.getText(126), 8000000, 0)[this.pageIndex / 10];
                text = this.messageKind == 4 ? this.getText(133) + ":\\N" + this.getText(135 + this.pageIndex / 10) + (this.pageIndex > 10 ? "\\N\\N" + this.getText(134) : "") : (this.messageKind == 5 ? this.getText(125) : this.getText(142) + "\\N" + this.getText(127 + this.messageKind));
            } else {
                this.pageTitle = title;
            }
            int outHeight = this.pageTitle != null ? this.fontHeight : 0;
            if (this.mode == 49 && (this.messageId >= 31 && this.messageId < 100 || this.messageId <= -10)) {
                outHeight += this.fontHeight + 2;
            }
            // Adds 2 px above and below the title lines, matching the textY + 2 start in
            // paintScreen2.
            int outHeight2 = 2 + (2 + outHeight);
            if (this.state != 43 && this.messageId != 200 && this.messageId != 23) {
                // The band mirrors the footer at the top: a 320 px screen with a 30 px footer
                // gives a 260 px panel. State 43 and messages 200 and 23 keep the previous band.
                this.headerHeight2 = this.footerHeight;
                this.panelHeight = this.screenHeight - (this.headerHeight2 << 1);
            }
            // The text box is inset 4 px on each side. In state 11 with a bitmap font it leaves
            // room for one glyph plus 4 px, and for message 23 it leaves one line plus 5 px.
            this.infoPanel.setText(text, 4, this.headerHeight2 + outHeight2, this.screenWidth - 8, this.panelHeight - outHeight2 - (this.state == 11 && this.font.image != null ? this.font.charWidths[32] + 4 : 0) - (this.messageId == 23 ? this.fontHeight + 5 : 0), 8, 0, 1, 0);
            // confirm gives keys 1 and 2. Otherwise the left key is 88 for message 200 or 3, and
            // the right key is 14 in state 11 (except message -70), 5 for message 23, or none.
            this.setSoftKeys(confirm ? 1 : (this.messageId == 200 ? 88 : 3), confirm ? 2 : (this.state == 11 && this.messageId != -70 ? 14 : (this.messageId == 23 ? 5 : -1)), -1, false);
        }
        if (this.state == 44 && this.phase != 4) {
            // Phase 3 is never saved as the previous phase, and in mode 49 only phase 1 is kept;
            // in both cases previousPhase becomes 0.
            this.previousPhase = this.phase != 3 && (this.mode != 49 || this.phase == 1) ? this.phase : 0;
            this.phase = 3;
        }
    }
}
