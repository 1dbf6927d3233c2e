/*
 * Checks that the tax type upgrade turns comma-separated combo codes in risk definitions into one
 * tax type row per known code, skips codes that name no tax type, leaves blank and null values
 * alone, and changes nothing when run again.
 */
package kd.taxc.tctrc.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TaxTypeUpgradeServiceTest extends UpgradeTestBase {

    @Test
    void movesComboTaxTypesIntoRowsOnce() throws Exception {
        // Row 1 has two known codes wrapped in commas, row 2 an unknown code, row 3 only a blank,
        // and row 4 null.
        execute("insert into t_tctrc_risk_definition (fid, ftaxtype) values (1, ',zzs,qysds,'), (2, ',xyz,'), (3, ' '), (4, null)");

        assertTrue(run(new TaxTypeUpgradeService()).isSuccess());

        // zzs and qysds are base tax types 1 and 3; xyz is no tax type.
        assertEquals("1,1;1,3", query("select fid, fbasedataid from t_tctrc_taxtypemul order by fbasedataid"));
        // Each created row gets its own fpkid.
        assertEquals("2", query("select count(distinct fpkid) from t_tctrc_taxtypemul"));
        // The brackets make blanks visible: rows 1 and 2 end as two spaces, row 3 keeps its single
        // space, and row 4 stays null.
        assertEquals("1,[  ];2,[  ];3,[ ];4,null", query("select fid, '[' || ftaxtype || ']' from t_tctrc_risk_definition order by fid"));

        // Rows and their ids are captured before a second run, so any added or changed row shows
        // up as a difference.
        String rows = query("select * from t_tctrc_taxtypemul order by fpkid");
        run(new TaxTypeUpgradeService());
        assertEquals(rows, query("select * from t_tctrc_taxtypemul order by fpkid"));
    }
}
