/*
 * Declares a listener attach hook, a text description and an untyped public value that subclasses
 * share.
 */
package unnamed;

public abstract class AbstractStep {

    public abstract void attach(Listener listener);

    public abstract String describe();

    public Object value;
}
