/*
 * Launches standin.DroneStandIn in a child JVM that uses this JVM's java binary and class path,
 * passes the given arguments after the class name and shares this process's console; close stops
 * it and waits for it to exit.
 */
package ValtaTo;

import java.io.File;
import java.io.IOException;

/**
 * The device stand-in of stubs/standin, started beside the program as a user starts it.
 */
public class StandInProcess implements AutoCloseable {
    private final Process process;

    public StandInProcess(String... args) throws IOException {
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "standin.DroneStandIn";
        System.arraycopy(args, 0, command, 4, args.length);
        process = new ProcessBuilder(command).inheritIO().start();
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
