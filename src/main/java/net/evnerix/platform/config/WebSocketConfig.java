/*
 * Sets up STOMP-over-WebSocket messaging for IM: an in-memory broker serves /topic and /queue,
 * frames sent to /im go to application handlers, and /user/ marks per-user destinations. Clients
 * connect at /ws with SockJS fallback, limited to origin patterns from the application properties.
 * The injected handshake handler gives each connection its user principal. An inbound channel
 * interceptor logs connect, disconnect, send and subscribe frames and passes every message through
 * unchanged.
 */
package net.evnerix.platform.config;

import java.security.Principal;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

@Component
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketConfig.class);

    @Autowired
    private ApplicationProperties applicationProperties;

    /**
     * Gives each connection its Principal, whose name both user-prefixed destinations and the
     * inbound log below depend on.
     */
    @Autowired
    private WebSocketUserHandshakeHandler webSocketUserHandshakeHandler;

    @Override
    public void configureMessageBroker(MessageBrokerRegistry config) {
        // 启用基于内存的消息代理，指定目的地前缀
        config.enableSimpleBroker("/topic", "/queue");
        // 客户端发送消息的目的地前缀
        config.setApplicationDestinationPrefixes("/im");
        // 指定用户专属的目的地前缀（可选）
        config.setUserDestinationPrefix("/user/");
    }

    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        // Only observes frames; it returns the same message, so routing is unaffected, whereas
        // returning null from preSend would drop the frame.
        registration.interceptors(new ChannelInterceptor() {
            @Override
            public Message<?> preSend(Message<?> message, MessageChannel channel) {
                StompHeaderAccessor accessor = MessageHeaderAccessor.getAccessor(message, StompHeaderAccessor.class);
                // Messages with no STOMP accessor or no command go through without logging.
                if (accessor == null || accessor.getCommand() == null) {
                    return message;
                }
                StompCommand command = accessor.getCommand();
                // Other commands, such as UNSUBSCRIBE or ACK, are forwarded without a log line.
                if (command == StompCommand.SEND || command == StompCommand.SUBSCRIBE
                        || command == StompCommand.CONNECT || command == StompCommand.DISCONNECT) {
                    Principal user = accessor.getUser();
                    logger.info("IM WebSocket 入站帧: command={}, destination={}, user={}, sessionId={}, payloadLength={}",
                            command,
                            accessor.getDestination(),
                            user == null ? null : user.getName(),
                            accessor.getSessionId(),
                            payloadLength(message.getPayload()));
                }
                return message;
            }
        });
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // These values are given as origin patterns, so wildcard entries are accepted.
        Set<String> allowedOrigins = applicationProperties.getWebsocket().getAllowedOrigins();
        // 注册 STOMP 端点，客户端通过 /ws 连接
        registry.addEndpoint("/ws")
                .setAllowedOriginPatterns(allowedOrigins.toArray(String[]::new))
                .setHandshakeHandler(webSocketUserHandshakeHandler) // 设置自定义HandshakeHandler
                .withSockJS(); // 启用 SockJS 支持
    }

    /**
     * A byte[] payload is measured in bytes and anything else by the character length of its
     * string form, so "héllo" counts 6 as UTF-8 bytes but 5 as a String; null counts 0.
     */
    private int payloadLength(Object payload) {
        if (payload instanceof byte[] bytes) {
            return bytes.length;
        }
        return payload == null ? 0 : String.valueOf(payload).length();
    }
}
