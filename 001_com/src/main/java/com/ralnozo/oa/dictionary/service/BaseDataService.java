/*
 * Serves the dictionary admin screens of the current account. It lists, opens, creates, updates
 * and deletes Itembook and Watersn records through their DAOs, and manages Word print templates
 * and the logo image in the account's directories from DirConfig. Queries, ownership checks and
 * file paths are tied to SysContext.getAccountId(). Writes are allowed to administrators
 * (organizService.isAdministrator()) and, for edits, to users in a record's stored editor id list.
 * Map results carry "code": 100 for success, 0 when refused or the record is not found or not in
 * the account, and 50 when a new entry's number is already taken.
 */
package com.ralnozo.oa.dictionary.service;

import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.bean.SortInfo;

import com.ralnozo.oa.base.config.DirConfig;
import com.ralnozo.oa.base.util.AttachUtil;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.dictionary.dao.ItembookDao;
import com.ralnozo.oa.dictionary.dao.WatersnDao;
import com.ralnozo.oa.dictionary.model.Itembook;
import com.ralnozo.oa.dictionary.model.Watersn;
import com.ralnozo.oa.organiz.dao.DeptuserDao;
import com.ralnozo.oa.organiz.model.Deptuser;
import com.ralnozo.oa.organiz.service.OrganizService;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Component
@Transactional
public class BaseDataService {
	@Autowired
	private ItembookDao itembookDao;
	@Autowired
	private WatersnDao watersnDao;
	@Autowired
	private OrganizService organizService;
	@Autowired
	private DeptuserDao deptuserDao;
	
	/**
	 * Returns one page of the account's Itembook rows as maps with id, number, name and editors,
	 * for an Ext Direct grid store. The total comes from the same HQL, so it counts every row of
	 * the account and not just this page.
	 */
	public ExtDirectStoreResult itembookList(ExtDirectStoreReadRequest request) {
		String hql = "select new map(cast(book.id as string) as id,cast(book.cateid as integer) as number,book.title as name,book.editors as editors) from com.ralnozo.oa.dictionary.model.Itembook as book where book.corpid=?";
		String orderby = " order by book.cateid asc";
		List sorters = request.getSorters();
		// Builds the ORDER BY clause from the client's sorters. For example, sorters name ASC and
		// number DESC give " order by name ASC,number DESC". The property is appended as sent,
		// without the book alias.
		if(sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for(int i=0;i<sorters.size();i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				String property = sortInfo.getProperty();
				if(property == null || !property.matches("\\w+")) {//只接受字段名，防止HQL注入
					// A single bad property resets the clause to the default and stops the loop,
					// so sorters that were already accepted are dropped too.
					orderby = " order by book.cateid asc";
					break;
				}
				orderby += property + " " + sortInfo.getDirection().getName();
				if(i!=sorters.size()-1) {
					orderby += ",";
				}
			}
		}
		hql += orderby;
		// The account id binds the single "?" in the where clause for both the count and the page
		// query.
		String account = SysContext.getAccountId();
		int total = itembookDao.getTotal(hql, account);
		int start = request.getStart();
		int limit = request.getLimit();
		List list = itembookDao.findByPage(hql, start, limit, account);
		return new ExtDirectStoreResult(total,list);
	}
	/**
	 * Works the same way as itembookList for Watersn rows, ordering by catesn and then typesn by
	 * default. Each map gives currentval as stored and the raw comma-separated user ids under
	 * "editorids".
	 */
	public ExtDirectStoreResult watersnList(ExtDirectStoreReadRequest request) {
		String hql = "select new map(cast(w.id as string) as id,cast(w.catesn as integer) as catesn,w.category as cate,cast(w.typesn as integer) as typesn,w.filetype as type,w.currentval as currentval,w.userids as editorids) from com.ralnozo.oa.dictionary.model.Watersn as w where w.corpid=?";
		String orderby = " order by w.catesn asc,w.typesn asc";
		List sorters = request.getSorters();
		if(sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for(int i=0;i<sorters.size();i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				String property = sortInfo.getProperty();
				if(property == null || !property.matches("\\w+")) {//只接受字段名，防止HQL注入
					orderby = " order by w.catesn asc,w.typesn asc";
					break;
				}
				orderby += property + " " + sortInfo.getDirection().getName();
				if(i!=sorters.size()-1) {
					orderby += ",";
				}
			}
		}
		hql += orderby;
		String account = SysContext.getAccountId();
		int total = watersnDao.getTotal(hql, account);
		int start = request.getStart();
		int limit = request.getLimit();
		List list = watersnDao.findByPage(hql, start, limit, account);
		return new ExtDirectStoreResult(total,list);
	}
	/**
	 * Lists the .docx and .docm files in the account's print template directory as maps of name
	 * and lastModified time. It sorts and pages them in memory, because they come from the file
	 * system and not from HQL.
	 */
	public ExtDirectStoreResult printList(ExtDirectStoreReadRequest request) throws IOException {
		String accountId = SysContext.getAccountId();
		File dir = DirConfig.getPrintTemplateDir(accountId);
		
		//文件过滤器
		File[] files = dir.listFiles(new FileFilter(){
			@Override
			public boolean accept(File f) {
				String name = f.getName();//文件名称
				boolean matched = false;
				//只保留docx和docm文件
				int docxIndex = name.lastIndexOf(".docx");
				int docmIndex = name.lastIndexOf(".docm");
				// The suffix must end the name, because lastIndexOf finds the last occurrence and
				// the substring must equal it exactly. So "a.docx" passes and "a.docx.bak" is
				// rejected. The match is case-sensitive, so "A.DOCX" is left out.
				if((docxIndex!=-1&&name.substring(docxIndex).equals(".docx")) || (docmIndex!=-1&&name.substring(docmIndex).equals(".docm"))){
					matched = true;
				}
				
				return matched;
			}
		});
				
		List list = new ArrayList();//模板文件列表		
		File f;
		Map map;
		for(int i=0;i<files.length;i++) {
			f = files[i];
			map = new HashMap();
			map.put("name", f.getName());
			map.put("time", f.lastModified());
			list.add(map);
		}
		//控制前台排序
		List sorters = request.getSorters();
		// Only the first sorter is used. An unknown property makes compare return 0 for every
		// pair, and List.sort is stable, so the list keeps the order from listFiles. Any direction
		// name other than "ASC" sorts descending.
		if(sorters != null && !sorters.isEmpty()) {
			SortInfo sortInfo = (SortInfo) sorters.get(0);
			String prop = sortInfo.getProperty();
			String dire = sortInfo.getDirection().getName();
			list.sort(new Comparator() {
				public int compare(Object o1,Object o2) {
					Map map1 = (Map) o1;
					Map map2 = (Map) o2;
					int order = 0;
					if(prop.equals("name")) {
						String first = (String) map1.get("name");
						String second = (String) map2.get("name");
						
						if(dire.equals("ASC")) {
							order = first.compareTo(second);
						}
						else {
							order = second.compareTo(first);
						}
					}
					else if(prop.equals("time")) {
						Long first = (Long) map1.get("time");
						Long second = (Long) map2.get("time");
						if(dire.equals("ASC")) {
							order = first.compareTo(second);
						}
						else {
							order = second.compareTo(first);
						}
					}
					return order;
				}
			});
		}
		
		// Pages from start, taking up to limit entries. For example, with 25 templates, start 20
		// and limit 10, it returns entries 20 to 24, and total is 25.
		int total = list.size();
		int start = request.getStart();
		int limit = request.getLimit();
		List page = new ArrayList();
		while(start<list.size()) {
			map = (Map) list.get(start);
			page.add(map);
			start++;
			limit--;
			if(limit<=0) {
				break;
			}
		}
		return new ExtDirectStoreResult(total,page);
	}
	
	/**
	 * Loads one Itembook by numeric id for the edit form and reports whether the current user is
	 * an administrator or a listed editor. The editor ids are returned with colons in place of
	 * commas.
	 */
	public Map openItembook(String idStr) {
		Map result = new HashMap();
		Map data = new HashMap();
		Integer id = Integer.valueOf(idStr);
		Itembook ib = itembookDao.get(id);
		// cateid is stored as a string, such as "07". Integer.valueOf turns it into 7 for the
		// form.
		Integer number = Integer.valueOf(ib.getCateid());
		String name = ib.getTitle();
		String items = ib.getData();
		String editorids = ib.getEditors();
		editorids = editorids.replace(",", ":");
		boolean isEditor = false;
		if(editorids != null && !editorids.equals("")) {
			Long userid = SysContext.getUser().getId();
			String useridStr = String.valueOf(userid);
			// Wrapping both sides in colons matches whole ids only. With editors "11:5", user 1
			// searches ":1:" in ":11:5:" and does not match.
			if((":" + editorids + ":").indexOf(":" + useridStr + ":")!=-1) {
				isEditor = true;
			}
		}
		boolean isAdmin = organizService.isAdministrator();
		
		data.put("id", idStr);
		data.put("number", number);
		data.put("name", name);
		data.put("items", items);
		data.put("editorids", editorids);
		data.put("isAdmin", isAdmin);
		data.put("isEditor", isEditor);
		
		result.put("code", 100);
		result.put("data", data);
		return result;	
	}
	/**
	 * Appends one word to the Itembook of the given cateid in the current account. It uses the
	 * first match, and returns code 0 if none exists or the user is neither an administrator nor
	 * an editor.
	 */
	public Map itembookAddWord(String cateid,String word) {
		Map result = new HashMap();
		String corpid = SysContext.getAccountId();
		String hql = "from com.ralnozo.oa.dictionary.model.Itembook as ib where ib.corpid=? and ib.cateid=?";
		List list = itembookDao.find(hql, corpid,cateid);
		if(list.size()==0) {
			result.put("code", 0);
			return result;
		}
		Itembook ib = (Itembook) list.get(0);
		
		//判断当前用户是否有编辑权限
		boolean isAdmin = organizService.isAdministrator();
		boolean isEditor = false;
		String editorids = ib.getEditors();
		if(editorids != null && !editorids.equals("")) {
			Long userid = SysContext.getUser().getId();
			String useridStr = String.valueOf(userid);
			// Stored editor ids are comma-separated, so here the match uses commas. Wrapping keeps
			// id 1 from matching ",11,".
			if(("," + editorids + ",").indexOf("," + useridStr + ",")!=-1) {
				isEditor = true;
			}
		}
		if(isAdmin || isEditor) {//有权限
			String data = ib.getData();
			// The word list is comma-joined. Data "a,b" plus word "c" gives "a,b,c", and empty or
			// null data becomes just "c".
			if(data != null && !data.equals("")) {
				data += "," + word;
			}
			else {
				data = word;
			}
			ib.setData(data);
			itembookDao.update(ib);
		}
		else {
			result.put("code", 0);
			return result;
		}
		result.put("code", 100);
		return result;
	}
	/**
	 * Loads one Watersn by id for its edit form, with the numbering parts (typicalcode, year,
	 * serialno) and the caller's admin and editor flags. The editor ids come back colon-separated
	 * like openItembook's.
	 */
	public Map openWatersn(String idStr) {
		Map result = new HashMap();
		Map data = new HashMap();
		Long id = Long.valueOf(idStr);
		Watersn ws = watersnDao.get(id);
		Integer catesn = Integer.valueOf(ws.getCatesn());
		String cate = ws.getCategory();
		Integer typesn = Integer.valueOf(ws.getTypesn());
		String type = ws.getFiletype();
		String typicalcode = ws.getTypicalcode();
		String year = ws.getYear();
		Integer serialno = Integer.valueOf(ws.getSerialno());
		String editorids = ws.getUserids();
		editorids = editorids.replace(",", ":");
		boolean isEditor = false;
		if(editorids != null && !editorids.equals("")) {
			Long userid = SysContext.getUser().getId();
			String useridStr = String.valueOf(userid);
			if((":" + editorids + ":").indexOf(":" + useridStr + ":")!=-1) {
				isEditor = true;
			}
		}
		boolean isAdmin = organizService.isAdministrator();
		
		data.put("id", idStr);
		data.put("catesn", catesn);
		data.put("cate", cate);
		data.put("typesn", typesn);
		data.put("type", type);
		data.put("typicalcode", typicalcode);
		data.put("year", year);
		data.put("serialno", serialno);
		data.put("editorids", editorids);
		data.put("isAdmin", isAdmin);
		data.put("isEditor", isEditor);
		
		result.put("code", 100);
		result.put("data", data);
		return result;	
	}
	/**
	 * Applies the keys present in values to an Itembook of the current account. Absent keys leave
	 * their fields unchanged. Only administrators may replace the editor list, while listed
	 * editors may change the name and items.
	 */
	public Map updateItembook(String idStr,Map values) {
		Map result = new HashMap();
		Map data = new HashMap();
		Integer id = Integer.valueOf(idStr);
		Itembook ib = itembookDao.get(id);
		if(ib==null||!ib.getCorpid().equals(SysContext.getAccountId())) {
			result.put("code", 0);
			return result;
		}
		//判断是否有编辑权限
		boolean isAdmin = organizService.isAdministrator();
		boolean isEditor = false;
		String editorids = ib.getEditors();
		if(editorids != null && !editorids.equals("")) {
			Long userid = SysContext.getUser().getId();
			String useridStr = String.valueOf(userid);
			if(("," + editorids + ",").indexOf("," + useridStr + ",")!=-1) {
				isEditor = true;
			}
		}
		if(isAdmin || isEditor) {//有权限
			if(values.containsKey("name")) {
				String v = (String) values.get("name");
				ib.setTitle(v);
			}
			if(values.containsKey("items")) {
				String v = (String) values.get("items");
				ib.setData(v);
			}
			// The client sends colon-separated Deptuser ids. Each one is resolved to its user's
			// id, and the results are stored comma-joined. For example, "d1:d2" might become
			// "5,9". Ids with no Deptuser are skipped, and an empty string clears the editors.
			if(isAdmin && values.containsKey("editorids")) {
				String v = (String) values.get("editorids");
				String editors = "";
				if(!v.equals("")) {
					String[] arr = v.split(":");
					for(int i=0;i<arr.length;i++) {
						Deptuser du = deptuserDao.get(arr[i]);
						if(du!=null) {
							if(i!=0) {
								editors += ",";
							}
							editors += String.valueOf(du.getUser().getId());
						}
					}
				}
				ib.setEditors(editors);
			}
			// This runs after every field change, so all accepted edits are written with one
			// update call.
			itembookDao.update(ib);
		}
		else {
			result.put("code", 0);
			return result;
		}
		result.put("code", 100);
		return result;	
	}
	
	/**
	 * Works like updateItembook for a Watersn of the current account. It updates file type and
	 * numbering parts from the keys present, then rebuilds currentval.
	 */
	public Map updateWatersn(String idStr,Map values) {
		Map result = new HashMap();
		Map data = new HashMap();
		Long id = Long.valueOf(idStr);
		Watersn ws = watersnDao.get(id);
		if(ws==null||!ws.getCorpid().equals(SysContext.getAccountId())) {
			result.put("code", 0);
			return result;
		}
		//判断是否有编辑权限
		boolean isAdmin = organizService.isAdministrator();
		boolean isEditor = false;
		String editorids = ws.getUserids();
		if(editorids != null && !editorids.equals("")) {
			Long userid = SysContext.getUser().getId();
			String useridStr = String.valueOf(userid);
			if(("," + editorids + ",").indexOf("," + useridStr + ",")!=-1) {
				isEditor = true;
			}
		}
		if(isAdmin || isEditor) {//有权限
			if(values.containsKey("type")) {
				String v = (String) values.get("type");
				ws.setFiletype(v);
			}
			if(values.containsKey("typicalcode")) {
				String v = (String) values.get("typicalcode");
				ws.setTypicalcode(v);
			}
			if(values.containsKey("year")) {
				String v = (String) values.get("year");
				ws.setYear(v);
			}
			if(values.containsKey("serialno")) {
				// serialno arrives as a number, not a string, so it is cast to Integer and stored
				// as its decimal text.
				Integer v = (Integer) values.get("serialno");
				ws.setSerialno(String.valueOf(v));
			}
			// currentval is recomputed on every accepted update, even if none of its parts were
			// sent. With typicalcode "X", year "Y" and serialno "7" it becomes "XY7".
			String currentval = ws.getTypicalcode() + ws.getYear() + ws.getSerialno();
			ws.setCurrentval(currentval);
			
			if(isAdmin && values.containsKey("editorids")) {
				String v = (String) values.get("editorids");
				String userids = "";
				if(!v.equals("")) {
					String[] arr = v.split(":");
					for(int i=0;i<arr.length;i++) {
						Deptuser du = deptuserDao.get(arr[i]);
						if(du!=null) {
							if(i!=0) {
								userids += ",";
							}
							userids += String.valueOf(du.getUser().getId());
						}
					}
				}
				ws.setUserids(userids);
			}
			watersnDao.update(ws);
		}
		else {
			result.put("code", 0);
			return result;
		}
		result.put("code", 100);
		return result;	
	}
	
	/**
	 * Creates an Itembook for the account. Only administrators may do this. The two-digit cateid
	 * must be unused, or code 50 is returned. On success, code 100 comes back with the new id as a
	 * string.
	 */
	public Map newItembook(Map values) {
		Map result = new HashMap();
		boolean isAdmin = organizService.isAdministrator();
		if(!isAdmin) {
			result.put("code", 0);
			return result;
		}
		
		Integer numberValue = (Integer) values.get("number");
		String number = String.valueOf(numberValue);
		// Pads one-digit numbers so that lookups and the default sort see the same format: 7
		// becomes "07", and 12 stays "12". The duplicate check below uses the padded value.
		if(number.length()==1) {
			number = "0" + number;
		}
		String accountId = SysContext.getAccountId();
		String hql = "from com.ralnozo.oa.dictionary.model.Itembook ib where ib.corpid=? and ib.cateid =?";
		List list = itembookDao.find(hql, accountId,number);
		if(list.size()!=0){
			result.put("code", 50);
			return result;
		}
		// newEntity supplies the blank entity. save returns the generated key, which is cast to
		// Integer here and to Long in newWatersn.
		Itembook ib = itembookDao.newEntity();
		ib.setCorpid(accountId);
		ib.setCateid(number);
		String name = (String) values.get("name");
		ib.setTitle(name);
		String items = (String) values.get("items");
		ib.setData(items);
		String ids = (String) values.get("editorids");
		String editors = "";
		if(!ids.equals("")) {
			String[] arr = ids.split(":");
			for(int i=0;i<arr.length;i++) {
				Deptuser du = deptuserDao.get(arr[i]);
				if(du!=null) {
					if(i!=0) {
						editors += ",";
					}
					editors += String.valueOf(du.getUser().getId());
				}
			}
		}
		ib.setEditors(editors);
		ib.setLastmodified(new Date());
		Integer idValue = (Integer) itembookDao.save(ib);
		String id = String.valueOf(idValue);
		
		result.put("id", id);
        result.put("code", 100);
		return result;
	}
	/**
	 * Creates a Watersn for the account. Only administrators may do this. catesn and typesn are
	 * padded to two digits, and the pair must be unused, or code 50 is returned.
	 */
	public Map newWatersn(Map values) {
		Map result = new HashMap();
		boolean isAdmin = organizService.isAdministrator();
		if(!isAdmin) {
			result.put("code", 0);
			return result;
		}
		
		Integer catesnValue = (Integer) values.get("catesn");
		String catesn = String.valueOf(catesnValue);
		if(catesn.length()==1) {
			catesn = "0" + catesn;
		}
		Integer typesnValue = (Integer) values.get("typesn");
		String typesn = String.valueOf(typesnValue);
		if(typesn.length()==1) {
			typesn = "0" + typesn;
		}
		String accountId = SysContext.getAccountId();
		String hql = "from com.ralnozo.oa.dictionary.model.Watersn ws where ws.corpid=? and ws.catesn=? and ws.typesn=?";
		List list = watersnDao.find(hql, accountId,catesn,typesn);
		if(list.size()!=0){
			result.put("code", 50);
			return result;
		}
		String cate = (String) values.get("cate");
		// If the account already has an entry with this catesn, its category name replaces the
		// submitted one. This keeps one category name per catesn.
		String cateHql = "from com.ralnozo.oa.dictionary.model.Watersn ws where ws.corpid=? and ws.catesn=?";
		List<Watersn> sameCateList = watersnDao.find(cateHql, accountId,catesn);
		if(sameCateList.size()!=0) {
			cate = sameCateList.get(0).getCategory();
		}
		
		String type = (String) values.get("type");
		String typicalcode = (String) values.get("typicalcode");
		String year = (String) values.get("year");
		Integer serialnoValue = (Integer) values.get("serialno");
		String serialno = String.valueOf(serialnoValue);
		// The initial currentval uses the same concatenation as updateWatersn: typicalcode, then
		// year, then serialno.
		String currentval = typicalcode + year + serialno;
		String ids = (String) values.get("editorids");
		String userids = "";
		if(!ids.equals("")) {
			String[] arr = ids.split(":");
			for(int i=0;i<arr.length;i++) {
				Deptuser du = deptuserDao.get(arr[i]);
				if(du!=null) {
					if(i!=0) {
						userids += ",";
					}
					userids += String.valueOf(du.getUser().getId());
				}
			}
		}
		
		Watersn ws = watersnDao.newEntity();
		ws.setCorpid(accountId);
		ws.setCatesn(catesn);
		ws.setCategory(cate);
		ws.setTypesn(typesn);
		ws.setFiletype(type);
		ws.setTypicalcode(typicalcode);
		ws.setYear(year);
		ws.setSerialno(serialno);
		ws.setCurrentval(currentval);
		ws.setUserids(userids);
		
		Long idValue = (Long) watersnDao.save(ws);
		String id = String.valueOf(idValue);
		
		result.put("id", id);
        result.put("code", 100);
		return result;
	}
	/**
	 * Deletes colon-separated Itembook ids. Only administrators may do this. Ids that do not exist
	 * or belong to another account are skipped, and the result is code 100 even when nothing was
	 * deleted.
	 */
	public Map delItembook(String ids) {
		Map result = new HashMap();
		boolean isAdmin = organizService.isAdministrator();
		if(!isAdmin) {
			result.put("code", 0);
			return result;
		}
		String accountId = SysContext.getAccountId();
		if(ids!=null&&!ids.equals("")) {
			String[] arr = ids.split(":");
			for(int i=0;i<arr.length;i++) {
				Integer id = Integer.valueOf(arr[i]);
				Itembook ib = itembookDao.get(id);
				if(ib!=null&&ib.getCorpid().equals(accountId)) {
					itembookDao.delete(id);
				}
			}
		}
		result.put("code", 100);
		return result;
	}
	/**
	 * Works like delItembook for Watersn ids, which are parsed as Long.
	 */
	public Map delWatersn(String ids) {
		Map result = new HashMap();
		boolean isAdmin = organizService.isAdministrator();
		if(!isAdmin) {
			result.put("code", 0);
			return result;
		}
		String accountId = SysContext.getAccountId();
		if(ids!=null&&!ids.equals("")) {
			String[] arr = ids.split(":");
			for(int i=0;i<arr.length;i++) {
				Long id = Long.valueOf(arr[i]);
				Watersn ws = watersnDao.get(id);
				if(ws!=null&&ws.getCorpid().equals(accountId)) {
					watersnDao.delete(id);
				}
			}
		}
		result.put("code", 100);
		return result;
	}
	/**
	 * Deletes colon-separated template file names from the account's template directory. Only
	 * administrators may do this. Names that do not exist are skipped.
	 */
	public Map delPrintTemplate(String names) throws IOException {
		Map result = new HashMap();
		
		boolean isAdmin = organizService.isAdministrator();
		if(!isAdmin) {
			result.put("code", 0);
			return result;
		}
		
		String accountId = SysContext.getAccountId();
		File dir = DirConfig.getPrintTemplateDir(accountId);
		if(names!=null&&!names.equals("")) {
			String[] arr = names.split(":");
			for(int i=0;i<arr.length;i++) {
				String name = arr[i];
				File file = new File(dir,name);
				//只允许删除模板目录下的文件
				if(file.exists() && dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
					file.delete();
				}
			}
		}
		result.put("code", 100);
		return result;
	}
	
	/**
	 * Replaces the account's logo with the first uploaded file. Only administrators may do this.
	 * The file must be non-empty, at most 10240000 bytes, and have a .jpg or .jpeg extension in
	 * any case.
	 */
	public ExtDirectFormPostResult uploadLogo(MultipartFile[] files) throws IOException {
		ExtDirectFormPostResult result = new ExtDirectFormPostResult();
		String accountId = SysContext.getAccountId();
		File dir = DirConfig.getImageDir(accountId);
		
		boolean isAdmin = organizService.isAdministrator();
		if(!isAdmin) {
			result.setSuccess(false);
			return result;
		}
		//上传的文件
		MultipartFile file = files[0];	
		if(file.isEmpty()) {
			result.setSuccess(false);
			return result;
		}
			
		//检查文件大小
		if(file.getSize()>10240000) {//10M
			result.setSuccess(false);
			return result;
		}
		//获取文件名和文件类型
		String fileName = file.getOriginalFilename();
		// The type is the text from the last dot on, lowercased, so "Logo.JPG" passes. A name
		// without a dot gives "", which is rejected.
		String type = fileName.lastIndexOf(".")==-1 ? "" : fileName.substring(fileName.lastIndexOf("."));
		type = type.toLowerCase();		
		if(!type.equals(".jpg")&&!type.equals(".jpeg")) {
			result.setSuccess(false);
			return result;
		}
			
		// The logo is always stored under the fixed name systemLogo.jpg, whatever the uploaded
		// name was.
		File logoFile = new File(dir,"systemLogo.jpg");
		if(logoFile.exists()) {
			logoFile.delete();
			logoFile = new File(dir,"systemLogo.jpg");
		}
		try {
			file.transferTo(logoFile);//写到目标文件中
		}
		catch(Exception e) {
			result.setSuccess(false);
			return result;
		}
		
		result.setSuccess(true);
		return result;
	}
	/**
	 * Stores uploaded .docx and .docm files under their own names in the template directory. Only
	 * administrators may do this. Existing files with the same names are overwritten.
	 */
	public ExtDirectFormPostResult uploadPrintTemplate(MultipartFile[] files) throws IOException {
		ExtDirectFormPostResult result = new ExtDirectFormPostResult();
		String accountId = SysContext.getAccountId();
		File dir = DirConfig.getPrintTemplateDir(accountId);
		// The time is taken once, before the loop, so every file in this batch gets the same
		// modified time in printList.
		long now = new Date().getTime();
		
		boolean isAdmin = organizService.isAdministrator();
		if(!isAdmin) {
			result.setSuccess(false);
			return result;
		}
		
		//检查所有文件是否都小于10M
		for(int i=0;i<files.length;i++) {
			MultipartFile file = files[i];
			if(file.getSize()>10240000) {//10M
				result.setSuccess(false);
				return result;
			}
		}
		
		for(int i=0;i<files.length;i++) {
			MultipartFile file = files[i];
			if(file.isEmpty()) {
				continue;
			}
			String name = file.getOriginalFilename();
			
			//只接受docx和docm格式的文件
			int docxIndex = name.lastIndexOf(".docx");
			int docmIndex = name.lastIndexOf(".docm");
			if(!((docxIndex!=-1&&name.substring(docxIndex).equals(".docx")) || (docmIndex!=-1&&name.substring(docmIndex).equals(".docm")))) {
				continue;
			}
			
			File newFile = new File(dir,name);
			//只允许上传到模板目录下
			if(!dir.getCanonicalFile().equals(newFile.getCanonicalFile().getParentFile())) {
				continue;
			}
			if(newFile.exists()){
				newFile.delete();
			}
			
			try {
				file.transferTo(newFile);//写到目标文件中
				newFile.setLastModified(now);//设置文件的修改时间
			}
			catch(Exception e){
				continue;//某个文件上传失败，忽略此文件，不影响其他文件上传
			}
		}
		// Success is reported even when every file was skipped as empty, of the wrong type,
		// outside the directory, or failed to transfer.
		result.setSuccess(true);
		return result;
	}
	/**
	 * Streams one template through AttachUtil.downloadCommon. Only a file that exists directly in
	 * the account's template directory is sent. Otherwise the method returns without writing to
	 * the response.
	 */
	public void downloadPrintTemplate(String name, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String accountId = SysContext.getAccountId();
		File dir = DirConfig.getPrintTemplateDir(accountId);
		File file = new File(dir,name);
		//只允许下载模板目录下的文件
		if(file.exists() && dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())){
			AttachUtil.downloadCommon(dir, name, "", request, response);
		}
	}
}
