/*
 * Implements the SOAP endpoint by passing the incoming JSON string to the autowired service, then
 * turning the returned map back into JSON with Jackson.
 */
package com.ralnozo.oa.webService.port;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnozo.oa.webService.service.TaiWebServiceService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class TaiWebServiceImpl implements TaiWebService {
	@Autowired
	private TaiWebServiceService taiWebServiceService;
	
	@Override
	public String createWork(String jsonStr){
		String str="";
		try{
			Map result = taiWebServiceService.createWork(jsonStr);
			ObjectMapper mapper = new ObjectMapper();
			str = mapper.writeValueAsString(result);
		}catch(Exception e){
			str="";
		}
		
		return str;
	}
	
	@Override
	public String queryWork(String jsonStr){
		String str="";
		try{
			Map result = taiWebServiceService.queryWork(jsonStr);
			ObjectMapper mapper = new ObjectMapper();
			str = mapper.writeValueAsString(result);
		}catch(Exception e){
			str="";
		}

		return str;
	}
}
