/*
 * Stands in for the map SDK maker's download server, from which the offline map packages come; it
 * cannot be had here. A small HTTP server on 127.0.0.1 with a free port that serves the map file
 * (<code>.skm) of each package the SDK stand-in lists (SKPackageManager.getPackages), with bytes
 * it makes from the package code. start() sets the system property ngx.packages.url, where the SDK
 * stand-in's getPackageURL points; stop() clears it.
 */
package maps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zentatec.ngx.packages.SKPackage;
import com.zentatec.ngx.packages.SKPackageManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class MapPackageServer {

	private static final String PATH = "/packages/";
	private static final int FILE_SIZE = 32768;

	private HttpServer server;

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
		System.setProperty("ngx.packages.url", getBaseUrl());
	}

	public synchronized void stop() {
		if (server != null) {
			System.clearProperty("ngx.packages.url");
			server.stop(0);
			server = null;
		}
	}

	/** For example "http://127.0.0.1:41234/packages/". */
	public synchronized String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(PATH.length());
		byte[] body = null;
		if ("GET".equals(exchange.getRequestMethod())) {
			for (SKPackage mapPackage : SKPackageManager.getInstance().getPackages()) {
				if (name.equals(mapPackage.getName() + ".skm")) {
					body = mapFile(mapPackage.getName());
				}
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	/** The package code over and over. */
	private static byte[] mapFile(String code) {
		byte[] pattern = code.getBytes(StandardCharsets.UTF_8);
		byte[] file = new byte[FILE_SIZE];
		for (int i = 0; i < file.length; i++) {
			file[i] = pattern[i % pattern.length];
		}
		return file;
	}

}
