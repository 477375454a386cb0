package app.layout;

import android.content.Context;

import java.util.ArrayList;

import storage.StorageOption;
import uk.org.galrivio.log.LogManager;

/**
 * The storage locations offered for the library (StorageOption), rebuilt by the settings screen
 * under the lock StorageLocations.class.
 */
public final class StorageLocations
{
    public static ArrayList options = new ArrayList();

    /**
     * Called once the options are rebuilt: logs what is offered.
     */
    public static void refresh(Context context)
    {
        synchronized (StorageLocations.class)
        {
            for (Object option : options)
            {
                LogManager.getLogger("XFA:StorageOptions").debug("refresh: %s at %s",
                        ((StorageOption) option).label, ((StorageOption) option).path);
            }
        }
    }
}
