/*
 * Stand-in for com.centit.support.database.utils.PageDesc (outside library, not served by any
 * registry): a page request (pageNo from 1, pageSize) and the total row count a query fills in.
 * Request parameters pageNo/pageSize bind to it through its setters.
 */
package com.centit.support.database.utils;

import lombok.Data;

@Data
public class PageDesc {
    private int pageNo;
    private int pageSize;
    private int totalRows;

    public PageDesc() {
        this(1, 20);
    }

    public PageDesc(int pageNo, int pageSize) {
        this(pageNo, pageSize, 0);
    }

    public PageDesc(int pageNo, int pageSize, int totalRows) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.totalRows = totalRows;
    }

    /** A page without limit: every row in one page. */
    public static PageDesc createNotPaging() {
        return new PageDesc(1, -1);
    }

    /** The offset of the page's first row, counting from 0. */
    public int getRowStart() {
        return pageNo > 1 && pageSize > 0 ? (pageNo - 1) * pageSize : 0;
    }
}
