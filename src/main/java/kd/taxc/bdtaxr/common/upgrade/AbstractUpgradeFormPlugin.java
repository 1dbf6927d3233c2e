/*
 * Base for upgrade services: it gives subclasses a helper that turns an exception's stack trace
 * into text, and makes each subclass supply its own IUpgradeService and Log.
 */
package kd.taxc.bdtaxr.common.upgrade;

import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.util.ExceptionUtils;

/**
 * 升级服务基类
 */
public abstract class AbstractUpgradeFormPlugin implements IUpgradeService {

    /**
     * 税务云数据库路由
     */
    protected static final String TAXC = "taxc";

    protected String getStackTraceMessage(Exception e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }

    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();
}
