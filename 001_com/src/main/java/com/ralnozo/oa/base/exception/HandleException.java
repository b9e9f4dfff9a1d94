/*
 * Around advice lets a controller call proceed only while the session holds a "user" attribute,
 * and logs begin and end lines tagged with that user's name. Any Exception raised by the check or
 * by the controller is logged and replaced by a CustomException. Its code is the
 * BusinessException's own code or a label for the exception's type. CustomException then turns
 * that code into a message through ErrorCode.
 */
package com.ralnozo.oa.base.exception;

import com.ralnozo.oa.base.util.SysContext;

import java.io.IOException;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;

/**
 * 配置切面，管控整个会话逻辑
 *
 **/
@Component
@Aspect
public class HandleException {

    /**
     * Wraps every method of classes under com.ralnozo.oa whose names end in Controller, so each such
     * call needs a logged-in session.
     */
    @Around("within(com.ralnozo.oa..*.*Controller)")
    public Object islogin(ProceedingJoinPoint pjp) throws Throwable {
        // The logger is keyed to the advised controller's class, so entries appear under that
        // controller.
        Logger log = Logger.getLogger(pjp.getTarget().getClass());
        // Stays empty if the failure comes before the name lookup, so a missing session user is
        // logged as ": com.ralnozo.oa....Controller.method".
        String userName = "";
        Object result;
        HttpSession session = SysContext.getSession();
        try {
            // A missing user throws B001 inside the try, so it also reaches the catch and leaves
            // as CustomException("B001") with the message "B001:session过期".
            if (session.getAttribute("user") != null) {
                userName = SysContext.getUser().getName();
                log.info(userName + ": " + pjp.getTarget().getClass().getName() + "." + pjp.getSignature().getName() + " begin...");
                // Only Exception is caught below, so an Error raised here propagates unchanged.
                result = pjp.proceed();
                log.info(userName + ": " + pjp.getTarget().getClass().getName() + "." + pjp.getSignature().getName() + " ...end");
                return result;
            } else {
                throw new BusinessException("B001");
            }
        } catch (Exception e) {
            if (e instanceof BusinessException) {
                log.error("***BusinessException*** " + userName + ": " + pjp.getTarget().getClass().getName() + "." + pjp.getSignature().getName());
            } else {
                log.error("***Exception*** " + userName + ": " + pjp.getTarget().getClass().getName() + "." + pjp.getSignature().getName());
            }

//          获取业务异常
            String errCode = "";
            // BusinessException keeps its own code; the other branches pick a fixed label, and
            // anything unmatched becomes "Exception".
            if (e instanceof BusinessException) {//业务异常
                BusinessException ex = (BusinessException) e;
                errCode = ex.getErrorCode();
            } else if (e instanceof DataAccessException) {//数据访问异常
                errCode = "DataAccessException";
            } else if (e instanceof IOException) {//IO异常
                errCode = "IOException";
            } else if (e instanceof IllegalArgumentException) {//参数异常
                errCode = "IllegalArgumentException";
            } else if (e instanceof NullPointerException) {
                // Example: a NullPointerException gives "NullPointerException:空指针异常", while an
                // IOException gives "IOException:" because ErrorCode has no IOException entry.
                errCode = "NullPointerException";
            } else {
                errCode = "Exception";
            }

//            自定义异常
            throw new CustomException(errCode);
        }
    }
}
