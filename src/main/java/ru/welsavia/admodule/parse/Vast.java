/*
 * Maps a VAST XML document onto nested classes with Simple XML annotations: the VAST root holds Ad
 * elements, each with an InLine or Wrapper part whose shared fields live in BaseAdElement, and
 * those hold impressions, creatives with their Linear data, and extensions. newSerializer builds
 * the Persister that reads this tree and routes every Extension element through a pluggable
 * converter, since extension contents are not mapped by annotations. The fields are
 * package-private and read directly by the convert strategy in the same package.
 */
package ru.welsavia.admodule.parse;

import android.util.Log;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.convert.Registry;
import org.simpleframework.xml.convert.RegistryStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * strict = false lets the root ignore elements and attributes it does not map.
 */
@Root(name = "VAST", strict = false)
public final class Vast {

    private static final String TAG = "Vast";

    /**
     * Required by default, so a VAST element without a version attribute fails to deserialize.
     */
    @Attribute
    String version;

    /**
     * inline means the Ad elements sit directly under VAST with no wrapping list element, and
     * required = false lets a VAST answer have no Ad at all.
     */
    @ElementList(required = false,inline = true)
    List<Ad> ads;

    public static Serializer newSerializer(Class<? extends ExtensionConverter> extensionConverterClass) {
        Registry registry = new Registry();
        Strategy strategy = new RegistryStrategy(registry);
        Serializer serializer = new Persister(strategy);

        // Passing null selects the base converter, under which every extension is skipped and read
        // as null.
        if (extensionConverterClass == null) extensionConverterClass = ExtensionConverter.class;

        try {
            // The library creates the converter from its class, so it must be constructible
            // without arguments; if binding fails the error is only logged and the serializer is
            // still returned without this binding.
            registry.bind(Ad.Extension.class, extensionConverterClass);
        } catch (Exception e) {
            Log.wtf(TAG, e);
        }
        return serializer;
    }

    /**
     * Builds a multi-line dump through the nested toString methods, for logging.
     */
    @Override
    public String toString() {
        return "Vast {" +
                "\nversion='" + version + '\'' +
                ", \nads=" + ads +
                "\n}";
    }

    /**
     * Default converter for Extension elements: read consumes the element with skip so the reader
     * can move past it and yields null, and subclasses such as AdFoxExtensionConverter override
     * read to build typed extensions. Writing is unsupported, so serializers from newSerializer
     * are for reading only.
     */
    public static class ExtensionConverter implements Converter<Ad.Extension> {

        @Override
        public Ad.Extension read(InputNode node) throws Exception {
            node.skip();
            return null;
        }

        @Override
        public void write(OutputNode node, Ad.Extension value) throws Exception {
            throw new UnsupportedOperationException(
                    "This class not intended to write. " +
                    "So if you need this functionality, implement it yourself."
            );
        }
    }

    @Root(name = "Ad")
    public static class Ad {
        /**
         * Required: an Ad element without an id fails the whole read.
         */
        @Attribute
        String id;

        /**
         * Both InLine and Wrapper are optional here; the convert strategy checks each for null and
         * processes whichever is present.
         */
        @Element(required = false, name = "InLine")
        InLine inLine;

        @Element(required = false, name = "Wrapper")
        Wrapper wrapper;

        @Override
        public String toString() {
            return "\nAd {" +
                    "\nid='" + id + '\'' +
                    ", \ninLine=" + inLine +
                    ", \nwrapper=" + wrapper +
                    "\n}";
        }

        /**
         * Marker type with no members; its instances come only from the converter bound in
         * newSerializer, never from annotations.
         */
        @Root
        public interface Extension {
        }


        @Root
        public static class Tracking {

            @Attribute
            String event;

            /**
             * Optional text, so a Tracking element with no body leaves url null, while event stays
             * a required attribute.
             */
            @Text(required = false)
            String url;

            /**
             * The no-argument constructor lets the library instantiate the class while reading;
             * the two-argument one serves code that builds trackings by hand, such as
             * AdFoxExtensionConverter.
             */
            public Tracking() {
            }

            public Tracking(String event, String url) {
                this.event = event;
                this.url = url;
            }

            @Override
            public String toString() {
                return "Tracking {" +
                        "\nevent='" + event + '\'' +
                        ", \nurl='" + url + '\'' +
                        "\n}";
            }
        }

        /**
         * Non-strict, so children other than Linear are ignored rather than failing the read.
         */
        @Root(strict = false)
        public static class Creative {
            @Attribute(required = false)
            String id;

            /**
             * A primitive, so when the attribute is absent it stays at 0.
             */
            @Attribute(required = false)
            int sequence;

            @Attribute(required = false, name = "AdID")
            String adId;

            @Element(required = false, name = "Linear")
            Linear linear;

            @Override
            public String toString() {
                return "Creative {" +
                        "\nid='" + id + '\'' +
                        ", \nsequence=" + sequence +
                        ", \nadId='" + adId + '\'' +
                        ", \nlinear=" + linear +
                        "\n}";
            }

            @Root()
            public static class Linear {

                @Element(required = false, name = "AdParameters")
                String adParameters;

                @Element(required = false, name = "Duration")
                String duration;

                /**
                 * Not inline: the Tracking entries are read from inside a TrackingEvents element,
                 * and MediaFiles is read the same way from its own container.
                 */
                @ElementList(required = false, name = "TrackingEvents")
                List<Tracking> trackingEvents;

                @ElementList(required = false, name = "MediaFiles")
                List<MediaFile> mediaFiles;

                @Element(required = false, name = "VideoClicks")
                VideoClicks videoClicks;

                @Override
                public String toString() {
                    return "Linear {" +
                            "\nduration='" + duration + '\'' +
                            ", \ntrackingEvents=" + trackingEvents +
                            ", \nadParameters='" + adParameters + '\'' +
                            ", \nmediaFiles=" + mediaFiles +
                            ", \nvideoClicks=" + videoClicks +
                            "\n}";
                }

                @Root(name = "CustomClick")
                public static class CustomClick {
                    @Text(required = false)
                    String url;

                    @Override
                    public String toString() {
                        return "CustomClick {" +
                                "\nurl='" + url + '\'' +
                                "\n}";
                    }
                }

                @Root(name = "ClickTracking")
                public static class ClickTracking {

                    @Text(required = false)
                    String url;

                    @Override
                    public String toString() {
                        return "ClickTracking {" +
                                "\nurl='" + url + '\'' +
                                "\n}";
                    }
                }

                @Root
                public static class VideoClicks {
                    @Element(required = false, name = "ClickThrough")
                    String clickThrough;

                    /**
                     * Both lists are inline, so ClickTracking and CustomClick elements sit side by
                     * side under VideoClicks and are told apart by the names in their Root
                     * annotations.
                     */
                    @ElementList(required = false, inline = true)
                    List<ClickTracking> clickTrackings;

                    @ElementList(required = false, inline = true)
                    List<CustomClick> customClicks;

                    @Override
                    public String toString() {
                        return "VideoClicks {" +
                                "\nclickThrough='" + clickThrough + '\'' +
                                ", \nclickTracking=" + clickTrackings +
                                ", \ncustomClicks=" + customClicks +
                                "\n}";
                    }
                }

                /**
                 * delivery, type, width and height are required, so a media file lacking any of
                 * them fails the read, and width and height must parse as integers.
                 */
                @Root

                public static class MediaFile {
                    @Attribute(required = false)
                    String id;

                    @Attribute
                    String delivery;

                    @Attribute
                    String type;

                    @Attribute(required = false)
                    String bitrate;

                    @Attribute(name = "width")
                    int width;

                    @Attribute(name = "height")
                    int height;

                    @Attribute(required = false)
                    boolean scalable;

                    @Attribute(required = false)
                    boolean maintainAspectRatio;

                    @Attribute(required = false)
                    String apiFramework;

                    /**
                     * The URL is the element's text and may carry surrounding whitespace, which
                     * the convert strategy trims.
                     */
                    @Text(required = false)
                    String url;

                    @Override
                    public String toString() {
                        return "MediaFile {" +
                                "\nid='" + id + '\'' +
                                ", \ndelivery='" + delivery + '\'' +
                                ", \ntype='" + type + '\'' +
                                ", \nbitrate='" + bitrate + '\'' +
                                ", \nwidth=" + width +
                                ", \nheight=" + height +
                                ", \nscalable=" + scalable +
                                ", \nmaintainAspectRatio=" + maintainAspectRatio +
                                ", \napiFramework='" + apiFramework + '\'' +
                                ", \nurl='" + url + '\'' +
                                "\n}";
                    }
                }
            }
        }

        @Root(name = "Impression")
        public static class Impression {
            @Attribute(required = false)
            String id;

            @Text(required = false)
            String url;

            @Override
            public String toString() {
                return "Impression {" +
                        "\nid='" + id + '\'' +
                        ", \nurl='" + url + '\'' +
                        "\n}";
            }
        }

        @Root()
        public static class InLine extends BaseAdElement {

            /**
             * AdTitle is required for InLine, unlike the other InLine fields.
             */
            @Element(name = "AdTitle")
            String adTitle;

            @Element(required = false, name = "Description")
            String description;

            @Element(required = false, name = "Survey")
            String survey;

            @Override
            public String toString() {
                return "InLine {" +
                        "\nadSystem=" + adSystem +
                        ", \nadTitle='" + adTitle + '\'' +
                        ", \ndescription='" + description + '\'' +
                        ", \nsurvey='" + survey + '\'' +
                        ", \nerror='" + error + '\'' +
                        ", \nimpressions=" + impressions +
                        ", \ncreatives=" + creatives +
                        ", \nextensions=" + extensions +
                        "\n}";
            }
        }

        @Root()
        public static class Wrapper extends BaseAdElement {

            /**
             * Required: the URI of the next VAST document, which the convert strategy copies into
             * VideoAdInfo as the wrapped URI.
             */
            @Element(required = true, name = "VASTAdTagURI")
            String VASTAdTagUri;

            @Override
            public String toString() {
                return "Wrapper {" +
                        "\nadSystem=" + adSystem +
                        ", \nVASTAdTagUri='" + VASTAdTagUri + '\'' +
                        ", \nimpressions=" + impressions +
                        ", \nerror='" + error + '\'' +
                        ", \ncreatives=" + creatives +
                        ", \nextensions=" + extensions +
                        "\n}";
            }
        }

        /**
         * Holds the fields InLine and Wrapper share, so one method of the convert strategy can
         * process both. AdSystem and Creatives are required in both; the other fields are optional
         * and stay null when absent.
         */
        public static class BaseAdElement {
            @Element(required = true, name = "AdSystem")
            AdSystem adSystem;

            /**
             * Inline, so Impression elements repeat directly under the InLine or Wrapper element.
             */
            @ElementList(required = false, inline = true)
            List<Impression> impressions;

            @Element(required = false, name = "Error")
            String error;

            @ElementList(name = "Creatives")
            List<Creative> creatives;

            /**
             * Each child of Extensions is read by the converter bound in newSerializer, so what
             * the list holds depends on that converter, down to null entries under the base one.
             */
            @ElementList(required = false, name = "Extensions")
            List<Extension> extensions;
        }

        @Root()
        public static class AdSystem {

            @Attribute(required = false)
            String version;

            @Text(required = false)
            String name;

            @Override
            public String toString() {
                return "AdSystem {" +
                        "\nversion='" + version + '\'' +
                        ", \nname='" + name + '\'' +
                        "\n}";
            }
        }
    }
}
