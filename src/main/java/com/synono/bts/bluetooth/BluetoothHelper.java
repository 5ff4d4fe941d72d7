/*
 * Manages one Bluetooth LE GATT connection at a time as a process-wide singleton and turns the
 * platform's callbacks into EventBus events. Connecting opens an auto-connect client; once
 * connected the callback starts service discovery, discovery triggers a CRC write to the settings
 * service, and that write's confirmation schedules, through the handler, the enabling of
 * notifications and the SERVICE_DISCOVERED event. Outgoing writes, disconnects and RSSI reads are
 * queued on the handler so they run in order. The connected client lives in mGatt, which most
 * operations read and the callbacks set; init must run before connect or isConnected, since both
 * read the stored context.
 */
package com.synono.bts.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.synono.bts.Constants;
import com.synono.bts.bluetooth.device.Dimmer;
import com.synono.bts.bluetooth.device.KochBluetoothDevice;
import com.synono.bts.events.CharacteristicChangedEvent;
import com.synono.bts.events.CharacteristicReadEvent;
import com.synono.bts.events.CharacteristicWriteEvent;
import com.synono.bts.events.ConnectionStateChangeEvent;
import com.synono.bts.events.RssiValueUpdateEvent;
import com.synono.bts.util.BetterHandler;
import com.synono.bts.util.Utils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothHelper
{

    /**
     * Standard Client Characteristic Configuration descriptor, written to turn notifications on
     * for a characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString( "00002902-0000-1000-8000-00805f9b34fb" );
    private static final String TAG = "BluetoothHelper";
    private static BluetoothHelper sINSTANCE = null;
    private final static int MSG_CONNECT = 1;
    private final static int MSG_DISCONNECT = 2;
    private final static int MSG_GET_RSSI = 3;
    private final static int MSG_SEND_DATA = 4;
    private final static int MSG_DISCONNECT_ALL = 6;
    private final static int MSG_WRITE_DESCRIPTOR = 7;
    /**
     * Set by connectAndChangeState and read by sendCRC to pick the byte sent in the CRC write.
     */
    private State connectionOnOffState;
    private boolean mInitialized = false;
    /**
     * The device of the latest connect; isConnected compares its address and sendCRC reads its
     * equipment info.
     */
    private KochBluetoothDevice mDevice;
    /**
     * Set by the callback on connection and on the CRC write confirmation; reads, writes and
     * disconnects all go through it.
     */
    private BluetoothGatt mGatt;
    /**
     * The client the last connect opened; the next connect closes it, so that an earlier
     * auto-connect client does not linger.
     */
    private BluetoothGatt mClientGatt;
    /**
     * Weak so the long-lived singleton does not pin the context; get() returns null once it has
     * been collected.
     */
    private WeakReference< Context > mContext;
    /**
     * Non-null only between sendCRC and the matching write confirmation, which clears it so the
     * notification step is scheduled once.
     */
    private BluetoothGattCharacteristic crcEnableCharacteristic;

    private MyHandler mHandler = null;

    /**
     * Runs queued requests one at a time in the order they were queued, so connect, write and
     * disconnect steps do not interleave.
     */
    private class MyHandler extends BetterHandler
    {
        @Override
        public void handleMessage( Message msg )
        {
            KochBluetoothDevice device;
            switch ( msg.what )
            {
            case MSG_CONNECT:
                Log.i( TAG, "MSG_CONNECT" );
                device = (KochBluetoothDevice) msg.obj;
                device.getBluetoothDevice().connectGatt( mContext.get(), true, mBluetoothGattCallback );
                break;
            case MSG_DISCONNECT:
                Log.i( TAG, "MSG_DISCONNECT" );
                // Drops pending RSSI reads first, so none runs against a closed client.
                removeMessages( MSG_GET_RSSI );
                // Acts on mGatt; the device carried with the message is not read here.
                if ( mGatt != null )
                {
                    mGatt.disconnect();
                    mGatt.close();
                }

                break;
            case MSG_GET_RSSI:
                mGatt.readRemoteRssi();
                break;
            case MSG_SEND_DATA:
                Log.i( TAG, "MSG_SEND_DATA" );
                Object[] params = (Object[]) msg.obj;
                // Index 1 is the characteristic, 2 the bytes, 3 the service UUID string and 4 the
                // notify flag, in the order send packs them.
                BluetoothHelper.this.sendMessage( (Characteristic) params[ 1 ], (byte[]) params[ 2 ], params[ 3 ], (Boolean) params[ 4 ] );
                break;
            case MSG_DISCONNECT_ALL:
                Log.i( TAG, "MSG_DISCONNECT_ALL" );
                // Does nothing when no connect has been made yet.
                if ( mDevice != null )
                {
                    mHandler.sendMessage( MSG_DISCONNECT, mDevice.getBluetoothDevice() );
                }

                break;
            case MSG_WRITE_DESCRIPTOR:
                Log.i( TAG, "MSG_WRITE_DESCRIPTOR" );
                Object[] newParams = (Object[]) msg.obj;

                BluetoothGatt gatt = (BluetoothGatt) newParams[ 0 ];
                // Enables notifications before posting SERVICE_DISCOVERED, so listeners get the
                // event only after the descriptor write has been issued.
                acquireCharacteristics( gatt );
                EventBus.getDefault().post( new ConnectionStateChangeEvent( ConnectionStateChangeEvent.ConnectionState.SERVICE_DISCOVERED,
                                                                            mDevice.getBluetoothDevice(), gatt, mDevice ) );
                break;
            }
        }
    }

    public static enum State
    {
        UNDEFINED,
        ON,
        OFF
    }

    private BluetoothHelper()
    {
        mHandler = new MyHandler();
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized BluetoothHelper getInstance()
    {
        if ( sINSTANCE == null ) sINSTANCE = new BluetoothHelper();

        return sINSTANCE;
    }

    public void init( Context applicationContext )
    {
        // Later calls are ignored, so the first context given is the one kept.
        if ( !mInitialized )
        {
            mInitialized = true;
            mContext = new WeakReference< Context >( applicationContext );
        }
    }

    public boolean isConnected( KochBluetoothDevice device )
    {
        // True only if the given device has the stored device's address and the system reports the
        // GATT profile as connected for it.
        return ( mDevice != null && mDevice.getAddress().equals( device.getAddress() )
                 && ( (BluetoothManager) mContext.get().getSystemService( Context.BLUETOOTH_SERVICE ) )
                         .getConnectionState( mDevice.getBluetoothDevice(), BluetoothProfile.GATT ) == BluetoothProfile.STATE_CONNECTED );
    }

    public void connect( KochBluetoothDevice device )
    {
        connectAndChangeState( device, State.UNDEFINED );
    }

    public void connectAndChangeState( KochBluetoothDevice device, State state )
    {
        connectionOnOffState = state;
        mDevice = device;
        if ( mClientGatt != null ) mClientGatt.close();
        // With autoConnect true the system keeps trying until the device is reachable; the outcome
        // arrives in onConnectionStateChange.
        mClientGatt = mDevice.getBluetoothDevice().connectGatt( mContext.get(), true, mBluetoothGattCallback );
    }

    public void changeNotificationUUID( String uuid )
    {
        // The string must be a valid UUID or UUID.fromString throws; the log shows whether the
        // descriptor write was started.
        Log.i( TAG, "changeNotificationUUID() " + uuid + " " + setCharacteristicNotification( UUID.fromString( uuid ), mGatt, Dimmer.DimmerCharacteristic.DEFAULT_CHAR ) );
    }

    /**
     * Returns silently if the service or characteristic is missing; a successful read is reported
     * later as a CharacteristicReadEvent.
     */
    public void readUUIDAndService( UUID service, UUID uuid )
    {
        BluetoothGattService gattService = mGatt.getService( service );

        if ( gattService == null )
        {
            Log.d( getClass().toString(), "gap service null" );
            return;
        }

        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic( uuid );

        if ( characteristic == null )
        {
            Log.d( getClass().toString(), "dev_name null" );
            return;
        }

        mGatt.readCharacteristic( characteristic );
    }

    /**
     * Turns notifications on locally and writes the enable value to the configuration descriptor.
     * A null gatt falls back to mGatt; a missing service, characteristic or descriptor raises the
     * NullPointerException caught below and the method returns false; otherwise the result tells
     * whether the descriptor write was started.
     */
    public boolean setCharacteristicNotification( UUID serviceUuid, BluetoothGatt gatt, final Characteristic readableCharacteristic )
    {
        boolean success = false;
        try
        {
            if ( gatt == null )
            {
                gatt = mGatt;
            }

            BluetoothGattCharacteristic characteristic = gatt.getService( serviceUuid ).getCharacteristic( readableCharacteristic.getUUID() );
            gatt.setCharacteristicNotification( characteristic, true );
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor( CLIENT_CHARACTERISTIC_CONFIG );
            descriptor.setValue( BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE );
            success = gatt.writeDescriptor( descriptor );
        }
        catch ( NullPointerException npe )
        {

        }

        return success;
    }

    public void release( BluetoothDevice device )
    {
        // Queues a disconnect, which closes mGatt whatever device is passed.
        mHandler.sendMessage( MSG_DISCONNECT, device );
    }

    public void disconnectAll()
    {
        Log.i( TAG, "disconnectAll()" );
        // Delayed by one second; MSG_DISCONNECT_ALL then queues a disconnect for the stored
        // device.
        mHandler.sendMessageDelayed( MSG_DISCONNECT_ALL, 1000 );
    }

    public < Char extends Characteristic > void send( KochBluetoothDevice< Char > device, Char characteristic, String string, boolean notify )
    {
        // Converts with the platform default charset and searches the GENERIC_ACCESS UUID as the
        // service.
        send( device, characteristic, string.getBytes(), Dimmer.DimmerCharacteristic.GENERIC_ACCESS.getUUID().toString(), notify );
    }

    public < Char extends Characteristic > void send( KochBluetoothDevice< Char > device, Char characteristic, byte[] value, String fourChannelService, boolean notify )
    {
        // Packs arguments in the order MSG_SEND_DATA unpacks them; nothing is queued if the
        // handler is missing.
        if ( mHandler != null ) mHandler.sendMessage( MSG_SEND_DATA, new Object[] { device, characteristic, value, fourChannelService, notify } );
    }

    // 	== Implementation
    private void acquireCharacteristics( BluetoothGatt gatt )
    {
        // Picks the first service whose UUID string has 'f' at index 4, the first digit after the
        // leading four; 0000fff0-0000-1000-8000-00805f9b34fb would match. Only that one service
        // gets notifications, and none does if no service matches.
        for ( BluetoothGattService service : gatt.getServices() )
        {
            if ( service.getUuid().toString().charAt( 4 ) == 'f' )
            {
                setCharacteristicNotification( service.getUuid(), gatt, Dimmer.DimmerCharacteristic.DEFAULT_CHAR );
                break;
            }
        }
    }

    public void getDeviceRssi()
    {
        // The result arrives as an RssiValueUpdateEvent from onReadRemoteRssi.
        mGatt.readRemoteRssi();
    }

    private void sendCRC( BluetoothGatt bluetoothGatt )
    {

        // Builds a CRC from the peripheral's address and one state byte, then writes it, with
        // notifications enabled, to the first characteristic of the settings service.
        byte[] data;

        // The byte is 0x00 for UNDEFINED, 0x80 for ON, and for OFF a value picked by dimmer
        // version: 2 or 3 give 0x83, 1 gives 0x8F, anything else 0x81. For example OFF with dimmer
        // version 1 sends 0x8F.
        if ( connectionOnOffState != State.UNDEFINED )
        {
            int value = 0x00;

            // Requires the stored device to carry equipment info, as it is dereferenced directly.
            int dimmerVersion = mDevice.getEquipmentInfo().getDimmerVersion();

            switch ( dimmerVersion )
            {
            case 3:
                value = 0x83;
                break;
            case 2:
                value = 0x83;
                break;
            case 1:
                value = 0x8F;
                break;
            default:
                value = 0x81;
            }

            data = Constants.CALC_CRC( bluetoothGatt.getDevice().getAddress(),
                                       (byte) ( connectionOnOffState != State.OFF ? 0x80 : value ) );
        }
        else
        {
            data = Constants.CALC_CRC( bluetoothGatt.getDevice().getAddress(), (byte) 0x00 );
        }

        // Kept in the field so onCharacteristicWrite can recognise this write by its service. A
        // peripheral without the settings service leaves it null, and no CRC is written.
        BluetoothGattService settingsService = bluetoothGatt.getService( Dimmer.DimmerCharacteristic.FOUR_CHANNEL_SETTINGS.getUUID() );
        crcEnableCharacteristic = settingsService == null ? null : settingsService.getCharacteristics().get( 0 );

        if ( crcEnableCharacteristic != null )
        {
            crcEnableCharacteristic.setValue( data );
            crcEnableCharacteristic.setWriteType( BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT );

            if ( bluetoothGatt != null )
            {
                bluetoothGatt.setCharacteristicNotification( crcEnableCharacteristic, true );
                bluetoothGatt.writeCharacteristic( crcEnableCharacteristic );
            }
        }
    }

    /**
     * Finds the service whose UUID string equals fourChannelService and in it each characteristic
     * with the requested UUID, then writes message with the notify flag applied. No match means
     * nothing is written and nothing reported; a write the stack refuses to start shows a toast
     * and schedules disconnectAll.
     */
    private void sendMessage( Characteristic readableCharacteristic, byte[] message, Object fourChannelService, boolean notifyAfterRead )
    {
        // Reached before any connection has stored mGatt; the message is dropped after the toast.
        if ( mGatt == null ) Toast.makeText( mContext.get(), "Communication is not stable...", Toast.LENGTH_SHORT ).show();
        else
        {
            BluetoothGatt bluetoothGatt = mGatt;

            if ( fourChannelService != null )
            {
                for ( BluetoothGattService service : bluetoothGatt.getServices() )
                {
                    if ( service.getUuid().toString().equals( fourChannelService.toString() ) )
                    {
                        for ( BluetoothGattCharacteristic characteristic : service.getCharacteristics() )
                        {
                            if ( characteristic.getUuid().toString().equals( readableCharacteristic.getUUID().toString() ) )
                            {
                                characteristic.setValue( message );
                                characteristic.setWriteType( BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT );

                                if ( bluetoothGatt != null )
                                {
                                    bluetoothGatt.setCharacteristicNotification( characteristic, notifyAfterRead );
                                    // writeCharacteristic returns false when the stack cannot
                                    // start the write, for example while another GATT operation is
                                    // still pending.
                                    if ( !bluetoothGatt.writeCharacteristic( characteristic ) )
                                    {
                                        Toast.makeText( mContext.get(), "Communication is not stable...", Toast.LENGTH_SHORT ).show();
                                        disconnectAll();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each callback turns a platform event into an EventBus post; the connection, discovery and
     * write callbacks also drive the connect sequence.
     */
    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onReadRemoteRssi( BluetoothGatt gatt, int rssi, int status )
        {
            EventBus.getDefault().post( new RssiValueUpdateEvent( rssi ) );
        }

        @Override
        public void onCharacteristicRead( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status )
        {
            super.onCharacteristicRead( gatt, characteristic, status );
            EventBus.getDefault().post( new CharacteristicReadEvent( characteristic ) );
        }

        @Override
        public void onConnectionStateChange( BluetoothGatt gatt, int status, int newState )
        {
            Log.d( TAG, "ConnectionStateChange: newState: " + newState );
            BluetoothDevice device = gatt.getDevice();
            ConnectionStateChangeEvent.ConnectionState state = ConnectionStateChangeEvent.ConnectionState.DISCONNECTED;
            // An unlisted newState keeps the DISCONNECTED default.
            switch ( newState )
            {
            case BluetoothGatt.STATE_CONNECTING:
                state = ConnectionStateChangeEvent.ConnectionState.CONNECTING;
                break;
            case BluetoothGatt.STATE_CONNECTED:
                // Discovery runs asynchronously and ends in onServicesDiscovered, which starts the
                // CRC write.
                gatt.discoverServices();
                mGatt = gatt;
                state = ConnectionStateChangeEvent.ConnectionState.CONNECTED;
                break;
            case BluetoothGatt.STATE_DISCONNECTING:
                state = ConnectionStateChangeEvent.ConnectionState.DISCONNECTING;
                break;
            case BluetoothGatt.STATE_DISCONNECTED:
                Log.d( getClass().toString(), "refresh gatt..." );
                // Clears the cached service table so the next connection discovers services
                // afresh.
                refreshDeviceCache( gatt );
                state = ConnectionStateChangeEvent.ConnectionState.DISCONNECTED;
                break;
            }

            // Posted for every state change; the device object passed last is the stored one,
            // which need not be gatt.getDevice().
            EventBus.getDefault().post( new ConnectionStateChangeEvent( state, device, gatt, mDevice ) );
        }

        @Override
        public void onServicesDiscovered( BluetoothGatt gatt, int status )
        {
            Log.d( TAG, "ServiceDiscovered: status: " + status );
            // Runs whatever the discovery status is.
            sendCRC( gatt );
        }

        @Override
        public void onCharacteristicWrite( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status )
        {

            Log.d( TAG, "CharacteristicWrite: "
                    + Utils.toString( characteristic.getValue() ) + ( status == BluetoothGatt.GATT_SUCCESS ? " Success" : " Fail" ) + ", UUID:" + characteristic.getUuid() );

            // Posted for every write, the CRC write and failed writes included.
            EventBus.getDefault().post( new CharacteristicWriteEvent( ( status == BluetoothGatt.GATT_SUCCESS ), characteristic ) );

            if ( crcEnableCharacteristic != null )
            {
                // Matches by service, so any write in the settings service completes this step;
                // the handler then enables notifications 500 ms later.
                if ( characteristic.getService().getUuid().toString().equals( crcEnableCharacteristic.getService().getUuid().toString() ) )
                {
                    mGatt = gatt;
                    mHandler.sendMessageDelayed( MSG_WRITE_DESCRIPTOR, new Object[] { mGatt }, 500 );
                    // Cleared so later writes to the same service do not schedule the step again.
                    crcEnableCharacteristic = null;
                }
            }
        }

        @Override
        public void onCharacteristicChanged( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic )
        {
            Log.d( TAG, "CharacteristicChanged: " + Utils.toString( characteristic.getValue() ) );
            EventBus.getDefault().post( new CharacteristicChangedEvent( gatt.getDevice(), characteristic ) );
        };

        @Override
        public void onDescriptorWrite( BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status )
        {
            Log.d( TAG, "DescriptorWrite:" + Utils.toString( descriptor.getValue() ) );
        }

    };

    private boolean refreshDeviceCache( BluetoothGatt gatt )
    {
        // Calls the non-public refresh method of BluetoothGatt by reflection; if it is absent or
        // throws, the error is logged and false returned.
        try
        {
            Method refresh = gatt.getClass().getMethod( "refresh" );
            if ( refresh != null )
            {
                return (Boolean) refresh.invoke( gatt );
            }
        }
        catch ( Exception e )
        {
            Log.e( TAG, "An exception occured while refreshing device" );
        }
        return false;
    }
}
