package com.ralnozo.oa.filecab.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.base.util.Verify;
import com.ralnozo.oa.filecab.service.FilecabService;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * These are Ext Direct endpoints delegating to FilecabService. Write calls take a token and return
 * a fresh one for the next write.
 */
@Controller
public class FilecabController {
	@Autowired
	private FilecabService filecabService;
	
	/**
	 * 获得文件柜树
	 * @return
	 */
	@ExtDirectMethod
	public List getFileTree() {
		List result = this.filecabService.getFileTree();
		return result;
	}
	/**
	 * 获得文件柜树-选择归档知识库-控件
	 * @return
	 */
	@ExtDirectMethod
	public List getFileTreeForSelectArchdb() {
		List result = this.filecabService.getFileTreeForSelectArchdb();
		return result;
	}
	/**
	 * 获得文件柜中所有文件夹
	 * @param request
	 * @return
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult filecabList(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = this.filecabService.filecabList(request);
		return result;
	}
	/**
	 * 获得指定文件夹中所有文件夹
	 * @param request
	 * @return
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult folderList(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = this.filecabService.folderList(request);
		return result;
	}
	/**
	 * 获得指定文件夹中所有文件
	 * @param request
	 * @return
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult fileList(ExtDirectStoreReadRequest request) {
		ExtDirectStoreResult result = this.filecabService.fileList(request);
		return result;
	}
	/**
	 * 文件查阅 - 文件列表
	 * @param request
	 * @return
	 * @throws ParseException
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult findFileList(ExtDirectStoreReadRequest request) throws ParseException {
		ExtDirectStoreResult result = this.filecabService.findFileList(request);
		return result;
	}
	
	/**
	 * 打开文件
	 * @param workid - 要打开的文件id
	 * @param readOnly - 是否只读
	 * @return
	 * @throws IOException 
	 * @throws NoSuchFieldException 
	 * @throws SecurityException 
	 * @throws IllegalAccessException 
	 * @throws IllegalArgumentException 
	 * @throws JsonMappingException 
	 * @throws JsonParseException 
	 * @throws DocumentException 
	 */
	@ExtDirectMethod
	public String openWorkFile(long workid,boolean readOnly) throws JsonParseException, JsonMappingException, IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException, IOException, DocumentException {
		// The id is checked before the service opens the file.
		Verify.idVerify(workid);
		
		String jsonString = this.filecabService.openWorkFile(workid,readOnly);
		return jsonString;
	}
	/**
	 * 文件编辑
	 * @param workid
	 * @return
	 * @throws NoSuchFieldException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws IOException
	 */
	@ExtDirectMethod
	public Map workFileEdit(long workid) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, IOException {
		Verify.idVerify(workid);
		
		Map result = this.filecabService.workFileEdit(workid);
		
		// The token returned here is what the following updateSubject or workFileSave call must
		// pass.
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	/**
	 * 更新文件信息
	 * @param workid
	 * @param fd - 文号前缀
	 * @param ds - 代字
	 * @param fsl - 流水号长度
	 * @param r - 重置
	 * @param ft - 起草时间
	 * @return
	 */
	@ExtDirectMethod
	public Map updateSubject(long workid,String fd,String ds,String fsl,String r,Object ft,String token) {
		// The token is validated first, before the id check and before any change is made.
		Token.validToken(token);
		Verify.idVerify(workid);	
		
		this.filecabService.updateSubject(workid,fd,ds,fsl,r,ft);
		Map result = new HashMap();
		
		result.put("code", Integer.valueOf(100));
		// The response carries a new token, which the client must send with its next write call.
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	/**
	 * 保存编辑后的文件
	 * @param workid
	 * @param fields
	 * @return
	 */
	@ExtDirectMethod
	public Map workFileSave(long workid,Map fields,String token) {
		Token.validToken(token);
		Verify.idVerify(workid);
		
		this.filecabService.workFileSave(workid,fields);
		Map result = new HashMap();
		
		result.put("code", Integer.valueOf(100));
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	/**
	 * 创建文件
	 * @param folderid
	 * @param formid
	 * @return
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 * @throws SecurityException
	 * @throws IOException
	 */
	@ExtDirectMethod
	public String createWorkFile(long folderid,long formid) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchFieldException, SecurityException, IOException {
		Verify.idVerify(folderid);
		
		String jsonString = this.filecabService.createWorkFile(folderid,formid);
		return jsonString;
	}
	/**
	 * 获得所有的表单
	 * @return
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult getAllForm() {
		// The whole list is wrapped without applying paging or sorting from a request.
		List list = this.filecabService.getAllForm();
		return new ExtDirectStoreResult(list);
	}
	/**
	 * 新建文件
	 * @param workid
	 * @param fields
	 * @param s
	 * @param fd - 文号前缀
	 * @param ds - 代字
	 * @param fsl - 流水号长度
	 * @param r - 重置
	 * @param ft - 起草时间
	 * @return
	 * @throws IOException 
	 * @throws DocumentException 
	 */
	@ExtDirectMethod
	public Map newWorkFileSave(long workid,Map fields,String s,String fd,String ds,String fsl,String r,Object ft,String token) throws DocumentException, IOException {
		// Only the token is checked here; fields and the numbering settings go straight to the
		// service.
		Token.validToken(token);
		
		this.filecabService.newWorkFileSave(fields,s,fd,ds,fsl,r,ft);
		Map result = new HashMap();
		
		result.put("code", Integer.valueOf(100));
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	/**
	 * 创建文件夹
	 * @param folderid - 上级目录id
	 * @param values - 文件夹的属性数据
	 * @param token
	 * @return
	 */
	@ExtDirectMethod
	public Map createFolder(long folderid,Map values,String token) {
		// The token is checked before the parent id and before the folder is created.
		Token.validToken(token);
		Verify.idVerify(folderid);
		
		Map result = this.filecabService.createFolder(folderid,values);
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	/**
	 * 创建文件柜
	 * @param values - 数据字段及值
	 * @param token
	 * @return
	 */
	@ExtDirectMethod
	public Map createFilecab(Map values,String token) {
		Token.validToken(token);
		
		Map result = this.filecabService.createFilecab(values);
		
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	/**
	 * 删除公文
	 * @param folderid - 删除公文所在的文件夹id
	 * @param idStr - 要删除的公文信息
	 * @param token
	 * @return folderIsEmpt - 文件夹是否为空
	 * token
	 * @throws IOException 
	 * @throws DocumentException 
	 */
	@ExtDirectMethod
	public Map deleteWorkFile(long folderid,String idStr,String token) throws IOException, DocumentException {
		Token.validToken(token);
		Verify.idVerify(folderid);
		
		Map result = this.filecabService.deleteWorkFile(folderid,idStr);
		// Emptiness is computed after the delete, so it reflects the folder's remaining contents.
		boolean folderIsEmpt = this.filecabService.folderIsEmpt(folderid);		
		result.put("folderIsEmpt",folderIsEmpt);
		
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	/**
	 * 删除文件夹
	 * @param folderid - 要删除的文件夹所在父文件夹id
	 * @param idStr - 要删除的文件夹
	 * @param token
	 * @return folderIsLast
	 * token
	 */
	@ExtDirectMethod
	public Map deleteFolder(long folderid,String idStr,String token) {
		Token.validToken(token);
		Verify.idVerify(folderid);
		
		Map result = this.filecabService.deleteFolder(folderid,idStr);
		// This is queried after the deletion, so the flag describes the parent as it is now.
		boolean folderIsLast = this.filecabService.folderIsLast(folderid);
		result.put("folderIsLast",folderIsLast);
		
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	/**
	 * 删除文件柜
	 * @param idStr - 要删除的id
	 * @param token
	 * @return folderIsLast
	 * token
	 */
	@ExtDirectMethod
	public Map deleteFilecab(String idStr,String token) {
		Token.validToken(token);
		
		Map result = this.filecabService.deleteFilecab(idStr);
		// null is passed because there is no parent folder id for a filecab. It is evaluated after
		// the delete.
		boolean folderIsLast = this.filecabService.folderIsLast(null);
		result.put("folderIsLast",folderIsLast);
		
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	/**
	 * 打开文件夹/文件柜
	 * @param folderid
	 * @return
	 */
	@ExtDirectMethod
	public Map openFolder(long folderid) {
		Verify.idVerify(folderid);
		
		// Opening issues a token so the client can follow with updateFolder or createFolder.
		Map result = this.filecabService.openFolder(folderid);
		
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	/**
	 * 更新文件夹信息
	 * @param folderid
	 * @param values - 新的文件夹信息
	 * @param token
	 * @return
	 */
	@ExtDirectMethod
	public Map updateFolder(long folderid,Map values,String token) {
		// The token is validated before the folder id and before the update.
		Token.validToken(token);
		Verify.idVerify(folderid);
		
		Map result = this.filecabService.updateFolder(folderid,values);
		
		result.put("token", Token.generateAndSaveToken());
		return result;
	}
	/**
	 * 根据条件 - 获得指定文件夹中所有文件
	 * @param request
	 * @return
	 * @throws ParseException 
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult searchFileList(ExtDirectStoreReadRequest request) throws ParseException {
		ExtDirectStoreResult result = this.filecabService.searchFileList(request);
		return result;
	}
}
