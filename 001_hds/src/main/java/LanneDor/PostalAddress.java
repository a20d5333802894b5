/*
 * Holds the parts of a postal address as strings. Every field starts as an empty string and
 * returns to one on reset, and copyOf and equalContent copy and compare the fields one by one.
 */
package LanneDor;

public class PostalAddress
{
    private String name = "";
    private String street = "";
    private String city = "";
    private String region = "";
    private String postalCode = "";
    private String country = "";

    public PostalAddress()
    {
        this.reset();
    }

    /**
     * Sets every field to an empty string, not null, which equalContent relies on when it calls
     * equals on the first argument's fields.
     */
    public void reset()
    {
        this.name = "";
        this.city = "";
        this.street = "";
        this.region = "";
        this.postalCode = "";
        this.country = "";
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setStreet(String street)
    {
        this.street = street;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public void setRegion(String region)
    {
        this.region = region;
    }

    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public String getName()
    {
        return this.name;
    }

    public String getStreet()
    {
        return this.street;
    }

    public String getCity()
    {
        return this.city;
    }

    public String getRegion()
    {
        return this.region;
    }

    public String getPostalCode()
    {
        return this.postalCode;
    }

    public String getCountry()
    {
        return this.country;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * Null gives null. A PostalAddress gives a new address with the same field values, and any
     * other type gives an empty address.
     */
    public static PostalAddress copyOf(Object inValue)
    {
        if (inValue == null) return null;

        PostalAddress inItem;
        PostalAddress outItem = new PostalAddress();
        if (inValue instanceof PostalAddress)
        {
            inItem = (PostalAddress) inValue;
            outItem.name = inItem.name;
            outItem.street = inItem.street;
            outItem.city = inItem.city;
            outItem.region = inItem.region;
            outItem.postalCode = inItem.postalCode;
            outItem.country = inItem.country;
        }

        return outItem;
    }

    /**
     * A null argument counts as an empty address, so equalContent(null, new PostalAddress()) is
     * true, while a non-null argument of another type throws ClassCastException. All six fields
     * must match exactly, case included.
     */
    public static boolean equalContent(Object inValue1, Object inValue2)
    {
        PostalAddress inItem1,
                inItem2;

        inItem1 = (inValue1 == null) ? new PostalAddress() :
                (PostalAddress) inValue1;
        inItem2 = (inValue2 == null) ? new PostalAddress() :
                (PostalAddress) inValue2;

        return (inItem1.name.equals(inItem2.name) &&
                inItem1.street.equals(inItem2.street) &&
                inItem1.city.equals(inItem2.city) &&
                inItem1.region.equals(inItem2.region) &&
                inItem1.postalCode.equals(inItem2.postalCode) &&
                inItem1.country.equals(inItem2.country));
    }
}
