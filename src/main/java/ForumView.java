/*
 * Shows the newest forum posts. open puts up a form at once and starts a thread that fetches the
 * text over HTTP. The thread then replaces the form's contents with one line per non-blank post,
 * up to the requested count. The URL comes from the Forum-URL application property, with the count
 * appended as the n parameter. Any command on the form returns to the main canvas.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// the forum tab: the newest posts of the forum server (jad property Forum-URL)
public final class ForumView implements CommandListener, Runnable
{
    Display display;
    Form form;
    /**
     * Number of posts asked for; it is sent to the server and also caps how many lines are shown.
     */
    int count;

    public ForumView(Display display)
    {
        this.display=display;
    }

    // shows the screen at once; a thread reads the posts and fills it
    public final void open(int n)
    {
        count=n;
        form=new Form(GameCanvas.tabNames[4]);
        form.append("\u6b63\u5728\u8bfb\u53d6...\n");
        form.addCommand(new Command("\u8fd4\u56de",Command.BACK,0));
        form.setCommandListener(this);
        display.setCurrent(form);
        new Thread(this).start();
    }

    public final void run()
    {
        String text=null;
        HttpConnection conn=null;
        InputStream in=null;
        try
        {
            conn=(HttpConnection)Connector.open(MidletHost.instance.getAppProperty("Forum-URL")+"?n="+count);
            if(conn.getResponseCode()==HttpConnection.HTTP_OK)
            {
                in=conn.openInputStream();
                ByteArrayOutputStream out=new ByteArrayOutputStream();
                byte[] buf=new byte[256];
                int len;
                // Reads until the end of the stream and keeps the whole reply before decoding it
                // as UTF-8.
                while((len=in.read(buf))>0)
                {
                    out.write(buf,0,len);
                }
                text=new String(out.toByteArray(),"UTF-8");
            }
        }
        catch(Exception e)
        {
        }
        // Closing is attempted whatever happened above, and failures while closing are ignored.
        try
        {
            if(in!=null)
            {
                in.close();
            }
            if(conn!=null)
            {
                conn.close();
            }
        }
        catch(Exception e)
        {
        }
        form.deleteAll();
        // text stays null after any failure or any status other than 200, and then only the error
        // line is shown.
        if(text==null)
        {
            form.append("\u65e0\u6cd5\u8fde\u63a5\u8bba\u575b\u670d\u52a1\u5668\n");
            return;
        }
        int shown=0;
        int start=0;
        while(start<text.length()&&shown<count)
        {
            // The last line needs no trailing newline. Blank and whitespace-only lines are skipped
            // and are not counted.
            int end=text.indexOf('\n',start);
            if(end<0)
            {
                end=text.length();
            }
            String line=text.substring(start,end).trim();
            if(line.length()>0)
            {
                form.append(line+"\n");
                shown++;
            }
            start=end+1;
        }
        if(shown==0)
        {
            form.append("\u6682\u65e0\u5e16\u5b50\n");
        }
    }

    public final void commandAction(Command command,Displayable displayable)
    {
        display.setCurrent(MidletHost.mainCanvas);
    }
}
