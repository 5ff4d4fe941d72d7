/*
 * Holds the state of one piece of equipment decoded from a manufacturer-specific byte array and
 * carries it between Android components as a Parcelable. The static parse picks fixed byte offsets
 * out of the raw array, using 0 for any offset beyond the array, and hands them to the private
 * all-fields constructor, which maps the numeric id to an EquipmentID. writeToParcel and the
 * Parcel constructor must keep the same field order and widths, since each reads back exactly what
 * the other wrote. Getters and setters expose the fields afterwards.
 */
package com.synono.bts;

import android.os.Parcel;
import android.os.Parcelable;

public class EquipmentInfo implements Parcelable
{
    /**
     * Known equipment kinds, each tied to the short code found in the data; only the code 12 is
     * recognised.
     */
    public static enum EquipmentID
    {
        SOLAR_MAGIC( (short) 12 );

        private short mId;

        private EquipmentID( short id )
        {
            this.mId = id;
        }

        /**
         * Maps a code back to its constant; any code other than 12, including 0, yields null
         * rather than throwing, so callers of getId must allow for null.
         */
        public static EquipmentID fromShort( short id )
        {
            EquipmentID res;
            switch ( id )
            {
            case 12:
                res = SOLAR_MAGIC;
                break;
            default:
                res = null;
            }

            return res;
        }

        public short getId()
        {
            return mId;
        }
    }

    private byte manufspecType;
    /**
     * Compared by isCompanyID; parse always stores 0 here and only the parcel path can fill in
     * another value.
     */
    private short companyId;

    private EquipmentID id;
    private byte version;
    private byte dimmerVersion;
    private int temperature;
    private int humidity;
    private int pressure;
    private byte paringByte;

    /**
     * Wall-clock milliseconds taken when parse ran, so it marks when the data was decoded rather
     * than a time carried in the data.
     */
    private long lastAd;

    private byte heatOffMask;
    private byte dimmerOffMask;
    private boolean hasHeater;

    /**
     * Reads fixed offsets: 0 for id and version, 1 for the pairing byte, 6 dimmer version, 7
     * dimmer-off mask, 12 heater flag, 13 heat-off mask; temperature, humidity and pressure stay
     * 0. For a 10-byte array, indexes 12 and 13 lie past the end, so hasHeater is false and
     * heatOffMask 0 while the rest are read.
     */
    public static EquipmentInfo parse( byte[] manufacturerSpecificData )
    {
        // The byte is sign-extended to short: a byte 12 stays 12 and maps to SOLAR_MAGIC, while a
        // negative byte becomes a negative short that maps to null.
        short equipmentId = byteAt( manufacturerSpecificData, 0 );
        byte equipmentVer = byteAt( manufacturerSpecificData, 0 );
        byte paring = byteAt( manufacturerSpecificData, 1 );
        long lastAd = System.currentTimeMillis();

        int temp = 0;
        int humidity = 0;
        int pressure = 0;

        byte dimmerVersion = byteAt( manufacturerSpecificData, 6 );

        byte dimmerOffMask = byteAt( manufacturerSpecificData, 7 );
        byte heatOffMask = byteAt( manufacturerSpecificData, 13 );
        // Any non-zero byte, negative ones included, counts as having a heater.
        boolean hasHeater = byteAt( manufacturerSpecificData, 12 ) != 0;

        return new EquipmentInfo( (byte) 0, (short) 0, equipmentId,
                                  equipmentVer, dimmerVersion, temp, humidity, pressure, paring,
                                  lastAd, heatOffMask, dimmerOffMask, hasHeater );
    }

    /**
     * Returns 0 both for a null array and for an index at or beyond its length, so short arrays
     * decode without throwing.
     */
    private static byte byteAt( byte[] data, int index )
    {
        return ( data != null && index < data.length ) ? data[ index ] : 0;
    }

    /**
     * Leaves every field at its default, with id null, for filling through the setters.
     */
    public EquipmentInfo()
    {

    }

    private EquipmentInfo( byte manufspecType, short companyId,
                           short id, byte version, byte dimmerVersion, int temperature,
                           int humidity, int pressure, byte paringByte, long lastAd,
                           byte heatOffMask, byte dimmerOffMask, boolean hasHeater )
    {
        this.manufspecType = manufspecType;
        this.companyId = companyId;
        this.id = EquipmentID.fromShort( id );
        this.version = version;
        this.dimmerVersion = dimmerVersion;
        this.temperature = temperature;
        this.humidity = humidity;
        this.pressure = pressure;
        this.paringByte = paringByte;

        this.lastAd = lastAd;

        this.heatOffMask = heatOffMask;
        this.dimmerOffMask = dimmerOffMask;
        this.hasHeater = hasHeater;
    }

    /**
     * Reads in the same order writeToParcel writes; companyId and id arrive as ints and are
     * narrowed back to short, and hasHeater is true for any non-zero byte.
     */
    private EquipmentInfo( Parcel in )
    {
        manufspecType = in.readByte();
        companyId = (short) in.readInt();

        id = EquipmentID.fromShort( (short) in.readInt() );
        version = in.readByte();
        dimmerVersion = in.readByte();
        temperature = in.readInt();
        humidity = in.readInt();
        pressure = in.readInt();
        paringByte = in.readByte();

        lastAd = in.readLong();

        heatOffMask = in.readByte();
        dimmerOffMask = in.readByte();
        hasHeater = in.readByte() != 0;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no special contents flags apply.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeByte( manufspecType );
        // Written as an int, which the Parcel constructor narrows back to short.
        dest.writeInt( companyId );

        // An unknown id (null) travels as 0, which fromShort reads back as null.
        dest.writeInt( id == null ? 0 : id.getId() );
        dest.writeByte( version );
        dest.writeByte( dimmerVersion );
        dest.writeInt( temperature );
        dest.writeInt( humidity );
        dest.writeInt( pressure );
        dest.writeByte( paringByte );

        dest.writeLong( lastAd );

        dest.writeByte( heatOffMask );
        dest.writeByte( dimmerOffMask );
        dest.writeByte( (byte) ( hasHeater ? 1 : 0 ) );
    }

    /**
     * Instances built by parse or the no-argument constructor hold 0 here, so only a parcelled
     * value can match a non-zero id.
     */
    public boolean isCompanyID( short companyID )
    {
        return companyId == companyID;
    }

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator< EquipmentInfo > CREATOR = new Parcelable.Creator< EquipmentInfo >()
    {
        public EquipmentInfo createFromParcel( Parcel in )
        {
            return new EquipmentInfo( in );
        }

        public EquipmentInfo[] newArray( int size )
        {
            return new EquipmentInfo[ size ];
        }
    };

    public EquipmentID getId()
    {
        return id;
    }

    public void setId( EquipmentID id )
    {
        this.id = id;
    }

    public byte getVersion()
    {
        return version;
    }

    public void setVersion( byte version )
    {
        this.version = version;
    }

    public byte getDimmerVersion()
    {
        return dimmerVersion;
    }

    public void setDimmerVersion( byte dimmerVersion )
    {
        this.dimmerVersion = dimmerVersion;
    }

    public int getTemperature()
    {
        return temperature;
    }

    public byte getHeatOffMask()
    {
        return heatOffMask;
    }

    public void setTemperature( int temperature )
    {
        this.temperature = temperature;
    }

    public int getHumidity()
    {
        return humidity;
    }

    public void setHumidity( int humidity )
    {
        this.humidity = humidity;
    }

    public int getPressure()
    {
        return pressure;
    }

    public void setPressure( int pressure )
    {
        this.pressure = pressure;
    }

    public byte getParingByte()
    {
        return paringByte;
    }

    public void setParingByte( byte paringByte )
    {
        this.paringByte = paringByte;
    }

    public long getLastAd()
    {
        return lastAd;
    }

    public void setLastAd( long lastAd )
    {
        this.lastAd = lastAd;
    }

    public byte getDimmerOffMask()
    {
        return dimmerOffMask;
    }

    public void setDimmerOffMask( byte dimmerOffMask )
    {
        this.dimmerOffMask = dimmerOffMask;
    }

    public boolean isHasHeater()
    {
        return hasHeater;
    }

    public void setHasHeater( boolean hasHeater )
    {
        this.hasHeater = hasHeater;
    }
}
