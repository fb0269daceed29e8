// Stand-in for the Nokia UI API's DirectUtils, which Maven Central does not serve:
// only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    // A mutable image filled with the colour argb (MicroEmulator's mutable images are opaque RGB).
    public static Image createImage(int width,int height,int argb)
    {
        Image image=Image.createImage(width,height);
        Graphics g=image.getGraphics();
        // Nokia's DirectUtils keeps the alpha byte; this stub discards it.
        g.setColor(argb&0xFFFFFF);
        g.fillRect(0,0,width,height);
        return image;
    }
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
