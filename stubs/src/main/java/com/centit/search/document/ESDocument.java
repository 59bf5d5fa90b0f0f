/*
 * Stand-in for com.centit.search.document.ESDocument (outside library, not served by any
 * registry): an object that can be indexed.
 */
package com.centit.search.document;

import com.alibaba.fastjson2.JSONObject;

public interface ESDocument {
    String obtainDocumentId();

    JSONObject toJSONObject();
}
