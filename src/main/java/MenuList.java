/*
 * Draws and drives menus. A text menu has its wrapped text on top and a scrolled window of items
 * below. An icon menu is a grid of image cells with quality-coloured borders and a label under the
 * selected cell. handleKey moves the selection and keeps it scrolled into view, tick runs
 * auto-scrolling each frame, and paint draws the menu. Only one menu at a time holds the focus,
 * kept in a static field.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Every menu, list, icon grid and dialog GameCanvas shows. A text menu is wrapped text
// over a list of items; an icon menu is a grid of cells, either rows x cols or placed
// one by one by setLayout. Choices go to MidletHost.mainCanvas.menuSelected.
public final class MenuList
{
    static final int PAD=7;
    static final int PAD_Y=4;
    static final int BACK_COLOR=0x101838;
    static final int EDGE_COLOR=0xB09050;
    static final int BAR_COLOR=0xE0A000;
    static final int BAR_TEXT_COLOR=0x000000;
    static final int CURSOR_COLOR=0xFFFF00;
    static final int CELL_COLOR=0x808080;
    /**
     * Ticks to pause before auto-scrolling starts over; the end of the text waits twice as long.
     */
    static final int SCROLL_WAIT=12;
    /**
     * Border colours by item quality; qualityColor clamps out-of-range qualities to the first or
     * last entry.
     */
    static final int[] QUALITY_COLORS={
            0x9D9D9D,0xFFFFFF,0x1EFF00,0x3C8CFF,0xB040F0
    };
    /**
     * The one menu that has the focus; focusing another menu takes it from this one.
     */
    private static MenuList focused;
    Image[] icons;
    String[] items;
    String[] labels;
    byte[] qualities;
    /**
     * Index of the chosen item. A negative value means no cursor, and a text menu then scrolls
     * instead of selecting.
     */
    int selected;
    int visibleRows;
    int scrollOffset;
    int cellWidth;
    int cellHeight;
    int spacing;
    int textColor=0xFFFF00;
    int alignment;
    boolean highlight=true;
    boolean drawBackground=true;
    boolean wrapAround=true;
    boolean gridMode;
    boolean customLayout;
    boolean autoScroll;
    private int x;
    private int y;
    private int width;
    private int cols;
    private String text;
    private String[] lines;
    private boolean framed;
    private boolean centred;
    /**
     * Set by focus and never cleared, which changes how showsCursor treats the menu.
     */
    private boolean wasFocused;
    private int[] cellX;
    private int[] cellY;
    private int[] cellW;
    private int[] cellH;
    private int scrollPixel;
    private int scrollWait=SCROLL_WAIT;
    public MenuList(Image[] icons,int x,int y,int rows,int cols)
    {
        this.icons=icons;
        this.x=x;
        this.y=y;
        visibleRows=rows;
        this.cols=cols;
        lines=new String[0];
        layoutGrid();
    }
    public MenuList(String text,String[] items,int x,int y,int visibleRows,int cols,int width)
    {
        this.text=text;
        this.items=items;
        this.x=x;
        this.y=y;
        this.visibleRows=visibleRows;
        this.cols=cols;
        this.width=width;
        wrap();
    }
    public final void focus()
    {
        focused=this;
        wasFocused=true;
    }
    public final boolean hasFocus()
    {
        return focused==this;
    }
    public final int getSelected()
    {
        return selected;
    }
    public final int qualityColor(int quality)
    {
        if(quality<=0)
        {
            return QUALITY_COLORS[0];
        }
        if(quality>=QUALITY_COLORS.length)
        {
            return QUALITY_COLORS[QUALITY_COLORS.length-1];
        }
        return QUALITY_COLORS[quality];
    }
    public final void setFramed(boolean framed)
    {
        this.framed=framed;
    }
    public final void setLayout(int[] x,int[] y,int[] w,int[] h)
    {
        cellX=x;
        cellY=y;
        cellW=w;
        cellH=h;
        customLayout=true;
    }
    // Gives the cells a size from the icons when none is set and keeps the selection in view.
    public final void layoutGrid()
    {
        // Fills in a size only when none is set: the first non-null icon's width plus 2, or 18
        // when there is no icon.
        if(cellWidth<=0||cellHeight<=0)
        {
            int size=16;
            for(int i=0;icons!=null&&i<icons.length;i++)
            {
                if(icons[i]!=null)
                {
                    size=icons[i].getWidth();
                    break;
                }
            }
            cellWidth=cellHeight=size+2;
        }
        showSelected();
    }
    public final void center()
    {
        // Centres the menu and clamps it to 0 when it is larger than the screen. centred is
        // remembered so fitToItems can centre again after resizing.
        x=(GameCanvas.screenWidth-menuWidth())/2;
        y=(GameCanvas.screenHeight-menuHeight())/2;
        if(x<0)
        {
            x=0;
        }
        if(y<0)
        {
            y=0;
        }
        centred=true;
    }
    // Narrows the menu to its widest line and shows no more rows than it has items.
    public final void fitToItems()
    {
        Font font=GameCanvas.smallFont;
        int widest=0;
        if(text!=null)
        {
            // Measured at the widest wrap the screen allows, so the text can set the width before
            // the final wrap below.
            String[] wrapped=GameCanvas.wrapText(text,GameCanvas.screenWidth-2*PAD);
            for(int i=0;i<wrapped.length;i++)
            {
                widest=Math.max(widest,font.stringWidth(wrapped[i]));
            }
        }
        for(int i=0;items!=null&&i<items.length;i++)
        {
            if(items[i]!=null)
            {
                // Each column is assumed to be as wide as this item. A 40-pixel item in 2 columns
                // needs 80 pixels, making the menu 94 wide with padding, but never wider than the
                // screen.
                widest=Math.max(widest,font.stringWidth(items[i])*Math.max(cols,1));
            }
        }
        width=Math.min(widest+2*PAD,GameCanvas.screenWidth);
        int rows=rowCount();
        if(rows>0&&visibleRows>rows)
        {
            visibleRows=rows;
        }
        wrap();
        if(centred)
        {
            center();
        }
    }
    public final void handleKey(int key)
    {
        int count=itemCount();
        // Fire reports code 0 for a valid selection and otherwise does nothing. Other keys outside
        // -1 to -4 are ignored.
        if(GameCanvas.isFireKey(key))
        {
            if(selected>=0&&selected<count)
            {
                MidletHost.mainCanvas.menuSelected(this,0,selected);
            }
            return;
        }
        if(count==0||key<-4||key>-1)
        {
            return;
        }
        if(icons==null&&(!highlight||selected<0))
        {
            // Nothing to choose: up and down scroll the text.
            int top=Math.max(rowCount()-visibleRows,0);
            if(key==-1&&scrollOffset>0)
            {
                scrollOffset--;
            }
            if(key==-2&&scrollOffset<top)
            {
                scrollOffset++;
            }
            // A manual scroll resets the pixel offset and delays auto-scroll for a double wait.
            scrollPixel=0;
            scrollWait=SCROLL_WAIT*2;
            return;
        }
        // Cell index s lies in rows of c: up and down move by c, left and right by 1 within a row.
        int c=Math.max(cols,1);
        int last=count-1;
        int s=Math.min(Math.max(selected,0),last);
        boolean plainGrid=gridMode&&!customLayout&&!wrapAround;
        switch(key)
        {
            case -1:
                if(s-c>=0)
                {
                    s-=c;
                }
                else if(wrapAround)
                {
                    // Wrapping up lands in the same column of the last row, or of the row above if
                    // the last row is short. With 7 items, 3 columns and s 1, 6-0+1 = 7 exceeds 6,
                    // so s becomes 4.
                    s=last-last%c+s%c;
                    if(s>last)
                    {
                        s-=c;
                    }
                }
                break;
            case -2:
                if(s+c<=last)
                {
                    s+=c;
                }
                else if(wrapAround)
                {
                    // Wrapping down returns to the same column of the first row.
                    s%=c;
                }
                break;
            case -3:
                if(c==1)
                {
                    break;
                }
                if(s%c>0)
                {
                    s--;
                }
                else if(plainGrid)
                {
                    // At the left edge of a grid without custom layout or wrap, the key is
                    // reported as code -1 and the selection is kept.
                    MidletHost.mainCanvas.menuSelected(this,-1,selected);
                    return;
                }
                else if(wrapAround)
                {
                    // Left from column 0 wraps to the previous cell, and from the first cell to
                    // the last.
                    s=s>0?s-1:last;
                }
                break;
            default:
                if(c==1)
                {
                    break;
                }
                // Right stops at the row end or at the last item, which may be mid-row.
                if(s%c<c-1&&s<last)
                {
                    s++;
                }
                else if(plainGrid)
                {
                    MidletHost.mainCanvas.menuSelected(this,-2,selected);
                    return;
                }
                else if(wrapAround)
                {
                    s=s<last?s+1:0;
                }
                break;
        }
        selected=s;
        showSelected();
    }
    // With autoScroll, moves the lines up a pixel a frame, waits at the end, starts again.
    public final void tick()
    {
        int top=rowCount()-visibleRows;
        if(!autoScroll||top<=0)
        {
            return;
        }
        if(scrollWait>0)
        {
            scrollWait--;
            return;
        }
        // After the end wait, the text jumps back to the top and waits again.
        if(scrollOffset>=top)
        {
            scrollOffset=0;
            scrollPixel=0;
            scrollWait=SCROLL_WAIT;
            return;
        }
        // Moves one pixel per tick. After a full row the offset advances, and reaching the end
        // starts the double wait.
        if(++scrollPixel>=rowHeight())
        {
            scrollPixel=0;
            if(++scrollOffset>=top)
            {
                scrollWait=SCROLL_WAIT*2;
            }
        }
    }
    public final void paint(Graphics g)
    {
        // The clip is saved and restored because paintText narrows it to the item area.
        int clipX=g.getClipX();
        int clipY=g.getClipY();
        int clipW=g.getClipWidth();
        int clipH=g.getClipHeight();
        g.setFont(GameCanvas.smallFont);
        // Keys arrive on another thread and may replace or drop the arrays meanwhile.
        Image[] cells=icons;
        if(cells!=null)
        {
            paintGrid(g,cells);
        }
        else
        {
            paintText(g,items);
        }
        g.setClip(clipX,clipY,clipW,clipH);
    }
    private void paintText(Graphics g,String[] items)
    {
        Font font=GameCanvas.smallFont;
        int w=width;
        int h=menuHeight();
        if(framed)
        {
            // Framed menus use the tiled frame when the border tiles are loaded, otherwise a solid
            // fill.
            if(GameCanvas.borderTiles!=null)
            {
                GameCanvas.drawFrame(g,x,y,w,h);
            }
            else
            {
                g.setColor(0x790000);
                g.fillRect(x,y,w,h);
            }
        }
        else if(drawBackground)
        {
            g.setColor(BACK_COLOR);
            g.fillRect(x,y,w,h);
            g.setColor(EDGE_COLOR);
            g.drawRect(x,y,w-1,h-1);
        }
        int rowH=rowHeight();
        int top=y+PAD_Y;
        g.setColor(textColor);
        for(int i=0;i<lines.length;i++)
        {
            drawLine(g,font,lines[i],x+PAD,w-2*PAD,top);
            top+=rowH;
        }
        int count=items==null?0:items.length;
        if(count==0)
        {
            return;
        }
        int c=Math.max(cols,1);
        int colW=(w-2*PAD)/c;
        // The item area is clipped to the visible rows. The loop draws one row more than
        // visibleRows to fill the gap left when scrollPixel shifts the rows up.
        int areaH=visibleRows*rowH;
        g.clipRect(x,top,w,areaH);
        boolean cursor=showsCursor();
        for(int r=0;r<=visibleRows;r++)
        {
            int rowY=top+r*rowH-scrollPixel;
            for(int k=0;k<c;k++)
            {
                int i=(scrollOffset+r)*c+k;
                if(i<0||i>=count||items[i]==null)
                {
                    continue;
                }
                int cellLeft=x+PAD+k*colW;
                // The selected cell gets a bar 3 pixels wider on each side, with dark text on it.
                if(cursor&&i==selected)
                {
                    g.setColor(BAR_COLOR);
                    g.fillRect(cellLeft-3,rowY,colW+6,rowH);
                    g.setColor(BAR_TEXT_COLOR);
                }
                else
                {
                    g.setColor(textColor);
                }
                drawLine(g,font,items[i],cellLeft,colW,rowY);
            }
        }
        if(highlight&&selected>=0)
        {
            paintScrollBar(g,x+w-6,top,areaH);
        }
    }
    private void drawLine(Graphics g,Font font,String s,int left,int space,int top)
    {
        if(s==null)
        {
            return;
        }
        if(alignment==1)
        {
            // Alignment 1 centres the string in the space; any other value draws it at the left.
            left+=(space-font.stringWidth(s))/2;
        }
        g.drawString(s,left,top+1,Graphics.TOP|Graphics.LEFT);
    }
    private void paintGrid(Graphics g,Image[] icons)
    {
        int count=icons.length;
        int c=Math.max(cols,1);
        int w=menuWidth();
        int h=menuHeight();
        if(drawBackground&&!customLayout)
        {
            g.setColor(BACK_COLOR);
            g.fillRect(x,y,w,h);
        }
        // A regular grid draws only its visible rows. A custom layout draws every cell that has
        // both coordinates, with no scrolling.
        int first=0;
        int end=0;
        if(!customLayout)
        {
            first=scrollOffset*c;
            end=Math.min(count,first+visibleRows*c);
        }
        else if(cellX!=null&&cellY!=null)
        {
            end=Math.min(count,Math.min(cellX.length,cellY.length));
        }
        for(int i=first;i<end;i++)
        {
            int cx=cellLeft(i,c);
            int cy=cellTop(i,c);
            int cw=widthOf(i);
            int ch=heightOf(i);
            Image icon=icons[i];
            if(icon!=null)
            {
                GameCanvas.drawImage(g,icon,cx+(cw-icon.getWidth())/2,cy+(ch-icon.getHeight())/2);
            }
            // Borders are drawn on regular grids and on framed custom layouts, in the item's
            // quality colour when one is given.
            if(!customLayout||framed)
            {
                if(qualities!=null&&i<qualities.length)
                {
                    g.setColor(qualityColor(qualities[i]));
                }
                else
                {
                    g.setColor(CELL_COLOR);
                }
                g.drawRect(cx,cy,cw-1,ch-1);
            }
        }
        if(showsCursor()&&selected>=first&&selected<end)
        {
            int cx=cellLeft(selected,c);
            int cy=cellTop(selected,c);
            g.setColor(CURSOR_COLOR);
            // Two nested rectangles make a 2-pixel cursor around the cell.
            g.drawRect(cx-1,cy-1,widthOf(selected)+1,heightOf(selected)+1);
            g.drawRect(cx,cy,widthOf(selected)-1,heightOf(selected)-1);
        }
        if(!customLayout)
        {
            paintScrollBar(g,x+w+1,y,h);
        }
        if(labels!=null&&selected>=0&&selected<labels.length&&labels[selected]!=null)
        {
            String label=labels[selected];
            GameCanvas.drawOutlinedString(g,label,
                    x+(w-GameCanvas.smallFont.stringWidth(label))/2,y+h+2,0x000000,0xFFFFFF);
        }
    }
    private void paintScrollBar(Graphics g,int left,int top,int height)
    {
        int rows=rowCount();
        if(rows<=visibleRows||visibleRows<=0)
        {
            return;
        }
        g.setColor(0x404040);
        g.fillRect(left,top,2,height);
        g.setColor(0xC0C0C0);
        // Thumb position and length are proportional to the rows. With 10 rows, 4 visible, height
        // 40 and offset 3, the thumb starts 12 pixels down and is 16 long; it is never shorter
        // than 2.
        g.fillRect(left,top+height*scrollOffset/rows,2,Math.max(height*visibleRows/rows,2));
    }
    private int cellLeft(int i,int c)
    {
        if(customLayout)
        {
            return x+cellX[i];
        }
        return x+(i%c)*(cellWidth+spacing);
    }
    private int cellTop(int i,int c)
    {
        if(customLayout)
        {
            return y+cellY[i];
        }
        return y+(i/c-scrollOffset)*(cellHeight+spacing);
    }
    private int widthOf(int i)
    {
        if(customLayout&&cellW!=null&&i<cellW.length)
        {
            return cellW[i];
        }
        return cellWidth;
    }
    private int heightOf(int i)
    {
        if(customLayout&&cellH!=null&&i<cellH.length)
        {
            return cellH[i];
        }
        return cellHeight;
    }
    private boolean showsCursor()
    {
        if(!highlight||selected<0)
        {
            return false;
        }
        // A text list that never took the focus (the start menu) is driven directly.
        return focused==this||(!wasFocused&&icons==null);
    }
    private void showSelected()
    {
        scrollPixel=0;
        if(customLayout||selected<0||visibleRows<=0)
        {
            return;
        }
        // Scrolls as little as needed: a row above the window becomes the first visible row, and a
        // row below becomes the last. With 3 visible rows and the selection in row 5, the offset
        // becomes 3.
        int row=selected/Math.max(cols,1);
        if(row<scrollOffset)
        {
            scrollOffset=row;
        }
        if(row>=scrollOffset+visibleRows)
        {
            scrollOffset=row-visibleRows+1;
        }
        // The offset is also capped so the window never runs past the last row.
        int top=Math.max(rowCount()-visibleRows,0);
        if(scrollOffset>top)
        {
            scrollOffset=top;
        }
    }
    private void wrap()
    {
        if(text==null)
        {
            lines=new String[0];
        }
        else
        {
            lines=GameCanvas.wrapText(text,width-2*PAD);
        }
    }
    private int itemCount()
    {
        Image[] cells=icons;
        String[] list=items;
        if(cells!=null)
        {
            return cells.length;
        }
        if(list!=null)
        {
            return list.length;
        }
        return 0;
    }
    private int rowCount()
    {
        int c=Math.max(cols,1);
        // Rows round up: 7 items in 3 columns make 3 rows.
        return (itemCount()+c-1)/c;
    }
    private int rowHeight()
    {
        return GameCanvas.smallFont.getHeight()+2;
    }
    private int menuWidth()
    {
        if(icons==null)
        {
            return width;
        }
        if(customLayout)
        {
            // A custom layout is as wide as its furthest cell's right edge, and as high as its
            // lowest cell's bottom edge.
            int right=0;
            for(int i=0;cellX!=null&&i<cellX.length;i++)
            {
                right=Math.max(right,cellX[i]+widthOf(i));
            }
            return right;
        }
        int c=Math.max(cols,1);
        return c*cellWidth+(c-1)*spacing;
    }
    private int menuHeight()
    {
        if(icons==null)
        {
            int rows=lines.length;
            if(itemCount()>0)
            {
                rows+=visibleRows;
            }
            // The height covers the wrapped lines plus the item window, each row being the font
            // height plus 2, with padding top and bottom. 2 lines and 4 visible rows in a 12-pixel
            // font give 6*14+8 = 92.
            return rows*rowHeight()+2*PAD_Y;
        }
        if(customLayout)
        {
            int bottom=0;
            for(int i=0;cellY!=null&&i<cellY.length;i++)
            {
                bottom=Math.max(bottom,cellY[i]+heightOf(i));
            }
            return bottom;
        }
        return visibleRows*cellHeight+(visibleRows-1)*spacing;
    }
}
