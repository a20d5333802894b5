/*
 * Holds a named byte block and a flag saying whether it is encoded. The name and flag are set only
 * by the constructor, while setData can later replace the bytes.
 */
package LanneDor;

public class BinaryAttachment extends DataObject
{
    private String name = "";
    private byte[] data = new byte[0];
    private boolean encoded = false;

    public BinaryAttachment(String name, byte[] data, boolean encoded)
    {
        this.name = name;
        // The array passed in is stored as is, so the caller's later changes to it show through
        // getData.
        this.data = data;
        this.encoded = encoded;
    }

    public String getName()
    {
        return name;
    }

    public byte[] getData()
    {
        return this.data;
    }

    public boolean isEncoded()
    {
        return this.encoded;
    }

    public void setData(byte[] value)
    {
        this.data = ByteUtils.copyOf(value);
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

}
