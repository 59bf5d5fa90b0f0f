/*
 * Checks two foundation services on the started program. Work-calendar marks are saved per tenant
 * through the calendar endpoints and read back both over HTTP and straight from
 * WorkCalendarManager. Notices sent by a flow's notice node land in each receiver's inbox. The
 * calendar test marks a weekend day as working and a weekday as off, checks day tests, a day count
 * and a deadline, then undoes both marks. The notice test brings a second user into the tenant,
 * runs the flow, and follows one notice through unread count, list, detail, status change and
 * admin delete.
 */
package net.evnerix.platform.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.DateTimeSpan;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;
import net.evnerix.platform.foundation.service.WorkCalendarManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Foundation: the work calendar and the notice inbox, on the started program.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FoundationJobsTest {

    @LocalServerPort
    int port;

    /**
     * Bean called directly, so calendar arithmetic is checked without HTTP.
     */
    @Autowired
    WorkCalendarManager workCalendarManager;

    @Test
    void workCalendarMarksChangeWorkingDays() throws Exception {
        WebSession admin = new WebSession(port);
        admin.signUp("c" + WebSession.unique(), "Secret#2026");
        String topUnit = admin.createTenant();
        // 2026-12-19 is a Saturday, 2026-12-21 a Monday
        assertEquals(0, admin.call("POST", "/sys/calendar/save",
            JSONObject.of("topUnit", topUnit, "workDay", "2026-12-19", "dayType", "A")).getIntValue("code"));
        // Marks the Monday with dayType B; the month query then lists exactly these two marks, the
        // Saturday first.
        admin.call("POST", "/sys/calendar/save", JSONObject.of("topUnit", topUnit, "workDay", "2026-12-21", "dayType", "B"));
        JSONArray marks = admin.get("/sys/calendar/month/" + topUnit + "?sCurDate=2026-12-01").getJSONArray("data");
        assertEquals("2026-12-19", marks.getJSONObject(0).getString("workDay"));
        assertEquals(2, marks.size());

        // The Saturday marked A counts as working, the unmarked Sunday does not, and the Monday
        // marked B is off.
        assertTrue(workCalendarManager.isWorkDay(topUnit, DatetimeOpt.smartPraseDate("2026-12-19")));
        assertFalse(workCalendarManager.isWorkDay(topUnit, DatetimeOpt.smartPraseDate("2026-12-20")));
        assertFalse(workCalendarManager.isWorkDay(topUnit, DatetimeOpt.smartPraseDate("2026-12-21")));
        // Six days from Friday to the next Friday fits counting both ends: Friday, the marked
        // Saturday, then Tuesday through Friday.
        assertEquals(6, workCalendarManager.calcWorkDays(topUnit, DatetimeOpt.smartPraseDate("2026-12-18"),
            DatetimeOpt.smartPraseDate("2026-12-25")));
        // from Friday, two working days: the marked Saturday, then Tuesday (Sunday and the marked Monday are off)
        assertEquals("2026-12-22 12:00", DatetimeOpt.convertDateToString(workCalendarManager.calcWorkingDeadline(topUnit,
            DatetimeOpt.smartPraseDate("2026-12-18 10:00:00"), new DateTimeSpan("2D2H")), "yyyy-MM-dd HH:mm"));

        // Saving dayType 0 on the Saturday and deleting the Monday by its compact day key leave
        // the month with no marks.
        admin.call("POST", "/sys/calendar/save", JSONObject.of("topUnit", topUnit, "workDay", "2026-12-19", "dayType", "0"));
        assertEquals(0, admin.call("DELETE", "/sys/calendar/" + topUnit + "/20261221", null).getIntValue("code"));
        assertTrue(admin.get("/sys/calendar/month/" + topUnit + "?sCurDate=2026-12-01").getJSONArray("data").isEmpty());

        // A user outside the tenant cannot save a mark and gets code 403.
        WebSession outsider = new WebSession(port);
        outsider.signUp("o" + WebSession.unique(), "Secret#2026");
        assertEquals(403, outsider.call("POST", "/sys/calendar/save",
            JSONObject.of("topUnit", topUnit, "workDay", "2026-12-24", "dayType", "B")).getIntValue("code"));
    }

    @Test
    void noticeNodeLandsUnreadInEachReceiversInbox() throws Exception {
        WebSession web = new WebSession(port);
        web.signUp("n" + WebSession.unique(), "Secret#2026");
        String topUnit = web.createTenant();
        String sender = web.userCode();
        WebSession other = new WebSession(port);
        other.signUp("m" + WebSession.unique(), "Secret#2026");
        // Invites the second user into the tenant's top unit; once they accept, both are members.
        web.call("POST", "/sys/org/inviteUser", JSONObject.of("topUnit", topUnit, "userCode", other.userCode(), "unitCode", topUnit));
        other.call("POST", "/sys/person/acceptTenant", JSONObject.of("topUnit", topUnit));
        String application = web.createApp(topUnit, "notices");
        String subject = "notice " + WebSession.unique();
        // The flow sends a notice with a unique subject to both the sender and the second user,
        // then defines after and returns it.
        String api = web.publishApi(topUnit, application, "/notice" + WebSession.unique(), "G", """
            {"nodes":[{"id":"s","type":"start"},{"id":"n","type":"notice","callParams":{"subject":"%s",
                "content":"report ready","receivers":["%s","%s"]}},
              {"id":"after","type":"define","callParams":{"jsonValue":"sent"}},
              {"id":"r","type":"results","callParams":{"data":{"__type__":"template","value":{"after":"${after}"}}}}],
             "edges":[{"sourceNodeId":"s","targetNodeId":"n"},{"sourceNodeId":"n","targetNodeId":"after"},
              {"sourceNodeId":"after","targetNodeId":"r"}]}""".formatted(subject, sender, other.userCode()));

        // every receiver reached: the node succeeds and the next one runs
        assertEquals("sent", web.get("/dde/run/" + api).getJSONObject("data").getString("after"));
        // Inbox queries are scoped by tenant and application; each receiver has one unread notice.
        String query = "?topUnit=" + topUnit + "&application=" + application;
        assertEquals(1, other.get("/sys/notice/unread/count" + query).getIntValue("data"));
        assertEquals(1, web.get("/sys/notice/unread/count" + query).getIntValue("data"));
        JSONArray inbox = web.get("/sys/notice/list" + query + "&noticeStatus=U").getJSONObject("data").getJSONArray("objList");
        assertEquals(subject, inbox.getJSONObject(0).getString("msgSubject"));
        String noticeId = inbox.getJSONObject(0).getString("noticeId");
        assertEquals("report ready", web.get("/sys/notice/detail/" + noticeId).getJSONObject("data").getString("msgContent"));
        // Setting status S counts for the sender only; the other receiver still has one unread, so
        // status is kept per receiver.
        web.call("PUT", "/sys/notice/status/" + noticeId + "?noticeStatus=S", null);
        assertEquals(0, web.get("/sys/notice/unread/count" + query).getIntValue("data"));
        assertEquals(1, other.get("/sys/notice/unread/count" + query).getIntValue("data"));

        // Admin endpoints take applicationId rather than application; the admin list with status S
        // finds the notice just read.
        String admin = "?topUnit=" + topUnit + "&applicationId=" + application;
        assertEquals(1, web.get("/sys/notice/admin/list" + admin + "&noticeStatus=S").getJSONObject("data")
            .getJSONArray("objList").size());
        // Admin delete names both the notice and the receiver; the sender's list with status A is
        // then empty.
        assertEquals(0, web.call("DELETE", "/sys/notice/admin/delete/" + noticeId + "/" + sender + admin, null)
            .getIntValue("code"));
        assertTrue(web.get("/sys/notice/list" + query + "&noticeStatus=A").getJSONObject("data").getJSONArray("objList")
            .isEmpty());
        // For application id other, the admin list answers code 403.
        assertEquals(403, web.get("/sys/notice/admin/list?topUnit=" + topUnit + "&applicationId=other").getIntValue("code"));
    }
}
