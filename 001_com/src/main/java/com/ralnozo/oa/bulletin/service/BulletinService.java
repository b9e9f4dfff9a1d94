/*
 * Serves bulletin (notice board) data to an Ext Direct client. The read methods build HQL that
 * shows an administrator every bulletin whose id string starts with the account id, and shows
 * other users only the bulletins whose operateid is granted through the Power table to one of
 * their roles; then they page and sort the result. The list of publisher ids lives in one
 * Bulletset row per account, and only users on it may save bulletins. A bulletin is saved after
 * uploadAttach has placed its files in the account's temp directory: saving moves attachments and
 * inline images to permanent directories, creates a power entry and sends each target user an IM
 * message. Every method reads the current account and user from SysContext.
 */
package com.ralnozo.oa.bulletin.service;

import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.bean.SortInfo;

import com.ralnozo.oa.base.config.DirConfig;
import com.ralnozo.oa.base.service.IdService;
import com.ralnozo.oa.base.service.PowerService;
import com.ralnozo.oa.base.util.AttachUtil;
import com.ralnozo.oa.base.util.ImageUtil;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.bulletin.dao.BulletinDao;
import com.ralnozo.oa.bulletin.dao.BulletsetDao;
import com.ralnozo.oa.bulletin.model.Bulletin;
import com.ralnozo.oa.bulletin.model.Bulletset;
import com.ralnozo.oa.im.service.ImService;
import com.ralnozo.oa.organiz.service.OrganizService;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

@Component
@Transactional
public class BulletinService{
	@Autowired
	private BulletinDao bulletinDao;
	@Autowired
	private BulletsetDao bulletsetDao;
	@Autowired
	private OrganizService organizService;
	@Autowired
	private PowerService powerService;
	@Autowired
	private IdService idService;
	@Autowired
	private ImService imService;
	
	/**
	 * 所有公告
	 * @param request
	 * @return
	 */
	public ExtDirectStoreResult allBulletinList(ExtDirectStoreReadRequest request){
		String hql="";
		Map params=new HashMap();
		// An administrator is scoped only by the account prefix of the id. Other users are scoped
		// by role grants: a bulletin is visible when its operateid appears in a Power row for any
		// role id the user holds.
		boolean isAdmin=organizService.isAdministrator();
		if(isAdmin){
			hql="select new map(cast(bu.id as string) as id,bu.title as title,bu.resperson as resperson,cast(bu.pubmenid as string) as pubmenid,bu.createtime as createtime)" +
			" from com.ralnozo.oa.bulletin.model.Bulletin bu where cast(bu.id as string) like :accountId";
			String accountId=SysContext.getAccountId();
			// The trailing '%' turns the account id into a prefix match, e.g. account "12" gives
			// the pattern "12%".
			params.put("accountId",accountId+"%");
		}else{
			hql="select new map(cast(bu.id as string) as id,bu.title as title,bu.resperson as resperson,cast(bu.pubmenid as string) as pubmenid,bu.createtime as createtime)"+ 
			" from com.ralnozo.oa.bulletin.model.Bulletin  bu where bu.operateid in" +
			" (select p.operateid from com.ralnozo.oa.base.model.Power p where p.roleid in (:roleidList))";
			Long userid=SysContext.getUser().getId();
			List roleidList=organizService.getRoleid(userid);
			params.put("roleidList",roleidList);
		}
		// With no sorters the newest bulletins come first. Otherwise each sorter adds "property
		// DIRECTION", joined by commas, e.g. title ASC then createtime DESC gives " order by title
		// ASC,createtime DESC".
		String orderby=" order by bu.createtime desc";
		List sorters=request.getSorters();
		if(sorters!=null && !sorters.isEmpty()){
			orderby=" order by ";
			for(int i=0;i<sorters.size();i++){
				SortInfo sortInfo=(SortInfo) sorters.get(i);
				String property=sortInfo.getProperty();
				//only plain property names may go into the query
				if(property==null||!property.matches("[A-Za-z_][A-Za-z0-9_.]*")){
					// One bad property throws away the whole clause built so far, including
					// earlier valid sorters, and restores the default order.
					orderby=" order by bu.createtime desc";
					break;
				}
				orderby+=property+" "+sortInfo.getDirection().getName();
				if(i!=sorters.size()-1){
					orderby+=",";
				}
			}
		}
		hql+=orderby;
		// The count is taken from the same HQL and parameters as the page, so total matches the
		// filtered set the grid pages through with start and limit.
		int total=bulletinDao.getTotalByNamedParam(hql, params);
		int start=request.getStart();
		int limit=request.getLimit();
		List list=bulletinDao.findByPageAndNamedParams(hql, start, limit,params);
		ExtDirectStoreResult result=new ExtDirectStoreResult(total, list);
		return result; 
	}
	
	/**
	 * 近期公告
	 * @param request
	 * @return
	 */
	public ExtDirectStoreResult nearBulletinList(ExtDirectStoreReadRequest request){
		String hql="";
		Map params=new HashMap();
		boolean isAdmin=organizService.isAdministrator();
		if(isAdmin){
			hql="select new map(cast(bu.id as string) as id,bu.title as title,bu.resperson as resperson,cast(bu.pubmenid as string) as pubmenid,bu.createtime as createtime)" +
			" from com.ralnozo.oa.bulletin.model.Bulletin bu where cast(bu.id as string) like :accountId and TIMESTAMPDIFF(day,bu.createtime,:now)<=bu.datelimit";
			String accountId=SysContext.getAccountId();
			params.put("accountId",accountId+"%");
		}else{
			hql="select new map(cast(bu.id as string) as id,bu.title as title,bu.resperson as resperson,cast(bu.pubmenid as string) as pubmenid,bu.createtime as createtime)"+ 
			" from com.ralnozo.oa.bulletin.model.Bulletin  bu where bu.operateid in" +
			" (select p.operateid from com.ralnozo.oa.base.model.Power p where p.roleid in (:roleidList)) and TIMESTAMPDIFF(day,bu.createtime,:now)<=bu.datelimit";
			Long userid=SysContext.getUser().getId();
			List roleidList=organizService.getRoleid(userid);
			params.put("roleidList",roleidList);
		}
		//当前日期
		Date date=new Date();
		// Both query branches use :now, so it is bound after the branch.
		params.put("now",date);
		
		String orderby=" order by bu.createtime desc";
		List sorters=request.getSorters();
		if(sorters!=null && !sorters.isEmpty()){
			orderby=" order by ";
			for(int i=0;i<sorters.size();i++){
				SortInfo sortInfo=(SortInfo) sorters.get(i);
				String property=sortInfo.getProperty();
				//only plain property names may go into the query
				if(property==null||!property.matches("[A-Za-z_][A-Za-z0-9_.]*")){
					orderby=" order by bu.createtime desc";
					break;
				}
				orderby+=property+" "+sortInfo.getDirection().getName();
				if(i!=sorters.size()-1){
					orderby+=",";
				}
			}
		}
		hql+=orderby;
		int total=bulletinDao.getTotalByNamedParam(hql, params);
		int start=request.getStart();
		int limit=request.getLimit();
		List list=bulletinDao.findByPageAndNamedParams(hql, start, limit,params);
		ExtDirectStoreResult result=new ExtDirectStoreResult(total, list);
		return result; 
	}
	
	/**
	 * 近期公告(首页新公告)
	 * @return
	 */
	public List getCurrentBulletins(){
		// Lists the bulletins the user's roles may see that were created today or that the user
		// has not yet read, with no admin branch and no paging. hasreadids is wrapped in commas so
		// that only whole ids match: for user 5 and hasreadids "15,25", ",15,25," is not like
		// "%,5,%", so the bulletin still counts as unread.
		String hql="select new map(cast(bu.id as string) as id,bu.title as title)"+
			" from com.ralnozo.oa.bulletin.model.Bulletin bu where bu.operateid in" +
			" (select p.operateid from com.ralnozo.oa.base.model.Power p where p.roleid in (:roleidList)) and (bu.createtime>=:time000 or concat(',',bu.hasreadids,',') not like (:useridStr)) order by bu.createtime desc";
		Long userid=SysContext.getUser().getId();
		List roleidList=organizService.getRoleid(userid);
		
		// Truncates the current local time to midnight, which sets the lower bound for "created
		// today".
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date time000=calendar.getTime();
		Map params=new HashMap();
		params.put("roleidList",roleidList);
		params.put("time000",time000);
		params.put("useridStr","%,"+String.valueOf(userid)+",%");
		List list=bulletinDao.findByNamedParams(hql, params);
		return list;
	}
	
	/**
	 * 查询
	 * @param request
	 * @return
	 * @throws ParseException
	 */
	public ExtDirectStoreResult findBulletinList(ExtDirectStoreReadRequest request)throws ParseException{
		String hql="";
		Map params=new HashMap();
		boolean isAdmin=organizService.isAdministrator();
		if(isAdmin){
			hql="select new map(cast(bu.id as string) as id,bu.title as title,bu.resperson as resperson,cast(bu.pubmenid as string) as pubmenid,bu.createtime as createtime)" +
			" from com.ralnozo.oa.bulletin.model.Bulletin bu where cast(bu.id as string) like :accountId";
			String accountId=SysContext.getAccountId();
			params.put("accountId",accountId+"%");
		}else{
			hql="select new map(cast(bu.id as string) as id,bu.title as title,bu.resperson as resperson,cast(bu.pubmenid as string) as pubmenid,bu.createtime as createtime)"+ 
			" from com.ralnozo.oa.bulletin.model.Bulletin  bu where bu.operateid in" +
			" (select p.operateid from com.ralnozo.oa.base.model.Power p where p.roleid in (:roleidList))";
			Long userid=SysContext.getUser().getId();
			List roleidList=organizService.getRoleid(userid);
			params.put("roleidList",roleidList);
		}
		// Each filter is added with "and" because both base queries already have a where clause.
		// Filters that are missing or empty are skipped.
		Map ep=request.getParams();
		String title=(String) ep.get("title");
		if(title!=null&&title.length()!=0){
			hql+=" and bu.title like :title";
			params.put("title","%"+title+"%");
		}
		String publicdepid=(String) ep.get("publicdepid");
		if(publicdepid!=null&&publicdepid.length()!=0){
			// The department and responsible-person filters match the converted id string as a
			// substring of the stored text.
			String publicdep=organizService.convertIds(publicdepid);
			hql+=" and bu.publicdep like :publicdep";
			params.put("publicdep","%"+publicdep+"%");
		}
		String respersonid=(String) ep.get("respersonid");
		if(respersonid!=null&&respersonid.length()!=0){
			String resperson=organizService.convertIds(respersonid);
			hql+=" and bu.resperson like :resperson";
			params.put("resperson","%"+resperson+"%"); 
		}
		String pubmenid0=(String) ep.get("pubmenid");
		if(pubmenid0!=null&&pubmenid0.length()!=0){
			String idStr=organizService.convertIds(pubmenid0);
			// The converted publisher string has to parse as a single number, or Long.valueOf
			// throws NumberFormatException.
			Long pubmenid=Long.valueOf(idStr);
			hql+=" and bu.pubmenid=:pubmenid";
			params.put("pubmenid",pubmenid);
		}
		// date1 is an inclusive lower bound from midnight of that day. A malformed date makes
		// parse throw ParseException, which the method rethrows.
		DateFormat format=new SimpleDateFormat("yyyy-MM-dd");
		String date1=(String) ep.get("date1");
		if(date1!=null&&date1.length()!=0){
			Date d1=format.parse(date1);
			hql+=" and bu.createtime >= :d1";
			params.put("d1",d1);
		}
		String date2=(String) ep.get("date2");
		if(date2!=null&&date2.length()!=0){
			Date d20=format.parse(date2);
			// The end day is made inclusive by comparing with the next midnight: for day d the
			// bound is d plus 24 hours, so every bulletin created during d matches.
			Date d2=addDate(d20,1);
			hql+=" and bu.createtime < :d2";
			params.put("d2",d2);
		}
		String orderby=" order by bu.createtime desc";
		List sorters=request.getSorters();
		if(sorters!=null && !sorters.isEmpty()){
			orderby=" order by ";
			for(int i=0;i<sorters.size();i++){
				SortInfo sortInfo=(SortInfo) sorters.get(i);
				String property=sortInfo.getProperty();
				//only plain property names may go into the query
				if(property==null||!property.matches("[A-Za-z_][A-Za-z0-9_.]*")){
					orderby=" order by bu.createtime desc";
					break;
				}
				orderby+=property+" "+sortInfo.getDirection().getName();
				if(i!=sorters.size()-1){
					orderby+=",";
				}
			}
		}
		hql+=orderby;
		int total=bulletinDao.getTotalByNamedParam(hql,params);
		int start=request.getStart();
		int limit=request.getLimit();
		List list=bulletinDao.findByPageAndNamedParams(hql, start, limit, params);
		ExtDirectStoreResult result=new ExtDirectStoreResult(total,list);
		return result;
	}
	
	/**
	 * 获取发布人员
	 * @return
	 */
	public Map getPubmens(){
		Map result=new HashMap();
		String ids="";
		String accountId=SysContext.getAccountId();
		// The account's settings row id is the account id followed by a fixed suffix, e.g. account
		// "12" gives 12000000000001. isPubmen and savePubmens build the same id.
		Long id=Long.valueOf(accountId+"000000000001");
		Bulletset bs=bulletsetDao.get(id);
		if(bs!=null){
			String pubmenids=bs.getPubmenids();
			if(pubmenids!=null&&pubmenids.length()!=0){
				ids=pubmenids;
			}
		}
		// Returns an empty string when no row or no publishers exist. Code 100 marks success.
		result.put("pubmens",ids);
		result.put("code",100);
		return result;
	}
	
	/**
	 * 保存发布人员
	 * @param pubmenIds
	 * @return
	 */
	public Map savePubmens(String pubmenIds){
		Map result=new HashMap();
		boolean b=organizService.isAdministrator();
		// Only administrators may change publishers. Code 0 reports refusal without writing
		// anything.
		if(!b){
			result.put("code",0);
			return result;
		}
		String ids=organizService.convertIds(pubmenIds);
		String accountId=SysContext.getAccountId();
		Long id=Long.valueOf(accountId+"000000000001");
		// Updates the existing settings row or creates it with the derived id, so each account
		// keeps at most one such row.
		Bulletset bs=bulletsetDao.get(id);
		if(bs!=null){
			bs.setPubmenids(ids);
			bs.setOperateid(null);
			bulletsetDao.update(bs);
		}else{
			bs=bulletsetDao.newEntity();
			bs.setId(id);
			bs.setPubmenids(ids);
			bs.setOperateid(null);
			bulletsetDao.save(bs);
		}
		
		result.put("pubmens",ids);
		result.put("code",100);
		return result;
	}
	
	/**
	 * 打开公告
	 * @param idStr
	 * @return
	 * @throws DocumentException 
	 */
	public Map openBulletin(String idStr) throws DocumentException{
		Map result=new HashMap();
		Map data=new HashMap();
		Long id=Long.valueOf(idStr);
		Bulletin bu=bulletinDao.get(id);
		data.put("id",idStr);
		data.put("title",bu.getTitle());
		data.put("publicdep",bu.getPublicdep());
		data.put("resperson", bu.getResperson());
		data.put("datelimit", bu.getDatelimit());
		data.put("pubmen",String.valueOf(bu.getPubmenid()));
		data.put("createtime",bu.getCreatetime());
		data.put("body",bu.getBody());
		String hasreadids=bu.getHasreadids();
		String userid=String.valueOf(SysContext.getUser().getId());
		// Records the reader the first time only. The commas stop partial matches: with hasreadids
		// "3,15" and user 5, ",3,15," does not contain ",5,", so the value becomes "3,15,5".
		if(hasreadids==null||hasreadids.equals("")||(","+hasreadids+",").indexOf(","+userid+",")==-1){
			if(hasreadids!=null&&!hasreadids.equals("")){
				hasreadids+=","+userid;
			}else{
				hasreadids=userid;
			}
			bu.setHasreadids(hasreadids);
			bulletinDao.update(bu);
		}
		data.put("hasread",hasreadids);
		result.put("data", data);
		String xmlfile=bu.getXmlfile();
		// The attachment list is rebuilt from the XML string stored on the bulletin.
		List attachList=AttachUtil.getAttachListCommon(xmlfile);
		result.put("attachList",attachList);
		result.put("code",100);
		return result;
	}
	
	/**
	 * 保存公告
	 * @param values
	 * @param attachList
	 * @return
	 * @throws IOException
	 * @throws DocumentException
	 */
	public Map saveBulletin(Map values,List attachList)throws IOException,DocumentException{
		Map result=new HashMap();
		// Only users that isPubmen accepts may publish, and others get code 0.
		boolean b=isPubmen();
		if(!b){
			result.put("code",0);
			return result;
		}
		String accountId=SysContext.getAccountId();
		String title=(String) values.get("title");
		String publicdepid=(String) values.get("publicdepid");
		String respersonid=(String) values.get("respersonid");
		Integer datelimit=(Integer) values.get("datelimit");
		String body=(String) values.get("body");
		String xmlfile=null;
		// The attachments named in attachList are copied from the temp directory to the permanent
		// one. Only the copies actually made are recorded in the new attachment XML, which starts
		// as null.
		if(attachList!=null&&attachList.size()!=0){
			File tempDir=DirConfig.getCommonTempDir(accountId);
			File dir=DirConfig.getCommonAttachDir(accountId);
			List copiedAttachList=AttachUtil.copyAttachCommon(tempDir, dir, attachList);
			if(copiedAttachList.size()!=0){
				xmlfile=AttachUtil.xmlfileAddAttachListCommon(xmlfile, copiedAttachList);
			}
		}
		// Each temp image referenced in the body is copied to the permanent image directory, its
		// temp file is deleted, and the body URL is rewritten. For example, tempPath+"abc.png"
		// becomes path+"abc.png", so the stored body points only at permanent files.
		List<String> imageTempList=ImageUtil.findImageTemp(body);
		if(imageTempList.size()!=0){
			File tempDir=DirConfig.getImageTempDir(accountId);
			File dir=DirConfig.getImageDir(accountId);
			String tempPath=DirConfig.getImageTempPath(accountId);
			String path=DirConfig.getImagePath(accountId);
			for(int i=0;i<imageTempList.size();i++){
				String randomName=imageTempList.get(i);
				File tempFile=new File(tempDir,randomName);
				File file=new File(dir,randomName);
				FileCopyUtils.copy(tempFile,file);
				tempFile.delete();
				body=body.replace(tempPath+randomName,path+randomName);
			}
		}
		Long userid=SysContext.getUser().getId();
		// The power is generated for the selected organizations with the publisher's own user id
		// appended after a colon. deleteBulletin later removes it through the stored operateid.
		String roleids=publicdepid+":"+String.valueOf(userid);
		Long operateid=powerService.generatorPower(roleids);
		String publicdep=organizService.convertIds(publicdepid);
		String resperson=organizService.convertIds(respersonid);
		Bulletin bu=bulletinDao.newEntity();
		Long id=idService.getBulletinid();
		bu.setId(id);
		bu.setTitle(title);
		bu.setPublicdep(publicdep);
		bu.setResperson(resperson);
		bu.setDatelimit(datelimit);
		bu.setPubmenid(userid);
		bu.setCreatetime(new Date());
		bu.setBody(body);
		bu.setXmlfile(xmlfile);
		bu.setOperateid(operateid);
		// An empty read list makes the new bulletin unread for everyone, because ",," never
		// matches "%,id,%" in getCurrentBulletins.
		bu.setHasreadids("");
		bulletinDao.save(bu);
		// Every user under the selected organizations gets one message of the form
		// "bulletin@<id>:<title>", and the Set keeps each user to a single message.
		Set<Long> useridSet=organizService.getUsersByOrganizSelect(publicdepid);
		String text="bulletin@"+String.valueOf(id)+":"+title;
		for (Long uid : useridSet) {
			imService.send(uid, text);
		}
		result.put("id",String.valueOf(id));
		result.put("code",100);
		return result;
	}
	
	/**
	 * 判断当前人员是否是发布人员
	 * @return
	 */
	private boolean isPubmen(){
		// Returns false when the account has no settings row or its publisher list is empty.
		boolean is=false;
		String pubmens="";
		String accountId=SysContext.getAccountId();
		Long id=Long.valueOf(accountId+"000000000001");
		Bulletset bs=bulletsetDao.get(id);
		if(bs!=null){
			String pubmenids=bs.getPubmenids();
			if(pubmenids!=null&&pubmenids.length()!=0){
				pubmens=pubmenids;
			}
		}
		if(pubmens.length()!=0){
			Long userid=SysContext.getUser().getId();
			List<Long> list=organizService.getRoleid(userid);
			for(int i=0;i<list.size();i++){
				String r=String.valueOf(list.get(i));
				// Every run of non-digits becomes a comma and the result is wrapped in commas, so
				// role ids are compared as whole tokens. For example, "7 , 12" becomes ",7,12,",
				// so role 12 matches and role 2 does not.
				if((","+pubmens.replaceAll("[^0-9]+",",")+",").indexOf(","+r+",")!=-1){
					is=true;
					return is;
				}
			}
			return is;
		}else{
			return is;
		}
	}
	
	
	/**
	 * 删除公告
	 * @param ids
	 * @return
	 * @throws DocumentException
	 * @throws IOException
	 */
	public Map deleteBulletin(String ids)throws DocumentException,IOException{
		// Only administrators may delete. ids is colon-separated, and each bulletin loses its
		// attachment files, its body images, its power entry and finally its row.
		Map result=new HashMap();
		boolean b=organizService.isAdministrator();
		if(!b){
			result.put("code",0);
			return result;
		}
		String accountId=SysContext.getAccountId();
		String[] arr=ids.split(":");
		for(int i=0;i<arr.length;i++){
			Long id=Long.valueOf(arr[i]);
			Bulletin bu=bulletinDao.get(id);
			String xmlfile=bu.getXmlfile();
			if(xmlfile!=null&&xmlfile.length()!=0){
				List attachList=AttachUtil.getAttachListCommon(xmlfile);
				File dir=DirConfig.getCommonAttachDir(accountId);
				for(int j=0;j<attachList.size();j++){
					Map att=(Map) attachList.get(j);
					String name=(String) att.get("name");
					String real=(String) att.get("real");
					// Attachment files on disk are named by joining name and real, the same way
					// the download methods build the path.
					File file=new File(dir,name+real);
					if(file.exists()){
						file.delete();
					}
				}
			}
			String body=bu.getBody();
			List<String> imageList=ImageUtil.findImage(body);
			if(imageList.size()!=0){
				File dir=DirConfig.getImageDir(accountId);
				for(int j=0;j<imageList.size();j++){
					String randomName=imageList.get(j);
					File file=new File(dir,randomName);
					if(file.exists()){
						file.delete();
					}
				}
			}
			Long operateid=bu.getOperateid();
			// File deletions already done are not undone if a later step throws and the
			// transaction rolls back.
			powerService.deletePower(operateid);
			bulletinDao.delete(id);
		}
		result.put("code",100);
		return result;
	}
	
	
	/**
	 * 添加日期(参数day可正可负)
	 * @param date
	 * @param day
	 * @return
	 */
	private Date addDate(Date date,Integer day){
		long time=date.getTime();
		// day*24*60*60*1000 is computed in int arithmetic before it is widened to long. It stays
		// correct only for |day| up to 24, since 25 days is 2,160,000,000 and exceeds the int
		// range. It also adds fixed 24-hour days rather than calendar days.
		long time1=(day*24*60*60*1000);
		time+=time1;
		return new Date(time);
	}
	
	/**
	 * 减少日期
	 * @param date
	 * @param day
	 * @return
	 */
	private Date subDate(Date date,Integer day){
		long time=date.getTime();
		// Uses the same int product as addDate, so it has the same range of |day| up to 24.
		long time1=(day*24*60*60*1000);
		time-=time1;
		return new Date(time);
	}
	
	/**
	 * (公共)上传附件
	 * @param files
	 * @return
	 * @throws IOException
	 */
	public ExtDirectFormPostResult uploadAttach(MultipartFile[] files)throws IOException{
		ExtDirectFormPostResult result=new ExtDirectFormPostResult();
		String accountId=SysContext.getAccountId();
		File dir=DirConfig.getCommonTempDir(accountId);
		// Uploads go to the account's temp directory. The returned attachList is what the client
		// later passes to saveBulletin.
		List attachList=AttachUtil.saveAttachCommon(files, dir);
		result.setSuccess(true);
		result.addResultProperty("attachList",attachList);
		return result;
	}
	
	/**
	 * (公共)下载临时附件
	 * @param name
	 * @param real
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void downloadTempAttach(String name,String real,HttpServletRequest request,HttpServletResponse response)throws Exception{
		String realName=name+real;
		String accountId=SysContext.getAccountId();
		File dir=DirConfig.getCommonTempDir(accountId);
		File file=new File(dir,realName);
		// Nothing is written to the response when the resolved file is outside the temp directory
		// or does not exist.
		if(isInDir(dir,file)&&file.exists()){
			AttachUtil.downloadCommon(dir, name, real, request, response); 
		}
	}
	
	/**
	 * 下载附件
	 * @param name
	 * @param real
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void downloadAttach(String name,String real,HttpServletRequest request,HttpServletResponse response)throws Exception{
		String realName=name+real;
		String accountId=SysContext.getAccountId();
		File dir=DirConfig.getCommonAttachDir(accountId);
		File file=new File(dir,realName);
		// Uses the same containment check as temp downloads, but against the permanent attachment
		// directory.
		if(isInDir(dir,file)&&file.exists()){
			AttachUtil.downloadCommon(dir, name, real, request, response);  
		}
	}

	/**
	 * 判断文件是否位于指定目录内
	 * @param dir
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private boolean isInDir(File dir,File file)throws IOException{
		// Canonical paths resolve "..", "." and symbolic links, so for dir /d the name "../x"
		// resolves to /x and is rejected. Path.startsWith compares whole components, so /dx is not
		// inside /d. A name that resolves to the directory itself is also rejected.
		File base=dir.getCanonicalFile();
		File target=file.getCanonicalFile();
		return !target.equals(base)&&target.toPath().startsWith(base.toPath());
	}

	/**
	 * 删除附件
	 * @param realNames
	 * @param idStr
	 * @return
	 * @throws IOException
	 */
	public Map deleteAttach(String realNames,String idStr)throws IOException{
		Map result=new HashMap();
		String accountId=SysContext.getAccountId();
		File dir;
		// A null idStr means temp uploads, which any user may delete. Any non-null value needs an
		// administrator and targets the permanent directory, and its content is not otherwise
		// used.
		if(idStr==null){
			dir=DirConfig.getCommonTempDir(accountId);
		}else{
			if(!organizService.isAdministrator()){
				result.put("code",0);
				return result;
			}
			dir=DirConfig.getCommonAttachDir(accountId);
		}
		// realNames is comma-separated. Names that resolve outside the directory or do not exist
		// are skipped quietly, and the method still returns code 100.
		String[] arr=realNames.split(",");
		for(int i=0;i<arr.length;i++){
			String realName=arr[i];
			File file=new File(dir,realName);
			if(isInDir(dir,file)&&file.exists()){
				file.delete();
			}
		}
		result.put("code",100);
		return result;
	}
}
