/*
 * MyBatis-Plus base entity that supplies id, audit and status columns to subclasses; the example
 * test expects audit fields to be filled with the current user's id unless already set.
 */
package shz.mpjdbc;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;

import java.time.LocalDateTime;

public class BaseEntity<ID> {
    /**
     * With IdType.INPUT the id is not generated by the database; the test expects an unset id
     * above 100, from the example's counter.
     */
    @TableId(type = IdType.INPUT)
    public ID id;
    /**
     * INSERT fill fields are filled by MyBatis-Plus on insert; UPDATE fill fields are filled on
     * update.
     */
    @TableField(fill = FieldFill.INSERT)
    public LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT)
    public ID createId;
    @TableField(fill = FieldFill.UPDATE)
    public LocalDateTime updateTime;
    @TableField(fill = FieldFill.UPDATE)
    public ID updateId;
    public String remark;
    public Integer state;
    public Integer version;
    public Integer delFlag;
}
