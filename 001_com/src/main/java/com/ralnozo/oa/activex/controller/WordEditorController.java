/*
 * Exposes getCToken to the browser as an Ext Direct method: a positive workid is first passed to
 * Verify.idVerify, then the service's result map is returned unchanged.
 */
package com.ralnozo.oa.activex.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.ralnozo.oa.activex.service.WordEditorService;
import com.ralnozo.oa.base.util.Verify;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class WordEditorController {

	@Autowired
	private WordEditorService wordEditorService;

	@ExtDirectMethod
	public Map getCToken(long workid,String type,String fileNameFull,String field) {
		//workid>0,表示已经创建的草稿或正式流程，否则就是新建未保存流程
		if(workid>0){
			// A zero or negative workid skips this call, since no stored workflow exists to check
			// yet.
			Verify.idVerify(workid);
		}
		Map result = wordEditorService.getCToken(workid, type, fileNameFull,field);			
		return result;
	}
	
}
