// Stand-in for an obfuscated AndroidX Core ActivityRecreator follow-up runnable (kinds 2, 3 of
// p.RecreateOrFinishTask): the recreate bookkeeping it would do is not needed, so run() does nothing.
package commands;

/**
 * A posted step of an activity recreate.
 */
public class CommandTask implements Runnable
{
    public final Object target;
    public final int kind;
    public final Object argument;

    public CommandTask(Object target, int kind, Object argument)
    {
        this.target = target;
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public void run()
    {
    }
}
