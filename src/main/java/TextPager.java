/*
 * Lays out and pages a text string inside a packed box, measuring line lengths through Main and
 * caching them in a 100-entry static array indexed by line number. Callers set it up with init,
 * then setText, which clears the cache, resets paging and runs layoutLines. After that, update
 * (direction keys) or step (advance) move firstLine and call layoutLines again, and paint draws
 * the visible lines. All paging state is static, so every instance shares one text, cache and
 * position.
 */
import javax.microedition.lcdui.Graphics;

public class TextPager {
    public Main main;
    public int cellHeight;
    public int cellWidth;
    public long box;
    public int textWidth;
    public int textHeight;
    public boolean wrapping = true;
    public boolean bottomAligned = false;
    public boolean highlighted = false;
    public boolean scrolling = false;
    public boolean centered = false;
    public static String text;
    public static int firstLine;
    public static int textOffset;
    public static boolean moreText;
    /**
     * Character count of each line by line number, where -1 means not yet measured. It caps a text
     * at 100 lines.
     */
    public static short[] lineLengths = new short[100];
    public static int lineCount;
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
            // Starts the text one full box height below its resting place, and step snaps it to 0.
            scrollOffset = this.textHeight;
            this.wrapping = false;
        }

    }

    /**
     * Does not reset lineStart, scrollOffset or the mark fields, so callers must follow it with
     * setText.
     */
    public final void init(long box, int cellHeight, int cellWidth) {
        this.box = box;
        this.textWidth = Main.boxWidth(box);
        this.textHeight = Main.boxHeight(box);
        this.cellHeight = cellHeight;
        this.cellWidth = cellWidth;
        firstLine = 0;
        textOffset = 0;
        moreText = true;
        this.clearLengths();
    }

    public final void setText(String value) {
        text = value;
        this.clearLengths();
        this.reset();
        this.layoutLines();
    }

    public void update() {
        long now;
        // Acts only when getHoldTime gives a non-negative result, and lastTick moves only when the
        // page changes, so a held key repeats through the same check.
        if ((now = this.main.getHoldTime(lastTick, 500)) >= 0L) {
            int key = this.main.getDirectionKey();
            int previousStart = firstLine;
            if (key == 1) {
                this.pickPrevious();
            } else if (key == 4) {
                firstLine += lineCount;
            }

            if (firstLine < 0) {
                firstLine = 0;
            } else if (firstLine > previousStart && !this.hasMoreText()) {
                // Paging forward past the last page is undone, so key 4 on the final page changes
                // nothing.
                firstLine = previousStart;
            }

            if (firstLine != previousStart) {
                this.layoutLines();
                GameState.requestRedraw(true);
                lastTick = now;
            }
        }

    }

    /**
     * Rebuilds textOffset from cached lengths, then measures uncached lines forward from firstLine
     * until the box height is filled. It also sets lineCount and moreText, and on the last page
     * may pull firstLine back.
     */
    public final void layoutLines() {
        // lineStart is -1 by default, so y starts at 0; a negative lineStart shifts the page up.
        int y = lineStart + 1;
        lineCount = 0;
        this.sumLengths();
        int offset = textOffset;
        int style = -1;

        // Measure lines until the text, the visible height or the 100-entry length cache runs out
        while (offset < text.length() && y < this.textHeight && firstLine + lineCount < 100) {
            style = this.main.selectGlyphStyle(style, text, offset, this.cellWidth, this.cellHeight);
            if (lineLengths[firstLine + lineCount] < 0) {
                lineLengths[firstLine + lineCount] = (short)this.main.measureLine(style, this.textWidth, text, offset);
            }

            y = y + this.main.getFontHeight(style);
            // When bottom-aligned, a line that overruns the bottom edge is still counted, so a
            // partly cut line is shown. When top-aligned, only lines that fit completely are
            // counted.
            if (this.bottomAligned ? y < this.textHeight : y <= this.textHeight) {
                offset += lineLengths[firstLine + lineCount];
                if (!this.bottomAligned) {
                    ++lineCount;
                }
            }

            if (this.bottomAligned) {
                ++lineCount;
            }
        }

        if (this.wrapping) {
            boolean hasMore;
            boolean overflowed;
            if (this.bottomAligned) {
                hasMore = offset < text.length() && firstLine + lineCount < 100;
                overflowed = firstLine + lineCount == 100 && y > this.textHeight;
                if (hasMore || overflowed) {
                    this.setMoreText(true);
                    return;
                }

                this.setMoreText(false);
                boolean movedBack = false;

                // Last page: pull earlier lines in to fill the remaining space
                while (firstLine > 0 && y <= this.textHeight) {
                    movedBack = true;
                    --firstLine;
                    textOffset -= lineLengths[firstLine];
                    ++lineCount;
                    style = this.main.selectGlyphStyle(style, text, textOffset, this.cellWidth, this.cellHeight);
                    y = y + this.main.getFontHeight(style);
                }

                if (movedBack) {
                    // Leaves the bottom of the last line on the box edge: with textHeight 100 and
                    // y ending at 104, lineStart is -5 and the next layout starts at y = -4.
                    lineStart = this.textHeight - y - 1;
                }
            } else {
                if (offset < text.length() && firstLine + lineCount < 100) {
                    this.setMoreText(true);
                    return;
                }

                this.setMoreText(false);

                // Last page: pull earlier lines in while they still fit
                while (firstLine > 0 && y <= this.textHeight) {
                    // Uses the style at the start of the preceding line, because its height
                    // decides whether that line fits above.
                    style = this.main.selectGlyphStyle(style, text, textOffset - lineLengths[firstLine - 1], this.cellWidth, this.cellHeight);
                    if ((y = y + this.main.getFontHeight(style)) <= this.textHeight) {
                        --firstLine;
                        textOffset -= lineLengths[firstLine];
                        ++lineCount;
                    }
                }
            }
        } else {
            if (this.highlighted) {
                if (offset < text.length() && firstLine + lineCount < 100) {
                    this.setMoreText(true);
                    return;
                }

                this.setMoreText(false);
            } else {
                // Without wrapping, more text remains until textOffset has been paged past the end
                // of the string.
                if (textOffset < text.length()) {
                    this.setMoreText(true);
                    return;
                }

                this.setMoreText(false);
            }
        }

    }

    public final void paint(Graphics g) {
        this.main.drawPacked(this.box);
        int anchor = this.centered ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
        int y;
        if (this.highlighted) {
            if (GameState.isRefreshable()) {
                // Completed lines from firstLine up to the line being revealed are drawn at y 0
                // only when GameState allows a refresh.
                this.main.drawGlyphs(g, text, textOffset, 0, lineLengths, firstLine, markIndex - firstLine, this.cellWidth, this.cellHeight, anchor);
            }

            // Draw the line being revealed with the cursor width, then restore its cached length
            short savedLength = lineLengths[markIndex];
            // The shared cache is patched so that only cursorWidth characters of the revealing
            // line are drawn, then restored so layout still sees the real length.
            lineLengths[markIndex] = (short)cursorWidth;
            this.main.drawGlyphs(g, text, markX, markY, lineLengths, markIndex, 1, this.cellWidth, this.cellHeight, anchor);
            lineLengths[markIndex] = savedLength;
        } else {
            y = lineStart + scrollOffset + 1;
            this.main.drawGlyphs(g, text, textOffset, y, lineLengths, firstLine, lineCount, this.cellWidth, this.cellHeight, anchor);
        }

        this.main.flush();
    }

    /**
     * Advances one step: it first finishes a scroll-in if one is pending, and otherwise moves to
     * the next page.
     */
    public final void step() {
        int index;
        if (this.scrolling && scrollOffset > 0) {
            scrollOffset = 0;
        } else {
            firstLine += lineCount;
            if (this.highlighted) {
                markState = 1;
                cursorWidth = 0;

                for (index = markIndex; index < firstLine; ++index) {
                    // Keeps markX as the character offset of markIndex by adding the lengths of
                    // every line skipped over.
                    markX += lineLengths[index];
                }

                markIndex = firstLine;
                markY = 0;
            }

            if (this.bottomAligned) {
                lineStart = -1;
                // Backs up one line so the partly cut last line of the previous page appears again
                // at the top.
                firstLine--;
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

    public final boolean hasMoreText() {
        return moreText;
    }

    public final void setMoreText(boolean value) {
        if (value != moreText) {
            moreText = value;
            // Resets GameState only when the flag actually changes, so repeated layouts do not
            // reset it.
            GameState.resetState();
        }
    }

    public final void clearLengths() {
        for(int i = 0; i < 100; ++i) {
            lineLengths[i] = -1;
        }
    }

    public final void reset() {
        firstLine = 0;
        textOffset = 0;
        moreText = true;
        lineStart = -1;
        if (this.scrolling) {
            scrollOffset = this.textHeight;
        } else {
            scrollOffset = 0;
        }

        cursorWidth = 0;
        markIndex = 0;
        markX = 0;
        markY = 0;
        markState = 1;
    }

    public final void sumLengths() {
        // Relies on lengths before firstLine already being cached, which holds because lines are
        // measured when paged over going forward.
        textOffset = 0;

        for(int i = 0; i < firstLine; ++i) {
            textOffset += lineLengths[i];
        }

    }

    /**
     * Moves firstLine back while the added heights of earlier lines, plus the current first line,
     * still fit in the box. It does not change textOffset, so layoutLines must run afterwards.
     */
    public final void pickPrevious() {
        int offset = textOffset;
        int style = this.main.selectGlyphStyle(-1, text, offset, this.cellWidth, this.cellHeight);
        int nextStyle;
        for(int y = this.main.getFontHeight(style); y <= this.textHeight && firstLine > 0; y = y + this.main.getFontHeight(nextStyle)) {
            --firstLine;
            offset -= lineLengths[firstLine];
            nextStyle = this.main.selectGlyphStyle(-1, text, offset, this.cellWidth, this.cellHeight);
        }

    }
}
