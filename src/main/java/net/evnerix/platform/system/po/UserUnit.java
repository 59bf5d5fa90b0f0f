/*
 * JPA entity for table F_USER_UNIT, one row per membership of a user in an organisation unit
 * within a tenant. Each row carries its relation type, station, rank and sort order. Unlike the
 * user and role link, the key is a generated id rather than the user and unit pair, so the same
 * pair can appear in more than one row. copyForm takes the placement fields from a
 * TenantMemberApply when an application or invitation becomes a membership.
 */
package net.evnerix.platform.system.po;

import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

import net.evnerix.platform.framework.dictionary.DictionaryMap;

@Entity
@Data
@Table(name = "F_USER_UNIT")
@Schema(title = "用户机构关系")
public class UserUnit {

    /**
     * Filled with a 22-character UUID form when the object is saved as new, so callers leave it
     * null on insert.
     */
    @Id
    @Column(name = "USER_UNIT_ID")
    @Schema(title = "关系ID")
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    private String userUnitId;

    @Column(name = "TOP_UNIT")
    @Schema(title = "租户")
    private String topUnit;

    @Column(name = "UNIT_CODE")
    @Schema(title = "机构代码")
    @DictionaryMap(value = "unitCode", fieldName = "unitName")
    private String unitCode;

    @Column(name = "USER_CODE")
    @Schema(title = "用户代码")
    @DictionaryMap(value = "userCode", fieldName = "userName")
    private String userCode;

    /**
     * "T" marks the user's main unit and "F" a part-time one.
     */
    @Column(name = "REL_TYPE")
    @Schema(title = "关系类型", description = "T 主机构，F 兼职")
    private String relType;

    @Column(name = "USER_STATION")
    @Schema(title = "岗位")
    private String userStation;

    @Column(name = "USER_RANK")
    @Schema(title = "职务")
    private String userRank;

    @Column(name = "POST_RANK")
    @Schema(title = "职级")
    private String postRank;

    @Column(name = "RANK_MEMO")
    @Schema(title = "职务备注")
    private String rankMemo;

    @Column(name = "USER_ORDER")
    @Schema(title = "排序号")
    private Long userOrder;

    @Column(name = "CREATOR")
    private String creator;

    @Column(name = "CREATE_TIME")
    private Date createTime;

    @Column(name = "LAST_UPDATOR")
    private String lastUpdator;

    @Column(name = "LAST_UPDATE_TIME")
    private Date lastUpdateTime;

    /**
     * 按加入租户的申请（或邀请）设置用户所在的租户、机构、岗位和职务
     */
    public void copyForm(TenantMemberApply apply) {
        // Only these six fields are taken from the application. The id, relType, userOrder,
        // rankMemo and audit fields keep their current values. relType and userOrder must be set
        // separately for a new row. apply must be non-null.
        this.userCode = apply.getUserCode();
        this.topUnit = apply.getTopUnit();
        this.unitCode = apply.getUnitCode();
        this.userStation = apply.getUserStation();
        this.userRank = apply.getUserRank();
        this.postRank = apply.getPostRank();
    }
}
