// Stand-in for the Nokia UI API's DirectGraphics, which Maven Central does not serve:
// drawImage with its flips and rotations done through MIDP 2.0 transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * In this code it is a class built from a Graphics and offers only drawImage, unlike Nokia's
 * DirectGraphics, which is an interface obtained through DirectUtils.getDirectGraphics.
 */
public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL=0x2000;
    public static final int FLIP_VERTICAL=0x4000;
    public static final int ROTATE_90=90;
    public static final int ROTATE_180=180;
    public static final int ROTATE_270=270;
    private static final int[] TURNS={Sprite.TRANS_NONE,Sprite.TRANS_ROT270,Sprite.TRANS_ROT180,Sprite.TRANS_ROT90};
    private static final int[] FLIPPED_TURNS={Sprite.TRANS_MIRROR,Sprite.TRANS_MIRROR_ROT270,Sprite.TRANS_MIRROR_ROT180,Sprite.TRANS_MIRROR_ROT90};
    private final Graphics g;
    DirectGraphics(Graphics g)
    {
        this.g=g;
    }
    // manipulation: a counter-clockwise rotation in degrees, optionally ORed with flips.
    public void drawImage(Image img,int x,int y,int anchor,int manipulation)
    {
        int turn=(manipulation&0x1FF)/90%4;
        boolean mirror=(manipulation&FLIP_HORIZONTAL)!=0;
        if((manipulation&FLIP_VERTICAL)!=0)
        {
            mirror=!mirror;
            turn=(turn+2)%4;
        }
        int transform=mirror?FLIPPED_TURNS[turn]:TURNS[turn];
        g.drawRegion(img,0,0,img.getWidth(),img.getHeight(),transform,x,y,anchor);
    }
}
