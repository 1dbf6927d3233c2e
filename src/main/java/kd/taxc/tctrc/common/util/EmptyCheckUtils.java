package kd.taxc.tctrc.common.util;

/**
 * 判空工具
 */
public class EmptyCheckUtils extends kd.taxc.bdtaxr.common.util.EmptyCheckUtils {
}
