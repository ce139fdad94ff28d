// Stand-in for android-gpx-parser's GPXParser: reads the tracks of a GPX document with XmlPullParser.
package io.ticofab.androidgpxparser.parser

import android.util.Xml
import io.ticofab.androidgpxparser.parser.domain.Gpx
import io.ticofab.androidgpxparser.parser.domain.Track
import io.ticofab.androidgpxparser.parser.domain.TrackPoint
import io.ticofab.androidgpxparser.parser.domain.TrackSegment
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream

class GPXParser {
    /** Throws XmlPullParserException when the root is not `gpx` or the XML is malformed. */
    fun parse(input: InputStream): Gpx = input.use {
        val parser = Xml.newPullParser()
        parser.setInput(it, null)
        parser.nextTag()
        parser.require(XmlPullParser.START_TAG, null, "gpx")
        val tracks = ArrayList<Track>()
        var segments: MutableList<TrackSegment>? = null
        var points: MutableList<TrackPoint>? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            // Only tracks are read, and only lat and lon of each point, whereas the library also
            // reads waypoints, routes, metadata, elevation and time.
            when (parser.name) {
                "trk" -> segments = ArrayList<TrackSegment>().also { s -> tracks.add(Track(s)) }
                "trkseg" -> points = ArrayList<TrackPoint>().also { p -> segments?.add(TrackSegment(p)) }
                "trkpt" -> points?.add(TrackPoint(parser.getAttributeValue(null, "lat").toDouble(), parser.getAttributeValue(null, "lon").toDouble()))
            }
        }
        Gpx(tracks)
    }
}
