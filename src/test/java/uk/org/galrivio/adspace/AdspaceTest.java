/*
 * Checks that ads from a local ad-exchange server reach the screen of a player rig. play() writes
 * a small PNG into a temporary folder that the exchange serves from and starts the exchange. It
 * then points the player's configuration at the exchange's port with ad space enabled and starts
 * layout 10, whose one region holds the given widget. Each test idles the rig until an expected
 * layout or view appears. tearDown stops the rig and the exchange, each only if it was created.
 */
package uk.org.galrivio.adspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.layout.DurationStore;
import app.media.AdLoader;
import app.media.Media;
import app.layout.PlayerRig;
import stubs.adspace.AdExchangeServer;
import uk.org.galrivio.xmds.Configuration;

/**
 * Ads from the exchange: enabled by the schedule assessment, fetched, downloaded and played.
 */
@RunWith(RobolectricTestRunner.class)
public class AdspaceTest
{
    private PlayerRig rig;
    private AdExchangeServer exchange;

    @After
    public void tearDown()
    {
        // JUnit makes a new instance for each test, so either field is still null if play() threw
        // before assigning it.
        if (this.rig != null)
        {
            this.rig.stop();
        }
        if (this.exchange != null)
        {
            this.exchange.stop();
        }
    }

    /** The exchange (its folder holding the ad spring.png) and a player playing layout 10 with the given widget. */
    private File play(int shareOfVoice, String widget) throws Exception
    {
        File ads = Files.createTempDirectory("ads").toFile();
        try (FileOutputStream out = new FileOutputStream(new File(ads, "spring.png")))
        {
            // Compressing a 40 by 30 bitmap as PNG gives the exchange a real image to hand out as
            // the ad named spring.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Port 0 lets the server bind any free port, which is read back below through
        // getListeningPort.
        this.exchange = new AdExchangeServer(0, ads, shareOfVoice, 5);
        this.exchange.start();

        this.rig = new PlayerRig("hardwareKey=hk1;adspaceExchangeUrl=http://127.0.0.1:" + this.exchange.getListeningPort() + "/");
        // The flag is committed before Configuration.load, so the reloaded configuration already
        // has ad space enabled.
        this.rig.prefs.edit().putBoolean("isAdspaceEnabled", true).commit();
        Configuration.load(this.rig.prefs, this.rig.app, true);
        this.rig.layout(10, "<region id=\"1\" width=\"100\" height=\"100\" top=\"0\" left=\"0\">" + widget + "</region>");
        this.rig.schedule(10, new int[0], "");
        this.rig.start();
        return ads;
    }

    @Test
    public void anAdFromTheExchangePlaysInTheAdSpaceLayout() throws Exception
    {
        play(3600, "<media id=\"101\" type=\"text\" duration=\"5\"/>");

        // The test waits for the layout the player marks as ad space, not for layout 10. The
        // widget axe then reports the ad's name. The exchange recorded hk1 as the first request.
        // The ad is kept in the library under the axe_ prefix.
        this.rig.idleUntil("the ad-space layout", () -> this.rig.current() != null && this.rig.current().layoutSpec.isAdSpace);
        assertEquals("spring", this.rig.widget("axe"));
        assertEquals("hk1", this.exchange.requests.get(0));
        assertTrue(DurationStore.getFile(this.rig.app, "axe_spring.png").isFile());
    }

    @Test
    public void aRegionsAdWidgetShowsTheExchangesAdOrASpacerWhenItHasNone() throws Exception
    {
        File ads = play(0, "<media id=\"102\" type=\"ssp\" duration=\"5\"/>");
        this.rig.waitForLayout(10);
        this.rig.idleUntil("the ad", () -> shows("spring"));

        // The exchange runs out of ads
        new File(ads, "spring.png").delete();
        // With its only file deleted, the exchange has nothing to serve. refresh() makes the
        // manager ask again now, and the widget falls back to a media named after widget id 102
        // whose type is spacer.
        this.rig.dm.adspaceManager.refresh();
        this.rig.idleUntil("the spacer", () -> shows("102"));
        assertEquals("spacer", ((AdLoader) this.rig.region("1").getCurrentMedia()).media.type);
    }

    /** The region's ad widget shows the widget of that id on the scene. */
    private boolean shows(String id)
    {
        Media ad = ((AdLoader) this.rig.region("1").getCurrentMedia()).media;
        // An ad counts only once its view has a parent, so an ad that is loaded but not yet
        // attached to the scene returns false.
        return ad != null && ad.name.equals(id) && ad.getView() != null && ad.getView().getParent() != null;
    }
}
