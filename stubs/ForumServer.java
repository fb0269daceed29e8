// A stand-in for the game's forum server, which is not to be had: a small local HTTP
// server. GET /posts?n=N answers the newest N posts of a text file (one post a line,
// newest = last line), newest first, as text/plain UTF-8.
// Usage: java -cp target/classes ForumServer <port> <posts file>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public final class ForumServer implements HttpHandler
{
    final String file;

    ForumServer(String file)
    {
        this.file=file;
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),Integer.parseInt(args[0])),0);
        server.createContext("/posts",new ForumServer(args[1]));
        server.start();
        System.out.println("forum stand-in on port "+args[0]+", posts from "+args[1]);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        int n=10;
        String query=exchange.getRequestURI().getQuery();
        if(query!=null)
        {
            for(String pair : query.split("&"))
            {
                if(pair.startsWith("n="))
                {
                    try
                    {
                        n=Integer.parseInt(pair.substring(2));
                    }
                    catch(NumberFormatException e)
                    {
                    }
                }
            }
        }
        List<String> lines=Files.readAllLines(Paths.get(file),StandardCharsets.UTF_8);
        StringBuilder body=new StringBuilder();
        for(int i=lines.size()-1;i>=0&&n>0;i--)
        {
            if(lines.get(i).trim().length()>0)
            {
                body.append(lines.get(i)).append('\n');
                n--;
            }
        }
        byte[] bytes=body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type","text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200,bytes.length==0?-1:bytes.length);
        OutputStream out=exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
