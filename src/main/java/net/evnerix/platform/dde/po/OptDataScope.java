package net.evnerix.platform.dde.po;

import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.Date;

/**
 * 操作数据权限表(OptDataScope)表实体类
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "F_OPT_DATA_SCOPE")
@Schema(title = "操作数据范围")
public class OptDataScope {
    /**
     * 操作范围代码
     */
    @Id
    @Column(name = "OPT_SCOPE_CODE")
    @Schema(title = "数据权限")
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    private String optScopeCode;

    /**
     * 数据权限名称
     */
    @Column(name = "SCOPE_NAME")
    @Schema(title = "数据权限名称")
    private String scopeName;

    /**
     * 数据范围所属的业务模块
     */
    @Column(name = "MODULE_ID")
    @Schema(title = "业务模块")
    private String moduleId;

    /**
     * 过滤条件
     */
    @Column(name = "FILTER_CONDITION")
    @Schema(title = "过滤条件", description = "条件语句，可以有的参数 [currentUser] 用户信息 [userRanks] 用户职务 " +
        "[userUnits] 用户机构代码")
    private String filterCondition;

    /**
     * 权限说明
     */
    @Column(name = "SCOPE_MEMO")
    @Schema(title = "数据权限说明", description = "数据权限说明")
    private String scopeMemo;

    /**
     * 修改人
     */
    @Column(name = "last_updator")
    @Schema(title = "修改人", description = "修改人")
    private String lastUpdator;

    /**
     * 更新时间
     */
    @Column(name = "last_update_time")
    @Schema(title = "更新时间")
    private Date lastUpdateTime;
}
