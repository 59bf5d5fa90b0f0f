/*
 * Maps one row of F_COMPILE_PROBLEMS, a problem found while compiling a page, API or workflow, to
 * a plain Java object. The ORM persists it through the column annotations, and Swagger documents
 * it through the schema annotations. The row points at the object with the problem through a type
 * code plus an id rather than a foreign-key mapping, and it also carries the owning application
 * id. Getters and setters store values unchecked, while equals and hashCode compare and hash all
 * nine fields, key included.
 */
package net.evnerix.platform.application.po;

import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Date;

/**
 * 编译问题列
 * 页面、API、工作流编译错误
 * 错误级别、错误原因
 */
@Entity
@Table(name = "F_COMPILE_PROBLEMS")
@Schema(title = "编译问题列", description = "页面、API、工作流编译错误")
public class CompileProblems implements Serializable {

    /**
     * Fixed so that serialized forms stay compatible while the fields do.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Generated by the UUID22 strategy on the NEW occasion, so callers can save a new problem
     * without assigning its key.
     */
    @Id
    @Column(name = "problem_id")
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    @Schema(title = "主键", description = "主键")
    private String problemId;

    /**
     * Per the schema, 1 means workflow, 2 page design and 3 API gateway; the field is a String, so
     * compare with "1" and not the number, and nothing rejects other codes.
     */
    @Column(name = "problem_type")
    @Schema(title = "关联表类型 1：工作流 2：页面设计 3：api网关", description = "关联表类型 1：工作流 2：页面设计 3：api网关")
    private String problemType;

    /**
     * Together with problemType this identifies the compiled object; the id alone does not say
     * which table to look in.
     */
    @Column(name = "relation_id")
    @Schema(title = "关联表(对象)id", description = "关联表id")
    private String relationId;

    @Column(name = "APPLICATION_ID")
    @Schema(title = "业务系统ID", description = "应用id")
    private String applicationId;

    /**
     * The schema lists warning, error and fatal error as levels, but no codes for them are fixed
     * here, so any string is stored.
     */
    @Column(name = "problem_level")
    @Schema(title = "问题等级", description = "警告、错误、致命错误")
    private String problemLevel;

    @Column(name = "problem_location")
    @Schema(title = "问题定位", description = "问题类型")
    private String problemLocation;

    @Column(name = "problem_content")
    @Schema(title = "问题描述", description = "问题描述")
    private String problemContent;

    /**
     * State and checkTime are separate fields; no method here changes one when the other is set.
     */
    @Column(name = "problem_state")
    @Schema(title = "问题状态", description = "问题状态")
    private String problemState;

    /**
     * Date is mutable and the getter hands out the stored instance, so a caller that changes it
     * changes this entity too.
     */
    @Column(name = "check_time")
    @Schema(title = "检查时间", description = "检查时间")
    private Date checkTime;


    /**
     * Getters return stored values directly; equals, hashCode and toString call them, so a
     * subclass that overrides a getter changes those results as well.
     */
    public String getProblemId() {
        return problemId;
    }

    public String getProblemType() {
        return problemType;
    }

    public String getRelationId() {
        return relationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getProblemLevel() {
        return problemLevel;
    }

    public String getProblemLocation() {
        return problemLocation;
    }

    public String getProblemContent() {
        return problemContent;
    }

    public String getProblemState() {
        return problemState;
    }

    public Date getCheckTime() {
        return checkTime;
    }

    /**
     * Setters store any value, null included, with no checks.
     */
    public void setProblemId(final String problemId) {
      this.problemId = problemId;
    }

    public void setProblemType(final String problemType) {
      this.problemType = problemType;
    }

    public void setRelationId(final String relationId) {
      this.relationId = relationId;
    }

    public void setApplicationId(final String applicationId) {
      this.applicationId = applicationId;
    }

    public void setProblemLevel(final String problemLevel) {
      this.problemLevel = problemLevel;
    }

    public void setProblemLocation(final String problemLocation) {
      this.problemLocation = problemLocation;
    }

    public void setProblemContent(final String problemContent) {
      this.problemContent = problemContent;
    }

    public void setProblemState(final String problemState) {
      this.problemState = problemState;
    }

    public void setCheckTime(final Date checkTime) {
      this.checkTime = checkTime;
    }

    /**
     * Equal when all nine fields match under null-safe comparison, the key included; two problems
     * with the same text for the same object but different keys are unequal.
     */
    @Override
    public boolean equals(final Object o) {
      if (o == this) return true;
      if (!(o instanceof CompileProblems)) return false;
      final CompileProblems other = (CompileProblems) o;
      // Calling canEqual on the other side keeps the relation symmetric with subclasses that
      // narrow it.
      if (!other.canEqual((Object) this)) return false;
      final Object this$problemId = this.getProblemId();
      final Object other$problemId = other.getProblemId();
      // A null on this side matches only a null on the other; otherwise String or Date equals
      // decides, and the first difference returns false.
      if (this$problemId == null ? other$problemId != null : !this$problemId.equals(other$problemId)) return false;
      final Object this$problemType = this.getProblemType();
      final Object other$problemType = other.getProblemType();
      if (this$problemType == null ? other$problemType != null : !this$problemType.equals(other$problemType))
        return false;
      final Object this$relationId = this.getRelationId();
      final Object other$relationId = other.getRelationId();
      if (this$relationId == null ? other$relationId != null : !this$relationId.equals(other$relationId)) return false;
      final Object this$applicationId = this.getApplicationId();
      final Object other$applicationId = other.getApplicationId();
      if (this$applicationId == null ? other$applicationId != null : !this$applicationId.equals(other$applicationId))
        return false;
      final Object this$problemLevel = this.getProblemLevel();
      final Object other$problemLevel = other.getProblemLevel();
      if (this$problemLevel == null ? other$problemLevel != null : !this$problemLevel.equals(other$problemLevel))
        return false;
      final Object this$problemLocation = this.getProblemLocation();
      final Object other$problemLocation = other.getProblemLocation();
      if (this$problemLocation == null ? other$problemLocation != null : !this$problemLocation.equals(other$problemLocation))
        return false;
      final Object this$problemContent = this.getProblemContent();
      final Object other$problemContent = other.getProblemContent();
      if (this$problemContent == null ? other$problemContent != null : !this$problemContent.equals(other$problemContent))
        return false;
      final Object this$problemState = this.getProblemState();
      final Object other$problemState = other.getProblemState();
      if (this$problemState == null ? other$problemState != null : !this$problemState.equals(other$problemState))
        return false;
      final Object this$checkTime = this.getCheckTime();
      final Object other$checkTime = other.getCheckTime();
      if (this$checkTime == null ? other$checkTime != null : !this$checkTime.equals(other$checkTime)) return false;
      return true;
    }

    /**
     * A subclass with its own fields should override this so that it is not equal to a plain
     * CompileProblems.
     */
    protected boolean canEqual(final Object other) {
      return other instanceof CompileProblems;
    }

    @Override
    public int hashCode() {
      // Starts at 1, and for each field in declaration order multiplies by 59 then adds the
      // field's hash, or 43 when null, wrapping on overflow; an all-null instance begins 1*59+43 =
      // 102, then 102*59+43 = 6061.
      final int PRIME = 59;
      int result = 1;
      final Object $problemId = this.getProblemId();
      // Since every field is hashed, changing any of them while the instance sits in a hash-based
      // collection makes it impossible to find there.
      result = result * PRIME + ($problemId == null ? 43 : $problemId.hashCode());
      final Object $problemType = this.getProblemType();
      result = result * PRIME + ($problemType == null ? 43 : $problemType.hashCode());
      final Object $relationId = this.getRelationId();
      result = result * PRIME + ($relationId == null ? 43 : $relationId.hashCode());
      final Object $applicationId = this.getApplicationId();
      result = result * PRIME + ($applicationId == null ? 43 : $applicationId.hashCode());
      final Object $problemLevel = this.getProblemLevel();
      result = result * PRIME + ($problemLevel == null ? 43 : $problemLevel.hashCode());
      final Object $problemLocation = this.getProblemLocation();
      result = result * PRIME + ($problemLocation == null ? 43 : $problemLocation.hashCode());
      final Object $problemContent = this.getProblemContent();
      result = result * PRIME + ($problemContent == null ? 43 : $problemContent.hashCode());
      final Object $problemState = this.getProblemState();
      result = result * PRIME + ($problemState == null ? 43 : $problemState.hashCode());
      final Object $checkTime = this.getCheckTime();
      result = result * PRIME + ($checkTime == null ? 43 : $checkTime.hashCode());
      return result;
    }

    @Override
    public String toString() {
      // Prints all nine fields in declaration order, with null shown as null; checkTime uses
      // Date.toString and so depends on the default time zone.
      return "CompileProblems(problemId=" + this.getProblemId() + ", problemType=" + this.getProblemType() + ", relationId=" + this.getRelationId() + ", applicationId=" + this.getApplicationId() + ", problemLevel=" + this.getProblemLevel() + ", problemLocation=" + this.getProblemLocation() + ", problemContent=" + this.getProblemContent() + ", problemState=" + this.getProblemState() + ", checkTime=" + this.getCheckTime() + ")";
    }
}
