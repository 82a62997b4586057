// Stand-in of the platform: the metadata log service.
package kd.bos.service.metadata;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public interface MetadataLogService {
    void addMetaLog(String formId, String number, String logType, long fid, String metaType);

    /** Writes a row of t_meta_log, created now. */
    final class Impl implements MetadataLogService {
        @Override
        public void addMetaLog(String formId, String number, String logType, long fid, String metaType) {
            DB.execute(DBRoute.meta, "insert into t_meta_log (fid, fformid, fnumber, flogtype, fmetatype, fcreatetime)"
                    + " values (?, ?, ?, ?, ?, current_timestamp)", new Object[]{fid, formId, number, logType, metaType});
        }
    }
}
