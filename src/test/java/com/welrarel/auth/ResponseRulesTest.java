/*
 * Plain JUnit tests, without Robolectric, of the shared ResponseParser on each kind of answer and
 * of AuthErrors' table between words and codes.
 */
package com.welrarel.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.welrarel.exceptions.NetworkException;
import com.welrarel.exceptions.ParseErrorException;

import org.junit.Test;

/** How the licence server's answer is read, and the codes of its error words. */
public class ResponseRulesTest {
	private final ResponseParser parser = ResponseParser.getInstance();

	@Test
	public void answersAreErrorWordsNetworkErrorsOrServers() throws Exception {
		try {
			// A word framed as "*word|#" must throw ParseErrorException whose code maps back to
			// the word; text without the *...# frame must throw NetworkException.
			parser.parse("*expired|#");
			fail();
		} catch (ParseErrorException e) {
			assertEquals("expired", AuthErrors.getMessage(e.getCode()));
		}
		try {
			parser.parse("expired");
			fail();
		} catch (NetworkException e) {
			assertEquals("Network Error", AuthErrors.getMessage(e.getCode()));
		}
		parser.parse(" *127.0.0.1|4000|127.0.0.1|5060|a|b|c|Op|t|s|8#\n");
		assertFalse(parser.hasError());
		assertEquals("127.0.0.1:4000", parser.getVersion() + ":" + parser.getPort());
		assertEquals(5060, parser.getRetry());
		assertEquals("Op", parser.getAccount());
		assertEquals(8, parser.getLimit());
	}

	@Test
	public void errorWordsAreNumberedFromOne() {
		// Codes start at 1 with WrongOpCode; null gets -1, and text such as an address is not a
		// known word.
		assertEquals(1, AuthErrors.getCode("WrongOpCode"));
		assertEquals(10, AuthErrors.getCode("PermissionDenied"));
		assertEquals(-1, AuthErrors.getCode(null));
		assertFalse(AuthErrors.isKnownMessage("127.0.0.1"));
	}
}
