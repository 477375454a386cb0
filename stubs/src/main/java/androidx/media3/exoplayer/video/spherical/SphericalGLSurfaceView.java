// Stand-in for androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView (AndroidX Media3):
// only the surface fields its release task touches.
package androidx.media3.exoplayer.video.spherical;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The 360-degree video view's surface n, its texture m and the listeners c told of surface changes.
 */
public class SphericalGLSurfaceView
{
    public Surface n;
    public SurfaceTexture m;
    public CopyOnWriteArrayList c = new CopyOnWriteArrayList();
}
