// Stand-in for the host platform's string utilities: the served commons-lang3 ones.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
