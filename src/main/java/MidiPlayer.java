/*
 * Wraps one MMAPI Player for a jar resource. The constructor creates and realizes it, and any
 * failure leaves it null, so play and stop then do nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays a jar resource through MMAPI; without a sound device the game goes on silent.
public final class MidiPlayer
{
    private Player player;
    public MidiPlayer(String resource,String contentType)
    {
        try
        {
            player=Manager.createPlayer(getClass().getResourceAsStream(resource),contentType);
            player.realize();
        }
        catch(Throwable ex)
        {
            player=null;
        }
    }
    public final void play(boolean loop)
    {
        if(player==null)
        {
            return;
        }
        try
        {
            // A loop count of -1 repeats without end; 1 plays once.
            player.setLoopCount(loop?-1:1);
            player.start();
        }
        catch(Throwable ex)
        {
        }
    }
    public final void stop()
    {
        if(player==null)
        {
            return;
        }
        try
        {
            player.stop();
        }
        catch(Throwable ex)
        {
        }
    }
}
