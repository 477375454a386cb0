/*
 * Subclasses TypeHolder fixed to ArrayList<ListItem>, with only an empty public constructor.
 */
package uk.org.galrivio.xmds;

import java.util.ArrayList;

import reflect.TypeHolder;

class ItemList
    extends TypeHolder<ArrayList<ListItem>>
{
    public ItemList()
    {
    }
}
