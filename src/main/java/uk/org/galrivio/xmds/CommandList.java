package uk.org.galrivio.xmds;

import java.util.ArrayList;

import reflect.TypeHolder;
import uk.org.galrivio.command.Command;

/**
 * The type of the stored command list.
 */
class CommandList
    extends TypeHolder<ArrayList<Command>>
{
    public CommandList()
    {
    }
}
