// Stand-in for the host platform's upgrade runner: creates each named service, calls it as the host
// would and prints its result. Exits with 1 when a result is not a success.
package kd.bos.service.upgrade;

public class UpgradeRunner {

    public static void main(String[] serviceClassNames) throws Exception {
        boolean allSucceeded = true;
        for (String serviceClassName : serviceClassNames) {
            IUpgradeService service = (IUpgradeService) Class.forName(serviceClassName).getDeclaredConstructor().newInstance();
            UpgradeResult result = service.beforeExecuteSqlWithResult(null, null, "taxc", null);
            System.out.println(serviceClassName + "\n  success: " + result.isSuccess() + "\n  log: " + result.getLog()
                    + "\n  error info: " + result.getErrorInfo());
            allSucceeded &= result.isSuccess();
        }
        System.exit(allSucceeded ? 0 : 1);
    }
}
