/*
 * Runs the ptcrypt program in its own JVM with a temporary folder as working directory, drives its
 * key dialog and file choosers through xdotool, and then checks the files left in that folder. The
 * program field holds the running process: start sets it, end waits for it and returns its exit
 * code, and stop kills whatever is still running. Each scenario has to call start, then click and
 * xdo, then end in that order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Starts ptcrypt as a user does, in its own JVM, and drives its windows with xdotool.
// Needs an X display (xvfb-run) and xdotool.

public class ptcrypttest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Process program;

    @Test
    public void keyTextIsSavedByEnterAndKeptByCancel() throws Exception
    {
        File dir = folder.getRoot(), prefs = new File(dir, "PTCrypt.prefs");
        start(dir);
        click("XTextFieldPeer", 5, 5);
        // Selects and deletes any text already in the field, so only "abc" is left.
        xdo("key", "End", "shift+Home", "BackSpace");
        xdo("type", "abc");
        xdo("key", "Return");
        // Pressing Return brings up the image chooser; Escape cancels it, and the program should
        // then exit with code 0.
        click("Select Image to Encode", 400, 300);
        xdo("key", "Escape");
        assertEquals(0, end());
        // Only the prefs file may be created, and its Path property must hold the typed text.
        assertArrayEquals(new String[] {"PTCrypt.prefs"}, dir.list());
        Properties properties = new Properties();
        FileInputStream fis = new FileInputStream(prefs);
        properties.load(fis);
        fis.close();
        assertEquals("abc", properties.getProperty("Path"));

        byte[] saved = Files.readAllBytes(prefs.toPath());
        start(dir);
        click("XTextFieldPeer", 5, 5);
        xdo("type", "xyz");
        // Tab moves focus to the next button and space presses it; the prefs bytes must stay
        // unchanged, so the typed "xyz" must not be saved.
        xdo("key", "Tab", "space");
        click("Select Image to Encode", 400, 300);
        xdo("key", "Escape");
        assertEquals(0, end());
        assertArrayEquals(saved, Files.readAllBytes(prefs.toPath()));
    }

    @Test
    public void encodeWritesTheEncodedImageAndCancelWritesNothing() throws Exception
    {
        File dir = folder.getRoot(), in = new File(dir, "in.bin"), out = new File(dir, "out.bin");
        // In Properties syntax, a backslash followed by a space gives a Path value of one space.
        Files.write(new File(dir, "PTCrypt.prefs").toPath(), "Path=\\ \n".getBytes());
        Files.write(in.toPath(), "ABCDEFGHIJKLMNOPQRSTUVWXYZ".getBytes());
        encode(dir, in);
        click("Save Encoded Image as", 400, 300);
        // alt+n moves to the name field and ctrl+a selects its text, so the typed path replaces
        // it.
        xdo("key", "alt+n", "ctrl+a");
        xdo("type", out.getPath());
        xdo("key", "Return");
        assertEquals(0, end());
        // Expected bytes for this 26-letter input with the one-space key.
        assertArrayEquals("EaKcPlNmRtShUoGvWfDjBqIxYz".getBytes(), Files.readAllBytes(out.toPath()));

        out.delete();
        encode(dir, in);
        click("Save Encoded Image as", 400, 300);
        xdo("key", "Escape");
        assertEquals(0, end());
        String[] left = dir.list();
        // Sorted because File.list gives no fixed order.
        Arrays.sort(left);
        assertArrayEquals(new String[] {"PTCrypt.prefs", "in.bin"}, left);
    }

    @After
    public void stop()
    {
        // Kills a program that is left running when a test fails before end.
        if (program != null) program.destroyForcibly();
    }

    void start(File dir) throws Exception
    {
        String java = System.getProperty("java.home") + "/bin/java";
        // Runs the compiled classes with the temporary folder as working directory, so the prefs
        // file is read and written there; discarding output keeps full pipe buffers from blocking
        // it.
        program = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath(), "ptcrypt")
            .directory(dir).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    int end() throws Exception
    {
        // Fails the test instead of hanging when the program has not exited within 60 seconds.
        assertTrue(program.waitFor(60, TimeUnit.SECONDS));
        return program.exitValue();
    }

    // Starts the program, keeps the key text with OK and opens the image.
    // The GTK file chooser loses the first keys typed while its location entry opens.
    void encode(File dir, File in) throws Exception
    {
        start(dir);
        click("XTextFieldPeer", 5, 5);
        xdo("key", "Tab", "Tab", "space");
        click("Select Image to Encode", 400, 300);
        xdo("key", "ctrl+l");
        Thread.sleep(1000);
        // The "/" is a throwaway key; ctrl+a then selects whatever arrived, so the full path
        // replaces it.
        xdo("type", "/");
        Thread.sleep(1000);
        xdo("key", "ctrl+a");
        xdo("type", in.getPath());
        xdo("key", "Return");
    }

    void click(String name, int x, int y) throws Exception
    {
        // --sync waits until a visible window with this name exists; if several match, the first
        // one listed is used.
        String window = xdo("search", "--sync", "--onlyvisible", "--name", name).split("\n")[0];
        xdo("mousemove", "--window", window, "" + x, "" + y, "click", "1");
        Thread.sleep(500);
    }

    String xdo(String... args) throws Exception
    {
        // Wrapping xdotool in timeout 30 stops a hung call, and its non-zero exit then fails the
        // assertion, with the full command as the message.
        String[] command = new String[args.length + 3];
        command[0] = "timeout";
        command[1] = "30";
        command[2] = "xdotool";
        System.arraycopy(args, 0, command, 3, args.length);
        Process x = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String output = new String(x.getInputStream().readAllBytes()).trim();
        assertEquals(String.join(" ", command), 0, x.waitFor());
        return output;
    }
}
