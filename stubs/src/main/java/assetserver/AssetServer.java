package assetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's asset server (a game server, not rebuilt): a plain static-file server
 * over a folder, bound to 127.0.0.1 on a free port. Its base address is what the setting
 * "amps.server" takes.
 */
public class AssetServer
{
    public static HttpServer start(final File folder) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                File file = new File(folder, exchange.getRequestURI().getPath());
                if (file.isFile())
                {
                    byte[] data = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, data.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(data);
                    out.close();
                }
                else
                    exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static String address(HttpServer server)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
