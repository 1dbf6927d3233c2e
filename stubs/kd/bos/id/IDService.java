// Stand-in for the host platform's id service: one generator whose ids rise with the clock, so they
// stay unique across runs.
package kd.bos.id;

public final class IDService {

    private static final IDService INSTANCE = new IDService();

    private long last;

    public static IDService get() {
        return INSTANCE;
    }

    public synchronized long genLongId() {
        last = Math.max(last + 1, System.currentTimeMillis() << 20);
        return last;
    }
}
