package com.ralnozo.oa.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnozo.oa.DirectTest;
import com.ralnozo.oa.base.config.DirConfig;
import com.ralnozo.oa.im.websocket.MySocketHandler;

import java.io.File;
import java.sql.Timestamp;
import java.util.Map;

import org.junit.Test;

/**
 * The tasks the program runs by itself, called on its own MySchedule bean as the scheduler does.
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
}
