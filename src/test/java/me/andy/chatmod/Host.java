package me.andy.chatmod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.Printer;
import standin.StandIn;

/** The mod started by the stand-in server in a folder, as the host starts it; collects what is printed and logged. */
final class Host implements AutoCloseable {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream stderr = System.err;
    final Path dir;
    final StandIn standIn;
    private boolean running;

    Host(Path dir) {
        this.dir = dir;
        Printer.to(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        standIn = new StandIn(dir);
        standIn.start();
        standIn.server().submit(() -> { }).join(); // the server thread takes tasks once SERVER_STARTED is done
        running = true;
    }

    /** A host whose chatmod.yml turns the MOTD off and holds the given settings, with the lines run. */
    static Host withoutMotd(Path dir, String chatmodYml, String... lines) {
        write(dir.resolve("config/chatmod/chatmod.yml"), "motd_enabled: false\n" + chatmodYml);
        Host host = new Host(dir);
        host.run(lines);
        return host;
    }

    /** A host without the MOTD, with Steve (an operator) and Alex joined. */
    static Host twoPlayers(Path dir) {
        return withoutMotd(dir, "", "join Steve op", "join Alex");
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        int from = output().length();
        for (String line : lines) standIn.run(line);
        return output().substring(from);
    }

    String output() { return out.toString(StandardCharsets.UTF_8); }

    String log() { return log.toString(StandardCharsets.UTF_8); }

    /** Waits until what is printed from the given length on holds the text; returns that part. */
    String await(int from, String text, double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!output().substring(from).contains(text) && System.nanoTime() < end) Thread.sleep(20);
        return output().substring(from);
    }

    @Override
    public void close() {
        if (running) standIn.run("stop");
        running = false;
        System.setErr(stderr);
    }

    Path file(String path) { return dir.resolve(path); }

    String read(String path) {
        try {
            return Files.readString(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void write(String path, String text) { write(file(path), text); }
}
