/*
 * Stands in for the map SDK maker's download server, from which the offline map packages come; the
 * SDK's package manager (SKPackageManager.getPackagesUrl) points the app at it. It cannot be had
 * here. A small HTTP server on 127.0.0.1 with a free port that serves the package list
 * (packages.json: the id, name and size of each package of the Netherlands) and each package's map
 * file (<id>.skm), whose bytes it makes from the package id. Tests start it, set the system
 * property ngx.packages.url to getBaseUrl() and stop it.
 */
package maps;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class MapPackageServer {

	private static final String PATH = "/packages/";

	/** Id, name and size in bytes of each package. */
	private static final Object[][] PACKAGES = {
			{ "NL-GR", "Groningen", 24576 },
			{ "NL-FR", "Friesland", 28672 },
			{ "NL-DR", "Drenthe", 20480 },
			{ "NL-OV", "Overijssel", 32768 },
			{ "NL-FL", "Flevoland", 16384 },
			{ "NL-GE", "Gelderland", 49152 },
			{ "NL-UT", "Utrecht", 24576 },
			{ "NL-NH", "Noord-Holland", 45056 },
			{ "NL-ZH", "Zuid-Holland", 53248 },
			{ "NL-ZE", "Zeeland", 20480 },
			{ "NL-NB", "Noord-Brabant", 49152 },
			{ "NL-LI", "Limburg", 28672 },
	};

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
	}

	public synchronized void stop() {
		if (server != null) {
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
		if (!"GET".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		if (name.equals("packages.json")) {
			JsonArray list = new JsonArray();
			for (Object[] item : PACKAGES) {
				JsonObject entry = new JsonObject();
				entry.addProperty("id", (String) item[0]);
				entry.addProperty("name", (String) item[1]);
				entry.addProperty("size", (Integer) item[2]);
				list.add(entry);
			}
			body = list.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		} else {
			for (Object[] item : PACKAGES) {
				if (name.equals(item[0] + ".skm")) {
					body = mapFile((String) item[0], (Integer) item[2]);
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

	/** The package id over and over, to the package's size. */
	private static byte[] mapFile(String id, int size) {
		byte[] pattern = id.getBytes(StandardCharsets.UTF_8);
		byte[] file = new byte[size];
		for (int i = 0; i < size; i++) {
			file[i] = pattern[i % pattern.length];
		}
		return file;
	}

}
