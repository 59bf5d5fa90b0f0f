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
  USER_UNIT_ID varchar(32) NOT NULL PRIMARY KEY,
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
