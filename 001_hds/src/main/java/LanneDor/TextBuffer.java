package LanneDor;

/**
 * Collects iCalendar content lines. Lines longer than 75 characters are folded as RFC 5545 asks:
 * CRLF and a space before each continuation.
 */
class TextBuffer
{
    private final StringBuilder text = new StringBuilder();

    void appendLine(String line)
    {
        while (line.length() > 75)
        {
            text.append(line, 0, 75).append("\r\n ");
            line = line.substring(75);
        }
        text.append(line).append("\r\n");
    }

    String build()
    {
        return text.toString();
    }
}
