/*
 * Each insert or removal in either text field fires a filter change. getQuery parses both fields
 * again, colours any unreadable text red, and builds a range query. A blank or unreadable field
 * leaves that end of the range open.
 */
package palio.application.filters;

import java.awt.Color;
import java.awt.Component;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import palio.application.gui.SpringUtilities;
import palio.application.util.CommonsLanguage;

import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.Queries;

// Rows whose date attribute lies between the dates typed ("from" and "to", either may be left empty).
// With no format given, dates are days (yyyy-MM-dd) and the "to" day is included whole.
public class TimestampFilter extends Filter {

    private final Attribute attribute;
    private final DateFormat format;
    /**
     * This is true only when no format was passed in.
     */
    private final boolean days;
    private final JTextField from = new JTextField(12);
    private final JTextField to = new JTextField(12);
    private final Component pane;

    public TimestampFilter(OmeaPool pool, String attribute, DateFormat format, String title) {
        super(title);
        this.attribute = OmeaFunctions.attribute(pool, attribute);
        this.days = format == null;
        this.format = days ? new SimpleDateFormat("yyyy-MM-dd") : format;
        // A strict format rejects out-of-range parts such as month 13 instead of rolling them
        // over. A format passed in by the caller is changed as well.
        this.format.setLenient(false);
        DocumentListener changes = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fireFilterChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                fireFilterChanged();
            }

            // Attribute changes do not alter the text, so they fire nothing.
            public void changedUpdate(DocumentEvent e) {
            }
        };
        from.getDocument().addDocumentListener(changes);
        to.getDocument().addDocumentListener(changes);
        pane = SpringUtilities.makeCompactGrid(2, 2, 4, 4, false, false, new Component[] {
            new JLabel(CommonsLanguage.getText("filters.from")), from,
            new JLabel(CommonsLanguage.getText("filters.to")), to
        });
    }

    public Component getPane() {
        return pane;
    }

    public Query getQuery() {
        Date start = parse(from), end = parse(to);
        // A parsed day is its first instant. Moving forward one day and subtracting one
        // millisecond makes the "to" day's last instant the upper bound. The format's time zone
        // keeps the day boundary the same as in parsing.
        if (end != null && days) {
            Calendar next = Calendar.getInstance(format.getTimeZone());
            next.setTime(end);
            next.add(Calendar.DAY_OF_MONTH, 1);
            end = new Date(next.getTimeInMillis() - 1);
        }
        // With both ends null, the filter restricts nothing, and FilterPane leaves it out of the
        // combined query.
        return start == null && end == null ? null : Queries.inRange(attribute, start, end);
    }

    // null for an empty or wrong date; a wrong one is shown in red
    private Date parse(JTextField field) {
        String text = field.getText().trim();
        Date date = null;
        try {
            if (text.length() > 0)
                date = format.parse(text);
        } catch (ParseException e) {
        }
        // Empty text is not parsed and is never shown in red.
        field.setForeground(date == null && text.length() > 0 ? Color.red : UIManager.getColor("TextField.foreground"));
        return date;
    }

    public void clear() {
        // Setting the text fires the document listeners, so clearing is heard as a change.
        from.setText("");
        to.setText("");
    }
}
