// Stand-in for an obfuscated library count-down latch (a Guava/Kotlin-style one-shot latch).
package e1;

/**
 * A one-shot latch: count is counted down under lock; release() opens it once and wakes waiters.
 */
public class Latch
{
    public final Object lock = new Object();
    public boolean released;
    public int count;
    public Throwable failure;

    public void release()
    {
        synchronized (this.lock)
        {
            this.released = true;
            this.lock.notifyAll();
        }
    }
}
