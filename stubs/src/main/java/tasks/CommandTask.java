// Stand-in for an obfuscated library runnable that hands a background result to its consumer
// (used by the default branch of uk.org.galrivio.xmds.DispatchTask).
package tasks;

import provider.ResultConsumer;

/**
 * Hands value to consumer on the thread it runs on.
 */
public class CommandTask implements Runnable
{
    public final ResultConsumer consumer;
    public final int kind;
    public final Object value;

    public CommandTask(ResultConsumer consumer, int kind, Object value)
    {
        this.consumer = consumer;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run()
    {
        this.consumer.accept(this.value);
    }
}
