import com.telrevia.pod.client.Log;
import com.telrevia.pod.client.PodUploader;
import com.telrevia.pod.client.PodUploaderImplementation;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * GUI for managing searches of the TRACE knowledge base (KB).
 * 
 */
public class HkbLauncher extends JPanel
        implements ActionListener, ListSelectionListener, ItemListener {
    public static final String TRACE_BASE_MOVIE_DIR =
            "/net/tracehost.example/Volumes/disk1/ops/DataCenter/www/htdocs/TRACE";

    /**
     * Raised by -d and -v; above 0 traces calls, 2 and up logs each file lookup, and 5 and up
     * dumps channel details.
     */
    public static int debugLevel = 0;
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // ---------------------------------------------
    // Memoized configuration settings
    // ---------------------------------------------
    public static String homeDirName = null;
    private long startTimeMs = System.currentTimeMillis();
    /**
     * One week before startup: 60000 ms × 60 × 24 × 7 = 604,800,000 ms.
     */
    private Date timeRangeStart = new Date(startTimeMs - 60000l * 60 * 24 * 7);
    private Date timeRangeEnd = new Date(startTimeMs);
    /**
     * Shared by all instances and filled from command-line flags, the config file and the
     * directory chooser. Written into the command file as -addsearchpath entries and used to
     * resolve FITS names.
     */
    private static Vector theSearchDirList = new Vector(); // Search paths for FITS files
    private String instrument = null;
    private TimePicker startTimePicker = null;
    private TimePicker endTimePicker = null;
    private JTable obsTable = null;
    private JTable channelTable = null;
    private ListSelectionModel channelSelectionModel = null;
    private ListSelectionModel obsSelectionModel = null;
    private JComboBox instCombo = null;
    private JComboBox lowWaterCombo = null;
    private JComboBox highWaterCombo = null;
    private JComboBox eventTypeCombo = null;
    private JComboBox windowGeomCombo = null;
    private JButton panoButton = null;
    private JButton addPathButton = null;
    private JButton searchButton = null;
    private JLabel resultsTitle = null;
    private JCheckBox testCheckBox = null;
    private JCheckBox invertColorsCheckBox = null;
    private JCheckBox traceRegionTrackingCheckBox = null;
    private JTextField textSearch = null;
    private JTextField theCmdLine = null; // Panorama command line flags
    private JTextField usernameField = null;
    private JPasswordField passwordField = null;
    private JComboBox subsampleCombo = null;
    private JCheckBox normalizedCheck = null;
    private DefaultTableModel obsTableModel = null;
    private DefaultTableModel channelTableModel = null;
    private boolean sotSel = true;
    private boolean xrtSel = true;
    private boolean traceSel = true;
    private Vector dataRows = null; // List of RsRow, one per observation table row
    private Vector eventList = null; // List of VOEventData objects from latest KB search
    // Column titles, in the order showResults and updateChannelsDisplay fill the rows.
    private static String[] obsTableColumnNames =
            { "NOAA", "Title", "Science Objectives", "Instrument", "Start", "Stop" };
    private static String[] channelTableColumnNames =
            { "Channel", "Files", "Center", "FOV", "Size", "pmin", "pmax" };

    // ------- Private classes -------------

    /**
     * <p>
     * Contains data about one channel/mode of an event.
     * </p>
     */
    private class ModeInfo {
        /**
         * -1 until getChannelInfo fills it, with 0 when NMATCHES is absent. More than 50 selects
         * the chosen subsampling step at launch.
         */
        public int nmatches = -1; // Total number of data files for this mode
        public int nss = -1; // Number of subsample datacube files
        // Mode details for this event.
        public String obsDir = null;
        public String channel = null;
        public String level1DatFile = null;
        public String urlParent = null;
        public String urlJavascript = null;
        public String urlMpeg = null;
        public String urlContext = null;
        public String uMode = null;
        public String progNo = null;
        public int nAxis1 = 0;
        public int nAxis2 = 0;
        public double fovx = 0;
        public double fovy = 0;
        public double xcen = 0;
        public double ycen = 0;
        public int groupId = 0;
        /**
         * Slots hold DATAP01, 10, 25, 75, 90, 95, 98 and 99 in that order, matching the item order
         * of lowWaterCombo. A percentile the event lacks keeps the default 1.
         */
        public double datap[] = { 1, 1, 1, 1, 1, 1, 1, 1 };
        /**
         * Set once any DATAP key is present; only then does the launch write min/max flags for the
         * channel.
         */
        public boolean hasDatap = false;
        public String datFile = null;
        public String level1Files = null;
    } // end private class ModeInfo

    /**
     * One per row of the event table, kept at the same index in dataRows. channelData stays null
     * until the row is first selected.
     */
    private class RsRow {
        public int panoramaLaunchCount = 0;
        public int eventKey = -1;
        public String eventId = null;
        public int eventType = VOEventData.ANY_EVENT;
        public String instrument = null;
        public String parentDir = null;
        public String fitsFiles = null;
        public String obsTitle = null;
        public String sciObjectives = null;
        public String observers = null;
        public String noaaNum = null;
        public Date startTime = null;
        public Date stopTime = null;
        public Vector channelData = null;
        public int viewCount = 0;
        public String channels = null;
    } // end private class RsRow

    // Utility function definitions

    /**
     * Round a double to a specified number of decimal digits.
     * 
     * @param x
     *            The value to round.
     * @param decdig
     *            The number of decimal digits.
     * @return Value rounded to 'decdig' decimal digits. 'decdig' is clamped to the range 0..8.
     */
    public static double dtrunc(double x, int decdig) {
        double scaleval;
        if (decdig > 8) {
            decdig = 8;
        } else if (decdig < 0) {
            decdig = 0;
        }
        scaleval = Math.pow(10, decdig);
        // For example dtrunc(3.14159, 2) scales by 100, rounds 314.159 to 314 and returns 3.14.
        return Math.round(x * scaleval) / scaleval;
    }

    // ------ Methods ------------------

    private static String buildId = "$Name: build_20090610 $";
    private static String buildRevision = "$Revision: 1.49 $";

    public static String getBuildId() {
        // Returns "" when the keyword is unexpanded, as in the bare "$Name$". Otherwise strips
        // "$Name: " and the trailing " $"; for example "$Name: rel_a $" gives "rel_a".
        if (buildId.length() <= "$Name:".length()) {
            return "";
        }
        return buildId.substring("$Name: ".length(), buildId.length() - 2);
    }

    public static String getBuildRevision() {
        if (buildRevision.length() <= "$Revision:".length()) {
            return "";
        }
        // For example "$Revision: 1.49 $" yields "1.49".
        return buildRevision.substring("$Revision: ".length(), buildRevision.length() - 2);
    }

    /**
     * Read the plauncher config file.
     * 
     * Reads the start/stop times, the instrument and the FITS file search paths.
     */
    private void readConfigFile() {
        boolean cfgOK = true;
        File configFile = new File(homeDirName, ".plauncher.cfg");
        BufferedReader in;
        // Read the plauncher configuration file.
        try {
            in = new BufferedReader(new FileReader(configFile));
        } catch (Exception e) {
            // Missing config files are OK
            System.err.println("Exception caught in opening file='" + configFile + "'");
            return;
        }
        while (cfgOK) {
            String line = null;
            try {
                line = in.readLine();
            } catch (IOException e) {
                System.err.println(
                        "Exception caught reading a line in file='" + configFile + "'");
                // line stays null here, so the end-of-file test below ends the loop.
                cfgOK = false;
            }
            // Reading stops at the first blank line; anything after it is never read.
            if (line == null || line.matches("^\\s*$")) // Hit end-of-file or a blank line
            {
                cfgOK = false;
                break;
            }
            // Splits on a run of '=' with surrounding whitespace, so "path = /a" and "path==/a"
            // both give two parts. Lines with no '=' or with several '=' runs are ignored. Keys
            // are compared case-insensitively.
            String parts[] = line.split("\\s*=+\\s*");
            if (parts.length == 2) {
                if (parts[0].equalsIgnoreCase("addpath") || parts[0].equalsIgnoreCase("path")) {
                    // Appends to the shared static list rather than replacing it, so each read
                    // adds its paths again.
                    theSearchDirList.add(parts[1]);
                } else if (parts[0].equalsIgnoreCase("starttime")) {
                    timeRangeStart = TimeParser.parseTimeString(parts[1]);
                } else if (parts[0].equalsIgnoreCase("stoptime")) {
                    timeRangeEnd = TimeParser.parseTimeString(parts[1]);
                } else if (parts[0].equalsIgnoreCase("instrument")) {
                    instrument = parts[1];
                }
            } else {
                if (parts.length == 1) {
                } else if (parts.length > 2) {
                }
            }
        } // end of config-file while() loop
        // Close the config file
        try {
            in.close();
        } catch (Exception e) {
            System.err.println("Exception caught closing file='" + configFile + "'");
        }
    } // end of HkbLauncher.readConfigFile()

    /**
     * Write the current search settings to the plauncher config file.
     * 
     * @param startDate
     *            The start time string.
     * @param stopDate
     *            The stop time string.
     */
    private void writeConfigFile(String startDate, String stopDate) {
        PrintStream out = null;

        File configFile = new File(homeDirName, ".plauncher.cfg");

        // Write the plauncher configuration file
        // If the file exists, just clobber it
        try {
            // The file is truncated, then every entry of theSearchDirList is written back. Paths
            // from command-line flags or the fixed archive default are therefore saved too.
            out = new PrintStream(new FileOutputStream(configFile));
        } catch (Exception e) {
            System.err.println("Exception caught in opening file='" + configFile + "'");
            return;
        }
        out.println("starttime=" + startDate);
        out.println("stoptime=" + stopDate);
        out.println("instrument=" + instCombo.getSelectedItem());
        for (int ii = 0; ii < theSearchDirList.size(); ++ii) {
            out.println("addpath=" + theSearchDirList.get(ii));
        }
        // Close the config file
        try {
            out.close();
        } catch (Exception e) {
            System.err.println("Exception caught closing file='" + configFile + "'");
        }
    } // end of HkbLauncher.writeConfigFile()

    /**
     * Post the directory-chooser dialog.
     * 
     * Present the user with the widget for choosing a directory. This is to let the user change
     * where to look for the TRACE Level 1 archive.
     * 
     * @param c
     *            The parent component on which to pop up the wizard.
     */
    private void postDirChooser(JComponent c) {
        JFileChooser fc = new JFileChooser();

        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Choose the TRACE level 1 archive directory");
        fc.setApproveButtonToolTipText(
                "Add this directory to the " + "Panorama FITS file search path.");
        int returnVal = fc.showOpenDialog(c);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            if (file != null) {
                // The path joins theSearchDirList at once, so the next launch searches it and
                // the next writeConfigFile keeps it; it is also appended to the config file.
                theSearchDirList.add(file.toString());
                // Open the config file for append
                PrintStream out = null;
                File configFile = new File(homeDirName, ".plauncher.cfg");
                try {
                    out = new PrintStream(new FileOutputStream(configFile, true));
                } catch (Exception e) {
                    System.err.println("Unable to create plauncher config file: "
                            + configFile.toString());
                    e.printStackTrace();
                    return;
                }
                out.println("addpath=" + file.toString());
                try {
                    out.close();
                } catch (Exception e) {
                    System.err.println(
                            "Exception caught closing file='" + configFile.toString() + "'");
                }
            }
        }
    } // end of HkbLauncher.postDirChooser()

    /**
     * Get the channel information for the current event.
     * 
     * @param eventId
     *            The VOEvent id for the channel data of interest.
     * @param rs
     *            The RsRow describing the current event row in the event table.
     */
    private void getChannelInfo(String eventId, RsRow rs) {
        if (HkbLauncher.debugLevel > 0) {
            System.out.println("getChannelInfo(eventId=" + eventId + ")");
        }
        VOEventData det = SotKbClient.getEventDetail(eventId);
        // Pull apart the VOEvent details to construct ModeInfo for each
        // channel.
        rs.channelData = new Vector();
        if (det != null && det.groups.size() > 0) {
            for (int ii = 0; ii < det.groups.size(); ++ii) {
                ParamGroup r = (ParamGroup) det.groups.get(ii);
                ModeInfo mi = new ModeInfo();

                mi.channel = r.name;
                mi.uMode = r.getParam("UMODE", "");
                mi.nmatches = Integer.valueOf(r.getParam("NMATCHES", "0"));
                mi.nss = Integer.valueOf(r.getParam("NSS", "0"));
                mi.obsDir = r.getParam("OBSDIR", "");
                mi.urlParent = r.getParam("URL_MPARENT", "");
                // Derives the file-list URL from the parent page; for example ".../obs/ev42.html"
                // becomes ".../obs/ev42_l1files.dat".
                mi.level1DatFile = mi.urlParent.replaceFirst(".html$", "_l1files.dat");
                if (mi.level1Files == null) {
                    // Read in the list of FITS files from the file at the
                    // URL that should have the list of FITS files
                    // specified, one per line.
                    if (r.hasParam("LEVEL1_FILES")) {
                        // The LEVEL1_FILES parameter itself is not used.
                    }
                    try {
                        mi.level1Files = IOUtil.readUrl(mi.level1DatFile);
                        if (mi.level1Files == null || mi.level1Files.matches("^\\s*$")) {
                            System.err.println("Empty/blank TRACE Level 1 FITS file list.\n"
                                    + "This URL seems to exist, but the file is empty:\n    "
                                    + mi.level1DatFile + "\n" + "Parent URL:\n    " + mi.urlParent
                                    + "\n" + "Channel: " + mi.channel + "\n\n"
                                    + "This is likely caused by a missing or malformed VOEvent directory\n");
                            JOptionPane.showMessageDialog(this,
                                    "Empty/blank TRACE Level 1 FITS file list.\n"
                                            + "This URL seems to exist, but the file is empty:\n    "
                                            + mi.level1DatFile + "\n" + "Parent URL:\n    "
                                            + mi.urlParent + "\n" + "Channel: " + mi.channel
                                            + "\n\n"
                                            + "This is likely caused by a missing or malformed VOEvent directory\n",
                                    "Error finding FITS file list", JOptionPane.WARNING_MESSAGE);
                        }
                    } catch (Exception e) {
                        System.err.println(
                                "Unable to open TRACE Level 1 FITS file list that should be at URL:\n    "
                                        + mi.level1DatFile + "\n" + "Parent URL:\n    "
                                        + mi.urlParent + "\n" + "Channel: " + mi.channel + "\n\n"
                                        + "This is likely caused by a missing or malformed VOEvent directory\n");
                        JOptionPane.showMessageDialog(this,
                                "Unable to open TRACE Level 1 FITS file list that should be at URL:\n    "
                                        + mi.level1DatFile + "\n" + "Parent URL:\n    "
                                        + mi.urlParent + "\n" + "Channel: " + mi.channel + "\n\n"
                                        + "This is likely caused by a missing or malformed VOEvent directory\n",
                                "Error finding FITS file list", JOptionPane.WARNING_MESSAGE);
                        // An unreadable list becomes an empty string, which gives no FITS entries
                        // at launch.
                        mi.level1Files = "";
                    }
                }
                mi.urlMpeg = r.getParam("URL_MPEG", "");
                mi.urlJavascript = r.getParam("URL_JAVASCRIPT", "");
                mi.urlContext = r.getParam("URL_CONTEXT", "");
                mi.fovx = Double.valueOf(r.getParam("FOVX", "0"));
                mi.fovy = Double.valueOf(r.getParam("FOVY", "0"));
                mi.xcen = Double.valueOf(r.getParam("XCEN", "0"));
                mi.ycen = Double.valueOf(r.getParam("YCEN", "0"));
                mi.nAxis1 = Integer.valueOf(r.getParam("NAXIS1", "0"));
                mi.nAxis2 = Integer.valueOf(r.getParam("NAXIS2", "0"));
                mi.progNo = r.getParam("PROG_NO", "");
                if (r.hasParam("DATAP01")) {
                    mi.datap[0] = Double.valueOf(r.getParam("DATAP01"));
                    mi.hasDatap = true;
                }
                if (r.hasParam("DATAP10")) {
                    mi.datap[1] = Double.valueOf(r.getParam("DATAP10"));
                    mi.hasDatap = true;
                }
                if (r.hasParam("DATAP25")) {
                    mi.datap[2] = Double.valueOf(r.getParam("DATAP25"));
                    mi.hasDatap = true;
                }
                if (r.hasParam("DATAP75")) {
                    mi.datap[3] = Double.valueOf(r.getParam("DATAP75"));
                    mi.hasDatap = true;
                }
                if (r.hasParam("DATAP90")) {
                    mi.datap[4] = Double.valueOf(r.getParam("DATAP90"));
                    mi.hasDatap = true;
                }
                if (r.hasParam("DATAP95")) {
                    mi.datap[5] = Double.valueOf(r.getParam("DATAP95"));
                    mi.hasDatap = true;
                }
                if (r.hasParam("DATAP98")) {
                    mi.datap[6] = Double.valueOf(r.getParam("DATAP98"));
                    mi.hasDatap = true;
                }
                if (r.hasParam("DATAP99")) {
                    mi.datap[7] = Double.valueOf(r.getParam("DATAP99"));
                    mi.hasDatap = true;
                }
                rs.channelData.add(mi);
                if (debugLevel >= 5) {
                    System.out.println("chan=" + mi.channel + ", xcen=" + mi.xcen + ", ycen="
                            + mi.ycen + ", fovx=" + mi.fovx + ", fovy=" + mi.fovy + ", naxis1="
                            + mi.nAxis1 + ", naxis2=" + mi.nAxis2);
                    System.out.println("           DATAP01=" + mi.datap[0] + ", DATAP10="
                            + mi.datap[1] + ", DATAP25=" + mi.datap[2] + ", DATAP75=" + mi.datap[3]
                            + ", DATAP90=" + mi.datap[4] + ", DATAP95=" + mi.datap[5] + ", DATAP98="
                            + mi.datap[6] + ", DATAP99=" + mi.datap[7]);
                }
            }
        } else {
            System.err.println("getChannelInfo(): No event detail available for eventId=" + eventId);
        }
    } // end of HkbLauncher.getChannelInfo()

    /**
     * Search for events from the knowledge base.
     * 
     * Prompt the database for events meeting the current search constraints: start-time, stop-time,
     * instrument and optional search text.
     */
    private void kbSearch() {
        SotKbClient.Instrument instr = null;
        String instrument = (String) (instCombo.getSelectedItem());
        if (instrument.equalsIgnoreCase("TRACE")) {
            instr = SotKbClient.Instrument.TRACE;
            // Picking the instrument also resets Normalized: on for TRACE, off for SOT and XRT.
            // This overrides any earlier manual choice at each search.
            normalizedCheck.setSelected(true);
        } else if (instrument.equalsIgnoreCase("SOT")) {
            instr = SotKbClient.Instrument.HINODE_SOT;
            normalizedCheck.setSelected(false);
        } else if (instrument.equalsIgnoreCase("XRT")) {
            instr = SotKbClient.Instrument.HINODE_XRT;
            normalizedCheck.setSelected(false);
        }

        String searchText = textSearch.getText().trim();
        Date startDate = TimeParser.parseTimeString(startTimePicker.getTimeString());
        Date stopDate = TimeParser.parseTimeString(endTimePicker.getTimeString());

        // Empty or whitespace-only text falls back to the search by time and instrument only.
        if (searchText.length() > 0) {
            eventList = SotKbClient.searchEvents(startDate, stopDate, instr, null, searchText, null);
        } else {
            eventList = SotKbClient.searchEvents(startDate, stopDate, instr, null);
        }
        showResults();
    } // end of HkbLauncher.kbSearch()

    /**
     * Populate the JTable with data from the eventList Vector. Both a Swing JTable object and a
     * shadow Java Vector for _this_ (multi-column) Table are populated. The eventList field is
     * a Java Vector with one VOEventData per row.
     */
    private void showResults() {
        int ii;
        // ---------------------------------------------------------
        // Put global static widgets in known state
        // ---------------------------------------------------------
        dataRows = new Vector();
        Vector nRow = new Vector();
        // Clearing the event rows drops the selection, so the channel rows of the old selection
        // are cleared with them.
        obsTableModel.setRowCount(0);
        channelTableModel.setRowCount(0);
        // ---------------------------------------------------------

        String eventTypeString = (String) eventTypeCombo.getSelectedItem();
        // ANY_EVENT means no filtering. "Coverage" keeps UTILITY_EVENT and "Observation" keeps
        // OBSERVATION_EVENT. Any other item, such as "All", shows every event. Names are compared
        // case-insensitively.
        int eventTypeId = VOEventData.ANY_EVENT;
        if (!eventTypeString.equalsIgnoreCase("ANY")) {
            if (eventTypeString.equalsIgnoreCase("COVERAGE")) {
                eventTypeId = VOEventData.UTILITY_EVENT;
            } else if (eventTypeString.equalsIgnoreCase("OBSERVATION")) {
                eventTypeId = VOEventData.OBSERVATION_EVENT;
            }
        }
        // Each accepted event adds one table row and one RsRow at the same index. obsTable's
        // selected row indexes dataRows directly, so the two must stay in step.
        for (ii = 0; eventList != null && ii < eventList.size(); ++ii) {
            VOEventData ev = (VOEventData) eventList.get(ii);
            if (eventTypeId != VOEventData.ANY_EVENT && eventTypeId != ev.eventType) {
                continue;
            }
            RsRow rs = new RsRow();
            Vector dRow = new Vector();
            rs.eventType = ev.eventType;
            rs.panoramaLaunchCount = 0;
            rs.instrument = ev.instrument;
            String parentStr = ev.parentUrl;
            if (parentStr != null) {
                rs.parentDir = parentStr.replaceFirst("http://.*.solarlab.example", "");
                rs.parentDir = TRACE_BASE_MOVIE_DIR + rs.parentDir.replaceAll("/[^/]*.html", "");
            }

            rs.eventId = ev.eventId;
            rs.noaaNum = ev.noaaNum;
            // Null or whitespace-only fields are shown as "-", so every row has the same column
            // count.
            if (rs.noaaNum != null && !rs.noaaNum.matches("^\\s*$")) {
                dRow.add(rs.noaaNum);
            } else {
                dRow.add("-");
            }
            rs.obsTitle = ev.obsTitle;
            if (rs.obsTitle != null && !rs.obsTitle.matches("^\\s*$")) {
                dRow.add(rs.obsTitle);
            } else {
                dRow.add("-");
            }
            rs.sciObjectives = ev.sciObjectives;
            if (rs.sciObjectives != null && !rs.sciObjectives.matches("^\\s*$")) {
                dRow.add(rs.sciObjectives);
            } else {
                dRow.add("-");
            }
            if (rs.instrument != null && !rs.instrument.matches("^\\s*$")) {
                dRow.add(rs.instrument);
            } else {
                dRow.add("-");
            }
            rs.observers = ev.observers;
            rs.startTime = ev.startTime;
            dRow.add(dateFormat.format(rs.startTime));
            rs.stopTime = ev.stopTime;
            dRow.add(dateFormat.format(rs.stopTime));
            nRow.add(dRow);
            dataRows.add(rs);
        }
        // Transfer Vector data to JTables
        for (ii = 0; ii < nRow.size(); ++ii) {
            obsTableModel.addRow((Vector) nRow.get(ii));
        }
        // Assumes the event table has at least five columns.
        obsTable.getColumnModel().getColumn(0).setPreferredWidth(40);
        obsTable.getColumnModel().getColumn(1).setPreferredWidth(150);
        obsTable.getColumnModel().getColumn(2).setPreferredWidth(150);
        obsTable.getColumnModel().getColumn(3).setPreferredWidth(40);
        obsTable.getColumnModel().getColumn(4).setPreferredWidth(80);
        resultsTitle.setText("Search Results: " + nRow.size() + " Events");
    } // end of HkbLauncher.showResults()

    /**
     * Recompute pmin/pmax given new high/low water mark combo values.
     */
    private void updateChannelPminPmax() {
        int selectedRow = obsTable.getSelectedRow();
        if (selectedRow < 0) {
            return;
        }
        RsRow rs = (RsRow) dataRows.get(selectedRow);
        int nchan = rs.channelData.size();
        for (int ii = 0; ii < nchan; ++ii) {
            ModeInfo mi = (ModeInfo) rs.channelData.get(ii);
            int lowwater = lowWaterCombo.getSelectedIndex();
            // The high-water combo lists percentiles in reverse, so its index is mirrored into
            // datap. Index 0 ("99%") gives 8 - 0 - 1 = 7, which is DATAP99; index 7 ("1%") gives
            // 0, which is DATAP01.
            int hiwater = mi.datap.length - highWaterCombo.getSelectedIndex() - 1;
            String pminstr = "" + mi.datap[lowwater];
            String pmaxstr = "" + mi.datap[hiwater];
            // The launch reads pmin/pmax back from columns 5 and 6, so these cells must follow the
            // combos. Table row ii is channelData entry ii.
            channelTableModel.setValueAt(pminstr, ii, 5); // Set row pmin
            channelTableModel.setValueAt(pmaxstr, ii, 6); // Set row pmax
        }
    } // end of HkbLauncher.updateChannelPminPmax()

    /**
     * Update the channel/mode information panel using the latest data for the currently selected
     * observation row.
     */
    private void updateChannelsDisplay() {
        // Cleared first, so that with no selected row the channel panel is left empty.
        channelTableModel.setRowCount(0);
        int selectedRow = obsTable.getSelectedRow();
        if (selectedRow < 0) {
            return;
        }
        RsRow rs = (RsRow) dataRows.get(selectedRow);
        // Retrieve the channel data (if we don't already have it).
        if (rs.channelData == null) {
            // Channel detail is fetched only on the first selection of a row and is cached in
            // rs.channelData afterwards.
            getChannelInfo(rs.eventId, rs);
        }
        int nchan = rs.channelData.size();
        for (int ii = 0; ii < nchan; ++ii) {
            ModeInfo mi = (ModeInfo) rs.channelData.get(ii);
            Vector r = new Vector();
            int lowwater = lowWaterCombo.getSelectedIndex();
            int hiwater = mi.datap.length - highWaterCombo.getSelectedIndex() - 1;
            r.add(mi.channel);
            r.add("" + mi.nmatches);
            r.add("(" + (long) (mi.xcen) + ", " + (long) (mi.ycen) + ")");
            r.add("(" + (long) (mi.fovx) + ", " + (long) (mi.fovy) + ")");
            r.add("(" + mi.nAxis1 + ", " + mi.nAxis2 + ")");
            r.add("" + mi.datap[lowwater]);
            r.add("" + mi.datap[hiwater]);
            channelTableModel.addRow(r);
        }
        channelTable.getColumnModel().getColumn(0).setPreferredWidth(8);
        channelTable.getColumnModel().getColumn(1).setPreferredWidth(8);
        channelTable.getColumnModel().getColumn(2).setPreferredWidth(60);
        channelTable.getColumnModel().getColumn(3).setPreferredWidth(60);
        channelTable.getColumnModel().getColumn(4).setPreferredWidth(60);
        channelTable.getColumnModel().getColumn(5).setPreferredWidth(30);
        channelTable.getColumnModel().getColumn(6).setPreferredWidth(30);

        // Select all channel/modes.
        channelSelectionModel.setSelectionInterval(0, (nchan - 1));

    } // end of HkbLauncher.updateChannelsDisplay()

    /**
     * Handle selection events in the observation and mode tables.
     */
    public void valueChanged(ListSelectionEvent e) {
        // Skipping intermediate events limits the channel fetch to one per settled selection.
        if (e.getValueIsAdjusting()) {
            return;
        }
        if (e.getSource() == obsSelectionModel) {
            updateChannelsDisplay();
            return;
        } else if (e.getSource() == channelSelectionModel) {
            return;
        }
    } // end of HkbLauncher.valueChanged()

    /**
     * Tell the user that authentication failed.
     */
    private void postFixAuthDialog() {
        JOptionPane.showMessageDialog(this, "Authentication failed.  "
                + "Please correct username and/or password.");
    } // end of HkbLauncher.postFixAuthDialog()

    /**
     * Authenticate the current user with the HPKB username/password.
     * 
     * @param attempts
     *            The number of times to retry the authentication until success.
     * @return `true' indicates successful authentication, `false' indicates authentication
     *         failed.
     */
    private boolean authenticateUser(int attempts) {
        int ii;
        boolean success = false;
        for (ii = 0; ii < attempts; ++ii) {
            String password = "";
            String username = usernameField.getText().trim();
            char[] passwordChars = passwordField.getPassword();
            if (passwordChars.length > 0) {
                password = new String(passwordChars).trim();
            }
            // Don't pester user for retries if it's pretty clear we're still
            // at initialization (e.g. empty username/password widgets)
            if (username.length() <= 0 || password.length() <= 0) {
                return (false);
            }
            PodUploader podUploader =
                    new PodUploaderImplementation("https://www.solarlab.example/hpkb");
            try {
                podUploader.login(username, password);
                success = true;
                break;
            } catch (Exception e) {
                // One dialog is shown per failed attempt; the fields are read again on each pass.
                postFixAuthDialog();
            }
        }
        return (success);
    } // end of HkbLauncher.authenticateUser()

    /**
     * Find the specified file in the specified directory search path. If the file is accessible
     * as given, return it. Otherwise, loop through fileSearchPathList and attempt to find
     * filenm.
     * 
     * @param filenm
     *            The File to be searched for in the specified directory list.
     * @param fileSearchPathList
     *            A Vector of directory name strings to be searched in sequence.
     * @return A File representing the current fully qualified file name, or `null' if not found.
     */
    public File findFileInPath(File filenm, Vector fileSearchPathList) {
        File curfile;
        if (filenm.isFile() && filenm.canRead()) {
            return (filenm);
        }
        // Directories are tried in list order and the first readable regular file wins. A
        // directory whose check throws is skipped.
        for (Object element : fileSearchPathList) {
            curfile = new File((String) element, filenm.toString());
            try {
                if (curfile.isFile() && curfile.canRead()) {
                    return (curfile);
                }
            } catch (Exception e) {
                // Just try the next directory
            }
        }
        return (null);
    } // end of method findFileInPath()

    /**
     * Launch Panorama using a generated command file.
     * 
     * This method constructs and launches a new Panorama command. The command is
     * "panorama -quiet -cmdfile `cmdFile'", where cmdFile is a new command file
     * with a name like ~/.panorama/plauncher-YYYY-MM-DD_HH_MM_SS.cmd. This command file includes
     * the list of FITS files to be loaded in order to view the current observation/mode.
     */
    public void launchPanorama() {
        String asciiDate = dateFormat.format(new Date());
        // Makes the stamp safe for a file name: "yyyy-MM-dd HH:mm:ss" becomes yyyy-MM-dd_HH_mm_ss,
        // with no spaces or colons.
        String cmdStamp = asciiDate.replaceAll("[ \t:]+", "_");
        // homeDirName is static and also locates the config file, so this fallback applies to
        // later config reads and writes as well.
        if (homeDirName == null) {
            homeDirName = ".";
        }
        File panoramaDir = new File(homeDirName + "/.panorama");
        panoramaDir.mkdirs();
        File panoramaLogFile = new File(panoramaDir, "plauncher.log");
        PrintStream logStream = null;
        try {
            logStream = new PrintStream(new FileOutputStream(panoramaLogFile, true));
        } catch (Exception e) {
            // Without a writable log file, log lines go to standard output.
            logStream = System.out;
        }

        // ========= User name and password =============
        String password = "";
        String username = usernameField.getText().trim();
        char[] passwordChars = passwordField.getPassword();
        if (passwordChars.length > 0) {
            password = new String(passwordChars).trim();
        }
        // ==============================================
        Map<String, String> env = System.getenv();
        String[] envp = null;
        int envCount = 0;

        // Create the command environment.
        // When "Test" is checked, the calling environment is passed
        // unchanged. When "Test" is _not_ checked, the HPKB
        // username/password are added to the calling environment.
        if (testCheckBox.isSelected()) {
            // In Test mode no login is attempted and only the inherited environment is passed.
            envCount = 0;
            envp = new String[env.size()];
        } else {
            // Authenticate user and add the credentials to the environment.
            if (username.length() > 0 && password.length() > 0 && authenticateUser(1)) {
                // The two credential entries come first, then one per inherited variable, so
                // envCount ends exactly at envp.length. Changing how many entries are added needs
                // the same change to the array size here and in the Test branch.
                envp = new String[env.size() + 2];
                envp[envCount++] = "HKB_USERNAME=" + username;
                envp[envCount++] = "HKB_PASSWORD=" + password;

            } else {
                System.out
                        .println("Username/password not authenticated, and Test box is not checked.");
                if (logStream != System.out) {
                    logStream.close();
                }
                return;
            }
        }

        // Add the calling environment variables to the environment
        // string that will be passed to the Panorama process.
        for (String key : env.keySet()) {
            envp[envCount++] = key + "=" + env.get(key);
        }

        // Create the command file.
        File cmdFile = new File(panoramaDir, "plauncher-" + cmdStamp + ".cmd");
        PrintStream out = null;
        try {
            // The file is opened for append, so two launches within the same second add to the
            // same command file.
            out = new PrintStream(new FileOutputStream(cmdFile, true));
        } catch (Exception e) {
            System.err
                    .println("Unable to create Panorama command file: " + cmdFile.toString());
            e.printStackTrace();
            if (logStream != System.out) {
                logStream.close();
            }
            return;
        }
        System.out.println("Created Panorama command file:  " + cmdFile);

        // Put command line flags to the command file
        String cmdLineFlags = theCmdLine.getText().trim();
        if (cmdLineFlags.length() > 0) {
            String cmdFlags[] = cmdLineFlags.split("\\s+");
            for (int jj = 0; jj < cmdFlags.length; ++jj) {
                out.println(cmdFlags[jj]);
            }
        }

        // With no event selected, the command file holds only the flags and nothing is launched.
        int selectedRow = obsTable.getSelectedRow();
        if (selectedRow < 0) {
            out.close();
            if (logStream != System.out) {
                logStream.close();
            }
            return;
        }
        RsRow rs = (RsRow) dataRows.get(selectedRow);

        // Data range flag prefix: normalized (-datap) or raw (-data) values
        String dataRange = "-data";
        if (normalizedCheck.isSelected()) {
            dataRange = "-datap";
        }
        if (traceRegionTrackingCheckBox.isSelected()) {
            out.println("-traceregiontracking");
        }

        SotKbClient.Instrument instr = null;
        if (rs.instrument == null) {
            // No instrument recorded (shown as "-"): instr stays null.
        } else if (rs.instrument.matches("^.*TRACE.*$")) {
            instr = SotKbClient.Instrument.TRACE;
        } else if (rs.instrument.matches("^.*SOT.*$")) {
            instr = SotKbClient.Instrument.HINODE_SOT;
        } else if (rs.instrument.matches("^.*XRT.*$")) {
            instr = SotKbClient.Instrument.HINODE_XRT;
        }

        out.println("-windowgeom");
        out.println(windowGeomCombo.getSelectedItem());

        for (int ii = 0; ii < theSearchDirList.size(); ++ii) {
            out.println("-addsearchpath");
            out.println(theSearchDirList.get(ii));
        }

        // Add the citation flag
        out.println("-cites");
        out.println(rs.eventId);

        //////////////////////////
        // Add each channel/mode::LEVEL1_FILES (FITS file) record to the command file.
        //////////////////////////
        String selectedTStep = (String) (subsampleCombo.getSelectedItem());
        int lowIndex = lowWaterCombo.getSelectedIndex();
        int highIndex = highWaterCombo.getSelectedIndex();
        String allowedChannels = "";
        int numFiles = 0;
        int numMissing = 0;
        for (int ii = 0; ii < rs.channelData.size(); ++ii) {
            ModeInfo mi = (ModeInfo) rs.channelData.get(ii);
            if (debugLevel >= 5) {
                System.out.println("mi.channel=" + mi.channel + ", mi.nmatches=" + mi.nmatches
                        + ", mi.level1DatFile=" + mi.level1DatFile + ", FITS files="
                        + mi.level1Files);
            }
            if (invertColorsCheckBox.isSelected()) {
                // This sits before the selection test, so the flag is emitted once for every
                // channel in channelData, selected or not.
                out.println("-reversecolors");
            }

            if (channelSelectionModel.isSelectedIndex(ii)) {
                out.println("-channel");
                out.println("-timesubsample");
                // Decimate the movie when the number of images is above 50.
                if (mi.nmatches > 50) {
                    out.println(selectedTStep);
                } else {
                    out.println("1");
                }

                if (mi.hasDatap) {
                    out.println(dataRange + "min");
                    // These cells are filled by updateChannelsDisplay and updateChannelPminPmax,
                    // so table row ii must still match channelData entry ii.
                    out.println(channelTableModel.getValueAt(ii, 5));
                    out.println(dataRange + "max");
                    out.println(channelTableModel.getValueAt(ii, 6));
                }

                // Use the information in the LEVEL1_FILES field to add each of
                // the FITS files to the command file.
                String fileList[] = mi.level1Files.split("[\\s,]+");
                logStream.println("FITS Search Path: " + theSearchDirList.toString());
                System.out.println("FITS Search Path: " + theSearchDirList.toString());
                for (String fitsFile : fileList) {
                    File curFile = null;
                    if (fitsFile.matches("^\\s*$")) {
                        continue;
                    }

                    // Drops everything before the archive-relative part so the name can be found
                    // under a search directory. For example "/mnt/x/trace/level1/a/f.fits" becomes
                    // "trace/level1/a/f.fits". Names containing neither marker pass through
                    // unchanged.
                    String fitsFile2 =
                            fitsFile.replaceFirst("^.*trace/level1", "trace/level1").replaceFirst(
                                    "^.*hinode/sot/", "hinode/sot/");
                    ++numFiles;
                    curFile = new File(fitsFile2);
                    if (curFile == null || !curFile.exists() || !curFile.isFile()) {
                        curFile = findFileInPath(curFile, theSearchDirList);
                        // QuickLook names get a second try: "hinode/sot/QuickLook/f.fits" is
                        // retried as "hinode/sot/level0/f.fits", and the rewritten name is the one
                        // written below.
                        if (curFile == null && fitsFile2.matches("^.*/QuickLook/.*")) {
                            fitsFile2 = fitsFile2.replaceAll("^.*sot/QuickLook/",
                                    "hinode/sot/level0/");
                            curFile = findFileInPath(new File(fitsFile2), theSearchDirList);
                        }
                    }
                    // The rewritten relative name is written, not the resolved curFile. The
                    // launched program resolves it against the -addsearchpath entries written
                    // earlier. A missing file is still written and only counted.
                    out.println(fitsFile2);
                    // Only the first five lookups are logged, counted across all selected
                    // channels.
                    if (numFiles <= 5) {
                        logStream.println("Found:  file='" + fitsFile + "' --> found='" + curFile
                                + "'");
                    }

                    if (debugLevel >= 2) {
                        System.out.println("file='" + fitsFile + "' --> found='" + curFile + "'");
                    }
                    if (curFile == null) {
                        ++numMissing;
                        // Console output stops after 10 missing names and prints the truncation
                        // notice once, at the 11th; the log stream still receives every missing
                        // name.
                        if (numMissing <= 10) {
                            System.out.println("FILE NOT FOUND:  '" + fitsFile2 + "',  tot="
                                    + numFiles + ", missing=" + numMissing);
                        } else if (numMissing <= 11) {
                            System.out.println("Missing file list truncated at first 10.  "
                                    + "Check log file for complete list.");
                        }
                        logStream.println("FILE NOT FOUND:  '" + fitsFile2 + "',  tot=" + numFiles
                                + ", missing=" + numMissing);
                    }
                }
            }
        }
        if (debugLevel > 0) {
            System.out.println("FITS file count=" + numFiles + ", numMissing=" + numMissing);
        }
        // Launch is refused when no file was listed or when at least nine tenths are missing.
        // With 20 files 18 missing aborts and 17 launches; with 2 files 1 missing launches and
        // 2 abort. The command file written so far stays on disk either way.
        out.close();
        if (numFiles <= 0 || numMissing * 10 >= numFiles * 9) {
            JOptionPane.showMessageDialog(this,
                    "Unable to launch Panorama.\n"
                            + "Some or all FITS files are missing.\n" + "\n"
                            + "This is likely caused by a missing or malformed VOEvent directory, "
                            + "or possibly NFS problems.\n",
                    "Error launching Panorama", JOptionPane.WARNING_MESSAGE);
            if (logStream != System.out) {
                logStream.close();
            }
            return;
        } else {
            String dmsg =
                    "panorama -quiet " + " -cmdfile " + cmdFile.toString();
            System.out.println("---------------------------------");
            System.out.println("Citing VOEvent id: '" + rs.eventId + "'");
            System.out.println(asciiDate + "  -- launching Panorama:   " + dmsg);
            logStream.println("---------------------------------");
            logStream.println(asciiDate + "  -- launching Panorama:   " + dmsg);
            // The started process is neither waited for nor read from.
            try {
                //--------------------------------------------------------------------------------
                // Launch Panorama
                //--------------------------------------------------------------------------------
                Runtime.getRuntime().exec(dmsg, envp);
            } catch (IOException e1) {
                System.err.println("Error running command: " + dmsg);
                e1.printStackTrace();
            }
            if (logStream != System.out) {
                logStream.close();
            }
        }
    } // end of HkbLauncher.launchPanorama()

    /**
     * Handle item events for the combo boxes; currently no action is taken.
     */
    public void itemStateChanged(ItemEvent e) {
        Object source = e.getSource();

        int obsIndx = obsTable.getSelectedRow();

        if (source == lowWaterCombo) {
            if (obsIndx == -1) {
                return;
            }
        }
    } // end of HkbLauncher.itemStateChanged()

    /**
     * Method to handle user-initiated actions (e.g. button clicks and combo-box changes).
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source == panoButton) {
            launchPanorama();
        } else if (source == addPathButton) {
            postDirChooser(this);
        } else if (source == lowWaterCombo || source == highWaterCombo) {
            updateChannelPminPmax();
        } else if (source == eventTypeCombo) {
            // Re-filters the previous results without a new query.
            showResults();
        } else { // For the search button
            // Settings are saved before searching, so the chosen time range persists even if the
            // search fails.
            writeConfigFile(startTimePicker.getTimeString(), endTimePicker.getTimeString());
            kbSearch();
        }
    } // end of HkbLauncher.actionPerformed()

    /**
     * Construct the HkbLauncher panel.
     */
    public HkbLauncher() {
        // Must run before the widgets are built, because it sets the instrument and time range
        // that the combo and pickers below start from.
        readConfigFile();
        JPanel txtPane = null;
        setLayout(new BorderLayout());

        JPanel tmpLayout = new JPanel();
        tmpLayout.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        GridBagConstraints c2 = new GridBagConstraints();
        add(tmpLayout, BorderLayout.NORTH);

        JPanel dateRangePanel = new JPanel();
        dateRangePanel.setLayout(new GridBagLayout());
        JPanel dummyLayout = new JPanel();
        dummyLayout.setLayout(new GridBagLayout());

        instCombo = new JComboBox();
        instCombo.addItem("TRACE");
        instCombo.addItem("SOT");
        instCombo.addItem("XRT");
        if (instrument != null) {
            instCombo.setSelectedItem(instrument);
        }

        eventTypeCombo = new JComboBox();
        eventTypeCombo.addItem("Coverage");
        eventTypeCombo.addItem("Observation");
        eventTypeCombo.addItem("All");
        eventTypeCombo.addActionListener(this);

        searchButton = new JButton("Search");
        searchButton.addActionListener(this);

        c2.gridy = 1;
        dummyLayout.add(new JLabel("        "), c2);

        // start/stop-time widgets
        startTimePicker = new TimePicker(new JLabel("Start Time  "), timeRangeStart);
        c2.gridy = 0;
        c2.gridx = 0;
        c2.gridwidth = 5;
        c2.gridheight = 2;
        dateRangePanel.add(startTimePicker, c2);

        endTimePicker = new TimePicker(new JLabel("End Time  "), timeRangeEnd, startTimePicker);
        c2.gridy += c2.gridheight;
        c2.gridx = 0;
        c2.gridwidth = 5;
        c2.gridheight = 2;
        dateRangePanel.add(endTimePicker, c2);

        // Add a text-search field so user can search
        // on other things than time.

        c2.gridy += c2.gridheight;
        c2.gridx = 0;
        c2.gridwidth = 2;
        c2.gridheight = 1;
        dateRangePanel.add(new JLabel("Search text"), c2);
        c2.gridx = 2;
        c2.gridwidth = 5;
        textSearch = new JTextField(30);
        dateRangePanel.add(textSearch, c2);

        c2.gridy += 1;
        c2.gridx = 0;
        c2.gridwidth = 2;
        dateRangePanel.add(new JLabel("Instrument"), c2);
        c2.gridx = 2;
        c2.gridwidth = 2;
        dateRangePanel.add(instCombo, c2);

        c2.gridy += 1;
        c2.gridx = 0;
        c2.gridwidth = 2;
        dateRangePanel.add(new JLabel("  "), c2);

        c2.gridy += 1;
        c2.gridx = 3;
        c2.gridwidth = 2;
        dateRangePanel.add(searchButton, c2);

        c2.gridy += 1;
        c2.gridx = 0;
        c2.gridwidth = 2;
        dateRangePanel.add(new JLabel("  "), c2);

        c2.gridy += 1;
        c2.gridx = 0;
        c2.gridwidth = 2;
        dateRangePanel.add(new JLabel("  "), c2);

        c2.gridy += 5;
        c2.gridx = 0;
        c2.gridwidth = 2;
        dateRangePanel.add(new JLabel("Event type"), c2);
        c2.gridx = 2;
        c2.gridwidth = 2;
        dateRangePanel.add(eventTypeCombo, c2);
        resultsTitle = new JLabel("Coverage Search Results");
        c2.gridx = 4;
        c2.gridwidth = 1;
        dateRangePanel.add(resultsTitle, c2);

        // Add the search panel.
        c2.gridy = 0;
        c2.gridheight = 2;
        c2.gridx = 0;
        c2.gridwidth = 5;
        tmpLayout.add(dateRangePanel, c2);

        JLabel channelTableTitle = new JLabel("Channel Data");
        c2.gridy = 0;
        c2.gridheight = 1;
        c2.gridx = 5;
        c2.gridwidth = 5;
        tmpLayout.add(channelTableTitle, c2);

        channelTableModel = new DefaultTableModel(channelTableColumnNames, 0);
        channelTable = new JTable(channelTableModel);
        // Any subset of channels can be selected and sent to the launch.
        channelTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        channelSelectionModel = channelTable.getSelectionModel();
        channelSelectionModel.addListSelectionListener(this);
        JScrollPane modeTableScrollPane = new JScrollPane(channelTable);
        modeTableScrollPane.setPreferredSize(new Dimension(525, 150));
        c2.gridy = 1;
        c2.gridheight = 1;
        c2.gridx = 5;
        c2.gridwidth = 5;
        Insets savedInsets = c2.insets; // Save and restore original Insets
        c2.insets = new Insets(0, 20, 0, 0); // Give some extra space on the left
        int savedIpadx = c2.ipadx;
        c2.ipadx = 20;
        tmpLayout.add(modeTableScrollPane, c2);
        c2.insets = savedInsets;
        c2.ipadx = savedIpadx;

        c2.gridheight = 1;
        c2.gridx = 0;
        c2.gridy = 2;
        c2.gridwidth = 5;
        tmpLayout.add(dummyLayout, c2);

        // Add the event table.
        obsTableModel = new DefaultTableModel(obsTableColumnNames, 0);
        obsTable = new JTable(obsTableModel);
        // Only one event can be selected at a time, so getSelectedRow identifies the event being
        // worked on.
        obsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        obsSelectionModel = obsTable.getSelectionModel();
        obsSelectionModel.addListSelectionListener(this);

        // Construct a scroll panel to host the event table.
        add(new JScrollPane(obsTable), BorderLayout.CENTER);

        // Construct the launch-control panel.
        txtPane = new JPanel();
        txtPane.setLayout(new GridBagLayout());
        c.gridx = 0;
        c.gridy = 0;
        c.gridheight = 1;

        // Add the username and password fields for authentication.
        JPanel authPanel = new JPanel();
        authPanel.setLayout(new GridBagLayout());
        authPanel.add(new JLabel("username: "));
        usernameField = new JTextField(10);
        authPanel.add(usernameField);
        authPanel.add(new JLabel("password: "));
        passwordField = new JPasswordField(10);
        authPanel.add(passwordField);
        c.gridwidth = 3;
        txtPane.add(authPanel, c);

        // Add 'Add Archive path' button.
        addPathButton = new JButton("Add FITS Path");
        addPathButton.addActionListener(this);
        c.gridy = 1;
        c.gridx = 0;
        c.gridwidth = 1;
        txtPane.add(addPathButton, c);

        // Add the use TRACE Region-Tracking check box.
        traceRegionTrackingCheckBox = new JCheckBox("Region Tracking", true);
        c.gridy = 1;
        c.gridx = 1;
        c.gridwidth = 1;
        txtPane.add(traceRegionTrackingCheckBox, c);

        // Add Invert Colors check box.
        invertColorsCheckBox = new JCheckBox("Invert Colors", false);
        c.gridy = 1;
        c.gridx = 2;
        c.gridwidth = 1;
        txtPane.add(invertColorsCheckBox, c);

        // Add Normalized check box.
        normalizedCheck = new JCheckBox("Normalized", true);
        c.gridy = 1;
        c.gridx = 5;
        c.gridwidth = 1;
        txtPane.add(normalizedCheck, c);

        // Add the command-line flag field
        c.gridx = 4;
        c.gridy = 0;
        c.gridwidth = 1;
        txtPane.add(new JLabel("flags:"));
        theCmdLine = new JTextField(15);
        c.gridx = 5;
        c.gridwidth = 1;
        txtPane.add(theCmdLine, c);

        // Construct the low-end data-water-mark percentage pulldown
        lowWaterCombo = new JComboBox();
        lowWaterCombo.addItem("1%");
        lowWaterCombo.addItem("10%");
        lowWaterCombo.addItem("25%");
        lowWaterCombo.addItem("75%");
        lowWaterCombo.addItem("90%");
        lowWaterCombo.addItem("95%");
        lowWaterCombo.addItem("98%");
        lowWaterCombo.addItem("99%");
        lowWaterCombo.addActionListener(this);
        c.gridy = 0;
        c.gridx = 6;
        c.gridwidth = 1;
        c.gridheight = 1;
        txtPane.add(lowWaterCombo, c);

        // Construct the high-end data-water-mark percentage pulldown
        highWaterCombo = new JComboBox();
        highWaterCombo.addItem("99%");
        highWaterCombo.addItem("98%");
        highWaterCombo.addItem("95%");
        highWaterCombo.addItem("90%");
        highWaterCombo.addItem("75%");
        highWaterCombo.addItem("25%");
        highWaterCombo.addItem("10%");
        highWaterCombo.addItem("1%");
        highWaterCombo.addActionListener(this);
        c.gridy = 1;
        c.gridx = 6;
        c.gridwidth = 1;
        c.gridheight = 1;
        txtPane.add(highWaterCombo, c);
        JLabel timeSubsampleLabel = new JLabel("  subsampling:");
        c.gridy = 0;
        c.gridx = 7;
        c.gridwidth = 1;
        c.gridheight = 1;
        txtPane.add(timeSubsampleLabel, c);

        // Construct the subsample-selection pulldown
        subsampleCombo = new JComboBox();
        subsampleCombo.addItem("1");
        subsampleCombo.addItem("2");
        subsampleCombo.addItem("3");
        subsampleCombo.addItem("4");
        subsampleCombo.addItem("5");
        subsampleCombo.addItem("8");
        subsampleCombo.addItem("10");
        subsampleCombo.addItem("20");
        subsampleCombo.addItem("30");
        subsampleCombo.addItem("40");
        subsampleCombo.addItem("50");
        subsampleCombo.addItem("100");
        c.gridy = 0;
        c.gridx = 8;
        c.gridwidth = 1;
        c.gridheight = 1;
        txtPane.add(subsampleCombo, c);

        // Add Panorama window selection widget.
        c.gridy = 1;
        c.gridx = 7;
        c.gridwidth = 1;
        c.gridheight = 1;
        txtPane.add(new JLabel("  Window:"), c);

        // Construct the Panorama window size/geometry selection pulldown
        windowGeomCombo = new JComboBox();
        windowGeomCombo.addItem("720p"); // 16:9 widescreen
        windowGeomCombo.addItem("Native"); // 1:1-pixel imager at zoom 100%
        windowGeomCombo.addItem("1080p"); // HD-ready 16:9 widescreen (1920/1080=1.77778)
        windowGeomCombo.addItem("1Kx1K"); // Standard 1024x1024
        windowGeomCombo.addItem("512x512"); // Small square
        windowGeomCombo.addItem("768x768"); // Big square
        windowGeomCombo.addItem("480p"); // 4:3 "legacy PC"
        c.gridy = 1;
        c.gridx = 8;
        c.gridwidth = 1;
        c.gridheight = 1;
        txtPane.add(windowGeomCombo, c);

        // Add Test check box.
        testCheckBox = new JCheckBox("Test");
        c.gridx = 9;
        txtPane.add(testCheckBox, c);
        // Add the Panorama launch button.
        panoButton = new JButton("Panorama");
        panoButton.addActionListener(this);
        c.gridy = 0;
        c.gridx = 9;
        c.gridwidth = 1;
        c.gridheight = 1;
        txtPane.add(panoButton, c);

        // Put the txtPane panel at the south end.
        add(txtPane, BorderLayout.SOUTH);

        // Without any search path, ask the user for one (postDirChooser adds it to the
        // list) and add the default archive path.
        while (theSearchDirList.size() <= 0) {
            postDirChooser(this);
            theSearchDirList.add("/net/fitshost.example/archive");
        }
    } // end of HkbLauncher.HkbLauncher()

    /**
     * Build the GUI (graphical user interface).
     * 
     * Build and post the main graphical interface image.
     */
    private static void buildGui() {
        JFrame.setDefaultLookAndFeelDecorated(true);
        String versionStamp = getBuildId();
        String revision = getBuildRevision();
        String titleStr = "HelioKB Panorama Launcher   (rev: " + revision;
        if (versionStamp.length() > 0) {
            titleStr += ", " + versionStamp;
        }
        titleStr += ")";
        JFrame mainFrame = new JFrame(titleStr);
        mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        HkbLauncher contentPane = new HkbLauncher();
        mainFrame.getContentPane().add(contentPane);
        mainFrame.pack();
        mainFrame.setVisible(true);
    } // end of HkbLauncher.buildGui()

    /**
     * Main routine.
     */
    public static void main(String[] argString) throws Exception {
        boolean followup = false;
        boolean lint = false;

        homeDirName = System.getenv("HOME");

        // Log all STDOUT and STDERR messages to a log file

        File logFile = new File("plauncher.log");
        int logCount = 0;
        while (true) {
            if (!logFile.exists()) {
                logFile.createNewFile();
                break;
            }
            // An existing log that is not a writable regular file is passed over for
            // plauncher-1.log, plauncher-2.log and so on, until one is new or writable.
            if (!logFile.isFile() || !logFile.canWrite()) {
                ++logCount;
                logFile = new File("plauncher-" + logCount + ".log");
                continue;
            }
            break;
        }

        Log.initFileLogging(logFile.toString());

        String versionStamp = getBuildId();
        String revision = getBuildRevision();
        System.out.println("Panorama launcher (rev: " + revision + ", build: " + versionStamp + ")");

        for (int ii = 0; ii < argString.length; ++ii) {
            if (argString[ii].equalsIgnoreCase("-lint")) {
                lint = true;
            } else if (argString[ii].equalsIgnoreCase("-followup")) {
                followup = true;
            } else if (argString[ii].equalsIgnoreCase("-addpath")
                    || argString[ii].equalsIgnoreCase("-addfitspath")
                    || argString[ii].equalsIgnoreCase("-addsearchpath")) {
                // Consumes the next argument as the path; a flag with no path after it is ignored.
                if (ii + 1 < argString.length) {
                    theSearchDirList.add(argString[++ii]);
                }
            } else if (argString[ii].equalsIgnoreCase("-nopath")
                    || argString[ii].equalsIgnoreCase("-clearpath")
                    || argString[ii].equalsIgnoreCase("-nofitspath")
                    || argString[ii].equalsIgnoreCase("-nosearchpath")) {
                // Clears only paths given earlier on the command line. The config file is read
                // later, in the constructor, so its paths are still added.
                theSearchDirList.clear();
            } else if (argString[ii].equalsIgnoreCase("-d")) {
                // -d raises the level by 1 and -v by 5; the code tests for > 0, >= 2 and >= 5.
                ++debugLevel;
            } else if (argString[ii].equalsIgnoreCase("-v")) {
                debugLevel += 5;
            } else {
                // If any other flags present, just ignore them
            }
        }

        // The GUI, including the constructor's config read and any directory dialog, is built on
        // the Swing event thread after all arguments are applied.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                HkbLauncher.buildGui();
            }
        });
    } // end of HkbLauncher.main()
} // end of HkbLauncher
