/*
 * Reports to the CMS which files of the last saved required-files list are present and valid in
 * the library. run reads rf.xml, has a StatusReporter parse it into RequiredFile records, checks
 * each saveAs name with the DurationStore and sends the resulting XML through the XMDS client.
 * execute queues the work on the dispatcher's single-thread executor, behind any other XMDS work.
 */
package work;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import app.layout.DurationStore;
import client.XmdsClientFactory;
import data.LogEntry;
import status.StatusReporter;
import uk.org.galrivio.xmds.Dispatcher;
import uk.org.galrivio.xmds.RequiredFile;

/**
 * Tells the CMS which of the required files this display holds (MediaInventory).
 */
public final class BackgroundSync implements Runnable
{
    public final Context context;

    public BackgroundSync(Context context)
    {
        this.context = context;
    }

    /**
     * Runs the inventory on the dispatcher's executor.
     */
    public void execute()
    {
        Dispatcher.instance.executor.execute(this);
    }

    @Override
    public void run()
    {
        try {
            // Nothing to report before the first required-files list was saved
            File list = DurationStore.getFile(this.context, "rf.xml");
            if (!list.isFile()) {
                return;
            }

            StatusReporter reporter = new StatusReporter(this.context);
            try (FileInputStream in = DurationStore.openFile(this.context, "rf.xml")) {
                reporter.setRequiredFiles(DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder()
                    .parse(new InputSource(in)));
            }

            DurationStore store = DurationStore.getInstance(this.context);

            StringBuilder inventory = new StringBuilder("<files>");
            for (RequiredFile file : reporter.requiredFiles) {
                // Completeness comes from this library check, not from the record's own complete
                // flag.
                boolean complete = store.isValidFile(this.context, file.saveAs);
                inventory.append("<file type=\"").append(file.type)
                    .append("\" id=\"").append(file.id)
                    .append("\" complete=\"").append(complete ? 1 : 0)
                    .append("\" md5=\"").append(file.md5)
                    .append("\"/>");
            }
            inventory.append("</files>");

            XmdsClientFactory.getClient(this.context).sendMediaInventory(inventory.toString());
        } catch (Exception e) {
            // Level 2 is not the error level, so Dispatcher.report stores this record only at the
            // audit or debug log level.
            Dispatcher.report(new LogEntry(this.context, 2, "XFA:BackgroundSync", "MediaInventory: " + e.getMessage()), true);
        }
    }
}
