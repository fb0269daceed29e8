/*
 * Loads a whole tar resource into memory and indexes it. read counts the 512-byte headers, then
 * records each entry's name with a '/' prefix, its size and its data offset. The getters copy the
 * bytes, decode an image or decode UTF-8 text from those slices. init must run before any archive
 * is loaded, since it creates the shared read buffer; a failed load leaves the index empty, so
 * every lookup misses.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// A read-only archive in the jar: a plain tar file, packed by the build from a folder.
// Names are asked for with a leading '/', which the tar entries do not have.
public final class PakArchive
{
    private static byte[] buffer;
    private byte[] data;
    private String[] names;
    private int[] offsets;
    private int[] sizes;
    public static final void init()
    {
        buffer=new byte[4096];
    }
    public PakArchive(String name,boolean load)
    {
        // The index starts empty, so lookups on an archive built without loading return -1.
        names=new String[0];
        if(load)
        {
            read(name);
        }
    }
    private void read(String name)
    {
        try
        {
            InputStream in=getClass().getResourceAsStream(name);
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            int n;
            while((n=in.read(buffer))>0)
            {
                out.write(buffer,0,n);
            }
            in.close();
            data=out.toByteArray();
        }
        catch(Exception ex)
        {
            return;
        }
        int count=0;
        // Each header is 512 bytes, the size is octal at offset 124, and the data is padded to
        // whole blocks, so a 700-byte entry moves on 512+1024 bytes. A block whose first byte is 0
        // ends the archive.
        for(int pos=0;pos+512<=data.length&&data[pos]!=0;pos+=512+(octal(pos+124)+511)/512*512)
        {
            count++;
        }
        names=new String[count];
        offsets=new int[count];
        sizes=new int[count];
        int pos=0;
        for(int i=0;i<count;i++)
        {
            int end=pos;
            // The name field holds at most 100 bytes and ends early at a NUL.
            while(end<pos+100&&data[end]!=0)
            {
                end++;
            }
            names[i]="/"+new String(data,pos,end-pos);
            sizes[i]=octal(pos+124);
            offsets[i]=pos+512;
            pos+=512+(sizes[i]+511)/512*512;
        }
    }
    private int octal(int pos)
    {
        int value=0;
        while(data[pos]==' ')
        {
            pos++;
        }
        // Skips leading spaces, then reads up to 12 octal digits and stops at the first other
        // byte: "0000644" gives 420.
        for(int i=pos;i<pos+12&&data[i]>='0'&&data[i]<='7';i++)
        {
            value=value*8+data[i]-'0';
        }
        return value;
    }
    public final int indexOf(String name)
    {
        for(int i=0;i<names.length;i++)
        {
            if(names[i].equals(name))
            {
                return i;
            }
        }
        return -1;
    }
    public final byte[] getBytes(String name)
    {
        int i=indexOf(name);
        if(i<0)
        {
            return null;
        }
        byte[] bytes=new byte[sizes[i]];
        System.arraycopy(data,offsets[i],bytes,0,sizes[i]);
        return bytes;
    }
    public final Image getImage(String name)
    {
        int i=indexOf(name);
        if(i<0)
        {
            return null;
        }
        return Image.createImage(data,offsets[i],sizes[i]);
    }
    public final String getText(String name)
    {
        try
        {
            // For a missing name getBytes returns null, which the String constructor rejects, so
            // the result is an empty string.
            return new String(getBytes(name),"UTF-8");
        }
        catch(Exception ex)
        {
            return "";
        }
    }
}
