/*
 * Abstract Canvas base whose music field holds the MidiPlayer for background music.
 */
import javax.microedition.lcdui.Canvas;

// The game's screen base: a Canvas that holds the background music player.
public abstract class AppBase extends Canvas
{
    MidiPlayer music;
}
