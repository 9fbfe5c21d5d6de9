/*
 * Round-trip and robustness tests for the GPX reader and writer. Helpers build GpsLocation points,
 * write them with GpxWriter to a temporary file and read them back with GpxReader into three lists
 * (waypoints, route points, track points) plus a LogSession header. A null in a track-point list
 * is written and read back as a null at the same index, and separate track segments from another
 * program come back split by such a null. Files from other programs, missing or malformed files,
 * and a folder of track parts joined by writeTo are also checked; Robolectric runs the tests
 * because point extras are Android Bundles.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GpxTest {
    /**
     * Each test gets a fresh directory that is deleted afterwards, so tests that reuse a file name
     * do not see each other's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static GpsLocation point(double lon, long time, String name) {
        // The constructor takes longitude first, then latitude, so every helper point lies at
        // latitude 6; the round trip reads point(-4.123456789, ...) back as longitude -4.123456789
        // and latitude 6.0.
        GpsLocation p = new GpsLocation(lon, 6);
        p.setTime(time);
        // A Bundle is created only for named points, so unnamed route and track points carry no
        // extras at all.
        if (name != null) {
            p.setExtras(new Bundle());
            p.getExtras().putString("Name", name);
        }
        return p;
    }

    private static ArrayList<GpsLocation> list(GpsLocation... points) {
        // Copied into a growable ArrayList because the reader and writer take ArrayList and
        // Arrays.asList gives a fixed-size list.
        return new ArrayList<>(Arrays.asList(points));
    }

    private static LogSession header(String name) {
        LogSession header = new LogSession();
        header.name = name;
        return header;
    }

    private static void write(File file, Track header, ArrayList<GpsLocation> wpts, ArrayList<GpsLocation> rtepts,
            ArrayList<GpsLocation> trkpts) {
        GpxWriter writer = new GpxWriter(file);
        // write returns false when the file cannot be opened, so asserting here makes a setup
        // failure show at the write and not later as an empty read.
        assertTrue(writer.write(header, wpts, rtepts, trkpts));
        writer.close();
    }

    private static LogSession read(File file, ArrayList<GpsLocation> wpts, ArrayList<GpsLocation> rtepts,
            ArrayList<GpsLocation> trkpts) {
        GpxReader reader = new GpxReader(file);
        // A LogSession comes back even for missing or broken files; the tests then find its name
        // null and the lists untouched.
        LogSession session = reader.read(wpts, rtepts, trkpts);
        reader.close();
        return session;
    }

    private File file(String name, String text) throws IOException {
        File file = folder.newFile(name);
        // try-with-resources closes the FileWriter before the file is returned, so the reader sees
        // the whole text.
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    @Test
    public void whatTheWriterWritesTheReaderReadsBack() throws IOException {
        // The name holds <, &, and double quotes to check XML escaping both ways; nine decimals
        // and a millisecond time check that no precision is lost.
        GpsLocation wpt = point(-4.123456789, 1588334400123L, "Pier <1> & \"2\"");
        wpt.setAltitude(12.5);
        wpt.getExtras().putString("Comment", "cmt");
        wpt.getExtras().putString("Description", "desc");
        wpt.getExtras().putString("Symbol", "Anchor");
        ArrayList<GpsLocation> route = list(point(1, 0, "A"), point(3, 0, null));
        File file = folder.newFile("trip.gpx");
        // The null between the 2000 ms and 400000 ms track points must survive as a null at index
        // 2 of the read list.
        write(file, header("Trip"), list(wpt), route,
                list(point(5, 1000, null), point(5.1, 2000, null), null, point(5.2, 400000, null)));

        ArrayList<GpsLocation> wpts = new ArrayList<>(), rtepts = new ArrayList<>(), trkpts = new ArrayList<>();
        LogSession session = read(file, wpts, rtepts, trkpts);
        assertEquals(Arrays.asList("Trip", "Trip"), Arrays.asList(session.name, session.fileName));
        GpsLocation w = wpts.get(0);
        Bundle e = w.getExtras();
        assertEquals(Arrays.asList(-4.123456789, 6.0, 12.5, 1588334400123L, "Pier <1> & \"2\"", "cmt", "desc", "Anchor"),
                Arrays.asList(w.getLongitude(), w.getLatitude(), w.getAltitude(), w.getTime(), e.getString("Name"),
                        e.getString("Comment"), e.getString("Description"), e.getString("Symbol")));
        // Route points keep their order and the second one, written without a name, still comes
        // back with its longitude 3.0.
        assertEquals(Arrays.asList(2, "A", 3.0), Arrays.asList(rtepts.size(), rtepts.get(0).getExtras().getString("Name"),
                rtepts.get(1).getLongitude()));
        assertEquals(4, trkpts.size());
        assertEquals(Arrays.asList(1000L, 2000L, null, 400000L), Arrays.asList(trkpts.get(0).getTime(),
                trkpts.get(1).getTime(), trkpts.get(2), trkpts.get(3).getTime()));

        // a route has no track name: it was not saved as a track
        write(file, header("Route"), null, route, null);
        // null may be passed for lists the caller does not want filled, on both writing and
        // reading.
        LogSession routeHeader = read(file, null, null, null);
        assertEquals("Route", routeHeader.name);
        assertNull(routeHeader.fileName);
    }

    @Test
    public void readsGpxOfOtherProgramsWithOffsetTimesAndNestedNames() throws IOException {
        // The waypoint time carries a +02:00 offset, so 14:00 local must be read as 12:00 UTC, the
        // millisecond value asserted below; its <name> follows a <link> whose <text> must not be
        // taken as the name.
        File file = file("other.gpx", "<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
                + "<metadata><author><name>Someone</name></author></metadata>"
                + "<wpt lon=\"10\" lat=\"20\"><time>2020-05-01T14:00:00+02:00</time>"
                + "<link href=\"x\"><text>link</text></link><name>Buoy</name></wpt>"
                + "<trk><trkseg><trkpt lon=\"1\" lat=\"1\"/></trkseg><trkseg><trkpt lon=\"2\" lat=\"2\"/></trkseg></trk></gpx>");
        ArrayList<GpsLocation> wpts = new ArrayList<>(), trkpts = new ArrayList<>();
        // The only <name> in the metadata belongs to the author, and it must not become the
        // session name.
        assertNull(read(file, wpts, null, trkpts).name);
        assertEquals(Arrays.asList("Buoy", 1588334400000L, 1.0, null, 2.0), Arrays.asList(wpts.get(0).getExtras()
                .getString("Name"), wpts.get(0).getTime(), trkpts.get(0).getLongitude(), trkpts.get(1), trkpts.get(2)
                .getLongitude()));
    }

    @Test
    public void missingOrBrokenFilesLeaveTheListsEmpty() throws IOException {
        // The text is never closed and the second waypoint has a non-numeric longitude; even the
        // well-formed first waypoint must not be kept.
        File broken = file("broken.gpx", "<gpx><wpt lon=\"1\" lat=\"2\"><name>A</name></wpt><wpt lon=\"x\" lat=\"2\"></wpt>");
        // Three cases: a path that does not exist, the malformed file, and a zero-length file.
        for (File file : new File[] { new File(folder.getRoot(), "missing.gpx"), broken, folder.newFile("empty.gpx") }) {
            ArrayList<GpsLocation> wpts = new ArrayList<>(), rtepts = new ArrayList<>(), trkpts = new ArrayList<>();
            assertNull(read(file, wpts, rtepts, trkpts).name);
            assertTrue(wpts.isEmpty() && rtepts.isEmpty() && trkpts.isEmpty());
        }
        // a writer that cannot open its file says so and writes nothing
        GpxWriter writer = new GpxWriter(new File(folder.getRoot(), "no/such/dir.gpx"));
        // A null header and an empty waypoint list are passed; the false result comes from the
        // unopenable path.
        assertFalse(writer.write(null, list(), null, null));
        writer.close();
    }

    @Test
    public void writeToJoinsTheTrackPartsInTimeOrderWithoutWorkingCopies() throws IOException {
        // Parts are named by start and end time, the current one ending in "now"; they are created
        // out of time order so that the join has to sort them.
        File parts = folder.newFolder("tracks");
        write(new File(parts, "202001011300_now"), header("Log"), null, null, list(point(3, 3000, null)));
        // This part has no header; the joined file still gets its name "Log" from the other part.
        write(new File(parts, "202001011200_202001011300"), null, null, null,
                list(point(1, 1000, null), null, point(2, 2000, null)));
        // The ~track part must be left out: its point at 9000 ms does not appear in the result.
        write(new File(parts, "~track"), header("Log"), null, null, list(point(9, 9000, null)));
        File out = folder.newFile("Log.gpx");
        GpxWriter writer = new GpxWriter(out);
        assertTrue(writer.writeTo(parts));
        writer.close();

        ArrayList<GpsLocation> trkpts = new ArrayList<>();
        assertEquals("Log", read(out, null, null, trkpts).name);
        assertEquals(4, trkpts.size());
        // The null inside the earlier part is kept, and no extra null is added where two parts
        // meet, giving exactly four entries.
        assertEquals(Arrays.asList(1000L, null, 2000L, 3000L), Arrays.asList(trkpts.get(0).getTime(), trkpts.get(1),
                trkpts.get(2).getTime(), trkpts.get(3).getTime()));
    }
}
