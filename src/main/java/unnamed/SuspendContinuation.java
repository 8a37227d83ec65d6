/*
 * Holds the saved state of one suspended call and, when resumed, routes back into its
 * SuspendDispatcher.
 */
package unnamed;

public final class SuspendContinuation extends BaseContinuation {
    public CoroutineState ctx;
    public Object result;
    public int labelBits;
    public Object savedA;
    public Object savedB;
    public Object savedC;
    public CallStack frame;
    public final SuspendDispatcher dispatcher;

    public SuspendContinuation(SuspendDispatcher dispatcher, BaseContinuation completion) {
        super(completion);
        this.dispatcher = dispatcher;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        // The resume value is stored in this object, and the dispatcher reads it from here.
        this.result = value;
        // the sign bit marks the call as resumed
        this.labelBits |= Integer.MIN_VALUE;
        // Re-enters dispatch with a null first argument and this continuation, which now carries
        // both the stored result and the flagged label.
        return this.dispatcher.dispatch(null, this);
    }
}
