/*
 * Builds the signed-in user's work, mail and delegation lists for Ext Direct stores, and creates
 * and stops delegations of work to another user. Most list methods follow one pattern: a fixed HQL
 * select into maps, an order-by clause built from the client's sorters after each property passes
 * checkSortProperty, a total and a page taken with the same query and parameters, and each row's
 * Long workid replaced by its string before wrapping in an ExtDirectStoreResult. The current user
 * is read from SysContext on each call, and most filters bind its id. consign moves Minutia rows
 * to an assignee and rewrites the nextoperators text of their Work, and consignStop reverses both
 * changes for the consigns it ends.
 */
package com.ralnozo.oa.work.service;

import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.bean.SortInfo;

import com.ralnozo.oa.base.exception.BusinessException;
import com.ralnozo.oa.base.util.Convert;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.base.util.Verify;
import com.ralnozo.oa.flow.dao.ConsignDao;
import com.ralnozo.oa.flow.dao.FlowDao;
import com.ralnozo.oa.flow.model.Consign;
import com.ralnozo.oa.flow.model.Flow;
import com.ralnozo.oa.flow.service.FlowService;
import com.ralnozo.oa.mail.dao.InboxDao;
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class WorkListService {
	/**
	 * Only injected collaborators are held here, with no mutable state of its own; the acting user
	 * is looked up inside each method rather than stored.
	 */
	@Autowired
	private WorkDao workDao;
	@Autowired
	private BaseworkDao baseworkDao;
	@Autowired
	private MinutiaDao minutiaDao;
	@Autowired
	private WordbookDao wordbookDao;
	@Autowired
	private ConsignDao consignDao;
	@Autowired
	private FlowDao flowDao;
	@Autowired
	private FlowService flowService;
	@Autowired
	private OrganizService organizService;
	@Autowired
	private UserDao userDao;
	@Autowired
	private WorkService workService;
	@Autowired
	private InboxDao inboxDao;

	/*
	 * 加载首页今日待办信息
	 */
	public Map getMainPanelInfo(int n) { // n为预览条数

		// Fills one map with four preview sections, each stored under totalK and listK: K=1
		// unsigned pending work, 2 signed but unsubmitted work, 3 circulated work not yet
		// submitted, 4 inbox rows with status 0. Each list is read from offset 0 with page size n,
		// and each total comes from getTotal on the same query and user id, independent of n.
		Map result = new HashMap();
		User user = SysContext.getUser();
		Long userid = user.getId();
		// Pending rows are Work whose id appears in a Minutia for this user with signed=0 and
		// encyclic=0; the in-subquery yields each Work once even when the user holds several such
		// Minutia.
		String hql1 = "select new map(work.id as workid,work.subject as subject,work.importance as importance,work.urgency as urgency,work.curStep.name as curStepName," +
				"work.lastOp.name as lastOpName,work.updatetime as updatetime,work.limit as limit,work.creator.name as creatorName) "
				+ "from com.ralnozo.oa.work.model.Work as work "
				+ "where work.id in (select minu.docid from com.ralnozo.oa.work.model.Minutia minu where minu.signed=0 and minu.user.id=? and minu.encyclic=0) "
				+ "order by work.updatetime desc";
		int total1 = workDao.getTotal(hql1, userid);
		List list1 = workDao.findByPage(hql1, 0, n, userid);

		// Replaces each row's Long workid with its decimal string in place; the cast requires the
		// workid alias to hold a Long, so changing the selected id type breaks this loop and its
		// copies below.
		for (int i = 0; i < list1.size(); i++) {
			Map m = (Map) list1.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}

		result.put("total1", total1);
		result.put("list1", list1);

		/*
		 * 加载首页在办工作信息
		 */
		String hql2 = "select new map(work.id as workid,work.subject as subject,work.importance as importance,"
				+ "work.urgency as urgency,work.curStep.name as curStepName,work.updatetime as updatetime,"
				+ "work.limit as limit,minu.signintime as signintime,work.creator.name as creatorName) "
				+ "from com.ralnozo.oa.work.model.Work as work ,com.ralnozo.oa.work.model.Minutia minu "
				+ "where (minu.signed=1 and minu.submited=0 and minu.encyclic=0 and work.id=minu.docid and minu.user.id=?) and work.stepstatus in (1,3) order by work.updatetime desc";

		// In-progress rows need a Minutia the user signed but has not submitted, and a Work
		// stepstatus of 1 or 3; listBeDo and the beDo count in getWorkTotal use the same filter,
		// so edit the three together.
		int total2 = workDao.getTotal(hql2, userid);
		List list2 = workDao.findByPage(hql2, 0, n, userid);

		for (int i = 0; i < list2.size(); i++) {
			Map m = (Map) list2.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}

		result.put("total2", total2);
		result.put("list2", list2);

		/*
		 * 加载首页传阅件信息
		 */

		String hql3 = "select new map(work.id as workid,work.subject as subject,work.importance as importance,"
				+ "work.urgency as urgency,work.curStep.name as curStepName," +
				"work.nextoperators as nextoperators,minu.passtime as passtime,work.creator.name as creatorName) "
				+ "from com.ralnozo.oa.work.model.Work as work ,com.ralnozo.oa.work.model.Minutia minu "
				+ "where minu.encyclic=1 and minu.submited=0 and work.id=minu.docid and minu.user.id=? order by work.updatetime desc";

		// Circulated rows use encyclic=1 and submited=0 with no signed check, the same filter as
		// listEncyc and the encyc count in getWorkTotal.
		int total3 = workDao.getTotal(hql3, userid);
		List list3 = workDao.findByPage(hql3, 0, n, userid);

		for (int i = 0; i < list3.size(); i++) {
			Map m = (Map) list3.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}

		result.put("total3", total3);
		result.put("list3", list3);

		/*
		 * 加载首页我的邮件信息
		 */

		String hql4 = "select new map(box.id as id,box.subject as subject,box.fromtext as fromtext,box.mtime as mtime,"
				+ "box.msize as msize,box.important as important,box.status as status,box.hasattach as hasattach,"
				+ "box.isouter as isouter,box.folderconfigid as folderconfigid) "
				+ "from com.ralnozo.oa.mail.model.Inbox as box where box.userid=? and box.status=0 order by box.mtime desc";

		// Mail rows come from inboxDao, filtered on box.userid and status 0 with newest mtime
		// first; their id values are returned as selected, without the string conversion the three
		// work lists get.
		int total4 = inboxDao.getTotal(hql4, userid);
		List list4 = inboxDao.findByPage(hql4, 0, n, userid);
		result.put("total4", total4);
		result.put("list4", list4);

		return result;
	}

	/**
	 * 加载待办工作信息
	 * 
	 * @param request
	 * @return
	 */
	public ExtDirectStoreResult listToDo(ExtDirectStoreReadRequest request) {

		// 构造查询语句
		String hql = "select new map(work.id as workid,work.subject as subject,work.importance as importance,"
				+ "work.urgency as urgency,work.curStep.name as curStepName,work.lastOp.name as lastOpName," 
				+ "work.updatetime as updatetime,work.limit as limit,work.creator.name as creatorName) "
				+ "from com.ralnozo.oa.work.model.Work as work where work.id in "
				+ "(select minu.docid from com.ralnozo.oa.work.model.Minutia minu where minu.signed=0 and minu.user.id=? and minu.encyclic=0)";
		// 默认排序
		String orderby = " order by work.updatetime desc";

		// 校验客户端请求信息中是否有排序信息
		List sorters = request.getSorters();

		// 若有排序信息则构造排序语句用于hql
		if (sorters != null && !sorters.isEmpty()) {
			// Any client sorter replaces the default order entirely. Each property passes
			// checkSortProperty before it is spliced into the HQL text, and the direction comes
			// from the SortInfo direction's name; sorters on subject then updatetime give " order
			// by subject D1,updatetime D2", with a comma only between entries.
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + checkSortProperty(sortInfo.getProperty()) + " "
						+ sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby = orderby + ",";
				}
			}
		}

		// 得到完整的hql查询语句
		hql += orderby;

		// 获得当前用户id
		User user = SysContext.getUser();
		// This id binds to the query's single positional parameter, the ? inside the Minutia
		// subquery.
		Long userid = user.getId();

		// 根据查询语句获得总数
		int total = workDao.getTotal(hql, userid);

		// 根据客户端的请求参数，执行查询，获得执行结果（start和limit）
		int start = request.getStart();
		// start and limit are the paging window the store asked for; they go to findByPage with
		// the same HQL that produced the total.
		int limit = request.getLimit();
		List list = workDao.findByPage(hql, start, limit, userid);
		
		// Same in-place workid-to-string rewrite as in getMainPanelInfo.
		for(int i=0;i<list.size();i++){
			Map m=(Map)list.get(i);
			String s= Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}

		// 最后构造一个ExtDirectStoreResult，包含着结果列表和总数
		return new ExtDirectStoreResult(total, list);

	}

	/**
	 * 加载在办工作信息
	 * 
	 * @param request
	 * @return
	 */
	public ExtDirectStoreResult listBeDo(ExtDirectStoreReadRequest request) {

		// 构造查询语句
		String hql = "select new map(work.id as workid,work.subject as subject,work.importance as importance,"
				+ "work.urgency as urgency,work.curStep.name as curStepName,work.updatetime as updatetime,"
				+ "work.limit as limit,minu.signintime as signintime,work.creator.name as creatorName) " 
				+ "from com.ralnozo.oa.work.model.Work as work ,com.ralnozo.oa.work.model.Minutia minu "
				+ "where (minu.signed=1 and minu.submited=0 and minu.encyclic=0 and work.id=minu.docid and minu.user.id=?) "
				+ "and work.stepstatus in (1,3)";
		// 默认排序
		String orderby = " order by work.updatetime desc";

		// 校验客户端请求信息中是否有排序信息
		List sorters = request.getSorters();

		// 若有排序信息则构造排序语句用于hql
		if (sorters != null && !sorters.isEmpty()) {
			// Sorters override the default updatetime order exactly as in listToDo.
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + checkSortProperty(sortInfo.getProperty()) + " "
						+ sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby = orderby + ",";
				}
			}
		}

		// 得到完整的hql查询语句
		hql += orderby;

		// 获得当前用户id
		User user = SysContext.getUser();
		Long userid = user.getId();

		// 根据查询语句获得总数
		int total = workDao.getTotal(hql, userid);

		// 根据客户端的请求参数，执行查询，获得执行结果（start和limit）
		int start = request.getStart();
		int limit = request.getLimit();
		// The user id is the only bound value; stepstatus 1 or 3 is fixed in the query text.
		List list = workDao.findByPage(hql, start, limit, userid);
		
		for(int i=0;i<list.size();i++){
			Map m=(Map)list.get(i);
			String s= Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}

		// 最后构造一个ExtDirectStoreResult，包含着结果列表和总数
		return new ExtDirectStoreResult(total, list);

	}

	/**
	 * 加载已发工作信息
	 * 
	 * @param request
	 * @return
	 */
	public ExtDirectStoreResult listTrans(ExtDirectStoreReadRequest request) {

		// 构造查询语句
		String hql = "select new map(work.id as workid,work.subject as subject,work.importance as importance,"
				+ "work.urgency as urgency,work.curStep.name as curStepName,work.nextoperators as nextoperators,"
				+ "work.updatetime as submittime,work.creator.name as creatorName,work.updatetime as updatetime,"
				+ "work.limit as limit) "
				+ "from com.ralnozo.oa.work.model.Work work "
				+ "where work.lastOp.id=? and work.stepstatus=0 and work.backeduser is null";
		// 默认排序
		String orderby = " order by work.updatetime desc";

		// 校验客户端请求信息中是否有排序信息
		List sorters = request.getSorters();

		// 若有排序信息则构造排序语句用于hql
		if (sorters != null && !sorters.isEmpty()) {
			// Sorter handling matches the other lists; default order is newest updatetime.
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + checkSortProperty(sortInfo.getProperty()) + " "
						+ sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby = orderby + ",";
				}
			}
		}

		// 得到完整的hql查询语句
		hql += orderby;

		// 获得当前用户id
		User user = SysContext.getUser();
		// The id binds to work.lastOp.id, so rows are Work the user last acted on that now sit at
		// stepstatus 0 with no backeduser; updatetime is exposed under both the submittime and
		// updatetime aliases.
		Long userid = user.getId();

		// 根据查询语句获得总数
		int total = workDao.getTotal(hql, userid);

		// 根据客户端的请求参数，执行查询，获得执行结果（start和limit）
		int start = request.getStart();
		int limit = request.getLimit();
		List list = workDao.findByPage(hql, start, limit, userid);
		
		for(int i=0;i<list.size();i++){
			Map m=(Map)list.get(i);
			String s= Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}

		// 最后构造一个ExtDirectStoreResult，包含着结果列表和总数
		return new ExtDirectStoreResult(total, list);

	}

	/**
	 * 草稿箱加载方法
	 * 
	 * @param request
	 * @return
	 */
	public ExtDirectStoreResult listDrafts(ExtDirectStoreReadRequest request) {
		// 构造查询语句
		String hql = "select new map(work.id as workid,work.subject as subject,work.importance as importance,"
				+ "work.urgency as urgency,work.createtime as createtime) "
				+ "from com.ralnozo.oa.work.model.Work as work "
				+ "where work.creator.id=? and work.stepstatus=2 and (work.arched is null or work.arched=0)";
		// 默认排序
		String orderby = " order by work.createtime desc";

		// 校验客户端请求信息中是否有排序信息
		List sorters = request.getSorters();

		// 若有排序信息则构造排序语句用于hql
		if (sorters != null && !sorters.isEmpty()) {
			// Drafts default to newest createtime; sorters override it as in the other lists.
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + checkSortProperty(sortInfo.getProperty()) + " "
						+ sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby = orderby + ",";
				}
			}
		}

		// 得到完整的hql查询语句
		hql += orderby;

		// 获得当前用户id
		User user = SysContext.getUser();
		// The id binds to work.creator.id: rows are Work the user created with stepstatus 2 and
		// arched null or 0, the status that listTracking, listMonitor and both find queries
		// exclude with stepstatus<>2.
		Long userid = user.getId();

		// 根据查询语句获得总数
		int total = workDao.getTotal(hql, userid);

		// 根据客户端的请求参数，执行查询，获得执行结果（start和limit）
		int start = request.getStart();
		int limit = request.getLimit();
		List list = workDao.findByPage(hql, start, limit, userid);
		
		for(int i=0;i<list.size();i++){
			Map m=(Map)list.get(i);
			String s= Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}

		// 最后构造一个ExtDirectStoreResult，包含着结果列表和总数
		return new ExtDirectStoreResult(total, list);
	}

	/**
	 * 加载范围内工作信息
	 * 
	 * @param request
	 * @return
	 */
	public ExtDirectStoreResult listTracking(ExtDirectStoreReadRequest request) {

		// 构造查询语句
		String hql = "select new map(work.id as workid,work.flow.name as flowName,work.subject as subject,work.importance as importance,"
				+ "work.urgency as urgency,work.curStep.name as curStepName,work.nextoperators as nextoperators,"
				+ "work.creator.name as creatorName,work.createtime as createtime) "
				+ "from com.ralnozo.oa.work.model.Work as work "
				+ "where (work.transactors like (:useridString) "
				+ "or work.passOperators like (:useridString)) "
				+ "and work.stepstatus<>2";
		
		// Named parameters are used here because one value, :useridString, binds to two like
		// clauses.
		Map params=new HashMap();

		// 获得当前用户id
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		//生成whereuseridString
		String useridString="%"+Long.toString(userid).trim()+"%";
		// The pattern wraps the id's digits in %, so it matches any transactors or passOperators
		// text containing them; id 12 becomes %12% and matches text such as 5,12,30.
		params.put("useridString", useridString);

		// 默认排序
		String orderby = " order by work.createtime desc";

		// 校验客户端请求信息中是否有排序信息
		List sorters = request.getSorters();

		// 若有排序信息则构造排序语句用于hql
		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + checkSortProperty(sortInfo.getProperty()) + " "
						+ sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby = orderby + ",";
				}
			}
		}

		// 得到完整的hql查询语句
		hql += orderby;

		// 根据客户端的请求参数，执行查询，获得执行结果（start和limit）
		int start = request.getStart();
		int limit = request.getLimit();
		
		// 根据查询语句获得总数
		int total = workDao.getTotalByNamedParam(hql, params);
		// Total and page share the HQL and params map, so a clause added before this point narrows
		// both.
		List list = workDao.findByPageAndNamedParams(hql, start, limit, params);
		
		for(int i=0;i<list.size();i++){
			Map m=(Map)list.get(i);
			String s= Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}

		// 最后构造一个ExtDirectStoreResult，包含着结果列表和总数
		return new ExtDirectStoreResult(total, list);
		
	}
	
	/**
	 * 全局监控
	 * 
	 * @param request
	 * @return
	 */
	public ExtDirectStoreResult listMonitor(ExtDirectStoreReadRequest request) {

		// 构造查询语句
		String hql = "select new map(work.id as workid,work.flow.name as flowName,work.subject as subject,work.importance as importance,"
				+ "work.urgency as urgency,work.curStep.name as curStepName,work.nextoperators as nextoperators,"
				+ "work.creator.name as creatorName,work.createtime as createtime,work.updatetime as updatetime,"
				+ "work.limit as limit) "
				+ "from com.ralnozo.oa.work.model.Work as work "
				+ "where work.flow.id in (:managerFlows) and work.stepstatus<>2 and (work.arched is null or work.arched=0)";
		
		// Scope here is the set of flows the user manages, not the user's own Minutia rows.
		Map params=new HashMap();

		// 获得当前用户id
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		//生成当前用户所管理的flowid集合
		List managerFlows=flowService.managerFlow(userid);
		// Appending -1 keeps the in (:managerFlows) list non-empty when the user manages no flows,
		// since an empty collection there yields an invalid in () clause. The add also requires
		// managerFlow to return a modifiable list.
		Long sentinelFlowId=-1L;
		managerFlows.add(sentinelFlowId);
		params.put("managerFlows", managerFlows);

		// 默认排序
		String orderby = " order by work.createtime desc";

		// 校验客户端请求信息中是否有排序信息
		List sorters = request.getSorters();

		// 若有排序信息则构造排序语句用于hql
		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + checkSortProperty(sortInfo.getProperty()) + " "
						+ sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby = orderby + ",";
				}
			}
		}

		// 得到完整的hql查询语句
		hql += orderby;

		// 根据客户端的请求参数，执行查询，获得执行结果（start和limit）
		int start = request.getStart();
		int limit = request.getLimit();
		
		// 根据查询语句获得总数
		int total = workDao.getTotalByNamedParam(hql, params);
		// The named-parameter variants of getTotal and findByPage are needed because managerFlows
		// is a collection binding.
		List list = workDao.findByPageAndNamedParams(hql, start, limit, params);
		
		for(int i=0;i<list.size();i++){
			Map m=(Map)list.get(i);
			String s= Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}

		// 最后构造一个ExtDirectStoreResult，包含着结果列表和总数
		return new ExtDirectStoreResult(total, list);

	}

	/**
	 * Lists circulated Work for the user, Minutia rows with encyclic=1 and submited=0 joined to
	 * their Work, ordered by updatetime desc unless sorters say otherwise, with the same paging
	 * and workid rewrite as the other lists.
	 */
	public ExtDirectStoreResult listEncyc(ExtDirectStoreReadRequest request) {

		// 构造查询语句
		String hql = "select new map(work.id as workid,work.subject as subject,work.importance as importance,"
				+ "work.urgency as urgency,work.curStep.name as curStepName,work.nextoperators as nextoperators,"
				+ "minu.passtime as passtime,work.creator.name as creatorName) "
				+ "from com.ralnozo.oa.work.model.Work as work ,com.ralnozo.oa.work.model.Minutia minu "
				+ "where minu.encyclic=1 and minu.submited=0 and work.id=minu.docid and minu.user.id=?";
		// 默认排序
		String orderby = " order by work.updatetime desc";

		// 校验客户端请求信息中是否有排序信息
		List sorters = request.getSorters();

		// 若有排序信息则构造排序语句用于hql
		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + checkSortProperty(sortInfo.getProperty()) + " "
						+ sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby = orderby + ",";
				}
			}
		}

		// 得到完整的hql查询语句
		hql += orderby;

		// 获得当前用户id
		User user = SysContext.getUser();
		Long userid = user.getId();

		// 根据查询语句获得总数
		int total = workDao.getTotal(hql, userid);

		// 根据客户端的请求参数，执行查询，获得执行结果（start和limit）
		int start = request.getStart();
		int limit = request.getLimit();
		List list = workDao.findByPage(hql, start, limit, userid);
		
		for(int i=0;i<list.size();i++){
			Map m=(Map)list.get(i);
			String s= Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}

		// 最后构造一个ExtDirectStoreResult，包含着结果列表和总数
		return new ExtDirectStoreResult(total, list);

	}

	/**
	 * Before listing, every Consign where the user is consigner or assignee and endDate is before
	 * now is set to status false and persisted, so the page read afterwards in the same
	 * transaction shows the expired state. The listing then defaults to status descending and
	 * newest startDate, and ids are returned as selected, without string conversion.
	 */
	public ExtDirectStoreResult listConsign(ExtDirectStoreReadRequest request) {
		User user = SysContext.getUser();
		Long userid = user.getId();
		Date now = new Date();
		String hql0 = "from com.ralnozo.oa.flow.model.Consign as consign where (consign.consigner.id=? or consign.assignee.id=?) and consign.endDate<?";
		List<Consign> list0 = consignDao.find(hql0, userid, userid, now);
		for (int i = 0; i < list0.size(); i++) {
			Consign co = list0.get(i);
			co.setStatus(false);
			consignDao.update(co);
		}
		String hql = "select new map(consign.id as id,consign.consigner.name as consigner,consign.assignee.name as assignee,"
				+ "consign.status as status,consign.trustAll as trustAll,consign.trustFlowNames as trustFlowNames,"
				+ "consign.startDate as startDate,consign.endDate as endDate,consign.instantScope as instantScope,"
				+ "consign.other as other) "
				+ "from com.ralnozo.oa.flow.model.Consign as consign where consign.consigner.id=? or consign.assignee.id=?";

		String orderby = " order by consign.status desc,consign.startDate desc";
		// 校验客户端请求信息中是否有排序信息
		List sorters = request.getSorters();

		// 若有排序信息则构造排序语句用于hql
		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + checkSortProperty(sortInfo.getProperty()) + " "
						+ sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby = orderby + ",";
				}
			}
		}
		hql = hql + orderby;
		// The user id is passed twice because the query has two positional parameters, one for
		// consigner and one for assignee.
		int total = consignDao.getTotal(hql, userid, userid);
		int start = request.getStart();
		int limit = request.getLimit();
		List list = consignDao.findByPage(hql, start, limit, userid, userid);
		return new ExtDirectStoreResult(total, list);
	}

	/*
	 * 查看会签结果
	 */
	public ExtDirectStoreResult findParallelList(ExtDirectStoreReadRequest request) {
		// Lists the Work rows whose ids are stored in the parallelIds text of the Basework named
		// by the request's workid param; no clause filters by the current user.
		String hql = "select new map(work.id as workid,work.subject as subject,"
				+ "work.importance as importance,work.urgency as urgency,"
				+ "work.curStep.name as curStepName,work.nextoperators as nextoperators,"
				+ "work.updatetime as updatetime) "
				+ "from com.ralnozo.oa.work.model.Work work where work.id in (:ids)";

		String orderby = " order by work.updatetime desc";

		// 校验客户端请求信息中是否有排序信息
		List sorters = request.getSorters();

		// 若有排序信息则构造排序语句用于hql
		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + checkSortProperty(sortInfo.getProperty()) + " "
						+ sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby = orderby + ",";
				}
			}
		}
		hql = hql + orderby;
		
		// workid must be present as a decimal string in the request params; Long.valueOf throws
		// NumberFormatException on null or non-numeric text.
		Map ep=request.getParams();
		String workidStr= (String) ep.get("workid");
		Long workid=Long.valueOf(workidStr);
		Basework work=baseworkDao.get(workid);
		String parallelIds=work.getParallelIds();
		List<Long> ids=new ArrayList<Long>();
		if(parallelIds!=null&&parallelIds.length()!=0){
			// parallelIds is colon-separated and the loop starts at index 1, so ":12:34" splits to
			// "", "12", "34" and yields ids 12 and 34; the segment before the first colon is never
			// read.
			String[] arr=parallelIds.split(":");
			for(int i=1;i<arr.length;i++){
				ids.add(Long.valueOf(arr[i]));
			}
		}
		// Returning early with total 0 skips both queries and keeps an empty list out of the in
		// (:ids) binding.
		if(ids.isEmpty()){
			return new ExtDirectStoreResult(0, ids);
		}
		
		int start = request.getStart();
		int limit = request.getLimit();

		Map params=new HashMap();
		params.put("ids", ids);

		// ids holds Long values, matching the type of work.id in the in clause.
		int total = workDao.getTotalByNamedParam(hql, params);

		List list = workDao.findByPageAndNamedParams(hql, start, limit, params);

		for (int i = 0; i < list.size(); i++) {
			Map m = (Map) list.get(i);
			String s = Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}

		return new ExtDirectStoreResult(total, list);
	}

	/*
	 * 工作监控查询
	 */
	public ExtDirectStoreResult findWorkMonitorList(ExtDirectStoreReadRequest request) throws ParseException 
	{
		//解析客户端的传过来的查找条件
		Map ep=request.getParams();
		// Every filter is an optional string from the request params; a null or empty value adds
		// no clause, and an unparsable date throws ParseException to the caller.
		String flow=(String) ep.get("flow");
		String subject=(String) ep.get("subject");
		String creator=(String) ep.get("creator");
		String operator=(String) ep.get("operator");
		String date1=(String) ep.get("date1");
		String date2=(String) ep.get("date2");
		
		// 构造查询语句
		String hql = "select new map(work.id as workid,work.flow.name as flowName,work.subject as subject,work.importance as importance,"
				+ "work.urgency as urgency,work.curStep.name as curStepName,work.nextoperators as nextoperators,"
				+ "work.creator.name as creatorName,work.createtime as createtime) "
				+ "from com.ralnozo.oa.work.model.Work as work "
				+ "where work.flow.id in (:managerFlows) and work.stepstatus<>2 and (work.arched is null or work.arched=0)";
		
		Map params=new HashMap();

		// 获得当前用户id
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		//生成当前用户所管理的flowid集合
		List managerFlows=flowService.managerFlow(userid);
		// Same -1 entry as in listMonitor, keeping the managed-flow list non-empty.
		Long sentinelFlowId=-1L;
		managerFlows.add(sentinelFlowId);
		params.put("managerFlows", managerFlows);
		
		if(flow!=null&&flow.length()!=0)
		{
			// A comma switches from substring to exact matching: "A,B" binds the array A, B to
			// work.flow.name in :flowArr, while "Leave" binds "%Leave%" to a like.
			if(flow.indexOf(",")!=-1){
				hql=hql+" and work.flow.name in :flowArr";
				String[] flowArr=flow.split(",");
				params.put("flowArr", flowArr);
			}
			else{
				hql=hql+" and work.flow.name like :flow";
				params.put("flow", "%"+flow+"%");	
			}
		}
		if(subject!=null&&subject.length()!=0){
			hql=hql+" and work.subject like :subject";
			params.put("subject","%"+subject+"%");
		}
		if(creator!=null&&creator.length()!=0){
			// The creator name must match one user exactly; when no user has that name the clause
			// is not added, so the result is not narrowed by creator.
			User cuser=userDao.findUniqueByProperty("name",creator);
			if(cuser!=null){
				hql=hql+" and work.creator.id = :creatorid";
				params.put("creatorid", cuser.getId());
			}
		}
		if(operator!=null&&operator.length()!=0){
			// The lookup only decides whether to filter: when a user with that exact name exists,
			// the clause matches the name as a substring of nextoperators; when none exists, no
			// clause is added.
			User op=userDao.findUniqueByProperty("name",operator);
			if(op!=null){
				hql=hql+" and work.nextoperators like :operator";
				params.put("operator", "%"+operator+"%");
			}
		}
		
		// Dates use yyyy-MM-dd and parse to midnight in the JVM's default time zone.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		if(date1!=null&&date1.length()!=0)
		{
			// date1 is an inclusive lower bound on createtime.
			Date d1=format.parse(date1);
			hql=hql+" and work.createtime >= :d1";
			params.put("d1",d1);
		}
		if(date2!=null&&date2.length()!=0)
		{
			Date d20=format.parse(date2);
			// date2 moves to the following midnight and is compared with <, so Work created at any
			// time on the date2 day is included; equal date1 and date2 select that single day.
			Date d2=addDate(d20,1);
			hql=hql+" and work.createtime < :d2";
			params.put("d2",d2);
		}

		// 默认排序
		String orderby = " order by work.createtime desc";

		// 校验客户端请求信息中是否有排序信息
		List sorters = request.getSorters();

		// 若有排序信息则构造排序语句用于hql
		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + checkSortProperty(sortInfo.getProperty()) + " "
						+ sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby = orderby + ",";
				}
			}
		}

		// 得到完整的hql查询语句
		hql += orderby;
		
		//按查询条件获得的总数
		int total = workDao.getTotalByNamedParam(hql, params);

		// 根据客户端的请求参数，执行查询，获得执行结果（start和limit）
		int start = request.getStart();
		int limit = request.getLimit();
		// Filters, sort and paging are all fixed by this point; the page and total use the same
		// params map.
		List list = workDao.findByPageAndNamedParams(hql, start, limit, params);
		for(int i=0;i<list.size();i++){
			Map m=(Map)list.get(i);
			String s= Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}

		// 最后构造一个ExtDirectStoreResult，包含着结果列表和总数
		return new ExtDirectStoreResult(total, list);
	}
	

	/*
	 * 工作跟踪查询
	 */
	public ExtDirectStoreResult findWorkTrackingList(ExtDirectStoreReadRequest request) throws ParseException 
	{
		//解析客户端的传过来的查找条件
		Map ep=request.getParams();
		// Same optional filters as findWorkMonitorList, but the scope is the user's id in
		// transactors instead of managed flows, and archived Work is not excluded.
		String flow=(String) ep.get("flow");
		String subject=(String) ep.get("subject");
		String creator=(String) ep.get("creator");
		String operator=(String) ep.get("operator");
		String date1=(String) ep.get("date1");
		String date2=(String) ep.get("date2");
		
		// 构造查询语句
		String hql = "select new map(work.id as workid,work.flow.name as flowName,work.subject as subject,work.importance as importance,"
				+ "work.urgency as urgency,work.curStep.name as curStepName,work.nextoperators as nextoperators,"
				+ "work.creator.name as creatorName,work.createtime as createtime) "
				+ "from com.ralnozo.oa.work.model.Work as work "
				+ "where work.transactors like (:useridString) and work.stepstatus<>2";
		
		Map params=new HashMap();

		// 获得当前用户id
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		//生成当前用户id的模糊匹配串
		String useridString="%"+Long.toString(userid).trim()+"%";
		// Only transactors is searched here, unlike listTracking, which also searches
		// passOperators.
		params.put("useridString", useridString);
		
		if(flow!=null&&flow.length()!=0)
		{
			if(flow.indexOf(",")!=-1){
				hql=hql+" and work.flow.name in :flowArr";
				String[] flowArr=flow.split(",");
				params.put("flowArr", flowArr);
			}
			else{
				hql=hql+" and work.flow.name like :flow";
				params.put("flow", "%"+flow+"%");	
			}
		}
		if(subject!=null&&subject.length()!=0){
			hql=hql+" and work.subject like :subject";
			params.put("subject","%"+subject+"%");
		}
		if(creator!=null&&creator.length()!=0){
			User cuser=userDao.findUniqueByProperty("name",creator);
			if(cuser!=null){
				hql=hql+" and work.creator.id = :creatorid";
				params.put("creatorid", cuser.getId());
			}
		}
		if(operator!=null&&operator.length()!=0){
			User op=userDao.findUniqueByProperty("name",operator);
			if(op!=null){
				hql=hql+" and work.nextoperators like :operator";
				params.put("operator", "%"+operator+"%");
			}
		}
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		if(date1!=null&&date1.length()!=0)
		{
			Date d1=format.parse(date1);
			hql=hql+" and work.createtime >= :d1";
			params.put("d1",d1);
		}
		if(date2!=null&&date2.length()!=0)
		{
			Date d20=format.parse(date2);
			Date d2=addDate(d20,1);
			hql=hql+" and work.createtime < :d2";
			params.put("d2",d2);
		}
		
		// 默认排序
		String orderby = " order by work.createtime desc";
		// 校验客户端请求信息中是否有排序信息
		List sorters = request.getSorters();
		// 若有排序信息则构造排序语句用于hql
		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				orderby = orderby + checkSortProperty(sortInfo.getProperty()) + " "
						+ sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby = orderby + ",";
				}
			}
		}
		// 得到完整的hql查询语句
		hql += orderby;
		//按查询条件获得的总数
		int total = workDao.getTotalByNamedParam(hql, params);
		// 根据客户端的请求参数，执行查询，获得执行结果（start和limit）
		int start = request.getStart();
		int limit = request.getLimit();
		// Paging, sorting and the workid rewrite follow findWorkMonitorList.
		List list = workDao.findByPageAndNamedParams(hql, start, limit, params);
		for(int i=0;i<list.size();i++){
			Map m=(Map)list.get(i);
			String s= Long.toString((Long) m.get("workid"));
			m.put("workid", s);
		}
		// 最后构造一个ExtDirectStoreResult，包含着结果列表和总数
		return new ExtDirectStoreResult(total, list);
	}

	
	/**
	 * 对给定的一个日期 date 进行day值的日期增加或减少
	 * @param date   已知的某个日期
	 * @param day    增加或减少的天数
	 * @return       增加后或减少后的日期
	 */
	private Date addDate(Date date, Integer day)
	{   
		// Shifts by whole days of 86,400,000 ms each, ignoring daylight-saving changes; day=1 adds
		// 86,400,000 and day=-1 subtracts it.
		long time = date.getTime();
		long time1=day*24*60*60*1000;
		time+=time1;
		return new Date(time);
	}   

	/*
	 * 排序字段直接拼入hql，只允许普通属性路径
	 */
	private String checkSortProperty(String property) {
		// Allows a leading letter or underscore followed by letters, digits, underscores and dots,
		// so "curStep.name" passes while "updatetime desc" or text with quotes or parentheses
		// throws IllegalArgumentException before reaching the HQL. A null property skips the check
		// and is returned unchanged.
		if (property != null && !property.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
			throw new IllegalArgumentException("invalid sort property");
		}
		return property;
	}
	
	/*
	 * 取得所有流程和流程类别
	 */
	public List getAllFlow() {
		// Matches flows whose id, cast to text, begins with the account id; only rows with
		// usable=1 and no replaceid are returned, ordered by type descending.
		String hql = "select new map(flow.id as id,flow.name as flowName,flow.type as type) from com.ralnozo.oa.flow.model.Flow as flow "
				+ "where cast(flow.id as string) like (?) and usable=1 and replaceid=null order by flow.type desc";
		String accountId = SysContext.getAccountId();

		// The pattern is the account id followed by %, bound to the single positional parameter.
		List list= flowDao.find(hql, accountId + "%");

		for(int i=0;i<list.size();i++){
			Map m=(Map)list.get(i);
			// Flow ids are rewritten to strings in place, as workid is in the list methods.
			String s= Long.toString((Long) m.get("id"));
			m.put("id", s);
		}

		return list;
	}
	
	/*
	 * 委托
	 */
	public void consign(Map fields) {
		
		// fields carries the form values; assigneeId, trustAll, startDate, endDate and
		// instantScope are required, and any of them null after conversion raises B100.
		String assigneeId=(String) fields.get("assigneeId");
		Boolean trustAll=(Boolean) fields.get("trustAll");
		String trustFlowId=(String) fields.get("trustFlowId");
		Object start=fields.get("startDate");
		Date startDate=Convert.toDate(start);
		Object end=fields.get("endDate");
		Date endDate=Convert.toDate(end);
		Object instant=fields.get("instantScope");
		Integer instantScope=Convert.toInt(instant);
		String other=(String) fields.get("other");
		if(assigneeId==null||trustAll==null||startDate==null||endDate==null||instantScope==null){
			throw new BusinessException("B100");
		}
		// When trustAll is false at least one flow id is needed, or B100 is raised as well.
		if(trustAll.equals(false)&&(trustFlowId==null||trustFlowId.length()==0)){
			throw new BusinessException("B100");
		}
		// The assignee is resolved through organizService from assigneeId; no match raises B101.
		User assignee=organizService.getUsersByDuId(assigneeId);
		if(assignee==null){
			throw new BusinessException("B101");
		}
		Verify.idVerify(assignee.getId());
		Verify.idsVerify(trustFlowId);
		// With trustAll true the consign covers every flow, stored as a fixed label with
		// trustFlows left null; the later !trustAll branches are the only readers of trustFlows
		// and run only when it was filled here.
		String trustFlowNames="全部工作";
		String trustFlows=null;
		if(trustAll.equals(false)){
			String[] flowids=trustFlowId.split(",");
			// Flow ids are compared as text because the request values are strings; if none match
			// a flow, B007 is raised.
			String hql="from com.ralnozo.oa.flow.model.Flow as flow where cast(flow.id as string) in (:ids)";
			List list=flowDao.findByNamedParam(hql, "ids", flowids);
			if(list.size()<1){
				throw new BusinessException("B007");
			}
			
			trustFlowNames="";
			trustFlows="";
			// Names join with commas only between entries while each id gets a trailing comma, so
			// flows 5 and 7 named A and B give "A,B" and "5,7,"; String.split drops the trailing
			// empty entry when trustFlows is split later.
			for(int i=0;i<list.size();i++){
				Flow flow=(Flow) list.get(i);
				if(i!=0){
					trustFlowNames+=",";
				}
				trustFlowNames+=flow.getName();
				trustFlows+=String.valueOf(flow.getId())+",";
			}
		}
		
		User user=SysContext.getUser();
		// The consign is saved active before any Minutia is moved, so each updated Minutia can
		// reference it.
		Consign consign=consignDao.newEntity();
		consign.setConsigner(user);
		consign.setAssignee(assignee);
		consign.setStatus(true);
		consign.setTrustAll(trustAll);
		consign.setTrustFlows(trustFlows);
		consign.setTrustFlowNames(trustFlowNames);
		consign.setOther(other);
		consign.setStartDate(startDate);
		consign.setEndDate(endDate);
		consign.setInstantScope(instantScope);
		consign.setCreateTime(new Date());
		consignDao.save(consign);
		
		Long userid=user.getId();
		String userName=user.getName();
		assignee=consign.getAssignee();
		String assigneeName=assignee.getName();
		
		// instantScope picks which existing Minutia move at once: 1 for unsigned pending items, 2
		// for signed but unsubmitted ones with expired<>0, 3 for both; any other value only
		// creates the consign and sends the message.
		if(instantScope.equals(1)||instantScope.equals(3)){
			String hql="from com.ralnozo.oa.work.model.Minutia minu where minu.signed=0 and minu.user.id=:userid and minu.encyclic=0";
			Map params=new HashMap();
			params.put("userid", userid);
			// Limiting to the chosen flows compares minu.work.flow.id as text against the split
			// trustFlows ids.
			if(!trustAll){		
				hql="from com.ralnozo.oa.work.model.Minutia minu where minu.signed=0 and minu.user.id=:userid and cast(minu.work.flow.id as string) in (:flowids)"
						+" and minu.encyclic=0";
				String[] flowids=trustFlows.split(",");
				params.put("flowids", flowids);
			}
			List list=minutiaDao.findByNamedParams(hql, params);
			for(int i=0;i<list.size();i++){
				Minutia minu=(Minutia)list.get(i);
				minu.setUser(assignee);
				minu.setConsign(consign);
				minutiaDao.update(minu);

				// nextoperators is edited at the first occurrence of the consigner's name: "A,B"
				// with consigner B delegating to C becomes "A,C代B". The name must be present,
				// because indexOf returning -1 makes substring throw.
				Work work=minu.getWork();
				String nextop=work.getNextoperators();
				int index=nextop.indexOf(userName);
				nextop=nextop.substring(0,index)+assigneeName+"代"+userName+nextop.substring(index+userName.length());
				work.setNextoperators(nextop);
				workDao.update(work);
			}
		}
		// This query requires signed=1, so no Minutia moved by the unsigned loop is selected again
		// when instantScope is 3.
		if(instantScope.equals(2)||instantScope.equals(3)){
			String hql="from com.ralnozo.oa.work.model.Minutia minu where minu.signed=1 and minu.submited=0 and minu.expired<>0 and encyclic=0 and minu.user.id=:userid";
			Map params=new HashMap();
			params.put("userid", userid);
			if(!trustAll){		
				hql="from com.ralnozo.oa.work.model.Minutia minu where minu.signed=1 and minu.submited=0 and minu.expired<>0 and encyclic=0 and minu.user.id=:userid and cast(minu.work.flow.id as string) in (:flowids)";
				String[] flowids=trustFlows.split(",");
				params.put("flowids", flowids);
			}
			List list=minutiaDao.findByNamedParams(hql, params);
			for(int i=0;i<list.size();i++){
				Minutia minu=(Minutia)list.get(i);
				minu.setUser(assignee);
				minu.setConsign(consign);
				minutiaDao.update(minu);

				Work work=minu.getWork();
				String nextop=work.getNextoperators();
				int index=nextop.indexOf(userName);
				nextop=nextop.substring(0,index)+assigneeName+"代"+userName+nextop.substring(index+userName.length());
				work.setNextoperators(nextop);
				workDao.update(work);
			}
		}
		// The assignee is sent a message naming the delegated flows, built from the saved
		// consign's fields.
		String text="【委托】"+user.getName()+" 将以下流程的处理工作委托给你："+consign.getTrustFlowNames()+"。";
		workService.sendMsg(user, String.valueOf(consign.getAssignee().getId()), text);
	}
	
	/*
	 * 停止委托
	 */
	public void consignStop(String ids, String stopMode) {
		// ids is a colon-separated list of consign ids; only consigns whose consigner is the
		// current user are stopped, by setting status false and endDate to now.
		String[] arr=ids.split(":");
		User user=SysContext.getUser();
		Map params=new HashMap();
		// The same params map, holding arr and userid, serves all three queries, so each Minutia
		// query is limited to these consigns and this consigner.
		params.put("arr", arr);
		params.put("userid", user.getId());
		String hql="from com.ralnozo.oa.flow.model.Consign as c where c.id in (:arr) and c.consigner.id=:userid";
		List list=consignDao.findByNamedParams(hql, params);
		for(int i=0;i<list.size();i++){
			Consign consign=(Consign)list.get(i);
			consign.setStatus(false);
			consign.setEndDate(new Date());
			consignDao.update(consign);
		}
		String userName=user.getName();
		
		// stopMode mirrors consign's instantScope: 1 returns unsigned items, 2 signed but
		// unsubmitted ones with expired<>0, 3 both; stopMode must not be null.
		if(stopMode.equals("1")||stopMode.equals("3")){
			hql="from com.ralnozo.oa.work.model.Minutia minu where minu.signed=0 and minu.consign.id in (:arr) and minu.consign.consigner.id=:userid and minu.encyclic=0";
			list=minutiaDao.findByNamedParams(hql, params);
			for(int i=0;i<list.size();i++){
				Minutia minu=(Minutia)list.get(i);
				// The assignee's name is read before setConsign(null) clears this Minutia's link
				// to the consign.
				User assignee=minu.getConsign().getAssignee();
				String assigneeName=assignee.getName();
				minu.setConsign(null);
				minu.setUser(user);
				minutiaDao.update(minu);
				
				Work work=minu.getWork();
				String nextop=work.getNextoperators();
				// Reverses consign's rewrite: the first "C代B" in "A,C代B" is replaced by the
				// consigner's name, giving "A,B"; the combined text must be present for substring
				// to succeed.
				assigneeName=assigneeName+"代"+userName;
				int index=nextop.indexOf(assigneeName);
				nextop=nextop.substring(0,index)+userName+nextop.substring(index+assigneeName.length());
				work.setNextoperators(nextop);
				workDao.update(work);
			}
		}
		if(stopMode.equals("2")||stopMode.equals("3")){
			// Same restore as the unsigned branch, applied to signed but unsubmitted items with
			// expired<>0.
			hql="from com.ralnozo.oa.work.model.Minutia minu where minu.signed=1 and submited=0 and minu.expired<>0 and encyclic=0 and minu.consign.id in (:arr) and minu.consign.consigner.id=:userid";
			list=minutiaDao.findByNamedParams(hql, params);
			for(int i=0;i<list.size();i++){
				Minutia minu=(Minutia)list.get(i);
				User assignee=minu.getConsign().getAssignee();
				String assigneeName=assignee.getName();
				minu.setConsign(null);
				minu.setUser(user);
				minutiaDao.update(minu);
				
				Work work=minu.getWork();
				String nextop=work.getNextoperators();
				assigneeName=assigneeName+"代"+userName;
				int index=nextop.indexOf(assigneeName);
				nextop=nextop.substring(0,index)+userName+nextop.substring(index+assigneeName.length());
				work.setNextoperators(nextop);
				workDao.update(work);
			}
		}
	}
	
	
	/*
	 * 新建工作获取流程和流程类别
	 */
	public List getFlowForNewWork() {
		// Like getAllFlow, but flow.usersid must also be one of the power ids of the current user.
		String hql = "select new map(flow.id as id,flow.name as flowName,flow.type as type) from com.ralnozo.oa.flow.model.Flow as flow "
				+ "where cast(flow.id as string) like (:aid) and flow.usersid in (:operateids) and usable=1 and replaceid=null order by flow.type desc";
		
		String aid=SysContext.getAccountId()+"%";
		List operateids=organizService.getCurrentUserAllPowerid();
		
		// An empty id list returns an empty result before querying, which also keeps the in
		// (:operateids) binding non-empty.
		if(operateids.size()==0){
			return new ArrayList();
		}
		
		Map map=new HashMap();
		map.put("aid", aid);
		map.put("operateids", operateids);

		// Both named parameters, the account prefix and the power ids, come from the map built
		// above.
		List list= flowDao.findByNamedParams(hql, map);
		
		for(int i=0;i<list.size();i++){
			Map m=(Map)list.get(i);
			// Flow ids are returned as strings, as in getAllFlow.
			String s= Long.toString((Long) m.get("id"));
			m.put("id", s);
		}

		return list;
	}
	
	/*
	 * 获得工作条数总数
	 */
	public Map getWorkTotal() {
		// The three queries repeat the where clauses of listToDo, listBeDo and listEncyc without
		// select or order by, so these counts agree with those lists only while the filters are
		// edited together.
		String hqlToDo="from com.ralnozo.oa.work.model.Work as work where work.id in (select minu.docid from com.ralnozo.oa.work.model.Minutia minu where minu.signed=0 and minu.user.id=? and minu.encyclic=0)";
    	String hqlBeDo="from com.ralnozo.oa.work.model.Work as work ,com.ralnozo.oa.work.model.Minutia minu "
				+ "where (minu.signed=1 and minu.submited=0 and minu.encyclic=0 and work.id=minu.docid and minu.user.id=?) and work.stepstatus in (1,3)";
		String hqlEncyc="from com.ralnozo.oa.work.model.Work as work ,com.ralnozo.oa.work.model.Minutia minu "
				+ "where minu.encyclic=1 and minu.submited=0 and work.id=minu.docid and minu.user.id=?";
		
		// 获得当前用户id
		User user = SysContext.getUser();
		Long userid = user.getId();
		
		int totalToDo=workDao.getTotal(hqlToDo, userid);
		int totalBeDo=workDao.getTotal(hqlBeDo, userid);
		int totalEncyc=workDao.getTotal(hqlEncyc, userid);
		
		Map total=new HashMap();
		total.put("toDo", totalToDo);
		total.put("beDo", totalBeDo);
		total.put("encyc", totalEncyc);
		
		return total;
	}
}
