/*
 * Checks how the preset tax type upgrade fills ftaxtype on bottom elements from the tax types of
 * the preset risks that reach them: directly through felement, through a formula element that
 * references them, or through a verification filter that names their id. Only E1 gains a value,
 * and the other rows show which cases stay as they were.
 */
package kd.taxc.tctrc.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PresetElementSetTaxTypeValueUpgradeServiceImplTest extends UpgradeTestBase {

    @Test
    void givesBottomElementsTheOneTaxTypeTheirRisksAgreeOn() throws Exception {
        // E3 already has tax type 9, and F1 is the only non-bottom element; its formula references
        // E1 and E2.
        execute("insert into t_tdm_element_info (fid, fnumber, fbottom, fpreset, ftaxtype, fformula) values"
                        + " (1, 'E1', '1', '1', null, null), (2, 'E2', '1', '1', null, null), (3, 'E3', '1', '1', 9, null),"
                        + " (5, 'E5', '1', '1', null, null), (6, 'F1', '0', '1', null, '${甲|E1} + ${乙|E2}')",
                // number on F1 (1), verify naming E2 (2), sampling on E5 (2), number on E3 (1), number on E1 (1 and 2)
                "insert into t_tctrc_risk_definition (fid, frisktype, felement, fpreset) values"
                        + " (21, '1', 6, '1'), (22, '2', null, '1'), (23, '3', 5, '1'), (24, '1', 3, '1'), (25, '1', 1, '1')",
                "insert into t_tctrc_risk_definition_e values (221, 22, 1, '[{\"elementId\":2}]')",
                "insert into t_tctrc_taxtypemul values (1, 21, 1), (2, 22, 2), (3, 23, 2), (4, 24, 1), (5, 25, 1), (6, 25, 2)");

        assertTrue(run(new PresetElementSetTaxTypeValueUpgradeServiceImpl()).isSuccess());

        // E1 is reached with 1 through F1 and with 1 and 2 through risk 25, and ends with 1; E2
        // gets 1 through F1 and 2 through verification risk 22 and stays null; E3 keeps 9 despite
        // risk 24 giving 1; E5, reached only by sampling risk 23, stays null.
        assertEquals("E1,1;E2,null;E3,9;E5,null;F1,null", query("select fnumber, ftaxtype from t_tdm_element_info order by fid"));
    }
}
