// Stand-in for a library result-consumer interface (receives a ResultCallable's value).
package provider;

/**
 * Receives a result on the Handler's thread.
 */
public interface ResultConsumer
{
    void accept(Object value);
}
