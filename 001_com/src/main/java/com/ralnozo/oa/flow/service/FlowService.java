/*
 * Manages workflow definitions for the Ext Direct designer. It lists flows scoped to the current
 * account, turns a stored Flow with its Step and Direction rows into one JSON document for the
 * editor, and writes an edited document back. Every save goes through verifyOperator first, then
 * either edits the rows in place (updateFlow) or forks a new version whose predecessor is hidden
 * through replaceid (newFlow). openFlow and the save methods translate between stored form field
 * names and the Reference descriptions shown in the editor, and between client-side step cids and
 * real step ids. startFlow, stopFlow and deleteFlow enable, disable or remove a flow, all under
 * the class-wide transaction.
 */
package com.ralnozo.oa.flow.service;

import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.bean.SortInfo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnozo.oa.base.dao.PowerDao;
import com.ralnozo.oa.base.exception.BusinessException;
import com.ralnozo.oa.base.service.IdService;
import com.ralnozo.oa.base.service.PowerService;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.filecab.dao.FolderDao;
import com.ralnozo.oa.filecab.model.Folder;
import com.ralnozo.oa.filecab.service.FilecabService;
import com.ralnozo.oa.flow.dao.DirectionDao;
import com.ralnozo.oa.flow.dao.FlowDao;
import com.ralnozo.oa.flow.dao.StepDao;
import com.ralnozo.oa.flow.model.Direction;
import com.ralnozo.oa.flow.model.Flow;
import com.ralnozo.oa.flow.model.Step;
import com.ralnozo.oa.form.dao.ReferenceDao;
import com.ralnozo.oa.form.dao.WorkformDao;
import com.ralnozo.oa.form.model.Reference;
import com.ralnozo.oa.form.model.Workform;
import com.ralnozo.oa.form.service.FormService;
import com.ralnozo.oa.im.websocket.MySocketHandler;
import com.ralnozo.oa.organiz.dao.DeptManagerDao;
import com.ralnozo.oa.organiz.dao.DeptuserDao;
import com.ralnozo.oa.organiz.model.User;
import com.ralnozo.oa.organiz.service.OrganizService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 	工作流Service
 */
@Component
@Transactional
public class FlowService {

	@Autowired
	private FlowDao flowDao;
	@Autowired
	private StepDao stepDao;
	@Autowired
	private DirectionDao directionDao;
	@Autowired
	private FormService formService;
	@Autowired
	private WorkformDao workformDao;
	@Autowired
	private ReferenceDao referenceDao;
	@Autowired
	private OrganizService organizService;
	@Autowired
	private FilecabService filecabService;
	@Autowired
	private PowerDao powerDao;
	/**
	 * Turns role-id strings into a Power operate id (generatorPower), expands one back
	 * (getRoleids) and removes it (deletePower); flows and steps store only that operate id.
	 */
	@Autowired
	private PowerService powerService;
	/**
	 * Supplies fresh primary keys for new Flow and Step rows; Direction rows are saved without an
	 * id set here.
	 */
	@Autowired
	private IdService idService;
	@Autowired
	private FolderDao folderDao;
	@Autowired
	private DeptManagerDao deptManagerDao;
	@Autowired
	private DeptuserDao deptuserDao;
	/**
	 * Consulted only by startFlow, where a taiVerify result of 400 or more blocks enabling a flow.
	 */
	@Autowired
	private MySocketHandler mySocketHandler;
	
	/**
	 * 根据用户id获取其可管理的流程id列表
	 * 
	 */
	@SuppressWarnings("unchecked")
	public List<Long> managerFlow(Long userid) {
		// The user's roles feed a subquery over Power rows, so a flow qualifies when its ephorsid
		// equals the operateid of any Power row held by one of those roles.
		List roleidList = organizService.getRoleid(userid);
		String hql = "select flow.id from com.ralnozo.oa.flow.model.Flow flow where flow.ephorsid in "
				+ "(select power.operateid from com.ralnozo.oa.base.model.Power power where power.roleid in (:roleidList))";
		// The list is returned unchecked as List<Long>; its elements are whatever the select of
		// flow.id yields.
		List list = flowDao.findByNamedParam(hql, "roleidList", roleidList);
		return list;
	}
	

	/** 
	 * 列所有流程
	 */
	public ExtDirectStoreResult flowList(ExtDirectStoreReadRequest request) {
		
		// Each row is a map with keys id, name, type, formtype, verform, isfree, deptid (taken
		// from createrStep) and usable. The id is cast to text so the like filter can match an
		// account-id prefix. Rows with replaceid set are excluded: newFlow sets it on superseded
		// versions and deleteFlow sets it to -1 on hidden ones. Flows without a bound form are
		// excluded too.
		String hql = "select new map(cast(f.id as string) as id,f.name as name"
				+ ",f.type as type,f.formtype as formtype,f.verform as verform,f.isfree as isfree"
				+ ",f.createrStep as deptid,f.usable as usable)"
				+ " from com.ralnozo.oa.flow.model.Flow as f where cast(f.id as string) like (?) and f.replaceid is null and f.formtype is not null and f.verform is not null";
		
		// Without client sorters the page is ordered by flow type; a non-empty sorter list
		// replaces this default entirely.
		String orderby = " order by f.type asc";
		List sorters = request.getSorters();

		if(sorters!=null && !sorters.isEmpty()) {
			 orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
			    SortInfo sortInfo = (SortInfo) sorters.get(i);
			    // 排序属性只保留合法的属性名字符
			    orderby += String.valueOf(sortInfo.getProperty()).replaceAll("[^A-Za-z0-9_.]", "") + " " + sortInfo.getDirection().getName();
			    // A comma goes between sorters but not after the last. Two sorters give " order by
			    // " followed by property, space and direction name twice, joined by one comma.
			    if (i != sorters.size() - 1) {
			    	orderby += ",";
			    }
			}
		}
		
		hql +=orderby;
		String accountId = SysContext.getAccountId();
		// The same query and the pattern accountId + "%" feed both the count and the page query,
		// so the total and the rows share one filter. The pattern matches only ids whose text
		// starts with the account id.
		int total = flowDao.getTotal(hql,accountId + "%");
		int start = request.getStart();
		int limit = request.getLimit();
		List list = flowDao.findByPage(hql, start, limit,accountId + "%");
		
		// formtype and verform identify the bound form by name and version. Both are removed from
		// each row and replaced by a single "form" entry holding the form's title.
		for (int i = 0; i < list.size(); i++) {
			Map map = (Map) list.get(i);
			String formtype = (String) map.get("formtype");
			Integer verform = (Integer) map.get("verform");
			map.remove("formtype");
			map.remove("verform");
			Workform wf = formService.getFormByNameAndVersion(formtype, verform);
			map.put("form", wf.getTitle());
		}

		return new ExtDirectStoreResult(total, list);
	}
	
	/** 
	 * 列使用中流程
	 */
	public ExtDirectStoreResult startFlowList(ExtDirectStoreReadRequest request) {
		
		// Same as flowList except for usable=1, so only flows enabled by startFlow and not since
		// stopped are listed.
		String hql = "select new map(cast(f.id as string) as id,f.name as name"
				+ ",f.type as type,f.formtype as formtype,f.verform as verform,f.isfree as isfree"
				+ ",f.createrStep as deptid,f.usable as usable)"
				+ " from com.ralnozo.oa.flow.model.Flow as f where cast(f.id as string) like (?) and f.replaceid is null and f.usable=1 and f.formtype is not null and f.verform is not null";
		
		String orderby = " order by f.type asc";
		List sorters = request.getSorters();

		if(sorters!=null && !sorters.isEmpty()) {
			 orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
			    SortInfo sortInfo = (SortInfo) sorters.get(i);
			    // 排序属性只保留合法的属性名字符
			    orderby += String.valueOf(sortInfo.getProperty()).replaceAll("[^A-Za-z0-9_.]", "") + " " + sortInfo.getDirection().getName();
			    if (i != sorters.size() - 1) {
			    	orderby += ",";
			    }
			}
		}
		
		hql +=orderby;
		String accountId = SysContext.getAccountId();
		int total = flowDao.getTotal(hql,accountId + "%");
		int start = request.getStart();
		int limit = request.getLimit();
		// Paging comes from the request's start and limit and is applied to the same filtered,
		// ordered query that was counted above.
		List list = flowDao.findByPage(hql, start, limit,accountId + "%");
		
		for (int i = 0; i < list.size(); i++) {
			Map map = (Map) list.get(i);
			String formtype = (String) map.get("formtype");
			Integer verform = (Integer) map.get("verform");
			map.remove("formtype");
			map.remove("verform");
			Workform wf = formService.getFormByNameAndVersion(formtype, verform);
			map.put("form", wf.getTitle());
		}

		return new ExtDirectStoreResult(total, list);
	}
	
	/** 
	 * 列未使用流程
	 */
	public ExtDirectStoreResult noFlowList(ExtDirectStoreReadRequest request) {
		
		// Same as flowList except for usable=0, which covers new, edited and stopped flows.
		String hql = "select new map(cast(f.id as string) as id,f.name as name"
				+ ",f.type as type,f.formtype as formtype,f.verform as verform,f.isfree as isfree"
				+ ",f.createrStep as deptid,f.usable as usable)"
				+ " from com.ralnozo.oa.flow.model.Flow as f where cast(f.id as string) like (?) and f.replaceid is null and f.usable=0 and f.formtype is not null and f.verform is not null";
		
		String orderby = " order by f.type asc";
		List sorters = request.getSorters();

		if(sorters!=null && !sorters.isEmpty()) {
			 orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
			    SortInfo sortInfo = (SortInfo) sorters.get(i);
			    // 排序属性只保留合法的属性名字符
			    orderby += String.valueOf(sortInfo.getProperty()).replaceAll("[^A-Za-z0-9_.]", "") + " " + sortInfo.getDirection().getName();
			    if (i != sorters.size() - 1) {
			    	orderby += ",";
			    }
			}
		}
		
		hql +=orderby;
		String accountId = SysContext.getAccountId();
		int total = flowDao.getTotal(hql,accountId + "%");
		int start = request.getStart();
		int limit = request.getLimit();
		List list = flowDao.findByPage(hql, start, limit,accountId + "%");
		
		for (int i = 0; i < list.size(); i++) {
			Map map = (Map) list.get(i);
			String formtype = (String) map.get("formtype");
			Integer verform = (Integer) map.get("verform");
			map.remove("formtype");
			map.remove("verform");
			Workform wf = formService.getFormByNameAndVersion(formtype, verform);
			map.put("form", wf.getTitle());
		}

		return new ExtDirectStoreResult(total, list);
	}
	
	/**
	 * 打开流程
	 * 
	 */
	public Map openFlow(String idStr) throws IOException {
		// result carries usable, jsonStr (the serialized designer document), isManager and code
		// 100. The document itself is assembled in flow as flowInfo, steps and directions.
		Map result = new HashMap();
		ObjectMapper mapper = new ObjectMapper();
		
		// idStr must parse as a long, otherwise Long.valueOf throws NumberFormatException.
		Long id = Long.valueOf(idStr);
		Flow f = flowDao.get(id);
		result.put("usable", f.getUsable());
		
		Map flow = new HashMap();
		Map flowInfo = new HashMap();
		
		// The center layout JSON is returned only for free flows. This matches newFlow and
		// updateFlow, which store centerjson only when isfree is true.
		if(f.getIsfree() && f.getCenterjson()!=null && !f.getCenterjson().equals("")){
			@SuppressWarnings("unchecked")
			Map center = mapper.readValue(f.getCenterjson(), Map.class);
			flowInfo.put("center", center);
		}
		// Ids go out as strings. saveFlow0 casts flowInfo.id straight back to String, so the round
		// trip depends on this format.
		flowInfo.put("id", String.valueOf(f.getId()));
		
		flowInfo.put("name", f.getName());
		flowInfo.put("type", f.getType());
		flowInfo.put("isfree", f.getIsfree());
		flowInfo.put("notifyauth", f.getNotifyauth());
		flowInfo.put("notifyother", f.getNotifyother());
		flowInfo.put("descr", f.getDescr());
		flowInfo.put("title1", f.getTitle1());
		flowInfo.put("title2", f.getTitle2());
		flowInfo.put("title3", f.getTitle3());
		flowInfo.put("title4", f.getTitle4());
		// The flow stores its form only by name and version. The editor gets the Workform id so
		// that a later save can reload the form through workformDao.get.
		Workform wf = formService.getFormByNameAndVersion(f.getFormtype(), f.getVerform());
		flowInfo.put("formId", String.valueOf(wf.getId()));
		flowInfo.put("formName", wf.getTitle());
		String hqlre = "from com.ralnozo.oa.form.model.Reference as re where re.workform.id=?";
		Long wfid = wf.getId();
		List reList = referenceDao.find(hqlre,wfid);
		// reMap maps a stored field name to its description. This is the reverse of the map built
		// in newFlow and updateFlow, so every field-valued property below reaches the editor as a
		// description.
		Map<String,String> reMap = new HashMap<String,String>();
		for(int i=0;i<reList.size();i++){
			Reference re = (Reference) reList.get(i);
			reMap.put(re.getField(), re.getDescr());
		}
		// reference lists every field of the bound form with its flags, in the same shape
		// getReference returns when the editor switches forms.
		List reference = new ArrayList();
		for(int i=0;i<reList.size();i++){
			Reference re = (Reference) reList.get(i);
			Map re1 = new HashMap();
			re1.put("descr", re.getDescr());
			re1.put("mindflag", re.getMindflag());
			re1.put("infoflag", re.getInfoflag());
			re1.put("readonly", re.getReadonly());
			re1.put("type", re.getType());
			reference.add(re1);
		}
		flowInfo.put("reference", reference);
		flowInfo.put("encyclic", reMap.get(f.getEncyclic()));
		flowInfo.put("encyclic111", reMap.get(f.getEncyclic111()));
		
		// ephorsid and usersid are Power operate ids. getRoleids expands them into role-id strings
		// for the editor, and a save sends those strings through generatorPower again.
		flowInfo.put("ephorsid", powerService.getRoleids(f.getEphorsid()));
		flowInfo.put("usersid", powerService.getRoleids(f.getUsersid()));
		
		List steps = new ArrayList();
		// Ordering by sequence puts the start step (0) first, then regular steps by their own
		// sequence, then the parallel split and merge steps (88888, 88889), then the end step
		// (99999). These are the values the save methods assign.
		String hqlstep = "from com.ralnozo.oa.flow.model.Step as step where step.flow.id=? order by step.sequence asc";
		List stepList = stepDao.find(hqlstep,f.getId());
		for(int i=0;i<stepList.size();i++){
			Step s = (Step) stepList.get(i);
			Map step = new HashMap();
			// sitejson holds the saved geometry (type, text, x, y, w, h and an optional style) and
			// becomes the base map of the step. The type, text and cid entries below overwrite or
			// add to it.
			if(s.getSitejson()!=null && !s.getSitejson().equals("")){
				@SuppressWarnings("unchecked")
				Map m = mapper.readValue(s.getSitejson(), Map.class);
				step = m;
			}
			
			// isstart maps to the editor's node type: 1 to 0, -1 to 1, 3 and 4 unchanged, and
			// anything else to 2. That includes the 0 that saving gives regular steps; the save
			// branches apply the inverse mapping.
			Integer type = 2;
			if(s.getIsstart().equals(1)){
				type = 0;
			}else if(s.getIsstart().equals(-1)){
				type = 1;
				
				// archtype and archdb are stored on the end step but shown on flowInfo, and a save
				// copies the flowInfo values back onto every end step. With several end steps, the
				// last one in sequence order sets these keys.
				Integer archtype = s.getArchtype();
				flowInfo.put("archtype", archtype);
				Long db = s.getArchdb();
				// A null archdb becomes the text "null" here, which is why newFlow and updateFlow
				// treat the string "null" like an empty value.
				flowInfo.put("archdb", String.valueOf(db));
				if(archtype!=null && archtype.equals(2) && db!=null){
					Folder fo = folderDao.get(db);
					String text = "\\"+fo.getTitle();
					// Walks up the parent chain, prepending each title. For example, a folder C
					// under B under A gives the text \A\B\C.
					while(fo.getParentid()!=null){
						db = fo.getParentid();
						fo = folderDao.get(db);
						text = "\\"+fo.getTitle()+text;
					}
					flowInfo.put("archdbText", text);
				}
				
			}else if(s.getIsstart().equals(3)){
				type = 3;
			}else if(s.getIsstart().equals(4)){
				type = 4;
			}
			// type, text and cid overwrite any values read from sitejson. cid is the real step id
			// as text, and directions below refer to it.
			step.put("type", type);
			String text = s.getName()!=null?s.getName():"";
			step.put("text", text);
			step.put("cid", String.valueOf(s.getId()));
			Map info = new HashMap();
			// Detailed info is sent only for regular steps with a non-empty name. An unnamed
			// regular step goes out with geometry, type and cid only.
			if(type.equals(2) && s.getName()!=null && !s.getName().equals("")){
				info.put("id", String.valueOf(s.getId()));
				info.put("sequence", s.getSequence());
				info.put("name", s.getName());
				info.put("operatetype", s.getOperatetype());
				info.put("befellow", s.getBefellow());
				info.put("editable", s.getEditable());
				info.put("deletable", s.getDeletable());
				info.put("printable", s.getPrintable());
				info.put("backable", s.getBackable());
				info.put("distable", s.getDistable());
				info.put("traceable", s.getTraceable());
				info.put("colviewable", s.getColviewable());
				info.put("isstart", s.getIsstart());
				info.put("opistemp", s.getOpistemp());
				info.put("notifyarrvial", s.getNotifyarrvial());
				info.put("express", s.getExpress());
				info.put("exchange", s.getExchange());
				info.put("importExchange", s.getImportExchange());
				info.put("registration", s.getRegistration());
				info.put("registrationrs", s.getRegistrationrs());
				info.put("encyclic", s.getEncyclic());
				info.put("plusSign", s.getPlusSign());
				info.put("plusType", s.getPlusType());

				
				info.put("operatorsid", powerService.getRoleids(s.getOperatorsid()));
				
				info.put("notionfield", reMap.get(s.getNotionfield()));
				info.put("infoDept", reMap.get(s.getInfoDept()));
				info.put("infoName", reMap.get(s.getInfoName()));
				info.put("infoTime", reMap.get(s.getInfoTime()));
				
				// Stored comma-separated field names turn back into descriptions. For example,
				// stored "f1,f2" becomes the two matching descriptions joined by a comma, and a
				// null column yields an empty string.
				String[] arr = new String[0];
				if(s.getEditfields()!=null){
					arr = s.getEditfields().split(",");
				}
				String editfields = "";
				for(int j=0;j<arr.length;j++){
					if(j!=0){
						editfields += ",";
					}
					editfields += reMap.get(arr[j]);
				}
				info.put("editfields", editfields);

				info.put("backlast", s.getBacklast());
				info.put("remodeling", s.getRemodeling());
				
				String[] arr1 = new String[0];
				if(s.getMustfields()!=null){
					arr1 = s.getMustfields().split(",");
				}
				String mustfields = "";
				for(int j=0;j<arr1.length;j++){
					if(j!=0){
						mustfields += ",";
					}
					mustfields += reMap.get(arr1[j]);
				}
				info.put("mustfields", mustfields);
				
				info.put("opfield",reMap.get(s.getOpfield()));
				
				String[] arr2 = new String[0];
				if(s.getEncyfield()!=null){
					arr2 = s.getEncyfield().split(",");
				}
				String encyfield = "";
				for(int j=0;j<arr2.length;j++){
					if(j!=0){
						encyfield += ",";
					}
					encyfield += reMap.get(arr2[j]);
				}
				info.put("encyfield", encyfield);
				info.put("opAdd", s.getOpAdd());
				info.put("opOne", s.getOpOne());
				info.put("submitAdd", s.getSubmitAdd());
				info.put("notionfield111", reMap.get(s.getNotionfield111()));
				info.put("notionfield222", reMap.get(s.getNotionfield222()));
				info.put("notionMode", s.getNotionMode());
				info.put("notionNot", s.getNotionNot());
				info.put("limitDays", s.getLimitDays());
				info.put("limitfield", reMap.get(s.getLimitfield()));
				info.put("submitText", s.getSubmitText());
				info.put("openEdit", s.getOpenEdit());
				
				step.put("info", info);
			}
			else if(type.equals(1) && s.getIntoNew()!=null && s.getIntoNew()){
				info.put("intoNew", true);
				info.put("newflowsid", s.getNewflowsid());
				if(s.getNewflowsid()!=null&&!s.getNewflowsid().equals("")){
					// Ids are compared as text because newflowsid is stored as a comma-separated
					// string, which split turns into the array bound to :arr.
					String hql = "select f.name from com.ralnozo.oa.flow.model.Flow as f where cast(f.id as string) in (:arr)";
					String[] arr = s.getNewflowsid().split(",");
					List list = flowDao.findByNamedParam(hql, "arr", arr);
					String newflows = "";
					for(int k=0;k<list.size();k++){
						if(k!=0){
							newflows += "\r\n";
						}
						newflows += list.get(k);
					}
					info.put("newflows", newflows);
				}
				
				info.put("copyfields", s.getCopyfields());
				info.put("copyattach", s.getCopyattach());
				step.put("info", info);
			}
			else if(type.equals(4) && s.getMergefields()!=null){
				info.put("mergefields", s.getMergefields());
				step.put("info", info);
			}
			steps.add(step);
		}
		
		flow.put("flowInfo", flowInfo);
		flow.put("steps", steps);
		
		List directions = new ArrayList();
		
		// Directions are found through the flow's step ids: a direction counts only when both its
		// source and its target are steps of this flow.
		hqlstep = "select step.id from com.ralnozo.oa.flow.model.Step as step where step.flow.id=?";
		List<Long> stepids = stepDao.find(hqlstep, f.getId());
		// A flow with no steps can have no directions here, so the query is skipped and directions
		// stays empty.
		if(stepids.size()!=0){
			String hqldir = "from com.ralnozo.oa.flow.model.Direction as dir"
					+ " where dir.srcStep.id in (:src) and dir.tgtStep.id in (:tgt)";
			Map params = new HashMap();
			params.put("src", stepids);
			params.put("tgt", stepids);
			List dirList = directionDao.findByNamedParams(hqldir, params);
			for(int i=0;i<dirList.size();i++){
				Direction d = (Direction) dirList.get(i);
				Map dir = new HashMap();
				// The saved pathjson holds path, source and target. The cids inside are replaced
				// by the current step ids so they match each node's cid in steps.
				if(d.getPathjson()!=null && !d.getPathjson().equals("")){
					@SuppressWarnings("unchecked")
					Map re = mapper.readValue(d.getPathjson(), Map.class);
					dir = re;
					
					Map source = (Map) dir.get("source");
					source.put("cid", String.valueOf(d.getSrcStep().getId()));
					Map target = (Map) dir.get("target");
					target.put("cid", String.valueOf(d.getTgtStep().getId()));
				}
				else{
					Map source = new HashMap();
					source.put("cid", String.valueOf(d.getSrcStep().getId()));
					dir.put("source", source);
					Map target = new HashMap();
					target.put("cid", String.valueOf(d.getTgtStep().getId()));
					dir.put("target", target);
				}
				
				// Condition fields are mapped back to descriptions through reMap; compare, value,
				// isand and mode are sent exactly as stored.
				Map info = new HashMap();
				info.put("domain1", reMap.get(d.getDomain1()));
				info.put("domain2", reMap.get(d.getDomain2()));
				info.put("compare1", d.getCompare1());
				info.put("compare2", d.getCompare2());
				info.put("value1", d.getValue1());
				info.put("value2", d.getValue2());
				info.put("isand", d.getIsand());
				info.put("mode", d.getMode());
				dir.put("info", info);
				
				directions.add(dir);
				
			}
		}
		
		flow.put("directions", directions);
		
		// The whole document travels as one JSON string inside result rather than as nested maps.
		String jsonStr = mapper.writeValueAsString(flow);
		result.put("jsonStr", jsonStr);
		
		// An administrator always counts as manager. Otherwise the single department returned by
		// getManagerDeptid must equal createrStep, which is a narrower form of verifyOperator's
		// check against all managed departments.
		boolean isManager = false;
		if(organizService.isAdministrator()){
			isManager = true;
		}
		else{			
			Long deptid = organizService.getManagerDeptid();
			if(deptid!=null && f.getCreaterStep()!=null && f.getCreaterStep().equals(String.valueOf(deptid))){
				isManager = true;
			}
		}
		result.put("isManager", isManager);
		result.put("code", 100);
		return result;
	}
	
	//获取角色id串，逗号分隔
	private String getRoleids(Long operateid){
		String roleids = "";
		String hql = "select p.roleid from com.ralnozo.oa.base.model.Power as p where p.operateid=?";
		List<Long> list = powerDao.find(hql, operateid);
		for(int i=0;i<list.size();i++){
			if(i!=0){
				roleids += ",";
			}
			roleids += String.valueOf(list.get(i));
		}
		
		return roleids;
	}
	
	/**
	 * 获取流程类型
	 */
	public Map getFlowType(){
		Map result = new HashMap();
		
		// Grouping by type returns each type of the account's current, form-bound flows once,
		// ascending; each record is a map with a single type key.
		String hql = "select new map(f.type as type) from com.ralnozo.oa.flow.model.Flow as f"
				+ " where cast(f.id as string) like (?)"
				+ " and f.replaceid is null and f.formtype is not null and f.verform is not null group by f.type"
				+ " order by f.type asc";
		String accountId = SysContext.getAccountId();
		List list = flowDao.find(hql, accountId + "%");
		
		result.put("records", list);

		return result;
	}
	
	/**
	 * 获取所有表单
	 */
	public Map getAllForm(){
		Map result = new HashMap();
		
		// confine is compared as a number, so the account id must parse as a long; only usable
		// forms are offered.
		String hql = "select new map(cast(f.id as string) as formId,f.title as formName) from com.ralnozo.oa.form.model.Workform as f where f.confine=? and f.usable=1";
		String accountId = SysContext.getAccountId();
		Long confine = Long.valueOf(accountId);
		List list = workformDao.find(hql, confine);
		
		result.put("records", list);

		return result;
	}
	
	/**
	 * 获取相关参数表
	 */
	public Map getReference(String formId){
		Map result = new HashMap();
		
		String hqlre = "from com.ralnozo.oa.form.model.Reference as re where re.workform.id=?";
		// formId must parse as a long. The descriptions returned here are the keys the save
		// methods later map back to field names.
		Long wfid = Long.valueOf(formId);
		List reList = referenceDao.find(hqlre,wfid);
		List reference = new ArrayList();
		for(int i=0;i<reList.size();i++){
			Reference re = (Reference) reList.get(i);
			Map re1 = new HashMap();
			re1.put("descr", re.getDescr());
			re1.put("mindflag", re.getMindflag());
			re1.put("infoflag", re.getInfoflag());
			re1.put("readonly", re.getReadonly());
			re1.put("type", re.getType());
			reference.add(re1);
		}
		result.put("reference", reference);
		result.put("code", 100);
		return result;
	}
	
	/**
	 * 获取文件柜目录树，用于选择归档库
	 */
	public Map getFileTree(){
		Map result = new HashMap();
		

		// The folder tree is passed through unchanged under "list", with code 100 as for the other
		// editor calls.
		List list = filecabService.getFileTreeForSelectArchdb();
		
		result.put("list", list);
		result.put("code", 100);
		return result;
	}
	
	/**
	 * 获取所有流程
	 */
	public List getAllFlow(){

		// Lists the account's enabled, current, form-bound flows with id, flowName and type,
		// ordered by type descending.
		String hql = "select new map(cast(f.id as string) as id"
				+ ",f.name as flowName,f.type as type)"
				+ " from com.ralnozo.oa.flow.model.Flow as f where cast(f.id as string) like (?) and f.usable=1 and f.replaceid is null and f.formtype is not null and f.verform is not null order by f.type desc";
		
		String accountId = SysContext.getAccountId();
		List list = flowDao.find(hql,accountId + "%");
		
		return list;
	}
	
	/**
	 * 保存流程
	 */
	public Map saveFlow(String jsonStr) throws IOException{
		// The response is reopened from the id saveFlow0 returns. That id differs from the
		// incoming one when a new version was forked, so the editor continues on the row that now
		// holds the edit.
		Long id = saveFlow0(jsonStr);
		Map result = openFlow(String.valueOf(id));
		return result;
	}
	
	//保存流程，返回保存后的流程id
	private Long saveFlow0(String jsonStr) throws IOException{
		ObjectMapper mapper = new ObjectMapper();
		@SuppressWarnings("unchecked")
		Map flow = mapper.readValue(jsonStr, Map.class);
		Map flowInfo = (Map) flow.get("flowInfo");
		
		String flowId = flowInfo.containsKey("id")?(String) flowInfo.get("id"):null;
		// verifyOperator runs before anything else touches the flow and throws B502 for a caller
		// who may not change it. For a new flow it also returns the department to record as
		// creator.
		String deptidStr = verifyOperator(flowId);
		
		// An enabled flow cannot be saved in place and is rejected with B504, as is an id with no
		// flow; stopFlow has to run first.
		if(flowId!=null){
			Long id = Long.valueOf(flowId);
			Flow f = flowDao.get(id);
			if(f==null || f.getUsable()){
				throw new BusinessException("B504");
			}
		}

		Long id = null;
		
		if(flowId!=null){
			id = Long.valueOf(flowId);
			Flow f = flowDao.get(id);
			// modified false means the flow was started or stopped since its last save, so a new
			// version is forked and the id changes. true or null edits the existing rows in place.
			if(f.getModified()!=null && !f.getModified()){
				id = newFlow(id,flow,deptidStr);
			}
			else{
				updateFlow(id,flow);
			}
		}
		else{
			id = newFlow(null,flow,deptidStr);
		}
		return id;
	}
	
	/**
	 * Administrators pass, and null is returned. Any other caller must manage at least one
	 * department, otherwise B502. For an existing flow, its createrStep must be one of those
	 * department ids, and a null createrStep is rejected too. For a new flow, the first managed
	 * department id is returned as text.
	 */
	private String verifyOperator(String flowId){
		User user = SysContext.getUser();
		String deptidStr = null;
		if(!organizService.isAdministrator()){
			String hql = "select dm.deptid from com.ralnozo.oa.organiz.model.DeptManager as dm where dm.userid=?";
			List<Long> list = deptManagerDao.find(hql, user.getId());
			if(list.size() ==0){
				throw new BusinessException("B502");
			}
			if(flowId != null){
				Long id = Long.valueOf(flowId);
				Flow flow = flowDao.get(id);
				String cs = flow.getCreaterStep();
				if(cs == null || !list.contains(Long.valueOf(cs))){
					throw new BusinessException("B502");
				}
			}
			else{
				deptidStr = String.valueOf(list.get(0));
			}
		}
		return deptidStr;
	}
	
	/**
	 * Builds an entirely new Flow with new step and direction rows from the document and returns
	 * the new id. When id0 is given, the new row takes version + 1, the old originid and the old
	 * createrStep. The old row's replaceid then points to the new id, so every list query hides
	 * it.
	 */
	private Long newFlow(Long id0,Map flow,String deptidStr) throws JsonProcessingException{
		ObjectMapper mapper = new ObjectMapper();
		Flow f0 = null;
		if(id0 != null){
			f0 = flowDao.get(id0);
		}
		
		Map fi = (Map) flow.get("flowInfo");
		
		Long originid = null;
		if(id0!=null){
			originid = f0.getOriginid();
		}
		
		String name = (String) fi.get("name");
		String type = (String) fi.get("type");
		
		//版本号
		Integer version = 1;
		if(id0 != null){
			// A brand-new flow starts at version 1; each fork adds one to the version of the row
			// it replaces, e.g. forking version 2 gives 3.
			version = f0.getVersion()+1;
		}
		
		//流程表单
		String formId = (String) fi.get("formId");
		// formId must name an existing Workform. Its name, version and template are copied onto
		// the flow, so later changes to the form do not alter this version.
		Workform wf = workformDao.get(Long.valueOf(formId));
		String formtype = wf.getName();
		Integer verform = wf.getVersion();
		String workform = wf.getTemplate();
		
		String hqlre = "from com.ralnozo.oa.form.model.Reference as re where re.workform.id=?";
		Long wfid = wf.getId();
		List reList = referenceDao.find(hqlre,wfid);
		// Here reMap goes from description to field name, so values chosen in the editor are
		// stored as field names. A description that is not a field of the form maps to null.
		Map<String,String> reMap = new HashMap<String,String>();
		for(int i=0;i<reList.size();i++){
			Reference re = (Reference) reList.get(i);
			reMap.put(re.getDescr(), re.getField());
		}
		
		String ephorsid0 = (String) fi.get("ephorsid");
		String usersid0 = (String) fi.get("usersid");
		// Each role-id string becomes one Power operate id stored on the flow.
		Long ephorsid = powerService.generatorPower(ephorsid0);
		Long usersid = powerService.generatorPower(usersid0);
		
		// isfree must be present in flowInfo, because unboxing a missing value into the primitive
		// throws NullPointerException.
		boolean isfree = (Boolean) fi.get("isfree");
		String centerjson = null;
		if(isfree){
			Map center = (Map) fi.get("center");

			centerjson = mapper.writeValueAsString(center);
		}
		Integer notifyauth = (Integer) fi.get("notifyauth");
		String notifyother0 = (String) fi.get("notifyother");//roleids
		String notifyother = roleidsProcess(notifyother0);
		
		String encyclic0 = (String) fi.get("encyclic");
		String encyclic = reMap.get(encyclic0);
		
		String encyclic1110 = (String) fi.get("encyclic111");
		String encyclic111 = reMap.get(encyclic1110);
		String title1 = (String) fi.get("title1");
		// title1 and title3 are stored as descriptions, unlike encyclic, and set to null when they
		// name no field of the form. title2 and title4 are free text that default to an empty
		// string.
		if(!reMap.containsKey(title1)){
			title1 = null;
		}
		String title2 = fi.get("title2")!=null?(String) fi.get("title2"):"";
		String title3 = (String) fi.get("title3");
		if(!reMap.containsKey(title3)){
			title3 = null;
		}
		String title4 = fi.get("title4")!=null?(String) fi.get("title4"):"";
		String descr = (String) fi.get("descr");
		Integer archtype = (Integer) fi.get("archtype");
		String archdb0 = (String) fi.get("archdb");
		Long archdb = null;
		if(archdb0!=null && !archdb0.equals("") && !archdb0.equals("null")){
			archdb = Long.valueOf(archdb0);
		}
		
		// The flow row is saved and reloaded before any step is built, so each step can reference
		// a persisted Flow.
		Flow f = flowDao.newEntity();
		Long id = idService.getFlowid();
		f.setId(id);
		f.setOriginid(originid);
		f.setReplaceid(null);
		f.setName(name);
		f.setType(type);
		f.setVersion(version);
		f.setFormtype(formtype);
		f.setVerform(verform);
		f.setWorkform(workform);
		f.setEphorsid(ephorsid);
		f.setUsersid(usersid);
		f.setIsfree(isfree);
		f.setCenterjson(centerjson);
		f.setNotifyauth(notifyauth);
		f.setNotifyother(notifyother);
		f.setEncyclic(encyclic);
		f.setEncyclic111(encyclic111);
		f.setTitle1(title1);
		f.setTitle2(title2);
		f.setTitle3(title3);
		f.setTitle4(title4);
		f.setTitle5(null);
		f.setTitle6("");
		f.setDescr(descr);
		if(id0!=null){
			f.setCreaterStep(f0.getCreaterStep());
		}
		else{
			f.setCreaterStep(deptidStr);
		}
		// A new version starts disabled and modified, so it is edited in place until startFlow
		// runs.
		f.setUsable(false);
		f.setModified(true);
		flowDao.save(f);
		f = flowDao.get(id);
		if(id0!=null){
			// The old row is linked to its replacement only after the new row exists. From then
			// on, every list query skips the old row because its replaceid is no longer null.
			f0.setReplaceid(id);
			flowDao.update(f0);
		}
		
		// stepMap ties each client cid to its step map, to which the real id is added as sid. The
		// direction loop uses it to turn client cids into saved steps.
		Map<String,Map> stepMap = new HashMap<String,Map>();
		
		List steps = (List) flow.get("steps");
		for(int i=0;i<steps.size();i++){
			Map step = (Map) steps.get(i);
			Map info = step.get("info")!=null?(Map) step.get("info"):null;
			
			Step s = stepDao.newEntity();
			// Every step gets a new id, including steps carried over from the previous version, so
			// the old version's rows stay untouched.
			Long sid = idService.getStepid();
			s.setId(sid);
			
			// Only the geometry is kept as sitejson. x, y, w and h go through String.valueOf so
			// that both integer and decimal JSON numbers parse, e.g. 120 becomes 120.0. Each of
			// the four must be present.
			Map site = new HashMap();
			Integer stype = (Integer) step.get("type");
			site.put("type", stype);
			String text = (String) step.get("text");
			site.put("text", text);
			Double x = Double.valueOf(String.valueOf(step.get("x")));
			site.put("x", x);
			Double y = Double.valueOf(String.valueOf(step.get("y")));
			site.put("y", y);
			Double w = Double.valueOf(String.valueOf(step.get("w")));
			site.put("w", w);
			Double h = Double.valueOf(String.valueOf(step.get("h")));
			site.put("h", h);
			if(step.containsKey("style")){
				String style = (String) step.get("style");
				site.put("style", style);				
			}
			String sitejson = mapper.writeValueAsString(site);
			s.setSitejson(sitejson);
			s.setFlow(f);
		
			// Editor type 2 becomes isstart 0 with the client-chosen sequence. Its settings come
			// only from info, so a regular step without info keeps the entity's defaults.
			if(stype.equals(2)){
				s.setIsstart(0);
				Integer sequence = (Integer) step.get("sequence");
				s.setSequence(sequence);
				
				if(info != null){
					String nname = (String) info.get("name");
					
					String operatorsid0 = (String) info.get("operatorsid");//roleids
					Long operatorsid = powerService.generatorPower(operatorsid0);
					if(operatorsid > 0){
						operatorsid = null;//大于0时不存储operatorsid
					}

					Integer opistemp = (Integer) info.get("opistemp");
					Integer befellow = (Integer) info.get("befellow");
					Integer operatetype = (Integer) info.get("operatetype");
					
					String notionfield0 = (String) info.get("notionfield");
					String notionfield = reMap.get(notionfield0);
					String infoDept0 = (String) info.get("infoDept");
					String infoDept = reMap.get(infoDept0);
					String infoName0 = (String) info.get("infoName");
					String infoName = reMap.get(infoName0);
					String infoTime0 = (String) info.get("infoTime");
					String infoTime = reMap.get(infoTime0);
					
					Integer notifyarrvial = (Integer) info.get("notifyarrvial");
					Boolean colviewable = (Boolean) info.get("colviewable");
					Boolean traceable = (Boolean) info.get("traceable");
					Boolean printable = (Boolean) info.get("printable");
					Boolean encyclicable = (Boolean) info.get("encyclic");
					Boolean backable = (Boolean) info.get("backable");
					Boolean deletable = (Boolean) info.get("deletable");
					
					Boolean plusSign = (Boolean) info.get("plusSign");
					Boolean registration = (Boolean) info.get("registration");
					Integer registrationrs = (Integer) info.get("registrationrs");
					Boolean importExchange = (Boolean) info.get("importExchange");
					Boolean express = (Boolean) info.get("express");
					
					Boolean editable = (Boolean) info.get("editable");
					String editfields0 = (String) info.get("editfields");
					String editfields = null;
					// Descriptions are mapped one by one and rejoined, so two selected
					// descriptions are stored as their two field names joined by a comma. Empty or
					// missing input stores null.
					if(editfields0!=null && !editfields0.equals("")){
						editfields = "";
						String[] arr = editfields0.split(",");
						for(int j=0;j<arr.length;j++){
							if(j!=0){
								editfields += ",";
							}
							editfields += reMap.get(arr[j]);
						}
					}
					
					// backlast, remodeling and the other optional flags default to false when
					// absent, rather than staying null as colviewable or printable do.
					Boolean backlast = (Boolean) info.get("backlast")!=null?(Boolean) info.get("backlast"):false;
					Boolean remodeling = (Boolean) info.get("remodeling")!=null?(Boolean) info.get("remodeling"):false;
					
					String mustfields0 = (String) info.get("mustfields");
					String mustfields = null;
					if(mustfields0!=null && !mustfields0.equals("")){
						mustfields = "";
						String[] arr = mustfields0.split(",");
						for(int j=0;j<arr.length;j++){
							if(j!=0){
								mustfields += ",";
							}
							mustfields += reMap.get(arr[j]);
						}
					}
					
					String opfield0 = (String) info.get("opfield");
					String opfield = null;
					if(opfield0!=null && !opfield0.equals("")){
						opfield = reMap.get(opfield0);
					}
					
					String encyfield0 = (String) info.get("encyfield");
					String encyfield = null;
					if(encyfield0!=null && !encyfield0.equals("")){
						encyfield = "";
						String[] arr = encyfield0.split(",");
						for(int j=0;j<arr.length;j++){
							if(j!=0){
								encyfield += ",";
							}
							encyfield += reMap.get(arr[j]);
						}
					}
					
					Boolean opAdd = (Boolean) info.get("opAdd")!=null?(Boolean) info.get("opAdd"):false;
					Boolean opOne = (Boolean) info.get("opOne")!=null?(Boolean) info.get("opOne"):false;
					Boolean submitAdd = (Boolean) info.get("submitAdd")!=null?(Boolean) info.get("submitAdd"):false;
					
					String notionfield1110 = (String) info.get("notionfield111");
					String notionfield111 = null;
					if(notionfield1110!=null && !notionfield1110.equals("")){
						notionfield111 = reMap.get(notionfield1110);
					}
					String notionfield2220 = (String) info.get("notionfield222");
					String notionfield222 = null;
					if(notionfield2220!=null && !notionfield2220.equals("")){
						notionfield222 = reMap.get(notionfield2220);
					}
					String notionMode = (String) info.get("notionMode");
					String notionNot = (String) info.get("notionNot");
					// notionMode and notionNot default to the text "0" when the editor sends none.
					if(notionMode==null){
						notionMode = "0";
					}
					if(notionNot==null){
						notionNot = "0";
					}
					
					Integer limitDays = info.get("limitDays")!=null?(Integer) info.get("limitDays"):null;
					String limitfield0 = (String) info.get("limitfield");
					String limitfield = null;
					if(limitfield0!=null && !limitfield0.equals("")){
						limitfield = reMap.get(limitfield0);
					}
					String submitText = (String) info.get("submitText");
					Boolean openEdit = (Boolean) info.get("openEdit")!=null?(Boolean) info.get("openEdit"):false;
					
					s.setName(nname);
					s.setOperatorsid(operatorsid);
					s.setOpistemp(opistemp);
					s.setBefellow(befellow);
					s.setOperatetype(operatetype);
					
					s.setNotionfield(notionfield);
					s.setInfoDept(infoDept);
					s.setInfoName(infoName);
					s.setInfoTime(infoTime);
					
					s.setNotifyarrvial(notifyarrvial);
					s.setColviewable(colviewable);
					s.setTraceable(traceable);
					s.setPrintable(printable);
					s.setEncyclic(encyclicable);
					s.setBackable(backable);
					s.setDistable(false);
					s.setDeletable(deletable);
					
					s.setPlusSign(plusSign);
					s.setRegistration(registration);
					s.setRegistrationrs(registrationrs);
					s.setImportExchange(importExchange);
					s.setExpress(express);
					
					s.setEditable(editable);
					s.setEditfields(editfields);
					s.setBacklast(backlast);
					
					s.setRemodeling(remodeling);
					s.setMustfields(mustfields);
					
					s.setOpfield(opfield);
					s.setEncyfield(encyfield);
					s.setOpAdd(opAdd);
					s.setOpOne(opOne);
					s.setSubmitAdd(submitAdd);
					s.setNotionfield111(notionfield111);
					s.setNotionfield222(notionfield222);
					s.setNotionMode(notionMode);
					s.setNotionNot(notionNot);
					s.setLimitDays(limitDays);
					s.setLimitfield(limitfield);
					s.setSubmitText(submitText);
					s.setOpenEdit(openEdit);
				}
			}
			else if(stype.equals(0)){
				s.setIsstart(1);
				s.setSequence(0);
				s.setName("开始");
			}
			else if(stype.equals(1)){
				s.setIsstart(-1);
				s.setSequence(99999);
				s.setName("结束");
				// intoNew is reset before info is read, so an end step without info never carries
				// it. The flow-level archtype and archdb are copied onto every end step.
				s.setIntoNew(false);
				s.setArchtype(archtype);
				s.setArchdb(archdb);
				if(info!=null){
					Boolean intoNew = (Boolean) info.get("intoNew");
					String newflowsid = (String) info.get("newflowsid");
					String copyfields = (String) info.get("copyfields");
					Boolean copyattach = (Boolean) info.get("copyattach");
					
					s.setIntoNew(intoNew);
					s.setNewflowsid(newflowsid);
					s.setCopyfields(copyfields);
					s.setCopyattach(copyattach);
				}
			}else if(stype.equals(3)){
				s.setIsstart(3);
				s.setSequence(88888);
				// The parallel split gets no info from the document here; its outgoing directions
				// carry the mode instead.
				s.setName("并行开始");
				
			}else if(stype.equals(4)){
				s.setIsstart(4);
				s.setSequence(88889);
				s.setName("并行合并");
				if(info!=null){
					String mergefields = (String) info.get("mergefields");
					s.setMergefields(mergefields);
				}
			}
			
			stepDao.save(s);
			
			// sid is stored back into the client's step map, keyed by the client cid, which can be
			// any string the editor assigned.
			step.put("sid", sid);
			String cid = (String) step.get("cid");
			stepMap.put(cid, step);
			
		}
		
		// Both endpoints of every direction must be cids of steps in this same document, because
		// they are resolved only through stepMap.
		List dirs = (List) flow.get("directions");
		for(int i=0;i<dirs.size();i++){
			Map dir = (Map) dirs.get(i);
			Direction d = directionDao.newEntity();
			Map source = (Map) dir.get("source");
			String cid0 = (String) source.get("cid");
			Map target = (Map) dir.get("target");
			String cid1 = (String) target.get("cid");
			
			Map step0 = stepMap.get(cid0);
			Long sid0 = (Long) step0.get("sid");
			Step s0 = stepDao.get(sid0);
			d.setSrcStep(s0);
			
			Map step1 = stepMap.get(cid1);
			Long sid1 = (Long) step1.get("sid");
			Step s1 = stepDao.get(sid1);
			d.setTgtStep(s1);
			
			String name0 = s0.getName()!=null?s0.getName():"";
			String name1 = s1.getName()!=null?s1.getName():"";
			// The name joins the two step names, e.g. steps A and B give "A-->B"; a null name
			// counts as empty.
			d.setName(name0+"-->"+name1);
			// Cids in the stored path are rewritten to real step ids, the form that openFlow reads
			// back.
			source.put("cid", String.valueOf(sid0));
			target.put("cid", String.valueOf(sid1));
			
			Map path = new HashMap();
			path.put("path", (List) dir.get("path"));
			path.put("source", source);
			path.put("target", target);
			
			String pathjson = mapper.writeValueAsString(path);
			d.setPathjson(pathjson);
			
			// Directions leaving a parallel split default to mode "a" even without info, and info
			// can override that below.
			if(s0.getIsstart().equals(3)){
				d.setMode("a");//默认and
			}
			
			Map info = dir.get("info")!=null?(Map) dir.get("info"):null;
			
			if(info != null) {
				// The source step's kind decides which info is kept. A split source keeps only
				// mode, a start source ignores info, and any other source stores up to two field
				// conditions.
				if(s0.getIsstart().equals(3)){	
					String mode = (String) info.get("mode");
					d.setMode(mode);
					
				}else if(s0.getIsstart().equals(1)) {
					
				
					
				}else {
					String domain1 = (String) info.get("domain1");
					if(domain1!=null && !domain1.equals("")){
						domain1 = reMap.get(domain1);
					}
					String compare1 = (String) info.get("compare1");
					String value1 = (String) info.get("value1");
					
					String domain2 = (String) info.get("domain2");
					if(domain2!=null && !domain2.equals("")){
						domain2 = reMap.get(domain2);
					}
					String compare2 = (String) info.get("compare2");
					String value2 = (String) info.get("value2");
					
					String isand = null;
					// isand links the two conditions, so it is stored only when both name a field;
					// otherwise it is null.
					if(domain1!=null && !domain1.equals("") && domain2!=null && !domain2.equals("")){
						isand = (String) info.get("isand");
					}
					
					d.setDomain1(domain1);
					d.setCompare1(compare1);
					d.setValue1(value1);
					d.setDomain2(domain2);
					d.setCompare2(compare2);
					d.setValue2(value2);
					d.setIsand(isand);
				}
			}
			


			directionDao.save(d);
		}
		
		return id;
	}
	
	/**
	 * Edits a flow in place. Steps and directions whose id matches the document are updated,
	 * others are added, and the flow's leftover rows are deleted at the end, directions before
	 * steps. The Flow keeps its id, version, originid, createrStep and modified flag.
	 */
	private void updateFlow(Long id,Map flow) throws JsonProcessingException{
		ObjectMapper mapper = new ObjectMapper();
		Map fi = (Map) flow.get("flowInfo");
		
		String name = (String) fi.get("name");
		String type = (String) fi.get("type");
		
		//流程表单
		String formId = (String) fi.get("formId");
		Workform wf = workformDao.get(Long.valueOf(formId));
		String formtype = wf.getName();
		Integer verform = wf.getVersion();
		String workform = wf.getTemplate();
		
		String hqlre = "from com.ralnozo.oa.form.model.Reference as re where re.workform.id=?";
		Long wfid = wf.getId();
		List reList = referenceDao.find(hqlre,wfid);
		Map<String,String> reMap = new HashMap<String,String>();
		for(int i=0;i<reList.size();i++){
			Reference re = (Reference) reList.get(i);
			reMap.put(re.getDescr(), re.getField());
		}
		
		String ephorsid0 = (String) fi.get("ephorsid");
		String usersid0 = (String) fi.get("usersid");
		Long ephorsid = powerService.generatorPower(ephorsid0);
		Long usersid = powerService.generatorPower(usersid0);
		
		boolean isfree = (Boolean) fi.get("isfree");
		String centerjson = null;
		if(isfree){
			Map center = (Map) fi.get("center");

			centerjson = mapper.writeValueAsString(center);
		}
		Integer notifyauth = (Integer) fi.get("notifyauth");
		String notifyother0 = (String) fi.get("notifyother");//roleids
		String notifyother  = roleidsProcess(notifyother0);
		
		String encyclic0 = (String) fi.get("encyclic");
		String encyclic = reMap.get(encyclic0);
		
		String encyclic1110 = (String) fi.get("encyclic111");
		String encyclic111 = reMap.get(encyclic1110);
		String title1 = (String) fi.get("title1");
		if(!reMap.containsKey(title1)){
			title1 = null;
		}
		String title2 = fi.get("title2")!=null?(String) fi.get("title2"):"";
		String title3 = (String) fi.get("title3");
		if(!reMap.containsKey(title3)){
			title3 = null;
		}
		String title4 = fi.get("title4")!=null?(String) fi.get("title4"):"";
		String descr = (String) fi.get("descr");
		Integer archtype = (Integer) fi.get("archtype");
		String archdb0 = (String) fi.get("archdb");
		Long archdb = null;
		if(archdb0!=null && !archdb0.equals("") && !archdb0.equals("null")){
			archdb = Long.valueOf(archdb0);
		}
		
		// The flow is loaded only after all input has been parsed; the new Power rows were already
		// generated above.
		Flow f = flowDao.get(id);
		
		// The previous ephors and users Power rows are removed because the flow now points to the
		// newly generated ones.
		powerService.deletePower(f.getEphorsid());
		powerService.deletePower(f.getUsersid());
		
		f.setName(name);
		f.setType(type);
		f.setFormtype(formtype);
		f.setVerform(verform);
		f.setWorkform(workform);
		f.setEphorsid(ephorsid);
		f.setUsersid(usersid);
		f.setIsfree(isfree);
		f.setCenterjson(centerjson);
		f.setNotifyauth(notifyauth);
		f.setNotifyother(notifyother);
		f.setEncyclic(encyclic);
		f.setEncyclic111(encyclic111);
		f.setTitle1(title1);
		f.setTitle2(title2);
		f.setTitle3(title3);
		f.setTitle4(title4);
		f.setTitle5(null);
		f.setTitle6("");
		f.setDescr(descr);
		// Saving keeps a flow disabled; only startFlow enables it.
		f.setUsable(false);
		flowDao.update(f);
		f = flowDao.get(id);
		
		String hqlstep = "select step.id from com.ralnozo.oa.flow.model.Step as step where step.flow.id=?";
		List<Long> stepidList = stepDao.find(hqlstep, id);
		// The flow's current step ids as text, for comparison with the client cids. Ids still in
		// this list after the loop belong to steps the editor removed.
		List<String> stepids = new ArrayList<String>();
		for(int i=0;i<stepidList.size();i++){
			stepids.add(String.valueOf(stepidList.get(i)));
		}
		
		Map<String,Map> stepMap = new HashMap<String,Map>();
		
		List steps = (List) flow.get("steps");
		for(int i=0;i<steps.size();i++){
			Map step = (Map) steps.get(i);
			String cid = (String) step.get("cid");
			Map info = step.get("info")!=null?(Map) step.get("info"):null;
			Long sid;
			Step s;
			// A cid equal to an existing step id keeps that row and updates it. Its old operator
			// Power row is deleted first, because a regular step with info generates a new one
			// below.
			if(stepids.contains(cid)){
				sid = Long.valueOf(cid);
				s = stepDao.get(sid);
				if(s.getOperatorsid() != null){
					powerService.deletePower(s.getOperatorsid());
				}
			}else{
				// Any other cid is a node added in the editor and gets a fresh id.
				s = stepDao.newEntity();
				sid = idService.getStepid();
				s.setId(sid);
			}
			
			
			Map site = new HashMap();
			Integer stype = (Integer) step.get("type");
			site.put("type", stype);
			String text = (String) step.get("text");
			site.put("text", text);
			Double x = Double.valueOf(String.valueOf(step.get("x")));
			site.put("x", x);
			Double y = Double.valueOf(String.valueOf(step.get("y")));
			site.put("y", y);
			Double w = Double.valueOf(String.valueOf(step.get("w")));
			site.put("w", w);
			Double h = Double.valueOf(String.valueOf(step.get("h")));
			site.put("h", h);
			if(step.containsKey("style")){
				String style = (String) step.get("style");
				site.put("style", style);				
			}
			String sitejson = mapper.writeValueAsString(site);
			s.setSitejson(sitejson);
			s.setFlow(f);
			if(stype.equals(2)){
				s.setIsstart(0);
				Integer sequence = (Integer) step.get("sequence");
				s.setSequence(sequence);
				
				if(info != null){
					String nname = (String) info.get("name");
					
					String operatorsid0 = (String) info.get("operatorsid");//roleids
					Long operatorsid = powerService.generatorPower(operatorsid0);
					if(operatorsid > 0){
						operatorsid = null;//大于0时不存储operatorsid
					}

					
					
					Integer opistemp = (Integer) info.get("opistemp");
					Integer befellow = (Integer) info.get("befellow");
					Integer operatetype = (Integer) info.get("operatetype");
					
					String notionfield0 = (String) info.get("notionfield");
					String notionfield = reMap.get(notionfield0);
					
					String infoDept0 = (String) info.get("infoDept");
					String infoDept = reMap.get(infoDept0);
					String infoName0 = (String) info.get("infoName");
					String infoName = reMap.get(infoName0);
					String infoTime0 = (String) info.get("infoTime");
					String infoTime = reMap.get(infoTime0);
					
					Integer notifyarrvial = (Integer) info.get("notifyarrvial");
					Boolean colviewable = (Boolean) info.get("colviewable");
					Boolean traceable = (Boolean) info.get("traceable");
					Boolean printable = (Boolean) info.get("printable");
					Boolean encyclicable = (Boolean) info.get("encyclic");
					Boolean backable = (Boolean) info.get("backable");
					Boolean deletable = (Boolean) info.get("deletable");
					
					Boolean plusSign = (Boolean) info.get("plusSign");
					Boolean registration = (Boolean) info.get("registration");
					Integer registrationrs = (Integer) info.get("registrationrs");
					Boolean importExchange = (Boolean) info.get("importExchange");
					Boolean express = (Boolean) info.get("express");
					
					Boolean editable = (Boolean) info.get("editable");
					String editfields0 = (String) info.get("editfields");
					String editfields = null;
					if(editfields0!=null && !editfields0.equals("")){
						editfields = "";
						String[] arr = editfields0.split(",");
						for(int j=0;j<arr.length;j++){
							if(j!=0){
								editfields += ",";
							}
							editfields += reMap.get(arr[j]);
						}
					}
					Boolean backlast = (Boolean) info.get("backlast")!=null?(Boolean) info.get("backlast"):false;
					Boolean remodeling = (Boolean) info.get("remodeling")!=null?(Boolean) info.get("remodeling"):false;
					
					String mustfields0 = (String) info.get("mustfields");
					String mustfields = null;
					if(mustfields0!=null && !mustfields0.equals("")){
						mustfields = "";
						String[] arr = mustfields0.split(",");
						for(int j=0;j<arr.length;j++){
							if(j!=0){
								mustfields += ",";
							}
							mustfields += reMap.get(arr[j]);
						}
					}
					
					String opfield0 = (String) info.get("opfield");
					String opfield = null;
					if(opfield0!=null && !opfield0.equals("")){
						opfield = reMap.get(opfield0);
					}
					
					String encyfield0 = (String) info.get("encyfield");
					String encyfield = null;
					if(encyfield0!=null && !encyfield0.equals("")){
						encyfield = "";
						String[] arr = encyfield0.split(",");
						for(int j=0;j<arr.length;j++){
							if(j!=0){
								encyfield += ",";
							}
							encyfield += reMap.get(arr[j]);
						}
					}
					
					Boolean opAdd = (Boolean) info.get("opAdd")!=null?(Boolean) info.get("opAdd"):false;
					Boolean opOne = (Boolean) info.get("opOne")!=null?(Boolean) info.get("opOne"):false;
					Boolean submitAdd = (Boolean) info.get("submitAdd")!=null?(Boolean) info.get("submitAdd"):false;
					
					String notionfield1110 = (String) info.get("notionfield111");
					String notionfield111 = null;
					if(notionfield1110!=null && !notionfield1110.equals("")){
						notionfield111 = reMap.get(notionfield1110);
					}
					String notionfield2220 = (String) info.get("notionfield222");
					String notionfield222 = null;
					if(notionfield2220!=null && !notionfield2220.equals("")){
						notionfield222 = reMap.get(notionfield2220);
					}
					String notionMode = (String) info.get("notionMode");
					String notionNot = (String) info.get("notionNot");
					if(notionMode==null){
						notionMode = "0";
					}
					if(notionNot==null){
						notionNot = "0";
					}
					
					Integer limitDays = info.get("limitDays")!=null?(Integer) info.get("limitDays"):null;
					String limitfield0 = (String) info.get("limitfield");
					String limitfield = null;
					if(limitfield0!=null && !limitfield0.equals("")){
						limitfield = reMap.get(limitfield0);
					}
					String submitText = (String) info.get("submitText");
					Boolean openEdit = (Boolean) info.get("openEdit")!=null?(Boolean) info.get("openEdit"):false;
					
					s.setName(nname);
					s.setOperatorsid(operatorsid);
					s.setOpistemp(opistemp);
					s.setBefellow(befellow);
					s.setOperatetype(operatetype);
					
					s.setNotionfield(notionfield);
					s.setInfoDept(infoDept);
					s.setInfoName(infoName);
					s.setInfoTime(infoTime);
					
					s.setNotifyarrvial(notifyarrvial);
					s.setColviewable(colviewable);
					s.setTraceable(traceable);
					s.setPrintable(printable);
					s.setEncyclic(encyclicable);
					s.setBackable(backable);
					s.setDistable(false);
					s.setDeletable(deletable);
					
					s.setPlusSign(plusSign);
					s.setRegistration(registration);
					s.setRegistrationrs(registrationrs);
					s.setImportExchange(importExchange);
					s.setExpress(express);
					
					s.setEditable(editable);
					s.setEditfields(editfields);
					s.setBacklast(backlast);
					s.setRemodeling(remodeling);
					
					s.setMustfields(mustfields);
					
					s.setOpfield(opfield);
					s.setEncyfield(encyfield);
					s.setOpAdd(opAdd);
					s.setOpOne(opOne);
					s.setSubmitAdd(submitAdd);
					s.setNotionfield111(notionfield111);
					s.setNotionfield222(notionfield222);
					s.setNotionMode(notionMode);
					s.setNotionNot(notionNot);
					s.setLimitDays(limitDays);
					s.setLimitfield(limitfield);
					s.setSubmitText(submitText);
					s.setOpenEdit(openEdit);
				}
			}
			else if(stype.equals(0)){
				s.setIsstart(1);
				s.setSequence(0);
				s.setName("开始");
			}
			else if(stype.equals(1)){
				s.setIsstart(-1);
				s.setSequence(99999);
				s.setName("结束");
				s.setIntoNew(false);
				s.setArchtype(archtype);
				s.setArchdb(archdb);
				if(info!=null){
					Boolean intoNew = (Boolean) info.get("intoNew");
					String newflowsid = (String) info.get("newflowsid");
					String copyfields = (String) info.get("copyfields");
					Boolean copyattach = (Boolean) info.get("copyattach");
					
					s.setIntoNew(intoNew);
					s.setNewflowsid(newflowsid);
					s.setCopyfields(copyfields);
					s.setCopyattach(copyattach);
				}
			}else if(stype.equals(3)){
				s.setIsstart(3);
				s.setSequence(88888);
				s.setName("并行开始");
				
			}else if(stype.equals(4)){
				s.setIsstart(4);
				s.setSequence(88889);
				s.setName("并行合并");
				if(info!=null){
					String mergefields = (String) info.get("mergefields");
					s.setMergefields(mergefields);
				}
			}
			
			// stepids.remove(cid) removes by value because cid is a String, which marks the step
			// as kept.
			if(stepids.contains(cid)){
				stepDao.update(s);
				stepids.remove(cid);
			}else {
				stepDao.save(s);
			}
			
			step.put("sid", sid);
			stepMap.put(cid, step);
		}
		
		String hqldir = "select dir.id from com.ralnozo.oa.flow.model.Direction as dir"
				+ " where dir.srcStep.id in (:src) and dir.tgtStep.id in (:tgt)";
		Map params = new HashMap();
		params.put("src", stepidList);
		params.put("tgt", stepidList);
		// stepidList was read before the steps changed, so directions touching the steps deleted
		// below are included too.
		List<Integer> dirids = directionDao.findByNamedParams(hqldir, params);
		
		List dirs = (List) flow.get("directions");
		for(int i=0;i<dirs.size();i++){			
			Map dir = (Map) dirs.get(i);
			Map source = (Map) dir.get("source");
			String cid0 = (String) source.get("cid");
			Map target = (Map) dir.get("target");
			String cid1 = (String) target.get("cid");
			
			// Existing directions are matched by their end ids as text. A cid that names no saved
			// step matches nothing, so a new direction row is created.
			String hqldir1 = "from com.ralnozo.oa.flow.model.Direction as dir where cast(dir.srcStep.id as string)=? and cast(dir.tgtStep.id as string)=?";
			Direction d = directionDao.findUnique(hqldir1,cid0,cid1);
			Integer did = null;
			if(d == null){
				d = directionDao.newEntity();
			}else{
				did = d.getId();
			}
			
			// stepMap now holds the real sid for both kept and new steps, so either kind of
			// endpoint resolves the same way.
			Map step0 = stepMap.get(cid0);
			Long sid0 = (Long) step0.get("sid");
			Step s0 = stepDao.get(sid0);
			d.setSrcStep(s0);
			
			Map step1 = stepMap.get(cid1);
			Long sid1 = (Long) step1.get("sid");
			Step s1 = stepDao.get(sid1);
			d.setTgtStep(s1);
			
			String name0 = s0.getName()!=null?s0.getName():"";
			String name1 = s1.getName()!=null?s1.getName():"";
			d.setName(name0+"-->"+name1);
			source.put("cid", String.valueOf(sid0));
			target.put("cid", String.valueOf(sid1));
			
			Map path = new HashMap();
			path.put("path", (List) dir.get("path"));
			path.put("source", source);
			path.put("target", target);
			
			String pathjson = mapper.writeValueAsString(path);
			d.setPathjson(pathjson);
			
			if(s0.getIsstart().equals(3)){
				d.setMode("a");//默认and
			}
			
			Map info = dir.get("info")!=null?(Map) dir.get("info"):null;
			
			if(info != null) {
				if(s0.getIsstart().equals(3)) {
					String mode = (String) info.get("mode");
					d.setMode(mode);
				}else if(s0.getIsstart().equals(1)){
					
				}else {
					String domain1 = (String) info.get("domain1");
					if(domain1!=null && !domain1.equals("")){
						domain1 = reMap.get(domain1);
					}
					String compare1 = (String) info.get("compare1");
					String value1 = (String) info.get("value1");
					
					String domain2 = (String) info.get("domain2");
					if(domain2!=null && !domain2.equals("")){
						domain2 = reMap.get(domain2);
					}
					String compare2 = (String) info.get("compare2");
					String value2 = (String) info.get("value2");
					
					String isand = null;
					if(domain1!=null && !domain1.equals("") && domain2!=null && !domain2.equals("")){
						isand = (String) info.get("isand");
					}
					
					d.setDomain1(domain1);
					d.setCompare1(compare1);
					d.setValue1(value1);
					d.setDomain2(domain2);
					d.setCompare2(compare2);
					d.setValue2(value2);
					d.setIsand(isand);
				}
			}
			
			// dirids.remove(did) removes by value because did is an Integer rather than an int
			// index, so the kept direction escapes the deletion below.
			if(did != null){
				directionDao.update(d);
				dirids.remove(did);
			}else {
				directionDao.save(d);
			}

			
		}
		
		// The remaining directions are deleted before the removed steps they may point to.
		for(int i=0;i<dirids.size();i++){
			directionDao.delete(dirids.get(i));
		}
		
		for(int i=0;i<stepids.size();i++){
			stepDao.delete(Long.valueOf(stepids.get(i)));
		}
	}
	
	/**
	 * Splits on ':' or ','. A token whose first seven characters equal the account id is kept; any
	 * other token is replaced by the user id of the Deptuser row it names. The ids are then joined
	 * with commas, so "a:b,c" yields three ids. Null or empty input returns null, and every token
	 * needs at least seven characters.
	 */
	private String roleidsProcess(String roleids){
		String ids = null;
		if(roleids!=null && !roleids.equals("")){
			String arr[] = roleids.split(":|,");
			String accountId = SysContext.getAccountId();
			ids = "";
			for(int i=0;i<arr.length;i++){
				String id = arr[i];
				if(!id.substring(0, 7).equals(accountId)){
                    id = String.valueOf(deptuserDao.get(id).getUser().getId());
				}
				if(i!=0){
					ids +=",";
				}
				ids += id;
			}
		}
		return ids;
	}
	
	/**
	 * 启用流程
	 */
	public Map startFlow(String flowId,String jsonStr) throws IOException{
		Map result = new HashMap();
		// A taiVerify result of 400 or more refuses to enable any flow, with B504.
		if(mySocketHandler.taiVerify()>=400) {
			throw new BusinessException("B504");
		}
		// The permission and enabled checks run before saving, so a flow that is already enabled
		// is rejected even when a document is sent.
		verifyOperator(flowId);
		if(flowId!=null){
			Long id = Long.valueOf(flowId);
			Flow f = flowDao.get(id);
			if(f==null || f.getUsable()){
				throw new BusinessException("B504");
			}
		}
		
		Long id = null;
		
		// With a document, the flow is saved first, possibly forking a new version, and the saved
		// id is enabled. Without one, the stored flow is enabled as it is. With neither, B504 is
		// thrown.
		if(jsonStr!=null){
			id = saveFlow0(jsonStr);
		}
		else if(flowId != null){
			id = Long.valueOf(flowId);
		}
		else{
			throw new BusinessException("B504");
		}
		
		Flow f = flowDao.get(id);
		f.setUsable(true);
		// modified false makes the next saveFlow0 fork a new version instead of editing this one,
		// and makes deleteFlow only hide it.
		f.setModified(false);
		flowDao.update(f);
		
		result.put("code", 100);
		
		return result;
	}
	
	/**
	 * 停用流程
	 * 
	 */
	public Map stopFlow(String flowId){
		// Only an enabled flow can be stopped. modified stays false, so editing a stopped flow
		// still creates a new version and deleting it only hides it.
		Map result = new HashMap();
		verifyOperator(flowId);
		if(flowId != null){
			Long id = Long.valueOf(flowId);
			Flow f = flowDao.get(id);
			if(f==null || !f.getUsable()){
				throw new BusinessException("B504");
			}
			f.setUsable(false);
			f.setModified(false);
			flowDao.update(f);
			result.put("code", 100);
			return result;
		}
		else{
			throw new BusinessException("B504");
		}
	}
	
	/**
	 * 删除流程
	 * 
	 */
	public Map deleteFlow(String flowId){
		Map result = new HashMap();
		verifyOperator(flowId);
		if(flowId != null){
			Long id = Long.valueOf(flowId);
			Flow f = flowDao.get(id);
			if(f==null || f.getUsable()){
				throw new BusinessException("B504");
			}
			//modified == null版本兼容判断
			if(f.getModified()!=null && !f.getModified()){
				// A flow that has been started or stopped is only hidden. replaceid -1 removes it
				// from every list query, all of which require replaceid to be null, and its rows
				// stay in place.
				f.setReplaceid(-1L);
				flowDao.update(f);
			}
			else{
				//删除directions
				String hqlstep = "select step.id from com.ralnozo.oa.flow.model.Step as step where step.flow.id=?";
				List<Long> stepids = stepDao.find(hqlstep, f.getId());
				// Directions go first, then steps with their operator Power rows, then the flow's
				// Power rows and the flow itself, so no remaining row points at a deleted one.
				if(stepids.size()!=0){
					String hqldir = "from com.ralnozo.oa.flow.model.Direction as dir"
							+ " where dir.srcStep.id in (:src) and dir.tgtStep.id in (:tgt)";
					Map params = new HashMap();
					params.put("src", stepids);
					params.put("tgt", stepids);
					List dirList = directionDao.findByNamedParams(hqldir, params);
					for(int i=0;i<dirList.size();i++){
						Direction d = (Direction) dirList.get(i);
						directionDao.delete(d.getId());
					}
				}
				
				//删除steps
				String hqlstep1 = "from com.ralnozo.oa.flow.model.Step as step where step.flow.id=?";
				List stepList = stepDao.find(hqlstep1,f.getId());
				for(int i=0;i<stepList.size();i++){
					Step s1 = (Step) stepList.get(i);
					if(s1.getOperatorsid() != null){
						powerService.deletePower(s1.getOperatorsid());
					}
					stepDao.delete(s1.getId());
				}
				
				if(f.getEphorsid()!=null){
					powerService.deletePower(f.getEphorsid());
				}
				if(f.getUsersid()!=null){
					powerService.deletePower(f.getUsersid());
				}
				// The flow row is removed last, after all steps that reference it.
				flowDao.delete(f.getId());
			}
		}
		else{
			throw new BusinessException("B504");
		}
		result.put("code", 100);
		return result;
	}
	
	public Map deleteFlowForSelected(String ids){
		Map result = new HashMap();
		// ids are colon-separated, and each one goes through deleteFlow with all its checks. The
		// first id that throws ends the loop.
		String arr[] = ids.split(":");
		for(int i=0;i<arr.length;i++){
			String flowId = arr[i];
			deleteFlow(flowId);
		}
		result.put("code", 100);
		return result;
	}
	

}
