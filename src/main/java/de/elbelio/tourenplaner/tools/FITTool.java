/*
 * Encodes a tour day as a FIT course file. writeDayFIT builds a Track from the day and writes the
 * messages in a fixed order: file id, course name and sport, one lap summary, a timer start event,
 * a record per track point, a course point per waypoint, and a timer stop event. Helpers convert
 * milliseconds to FIT DateTime and degrees to semicircles.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

import com.garmin.fit.CourseMesg;
import com.garmin.fit.CoursePoint;
import com.garmin.fit.CoursePointMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.Sport;

/**
 * Writes a day as FIT course (file_id, course, lap, timer events, records with position in
 * semicircles, altitude, distance and time, course points).
 */
public class FITTool
{
    /** Grad in Semicircles: 2^31 / 180. */
    static final double SEMICIRCLES = 2147483648.0 / 180.0;

    public static void writeDayFIT(Tour tour, Day day, File file, double speedKmh, GregorianCalendar start) throws Exception
    {
        // Passes -1 as the point limit, where the CRS writer takes the caller's value.
        Track track = Track.ofDay(day, -1, speedKmh, start.getTimeInMillis());
        FileEncoder encoder = new FileEncoder(file);
        try
        {
            DateTime begin = time(track.startTime());
            // An empty track uses the start time as its end, so the lap time below is 0.
            DateTime end = track.points.isEmpty() ? begin : time(track.last().time);

            FileIdMesg fileId = new FileIdMesg();
            fileId.setType(com.garmin.fit.File.COURSE);
            fileId.setManufacturer(Manufacturer.DEVELOPMENT);
            fileId.setProduct(0);
            fileId.setSerialNumber(1L);
            fileId.setTimeCreated(begin);
            // The file id message is written first, because FIT readers expect it at the start of
            // the file.
            encoder.write(fileId);

            CourseMesg course = new CourseMesg();
            // Course names are cut to 15 characters, the same limit the CRS writer uses.
            course.setName(track.name.length() > 15 ? track.name.substring(0, 15) : track.name);
            course.setSport(Sport.CYCLING);
            encoder.write(course);

            LapMesg lap = new LapMesg();
            lap.setTimestamp(begin);
            lap.setStartTime(begin);
            if (!track.points.isEmpty())
            {
                lap.setStartPositionLat(semicircles(track.points.get(0).lat));
                lap.setStartPositionLong(semicircles(track.points.get(0).lon));
                lap.setEndPositionLat(semicircles(track.last().lat));
                lap.setEndPositionLong(semicircles(track.last().lon));
            }
            // Elapsed time and timer time are both the difference of the two FIT timestamps; no
            // pauses are subtracted.
            float seconds = (end.getTimestamp() - begin.getTimestamp());
            lap.setTotalElapsedTime(seconds);
            lap.setTotalTimerTime(seconds);
            lap.setTotalDistance((float) track.length());
            encoder.write(lap);

            encoder.write(event(begin, EventType.START));
            for (Track.Point p : track.points)
            {
                RecordMesg record = new RecordMesg();
                record.setTimestamp(time(p.time));
                record.setPositionLat(semicircles(p.lat));
                record.setPositionLong(semicircles(p.lon));
                record.setAltitude((float) p.ele);
                record.setDistance((float) p.dist);
                encoder.write(record);
            }
            for (Track.Waypoint wp : track.waypoints)
            {
                CoursePointMesg cp = new CoursePointMesg();
                cp.setTimestamp(time(wp.time));
                cp.setPositionLat(semicircles(wp.lat));
                cp.setPositionLong(semicircles(wp.lon));
                cp.setDistance((float) wp.dist);
                cp.setType(CoursePoint.GENERIC);
                cp.setName(wp.name);
                encoder.write(cp);
            }
            // The stop event carries the end time, so the timer span matches the lap.
            encoder.write(event(end, EventType.STOP_ALL));
        }
        finally
        {
            // Closing in finally releases the file even when an encode step throws.
            encoder.close();
        }
    }

    private static EventMesg event(DateTime time, EventType type)
    {
        EventMesg event = new EventMesg();
        event.setTimestamp(time);
        event.setEvent(Event.TIMER);
        event.setEventType(type);
        event.setEventGroup((short) 0);
        return event;
    }

    private static DateTime time(long millis)
    {
        return new DateTime(new Date(millis));
    }

    /**
     * Multiplies the degrees by 2^31/180 and rounds: 1 degree gives 11930464.71, which rounds to
     * 11930465.
     */
    private static int semicircles(double degrees)
    {
        return (int) Math.round(degrees * SEMICIRCLES);
    }
}
