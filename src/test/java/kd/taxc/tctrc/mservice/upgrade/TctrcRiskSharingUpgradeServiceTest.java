/*
 * Checks that the risk sharing upgrade moves each sharing plan's organisation rows into one sub
 * row with its own organisation base-data rows, deletes the old organisation rows, and duplicates
 * nothing when run twice.
 */
package kd.taxc.tctrc.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TctrcRiskSharingUpgradeServiceTest extends UpgradeTestBase {

    @Test
    void movesPlanOrganisationsIntoSubRowsOnce() throws Exception {
        // Assignment 1 has plans 11 and 12, and only plan 11 has organisations: 1001 and 1002.
        execute("insert into t_tctrc_risk_assign values (1)",
                "insert into t_tctrc_sharingplan values (11, 1, 1), (12, 1, 2)",
                "insert into t_tctrc_sharingplan_orgs values (101, 11, 1, 1001), (102, 11, 2, 1002)");

        assertTrue(run(new TctrcRiskSharingUpgradeService()).isSuccess());
        run(new TctrcRiskSharingUpgradeService());

        // Plan 12, which has no organisations, gets no sub row, and the second run adds no second
        // sub row for plan 11.
        assertEquals("11,1", query("select fentryid, fseq from t_tctrc_sharingplan_sub"));
        assertEquals("1001;1002", query("select o.fbasedataid from t_tctrc_sharingplan_sub_o o"
                + " join t_tctrc_sharingplan_sub s on o.fdetailid = s.fdetailid order by 1"));
        // Each moved organisation row gets its own fpkid.
        assertEquals("2", query("select count(distinct fpkid) from t_tctrc_sharingplan_sub_o"));
        assertEquals("0", query("select count(*) from t_tctrc_sharingplan_orgs"));
    }
}
