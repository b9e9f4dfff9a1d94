/*
 * Lets outside systems create and query workflow documents ("works") through JSON strings, and
 * returns plain maps that report success, a message and results. On create, the request is parsed
 * and the user and flow are resolved. newWork then builds an unsaved work at the flow's first
 * step, and form items are filled by their description; inline images and attachments become files
 * on disk. newWorkSave gives the work its real id and its first handling record. The work is then
 * either handed to a drafter or pushed to the next step through workProcess and
 * intoNextStepProcess. A WorkIn or WorkInMy row is saved last, and its id is returned as the
 * workToken. The query methods use that token to return field values, attachments and status, and
 * they record an end time once the work is archived. The test methods call a remote createWork or
 * queryWork endpoint through MyClient and keep the returned token in the local work's department
 * field.
 */
package com.ralnozo.oa.webService.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnozo.oa.base.config.DirConfig;
import com.ralnozo.oa.base.dao.TablekeyDao;
import com.ralnozo.oa.base.dao.TempkeyDao;
import com.ralnozo.oa.base.exception.BusinessException;
import com.ralnozo.oa.base.model.Tablekey;
import com.ralnozo.oa.base.model.TablekeyId;
import com.ralnozo.oa.base.model.Tempkey;
import com.ralnozo.oa.base.service.PowerService;
import com.ralnozo.oa.base.util.AttachUtil;
import com.ralnozo.oa.base.util.Convert;
import com.ralnozo.oa.base.util.Encry;
import com.ralnozo.oa.base.util.ImageUtil000;
import com.ralnozo.oa.dictionary.dao.WatersnDao;
import com.ralnozo.oa.dictionary.model.Watersn;
import com.ralnozo.oa.flow.dao.ConsignDao;
import com.ralnozo.oa.flow.dao.DirectionDao;
import com.ralnozo.oa.flow.dao.FlowDao;
import com.ralnozo.oa.flow.dao.StepDao;
import com.ralnozo.oa.flow.model.Consign;
import com.ralnozo.oa.flow.model.Direction;
import com.ralnozo.oa.flow.model.Flow;
import com.ralnozo.oa.flow.model.Step;
import com.ralnozo.oa.form.dao.ReferenceDao;
import com.ralnozo.oa.form.model.Reference;
import com.ralnozo.oa.form.model.Workform;
import com.ralnozo.oa.form.service.FormService;
import com.ralnozo.oa.organiz.dao.UserDao;
import com.ralnozo.oa.organiz.model.User;
import com.ralnozo.oa.organiz.service.OrganizService;
import com.ralnozo.oa.webService.client.MyClient;
import com.ralnozo.oa.webService.dao.WorkInDao;
import com.ralnozo.oa.webService.dao.WorkInMyDao;
import com.ralnozo.oa.webService.model.WorkIn;
import com.ralnozo.oa.webService.model.WorkInMy;
import com.ralnozo.oa.work.dao.BaseworkDao;
import com.ralnozo.oa.work.dao.MinutiaDao;
import com.ralnozo.oa.work.dao.WorkDao;
import com.ralnozo.oa.work.model.Basework;
import com.ralnozo.oa.work.model.Minutia;
import com.ralnozo.oa.work.service.WorkService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.ServletContextResource;


/**
 * Spring bean whose public methods each run in one transaction that rolls back on any Exception.
 * Anything a method has saved is therefore undone when a later step throws. Paths that return an
 * error map instead of throwing must mark the transaction rollback-only themselves, or their
 * earlier saves would commit.
 */
@Component
@Transactional(rollbackFor = java.lang.Exception.class)
public class TaiWebServiceService {
	// ********** 依赖注入 **********//
	@Autowired
	private WorkService workService;
	@Autowired
	private BaseworkDao baseworkDao;
	@Autowired
	private WorkDao workDao;
	@Autowired
	private MinutiaDao minutiaDao;
	@Autowired
	private OrganizService organizService;
	@Autowired
	private UserDao userDao;
	/**
	 * Turns a step's configured operatorsid into a list of user ids inside getOperators111.
	 */
	@Autowired
	private PowerService powerService;
	@Autowired
	private FormService formService;
	// 表单元素dao
	@Autowired
	private ReferenceDao referenceDao;
	// 流水号dao
	@Autowired
	private WatersnDao watersnDao;
	// 委托dao
	@Autowired
	private ConsignDao consignDao;
	// 流程dao
	@Autowired
	private FlowDao flowDao;
	// 环节dao
	@Autowired
	private StepDao stepDao;
	@Autowired
	private DirectionDao directionDao;
	// tablekey
	@Autowired
	private TablekeyDao tablekeyDao;
	/**
	 * Holds every document id that getDocId has already issued, so that a repeated id can be
	 * detected and recounted.
	 */
	@Autowired
	private TempkeyDao tempkeyDao;
	/**
	 * Stores the records created by createWork. createWorkMy writes to the WorkInMy table below
	 * instead. In both tables the generated primary key is the workToken string that callers later
	 * pass back to query a work.
	 */
	@Autowired
	private WorkInDao workInDao;
	@Autowired
	private WorkInMyDao workInMyDao;

	/**
	 * Resolves a user by exact name within one account. User ids carry the account id as their
	 * leading digits (see getCurrentCorpLong), so the LIKE pattern accountId + "%" restricts the
	 * search to that account. Only rows with usable '1' match. Callers treat a null result as an
	 * unknown user name.
	 */
	private User findUserByName(String userName,String accountId){
		// 按用户名查找本单位的可用用户
		String hql = "from com.ralnozo.oa.organiz.model.User u where cast(u.id as string) like ? and u.name=? and u.usable='1'";
		User user = userDao.findUnique(hql, accountId + "%", userName);
		return user;
	}
	
	/**
	 * Creates a work for a caller identified only by accountId and userName, with no password. The
	 * result map always contains success; on failure it carries a message, and on success it also
	 * carries workToken. Steps run in a fixed order: parse and validate, resolve user and flow,
	 * build the work and fill its fields, save it, then hand it off or submit it, and finally
	 * record WorkInMy.
	 */
	public Map createWorkMy(String jsonStr) throws Exception{
		Map result = new HashMap();
		result.put("success", false);
		ObjectMapper mapper =new ObjectMapper();
		Map<String,Object> params=null;
		try{
			// Jackson maps JSON objects to LinkedHashMap, arrays to List, numbers to Integer, Long
			// or Double, and true/false to Boolean. The casts below rely on those types, so every
			// string parameter must arrive as a JSON string.
			params=mapper.readValue(jsonStr, Map.class);
		}catch(IOException e){
			params=null;
			result.put("message", "json参数解析错误");
		}
		if(params==null){
			return result;
		}
		String accountId = (String) params.get("accountId");
		String module=(String)params.get("module");
		String mid=(String)params.get("mid");
		String userName=(String)params.get("userName");
		String flowName=(String)params.get("flowName");
		// isSubmit must be a JSON boolean, because the cast unboxes a Boolean. When the key is
		// absent, the work is handed to the operator as a draft and is not submitted to a next
		// step.
		boolean submit=params.get("isSubmit")!=null?(boolean)params.get("isSubmit"):false;
		String operator=(String)params.get("operator");
		String stepName=(String)params.get("stepName");
		String subject=(String)params.get("subject");
		String importance=(String)params.get("importance");
		String urgency=(String)params.get("urgency");
		// flowName and subject are always required. operator is required only when the work is not
		// submitted. Example: isSubmit false with operator "" returns 参数错误. With isSubmit true,
		// operator may be empty unless the next step takes its operators from the request.
		if(flowName==null || flowName.equals("") ||
				subject==null || subject.equals("") ||
				(submit==false && (operator==null || operator.equals("")))){
			result.put("message", "参数错误");
			return result;
		}
		// data must be present, though it may be an empty list. Each element is a map holding
		// "name", which is the form item's description, plus either "value" or "files".
		Object data0=params.get("data");
		if(data0==null){
			result.put("message", "参数错误");
			return result;
		}
		List data=(List)data0;
		
		//查询用户，如果没有则返回错误
		User user=findUserByName(userName,accountId);
		if(user==null){
			result.put("message", "用户名错误");
			return result;
		}
		
		//查询流程 如果没有则返回错误
		String hqlflow = "from com.ralnozo.oa.flow.model.Flow flow where cast(flow.id as string) like (?) and flow.name=? and flow.usable=1 and flow.replaceid=null";
		Flow flow = flowDao.findUnique(hqlflow, accountId+"%",flowName);
		if(flow==null){
			result.put("message", "找不到流程");
			return result;
		}
		
		//新建工作并填值
		Basework work =newWork(flow,user,accountId);
		Map<String,Object> fields=new HashMap<String,Object>();
		// reMap maps each form item description to its Reference, which supplies the field name
		// and editor type. Request items whose name is not in the map are skipped without error.
		Map reMap = workService.getReferenceByWork(work);
		for(int i=0;i<data.size();i++){
			Map map=(Map)data.get(i);
			String descr=(String)map.get("name");
			Reference re=(Reference)reMap.get(descr);
			if(re==null){
				continue;
			}
			String type=re.getType();
			// Attachment items are decoded into the account's temp directory and added to the
			// work's xmlfile, tagged with this item's field. newWorkSave later copies them to the
			// attachment directory and writes the field value.
			if(type.equals("attacheditor")){//附件
				String field = re.getField();
				if(map.containsKey("files") && map.get("files")!=null){
					List files = (List) map.get("files");
					if (files.size() != 0) {
						processAttachField(work,files, field,accountId);
					}
				}
			} else if (type.equals("wordeditor")) {// word附件

			} else if (type.equals("htmleditor")) {// html文档，需要处理图片部分
				String value = (String) map.get("value");
				value= base64ToImagefileForHtml(value,accountId);
				String field = re.getField();
				fields.put(field, value);
			}else{
				if(map.containsKey("value")){
					String field = re.getField();
					fields.put(field, map.get("value"));
				}
			}
		}
		//其他表单项，附件
		if(params.containsKey("files") && params.get("files")!=null){
			List files = (List) params.get("files");
			if (files.size() != 0) {
				processAttachField(work,files, null,accountId);
			}
		}
		
		Long workid=null;
		// Draft handoff. The work stays at its first step. If operator names a different, usable
		// user in the account, that user becomes creator, next operator and last operator, so the
		// draft lands with them. If operator is the caller or cannot be found, the work stays with
		// the caller and no message is sent.
		if(submit==false){
			User creator=findUserByName(operator,accountId);
			if(creator!=null && !operator.equals(userName)){
				work.setCreator(creator);
				work.setNextoperators(creator.getName());
				work.setLastOp(creator);
			}
			//保存公文
			workid=newWorkSave(work,fields,subject,importance,urgency,accountId);
			//保存公文后发消息通知起草人又修改工作
			if(creator!=null && !operator.equals(userName)){
				String text=user.getName()+"发送拟办："+work.getSubject();
				workService.sendMsg(user,String.valueOf(creator.getId()), text);
			}
		}else{
			//保存公文
			workid=newWorkSave(work,fields,subject,importance,urgency,accountId);
			//自由流，节点取值
			Long nextStepid=null;
			// isFree returns null for flows that are not free. In that case the candidates come
			// from the directions out of the current step. A single candidate is taken directly.
			// With several, stepName must equal one candidate's name exactly. If nothing matches,
			// nextStepid stays null.
			List list = isFree(work);
			if(list==null){
				list = nextSteps(work);
			}
			if(list.size()==1){
				Map item=(Map)list.get(0);
				String nextStepidStr=(String)item.get("id");
				nextStepid=Long.valueOf(nextStepidStr);
			}else if(list.size()>1){
				for(int i=0;i<list.size();i++){
					Map item=(Map)list.get(i);
					String name=(String)item.get("name");
					if(stepName!=null && !stepName.equals("") && stepName.equals(name)){
						String nextStepidStr=(String)item.get("id");
						nextStepid=Long.valueOf(nextStepidStr);
						break;
					}
				}
			}
			// The work and its first handling record are already saved at this point. Returning
			// normally would commit them, so the transaction is flagged rollback-only while the
			// error map is still returned.
			if(nextStepid==null){
				TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
				result.put("message", "找不到办理环节");
				return result;
			}
			// 流转，取办理人
			List<Long> ops = null;
			Step nextStep = stepDao.get(nextStepid);
			// When the next step's opistemp equals 1, the operators come from the request's
			// operator names, split on commas. Otherwise they come from the step's configuration
			// through getOperators111, which needs the real work id that newWorkSave has just set.
			if(nextStep.getOpistemp().equals(1)){//如果办理人是模板
				ops=findUserByNames(operator,accountId);
			}else{
				ops = getOperators111(work,nextStep);
			}
			if(ops==null || ops.size()==0){
				TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
				result.put("message", "找不到办理人");
				return result;
			}
			//流转操作
			//第一步，取当前未提交的经办记录。
			String hqlMinu="from com.ralnozo.oa.work.model.Minutia minu where minu.docid=? and minu.submited=0 and minu.encyclic=0";
			List minuList=minutiaDao.find(hqlMinu,workid);
			Minutia curMinu = (Minutia) minuList.get(0);
			//第二步，处理 work 对象本身。将上一步的经办人处理为下一步的经办人。并更改相关属性
			workProcess(work, curMinu);
			// 第三步，处理进入下一环节的操作
			intoNextStepProcess(work, curMinu, nextStepid,ops);
		}
		//最后生成WorkMyIn，并返回唯一编码
		WorkInMy workInMy=workInMyDao.newEntity();
		workInMy.setWorkid(work.getId());
		workInMy.setAccountId(accountId);
		workInMy.setUserName(userName);
		workInMy.setFlowName(flowName);
		workInMy.setIsEnd(false);
		workInMy.setCreateTime(new Date());
		workInMy.setModule(module);
		workInMy.setMid(mid);
		String uuid=(String)workInMyDao.save(workInMy);
		
		result.put("success",true);
		result.put("message","成功");
		result.put("workToken",uuid);
		return result;
	}

	/**
	 * 查询公文，根据唯一标识码workToken查询出公文。
	 * 参数为json：userName、workToken、returnMode、returnData（表单项中文描述，逗号分隔）、isReturnFiles
	 * 
	 * @return success 成功与否
	 * @return message 错误信息
	 * @return isEnd 是否归档
	 * @return currentStep 当前环节
	 * @return currentOperator 当前办理人
	 * @return data 表单项内容
	 * @return files 附件base64编码
	 */
	public Map queryWorkMy(String jsonStr) throws Exception {
		Map result = new HashMap();
		result.put("success", false);
		ObjectMapper mapper =new ObjectMapper();
		Map<String,Object> params=null;
		try{
			params=mapper.readValue(jsonStr, Map.class);
		}catch(IOException e){
			params=null;
			result.put("message", "json参数解析错误");
		}
		if(params==null){
			return result;
		}
		String userName=(String)params.get("userName");
		String workToken=(String)params.get("workToken");
		// returnMode must be a JSON integer, and isReturnFiles a JSON boolean. Missing values
		// default to 0 and false.
		int mode=params.get("returnMode")!=null?(int)params.get("returnMode"):0;
		String returnData=(String)params.get("returnData");
		boolean isReturnFiles=params.get("isReturnFiles")!=null?(boolean)params.get("isReturnFiles"):false;
		//查询工作
		if(workToken==null || workToken.equals("")){
			result.put("message", "workToken不能为空");
			return result;
		}
		Basework work = null;
		WorkInMy workInMy = workInMyDao.get(workToken);
		if(workInMy!=null){
			work = baseworkDao.get(workInMy.getWorkid());
		}
		if (work == null) {
			result.put("message", "找不到要查询的工作");
			return result;
		}
		//取得accountId，用户判断是否归档
		String workidStr=String.valueOf(work.getId());
		// The account id is the first seven digits of the work id, because document ids are the
		// account id followed by twelve digits of counter. Example: 1000001000000000042 gives
		// "1000001".
		String accountId=workidStr.substring(0,7);
		File dir=DirConfig.getCommonAttachDir(accountId);
		
		boolean isEnd=false;
		if(work.getArched()!=null && work.getArched()==true){
			isEnd=true;
		}
		//表单项
		if(returnData!=null && !returnData.equals("") && (isEnd==true || mode==1 || mode==2)){
			// Descriptions may be separated by ASCII or full-width commas. Unknown descriptions
			// are skipped, and word editor items produce no entry.
			String[] descrArr=returnData.split(",|，");
			List data = new ArrayList();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			//公文遍历，按字段来遍历
			Map reMap = workService.getReferenceByWork(work);
			for(int i=0;i<descrArr.length;i++){
				String descr=descrArr[i];
				//查找是否需要
				Reference re=(Reference)reMap.get(descr);
				if(re==null){
					continue;
				}
				String field = re.getField();
				String type = re.getType();
				// Field names decide the value type. Any name containing "text" (including
				// longtext) is read as a string, while names starting with "number" or "date" are
				// read as numbers or dates. An attachment field holds entries
				// "name:real:stepid:userid" joined by "&".
				if (field.indexOf("text") != -1) {
					String value = work.getStringField(field);
					if (type.equals("attacheditor")) {
						List files = new ArrayList();
						if (value != null && !value.equals("")) {
							String[] arr = value.split("&");
							for (int j = 0; j < arr.length; j++) {
								String aaa = arr[j];
								String[] arr000 = aaa.split(":");
								// The stored file is named name + real. Example: entry
								// "a.doc:-1:5:7" reads file "a.doc-1", and entry "a.doc::5:7"
								// splits into "a.doc", "" and reads "a.doc".
								File file = new File(dir, arr000[0] + arr000[1]);
								Map map000 = new HashMap();
								map000.put("fileName", arr000[0]);
								String content = fileToBase64(file);
								map000.put("content", content);
								map000.put("contentType", "");
								files.add(map000);
							}
						}
						Map map = new HashMap();
						map.put("name", descr);
						map.put("files", files);
						data.add(map);
					} else if (type.equals("wordeditor")) {// word附件

					} else if (type.equals("htmleditor")) {// html文档，需要处理图片部分
						// Images stored under the account's upload image path are inlined back as
						// data URIs, so the caller receives self-contained HTML.
						value = imagefileToBase64ForHtml(value,accountId);
						Map map = new HashMap();
						map.put("name", descr);
						map.put("value", value);
						data.add(map);
					} else {// 非附件区域
						Map map = new HashMap();
						map.put("name", descr);
						map.put("value", value);
						data.add(map);
					}
				} else if (field.indexOf("number") == 0) {
					Double value = work.getNumberField(field);
					Map map = new HashMap();
					map.put("name", descr);
					map.put("value", value);
					data.add(map);
				} else if (field.indexOf("date") == 0) {
					// Dates use the pattern yyyy-MM-dd'T'HH:mm:ss in the server's default time
					// zone. A null date becomes "" rather than null.
					String value = "";
					Date value0 = work.getDateField(field);
					if(value0!=null){
						value=df.format(value0);
					}
					Map map = new HashMap();
					map.put("name", descr);
					map.put("value", value);
					data.add(map);
				}
			}
			result.put("data", data);
		}
		//文件
		if(isReturnFiles==true && (isEnd==true || mode==1)){
			result.put("files", getAttach(work));
		}
		//状态
		if (!isEnd) {
			result.put("currentStep", work.getCurStep().getName());
			result.put("currentOperator", work.getNextoperators());
		}else{
			//第一次查询到归档，记录结束时间
			if(workInMy.getIsEnd()==false){
				workInMy.setIsEnd(true);
				workInMy.setEndTime(new Date());
				workInMyDao.update(workInMy);
			}
		}
		result.put("isEnd", isEnd);
		result.put("success", true);
		result.put("message", "成功");
		return result;
	}

	/**
	 * 查询公文，如果是归档公文，返回用户指定的表单项的值（附件、word、html表单项除外），
	 * 并记录结束时间。
	 * 
	 * @param my
	 *            接口工作记录
	 * @param returnData
	 *            表单项中文描述，逗号分隔
	 * @return success 成功与否
	 * @return message 错误信息
	 * @return isEnd 是否归档
	 * @return data 表单信息。数组
	 */
	public Map queryWorkMy000(WorkInMy my,String returnData) {
		Map result = new HashMap();
		result.put("success", false);
		// 查询工作
		Basework work = baseworkDao.get(my.getWorkid());

		if (work == null) {
			result.put("message", "找不到要查询的工作");
			return result;
		}
		boolean isEnd=false;
		if(work.getArched()!=null && work.getArched()==true){
			isEnd=true;
		}
		if(isEnd && returnData!=null && !returnData.equals("")){
			String[] descrArr=returnData.split(",");
			
			List data = new ArrayList();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			//公文遍历，按字段来遍历
			Map reMap = workService.getReferenceByWork(work);
			for(int i=0;i<descrArr.length;i++){
				String descr=descrArr[i];
				//查找是否需要
				Reference re=(Reference)reMap.get(descr);
				if(re==null){
					continue;
				}
				String field = re.getField();
				String type = re.getType();
				if (field.indexOf("text") != -1) {
					String value = work.getStringField(field);
					if (type.equals("attacheditor")) {
						// 附件略
					} else if (type.equals("wordeditor")) {// word附件

					} else if (type.equals("htmleditor")) {// html文档
						//内容暂时不支持

					} else {// 非附件区域
						Map map = new HashMap();
						map.put("name", descr);
						map.put("value", value);
						data.add(map);
					}
				} else if (field.indexOf("number") == 0) {
					Double value = work.getNumberField(field);
					Map map = new HashMap();
					map.put("name", descr);
					map.put("value", value);
					data.add(map);
				} else if (field.indexOf("date") == 0) {
					String value = "";
					Date value0 = work.getDateField(field);
					if(value0!=null){
						value=df.format(value0);
					}
					Map map = new HashMap();
					map.put("name", descr);
					map.put("value", value);
					data.add(map);
				}
			}
			result.put("data", data);
		}
		
		if(isEnd){
			my.setIsEnd(true);
			my.setEndTime(new Date());
			workInMyDao.update(my);
		}
		result.put("success", true);
		result.put("isEnd", isEnd);

		return result;
	}
	
	/**
	 * Dry run of createWorkMy that reports what would fail. flowOk tells whether the flow exists.
	 * descrList lists every form item description. When isSubmit is true, it also reports
	 * nextStepOk, the candidate steps (only when there are several) and operatorsOk. It does not
	 * call newWorkSave, so this method does not persist the built work.
	 */
	public Map checkCreateWorkMy(String jsonStr) throws Exception{
		Map result = new HashMap();
		result.put("success", false);
		ObjectMapper mapper =new ObjectMapper();
		Map<String,Object> params=null;
		try{
			params=mapper.readValue(jsonStr, Map.class);
		}catch(IOException e){
			params=null;
			result.put("message", "json参数解析错误");
		}
		if(params==null){
			return result;
		}
		String accountId = (String) params.get("accountId");
		String module=(String)params.get("module");
		String userName=(String)params.get("userName");
		String flowName=(String)params.get("flowName");
		boolean submit=params.get("isSubmit")!=null?(boolean)params.get("isSubmit"):false;
		String operator=(String)params.get("operator");
		String stepName=(String)params.get("stepName");
		String subject=(String)params.get("subject");
		String importance=(String)params.get("importance");
		String urgency=(String)params.get("urgency");
		if(flowName==null || flowName.equals("") ||
				subject==null || subject.equals("") ||
				(submit==false && (operator==null || operator.equals("")))){
			result.put("message", "参数错误");
			return result;
		}
		Object data0=params.get("data");
		if(data0==null){
			result.put("message", "参数错误");
			return result;
		}
		List data=(List)data0;
		
		//查询用户，如果没有则返回错误
		User user=findUserByName(userName,accountId);
		if(user==null){
			result.put("message", "用户名错误");
			return result;
		}
		
		//查询流程 如果没有则返回错误
		String hqlflow = "from com.ralnozo.oa.flow.model.Flow flow where cast(flow.id as string) like (?) and flow.name=? and flow.usable=1 and flow.replaceid=null";
		Flow flow = flowDao.findUnique(hqlflow, accountId+"%",flowName);
		if(flow==null){
			result.put("flowOk", false);
			result.put("message", "找不到流程");
			return result;
		}
		result.put("flowOk", true);
		
		//新建工作并填值
		Basework work =newWork(flow,user,accountId);
		Map<String,Object> fields=new HashMap<String,Object>();
		Map reMap = workService.getReferenceByWork(work);
		for(int i=0;i<data.size();i++){
			Map map=(Map)data.get(i);
			String descr=(String)map.get("name");
			Reference re=(Reference)reMap.get(descr);
			if(re==null){
				continue;
			}
			String type=re.getType();
			if(type.equals("attacheditor")){//附件
				// 附件略

			} else if (type.equals("wordeditor")) {// word附件

			} else if (type.equals("htmleditor")) {// html文档
				//内容暂时不支持
			}else{
				if(map.containsKey("value")){
					String field = re.getField();
					fields.put(field, map.get("value"));
				}
			}
		}
		//先判断环节和办理人是否存在，然后再判断字段是否全存在
		Set<String> set = reMap.keySet();
		List<String> descrList = new ArrayList<String>(set);
		result.put("descrList", descrList);
		
		Long workid=null;
		if(submit==true){
			//自由流，节点取值
			Long nextStepid=null;
			List list = isFree(work);
			if(list==null){
				list = nextSteps(work);
			}
			if(list.size()==1){
				Map item=(Map)list.get(0);
				String nextStepidStr=(String)item.get("id");
				nextStepid=Long.valueOf(nextStepidStr);
			}else if(list.size()>1){
				for(int i=0;i<list.size();i++){
					Map item=(Map)list.get(i);
					String name=(String)item.get("name");
					if(stepName!=null && !stepName.equals("") && stepName.equals(name)){
						String nextStepidStr=(String)item.get("id");
						nextStepid=Long.valueOf(nextStepidStr);
						break;
					}
				}
				result.put("steps", list);
			}
			if(nextStepid==null){
				result.put("nextStepOk", false);
				return result;
			}
			result.put("nextStepOk", true);
			// 流转，取办理人
			List<Long> ops = null;
			Step nextStep = stepDao.get(nextStepid);
			if(nextStep.getOpistemp().equals(1)){//如果办理人是模板
				ops=findUserByNames(operator,accountId);
			}else{
				// getOperators111 cuts the account id from the first seven characters of
				// work.getId(). This unsaved work still has id -1, so the next step's id is put
				// there to give the cut a long enough value.
				work.setId(nextStepid);
				ops = getOperators111(work,nextStep);
			}
			if(ops==null || ops.size()==0){
				result.put("operatorsOk", false);
				return result;
			}
			result.put("operatorsOk", true);
		}

		result.put("success",true);
		return result;
	}

	/**
	 * 将base64解码保存到文件中。
	 * 
	 * @param base64
	 * @param file
	 * @throws Exception
	 */
	private void base64ToFile(String base64,File file) throws Exception{
		// The MIME decoder ignores line breaks and other characters outside the base64 alphabet,
		// so wrapped base64 from clients decodes. An existing file with the same name is
		// overwritten.
		byte[] buffer = java.util.Base64.getMimeDecoder().decode(base64);
		FileOutputStream out = new FileOutputStream(file);
		out.write(buffer);
		out.close();
	}
	
	/**
	 * 将文件读取成base64
	 * 
	 * @param file
	 * @return
	 * @throws Exception
	 */
	private String fileToBase64(File file) throws Exception{
		// Reads the whole file into one array sized by its length, so each attachment must fit in
		// memory. A missing file raises FileNotFoundException, which fails the whole query.
		FileInputStream in = new FileInputStream(file);
		byte[] buffer = new byte[(int) file.length()];
		in.read(buffer);
		in.close();
		return java.util.Base64.getEncoder().encodeToString(buffer);
	}
	
	/**
	 * 根据公文的值重新生成base64，用户返回图片编辑器。
	 * 
	 * @param html
	 * @param accountId
	 * @return
	 */
	private String imagefileToBase64ForHtml(String html, String accountId)
			throws Exception {
		// Null or empty HTML is returned unchanged.
		if (html == null || html.equals("")) {
			return html;
		}

		List<String> list = new ArrayList<String>();
		List<String> srcList = new ArrayList<String>();// 原来的标签
		// group(2) is the attribute text inside an img tag. The inner pattern captures the file
		// name after /upload/image/<accountId>/, and group(0) is the whole src="..." attribute
		// used as the replace target. Example: src="../upload/image/<acc>/abc" gives file name
		// "abc".
		String regexImg = "<(img|IMG)(.*?)(/>|></img>|></IMG>|>)"; // 图片标签的正则表达式
		Pattern p = Pattern.compile(regexImg);
		Matcher matcher = p.matcher(html);
		while (matcher.find()) {
			String img = matcher.group(2); // 取出img的内容
			String regex = "(src|SRC)=(\"|')(.*?)/upload/image/" + accountId + "/(.*?)(\"|')";
			Pattern p1 = Pattern.compile(regex);
			Matcher matcher1 = p1.matcher(img);
			if (matcher1.find()) {
				String randomName = matcher1.group(4); //随机字符串
				String src = matcher1.group(0); //原始标签
				list.add(randomName);
				srcList.add(src);
			}
		}
		// 处理html,list，srcList
		String converted = html;
		File dir = DirConfig.getImageDir(accountId);
		for (int i = 0; i < list.size(); i++) {
			String randomName = list.get(i);
			File file = new File(dir, randomName);
			// A name that resolves outside the image directory is skipped, and its original src
			// stays in the HTML.
			if (!isInsideDir(dir, file)) {
				continue;
			}
			String mimeType = ImageUtil000.getMimeType000(file); // 文件的多媒体类型
			String base64 = fileToBase64(file);
			String newSrc = "src=\"data:" + mimeType + ";base64," + base64 + "\"";
			String src = srcList.get(i);
			// String.replace changes every occurrence, so identical src attributes are all
			// converted on the first match.
			converted = converted.replace(src, newSrc);
		}
		return converted;
	}
	
	/**
	 * 根据公文的值，将base64转换为图片文件。并返回新的html来替换原始的html。
	 * 
	 * @param html
	 * @param accountId
	 * @return
	 */
	private String base64ToImagefileForHtml(String html, String accountId)
			throws Exception {
		if (html == null || html.equals("")) {
			return html;
		}
		List<String> list = new ArrayList<String>();
		List<String> srcList = new ArrayList<String>();//原来的标签
		// Matches img tags whose src starts with data:image/. The inner pattern's character class
		// stops at the first quote, so group(0) is exactly src="data:image/...". Example:
		// src="data:image/png;base64,QUJD" yields base64 "QUJD" once the text before "base64," and
		// the closing quote are cut off.
		String regexImg = "<(img|IMG)[^>]*(src|SRC)=(\"|')data:image/[^>]*>"; // 图片标签的正则表达式
		Pattern p = Pattern.compile(regexImg);
		Matcher matcher = p.matcher(html);
		while (matcher.find()) {
			String img = matcher.group(0); // 整个img标签
			String regex = "(src|SRC)=(\"|')data:image/[^(\"|')]*(\"|')";// 取出src中的内容
			Pattern p1 = Pattern.compile(regex);
			Matcher matcher1 = p1.matcher(img);
			if (matcher1.find()) {
				String src = matcher1.group(0);
				String flSplit = "base64,";
				int index = src.indexOf(flSplit);
				if(index!=-1){
					int start=index+flSplit.length();
					int end=src.length()-1;//src结尾为引号，需要去掉
					String base64 = src.substring(start, end);
					list.add(base64);
					srcList.add(src);
				}
			}
		}
		//处理html,list，srcList
		String converted=html;
		File dir = DirConfig.getImageDir(accountId);
		String path = DirConfig.getImagePath(accountId);
		for (int i = 0; i < list.size(); i++) {
			String base64 = list.get(i);
			// Each image gets a random 32-character lowercase hex name with no extension, and the
			// new src is ".." plus the account's image path plus that name.
			String randomName = UUID.randomUUID().toString().replace("-", "").toLowerCase();
			File file = new File(dir, randomName);
			try{
				base64ToFile(base64, file);
				String url = ".." + path + randomName;
				String newSrc = "src=\"" + url + "\"";
				String src = srcList.get(i);
				converted = converted.replace(src, newSrc);
			}catch(Exception e){
				if(file.exists()){
					file.delete();
				}
			}
		}
		return converted;
	}
	
	/**
	 * 公文接口
	 */
	public Map createWork(String jsonStr) throws Exception{
		Map result = new HashMap();
		result.put("success", false);
		ObjectMapper mapper =new ObjectMapper();
		Map<String,Object> params=null;
		try{
			params=mapper.readValue(jsonStr, Map.class);
		}catch(IOException e){
			params=null;
			result.put("message", "json参数解析错误");
		}
		if(params==null){
			return result;
		}
		// Every lookup, id and directory in this method uses this fixed account id. No accountId
		// is read from the request.
		String accountId = "1000001";
		String userName=(String)params.get("userName");
		String password=(String)params.get("password");
		String flowName=(String)params.get("flowName");
		boolean submit=params.get("isSubmit")!=null?(boolean)params.get("isSubmit"):false;
		String operator=(String)params.get("operator");
		String stepName=(String)params.get("stepName");
		String subject=(String)params.get("subject");
		String importance=(String)params.get("importance");
		String urgency=(String)params.get("urgency");
		if(flowName==null || flowName.equals("") ||
				subject==null || subject.equals("") ||
				(submit==false && (operator==null || operator.equals("")))){
			result.put("message", "参数错误");
			return result;
		}
		Object data0=params.get("data");
		if(data0==null){
			result.put("message", "参数错误");
			return result;
		}
		List data=(List)data0;
		
		//验证不通过，返回错误信息
		User user=verifyUser(userName,password,accountId);
		if(user==null){
			result.put("message", "用户名或密码错误");
			return result;
		}
		
		//查询流程 如果没有则返回错误
		String hqlflow = "from com.ralnozo.oa.flow.model.Flow flow where cast(flow.id as string) like (?) and flow.name=? and flow.usable=1 and flow.replaceid=null";
		Flow flow = flowDao.findUnique(hqlflow, accountId+"%",flowName);
		if(flow==null){
			result.put("message", "找不到流程");
			return result;
		}
		
		//新建工作并填值
		Basework work =newWork(flow,user,accountId);
		Map<String,Object> fields=new HashMap<String,Object>();
		Map reMap = workService.getReferenceByWork(work);
		for(int i=0;i<data.size();i++){
			Map map=(Map)data.get(i);
			String descr=(String)map.get("name");
			Reference re=(Reference)reMap.get(descr);
			if(re==null){
				continue;
			}
			String type=re.getType();
			if(type.equals("attacheditor")){//附件
				String field = re.getField();
				if(map.containsKey("files") && map.get("files")!=null){
					List files = (List) map.get("files");
					if (files.size() != 0) {
						processAttachField(work,files, field,accountId);
					}
				}
			} else if (type.equals("wordeditor")) {// word附件

			} else if (type.equals("htmleditor")) {// html文档，需要处理图片部分
				String value = (String) map.get("value");
				value= base64ToImagefileForHtml(value,accountId);
				String field = re.getField();
				fields.put(field, value);
			}else{
				if(map.containsKey("value")){
					String field = re.getField();
					fields.put(field, map.get("value"));
				}
			}
		}
		//其他表单项，附件
		if(params.containsKey("files") && params.get("files")!=null){
			List files = (List) params.get("files");
			if (files.size() != 0) {
				processAttachField(work,files, null,accountId);
			}
		}
		
		Long workid=null;
		if(submit==false){
			//第一种模式，用拟办方式发送公文。operator为拟办人
			List<Long> userids = findUserByNames(operator, accountId);
			if(userids.size()==0){
				result.put("message", "找不到办理人");
				return result;
			}
			User creator = userDao.get(userids.get(0));
			if(creator==null){
				result.put("message", "找不到办理人");
				return result;
			}
			work.setCreator(creator);
			work.setNextoperators(creator.getName());
			work.setLastOp(creator);
			//保存公文
			workid=newWorkSave(work,fields,subject,importance,urgency,accountId);
			//保存公文后发消息通知起草人又修改工作
			String text="【接口】"+user.getName()+"发送拟办："+work.getSubject();
			workService.sendMsg(user,String.valueOf(creator.getId()), text);
		}else{
			//保存公文
			workid=newWorkSave(work,fields,subject,importance,urgency,accountId);
			//自由流，节点取值
			Long nextStepid=null;
			List list = isFree(work);
			if(list==null){
				list = nextSteps(work);
			}
			if(list.size()==1){
				Map item=(Map)list.get(0);
				String nextStepidStr=(String)item.get("id");
				nextStepid=Long.valueOf(nextStepidStr);
			}else if(list.size()>1){
				for(int i=0;i<list.size();i++){
					Map item=(Map)list.get(i);
					String name=(String)item.get("name");
					if(stepName!=null && !stepName.equals("") && stepName.equals(name)){
						String nextStepidStr=(String)item.get("id");
						nextStepid=Long.valueOf(nextStepidStr);
						break;
					}
				}
			}
			if(nextStepid==null){
				TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
				result.put("message", "找不到办理环节");
				return result;
			}
			// 流转，取办理人
			List<Long> ops = null;
			Step nextStep = stepDao.get(nextStepid);
			if(nextStep.getOpistemp().equals(1)){//如果办理人是模板
				ops=findUserByNames(operator,accountId);
			}else{
				ops = getOperators111(work,nextStep);
			}
			if(ops==null || ops.size()==0){
				TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
				result.put("message", "找不到办理人");
				return result;
			}
			//流转操作
			//第一步，取当前未提交的经办记录。
			String hqlMinu="from com.ralnozo.oa.work.model.Minutia minu where minu.docid=? and minu.submited=0 and minu.encyclic=0";
			List minuList=minutiaDao.find(hqlMinu,workid);
			Minutia curMinu = (Minutia) minuList.get(0);
			//第二步，处理 work 对象本身。将上一步的经办人处理为下一步的经办人。并更改相关属性
			workProcess(work, curMinu);
			// 第三步，处理进入下一环节的操作
			intoNextStepProcess(work, curMinu, nextStepid,ops);
		}
		//最后生成WorkIn，并返回唯一编码
		WorkIn workIn=workInDao.newEntity();
		workIn.setWorkid(work.getId());
		workIn.setAccountId(accountId);
		workIn.setUserName(userName);
		workIn.setFlowName(flowName);
		workIn.setIsEnd(false);
		workIn.setCreateTime(new Date());
		String uuid=(String)workInDao.save(workIn);
		result.put("success",true);
		result.put("message","成功");
		result.put("workToken",uuid);
		return result;
	}

	/**
	 * 接口模块使用，根据唯一标识码查询返回指定的表单项。
	 */
	public Map queryWork(String jsonStr) throws Exception {
		Map result = new HashMap();
		result.put("success", false);
		ObjectMapper mapper =new ObjectMapper();
		Map<String,Object> params=null;
		try{
			params=mapper.readValue(jsonStr, Map.class);
		}catch(IOException e){
			params=null;
			result.put("message", "json参数解析错误");
		}
		if(params==null){
			return result;
		}
		String userName=(String)params.get("userName");
		String password=(String)params.get("password");
		String workToken=(String)params.get("workToken");
		int mode=params.get("returnMode")!=null?(int)params.get("returnMode"):0;
		String returnData=(String)params.get("returnData");
		boolean isReturnFiles=params.get("isReturnFiles")!=null?(boolean)params.get("isReturnFiles"):false;
		//查询工作
		if(workToken==null || workToken.equals("")){
			result.put("message", "workToken不能为空");
			return result;
		}
		Basework work = null;
		
		WorkIn workIn=workInDao.get(workToken);
		if(workIn!=null){
			work=baseworkDao.get(workIn.getWorkid());
		}
		if (work == null) {
			result.put("message", "找不到要查询的工作");
			return result;
		}
		//取得accountId，用户判断是否归档
		String workidStr=String.valueOf(work.getId());
		String accountId=workidStr.substring(0,7);
		File dir=DirConfig.getCommonAttachDir(accountId);
		
		//验证不通过，返回错误信息
		User user=verifyUser(userName,password,accountId);
		if(user==null){
			result.put("message", "用户名或密码错误");
			return result;
		}
		boolean isEnd=false;
		if(work.getArched()!=null && work.getArched()==true){
			isEnd=true;
		}
		//表单项
		if(returnData!=null && !returnData.equals("") && (isEnd==true || mode==1 || mode==2)){
			String[] descrArr=returnData.split(",|，");
			List data = new ArrayList();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			//公文遍历，按字段来遍历
			Map reMap = workService.getReferenceByWork(work);
			for(int i=0;i<descrArr.length;i++){
				String descr=descrArr[i];
				//查找是否需要
				Reference re=(Reference)reMap.get(descr);
				if(re==null){
					continue;
				}
				String field = re.getField();
				String type = re.getType();
				if (field.indexOf("text") != -1) {
					String value = work.getStringField(field);
					if (type.equals("attacheditor")) {
						List files = new ArrayList();
						if (value != null && !value.equals("")) {
							String[] arr = value.split("&");
							for (int j = 0; j < arr.length; j++) {
								String aaa = arr[j];
								String[] arr000 = aaa.split(":");
								File file = new File(dir, arr000[0] + arr000[1]);
								Map map000 = new HashMap();
								map000.put("fileName", arr000[0]);
								String content = fileToBase64(file);
								map000.put("content", content);
								map000.put("contentType", "");
								files.add(map000);
							}
						}
						Map map = new HashMap();
						map.put("name", descr);
						map.put("files", files);
						data.add(map);
					} else if (type.equals("wordeditor")) {// word附件

					} else if (type.equals("htmleditor")) {// html文档，需要处理图片部分
						value = imagefileToBase64ForHtml(value,accountId);
						Map map = new HashMap();
						map.put("name", descr);
						map.put("value", value);
						data.add(map);
					} else {// 非附件区域
						Map map = new HashMap();
						map.put("name", descr);
						map.put("value", value);
						data.add(map);
					}
				} else if (field.indexOf("number") == 0) {
					Double value = work.getNumberField(field);
					Map map = new HashMap();
					map.put("name", descr);
					map.put("value", value);
					data.add(map);
				} else if (field.indexOf("date") == 0) {
					String value = "";
					Date value0 = work.getDateField(field);
					if(value0!=null){
						value=df.format(value0);
					}
					Map map = new HashMap();
					map.put("name", descr);
					map.put("value", value);
					data.add(map);
				}
			}
			result.put("data", data);
		}
		//文件
		if(isReturnFiles==true && (isEnd==true || mode==1)){
			result.put("files", getAttach(work));
		}
		//状态
		if (!isEnd) {
			result.put("currentStep", work.getCurStep().getName());
			result.put("currentOperator", work.getNextoperators());
		}else{
			//第一次查询到归档，记录结束时间
			if(workIn.getIsEnd()==false){
				workIn.setIsEnd(true);
				workIn.setEndTime(new Date());
				workInDao.update(workIn);
			}
		}
		result.put("isEnd", isEnd);
		result.put("success", true);
		result.put("message", "成功");
		return result;
	}
	
	/**
	 * 验证用户，三个参数都满足的情况下，如果存相应的用户，并且密码正确，返回User。其他情况都返回null
	 */
	private User verifyUser(String userName,String password,String accountId){
		if(userName==null || userName.equals("") ||
				password==null || password.equals("") ||
				accountId==null || accountId.equals("")){
			return null;
		}
		String hql = "from com.ralnozo.oa.organiz.model.User u where cast(u.id as string) like ? and u.name=? and u.usable<>'0'";
		List list = userDao.find(hql, accountId + "%", userName);
		if(list.size()==0){
			return null;
		}
		User user=(User)list.get(0);
		String enPassword = Encry.encryPassword(password);
		if(!user.getPassword().equals(enPassword)){
			return null;
		}
		return user;
	}

	/**
	 * 新建工作
	 * 
	 * @param flow
	 * @param creator
	 * @param accountId
	 * @return
	 */
	private Basework newWork(Flow flow,User creator,String accountId)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {

		Class formClass = Class.forName("com.ralnozo.oa.form.template."
				+ flow.getWorkform());
		Basework work = (Basework) formClass.newInstance();
		
		// Only the fields declared directly on the template's immediate superclass are searched
		// for accountId. That private field is written through reflection because it is not set in
		// any other way here.
		Class wClass = work.getClass().getSuperclass();
		Field[] fields = wClass.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals("accountId")) {
				fields[i].setAccessible(true);
				fields[i].set(work, accountId);
			}
		}

		work.setId(-1L);
		work.setFlow(flow);
		work.setWorkform(flow.getWorkform());

		String workformName = flow.getFormtype();
		Integer workformVersion = flow.getVerform(); // 版本号
		// The page key is "<formtype>_V<version>", for example formtype "fw" with version 3 gives
		// "fw_V3". newWorkSave and getWorkDescrStr resolve the form back from this string through
		// getFormByWorkPage.
		work.setPage(workformName + "_V" + workformVersion);// jsp路径
		Workform workform = formService.getFormByNameAndVersion(workformName,
				workformVersion);
		work.setFormtitle(flow.getName());// 名称

		work.setCreator(creator);
		work.setNextoperators(creator.getName());
		work.setLastOp(creator);
		Date createtime = new Date();
		work.setCreatetime(createtime);
		work.setUpdatetime(createtime);
		Step curStep = null;
		//优先选择序号为0的环节下一环节
		String hqlstep = "from com.ralnozo.oa.flow.model.Step step where step.flow.id=? and step.sequence=0";
		Step start = stepDao.findUnique(hqlstep, flow.getId());
		if(start==null){
			throw new BusinessException("B011");			
		}
		String hqldir = "from com.ralnozo.oa.flow.model.Direction dir where dir.srcStep.id=?";
		List listdir = directionDao.find(hqldir, start.getId());
		if (listdir.size() != 0) {
			Direction dir = (Direction) listdir.get(0);
			curStep = dir.getTgtStep();
		}else{
			//如果没有则选择环节选择第一个，且序号不能为0和99999
			hqlstep = "from com.ralnozo.oa.flow.model.Step step where step.flow.id=?";
			List liststep = stepDao.find(hqlstep, flow.getId());
			for(int i=0;i<liststep.size();i++){
				Step step=(Step)liststep.get(i);
				if(step.getSequence().equals(0) || step.getSequence().equals(99999)){
					continue;
				}
				if(curStep==null){
					curStep=step;
				}else if(step.getSequence().compareTo(curStep.getSequence())<0){
					curStep=step;
				}
			}
		}
		if (curStep == null) {
			throw new BusinessException("B011");
		}
		work.setCurStep(curStep); // 从开始节点流转至下一环节
		work.setStepstatus(2); // 更改阶段为2（发文） 录入阶段也为2
		work.setUnlocked(true); // 设公文为解锁状态
		work.setIdea(true); // 其他经办人MINUTE初始为已阅状态
		work.setArched(false); // 公文的是否办理完毕字段为假

		String hql = "from com.ralnozo.oa.form.model.Reference ref where ref.workform.id=?";
		List refList = referenceDao.find(hql, workform.getId());
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		for (int i = 0; i < refList.size(); i++) {
			Reference ref = (Reference) refList.get(i);
			// Default values may be the tokens @creator, @department or @createtime, or literals
			// parsed for the field type. Text takes the literal as is, date fields parse
			// yyyy-MM-dd, and number fields parse a double. Unparseable dates and numbers are
			// silently skipped.
			if (ref.getDefaultval() != null && !ref.getDefaultval().equals("")) {
				String field = ref.getField();
				if (ref.getDefaultval().equals("@creator")
						&& ref.getField().indexOf("text") == 0) {
					String creatorName = creator.getName();
					work.setStringField(field, creatorName);
				}else if (ref.getDefaultval().equals("@department")
						&& ref.getField().indexOf("text") == 0) {
					// The department is the first comma-separated position cut before its last
					// backslash. Example: "Org\Dept\Post,Other" gives "Org\Dept". The first entry
					// is expected to contain a backslash.
					String pos=creator.getPositiontext().split(",")[0];
					int index=pos.lastIndexOf("\\");
					String dept=pos.substring(0, index);
					work.setStringField(field, dept);
				} else if (ref.getDefaultval().equals("@createtime")) {
					if (ref.getField().indexOf("text") == 0) {
						work.setStringField(field, fmt.format(createtime));
					} else {
						work.setDateField(field, createtime);
					}
				} else if (ref.getField().indexOf("text") == 0) {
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

		// Previews the next serial number without updating or locking the serial row, so the
		// filesn here is provisional. newWorkSave replaces it through generateWatersn, which
		// actually increments. Example: code "A", year "Y", serialno "7" gives "AY8".
		String autowater = workform.getAutowater(); // 获取表单的自动流水号规则字符串，如1001-01
		// 如果启用自动流水号
		if (autowater != null && autowater.length() != 0) {
			String corpid = accountId;
			String[] arr = autowater.split("-");
			if (arr.length == 2) {
				String catesn = arr[0];
				String typesn = arr[1];
				String hqlwater = "from com.ralnozo.oa.dictionary.model.Watersn as ws where ws.corpid=? and ws.catesn=? and ws.typesn=?";
				List listwater = watersnDao.find(hqlwater, corpid, catesn,
						typesn);
				if (listwater.size() != 0) {
					Watersn watersn = (Watersn) listwater.get(0);
					String typicalcode = watersn.getTypicalcode();
					String year = watersn.getYear();
					String serialno = watersn.getSerialno();
					int no = Integer.valueOf(serialno);
					no++;
					serialno = String.valueOf(no);
					String currentval = typicalcode + year + serialno;
					work.setFilesn(currentval);
				}
			}
		}

		workService.newWorkOtherProcess(work);

		return work;
	}

	/**
	 * 附件加入到公文中
	 * 
	 * @param work
	 * @param field
	 * @throws IOException
	 */
	private void processAttachField(Basework work,List files,String field,String accountId) throws IOException {
		// 附件
		File tempDir = DirConfig.getCommonTempDir(accountId);
		List attachList = saveAttach(files, tempDir);
		String stepid = String.valueOf(work.getCurStep().getId());
		String userid=String.valueOf(work.getCreator().getId());
		for(int i=0;i<attachList.size();i++){
			Map map=(Map)attachList.get(i);
			map.put("stepid", stepid);
			map.put("userid", userid);
			if(field!=null){
				map.put("field", field);
			}
		}
		try {
			String xmlfile0 = work.getXmlfile();
			String xmlfile = AttachUtil.xmlfileAddAttachListCommon(xmlfile0,
					attachList);
			work.setXmlfile(xmlfile);
		} catch (Exception e) {
			AttachUtil.deleteAttachCommon(tempDir, attachList);
			throw new BusinessException("B206");
		}
	}
	
	/**
	 * 保存传递过来的附件，返回AttachList。name、real、type已经具备
	 * 
	 * @param files
	 * @param dir
	 * @return
	 */
	private List saveAttach(List files, File dir) {
		List attachList = new ArrayList();
		for (int i = 0; i < files.size(); i++) {
			Map file = (Map) files.get(i);
			final String newName = (String) file.get("fileName");
			String type = (String) file.get("contentType");
			if (!isInsideDir(dir, new File(dir, newName))) {
				AttachUtil.deleteAttachCommon(dir, attachList);
				throw new BusinessException("B031");
			}

			// Pattern.quote makes dots and other characters in the name literal, so only the exact
			// name or the name followed by "-<digits>" counts as an earlier copy.
			File[] olds = dir.listFiles(new FileFilter() {
				public boolean accept(File f) {
					String name = f.getName();
					return name.equals(newName) || name.matches(Pattern.quote(newName) + "-\\d+");
				}
			});
			String real = "";
			String realName = new String(newName);
			// Duplicates get the next free numeric suffix. Example: existing "a.doc", "a.doc-1"
			// and "a.doc-2" give n = 2, so real is "-3" and the file is "a.doc-3". When only
			// "a.doc" exists, the suffix is "-1". With no match, real stays "".
			if (olds.length != 0) {
				int n = 0;
				int index = newName.length();
				for (int j = 0; j < olds.length; j++) {
					String name = olds[j].getName();
					if (name.equals(newName)) {
						continue;
					}
					String r = name.substring(index + 1);
					int rn = Integer.valueOf(r);
					if (rn > n) {
						n = rn;
					}
				}
				real = "-" + String.valueOf(n + 1);
				realName += real;
			}

			String content = (String) file.get("content");
			File newFile = new File(dir, realName);
			try {
				base64ToFile(content, newFile);
				Map map = new HashMap();
				map.put("name", newName);
				map.put("real", real);
				map.put("type", type);
				attachList.add(map);
			} catch (Exception e) {
				AttachUtil.deleteAttachCommon(dir, attachList);
				throw new BusinessException("B031");
			}
		}
		return attachList;
	}
	
	/**
	 * 判断文件是否位于指定目录之下
	 * 
	 * @param dir
	 * @param file
	 * @return
	 */
	private boolean isInsideDir(File dir, File file) {
		// Compares canonical paths, so ".." segments and symbolic links are resolved first. The
		// trailing separator keeps a sibling such as "dir2" from counting as inside "dir". dir
		// itself is not inside, and any IOException yields false.
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * 根据单位ID和用户名，查找用户ID
	 * 
	 * @param names
	 * @param accountId
	 * @return
	 */
	private List<Long> findUserByNames(String names,String accountId) {
		List<Long> userids = new ArrayList<Long>();
		if (names == null || names.equals("")) {
			return userids;
		}
		String[] arr = names.split("，|,");
		// 查当前单位的可用用户
		String hql = "from com.ralnozo.oa.organiz.model.User u where cast(u.id as string) like ? and u.usable='1'";
		List userList = userDao.find(hql, accountId + "%");
		Map<String, Long> userMap = new HashMap<String, Long>();
		for (int i = 0; i < userList.size(); i++) {
			User u = (User) userList.get(i);
			userMap.put(u.getName(), u.getId());
		}
		Set<Long> set = new HashSet<Long>();
		for (int i = 0; i < arr.length; i++) {
			String name = arr[i];
			if(name.indexOf("\\")!=-1){
				int index=name.lastIndexOf("\\");
				name=name.substring(index+1);
			}
			if (userMap.containsKey(name)) {
				set.add(userMap.get(name));
			}
		}
		for (Long userid : set) {
			userids.add(userid);
		}
		return userids;
	}
	
	/**
	 * Gives the work its real document id and saves it with its first handling record. The steps
	 * are: id and basic fields, an empty notes XML, the first history line, the real serial
	 * number, copying attachments into place, the field values, then auto subject and keywords.
	 * The creator's minutia is saved as signed but not submitted, which is the record the submit
	 * path later takes.
	 */
	private long newWorkSave(Basework work, Map<String,?> fields,
			String subject, String importance, String urgency ,String accountId) throws DocumentException, IOException {

		long workid = getDocId(accountId);
		work.setId(workid);
		work.setSubject(subject);
		work.setImportance(importance);
		work.setUrgency(urgency);
		work.setUpdatetime(new Date());
		// 备注
		Document docu = DocumentHelper.createDocument();
		docu.addElement("collections");
		work.setNotioncols(docu.asXML()); // 将备注（作为xml串）存入数据库

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm"); // 流程结点
		// The history starts as "【<step name>】", a line break, then " ·yyyy-MM-dd HH:mm  <creator>
		// -> 新建". workProcess and intoNextStepProcess append further lines in the same style.
		String flowhistory = "【" + work.getCurStep().getName() + "】\r\n"
				+ " ·" + dateFormat.format(work.getCreatetime()) + "  "
				+ work.getCreator().getName() + " -> " + "新建";
		work.setFlowhistory(flowhistory);

		String page = work.getPage();
		Workform workform = formService.getFormByWorkPage(page);

		// 如果有自动流水号，则读入
		String autowater = workform.getAutowater();
		if (autowater != null && autowater.length() != 0) {
			String[] arr = autowater.split("-");
			if (arr.length == 2) {
				String catesn = arr[0];
				String typesn = arr[1];
				work.setFilesn(generateWatersn(catesn, typesn,accountId));
			}
		}

		/// 附件添加到公文中
		String xmlfile = work.getXmlfile();
		if (xmlfile != null && xmlfile.length() != 0) {
			List attachList = AttachUtil.getAttachListCommon(xmlfile);
			File tempDir = DirConfig.getCommonTempDir(accountId);
			File dir = DirConfig.getCommonAttachDir(accountId);
			// xmlfile is rebuilt from the copied entries only. If none were copied, it becomes
			// null.
			List copiedAttachList = AttachUtil.copyAttachCommon(tempDir, dir,attachList);
			String xmlfile1 = null;
			if (copiedAttachList.size() != 0) {
				xmlfile1 = AttachUtil.xmlfileAddAttachListCommon(null, copiedAttachList);
			}
			work.setXmlfile(xmlfile1);
			
			//附件加入到表单item中
			Map<String,String> attachMap = new HashMap<String,String>();//key为表单item,val为所有的附件
			for(int i=0;i<copiedAttachList.size();i++){
				Map map = (Map) copiedAttachList.get(i);
				if(map.get("field")!=null){
					String field=(String)map.get("field");
					// Each attachment field value is a list of entries "name:real:stepid:userid"
					// joined by "&". This is the format that the query methods and getFormData000
					// split back into files.
					String value1 = (String) map.get("name") + ":"+ (String)map.get("real") 
							+":"+(String) map.get("stepid")+":"+(String) map.get("userid");
					if(attachMap.containsKey(field)){
						attachMap.put(field, attachMap.get(field)+"&"+value1);
					}else{
						attachMap.put(field, value1);
					}
				}
			}
			// Overwrites whatever the field held with exactly the copied attachments of this work.
			for(String field:attachMap.keySet()){
				work.setStringField(field, attachMap.get(field));
			}
		}

		// 字段更改，需要更改相应的xml
		workService.updateFrmxxx(work,fields);

		// 自动标题,关键字
		workService.processAutoWatersnAndKeyword(work);

		// 保存公文
		baseworkDao.save(work);

		// 在数据库中存入工作的第一条minute记录
		Minutia minu =minutiaDao.newEntity();
		minu.setDocid(work.getId());
		minu.setStepid(work.getCurStep().getId());
		minu.setExpired(0);
		minu.setUser(work.getCreator());
		minu.setStarttime(work.getCreatetime());
		minu.setSigned(true);
		minu.setSignintime(work.getUpdatetime());
		minu.setSubmited(false);
		minu.setHaschecked(false);
		minu.setIdea(true);
		minu.setEncyclic(false);
		minu.setPlusSign(false);
		minu.setNotifyflag(false);
		minu.setMaxtime(0L);
		minu.setUsedtime(0L);
		minu.setHoldtime(0L);
		minu.setHold(false);
		minutiaDao.save(minu);
		
		return workid;
	}
	
	/**
	 * 产生指定分类，流水号，返回产生的流水号。
	 * 
	 * @param catesn
	 *            流水号分类号
	 * @param typesn
	 *            流水号分支号
	 * @param accountId
	 *            单位id
	 * @return
	 */
	private String generateWatersn(String catesn, String typesn,String accountId) {
		String corpid = accountId;
		String currentval = "";
		String hql = "from com.ralnozo.oa.dictionary.model.Watersn as ws where ws.corpid=? and ws.catesn=? and ws.typesn=?";
		List list = watersnDao.find(hql, corpid, catesn, typesn);
		if (list.size() != 0) {
			Watersn watersn = (Watersn) list.get(0);
			watersnDao.lockForUpdate(watersn);
			String typicalcode = watersn.getTypicalcode();
			String year = watersn.getYear();
			String serialno = watersn.getSerialno();
			int no = Integer.valueOf(serialno);
			no++;
			serialno = String.valueOf(no);
			watersn.setSerialno(serialno);
			currentval = typicalcode + year + serialno;
			watersn.setCurrentval(currentval);
			watersnDao.update(watersn);
		}
		return currentval;
	}
	
	/**
	 * 拟稿节点流转
	 * 
	 * @param work
	 * @param curMinu
	 */
	private void workProcess(Basework work, Minutia curMinu) {
		Step curStep = work.getCurStep();
		User user = work.getCreator();
		Long userid = user.getId();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		// 在当前经办记录中填入提交时间
		curMinu.setSubmittime(new Date());
		curMinu.setSubmited(true);
		minutiaDao.update(curMinu);
		String userNameStr = curMinu.getUser().getName();
		// 修改当前work的本次流水
		String flowhistory = work.getFlowhistory();
		flowhistory += "\r\n ·" + dateFormat.format(curMinu.getSubmittime())
				+ "  " + userNameStr + " -> 提交";
		work.setFlowhistory(flowhistory);

		// 将与当前步骤相关信息填入公文中

		String field = curStep.getInfoDept();
		// Info fields are written only when they are text or longtext fields. New text is appended
		// after a space, so repeated passes accumulate values.
		if (field != null && field.length() != 0
				&& (field.indexOf("text") == 0 || field.indexOf("longtext") == 0)) {
			String value = work.getStringField(field);
			if (value != null && value.length() != 0) {
				value += " ";
			} else {
				value = "";
			}
			String pt = user.getPositiontext();
			if (pt != null && pt.length() != 0) {
				// Takes the text from the first backslash up to the last one. Example:
				// "Org\Dept\Post" gives "\Dept", with the leading backslash included.
				int index = pt.indexOf("\\");
				int index1 = pt.lastIndexOf("\\");
				value += pt.substring(index, index1);
				work.setStringField(field, value);
			}
		}

		field = curStep.getInfoName();
		if (field != null && field.length() != 0
				&& (field.indexOf("text") == 0 || field.indexOf("longtext") == 0)) {
			String value = work.getStringField(field);
			if (value != null && value.length() != 0) {
				value += " ";
			} else {
				value = "";
			}
			value += user.getName();
			work.setStringField(field, value);
		}

		field = curStep.getInfoTime();
		if (field != null && field.length() != 0
				&& (field.indexOf("text") == 0 || field.indexOf("longtext") == 0)) {
			String value = work.getStringField(field);
			if (value != null && value.length() != 0) {
				value += " ";
			} else {
				value = "";
			}
			value += dateFormat.format(new Date());
			work.setStringField(field, value);
		}

		// 去掉nextoperators中的当前操作者
		String nextoperators = work.getNextoperators();
		if (nextoperators != null && nextoperators.length() != 0) {
			String[] operatorArr = nextoperators.split(",");
			String nextop = "";
			for (int i = 0; i < operatorArr.length; i++) {
				String op = operatorArr[i];
				// Drops every entry equal to the submitter's name, comparing exact strings.
				if (op.equals(userNameStr)) {
					continue;
				}
				if (nextop.length() != 0) {
					nextop += ",";
				}
				nextop += op;
			}
			work.setNextoperators(nextop);
		}

		// 如果拟办节点可追踪
		if (curStep.getTraceable()) {
			String transactors = work.getTransactors();
			String useridStr = String.valueOf(userid);
			if (transactors != null && transactors.length() >= 1) {
				// Presence in transactors is tested with indexOf on the comma-separated string,
				// not per entry.
				if (transactors.indexOf(useridStr) == -1) {
					transactors += "," + useridStr;
				}
			} else {
				transactors = useridStr;
			}
			work.setTransactors(transactors);
		}
		// 经过流程使用该用户
		String allTransactors = work.getAllTransactors();
		String useridStr = String.valueOf(userid);
		if (allTransactors != null && allTransactors.length() >= 1) {
			// allTransactors appends without checking, so a user who handles the work repeatedly
			// appears once per pass.
			allTransactors += "," + useridStr;
		} else {
			allTransactors = useridStr;
		}
		work.setAllTransactors(allTransactors);

		baseworkDao.update(work);
	}
	
	/**
	 * 
	 * 进入下一流程
	 * 
	 * @param work
	 *            提交前的work
	 * @param curMinu
	 *            当前经办记录
	 * @param nextStepid
	 *            下一环节id
	 * @param operators
	 *            下一环节办理人
	 * 
	 */
	private void intoNextStepProcess(Basework work, Minutia curMinu, Long nextStepid,List<Long> operators) {

		// 传阅环节 传阅时就将相应的办理人写入下一环节办理人中
		workEncyclic000(work);

		work.setLastOp(curMinu.getUser());

		// 将nextstep存入公文中
		Step nextStep = stepDao.get(nextStepid);
		// 将原来work中的stepid缓存起来。以用于后面记录流程
		work.setLastStep(work.getCurStep());
		work.setCurStep(nextStep);
		work.setStepstatus(0);
		work.setUnlocked(true);
		work.setLockedUser(null);

		// 更新公文的更新时间,与限期key
		Date starttime = new Date();
		// When the work moves to a different step, updatetime becomes the submit time and the
		// limit is reset. When it stays on the same step, the new records keep the previous
		// record's start time.
		if (nextStep.getId() != work.getLastStep().getId()) {
			work.setUpdatetime(curMinu.getSubmittime());

			work.setLimit(null);
			// 初始化公文的限期key
			Step curStep = work.getCurStep();
			// A positive limitDays on the step wins. Otherwise a number field named by limitfield
			// is read, and a positive value is truncated to an int. Example: 3.7 gives a limit of
			// 3.
			if (curStep.getLimitDays() != null
					&& curStep.getLimitDays().intValue() > 0) {
				work.setLimit(curStep.getLimitDays());
			} else if (curStep.getLimitfield() != null
					&& !curStep.getLimitfield().equals("")
					&& curStep.getLimitfield().indexOf("number") == 0) {
				// 初始化公文的限期（从限期域）
				String field = curStep.getLimitfield();
				Double limit0 = work.getNumberField(field);
				if (limit0 != null && limit0 > 0) {
					Integer limit = limit0.intValue();
					work.setLimit(limit);
				}
			}
		} else {
			starttime = curMinu.getStarttime();
		}

		String stepath = work.getStepath();
		// stepath is a colon-separated list of the step ids already left. Example: "11:12" becomes
		// "11:12:13" after leaving step 13.
		if (stepath != null && stepath.length() >= 1) {
			stepath += ":" + String.valueOf(work.getLastStep().getId());
		} else {
			stepath = String.valueOf(work.getLastStep().getId());
		}

		work.setStepath(stepath);

		// 清空可退回经办人
		work.setBackeduser(null);

		// 根据上一个经办记录得到当前公文的呈批件道数
		Integer expired = curMinu.getExpired() + 1;
		String nextop = "";
		String nextopIds="";
		for (int i = 0; i < operators.size(); i++) {
			if (i != 0) {
				nextop += ",";
				nextopIds+=",";
			}
			Minutia minutia =minutiaDao.newEntity();
			minutia.setDocid(work.getId());
			minutia.setStepid(nextStepid);

			// Looks for an active consign that covers this flow. The consigner must be the
			// operator, the consign must trust all flows or list this flow id as a substring of
			// trustFlows, it must have status 1, and today at midnight must fall between its start
			// and end dates.
			String hql = "from com.ralnozo.oa.flow.model.Consign c where c.consigner.id=? and (c.trustAll=1 or c.trustFlows like ?) and (? between c.startDate and c.endDate) and c.status=1";
			String flowidStr = "%" + String.valueOf(work.getFlow().getId())+ "%";
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			Date now = cal.getTime();
			List consignList = consignDao.find(hql, operators.get(i),flowidStr, now);
			if (consignList.size() > 0) {// 如果某个办理人有委托，则将相应的Minutia的办理人设为授权认办理人
				Consign consign = (Consign) consignList.get(0);
				minutia.setConsign(consign);
				minutia.setUser(consign.getAssignee());
				// A consigned operator appears as "<assignee>代<operator>". The assignee's id goes
				// into nextopIds, so the arrival message reaches the assignee rather than the
				// operator.
				nextop += consign.getAssignee().getName() + "代"+ userDao.get(operators.get(i)).getName();
				nextopIds+=String.valueOf(consign.getAssignee().getId());//将被委托用户放入nextopId
			} else {// 如果某个办理人没有委托，则将相应的Minutia的办理人设为原办理人
				minutia.setConsign(null);
				minutia.setUser(userDao.get(operators.get(i))); // 将这些人放入下一环节的经办记录中
				nextop += userDao.get(operators.get(i)).getName();
				nextopIds+=String.valueOf(operators.get(i));
			}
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
			try {
				minutiaDao.save(minutia);
			} catch (Exception e) {
				throw new BusinessException("B205");
			}
		}
		work.setNextoperators(nextop);

		// 修改公文的流水
		String flowhistory = work.getFlowhistory();
		flowhistory += "\r\n【" + work.getCurStep().getName() + "】";
		work.setFlowhistory(flowhistory);

		baseworkDao.update(work);
		// 发消息
		// 判断当前环节是否设了消息提醒
		if (work.getCurStep().getNotifyarrvial().equals(1)) {
			String text = "【新工作】" + work.getSubject()+"@@@work:"+String.valueOf(work.getId())+":1";
			workService.sendMsg(work.getCreator(), nextopIds,text);
		}
	}
	
	/**
	 * 公文id生成方法。
	 * 
	 * @param accountId
	 *            单位id
	 * @return long型的公文id
	 **/
	private Long getDocId(String accountId) {
		String type = "docid";
		Long docid = getCurrentid(type, accountId);
		if (tempkeyDao.get(docid) == null) {
			Tempkey tempkey = new Tempkey(docid);
			tempkeyDao.save(tempkey);// 临时id表
		} else {
			System.out.print("重新计算docid");
			docid = docidRecount(accountId);
		}
		return docid;
	}
	
	/**
	 * 取得某单位的下一个id。
	 * 
	 * @param type
	 *            id类型
	 * @param accountId
	 *            单位id
	 * @return 长整型id
	 */
	private Long getCurrentid(String type, String accountId) {
		Long corpLong = getCurrentCorpLong(accountId);
		String hql = "from com.ralnozo.oa.base.model.Tablekey t where t.id.id=? and t.id.sysname=?";
		List list = tablekeyDao.find(hql, corpLong, type);
		if (list.size() > 0) {	// 按最新值加行锁到事务结束，同时取号者等待后取下一个号，同IdService.getCurrentid
			tablekeyDao.lockForUpdate((Tablekey) list.get(0));
		}
		Long currentid = corpLong + 1;
		if (!type.equals("power")) {
			if (list.size() > 0) {
				Tablekey tk = (Tablekey) list.get(0);
				currentid = tk.getCurrentid() + 1;
				tk.setCurrentid(currentid);
				tablekeyDao.update(tk);
			} else {
				TablekeyId tkid = new TablekeyId(corpLong, type);
				Tablekey tk = new Tablekey(tkid, currentid);
				tablekeyDao.save(tk);
			}
		} else {
			if (list.size() > 0) {
				Tablekey tk = (Tablekey) list.get(0);
				currentid = tk.getCurrentid() - 1;
				tk.setCurrentid(currentid);
				tablekeyDao.update(tk);
			} else {
				currentid = currentid * -1;
				TablekeyId tkid = new TablekeyId(corpLong, type);
				Tablekey tk = new Tablekey(tkid, currentid);
				tablekeyDao.save(tk);
			}
		}
		return currentid;
	}
	
	/**
	 * 公文id重算方法，取现有公文id的最大值加1000，当现在数据库中无公文时，取单位基准加1。
	 * 
	 * @param accountId
	 *            单位id
	 */
	private Long docidRecount(String accountId) {
		String corp = accountId;
		String corpPattern = corp + "%";
		String hql = "select max(w.id) from com.ralnozo.oa.work.model.Work w where cast(w.id as string) like (?)";
		List list = workDao.find(hql, corpPattern);
		Long corpLong = getCurrentCorpLong(accountId);
		Long currentid = corpLong + 1;
		if (!list.isEmpty() && list.get(0) != null) {
			currentid = ((Long) list.get(0)) + 1000;
		}
		String type = "docid";
		TablekeyId tkid = new TablekeyId(corpLong, type);
		Tablekey tk = tablekeyDao.get(tkid);
		tk.setCurrentid(currentid);
		tablekeyDao.update(tk);
		return currentid;
	}
	
	/**
	 * 取当前单位的docid基准，为单位id后加12个零 例：单位id为1000001,则基准为1000001000000000000
	 * 
	 * @param accountId
	 * @return
	 */
	private Long getCurrentCorpLong(String accountId) {
		Long corpLong = Long.valueOf(accountId + "000000000000");
		return corpLong;
	}
	
	/**
	 * 如果流程是自由流返回环节列表。如果不是自由流返回null;
	 * 
	 * @param work
	 * @return
	 */
	private List isFree(Basework work) {
		List list = null;
		if (work.getFlow().getIsfree()) {
			// 自由流，返回除开始环节外的所有环节
			String hql = "from com.ralnozo.oa.flow.model.Step step where step.flow.id=? order by step.sequence asc";
			List<Step> steps = stepDao.find(hql, work.getFlow().getId());
			list = new ArrayList();
			for (int i = 0; i < steps.size(); i++) {
				Step step = steps.get(i);
				if(step.getSequence()==0){//跳过开始环节
					continue;
				}
				String id = String.valueOf(step.getId());
				String name = step.getName();
				Map item = new HashMap();
				item.put("id", id);
				item.put("name", name);
				list.add(item);
			}
		}
		return list;
	}
	
	/**
	 * 返回下一环节对应的名称和id。
	 * 
	 * @param work
	 * @return
	 */
	private List nextSteps(Basework work) {
		List list = new ArrayList();
		String hql = "from com.ralnozo.oa.flow.model.Direction dir where dir.srcStep.id=? order by dir.tgtStep.sequence asc";
		List<Direction> dirs = directionDao.find(hql, work.getCurStep().getId());
		if (dirs.size() == 1) {
			Direction dir = dirs.get(0);
			String id = String.valueOf(dir.getTgtStep().getId());
			String name = dir.getTgtStep().getName();
			Map item = new HashMap();
			item.put("id", id);
			item.put("name", name);
			list.add(item);
		} else if (dirs.size() > 1) {
			for (int i = 0; i < dirs.size(); i++) {
				Direction dir = dirs.get(i);

				boolean condi = true;
				String domain1 = dir.getDomain1();
				String domain2 = dir.getDomain2();
				if (domain1 != null && domain1.length() > 0) {
					String compare = dir.getCompare1();
					String value = dir.getValue1();
					condi = condition(domain1, compare, value, work);
					if (domain2 != null && domain2.length() > 0) {
						compare = dir.getCompare2();
						value = dir.getValue2();
						boolean condi2 = condition(domain2, compare, value,
								work);
						// "同时" combines both conditions with AND and "或者" with OR. Any other or
						// null isand keeps only the first condition's result.
						if (dir.getIsand() != null
								&& dir.getIsand().equals("同时")) {
							condi = condi && condi2;
						} else if (dir.getIsand() != null
								&& dir.getIsand().equals("或者")) {
							condi = condi || condi2;
						}
					}
				} else if (domain2 != null && domain2.length() > 0) {
					String compare = dir.getCompare2();
					String value = dir.getValue2();
					condi = condition(domain2, compare, value, work);
				}
				if (condi) {
					String id = String.valueOf(dir.getTgtStep().getId());
					String name = dir.getTgtStep().getName();
					Map item = new HashMap();
					item.put("id", id);
					item.put("name", name);
					list.add(item);
				}
			}

			if (list.size() < 1) {
				// 如果list中没有合适的环节，将所有的环节都放入
				for (int i = 0; i < dirs.size(); i++) {
					Direction dir = dirs.get(i);
					String id = String.valueOf(dir.getTgtStep().getId());
					String name = dir.getTgtStep().getName();
					Map item = new HashMap();
					item.put("id", id);
					item.put("name", name);
					list.add(item);
				}
			}
		} else{
			throw new BusinessException("B201");
		}
		return list;
	}
	
	/**
	 * Evaluates one direction condition against the work. Number fields, whose type accepts
	 * BigDecimal, support 大于, 大于或等于, 等于, 小于 and 小于或等于, while string fields support 包含 and 不包含. A
	 * missing value, an unknown operator or any exception, such as a non-numeric value, yields
	 * true. Example: a field value of 12 with "大于" and "10" gives true.
	 */
	private Boolean condition(String domain, String compare, String value,
			Basework work) {
		Boolean codi = true;
		try {
			Class domainClass = work.getFieldType(domain);
			if (domainClass.isAssignableFrom(BigDecimal.class)) {
				Double b1 = work.getNumberField(domain);
				Double b2 = new Double(value);
				if (b1 == null || b2 == null || compare == null) {
					return codi;
				}
				if (compare.equals("大于")) {
					codi = b1.compareTo(b2) == 1;
				} else if (compare.equals("大于或等于")) {
					codi = b1.compareTo(b2) == 1
							|| b1.compareTo(b2) == 0;
				} else if (compare.equals("等于")) {
					codi = b1.compareTo(b2) == 0;
				} else if (compare.equals("小于")) {
					codi = b1.compareTo(b2) == -1;
				} else if (compare.equals("小于或等于")) {
					codi = b1.compareTo(b2) == -1
							|| b1.compareTo(b2) == 0;
				}
			} else if (domainClass.isAssignableFrom(java.lang.String.class)) {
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
		} catch (java.lang.Exception e) {
		}
		return codi;
	}

	/**
	 * The step's befellow is read as bit flags. Values of 4 and above are reduced by 4, then 2
	 * limits the operators to the drafter, and 1 limits them to the drafter's department. Example:
	 * 5 sets the department filter, and 3 returns only the creator. When nothing results, the
	 * names in the step's text operator field are used.
	 */
	private List<Long> getOperators111(Basework work, Step step) {
		String workidStr=String.valueOf(work.getId());
		String accountId=workidStr.substring(0, 7);
		
		List<Long> operators = new ArrayList<Long>();
		int befellow = step.getBefellow(); // 1同部门
		// 先取人：拟稿人、角色、组织
		boolean a1 = false, a2 = false, a3 = false;
		if (befellow >= 4) {
			a3 = true;
			befellow = befellow % 4;
		}
		if (befellow >= 2) {
			// 办理人限定为拟稿人
			a2 = true;
			befellow = befellow % 2;
		}
		if (befellow == 1) {
			// 办理人限定为同部门
			a1 = true;
		}

		if (a2) {
			operators.add(work.getCreator().getId());
		} else {
			Long operatorsid = step.getOperatorsid();
			operators = powerService.getUsers(operatorsid);
			// 取有无同部门关系，如果有再过滤一遍
			if (a1) {
				operators = operatorsFilterBySamedept(operators, work.getCreator().getId());
			}
		}
		// 如果operators为空，从办理人字段取
		if (operators.size() == 0) {
			String opfield = step.getOpfield();
			if (opfield != null && !opfield.equals("")
					&& (opfield.indexOf("text") == 0 || opfield.indexOf("longtext") == 0)) {
				String opNames = work.getStringField(opfield);
				if (opNames != null && !opNames.equals("")) {
					operators = findUserByNames(opNames, accountId);
				}
			}
		}
		return operators;
	}
	
	/**
	 * 取指定经办人中，与拟稿人相应的部门的经办人。
	 * 
	 * @param operators
	 * @param userid
	 * @return
	 */
	private List<Long> operatorsFilterBySamedept(List<Long> operators, Long userid) {
		List<Long> operators2 = new ArrayList<Long>();
		// 拟稿人部门
		List<String> list = organizService.getDeptChain(userid);
		for (int i = 0; i < list.size(); i++) {
			String[] arr = list.get(i).split(":");
			List<Long> operators1 = new ArrayList<Long>();
			for (int j = 0; j < arr.length; j++) {
				String deptj = arr[j];
				for (int k = 0; k < operators.size(); k++) {
					Long op = operators.get(k);
					String ds = getDeptByIndex(op, j);
					if (ds.indexOf(deptj) != -1) {
						operators1.add(op);
					}
				}
				if (operators1.size() != 0) {
					break;
				}
			}
			operators2.addAll(operators1);
		}
		return operators2;
	}

	/**
	 * Joins the department at position index from each of the user's chains, each followed by a
	 * comma. Example: chains "A:B" and "A:C" with index 1 give "B,C,".
	 */
	private String getDeptByIndex(Long userid, int index) {
		List<String> list = organizService.getDeptChain(userid);
		String ds = "";
		for (int i = 0; i < list.size(); i++) {
			String[] arr = list.get(i).split(":");
			if (index < arr.length) {
				ds += arr[index] + ",";
			}
		}
		return ds;
	}

	/**
	 * 处理传阅字段
	 */
	private void workEncyclic000(Basework work) {
		String workidStr = String.valueOf(work.getId());
		String accountId = workidStr.substring(0, 7);

		// 获取传阅字段
		String encyfield = work.getCurStep().getEncyfield();
		if (encyfield == null || encyfield.equals("")) {
			return;
		}
		Map<String, Reference> reMap = workService.getReferenceByWork111(work);

		String[] farr = encyfield.split(",");
		for (int i = 0; i < farr.length; i++) {
			String field = farr[i];
			if (field.indexOf("text") != 0 && field.indexOf("longtext") != 0) {
				continue;
			}
			String descr = reMap.get(field).getDescr();

			boolean idea = true;
			if (descr.equals("a_mainEncyclic")) {
				idea = false;// 如果是主传阅字段，正文权限设为不可见
			}

			Set<Long> set = new HashSet<Long>();
			String names = work.getStringField(field);
			if (names != null && !names.equals("")) {
				List<Long> list = findUserByNames(names, accountId);
				set.addAll(list);
			}

			if (set.isEmpty()) {
				continue;
			}

			// 通过set找办理人,向minutia表添加传阅
			workEncyclic111(work, set, idea);
		}
	}
	
	/**
	 * 传阅，将被传阅公文信息填入minutia中
	 * 
	 * @param work
	 * @param userSet
	 *            传阅到的人
	 * @param idea
	 * 			   是否设定已阅
	 */
	private void workEncyclic111(Basework work, Set<Long> userSet,boolean idea) {
		Long workid = work.getId();
		Step curStep = work.getCurStep();
		Long stepid = curStep.getId();

		// 取相关传阅的办理记录
		String hql1 = "from com.ralnozo.oa.work.model.Minutia minu where minu.docid=? and minu.submited=0 and minu.encyclic=1";
		List list = minutiaDao.find(hql1, workid);
		Map<Long, Object> curMap = new HashMap<Long, Object>();
		for (int i = 0; i < list.size(); i++) {
			Minutia minu = (Minutia) list.get(i);
			curMap.put(minu.getUser().getId(), minu);
		}// 已经存在的办理记录

		String encyUserNames = "";//记录下来，填入到公文流水中
		String encyUserIds = "";
		Date now = new Date();
		for(Long uid:userSet){
			if(curMap.containsKey(uid)){
				continue;
			}
			// 找用户名
			User encyUser = userDao.get(uid);
			if(encyUserNames.length()!=0){
				encyUserNames+=",";
				encyUserIds+=",";
			}
			encyUserNames+=encyUser.getName();
			encyUserIds+=String.valueOf(uid);
			
			Minutia minutia =minutiaDao.newEntity();
			minutia.setDocid(workid);
			minutia.setStepid(stepid);
			minutia.setConsign(null);
			minutia.setUser(encyUser);
			minutia.setStarttime(now);
			minutia.setFillnotion(null);
			minutia.setSigned(false);
			minutia.setSubmited(false);
			minutia.setExpired(0);
			minutia.setEncyclic(true);
			minutia.setPasstime(now);
			minutia.setPlusSign(false);
			minutia.setHaschecked(false);
			minutia.setIdea(idea);
			minutia.setNotifyflag(false);
			minutia.setMaxtime(0L);
			minutia.setUsedtime(0L);
			minutia.setHoldtime(0L);
			minutia.setHold(false);
			minutiaDao.save(minutia);
		}
		
		//向公文流水中填入传阅信息
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String flowhistory = work.getFlowhistory();
		flowhistory += "\r\n ·" + dateFormat.format(now) + "  传阅给："+ encyUserNames;
		work.setFlowhistory(flowhistory);
		if(!encyUserIds.equals("")){
			String passOps= work.getPassOperators();
			if(passOps!=null && !passOps.equals("")){
				passOps+=","+encyUserIds;
			}else{
				passOps=encyUserIds;
			}
			work.setPassOperators(passOps);
		}

		baseworkDao.update(work);
		// 发消息
		String text = "【传阅】" + work.getSubject()+"@@@work:"+String.valueOf(work.getId())+":6";
		workService.sendMsg(work.getCreator(), encyUserIds, text);
	}
	
	
	// ------------------------下面是测试---------------------

	// 测试创建工作，参数可由配置文件覆盖
	public Map testCreateWork(String workidStr) throws Exception {
		Long workid = Long.valueOf(workidStr);
		Basework work = baseworkDao.get(workid);
		// 其他设置,有配置文件
		String url = "http://localhost:8080"; // ip地址+端口号
		String userName = "webservice"; // 登录用户名
		String password = "password-placeholder"; // 密码
		boolean isSubmit = true; // 是否提交
		String operator = "admin"; // 下一步办理人
		String stepName = ""; // 下一步步骤名称
		String flowName = work.getFlow().getName(); // 流程标识

		// By default, only the descriptions of items that currently hold values are sent.
		String sendData = getWorkDescrStr(work, true);// 默认发送有值的表单项
		boolean isSendFiles = true; // 是否发送附件
		Properties p = getProperties("WebServiceTest.properties");
		if (p != null) {
			String url0 = p.getProperty("url");
			if (url0 != null && !url0.equals("")) {
				url = url0;
			}

			String userName0 = p.getProperty("userName");
			if (userName0 != null && !userName0.equals("")) {
				userName = userName0;
			}

			String password0 = p.getProperty("password");
			if (password0 != null && !password0.equals("")) {
				password = password0;
			}

			String isSubmit0 = p.getProperty("isSubmit", "1");
			if (isSubmit0.equals("0")) {
				isSubmit = false;
			}

			String operator0 = p.getProperty("operator");
			if (operator0 != null && !operator0.equals("")) {
				operator = operator0;
			}
			String stepName0 = p.getProperty("stepName");
			if (stepName0 != null && !stepName0.equals("")) {
				stepName = stepName0;
			}
			String flowName0 = p.getProperty("flowName");
			if (flowName0 != null && !flowName0.equals("")) {
				flowName = flowName0;
			}
			String sendData0 = p.getProperty("sendData");
			if (sendData0 != null && !sendData0.equals("")) {
				sendData = sendData0;
			}
			String isSendFiles0 = p.getProperty("isSendFiles", "1");
			if (isSendFiles0.equals("0")) {
				isSendFiles = false;
			}
		}

		String wsdlUrl = url + "/taioa8/webservice/taiWebService?wsdl";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userName", userName);
		params.put("password", password);
		params.put("isSubmit", isSubmit);
		params.put("flowName", flowName);
		params.put("operator", operator);
		params.put("stepName", stepName);
		params.put("subject", "WebServiceTest:" + work.getSubject());
		params.put("importance", work.getImportance());
		params.put("urgency", work.getUrgency());

		params.put("data", getFormData000(work,sendData));
		if (isSendFiles) {
			params.put("files", getAttach(work));
		}

		ObjectMapper mapper = new ObjectMapper();
		String jsonStr = mapper.writeValueAsString(params);
		String response = MyClient.request(wsdlUrl, "createWork", jsonStr);

		Map result = new HashMap();
		result.put("success", false);
		result.put("message", "失败");

		// An empty response or unparsable JSON leaves success false with message 失败.
		if (response != null && !response.equals("")) {
			try {
				result = mapper.readValue(response, Map.class);
			} catch (Exception e) {
				result = new HashMap();
				result.put("success", false);
				result.put("message", "失败");
			}
		}

		// 存入返回的workToken
		if (result.get("success") != null && (boolean) result.get("success")) {
			String workToken = (String) result.get("workToken");
			work.setDepartment(workToken);
			baseworkDao.update(work);
		}
		return result;
	}

	/**
	 * Queries the remote endpoint with the token stored by testCreateWork. By default it asks only
	 * for items that are still empty locally. On success, the returned data and files are written
	 * into the local work, and then removed from the map returned to the caller.
	 */
	public Map testQueryWork(String workidStr) throws Exception {
		Map result = new HashMap();
		result.put("success", false);

		Long workid = Long.valueOf(workidStr);
		Basework work = baseworkDao.get(workid);
		String workToken = work.getDepartment();
		if (workToken == null || workToken.equals("")) {
			result.put("message", "没有workToken，无法查询工作");
			return result;
		}
		String url = "http://localhost:8080"; // ip地址+端口号
		String userName = "webservice"; // 登录用户名
		String password = "password-placeholder"; // 密码
		int returnMode = 0; // 返回模式
		String returnData = getWorkDescrStr(work, false);// 默认查询没有值的表单项
		boolean isReturnFiles = false; // 是否返回附件
		Properties p = getProperties("WebServiceTest.properties");
		if (p != null) {
			String url0 = p.getProperty("url");
			if (url0 != null && !url0.equals("")) {
				url = url0;
			}

			String userName0 = p.getProperty("userName");
			if (userName0 != null && !userName0.equals("")) {
				userName = userName0;
			}

			String password0 = p.getProperty("password");
			if (password0 != null && !password0.equals("")) {
				password = password0;
			}

			String returnMode0 = p.getProperty("returnMode", "0");
			// A non-numeric returnMode property throws NumberFormatException, which propagates to
			// the caller.
			returnMode = Integer.valueOf(returnMode0);
			
			String returnData0 = p.getProperty("returnData");
			if (returnData0 != null && !returnData0.equals("")) {
				returnData = returnData0;
			}

			String isReturnFiles0 = p.getProperty("isReturnFiles", "0");
			if (isReturnFiles0.equals("1")) {
				isReturnFiles = true;
			}
		}

		String wsdlUrl = url + "/taioa8/webservice/taiWebService?wsdl";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userName", userName);
		params.put("password", password);
		params.put("workToken", workToken);
		params.put("returnMode", returnMode);
		params.put("returnData", returnData);
		params.put("isReturnFiles", isReturnFiles);

		ObjectMapper mapper = new ObjectMapper();
		String jsonStr = mapper.writeValueAsString(params);
		String response = MyClient.request(wsdlUrl, "queryWork", jsonStr);

		result.put("message", "失败");

		if (response != null && !response.equals("")) {
			try {
				result = mapper.readValue(response, Map.class);
			} catch (Exception e) {
				result = new HashMap();
				result.put("success", false);
				result.put("message", "失败");
			}
		}

		// 返回后更新本地数据
		if (result.get("success") != null && (boolean) result.get("success")) {
			updateWorkByResult(work, result);
			result.remove("data");
			result.remove("files");
		}
		return result;
	}

	/**
	 * 根据公文得到修改的表单项中文描述获取
	 * 
	 * @param work
	 * @param hasValue
	 *            是否 只有有值的描述
	 * @return
	 */
	private String getWorkDescrStr(Basework work, boolean hasValue) {
		String descrStr = "";
		String descrStr111= "";
		// 查询表单项
		String hql = "from com.ralnozo.oa.form.model.Reference as re where re.workform.id=?";
		Workform f = formService.getFormByWorkPage(work.getPage());
		List<Reference> reList = referenceDao.find(hql, f.getId());
		for (int i = 0; i < reList.size(); i++) {
			Reference re = reList.get(i);
			String field = re.getField();
			String descr = re.getDescr();
			String type = re.getType();
			if (field.indexOf("text") != -1) {
				String value = work.getStringField(field);
				if (value != null && !value.equals("")) {
					if (type.equals("attacheditor")) {
						if(!descrStr.equals("")){
							descrStr+=",";
						}
						descrStr += descr;
					} else if (type.equals("wordeditor")) {// word附件

					} else if (type.equals("htmleditor")) {
						if(!descrStr.equals("")){
							descrStr+=",";
						}
						descrStr += descr;
					} else {// 非附件区域
						if(!descrStr.equals("")){
							descrStr+=",";
						}
						descrStr += descr;
					}
				}else{
					if (type.equals("attacheditor")) {
						if(!descrStr111.equals("")){
							descrStr111+=",";
						}
						descrStr111 += descr;
					} else if (type.equals("wordeditor")) {// word附件

					} else if (type.equals("htmleditor")) {
						if(!descrStr111.equals("")){
							descrStr111+=",";
						}
						descrStr111 += descr;
					} else {// 非附件区域
						if(!descrStr111.equals("")){
							descrStr111+=",";
						}
						descrStr111 += descr;
					}
				}
			} else if (field.indexOf("number") == 0) {
				Double value = work.getNumberField(field);
				if(value!=null){
					if(!descrStr.equals("")){
						descrStr+=",";
					}
					descrStr += descr;
				}else{
					if(!descrStr111.equals("")){
						descrStr111+=",";
					}
					descrStr111 += descr;
				}
			} else if (field.indexOf("date") == 0) {
				Date value0 = work.getDateField(field);
				if(value0!=null){
					if(!descrStr.equals("")){
						descrStr+=",";
					}
					descrStr += descr;
				}else{
					if(!descrStr111.equals("")){
						descrStr111+=",";
					}
					descrStr111 += descr;
				}
			}
		}
		if(!hasValue){
			descrStr=descrStr111;
		}
		return descrStr;
	}

	/**
	 * Resolves "/properties" under the running web application's root, which needs a Spring web
	 * application context. The directory is created if it is missing.
	 */
	private File getPropertiesFileDir() throws IOException {
		String FS = File.separator;
		String path = FS + "properties";
		ServletContext context = ContextLoader.getCurrentWebApplicationContext().getServletContext();
		Resource res = new ServletContextResource(context, path);
		File dir = res.getFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Reads the file as UTF-8. A missing file or any error returns null, and callers then keep
	 * their built-in defaults.
	 */
	private Properties getProperties(String fileName) {
		Properties p = null;
		try {
			File dir = getPropertiesFileDir();
			File file = new File(dir, fileName);
			if (file.exists()) {
				try (FileInputStream in = new FileInputStream(file);
						InputStreamReader isr = new InputStreamReader(in, "UTF-8");
						BufferedReader bf = new BufferedReader(isr)) {
					p = new Properties();
					p.load(bf);
				}
			}
		} catch (Exception e) {
			p = null;
		}
		return p;
	}

	/**
	 * Applies a remote query result to the local work. Items are matched by description,
	 * attachment items are saved straight into the attachment directory, HTML images are decoded,
	 * and numbers and dates are converted through Convert. Top-level files are added without a
	 * field, and then the work is updated.
	 */
	private void updateWorkByResult(Basework work, Map result) throws Exception {
		String workidStr = String.valueOf(work.getId());
		String accountId = workidStr.substring(0, 7);

		if (result.containsKey("data")) {
			List data = (List) result.get("data");
			Map<String, Reference> reMap = workService.getReferenceByWork(work);
			for (int i = 0; i < data.size(); i++) {
				Map map = (Map) data.get(i);
				String descr = (String) map.get("name");
				Reference re = reMap.get(descr);
				if (re == null) {
					continue;
				}
				String field = re.getField();
				String type = re.getType();

				if (field.indexOf("text") != -1) {
					if (type.equals("attacheditor")) {
						if (map.containsKey("files") && map.get("files")!=null) {
							List files = (List) map.get("files");
							if (files.size() != 0) {
								processAttachField111(work,files, field,accountId);
							}
						}
					} else if (type.equals("wordeditor")) {// word附件

					} else if (type.equals("htmleditor")) {// html文档，需要处理图片部分
						if (map.containsKey("value") && map.get("value")!=null) {
							String value = (String) map.get("value");
							value= base64ToImagefileForHtml(value,accountId);
							work.setStringField(field, value);
						}
					} else {
						if (map.containsKey("value") && map.get("value")!=null) {
							String value = (String) map.get("value");
							work.setStringField(field, value);
						}
					}
				} else if (field.indexOf("number") == 0) {
					if (map.containsKey("value") && map.get("value")!=null) {
						Double value = Convert.toDouble(map.get("value"));
						work.setNumberField(field, value);
					}
				} else if (field.indexOf("date") == 0) {
					if (map.containsKey("value") && map.get("value")!=null) {
						Date value = Convert.toDate(map.get("value"));
						work.setDateField(field, value);
					}
				}
			}
		}

		//其他表单项，附件
		if(result.containsKey("files") && result.get("files")!=null){
			List files = (List) result.get("files");
			if (files.size() != 0) {
				processAttachField111(work,files, null,accountId);
			}
		}
		
		baseworkDao.update(work);
	}

	/**
	 * Differs from processAttachField in three ways. Files go straight into the final attachment
	 * directory, since the work is already saved. userid is the account base (accountId plus
	 * twelve zeros) instead of the creator. The new entries are appended to the field's existing
	 * value, where an empty value or the string "null" counts as empty.
	 */
	private void processAttachField111(Basework work,List files,String field,String accountId) throws IOException {
		// 附件
		File dir = DirConfig.getCommonAttachDir(accountId);
		List attachList=saveAttach(files, dir);
		String stepid = String.valueOf(work.getCurStep().getId()); //正在修改时和创建公文时不一样的
		String userid = accountId+"000000000000";   //正在修改的人是自动的用户,而不是发起者
		for (int i = 0; i < attachList.size(); i++) {
			Map map = (Map) attachList.get(i);
			map.put("stepid", stepid);
			map.put("userid", userid);
			if (field != null) {
				map.put("field", field);
			}
		}
		try {
			String xmlfile0 = work.getXmlfile();
			String xmlfile = AttachUtil.xmlfileAddAttachListCommon(xmlfile0,
					attachList);
			work.setXmlfile(xmlfile);
		} catch (Exception e) {
			AttachUtil.deleteAttachCommon(dir, attachList);
			throw new BusinessException("B206");
		}
		if (field != null && attachList.size() != 0) {
			String value1 = "";
			for (int i = 0; i < attachList.size(); i++) {
				Map map = (Map) attachList.get(i);
				String value0 = (String) map.get("name") + ":"
						+ (String) map.get("real") +":"+(String) map.get("stepid")+":"+
						(String) map.get("userid");
				if (i != 0) {
					value1 += "&";
				}
				value1 += value0;
			}
			String value = work.getStringField(field);
			if (value != null && !value.equals("") && !value.equals("null")) {
				value += "&" + value1;
			} else {
				value = value1;
			}
			work.setStringField(field, value);
		}
	}

	/**
	 * 得到最新的数据
	 * 
	 * @param work
	 * @return
	 */
	private List getFormData000(Basework work,String descrStr) throws Exception {
		List data = new ArrayList();
		if(descrStr==null || descrStr.equals("")){
			return data;
		}
		// 查询表单项
		String hql = "from com.ralnozo.oa.form.model.Reference as re where re.workform.id=?";
		Workform f = formService.getFormByWorkPage(work.getPage());
		List<Reference> reList = referenceDao.find(hql, f.getId());
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String workidStr = String.valueOf(work.getId());
		String accountId = workidStr.substring(0, 7);
		File dir = DirConfig.getCommonAttachDir(accountId);
		for (int i = 0; i < reList.size(); i++) {
			Reference re = reList.get(i);
			String field = re.getField();
			String descr = re.getDescr();
			String type = re.getType();
			
			//只将参数中描述的设置进去
			if(descrStr.indexOf(descr)==-1){
				continue;
			}
			
			if (field.indexOf("text") != -1) {
				String value = work.getStringField(field);
				if (value != null && !value.equals("")) {
					if (type.equals("attacheditor")) {
						String[] arr = value.split("&");
						List files = new ArrayList();
						for (int j = 0; j < arr.length; j++) {
							String aaa = arr[j];
							String[] arr000 = aaa.split(":");
							File file = new File(dir, arr000[0] + arr000[1]);
							Map map000 = new HashMap();
							map000.put("fileName", arr000[0]);
							String content = fileToBase64(file);
							map000.put("content", content);
							map000.put("contentType", "");
							files.add(map000);
						}
						Map map = new HashMap();
						map.put("name", descr);
						map.put("files", files);
						data.add(map);
					} else if (type.equals("wordeditor")) {// word附件

					} else if (type.equals("htmleditor")) {// html文档，需要处理图片部分
						value = imagefileToBase64ForHtml(value,accountId);
						Map map = new HashMap();
						map.put("name", descr);
						map.put("value", value);
						data.add(map);
					} else {// 非附件区域
						Map map = new HashMap();
						map.put("name", descr);
						map.put("value", value);
						data.add(map);
					}
				}
			} else if (field.indexOf("number") == 0) {
				Double value = work.getNumberField(field);
				if(value!=null){
					Map map = new HashMap();
					map.put("name", descr);
					map.put("value", value);
					data.add(map);
				}
			} else if (field.indexOf("date") == 0) {
				Date value0 = work.getDateField(field);
				if(value0!=null){
					String value = df.format(value0);
					Map map = new HashMap();
					map.put("name", descr);
					map.put("value", value);
					data.add(map);
				}
			}
		}
		return data;
	}

	/**
	 * 得到最新的数据
	 * 
	 * @param work
	 * @return
	 */
	private List getFormData(Basework work) throws Exception {
		List data = new ArrayList();

		// 查询表单项
		String hql = "from com.ralnozo.oa.form.model.Reference as re where re.workform.id=?";
		Workform f = formService.getFormByWorkPage(work.getPage());
		List<Reference> reList = referenceDao.find(hql, f.getId());
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String workidStr = String.valueOf(work.getId());
		String accountId = workidStr.substring(0, 7);
		File dir = DirConfig.getCommonAttachDir(accountId);
		for (int i = 0; i < reList.size(); i++) {
			Reference re = reList.get(i);
			String field = re.getField();
			String descr = re.getDescr();
			String type = re.getType();

			if (field.indexOf("text") != -1) {
				String value = work.getStringField(field);
				if (value != null && !value.equals("")) {
					if (type.equals("attacheditor")) {
						String[] arr = value.split("&");
						List files = new ArrayList();
						for (int j = 0; j < arr.length; j++) {
							String aaa = arr[j];
							String[] arr000 = aaa.split(":");
							File file = new File(dir, arr000[0] + arr000[1]);
							Map map000 = new HashMap();
							map000.put("fileName", arr000[0]);
							String content = fileToBase64(file);
							map000.put("content", content);
							map000.put("contentType", "");
							files.add(map000);
						}
						Map map = new HashMap();
						map.put("name", descr);
						map.put("files", files);
						data.add(map);
					} else if (type.equals("wordeditor")) {// word附件

					} else if (type.equals("htmleditor")) {// html文档，需要处理图片部分
						value = imagefileToBase64ForHtml(value,accountId);
						Map map = new HashMap();
						map.put("name", descr);
						map.put("value", value);
						data.add(map);
					} else {// 非附件区域
						Map map = new HashMap();
						map.put("name", descr);
						map.put("value", value);
						data.add(map);
					}
				}
			} else if (field.indexOf("number") == 0) {
				Double value = work.getNumberField(field);
				if(value!=null){
					Map map = new HashMap();
					map.put("name", descr);
					map.put("value", value);
					data.add(map);
				}
			} else if (field.indexOf("date") == 0) {
				Date value0 = work.getDateField(field);
				if(value0!=null){
					String value = df.format(value0);
					Map map = new HashMap();
					map.put("name", descr);
					map.put("value", value);
					data.add(map);
				}
			}
		}
		return data;
	}

	/**
	 * 得到最新的附件
	 * 
	 * @param work
	 * @return
	 * @throws Exception
	 */
	private List getAttach(Basework work) throws Exception {
		List files = new ArrayList();
		String xmlfile = work.getXmlfile();
		List attachList = AttachUtil.getAttachListCommon(xmlfile);
		String workidStr = String.valueOf(work.getId());
		String accountId = workidStr.substring(0, 7);
		File dir = DirConfig.getCommonAttachDir(accountId);
		for (int i = 0; i < attachList.size(); i++) {
			Map att = (Map) attachList.get(i);
			if(att.containsKey("field")){
				continue;
			}
			String name = (String) att.get("name");
			String real = (String) att.get("real");
			String type = (String) att.get("type");

			File file = new File(dir, name + real);
			Map map = new HashMap();
			map.put("fileName", name);
			String content = fileToBase64(file);
			map.put("content", content);
			map.put("contentType", type);
			files.add(map);
		}
		return files;
	}
}
