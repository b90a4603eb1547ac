/**
 * Stand-in for the paid-request (billing) service, which is not available here. Every request
 * answers unpaid; only a test's own call may set paid.
 */
public final class Billing {

    /** Answer of every request; set only by tests. */
    boolean paid;

    /**
     * Sends the paid request with the given code.
     * 
     * @return whether it was paid
     */
    public boolean request(int code, boolean confirm) {
        return paid;
    }
}
