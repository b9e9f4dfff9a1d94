/*
 * Converts between lists of row maps and Excel workbooks in both directions. For export,
 * exportData picks the format from the file name, builds a sheet whose row 0 holds styled headers
 * from headList, and writes one row per data map, typed by each header's "type" entry; download
 * then streams the workbook to an HTTP response, and exportExcelFile writes it to a file. For
 * import, the parse methods check that the file exists, let WorkbookFactory detect the format, and
 * turn each sheet into maps keyed by the text of its first row, with every cell rendered as a
 * string. Failures in exportExcelFile and in the parse methods are swallowed and reported as false
 * or as an empty list.
 */
package com.ralnozo.oa.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Excel的导入导出公用方法类
 *
 */
public class ExcelUtil {
    /**
     * 通过文件名后缀创建对应的Excel工作簿，后缀无法识别时返回null
     * @param fileName
     * @return
     * @throws IllegalAccessException
     */
    private static Workbook getWorkbook(String fileName) throws IllegalAccessException {
        Workbook workbook = null;
        // ".xlsx" is tested first because any name containing ".xlsx" also contains ".xls".
        // Matching uses contains rather than the suffix, and a name with neither gives null.
        if (fileName.contains(".xlsx")){
            // SXSSFWorkbook streams rows to temporary files, which exportExcelFile removes with
            // dispose after writing.
            workbook = new SXSSFWorkbook();
        } else if (fileName.contains(".xls")){
            workbook = new HSSFWorkbook();
        }
        return workbook;
    }

    /**
     * 构造数据Sheet 返回Excel Sheet 对象
     * @param workbook 目标工作簿
     * @param headList 头部数据List<"head":"名称", "field": "对应查询字段","type":"字段类型 string|double|int 默认是string";"width":"字段宽度">
     * @return
     */
    private static Sheet buildDataSheet(Workbook workbook, List<HashMap<String, String>> headList) {
        Sheet sheet = workbook.createSheet();
        // 设置列宽, 列高
        for (int i = 0; i < headList.size(); i++) {
            HashMap<String, String> map = headList.get(i);
            int width = 16; //默认列宽
            if (map.containsKey("width")){
            	String width0=map.get("width");
            	// A "width" entry must parse as an int, or NumberFormatException is thrown.
            	// setColumnWidth counts in 1/256 of a character, so the default 16 becomes 4096.
            	width =Integer.valueOf(width0);
            }
            sheet.setColumnWidth(i,width*256);
        }
        // Row height is given in twips, so 400 is 20 points.
        sheet.setDefaultRowHeight((short) 400);
        //构造头单元格样式
        CellStyle cellStyle = buildHeadCellStyle(sheet.getWorkbook());
        //构造头部
        Row headRow = sheet.createRow(0);
        // Row 0 holds the headers; exportData starts data rows at 1, and the parse methods read
        // the first row back as map keys.
        for (int i = 0; i < headList.size(); i++) {
            HashMap<String, String> map = headList.get(i);
            String head = map.get("head");
            Cell cell = headRow.createCell(i);
            cell.setCellValue(head);
            cell.setCellStyle(cellStyle);
        }
        return sheet;
    }

    /**
     * 构造Excel表头样式
     * @param workbook
     * @return
     */
    private static CellStyle buildHeadCellStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        //下边框
        style.setBorderBottom(BorderStyle.THIN);
        style.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        //左边框
        style.setBorderLeft(BorderStyle.THIN);
        style.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        //右边框
        style.setBorderRight(BorderStyle.THIN);
        style.setRightBorderColor(IndexedColors.BLACK.getIndex());
        //上边框
        style.setBorderTop(BorderStyle.THIN);
        style.setTopBorderColor(IndexedColors.BLACK.getIndex());
        //背景色
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        return style;
    }

    /**
     * 将需要导出的数据填充到row中，在外围for循环中each row
     * @param data 单条数据 HashMap<"映射字段":"对应数据值">
     * @param headList 头部数据List<"head":"名称", "field": "对应查询字段","type":"字段类型 string|double|int 默认是string";"width":"字段宽度">
     * @param row row对象
     */
    private static void convertDataToRow(HashMap<String, Object> data, List<HashMap<String, String>> headList, Row row) {
        for (int i = 0; i < headList.size(); i++) {
            HashMap<String, String> map = headList.get(i);
            String field = map.get("field");
            // A missing key or a null or empty value leaves type as "string", so the cell gets ""
            // instead of being parsed. For example, a null under an "int" column becomes an empty
            // text cell.
            Object o = data.get(field);
            String value0="";
            String type = "string";
            if (o != null){
            	value0=String.valueOf(o);
            	if (!value0.equals("")){
                	if (map.containsKey("type")){
                        type = map.get("type");
                    }
                }
            }
            Cell cell = row.createCell(i);
            // A non-empty value in a "double" or "int" column must parse, or NumberFormatException
            // escapes exportData. "int" rejects decimals, so "12.5" fails there.
            if (type.equals("double")){
            	double value =Double.valueOf(value0);
                cell.setCellValue(value);
            } else if (type.equals("int")){
            	int value =Integer.valueOf(value0);
                cell.setCellValue(value);
            } else {
                // Any type other than "double" or "int" writes the String.valueOf text.
                cell.setCellValue(value0);
            }
        }

    }

    /**
     * Builds the workbook in memory and hands it to the caller, who must write and close it. The
     * format follows getWorkbook, so fileName must contain ".xls" or ".xlsx".
     */
    public static Workbook exportData(List<HashMap<String, Object>> dataList, List<HashMap<String, String>> headList, String fileName) throws IllegalAccessException {

        // 创建Excel 文件
        Workbook workbook = getWorkbook(fileName);
        // 数据sheet
        Sheet sheet = buildDataSheet(workbook, headList);
        int rowNum = 1;
        for (int i = 0; i < dataList.size(); i++) {
            HashMap<String, Object> data = dataList.get(i);
            Row row = sheet.createRow(rowNum++);
            convertDataToRow(data, headList, row);
        }
        return workbook;
    }

    /**
     * 导出Excel
     * @param response
     * @param workbook
     * @param fileName
     * @throws IOException
     */
    public static void download(HttpServletResponse response, Workbook workbook, String fileName) throws IOException {

        OutputStream out = null;
        // A null workbook leaves the response untouched and writes nothing.
        if(null != workbook) {
            // 设置输出流
            fileName = new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
            response.setHeader("Content-Disposition", "attachment;filename=" + fileName);
            response.setContentType("application/x-download");
            response.setCharacterEncoding("UTF-8");
            response.addHeader("Pragma", "no-cache");
            response.addHeader("Cache-Control", "no-cache");
            // flushBuffer commits the status and headers before the workbook body is streamed. The
            // workbook is not closed here, so closing it stays with the caller.
            response.flushBuffer();
            out = response.getOutputStream();
            workbook.write(out);
            out.flush();
        }
    }

    /**
     * 导出Excel 文件
     * @param dataList
     * @param headList
     * @param dir
     * @param fileName
     * @return
     */
    public static boolean exportExcelFile(List<HashMap<String, Object>> dataList, List<HashMap<String, String>> headList, File dir, String fileName){
        boolean ok = false;
        try {
            File file = new File(dir, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The same fileName both names the file and selects the workbook format.
                Workbook workbook = exportData(dataList, headList, fileName);
                try {
                    workbook.write(out);
                    out.flush();
                    ok = true;
                } finally {
                    // dispose deletes the SXSSF temporary files, and it runs even when writing
                    // fails.
                    if (workbook instanceof SXSSFWorkbook) {
                        ((SXSSFWorkbook) workbook).dispose();
                    }
                    workbook.close();
                }
            }
        } catch (Exception e){

        }
        // ok becomes true only after write and flush succeed. Any exception, such as a null
        // workbook for an unrecognised name or an unparsable typed value, is swallowed and gives
        // false, and it may leave a created or partly written file behind.
        return ok;
    }
    /**
     * 时间格式校验函数
     * @param obj
     * @return
     */
    private static String dateCheck(Object obj){
        // A Date comes out as "yyyy-MM-dd HH:mm", so seconds are dropped; anything else goes
        // through String.valueOf.
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if(obj instanceof java.util.Date || (obj instanceof LocalDate)) {
            return simpleFormat.format(obj);
        }
        return String.valueOf(obj);
    }
    /**
     * 增加对数据格式的控制
     * @param cell
     * @return
     */
    private static String convertCellValueToString(Cell cell) {
        if (cell ==null) {
            return null;
        }
        String returnValue = null;
        Object inputValue = null;
          // 公式按其计算结果（文件中保存的值）的类型取值
          switch (cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType()) {
              case NUMERIC:   //数字
                // Excel stores dates as numbers, so the cell's number format decides whether a
                // NUMERIC cell is read as a date.
                if (DateUtil.isCellDateFormatted(cell))   //日期型
                {
                    Date tempValue =cell.getDateCellValue();
                    returnValue = dateCheck(tempValue);
                }
                else
                { //如果是纯数字
                    //取得当前Cell的数值,浮点类型获取到的小数点尾数与excel中的显示不一致 例如200001000  实际得到的是2.00001E8类型的值
                    Long longVal = Math.round(cell.getNumericCellValue());
                    Double doubleVal = cell.getNumericCellValue();
                    if (Double.parseDouble(longVal + ".0") == doubleVal){
                        inputValue = longVal;
                    }else{
                        inputValue = doubleVal;
                    }
                    //保留小数点后两位有效数字 避免小数点不确定
                    DecimalFormat df = new DecimalFormat("#.##");
                    // DecimalFormat "#.##" keeps at most two decimals and no trailing zeros,
                    // rounding HALF_EVEN by default: 3.14159 gives "3.14" and 2.5 gives "2.5".
                    // This return skips the break below.
                    return String.valueOf(df.format(inputValue));
                }
                break;
            case STRING:   //字符串
                returnValue =cell.getStringCellValue();
                break;
            case BOOLEAN: { //布尔
                Boolean booleanValue =cell.getBooleanCellValue();
                returnValue =booleanValue.toString();
                break;
            }
            case FORMULA: //公式
                returnValue =cell.getCellFormula();
                break;
            // Blank, error and any other cell types give null, the same as a missing cell.
            default:
                break;
        }
        return returnValue;
    }

    /**
     * Treats as empty: null, any object whose toString is "null" or "", blank strings, and empty
     * collections or maps. Any other object counts as non-empty.
     */
    private static boolean isEmpty(Object obj) {
        if (obj == null || "null".equals(obj.toString()) || "".equals(obj.toString())) {
            return true;
        }
        if (obj instanceof java.lang.String) {
            return ((String) obj).trim().length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map) obj).isEmpty();
        }
        return false;
    }
    /**
     * 判断文件是否存在，文件名是否带后缀
     * @param excelFile
     * @return
     */
    private static boolean fileTypeCheck(File excelFile){
        String fileName = excelFile.getName();
        // Requires only that the name contains a dot and that the file exists; WorkbookFactory
        // later detects the real format from the content.
        if (isEmpty(fileName) || fileName.lastIndexOf('.') < 0 || !excelFile.exists()) {
            return false;
        }
        return true;
    }
    /**
     * @param workbook excel文件父类
     * @param sheetNum sheet工作表
     * @return
     */
    private static List<HashMap<String, Object>> singleSheetCheck(Workbook workbook,final  byte sheetNum){
        List<HashMap<String, Object>> list = new ArrayList<>();
        Sheet sheet = workbook.getSheetAt(sheetNum);
        // The first physical row is the header even when it is not row 0. Data is read from the
        // next row index through getLastRowNum inclusive.
        int firstRowNum = sheet.getFirstRowNum();
        Row firstRow = sheet.getRow(firstRowNum);
        int rowStart =firstRowNum + 1;
        int rowEnd =sheet.getLastRowNum() + 1;
        for (int rowNum = rowStart; rowNum < rowEnd; rowNum++) {
            HashMap<String, Object> rowsData = new HashMap<>();
            Row row =sheet.getRow(rowNum);
            // A missing row is skipped entirely, but a present row always yields a map, even when
            // every cell in it is empty.
            if (null != row) {
                // Columns come only from the header row: cells past its last cell are ignored, and
                // columns with no header cell are skipped. A header cell that is not text makes
                // getStringCellValue throw, and the callers turn that into an empty result.
                for (int col = 0; col < firstRow.getLastCellNum(); col++) {
                    Cell headCell = firstRow.getCell(col);
                    if (headCell == null) {
                        continue;
                    }
                    Cell cell = row.getCell(col);
                    String cellValue = convertCellValueToString(cell);
                    // Keys are header text, so a repeated header keeps the value of its rightmost
                    // column. A missing cell maps to null.
                    rowsData.put(headCell.getStringCellValue(),cellValue);
                }
                list.add(rowsData);
            }
        }
        return list;
    }

    /**
     * excel单sheet文件 直接转成Map
     * @param excelFile 解析的excel文件
     * @return
     */
    static public List<HashMap<String, Object>> parseSingleExcelToMap(File excelFile) {
        List<HashMap<String, Object>> data = new ArrayList<>();
        if (!fileTypeCheck(excelFile)) {
            return new ArrayList<>();
        }
        try (FileInputStream inputStream = new FileInputStream(excelFile);
             Workbook workbook =WorkbookFactory.create(inputStream)) {
             // Only sheet 0 is read.
             data = singleSheetCheck(workbook,(byte) 0);
             // A sheet with no data rows and any failure both come back as a fresh empty list, so
             // callers cannot tell them apart.
             if (isEmpty(data)){
                 return new ArrayList<>();
             }
        } catch (Exception e) {
            return new ArrayList<>();
        }
        return data;
    }

    /**
     *excel多sheet文件各页转成Map
     * @param excelFile 解析的excel文件
     * @return
     */
    static public List<List<HashMap<String, Object>>> parseComplexExcel(File excelFile) {
		List<List<HashMap<String, Object>>> listData = new ArrayList<>();
		String fileName =excelFile.getName();
        if (!fileTypeCheck(excelFile)) {
            return new ArrayList<>();
        }
		try (FileInputStream inputStream = new FileInputStream(excelFile);
		     Workbook workbook =WorkbookFactory.create(inputStream)){
            List<HashMap<String, Object>> data = new ArrayList<>();
			for (byte sheetNum = 0; sheetNum < workbook.getNumberOfSheets(); sheetNum++) {
                 data = singleSheetCheck(workbook,sheetNum);
                 // Sheets without data rows are left out, so positions in the result need not
                 // match sheet indices.
                 if (!isEmpty(data)){
                     listData.add(data);
                 }
			}
		} catch (Exception e) {
			// A failure on any sheet discards the sheets already parsed and returns an empty list.
			return new ArrayList<>();
		}
		return listData;
    }

}
