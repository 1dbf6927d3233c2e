/*
 * Rewrites stored formula text in three tables so that each bare element number becomes a
 * ${name|number} reference, using the zh_CN element names. beforeExecuteSqlWithResult checks that
 * the element, risk definition and risk result tables exist and then runs updateElementFormula.
 * That method loads one number-to-name map and passes three sets of text through getTargetString
 * in order: element formulas, risk definition JSON, then number-type risk result JSON. Each set is
 * written back in one batch. Numbers that have no known name are gathered in one shared list and
 * logged after the risk results are rewritten.
 */
package kd.taxc.tctrc.mservice.upgrade;

import com.google.common.collect.ImmutableBiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.ElementUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * TCTRC定义模块数据升级处理类
 *  完成元素、指标定义及指标结果中公式表达式数据升级
 */
public class TctrcDefinitionUpgradeService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(TctrcDefinitionUpgradeService.class);

    /**
     * 元素信息表
     */
    private static final String TDM_ELEMENT_INFO_TABLE = "t_tdm_element_info";

    /**
     * 指标定义表
     */
    private static final String TCTRC_RISK_DEFINITION_TABLE = "t_tctrc_risk_definition";


    /**
     * 指标结果表
     */
    private static final String TCTRC_RISK_RUN_RESULT_TABLE = "t_tctrc_risk_run_result";


    /**
     * 元素信息查询SQL
     */
    private static final String QUERY_ELEMENT_SQL = "select a.fid,a.fnumber,b.fname,a.fjson_tag,a.fformula from t_tdm_element_info a inner join t_tdm_element_info_l b  on a.fid=b.fid where a.fbottom=? and b.flocaleid='zh_CN';";

    /**
     * 元素信息全部查询SQL
     */
    private static final String QUERY_ELEMENT_ALL = "select a.fnumber,b.fname from t_tdm_element_info a inner join t_tdm_element_info_l b  on a.fid=b.fid where b.flocaleid='zh_CN';";

    /**
     * 更新元素表达式
     */
    private static final String UPDATE_ELEMENT_SQL = "update t_tdm_element_info set fjson_tag=?,fformula=? where fid=?;";

    /**
     * 查询指标定义
     */
    private static final String QUERY_RISK_DEFINITION = "select fid,fjson from t_tctrc_risk_definition;";

    /**
     * 查询指标结果通过指标定义类型
     */
    private static final String QUERY_RISK_RESULT_BY_DEFINITION_TYPE = "select a.fid,a.fjson from t_tctrc_risk_run_result a inner join t_tctrc_risk_definition  b on a.frisk=b.fid where b.frisktype =?;";


    /**
     * 更新指标结果
     */
    private static final String UPDATE_RISK_RESULT_SQL = "update t_tctrc_risk_run_result set fjson=? where fid=?;";

    /**
     * A missing table among the three still yields a successful result: the table list is logged
     * and nothing is changed.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(ResManager.loadKDString("元素表达式数据升级处理成功。","TctrcDefinitionUpgradeService_0","taxc-tctrc-mservice", new Object[0]));
        try {
            LOGGER.info("开始执行元素表达式数据升级处理===>>>>>>");
            List<String> tables = new ArrayList<>(Arrays.asList(TDM_ELEMENT_INFO_TABLE,TCTRC_RISK_DEFINITION_TABLE,TCTRC_RISK_RUN_RESULT_TABLE));
            for (String table : tables) {
                if (!DB.exitsTable(DBRoute.of(TAXC), table)) {
                    result.setLog("Not exist table,no run process," + JsonUtil.toJson(tables));
                    return result;
                }
            }
            LOGGER.info(">>>>>>开始升级");
            updateElementFormula();
            LOGGER.info(">>>>>>升级结束");
        } catch (Exception e) {
            result.setLog(ResManager.loadKDString("元素表达式数据升级处理失败。","TctrcDefinitionUpgradeService_1","taxc-tctrc-mservice", new Object[0]));
            LOGGER.error("TctrcDefinitionUpgradeService FAILURE",e);
            result.setSuccess(false);
            result.setErrorInfo(getStackTraceMessage(e));
        }
        return result;
    }

    /**
     * 升级元素表达式
     */
    private void updateElementFormula(){
        // Only elements whose fbottom is "0" have their formulas rewritten; if there are none, the
        // method returns before touching risk definitions or results.
        DataSet element = DBUtils.queryDataSet("TctrcDefinitionUpgradeService_queryElement", QUERY_ELEMENT_SQL, new Object[]{"0"});
        if (element.isEmpty()){
            element.close();
            return;
        }
        Map<String,String> elementGroup = new HashMap<>();
        Map<String,String> elementNumberNameGroup = new HashMap<>();
        element.forEach(v->{
            // The key packs id and number as "id|number" so that both fit in one map entry; the id
            // is split back out below to address the update.
            elementGroup.put(v.getLong("FID") + "|" + v.getString("FNUMBER"), v.getString("FJSON_TAG"));
        });
        // The name lookup covers every element regardless of fbottom, so formulas can reference
        // any element number; an empty result here also ends the whole upgrade.
        DataSet elementAll = DBUtils.queryDataSet("TctrcDefinitionUpgradeService_queryElementAll", QUERY_ELEMENT_ALL, null);
        if (elementAll.isEmpty()){
            elementAll.close();
            return;
        }
        elementAll.forEach(v->{
            elementNumberNameGroup.put(v.getString("FNUMBER"), v.getString("FNAME"));
        });
        List<Object[]> paramList = new ArrayList<>(32);
        List<String> names = new ArrayList<>(16);
        elementGroup.forEach((key,json)->{
            String target = "";
            String targetFormula = "";
            String[] idnumber = key.split("\\|");
            long id = Long.parseLong(idnumber[0]);
            String number = idnumber[1];
            if (EmptyCheckUtils.isNotEmpty(json)) {
                // fjson_tag is parsed as a JSON map and only its "formula" entry is rewritten; a
                // missing entry becomes "" through getTargetString, and the tag is rebuilt with
                // that single key, so any other keys are not written back.
                String formulajson = (String) SerializationUtils.fromJsonString(json, Map.class).get("formula");
                formulajson = getTargetString(elementNumberNameGroup, formulajson, names);
                target = SerializationUtils.toJsonString(ImmutableBiMap.of("formula", formulajson));
                // The same rewritten text goes into fformula, which keeps the column equal to the
                // tag's formula.
                targetFormula = formulajson;
            }
            if (EmptyCheckUtils.isNotEmpty(target)) {
                paramList.add(new Object[]{target,targetFormula,id});
            }
        });
        element.close();
        elementAll.close();
        if (EmptyCheckUtils.isNotEmpty(paramList)) {
            DBUtils.executeBatch(UPDATE_ELEMENT_SQL, paramList);
        }
        DataSet queryRiskDefinitionAll = DBUtils.queryDataSet("TctrcDefinitionUpgradeService_queryRiskDefinitionAll", QUERY_RISK_DEFINITION, null);
        if (queryRiskDefinitionAll.isEmpty()){
            queryRiskDefinitionAll.close();
            return;
        }
        Map<Long,String> riskDefinitionGroup = new HashMap<>();
        queryRiskDefinitionAll.forEach(v->
                riskDefinitionGroup.put(v.getLong("FID"), v.getString("FJSON"))
        );
        String updateRiskDefinitionSql = "update t_tctrc_risk_definition set fjson=? where fid=?;";
        List<Object[]> paramListRisk = new ArrayList<>(32);
        riskDefinitionGroup.forEach((key,json)->{
            if (EmptyCheckUtils.isNotEmpty(json)){
                // Each definition's JSON is processed as one whole string, so a number is
                // recognised only where spaces or the string ends bound it.
                json = getTargetString(elementNumberNameGroup, json, names);
                if (EmptyCheckUtils.isNotEmpty(json)){
                    paramListRisk.add(new Object[]{json,key});
                }
            }
        });
        queryRiskDefinitionAll.close();
        if (EmptyCheckUtils.isNotEmpty(paramListRisk)){
            DBUtils.executeBatch(updateRiskDefinitionSql, paramListRisk);
        }
        // Only results of number-type risk definitions (frisktype "1") are rewritten.
        DataSet queryRiskResult = DBUtils.queryDataSet("TctrcDefinitionUpgradeService_queryRiskResultByDefinitionType", QUERY_RISK_RESULT_BY_DEFINITION_TYPE, new Object[]{RiskTypeEnum.NUMBER.getKey()});
        if (queryRiskResult.isEmpty()){
            queryRiskResult.close();
            return;
        }
        Map<Long,String> riskResultGroup = new HashMap<>();
        queryRiskResult.forEach(v->
                riskResultGroup.put(v.getLong("FID"), v.getString("FJSON"))
        );
        List<Object[]> paramListRiskResult = new ArrayList<>(32);
        riskResultGroup.forEach((key,json)->{
            // Empty result JSON comes back as "" and is dropped by the check below, so no row is
            // blanked.
            json = getTargetString(elementNumberNameGroup, json, names);
            if (EmptyCheckUtils.isNotEmpty(json)){
                paramListRiskResult.add(new Object[]{json,key});
            }
        });
        // The list is shared by all three passes, so a number missing in several texts appears
        // several times.
        if (names.size() > 0) {
            LOGGER.info(">>>>>>当前未查找到元素name" + String.join("、", names) + "可能是当前元素被删除或者指标配置之后改了元素编码或者历史上其他原因<<<<");
        }
        queryRiskResult.close();
        if (EmptyCheckUtils.isNotEmpty(paramListRiskResult)){
            DBUtils.executeBatch(UPDATE_RISK_RESULT_SQL,paramListRiskResult);
        }
    }



    /**
     * Splits the text on single spaces and replaces each known element number with ${name|number},
     * leaving operators, constants and already wrapped references alone; empty input returns "".
     * Example: with A1 named Tax, "A1 * B9" becomes "${Tax|A1} * B9" and B9, having no name, is
     * appended to names.
     */
    private String getTargetString(Map<String, String> elementNumberNameGroup, String json, List<String> names) {
        if (EmptyCheckUtils.isEmpty(json)) {
            return "";
        }
        // The token array is fixed before any replacement, so later replacements do not change
        // which tokens are visited.
        String[] formula = json.split(" ");
        for (String content : formula) {
            if (StringUtils.isEmpty(content)) {
                continue;
            }
            if (content.contains("${") && content.contains("}")) {
                continue;
            }
            // This is a substring test against the operator string, so any fragment of it, such as
            // "<", ">=", "(" or "abs(", counts as an operator and is skipped.
            if ("+-*/()<><=>=abs(".contains(content)) {
                continue;
            }
            if (ElementUtil.isConstantNumberNew(content, elementNumberNameGroup)) {
                continue;
            }
            String name = elementNumberNameGroup.get(content);
            if (EmptyCheckUtils.isNotEmpty(name)) {
                // Every whole-token occurrence is substituted at once, so later hits of a repeated
                // number are skipped, and a longer number such as A12 keeps its own token. Example:
                // "A1 + A1" with name Tax becomes "${Tax|A1} + ${Tax|A1}" on the first token.
                if (!json.contains("${" + name + "|" + content + "}")) {
                    // Pattern.quote makes the number match literally, and Matcher.quoteReplacement
                    // stops the "$" in "${" from being read as a group reference.
                    json = json.replaceAll("(?<![^ ])" + Pattern.quote(content) + "(?![^ ])",
                            Matcher.quoteReplacement("${" + name + "|" + content + "}"));
                }
            } else {
                // Unmatched tokens are only recorded for the log; the text itself stays as it is.
                names.add(content);
            }
        }
        return json;
    }


    /**
     * Returns the instance itself as the upgrade service, since the class acts as both the form
     * plugin and the service.
     */
    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }


}
