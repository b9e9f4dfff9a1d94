/*
 * Declares a SOAP web service with two operations, createWork and queryWork, each taking a JSON
 * string and returning a string.
 */
package com.ralnozo.oa.webService.port;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

@WebService
public interface TaiWebService {
	
	@WebMethod(operationName = "createWork")
	public String createWork(@WebParam(name = "jsonStr") String jsonStr);
	 
	@WebMethod(operationName = "queryWork")
	public String queryWork(@WebParam(name = "jsonStr") String jsonStr);
}
