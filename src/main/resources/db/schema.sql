-- Tables of the platform (MariaDB); applied at every start, so each statement is idempotent.

CREATE TABLE IF NOT EXISTS F_USER_INFO (
  USER_CODE varchar(32) NOT NULL PRIMARY KEY,
  USER_NAME varchar(300),
  LOGIN_NAME varchar(100),
  USER_PIN varchar(200),
  USER_STATUS char(1),
  USER_TYPE char(1),
  EMAIL_ID varchar(200),
  PHONE_NUMBER varchar(32),
  ID_CARD_NO varchar(32),
  USER_WORD varchar(200),
  USER_SEX varchar(8),
  USER_BIRTHDAY datetime,
  USER_AVATAR varchar(500),
  USER_DESC varchar(1000),
  PWD_EXPIRED_TIME datetime,
  LAST_ACCESS_TOKEN varchar(100),
  CREATOR varchar(32),
  CREATE_TIME datetime,
  LAST_UPDATOR varchar(32),
  LAST_UPDATE_TIME datetime
);

CREATE TABLE IF NOT EXISTS F_LOGIN_INFO (
  USER_CODE varchar(100) NOT NULL,
  LOGIN_SOURCE varchar(32) NOT NULL,
  ACCESS_TOKEN varchar(100),
  AUTO_LOGIN char(1),
  LOGIN_TYPE varchar(8),
  AUTH_LEVEL int,
  TOP_UNIT varchar(32),
  APPLICATION_ID varchar(64),
  LOGIN_IP varchar(64),
  LOGIN_TIME datetime,
  PRIMARY KEY (USER_CODE, LOGIN_SOURCE)
);

CREATE TABLE IF NOT EXISTS F_USER_ROLE (
  USER_CODE varchar(32) NOT NULL,
  ROLE_CODE varchar(32) NOT NULL,
  TOP_UNIT varchar(32),
  CHANGE_DESC varchar(256),
  CREATOR varchar(32),
  CREATE_TIME datetime,
  PRIMARY KEY (USER_CODE, ROLE_CODE)
);

CREATE TABLE IF NOT EXISTS F_USER_UNIT (
  USER_UNIT_ID varchar(64) NOT NULL PRIMARY KEY,
  TOP_UNIT varchar(32),
  UNIT_CODE varchar(32),
  USER_CODE varchar(32),
  REL_TYPE char(1),
  USER_STATION varchar(32),
  USER_RANK varchar(32),
  POST_RANK varchar(32),
  RANK_MEMO varchar(256),
  USER_ORDER bigint,
  CREATOR varchar(32),
  CREATE_TIME datetime,
  LAST_UPDATOR varchar(32),
  LAST_UPDATE_TIME datetime
);

CREATE TABLE IF NOT EXISTS F_OPT_LOG (
  LOG_ID varchar(32) NOT NULL PRIMARY KEY,
  LOG_LEVEL varchar(8),
  USER_CODE varchar(100),
  OPT_TIME datetime,
  TOP_UNIT varchar(32),
  UNIT_CODE varchar(32),
  CORRELATION_ID varchar(64),
  OPT_CONTENT varchar(2000),
  NEW_VALUE mediumtext,
  OLD_VALUE mediumtext,
  OPT_ID varchar(64),
  OPT_METHOD varchar(64),
  OPT_TAG varchar(200),
  LOGIN_IP varchar(64),
  APPLICATION_ID varchar(64)
);

-- net/evnerix/platform/page/po/OneTimePage.java
CREATE TABLE IF NOT EXISTS F_ONE_TIME_PAGE (
  page_id varchar(64) NOT NULL,
  top_unit varchar(255),
  REL_MSG_ID varchar(255),
  REL_ENTITY_ID varchar(255),
  IS_ACCEPT char(1),
  PAGE_TYPE varchar(255),
  page_name varchar(255),
  PAGE_CONTENT text,
  PAGE_DESC text,
  create_TIME datetime,
  CREATOR varchar(255),
  PRIMARY KEY (page_id)
);

-- net/evnerix/platform/file/po/FileLibraryInfo.java
CREATE TABLE IF NOT EXISTS F_file_library_info (
  library_id varchar(64) NOT NULL,
  library_name varchar(255),
  library_type varchar(255),
  top_unit varchar(255),
  creator varchar(255),
  create_time datetime,
  own_unit varchar(255),
  own_user varchar(255),
  is_deleted char(1),
  last_updator varchar(255),
  last_update_time datetime,
  PRIMARY KEY (library_id)
);

-- net/evnerix/platform/pm/po/DevelopTaskLog.java
CREATE TABLE IF NOT EXISTS f_develop_task_log (
  LOG_ID varchar(64) NOT NULL,
  TASK_ID varchar(255),
  APPLICATION_ID varchar(255),
  LOG_CONTENT text,
  LOG_TYPE varchar(255),
  LOG_TIME datetime,
  TOP_UNIT varchar(255),
  USER_CODE varchar(255),
  WORKLOAD bigint,
  CALC_WORKLOAD int,
  CONFIRM_WORKLOAD int,
  PRIMARY KEY (LOG_ID)
);

-- net/evnerix/platform/pm/po/DevelopTaskInfo.java
CREATE TABLE IF NOT EXISTS f_develop_task_info (
  TASK_ID varchar(64) NOT NULL,
  ISSUE_NO bigint,
  TASK_TITLE varchar(255),
  TASK_CONTENT text,
  TASK_OFFICER varchar(255),
  TASK_REPORTER varchar(255),
  ASSIGN_TIME datetime,
  WORKLOAD bigint,
  DEADLINE_TIME datetime,
  TOP_UNIT varchar(255),
  USER_CODE varchar(255),
  APPLICATION_ID varchar(255),
  MODULE_ID varchar(255),
  OPT_METHOD varchar(255),
  TASK_STATE varchar(255),
  ESTIMATE_WORKLOAD bigint,
  TASK_CLASS varchar(255),
  TASK_PRIORITY varchar(255),
  ISSUE_LABELS varchar(255),
  CREATE_TIME datetime,
  LAST_UPDATE_TIME datetime,
  LAST_UPDATOR varchar(255),
  CLOSE_TIME datetime,
  CLOSED_BY varchar(255),
  PRIMARY KEY (TASK_ID)
);

-- net/evnerix/platform/im/po/ImConversation.java
CREATE TABLE IF NOT EXISTS f_im_conversation (
  USER_CODE varchar(64) NOT NULL,
  CONVERSATION_TYPE varchar(64) NOT NULL,
  TARGET_ID varchar(64) NOT NULL,
  TARGET_NAME varchar(255),
  LAST_MSG_TIME datetime,
  LAST_MSG_TYPE varchar(255),
  LAST_MSG_CONTENT text,
  UNREAD_COUNT int,
  PRIMARY KEY (USER_CODE, CONVERSATION_TYPE, TARGET_ID)
);

-- net/evnerix/platform/im/po/ImGroupMember.java
CREATE TABLE IF NOT EXISTS f_im_group_member (
  GROUP_ID varchar(32) NOT NULL,
  USER_CODE varchar(32) NOT NULL,
  GROUP_MEMO varchar(200),
  ROLE_CODE varchar(255),
  GROUP_ALIAS varchar(100),
  JOIN_TIME datetime,
  LAST_READ_TIME datetime,
  PRIMARY KEY (GROUP_ID, USER_CODE)
);

-- net/evnerix/platform/im/po/MsgPushDevice.java
CREATE TABLE IF NOT EXISTS f_msg_push_device (
  user_code varchar(64) NOT NULL,
  device_id varchar(64) NOT NULL,
  LAST_ACTIVITY_TIME datetime,
  device_type varchar(255),
  device_name varchar(255),
  PRIMARY KEY (user_code, device_id)
);

-- net/evnerix/platform/im/po/ImGroup.java
CREATE TABLE IF NOT EXISTS f_im_group (
  GROUP_ID varchar(32) NOT NULL,
  TOP_UNIT varchar(32),
  GROUP_TYPE varchar(1),
  GROUP_NAME varchar(100),
  CREATOR varchar(32),
  CREATE_TIME datetime,
  GROUP_NOTICE varchar(1000),
  is_deleted char(1),
  LAST_UPDATOR varchar(32),
  LAST_UPDATE_TIME datetime,
  PRIMARY KEY (GROUP_ID)
);

-- net/evnerix/platform/im/po/ImMessage.java
CREATE TABLE IF NOT EXISTS f_im_message (
  MSG_ID varchar(32) NOT NULL,
  MSG_TYPE varchar(1),
  GROUP_ID varchar(32),
  SENDER varchar(32),
  SENDER_NAME varchar(300),
  RECEIVER varchar(32),
  SEND_TIME datetime,
  MSG_STATE varchar(1),
  READ_TIME datetime,
  CONTENT_TYPE varchar(32),
  CONTENT text,
  EXTRA_PARAMS text,
  PRIMARY KEY (MSG_ID)
);

-- net/evnerix/platform/resource/po/MetaRelation.java
CREATE TABLE IF NOT EXISTS F_META_RELATION (
  RELATION_ID varchar(64) NOT NULL,
  PARENT_TABLE_ID varchar(255),
  CHILD_TABLE_ID varchar(255),
  RELATION_NAME varchar(255),
  RELATION_COMMENT text,
  RELATION_DETAIL longtext,
  LAST_UPDATOR varchar(255),
  LAST_UPDATE_TIME datetime,
  PRIMARY KEY (RELATION_ID)
);

-- net/evnerix/platform/resource/po/DataCatalog.java
CREATE TABLE IF NOT EXISTS F_DATA_CATALOG (
  CATALOG_CODE varchar(64) NOT NULL,
  CATALOG_NAME varchar(255),
  CATALOG_STYLE varchar(255),
  CATALOG_TYPE varchar(255),
  CATALOG_DESC text,
  FIELD_DESC longtext,
  NEED_CACHE varchar(255),
  TOP_UNIT varchar(255),
  OPT_TYPE varchar(255),
  CREATE_TIME datetime,
  LAST_UPDATE_TIME datetime,
  creator varchar(255),
  last_updator varchar(255),
  SOURCE_ID varchar(255),
  PRIMARY KEY (CATALOG_CODE)
);

-- net/evnerix/platform/resource/po/DataDictionary.java
CREATE TABLE IF NOT EXISTS F_DATA_DICTIONARY (
  CATALOG_CODE varchar(64) NOT NULL,
  DATA_CODE varchar(64) NOT NULL,
  PARENT_CODE varchar(255),
  EXTRA_CODE text,
  DATA_STATUS text,
  DATA_VALUE text,
  DATA_STYLE text,
  DATA_DESC text,
  DATA_ORDER int,
  LAST_UPDATE_TIME datetime,
  PRIMARY KEY (CATALOG_CODE, DATA_CODE)
);

-- net/evnerix/platform/resource/po/DataService.java
CREATE TABLE IF NOT EXISTS f_data_service (
  SERVICE_ID varchar(64) NOT NULL,
  DATABASE_NAME text,
  SERVICE_TYPE varchar(255),
  DATABASE_URL text,
  USERNAME varchar(255),
  PASSWORD varchar(255),
  EXT_PROPS longtext,
  DATA_DESC text,
  TOP_UNIT varchar(255),
  CREATOR varchar(255),
  CREATE_TIME datetime,
  LAST_UPDATE_TIME datetime,
  PRIMARY KEY (SERVICE_ID)
);

-- net/evnerix/platform/resource/po/TablePublishLog.java
CREATE TABLE IF NOT EXISTS f_table_publish_log (
  publish_ID varchar(64) NOT NULL,
  service_id varchar(255),
  Table_ID varchar(255),
  change_Script text,
  publish_comment text,
  publisher varchar(255),
  publish_time datetime,
  PRIMARY KEY (publish_ID)
);

-- net/evnerix/platform/resource/po/RoleFormula.java
CREATE TABLE IF NOT EXISTS f_role_formula (
  FORMULA_CODE varchar(64) NOT NULL,
  FORMULA_NAME text,
  ROLE_FORMULA text,
  ROLE_TYPE varchar(255),
  top_unit varchar(255),
  FORMULA_DESC text,
  SOURCE_ID varchar(255),
  last_updator varchar(255),
  last_update_TIME datetime,
  PRIMARY KEY (FORMULA_CODE)
);

-- net/evnerix/platform/application/po/HistoryVersion.java
CREATE TABLE IF NOT EXISTS f_history_version (
  version_id varchar(64) NOT NULL,
  relation_id varchar(255),
  TOP_UNIT varchar(255),
  application_id varchar(255),
  content_type varchar(255),
  version_sha varchar(255),
  content text,
  version_tag varchar(255),
  version_memo text,
  create_time datetime,
  creator varchar(255),
  PRIMARY KEY (version_id)
);

-- net/evnerix/platform/application/po/MobileApkInfo.java
CREATE TABLE IF NOT EXISTS F_MOBILE_APK_INFO (
  APK_ID varchar(64) NOT NULL,
  APPLICATION_ID varchar(255),
  APK_TYPE varchar(255),
  APK_VERSION varchar(255),
  TOP_UNIT varchar(255),
  PUBLISH_DATE datetime,
  PUBLISH_DESC text,
  APK_FILE_NAME varchar(255),
  APK_FILE_ID varchar(255),
  APK_FILE_SIZE bigint,
  CREATOR varchar(255),
  CREATE_TIME datetime,
  PRIMARY KEY (APK_ID)
);

-- net/evnerix/platform/application/po/ApplicationResources.java
CREATE TABLE IF NOT EXISTS f_application_resources (
  APPLICATION_ID varchar(64) NOT NULL,
  resource_id varchar(64) NOT NULL,
  top_unit varchar(255),
  resource_type varchar(255),
  ASSOCIATION_TYPE varchar(255),
  allot_time datetime,
  allot_user varchar(255),
  as_default varchar(255),
  PRIMARY KEY (APPLICATION_ID, resource_id)
);

-- net/evnerix/platform/application/po/CompileProblems.java
CREATE TABLE IF NOT EXISTS F_COMPILE_PROBLEMS (
  problem_id varchar(64) NOT NULL,
  problem_type varchar(255),
  relation_id varchar(255),
  APPLICATION_ID varchar(255),
  problem_level varchar(255),
  problem_location varchar(255),
  problem_content text,
  problem_state varchar(255),
  check_time datetime,
  PRIMARY KEY (problem_id)
);

-- net/evnerix/platform/application/po/VersionMergeTask.java
CREATE TABLE IF NOT EXISTS f_version_merge_task (
  APP_VERSION_ID varchar(64) NOT NULL,
  relation_ID varchar(255),
  object_type varchar(255),
  history_ID varchar(255),
  merge_type varchar(255),
  merge_time datetime,
  merge_status varchar(255),
  last_update_time datetime,
  update_user varchar(255),
  merge_desc text,
  PRIMARY KEY (APP_VERSION_ID)
);

-- net/evnerix/platform/application/po/ApplicationInfo.java
CREATE TABLE IF NOT EXISTS F_APPLICATION_INFO (
  APPLICATION_ID varchar(64) NOT NULL,
  APP_NAME varchar(255),
  TOP_UNIT varchar(255),
  APP_STATUS varchar(255),
  APP_TYPE varchar(255),
  git_config longtext,
  IM_GROUP_ID varchar(255),
  LOGO_FILE_ID varchar(255),
  APP_SET_UP longtext,
  REQUIREMENT_DESC text,
  APPLICATION_DESC text,
  CREATOR varchar(255),
  CREATE_TIME datetime,
  LAST_UPDATOR varchar(255),
  LAST_UPDATE_TIME datetime,
  PRIMARY KEY (APPLICATION_ID)
);

-- net/evnerix/platform/application/po/ModuleInfo.java
CREATE TABLE IF NOT EXISTS F_MODULE_INFO (
  MODULE_ID varchar(64) NOT NULL,
  APPLICATION_ID varchar(255),
  PRE_MODULE_ID varchar(255),
  MODULE_NAME varchar(255),
  MODULE_TYPE varchar(255),
  PAGE_CODE varchar(255),
  IS_IN_TOOLBAR varchar(255),
  ORDER_IND bigint,
  Icon_uri varchar(255),
  REQUIREMENT_DESC text,
  TABLE_DESIGN_JSON longtext,
  MODULE_CONFIG longtext,
  MODULE_DESC text,
  CREATE_TIME datetime,
  creator varchar(255),
  last_updator varchar(255),
  LAST_UPDATE_TIME datetime,
  SOURCE_ID varchar(255),
  PRIMARY KEY (MODULE_ID)
);

-- net/evnerix/platform/application/po/ApplicationVersion.java
CREATE TABLE IF NOT EXISTS f_application_version (
  APP_VERSION_ID varchar(64) NOT NULL,
  APPLICATION_ID varchar(255),
  VERSION_LABEL varchar(255),
  SOURCE_TYPE varchar(255),
  VERSION_TYPE varchar(255),
  GIT_COMMIT_ID varchar(255),
  BACKUP_FILE_PATH text,
  NOTE_INFO varchar(255),
  CREATE_TIME datetime(3),
  CREATOR varchar(255),
  MERGE_STATUS varchar(255),
  MERGE_TIME datetime,
  PRIMARY KEY (APP_VERSION_ID)
);

-- net/evnerix/platform/dde/po/RolePower.java
CREATE TABLE IF NOT EXISTS F_ROLE_POWER (
  ROLE_CODE varchar(64) NOT NULL,
  OPT_API_ID varchar(64) NOT NULL,
  last_updator varchar(255),
  OPT_SCOPE_CODES varchar(255),
  LAST_UPDATE_TIME datetime,
  PRIMARY KEY (ROLE_CODE, OPT_API_ID)
);

-- net/evnerix/platform/dde/po/OptDataScope.java
CREATE TABLE IF NOT EXISTS F_OPT_DATA_SCOPE (
  OPT_SCOPE_CODE varchar(64) NOT NULL,
  SCOPE_NAME varchar(255),
  MODULE_ID varchar(255),
  FILTER_CONDITION varchar(255),
  SCOPE_MEMO text,
  last_updator varchar(255),
  last_update_time datetime,
  PRIMARY KEY (OPT_SCOPE_CODE)
);

-- net/evnerix/platform/workflow/po/FlowStageDefine.java
CREATE TABLE IF NOT EXISTS F_FLOW_STAGE_DEFINE (
  MODULE_ID varchar(64) NOT NULL,
  STAGE_CODE varchar(64) NOT NULL,
  STAGE_NAME varchar(255),
  Time_Limit varchar(255),
  Expire_Opt varchar(255),
  STAGE_ORDER bigint,
  EXPIRE_CALL_API varchar(255),
  Warning_Param text,
  last_updator varchar(255),
  last_update_time datetime,
  PRIMARY KEY (MODULE_ID, STAGE_CODE)
);

-- net/evnerix/platform/workflow/po/RoleRelegate.java
CREATE TABLE IF NOT EXISTS f_role_relegate (
  RELEGATE_ID varchar(64) NOT NULL,
  GRANTOR varchar(255),
  GRANTEE varchar(255),
  RELEGATE_STATUS varchar(255),
  RELEGATE_TIME datetime,
  EXPIRE_TIME datetime,
  UNIT_CODE varchar(255),
  ROLE_TYPE varchar(255),
  ROLE_CODE varchar(255),
  grant_Desc text,
  APPLICATION_ID varchar(255),
  MODULE_ID varchar(255),
  TOP_UNIT varchar(255),
  last_updator varchar(255),
  last_update_time datetime,
  PRIMARY KEY (RELEGATE_ID)
);

-- net/evnerix/platform/workflow/po/FlowStage.java
CREATE TABLE IF NOT EXISTS f_flow_stage (
  FLOW_INST_ID varchar(64) NOT NULL,
  STAGE_CODE varchar(64) NOT NULL,
  MODULE_ID varchar(255),
  begin_Time datetime,
  last_update_time datetime,
  TIMER_STATUS varchar(255),
  warning_time datetime,
  deadline_time datetime,
  pause_time datetime,
  PRIMARY KEY (FLOW_INST_ID, STAGE_CODE)
);

-- net/evnerix/platform/workflow/po/FlowOrganizeDefine.java
CREATE TABLE IF NOT EXISTS f_flow_organize_define (
  MODULE_ID varchar(64) NOT NULL,
  ROLE_CODE varchar(64) NOT NULL,
  ROLE_NAME varchar(255),
  ROLE_ORDER bigint,
  last_updator varchar(255),
  last_update_time datetime,
  PRIMARY KEY (MODULE_ID, ROLE_CODE)
);

-- net/evnerix/platform/workflow/po/FlowVariableDefine.java
CREATE TABLE IF NOT EXISTS f_flow_variable_define (
  MODULE_ID varchar(64) NOT NULL,
  VAR_NAME varchar(64) NOT NULL,
  VAR_DESC text,
  VAR_TYPE varchar(255),
  DEFAULT_VALUE text,
  last_updator varchar(255),
  last_update_time datetime,
  PRIMARY KEY (MODULE_ID, VAR_NAME)
);

-- net/evnerix/platform/workflow/po/FlowRoleDefine.java
CREATE TABLE IF NOT EXISTS f_flow_role_define (
  MODULE_ID varchar(64) NOT NULL,
  ROLE_CODE varchar(64) NOT NULL,
  ROLE_NAME varchar(255),
  FORMULA_CODE text,
  ROLE_ORDER bigint,
  last_updator varchar(255),
  last_update_time datetime,
  PRIMARY KEY (MODULE_ID, ROLE_CODE)
);

-- net/evnerix/platform/system/po/TenantMemberApply.java
CREATE TABLE IF NOT EXISTS f_tenant_member_apply (
  user_code varchar(64) NOT NULL,
  top_unit varchar(64) NOT NULL,
  apply_type varchar(255),
  apply_time datetime,
  apply_state varchar(255),
  apply_remark text,
  approve_remark text,
  inviter_user_code varchar(255),
  unit_code varchar(255),
  user_station varchar(255),
  user_rank varchar(255),
  POST_RANK varchar(255),
  PRIMARY KEY (user_code, top_unit)
);

-- net/evnerix/platform/system/po/UserAppSetUp.java
CREATE TABLE IF NOT EXISTS F_USER_APP_SET_UP (
  user_code varchar(64) NOT NULL,
  APPLICATION_ID varchar(64) NOT NULL,
  user_set_up longtext,
  last_update_time datetime,
  PRIMARY KEY (user_code, APPLICATION_ID)
);

-- net/evnerix/platform/system/po/TenantUserDirectory.java
CREATE TABLE IF NOT EXISTS f_tenant_user_directory (
  directory_id varchar(64) NOT NULL,
  directory_name varchar(255),
  top_unit varchar(255),
  directory_type varchar(255),
  can_login char(1),
  directory_url text,
  user_name varchar(255),
  user_pwd varchar(255),
  EXT_PROPS longtext,
  default_rank varchar(255),
  default_station varchar(255),
  default_user_role varchar(255),
  last_update_time datetime,
  last_updator varchar(255),
  PRIMARY KEY (directory_id)
);

-- net/evnerix/platform/system/po/ThirdAuthState.java
CREATE TABLE IF NOT EXISTS F_THIRD_AUTH_STATE (
  STATE_ID varchar(64) NOT NULL,
  AUTH_TYPE varchar(255),
  AUTH_ACTION varchar(255),
  USER_CODE varchar(255),
  CLIENT_TYPE varchar(255),
  REDIRECT_URI varchar(255),
  AUTH_STATUS varchar(255),
  THIRD_USER_ID varchar(255),
  THIRD_USER_INFO text,
  SESSION_ID varchar(255),
  top_unit varchar(255),
  APPLICATION_ID varchar(255),
  CREATE_TIME datetime,
  EXPIRE_TIME datetime,
  LAST_UPDATE_TIME datetime,
  PRIMARY KEY (STATE_ID)
);

-- net/evnerix/platform/system/po/UserBindInfo.java
CREATE TABLE IF NOT EXISTS F_USER_BIND_INFO (
  USER_CODE varchar(64) NOT NULL,
  INFO_TYPE varchar(64) NOT NULL,
  BIND_ID varchar(255),
  PUBLIC_KEY text,
  BIND_TIME datetime,
  PRIMARY KEY (USER_CODE, INFO_TYPE)
);

-- net/evnerix/platform/system/po/TenantTransferLog.java
CREATE TABLE IF NOT EXISTS F_TENANT_TRANSFER_LOG (
  TRANSFER_ID varchar(64) NOT NULL,
  TOP_UNIT varchar(255),
  ASSIGNOR_USER_CODE varchar(255),
  ASSIGNOR_USER_NAME varchar(255),
  ASSIGNEE_USER_CODE varchar(255),
  ASSIGNEE_USER_NAME varchar(255),
  BUSINESS_REASON varchar(255),
  TRANSFER_TIME datetime,
  PRIMARY KEY (TRANSFER_ID)
);

-- net/evnerix/platform/system/po/WorkGroup.java
CREATE TABLE IF NOT EXISTS f_work_group (
  group_id varchar(64) NOT NULL,
  user_code varchar(64) NOT NULL,
  TOP_UNIT varchar(255),
  role_code varchar(255),
  AUTH_PARAMS text,
  user_order int,
  auth_desc text,
  creator varchar(255),
  create_time datetime,
  PRIMARY KEY (group_id, user_code)
);

-- net/evnerix/platform/system/po/RoleInfo.java
CREATE TABLE IF NOT EXISTS F_ROLE_INFO (
  ROLE_CODE varchar(64) NOT NULL,
  ROLE_NAME varchar(255),
  ROLE_TYPE varchar(255),
  TOP_UNIT varchar(255),
  APPLICATION_ID varchar(255),
  ROLE_DESC text,
  CREATOR varchar(255),
  CREATE_TIME datetime,
  LAST_UPDATOR varchar(255),
  LAST_UPDATE_TIME datetime,
  PRIMARY KEY (ROLE_CODE)
);

-- net/evnerix/platform/system/po/UnitInfo.java
CREATE TABLE IF NOT EXISTS F_UNIT_INFO (
  UNIT_CODE varchar(64) NOT NULL,
  TOP_UNIT varchar(255),
  PARENT_UNIT varchar(255),
  UNIT_PATH text,
  UNIT_TYPE varchar(255),
  UNIT_STATUS varchar(255),
  UNIT_NAME varchar(255),
  SOCIAL_CREDIT_ID varchar(255),
  ENGLISH_NAME varchar(255),
  UNIT_SHORT_NAME varchar(255),
  UNIT_WORD varchar(255),
  UNIT_TAG varchar(255),
  UNIT_ORDER bigint,
  UNIT_GRADE bigint,
  DEP_NO varchar(255),
  UNIT_DESC text,
  creator varchar(255),
  CREATE_TIME datetime,
  last_updator varchar(255),
  LAST_UPDATE_TIME datetime,
  PRIMARY KEY (UNIT_CODE)
);

-- net/evnerix/platform/system/po/TenantInfo.java
CREATE TABLE IF NOT EXISTS f_tenant_info (
  top_unit varchar(64) NOT NULL,
  tenant_name varchar(255),
  tenant_route varchar(255),
  own_user varchar(255),
  tenant_status varchar(255),
  tenant_desc text,
  use_limit_time datetime,
  tenant_fee bigint,
  service_number_limit bigint,
  app_number_limit bigint,
  file_space_limit bigint,
  FILE_SPACE_SIZE bigint,
  FILE_SPACE_STAT_TIME datetime,
  data_space_limit bigint,
  user_number_limit bigint,
  unit_number_limit bigint,
  gateway_url text,
  LOGO_FILE_ID varchar(255),
  creator varchar(255),
  create_time datetime,
  last_updator varchar(255),
  last_update_time datetime,
  PRIMARY KEY (top_unit)
);

-- net/evnerix/platform/system/po/VerifyCode.java
CREATE TABLE IF NOT EXISTS f_verify_code (
  VERIFY_ID varchar(64) NOT NULL,
  RAND_CODE varchar(255),
  SEND_TIME datetime,
  SEND_PARAMS text,
  PRIMARY KEY (VERIFY_ID)
);

-- net/evnerix/platform/file/po/FileStoreInfo.java
CREATE TABLE IF NOT EXISTS F_file_store_info (
  file_md5 varchar(64) NOT NULL,
  file_store_path text,
  file_size bigint,
  file_reference_count int,
  is_temp char(1),
  create_time datetime,
  PRIMARY KEY (file_md5)
);

-- published APIs (the published twin of F_OPT_API_DRAFT), named in the SQL of RolePowerDao and ModuleInfoDao
CREATE TABLE IF NOT EXISTS F_OPT_API_INFO (
  OPT_API_ID varchar(64) NOT NULL,
  OPT_NAME varchar(255),
  TOP_UNIT varchar(255),
  APPLICATION_ID varchar(255),
  MODULE_ID varchar(255),
  OPT_DESC text,
  route_url text,
  OPT_ORDER bigint,
  data_opt_desc_json longtext,
  EXT_PROPS longtext,
  schema_props longtext,
  task_type varchar(255),
  task_Cron varchar(255),
  last_run_time datetime,
  next_run_time datetime,
  opt_status varchar(255),
  publish_time datetime,
  EXIT_WHEN_ERROR char(1),
  BUFFER_FRESH_PERIOD int,
  buffer_fresh_period_type int,
  log_level int,
  is_deleted char(1),
  async_run char(1),
  request_body_type text,
  FALL_BACK_LEVEL varchar(255),
  api_tag varchar(255),
  fake_data text,
  creator varchar(255),
  last_updator varchar(255),
  CREATE_TIME datetime,
  LAST_UPDATE_TIME datetime,
  SOURCE_ID varchar(255),
  PRIMARY KEY (OPT_API_ID)
);


-- net/evnerix/platform/file/po/FileInfo.java
CREATE TABLE IF NOT EXISTS F_file_info (
  file_id varchar(64) NOT NULL,
  file_md5 varchar(255),
  file_name varchar(255),
  file_type varchar(255),
  file_size bigint,
  file_state varchar(255),
  file_catalog varchar(255),
  file_desc text,
  file_owner varchar(255),
  file_unit varchar(255),
  folder_id varchar(255),
  library_id varchar(255),
  top_unit varchar(255),
  application_id varchar(255),
  module_id varchar(255),
  opt_tag varchar(255),
  preview_file_md5 varchar(255),
  preview_type varchar(255),
  download_times bigint,
  creator varchar(255),
  create_time datetime,
  PRIMARY KEY (file_id)
);

-- net/evnerix/platform/file/po/FileFolderInfo.java
CREATE TABLE IF NOT EXISTS F_file_folder_info (
  folder_id varchar(64) NOT NULL,
  library_id varchar(255),
  parent_folder varchar(255),
  folder_name varchar(255),
  read_power varchar(255),
  write_power varchar(255),
  creator varchar(255),
  create_time datetime,
  last_updator varchar(255),
  last_update_time datetime,
  PRIMARY KEY (folder_id)
);

-- net/evnerix/platform/file/po/FileDownloadAuth.java
CREATE TABLE IF NOT EXISTS F_file_download_auth (
  file_id varchar(64) NOT NULL,
  user_code varchar(64) NOT NULL,
  auth_time datetime,
  author varchar(255),
  auth_desc text,
  PRIMARY KEY (file_id, user_code)
);

-- net/evnerix/platform/foundation/po/SystemNotice.java
CREATE TABLE IF NOT EXISTS F_SYSTEM_NOTICE (
  NOTICE_ID varchar(64) NOT NULL,
  USER_CODE varchar(64) NOT NULL,
  TOP_UNIT varchar(255),
  APPLICATION_ID varchar(255),
  MODULE_ID varchar(255),
  OPT_METHOD varchar(255),
  OPT_TAG varchar(255),
  SEND_TYPE varchar(255),
  MSG_SUBJECT varchar(255),
  MSG_CONTENT text,
  CONTENT_TYPE text,
  EXTRA_PARAMS text,
  NOTICE_STATUS varchar(255),
  CREATOR varchar(255),
  CREATE_TIME datetime,
  NOTICE_TIME datetime,
  PRIMARY KEY (NOTICE_ID, USER_CODE)
);

-- net/evnerix/platform/foundation/po/WorkCalendar.java
CREATE TABLE IF NOT EXISTS F_WORK_CALENDAR (
  TOP_UNIT varchar(64) NOT NULL,
  WORK_DAY datetime NOT NULL,
  DAY_TYPE varchar(255),
  DAY_DESC text,
  PRIMARY KEY (TOP_UNIT, WORK_DAY)
);


-- net/evnerix/platform/page/po/PageDraft.java
CREATE TABLE IF NOT EXISTS f_page_draft (
  page_id varchar(64) NOT NULL,
  page_Name varchar(255),
  module_ID varchar(255),
  APPLICATION_ID varchar(255),
  TOP_UNIT varchar(255),
  Model_Comment text,
  APP_PAGE_DEFINITION longtext,
  PAGE_DEFINITION longtext,
  DATA_STRUCTURE longtext,
  publish_time datetime,
  PAGE_TAG varchar(255),
  IS_DELETED char(1),
  SOURCE_ID varchar(255),
  last_updator varchar(255),
  last_update_time datetime,
  PRIMARY KEY (page_id)
);

-- net/evnerix/platform/page/po/PageDefine.java
CREATE TABLE IF NOT EXISTS f_page_define (
  page_id varchar(64) NOT NULL,
  page_Name varchar(255),
  module_ID varchar(255),
  APPLICATION_ID varchar(255),
  TOP_UNIT varchar(255),
  Model_Comment text,
  APP_PAGE_DEFINITION longtext,
  PAGE_DEFINITION longtext,
  DATA_STRUCTURE longtext,
  publish_time datetime,
  PAGE_TAG varchar(255),
  IS_DELETED char(1),
  SOURCE_ID varchar(255),
  last_updator varchar(255),
  last_update_time datetime,
  PRIMARY KEY (page_id)
);

-- net/evnerix/platform/pm/po/HelpDoc.java
CREATE TABLE IF NOT EXISTS F_HELP_DOC (
  DOC_ID varchar(64) NOT NULL,
  APPLICATION_ID varchar(255),
  DOC_TITLE varchar(255),
  PARENT_DOC_ID varchar(255),
  DOC_FILE longtext,
  TOP_UNIT varchar(255),
  MODULE_ID varchar(255),
  OWNER_USER varchar(255),
  OPEN_EDIT char(1),
  doc_order int,
  last_updator varchar(255),
  last_update_time datetime,
  PRIMARY KEY (DOC_ID)
);

-- net/evnerix/platform/resource/po/DataCheckRule.java
CREATE TABLE IF NOT EXISTS F_DATA_CHECK_RULE (
  RULE_ID varchar(64) NOT NULL,
  RULE_NAME varchar(255),
  RULE_FORMULA text,
  FAULT_MESSAGE varchar(255),
  TOP_UNIT varchar(255),
  SOURCE_ID varchar(255),
  LAST_UPDATOR varchar(255),
  LAST_UPDATE_TIME datetime,
  PRIMARY KEY (RULE_ID)
);
ALTER TABLE F_DATA_CHECK_RULE ADD COLUMN IF NOT EXISTS RULE_FORMULA text;
ALTER TABLE F_DATA_CHECK_RULE ADD COLUMN IF NOT EXISTS FAULT_MESSAGE varchar(255);

-- net/evnerix/platform/dde/po/OptApiDraft.java
CREATE TABLE IF NOT EXISTS F_OPT_API_DRAFT (
  OPT_API_ID varchar(64) NOT NULL,
  OPT_NAME varchar(255),
  TOP_UNIT varchar(255),
  APPLICATION_ID varchar(255),
  MODULE_ID varchar(255),
  OPT_DESC text,
  route_url text,
  OPT_ORDER bigint,
  data_opt_desc_json longtext,
  EXT_PROPS longtext,
  schema_props longtext,
  task_type varchar(255),
  task_Cron varchar(255),
  last_run_time datetime,
  next_run_time datetime,
  opt_status varchar(255),
  publish_time datetime,
  EXIT_WHEN_ERROR char(1),
  BUFFER_FRESH_PERIOD int,
  buffer_fresh_period_type int,
  log_level int,
  is_deleted char(1),
  async_run char(1),
  request_body_type text,
  FALL_BACK_LEVEL varchar(255),
  api_tag varchar(255),
  fake_data text,
  creator varchar(255),
  last_updator varchar(255),
  CREATE_TIME datetime,
  LAST_UPDATE_TIME datetime,
  SOURCE_ID varchar(255),
  PRIMARY KEY (OPT_API_ID)
);

-- net/evnerix/platform/foundation/po/OptFlowNoInfo.java
CREATE TABLE IF NOT EXISTS F_OPT_FLOW_NO_INFO (
  OWNER_CODE varchar(64) NOT NULL,
  CODE_CODE varchar(64) NOT NULL,
  CUR_NO bigint,
  LAST_CODE_DATE datetime,
  PRIMARY KEY (OWNER_CODE, CODE_CODE)
);

-- net/evnerix/platform/workflow/po/FlowInfo.java (version 0 is the draft)
CREATE TABLE IF NOT EXISTS f_flow_define (
  FLOW_CODE varchar(64) NOT NULL,
  VERSION bigint NOT NULL,
  FLOW_NAME varchar(255),
  FLOW_DESC text,
  FLOW_STATE char(1),
  FLOW_JSON_DESC longtext,
  MODULE_ID varchar(64),
  APPLICATION_ID varchar(64),
  TOP_UNIT varchar(64),
  SOURCE_ID varchar(64),
  EXPIRE_CALL_API varchar(64),
  IS_DELETED char(1),
  last_updator varchar(64),
  last_update_time datetime,
  PRIMARY KEY (FLOW_CODE, VERSION)
);

-- net/evnerix/platform/workflow/po/FlowInstance.java
CREATE TABLE IF NOT EXISTS f_flow_instance (
  FLOW_INST_ID varchar(64) NOT NULL,
  FLOW_CODE varchar(64),
  VERSION bigint,
  FLOW_OPT_ID varchar(255),
  FLOW_OPT_TAG varchar(255),
  FLOW_OPT_NAME varchar(255),
  INST_STATE char(1),
  USER_CODE varchar(64),
  UNIT_CODE varchar(64),
  APPLICATION_ID varchar(64),
  TOP_UNIT varchar(64),
  PARENT_FLOW_INST_ID varchar(64),
  PARENT_NODE_INST_ID varchar(64),
  CREATE_TIME datetime,
  last_update_time datetime,
  PRIMARY KEY (FLOW_INST_ID)
);

-- net/evnerix/platform/workflow/po/NodeInstance.java
CREATE TABLE IF NOT EXISTS f_node_instance (
  NODE_INST_ID varchar(64) NOT NULL,
  FLOW_INST_ID varchar(64),
  NODE_ID varchar(64),
  NODE_CODE varchar(64),
  NODE_NAME varchar(255),
  NODE_STATE char(1),
  INST_TYPE char(1),
  RUN_TOKEN varchar(255),
  PREV_NODE_INST_ID varchar(64),
  UNIT_CODE varchar(64),
  USER_CODE varchar(64),
  ROLE_TYPE varchar(8),
  ROLE_CODE varchar(255),
  STAGE_CODE varchar(64),
  GRANTOR varchar(64),
  NODE_PARAM text,
  NODE_OPT_TAG varchar(255),
  NODE_OPT_DESC text,
  CREATE_TIME datetime,
  last_updator varchar(64),
  last_update_time datetime,
  PRIMARY KEY (NODE_INST_ID)
);

-- net/evnerix/platform/workflow/po/FlowVariable.java
CREATE TABLE IF NOT EXISTS f_flow_variable (
  FLOW_INST_ID varchar(64) NOT NULL,
  RUN_TOKEN varchar(255) NOT NULL,
  VAR_NAME varchar(64) NOT NULL,
  VAR_TYPE char(1),
  VAR_VALUE text,
  PRIMARY KEY (FLOW_INST_ID, RUN_TOKEN, VAR_NAME)
);

-- net/evnerix/platform/workflow/po/FlowWorkTeam.java
CREATE TABLE IF NOT EXISTS f_flow_work_team (
  FLOW_INST_ID varchar(64) NOT NULL,
  ROLE_CODE varchar(64) NOT NULL,
  USER_CODE varchar(64) NOT NULL,
  RUN_TOKEN varchar(255),
  PRIMARY KEY (FLOW_INST_ID, ROLE_CODE, USER_CODE)
);

-- net/evnerix/platform/workflow/po/FlowOrganize.java
CREATE TABLE IF NOT EXISTS f_flow_organize (
  FLOW_INST_ID varchar(64) NOT NULL,
  ROLE_CODE varchar(64) NOT NULL,
  UNIT_CODE varchar(64) NOT NULL,
  PRIMARY KEY (FLOW_INST_ID, ROLE_CODE, UNIT_CODE)
);

-- net/evnerix/platform/system/po/ApiClient.java
CREATE TABLE IF NOT EXISTS F_API_CLIENT (
  CLIENT_ID varchar(64) NOT NULL,
  CLIENT_SECRET_HASH varchar(255),
  CLIENT_NAME varchar(255),
  CLIENT_DESC text,
  TOP_UNIT varchar(255),
  APPLICATION_ID varchar(255),
  BOUND_ROLE_CODE varchar(255),
  STATUS varchar(255),
  CREATE_TIME datetime,
  LAST_UPDATE_TIME datetime,
  PRIMARY KEY (CLIENT_ID)
);

-- net/evnerix/platform/dde/po/CallApiLog.java
CREATE TABLE IF NOT EXISTS F_CALL_API_LOG (
  LOG_ID varchar(64) NOT NULL,
  TASK_ID varchar(64),
  APPLICATION_ID varchar(64),
  MODULE_ID varchar(64),
  TOP_UNIT varchar(64),
  API_TYPE int,
  RUN_TYPE varchar(255),
  RUNNER varchar(255),
  REQUEST_IP varchar(64),
  REQUEST_PARAMS text,
  RUN_BEGIN_TIME datetime,
  RUN_END_TIME datetime,
  SUCCESS_PIECES int,
  ERROR_PIECES int,
  OTHER_MESSAGE text,
  PRIMARY KEY (LOG_ID)
);

-- net/evnerix/platform/dde/po/CallApiLogDetail.java
CREATE TABLE IF NOT EXISTS F_CALL_API_LOG_DETAIL (
  LOG_ID varchar(64) NOT NULL,
  STEP_NO int NOT NULL,
  OPT_NODE_ID varchar(64),
  LOG_TYPE varchar(16),
  LOG_INFO text,
  SUCCESS_PIECES int,
  ERROR_PIECES int,
  RUN_BEGIN_TIME datetime,
  RUN_END_TIME datetime,
  PRIMARY KEY (LOG_ID, STEP_NO)
);

-- net/evnerix/platform/resource/po/I18nMessage.java
CREATE TABLE IF NOT EXISTS F_I18N_MESSAGE (
  APPLICATION_ID varchar(64) NOT NULL,
  MSG_KEY varchar(255) NOT NULL,
  MSG_VALUE text,
  LAST_UPDATOR varchar(255),
  LAST_UPDATE_TIME datetime,
  PRIMARY KEY (APPLICATION_ID, MSG_KEY)
);

-- net/evnerix/platform/resource/po/MetaTable.java (and the columns MetaTableDao's listing reads)
CREATE TABLE IF NOT EXISTS F_META_TABLE (
  TABLE_ID varchar(64) NOT NULL,
  SERVICE_ID varchar(64),
  TABLE_NAME varchar(255),
  TABLE_LABEL_NAME varchar(255),
  TABLE_COMMENT text,
  TABLE_TYPE varchar(8),
  ACCESS_TYPE varchar(8),
  WORKFLOW_OPT_TYPE varchar(8),
  UPDATE_CHECK_TIMESTAMP varchar(8),
  OBJECT_TITLE varchar(255),
  FULLTEXT_SEARCH varchar(8),
  WRITE_OPT_LOG varchar(8),
  DELETE_TAG_FIELD varchar(64),
  CHECK_VERSION_FIELD varchar(64),
  TABLE_SUMMARY text,
  RECORDER varchar(64),
  RECORD_DATE datetime,
  PRIMARY KEY (TABLE_ID)
);

-- net/evnerix/platform/resource/po/MetaColumn.java
CREATE TABLE IF NOT EXISTS F_META_COLUMN (
  TABLE_ID varchar(64) NOT NULL,
  COLUMN_NAME varchar(64) NOT NULL,
  FIELD_LABEL_NAME varchar(255),
  COLUMN_COMMENT text,
  COLUMN_ORDER int,
  FIELD_TYPE varchar(32),
  COLUMN_TYPE varchar(32),
  COLUMN_LENGTH int,
  SCALE int,
  MANDATORY varchar(8),
  PRIMARY_KEY varchar(8),
  DEFAULT_VALUE varchar(255),
  LAZY_FETCH varchar(8),
  REFERENCE_TYPE varchar(8),
  REFERENCE_DATA text,
  CHECK_RULE_ID varchar(64),
  CHECK_RULE_PARAMS text,
  AUTO_CREATE_RULE varchar(8),
  AUTO_CREATE_PARAM varchar(255),
  AUTO_CREATE_CONDITION varchar(255),
  SENSITIVE_TYPE varchar(32),
  PRIMARY KEY (TABLE_ID, COLUMN_NAME)
);

-- net/evnerix/platform/resource/po/TableStruct.java
CREATE TABLE IF NOT EXISTS F_TABLE_STRUCT (
  TABLE_ID varchar(64) NOT NULL,
  service_id varchar(64),
  COLUMN_FIELD_JSON longtext,
  TABLE_COMMENT text,
  TABLE_LABEL_NAME varchar(255),
  TABLE_NAME varchar(255),
  TABLE_TYPE varchar(8),
  VIEW_SQL text,
  PUBLISH_STATUS varchar(8),
  last_updator varchar(64),
  LAST_UPDATE_TIME datetime,
  SOURCE_ID varchar(64),
  PRIMARY KEY (TABLE_ID)
);
