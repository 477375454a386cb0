package status;

import android.content.Context;

import com.google.common.base.Strings;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.layout.DurationStore;
import data.LogEntry;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.DispatchTask;
import uk.org.galrivio.xmds.Dispatcher;
import uk.org.galrivio.xmds.RequiredFile;

/**
 * Holds the required-files list of one collect cycle and reports the cycle's status to the CMS.
 */
public final class StatusReporter
{
    public final Object context;

    /** saveAs of every file in the list. */
    public final ArrayList libraryFiles = new ArrayList<String>();

    public final ArrayList<RequiredFile> requiredFiles = new ArrayList<>();

    public StatusReporter(Context context)
    {
        this.context = context;
    }

    /**
     * Parses the RequiredFiles XML returned by the CMS.
     */
    public void saveRequiredFiles(String xml) throws Exception
    {
        Document document = DocumentBuilderFactory.newInstance()
            .newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml)));

        this.setRequiredFiles(document);
    }

    /**
     * Reads every &lt;file&gt; of the list; each attribute fills the RequiredFile field of the
     * same name. Layout codes are remembered in the library store.
     */
    public void setRequiredFiles(Document document)
    {
        Context context = (Context) this.context;
        DurationStore store = DurationStore.getInstance(context);

        this.requiredFiles.clear();

        NodeList files = document.getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++) {
            Element element = (Element) files.item(i);

            RequiredFile file = new RequiredFile(context);
            file.type = attribute(element, "type");
            file.id = attribute(element, "id");
            file.md5 = attribute(element, "md5");
            file.path = attribute(element, "path");
            file.saveAs = attribute(element, "saveAs");
            file.regionId = attribute(element, "regionId");
            file.mediaId = attribute(element, "mediaId");
            file.dependencyType = attribute(element, "dependencyType");
            file.size = parseLong(attribute(element, "size"));
            file.layoutId = (int) parseLong(attribute(element, "layoutId"));
            file.layoutKey = (int) parseLong(attribute(element, "layoutKey"));
            file.forceRefresh = attribute(element, "forceRefresh").equals("1")
                || attribute(element, "forceRefresh").equalsIgnoreCase("true");

            if (Strings.isNullOrEmpty(file.saveAs)) {
                file.saveAs = file.path;
            }

            // A file smaller than one chunk is fetched in a single request
            if (file.size > 0 && file.size < file.chunkSize) {
                file.chunkSize = file.size;
            }

            // Layout codes let actions address layouts by code
            String code = attribute(element, "code");
            if (file.type.equalsIgnoreCase("layout") && !code.isEmpty()) {
                try {
                    store.layoutCodes.put(code, Integer.parseInt(file.id));
                } catch (NumberFormatException e) {
                    Dispatcher.report(new LogEntry(context, 2, "XFA:StatusReporter", "Layout " + file.id + " has no numeric id for code " + code), true);
                }
            }

            this.requiredFiles.add(file);
            this.libraryFiles.add(file.saveAs);
        }
    }

    /**
     * Sends the connection, schedule and required-files status to the CMS.
     */
    public void publish()
    {
        Context context = (Context) this.context;

        try {
            JSONObject status = new JSONObject();
            status.put("connectionStatus", AppState.connectionStatus);
            status.put("scheduleStatus", AppState.scheduleStatus);
            status.put("requiredFilesStatus", AppState.requiredFilesStatus);

            Dispatcher.submit(new DispatchTask(context, status));
        } catch (JSONException e) {
            Dispatcher.report(new LogEntry(context, 2, "XFA:StatusReporter", "publish: " + e.getMessage()), true);
        }
    }

    /**
     * The attribute, or its all lower-case spelling, or "".
     */
    private static String attribute(Element element, String name)
    {
        if (element.hasAttribute(name)) {
            return element.getAttribute(name);
        }

        return element.getAttribute(name.toLowerCase());
    }

    private static long parseLong(String value)
    {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
