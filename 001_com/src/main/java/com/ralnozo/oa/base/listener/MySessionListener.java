/*
 * When an HTTP session ends, tells the logged-in user's client through ImService that the session
 * timed out, then closes that user's websocket. Both beans are fetched by name from the web
 * application context attached to the session's servlet context.
 */
package com.ralnozo.oa.base.listener;

import com.ralnozo.oa.im.service.ImService;
import com.ralnozo.oa.im.websocket.MySocketHandler;
import com.ralnozo.oa.organiz.model.User;

import java.io.IOException;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class MySessionListener implements HttpSessionListener
{

    @Override
    public void sessionCreated(HttpSessionEvent ev) {
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent ev) {
        HttpSession se=ev.getSession();
        User user =(User)se.getAttribute("user");
        // Sessions without a "user" attribute are ignored; nothing is sent or closed.
        if(user!=null) {
            Long userid = user.getId();
            // Throws IllegalStateException if no root web application context is registered.
            ApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(se.getServletContext());
            ImService imService = (ImService) context.getBean("imService");
            MySocketHandler mySocketHandler = (MySocketHandler) context.getBean("mySocketHandler");
            try {
                // The notice is sent before the socket is closed, so it can still travel over the
                // open connection.
                imService.send(userid, "sessionTimeout@100");//告知前端session过期，应该重新登陆
                mySocketHandler.closeWebsocket(userid);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
