package com.ralnozo.oa;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnozo.oa.base.util.SysContext;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.WebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * The program really listening: an embedded Jetty 9.4 serves the program's own web application
 * (001_com/src/main/webapp with its web.xml) at http://localhost:&lt;free port&gt;/taioa8, in the
 * tests' JVM. It is started once, after the tests' own Spring context has created the schema, and
 * runs until the JVM ends.
 */
public class RunningProgram {

	private static final ObjectMapper JSON = new ObjectMapper();

	private static Server server;

	private static WebAppContext webapp;

	/** Starts the program unless it is already listening. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		// the program's context keeps the schema and data that the tests' context created
		String ddl = System.getProperty("hibernate.hbm2ddl.auto");
		System.setProperty("hibernate.hbm2ddl.auto", "update");
		try {
			server = new Server(0);
			webapp = new WebAppContext("001_com/src/main/webapp", "/taioa8");
			// the program's classes load in the web application's own class loader, as in a container
			webapp.setExtraClasspath(SysContext.class.getProtectionDomain().getCodeSource().getLocation().getPath());
			// its class path lists the libraries, as WEB-INF/lib does (MyClient compiles the WSDL against
			// it); they load from the tests' class loader all the same
			List<URL> libraries = new ArrayList<URL>();
			for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
				libraries.add(new File(path).toURI().toURL());
			}
			webapp.setClassLoader(new WebAppClassLoader(new URLClassLoader(libraries.toArray(new URL[0]),
					RunningProgram.class.getClassLoader()) {
				@Override
				public Enumeration<URL> findResources(String name) {
					return Collections.emptyEnumeration();
				}
			}, webapp));
			webapp.setThrowUnavailableOnStartupException(true);
			server.setHandler(webapp);
			server.start();
		} finally {
			if (ddl == null) {
				System.clearProperty("hibernate.hbm2ddl.auto");
			} else {
				System.setProperty("hibernate.hbm2ddl.auto", ddl);
			}
		}
	}

	/** The address of a path of the program, e.g. url("http", "/router"). */
	public static String url(String scheme, String path) {
		return scheme + "://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/taioa8" + path;
	}

	/** Signs in through Login.userLogin over HTTP; answers the session cookie, or null if refused. */
	public static String signIn(String username, String password) throws Exception {
		HttpURLConnection http = post(null, "application/x-www-form-urlencoded",
				"extAction=login&extMethod=userLogin&extType=rpc&extTID=1&extUpload=false&username="
						+ URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
		Map<String, Object> answer = JSON.readValue(http.getInputStream(), Map.class);
		String cookie = http.getHeaderField("Set-Cookie");
		return Boolean.TRUE.equals(((Map<String, Object>) answer.get("result")).get("success"))
				? cookie.substring(0, cookie.indexOf(';')) : null;
	}

	/** An Ext Direct rpc call over HTTP in the session of a cookie; answers the whole response. */
	public static Map<String, Object> rpc(String cookie, String action, String method, Object... data)
			throws Exception {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("action", action);
		request.put("method", method);
		request.put("data", data.length == 0 ? null : Arrays.asList(data));
		request.put("type", "rpc");
		request.put("tid", 1);
		Object answer = JSON.readValue(post(cookie, "application/json", JSON.writeValueAsString(request))
				.getInputStream(), Object.class);
		// some answers come as a batch of one
		return (Map<String, Object>) (answer instanceof List ? ((List) answer).get(0) : answer);
	}

	private static HttpURLConnection post(String cookie, String contentType, String body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url("http", "/router")).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", contentType);
		if (cookie != null) {
			http.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		return http;
	}

	/** A bean of the running program's own Spring context (of its class loader: call it by name). */
	public static Object bean(String name) {
		return WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext()).getBean(name);
	}

	/** Ends the HTTP session of a cookie as the container does when it expires. */
	public static void endSession(String cookie) {
		String id = webapp.getSessionHandler().getSessionIdManager().getId(cookie.substring(cookie.indexOf('=') + 1));
		webapp.getSessionHandler().getSession(id).invalidate();
	}

	/** Opens a websocket of the program (url from url("ws", ...)) with a session cookie (or none). */
	public static Channel connect(WebSocketClient client, String url, String cookie) throws Exception {
		Channel channel = new Channel();
		WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
		if (cookie != null) {
			headers.add("Cookie", cookie);
		}
		channel.session = client.doHandshake(channel, headers, URI.create(url)).get(10, TimeUnit.SECONDS);
		return channel;
	}

	/** A websocket client: the frames it received and whether the program closed it. */
	public static class Channel extends TextWebSocketHandler {

		public final BlockingQueue<String> frames = new LinkedBlockingQueue<String>();

		public final CountDownLatch closed = new CountDownLatch(1);

		public WebSocketSession session;

		@Override
		protected void handleTextMessage(WebSocketSession session, TextMessage message) {
			frames.add(message.getPayload());
		}

		@Override
		public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
			closed.countDown();
		}

		/** The next frame, waiting up to ten seconds. */
		public String next() throws InterruptedException {
			return frames.poll(10, TimeUnit.SECONDS);
		}
	}
}
