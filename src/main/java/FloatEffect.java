/*
 * Holds a short-lived map effect. update is called once per tick and sets finished after LIFETIME
 * ticks. paint draws type 0 as a yellow ring that starts at half the actor's width and grows two
 * pixels in radius per tick; other types draw nothing.
 */
import javax.microedition.lcdui.Graphics;

// What floats on the map for a moment: type 0 is the burst where an enemy was killed.
public final class FloatEffect
{
    static final int LIFETIME=8;
    boolean finished;
    private final byte type;
    private final int x;
    private final int y;
    private final int size;
    private int age;
    public FloatEffect(byte type,Actor actor,GameCanvas canvas,int x,int y)
    {
        this.type=type;
        this.x=x;
        this.y=y;
        size=actor.width/2;
    }
    public final void update()
    {
        if(++age>=LIFETIME)
        {
            finished=true;
        }
    }
    public final void paint(Graphics g,int offsetX,int offsetY)
    {
        if(type==0)
        {
            int r=size+age*2;
            g.setColor(0xFFFF00);
            g.drawArc(x+offsetX-r,y+offsetY-r,r*2,r*2,0,360);
        }
    }
}
