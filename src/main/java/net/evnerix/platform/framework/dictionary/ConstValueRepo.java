/*
 * Shared string codes kept as public static final constants: validity flags, user and login type
 * letters, password encryption type names, session and request key names, dictionary catalog codes
 * and suffixes, role and group role codes, and column/property name pairs. Codes are unique only
 * within their group: "A" is both USER_TYPE_ANY and USER_LOGIN_TYPE_AUTO_LOGIN, and "logged" and
 * "anonymous" each appear as a role code and as a group role code.
 */
package net.evnerix.platform.framework.dictionary;

/**
 * Declared abstract and has no instance members, so it cannot be created with new; callers read
 * the constants statically, for example ConstValueRepo.DATA_VALID_STATUS_TRUE.
 */
public abstract class ConstValueRepo {
    /**
     * Validity flags "T" and "F". Compile-time constants are inlined into callers' class files, so
     * changing a value means recompiling its callers.
     */
    public final static String DATA_VALID_STATUS_TRUE = "T";

    public final static String DATA_VALID_STATUS_FALSE = "F";

    /**
     * Uses the underscore form that Locale.toString gives (Locale.SIMPLIFIED_CHINESE yields
     * "zh_CN"), not the hyphenated "zh-CN" from Locale.toLanguageTag.
     */
    public final static String LOCAL_LANG_ZH_CN = "zh_CN";

    /**
     * User type codes "R", "M" and "A"; the value "A" is also the auto-login type code below.
     */
    public final static String USER_TYPE_SELF_REGISTER = "R";

    public final static String USER_TYPE_ADMIN_CREATE = "M";

    public final static String USER_TYPE_ANY = "A";

    /**
     * Four password encryption type names; the salted SM3 variant has its own value, "SM3_SALT",
     * separate from plain "SM3".
     */
    public final static String PSW_ENCRYPT_TYPE_SM3 = "SM3";

    public final static String PSW_ENCRYPT_TYPE_BCRYPT = "BCrypt";

    public final static String PSW_ENCRYPT_TYPE_SHA1_SALT = "Sha1_SALT";

    public final static String PSW_ENCRYPT_TYPE_SM3_SALT = "SM3_SALT";

    public final static String USER_LOGIN_DEFAULT_SOURCE = "web";

    /**
     * Login type codes, one letter each; P, T, E, D, K, B and A are distinct within this group.
     */
    public final static String USER_LOGIN_TYPE_PWD = "P";

    public final static String USER_LOGIN_TYPE_THIRD_APP = "T";

    public final static String USER_LOGIN_TYPE_ENTERPRISE = "E";

    public final static String USER_LOGIN_TYPE_DEVICE = "D";

    public final static String USER_LOGIN_TYPE_USB_KEY = "K";

    public final static String USER_LOGIN_TYPE_BIOLOGICAL = "B";

    public final static String USER_LOGIN_TYPE_AUTO_LOGIN = "A";

    public final static String AJAX_CHECK_CAPTCHA_RESULT = "ajaxCheckCaptchaResult";

    public final static String SESSION_ID_TOKEN = "x-auth-token";

    public final static String SecurityContextTokenName = "accessToken";

    public final static String REQUEST_LOCAL_LANG = "__local_lang";

    // 数据字典 LOCODE应用标识
    public final static String EVNERIX_APPLICATION_ID = "evnerix";

    // 系统应用的顶级部门
    public final static String SYSTEM_TENANT_TOP_UNIT = "system";

    // 任意部门
    public final static String ANY_TENANT_TOP_UNIT = "any";

    // 部门类别(标准部门，个人角色，部门角色)
    public final static String DATA_CATALOG_UNIT_TYPE = "UnitType";

    // 部门类别(标准部门，个人角色，部门角色)
    public final static String DATA_CATALOG_UNIT_TYPE_SUFFIX = "-DT";

    // 管理职级(NONE, 三级, 二级, 一级)
    public final static String DATA_CATALOG_RANK = "RankType";

    // 管理职级(NONE, 三级, 二级, 一级)
    public final static String DATA_CATALOG_RANK_SUFFIX = "-RT";

    // 工作岗位(未定,正职,副职)
    public final static String DATA_CATALOG_STATION = "StationType";

    // 工作岗位(未定,正职,副职)
    public final static String DATA_CATALOG_STATION_SUFFIX = "-ST";

    // 岗位级别(无,一岗,二岗,三岗)
    public final static String DATA_CATALOG_POSTRANK = "PostRank";

    // 岗位级别(无,一岗,二岗,三岗)
    public final static String DATA_CATALOG_POSTRANK_SUFFIX = "-PR";

    // 关系类别
    public final static String DATA_CATALOG_REL_TYPE = "RelType";

    // 关系类别
    public final static String DATA_CATALOG_REL_TYPE_SUFFIX = "-RL";


    //* =====================计划角色   begin=================//
    // 匿名用户
    public final static String ROLE_CODE_ANONYMOUS = "anonymous";

    // 已登陆用户
    public final static String ROLE_CODE_LOGGED_IN = "logged";

    // 公用角色
    public final static String ROLE_CODE_PUBLIC = "public";

    // 禁用角色
    public final static String ROLE_CODE_FORBIDDEN = "forbidden";

    //* ===========================计划角色   end=======================//


    //* ===========================组角色   begin=======================//
    // 应用程序创建者
    public final static String GROUP_ROLE_TENANT_OWNER = "tenantOwner";

    // 全局管理员
    public final static String GROUP_ROLE_TENANT_ADMIN = "tenantAdmin";

    // 组织管理员
    public final static String GROUP_ROLE_ORGANIZE_ADMIN = "orgAdmin";

    // 资源管理员
    public final static String GROUP_ROLE_RESOURCE_ADMIN = "resourceAdmin";

    // 部门员工拥有的角色(部门员工)
    public final static String GROUP_ROLE_TENANT_MEMBER = "tenantMember";

    // 项目经理拥有的角色(系统内置角色PROJECT_MANAGER)
    public final static String GROUP_ROLE_PROJECT_MANAGER = "manager";

    // 项目开发拥有的角色(系统内置角色PROJECT_Developer)
    public final static String GROUP_ROLE_PROJECT_DEVELOP = "developer";

    // 项目成员
    public final static String GROUP_ROLE_PROJECT_MEMBER = "projectMember";

    // 已登陆用户
    public final static String GROUP_ROLE_LOGGED_IN_USER = "logged";

    // 匿名团队(所有未登陆用户角色)
    public final static String GROUP_ROLE_ANONYMOUS = "anonymous";

    // 任意团队成员角色
    public final static String GROUP_ROLE_ANY_TEAM_MEMBER = "anyTeam";

    /**
     * 框架定义的通用字段，用于对象大字段存储(CLOB)
     */
    public final static String OBJECT_AS_CLOB_ID_FIELD = "OBJECT_ID";
    /**
     * Each property name is its column name in lower camel case: OBJECT_ID becomes objectId and
     * OBJECT_JSON becomes objectJson, so change each pair together.
     */
    public final static String OBJECT_AS_CLOB_ID_PROP = "objectId";
    public final static String OBJECT_AS_CLOB_FIELD = "OBJECT_JSON";
    public final static String OBJECT_AS_CLOB_PROP = "objectJson";

    /**
     * 框架定义的通用字段，用于关联流程实例
     */
    public final static String WORKFLOW_INST_ID_FIELD = "FLOW_INST_ID";
    /**
     * Paired the same way as the CLOB constants: FLOW_INST_ID with flowInstId, and NODE_INST_ID
     * with nodeInstId.
     */
    public final static String WORKFLOW_INST_ID_PROP = "flowInstId";
    public final static String WORKFLOW_NODE_INST_ID_FIELD = "NODE_INST_ID";
    public final static String WORKFLOW_NODE_INST_ID_PROP = "nodeInstId";
}
