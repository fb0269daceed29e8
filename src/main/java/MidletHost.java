/*
 * Entry point. startApp gets the display and builds a single GameCanvas on its first call, and
 * shows the canvas on every call, including resumes. instance gives the rest of the game access to
 * the MIDlet, and quit ends it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it makes the one GameCanvas and shows it.
public final class MidletHost extends MIDlet
{
    static MidletHost instance;
    static Display display;
    static GameCanvas mainCanvas;
    public MidletHost()
    {
        instance=this;
    }
    protected final void startApp()
    {
        if(mainCanvas==null)
        {
            display=Display.getDisplay(this);
            mainCanvas=new GameCanvas();
        }
        display.setCurrent(mainCanvas);
    }
    protected final void pauseApp()
    {
    }
    protected final void destroyApp(boolean unconditional)
    {
    }
    static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
