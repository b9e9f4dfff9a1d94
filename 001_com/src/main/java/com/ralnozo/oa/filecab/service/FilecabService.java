/*
 * Serves the file-cabinet module: it builds the folder tree and paged folder and document lists
 * for Ext Direct stores, opens, edits, creates, saves and deletes archived works, and creates,
 * updates and deletes folders and top-level cabinets. Access is checked two ways: Power rows link
 * a folder's operateid to role ids and are joined in HQL, while the private isReader, isAuthor,
 * isEditor and isAdmin helpers walk the parent chain and text-match role ids against the folders'
 * id strings. Listing queries keep to the current account by matching the start of the folder or
 * work id text against the account id. Creating a work takes two calls: createWorkFile parks an
 * unsaved Basework in the HTTP session, and newWorkFileSave reads it back, gives it a real id and
 * persists it. Editing also pairs two calls: workFileEdit locks a work to the user, and
 * workFileSave requires that lock and then releases it.
 */
package com.ralnozo.oa.filecab.service;

import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.bean.SortInfo;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnozo.oa.activex.service.WordEditorService;
import com.ralnozo.oa.base.config.DirConfig;
import com.ralnozo.oa.base.dao.PowerDao;
import com.ralnozo.oa.base.exception.BusinessException;
import com.ralnozo.oa.base.model.Power;
import com.ralnozo.oa.base.service.IdService;
import com.ralnozo.oa.base.util.AttachUtil;
import com.ralnozo.oa.base.util.Convert;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.base.util.Verify;
import com.ralnozo.oa.dictionary.dao.WatersnDao;
import com.ralnozo.oa.dictionary.model.Watersn;
import com.ralnozo.oa.dictionary.service.DictionaryService;
import com.ralnozo.oa.filecab.dao.FolderDao;
import com.ralnozo.oa.filecab.model.Folder;
import com.ralnozo.oa.form.dao.ReferenceDao;
import com.ralnozo.oa.form.dao.WorkformDao;
import com.ralnozo.oa.form.model.Reference;
import com.ralnozo.oa.form.model.Workform;
import com.ralnozo.oa.form.service.FormService;
import com.ralnozo.oa.im.service.ImService;
import com.ralnozo.oa.organiz.dao.DeptDao;
import com.ralnozo.oa.organiz.dao.UserDao;
import com.ralnozo.oa.organiz.model.Dept;
import com.ralnozo.oa.organiz.model.User;
import com.ralnozo.oa.organiz.service.OrganizService;
import com.ralnozo.oa.work.dao.BaseworkDao;
import com.ralnozo.oa.work.dao.WorkDao;
import com.ralnozo.oa.work.model.Basework;
import com.ralnozo.oa.work.service.WorkService;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.xml.sax.SAXException;

@Component
// service层添加事务
@Transactional
public class FilecabService {

	@Autowired
	private FolderDao folderDao;

	@Autowired
	private WorkDao workDao;

	@Autowired
	private PowerDao powerDao;

	@Autowired
	private OrganizService organizService;

	@Autowired
	private DeptDao deptDao;
	
	@Autowired
	private UserDao userDao;

	@Autowired
	private BaseworkDao baseworkDao;

	@Autowired
	private WorkService workService;

	@Autowired
	private ReferenceDao referenceDao;

	@Autowired
	private FormService formService;

	@Autowired
	private WorkformDao workformDao;

	@Autowired
	private WatersnDao watersnDao;

	@Autowired
	private DictionaryService dictionaryService;

	@Autowired
	private IdService idService;

	@Autowired
	private WordEditorService wordEditorService;

	/**
	 * Used only to ask whether the user who holds a work's edit lock is still online, so a stale
	 * lock can be taken over.
	 */
	@Autowired
	private ImService imService;

	/**
	 * 取得文件树(最末卷及其上级卷)
	 * 
	 * @return
	 */
	public List getFileTree() {
		// Folder ids begin with the account id, so LIKE accountId+'%' on the id text limits each
		// query here to the current account's folders.
		String accountId = SysContext.getAccountId();

		// Loads every last-level (islast) folder of the account. Works are filed only into these
		// folders.
		String hql = "from com.ralnozo.oa.filecab.model.Folder as f where cast(f.id as string) like (?) and f.islast=1";
		List list = folderDao.find(hql, accountId + "%");

		// 求需要的operateidList
		hql = "select f.operateid from com.ralnozo.oa.filecab.model.Folder as f where cast(f.id as string) like (?) and f.islast=1";
		// The same leaf set again, but only its operateids. This lets all relevant Power rows be
		// fetched in one IN query instead of one query per folder.
		List operateids = folderDao.find(hql, accountId + "%");
		// 求需要的powerlist
		List<Power> powerList = new ArrayList<Power>();
		// HQL does not accept an empty IN list, so the Power query runs only when the account has
		// leaf folders. Otherwise powerList stays empty and no leaf can match below.
		if (operateids.size() != 0) {
			hql = "from com.ralnozo.oa.base.model.Power as p where p.operateid in (:operateids)";
			powerList = powerDao.findByNamedParam(hql, "operateids", operateids);
		}

		// 求当前用户的roleids集
		Long userid = SysContext.getUser().getId();
		List<Long> currentRoleids = organizService.getRoleid(userid);

		// 与当前用户有关的最末卷
		List<Folder> lastFolderList = new ArrayList();

		Folder folder;
		// A leaf is kept when any role granted on its operateid is one of the user's roles.
		// Example: leaf operateid 7, Power rows (7,r1), (7,r2) and (8,r3), user roles {r2}:
		// roleids becomes [r1,r2], which shares r2, so the leaf is kept.
		for (int i = 0; i < list.size(); i++) {
			folder = (Folder) list.get(i);
			Long operateid = folder.getOperateid();
			List<Long> roleids = new ArrayList<Long>();
			// 找folder的权限集
			for (int j = 0; j < powerList.size(); j++) {
				Power power = powerList.get(j);
				if (power.getOperateid().equals(operateid)) {
					roleids.add(power.getRoleid());
				}
			}
			if (CollectionUtils.containsAny(currentRoleids, roleids)) {
				lastFolderList.add(folder);
			}

		}

		// 求folderList
		List<Folder> folderList = new ArrayList<Folder>();
		List<Long> folderidList = new ArrayList<Long>();
		// Adds each visible leaf and then climbs through parentid to the cabinet, adding each
		// ancestor not yet in folderidList. The client therefore gets every visible leaf plus its
		// whole ancestor path, each folder once. The climb always runs to the top, even after it
		// reaches an ancestor that was already added.
		for (int i = 0; i < lastFolderList.size(); i++) {
			folder = lastFolderList.get(i);
			folderList.add(folder);
			folderidList.add(folder.getId());

			while (folder.getParentid() != null) {
				folder = folderDao.get(folder.getParentid());
				if (!folderidList.contains(folder.getId())) {
					folderList.add(folder);
					folderidList.add(folder.getId());
				}
			}

		}

		// 如果是系统管理员，则显示所有顶层
		boolean isAdministrator = organizService.isAdministrator();
		// System administrators also see every top-level cabinet of the account, including
		// cabinets with no visible leaf. The id set stops a cabinet already reached by the climb
		// from being added twice.
		if (isAdministrator) {
			Set<Long> set = new HashSet<Long>();
			for (int i = 0; i < folderList.size(); i++) {
				set.add(folderList.get(i).getId());
			}

			hql = "from com.ralnozo.oa.filecab.model.Folder as f where cast(f.id as string) like (?) and f.parentid is null";
			List cabList = folderDao.find(hql, accountId + "%");
			for (int i = 0; i < cabList.size(); i++) {
				Folder cab = (Folder) cabList.get(i);
				if (!set.contains(cab.getId())) {
					folderList.add(cab);
				}
			}
		}
		// 把list转为Map列表,并填充好adminStr
		List<Map> result = new ArrayList<Map>();
		// Each folder becomes a tree node map. id and parentid are sent as strings, and a
		// cabinet's null parentid becomes the text "null". filecabsn is stored as text and parsed
		// back to Integer here, so a non-numeric value throws NumberFormatException.
		for (int i = 0; i < folderList.size(); i++) {
			Map map = new HashMap();
			Folder f = folderList.get(i);
			map.put("id", String.valueOf(f.getId()));
			map.put("title", f.getTitle());
			map.put("parentid", String.valueOf(f.getParentid()));
			Integer filecabsn = Integer.valueOf(f.getFilecabsn());
			map.put("filecabsn", filecabsn);
			map.put("type", f.getType());
			map.put("remark", f.getRemark());
			map.put("islast", f.isIslast());
			// The client key is spelled "isempt" but carries the isempty flag. filecabList and
			// createFolder use the same key.
			map.put("isempt", f.isIsempty());
			map.put("adminids", f.getAdminids());
			map.put("editorids", f.getEditorids());
			map.put("authorids", f.getAuthorids());
			map.put("readerids", f.getReaderids());

			String adminids = f.getAdminids();
			// adminStr gives readable names for the comma-separated admin ids, while adminids
			// keeps the raw ids for editing.
			String adminStr = this.xxxidsToNames(adminids);
			map.put("adminStr", adminStr);

			result.add(map);
		}

		return result;

	}

	/**
	 * 将xxxids转换成可视的数据
	 * 
	 * @param xxxids
	 * @return
	 */
	private String xxxidsToNames(String xxxids) {
		// Turns a comma-separated list of department or user ids into a comma-separated list of
		// display names. Null or empty input gives "".
		String xxxStr = "";
		if (xxxids != null && xxxids.length() != 0) {
			String[] ids = xxxids.split(",");
			for (int i = 0; i < ids.length; i++) {
				// Each entry must parse as a long, or NumberFormatException is thrown.
				Long id = Long.valueOf(ids[i]);

				String roleStr = "";
				// An entry whose characters at positions 13 through 18 are all '0' is looked up as
				// a Dept, and any other entry as a User. Entries need at least 19 characters, or
				// substring throws StringIndexOutOfBoundsException.
				if (ids[i].substring(13, 19).equals("000000")) {

					Dept dept = deptDao.get(id);
					// Builds the department path and then drops everything before the first
					// backslash. Example: parenttext "A\B" and name "C" give "A\B\C", and the
					// result is "\B\C".
					roleStr = dept.getParenttext() + "\\" + dept.getName();
					int index = roleStr.indexOf("\\");
					roleStr = roleStr.substring(index);

				} else {
					User user = userDao.get(id);
					roleStr = user.getName();

				}

				// A comma is added only before the second and later names, so the result has no
				// leading or trailing comma.
				if (xxxStr.length() != 0) {
					xxxStr = xxxStr + ",";
				}
				xxxStr = xxxStr + roleStr;
			}
		}
		return xxxStr;

	}

	/**
	 * 文件树(查询对话框选择档案库使用)
	 * 
	 * @return
	 */
	public List getFileTreeForSelectArchdb() {
		// Returns every "只读库"-type folder of the account as a flat node list, with parentid so the
		// client can nest them. No role filter is applied here.
		String accountId = SysContext.getAccountId();

		String hql = "from com.ralnozo.oa.filecab.model.Folder as f where cast(f.id as string) like (?) and f.type='只读库'";
		List<Folder> list = folderDao.find(hql, accountId + "%");

		// 把list转为Map列表
		List<Map> result = new ArrayList<Map>();
		for (int i = 0; i < list.size(); i++) {
			Map map = new HashMap();
			Folder f = list.get(i);
			map.put("id", String.valueOf(f.getId()));
			map.put("title", f.getTitle());
			map.put("parentid", String.valueOf(f.getParentid()));
			Integer filecabsn = Integer.valueOf(f.getFilecabsn());
			map.put("filecabsn", filecabsn);
			map.put("islast", f.isIslast());

			result.add(map);
		}

		return result;

	}

	/**
	 * 获取档案柜列表
	 * 
	 * @param request
	 * @return
	 */
	public ExtDirectStoreResult filecabList(ExtDirectStoreReadRequest request) {

		// Lists top-level cabinets (parentid null) for the cabinet grid, one page at a time.
		String accountId = SysContext.getAccountId();
		Long userid = SysContext.getUser().getId();

		List<Long> userRoleids = organizService.getRoleid(userid);

		Map params = new HashMap();
		params.put("acc", accountId + "%");

		String hql;

		boolean isAdministrator = organizService.isAdministrator();
		// System administrators see every cabinet of the account. Other users see only cabinets
		// whose operateid has a Power row for one of their roles.
		if (isAdministrator) {
			hql = "select new map(f.id as id,f.title as title,f.filecabsn as filecabsn,f.type as type,f.adminids as adminStr,f.remark as remark,f.islast as islast,f.isempt as isempt) "
					+ "from com.ralnozo.oa.filecab.model.Folder f "
					+ "where f.parentid is null and cast(f.id as string) like (:acc)";
		} else {
			// userRoleids is bound only in this branch, because the administrator query has no
			// such parameter and an unused named parameter would not match the query.
			params.put("userRoleids", userRoleids);
			hql = "select new map(f.id as id,f.title as title,f.filecabsn as filecabsn,f.type as type,f.adminids as adminStr,f.remark as remark,f.islast as islast,f.isempt as isempt) "
					+ "from com.ralnozo.oa.filecab.model.Folder f "
					+ "where f.parentid is null and cast(f.id as string) like (:acc) and f.operateid in "
					+ "(select p.operateid from com.ralnozo.oa.base.model.Power p where p.roleid in (:userRoleids)) ";
		}
		// Default order is by filecabsn. Client sorters replace it entirely: each property passes
		// through sortProperty before it is concatenated, followed by the direction's name.
		// Example: sorters on title then filecabsn give " order by title D1,filecabsn D2",
		// comma-separated with no trailing comma.
		String orderby = " order by f.filecabsn asc";

		List sorters = request.getSorters();

		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " "
						+ sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby = orderby + ",";
				}
			}
		}
		hql = hql + orderby;

		// 获取总记录数
		int total = folderDao.findByNamedParams(hql, params).size();

		// 分页获取数据
		int start = request.getStart();
		int limit = request.getLimit();

		// The same HQL and parameters are reused with start and limit, so the page and the total
		// agree on filter and order.
		List list = folderDao.findByPageAndNamedParams(hql, start, limit,
				params);
		// 数据类型在JavaBean->JSON时有忽略,在此完成类型转换
		for (int i = 0; i < list.size(); i++) {
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("id"));
			m.put("id", s);

			// adminids->adminStr
			String adminStr = xxxidsToNames((String) m.get("adminStr"));
			m.put("adminStr", adminStr);

		}
		return new ExtDirectStoreResult(total, list);

	}

	/**
	 * 获取folder列表
	 * 
	 * @param request
	 * @return
	 */
	public ExtDirectStoreResult folderList(ExtDirectStoreReadRequest request) {

		// The parent folder id arrives as the "id" request parameter. A missing value makes
		// Long.valueOf throw NumberFormatException.
		String accountId = SysContext.getAccountId();
		String folderidStr = (String) request.getParams().get("id");
		Long folderid = Long.valueOf(folderidStr);

		Long userid = SysContext.getUser().getId();
		List<Long> userRoleids = organizService.getRoleid(userid);

		Map params = new HashMap();
		params.put("folderid", folderid);
		params.put("acc", accountId + "%");
		// Unlike filecabList, there is no administrator bypass: a child folder is listed only when
		// its own operateid has Power for one of the user's roles.
		params.put("userRoleids", userRoleids);

		String hql = "select new map(f.id as id,f.title as title,f.filecabsn as filecabsn,f.type as type,f.adminids as adminStr,f.remark as remark) "
				+ "from com.ralnozo.oa.filecab.model.Folder f "
				+ "where f.parentid=(:folderid) and cast(f.id as string) like (:acc) and "
				+ "f.operateid in "
				+ "(select p.operateid from com.ralnozo.oa.base.model.Power p "
				+ "where p.roleid in (:userRoleids)) ";
		String orderby = " order by f.filecabsn asc";

		List sorters = request.getSorters();

		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " "
						+ sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby = orderby + ",";
				}
			}
		}
		hql = hql + orderby;

		// hql0 has the same filter as hql but no select map and no order. It is used only to count
		// the matching folders for total.
		String hql0 = "from com.ralnozo.oa.filecab.model.Folder  f "
				+ "where f.parentid=(:folderid) and cast(f.id as string) like (:acc) and "
				+ "f.operateid in "
				+ "(select p.operateid from com.ralnozo.oa.base.model.Power p "
				+ "where p.roleid in (:userRoleids)) ";
		// 获取总记录数
		int total = folderDao.findByNamedParams(hql0, params).size();

		// 分页获取数据
		int start = request.getStart();
		int limit = request.getLimit();

		List list = folderDao.findByPageAndNamedParams(hql, start, limit,
				params);
		// 数据类型在JavaBean->JSON时有忽略,在此完成类型转换
		for (int i = 0; i < list.size(); i++) {
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("id"));
			m.put("id", s);

			// adminids->adminStr
			String adminStr = xxxidsToNames((String) m.get("adminStr"));
			m.put("adminStr", adminStr);

		}
		return new ExtDirectStoreResult(total, list);

	}

	/**
	 * 获取工作卷列表
	 * 
	 * @param request
	 * @return
	 */
	public ExtDirectStoreResult fileList(ExtDirectStoreReadRequest request) {

		// Lists the archived works in one folder, one page at a time, with the folder id taken
		// from the "id" parameter.
		String accountId = SysContext.getAccountId();
		String folderidStr = (String) request.getParams().get("id");
		Long folderid = Long.valueOf(folderidStr);

		// 只列出当前用户有权限的卷
		List<Long> roleidList = organizService.getRoleid(SysContext.getUser().getId());
		// The requested folder itself must pass the Power check. Otherwise an empty page with
		// total 0 is returned and no work query runs.
		if (permittedFolderIds(Collections.singletonList(folderid), roleidList).size() == 0) {
			return new ExtDirectStoreResult(0, new ArrayList());
		}

		// 从数据库中取数据
		String hql = "select new map(f.id as id,f.subject as subject,f.docsn as docsn,f.fileseculevel as fileseculevel,f.responser as responser,f.formationtime as formationtime) from com.ralnozo.oa.work.model.Work as f where f.folderid=? and cast(f.id as string) like (?) and f.arched=1";

		String orderby = " order by f.formationtime desc";
		List sorters = request.getSorters();

		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " "
						+ sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby = orderby + ",";
				}
			}
		}
		hql = hql + orderby;

		// 获取总记录数
		int total = workDao.getTotal(hql, folderid, accountId + "%");

		// 分页获取数据
		int start = request.getStart();
		int limit = request.getLimit();

		List list = workDao.findByPage(hql, start, limit, folderid, accountId
				+ "%");

		// 数据类型在JavaBean->JSON时有忽略,在此完成类型转换
		for (int i = 0; i < list.size(); i++) {
			// Work ids are returned as strings. The other columns are sent as produced by the
			// select map.
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("id"));
			m.put("id", s);

		}

		return new ExtDirectStoreResult(total, list);

	}

	/**
	 * 根据条件查工作卷()
	 * 
	 * @param request
	 * @return
	 * @throws ParseException
	 */
	public ExtDirectStoreResult findFileList(ExtDirectStoreReadRequest request)
			throws ParseException {

		// All criteria arrive as strings in the request params. Any blank or missing criterion
		// other than folderid is simply not added to the query.
		Map ep = request.getParams();
		String subject = (String) ep.get("subject");
		String filedesc = (String) ep.get("filedesc");
		String docsn = (String) ep.get("docsn");
		String responser = (String) ep.get("responser");
		String creator = (String) ep.get("creator");
		String transactor = (String) ep.get("transactor");
		String date1 = (String) ep.get("date1");
		String date2 = (String) ep.get("date2");
		String date3 = (String) ep.get("date3");
		String date4 = (String) ep.get("date4");
		String folderidStr = (String) ep.get("folderid");
		List<Long> lastFolderIdList0=new ArrayList<Long>();
        // folderid is required. "root" means every leaf folder of the account. Any other value is
        // parsed as a folder id, and the leaf folders beneath it are gathered recursively.
        if(!folderidStr.equals("root")){
        	Long folderid=Long.valueOf(folderidStr);
        	
        	//获得folderid之下的所有最末卷list
        	this.getLastFolder(folderid, lastFolderIdList0);
        }else{
        	//求当前用户的所有档案库ID list
        	String accountId=SysContext.getAccountId();
			String hql0="select f.id from com.ralnozo.oa.filecab.model.Folder f where cast(f.id as string) like (?) and f.islast=1";
			lastFolderIdList0=folderDao.find(hql0,accountId+"%");
        }
        // If there are no leaf folders at all, the method returns total 0 with a null list, before
        // any IN query is built.
        if(lastFolderIdList0.size()==0){
			return new ExtDirectStoreResult(0, null);	
		}
		// 求当前用户角色集
		Long userid = SysContext.getUser().getId();
		List<Long> roleidList = organizService.getRoleid(userid);
	
		// Narrows the leaves to those the user's roles hold Power on. An empty result returns an
		// empty list, not null.
		List<Long> lastFolderIdList=permittedFolderIds(lastFolderIdList0, roleidList);
		
		if (lastFolderIdList.size() == 0) {
			List list=new ArrayList();
			return new ExtDirectStoreResult(0,list);
		}
		
		// 从数据库中取数据
		String hql = "select new map(cast(wf.id as string) as id,wf.subject as subject,wf.docsn as docsn,wf.fileseculevel as fileseculevel,wf.responser as responser,wf.formationtime as formationtime,wf.createtime as createtime,cast(wf.folderid as string) as folderid) from com.ralnozo.oa.work.model.Work wf where wf.folderid in (:lastFolderIdList)";

		Map params = new HashMap();
		params.put("lastFolderIdList", lastFolderIdList);

		// Each text criterion is a contains match. Example: subject "plan" adds "wf.subject like
		// :subject" bound to "%plan%".
		if (subject != null && subject.length() != 0) {
			hql = hql + " and wf.subject like :subject";
			params.put("subject", "%" + subject + "%");
		}

		if (filedesc != null && filedesc.length() != 0) {
			hql = hql + " and wf.filedesc like :filedesc";
			params.put("filedesc", "%" + filedesc + "%");
		}

		if (docsn != null && docsn.length() != 0) {
			hql = hql + " and wf.docsn like :docsn";
			params.put("docsn", "%" + docsn + "%");
		}

		if (responser != null && responser.length() != 0) {
			hql = hql + " and wf.responser like :responser";
			params.put("responser", "%" + responser + "%");
		}

		// The creator name must resolve to a single user through workService. If it does not
		// resolve, the criterion is left out and the results widen.
		if (creator != null && creator.length() != 0) {
			User user = workService.findUniqueUserByName(creator);
			if (user != null) {
				hql = hql + " and wf.creator.id = :creatorid";
				params.put("creatorid", user.getId());
			}
		}

		// The transactor is matched by the user's id appearing anywhere in the allTransactors
		// text.
		if (transactor != null && transactor.length() != 0) {
			User user = workService.findUniqueUserByName(transactor);
			if (user != null) {
				hql = hql + " and wf.allTransactors like :trid";
				params.put("trid", "%" + user.getId() + "%");
			}

		}

		// Dates must be yyyy-MM-dd. A value that does not parse throws ParseException out of this
		// method.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		if (date1 != null && date1.length() != 0) {
			Date d1 = format.parse(date1);
			hql = hql + " and wf.formationtime >= :d1";
			params.put("d1", d1);
		}

		// An end date becomes an exclusive bound at the next midnight, so works formed at any time
		// on the end day are included. date4 treats createtime the same way.
		if (date2 != null && date2.length() != 0) {
			Date d2 = format.parse(date2);
			d2 = addDate(d2, 1);
			hql = hql + " and wf.formationtime < :d2";
			params.put("d2", d2);
		}

		if (date3 != null && date3.length() != 0) {
			Date d3 = format.parse(date3);
			hql = hql + " and wf.createtime >= :d3";
			params.put("d3", d3);
		}

		if (date4 != null && date4.length() != 0) {
			Date d4 = format.parse(date4);
			d4 = addDate(d4, 1);
			hql = hql + " and wf.createtime < :d4";
			params.put("d4", d4);
		}

		String orderby = " order by wf.formationtime desc";

		List sorters = request.getSorters();

		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " "
						+ sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby = orderby + ",";
				}
			}
		}
		hql = hql + orderby;

		// 获取总记录数
		int total = workDao.getTotalByNamedParam(hql, params);

		// 分页获取数据
		int start = request.getStart();
		int limit = request.getLimit();

		List list = workDao.findByPageAndNamedParams(hql, start, limit, params);

		return new ExtDirectStoreResult(total, list);

	}

	// 排序字段会拼接进HQL，只允许字段名形式
	private String sortProperty(String property) {
		// Sort properties are concatenated into HQL, so each one must be an identifier path: a
		// letter or underscore, then letters, digits, underscores or dots. "f.title" passes.
		// "title desc" fails because of the space and throws IllegalArgumentException. Null is
		// returned unchanged.
		if (property != null && !property.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
			throw new IllegalArgumentException("invalid sort property");
		}
		return property;
	}

	private Date addDate(Date date, Integer day) {
		// Adds whole days as fixed blocks of 24*60*60*1000 ms. Every caller here passes 1, which
		// adds 86,400,000 ms.
		long time = date.getTime();// 得到指定日期的毫秒数

		long time1 = day * 24 * 60 * 60 * 1000;// 要加上的天数转换成毫秒数 24*60*60*1000
		time += time1;// 相加得到新的毫秒数

		return new Date(time);// 将毫秒数转换成java.util.Date
	}

	/***
	 * 递归调用，把folderid之下的所有lastFolderIdList返回
	 * 
	 * @param folderid
	 * @param lastFolderIdList
	 */
	private void getLastFolder(Long folderid, List<Long> lastFolderIdList) {

		// Depth-first walk. A leaf adds its own id. A non-leaf recurses into each child in query
		// order. Example: A has children B (leaf) and C, and C has leaf D, so the list becomes [B,
		// D]. A folder id that does not exist makes f null and throws.
		Folder f = folderDao.get(folderid);

		if (f.isIslast()) {
			lastFolderIdList.add(folderid);
		} else {
			String hql = "from com.ralnozo.oa.filecab.model.Folder f "
					+ "where f.parentid=?";
			List list = folderDao.find(hql, folderid);

			for (int i = 0; i < list.size(); i++) {
				Folder f1 = (Folder) list.get(i);

				getLastFolder(f1.getId(), lastFolderIdList);
			}
		}

	}

	/**
	 * 打开工作卷
	 * 
	 * @param workid
	 * @param readOnly
	 * @return
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 * @throws DocumentException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 * @throws SecurityException
	 */
	public String openWorkFile(long workid, boolean readOnly)
			throws JsonParseException, JsonMappingException, IOException,
			DocumentException, IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException {

		// Builds the JSON form for viewing a stored work, and adds edit buttons when the user may
		// edit it.
		Long userid = SysContext.getUser().getId();
		String useridStr = String.valueOf(userid);

		Basework work = baseworkDao.get(workid);
		// Joins the all-transactors, current-transactors and pass-operators id lists. The user
		// passes the check below if their id text appears anywhere in this string.
		String ids = work.getAllTransactors() + "," + work.getTransactors()
				+ "," + work.getPassOperators();

		Folder folder = folderDao.get(work.getFolderid());
		List<Long> roleList = organizService.getRoleid(userid);
		Boolean isReader = isReader(folder, roleList);
		Boolean isEditor = false;
		// isEditor is worked out only when readOnly is false. A read-only open therefore never
		// gets edit buttons or reference metadata.
		if (!readOnly) {
			isEditor = isEditor(folder, roleList);
		}

		// Access is granted to readers of the folder chain when the work is archived, or to anyone
		// in the joined id lists. Everyone else gets BusinessException B002.
		if (!((isReader && work.getArched()) || ids.indexOf(useridStr) != -1)) {
			throw new BusinessException("B002");
		}

		// The stored form definition is parsed into a map, and then workService fills in field
		// values from the work before any other keys are added.
		String formJson = workService.getFormjson(work);

		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> cccform = mapper.readValue(formJson, Map.class);
		
		// 从数据库补充数据
		workService.cccformAddData(cccform, work);
		
		// 加上tbar
		List tbar = getTbar(work.getRootin(), isEditor);
		cccform.put("tbar", tbar);
		
		// 加上workinfo
		Map workinfo = new HashMap();
		workinfo.put("workid", String.valueOf(work.getId()));
		workinfo.put("subject", work.getSubject());
		workinfo.put("filedesc", work.getFiledesc());
		workinfo.put("docsn", work.getDocsn());
		workinfo.put("fileseculevel", work.getFileseculevel());
		workinfo.put("responser", work.getResponser());
		workinfo.put("formationtime", work.getFormationtime());
		workinfo.put("rootin", work.getRootin());
		workinfo.put("folderid", String.valueOf(work.getFolderid()));
		
		
		// Works with rootin null or 0 get their flow history and opinion summary. Works with
		// rootin 1, the ones createWorkFile makes directly in a folder, do not, which matches the
		// buttons in getTbar.
		if (work.getRootin() == null || work.getRootin().equals(0)) {
			// 把流转历史写进workinfo
			workinfo.put("flowhistory", work.getFlowhistory());

			// 把意见汇总写进workinfo(表达)
			String xmlStr = work.getNotioncols();
			// DOCTYPE declarations are refused, so XML carrying one fails to parse. If the parser
			// does not support the feature, the SAXException is wrapped as a DocumentException.
			SAXReader reader = new SAXReader();
			try {
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (SAXException e) {
				throw new DocumentException(e);
			}
			// notioncols must be well-formed XML. Each notion element becomes a header line and
			// each of its item elements a bullet line. Example: a notion with title T holding one
			// item with text ok, user U and submittime S gives "【T】\r\n ·ok(U S) \r\n".
			Document docu = reader.read(new StringReader(xmlStr));
			Element root = docu.getRootElement();
			List notionList = root.elements("notion");
			String notionStr = "";
			for (int i = 0; i < notionList.size(); i++) {
				Element n = (Element) notionList.get(i);
				notionStr = notionStr + "【" + n.attributeValue("title") + "】\r\n";

				List itemList = n.elements("item");
				for (int j = 0; j < itemList.size(); j++) {
					Element im = (Element) itemList.get(j);
					notionStr = notionStr + " ·" + im.getText() +
							"(" + im.attributeValue("user") + " "
							+ im.attributeValue("submittime") +
							") \r\n";
				}
			}
			workinfo.put("notioncols", notionStr);
		}

		cccform.put("workinfo", workinfo);
		
		// 加上reference
		if (isEditor && work.getRootin()!=null && work.getRootin().equals(1)) {
			String hql = "select new map(re.field as field,re.descr as descr,re.readonly as readonly,re.iscapital as iscapital,re.formula as formula) from com.ralnozo.oa.form.model.Reference as re" + " where re.workform.id=?";
			Workform f = formService.getFormByWorkPage(work.getPage());
			List list = referenceDao.find(hql, f.getId());
			cccform.put("reference", list);
		}
		
        // 加上attachList
        String xmlfile=work.getXmlfile();
        // The attachment list is read from the work's xmlfile by AttachUtil.
        List attachList=AttachUtil.getAttachListCommon(xmlfile);
        cccform.put("attachList", attachList);

		// 加上标题
		cccform.put("title", work.getFormtitle());
		
        // 生成并保存令牌到session
        String token=Token.generateAndSaveToken();
        cccform.put("token", token);
		
		String jsonStr = mapper.writeValueAsString(cccform);
		return jsonStr;

	}

	/**
	 * 编辑工作卷
	 * 
	 * @param workid
	 * @return
	 * @throws IllegalAccessException 
	 * @throws IllegalArgumentException 
	 * @throws SecurityException 
	 * @throws NoSuchFieldException 
	 * @throws IOException 
	 */
	public Map workFileEdit(long workid) throws IOException, NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {

		// Tries to take the edit lock on a folder-created work. It returns code 90 if the lock is
		// held elsewhere, or code 100 with the form items and header info.
		Basework work = baseworkDao.get(workid);

		Long folderid = work.getFolderid();
		Folder folder = folderDao.get(folderid);
		// Works in a "只读库" folder cannot be edited (B304), whatever the user's roles.
		if (folder.getType().equals("只读库")) {
			throw new BusinessException("B304");
		}

		User user = SysContext.getUser();
		Long userid = user.getId();
		Map result = new HashMap();
		// The lock can be taken when the work is unlocked, when this user already holds it, or
		// when the holder is no longer online according to imService. In every other case the
		// result is code 90 and nothing is written.
		if (!((work.getUnlocked() && work.getUnlocked()) 
				|| (!work.getUnlocked() && work.getLockedUser().getId().equals(userid)) 
				|| (!work.getUnlocked() && !imService.isOnlineUser(work.getLockedUser().getId())))) {
			result.put("code", 90);
		} else {
			// The lock is taken and persisted before the form is built, so a second user who
			// arrives meanwhile sees the lock.
			work.setUnlocked(false);
			work.setLockedUser(user);
			baseworkDao.update(work);

			String formJson = workService.getFormjson(work);

			ObjectMapper mapper = new ObjectMapper();
			Map<String, Object> cccform = mapper.readValue(formJson, Map.class);

			// 从数据库补充数据
			workService.cccformAddData(cccform, work);
			List items = (List) cccform.get("items");

			// workinfo
			Map workinfo = new HashMap();
			workinfo.put("filedesc", work.getFiledesc());
			workinfo.put("docsn", work.getDocsn());
			workinfo.put("fileseculevel", work.getFileseculevel());
			workinfo.put("responser", work.getResponser());
			workinfo.put("formationtime", work.getFormationtime());
			workinfo.put("rootin", work.getRootin());

			// Only items and workinfo are returned. Unlike openWorkFile, there is no toolbar,
			// title or token, because the client already has the open form.
			result.put("code", 100);
			result.put("items", items);
			result.put("workinfo", workinfo);
		}

		return result;

	}

	/**
	 * 保存标题
	 * 
	 * @param workid
	 * @param fd
	 * @param ds
	 * @param fsl
	 * @param r
	 * @param ft
	 */
	public void updateSubject(long workid, String fd, String ds, String fsl,
			String r, Object ft) {

		// Updates a work's header fields: filedesc, docsn, security level, responser and formation
		// time.
		Basework work = baseworkDao.get(workid);

		Long folderid = work.getFolderid();
		Folder folder = folderDao.get(folderid);

		Long userid = SysContext.getUser().getId();
		List<Long> roleList = organizService.getRoleid(userid);
		// Only administrators of the folder or one of its ancestors may change the header, and
		// others get B304. No edit lock is required.
		if (!isAdmin(folder, roleList)) {
			throw new BusinessException("B304");
		}

		work.setFiledesc(fd);
		work.setDocsn(ds);
		work.setFileseculevel(fsl);
		// A blank responser defaults to the current user's name. A null formation time defaults to
		// now, and any other value is converted by Convert.toDate.
		if (r == null || r.length() == 0) {
			r = SysContext.getUser().getName();
		}
		work.setResponser(r);

		if (ft != null) {
			work.setFormationtime(Convert.toDate(ft));
		} else {
			work.setFormationtime(new Date());
		}

		baseworkDao.update(work);

	}

	/**
	 * 保存工作卷
	 * 
	 * @param workid
	 * @param fields
	 */
	public void workFileSave(long workid, Map<String, ?> fields) {

		// Saves edited form fields, which is the second half of the workFileEdit lock cycle.
		Basework work = baseworkDao.get(workid);

		Long folderid = work.getFolderid();
		Folder folder = folderDao.get(folderid);
		if (folder.getType().equals("只读库")) {
			throw new BusinessException("B304");
		}

		User user = SysContext.getUser();
		Long userid = user.getId();
		// The work must be locked and the lock must belong to the current user. Otherwise B002 is
		// thrown and nothing is saved.
		if ((!work.getUnlocked() && work.getLockedUser() != null) && work.getLockedUser().getId().equals(userid)) {
			// Fields are written first, and then the automatic serial number and keywords are
			// worked out from the updated work. After that the lock is released in the same
			// update.
			updateFrmxxx(work, fields);
			// 自动生成字号和关键词
			workService.processAutoWatersnAndKeyword(work);

			work.setUnlocked(true);
			work.setLockedUser(null);

			baseworkDao.update(work);
		} else {
			throw new BusinessException("B002");
		}

	}

	/**
	 * 删除文件
	 * 
	 * @return
	 * @throws IOException
	 * @throws DocumentException
	 */
	public Map deleteWorkFile(long folderid, String idStr) throws IOException, DocumentException {
		// Deletes the works listed in idStr from one folder. The caller must be an administrator
		// of that folder or one of its ancestors.
		Long userid = SysContext.getUser().getId();
		List<Long> roleList = organizService.getRoleid(userid);
		Folder folder = folderDao.get(folderid);
		Boolean isAdmin = isAdmin(folder, roleList);
		if (!isAdmin) {
			throw new BusinessException("B002");
		}

		// 判断是否文件均在本卷
		String[] idArr = idStr.split(":");
		for (int i = 0; i < idArr.length; i++) {
			long id = Long.valueOf(idArr[i]);
			Verify.idVerify(id);
			Basework work = baseworkDao.get(id);
			if (work != null) {
				if (!(work.getArched() && work.getFolderid().equals(folderid))) {
					throw new BusinessException("B002");
				}
			}
		}

		// 删除文件
		for (int i = 0; i < idArr.length; i++) {
			long id = Long.valueOf(idArr[i]);

			Basework work = baseworkDao.get(id);
			if (work != null) {
				workService.deleteWork(work);
			}
		}

		Map result = new HashMap();
		result.put("code", 100);

		return result;
	}

	/**
	 * 判断folder是否为空
	 * 
	 * @return
	 */
	public boolean folderIsEmpt(Long folderid) {
		// Returns true only when the folder holds no archived work, and in that case also persists
		// isempty=true. When works exist it returns false and leaves the flag as it was.
		boolean folderIsEmpt = false;
		String hql = "from com.ralnozo.oa.work.model.Basework work "
				+ "where work.arched=1 and work.folderid=?";
		List list = baseworkDao.find(hql, folderid);
		if (list.size() == 0) {
			Folder folder = folderDao.get(folderid);
			folder.setIsempty(true);
			folderDao.update(folder);
			folderIsEmpt = true;
		}
		return folderIsEmpt;
	}

	/**
	 * 判断是否有读权限
	 * 
	 * @param folder
	 * @param roleList
	 * @return
	 */
	private Boolean isReader(Folder folder, List<Long> roleList) {
		// Read rights use the admin, editor, author and reader lists of the folder and of every
		// ancestor. A folder's four lists are joined with no separator, each ancestor is added
		// after a comma, and a null list contributes the text "null".
		Folder f = folder;
		String readerStr = f.getAdminids() + f.getEditorids()
				+ f.getAuthorids() + f.getReaderids();
		while (f.getParentid() != null) {
			f = folderDao.get(f.getParentid());
			readerStr = readerStr + "," + f.getAdminids() + f.getEditorids()
					+ f.getAuthorids() + f.getReaderids();
		}

		Boolean isReader = false;
		for (int i = 0; i < roleList.size(); i++) {
			long role = roleList.get(i);
			String roleStr = String.valueOf(role);
			// A role grants access when its decimal id text appears anywhere in the joined string,
			// as a substring rather than a whole entry. The first match ends the search.
			if (readerStr.indexOf(roleStr) != -1) {
				isReader = true;
				break;
			}
		}
		return isReader;

	}

	/**
	 * 判断是否有添加权限
	 * 
	 * @param folder
	 * @param roleList
	 * @return
	 */
	private Boolean isAuthor(Folder folder, List<Long> roleList) {
		// Like isReader but without reader lists: admins, editors and authors of the folder chain
		// may add works.
		Folder f = folder;
		String authorStr = f.getAdminids() + f.getEditorids()
				+ f.getAuthorids();
		while (f.getParentid() != null) {
			f = folderDao.get(f.getParentid());
			authorStr = authorStr + "," + f.getAdminids() + f.getEditorids()
					+ f.getAuthorids();
		}

		Boolean isAuthor = false;
		for (int i = 0; i < roleList.size(); i++) {
			long role = roleList.get(i);
			String roleStr = String.valueOf(role);
			if (authorStr.indexOf(roleStr) != -1) {
				isAuthor = true;
				break;
			}
		}
		return isAuthor;

	}

	/**
	 * 判断是否有编辑权限
	 * 
	 * @return
	 */
	private Boolean isEditor(Folder folder, List<Long> roleList) {
		// Like isReader but with only admin and editor lists of the folder chain.
		Folder f = folder;
		String editorStr = f.getAdminids() + f.getEditorids();
		while (f.getParentid() != null) {
			f = folderDao.get(f.getParentid());
			editorStr = editorStr + "," + f.getAdminids() + f.getEditorids();
		}

		Boolean isEditor = false;
		for (int i = 0; i < roleList.size(); i++) {
			long role = roleList.get(i);
			String roleStr = String.valueOf(role);
			if (editorStr.indexOf(roleStr) != -1) {
				isEditor = true;
				break;
			}
		}

		return isEditor;
	}

	/**
	 * 卷中有权限（卷的操作号授予了其中某个角色）的卷id
	 */
	private List<Long> permittedFolderIds(List<Long> lastFolderIdList0, List<Long> roleidList) {
		// Returns the subset of the given folder ids whose operateid has a Power row for any of
		// the given roles. Callers make sure the folder list is not empty before calling, since
		// HQL does not accept an empty IN list.
		String hql00="select f.id from com.ralnozo.oa.filecab.model.Folder f "
				+ "where f.id in (:lastFolderIdList0) and f.operateid in"
				+" (select p.operateid from com.ralnozo.oa.base.model.Power p"
				+" where p.roleid in (:roleidList))";
		Map params00=new HashMap();
		params00.put("lastFolderIdList0", lastFolderIdList0);
		params00.put("roleidList", roleidList);
		return folderDao.findByNamedParams(hql00, params00);
	}

	/**
	 * 判断是否有读权限
	 */
	public Boolean isReader(Basework work, Long userid) {
		// Public form of the read check for any user id. It looks up the work's folder and that
		// user's roles, then applies the private chain check.
		return this.isReader(folderDao.get(work.getFolderid()), organizService.getRoleid(userid));
	}

	/**
	 * 判断是否有编辑权限
	 * 
	 * @return
	 */
	public Boolean isEditor(Basework work, Long userid) {
		// Public form of the edit check for any user id, used the same way as isReader above.
		Folder folder = folderDao.get(work.getFolderid());
		List<Long> roleList = organizService.getRoleid(userid);

		Boolean isEditor = this.isEditor(folder, roleList);

		return isEditor;
	}

	/**
	 * 是否有管理员权限
	 * 
	 * @param folder
	 * @param roleList
	 * @return
	 */
	private Boolean isAdmin(Folder folder, List<Long> roleList) {
		// Admin rights come only from adminids of the folder and its ancestors, so an admin of a
		// cabinet is an admin of every folder under it.
		Folder f = folder;
		String adminStr = f.getAdminids();
		while (f.getParentid() != null) {
			f = folderDao.get(f.getParentid());
			adminStr = adminStr + "," + f.getAdminids();
		}

		Boolean isAdmin = false;
		for (int i = 0; i < roleList.size(); i++) {
			long role = roleList.get(i);
			String roleStr = String.valueOf(role);
			if (adminStr.indexOf(roleStr) != -1) {
				isAdmin = true;
				break;
			}
		}

		return isAdmin;
	}

	// 取得工具栏按钮集合
	private List getTbar(Integer rootin, Boolean isEditor) {
		// Builds the viewer toolbar. Close and subject always come first and print last. rootin
		// null or 0 adds the opinion summary and flow history buttons. An editor of a rootin 1
		// work also gets edit, a hidden save and edit-attachments. Example: rootin 1 with an
		// editor gives close, file_subject, file_edit, file_save, editattach, print.
		List tbar = new ArrayList();
		Map button = new HashMap();

		button.put("xtype", "button");
		button.put("text", "返回");
		button.put("iconCls", "base-close");
		button.put("itemId", "close");
		tbar.add(button);

		button = new HashMap();
		button.put("xtype", "button");
		button.put("text", "标题");
		button.put("iconCls", "work-subject");
		button.put("itemId", "file_subject");
		tbar.add(button);

		if (rootin == null || rootin.equals(0)) {
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "意见汇总");
			button.put("iconCls", "work-notioncols");
			button.put("itemId", "notioncols");
			tbar.add(button);

			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "流转历史");
			button.put("iconCls", "work-flowhistory");
			button.put("itemId", "flowhistory");
			tbar.add(button);
		}

		if (isEditor && rootin != null && rootin.equals(1)) {
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "编辑");
			button.put("iconCls", "base-edit");
			button.put("itemId", "file_edit");
			tbar.add(button);

			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "保存");
			button.put("iconCls", "base-save");
			button.put("itemId", "file_save");
			// Save starts hidden. The client is left to show it once editing begins.
			button.put("hidden", true);
			tbar.add(button);

			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "编辑附件");
			button.put("iconCls", "base-editAttach");
			button.put("itemId", "editattach");
			tbar.add(button);
		}

		button = new HashMap();
		button.put("xtype", "button");
		button.put("text", "打印");
		button.put("iconCls", "base-print");
		button.put("itemId", "print");
		tbar.add(button);

		return tbar;
	}

	/**
	 * 新建卷
	 * 
	 * @param values
	 * @return
	 */
	public Map createFolder(long folderid, Map values) {

		// 权限验证
		Long userid = SysContext.getUser().getId();
		// Creates a subfolder under folderid. The caller must be an administrator of that folder's
		// chain.
		List<Long> roleList = organizService.getRoleid(userid);

		Folder folder = folderDao.get(folderid);
		String type = folder.getType();
		Boolean isAdmin = isAdmin(folder, roleList);

		if (!isAdmin) {
			throw new BusinessException("B002");
		}

		// Works are filed only into leaf folders, so a leaf that already holds works cannot gain
		// subfolders (B301). An empty leaf can, and it stops being a leaf below.
		if (folder.isIslast() && !folder.isIsempty()) {
			throw new BusinessException("B301");
		}

		// idList collects every id named in the four role fields, in order, for the new folder's
		// Power rows.
		List<Long> idList = new ArrayList<Long>();

		String adminId = (String) values.get("adminId");
		String readerId = (String) values.get("readerId");
		String adminids = this.convertIds(adminId, idList);
		String readerids = this.convertIds(readerId, idList);
		String editorids = null;
		String authorids = null;
		// Folders in a "只读库" library have no editor or author lists, so these stay null.
		if (!type.equals("只读库")) {
			String editorId = (String) values.get("editorId");
			String authorId = (String) values.get("authorId");
			editorids = this.convertIds(editorId, idList);
			authorids = this.convertIds(authorId, idList);
		}

		// 形成权限operateid，到此Folder
		Long folderOperateid = folder.getOperateid();
		// The new folder gets a fresh operateid. Its Power rows are the parent's granted roles
		// plus every id named for the new folder, and duplicates are kept. Example: parent roles
		// [r1, r2] and new admin r2 give rows for r1, r2 and r2.
		String hql = "select p.roleid from com.ralnozo.oa.base.model.Power p where p.operateid=? ";
		List<Long> roleidList = powerDao.find(hql, folderOperateid);
		roleidList.addAll(idList);
		Long operateid = idService.getPowerOperateid();
		for (int i = 0; i < roleidList.size(); i++) {
			Long roleid = roleidList.get(i);
			Power power = powerDao.newEntity();
			power.setOperateid(operateid);
			power.setRoleid(roleid);
			powerDao.save(power);
		}

		Folder newFolder = folderDao.newEntity();
		long newFolderid = idService.getFolderid();
		newFolder.setId(newFolderid);
		newFolder.setVersion(0);
		newFolder.setParentid(folderid);
		newFolder.setTitle((String) values.get("title"));
		// filecabsn must arrive as an Integer, or the cast throws ClassCastException. A missing
		// value is stored as the text "null".
		Integer filecabsn0 = (Integer) values.get("filecabsn");
		String filecabsn = String.valueOf(filecabsn0);
		newFolder.setFilecabsn(filecabsn);
		// A child always inherits the parent's library type and cabinet id (filecabid), so every
		// folder in a cabinet shares both.
		newFolder.setType(folder.getType());
		newFolder.setCreatetime(new Date());
		newFolder.setRemark((String) values.get("remark"));
		newFolder.setOperateid(operateid);
		newFolder.setAdminids(adminids);
		newFolder.setEditorids(editorids);
		newFolder.setAuthorids(authorids);
		newFolder.setReaderids(readerids);
		newFolder.setFilecabid(folder.getFilecabid());
		newFolder.setCreator(SysContext.getUser());
		// 设置folderstr
		String folderstr = null;
		if (folder.getParentid() != null) {
			if (folder.getFolderstr() == null
					|| folder.getFolderstr().length() == 0) {
				folderstr = folder.getTitle() + "/";
			} else {
				folderstr = folder.getFolderstr() + folder.getTitle() + "/";
			}
		}
		newFolder.setFolderstr(folderstr);
		newFolder.setIslast(true);
		newFolder.setIsempty(true);
		folderDao.save(newFolder);

		// A leaf parent that gains its first child stops being a leaf.
		if (folder.isIslast()) {
			folder.setIslast(false);
			folderDao.update(folder);
		}

		// 返回result
		Folder f = newFolder;
		Map map = new HashMap();
		map.put("id", String.valueOf(f.getId()));
		map.put("title", f.getTitle());
		map.put("parentid", String.valueOf(f.getParentid()));
		// Unlike getFileTree, filecabsn is returned here as the stored string.
		map.put("filecabsn", f.getFilecabsn());
		map.put("type", f.getType());
		map.put("remark", f.getRemark());
		map.put("islast", f.isIslast());
		map.put("isempt", f.isIsempty());
		map.put("adminids", f.getAdminids());
		map.put("editorids", f.getEditorids());
		map.put("authorids", f.getAuthorids());
		map.put("readerids", f.getReaderids());

		String adminids1 = f.getAdminids();
		String adminStr = this.xxxidsToNames(adminids1);
		map.put("adminStr", adminStr);

		Map result = new HashMap();
		result.put("code", 100);
		result.put("newFolder", map);

		return result;

	}

	/**
	 * 新建档案柜
	 * 
	 * @param values
	 * @return
	 */
	public Map createFilecab(Map values) {
		// 权限验证
		Long userid = SysContext.getUser().getId();
		List<Long> roleList = organizService.getRoleid(userid);

		// Only system administrators may create cabinets (B002 otherwise).
		Boolean isAdministrator = organizService.isAdministrator();
		if (!isAdministrator) {
			throw new BusinessException("B002");
		}

		List<Long> idList = new ArrayList<Long>();

		String adminId = (String) values.get("adminId");
		// Only the named admins receive Power on a new cabinet. Editor, author and reader lists
		// start null and are filled later through updateFolder.
		String adminids = this.convertIds(adminId, idList);

		// 形成权限operateid
		Long operateid = idService.getPowerOperateid();
		for (int i = 0; i < idList.size(); i++) {
			Long roleid = idList.get(i);
			Power power = powerDao.newEntity();
			power.setOperateid(operateid);
			power.setRoleid(roleid);
			powerDao.save(power);
		}

		Folder newFolder = folderDao.newEntity();
		long id = idService.getFolderid();
		newFolder.setId(id);
		newFolder.setVersion(0);
		newFolder.setParentid(null);
		newFolder.setTitle((String) values.get("title"));
		Integer filecabsn0 = (Integer) values.get("filecabsn");
		String filecabsn = String.valueOf(filecabsn0);
		newFolder.setFilecabsn(filecabsn);
		String type = (String) values.get("type");
		// Any type other than "只读库" is stored as "可编辑库". A missing type throws
		// NullPointerException.
		if (type.equals("只读库")) {
			newFolder.setType("只读库");
		} else {
			newFolder.setType("可编辑库");
		}
		newFolder.setCreatetime(new Date());
		newFolder.setRemark((String) values.get("remark"));
		newFolder.setOperateid(operateid);
		newFolder.setAdminids(adminids);
		newFolder.setEditorids(null);
		newFolder.setAuthorids(null);
		newFolder.setReaderids(null);
		// A cabinet's filecabid is its own id, and createFolder copies it down to every
		// descendant.
		newFolder.setFilecabid(id);
		newFolder.setCreator(SysContext.getUser());
		// 设置folderstr
		String folderstr = null;
		newFolder.setFolderstr(folderstr);
		newFolder.setIslast(true);
		newFolder.setIsempty(true);
		folderDao.save(newFolder);

		// 返回result
		Folder f = newFolder;
		Map map = new HashMap();
		map.put("id", String.valueOf(f.getId()));
		map.put("title", f.getTitle());
		map.put("parentid", String.valueOf(f.getParentid()));
		map.put("filecabsn", f.getFilecabsn());
		map.put("type", f.getType());
		map.put("remark", f.getRemark());
		map.put("islast", f.isIslast());
		map.put("isempt", f.isIsempty());
		map.put("adminids", f.getAdminids());
		map.put("editorids", f.getEditorids());
		map.put("authorids", f.getAuthorids());
		map.put("readerids", f.getReaderids());

		String adminids1 = f.getAdminids();
		String adminStr = this.xxxidsToNames(adminids1);
		map.put("adminStr", adminStr);

		Map result = new HashMap();
		result.put("code", 100);
		result.put("newFilecab", map);

		return result;

	}

	// 把xxxIds转换成id串，同时把id加入idList
	private String convertIds(String xxxIds, List idList) {
		// Entries that start with the account id are kept as ids. Any other entry is looked up as
		// a duid and replaced by that user's id, but only if the user belongs to the account.
		// Unresolved entries are dropped. The result ends with a comma, for example "ACC1,ACC2,",
		// and String.split drops that trailing empty piece when the string is read back. Null
		// input throws NullPointerException.
		String[] xxxArr = xxxIds.split(",");
		String ids = "";
		String accountId = SysContext.getAccountId();
		for (int i = 0; i < xxxArr.length; i++) {
			String xxx = xxxArr[i];

			if (xxx.indexOf(accountId) == 0) {
				// 已是本账户下的id
				ids = ids + xxx + ",";
				idList.add(Long.valueOf(xxx));
			} else {
				// 按duid查找用户
				User user = organizService.getUsersByDuId(xxx);
				if (user != null
						&& String.valueOf(user.getId())
								.indexOf(accountId) == 0) {
					ids = ids + String.valueOf(user.getId()) + ",";
					idList.add(user.getId());
				}
			}
		}
		return ids;

	}

	/**
	 * 删除folder
	 * 
	 * @param idStr
	 * @return
	 */
	public Map deleteFolder(long folderid, String idStr) {

		// 权限验证
		Long userid = SysContext.getUser().getId();
		// Deletes subfolders of folderid. The caller must be an administrator of the parent's
		// chain.
		List<Long> roleList = organizService.getRoleid(userid);

		Folder folder = folderDao.get(folderid);
		Boolean isAdmin = isAdmin(folder, roleList);
		if (!isAdmin) {
			throw new BusinessException("B002");
		}

		// 判断是否均可删除
		String[] idArr = idStr.split(":");
		for (int i = 0; i < idArr.length; i++) {
			long id = Long.valueOf(idArr[i]);
			Folder f = folderDao.get(id);
			if (f != null) {
				// getParentid() returns Long and folderid is a primitive long, so the Long is
				// unboxed and the two values are compared numerically, not by reference.
				if (!(!folder.isIslast() && (f.getParentid() == folderid)
						&& (f.isIslast() && f.isIsempty()))) {
					throw new BusinessException("B303");
				}
			}
		}

		// 删除folder
		for (int i = 0; i < idArr.length; i++) {
			long id = Long.valueOf(idArr[i]);
			Folder f = folderDao.get(id);
			if (f != null) {
				folderDao.delete(id);
			}
		}

		Map result = new HashMap();
		result.put("code", 100);

		return result;

	}

	/**
	 * 删除档案柜
	 * 
	 * @param idStr
	 * @return
	 */
	public Map deleteFilecab(String idStr) {

		// 权限验证
		Long userid = SysContext.getUser().getId();
		// Deletes top-level cabinets. Only system administrators may do this.
		List<Long> roleList = organizService.getRoleid(userid);

		Boolean isAdministrator = organizService.isAdministrator();
		if (!isAdministrator) {
			throw new BusinessException("B002");
		}

		// 判断是否均可删除
		String[] idArr = idStr.split(":");
		for (int i = 0; i < idArr.length; i++) {
			long id = Long.valueOf(idArr[i]);
			Folder f = folderDao.get(id);
			if (f != null) {
				// Only cabinets (parentid null) that are empty leaves may be deleted, which means
				// all their subfolders must be removed first.
				if (!(f.getParentid() == null
						&& (f.isIslast() && f.isIsempty()))) {
					throw new BusinessException("B303");
				}
			}
		}

		// 删除folder
		for (int i = 0; i < idArr.length; i++) {
			long id = Long.valueOf(idArr[i]);
			Folder f = folderDao.get(id);
			if (f != null) {
				folderDao.delete(id);
			}
		}

		Map result = new HashMap();
		result.put("code", 100);

		return result;

	}

	/**
	 * 判断文件柜是否为最末卷
	 * 
	 * @param folderid
	 * @return
	 */
	public boolean folderIsLast(Long folderid) {
		// For a folder id, returns true when the folder has no children, and then also marks it as
		// both leaf and empty. A null id returns true only when no top-level folder exists at all,
		// and writes nothing.
		boolean folderIsLast = false;

		List list;
		if (folderid != null) {
			String hql = "from com.ralnozo.oa.filecab.model.Folder as f where f.parentid=?";
			list = folderDao.find(hql, folderid);
		} else {
			String hql = "from com.ralnozo.oa.filecab.model.Folder as f where f.parentid is null";
			list = folderDao.find(hql);
		}
		if (list.size() == 0) {
			if (folderid != null) {
				Folder folder = folderDao.get(folderid);
				folder.setIslast(true);
				folder.setIsempty(true);
				folderDao.update(folder);
			}
			folderIsLast = true;
		}
		return folderIsLast;
	}

	/**
	 * 打开folder对话框
	 * 
	 * @param folderid
	 * @return
	 */
	public Map openFolder(long folderid) {

		// Returns one folder's settings for the edit dialog: display names for the four role lists
		// next to their raw ids, with the id sent as text.
		Long userid = SysContext.getUser().getId();
		List<Long> roleList = organizService.getRoleid(userid);

		Folder f = folderDao.get(folderid);

		Map map = new HashMap();
		map.put("title", f.getTitle());
		map.put("filecabsn", f.getFilecabsn());
		map.put("type", f.getType());
		map.put("admin", this.xxxidsToNames(f.getAdminids()));
		map.put("editor", this.xxxidsToNames(f.getEditorids()));
		map.put("author", this.xxxidsToNames(f.getAuthorids()));
		map.put("reader", this.xxxidsToNames(f.getReaderids()));

		map.put("adminId", f.getAdminids());
		map.put("editorId", f.getEditorids());
		map.put("authorId", f.getAuthorids());
		map.put("readerId", f.getReaderids());
		map.put("id", String.valueOf(f.getId()));

		Map result = new HashMap();
		result.put("f", map);

		return result;

	}

	/**
	 * 修改卷
	 * 
	 * @param folderid
	 * @param values
	 * @return
	 */
	public Map updateFolder(long folderid, Map values) {

		// 权限验证
		Long userid = SysContext.getUser().getId();
		// Updates a folder's role lists, serial number and remark, and then rebuilds Power rows
		// for the folder and all its descendants.
		List<Long> roleList = organizService.getRoleid(userid);

		// 判断修改权限
		Folder folder = folderDao.get(folderid);
		Boolean isAdmin = isAdmin(folder, roleList);

		// Non-top folders require admin rights on their chain. For a cabinet, a system
		// administrator may proceed even without being one of its admins.
		if (folder.getParentid()!=null) {
			if (!isAdmin) {
				throw new BusinessException("B002");
			}
		} else {
			if (!organizService.isAdministrator()) {
				if (!isAdmin) {
					throw new BusinessException("B002");
				}
			}
		}

		// For a non-top folder, all four lists are replaced. In a "只读库" library the editor and
		// author lists are left as they were.
		if (folder.getParentid() != null) {
			List<Long> idList = new ArrayList<Long>();

			// 修改folder
			String adminId = (String) values.get("adminId");
			String readerId = (String) values.get("readerId");
			String adminids = this.convertIds(adminId, idList);
			String readerids = this.convertIds(readerId, idList);

			Integer filecabsn0 = (Integer) values.get("filecabsn");
			String filecabsn = String.valueOf(filecabsn0);
			folder.setFilecabsn(filecabsn);
			folder.setAdminids(adminids);
			folder.setReaderids(readerids);
			// version is raised by hand on every update.
			folder.setVersion(folder.getVersion()+1);
			folder.setRemark((String) values.get("remark"));
			String type = folder.getType();
			if (!type.equals("只读库")) {
				String editorId = (String) values.get("editorId");
				String authorId = (String) values.get("authorId");
				String editorids = this.convertIds(editorId, idList);
				String authorids = this.convertIds(authorId, idList);
				folder.setEditorids(editorids);
				folder.setAuthorids(authorids);
			}
			folderDao.update(folder);

			// 修改权限
			// 形成权限operateid，到此Folder
			Folder parentFolder = folderDao.get(folder.getParentid());
			Long parentOperateid = parentFolder.getOperateid();
			String hql = "select p.roleid from com.ralnozo.oa.base.model.Power p where p.operateid=? ";
			List<Long> roleidList = powerDao.find(hql, parentOperateid);
			roleidList.addAll(idList);
			Long operateid = folder.getOperateid();

			// 删除原来的权限
			hql = "from com.ralnozo.oa.base.model.Power p where p.operateid=? ";
			List list = powerDao.find(hql, operateid);
			for (int i = 0; i < list.size(); i++) {
				Power p = (Power) list.get(i);
				powerDao.delete(p.getId());
			}

			// 新建权限
			for (int i = 0; i < roleidList.size(); i++) {
				Long roleid = roleidList.get(i);
				Power power = powerDao.newEntity();
				power.setOperateid(operateid);
				power.setRoleid(roleid);
				powerDao.save(power);
			}
		} else {
			List<Long> idList = new ArrayList<Long>();
			if (organizService.isAdministrator()) {
				String adminId = (String) values.get("adminId");
				String adminids = this.convertIds(adminId, idList);
				folder.setAdminids(adminids);
				Integer filecabsn0 = (Integer) values.get("filecabsn");
				String filecabsn = String.valueOf(filecabsn0);
				folder.setFilecabsn(filecabsn);
			}
			if (isAdmin) {
				String type = folder.getType();
				if (!type.equals("只读库")) {
					String editorId = (String) values.get("editorId");
					String authorId = (String) values.get("authorId");
					String editorids = this.convertIds(editorId, idList);
					String authorids = this.convertIds(authorId, idList);
					folder.setEditorids(editorids);
					folder.setAuthorids(authorids);
				}
				String readerId = (String) values.get("readerId");
				String readerids = this.convertIds(readerId, idList);
				folder.setReaderids(readerids);
			}
			folder.setVersion(folder.getVersion()+1);
			folder.setRemark((String) values.get("remark"));
			folderDao.update(folder);

			// 修改权限
			List<Long> roleidList = new ArrayList<Long>(); 
			String xxxids=folder.getAdminids();
			if(xxxids!=null && xxxids.length()!=0){
				String [] arr=xxxids.split(",");
				for(int i=0;i<arr.length;i++){
					roleidList.add(Long.valueOf(arr[i]));
				}
			}
			
			xxxids=folder.getEditorids();
			if(xxxids!=null && xxxids.length()!=0){
				String [] arr=xxxids.split(",");
				for(int i=0;i<arr.length;i++){
					roleidList.add(Long.valueOf(arr[i]));
				}
			}

			xxxids=folder.getAuthorids();
			if(xxxids!=null && xxxids.length()!=0){
				String [] arr=xxxids.split(",");
				for(int i=0;i<arr.length;i++){
					roleidList.add(Long.valueOf(arr[i]));
				}
			}

			xxxids=folder.getReaderids();
			if(xxxids!=null && xxxids.length()!=0){
				String [] arr=xxxids.split(",");
				for(int i=0;i<arr.length;i++){
					roleidList.add(Long.valueOf(arr[i]));
				}
			}

			Long operateid = folder.getOperateid();

			// 删除原来的权限
			String hql = "from com.ralnozo.oa.base.model.Power p where p.operateid=? ";
			List list = powerDao.find(hql, operateid);
			for (int i = 0; i < list.size(); i++) {
				Power p = (Power) list.get(i);
				powerDao.delete(p.getId());
			}

			// 新建权限
			for (int i = 0; i < roleidList.size(); i++) {
				Long roleid = roleidList.get(i);
				Power power = powerDao.newEntity();
				power.setOperateid(operateid);
				power.setRoleid(roleid);
				powerDao.save(power);
			}
		}

		//修改该卷之下的所有folder
		this.updateChildFolder(folderid);
		
		// 返回result
		Folder f = folder;
		Map map = new HashMap();
		map.put("id", String.valueOf(f.getId()));
		map.put("title", f.getTitle());
		map.put("parentid", String.valueOf(f.getParentid()));
		// Parsed back to Integer for the tree, as in getFileTree. A non-numeric filecabsn would
		// throw here.
		Integer filecabsn = Integer.valueOf(f.getFilecabsn());
		map.put("filecabsn", filecabsn);
		map.put("type", f.getType());
		map.put("remark", f.getRemark());
		map.put("islast", f.isIslast());
		map.put("isempt", f.isIsempty());
		map.put("adminids", f.getAdminids());
		map.put("editorids", f.getEditorids());
		map.put("authorids", f.getAuthorids());
		map.put("readerids", f.getReaderids());

		String adminids1 = f.getAdminids();
		String adminStr = this.xxxidsToNames(adminids1);
		map.put("adminStr", adminStr);

		Map result = new HashMap();
		result.put("code", 100);
		result.put("folder", map);

		return result;

	}

	/*
	 * 通过递归修改某folder之下的所有folder
	 */
	private void updateChildFolder(Long folderid) {
		//获得folder
		Folder folder=folderDao.get(folderid);
		// Leaves have no children, so the recursion stops there.
		if(folder.isIslast()) return;

		// 取得所有子卷
		String hql = "from com.ralnozo.oa.filecab.model.Folder f where f.parentid=?";
		List<Folder> list=folderDao.find(hql, folderid);
		for (int i = 0; i < list.size(); i++) {
			Folder child=list.get(i);
			
			
			// Each child's rows become its parent's current granted roles plus the child's own
			// four lists. Because the recursion runs top-down, a change spreads level by level.
			// Example: cabinet rows [r1], child admin r2 gives child rows [r1, r2], and a
			// grandchild with reader r3 then gets [r1, r2, r3].
			Folder parentFolder=folderDao.get(child.getParentid());
			Long parentOperateid=parentFolder.getOperateid();
			String  powerHql="select p.roleid from com.ralnozo.oa.base.model.Power p where p.operateid=? ";
			List<Long> roleidList=powerDao.find(powerHql, parentOperateid);
			
			//把它上面的权限加进来
			String xxxids=child.getAdminids();
			if(xxxids!=null && xxxids.length()!=0){
				String [] arr=xxxids.split(",");
				for(int j=0;j<arr.length;j++){
					roleidList.add(Long.valueOf(arr[j]));
				}
			}
							
			xxxids=child.getEditorids();
			if(xxxids!=null && xxxids.length()!=0){
				String [] arr=xxxids.split(",");
				for(int j=0;j<arr.length;j++){
					roleidList.add(Long.valueOf(arr[j]));
				}
			}

			xxxids=child.getAuthorids();
			if(xxxids!=null && xxxids.length()!=0){
				String [] arr=xxxids.split(",");
				for(int j=0;j<arr.length;j++){
					roleidList.add(Long.valueOf(arr[j]));
				}
			}

			xxxids=child.getReaderids();
			if(xxxids!=null && xxxids.length()!=0){
				String [] arr=xxxids.split(",");
				for(int j=0;j<arr.length;j++){
					roleidList.add(Long.valueOf(arr[j]));
				}
			}


			// Old rows under the child's operateid are deleted before the new ones are saved, so
			// the result is exactly the list built above, with duplicates included.
			Long operateid=child.getOperateid();
			String pHql="from com.ralnozo.oa.base.model.Power p where p.operateid=? ";
			List pList=powerDao.find(pHql, operateid);
			for(int j=0;j<pList.size();j++){
				Power p=(Power)pList.get(j);
				powerDao.delete(p.getId());
			}
			
			for(int j=0;j<roleidList.size();j++){
				Long roleid=roleidList.get(j);
				Power power=powerDao.newEntity();
				power.setOperateid(operateid);
				power.setRoleid(roleid);
				powerDao.save(power);
			}
			
			//再递归
			Long childid=child.getId();
			this.updateChildFolder(childid);
		}
			
	}

	/**
	 * 取所有表单的信息
	 * 
	 * @return
	 */
	public List getAllForm() {
		// Lists the usable forms whose confine equals the account id read as a Long, sorted by
		// title in descending order, with ids returned as strings.
		String hql = "select new map(form.id as id,form.title as formName) from com.ralnozo.oa.form.model.Workform as form where form.confine=? and form.usable=1 order by form.title desc";
		String accountId = SysContext.getAccountId();
		Long confine = Long.valueOf(accountId);
		List list = workformDao.find(hql, confine);
		// 数据类型在JavaBean->JSON时有忽略,在此完成类型转换
		for (int i = 0; i < list.size(); i++) {
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("id"));
			m.put("id", s);
		}
		return list;
	}

	/**
	 * 新建工作卷
	 * 
	 * @param folderid
	 * @param formid
	 * @return
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @throws NoSuchFieldException
	 * @throws SecurityException
	 */
	public String createWorkFile(long folderid, long formid)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, IOException, NoSuchFieldException,
			SecurityException {

		// 验证修改权限和卷类型
		Long userid = SysContext.getUser().getId();
		// Prepares an unsaved work in a folder and returns its form JSON. The checks run in order:
		// author rights (B002), then leaf folder (B302), then not a read-only library (B304).
		List<Long> roleList = organizService.getRoleid(userid);

		Folder folder = folderDao.get(folderid);
		Boolean isAuthor = isAuthor(folder, roleList);

		if (!isAuthor) {
			throw new BusinessException("B002");
		}
		if (!folder.isIslast()) {
			throw new BusinessException("B302");
		}
		if (folder.getType().equals("只读库")) {
			throw new BusinessException("B304");
		}

		// 创建basework
		Workform workform = workformDao.get(formid);

		// The form's template names a class in the com.ralnozo.oa.form.template package. It is
		// created through its no-argument constructor and must be a Basework.
		Class c = Class.forName("com.ralnozo.oa.form.template."
				+ workform.getTemplate());
		Basework work = (Basework) c.newInstance();

		// 置baseWork的accountId为当前管理范围的accountId
		Class wClass = work.getClass().getSuperclass();
		Field[] fields = wClass.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals("accountId")) {
				fields[i].setAccessible(true);
				fields[i].set(work, SysContext.getAccountId());
			}
		}

		// -1 marks the work as unsaved. newWorkFileSave replaces it with a real document id.
		work.setId(-1L);
		work.setWorkform(workform.getTemplate());
		String workformName = workform.getName();
		Integer workformVersion = workform.getVersion();
		// page is the form name plus "_V" plus its version, for example "leave_V3".
		// newWorkFileSave uses it to find the form again through getFormByWorkPage.
		work.setPage(workformName + "_V" + workformVersion);
		work.setFormtitle(workform.getTitle());
		User creator = SysContext.getUser();
		work.setCreator(creator);
		Date createtime = new Date();
		work.setCreatetime(createtime);
		work.setUnlocked(true);
		// Works created here start archived and unlocked, with rootin 1. openWorkFile and getTbar
		// treat rootin 1 as editable by folder editors.
		work.setArched(true);
		work.setFolderid(folderid);
		work.setRootin(1);
		work.setWorkformid(workform.getId());

		// 置ref
		String hql = "from com.ralnozo.oa.form.model.Reference ref where ref.workform.id=?";
		List refList = referenceDao.find(hql, workform.getId());

		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");

		// Fills field defaults from the form's References. Empty defaults are skipped. "@creator"
		// and "@department" apply only to text fields, and "@createtime" writes text or a date
		// depending on the field. Any other default is parsed according to the field's text, date
		// or number prefix, and a value that fails to parse leaves the field unset.
		for (int i = 0; i < refList.size(); i++) {
			Reference ref = (Reference) refList.get(i);

			if (ref.getDefaultval() == null || ref.getDefaultval().equals("")) {
				continue;
			}

			String field = ref.getField();
			if (ref.getDefaultval().equals("@creator") && ref.getField().indexOf("text") == 0) {
				String creatorName = creator.getName();
				work.setStringField(field, creatorName);

			} else if (ref.getDefaultval().equals("@department") && ref.getField().indexOf("text") == 0) {
				// Takes the first comma-separated position and cuts it before its last backslash.
				// For example, "D1\D2\Post" gives "D1\D2". A position with no backslash makes
				// substring(0,-1) throw.
				String pos = SysContext.getUser().getPositiontext().split(",")[0];
				int index = pos.lastIndexOf("\\");
				String dept = pos.substring(0, index);
				work.setStringField(field, dept);

			} else if (ref.getDefaultval().equals("@createtime")) {
				if (ref.getField().indexOf("text") == 0) {
					work.setStringField(field, fmt.format(createtime));
				} else {
					work.setDateField(field, createtime);
				}

			} else {
				if (ref.getField().indexOf("text") == 0) {
					work.setStringField(field, ref.getDefaultval());
				} else if (ref.getField().indexOf("date") == 0) {
					try {
						Date date = fmt.parse(ref.getDefaultval());
						work.setDateField(field, date);
					} catch (ParseException e) {
					}

				} else if (ref.getField().indexOf("number") == 0) {
					try {
						Double number = Double.parseDouble(ref.getDefaultval());
						work.setNumberField(field, number);
					} catch (NumberFormatException e) {
					}
				}
			}
		}

		// 填写字号
		String autowater = workform.getAutowater();
		// autowater has the form "catesn-typesn". The matching Watersn counter is read and the
		// next number is shown as typicalcode + year + (serialno+1), for example serialno "41"
		// gives ...42. The counter is not saved here, because newWorkFileSave generates the real
		// number.
		if (autowater != null && autowater.length() != 0) {
			// 取得自动水号
			String corpid = SysContext.getAccountId();
			String[] arr = autowater.split("-");

			if (arr.length == 2) {
				String catesn = arr[0];
				String typesn = arr[1];

				// 取currentval,在原来的基础上加1
				String hqlwater = "from com.ralnozo.oa.dictionary.model.Watersn as ws where ws.corpid=? and ws.catesn=? and ws.typesn=?";
				List listwater = watersnDao.find(hqlwater, corpid, catesn,
						typesn);
				if (listwater.size() != 0) {
					Watersn watersn = (Watersn) listwater.get(0);
					String typicalcode = watersn.getTypicalcode();
					String year = watersn.getYear();
					String serialno = watersn.getSerialno();

					// 加1
					int no = Integer.valueOf(serialno) + 1;
					serialno = String.valueOf(no);

					// currentval
					String currentval = typicalcode + year + serialno;
					work.setFilesn(currentval);

				}
			}
		}

		// 把baseWork放到session
		HttpSession session = SysContext.getSession();
		// The session holds one pending work under the key "basework". A second createWorkFile in
		// the same session replaces it before it is saved.
		session.setAttribute("basework", work);

		String formJson = workService.getFormjson(work);

		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> cccform = mapper.readValue(formJson, Map.class);
		
		// 加上数据
		workService.cccformAddData(cccform, work);
		
		// 加上tbar
		List tbar = getTbarForCreateWorkFile();
		cccform.put("tbar", tbar);

		// 加上workinfo
		Map workinfo = new HashMap();
		workinfo.put("workid", String.valueOf(work.getId()));
		workinfo.put("rootin", work.getRootin());
		cccform.put("workinfo", workinfo);
		
		// 加上reference
		String hqlref = "select new map(re.field as field,re.descr as descr,re.readonly as readonly,re.iscapital as iscapital,re.formula as formula) from com.ralnozo.oa.form.model.Reference as re"
				+ " where re.workform.id=?";
		// Reference metadata is always sent here, since the creator edits every field of the new
		// work.
		List list = referenceDao.find(hqlref, workform.getId());
		cccform.put("reference", list);
				
		// 加上标题
		cccform.put("title", work.getFormtitle());

        // 生成并保存令牌到session
        String token=Token.generateAndSaveToken();
        cccform.put("token", token);		

		String jsonStr = mapper.writeValueAsString(cccform);
		return jsonStr;

	}

	// 取得新建工作卷用的工具栏按钮集合
	private List getTbarForCreateWorkFile() {
		// Toolbar for a new work: close, a visible save, subject and edit-attachments. There is no
		// print button, because nothing is stored yet.
		List tbar = new ArrayList();
		Map button = new HashMap();

		button.put("xtype", "button");
		button.put("text", "返回");
		button.put("iconCls", "base-close");
		button.put("itemId", "close");
		tbar.add(button);

		button = new HashMap();
		button.put("xtype", "button");
		button.put("text", "保存");
		button.put("iconCls", "base-save");
		button.put("itemId", "file_save");
		tbar.add(button);

		button = new HashMap();
		button.put("xtype", "button");
		button.put("text", "标题");
		button.put("iconCls", "work-subject");
		button.put("itemId", "file_subject");
		tbar.add(button);

		button = new HashMap();
		button.put("xtype", "button");
		button.put("text", "编辑附件");
		button.put("iconCls", "base-editAttach");
		button.put("itemId", "editattach");
		tbar.add(button);

		return tbar;
	}

	/**
	 * 新建工作卷
	 * 
	 * @param fields
	 * @param s
	 * @param fd
	 * @param ds
	 * @param fsl
	 * @param r
	 * @param ft
	 * @return
	 * @throws DocumentException
	 * @throws IOException
	 */
	public long newWorkFileSave(Map fields, String s, String fd, String ds,
			String fsl, String r, Object ft) throws IOException,
			DocumentException {
		// 从session中获得baseWork
		HttpSession session = SysContext.getSession();
		// Must follow createWorkFile in the same session. If no pending work is there, work is
		// null and the next line throws NullPointerException.
		Basework work = (Basework) session.getAttribute("basework");

		// 再检查folder的状态,不对抛出异常
		Long folderid = work.getFolderid();
		// The folder is checked again because it may have gained subfolders since createWorkFile
		// ran (B302).
		Folder folder0 = folderDao.get(folderid);
		if (!folder0.isIslast()) {
			throw new BusinessException("B302");
		}

		long workid = idService.getDocId();
		work.setId(workid);

		work.setSubject(s);
		work.setFiledesc(fd);
		work.setDocsn(ds);
		work.setFileseculevel(fsl);
		if (r == null || r.length() == 0) {
			r = SysContext.getUser().getName();
		}
		work.setResponser(r);
		if (ft != null) {
			work.setFormationtime(Convert.toDate(ft));
		} else {
			work.setFormationtime(new Date());
		}

		work.setUpdatetime(new Date());

		// 自动生成字号
		String page = work.getPage();
		Workform workform = formService.getFormByWorkPage(page);
		String autowater = workform.getAutowater();
		// The real serial number is drawn from dictionaryService here and replaces the preview set
		// by createWorkFile.
		if (autowater != null && autowater.length() != 0) {

			String[] arr = autowater.split("-");
			if (arr.length == 2) {
				String catesn = arr[0];
				String typesn = arr[1];
				work.setFilesn(dictionaryService.generateWatersn(catesn,
						typesn));
			}
		}

		// 复制附件
		String accountId = SysContext.getAccountId();

		String xmlfile = work.getXmlfile();
		// Attachments uploaded to the account's temp directory are copied to its attachment
		// directory. xmlfile is rebuilt from the copied list only and becomes null if nothing was
		// copied.
		if (xmlfile != null && xmlfile.length() != 0) {
			List attachList = AttachUtil.getAttachListCommon(xmlfile);
			File tempDir = DirConfig.getCommonTempDir(accountId);
			File dir = DirConfig.getCommonAttachDir(accountId);

			List copiedAttachList = AttachUtil.copyAttachCommon(tempDir, dir,
					attachList);
			String xmlfile1 = null;
			if (copiedAttachList.size() != 0) {
				xmlfile1 = AttachUtil.xmlfileAddAttachListCommon(null,
						copiedAttachList);

			}

			work.setXmlfile(xmlfile1);

			// 所有附件按字段归类
			Map<String, String> attachMap = new HashMap<String, String>();
			// Attachments tied to a form field are grouped into "name:real:0:0" entries joined by
			// "&". Example: two files a and b on field f give "a:ra:0:0&b:rb:0:0". The result is
			// stored in that field of the work.
			for (int i = 0; i < copiedAttachList.size(); i++) {
				Map map = (Map) copiedAttachList.get(i);
				if (map.get("field") != null) {
					String field = (String) map.get("field");

					String value = (String) map.get("name") + ":"
							+ (String) map.get("real") + ":" + "0" + ":" + "0";
					if (attachMap.containsKey(field)) {
						attachMap.put(field, attachMap.get(field) + "&" + value);
					} else {
						attachMap.put(field, value);
					}
				}
			}
			// 把动态附件按字段保存到baseWork
			for (String field : attachMap.keySet()) {
				work.setStringField(field, attachMap.get(field));
			}
		}

		// 复制word
		wordEditorService.copyWord(work);

		// 更新basework
		this.updateFrmxxx(work, fields);
		workService.processAutoWatersnAndKeyword(work);

		baseworkDao.save(work);

		// 如果folder的isEmpty是true，则置false
		Folder folder = folderDao.get(work.getFolderid());
		// The first work filed into a folder clears its isempty flag.
		if (folder.isIsempty()) {
			folder.setIsempty(false);
			folderDao.save(folder);
		}

		// 返回workid
		return workid;

	}

	// 更新放入basework，同时检查和处理所有表单
	private void updateFrmxxx(Basework work, Map<String, ?> fields) {
		workService.updateFrmxxx(work, fields);
	}

	/**
	 * 查找文件(包括所有最末卷和所有盒子)
	 * 
	 * @param request
	 * @return
	 * @throws ParseException 
	 */
	public ExtDirectStoreResult searchFileList(ExtDirectStoreReadRequest request) throws ParseException {
		// Searches works the user is involved in or may read. type 0 means a single keyword
		// search, and any other value means field-by-field criteria.
		Map ep=request.getParams();

		// Without a type, the method returns total 0 and a null list. type must be an Integer, or
		// the cast throws ClassCastException.
		if(ep.get("type")==null) return new ExtDirectStoreResult(0, null);
		
		int type=(Integer)ep.get("type");
		
		
		String accountId = SysContext.getAccountId();
		Long userid = SysContext.getUser().getId();
		
		// The user id and name are wrapped in % for substring matches against the transactor,
		// pass-operator and next-operator text.
		String useridStr = "%" + String.valueOf(userid) + "%";
		String userName = "%" + SysContext.getUser().getName() + "%";

		// 求所有accountId下的最末卷
		String hql0 = "select f.id from com.ralnozo.oa.filecab.model.Folder f "
				+ "where cast(f.id as string) like (?) and f.islast=1";
		List<Long> lastFolderIdList0 = folderDao.find(hql0, accountId + "%");
		
		//如果最末卷为0
		if (lastFolderIdList0.size() == 0) {
			return new ExtDirectStoreResult(0, null);
		}
		
		// 求当前用户角色集
		List<Long> roleidList = organizService.getRoleid(userid);
		
		List<Long> lastFolderIdList=permittedFolderIds(lastFolderIdList0, roleidList);
		// 没有可查的最末卷时 in () 不是合法的SQL，用不存在的卷id，仍查本人经办的文件
		if (lastFolderIdList.size() == 0) {
			lastFolderIdList.add(-1L);
		}
		
		// 从basework中取数据
		String hql="select new map(cast(w.id as string) as id,w.subject as subject,"
				+"w.docsn as docsn,w.fileseculevel as fileseculevel,"
				+ "w.responser as responser,w.formationtime as formationtime,"
				+ "w.creator.name as creatorName,w.createtime as createtime,"
				+ "w.arched as arched,w.stepstatus as stepstatus,"
				+ "cast(w.folderid as string) as folderid,w.nextoperators as nextoperators) "
				+ "from com.ralnozo.oa.work.model.Work w "
				+ "where (w.transactors like (:useridStr) or w.passOperators like (:useridStr) or w.nextoperators like (:userName)"
				+ " or w.folderid in (:lastFolderIdList))";
		
		if("common".equals("000")){
			hql="select new map(cast(w.id as string) as id,w.subject as subject,"
					+"w.docsn as docsn,w.fileseculevel as fileseculevel,"
					+ "w.responser as responser,w.formationtime as formationtime,"
					+ "w.creator.name as creatorName,w.createtime as createtime,"
					+ "w.arched as arched,w.stepstatus as stepstatus,"
					+ "cast(w.folderid as string) as folderid,w.nextoperators as nextoperators) "
					+ "from com.ralnozo.oa.work.model.Work w "
					+ "where (w.allTransactors like (:useridStr) or w.passOperators like (:useridStr) or w.nextoperators like (:userName)"
					+ " or w.folderid in (:lastFolderIdList))";	
		}
		
		Map params = new HashMap();
		params.put("useridStr", useridStr);
		params.put("userName", userName);
		params.put("lastFolderIdList", lastFolderIdList);
		

		// The keyword is bound once and tested against several text columns, including the
		// attachment XML, the flow history and the opinion texts.
		if(type==0){
			//按mul search查询
			String key=(String)ep.get("keyword");
			if(key!=null && !key.equals("")){
				hql=hql+" and (w.subject like :key or "
						+"w.responser like :key or "
						+"w.docsn like :key or "
						+"w.xmlfile like :key or "
						+"w.flowhistory like :key or "
						+"w.notioncols like :key or "
						+"w.tmpnotion like :key or "
						+"w.nextoperators like :key)";
				params.put("key", "%" + key + "%");						
			}
		}else{
			//按普通search查询
			String subject = (String) ep.get("subject");
			String docsn = (String) ep.get("docsn");
			String responser = (String) ep.get("responser");
			String filedesc=(String)ep.get("filedesc");
			String creator = (String) ep.get("creator");
			String transactor = (String) ep.get("transactor");
			String date1 = (String) ep.get("date1");
			String date2 = (String) ep.get("date2");
			String date3 = (String) ep.get("date3");
			String date4 = (String) ep.get("date4");
			
			
			if (subject != null && subject.length() != 0) {
				hql = hql + " and w.subject like :subject";
				params.put("subject", "%" + subject + "%");
			}
			
			if (docsn != null && docsn.length() != 0) {
				hql = hql + " and w.docsn like :docsn";
				params.put("docsn", "%" + docsn + "%");
			}
			
			if (responser != null && responser.length() != 0) {
				hql = hql + " and w.responser like :responser";
				params.put("responser", "%" + responser + "%");
			}
			
			if (filedesc != null && filedesc.length() != 0) {
				hql = hql + " and w.filedesc like :filedesc";
				params.put("filedesc", "%" + filedesc + "%");
			}
			
			if (creator != null && creator.length() != 0) {
				User user=workService.findUniqueUserByName(creator);
				if (user!=null) {
					hql = hql + " and w.creator.id = :creatorid";
					params.put("creatorid", user.getId());
				}
			}
			
			// A transactor matches when their id appears in allTransactors or their name appears
			// in nextoperators. A name that does not resolve to a single user drops the criterion.
			if (transactor != null && transactor.length() != 0) {
				User user=workService.findUniqueUserByName(transactor);
				if(user!=null){
					hql = hql + " and (w.allTransactors like :trid or w.nextoperators like :trName)";
					params.put("trid", "%" + user.getId() + "%");
					params.put("trName", "%" + user.getName() + "%");
				}
				
			}
			
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

			// Date bounds work as in findFileList: start dates are inclusive, and end dates move
			// to the next midnight and are exclusive.
			if (date1 != null && date1.length() != 0) {
				Date d1 = format.parse(date1);
				hql = hql + " and w.formationtime >= :d1";
				params.put("d1", d1);
			}

			if (date2 != null && date2.length() != 0) {
				Date d2 = format.parse(date2);
				d2 = this.addDate(d2, 1);
				hql = hql + " and w.formationtime < :d2";
				params.put("d2", d2);
			}

			if (date3 != null && date3.length() != 0) {
				Date d3 = format.parse(date3);
				hql = hql + " and w.createtime >= :d3";
				params.put("d3", d3);
			}

			if (date4 != null && date4.length() != 0) {
				Date d4 = format.parse(date4);
				d4 = this.addDate(d4, 1);
				hql = hql + " and w.createtime < :d4";
				params.put("d4", d4);
			}
		}
		
		String orderby = " order by w.createtime desc";

		List sorters = request.getSorters();

		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " "
						+ sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby = orderby + ",";
				}
			}
		}
		hql = hql + orderby;

		// 获取总记录数
		int total = workDao.getTotalByNamedParam(hql, params);

		// 分页获取数据
		int start = request.getStart();
		int limit = request.getLimit();

		List list = workDao.findByPageAndNamedParams(hql, start, limit,params);

		return new ExtDirectStoreResult(total, list);

	}

}
