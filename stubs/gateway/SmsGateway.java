// Stand-in for the SMS web gateway: an HTTP server on 127.0.0.1 that issues a one-time token and
// code on its page, draws the code on the token image, and checks code and recipient on send.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SmsGateway {
	final HttpServer server;
	final Map<String, String> codes = new ConcurrentHashMap<>();
	final SecureRandom random = new SecureRandom();

	public SmsGateway() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::page);
		server.createContext("/rotate_token.aspx", this::image);
		server.createContext("/sendsms.aspx", this::send);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	// the code issued for a token, as a person reads it off the image
	public String code(String token) {
		return codes.get(token);
	}

	public void stop() {
		server.stop(0);
	}

	void page(HttpExchange ex) throws IOException {
		String token = Long.toHexString(random.nextLong());
		codes.put(token, String.valueOf(10000 + random.nextInt(90000)));
		reply(ex, 200, "text/html", ("<img src=\"rotate_token.aspx?token=" + token + "\">").getBytes(UTF_8));
	}

	void image(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String code = query == null ? null : codes.get(query.substring(query.indexOf('=') + 1));
		if (code == null) {
			reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.drawString(code, 40, 25);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		reply(ex, 200, "image/png", png.toByteArray());
	}

	void send(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String field : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] pair = field.split("=", 2);
			form.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		String code = codes.remove(form.getOrDefault("token", ""));
		String reply = code == null || !code.equals(form.get("pass")) ? "<p>Podano zły kod z obrazka.</p>"
				: !form.getOrDefault("RECIPIENT", "").matches("[0-9]{9}") ? "<p>Podaj zwykły numer telefonu.</p>"
				: "<p>Wiadomość wysłana.</p>";
		reply(ex, 200, "text/html; charset=utf-8", reply.getBytes(UTF_8));
	}

	void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
