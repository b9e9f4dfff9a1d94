/*
 * Keeps an account's goods stock: warehouses (houses), their sorts and goods, stock entries, and
 * goods applications that are confirmed and then dispatched, each stock movement recorded as a
 * GoodsBill row. The caller's account, user and HTTP session all come from SysContext. Permission
 * rests on the comma-separated manager and monitor user-id lists on each house, tested either in
 * HQL LIKE patterns or by containsId. Stock rises in newGoodsEntry (type-0 bills, optional
 * weighted price) and falls in outGoodsApply (type-1 bills, then the application's items are
 * deleted). An application moves from status 1 or 2 through 3 (confirmed) or 4 (returned) to 5
 * (dispatched), and queryFlow lifts workflow-backed ones from 1 to 2. The statistics methods read
 * only bills, and the two download methods take their filters from session attributes, not from
 * the request.
 */
package com.ralnozo.oa.goods.service;

import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.bean.SortInfo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnozo.oa.base.exception.BusinessException;
import com.ralnozo.oa.base.util.Data2ZH;
import com.ralnozo.oa.base.util.ExcelUtil;
import com.ralnozo.oa.base.util.SysContext;
import com.ralnozo.oa.goods.dao.GoodsApplyDao;
import com.ralnozo.oa.goods.dao.GoodsApplyItemDao;
import com.ralnozo.oa.goods.dao.GoodsBillDao;
import com.ralnozo.oa.goods.dao.GoodsDao;
import com.ralnozo.oa.goods.dao.GoodsEntryDao;
import com.ralnozo.oa.goods.dao.GoodsHouseDao;
import com.ralnozo.oa.goods.dao.GoodsSortDao;
import com.ralnozo.oa.goods.model.Goods;
import com.ralnozo.oa.goods.model.GoodsApply;
import com.ralnozo.oa.goods.model.GoodsApplyItem;
import com.ralnozo.oa.goods.model.GoodsBill;
import com.ralnozo.oa.goods.model.GoodsEntry;
import com.ralnozo.oa.goods.model.GoodsHouse;
import com.ralnozo.oa.goods.model.GoodsSort;
import com.ralnozo.oa.im.service.ImService;
import com.ralnozo.oa.organiz.dao.DeptuserDao;
import com.ralnozo.oa.organiz.dao.UserDao;
import com.ralnozo.oa.organiz.model.Deptuser;
import com.ralnozo.oa.organiz.model.User;
import com.ralnozo.oa.organiz.service.OrganizService;
import com.ralnozo.oa.webService.dao.WorkInMyDao;
import com.ralnozo.oa.webService.model.WorkInMy;
import com.ralnozo.oa.webService.service.TaiWebServiceService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class GoodsService {
    @Autowired
    private GoodsHouseDao goodsHouseDao;
    @Autowired
    private GoodsSortDao goodsSortDao;
    @Autowired
    private GoodsDao goodsDao;
    @Autowired
    private GoodsEntryDao goodsEntryDao;
    @Autowired
    private GoodsApplyDao goodsApplyDao;
    @Autowired
    private GoodsApplyItemDao goodsApplyItemDao;
    @Autowired
    private GoodsBillDao goodsBillDao;
    /**
     * Used only for isAdministrator, which gates creating, updating and deleting houses.
     */
    @Autowired
    private OrganizService organizService;
    /**
     * Resolves the colon-separated department-user ids sent for house managers and monitors into
     * user ids.
     */
    @Autowired
    private DeptuserDao deptuserDao;
    /**
     * Sends the confirmation and return notices to an applicant in affirmGoodsApply and
     * returnGoodsApply.
     */
    @Autowired
    private ImService imService;
    /**
     * Queried by findUser to turn an applicant's stored name back into a User.
     */
    @Autowired
    private UserDao userDao;
    /**
     * Workflow client: toFlowGoodsApply creates a flow with createWorkMy, checkFlowGoodsApply
     * calls checkCreateWorkMy, and queryFlow polls with queryWorkMy000.
     */
    @Autowired
    private TaiWebServiceService tai;
    /**
     * Read by queryFlow to list workflow records of module goodsApply that are not yet ended.
     */
    @Autowired
    private WorkInMyDao workInMyDao;

    /**
     * 取的物品信息（物品仓库、分类、管理者与监察者）
     */
    public Map getGoodsInfo() {
        // Builds the lookup lists the goods screens use for the current account and caller.
        // Nothing here can refuse the caller, so code is 100 whenever the queries succeed.
        Map result= new HashMap();

        String accountId=SysContext.getAccountId();
        Long userid=SysContext.getUser().getId();
        // The user id as text is wrapped in commas inside the LIKE patterns below. Id 5 therefore
        // matches the stored list "15,5" (searched as ",15,5,") but not "15,25".
        String useridStr=String.valueOf(userid);

        //取的物品仓库列表
        String hql="select ho.name from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? order by ho.number asc";
        List house=goodsHouseDao.find(hql, accountId);

        //取的该用户分管理的仓库列表
        hql="select ho.name from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and concat(',',ho.managerids,',') like ? order by ho.number asc";
        // Houses whose managerids contain the caller. concat(',',list,',') gives the first and
        // last ids surrounding commas, so the "%,id,%" pattern matches whole ids only.
        List managerHouse=goodsHouseDao.find(hql, accountId, "%,"+useridStr+",%");

        //取的该用户分监察的仓库列表
        hql="select ho.name from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and concat(',',ho.monitorids,',') like ? order by ho.number asc";
        // The same whole-id match, run against monitorids.
        List monitorHouse=goodsHouseDao.find(hql, accountId, "%,"+useridStr+",%");

        //取的该用户相关的仓库列表
        hql="select ho.name from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and (concat(',',ho.managerids,',') like ? or concat(',',ho.monitorids,',') like ?) order by ho.number asc";
        // The two lists above merged in one query, in house-number order. The entry, application
        // and statistics methods use this same query to limit the caller to related houses.
        List mmHouse=goodsHouseDao.find(hql, accountId, "%,"+useridStr+",%","%,"+useridStr+",%");

		//取的每个物品仓库中的分类列表
		List sorts= new ArrayList();
		// One sort-name list per house, added in the same order as house, so sorts.get(i) holds
		// the sorts of house.get(i). An account with no houses gives an empty list.
		for(int i=0;i<house.size();i++){
            String name=(String)house.get(i);

            hql="select so.name from com.ralnozo.oa.goods.model.GoodsSort so where so.accountId=? and so.goodsHouse.name=? order by so.number asc";
            List sort=goodsSortDao.find(hql, accountId, name);
            sorts.add(sort);
        }

        result.put("house", house);
        result.put("sorts", sorts);
        result.put("managerHouse", managerHouse);
        result.put("monitorHouse", monitorHouse);
        result.put("mmHouse", mmHouse);
        result.put("code", 100);

        return result;
    }

    /**
     * 取的物品信息（物品仓库、分类,物品）
     */
    public Map getGoodsInfo111() {
        // Returns every goods item kept in a house the caller manages or monitors, as
        // house/sort/goods maps ordered by full number.
        Map result= new HashMap();

        String accountId=SysContext.getAccountId();
        Long userid=SysContext.getUser().getId();
        String useridStr=String.valueOf(userid);

        //取的该用户相关的仓库列表
        String hql="select ho.name from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and (concat(',',ho.managerids,',') like ? or concat(',',ho.monitorids,',') like ?) order by ho.number asc";
        List mmHouse=goodsHouseDao.find(hql, accountId, "%,"+useridStr+",%","%,"+useridStr+",%");

        //取物品列表
        hql="select new map(go.houseName as house,go.goodsSort.name as sort,go.name as goods) from com.ralnozo.oa.goods.model.Goods go where go.accountId=:accountId and go.houseName in :mmHouse order by go.fullNumber asc";

        Map params= new HashMap();
        params.put("accountId", accountId);
        // The whole house-name list is bound to the named parameter of the IN clause.
        params.put("mmHouse", mmHouse);

        List list=goodsDao.findByNamedParams(hql, params);

        result.put("goods", list);
        result.put("code", 100);

        return result;
    }

    /**
     * 查询物品列表
     */
    public ExtDirectStoreResult selectGoodsList(ExtDirectStoreReadRequest request){
        // Unpaged grid read of the account's goods. findParam can narrow it to one house name and
        // one sort name. Unlike goodsList, it has no keyword or low-stock filter and leaves the
        // session alone.
        Map params= new HashMap();

        String hql="select new map(cast(go.id as string) as id,go.fullNumber as fullNumber,"
                +"go.name as name,go.goodsSort.name as sort,go.unit as unit,go.price as price,go.storage as storage)"
                +" from com.ralnozo.oa.goods.model.Goods go where go.accountId=:accountId";
        String accountId=SysContext.getAccountId();
        params.put("accountId", accountId);

        //取的查询参数
        Map ep=request.getParams();
        // findParam may be absent, and then every goods item of the account is returned.
        Map fp=(Map)ep.get("findParam");
        if(fp!=null){
            if(fp.containsKey("house")){
                String house=(String)fp.get("house");
                // Only fixed clause text is appended to the HQL. The filter values go into params
                // and are bound by name.
                hql+=" and go.houseName=:house";
                params.put("house", house);
            }
            if(fp.containsKey("sort")){
                String sort=(String)fp.get("sort");
                hql+=" and go.goodsSort.name=:sort";
                params.put("sort", sort);
            }
        }

        //列表排序
        String orderby=" order by go.fullNumber asc";
        // The default order is fullNumber ascending. Any client sorters replace it entirely.
        List sorters=request.getSorters();
        if(sorters != null && !sorters.isEmpty()){
            orderby = " order by ";

            for (int i = 0; i < sorters.size(); i++) {
                // Each sorter appends its property and direction. The property keeps only word
                // characters and dots, so "go.name" stays as is while "name desc" becomes
                // "namedesc". Two sorters give " order by name <dir>,price <dir>", with a comma
                // between entries but none after the last.
                SortInfo sortInfo = (SortInfo)sorters.get(i);
                //排序字段只保留合法字符
                orderby += String.valueOf(sortInfo.getProperty()).replaceAll("[^\\w.]", "") + " " + sortInfo.getDirection().getName();

                if (i != sorters.size() - 1) {
                    orderby += ",";
                }
            }
        }
        hql+=orderby;

        List list=goodsDao.findByNamedParams(hql, params);

        return new ExtDirectStoreResult(list);
    }

    /**
     * 查询物品列表
     */
    public ExtDirectStoreResult goodsList(ExtDirectStoreReadRequest request){
        // Paged grid read of the account's goods with house, sort, low-stock and keyword filters.
        // The same findParam is kept in the session, so downloadGoodsList exports what the grid
        // last showed.
        Map params= new HashMap();

        String hql="select new map(cast(go.id as string) as id,go.fullNumber as fullNumber,"
                +"go.name as name,go.goodsSort.name as sort,go.unit as unit,go.price as price,"
                +"go.storage as storage,go.limit000 as limit000,go.initnum as initnum,"
                +"go.houseName as house,go.number as number,cast(go.mode as string) as mode,go.spec as spec,go.descr as descr)"
                +" from com.ralnozo.oa.goods.model.Goods go where go.accountId=:accountId";
        String accountId=SysContext.getAccountId();
        params.put("accountId", accountId);

        //取的查询参数
        Map ep=request.getParams();
        Map fp=(Map)ep.get("findParam");

        HttpSession session=SysContext.getSession();
        // The attribute is set before the null check. A request without findParam therefore also
        // clears the stored filter, and the next export covers all goods.
        session.setAttribute("goodsFindParam", fp);

        if(fp!=null){
            if(fp.containsKey("house")){
                String house=(String)fp.get("house");
                hql+=" and go.houseName=:house";
                params.put("house", house);
            }
            if(fp.containsKey("sort")){
                String sort=(String)fp.get("sort");
                hql+=" and go.goodsSort.name=:sort";
                params.put("sort", sort);
            }
            if(fp.containsKey("limit")){
                // The key's presence alone turns this filter on; its value is ignored. It keeps
                // items stocked at or below their warning level, e.g. storage 3 with limit000 5.
                hql+=" and go.storage<=go.limit000";
            }
            if(fp.containsKey("keyword")){
                String keyword=(String)fp.get("keyword");
                hql+=" and (go.name like :keyword or go.goodsSort.name like :keyword)";
                // Both conditions share one named parameter. Wrapping the keyword as %keyword%
                // lets it match anywhere in the goods name or the sort name.
                params.put("keyword", "%"+keyword+"%");
            }
        }

        //列表排序
        String orderby=" order by go.fullNumber asc";
        // Sorter handling is the same as in selectGoodsList.
        List sorters=request.getSorters();
        if(sorters != null && !sorters.isEmpty()){
            orderby = " order by ";

            for (int i = 0; i < sorters.size(); i++) {
                SortInfo sortInfo = (SortInfo)sorters.get(i);
                //排序字段只保留合法字符
                orderby += String.valueOf(sortInfo.getProperty()).replaceAll("[^\\w.]", "") + " " + sortInfo.getDirection().getName();

                if (i != sorters.size() - 1) {
                    orderby += ",";
                }
            }
        }
        hql+=orderby;

        // The count uses the same HQL and parameters before paging, so total covers all matching
        // rows, not just this page.
        int total=goodsDao.getTotalByNamedParam(hql, params);

        int start=request.getStart();
        int limit=request.getLimit();

        // start and limit from the grid request choose the page.
        List list=goodsDao.findByPageAndNamedParams(hql, start, limit, params);

        return new ExtDirectStoreResult(total,list);
    }

    /**
     * 下载物品列表
     * @throws Exception
     */
    public void downloadGoodsList(HttpServletRequest request,HttpServletResponse response) throws Exception{
        //获取应用下界面查询参数
        HttpSession session=SysContext.getSession();
        // Filters saved by the last goodsList call in this session. When none were saved, the
        // export covers every goods item of the account. Client sorters are not saved, so rows
        // always come in fullNumber order.
        Map fp=(Map)session.getAttribute("goodsFindParam");

        Map params= new HashMap();
        String hql="select new map(go.fullNumber as fullNumber,"
                +"go.name as name,go.goodsSort.name as sort,go.unit as unit,go.price as price,"
                +"go.storage as storage,go.limit000 as limit000) from com.ralnozo.oa.goods.model.Goods go where go.accountId=:accountId";
        String accountId=SysContext.getAccountId();
        params.put("accountId", accountId);

        if(fp!=null){
            if(fp.containsKey("house")){
                String house=(String)fp.get("house");
                hql+=" and go.houseName=:house";
                params.put("house", house);
            }
            if(fp.containsKey("sort")){
                String sort=(String)fp.get("sort");
                hql+=" and go.goodsSort.name=:sort";
                params.put("sort", sort);
            }
            if(fp.containsKey("limit")){
                hql+=" and go.storage<=go.limit000";
            }
            if(fp.containsKey("keyword")){
                String keyword=(String)fp.get("keyword");
                hql+=" and (go.name like :keyword or go.goodsSort.name like :keyword)";
                params.put("keyword", "%"+keyword+"%");
            }
        }

        //列表排序
        String orderby=" order by go.fullNumber asc";
        hql+=orderby;

        // Fewer columns than goodsList, and no paging.
        List list=goodsDao.findByNamedParams(hql, params);

        List dataList=new ArrayList();
        for(int i=0;i<list.size();i++){
            Map item=(Map)list.get(i);

            // price is read as a Float, the type newGoods stores, and turned into two-decimal text
            // by floatToString, e.g. 3.5 becomes "3.50".
            Float price=(Float)item.get("price");
            String priceStr=floatToString(price);
            item.put("price", priceStr);

            Object storage=item.get("storage");
            // storage and limit000 become text through String.valueOf, which turns null into
            // "null".
            String storageStr=String.valueOf(storage);
            item.put("storage", storageStr);

            Object limit000=item.get("limit000");
            String limit000Str=String.valueOf(limit000);
            item.put("limit000", limit000Str);

            dataList.add(item);
        }

        // Column definitions for ExcelUtil.exportData. Each map pairs a header text with the row
        // key in field, adds a width, and for numeric columns adds a type of double or int.
        List headList=new ArrayList();

        HashMap map=new HashMap();
        map.put("head", "编号");
        map.put("field", "fullNumber");
        map.put("width", "8");
        headList.add(map);

        map=new HashMap();
        map.put("head", "物品名称");
        map.put("field", "name");
        map.put("width", "26");
        headList.add(map);

        map=new HashMap();
        map.put("head", "分类");
        map.put("field", "sort");
        map.put("width", "16");
        headList.add(map);

        map=new HashMap();
        map.put("head", "单位");
        map.put("field", "unit");
        map.put("width", "6");
        headList.add(map);

        map=new HashMap();
        map.put("head", "单价(元)");
        map.put("field", "price");
        map.put("type", "double");
        map.put("width", "10");
        headList.add(map);

        map=new HashMap();
        map.put("head", "库存数量");
        map.put("field", "storage");
        map.put("type", "int");
        map.put("width", "10");
        headList.add(map);

        map=new HashMap();
        map.put("head", "预警数量");
        map.put("field", "limit000");
        map.put("type", "int");
        map.put("width", "10");
        headList.add(map);

        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
        // The file name starts with today's date in yyyy-MM-dd form, so downloads made on
        // different days get distinct names.
        String fileName=format.format(new Date())+"物品目录.xlsx";

        Workbook workbook=ExcelUtil.exportData(dataList, headList, fileName);

        // ExcelUtil.download writes the workbook to the response; the method returns nothing.
        ExcelUtil.download(response, workbook, fileName);
    }

    /**
     * 新建物品
     */
    public Map newGoods(Map values) {
        // Creates one goods item in a house the caller manages. The checks run in order: the house
        // exists in the account and lists the caller as manager (else 0), the sort exists in that
        // house (else 0), and nothing clashes on name or on sort plus number (else 50). Only then
        // is the entity built and saved.
        Map result= new HashMap();

        String accountId=SysContext.getAccountId();
        Long userid=SysContext.getUser().getId();
        String useridStr=String.valueOf(userid);

        //取得并验证仓库名称
        String house=(String)values.get("house");
        String hql="from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and ho.name=?";
        GoodsHouse ho=goodsHouseDao.findUnique(hql, accountId,house);
        // containsId splits managerids on commas and compares trimmed ids, the same whole-id rule
        // the LIKE queries use.
        if(ho==null || !containsId(ho.getManagerids(), useridStr)){
            result.put("code", 0);
            return result;
        }

        //取得并验证分类名称
        String sort=(String)values.get("sort");
        Integer numberObj=(Integer)values.get("number");
        String number=String.valueOf(numberObj);
        // Item numbers are left-padded to two digits: 7 becomes "07", 12 stays "12", and 123 keeps
        // three digits.
        if(number.length()==1){
            number="0"+number;
        }

        String name=(String)values.get("name");

        hql="from com.ralnozo.oa.goods.model.GoodsSort so where so.goodsHouse.id=? and so.name=?";
        GoodsSort so=goodsSortDao.findUnique(hql, ho.getId(), sort);
        if(so==null){
            result.put("code", 0);
            return result;
        }else{//检查物品在该仓库下是否已存在
            // A clash is either the same name anywhere in the house or the same padded number
            // under the same sort. Names are thus unique per house, and numbers unique per sort.
            hql="from com.ralnozo.oa.goods.model.Goods go where go.houseName=? " +
                    "and (go.name=? or (go.goodsSort.name=? and go.number=?))";
            List list=goodsDao.find(hql, house, name, sort, number);
            if(list.size()!=0){
                result.put("code", 50);
                return result;
            }
        }

        //创建物品
        Goods go=goodsDao.newEntity();

        String spec=(String)values.get("spec");
        String unit=(String)values.get("unit");

        Object priceObj=values.get("price");
        String priceText=String.valueOf(priceObj);
        // price may arrive as a number or as text. Passing it through String.valueOf lets
        // Float.valueOf parse either, e.g. Integer 3 becomes 3.0f. A null or non-numeric value
        // throws NumberFormatException.
        Float price=Float.valueOf(priceText);

        String modeText=(String)values.get("mode");
        // mode is expected as numeric text. newGoodsEntry averages the price only for goods whose
        // mode is 1.
        Integer mode=Integer.valueOf(modeText);

        Integer limit000=(Integer)values.get("limit000");
        Integer initnum=(Integer)values.get("initnum");
        String descr=(String)values.get("descr");

        // The full number joins the house number, sort number and item number, e.g. house "1",
        // sort "03" and item "07" give "10307". The entry and application methods rely on it
        // starting with the house number.
        String fullNumber=ho.getNumber()+so.getNumber()+number;

        go.setAccountId(accountId);
        go.setFullNumber(fullNumber);
        go.setNumber(number);
        go.setName(name);
        go.setSpec(spec);
        go.setUnit(unit);
        go.setPrice(price);
        go.setMode(mode);

        go.setLimit000(limit000);
        go.setInitnum(initnum);
        // Storage starts equal to initnum, so the initial quantity counts as stock without any
        // entry bill.
        go.setStorage(initnum);

        go.setDescr(descr);
        // The house name and number are copied onto the goods. updateGoods, deleteGoods and
        // delSort later find the house through these copies.
        go.setHouseNumber(ho.getNumber());
        go.setHouseName(ho.getName());
        go.setSortNumber(so.getNumber());
        go.setGoodsSort(so);

        goodsDao.save(go);

        result.put("code", 100);
        return result;
    }

    /**
     * 更新物品
     */
    public Map updateGoods(String idStr, Map values) {
        // Edits only spec, price, mode, limit000 and descr, each only when its key is present;
        // name, numbers, house, sort and storage are not changed here. Permission is checked
        // against the house named on the stored goods, not against anything in values.
        Map result= new HashMap();
        Long id=Long.valueOf(idStr);
        Goods go=goodsDao.get(id);

        String accountId=SysContext.getAccountId();
        Long userid=SysContext.getUser().getId();
        String useridStr=String.valueOf(userid);

        //取得并验证仓库名称
        String hql="from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and ho.name=?";
        // The house is looked up by the goods' own house name, within the current account.
        GoodsHouse ho=goodsHouseDao.findUnique(hql, accountId, go.getHouseName());
        if(ho==null || !containsId(ho.getManagerids(), useridStr)){
            result.put("code", 0);
            return result;
        }

        //修改产品信息
        if(values.containsKey("spec")){
            String spec=(String)values.get("spec");
            go.setSpec(spec);
        }
        if(values.containsKey("price")){
            Object priceObj=values.get("price");
            String priceText=String.valueOf(priceObj);
            // Parsed from a number or text as in newGoods. A new price replaces the current one
            // outright, and later mode-1 entries average from it.
            Float price=Float.valueOf(priceText);
            go.setPrice(price);
        }
        if(values.containsKey("mode")){
            String modeText=(String)values.get("mode");
            Integer mode=Integer.valueOf(modeText);
            // Switching mode affects only future entries; the current price is kept.
            go.setMode(mode);
        }
        if(values.containsKey("limit000")){
            Integer limit000=(Integer)values.get("limit000");
            go.setLimit000(limit000);
        }
        if(values.containsKey("descr")){
            String descr=(String)values.get("descr");
            go.setDescr(descr);
        }

        goodsDao.update(go);

        result.put("code", 100);
        return result;
    }

    /**
     * 删除物品
     */
    public Map deleteGoods(String idStr) {
        // Deletes a goods item when the caller manages its house. The permission lookup runs
        // before the delete, so a refusal leaves the item in place.
        Map result= new HashMap();
        Long id=Long.valueOf(idStr);
        Goods go=goodsDao.get(id);

        String accountId=SysContext.getAccountId();
        Long userid=SysContext.getUser().getId();
        String useridStr=String.valueOf(userid);

        //取得并验证仓库名称
        String hql="from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and ho.name=?";
        GoodsHouse ho=goodsHouseDao.findUnique(hql, accountId, go.getHouseName());
        if(ho==null || !containsId(ho.getManagerids(), useridStr)){
            result.put("code", 0);
            return result;
        }

        goodsDao.delete(id);

        result.put("code", 100);
        return result;
    }

    /**
     * 查询入库列表
     */
    public ExtDirectStoreResult goodsEntryList(ExtDirectStoreReadRequest request) throws ParseException{
        // Paged list of stock entries, limited to houses the caller manages or monitors. findParam
        // is required. Without it, or when it names a house outside that set, BusinessException
        // B701 is thrown instead of a result code.
        Map params= new HashMap();
        String accountId=SysContext.getAccountId();

        Long userid=SysContext.getUser().getId();
        String useridStr=String.valueOf(userid);

        //取的该用户相关的仓库列表
        String mmHouseHql="select ho.name from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and (concat(',',ho.managerids,',') like ? or concat(',',ho.monitorids,',') like ?) order by ho.number asc";
        List<String> mmHouse=goodsHouseDao.find(mmHouseHql, accountId, "%,"+useridStr+",%","%,"+useridStr+",%");

        //取的查询参数
        String hql="select new map(cast(en.id as string) as id,en.date as date,"
                +"en.manager as manager,en.buyer as buyer,en.houseName as house,en.descr as descr)"
                +" from com.ralnozo.oa.goods.model.GoodsEntry en where en.accountId=:accountId";

        params.put("accountId", accountId);

        Map ep=request.getParams();
        Map fp=(Map)ep.get("findParam");

        if(fp!=null){
            if(fp.containsKey("house")){
                String house=(String)fp.get("house");
                if(!mmHouse.contains(house)){
                    throw new BusinessException("B701");
                }

                hql+=" and en.houseName=:house";
                params.put("house", house);
            }else{
                // With no house filter, all related houses are searched at once through an IN
                // list.
                hql+=" and en.houseName in :mmHouse";
                params.put("mmHouse", mmHouse);
            }

            if(fp.containsKey("manager")){
                String manager=(String)fp.get("manager");
                hql+=" and en.manager=:manager";
                params.put("manager", manager);
            }
            if(fp.containsKey("buyer")){
                String buyer=(String)fp.get("buyer");
                hql+=" and en.buyer=:buyer";
                params.put("buyer", buyer);
            }
            SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
            if(fp.containsKey("date1")){
                String date1=(String)fp.get("date1");
                // An empty date string is skipped, like an absent key. A non-empty one that is not
                // yyyy-MM-dd makes parse throw ParseException, which the method declares.
                if(date1!=null && date1.length()!=0){
                    Date d1=format.parse(date1);
                    hql+=" and en.date >= :d1";
                    params.put("d1", d1);
                }
            }
            if(fp.containsKey("date2")){
                String date2=(String)fp.get("date2");
                if(date2!=null && date2.length()!=0){
                    // The end bound covers the whole day: midnight of the next day minus one
                    // millisecond, i.e. 23:59:59.999 of date2, compared with <=.
                    Date d2=new Date(addDate(format.parse(date2),1).getTime()-1);
                    hql+=" and en.date <= :d2";
                    params.put("d2", d2);
                }
            }

        }else{
            throw new BusinessException("B701");
        }

        //列表排序
        String orderby=" order by en.date desc";
        // Newest entries come first unless the client sends sorters, which replace this order.
        List sorters=request.getSorters();
        if(sorters != null && !sorters.isEmpty()){
            orderby = " order by ";

            for (int i = 0; i < sorters.size(); i++) {
                SortInfo sortInfo = (SortInfo)sorters.get(i);
                //排序字段只保留合法字符
                orderby += String.valueOf(sortInfo.getProperty()).replaceAll("[^\\w.]", "") + " "
                        + sortInfo.getDirection().getName();

                if (i != sorters.size() - 1) {
                    orderby += ",";
                }
            }
        }
        hql+=orderby;

        // The count and the page share the built HQL and parameters.
        int total=goodsEntryDao.getTotalByNamedParam(hql, params);

        int start=request.getStart();
        int limit=request.getLimit();

        List list=goodsEntryDao.findByPageAndNamedParams(hql, start, limit, params);

        return new ExtDirectStoreResult(total,list);
    }

    /**
     * 生成产品入库
     */
    public Map newGoodsEntry(String house,  String buyer,
                             String descr, List items) {
        // Records one stock entry into a house the caller manages. It saves a GoodsEntry, then for
        // each item raises storage, may re-average the price, and writes an inbound bill pointing
        // at the entry. Items are maps with fullNumber, price and in000.
        Map result= new HashMap();
        Date now=new Date();
        String accountId=SysContext.getAccountId();

        User user=SysContext.getUser();
        String userName=user.getName();
        Long userid=user.getId();
        String useridStr=String.valueOf(userid);

        //取得并验证仓库名称
        String hql="from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and ho.name=?";
        GoodsHouse ho=goodsHouseDao.findUnique(hql, accountId,house);
        if(ho==null || !containsId(ho.getManagerids(), useridStr)){
            result.put("code", 0);
            return result;
        }
        String hn=ho.getNumber();

        //检查产品是否在该仓库
        for(int i=0;i<items.size();i++){
            Map item=(Map)items.get(i);
            String fullNumber=(String)item.get("fullNumber");

            // Every item's full number must begin with the house number, e.g. "10307" for house
            // "1". This whole pass runs before any save, so a code 50 leaves nothing written.
            if(fullNumber.indexOf(hn)!=0){
                result.put("code", 50);
                return result;
            }
        }

        //创建入库信息
        GoodsEntry en=goodsEntryDao.newEntity();
        en.setAccountId(accountId);
        en.setManager(userName);
        en.setBuyer(buyer);
        en.setDescr(descr);
        en.setHouseName(house);
        en.setDate(now);

        // save returns the generated id. It is set as entryid on each bill so openGoodsEntry can
        // list them.
        Long id=(Long)goodsEntryDao.save(en);

        //处理入库产品
        hql="from com.ralnozo.oa.goods.model.Goods go where go.accountId=? and go.fullNumber=?";
        for(int i=0;i<items.size();i++){
            Map item=(Map)items.get(i);

            String fullNumber=(String)item.get("fullNumber");

            Object priceObj=item.get("price");
            String priceText=String.valueOf(priceObj);
            // Unit price paid for this entry, parsed from a number or text as in newGoods.
            Float price=Float.valueOf(priceText);

            Integer in000=(Integer)item.get("in000");

            Goods go=goodsDao.findUnique(hql, accountId, fullNumber);
            // Second guard: the item must exist in the account and belong to the named house.
            // Otherwise BusinessException B701 is thrown, after the entry and any earlier items
            // were already written in this transaction.
            if(go==null || !house.equals(go.getHouseName())){
                throw new BusinessException("B701");
            }

            // New stock level, e.g. 10 on hand plus 5 received gives 15. It is stored on the goods
            // and recorded on the bill.
            Integer zs=go.getStorage()+in000;

            if(go.getMode()==1){//加权单价
                // Weighted price is old value plus this delivery's value, divided by the new
                // stock. With 10 on hand at 2.00 and 5 received at 3.20, the value is 20 + 16 =
                // 36, and 36 / 15 = 2.40.
                Float zj=go.getPrice()*go.getStorage()+price*in000;

                Float avgPrice=zj/zs;
                // Rounded to cents, e.g. 11 / 7 = 1.5714 becomes 1.57. Items with any other mode
                // keep their price unchanged.
                float roundedPrice = Math.round(avgPrice * 100f) / 100f;

                go.setPrice(roundedPrice);
            }

            go.setStorage(zs);
            goodsDao.update(go);

            GoodsBill bi=goodsBillDao.newEntity();

            bi.setAccountId(accountId);
            bi.setFullNumber(go.getFullNumber());
            bi.setGoodsName(go.getName());
            bi.setUnit(go.getUnit());

            // Type 0 marks inbound bills: in000 is set and out000 left null. sumGoodsIn reads only
            // this type.
            bi.setType(0);
            bi.setIn000(in000);
            bi.setOut000(null);
            // The bill keeps the price paid, not the averaged goods price, so entry statistics
            // total what was actually paid.
            bi.setPrice(price);

            // Storage after this entry, so each bill carries the running stock level.
            bi.setStorage(zs);

            bi.setEntryid(id);
            bi.setDescr(descr);
            bi.setManager(userName);
            bi.setHouseName(house);
            bi.setSortName(go.getGoodsSort().getName());
            bi.setDate000(now);

            goodsBillDao.save(bi);
        }

        result.put("code", 100);
        return result;
    }

    /**
     * 显示入库信息
     */
    public Map openGoodsEntry(String idStr) {
        // Shows one entry to a manager or monitor of its house. Its items are listed from the
        // inbound bills linked by entryid.
        Map result= new HashMap();
        Long id=Long.valueOf(idStr);
        GoodsEntry en=goodsEntryDao.get(id);

        String accountId=SysContext.getAccountId();
        User user=SysContext.getUser();
        Long userid=user.getId();
        String useridStr=String.valueOf(userid);

        //取得并验证仓库名称
        String hql="from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and ho.name=?";
        GoodsHouse ho=goodsHouseDao.findUnique(hql, accountId, en.getHouseName());
        // Either role is enough to view. The write methods require manager.
        if(ho==null || (!containsId(ho.getManagerids(), useridStr) && !containsId(ho.getMonitorids(), useridStr))){
            result.put("code", 0);
            return result;
        }

        //取的入库物品列表
        hql="select new map(bi.fullNumber as fullNumber,bi.goodsName as name," +
                "bi.unit as unit,bi.price as price,bi.in000 as in000) from com.ralnozo.oa.goods.model.GoodsBill bi " +
                "where bi.entryid=? order by bi.fullNumber asc";
        List items=goodsBillDao.find(hql, id);

        //生成返回数据
        result.put("house", en.getHouseName());
        result.put("date", en.getDate());
        result.put("manager", en.getManager());
        result.put("buyer", en.getBuyer());
        result.put("descr", en.getDescr());
        result.put("items", items);
        result.put("code", 100);

        return result;
    }

    /**
     * 查询物品申领列表
     */
    public ExtDirectStoreResult goodsMyList(ExtDirectStoreReadRequest request){
        // Paged list of the caller's own applications, matched by user name. It spans all
        // statuses, including the status-1 ones that goodsApplyList hides by default, and has no
        // findParam filters.
        Map params= new HashMap();
        String accountId=SysContext.getAccountId();

        String userName=SysContext.getUser().getName();

        params.put("accountId", accountId);
        params.put("userName", userName);

        //取的查询结果（自己创建的）
        String hql="select new map(cast(ap.id as string) as id,ap.applyDate as applyDate,ap.todoDate as todoDate,ap.drawDate as drawDate,"
                +"ap.houseName as house,ap.status as status,ap.user as user,ap.descr as descr)"
                +" from com.ralnozo.oa.goods.model.GoodsApply ap where ap.accountId=:accountId and ap.user=:userName";

        //列表排序
        String orderby=" order by ap.applyDate desc";
        List sorters=request.getSorters();
        if(sorters != null && !sorters.isEmpty()){
            orderby = " order by ";

            for (int i = 0; i < sorters.size(); i++) {
                SortInfo sortInfo = (SortInfo)sorters.get(i);
                //排序字段只保留合法字符
                orderby += String.valueOf(sortInfo.getProperty()).replaceAll("[^\\w.]", "") + " "
                        + sortInfo.getDirection().getName();

                if (i != sorters.size() - 1) {
                    orderby += ",";
                }
            }
        }
        hql+=orderby;

        int total=goodsApplyDao.getTotalByNamedParam(hql, params);

        int start=request.getStart();
        int limit=request.getLimit();

        List list=goodsApplyDao.findByPageAndNamedParams(hql, start, limit, params);

        return new ExtDirectStoreResult(total,list);
    }

    /**
     * 生成物品申领（管理人员亲自申领）
     */
    public Map toManagerGoodsApply(String house, String descr, List items) {
        // Creates an application without a workflow. It is saved directly at status 2 with
        // status-2 items, ready for a manager to confirm. Unlike newGoodsEntry, it only requires
        // the house to exist, not that the caller manages it.
        Map result= new HashMap();
        Date now=new Date();
        String accountId=SysContext.getAccountId();

        User user=SysContext.getUser();
        String userName=user.getName();
        // The department is the first comma-separated position text, cut before its last
        // backslash: A\B\Clerk gives A\B. A first position with no backslash makes lastIndexOf
        // return -1, and substring then throws.
        String pos=user.getPositiontext().split(",")[0];
        int index=pos.lastIndexOf("\\");
        String dept=pos.substring(0,index);

        //取得并验证仓库名称
        String hql="from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and ho.name=?";
        GoodsHouse ho=goodsHouseDao.findUnique(hql, accountId,house);
        if(ho==null){
            result.put("code", 0);
            return result;
        }
        String hn=ho.getNumber();

        //检查产品是否在该仓库
        for(int i=0;i<items.size();i++){
            Map item=(Map)items.get(i);
            String fullNumber=(String)item.get("fullNumber");

            // Same prefix rule as newGoodsEntry, checked before anything is saved.
            if(fullNumber.indexOf(hn)!=0){
                result.put("code", 50);
                return result;
            }
        }

        //创建申领信息
        GoodsApply ap=goodsApplyDao.newEntity();
        ap.setAccountId(accountId);
        ap.setUser(userName);
        ap.setDept(dept);
        ap.setDescr(descr);
        ap.setHouseName(house);
        ap.setApplyDate(now);
        ap.setTodoDate(now);
        // Status 2 here skips the approval flow that toFlowGoodsApply goes through.
        ap.setStatus(2);

        Long id=(Long)goodsApplyDao.save(ap);

        //创建申领物品
        hql="from com.ralnozo.oa.goods.model.Goods go where go.accountId=? and go.fullNumber=?";
        for(int i=0;i<items.size();i++){
            Map item=(Map)items.get(i);
            String fullNumber=(String)item.get("fullNumber");

            // Requested quantity. It is not compared with stock here; that happens in
            // affirmGoodsApply and outGoodsApply.
            Integer out000=(Integer)item.get("out000");

            Goods go=goodsDao.findUnique(hql, accountId, fullNumber);
            if(go==null || !house.equals(go.getHouseName())){
                throw new BusinessException("B701");
            }

            GoodsApplyItem ai=goodsApplyItemDao.newEntity();
            ai.setAccountId(accountId);
            ai.setApplyid(id);
            ai.setGoodsid(go.getId());
            ai.setFullNumber(go.getFullNumber());
            ai.setGoodsName(go.getName());
            ai.setUnit(go.getUnit());
            // Each item stores the goods' current price. outGoodsApply later prices the bill from
            // the goods instead, so the two can differ.
            ai.setPrice(go.getPrice());
            ai.setOut000(out000);
            ai.setStatus(2);

            goodsApplyItemDao.save(ai);
        }

        result.put("code", 100);
        return result;
    }

    /**
     * 生成物品申领（送交审批）
     */
    public Map toFlowGoodsApply(String house, String descr, List items, String operator) throws Exception {
        // Creates an application at status 1 and submits an approval flow for it. queryFlow later
        // moves it to status 2 once the flow ends. The flow request is a JSON map of header fields
        // plus a name/value data list describing the applicant, the house and every item.
        Map result= new HashMap();
        Date now=new Date();
        String accountId=SysContext.getAccountId();

        User user=SysContext.getUser();
        String userName=user.getName();
        String pos=user.getPositiontext().split(",")[0];
        int index=pos.lastIndexOf("\\");
        String dept=pos.substring(0,index);

        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
        // Today's date as yyyy-MM-dd, used both in the flow subject and as the applyDate data
        // field.
        String applyDate=format.format(now);

        //流程信息
        Map<String,Object> params=new HashMap<String,Object>();
        params.put("accountId", accountId);
        params.put("module", "goodsApply");
        params.put("userName", userName);
        params.put("flowName", "物品申领");
        // operator is passed to the workflow service unchanged.
        params.put("isSubmit", true);
        params.put("operator", operator);
        params.put("subject", userName+"的物品申领（"+applyDate+"）");
        params.put("importance", "一般");
        params.put("urgency", "一般");

        //取得并验证仓库名称
        String hql="from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and ho.name=?";
        GoodsHouse ho=goodsHouseDao.findUnique(hql, accountId,house);
        if(ho==null){
            result.put("code", 0);
            return result;
        }
        String hn=ho.getNumber();

        //检查产品是否在该仓库
        for(int i=0;i<items.size();i++){
            Map item=(Map)items.get(i);
            String fullNumber=(String)item.get("fullNumber");

            if(fullNumber.indexOf(hn)!=0){
                result.put("code", 50);
                return result;
            }
        }

        //创建申领信息
        GoodsApply ap=goodsApplyDao.newEntity();
        ap.setAccountId(accountId);
        ap.setUser(userName);
        ap.setDept(dept);
        ap.setDescr(descr);
        ap.setHouseName(house);
        ap.setApplyDate(now);
        ap.setTodoDate(now);
        // Status 1 keeps the application out of goodsApplyList's default view and lets the
        // applicant delete it.
        ap.setStatus(1);

        Long id=(Long)goodsApplyDao.save(ap);

        String mid=String.valueOf(id);
        // mid carries the application id to the workflow. queryFlow reads it back from the
        // WorkInMy record to find the application.
        params.put("mid", mid);

        //创建流程数据
        List<Map> data=new ArrayList<Map>();
        // Header fields are name/value maps in a fixed order: user, dept, applyDate, descr, house.
        Map map=new HashMap();
        map.put("name", "user");
        map.put("value", userName);
        data.add(map);

        map=new HashMap();
        map.put("name", "dept");
        map.put("value", dept);
        data.add(map);

        map=new HashMap();
        map.put("name", "applyDate");
        map.put("value", applyDate);
        data.add(map);

        map=new HashMap();
        map.put("name", "descr");
        map.put("value", descr);
        data.add(map);

        map=new HashMap();
        map.put("name", "house");
        map.put("value", house);
        data.add(map);

        //创建申领物品数据
        Float total=0f;

        hql="from com.ralnozo.oa.goods.model.Goods go where go.accountId=? and go.fullNumber=?";
        for(int i=0;i<items.size();i++){
            Map item=(Map)items.get(i);
            String fullNumber=(String)item.get("fullNumber");

            Integer out000=(Integer)item.get("out000");

            Goods go=goodsDao.findUnique(hql, accountId, fullNumber);
            if(go==null || !house.equals(go.getHouseName())){
                throw new BusinessException("B701");
            }

            GoodsApplyItem ai=goodsApplyItemDao.newEntity();
            ai.setAccountId(accountId);
            ai.setApplyid(id);
            ai.setGoodsid(go.getId());
            ai.setFullNumber(go.getFullNumber());
            ai.setGoodsName(go.getName());
            ai.setUnit(go.getUnit());
            ai.setPrice(go.getPrice());
            ai.setOut000(out000);
            ai.setStatus(2);

            goodsApplyItemDao.save(ai);

            Map m=new HashMap();
            // Per-item fields carry the item index as a suffix, so item 0 yields number0, goods0,
            // unit0, price0, out0 and sum0.
            m.put("name", "number"+i);
            m.put("value", ai.getFullNumber());
            data.add(m);

            m=new HashMap();
            m.put("name", "goods"+i);
            m.put("value", ai.getGoodsName());
            data.add(m);

            m=new HashMap();
            m.put("name", "unit"+i);
            m.put("value", ai.getUnit());
            data.add(m);

            m=new HashMap();
            m.put("name", "price"+i);
            Float p=ai.getPrice();
            m.put("value", floatToString(p));
            data.add(m);

            m=new HashMap();
            m.put("name", "out"+i);
            // out000 is unboxed to int here, so every item must carry a quantity.
            int out=ai.getOut000();
            m.put("value", String.valueOf(out));
            data.add(m);

            m=new HashMap();
            m.put("name", "sum"+i);
            // Line amount of price × quantity as two-decimal text, e.g. 2.5 × 4 gives "10".
            m.put("value", floatToString(p*out));
            data.add(m);

            // Running total kept as a float; lines of 10 and 3.75 bring it to 13.75.
            total+=p*out;
        }

        //总金额信息
        map=new HashMap();
        map.put("name", "total");
        String totalStr=floatToString(total);
        // The total is sent as a Double parsed from the rounded text, so 13.75 goes out as a
        // number while line amounts are strings.
        Double total111=Double.valueOf(totalStr);
        map.put("value", total111);
        data.add(map);

        map=new HashMap();
        map.put("name", "totalZH");

        String totalZH="";
        // totalZH is filled from Data2ZH.rmbChange only for a positive total; a zero total sends
        // an empty string.
        if(total>0f){
            totalZH=Data2ZH.rmbChange(totalStr);
        }
        map.put("value", totalZH);
        data.add(map);

        //把流程数据加入参数
        params.put("data", data);

        ObjectMapper mapper = new ObjectMapper();
        // Jackson serializes the whole params map, nested data list included, into the JSON that
        // createWorkMy takes.
        String jsonStr = mapper.writeValueAsString(params);

        //建立流程
        Map res=tai.createWorkMy(jsonStr);
        // A false success throws BusinessException B701, after the application and its items were
        // saved in this transaction.
        boolean success=(boolean)res.get("success");
        if(!success){
            throw new BusinessException("B701");
        }

        result.put("code", 100);
        return result;
    }

    /**
     * 检查物品申领流程
     */
    public Map checkFlowGoodsApply() throws Exception{
        // Sends the same flow header as toFlowGoodsApply to checkCreateWorkMy, but without
        // operator, mid or item data. It returns that service's map unchanged and saves nothing.
        String accountId=SysContext.getAccountId();
        User user=SysContext.getUser();
        String userName=user.getName();

        Date now=new Date();
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
        String applyDate=format.format(now);

        //流程信息
        Map<String,Object> params=new HashMap<String,Object>();
        params.put("accountId", accountId);
        params.put("module", "goodsApply");
        params.put("userName", userName);
        params.put("flowName", "物品申领");
        params.put("isSubmit", true);
        params.put("subject", userName+"的物品申领（"+applyDate+"）");
        params.put("importance", "一般");
        params.put("urgency", "一般");
        params.put("data",new ArrayList());

        ObjectMapper mapper = new ObjectMapper();
        String jsonStr = mapper.writeValueAsString(params);
        Map result=tai.checkCreateWorkMy(jsonStr);

        return result;
    }

    /**
     * 查询物品申领流程处理情况
     */
    public void queryFlow() {
        // Polls each goodsApply workflow record the query returns as not ended. For each flow the
        // service reports as ended, it copies the notion into the application and moves it to
        // status 2. goodsApplyList calls this first, so its list reflects finished flows.
        String hql="from com.ralnozo.oa.webService.model.WorkInMy my where my.module=? and my.isEnd=0";
        List<WorkInMy> list=workInMyDao.find(hql, "goodsApply");

        for(int i=0;i<list.size();i++){
            WorkInMy my=list.get(i);
            // "notion" names the field to fetch. The response carries success, isEnd and an
            // optional data list of name/value maps.
            Map res=tai.queryWorkMy000(my, "notion");

            boolean success=(boolean)res.get("success");
            if(success){
                boolean isEnd=(boolean)res.get("isEnd");
                if(isEnd){
                    String notion="";
                    Object data0=res.get("data");
                    if(data0!=null){
                        List data=(List)data0;
                        for(int j=0;j<data.size();j++){
                            Map map=(Map)data.get(j);
                            String name=(String)map.get("name");
                            // If several entries are named notion, the last one wins. With no data
                            // list, the notion stays empty.
                            if(name.equals("notion")){
                                String value=(String)map.get("value");
                                notion=value;
                            }
                        }
                    }

                    //更新申领状态
                    String mid=my.getMid();
                    Long id=Long.valueOf(mid);
                    // mid holds the application id set by toFlowGoodsApply. An application that
                    // has since been deleted is skipped.
                    GoodsApply ap=goodsApplyDao.get(id);
                    if(ap!=null){
                        ap.setNotion(notion);
                        ap.setStatus(2);
                        goodsApplyDao.update(ap);
                    }
                }
            }
        }
    }

    /**
     * 显示领用信息
     */
    public Map openGoodsApply(String idStr) {
        // Shows one application to its applicant (matched by name) or to a manager or monitor of
        // its house; anyone else gets code 0. Items come from GoodsApplyItem until dispatch, and
        // from the outbound bills once status is 5, because outGoodsApply deletes the items.
        Map result= new HashMap();
        Long id=Long.valueOf(idStr);
        GoodsApply ap=goodsApplyDao.get(id);

        String accountId=SysContext.getAccountId();
        User user=SysContext.getUser();
        Long userid=user.getId();
        String useridStr=String.valueOf(userid);

        boolean ok=false;

        //申领人
        String au=ap.getUser();
        if(user.getName().equals(au)){
            ok=true;
        }

        //取得并验证仓库名称
        String hql="from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and ho.name=?";
        GoodsHouse ho=goodsHouseDao.findUnique(hql, accountId, ap.getHouseName());
        // A missing house returns 0 even to the applicant, because this check runs before ok is
        // tested.
        if(ho==null){
            result.put("code", 0);
            return result;
        }

        //管理员或监察员
        if(containsId(ho.getManagerids(), useridStr) || containsId(ho.getMonitorids(), useridStr)){
            ok=true;
        }

        if(!ok){
            result.put("code", 0);
            return result;
        }

        //取的领用物品列表
        List items=null;
        if(!ap.getStatus().equals(5)){
            hql="select new map(ai.fullNumber as fullNumber,ai.goodsName as name,"
                    +"ai.unit as unit,ai.price as price,ai.out000 as out000)"
                    +" from com.ralnozo.oa.goods.model.GoodsApplyItem ai"
                    +" where ai.applyid=? order by ai.fullNumber asc";
            items=goodsApplyItemDao.find(hql, id);
        }else{
            hql="select new map(bi.fullNumber as fullNumber,bi.goodsName as name,"
                    +"bi.unit as unit,bi.price as price,bi.out000 as out000)"
                    +" from com.ralnozo.oa.goods.model.GoodsBill bi"
                    +" where bi.applyid=? order by bi.fullNumber asc";
            items=goodsBillDao.find(hql, id);
        }

        //生成返回数据
        result.put("house", ap.getHouseName());
        result.put("user", ap.getUser());
        result.put("dept", ap.getDept());
        result.put("descr", ap.getDescr());
        result.put("status", ap.getStatus());
        result.put("manager", ap.getManager());
        result.put("notion", ap.getNotion());
        result.put("applyDate", ap.getApplyDate());
        result.put("drawDate", ap.getDrawDate());
        result.put("items", items);
        result.put("code", 100);

        return result;
    }

    /**
     * 确认物品申领
     */
    public Map affirmGoodsApply(String idStr, boolean check) {
        // Confirms an application for a manager of its house. It optionally checks stock, then
        // sets the application and each of its items to status 3 and messages the applicant.
        Map result= new HashMap();

        Long id=Long.valueOf(idStr);
        GoodsApply ap=goodsApplyDao.get(id);

        String accountId=SysContext.getAccountId();
        User user=SysContext.getUser();
        Long userid=user.getId();
        String useridStr=String.valueOf(userid);

        //取得并验证仓库名称
        String hql="from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and ho.name=?";
        GoodsHouse ho=goodsHouseDao.findUnique(hql, accountId, ap.getHouseName());
        if(ho==null){
            result.put("code", 0);
            return result;
        }

        //管理员
        if(!containsId(ho.getManagerids(), useridStr)){
            result.put("code", 0);
            return result;
        }

        //物品列表
        hql="from com.ralnozo.oa.goods.model.GoodsApplyItem ai where ai.applyid=?";
        // All items of the application, used for both the stock check and the status update.
        List<GoodsApplyItem> list=goodsApplyItemDao.find(hql, id);

        // With check false, the stock test is skipped and confirmation always goes ahead.
        if(check){//检查库存是否够用
            // Items of the same goods already confirmed (status 3) in any application. This
            // application's own items are raised to 3 only after the check passes.
            String hql000="from com.ralnozo.oa.goods.model.GoodsApplyItem ai"
                    +" where ai.goodsid=? and ai.status=3";

            boolean ok=true;
            String doc="";
            for(int i=0;i<list.size();i++){
                GoodsApplyItem ai=list.get(i);

                Long goodsid=ai.getGoodsid();
                Goods go=goodsDao.get(goodsid);
                int storage=go.getStorage();

                int out000=ai.getOut000();

                // First test: stock on hand alone must cover the request.
                if(storage<out000){
                    ok=false;
                    doc+="“"+go.getName()+"”的库存数量（"+storage+"）不够领用数量（"+out000+"）。";
                }else{//检查该物品是否和已确认的其它申领物品相冲突
                    List<GoodsApplyItem> itemsOfGoods=goodsApplyItemDao.find(hql000,goodsid);

                    int total=0;
                    for(int j=0;j<itemsOfGoods.size();j++){
                        total+=itemsOfGoods.get(j).getOut000();
                    }

                    // Second test also counts stock already promised. Storage 10 with 6 confirmed
                    // elsewhere cannot take 5, since 10 < 6 + 5, and the message reports all three
                    // numbers.
                    if(storage<(total+out000)){
                        ok=false;
                        doc+="“"+go.getName()+"”的库存数量（"+storage+"）扣除已确认的领用数量（"+total+"）之后，不够领用数量（"+out000+"）。";
                    }
                }
            }

            // Every item is checked before returning, so doc lists each shortfall, not just the
            // first.
            if(!ok){
                result.put("code", 50);
                result.put("doc", doc);
                return result;
            }
        }

        //更新为已确认
        ap.setStatus(3);
        goodsApplyDao.update(ap);

        for(int i=0;i<list.size();i++){
            GoodsApplyItem ai=list.get(i);
            ai.setStatus(3);
            goodsApplyItemDao.update(ai);
        }

        //提醒申请人
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
        String dateStr=dateFormat.format(ap.getApplyDate());
        String text="您"+dateStr+"的物品申领已经确认。";
        // The applicant is found by name through findUser, and the message goes from the
        // confirming user to that id.
        String ids=String.valueOf(findUser(ap.getUser()).getId());
        imService.sendMsg(user, ids, text);

        result.put("code", 100);
        return result;
    }

    /**
     * 退回物品申领
     */
    public Map returnGoodsApply(String idStr, String text000) {
        // Returns an application to its applicant. A manager of its house sets status 4, which
        // lets the applicant delete it, and the applicant is messaged. Item rows and stock are
        // left as they are.
        Map result= new HashMap();

        Long id=Long.valueOf(idStr);
        GoodsApply ap=goodsApplyDao.get(id);

        String accountId=SysContext.getAccountId();
        User user=SysContext.getUser();
        Long userid=user.getId();
        String useridStr=String.valueOf(userid);

        //取得并验证仓库名称
        String hql="from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and ho.name=?";
        GoodsHouse ho=goodsHouseDao.findUnique(hql, accountId, ap.getHouseName());
        if(ho==null){
            result.put("code", 0);
            return result;
        }

        //管理员
        if(!containsId(ho.getManagerids(), useridStr)){
            result.put("code", 0);
            return result;
        }

        //更新为已退回（不需要更新物品）
        ap.setStatus(4);
        goodsApplyDao.update(ap);

        //提醒申请人
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
        String dateStr=dateFormat.format(ap.getApplyDate());
        String text="您"+dateStr+"的物品申领已退回。";
        // A non-empty reason is appended after the standard text; null or empty adds nothing.
        if(!(text000==null || text000.length()==0)){
            text+="退回原因："+text000;
        }

        String ids=String.valueOf(findUser(ap.getUser()).getId());
        imService.sendMsg(user, ids, text);

        result.put("code", 100);
        return result;
    }

    /**
     * 出库
     */
    public Map outGoodsApply(String idStr) {
        // Dispatches an application for a manager of its house. It checks stock, marks the
        // application 5 with manager and draw date, lowers each goods' storage while writing an
        // outbound bill, and then deletes the items. Those bills are what openGoodsApply and the
        // statistics read afterwards.
        Map result= new HashMap();

        Long id=Long.valueOf(idStr);
        GoodsApply ap=goodsApplyDao.get(id);

        String accountId=SysContext.getAccountId();
        User user=SysContext.getUser();
        String userName=user.getName();
        Long userid=user.getId();
        String useridStr=String.valueOf(userid);

        Date now=new Date();

        //取得并验证仓库名称
        String hql="from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and ho.name=?";
        GoodsHouse ho=goodsHouseDao.findUnique(hql, accountId, ap.getHouseName());
        if(ho==null){
            result.put("code", 0);
            return result;
        }

        //管理员
        if(!containsId(ho.getManagerids(), useridStr)){
            result.put("code", 0);
            return result;
        }

        //物品列表
        hql="from com.ralnozo.oa.goods.model.GoodsApplyItem ai where ai.applyid=?";
        List<GoodsApplyItem> list=goodsApplyItemDao.find(hql, id);

        //检查库存是否够用
        boolean ok=true;
        String doc="";
        // Only stock on hand is compared here, not other confirmed requests. Every item is checked
        // and all shortfalls collected before returning 50.
        for(int i=0;i<list.size();i++){
            GoodsApplyItem ai=list.get(i);

            Long goodsid=ai.getGoodsid();
            Goods go=goodsDao.get(goodsid);
            int storage=go.getStorage();

            int out000=ai.getOut000();

            if(storage<out000){
                ok=false;
                doc+="“"+go.getName()+"”的库存数量（"+storage+"）不够领用数量（"+out000+"）。";
            }
        }

        if(!ok){
            result.put("code", 50);
            result.put("doc", doc);
            return result;
        }

        //更新为已出库
        ap.setStatus(5);
        ap.setManager(userName);
        ap.setDrawDate(now);

        goodsApplyDao.update(ap);

        String house=ap.getHouseName();
        String us=ap.getUser();
        String dept=ap.getDept();
        String descr=ap.getDescr();

        for(int i=0;i<list.size();i++){
            GoodsApplyItem ai=list.get(i);

            Long goodsid=ai.getGoodsid();
            Goods go=goodsDao.get(goodsid);

            //更新库存
            Integer storage1=go.getStorage()-ai.getOut000();
            go.setStorage(storage1);

            goodsDao.update(go);

            //生成出库单
            GoodsBill bi=goodsBillDao.newEntity();

            bi.setAccountId(accountId);
            bi.setFullNumber(go.getFullNumber());
            bi.setGoodsName(go.getName());
            bi.setUnit(go.getUnit());

            // Type 1 marks outbound bills: out000 is set and in000 left null. Every issue
            // statistic filters on this type.
            bi.setType(1);
            bi.setIn000(null);
            bi.setOut000(ai.getOut000());
            // Priced at the goods' price at dispatch time, not the price stored on the item when
            // the application was made.
            bi.setPrice(go.getPrice());

            bi.setStorage(storage1);

            // applyid links the bill back so openGoodsApply can list dispatched items. user, dept
            // and descr are copied from the application for the per-person and per-department
            // statistics.
            bi.setApplyid(id);
            bi.setUser(us);
            bi.setDept(dept);
            bi.setDescr(descr);
            bi.setManager(userName);
            bi.setHouseName(house);
            bi.setSortName(go.getGoodsSort().getName());
            bi.setDate000(now);

            goodsBillDao.save(bi);
        }

        //删除申领物品
        for(int i=0;i<list.size();i++){
            GoodsApplyItem ai=list.get(i);
            // Items are deleted only after their bills exist. This also drops them from the
            // confirmed-request count in affirmGoodsApply.
            goodsApplyItemDao.delete(ai.getId());
        }

        result.put("code", 100);
        return result;
    }

    /**
     * 删除领用
     */
    public Map delGoodsApply(String idStr) {
        // Lets the applicant, matched by name, delete an application still at status 1 or returned
        // at status 4. Its items are deleted first, then the application.
        Map result= new HashMap();

        Long id=Long.valueOf(idStr);
        GoodsApply ap=goodsApplyDao.get(id);

        User user=SysContext.getUser();

        //申请人
        String au=ap.getUser();
        if(!user.getName().equals(au)){
            result.put("code", 0);
            return result;
        }

        //未提交或已退回
        if(!(ap.getStatus().equals(1) || ap.getStatus().equals(4))){
            result.put("code", 0);
            return result;
        }

        //申领物品列表
        String hql="from com.ralnozo.oa.goods.model.GoodsApplyItem ai where ai.applyid=?";
        List<GoodsApplyItem> list=goodsApplyItemDao.find(hql, id);

        //删除申领物品
        for(int i=0;i<list.size();i++){
            GoodsApplyItem ai=list.get(i);
            goodsApplyItemDao.delete(ai.getId());
        }

        goodsApplyDao.delete(id);

        result.put("code", 100);
        return result;
    }

    /**
     * 根据姓名查找某个用户
     */
    private User findUser(String userName){
        // Finds a usable user with the given name whose id, read as text, starts with the account
        // id; e.g. account "12" matches id 12005. Returns null when nothing matches.
        String accountId=SysContext.getAccountId();

        String hql="from com.ralnozo.oa.organiz.model.User u where cast(u.id as string) like ? and u.name=? and u.usable='1'";
        User user=userDao.findUnique(hql, accountId+"%",userName);

        return user;
    }

    /**
     * 查询领用列表
     */
    public ExtDirectStoreResult goodsApplyList(ExtDirectStoreReadRequest request) throws ParseException{
        //检查领用流程处理情况
        this.queryFlow();

        // Built like goodsEntryList: findParam is required, the house is limited to the caller's
        // related houses, and B701 is thrown otherwise. The remaining filters apply to application
        // fields.
        Map params= new HashMap();
        String accountId=SysContext.getAccountId();

        Long userid=SysContext.getUser().getId();
        String useridStr=String.valueOf(userid);

        //取的该用户相关的仓库列表
        String mmHouseHql="select ho.name from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and (concat(',',ho.managerids,',') like ? or concat(',',ho.monitorids,',') like ?) order by ho.number asc";
        List<String> mmHouse=goodsHouseDao.find(mmHouseHql, accountId, "%,"+useridStr+",%","%,"+useridStr+",%");

        //取的查询结果
        String hql="select new map(cast(ap.id as string) as id,ap.applyDate as applyDate,ap.todoDate as todoDate,ap.drawDate as drawDate,"
                +"ap.houseName as house,ap.status as status,ap.user as user,ap.descr as descr)"
                +" from com.ralnozo.oa.goods.model.GoodsApply ap where ap.accountId=:accountId";

        params.put("accountId", accountId);

        //取的查询参数
        Map ep=request.getParams();
        Map fp=(Map)ep.get("findParam");

        if(fp!=null){
            if(fp.containsKey("house")){
                String house=(String)fp.get("house");
                if(!mmHouse.contains(house)){
                    throw new BusinessException("B701");
                }

                hql+=" and ap.houseName=:house";
                params.put("house", house);
            }else{
                hql+=" and ap.houseName in :mmHouse";
                params.put("mmHouse", mmHouse);
            }

            // A status given in findParam is applied as is, including 1. Only the default excludes
            // status 1.
            if(fp.containsKey("status")){
                Integer status=(Integer)fp.get("status");
                hql+=" and ap.status=:status";
                params.put("status", status);
            }else{//状态为1的申领只有领用人自己才能看见（在goodsMyList里面查询）
                hql+=" and ap.status<>1";
            }

            if(fp.containsKey("user")){
                String user=(String)fp.get("user");
                hql+=" and ap.user=:user";
                params.put("user", user);
            }
            if(fp.containsKey("dept")){
                String dept=(String)fp.get("dept");
                hql+=" and ap.dept=:dept";
                params.put("dept", dept);
            }
            if(fp.containsKey("manager")){
                String manager=(String)fp.get("manager");
                hql+=" and ap.manager=:manager";
                params.put("manager", manager);
            }
            SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
            if(fp.containsKey("date1")){
                String date1=(String)fp.get("date1");
                if(date1!=null && date1.length()!=0){
                    Date d1=format.parse(date1);
                    // Dates bound the draw date, so a date range shows only applications that
                    // outGoodsApply has already dispatched and given a drawDate.
                    hql+=" and ap.drawDate >= :d1";
                    params.put("d1", d1);
                }
            }
            if(fp.containsKey("date2")){
                String date2=(String)fp.get("date2");
                if(date2!=null && date2.length()!=0){
                    // Inclusive end of day, as in goodsEntryList.
                    Date d2=new Date(addDate(format.parse(date2),1).getTime()-1);
                    hql+=" and ap.drawDate <= :d2";
                    params.put("d2", d2);
                }
            }

        }else{
            throw new BusinessException("B701");
        }

        //列表排序
        String orderby=" order by ap.todoDate desc";
        List sorters=request.getSorters();
        if(sorters != null && !sorters.isEmpty()){
            orderby = " order by ";

            for (int i = 0; i < sorters.size(); i++) {
                SortInfo sortInfo = (SortInfo)sorters.get(i);
                //排序字段只保留合法字符
                orderby += String.valueOf(sortInfo.getProperty()).replaceAll("[^\\w.]", "") + " "
                        + sortInfo.getDirection().getName();

                if (i != sorters.size() - 1) {
                    orderby += ",";
                }
            }
        }
        hql+=orderby;

        int total=goodsApplyDao.getTotalByNamedParam(hql, params);

        int start=request.getStart();
        int limit=request.getLimit();

        List list=goodsApplyDao.findByPageAndNamedParams(hql, start, limit, params);

        return new ExtDirectStoreResult(total,list);
    }

    /**
     * 查询物品出入库列表
     */
    public ExtDirectStoreResult goodsBillList(ExtDirectStoreReadRequest request){
        // Paged list of the account's bill rows, filtered by house, sort name, goods name and bill
        // type (0 in, 1 out). Unlike the entry and application lists, it does not restrict which
        // houses are shown.
        Map params= new HashMap();
        String hql="select new map(cast(bi.id as string) as id,bi.date000 as date000,"
                +"bi.type as type,bi.fullNumber as fullNumber,"
                +"bi.goodsName as goodsName,bi.unit as unit,bi.price as price,"
                +"bi.in000 as in000,bi.out000 as out000,bi.storage as storage,"
                +"bi.user as user,bi.dept as dept,bi.descr as descr,bi.manager as manager,"
                +"bi.houseName as houseName) from com.ralnozo.oa.goods.model.GoodsBill bi"
                +" where bi.accountId=:accountId";
        String accountId=SysContext.getAccountId();
        params.put("accountId", accountId);

        //取的查询参数
        Map ep=request.getParams();
        Map fp=(Map)ep.get("findParam");
        if(fp!=null){
            if(fp.containsKey("house")){
                String house=(String)fp.get("house");
                hql+=" and bi.houseName=:house";
                params.put("house", house);
            }
            if(fp.containsKey("sort")){
                String sort=(String)fp.get("sort");
                hql+=" and bi.sortName=:sort";
                params.put("sort", sort);
            }
            if(fp.containsKey("goods")){
                String goods=(String)fp.get("goods");
                hql+=" and bi.goodsName=:goods";
                params.put("goods", goods);
            }
            if(fp.containsKey("type")){
                // type must arrive as an Integer and is matched exactly.
                Integer type=(Integer)fp.get("type");
                hql+=" and bi.type=:type";
                params.put("type", type);
            }
        }

        //列表排序
        String orderby=" order by bi.fullNumber asc,bi.date000 desc";
        // The default order groups rows by goods, with the newest bill first within each.
        List sorters=request.getSorters();
        if(sorters != null && !sorters.isEmpty()){
            orderby = " order by ";

            for (int i = 0; i < sorters.size(); i++) {
                SortInfo sortInfo = (SortInfo)sorters.get(i);
                //排序字段只保留合法字符
                orderby += String.valueOf(sortInfo.getProperty()).replaceAll("[^\\w.]", "") + " " + sortInfo.getDirection().getName();

                if (i != sorters.size() - 1) {
                    orderby += ",";
                }
            }
        }
        hql+=orderby;

        int total=goodsBillDao.getTotalByNamedParam(hql, params);

        int start=request.getStart();
        int limit=request.getLimit();

        List list=goodsBillDao.findByPageAndNamedParams(hql, start, limit, params);

        return new ExtDirectStoreResult(total,list);
    }

    /**
     * 统计查询（按values中的sumType属性选择统计方式）
     */
    public Map sumGoodsBill(Map values) throws ParseException{
        // Validates a statistics request and dispatches on sumType to one private summary method.
        // Each summary returns list, title and suffix, and this method then sets code 100 over
        // whatever the summary put.
        Map result= new HashMap();

        String accountId=SysContext.getAccountId();
        Long userid=SysContext.getUser().getId();
        String useridStr=String.valueOf(userid);

        //取的该用户相关的仓库列表
        String mmHouseHql="select ho.name from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and (concat(',',ho.managerids,',') like ? or concat(',',ho.monitorids,',') like ?) order by ho.number asc";
        List<String> mmHouse=goodsHouseDao.find(mmHouseHql, accountId, "%,"+useridStr+",%","%,"+useridStr+",%");
        // A caller with no related house gets 0 before any other check.
        if(mmHouse.size()==0){
            result.put("code", 0);
            return result;
        }

        //取的仓库参数
        String house=(String)values.get("house");
        // A blank house means all related houses; the summaries then filter with the IN list.
        if(house!=null && house.length()!=0){
            //确保该用户相关的仓库
            if(!mmHouse.contains(house)){
                result.put("code", 0);
                return result;
            }
        }

        //取的时间参数
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
        String date1=(String)values.get("date1");
        if(date1!=null && date1.length()!=0){
            // Dates are parsed here only to validate them, and a bad format throws ParseException.
            // Both dates must be present, so the summaries' own missing-date branches are not
            // reached through this method.
            format.parse(date1);

            String date2=(String)values.get("date2");
            if(date2!=null && date2.length()!=0){
                format.parse(date2);
            }else{
                result.put("code", 0);
                return result;
            }
        }else{
            result.put("code", 0);
            return result;
        }

        //取的部门参数
        String dept=(String)values.get("dept");
        // Blank department and user become null, so the branch choice below only tests for null.
        if(dept==null || dept.length()==0)dept=null;

        //取得人员参数
        String us=(String)values.get("user");
        if(us==null || us.length()==0)us=null;

        //统计方式参数
        int sumType=(Integer)values.get("sumType");
        // sumType picks the report, and within a type the presence of dept or user picks a
        // narrower query. For type 2 a user takes precedence over a dept, so dept X with user Y
        // reports only Y's goods. Any type other than 0–3, 8 or 9 leaves result empty.
        if(sumType==0){//部门物品统计
            if(dept==null){//统计各部门领用物品明细
                result=sumDeptDetail(values,mmHouse);
            }else{//统计某部门领用物品
                result=sumDeptGoods(values,dept,mmHouse);
            }
        }else if(sumType==1){//各部门领用金额统计
            result=sumDeptAmount(values,mmHouse);
        }else if(sumType==2){//人员物品统计
            if(dept==null && us==null){//统计各个人员领用物品明细
                result=sumUserDetail(values,mmHouse);
            }else if(us!=null){//统计某人领用的物品
                result=sumUserGoods(values,us,mmHouse);
            }else if(dept!=null){//统计某部门各人员领用物品明细
                result=sumUserOfDept(values, dept, mmHouse);
            }
        }else if(sumType==3){//人员领用金额统计
            if(dept==null){//统计各人员领用金额
                result=sumUserAmount(values,mmHouse);
            }else{//统计某部门各人员领用的金额
                result=sumUserAmountOfDept(values,dept,mmHouse);
            }
        }else if(sumType==8){//物品领用统计
            result=sumGoodsOut(values, mmHouse);
        }else if(sumType==9){//物品入库统计
            result=sumGoodsIn(values, mmHouse);
        }

        // Set last, so it also overwrites a code 0 from a summary. With the dates prechecked
        // above, that case does not arise through this path.
        result.put("code", 100);
        return result;
    }

    /**
     * 统计各部门领用物品明细
     */
    private Map sumDeptDetail(Map values,List<String> mmHouse) throws ParseException{
        // Report of goods issued per department: one row per department and goods-at-price, a
        // subtotal row after each department, and a grand-total row at the end.
        Map result= new HashMap();

        //取的仓库参数
        String house=(String)values.get("house");

        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");

        //取的时间参数
        String date1=(String)values.get("date1");
        if(date1!=null && date1.length()!=0){
            Date d1=format.parse(date1);

            String date2=(String)values.get("date2");
            if(date2!=null && date2.length()!=0){
                Date d20=format.parse(date2);

                // The upper bound is the midnight after date2, compared with <, so all of date2 is
                // included. d20 keeps date2 itself for the title.
                Date d2=addDate(d20, 1);

                // suffix 000 selects the department-detail column layout in getHeadList.
                String suffix="000";
                // The title is the date range, a bar, then the report label. downloadSumGoodsBill
                // uses it as the file name.
                String title=format.format(d1)+"至"+format.format(d20)+"|各部门领用统计";

                //统计各部门领用物品明细
                String hql="select new map(bi.dept as dept," +
                        "bi.goodsName as goodsName," +
                        "bi.unit as unit,bi.price as price," +
                        "sum(bi.out000) as out111" +
                        ") from com.ralnozo.oa.goods.model.GoodsBill bi" +
                        " where bi.accountId=:accountId and bi.type=1" +
                        " and bi.date000>=:d1 and bi.date000<:d2";

                Map params= new HashMap();
                String accountId=SysContext.getAccountId();
                params.put("accountId", accountId);
                params.put("d1", d1);
                params.put("d2", d2);
                if(house!=null && house.length()!=0){
                    hql+=" and bi.houseName=:house";
                    params.put("house", house);
                }else{
                    hql+=" and bi.houseName in :mmHouse";
                    params.put("mmHouse", mmHouse);
                }

                // Grouping includes price, so the same goods issued at two different prices gives
                // two rows.
                String groupby=" group by bi.dept,bi.fullNumber,bi.goodsName,bi.unit,bi.price";
                String orderby=" order by bi.dept asc,bi.fullNumber asc";
                hql+=groupby;
                hql+=orderby;

                // Rows arrive sorted by department, which the subtotal pass below depends on.
                List list0=goodsBillDao.findByNamedParams(hql, params);
                List list= new ArrayList();

                if(list0.size()!=0){
                    Map item0=(Map)list0.get(0);
                    String curDept=(String)item0.get("dept");
                    Float total=0f;
                    Float sum=0f;
                    for(int i=0;i<list0.size();i++){//计算小计和总计
                        Map item=(Map)list0.get(i);

                        String d=(String)item.get("dept");
                        // A change of department closes the previous group. Trace with A: 2 × 1.50
                        // and 4 × 0.25, then B: 3 × 2.00. Rows A and A are added, then B triggers
                        // subtotal A = 4, B's row follows, and at the end come subtotal B = 6 and
                        // total 10.
                        if(!curDept.equals(d)){
                            Map map= new HashMap();
                            map.put("dept", curDept);
                            map.put("goodsName", "---合计---");
                            map.put("price", "");
                            map.put("out111", "");

                            String sumStr=floatToString(sum);
                            map.put("sum", sumStr);

                            list.add(map);
                            sum=0f;
                            curDept=d;
                        }

                        Float price=(Float)item.get("price");

                        Object outObj=item.get("out111");
                        String outText=String.valueOf(outObj);
                        // sum() may come back as any numeric class. Going through text lets
                        // Integer.valueOf accept it, as long as it prints as a whole number.
                        Integer outNum=Integer.valueOf(outText);

                        // The line amount is computed here from the grouped price and quantity.
                        Float lineSum=price*outNum;
                        sum+=lineSum;
                        total+=lineSum;

                        String lineSumStr=floatToString(lineSum);
                        item.put("sum", lineSumStr);

                        String priceStr=floatToString(price);
                        // price and out111 are replaced by text after use, so the returned rows
                        // hold strings for display and export.
                        item.put("price", priceStr);
                        item.put("out111", outText);
                        list.add(item);

                        // The last row also closes its group and appends the grand total, which
                        // has no dept key.
                        if(i==(list0.size()-1)){
                            Map map= new HashMap();
                            map.put("dept", curDept);
                            map.put("goodsName", "---合计---");
                            map.put("price", "");
                            map.put("out111", "");

                            String sumStr=floatToString(sum);
                            map.put("sum", sumStr);

                            list.add(map);

                            Map map1= new HashMap();
                            map1.put("goodsName", "---总计---");
                            map1.put("price", "");
                            map1.put("out111", "");

                            String totalStr=floatToString(total);
                            map1.put("sum", totalStr);

                            list.add(map1);
                        }
                    }
                }

                result.put("list",list);
                result.put("suffix",suffix);
                result.put("title",title);
            }else{
                result.put("code", 0);
                return result;
            }
        }else{
            result.put("code", 0);
            return result;
        }

        return result;
    }


    /**
     * 统计某部门领用物品
     */
    private Map sumDeptGoods(Map values,String dept,List<String> mmHouse) throws ParseException{
        // Report of the goods issued to one department, with one row per goods-at-price and a
        // single total row. Its suffix 888 shares the column layout of sumUserGoods and
        // sumGoodsOut.
        Map result= new HashMap();

        //取的仓库参数
        String house=(String)values.get("house");

        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");

        //取的时间参数
        String date1=(String)values.get("date1");
        if(date1!=null && date1.length()!=0){
            Date d1=format.parse(date1);

            String date2=(String)values.get("date2");
            if(date2!=null && date2.length()!=0){
                Date d20=format.parse(date2);

                Date d2=addDate(d20, 1);
                String suffix="888";
                String title=format.format(d1)+"至"+format.format(d20)+"|"+dept+"领用统计";

                //统计该部门领用物品
                String hql="select new map(bi.goodsName as goodsName," +
                        "bi.unit as unit,bi.price as price," +
                        "sum(bi.out000) as out111" +
                        ") from com.ralnozo.oa.goods.model.GoodsBill bi" +
                        " where bi.accountId=:accountId and bi.type=1" +
                        " and bi.date000>=:d1 and bi.date000<:d2";

                Map params= new HashMap();
                String accountId=SysContext.getAccountId();
                params.put("accountId", accountId);
                params.put("d1", d1);
                params.put("d2", d2);

                if(house!=null && house.length()!=0){
                    hql+=" and bi.houseName=:house";
                    params.put("house", house);
                }else{
                    hql+=" and bi.houseName in :mmHouse";
                    params.put("mmHouse", mmHouse);
                }

                // The department is matched exactly against the dept copied onto each bill at
                // dispatch.
                hql+=" and bi.dept=:dept";
                params.put("dept", dept);

                String groupby=" group by bi.fullNumber,bi.goodsName,bi.unit,bi.price";
                String orderby=" order by bi.fullNumber asc";
                hql+=groupby;
                hql+=orderby;

                List list0=goodsBillDao.findByNamedParams(hql, params);
                List list= new ArrayList();

                if(list0.size()!=0){
                    Map item0=(Map)list0.get(0);
                    Float total=0f;
                    for(int i=0;i<list0.size();i++){//计算合计
                        Map item=(Map)list0.get(i);

                        Float price=(Float)item.get("price");

                        Object outObj=item.get("out111");
                        String outText=String.valueOf(outObj);
                        Integer outNum=Integer.valueOf(outText);

                        // For example, 12 issued at 0.75 gives 9, shown as "9".
                        Float lineSum=price*outNum;
                        total+=lineSum;

                        String lineSumStr=floatToString(lineSum);
                        item.put("sum", lineSumStr);

                        String priceStr=floatToString(price);
                        item.put("price", priceStr);
                        item.put("out111", outText);
                        list.add(item);

                        if(i==(list0.size()-1)){
                            Map map= new HashMap();
                            map.put("goodsName", "---合计---");
                            map.put("price", "");
                            map.put("out111", "");

                            String totalStr=floatToString(total);
                            map.put("sum", totalStr);

                            list.add(map);
                        }
                    }
                }

                result.put("list",list);
                result.put("suffix",suffix);
                result.put("title",title);
            }else{
                result.put("code", 0);
                return result;
            }
        }else{
            result.put("code", 0);
            return result;
        }

        return result;
    }

    /**
     * 统计各部门领用物品金额
     */
    private Map sumDeptAmount(Map values,List<String> mmHouse) throws ParseException{
        // Issued amount per department, summed in the query as price × quantity over outbound
        // bills, plus one total row.
        Map result= new HashMap();

        //取的仓库参数
        String house=(String)values.get("house");

        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");

        //取的时间参数
        String date1=(String)values.get("date1");
        if(date1!=null && date1.length()!=0){
            Date d1=format.parse(date1);

            String date2=(String)values.get("date2");
            if(date2!=null && date2.length()!=0){
                Date d20=format.parse(date2);

                Date d2=addDate(d20, 1);
                String suffix="111";
                String title=format.format(d1)+"至"+format.format(d20)+"|各部门领用金额统计";

                //统计各部门领用金额
                String hql="select new map(bi.dept as dept," +
                        "sum(bi.price*bi.out000) as sum" +
                        ") from com.ralnozo.oa.goods.model.GoodsBill bi" +
                        " where bi.accountId=:accountId and bi.type=1" +
                        " and bi.date000>=:d1 and bi.date000<:d2";

                Map params= new HashMap();
                String accountId=SysContext.getAccountId();
                params.put("accountId", accountId);
                params.put("d1", d1);
                params.put("d2", d2);
                if(house!=null && house.length()!=0){
                    hql+=" and bi.houseName=:house";
                    params.put("house", house);
                }else{
                    hql+=" and bi.houseName in :mmHouse";
                    params.put("mmHouse", mmHouse);
                }

                String groupby=" group by bi.dept";
                String orderby=" order by bi.dept asc";
                hql+=groupby;
                hql+=orderby;

                List list0=goodsBillDao.findByNamedParams(hql, params);
                List list= new ArrayList();

                if(list0.size()!=0){
                    Float total=0f;
                    for(int i=0;i<list0.size();i++){//计算合计
                        Map item=(Map)list0.get(i);

                        Object sumObj=item.get("sum");
                        String sumText=String.valueOf(sumObj);
                        // The aggregate's numeric class depends on the query. String.valueOf
                        // followed by Float.valueOf accepts any of them, e.g. 36.5 stays 36.5 and
                        // is shown as "36.50".
                        float sum=Float.valueOf(sumText);

                        total+=sum;

                        String sumStr=floatToString(sum);
                        item.put("sum", sumStr);
                        list.add(item);

                        if(i==(list0.size()-1)){
                            Map map= new HashMap();
                            // The total row puts its label in dept, the first column of the 111
                            // layout.
                            map.put("dept", "---合计---");

                            String totalStr=floatToString(total);
                            map.put("sum", totalStr);

                            list.add(map);
                        }
                    }
                }

                result.put("list",list);
                result.put("suffix",suffix);
                result.put("title",title);
            }else{
                result.put("code", 0);
                return result;
            }
        }else{
            result.put("code", 0);
            return result;
        }

        return result;
    }

    /**
     * 统计物品领用人员及明细
     */
    private Map sumUserDetail(Map values,List<String> mmHouse) throws ParseException{
        // Per-person detail of issued goods with department and user, a subtotal per person and a
        // total at the end; suffix 222.
        Map result= new HashMap();

        //取的仓库参数
        String house=(String)values.get("house");

        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");

        //取的时间参数
        String date1=(String)values.get("date1");
        if(date1!=null && date1.length()!=0){
            Date d1=format.parse(date1);

            String date2=(String)values.get("date2");
            if(date2!=null && date2.length()!=0){
                Date d20=format.parse(date2);

                Date d2=addDate(d20, 1);

                String suffix="222";
                String title=format.format(d1)+"至"+format.format(d20)+"|按人员领用统计";

                //统计各人员领用物品明细
                String hql="select new map(bi.dept as dept,bi.user as user," +
                        "bi.goodsName as goodsName," +
                        "bi.unit as unit,bi.price as price," +
                        "sum(bi.out000) as out111" +
                        ") from com.ralnozo.oa.goods.model.GoodsBill bi" +
                        " where bi.accountId=:accountId and bi.type=1" +
                        " and bi.date000>=:d1 and bi.date000<:d2";

                Map params= new HashMap();
                String accountId=SysContext.getAccountId();
                params.put("accountId", accountId);
                params.put("d1", d1);
                params.put("d2", d2);
                if(house!=null && house.length()!=0){
                    hql+=" and bi.houseName=:house";
                    params.put("house", house);
                }else{
                    hql+=" and bi.houseName in :mmHouse";
                    params.put("mmHouse", mmHouse);
                }

                // Grouped by department before user, so one name that appears in two departments
                // forms two groups.
                String groupby=" group by bi.dept,bi.user,bi.fullNumber,bi.goodsName,bi.unit,bi.price";
                String orderby=" order by bi.dept asc,bi.user asc,bi.fullNumber asc";
                hql+=groupby;
                hql+=orderby;

                List list0=goodsBillDao.findByNamedParams(hql, params);
                List list= new ArrayList();

                if(list0.size()!=0){
                    Map item0=(Map)list0.get(0);
                    String curUser=(String)item0.get("user");
                    Float total=0f;
                    Float sum=0f;
                    for(int i=0;i<list0.size();i++){//计算小计和总计
                        Map item=(Map)list0.get(i);

                        String u=(String)item.get("user");
                        // Groups break on user name only, while rows are ordered by department
                        // first and then by user.
                        if(!curUser.equals(u)){
                            Map map= new HashMap();
                            map.put("user", curUser);
                            map.put("goodsName", "---合计---");
                            map.put("price", "");
                            map.put("out111", "");

                            String sumStr=floatToString(sum);
                            map.put("sum", sumStr);

                            list.add(map);
                            sum=0f;
                            curUser=u;
                        }

                        Float price=(Float)item.get("price");

                        Object outObj=item.get("out111");
                        String outText=String.valueOf(outObj);
                        Integer outNum=Integer.valueOf(outText);

                        Float lineSum=price*outNum;
                        sum+=lineSum;
                        total+=lineSum;

                        String lineSumStr=floatToString(lineSum);
                        item.put("sum", lineSumStr);

                        String priceStr=floatToString(price);
                        item.put("price", priceStr);
                        item.put("out111", outText);
                        list.add(item);

                        if(i==(list0.size()-1)){
                            Map map= new HashMap();
                            // The subtotal row carries only user, and the grand-total row carries
                            // neither user nor dept.
                            map.put("user", curUser);
                            map.put("goodsName", "---合计---");
                            map.put("price", "");
                            map.put("out111", "");

                            String sumStr=floatToString(sum);
                            map.put("sum", sumStr);

                            list.add(map);

                            Map map1= new HashMap();
                            map1.put("goodsName", "---总计---");
                            map1.put("price", "");
                            map1.put("out111", "");

                            String totalStr=floatToString(total);
                            map1.put("sum", totalStr);

                            list.add(map1);
                        }
                    }
                }

                result.put("list",list);
                result.put("suffix",suffix);
                result.put("title",title);
            }else{
                result.put("code", 0);
                return result;
            }
        }else{
            result.put("code", 0);
            return result;
        }

        return result;
    }

    /**
     * 统计某部门人员领用物品明细
     */
    private Map sumUserOfDept(Map values,String dept,List<String> mmHouse) throws ParseException{
        // The same per-person detail as sumUserDetail, but for one department, with suffix 201,
        // whose layout has no department column.
        Map result= new HashMap();

        //取的仓库参数
        String house=(String)values.get("house");

        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");

        //取的时间参数
        String date1=(String)values.get("date1");
        if(date1!=null && date1.length()!=0){
            Date d1=format.parse(date1);

            String date2=(String)values.get("date2");
            if(date2!=null && date2.length()!=0){
                Date d20=format.parse(date2);

                Date d2=addDate(d20, 1);

                String suffix="201";
                String title=format.format(d1)+"至"+format.format(d20)+"|"+dept+"按人员领用统计";

                //统计该部门各人员领用物品明细
                String hql="select new map(bi.user as user," +
                        "bi.goodsName as goodsName," +
                        "bi.unit as unit,bi.price as price," +
                        "sum(bi.out000) as out111" +
                        ") from com.ralnozo.oa.goods.model.GoodsBill bi" +
                        " where bi.accountId=:accountId and bi.type=1" +
                        " and bi.date000>=:d1 and bi.date000<:d2";

                Map params= new HashMap();
                String accountId=SysContext.getAccountId();
                params.put("accountId", accountId);
                params.put("d1", d1);
                params.put("d2", d2);
                if(house!=null && house.length()!=0){
                    hql+=" and bi.houseName=:house";
                    params.put("house", house);
                }else{
                    hql+=" and bi.houseName in :mmHouse";
                    params.put("mmHouse", mmHouse);
                }

                hql+=" and bi.dept=:dept";
                params.put("dept", dept);

                String groupby=" group by bi.dept,bi.user,bi.fullNumber,bi.goodsName,bi.unit,bi.price";
                String orderby=" order by bi.dept asc,bi.user asc,bi.fullNumber asc";
                hql+=groupby;
                hql+=orderby;

                List list0=goodsBillDao.findByNamedParams(hql, params);
                List list= new ArrayList();

                if(list0.size()!=0){
                    Map item0=(Map)list0.get(0);

                    String curUser=(String)item0.get("user");

                    Float total=0f;
                    Float sum=0f;
                    for(int i=0;i<list0.size();i++){//计算小计和总计
                        Map item=(Map)list0.get(i);

                        String u=(String)item.get("user");
                        if(!curUser.equals(u)){
                            Map map= new HashMap();
                            map.put("user", curUser);
                            map.put("goodsName", "---合计---");
                            map.put("price", "");
                            map.put("out111", "");

                            String sumStr=floatToString(sum);
                            map.put("sum", sumStr);

                            list.add(map);
                            sum=0f;
                            curUser=u;
                        }

                        Float price=(Float)item.get("price");

                        Object outObj=item.get("out111");
                        String outText=String.valueOf(outObj);
                        Integer outNum=Integer.valueOf(outText);

                        Float lineSum=price*outNum;
                        sum+=lineSum;
                        total+=lineSum;

                        String lineSumStr=floatToString(lineSum);
                        item.put("sum", lineSumStr);

                        String priceStr=floatToString(price);
                        item.put("price", priceStr);
                        item.put("out111", outText);
                        list.add(item);

                        if(i==(list0.size()-1)){
                            Map map= new HashMap();
                            map.put("user", curUser);
                            map.put("goodsName", "---合计---");
                            map.put("price", "");
                            map.put("out111", "");

                            String sumStr=floatToString(sum);
                            map.put("sum", sumStr);

                            list.add(map);

                            Map map1= new HashMap();
                            map1.put("goodsName", "---总计---");
                            map1.put("price", "");
                            map1.put("out111", "");

                            String totalStr=floatToString(total);
                            map1.put("sum", totalStr);

                            list.add(map1);
                        }
                    }
                }

                result.put("list",list);
                result.put("suffix",suffix);
                result.put("title",title);
            }else{
                result.put("code", 0);
                return result;
            }
        }else{
            result.put("code", 0);
            return result;
        }

        return result;
    }

    /**
     * 统计某人领用的物品
     */
    private Map sumUserGoods(Map values,String us,List<String> mmHouse) throws ParseException{
        // Goods issued to one person, with one row per goods-at-price and a total; layout 888.
        Map result= new HashMap();

        //取的仓库参数
        String house=(String)values.get("house");

        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");

        //取的时间参数
        String date1=(String)values.get("date1");
        if(date1!=null && date1.length()!=0){
            Date d1=format.parse(date1);

            String date2=(String)values.get("date2");
            if(date2!=null && date2.length()!=0){
                Date d20=format.parse(date2);

                Date d2=addDate(d20, 1);
                String suffix="888";
                String title=format.format(d1)+"至"+format.format(d20)+"|"+us+"领用统计";

                //统计该人员领用物品
                String hql="select new map(bi.goodsName as goodsName," +
                        "bi.unit as unit,bi.price as price," +
                        "sum(bi.out000) as out111" +
                        ") from com.ralnozo.oa.goods.model.GoodsBill bi" +
                        " where bi.accountId=:accountId and bi.type=1" +
                        " and bi.date000>=:d1 and bi.date000<:d2";

                Map params= new HashMap();
                String accountId=SysContext.getAccountId();
                params.put("accountId", accountId);
                params.put("d1", d1);
                params.put("d2", d2);

                if(house!=null && house.length()!=0){
                    hql+=" and bi.houseName=:house";
                    params.put("house", house);
                }else{
                    hql+=" and bi.houseName in :mmHouse";
                    params.put("mmHouse", mmHouse);
                }

                // The person is matched by the user name copied from the application onto each
                // outbound bill.
                hql+=" and bi.user=:us";
                params.put("us", us);

                String groupby=" group by bi.fullNumber,bi.goodsName,bi.unit,bi.price";
                String orderby=" order by bi.fullNumber asc";
                hql+=groupby;
                hql+=orderby;

                List list0=goodsBillDao.findByNamedParams(hql, params);
                List list= new ArrayList();

                if(list0.size()!=0){
                    Map item0=(Map)list0.get(0);
                    Float total=0f;
                    for(int i=0;i<list0.size();i++){//计算合计
                        Map item=(Map)list0.get(i);

                        Float price=(Float)item.get("price");

                        Object outObj=item.get("out111");
                        String outText=String.valueOf(outObj);
                        Integer outNum=Integer.valueOf(outText);

                        Float lineSum=price*outNum;
                        total+=lineSum;

                        String lineSumStr=floatToString(lineSum);
                        item.put("sum", lineSumStr);

                        String priceStr=floatToString(price);
                        item.put("price", priceStr);
                        item.put("out111", outText);
                        list.add(item);

                        if(i==(list0.size()-1)){
                            Map map= new HashMap();
                            map.put("goodsName", "---合计---");
                            map.put("price", "");
                            map.put("out111", "");

                            String totalStr=floatToString(total);
                            map.put("sum", totalStr);

                            list.add(map);
                        }
                    }
                }

                result.put("list",list);
                result.put("suffix",suffix);
                result.put("title",title);
            }else{
                result.put("code", 0);
                return result;
            }
        }else{
            result.put("code", 0);
            return result;
        }

        return result;
    }

    /**
     * 统计人员领用金额
     */
    private Map sumUserAmount(Map values,List<String> mmHouse) throws ParseException{
        // Issued amount per person, grouped by department and user, with a total row labelled in
        // user; suffix 333.
        Map result= new HashMap();

        //取的仓库参数
        String house=(String)values.get("house");

        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");

        //取的时间参数
        String date1=(String)values.get("date1");
        if(date1!=null && date1.length()!=0){
            Date d1=format.parse(date1);

            String date2=(String)values.get("date2");
            if(date2!=null && date2.length()!=0){
                Date d20=format.parse(date2);

                Date d2=addDate(d20, 1);
                String suffix="333";
                String title=format.format(d1)+"至"+format.format(d20)+"|按人员领用金额统计";

                //统计各人员领用金额
                String hql="select new map(bi.dept as dept,bi.user as user," +
                        "sum(bi.price*bi.out000) as sum" +
                        ") from com.ralnozo.oa.goods.model.GoodsBill bi" +
                        " where bi.accountId=:accountId and bi.type=1" +
                        " and bi.date000>=:d1 and bi.date000<:d2";

                Map params= new HashMap();
                String accountId=SysContext.getAccountId();
                params.put("accountId", accountId);
                params.put("d1", d1);
                params.put("d2", d2);
                if(house!=null && house.length()!=0){
                    hql+=" and bi.houseName=:house";
                    params.put("house", house);
                }else{
                    hql+=" and bi.houseName in :mmHouse";
                    params.put("mmHouse", mmHouse);
                }

                String groupby=" group by bi.dept,bi.user";
                String orderby=" order by bi.dept asc,bi.user asc";
                hql+=groupby;
                hql+=orderby;

                List list0=goodsBillDao.findByNamedParams(hql, params);
                List list= new ArrayList();

                if(list0.size()!=0){
                    Float total=0f;
                    for(int i=0;i<list0.size();i++){//计算合计
                        Map item=(Map)list0.get(i);

                        Object sumObj=item.get("sum");
                        String sumText=String.valueOf(sumObj);
                        // Same numeric-to-text conversion as sumDeptAmount.
                        float sum=Float.valueOf(sumText);

                        total+=sum;

                        String sumStr=floatToString(sum);
                        item.put("sum", sumStr);
                        list.add(item);

                        if(i==(list0.size()-1)){
                            Map map= new HashMap();
                            map.put("user", "---合计---");

                            String totalStr=floatToString(total);
                            map.put("sum", totalStr);

                            list.add(map);
                        }
                    }
                }

                result.put("list",list);
                result.put("suffix",suffix);
                result.put("title",title);
            }else{
                result.put("code", 0);
                return result;
            }
        }else{
            result.put("code", 0);
            return result;
        }

        return result;
    }

    /**
     * 统计某部门各人员领用金额
     */
    private Map sumUserAmountOfDept(Map values,String dept,List<String> mmHouse) throws ParseException{
        // Issued amount per person within one department; suffix 301.
        Map result= new HashMap();

        //取的仓库参数
        String house=(String)values.get("house");

        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");

        //取的时间参数
        String date1=(String)values.get("date1");
        if(date1!=null && date1.length()!=0){
            Date d1=format.parse(date1);

            String date2=(String)values.get("date2");
            if(date2!=null && date2.length()!=0){
                Date d20=format.parse(date2);

                Date d2=addDate(d20, 1);
                String suffix="301";
                String title=format.format(d1)+"至"+format.format(d20)+"|"+dept+"领用金额统计";

                String hql="select new map(bi.user as user," +
                        "sum(bi.price*bi.out000) as sum" +
                        ") from com.ralnozo.oa.goods.model.GoodsBill bi" +
                        " where bi.accountId=:accountId and bi.type=1" +
                        " and bi.date000>=:d1 and bi.date000<:d2";

                Map params= new HashMap();
                String accountId=SysContext.getAccountId();
                params.put("accountId", accountId);
                params.put("d1", d1);
                params.put("d2", d2);

                if(house!=null && house.length()!=0){
                    hql+=" and bi.houseName=:house";
                    params.put("house", house);
                }else{
                    hql+=" and bi.houseName in :mmHouse";
                    params.put("mmHouse", mmHouse);
                }

                hql+=" and bi.dept=:dept";
                params.put("dept", dept);

                // Grouped by user name only, so two people with the same name in the department
                // share one row.
                String groupby=" group by bi.user";
                String orderby=" order by bi.user asc";
                hql+=groupby;
                hql+=orderby;

                List list0=goodsBillDao.findByNamedParams(hql, params);
                List list= new ArrayList();

                if(list0.size()!=0){
                    Float total=0f;
                    for(int i=0;i<list0.size();i++){//计算合计
                        Map item=(Map)list0.get(i);

                        Object sumObj=item.get("sum");
                        String sumText=String.valueOf(sumObj);
                        float sum=Float.valueOf(sumText);

                        total+=sum;

                        String sumStr=floatToString(sum);
                        item.put("sum", sumStr);
                        list.add(item);

                        if(i==(list0.size()-1)){
                            Map map= new HashMap();
                            map.put("user", "---合计---");

                            String totalStr=floatToString(total);
                            map.put("sum", totalStr);

                            list.add(map);
                        }
                    }
                }

                result.put("list",list);
                result.put("suffix",suffix);
                result.put("title",title);
            }else{
                result.put("code", 0);
                return result;
            }
        }else{
            result.put("code", 0);
            return result;
        }

        return result;
    }

    /**
     * 统计物品领用
     */
    private Map sumGoodsOut(Map values,List<String> mmHouse) throws ParseException{
        // Goods issued from the selected houses regardless of department or person, with one row
        // per goods-at-price and a total; layout 888.
        Map result= new HashMap();

        //取的仓库参数
        String house=(String)values.get("house");

        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");

        //取的时间参数
        String date1=(String)values.get("date1");
        if(date1!=null && date1.length()!=0){
            Date d1=format.parse(date1);

            String date2=(String)values.get("date2");
            if(date2!=null && date2.length()!=0){
                Date d20=format.parse(date2);

                Date d2=addDate(d20, 1);
                String suffix="888";
                String title=format.format(d1)+"至"+format.format(d20)+"|领用统计";

                String hql="select new map(bi.goodsName as goodsName," +
                        "bi.unit as unit,bi.price as price," +
                        "sum(bi.out000) as out111" +
                        ") from com.ralnozo.oa.goods.model.GoodsBill bi" +
                        " where bi.accountId=:accountId and bi.type=1" +
                        " and bi.date000>=:d1 and bi.date000<:d2";

                Map params= new HashMap();
                String accountId=SysContext.getAccountId();
                params.put("accountId", accountId);
                params.put("d1", d1);
                params.put("d2", d2);

                if(house!=null && house.length()!=0){
                    hql+=" and bi.houseName=:house";
                    params.put("house", house);
                }else{
                    hql+=" and bi.houseName in :mmHouse";
                    params.put("mmHouse", mmHouse);
                }

                // Only house and date limit the rows here.
                String groupby=" group by bi.fullNumber,bi.goodsName,bi.unit,bi.price";
                String orderby=" order by bi.fullNumber asc";
                hql+=groupby;
                hql+=orderby;

                List list0=goodsBillDao.findByNamedParams(hql, params);
                List list= new ArrayList();

                if(list0.size()!=0){
                    Map item0=(Map)list0.get(0);
                    Float total=0f;
                    for(int i=0;i<list0.size();i++){//计算合计
                        Map item=(Map)list0.get(i);

                        Float price=(Float)item.get("price");

                        Object outObj=item.get("out111");
                        String outText=String.valueOf(outObj);
                        Integer outNum=Integer.valueOf(outText);

                        Float lineSum=price*outNum;
                        total+=lineSum;

                        String lineSumStr=floatToString(lineSum);
                        item.put("sum", lineSumStr);

                        String priceStr=floatToString(price);
                        item.put("price", priceStr);
                        item.put("out111", outText);
                        list.add(item);

                        if(i==(list0.size()-1)){
                            Map map= new HashMap();
                            map.put("goodsName", "---合计---");
                            map.put("price", "");
                            map.put("out111", "");

                            String totalStr=floatToString(total);
                            map.put("sum", totalStr);

                            list.add(map);
                        }
                    }
                }

                result.put("list",list);
                result.put("suffix",suffix);
                result.put("title",title);
            }else{
                result.put("code", 0);
                return result;
            }
        }else{
            result.put("code", 0);
            return result;
        }

        return result;
    }

    /**
     * 统计物品入库
     */
    private Map sumGoodsIn(Map values,List<String> mmHouse) throws ParseException{
        // Received goods from inbound bills (type 0): quantity and paid amount per goods, plus a
        // total; suffix 999.
        Map result= new HashMap();

        //取的仓库参数
        String house=(String)values.get("house");

        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");

        //取的时间参数
        String date1=(String)values.get("date1");
        if(date1!=null && date1.length()!=0){
            Date d1=format.parse(date1);

            String date2=(String)values.get("date2");
            if(date2!=null && date2.length()!=0){
                Date d20=format.parse(date2);

                Date d2=addDate(d20, 1);
                String suffix="999";
                String title=format.format(d1)+"至"+format.format(d20)+"|入库统计";

                String hql="select new map(bi.goodsName as goodsName," +
                        "bi.unit as unit," +
                        "sum(bi.in000) as in111," +
                        "sum(bi.price*bi.in000) as ssum" +
                        ") from com.ralnozo.oa.goods.model.GoodsBill bi" +
                        " where bi.accountId=:accountId and bi.type=0" +
                        " and bi.date000>=:d1 and bi.date000<:d2";

                Map params= new HashMap();
                String accountId=SysContext.getAccountId();
                params.put("accountId", accountId);
                params.put("d1", d1);
                params.put("d2", d2);

                if(house!=null && house.length()!=0){
                    hql+=" and bi.houseName=:house";
                    params.put("house", house);
                }else{
                    hql+=" and bi.houseName in :mmHouse";
                    params.put("mmHouse", mmHouse);
                }

                // Price is not part of the grouping, because entries carry their own purchase
                // prices: 5 at 2.00 and 3 at 2.50 merge into in111 8 and ssum 17.5.
                String groupby=" group by bi.fullNumber,bi.goodsName,bi.unit";
                String orderby=" order by bi.fullNumber asc";
                hql+=groupby;
                hql+=orderby;

                List list0=goodsBillDao.findByNamedParams(hql, params);
                List list= new ArrayList();

                if(list0.size()!=0){
                    Map item0=(Map)list0.get(0);

                    Float total=0f;
                    for(int i=0;i<list0.size();i++){//计算合计
                        Map item=(Map)list0.get(i);

                        Object ssumObj=item.get("ssum");
                        String ssumText=String.valueOf(ssumObj);
                        // Only the amount becomes two-decimal text; the quantity becomes plain
                        // text.
                        Float ssumValue=Float.valueOf(ssumText);

                        total+=ssumValue;

                        String ssumStr=floatToString(ssumValue);
                        item.put("ssum", ssumStr);

                        Object inObj=item.get("in111");
                        String inStr=String.valueOf(inObj);
                        item.put("in111", inStr);

                        list.add(item);

                        if(i==(list0.size()-1)){
                            Map map= new HashMap();
                            map.put("goodsName", "---合计---");
                            // The total row has an amount and a blank quantity.
                            map.put("in111", "");

                            String totalStr=floatToString(total);
                            map.put("ssum", totalStr);

                            list.add(map);
                        }
                    }
                }

                result.put("list",list);
                result.put("suffix",suffix);
                result.put("title",title);
            }else{
                result.put("code", 0);
                return result;
            }
        }else{
            result.put("code", 0);
            return result;
        }

        return result;
    }

    /**
     * 日期向后退数天
     * @param day 向后退的天数
     */
    private Date addDate(Date date,Integer day) {
        // Adds whole 24-hour periods in milliseconds. Every caller passes 1, which gives
        // 86,400,000 ms; the product is computed in int arithmetic before it is added to the long.
        long time = date.getTime();
        long time1 = day * 24 * 60 * 60 * 1000;
        time += time1;

        return new Date(time);
    }

    /**
     * 判断逗号分隔的ID列表中是否包含某个ID
     */
    private boolean containsId(String ids, String id){
        // A null list or a null id never matches.
        if(ids==null || id==null){
            return false;
        }
        String[] arr=ids.split(",");
        for(int i=0;i<arr.length;i++){
            // Compares whole ids after trimming: "15, 5" contains "5", while "15,25" does not.
            if(arr[i].trim().equals(id)){
                return true;
            }
        }
        return false;
    }

    /**
     * 浮点数转文本（保留两位小数，去掉多余的0）
     */
    private String floatToString(float f){
        // Rounds to cents first: 3.456 becomes 3.46, since round(345.6) = 346.
        float f1 = Math.round(f * 100f) / 100f;
        String s=String.valueOf(f1);

        int index=s.indexOf(".");
        if(index!=-1){
            String s1=s.substring(0,index);
            String s2=s.substring(index);

            // Whole numbers lose the fraction: 4.0 prints as "4.0" and becomes "4".
            if(s2.equals(".") || s2.equals(".0") || s2.equals(".00")){
                s=s1;
            }else{
                // Keeps at most the dot and two digits of the fraction.
                if(s2.length()>3){
                    s2=s2.substring(0,3);
                }
                // A single decimal digit is padded: 2.5 becomes "2.50".
                if(s2.length()==2){
                    s2+="0";
                }

                s=s1+s2;
            }
        }
        return s;
    }

    /**
     * 下载统计结果
     * @throws Exception
     */
    public void downloadSumGoodsBill(HttpServletRequest request,HttpServletResponse response) throws Exception{
        //获取统计参数
        HttpSession session=SysContext.getSession();
        // The statistics parameters are read from the session attribute sumGoodsValues, not from
        // the request, and the report is recomputed through sumGoodsBill.
        Map values=(Map)session.getAttribute("sumGoodsValues");

        //计算统计结果
        Map res=this.sumGoodsBill(values);

        //根据计算结果生成数据
        int code=(int)res.get("code");
        // Only a code-100 result is exported; otherwise nothing is written to the response.
        if(code==100){
            String title=(String)res.get("title");
            String suffix=(String)res.get("suffix");

            // suffix picks the column layout that matches the row keys the chosen summary filled
            // in.
            List headList=getHeadList(suffix);

            List dataList=(List)res.get("list");

            // The title, which includes the date range, becomes the file name.
            String fileName=title+".xlsx";
            Workbook workbook=ExcelUtil.exportData(dataList, headList, fileName);

            ExcelUtil.download(response, workbook, fileName);
        }
    }

    /**
     * 根据后缀取的表头列表
     */
    private List getHeadList(String suffix){
        // Maps each summary suffix to its columns. The field keys must match the row keys the
        // summary fills in, such as out111, sum, in111 and ssum. An unknown suffix gives an empty
        // list.
        List headList=new ArrayList();

        // 000, department detail: dept, goods, unit, price, quantity, amount.
        if(suffix.equals("000")){
            HashMap map=new HashMap();
            map.put("head", "部门");
            map.put("field", "dept");
            map.put("width", "18");
            headList.add(map);

            map=new HashMap();
            map.put("head", "物品名称");
            map.put("field", "goodsName");
            map.put("width", "26");
            headList.add(map);

            map=new HashMap();
            map.put("head", "单位");
            map.put("field", "unit");
            map.put("width", "6");
            headList.add(map);

            map=new HashMap();
            map.put("head", "单价(元)");
            map.put("field", "price");
            map.put("type", "double");
            map.put("width", "10");
            headList.add(map);

            map=new HashMap();
            map.put("head", "领用数量");
            map.put("field", "out111");
            map.put("type", "int");
            map.put("width", "10");
            headList.add(map);

            map=new HashMap();
            map.put("head", "金额(元)");
            map.put("field", "sum");
            map.put("type", "double");
            map.put("width", "10");
            headList.add(map);
        }else if(suffix.equals("111")){
            HashMap map=new HashMap();
            map.put("head", "部门");
            map.put("field", "dept");
            map.put("width", "18");
            headList.add(map);

            map=new HashMap();
            map.put("head", "领用金额(元)");
            map.put("field", "sum");
            map.put("type", "double");
            map.put("width", "10");
            headList.add(map);
        }else if(suffix.equals("201")){
            HashMap map=new HashMap();
            map.put("head", "姓名");
            map.put("field", "user");
            map.put("width", "12");
            headList.add(map);

            map=new HashMap();
            map.put("head", "物品名称");
            map.put("field", "goodsName");
            map.put("width", "26");
            headList.add(map);

            map=new HashMap();
            map.put("head", "单位");
            map.put("field", "unit");
            map.put("width", "6");
            headList.add(map);

            map=new HashMap();
            map.put("head", "单价(元)");
            map.put("field", "price");
            map.put("type", "double");
            map.put("width", "10");
            headList.add(map);

            map=new HashMap();
            map.put("head", "领用数量");
            map.put("field", "out111");
            map.put("type", "int");
            map.put("width", "10");
            headList.add(map);

            map=new HashMap();
            map.put("head", "金额(元)");
            map.put("field", "sum");
            map.put("type", "double");
            map.put("width", "10");
            headList.add(map);
        }else if(suffix.equals("222")){
            HashMap map=new HashMap();
            map.put("head", "部门");
            map.put("field", "dept");
            map.put("width", "18");
            headList.add(map);

            map=new HashMap();
            map.put("head", "姓名");
            map.put("field", "user");
            map.put("width", "12");
            headList.add(map);

            map=new HashMap();
            map.put("head", "物品名称");
            map.put("field", "goodsName");
            map.put("width", "26");
            headList.add(map);

            map=new HashMap();
            map.put("head", "单位");
            map.put("field", "unit");
            map.put("width", "6");
            headList.add(map);

            map=new HashMap();
            map.put("head", "单价(元)");
            map.put("field", "price");
            map.put("type", "double");
            map.put("width", "10");
            headList.add(map);

            map=new HashMap();
            map.put("head", "领用数量");
            map.put("field", "out111");
            map.put("type", "int");
            map.put("width", "10");
            headList.add(map);

            map=new HashMap();
            map.put("head", "金额(元)");
            map.put("field", "sum");
            map.put("type", "double");
            map.put("width", "10");
            headList.add(map);
        }else if(suffix.equals("301")){
            HashMap map=new HashMap();
            map.put("head", "姓名");
            map.put("field", "user");
            map.put("width", "12");
            headList.add(map);

            map=new HashMap();
            map.put("head", "领用金额(元)");
            map.put("field", "sum");
            map.put("type", "double");
            map.put("width", "10");
            headList.add(map);
        }else if(suffix.equals("333")){
            HashMap map=new HashMap();
            map.put("head", "部门");
            map.put("field", "dept");
            map.put("width", "18");
            headList.add(map);

            map=new HashMap();
            map.put("head", "姓名");
            map.put("field", "user");
            map.put("width", "12");
            headList.add(map);

            map=new HashMap();
            map.put("head", "领用金额(元)");
            map.put("field", "sum");
            map.put("type", "double");
            map.put("width", "10");
            headList.add(map);
        }else if(suffix.equals("888")){
            HashMap map=new HashMap();
            map.put("head", "物品名称");
            map.put("field", "goodsName");
            map.put("width", "26");
            headList.add(map);

            map=new HashMap();
            map.put("head", "单位");
            map.put("field", "unit");
            map.put("width", "6");
            headList.add(map);

            map=new HashMap();
            map.put("head", "单价(元)");
            map.put("field", "price");
            map.put("type", "double");
            map.put("width", "10");
            headList.add(map);

            map=new HashMap();
            map.put("head", "领用数量");
            map.put("field", "out111");
            map.put("type", "int");
            map.put("width", "10");
            headList.add(map);

            map=new HashMap();
            map.put("head", "金额(元)");
            map.put("field", "sum");
            map.put("type", "double");
            map.put("width", "10");
            headList.add(map);
        }else if(suffix.equals("999")){
            HashMap map=new HashMap();
            map.put("head", "物品名称");
            map.put("field", "goodsName");
            map.put("width", "26");
            headList.add(map);

            map=new HashMap();
            map.put("head", "单位");
            map.put("field", "unit");
            map.put("width", "6");
            headList.add(map);

            map=new HashMap();
            map.put("head", "入库数量");
            map.put("field", "in111");
            map.put("type", "int");
            map.put("width", "10");
            headList.add(map);

            map=new HashMap();
            map.put("head", "金额(元)");
            map.put("field", "ssum");
            map.put("type", "double");
            map.put("width", "10");
            headList.add(map);
        }

        return headList;
    }

    /**
     * 查询仓库列表
     */
    public ExtDirectStoreResult goodsHouseList(ExtDirectStoreReadRequest request){
        // Paged list of the account's houses with their raw manager and monitor id lists. It binds
        // accountId as a positional parameter, so the count and page calls pass it directly.
        String hql="select new map(cast(ho.id as string) as id,ho.number as number," +
                "ho.name as name,ho.managerids as managerids," +
                "ho.monitorids as monitorids,ho.descr as descr) from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=?";
        String accountId=SysContext.getAccountId();

        //列表排序
        String orderby=" order by ho.number asc";
        List sorters=request.getSorters();
        if(sorters != null && !sorters.isEmpty()){
            orderby = " order by ";

            for (int i = 0; i < sorters.size(); i++) {
                SortInfo sortInfo = (SortInfo)sorters.get(i);
                //排序字段只保留合法字符
                orderby += String.valueOf(sortInfo.getProperty()).replaceAll("[^\\w.]", "") + " " + sortInfo.getDirection().getName();

                if (i != sorters.size() - 1) {
                    orderby += ",";
                }
            }
        }
        hql+=orderby;

        int total=goodsHouseDao.getTotal(hql, accountId);

        int start=request.getStart();
        int limit=request.getLimit();

        List list=goodsHouseDao.findByPage(hql, start, limit, accountId);

        return new ExtDirectStoreResult(total,list);
    }

    /**
     * 新建物品仓库（只有行政管理员才能创建仓库）
     */
    public Map newGoodsHouse(Map values) {
        // Creates a house, for administrators only. A number or name already used in the account
        // gives 50.
        Map result= new HashMap();

        boolean isAdmin=organizService.isAdministrator();
        if(!isAdmin){
            result.put("code", 0);
            return result;
        }
        //仓库编号
        Integer numberObj=(Integer)values.get("number");
        // Unlike sort and item numbers, the house number is stored without padding, e.g. 1 stays
        // "1".
        String number=String.valueOf(numberObj);

        //仓库名称
        String name=(String)values.get("name");

        String accountId=SysContext.getAccountId();
        //检查物品仓库是否重复
        String hql="from com.ralnozo.oa.goods.model.GoodsHouse ho where ho.accountId=? and (ho.number=? or ho.name=?)";

        List list=goodsHouseDao.find(hql, accountId, number, name);
        if(list.size()!=0){
            result.put("code", 50);
            return result;
        }

        //创建仓库
        GoodsHouse ho=goodsHouseDao.newEntity();
        ho.setAccountId(accountId);
        ho.setNumber(number);
        ho.setName(name);

        //仓库描述
        String descr=(String)values.get("descr");
        ho.setDescr(descr);

        //仓库管理员
        String managerIdStr=(String)values.get("managerids");
        String managerids="";
        if(!managerIdStr.equals("")){
            // Selections arrive as colon-separated department-user ids, and each one found
            // contributes its user id. "a:b" mapping to users 15 and 22 is stored as "15,22", the
            // comma list the permission checks read. Unknown ids are skipped.
            String[] arr=managerIdStr.split(":");

            for(int i=0;i<arr.length;i++){
                Deptuser du=deptuserDao.get(arr[i]);
                if(du!=null){
                    if(i!=0){
                        managerids+=",";
                    }
                    managerids+=String.valueOf(du.getUser().getId());
                }
            }
        }
        // An empty selection stores an empty string, leaving the house with no managers.
        ho.setManagerids(managerids);

        //仓库监察员
        String monitorIdStr=(String)values.get("monitorids");
        String monitorids="";
        if(!monitorIdStr.equals("")){
            String[] arr=monitorIdStr.split(":");

            for(int i=0;i<arr.length;i++){
                Deptuser du=deptuserDao.get(arr[i]);
                if(du!=null){
                    if(i!=0){
                        monitorids+=",";
                    }
                    monitorids+=String.valueOf(du.getUser().getId());
                }
            }
        }
        ho.setMonitorids(monitorids);

        //保存到数据库，并取得ID号
        Long idValue=(Long)goodsHouseDao.save(ho);
        String id=String.valueOf(idValue);

        result.put("id", id);
        result.put("code", 100);
        return result;
    }

    /**
     * 更新物品仓库（只有行政管理员才能修改仓库）
     */
    public Map updateGoodsHouse(String idStr,Map values) {
        // Administrator-only edit of the description and of the manager and monitor lists. Number
        // and name are not changed here; goods keep copies of both.
        Map result= new HashMap();

        boolean isAdmin=organizService.isAdministrator();
        if(!isAdmin){
            result.put("code", 0);
            return result;
        }

        Long id=Long.valueOf(idStr);
        GoodsHouse ho=goodsHouseDao.get(id);

        if(values.containsKey("descr")){
            //仓库描述
            String descr=(String)values.get("descr");
            ho.setDescr(descr);
        }

        //仓库管理员
        if(values.containsKey("managerids")){
            // A present key replaces the whole list, rebuilt as in newGoodsHouse; an empty string
            // clears it.
            String managerIdStr=(String)values.get("managerids");
            String managerids="";
            if(!managerIdStr.equals("")){
                String[] arr=managerIdStr.split(":");

                for(int i=0;i<arr.length;i++){
                    Deptuser du=deptuserDao.get(arr[i]);
                    if(du!=null){
                        if(i!=0){
                            managerids+=",";
                        }
                        managerids+=String.valueOf(du.getUser().getId());
                    }
                }
            }
            ho.setManagerids(managerids);
        }

        //仓库监察员
        if(values.containsKey("monitorids")){
            String monitorIdStr=(String)values.get("monitorids");
            String monitorids="";
            if(!monitorIdStr.equals("")){
                String[] arr=monitorIdStr.split(":");

                for(int i=0;i<arr.length;i++){
                    Deptuser du=deptuserDao.get(arr[i]);
                    if(du!=null){
                        if(i!=0){
                            monitorids+=",";
                        }
                        monitorids+=String.valueOf(du.getUser().getId());
                    }
                }
            }
            ho.setMonitorids(monitorids);
        }

        goodsHouseDao.update(ho);

        result.put("code", 100);
        return result;
    }

    /**
     * 删除物品仓库
     */
    public Map deleteGoodsHouse(String idStr) {
        // Administrator-only. It is refused with 50 while any sort still points at the house, so a
        // house can go only after its sorts, and delSort in turn refuses a sort that still has
        // goods.
        Map result= new HashMap();

        boolean isAdmin=organizService.isAdministrator();
        if(!isAdmin){
            result.put("code", 0);
            return result;
        }

        Long id=Long.valueOf(idStr);

        //检查物品仓库是否有分类存在，如果有则不能删除
        String hql="from com.ralnozo.oa.goods.model.GoodsSort so where so.goodsHouse.id=?";
        List list=goodsSortDao.find(hql, id);
        if(list.size()!=0){
            result.put("code", 50);
            return result;
        }

        goodsHouseDao.delete(id);

        result.put("code", 100);
        return result;
    }

    /**
     * 获取物品仓库的分类
     */
    public Map getGoodsSort(String idStr) {
        // Public form that takes the id as text. It delegates to the private overload, which
        // addSort and delSort also use to return the refreshed list.
        Map result= new HashMap();

        Long id=Long.valueOf(idStr);
        List sort=getGoodsSort(id);

        result.put("sort", sort);
        result.put("code", 100);
        return result;
    }

    private List getGoodsSort(Long id){
        // The house's sorts in the current account, as number/name maps in number order.
        String hql="select new map(so.number as number,so.name as name) from com.ralnozo.oa.goods.model.GoodsSort so where so.goodsHouse.id=? and so.accountId=? order by so.number asc";
        List sort=goodsSortDao.find(hql, id, SysContext.getAccountId());

        return sort;
    }

    /**
     * 添加物品分类（只有本仓库管理员才能修改分类）
     */
    public Map addSort(String idStr,Integer sortNumber,String sortName) {
        // Adds a sort to a house the caller manages and returns the refreshed sort list. A number
        // or name already used in that house is refused with 50.
        Map result= new HashMap();

        Long id=Long.valueOf(idStr);
        GoodsHouse ho=goodsHouseDao.get(id);

        Long userid=SysContext.getUser().getId();
        String useridStr=String.valueOf(userid);

        if(!containsId(ho.getManagerids(), useridStr)){
            result.put("code", 0);
            return result;
        }

        String number=String.valueOf(sortNumber);
        // Padded to two digits like item numbers: 3 becomes "03", which is the form delSort must
        // later be given.
        if(number.length()==1){
            number="0"+number;
        }

        String accountId=SysContext.getAccountId();

        String hql="from com.ralnozo.oa.goods.model.GoodsSort so where so.goodsHouse.id=? and (so.number=? or so.name=?)";
        List list=goodsSortDao.find(hql, id, number, sortName);
        if(list.size()!=0){
            result.put("code", 50);
            return result;
        }

        GoodsSort so=goodsSortDao.newEntity();
        so.setAccountId(accountId);
        so.setNumber(number);
        so.setName(sortName);
        so.setGoodsHouse(ho);

        goodsSortDao.save(so);

        List sort=getGoodsSort(id);

        result.put("sort", sort);
        result.put("code", 100);
        return result;
    }

    /**
     * 删除物品分类（只有本仓库管理员才能删除分类）
     */
    public Map delSort(String idStr,String sortNumber) {
        // Deletes a sort of a house the caller manages, unless goods of that house still carry the
        // sort number (50). On success it returns the refreshed list.
        Map result= new HashMap();

        Long id=Long.valueOf(idStr);
        GoodsHouse ho=goodsHouseDao.get(id);

        Long userid=SysContext.getUser().getId();
        String useridStr=String.valueOf(userid);

        if(!containsId(ho.getManagerids(), useridStr)){
            result.put("code", 0);
            return result;
        }

        String accountId=SysContext.getAccountId();

        String hql="from com.ralnozo.oa.goods.model.Goods g where g.accountId=?" +
                " and g.houseNumber=? and g.sortNumber=?";
        // Goods are matched by the house and sort numbers copied onto them, so sortNumber must be
        // the padded text, e.g. "03".
        List list=goodsDao.find(hql, accountId, ho.getNumber(), sortNumber);
        if(list.size()!=0){
            result.put("code", 50);
            return result;
        }

        String sortHql="from com.ralnozo.oa.goods.model.GoodsSort so where so.accountId=?" +
                " and so.goodsHouse.id=? and so.number=?";
        List sortList=goodsSortDao.find(sortHql, accountId, id, sortNumber);
        // Only the first matching sort is deleted. When none is found, the method still returns
        // code 100 with the list.
        if(sortList.size()!=0){
            GoodsSort so=(GoodsSort)sortList.get(0);
            goodsSortDao.delete(so.getId());
        }

        List sort=getGoodsSort(id);

        result.put("sort", sort);
        result.put("code", 100);
        return result;
    }
}
