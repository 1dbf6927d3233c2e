/*
 * Checks that the invoice type upgrade rewrites invoice type filters whose data source is
 * tdm_invoice_input, both in result records and in the filter arrays of verification element
 * entries. A rewritten filter names the field baseinvoicetype.number and replaces codes 01 and 04
 * with base-data references to invoice type rows 501 and 504, and its display text switches to
 * names. Records with empty JSON, or with text not in the "等于" form, are left untouched.
 */
package kd.taxc.tctrc.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class InvoiceTypeUpgradeServiceTest extends UpgradeTestBase {

    /**
     * filterJson holds escaped JSON inside the outer JSON, so reading a filter takes two parses:
     * one for the outer object and one for its FilterRow list.
     */
    private static final String FILTER_201 = "{\"tableid\":\"201\",\"filterJson\":\"{\\\"FilterRow\\\":[{\\\"FieldName\\\":\\\"invoicetype\\\","
            + "\\\"Value\\\":[{\\\"Value\\\":\\\"01\\\"},{\\\"Value\\\":\\\"04\\\"}]}]}\"}";
    /**
     * "201" occurs only as the tableid, so FILTER_202 is the same filter pointing at data source
     * 202, whose entity is tdm_other.
     */
    private static final String FILTER_202 = FILTER_201.replace("201", "202");

    @Test
    void rewritesInvoiceTypeFiltersOfInvoiceDocuments() throws Exception {
        // Record 1 has the rewritable filter and text, record 2 has empty JSON, and record 3 has
        // the same filter with text lacking "等于"; the single verification entry holds both
        // filters.
        execute("insert into t_bd_invoicetype values (501, '01', '专票'), (504, '04', '普票')",
                "insert into t_tctb_custom_datasource values (201, 'tdm_invoice_input'), (202, 'tdm_other')",
                "insert into t_tctrc_result_records values (1, '" + FILTER_201 + "', '发票类型 等于 01,04'),"
                        + " (2, '', '发票类型 等于 01'), (3, '" + FILTER_201 + "', '发票类型 01')",
                "insert into t_tctrc_element_verify values (7)",
                "insert into t_tctrc_element_verify_e values (71, 7, 1, '[" + FILTER_201 + "," + FILTER_202 + "]')");

        assertTrue(run(new InvoiceTypeUpgradeService()).isSuccess());

        // Codes 01 and 04 become the names of invoice type rows 501 and 504, joined by ";", and
        // the field label gains "名称".
        assertEquals("发票类型名称 等于 专票;普票", query("select ftext from t_tctrc_result_records where fid = 1"));
        assertRewritten(JSON.parseObject(query("select fjson_tag from t_tctrc_result_records where fid = 1")));
        JSONArray filters = JSON.parseArray(query("select fjson_tag from t_tctrc_element_verify_e"));
        assertRewritten(filters.getJSONObject(0));
        // Compared as parsed JSON, so only content counts, not key order or spacing; the filter on
        // data source 202 stays as it was.
        assertEquals(JSON.parse(FILTER_202), filters.get(1));
        // select * yields fid, JSON and text in table order; record 2's empty JSON shows as
        // nothing between commas, and record 3 keeps both its filter and its text.
        assertEquals("2,,发票类型 等于 01;3," + FILTER_201 + ",发票类型 01", query("select * from t_tctrc_result_records where fid > 1"));
    }

    /**
     * Each BaseDataIds Value must be the invoice type row id, in the order of the old codes, and
     * each Id must be non-empty and differ between the entries.
     */
    private static void assertRewritten(JSONObject filter) {
        JSONObject row = JSON.parseObject(filter.getString("filterJson")).getJSONArray("FilterRow").getJSONObject(0);
        assertEquals("baseinvoicetype.number", row.getString("FieldName"));
        JSONArray ids = row.getJSONArray("BaseDataIds");
        assertEquals("501,504", ids.getJSONObject(0).getString("Value") + "," + ids.getJSONObject(1).getString("Value"));
        assertTrue(!ids.getJSONObject(0).getString("Id").isEmpty()
                && !ids.getJSONObject(0).getString("Id").equals(ids.getJSONObject(1).getString("Id")));
    }
}
