// Stand-in of the platform: the operation log service.
package kd.bos.log.api;

import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public interface ILogService {
    void addLog(AppLogInfo info);

    /** Writes a row of t_log_app. */
    final class Impl implements ILogService {
        @Override
        public void addLog(AppLogInfo info) {
            DB.execute(DBRoute.meta, "insert into t_log_app (fuserid, fbizappid, fbizobjid, forgid, foptime,"
                    + " fclienttype, fclientip, fopname, fopdesc) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{info.userID, info.bizAppID, info.bizObjID, info.orgID,
                        info.opTime == null ? null : new Timestamp(info.opTime.getTime()),
                        info.clientType, info.clientIP, info.opName, info.opDescription});
        }
    }
}
