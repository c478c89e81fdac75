/*
 * Checks the settings screen's file log. Turning it on shows the save button and makes requests
 * land in logs/log.txt under the files dir. Saving copies that file to Downloads, and the hidden
 * send-log handler mails a zipped copy to a one-shot SMTP listener on the loopback. Each test
 * reaches the settings through drawer item 3 and makes a logged request by switching the pager
 * off. The mail test runs its listener on a second thread and reads what that thread collected
 * only after joining it.
 */
package com.zalvenex.jobs;

import android.os.Environment;
import android.view.View;

import com.zalvenex.AppTestCase;
import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LogJobsTest extends AppTestCase {

    @Test
    public void fileLogOnAndOffAndSavedToDownloads() throws Exception {
        MainActivity main = mainScreen(account("logan1"));
        drawer(main, 3);
        View save = main.findViewById(R.id.settings_button_save_logs_file_to_docs_dir);
        // While logging is off, the save button is hidden.
        assertEquals(View.GONE, save.getVisibility());

        click(main, R.id.settings_toggle_log);
        assertTrue(DataAccessController.getInstance().isFileLogEnabled());
        assertEquals(View.VISIBLE, save.getVisibility());
        // The pager change sends a request, and the log, now on, records it with its URL.
        switchPagerOff(main);
        File log = new File(app.getFilesDir(), "logs/log.txt");
        assertTrue(read(log).contains("Request URL"));

        click(main, R.id.settings_button_save_logs_file_to_docs_dir);
        waitUntil("the toast", () -> "Completed successfully".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // Exactly one file means Downloads held nothing before this save. Its name is log_
        // followed by five groups of two digits.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("log_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.txt"));
        assertTrue(read(saved[0]).contains("Request URL"));
        click(main, R.id.settings_button_save_logs_file_to_docs_dir);
        // The second save is checked only by a second toast having been shown, not by its text or
        // by a second file.
        waitUntil("a second save", () -> ShadowToast.shownToastCount() == 2);

        click(main, R.id.settings_toggle_log);
        assertFalse(DataAccessController.getInstance().isFileLogEnabled());
        assertEquals(View.GONE, save.getVisibility());
        // With logging off, another pager change must leave the log's length unchanged, which
        // shows the log is no longer written.
        long length = log.length();
        click(main, R.id.settings_toggle_pager);
        waitUntil("the pager to be on", () -> DataAccessController.getInstance().getToneProfile() == 1);
        assertEquals(length, log.length());
    }

    @Test
    public void logsSentByMail() throws Exception {
        List<String> commands = new ArrayList<>();
        StringBuilder data = new StringBuilder();
        // Listens on loopback port 2525 with a backlog of one, where the test expects the app's
        // mail to arrive. The try block closes the socket once the listener has been joined.
        try (ServerSocket smtp = new ServerSocket(2525, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread listener = new Thread(() -> serveOneMail(smtp, commands, data));
            listener.start();
            MainActivity main = mainScreen(account("logan2"));
            drawer(main, 3);
            click(main, R.id.settings_toggle_log);
            switchPagerOff(main);
            // The button stays hidden, so no user reaches it; its handler runs as a tap would run it.
            View send = main.findViewById(R.id.settings_button_send_log);
            assertEquals(View.GONE, send.getVisibility());
            send.performClick();
            waitUntil("the toast", () -> "Log was sent successfully".equals(ShadowToast.getTextOfLatestToast()));
            // Joining before the assertions makes the commands and data filled in on the listener
            // thread visible here, provided that thread ended within five seconds.
            listener.join(5000);
        }
        assertTrue(commands.toString(), commands.contains("RCPT TO:<support@zalvenex.example>"));
        // The listener decoded the socket as ISO-8859-1, so encoding with the same charset
        // restores the mail's bytes one for one before JavaMail parses them.
        MimeMessage mail = new MimeMessage(null, new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("Log Report for the account: logan2", mail.getSubject());
        Multipart parts = (Multipart) mail.getContent();
        assertTrue(((String) parts.getBodyPart(0).getContent()).contains("Account: logan2"));
        // The second body part is a zip. Its first entry is named log_ with three groups of two
        // digits and holds the log text.
        try (ZipInputStream zip = new ZipInputStream(parts.getBodyPart(1).getInputStream())) {
            ZipEntry entry = zip.getNextEntry();
            assertTrue(entry.getName(), entry.getName().matches("log_\\d\\d_\\d\\d_\\d\\d\\.txt"));
            assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("Request URL"));
        }
        // The zip built for the mail is not left in the logs folder after sending.
        assertFalse(new File(app.getFilesDir(), "logs/log.zip").exists());
    }

    /** The app logs its requests to the server: switching the pager off in the settings makes one. */
    private void switchPagerOff(MainActivity main) {
        click(main, R.id.settings_toggle_pager);
        // Switching the pager off asks for confirmation first, and accepting the dialog applies
        // the change.
        click(ShadowDialog.getLatestDialog(), R.id.accept);
        waitUntil("the pager to be off", () -> DataAccessController.getInstance().getToneProfile() == 4);
    }

    /** Just enough SMTP for one mail: the commands go to commands, the message to data. */
    private static void serveOneMail(ServerSocket smtp, List<String> commands, StringBuilder data) {
        // Greets with 220, then answers 354 to DATA, 250 once the message ends, 235 to AUTH, 221
        // to QUIT and 250 to anything else. A closed connection, where readLine returns null, also
        // ends the loop.
        try (Socket client = smtp.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
             Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.ISO_8859_1)) {
            reply(out, "220 localhost");
            for (String line; (line = in.readLine()) != null; ) {
                commands.add(line);
                if (line.startsWith("DATA")) {
                    reply(out, "354 go on");
                    // The message runs until a line holding only a dot. A leading dot on any other
                    // line is dropped, since SMTP doubles it, so a sent ..x line is stored as .x.
                    // Each line is rejoined with CRLF.
                    for (String text; !(text = in.readLine()).equals("."); ) {
                        data.append(text.startsWith(".") ? text.substring(1) : text).append("\r\n");
                    }
                    reply(out, "250 queued");
                } else if (line.startsWith("QUIT")) {
                    reply(out, "221 bye");
                    return;
                } else {
                    reply(out, line.startsWith("AUTH") ? "235 ok" : "250 ok");
                }
            }
        } catch (IOException e) {
            // Wrapped as unchecked so the lambda given to the Thread can call this method.
            throw new UncheckedIOException(e);
        }
    }

    private static void reply(Writer out, String line) throws IOException {
        // Each reply is flushed at once because the client waits for it before sending its next
        // command.
        out.write(line + "\r\n");
        out.flush();
    }

    private static String read(File file) {
        try {
            // A missing file reads as empty, so a contains check on it fails as an assertion
            // rather than throwing. Read errors also surface as assertion failures.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
