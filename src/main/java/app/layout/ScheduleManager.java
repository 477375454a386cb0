package app.layout;

import android.content.Context;
import android.location.Location;

import com.cocoahero.android.geojson.Point;
import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import app.actions.ActionFactory;
import actions.DataConnectorFactory;
import de.greenrobot.event.EventBus;
import commands.Command2;
import app.events.ScheduleEntry;
import app.events.LayoutRefreshEvent;
import org.joda.time.format.DateTimeFormatter;
import exceptions.ScheduleException;
import app.geo.GeoUtils;
import data.LogEntry;
import uk.org.galrivio.adspace.AdspaceExchangeManager;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.Configuration;

/**
 * ScheduleManager
 */
public final class ScheduleManager {
    /**
     * Application Context
     */
    public final Context context;

    /**
     * AdspaceExchangeManager
     */
    public final AdspaceExchangeManager adspace;

    public final PlayCounter playCounter;

    public ScheduleItem adspaceSchedule;

    /**
     * Parsed Schedules
     */
    public final ArrayList<ScheduleItem> schedules = new ArrayList<>();

    /**
     * Parsed Commands
     */
    public final ArrayList<Command2> commands = new ArrayList<>();

    /**
     * Parsed Actions
     */
    public final ArrayList<Object> actions = new ArrayList<>();

    /**
     * Parsed DataConnectors
     */
    public final ArrayList<Object> dataConnectors = new ArrayList<>();

    /**
     * Global Layout Dependants
     */
    public final ArrayList<String> globalDependants = new ArrayList<>();

    /**
     * Date Parser
     */
    public final DateTimeFormatter dateParser = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Layout currently playing
     */
    public int currentLayoutId = 0;

    /**
     * ScheduleManager
     */
    public ScheduleManager(Context context, AdspaceExchangeManager adspace, PlayCounter playCounter, ScheduleItem adspaceSchedule) {
        this.context = context;
        this.adspace = adspace;
        this.playCounter = playCounter;
        this.adspaceSchedule = adspaceSchedule;
    }

    /**
     * Get the Following Schedule Event
     */
    public static LocalDateTime latestEndTime(ArrayList<ScheduleItem> items) {
        // Visible items contribute their toDate and criteria expiry, and hidden items their
        // fromDate.
        LocalDateTime now = new LocalDateTime();
        LocalDateTime out = new LocalDateTime().plusDays(1);

        for (ScheduleItem scheduleItem : items) {
            if (
                !scheduleItem.fromDate.isBefore(new LocalDateTime().minusYears(50))
                && !scheduleItem.toDate.isAfter(new LocalDateTime().plusYears(50))
            ) {
                // Valid
                if (scheduleItem.toDate.isBefore(now)) {
                    // If its in the past, then we can ignore it
                    continue;
                }

                if (scheduleItem.visible && scheduleItem.toDate.isBefore(out)) {
                    out = scheduleItem.toDate;

                    // Consider any criteria for the end date
                    if (!scheduleItem.criteria.isEmpty()) {
                        // Look up what we expect the criteria to expire at
                        for (Criterion criterion : scheduleItem.criteria) {
                            // A failing getExpiry skips only that criterion, and the rest are
                            // still considered.
                            try {
                                LocalDateTime criteriaExpiry = CriteriaManager.getInstance().getExpiry(criterion.metric);
                                if (criteriaExpiry.isBefore(out)) {
                                    // Use the criteria expiry
                                    out = criteriaExpiry;
                                }
                            } catch (Exception e) {
                                // No criteria expiry? Ignore this criteria
                            }
                        }
                    }
                } else if (!scheduleItem.visible && scheduleItem.fromDate.isBefore(out)) {
                    // Not visible, so consider its start date
                    out = scheduleItem.fromDate;
                }
            } else {
                // Items failing the first check can still move out through their criteria expiry.
                if (!scheduleItem.criteria.isEmpty()) {
                    // Look up what we expect the criteria to expire at
                    for (Criterion criterion : scheduleItem.criteria) {
                        try {
                            LocalDateTime criteriaExpiry = CriteriaManager.getInstance().getExpiry(criterion.metric);
                            if (criteriaExpiry.isBefore(out)) {
                                // Use the criteria expiry
                                out = criteriaExpiry;
                            }
                        } catch (Exception e) {
                            // No criteria expiry? Ignore this criteria
                        }
                    }
                }
            }
        }

        return out;
    }

    //
    // Lookahead calculations and sorting
    // ----------------------------------
    public static ArrayList<ScheduleItem> selectOverlays(ArrayList<ScheduleItem> items) {
        // Any active overlay wins outright. All active overlays are returned in input order, and
        // their offset is left unchanged.
        ArrayList<ScheduleItem> result = new ArrayList<>();

        // Keeps only the inactive overlays with the highest priority, in input order. For
        // example, priorities 1,3,3,2 keep the two with 3, with offsets 1 and 2. Because maxPriority
        // starts at 0, items with negative priority are never kept.
        int maxPriority = 0;
        ArrayList<ScheduleItem> activeItems = new ArrayList<>();
        for (ScheduleItem scheduleItem : items) {
            if (scheduleItem.isOverlay) {
                if (scheduleItem.active) {
                    // Active overlay takes priority
                    activeItems.add(scheduleItem);
                } else {
                    // An inactive overlay gets added exclusively expanding out through priority
                    if (scheduleItem.priority > maxPriority) {
                        result.clear();
                        maxPriority = scheduleItem.priority;
                    }

                    if (scheduleItem.priority == maxPriority) {
                        // Dropped items keep the offset they were given before a higher priority
                        // value cleared the list.
                        scheduleItem.offset = result.size() + 1;
                        result.add(scheduleItem);
                    }
                }
            }

        }

        // Do we have a number of active items to return?
        if (activeItems.size() > 0) {
            // Return this instead
            return activeItems;
        }

        return result;
    }

    public static ArrayList<ScheduleItem> selectSyncEvents(ArrayList<ScheduleItem> items) {
        ArrayList<ScheduleItem> result = new ArrayList<>();

        int maxPriority = 0;
        for (ScheduleItem scheduleItem : items) {
            // Selects non-overlay, non-default, non-SoV, inactive items that are sync items
            // (isSyncEvent), keeping only the highest priority, as in selectOverlays.
            if (
                !scheduleItem.isOverlay
                && !scheduleItem.isDefaultLayout
                && !scheduleItem.hasShareOfVoice()
                && !scheduleItem.active
                && scheduleItem.isSyncEvent
            ) {
                if (scheduleItem.priority > maxPriority) {
                    result.clear();
                    maxPriority = scheduleItem.priority;
                }

                if (scheduleItem.priority == maxPriority) {
                    scheduleItem.offset = result.size() + 1;
                    result.add(scheduleItem);
                }
            }
        }

        return result;
    }

    /**
     * Group by cycle playback
     */
    public static ArrayList<ScheduleItem> groupByCycle(ArrayList<ScheduleItem> items) {
        // Hashtable rejects null keys, so every cycle playback item must have a non-null groupKey.
        Hashtable<String, ArrayList<ScheduleItem>> cyclePlaybackGroups = new Hashtable<>();
        cyclePlaybackGroups.put("flat", new ArrayList<>());

        // Group schedule items by groupKey
        for (ScheduleItem item : items) {
            // Children are cleared first so that repeated calls do not pile up group members.
            item.children.clear();
            if (item.isCyclePlayback) {
                // The first item of a group goes into the flat collection, the rest into its group
                if (!cyclePlaybackGroups.containsKey(item.groupKey)) {
                    // The first item of each groupKey keeps its place in flat, and later
                    // members go only into the group list. For example, A(g1), B, C(g1), D(g1)
                    // gives flat [A, B] with A.children = [new item, C, D].
                    Objects.requireNonNull(cyclePlaybackGroups.get("flat")).add(item);
                    cyclePlaybackGroups.put(item.groupKey, new ArrayList<>());
                } else {
                    Objects.requireNonNull(cyclePlaybackGroups.get(item.groupKey)).add(item);
                }
            } else {
                // Other items go into the flat collection
                Objects.requireNonNull(cyclePlaybackGroups.get("flat")).add(item);
            }
        }

        for (ScheduleItem item : Objects.requireNonNull(cyclePlaybackGroups.get("flat"))) {
            if (item.isCyclePlayback) {
                // We have a cyclePlayback item, add a new schedule item followed by the rest of its group
                item.children.add(new ScheduleItem());
                (item.children).addAll( Objects.requireNonNull(cyclePlaybackGroups.get(item.groupKey)));
            }
        }

        // Returns only the flat list. Later group members appear only as children of their first
        // item.
        return cyclePlaybackGroups.get("flat");
    }

    public final ScheduleItem parseScheduleItem(Element node, String name) {
        // Missing or non-numeric numeric attributes throw NumberFormatException, except in the
        // cyclePlayback and maxPlaysPerHour blocks. In loadFromFile that stops reading the
        // remaining nodes.
        ScheduleItem item = new ScheduleItem();

        item.type = name;
        // File name
        item.layoutId = Integer.parseInt(node.getAttribute("file"));
        item.fileName = item.layoutId + ".xlf";
        item.active = false;

        // Is this a default?
        item.isDefaultLayout = (item.type.equals("default"));

        // Dependants
        String depList = node.getAttribute("dependents");
        // The comma list is split without trimming, so "a, b" keeps " b". Child dependents
        // elements are appended to the same list below.
        if (!Strings.isNullOrEmpty(depList)) {
            item.dependents = new ArrayList<>(
                    Arrays.asList(depList.split(","))
            );
        } else {
            item.dependents = new ArrayList<>();
        }

        // Layouts and overlays have additional attrs we care about
        if (name.equals("layout") || name.equals("overlays")) {
            item.fromDate = dateParser.parseLocalDateTime(node.getAttribute("fromdt"));
            item.toDate = dateParser.parseLocalDateTime(node.getAttribute("todt"));
            item.priority = Integer.parseInt(node.getAttribute("priority"));
            item.scheduleId = Integer.parseInt(node.getAttribute("scheduleid"));
            item.isOverlay = name.equals("overlays");
            // Only the exact value "1" marks a sync item.
            item.isSyncEvent = node.getAttribute("syncEvent").equals("1");

            if (node.hasAttribute("shareOfVoice"))
                item.shareOfVoice = Integer.parseInt(node.getAttribute("shareOfVoice"));

            if (node.hasAttribute("duration"))
                item.duration = Integer.parseInt(node.getAttribute("duration"));

            // Geo settings apply only when both attributes are present. isGeoAware without
            // geoLocation leaves the item unrestricted.
            if (node.hasAttribute("isGeoAware") && node.hasAttribute("geoLocation")) {
                item.usesLocation = (Integer.parseInt(node.getAttribute("isGeoAware")) == 1);
                item.locationKey = node.getAttribute("geoLocation");
            }

            // Cycle-based playback support
            if (node.hasAttribute("cyclePlayback")) {
                try {
                    item.isCyclePlayback = (Integer.parseInt(node.getAttribute("cyclePlayback")) == 1);
                    item.groupKey = node.getAttribute("groupKey");
                    // Fields parsed before a failing attribute keep their values. For example,
                    // isCyclePlayback and groupKey stay set if playCount is not numeric.
                    item.playCount = Integer.parseInt(node.getAttribute("playCount"));
                } catch (NumberFormatException e) {
                    LogManager.getLogger("XFA:ScheduleManager").debug(
                        "getScheduleItemFromElement: invalid cycle playback configuration."
                    );
                }
            }

            if (node.hasAttribute("maxPlaysPerHour")) {
                try {
                    item.maxPlaysPerHour = Integer.parseInt(node.getAttribute("maxPlaysPerHour"));
                } catch (NumberFormatException e) {
                    LogManager.getLogger("XFA:ScheduleManager").debug(
                        "getScheduleItemFromElement: invalid maxPlaysPerHour."
                    );
                }
            }
        } else {
            // Default Layout: fixed dates and no priority.
            item.fromDate = dateParser.parseLocalDateTime("2000-01-01 00:00:00");
            // Default layouts get fixed dates, priority 0 and scheduleId -1. resolveActiveAndValid
            // admits them by isDefaultLayout regardless of these dates.
            item.toDate = dateParser.parseLocalDateTime("2020-01-01 00:00:00");
            item.priority = 0;
            item.scheduleId = -1;
            item.isOverlay = false;
        }

        // Children
        NodeList children = node.getChildNodes();

        // Text, comment and other non-element children are skipped, and only dependents and
        // criteria elements are read.
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);

            if (!(childNode instanceof Element))
                continue;

            if (childNode.getNodeName().equals("dependents")) {
                // Read each of the dependant child nodes
                NodeList dependentChildren = childNode.getChildNodes();
                for (int j = 0; j < dependentChildren.getLength(); j++) {
                    Node dependentChildNode = dependentChildren.item(j);
                    if (!(dependentChildNode instanceof Element))
                        continue;

                    item.dependents.add(dependentChildNode.getTextContent());
                }
            } else if (childNode.getNodeName().equals("criteria")) {
                Criterion criterion = Criterion.fromElement((Element) childNode);
                item.criteria.add(criterion);
            }
        }

        return item;
    }

    /**
     * Load the most recent Schedule.xml Document
     */
    public final void loadFromFile() throws ScheduleException {
        // Clean out our existing schedules
        schedules.clear();

        // schedules is cleared before the file is opened, so a missing or broken file leaves it
        // empty. commands, actions and data connectors are cleared only once inside the try.
        try {
            // Clean out our commands
            commands.clear();
            actions.clear();
            dataConnectors.clear();

            FileInputStream stream = DurationStore.getInstance(context.getApplicationContext())
                    .openFile(context.getApplicationContext(), "schedule.xml");

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            try {
                // External entity features are turned off where the parser supports them.
                // Otherwise parsing continues with its defaults.
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // Not supported by this parser
            }
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document doc;
            try {
                doc = builder.parse(new InputSource(stream));
            } finally {
                stream.close();
            }

            // Get all of the layout nodes and loop through them
            NodeList layoutElements = doc.getDocumentElement().getChildNodes();

            for (int i = 0; i < layoutElements.getLength(); i++) {
                Node node = layoutElements.item(i);

                if (!(node instanceof Element))
                    continue;

                Element element = (Element)node;
                switch (element.getTagName()) {
                    case "layout":
                    case "default":
                        ScheduleItem item = parseScheduleItem(element, element.getTagName());

                        // Add it to our collection
                        schedules.add(item);
                        break;

                    case "command":
                        // Handle a command item under this element
                        Command2 command = new Command2();
                        command.executed = false;

                        ArrayList<Criterion> commandCriteria = new ArrayList<>();

                        command.code = element.getAttribute("code");
                        command.runAt = dateParser.parseLocalDateTime(element.getAttribute("date"));
                        command.executed = Command2.ran.contains(command.key());

                        // Children
                        NodeList commandChildren = element.getChildNodes();
                        for (int j = 0; j < commandChildren.getLength(); j++) {
                            Node child = commandChildren.item(j);

                            if ((child instanceof Element) && child.getNodeName().equals("criteria")) {
                                commandCriteria.add(Criterion.fromElement((Element) child));
                            }
                        }

                        if (!CriteriaManager.getInstance().isAllActive(commandCriteria)) {
                            LogManager.getLogger("XFA:ScheduleManager").debug("loadFromFile: command not active due to criteria");
                            // This continue applies to the enclosing for loop, so a command with
                            // inactive criteria is never added.
                            continue;
                        }

                        commands.add(command);

                        break;

                    case "overlays":
                        NodeList overlayLayoutElements = element.getChildNodes();

                        for (int j = 0; j < overlayLayoutElements.getLength(); j++) {
                            Node overlayChildNode = overlayLayoutElements.item(j);

                            if (!(overlayChildNode instanceof Element))
                                continue;

                            // Passes the parent tag "overlays" rather than the child's own tag, so
                            // parseScheduleItem reads dates and priority and sets isOverlay on
                            // every overlay child.
                            ScheduleItem overlayItem = parseScheduleItem((Element) overlayChildNode, element.getTagName());

                            // Add it to our collection
                            schedules.add(overlayItem);
                        }
                        break;

                    case "actions":
                        parseAndSetActions(element.getChildNodes());
                        break;

                    case "dataConnectors":
                        parseAndSetDataConnectors(element.getChildNodes());
                        break;

                    case "dependants":
                        // We should clear our global dependants before we begin
                        globalDependants.clear();

                        // Get all children
                        try {
                            NodeList dependantNodes = element.getChildNodes();
                            for (int j = 0; j < dependantNodes.getLength(); j++) {
                                Node dependantNode = dependantNodes.item(j);

                                if (!(dependantNode instanceof Element))
                                    continue;

                                globalDependants.add(dependantNode.getTextContent());
                            }
                        } catch (Exception e) {
                            // A failure here is reported but still ends this case normally, so the
                            // remaining schedule nodes are read.
                            uk.org.galrivio.xmds.Dispatcher.report(new LogEntry(
                                    context.getApplicationContext(),
                                    1,
                                    "ScheduleManager - loadFromFile",
                                    "Unable to parse global dependants. Ex = " + e.getMessage()
                            ), true);
                        }
                        break;
                }
            }
        } catch (FileNotFoundException e) {
            // A schedule not yet downloaded is reported only. No exception reaches the caller and
            // schedules stays empty.
            uk.org.galrivio.xmds.Dispatcher.report(new LogEntry(
                    context.getApplicationContext(),
                    2,
                    "XFA:ScheduleManager",
                    "The Schedule has not been downloaded yet."
            ), true);
        } catch (SAXParseException e) {
            uk.org.galrivio.xmds.Dispatcher.report(new LogEntry(
                    context.getApplicationContext(),
                    1,
                    "XFA:ScheduleManager",
                    "The Schedule has been downloaded, but it is invalid. E = " + e.getMessage()
            ), true);

            // Only a malformed schedule file is rethrown to the caller.
            throw new ScheduleException();
        }catch (Exception e) {
            // Any other failure is reported and swallowed, leaving whatever was parsed before it
            // in the lists.
            uk.org.galrivio.xmds.Dispatcher.report(new LogEntry(
                    context.getApplicationContext(),
                    "XFA:ScheduleManager",
                    e.getMessage()
            ), true);
        }
    }

    /**
     * Add layout items to the schedules collection
     */
    public final void addLayoutItems(ArrayList<ScheduleEntry> layoutRefs) {
        for (ScheduleEntry layoutRef : layoutRefs) {
            // Skip excluded layouts
            if (layoutRef.immediate)
                continue;

            ScheduleItem item = new ScheduleItem();
            item.type = "layout";
            item.layoutId = layoutRef.layoutId;
            item.fileName = item.layoutId + ".xlf";
            LocalDateTime currentDate = layoutRef.date;
            item.fromDate = currentDate.minusSeconds(1);
            item.toDate = currentDate.plusYears(1);
            item.priority = 0;
            // active lets these items pass resolveActiveAndValid regardless of their dates, unless
            // they are overlays.
            item.active = true;
            item.scheduleId = -1;
            item.tag = layoutRef.tag;
            item.isOverlay = layoutRef.overlay;

            // Add it to our collection
            schedules.add(item);
        }
    }

    /**
     * Handle Actions
     */
    public final void parseAndSetActions(NodeList actions) {
        LocalDateTime now = new LocalDateTime();

        // this.actions is not cleared here, and loadFromFile clears it first. Only the highest
        // priority seen wins. Priority 0 is kept only when nothing higher appears, and negative
        // priorities are never kept.
        int maxPriority = 0;

        for (int i = 0; i < actions.getLength(); i++) {
            Node actionNode = actions.item(i);

            if (actionNode instanceof Element) {
                try {
                    Element node = (Element) actionNode;

                    // Criteria
                    ArrayList<Criterion> criteria = new ArrayList<>();
                    NodeList children = node.getChildNodes();

                    for (int j = 0; j < children.getLength(); j++) {
                        Node child = children.item(j);

                        if ((child instanceof Element) && child.getNodeName().equals("criteria")) {
                            criteria.add(Criterion.fromElement((Element) child));
                        }
                    }

                    // Criteria are checked before dates, location and priority, so an action
                    // failing its criteria never affects maxPriority.
                    if (!CriteriaManager.getInstance().isAllActive(criteria)) {
                        LogManager.getLogger("XFA:ScheduleManager").debug("parseAndSetActions: action not active due to criteria");
                        continue;
                    }

                    // Should we parse this action now?
                    LocalDateTime fromDate = dateParser.parseLocalDateTime(node.getAttribute("fromdt"));
                    LocalDateTime toDate = dateParser.parseLocalDateTime(node.getAttribute("todt"));
                    int priority = Integer.parseInt(node.getAttribute("priority"));

                    if (!now.isAfter(fromDate) || !now.isBefore(toDate)) {
                        // Not active
                        continue;
                    }

                    // Geo filtering needs both attributes. With isGeoAware set, the action is
                    // skipped when there is no location yet, an empty key, or a position outside
                    // the area.
                    if (node.hasAttribute("isGeoAware") && node.hasAttribute("geoLocation")) {
                        boolean usesLocation = (Integer.parseInt(node.getAttribute("isGeoAware")) == 1);
                        String locationKey = node.getAttribute("geoLocation");

                        if (usesLocation) {
                            // If we don't have a location at this point, then don't set this task to trigger
                            if (!LocationState.enabled)
                                continue;

                            // Evaluate the location data

                            if (Strings.isNullOrEmpty(locationKey))
                                continue;

                            // locationAvailable is checked first, so lastLocation is read only
                            // after a location has been reported.
                            Location location = LocationState.lastLocation;
                            if (!GeoUtils.isInside(new Point(
                                    location.getLatitude(),
                                    location.getLongitude(),
                                    location.getAltitude()
                            ), locationKey)) {
                                continue;
                            }
                        }
                    }

                    // A higher priority discards every action collected so far in this call.
                    if (priority > maxPriority) {
                        this.actions.clear();
                        maxPriority = priority;
                    }

                    if (priority == maxPriority) {
                        this.actions.add(ActionFactory.create(node));
                    }
                } catch (Exception e) {
                    LogManager.getLogger("XFA:ScheduleManager").debug(
                        "parseAndSetActions: failed to create action from node, e = %s", e.getMessage()
                    );
                }
            }
        }
    }

    public final void parseAndSetDataConnectors(NodeList dataConnectors) {
        LocalDateTime now = new LocalDateTime();

        // Same selection rules as parseAndSetActions. loadFromFile clears this.dataConnectors
        // first, and it is cleared again when a higher priority is found.
        int maxPriority = 0;

        for (int i = 0; i < dataConnectors.getLength(); i++) {
            Node connectorNode = dataConnectors.item(i);

            if (connectorNode instanceof Element) {
                try {
                    Element node = (Element) connectorNode;

                    // Criteria
                    ArrayList<Criterion> criteria = new ArrayList<>();
                    NodeList children = node.getChildNodes();

                    for (int j = 0; j < children.getLength(); j++) {
                        Node child = children.item(j);

                        if ((child instanceof Element) && child.getNodeName().equals("criteria")) {
                            criteria.add(Criterion.fromElement((Element) child));
                        }
                    }

                    if (!CriteriaManager.getInstance().isAllActive(criteria)) {
                        LogManager.getLogger("XFA:ScheduleManager").debug("parseAndSetDataConnectors: action not active due to criteria");
                        continue;
                    }

                    // Check the data connector script is valid
                    String js = node.getAttribute("js");
                    // The connector's script file must pass DurationStore's check before the dates
                    // or priority are looked at.
                    if (!DurationStore.getInstance(context.getApplicationContext()).isValidFile(context.getApplicationContext(), js)) {
                        LogManager.getLogger("XFA:ScheduleManager").debug(
                            "parseAndSetDataConnectors: %s is not valid", js
                        );
                        continue;
                    }

                    // Should we parse this data connector now?
                    LocalDateTime fromDate = dateParser.parseLocalDateTime(node.getAttribute("fromdt"));
                    LocalDateTime toDate = dateParser.parseLocalDateTime(node.getAttribute("todt"));
                    int priority = Integer.parseInt(node.getAttribute("priority"));

                    if (!now.isAfter(fromDate) || !now.isBefore(toDate)) {
                        // Not active
                        continue;
                    }

                    if (node.hasAttribute("isGeoAware") && node.hasAttribute("geoLocation")) {
                        boolean usesLocation = (Integer.parseInt(node.getAttribute("isGeoAware")) == 1);
                        String locationKey = node.getAttribute("geoLocation");

                        if (usesLocation) {
                            // If we don't have a location at this point, then don't set this task to trigger
                            if (!LocationState.enabled)
                                continue;

                            // Evaluate the location data

                            if (Strings.isNullOrEmpty(locationKey))
                                continue;

                            Location location = LocationState.lastLocation;
                            if (!GeoUtils.isInside(new Point(
                                location.getLatitude(),
                                location.getLongitude(),
                                location.getAltitude()
                            ), locationKey)) {
                                continue;
                            }
                        }
                    }

                    // A higher priority discards every connector collected so far in this call.
                    if (priority > maxPriority) {
                        this.dataConnectors.clear();
                        maxPriority = priority;
                    }

                    if (priority == maxPriority) {
                        this.dataConnectors.add(DataConnectorFactory.create(node));
                    }
                } catch (Exception e) {
                    LogManager.getLogger("XFA:ScheduleManager").debug(
                        "parseAndSetDataConnectors: failed to create dataConnector from node, e = %s", e.getMessage()
                    );
                }
            }
        }
    }

    //
    // Calculate active and valid
    // --------------------------
    // Runs through all the schedule records and determines which are active

    /**
     * Resolve the Active Schedule
     */
    public final ArrayList<ScheduleItem> resolveActiveAndValid() {
        ArrayList<ScheduleItem> valid = new ArrayList<>();
        LocalDateTime now = new LocalDateTime();
        boolean watchWeatherCriteria = false;

        // An item is considered if it is a default, an active non-overlay (the layouts from
        // addLayoutItems), or within its dates. valid is reset to false on every pass, so items
        // left out here stay invalid.
        scheduleLoop:
        for (ScheduleItem scheduleItem : schedules) {
            // Set all schedules to not valid initially
            scheduleItem.valid = false;

            // Is this scheduled item active?
            if (scheduleItem.isDefaultLayout || (scheduleItem.active && !scheduleItem.isOverlay) || (now.isAfter(scheduleItem.fromDate) && now.isBefore(scheduleItem.toDate))) {
                // Watch for weather criteria on this schedule item
                for (Criterion criterion : scheduleItem.criteria) {
                    // The weather flag is set before criteria are tested, so an item whose weather
                    // criterion is currently false still keeps weather requests running.
                    if (criterion.type.equalsIgnoreCase("weather")) {
                        watchWeatherCriteria = true;
                        break;
                    }
                }

                if (!CriteriaManager.getInstance().isAllActive(scheduleItem.criteria)) {
                    LogManager.getLogger("XFA:ScheduleManager").debug("resolveActiveAndValid: schedule not active due to criteria");
                    continue;
                }

                // The schedule item is active, but is it valid?
                // Valid also checks to see if we are over play counts for hourly counts
                if (scheduleItem.maxPlaysPerHour > 0 && playCounter.getHourlyCount(scheduleItem.scheduleId) >= scheduleItem.maxPlaysPerHour) {
                    // Reached when maxPlaysPerHour is above zero and playCounter's hourly
                    // count for this scheduleId already meets it. The item is
                    // skipped before it is marked visible.
                    LogManager.getLogger("XFA:ScheduleManager").info("resolveActiveAndValid: hourly play count met");
                    continue;
                }

                try {
                    if (!scheduleItem.checkLocation())
                        continue;
                } catch (JSONException e) {
                    LogManager.getLogger("XFA:ScheduleManager").debug(
                        "resolveActiveAndValid: Invalid GeoJSON. e = ",
                        e.getMessage()
                    );
                    continue;
                }

                // We might be eligible to play this item, so mark it as visible
                scheduleItem.visible = true;

                // Check the layout validity
                if (
                    Configuration.expireModifiedLayouts
                    || scheduleItem.layoutId != currentLayoutId
                ) {
                    // The file checks run on every item except the layout currently playing. They
                    // run on that layout too when expireModifiedLayouts is set. visible has
                    // already been set, so an item can be visible but not valid.
                    if (!DurationStore.getInstance(context.getApplicationContext()).isValidFile(context.getApplicationContext(), scheduleItem.fileName)) {
                        LogManager.getLogger("XFA:ScheduleManager").debug(
                            "isValid: scheduleId %s, %s is not valid", scheduleItem.scheduleId, scheduleItem.fileName
                        );
                        continue;
                    }

                    // Check we have all of the resources for this item
                    if (scheduleItem.dependents != null) {
                        for (String itemResource : scheduleItem.dependents) {
                            if (!DurationStore.getInstance(context.getApplicationContext()).isValidFile(context.getApplicationContext(), itemResource)) {
                                LogManager.getLogger("XFA:ScheduleManager").debug(
                                    "isValid: scheduleId %s, dependent %s is not valid", scheduleItem.scheduleId, itemResource
                                );
                                // A labelled continue is needed to skip the whole schedule item. A
                                // plain continue would only move on to the next dependent, and the
                                // item would still be marked valid.
                                continue scheduleLoop;
                            }
                        }
                    }
                } else {
                    LogManager.getLogger("XFA:ScheduleManager").debug(
                            "isValid: scheduleId %s, skipping validity check on current layout: %s", scheduleItem.scheduleId, currentLayoutId
                    );
                }

                // If we get this far, then we must be valid
                scheduleItem.valid = true;

                valid.add(scheduleItem);
            }
        }

        CriteriaManager criteriaManager = CriteriaManager.getInstance();
        LogManager.getLogger("CriteriaManager").info("setWeatherCriteriaRequests: to %s", watchWeatherCriteria);
        // A WeatherRequest is posted only when weather watching turns on, not on every call while
        // it stays on.
        if (!criteriaManager.weatherRequests && watchWeatherCriteria) {
            LogManager.getLogger("CriteriaManager").debug("setWeatherCriteriaRequests: weather criteria activated, triggering XMDS");
            EventBus.getDefault().post(new LayoutRefreshEvent());
        }
        criteriaManager.weatherRequests = watchWeatherCriteria;

        return valid;
    }

    /**
     * Resolve the adspace exchange schedule item, if there is share of voice
     */
    public final ScheduleItem resolveAdspaceSpot() {
        // Fix up some properties on the AXE
        if (adspace.lastFillDate.isBefore(new LocalDateTime().minusHours(1)) && !adspace.ads.isEmpty()) {
            // Looks like we're out of date
            LogManager.getLogger("AdspaceExchangeManager").debug("configure: clearing ads as last fill date is too old");
            // Stale ads are dropped so that the share of voice is re-fetched below.
            adspace.ads.clear();
        }

        // Check configuration
        if (!adspace.ads.isEmpty() && adspace.shareOfVoice > 0) {
            // We think we have exchange data in place
            LogManager.getLogger("AdspaceExchangeManager").info("configure: we do not need to configure this time around");
        } else if (
                this.adspace.lastFillDate.isBefore(new LocalDateTime().minusMinutes(3))
        ) {
            // We need a refresh of the SoV, trigger that now
            this.adspace.refresh();
        }

        // Once we've checked for SoV, what now?
        if (this.adspace.shareOfVoice > 0) {
            // The spot is a new item on each call, built here with valid already true. It never
            // goes through resolveActiveAndValid's file checks.
            LogManager.getLogger("AdspaceExchangeManager").info("resolveSpot: shareOfVoice: %s", this.adspace.shareOfVoice);
            int shareOfVoice = this.adspace.shareOfVoice;
            ScheduleItem spot;
            if (shareOfVoice <= 0) {
                spot = null;
            } else {
                spot = new ScheduleItem();
                spot.isAdSpace = true;
                spot.type = "layout";
                spot.layoutId = -1;
                spot.scheduleId = -1;
                spot.fileName = "axe";
                spot.active = false;
                spot.isOverlay = false;
                spot.priority = 0;
                spot.isDefaultLayout = false;
                spot.visible = true;
                spot.duration = this.adspace.duration;
                // resolveNormalAndInterrupts reduces this share by the normal items' share.
                spot.shareOfVoice = shareOfVoice;
                spot.fromDate = new LocalDateTime().withTime(0, 0, 0, 0);
                spot.toDate = new LocalDateTime().withTime(0, 0, 0, 0).plusYears(1);
                spot.usesLocation = false;
                spot.locationKey = null;
                spot.valid = true;
            }
            if (spot != null) {
                LogManager.getLogger("XFA:ScheduleManager").info(
                        "Resolved adspace exchange schedule item - sov: %s, duration: %s", spot.shareOfVoice, spot.duration);
                return spot;
            }
        }

        // null means no exchange spot this time.
        return null;
    }

    public final ArrayList<ScheduleItem> resolveNormalAndInterrupts(ArrayList<ScheduleItem> valid, ScheduleItem adspaceSchedule) {
        // FIRST - we get all items which have a SoV
        ArrayList<ScheduleItem> normal = new ArrayList<>();

        // Keep only the highest priority
        int maxPriority = 0;
        // Share-of-voice items only, keeping just those with the highest priority. The offset
        // is their 1-based position among the survivors.
        for (ScheduleItem scheduleItem : valid) {
            if (!scheduleItem.isOverlay && !scheduleItem.isDefaultLayout && !scheduleItem.active && scheduleItem.hasShareOfVoice()) {
                // include only SoV items
                if (scheduleItem.priority > maxPriority) {
                    normal.clear();
                    maxPriority = scheduleItem.priority;
                }

                if (scheduleItem.priority == maxPriority) {
                    scheduleItem.offset = normal.size() + 1;
                    normal.add(scheduleItem);
                }
            }
        }

        // SECOND - we get a second set of non-SoV items
        ArrayList<ScheduleItem> interrupts = new ArrayList<>();

        // Sync items (isSyncEvent, from syncEvent="1") join the interrupts only when this player is the
        // sync lead. Otherwise they are dropped here.
        boolean includeSyncItems = Configuration.isSyncLead();
        maxPriority = 0;
        for (ScheduleItem scheduleItem : valid) {
            if (
                    !scheduleItem.isOverlay
                    && !scheduleItem.isDefaultLayout
                    && !scheduleItem.hasShareOfVoice()
                    && !scheduleItem.active
                    // sync items are only included when isSyncLead is set
                    && (!scheduleItem.isSyncEvent || includeSyncItems)
            ) {
                // Add the current item
                if (scheduleItem.priority > maxPriority) {
                    interrupts.clear();
                    maxPriority = scheduleItem.priority;
                }

                if (scheduleItem.priority == maxPriority) {
                    scheduleItem.offset = interrupts.size() + 1;
                    interrupts.add(scheduleItem);
                }
            }
        }

        // THIRD - add the adspace item, reduced by the SoV already taken
        if (adspaceSchedule != null) {
            // The adspace shareOfVoice is mutated to the share left after the normal items. For example,
            // 600 less normals of 200 and 100 leaves 300, which is added. If the normals sum to
            // 600 or more, it is left out.
            int sov = 0;
            for (ScheduleItem normalItem : normal) {
                sov += normalItem.shareOfVoice;
            }

            LogManager.getLogger("XFA:ScheduleManager").info("resolveNormalAndInterrupts: reducing AXE SOV by total interrupt SOV: %s", sov);
            adspaceSchedule.shareOfVoice = adspaceSchedule.shareOfVoice - sov;
            if (adspaceSchedule.shareOfVoice > 0) {
                normal.add(adspaceSchedule);
            }
        }

        // FOURTH - resolve our normal layout items to 3600 seconds
        // If the above resulted in some normal items MUST play, then optimise to those layouts.
        if (normal.size() > 0) {
            // With no interrupt candidates, the first isDefaultLayout item from valid is
            // used, and the splash screen is used only when there is none. This keeps the fill and
            // interlace steps below supplied with at least one item.
            if (interrupts.size() <= 0) {
                // fall back to the first default layout
                interrupts = new ArrayList<>();
                for (ScheduleItem scheduleItem : valid) {
                    if (scheduleItem.isDefaultLayout) {
                        interrupts.add(scheduleItem);
                        break;
                    }
                }
                if (interrupts.size() <= 0) {
                    // if we still don't have anything, add the splash screen as a reserve.
                    interrupts.add(ScheduleItem.forSplash());
                }
            }

            // Play each normal item until its SoV is used up.
            int duration = 0;
            boolean done = false;

            int index = 0;
            ArrayList<ScheduleItem> newSchedule = new ArrayList<>();
            ArrayList<ScheduleItem> newNormals = new ArrayList<>();
            ArrayList<ScheduleItem> newInterrupts = new ArrayList<>();
            // Round-robin over normal. Each pass adds an item to newNormals and adds its duration
            // to secondsScheduled, until every item's secondsScheduled reaches its shareOfVoice. For
            // example, a shareOfVoice of 120 with a 60 second layout plays it twice. secondsScheduled
            // lives on the item and is not reset here, so an item already at its shareOfVoice adds
            // nothing.
            while (!done) {
                if (index >= normal.size()) {
                    boolean found = false;
                    for (ScheduleItem normalItem : normal) {
                        if (normalItem.secondsScheduled < normalItem.shareOfVoice) {
                            found = true;
                            index = 0;
                            break;
                        }
                    }

                    if (!found) {
                        // this is the end, break out
                        done = true;
                    }
                }

                if (!done) {
                    ScheduleItem item = normal.get(index);
                    if (item.secondsScheduled < item.shareOfVoice) {
                        int itemDuration = item.getDuration(context.getApplicationContext());
                        item.secondsScheduled += itemDuration;
                        duration += itemDuration;
                        newNormals.add(item);
                    }
                }

                index++;
            }

            // If the total duration is 3600 or more, then return immediately
            if (duration >= 3600) {
                // Returns the original normal list, not newNormals, so nothing is interlaced when
                // the shared items alone fill an hour.
                return normal;
            }

            // fill up the 3600 with interrupt layouts.
            int interruptDuration = 3600 - duration;
            index = 0;
            // Cycles through the interrupts until their getDuration() total covers the remaining
            // seconds of the hour. getDuration() must return a positive value, or this loop does
            // not end.
            while (interruptDuration > 0) {
                if (index >= interrupts.size())
                    index = 0;

                ScheduleItem item = interrupts.get(index);

                interruptDuration -= item.getDuration(context.getApplicationContext());
                newInterrupts.add(item);

                index++;
            }

            // COMBINE NORMAL + OTHERS
            // Interlace the interrupts and normal layouts evenly, then fill the remainder with interrupts.

            // Scan along until we reach the total ending of the interrupts or non-normals
            int max = Math.max(newNormals.size(), newInterrupts.size());

            // newInterrupts is never empty here, because the fill loop above runs at least once
            // whenever duration is under 3600. newNormals can be empty when every normal item's
            // secondsScheduled already meets its shareOfVoice. Then the floating division gives
            // Infinity, which casts to Integer.MAX_VALUE, so only index 0 matches and no normal item
            // is placed.
            int step_interrupts = (int) Math.ceil(max * 1.0 / newInterrupts.size());
            int step_normals = (int) Math.floor(max * 1.0 / newNormals.size());

            // newTotal counts each item's duration field, or 60 when that is zero or less, not
            // getDuration(). It can therefore differ from the totals used above, and the top-up
            // loop below keeps adding interrupts, continuing from index, until it reaches 3600.
            int newTotal = 0;
            index = 0;
            int normalOffset = 0;

            // Worked example with 3 newNormals and 6 newInterrupts: max 6, step_interrupts
            // ceil(6/6)=1, step_normals floor(6/3)=2. The order becomes I0 N0 I1 I2 N1 I3 I4 N2
            // I5, so the normals are spread evenly through the interrupts.
            for (int i = 0; i < max; i++) {
                if (i % step_interrupts == 0) {
                    if (index >= newInterrupts.size())
                        index = 0;

                    newSchedule.add(newInterrupts.get(index));
                    newTotal += (newInterrupts.get(index).duration > 0) ? newInterrupts.get(index).duration : 60;
                    index++;
                }

                if (i % step_normals == 0 && normalOffset < newNormals.size()) {
                    newSchedule.add(newNormals.get(normalOffset));
                    newTotal += (newNormals.get(normalOffset).duration > 0) ? newNormals.get(normalOffset).duration : 60;
                    normalOffset++;
                }
            }

            // if the new total is less than 3600, keep adding interrupts
            while (newTotal < 3600) {
                if (index >= newInterrupts.size())
                    index = 0;

                newSchedule.add(newInterrupts.get(index));
                newTotal += (newInterrupts.get(index).duration > 0) ? newInterrupts.get(index).duration : 60;
                index++;
            }

            return newSchedule;
        } else {
            return interrupts;
        }
    }
}
