/*
 * Serves the workflow document screens: paged lists of a user's pending, drafted and handled
 * documents, toolbar button definitions for the client, and a few state changes on one work item.
 * Each list method builds an HQL string, appends an ORDER BY from the client's sorters after
 * sortProperty checks each property, gets a total and one page from workDao, then turns every
 * row's "workid" from Long into a String before wrapping both in an ExtDirectStoreResult. The
 * current user is read from SysContext on each call, and getFlowType sorts flows by the prefix of
 * the flow name. State changes edit Basework and Minutia rows, where a Minutia ties a user to a
 * document step through submited, encyclic, signed and expired flags that the list queries filter
 * on.
 */
package com.ralnozo.oa.work.service;

import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.bean.SortInfo;

import com.ralnozo.oa.base.config.DirConfig;
import com.ralnozo.oa.base.exception.BusinessException;
import com.ralnozo.oa.base.util.AttachUtil;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.base.util.Verify;
import com.ralnozo.oa.dictionary.dao.WatersnDao;
import com.ralnozo.oa.dictionary.model.Watersn;
import com.ralnozo.oa.flow.dao.ConsignDao;
import com.ralnozo.oa.flow.dao.DirectionDao;
import com.ralnozo.oa.flow.dao.FlowDao;
import com.ralnozo.oa.flow.dao.StepDao;
import com.ralnozo.oa.flow.model.Direction;
import com.ralnozo.oa.flow.model.Flow;
import com.ralnozo.oa.flow.model.Step;
import com.ralnozo.oa.flow.service.FlowService;
import com.ralnozo.oa.form.dao.ReferenceDao;
import com.ralnozo.oa.form.model.Reference;
import com.ralnozo.oa.form.model.Workform;
import com.ralnozo.oa.form.service.FormService;
import com.ralnozo.oa.organiz.dao.UserDao;
import com.ralnozo.oa.organiz.model.User;
import com.ralnozo.oa.organiz.service.OrganizService;
import com.ralnozo.oa.work.dao.BaseworkDao;
import com.ralnozo.oa.work.dao.MinutiaDao;
import com.ralnozo.oa.work.dao.WordbookDao;
import com.ralnozo.oa.work.dao.WorkDao;
import com.ralnozo.oa.work.model.Basework;
import com.ralnozo.oa.work.model.Minutia;
import com.ralnozo.oa.work.model.Work;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.DocumentException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.FileCopyUtils;

/**
 * Every public method runs in a Spring transaction that rolls back on any Exception, checked ones
 * included, so a ParseException from a date filter or an IOException while copying files in
 * changeType undoes the whole call.
 */
@Component

@Transactional(rollbackFor={Exception.class})
public class Work000Service {


	// Runs the HQL built here: getTotal and findByPage take positional "?" values in the order
	// they appear in the query, while getTotalByNamedParam and findByPageAndNamedParams take a map
	// of named parameters.
	@Autowired
	private WorkDao workDao;	

	@Autowired
	private BaseworkDao baseworkDao;

	@Autowired
	private DirectionDao directionDao;
	@Autowired
	private ReferenceDao referenceDao;
	@Autowired
	private WatersnDao watersnDao;
	

	// Minutia rows are looked up by docid (the work id), step, user and the submited/encyclic
	// flags; callin, changeStep000 and changeBanli rewrite or delete them.
	@Autowired
	private MinutiaDao minutiaDao;
	
	@Autowired
	private WordbookDao wordbookDao;
	
	@Autowired
	private ConsignDao consignDao;	
	@Autowired
	private FlowDao flowDao;	
	
	@Autowired
	private StepDao stepDao;
	
	
	// Receives the work that changeType builds and handles saving, submitting, reference maps and
	// user messages for the methods here.
	@Autowired
	private WorkService workService;	
	
	@Autowired
	private FlowService flowService;	
	
	@Autowired
	private FormService formService;	
	
	@Autowired
	private OrganizService organizService;	
	
	@Autowired
	private UserDao userDao;
	
	
	// Fills the two home-panel blocks: pending non-circulation items on "办文" and "市府文件" flows go
	// under total001/list001, and pending items on "发文" flows go under total003/list003. Each list
	// is the newest first page, and each total counts all matching rows.
	public Map getMainPanelInfo(int style){
		// style 2 shows 12 and 6 rows; any other value shows 10 and 5.
		int limit1 = 10;
		int limit2 = 5;
		if (style == 2){//显示条数
			limit1 = 12;
			limit2 = 6;
		}
		
		Map result = new HashMap();
		List list;
		
		int total;
		
		User user = SysContext.getUser();
		Long userid = user.getId();		
		
		// Pending means the user has a Minutia on the work with submited=0 and encyclic=0. "办文"
		// flows qualify at any step except "办结交文电处", and "市府文件" flows only at step "办理". Works
		// with stepstatus 2 are left out.
		String hql = "select new map(work.id as workid,work.subject as subject,work.importance as importance," +
				"work.urgency as urgency,work.curStep.name as curStepName,work.updatetime as updatetime," +
				"work.limit as limit,work.lastOp.name as lastOpName,minu.signed as signed,work.responser as docfrom) from com.ralnozo.oa.work.model.Work work ,com.ralnozo.oa.work.model.Minutia minu " +
				"where ((work.flow.name like '办文%' and work.curStep.name<>'办结交文电处') or (work.flow.name like '市府文件%' and " +
				"work.curStep.name='办理')) and minu.submited=0 and minu.encyclic=0 and work.id=minu.docid " +
				"and minu.user.id=? and work.stepstatus<>2" +
				"order by work.updatetime desc";
		
		// Uses the same WHERE as the select above, without projection or ordering, so getTotal
		// counts the same rows the page is drawn from.
		String hql0 = "from com.ralnozo.oa.work.model.Work work ,com.ralnozo.oa.work.model.Minutia minu " +
				"where ((work.flow.name like '办文%' and work.curStep.name<>'办结交文电处') or (work.flow.name like '市府文件%' and " +
				"work.curStep.name='办理')) and minu.submited=0 and minu.encyclic=0 and work.id=minu.docid " +
				"and minu.user.id=? and work.stepstatus<>2";
		
		total = workDao.getTotal(hql0, userid);
		list = workDao.findByPage(hql, 0, limit1, userid);

		// The cast needs "workid" to hold a Long. Each one is put back as its decimal text, so the
		// client receives every id as a string.
		for (int i=0;i<list.size();i++){
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}
	
		result.put("total001", total);
		result.put("list001", list);
		
		// The "发文" block has no step or stepstatus filter: any open, non-circulation Minutia of
		// the user on such a flow counts. The flow prefix is bound as the first "?" and the user
		// id as the second.
		hql = "select new map(work.id as workid,work.subject as subject,work.importance as importance," +
				"work.urgency as urgency,work.curStep.name as curStepName,work.updatetime as updatetime," +
				"work.limit as limit,work.lastOp.name as lastOpName,minu.signed as signed,work.stepstatus as stepstatus,work.creator.positiontext as posi) from com.ralnozo.oa.work.model.Work work ,com.ralnozo.oa.work.model.Minutia minu " +
				"where work.flow.name like ? and minu.submited=0 and minu.encyclic=0 and work.id=minu.docid " +
				"and minu.user.id=? " +
				"order by work.updatetime desc";		
		hql0 = "from com.ralnozo.oa.work.model.Work work ,com.ralnozo.oa.work.model.Minutia minu " +
				"where work.flow.name like ? and minu.submited=0 and minu.encyclic=0 and work.id=minu.docid " +
				"and minu.user.id=?";
		String flowName = "发文%";
		total=workDao.getTotal(hql0, flowName, userid);
		list = workDao.findByPage(hql, 0, limit2, flowName, userid);
		for (int i=0;i<list.size();i++){
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}
		result.put("total003", total);
		result.put("list003", list);
		
		
		return result;
	}

	
	// Paged form of the first home-panel block, with the same criteria, plus approvenotion
	// returned as workType. Start, limit and sorters come from the Ext Direct store request.
	public ExtDirectStoreResult listDb001(ExtDirectStoreReadRequest request) {

		String hql = "select new map(work.id as workid,work.subject as subject,work.importance as importance," +
				"work.urgency as urgency,work.curStep.name as curStepName,work.updatetime as updatetime," +
				"work.limit as limit,work.lastOp.name as lastOpName,work.approvenotion as workType,minu.signed as signed,work.responser as docfrom) from com.ralnozo.oa.work.model.Work work ,com.ralnozo.oa.work.model.Minutia minu ";
		String hql1 = "where ((work.flow.name like '办文%' and work.curStep.name<>'办结交文电处') " +
				"or (work.flow.name like '市府文件%' and work.curStep.name='办理')) " +
				"and minu.submited=0 and minu.encyclic=0 " +
				"and work.id=minu.docid and minu.user.id=? and work.stepstatus<>2";
		hql = hql + hql1;
		
		// With no sorters the list is newest-updated first. Each sorter adds "property direction",
		// comma-separated; for example subject ascending then updatetime descending gives " order
		// by subject ASC,updatetime DESC".
		String orderby = " order by work.updatetime desc"; //排序要求
		List sorters = request.getSorters();	
		if (sorters!=null && !sorters.isEmpty()){
			orderby = " order by ";
			for (int i=0;i<sorters.size();i++){
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				// sortProperty rejects any name holding characters other than letters, digits,
				// underscore and dot, so only a plain property path reaches the query text.
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " " + sortInfo.getDirection().getName();
				if (i!=sorters.size()-1){
					orderby = orderby + ",";
				}			
			}
		}
			
		hql = hql + orderby;
			
		
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		// The total is taken on the full select query, ORDER BY included, with the same single
		// user-id parameter as the page.
		int total = workDao.getTotal(hql, userid);
	
		int start = request.getStart();
		int limit = request.getLimit();
		
		List list = workDao.findByPage(hql, start, limit, userid);
		for (int i=0;i<list.size();i++){
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}
		
		return new ExtDirectStoreResult(total, list);
	}

	
	// Paged form of the second home-panel block: open, non-circulation Minutia rows of the user on
	// flows whose name starts with "发文", at any step and any stepstatus.
	public ExtDirectStoreResult listDb002(ExtDirectStoreReadRequest request) {
		String hql = "select new map(work.id as workid,work.subject as subject,work.importance as importance," +
				"work.urgency as urgency,work.curStep.name as curStepName,work.updatetime as updatetime," +
				"work.limit as limit,work.lastOp.name as lastOpName,minu.signed as signed,work.stepstatus as stepstatus,work.creator.positiontext as posi) from com.ralnozo.oa.work.model.Work work ,com.ralnozo.oa.work.model.Minutia minu " +
				"where work.flow.name like '发文%' and minu.submited=0 and minu.encyclic=0 and work.id=minu.docid " +
				"and minu.user.id=?";
		String orderby = " order by work.updatetime desc"; //排序要求
		List sorters = request.getSorters();
		if (sorters!=null && !sorters.isEmpty()){
			orderby = " order by ";
			for (int i=0;i<sorters.size();i++){
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " " + sortInfo.getDirection().getName();
				if (i!=sorters.size()-1){
					orderby = orderby + ",";
				}			
			}
		}
			
		hql = hql + orderby;
			
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		int total = workDao.getTotal(hql, userid);
	
		int start = request.getStart();
		int limit = request.getLimit();

		List list = workDao.findByPage(hql, start, limit, userid);
		for (int i=0;i<list.size();i++){
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}
		
		return new ExtDirectStoreResult(total, list);
	}
	
	// Lists documents waiting for the user to read. A row qualifies on a "阅文" flow with a
	// non-circulation Minutia; on a "市府文件" flow with a non-circulation Minutia at step "传阅"; or on
	// either flow with a circulation Minutia (encyclic=1) whose user name differs from
	// work.nextoperators. In every case the Minutia must be unsubmitted and stepstatus must not be
	// 2.
	public ExtDirectStoreResult listDb003(ExtDirectStoreReadRequest request) {
		
		
		String hql = "select new map(work.id as workid,work.subject as subject,work.importance as importance," +
				"work.urgency as urgency,work.curStep.name as curStepName,work.updatetime as updatetime," +
				"work.limit as limit,work.lastOp.name as lastOpName,minu.signed as signed," +
				"minu.encyclic as encyclic,minu.idea as idea,work.responser as docfrom) from com.ralnozo.oa.work.model.Work work ,com.ralnozo.oa.work.model.Minutia minu ";
		// The third alternative compares the Minutia user's name with the whole nextoperators
		// string, so a reader listed there as the sole next operator is left out of the
		// circulation part.
		String hql1 = "where ((work.flow.name like '阅文%' and minu.encyclic=0) " +
				"or (work.flow.name like '市府文件%' and minu.encyclic=0 and work.curStep.name='传阅') " +
				"or ((work.flow.name like '市府文件%' or work.flow.name like '阅文%') and minu.encyclic=1 and minu.user.name<>work.nextoperators)) " +
				"and minu.submited=0 and work.id=minu.docid " +
				"and minu.user.id=? and work.stepstatus<>2";
		hql = hql + hql1;
		
		String orderby = " order by work.updatetime desc";
		List sorters = request.getSorters();
		
		if (sorters!=null && !sorters.isEmpty()){
			orderby = " order by ";
			for (int i=0;i<sorters.size();i++){
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " " + sortInfo.getDirection().getName();
				if (i!=sorters.size()-1){
					orderby = orderby + ",";
				}			
			}
		}
		
		hql = hql + orderby;
		
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		int total = workDao.getTotal(hql, userid);
	
		int start = request.getStart();
		int limit = request.getLimit();

		List list = workDao.findByPage(hql, start, limit, userid);
		for (int i=0;i<list.size();i++){
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}
		
		return new ExtDirectStoreResult(total, list);
		
	}
	
	// Lists "办文" documents the user received for circulation: an unsubmitted Minutia with
	// encyclic=1, with no step or stepstatus filter, and nextoperators returned in place of the
	// last operator.
	public ExtDirectStoreResult listDb004(ExtDirectStoreReadRequest request) {
		String hql = "select new map(work.id as workid,work.subject as subject,work.importance as importance," +
				"work.urgency as urgency,work.curStep.name as curStepName,work.updatetime as updatetime," +
				"work.limit as limit,work.nextoperators as nextoperators,minu.signed as signed,work.responser as docfrom) from com.ralnozo.oa.work.model.Work work ,com.ralnozo.oa.work.model.Minutia minu " +
				"where work.flow.name like ? and minu.submited=0 and minu.encyclic=1 and work.id=minu.docid " +
				"and minu.user.id=?";
		String orderby = " order by work.updatetime desc"; //排序要求
		List sorters = request.getSorters();
		if (sorters!=null && !sorters.isEmpty()){
			orderby = " order by ";
			for (int i=0;i<sorters.size();i++){
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " " + sortInfo.getDirection().getName();
				if (i!=sorters.size()-1){
					orderby = orderby + ",";
				}			
			}
		}
			
		hql = hql + orderby;
			
		String flowName = "办文%";
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		// The flow pattern and user id must stay in this order because they fill the two "?"
		// placeholders from left to right.
		int total = workDao.getTotal(hql, flowName, userid);
	
		int start = request.getStart();
		int limit = request.getLimit();

		List list = workDao.findByPage(hql, start, limit, flowName, userid);
		for (int i=0;i<list.size();i++){
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}
		
		return new ExtDirectStoreResult(total, list);
	}
		
	
	// Lists "办文" documents at step "办结交文电处" where the user holds an open non-circulation Minutia
	// and stepstatus is 0, 1 or 3.
	public ExtDirectStoreResult listDb006(ExtDirectStoreReadRequest request) {
		String hql = "select new map(work.id as workid,work.subject as subject,work.importance as importance," +
				"work.urgency as urgency,work.curStep.name as curStepName,work.updatetime as updatetime," +
				"work.limit as limit,work.lastOp.name as lastOpName,minu.signed as signed,work.responser as docfrom) from com.ralnozo.oa.work.model.Work work ,com.ralnozo.oa.work.model.Minutia minu " +
				"where " +
				
				"(work.flow.name like ? and work.curStep.name=? and minu.submited=0 and minu.encyclic=0 and work.id=minu.docid " +
				"and minu.user.id=?) and work.stepstatus in (0,1,3)";
		
		String orderby = " order by work.updatetime desc"; //排序要求
		List sorters = request.getSorters();
		
		if (sorters!=null && !sorters.isEmpty()){
			orderby = " order by ";
			for (int i=0;i<sorters.size();i++){
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " " + sortInfo.getDirection().getName();
				if (i!=sorters.size()-1){
					orderby = orderby + ",";
				}			
			}
		}
		
		hql = hql + orderby;		
		
		String flowName = "办文%";
		String stepName = "办结交文电处";
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		// Three positional values, in placeholder order: flow pattern, step name, user id.
		int total = workDao.getTotal(hql, flowName, stepName, userid);
	
		int start = request.getStart();
		int limit = request.getLimit();

		List list = workDao.findByPage(hql, start, limit, flowName, stepName, userid);
		for (int i=0;i<list.size();i++){
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}
		
		return new ExtDirectStoreResult(total, list);
	}

	// Lists "办文" documents the user created that still have stepstatus 2 and are not archived,
	// where a null arched counts as not archived. They are sorted by creation time rather than
	// update time.
	public ExtDirectStoreResult listDj001(ExtDirectStoreReadRequest request) {
		String hql = "select new map(work.id as workid,work.subject as subject,work.importance as importance," +
				"work.urgency as urgency,work.curStep.name as curStepName,work.createtime as createtime) from com.ralnozo.oa.work.model.Work as work " +
				"where work.flow.name like ? and work.creator.id=? and work.stepstatus=2 and (work.arched is null or work.arched=0)";
		String orderby = " order by work.createtime desc"; //排序要求
		List sorters = request.getSorters();
		if (sorters!=null && !sorters.isEmpty()){
			orderby = " order by ";
			for (int i=0;i<sorters.size();i++){
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " " + sortInfo.getDirection().getName();
				if (i!=sorters.size()-1){
					orderby = orderby + ",";
				}			
			}
		}
			
		hql = hql + orderby;
			
		String flowName = "办文%";
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		int total = workDao.getTotal(hql, flowName, userid);
	
		int start = request.getStart();
		int limit = request.getLimit();
		
		List list = workDao.findByPage(hql, start, limit, flowName, userid);
		for (int i=0;i<list.size();i++){
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}
		
		return new ExtDirectStoreResult(total, list);
	}
	
	
	// Same as listDj001 for flows whose name starts with "阅文".
	public ExtDirectStoreResult listDj002(ExtDirectStoreReadRequest request) {
		String hql = "select new map(work.id as workid,work.subject as subject," +
				"work.importance as importance,work.urgency as urgency,work.curStep.name as curStepName," +
				"work.createtime as createtime) from com.ralnozo.oa.work.model.Work as work " +
				"where work.flow.name like ? and work.creator.id=? and work.stepstatus=2 and (work.arched is null or work.arched=0)";
		
		String orderby = " order by work.createtime desc"; //排序要求
		List sorters = request.getSorters();
		
		if (sorters!=null && !sorters.isEmpty()){
			orderby = " order by ";
			for (int i=0;i<sorters.size();i++){
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " " + sortInfo.getDirection().getName();
				if (i!=sorters.size()-1){
					orderby = orderby + ",";
				}			
			}
		}
		
		hql = hql + orderby;
		
		
		String flowName = "阅文%";
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		int total = workDao.getTotal(hql, flowName, userid);
	
		int start = request.getStart();
		int limit = request.getLimit();
		
		
		List list = workDao.findByPage(hql, start, limit, flowName, userid);
		for (int i=0;i<list.size();i++){
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}
		
		return new ExtDirectStoreResult(total, list);
	}
	
		
	
	// Lists "办文" documents the user has taken part in: the user id appears as a substring of
	// allTransactors or passOperators. Documents at step "办结交文电处", documents with stepstatus 2 and
	// archived documents are left out.
	public ExtDirectStoreResult listDc001(ExtDirectStoreReadRequest request) {

		String hql = "select new map(work.id as workid,work.subject as subject,work.importance as importance," +
				"work.urgency as urgency,work.curStep.name as curStepName,work.updatetime as updatetime," +
				"work.limit as limit,work.lastOp.name as lastOpName,work.nextoperators as nextoperators,work.stepstatus as stepstatus, " +
				"work.responser as docfrom) from com.ralnozo.oa.work.model.Work work where work.flow.name like ? and work.curStep.name<>? and (work.allTransactors like ? or " +
				"work.passOperators like ?) and work.stepstatus<>2 and (work.arched is null or work.arched=0)";
		String orderby = " order by work.updatetime desc"; //排序要求
		List sorters = request.getSorters();
		if (sorters!=null && !sorters.isEmpty()){
			orderby = " order by ";
			for (int i=0;i<sorters.size();i++){
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " " + sortInfo.getDirection().getName();
				if (i!=sorters.size()-1){
					orderby = orderby + ",";
				}			
			}
		}
			
		hql = hql + orderby;
			
		
		String flowName = "办文%";
		String stepName = "办结交文电处";
		User user = SysContext.getUser();
		Long userid = user.getId();
		// The id is wrapped for LIKE, so user 42 becomes "%42%". It is bound twice, once for
		// allTransactors and once for passOperators.
		String useridString = "%" + Long.toString(userid).trim() + "%";
		
		int total = workDao.getTotal(hql, flowName, stepName, useridString, useridString);
		
		int start = request.getStart();
		int limit = request.getLimit();
		List list = workDao.findByPage(hql, start, limit, flowName, stepName, useridString, useridString);
		
		for (int i=0;i<list.size();i++){
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}
		
		return new ExtDirectStoreResult(total, list);
	}
	
	// Counterpart of listDc001 for "办文" documents sitting at step "办结交文电处". Neither stepstatus nor
	// arched is filtered here.
	public ExtDirectStoreResult listDc002(ExtDirectStoreReadRequest request) {
		
		String hql = "select new map(work.id as workid,work.subject as subject," +
				"work.importance as importance,work.urgency as urgency,work.curStep.name as curStepName," +
				"work.updatetime as updatetime,work.limit as limit,work.lastOp.name as lastOpName," +
				"work.nextoperators as nextoperators,work.stepstatus as stepstatus,work.responser as docfrom) " +
				"from com.ralnozo.oa.work.model.Work work where work.flow.name like ? and work.curStep.name=? and " +
				"(work.allTransactors like ? or work.passOperators like ?)";
		String orderby = " order by work.updatetime desc"; //排序要求
		List sorters = request.getSorters();
		if (sorters!=null && !sorters.isEmpty()){
			orderby = " order by ";
			for (int i=0;i<sorters.size();i++){
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " " + sortInfo.getDirection().getName();
				if (i!=sorters.size()-1){
					orderby = orderby + ",";
				}			
			}
		}
			
		hql = hql + orderby;
			
		
		String flowName = "办文%";
		String stepName = "办结交文电处";
		User user = SysContext.getUser();
		Long userid = user.getId();
		String useridString = "%" + Long.toString(userid).trim() + "%";
		
		int total = workDao.getTotal(hql, flowName, stepName, useridString, useridString);
		
		int start = request.getStart();
		int limit = request.getLimit();
		
		List list = workDao.findByPage(hql, start, limit, flowName, stepName, useridString, useridString);
		
		for (int i=0;i<list.size();i++){
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}
		
		return new ExtDirectStoreResult(total, list);
	}

	// Lists "发文" documents the user has taken part in (substring match on allTransactors or
	// passOperators) that are neither stepstatus 2 nor archived. Each row carries the creator's
	// positiontext as posi.
	public ExtDirectStoreResult listDc003(ExtDirectStoreReadRequest request) {
		String hql = "select new map(work.id as workid,work.subject as subject,work.importance as importance," +
				"work.urgency as urgency,work.curStep.name as curStepName,work.updatetime as updatetime," +
				"work.limit as limit,work.lastOp.name as lastOpName,work.nextoperators as nextoperators," +
				"work.stepstatus as stepstatus,work.creator.positiontext as posi) from com.ralnozo.oa.work.model.Work work where work.flow.name like ? " +
				"and (work.allTransactors like ? or " +
				"work.passOperators like ?) and work.stepstatus<>2 and (work.arched is null or work.arched=0)";
		String orderby = " order by work.updatetime desc"; //排序要求
		List sorters = request.getSorters();
		if (sorters!=null && !sorters.isEmpty()){
			orderby = " order by ";
			for (int i=0;i<sorters.size();i++){
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " " + sortInfo.getDirection().getName();
				if (i!=sorters.size()-1){
					orderby = orderby + ",";
				}			
			}
		}
			
		hql = hql + orderby;
			
		
		String flowName = "发文%";
		User user = SysContext.getUser();
		Long userid = user.getId();
		String useridString = "%" + Long.toString(userid).trim() + "%";
		
		int total = workDao.getTotal(hql, flowName, useridString, useridString);
		
		int start = request.getStart();
		int limit = request.getLimit();
		
		List list = workDao.findByPage(hql, start, limit, flowName, useridString, useridString);
		
		for (int i=0;i<list.size();i++){
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}
		
		return new ExtDirectStoreResult(total, list);
	}

	
	// Builds the toolbar for the document view as a list of Ext button configs, each with xtype,
	// text, iconCls and an itemId the client acts on. flag picks the view situation and
	// getFlowType picks the flow kind, and the current step's flags (editable, backable, backlast,
	// printable, colviewable, encyclic) add optional buttons. Buttons appear in the order they are
	// added, and an unknown flag returns an empty list.
	public List getTbar(int flag,Basework work){

		
		List tbar = new ArrayList();
		Map button;
		
		// curStep is read once and used by cases 2, 3, 4 and 6, so the work must have a current
		// step for these cases.
		Step curStep = work.getCurStep();
		
		int type=getFlowType(work);
		
		switch(flag){
		// A return and a sign ("sign") button only.
		case 1:
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "返回");
			button.put("iconCls", "work-close");
			button.put("itemId","close");					
			tbar.add(button);
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "签收");
			button.put("iconCls", "work-signed");
			button.put("itemId","sign");
			tbar.add(button);			
			break;
		// The richest case, for a user handling the current step: buttons depend on flow type and,
		// for "办文" and "市府文件", on the step name.
		case 2:
			String hql = "from com.ralnozo.oa.work.model.Minutia minu where minu.docid=? and " +
					"minu.step.id=? and minu.user.id=? and minu.submited=0 and minu.encyclic=0";
			Long workid = work.getId();
			Long stepid = curStep.getId();
			Long userid = SysContext.getUser().getId();
			
			// Looks up the user's own open non-circulation Minutia at the current step. findUnique
			// expects at most one match.
			Minutia curMinu = minutiaDao.findUnique(hql, workid, stepid, userid);
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "返回");
			button.put("iconCls", "work-close");
			button.put("itemId","close");					
			tbar.add(button);	
			
			// Edit and save go together: save starts hidden and the client shows it in place of
			// edit.
			if (curStep.getEditable()){
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "编辑");
				button.put("iconCls", "work-edit");
				button.put("itemId","edit");					
				tbar.add(button);
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "保存");
				button.put("iconCls", "work-save");
				button.put("itemId", "save");
				button.put("hidden", true);
				tbar.add(button);					
			}
			
			// For "办文", every step except "办结交文电处" gets send (submit001), optional return, the
			// "办结交文电处" hand-off (submit002), notion, synergy, open file and change-sponsor
			// buttons. That final step gets only archive ("submit") and the optional return.
			if(type==1){//办文
				String stepName = curStep.getName();
				if (!stepName.equals("办结交文电处")){
				
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "发送");
					button.put("iconCls", "work-submit");
					button.put("itemId","submit001");
					tbar.add(button);					
					
					
					// backlast true gives itemId "return111" and false or null gives "return", so
					// the client can tell the two return behaviours apart with the same label.
					if (curStep.getBackable()){
						button = new HashMap();
						button.put("xtype", "button");
						button.put("text", "退回重新办理");
						button.put("iconCls", "work-return");
						if (curStep.getBacklast()!=null && curStep.getBacklast() == true){
							button.put("itemId","return111");							
						}
						else{
							button.put("itemId","return");	
						}
						tbar.add(button);
					}
					
		
					
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "办结交文电处");
					button.put("iconCls", "work-submit");
					button.put("itemId","submit002");
					tbar.add(button);				
					
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "填写意见");
					button.put("iconCls", "work-fillNotion");	
					button.put("itemId", "fillNotion");
					tbar.add(button);
					
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "协同办公");
					button.put("iconCls", "work-submit");
					button.put("itemId","synergy");
					tbar.add(button);
					
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "打开正文");
					button.put("iconCls", "work-flowhistory");
					button.put("itemId", "openFile");
					tbar.add(button);
				
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "变更主办部门");
					button.put("iconCls", "work-flowhistory");
					button.put("itemId", "changeSponsor");
					tbar.add(button);					
					
				}
				else{ //办结交文电处
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "归档");
					button.put("iconCls", "work-submit");
					button.put("itemId","submit");
					tbar.add(button);
					
					
					
					if (curStep.getBackable()){
						button = new HashMap();
						button.put("xtype", "button");
						button.put("text", "退回重新办理");
						button.put("iconCls", "work-return");
						if (curStep.getBacklast()!=null && curStep.getBacklast() == true){
							button.put("itemId","return111");							
						}
						else{
							button.put("itemId","return");	
						}
						tbar.add(button);
					}
					
				}
				
				// These print and notion-overview buttons and the flow-history button sit outside
				// the step-name branch, so both "办文" branches get them.
				if (curStep.getPrintable()){
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "文件打印");
					button.put("iconCls", "work-print");
					button.put("itemId","print");
					tbar.add(button);
				}				
				
				if (curStep.getColviewable()){
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "意见一览");
					button.put("iconCls", "work-notioncols");
					button.put("itemId", "notioncols");
					tbar.add(button);
				}
	
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "流程跟踪");
				button.put("iconCls", "work-flowhistory");
				button.put("itemId", "flowhistory");
				tbar.add(button);
			}
			
			else if(type==2){//发文
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "提交");
				button.put("iconCls", "work-submit");
				button.put("itemId","submit");
				tbar.add(button);				
				
				
				if (curStep.getBackable()){
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "退回重新办理");
					button.put("iconCls", "work-return");
					if (curStep.getBacklast()!=null && curStep.getBacklast() == true){
						button.put("itemId","return111");							
					}
					else{
						button.put("itemId","return");	
					}
					tbar.add(button);
				}
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "状态更改");
				button.put("iconCls", "work-flowhistory");
				button.put("itemId", "changeStep000");
				tbar.add(button);
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "办理意见");
				button.put("iconCls", "work-fillNotion");	
				button.put("itemId", "fillNotion");
				tbar.add(button);
				

				if (curStep.getPrintable()){
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "文件打印");
					button.put("iconCls", "work-print");
					button.put("itemId","print");
					tbar.add(button);
				}					
				
				if (curStep.getColviewable()){
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "意见一览");
					button.put("iconCls", "work-notioncols");
					button.put("itemId", "notioncols");
					tbar.add(button);
				}
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "流程跟踪");
				button.put("iconCls", "work-flowhistory");
				button.put("itemId", "flowhistory");
				tbar.add(button);
				
				
			}
			
			else if(type==3){//阅文
				if (curStep.getEncyclic()){
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "传阅");
					button.put("iconCls", "work-encyclic");
					button.put("itemId", "encyclic");
					tbar.add(button);	
				}
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "归档");
				button.put("iconCls", "work-submit");
				button.put("itemId","submit");
				tbar.add(button);
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "收回");
				button.put("iconCls", "work-recall");
				button.put("itemId", "callin");
				tbar.add(button);
				
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "阅文转办文");
				button.put("iconCls", "work-submit");
				button.put("itemId","changeType");
				tbar.add(button);	
				
	
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "标记重要");
				button.put("iconCls", "other-star");
				button.put("itemId","flagStar");
				tbar.add(button);
			}
			
			else if(type==4){//市府文件

				// A "市府文件" work only gets flow buttons at steps named "传阅" or "办理"; at any other
				// step the toolbar holds just the close and the optional edit/save buttons.
				if (curStep.getName().equals("传阅")){ //此为阅知的处理过程
				
					if (curStep.getEncyclic()){
						button = new HashMap();
						button.put("xtype", "button");
						button.put("text", "传阅");
						button.put("iconCls", "work-encyclic");
						button.put("itemId", "encyclic");
						tbar.add(button);	
					}
					
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "收回");
					button.put("iconCls", "work-recall");
					button.put("itemId", "callin");
					tbar.add(button);
					
					
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "归档");
					button.put("iconCls", "work-submit");
					button.put("itemId","submit005");
					tbar.add(button);
					
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "办理意见");
					button.put("iconCls", "work-fillNotion");	
					button.put("itemId", "fillNotion");
					tbar.add(button);									
					
					
					
					if (curStep.getPrintable()){
						button = new HashMap();
						button.put("xtype", "button");
						button.put("text", "文件打印");
						button.put("iconCls", "work-print");
						button.put("itemId","print");
						tbar.add(button);
					}						
					
					if (curStep.getColviewable()){
						button = new HashMap();
						button.put("xtype", "button");
						button.put("text", "意见一览");
						button.put("iconCls", "work-notioncols");
						button.put("itemId", "notioncols");
						tbar.add(button);
					}
					
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "流程跟踪");
					button.put("iconCls", "work-flowhistory");
					button.put("itemId", "flowhistory");
					tbar.add(button);
				}
			
				
				else if (curStep.getName().equals("办理")){
				
					// At "办理" submit uses "submit004" and the hand-back uses "submit003", separate
					// from the submit ids of the other flow kinds.
					if (curStep.getEncyclic()){
						button = new HashMap();
						button.put("xtype", "button");
						button.put("text", "传阅");
						button.put("iconCls", "work-encyclic");
						button.put("itemId", "encyclic");
						tbar.add(button);	
					}
					
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "提交");
					button.put("iconCls", "work-submit");
					button.put("itemId","submit004");
					tbar.add(button);
									
					
					
					// The condition is the constant true, so the return button here is always
					// added with "return111", whatever the step's backable and backlast flags.
					if (true){
						button = new HashMap();
						button.put("xtype", "button");
						button.put("text", "退回重新办理");
						button.put("iconCls", "work-return");
						button.put("itemId","return111");							
						tbar.add(button);
					}
					
		
					
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "办结交登记人");
					button.put("iconCls", "work-submit");
					button.put("itemId","submit003");
					tbar.add(button);				
					
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "办理意见");
					button.put("iconCls", "work-fillNotion");	
					button.put("itemId", "fillNotion");
					tbar.add(button);
					
									
					
					
					if (curStep.getPrintable()){
						button = new HashMap();
						button.put("xtype", "button");
						button.put("text", "文件打印");
						button.put("iconCls", "work-print");
						button.put("itemId","print");
						tbar.add(button);
					}						
					
					if (curStep.getColviewable()){
						button = new HashMap();
						button.put("xtype", "button");
						button.put("text", "意见一览");
						button.put("iconCls", "work-notioncols");
						button.put("itemId", "notioncols");
						tbar.add(button);
					}
					
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "流程跟踪");
					button.put("iconCls", "work-flowhistory");
					button.put("itemId", "flowhistory");
					tbar.add(button);
				
				}
			
				
				
			}
			
			
			
			break;
		// Read-only view of a work the user already passed on: close, recall, optional notion
		// overview and flow history.
		case 3:
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "返回");
			button.put("iconCls", "work-close");
			button.put("itemId","close");					
			tbar.add(button);
			
			// Recall is offered unless the current step has sequence 88889 or the last step has
			// sequence 88888 or 88889. getLastStep must not be null here.
			if (!(work.getCurStep().getSequence().equals(88889))&&!(work.getLastStep().getSequence().equals(88888))
					&&!(work.getLastStep().getSequence().equals(88889))){
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "收回");
				button.put("iconCls", "work-recall");
				button.put("itemId","recall");
				tbar.add(button);			
			}
			// The null check makes a missing colviewable flag count as false in this case only;
			// the other cases unbox it directly.
			if (curStep.getColviewable()!=null&&curStep.getColviewable()){
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "意见一览");
				button.put("iconCls", "work-notioncols");
				button.put("itemId", "notioncols");
				tbar.add(button);		
			}
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "流程跟踪");
			button.put("iconCls", "work-flowhistory");
			button.put("itemId", "flowhistory");
			tbar.add(button);
			break;
		
		// View of a freshly drafted work: close and a visible edit button for every flow kind,
		// then per-type save (hidden), submit and extras.
		case 4:
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "返回");
			button.put("iconCls", "work-close");
			button.put("itemId","close");					
			tbar.add(button);
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "编辑");
			button.put("iconCls", "work-edit");
			button.put("itemId","edit");					
			tbar.add(button);
			
			// "办文" drafts use "save001" and "submit001", the same ids as getTbarForCreateWork,
			// while the other kinds use "save"/"submit" or, for "市府文件", "submit003".
			if(type==1){//办文
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "保存");
				button.put("iconCls", "work-save");
				button.put("itemId", "save001");
				button.put("hidden", true);
				tbar.add(button);			
			
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "发送");
				button.put("iconCls", "work-submit");
				button.put("itemId","submit001");
				tbar.add(button);							
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "协同办公");
				button.put("iconCls", "work-submit");
				button.put("itemId","synergy");
				tbar.add(button);
				
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "流程跟踪");
				button.put("iconCls", "work-flowhistory");
				button.put("itemId", "flowhistory");
				tbar.add(button);
				
			}
			
			else if(type==2){//发文
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "保存");
				button.put("iconCls", "work-save");
				button.put("itemId", "save");
				button.put("hidden", true);
				tbar.add(button);
				
				

				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "提交");
				button.put("iconCls", "work-submit");
				button.put("itemId","submit");
				tbar.add(button);	
				
				if (curStep.getPrintable()){
					button = new HashMap();
					button.put("xtype", "button");
					button.put("text", "文件打印");
					button.put("iconCls", "work-print");
					button.put("itemId","print");
					tbar.add(button);
				}				
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "流程跟踪");
				button.put("iconCls", "work-flowhistory");
				button.put("itemId", "flowhistory");
				tbar.add(button);
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "删除");
				button.put("iconCls", "work-del");
				button.put("itemId", "newWorkDel");
				tbar.add(button);
				
			}
			
			else if(type==3){//阅文
			
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "保存");
				button.put("iconCls", "work-save");
				button.put("itemId", "save");
				button.put("hidden", true);
				tbar.add(button);
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "传阅");
				button.put("iconCls", "work-submit");
				button.put("itemId","submit");
				tbar.add(button);
				
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "阅文转办文");
				button.put("iconCls", "work-submit");
				button.put("itemId","changeType");
				tbar.add(button);	
				
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "标记重要");
				button.put("iconCls", "other-star");
				button.put("itemId","flagStar");
				tbar.add(button);
				
			}
			
			else if(type==4){//市府文件
			
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "保存");
				button.put("iconCls", "work-save");
				button.put("itemId", "save");
				button.put("hidden", true);
				tbar.add(button);
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "提交");
				button.put("iconCls", "work-submit");
				button.put("itemId","submit003");
				tbar.add(button);
				
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "文件打印");
				button.put("iconCls", "work-print");
				button.put("itemId","print");
				tbar.add(button);	
				
			}		
			
				
			
			break;
			
		// Management view: close, notion overview, flow history and buttons to show, send to a
		// person, send to a step, change operators and edit attachments, whatever the flow type.
		case 5:
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "返回");
			button.put("iconCls", "work-close");
			button.put("itemId","close");					
			tbar.add(button);
			
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "意见一览");
			button.put("iconCls", "work-notioncols");
			button.put("itemId", "notioncols");
			tbar.add(button);
		
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "流程跟踪");
			button.put("iconCls", "work-flowhistory");
			button.put("itemId", "flowhistory");
			tbar.add(button);
				
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "查看办理人");
			button.put("iconCls", "work-flowhistory");
			button.put("itemId", "showOp");
			tbar.add(button);	
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "特送个人");
			button.put("iconCls", "work-editAttach");
			button.put("itemId", "sendOp");
			tbar.add(button);
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "特送环节");
			button.put("iconCls", "work-editAttach");
			button.put("itemId", "sendStep");
			tbar.add(button);
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "调整办理人");
			button.put("iconCls", "work-editAttach");
			button.put("itemId", "changeOp");
			tbar.add(button);				
			

			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "编辑附件");
			button.put("iconCls", "work-editAttach");
			button.put("itemId", "editattach");
			tbar.add(button);
			
			
			break;
		case 6: //阅毕办结的公文查看
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "返回");
			button.put("iconCls", "work-close");
			button.put("itemId","close");					
			tbar.add(button);
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "阅毕");
			button.put("iconCls", "work-afterRead");
			button.put("itemId", "afterRead");
			tbar.add(button);
			
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "填写意见");
			button.put("iconCls", "work-fillNotion");	
			button.put("itemId", "fillNotion");
			tbar.add(button);
			
			// "办文" and "阅文" both get a circulation button with itemId "encyclicEncyclic",
			// different from the "encyclic" id used in case 2. "发文" works get only the first three
			// buttons.
			if(type==1){//办文
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "传阅");
				button.put("iconCls", "work-encyclic");
				button.put("itemId", "encyclicEncyclic");
				tbar.add(button);	
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "文件打印");
				button.put("iconCls", "work-print");
				button.put("itemId","print");
				tbar.add(button);
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "意见一览");
				button.put("iconCls", "work-notioncols");
				button.put("itemId", "notioncols");
				tbar.add(button);
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "流程跟踪");
				button.put("iconCls", "work-flowhistory");
				button.put("itemId", "flowhistory");
				tbar.add(button);
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "打开正文");
				button.put("iconCls", "work-flowhistory");
				button.put("itemId", "openFile");
				tbar.add(button);
			}
			else if(type==3){//阅文				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "文件打印");
				button.put("iconCls", "work-print");
				button.put("itemId","print");
				tbar.add(button);
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "意见一览");
				button.put("iconCls", "work-notioncols");
				button.put("itemId", "notioncols");
				tbar.add(button);
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "流程跟踪");
				button.put("iconCls", "work-flowhistory");
				button.put("itemId", "flowhistory");
				tbar.add(button);		
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "传阅");
				button.put("iconCls", "work-encyclic");
				button.put("itemId", "encyclicEncyclic");
				tbar.add(button);
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "标记重要");
				button.put("iconCls", "other-star");
				button.put("itemId","flagStar");
				tbar.add(button);
			}
			else if(type==4){//市府文件
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "文件打印");
				button.put("iconCls", "work-print");
				button.put("itemId","print");
				tbar.add(button);
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "意见一览");
				button.put("iconCls", "work-notioncols");
				button.put("itemId", "notioncols");
				tbar.add(button);
				
				button = new HashMap();
				button.put("xtype", "button");
				button.put("text", "流程跟踪");
				button.put("iconCls", "work-flowhistory");
				button.put("itemId", "flowhistory");
				tbar.add(button);		
				

			}
			break;
		// Same as a plain read-only view, but the close button's itemId is "otherParallelClose".
		case 7:
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "返回");
			button.put("iconCls", "work-close");
			button.put("itemId","otherParallelClose");					
			tbar.add(button);
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "意见一览");
			button.put("iconCls", "work-notioncols");
			button.put("itemId", "notioncols");
			tbar.add(button);		
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "流程跟踪");
			button.put("iconCls", "work-flowhistory");
			button.put("itemId", "flowhistory");
			tbar.add(button);
			break;
		// Read-only view with print, notion overview and flow history, whatever the flow type or
		// step flags.
		case 51:
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "返回");
			button.put("iconCls", "work-close");
			button.put("itemId","close");					
			tbar.add(button);
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "文件打印");
			button.put("iconCls", "work-print");
			button.put("itemId","print");
			tbar.add(button);	
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "意见一览");
			button.put("iconCls", "work-notioncols");
			button.put("itemId", "notioncols");
			tbar.add(button);
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "流程跟踪");
			button.put("iconCls", "work-flowhistory");
			button.put("itemId", "flowhistory");
			tbar.add(button);		
			
			break;
			
		default:
			break;
		}
			
		return tbar;
		
	}

	
	// Toolbar for creating a new document, by flow kind: "办文" gets save001/submit001, "发文"
	// save/submit/print, "阅文" save plus circulation as "submit", and "市府文件" save/submit003/print.
	// An unmatched flow name (type 0) leaves only the return button.
	public List getTbarForCreateWork(Basework work){
		List tbar = new ArrayList();
		Map button;
		
		int type=getFlowType(work);
		button = new HashMap();
		button.put("xtype", "button");
		button.put("text", "返回");
		button.put("iconCls", "work-close");
		button.put("itemId","close");					
		tbar.add(button);

		if(type==1){//办文
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "保存");
			button.put("iconCls", "work-save");
			button.put("itemId", "save001");
			tbar.add(button);			
				
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "发送");
			button.put("iconCls", "work-submit");
			button.put("itemId","submit001");
			tbar.add(button);						
			
		}		
		else if(type==2){//发文
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "保存");
			button.put("iconCls", "work-save");
			button.put("itemId","save");
			tbar.add(button);
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "提交");
			button.put("iconCls", "work-submit");
			button.put("itemId","submit");
			tbar.add(button);	
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "文件打印");
			button.put("iconCls", "work-print");
			button.put("itemId","print");
			tbar.add(button);					
			
		}
		
		else if(type==3){//阅文
					
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "保存");
			button.put("iconCls", "work-save");
			button.put("itemId","save");
			tbar.add(button);
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "传阅");
			button.put("iconCls", "work-submit");
			button.put("itemId","submit");
			tbar.add(button);					
			
		}
		
		else if(type==4){//市府文件			
				
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "保存");
			button.put("iconCls", "work-save");
			button.put("itemId","save");
			tbar.add(button);
			
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "提交");
			button.put("iconCls", "work-submit");
			button.put("itemId","submit003");
			tbar.add(button);					
			
			
			button = new HashMap();
			button.put("xtype", "button");
			button.put("text", "文件打印");
			button.put("iconCls", "work-print");
			button.put("itemId","print");
			tbar.add(button);	
			
		}		
		
		return tbar;
		
	}

	
	// Maps the flow name's prefix to 1 ("办文"), 2 ("发文"), 3 ("阅文") or 4 ("市府文件"), else 0. The
	// checks run in this order, so a name such as "办文内文" is type 1.
	private int getFlowType(Basework work){
		int type =0;
		String flowName = work.getFlow().getName();
		
		if(flowName.indexOf("办文")==0){
			type=1;//办文			
		}
		else if(flowName.indexOf("发文")==0){
			type=2;//发文
		}
		else if(flowName.indexOf("阅文")==0){
			type=3;//阅文
		}
		else if(flowName.indexOf("市府文件")==0){
			type=4;//市府文件
		}
		return type;
	}
	
	// Pulls a work back to its starting step for the user who performed the last operation.
	// Minutia rows of ordinary steps are reopened, all others are deleted, and the work is reset
	// to stepstatus 2 with the creator as next operator. Returns {"code": 100}, or throws
	// BusinessException "B002" when the work is missing or the caller is not its last operator.
	public Map callin(String workidStr){
		Map result = new HashMap();
		
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		Verify.idVerify(workidStr);
		long workid = Long.valueOf(workidStr);
		
		Basework work = baseworkDao.get(workid);
		// Only the user recorded as lastOp may recall; anyone else, and a missing work, gets
		// "B002".
		if (work==null||!work.getLastOp().getId().equals(userid)){
			throw new BusinessException("B002");
		}
		
		String hql = "from com.ralnozo.oa.work.model.Minutia minu where minu.docid=?";
			
			// All Minutia rows of the work are loaded, whatever their step or state.
			List<Minutia> minus = minutiaDao.find(hql, workid);
			Date now = new Date();
			
			for (int i=0;i<minus.size();i++){
				Minutia minu = minus.get(i);
				// Rows with expired 0 that are not circulation copies are reopened as signed now
				// and unsubmitted, with submit time and notion cleared. The rest, circulation rows
				// and rows with any other expired value, are deleted.
				if (minu.getExpired().equals(0) && !minu.getEncyclic()){ //恢复正常环节相关意见
					minu.setStarttime(now);
					minu.setSigned(true);
					minu.setSignintime(now);
					minu.setSubmited(false);
					minu.setSubmittime(null);
					minu.setSubmitnotion(null);
					minutiaDao.update(minu);
				}
				else{//删除传阅相关及重新拟稿中的意见
					minutiaDao.delete(minu.getId());
						
				}				
			}
			

			work.setStepstatus(2);
			
			String stepath = work.getStepath();
		
			// stepath holds step ids separated by ":"; its first entry is the start step.
			// "12:34:56" gives 12, and a path with no ":" such as "12" is parsed whole.
			int ind = stepath.indexOf(":");  
			
			Long startStepid;
					
			if (ind!=-1){
				startStepid = Long.valueOf(stepath.substring(0, ind));
			}
			else{
				startStepid = Long.valueOf(stepath);
			}
			
			Step startStep = stepDao.get(startStepid);		
			
			// Clearing lastStep, stepath and limit and naming the creator in nextoperators makes
			// the work look like an unsent draft, which stepstatus 2 marks in the list queries.
			work.setCurStep(startStep);		
			work.setLastStep(null);
			work.setStepath(null);
			work.setNextoperators(work.getCreator().getName());
			work.setUpdatetime(now);
			work.setLimit(null);
			
			result.put("code", 100);
		
		return result;
	}
	
	
	// Sets importance to "重要" and saves. Stars matter elsewhere: workEndBatch skips any work with
	// that importance.
	public Map flagStar(String workidStr){
		Map result = new HashMap();
		
		Verify.idVerify(workidStr);
		long workid = Long.valueOf(workidStr);
		
		Basework work = baseworkDao.get(workid);
		work.setImportance("重要");
		baseworkDao.update(work);
		
		result.put("code", 100);
		
		return result;
	}

	
	// Moves a work to another step of the same flow without the normal submit path. The caller
	// must hold an open non-circulation Minutia at the current step, and the target step id must
	// belong to the work's flow, or BusinessException "B002" is thrown. On success a line is added
	// to flowhistory and every open Minutia of the old step is pointed at the new step.
	public Map changeStep000(String workidStr, String stepidStr){ //状态更改
		Map result = new HashMap();
		
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		long workid = Long.valueOf(workidStr);
		
		Basework work = baseworkDao.get(workid);
		if (work==null){
			throw new BusinessException("B002");
		}
		
		String hql = "from com.ralnozo.oa.work.model.Minutia minu where minu.docid=? and " +
				"minu.step.id=? and minu.submited=0 and minu.encyclic=0";
		
		// The open Minutia rows are collected with the old current step id before setCurStep runs;
		// reading them after the change would find none.
		Long stepid0 = work.getCurStep().getId();
		List<Minutia> list = minutiaDao.find(hql, workid, stepid0);
		
		String hqlop = "from com.ralnozo.oa.work.model.Minutia minu where minu.docid=? and " +
				"minu.step.id=? and minu.user.id=? and minu.submited=0 and minu.encyclic=0";
		if (minutiaDao.find(hqlop, workid, stepid0, userid).size()==0){
			throw new BusinessException("B002");
		}
		
		Long stepid = Long.valueOf(stepidStr);
		String hqlstep = "from com.ralnozo.oa.flow.model.Step step where step.id=? and step.flow.id=?";
		// Matching on both step id and flow id stops a step of an unrelated flow from being
		// assigned.
		Step step = stepDao.findUnique(hqlstep, stepid, work.getFlow().getId());
		if (step==null){
			throw new BusinessException("B002");
		}
		work.setCurStep(step);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String flowhistory = work.getFlowhistory();
		// Appends a CRLF line of the form " ·yyyy-MM-dd HH:mm  name 状态更改为【step】" to the existing
		// history text.
		flowhistory = flowhistory + "\r\n" + " ·" + dateFormat.format(new Date()) + "  " + user.getName() + " 状态更改为【" + work.getCurStep().getName() + "】";
		work.setFlowhistory(flowhistory);
		
		baseworkDao.update(work);		
		
		// Only the step id of each Minutia changes; signed, submited and the other flags stay as
		// they were.
		for (int i=0;i<list.size();i++){
			Minutia minu = list.get(i);
			minu.setStepid(stepid);
			minutiaDao.update(minu);
		}
		
		result.put("code", 100);
		
		return result;
	}
		
	

	// Lists "市府文件" documents for the current user. Request params: "type" (required Integer) and
	// optional "find". With find 0, type 10 lists unsent drafts the user created, type 11 lists
	// archived works the user took part in, and other types list pending reading items, filtered
	// by doctype for types 1 to 6. A non-zero find adds serial, subject and date filters, and find
	// 10 or more switches to the archived query.
	public ExtDirectStoreResult listSfwj(ExtDirectStoreReadRequest request) throws ParseException {
		Map ep = request.getParams();
		
		int find = 0;
		if (ep.get("find")!=null){
			find = (Integer) ep.get("find");
		}
		
		// "type" must be present as an Integer, since the cast result is unboxed straight into an
		// int.
		int type = (Integer) ep.get("type");		
		
		String doctype = "";
		
		// Types 1 to 6 pick the approvenotion value to filter on. Any other type leaves doctype
		// empty, which turns the filter off.
		switch(type){
		case 1:
			doctype = "政务信息";
			break;
		case 2:
			doctype="市府文件";
			break;
		case 3:
			doctype="市长办公会议纪要";
			break;
		case 4:
			doctype="常务会议纪要";
			break;
		case 5:
			doctype="市府办文件";
			break;		
		case 6:
			doctype="专题会议纪要";
			break;
		default:
			break;
		}
		
		String hql;
		Map params = new HashMap();
		String flowName = "市府文件%";
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		params.put("flowName", flowName);
		params.put("userid", userid);
		
		// The archived query matches the user id as a substring of allTransactors or
		// passOperators, so the userid parameter has to be swapped for a "%id%" string whenever
		// this query is used.
		String hql000 = "select new map(work.id as workid,work.subject as subject,work.importance as importance," +
				"work.urgency as urgency,work.curStep.name as curStepName,work.createtime as updatetime," +
				"work.docsn as docsn) from com.ralnozo.oa.work.model.Work as work where work.flow.name like :flowName " +
				"and (work.allTransactors like :userid or work.passOperators like :userid) and work.arched=1";
		
		// Base projection for pending items, joining Work with Minutia; the WHERE parts below are
		// appended to it.
		String hql111 = "select new map(work.id as workid,work.subject as subject,work.importance as importance," +
				"work.urgency as urgency,work.curStep.name as curStepName,work.updatetime as updatetime," +
				"work.limit as limit,work.lastOp.name as lastOpName,minu.signed as signed," +
				"minu.encyclic as encyclic,work.stepstatus as stepstatus,work.docsn as docsn) from com.ralnozo.oa.work.model.Work work ,com.ralnozo.oa.work.model.Minutia minu ";
		hql = hql111;		
			
		// A non-circulation Minutia qualifies only while the work sits at step "传阅". A circulation
		// Minutia qualifies when its user is not the whole nextoperators value.
		String hql1 = "where work.flow.name like (:flowName) and " +
				"((minu.encyclic=0 and work.curStep.name='传阅') or (minu.encyclic=1 and minu.user.name<>work.nextoperators))";
		// Shared tail: the Minutia is unsubmitted, belongs to the work and to the user, and the
		// work is not stepstatus 2. It ends the string, so filters must be inserted before it.
		String hql999 = " and minu.submited=0 and work.id=minu.docid " +
				"and minu.user.id=:userid and work.stepstatus<>2"; 
		
		String orderby = " order by work.updatetime desc"; //排序要求
		
		if (find==0){ //普通查询
			// Unsent drafts of the user: stepstatus 2 and not archived. userid stays a Long here
			// because the comparison is by equality.
			if (type==10){//待发文件	
				hql = "select new map(work.id as workid,work.subject as subject,work.importance as importance," +
						"work.urgency as urgency,work.curStep.name as curStepName,work.createtime as updatetime," +
						"work.docsn as docsn) from com.ralnozo.oa.work.model.Work work " +
						"where work.flow.name like (:flowName) and work.creator.id=:userid and work.stepstatus=2 and (work.arched is null or work.arched=0)";
			}
			
			else if (type==11){//已发文件
				// Params.replace keeps the key but swaps the Long for the LIKE pattern, for
				// example 42 becomes "%42%".
				hql = hql000;
				String useridStr = "%" + String.valueOf(userid) + "%";
				params.replace("userid", useridStr);
			}
			else{
				// For type 2 the query becomes projection + hql1 + " and work.approvenotion=:dt" +
				// hql999, with dt = "市府文件". In the else branch hql still equals hql111, so it is
				// the same query without the doctype filter.
				if (!doctype.equals("")){					
					hql111 = hql111 + hql1 + " and work.approvenotion=:dt";
					params.put("dt", doctype);
				}
				else{
					hql111 = hql + hql1;
				}
				
				hql = hql111 + hql999;	
			}

		}
		
		else{ //高级查询
			// Advanced search fields; empty or missing values add no condition. serial and subject
			// are matched as substrings.
			String serial = (String) ep.get("serial"); //发文字号
			String subject = (String) ep.get("subject"); //文件标题
			String date1 = (String) ep.get("date1"); //日期范围yyyy-MM-dd
			String date2 = (String) ep.get("date2"); //
			
			String hqlaaa = "";
			if (!doctype.equals("")){
				hqlaaa = hqlaaa + " and work.approvenotion=:dt";
				
				params.put("dt", doctype);
			}

			if (serial!=null&&serial.length()!=0){
				hqlaaa = hqlaaa + " and work.docsn like :serial";
				serial = "%" + serial + "%";
				params.put("serial", serial);
			}
			
			if (subject!=null&&subject.length()!=0){
				hqlaaa = hqlaaa + " and work.subject like :subject";
				subject = "%" + subject + "%";
				params.put("subject", subject);
			}			
		
			// Dates are "yyyy-MM-dd" and parse to midnight; a malformed value throws
			// ParseException to the caller.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			if (date1!=null&&date1.length()!=0){
				Date d1 = format.parse(date1);
				hqlaaa = hqlaaa + " and work.createtime >= :d1";
				params.put("d1", d1);
			}
			// date2 is made exclusive by adding one day, so a date2 of the 10th keeps documents
			// created up to 23:59:59.999 on the 10th.
			if (date2!=null&&date2.length()!=0){
				Date d20 = format.parse(date2);
				Date d2 = addDate(d20, 1);			
				hqlaaa = hqlaaa + " and work.createtime < :d2";
				params.put("d2", d2);
			}	
			
			// find 1 to 9 searches pending reading items, with the extra filters placed before the
			// hql999 tail; find 10 or more searches archived works with the substring user match.
			if (find<10){
				hql = hql111 + hql1 + hqlaaa + hql999;	
			}
			else{
				hql = hql000 + hqlaaa;
				String useridStr = "%" + String.valueOf(userid) + "%";
				params.replace("userid", useridStr);
			}
			orderby = " order by work.createtime desc"; //排序要求
		}
		
			
		
		List sorters = request.getSorters();
		if (sorters!=null && !sorters.isEmpty()){
			orderby = " order by ";
			for (int i=0;i<sorters.size();i++){
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " " + sortInfo.getDirection().getName();
				if (i!=sorters.size()-1){
					orderby = orderby + ",";
				}			
			}
		}
			
		hql = hql + orderby;
					
		// Named parameters are used here because the query text changes by branch; every key put
		// in params must appear in the chosen query.
		int total = workDao.getTotalByNamedParam(hql, params);
	
		int start = request.getStart();
		int limit = request.getLimit();
		
		List list = workDao.findByPageAndNamedParams(hql, start, limit, params);
		
		for (int i=0;i<list.size();i++){
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}
		
		return new ExtDirectStoreResult(total, list);
	}
	
	// Adds whole days by milliseconds, ignoring calendar and daylight-saving shifts.
	private Date addDate(Date date, Integer day){ //增加天数
		long time = date.getTime();
		// The product is computed in int and then widened: one day is 24*60*60*1000 = 86,400,000
		// ms.
		long time1 = day*24*60*60*1000;
		time = time + time1;
		
		return new Date(time);
	}
	
	// Guards the ORDER BY text built from client sorters: a property with any character outside
	// letters, digits, underscore and dot throws IllegalArgumentException, and the request's
	// transaction rolls back. A null property passes through unchanged.
	private String sortProperty(String property){ //排序字段只允许字段名
		if (property!=null && !property.matches("[A-Za-z0-9_.]+")){
			throw new IllegalArgumentException("invalid sort property");
		}
		return property;
	}
	

	// Turns a "阅文" work into a new "办文内文" draft. A form object is created by reflection, its start
	// step and field defaults are set, fields, the main text file and attachments are copied from
	// the old work, and it is stored in the session as "basework" before workService.newWorkSave
	// saves it with the old subject, importance and urgency. If someone other than the creator
	// converts it, the creator gets a message. The old work is returned unchanged.
	public Basework changeType(String workidStr) throws DocumentException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException{
		Long oldWorkid = Long.valueOf(workidStr);
		Basework work0 = baseworkDao.get(oldWorkid);
		// A flow belongs to the account when its id, read as a string, starts with the account id.
		// Only the usable flow named "办文内文" with no replacing flow is taken, and findUnique
		// expects exactly one such flow.
		String hql0 = "from com.ralnozo.oa.flow.model.Flow flow where cast(flow.id as string) like (?) and flow.name='办文内文' and flow.usable=1 and flow.replaceid=null";
		String accountId = SysContext.getAccountId();
		Flow flow = flowDao.findUnique(hql0, accountId+"%");
		Long flowid = flow.getId();
		// The flow's workform value is the simple name of a class in the form template package;
		// that class must exist and have a public no-argument constructor.
		Class formClass = Class.forName("com.ralnozo.oa.form.template." + flow.getWorkform());
		Basework work = (Basework) formClass.newInstance();
		
		// accountId is a field of the form class's direct superclass, so it is set through
		// reflection. Only that one superclass level is searched.
		Class superClass = work.getClass().getSuperclass();
		Field[] fields = superClass.getDeclaredFields();
		for (int i=0;i<fields.length;i++){
			if (fields[i].getName().equals("accountId")){
				fields[i].setAccessible(true);
				fields[i].set(work, SysContext.getAccountId());
			}
		}		
		
		// The id -1 marks a work that has not been saved yet.
		work.setId(-1L); //新建公文的id为-1
		
		work.setFlow(flow);								//流程
		work.setWorkform(flow.getWorkform());
		
		String workformName = flow.getFormtype();
		Integer workformVersion = flow.getVerform();
		// The page name is the form type joined to its version, so form type "X" with version 3
		// gives "X_V3".
		work.setPage(workformName+"_V"+workformVersion);							//显示表单页面
		
		Workform workform = formService.getFormByNameAndVersion(workformName, workformVersion); 	
		

		
		work.setFormtitle(flow.getName());
		User creator = work0.getCreator();
		work.setCreator(creator);							//流程发起人		
		work.setNextoperators(creator.getName());			//下一步操作人		
		work.setLastOp(creator);							//最后操作人
		Date createtime = new Date();
		work.setCreatetime(createtime);						//文件创建时间	
		work.setUpdatetime(createtime); 					//文件更新时间
		work.setDoctype("");

		
		Step curStep = null;
		// The start step is the flow's step with sequence 0; without one, "B011" is thrown.
		String hqlstep = "from com.ralnozo.oa.flow.model.Step step where step.flow.id=? and step.sequence=0";
		Step start = stepDao.findUnique(hqlstep, flowid);
		if (start==null){
			throw new BusinessException("B011");
		}
		else{
			String hqldir = "from com.ralnozo.oa.flow.model.Direction dir where dir.srcStep.id=?";
			List listdir = directionDao.find(hqldir, start.getId());
			// The first step reached from the start step by a Direction becomes current. With no
			// direction, the step with the lowest sequence other than 0 and 99999 is used, so
			// sequences 0, 3, 5 and 99999 give the step with sequence 3.
			if (listdir.size()!=0){
				Direction dir = (Direction) listdir.get(0);
				curStep = dir.getTgtStep();
			}
			else{
				hqlstep = "from com.ralnozo.oa.flow.model.Step step where step.flow.id=?";
				List liststep = stepDao.find(hqlstep, flowid);
				for (int i=0;i<liststep.size();i++){
					Step step = (Step) liststep.get(i);
					if (!step.getSequence().equals(0) && !step.getSequence().equals(99999)){
						if (curStep==null){
							curStep = step;
						}
						else{
							if (step.getSequence().compareTo(curStep.getSequence())<0){
								curStep = step;
							}
						}
					}
				}
			}				
		}
		
		if (curStep==null){
			throw new BusinessException("B011");
		}
		else{			
			work.setCurStep(curStep);						//当前环节
			work.setStepstatus(2);	//环节状态
			work.setUnlocked(true);				//是否可以编辑核心字段
			work.setIdea(true);
			work.setArched(false);
		}			
		
		String hql = "from com.ralnozo.oa.form.model.Reference ref where ref.workform.id=?";
		
		List refList = referenceDao.find(hql, workform.getId());
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");

		for (int i=0;i<refList.size();i++){ //field初始值设定，此处不包括附件
			Reference ref = (Reference) refList.get(i);

			// Each form Reference with a default value fills its field on the new work. The tokens
			// "@creator" and "@department" apply only to "text" fields, "@createtime" fills text
			// or date fields, and any other value is written by the field's text/date/number
			// prefix.
			if (ref.getDefaultval()==null || ref.getDefaultval().equals("")){ //无需设定初始值
				continue; 				
			}
			String field = ref.getField();
			
			if (ref.getDefaultval().equals("@creator") && ref.getField().indexOf("text")==0){ //创建人
				String creatorName = creator.getName();
				work.setStringField(field, creatorName);						
			}							
			else if (ref.getDefaultval().equals("@department") && ref.getField().indexOf("text")==0){ //创建人部门
				// The department is the part of the creator's first comma-separated position
				// before its last backslash: a position text "A\B\C,D" gives "A\B".
				String pos = creator.getPositiontext().split(",")[0];
				int index = pos.lastIndexOf("\\");
				String dept = pos.substring(0,index);
				work.setStringField(field, dept);						
			}
			else if (ref.getDefaultval().equals("@createtime")){ //创建时间
				if (ref.getField().indexOf("text")==0){
					work.setStringField(field, fmt.format(createtime));					
				}
				else{
					work.setDateField(field, createtime);
				}
				
			}		
			
			else if(ref.getField().indexOf("text")==0){				
				work.setStringField(field, ref.getDefaultval());
			}
			else if(ref.getField().indexOf("date")==0){				
				// A default that does not parse as a "yyyy-MM-dd" date, or below as a number, is
				// skipped and leaves the field empty.
				try {
					Date date = fmt.parse(ref.getDefaultval());
					work.setDateField(field, date);
				} catch (ParseException e) {
				}						
			}
			else if(ref.getField().indexOf("number")==0){				
				try {
					Double number = Double.parseDouble(ref.getDefaultval());
					work.setNumberField(field, number);
				} catch(NumberFormatException e) {
				}						
			}				
		}
		
		HttpSession session = SysContext.getSession();
		// Any earlier main-text info is cleared first, because copyFieldsAndAttach sets "wordInfo"
		// again only when the old work's main text file exists.
		session.removeAttribute("wordInfo"); //清除session中的正文信息
		copyFieldsAndAttach(work0, work);
		
		// An autowater value of the form "category-type" picks a Watersn counter for this account.
		// The file number becomes typicalcode + year + (serialno + 1), so serialno "41" yields a
		// number ending in "42". Any value that does not split into exactly two parts is ignored.
		String autowater = workform.getAutowater(); //发文编号字段自动生成
		if (autowater!=null && autowater.length()!=0){
			String corpid = SysContext.getAccountId();
			
			String[] arr = autowater.split("-");
			if (arr.length==2){
				String catesn = arr[0];
				String typesn = arr[1];
				
				String hqlwater = "from com.ralnozo.oa.dictionary.model.Watersn as ws where ws.corpid=? and ws.catesn=? and ws.typesn=?";
				List listwater = watersnDao.find(hqlwater, corpid, catesn, typesn);
				
				if (listwater.size()!=0){
					Watersn watersn = (Watersn) listwater.get(0);
					String typicalcode = watersn.getTypicalcode(); 
					String year = watersn.getYear(); 
					String serialno = watersn.getSerialno();
					
					int no = Integer.valueOf(serialno) + 1;
					
					serialno = String.valueOf(no);
					
					String currentval  = typicalcode + year + serialno;
					work.setFilesn(currentval);
				}
			}
		}
				
		// Runs after the fields are filled and before the work is stored in the session, so
		// workService can adjust the finished object.
		workService.newWorkOtherProcess(work);
		session.setAttribute("basework", work);	

		
		String subject = work0.getSubject();
		String importance = work0.getImportance();
		String urgency = work0.getUrgency();

		// The save reads the new work from the session, which is why "basework" is set just before
		// this call; the subject, importance and urgency come from the old work.
		workService.newWorkSave(null, subject, importance, urgency);
		
		
		User user = SysContext.getUser();
		Long userid = user.getId();
		Long creatorid = creator.getId();
		
		// A message goes to the creator only when someone else did the conversion.
		if (!creatorid.equals(userid)){
			String text = user.getName() + "将阅文转成办文：" + work.getSubject();
			String creatoridStr = String.valueOf(creatorid);
			workService.sendMsg(user, creatoridStr, text);
		}

		
		return work0;		
		
	}
	
	// Copies data from the old work to the new one by matching fields that share the same
	// reference description, then adds a conversion note and copies attachments. For "正文" the
	// stored Word file is copied to the user's temporary area and described in the session under
	// "wordInfo". Other fields are copied only when both sides are text, number or date fields.
	private void copyFieldsAndAttach(Basework work0, Basework work) throws DocumentException, IOException{		
		Map<String,Reference> reMap0 = workService.getReferenceByWork(work0);
		Map<String,Reference> reMap = workService.getReferenceByWork(work);
		for(String descr:reMap0.keySet()){
			if (reMap.containsKey(descr)){
				String field0 = reMap0.get(descr).getField();
				String field = reMap.get(descr).getField();

				if (descr.equals("正文")){
					String wordFieldValue = work0.getStringField(field0);
					if (wordFieldValue!=null&&wordFieldValue.length()>0){
						String accountId = SysContext.getAccountId();
						File dir = DirConfig.getWordDir(accountId);
						
						// The stored main-text value ends with "$" followed by the file name, so
						// "123$report.doc" gives "report.doc".
						int index = wordFieldValue.lastIndexOf("$");
						String fileName = wordFieldValue.substring(index+1);

						String workidStr0 = String.valueOf(work0.getId());
						// The file name on disk is cut to its first 25 characters, Java-escaped,
						// with backslashes turned into "%", and stored as "workid$name". This must
						// match how the Word editor names the file or the copy is silently
						// skipped.
						String fn = StringEscapeUtils.escapeJava(fileName.length() > 25 ? fileName.substring(0, 25) : fileName); //文件名同WordEditorService.getCToken截取前25个字符
						fn = fn.replace("\\", "%");
						String escapeFileName0 = workidStr0 + "$" + fn;
						File file0 = new File(dir, escapeFileName0);
						if (file0.exists()){
							Long userId = SysContext.getUser().getId();
							String userIdStr = String.valueOf(userId);
									
							// The copy is named "-userId$name", the -1-style prefix of an unsaved
							// work, while the form field keeps the full, unescaped file name.
							String escapeFileName = "-" + userIdStr + "$" + fn;

							File tempDir = DirConfig.getWordTempDir(accountId);
							File file = new File(tempDir, escapeFileName);		
							FileCopyUtils.copy(file0, file);
							work.setStringField(field, "-" + userIdStr + "$" + fileName);
							
							
							Map wordInfo = new HashMap();
							wordInfo.put("fileNameFull", fileName);
							wordInfo.put("escapeFileName", escapeFileName);
							wordInfo.put("field", field);
							wordInfo.put("ok", true);
																
							HttpSession session = SysContext.getSession();	
							session.setAttribute("wordInfo", wordInfo);
						}							
					}	
				}							
				else if (field0.indexOf("text")!=-1 && field.indexOf("text")!=-1){								
					String value = work0.getStringField(field0);
					work.setStringField(field, value);							
				}
				else if (field0.indexOf("number")==0 && field.indexOf("number")==0){
					Double value = work0.getNumberField(field0);						
					work.setNumberField(field, value);
				}
				else if (field0.indexOf("date")==0 && field.indexOf("date")==0){
					Date value = work0.getDateField(field0);						
					work.setDateField(field, value);
				}

			}
		}
		
		// When the new form has an "a_beizhu" field it gets a conversion note with the converting
		// user's name and the current "yyyy-MM-dd HH:mm" time, replacing any value copied from the
		// old work.
		if (reMap.containsKey("a_beizhu")){ //转办意见
			String field = reMap.get("a_beizhu").getField();
			User user = SysContext.getUser();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String beizhu = "转办意见：" + user.getName() + "（" + dateFormat.format(new Date()) + "）阅文转办文";
			work.setStringField(field, beizhu);
		}

		
		// Attachments listed in the old work's XML are copied from the common attachment directory
		// into the temporary one. Each entry's step id is moved to the new current step, and its
		// field is mapped by description to the new form, or dropped when the new form has no such
		// field.
		String xmlfile = work0.getXmlfile();
		if (xmlfile!=null && xmlfile.length()>0){ //附件
			List attachList = AttachUtil.getAttachListCommon(xmlfile);
			
			String accountId = SysContext.getAccountId();
			File dir = DirConfig.getCommonAttachDir(accountId);
			File tempDir = DirConfig.getCommonTempDir(accountId);
			List attachList111 = AttachUtil.copyAttachCommon111(dir, tempDir, attachList);

			Map<String,Reference> reMap000 = workService.getReferenceByWork111(work0);
		
			
			for (int i=0;i<attachList111.size();i++){
				Map map = (Map) attachList111.get(i);
				
				if (map.containsKey("stepid")){
					map.put("stepid", String.valueOf(work.getCurStep().getId()));
				}

			
				if (map.containsKey("field")){
					String field0 = (String) map.get("field");
					// The old reference map is keyed by field here, unlike the description-keyed
					// maps above, so every attachment's field must have a Reference on the old
					// work.
					String descr0 = reMap000.get(field0).getDescr();
					if (reMap.containsKey(descr0)){
						String field1 = reMap.get(descr0).getField();
						map.put("field", field1);
					}
					else{
						map.remove("field");
					}
				}
				
			}
			
			String xmlfile1= AttachUtil.xmlfileAddAttachListCommon(null, attachList111);
			work.setXmlfile(xmlfile1);	
		}						
	}
	
	// Hands a "市府文件" work to one person for handling. The caller must hold an open circulation
	// Minutia on the work, or "B002" is thrown. Every open non-circulation Minutia at the current
	// step is deleted, the work moves to the flow's "办理" step, and a new unsigned Minutia is
	// created for the first selected user. Next operator, history and lock state are updated and
	// the user is sent a message. Returns {"code": 100}.
	public Map changeBanli(String workidStr, String opidStr){
		
		Map result = new HashMap();
		
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		long workid = Long.valueOf(workidStr);
		
		Basework work = baseworkDao.get(workid);
		

		String hql0 = "from com.ralnozo.oa.work.model.Minutia minu where minu.docid=? and " +
				"minu.user.id=? and minu.submited=0 and minu.encyclic=1";
		
		List<Minutia> list0 = minutiaDao.find(hql0, workid, userid);
		
		if (list0.size()==0){
			throw new BusinessException("B002");
		}
		

		
		String hql = "from com.ralnozo.oa.work.model.Minutia minu where minu.docid=? and " +
				"minu.step.id=? and minu.submited=0 and minu.encyclic=0";
		
		Long stepid0 = work.getCurStep().getId();
		List<Minutia> list = minutiaDao.find(hql, workid, stepid0);
		
		// The expired value of the first open row is carried over to the new Minutia, so at least
		// one open non-circulation row must exist at the current step.
		Integer expired = list.get(0).getExpired();
		for (int i=0;i<list.size();i++){
			Minutia minu = list.get(i);
			minutiaDao.delete(minu.getId());
		}
		
		// The flow must have exactly one step named "办理"; findUnique returns it.
		String hql1 = "from com.ralnozo.oa.flow.model.Step step where step.flow.id=? and step.name='办理'";
		Step step = stepDao.findUnique(hql1, work.getFlow().getId());
		
		work.setCurStep(step);		
		
		
		Set<Long> opSet = organizService.getUsersByOrganizSelect(opidStr);
		List<Long> opList = new ArrayList<Long>(opSet);

		// opidStr may select several users, but only the first element of the set is used.
		Long opid = opList.get(0); //只取第一个人
		Date starttime = new Date();			
			
		
		String nextop = userDao.get(opid).getName();
		String nextopIds = String.valueOf(opid);
			
		// The new row starts unsigned and unsubmitted with zero time counters, so the recipient
		// sees the work in listDb003 (step "办理" is a non-circulation alternative there only under
		// a "传阅" step) and in the home-panel block for "市府文件" at "办理".
		Minutia minutia = minutiaDao.newEntity(); 
		minutia.setDocid(workid);
		minutia.setStepid(step.getId());
		minutia.setConsign(null);
		minutia.setUser(userDao.get(opid));
		minutia.setStarttime(starttime);	
		minutia.setSigned(false);
			minutia.setSubmited(false);
			minutia.setExpired(expired);
			minutia.setEncyclic(false);
			minutia.setPlusSign(false);
			minutia.setHaschecked(false);
			minutia.setIdea(true);
			minutia.setNotifyflag(false);
			minutia.setMaxtime(0L);
			minutia.setUsedtime(0L);
			minutia.setHoldtime(0L);
			minutia.setHold(false);
			minutiaDao.save(minutia);
		
		
		work.setNextoperators(nextop);
		
		String flowhistory = work.getFlowhistory();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		flowhistory = flowhistory + "\r\n" + " ·" + dateFormat.format(starttime) + "  " + user.getName() + " -> " + "文件转办，办理人：" + nextop + "。";
		work.setFlowhistory(flowhistory);
		
		// A locked work is unlocked and its lock owner cleared so the new handler can edit it.
		if (!work.getUnlocked()){
			work.setUnlocked(true);
			work.setLockedUser(null);
		}
			
		baseworkDao.update(work);
		
		// The text ends with "@@@work:<id>:1", which the message receiver can use to open the
		// work.
		String text = "【文件转办】" + user.getName() + "将文件发送给您办理：" + work.getSubject() + "@@@work:"
				+ String.valueOf(work.getId()) + ":1";
		workService.sendMsg(user, nextopIds, text);
	
		result.put("code", 100);
		
		return result;
	}
	
	// Ends, in one call, reading items given as a ":"-separated id list such as "12:34". Each work
	// is ended through workService.workSubmit with action "结束" only if it sits at step "传阅", the
	// caller's name equals nextoperators, and it is not marked "重要". Ineligible ids and failing
	// submits are skipped, and the result is {"code": 100} whatever happened.
	public Map workEndBatch(String idStr){
		Map result = new HashMap();
		
		User user = SysContext.getUser();
		String name = user.getName();
		
		String[] idArr = idStr.split(":");
		
		for (int i=0;i<idArr.length;i++){
			String workidStr = idArr[i];
			
			// Id validation runs outside the try, so a malformed id stops the batch instead of
			// being skipped.
			Verify.idVerify(workidStr);
			
			Long workid = Long.valueOf(workidStr);
			Basework work = baseworkDao.get(workid);
			
			if(work==null || !work.getCurStep().getName().equals("传阅") || !work.getNextoperators().equals(name) || work.getImportance().equals("重要")){
				continue;
			}
					
			// A failure on one work is swallowed so the rest of the list is still processed.
			try{
				workService.workSubmit(workidStr, 0, null, null, "结束");
			}
			catch(Exception ex){
				continue;
			}
		}
		
		result.put("code", 100);
		
		return result;
	}
	
	
	// Sets passOperators to the ids of users named in item book "91", joined by commas: ids 5 and
	// 9 give "5,9". The list queries then find these users by substring match on passOperators.
	// With no users, passOperators is left as it was.
	public void newWorkOtherProcess(Basework work){
		String names = workService.getItembook("91");
		List<Long> list = workService.findUserByNames(names);
		
		if (list.size() != 0){
			String reads="";
			for (int i=0;i<list.size();i++){
				Long id = list.get(i);
				
				
				if (i!=0){
					reads=reads + ",";
				}
				
				reads=reads+String.valueOf(id);
			}
			work.setPassOperators(reads);
		}
	}
	
	public void workSaveOtherProcess000(Basework work){ //文件标题
		Map<String,Reference> reMap = workService.getReferenceByWork(work);
		if(reMap.containsKey("a_wjbt")){
			String field = reMap.get("a_wjbt").getField();
			String v = work.getStringField(field);
			if (v!=null && !v.equals(work.getSubject())){
				work.setSubject(v);
			}
		}
	}

	public void workSubmitOtherProcess000(Basework work){ //如果有初审人和综合室初审人，则综合室初审人一定是初审人，而且文件提交时间标题一定是办理单上填写的标题
		Map<String,Reference> reMap = workService.getReferenceByWork(work);
		if(reMap.containsKey("a_wdcsh") && reMap.containsKey("a_zcfgcsh")){//文档初审人和政策法规初审人
			String field0 = reMap.get("a_wdcsh").getField();
			String field1 = reMap.get("a_zcfgcsh").getField();
			
			String v0 = work.getStringField(field0);
			String v1 = work.getStringField(field1);
					
			if (v0!=null && (v1==null || !v1.equals(v0))){
				work.setStringField(field1, v0);
			}
		}
		
		if(reMap.containsKey("a_wjbt")){
			String field = reMap.get("a_wjbt").getField();
			String v = work.getStringField(field);
			if (v!=null && !v.equals(work.getSubject())){
				work.setSubject(v);
			}
		}
	}
	
	// Returns true when no other work of the current account (id text starting with the account
	// id) already uses docsn. The work named by workidStr itself does not count, so re-saving a
	// work with its own number passes, while a second work holding the same number makes it false.
	public boolean verifyDocsn(String workidStr, String docsn){
		boolean result = true;
		
		Long workid = Long.valueOf(workidStr);
		
		String hql = "from com.ralnozo.oa.work.model.Work work where cast(work.id as string) like (?) " +
				"and work.docsn=?";
		
		String accountId = SysContext.getAccountId();
		
		List list = workDao.find(hql, accountId+"%", docsn);
		
		for (int i=0;i<list.size();i++){
			Work work = (Work) list.get(i);
			if (!workid.equals(work.getId())){
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	

	
	// Full-text search over every work the user took part in (user id as a substring of
	// allTransactors or passOperators) that is not stepstatus 2. Each non-empty request param adds
	// one AND condition, and results are newest-created first unless sorters are given.
	public ExtDirectStoreResult listFind000(ExtDirectStoreReadRequest request) throws ParseException {
		Map ep = request.getParams();
		
		String fw = (String)ep.get("fw");
		String subject = (String)ep.get("subject");
		String docsn = (String)ep.get("docsn");
		String docfrom = (String)ep.get("docfrom");
		String zhuban = (String)ep.get("zhuban");
		String zrz = (String)ep.get("zrz");
		String date1 = (String)ep.get("date1");
		String date2 = (String)ep.get("date2");	
		
		String hql = "select new map(work.id as workid,work.flow.name as flowName,work.subject as subject,work.importance as importance," +
				"work.urgency as urgency,work.curStep.name as curStepName,work.nextoperators as nextoperators,work.creator.name as creatorName,work.createtime as createtime) from com.ralnozo.oa.work.model.Work work " +
				"where (work.allTransactors like :useridStr or work.passOperators like :useridStr) and work.stepstatus<>2";
		
		Map params = new HashMap();
		User user = SysContext.getUser();
		Long userid = user.getId();
		String useridStr = "%" + Long.toString(userid).trim() + "%";
		params.put("useridStr", useridStr);
		
		// fw picks the flow prefix: "2" is "发文", "3" "阅文", "4" "市府文件", "11" "办文内文", "12" "办文外文",
		// and any other non-empty value, "1" included, falls back to "办文".
		if (fw!=null&&fw.length()!=0){
			hql = hql + " and work.flow.name like :flowName"; 
			String flowName = "办文%";
			if (fw.equals("2")){
				flowName = "发文%";
			}
			else if (fw.equals("3")){
				flowName = "阅文%";
			}
			else if (fw.equals("4")){
				flowName = "市府文件%";
			}
			else if (fw.equals("11")){
				flowName = "办文内文%";
			}
			else if (fw.equals("12")){
				flowName = "办文外文%";
			}
			
			params.put("flowName", flowName);
		}
		
		if (subject!=null&&subject.length()!=0){
			hql = hql + " and work.subject like :subject"; 
			subject = "%" + subject + "%";
			params.put("subject", subject);
		}	
		
		if (docsn!=null&&docsn.length()!=0){
			hql = hql + " and work.docsn like :docsn"; 
			docsn = "%" + docsn + "%";
			params.put("docsn", docsn);
		}
		
		if (docfrom!=null&&docfrom.length()!=0){
			hql = hql + " and work.responser like :docfrom"; 
			docfrom = "%" + docfrom + "%";
			params.put("docfrom", docfrom);
		}
		
		// zhuban may be a full department path; only the text after the last backslash is
		// compared, so "X\Y" searches for "Y", and it must equal tmpnotion exactly.
		if (zhuban!=null&&zhuban.length()!=0){
			int index = zhuban.lastIndexOf("\\");
			if (index!=-1){
				zhuban = zhuban.substring(index+1); //支持输入部门，并提取部门名称
			}
			hql = hql + " and work.tmpnotion=:zhuban";
			params.put("zhuban", zhuban);
		}
		
		// The creator filter applies only when the name resolves to one user; an unknown name is
		// ignored rather than returning nothing.
		if (zrz!=null&&zrz.length()!=0){
			User cuser = workService.findUniqueUserByName(zrz);
			if (cuser!=null){
				hql = hql + " and work.creator.id = :creatorid"; 
				params.put("creatorid", cuser.getId());
			}
		}
		
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		if (date1!=null&&date1.length()!=0){
			Date d1 = format.parse(date1);
			hql = hql + " and work.createtime >= :d1";
			params.put("d1", d1);
		}
		// As in listSfwj, date2 is pushed to the next midnight so the whole end day is included.
		if (date2!=null&&date2.length()!=0){
			Date d20 = format.parse(date2);
			Date d2 = addDate(d20, 1);			
			hql = hql + " and work.createtime < :d2";
			params.put("d2", d2);
		}	
		
		String orderby = " order by work.createtime desc"; //排序要求
		List sorters = request.getSorters();
		if (sorters!=null && !sorters.isEmpty()){
			orderby = " order by ";
			for (int i=0;i<sorters.size();i++){
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + sortProperty(sortInfo.getProperty()) + " " + sortInfo.getDirection().getName();
				if (i!=sorters.size()-1){
					orderby = orderby + ",";
				}			
			}
		}
			
		hql = hql + orderby;
				
		int total = workDao.getTotalByNamedParam(hql, params);
	
		int start = request.getStart();
		int limit = request.getLimit();
		
		List list = workDao.findByPageAndNamedParams(hql, start, limit, params);
		
		for (int i=0;i<list.size();i++){
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}
		
		return new ExtDirectStoreResult(total, list);
	}
	
}
