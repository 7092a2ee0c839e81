// Stand-in for the remote Bluetooth service a content talks to: the requests of opcode 12 ("addr>>uuid>>name>>number")
// and the XmlData streams "FileName:btspp://addr", as unnamed.BluetoothConnector sends them. A desktop program for
// BlueCove's emulator, one emulated device:
//   java -Dbluecove.stack=emulator -cp <class path> standin.BluetoothServer <folder> [uuid, default 1101]
// It offers an RFCOMM service with that UUID, prints "<address> <device name>" when ready, and answers each
// connection from files of the folder:
//   'R' UTF name, int number, UTF address, UTF device name -> appends "name<TAB>number<TAB>address<TAB>device name"
//       as a line to requests.txt;
//   'S' -> the text of reply.xml as UTF, then reads the client's acknowledgement byte (239).
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothServer {
	public static void main(String[] args) throws IOException {
		File folder = new File(args[0]);
		LocalDevice device = LocalDevice.getLocalDevice();
		device.setDiscoverable(DiscoveryAgent.GIAC);
		StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:"
				+ new UUID(args.length > 1 ? args[1] : "1101", true) + ";name=BluetoothServer");
		System.out.println(device.getBluetoothAddress() + " " + device.getFriendlyName());
		while (true) {
			StreamConnection connection = notifier.acceptAndOpen();
			try {
				DataInputStream in = connection.openDataInputStream();
				int request = in.read();
				if (request == 'R') {
					String line = in.readUTF() + "\t" + in.readInt() + "\t" + in.readUTF() + "\t" + in.readUTF() + "\n";
					FileOutputStream log = new FileOutputStream(new File(folder, "requests.txt"), true);
					log.write(line.getBytes("UTF-8"));
					log.close();
				} else if (request == 'S') {
					DataOutputStream out = connection.openDataOutputStream();
					out.writeUTF(new String(Files.readAllBytes(new File(folder, "reply.xml").toPath()), "UTF-8"));
					out.flush();
					in.read();
					out.close();
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				connection.close();
			}
		}
	}
}
