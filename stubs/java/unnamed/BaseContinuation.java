package unnamed;

/**
 * Stand-in for the coroutine runtime's base continuation: resuming it runs invokeSuspend, and a
 * value that is not SUSPENDED resumes the completion.
 */
public abstract class BaseContinuation implements SuspendedCall {
    public static final Object SUSPENDED = new Object();
    public final BaseContinuation completion;

    protected BaseContinuation(BaseContinuation completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object value);

    @Override
    public void resumeWith(Outcome outcome) {
        Object value = invokeSuspend(outcome.value);
        // Unlike Kotlin's runtime, this recurses and lets exceptions escape.
        if (value != SUSPENDED && completion != null) completion.resumeWith(new Outcome(value));
    }
}
