/*
 * Registers the WebSocket handler at two endpoints, both behind the handshake interceptor that
 * requires a logged-in HTTP session. /myHandler serves plain WebSocket clients, and /sockjs
 * enables SockJS fallback for browsers without native WebSocket support.
 */
package com.ralnozo.oa.im.websocket;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.HandshakeInterceptor;

@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {

        registry.addHandler(mySocketHandler(), "/myHandler")
                .addInterceptors(webSocketInterceptor());//拦截器
        //兼容浏览器
        registry.addHandler(mySocketHandler(), "/sockjs")
                .addInterceptors(webSocketInterceptor())//拦截器
                .withSockJS();//启用SockJS

    }

    @Bean
    public MySocketHandler mySocketHandler() {
        return new MySocketHandler();
    }

    @Bean
    public WebSocketInterceptor webSocketInterceptor() {
        return new WebSocketInterceptor();
    }

}
