/*
 * Exposes two Ext Direct test calls that create or query work for a workid string through
 * TaiWebServiceService. Each checks the caller's token first, then adds a newly generated token to
 * the service's result map so the client sends that one on its next call.
 */
package com.ralnozo.oa.webService.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.webService.service.TaiWebServiceService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class WebServiceTestController {

    @Autowired
    private TaiWebServiceService taiWebServiceService;

    @ExtDirectMethod
    public Map testCreateWork(String workidStr, String token) throws Exception{

        //校验token
        Token.validToken(token);

        // The service has to return a non-null, modifiable map, since the new token is put into
        // it.
        Map result = taiWebServiceService.testCreateWork(workidStr);
        result.put("token", Token.generateAndSaveToken()); //生成新token
        return result;
    }

    @ExtDirectMethod
    public Map testQueryWork(String workidStr, String token) throws Exception{

        //校验token
        Token.validToken(token);

        Map result = taiWebServiceService.testQueryWork(workidStr);
        result.put("token", Token.generateAndSaveToken()); //生成新token
        return result;
    }

}
