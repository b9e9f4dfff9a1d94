/*
 * Fixed catalogue of error codes, each pairing a category label with a message text. Exceptions
 * store only the constant's name and get the text through valueOf and getMsg. Codes are grouped by
 * prefix: B0xx common, organisation and file handling, B1xx validation and conversion, B2xx
 * workflow, B3xx shared folders, B4xx mail and SMS, B5xx customisation, and B7xx auxiliary office
 * work. The last two constants are named after Java exception types, so two of HandleException's
 * fallback codes can resolve to a message.
 */
package com.ralnozo.oa.base.exception;

/**
 * 系统中自定义异常
 *
 **/
public enum ErrorCode {
    //    公共 0
    B001("Bussiness", "session过期"),
    B002("Bussiness", "权限错误"),
    B003("Bussiness", "原表单列数不一致"),
    B004("Bussiness", "原表单中存在width无法查找"),
    B005("Bussiness", "BaseDao newEntity异常"),
    B006("Bussiness", "上传附件异常"),
    B007("Bussiness", "拷贝附件异常"),
    B010("Bussiness", "token验证失败"),
    B011("Bussiness", "流程定义信息异常"),
    B018("Bussiness", "自定义异常1"),

    //    B0 组织机构（部门、员工、权限组）
    B020("Bussiness", "组织机构数据异常"),

    //    B0 文件上传、下载
    B030("Bussiness", "某个附件太大"),
    B031("Bussiness", "上传附件异常"),
    B032("Bussiness", "找不到文件"),
    B033("Bussiness", "拷贝附件异常"),

    // 验证异常
    B100("Bussiness", "数据非空验证失败"),
    B101("Bussiness", "根据前端提交的id获取实体失败"),
    B110("Bussiness", "id验证失败"),
    B111("Bussiness", "id拼接字符串验证"),
    B150("Bussiness", "Date转换失败"),
    B151("Bussiness", "Integer转换失败"),
    B152("Bussiness", "Double转换失败"),

    //    B2 工作流模块
    B200("Bussiness", "找不到当前环节未提交的minutia 或找不到当前minutia"),
    B201("Bussiness", "找不到后续环节"),
    B202("Bussiness", "工作提交时，交互出错"),
    B203("Bussiness", "意见汇总出错"),
    B204("Bussiness", "处理FrmXXXXXX的Field异常"),
    B205("Bussiness", "生成并保存下一环节的minutia时异常"),
    B206("Bussiness", "处理附件信息xmlfile时异常"),
    B207("Bussiness", "附件找不到，xmlfile无记录"),
    B208("Bussiness", "附件下载失败"),
    B209("Bussiness", "某个文件太大，不能上传"),
    B210("Bussiness", "富文本中图片处理异常"),
    B290("Bussiness", "日常办公，处理权限异常"),

    //    B3 公共文件夹
    B301("Bussiness", "末级文件夹，已经有文件，不能再创建子文件夹"),
    B302("Bussiness", "不是末级文件夹,不能在此创建文件"),
    B303("Bussiness", "要删除的某个文件夹异常"),
    B304("Bussiness", "文件库中操作，验证无法通过"),

    //    B4邮件短信
    B401("Bussiness", "收发外部邮件权限异常"),
    B402("Bussiness", "访问邮件权限异常"),
    B421("Bussiness", "访问短信权限异常"),

    //    B5系统定制
    B502("Bussiness", "系统定制操作者权限异常"),
    //    表单流程定制
    B503("Bussiness", "表单定制表单异常"),
    B504("Bussiness", "流程定制流程异常"),

    B701("Bussiness", "辅助办公模块操作异常"),

//  java异常类
    NullPointerException("NullPointerException", "空指针异常"),
    IllegalArgumentException("IllegalArgumentException", "向方法传递了一个不合法或不正确的参数"),
    ;

    /**
     * Holds "Bussiness" for every B code and the Java exception name for the two trailing
     * constants.
     */
    private String exceptionName;
    private String msg;

    private ErrorCode(String val1, String val2) {
        this.exceptionName = val1;
        this.msg = val2;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    /**
     * Texts are not unique: B006 and B031 share one, as do B007 and B033, so a message cannot
     * identify its code.
     */
    public String getMsg() {
        return msg;
    }

}
