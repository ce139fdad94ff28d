// Stand-in for android-gpx-parser's domain classes: Gpx → Track → TrackSegment → TrackPoint (a Point).
package io.ticofab.androidgpxparser.parser.domain

/**
 * Holds only tracks, unlike the library's Gpx, which also holds waypoints, routes and metadata.
 */
class Gpx(val tracks: List<Track>)

class Track(val trackSegments: List<TrackSegment>)

class TrackSegment(val trackPoints: List<TrackPoint>)

open class Point(val latitude: Double, val longitude: Double)

class TrackPoint(latitude: Double, longitude: Double) : Point(latitude, longitude)
