/*
 * Tests the instant-message channel end to end against a separately running program. Clients
 * connect with cookies from RunningProgram.signIn and read pushed text frames through
 * Channel.next. The admin's cookie drives that program's Ext Direct calls. The in-process
 * DirectTest session serves calls made as the tests' own client, and database reads check delivery
 * state. Each channel opened is recorded so the @After method can close it and wait for it.
 */
package com.ralnozo.oa.im.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnozo.oa.DirectTest;
import com.ralnozo.oa.RunningProgram;
import com.ralnozo.oa.RunningProgram.Channel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.client.WebSocketClient;
import org.springframework.web.socket.client.jetty.JettyWebSocketClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

/**
 * Instant messages and the real-time channel: websocket clients on /taioa8/myHandler and /taioa8/sockjs
 * of the program really listening (RunningProgram), with Ext Direct calls to it over HTTP where the
 * channel's users take part, and through the tests' own client otherwise.
 */
public class ImTest extends DirectTest {

	/**
	 * One Jetty client serves both plain websocket and, wrapped in a WebSocketTransport, SockJS
	 * connections. It must be started before any connect and is stopped in closeChannels.
	 */
	private JettyWebSocketClient client = new JettyWebSocketClient();

	/**
	 * Holds each channel whose handshake succeeded, so closeChannels can close it. A refused
	 * connect throws before it is added.
	 */
	private final List<Channel> channels = new ArrayList<Channel>();

	/** The admin's session in the running program. */
	private String admin;

	@Before
	public void startProgram() throws Exception {
		// login() prepares the in-process session used by rpc, call and token. The program must be
		// running before the client connects and before signIn asks it for the admin's cookie.
		login();
		RunningProgram.start();
		client.start();
		admin = RunningProgram.signIn("admin", "123456");
	}

	@After
	public void closeChannels() throws Exception {
		for (Channel channel : channels) {
			// A channel the program already closed, as after otherLogin or sessionTimeout, is not
			// closed again. Its latch is still awaited, so a test ends only once all its channels
			// are down.
			if (channel.session.isOpen()) {
				channel.session.close();
			}
			assertTrue(channel.closed.await(10, TimeUnit.SECONDS));
		}
		// online(null) waits up to ten seconds for nobody to be listed online. Its result is not
		// asserted, but the next test then starts from an empty list, which
		// getOnlineUserListsTheConnectedUser checks.
		client.stop();
		online(null);
	}

	@Test
	public void signedInClientsConnectOnBothEndpointsAndArePongedAndOthersAreRefused() throws Exception {
		newUser("ws1");
		newUser("ws2");
		Channel channel = connect(RunningProgram.signIn("ws1", "pw"));
		// The first frame a new connection gets is the account's online count.
		assertEquals("onlineCount@1", channel.next());
		channel.session.sendMessage(new TextMessage("ping"));
		assertEquals("pong", channel.next());
		// SockJS reaches /sockjs over http, with the same Jetty client as its only transport. The
		// second user's first frame counts both connections.
		SockJsClient sockJs = new SockJsClient(Arrays.<Transport>asList(new WebSocketTransport(client)));
		assertEquals("onlineCount@2", connect(sockJs, RunningProgram.url("http", "/sockjs"),
				RunningProgram.signIn("ws2", "pw")).next());
		try {
			// Without a cookie the handshake fails with ExecutionException. fail raises an
			// AssertionError instead, which this catch does not take.
			connect(null);
			fail("handshake without a signed-in session");
		} catch (ExecutionException refused) {
			assertEquals(2, online().split(",").length);
		}
	}

	@Test
	public void getOnlineUserListsTheConnectedUser() throws Exception {
		String id = newUser("ws3");
		assertEquals(null, online());
		// Reading the first frame waits until the program has registered the connection, so
		// getOnlineUser then sees it.
		connect(RunningProgram.signIn("ws3", "pw")).next();
		assertEquals(id, online());
	}

	@Test
	public void sendMessageReachesTheOnlineRecipientAtOnceAndTheOtherOnItsNextConnect() throws Exception {
		String online = newUser("ws4");
		String offline = newUser("ws5");
		Channel channel = connect(RunningProgram.signIn("ws4", "pw"));
		channel.next();
		// Recipients are one comma-separated string, here one online and one offline user. The
		// token comes from the running program, because the in-process token() belongs to another
		// session.
		Map<String, Object> result = (Map<String, Object>) RunningProgram.rpc(admin, "imController", "sendMessage",
				online + "," + offline, "hello both", programToken()).get("result");
		assertEquals(100, result.get("code"));
		assertNotNull(result.get("token"));
		// Fields are joined by "$$$", and the pattern accepts any minute-precision time.
		String frame = channel.next();
		// sender's name, sender's id, time and text
		assertTrue(frame, frame.matches(
				"admin\\$\\$\\$1000001000001000001\\$\\$\\$\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\$\\$\\$hello both"));
		// got is set only for the recipient whose channel was open. messagesent holds one row per
		// recipient, two here.
		assertEquals(true, got(online));
		assertEquals(false, got(offline));
		assertEquals(2, (int) db().queryForObject("select count(*) from messagesent where message='hello both'"
				+ " and fromuser=1000001000001000001", Integer.class));
		// On connect, the queued message is pushed before the online count, and delivering it sets
		// got for the formerly offline user.
		Channel later = connect(RunningProgram.signIn("ws5", "pw"));
		frame = later.next();
		assertTrue(frame, frame.startsWith("admin$$$1000001000001000001$$$") && frame.endsWith("$$$hello both"));
		assertEquals("onlineCount@2", later.next());
		assertEquals(true, got(offline));
	}

	@Test
	public void sendMessageRefusesAWrongTokenAndUsersOfOtherAccounts() throws Exception {
		String id = newUser("ws6");
		// A token that is not the session's refuses the call with a message starting B010.
		assertTrue(String.valueOf(rpc("imController", "sendMessage", id, "x", "wrong").get("message"))
				.startsWith("B010"));
		// Adding an id from another account refuses the whole call with B111. The count below
		// shows that even the valid recipient got no message row.
		assertTrue(String.valueOf(rpc("imController", "sendMessage", id + ",2000001000001000001", "x", token())
				.get("message")).startsWith("B111"));
		assertEquals(0, (int) db().queryForObject("select count(*) from message where touser=" + id, Integer.class));
	}

	@Test
	public void messageHistoryListsSearchesAndOpensEachSidesOwnMessages() throws Exception {
		String id = newUser("ws7");
		Channel channel = connect(RunningProgram.signIn("ws7", "pw"));
		// The online count, then the message, are read so that delivery is done before the history
		// is queried.
		channel.next();
		RunningProgram.rpc(admin, "imController", "sendMessage", id, "minutes at ten", programToken());
		channel.next();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

		newSession();
		assertTrue(login("ws7", "pw"));
		List<Map<String, Object>> received = records(store("imController", "messageList", "createtime"));
		assertEquals(1, received.size());
		assertEquals("admin", received.get(0).get("fromusername"));
		assertEquals("minutes at ten", received.get(0).get("message"));
		// findMessageList matches part of the sender's name, a date range of just today, and part
		// of the text. Text found nowhere gives no rows.
		assertEquals(1, records(store("imController", "findMessageList", "createtime",
				"name", "adm", "date1", today, "date2", today, "text", "ten")).size());
		assertEquals(0, records(store("imController", "findMessageList", "createtime",
				"text", "eleven")).size());
		String messageId = (String) received.get(0).get("id");
		Map<String, Object> msg = (Map<String, Object>) ((Map<String, Object>) call("imController", "openMessage",
				messageId)).get("msg");
		assertEquals("admin", msg.get("userName"));
		assertEquals("1000001000001000001", msg.get("userId"));
		assertEquals("minutes at ten", msg.get("text"));
		Map<String, Object> info = call("baseController", "getBaseInfo");
		Map<String, Object> current = ((List<Map<String, Object>>) info.get("curMessages")).get(0);
		assertEquals("1000001000001000001", current.get("fromId"));
		assertEquals("admin", current.get("fromName"));

		// As the admin, the sender, the sent lists search by recipient name, and openMessagesent
		// reports the recipient's id as userId.
		newSession();
		login();
		List<Map<String, Object>> sent = records(store("imController", "findMessagesentList", "createtime",
				"name", "ws7", "date1", today, "date2", today, "text", "ten"));
		assertEquals(1, sent.size());
		// The list is checked through its String form, which holds "id=" followed by the record's
		// id.
		assertTrue(String.valueOf(records(store("imController", "messagesentList", "createtime")))
				.contains("id=" + sent.get(0).get("id")));
		assertEquals("ws7", sent.get(0).get("tousername"));
		msg = (Map<String, Object>) ((Map<String, Object>) call("imController", "openMessagesent",
				sent.get(0).get("id"))).get("msg");
		assertEquals(id, msg.get("userId"));
		assertEquals("minutes at ten", msg.get("text"));
		// a message is opened only by its own recipient
		assertTrue(String.valueOf(rpc("imController", "openMessage", messageId).get("message")).startsWith("B421"));
		info = call("baseController", "getBaseInfo");
		assertTrue(String.valueOf(info.get("curMessages")).contains("toName=ws7"));
	}

	@Test
	public void secondSignInAndSessionEndPushAndCloseTheChannel() throws Exception {
		newUser("ws8");
		Channel first = connect(RunningProgram.signIn("ws8", "pw"));
		first.next();
		// A second sign-in of the same user pushes otherLogin@100 to the older channel and then
		// closes it.
		String cookie = RunningProgram.signIn("ws8", "pw");
		assertEquals("otherLogin@100", first.next());
		assertTrue(first.closed.await(10, TimeUnit.SECONDS));
		// the program has dropped the first channel before the new one connects
		assertTrue(online(null));
		// The new channel counts only itself. Ending its session pushes sessionTimeout@100 before
		// the close.
		Channel second = connect(cookie);
		assertEquals("onlineCount@1", second.next());
		RunningProgram.endSession(cookie);
		assertEquals("sessionTimeout@100", second.next());
		assertTrue(second.closed.await(10, TimeUnit.SECONDS));
	}

	/** Opens /myHandler with a session cookie. */
	private Channel connect(String cookie) throws Exception {
		return connect(client, RunningProgram.url("ws", "/myHandler"), cookie);
	}

	private Channel connect(WebSocketClient client, String url, String cookie) throws Exception {
		Channel channel = RunningProgram.connect(client, url, cookie);
		channels.add(channel);
		return channel;
	}

	/** A token of the admin's session in the running program. */
	private String programToken() throws Exception {
		return (String) ((Map<String, Object>) RunningProgram.rpc(admin, "baseController", "getToken").get("result"))
				.get("token");
	}

	/** Whether the message the user received was delivered. */
	private Boolean got(String userid) {
		// Expects exactly one message row addressed to this user.
		return db().queryForObject("select got from message where touser=" + userid, Boolean.class);
	}

	/** getOnlineUser in the admin's session of the running program: the ids of the account online. */
	private String online() throws Exception {
		// code must be 100. userids is null when nobody is online and comma-separated otherwise.
		Map<String, Object> result = (Map<String, Object>) RunningProgram.rpc(admin, "imController", "getOnlineUser")
				.get("result");
		assertEquals(100, result.get("code"));
		return (String) result.get("userids");
	}

	/** Whether the program comes to list these ids online (null: none) within ten seconds. */
	private boolean online(String userids) throws Exception {
		// 500 tries 20 ms apart give the ten seconds. String.valueOf turns null into "null" on
		// both sides, so asking for null matches a null answer.
		for (int i = 0; i < 500; i++) {
			if (String.valueOf(userids).equals(String.valueOf(online()))) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
