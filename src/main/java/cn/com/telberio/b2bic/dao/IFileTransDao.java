/*
 * Declares storage of file-transfer records by serial number: insert a record, update its status,
 * its signature data, or its final status with timings, look one up by serial number, and delete
 * records older than a cutoff.
 */
package cn.com.telberio.b2bic.dao;

import cn.com.telberio.b2bic.vo.FileTransVo;

import java.sql.SQLException;
import java.util.Date;

public interface IFileTransDao
{
    /**
     * 插入数据
     */
    void insert(FileTransVo vo) throws SQLException;

    /**
     * 更新状态
     */
    void updateStatus(FileTransVo vo) throws SQLException;

    /**
     * 更新签名信息
     */
    void updateSignData(FileTransVo vo) throws SQLException;

    /**
     * 更新状态、用时
     */
    void updateAllStatus(FileTransVo vo) throws SQLException;

    /**
     * 根据流水号查询状态。
     */
    FileTransVo queryStsBySn(String sn) throws SQLException;
    
    /**
     * 删除历史流水
     */
    void deleteHistory(Date deadline) throws SQLException;
    
}
