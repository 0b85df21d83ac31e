/*
 * Stand-in for the operator's billing server, which can't be had: a small HTTP server on this
 * machine at the address /bin/active.bin gives (http://localhost:18090/active). Every GET of
 * /active is answered unpaid, as the lines "hRet=1\r" and "status=1200\r" that
 * ActivationDialog.sendActivationRequest reads. Only a test's own call of answer() makes it
 * answer otherwise. Start: java -cp target/game-1.0.jar billing.BillingServer [port]
 */
package billing;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class BillingServer implements HttpHandler {
	private static volatile String reply = "hRet=1\r\nstatus=1200\r\n";

	/** For tests only: the hRet and status of every answer from now on. */
	public static void answer(String hRet, String status) {
		reply = "hRet=" + hRet + "\r\nstatus=" + status + "\r\n";
	}

	/** Listens on localhost at the port given, 18090 without one, until the JVM ends. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/active", new BillingServer());
		server.start();
		System.out.println("billing stand-in: http://localhost:" + port + "/active answers unpaid");
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = reply.getBytes("ISO-8859-1");
		boolean ok = "GET".equals(exchange.getRequestMethod())
				&& "/active".equals(exchange.getRequestURI().getPath());
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
		if (ok) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}
}
