import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped into a box. A text taller than the box scrolls with up and down (mode 0), or rolls
 * up by itself from below the box and sets finished once it has passed (mode 1). A text that fits
 * is centred vertically.
 */
public final class TextPanel {
    /** Pixels between two lines. */
    private static final int GAP = 2;
    private final GameCanvas canvas;
    public String[] lines;
    public boolean finished;
    /** The gap below the last visible line, which still belongs to the text block. */
    public int contentHeight = GAP;
    private int x;
    private int y;
    private int w;
    private int h;
    private int colorIndex;
    private int spacing;
    private int align;
    private int mode;
    /** Pixels the text has moved up. */
    private int scroll;

    public TextPanel(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void show(String text, int x, int y, int w, int h, int colorIndex, int spacing, int align, int mode) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.colorIndex = colorIndex;
        this.spacing = spacing;
        this.align = align;
        this.mode = mode;
        setText(text);
    }

    /** Wraps text into the box set by show and starts at its first line. */
    public final void setText(String text) {
        lines = canvas.wrapText(text, w, spacing);
        finished = false;
        scroll = mode == 1 ? -h : 0;
    }

    private int lineHeight() {
        return canvas.fontHeight + GAP;
    }

    /** Height of all lines, without the gap after the last. */
    private int textHeight() {
        return lines == null || lines.length == 0 ? 0 : lines.length * lineHeight() - GAP;
    }

    public final void update() {
        if (lines == null) {
            return;
        }
        if (mode == 1) {
            if (!finished && ++scroll >= textHeight()) {
                finished = true;
            }
        } else if (textHeight() > h) {
            if (canvas.keyDown) {
                scroll += 3;
            } else if (canvas.keyUp) {
                scroll -= 3;
            }
            if (scroll > textHeight() - h) {
                scroll = textHeight() - h;
            }
            if (scroll < 0) {
                scroll = 0;
            }
        }
    }

    /** true: the screen y of the first line; false: the height of the lines shown in the box. */
    public final int measure(boolean top) {
        int textHeight = textHeight();
        if (top) {
            return mode == 0 && textHeight < h ? y + (h - textHeight >> 1) : y - scroll;
        }
        return textHeight < h ? textHeight : h;
    }

    public final void draw(Graphics g) {
        if (lines == null) {
            return;
        }
        int lineY = measure(true);
        for (int i = 0; i < lines.length; i++) {
            // drawText sets its own clip, so only lines wholly inside the box are drawn.
            if (lineY >= y && lineY + canvas.fontHeight <= y + h) {
                canvas.drawText(g, lines[i], x, lineY, spacing, colorIndex, align,
                        w - canvas.measureText(lines[i], spacing));
            }
            lineY += lineHeight();
        }
    }
}
