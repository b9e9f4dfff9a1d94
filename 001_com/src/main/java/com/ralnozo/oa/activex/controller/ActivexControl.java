/*
 * Maps four HTTP endpoints for Word file exchange and hands each request and response straight to
 * ActivexService, which writes the response itself, so every handler returns void. Only
 * activexDownloadFile reads named parameters here; the other three pass the raw request along.
 */
package com.ralnozo.oa.activex.controller;

import com.ralnozo.oa.activex.service.ActivexService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ActivexControl {

	@Autowired
	private ActivexService activexService;
	
	/**
	 * Both userId and cToken are required request parameters, so Spring rejects a request missing
	 * either one before the service is called.
	 */
	@RequestMapping("/taioa/activexDownloadFile")
	public void downloadFile(
			@RequestParam("userId") String userId,
			@RequestParam("cToken") String cToken,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		activexService.downloadFile(userId, cToken, request, response);
	}

	/**
	 * The upload call gets no parameters here; any user or token checks happen inside the service.
	 */
	@RequestMapping("/taioa/activexUploadFile")
	public void uploadFile(
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		activexService.uploadFile(request, response);
	}
	
	/**
	 * The 000 variants take the same raw request and response as the upload endpoint and delegate
	 * to separate service methods.
	 */
	@RequestMapping("/taioa/activexDownloadFile000")
	public void downloadFile000(
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		activexService.downloadFile000(request, response);
	}

	@RequestMapping("/taioa/activexUploadFile000")
	public void uploadFile000(
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		activexService.uploadFile000(request, response);
	}
	
}
