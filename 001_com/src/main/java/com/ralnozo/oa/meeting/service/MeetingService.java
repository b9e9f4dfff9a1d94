/*
 * Meeting-room scheduling for the current account, where every query filters on
 * SysContext.getAccountId(). It lists upcoming meetings and rooms, books, edits and deletes
 * meetings, and maintains rooms and the one settings row per account. A booking parses the date
 * and start time and checks the date against the booking window from getDays. It then derives a
 * half-day slot from the start hour and refuses the booking when that room already has a meeting
 * in that date and slot. Meeting edits and deletes need the creator's name or a manager role; room
 * and settings changes need organizService.isAdministrator(). Callers get a map whose "code" is
 * 100 on success, 0 when refused or not found, 30 outside the window and 50 on a slot clash or
 * duplicate room name.
 */
package com.ralnozo.oa.meeting.service;

import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.bean.SortInfo;

import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.meeting.dao.MeetingDao;
import com.ralnozo.oa.meeting.dao.MeetingRoomDao;
import com.ralnozo.oa.meeting.dao.MeetingSetDao;
import com.ralnozo.oa.meeting.model.Meeting;
import com.ralnozo.oa.meeting.model.MeetingRoom;
import com.ralnozo.oa.meeting.model.MeetingSet;
import com.ralnozo.oa.organiz.service.OrganizService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class MeetingService {
	
	@Autowired
	private MeetingDao meetingDao;
	
	@Autowired
	private MeetingRoomDao meetingRoomDao;
	
	@Autowired
	private MeetingSetDao meetingSetDao;
	
	@Autowired
	private OrganizService organizService;

	@SuppressWarnings("rawtypes")
	public Map getMeetingInfo() {
		Map result = new HashMap();
		
		String hql="select new map(cast(m.id as string) as id,m.date as date,m.timeStep as timeStep,m.starttime as starttime,"
				+"m.endtime as endtime,m.room as room,m.subject as subject,m.descr as descr,"
				+"m.leader as leader,m.creator as creator,m.createtime as createtime) from com.ralnozo.oa.meeting.model.Meeting as m where m.accountId=? and m.date>=? order by m.date asc,m.starttime asc";
		
		String accountId=SysContext.getAccountId();
		
		// Truncates now to local midnight, then steps back two days: a call at 15:30 on day D
		// queries date >= D-2 00:00, so meetings of the last two days are still listed.
		Date now=new Date();
		Calendar cal=Calendar.getInstance();
		cal.setTime(now);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date date=cal.getTime();
		date=addDate(date,-2);
		
		List list=meetingDao.find(hql, accountId,date);
		result.put("list", list);
		
		String hql1="select m.name from com.ralnozo.oa.meeting.model.MeetingRoom as m where m.accountId=? order by m.number asc";
		List rooms=meetingRoomDao.find(hql1,accountId);
		result.put("rooms", rooms);
		
		// Defaults sent when the account has no settings row: an empty manager string and 4 days,
		// the same fallback getDays uses.
		String managerIds="";
		Integer days=4;
		String hql2="from com.ralnozo.oa.meeting.model.MeetingSet as m where m.accountId=?";
		List list2=meetingSetDao.find(hql2,accountId);
		// Only the first settings row is read, as in getDays and isManager.
		if(list2.size()!=0) {
			MeetingSet ms=(MeetingSet)list2.get(0);
			managerIds=ms.getManagerids();
			if(ms.getDays()!=null)
				days=ms.getDays();
		}
		result.put("managerIds", managerIds);
		result.put("days", days);
		
		result.put("code", 100);
		return result;
	}

	@SuppressWarnings("rawtypes")
	public Map savePlan(String idStr, Map values) throws ParseException {
		Map result = new HashMap();
		
		String accountId=SysContext.getAccountId();
		
		String leader=(String)values.get("leader");
		String creator=(String)values.get("creator");
		String room=(String)values.get("room");
		String subject=(String)values.get("subject");
		String descr=(String)values.get("descr");
		
		// The date must look like yyyy-MM-dd and the start time like yyyy-MM-dd'T'HH:mm; a string
		// that fails to parse ends the call with ParseException.
		DateFormat format=new SimpleDateFormat("yyyy-MM-dd");
		String date0=(String)values.get("date");
		Date date=date0!=null?format.parse(date0):null;//把安排日期的格式：yyyy-MM-dd转成Date类型对象
		
		DateFormat format1=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		String starttime0=(String)values.get("starttime");
		Date starttime=starttime0!=null?format1.parse(starttime0):null;//把开始时间的格式：yyyy-MM-ddThh:mm转成Date类型对象
		
		// The date must be present here, because isDays compares it directly.
		Integer days=getDays();//只能安排days指定天数内的会议
		if(!isDays(date,days)){//安排时间在当前时间之前或者days指定天数之外，返回不成功标志30
			result.put("code", 30);
			return result;
		}
		
		// Slot from the hour of starttime, which must be set: 09:30 gives am, 12:00 gives pm, and
		// 19:00 passes both tests, ending as night.
		Calendar cal=Calendar.getInstance();
		cal.setTime(starttime);
		int hour=cal.get(Calendar.HOUR_OF_DAY);
		
		String timeStep="am";
		if(hour>=12)
			timeStep="pm";
		if(hour>=18)
			timeStep="night";
		//上午为12:00之前,下午12:00-18:00,晚间为18:00之后
		
		if(idStr==null){//新增
			// Clashes are per date, slot and room name, not per exact times: bookings at 08:00 and
			// 11:00 in the same room on the same day clash as both are am.
			boolean is=isOccupy(date, timeStep,room);
			if(is){//已被占用，返回不成功标志50
				result.put("code", 50);
				return result;
			}
			Meeting m=meetingDao.newEntity();
			m.setAccountId(accountId);
			m.setDate(date);
			m.setTimeStep(timeStep);
			m.setStarttime(starttime);
			m.setRoom(room);
			m.setLeader(leader);
			m.setCreator(creator);
			m.setSubject(subject);
			m.setDescr(descr);
			m.setCreatetime(new Date());
			meetingDao.save(m);
		}
		else{//修改
			// A non-numeric id throws NumberFormatException; an id from another account comes back
			// null from getMeeting and yields code 0.
			Long id=Long.valueOf(idStr);
			Meeting m=getMeeting(id);
			if(m==null){
				result.put("code", 0);
				return result;
			}
			String userName=SysContext.getUser().getName();
			// Editing is allowed for managers or for the user whose name equals the stored
			// creator; the creator field is then overwritten with the submitted value.
			if(!isManager()&&!userName.equals(m.getCreator())){//既不是管理者也不是创建者，返回
				result.put("code", 0);
				return result;
			}
			
			// With date, slot and room unchanged the occupancy check is skipped, since the only
			// match would be this meeting itself and the edit would always be refused.
			if(m.getDate().equals(date)&&m.getTimeStep().equals(timeStep)&&m.getRoom().equals(room)){//时间和房间没变
				m.setAccountId(accountId);
				m.setStarttime(starttime);
				m.setLeader(leader);
				m.setCreator(creator);
				m.setSubject(subject);
				m.setDescr(descr);
				meetingDao.update(m);
			}
			else{
				// With any of the three keys changed, this meeting cannot match its own query, so
				// a hit means another meeting holds the new slot.
				boolean is=isOccupy(date, timeStep, room);
				if(is){//已被占用，返回不成功标志50
					result.put("code", 50);
					return result;
				}
				m.setAccountId(accountId);
				m.setDate(date);
				m.setTimeStep(timeStep);
				m.setStarttime(starttime);
				m.setRoom(room);
				m.setLeader(leader);
				m.setCreator(creator);
				m.setSubject(subject);
				m.setDescr(descr);
				meetingDao.update(m);
			}
		}
		
		result.put("code", 100);
		return result;
	}

	/**
	 * Room is matched by its name string, the same value Meeting stores.
	 */
	private boolean isOccupy(Date date, String timeStep, String room) {//房间是否被占用判断
		boolean is=false;
		String hql="from com.ralnozo.oa.meeting.model.Meeting as m where m.accountId=? and m.date=? and m.timeStep=? and m.room=?";
		String accountId=SysContext.getAccountId();
		List list=meetingDao.find(hql, accountId,date,timeStep,room);
		if(list.size()>0)
			is=true;
		return is;
	}
	
	@SuppressWarnings("rawtypes")
	private Meeting getMeeting(Long id) {//按id查当前账套的会议
		// Filtering on the account as well as the id makes ids from other accounts read as absent.
		String hql="from com.ralnozo.oa.meeting.model.Meeting as m where m.id=? and m.accountId=?";
		List list=meetingDao.find(hql, id, SysContext.getAccountId());
		return list.size()>0?(Meeting)list.get(0):null;
	}
	
	@SuppressWarnings("rawtypes")
	private MeetingRoom getMeetingRoom(Long id) {//按id查当前账套的会议室
		String hql="from com.ralnozo.oa.meeting.model.MeetingRoom as m where m.id=? and m.accountId=?";
		List list=meetingRoomDao.find(hql, id, SysContext.getAccountId());
		return list.size()>0?(MeetingRoom)list.get(0):null;
	}
	
	/**
	 * False when the account has no settings row or an empty manager string; otherwise true if any
	 * of the user's role ids appears in managerIds.
	 */
	private boolean isManager() {//当前用户是否会议室管理员
		boolean is=false;
		
		String accountId=SysContext.getAccountId();
		String hql="from com.ralnozo.oa.meeting.model.MeetingSet as m where m.accountId=?";
		List list=meetingSetDao.find(hql, accountId);
		if(list.size()==0) {//没有设置
			return is;
		}
		
		MeetingSet ms=(MeetingSet)list.get(0);
		String managerIds=ms.getManagerids();
		
		if(managerIds==null||managerIds.length()==0) {
			return is;
		}
		
		Long userid=SysContext.getUser().getId();
		List<Long> list1=organizService.getRoleid(userid);
		for(int i=0;i<list1.size();i++) {
			String r=String.valueOf(list1.get(i));
			// The lookarounds forbid a digit on either side, so role 12 matches in "5,12,7" but
			// not in "112,120"; (?s) lets the dots cross line breaks.
			if(managerIds.matches("(?s).*(?<![0-9])"+r+"(?![0-9]).*")) {
				is=true;
				break;
			}
		}
		return is;
	}
	
	/**
	 * Half-open range from today 00:00 up to, but not including, today+days 00:00. With days=4 a
	 * date of today through today+3 passes and today+4 fails; days=0 lets no date pass.
	 */
	private boolean isDays(Date date,Integer days) {//日期是否在今天起days天之内
		boolean is=false;
		
		Calendar cal=Calendar.getInstance();
		cal.setTime(new Date());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);//当前时间的日期部分，时间部分为0:0:0:0
		
		Date date0=cal.getTime();
		Date date1=addDate(date0,days);
		
		if(date.compareTo(date0)>=0&&date.compareTo(date1)<0)
			is=true;
		return is;
	}

	/**
	 * Returns the stored days, or 4 when there is no settings row or its days is null.
	 */
	private Integer getDays() {//查会议安排的提前天数
		String accountId=SysContext.getAccountId();
		String hql="from com.ralnozo.oa.meeting.model.MeetingSet as m where m.accountId=?";
		List list=meetingSetDao.find(hql, accountId);
		Integer days=4;
		if(list.size()!=0) {
			MeetingSet ms=(MeetingSet)list.get(0);
			if(ms.getDays()!=null)//未设天数时同未设置，取4天
				days=ms.getDays();
		}
		return days;
	}

	@SuppressWarnings({"rawtypes"})
	public Map deletePlan(String ids) {
		Map result = new HashMap();

		String userName=SysContext.getUser().getName();
		// Manager status and window are read once, before the loop, and reused for every id.
		boolean isManager=isManager();
		Integer days=getDays();
		
		String[] arr=ids.split(":");
		for(int i=0;i<arr.length;i++){
			Long id=Long.valueOf(arr[i]);
			Meeting m=getMeeting(id);
			if(m!=null){
				if(isManager||userName.equals(m.getCreator())){
					// Meetings dated before today are still listed, yet this test stops their
					// deletion, as it does for meetings beyond the window.
					if(isDays(m.getDate(),days))//超过提前天数的会议不能删除
						meetingDao.delete(id);
				}
			}	
		}
			
		result.put("code", 100);
		return result;
	}

	@SuppressWarnings("rawtypes")
	public ExtDirectStoreResult meetingList(ExtDirectStoreReadRequest request) {
		
		String hql = "select new map(cast(m.id as string) as id,m.date as date,m.timeStep as timeStep,m.starttime as starttime,"
				+"m.endtime as endtime,m.room as room,m.subject as subject,m.descr as descr,"
				+"m.leader as leader,m.creator as creator,m.createtime as createtime) from com.ralnozo.oa.meeting.model.Meeting as m where m.accountId=? and m.date>=?";
		
		String orderby = " order by m.date asc,m.starttime asc";
		List sorters = request.getSorters();
		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for(int i=0;i<sorters.size();i++) {
				SortInfo sortInfo=(SortInfo)sorters.get(i);
				String property=sortInfo.getProperty();
				// Only names made of letters, digits, underscore and dot enter the HQL; anything
				// else, or null, sorts by m.id.
				if(property==null||!property.matches("[A-Za-z0-9_.]+"))//只允许属性名进入查询语句
					property="m.id";
				orderby +=property+" "+sortInfo.getDirection().getName();
				if(i!=sorters.size()-1)
					orderby +=",";
			}
		}
		hql += orderby;
		
		String accountId=SysContext.getAccountId();
		
		Date now=new Date();
		Calendar cal=Calendar.getInstance();
		cal.setTime(now);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date date=cal.getTime();
		date=addDate(date,-2);
		
		// The total and the page use the same HQL and parameters, so the count agrees with the
		// rows paged by start and limit.
		int total=meetingDao.getTotal(hql, accountId,date);
		int start = request.getStart();
		int limit = request.getLimit();
		List list=meetingDao.findByPage(hql, start, limit, accountId,date);
		
		return new ExtDirectStoreResult(total,list);
	}
	
	/**
	 * Adds day times 86,400,000 ms; casting to long before multiplying keeps large day counts from
	 * overflowing int, and -2 gives -172,800,000 ms.
	 */
	private Date addDate(Date date,Integer day){//时间加天数，返回Date
		long time=date.getTime();
		long time1=(long)day*24*60*60*1000;
		time=time+time1;
		return new Date(time);
	}

	@SuppressWarnings("rawtypes")
	public ExtDirectStoreResult meetingRoomList(ExtDirectStoreReadRequest request) {
		String hql = "select new map(cast(m.id as string) as id,"
				+"m.number as number,m.name as name,m.size as size,"
				+"m.facility as facility,m.descr as descr"
				+") from com.ralnozo.oa.meeting.model.MeetingRoom as m where m.accountId=?";
		
		String orderby = " order by m.number asc";
		List sorters = request.getSorters();
		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for(int i=0;i<sorters.size();i++) {
				SortInfo sortInfo=(SortInfo)sorters.get(i);
				String property=sortInfo.getProperty();
				if(property==null||!property.matches("[A-Za-z0-9_.]+"))//只允许属性名进入查询语句
					property="m.id";
				orderby +=property+" "+sortInfo.getDirection().getName();
				if(i!=sorters.size()-1)
					orderby +=",";
			}
		}
		hql += orderby;
		
		String accountId=SysContext.getAccountId();
		
		int total=meetingRoomDao.getTotal(hql, accountId);
		int start = request.getStart();
		int limit = request.getLimit();
		List list=meetingRoomDao.findByPage(hql, start, limit, accountId);
		
		return new ExtDirectStoreResult(total,list);
	}

	@SuppressWarnings("rawtypes")
	public Map saveRoom(String idStr, Map values) {
		Map result = new HashMap();
		
		boolean isAdmin=organizService.isAdministrator();
		if(!isAdmin) {
			result.put("code", 0);
			return result;
		}
		
		Integer number=values.get("number")!=null?(Integer)values.get("number"):0;
		String name=(String)values.get("name");
		String size=(String)values.get("size");
		String facility=(String)values.get("facility");
		String descr=(String)values.get("descr");
		
		String hql="from com.ralnozo.oa.meeting.model.MeetingRoom as m where m.accountId=? and m.name=?";
		String accountId=SysContext.getAccountId();
		// The name lookup runs before the branch: adding fails on any match, editing fails only
		// when the match has another id, so keeping a room's own name works.
		List<MeetingRoom> list=meetingRoomDao.find(hql, accountId,name);
		
		if(idStr==null){//新增
			if(list.size()!=0){//会议室名重复
				result.put("code", 50);
				return result;
			}
			
			MeetingRoom mr=meetingRoomDao.newEntity();
			mr.setAccountId(accountId);
			mr.setNumber(number);
			mr.setName(name);
			mr.setSize(size);
			mr.setFacility(facility);
			mr.setDescr(descr);
			meetingRoomDao.save(mr);
		}
		else{//修改
			Long id=Long.valueOf(idStr);
			MeetingRoom mr=getMeetingRoom(id);
			// An edit whose id is not found changes nothing yet still returns code 100.
			if(mr!=null){
				if(list.size()>0&&!id.equals(list.get(0).getId())){//会议室名重复
					result.put("code", 50);
					return result;
				}
				
				mr.setNumber(number);
				mr.setName(name);
				mr.setSize(size);
				mr.setFacility(facility);
				mr.setDescr(descr);
				meetingRoomDao.update(mr);
			}
		}
		
		result.put("code", 100);
		return result;
	}

	@SuppressWarnings("rawtypes")
	public Map deleteRooms(String ids) {
		Map result = new HashMap();
		
		boolean isAdmin=organizService.isAdministrator();
		if(!isAdmin) {
			result.put("code", 0);
			return result;
		}
		
		SysContext.getAccountId();
		
		String[] arr=ids.split(":");
		for(int i=0;i<arr.length;i++){
			Long id=Long.valueOf(arr[i]);
			MeetingRoom mr=getMeetingRoom(id);
			if(mr!=null){
				meetingRoomDao.delete(id);
			}	
		}
				
		result.put("code", 100);
		return result;
	}

	@SuppressWarnings("rawtypes")
	public Map saveSeting(String managerIds, Integer days) {
		Map result=new HashMap();
		
		boolean isAdmin=organizService.isAdministrator();
		if(!isAdmin) {
			result.put("code", 0);
			return result;
		}
		
		String ids=organizService.convertIds(managerIds);
		
		String accountId=SysContext.getAccountId();
		String hql="from com.ralnozo.oa.meeting.model.MeetingSet as m where m.accountId=?";
		List list=meetingSetDao.find(hql, accountId);
		if(list.size()==0) {
			MeetingSet ms=meetingSetDao.newEntity();
			ms.setAccountId(accountId);
			ms.setManagerids(ids);
			ms.setDays(days);
			meetingSetDao.save(ms);
		}
		else {
			MeetingSet ms=(MeetingSet)list.get(0);
			ms.setManagerids(ids);
			ms.setDays(days);
			meetingSetDao.update(ms);
		}
		
		result.put("managerIds", ids);
		result.put("days", days);
		result.put("code", 100);
		return result;
	}

}
