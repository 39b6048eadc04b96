package host;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

/**
 * Stand-in for the mail server: the served GreenMail as an SMTPS server that takes any login. Its
 * certificate is written to a trust store that the sending JVM is told to trust, and every mail
 * that arrives is printed (recipient, subject, links).
 */
public class MailStandIn {

    private static final Pattern LINK = Pattern.compile("href=\"([^\"]+)\"");

    /** Starts SMTPS on 127.0.0.1 at the port (0 for a free one) and prints each mail to out. */
    public static GreenMail start(int port, PrintStream out) {
        ServerSetup setup = new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS);
        GreenMail server = new GreenMail(port == 0 ? setup.dynamicPort() : setup)
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        server.start();
        Thread printer = new Thread(() -> {
            int seen = 0;
            while (server.getSmtps().isRunning()) {
                if (!server.waitForIncomingEmail(500, seen + 1)) continue;
                MimeMessage[] messages = server.getReceivedMessages();
                for (; seen < messages.length; seen++) {
                    print(messages[seen], out);
                }
            }
        }, "mail-printer");
        printer.setDaemon(true);
        printer.start();
        return server;
    }

    private static void print(MimeMessage message, PrintStream out) {
        try {
            StringBuilder links = new StringBuilder();
            Matcher m = LINK.matcher(message.getContent().toString());
            while (m.find()) {
                if (links.indexOf(m.group(1)) < 0) links.append(' ').append(m.group(1));
            }
            out.println("[mail] to " + Arrays.toString(message.getAllRecipients()) + " \"" + message.getSubject() + "\" links:" + links);
        } catch (Exception e) {
            out.println("[mail] unreadable message: " + e);
        }
    }

    /** Writes GreenMail's certificate store to the file and makes this JVM trust it. */
    public static void trust(File store) throws IOException {
        try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
            Files.copy(in, store.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }
}
