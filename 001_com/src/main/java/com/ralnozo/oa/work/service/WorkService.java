/*
 * Drives a document through its flow. A new instance of the flow's form class is kept in the
 * session with id -1 until newWorkSave stores it. It then moves step by step as Minutia handling
 * records are opened and closed by submit, return, recall, plus-sign, circulation and monitor
 * actions. Step changes go through intoNextStep or addOperators, which create the records, and
 * refreshNextoperators, which rebuilds the pending-handler names from the open records, so the
 * records and the names must stay in step. Permission checks rest on findCurMinu, canRead and
 * isManager, and the client gets form JSON with data, toolbar and a token.
 */
package com.ralnozo.oa.work.service;

import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnozo.oa.activex.service.WordEditorService;
import com.ralnozo.oa.base.config.DirConfig;
import com.ralnozo.oa.base.exception.BusinessException;
import com.ralnozo.oa.base.service.IdService;
import com.ralnozo.oa.base.service.PowerService;
import com.ralnozo.oa.base.util.AttachUtil;
import com.ralnozo.oa.base.util.Convert;
import com.ralnozo.oa.base.util.ImageUtil;
import com.ralnozo.oa.base.util.KeyWord;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.base.util.Verify;
import com.ralnozo.oa.dictionary.dao.WatersnDao;
import com.ralnozo.oa.dictionary.model.Watersn;
import com.ralnozo.oa.dictionary.service.DictionaryService;
import com.ralnozo.oa.filecab.dao.FolderDao;
import com.ralnozo.oa.filecab.model.Folder;
import com.ralnozo.oa.filecab.service.FilecabService;
import com.ralnozo.oa.flow.dao.ConsignDao;
import com.ralnozo.oa.flow.dao.DirectionDao;
import com.ralnozo.oa.flow.dao.FlowDao;
import com.ralnozo.oa.flow.dao.StepDao;
import com.ralnozo.oa.flow.model.Consign;
import com.ralnozo.oa.flow.model.Direction;
import com.ralnozo.oa.flow.model.Flow;
import com.ralnozo.oa.flow.model.Step;
import com.ralnozo.oa.flow.service.FlowService;
import com.ralnozo.oa.form.dao.ReferenceDao;
import com.ralnozo.oa.form.dao.WorkformDao;
import com.ralnozo.oa.form.model.Reference;
import com.ralnozo.oa.form.model.Workform;
import com.ralnozo.oa.form.service.FormService;
import com.ralnozo.oa.im.service.ImService;
import com.ralnozo.oa.organiz.dao.UserDao;
import com.ralnozo.oa.organiz.model.User;
import com.ralnozo.oa.organiz.service.OrganizService;
import com.ralnozo.oa.work.controller.FormExchange;
import com.ralnozo.oa.work.dao.BaseworkDao;
import com.ralnozo.oa.work.dao.MinutiaDao;
import com.ralnozo.oa.work.dao.WordbookDao;
import com.ralnozo.oa.work.dao.WorkDao;
import com.ralnozo.oa.work.model.Basework;
import com.ralnozo.oa.work.model.Minutia;
import com.ralnozo.oa.work.model.Work;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;

/**
 * 工作流引擎：新建、打开、编辑、提交、退回、收回、加签、传阅、并行、监控、附件和打印。
 * TaiWebServiceService调用的方法（getReferenceByWork(111)、newWorkOtherProcess、updateFrmxxx、
 * processAutoWatersnAndKeyword、sendMsg）没有登录会话，单位帐号取自工作id的前7位。
 */
@Component
@Transactional(rollbackFor = { Exception.class })
public class WorkService {

	@Autowired
	private BaseworkDao baseworkDao;
	@Autowired
	private WorkDao workDao;
	@Autowired
	private MinutiaDao minutiaDao;
	@Autowired
	private WordbookDao wordbookDao;
	@Autowired
	private FlowDao flowDao;
	@Autowired
	private StepDao stepDao;
	@Autowired
	private DirectionDao directionDao;
	@Autowired
	private ConsignDao consignDao;
	@Autowired
	private ReferenceDao referenceDao;
	@Autowired
	private WorkformDao workformDao;
	@Autowired
	private UserDao userDao;
	@Autowired
	private WatersnDao watersnDao;
	@Autowired
	private FolderDao folderDao;
	@Autowired
	private FormService formService;
	@Autowired
	private FlowService flowService;
	@Autowired
	private OrganizService organizService;
	@Autowired
	private PowerService powerService;
	@Autowired
	private IdService idService;
	@Autowired
	private DictionaryService dictionaryService;
	@Autowired
	private ImService imService;
	@Autowired
	private WordEditorService wordEditorService;
	@Autowired
	private FilecabService filecabService;
	@Autowired
	private Work000Service work000Service;

	// HQL prefix shared by every Minutia query here; callers append their where clause, which is
	// why it ends with a space.
	private static final String MINU = "from com.ralnozo.oa.work.model.Minutia minu ";
	// Lists every form element of one Workform; used for default values, the description and field
	// maps, and the client reference list.
	private static final String REF = "from com.ralnozo.oa.form.model.Reference re where re.workform.id=?";
	// Outgoing directions of a step; nextStepList and intoParallel append an order by target
	// sequence, while newWork uses it without ordering.
	private static final String DIR = "from com.ralnozo.oa.flow.model.Direction dir where dir.srcStep.id=?";

	// ********** 新建工作 **********//

	/**
	 * 创建工作：校验流程权限，生成新工作（id为-1）放入session，返回表单json
	 */
	public String createWork(Long flowid) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, NoSuchFieldException, SecurityException, IOException, DocumentException {
		return createNewWork(flowDao.get(flowid));
	}

	/**
	 * 按流程名称创建工作
	 */
	public String createWork000(String flowName) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, NoSuchFieldException, SecurityException, IOException, DocumentException {
		// The id prefix match limits the lookup to flows whose id starts with the current account
		// id; only a usable flow with no replacement qualifies.
		String hql = "from com.ralnozo.oa.flow.model.Flow flow where cast(flow.id as string) like (?) and flow.name=? and flow.usable=1 and flow.replaceid=null";
		return createNewWork(flowDao.findUnique(hql, SysContext.getAccountId() + "%", flowName));
	}

	private String createNewWork(Flow flow) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, IOException {
		// 流程可用，且当前用户在流程的发起人范围内
		if (flow == null || !Boolean.TRUE.equals(flow.getUsable()) || flow.getReplaceid() != null
				|| !organizService.getCurrentUserAllPowerid().contains(flow.getUsersid())) {
			throw new BusinessException("B002");
		}
		Basework work = newWork(flow, SysContext.getUser(), SysContext.getAccountId());
		HttpSession session = SysContext.getSession();
		session.removeAttribute("wordInfo"); // 清除session中的正文信息
		// The unsaved work lives in the session under basework; newWorkSave, attachWork and
		// deleteNewWorkAttachFiles all read it from there, so a session holds at most one new work
		// at a time.
		session.setAttribute("basework", work);
		return newWorkJson(work);
	}

	/**
	 * 向新流程转入：已结束工作的结束环节允许转入时，按描述复制字段、正文和附件到新工作
	 */
	public String intoNewFlow(String flowidStr, String oldWorkidStr) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, NoSuchFieldException, SecurityException, IOException,
			DocumentException {
		User user = SysContext.getUser();
		Basework work0 = getWork(Long.valueOf(oldWorkidStr));
		Step end = work0.getCurStep();
		// Entry is allowed only from an archived work whose end step permits moving on, whose
		// newflowsid list contains the target flow id, and which the user can read; any failure
		// gives B002.
		if (!Boolean.TRUE.equals(work0.getArched()) || !Boolean.TRUE.equals(end.getIntoNew())
				|| !inList(end.getNewflowsid(), flowidStr) || !canRead(work0, user.getId())) {
			throw new BusinessException("B002");
		}
		Flow flow = flowDao.get(Long.valueOf(flowidStr));
		if (flow == null || !Boolean.TRUE.equals(flow.getUsable())) {
			throw new BusinessException("B002");
		}
		HttpSession session = SysContext.getSession();
		session.removeAttribute("wordInfo");
		Basework work = newWork(flow, user, SysContext.getAccountId());
		work.setOriginid(work0.getId()); // 原工作
		// Copying runs after newWork has filled default values, so a copied value overwrites the
		// default of any field with a matching description.
		copyFieldsAndAttach(work0, work, end.getCopyfields(), Boolean.TRUE.equals(end.getCopyattach()));
		session.setAttribute("basework", work);
		return newWorkJson(work);
	}

	/**
	 * 生成新工作（未保存，id为-1），同TaiWebServiceService.newWork
	 */
	private Basework newWork(Flow flow, User creator, String accountId)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// The flow's workform value is a class name in the form template package; the instance is
		// the concrete Basework subclass whose fields hold this form's data.
		Class formClass = Class.forName("com.ralnozo.oa.form.template." + flow.getWorkform());
		Basework work = (Basework) formClass.newInstance();
		work.setAccountId(accountId);
		work.setId(-1L); // 新建公文的id为-1
		work.setFlow(flow);
		work.setWorkform(flow.getWorkform());
		// page combines form type and version, e.g. formtype doc with verform 3 gives doc_V3;
		// formService.getFormByWorkPage later uses it to find this exact form version.
		work.setPage(flow.getFormtype() + "_V" + flow.getVerform());
		work.setFormtitle(flow.getName());
		work.setCreator(creator);
		// The creator is set as both next operator and last operator, so nextoperators shows the
		// creator's name before any handling record exists.
		work.setNextoperators(creator.getName());
		work.setLastOp(creator);
		Date createtime = new Date();
		work.setCreatetime(createtime);
		work.setUpdatetime(createtime);

		// 当前环节：开始环节的下一环节，没有时取序号最小的环节（序号不能为0和99999）
		String hqlstep = "from com.ralnozo.oa.flow.model.Step step where step.flow.id=? and step.sequence=0";
		// Sequence 0 marks the start step; a flow without one cannot be started and fails with
		// B011.
		Step start = stepDao.findUnique(hqlstep, flow.getId());
		if (start == null) {
			throw new BusinessException("B011");
		}
		Step curStep = null;
		List<Direction> dirs = directionDao.find(DIR, start.getId());
		// With several directions out of the start step only the first returned one is used, since
		// DIR carries no order by here.
		if (dirs.size() != 0) {
			curStep = dirs.get(0).getTgtStep();
		} else {
			hqlstep = "from com.ralnozo.oa.flow.model.Step step where step.flow.id=? and step.sequence<>0 and step.sequence<>99999 order by step.sequence asc";
			curStep = stepDao.findUnique(hqlstep, flow.getId());
		}
		if (curStep == null) {
			throw new BusinessException("B011");
		}
		work.setCurStep(curStep);
		work.setStepstatus(2); // 草稿
		// A new work starts unlocked with idea true; arched false keeps it out of the archived
		// state that intoNewFlow and the intoNew button require.
		work.setUnlocked(true);
		work.setIdea(true);
		work.setArched(false);

		// 字段初始值
		Workform workform = formService.getFormByNameAndVersion(flow.getFormtype(), flow.getVerform());
		// Defaults come from each Reference: @creator and @department fill only fields whose name
		// starts with text, @createtime fills a text field as yyyy-MM-dd or any other field as a
		// date, and other values are parsed by the field's prefix.
		List<Reference> refList = referenceDao.find(REF, workform.getId());
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		for (Reference ref : refList) {
			String def = ref.getDefaultval();
			String field = ref.getField();
			if (def == null || def.equals("")) {
				continue;
			}
			if (def.equals("@creator") && field.indexOf("text") == 0) {
				work.setStringField(field, creator.getName());
			} else if (def.equals("@department") && field.indexOf("text") == 0) {
				work.setStringField(field, getDept(creator));
			} else if (def.equals("@createtime")) {
				if (field.indexOf("text") == 0) {
					work.setStringField(field, fmt.format(createtime));
				} else {
					work.setDateField(field, createtime);
				}
			} else if (field.indexOf("text") == 0) {
				work.setStringField(field, def);
			} else if (field.indexOf("date") == 0) {
				// An unparsable date or number default leaves the field unset instead of failing
				// creation.
				try {
					work.setDateField(field, fmt.parse(def));
				} catch (ParseException e) {
				}
			} else if (field.indexOf("number") == 0) {
				try {
					work.setNumberField(field, Double.parseDouble(def));
				} catch (NumberFormatException e) {
				}
			}
		}

		// 自动流水号预览（保存时才真正取号）
		String autowater = workform.getAutowater();
		// autowater has the form category-type; any other shape, such as no dash or two dashes,
		// skips the preview.
		if (autowater != null && autowater.split("-").length == 2) {
			String[] arr = autowater.split("-");
			String hqlwater = "from com.ralnozo.oa.dictionary.model.Watersn as ws where ws.corpid=? and ws.catesn=? and ws.typesn=?";
			Watersn watersn = watersnDao.findUnique(hqlwater, accountId, arr[0], arr[1]);
			if (watersn != null) {
				// The preview shows the next serial without reserving it: serialno 41 gives 42, so
				// filesn becomes typicalcode + year + 42; newWorkSave draws the real number.
				int no = Integer.valueOf(watersn.getSerialno()) + 1;
				work.setFilesn(watersn.getTypicalcode() + watersn.getYear() + no);
			}
		}

		newWorkOtherProcess(work);
		return work;
	}

	/**
	 * 新工作的表单json：表单、数据、工具栏、workinfo、reference、标题、令牌
	 */
	private String newWorkJson(Basework work) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		// Starts from the stored layout JSON and adds data values, the toolbar for flag 0,
		// workinfo, the reference list, the title and a fresh token to the same map before writing
		// it out.
		Map<String, Object> cccform = mapper.readValue(getFormjson(work), Map.class);
		cccformAddData(cccform, work);
		if ("common".equals("000")) {
			cccform.put("tbar", work000Service.getTbarForCreateWork(work));
		} else {
			cccform.put("tbar", getTbar(0, work));
		}
		cccform.put("workinfo", workinfo(work));
		cccform.put("reference", getReferenceList(work));
		cccform.put("title", work.getFormtitle());
		cccform.put("token", Token.generateAndSaveToken());
		return mapper.writeValueAsString(cccform);
	}

	/**
	 * 按描述复制原工作的字段（copyfields限定描述时只复制这些）、正文和附件，同Work000Service.copyFieldsAndAttach
	 */
	private void copyFieldsAndAttach(Basework work0, Basework work, String copyfields, boolean copyattach)
			throws DocumentException, IOException {
		String accountId = SysContext.getAccountId();
		// Fields are matched by description rather than by field name, since the two forms can
		// store the same item in different columns.
		Map<String, Reference> reMap0 = getReferenceByWork(work0);
		Map<String, Reference> reMap = getReferenceByWork(work);
		for (String descr : reMap0.keySet()) {
			// A description missing from the new form is skipped; when copyfields is non-empty
			// only the descriptions in that comma list are copied, e.g. copyfields A,B copies A
			// and B only.
			if (!reMap.containsKey(descr) || (copyfields != null && !copyfields.equals("") && !inList(copyfields, descr))) {
				continue;
			}
			String field0 = reMap0.get(descr).getField();
			String field = reMap.get(descr).getField();
			// The body field holds a file reference; the part after the last $ is the file name,
			// e.g. x$report.doc gives report.doc.
			if (descr.equals("正文")) {
				String value = work0.getStringField(field0);
				if (value == null || value.length() == 0) {
					continue;
				}
				// 正文文件名与WordEditorService.getCToken相同：截取前25个字符后转义
				String fileName = value.substring(value.lastIndexOf("$") + 1);
				String fn = fileName.length() > 25 ? fileName.substring(0, 25) : fileName;
				fn = StringEscapeUtils.escapeJava(fn).replace("\\", "%");
				// The stored body file is named workid + $ + escaped name in the account's word
				// directory. It is copied into the temp directory as - + user id + $ + name, and
				// wordInfo in the session records it so deleteNewWorkAttachFiles can find and
				// remove it.
				File file0 = new File(DirConfig.getWordDir(accountId), work0.getId() + "$" + fn);
				// If the old body file is gone, the field stays unset and no wordInfo is stored.
				if (file0.exists()) {
					String escapeFileName = "-" + SysContext.getUser().getId() + "$" + fn;
					FileCopyUtils.copy(file0, new File(DirConfig.getWordTempDir(accountId), escapeFileName));
					work.setStringField(field, fileName);
					Map wordInfo = new HashMap();
					wordInfo.put("escapeFileName", escapeFileName);
					wordInfo.put("field", field);
					wordInfo.put("fileNameFull", fileName);
					wordInfo.put("ok", true);
					SysContext.getSession().setAttribute("wordInfo", wordInfo);
				}
			} else if (field0.indexOf("text") != -1 && field.indexOf("text") != -1) {
				// Text copying uses a contains test, so longtext fields also match other text
				// fields, while number and date fields must start with their prefix on both sides.
				work.setStringField(field, work0.getStringField(field0));
			} else if (field0.indexOf("number") == 0 && field.indexOf("number") == 0) {
				work.setNumberField(field, work0.getNumberField(field0));
			} else if (field0.indexOf("date") == 0 && field.indexOf("date") == 0) {
				work.setDateField(field, work0.getDateField(field0));
			}
		}

		String xmlfile = work0.getXmlfile();
		// Attachments move the opposite way from newWorkSave, from the attachment directory into
		// the temp directory, because the new work is not stored yet.
		if (copyattach && xmlfile != null && xmlfile.length() > 0) {
			List attachList = AttachUtil.copyAttachCommon111(DirConfig.getCommonAttachDir(accountId),
					DirConfig.getCommonTempDir(accountId), AttachUtil.getAttachListCommon(xmlfile));
			Map<String, Reference> reMap111 = getReferenceByWork111(work0);
			for (int i = 0; i < attachList.size(); i++) {
				Map map = (Map) attachList.get(i);
				// Each copied attachment is stamped with the new work's current step.
				map.put("stepid", String.valueOf(work.getCurStep().getId()));
				if (map.containsKey("field")) { // 附件字段按描述对应到新表单
					Reference re0 = reMap111.get(map.get("field"));
					if (re0 != null && reMap.containsKey(re0.getDescr())) {
						map.put("field", reMap.get(re0.getDescr()).getField());
					} else {
						// An attachment whose field has no counterpart by description is kept as a
						// general attachment without a field.
						map.remove("field");
					}
				}
			}
			if (attachList.size() != 0) {
				work.setXmlfile(AttachUtil.xmlfileAddAttachListCommon(null, attachList));
			}
		}
	}

	/**
	 * 保存session中的新工作，返回工作id。同TaiWebServiceService.newWorkSave
	 */
	public long newWorkSave(Map fields, String subject, String importance, String urgency)
			throws DocumentException, IOException {
		HttpSession session = SysContext.getSession();
		Basework work = (Basework) session.getAttribute("basework");
		// Only an unsaved work with id -1 passes; after saving, the session entry is removed, so a
		// second call without a new createWork fails with B002.
		if (work == null || work.getId() > 0) {
			throw new BusinessException("B002");
		}
		String accountId = SysContext.getAccountId();
		// The real id is set before updateFrmxxx because moving rich-text images calls accountOf,
		// which takes the first seven characters of the id and cannot work on -1.
		long workid = idService.getDocId();
		work.setId(workid);
		work.setSubject(subject);
		work.setImportance(importance);
		work.setUrgency(urgency);
		work.setUpdatetime(new Date());
		Document docu = DocumentHelper.createDocument();
		docu.addElement("collections");
		work.setNotioncols(docu.asXML()); // 意见汇总
		// flowhistory starts with the current step in brackets followed by the creation line;
		// addHistory and intoNextStep append later entries.
		work.setFlowhistory("【" + work.getCurStep().getName() + "】\r\n ·" + format(work.getCreatetime()) + "  "
				+ work.getCreator().getName() + " -> 新建");

		updateFrmxxx(work, fields);

		// 自动流水号（取号，替换预览的号）
		Workform workform = formService.getFormByWorkPage(work.getPage());
		String autowater = workform.getAutowater();
		if (autowater != null && autowater.split("-").length == 2) {
			String[] arr = autowater.split("-");
			work.setFilesn(dictionaryService.generateWatersn(arr[0], arr[1]));
		}

		// 附件从临时目录拷贝到附件目录，附件字段改为拷贝后的附件
		String xmlfile = work.getXmlfile();
		if (xmlfile != null && xmlfile.length() != 0) {
			// copyAttachCommon returns the copied entries; if none come back the xml is set to
			// null rather than left listing temp files.
			List attachList = AttachUtil.copyAttachCommon(DirConfig.getCommonTempDir(accountId),
					DirConfig.getCommonAttachDir(accountId), AttachUtil.getAttachListCommon(xmlfile));
			work.setXmlfile(attachList.size() != 0 ? AttachUtil.xmlfileAddAttachListCommon(null, attachList) : null);
			// Field attachments are regrouped by field, and each field's value is rebuilt from the
			// copied entries, e.g. two entries for text5 become n1:r1:s:u&n2:r2:s:u.
			Map<String, List> attachMap = new HashMap<String, List>();
			for (int i = 0; i < attachList.size(); i++) {
				Map map = (Map) attachList.get(i);
				String field = (String) map.get("field");
				if (field != null) {
					if (!attachMap.containsKey(field)) {
						attachMap.put(field, new ArrayList());
					}
					attachMap.get(field).add(map);
				}
			}
			for (String field : attachMap.keySet()) {
				work.setStringField(field, attachValue(attachMap.get(field)));
			}
		}

		wordEditorService.copyWord(work); // 正文
		// Keyword extraction, auto title and filesn mirroring run once all field values and the
		// drawn filesn are final, just before the first save.
		processAutoWatersnAndKeyword(work);
		baseworkDao.save(work);

		// 拟稿人的第一条经办记录
		Minutia minu = newMinutia(workid, work.getCurStep().getId(), work.getCreator(), 0, false);
		minu.setStarttime(work.getCreatetime());
		minu.setSigned(true);
		minu.setSignintime(work.getUpdatetime());
		minutiaDao.save(minu);

		session.removeAttribute("basework");
		return workid;
	}

	/**
	 * 放弃新建工作时删除临时附件和临时正文
	 */
	public void deleteNewWorkAttachFiles() throws IOException, DocumentException {
		HttpSession session = SysContext.getSession();
		String accountId = SysContext.getAccountId();
		Basework work = (Basework) session.getAttribute("basework");
		// Only an unsaved work's temp attachments are removed; a stored work keeps its files in
		// the attachment directory.
		if (work != null && work.getId() <= 0) {
			AttachUtil.deleteAttachCommon(DirConfig.getCommonTempDir(accountId),
					AttachUtil.getAttachListCommon(work.getXmlfile()));
			session.removeAttribute("basework");
		}
		// The temp body file recorded in wordInfo is removed whether or not a basework was present
		// in the session.
		Map wordInfo = (Map) session.getAttribute("wordInfo");
		if (wordInfo != null) {
			File file = new File(DirConfig.getWordTempDir(accountId), (String) wordInfo.get("escapeFileName"));
			if (file.exists()) {
				file.delete();
			}
			session.removeAttribute("wordInfo");
		}
	}

	/**
	 * 新工作生成后的处理：000版本调用Work000Service.newWorkOtherProcess
	 */
	public void newWorkOtherProcess(Basework work) {
		if ("common".equals("000")) {
			work000Service.newWorkOtherProcess(work);
		}
	}

	// ********** 表单和字段 **********//

	/**
	 * 表单元素，key为描述descr
	 */
	public Map<String, Reference> getReferenceByWork(Basework work) {
		return getReferenceMap(work, true);
	}

	/**
	 * 表单元素，key为字段名field
	 */
	public Map<String, Reference> getReferenceByWork111(Basework work) {
		return getReferenceMap(work, false);
	}

	// Key collisions keep the last Reference read, so two elements with the same description leave
	// only one in the description-keyed map.
	private Map<String, Reference> getReferenceMap(Basework work, boolean byDescr) {
		Workform wf = formService.getFormByWorkPage(work.getPage());
		List<Reference> list = referenceDao.find(REF, wf.getId());
		Map<String, Reference> reMap = new HashMap<String, Reference>();
		for (Reference re : list) {
			reMap.put(byDescr ? re.getDescr() : re.getField(), re);
		}
		return reMap;
	}

	// Sends the client only field, descr, readonly, iscapital and formula for each element.
	private List getReferenceList(Basework work) {
		String hql = "select new map(re.field as field,re.descr as descr,re.readonly as readonly,re.iscapital as iscapital,re.formula as formula) from com.ralnozo.oa.form.model.Reference as re"
				+ " where re.workform.id=?";
		return referenceDao.find(hql, formService.getFormByWorkPage(work.getPage()).getId());
	}

	/**
	 * 工作的表单json（表单项和布局），没有时由旧表单转换并保存
	 */
	public String getFormjson(Basework work) throws IOException {
		Workform wf = formService.getFormByWorkPage(work.getPage());
		String formjson = wf.getFormjson();
		// A form without stored JSON is converted once from its page and written back, so later
		// calls read the stored copy.
		if (formjson == null || formjson.equals("")) {
			formjson = new FormExchange().formExchange(work.getPage());
			wf.setFormjson(formjson);
			workformDao.update(wf);
		}
		return formjson;
	}

	/**
	 * 把工作的字段值放入表单项的value（单选、多选组按itemId）
	 */
	public void cccformAddData(Map<String, Object> cccform, Basework work) {
		List items = (List) cccform.get("items");
		for (int i = 0; i < items.size(); i++) {
			Map item = (Map) items.get(i);
			// Items without name or itemId are skipped; filesn is a special item name, and other
			// names choose the getter by prefix (text or longtext, number, date).
			String name = itemName(item);
			if (name == null) {
				continue;
			}
			if (name.equals("filesn")) {
				item.put("value", work.getFilesn());
			} else if (name.indexOf("text") == 0 || name.indexOf("longtext") == 0) {
				item.put("value", work.getStringField(name));
			} else if (name.indexOf("number") == 0) {
				item.put("value", work.getNumberField(name));
			} else if (name.indexOf("date") == 0) {
				item.put("value", work.getDateField(name));
			}
		}
	}

	/**
	 * 客户端的字段值写入工作（fields可为null）；富文本中的临时图片移入图片目录
	 */
	public void updateFrmxxx(Basework work, Map<String, ?> fields) {
		if (fields == null) {
			return;
		}
		Map<String, Reference> reMap = getReferenceByWork111(work);
		for (String field : fields.keySet()) {
			Object value = fields.get(field);
			// Keys are field names as sent by the client; a key that is neither filesn nor starts
			// with a known prefix is ignored.
			if (field.equals("filesn")) {
				work.setFilesn(value == null ? null : String.valueOf(value));
			} else if (field.indexOf("text") == 0 || field.indexOf("longtext") == 0) {
				String v = null;
				if (value instanceof List) { // 多选组
					v = StringUtils.join((List) value, ",");
				} else if (value != null) {
					v = String.valueOf(value);
				}
				Reference re = reMap.get(field);
				// Images are moved only for htmleditor elements whose HTML still contains the temp
				// image path /upload/imageTemp/.
				if (v != null && re != null && "htmleditor".equals(re.getType()) && v.indexOf("/upload/imageTemp/") != -1) {
					v = moveImages(v, accountOf(work));
				}
				work.setStringField(field, v);
			} else if (field.indexOf("number") == 0) {
				work.setNumberField(field, Convert.toDouble(value));
			} else if (field.indexOf("date") == 0) {
				work.setDateField(field, Convert.toDate(value));
			}
		}
	}

	/**
	 * 同BulletinService.saveBulletin：临时图片移入图片目录并改写地址
	 */
	private String moveImages(String html, String accountId) {
		try {
			List<String> imageTempList = ImageUtil.findImageTemp(html);
			File tempDir = DirConfig.getImageTempDir(accountId);
			File dir = DirConfig.getImageDir(accountId);
			String tempPath = DirConfig.getImageTempPath(accountId);
			String path = DirConfig.getImagePath(accountId);
			for (String randomName : imageTempList) {
				// A name containing / or \ is skipped so each copy stays inside the image
				// directories.
				if (randomName.indexOf("/") != -1 || randomName.indexOf("\\") != -1) {
					continue;
				}
				File tempFile = new File(tempDir, randomName);
				// The src is rewritten to the permanent path even when the temp file no longer
				// exists.
				if (tempFile.exists()) {
					FileCopyUtils.copy(tempFile, new File(dir, randomName));
					tempFile.delete();
				}
				html = html.replace(tempPath + randomName, path + randomName);
			}
		} catch (IOException e) {
			// A failed copy aborts the whole save with B210.
			throw new BusinessException("B210");
		}
		return html;
	}

	/**
	 * 字号字段同步filesn；流程定义了标题时自动生成标题；按KeyWord描述填写归档检索的关键字
	 */
	public void processAutoWatersnAndKeyword(Basework work) {
		Map<String, Reference> reMap = getReferenceByWork(work);
		for (Reference re : reMap.values()) { // 自动字号的表单项名为filesn，其字段保存同一值
			if ("watersn000".equals(re.getType()) && work.getFilesn() != null && re.getField().indexOf("text") == 0) {
				work.setStringField(re.getField(), work.getFilesn());
			}
		}

		// 关键字：wjbt标题，ztc主题词，fwzh文号，bmdj密级，fwdw责任者，fwrq/发文日期形成时间
		Map<String, String> kwMap = KeyWord.getKeyWordMap();
		// KeyWord maps each archive key to a comma list of descriptions; every non-empty match is
		// applied in list order, so a later description overwrites an earlier one.
		for (String key : kwMap.keySet()) {
			for (String descr : kwMap.get(key).split(",")) {
				Reference re = reMap.get(descr);
				String value = re == null ? null : fieldText(work, re.getField());
				if (value == null || value.equals("")) {
					continue;
				}
				if (key.equals("doc_wjbt")) {
					work.setSubject(value);
				} else if (key.equals("doc_ztc")) {
					work.setFiledesc(value);
				} else if (key.equals("doc_wjbh")) {
					work.setDocsn(value);
				} else if (key.equals("doc_bmdj")) {
					work.setFileseculevel(value);
				} else if (key.equals("doc_zrz")) {
					work.setResponser(value);
				} else if (key.equals("doc_xcsj")) {
					// A formation-time value not in yyyy-MM-dd form is ignored.
					try {
						work.setFormationtime(new SimpleDateFormat("yyyy-MM-dd").parse(value));
					} catch (ParseException e) {
					}
				}
			}
		}

		// 自动标题：title1/3/5为表单描述，title2/4/6为文字
		Flow flow = work.getFlow();
		// The auto title runs only if at least one description slot (title1, title3, title5) is
		// set, and it then overrides any subject set by the keyword step above.
		if (flow != null && (flow.getTitle1() != null || flow.getTitle3() != null || flow.getTitle5() != null)) {
			String[] titles = { flow.getTitle1(), flow.getTitle2(), flow.getTitle3(), flow.getTitle4(),
					flow.getTitle5(), flow.getTitle6() };
			String subject = "";
			for (int i = 0; i < titles.length; i++) {
				if (titles[i] == null) {
					continue;
				}
				// Odd indexes are literal text; even indexes name a description whose field text
				// is inserted, e.g. title1 naming a field that holds Sales and title2 set to "
				// report" give "Sales report". A description not on the form adds nothing.
				if (i % 2 == 1) {
					subject += titles[i];
				} else if (reMap.containsKey(titles[i])) {
					String v = fieldText(work, reMap.get(titles[i]).getField());
					subject += v == null ? "" : v;
				}
			}
			// An all-empty result keeps the existing subject.
			if (!subject.equals("")) {
				work.setSubject(subject);
			}
		}
	}

	/**
	 * 字段值的文字形式（日期为yyyy-MM-dd）
	 */
	private String fieldText(Basework work, String field) {
		if (field.indexOf("text") == 0 || field.indexOf("longtext") == 0) {
			return work.getStringField(field);
		} else if (field.indexOf("number") == 0) {
			// Number fields are read raw as BigDecimal; stripTrailingZeros with toPlainString
			// turns 12.50 into 12.5 and 100 into 100 rather than 1E+2.
			BigDecimal v = (BigDecimal) work.getField(field);
			return v == null ? null : v.stripTrailingZeros().toPlainString();
		} else if (field.indexOf("date") == 0) {
			Date v = work.getDateField(field);
			return v == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(v);
		}
		return null;
	}

	// ********** 打开、编辑、保存 **********//

	/**
	 * 打开工作
	 */
	public String openWork(long workid, int workList) throws org.json.JSONException, IllegalArgumentException,
			SecurityException, IllegalAccessException, NoSuchFieldException, BusinessException, IOException,
			DocumentException {
		// readWork rejects a user who cannot read the work before any form data is built.
		Basework work = readWork(workid);
		// workList is the toolbar flag of getTbar and also picks the record that supplies
		// fillnotion: 6 uses the unread circulation record, any other value the current-step
		// record.
		Map cccform = workForm(work, workList);
		if ("common".equals("000")) {
			cccform.put("tbar", work000Service.getTbar(workList, work));
		} else {
			cccform.put("tbar", getTbar(workList, work));
		}
		cccform.put("token", Token.generateAndSaveToken());
		return new ObjectMapper().writeValueAsString(cccform);
	}

	/**
	 * 打开工作(手机端)：内容同openWork
	 */
	public String openWorkByTouch(long workid, int workList) throws org.json.JSONException,
			IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException,
			BusinessException, IOException, DocumentException {
		return openWork(workid, workList);
	}

	/**
	 * 工作的表单、数据、workinfo、附件列表和标题；传阅主送人（idea为false）看不到正文
	 */
	private Map<String, Object> workForm(Basework work, int workList) throws IOException, DocumentException {
		Long userid = SysContext.getUser().getId();
		Map<String, Object> cccform = new ObjectMapper().readValue(getFormjson(work), Map.class);
		cccformAddData(cccform, work);
		// A user holding a circulation record with idea false, as created from the
		// main-circulation field in workEncyclic000, gets every word-editor item hidden.
		Minutia ency = minutiaDao.findUnique(MINU + "where minu.docid=? and minu.user.id=? and minu.encyclic=1 and minu.idea=0",
				work.getId(), userid);
		if (ency != null) {
			List items = (List) cccform.get("items");
			for (int i = 0; i < items.size(); i++) {
				Map item = (Map) items.get(i);
				if ("tai_wordeditor".equals(item.get("xtype"))) {
					item.put("hidden", true);
				}
			}
		}

		// Unlike the new-work JSON, an opened form's workinfo also carries the history and the
		// formatted notion summary.
		Map workinfo = workinfo(work);
		workinfo.put("flowhistory", work.getFlowhistory());
		workinfo.put("notioncols", notionText(work.getNotioncols()));
		Minutia minu = workList == 6 ? findEncyMinu(work, userid) : findCurMinu(work, userid);
		workinfo.put("fillnotion", minu == null ? null : minu.getFillnotion());
		cccform.put("workinfo", workinfo);
		cccform.put("reference", getReferenceList(work));
		cccform.put("attachList", AttachUtil.getAttachListCommon(work.getXmlfile()));
		cccform.put("title", work.getFormtitle());
		return cccform;
	}

	private Map workinfo(Basework work) {
		Map workinfo = new HashMap();
		workinfo.put("workid", String.valueOf(work.getId()));
		workinfo.put("subject", work.getSubject());
		workinfo.put("importance", work.getImportance());
		workinfo.put("urgency", work.getUrgency());
		workinfo.put("filesn", work.getFilesn());
		workinfo.put("curStepName", work.getCurStep() == null ? null : work.getCurStep().getName());
		workinfo.put("stepstatus", work.getStepstatus());
		workinfo.put("limit", work.getLimit());
		return workinfo;
	}

	/**
	 * 意见汇总xml转为文字，同FilecabService.openWorkFile
	 */
	private String notionText(String xml) throws DocumentException {
		if (xml == null || xml.equals("")) {
			return "";
		}
		String notionStr = "";
		// Output per group is the title in brackets, then one line per item as " ·text(user
		// submittime)", all with CRLF line ends.
		List notionList = readXml(xml).getRootElement().elements("notion");
		for (int i = 0; i < notionList.size(); i++) {
			Element n = (Element) notionList.get(i);
			notionStr = notionStr + "【" + n.attributeValue("title") + "】\r\n";
			List itemList = n.elements("item");
			for (int j = 0; j < itemList.size(); j++) {
				Element im = (Element) itemList.get(j);
				notionStr = notionStr + " ·" + im.getText() + "(" + im.attributeValue("user") + " "
						+ im.attributeValue("submittime") + ") \r\n";
			}
		}
		return notionStr;
	}

	private Document readXml(String xml) throws DocumentException {
		// Empty input yields a fresh document with a collections root, so callers can add notions
		// to a work that has none yet.
		if (xml == null || xml.equals("")) {
			Document docu = DocumentHelper.createDocument();
			docu.addElement("collections");
			return docu;
		}
		SAXReader reader = new SAXReader();
		try {
			// DOCTYPE declarations are refused, so parsing stored XML cannot load external
			// entities.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(xml));
	}

	/**
	 * 更新工作主题、重要性、紧急度（拟稿人或当前办理人）
	 */
	public Map updateSubject(String workidStr, String subject, String importance, String urgency) {
		Basework work = getWork(Long.valueOf(workidStr));
		Long userid = SysContext.getUser().getId();
		// Either the creator or a user with an open handling record on the current step may change
		// these three values; fields and history stay as they are.
		if (!work.getCreator().getId().equals(userid) && findCurMinu(work, userid) == null) {
			throw new BusinessException("B002");
		}
		work.setSubject(subject);
		work.setImportance(importance);
		work.setUrgency(urgency);
		baseworkDao.update(work);
		Map result = new HashMap();
		result.put("code", 100);
		return result;
	}

	/**
	 * 编辑工作：当前办理人加编辑锁，其他在线用户锁定时返回90
	 */
	public Map workEdit(long workid) throws com.fasterxml.jackson.core.JsonParseException,
			com.fasterxml.jackson.databind.JsonMappingException, NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException, IOException {
		Basework work = getWork(workid);
		User user = SysContext.getUser();
		if (findCurMinu(work, user.getId()) == null) {
			throw new BusinessException("B002");
		}
		Map result = new HashMap();
		User locker = work.getLockedUser();
		// Another user's lock blocks editing (code 90) only while that user is online; a lock left
		// by an offline user is taken over.
		if (!Boolean.TRUE.equals(work.getUnlocked()) && locker != null && !locker.getId().equals(user.getId())
				&& imService.isOnlineUser(locker.getId())) {
			result.put("code", 90);
			return result;
		}
		// The lock is stored before the form is built; workSave, clearEditLock, the monitor unlock
		// and forward moves release it.
		work.setUnlocked(false);
		work.setLockedUser(user);
		baseworkDao.update(work);

		Map<String, Object> cccform = new ObjectMapper().readValue(getFormjson(work), Map.class);
		cccformAddData(cccform, work);
		List items = (List) cccform.get("items");
		// 环节限定了可编辑字段时，其余字段只读
		String editfields = work.getCurStep().getEditfields();
		// In draft (stepstatus 2) or without editfields every item stays editable; otherwise items
		// not in the comma list get readOnly, which editableFields enforces again on save.
		if (!Integer.valueOf(2).equals(work.getStepstatus()) && editfields != null && !editfields.equals("")) {
			for (int i = 0; i < items.size(); i++) {
				Map item = (Map) items.get(i);
				String name = itemName(item);
				if (name != null && !inList(editfields, name)) {
					item.put("readOnly", true);
				}
			}
		}
		result.put("code", 100);
		result.put("items", items);
		result.put("workinfo", workinfo(work));
		return result;
	}

	/**
	 * 保存编辑中的工作并解锁，同FilecabService.workFileSave
	 */
	public void workSave(long workid, Map fields) {
		Basework work = getWork(workid);
		User locker = work.getLockedUser();
		// Only the user holding the lock may save; an unlocked work or one locked by someone else
		// fails with B002.
		if (!Boolean.TRUE.equals(work.getUnlocked()) && locker != null
				&& locker.getId().equals(SysContext.getUser().getId())) {
			// Fields outside the step's editfields are dropped here, matching the readOnly items
			// workEdit sent.
			updateFrmxxx(work, editableFields(work, fields));
			processAutoWatersnAndKeyword(work);
			if ("common".equals("000")) {
				work000Service.workSaveOtherProcess000(work);
			}
			work.setUnlocked(true);
			work.setLockedUser(null);
			work.setUpdatetime(new Date());
			baseworkDao.update(work);
		} else {
			throw new BusinessException("B002");
		}
	}

	/**
	 * 环节限定了可编辑字段时，只留下这些字段和按公式计算的字段，其余是workEdit给出的只读项
	 */
	private Map editableFields(Basework work, Map fields) {
		String editfields = work.getCurStep().getEditfields();
		if (fields == null || Integer.valueOf(2).equals(work.getStepstatus()) || editfields == null
				|| editfields.equals("")) {
			return fields;
		}
		Map<String, Reference> reMap = getReferenceByWork111(work);
		// Works on a copy so the caller's map is unchanged; formula fields pass even when not
		// listed, e.g. editfields text1 with keys text1, text2 and formula field number3 keeps
		// text1 and number3.
		Map editable = new HashMap(fields);
		for (Object key : fields.keySet()) {
			Reference re = reMap.get(String.valueOf(key));
			boolean computed = re != null && re.getFormula() != null && !re.getFormula().equals("");
			if (!inList(editfields, String.valueOf(key)) && !computed) {
				editable.remove(key);
			}
		}
		return editable;
	}

	/**
	 * 清除当前用户对工作的编辑锁
	 */
	public void clearEditLock(long workid) {
		Basework work = baseworkDao.get(workid);
		// Only the lock holder's call clears the lock; for anyone else, or an id with no work,
		// nothing happens.
		if (work != null && work.getLockedUser() != null
				&& work.getLockedUser().getId().equals(SysContext.getUser().getId())) {
			work.setUnlocked(true);
			work.setLockedUser(null);
			baseworkDao.update(work);
		}
	}

	/**
	 * 清除用户所有的编辑锁（登录、注销时）
	 */
	public void clearEditLockByUser(Long userid) {
		// Uses the Work entity through WorkDao rather than Basework, and updates each locked row
		// separately.
		String hql = "from com.ralnozo.oa.work.model.Work w where w.lockedUser.id=? and w.unlocked=0";
		List<Work> list = workDao.find(hql, userid);
		for (Work work : list) {
			work.setUnlocked(true);
			work.setLockedUser(null);
			workDao.update(work);
		}
	}

	// ********** 环节和办理人信息 **********//

	/**
	 * 流程的所有环节（不含开始环节）
	 */
	public List getAllStep(long workid) {
		Basework work = readWork(workid);
		// Includes the end step but not the start step, ordered by sequence.
		String hql = "from com.ralnozo.oa.flow.model.Step step where step.flow.id=? and step.sequence<>0 order by step.sequence asc";
		List<Step> steps = stepDao.find(hql, work.getFlow().getId());
		List list = new ArrayList();
		for (Step step : steps) {
			list.add(stepItem(step));
		}
		return list;
	}

	/**
	 * 当前环节信息，以及可提交的下一环节和各环节的候选办理人
	 */
	public Map getCurStepOp(long workid) {
		Basework work = readWork(workid);
		Step curStep = work.getCurStep();
		Map step = stepItem(curStep);
		step.put("opistemp", curStep.getOpistemp());
		step.put("operatetype", curStep.getOperatetype());
		step.put("opAdd", curStep.getOpAdd());
		step.put("opOne", curStep.getOpOne());
		step.put("submitAdd", curStep.getSubmitAdd());
		step.put("submitText", curStep.getSubmitText());
		step.put("mustfields", curStep.getMustfields());
		step.put("notionMode", curStep.getNotionMode());
		step.put("notionNot", curStep.getNotionNot());
		step.put("backable", curStep.getBackable());
		step.put("backlast", curStep.getBacklast());
		step.put("plusSign", curStep.getPlusSign());
		step.put("plusType", curStep.getPlusType());
		step.put("encyclic", curStep.getEncyclic());

		List steps = new ArrayList();
		for (Step next : nextStepList(work)) {
			Map item = stepItem(next);
			item.put("opistemp", next.getOpistemp());
			List ops = new ArrayList();
			// Only steps that need handlers get candidates; end and parallel steps carry an empty
			// operators list.
			if (isWorkStep(next)) {
				for (Long opid : getOperators(work, next)) {
					Map op = new HashMap();
					op.put("id", String.valueOf(opid));
					// Names are loaded one user at a time through userDao for each candidate id.
					op.put("name", userDao.get(opid).getName());
					ops.add(op);
				}
			}
			item.put("operators", ops);
			steps.add(item);
		}
		Map result = new HashMap();
		result.put("code", 100);
		result.put("curStep", step);
		result.put("steps", steps);
		return result;
	}

	/**
	 * 当前环节未提交的办理人（查看办理人）
	 */
	public Map getCurOpNames(long workid) {
		Basework work = readWork(workid);
		List list = new ArrayList();
		for (Minutia minu : openMinutiae(work)) {
			Map op = new HashMap();
			op.put("id", String.valueOf(minu.getUser().getId()));
			op.put("name", minu.getUser().getName());
			op.put("signed", minu.getSigned());
			op.put("signintime", minu.getSignintime());
			list.add(op);
		}
		Map result = new HashMap();
		result.put("code", 100);
		// names is the stored nextoperators text, which shows delegated records as
		// assignee代consigner, while list is built directly from the open records.
		result.put("names", work.getNextoperators());
		result.put("list", list);
		return result;
	}

	/**
	 * 当前环节办理人姓名，逗号分隔
	 */
	public String getCurStepOpNames(long workid) {
		return curStepOpNames(readWork(workid), false);
	}

	/**
	 * 当前环节办理人，格式为“部门\姓名”，逗号分隔
	 */
	public String getCurStepOpNames000(long workid) {
		return curStepOpNames(readWork(workid), true);
	}

	private String curStepOpNames(Basework work, boolean withDept) {
		List<String> names = new ArrayList<String>();
		for (Minutia minu : openMinutiae(work)) {
			User u = minu.getUser();
			// With withDept a user who has a department path appears as path\name, e.g. position
			// Org\Sales\Clerk gives Org\Sales\name; without a path only the name is used.
			String dept = withDept ? getDept(u) : "";
			names.add(dept.equals("") ? u.getName() : dept + "\\" + u.getName());
		}
		return StringUtils.join(names, ",");
	}

	/**
	 * 传阅情况
	 */
	public Map getEncyclicInfo(long workid) {
		Basework work = readWork(workid);
		// Lists every circulation record of the work, read or not, in the order they were sent.
		String hql = "select new map(minu.user.name as name,minu.passtime as passtime,minu.submited as submited,minu.submittime as submittime,minu.submitnotion as notion) "
				+ MINU + "where minu.docid=? and minu.encyclic=1 order by minu.passtime asc";
		Map result = new HashMap();
		result.put("code", 100);
		result.put("list", minutiaDao.find(hql, work.getId()));
		return result;
	}

	// ********** 签收、意见、词库 **********//

	/**
	 * 签收
	 */
	public Map workSign(long workid) {
		Basework work = getWork(workid);
		// Signing needs the user's unsigned, unsubmitted non-circulation record on the current
		// step, otherwise B200; the reply carries the toolbar for flag 2.
		if (!sign(work)) {
			throw new BusinessException("B200");
		}
		Map result = new HashMap();
		result.put("code", 100);
		if ("common".equals("000")) {
			result.put("tbar", work000Service.getTbar(2, work));
		} else {
			result.put("tbar", getTbar(2, work));
		}
		return result;
	}

	/**
	 * 批量签收，跳过无待签收记录的工作
	 */
	public void workSignBatch(String idStr) {
		for (Long workid : idList(idStr)) {
			Basework work = baseworkDao.get(workid);
			if (work != null) {
				sign(work);
			}
		}
	}

	private boolean sign(Basework work) {
		Minutia minu = minutiaDao.findUnique(MINU + "where minu.docid=? and minu.stepid=? and minu.user.id=? and minu.signed=0 and minu.submited=0 and minu.encyclic=0",
				work.getId(), work.getCurStep().getId(), SysContext.getUser().getId());
		if (minu == null) {
			return false;
		}
		minu.setSigned(true);
		minu.setSignintime(new Date());
		minutiaDao.update(minu);
		if (!Integer.valueOf(3).equals(work.getStepstatus())) { // 被退回的工作保持3
			work.setStepstatus(1);
		}
		baseworkDao.update(work);
		return true;
	}

	/**
	 * 填写意见（workList为6时为传阅意见）
	 */
	public void fillNotion(long workid, int workList, String notion) {
		Basework work = getWork(workid);
		Long userid = SysContext.getUser().getId();
		// The draft notion stays on the user's own record and only enters the summary when
		// submitNotion runs at submit, return or after-read.
		Minutia minu = workList == 6 ? findEncyMinu(work, userid) : findCurMinu(work, userid);
		if (minu == null) {
			throw new BusinessException("B200");
		}
		minu.setFillnotion(notion);
		minutiaDao.update(minu);
	}

	/**
	 * 个人常用意见
	 */
	public List wordBook1() {
		String hql = "select new map(wb.item as item) from com.ralnozo.oa.work.model.Wordbook wb where wb.corpid=? and wb.creator.id=? order by wb.sequence asc";
		// corpid is an Integer column, so the account id string is converted; the personal list
		// ignores scope.
		return wordbookDao.find(hql, Integer.valueOf(SysContext.getAccountId()), SysContext.getUser().getId());
	}

	/**
	 * 单位公用意见
	 */
	public List wordBook2() {
		// Any non-zero scope counts as shared across the unit, whoever created the entry.
		String hql = "select new map(wb.item as item) from com.ralnozo.oa.work.model.Wordbook wb where wb.corpid=? and wb.scope<>0 order by wb.sequence asc";
		return wordbookDao.find(hql, Integer.valueOf(SysContext.getAccountId()));
	}

	// ********** 提交 **********//

	/**
	 * 工作提交：stepName选定下一环节（只有一个时可空，“结束”为结束环节），selectValue为选定的办理人（空时按环节定义计算）
	 */
	public Map workSubmit(String workidStr, int flag, String selectValue, Map fields, String stepName)
			throws DocumentException, ClassNotFoundException, InstantiationException, IllegalAccessException,
			IOException {
		Basework work = getWork(Long.valueOf(workidStr));
		User user = SysContext.getUser();
		Minutia curMinu = findCurMinu(work, user.getId());
		if (curMinu == null) {
			throw new BusinessException("B200");
		}
		Step curStep = work.getCurStep();
		// mergeOtherParallel clears parallelIds, which lifts this block for the merge step.
		if (work.getParallelIds() != null && !work.getParallelIds().equals("")
				&& Integer.valueOf(4).equals(curStep.getIsstart())) {
			throw new BusinessException("B202"); // 并行合并环节须先合并分支
		}
		// Fields are saved before the required-field check, so values sent with this submit count
		// toward it.
		if (fields != null) {
			updateFrmxxx(work, editableFields(work, fields));
			processAutoWatersnAndKeyword(work);
			if ("common".equals("000")) {
				work000Service.workSubmitOtherProcess000(work);
			}
		}
		// 必填字段
		for (String field : StringUtils.split(StringUtils.defaultString(curStep.getMustfields()), ",")) {
			// mustfields lists field names, not descriptions, and each must give non-empty text,
			// e.g. text1,date2 needs both filled.
			if (StringUtils.isEmpty(fieldText(work, field))) {
				throw new BusinessException("B100");
			}
		}

		// 下一环节
		List<Step> steps = nextStepList(work);
		// An empty stepName chooses the only candidate; otherwise the name must match a candidate
		// exactly, and with duplicate names the last match wins.
		Step nextStep = steps.size() == 1 && (stepName == null || stepName.equals("")) ? steps.get(0) : null;
		for (Step step : steps) {
			if (step.getName().equals(stepName)) {
				nextStep = step;
			}
		}
		if (nextStep == null) {
			throw new BusinessException("B202");
		}
		// 下一环节办理人
		List<Long> operators = new ArrayList<Long>();
		// End and parallel steps need no operators; for a work step an explicit selection replaces
		// the step's own rule, and an empty result aborts with B202 before anything has changed.
		if (isWorkStep(nextStep)) {
			if (selectValue != null && !selectValue.equals("")) {
				operators.addAll(organizService.getUsersByOrganizSelect(selectValue));
			} else {
				operators = getOperators(work, nextStep);
			}
			if (operators.size() == 0) {
				throw new BusinessException("B202");
			}
		}

		// 本人提交
		submitNotion(work, curMinu, curStep.getName(), curStep.getNotionfield());
		workProcess(work, curMinu, user);
		Map result = new HashMap();
		result.put("code", 100);
		result.put("workid", String.valueOf(work.getId()));

		// 本环节其他办理人：多人办理（operatetype为1）或有加签人时等待，否则关闭其他人的记录
		List<Minutia> others = openMinutiae(work);
		for (Minutia minu : others) {
			// One waiting record is enough: the work stays on this step and only the name list is
			// refreshed, and the last person to submit routes the work onward.
			if (Integer.valueOf(1).equals(curStep.getOperatetype()) || Boolean.TRUE.equals(minu.getPlusSign())) {
				refreshNextoperators(work);
				baseworkDao.update(work);
				return result;
			}
		}
		// In single-handler mode the remaining open records are deleted, so the other candidates
		// lose the work once one person submits.
		for (Minutia minu : others) {
			minutiaDao.delete(minu.getId());
		}

		// expired counts handling rounds: new records get the submitter's value plus one, e.g. the
		// creator's round 0 hands on records with 1.
		int expired = curMinu.getExpired() + 1;
		if (Integer.valueOf(3).equals(nextStep.getIsstart())) {
			intoParallel(work, user, expired, nextStep);
		} else if (Integer.valueOf(4).equals(nextStep.getIsstart())) {
			// 并行合并：主工作由提交人在合并环节合并后继续，分支工作在合并环节结束
			if (Boolean.TRUE.equals(work.getParallelMain())) {
				operators.add(user.getId());
			}
			intoNextStep(work, user, expired, nextStep, operators);
		} else {
			intoNextStep(work, user, expired, nextStep, operators);
			// The end step still passes through intoNextStep, which records it in history and
			// stepath without creating records, and endWork then archives the work.
			if (Integer.valueOf(99999).equals(nextStep.getSequence())) {
				endWork(work);
			}
		}
		return result;
	}

	/**
	 * 提交人的经办记录、流转记录、环节信息字段和经办人，同TaiWebServiceService.workProcess
	 */
	private void workProcess(Basework work, Minutia curMinu, User user) {
		Step curStep = work.getCurStep();
		Date now = new Date();
		curMinu.setSubmited(true);
		curMinu.setSubmittime(now);
		minutiaDao.update(curMinu);
		addHistory(work, user.getName() + " -> 提交");

		// 环节信息写入表单：部门、姓名、时间
		String dept = getDept(user);
		// The department written is the path after its first backslash, e.g. Org\Sales writes
		// Sales; each info field gets values appended with a space, so repeated submits
		// accumulate.
		appendField(work, curStep.getInfoDept(), dept.substring(dept.indexOf("\\") + 1), " ");
		appendField(work, curStep.getInfoName(), user.getName(), " ");
		appendField(work, curStep.getInfoTime(), format(now), " ");

		// transactors collects users of traceable steps only, while allTransactors collects every
		// submitter; canRead checks both.
		if (Boolean.TRUE.equals(curStep.getTraceable())) {
			work.setTransactors(addId(work.getTransactors(), user.getId()));
		}
		work.setAllTransactors(addId(work.getAllTransactors(), user.getId()));
		// Refreshing now drops the submitter's name from nextoperators, since that record is
		// submitted.
		refreshNextoperators(work);
		baseworkDao.update(work);
	}

	/**
	 * 进入下一环节：传阅字段、限期、stepath、各办理人的经办记录（委托时由被委托人办理）、消息。
	 * 同TaiWebServiceService.intoNextStepProcess
	 */
	private void intoNextStep(Basework work, User op, int expired, Step nextStep, List<Long> operators) {
		// Field-based circulation runs first, while curStep still points at the step being left,
		// so its records carry that step id.
		workEncyclic000(work, op);

		work.setLastOp(op);
		work.setLastStep(work.getCurStep());
		work.setCurStep(nextStep);
		work.setStepstatus(0);
		work.setUnlocked(true);
		work.setLockedUser(null);
		work.setUpdatetime(new Date());
		// backeduser is cleared on a forward move; workReturn sets it again.
		work.setBackeduser(null);

		// 限期：环节限期天数，或限期字段
		work.setLimit(null);
		// Limit days take priority; otherwise a positive number field is truncated, e.g. 3.7 gives
		// 3, and with neither the limit stays null.
		if (nextStep.getLimitDays() != null && nextStep.getLimitDays().intValue() > 0) {
			work.setLimit(nextStep.getLimitDays());
		} else if (nextStep.getLimitfield() != null && nextStep.getLimitfield().indexOf("number") == 0) {
			Double limit = work.getNumberField(nextStep.getLimitfield());
			if (limit != null && limit > 0) {
				work.setLimit(limit.intValue());
			}
		}
		String stepath = work.getStepath();
		String lastStepid = String.valueOf(work.getLastStep().getId());
		// stepath is a colon list of the ids of steps left, e.g. 11 and then 11:12; workReturn
		// checks targets against it and recall removes its last entry.
		work.setStepath(stepath != null && stepath.length() != 0 ? stepath + ":" + lastStepid : lastStepid);

		// Records are created before refreshNextoperators so the new handlers' names appear; an
		// empty operators list, as for the end step, creates none.
		List<Minutia> minus = addOperators(work, nextStep, operators, expired);
		work.setFlowhistory(work.getFlowhistory() + "\r\n【" + nextStep.getName() + "】");
		refreshNextoperators(work);
		baseworkDao.update(work);
		// Messages go out only when the target step's notifyarrvial is 1; delegated records notify
		// the assignee, since userIds reads each record's user.
		if (Integer.valueOf(1).equals(nextStep.getNotifyarrvial())) {
			sendMsg(op, userIds(minus), "【新工作】" + work.getSubject() + "@@@work:" + work.getId() + ":1");
		}
	}

	/**
	 * 结束：归档（结束环节归档方式为2时归入指定卷）
	 */
	private void endWork(Basework work) {
		Step end = work.getCurStep();
		// stepstatus 1 with arched true is the finished state; curStep stays on the end step,
		// which intoNewFlow and the intoNew button read.
		work.setStepstatus(1);
		work.setArched(true);
		// archtype 2 files the work in folder archdb with rootin 0 and marks that folder as not
		// empty.
		if (Integer.valueOf(2).equals(end.getArchtype()) && end.getArchdb() != null) {
			work.setFolderid(end.getArchdb());
			work.setRootin(0);
			Folder folder = folderDao.get(end.getArchdb());
			if (folder != null && folder.isIsempty()) {
				folder.setIsempty(false);
				folderDao.update(folder);
			}
		}
		// Archive fields default to the creator's name and the current time when the form did not
		// set them.
		if (work.getResponser() == null || work.getResponser().equals("")) {
			work.setResponser(work.getCreator().getName());
		}
		if (work.getFormationtime() == null) {
			work.setFormationtime(new Date());
		}
		baseworkDao.update(work);
	}

	/**
	 * 并行开始：经过并行开始环节，除第一条路径外每条路径复制出一个分支工作，各自进入路径的目标环节
	 */
	private void intoParallel(Basework work, User op, int expired, Step parStep)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		workEncyclic000(work, op);
		// stepath records the step being left before curStep moves to the parallel step;
		// intoNextStep then appends the parallel step, e.g. 11 becomes 11:12:13 when leaving 12
		// through parallel step 13.
		String stepath = work.getStepath();
		String curStepid = String.valueOf(work.getCurStep().getId());
		work.setStepath(stepath != null && stepath.length() != 0 ? stepath + ":" + curStepid : curStepid);
		work.setCurStep(parStep);

		// Directions are ordered by target sequence; the main work takes the first path and a copy
		// takes each of the others.
		List<Direction> dirs = directionDao.find(DIR + " order by dir.tgtStep.sequence asc", parStep.getId());
		if (dirs.size() == 0) {
			throw new BusinessException("B201");
		}
		String parallelIds = "";
		// Iterating backwards while prepending keeps parallelIds in path order, e.g. three paths
		// give :b1:b2, with b1 on the second path.
		for (int i = dirs.size() - 1; i >= 0; i--) {
			Step step = dirs.get(i).getTgtStep();
			Basework w = work;
			if (i != 0) {
				// A branch is a new instance of the same form class: copyProperties copies bean
				// properties and the loop copies the fields declared on that form subclass.
				w = (Basework) work.getClass().newInstance();
				BeanUtils.copyProperties(work, w);
				for (Field field : work.getClass().getDeclaredFields()) { // 表单字段
					field.setAccessible(true);
					field.set(w, field.get(work));
				}
				w.setId(idService.getDocId());
				// originid points at the main work, so canRead on a branch falls back to the main
				// work's readers.
				w.setOriginid(work.getId());
				w.setParallelMain(false);
				w.setParallelIds(null);
				// Each branch is saved before intoNextStep so its records and update refer to a
				// stored id.
				baseworkDao.save(w);
				parallelIds = ":" + w.getId() + parallelIds;
			}
			// Each path's operators come from that path's own step rule; a work step with nobody
			// aborts the whole parallel start.
			List<Long> operators = isWorkStep(step) ? getOperators(w, step) : new ArrayList<Long>();
			if (isWorkStep(step) && operators.size() == 0) {
				throw new BusinessException("B202");
			}
			intoNextStep(w, op, expired, step, operators);
		}
		// Only the main work gets parallelMain true and the branch list; workSubmit uses
		// parallelMain to keep the submitter on the merge step.
		work.setParallelMain(true);
		work.setParallelIds(parallelIds);
		baseworkDao.update(work);
	}

	/**
	 * 在并行合并环节合并分支：复制合并字段，汇总分支的意见和附件，删除分支。
	 * 分支未全部到达合并环节时返回90，overlook为true时不等待
	 */
	public Map mergeOtherParallel(String workidStr, boolean overlook) throws DocumentException, IOException {
		Basework work = getWork(Long.valueOf(workidStr));
		User user = SysContext.getUser();
		Step curStep = work.getCurStep();
		if (findCurMinu(work, user.getId()) == null || !Integer.valueOf(4).equals(curStep.getIsstart())) {
			throw new BusinessException("B002");
		}
		Map result = new HashMap();
		List<Basework> branches = new ArrayList<Basework>();
		List<String> unfinished = new ArrayList<String>();
		for (String id : StringUtils.split(StringUtils.defaultString(work.getParallelIds()), ":")) {
			Basework branch = baseworkDao.get(Long.valueOf(id));
			if (branch != null) {
				branches.add(branch);
				// A branch not yet on a merge step counts as unfinished; a branch id whose work no
				// longer exists is ignored.
				if (!Integer.valueOf(4).equals(branch.getCurStep().getIsstart())) {
					unfinished.add(branch.getCurStep().getName());
				}
			}
		}
		// Code 90 with the unfinished step names lets the caller ask again with overlook true.
		if (unfinished.size() != 0 && !overlook) {
			result.put("code", 90);
			result.put("unfinished", StringUtils.join(unfinished, ","));
			return result;
		}

		Map<String, Reference> reMap = getReferenceByWork(work);
		Document docu = readXml(work.getNotioncols());
		List attachList = AttachUtil.getAttachListCommon(work.getXmlfile());
		for (Basework branch : branches) {
			// 合并字段（描述或字段名）
			for (String m : StringUtils.split(StringUtils.defaultString(curStep.getMergefields()), ",")) {
				// mergefields entries may be descriptions or field names, e.g. a description
				// resolves to its field while text3 is used as given.
				String field = reMap.containsKey(m) ? reMap.get(m).getField() : m;
				if (field.indexOf("text") == 0 || field.indexOf("longtext") == 0) {
					String v = branch.getStringField(field);
					String v0 = work.getStringField(field);
					// Text from each branch is appended on a new line unless it equals the main
					// value; number and date values are overwritten, so the last branch with a
					// value wins.
					if (v != null && !v.equals("") && !v.equals(v0)) {
						work.setStringField(field, v0 == null || v0.equals("") ? v : v0 + "\r\n" + v);
					}
				} else if (field.indexOf("number") == 0 && branch.getNumberField(field) != null) {
					work.setNumberField(field, branch.getNumberField(field));
				} else if (field.indexOf("date") == 0 && branch.getDateField(field) != null) {
					work.setDateField(field, branch.getDateField(field));
				}
			}
			// 分支中新增的意见
			List notions = readXml(branch.getNotioncols()).getRootElement().elements("notion");
			for (int i = 0; i < notions.size(); i++) {
				Element n = (Element) notions.get(i);
				Element n0 = notionElement(docu, n.attributeValue("title"));
				// Items are compared by their full XML, so an item the main work already has (same
				// user, time and text) is not added twice.
				Set<String> items0 = new HashSet<String>();
				for (Object o : n0.elements("item")) {
					items0.add(((Element) o).asXML());
				}
				for (Object o : n.elements("item")) {
					if (!items0.contains(((Element) o).asXML())) {
						n0.add((Element) ((Element) o).clone());
					}
				}
			}
			// 分支中新增的附件
			List attachList1 = AttachUtil.getAttachListCommon(branch.getXmlfile());
			for (int i = 0; i < attachList1.size(); i++) {
				Map att = (Map) attachList1.get(i);
				// Attachments are deduplicated by name and real; files are not copied, since
				// branches list files in the same account attachment directory.
				if (indexOfAttach(attachList, att) == -1) {
					attachList.add(att);
				}
			}
			// Each branch and its records are deleted as soon as that branch is merged.
			deleteMinutiae(branch.getId());
			baseworkDao.delete(branch.getId());
		}
		work.setNotioncols(docu.asXML());
		work.setXmlfile(attachList.size() != 0 ? AttachUtil.xmlfileAddAttachListCommon(null, attachList) : null);
		// Clearing parallelIds lifts the submit block on the merge step.
		work.setParallelIds(null);
		work.setParallelMain(false);
		addHistory(work, user.getName() + " -> 合并");
		baseworkDao.update(work);
		result.put("code", 100);
		return result;
	}

	// ********** 退回、收回、加签 **********//

	/**
	 * 退回：selectValue为要退回的环节id，空或环节设为退回上一步时退回上一环节的办理人
	 */
	public Map workReturn(String workidStr, String selectValue, Map fields) {
		Basework work = getWork(Long.valueOf(workidStr));
		User user = SysContext.getUser();
		Minutia curMinu = findCurMinu(work, user.getId());
		Step curStep = work.getCurStep();
		// Returning needs an open record, a backable step and a previous step, so a work that has
		// never moved forward cannot be returned.
		if (curMinu == null || !Boolean.TRUE.equals(curStep.getBackable()) || work.getLastStep() == null) {
			throw new BusinessException("B002");
		}
		if (fields != null) {
			updateFrmxxx(work, editableFields(work, fields));
			processAutoWatersnAndKeyword(work);
		}
		Step target = work.getLastStep();
		// With backlast set the target is always the last step; otherwise a chosen step id must
		// appear in stepath, e.g. stepath 11:12 allows 11 or 12.
		if (selectValue != null && !selectValue.equals("") && !Boolean.TRUE.equals(curStep.getBacklast())) {
			target = stepDao.get(Long.valueOf(selectValue));
			if (target == null || !inList(work.getStepath().replace(":", ","), selectValue)) {
				throw new BusinessException("B202");
			}
		}
		// 退回给该环节提交过的办理人
		List<Long> operators = new ArrayList<Long>();
		// Returning to the previous step goes to whoever last sent the work on; an earlier step
		// goes back to everyone who submitted there, with repeat submissions removed and
		// circulation readers excluded.
		if (target.getId() == work.getLastStep().getId() && work.getLastOp() != null) {
			operators.add(work.getLastOp().getId());
		} else {
			String hql = "select distinct minu.user.id " + MINU + "where minu.docid=? and minu.stepid=? and minu.submited=1 and minu.encyclic=0";
			operators.addAll(minutiaDao.find(hql, work.getId(), target.getId()));
		}
		if (operators.size() == 0) {
			throw new BusinessException("B202");
		}

		// The returner's notion is recorded and the returner's record is closed before the other
		// open records on this step are removed.
		submitNotion(work, curMinu, curStep.getName(), curStep.getNotionfield());
		curMinu.setSubmited(true);
		curMinu.setSubmittime(new Date());
		minutiaDao.update(curMinu);
		for (Minutia minu : openMinutiae(work)) {
			minutiaDao.delete(minu.getId());
		}
		addHistory(work, user.getName() + " -> 退回");
		work.setBackStep(curStep);
		work.setLastOp(user);
		work.setLastStep(curStep);
		work.setCurStep(target);
		// stepstatus 3 marks a returned work; sign keeps it at 3, and recall refuses it because
		// recall needs 0.
		work.setStepstatus(3);
		work.setBackeduser(user.getId());
		work.setUnlocked(true);
		work.setLockedUser(null);
		work.setUpdatetime(new Date());
		// The new records continue from the returner's round plus one.
		List<Minutia> minus = addOperators(work, target, operators, curMinu.getExpired() + 1);
		work.setFlowhistory(work.getFlowhistory() + "\r\n【" + target.getName() + "】");
		refreshNextoperators(work);
		baseworkDao.update(work);
		sendMsg(user, userIds(minus), "【退回】" + work.getSubject() + "@@@work:" + work.getId() + ":1");
		Map result = new HashMap();
		result.put("code", 100);
		return result;
	}

	/**
	 * 收回：已发送且下一环节尚未签收的工作
	 */
	public Map workRecall(String workidStr) {
		Verify.idVerify(workidStr);
		if (!recall(getWork(Long.valueOf(workidStr)))) {
			throw new BusinessException("B002");
		}
		Map result = new HashMap();
		result.put("code", 100);
		return result;
	}

	/**
	 * 批量收回，跳过不能收回的工作
	 */
	public Map workRecallBatch(String idStr) {
		for (Long workid : idList(idStr)) {
			Basework work = baseworkDao.get(workid);
			if (work != null) {
				recall(work);
			}
		}
		Map result = new HashMap();
		result.put("code", 100);
		return result;
	}

	private boolean recall(Basework work) {
		User user = SysContext.getUser();
		Step lastStep = work.getLastStep();
		// Recall is only for the user who last sent the work, while it is still in the sent state
		// (stepstatus 0); sequences 88888 and 88889 on the current or last step also block it, as
		// in getTbar flag 3.
		if (lastStep == null || work.getLastOp() == null || !work.getLastOp().getId().equals(user.getId())
				|| !Integer.valueOf(0).equals(work.getStepstatus()) || work.getStepath() == null
				|| Integer.valueOf(88889).equals(work.getCurStep().getSequence())
				|| Integer.valueOf(88888).equals(lastStep.getSequence())
				|| Integer.valueOf(88889).equals(lastStep.getSequence())) {
			return false;
		}
		List<Minutia> list = openMinutiae(work);
		// Any signed record on the new step blocks recall.
		for (Minutia minu : list) {
			if (Boolean.TRUE.equals(minu.getSigned())) {
				return false;
			}
		}
		// The user's latest submitted record on the last step is reopened, and the new step's
		// records are deleted.
		Minutia own = minutiaDao.findUnique(MINU + "where minu.docid=? and minu.stepid=? and minu.user.id=? and minu.submited=1 and minu.encyclic=0 order by minu.submittime desc",
				work.getId(), lastStep.getId(), user.getId());
		if (own == null) {
			return false;
		}
		for (Minutia minu : list) {
			minutiaDao.delete(minu.getId());
		}
		own.setSubmited(false);
		own.setSubmittime(null);
		minutiaDao.update(own);

		// stepath末项即收回到的环节
		String stepath = work.getStepath();
		// stepath's last entry is the step being returned to; after removing it the new last entry
		// is the step before, e.g. 11:12 becomes 11 with lastStep 11, and 11 becomes null with
		// lastStep null.
		int index = stepath.lastIndexOf(":");
		stepath = index == -1 ? null : stepath.substring(0, index);
		work.setStepath(stepath);
		work.setCurStep(lastStep);
		work.setLastStep(stepath == null ? null : stepDao.get(Long.valueOf(stepath.substring(stepath.lastIndexOf(":") + 1))));
		// A reopened record with expired 0 is the creator's first one, so the work goes back to
		// draft (2); otherwise it is in progress (1).
		work.setStepstatus(Integer.valueOf(0).equals(own.getExpired()) ? 2 : 1);
		work.setUpdatetime(new Date());
		addHistory(work, user.getName() + " -> 收回");
		refreshNextoperators(work);
		baseworkDao.update(work);
		return true;
	}

	/**
	 * 加签：在当前环节为roleids中的人员增加经办记录
	 */
	public Map workPlusSign(String workidStr, String plusType, String roleids, Map fields) {
		Basework work = getWork(Long.valueOf(workidStr));
		User user = SysContext.getUser();
		Minutia curMinu = findCurMinu(work, user.getId());
		if (curMinu == null || !Boolean.TRUE.equals(work.getCurStep().getPlusSign())) {
			throw new BusinessException("B002");
		}
		if (fields != null) {
			updateFrmxxx(work, editableFields(work, fields));
			processAutoWatersnAndKeyword(work);
		}
		// Users who already hold an open record on this step are removed, so nobody gets a second
		// record.
		Set<Long> users = organizService.getUsersByOrganizSelect(roleids);
		for (Minutia minu : openMinutiae(work)) {
			users.remove(minu.getUser().getId());
		}
		// Added records keep the current round, since the work stays on the same step; plusSign
		// true makes workSubmit wait for them.
		List<Minutia> minus = addOperators(work, work.getCurStep(), new ArrayList<Long>(users), curMinu.getExpired());
		Date now = new Date();
		List<String> names = new ArrayList<String>();
		for (Minutia minu : minus) {
			minu.setPlusSign(true);
			minu.setPlusTime(now);
			minu.setF_PSUser(user);
			minu.setPlusType(Convert.toInt(plusType));
			minutiaDao.update(minu);
			names.add(minu.getUser().getName());
		}
		addHistory(work, user.getName() + " -> 加签：" + StringUtils.join(names, ","));
		refreshNextoperators(work);
		baseworkDao.update(work);
		sendMsg(user, userIds(minus), "【加签】" + work.getSubject() + "@@@work:" + work.getId() + ":1");
		Map result = new HashMap();
		result.put("code", 100);
		return result;
	}

	// ********** 传阅 **********//

	/**
	 * 传阅（环节允许传阅时由当前办理人）
	 */
	public Map workEncyclic(String workidStr, String roleids) {
		Basework work = getWork(Long.valueOf(workidStr));
		User user = SysContext.getUser();
		if (findCurMinu(work, user.getId()) == null || !Boolean.TRUE.equals(work.getCurStep().getEncyclic())) {
			throw new BusinessException("B002");
		}
		// Circulation by a handler gives recipients idea true, so they see the body.
		workEncyclic111(work, organizService.getUsersByOrganizSelect(roleids), true, user);
		Map result = new HashMap();
		result.put("code", 100);
		return result;
	}

	/**
	 * 再次传阅（传阅人）
	 */
	public Map workEncyclicEncyclic(String workidStr, String roleids) {
		Basework work = getWork(Long.valueOf(workidStr));
		User user = SysContext.getUser();
		// Any circulation record, read or not, allows passing the work on.
		if (minutiaDao.getTotal(MINU + "where minu.docid=? and minu.user.id=? and minu.encyclic=1", work.getId(), user.getId()) == 0) {
			throw new BusinessException("B002");
		}
		workEncyclic111(work, organizService.getUsersByOrganizSelect(roleids), true, user);
		Map result = new HashMap();
		result.put("code", 100);
		return result;
	}

	/**
	 * 阅毕
	 */
	public void workAfterRead(String workidStr) {
		Basework work = getWork(Long.valueOf(workidStr));
		if (!afterRead(work)) {
			throw new BusinessException("B200");
		}
	}

	/**
	 * 批量阅毕，跳过无待阅记录的工作
	 */
	public void workAfterReadBatch(String idStr) {
		for (Long workid : idList(idStr)) {
			Basework work = baseworkDao.get(workid);
			if (work != null) {
				afterRead(work);
			}
		}
	}

	private boolean afterRead(Basework work) {
		User user = SysContext.getUser();
		Minutia minu = findEncyMinu(work, user.getId());
		if (minu == null) {
			return false;
		}
		// The notion goes under the title 传阅 and into the field named by the flow's encyclic
		// setting.
		submitNotion(work, minu, "传阅", work.getFlow().getEncyclic());
		minu.setSubmited(true);
		minu.setSubmittime(new Date());
		minutiaDao.update(minu);
		addHistory(work, user.getName() + " -> 阅毕");
		baseworkDao.update(work);
		return true;
	}

	/**
	 * 按环节的传阅字段（人员姓名）传阅，主传阅字段的人员看不到正文。同TaiWebServiceService.workEncyclic000
	 */
	private void workEncyclic000(Basework work, User sender) {
		String encyfield = work.getCurStep().getEncyfield();
		if (encyfield == null || encyfield.equals("")) {
			return;
		}
		Map<String, Reference> reMap = getReferenceByWork111(work);
		for (String field : encyfield.split(",")) {
			// Only text or longtext fields present on the form are read; their values are name
			// lists resolved by findUserByNames in the work's own account.
			if ((field.indexOf("text") != 0 && field.indexOf("longtext") != 0) || !reMap.containsKey(field)) {
				continue;
			}
			// Users from the field described as a_mainEncyclic get idea false, which workForm uses
			// to hide the body editor.
			boolean idea = !reMap.get(field).getDescr().equals("a_mainEncyclic");
			Set<Long> set = new HashSet<Long>(findUserByNames(work.getStringField(field), accountOf(work)));
			if (!set.isEmpty()) {
				workEncyclic111(work, set, idea, sender);
			}
		}
	}

	/**
	 * 传阅，已有未阅记录的人员跳过。同TaiWebServiceService.workEncyclic111
	 */
	private void workEncyclic111(Basework work, Set<Long> userSet, boolean idea, User sender) {
		List<Minutia> list = minutiaDao.find(MINU + "where minu.docid=? and minu.submited=0 and minu.encyclic=1", work.getId());
		Set<Long> cur = new HashSet<Long>();
		for (Minutia minu : list) {
			cur.add(minu.getUser().getId());
		}
		List<String> names = new ArrayList<String>();
		List<String> ids = new ArrayList<String>();
		for (Long uid : userSet) {
			// A user with an unread circulation record is skipped, so repeated circulation does
			// not stack records; a user who has already read it gets a new one.
			if (cur.contains(uid)) {
				continue;
			}
			User encyUser = userDao.get(uid);
			// Circulation records use expired 0 and the current step id, and passtime equals their
			// start time.
			Minutia minu = newMinutia(work.getId(), work.getCurStep().getId(), encyUser, 0, true);
			minu.setPasstime(minu.getStarttime());
			minu.setIdea(idea);
			minutiaDao.save(minu);
			names.add(encyUser.getName());
			ids.add(String.valueOf(uid));
			work.setPassOperators(addId(work.getPassOperators(), uid));
		}
		// With nobody new, no history entry, save or message is made.
		if (ids.size() == 0) {
			return;
		}
		addHistory(work, "传阅给：" + StringUtils.join(names, ","));
		baseworkDao.update(work);
		sendMsg(sender, StringUtils.join(ids, ","), "【传阅】" + work.getSubject() + "@@@work:" + work.getId() + ":6");
	}

	// ********** 删除 **********//

	/**
	 * 删除工作：并行分支、经办记录、附件文件、正文文件和工作本身
	 */
	public void deleteWork(Basework work) throws IOException, DocumentException {
		String accountId = accountOf(work);
		// Branch works listed in parallelIds lose their records and rows first.
		for (String id : StringUtils.split(StringUtils.defaultString(work.getParallelIds()), ":")) {
			deleteMinutiae(Long.valueOf(id));
			baseworkDao.delete(Long.valueOf(id));
		}
		deleteMinutiae(work.getId());
		AttachUtil.deleteAttachCommon(DirConfig.getCommonAttachDir(accountId),
				AttachUtil.getAttachListCommon(work.getXmlfile()));
		// Body files are found by the workid$ prefix in the word directory, the same naming
		// copyFieldsAndAttach reads.
		final String prefix = work.getId() + "$";
		File[] words = DirConfig.getWordDir(accountId).listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.getName().startsWith(prefix);
			}
		});
		// listFiles returns null when the directory cannot be listed, which the loop guard covers.
		for (int i = 0; words != null && i < words.length; i++) {
			words[i].delete();
		}
		baseworkDao.delete(work.getId());
	}

	/**
	 * 删除自己的草稿
	 */
	public void workDelectDraftsBatch(String idStr) throws IOException, DocumentException {
		Long userid = SysContext.getUser().getId();
		for (Long workid : idList(idStr)) {
			Basework work = baseworkDao.get(workid);
			if (work == null) {
				continue;
			}
			// Each existing id must be the user's own draft (stepstatus 2); the first id that
			// fails stops the loop with B002, while ids with no work are skipped.
			if (!work.getCreator().getId().equals(userid) || !Integer.valueOf(2).equals(work.getStepstatus())) {
				throw new BusinessException("B002");
			}
			deleteWork(work);
		}
	}

	private void deleteMinutiae(long docid) {
		List<Minutia> list = minutiaDao.find(MINU + "where minu.docid=?", docid);
		for (Minutia minu : list) {
			minutiaDao.delete(minu.getId());
		}
	}

	// ********** 监控 **********//

	/**
	 * 监控：删除
	 */
	public Map workDelectMonitorBatch(String idStr) throws IOException, DocumentException {
		for (Basework work : monitorWorks(idStr)) {
			deleteWork(work);
		}
		Map result = new HashMap();
		result.put("code", 100);
		return result;
	}

	/**
	 * 监控：解锁
	 */
	public Map workUnlockMonitorBatch(String idStr) {
		for (Basework work : monitorWorks(idStr)) {
			work.setUnlocked(true);
			work.setLockedUser(null);
			baseworkDao.update(work);
		}
		Map result = new HashMap();
		result.put("code", 100);
		return result;
	}

	/**
	 * 监控：特送个人，当前环节改由新办理人办理
	 */
	public Map workSendMonitorBatch(String idStr, String newOperatorIdStr) {
		User user = SysContext.getUser();
		// The selection is resolved once and applied to every work in the batch.
		List<Long> operators = new ArrayList<Long>(organizService.getUsersByOrganizSelect(newOperatorIdStr));
		for (Basework work : monitorWorks(idStr)) {
			// Replacement records keep the round of the deleted ones; with no open records the
			// round is 1.
			int expired = 1;
			for (Minutia minu : openMinutiae(work)) {
				expired = minu.getExpired();
				minutiaDao.delete(minu.getId());
			}
			List<Minutia> minus = addOperators(work, work.getCurStep(), operators, expired);
			work.setStepstatus(0);
			work.setUnlocked(true);
			work.setLockedUser(null);
			refreshNextoperators(work);
			addHistory(work, user.getName() + " -> 特送个人：" + work.getNextoperators());
			baseworkDao.update(work);
			sendMsg(user, userIds(minus), "【新工作】" + work.getSubject() + "@@@work:" + work.getId() + ":1");
		}
		Map result = new HashMap();
		result.put("code", 100);
		return result;
	}

	/**
	 * 监控：特送环节，工作转到指定环节，由value选定（空时按环节定义）的人员办理
	 */
	public Map changeStep(long workid, String stepidStr, String value) {
		// monitorWorks limits this to monitors of the work's flow.
		Basework work = monitorWorks(String.valueOf(workid)).get(0);
		User user = SysContext.getUser();
		Step step = stepDao.get(Long.valueOf(stepidStr));
		if (step == null || step.getFlow().getId() != work.getFlow().getId()) {
			throw new BusinessException("B002");
		}
		List<Long> operators = new ArrayList<Long>();
		if (isWorkStep(step)) {
			if (value != null && !value.equals("")) {
				operators.addAll(organizService.getUsersByOrganizSelect(value));
			} else {
				operators = getOperators(work, step);
			}
			if (operators.size() == 0) {
				throw new BusinessException("B202");
			}
		}
		// The round is the last open record's expired plus one, or 1 without open records;
		// intoNextStep then moves the work to the chosen step, even one earlier in the flow.
		int expired = 1;
		for (Minutia minu : openMinutiae(work)) {
			expired = minu.getExpired() + 1;
			minutiaDao.delete(minu.getId());
		}
		addHistory(work, user.getName() + " -> 特送环节");
		intoNextStep(work, user, expired, step, operators);
		if (Integer.valueOf(99999).equals(step.getSequence())) {
			endWork(work);
		}
		Map result = new HashMap();
		result.put("code", 100);
		return result;
	}

	/**
	 * 监控：调整办理人，当前环节delopid的记录改由newopid办理
	 */
	public Map changeOperator(long workid, String delopid, String newopid) {
		Basework work = monitorWorks(String.valueOf(workid)).get(0);
		User user = SysContext.getUser();
		// Only an open non-circulation record of the named user on the current step can be
		// reassigned; its round carries over to the replacement records.
		Minutia del = minutiaDao.findUnique(MINU + "where minu.docid=? and minu.stepid=? and minu.user.id=? and minu.submited=0 and minu.encyclic=0",
				work.getId(), work.getCurStep().getId(), Long.valueOf(delopid));
		if (del == null) {
			throw new BusinessException("B200");
		}
		minutiaDao.delete(del.getId());
		List<Long> operators = new ArrayList<Long>(organizService.getUsersByOrganizSelect(newopid));
		List<Minutia> minus = addOperators(work, work.getCurStep(), operators, del.getExpired());
		refreshNextoperators(work);
		addHistory(work, user.getName() + " -> 调整办理人：" + work.getNextoperators());
		baseworkDao.update(work);
		sendMsg(user, userIds(minus), "【新工作】" + work.getSubject() + "@@@work:" + work.getId() + ":1");
		Map result = new HashMap();
		result.put("code", 100);
		return result;
	}

	/**
	 * 监控：催办当前环节未提交的办理人
	 */
	public Map workHastenMonitorBatch(String idStr) {
		User user = SysContext.getUser();
		for (Basework work : monitorWorks(idStr)) {
			List<Minutia> minus = openMinutiae(work);
			for (Minutia minu : minus) {
				// notifyflag marks each pending record as reminded, and every pending handler gets
				// the message.
				minu.setNotifyflag(true);
				minutiaDao.update(minu);
			}
			sendMsg(user, userIds(minus), "【催办】" + work.getSubject() + "@@@work:" + work.getId() + ":1");
		}
		Map result = new HashMap();
		result.put("code", 100);
		return result;
	}

	/**
	 * 当前用户监控的流程中的工作，否则B002
	 */
	private List<Basework> monitorWorks(String idStr) {
		Long userid = SysContext.getUser().getId();
		List<Basework> works = new ArrayList<Basework>();
		for (Long workid : idList(idStr)) {
			Basework work = getWork(workid);
			// One work outside the user's monitored flows aborts the whole batch before any
			// action.
			if (!isManager(work, userid)) {
				throw new BusinessException("B002");
			}
			works.add(work);
		}
		return works;
	}

	// ********** 附件 **********//

	/**
	 * 上传附件：新工作（workid≤0）存入临时目录，已有工作存入附件目录
	 */
	public ExtDirectFormPostResult uploadAttach(MultipartFile[] files, long workid) throws IOException {
		return saveAttach(files, workid, null);
	}

	/**
	 * 上传字段附件：附件同时记入字段值（name:real:stepid:userid，以&分隔）
	 */
	public ExtDirectFormPostResult uploadAttachField(MultipartFile[] files, long workid, String field,
			String addName) throws IOException {
		return saveAttach(files, workid, field);
	}

	private ExtDirectFormPostResult saveAttach(MultipartFile[] files, long workid, String field) throws IOException {
		String accountId = SysContext.getAccountId();
		User user = SysContext.getUser();
		Basework work = attachWork(workid);
		// Files for an unsaved work (id ≤ 0) go to the temp directory, from which newWorkSave
		// copies them; others go straight to the attachment directory.
		File dir = workid > 0 ? DirConfig.getCommonAttachDir(accountId) : DirConfig.getCommonTempDir(accountId);
		List attachList = AttachUtil.saveAttachCommon(files, dir);
		// stepid is 0 when the work has no current step.
		String stepid = work.getCurStep() != null ? String.valueOf(work.getCurStep().getId()) : "0";
		for (int i = 0; i < attachList.size(); i++) {
			Map map = (Map) attachList.get(i);
			map.put("stepid", stepid);
			map.put("userid", String.valueOf(user.getId()));
			if (field != null) {
				map.put("field", field);
			}
		}
		try {
			work.setXmlfile(AttachUtil.xmlfileAddAttachListCommon(work.getXmlfile(), attachList));
		} catch (Exception e) {
			// If the attachment XML cannot be updated, the files just saved are deleted so none
			// stay on disk without an entry.
			AttachUtil.deleteAttachCommon(dir, attachList);
			throw new BusinessException("B206");
		}
		ExtDirectFormPostResult result = new ExtDirectFormPostResult();
		if (field != null && attachList.size() != 0) {
			String value = work.getStringField(field);
			// The text null counts as empty; otherwise new entries are appended with &, e.g.
			// a:b:3:7 plus one upload becomes a:b:3:7&c:d:3:7.
			value = value == null || value.equals("") || value.equals("null") ? attachValue(attachList)
					: value + "&" + attachValue(attachList);
			work.setStringField(field, value);
			result.addResultProperty("value", value);
		}
		// An unsaved work is changed only in its session object.
		if (workid > 0) {
			baseworkDao.update(work);
		}
		result.setSuccess(true);
		result.addResultProperty("attachList", attachList);
		return result;
	}

	/**
	 * 下载附件：附件须在工作的附件记录中
	 */
	public void downloadAttach(String name, String real, long workid, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String accountId = SysContext.getAccountId();
		File dir;
		if (workid > 0) {
			Basework work = getWork(workid);
			Long userid = SysContext.getUser().getId();
			// Readers of the work may download, and so may file-cabinet readers when the work is
			// filed; the name and real pair must also be listed in the work's attachment XML.
			if (!canRead(work, userid) && !(work.getFolderid() != null && filecabService.isReader(work, userid))) {
				throw new BusinessException("B002");
			}
			Map att = new HashMap();
			att.put("name", name);
			att.put("real", real);
			if (indexOfAttach(AttachUtil.getAttachListCommon(work.getXmlfile()), att) == -1) {
				throw new BusinessException("B207");
			}
			dir = DirConfig.getCommonAttachDir(accountId);
		} else {
			// For an unsaved work there is no record to check, so only the directory check below
			// applies.
			dir = DirConfig.getCommonTempDir(accountId);
		}
		File file = new File(dir, name + real);
		// The resolved file must lie inside dir and be a regular file, so a pair that resolves
		// outside it, e.g. through ../, fails with B207.
		if (!file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath()) || !file.isFile()) {
			throw new BusinessException("B207");
		}
		try {
			AttachUtil.downloadCommon(dir, name, real, request, response);
		} catch (Exception e) {
			throw new BusinessException("B208");
		}
	}

	/**
	 * 删除附件
	 */
	public Map deleteAttach(List deleteList, long workid) throws IOException, DocumentException {
		return removeAttach(deleteList, workid, null);
	}

	/**
	 * 删除字段附件，同时从字段值中去掉
	 */
	public Map deleteAttachField(List deleteList, long workid, String field) throws IOException, DocumentException {
		return removeAttach(deleteList, workid, field);
	}

	private Map removeAttach(List deleteList, long workid, String field) throws IOException, DocumentException {
		String accountId = SysContext.getAccountId();
		Basework work = attachWork(workid);
		File dir = workid > 0 ? DirConfig.getCommonAttachDir(accountId) : DirConfig.getCommonTempDir(accountId);
		List attachList = AttachUtil.getAttachListCommon(work.getXmlfile());
		List removed = new ArrayList();
		for (int i = 0; i < deleteList.size(); i++) {
			// Delete entries are matched by name and real; unknown entries are ignored, so only
			// listed files are removed from disk.
			int index = indexOfAttach(attachList, (Map) deleteList.get(i));
			if (index != -1) {
				removed.add(attachList.remove(index));
			}
		}
		AttachUtil.deleteAttachCommon(dir, removed);
		work.setXmlfile(attachList.size() != 0 ? AttachUtil.xmlfileAddAttachListCommon(null, attachList) : null);
		if (field != null && work.getStringField(field) != null) {
			List<String> values = new ArrayList<String>();
			// Field values are rebuilt by dropping entries whose name:real was removed; split with
			// -1 keeps empty parts, e.g. n1: gives real as empty, and an emptied field becomes
			// null.
			for (String value : work.getStringField(field).split("&")) {
				String[] arr = value.split(":", -1);
				Map att = new HashMap();
				att.put("name", arr[0]);
				att.put("real", arr.length > 1 ? arr[1] : "");
				if (indexOfAttach(removed, att) == -1) {
					values.add(value);
				}
			}
			work.setStringField(field, values.size() != 0 ? StringUtils.join(values, "&") : null);
		}
		if (workid > 0) {
			baseworkDao.update(work);
		}
		Map result = new HashMap();
		result.put("code", 100);
		result.put("attachList", attachList);
		return result;
	}

	/**
	 * 附件所属工作：新工作取session中的basework；已有工作须为当前办理人、流程监控人或文件库编辑者
	 */
	private Basework attachWork(long workid) {
		if (workid <= 0) {
			// For an unsaved work the workid is ignored and the session copy is the one edited.
			Basework work = (Basework) SysContext.getSession().getAttribute("basework");
			if (work == null) {
				throw new BusinessException("B002");
			}
			return work;
		}
		Basework work = getWork(workid);
		Long userid = SysContext.getUser().getId();
		// An existing work allows current handlers, flow monitors, and file-cabinet editors when
		// the work is filed.
		if (findCurMinu(work, userid) == null && !isManager(work, userid)
				&& !(work.getFolderid() != null && filecabService.isEditor(work, userid))) {
			throw new BusinessException("B002");
		}
		return work;
	}

	private int indexOfAttach(List attachList, Map att) {
		// A missing real counts as empty, so entries with real absent and real empty match each
		// other.
		String key = att.get("name") + ":" + StringUtils.defaultString((String) att.get("real"));
		for (int i = 0; i < attachList.size(); i++) {
			Map map = (Map) attachList.get(i);
			if (key.equals(map.get("name") + ":" + StringUtils.defaultString((String) map.get("real")))) {
				return i;
			}
		}
		return -1;
	}

	private String attachValue(List attachList) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < attachList.size(); i++) {
			Map map = (Map) attachList.get(i);
			// Each entry is name:real:stepid:userid; a value missing from the map appears as the
			// text null.
			values.add(map.get("name") + ":" + map.get("real") + ":" + map.get("stepid") + ":" + map.get("userid"));
		}
		return StringUtils.join(values, "&");
	}

	// ********** 打印 **********//

	/**
	 * 打印：表单、数据、意见汇总和流转记录
	 */
	public Map workPrint(String workidStr) throws IOException {
		Basework work = readWork(Long.valueOf(workidStr));
		try {
			// 51 is not 6, so fillnotion comes from the user's current-step record.
			Map result = workForm(work, 51);
			result.put("code", 100);
			return result;
		} catch (DocumentException e) {
			throw new BusinessException("B203");
		}
	}

	/**
	 * 按Word模板打印：返回按描述的字段值，以及ActiveX控件下载模板用的cToken
	 */
	public Map workPrint111(String workidStr, String templateName) {
		Basework work = readWork(Long.valueOf(workidStr));
		// A template name with a path separator is refused, so the token can only name a file, not
		// a path.
		if (templateName == null || templateName.indexOf("/") != -1 || templateName.indexOf("\\") != -1) {
			throw new BusinessException("B002");
		}
		List data = new ArrayList();
		for (Reference re : getReferenceByWork(work).values()) {
			Map map = new HashMap();
			map.put("name", re.getDescr());
			map.put("value", fieldText(work, re.getField()));
			data.add(map);
		}
		Map result = new HashMap();
		result.put("code", 100);
		result.put("data", data);
		result.put("subject", work.getSubject());
		result.put("userId", String.valueOf(SysContext.getUser().getId()));
		// The template name is passed as two arguments, and the token is created for the print
		// action.
		result.put("cToken", wordEditorService.generateAndSaveCToken(work.getId(), templateName, templateName, "print", null));
		return result;
	}

	// ********** 用户、字典、消息 **********//

	/**
	 * 本单位可用用户中按姓名查找
	 */
	public User findUniqueUserByName(String name) {
		String hql = "from com.ralnozo.oa.organiz.model.User u where cast(u.id as string) like ? and u.name=? and u.usable='1'";
		// Matches a usable user whose id starts with the account id.
		return userDao.findUnique(hql, SysContext.getAccountId() + "%", name);
	}

	/**
	 * 姓名（可带部门路径，以，或,分隔）转为本单位可用用户的id
	 */
	public List<Long> findUserByNames(String names) {
		return findUserByNames(names, SysContext.getAccountId());
	}

	/**
	 * 同TaiWebServiceService.findUserByNames
	 */
	private List<Long> findUserByNames(String names, String accountId) {
		Set<Long> set = new HashSet<Long>();
		if (names == null || names.equals("")) {
			return new ArrayList<Long>();
		}
		String hql = "from com.ralnozo.oa.organiz.model.User u where cast(u.id as string) like ? and u.usable='1'";
		// All usable users of the account are loaded into a name map; with duplicate names the one
		// read last wins.
		List<User> userList = userDao.find(hql, accountId + "%");
		Map<String, Long> userMap = new HashMap<String, Long>();
		for (User u : userList) {
			userMap.put(u.getName(), u.getId());
		}
		// Splits on full-width or ASCII commas and keeps the part after the last backslash, e.g.
		// Org\Sales\A,B yields A and B; unknown names are dropped and the set removes repeats.
		for (String name : names.split("，|,")) {
			name = name.substring(name.lastIndexOf("\\") + 1);
			if (userMap.containsKey(name)) {
				set.add(userMap.get(name));
			}
		}
		return new ArrayList<Long>(set);
	}

	/**
	 * 字典条目内容
	 */
	public String getItembook(String cateid) {
		return (String) dictionaryService.getItembook(cateid).get("data");
	}

	/**
	 * 当前用户是否在字典条目的人员中
	 */
	public boolean isUserByItembook(String cateid) {
		String names = getItembook(cateid);
		String userName = SysContext.getUser().getName();
		for (String name : StringUtils.defaultString(names).split("，|,")) {
			// Each entry is compared without its department path, using the same splitting as
			// findUserByNames.
			if (name.substring(name.lastIndexOf("\\") + 1).equals(userName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 发送消息，同ImService.sendMsg
	 */
	public void sendMsg(User sendUser, String userids, String text) {
		imService.sendMsg(sendUser, userids, text);
	}

	// ********** 内部方法 **********//

	private Basework getWork(long workid) {
		Basework work = baseworkDao.get(workid);
		if (work == null) {
			throw new BusinessException("B101");
		}
		return work;
	}

	/**
	 * 取工作并校验阅读权限
	 */
	private Basework readWork(long workid) {
		Basework work = getWork(workid);
		if (!canRead(work, SysContext.getUser().getId())) {
			throw new BusinessException("B002");
		}
		return work;
	}

	/**
	 * 拟稿人、经办人、传阅人、有经办记录的人、流程监控人可以阅读；分支工作按主工作
	 */
	private boolean canRead(Basework work, Long userid) {
		// Null id lists join as the text null, which never matches an id; wrapping in commas stops
		// 7 from matching 17.
		String ids = "," + work.getTransactors() + "," + work.getAllTransactors() + "," + work.getPassOperators() + ",";
		if (work.getCreator().getId().equals(userid) || ids.indexOf("," + userid + ",") != -1
				|| minutiaDao.getTotal(MINU + "where minu.docid=? and minu.user.id=?", work.getId(), userid) != 0
				|| isManager(work, userid)) {
			return true;
		}
		// Branch works and works started by intoNewFlow have originid, so readers of the origin
		// can read them; the chain is followed until a work has no origin.
		Basework main = work.getOriginid() == null ? null : baseworkDao.get(work.getOriginid());
		return main != null && canRead(main, userid);
	}

	private boolean isManager(Basework work, Long userid) {
		// A work without a flow has no monitor.
		return work.getFlow() != null && flowService.managerFlow(userid).contains(work.getFlow().getId());
	}

	/**
	 * 以:分隔的工作id
	 */
	private List<Long> idList(String idStr) {
		List<Long> list = new ArrayList<Long>();
		// Ids are colon-separated, e.g. 101:102, and each is checked with Verify.idVerify before
		// conversion.
		for (String id : idStr.split(":")) {
			Verify.idVerify(id);
			list.add(Long.valueOf(id));
		}
		return list;
	}

	private String accountOf(Basework work) {
		// Takes the first seven characters of the id, e.g. 1234567000042 gives 1234567, so the id
		// must have at least seven characters.
		return String.valueOf(work.getId()).substring(0, 7);
	}

	/**
	 * 用户职位中的部门路径
	 */
	private String getDept(User user) {
		String pt = user.getPositiontext();
		if (pt == null) {
			return "";
		}
		// Uses only the first comma-separated position and drops its last segment, e.g.
		// Org\Sales\Clerk,Org\HR\Aide gives Org\Sales; a position without a backslash gives an
		// empty string.
		String pos = pt.split(",")[0];
		return pos.lastIndexOf("\\") == -1 ? "" : pos.substring(0, pos.lastIndexOf("\\"));
	}

	private String itemName(Map item) {
		return item.containsKey("name") ? (String) item.get("name") : (String) item.get("itemId");
	}

	private boolean inList(String list, String value) {
		// Comma-wrapped matching: inList("a,bc", "bc") is true and inList("a,bc", "b") false; a
		// null list is false.
		return list != null && ("," + list + ",").indexOf("," + value + ",") != -1;
	}

	private String addId(String ids, Long id) {
		if (ids == null || ids.length() == 0) {
			return String.valueOf(id);
		}
		// Adds an id only once, e.g. 5,7 plus 7 stays 5,7 and plus 9 gives 5,7,9.
		return inList(ids, String.valueOf(id)) ? ids : ids + "," + id;
	}

	private String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	private void addHistory(Basework work, String text) {
		// Each entry is a new CRLF line " ·yyyy-MM-dd HH:mm  text"; a null history starts from
		// empty.
		work.setFlowhistory(StringUtils.defaultString(work.getFlowhistory()) + "\r\n ·" + format(new Date()) + "  " + text);
	}

	/**
	 * 文字字段后追加内容
	 */
	private void appendField(Basework work, String field, String text, String separator) {
		// A null or non-text field name and empty text are ignored, so a step without that info
		// setting skips it.
		if (field == null || (field.indexOf("text") != 0 && field.indexOf("longtext") != 0) || text.equals("")) {
			return;
		}
		String value = work.getStringField(field);
		work.setStringField(field, value == null || value.length() == 0 ? text : value + separator + text);
	}

	/**
	 * 提交意见：填写的意见转为提交意见，加入意见汇总（按标题分组）和意见字段
	 */
	private void submitNotion(Basework work, Minutia minu, String title, String notionfield) {
		String notion = minu.getFillnotion();
		// A blank notion is skipped entirely and fillnotion stays as it is.
		if (notion == null || notion.trim().equals("")) {
			return;
		}
		String name = minu.getUser().getName();
		String time = format(new Date());
		minu.setSubmitnotion(notion);
		// The fill notion is cleared once it moves to submitnotion, so a later submit does not
		// repeat it.
		minu.setFillnotion(null);
		try {
			Document docu = readXml(work.getNotioncols());
			Element item = notionElement(docu, title).addElement("item");
			item.addAttribute("user", name);
			item.addAttribute("submittime", time);
			item.setText(notion);
			work.setNotioncols(docu.asXML());
		} catch (DocumentException e) {
			throw new BusinessException("B203");
		}
		// The notion field gets "notion  name time" on a new line after any existing text.
		appendField(work, notionfield, notion + "  " + name + " " + time, "\r\n");
	}

	private Element notionElement(Document docu, String title) {
		Element root = docu.getRootElement();
		// Groups are found by exact title; an unknown title adds a new notion group at the end.
		for (Object o : root.elements("notion")) {
			if (title.equals(((Element) o).attributeValue("title"))) {
				return (Element) o;
			}
		}
		Element n = root.addElement("notion");
		n.addAttribute("title", title);
		return n;
	}

	/**
	 * 当前环节中用户未提交的办理记录（不含传阅）
	 */
	private Minutia findCurMinu(Basework work, Long userid) {
		// A work without a current step has no handler.
		if (work.getCurStep() == null) {
			return null;
		}
		return minutiaDao.findUnique(MINU + "where minu.docid=? and minu.stepid=? and minu.user.id=? and minu.submited=0 and minu.encyclic=0",
				work.getId(), work.getCurStep().getId(), userid);
	}

	/**
	 * 用户未阅的传阅记录
	 */
	private Minutia findEncyMinu(Basework work, Long userid) {
		return minutiaDao.findUnique(MINU + "where minu.docid=? and minu.user.id=? and minu.submited=0 and minu.encyclic=1",
				work.getId(), userid);
	}

	/**
	 * 当前环节所有未提交的办理记录（不含传阅）
	 */
	private List<Minutia> openMinutiae(Basework work) {
		// Ordered by id, so names and messages follow the order in which records were created.
		return minutiaDao.find(MINU + "where minu.docid=? and minu.stepid=? and minu.submited=0 and minu.encyclic=0 order by minu.id asc",
				work.getId(), work.getCurStep().getId());
	}

	/**
	 * 下一步操作人：当前环节未提交的办理人姓名，委托办理时为“被委托人代委托人”
	 */
	private void refreshNextoperators(Basework work) {
		List<String> names = new ArrayList<String>();
		for (Minutia minu : openMinutiae(work)) {
			Consign consign = minu.getConsign();
			// A delegated record shows assignee代consigner, built from the record's user and the
			// consign's consigner.
			names.add(consign != null ? minu.getUser().getName() + "代" + consign.getConsigner().getName()
					: minu.getUser().getName());
		}
		work.setNextoperators(StringUtils.join(names, ","));
	}

	private String userIds(List<Minutia> minus) {
		List<String> ids = new ArrayList<String>();
		for (Minutia minu : minus) {
			ids.add(String.valueOf(minu.getUser().getId()));
		}
		return StringUtils.join(ids, ",");
	}

	/**
	 * 新的经办记录（未保存）
	 */
	private Minutia newMinutia(long docid, long stepid, User user, int expired, boolean encyclic) {
		// Flags start false and counters at 0, with idea true so the body is shown; callers
		// override starttime, signed, idea or passtime as needed.
		Minutia minu = minutiaDao.newEntity();
		minu.setDocid(docid);
		minu.setStepid(stepid);
		minu.setUser(user);
		minu.setStarttime(new Date());
		minu.setSigned(false);
		minu.setSubmited(false);
		minu.setExpired(expired);
		minu.setEncyclic(encyclic);
		minu.setPlusSign(false);
		minu.setHaschecked(false);
		minu.setIdea(true);
		minu.setNotifyflag(false);
		minu.setMaxtime(0L);
		minu.setUsedtime(0L);
		minu.setHoldtime(0L);
		minu.setHold(false);
		return minu;
	}

	/**
	 * 为办理人生成并保存经办记录；办理人当天有有效委托时由被委托人办理
	 */
	private List<Minutia> addOperators(Basework work, Step step, List<Long> operators, int expired) {
		String hql = "from com.ralnozo.oa.flow.model.Consign c where c.consigner.id=? and (c.trustAll=1 or c.trustFlows like ?) and (? between c.startDate and c.endDate) and c.status=1";
		// The date is set to midnight so it is compared with the consign's start and end dates as
		// a day.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		List<Minutia> minus = new ArrayList<Minutia>();
		for (Long opid : operators) {
			// A delegation applies when the consign is active (status 1), covers all flows or
			// lists this flow id in trustFlows, and today lies in its range; the record then goes
			// to the assignee with the consign attached.
			Consign consign = consignDao.findUnique(hql, opid, "%" + work.getFlow().getId() + "%", cal.getTime());
			Minutia minu = newMinutia(work.getId(), step.getId(), consign != null ? consign.getAssignee() : userDao.get(opid), expired, false);
			minu.setConsign(consign);
			try {
				minutiaDao.save(minu);
			} catch (Exception e) {
				// A failed save aborts with B205.
				throw new BusinessException("B205");
			}
			minus.add(minu);
		}
		return minus;
	}

	/**
	 * 需要办理人的环节（不是结束、并行开始、并行合并）
	 */
	private boolean isWorkStep(Step step) {
		return !Integer.valueOf(99999).equals(step.getSequence()) && !Integer.valueOf(3).equals(step.getIsstart())
				&& !Integer.valueOf(4).equals(step.getIsstart());
	}

	private Map stepItem(Step step) {
		Map item = new HashMap();
		item.put("id", String.valueOf(step.getId()));
		item.put("name", step.getName());
		return item;
	}

	/**
	 * 可提交的下一环节：自由流为开始环节以外的所有环节，否则为满足条件的路径的目标环节（都不满足时全部）。
	 * 同TaiWebServiceService.isFree、nextSteps
	 */
	private List<Step> nextStepList(Basework work) {
		List<Step> list = new ArrayList<Step>();
		// A free flow may go to any step except the start, including the end step.
		if (Boolean.TRUE.equals(work.getFlow().getIsfree())) {
			String hql = "from com.ralnozo.oa.flow.model.Step step where step.flow.id=? and step.sequence<>0 order by step.sequence asc";
			list.addAll(stepDao.find(hql, work.getFlow().getId()));
			return list;
		}
		List<Direction> dirs = directionDao.find(DIR + " order by dir.tgtStep.sequence asc", work.getCurStep().getId());
		if (dirs.size() == 0) {
			throw new BusinessException("B201");
		}
		for (Direction dir : dirs) {
			boolean condi = true;
			// A direction may carry two conditions: with both set, isand 同时 needs both and 或者
			// either, while any other isand uses only the first; a direction without conditions
			// always qualifies.
			if (dir.getDomain1() != null && dir.getDomain1().length() > 0) {
				condi = condition(dir.getDomain1(), dir.getCompare1(), dir.getValue1(), work);
				if (dir.getDomain2() != null && dir.getDomain2().length() > 0) {
					boolean condi2 = condition(dir.getDomain2(), dir.getCompare2(), dir.getValue2(), work);
					if ("同时".equals(dir.getIsand())) {
						condi = condi && condi2;
					} else if ("或者".equals(dir.getIsand())) {
						condi = condi || condi2;
					}
				}
			} else if (dir.getDomain2() != null && dir.getDomain2().length() > 0) {
				condi = condition(dir.getDomain2(), dir.getCompare2(), dir.getValue2(), work);
			}
			// A single direction is always taken, and if none qualify every target is offered.
			if (condi || dirs.size() == 1) {
				list.add(dir.getTgtStep());
			}
		}
		if (list.size() == 0) {
			for (Direction dir : dirs) {
				list.add(dir.getTgtStep());
			}
		}
		return list;
	}

	/**
	 * 路径条件，同TaiWebServiceService.condition
	 */
	private boolean condition(String domain, String compare, String value, Basework work) {
		boolean codi = true;
		try {
			// The field's Java type selects the comparison; any exception, such as an unknown
			// field or a non-numeric value, leaves the condition true, as do null operands.
			Class domainClass = work.getFieldType(domain);
			if (domainClass.isAssignableFrom(BigDecimal.class)) {
				Double b1 = work.getNumberField(domain);
				if (b1 == null || value == null || compare == null) {
					return codi;
				}
				// Numbers compare as doubles, e.g. field value 1500 with 大于 and value 1000 gives
				// true.
				int c = b1.compareTo(new Double(value));
				if (compare.equals("大于")) {
					codi = c > 0;
				} else if (compare.equals("大于或等于")) {
					codi = c >= 0;
				} else if (compare.equals("等于")) {
					codi = c == 0;
				} else if (compare.equals("小于")) {
					codi = c < 0;
				} else if (compare.equals("小于或等于")) {
					codi = c <= 0;
				}
			} else if (domainClass.isAssignableFrom(String.class)) {
				String dv = work.getStringField(domain);
				if (dv == null || compare == null || value == null) {
					return codi;
				}
				if (compare.equals("包含")) {
					codi = dv.indexOf(value) != -1;
				} else if (compare.equals("不包含")) {
					codi = dv.indexOf(value) == -1;
				}
			}
		} catch (Exception e) {
		}
		return codi;
	}

	/**
	 * 环节的办理人：限定拟稿人、按权限取人（可限定与拟稿人同部门），没有时取办理人字段中的姓名。
	 * 同TaiWebServiceService.getOperators111
	 */
	private List<Long> getOperators(Basework work, Step step) {
		List<Long> operators = new ArrayList<Long>();
		// Only the two low bits of befellow are read: 2 or 3 means the creator alone, and 1
		// filters by the creator's department, e.g. 6 gives 2 and 5 gives 1.
		int befellow = step.getBefellow() == null ? 0 : step.getBefellow() % 4; // 4以上的位未使用
		if (befellow >= 2) { // 限定为拟稿人
			operators.add(work.getCreator().getId());
		} else {
			operators = powerService.getUsers(step.getOperatorsid());
			if (befellow == 1) { // 限定为同部门
				operators = operatorsFilterBySamedept(operators, work.getCreator().getId());
			}
		}
		String opfield = step.getOpfield();
		// The operator field, a text field of names, is used only when the rule yields nobody.
		if (operators.size() == 0 && opfield != null && (opfield.indexOf("text") == 0 || opfield.indexOf("longtext") == 0)) {
			operators = findUserByNames(work.getStringField(opfield), accountOf(work));
		}
		return operators;
	}

	/**
	 * 取与拟稿人部门最近的办理人，同TaiWebServiceService.operatorsFilterBySamedept
	 */
	private List<Long> operatorsFilterBySamedept(List<Long> operators, Long userid) {
		List<Long> operators2 = new ArrayList<Long>();
		for (String chain : organizService.getDeptChain(userid)) {
			// Each creator department chain is colon-separated; levels are tried from index 0, and
			// the first level at which any operator's chains hold that entry at the same index
			// decides, keeping those operators.
			String[] arr = chain.split(":");
			List<Long> operators1 = new ArrayList<Long>();
			for (int j = 0; j < arr.length && operators1.size() == 0; j++) {
				for (Long op : operators) {
					String ds = "";
					for (String chain1 : organizService.getDeptChain(op)) {
						String[] arr1 = chain1.split(":");
						if (j < arr1.length) {
							ds += arr1[j] + ",";
						}
					}
					if (ds.indexOf(arr[j]) != -1) {
						operators1.add(op);
					}
				}
			}
			operators2.addAll(operators1);
		}
		return operators2;
	}

	/**
	 * 工具栏按钮（通用版本），flag：0新建，1待签收，2在办，3已发，4草稿，5监控，6传阅，7其他并行分支，51只读
	 */
	private List getTbar(int flag, Basework work) {
		List tbar = new ArrayList();
		Step curStep = work.getCurStep();
		boolean tail = true; // 打印、意见一览、流程跟踪
		// Flag 7 closes through otherParallelClose instead of close.
		addButton(tbar, "返回", "work-close", flag == 7 ? "otherParallelClose" : "close");
		switch (flag) {
		case 0:
			addButton(tbar, "保存", "work-save", "save");
			addButton(tbar, "提交", "work-submit", "submit");
			// New and pending-sign forms get no print, notion overview or history buttons.
			tail = false;
			break;
		case 1:
			addButton(tbar, "签收", "work-signed", "sign");
			tail = false;
			break;
		case 2:
		case 4:
			// Drafts (4) can always be edited, in-progress works (2) only on editable steps; the
			// save button starts hidden next to edit.
			if (flag == 4 || Boolean.TRUE.equals(curStep.getEditable())) {
				addButton(tbar, "编辑", "work-edit", "edit");
				addButton(tbar, "保存", "work-save", "save").put("hidden", true);
			}
			if (Integer.valueOf(4).equals(curStep.getIsstart()) && work.getParallelIds() != null
					&& !work.getParallelIds().equals("")) {
				addButton(tbar, "合并", "work-submit", "merge");
			}
			addButton(tbar, "提交", "work-submit", "submit");
			if (flag == 4) {
				// Drafts stop here after delete, so return, plus-sign, circulation and fill-notion
				// are not offered.
				addButton(tbar, "删除", "work-del", "newWorkDel");
				break;
			}
			if (Boolean.TRUE.equals(curStep.getBackable())) {
				addButton(tbar, "退回", "work-return", Boolean.TRUE.equals(curStep.getBacklast()) ? "return111" : "return");
			}
			if (Boolean.TRUE.equals(curStep.getPlusSign())) {
				addButton(tbar, "加签", "work-submit", "plusSign");
			}
			if (Boolean.TRUE.equals(curStep.getEncyclic())) {
				addButton(tbar, "传阅", "work-encyclic", "encyclic");
			}
			addButton(tbar, "填写意见", "work-fillNotion", "fillNotion");
			break;
		case 3:
			// Recall is offered under the same sequence conditions recall checks; recall itself
			// checks the sender, state and signing.
			if (!Integer.valueOf(88889).equals(curStep.getSequence()) && work.getLastStep() != null
					&& !Integer.valueOf(88888).equals(work.getLastStep().getSequence())
					&& !Integer.valueOf(88889).equals(work.getLastStep().getSequence())) {
				addButton(tbar, "收回", "work-recall", "recall");
			}
			break;
		case 5:
			addButton(tbar, "查看办理人", "work-flowhistory", "showOp");
			addButton(tbar, "特送个人", "work-editAttach", "sendOp");
			addButton(tbar, "特送环节", "work-editAttach", "sendStep");
			addButton(tbar, "调整办理人", "work-editAttach", "changeOp");
			addButton(tbar, "编辑附件", "work-editAttach", "editattach");
			break;
		case 6:
			addButton(tbar, "阅毕", "work-afterRead", "afterRead");
			addButton(tbar, "填写意见", "work-fillNotion", "fillNotion");
			addButton(tbar, "传阅", "work-encyclic", "encyclicEncyclic");
			break;
		default:
			// Any other flag, including 51, offers moving into a new flow on an archived work
			// whose end step allows it.
			if (Boolean.TRUE.equals(work.getArched()) && Boolean.TRUE.equals(curStep.getIntoNew())) {
				addButton(tbar, "转入新流程", "work-submit", "intoNew");
			}
			break;
		}
		if (tail) {
			// Print appears for circulation and read-only views, and for in-progress or draft
			// views only on printable steps; the notion overview is hidden only for flag 2 without
			// colviewable.
			if (flag == 6 || flag == 51 || ((flag == 2 || flag == 4) && Boolean.TRUE.equals(curStep.getPrintable()))) {
				addButton(tbar, "文件打印", "work-print", "print");
			}
			if (flag != 2 || Boolean.TRUE.equals(curStep.getColviewable())) {
				addButton(tbar, "意见一览", "work-notioncols", "notioncols");
			}
			addButton(tbar, "流程跟踪", "work-flowhistory", "flowhistory");
		}
		return tbar;
	}

	// Returns the button map so callers can add properties such as hidden.
	private Map addButton(List tbar, String text, String iconCls, String itemId) {
		Map button = new HashMap();
		button.put("xtype", "button");
		button.put("text", text);
		button.put("iconCls", iconCls);
		button.put("itemId", itemId);
		tbar.add(button);
		return button;
	}
}
