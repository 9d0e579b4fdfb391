/*
 * Request-side paging parameters that default to page 1 of 10 rows, plus a response holder for the
 * total and list.
 */
package shz.mpjdbc.page;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import shz.jdbc.PageInfo;

public class SpecialPageVo {
    private int pageNum = 1;
    private int pageSize = 10;

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Each call makes a fresh PageInfo, so one SpecialPageVo can seed several queries.
     */
    public <T> PageInfo<T> toPageInfo() {
        return new PageInfo<>(pageNum, pageSize);
    }

    public static class Vo<T> {
        private long total;
        private List<T> list;

        @SuppressWarnings("unchecked")
        public static <T, VO> Vo<VO> of(PageInfo<T> pageInfo, Function<T, VO> mapper) {
            final Vo<VO> vo = new Vo<>();
            vo.total = pageInfo.getTotal();
            // With no mapper, the page's own list is reused under an unchecked cast; with a
            // mapper, data must already be filled, or the stream call fails on null.
            vo.list = mapper == null ? (List<VO>) pageInfo.getData() : pageInfo.getData().stream().map(mapper).collect(Collectors.toList());
            return vo;
        }

        public long getTotal() {
            return total;
        }

        public List<T> getList() {
            return list;
        }
    }
}
