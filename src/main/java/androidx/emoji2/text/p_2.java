package androidx.emoji2.text;

import android.widget.AbsoluteLayout;

import java.util.ArrayList;

/**
 * The scene: the root view every layout draws into, and the instance ids whose views belong on it
 * (a current, b next, c prior layout, e running overlays, f data connectors). Every view added to
 * the root is tagged "instanceId_regionId_widgetId" or "id_dataConnector".
 */
public final class p_2
{
    public final Object d;
    public int a = 0;
    public int b = 0;
    public int c = 0;
    public final ArrayList e = new ArrayList();
    public final ArrayList f = new ArrayList();

    public p_2(AbsoluteLayout d)
    {
        this.d = d;
    }

    /**
     * Returns true when a view with this tag belongs to nothing the scene still runs.
     */
    public boolean a(String tag)
    {
        int separator = tag.indexOf('_');
        int id;
        try
        {
            id = Integer.parseInt(separator < 0 ? tag : tag.substring(0, separator));
        }
        catch (NumberFormatException e)
        {
            // Not a tag this scene hands out, so no running layout owns the view.
            return true;
        }

        if (tag.endsWith("_dataConnector"))
        {
            return !this.f.contains(id);
        }

        return id != this.a && id != this.b && id != this.c && !this.e.contains(id);
    }
}
