/*
 * Tests the FreelingTagger analysis engine against the local TaggingService, which is started once
 * per class on a free port. Each test builds the engine from its XML descriptor with the language
 * and service URL overridden, processes one text and reads back the token and sentence
 * annotations. A final test checks the tagger's stream copy helper on its own.
 */
package uk.ac.fenbelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.metadata.ConfigurationParameterSettings;
import org.apache.uima.util.XMLInputSource;
import org.ixnomex.shared.syntactic.Sentence;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.TaggingService;

public class FreelingTaggerTest {

	/**
	 * Port 1 on localhost is used by the tests that expect the request to fail, so processing
	 * throws an AnalysisEngineProcessException.
	 */
	private static final String CLOSED = "http://localhost:1/";
	private static String service;

	@BeforeClass
	public static void startService() throws Exception {
		int port;
		// Binding to port 0 lets the system pick a free port. The socket is closed before the
		// service binds that same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// main starts the HTTP server and returns, so the server keeps answering for every test in
		// the class.
		TaggingService.main(new String[] { "" + port });
		service = "http://localhost:" + port + "/tag";
	}

	private static JCas process(String language, String serviceUrl, String text) throws Exception {
		AnalysisEngineDescription description = (AnalysisEngineDescription) UIMAFramework.getXMLParser()
				.parseResourceSpecifier(new XMLInputSource(FreelingTagger.class.getResource("FreelingTagger.xml")));
		// The parameters are set on the parsed description before produceAnalysisEngine, so the
		// new engine is built with these values.
		ConfigurationParameterSettings settings = description.getAnalysisEngineMetaData().getConfigurationParameterSettings();
		settings.setParameterValue("language", language);
		settings.setParameterValue("serviceUrl", serviceUrl);
		AnalysisEngine engine = UIMAFramework.produceAnalysisEngine(description);
		JCas jcas = engine.newJCas();
		jcas.setDocumentText(text);
		engine.process(jcas);
		return jcas;
	}

	private static String covered(JCas jcas, Class<? extends Annotation> type) {
		StringBuilder texts = new StringBuilder();
		// Each covered text is followed by '|', so an empty index yields "" and "A|B|" means
		// exactly two annotations.
		for (Annotation annotation : jcas.getAnnotationIndex(type)) texts.append(annotation.getCoveredText()).append('|');
		return texts.toString();
	}

	@Test
	public void tagsTokensAndSentences() throws Exception {
		JCas jcas = process("en", service, "Tom & Ann met. They sat 2 hours!\nIs 3 < 4?\n");
		StringBuilder tokens = new StringBuilder();
		for (FreelingRichToken token : jcas.getAnnotationIndex(FreelingRichToken.class)) {
			tokens.append(token.getCoveredText()).append('/').append(token.getBase()).append('/')
					.append(token.getPosString()).append('/').append(token.getConfidence()).append(' ');
		}
		// The service lowercases each base, tags all-digit tokens Z, other letter or digit runs N
		// and anything else F, and gives confidence 1. "3" therefore becomes 3/3/Z/1.0.
		assertEquals("Tom/tom/N/1.0 &/&/F/1.0 Ann/ann/N/1.0 met/met/N/1.0 ././F/1.0 They/they/N/1.0 sat/sat/N/1.0 "
				+ "2/2/Z/1.0 hours/hours/N/1.0 !/!/F/1.0 Is/is/N/1.0 3/3/Z/1.0 </</F/1.0 4/4/Z/1.0 ?/?/F/1.0 ", tokens.toString());
		assertEquals("Tom & Ann met.|They sat 2 hours!|Is 3 < 4?|", covered(jcas, Sentence.class));
	}

	@Test
	public void leadingLineBreaksDoNotShiftFirstSentence() throws Exception {
		// The service reports offsets into the text with its newlines removed, so "Hello" comes
		// back at 0 rather than 2. The expected spans show the tagger maps these offsets back onto
		// the original text.
		JCas jcas = process("en", service, "\n\nHello world.\nThe cat sat.\n");
		assertEquals("Hello|world|.|The|cat|sat|.|", covered(jcas, FreelingRichToken.class));
		assertEquals("Hello world.|The cat sat.|", covered(jcas, Sentence.class));
	}

	@Test
	public void listedLanguageIsSentAsGivenAndOthersAsEnglish() throws Exception {
		assertTrue(request("Es").contains("<language>Es</language>"));
		assertTrue(request("fr").contains("<language>en</language>"));
	}

	private static String request(String language) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured because the tagger prints the request XML there before the
		// connection to the closed port fails.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			process(language, CLOSED, "Hola.");
		} catch (AnalysisEngineProcessException e) {
			// the request is printed before it is sent
		} finally {
			// The original stream is restored even when process throws something other than the
			// caught exception.
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	@Test(expected = AnalysisEngineProcessException.class)
	public void unreachableServiceFailsTheDocument() throws Exception {
		process("en", CLOSED, "Hello world.");
	}

	@Test
	public void copyPassesEveryByte() throws Exception {
		byte[] data = new byte[1000];
		// The cast wraps, so the 1000 bytes cover every byte value several times; for example, i =
		// 200 gives -56.
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FreelingTagger.copy(new ByteArrayInputStream(data), out);
		assertArrayEquals(data, out.toByteArray());
	}
}
