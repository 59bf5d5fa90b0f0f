/*
 * A data service record mapped to f_data_service that describes a connectable resource such as a
 * database: its address, credentials, extra properties and tenant. The service-name and
 * service-URL accessors alias the databaseName and databaseUrl columns. The database type is
 * derived from the URL and is not stored.
 */
package net.evnerix.platform.resource.po;

import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.annotation.JSONField;
import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;
import com.centit.support.database.utils.DBType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

@Data
@Entity
@Table(name = "f_data_service")
@Schema(title = "数据服务（数据库、FTP 等资源）")
public class DataService {

    @Id
    @Column(name = "SERVICE_ID")
    @Schema(title = "服务ID")
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    private String serviceId;

    /**
     * setServiceName also writes this field, so both names refer to one column.
     */
    @Column(name = "DATABASE_NAME")
    @Schema(title = "服务名称")
    private String databaseName;

    @Column(name = "SERVICE_TYPE")
    @Schema(title = "服务类型", description = "D 数据库")
    private String serviceType;

    @Column(name = "DATABASE_URL")
    @Schema(title = "服务地址", description = "数据库的 JDBC URL")
    private String databaseUrl;

    @Column(name = "USERNAME")
    @Schema(title = "用户名")
    private String username;

    /**
     * Stored in the table but left out of fastjson2 output, so the password is not included when
     * the object is serialized to JSON.
     */
    @Column(name = "PASSWORD")
    @Schema(title = "密码")
    @JSONField(serialize = false)
    private String password;

    @Column(name = "EXT_PROPS")
    @Schema(title = "扩展属性")
    private JSONObject extProps;

    @Column(name = "DATA_DESC")
    @Schema(title = "描述")
    private String dataDesc;

    @Column(name = "TOP_UNIT")
    @Schema(title = "租户")
    private String topUnit;

    @Column(name = "CREATOR")
    private String creator;

    @Column(name = "CREATE_TIME")
    private Date createTime;

    @Column(name = "LAST_UPDATE_TIME")
    private Date lastUpdateTime;

    public void setServiceName(String serviceName) {
        this.databaseName = serviceName;
    }

    public String getServiceUrl() {
        return databaseUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.databaseUrl = serviceUrl;
    }

    /**
     * Computed from the JDBC URL on each call and excluded from JSON output, so it never appears
     * as a field in serialized data.
     */
    @JSONField(serialize = false)
    public DBType getDBType() {
        return DBType.mapDBType(databaseUrl);
    }
}
