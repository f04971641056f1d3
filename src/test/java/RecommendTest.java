/*
 * Runs the recommend form from the menu to its result alert against the recommendation server in
 * stubs, launched as a separate process. The server starts first and its port replaces
 * localhost:8765 in a temporary copy of the jad that Emulator.start then reads. Each test opens
 * the form, fills its three text fields, fires a command by reflection and waits for the alert,
 * while the server's printed line is read from serverOutput; the last test checks FormEncoder
 * alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The recommend form's whole path, against the stand-in server of stubs/ on a free port. */
public class RecommendTest {
    private static Process server;
    private static BufferedReader serverOutput;
    private static Nsin midlet;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        int port;
        // Binding port 0 yields a free port, released at once so the server can take it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The java launcher runs the single source file directly; merged error output lands on the
        // same stream the test reads.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RecommendServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its first line, so no request goes out before it listens.
        assertTrue(serverOutput.readLine().contains("listening"));
        File jad = File.createTempFile("nsin", ".jad");
        jad.deleteOnExit();
        String properties = new String(Files.readAllBytes(new File("src/main/resources/nsin.jad").toPath()));
        Files.write(jad.toPath(), properties.replace("localhost:8765", "localhost:" + port).getBytes());
        midlet = Emulator.start(jad.getPath());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static Form openForm() throws Exception {
        GameCanvas canvas = midlet.gameCanvas;
        midlet.display.setCurrent(canvas);
        // Main menu state 2 with entry 4 selected; the key is sent only once keyLocked clears.
        canvas.state = 2;
        canvas.selection = 4;
        Emulator.waitFor("menu frame", 2000, () -> !canvas.keyLocked);
        canvas.keyPressed(-5);
        Emulator.waitFor("form", 2000, () -> Emulator.current(midlet) instanceof Form);
        return (Form) Emulator.current(midlet);
    }

    private static void command(String name, Form form) throws Exception {
        // The commands are private fields of Nsin, read by reflection and passed to commandAction
        // as a user's choice would be.
        Field field = Nsin.class.getDeclaredField(name);
        field.setAccessible(true);
        midlet.commandAction((Command) field.get(midlet), form);
    }

    private static Alert recommend(String name, String phone, String recipient) throws Exception {
        Form form = openForm();
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString(phone);
        ((TextField) form.get(2)).setString(recipient);
        command("recommendCommand", form);
        Emulator.waitFor("alert", 5000, () -> Emulator.current(midlet) instanceof Alert);
        return (Alert) Emulator.current(midlet);
    }

    @Test
    public void recommendationReachesTheServerAndIsConfirmed() throws Exception {
        Alert alert = recommend("Sam", "123", "555");
        assertEquals("Sent", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().endsWith("\"Sam\" 123 recommended app 1001 to 555"));
        // The server's printed status and answer also show that SENDER arrives as the quoted name
        // followed by the phone.
        assertEquals("200 \"Sam\" 123 recommended app 1001 to 555", serverOutput.readLine());
        // A new MessageSender reads back the name and phone kept from the send, the reopened form
        // is prefilled, and setPhone(null) leaves an empty phone.
        MessageSender kept = new MessageSender();
        assertEquals("Sam", kept.senderName);
        assertEquals("123", kept.phone);
        assertEquals("Sam", ((TextField) openForm().get(0)).getString());
        kept.setPhone(null);
        assertEquals("", new MessageSender().phone);
    }

    @Test
    public void emptyRecipientEndsInTheErrorAlert() throws Exception {
        Alert alert = recommend("Sam", "123", "");
        assertEquals("Not sent", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().contains("400"));
        // An empty RECEIVER makes the server answer 400, and that code reaches the alert text.
        assertEquals("400 Missing APPID or RECEIVER", serverOutput.readLine());
    }

    @Test
    public void backReturnsToTheGame() throws Exception {
        command("backCommand", openForm());
        Emulator.waitFor("game shown", 2000, () -> Emulator.current(midlet) == midlet.gameCanvas);
    }

    @Test
    public void formEncoderKeepsRepeatedKeysAndEscapesReservedCharacters() throws Exception {
        // Repeated keys stay separate pairs, a space becomes %20, the quote, &, = and % are
        // escaped, and the non-ASCII character becomes its three UTF-8 bytes.
        FormEncoder encoder = new FormEncoder();
        encoder.addParameter("R", "\"1\"");
        encoder.addParameter("R", "a b&c=d%");
        encoder.addParameter("R", "\u5f20");
        assertEquals("R=%221%22&R=a%20b%26c%3Dd%25&R=%E5%BC%A0", new String(encoder.encode()));
    }
}
