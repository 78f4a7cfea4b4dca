package palio.application.log;

// Reports attached to log records as their parameter, for a log view to show in full.
public class Reports {

    // A report with a fixed text.
    public static class Report {
        private final String text;

        Report(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public String toString() {
            return text;
        }
    }

    public static Report createStaticReport(String text) {
        return new Report(text);
    }
}
