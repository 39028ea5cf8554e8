/*
 * Stand-in for the hardware the ground station talks to, run as its own process beside the
 * program: either one drone (its flight controller with the ESP module) over UDP, or the handheld
 * USB controller that relays several drones. The drones are SimDrone objects; every answer comes
 * from what they are sent and from their simulated state.
 *
 * Build: stubs/ is a source root, so `mvn compile` puts it in target/classes; or, from the repo root,
 *   javac -d target/classes stubs/com/MAVLink/*.java stubs/com/MAVLink/common/*.java stubs/standin/*.java
 * One drone over UDP: binds <bind>:14555 and <bind>:5610 (the ESP module's channel, for its firmware)
 * and sends from them to <ground>:14550 / :5605:
 *   java -cp target/classes standin.DroneStandIn [--bind=127.0.0.2] [--ground=127.0.0.1] [--id=1]
 *        [--faulty=gyro|accel|baro|flow|range|eeprom] [--jig-fail=<int mask of failing JIG bits>]
 *        [--firmware=accept|silent|restart]   (how firmware transfers are answered: FirmwareReceiver)
 * The handheld controller (needs socat): the given path becomes a pty the program can open, with
 * drones 0..drones-1 behind it (--faulty and --jig-fail apply to each):
 *   java -cp target/classes standin.DroneStandIn --controller=/dev/ttyUSB7 [--drones=2]
 * Stop it with Ctrl-C or kill; the controller mode then ends its socat.
 */
package standin;

import com.MAVLink.MAVLinkMessage;
import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Parser;
import com.MAVLink.common.msg_command_long;
import com.MAVLink.common.msg_sys_status;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class DroneStandIn {
    private static final int TICK_MS = 10;   // simulation step; also caps the streams at 100 Hz

    private DroneStandIn() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (String arg : args) {
            if (!arg.startsWith("--")) usage("unexpected argument " + arg);
            String[] kv = arg.substring(2).split("=", 2);
            opts.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        List<String> known = List.of("bind", "ground", "id", "faulty", "jig-fail", "firmware", "controller", "drones");
        opts.keySet().stream().filter(key -> !known.contains(key)).forEach(key -> usage("unknown option --" + key));
        String faulty = opts.get("faulty");
        if (faulty != null && !List.of(SimDrone.SENSORS).contains(faulty)) usage("--faulty must be one of " + String.join("|", SimDrone.SENSORS));
        int jigFail = Integer.decode(opts.getOrDefault("jig-fail", "0"));
        String firmware = opts.getOrDefault("firmware", "accept");
        if (!List.of(FirmwareReceiver.MODES).contains(firmware)) usage("--firmware must be one of " + String.join("|", FirmwareReceiver.MODES));
        if (opts.containsKey("controller")) {
            new Controller(faulty, jigFail, firmware).run(opts.get("controller"), Integer.parseInt(opts.getOrDefault("drones", "2")));
        } else {
            runUdpDrone(InetAddress.getByName(opts.getOrDefault("bind", "127.0.0.2")),
                    InetAddress.getByName(opts.getOrDefault("ground", "127.0.0.1")),
                    Integer.parseInt(opts.getOrDefault("id", "1")), faulty, jigFail, firmware);
        }
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: DroneStandIn [--bind=127.0.0.2] [--ground=127.0.0.1] [--id=1] [--faulty=SENSOR] [--jig-fail=MASK] [--firmware=MODE]");
        System.err.println("       DroneStandIn --controller=/dev/ttyUSB7 [--drones=2] [--faulty=SENSOR] [--jig-fail=MASK] [--firmware=MODE]");
        System.exit(2);
    }

    /** One drone on UDP: the program keys it by our address, and it answers to whatever sysid it is sent. */
    private static void runUdpDrone(InetAddress bind, InetAddress ground, int id, String faulty, int jigFail, String firmware) throws IOException {
        DatagramSocket main = new DatagramSocket(new InetSocketAddress(bind, 14555));
        DatagramSocket esp = new DatagramSocket(new InetSocketAddress(bind, 5610));
        SimDrone drone = new SimDrone(id, faulty, jigFail, firmware, frame -> {
            try {
                main.send(new DatagramPacket(frame, frame.length, ground, 14550));
            } catch (IOException e) {
                SimDrone.log("send failed: %s", e.getMessage());
            }
        });
        SimDrone.log("drone %d on %s:14555 and :5610, ground %s:14550 / :5605", id, bind.getHostAddress(), ground.getHostAddress());
        startTicks(List.of(drone), null);
        // The ESP module takes its firmware on its own channel
        Consumer<byte[]> espLink = frame -> {
            try {
                esp.send(new DatagramPacket(frame, frame.length, ground, 5605));
            } catch (IOException e) {
                SimDrone.log("send failed: %s", e.getMessage());
            }
        };
        FirmwareReceiver espFirmware = new FirmwareReceiver(firmware, message -> drone.send(message, espLink), drone::statusText);
        new Thread(() -> readUdp(esp, espFirmware::handle), "esp").start();
        readUdp(main, drone::handle);
    }

    private static void readUdp(DatagramSocket socket, Consumer<MAVLinkPacket> sink) {
        Parser parser = new Parser();
        byte[] buf = new byte[2048];
        DatagramPacket datagram = new DatagramPacket(buf, buf.length);
        while (true) {
            try {
                socket.receive(datagram);
            } catch (IOException e) {
                SimDrone.log("UDP receive failed: %s", e.getMessage());
                return;
            }
            feed(parser, buf, datagram.getLength(), sink);
        }
    }

    private static void feed(Parser parser, byte[] buf, int length, Consumer<MAVLinkPacket> sink) {
        for (int i = 0; i < length; i++) {
            MAVLinkPacket packet = parser.mavlink_parse_char(buf[i] & 0xFF);
            if (packet == null) continue;
            try {
                sink.accept(packet);
            } catch (RuntimeException e) {
                SimDrone.log("message %d: %s", packet.msgid, e);
            }
        }
    }

    /** One scheduler thread steps every drone; extra (the controller's report) runs once a second. */
    private static void startTicks(List<SimDrone> drones, Runnable extra) {
        long[] lastExtra = {0};
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            try {
                long now = System.currentTimeMillis();
                for (SimDrone drone : drones) drone.tick(now);
                if (extra != null && now - lastExtra[0] >= 1000) {
                    lastExtra[0] = now;
                    extra.run();
                }
            } catch (RuntimeException e) {
                SimDrone.log("tick failed: %s", e);
            }
        }, 0, TICK_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * The handheld controller: a pty pair made by socat, the program's end at the given path. It
     * routes the program's packets by sysid (n: drone n, 255: all), takes COMMAND_LONG with
     * target_system 255 as its own, and reports the alive drones in its SYS_STATUS (sysid 255, compid 255).
     */
    private static final class Controller {
        private static final int SELF = 255, MAX_DRONES = 20;
        private final List<SimDrone> drones = new CopyOnWriteArrayList<>();
        private final BlockingQueue<byte[]> outgoing = new ArrayBlockingQueue<>(1024);
        private final String faulty;
        private final int jigFail;
        private final String firmware;
        private int seq;
        private boolean manual;
        private volatile boolean stopping;

        Controller(String faulty, int jigFail, String firmware) {
            this.faulty = faulty;
            this.jigFail = jigFail;
            this.firmware = firmware;
        }

        void run(String devicePath, int droneCount) throws Exception {
            Path dir = Files.createTempDirectory("standin");
            Path own = dir.resolve("controller");
            Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + devicePath, "pty,raw,echo=0,link=" + own)
                    .inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                stopping = true;
                socat.destroy();
                try {
                    socat.waitFor(2, TimeUnit.SECONDS);
                    Files.deleteIfExists(own);
                    Files.deleteIfExists(dir);
                } catch (IOException | InterruptedException e) {
                    // leaving a temp dir behind is harmless
                }
            }));
            for (int i = 0; i < 50 && !Files.exists(own) && socat.isAlive(); i++) Thread.sleep(100);
            if (!Files.exists(own)) {
                SimDrone.log("socat did not make %s (is socat installed, may we write %s?)", own, devicePath);
                System.exit(1);
            }
            socat.onExit().thenRun(() -> {
                if (stopping) return;
                SimDrone.log("socat ended");
                System.exit(1);
            });
            InputStream in = new FileInputStream(own.toFile());
            OutputStream out = new FileOutputStream(own.toFile());
            for (int i = 0; i < Math.min(droneCount, MAX_DRONES); i++) bind();
            SimDrone.log("controller on %s (own end %s), drones %d", devicePath, own, drones.size());

            // Writes go through a queue so that a port nobody reads never stalls the simulation
            Thread writer = new Thread(() -> {
                try {
                    while (true) out.write(outgoing.take());
                } catch (IOException | InterruptedException e) {
                    SimDrone.log("controller write failed: %s", e);
                }
            }, "writer");
            writer.setDaemon(true);
            writer.start();
            startTicks(drones, this::report);

            Parser parser = new Parser();
            byte[] buf = new byte[1024];
            try {
                for (int n; (n = in.read(buf)) >= 0; ) feed(parser, buf, n, this::route);
            } catch (IOException e) {
                if (!stopping) SimDrone.log("controller port: %s", e.getMessage());
            }
            if (!stopping) System.exit(1);   // when stopping, the shutdown hook is ending socat
        }

        private void queue(byte[] frame) {
            outgoing.offer(frame);   // dropped when full, like a serial buffer overrun
        }

        private void route(MAVLinkPacket packet) {
            if (packet.msgid == msg_command_long.MAVLINK_MSG_ID_COMMAND_LONG) {
                msg_command_long command = new msg_command_long();
                command.unpack(packet.payload);
                if (command.target_system == SELF) {
                    command(command);
                    return;
                }
            }
            for (SimDrone drone : drones) {
                if ((packet.sysid == SELF || packet.sysid == drone.id) && drone.isLinkUp()) drone.handle(packet);
            }
        }

        private synchronized void command(msg_command_long command) {
            switch (command.command) {
                case 31020:
                    say(command.param1 >= 0.5f ? "Mode: flashing" : "Mode: default");
                    break;
                case 31021:
                    manual = command.param1 >= 0.5f;
                    for (SimDrone drone : drones) drone.setSticksLocked(manual);
                    say(manual ? "Manual control on" : "Manual control off");
                    break;
                case 31022:
                    drones.clear();
                    say("Binding data erased");
                    break;
                case 31023:
                    SimDrone drone = bind();
                    say(drone != null ? "Drone " + drone.id + " bound" : "Binding failed: no free id");
                    break;
                default:
                    SimDrone.log("controller: command %d not known", command.command);
            }
        }

        private synchronized SimDrone bind() {
            for (int id = 0; id < MAX_DRONES; id++) {
                int candidate = id;
                if (drones.stream().anyMatch(d -> d.id == candidate)) continue;
                SimDrone drone = new SimDrone(id, faulty, jigFail, firmware, this::queue);
                drone.setSticksLocked(manual);
                drones.add(drone);
                return drone;
            }
            return null;
        }

        private void report() {
            long alive = 0;
            for (SimDrone drone : drones) {
                if (drone.isLinkUp()) alive |= 1L << drone.id;
            }
            msg_sys_status status = new msg_sys_status();
            status.onboard_control_sensors_present = alive;   // bit n: drone n
            send(status);
        }

        private void say(String text) {
            SimDrone.log("controller: STATUSTEXT %s", text);
            send(SimDrone.statusTextMessage(text));
        }

        private synchronized void send(MAVLinkMessage message) {
            MAVLinkPacket packet = message.pack();
            packet.sysid = SELF;
            packet.compid = SELF;
            packet.seq = seq++ & 0xFF;
            queue(packet.encodePacket());
        }
    }
}
