/*
 * Drives the administration endpoints of the running application over HTTP and checks the JSON
 * replies. Each test signs up fresh users through WebSession and acts as owner, member,
 * administrator or outsider. Success is judged by the reply's code field, read through ok() or
 * compared directly, and by searching the data field. Where a test needs a precondition that it
 * does not build through a request, it writes rows straight into tables with the injected
 * JdbcTemplate, for example an application record or a platform administrator's work-group row.
 * Steps inside a test depend on their order, since memberships and roles built early are checked
 * or removed later.
 */
package net.evnerix.platform.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import net.evnerix.platform.WebSession;
import net.evnerix.platform.config.IdePlatformApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Administration: personal settings, my tenants, tenant administration and ownership, users, units,
 * memberships, work groups, on the started program.
 */
@SpringBootTest(classes = IdePlatformApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AdministrationJobsTest {

    /**
     * Shared sign-up password for every session made by user(); only the administrator-set
     * password in userAdministration is used for a later login.
     */
    private static final String PASSWORD = "Secret#2026";

    /**
     * The random port is handed to each WebSession so its requests reach the server started for
     * this test class.
     */
    @LocalServerPort
    int port;

    /**
     * Writes rows directly into the application's tables to seed state before the HTTP calls.
     */
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Returns a session that has already signed up; the login name is the prefix followed by
     * WebSession.unique(), and the prefix letter differs per test and role.
     */
    private WebSession user(String prefix) throws Exception {
        WebSession web = new WebSession(port);
        web.signUp(prefix + WebSession.unique(), PASSWORD);
        return web;
    }

    /**
     * The whole reply is the assertion message, so a failing call shows its full JSON body and not
     * just the code.
     */
    private static void ok(JSONObject result) {
        assertEquals(0, result.getIntValue("code"), result.toJSONString());
    }

    @Test
    void personalAppSettingsDevicesAndLoginRecords() throws Exception {
        WebSession web = user("a");
        String app = "A" + WebSession.unique();
        // The application row is seeded with top unit "T" so the settings path below names an
        // existing application.
        jdbcTemplate.update("insert into F_APPLICATION_INFO (APPLICATION_ID, APP_NAME, TOP_UNIT) values (?,?,?)", app, "app", "T");
        // Settings are a free JSON object stored per application and read back unchanged, here
        // theme "dark".
        ok(web.call("POST", "/sys/person/appSet/" + app, JSONObject.of("theme", "dark")));
        assertEquals("dark", web.get("/sys/person/appSet/" + app).getJSONObject("data").getString("theme"));

        // Binding takes query parameters and a null body; bindInfos is checked by a text search of
        // the serialized array, so any field holding "phone-1" counts.
        ok(web.call("POST", "/sys/person/bindClient?deviceType=CP&deviceId=phone-1", null));
        assertTrue(web.get("/sys/person/bindInfos").getJSONArray("data").toJSONString().contains("phone-1"));
        ok(web.call("POST", "/sys/person/unbindClient?deviceType=CP&deviceId=phone-1", null));
        assertFalse(web.get("/sys/person/bindInfos").getJSONArray("data").toJSONString().contains("phone-1"));

        // The sign-up in user() left login records, and the first one must come from source "web".
        JSONArray logins = web.get("/sys/person/loginInfos").getJSONArray("data");
        assertEquals("web", logins.getJSONObject(0).getString("loginSource"));
        // Closing auto-login by source changes the same record 0 read above, whose autoLogin flag
        // must then be false.
        ok(web.call("PUT", "/sys/person/closeAutoLogin", JSONObject.of("loginSource", "web")));
        assertFalse(web.get("/sys/person/loginInfos").getJSONArray("data").getJSONObject(0).getBooleanValue("autoLogin"));
        // Deleting source "web" empties the list, which shows every login record of this session
        // had that source.
        ok(web.call("DELETE", "/sys/person/loginInfo/web", null));
        assertTrue(web.get("/sys/person/loginInfos").getJSONArray("data").isEmpty());
    }

    @Test
    void myTenantsApplyJoinAndExit() throws Exception {
        WebSession owner = user("o");
        // A user who owns no tenant yet may create one.
        assertTrue(owner.get("/sys/person/canCreateTenant").getBooleanValue("data"));
        String tenant = owner.createTenant();
        WebSession member = user("m");
        String memberCode = member.userCode();

        // apply, cancel, apply again, the tenant accepts, the member exits
        ok(member.call("POST", "/sys/person/applyJoinTenant", JSONObject.of("topUnit", tenant, "applyRemark", "hi")));
        // After applying, the member's own list filtered by applyType U shows state "A" on its
        // first entry.
        assertEquals("A", member.get("/sys/person/applyList?applyType=U").getJSONArray("data").getJSONObject(0)
            .getString("applyState"));
        ok(member.call("POST", "/sys/person/cancelJoinTenant", JSONObject.of("topUnit", tenant)));
        ok(member.call("POST", "/sys/person/applyJoinTenant", JSONObject.of("topUnit", tenant)));
        // After cancel and a second apply the owner finds exactly one application in state "A", so
        // the cancelled one no longer counts as pending.
        assertEquals(1, owner.get("/sys/org/applyList?topUnit=" + tenant + "&applyType=U&applyStates=A")
            .getJSONObject("data").getJSONArray("objList").size());
        // Accepting names the applicant by userCode; the tenant then appears in the member's
        // tenant list.
        ok(owner.call("POST", "/sys/org/acceptApply", JSONObject.of("topUnit", tenant, "userCode", memberCode)));
        assertTrue(member.get("/sys/user/listTenant").getJSONArray("data").toJSONString().contains(tenant));
        ok(member.call("DELETE", "/sys/person/exitTenant?topUnit=" + tenant, null));
        assertFalse(member.get("/sys/user/listTenant").getJSONArray("data").toJSONString().contains(tenant));

        // an invitation is accepted or rejected by the invited user
        ok(owner.call("POST", "/sys/org/inviteUser", JSONObject.of("topUnit", tenant, "userCode", memberCode)));
        // Reject, re-invite, cancel and re-invite must each succeed, so neither a rejection nor a
        // cancelled invitation blocks a new invitation.
        ok(member.call("POST", "/sys/person/rejectTenant", JSONObject.of("topUnit", tenant)));
        ok(owner.call("POST", "/sys/org/inviteUser", JSONObject.of("topUnit", tenant, "userCode", memberCode)));
        ok(owner.call("POST", "/sys/org/cancelInvite", JSONObject.of("topUnit", tenant, "userCode", memberCode)));
        ok(owner.call("POST", "/sys/org/inviteUser", JSONObject.of("topUnit", tenant, "userCode", memberCode)));
        ok(member.call("POST", "/sys/person/acceptTenant", JSONObject.of("topUnit", tenant)));
        // After accepting, the member's power query for the tenant returns code 0.
        assertEquals(0, member.get("/sys/auth/userPower/" + tenant).getIntValue("code"));

        // the owner cannot leave the tenant it owns
        assertNotEquals(0, owner.call("DELETE", "/sys/person/exitTenant?topUnit=" + tenant, null).getIntValue("code"));
    }

    @Test
    void tenantAdministrationQuotasAndPlatformAdmin() throws Exception {
        WebSession owner = user("q");
        String tenant = owner.createTenant();
        JSONObject stat = owner.get("/sys/tenant/stat/" + tenant).getJSONObject("data");
        // A newly created tenant counts only its owner, so userCount is 1.
        assertEquals(1, stat.getIntValue("userCount"));
        ok(owner.call("PUT", "/sys/tenant", JSONObject.of("topUnit", tenant, "tenantName", "renamed")));
        assertEquals("renamed", owner.get("/sys/tenant/" + tenant).getJSONObject("data").getString("tenantName"));

        // only a platform administrator lists tenants and sets quotas
        assertEquals(403, owner.get("/sys/tenant/list").getIntValue("code"));
        WebSession admin = user("p");
        // Platform rights come from a work-group row in group 'system', top unit 'system', role
        // tenantAdmin, seeded directly for the new admin user.
        jdbcTemplate.update("insert into f_work_group (group_id, user_code, TOP_UNIT, role_code) values ('system',?,'system','tenantAdmin')",
            admin.userCode());
        // The large page size keeps this test's tenant on the first page among tenants created by
        // other tests.
        assertTrue(admin.get("/sys/tenant/list?pageSize=1000").getJSONObject("data").toJSONString().contains(tenant));
        assertTrue(admin.get("/sys/tenant/listTopUnit?pageSize=1000").getJSONObject("data").toJSONString().contains(tenant));
        // A limit of 1 equals the user count read above, so the tenant is already full.
        ok(admin.call("POST", "/sys/tenant/configResources", JSONObject.of("topUnit", tenant, "userNumberLimit", 1)));

        // the user quota is full: nobody else can join
        JSONObject refused = owner.call("POST", "/sys/user/create", JSONObject.of("topUnit", tenant, "unitCode", tenant,
            "loginName", "z" + WebSession.unique(), "userName", "Z"));
        // Creating a user in the full tenant must fail, whatever the exact code.
        assertNotEquals(0, refused.getIntValue("code"));
        // only the owner deregisters its tenant
        assertNotEquals(0, admin.call("POST", "/sys/tenant/blankOut", JSONObject.of("topUnit", tenant)).getIntValue("code"));
        // The owner's own deregistration returns code 613 exactly, while the administrator's
        // attempt above is only checked for a nonzero code.
        assertEquals(613, owner.call("POST", "/sys/tenant/blankOut", JSONObject.of("topUnit", tenant)).getIntValue("code"));
    }

    @Test
    void tenantAdministratorsAndOwnershipTransfer() throws Exception {
        WebSession owner = user("t");
        String tenant = owner.createTenant();
        WebSession next = user("n");
        String nextCode = next.userCode();
        // Invite then accept makes the second user a plain member before the role checks.
        ok(owner.call("POST", "/sys/org/inviteUser", JSONObject.of("topUnit", tenant, "userCode", nextCode)));
        ok(next.call("POST", "/sys/person/acceptTenant", JSONObject.of("topUnit", tenant)));

        // a member is not an administrator
        assertEquals(403, next.call("POST", "/sys/tenant/admin", JSONObject.of("topUnit", tenant, "groupId", tenant,
            "userCode", nextCode, "roleCode", "tenantAdmin")).getIntValue("code"));
        // The administrator role is granted in the work group whose id is the tenant code itself.
        ok(owner.call("POST", "/sys/tenant/admin", JSONObject.of("topUnit", tenant, "groupId", tenant,
            "userCode", nextCode, "roleCode", "tenantAdmin")));
        assertTrue(owner.get("/sys/tenant/admin/" + tenant).toJSONString().contains(nextCode));
        // userGroupRoles is keyed by group id, which here is the tenant code, e.g. {"<tenant>":
        // {"roleCode": "tenantAdmin"}}.
        assertEquals("tenantAdmin", next.get("/sys/auth/userPower/" + tenant).getJSONObject("data")
            .getJSONObject("userGroupRoles").getJSONObject(tenant).getString("roleCode"));
        // The administrator role is removed before the transfer, so the tenantOwner role checked
        // at the end comes from the transfer alone.
        ok(owner.call("DELETE", "/sys/tenant/admin/" + tenant + "/" + nextCode, null));

        ok(owner.call("POST", "/sys/tenant/transferOwner", JSONObject.of("topUnit", tenant, "userCode", nextCode)));
        // The old owner can still read the tenant after the transfer, and its ownUser field now
        // holds the new owner's code.
        assertEquals(nextCode, owner.get("/sys/tenant/" + tenant).getJSONObject("data").getString("ownUser"));
        // the old owner is an administrator now and cannot transfer again
        assertEquals(403, owner.call("POST", "/sys/tenant/transferOwner",
            JSONObject.of("topUnit", tenant, "userCode", owner.userCode())).getIntValue("code"));
        // The new owner's group role on the tenant becomes tenantOwner.
        assertEquals("tenantOwner", next.get("/sys/auth/userPower/" + tenant).getJSONObject("data")
            .getJSONObject("userGroupRoles").getJSONObject(tenant).getString("roleCode"));
    }

    @Test
    void userAdministration() throws Exception {
        WebSession owner = user("u");
        String tenant = owner.createTenant();
        String loginName = "b" + WebSession.unique();
        // The tenant code doubles as the unit, placing the new user in the tenant's root unit; the
        // reply's data carries the generated userCode.
        JSONObject bob = owner.call("POST", "/sys/user/create", JSONObject.of("topUnit", tenant, "unitCode", tenant,
            "loginName", loginName, "userName", "Bob"));
        ok(bob);
        String bobCode = bob.getJSONObject("data").getString("userCode");
        assertTrue(owner.get("/sys/user?topUnit=" + tenant).getJSONObject("data").toJSONString().contains(bobCode));
        assertEquals("Bob", owner.get("/sys/user/get/" + bobCode + "?topUnit=" + tenant).getJSONObject("data").getString("userName"));
        // Exact search by login name returns an array whose first entry is the created user.
        assertEquals(bobCode, owner.get("/sys/user/exactQueryUser?loginName=" + loginName).getJSONArray("data")
            .getJSONObject(0).getString("userCode"));
        ok(owner.call("PUT", "/sys/user/update?topUnit=" + tenant, JSONObject.of("userCode", bobCode, "userName", "Robert")));
        // The administrator sets Bob's password without knowing the old one.
        ok(owner.call("PUT", "/sys/user/changeUserPassword?topUnit=" + tenant,
            JSONObject.of("userCode", bobCode, "newPassword", "Bob#20261")));
        // a password set by an administrator must be changed at the next login
        String expired = new WebSession(port).login(loginName, "Bob#20261").getString("message");
        // A fresh session is used so the owner's session stays signed in; the login reply's
        // message must equal that exact text.
        assertEquals("密码已过期", expired);
        // Setting status "F" makes even the correct password fail at login.
        ok(owner.call("PUT", "/sys/user/changeStatus?topUnit=" + tenant, JSONObject.of("userCode", bobCode, "userStatus", "F")));
        assertNotEquals(0, new WebSession(port).login(loginName, "Bob#20261").getIntValue("code"));
        ok(owner.call("DELETE", "/sys/user/remove/" + tenant + "/" + bobCode, null));
        assertFalse(owner.get("/sys/user?topUnit=" + tenant).getJSONObject("data").toJSONString().contains(bobCode));
        // an outsider cannot manage the tenant's users
        assertEquals(403, user("v").get("/sys/user?topUnit=" + tenant).getIntValue("code"));
    }

    @Test
    void unitsAndUserUnits() throws Exception {
        WebSession owner = user("d");
        String tenant = owner.createTenant();
        // The unit code is generated, so the new unit is found afterwards by its name.
        ok(owner.call("POST", "/sys/org/unit", JSONObject.of("topUnit", tenant, "parentUnit", tenant, "unitName", "Dept")));
        JSONArray units = owner.get("/sys/org/list/unit?topUnit=" + tenant).getJSONObject("data").getJSONArray("objList");
        // findFirst takes the first unit named "Dept"; orElseThrow fails the test if none was
        // created.
        String dept = units.stream().map(u -> (JSONObject) u).filter(u -> "Dept".equals(u.getString("unitName")))
            .findFirst().orElseThrow().getString("unitCode");
        // unitPath joins unit codes from the root with slashes, e.g. tenant "T1" and unit "D1"
        // give "/T1/D1".
        assertEquals("/" + tenant + "/" + dept, owner.get("/sys/org/unit/" + dept + "?topUnit=" + tenant)
            .getJSONObject("data").getString("unitPath"));
        // The update sends parentUnit again together with the new name.
        ok(owner.call("PUT", "/sys/org/unit", JSONObject.of("topUnit", tenant, "unitCode", dept, "parentUnit", tenant,
            "unitName", "Dept 2")));
        assertTrue(owner.get("/sys/org/subUnit/" + tenant + "?topUnit=" + tenant).toJSONString().contains("Dept 2"));

        String ownerCode = owner.userCode();
        // Links the owner to the new unit with relType "F".
        ok(owner.call("POST", "/sys/org/userUnit", JSONObject.of("topUnit", tenant, "unitCode", dept, "userCode", ownerCode,
            "relType", "F")));
        JSONObject relation = owner.get("/sys/org/unitUsers/" + tenant + "/" + dept).getJSONArray("data").getJSONObject(0);
        assertEquals(ownerCode, relation.getString("userCode"));
        // The owner has two unit relations after this one link, so one existed before it.
        assertEquals(2, owner.get("/sys/org/userUnits/" + tenant + "/" + ownerCode).getJSONArray("data").size());
        assertTrue(owner.get("/sys/org/subUnitUser/" + tenant + "?topUnit=" + tenant).toJSONString().contains(ownerCode));
        // a unit with users cannot be deleted
        assertNotEquals(0, owner.call("DELETE", "/sys/org/unit/" + dept + "?topUnit=" + tenant, null).getIntValue("code"));
        // The relation id read above removes the only user from the unit, after which the same
        // delete that failed now succeeds.
        ok(owner.call("DELETE", "/sys/org/userUnit/" + relation.getString("userUnitId"), null));
        ok(owner.call("DELETE", "/sys/org/unit/" + dept + "?topUnit=" + tenant, null));

        // an organisation administrator sees the units named in its role parameters
        WebSession orgAdmin = user("g");
        String orgAdminCode = orgAdmin.userCode();
        // The invitation names the root unit, so the accepted user sits in it and shows up among
        // its users.
        ok(owner.call("POST", "/sys/org/inviteUser", JSONObject.of("topUnit", tenant, "userCode", orgAdminCode,
            "unitCode", tenant)));
        ok(orgAdmin.call("POST", "/sys/person/acceptTenant", JSONObject.of("topUnit", tenant)));
        // The orgAdmin role's authParams name the root unit, which gives the units this user
        // manages.
        ok(owner.call("POST", "/sys/group", JSONObject.of("groupId", tenant, "topUnit", tenant, "userCode", orgAdminCode,
            "roleCode", "orgAdmin", "authParams", tenant)));
        String managed = orgAdmin.get("/sys/org/managedUnit?topUnit=" + tenant).toJSONString();
        assertTrue(managed.contains(tenant), managed);
        // The managed users include the organisation administrator itself, since it sits in the
        // managed root unit.
        assertTrue(orgAdmin.get("/sys/org/managedUnitUser?topUnit=" + tenant).toJSONString().contains(orgAdminCode));
    }

    @Test
    void workGroupMembersAndHandover() throws Exception {
        WebSession owner = user("w");
        String tenant = owner.createTenant();
        String ownerCode = owner.userCode();
        // A fresh group id; the group exists only through the manager row seeded below.
        String group = "G" + WebSession.unique();
        // a project group comes with its manager (the application area creates it)
        jdbcTemplate.update("insert into f_work_group (group_id, user_code, TOP_UNIT, role_code) values (?,?,?,'manager')",
            group, ownerCode, tenant);
        WebSession dev = user("e");
        String devCode = dev.userCode();
        // The developer must be a tenant member before being added to the group.
        ok(owner.call("POST", "/sys/org/inviteUser", JSONObject.of("topUnit", tenant, "userCode", devCode, "unitCode", tenant)));
        ok(dev.call("POST", "/sys/person/acceptTenant", JSONObject.of("topUnit", tenant)));
        ok(owner.call("POST", "/sys/group", JSONObject.of("groupId", group, "topUnit", tenant, "userCode", devCode,
            "roleCode", "developer")));
        // The group lists two members: the seeded manager and the new developer.
        assertEquals(2, owner.get("/sys/group/" + group + "?topUnit=" + tenant).getJSONObject("data")
            .getJSONArray("objList").size());
        // the member's powers show the new group at once
        assertEquals("developer", dev.get("/sys/auth/userPower/" + tenant).getJSONObject("data")
            .getJSONObject("userGroupRoles").getJSONObject(group).getString("roleCode"));
        // Handover passes the manager role to the named member.
        ok(owner.call("POST", "/sys/group/handover", JSONObject.of("groupId", group, "topUnit", tenant, "userCode", devCode)));
        // After the handover the developer's powers show role manager in this group.
        assertEquals("manager", dev.get("/sys/auth/userPower/" + tenant).getJSONObject("data")
            .getJSONObject("userGroupRoles").getJSONObject(group).getString("roleCode"));
        // the old leader is a developer now and cannot hand over again
        assertEquals(403, owner.call("POST", "/sys/group/handover", JSONObject.of("groupId", group, "topUnit", tenant,
            "userCode", ownerCode)).getIntValue("code"));
        // As the new manager, the former developer removes the old leader, leaving one member.
        ok(dev.call("DELETE", "/sys/group/" + group + "/" + ownerCode, null));
        assertEquals(1, owner.get("/sys/group/" + group + "?topUnit=" + tenant).getJSONObject("data")
            .getJSONArray("objList").size());
    }

    @Test
    void rolesPowersAndUserRoles() throws Exception {
        WebSession owner = user("r");
        String tenant = owner.createTenant();
        WebSession clerk = user("k");
        String clerkCode = clerk.userCode();
        ok(owner.call("POST", "/sys/org/inviteUser", JSONObject.of("topUnit", tenant, "userCode", clerkCode, "unitCode", tenant)));
        ok(clerk.call("POST", "/sys/person/acceptTenant", JSONObject.of("topUnit", tenant)));
        // One role object is reused: the clerk's post gets 403, the owner's succeeds, and it is
        // later completed for the update.
        JSONObject role = JSONObject.of("roleName", "clerk", "topUnit", tenant, "roleType", "D");
        assertEquals(403, clerk.call("POST", "/sys/power/role", role).getIntValue("code"));
        ok(owner.call("POST", "/sys/power/role", role));
        // Taking entry 0 relies on the new tenant having only this role, which the empty list at
        // the end confirms.
        String roleCode = owner.get("/sys/power/topUnitRole/" + tenant).getJSONArray("data").getJSONObject(0).getString("roleCode");
        // Adding roleCode to the same object turns it into an update of the created role.
        role.put("roleCode", roleCode);
        role.put("roleName", "senior clerk");
        ok(owner.call("PUT", "/sys/power/role", role));
        assertEquals("senior clerk", owner.get("/sys/power/role/" + roleCode + "?topUnit=" + tenant).getJSONObject("data")
            .getString("roleName"));
        String api = "api" + WebSession.unique();
        // The API entry is seeded directly so a role power can reference an existing optApiId.
        jdbcTemplate.update("insert into F_OPT_API_INFO (OPT_API_ID, OPT_NAME, TOP_UNIT) values (?,?,?)", api, "list", tenant);
        ok(owner.call("POST", "/sys/power/rolePower?topUnit=" + tenant, JSONObject.of("roleCode", roleCode, "optApiId", api)));
        assertEquals(api, owner.get("/sys/power/rolePower/" + roleCode + "?topUnit=" + tenant).getJSONArray("data")
            .getJSONObject(0).getString("optApiId"));
        // Removing the power is addressed by role code and API id, with no tenant in the path.
        ok(owner.call("DELETE", "/sys/power/rolePower/" + roleCode + "/" + api, null));

        String power = "/sys/auth/userPower/" + tenant;
        // Before the grant the clerk's userRoles list lacks the role.
        assertFalse(clerk.get(power).getJSONObject("data").getJSONArray("userRoles").contains(roleCode));
        ok(owner.call("POST", "/sys/power/userRole", JSONObject.of("userCode", clerkCode, "roleCode", roleCode, "topUnit", tenant)));
        // the clerk's cached powers show the grant and its removal at once
        assertTrue(clerk.get(power).getJSONObject("data").getJSONArray("userRoles").contains(roleCode));
        assertEquals(clerkCode, owner.get("/sys/power/roleUser/" + roleCode + "?topUnit=" + tenant).getJSONArray("data")
            .getJSONObject(0).getString("userCode"));
        // The clerk can read its own role list through its own session.
        assertEquals(roleCode, clerk.get("/sys/power/userRole/" + clerkCode + "?topUnit=" + tenant).getJSONArray("data")
            .getJSONObject(0).getString("roleCode"));
        ok(owner.call("DELETE", "/sys/power/userRole/" + clerkCode + "/" + roleCode, null));
        // After removal the clerk's powers drop the role, and the role has no users left.
        assertFalse(clerk.get(power).getJSONObject("data").getJSONArray("userRoles").contains(roleCode));
        assertTrue(owner.get("/sys/power/roleUser/" + roleCode + "?topUnit=" + tenant).getJSONArray("data").isEmpty());
        ok(owner.call("DELETE", "/sys/power/role/" + roleCode, null));
        // Deleting the only role leaves the tenant with an empty role list.
        assertTrue(owner.get("/sys/power/topUnitRole/" + tenant).getJSONArray("data").isEmpty());
    }
}
