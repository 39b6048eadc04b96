/*
 * The key store must be made by trust before the mail server starts, because start loads its key
 * from that file.
 */
package host;

import java.io.File;

/**
 * Starts the stand-ins for the outside services on this machine: MongoDB, the mail server (its
 * key written to a trust store for the Bukkit host's JVM; any login) and the profile lookup.
 * Arguments: mongoPort mailPort lookupPort trustStoreFile.
 */
public class Services {

    public static void main(String[] args) throws Exception {
        int mongo = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        int smtp = args.length > 1 ? Integer.parseInt(args[1]) : 2587;
        int lookup = args.length > 2 ? Integer.parseInt(args[2]) : 8090;
        File store = new File(args.length > 3 ? args[3] : "run/mail.p12");
        store.getAbsoluteFile().getParentFile().mkdirs();

        MongoStandIn.start(mongo);
        MailStandIn.trust(store);
        MailStandIn.start(smtp, store, null, null, System.out);
        LookupStandIn.start(lookup);
        System.out.println("[services] MongoDB on 127.0.0.1:" + mongo + ", SMTP with STARTTLS on 127.0.0.1:" + smtp
                + ", profile lookup on http://127.0.0.1:" + lookup + "/, trust store " + store);
    }
}
