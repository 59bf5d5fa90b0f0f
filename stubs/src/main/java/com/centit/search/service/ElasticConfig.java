/*
 * Stand-in for the search library's server settings (outside library, not served by any
 * registry): where the Elasticsearch server is.
 */
package com.centit.search.service;

import lombok.Data;

@Data
public class ElasticConfig {
    private String serverUrl;
    private String username;
    private String password;
}
