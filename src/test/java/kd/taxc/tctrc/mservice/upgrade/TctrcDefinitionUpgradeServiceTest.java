/*
 * Checks that the definition upgrade rewrites bare element numbers in formulas as ${name|number},
 * using the zh_CN element name. The rewrite covers an element's JSON formula and its fformula
 * column, a risk definition's JSON, and run results, of which only the one belonging to the type 1
 * definition changes. The tests also cover a second run, a longer number that begins with a
 * shorter one, and a missing table, which stops every change.
 */
package kd.taxc.tctrc.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.service.upgrade.UpgradeResult;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TctrcDefinitionUpgradeServiceTest extends UpgradeTestBase {

    /**
     * Reads the five checked columns as one joined row: F1's JSON and formula, definition 21's
     * JSON, and the run results of definitions 21 and 22.
     */
    private static final String ROWS = "select f.fjson_tag, f.fformula, d.fjson, r1.fjson, r2.fjson from t_tdm_element_info f,"
            + " t_tctrc_risk_definition d, t_tctrc_risk_run_result r1, t_tctrc_risk_run_result r2 where f.fid = 3 and d.fid = 21 and r1.fid = 31 and r2.fid = 32";

    @BeforeEach
    void insertRows() throws Exception {
        // F1 starts with a null fformula; definition 21 is risk type 1 with a formula and
        // definition 22 is type 2 with none, and each has one run result with the same text.
        execute("insert into t_tdm_element_info (fid, fnumber, fbottom, fjson_tag) values (1, 'A1', '1', null),"
                        + " (2, 'A2', '1', null), (3, 'F1', '0', '{\"formula\":\"A1 + A2 * 2\"}')",
                "insert into t_tdm_element_info_l values (1, 'zh_CN', '甲'), (2, 'zh_CN', '乙'), (3, 'zh_CN', '丙')",
                "insert into t_tctrc_risk_definition (fid, fjson, frisktype) values (21, 'A1 > 100', '1'), (22, null, '2')",
                "insert into t_tctrc_risk_run_result values (31, 21, 'A2 + 3'), (32, 22, 'A2 + 3')");
    }

    @Test
    void wrapsElementNumbersOnce() throws Exception {
        assertTrue(run(new TctrcDefinitionUpgradeService()).isSuccess());

        // F1's fformula, null before, now holds the wrapped formula; the constant 2 is not
        // wrapped, and only the run result of type 1 definition 21 changes.
        String expected = "{\"formula\":\"${甲|A1} + ${乙|A2} * 2\"},${甲|A1} + ${乙|A2} * 2,${甲|A1} > 100,${乙|A2} + 3,A2 + 3";
        assertEquals(expected, query(ROWS));
        // A second run must find nothing to wrap, since numbers already inside ${...} stay as they
        // are.
        run(new TctrcDefinitionUpgradeService());
        assertEquals(expected, query(ROWS));
    }

    @Test
    void keepsALongerNumberThatStartsWithAShorterOne() throws Exception {
        // A12 begins with the number A1, so A1 must be matched as a whole number for A12 to get
        // its own name, 丁.
        execute("insert into t_tdm_element_info (fid, fnumber, fbottom) values (4, 'A12', '1')",
                "insert into t_tdm_element_info_l values (4, 'zh_CN', '丁')",
                "update t_tctrc_risk_definition set fjson = 'A1 + A12' where fid = 21");

        run(new TctrcDefinitionUpgradeService());

        assertEquals("${甲|A1} + ${丁|A12}", query("select fjson from t_tctrc_risk_definition where fid = 21"));
    }

    @Test
    void changesNothingWhenATableIsMissing() throws Exception {
        String before = query(ROWS);
        // The run results are copied before the table is dropped, so they can be put back for the
        // final comparison.
        execute("create table kept as select * from t_tctrc_risk_run_result", "drop table t_tctrc_risk_run_result");

        UpgradeResult result = run(new TctrcDefinitionUpgradeService());

        assertTrue(result.isSuccess());
        // A missing table still counts as success, with a log that starts "Not exist table"; the
        // log doubles as the assertion message.
        assertTrue(result.getLog().startsWith("Not exist table"), result.getLog());
        execute("alter table kept rename to t_tctrc_risk_run_result");
        // Every checked column, including those in tables that still existed, is the same as
        // before the run.
        assertEquals(before, query(ROWS));
    }
}
