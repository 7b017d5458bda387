/*
 * Draws text from a bitmap font strip and an encoded string table, runs a one-row selector menu
 * with arrows and a bouncing scroll for long items, switches sound channels, and holds the map,
 * unit and player tables that its game helpers share. loadFontMetrics and loadStringTable have to
 * run first, because getString, drawText, measureText and wrapText read the widths, offsets and
 * string positions they fill. setItems lays out the arrays that setItem, scrollSelection and
 * drawList then read, and scrollSelection and drawScrollingText share one set of scroll timer,
 * offset and step fields. cellDistance, findLinkedTiles and computeBestMoves work on the shared
 * tile tables, and createStats and describeItem read the per-kind unit tables. packStats, with
 * packUnit, writes players, tile owners and units into slots and then calls saveProgress.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply showMessage and openPauseMenu. processFlags calls openPauseMenu for flag bit
 * 21 and showMessage for any lower pending bit.
 */
public abstract class FontMenu extends ScreenBase
{
	/**
	 * processFlags passes confirm true only for message 3. It passes null title and text when it
	 * is not humanTurn and the message is not 3.
	 */
	public abstract void showMessage( int num, String title, String text, boolean confirm );
	protected abstract void openPauseMenu();
	

	/**
	 * Indexed by player 0 to 3. packStats packs one byte a player into slots[18], and createStats
	 * maps a unit owner to its entry here.
	 */
	protected static byte[] factions;
    
    /** Current player. */
    protected static byte activePlayer;

	/** The current player is human. */
	protected static boolean humanTurn;

	/**
	 * levels, funds and capitals each hold one entry per player 0 to 3. packStats stores capitals
	 * at slots 20 to 23 and funds at 35 to 38, and affordableCount divides funds of activePlayer
	 * by a price.
	 */
	protected static byte[] levels;
	protected static int[] funds;
	protected static int[] capitals;
	
	/** Links between map cells, one pair of cells a byte each. */
   	protected static short[] pairs;

   	/** Map cells, then the unit tables. */
    protected static short[] xs;
    /**
     * Indexed by tile. cellDistance takes the difference of xs and of ys between two tiles.
     */
    protected static short[] ys;
    /**
     * Per-tile type. A value of -1 makes the tile skip the flag search in computeBestMoves, and
     * values 4 to 9 and 11 are singled out there.
     */
    protected static byte[] types;
    /**
     * Per unit kind: byte 0 goes to values[5] of createStats, byte 1 to values[4] and byte 2 to
     * values[22], which describeItem also prints.
     */
    protected static int[] power;
    /**
     * Three bytes per kind. The first is multiplied by 3 both in createStats and in describeItem.
     */
    protected static int[] stats;
    /**
     * Four percent bytes per kind, where 100 means no change. describeItem skips those bytes, and
     * createStats scales tiersAdvantage by them.
     */
    protected static int[] modifiers;
    protected static byte[] categories; // unit categories
    /**
     * Price of kinds 14 to 24 in the low 24 bits, their upkeep a turn in the top byte.
     */
    public static int[] unitPrices;

    /** Type table. */
	protected static short[] typeChart;
	
	/** Faction tables, then unit weights and flag codes. */
	protected static int[] factionColors;
    /**
     * ranges, descIndex, startingFunds and amounts are read by describeItem for kinds below 6
     * only. descIndex and ranges are added to string indexes 15 and 24.
     */
    protected static byte[] ranges;
    protected static byte[] descIndex;
    protected static short[] startingFunds;
    protected static byte[] amounts;
    /**
     * Indexed by skill id. resolveOptions compares these values to pick the heaviest and lightest
     * skill of each side.
     */
    public static short[] weights;
    /**
     * Eight tile type codes. computeBestMoves matches them against types and tests bit i of
     * slots[12] for code i.
     */
    protected static byte[] flagCodes;

	/**
	 * options, autoPick, forced and overrides each hold two entries, one per side, indexed by 0
	 * and 1 in resolveOptions and createStats.
	 */
	protected GameUnit[] options;
	protected boolean[] autoPick;
	/**
	 * -1 means no skill chosen yet for that side. resolveOptions fills it, and a value already set
	 * is kept.
	 */
	protected byte[] forced;
	/**
	 * A null entry makes createStats take values 0 to 2 from stats and set value 3 to 0. A
	 * non-null entry supplies values 0 to 3 through getStat.
	 */
	protected ChoiceResult[] overrides;
	/**
	 * Six entries, one per move kind of computeBestMoves: the chosen tile, or -1, and its
	 * distance.
	 */
	protected byte[] nearestCells;
	protected int[] nearestDistances;
	/**
	 * Indexed by tile 0 to 40. packStats also packs a 42nd unit entry, index 41, from movingUnit.
	 */
	protected GameUnit[] units;
	protected GameUnit movingUnit;
	protected byte[] owners;
	/**
	 * findLinkedTiles stores the tile it was asked about here.
	 */
	protected byte fromCell;
	public byte toCell;
	protected byte[] linkedTiles;
	protected GameUnit pickUnit;
	protected int round;
	/**
	 * Set by processFlags to the lowest pending flag bit, or -1 when none of bits 0 to 21 is set.
	 */
	public int messageType;
	/** index into itemIds. */
	protected int itemIndex;
	
	/**
	 * Bit i marks message i as pending. processFlags handles bits 0 to 21, and packStats saves the
	 * whole int in slots[17].
	 */
	protected int flagBits;
	protected int savedState;
	/**
	 * packStats stores 16 - offsetX in the low half of slots[7] and 16 - offsetY in the high half.
	 */
	protected int offsetX;
	protected int offsetY;
	/**
	 * In state 2 or 3, packStats saves movingUnit as unit entry 41. In any other state it saves
	 * that entry as empty.
	 */
	protected int state;
    
    
	/** FONT */
	private Image font;
	private Image boldFont;
	/**
	 * Height of one glyph row in the font strip. It is also the clip height of drawText and the
	 * row height of the menu.
	 */
	public byte fontHeight;
    /**
     * Start position, in dataFile.data, of each of the 123 strings found by loadStringTable.
     */
    private int stringOffsets[];
	private byte[] charWidths;
	private short[] charOffsets;
	private DataReader dataFile;

    

	
	protected Image iconImage;  // used to draw icon glyphs
    protected Image secondaryImage;
    protected GameBoard gameBoard;
    protected boolean ownFlag;
    protected int[] itemIds;

	
	public int screenTicks;
	
	/**
	 * The FS data holds the space width, then fontHeight, then pairs of character code and width.
	 * Glyphs sit stacked in the strip, so the glyph listed n-th (from 0) starts n * fontHeight
	 * pixels down. With fontHeight 12, the third listed glyph is at offset 24.
	 */
	protected final void loadFontMetrics() 
	{
		font = loadImage("FS1");
		boldFont = super.loadImageVariant("FS1", "FS2", 0, null);

		DataReader data = openData("FS");

		// Read in glyph info
		charWidths = new byte[256];
		charOffsets = new short[256];

		// Codes that are never listed keep width 0, so measureText counts only spacing for them
		// and drawText moves on by spacing alone.
		for (int i = 0; i < 256; i++) 
			charWidths[i] = 0;

		int pos = 0;

		// Space
		charWidths[32] = data.readByte();
		charOffsets[32] = 125 * 64;

		// Tab is given the width and offset of space, so describeItem's tab separators measure and
		// draw as spaces.
		charWidths[9] = charWidths[32];
		charOffsets[9] = 125 * 64;

		fontHeight = data.readByte();
		pos = 0;

		int code = 0;
		byte value;

		// -1 = end of index
		while (code != -1 && (value = data.readByte()) != -1) 
		{
			// Reading stops at a byte of -1, so code 255 can never get its own glyph entry.
			code = value & 0xFF;

			charWidths[code] = data.readByte();
			charOffsets[code] = (short) pos;
			pos += fontHeight;
		}

		// Codes 0xF5 to 0xFB get width 11 and the same fixed offset as space. drawText draws these
		// codes from iconImage when that image is set.
		for (int c = 0xF5; c < 0xFC; c++) 
		{
			charWidths[c] = 11;
			charOffsets[c] = 125 * 64;
		}
	}

	
	protected final void loadStringTable(boolean loadEnglish ) 
	{
		// Scans for 123 zero-terminated entries and records where each one starts. The data must
		// hold at least that many zero bytes, or the scan runs past the end of the array.
		stringOffsets = new int[123];
		dataFile = openData("T_EN");
		byte[] data = dataFile.data;

		int pos = 0;

		for (int i = 0; i <= 122; i++) 
		{
			stringOffsets[i] = pos;
			while (data[pos++] != 0) ;
		}
	}

	/**
	 * Reads from the shared dataFile position, so the position moves with each call.
	 */
	public final String getString(int index) 
	{
		dataFile.position = stringOffsets[index];
		String str = "";

		int lastChar = 0;

		do
		{
			if ((lastChar = (dataFile.data[dataFile.position++] & 0xFF)) != 0) 
			{
				// Each stored byte b stands for the character 0xFF - b; stored 0xBE gives 0x41,
				// 'A'. A stored 0 ends the string. A stored 0xFF appends char 0 and also ends it.
				lastChar = 0xFF - (lastChar & 0xFF);
				str += (char) lastChar;
			}
		} while (lastChar != 0);
		return str;
	}

	/** Draws str at (x, y); colorIndex 12 and 20 use the bold font. */
	public final void drawText(Graphics g, String str, int x, int y, int spacing, int colorIndex, int align, int w) 
	{
		// An empty string draws nothing and leaves the clip unchanged.
		int stringLen = str.length();
		if (stringLen <= 0) 
			return;

		// align 1 moves the start x by half of w and align 2 by all of w. The text is still drawn
		// from that moved x, not centered by its own width.
		if (align == 1) 
			x += w >> 1;
		else if (align == 2) 
			x += w;

		int iconWidth = iconImage != null ? iconImage.getWidth() : 0;
		
		Image currentFont = font;
		short[] offsets = charOffsets;
		byte[] widths = charWidths;

		int defaultSpacing = fontHeight;

		// Handle BOLD font
		if (colorIndex <= 4) 
			colorIndex += 16;

		// colorIndex 4 or below was raised by 16 just above, so a caller's 4 becomes 20 and also
		// selects boldFont, just like 12.
		if (colorIndex == 12 || colorIndex == 20)
			currentFont = boldFont;

		// The clip is one row fontHeight tall, so drawing the whole strip shifted up by the
		// glyph's offset shows only that glyph.
		g.setClip(0, y, width, defaultSpacing);
		
		
		for (int i = 0; i < stringLen; i++) 
		{
			char c = (char) (str.charAt(i) & 255);
			// Icons are stacked vertically in iconImage, each iconWidth square. Code 247 shows the
			// third icon, drawn at y - 2 * iconWidth. The clip is then set back to the text row.
			if (c >= 245 && iconWidth != 0) // 245 and up: icon glyphs
			{
				g.setClip(x, y, iconWidth, iconWidth);
				g.drawImage(iconImage, x, y - iconWidth * (c - 245), 20);
				g.setClip(x, y, width, defaultSpacing);
			} 
			else 
			{   		
				g.drawImage(currentFont, x, y - offsets[c], 20);
			}
			// Icon codes also advance by charWidths, which is 11 for 245 to 251, plus spacing.
			x += widths[c] + spacing;
		}
	}
	
    /** Splits str into lines that fit into width; "\\N" forces a line break. */
    public final String[] wrapText(String str, int width, int spacing) 
    {
        // Runs two passes with the same break rules: the first counts lines to size the array, and
        // the second builds them. Any change to the rules must be made in both passes, or the
        // second pass writes past the array. Width 20, 5-pixel characters and spacing 0 turn "ab
        // cd ef" into "ab", "cd", "ef".
        int lines = 0;
        byte[] charWidths = this.charWidths;
        int strlen = str.length();
        
        int wordStart = 0, wordEnd = 0;
        int curWidth = 0;

        int i = 0;
        char curChar = 0;
        int charWidth = 0;
        int lastSpace = -1, oldWidth = 0;
        boolean lastWord = false;

        int j = 0;
        String[] parsedString = null;

        // Loop through the string, count lines
        for (;;)
        {
            if (i >= strlen)
                break;

            curChar = str.charAt(i);
            charWidth = charWidths[curChar & 0xFF];
            
            // Width is tested only at a space that follows an earlier space in the line, and at
            // the last character. A line whose first word is already too wide is never split.
            if (curChar == ' ')
            {
                if ( lastSpace != -1 ) 
                {
                    if (curWidth > width) 
                    {
                        lastWord = true;
                        i = lastSpace;
                        curWidth = oldWidth;
                        lastSpace = -1;
                    } 
                    else 
                    {
                        lastSpace = i;
                        oldWidth = curWidth;
                    }
                } 
                else 
                {
                    lastSpace = i;
                    oldWidth = curWidth;
                }
            }
            else if (i == strlen - 1)
            {
                if (lastSpace != -1) 
                {
                    if (curWidth + charWidth > width)
                    {
                        lastWord = true;
                        i = lastSpace;
                        curWidth = oldWidth;
                        lastSpace = -1;
                    }
                }
            }
            else if (curChar == '\\' && i < (strlen - 1) && str.charAt( i + 1 ) == 'N')
            {
                // "\\N" ends the line. The extra ++i together with the loop's ++i skips both the
                // backslash and the N. When the line is already too wide, it breaks at the last
                // space first.
                if (curWidth > width && lastSpace != -1)
                {
                    lastWord = true;
                    i = lastSpace;
                    curWidth = oldWidth;
                    lastSpace = -1;
                }
                else 
                {
                    lastWord = true;
                    ++i;
                    lastSpace = -1;
                }
            }
            
            // The final character always closes a line, so any non-empty string yields at least
            // one line. An empty string yields an empty array.
            if ((lastWord) || i == (strlen - 1))
            {
                ++lines;
                curWidth = 0;
                lastWord = false;
            }
            else 
                curWidth += charWidth;
            
            curWidth += spacing;
            ++i;
        }

        // From here the second pass repeats the first, also collecting the characters of each line
        // in line.
        parsedString = new String[lines];

        i = 0;
        j = wordStart = wordEnd = curWidth = 0;
        curChar = 0;
        charWidth = 0;
        oldWidth = 0;
        lastWord = false;
        lastSpace = -1;
        String line = new String("");
        
        // Main routine
        for (;;)
        {
            if (i >= strlen)
                break;

            curChar = str.charAt(i);
            charWidth = charWidths[curChar & 0xFF];
            if (curChar == ' ')
            {
                if (lastSpace != -1)
                {
                    if (curWidth > width)
                    {
                        lastWord = true;
                        wordEnd = lastSpace + 1;
                        i = lastSpace;
                        curWidth = oldWidth;
                        lastSpace = -1;
                        // Cuts line back to the characters from wordStart up to the last space,
                        // dropping the partial word. wordEnd and the loop's ++i after i =
                        // lastSpace restart reading just past that space.
                        line = line.substring( 0, i - wordStart );
                    } 
                    else 
                    {
                        lastSpace = i;
                        oldWidth = curWidth;
                    }
                } 
                else 
                {
                    lastSpace = i;
                    oldWidth = curWidth;
                }
            }
            else if (i == strlen - 1)
            {
                if (lastSpace != -1 && curWidth + charWidth > width)
                {
                    lastWord = true;
                    wordEnd = lastSpace + 1;
                    i = lastSpace;
                    curWidth = oldWidth;
                    lastSpace = -1;
                    line = line.substring( 0, i - wordStart );
                }
            }
            else if ((curChar == '\\') && i < (strlen - 1) && str.charAt(i + 1) == 'N')
            {
                if (curWidth > width && lastSpace != -1)
                {
                    lastWord = true;
                    wordEnd = lastSpace + 1;
                    i = lastSpace;
                    curWidth = oldWidth;
                    lastSpace = -1;
                    line = line.substring(0, i - wordStart);
                }
                else
                {
                    lastWord = true;
                    // The next line starts after the backslash and the N. Neither character is
                    // added to any line.
                    wordEnd = i + 2;
                    ++i;
                    lastSpace = -1;
                }
            }
            // While no break is pending, characters pile up in line. On a break, the pending space
            // or backslash is not added, but a final character that causes no break is added.
            if (lastWord == false && i != strlen - 1)
            {
                line += curChar;
                curWidth += charWidth;
            } 
            else
            {
                if ( !lastWord )
                    line += curChar;
                
                parsedString[j++] = line;
                line = new String("");
                curWidth = 0;
                lastWord = false;
                wordStart = wordEnd;
            }
            curWidth += spacing;
            ++i;
        }
        return parsedString;
    }
    
    /** Width of the text in pixels. */
    public final int measureText(String str, int spacing) 
    {
		// Sums charWidths and adds spacing between characters, not after the last one. Widths 5
		// and 6 with spacing 1 give 12. An empty string gives -spacing.
		int length = str.length();

		int w = (length - 1) * spacing;

		for (int i = 0; i < length; i++) 
		{
			char c = str.charAt(i);

			w += charWidths[c & 0xFF];
		}

		return w;
	}
    
    /**
     * Returns the characters of str that start at a non-negative position
     * (str drawn from offset w) and still fit into maxWidth.
     */
	private String clipText(String str, int w, int spacing, int lastColorIndex, int maxWidth) 
	{
		// A character is kept only if the running offset is already 0 or more at its start. With w
		// = -7, width 5 and spacing 0, the first two characters start at -7 and -2 and are
		// dropped, and the third starts at 3.
		byte[] charWidths = this.charWidths;
		String result = "";

		int stringLen = str.length();

		if (stringLen <= 0) 
			return "";

		for (int i = 0; i < stringLen; i++) 
		{
			char ch = str.charAt(i);

			int charWidth = charWidths[ch & 255] + spacing;

			// maxWidth is reduced by width plus spacing for each kept character. The first
			// character that would make it negative ends the result.
			if (w >= 0)
			{
				maxWidth -= charWidth;
				if (maxWidth < 0) 
					break;

				result += ch;
			}
			
			w += charWidth;
		}
		return result;
	}
    
	/** Position of the first character drawn at or after 0 when str starts at offset w. */
    private int findClipIndex(String str, int w, int spacing, int lastColorIndex) 
    {
		// Returns the pixel offset, not the index. With w = -7 and 5-pixel characters it returns
		// 3. A w that is already 0 or more is returned as is, and 0 is returned when no character
		// reaches 0.
		byte[] charWidths = this.charWidths;
		int stringLen = str.length();

		if (stringLen <= 0) 
			return 0;

		for (int i = 0; i < stringLen; i++) 
		{
			char ch = str.charAt(i);
			int charWidth = charWidths[ch & 255] + spacing;

			if (w >= 0) return w;

			w += charWidth;
		}
		return 0;
	}
    /** 
     * HIGH LIGHT MENUS.
     */
    private int scrollSpeed = 2;
    /**
     * scrollPause is the number of calls before a long item starts or resumes scrolling.
     * scrollSpeed is the pixels moved per call.
     */
    private int scrollPause = 12;
    protected int flags;
    public boolean soundOn;
    protected int parentScreen;
	private int menuX;
	protected int menuY;
	private int menuWidth;
	protected int menuHeight;
	private int[] textWidths, textX;
	protected String[] items;
	private int visibleCount;
	protected int focusIndex;
	private int firstVisible;
	private int textY;
	private int itemHeight;
	private int textSpacing;
	private int itemColor;
	private int lineGap;
	private int align;
	private int rowHeight;
	private int scrollTimer;
	private int scrollStep;
	private int scrollOffset;
    
    // sound channels
    public int variant, playingChannel;
    protected MenuItem[] channels;
    /**
     * playingChannel is -1 when nothing plays. Otherwise it indexes channels, and that entry is
     * released here.
     */
    public final void stopChannel()
    {
        if ( playingChannel != -1 )
        {
            channels[playingChannel].release();
            playingChannel = -1;
        }
    }

    public final void playChannel( int channel )
    {
        // Asking for the playing channel again does nothing, so it is not restarted. Nothing plays
        // while soundOn is false, and -1 only stops.
        if ( channel != playingChannel )
        {
            stopChannel();
            if (playingChannel == -1 && channel != -1 && soundOn)
            {
                playingChannel = channel;
                // Channels 1 to 3 are passed 3, and channel 0 and any above 3 are passed -1.
                channels[ channel ].play( channel != 0 && channel < 4 ? 3 : -1 );
            }
        }    
    }
    
	public final void setItems( int x, int y, int w, int h, String[] items, 
            				int itemColor, int spacing, int textY, int height, 
            				int initialAlign, int index, int rows) 
	{
		// Lays out a one-row selector that shows only the focused item between "<" and ">".
		// textWidths keeps each full width for scrolling, and textX the start of each item's drawn
		// text.
		menuX = x;
		menuY = y;
		menuWidth = w;
		menuHeight = h;

		int textSpacing = 0;
		this.textSpacing = textSpacing;

		this.itemColor = 0;
		lineGap = 2;

		this.items = items;
		this.align = 1;
		this.textWidths = null;
		this.textX = null;

		// The item area is narrowed by "< " on the left and " >" on the right, which leaves room
		// for the arrows drawList puts outside it.
		menuX += measureText("< ", textSpacing);
		menuWidth = menuWidth - measureText("< ", textSpacing)
				- measureText(" >", textSpacing);

		rowHeight = fontHeight;
		itemHeight = rowHeight;

		measureText("W", textSpacing);

		scrollStep = scrollSpeed;
		scrollOffset = 0;
		scrollTimer = 0;
		focusIndex = index;
		visibleCount = 0;

		firstVisible = 0;

		textX = new int[this.items.length];
		textWidths = new int[this.items.length];

		// Rows left after two rows of margin. With menuHeight 40 and rowHeight 10 this is 2, and
		// with three items the next check raises it to 3.
		visibleCount = menuHeight - (rowHeight << 1);
		visibleCount /= itemHeight;

		visibleCount = visibleCount >= this.items.length ? this.items.length
				: visibleCount;

		if (visibleCount + 1 == this.items.length) 
			visibleCount = this.items.length;
		
		this.textY = menuY + ((menuHeight - (visibleCount * itemHeight) + lineGap) >> 1);

		// textY centers a single row in the menu. With menuY 100, menuHeight 30 and itemHeight 10
		// it is 110.
		this.textY = menuY + ((menuHeight - itemHeight) >> 1);

		int len = this.items.length;
		int maxWidth = 0;

		for (int i = 0; i < len; i++) 
		{
			String str = this.items[i];
			int ellipsisLen = measureText("...", textSpacing);
			textWidths[i] = measureText(str, textSpacing);
			// An item as wide as the area or wider is placed by the width of its clipped text plus
			// "...". textWidths still holds the full width, so scrollSelection and drawList treat
			// it as a scrolling item.
			if (textWidths[i] >= menuWidth)
			{
				str = clipText(str, 0, textSpacing, this.itemColor, menuWidth - ellipsisLen) + "...";
			}
			if (align == 1) 
			{
				textX[i] = menuX
						+ ((menuWidth - measureText(str, textSpacing)) >> 1);
			} 
			else if (align == 2) 
			{
				textX[i] = menuX + menuWidth - measureText(str, textSpacing);
			} 
			else 
				textX[i] = menuX;
		}

		// A starting index past the list falls back to the first item.
		if (focusIndex >= this.items.length) 
			focusIndex = 0;

		// firstVisible is moved so that visibleCount items from it stay within the list.
		if (focusIndex >= visibleCount) 
		{
			firstVisible = focusIndex;

			if (firstVisible + visibleCount >= this.items.length) 
				firstVisible = this.items.length - visibleCount;
		}
	}

	public final void setItem(int n, String str) 
	{
		// Repeats the width, ellipsis and placement steps of setItems for one item. Index n must
		// be 0 or more, since only the upper bound is checked.
		if (n >= items.length) 
			return;

		items[n] = str;

		int defaultSpacing = 0;
		int ellipsisLen = measureText("...", defaultSpacing);
		textWidths[n] = measureText(str, defaultSpacing);

		if (textWidths[n] >= menuWidth)
			str = clipText(str, 0, defaultSpacing, itemColor, menuWidth - ellipsisLen) + "...";

		if (align == 1)
			textX[n] = menuX + ((menuWidth-measureText(str, defaultSpacing > 1 ? defaultSpacing : 0)) >> 1);
		else if (align == 2) 	
		{
			textX[n] = menuX + menuWidth- measureText(str, defaultSpacing > 1 ? defaultSpacing : 0);
		} 
		else 
			textX[n] = menuX;
	}

	public final void scrollSelection() 
	{
		// Up and down wrap around the list ends. Any move resets the scroll so the new item starts
		// at its left edge after a pause.
		if (keyUp || keyDown) 
		{
			focusIndex += keyUp ? -1 : 1;

			clearInput();

			scrollTimer = 0;
			scrollStep = scrollSpeed;
			scrollOffset = 0;

			if (focusIndex < 0) 
				focusIndex = items.length - 1;

			if (focusIndex >= items.length) 
				focusIndex = 0;
		}

		// A long item moves by scrollStep each call after the pause and reverses at either end.
		// With textWidths 80 and menuWidth 60, it moves left until the offset is below -21, that
		// is -22 with step 2, then back until it is above 0.
		if (textWidths[focusIndex] > menuWidth) 
		{
			if (scrollTimer++ > scrollPause) 
			{
				scrollOffset -= scrollStep;

				if ((scrollStep > 0 && scrollOffset < -(textWidths[focusIndex]
						- menuWidth + 1))
						|| (scrollStep < 0 && scrollOffset > 0)) 
				{
					scrollStep = -scrollStep;
					scrollTimer = 0;
				}
			}
		}
	}

	public final void drawList(Graphics g) 
	{
		// Draws a full-width band rowHeight + 4 tall, centered on the menu height, with one-pixel
		// lines at its top and bottom.
		g.setClip(0, 0, width, height);
		int x = 0;

		int w = width;
		int h = rowHeight;
		h += 4;
		int top = this.menuY - ((h - menuHeight) >> 1);
		g.setColor(0x152B17);
		g.fillRect(x, top, w, h);
		g.setColor(0x656B0F);
		g.fillRect(x, top, w, 1);
		g.fillRect(x, top + h, w, 1);

		String str = this.items[this.focusIndex];
		int textOffset = 0;

		if (this.textWidths[this.focusIndex] > this.menuWidth) 
		{
			// A long item is clipped to the offset of scrollSelection and drawn from its textX
			// plus the offset of its first visible character.
			textOffset = findClipIndex(str, this.scrollOffset,
					this.textSpacing, this.itemColor);
			str = clipText(str, this.scrollOffset, this.textSpacing,
					this.itemColor, this.menuWidth - 1);
		}

		drawText(g, str, this.textX[this.focusIndex]
				+ textOffset, 
				this.textY, this.textSpacing, this.itemColor, 0, 0);

		// The arrow at an end of the list gets itemColor + 4. With itemColor 0 from setItems this
		// is 4, which drawText raises to 20, the bold font.
		drawText(g, "<", this.menuX - measureText("< ", this.textSpacing),
				this.textY, 0, 
				this.itemColor + ((this.focusIndex == 0) ? 4 : 0), 0, 0);

		drawText(g, ">", this.menuX + this.menuWidth
				+ measureText(" ", this.textSpacing), this.textY, 0,
				this.itemColor
						+ ((this.focusIndex == this.items.length - 1) ? 4 : 0),
				0, 0);
	}
	
	protected final void selectIndex( int index )
	{
		// Sets itemIndex to the position of the first entry equal to index, or to 0 when no entry
		// matches.
		for ( int i = 0;i < itemIds.length; ++i )
		{
			if ( itemIds[i] == index )
			{
				itemIndex = i;
				return;	
			}
		}
		itemIndex = 0;
	}

	// ========================================================================
	protected static int cellDistance( int a, int b )  // distance between tiles a and b
	{
		// Euclidean distance between the tile coordinates, rounded to the nearest integer and
		// divided by 16. dx 30 and dy 40 give 2500, root 50, result 3.
		int res = (xs[a] - xs[b]);
		int sq = (ys[a] - ys[b]);
		sq= res * res + (sq * sq);

		// integer square root
		int i = 0;
		int rem = 1 << 16;
		int x = 0;
		int j;

		// Bit-by-bit square root starting from bit 1 << 16, so the root is right only for squared
		// distances below 262144, roots up to 511.
		do 
		{
			j = x + rem;
			x >>= 1;
			if (j <= sq) 
			{
				sq -= j;
				x += rem;
			}

			rem >>= 2;
		} while (rem != 0);

		// Rounds to nearest: 57 leaves root 7 and remainder 8, which is over 7, giving 8, while 56
		// stays at 7.
		i = (x < sq) ? x + 1 : x; 

		return i >> 4;
	}

	/** Replaces the first occurrence of target in str. */
	protected static String replaceFirst( String str, String target, String replacement )
	{
		// Only the first match is replaced. A str without target comes back unchanged.
		int index = str.indexOf(target);
		if (index != -1)
		{
			String result = str.substring(0, index) + replacement;
			int end = index + target.length();
			if (end < str.length())
				result += str.substring(end);
			return result;
		}
		return str;
	}

	/** Handles the lowest pending flag bit: bit 21 exits, the others show their message. */
	protected final void processFlags()
	{
		messageType = -1;
		// The lowest set bit wins, so with bits 3 and 5 set, message 3 is handled first.
		for (int i = 0; i < 22; i++)
		{
			if ((flagBits & 1 << i) != 0)
			{
				messageType = i;
				break;
			}
		}
		if (messageType == 21)
		{
			openPauseMenu();
			// Only bit 21 is cleared here. Bits 0 to 20 stay set in flagBits after their message
			// is shown.
			flagBits -= 1 << 21;
			return;
		}
		if (messageType == -1)
			return;

		String title = null;
		String text = null;
		if (humanTurn || messageType == 3)
		{
			// Message i reads string 80 + i, split at its first '*' into title and text. A leading
			// '*' gives a null title. Every such entry must contain '*', because -1 would make the
			// title substring throw.
			String message = getString(80 + messageType);
			int separator = message.indexOf('*');
			text = message.substring(separator + 1);
			title = separator == 0 ? null : message.substring(0, separator);
			// For message 3 the text is cut before its first backslash, except when variant is 33
			// and ownFlag is false. The text must then contain a backslash.
			if (messageType == 3 && (variant != 33 || ownFlag))
				text = text.substring(0, text.indexOf('\\'));
		}
		showMessage(messageType, title, text, messageType == 3);
	}

	/** Tiles linked to tile by pairs, optionally the tile itself first. */
	protected final byte[] findLinkedTiles( int tile, boolean includeSelf, GameUnit unit )
	{
		fromCell = (byte) tile;
		// Room for eight tiles, the tile itself included. A tile with more links than that
		// overflows this array.
		int[] found = new int[8];
		int total;
		if (includeSelf)
		{
			// With humanTurn false and a unit given, an own unit on the tile that canTake
			// refuses leaves total at 0, and the first neighbour then overwrites found[0].
			total = !humanTurn && unit != null && units[tile] != null && units[tile].owner == activePlayer
					&& unit.canTake(units[tile], true) != 0 ? 0 : 1;
			found[0] = tile;
		}
		else
			total = 0;

		// Each pair holds one tile in its low byte and the other in bits 8 to 15. A match on
		// either side records the opposite tile.
		for (int i = 0; i < pairs.length; i++)
		{
			boolean linked = false;
			if ((pairs[i] & 0xFF) == tile)
			{
				found[total] = pairs[i] >> 8 & 0xFF;
				linked = true;
			}
			else if ((pairs[i] >> 8 & 0xFF) == tile)
			{
				found[total] = pairs[i] & 0xFF;
				linked = true;
			}
			if (linked && !humanTurn && unit != null)
			{
				int other = found[total];
				// Neighbours holding an own unit that canTake refuses are skipped; humanTurn
				// or a null unit turns this off.
				if (units[other] != null && units[other].owner == activePlayer && unit.canTake(units[other], true) != 0)
					linked = false;
			}
			if (linked)
				total++;
		}

		// The result is trimmed to the tiles kept. It can be empty when includeSelf is false and
		// no link passes.
		byte[] result = new byte[total];
		for (int i = 0; i < total; i++)
			result[i] = (byte) found[i];
		return result;
	}
	
	public final void drawSeparators(Graphics g, int y, int ty) 
	{
		g.setClip(0, 0, width, height);
		// draw separators
		g.setColor(0x776300);
		// A y or ty of -10000 skips that separator line.
		if (y != -10000)
			g.fillRect(0, y, width, 1);
		if (ty != -10000)
			g.fillRect(0, ty, width, 1);
		// draw border
		if (screen == 44 || screen == 43 || 
            ((screen == 19 || screen == 14) && parentScreen == 44) )
		{
			// draw border
			g.setColor(0x000000);
			g.drawRect(0, 0, width - 1, height - 1);
			g.setColor(0xA79900);
			g.drawRect(1, 1, width - 3, height - 3);
		}
	}

	/** Clips to the visible part of the rectangle; returns true if nothing is visible. */
	protected final boolean clipToRegion( Graphics g, int x, int y, int w, int h, int maxH, SpriteSheet sprite )
	{
		// True means the rectangle is off screen or entirely outside the band set by maxH, and no
		// clip is set.
		if ((x > width) || (y > height) || ((x + w) < 0) || ( y + h < 0 ) || (y + h < maxH) || (y > height + maxH)) 
			return true;

		// A negative maxH trims the bottom to height + maxH. With height 320, maxH -40, y 270 and
		// h 40, h becomes 10. A positive maxH trims the top: y 10, h 30 and maxH 20 become y 20, h
		// 20.
		if (maxH < 0) 
		{
			int len = height + maxH - y;
			if (h > len) 
				h = len;
		} 
		else if (maxH > 0) 
		{
			if (y < maxH) 
			{
				h -= (maxH - y);
				y = maxH;
			}
		}
			
		if ( sprite != null )		
			sprite.applyClip( g, x ,y, x + w, y  + h );
		else
			g.setClip(x, y, w, h);

		return false;
	}
	
	/** 
     * Draws a line of text at y, centered, or scrolling when it is wider than the screen.
     */
	protected final void drawScrollingText( Graphics g, int y, String text, int unused1, int unused2 ) 
	{
		// Uses the same scroll timer, offset and step as scrollSelection, so running both in the
		// same frames moves one shared offset.
		int textWidth = measureText( text, 0 );
		
		int pad = 0, x;
		int parentWidth = width - 6;
		if ( textWidth > parentWidth ) 
		{
			if ((scrollTimer++) > scrollPause) 
			{
				scrollOffset -= scrollStep;

				if ((scrollStep > 0 && scrollOffset < -(textWidth- parentWidth + 1))
						|| (scrollStep < 0 && scrollOffset > 0)) 
				{
					scrollStep = -scrollStep;
					scrollTimer = 0;
				}
			}

			// Text wider than width - 6 bounces within 3-pixel margins. colorIndex 12 draws it in
			// the bold font.
			x = 3 + findClipIndex(text, scrollOffset, 0, 12);
			text = clipText(text, scrollOffset, 0, 12, parentWidth );
		} 
		else 
			x = 3 + ((parentWidth - textWidth) >> 1);
		
		drawText( g, text, x, y, 0, 12, 0, 0 );
	}

	// ========================================================================
	/** For each of the six move kinds, finds the nearest matching tile from originCell. */
	protected final void computeBestMoves(byte originCell) 
	{
		for (byte kind = 0; kind < 6; ++kind) 
		{
			// 54 is the starting bound: a tile is only taken when its distance is below it, and
			// nearestCells stays -1 for a kind without a match.
			nearestDistances[kind] = 54;
			nearestCells[kind] = -1;
		}

		for (byte tileId = 0; tileId < 41; ++tileId)
		{
			for (byte kind = 0; kind < 6; ++kind) 
			{
				boolean flag = false;
				// Kind 4 is searched only when originCell holds no unit, or one of type 14 or more.
				boolean searchFlags = kind == 4 && 
									( units[ originCell ] == null || 
										units[ originCell ].type >= 14 );
				// flag is set for a tile whose type matches a flag code with its slots[12] bit
				// set. It stays false when an own unit stands there and either originCell is empty
				// or that unit's canTake of the origin unit is non-zero.
				if (( searchFlags ) && types[tileId] != -1) 
				{
					for (byte skill = 0; skill < 8; ++skill) 
					{
						if (types[tileId] == flagCodes[skill]) 
						{
							if ((slots[ 12 ] & 1 << skill) != 0) 
							{
								flag = (units[tileId] != null && units[tileId].owner == activePlayer && (units[originCell] == null 
								|| units[tileId].owner != activePlayer || units[tileId].canTake(units[originCell], true) != 0)) ? false : true;
								break;
							}
						}
					}
				}
				int newCost;
				// Kinds: 0 enemy unit, 1 unowned type-11 tile, 2 unowned empty tile (types 4 to 9
				// only with 30% chance), 3 own type-11 tile, 4 matching flag tile, 5 own unit that
				// canTake accepts.
				if (((kind == 0) 
						&& (units[tileId] != null)
						&& (units[tileId].owner != activePlayer) 
						&& (units[tileId].owner != -1)
				    ) 				
					|| (kind == 1 
						&& (types[tileId] == 11) 
						&& (owners[tileId] != activePlayer)
				   		)
				  	|| (kind == 2
				    	&& (owners[tileId] != activePlayer) 
				    	&& (units[tileId] == null)
				    	&& ((types[tileId] < 4) 
				    		|| (types[tileId] > 9) 
				    		|| (randomInt(100) < 30))
				   		)
				    || (  kind == 4 
			    		  && flag
			    	   	)
				    || (kind == 5 
				    	&& units[originCell] != null && units[tileId] != null 
				    	&& units[tileId].owner == activePlayer 
				    	&& units[originCell].canTake(units[tileId], true) == 0
				      	)
				    || (kind == 3 
				    	&& (types[tileId] == 11) 
				    	&& (owners[tileId] == activePlayer)
				  		)
				  	)
				{ 
					// Each kind keeps the closest match. An equal distance replaces the earlier
					// tile half the time, and together with the random test of kind 2 this means
					// repeated calls can pick different tiles.
					if (((newCost =cellDistance(tileId, originCell)) < nearestDistances[kind])
							|| ((newCost == nearestDistances[kind]) 
									&& (randomInt(100) < 50)))
					{
						nearestDistances[kind] = newCost;
						nearestCells[kind] = tileId;
					}
				}
			}
		}
	}

	/** How many units of buy index buyIndex the current player can afford, at most 5. */
	protected static int affordableCount(int buyIndex) 
	{
		
		// Only the low 24 bits of unitPrices hold the cost, and they must be non-zero. The quotient is
		// capped, so 1300 / 250 = 5 stays and 1600 / 250 = 6 becomes 5.
		int factor = funds[activePlayer] / (unitPrices[buyIndex] & 0x00FFFFFF);
	    return (factor > 5)? 5 :factor;
	}

	/** 
     * Picks the skill of each side that is not forced yet, by the skill weights.
     */
	protected final void resolveOptions() 
	{
		// heaviest and lightest start at the forced skill or the first skill, so a forced side
		// compares with its forced pick.
		byte heaviest[] = {0, 0};
		byte lightest[] = {0, 0};
		if (autoPick[0] | autoPick[1]) 
		{
			for (int i = 0; i < 2; ++i) 
			{
				heaviest[i] = (forced[i] != -1) ? forced[i] : options[i].skills[0];
				lightest[i] = heaviest[i];
			}
			for (int i = 0; i < 2; ++i) 
			{
				if (forced[i] != -1) 
					continue;

				for (int j = 1; j < options[i].skills.length; ++j) 
				{
					short score;
					if ((score=weights[options[i].skills[j]]) > weights[heaviest[i]])	// highest weight
						heaviest[i] = options[i].skills[j];

					if (score < weights[lightest[i]]) // lowest weight
						lightest[i] = options[i].skills[j];
				}
			}
		}
		for (int i = 0; i < 2; ++i) 
		{
			if (forced[i] == -1) 
			{
				if (options[i].skills.length == 1)
					forced[i] = options[i].skills[0];
				else if (autoPick[i])
				{
					// i + 1 & 1 is the other side, since + binds before &. If side 0's heaviest
					// weighs 7 and side 1's weighs 9, side 0 takes its lightest skill. A side with
					// several skills and no autoPick stays at -1.
					if (weights[heaviest[i]] >= weights[heaviest[i + 1 & 1]])
						forced[i] = heaviest[i];
					else
						forced[i] = lightest[i];
				}
			}
		}
	}

	/** Builds the description text of a unit kind, or of a site for ids from 100. */
    protected final String describeItem(int itemId) 
	{
		String text;
		// Site ids 100 and up read string itemId - 47 and return only the part after '*', with
		// none of the unit lines.
		if (itemId >= 100) 
		{
			final String entry = getString(itemId + 53 - 100);
			return entry.substring(entry.indexOf('*') + 1);
		} 
		else 
		{
			// The first line depends on screen. Screen 43 shows the price from unitPrices[itemId -
			// 14], so that path needs itemId 14 or more.
			if (screen == 32) 
				text = getString(15) + ": " + getString(15 + descIndex[itemId]);
			
			else if (screen != 43) 
			{
                String labels = getString(22), label;
                int star = labels.indexOf('*'), hash = labels.indexOf('#'), start, end;

				if ( itemId  < 6)  {
					start = 0;
					end = star;
				}
				else if ( itemId < 14){
					start = star+ 1;
					end = hash;
				}
				else {
					start = hash+ 1;
					end = labels.length();
				}
				
				text = getString(21) + ": " + labels.substring(start, end );
				
			} 
			else
				text = getString(74) + ": " + "û " + (unitPrices[itemId - 14] & 0x00FFFFFF);
		}
		// "\\N" is the line break that wrapText acts on.
		text += "\\N";
		if (itemId < 6) 
		{
			text += getString(20) + ": " + getString(24 + ranges[itemId])+ "\\N";
			if (screen == 32 || screen == 44) 
			{
				final String entry = getString(81);
				text += entry.substring(0, entry.indexOf('*')) + ": " + getString(73) + " " + amounts[itemId] + "\\N";
			}
			if (screen == 32) 
				text += "û " + startingFunds[itemId] + "\\N";
		}
		// The characters ÷, ù, ø and ú are at or above 245, so drawText shows them as icons. The
		// first stat byte is shown times 3, as in createStats.
		text += "\\N÷:\t" + ((stats[itemId] & 0xFF) * 3) + "\t";
        text += "ù:\t" + ((stats[itemId] >> 8) & 0xFF) + " ";
        text += "ø:\t" + ((stats[itemId] >> 16) & 0xFF) + "\t";
        text += "ú:\t" + ((power[itemId] >> 16) & 0xFF) + "\\N"; 
		/////////////////////
		text += "\\N" + getString(23) + ":\\N";
		int percent;
		for (int shift = 0; shift < 4; ++shift) 
		{
			// One percent byte per shift, as in modifiers. Only bytes that differ from 100 produce
			// a line.
			percent = (modifiers[itemId] >> (shift << 3)) & 0xFF;
			if (percent == 100) 
				continue; // 100 = no modifier
			final String entry = getString(65 + shift);
			int index = entry.indexOf('*');

            text += "- ";
			if (shift < 2)
			{
				int indexOf = entry.indexOf('#');
				// For the first two bytes, below 100 takes the text before '*' and above 100 the
				// text between '*' and '#', followed by the part after '#'. Both 80 and 120 show
				// 20%.
				text += entry.substring((percent < 100) ? 0 : index + 1,(percent < 100) ? index : indexOf) 
				+ ' ' + entry.substring(indexOf + 1) + ": " + Math.abs(100 - percent) + '%';
			} 
			else 
			{
				// For the last two bytes, 0 shows the text after '*' alone. Any other value shows
				// the signed change, so 150 gives 50% and 70 gives -30%.
				text += (percent == 0) ? (entry.substring(index + 1))
									 : (entry.substring(0, index) + ": " 
                                    		+  (percent - 100) + '%');
			}
			text += "\\N";
		}
		// ////////////////////
		final String entry = getString(itemId + 28);
		return text + (entry.substring(entry.indexOf('*') + 1));
	}

    /** Builds the combat values of a against b. */
	protected final ChoiceResult createStats( int a, int b, boolean reverse, boolean isComputer) 
	{
		// Defaults for the 23 combat values. Indexes 19 to 21 are base stats, 0 to 3 current
		// stats, 4, 5 and 22 come from power, and 6 to 11 from tiersAdvantage.
		int[] values =
		 new int[] { 100, 50, 50, 50, 10, 10, 100, 100, 100, 100, 100, 100, 
				 	 0, 0, 0, 200, 300, 300, 400, 100, 50, 50, 50 };
		int[][] tiersAdvantage = new int[2][3];
		int side = (reverse) ? 0 : 1;

		byte ownerFaction = -1;
		// ownerFaction is looked up only in variant 33 for kinds 6 and up, and only when the
		// side's option has an owner.
		if ((variant == 33) && (a >= 6)) 
		{
			if ((ownerFaction = options[side].owner) != -1)
				ownerFaction = factions[ownerFaction];
		}
		for (byte i = 0; i <= 2; ++i) 
		{
			// The first stats byte is tripled, so a byte of 20 gives values[19] = 60.
			values[i + 19] = ((stats[a] >> (i << 3)) & 0xFF) * ((i == 0) ? 3 : 1);
		}
		// overrides decides whether values 0 to 3 come from the kind's table or from the stored
		// result for that side.
		if (overrides[side] == null) 
		{
			for (byte i = 0; i < 3; ++i)
				values[i + 0] = values[i + 19];
			values[3] = 0;
		} 
		else 
		{
			for (byte i = 0; i <= 3; ++i) 
			{
				values[i] = overrides[side].getStat(i);
			}
		}
		values[5] = power[a] & 0xFF;
		values[4] = (power[a] >> 8) & 0xFF;
		values[22] = (power[a] >> 16) & 0xFF;
		for (int row = 0; row < 2; ++row) 
		{
			for (int col = 0; col < 3; ++col) 
			{
				tiersAdvantage[row][col] = 100;
			}
		}
		int[] sums = new int[2];
		for (byte i = 0; i < 2; ++i)
			sums[i] = 100;
		// Per-kind adjustments against kind b. sums entries other than 100 later replace columns 0
		// and 1 of their row.
		switch (a) 
		{
		case 19:
		{
			if (b == 14)
				tiersAdvantage[0][0] = 160;
			if ((categories[b] == 34 || categories[b] == 18))
				sums[1] = 40;
			break;
		}
		case 3:
		{
			values[12] = 30;
			break;
		}
		case 4:
		{
			values[13] = 12;
			break;
		}
		case 6:
		{
			values[14] = 45;
			break;
		}
		case 7:
		{
			values[14] = 22;
			break;
		}
		case 21:
		{
			values[12] = 25;
			break;
		}
	    case 14:
		{
			if (categories[b] == 18)
				tiersAdvantage[1][0] = 47;
			break;
		}
		case 15:
		{
			values[14] = 38;
			values[13] = 23;
			break;
		}
		case 13:
		{
			values[16] = values[17] = 0;
			break;
		}
		case 18:
		{
			if (b < 6) 
                sums[0] = 125;
			break;
		}
		case 10:
		{
			if (overrides[side] == null) {
				values[2] >>= 1;
				values[1] >>= 1;
			}
			break;
		}
		case 16:
		{
			if (categories[b] == 34) 
				for (byte i = 0; i <= 1; ++i)
					tiersAdvantage[0][i] = 30;
			break;
		}
        case 17:
        {
            if ( categories[ b ] == 33 )
                for (byte i = 0; i <= 1; ++i)
                    tiersAdvantage[0][i] = 30;
            break;
        }
		case 11:
		{
			values[15] *= 2;
			switch (categories[b]) 
			{
			case 17:
			case 33:
				sums[0] = 30;
				break;
			case 34:
				sums[0] = 300;
				break;
			}
			break;
		}
		case 20:
			values[15] *= 2;
			break;
		case 22:
			{
				if (categories[b] == 18 || categories[b] == 17)
				{
					sums[0] = 70;
					sums[1] = 70;
				}
			}
			break;
		}
		// For kind 18 against b below 6, sums[0] = 125 sets both tiersAdvantage[0][0] and [0][1]
		// to 125.
		for (byte i = 0; i < 2; ++i) 
		{
			if (sums[i] != 100) 
			{
				for (byte j = 0; j <= 1; ++j) 
					tiersAdvantage[i][j] = sums[i];
			}
		}
		// The index is one category times 4 plus the other. reverse swaps the two and reads the
		// low byte of typeChart instead of the high one.
		int resistance = (categories[(reverse) ? a : b] << 2) + categories[(reverse) ? b : a];
		// The resulting byte is a percent applied to tiersAdvantage[0][0] only. For kind 19
		// against kind 14 with a byte of 150, 160 becomes 240.
		resistance = (typeChart[resistance] >> ((reverse) ? 0 : 8)) & 0xFF;
		for (int col = 0; col < 1; ++col) 
		{
			tiersAdvantage[0][col] = ((tiersAdvantage[0][col] * resistance) / 100);
		}

		for (int col = 0; col <= 1; ++col) 
		{
			// modifiers bytes 0 and 1 scale row 1 and bytes 2 and 3 scale row 0, each as a percent
			// where 100 changes nothing.
			tiersAdvantage[1][col] = ((tiersAdvantage[1][col] * ((modifiers[a] >> (col * 8)) & 0xFF)) / 100);
			tiersAdvantage[0][col] = ((tiersAdvantage[0][col] * ((modifiers[a] >> (16 + (col * 8))) & 0xFF)) / 100);
		}
		for (int i = 0; i < 6; ++i) 
		{
			// Row 0 fills values 6 to 8 and row 1 values 9 to 11. Column 2 is never changed, so
			// values 8 and 11 stay 100.
			values[i + 6] = tiersAdvantage[i / 3][i % 3];
		}
		return new ChoiceResult(isComputer, a, values, ownerFaction);
	} 

    /**
	 * Writes the player data, unit data and tile owners into slots.
	 */
	protected final void packStats() 
	{
		// Player i's faction and level go into byte i of slots[18] and slots[19].
		int packedFactions = 0;
		int packedLevels = 0;

		for (byte i = 0; i < 4; ++i) 
		{
			packedFactions += ((factions[i] & 0xFF) << (i << 3));
			packedLevels += (levels[i] << (i << 3));
			slots[20+ i] = capitals[i];
			slots[35+ i] = funds[i];		
		}

		// Without owners, only the player tables at 20 to 23 and 35 to 38 are written, and
		// saveProgress is not called.
		if ( owners == null ) 
			return;
		
		// With both offsets 0 this stores 16 + (16 << 16).
		slots[7] = -offsetX + 16 + ((-offsetY + 16) << 16);
		slots[10] = round;
		slots[11] = activePlayer;
		slots[17] = flagBits;
		slots[18] = packedFactions;
		slots[19] = packedLevels;


		int packedOwners = 0;

		for (byte j = 0; j < 42; ++j) 
		{
			if ((j) == 41) 
			{
				// Slot 41 holds movingUnit only in state 2 or 3. Its ints end at 39 + 41 * 3 + 2 = 164,
				// just before toCell at 165.
				packUnit(((state == 2) || (state == 3)) ? movingUnit : null, j);
				slots[165] = toCell;
			} 
			else 
			{
				packUnit(units[j], j);
				int shift = ((j & 3) << 3);
				// Four tile owners go in each int of slots 24 to 34. Tile 9 lands in bits 8 to 15
				// of slots[26], and tile 40 is flushed alone into slots[34].
				packedOwners += ((owners[j] & 0xFF) << shift);

				if ((shift) == 24 || (j) == 40) 
				{
					slots[24 + (j >> 2)] = packedOwners;
					packedOwners = 0;
				}
			}
		}
		// saveProgress runs only after owners and all 42 unit entries are written.
		saveProgress();
	}
	
	protected final void packUnit( GameUnit unit, int index ) 
	{
		// Each unit index owns three ints from 39 + 3 * index. An empty entry writes only
		// 0x40000000 to the first and leaves the other two as they were.
		int unitInfo = 0x40000000;
		int packed = 0;
		int shift = 0;

		int num = 39 + (index * 3);

		if (unit != null) 
		{
			// moveDir in bits 0 to 7, player in 16 to 23, target from bit 24.
			unitInfo = (unit.moveDir & 0xFF) + ((unit.owner & 0xFF) << 16) + (unit.target << 24);
			slots[num] = unitInfo;

			// moveDir sits in bits 0 to 7, owner in bits 16 to 23 and target from bit 24. The next
			// int starts with the skill count in its low byte.
			packed = unit.skills.length;
			shift = 8;
			++num;

			for (int skillIndex = 0; skillIndex < unit.skills.length; ++skillIndex) 
			{
				// Each skill takes one byte: its level in the low 3 bits and the skill id above
				// them. A level of 8 or more runs into the id bits.
				packed += (unit.skillLevels[skillIndex] << shift)
						+ (unit.skills[skillIndex] << (shift + 3));

				// The first skill int holds the count and up to three skills, and the next holds
				// up to four more. So seven skills fill all three ints reserved for the index.
				if ((skillIndex == 2) || (skillIndex == unit.skills.length - 1)) 
				{
					slots[num] = packed;
					packed = 0;
					shift = 0;
					++num;
				} 
				else 
					shift += 8;
			}
		} 
		else 
			slots[num] = unitInfo;
	}
}
