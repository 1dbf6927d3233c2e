// Stand-in for the host platform's log factory: every log writes to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO  " + type.getSimpleName() + " " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + type.getSimpleName() + " " + message);
            }

            @Override
            public void error(String message, Throwable throwable) {
                error(message);
                throwable.printStackTrace();
            }
        };
    }
}
