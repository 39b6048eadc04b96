package host;

import java.io.File;

/**
 * Starts the stand-ins for the outside services on this machine: MongoDB, the SMTPS mail server
 * (its certificate written to a trust store for the Bukkit host's JVM) and the profile lookup.
 * Arguments: mongoPort smtpsPort lookupPort trustStoreFile.
 */
public class Services {

    public static void main(String[] args) throws Exception {
        int mongo = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        int smtps = args.length > 1 ? Integer.parseInt(args[1]) : 3465;
        int lookup = args.length > 2 ? Integer.parseInt(args[2]) : 8090;
        File store = new File(args.length > 3 ? args[3] : "run/greenmail.p12");
        store.getAbsoluteFile().getParentFile().mkdirs();

        MongoStandIn.start(mongo);
        MailStandIn.trust(store);
        MailStandIn.start(smtps, System.out);
        LookupStandIn.start(lookup);
        System.out.println("[services] MongoDB on 127.0.0.1:" + mongo + ", SMTPS on 127.0.0.1:" + smtps
                + ", profile lookup on http://127.0.0.1:" + lookup + "/, trust store " + store);
    }
}
