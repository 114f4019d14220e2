// Stand-in for the app's native helper library net.android.tunneling, which is not served
// anywhere: it runs the daemons' command lines and hands a descriptor to a Unix socket, here with
// Java and Android calls. As on a phone, where an app signals only its own processes, a kill or
// pkill that it runs reaches only the processes that this app started: its running process's
// descendants.
package net.android.tunneling;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class System {
    /**
     * Starts the command line in a shell and does not wait for it.
     */
    public static void exec(String command) {
        String[] words = command.split(" ");
        if (words[0].equals("pkill")) {
            command = "pkill -P " + ownProcesses() + command.substring("pkill".length());
        } else if (words[0].equals("kill")
                && !("," + ownProcesses() + ",").contains("," + words[words.length - 1] + ",")) {
            return;
        }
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
     * The pids of the running process and its descendants, joined by commas.
     */
    private static String ownProcesses() {
        return Stream.concat(Stream.of(ProcessHandle.current()), ProcessHandle.current().descendants())
                .map(process -> String.valueOf(process.pid())).collect(Collectors.joining(","));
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
