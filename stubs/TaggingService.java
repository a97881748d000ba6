// Stand-in for the remote morphosyntactic tagging web service that FreelingTagger posts to; it
// is not the real tagger. It splits the text into sentences and tokens and gives each token a
// lower-case base, a coarse tag (Z number, F punctuation, N word) and confidence 1.
// Run: java stubs/TaggingService.java PORT (listens on localhost).
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

public class TaggingService {

	public static void main(String[] args) throws IOException {
		Map<String, byte[]> results = new ConcurrentHashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			byte[] body;
			if (exchange.getRequestMethod().equals("POST")) {
				Document request;
				try {
					request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
				} catch (Exception e) {
					throw new IOException(e);
				}
				String path = "/result/" + UUID.randomUUID();
				Locale locale = Locale.forLanguageTag(text(request, "language"));
				results.put(path, tag(text(request, "input_direct_data"), locale).getBytes(StandardCharsets.UTF_8));
				body = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><output_url>http://localhost:"
						+ server.getAddress().getPort() + path + "</output_url></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
			} else {
				body = results.get(exchange.getRequestURI().getPath());
			}
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) out.write(body);
			}
		});
		server.start();
	}

	private static String text(Document request, String name) {
		return request.getElementsByTagName(name).item(0).getTextContent();
	}

	/**
	 * A line per token: token, base, tag, confidence, start and end, with offsets into the text
	 * without its newlines; an empty line after each sentence. A sentence ends after ., ! or ? and
	 * at every line break.
	 */
	private static String tag(String text, Locale locale) {
		StringBuilder out = new StringBuilder();
		boolean open = false;
		int newlines = 0;
		for (int i = 0; i < text.length(); ) {
			char c = text.charAt(i);
			int j = i + 1;
			if (c == '\n') {
				newlines++;
				if (open) out.append('\n');
				open = false;
			} else if (!Character.isWhitespace(c)) {
				while (Character.isLetterOrDigit(c) && j < text.length() && Character.isLetterOrDigit(text.charAt(j))) j++;
				String token = text.substring(i, j);
				String tag = token.chars().allMatch(Character::isDigit) ? "Z" : Character.isLetterOrDigit(c) ? "N" : "F";
				out.append(token).append('\t').append(token.toLowerCase(locale)).append('\t').append(tag)
						.append("\t1\t").append(i - newlines).append('\t').append(j - newlines).append('\n');
				open = ".!?".indexOf(c) < 0;
				if (!open) out.append('\n');
			}
			i = j;
		}
		if (open) out.append('\n');
		return out.toString();
	}
}
