/*
 * Builds a Swing panel of five combo boxes (year, month, day, hour, minute) that shows and edits a
 * time in steps of minuteInterval minutes. initWidgets fills the combos so that each index maps
 * straight to a calendar field. setTime writes a Date into them by index, and getTimeString and
 * getDate read the selection back through dateFormat. A picker built with a partner registers
 * itself on both pickers' combos, and itemStateChanged then shifts one of the two times by a day
 * so this picker's time stays no earlier than the partner's. initWidgets must run before setTime,
 * since the combos are created there.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The TimePicker presents the user with a series of combo box menus
 * from which to select a date: year, month, day, hour and minute.
 * <p/>
 * It also implements ItemListener so that two TimePickers can be
 * linked to override each other and ensure coherency between start/stop time.
 */
public class TimePicker extends JPanel implements ItemListener {

    private JComboBox yearCombo, monthCombo, dayCombo, hourCombo, minuteCombo;

    /**
     * Minutes between the entries of the minute combo; setTime maps a minute to an index as
     * minute / minuteInterval.
     */
    private int minuteInterval = 10;

    /**
     * The pattern matches the text built by getTimeString, so getDate can parse it back.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Set only by slaveTo; it stays null in pickers built without a partner, and those never get
     * this picker registered as a listener.
     */
    private TimePicker otherPicker = null;

    private void initWidgets(JComponent comp) {
        Calendar c = Calendar.getInstance();
        int curYear = c.get(Calendar.YEAR);
        yearCombo = new JComboBox();
        int earlyYear = 1990;
        // Years run from the current year down to 1990, so index 0 is the current year; setTime
        // relies on this and picks index currentYear minus year, e.g. a date two years back lands
        // at index 2.
        for (int i = curYear; i >= earlyYear; i--) {
            yearCombo.addItem(Integer.toString(i));
        }

        String months[] = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
        // Indexes 0 to 11 match Calendar.MONTH, which setTime uses directly as the index.
        monthCombo = new JComboBox(months);

        String days[] = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10",
                "11", "12", "13", "14", "15", "16", "17", "18", "19", "20",
                "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};
        // There are always 31 entries whatever the month; setTime selects index DATE - 1.
        dayCombo = new JComboBox(days);

        // The hour and minute combos are created only when the interval is between 1 and 59.
        if (minuteInterval > 0 && minuteInterval < 60) {

            String hours[] = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12",
                    "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
            hourCombo = new JComboBox(hours);

            minuteCombo = new JComboBox();
            // With interval 10 this adds 00, 10, 20, 30, 40 and 50; single-digit values get a
            // leading zero so every entry has the two digits that dateFormat expects.
            for (int i = 0; i < 60; i += minuteInterval) {
                if (i < 10) {
                    minuteCombo.addItem("0" + i);
                } else {
                    minuteCombo.addItem("" + i);
                }
            }
        }

        GridBagConstraints c1 = new GridBagConstraints();
        int xcount = 0;

        // When a title component is given, it takes column 0 across both rows, and the labels and
        // combos shift right by one column.
        if (comp != null) {
            setLayout(new GridBagLayout());
            c1.gridheight = 2;
            c1.gridx = xcount++;
            c1.gridy = 0;
            add(comp, c1);
        } else {
            setLayout(new GridBagLayout());
        }
        c1.gridheight = 1;
        c1.gridx = xcount++;
        add(new JLabel("Year"), c1);
        c1.gridx = xcount++;
        add(new JLabel("Month"), c1);
        c1.gridx = xcount++;
        add(new JLabel("Day"), c1);
        c1.gridx = xcount++;
        add(new JLabel("Hour"), c1);
        c1.gridx = xcount++;
        add(new JLabel("Minute"), c1);
        int cnt1 = 0;
        // The combos start at the same column as the labels, so each one sits under its label.
        if (comp != null) cnt1 = 1;

        c1.gridy = 1;
        c1.gridx = cnt1++;
        add(yearCombo, c1);
        c1.gridx = cnt1++;
        add(monthCombo, c1);
        c1.gridx = cnt1++;
        add(dayCombo, c1);
        c1.gridx = cnt1++;
        add(hourCombo, c1);
        c1.gridx = cnt1++;
        add(minuteCombo, c1);
    }


    /**
     * implements ItemListener. ensures time pickers remain coherent.
     */
    public void itemStateChanged(ItemEvent ie) {

        Date d1, d2;

        JComboBox cb1 = (JComboBox) ie.getSource();

        // Each selection change also fires a DESELECTED event for the old item; only the SELECTED
        // event is acted on.
        if (ie.getStateChange() != ItemEvent.SELECTED) return;

        try {

            d2 = otherPicker.getDate();
            d1 = this.getDate();

            // The source is one of this picker's own combos, so this picker stays the later one by
            // moving the partner to one day before this time. Example: this picker is set to 10:00
            // while the partner shows 12:00 the same day, so the partner becomes 10:00 the day
            // before.
            if (cb1 == this.minuteCombo || cb1 == this.hourCombo ||
                    cb1 == this.dayCombo || cb1 == this.monthCombo || cb1 == this.yearCombo) {

                // If we made d.stop < d.start then bump d.start back a day
                if (d1.before(d2)) {
                    otherPicker.setTime(new Date(d1.getTime() - (long) 24 * 3600 * 1000));
                }
            } else {
                // If the other picker moved past this one, bump this one up a day
                if (d1.before(d2)) {
                    // The source is the partner's combo, so this picker moves to one day after the
                    // partner's time. Example: the partner is raised to 12:00, past this picker's
                    // 10:00, so this picker becomes 12:00 the next day.
                    this.setTime(new Date(d2.getTime() + (long) 24 * 3600 * 1000));
                }
            }
        } catch (Exception e1) {
            // A failed parse is printed, and the selection change stays as the user made it.
            e1.printStackTrace();
        }
    }

    /**
     * Registers this picker on its own five combos and on the partner's five, so itemStateChanged
     * sees changes on either side; the partner gets no reference back.
     */
    private void slaveTo(TimePicker gp1) {

        otherPicker = gp1;

        otherPicker.minuteCombo.addItemListener(this);
        otherPicker.hourCombo.addItemListener(this);
        otherPicker.dayCombo.addItemListener(this);
        otherPicker.monthCombo.addItemListener(this);
        otherPicker.yearCombo.addItemListener(this);

        this.minuteCombo.addItemListener(this);
        this.hourCombo.addItemListener(this);
        this.dayCombo.addItemListener(this);
        this.monthCombo.addItemListener(this);
        this.yearCombo.addItemListener(this);
    }

    public TimePicker(JComponent title, Date d1) {
        initWidgets(title);
        setTime(d1);
    }

    public TimePicker(JComponent title, Date d1, TimePicker gp) {
        initWidgets(title);
        // slaveTo runs after setTime, so the initial selections are made before any listener is
        // attached.
        setTime(d1);
        slaveTo(gp);
    }

    public TimePicker(JComponent title) {
        initWidgets(title);
        setTime(new Date(System.currentTimeMillis()));
    }

    public TimePicker(JComponent title, TimePicker gp) {
        initWidgets(title);
        setTime(new Date(System.currentTimeMillis()));

        slaveTo(gp);
    }


    public TimePicker() {
        initWidgets(null);
        setTime(new Date(System.currentTimeMillis()));
    }

    public TimePicker(TimePicker gp) {
        initWidgets(null);
        setTime(new Date(System.currentTimeMillis()));
        slaveTo(gp);
    }

    //
    // Getters/Setters
    //

    public int getYear() {
        return Integer.parseInt((String) yearCombo.getSelectedItem());
    }

    public void setYear(int val) {
        // The text must equal one of the year entries; on a non-editable combo, setSelectedItem
        // leaves the selection unchanged when the item is not in the list.
        yearCombo.setSelectedItem(Integer.toString(val));
    }

    public int getMonth() {
        return Integer.parseInt((String) monthCombo.getSelectedItem());
    }

    public void setMonth(int val) {
        // combo items are zero-padded to two digits
        monthCombo.setSelectedItem(String.format("%02d", val));
    }

    public int getDay() {
        return Integer.parseInt((String) dayCombo.getSelectedItem());
    }

    public void setDay(int val) {
        // combo items are zero-padded to two digits
        dayCombo.setSelectedItem(String.format("%02d", val));
    }

    public String getTimeString() {
        String yearsel = (String) (yearCombo.getSelectedItem());
        String monthsel = (String) (monthCombo.getSelectedItem());
        String daysel = (String) (dayCombo.getSelectedItem());
        String hoursel = (String) (hourCombo.getSelectedItem());
        String minutesel = (String) (minuteCombo.getSelectedItem());
        // Seconds are always 00, since the picker has no seconds field.
        return (yearsel + "-" + monthsel + "-" + daysel + " " +
                hoursel + ":" + minutesel + ":00");
    }

    /**
     * Throws the parse exception from dateFormat when the text does not match the pattern.
     */
    public Date getDate() throws Exception {
        return dateFormat.parse(getTimeString());
    }

    //
    // This function doesn't do much more than just set the
    //	<select>ion box values to the components of their 'date' argument.
    //
    public void setTime(Date d1) {

        GregorianCalendar gc1 = new GregorianCalendar();
        // gc1 holds the current time only to supply the current year for the year index.
        gc1.setTimeInMillis(System.currentTimeMillis());

        GregorianCalendar gc2 = new GregorianCalendar();
        gc2.setTime(d1);

        int y1 = gc2.get(Calendar.YEAR);
        int y2 = gc1.get(Calendar.YEAR);

        yearCombo.setSelectedIndex(y2 - y1);

        monthCombo.setSelectedIndex(gc2.get(Calendar.MONTH));
        dayCombo.setSelectedIndex(gc2.get(Calendar.DATE) - 1);
        hourCombo.setSelectedIndex(gc2.get(Calendar.HOUR_OF_DAY));
        // Integer division rounds down to the interval, e.g. minute 37 with interval 10 gives
        // index 3, which shows as 30.
        minuteCombo.setSelectedIndex(gc2.get(Calendar.MINUTE) / minuteInterval);
    }

}
