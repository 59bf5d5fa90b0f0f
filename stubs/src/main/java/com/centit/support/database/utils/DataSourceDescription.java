/*
 * Stand-in for com.centit.support.database.utils.DataSourceDescription (outside library, not
 * served by any registry): where to connect to a registered database.
 */
package com.centit.support.database.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import lombok.Data;

import net.evnerix.platform.resource.po.DataService;

/**
 * Copies a data service's URL, user name and password, and opens connections with them straight
 * through DriverManager.
 */
@Data
public class DataSourceDescription {

    private String connUrl;
    private String username;
    private String password;

    public static DataSourceDescription valueOf(DataService dataService) {
        DataSourceDescription description = new DataSourceDescription();
        description.setConnUrl(dataService.getDatabaseUrl());
        description.setUsername(dataService.getUsername());
        description.setPassword(dataService.getPassword());
        return description;
    }

    Connection connect() throws SQLException {
        return DriverManager.getConnection(connUrl, username, password);
    }
}
