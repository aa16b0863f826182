package com.cytavex.hss.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.cytavex.hss.HSSAccountManager;
import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.data.HSSError;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.hss.StandInHssServer;
import testsupport.Await;
import testsupport.StandIn;

/** Login through HSSAccountManager against the stand-in HSS server, in the app as it starts (MainApplication). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	StandInHssServer server;
	File data;
	final Recorder recorder = new Recorder();

	static class Recorder implements HSSAccountManager.HSSAccountListener {
		volatile boolean done;
		String i, externalId;
		HashMap<String, String> keys;
		int errorCode;
		HSSError error;

		@Override
		public void onHSSUserLoggedIn(String i, String externalId, HashMap<String, String> keys) {
			this.i = i;
			this.externalId = externalId;
			this.keys = keys;
			done = true;
		}

		@Override
		public void onHSSUserLoggedInError(int errorCode, HSSError error) {
			this.errorCode = errorCode;
			this.error = error;
			done = true;
		}

		@Override
		public void onHSSUserLoggedOut(HSSError error) {
		}
	}

	@Before
	public void setUp() throws Exception {
		data = Files.createTempDirectory("login").toFile();
		StandIn.write(data, "accounts.txt", "# login|password|externalId|keys\nanna|s3cret|ext-42|plan=gold,region=CY\n");
		server = StandIn.start(data);
		accounts().registerListener(recorder);
	}

	@After
	public void tearDown() {
		accounts().unregisterListener(recorder);
		if (server != null)
			server.stop();
	}

	static HSSAccountManager accounts() {
		return HSSAgent.getAccountManager();
	}

	void login(String login, String password) {
		accounts().requestLogin(login, password);
		Await.until("the login reply", () -> recorder.done);
	}

	@Test
	public void knownAccountLogsIn() {
		login("anna", "s3cret");
		assertEquals(0, recorder.errorCode);
		assertNotNull(recorder.i);
		assertEquals(accounts().getI(), recorder.i);
		assertEquals("ext-42", recorder.externalId);
		assertEquals("gold", recorder.keys.get("plan"));
		assertEquals("CY", recorder.keys.get("region"));
		assertEquals("ext-42", accounts().getExternalId());
	}

	@Test
	public void wrongPasswordGivesWrongCredentials() {
		login("anna", "guess");
		assertEquals(HSSAccountManager.LOGIN_WRONG_CREDENTIALS, recorder.errorCode);
		assertNull(recorder.keys);
	}

	@Test
	public void serverDownGivesHssError() {
		server.stop();
		server = null;
		login("anna", "s3cret");
		assertEquals(HSSAccountManager.LOGIN_ERROR_HSS, recorder.errorCode);
		assertNotNull(recorder.error);
	}

	@Test
	public void logoutClearsTheIdentifier() {
		login("anna", "s3cret");
		assertNotNull(accounts().getI());
		accounts().logout();
		assertNull(accounts().getI());
		assertNull(accounts().getExternalId());
		assertNull(accounts().getKeys());
	}

	@Test
	public void aLoginRetriedAfterAnUnreadableReplyGetsItsReply() throws Exception {
		// a control character is not allowed in XML: the reply for "carl" cannot be parsed
		StandIn.write(data, "accounts.txt", "anna|s3cret|ext-42|plan=gold\ncarl|pw|ext-7|plan=a\u0001b\n");
		Recorder retry = new Recorder() {
			@Override
			public void onHSSUserLoggedInError(int errorCode, HSSError error) {
				accounts().requestLogin("anna", "s3cret");
			}
		};
		accounts().unregisterListener(recorder);
		accounts().registerListener(retry);
		try {
			accounts().requestLogin("carl", "pw");
			Await.until("the retried login", () -> retry.done);
			assertEquals("ext-42", retry.externalId);
		} finally {
			accounts().unregisterListener(retry);
		}
	}

	@Test
	public void secondLoginWhilePendingThrows() {
		accounts().requestLogin("anna", "s3cret");
		assertThrows(IllegalStateException.class, () -> accounts().requestLogin("anna", "s3cret"));
		Await.until("the first login reply", () -> recorder.done);
		assertEquals("ext-42", recorder.externalId);
	}
}
