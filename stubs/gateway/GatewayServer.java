/*
 * Stand-in for the payment gateway, which can't be reached from here: a small HTTP server on this
 * machine (JDK only) that answers the SDK's form posts. Start it with
 *     java -cp target/classes gateway.GatewayServer PORT ACCOUNT KEY
 * and point the SDK at it with the system property gateway.url=http://127.0.0.1:PORT/.
 * It accepts only the account and key that it was started with. Card data is the reader's payload
 * (EncData) as hex. Replies are comma-separated quoted fields: "Y..." approves, "N..." refuses.
 */
package gateway;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayServer {

	private static final Pattern TRACK1 = Pattern.compile("%B(\\d{1,19})\\^[^^?]*\\^(\\d{2})(\\d{2})[^?]*\\?");
	private static final Pattern TRACK2 = Pattern.compile(";(\\d{1,19})=(\\d{2})(\\d{2})[^?]*\\?");

	private final String account;
	private final String key;
	/** Every TransID issued, and whether a Void, Return or Auth2Sale has used it. */
	private final Map<String, Boolean> used = new HashMap<>();
	private int lastTransID = 100000;

	private GatewayServer(String account, String key) {
		this.account = account;
		this.key = key;
	}

	/** Starts the gateway on the loopback address; port 0 takes a free port. */
	public static HttpServer start(int port, String account, String key) throws IOException {
		GatewayServer gateway = new GatewayServer(account, key);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = gateway.answer(parse(form)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("gateway stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private synchronized String answer(Map<String, String> form) {
		if (!account.equals(form.get("ePNAccount")) || !key.equals(form.get("RestrictKey"))) {
			return quote("NINVALID ACCOUNT OR KEY");
		}
		String tranType = form.getOrDefault("TranType", "");
		switch (tranType) {
			case "GetMaskedCard":
				return maskedCard(stripe(form));
			case "Sale":
			case "AuthOnly":
				return charge(stripe(form), form.get("Total"));
			case "Auth2Sale":
			case "Void":
			case "Return":
				return follow(tranType, form.getOrDefault("TransID", ""));
			default:
				return quote("NUNKNOWN TRANTYPE " + tranType);
		}
	}

	/** Track 1 with the PAN's middle digits zeroed, all but the first six and the last four. */
	private static String maskedCard(String stripe) {
		Matcher track = TRACK1.matcher(stripe);
		if (!track.find()) {
			return quote("N") + "," + quote("NO TRACK 1 IN CARD DATA");
		}
		char[] pan = track.group(1).toCharArray();
		for (int i = 6; i < pan.length - 4; i++) {
			pan[i] = '0';
		}
		return quote("Y") + "," + quote("%B" + new String(pan) + track.group().substring(2 + pan.length));
	}

	private String charge(String stripe, String total) {
		Matcher track = TRACK1.matcher(stripe);
		if (!track.find()) {
			track = TRACK2.matcher(stripe);
			if (!track.find()) {
				return quote("NDECLINED UNREADABLE CARD");
			}
		}
		if (!mod10(track.group(1))) {
			return quote("NDECLINED INVALID CARD NUMBER");
		}
		try {
			YearMonth expiry = YearMonth.of(2000 + Integer.parseInt(track.group(2)), Integer.parseInt(track.group(3)));
			if (expiry.isBefore(YearMonth.now())) {
				return quote("NDECLINED EXPIRED CARD");
			}
		} catch (DateTimeException e) {
			return quote("NDECLINED EXPIRED CARD");
		}
		try {
			if (new BigDecimal(total).signum() <= 0) {
				return quote("NDECLINED INVALID AMOUNT");
			}
		} catch (RuntimeException e) {
			return quote("NDECLINED INVALID AMOUNT");
		}
		return quote("YAPPROVED") + "," + quote(issue());
	}

	/** Auth2Sale, Void and Return each use up a TransID that this gateway issued. */
	private String follow(String tranType, String transID) {
		Boolean wasUsed = used.get(transID);
		if (wasUsed == null) {
			return quote("NUNKNOWN TRANSID") + "," + quote(transID);
		}
		if (wasUsed) {
			return quote("NTRANSID ALREADY USED") + "," + quote(transID);
		}
		used.put(transID, true);
		return quote("YAPPROVED") + "," + quote(tranType.equals("Void") ? transID : issue());
	}

	private String issue() {
		String transID = String.valueOf(++lastTransID);
		used.put(transID, false);
		return transID;
	}

	/** The stripe text in the reader's hex payload; "" when EncData is not hex. */
	private static String stripe(Map<String, String> form) {
		String hex = form.getOrDefault("EncData", "");
		if (hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
			return "";
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return text.toString();
	}

	private static boolean mod10(String pan) {
		int sum = 0;
		for (int i = 0; i < pan.length(); i++) {
			int digit = pan.charAt(pan.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? digit : digit * 2 - (digit > 4 ? 9 : 0);
		}
		return sum % 10 == 0;
	}

	private static String quote(String field) {
		return "\"" + field + "\"";
	}
}
