/*
 * Stand-in for the patch server's report endpoint: accepts POST /mobile/relatorio.php, prints each
 * JSON report on one line and answers 200.
 */
package com.calrerex.mobile.client;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PatchServer {
	final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
	final HttpServer server;

	PatchServer(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/mobile/relatorio.php", exchange -> {
			var status = 405;
			if ("POST".equals(exchange.getRequestMethod())) {
				var report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				System.out.println(report.replace('\n', ' '));
				reports.add(report);
				status = 200;
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
	}

	public static void main(String[] args) throws Exception {
		new PatchServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
	}
}
