/*
 * Sends the CAS document text in a SOAP request to a remote tagging service, reads the XML reply
 * to find an output URL, then downloads tab-separated tagger output from that URL. Each non-blank
 * output line becomes a token annotation with base, tag and confidence, and each blank line closes
 * a sentence annotation. initialize must run first to fix the language and service URL. process
 * handles the lines in one pass, and the token and sentence branches share position and
 * newline-offset counters.
 */
package uk.ac.fenbelia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.JCasAnnotator_ImplBase;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.ixnomex.shared.syntactic.Sentence;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FreelingTagger extends JCasAnnotator_ImplBase{

	private String[] opts = new String[2];
	private String options = null;
	private String probFile = null;
	private String v = null;
	private String base = null;
	private String morphString = null;
	private StringBuffer buf = null;
	private String morphology;
	private String tokenMorph;
	private String posString;
	private int begin = 0;
	private int end = 0;
	private int currentIndex;
	private int pos_begin;
	private int pos_end;
	private String language = null;
	private String serviceUrl = "http://ws04.iula.upf.edu/soaplab2-axis/typed/services/morphosintactic_tagging.freeling_tagging?wsdl";
	
	@Override
	public void initialize(UimaContext aContext)
	throws ResourceInitializationException
	{
		super.initialize(aContext);
		language = (String)aContext.getConfigParameterValue("language");
		// Any code outside this list falls back to "en"; a missing language parameter makes this
		// call throw.
		if (!(language.equalsIgnoreCase("es") ||
				language.equalsIgnoreCase("ca") ||
				language.equalsIgnoreCase("en") ||
				language.equalsIgnoreCase("ast") ||
				language.equalsIgnoreCase("cy") ||
				language.equalsIgnoreCase("gl") ||
				language.equalsIgnoreCase("it") ||
				language.equalsIgnoreCase("ru") ||
				language.equalsIgnoreCase("pt"))){
			language = "en";
		}
		String url = (String)aContext.getConfigParameterValue("serviceUrl");
		// The serviceUrl parameter is optional; when it is absent the built-in default is kept.
		if (url != null) serviceUrl = url;
	}
	
	public void process(JCas aJCas) throws AnalysisEngineProcessException {

		String text = aJCas.getDocumentText();
		
		// The text is escaped so it can sit as element content; language needs no escaping since
		// initialize limits it to the listed codes.
		String soapMessage = new StringBuilder()
			.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:fre=\"http://soaplab.org/freeling_tagging\">")
			.append("<soapenv:Header/>")
			.append("<soapenv:Body>")
			.append("<fre:runAndWaitFor>")
				.append("<input_direct_data>")
				.append(escapeXml(text))
				.append("</input_direct_data>")
				.append("<language>")
				.append(language)
				.append("</language>")
			.append("</fre:runAndWaitFor>")
			.append("</soapenv:Body>")
			.append("</soapenv:Envelope>").toString();
		System.out.println("Soap message:" + soapMessage);
		BufferedReader in = null;
		try {
			URL url = new URL(serviceUrl);
			HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
			// Content-Length must count UTF-8 bytes, not characters: "é" is one char but two
			// bytes.
			byte[] b = soapMessage.getBytes("UTF-8");
			httpConn.setRequestProperty("Content-Length", String.valueOf(b.length));
			httpConn.setRequestProperty("Content-Type","text/xml; charset=UTF-8");
			httpConn.setRequestProperty("Connection", "Keep-Alive");
			httpConn.setRequestProperty("Host", "ws04.iula.upf.edu");
			httpConn.setRequestProperty("SOAPAction", "runAndWaitFor");
			httpConn.setRequestProperty("User-Agent", "Apache-HttpClient/4.1.1 (java 1.6)");
			httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			OutputStream out = httpConn.getOutputStream();
			out.write(b);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Replies carrying a DOCTYPE fail to parse, and the error reaches the wrapping
			// exception below.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Reading the input stream completes the request and blocks until the service replies.
			Document dom = db.parse(httpConn.getInputStream());
			Element docEle = dom.getDocumentElement();
			NodeList nl = docEle.getElementsByTagName("output_url");
			System.out.println("Number of items: " + nl.getLength());

			// Only the first output_url is used; if there is none, item returns null and the next
			// line throws, which is wrapped below.
			Element el = (Element)nl.item(0);
			URL outputURL = new URL(el.getTextContent());
			in = new BufferedReader(
            		new InputStreamReader(
                    outputURL.openStream(),"utf-8"));
			String line = null;
			int currentPosition = 0;
			
			String docText = aJCas.getDocumentText();
			int start = 0;
			int end = 0;
			int offset = 0;
			int sentStart = 0;
			// Starts true, so the first sentence is found like every later one and the newlines
			// before it are counted.
			boolean newSent = true;
			while ((line = in.readLine()) != null){
				System.out.println("Line: " + line);
				if (line.length() > 0){
					// Columns used: 0 token form, 1 base, 2 tag, 3 confidence, 4 and 5 tagger
					// start and end offsets.
					String[] parts = line.split("\t");
					if(newSent){
						System.out.println("Starting a new sentence");
						String token = parts[0];
						
						// Example: in "Hi.\nBye." the second sentence searches 'B' from 3 and
						// finds 4; the loop sees '\n' at 3, so offset becomes 1 and tagger offsets
						// are shifted by one.
						sentStart = docText.indexOf(token.charAt(0),currentPosition);
						System.out.println("Snt start" + sentStart);
						System.out.println("Current position: " + currentPosition);
						// shift the tagger offsets by the newlines found before the sentence
						for (int i = currentPosition; i <= sentStart; i++){
							if(docText.charAt(i)== '\n') offset++; 
						}

						newSent=false;
					}
					String base = parts[1];
					System.out.println("Base: " + base);
					String tag = parts[2];
					System.out.println("Tag: " + tag);
					
					FreelingRichToken tok = new FreelingRichToken(aJCas);
					double confidence = Double.parseDouble(parts[3]);
					start = Integer.parseInt(parts[4]);
					end = Integer.parseInt(parts[5]);
					// Kept in document coordinates, it is both the next sentence's search start
					// and the current sentence's end.
					currentPosition = end + offset;
					
					tok.setBegin(start + offset);
					tok.setEnd(end + offset);
					tok.setPosString(tag);
					tok.setBase(base);
					tok.setConfidence(confidence);
					tok.addToIndexes(aJCas);
				}else{
					// A sentence is only stored on a blank line, so tokens after the last blank
					// line get no sentence.
					Sentence sent = new Sentence(aJCas);
					sent.setBegin(sentStart);
					sent.setEnd(currentPosition);
					sent.addToIndexes(aJCas);
					newSent=true;
				}
			}
		} catch(Exception e) {
			throw new AnalysisEngineProcessException(e);
		} finally {
			// Closing errors are ignored so they cannot hide the result or the original exception.
			if (in != null) try { in.close(); } catch (IOException e) {}
		}

	}

	private static String escapeXml(String value) {
		if (value == null) return null;
		// "&" is replaced first so the "&" inside the later "&lt;" and "&gt;" is not escaped
		// again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Holds both stream locks and copies in 256-byte chunks until read returns -1; neither stream
	 * is flushed or closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		synchronized (in) {
			synchronized (out) {
				byte[] buffer = new byte[256];
				while (true) {
					int bytesRead = in.read(buffer);
					if (bytesRead == -1) break;
					out.write(buffer, 0, bytesRead);
				}
			}
		}
	}
	
}
