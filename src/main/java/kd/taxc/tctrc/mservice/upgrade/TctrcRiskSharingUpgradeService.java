/*
 * Moves the organisation assignments of risk plans into a detail structure. For each plan entry of
 * tctrc_risk_assign that has org rows, doUpgrade adds one detail row in t_tctrc_sharingplan_sub
 * and one row per org in t_tctrc_sharingplan_sub_o. It then clears t_tctrc_sharingplan_orgs.
 * beforeExecuteSqlWithResult runs it and reports the outcome.
 */
package kd.taxc.tctrc.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.common.util.DBUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * 升级方案分配信息
 */
public class TctrcRiskSharingUpgradeService implements IUpgradeService {

    /**
     * The result is always marked successful with only the header message; there is no catch
     * around doUpgrade here, so an exception leaves this method instead of producing a failed
     * result.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        StringBuilder message = new StringBuilder(ResManager.loadKDString("==============升级TCTRC方案分配过程======", "TctrcRiskSharingUpgradeService_0", "taxc-tctrc-formplugin", new Object[0]));
        doUpgrade();
        result.setLog(message.toString());
        return result;
    }

    public static void doUpgrade() {

        // Loads every assignment with no filter, including each plan entry's org rows and their
        // orgid.
        DynamicObject[] olds = BusinessDataServiceHelper.load("tctrc_risk_assign", "id,planentity,orgentity,orgentity.orgid", null);
        if (EmptyCheckUtils.isEmpty(olds)) {
            return;
        }

        List<Object[]> subInfoParamList = new ArrayList<>(10);
        List<Object[]> orgInfoParamList = new ArrayList<>(10);

        for (DynamicObject old : olds) {

            DynamicObjectCollection oldplans = old.getDynamicObjectCollection("planentity");
            for (DynamicObject oldplan : oldplans) {

                DynamicObjectCollection oldOrgEntitys = oldplan.getDynamicObjectCollection("orgentity");
                // A plan entry without org rows gets no detail row at all.
                if (null == oldOrgEntitys || oldOrgEntitys.size() == 0) {
                    continue;
                }


                Long entryid = oldplan.getLong("id");
                Long detailid = DBUtils.getLongId("t_tctrc_sharingplan_sub");
                // Each qualifying plan entry gets exactly one detail, at sequence 1, whose new id
                // ties its org rows together. Example: plan P1 with orgs X and Y and plan P2 with
                // none produce one sub row for P1 and two sub_o rows.
                subInfoParamList.add(new Object[]{entryid, detailid, 1});

                for (DynamicObject oldOrgEntity : oldOrgEntitys) {

                    Long suborgPkid = DBUtils.getLongId("t_tctrc_sharingplan_sub_o");
                    orgInfoParamList.add(new Object[]{suborgPkid, detailid, oldOrgEntity.getDynamicObject("orgid").get("id")});

                }
            }
        }
        // Details are inserted before their org rows, and the old table is cleared only after
        // both, and only when at least one detail was produced; with no qualifying plans,
        // t_tctrc_sharingplan_orgs keeps its rows.
        if (EmptyCheckUtils.isNotEmpty(subInfoParamList)) {
            DBUtils.executeBatch(" insert into t_tctrc_sharingplan_sub ( FENTRYID, FDETAILID, FSEQ) values (?,?,?) ", subInfoParamList);
            if (EmptyCheckUtils.isNotEmpty(orgInfoParamList)) {
                DBUtils.executeBatch(" insert into t_tctrc_sharingplan_sub_o (FPKID, FDETAILID, FBASEDATAID) values (?,?,?) ", orgInfoParamList);
            }
            DBUtils.execute(" DELETE FROM  t_tctrc_sharingplan_orgs   ");
        }


    }
}
