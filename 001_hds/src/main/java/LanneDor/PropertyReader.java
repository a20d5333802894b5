package LanneDor;

/**
 * Reads property values out of a ComponentReader; a missing property reads as "".
 */
class PropertyReader
{
    String readValue(ComponentReader reader, String path)
    {
        if (!reader.hasPath(path))
            return "";
        reader.moveTo(path);
        return reader.getText();
    }

    String readValue(ComponentReader reader, String componentPath, String property)
    {
        return readValue(reader, componentPath + property);
    }

    /** "" gives 0; other text that is not a whole number throws CalendarException 224. */
    int toInt(String value)
    {
        if (DeviceLookup.isBlank(value))
            return 0;
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new CalendarException(224, "Invalid integer value: " + value);
        }
    }
}
