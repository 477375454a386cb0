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
        if (this.rig != null)
        {
            this.rig.stop();
        }
        if (this.exchange != null)
        {
            this.exchange.stop();
        }
    }

    @Test
    public void anAdFromTheExchangePlaysInTheAdSpaceLayout() throws Exception
    {
        File ads = Files.createTempDirectory("ads").toFile();
        try (FileOutputStream out = new FileOutputStream(new File(ads, "spring.png")))
        {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        this.exchange = new AdExchangeServer(0, ads, 3600, 5);
        this.exchange.start();

        this.rig = new PlayerRig("hardwareKey=hk1;adspaceExchangeUrl=http://127.0.0.1:" + this.exchange.getListeningPort() + "/");
        this.rig.prefs.edit().putBoolean("isAdspaceEnabled", true).commit();
        Configuration.load(this.rig.prefs, this.rig.app, true);
        this.rig.layout(10, "<region id=\"1\" width=\"100\" height=\"100\" top=\"0\" left=\"0\"><media id=\"101\" type=\"text\" duration=\"5\"/></region>");
        this.rig.schedule(10, new int[0], "");
        this.rig.start();

        this.rig.idleUntil("the ad-space layout", () -> this.rig.current() != null && this.rig.current().layoutSpec.isAdSpace);
        assertEquals("spring", this.rig.widget("axe"));
        assertEquals("hk1", this.exchange.requests.get(0));
        assertTrue(DurationStore.getFile(this.rig.app, "axe_spring.png").isFile());
    }
}
