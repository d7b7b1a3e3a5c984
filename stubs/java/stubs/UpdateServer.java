package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the update web server that UPBSWVersionCheckHandler names: not part of the product.
 * It serves the files of a folder (e.g. stubs/update-server/newer) over HTTP on 127.0.0.1. The wizard
 * reaches it through its `proxy` preference (host:port), so requests come as absolute URIs
 * (GET http://update.vendor.example/upbsw/lwr/version.html); plain and absolute requests alike are
 * answered by the URI's path, with a content type guessed from the file name (text/html for the web
 * gateway demos). Missing files get 404.
 * Usage: stubs.UpdateServer FOLDER PORT; prints "READY" once it listens.
 */
public final class UpdateServer
{
	public static void main(String[] args) throws IOException
	{
		final Path root = Paths.get(args[0]).toAbsolutePath().normalize();
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> {
			final Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			if(file.startsWith(root) && Files.isRegularFile(file))
			{
				final byte[] body = Files.readAllBytes(file);
				final String type = URLConnection.guessContentTypeFromName(file.toString());
				if(type != null)
				{
					exchange.getResponseHeaders().set("Content-Type", type);
				}
				exchange.sendResponseHeaders(200, body.length);
				try(OutputStream out = exchange.getResponseBody())
				{
					out.write(body);
				}
			}
			else
			{
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("READY " + server.getAddress());
	}
}
