/*
 * Exposes meeting plans, meeting rooms and settings to Ext JS clients through Ext Direct, passing
 * every call to MeetingService. Each write method (savePlan, deletePlan, saveRoom, deleteRooms and
 * saveSeting) first passes the client's token to Token.validToken, then calls the service, then
 * puts a fresh token from Token.generateAndSaveToken into the returned map under "token".
 * getMeetingInfo and the two list methods take no token.
 */
package com.ralnozo.oa.meeting.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.meeting.service.MeetingService;

import java.text.ParseException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class MeetingController {
	@Autowired
	private MeetingService meetingService;

	@ExtDirectMethod
	public Map getMeetingInfo() {
		return meetingService.getMeetingInfo();
	}

	@ExtDirectMethod
	public Map savePlan(String idStr, Map values, String token) throws ParseException {
		// The token is checked before the service runs, and the service must return a mutable,
		// non-null map because put adds the new token to it; a ParseException from the service
		// passes through to the caller.
		Token.validToken(token);
		Map result = meetingService.savePlan(idStr, values);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map deletePlan(String ids, String token) {
		Token.validToken(token);
		Map result = meetingService.deletePlan(ids);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	/**
	 * STORE_READ lets an Ext JS store call this with its read request, and the service's
	 * ExtDirectStoreResult is returned unchanged.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult meetingList(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = meetingService.meetingList(request);
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult meetingRoomList(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = meetingService.meetingRoomList(request);
		return result;
	}

	@ExtDirectMethod
	public Map saveRoom(String idStr, Map values, String token) {
		Token.validToken(token);
		Map result = meetingService.saveRoom(idStr, values);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map deleteRooms(String ids, String token) {
		Token.validToken(token);
		Map result = meetingService.deleteRooms(ids);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

	@ExtDirectMethod
	public Map saveSeting(String managerIds, Integer days, String token) {
		Token.validToken(token);
		Map result = meetingService.saveSeting(managerIds, days);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}

}
