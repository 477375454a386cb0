// Stand-in for a library background-call interface (a Callable whose result is handed on).
package provider;

/**
 * Produces a result on a dispatch thread.
 */
public interface ResultCallable
{
    Object call() throws Exception;
}
