/*
 * Holds a 1-based page number and a page size; DefaultJdbcExecutor fills total and data directly.
 */
package shz.jdbc;

import java.util.List;

public class PageInfo<T> {
    final int pageNum;
    final int pageSize;
    long total;
    List<T> data;

    public PageInfo(int pageNum, int pageSize) {
        this.pageNum = pageNum;
        this.pageSize = pageSize;
    }

    public long getTotal() {
        return total;
    }

    public List<T> getData() {
        return data;
    }
}
