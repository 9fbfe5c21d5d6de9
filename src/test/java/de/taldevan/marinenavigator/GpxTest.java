package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static GpsLocation point(double lon, double lat, long time, String name) {
        GpsLocation p = new GpsLocation(lon, lat);
        p.setTime(time);
        if (name != null) {
            Bundle extras = new Bundle();
            extras.putString("Name", name);
            p.setExtras(extras);
        }
        return p;
    }

    private static void write(File file, Track header, ArrayList<GpsLocation> wpts, ArrayList<GpsLocation> rtepts,
            ArrayList<GpsLocation> trkpts) {
        GpxWriter writer = new GpxWriter(file);
        assertTrue(writer.write(header, wpts, rtepts, trkpts));
        writer.close();
    }

    private static LogSession read(File file, ArrayList<GpsLocation> wpts, ArrayList<GpsLocation> rtepts,
            ArrayList<GpsLocation> trkpts) {
        GpxReader reader = new GpxReader(file);
        LogSession session = reader.read(wpts, rtepts, trkpts);
        reader.close();
        return session;
    }

    @Test
    public void whatTheWriterWritesTheReaderReadsBack() throws IOException {
        GpsLocation wpt = point(-4.123456789, 50.3, 1588334400123L, "Pier <1> & \"2\"");
        wpt.setAltitude(12.5);
        wpt.getExtras().putString("Comment", "cmt");
        wpt.getExtras().putString("Description", "desc");
        wpt.getExtras().putString("Symbol", "Anchor");
        ArrayList<GpsLocation> route = new ArrayList<>(Arrays.asList(point(1, 2, 0, "A"), point(3, 4, 0, null)));
        ArrayList<GpsLocation> track = new ArrayList<>(Arrays.asList(point(5, 6, 1000, null), point(5.1, 6, 2000, null),
                null, point(5.2, 6, 400000, null)));
        LogSession header = new LogSession();
        header.name = "Trip";
        File file = folder.newFile("trip.gpx");
        write(file, header, new ArrayList<>(Arrays.asList(wpt)), route, track);

        ArrayList<GpsLocation> wpts = new ArrayList<>(), rtepts = new ArrayList<>(), trkpts = new ArrayList<>();
        LogSession session = read(file, wpts, rtepts, trkpts);
        assertEquals("Trip", session.name);
        assertEquals("Trip", session.fileName);
        GpsLocation w = wpts.get(0);
        assertEquals(-4.123456789, w.getLongitude(), 0);
        assertEquals(50.3, w.getLatitude(), 0);
        assertEquals(12.5, w.getAltitude(), 0);
        assertEquals(1588334400123L, w.getTime());
        assertEquals("Pier <1> & \"2\"", w.getExtras().getString("Name"));
        assertEquals("cmt", w.getExtras().getString("Comment"));
        assertEquals("desc", w.getExtras().getString("Description"));
        assertEquals("Anchor", w.getExtras().getString("Symbol"));
        assertEquals(2, rtepts.size());
        assertEquals("A", rtepts.get(0).getExtras().getString("Name"));
        assertEquals(3, rtepts.get(1).getLongitude(), 0);
        assertEquals(4, trkpts.size());
        assertNull(trkpts.get(2));
        assertEquals(2000, trkpts.get(1).getTime());
        assertEquals(5.2, trkpts.get(3).getLongitude(), 0);

        // a route file has no track name, so it was not saved as a track
        File routeFile = folder.newFile("route.gpx");
        write(routeFile, header, null, route, null);
        LogSession routeHeader = read(routeFile, null, null, null);
        assertEquals("Trip", routeHeader.name);
        assertNull(routeHeader.fileName);
    }

    @Test
    public void readsGpxOfOtherProgramsWithOffsetTimesAndNestedNames() throws IOException {
        File file = folder.newFile("other.gpx");
        try (FileWriter out = new FileWriter(file)) {
            out.write("<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
                    + "<metadata><author><name>Someone</name></author></metadata>"
                    + "<wpt lon=\"10\" lat=\"20\"><time>2020-05-01T14:00:00+02:00</time>"
                    + "<link href=\"x\"><text>link</text></link><name>Buoy</name></wpt>"
                    + "<trk><trkseg><trkpt lon=\"1\" lat=\"1\"/></trkseg><trkseg><trkpt lon=\"2\" lat=\"2\"/></trkseg></trk></gpx>");
        }
        ArrayList<GpsLocation> wpts = new ArrayList<>(), trkpts = new ArrayList<>();
        LogSession session = read(file, wpts, null, trkpts);
        assertNull(session.name);
        assertEquals("Buoy", wpts.get(0).getExtras().getString("Name"));
        assertEquals(1588334400000L, wpts.get(0).getTime());
        assertEquals(Arrays.asList(1.0, null, 2.0), Arrays.asList(trkpts.get(0).getLongitude(), trkpts.get(1),
                trkpts.get(2).getLongitude()));
    }

    @Test
    public void missingOrBrokenFilesLeaveTheListsEmpty() throws IOException {
        File broken = folder.newFile("broken.gpx");
        try (FileWriter out = new FileWriter(broken)) {
            out.write("<gpx><wpt lon=\"1\" lat=\"2\"><name>A</name></wpt><wpt lon=\"x\" lat=\"2\"></wpt>");
        }
        for (File file : new File[] { new File(folder.getRoot(), "missing.gpx"), broken, folder.newFile("empty.gpx") }) {
            ArrayList<GpsLocation> wpts = new ArrayList<>(), rtepts = new ArrayList<>(), trkpts = new ArrayList<>();
            LogSession session = read(file, wpts, rtepts, trkpts);
            assertNotNull(session);
            assertNull(session.name);
            assertTrue(wpts.isEmpty() && rtepts.isEmpty() && trkpts.isEmpty());
        }
        // a writer that cannot open its file reports it and writes nothing
        GpxWriter writer = new GpxWriter(new File(folder.getRoot(), "no/such/dir.gpx"));
        assertTrue(!writer.write(null, new ArrayList<GpsLocation>(), null, null));
        writer.close();
    }

    @Test
    public void writeToJoinsTheTrackPartsInTimeOrderWithoutWorkingCopies() throws IOException {
        File parts = folder.newFolder("tracks");
        LogSession header = new LogSession();
        header.name = "Log";
        write(new File(parts, "202001011300_now"), header, null, null,
                new ArrayList<>(Arrays.asList(point(3, 0, 3000, null))));
        write(new File(parts, "202001011200_202001011300"), null, null, null,
                new ArrayList<>(Arrays.asList(point(1, 0, 1000, null), null, point(2, 0, 2000, null))));
        write(new File(parts, "~track"), header, null, null, new ArrayList<>(Arrays.asList(point(9, 0, 9000, null))));
        File out = folder.newFile("Log.gpx");
        GpxWriter writer = new GpxWriter(out);
        assertTrue(writer.writeTo(parts));
        writer.close();

        ArrayList<GpsLocation> trkpts = new ArrayList<>();
        assertEquals("Log", read(out, null, null, trkpts).name);
        assertEquals(4, trkpts.size());
        assertEquals(Arrays.asList(1000L, null, 2000L, 3000L), Arrays.asList(trkpts.get(0).getTime(), trkpts.get(1),
                trkpts.get(2).getTime(), trkpts.get(3).getTime()));
    }
}
