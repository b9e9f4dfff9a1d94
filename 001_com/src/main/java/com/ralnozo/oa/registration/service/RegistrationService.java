/*
 * Manages incoming (registration type 2) and outgoing (type 3) document registration records for
 * the current account, together with the role grants that decide who may manage or read each side.
 * Every public operation first checks the caller's roles against authority rows through
 * isXxxAuthority, then builds an HQL string limited to records whose id text starts with the
 * account id. The paged list methods store their filter map in the HTTP session, and the matching
 * download methods read it back, so a download exports what the last list call for that side
 * filtered. Saves and deletes check that an existing record belongs to the account and side before
 * changing it. saveManagerAndReader replaces grants per authority name and then returns the
 * refreshed view from getManagerAndReader.
 */
package com.ralnozo.oa.registration.service;

import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.bean.SortInfo;

import com.ralnozo.oa.base.dao.AuthorityDao;
import com.ralnozo.oa.base.model.Authority;
import com.ralnozo.oa.base.model.AuthorityId;
import com.ralnozo.oa.base.service.IdService;
import com.ralnozo.oa.base.util.ExcelUtil;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.dictionary.dao.WatersnDao;
import com.ralnozo.oa.dictionary.model.Watersn;
import com.ralnozo.oa.organiz.service.OrganizService;
import com.ralnozo.oa.registration.dao.RegistrationDao;
import com.ralnozo.oa.registration.model.Registration;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class RegistrationService {
	/**
	 * Reads and writes Registration rows; the list methods use its count and paging helpers, which
	 * take an HQL string and a named-parameter map.
	 */
	@Autowired
	private RegistrationDao registrationDao;
	/**
	 * Authority rows are keyed by AuthorityId(roleid, authority name); no account column is
	 * queried, and the account is matched as a prefix of the role id text.
	 */
	@Autowired
	private AuthorityDao authorityDao;
	@Autowired
	private OrganizService organizService;
	/**
	 * Supplies ids for new registrations; the queries here only find records whose id text begins
	 * with the account id.
	 */
	@Autowired
	private IdService idService;
	/**
	 * Numbering-rule rows that getType reads to derive a record's message type from its number.
	 */
	@Autowired
	private WatersnDao watersnDao;

	/**
	 * Returns one page of incoming (type 2) records for the grid, or an empty result with total 0
	 * when the user holds neither receive authority.
	 */
	public ExtDirectStoreResult inOfficialList(ExtDirectStoreReadRequest request) throws ParseException {
		// The empty then-branch means the call is allowed; only the else path returns early.
		if (this.isXxxAuthority("REGISTRATION_RECEIVE_MANAGER") || this.isXxxAuthority("REGISTRATION_RECEIVE_READER")) {
		} else {
			List list = new ArrayList();
			return new ExtDirectStoreResult(0, list);
		}
		// The id is cast to string both in the projection and in the where clause, where it is
		// prefix-matched against the account id.
		String hql = "select new map(cast(re.id as string) as id,"
				+ "re.receivenum as receivenum,re.receivetime as receivetime,re.messagenum as messagenum,re.security as security,"
				+ "re.registerdate as registerdate,re.messagetitle as messagetitle,"
				+ "re.messagecompany as messagecompany,re.fraction as fraction"
				+ ") from com.ralnozo.oa.registration.model.Registration re where cast(re.id as string) like :accountId and re.registrationtype=:type";
		Map params = new HashMap();
		String accountId = SysContext.getAccountId();
		// Account scoping is a prefix match: with account id "12" the pattern is "12%", so only
		// records whose id text starts with 12 are returned.
		params.put("accountId", accountId+"%");
		Long type = new Long(2);
		params.put("type", type);

		Map ep = request.getParams();
		Map fp = (Map) ep.get("findParam");
		HttpSession session = SysContext.getSession();
		// Stored even when null, so the next downloadInOfficialList call in this session exports
		// with exactly these filters, or with none.
		session.setAttribute("inOfficialListFindParam", fp);
		if (fp != null) {
			// Unlike the text fields, the presence of the key alone adds an exact-match condition,
			// whatever its value.
			if (fp.containsKey("messagetype")) {
				String messagetype = (String) fp.get("messagetype");
				hql += " and re.messagetype=:messagetype";
				params.put("messagetype", messagetype);
			}
			String messagenum = (String) fp.get("messagenum");
			if (messagenum != null && messagenum.length() != 0) {
				hql += " and re.messagenum like :messagenum";
				// Text filters are substring matches: the value is wrapped in % on both sides.
				params.put("messagenum", "%" + messagenum + "%");
			}
			String messagetitle = (String) fp.get("messagetitle");
			if (messagetitle != null && messagetitle.length() != 0) {
				hql += " and re.messagetitle like :messagetitle";
				params.put("messagetitle", "%" + messagetitle + "%");
			}
			String messagecompany = (String) fp.get("messagecompany");
			if (messagecompany != null && messagecompany.length() != 0) {
				hql += " and re.messagecompany like :messagecompany";
				params.put("messagecompany", "%" + messagecompany + "%");
			}

			// Dates arrive as yyyy-MM-dd strings; a malformed one raises ParseException out of the
			// method.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			String date1 = (String) fp.get("date1");
			if (date1 != null && date1.length() != 0) {
				Date d1 = format.parse(date1);
				hql += " and re.registerdate >= :d1";
				params.put("d1", d1);
			}
			String date2 = (String) fp.get("date2");
			if (date2 != null && date2.length() != 0) {
				Date d20 = format.parse(date2);
				// The upper bound is made exclusive of the following day: a date2 of day D becomes
				// the midnight after D, so records at any time on D still match.
				Date d2 = addDate(d20, 1);
				hql += " and re.registerdate < :d2";
				params.put("d2", d2);
			}
			String date3 = (String) fp.get("date3");
			if (date3 != null && date3.length() != 0) {
				// date3 and date4 give the same inclusive day range as date1 and date2, but on
				// receivetime instead of registerdate.
				Date d3 = format.parse(date3);
				hql += " and re.receivetime >= :d3";
				params.put("d3", d3);
			}
			String date4 = (String) fp.get("date4");
			if (date4 != null && date4.length() != 0) {
				Date d40 = format.parse(date4);
				Date d4 = addDate(d40, 1);
				hql += " and re.receivetime < :d4";
				params.put("d4", d4);
			}
		}

		// Newest receipt first by default; any client sorters replace this default entirely
		// instead of adding to it.
		String orderby = " order by re.receivetime desc";
		List sorters = request.getSorters();
		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				// the client-supplied property is reduced to a plain property path before entering the query
				String property = String.valueOf(sortInfo.getProperty()).replaceAll("[^\\w.]", "");
				// For sorters on receivenum then messagetitle the clause becomes " order by
				// receivenum X,messagetitle Y", with X and Y the direction names; properties are
				// used as sent, without the re. alias.
				orderby += property + " " + sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby += ",";
				}
			}
		}
		hql += orderby;

		// The total is counted over the same filtered query before paging, so the pager sees the
		// full match count, not the page size.
		int total = registrationDao.getTotalByNamedParam(hql, params);
		int start = request.getStart();
		int limit = request.getLimit();
		// start and limit come from the grid request and select the page of the ordered result.
		List list = registrationDao.findByPageAndNamedParams(hql, start, limit, params);
		return new ExtDirectStoreResult(total, list);
	}

	/**
	 * Writes the incoming list as an xlsx download; without a receive authority it returns without
	 * writing anything to the response.
	 */
	public void downloadInOfficialList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (this.isXxxAuthority("REGISTRATION_RECEIVE_MANAGER") || this.isXxxAuthority("REGISTRATION_RECEIVE_READER")) {
		} else {
			return;
		}
		HttpSession session = SysContext.getSession();
		// Filters come from the session, not from this request, so they reflect the last
		// inOfficialList call; null means no filters beyond account and type.
		Map fp = (Map) session.getAttribute("inOfficialListFindParam");

		// Selects only the six columns that the header list below maps to the sheet.
		String hql = "select new map("
				+ "re.receivenum as receivenum,re.receivetime as receivetime,re.messagenum as messagenum,"
				+ "re.registerdate as registerdate,re.messagetitle as messagetitle,"
				+ "re.messagecompany as messagecompany"
				+ ") from com.ralnozo.oa.registration.model.Registration re where cast(re.id as string) like :accountId and re.registrationtype=:type";
		Map params = new HashMap();
		String accountId = SysContext.getAccountId();
		params.put("accountId", accountId+"%");
		Long type = new Long(2);
		params.put("type", type);
		if (fp != null) {
			if (fp.containsKey("messagetype")) {
				String messagetype = (String) fp.get("messagetype");
				hql += " and re.messagetype=:messagetype";
				params.put("messagetype", messagetype);
			}
			String messagenum = (String) fp.get("messagenum");
			if (messagenum != null && messagenum.length() != 0) {
				hql += " and re.messagenum like :messagenum";
				params.put("messagenum", "%" + messagenum + "%");
			}
			String messagetitle = (String) fp.get("messagetitle");
			if (messagetitle != null && messagetitle.length() != 0) {
				hql += " and re.messagetitle like :messagetitle";
				params.put("messagetitle", "%" + messagetitle + "%");
			}
			String messagecompany = (String) fp.get("messagecompany");
			if (messagecompany != null && messagecompany.length() != 0) {
				hql += " and re.messagecompany like :messagecompany";
				params.put("messagecompany", "%" + messagecompany + "%");
			}

			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			String date1 = (String) fp.get("date1");
			if (date1 != null && date1.length() != 0) {
				Date d1 = format.parse(date1);
				hql += " and re.registerdate >= :d1";
				params.put("d1", d1);
			}
			String date2 = (String) fp.get("date2");
			if (date2 != null && date2.length() != 0) {
				Date d20 = format.parse(date2);
				Date d2 = addDate(d20, 1);
				hql += " and re.registerdate < :d2";
				params.put("d2", d2);
			}
			String date3 = (String) fp.get("date3");
			if (date3 != null && date3.length() != 0) {
				Date d3 = format.parse(date3);
				hql += " and re.receivetime >= :d3";
				params.put("d3", d3);
			}
			String date4 = (String) fp.get("date4");
			if (date4 != null && date4.length() != 0) {
				Date d40 = format.parse(date4);
				Date d4 = addDate(d40, 1);
				hql += " and re.receivetime < :d4";
				params.put("d4", d4);
			}
		}

		// The export ignores grid sorters and lists the oldest receipt first.
		String orderby = " order by re.receivetime asc";
		hql += orderby;

		// All matching rows are fetched in one query, with no paging.
		List list = registrationDao.findByNamedParams(hql, params);
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		List dataList = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			Map item = (Map) list.get(i);
			Date receivetime = (Date) item.get("receivetime");
			// Each date is replaced in its row map by a yyyy-MM-dd string, and a null date becomes
			// an empty cell.
			String receivetimeStr = receivetime == null ? "" : format.format(receivetime);
			item.put("receivetime", receivetimeStr);
			Date registerdate = (Date) item.get("registerdate");
			String registerdateStr = registerdate == null ? "" : format.format(registerdate);
			item.put("registerdate", registerdateStr);
			dataList.add(item);
		}
		// Each header entry gives the column caption, the row-map key it reads and a width passed
		// to ExcelUtil; list order is column order.
		List<HashMap<String, String>> headList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("head", "收文日期");
		map.put("field", "receivetime");
		map.put("width", "12");
		headList.add(map);
		map = new HashMap<String, String>();
		map.put("head", "收文编号");
		map.put("field", "receivenum");
		map.put("width", "16");
		headList.add(map);
		map = new HashMap<String, String>();
		map.put("head", "来文单位");
		map.put("field", "messagecompany");
		map.put("width", "20");
		headList.add(map);
		map = new HashMap<String, String>();
		map.put("head", "原文日期");
		map.put("field", "registerdate");
		map.put("width", "12");
		headList.add(map);
		map = new HashMap<String, String>();
		map.put("head", "文号");
		map.put("field", "messagenum");
		map.put("width", "24");
		headList.add(map);
		map = new HashMap<String, String>();
		map.put("head", "文件标题");
		map.put("field", "messagetitle");
		map.put("width", "30");
		headList.add(map);

		// The same name is passed to build the workbook and as the download file name.
		String fileName = "收文登记.xlsx";
		Workbook workbook = ExcelUtil.exportData(dataList, headList, fileName);
		ExcelUtil.download(response, workbook, fileName);
	}

	/**
	 * Returns one page of outgoing (type 3) records; without a send authority it returns an empty
	 * result with total 0.
	 */
	public ExtDirectStoreResult outOfficialList(ExtDirectStoreReadRequest request) throws ParseException {
		if (this.isXxxAuthority("REGISTRATION_SEND_MANAGER") || this.isXxxAuthority("REGISTRATION_SEND_READER")) {
		} else {
			List list = new ArrayList();
			return new ExtDirectStoreResult(0, list);
		}
		String hql = "select new map(cast(re.id as string) as id,"
				+ "re.receivenum as receivenum,re.receivetime as receivetime,re.messagenum as messagenum,re.security as security,"
				+ "re.registerdate as registerdate,re.messagetitle as messagetitle,"
				+ "re.messagecompany as messagecompany,re.fraction as fraction"
				+ ") from com.ralnozo.oa.registration.model.Registration re where cast(re.id as string) like :accountId and re.registrationtype=:type";
		Map params = new HashMap();
		String accountId = SysContext.getAccountId();
		params.put("accountId", accountId+"%");
		Long type = new Long(3);
		params.put("type", type);

		Map ep = request.getParams();
		Map fp = (Map) ep.get("findParam");
		HttpSession session = SysContext.getSession();
		// Saved under its own key, so incoming and outgoing downloads each keep their own last
		// filters.
		session.setAttribute("outOfficialListFindParam", fp);
		if (fp != null) {
			if (fp.containsKey("messagetype")) {
				String messagetype = (String) fp.get("messagetype");
				hql += " and re.messagetype=:messagetype";
				params.put("messagetype", messagetype);
			}
			String messagenum = (String) fp.get("messagenum");
			if (messagenum != null && messagenum.length() != 0) {
				hql += " and re.messagenum like :messagenum";
				params.put("messagenum", "%" + messagenum + "%");
			}
			String messagetitle = (String) fp.get("messagetitle");
			if (messagetitle != null && messagetitle.length() != 0) {
				hql += " and re.messagetitle like :messagetitle";
				params.put("messagetitle", "%" + messagetitle + "%");
			}
			String messagecompany = (String) fp.get("messagecompany");
			if (messagecompany != null && messagecompany.length() != 0) {
				hql += " and re.messagecompany like :messagecompany";
				params.put("messagecompany", "%" + messagecompany + "%");
			}

			// Outgoing records are filtered on registerdate only; date3 and date4 are not read
			// here.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			String date1 = (String) fp.get("date1");
			if (date1 != null && date1.length() != 0) {
				Date d1 = format.parse(date1);
				hql += " and re.registerdate >= :d1";
				params.put("d1", d1);
			}
			String date2 = (String) fp.get("date2");
			if (date2 != null && date2.length() != 0) {
				Date d20 = format.parse(date2);
				Date d2 = addDate(d20, 1);
				hql += " and re.registerdate < :d2";
				params.put("d2", d2);
			}
		}

		// Newest registration date first unless the client sends sorters.
		String orderby = " order by re.registerdate desc";
		List sorters = request.getSorters();
		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				// the client-supplied property is reduced to a plain property path before entering the query
				String property = String.valueOf(sortInfo.getProperty()).replaceAll("[^\\w.]", "");
				orderby += property + " " + sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby += ",";
				}
			}
		}
		hql += orderby;

		int total = registrationDao.getTotalByNamedParam(hql, params);
		int start = request.getStart();
		int limit = request.getLimit();
		List list = registrationDao.findByPageAndNamedParams(hql, start, limit, params);
		return new ExtDirectStoreResult(total, list);
	}

	/**
	 * Writes the outgoing list as an xlsx download using the filters saved by the last
	 * outOfficialList call; without a send authority nothing is written.
	 */
	public void downloadOutOfficialList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (this.isXxxAuthority("REGISTRATION_SEND_MANAGER") || this.isXxxAuthority("REGISTRATION_SEND_READER")) {
		} else {
			return;
		}
		HttpSession session = SysContext.getSession();
		Map fp = (Map) session.getAttribute("outOfficialListFindParam");

		// Four columns, matching the four header entries below.
		String hql = "select new map("
				+ "re.messagenum as messagenum,"
				+ "re.registerdate as registerdate,re.messagetitle as messagetitle,"
				+ "re.messagecompany as messagecompany"
				+ ") from com.ralnozo.oa.registration.model.Registration re where cast(re.id as string) like :accountId and re.registrationtype=:type";
		Map params = new HashMap();
		String accountId = SysContext.getAccountId();
		params.put("accountId", accountId+"%");
		Long type = new Long(3);
		params.put("type", type);
		if (fp != null) {
			if (fp.containsKey("messagetype")) {
				String messagetype = (String) fp.get("messagetype");
				hql += " and re.messagetype=:messagetype";
				params.put("messagetype", messagetype);
			}
			String messagenum = (String) fp.get("messagenum");
			if (messagenum != null && messagenum.length() != 0) {
				hql += " and re.messagenum like :messagenum";
				params.put("messagenum", "%" + messagenum + "%");
			}
			String messagetitle = (String) fp.get("messagetitle");
			if (messagetitle != null && messagetitle.length() != 0) {
				hql += " and re.messagetitle like :messagetitle";
				params.put("messagetitle", "%" + messagetitle + "%");
			}
			String messagecompany = (String) fp.get("messagecompany");
			if (messagecompany != null && messagecompany.length() != 0) {
				hql += " and re.messagecompany like :messagecompany";
				params.put("messagecompany", "%" + messagecompany + "%");
			}

			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			String date1 = (String) fp.get("date1");
			if (date1 != null && date1.length() != 0) {
				Date d1 = format.parse(date1);
				hql += " and re.registerdate >= :d1";
				params.put("d1", d1);
			}
			String date2 = (String) fp.get("date2");
			if (date2 != null && date2.length() != 0) {
				Date d20 = format.parse(date2);
				Date d2 = addDate(d20, 1);
				hql += " and re.registerdate < :d2";
				params.put("d2", d2);
			}
		}

		// Export order is oldest registration date first, whatever the grid showed.
		String orderby = " order by re.registerdate asc";
		hql += orderby;

		List list = registrationDao.findByNamedParams(hql, params);
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		List dataList = new ArrayList();
		// Only registerdate is a date column in this export, so it is the only value converted to
		// text.
		for (int i = 0; i < list.size(); i++) {
			Map item = (Map) list.get(i);
			Date registerdate = (Date) item.get("registerdate");
			String registerdateStr = registerdate == null ? "" : format.format(registerdate);
			item.put("registerdate", registerdateStr);
			dataList.add(item);
		}
		List<HashMap<String, String>> headList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("head", "发文日期");
		map.put("field", "registerdate");
		map.put("width", "16");
		headList.add(map);
		map = new HashMap<String, String>();
		map.put("head", "文号");
		map.put("field", "messagenum");
		map.put("width", "24");
		headList.add(map);
		map = new HashMap<String, String>();
		map.put("head", "文件标题");
		map.put("field", "messagetitle");
		map.put("width", "30");
		headList.add(map);
		map = new HashMap<String, String>();
		map.put("head", "发往单位");
		map.put("field", "messagecompany");
		map.put("width", "30");
		headList.add(map);

		String fileName = "发文登记.xlsx";
		Workbook workbook = ExcelUtil.exportData(dataList, headList, fileName);
		ExcelUtil.download(response, workbook, fileName);
	}

	/**
	 * Shifts a date by whole days by adding milliseconds; the list methods use it to turn an
	 * inclusive end day into an exclusive bound.
	 */
	private Date addDate(Date date, Integer day) {
		long time = date.getTime();
		// The product is computed in int arithmetic before widening; every caller here passes 1,
		// giving 86,400,000 ms, and the product stays within int range for up to 24 days.
		long time1 = day * 24 * 60 * 60 * 1000;
		time += time1;
		return new Date(time);
	}

	/**
	 * Derives a message type from a document number by finding the account's numbering rule whose
	 * prefix the number starts with; a null number or no matching rule gives "".
	 */
	private String getType(String num) {
		String type = "";
		if (num != null) {
			String accountId = SysContext.getAccountId();
			String hql = "from com.ralnozo.oa.dictionary.model.Watersn as w where w.corpid=?";
			List list = watersnDao.find(hql, accountId);
			for (int i = 0; i < list.size(); i++) {
				Watersn wa = (Watersn) list.get(i);
				// The prefix is the rule's code followed by its year: a code "AB" with year 7
				// gives "AB7", which matches the number "AB7-003".
				String str = wa.getTypicalcode() + wa.getYear();
				if (num.indexOf(str) == 0) {
					type = wa.getFiletype();
					// The first matching rule in query order wins, so if two rules share a prefix
					// the later one is never used.
					break;
				}
			}
		}
		return type;
	}

	/**
	 * Creates or updates an incoming record from form values and returns code 100 on success or
	 * code 0 when refused.
	 */
	public Map saveInOfficial(String idStr, Map values) throws ParseException {
		Map result = new HashMap();
		// Only receive managers may save; readers are refused.
		if (this.isXxxAuthority("REGISTRATION_RECEIVE_MANAGER")) {
		} else {
			result.put("code", 0);
			return result;
		}

		String accountId = SysContext.getAccountId();
		String receivenum = (String) values.get("receivenum");
		// The message type is recomputed from the receive number on every save, so changing that
		// number can change the record's type.
		String messagetype = getType(receivenum);
		Date receivetime = null;
		String date1 = (String) values.get("receivetime");
		// A blank or absent date leaves the field null, which clears any stored date on update.
		if (date1 != null && date1.length() != 0) {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			receivetime = format.parse(date1);
		}
		Date registerdate = null;
		String date = (String) values.get("registerdate");
		if (date != null && date.length() != 0) {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			registerdate = format.parse(date);
		}
		String messagenum = (String) values.get("messagenum");
		String security = (String) values.get("security");
		String messagetitle = (String) values.get("messagetitle");
		String messagecompany = (String) values.get("messagecompany");

		Registration re = null;
		// A null idStr means create; otherwise the record is loaded by the parsed id and
		// overwritten.
		if (idStr != null) {
			Long id = new Long(idStr);
			re = registrationDao.get(id);
			// Refuses ids that do not exist, belong to another account or are outgoing records.
			if (!isOfAccountAndType(re, 2)) {
				result.put("code", 0);
				return result;
			}
		} else {
			re = registrationDao.newEntity();
			// A new record gets its id from IdService before any field is set.
			Long id = idService.getRegistrationid();
			re.setId(id);
		}
		// Every field is overwritten from values, so a key missing from the form is stored as
		// null.
		re.setReceivenum(receivenum);
		re.setReceivetime(receivetime);
		re.setRegisterdate(registerdate);
		re.setMessagenum(messagenum);
		re.setSecurity(security);
		re.setMessagetitle(messagetitle);
		re.setMessagecompany(messagecompany);
		// The side is set to 2 on every save, so this method never stores an outgoing record.
		re.setRegistrationtype(new Long(2));
		re.setMessagetype(messagetype);
		// The same idStr test picks update for existing records and save for new ones.
		if (idStr != null) {
			registrationDao.update(re);
		} else {
			registrationDao.save(re);
		}
		result.put("code", 100);
		return result;
	}

	/**
	 * Creates or updates an outgoing record; it stores fraction but not receive number or receive
	 * time, and derives the message type from the message number.
	 */
	public Map saveOutOfficial(String idStr, Map values) throws ParseException {
		Map result = new HashMap();
		// Only send managers may save outgoing records.
		if (this.isXxxAuthority("REGISTRATION_SEND_MANAGER")) {
		} else {
			result.put("code", 0);
			return result;
		}

		String accountId = SysContext.getAccountId();
		String fraction = (String) values.get("fraction");

		Date registerdate = null;
		String date = (String) values.get("registerdate");
		if (date != null && date.length() != 0) {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			registerdate = format.parse(date);
		}
		String messagenum = (String) values.get("messagenum");
		// The message type comes from the document number here, not from a receive number as for
		// incoming records.
		String messagetype = getType(messagenum);
		String security = (String) values.get("security");
		String messagetitle = (String) values.get("messagetitle");
		String messagecompany = (String) values.get("messagecompany");

		Registration re = null;
		if (idStr != null) {
			Long id = new Long(idStr);
			re = registrationDao.get(id);
			// Refuses ids that are missing, from another account or incoming records.
			if (!isOfAccountAndType(re, 3)) {
				result.put("code", 0);
				return result;
			}
		} else {
			re = registrationDao.newEntity();
			Long id = idService.getRegistrationid();
			re.setId(id);
		}
		// Fields are overwritten from values, so absent keys become null on update.
		re.setFraction(fraction);
		re.setRegisterdate(registerdate);
		re.setMessagenum(messagenum);
		re.setSecurity(security);
		re.setMessagetitle(messagetitle);
		re.setMessagecompany(messagecompany);
		// The side is set to 3 on every save.
		re.setRegistrationtype(new Long(3));
		re.setMessagetype(messagetype);
		if (idStr != null) {
			registrationDao.update(re);
		} else {
			registrationDao.save(re);
		}
		result.put("code", 100);
		return result;
	}

	/**
	 * Deletes records of one side given as a colon-separated id list; returns code 0 for a bad
	 * type or missing manager authority, else code 100.
	 */
	public Map deleteOfficial(String ids, int type) {
		Map result = new HashMap();
		// Only 2 (incoming) and 3 (outgoing) are accepted.
		if (type == 2 || type == 3) {
		} else {
			result.put("code", 0);
			return result;
		}

		// Each side needs its own manager authority; reader authority does not allow deletion.
		if (type == 2) {
			if (this.isXxxAuthority("REGISTRATION_RECEIVE_MANAGER")) {
			} else {
				result.put("code", 0);
				return result;
			}
		}

		if (type == 3) {
			if (this.isXxxAuthority("REGISTRATION_SEND_MANAGER")) {
			} else {
				result.put("code", 0);
				return result;
			}
		}

		// An ids value of "1201:1202" deletes both records if each passes the check below.
		String[] arr = ids.split(":");
		for (int i = 0; i < arr.length; i++) {
			// A non-numeric entry throws NumberFormatException, which under the transaction rolls
			// back deletions already made in this call.
			Long id = new Long(arr[i]);
			Registration re = registrationDao.get(id);
			// Records that are missing, from another account or of the other side are skipped
			// without any error.
			if (!isOfAccountAndType(re, type)) {
				continue;
			}
			registrationDao.delete(id);
		}
		// Code 100 is returned even when every id was skipped.
		result.put("code", 100);
		return result;
	}

	/**
	 * Builds the settings view: for each of the four registration authorities, the role ids that
	 * hold it and whether the current user has it, plus the distinct message types used on each
	 * side.
	 */
	public Map getManagerAndReader() {
		Map result = new HashMap();

		String accountId = SysContext.getAccountId();
		Long userid = SysContext.getUser().getId();
		// Role ids of the current user, compared against each authority's role list below.
		List<Long> meRoleidList = organizService.getRoleid(userid);

		Map authority = new HashMap();
		// Role ids are returned as strings and limited to the account by the same prefix match
		// used for records.
		String hql = "select cast(au.id.roleid as string) from com.ralnozo.oa.base.model.Authority au"
				+ " where cast(au.id.roleid as string) like ? and au.id.authority=?";
		List<String> receiveManager = authorityDao.find(hql, accountId+"%", "REGISTRATION_RECEIVE_MANAGER");
		authority.put("receiveManager", receiveManager);
		// The role id list and the current user's flag are stored side by side under separate
		// keys.
		authority.put("isReceiveManager", isAuthority(receiveManager, meRoleidList));

		List<String> receiveReader = authorityDao.find(hql, accountId+"%", "REGISTRATION_RECEIVE_READER");
		authority.put("receiveReader", receiveReader);
		authority.put("isReceiveReader", isAuthority(receiveReader, meRoleidList));

		List<String> sendManager = authorityDao.find(hql, accountId+"%", "REGISTRATION_SEND_MANAGER");
		authority.put("sendManager", sendManager);
		authority.put("isSendManager", isAuthority(sendManager, meRoleidList));

		List<String> sendReader = authorityDao.find(hql, accountId+"%", "REGISTRATION_SEND_READER");
		authority.put("sendReader", sendReader);
		authority.put("isSendReader", isAuthority(sendReader, meRoleidList));
		result.put("authority", authority);

		// Grouping by messagetype yields each type once, sorted, for the incoming and outgoing
		// filter choices.
		String hql1 = "select re.messagetype from com.ralnozo.oa.registration.model.Registration re"
				+ " where cast(re.id as string) like ? and re.registrationtype=? group by re.messagetype order by re.messagetype";
		Long type = new Long(2);
		List intypes = registrationDao.find(hql1, accountId+"%", type);
		type = new Long(3);
		List outtypes = registrationDao.find(hql1, accountId+"%", type);
		result.put("intypes", intypes);
		result.put("outtypes", outtypes);

		result.put("code", 100);
		return result;
	}

	/**
	 * True when any of the user's role ids appears as a whole entry in the authority's role id
	 * list; an empty list on either side gives false.
	 */
	private boolean isAuthority(List<String> authRoleidList, List<Long> meRoleidList) {
		boolean is = false;
		String authStr = "";
		for (int i = 0; i < authRoleidList.size(); i++) {
			// Roles "12" and "305" build authStr "12,305,", which with the leading comma becomes
			// ",12,305,"; role 30 searches for ",30," and is not found, role 305 is.
			authStr += authRoleidList.get(i) + ",";
		}
		for (int i = 0; i < meRoleidList.size(); i++) {
			Long roleid = meRoleidList.get(i);
			// match whole entries of the comma-separated list only
			if (("," + authStr).indexOf("," + String.valueOf(roleid) + ",") != -1) {
				is = true;
				break;
			}
		}
		return is;
	}

	/**
	 * 登记存在、属于当前账号且是这一类（2收文，3发文）
	 */
	private boolean isOfAccountAndType(Registration re, long type) {
		// A null record fails first; the type is compared with Long.equals, so a null stored
		// registrationtype also fails.
		return re != null && String.valueOf(re.getId()).startsWith(SysContext.getAccountId())
				&& new Long(type).equals(re.getRegistrationtype());
	}

	/**
	 * Looks up which account roles hold the given authority name and tests the current user's
	 * roles against them; each call queries again, so the list methods may run these queries
	 * twice.
	 */
	public boolean isXxxAuthority(String xxx) {
		String accountId = SysContext.getAccountId();
		Long userid = SysContext.getUser().getId();
		List<Long> meRoleidList = organizService.getRoleid(userid);

		String hql = "select cast(au.id.roleid as string) from com.ralnozo.oa.base.model.Authority au"
				+ " where cast(au.id.roleid as string) like ? and au.id.authority=?";
		List<String> roleidList = authorityDao.find(hql, accountId+"%", xxx);
		boolean is = this.isAuthority(roleidList, meRoleidList);
		return is;
	}

	/**
	 * True when the user holds any one of the four registration authorities, checked with a single
	 * query over all four names.
	 */
	public boolean isRegistrationAuthority() {
		String accountId = SysContext.getAccountId();
		Long userid = SysContext.getUser().getId();
		List<Long> meRoleidList = organizService.getRoleid(userid);

		String hql = "select cast(au.id.roleid as string) from com.ralnozo.oa.base.model.Authority au"
				+ " where cast(au.id.roleid as string) like ? and (au.id.authority=? or au.id.authority=?"
				+ " or au.id.authority=? or au.id.authority=?)";
		List<String> roleidList = authorityDao.find(hql, accountId+"%", "REGISTRATION_RECEIVE_MANAGER",
				"REGISTRATION_RECEIVE_READER", "REGISTRATION_SEND_MANAGER", "REGISTRATION_SEND_READER");
		return isAuthority(roleidList, meRoleidList);
	}

	/**
	 * For each of the four id keys present in values, replaces every grant of that authority in
	 * the account with the given roles; a key that is absent leaves its grants unchanged.
	 */
	public Map saveManagerAndReader(Map values) {
		String accountId = SysContext.getAccountId();
		// A key that is present but empty still deletes all existing grants, leaving that
		// authority with no roles.
		if (values != null && values.containsKey("receiveManagerIds")) {
			String hql = "from com.ralnozo.oa.base.model.Authority au"
					+ " where cast(au.id.roleid as string) like ? and au.id.authority=?";
			List<Authority> list = authorityDao.find(hql, accountId+"%", "REGISTRATION_RECEIVE_MANAGER");
			for (int i = 0; i < list.size(); i++) {
				Authority au = list.get(i);
				// Old grants are deleted before new ones are saved, so a role kept in the new list
				// is deleted and then saved again.
				authorityDao.delete(au.getId());
			}
			String ids = (String) values.get("receiveManagerIds");
			if (ids != null && ids.length() != 0) {
				// The converted string is split on commas and each part parsed as a role id; an
				// empty result after conversion saves no grants.
				ids = organizService.convertIds(ids);
				if (ids != null && ids.length() != 0) {
					String[] arr = ids.split(",");
					for (int i = 0; i < arr.length; i++) {
						Long roleid = new Long(arr[i]);
						String authority = "REGISTRATION_RECEIVE_MANAGER";
						Authority au = authorityDao.newEntity();
						au.setId(new AuthorityId(roleid.longValue(), authority));
						authorityDao.save(au);
					}
				}
			}
		}
		// Same replace step for receive readers.
		if (values != null && values.containsKey("receiveReaderIds")) {
			String hql = "from com.ralnozo.oa.base.model.Authority au"
					+ " where cast(au.id.roleid as string) like ? and au.id.authority=?";
			List<Authority> list = authorityDao.find(hql, accountId+"%", "REGISTRATION_RECEIVE_READER");
			for (int i = 0; i < list.size(); i++) {
				Authority au = list.get(i);
				authorityDao.delete(au.getId());
			}
			String ids = (String) values.get("receiveReaderIds");
			if (ids != null && ids.length() != 0) {
				ids = organizService.convertIds(ids);
				if (ids != null && ids.length() != 0) {
					String[] arr = ids.split(",");
					for (int i = 0; i < arr.length; i++) {
						Long roleid = new Long(arr[i]);
						String authority = "REGISTRATION_RECEIVE_READER";
						Authority au = authorityDao.newEntity();
						au.setId(new AuthorityId(roleid.longValue(), authority));
						authorityDao.save(au);
					}
				}
			}
		}
		// Same replace step for send managers.
		if (values != null && values.containsKey("sendManagerIds")) {
			String hql = "from com.ralnozo.oa.base.model.Authority au"
					+ " where cast(au.id.roleid as string) like ? and au.id.authority=?";
			List<Authority> list = authorityDao.find(hql, accountId+"%", "REGISTRATION_SEND_MANAGER");
			for (int i = 0; i < list.size(); i++) {
				Authority au = list.get(i);
				authorityDao.delete(au.getId());
			}
			String ids = (String) values.get("sendManagerIds");
			if (ids != null && ids.length() != 0) {
				ids = organizService.convertIds(ids);
				if (ids != null && ids.length() != 0) {
					String[] arr = ids.split(",");
					for (int i = 0; i < arr.length; i++) {
						Long roleid = new Long(arr[i]);
						String authority = "REGISTRATION_SEND_MANAGER";
						Authority au = authorityDao.newEntity();
						au.setId(new AuthorityId(roleid.longValue(), authority));
						authorityDao.save(au);
					}
				}
			}
		}
		// Same replace step for send readers.
		if (values != null && values.containsKey("sendReaderIds")) {
			String hql = "from com.ralnozo.oa.base.model.Authority au"
					+ " where cast(au.id.roleid as string) like ? and au.id.authority=?";
			List<Authority> list = authorityDao.find(hql, accountId+"%", "REGISTRATION_SEND_READER");
			for (int i = 0; i < list.size(); i++) {
				Authority au = list.get(i);
				authorityDao.delete(au.getId());
			}
			String ids = (String) values.get("sendReaderIds");
			if (ids != null && ids.length() != 0) {
				ids = organizService.convertIds(ids);
				if (ids != null && ids.length() != 0) {
					String[] arr = ids.split(",");
					for (int i = 0; i < arr.length; i++) {
						Long roleid = new Long(arr[i]);
						String authority = "REGISTRATION_SEND_READER";
						Authority au = authorityDao.newEntity();
						au.setId(new AuthorityId(roleid.longValue(), authority));
						authorityDao.save(au);
					}
				}
			}
		}
		// Returns the refreshed view, so the caller sees the grants and user flags as now stored
		// rather than as submitted.
		return getManagerAndReader();
	}
}
