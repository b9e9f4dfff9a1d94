/*
 * Issues and checks one-time cTokens that let a client first download and then upload a Word
 * attachment for a workflow. getCToken decides permission, builds an escaped temp file name and
 * stores the user's file record with flag 0 in the static cTokens map. validCTokenForDownload then
 * moves the flag to 1 and validCTokenForUpload moves it to 2, so the calls must come in that
 * order. For an unsaved workflow a wordInfo map is also kept in the HTTP session, and copyWord
 * later uses it to move the temp file into the attachment directory under the saved workflow's id.
 */
package com.ralnozo.oa.activex.service;

import com.ralnozo.oa.base.config.DirConfig;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.work.dao.BaseworkDao;
import com.ralnozo.oa.work.model.Basework;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.FileCopyUtils;

@Component
@Transactional
public class WordEditorService {

	@Autowired
	private BaseworkDao baseworkDao;
	
	//key=userId,每次都更新用户的cToken和flag信息
	//flag=0,客户端申请cToken, flag=1,可以交换文件，flag=2,表示交换完毕，word可以点保存或关闭了
	private static final Map<Long, Map> cTokens = new ConcurrentHashMap();
	
	public Map getCTokens() {
		// Returns the live map, so callers change the shared state directly.
		return cTokens;
	}

	/**
	 * The token is a random UUID with its four hyphens removed, leaving 32 hex characters; put
	 * replaces any earlier record for this user.
	 */
	public String generateAndSaveCToken(long workid,String fileNameFull,String escapeFileName,String type,String field) {
		Long userId = SysContext.getUser().getId();
		String accountId = SysContext.getAccountId();
		String cToken = UUID.randomUUID().toString().replace("-", "");
		
		Map fileInfo = new HashMap();
		fileInfo.put("cToken", cToken);
		fileInfo.put("accountId", accountId);
		fileInfo.put("workid", workid);
		fileInfo.put("field", field);
		fileInfo.put("fileNameFull", fileNameFull);
		fileInfo.put("escapeFileName", escapeFileName);
		fileInfo.put("type", type);
		fileInfo.put("flag", 0);
		cTokens.put(userId, fileInfo);
		return cToken;
	}

	/**
	 * Returns null for a missing record, a token mismatch or any flag other than 0, so only the
	 * first download with a token succeeds; synchronized makes the flag check and update one step.
	 */
	public synchronized Map validCTokenForDownload(Long userId,String ctoken) {
		Map fileInfo = cTokens.get(userId);
		if(fileInfo==null)
			return null;
		String cToken0 = (String)fileInfo.get("cToken");		
		if(cToken0!=null && cToken0.equals(ctoken)){ //校验通过				
			int flag = (Integer)fileInfo.get("flag");  //flag==0才能下载
			if(flag!=0)
				return null;
			fileInfo.put("flag", 1); //每个userId同时只能有一个word文件做交换
			String type = (String)fileInfo.get("type");
			// Read and print never upload, so the record is dropped now; the returned map still
			// holds its data.
			if(type.equals("read") || type.equals("print")) //只读、打印下载后即删除
				cTokens.remove(userId);
			return fileInfo;
		}
		return null;
	}
	
	/**
	 * Accepts only a record that a download has already moved to flag 1; a repeated upload sees
	 * flag 2 and gets null.
	 */
	public synchronized Map validCTokenForUpload(Long userId,String ctoken) {			 
		Map fileInfo = cTokens.get(userId);
		if(fileInfo==null)
			return null;
		String cToken0 = (String)fileInfo.get("cToken");		
		if(cToken0!=null && cToken0.equals(ctoken)){ //校验通过	
			int flag = (Integer)fileInfo.get("flag");  //flag==1才能上传
			if(flag!=1)
				return null;
			fileInfo.put("flag", 2); //表明word交换完成，用户可以点关闭或者保存了
			long workid = (Long)fileInfo.get("workid");
			// For workid <= 0 the record stays at flag 2 so getCToken and copyWord can later see
			// that the exchange finished.
			if(workid>0) //新建流程的cToken在这里不删除
				cTokens.remove(userId);
			return fileInfo;
		}
		return null;
	}

	//cToken代表客户端获得了可以下载word流程的权限，用这个ctoken可以下载word流程了
	public Map getCToken(long workid, String type, String fileNameFull,String field) {
		String fileName = fileNameFull;
		//截取文件名的长度,如果超过了25 个字符就截取前面的25个字符。
		if (fileName.length() > 25) {
			fileName = fileName.substring(0, 25);
		}

		Map result = new HashMap();
		Long userId = SysContext.getUser().getId();	
		HttpSession session = SysContext.getSession();
		
		boolean v = false;
		
		//检查是否具有打开word文件的权限
		if(workid>0){ //用户打开流程						
			Basework work = baseworkDao.get(workid);
			if(!type.equals("new") && !type.equals("edit")){ //用户打开正式流程的word附件不需要编辑，只读、打印不需要检查，直接允许
				v = true;
			}
			else{ //用户打开模板的新流程和待编辑的草稿流程，需要检测
				// New and edit require the work to be locked by this same user.
				if(!work.getUnlocked() && work.getLockedUser().getId().equals(userId)){ //正常的edit，new操作需要同时满足条件						
					v = true;
				}					
			}				
		}
		else{ //用户创建草稿流程	，读写word附件才需要检测						
			// Without a session wordInfo, edit and read leave v false and the result gets code 50.
			if(type.equals("edit") || type.equals("read")){
				Object wdInfo = session.getAttribute("wordInfo");					
				if(wdInfo!=null){
					Map wordInfo = (Map)wdInfo;
					boolean ok = (Boolean)wordInfo.get("ok");
					if(ok){
						v = true;									
					}
					else{ //检测有没有未清理的word信息
						// With no record v stays false; with one, flag 2 marks the session info ok
						// and allows, any other flag drops the session info, and the record is
						// removed in both cases.
						Map fileInfo = cTokens.get(userId);
						if(fileInfo!=null){
							int flag = (Integer)fileInfo.get("flag");
							if(flag==2){ //说明word交换完成了
								wordInfo.put("ok", true);
								v = true;
							}							
							else{ //清理无效的word信息
								session.removeAttribute("wordInfo");
							}
							cTokens.remove(userId);
						}
					}
				}					
			}	
			else{
				v = true; //new操作允许
			}
		}
		
		if(v){ //获得cToken，允许页面打开word附件
			String escapeFileName = null;
			if(workid>0) {
				String workidStr = String.valueOf(workid);								
				String fn = StringEscapeUtils.escapeJava(fileName);
				// escapeJava turns non-ASCII characters into backslash escapes, and each backslash
				// becomes %; for example, workid 42 and "x.doc" give "42$x.doc".
				fn = fn.replace("\\", "%");
				escapeFileName = workidStr + "$" + fn;
			}
			else{
				String userIdStr = String.valueOf(userId);								
				String fn = StringEscapeUtils.escapeJava(fileName);
				fn = fn.replace("\\", "%");
				// An unsaved workflow uses a leading minus and the user id, e.g. user 7 gives
				// "-7$x.doc".
				escapeFileName = "-" + userIdStr + "$" + fn;
											
				if(type.equals("new")) { //记录当前word附件所属字段field值
					Map wordInfo = new HashMap();
					wordInfo.put("fileNameFull", fileNameFull);
					wordInfo.put("escapeFileName", escapeFileName);
					wordInfo.put("field", field);
					wordInfo.put("ok", false);								
					session.setAttribute("wordInfo", wordInfo);					
				}				
			}							
			String cToken = generateAndSaveCToken(workid, fileNameFull, escapeFileName, type,field); //创建一个客户端的cToken,可以下载word流程						
			
			//判断流程是否仍为草稿状态
			boolean isDrafts = true;
			// An unsaved workflow always counts as a draft; a stored one stops being one only when
			// its stepstatus is non-null and not 2.
			if(workid > 0L) {
				Basework work = baseworkDao.get(workid);
				if((work.getStepstatus() != null) && (!work.getStepstatus().equals(Integer.valueOf(2))))
					//状态位不等于2时，可以将work的草稿状态改为false
					isDrafts = false;
			}
			
			// Code 100 carries the user id as a string, the token and the draft flag; code 50
			// carries nothing else.
			result.put("code", 100);
			result.put("userId", String.valueOf(userId));
			result.put("cToken", cToken);	
			result.put("isDrafts", isDrafts);
		}
		else{
			result.put("code", 50);
		}	
		return result;
	}
	
	//将临时的word文件拷贝到附件目录下
	public void copyWord(Basework work) throws IOException {
		Long userId = SysContext.getUser().getId();
		String accountId = SysContext.getAccountId();
		HttpSession session = SysContext.getSession();	
		Object wdInfo = session.getAttribute("wordInfo"); 		
		//wdInfo有值说明，用户在新建流程时打开了一个word附件
		if(wdInfo!=null){
			Map wordInfo = (Map)wdInfo;
			boolean ok = (Boolean)wordInfo.get("ok");
			if(!ok){ //确定要退出word附件，一次新建的流程保存时
				Map fileInfo = cTokens.get(userId);
				if(fileInfo==null)
					return;
				int flag = (Integer)fileInfo.get("flag");			
				if(flag!=2) //如果文件没上传完毕，说明还有问题要解决
					return;
			}
			
			String escapeFileName = (String)wordInfo.get("escapeFileName"); //临时文件使用的名字
			String field = (String)wordInfo.get("field"); //附件word编辑,所属字段
			
			//把临时文件夹下的文件拷贝到流程对应的附件目录下
			File tempDir = DirConfig.getWordTempDir(accountId);
			File dir = DirConfig.getWordDir(accountId);
			String fn = escapeFileName;
			String workidStr = String.valueOf(work.getId());
			// The temp name is re-keyed to the saved id: "-7$x.doc" with work id 42 gives
			// "42$x.doc".
			int index = fn.lastIndexOf("$");
			String fileName0 = fn.substring(index+1);
			String fn1 = workidStr + "$" + fileName0;
			
			File tempFile = new File(tempDir, fn);
			File file = new File(dir, fn1);
			// If the temp file is gone, nothing is copied and the field stays unset.
			if(tempFile.exists()){
				if(file.exists())  //如果文件已经存在，则删除
					file.delete();				
				FileCopyUtils.copy(tempFile, file);
				tempFile.delete();	//拷贝完成后，删除这个保存在临时目录下的文件、
				
				String fileNameFull = (String)wordInfo.get("fileNameFull"); //对新建的流程，可以保证文件名正确
				// The field gets the untruncated original name, not the shortened file name on
				// disk.
				work.setStringField(field, fileNameFull); //设置流程的附件会被保存
			}
		}		
	}
}
