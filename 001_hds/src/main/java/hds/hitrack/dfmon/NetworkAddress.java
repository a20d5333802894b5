package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Network Address Entry.
 */
final class NetworkAddress extends DataStoreEntry
{
    private static final int scanTimeoutMs = 90000;

    private static final int addressLen = 50;
    private static final int interfaceLen = 0x1e;

    private static int lowNibbleMask = 0x0f;
    private static int typeLocal = 1;
    private static int typeRemote = 2;
    private static int typeMixed = 3;
    private static int statusMask = 0xf0;
    private static int flagNotResponding = 0x10;
    private static int flagSuccessful = 0x20;
    private static int flagEntry = 0x40;
    private static int flagUpdated = 0x100;
    private static int flagConfigured = 0x200;
    private static int flagExtra = 0x400;
    private static boolean includeLoopback = false;
    private static boolean settingsLoaded = false;

    private int index;
    /** Remote address. */
    private String host;
    private byte type;
    private int flags;
    /** current local interface name. */
    private String interfaceName;
    /** Date of last update for this address value. */
    private Date lastUpdate;

    /** Internet address for interface sorting. */
    private InetAddress resolvedAddress;

    /**
     * Constructor.
     * @param host the remote address.
     * @param type the address type bits.
     */
    NetworkAddress( String host, int type )
    {
        super( '\u0002' );
        synchronized( DataStore.lock )
        {
            position = DataStore.findSpace(entryType);
            this.type = 0;

            this.host = host;
            index = -1;
            interfaceName = ConfigManager.getStringOrDefault( "DefaultIFace", "" );
            flags = flagEntry | ( type & lowNibbleMask );
            lastUpdate = new Date( 0 );

            DataStore.writeRecord( this );
        }
    }

    /**
     * Constructor.
     * @param file the data store file to read the entry from.
     */
    NetworkAddress( RandomAccessFile file )
        throws IOException
    {
        super( '\u0002' );
        type = file.readByte();
        flags = file.readInt();
        index = file.readInt();
        lastUpdate = new Date( file.readLong() );

        host = DataStoreEntry.readFixedString( file, addressLen );
        if( defaultType >= 0x206 )
            interfaceName = DataStoreEntry.readFixedString( file, interfaceLen );
    }

    /**
     * Writes out the configuration line for an interface record.
     * <p>
     * @param count to use as the index for this record.
     * @return the iInterface line.
     */
    final String setDefaultType( int count )
    {
        return "<IP index=\"" + count
            + "\" localPort=\"" + interfaceName + "\">" + host + "</IP>\r\n";
    }

    /** Returns a readable description of the network address. */
    final String getAddressText()
    {
        if( resolvedAddress == null )
            return "Unresolved";

        return resolvedAddress.getHostAddress();
    }

    /** @return the type of address. */
    final byte getType()
    {
        return type;
    }

    /**
     * @return the  lastUpdate.
     */
    final Date getLastUpdate()
    {
        return lastUpdate;
    }

    /**
     * @return the interface name.
     */
    final String getInterfaceName()
    {
        return interfaceName;
    }

    /**
     * @return the remoteAddress.
     */
    final String getHost()
    {
        return host;
    }

    /**
     * @return the index.
     */
    final int getIndex()
    {
        return index;
    }

    /**
     * @return the flags.
     */
    final int getFlags()
    {
        return flags;
    }

    /** Returns the first interface address. */
    final String getFirstAddress()
    {
        NetworkInterface iface = null;

        try
        {
            iface = NetworkInterface.getByName( interfaceName );
        }
        catch( SocketException ex ) {};

        if( iface == null )
            return "";

        Enumeration addresses = iface.getInetAddresses();
        if( addresses.hasMoreElements() )
        {
            InetAddress addr = (InetAddress) addresses.nextElement();
            return addr.getHostAddress();
        }

        return "";
    }

    /** @return the status text. */
    final String getStatusText()
    {
        if( (flags & flagNotResponding) != 0 )
            return "Not Responding";

        if( (flags & flagSuccessful) != 0 )
            return "Successful";

        return "New Entry";
    }

    /**
     * Selects the local addresses of the given interface, placing the previously selected address first.
     */
    static InetAddress[] selectAddresses( String netIFace, InetAddress previousInterface )
    {
        InetAddress[] saddrs = new InetAddress[0];
        Vector s = new Vector();
        InetAddress inetaddr;

        if( !settingsLoaded )
        {
            settingsLoaded = true;
            includeLoopback = ConfigManager.getStringOrDefault(
                "IncludeLoopBack", "no" ).equalsIgnoreCase( "yes" );
        };

        try
        {
            if( "-any-".equals( netIFace ) )
            { //allow all external interfaces to be selected
                Enumeration a = NetworkInterface.getNetworkInterfaces();
                Enumeration b;

                while( a.hasMoreElements() )
                {
                    NetworkInterface netIface = (NetworkInterface) a.nextElement();

                    b = netIface.getInetAddresses();
                    while( b.hasMoreElements() )
                    {
                        inetaddr = (InetAddress) b.nextElement();

                        if( inetaddr.isLoopbackAddress() && !includeLoopback )
                        {
                        }
                        else
                        {
                            s.add( inetaddr );
                        }
                    }
                }
            }
            else
            {
                String urlname, ip;
                int k = netIFace.indexOf( ':' );
                if( k >= 0 )
                {
                    urlname = netIFace.substring( 0, k );
                    ip = netIFace.substring( k + 1 );
                    NetworkInterface f = NetworkInterface.getByName( urlname );

                    if( f == null )
                    {
                        Logger.log( 90601, "SELECTED INTERFACE NULL: " + urlname );
                        return saddrs;
                    }

                    Enumeration a = f.getInetAddresses();

                    while( a.hasMoreElements() )
                    {
                        inetaddr = (InetAddress) a.nextElement();

                        if( inetaddr.getHostAddress().equals( ip ) )
                        {
                            s.add( inetaddr );
                            saddrs = new InetAddress[s.size()];
                            s.copyInto( saddrs );
                            return saddrs;
                        }
                    }

                    Logger.log( 90602, "INTERFACE " + ip + " DOES NOT EXIST AT "
                        + urlname );
                    return new InetAddress[0];
                }

                NetworkInterface f = NetworkInterface.getByName( netIFace );

                if( f == null )
                {
                    Logger.log( 90601, "SELECTED INTERFACE NULL: " + netIFace );
                    return saddrs;
                }

                Enumeration iAddrs = f.getInetAddresses();
                while( iAddrs.hasMoreElements() )
                {
                    InetAddress interfaceAddress = (InetAddress) iAddrs.nextElement();
                    if( interfaceAddress.isLoopbackAddress() && !includeLoopback )
                    {
                    }
                    else
                    {
                        s.add( interfaceAddress );
                    }
                }
            }
        }
        catch( SocketException socketException )
        {
            Logger.log( 90603, "FAILED TO ITERATE THROUGH NETWORK INTERFACES" );
            return saddrs;
        }

        switch( s.size() )
        {
            case 0:
                Logger.log( 90104, "No Local Addresses Match: " + netIFace );
                return saddrs;

            case 1:
                saddrs = new InetAddress[1];
                saddrs[0] = (InetAddress) s.elementAt( 0 );
                return saddrs;

            default:
                saddrs = (InetAddress[]) s.toArray( new InetAddress[s.size()]);
                int result = -1;

                for( int i = 0; previousInterface != null && result < 0 && i < saddrs.length; i++ )
                    if( saddrs[i].getHostAddress().equals( previousInterface.getHostAddress() ) )
                        result = i;

                switch( result )
                {
                    case -1:
                        if( previousInterface != null )
                            Logger.log( 90105,
                                "Did not find previously selected interface: "
                                + previousInterface.getHostAddress() );
                        break;

                    case 0:
                        break;

                    default:
                        InetAddress init = saddrs[0];
                        saddrs[0] = saddrs[result];
                        saddrs[result] = init;
                        break;
                }

                return saddrs;
        } // switch( s.size() )
    }

    /** Get all of the interfaces for the local device. */
    final InetAddress[] getAddresses()
    {
        return selectAddresses( interfaceName, resolvedAddress );
    }

    /**
     * @return Returns a description of the network address.
     */
    final XmlElement toProperties( int index )
    {
        XmlElement elem = new XmlElement();
        elem.setAttribute( "portNumber", index );
        elem.setAttribute( "remote", host );
        elem.setAttribute( "local", interfaceName );
        elem.setAttribute( "status", getStatusText() );
        return elem;
    }

    /** Updates the LastUpdate flag. */
    final void touch()
    {
        lastUpdate = new Date();
    }

    /** Sets the type of entry. */
    final void setType( byte type )
    {
        this.type = type;
        flags |= flagConfigured;
    }

    /**
     * @param interfaceName name to set.
     */
    final void setInterfaceName( String interfaceName )
    {
        if( interfaceName != null && !interfaceName.equals( this.interfaceName ) )
        {
            this.interfaceName = interfaceName;
            resolvedAddress = null;
        }
    }

    /**
     * @param resolvedAddress address to set.
     */
    final void setResolvedAddress( InetAddress resolvedAddress )
    {
        this.resolvedAddress = resolvedAddress;
    }

    /**
     * @param host address to set.
     */
    final void setHost( String host )
    {
        this.host = host;
        DataStore.writeRecord( this );
    }

    /**
     * @param index to set.
     */
    private void setIndex( int index )
    {
        this.index = index;
    }

    /** Updates the interface status flags. */
    final void updateFlags( int zeroBits, int oneBits )
    {
        flags &= ~zeroBits;
        flags |= oneBits;
    }

    final void logEvent( String logEvent )
    {
        Logger.log( 90201, "  " + describePosition()
            + " " + logEvent + " " + host );
    }

    /**
     * Writes this entry to the data store file.
     * <p>
     * @param raFile the data store file.
     */
    @Override
    final void dataStoreWrite( RandomAccessFile raFile )
        throws IOException
    {
        raFile.writeByte( type );
        raFile.writeInt( flags );
        raFile.writeInt( index );
        raFile.writeLong( lastUpdate.getTime() );

        writeFixedString( raFile, host, addressLen );
        writeFixedString( raFile, interfaceName, interfaceLen );

        return;
    }

    // The device classes name the same values in several ways.
    /** @return the remote address. */
    final String getAddress() { return host; }
    final String getHostAddress() { return host; }
    final String getText() { return host; }
    final String getValue() { return host; }
    final void setAddress( String host ) { setHost( host ); }

    /** @return the data store position of this entry, which the device fields keep. */
    public final long getId() { return position; }
    final long getIdentifier() { return position; }
    final long getRecordId() { return position; }
    final long getAddressValue() { return position; }
    final long getFullAddress() { return position; }

    /** @return the type and status flags. */
    final int getCode() { return flags; }
    final void setStatus( int zeroBits, int oneBits ) { updateFlags( zeroBits, oneBits ); }

    /** @return the local interface name. */
    final String getLabel() { return interfaceName; }
    final String getAlias() { return interfaceName; }
    final String getDescription() { return interfaceName; }
    final String getLocalInterface() { return interfaceName; }

    final void logDetails( String label ) { logEvent( label ); }
    final void showStorage( String label ) { logEvent( label ); }
    final void setLabel( String label ) { logEvent( label ); }
    final String toXml( int index ) { return setDefaultType( index ); }
    final void remove() { markDirty(); }
}
