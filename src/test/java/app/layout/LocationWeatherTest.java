/*
 * Runs a whole player through PlayerRig to check that schedule items gated by location or by
 * weather play only while their condition holds. Each test writes layouts and a schedule, starts
 * the player, then sends a broadcast to ScheduleChangeReceiver to force an assessment and waits
 * for the expected layout. Location fixes come from Robolectric's shadow LocationManager, and
 * recorded plays are read back from the stat table. Weather comes from a local CmsServer through
 * the XmdsService intents the player starts. tearDown resets the statics both tests leave behind
 * in LocationState, CriteriaManager, AppState, XmdsBase and DurationStore.
 */
package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import app.zalsanex.request.XmdsBase;
import data.DatabaseHelper;
import stubs.cms.CmsServer;
import uk.org.galrivio.alarms.ScheduleChangeReceiver;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.XmdsService;

/**
 * Geo-fenced schedule items and weather criteria gate what plays.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationWeatherTest
{
    /**
     * A single full-size region with one text media. String.format fills in the media id, so
     * layouts 10, 20 and 30 carry media 101, 201 and 301.
     */
    private static final String REGION = "<region id=\"1\" width=\"100\" height=\"100\" top=\"0\" left=\"0\"><media id=\"%d\" type=\"text\" duration=\"5\"/></region>";
    /**
     * A date window that encloses the present, plus priority 0, so scheduled items differ only in
     * their gating condition.
     */
    private static final String DATES = " fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\" priority=\"0\"";

    private PlayerRig rig;
    /**
     * Only the weather test starts a CMS, which is why tearDown checks this for null.
     */
    private CmsServer cms;

    @After
    public void tearDown()
    {
        this.rig.stop();
        if (this.cms != null)
        {
            this.cms.stop();
        }
        // Clears the tracker's state so a fix from this test cannot qualify a geo-fenced item in
        // the next one.
        LocationState.enabled = false;
        LocationState.lastLocation = null;
        Configuration.serverChanged = true;
        // Dropping the singleton discards any stored weather values and request flags.
        CriteriaManager.instance = null;
        // Clears the stored schedule and required-file hashes, both current and new, so the next
        // player does not compare against this test's values.
        AppState.scheduleHash = AppState.requiredFilesHash = AppState.newScheduleHash = AppState.newRequiredFilesHash = null;
        AppState.setReadyToSync(false);
        XmdsBase.retryAt = null;
        DurationStore.pendingCount = 0;
    }

    /**
     * Builds a GPS fix. The tests give later fixes a larger time (1000, then 2000).
     */
    private static Location at(double latitude, double longitude, long time)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    /**
     * Delivers the broadcast straight to the receiver, so the schedule is re-assessed on demand
     * right after the test changes a condition.
     */
    private void assess()
    {
        new ScheduleChangeReceiver().onReceive(this.rig.app, new Intent(this.rig.app, ScheduleChangeReceiver.class));
    }

    @Test
    public void aGeoFencedItemPlaysOnlyInsideItsAreaAndPlaysAreLocated() throws Exception
    {
        // No extra preferences are needed because this test contacts no CMS.
        this.rig = new PlayerRig("");
        // Grants both location permissions inside Robolectric so the player is allowed to read
        // fixes.
        shadowOf(this.rig.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) this.rig.app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The first fix at 51.5, -0.1 lies inside the polygon below.
        locations.simulateLocation(at(51.5, -0.1, 1000));

        // A GeoJSON polygon, escaped with &quot; because it sits inside an XML attribute. Its
        // coordinates are longitude then latitude, spanning -0.2..0.0 and 51.4..51.6. So 51.5,-0.1
        // is inside, and 48.85,2.35 is outside.
        String london = "{&quot;type&quot;:&quot;Feature&quot;,&quot;geometry&quot;:{&quot;type&quot;:&quot;Polygon&quot;,"
                + "&quot;coordinates&quot;:[[[-0.2,51.4],[0.0,51.4],[0.0,51.6],[-0.2,51.6],[-0.2,51.4]]]}}";
        // Layout 10 is the default, and layout 20 is the geo-aware item.
        this.rig.layout(10, String.format(REGION, 101));
        this.rig.layout(20, String.format(REGION, 201));
        this.rig.write("schedule.xml", "<schedule><default file=\"10\"/><layout file=\"20\" scheduleid=\"20\"" + DATES
                + " isGeoAware=\"1\" geoLocation=\"" + london + "\"/></schedule>");
        this.rig.start();

        // The tracker starts after 15 s and takes the last known fix
        this.rig.idleUntil("a location", () -> LocationState.enabled);
        // With the London fix known, the assessment picks layout 20 over the default.
        assess();
        this.rig.waitForLayout(20);

        // Moved to Paris: the item no longer qualifies
        locations.simulateLocation(at(48.85, 2.35, 2000));
        // Waits until the tracker has stored the Paris fix; an assessment before that would still
        // see London.
        this.rig.idleUntil("the new location", () -> LocationState.lastLocation.getLatitude() == 48.85);
        assess();
        // Once 20 no longer qualifies, only the default layout 10 is left.
        this.rig.waitForLayout(10);

        // The play of layout 20 is recorded with where it happened
        this.rig.idleUntil("the located play", () -> located(20).contains("LOCATION|51.5,-0.1"));
    }

    /**
     * Joins the engagements column of every stat row for the layout into one string, or returns an
     * empty string when there are none. The test expects it to contain a LOCATION tag with the fix
     * that was current when layout 20 played, not the later Paris fix.
     */
    private String located(int layoutId)
    {
        StringBuilder tags = new StringBuilder();
        // The layout id is bound as a string parameter, and try-with-resources closes the cursor.
        try (Cursor cursor = DatabaseHelper.getInstance(this.rig.app).getDatabase()
                .rawQuery("SELECT engagements FROM stat WHERE layoutid = ?", new String[] {layoutId + ""}))
        {
            while (cursor.moveToNext())
            {
                tags.append(cursor.getString(0));
            }
        }
        return tags.toString();
    }

    @Test
    public void aWeatherCriterionFetchedFromTheCmsGatesItsItem() throws Exception
    {
        File content = Files.createTempDirectory("cms").toFile();
        // Port 0 makes the server take a free port, which getListeningPort reports.
        this.cms = new CmsServer(0, content);
        this.cms.start();
        // These pairs override the rig's default preferences, pointing the player at the local
        // CMS.
        this.rig = new PlayerRig("hardwareKey=h;serverAddress=http://127.0.0.1:" + this.cms.getListeningPort());
        // Layout 20 needs rain and layout 30 needs snow; 10 is the default.
        String schedule = "<schedule><default file=\"10\"/>"
                + "<layout file=\"20\" scheduleid=\"20\"" + DATES + "><criteria type=\"weather\" metric=\"weatherCondition\" condition=\"eq\">rain</criteria></layout>"
                + "<layout file=\"30\" scheduleid=\"30\"" + DATES + "><criteria type=\"weather\" metric=\"weatherCondition\" condition=\"eq\">snow</criteria></layout>"
                + "</schedule>";
        // Both the CMS content folder and the player's library get identical layouts and schedule.
        // The player therefore starts with them already in place, and what the CMS serves matches.
        for (File folder : new File[] {content, this.rig.library})
        {
            write(folder, "10.xlf", "<layout width=\"100\" height=\"100\" bgcolor=\"#000000\">" + String.format(REGION, 101) + "</layout>");
            write(folder, "20.xlf", "<layout width=\"100\" height=\"100\" bgcolor=\"#000000\">" + String.format(REGION, 201) + "</layout>");
            write(folder, "30.xlf", "<layout width=\"100\" height=\"100\" bgcolor=\"#000000\">" + String.format(REGION, 301) + "</layout>");
            write(folder, "schedule.xml", schedule);
        }
        write(content, "settings.properties", "serverKey=k\ncollectInterval=300\n");
        // The CMS reports rain, which satisfies only layout 20's criterion.
        write(content, "weather.json", "{\"weatherCondition\":\"rain\",\"temperature\":\"12\"}");
        this.rig.start();
        // No weather is known yet, so neither criterion holds and the default plays.
        this.rig.waitForLayout(10);

        // The weather criteria ask for a collect, which fetches the weather
        this.rig.idleUntil("the collect", () -> {
            // Robolectric only records started services. Each poll takes the next started intent
            // and, when it targets XmdsService, runs onHandleIntent on this thread so the collect
            // really happens.
            Intent started = shadowOf(this.rig.app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(XmdsService.class.getName()))
            {
                Robolectric.buildService(XmdsService.class, started).create().get().onHandleIntent(started);
            }
            // The wait ends once the CriteriaManager store holds a weatherCondition key, which the
            // collect stored.
            return ((java.util.HashMap) CriteriaManager.getInstance().store).containsKey("weatherCondition");
        });
        // With rain stored, this assessment selects layout 20.
        assess();
        this.rig.waitForLayout(20);
        // Its item plays on, the item waiting for snow never does
        int[] checks = {0};
        // 240 polls of 250 ms of looper time make 60 s of play. Layout 20 must be current at every
        // poll, so snow-gated 30 never shows.
        this.rig.idleUntil("a minute of play", () -> {
            assertEquals(20, this.rig.current().layoutId);
            return ++checks[0] == 240;
        });
        // Confirms that the weather criteria set the flag asking for weather data.
        assertTrue(CriteriaManager.getInstance().weatherRequests);
    }

    /**
     * Writes the text as UTF-8, replacing any file of that name.
     */
    private static void write(File folder, String name, String text) throws Exception
    {
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
