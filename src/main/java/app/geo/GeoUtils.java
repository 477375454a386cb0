package app.geo;

import java.util.ArrayList;
import java.util.List;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;

import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Geofences and layout XML helpers: whether a location lies in a GeoJSON area, and the
 * &lt;action&gt; elements that belong to one layout element.
 */
public final class GeoUtils
{
    /**
     * The &lt;action&gt; children of the element's own &lt;actions&gt; child; actions of nested
     * elements (regions, widgets) are not included.
     */
    public static NodeList readActions(Element element)
    {
        final List<Node> actions = new ArrayList<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element && child.getNodeName().equals("actions"))
            {
                for (Node action = child.getFirstChild(); action != null; action = action.getNextSibling())
                {
                    if (action instanceof Element && action.getNodeName().equals("action"))
                    {
                        actions.add(action);
                    }
                }
            }
        }

        return new NodeList()
        {
            @Override
            public Node item(int index)
            {
                return (index >= 0 && index < actions.size()) ? actions.get(index) : null;
            }

            @Override
            public int getLength()
            {
                return actions.size();
            }
        };
    }

    /**
     * Whether the point lies inside the area: a Polygon, a MultiPolygon, a Feature holding one, or
     * a FeatureCollection with any such feature. Holes (inner rings) are outside.
     */
    public static boolean isInside(Point point, String geoJson) throws JSONException
    {
        return isInside(point.getPosition(), GeoJSON.parse(geoJson));
    }

    private static boolean isInside(Position position, GeoJSONObject area)
    {
        if (area instanceof Polygon)
        {
            return isInside(position, (Polygon) area);
        }

        if (area instanceof MultiPolygon)
        {
            for (Polygon polygon : ((MultiPolygon) area).getPolygons())
            {
                if (isInside(position, polygon))
                {
                    return true;
                }
            }
            return false;
        }

        if (area instanceof Feature)
        {
            return isInside(position, ((Feature) area).getGeometry());
        }

        if (area instanceof FeatureCollection)
        {
            for (Feature feature : ((FeatureCollection) area).getFeatures())
            {
                if (isInside(position, feature.getGeometry()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isInside(Position position, Polygon polygon)
    {
        List<Ring> rings = polygon.getRings();
        if (rings.isEmpty() || !contains(rings.get(0), position))
        {
            return false;
        }

        for (int i = 1; i < rings.size(); i++)
        {
            if (contains(rings.get(i), position))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Ray casting with longitude as x and latitude as y.
     */
    private static boolean contains(Ring ring, Position position)
    {
        List<Position> corners = ring.getPositions();
        double x = position.getLongitude();
        double y = position.getLatitude();
        boolean inside = false;
        for (int i = 0, j = corners.size() - 1; i < corners.size(); j = i++)
        {
            double xi = corners.get(i).getLongitude();
            double yi = corners.get(i).getLatitude();
            double xj = corners.get(j).getLongitude();
            double yj = corners.get(j).getLatitude();
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
            {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * The location manager can list its providers on every supported Android version.
     */
    public static boolean supportsProviderList()
    {
        return true;
    }
}
