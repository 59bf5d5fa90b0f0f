/*
 * Runs the started program end to end over HTTP and STOMP to check group administration, direct
 * and group chat, presence notices, read state, history order and push to the device of a user
 * with no STOMP connection. Each test signs up fresh users with unique names and joins them into a
 * new tenant through tenantOf. For chat it opens one STOMP session per user through connect. The
 * shared collector decodes incoming frames to maps and puts them on blocking queues, which the
 * test thread polls with a timeout. STOMP sends get no reply, so checks on stored state either
 * pause first or poll the REST side in short steps up to a limit.
 */
package net.evnerix.platform.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * IM: groups and members over REST, chat and presence over STOMP on /ws, history and unread counts,
 * push devices and offline push, on the started program.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ImJobsTest {

    private static final String PASSWORD = "Secret#2026";

    @LocalServerPort
    int port;

    /**
     * One user's HTTP session and STOMP session kept together, with the queue that gets what the
     * server sends to that user's own destination.
     */
    private record Chatter(WebSession web, String userCode, StompSession stomp, BlockingQueue<Map<String, Object>> inbox) {
    }

    /** A signed-up user connected over STOMP, its own queue and the presence topic subscribed. */
    private Chatter connect(WebSession web, String userCode, BlockingQueue<Map<String, Object>> presence) throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        // Jackson turns each sent Map into a JSON body and each received JSON body into the Map
        // type that collector asks for.
        client.setMessageConverter(new MappingJackson2MessageConverter());
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        // The access token from the login info authenticates the WebSocket handshake as the HTTP
        // session's user, so the server addresses /user destinations to that user.
        headers.add("x-auth-token", web.get("/sys/auth/loginInfo").getJSONObject("data").getString("accessToken"));
        // The handshake waits at most 10 seconds; a timeout throws and fails the test rather than
        // hanging.
        StompSession stomp = client.connectAsync("ws://localhost:" + port + "/ws/websocket", headers,
            new StompSessionHandlerAdapter() { }).get(10, TimeUnit.SECONDS);
        BlockingQueue<Map<String, Object>> inbox = new LinkedBlockingQueue<>();
        // Without this subscription nothing the server sends to this user reaches the inbox, and
        // every poll on it times out.
        stomp.subscribe("/user/queue/messages", collector(inbox));
        // Passing null skips the presence topic, so only the users that should see online and
        // offline notices are subscribed.
        if (presence != null) {
            stomp.subscribe("/topic/online", collector(presence));
        }
        // subscribe returns without waiting for the server to confirm, so this pause gives the
        // subscriptions time to take hold before the caller sends anything; a message delivered
        // before that could be lost.
        Thread.sleep(300);
        return new Chatter(web, userCode, stomp, inbox);
    }

    /**
     * Builds a frame handler that puts each decoded payload on the given queue, on the client's
     * thread, for the test thread to poll.
     */
    private static StompFrameHandler collector(BlockingQueue<Map<String, Object>> queue) {
        return new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                // Asking for Map makes the converter decode each JSON object body into a map keyed
                // by field name.
                return Map.class;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void handleFrame(StompHeaders headers, Object payload) {
                // The queue is unbounded, so add never blocks the client's receiving thread.
                queue.add((Map<String, Object>) payload);
            }
        };
    }

    /**
     * The unique suffix keeps user names apart across tests and repeated runs against the same
     * database.
     */
    private WebSession signedUp(String prefix) throws Exception {
        WebSession web = new WebSession(port);
        web.signUp(prefix + WebSession.unique(), PASSWORD);
        return web;
    }

    /** A tenant owned by the first user, with the others invited into it. */
    private static String tenantOf(WebSession owner, WebSession... members) {
        // Each member is invited and then accepts. No result is checked here, so a join that fails
        // shows up only as a later assertion failing.
        String tenant = owner.createTenant();
        for (WebSession member : members) {
            owner.call("POST", "/sys/org/inviteUser", JSONObject.of("topUnit", tenant, "userCode", member.userCode(), "unitCode", tenant));
            member.call("POST", "/sys/person/acceptTenant", JSONObject.of("topUnit", tenant));
        }
        return tenant;
    }

    @Test
    void groupsAndMembership() throws Exception {
        WebSession owner = signedUp("g");
        WebSession other = signedUp("h");
        WebSession third = signedUp("i");
        String tenant = tenantOf(owner, other, third);
        String name = "team " + WebSession.unique();
        // The owner creates the group inside the tenant; code 0 marks success, and the whole reply
        // is printed if it fails.
        JSONObject group = owner.call("POST", "/im/group", JSONObject.of("topUnit", tenant, "groupName", name));
        assertEquals(0, group.getIntValue("code"), group.toJSONString());
        String groupId = group.getJSONObject("data").getString("groupId");
        assertEquals(name, owner.get("/im/group/" + groupId).getJSONObject("data").getString("groupName"));
        // The rename appends "!", so the search below still uses the old name, which the new name
        // begins with; spaces are encoded as %20 for the query string.
        assertEquals(0, owner.call("PUT", "/im/group/" + groupId, JSONObject.of("topUnit", tenant, "groupName", name + "!")).getIntValue("code"));
        assertTrue(owner.get("/im/group/search?topUnit=" + tenant + "&groupName=" + name.replace(" ", "%20"))
            .toJSONString().contains(groupId));

        // a member added by a member is a plain member under the alias sent
        JSONObject added = owner.call("POST", "/im/group/" + groupId + "/members",
            JSONObject.of("userCode", other.userCode(), "groupAlias", "O"));
        // "U" is the role code expected for a member added this way.
        assertEquals("U", added.getJSONObject("data").getString("roleCode"));
        assertEquals("O", owner.get("/im/group/" + groupId + "/members").getJSONArray("data").stream()
            .map(JSONObject.class::cast).filter(m -> m.getString("userCode").equals(other.userCode()))
            .findFirst().orElseThrow().getString("groupAlias"));
        // The batch reply lists the members it added; one user code sent gives a list of one.
        assertEquals(1, owner.call("POST", "/im/group/" + groupId + "/members/batch",
            JSONObject.of("userCodes", java.util.List.of(third.userCode()))).getJSONArray("data").size());
        // Three members here: the owner, the one added singly and the one added in the batch.
        assertEquals(3, owner.get("/im/group/" + groupId + "/members").getJSONArray("data").size());
        assertTrue(other.get("/im/group/my?topUnit=" + tenant + "&groupType=G").toJSONString().contains(groupId));
        // a plain member cannot add in batch or delete the group
        assertNotEquals(0, other.call("POST", "/im/group/" + groupId + "/members/batch",
            JSONObject.of("userCodes", java.util.List.of(owner.userCode()))).getIntValue("code"));
        // Leaving needs no body; afterwards the count drops from three to two.
        assertEquals(0, other.call("POST", "/im/group/" + groupId + "/leave", null).getIntValue("code"));
        assertEquals(2, owner.get("/im/group/" + groupId + "/members").getJSONArray("data").size());
        // The third user is still a plain member, so deleting is refused, while the owner's delete
        // succeeds.
        assertNotEquals(0, third.call("DELETE", "/im/group/" + groupId, null).getIntValue("code"));
        assertEquals(0, owner.call("DELETE", "/im/group/" + groupId, null).getIntValue("code"));
    }

    @Test
    void chatPresenceHistoryUnreadAndOfflinePush() throws Exception {
        WebSession aliceWeb = signedUp("a");
        WebSession bobWeb = signedUp("b");
        String tenant = tenantOf(aliceWeb, bobWeb);
        BlockingQueue<Map<String, Object>> presence = new LinkedBlockingQueue<>();
        // Only Alice listens on the presence topic, so the online and offline notices are read
        // from her queue.
        Chatter alice = connect(aliceWeb, aliceWeb.userCode(), presence);
        Chatter bob = connect(bobWeb, bobWeb.userCode(), null);

        // The online notice is expected back on the topic with type "O" and Alice as sender.
        alice.stomp().send("/im/chat/online", Map.of("content", "hi"));
        Map<String, Object> online = presence.poll(10, TimeUnit.SECONDS);
        assertNotNull(online);
        assertEquals("O", online.get("msgType"));
        assertEquals(alice.userCode(), online.get("sender"));

        // A direct message goes to Bob's user code in the destination path and should arrive on
        // his own queue.
        alice.stomp().send("/im/chat/send/" + bob.userCode(), Map.of("content", "hello bob", "contentType", "text"));
        Map<String, Object> received = bob.inbox().poll(10, TimeUnit.SECONDS);
        assertNotNull(received);
        assertEquals("hello bob", received.get("content"));
        assertEquals(alice.userCode(), received.get("sender"));

        // The unread count is kept per sender; Bob has one message from Alice that he has not
        // marked read.
        assertEquals(1, bobWeb.get("/im/message/unread/count?sender=" + alice.userCode()).getJSONObject("data")
            .getIntValue("chatUnreadCount"));
        assertTrue(bobWeb.get("/im/message/chat?otherUser=" + alice.userCode()).toJSONString().contains("hello bob"));
        // Bob has only this one conversation, so it is the first entry of the list.
        assertEquals(1, bobWeb.get("/im/message/conversations").getJSONObject("data").getJSONArray("objList")
            .getJSONObject(0).getIntValue("unreadCount"));
        // The read mark goes over STOMP with no reply, so the pause gives the server time to store
        // it before the count is read again.
        bob.stomp().send("/im/chat/read", Map.of("sender", alice.userCode()));
        Thread.sleep(500);
        assertEquals(0, bobWeb.get("/im/message/unread/count?sender=" + alice.userCode()).getJSONObject("data")
            .getIntValue("chatUnreadCount"));
        JSONObject conversation = bobWeb.get("/im/message/conversations").getJSONObject("data").getJSONArray("objList")
            .getJSONObject(0);
        // The conversation is still listed after reading, with its last content kept and its count
        // now zero.
        assertEquals(alice.userCode(), conversation.getString("targetId"));
        assertEquals("hello bob", conversation.getString("lastMsgContent"));
        assertEquals(0, conversation.getIntValue("unreadCount"));

        // a group message reaches the other member
        String groupId = aliceWeb.call("POST", "/im/group", JSONObject.of("topUnit", tenant, "groupName", "g" + WebSession.unique()))
            .getJSONObject("data").getString("groupId");
        // Bob has to be a member before the group send, or no copy is addressed to him.
        aliceWeb.call("POST", "/im/group/" + groupId + "/members", JSONObject.of("userCode", bob.userCode()));
        alice.stomp().send("/im/chat/group/" + groupId, Map.of("content", "hello team", "contentType", "text"));
        // The group message reaches Bob on his own queue, not on a group topic.
        Map<String, Object> groupMessage = bob.inbox().poll(10, TimeUnit.SECONDS);
        assertNotNull(groupMessage);
        assertEquals("hello team", groupMessage.get("content"));
        assertTrue(bobWeb.get("/im/message/group/" + groupId).toJSONString().contains("hello team"));

        // an offline user with a registered device: the message is stored and pushed
        WebSession carolWeb = signedUp("c");
        String carol = carolWeb.userCode();
        // A unique device id lets the search in push.log match only this run's push.
        String device = "dev-" + WebSession.unique();
        assertEquals(0, carolWeb.call("POST", "/im/message/registerDevice",
            JSONObject.of("deviceId", device, "deviceType", "android")).getIntValue("code"));
        alice.stomp().send("/im/chat/send/" + carol, Map.of("content", "are you there", "contentType", "text"));
        String pushes = "";
        // Up to 40 tries of 250 ms, about 10 seconds; the log file may not exist yet, so a missing
        // file reads as empty text.
        for (int i = 0; i < 40 && !pushes.contains(device); i++) {
            Thread.sleep(250);
            java.nio.file.Path pushLog = WebSession.HOSTS_DIR.resolve("push.log");
            pushes = Files.exists(pushLog) ? Files.readString(pushLog) : "";
        }
        assertTrue(pushes.contains(device), "push stand-in got no push for " + device);
        // the message is stored for the offline user, unread
        int unread = 0;
        // The same 10-second limit: Carol's total unread count is polled until it leaves zero, and
        // exactly one is expected.
        for (int i = 0; i < 40 && unread == 0; i++) {
            Thread.sleep(250);
            unread = carolWeb.get("/im/message/unread/count").getJSONObject("data").getIntValue("totalUnreadCount");
        }
        assertEquals(1, unread);
        assertTrue(carolWeb.get("/im/message/chat?otherUser=" + alice.userCode()).toJSONString().contains("are you there"));

        // The offline notice is expected on the presence topic with type "F".
        alice.stomp().send("/im/chat/offline", Map.of("content", "bye"));
        Map<String, Object> offline = presence.poll(10, TimeUnit.SECONDS);
        assertNotNull(offline);
        assertEquals("F", offline.get("msgType"));
        alice.stomp().disconnect();
        bob.stomp().disconnect();
    }

    /**
     * Checks that sends fired without waiting are all stored, and that group history follows send
     * order.
     */
    @Test
    void messagesSentAtOnceAreAllKeptAndGroupHistoryIsInOrder() throws Exception {
        WebSession aliceWeb = signedUp("a");
        WebSession bobWeb = signedUp("b");
        String tenant = tenantOf(aliceWeb, bobWeb);
        Chatter alice = connect(aliceWeb, aliceWeb.userCode(), null);

        // eight messages at once to a new contact: each stored, each counted unread
        for (int i = 0; i < 8; i++) {
            alice.stomp().send("/im/chat/send/" + bobWeb.userCode(), Map.of("content", "m" + i, "contentType", "text"));
        }
        int stored = 0;
        // Polls Bob's history with Alice every 250 ms, about 10 seconds at most, until eight
        // messages are found.
        for (int i = 0; i < 40 && stored < 8; i++) {
            Thread.sleep(250);
            stored = bobWeb.get("/im/message/chat?otherUser=" + alice.userCode()).getJSONObject("data")
                .getJSONArray("objList").size();
        }
        assertEquals(8, stored);
        // All eight count as unread in the single conversation Bob has.
        assertEquals(8, bobWeb.get("/im/message/conversations").getJSONObject("data").getJSONArray("objList")
            .getJSONObject(0).getIntValue("unreadCount"));

        // group history comes by send time, and the last group message is the newest
        String groupId = aliceWeb.call("POST", "/im/group", JSONObject.of("topUnit", tenant, "groupName", "g" + WebSession.unique()))
            .getJSONObject("data").getString("groupId");
        aliceWeb.call("POST", "/im/group/" + groupId + "/members", JSONObject.of("userCode", bobWeb.userCode()));
        for (String text : java.util.List.of("one", "two", "three")) {
            alice.stomp().send("/im/chat/group/" + groupId, Map.of("content", text, "contentType", "text"));
            // A pause just over a second between sends keeps their send times apart even if times
            // are kept to whole seconds, so the order is fixed as one, two, three.
            Thread.sleep(1100);
        }
        assertEquals(java.util.List.of("one", "two", "three"), bobWeb.get("/im/message/group/" + groupId)
            .getJSONObject("data").getJSONArray("objList").stream().map(m -> ((JSONObject) m).getString("content")).toList());
        assertEquals("three", bobWeb.get("/im/message/last?groupId=" + groupId).getJSONObject("data")
            .getJSONObject("lastGroupMessage").getString("content"));
        alice.stomp().disconnect();
    }
}
