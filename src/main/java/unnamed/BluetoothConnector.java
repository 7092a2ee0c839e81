/*
 * Finds a remote Bluetooth device by address and exchanges one message with a service on it. The
 * device comes from a static cache, or from an inquiry; if the inquiry does not meet the target,
 * the user picks a device from a list. The device is then searched for the service UUID, and the
 * first record found is connected to. Mode 0 sends a request record; mode 1 sends a query and
 * reads back a single string. The working thread blocks on this object's monitor, using the done
 * flag, while the Bluetooth listener callbacks and commandAction fill in devices, services and
 * selectedDevice and then notify it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * This class handles bluetooth device discovery
 * and the request exchange with the found service.
 */

public final class BluetoothConnector implements DiscoveryListener,
                                                 CommandListener {

    /**
     * Caches the found devices by address.
     */
    private static Hashtable deviceCache = new Hashtable();

    /**
     * This holds the discovered service records
     */
    private Vector services = new Vector();

    /**
     * This holds current devices in range
     */
    private Vector devices = new Vector();

    /**
     * The return point after the service search
     */
    private Displayable previousScreen;

    /**
     * The display object
     */
    private Display display;

    /**
     * The remote device address.
     */
    private String address;

    /**
     * The service UUID.
     */
    private String uuid;

    /**
     * The name sent with the request.
     */
    private String clientName;

    /**
     * The number sent with the request.
     */
    private int channel;

    /**
     * 0 sends a request, 1 reads a reply.
     */
    private int mode;

    /**
     * The discovery agent inquiry status
     */
    private int inquiryStatus;

    /**
     * Whether the channel discovery service is active or not
     */
    private boolean searching = false;

    /**
     * Whether the awaited inquiry, service search or choice has ended
     */
    private boolean done;

    /**
     * The user selected device
     */
    private RemoteDevice selectedDevice;

    /**
     * The device list screen
     */
    private List deviceList;

    /**
     * Sends the request in a background thread.
     *
     * @param display The display to show the alerts on.
     * @param url     The address, UUID, name and number separated by ">>".
     */
    protected final void startDiscovery(Display display, String url) {
        // Mode must be set before parseAddress, which switches on it, and it is read again in
        // sendRequest.
        mode = 0;
        parseAddress(url);
        // Saved so alerts return to it and commandAction can restore it after the device list.
        previousScreen = display.getCurrent();
        this.display = display;
        // Returns without waiting. The StartupTask receives this connector, whose private state
        // the static accessors at the end of the class expose to package code.
        new Thread(new StartupTask(this)).start();
    }

    /**
     * Requests and returns the reply of the service.
     *
     * @param display The display to show the alerts on.
     * @param url     The path in the format btspp://address.
     */
    protected final InputStream openStream(Display display, String url) {
        InputStream returned = null;
        mode = 1;
        parseAddress(url);
        previousScreen = display.getCurrent();
        this.display = display;
        try {
            // Runs discovery and the exchange on the calling thread, which blocks in wait() until
            // callbacks arrive. Any exception leaves returned null.
            returned = discoverAndOpen();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // The two second pause happens on success and failure alike, before the previous
            // screen comes back.
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        this.display.setCurrent(previousScreen);
        // Called after the screen is restored, because reset nulls display and previousScreen.
        reset();
        return returned;
    }

    /**
     * Sets the fields of this connector from the url,
     * "address>>uuid>>name>>number" in mode 0 and
     * <b>btspp://address</b> in mode 1.
     */
    private void parseAddress(String url) {
        int split1, split2, split3;
        switch (mode) {
            case 0:
                // Example: "0011223344AA>>ABCD>>client>>5" gives address "0011223344AA", uuid
                // "ABCD", clientName "client" and channel 5. Each search starts two characters
                // past the last separator, so the ">>" itself is skipped. A missing separator
                // makes indexOf return -1, and the substring call then throws uncaught.
                split1 = url.indexOf(">>");
                address = url.substring(0, split1);
                split2 = url.indexOf(">>", split1 + 2);
                uuid = url.substring(split1 + 2, split2);
                split3 = url.indexOf(">>", split2 + 2);
                clientName = url.substring(split2 + 2, split3);
                try {
                    // Everything after the third separator is the number. Empty or non-integer
                    // text becomes 0.
                    channel = Integer.parseInt(url.substring(split3 + 2));
                } catch (NumberFormatException nfe) {
                    channel = 0;
                }
                break;
            case 1:
                address = url.substring("btspp://".length());
                uuid = "1101";
                break;
        }
    }

    /**
     * Frees the allocated structures.
     */
    private void reset() {
        // deviceCache is static and untouched, so a device found for an address stays cached for
        // later connectors.
        services.removeAllElements(); services = null;
        previousScreen = null; display = null;
        address = null; uuid = null; clientName = null;
    }

    /**
     * Finds the device and its service and
     * sends the request to it.
     */
    private InputStream discoverAndOpen() {
        InputStream reply = null;
        // A cached device skips both the inquiry and the device list.
        selectedDevice = (RemoteDevice) deviceCache.get(address);
        if (selectedDevice == null) {
            // The labelled block lets a failure in starting or awaiting the inquiry jump to the
            // cache check below, with selectedDevice still null.
            discovery: {
                try {
                    ContentController.showAlert(display, previousScreen, "Device decovery",
                                            "Bluetooth device discovering...", AlertType.INFO,
                                            Alert.FOREVER, true);
                    // Cleared so that only a match in deviceDiscovered, or a choice in
                    // commandAction, can set it during this pass.
                    selectedDevice = null;
                    devices.removeAllElements();
                    try {
                        DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
                        // From here deviceDiscovered and inquiryCompleted must arrive on another
                        // thread, since this one blocks below.
                        agent.startInquiry(DiscoveryAgent.GIAC, this);
                    } catch (Exception ex) {
                        ContentController.showAlert(display, previousScreen,
                                  "Device discorvering error", "Can't start inquiry now: " + ex.getMessage(),
                                  AlertType.ERROR, 4000, false);
                        break discovery;
                    }
                    try {
                        // A callback sets done and it is cleared here under the same lock, so one
                        // flag serves the inquiry, list and service waits in turn. A callback that
                        // fires before wait() is not lost, because the loop finds done already
                        // true.
                        synchronized (this) {
                            while (!done) {
                                wait();
                            }
                            done = false;
                        }
                    } catch (Exception ex) {
                        System.out.println("3 Unexpected interruption: " + ex);
                        ex.printStackTrace();
                        break discovery;
                    }
                    // TERMINATED is the status reported after the cancelInquiry in
                    // deviceDiscovered. The candidate list is dropped then, and only
                    // selectedDevice remains.
                    switch(inquiryStatus) {
                        case DiscoveryListener.INQUIRY_COMPLETED:
                            // With no devices, this alert is followed by the "Found 0 devices"
                            // alert below, since selectedDevice is also null.
                            if (devices.size() == 0) {
                                ContentController.showAlert(display, previousScreen,
                                                "Error", "No devices in range",
                                                AlertType.ERROR, 4000, false);
                            }
                            break;
                        case DiscoveryListener.INQUIRY_TERMINATED:
                            devices.removeAllElements();
                            break;
                        case DiscoveryListener.INQUIRY_ERROR:
                            ContentController.showAlert(display, previousScreen,
                                            "Error",
                                            "Device discovering error...",
                                            AlertType.ERROR, 4000, false);
                            break;
                    }
                    // Null here means the target address was not seen. Any other named devices
                    // found are offered for the user to pick from.
                    if (selectedDevice == null) {
                        if (devices.size() == 0) {
                            ContentController.showAlert(display, previousScreen,
                                            "Error", "Found 0 devices",
                                            AlertType.ERROR, 4000, false);
                        } else {
                            showDeviceList();
                            try {
                                synchronized (this) {
                                    // Released by commandAction. Back leaves selectedDevice null,
                                    // so no service search follows.
                                    while (!done) {
                                        wait();
                                    }
                                    done = false;
                                }
                            } catch (Exception ex) {
                                System.out.println("1 Unexpected interruption: " + ex);
                                ex.printStackTrace();
                            }
                        }
                    }
                } catch (Exception ex) {
                    System.out.println("2 Unexpected interruption: " + ex);
                    ex.printStackTrace();
                }
            }
            if (selectedDevice != null) {
                // The cache key is the requested address, even when the user picked a device with
                // a different address.
                deviceCache.put(address, selectedDevice);
            }
        }
        if (selectedDevice != null) {
            ContentController.showAlert(display, previousScreen, "Service decovery",
                    "Bluetooth service discovering...", AlertType.INFO,
                    Alert.FOREVER, true);
            UUID[] uuids = new UUID[1];
            // true marks a short UUID, parsed from hexadecimal text. Non-hex text throws here,
            // outside any catch in this method.
            uuids[0] = new UUID(uuid, true);
            try {
                // A null attribute set asks for default attributes only. Records arrive through
                // servicesDiscovered, and serviceSearchCompleted wakes the wait below.
                LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(null, uuids,  selectedDevice, this);
            } catch (Exception ex) {
                ex.printStackTrace();
                return reply;
            }
            try {
                synchronized(this) {
                    while (!done) {
                        wait();
                    }
                    done = false;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return reply;
            }
            // The response code is never checked; an empty services vector is the only failure
            // signal.
            if (services.size() == 0) {
                ContentController.showAlert(display, previousScreen,
                        "Service decovery error", "No proper services were found",
                        AlertType.ERROR, 4000, false);
            } else {
                reply = sendRequest();
            }
        }
        return reply;
    }

    /**
     * Collects the found service records.
     */
    public final void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
        // One search may deliver several batches; all are appended, though only the first record
        // is used.
        for (int i = 0; i < serviceRecords.length; i++) {
            services.addElement(serviceRecords[i]);
        }
    }

    /**
     * Wakes up the monitor.
     */
    public final void serviceSearchCompleted(int transID, int responseCode) {
        synchronized(this) {
            // Set for every response code, so the waiter always resumes and judges the result by
            // services.
            done = true;
            notify();
        }
    }

    /**
     * Sends the request to the proper service address.
     */
    private InputStream sendRequest() {
        InputStream reply = null;
        ContentController.showAlert(display, previousScreen, "Request sending...", "Please wait...", AlertType.INFO,
                                Alert.FOREVER, true);
        DataOutputStream output = null;
        DataInputStream in = null;
        StreamConnection stream = null;

        // getConnectionURL(0, false) asks for a URL without authentication or encryption that does
        // not require this device to be master.
        ServiceRecord record = (ServiceRecord) services.elementAt(0);
        String attrURL = record.getConnectionURL(0, false );
        int retries = 0;
        // Up to seven attempts, 500 ms apart, with an alert per failure. Three failures then a
        // success cost about 1.5 s of sleeps.
        while (stream == null && retries < 7) {
            try {
                retries++;
                stream = (StreamConnection) Connector.open(attrURL);
            } catch (Exception ex) {
                stream = null;
                ContentController.showAlert(display, previousScreen, "Request error",
                                        "can't connect to: " + attrURL,
                                        AlertType.ERROR, 4000, false);
                try {
                    Thread.sleep(500L);
                } catch (Exception ex2) {}
            }
        }
        if (stream == null) {
            ContentController.showAlert(display, previousScreen, "Request error", "CNX error can't open the connect to: " + attrURL, AlertType.ERROR,
                    4000, false);
            // No connection exists here, so nothing needs closing.
            return null;
        }
        try {
            String localAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
            output = stream.openDataOutputStream();
            switch (mode) {
                case 0:
                    // Request layout: one leading byte, clientName, the 4-byte big-endian number,
                    // this device's address and its friendly name. Each string is written in
                    // writeUTF form, a two-byte length followed by modified UTF-8 bytes.
                    output.writeByte(82);
                    output.writeUTF(clientName);
                    output.writeInt(channel);
                    output.writeUTF(localAddress);
                    output.writeUTF(LocalDevice.getLocalDevice().getFriendlyName());
                    output.flush();
                    break;
                case 1:
                    // Query layout: one byte out, one writeUTF-format string back, then a closing
                    // byte out.
                    output.writeByte(83);
                    output.flush();
                    in = stream.openDataInputStream();
		    String replyText = in.readUTF();
                    try {
                        if (replyText != null) {
                            // The reply is returned as a stream over the string's bytes in the
                            // platform default encoding.
                            reply = new  ByteArrayInputStream(replyText.getBytes());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // writeByte keeps only the low 8 bits, so this goes out as one byte.
                    output.writeByte(239);
                    output.flush();
                    in.close();
                    break;
            }
        } catch (Exception ex) {
            // reply keeps any value set before the failure. If the closing byte fails to send, the
            // already-read reply is still returned.
            ex.printStackTrace();
            ContentController.showAlert(display, previousScreen, "Request error", "Send error -> " + ex.getMessage(), AlertType.ERROR,
                    4000, false);
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex1) {
                }
            }
        }
            // this closes the output stream
        if (output != null) {
            try {
                output.close();
            } catch (IOException ex1) {
                ex1.printStackTrace();
            }
        }
            // closes the connection...
        try {
            // Never null here, because the null case returned earlier.
            stream.close();
        } catch (IOException ex) {
        }
        return reply;
    }

    /**
     * This method is part of the discovery procedure since a
     * listener of bluetooth events must be registered.
     */
    public final void deviceDiscovered(RemoteDevice device, DeviceClass cls) {
        try {
            // Devices with a blank friendly name are ignored, even when they carry the target
            // address.
            if (device != null && !device.getFriendlyName(false).trim().equals("")) {
                // One inquiry can report the same device more than once.
                if (devices.indexOf(device) == -1) {
                    // An exact, case-sensitive comparison with the parsed address.
                    if(!device.getBluetoothAddress().equals(address)) {
                        devices.addElement(device);
                    } else {
                        selectedDevice = device;
                        // Ends the inquiry early. The resulting inquiryCompleted call releases the
                        // waiting thread.
                        LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(this);
                    }
                }
            }
        } catch (IOException ex1) {
            ex1.printStackTrace();
        }
    }

    /**
     * Wakes up the monitor and releases the thread that is
     * blocked to execute the send operation.
     */
    public final void inquiryCompleted(int status) {
        // Stored before done is set under the lock, so the woken thread reads this status.
        inquiryStatus = status;
        synchronized(this) {
            done = true;
            notify();
        }
    }

    /**
     * Shows the list of found devices for the user to choose.
     */
    private boolean showDeviceList() {
        int size;
        // discoverAndOpen checks for an empty vector first, so it never reaches the false branch.
        if ((size = devices.size()) <= 0) {
            return false;
        } else {
            // Built once per connector and cleared on reuse, so the listener is attached only
            // once.
            if (deviceList == null) {
                deviceList = new List("Potential servers", List.IMPLICIT);
                deviceList.addCommand(new Command("Back", Command.BACK, 0));
                deviceList.setCommandListener(this);
            } else {
                deviceList.deleteAll();
            }
            try {
                for (int i = 0; i < size; i++) {
                    // Appended in devices order, so the chosen list index maps straight back into
                    // devices. A name lookup failure stops the loop early.
                    deviceList.append(((RemoteDevice) devices.elementAt(i)).getFriendlyName(false), null);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Shown without waiting; the caller blocks right after this returns.
        display.setCurrent(deviceList);
        return true;
    }

    /**
     * Takes the chosen device and wakes the waiting thread.
     */
    public final void commandAction(Command c, Displayable d) {
        // Choosing an entry in an IMPLICIT list fires its select command, which is not of type
        // BACK.
        if (c.getCommandType() != Command.BACK) {
            int selected = deviceList.getSelectedIndex();
            if (selected >= 0) {
                selectedDevice = (RemoteDevice) devices.elementAt(selected);
            }
        }
        // Every command, Back included, restores the saved screen and releases the waiting thread.
        display.setCurrent(previousScreen);
        synchronized(this) {
            done = true;
            notify();
        }
    }

    static InputStream getDiscoveryStream(BluetoothConnector connector) {
        // Called this way, discoverAndOpen skips the pause, screen restore and reset that
        // openStream adds.
        return connector.discoverAndOpen();
    }

    static Displayable getPreviousScreen(BluetoothConnector connector) {
        return connector.previousScreen;
    }

    static Display getDisplay(BluetoothConnector connector) {
        return connector.display;
    }

    static void resetState(BluetoothConnector connector) {
        // Nulls display, previousScreen and services; openStream restores the screen before this
        // for that reason.
        connector.reset();
    }

}
