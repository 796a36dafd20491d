/*
 * Drives the HkbLauncher GUI end to end, setting and reading its private widgets by reflection,
 * against one HTTP server that is started for the whole class and named by both hkb.url and
 * pod.url. Each test writes its config into a fresh temporary home before building a launcher and
 * clears the static search list, so no settings carry over between tests. In headless mode a
 * dialog the launcher would post ends in a HeadlessException, which the tests assert instead of a
 * visible chooser or warning. Launch tests wait for the viewer's log to end before reading the
 * command file it was given.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.HeadlessException;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubserver.StandInServer;

/** The launcher, driven through its widgets against the stand-in server. */
class HkbLauncherTest {
    /**
     * Absolute, so the same string appears in the config and in the expected command file at the
     * check below.
     */
    static final String FITS = new File("stubs/fits").getAbsolutePath();
    static final String CFG = "starttime=2005-07-01 00:00:00\nstoptime=2005-07-20 00:00:00\n"
            + "instrument=TRACE\naddpath=" + FITS + "\n";
    /**
     * Only the two dates are replaced, so derived configs stay in step with CFG.
     */
    static final String CFG_2007 = CFG.replace("2005-07-01", "2007-01-01").replace("2005-07-20", "2007-02-01");
    static final String OBS_ID = "ivo://solarlab.example/hkb#TRACE_20050710_120000_obs";
    static HttpServer server;

    /**
     * A new directory for each test; .plauncher.cfg and the .panorama output both land here.
     */
    @TempDir
    Path home;

    @BeforeAll
    static void startServer(@TempDir Path uploads) throws Exception {
        // Port 0 lets the system choose a free port, which the next line reads back; uploads go to
        // a class-wide temporary directory.
        server = StandInServer.start(0, new File("stubs/data"), uploads.toFile());
        String url = "http://localhost:" + server.getAddress().getPort() + "/hpkb";
        // Set before any launcher exists; SotKbClient reads hkb.url on every request, which is
        // what lets the server-down test swap it mid-run.
        System.setProperty("hkb.url", url);
        System.setProperty("pod.url", url);
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * A null launcher reads a static field, as the search-list and startup tests do.
     */
    static Object get(Object launcher, String name) throws Exception {
        Field f = HkbLauncher.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(launcher);
    }

    static JComboBox combo(HkbLauncher l, String name) throws Exception {
        return (JComboBox) get(l, name);
    }

    static JTable table(HkbLauncher l, String name) throws Exception {
        return (JTable) get(l, name);
    }

    /**
     * doClick runs the button's action listeners on the calling thread, so their effects are in
     * place when it returns.
     */
    static void click(HkbLauncher l, String name) throws Exception {
        ((AbstractButton) get(l, name)).doClick();
    }

    HkbLauncher launcher(String cfg) throws Exception {
        // Written before construction because the launcher reads its settings at start, as the
        // settings test asserts.
        Files.writeString(home.resolve(".plauncher.cfg"), cfg);
        HkbLauncher.homeDirName = home.toString();
        ((Vector) get(null, "theSearchDirList")).clear();
        return new HkbLauncher();
    }

    HkbLauncher searched(String cfg, String eventType) throws Exception {
        HkbLauncher l = launcher(cfg);
        combo(l, "eventTypeCombo").setSelectedItem(eventType);
        click(l, "searchButton");
        return l;
    }

    static String cell(JTable t, int row, int col) {
        return (String) t.getValueAt(row, col);
    }

    /**
     * The selected event launched in Test mode; returns the command file once the viewer stand-in
     * has finished with it, so that it writes nothing after the test.
     */
    String launchObservation(HkbLauncher l) throws Exception {
        // Selecting the row is what fills the channel table, as the channel test shows.
        table(l, "obsTable").setRowSelectionInterval(0, 0);
        ((AbstractButton) get(l, "testCheckBox")).setSelected(true);
        click(l, "panoButton");
        panoramaRecord();
        return commandFile();
    }

    String commandFile() throws Exception {
        // listFiles gives null when .panorama does not exist, and this then returns null, which
        // the refused-login test relies on.
        File[] cmds = home.resolve(".panorama").toFile().listFiles((d, n) -> n.endsWith(".cmd"));
        return cmds == null || cmds.length == 0 ? null : Files.readString(cmds[0].toPath());
    }

    String panoramaRecord() throws Exception {
        Path log = home.resolve(".panorama/panorama-stub.log");
        // Polls up to 100 times at 100 ms, about ten seconds, for the "--- end" marker; if it
        // never comes, the partial log is returned, or readString throws when there is no log.
        for (int i = 0; i < 100 && !(Files.exists(log) && Files.readString(log).contains("--- end")); i++) {
            Thread.sleep(100);
        }
        return Files.readString(log);
    }

    @Test
    void startsWithItsFlagsAndLogsToFile() throws Exception {
        PrintStream out = System.out, err = System.err;
        Files.deleteIfExists(Path.of("plauncher.log"));
        try {
            // The expected list at the next line shows -nofitspath dropping /a, which was added
            // before it, and keeping /b and /c.
            HkbLauncher.main(new String[] { "-addpath", "/a", "-nofitspath", "-addfitspath", "/b",
                    "-addsearchpath", "/c", "-d", "-v" });
            assertEquals(java.util.List.of("/b", "/c"), get(null, "theSearchDirList"));
            assertEquals(6, HkbLauncher.debugLevel);
            assertTrue(Files.readString(Path.of("plauncher.log"))
                    .contains("Panorama launcher (rev: 1.49, build: build_20090610)"));
        } finally {
            // debugLevel and the console streams are global, so they are restored even when an
            // assertion fails.
            HkbLauncher.debugLevel = 0;
            System.setOut(out);
            System.setErr(err);
        }
    }

    @Test
    void settingsAreReadAtStartAndRewrittenAtSearch() throws Exception {
        // Mixed-case keys, spaces around '=', a doubled '=', a "path" key and a blank line; the
        // expected rewrite shows instrument read as SOT, path kept as addpath, and /p2=x and
        // /after-blank dropped.
        HkbLauncher l = launcher("StartTime = 2005-07-01 00:00:00\nstoptime=2005-07-20 00:00:00\n"
                + "instrument==SOT\npath=/p1\naddpath=/p2=x\nADDPATH = /p3\n\naddpath=/after-blank\n");
        assertEquals("2005-07-01 00:00:00", ((TimePicker) get(l, "startTimePicker")).getTimeString());
        assertEquals("2005-07-20 00:00:00", ((TimePicker) get(l, "endTimePicker")).getTimeString());
        assertEquals("SOT", combo(l, "instCombo").getSelectedItem());
        // The search rewrites the config in the normalized lowercase key=value form.
        click(l, "searchButton");
        assertEquals("starttime=2005-07-01 00:00:00\nstoptime=2005-07-20 00:00:00\ninstrument=SOT\n"
                + "addpath=/p1\naddpath=/p3\n", Files.readString(home.resolve(".plauncher.cfg")));
    }

    // With no path the chooser comes up at start, and the button posts it
    @Test
    void directoryChooserIsPostedWithoutAPathAndByTheButton() throws Exception {
        // A config with no path makes the launcher post the directory chooser at start.
        assertThrows(HeadlessException.class, () -> launcher("instrument=TRACE\n"));
        HkbLauncher l = launcher(CFG);
        assertThrows(HeadlessException.class, () -> click(l, "addPathButton"));
    }

    @Test
    void searchListsEventsLatestFirstAndEventTypeRefilters() throws Exception {
        HkbLauncher l = searched(CFG, "All");
        JTable t = table(l, "obsTable");
        assertEquals("Search Results: 2 Events", ((javax.swing.JLabel) get(l, "resultsTitle")).getText());
        assertEquals("AR 10786 flare watch", cell(t, 0, 1));
        assertEquals("2005-07-10 12:00:00", cell(t, 0, 4));
        // The second row is the coverage event, whose first column shows "-".
        assertEquals("-", cell(t, 1, 0));
        // Changing the event type refilters the results already shown, with no new search.
        combo(l, "eventTypeCombo").setSelectedItem("Coverage");
        assertEquals(1, t.getRowCount());
        assertEquals("TRACE daily coverage", cell(t, 0, 1));
        combo(l, "eventTypeCombo").setSelectedItem("Observation");
        assertEquals(1, t.getRowCount());
        assertEquals("10786", cell(t, 0, 0));
    }

    @Test
    void searchTextAndInstrumentChangeWhatComesBack() throws Exception {
        HkbLauncher l = searched(CFG, "All");
        ((JTextComponent) get(l, "textSearch")).setText("  WHITE light ");
        click(l, "searchButton");
        assertEquals(1, table(l, "obsTable").getRowCount());
        assertEquals("TRACE daily coverage", cell(table(l, "obsTable"), 0, 1));
        // A wider range and the SOT instrument bring back the single SOT event.
        l = searched(CFG.replace("2005-07-01", "2005-01-01").replace("2005-07-20", "2007-12-01")
                .replace("TRACE", "SOT"), "All");
        assertEquals(1, table(l, "obsTable").getRowCount());
        assertEquals("SOT/FG", cell(table(l, "obsTable"), 0, 3));
        assertFalse(((AbstractButton) get(l, "normalizedCheck")).isSelected());
    }

    @Test
    void searchWithTheServerDownShowsNoEvents() throws Exception {
        String url = System.getProperty("hkb.url");
        // Nothing listens on port 1, so the request fails and fetchEvents returns null; the
        // launcher then shows no rows.
        System.setProperty("hkb.url", "http://localhost:1/hpkb");
        try {
            assertEquals(0, table(searched(CFG, "All"), "obsTable").getRowCount());
            assertNull(SotKbClient.getEventDetail(OBS_ID));
        } finally {
            // Restored in finally because the property is shared by every later test.
            System.setProperty("hkb.url", url);
        }
    }

    @Test
    void selectingAnEventFillsChannelsAndPercentilesSetPminPmax() throws Exception {
        HkbLauncher l = searched(CFG, "Observation");
        table(l, "obsTable").setRowSelectionInterval(0, 0);
        JTable ch = table(l, "channelTable");
        assertEquals(2, ch.getRowCount());
        // Columns 5 and 6 hold the channel's pmin and pmax, which the percentile combos replace
        // below.
        String[] row = { "171", "120", "(-310, 205)", "(512, 512)", "(1024, 1024)", "12.5", "1203.5" };
        for (int c = 0; c < row.length; c++) {
            assertEquals(row[c], cell(ch, 0, c));
        }
        // Both channels come up selected when an event is selected.
        assertEquals(2, ch.getSelectedRowCount());
        combo(l, "lowWaterCombo").setSelectedItem("10%");
        combo(l, "highWaterCombo").setSelectedItem("98%");
        assertEquals("20.0", cell(ch, 0, 5));
        assertEquals("910.0", cell(ch, 0, 6));
        // A percentile the event lacks keeps the default 1
        assertEquals("1.0", cell(ch, 1, 6));
        // Choosing "1%" for the high mark puts 12.5, the first channel's default pmin, into its
        // pmax column.
        combo(l, "highWaterCombo").setSelectedItem("1%");
        assertEquals("12.5", cell(ch, 0, 6));
    }

    @Test
    void unreadableFitsListShowsTheWarning() throws Exception {
        // This XRT event's file list can't be read, so selecting it posts the warning.
        HkbLauncher l = searched(CFG_2007.replace("TRACE", "XRT"), "Observation");
        assertThrows(HeadlessException.class, () -> table(l, "obsTable").setRowSelectionInterval(0, 0));
    }

    @Test
    void panoramaInTestModeWritesTheCommandFileAndRuns() throws Exception {
        HkbLauncher l = searched(CFG, "Observation");
        ((JTextComponent) get(l, "theCmdLine")).setText(" -zoom  2 ");
        ((AbstractButton) get(l, "invertColorsCheckBox")).setSelected(true);
        combo(l, "subsampleCombo").setSelectedItem("10");
        String trace = "trace/level1/2005/07/10/tri20050710_";
        String cmd = launchObservation(l);
        // One argument per line: the typed command line split on whitespace, fixed options, the
        // search path and the event id, then one block per channel with its options and files in
        // channel order. With normalized checked the bounds are -datapmin/-datapmax; the unchecked
        // test expects -datamin/-datamax.
        assertEquals("-zoom\n2\n-traceregiontracking\n-windowgeom\n720p\n-addsearchpath\n" + FITS
                + "\n-cites\n" + OBS_ID + "\n-reversecolors\n-channel\n-timesubsample\n10\n"
                + "-datapmin\n12.5\n-datapmax\n1203.5\n" + trace + "1200_171.fits\n" + trace
                + "1300_171.fits\n" + trace + "1400_171.fits\n-reversecolors\n-channel\n"
                + "-timesubsample\n1\n-datapmin\n3.0\n-datapmax\n880.0\n" + trace + "1200_195.fits\n"
                + trace + "1300_195.fits\n" + trace + "1400_195.fits\n", cmd);
        String record = panoramaRecord();
        // The viewer is started with -quiet and a command file named plauncher-... under the
        // home's .panorama directory.
        assertTrue(record.startsWith("panorama -quiet -cmdfile " + home.resolve(".panorama/plauncher-")));
        // Without a login the viewer's environment has no HKB_USERNAME.
        assertTrue(record.contains("HKB_USERNAME unset\n"));
        assertTrue(record.contains(cmd));
    }

    @Test
    void uncheckedChannelIsLeftOut() throws Exception {
        HkbLauncher l = searched(CFG, "Observation");
        table(l, "obsTable").setRowSelectionInterval(0, 0);
        // Only the second channel (195) stays selected, so only its block is written.
        table(l, "channelTable").setRowSelectionInterval(1, 1);
        ((AbstractButton) get(l, "normalizedCheck")).setSelected(false);
        String cmd = launchObservation(l);
        assertFalse(cmd.contains("_171.fits"));
        assertTrue(cmd.endsWith("-datamin\n3.0\n-datamax\n880.0\n"
                + "trace/level1/2005/07/10/tri20050710_1200_195.fits\n"
                + "trace/level1/2005/07/10/tri20050710_1300_195.fits\n"
                + "trace/level1/2005/07/10/tri20050710_1400_195.fits\n"));
    }

    @Test
    void quickLookNamesAreRetriedAsLevel0() throws Exception {
        // This SOT event's file names are expected under a level0 path in the command file.
        HkbLauncher l = searched(CFG_2007.replace("TRACE", "SOT"), "All");
        String cmd = launchObservation(l);
        assertTrue(cmd.endsWith("-datamin\n0.2\n-datamax\n1.8\n"
                + "hinode/sot/level0/2007/01/15/FG20070115_083000.fits\n"
                + "hinode/sot/level0/2007/01/15/FG20070115_090000.fits\n"));
        assertTrue(panoramaRecord().contains("FG20070115_090000.fits"));
    }

    // Of the SOT event's 2 files, 1 missing still launches and 2 missing (nine tenths) refuses
    @Test
    void launchIsRefusedWhenNineTenthsOfTheFilesAreMissing(@TempDir Path fits) throws Exception {
        // One of the event's two files exists under a fresh FITS root; the config's path is
        // swapped to it below.
        Path present = fits.resolve("hinode/sot/level0/2007/01/15/FG20070115_083000.fits");
        Files.createDirectories(present.getParent());
        Files.createFile(present);
        HkbLauncher l = searched(CFG_2007.replace(FITS, fits.toString()).replace("TRACE", "SOT"), "All");
        launchObservation(l);
        assertTrue(panoramaRecord().contains("-cites"));
        Files.delete(present);
        // With both files gone the launcher refuses and posts a warning.
        assertThrows(HeadlessException.class, () -> click(l, "panoButton"));
    }

    @Test
    void refusedLoginLaunchesNothingAndAGoodOneLaunchesWithCredentials() throws Exception {
        HkbLauncher l = searched(CFG, "Observation");
        table(l, "obsTable").setRowSelectionInterval(0, 0);
        ((JTextComponent) get(l, "usernameField")).setText("solaruser");
        ((JTextComponent) get(l, "passwordField")).setText("wrong");
        // A refused login posts a dialog and writes no command file.
        assertThrows(HeadlessException.class, () -> click(l, "panoButton"));
        assertNull(commandFile());
        ((JTextComponent) get(l, "passwordField")).setText("sunspot42");
        click(l, "panoButton");
        assertTrue(commandFile().contains(OBS_ID));
        assertTrue(panoramaRecord().contains("HKB_USERNAME=solaruser\n"));
    }

    @Test
    void timePickersKeepEachOtherCoherent() throws Exception {
        HkbLauncher l = launcher(CFG);
        TimePicker start = (TimePicker) get(l, "startTimePicker");
        TimePicker end = (TimePicker) get(l, "endTimePicker");
        // Moving the end before the configured start still leaves start before end, so each picker
        // adjusts the other.
        end.setTime(TimeParser.parseTimeString("2005-06-25 10:00:00"));
        assertEquals("2005-06-25 10:00:00", end.getTimeString());
        assertTrue(start.getDate().before(end.getDate()));
        start.setTime(TimeParser.parseTimeString("2005-08-03 00:00:00"));
        assertEquals("2005-08-03 00:00:00", start.getTimeString());
        assertTrue(start.getDate().before(end.getDate()));
    }

    @Test
    void timeStringsOfBothFormsParse() {
        Date d = TimeParser.parseTimeString("2005-07-10 12:00:00");
        assertEquals(d, TimeParser.parseTimeString("2005-07-10T12:00:00"));
        // Padding, the 'T', fractional seconds and the trailing Z all give the same Date as the
        // plain form.
        assertEquals(d, TimeParser.parseTimeString(" 2005-07-10T12:00:00.250Z"));
        assertNull(TimeParser.parseTimeString("July 10"));
    }

    @Test
    void eventDetailIsParsedIntoVOEventDataAndParamGroups() {
        VOEventData ev = SotKbClient.getEventDetail(OBS_ID);
        assertEquals(VOEventData.OBSERVATION_EVENT, ev.eventType);
        assertEquals("TRACE", ev.instrument);
        assertEquals("A. Moreau, K. Tanaka", ev.observers);
        assertTrue(ev.parentUrl.endsWith("/hpkb/data/trace_20050710_obs.html"));
        assertTrue(ev.xml.contains("<Group name=\"195\">"));
        // Groups keep document order; the second <Group> is channel 195.
        ParamGroup g = (ParamGroup) ev.groups.get(1);
        assertEquals("195", g.name);
        assertEquals("880", g.getParam("DATAP99"));
        assertNull(g.getParam("DATAP98"));
        // The two-argument getParam returns its default for a param the group lacks.
        assertEquals("x", g.getParam("URL_MPEG", "x"));
        // An unknown id returns an empty list, so getEventDetail gives null.
        assertNull(SotKbClient.getEventDetail("ivo://solarlab.example/hkb#none"));
    }

    @Test
    void searchRoleAndLimitRestrictTheResults() {
        Date from = TimeParser.parseTimeString("2005-01-01 00:00:00");
        Date to = TimeParser.parseTimeString("2008-01-01 00:00:00");
        // A null role maps to ANY_EVENT, so no role filter is sent.
        Vector all = SotKbClient.searchEvents(from, to, null, null);
        assertEquals(4, all.size());
        assertEquals("Bright point survey", ((VOEventData) all.get(0)).obsTitle);
        // The numeric role "1000" maps to UTILITY_EVENT, as the role-code test also asserts.
        Vector cov = SotKbClient.searchEvents(from, to, SotKbClient.Instrument.TRACE, "1000");
        assertEquals(1, cov.size());
        assertEquals(VOEventData.UTILITY_EVENT, ((VOEventData) cov.get(0)).eventType);
        // An empty text is still sent as a filter; the limit of 2 caps the result.
        assertEquals(2, SotKbClient.searchEvents(from, to, null, "Observation", "", 2).size());
    }

    @Test
    void roleAndCitationCodesAndLatestFirstOrder() {
        assertEquals(VOEventData.PLANNING_EVENT, VOEventData.roleType("Prediction"));
        assertEquals(VOEventData.UTILITY_EVENT, VOEventData.roleType("1000"));
        assertEquals(VOEventData.ANY_EVENT, VOEventData.roleType(" "));
        assertEquals("utility", VOEventData.roleString(VOEventData.roleType("UTILITY")));
        assertEquals("(unknown)", VOEventData.roleString(VOEventData.ANY_EVENT));
        assertEquals(VOEventData.RETRACTION_CITATION, VOEventData.citationType("Retraction"));
        assertEquals(VOEventData.ANY_EVENT, VOEventData.citationType("1"));
        // Sorting puts the later startTime first, the order searchEvents returns.
        VOEventData early = new VOEventData("early"), late = new VOEventData("late");
        early.startTime = new Date(1000);
        late.startTime = new Date(2000);
        Vector events = new Vector(java.util.List.of(early, late));
        java.util.Collections.sort(events);
        assertEquals(java.util.List.of(late, early), events);
    }
}
