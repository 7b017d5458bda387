import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames read from a data resource of the same name: an atlas over an image, or, without an
 * image, polygon regions (the map: frame 0 is the map's size, frame c + 1 the region of cell c).
 *
 * Layout: readCount frames, then readShort width and height of each frame, then one record per
 * frame. An atlas record is readShort x and y of the frame in the image. A region record is
 * readCount parts, readShort minX and minY, then per part readCount kind, readWord (unused),
 * readShort points and the points as readShort x, y in map pixels.
 */
public final class SpriteSheet {
    public GameCanvas canvas;
    public DataReader reader;
    /** Position of each frame's record in reader.data. */
    public int[] offsets;
    public int[] frameWidths;
    public int[] frameHeights;
    private Image image;
    private int[] pointsX = new int[8];
    private int[] pointsY = new int[8];

    public SpriteSheet(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void load(String name, Image image) {
        this.image = image;
        reader = canvas.openData(name);
        int count = reader.readCount();
        offsets = new int[count];
        frameWidths = new int[count];
        frameHeights = new int[count];
        for (int i = 0; i < count; i++) {
            frameWidths[i] = reader.readShort();
            frameHeights[i] = reader.readShort();
        }
        for (int i = 0; i < count; i++) {
            offsets[i] = reader.position;
            if (image != null) {
                reader.position += 4;
            } else {
                int parts = startRegion(i);
                for (int part = 0; part < parts; part++) {
                    readPart();
                }
            }
        }
    }

    /** Sets the clip to the rectangle from (left, top) to (right, bottom), right and bottom excluded. */
    public final void applyClip(Graphics g, int left, int top, int right, int bottom) {
        g.setClip(left, top, right - left, bottom - top);
    }

    /**
     * Draws a frame with its top left at (x, y), inside the current clip. A region is moved by
     * (x, y) and drawn in the RGB of color: filled with bit 25 set, else outlined, twice as thick
     * with bit 24 set.
     */
    public final void drawFrame(Graphics g, int x, int y, int frame, int color) {
        if (image != null) {
            reader.position = offsets[frame];
            int sourceX = reader.readShort();
            int sourceY = reader.readShort();
            g.clipRect(x, y, frameWidths[frame], frameHeights[frame]);
            g.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.setColor(color & 0xffffff);
        int parts = startRegion(frame);
        for (int part = 0; part < parts; part++) {
            int n = readPart();
            for (int i = 0; i < n; i++) {
                pointsX[i] += x;
                pointsY[i] += y;
            }
            if ((color & 0x2000000) != 0) {
                fillPolygon(g, n);
            } else {
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    g.drawLine(pointsX[j], pointsY[j], pointsX[i], pointsY[i]);
                    if ((color & 0x1000000) != 0) {
                        g.drawLine(pointsX[j] + 1, pointsY[j] + 1, pointsX[i] + 1, pointsY[i] + 1);
                    }
                }
            }
        }
    }

    /** Whether the map point lies in the region of cell, by the even-odd rule over its parts. */
    public final boolean containsPoint(int cell, int mapX, int mapY) {
        boolean inside = false;
        int parts = startRegion(cell + 1);
        for (int part = 0; part < parts; part++) {
            int n = readPart();
            for (int i = 0, j = n - 1; i < n; j = i++) {
                if ((pointsY[i] > mapY) != (pointsY[j] > mapY) && mapX < pointsX[i]
                        + (mapY - pointsY[i]) * (pointsX[j] - pointsX[i]) / (pointsY[j] - pointsY[i])) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    /** Seeks to a region record and returns its part count. */
    private int startRegion(int frame) {
        reader.position = offsets[frame];
        int parts = reader.readCount();
        reader.readShort();
        reader.readShort();
        return parts;
    }

    /** Reads one part's points into pointsX and pointsY and returns their count. */
    private int readPart() {
        reader.readCount();
        reader.readWord();
        int n = reader.readShort();
        if (n > pointsX.length) {
            pointsX = new int[n];
            pointsY = new int[n];
        }
        for (int i = 0; i < n; i++) {
            pointsX[i] = reader.readShort();
            pointsY[i] = reader.readShort();
        }
        return n;
    }

    /** Fills the polygon in pointsX and pointsY one pixel row at a time, by the even-odd rule. */
    private void fillPolygon(Graphics g, int n) {
        int top = pointsY[0];
        int bottom = top;
        for (int i = 1; i < n; i++) {
            top = Math.min(top, pointsY[i]);
            bottom = Math.max(bottom, pointsY[i]);
        }
        int[] crossings = new int[n];
        for (int row = top; row < bottom; row++) {
            int count = 0;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                if ((pointsY[i] > row) != (pointsY[j] > row)) {
                    int cross = pointsX[i] + (row - pointsY[i]) * (pointsX[j] - pointsX[i]) / (pointsY[j] - pointsY[i]);
                    int k = count++;
                    while (k > 0 && crossings[k - 1] > cross) {
                        crossings[k] = crossings[k - 1];
                        k--;
                    }
                    crossings[k] = cross;
                }
            }
            for (int k = 0; k + 1 < count; k += 2) {
                g.fillRect(crossings[k], row, crossings[k + 1] - crossings[k], 1);
            }
        }
    }
}
