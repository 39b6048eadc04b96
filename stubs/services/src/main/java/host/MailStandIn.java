/*
 * Accepts every recipient and only keeps and prints each mail, never relaying it as a real mail
 * server would; its certificate is self-signed, so a client connects only because trust points the
 * JVM's trust store at the same file.
 */
package host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Stand-in for the mail server: the served SubEthaSMTP on a submission port that speaks plain
 * text, requires STARTTLS and then a login with the account it is given (any login when none
 * is). Its key is in a store that keytool makes and that the sending JVM is told to trust. Every
 * mail that arrives is kept and printed (recipient, subject, links).
 */
public class MailStandIn implements SimpleMessageListener {

    private static final Pattern LINK = Pattern.compile("href=\"([^\"]+)\"");
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private final List<MimeMessage> received = new CopyOnWriteArrayList<>();
    private final PrintStream out;
    private SMTPServer server;

    private MailStandIn(PrintStream out) {
        this.out = out;
    }

    /** Starts on 127.0.0.1 at the port (0 for a free one), with the key made by trust(store). */
    public static MailStandIn start(int port, File store, String username, String password, PrintStream out) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        MailStandIn mail = new MailStandIn(out);
        mail.server = SMTPServer.port(port).hostName("127.0.0.1").simpleMessageListener(mail)
                .enableTLS().requireTLS().startTlsSocketFactory(tls).requireAuth()
                .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, secret, context) -> {
                    if (username != null && !(username.equals(user) && password.equals(secret))) {
                        throw new LoginFailedException();
                    }
                })).build();
        mail.server.start();
        return mail;
    }

    public int getPort() {
        return server.getPortAllocated();
    }

    public MimeMessage[] getReceivedMessages() {
        return received.toArray(new MimeMessage[0]);
    }

    public void clear() {
        received.clear();
    }

    public boolean accept(String from, String recipient) {
        return true;
    }

    public void deliver(String from, String recipient, InputStream data) throws IOException {
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), data);
            received.add(message);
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

    /** Makes a new key store in the file with keytool, and makes this JVM trust it. */
    public static void trust(File store) throws IOException, InterruptedException {
        Files.deleteIfExists(store.toPath());
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "mail",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make " + store);
        }
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
    }
}
