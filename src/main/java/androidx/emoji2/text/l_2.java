/*
 * Registers the display with the CMS over XMDS and applies the reply, all on the calling thread. b
 * dispatches on kind, and only kind 1 runs the registration. The first display element of the
 * reply gives a status code and message. Each of its child elements either sets a checksum in
 * AppState, becomes the JSON command list, or becomes a shared preference. The preferences are
 * committed before the XMR port is derived and Configuration reloads from them, and any exception
 * leaves the display not ready to sync.
 */
package androidx.emoji2.text;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.device.AppUtils;
import app.zalsanex.request.XmdsBase;
import app.zalsanex.request.XmdsException;
import client.XmdsClientFactory;
import data.LogEntry;
import storage.Storage;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.Configuration;
import uk.org.galrivio.xmds.Dispatcher;

/**
 * The registration task of the collect cycle (kind 1): RegisterDisplay with the CMS, then apply
 * the settings and checksums of its reply.
 */
public final class l_2
{
    private static final String TAG = "XFA:RegisterDisplay";

    public final Context context;
    public final int kind;

    public l_2(Context context, int kind)
    {
        this.context = context;
        this.kind = kind;
    }

    /**
     * Runs the task on the calling thread.
     */
    public void b()
    {
        // Any kind other than 1 is only logged, so nothing is registered.
        switch (this.kind) {
            case 1:
                this.registerDisplay();
                break;

            default:
                LogManager.getLogger(TAG).error("b: unknown kind %s", this.kind);
                break;
        }
    }

    /**
     * The reply is &lt;display code="READY|..." message="..."&gt; whose children are settings named
     * like the preferences Configuration reads, plus scheduleHash and requiredFilesHash.
     */
    private void registerDisplay()
    {
        Context context = this.context;

        try {
            // The licence state sent is "licensed" when AppState.hasLicence holds, else "trial"
            // when licenceType is "trial", else "none".
            String licenceResult = AppState.hasLicence(context)
                ? "licensed"
                : (AppState.licenceType.equals("trial") ? "trial" : "none");

            // A blocking network call; a null MAC address is sent as the empty string, and any
            // failure lands in the catch blocks below.
            String reply = XmdsClientFactory.getClient(context).registerDisplay(
                AppState.getVersionName(context),
                AppState.getVersionCode(context),
                Strings.nullToEmpty(AppUtils.getInstance(context).device.getMacAddress()),
                Configuration.getSettingsHash(),
                "",
                licenceResult
            );

            // item(0) returns null when the reply has no display element, which is why the next
            // check exists; a reply that is not XML throws from parse instead.
            Element display = (Element) DocumentBuilderFactory.newInstance()
                .newDocumentBuilder()
                .parse(new InputSource(new StringReader(reply)))
                .getElementsByTagName("display")
                .item(0);

            if (display == null) {
                throw new Exception("Registration reply has no display element");
            }

            String code = display.getAttribute("code");
            String message = display.getAttribute("message");

            Configuration.xmdsMessage = message;
            // The status shown is the message when there is one, otherwise the bare code: code
            // "READY" with an empty message gives "READY".
            AppState.connectionStatus = Strings.isNullOrEmpty(message) ? code : message;

            // Apply the settings
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();

            NodeList settings = display.getChildNodes();
            for (int i = 0; i < settings.getLength(); i++) {
                // Whitespace and other text nodes between the setting elements are skipped, so
                // only element children are read.
                if (settings.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                Element setting = (Element) settings.item(i);
                String name = setting.getTagName();
                // Trimmed so that a value such as "  true\n" still counts as a boolean in
                // putSetting.
                String value = setting.getTextContent().trim();

                // The two checksums go to AppState only and are never written to preferences.
                if (name.equals("scheduleHash")) {
                    AppState.scheduleHash = value;
                } else if (name.equals("requiredFilesHash")) {
                    AppState.requiredFilesHash = value;
                } else if (name.equals("commands")) {
                    editor.putString("commands", commandsJson(setting));
                } else {
                    putSetting(preferences, editor, name, value);
                }
            }

            // Committed synchronously, so Configuration.getString and Configuration.load below
            // read the values just written.
            editor.commit();

            // XMR stays disabled unless the CMS gave its network address with a port
            Configuration.xmrPort = portOf(Configuration.getString(preferences, "xmrNetworkAddress", ""));

            // Reloads every setting from the preferences; serverChanged is cleared only once this
            // load has succeeded.
            Configuration.load(preferences, context, true);
            Configuration.serverChanged = false;

            // Only the code "READY" enables syncing; any other code leaves it off, even though the
            // call itself succeeded.
            AppState.setReadyToSync(code.equals("READY"));

            Dispatcher.report(new LogEntry(context, 2, TAG, "Registered: " + code + " " + message), true);
        } catch (Storage e) {
            // A Storage exception means XMDS asked the player to back off; the log shows the retry
            // time held in XmdsBase.retryAt.
            AppState.setReadyToSync(false);
            Dispatcher.report(new LogEntry(context, 2, TAG, "XMDS asked us to back off until " + Configuration.dateTimeFormatter.print(XmdsBase.retryAt)), true);
        } catch (XmdsException e) {
            AppState.setReadyToSync(false);
            // The refusal text replaces the connection status, unlike the generic failure below,
            // which leaves it unchanged.
            AppState.connectionStatus = e.errorMessage;
            Dispatcher.report(new LogEntry(context, TAG, "Registration refused: " + e.errorMessage), true);
        } catch (Exception e) {
            // Covers parse errors and a missing display element as well as network failures.
            AppState.setReadyToSync(false);
            Dispatcher.report(new LogEntry(context, TAG, "Registration failed: " + e.getMessage()), true);
        }
    }

    /**
     * "true"/"false" are stored as booleans, as are "1"/"0" for a preference that already is one;
     * everything else as a string (Configuration parses numbers from strings).
     */
    private static void putSetting(SharedPreferences preferences, SharedPreferences.Editor editor, String name, String value)
    {
        // The match ignores case, so "TRUE" is stored as the boolean true.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            editor.putBoolean(name, Boolean.parseBoolean(value));
        } else if (preferences.getAll().get(name) instanceof Boolean && (value.equals("1") || value.equals("0"))) {
            editor.putBoolean(name, value.equals("1"));
        } else {
            editor.putString(name, value);
        }
    }

    /**
     * &lt;commands&gt;&lt;CODE&gt;&lt;commandString&gt;...&lt;/commandString&gt;&lt;/CODE&gt;...&lt;/commands&gt;
     * as the JSON list Configuration reads.
     */
    private static String commandsJson(Element commands)
    {
        ArrayList<Command> list = new ArrayList<>();

        NodeList children = commands.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element element = (Element) children.item(i);
            NodeList commandString = element.getElementsByTagName("commandString");

            // The text of the first commandString descendant is used when there is one, otherwise
            // the whole text of the code element.
            Command command = new Command((commandString.getLength() > 0)
                ? commandString.item(0).getTextContent().trim()
                : element.getTextContent().trim());
            // The tag name is the command code: a reboot element gives the code "reboot".
            command.code = element.getTagName();
            list.add(command);
        }

        // An empty commands element yields "[]".
        return new Gson().toJson(list);
    }

    /**
     * The port of an address such as tcp://host:9505, or -1.
     */
    private static int portOf(String address)
    {
        int colon = address.lastIndexOf(':');
        if (colon < 0) {
            return -1;
        }

        try {
            return Integer.parseInt(address.substring(colon + 1).replace("/", "").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
