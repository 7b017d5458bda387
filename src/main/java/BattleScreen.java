/*
 * Drives the menu and text screens of a MIDlet on top of BaseScreen, and picks the soft-key labels
 * shown with them. initialize creates two TextPanels and publishes the screen through the static
 * instance before it jumps to screen 1. buildMenu and showPage build list or text content, set the
 * soft keys through setMessage and record the new screenId. getLabelText and hasPurchaseUrl read
 * application properties from the MIDlet given to setMidlet, so setMidlet must run before either
 * of them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BattleScreen extends BaseScreen
{
    private int frameCount;
    private boolean hasTitle;
    private Image buttonImage;
    private int layerCacheX;
    public int headerHeight;
    private String leftText;
    private String rightText;
    private String centerString;
    private boolean animating;
    private TextPanel animator;
    public TextPanel textPanel;
    private int textA;
    private int textB;
    private int textC;
    private boolean showAnimatedText;
    private int leftPressedItem;
    private int rightPressedItem;
    private boolean processToMenuAfterExit;
    private boolean isRunning;
    private boolean commandFlag;
    private boolean isMultiLine;
    private boolean activeDrag;
    private Image cursorImage;
    private int contentTop;
    private boolean canArrowDrag;
    private MIDlet midlet;
    private String displayText;
    private boolean isDragging;
    private Image[] icons;
    public int[] iconIds;
    private int layerCacheY;
    private int layerCacheSize;
    private int playerSpeedLeft;
    private int playerSpeedRight;
    private int playerMaxSpeed;
    private int playerDirection;
    private int iconHeight;
    private int iconWidth;
    private int totalFrames;
    private int frameWidth;
    private int frameHeight;
    private int playerMaxHp;
    private int cursorAnimStart;
    private byte direction;
    private int moveCounter;
    private int itemCount;
    private int mapCount;
    private int packageCount;
    private int lineHeight;
    private int startY;
    private int scrollSpeed;
    private int listWindowHeight;
    private int textWindowHeight;
    private Image backgroundImage;
    private Image arrowImage;
    private AnimatedSprite leftMenu;
    private Image bufferImage;
    private Graphics gfx;
    public AnimatedSprite mapLayer;
    public AnimatedSprite cursorSprite;
    private Image[] frames;
    public int[] regionMaxX;
    public int[] regionMinX;
    public int[] regionMaxY;
    public int[] regionMinY;
    private int updateCounter;
    public boolean campaignMode;
    private byte pendingTarget;
    private byte selectedTarget;
    private int gfxWidth;
    private int gfxHeight;
    private int gfxHalfSize;
    private int updateInterval;
    private int listVisibleLines;
    private int button1Bottom;
    private int button2Top;
    private int prevCursorY;
    /**
     * Assigned in initialize, so it stays null until that method has run.
     */
    public static BattleScreen instance;

    public final void setMidlet(MIDlet midlet)
    {
        this.midlet = midlet;
    }

    /**
     * Both panels and the static instance are set before goTo(1), so the first screen can already
     * use them.
     */
    public final void initialize()
    {
        currentSelectedKey = -1;
        textPanel = new TextPanel(this);
        animator = new TextPanel(this);
        instance = this;
        goTo(1);
    }

    private String getLabelText()
    {
        String label;
        // getAppProperty returns null for an absent property, and an empty value also falls
        // through to the built-in text 186.
        if ((label = midlet.getAppProperty(new StringBuffer().append("HO-Label-").append(propertyKeys[0]).toString()))
                != null && label.length() > 0)
        {
            // The character map is loaded only when the label contains at least one backslash-u
            // escape.
            if (label.indexOf("\\u") != -1)
            {
                // each entry holds the replacement char in the high 16 bits and the char it replaces in the low 16 bits
                DataReader reader;
                int[] charMap = new int[(reader = loadReader("CH")).readCount()];
                for (int i = 0; i < charMap.length; i++)
                {
                    charMap[i] = reader.readInt();
                }
                StringBuffer buffer = new StringBuffer(label);
                int pos = 0;
                char[] hex = new char[4];
                do
                {
                    // pos is incremented here, so on a match buffer[pos - 1] is the backslash,
                    // buffer[pos] is 'u' and the four hex digits sit at pos+1 to pos+4.
                    if (buffer.charAt(pos++) == '\\' && buffer.charAt(pos) == 'u')
                    {
                        buffer.getChars(pos + 1, pos + 5, hex, 0);
                        // The code point is uppercased before lookup, so the map's low halves are
                        // compared against uppercase characters.
                        int ch = Character.toUpperCase((char) Integer.parseInt(new String(hex), 16));
                        for (int j = 0; j < charMap.length; j++)
                        {
                            if (ch == (charMap[j] & 0xffff))
                            {
                                ch = charMap[j] >>> 16;
                                break;
                            }
                        }
                        // The decoded character overwrites the backslash, and the 'u' plus four
                        // digits are deleted, so six characters shrink to one and pos lands on the
                        // character after the escape.
                        buffer.setCharAt(pos - 1, (char) ch);
                        buffer.delete(pos, pos + 5);
                    }
                } while (pos < buffer.length() - 1);
                label = buffer.toString();
            }
            // The label is cut to at most 16 characters before uppercasing, so a 20-character
            // value keeps only its first 16.
            return (label.length() > 16 ? label.substring(0, 16) : label).toUpperCase();
        }
        // the text holds two variants separated by '*'
        String text;
        int separator = (text = getText(186)).indexOf(42);
        // With "AB*CD" the separator is 2, giving "AB" normally and "CD" when useSecondText is
        // set.
        return text.substring(useSecondText ? separator + 1 : 0, useSecondText ? text.length() : separator);
    }

    private boolean hasPurchaseUrl()
    {
        String purchaseSetup;
        if ((purchaseSetup = midlet.getAppProperty("HO-BuySetup")) != null
                && purchaseSetup.indexOf(screenId == 67 && subState != 8 || screenId == 66 ? "exit" : "menu") != -1)
        {
            String purchaseUrl;
            if ((purchaseUrl = midlet.getAppProperty(new StringBuffer().append("HO-URL-").append(propertyKeys[0]).toString()))
                    != null && purchaseUrl.length() > 0)
            {
                // True only when the setup property names that keyword and the URL property for
                // propertyKeys[0] is non-empty.
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Each argument is a text id, or -1 for none; a center text takes priority and clears the left
     * and right labels.
     */
    public final void setMessage(int leftTextId, int rightTextId, int centerTextId, boolean commandFlag)
    {
        this.commandFlag = commandFlag;
        animating = false;
        textA = leftTextId;
        textB = rightTextId;
        textC = centerTextId;
        showAnimatedText = this.commandFlag;
        // When all three ids are -1, animating stays false and the previous label strings are left
        // as they were.
        if (centerTextId == -1)
        {
            if (leftTextId != -1 || rightTextId != -1)
            {
                centerString = "";
                animating = true;
                leftText = leftTextId == -1 ? "" : getText(leftTextId);
                rightText = rightTextId == -1 ? "" : getText(rightTextId);
                return;
            }
        }
        else
        {
            centerString = getText(centerTextId);
            leftText = "";
            rightText = "";
            animating = true;
        }
    }

    protected final void buildMenu()
    {
        // Screen 14 is the options list, so opening the menu from it keeps the earlier return
        // target.
        if (screenId != 14)
        {
            returnScreen = screenId;
        }
        // Four entries, or five when returning to screen 11 in subState 33; the same condition
        // below inserts the extra entry second.
        int count = 4;
        if (returnScreen == 11 && subState == 33)
        {
            count++;
        }
        String[] labels = new String[count];
        int index = 0;
        // menuActions[i] holds the screen that entry i leads to, and the first entry returns to
        // where the menu was opened.
        labels[index] = getText(79);
        menuActions[index++] = returnScreen;
        if (returnScreen == 11 && subState == 33)
        {
            labels[index] = getText(86);
            menuActions[index++] = 51;
        }
        // Shows the setting name followed by text 10 or 11 depending on settingEnabled.
        labels[index] = new StringBuffer().append(getText(9)).append(": ").append(getText(settingEnabled ? 10 : 11)).toString();
        menuActions[index++] = 6;
        labels[index] = getText(12);
        menuActions[index++] = 14;
        labels[index] = getText(87);
        menuActions[index] = 8;
        // Centers the list vertically between contentTop and the bottom header: with screenHeight
        // 320, headerHeight 30, menuHeight 100 and contentTop 40, y = 40 + (150 >> 1) = 115.
        showList(margin, contentTop + (screenHeight - headerHeight - menuHeight - contentTop >> 1), screenWidth - (margin << 1), menuHeight, labels, 2, 0, 0, 0, 1, 0, 1);
        animating = true;
        setMessage(3, 5, -1, false);
        screenId = 19;
    }

    private void showPage(int pageId)
    {
        if (pageId == 14)
        {
            String[] items = new String[7];
            for (int i = 0; i < 7; i++)
            {
                // Items 0 to 4 use texts 175 to 179, while items 5 and 6 use texts 20 and 21.
                items[i] = getText((i >= 5 ? 15 : 175) + i);
            }
            int width;
            // Adds room for "<  " on both sides of the widest item, capped at screenWidth - margin
            // - 2.
            if ((width = maxTextWidth(items, 0, false) + (textWidth("<  ", 0) << 1)) > screenWidth - margin - 2)
            {
                width = screenWidth - margin - 2;
            }
            showList(screenWidth - width >> 1, optionsY, width, optionsHeight, items, 2, 0, 0, 0, 1, lastOptionIndex, 1);
        }
        else
        {
            String content = "";
            if (pageId == 76)
            {
                // Only i = 1, 3, 4, 6 and 7 are used, each adding heading text i+144 and body text
                // i+167 joined by the "\N" line marker.
                for (int i = 1; i < 8; i++)
                {
                    if (i != 5 && i != 2)
                    {
                        content = new StringBuffer().append(content).append(getText(i + 144)).append("\\N").append(getText(i + 167))
                                .toString();
                        if (i == 3)
                        {
                            // Cuts the accumulated content at its last ':' (char 58), dropping
                            // that character and everything after it.
                            content = content.substring(0, content.lastIndexOf(58));
                        }
                        // Sections are separated by a blank line, with none after the last one (i
                        // == 7).
                        if (i != 7)
                        {
                            content = new StringBuffer().append(content).append("\\N\\N").toString();
                        }
                    }
                }
            }
            else
            {
                // Other pages map page 70 onward to text 180 onward, so page 74 shows text 184.
                content = getText(180 + (pageId - 70));
            }
            if (pageId == 74)
            {
                if (hasPurchaseUrl())
                {
                    String text;
                    int separator = (text = getText(187)).indexOf(42);
                    String variant = text.substring(useSecondText ? separator + 1 : 0, useSecondText ? text.length() : separator);
                    content = replace(replace(content, "<B>", getLabelText()), "<V>", variant);
                }
                else
                {
                    // Without a purchase URL, the whole "<B>"/"<V>" block and its leading blank
                    // line are removed from the text.
                    content = replace(content, "\\N\\N<B>\\N<V>.", "");
                }
            }
            if (pageId == 71 || pageId == 76)
            {
                extraTexts = loadTexts("BSSM");
            }
            // The text area runs from contentTop down to headerHeight above the bottom edge.
            animator.setText(content, margin, contentTop, screenWidth - (margin << 1), screenHeight - contentTop - headerHeight, 16, 0, 1, 0);
        }
        // The left soft key gets text 3 only on the options list, and every page gets text 5 on
        // the right.
        setMessage(pageId == 14 ? 3 : -1, 5, -1, false);
        screenId = pageId;
    }

    private void showText(String text, String leftText, String rightText, int leftItem, int rightItem, boolean processToMenuAfterExit)
    {
        // Passing the literal "" for both labels keeps the current soft-key labels.
        if (leftText != "" || rightText != "")
        {
            this.leftText = leftText;
            this.rightText = rightText;
            centerString = "";
            animating = true;
            commandFlag = false;
        }
        // Leaves a band of headerHeight at both the top and the bottom of the screen.
        animator.setText(text, margin, headerHeight, screenWidth - (margin << 1), screenHeight - (headerHeight << 1), 16, 0, 1, 0);
        pressedKeyCount = 0;
        this.processToMenuAfterExit = processToMenuAfterExit;
        // The item ids and the processToMenuAfterExit flag are stored for screen 30, which this
        // method switches to.
        leftPressedItem = leftItem;
        rightPressedItem = rightItem;
        screenId = 30;
    }
}
