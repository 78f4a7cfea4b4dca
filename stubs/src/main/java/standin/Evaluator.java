// Stand-in for the Palio server: plain stand-ins for the jPalio compiler and executor, computed from an object's text.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only unmatched brackets are reported here, whereas the jPalio compiler reports the full errors
 * of compiling an object's code.
 */
class Evaluator {
    private static final Pattern CODE = Pattern.compile("\\$=\\(@(\\w+),\\s*(?:\"([^\"]*)\"|([^)]*?))\\s*\\)\\R?|\\$@(\\w+)");
    private static final String OPENING = "([{", CLOSING = ")]}";

    // the text with each $=(@name, value) assignment (and its line end) removed and each $@name replaced by the value
    static String execute(String text) {
        Map<String, String> variables = new HashMap<>();
        Matcher m = CODE.matcher(text == null ? "" : text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = "";
            if (m.group(1) != null)
                variables.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
            else
                value = variables.getOrDefault(m.group(4), "");
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    // one line for each bracket of the text that is not matched
    static List<String> compile(String code, String text) {
        List<String> log = new ArrayList<>();
        Deque<int[]> open = new ArrayDeque<>();
        int line = 1;
        for (char c : (text == null ? "" : text).toCharArray()) {
            if (c == '\n')
                line++;
            else if (OPENING.indexOf(c) >= 0)
                open.push(new int[] {c, line});
            else if (CLOSING.indexOf(c) >= 0) {
                if (!open.isEmpty() && open.peek()[0] == OPENING.charAt(CLOSING.indexOf(c)))
                    open.pop();
                else
                    log.add(code + ", line " + line + ": unmatched '" + c + "'");
            }
        }
        for (Iterator<int[]> i = open.descendingIterator(); i.hasNext(); ) {
            int[] o = i.next();
            log.add(code + ", line " + o[1] + ": '" + (char) o[0] + "' is not closed");
        }
        return log;
    }
}
