package com.ralnozo.oa.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnozo.oa.DirectTest;
import com.ralnozo.oa.RunningProgram;
import com.ralnozo.oa.RunningProgram.Channel;
import com.ralnozo.oa.base.config.DirConfig;
import com.ralnozo.oa.im.websocket.MySocketHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.client.jetty.JettyWebSocketClient;

/**
 * The tasks the program runs by itself, called on its own MySchedule bean as the scheduler does
 * (the websocket heartbeat on that of the program really listening, RunningProgram).
 */
public class MyScheduleTest extends DirectTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void cleanSystemRemovesWhatIsPastItsTimeAndKeepsTheRest() throws Exception {
		String[] tables = { "mailuid:date", "trash:deletetime", "message:createtime", "messagesent:createtime",
				"consign:endDate", "workin:endTime", "workin:createTime", "workinmy:endTime", "workinmy:createTime" };
		int[] oldDays = { 101, 91, 91, 91, 91, 31, 91, 8, 91 };
		for (int i = 0; i < tables.length; i++) {
			String[] t = tables[i].split(":");
			// mailuid has a generated id: its uid marks the row
			String key = t[0].equals("mailuid") ? "uid" : "id";
			for (String age : new String[] { "old", "new" }) {
				long days = age.equals("old") ? oldDays[i] : oldDays[i] - 2;
				db().update("insert into " + t[0] + " (" + key + ", " + t[1] + ") values (?, ?)", age + i,
						new Timestamp(System.currentTimeMillis() - days * DAY));
			}
		}
		db().update("update trash set userid=1000001000001000001 where id in ('old1', 'new1')");
		// an old trash mail takes its attachment file along
		File attach = new File(DirConfig.getMailAttachDir("1000001"), "oldtrashfile");
		attach.createNewFile();
		db().update("insert into attach (mailid, randomname, type) values ('old1', 'oldtrashfile', 0)");
		File[] temps = { new File(DirConfig.getCommonTempDir("1000001"), "t.txt"),
				new File(DirConfig.getWordTempDir("1000001"), "t.doc"), new File(DirConfig.getImageTempDir("1000001"), "t.png") };
		for (File temp : temps) {
			temp.createNewFile();
		}

		wac.getBean(MySchedule.class).cleanSystem();

		for (int i = 0; i < tables.length; i++) {
			String[] t = tables[i].split(":");
			String key = t[0].equals("mailuid") ? "uid" : "id";
			assertEquals(tables[i], "new" + i, db().queryForObject(
					"select " + key + " from " + t[0] + " where " + key + " in (?, ?)", String.class, "old" + i, "new" + i));
		}
		assertFalse(attach.exists());
		assertEquals(0, (int) db().queryForObject("select count(*) from attach where mailid='old1'", Integer.class));
		for (File temp : temps) {
			assertFalse(temp.exists());
			assertTrue(temp.getParentFile().exists());
		}
	}

	@Test
	public void monitoringKeepsTheLicenceStateInForce() {
		wac.getBean(MySchedule.class).monitoring();
		Map<String, ?> monitor = MySocketHandler.getMonitor();
		assertEquals(false, monitor.get("dog"));
		assertEquals(30001, monitor.get("lic"));
		assertEquals(false, monitor.get("timeStatus"));
		assertEquals(402, wac.getBean(MySocketHandler.class).taiVerify());
	}

	@Test
	public void checkWebsocketHeartClosesAChannelSilentSinceTheLastSweepAndKeepsALiveOne() throws Exception {
		login();
		newUser("heartLive");
		newUser("heartMute");
		RunningProgram.start();
		JettyWebSocketClient client = new JettyWebSocketClient();
		client.start();
		try {
			Channel live = connect(client, "heartLive");
			Channel mute = connect(client, "heartMute");
			// clear of the program's own sweep at second 0 of every fifth minute
			long toSweep = 300000 - System.currentTimeMillis() % 300000;
			if (toSweep < 5000) {
				Thread.sleep(toSweep + 1000);
			}
			// the running program's own bean, of its own class loader: called by name
			Object schedule = RunningProgram.bean("mySchedule");
			Method sweep = schedule.getClass().getMethod("checkWebsocketHeart");
			sweep.invoke(schedule);
			// both connected since the last sweep; then only one speaks
			assertTrue(live.session.isOpen() && mute.session.isOpen());
			live.session.sendMessage(new TextMessage("ping"));
			assertTrue(live.frames.poll(10, TimeUnit.SECONDS).startsWith("onlineCount@"));
			sweep.invoke(schedule);
			assertTrue(mute.closed.await(10, TimeUnit.SECONDS));
			// the live one is still answered
			live.session.sendMessage(new TextMessage("ping"));
			assertTrue(live.frames.poll(10, TimeUnit.SECONDS).startsWith("onlineCount@"));
			assertTrue(live.session.isOpen());
			live.session.close();
		} finally {
			client.stop();
		}
	}

	/** Opens /myHandler in a new session of the user in the running program; waits for its first frame. */
	private Channel connect(JettyWebSocketClient client, String user) throws Exception {
		Channel channel = RunningProgram.connect(client, RunningProgram.url("ws", "/myHandler"),
				RunningProgram.signIn(user, "pw"));
		assertTrue(channel.next().startsWith("onlineCount@"));
		return channel;
	}
}
