package de.jalnerio.stackmyhead;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Runs the plugin on the stand-in server in a fresh data folder, fed console lines as a user would. */
abstract class ServerTestBase {

    /**
     * Relative to the working directory, and wiped before every test.
     */
    static final File DATA = new File("plugins/StackMyHead");

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream console;
    private Server server;

    @BeforeEach
    void cleanDataFolder() throws IOException {
        if (DATA.exists()) {
            try (Stream<Path> paths = Files.walk(DATA.toPath())) {
                // Deepest paths go first, since File.delete cannot remove a folder that still
                // holds files.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        console = System.out;
        // The server prints to System.out, and its output is read back from this buffer; autoflush
        // keeps the buffer current.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restoreConsole() {
        System.setOut(console);
    }

    /** Starts the server and returns what was printed so far. */
    String start() throws ReflectiveOperationException {
        server = new Server();
        server.enable();
        // out is not reset here, so the text includes everything printed since the test began.
        return out.toString(StandardCharsets.UTF_8);
    }

    void restart() throws ReflectiveOperationException {
        // disable runs first, so what the plugin saves on stop is on disk for the new server.
        server.disable();
        start();
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        // Only the output of these lines is returned.
        out.reset();
        for (String line : lines) server.run(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Writes a file into the data folder, as an admin would before starting. */
    static void write(String path, String text) throws IOException {
        File file = new File(DATA, path);
        // Paths like lang/en.yml need their folder created first.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
