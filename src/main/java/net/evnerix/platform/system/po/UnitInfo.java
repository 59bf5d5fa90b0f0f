/*
 * Describes one organizational unit as a row of table F_UNIT_INFO, with Lombok generating
 * accessors, equals, hashCode and toString, and Swagger annotations documenting each field for the
 * API. Units form a tree through the tenant's top unit, the parent unit and a stored path string;
 * the class only holds data and keeps none of these links consistent itself.
 */
package net.evnerix.platform.system.po;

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
@Table(name = "F_UNIT_INFO")
@Schema(title = "机构信息")
@Data
public class UnitInfo{

    /**
     * Primary key, supplied by the ORM's random-id generator using the parameter string as
     * written.
     */
    @Id
    @Column(name = "UNIT_CODE")
    @Schema(title = "机构代码")
    @ValueGenerator(strategy = GeneratorType.RANDOM_ID, value = "7:D")
    private String unitCode;

    @Column(name = "TOP_UNIT")
    @Schema(title = "租户顶级机构")
    private String topUnit;

    @Column(name = "PARENT_UNIT")
    @Schema(title = "上级机构")
    private String parentUnit;

    /**
     * Together with topUnit and parentUnit this path encodes the unit's place in the tree; nothing
     * here checks that the three agree.
     */
    @Column(name = "UNIT_PATH")
    @Schema(title = "机构层级关系树")
    private String unitPath;

    /**
     * The DictionaryMap annotation has the framework translate this code through the UnitType
     * dictionary into a unitTypeText property, which is not declared as a field here.
     */
    @Column(name = "UNIT_TYPE")
    @Schema(title = "机构类别")
    @DictionaryMap(value = "UnitType", fieldName = "unitTypeText")
    private String unitType;

    @Column(name = "UNIT_STATUS")
    @Schema(title = "机构状态", description = "是否生效 T:生效 F:失效 A:新建可以删除")
    private String unitStatus;

    @Column(name = "UNIT_NAME")
    @Schema(title = "机构名称")
    private String unitName;

    @Column(name = "SOCIAL_CREDIT_ID")
    @Schema(title = "统一社会信用代码")
    private String socialCreditId;

    @Column(name = "ENGLISH_NAME")
    @Schema(title = "英文名(外文名）")
    private String englishName;

    @Column(name = "UNIT_SHORT_NAME")
    @Schema(title = "机构简称")
    private String unitShortName;

    @Column(name = "UNIT_WORD")
    @Schema(title = "机构自定义编码, 用于LDAP绑定")
    private String unitWord;

    @Column(name = "UNIT_TAG")
    @Schema(title = "机构标记", description = "用户第三方系统管理")
    private String unitTag;

    /**
     * Order and grade use the Long wrapper, so an unset value stays null instead of becoming zero.
     */
    @Column(name = "UNIT_ORDER")
    @Schema(title = "机构排序")
    private Long unitOrder;

    @Column(name = "UNIT_GRADE")
    @Schema(title = "机构等级")
    private Long unitGrade;

    @Column(name = "DEP_NO")
    @Schema(title = "机构编码", description = "组织机构代码：")
    private String depNo;

    @Column(name = "UNIT_DESC")
    @Schema(title = "机购描述")
    private String unitDesc;
    /**
     * Audit fields for the creator and last updater with their times; this class sets none of them
     * itself.
     */
    @Column(name="creator")
    @Schema(title = "创建人")
    private String creator;
    @Column(name="CREATE_TIME")
    @Schema(title = "创建时间")
    private Date createTime;
    @Column(name="last_updator")
    @Schema(title = "最后更新人员")
    private String lastUpdator;
    @Column(name="LAST_UPDATE_TIME")
    @Schema(title = "更新时间")
    private Date lastUpdateTime;
}
