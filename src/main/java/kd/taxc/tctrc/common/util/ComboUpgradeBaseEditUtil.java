/*
 * Moves values of a multi-select combo field into a multi-select base-data field for any row type,
 * with the caller supplying the rows and each read, clear and write as callbacks. The class keeps
 * no state and never touches the database itself; besides the callbacks' effects, its only output
 * is a count appended to the caller's StringBuilder.
 */
package kd.taxc.tctrc.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * 多选下拉框升级为多选基础资料的通用过程
 */
public class ComboUpgradeBaseEditUtil {

    /**
     * 新值写入：历史数据、旧值拆分出的编码、旧值
     */
    public interface NewValueConsumer<T> {
        /**
         * oldDatas holds the comma pieces with blank ones removed, while oldValue is the raw text
         * as read.
         */
        void accept(T historyData, List<String> oldDatas, Object oldValue);
    }

    /**
     * 逐行升级：旧值为null的行不动；否则先清新值，写入旧值逗号拆分出的新值，再清旧值
     */
    public static <T> void upgrade(Supplier<List<T>> historyDataSupplier, Function<T, String> oldValueExtractor,
                                   Consumer<T> clearNewConsumer, Consumer<T> clearOldConsumer,
                                   NewValueConsumer<T> setNewValConsumer, StringBuilder message) {
        int upgraded = 0;
        List<T> historyDatas = historyDataSupplier.get();
        for (T historyData : historyDatas) {
            String oldValue = oldValueExtractor.apply(historyData);
            // Only null skips a row: an empty or blank old value is still processed and reaches
            // the writer with an empty list.
            if (oldValue == null) {
                continue;
            }
            // Clearing first means the writer starts from an empty new value, so values left from
            // earlier do not mix with the ones written now.
            clearNewConsumer.accept(historyData);
            // For example ",zzs,qysds," splits into "", "zzs", "qysds" (split drops the trailing
            // empty piece), and the filter leaves [zzs, qysds]; a blank piece such as " " is
            // dropped, but " zzs" is kept untrimmed.
            List<String> oldDatas = Arrays.stream(oldValue.split(",")).filter(EmptyCheckUtils::isNotEmpty).collect(Collectors.toList());
            setNewValConsumer.accept(historyData, oldDatas, oldValue);
            // The old value is cleared only after the writer returns, so if the writer throws,
            // this row keeps its old value and the loop stops there.
            clearOldConsumer.accept(historyData);
            upgraded++;
        }
        // The total counts every supplied row, so four rows of which one has a null old value
        // append "\r\n3/4 rows upgraded".
        message.append("\r\n").append(upgraded).append("/").append(historyDatas.size()).append(" rows upgraded");
    }
}
