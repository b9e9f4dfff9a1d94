/*
 * Exposes goods management to an Ext JS client through Ext Direct and two plain request URLs,
 * passing every call to the injected GoodsService. It covers goods records, stock entries,
 * applications sent to a manager or into a flow with confirm, return, issue and delete steps,
 * bills with a summary, storehouses and sort entries. STORE_READ methods hand the store request
 * (paging, sorting, filters) to the service unchanged. Every method with a token parameter runs
 * Token.validToken first, then puts a fresh token from Token.generateAndSaveToken into the
 * returned map under "token". The remaining methods neither check nor issue tokens.
 */
package com.ralnozo.oa.goods.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.base.util.Token;
import com.ralnozo.oa.goods.service.GoodsService;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class GoodsController{
	@Autowired
	private GoodsService goodsService;

	@ExtDirectMethod
	public Map getGoodsInfo(){
		// Both getGoodsInfo and getGoodsInfo111 take no arguments and return the service's map as
		// it is, with no token added.
		return goodsService.getGoodsInfo();
	}
	
	@ExtDirectMethod
	public Map getGoodsInfo111(){
		return goodsService.getGoodsInfo111();
	}
	
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult selectGoodsList(ExtDirectStoreReadRequest request){
		ExtDirectStoreResult result =goodsService.selectGoodsList(request);
		return result;
	}
	
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult goodsList(ExtDirectStoreReadRequest request){
		ExtDirectStoreResult result =goodsService.goodsList(request);
		return result;
	}
	
	/**
	 * Mapped as an ordinary request URL rather than an Ext Direct call. The service writes the
	 * download straight to the response, nothing is returned, and no token is checked.
	 */
	@RequestMapping("/taioa/downloadGoodsList")
	public void downloadGoodsList(HttpServletRequest request,HttpServletResponse response)throws Exception{
		goodsService.downloadGoodsList(request,response);
	}
	
	@ExtDirectMethod
	public Map newGoods(Map values,String token){
		Token.validToken(token);//token检验
		Map result = goodsService.newGoods(values);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
	@ExtDirectMethod
	public Map updateGoods(String idStr,Map values,String token){
		Token.validToken(token);//token检验
		Map result = goodsService.updateGoods(idStr,values);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
	@ExtDirectMethod
	public Map deleteGoods(String idStr,String token){
		Token.validToken(token);//token检验
		Map result = goodsService.deleteGoods(idStr);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult goodsEntryList(ExtDirectStoreReadRequest request) throws ParseException{
		ExtDirectStoreResult result =goodsService.goodsEntryList(request);
		return result;
	}
	
	@ExtDirectMethod
	public Map newGoodsEntry(String house,String buyer,String descr,List items,String token){
		Token.validToken(token);//token检验
		Map result = goodsService.newGoodsEntry(house,buyer,descr,items);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
	/**
	 * Unlike FormController.openForm, opening an entry here adds no token to the result.
	 */
	@ExtDirectMethod
	public Map openGoodsEntry(String idStr){
		Map result = goodsService.openGoodsEntry(idStr);
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult goodsMyList(ExtDirectStoreReadRequest request) throws ParseException{
		ExtDirectStoreResult result =goodsService.goodsMyList(request);
		return result;
	}
	
	@ExtDirectMethod
	public Map toManagerGoodsApply(String house,String descr,List items,String token){
		Token.validToken(token);//token检验
		Map result = goodsService.toManagerGoodsApply(house,descr,items);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
	@ExtDirectMethod
	public Map toFlowGoodsApply(String house,String descr,List items,String operator,String token) throws Exception{
		Token.validToken(token);//token检验
		Map result = goodsService.toFlowGoodsApply(house,descr,items,operator);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
	@ExtDirectMethod
	public Map checkFlowGoodsApply() throws Exception{
		Map result = goodsService.checkFlowGoodsApply();
		return result;
	}
	
	@ExtDirectMethod
	public Map openGoodsApply(String idStr){
		Map result = goodsService.openGoodsApply(idStr);
		return result;
	}
	
	@ExtDirectMethod
	public Map affirmGoodsApply(String idStr,boolean check,String token){
		Token.validToken(token);//token检验
		Map result = goodsService.affirmGoodsApply(idStr, check);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
	@ExtDirectMethod
	public Map returnGoodsApply(String idStr,String text000,String token){
		Token.validToken(token);//token检验
		Map result = goodsService.returnGoodsApply(idStr,text000);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
		
	}
	
	@ExtDirectMethod
	public Map outGoodsApply(String idStr,String token){
		Token.validToken(token);//token检验
		Map result = goodsService.outGoodsApply(idStr);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
			
	}
	
	@ExtDirectMethod
	public Map delGoodsApply(String idStr,String token){
		Token.validToken(token);//token检验
		Map result = goodsService.delGoodsApply(idStr);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
			
	}
	
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult goodsApplyList(ExtDirectStoreReadRequest request) throws ParseException{
		ExtDirectStoreResult result =goodsService.goodsApplyList(request);
		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult goodsBillList(ExtDirectStoreReadRequest request){
		ExtDirectStoreResult result =goodsService.goodsBillList(request);
		return result;
	}

	@ExtDirectMethod
	public Map sumGoodsBill(Map values) throws ParseException{
		HttpSession session = SysContext.getSession();
		session.setAttribute("sumGoodsValues", values);
		Map result = goodsService.sumGoodsBill(values);
		return result;
	}
	
	//字段统计下载
	@RequestMapping("/taioa/downloadSumGoods")
	public void downloadSumGoodsBill(HttpServletRequest request,HttpServletResponse response)throws Exception{
		goodsService.downloadSumGoodsBill(request, response);
	}
	
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult goodsHouseList(ExtDirectStoreReadRequest request){
		ExtDirectStoreResult result =goodsService.goodsHouseList(request);
		return result;
	}
	
	@ExtDirectMethod
	public Map newGoodsHouse(Map values,String token){
		Token.validToken(token);//token检验
		Map result = goodsService.newGoodsHouse(values);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
	@ExtDirectMethod
	public Map updateGoodsHouse(String idStr,Map values,String token){
		Token.validToken(token);//token检验
		Map result = goodsService.updateGoodsHouse(idStr,values);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
	@ExtDirectMethod
	public Map deleteGoodsHouse(String idStr,String token){
		Token.validToken(token);//token检验
		Map result = goodsService.deleteGoodsHouse(idStr);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
	@ExtDirectMethod
	public Map getGoodsSort(String idStr){
		return goodsService.getGoodsSort(idStr);
	}
	
	@ExtDirectMethod
	public Map addSort(String idStr,Integer sortNumber,String sortName,String token){
		Token.validToken(token);//token检验
		Map result = goodsService.addSort(idStr,sortNumber,sortName);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
	
	@ExtDirectMethod
	public Map delSort(String idStr,String sortNumber,String token){
		Token.validToken(token);//token检验
		Map result = goodsService.delSort(idStr,sortNumber);
		result.put("token", Token.generateAndSaveToken());//新token
		return result;
	}
}
