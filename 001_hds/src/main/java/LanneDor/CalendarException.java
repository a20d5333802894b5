package LanneDor;

/**
 * Error of the calendar, schema and key components: a numeric code and a message.
 */
public class CalendarException extends RuntimeException
{
    private final int code;

    public CalendarException(String message)
    {
        this(0, message);
    }

    public CalendarException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
