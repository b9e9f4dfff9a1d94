/*
 * Drives the meeting controller through Ext Direct calls on the in-process client. Tests switch to
 * new users with signIn and back to the admin with newSession and login. savePlan books a meeting
 * a given number of days from today, and board and planOf find bookings on getMeetingInfo by
 * subject. The codes from saveSeting, saveRoom, savePlan and deletePlan are asserted directly.
 * Some tests change meetingset through db() to set up booking windows that the controller then
 * checks.
 */
package com.ralnozo.oa.meeting.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnozo.oa.DirectTest;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Meeting settings, rooms, bookings on the board and their cancelling.
 */
public class MeetingTest extends DirectTest {

	/**
	 * The admin's user id, as saveSeting takes it in the comma-separated manager list.
	 */
	private static final String ADMIN = "1000001000001000001";

	@Test
	public void adminSavesTheSettings() throws Exception {
		login();
		String manager = newUser("meetManager");
		// Arguments are the manager ids joined with commas, the booking window in days, and a
		// token. The answer echoes the first two.
		Map<String, Object> saved = call("meetingController", "saveSeting", ADMIN + "," + manager, 3, token());
		assertEquals(100, saved.get("code"));
		assertEquals(ADMIN + "," + manager, saved.get("managerIds"));
		assertEquals(3, saved.get("days"));
		// the account keeps one settings row, which a second save changes
		call("meetingController", "saveSeting", manager, 5, token());
		Map<String, Object> info = call("meetingController", "getMeetingInfo");
		assertEquals(manager, info.get("managerIds"));
		assertEquals(5, info.get("days"));
		assertEquals(Integer.valueOf(1), db().queryForObject("select count(*) from meetingset", Integer.class));

		signIn("meetManager");
		// Being listed as a manager is not enough. The manager's save answers 0, and the days stay
		// at 5.
		assertEquals(0, ((Map<String, Object>) call("meetingController", "saveSeting", manager, 9, token())).get("code"));
		assertEquals(5, ((Map<String, Object>) call("meetingController", "getMeetingInfo")).get("days"));
	}

	@Test
	public void adminAddsEditsListsAndDeletesRooms() throws Exception {
		login();
		newUser("meetRoomUser");
		// Room B, number 2, is saved first. The board's room names still put Room A, number 1,
		// before it.
		assertEquals(100, saveRoom(null, 2, "Room B"));
		assertEquals(100, saveRoom(null, 1, "Room A"));
		Map<String, Object> roomB = roomNamed("Room B");
		assertEquals("Room B", roomB.get("name"));
		assertEquals("20", roomB.get("size"));
		assertEquals("projector", roomB.get("facility"));
		List<String> names = (List<String>) ((Map<String, Object>) call("meetingController", "getMeetingInfo")).get("rooms");
		assertTrue(names.indexOf("Room A") < names.indexOf("Room B"));

		// a name is taken once in the account, by a new room or a renamed one
		assertEquals(50, saveRoom(null, 3, "Room A"));
		String idB = (String) roomB.get("id");
		assertEquals(50, saveRoom(idB, 2, "Room A"));
		// Keeping its own name is no clash, so Room B saves with its new number 4.
		assertEquals(100, saveRoom(idB, 4, "Room B"));
		assertEquals(4, roomNamed("Room B").get("number"));

		signIn("meetRoomUser");
		// A plain user is refused with 0 both adding and deleting rooms.
		assertEquals(0, saveRoom(null, 5, "Room C"));
		assertEquals(0, ((Map<String, Object>) call("meetingController", "deleteRooms", idB, token())).get("code"));
		newSession();
		login();
		String idA = (String) roomNamed("Room A").get("id");
		// Room ids are joined with ':'. Room C was never created, so all three are absent
		// afterwards.
		assertEquals(100, ((Map<String, Object>) call("meetingController", "deleteRooms", idA + ":" + idB, token())).get("code"));
		assertEquals(null, roomNamed("Room A"));
		assertEquals(null, roomNamed("Room B"));
		assertEquals(null, roomNamed("Room C"));
	}

	@Test
	public void bookingInAFreeRoomIsShownOnTheBoard() throws Exception {
		login();
		// No managers, and a three-day window.
		call("meetingController", "saveSeting", "", 3, token());
		assertEquals(100, savePlan(null, "Board Room", 0, "09:00", "board meeting"));
		Map<String, Object> shown = planOf((List<Map<String, Object>>) ((Map<String, Object>) call("meetingController",
				"getMeetingInfo")).get("list"), "board meeting");
		assertEquals("am", shown.get("timeStep"));
		assertEquals("Board Room", shown.get("room"));
		assertEquals("admin", shown.get("creator"));
		assertEquals("boss", shown.get("leader"));
		// The meeting list, sorted on m.date, shows the same booking by id.
		Map<String, Object> listed = planOf(records(store("meetingController", "meetingList", "m.date")), "board meeting");
		assertEquals(shown.get("id"), listed.get("id"));
	}

	@Test
	public void aRoomIsBookedOncePerTimeStepWithinTheWindow() throws Exception {
		login();
		call("meetingController", "saveSeting", "", 3, token());
		// In one room on one day, 08:00 and 11:59 share a step, and 12:00 and 17:00 share another,
		// so the second of each pair answers 50. 18:00 opens a third step, and another room or day
		// does not clash.
		assertEquals(100, savePlan(null, "Step Room", 1, "08:00", "morning"));
		assertEquals(50, savePlan(null, "Step Room", 1, "11:59", "also morning"));
		assertEquals(100, savePlan(null, "Step Room", 1, "12:00", "afternoon"));
		assertEquals(50, savePlan(null, "Step Room", 1, "17:00", "also afternoon"));
		assertEquals(100, savePlan(null, "Step Room", 1, "18:00", "night"));
		assertEquals(100, savePlan(null, "Other Room", 1, "08:00", "elsewhere"));
		assertEquals(100, savePlan(null, "Step Room", 2, "08:00", "next day"));
		// the window is [today, today + days)
		assertEquals(30, savePlan(null, "Step Room", -1, "08:00", "yesterday"));
		assertEquals(30, savePlan(null, "Step Room", 3, "08:00", "too late"));
		// without settings the booking window is the one the board reports
		db().update("delete from meetingset");
		// With no settings row the board reports four days, so inDays 3 is accepted and 4 refused.
		assertEquals(4, ((Map<String, Object>) call("meetingController", "getMeetingInfo")).get("days"));
		assertEquals(100, savePlan(null, "Step Room", 3, "08:00", "last day"));
		assertEquals(30, savePlan(null, "Step Room", 4, "08:00", "past the window"));
		// settings saved without a day count keep that window
		call("meetingController", "saveSeting", "", null, token());
		// Saving a null day count still reports four days.
		assertEquals(4, ((Map<String, Object>) call("meetingController", "getMeetingInfo")).get("days"));
		assertEquals(100, savePlan(null, "Step Room", 3, "12:00", "no day count"));
		assertEquals(30, savePlan(null, "Step Room", 4, "12:00", "still past the window"));
	}

	@Test
	public void theCreatorOrAManagerChangesABooking() throws Exception {
		login();
		String manager = newUser("meetBoss");
		newUser("meetOwner");
		// meetBoss is the only manager, so the admin is neither manager nor creator of the booking
		// below.
		call("meetingController", "saveSeting", manager, 3, token());
		// Takes day 2's 14:00 step, which the move to 15:00 later clashes with.
		savePlan(null, "Edit Room", 2, "14:00", "taken");
		signIn("meetOwner");
		assertEquals(100, savePlan(null, "Edit Room", 2, "09:00", "owned", "meetOwner"));
		String id = (String) planOf(board(), "owned").get("id");
		// in its own time step a booking keeps its place
		assertEquals(100, savePlan(id, "Edit Room", 2, "10:00", "owned", "meetOwner"));
		assertEquals(50, savePlan(id, "Edit Room", 2, "15:00", "owned", "meetOwner"));
		assertEquals(100, savePlan(id, "Edit Room", 1, "10:00", "owned", "meetOwner"));

		newSession();
		login();
		// Neither creator nor manager, the admin gets 0. An id with no booking also gets 0.
		assertEquals(0, savePlan(id, "Edit Room", 1, "10:00", "by admin"));
		assertEquals(0, savePlan("999999", "Edit Room", 1, "10:00", "no such meeting"));
		signIn("meetBoss");
		// The manager moves it to 19:00, the night step. Its old subject no longer appears, so the
		// edit replaced the booking rather than adding one.
		assertEquals(100, savePlan(id, "Edit Room", 1, "19:00", "moved by manager", "meetOwner"));
		Map<String, Object> moved = planOf(board(), "moved by manager");
		assertEquals("night", moved.get("timeStep"));
		assertEquals(null, planOf(board(), "owned"));
	}

	@Test
	public void theCreatorCancelsABookingOthersCannot() throws Exception {
		login();
		newUser("meetCanceller");
		call("meetingController", "saveSeting", "", 3, token());
		savePlan(null, "Cancel Room", 0, "09:00", "by admin");
		signIn("meetCanceller");
		savePlan(null, "Cancel Room", 0, "14:00", "by user", "meetCanceller");
		savePlan(null, "Cancel Room", 2, "14:00", "later", "meetCanceller");
		String adminPlan = (String) planOf(board(), "by admin").get("id");
		String userPlan = (String) planOf(board(), "by user").get("id");
		String laterPlan = (String) planOf(board(), "later").get("id");
		// a meeting past a window that has since shrunk stays too
		db().update("update meetingset set days=1");

		// The window was cut to one day, so "later" lies past it. One call with three ':'-joined
		// ids answers 100 yet removes only the user's own booking inside the window.
		assertEquals(100, ((Map<String, Object>) call("meetingController", "deletePlan",
				adminPlan + ":" + userPlan + ":" + laterPlan, token())).get("code"));
		assertEquals(null, planOf(board(), "by user"));
		assertEquals(adminPlan, planOf(board(), "by admin").get("id"));
		assertEquals(laterPlan, planOf(board(), "later").get("id"));
	}

	private void signIn(String shortname) throws Exception {
		newSession();
		assertTrue(login(shortname, "pw"));
	}

	/**
	 * Every room gets the same size, facility and empty description, and the answer's code is
	 * returned.
	 */
	private int saveRoom(String id, int number, String name) throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("number", number);
		values.put("name", name);
		values.put("size", "20");
		values.put("facility", "projector");
		values.put("descr", "");
		return (Integer) ((Map<String, Object>) call("meetingController", "saveRoom", id, values, token())).get("code");
	}

	private Map<String, Object> roomNamed(String name) throws Exception {
		// Returns the first room with that name in the list sorted on number, or null.
		for (Map<String, Object> room : records(store("meetingController", "meetingRoomList", "m.number"))) {
			if (name.equals(room.get("name"))) {
				return room;
			}
		}
		return null;
	}

	private int savePlan(String id, String room, int inDays, String time, String subject) throws Exception {
		// Bookings default to admin as creator.
		return savePlan(id, room, inDays, time, subject, "admin");
	}

	/** Books (or changes) a meeting in the given room, inDays from today at the given time. */
	private int savePlan(String id, String room, int inDays, String time, String subject, String creator)
			throws Exception {
		// starttime is the date, a 'T' and the time, so inDays 1 with "08:00" gives tomorrow's
		// date followed by T08:00.
		String date = LocalDate.now().plusDays(inDays).toString();
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("leader", "boss");
		values.put("creator", creator);
		values.put("room", room);
		values.put("subject", subject);
		values.put("descr", "");
		values.put("date", date);
		values.put("starttime", date + "T" + time);
		// A null id adds a booking, and an existing id changes it.
		return (Integer) ((Map<String, Object>) call("meetingController", "savePlan", id, values, token())).get("code");
	}

	private List<Map<String, Object>> board() throws Exception {
		return (List<Map<String, Object>>) ((Map<String, Object>) call("meetingController", "getMeetingInfo")).get("list");
	}

	/**
	 * Returns the first plan with that subject, or null, which tests use to show a booking is
	 * gone.
	 */
	private static Map<String, Object> planOf(List<Map<String, Object>> plans, String subject) {
		for (Map<String, Object> plan : plans) {
			if (subject.equals(plan.get("subject"))) {
				return plan;
			}
		}
		return null;
	}
}
