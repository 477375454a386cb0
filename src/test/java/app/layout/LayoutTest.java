/*
 * Builds a Layout from an XLF file in the library and checks its geometry: scaling and centring
 * into given bounds, the stacking order of its regions, the 10 px minimum side, resize and the
 * maxRegionCount cap. setUp writes 5.xlf and creates a Player activity with no CMS address, so
 * nothing else plays. construct places the 1920x1080 layout into bounds of 1000x540.
 */
package app.layout;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.AbsoluteLayout;

import androidx.emoji2.text.p_2;

import com.signage.rjoqhcmffp.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.geometry.Bounds;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.Configuration;

/**
 * Building a layout from its XLF file in the library.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest
{
    /**
     * Four regions in file order: a (zindex 2), b (1), c (no zindex, 101x1) and d (0). The layout
     * also names a background.
     */
    private static final String XLF = "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\" background=\"bg.png\">"
            + "<region id=\"a\" width=\"800\" height=\"400\" top=\"100\" left=\"200\" zindex=\"2\">"
            + "<media id=\"11\" type=\"text\" duration=\"5\"><raw><text>A</text></raw></media></region>"
            + "<region id=\"b\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\" zindex=\"1\">"
            + "<media id=\"12\" type=\"text\" duration=\"5\"/></region>"
            + "<region id=\"c\" width=\"101\" height=\"1\" top=\"1\" left=\"1\">"
            + "<media id=\"13\" type=\"text\" duration=\"5\"/></region>"
            + "<region id=\"d\" width=\"10\" height=\"10\" top=\"0\" left=\"0\" zindex=\"0\">"
            + "<media id=\"14\" type=\"text\" duration=\"5\"/></region>"
            + "</layout>";

    private Application app;
    private SharedPreferences prefs;
    private Player player;
    private p_2 scene;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().clear().commit();
        Configuration.load(prefs, app, true);
        // The file is named 5.xlf to match ScheduleItem.forLayout(5).
        Files.write(DurationStore.getFile(app, "5.xlf").toPath(), XLF.getBytes(StandardCharsets.UTF_8));
        // No CMS address: the launcher only asks for the wizard and plays nothing.
        player = Robolectric.buildActivity(Player.class).create().get();
        scene = new p_2((AbsoluteLayout) player.findViewById(R.id.main_layout));
    }

    @After
    public void tearDown()
    {
        prefs.edit().clear().commit();
        Configuration.load(prefs, app, true);
    }

    private Layout construct() throws Exception
    {
        // 1920x1080 into 1000x540 at (top 10, left 20): scale 0.5, 960x540, centred 20 px in.
        Layout layout = new Layout(player, new Bounds(10, 20, 1000, 540), ScheduleItem.forLayout(5), scene);
        layout.construct();
        return layout;
    }

    private static List<String> ids(Layout layout)
    {
        List<String> ids = new ArrayList<>();
        for (Region region : layout.regions)
        {
            // Renders each region as id@zindex#order, for example "a@2#3".
            ids.add(region.regionId + "@" + region.zIndex + "#" + region.order);
        }
        return ids;
    }

    @Test
    public void constructScalesCentresAndOrdersTheRegionsAndResizeKeepsTheirBounds() throws Exception
    {
        Layout layout = construct();

        assertEquals(0.5, layout.scale, 1e-9);
        // Bounds read top, left, width, height. The left edge is 20 + (1000 − 960) / 2 = 40.
        assertEquals(new Bounds(10, 40, 960, 540).toShortString(), layout.getBounds().toShortString());
        // Bottom to top: the background (layout zindex, none = -1), then by zindex; "c" has none
        // and goes above the highest before it.
        assertEquals(List.of("background@-1#0", "d@0#1", "b@1#2", "a@2#3", "c@3#4"), ids(layout));

        Region a = layout.regions.get(3);
        // Region a (top 100, left 200, 800x400) halves to 50, 100, 400x200, offset by the layout's
        // origin (10, 40).
        assertEquals(new Bounds(10 + 50, 40 + 100, 400, 200).toShortString(), a.getBounds().toShortString());
        // The widget is placed exactly on its region's bounds.
        assertEquals(a.getBounds().toShortString(), new Bounds(a.media.get(0).offsetTop, a.media.get(0).offsetLeft,
                a.media.get(0).width, a.media.get(0).height).toShortString());
        assertEquals("A", a.media.get(0).options.get("text"));
        // A side that scales to nothing is given 10 px.
        assertEquals(new Bounds(10, 40, 50, 10).toShortString(), layout.regions.get(4).getBounds().toShortString());
        assertEquals(new Bounds(10, 40, 960, 540).toShortString(), layout.regions.get(0).getBounds().toShortString());

        // A new screen size scales each region's own bounds (ScaleEvent).
        layout.resize(new Bounds(0, 0, 1920, 1080));
        // At scale 1 from the origin, region a is back to its own XLF bounds.
        assertEquals(new Bounds(100, 200, 800, 400).toShortString(), a.getBounds().toShortString());
        assertEquals(a.getBounds().toShortString(), new Bounds(a.media.get(0).offsetTop, a.media.get(0).offsetLeft,
                a.media.get(0).width, a.media.get(0).height).toShortString());
    }

    @Test
    public void regionCapLoadsOnlyTheFirstRegions() throws Exception
    {
        Configuration.maxRegionCount = 2;
        // With a cap of 2, only the first two regions in the file (a and b) load, plus the
        // background, then ordered by zindex; c and d are left out.
        assertEquals(List.of("background@-1#0", "b@1#1", "a@2#2"), ids(construct()));

        Configuration.maxRegionCount = 0;
        // A cap of 0 means no cap: all four regions and the background load.
        assertEquals(5, construct().regions.size());
    }
}
