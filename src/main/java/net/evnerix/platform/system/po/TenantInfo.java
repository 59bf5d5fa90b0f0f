package net.evnerix.platform.system.po;

import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Date;

/**
 * 租户信息表 Po 对象
 */
@Entity
@Table(name="f_tenant_info")
@Schema(title = "租户信息表")
@Data
@EqualsAndHashCode
@ToString
public class TenantInfo {

    /**
     * topUnit 租户机构代码 - top_unit
     */
    @Id
    @Column(name = "top_unit")
    @Schema( title = "租户机构代码")
    @ValueGenerator(strategy = GeneratorType.RANDOM_ID, value = "7:T")
    private String topUnit;

    /**
     * tenantName 租户名称 - tenant_name
     */
    @Column(name = "tenant_name")
    @Schema( title = "租户名称")
    private String tenantName;

    /**
     * tenantRoute 租户路由 - tenant_route
     */
    @Column(name = "tenant_route")
    @Schema( title = "租户路由")
    private String tenantRoute;

    /**
     * ownUser 租户所有人 - own_user
     */
    @Column(name = "own_user")
    @Schema( title = "租户所有人")
    private String ownUser;

    /**
     * tenantStatus 租户状态 - tenant_status T-正常 F-已注销
     */
    @Column(name = "tenant_status")
    @Schema( title = "租户状态", description = "T-正常 F-已注销")
    private String tenantStatus;

    /**
     * tenantDesc 租户描述 - tenant_desc
     */
    @Column(name = "tenant_desc")
    @Schema( title = "租户描述")
    private String tenantDesc;

    /**
     * useLimitTime 使用时间限制 - use_limit_time
     */
    @Column(name = "use_limit_time")
    @Schema( title = "使用时间限制")
    private Date useLimitTime;

    /**
     * tenantFee 剩余费用 - tenant_fee
     */
    @Column(name = "tenant_fee")
    @Schema( title = "剩余费用")
    private Long tenantFee;

    /**
     * serviceNumberLimit 服务数量限制 - service_number_limit
     */
    @Column(name = "service_number_limit")
    @Schema( title = "服务数量限制")
    private Long serviceNumberLimit;

    /**
     * appNumberLimit 应用数量限制 - app_number_limit
     */
    @Column(name = "app_number_limit")
    @Schema( title = "应用数量限制")
    private Long appNumberLimit;

    /**
     * FileSpaceLimit 文件空间限制 - file_space_limit
     */
    @Column(name = "file_space_limit")
    @Schema( title = "文件空间限制")
    private Long fileSpaceLimit;

    /**
     * FileSpaceSize 文件空间大小 - file_space_size
     */
    @Column(name = "FILE_SPACE_SIZE")
    @Schema( title = "文件空间大小")
    private Long fileSpaceSize;

    /**
     * FileSpaceStatTime 文件空间统计时间 - file_space_stat_time
     */
    @Column(name = "FILE_SPACE_STAT_TIME")
    @Schema( title = "文件空间统计时间")
    private Date fileSpaceStatTime;

    /**
     * dataSpaceLimit 数据空间限制，暂未启动 - data_space_limit
     */
    @Column(name = "data_space_limit")
    @Schema( title = "数据空间限制，暂未启动")
    private Long dataSpaceLimit;

    /**
     * userNumberLimit 用户数量限制 - user_number_limit
     */
    @Column(name = "user_number_limit")
    @Schema( title = "用户数量限制")
    private Long userNumberLimit;

    /**
     * unitNumberLimit 机构数量限制 - unit_number_limit
     */
    @Column(name = "unit_number_limit")
    @Schema( title = "机构数量限制")
    private Long unitNumberLimit;

    /**
     * gatewayUrl 租户门户入口 - gateway_url
     */
    @Column(name = "gateway_url")
    @Schema( title = "租户门户入口", description = "source_url")
    private String gatewayUrl;

    /**
     * logoFileId 租户logo - logo_file_id
     */
    @Column(name = "LOGO_FILE_ID")
    @Schema( title = "租户logo文件")
    private String logoFileId;

    /**
     * creator 创建人 - creator
     */
    @Column(name = "creator")
    @Schema( title = "创建人")
    private String creator;

    /**
     * createTime 创建时间 - create_time
     */
    @Column(name = "create_time")
    @Schema( title = "创建时间")
    private Date createTime;

    /**
     * lastUpdator 更新人 - last_updator
     */
    @Column(name = "last_updator")
    @Schema( title = "更新人")
    private String lastUpdator;

    /**
     * lastUpdateTime 更新时间 - last_update_time
     */
    @Column(name = "last_update_time")
    @Schema( title = "更新时间")
    private Date lastUpdateTime;
}
