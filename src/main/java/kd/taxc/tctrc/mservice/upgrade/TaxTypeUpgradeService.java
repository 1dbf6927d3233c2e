/*
 * Moves the tax-type combo value FTAXTYPE of each t_tctrc_risk_definition row into rows of
 * t_tctrc_taxtypemul, the multi-select base-data table. It does this by giving
 * ComboUpgradeBaseEditUtil.upgrade a row supplier, a value extractor and three callbacks. The
 * callbacks delete a definition's new rows, blank its old column and insert its new rows, and that
 * utility decides when each one runs.
 */
package kd.taxc.tctrc.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tctrc.common.enums.TaxTypeEnum;
import kd.taxc.tctrc.common.util.ComboUpgradeBaseEditUtil;
import kd.taxc.tctrc.common.util.DBUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * 税种多选下拉框修改为多选基础资料的升级服务
 */
public class TaxTypeUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Success is set before the upgrade runs and nothing here changes it; progress and errors
        // only go into message.
        result.setSuccess(true);
        StringBuilder message = new StringBuilder(ResManager.loadKDString("==============升级TCTRC税种过程======", "TaxTypeUpgradeService_0", "taxc-tctrc-formplugin"));
        String oldField = "FTAXTYPE";
        doUpgrade(message, oldField);
        result.setLog(message.toString());
        return result;
    }

    private void doUpgrade(StringBuilder message, String oldField) {
        // An empty FTAXTYPE becomes null; any other value is passed on in its string form.
        ComboUpgradeBaseEditUtil.upgrade(this::getHistoryDataSupplier, (v) -> EmptyCheckUtils.isEmpty(v.get(oldField)) ? null : String.valueOf(v.get(oldField)), TaxTypeUpgradeService::clearNewConsumer, TaxTypeUpgradeService::clearOldConsumer, TaxTypeUpgradeService::setNewValConsumer, message);
    }


    private List<Map<String, Object>> getHistoryDataSupplier() {
        return DBUtils.query("select FID,FTAXTYPE " + " FROM  t_tctrc_risk_definition");
    }

    private static void clearOldConsumer(Map<String, Object> oldBeanMap) {
        // Blanks the old column with two spaces rather than NULL.
        DBUtils.execute("update t_tctrc_risk_definition set ftaxtype = '  ' " + " where fid = " + oldBeanMap.get("FID"));

    }

    /**
     * Each old value that TaxTypeEnum recognises gives one row (FID, new FPKID, base tax type id).
     * Unrecognised values are dropped, and nothing is inserted if none match.
     */
    private static void setNewValConsumer(Map<String, Object> pkDataMap, List<String> oldDatas, Object obj) {

        Long fid = Long.parseLong(String.valueOf(pkDataMap.get("FID")));
        List<Object[]> paramList = new ArrayList<>(10);
        for (String oldData : oldDatas) {
            TaxTypeEnum taxTypeEnum = TaxTypeEnum.getTaxByType(oldData);
            if (null == taxTypeEnum) {
                continue;
            }
            Long pkid = DBUtils.getLongId("t_tctb_datasource_pkrules");
            paramList.add(new Object[]{fid, pkid, Long.parseLong(taxTypeEnum.getBaseTaxType())});
        }
        if (EmptyCheckUtils.isNotEmpty(paramList)) {
            DBUtils.executeBatch(" insert into t_tctrc_taxtypemul (FID,FPKID,FBASEDATAID) values (?,?,?) ", paramList);
        }


    }

    private static void clearNewConsumer(Map<String, Object> oldBeanMap) {
        // Removes every multi-select row of this definition, so an insert that follows starts from
        // none.
        DBUtils.execute("delete from  " + "t_tctrc_taxtypemul where fid = " + oldBeanMap.get("FID"));
    }

}
