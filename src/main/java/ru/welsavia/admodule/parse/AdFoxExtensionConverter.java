/*
 * Reads the children of a VAST Extension element into typed objects, choosing by the element's
 * type attribute: a skipTime2 extension keeps the element's text, and a CustomTracking extension
 * collects its Tracking children as event and URL pairs. It plugs into Simple XML through the
 * registry binding that Vast.newSerializer makes for Ad.Extension.
 */
package ru.welsavia.admodule.parse;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.stream.InputNode;

public class AdFoxExtensionConverter extends Vast.ExtensionConverter {
    public static final String EXTENSION_TYPE_CUSTOM_TRACKING = "CustomTracking";
    public static final String EXTENSION_TYPE_SKIP_TIME = "skipTime2";
    public static final String EXTENSION_TYPE_ATTRIBUTE = "type";

    public static final String TRACKING_NODE_NAME = "Tracking";
    public static final String TRACKING_EVENT_ATTRIBUTE = "event";

    @Override
    public Vast.Ad.Extension read(InputNode node) throws Exception {
        Vast.Ad.Extension extension = null;

        // A missing or unrecognized type leaves the result null, so the caller gets no extension
        // object for that element.
        InputNode type = node.getAttribute(EXTENSION_TYPE_ATTRIBUTE);
        if (type != null) {
            switch (type.getValue()) {
                case EXTENSION_TYPE_SKIP_TIME:
                    extension = new AdFoxSkipTimeExtension(node.getValue());
                    break;

                case EXTENSION_TYPE_CUSTOM_TRACKING:
                    List<Vast.Ad.Tracking> trackings = extractTrackings(node);
                    extension = new AdFoxCustomTrackingExtension(trackings);
                    break;

            }
        }

        return extension;
    }

    private static List<Vast.Ad.Tracking> extractTrackings(InputNode node) throws Exception {
        List<Vast.Ad.Tracking> trackings = new ArrayList<>();

        // getNext is asked of the parent each time, so the loop walks the Extension's children in
        // order until none remain; children not named Tracking are passed over and their content
        // is not collected.
        InputNode next = node.getNext();
        while (next != null) {
            if (next.getName().equals(TRACKING_NODE_NAME)) {
                Vast.Ad.Tracking tracking = new Vast.Ad.Tracking(
                        next.getAttribute(TRACKING_EVENT_ATTRIBUTE).getValue(),
                        next.getValue()
                );
                trackings.add(tracking);
            }

            next = node.getNext();
        }
        return trackings;
    }
}
