package app.layout;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import app.media.WebViewMedia;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.Configuration;

/**
 * Answers a web widget's requests for library files (addresses under the local web server)
 * straight from the library; everything else is left to the WebView.
 */
public final class WebResourceHandler
{
    public final WebViewMedia media;

    public WebResourceHandler(WebViewMedia media)
    {
        this.media = media;
    }

    /**
     * The library file for a local-server address, or null to let the WebView load it.
     */
    public WebResourceResponse interceptRequest(Uri uri)
    {
        if (uri == null || !uri.toString().startsWith(Configuration.getLocalUrl()))
        {
            return null;
        }

        String path = uri.getPath();
        if (path == null || path.length() <= 1 || path.contains(".."))
        {
            return null;
        }

        File file = DurationStore.getFile(this.media.activity, path.substring(1));
        if (!file.isFile())
        {
            return null;
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        try
        {
            return new WebResourceResponse(mimeType == null ? "application/octet-stream" : mimeType, "UTF-8", new FileInputStream(file));
        }
        catch (FileNotFoundException e)
        {
            LogManager.getLogger("XFA:WebView").error("interceptRequest: %s, e = %s", uri, e.getMessage());
            return null;
        }
    }

    /**
     * Reloads the widget's page.
     */
    public void reload()
    {
        if (this.media.webView != null)
        {
            this.media.webView.reload();
        }
    }
}
