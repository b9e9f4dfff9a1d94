/*
 * Manages the lifecycle of account-scoped custom forms: listing, opening, saving drafts,
 * publishing, withdrawing and deleting them. A Customform holds the editable JSON. Publishing a
 * changed form creates a new Workform version plus one Reference row per control, and renumbers
 * control names through formAddName. If an earlier version existed, each usable flow bound to it
 * is copied together with its steps and directions, and every control reference is remapped by
 * matching descriptions. The open path reverses this by rebuilding editor JSON from the Workform
 * and its References when the Customform has no stored cells JSON.
 */
package com.ralnozo.oa.form.service;

import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.bean.SortInfo;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnozo.oa.base.exception.BusinessException;
import com.ralnozo.oa.base.service.IdService;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.flow.dao.DirectionDao;
import com.ralnozo.oa.flow.dao.FlowDao;
import com.ralnozo.oa.flow.dao.StepDao;
import com.ralnozo.oa.flow.model.Direction;
import com.ralnozo.oa.flow.model.Flow;
import com.ralnozo.oa.flow.model.Step;
import com.ralnozo.oa.form.dao.CustomformDao;
import com.ralnozo.oa.form.dao.ReferenceDao;
import com.ralnozo.oa.form.dao.WorkformDao;
import com.ralnozo.oa.form.model.Customform;
import com.ralnozo.oa.form.model.Reference;
import com.ralnozo.oa.form.model.Workform;
import com.ralnozo.oa.organiz.dao.DeptManagerDao;
import com.ralnozo.oa.organiz.model.User;
import com.ralnozo.oa.organiz.service.OrganizService;
import com.ralnozo.oa.work.controller.FormExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class FormService {

	@Autowired
	private WorkformDao workformDao;

	@Autowired
	private CustomformDao customformDao;

	@Autowired
	private ReferenceDao referenceDao;

	/**
	 * Supplies the departments a non-administrator manages; verifyOperator and openForm rely on
	 * this for permission checks.
	 */
	@Autowired
	private DeptManagerDao deptManagerDao;

	@Autowired
	private OrganizService organizService;

	/**
	 * The flow, step and direction DAOs are only used by updateFlow when a republished form
	 * carries its flows forward.
	 */
	@Autowired
	private FlowDao flowDao;

	@Autowired
	private StepDao stepDao;

	@Autowired
	private DirectionDao directionDao;

	/**
	 * Hands out the ids for copied flows and steps; updateFlow sets them explicitly before saving.
	 */
	@Autowired
	private IdService idService;

	/**
	 * Lists published forms (issued=1) of the current account for an Ext Direct store, applying
	 * the requested paging and sorting.
	 */
	public ExtDirectStoreResult startFormList(ExtDirectStoreReadRequest request) {

		String hql = "select new map(cast(f.id as string) as id,f.name as name,f.deptid as deptid,f.issued as issued,f.createtime as createtime,f.lastmodified as lastmodified) "
				+ "from com.ralnozo.oa.form.model.Customform as f where f.corpid=? and f.issued=1";
		// Used only when the client sends no sorters; any sorter list replaces it completely
		// rather than extending it.
		String orderby = " order by f.createtime desc"; // 默认排序
		// 如果有排序请求，使用orderby来排序
		List sorters = request.getSorters();
		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				String property = sortInfo.getProperty();
				// The sort property is spliced into HQL text, so only letters, digits, underscore
				// and dot are accepted; anything else fails with IllegalArgumentException before
				// the query runs.
				if (property != null && !property.matches("[A-Za-z0-9_.]+")) {
					throw new IllegalArgumentException("Invalid sort property");
				}
				orderby += property + " " + sortInfo.getDirection().getName();
				// Separates sort clauses: two sorters (name ASC, createtime DESC) give " order by
				// name ASC,createtime DESC".
				if (i != sorters.size() - 1) {
					orderby += ",";
				}
			}
		}
		hql += orderby;
		// The account id doubles as the corp id. It must parse as a Long, or NumberFormatException
		// is thrown.
		String accountId = SysContext.getAccountId();
		Long corpid = Long.valueOf(accountId);
		// The count and the page both get the same ordered HQL with corpid as the only positional
		// parameter.
		int total = customformDao.getTotal(hql, corpid);

		int start = request.getStart();
		int limit = request.getLimit();
		List list = customformDao.findByPage(hql, start, limit, corpid);
		return new ExtDirectStoreResult(total, list);
	}

	/**
	 * Same flow as startFormList, restricted to unpublished forms (issued=0).
	 */
	public ExtDirectStoreResult noFormList(ExtDirectStoreReadRequest request) {

		String hql = "select new map(cast(f.id as string) as id,f.name as name,f.deptid as deptid,f.issued as issued,f.createtime as createtime,f.lastmodified as lastmodified) "
				+ "from com.ralnozo.oa.form.model.Customform as f where f.corpid=? and f.issued=0";
		String orderby = " order by f.createtime desc"; // 默认排序
		// 如果有排序请求，使用orderby来排序
		List sorters = request.getSorters();
		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				String property = sortInfo.getProperty();
				if (property != null && !property.matches("[A-Za-z0-9_.]+")) {
					throw new IllegalArgumentException("Invalid sort property");
				}
				orderby += property + " " + sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby += ",";
				}
			}
		}
		hql += orderby;
		String accountId = SysContext.getAccountId();
		Long corpid = Long.valueOf(accountId);

		int total = customformDao.getTotal(hql, corpid);

		int start = request.getStart();
		int limit = request.getLimit();
		List list = customformDao.findByPage(hql, start, limit, corpid);
		return new ExtDirectStoreResult(total, list);
	}

	/**
	 * Same flow as startFormList with no issued filter, so published and draft forms of the
	 * account both appear.
	 */
	public ExtDirectStoreResult formList(ExtDirectStoreReadRequest request) {

		String hql = "select new map(cast(f.id as string) as id,f.name as name,f.deptid as deptid,f.issued as issued,f.createtime as createtime,f.lastmodified as lastmodified) from com.ralnozo.oa.form.model.Customform as f where f.corpid=?";
		String orderby = " order by f.createtime desc"; // 默认排序
		// 如果有排序请求，使用orderby来排序
		List sorters = request.getSorters();
		if (sorters != null && !sorters.isEmpty()) {
			orderby = " order by ";
			for (int i = 0; i < sorters.size(); i++) {
				SortInfo sortInfo = (SortInfo) sorters.get(i);
				String property = sortInfo.getProperty();
				if (property != null && !property.matches("[A-Za-z0-9_.]+")) {
					throw new IllegalArgumentException("Invalid sort property");
				}
				orderby += property + " " + sortInfo.getDirection().getName();
				if (i != sorters.size() - 1) {
					orderby += ",";
				}
			}
		}
		hql += orderby;
		String accountId = SysContext.getAccountId();
		Long corpid = Long.valueOf(accountId);

		int total = customformDao.getTotal(hql, corpid);

		int start = request.getStart();
		int limit = request.getLimit();
		List list = customformDao.findByPage(hql, start, limit, corpid);
		return new ExtDirectStoreResult(total, list);
	}

	/**
	 * Returns the editor JSON and metadata of one form, plus whether the caller may manage it;
	 * code 100 marks success.
	 */
	public Map openForm(String idStr) throws IOException {

		Map result = new HashMap();

		Long id = Long.valueOf(idStr);
		Customform cf = customformDao.get(id);
		// A missing form and one owned by another account raise the same B503, so the two cases
		// look identical to the caller.
		if (cf == null) {			
			throw new BusinessException("B503");
		}
		if (!belongsToAccount(cf)) {
			throw new BusinessException("B503");
		}

		// May read and update the Workform when no cells JSON is stored; see getCellsjson.
		String jsonStr = getCellsjson(cf);

		result.put("jsonStr", jsonStr);
		result.put("formName", cf.getName());
		result.put("formId", String.valueOf(cf.getId()));
		result.put("issued", cf.getIssued());

		// 判断是否是管理员权限
		boolean isManager = false;
		// Administrators manage every form. Otherwise the caller's managed department id must
		// equal the form's deptid, which is stored as a string, so the Long is converted before
		// comparing.
		if (organizService.isAdministrator()) {
			isManager = true;
		} else {
			// 判断是否是部门管理员权限
			Long deptid = organizService.getManagerDeptid();
			if (deptid != null && cf.getDeptid() != null) {
				if (cf.getDeptid().equals(String.valueOf(deptid))) {
					isManager = true;
				}
			}
		}
		result.put("isManager", isManager);

		result.put("code", 100);
		return result;
	}

	/**
	 * Returns the stored cells JSON when present. Otherwise it rebuilds it from the Workform whose
	 * name comes from the alias, at the form's version, within the current account, and decorates
	 * each control from that Workform's Reference rows.
	 */
	private String getCellsjson(Customform cf) throws IOException {

		String cellsjson = cf.getCellsjson();
		// Anything non-empty is returned unchanged, so the Workform is consulted only for forms
		// whose editor JSON was never stored.
		if (cellsjson == null || cellsjson.equals("")) { //必须当作动态表单处理
			// 获取最大的workform,找到对应的formjson
			String hql = "from com.ralnozo.oa.form.model.Workform as wf where wf.name=? and wf.version=? and wf.confine=?";
			String wfName = getWorkformName(cf.getAlias());
			Integer version = cf.getVersion();

			String accountId = SysContext.getAccountId();
			Long confine = Long.valueOf(accountId);
			Workform wf = workformDao.findUnique(hql, wfName, version, confine);

			String formjson = wf.getFormjson();
			// With no form JSON on the Workform, the page name such as "e_Leave_x9Y8z7_V3" is
			// converted by FormExchange and written back, so later opens skip the conversion.
			if (formjson == null || formjson.equals("")) { //必须当作静态表单转换,更新库表
				// 转换静态表单
				String page = wfName + "_V" + String.valueOf(version);
				FormExchange fe = new FormExchange();
				formjson = fe.formExchange(page);
				wf.setFormjson(formjson);
				workformDao.update(wf);
			}
			ObjectMapper mapper = new ObjectMapper();

			Map<String, Object> cccform = mapper.readValue(formjson, Map.class);

			// 编排控件的xtype和参照表的descr
			Long wfid = wf.getId();
			String hql1 = "from com.ralnozo.oa.form.model.Reference as re where re.workform.id=?";
			List list = referenceDao.find(hql1, wfid);
			// Keyed by field name because control names in the form JSON are the field names
			// assigned by formAddName at publish time.
			Map<String, Reference> reMap = new HashMap();
			for (int i = 0; i < list.size(); i++) {
				Reference re = (Reference) list.get(i);
				reMap.put(re.getField(), re); // key是字段名
			}

			List items = (List) cccform.get("items");

			for (int i = 0; i < items.size(); i++) {
				Map iti = (Map) items.get(i);

				// Group controls carry only itemId (formAddName puts the name on their children),
				// so itemId is the fallback lookup key.
				if (iti.containsKey("name") || iti.containsKey("itemId")) {
					String name = "";
					if (iti.containsKey("name")) {
						name = (String) iti.get("name");
					} else {
						name = (String) iti.get("itemId");
					}
					Reference re = reMap.get(name);
					// Restores onto the control the descr, readOnly, defaultval, formula and
					// iscapital values that startForm moved off the JSON into the Reference.
					if (re != null) {
						// 控件加编排注解
						iti.put("descr", re.getDescr());

						// 设置只读
						if (re.getReadonly()) {
							iti.put("readOnly", true);
						}

						// 设置缺省值
						String def = re.getDefaultval();
						if (def != null && !def.equals("")) {
							iti.put("defaultval", def);
						}

						// 设置计算公式(字段名转化为参照表的descr)
						String fo = re.getFormula();
						if (fo != null && !fo.equals("")) {
							for (int k = 0; k < list.size(); k++) {
								Reference r = (Reference) list.get(k);
								// Turns field names back into descriptions for editing, e.g.
								// "number01*number02" with descrs Price and Qty becomes
								// "Price*Qty". Fields are used as replaceAll patterns; formAddName
								// names are fixed two-digit, so "number01" cannot match inside
								// another generated name.
								fo = fo.replaceAll(r.getField(), r.getDescr());
							}
							iti.put("formula", fo);
							iti.put("iscapital", re.getIscapital());
						}
					}
				}
			}

			// The result is returned but not stored on the Customform, so the rebuild repeats on
			// each open until the form is saved.
			cellsjson = mapper.writeValueAsString(cccform);
		}

		return cellsjson;
	}

	/**
	 * Saves editor JSON as an unpublished draft, updating an existing form or creating a new one;
	 * new forms get formId in the result.
	 */
	public Map saveForm(String formId, String formName, String jsonStr) throws JsonParseException, JsonMappingException, IOException {

		Map result = new HashMap();

		// 操作者权限控制
		String deptidStr = verifyOperator(formId);

		// An existing form must not be published; it is stopped first. Saving marks it modified,
		// which later makes startForm create a new version.
		if (formId != null) {
			Long id = Long.valueOf(formId);
			Customform cf = customformDao.get(id);
			if (cf == null || cf.getIssued()) {
				throw new BusinessException("B503");
			}
			// The template is recomputed because the control counts may have changed; for existing
			// forms it is stored as returned.
			String templateName = getTemplateName(jsonStr);
			cf.setCellsjson(jsonStr);
			cf.setTemplate(templateName);
			cf.setModified(true);
			cf.setLastmodified(new Date());
			customformDao.update(cf);
		} else {
			// 新表单，保存
			String templateName = getTemplateName(jsonStr);
			// A null template means the control counts fit no template size, so a new form is
			// refused with code 90 and nothing is saved.
			if (templateName == null) {
				result.put("code", 90);
				result.put("info", "表单字段溢出");
				return result;
			}

			// The alias is fixed at creation and later gives every Workform name of this form, so
			// renaming the form never renames its workforms.
			String alias = getAlias(formName);

			String accountId = SysContext.getAccountId();
			Long corpid = Long.valueOf(accountId);

			Customform cf = customformDao.newEntity();
			cf.setCorpid(corpid);
			cf.setName(formName);
			cf.setAlias(alias);
			cf.setTemplate(templateName);
			// Version 0 means never published; startForm's first publish creates Workform version
			// 1, and deleteForm skips workform cleanup at 0.
			cf.setVersion(0);
			cf.setCellsjson(jsonStr);

			Date now = new Date();
			cf.setCreatetime(now);
			cf.setLastmodified(now);

			cf.setIssued(false);
			cf.setModified(true);
			// For an administrator this is null; for a department manager it is the first managed
			// department, which ties the form to that department for later permission checks.
			cf.setDeptid(deptidStr);

			Long id = (Long) customformDao.save(cf);
			result.put("formId", String.valueOf(id));
		}

		result.put("code", 100);
		return result;
	}

	/**
	 * Publishes a form, optionally saving supplied JSON first. A modified form gets a new Workform
	 * version and references; an unmodified one reactivates its existing Workform.
	 */
	public Map startForm(String formId, String formName, String jsonStr) throws JsonParseException, JsonMappingException, IOException {

		Map result = new HashMap();

		// With JSON supplied, the save runs first and its non-100 result (such as code 90) is
		// returned unchanged; permission errors surface as exceptions from that save.
		if (jsonStr != null) {
			result = saveForm(formId, formName, jsonStr);
			if ((Integer) result.get("code") != 100) {
				return result;
			}
		}

		String formId1 = formId;
		// A form created by the save above is known only by the id saveForm returned.
		if (formId == null) {
			formId1 = (String) result.get("formId");
		}

		// 操作者权限控制
		verifyOperator(formId1);

		// After the save, the stored form is reloaded; it must still be unpublished.
		Long id = Long.valueOf(formId1);
		Customform cf = customformDao.get(id);
		if (cf == null || cf.getIssued()) {
			throw new BusinessException("B503");
		}

		// 新建Workform,Reference,后台转换静态JSON

		String name = getWorkformName(cf.getAlias());
		Integer version = cf.getVersion();
		String accountId = SysContext.getAccountId();
		Long confine = Long.valueOf(accountId);
		// Unchanged since the last publish: the Workform at the current version already exists and
		// is simply made usable again, so no version is created.
		if (!cf.getModified()) {
			// 没有变更，直接开启表单
			cf.setIssued(true);
			customformDao.update(cf);

			String hql = "from com.ralnozo.oa.form.model.Workform as wf where wf.name=? and wf.version=? and wf.confine=?";
			Workform wf = workformDao.findUnique(hql, name, version, confine);
			if (wf == null) {
				throw new BusinessException("B503");
			}
			wf.setUsable(true);
			workformDao.update(wf);

		} else {
			// 表单有变更，两个都更新,限定版本从0开始
			cf.setIssued(true);
			// The Customform and new Workform share the incremented version; a never-published
			// form at 0 yields version 1.
			cf.setVersion(version + 1);
			cf.setModified(false);
			customformDao.update(cf);

			// Workform name and confine follow the same alias and account rules used by every
			// lookup in this class, so they can find it later.
			Workform wf = workformDao.newEntity();
			wf.setConfine(confine);
			wf.setName(name);
			wf.setVersion(version + 1);
			wf.setTemplate(cf.getTemplate());
			wf.setTitle(cf.getName());
			wf.setUsable(true);
			wf.setIsjunk(false);

			ObjectMapper mapper = new ObjectMapper();
			Map<String, Object> form = mapper.readValue(cf.getCellsjson(), Map.class);

			// Renumbers every control before references are built, so field names are the
			// generated textNN, numberNN, longtextNN and dateNN values.
			formAddName(form); // 为控件添加name属性

			List items = (List) form.get("items");

			// markfld, autowater and allflds collect per-form values that end up on the Workform
			// after the loop.
			List<Reference> reList = new ArrayList();
			String markfld = null;
			String autowater = null;
			String allflds = "";
			for (int i = 0; i < items.size(); i++) {
				Map item = (Map) items.get(i);
				String xtype = (String) item.get("xtype");
				// Header and hyperlink controls, and items with no xtype, get no Reference and are
				// left out of allflds.
				if (xtype != null && !xtype.equals("tai_header") && !xtype.equals("tai_hyperlink")) {
					// 构建字段参照表记录
					Reference re = referenceDao.newEntity();
					String field = (String) item.get("name");
					if (field == null) {
						field = (String) item.get("itemId");
					}
					re.setField(field);
					String descr = (String) item.get("descr");
					re.setDescr(descr);

					// Builds a comma list with no trailing comma, e.g. "text01,number01,date01".
					if (!allflds.equals("")) {
						allflds += ",";
					}
					allflds += field;

					// mindflag marks textarea fields; updateFlow only remaps opinion-style step
					// and flow fields onto such fields.
					if (xtype.equals("tai_textarea")) {
						re.setMindflag(true);
					} else {
						re.setMindflag(false);
					}

					// infoflag marks text fields and textareas; updateFlow requires it for the
					// infoDept, infoName and infoTime bindings.
					if (xtype.equals("tai_textfield") || xtype.equals("tai_textarea")) {
						re.setInfoflag(true);
					} else {
						re.setInfoflag(false);
					}

					// descr, iscapital, formula and defaultval move from the JSON onto the
					// Reference; getCellsjson puts them back when the editor JSON is rebuilt.
					item.remove("descr");
					boolean readonly = false;
					// readOnly is copied to the Reference but stays on the control, since the
					// rendered form still needs it.
					if (item.containsKey("readOnly")) {
						readonly = (Boolean) item.get("readOnly");
					}
					re.setReadonly(readonly);
					boolean iscapital = false;
					if (item.containsKey("iscapital")) {
						iscapital = (Boolean) item.get("iscapital");
						item.remove("iscapital");
					}
					re.setIscapital(iscapital);

					if (item.containsKey("formula")) {
						String formula = (String) item.get("formula");
						re.setFormula(formula);
						item.remove("formula");
					}

					if (item.containsKey("defaultval")) {
						String defaultval = (String) item.get("defaultval");
						re.setDefaultval(defaultval);
						item.remove("defaultval");
					}

					// Strips the four-character "tai_" prefix, e.g. "tai_numberfield" becomes
					// "numberfield", the type updateFlow checks for limit fields.
					String type = xtype.substring(4);

					// Trigger subtypes come from param1: 0 is watersn (watersn000 in mode 0), 1 is
					// org and 2 is itembook; orgarea and itemcombo map to org and itembook below.
					if (xtype.equals("tai_trigger")) {
						// 处理触发型子类
						int param1 = (Integer) item.get("param1");
						if (param1 == 0) {
							type = "watersn";
							if (item.containsKey("mode")) {
								if ((Integer) item.get("mode") == 0) {
									type = "watersn000";
								}
							}
						} else if (param1 == 1) {
							type = "org";
						} else if (param1 == 2) {
							type = "itembook";
						}
					}

					if (xtype.equals("tai_orgarea")) {
						type = "org";
					}

					if (xtype.equals("tai_itemcombo")) {
						type = "itembook";
					}

					re.setType(type);
					reList.add(re);
					// Records the word editor's name; if several exist, the last one wins.
					if (xtype.equals("tai_wordeditor")) {
						markfld = (String) item.get("name");
					}

					if (xtype.equals("tai_trigger")) {
						// 处理触发型水印
						int param1 = (Integer) item.get("param1");
						// In mode 0 the number rule pads param2 and param3 to two digits, e.g. 3
						// and 12 give "03-12".
						if (param1 == 0) {
							// 水印号生成规则
							if (item.containsKey("mode")) {
								if ((Integer) item.get("mode") == 0) {
									int param2 = (Integer) item.get("param2");
									int param3 = (Integer) item.get("param3");

									String p2 = String.valueOf(param2);
									if (p2.length() == 1) {
										p2 = "0" + p2;
									}
									String p3 = String.valueOf(param3);
									if (p3.length() == 1) {
										p3 = "0" + p3;
									}

									autowater = p2 + "-" + p3;

									// The control is renamed to filesn only after its Reference
									// took the generated textNN name, so the JSON name and the
									// reference field differ for this control.
									item.put("itemId", "filesn");
									item.put("name", "filesn");
								}
							}
						}
					}
				}
			}

			// 根据descr的字符数对列表进行降序排序。
			Collections.sort(reList, new Comparator<Reference>() {
				// Longest descr first, so substituting "Total" cannot break "Total Price" before
				// that longer description has been replaced.
				public int compare(Reference r1, Reference r2) {
					Integer l1 = r1.getDescr().length();
					Integer l2 = r2.getDescr().length();
					return l2.compareTo(l1); // 降序排序，长的在前
				}
			});

			// 编排计算公式
			for (int i = 0; i < reList.size(); i++) {
				Reference re = reList.get(i);
				String fo = re.getFormula();
				// Converts a formula from descriptions to field names, the reverse of
				// getCellsjson, using literal String.replace rather than regex.
				if (fo != null && !fo.equals("")) {
					for (int j = 0; j < reList.size(); j++) {
						Reference r = (Reference) reList.get(j);
						fo = fo.replace(r.getDescr(), r.getField());
					}
					re.setFormula(fo);
				}
			}

			// 序列化表单JSON
			String jsonStr1 = mapper.writeValueAsString(form);

			// Saved after the item loop because markfld, autowater and allflds are known only
			// then, and the serialized JSON must reflect the renames and removed keys.
			wf.setMarkfld(markfld);
			wf.setAutowater(autowater);
			wf.setAllflds(allflds);
			wf.setFormjson(jsonStr1);
			// The Workform is saved before the references so each Reference can point at it.
			Long wfid = (Long) workformDao.save(wf);

			for (int i = 0; i < reList.size(); i++) {
				Reference re = reList.get(i);
				re.setWorkform(wf);
				referenceDao.save(re);
			}

			// 由于更新了表单，与表单相关联的流程与步骤的相关字段可能丢失，需要用到此更改前的waokform和refernce
			if (version != 0) {
				// Version 0 here means no earlier Workform existed, so there are no flows to carry
				// forward.
				updateFlow(wfid);
			}
		}

		result.put("code", 100);
		return result;
	}

	/**
	 * Moves flows bound to the previous Workform version onto this one. Each old field name is
	 * resolved to its description through the old references, then to the new field with that
	 * description. A binding therefore survives only if the control kept its descr and, where
	 * checked, the right flag or type.
	 */
	public void updateFlow(Long wfid) {

		Workform wf = workformDao.get(wfid);
		String name = wf.getName();
		Integer version = wf.getVersion();
		Long confine = wf.getConfine();

		String hqlre = "from com.ralnozo.oa.form.model.Reference as re where re.workform.id=?";
		List reList = referenceDao.find(hqlre, wfid);
		// New references are keyed by descr and old ones by field, so a lookup goes old field →
		// old descr → new Reference. Example: old text03 "Applicant" maps to new text05
		// "Applicant".
		Map<String, Reference> reMap = new HashMap();
		for (int i = 0; i < reList.size(); i++) {
			Reference re = (Reference) reList.get(i);
			reMap.put(re.getDescr(), re); // key是descr
		}

		String hql0 = "from com.ralnozo.oa.form.model.Workform as wf where wf.name=? and wf.version=? and wf.confine=?";
		// The previous version is exactly one lower; startForm always increments by one.
		Workform wf0 = workformDao.findUnique(hql0, name, version - 1, confine);
		Long wf0id = wf0.getId();
		List re0List = referenceDao.find(hqlre, wf0id);
		Map<String, Reference> re0Map = new HashMap();
		for (int i = 0; i < re0List.size(); i++) {
			Reference re0 = (Reference) re0List.get(i);
			re0Map.put(re0.getField(), re0); // key是字段名
		}

		String accountId = SysContext.getAccountId();
		String hql = "from com.ralnozo.oa.flow.model.Flow as flow where flow.formtype=? and flow.verform=? and cast(flow.id as string) like (?) and flow.usable=1";
		// Only usable flows whose id, read as a string, starts with the account id, and whose
		// verform is the previous version, are copied.
		List flowList = flowDao.find(hql, name, version - 1, accountId + "%");

		for (int i = 0; i < flowList.size(); i++) {
			// 创建Flow记录并插入表
			Flow flow = (Flow) flowList.get(i);

			// The copy takes every property, then gets its steps cleared, version and verform
			// bumped, the new template, and later a fresh id so it does not reuse the old one.
			Flow flow1 = flowDao.newEntity();
			BeanUtils.copyProperties(flow, flow1); // 拷贝
			flow1.setSteps(null);
			flow1.setVersion(flow.getVersion() + 1);
			flow1.setVerform(version);
			flow1.setWorkform(wf.getTemplate());
			// 修改控件引用
			String title1 = flow.getTitle1();
			// The title fields are checked against descriptions, not field names; a title whose
			// description no longer exists is cleared.
			if (title1 != null) {
				if (!reMap.containsKey(title1)) {
					flow1.setTitle1(null);
				}
			}

			String title3 = flow.getTitle3();
			if (title3 != null) {
				if (!reMap.containsKey(title3)) {
					flow1.setTitle3(null);
				}
			}

			String title5 = flow.getTitle5();
			if (title5 != null) {
				if (!reMap.containsKey(title5)) {
					flow1.setTitle5(null);
				}
			}

			String encyclic = flow.getEncyclic();
			// Flow opinion bindings survive only if the mapped control is a textarea (mindflag).
			if (encyclic != null && !encyclic.equals("")) {
				String descr0 = re0Map.get(encyclic) != null ? re0Map.get(encyclic).getDescr() : "";
				Reference re = reMap.get(descr0);
				if (re != null && re.getMindflag()) {
					flow1.setEncyclic(re.getField());
				} else {
					flow1.setEncyclic(null);
				}
			}

			String encyclic111 = flow.getEncyclic111();
			if (encyclic111 != null && !encyclic111.equals("")) {
				String descr0 = re0Map.get(encyclic111) != null ? re0Map.get(encyclic111).getDescr() : "";
				Reference re = reMap.get(descr0);
				if (re != null && re.getMindflag()) {
					flow1.setEncyclic111(re.getField());
				} else {
					flow1.setEncyclic111(null);
				}
			}

			// The copy is saved before its steps are copied, because each copied step points at
			// it.
			Long flowid1 = idService.getFlowid();
			flow1.setId(flowid1);
			flowDao.save(flow1);

			// The old flow records its replacement and is hidden, so the flow query above no
			// longer returns it.
			flow.setReplaceid(flowid1);
			flow.setUsable(false);
			Long flowid = flow.getId();
			flowDao.update(flow); // 更新老版本的替换flowid并使不可见

			// 创建Step记录并插入表
			Map<Long, Long> stepidMap = new HashMap();
			// Steps are loaded by the old flow id captured before the update, and each copy is
			// attached to the new flow.
			String hqlstep = "from com.ralnozo.oa.flow.model.Step as step where step.flow.id=?";
			List stepList = stepDao.find(hqlstep, flowid);
			for (int j = 0; j < stepList.size(); j++) {
				Step step = (Step) stepList.get(j);
				Step step1 = stepDao.newEntity();
				BeanUtils.copyProperties(step, step1);// 拷贝
				step1.setFlow(flow1);
				// 修改控件引用
				String nf = step.getNotionfield();
				// Each notion field keeps its binding only when the mapped control is a textarea;
				// otherwise it is cleared to null.
				if (nf != null && !nf.equals("")) {
					String descr0 = re0Map.get(nf) != null ? re0Map.get(nf).getDescr() : "";
					Reference re = reMap.get(descr0);
					if (re != null && re.getMindflag()) {
						step1.setNotionfield(re.getField());
					} else {
						step1.setNotionfield(null);
					}
				}

				String nf111 = step.getNotionfield111();
				if (nf111 != null && !nf111.equals("")) {
					String descr0 = re0Map.get(nf111) != null ? re0Map.get(nf111).getDescr() : "";
					Reference re = reMap.get(descr0);
					if (re != null && re.getMindflag()) {
						step1.setNotionfield111(re.getField());
					} else {
						step1.setNotionfield111(null);
					}
				}

				String nf222 = step.getNotionfield222();
				if (nf222 != null && !nf222.equals("")) {
					String descr0 = re0Map.get(nf222) != null ? re0Map.get(nf222).getDescr() : "";
					Reference re = reMap.get(descr0);
					if (re != null && re.getMindflag()) {
						step1.setNotionfield222(re.getField());
					} else {
						step1.setNotionfield222(null);
					}
				}

				String infoDept = step.getInfoDept();
				// Information bindings need infoflag (text field or textarea) on the mapped
				// control, or they are cleared.
				if (infoDept != null && !infoDept.equals("")) {
					String descr0 = re0Map.get(infoDept) != null ? re0Map.get(infoDept).getDescr() : "";
					Reference re = reMap.get(descr0);
					if (re != null && re.getInfoflag()) {
						step1.setInfoDept(re.getField());
					} else {
						step1.setInfoDept(null);
					}
				}

				String infoName = step.getInfoName();
				if (infoName != null && !infoName.equals("")) {
					String descr0 = re0Map.get(infoName) != null ? re0Map.get(infoName).getDescr() : "";
					Reference re = reMap.get(descr0);
					if (re != null && re.getInfoflag()) {
						step1.setInfoName(re.getField());
					} else {
						step1.setInfoName(null);
					}
				}

				String infoTime = step.getInfoTime();
				if (infoTime != null && !infoTime.equals("")) {
					String descr0 = re0Map.get(infoTime) != null ? re0Map.get(infoTime).getDescr() : "";
					Reference re = reMap.get(descr0);
					if (re != null && re.getInfoflag()) {
						step1.setInfoTime(re.getField());
					} else {
						step1.setInfoTime(null);
					}
				}

				String editfields = step.getEditfields();
				// The comma list is rebuilt from mapped fields that are not read-only, each with a
				// trailing comma; e.g. "text01,text02" may become "text05,text06,", or "" if
				// nothing maps.
				if (editfields != null && !editfields.equals("")) {
					String[] arr = editfields.split(",");
					editfields = "";
					for (int k = 0; k < arr.length; k++) {
						Reference re0 = re0Map.get(arr[k]);
						if (re0 != null) {
							String descr0 = re0.getDescr();
							Reference re = reMap.get(descr0);
							if (re != null) {
								if (!re.getReadonly()) {
									editfields += re.getField() + ",";
								}
							}
						}
					}
					step1.setEditfields(editfields);
				}

				String mustfields = step.getMustfields();
				if (mustfields != null && !mustfields.equals("")) {
					String[] arr = mustfields.split(",");
					mustfields = "";
					for (int k = 0; k < arr.length; k++) {
						Reference re0 = re0Map.get(arr[k]);
						if (re0 != null) {
							String descr0 = re0.getDescr();
							Reference re = reMap.get(descr0);
							if (re != null) {
								if (!re.getReadonly()) {
									mustfields += re.getField() + ",";
								}
							}
						}
					}
					step1.setMustfields(mustfields);
				}

				// An operator field is kept only when it maps to an org-type control.
				String opf = step.getOpfield();
				if (opf != null && !opf.equals("")) {
					String descr0 = re0Map.get(opf) != null ? re0Map.get(opf).getDescr() : "";
					Reference re = reMap.get(descr0);
					if (re != null && re.getType().equals("org")) {
						step1.setOpfield(re.getField());
					} else {
						step1.setOpfield(null);
					}
				}

				String encyfields = step.getEncyfield();
				// Same rebuild as editfields, keeping only org-type controls and ignoring
				// read-only.
				if (encyfields != null && !encyfields.equals("")) {
					String[] arr = encyfields.split(",");
					encyfields = "";
					for (int k = 0; k < arr.length; k++) {
						Reference re0 = re0Map.get(arr[k]);
						if (re0 != null) {
							String descr0 = re0.getDescr();
							Reference re = reMap.get(descr0);
							if (re != null && re.getType().equals("org")) {
								encyfields += re.getField() + ",";
							}
						}
					}
					step1.setEncyfield(encyfields);
				}

				String lif = step.getLimitfield();
				if (lif != null && !lif.equals("")) {
					String descr0 = re0Map.get(lif) != null ? re0Map.get(lif).getDescr() : "";
					Reference re = reMap.get(descr0);
					// A limit field must map to a number field control.
					if (re != null && re.getType().equals("numberfield")) {
						step1.setLimitfield(re.getField());
					} else {
						step1.setLimitfield(null);
					}
				}

				Long stepid1 = idService.getStepid();
				step1.setId(stepid1);
				stepDao.save(step1);
				Long stepid = step.getId();
				// Directions reference steps by id, so this old-to-new map lets them be rewired
				// below.
				stepidMap.put(stepid, stepid1); // 记录下了新老stepid对应关系
			}

			// 创建Direction记录并插入表
			hqlstep = "select step.id from com.ralnozo.oa.flow.model.Step as step where step.flow.id=?";
			// Directions are selected by requiring both endpoints to be steps of the old flow.
			List<Long> stepids = stepDao.find(hqlstep, flowid);
			String hqldir = "from com.ralnozo.oa.flow.model.Direction as dir where dir.srcStep.id in (:src) and dir.tgtStep.id in (:tgt)";
			Map params = new HashMap();
			params.put("src", stepids);
			params.put("tgt", stepids);
			List dirList = directionDao.findByNamedParams(hqldir, params);

			for (int j = 0; j < dirList.size(); j++) {
				Direction dir = (Direction) dirList.get(j);
				Direction dir1 = directionDao.newEntity();
				BeanUtils.copyProperties(dir, dir1);

				// 查询更新源步骤
				Step srcStep = dir.getSrcStep();
				// Endpoints are replaced by the copied steps saved above, so the copied direction
				// joins only new steps.
				Long srcStepid1 = stepidMap.get(srcStep.getId());
				Step srcStep1 = stepDao.get(srcStepid1);
				dir1.setSrcStep(srcStep1);

				// 查询更新目标步骤
				Step tgtStep = dir.getTgtStep();
				Long tgtStepid1 = stepidMap.get(tgtStep.getId());
				Step tgtStep1 = stepDao.get(tgtStepid1);
				dir1.setTgtStep(tgtStep1);

				String domain1 = dir.getDomain1();
				// Condition domains are remapped through descriptions with no flag or type check;
				// unmatched ones become null.
				if (domain1 != null && !domain1.equals("")) {
					Reference re0 = re0Map.get(domain1);
					if (re0 != null) {
						String descr0 = re0.getDescr();
						Reference re = reMap.get(descr0);
						if (re != null) {
							dir1.setDomain1(re.getField());
						} else {
							dir1.setDomain1(null);
						}
					} else {
						dir1.setDomain1(null);
					}
				}

				String domain2 = dir.getDomain2();
				if (domain2 != null && !domain2.equals("")) {
					Reference re0 = re0Map.get(domain2);
					if (re0 != null) {
						String descr0 = re0.getDescr();
						Reference re = reMap.get(descr0);
						if (re != null) {
							dir1.setDomain2(re.getField());
						} else {
							dir1.setDomain2(null);
						}
					} else {
						dir1.setDomain2(null);
					}
				}
				directionDao.save(dir1);
			}
		}

	}

	/**
	 * Withdraws a published form. The Customform is unpublished and its current-version Workform
	 * made unusable; B503 is raised if either is missing or the form is not published.
	 */
	public Map stopForm(String formId) {

		Map result = new HashMap();

		// 操作者权限控制
		verifyOperator(formId);

		Long id = Long.valueOf(formId);
		Customform cf = customformDao.get(id);
		if (cf == null || cf.getIssued() == false) {
			throw new BusinessException("B503");
		}

		cf.setIssued(false);
		customformDao.update(cf);

		// 废止Workform
		String hql = "from com.ralnozo.oa.form.model.Workform as wf where wf.name=? and wf.version=? and wf.confine=?";
		String name = getWorkformName(cf.getAlias());
		Integer version = cf.getVersion();
		String accountId = SysContext.getAccountId();
		Long confine = Long.valueOf(accountId);
		Workform wf = workformDao.findUnique(hql, name, version, confine);
		if (wf != null) {
			wf.setUsable(false);
			workformDao.update(wf);
			result.put("code", 100);
			return result;
		} else {
			throw new BusinessException("B503");
		}
	}

	/**
	 * Deletes an unpublished form. If it was ever published, every Workform with its name in this
	 * account is marked junk.
	 */
	public Map deleteForm(String formId) {

		Map result = new HashMap();

		// 操作者权限控制
		verifyOperator(formId);

		Long id = Long.valueOf(formId);
		Customform cf = customformDao.get(id);

		if (cf == null || cf.getIssued() == true) {
			throw new BusinessException("B503");
		}

		// 废弃workform,发布过才废弃,对未发布过的草稿不做处理
		if (!(cf.getVersion() == 0)) {
			// No version filter here, so all published versions of the form are marked junk
			// together.
			String hql = "from com.ralnozo.oa.form.model.Workform as wf where wf.name=? and wf.confine=?";
			String name = getWorkformName(cf.getAlias());
			String accountId = SysContext.getAccountId();
			Long confine = Long.valueOf(accountId);
			List list = workformDao.find(hql, name, confine);

			for (int i = 0; i < list.size(); i++) {
				Workform wf = (Workform) list.get(i);
				wf.setIsjunk(true);
				workformDao.update(wf);
			}
		}

		// Runs after the workform cleanup, which needs the form's alias.
		customformDao.delete(id);

		result.put("code", 100);
		return result;

	}

	/**
	 * Deletes several forms given as colon-separated ids, e.g. "11:12:13", one after another.
	 */
	public Map deleteFormForSelected(String ids) {

		Map result = new HashMap();

		// 拆分id字符串
		String[] arr = ids.split(":");
		// Each id goes through the full deleteForm checks; the first failure throws and stops the
		// loop.
		for (int i = 0; i < arr.length; i++) {
			String formId = arr[i];
			deleteForm(formId);
		}

		result.put("code", 100);
		return result;
	}

	/**
	 * A form belongs to the caller when its corpid equals the current account id.
	 */
	private boolean belongsToAccount(Customform cf) {

		Long corpid = Long.valueOf(SysContext.getAccountId());
		return corpid.equals(cf.getCorpid());
	}

	/**
	 * Checks that the caller may act on the form, or create one when formId is null. It returns
	 * the department a new form should belong to, which is null for administrators and for
	 * existing forms.
	 */
	private String verifyOperator(String formId) {

		if (formId != null) {
			Customform owned = customformDao.get(Long.valueOf(formId));
			// Cross-account access is refused for everyone, administrators included; a missing
			// form passes this check.
			if (owned != null && !belongsToAccount(owned)) {
				throw new BusinessException("B503");
			}
		}

		// 操作者权限控制
		User user = SysContext.getUser();
		String deptidStr = null;
		// A non-administrator must manage at least one department, or B502 is raised.
		if (!organizService.isAdministrator()) {
			String hql = "select dm.deptid from com.ralnozo.oa.organiz.model.DeptManager as dm where dm.userid=?";
			List<Long> list = deptManagerDao.find(hql, user.getId());
			if (list.size() == 0) {
				throw new BusinessException("B502");
			}
			if (formId != null) {
				Long id = Long.valueOf(formId);
				// The form's string deptid must be one of the caller's managed departments; forms
				// with no deptid are left to administrators.
				Customform cf = customformDao.get(id);
				// forms made by admin have no dept
				if (cf.getDeptid() == null || !list.contains(Long.valueOf(cf.getDeptid()))) {
					throw new BusinessException("B502");
				}
			} else {
				// A manager of several departments creates forms under the first one the query
				// returns.
				deptidStr = String.valueOf(list.get(0));
			}
		}
		return deptidStr;

	}

	/**
	 * Assigns sequential names per category (textNN, numberNN, longtextNN, dateNN), each counter
	 * starting at 01, and clears each control's value. Example: the third text-like control
	 * becomes text03.
	 */
	private void formAddName(Map form) {

		List items = (List) form.get("items");

		int t = 1;
		int n = 1;
		int l = 1;
		int d = 1;

		for (int i = 0; i < items.size(); i++) {
			Map item = (Map) items.get(i);
			String xtype = (String) (item.containsKey("xtype") ? item.get("xtype") : "");

			// param1 is appended, so triggers count as text (0) or longtext (1, 2); other values
			// fall into no category and get no name.
			if (xtype.equals("tai_trigger")) {
				// 处理触发型子类
				int param1 = (Integer) item.get("param1");
				xtype += String.valueOf(param1);
			}

			// These category lists match getTemplateName, so the chosen template has a slot for
			// every generated name.
			if (xtype.equals("tai_textfield") || xtype.equals("tai_combo") || xtype.equals("tai_radiogroup") || xtype.equals("tai_checkboxgroup") || xtype.equals("tai_trigger0") || xtype.equals("tai_wordeditor") || xtype.equals("tai_signature")) {
				String no = String.valueOf(t);
				if (no.length() == 1) {
					no = "0" + no;
				}
				String name = "text" + no;
				// Groups get itemId on themselves and the shared name on each option, which is how
				// a radio or checkbox group shares one field.
				if (xtype.equals("tai_radiogroup") || xtype.equals("tai_checkboxgroup")) {
					item.put("itemId", name);
					List its = (List) item.get("items");
					for (int j = 0; j < its.size(); j++) {
						Map it = (Map) its.get(j);
						it.put("name", name);
					}
				} else {
					item.put("itemId", name);
					item.put("name", name);
				}
				t++;
			} else if (xtype.equals("tai_numberfield")) {
				String no = String.valueOf(n);
				if (no.length() == 1) {
					no = "0" + no;
				}
				String name = "number" + no;
				item.put("itemId", name);
				item.put("name", name);
				n++;
			} else if (xtype.equals("tai_textarea") || xtype.equals("tai_htmleditor") || xtype.equals("tai_attacheditor") || xtype.equals("tai_trigger1") || xtype.equals("tai_trigger2") || xtype.equals("tai_orgarea") || xtype.equals("tai_itemcombo")) {

				String no = String.valueOf(l);
				if (no.length() == 1) {
					no = "0" + no;
				}
				String name = "longtext" + no;
				item.put("itemId", name);
				item.put("name", name);
				l++;
			} else if (xtype.equals("tai_datefield") || xtype.equals("tai_timefield")) {
				String no = String.valueOf(d);
				if (no.length() == 1) {
					no = "0" + no;
				}
				String name = "date" + no;
				item.put("itemId", name);
				item.put("name", name);
				d++;
			}

			// Runs for every item, named or not, so published JSON carries no entered values.
			item.put("value", null);
		}

	}

	/**
	 * Counts controls per category, using the same grouping as formAddName, and picks the first
	 * template size that fits all four counts. It returns null when none does, e.g. more than 99
	 * text controls or more than 40 long-text controls.
	 */
	private String getTemplateName(String jsonStr) throws JsonParseException, JsonMappingException, IOException {

		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> cform = mapper.readValue(jsonStr, Map.class);

		List items = (List) cform.get("items");

		int t = 0;
		int n = 0;
		int l = 0;
		int d = 0;

		for (int i = 0; i < items.size(); i++) {
			Map item = (Map) items.get(i);
			// Items without an xtype count as "" and fall into no category.
			String xtype = (String) (item.containsKey("xtype") ? item.get("xtype") : "");

			if (xtype.equals("tai_trigger")) {
				// 处理触发型子类
				int param1 = (Integer) item.get("param1");
				xtype += String.valueOf(param1);
			}

			if (xtype.equals("tai_textfield") || xtype.equals("tai_combo") || xtype.equals("tai_radiogroup") || xtype.equals("tai_checkboxgroup") || xtype.equals("tai_trigger0") || xtype.equals("tai_wordeditor") || xtype.equals("tai_signature")) {
				t++;
			} else if (xtype.equals("tai_numberfield")) {
				n++;
			} else if (xtype.equals("tai_textarea") || xtype.equals("tai_htmleditor") || xtype.equals("tai_attacheditor") || xtype.equals("tai_trigger1") || xtype.equals("tai_trigger2") || xtype.equals("tai_orgarea") || xtype.equals("tai_itemcombo")) {
				l++;
			} else if (xtype.equals("tai_datefield") || xtype.equals("tai_timefield")) {
				d++;
			}
		}
		String templateName = null;
		if (t <= 5 && n <= 10 && l <= 3 && d <= 10) {
			templateName = "Frm_t05n10l03d10";
		} else if (t <= 5 && n <= 10 && l <= 5 && d <= 10) {
			templateName = "Frm_t05n10l05d10";
		} else if (t <= 5 && n <= 10 && l <= 9 && d <= 10) {
			templateName = "Frm_t05n10l09d10";
		} else if (t <= 5 && n <= 20 && l <= 3 && d <= 10) {
			templateName = "Frm_t05n20l03d10";
		} else if (t <= 5 && n <= 20 && l <= 5 && d <= 10) {
			templateName = "Frm_t05n20l05d10";
		} else if (t <= 5 && n <= 20 && l <= 9 && d <= 10) {
			templateName = "Frm_t05n20l09d10";
		} else if (t <= 15 && n <= 10 && l <= 3 && d <= 10) {
			templateName = "Frm_t15n10l03d10";
		} else if (t <= 15 && n <= 10 && l <= 5 && d <= 10) {
			templateName = "Frm_t15n10l05d10";
		} else if (t <= 15 && n <= 10 && l <= 9 && d <= 10) {
			templateName = "Frm_t15n10l09d10";
		}

		// The name returned comes from the first row of this chain that fits. Example: t=10, n=3,
		// l=2, d=1 fails every t<=5 row and matches t<=27, n<=15, l<=6, d<=20, giving
		// Frm_t27n15l06d20.
		if (t <= 5 && n <= 10 && l <= 3 && d <= 10) {
			templateName = "Frm_t05n10l03d10";
		} else if (t <= 5 && n <= 10 && l <= 5 && d <= 10) {
			templateName = "Frm_t05n10l05d10";
		} else if (t <= 5 && n <= 10 && l <= 9 && d <= 10) {
			templateName = "Frm_t05n10l09d10";
		} else if (t <= 5 && n <= 20 && l <= 3 && d <= 10) {
			templateName = "Frm_t05n20l03d10";
		} else if (t <= 5 && n <= 20 && l <= 5 && d <= 10) {
			templateName = "Frm_t05n20l05d10";
		} else if (t <= 5 && n <= 20 && l <= 9 && d <= 10) {
			templateName = "Frm_t05n20l09d10";
		} else if (t <= 27 && n <= 15 && l <= 6 && d <= 20) {
			templateName = "Frm_t27n15l06d20";
		} else if (t <= 27 && n <= 15 && l <= 40 && d <= 10) {
			templateName = "Frm_t27n15l40d10";
		} else if (t <= 27 && n <= 40 && l <= 6 && d <= 10) {
			templateName = "Frm_t27n40l06d10";
		} else if (t <= 60 && n <= 10 && l <= 3 && d <= 10) {
			templateName = "Frm_t60n10l03d10";
		} else if (t <= 60 && n <= 10 && l <= 5 && d <= 10) {
			templateName = "Frm_t60n10l05d10";
		} else if (t <= 60 && n <= 10 && l <= 9 && d <= 10) {
			templateName = "Frm_t60n10l09d10";
		} else if (t <= 60 && n <= 20 && l <= 3 && d <= 10) {
			templateName = "Frm_t60n20l03d10";
		} else if (t <= 60 && n <= 20 && l <= 5 && d <= 10) {
			templateName = "Frm_t60n20l05d10";
		} else if (t <= 60 && n <= 20 && l <= 9 && d <= 10) {
			templateName = "Frm_t60n20l09d10";
		} else if (t <= 99 && n <= 15 && l <= 6 && d <= 10) {
			templateName = "Frm_t99n15l06d10";
		} else if (t <= 99 && n <= 40 && l <= 40 && d <= 20) {
			templateName = "Frm_t99n40l40d20";
		} else if (t <= 99 && n <= 99 && l <= 40 && d <= 99) {
			templateName = "Frm_t99n99l40d99";
		}

		return templateName;
	}

	/**
	 * Builds a form alias from the name: each Chinese character becomes the first letter of its
	 * first pinyin reading, and other characters are kept. A random suffix follows, e.g. "Leave"
	 * gives "Leave_" plus six random characters.
	 */
	private String getAlias(String formName) {

		String alias = "";

		char[] arr = formName.toCharArray();
		for (int i = 0; i < arr.length; i++) {
			char c = arr[i];

			// Pinyin4j returns null for characters that are not Chinese, so those characters are
			// copied unchanged.
			String[] py = PinyinHelper.toHanyuPinyinStringArray(c); // 拼音，第一个代表
			if (py != null) {
				alias += py[0].substring(0, 1);
			} else {
				alias += c;
			}
		}

		// The random suffix keeps two forms with the same name from sharing workform names.
		alias += "_" + RandomStringUtils.randomAlphanumeric(6); // 加6位随机串

		return alias;
	}

	// 表单名
	private String getWorkformName(String alias) {

		// Prefixes "e_" and upper-cases the first character, e.g. "leave_x9Y8z7" gives
		// "e_Leave_x9Y8z7"; the alias is never empty because getAlias always adds a suffix.
		String name = "e_" + Character.toUpperCase(alias.charAt(0)) + alias.substring(1);
		return name;
	}

	//根据名称和版本获取工作表单
	public Workform getFormByNameAndVersion(String name, Integer version) {

		// Matches on name and version only, with no account filter, unlike the lookups above.
		String hql = "from com.ralnozo.oa.form.model.Workform wf where wf.name=? and wf.version=?";
		Workform workform = workformDao.findUnique(hql, name, version);
		return workform;
	}

	//同上，从页面名称中提取
	public Workform getFormByWorkPage(String page) {

		// Splits at the last "_V" because the alias's random part may itself contain "_V";
		// "e_Leave_x9Y8z7_V3" gives name "e_Leave_x9Y8z7" and version 3.
		int index = page.lastIndexOf("_V");
		String name = page.substring(0, index);
		Integer version = Integer.valueOf(page.substring(index + 2));

		String hql = "from com.ralnozo.oa.form.model.Workform wf where wf.name=? and wf.version=?";
		Workform workform = workformDao.findUnique(hql, name, version);
		return workform;
	}

}
