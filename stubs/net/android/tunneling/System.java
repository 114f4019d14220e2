// Stand-in for the app's native helper library net.android.tunneling, which is not served
// anywhere: it runs the daemons' command lines and hands a descriptor to a Unix socket, here with
// Java and Android calls.
package net.android.tunneling;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;

public class System {
    /**
     * Starts the command line in a shell and does not wait for it.
     */
    public static void exec(String command) {
        try {
            new ProcessBuilder("sh", "-c", command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (Exception e) {
            Log.e("System", "Unable to run " + command, e);
        }
    }

    /**
     * Sends the descriptor over the Unix socket at path; 0 once sent, -1 on failure.
     */
    public static int sendfd(int fd, String path) {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromFd(fd);
             LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
            socket.setFileDescriptorsForSend(new FileDescriptor[]{descriptor.getFileDescriptor()});
            socket.getOutputStream().write(42);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
