import javax.microedition.lcdui.Graphics;

public class TextPager {
    public Main main;
    public int cellHeight;
    public int cellWidth;
    public long token;
    public int textWidth;
    public int limit;
    public boolean wrapping = true;
    public boolean rightToLeft = false;
    public boolean highlighted = false;
    public boolean scrolling = false;
    public boolean centered = false;
    public static String text;
    public static int startIndex;
    public static int textOffset;
    public static boolean finished;
    public static short[] glyphWidths = new short[100];
    public static int itemCount;
    public static long lastTick;
    public static int lineStart;
    public static int scrollOffset;
    public static int cursorWidth;
    public static int markIndex;
    public static int markX;
    public static int markY;
    public static int markState;

    public TextPager(Main main) {
        this.main = main;
    }

    public final void setScrolling(boolean value) {
        this.scrolling = value;
        if (value) {
            this.scrollOffset = this.limit;
            this.wrapping = false;
        }

    }

    public final void init(long token, int cellHeight, int cellWidth) {
        this.token = token;
        this.textWidth = Main.unpackHeight(token);
        this.limit = Main.toScore(token);
        this.cellHeight = cellHeight;
        this.cellWidth = cellWidth;
        startIndex = 0;
        textOffset = 0;
        finished = true;
        this.clearWidths();
    }

    public final void setText(String value) {
        text = value;
        this.clearWidths();
        this.reset();
        this.layoutLines();
    }

    public void update() {
        long now;
        if ((now = this.main.getHoldTime(lastTick, 500)) >= 0L) {
            int key = this.main.getDirectionKey();
            int previousStart = startIndex;
            if (key == 1) {
                this.pickPrevious();
            } else if (key == 4) {
                startIndex += itemCount;
            }

            if (startIndex < 0) {
                startIndex = 0;
            } else if (startIndex > previousStart && !this.isFinished()) {
                startIndex = previousStart;
            }

            if (startIndex != previousStart) {
                this.layoutLines();
                GameState.requestRedraw(true);
                lastTick = now;
            }
        }

    }

    public final void layoutLines() {
        int y = lineStart + 1;
        itemCount = 0;
        this.sumWidths();
        int offset = textOffset;
        int style = -1;

        // Measure lines until the text, the visible height or the 100-entry width cache runs out
        while (offset < text.length() && y < this.limit && startIndex + itemCount < 100) {
            style = this.main.selectGlyphStyle(style, text, offset, this.cellWidth, this.cellHeight);
            if (glyphWidths[startIndex + itemCount] < 0) {
                glyphWidths[startIndex + itemCount] = (short)this.main.measureLine(style, this.textWidth, text, offset);
            }

            y = y + this.main.getFontHeight(style) + 0;
            if (this.rightToLeft ? y < this.limit : y <= this.limit) {
                offset += glyphWidths[startIndex + itemCount];
                if (!this.rightToLeft) {
                    ++itemCount;
                }
            }

            if (this.rightToLeft) {
                ++itemCount;
            }
        }

        if (this.wrapping) {
            boolean hasMore;
            boolean overflowed;
            if (this.rightToLeft) {
                hasMore = offset < text.length() && startIndex + itemCount < 100;
                overflowed = startIndex + itemCount == 100 && y > this.limit;
                if (hasMore || overflowed) {
                    this.setFinished(true);
                    return;
                }

                this.setFinished(false);
                boolean movedBack = false;

                // Last page: pull earlier lines in to fill the remaining space
                while (startIndex > 0 && y <= this.limit) {
                    movedBack = true;
                    --startIndex;
                    textOffset -= glyphWidths[startIndex];
                    ++itemCount;
                    style = this.main.selectGlyphStyle(style, text, textOffset, this.cellWidth, this.cellHeight);
                    y = y + this.main.getFontHeight(style) + 0;
                }

                if (movedBack) {
                    lineStart = this.limit - y - 1;
                }
            } else {
                if (offset < text.length() && startIndex + itemCount < 100) {
                    this.setFinished(true);
                    return;
                }

                this.setFinished(false);

                // Last page: pull earlier lines in while they still fit
                while (startIndex > 0 && y <= this.limit) {
                    style = this.main.selectGlyphStyle(style, text, textOffset - glyphWidths[startIndex - 1], this.cellWidth, this.cellHeight);
                    if ((y = y + this.main.getFontHeight(style) + 0) <= this.limit) {
                        --startIndex;
                        textOffset -= glyphWidths[startIndex];
                        ++itemCount;
                    }
                }
            }
        } else {
            if (this.highlighted) {
                if (offset < text.length() && startIndex + itemCount < 100) {
                    this.setFinished(true);
                    return;
                }

                this.setFinished(false);
            } else {
                if (textOffset < text.length()) {
                    this.setFinished(true);
                    return;
                }

                this.setFinished(false);
            }
        }

    }

    public final void paint(Graphics g) {
        this.main.drawPacked(this.token);
        int anchor = this.centered ? 17 : 20;
        int y;
        if (this.highlighted) {
            if (GameState.isRefreshable()) {
                this.main.drawGlyphs(g, text, textOffset, 0, glyphWidths, startIndex, markIndex - startIndex, this.cellWidth, this.cellHeight, anchor);
            }

            // Draw the line being revealed with the cursor width, then restore its cached width
            short savedWidth = glyphWidths[markIndex];
            glyphWidths[markIndex] = (short)cursorWidth;
            this.main.drawGlyphs(g, text, markX, markY, glyphWidths, markIndex, 1, this.cellWidth, this.cellHeight, anchor);
            glyphWidths[markIndex] = savedWidth;
        } else {
            y = lineStart + scrollOffset + 1;
            this.main.drawGlyphs(g, text, textOffset, y, glyphWidths, startIndex, itemCount, this.cellWidth, this.cellHeight, anchor);
        }

        this.main.flush();
    }

    public final void step() {
        int index;
        if (this.scrolling && scrollOffset > 0) {
            scrollOffset = 0;
        } else {
            startIndex += itemCount;
            if (this.highlighted) {
                markState = 1;
                cursorWidth = 0;

                for (index = markIndex; index < startIndex; ++index) {
                    markX += glyphWidths[index];
                }

                markIndex = startIndex;
                markY = 0;
            }

            if (this.rightToLeft) {
                lineStart = -1;
                startIndex--;
            }
        }

        this.layoutLines();
        if (this.highlighted) {
            GameState.resetState();
        }

        GameState.requestRedraw(true);
    }

    public boolean isActive() {
        return true;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setFinished(boolean value) {
        if (value != finished) {
            finished = value;
            GameState.resetState();
        }
    }

    public final void clearWidths() {
        for(int i = 0; i < 100; ++i) {
            glyphWidths[i] = -1;
        }
    }

    public final void reset() {
        startIndex = 0;
        textOffset = 0;
        finished = true;
        lineStart = -1;
        if (this.scrolling) {
            scrollOffset = this.limit;
        } else {
            scrollOffset = 0;
        }

        cursorWidth = 0;
        markIndex = 0;
        markX = 0;
        markY = 0;
        markState = 1;
    }

    public final void sumWidths() {
        textOffset = 0;

        for(int i = 0; i < startIndex; ++i) {
            textOffset += glyphWidths[i];
        }

    }

    public final void pickPrevious() {
        int offset = textOffset;
        int style = this.main.selectGlyphStyle(-1, text, offset, this.cellWidth, this.cellHeight);
        int nextStyle;
        for(int y = 0 + this.main.getFontHeight(style) + 0; y <= this.limit && startIndex > 0; y = y + this.main.getFontHeight(nextStyle) + 0) {
            --startIndex;
            offset -= glyphWidths[startIndex];
            nextStyle = this.main.selectGlyphStyle(-1, text, offset, this.cellWidth, this.cellHeight);
        }

    }
}
