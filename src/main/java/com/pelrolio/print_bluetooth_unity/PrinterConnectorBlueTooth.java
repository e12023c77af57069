/*
 * Drives a printer over a Bluetooth RFCOMM socket and reports results through the static
 * PluginCallback. StartPrinter must run first: it registers the ACL broadcast receiver, fetches
 * the default adapter and reports the bonded devices as one delimited string. Connect then opens a
 * socket to a chosen address and keeps its output stream, which PrintBytes and CutPage write to.
 * The print overloads pass on to the base class with a fixed extra argument. The receiver reports
 * ACL events only for the device last passed to Connect, and Disconnect closes the stream and
 * socket.
 */
package com.pelrolio.print_bluetooth_unity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;

import com.pelrolio.my_library_common.EDither;
import com.pelrolio.my_library_common.PrinterConnector;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PrinterConnectorBlueTooth extends PrinterConnector {





    /**
     * Static, so one callback is shared by every instance; each caller checks it for null before
     * use.
     */
    public static PluginCallback pluginCallback = null;

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in Connect.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothDevice mBluetoothDevice = null;
    private BluetoothSocket mBluetoothSocket = null;

    /**
     * Set by Connect and again by the receiver on connect; PrintBytes and CutPage write through
     * it, so Connect must succeed before printing.
     */
    OutputStream mOutputStream = null;
    Set<BluetoothDevice> pairedDevices = null;
    /**
     * Holds one "name#address" entry per bonded device, rebuilt on each GetListDevice call.
     */
    private List<String> mpairedDeviceList = new ArrayList<String>();


    /**
     * The callback and adapter are stored before GetListDevice runs, so the list it builds can be
     * reported and it does not return early on a null adapter.
     */
    public void StartPrinter(PluginCallback plCallback, Activity act) {

        TAG="PRINTER_PLUGIN_TAG";
        this.StartPrinter(act);
        pluginCallback = plCallback;
        // Registers for ACL events before any Connect call, so no connected broadcast is missed.
        this.BeginListenData();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        GetListDevice();
    }

    @Override
    public void GetListDevice() {
        try {
            // Adapter is null until StartPrinter fetches it; calling earlier only logs.
            if (mBluetoothAdapter == null) {
                // bluetooth not create device
                Log.i(TAG, "Bluetooth not create.");
                return;
            }

            if (mBluetoothAdapter.isEnabled()) {
                pairedDevices = mBluetoothAdapter.getBondedDevices();
                // Empties the list, so each refresh rebuilds it without duplicates.
                mpairedDeviceList.clear();

                // An empty bonded set reports OnNotFoundAnyDevice instead of an empty list string.
                if (pairedDevices.size() == 0) {
                    Log.i(TAG, "Not found any bluetooth device");
                    if (pluginCallback != null) {
                        pluginCallback.OnNotFoundAnyDevice();
                    }
                } else {
                    String listDevice = "";
                    for (BluetoothDevice device : pairedDevices) {
                        // Each entry ends with "$". For devices P1 at A1 and P2 at A2, the string
                        // is "P1#A1$P2#A2$", trailing separator included.
                        String newDevice = device.getName() + "#" + device.getAddress();
                        listDevice = listDevice + newDevice + "$";
                        mpairedDeviceList.add(newDevice);
                        Log.i(TAG, newDevice);
                    }

                    if (pluginCallback != null) {
                        pluginCallback.OnGetListDeviceSuccess(listDevice);
                    }
                }
            } else {
                Log.i(TAG, "BluetoothAdapter not open...");
                if (pluginCallback != null) {
                    pluginCallback.OnBluetoothNotOpen();
                }
            }
        } catch (Exception e) {
            // Any failure is only logged; the callback hears nothing.
            Log.i(TAG, e.toString());
        }
    }

    /**
     * Success is not reported here; OnConnected comes from the receiver's ACL_CONNECTED branch.
     * Any failure, including a bad address, reports OnCanNotConnectDevice.
     */
    public void Connect(String address) {
        Log.i(TAG, "Start Connect");
        try {
            // Stored so the receiver can match later ACL broadcasts against this device.
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks until the link is up or fails. The output stream is taken here too, as no
            // ACTION_ACL_CONNECTED arrives when the link was already up.
            mBluetoothSocket.connect();
            mOutputStream = mBluetoothSocket.getOutputStream();
        }
        catch (Exception e) {
            Log.i(TAG,e.toString());
            if(pluginCallback !=null)
            {
                pluginCallback.OnCanNotConnectDevice();
            }

        }
    }
    /**
     * Closes the stream before the socket; exceptions, such as when Connect never ran, are only
     * logged.
     */
    @Override
    public void Disconnect() {
        try {
            Log.i(TAG,"Call disconnect function");
            mOutputStream = mBluetoothSocket.getOutputStream();
            mOutputStream.close();
            mBluetoothSocket.close();
        } catch (Exception  e) {
            Log.i(TAG,e.toString());
        }
    }

    /**
     * These overloads forward to the base class versions with the fixed extra argument 72.
     */
    public void PrintBarcode(String content , int height , int press) {
        this.PrintBarcode(content,height,press,72);
    }
    public void  PrintQRcode(String content , int size) {
        this.PrintQRcode(content,size,72);

    }

    public void PrintImage(byte[] data, int width, String align) {

        this.PrintImage(data,width,align,72);
    }

    @Override
    public void PrintImage(Bitmap image, EDither mode) {
        this.PrintImage(image,mode,72);
    }
    @Override
    public void PrintBytes(byte[] bytes) {
        try {
          // Unlike CutPage, no flush follows, so bytes may stay buffered until a later flush or
          // close.
          mOutputStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void CutPage() {
        try
        {
            // The five bytes are written and then flushed so they reach the printer at once.
            mOutputStream.write(new byte[]{0x0A, 0x0A, 0x1D, 0x56, 0x01});
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void BeginListenData() {
        // regist receiver for phone
        IntentFilter filter = new IntentFilter();
        // Only these three ACL actions are registered.
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mContext.registerReceiver(mReceiver, filter);
    }

    /**
     * Dispatches on the intent action; the ACL branches also require the event's device to equal
     * mBluetoothDevice, so events from other devices are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if(pluginCallback!=null){
                    pluginCallback.OnDeviceFound();
                }
                Log.i(TAG, "Device found");
            }
            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) && device.equals(mBluetoothDevice)) {
                // Stores the name in the base class field namePrinter before passing it to
                // OnConnected.
                namePrinter = device.getName();
                try {
                    // Refreshes the stream from the current socket; an IOException is printed and
                    // OnConnected is still called.
                    mOutputStream = mBluetoothSocket.getOutputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (pluginCallback!=null) {
                    pluginCallback.OnConnected(namePrinter,device.getAddress());

                }
                Log.i(TAG,"Device is now connected "+device.getName()  + "    "+ device.getAddress());
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if(pluginCallback!=null) {
                    pluginCallback.OnDoneSearching();
                }
                Log.i(TAG, "Done searching");
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action) && device.equals(mBluetoothDevice)) {
                if(pluginCallback!=null)
                {
                    // Fires before the link drops; OnDisconnect follows on
                    // ACTION_ACL_DISCONNECTED.
                    pluginCallback.OnStartDisconnect();
                }
                Log.i(TAG,"Device is about to disconnect");
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && device.equals(mBluetoothDevice)) {
                if(pluginCallback!=null)
                {
                    pluginCallback.OnDisconnect();

                }
                Log.i(TAG,"Device has disconnected");
            }

        }
    };

}
