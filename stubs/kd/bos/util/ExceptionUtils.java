// Stand-in for the host platform's exception utilities.
package kd.bos.util;

public class ExceptionUtils {

    public static String getExceptionStackTraceMessage(Exception e) {
        return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e);
    }
}
