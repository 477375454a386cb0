package uk.org.galrivio.log;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.xmds.Configuration;

/**
 * Holds the faults currently raised on this display, one per event name or code, for the
 * fault report to the CMS.
 */
public final class FaultRecorder
{
    private static final FaultRecorder instance = new FaultRecorder();

    /** Preference under which save() keeps the faults as JSON. */
    private static final String PREF_FAULTS = "faults";

    public final Map<String, FaultEvent> faults = new ConcurrentHashMap<>();

    /**
     * Serialises faults; dates are written in Configuration.dateTimeFormatter's pattern.
     */
    public final Gson payload = new GsonBuilder()
            .registerTypeAdapter(LocalDateTime.class,
                    (JsonSerializer<LocalDateTime>) (src, type, context) -> new JsonPrimitive(Configuration.dateTimeFormatter.print(src)))
            .create();

    private FaultRecorder()
    {
    }

    public static FaultRecorder getInstance()
    {
        return instance;
    }

    /**
     * Records a fault, replacing any earlier one with the same key.
     */
    public static void record(FaultEvent event)
    {
        LogManager.getLogger("XFA:FaultRecorder").debug("record: %s, %s", event.code, event.reason);
        instance.faults.put(event.getKey(), event);
    }

    /**
     * Takes back the licence fault (1000) once the display is licensed; other faults stay.
     */
    public static void clear()
    {
        instance.faults.remove("1000");
    }

    public static boolean hasFaults()
    {
        return !instance.faults.isEmpty();
    }

    /**
     * Drops expired faults and persists the rest as JSON in the default preferences.
     */
    public void save(Context context)
    {
        Iterator<FaultEvent> iterator = this.faults.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isExpired()) {
                iterator.remove();
            }
        }

        String json = this.payload.toJson(new ArrayList<>(this.faults.values()));
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_FAULTS, json)
                .apply();
    }
}
