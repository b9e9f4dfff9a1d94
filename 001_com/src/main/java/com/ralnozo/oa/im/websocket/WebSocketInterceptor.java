/*
 * Runs before each WebSocket handshake and lets it proceed only when the HTTP session holds a
 * "user" attribute. It copies that user's id into the WebSocket attributes under "userId", where
 * MySocketHandler reads it.
 */
package com.ralnozo.oa.im.websocket;

import com.ralnozo.oa.organiz.model.User;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

public class WebSocketInterceptor implements HandshakeInterceptor {

    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler handler, Map<String, Object> attributes) throws Exception {
        // Requests that are not servlet requests skip the check and are accepted without a userId,
        // which MySocketHandler then leaves unregistered.
        if (request instanceof ServletServerHttpRequest) {
            ServletServerHttpRequest servletRequest = (ServletServerHttpRequest) request;
            // getSession() with no argument creates a session when none exists, so a new visitor
            // fails the user check below and the handshake is refused.
            HttpSession session = servletRequest.getServletRequest().getSession();
            if (session == null || session.getAttribute("user") == null) {
                return false;
            }
            User user = (User) session.getAttribute("user");
            attributes.put("userId", user.getId());//在建立握手的时候将userId传递过去
        }
        return true;
    }

    @Override
    public void afterHandshake(ServerHttpRequest serverHttpRequest, ServerHttpResponse serverHttpResponse, WebSocketHandler webSocketHandler, Exception e) {

    }

}
