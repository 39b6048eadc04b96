/*
 * Registers a player's website account from an in-game command and mails a confirmation link to
 * them. The command handler checks its argument, the player and the email against stored profiles.
 * It then makes a random token, writes a pending profile document through QSite's Mongo manager
 * and sends an HTML email whose link ends in that token. The profile is written before the mail
 * goes out, so the document already holds the token when the link arrives. Mail server settings
 * come from Bridge's Bukkit config, and the site name and address come from Messages.
 */
package net.daldelix.bridge.bukkit.commands;

import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBObject;
import com.mongodb.client.model.DBCollectionUpdateOptions;

import java.util.Properties;
import java.util.UUID;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.daldelix.bridge.bukkit.Bridge;
import net.daldelix.qlib.command.Command;
import net.daldelix.qlib.command.CommandArgs;
import net.daldelix.qlib.utils.Messages;
import net.daldelix.qsite.QSite;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.apache.commons.validator.routines.EmailValidator;
import org.bukkit.entity.Player;

/**
 * Holds no state of its own: every method reads through the static QSite, Bridge and Messages
 * accessors, so one instance can serve all callers.
 */
public class RegisterCommands {

    /**
     * Registers /register, with the alias /login, as an in-game-only command flagged async; the
     * database lookups and the SMTP send below all happen inside this one call.
     */
    @Command(name = "register", aliases = {"login"}, description = "Create a website account", inGameOnly = true,isAsync = true)
    public void registerCommand(final CommandArgs cmd) {
        Player p = cmd.getPlayer();
        String[] args = cmd.getArgs();


        // With no argument the player gets a red usage line whose hover text describes the
        // command; any argument after the first is ignored.
        if (args.length < 1) {
            ComponentBuilder cp = new ComponentBuilder("Usage: /" + cmd.getLabel() + " <email>").color(ChatColor.RED)
                    .event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText("§eCreate a website account")));
            p.spigot().sendMessage(cp.create());
            return;
        }

        // The checks run in a fixed order. A player who already has a profile gets this error even
        // when the email is malformed or taken, and the email's own lookup runs only after its
        // format has passed.
        if (isRegistered(p)) {
            p.sendMessage(ChatColor.RED + "Error: You are already registered.");
            return;
        }
        // Apache Commons EmailValidator checks the address's syntax and its top-level domain only;
        // it does not contact the mail server.
        if (!EmailValidator.getInstance().isValid(args[0])) {
            p.sendMessage(ChatColor.RED + "Error: Please enter a valid email address.");
            return;
        }
        // An email that already has a profile is refused, so one address can't back two accounts.
        if (isRegistered(args[0])) {
            p.sendMessage(ChatColor.RED + "Error: This email is already in use.");
            return;
        }
        // A random UUID prints as 36 characters, 32 hex digits and 4 hyphens; removing the hyphens
        // leaves a 32-character token that is safe to put straight into the link path.
        String token = UUID.randomUUID().toString().replaceAll("-", "");
        // The profile is stored before the mail is sent. If sending fails, the stored document
        // still holds this token, and a second try with the same email then stops at the "already
        // in use" check.
        createProfile(p, args[0], token);
        sendEmail(p, args[0], token);
    }

    /**
     * Repeats both registration checks so a direct caller can't overwrite an existing profile;
     * when either matches, it returns without writing or reporting anything.
     */
    public void createProfile(Player p, String email, String token) {
        if (isRegistered(p) || isRegistered(email)) {return;}

        // The email goes into the "username" field. Salt and hash start empty and "registered"
        // starts false, so the account has no password and stays unconfirmed until the token is
        // used.
        DBObject profileObject = new BasicDBObjectBuilder()
                .add("username", email)
                .add("salt", "")
                .add("hash", "")
                .add("ign", p.getName())
                .add("uuid", p.getUniqueId().toString())
                .add("registered", false)
                .add("authToken", token).add("__v", 0).get();
        
    
        // The filter matches on "username", the field that holds the email. With upsert, a
        // matching document is replaced wholesale by profileObject; otherwise a new one is
        // inserted.
        QSite.getMongoManager().getSiteCollection().update(new BasicDBObject("username", email), profileObject, new DBCollectionUpdateOptions().upsert(true));
    }

    /**
     * Passes the player's name to getProfileObj and reports whether any profile came back.
     */
    public boolean isRegistered(Player p) {
        DBObject object = QSite.getMongoManager().getProfileObj(p.getName());

        if (object != null) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Uses the same getProfileObj lookup as the player overload but passes the email, so both
     * overloads match whatever key that lookup compares against.
     */
    public boolean isRegistered(String email) {
        DBObject object = QSite.getMongoManager().getProfileObj(email);

        if (object != null) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Builds a fresh mail session on every call from the current config, so changes to the mail
     * settings apply to the next message without restarting.
     */
    public void sendEmail(Player p, String email, String token) {
        Properties props = new Properties();
        // Host and port are read from the Bukkit config at send time; the port is stored as
        // whatever type the config getter returns.
        props.put("mail.smtp.host", Bridge.getBukkitConfig().getMailHost());
        // Turning SMTP auth on makes the session call the authenticator below when the server asks
        // for credentials.
        props.put("mail.smtp.auth", true);
        props.put("mail.smtp.port", Bridge.getBukkitConfig().getMailPort());
        // POP3 is set to open SSL sockets. SMTP connects in plain text on the configured
        // submission port and must upgrade with STARTTLS before it logs in, or the send fails.
        props.setProperty("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.starttls.required", "true");
        // The authenticator supplies the mail account of the settings to the session when the
        // server asks for authentication.
        Session session = Session.getInstance(props,
                new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(Bridge.getBukkitConfig().getMailUsername(), Bridge.getBukkitConfig().getMailPassword());
                    }
                });
        try {
            Message message = new MimeMessage(session);
            // The sender address is fixed here and does not come from the config, unlike the
            // account that logs in to the server.
            message.setFrom(new InternetAddress("accounts@mail.example"));
            // InternetAddress.parse accepts a comma-separated list. The validator earlier lets
            // only a single address through, so exactly one recipient is set here.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email));
            // The subject names both the site, from Messages.getName(), and the player's in-game
            // name.
            message.setSubject("Confirm your " + Messages.getName() + " account for " + p.getName());
            // The body is one HTML string with the site name, player name, website address and
            // token inserted into it. The confirmation URL is the website address followed by
            // "/register/" and the token. It appears twice: once as the button's link and once as
            // a plain fallback link, where <wbr> lets a long URL wrap at the token.
            message.setContent("<tr>" +
                    "<td colspan=\"2\">" +
                    "<table width=\"100%\" cellpadding=\"12\" cellspacing=\"0\" border=\"0\"><tbody><tr><td><div style=\"overflow: hidden;\"><font size=\"-1\"><u></u>" +
                    " <div style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;height:100%;margin:0;line-height:1.4;background-color:#f2f4f6;color:#74787e;width:100%!important\">" +
                    " <table style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;width:100%;margin:0;padding:0;background-color:#f2f4f6\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">" +
                    " <tbody style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box\"><tr>" +
                    " <td style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;word-break:break-word\" align=\"center\">" +
                    " <table style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;width:100%;margin:0;padding:0\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">" +
                    " <tbody style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box\"><tr>" +
                    " <td style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;word-break:break-word;padding:25px 0;text-align:center\">" +
                    " <a style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;color:#bbbfc3;font-size:16px;font-weight:bold;text-decoration:none\"> " + Messages.getName() +" </a>" +
                    " </td>" +
                    " </tr>" +
                    " <tr>" +
                    " <td style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;word-break:break-word;width:100%;margin:0;padding:0;border-top:1px solid #edeff2;border-bottom:1px solid #edeff2;background-color:#fff\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">" +
                    " <table class=\"m_4653827737868050993email-body_inner\" style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;width:570px;margin:0 auto;padding:0;background-color:#fff\" align=\"center\" width=\"570\" cellpadding=\"0\" cellspacing=\"0\">" +
                    " <tbody style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box\"><tr>" +
                    " <td style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;word-break:break-word;padding:35px\">" +
                    " <h1 style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;margin-top:0;color:#2f3133;font-size:19px;font-weight:bold;text-align:left\">Hey,\n" + p.getName() + "!</h1>" +
                    " <p style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;line-height:1.5em;text-align:left;margin-top:0;color:#74787e;font-size:16px\">" +
                    "Thanks for registering for an account at <a href=\"" + Messages.getWebsite() + "\" target=\"_blank\">" + Messages.getWebsite() + "</a>! Please confirm your email to continue:</p>\n" +
                    "<table style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;width:100%;margin:30px auto;padding:0;text-align:center\" align=\"center\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">" +
                    " <tbody style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box\"><tr>" +
                    " <td style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;word-break:break-word\" align=\"center\">" +
                    " <table style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box\" width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" +
                    " <tbody style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box\"><tr>" +
                    " <td style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;word-break:break-word\" align=\"center\">" +
                    " <table style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" +
                    " <tbody style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box\"><tr>" +
                    " <td style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;word-break:break-word\">" +
                    " <a class=\"m_4653827737868050993button\" style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;color:#fff;background-color:#3869d4;border-top:10px solid #3869d4;border-right:18px solid #3869d4;border-bottom:10px solid #3869d4;border-left:18px solid #3869d4;display:inline-block;text-decoration:none;border-radius:3px\" href=\"" + Messages.getWebsite() +"/register/"+token+"\">Confirm</a>" +
                    " </td>" +
                    " </tr>" +
                    " </tbody></table>" +
                    " </td>" +
                    " </tr>" +
                    " </tbody></table>" +
                    " </td>" +
                    " </tr>" +
                    " </tbody></table>" +
                    " <p style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;line-height:1.5em;text-align:left;margin-top:0;color:#74787e;font-size:16px\">If you did not sign up for an account,\n" +
                    "you can simply ignore this email</p>" +
                    " <p style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;line-height:1.5em;text-align:left;margin-top:0;color:#74787e;font-size:16px\">Thanks,\n" +
                    "<br>The team at " + Messages.getName() + "</p>" +
                    " <table style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;margin-top:25px;padding-top:25px;border-top:1px solid #edeff2\">" +
                    " <tbody style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box\"><tr>" +
                    " <td style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;word-break:break-word\">" +
                    " <p style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;line-height:1.5em;text-align:left;margin-top:0;color:#74787e;font-size:12px\">If you’re having trouble with the button above,\n" +
                    "copy and paste the URL below into your web browser.</p>" +
                    " <p style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;line-height:1.5em;text-align:left;margin-top:0;color:#74787e;font-size:12px\"><a href=\"" + Messages.getWebsite() +"/register/"+token+"\" target=\"_blank\">" + Messages.getWebsite() +"/register/<wbr>"+token+"</a></p>\n" +
                    "</td>" +
                    " </tr>" +
                    " </tbody></table>" +
                    " </td>" +
                    " </tr>" +
                    " </tbody></table>" +
                    " </td>" +
                    " </tr>" +
                    " <tr>" +
                    " <td style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;word-break:break-word\">" +
                    " <table class=\"m_4653827737868050993email-footer\" style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;width:570px;margin:0 auto;padding:0;text-align:center\" align=\"center\" width=\"570\" cellpadding=\"0\" cellspacing=\"0\">" +
                    " <tbody style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box\"><tr>" +
                    " <td style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;word-break:break-word;padding:35px\" align=\"center\">" +
                    " <p style=\"font-family:Arial,'Helvetica Neue',Helvetica,sans-serif;box-sizing:border-box;line-height:1.5em;text-align:center;margin-top:0;color:#aeaeae;font-size:12px\"></p>" +
                    " </td>" +
                    " </tr>" +
                    " </tbody></table>" +
                    " </td>" +
                    " </tr>" +
                    " </tbody></table>" +
                    " </td>" +
                    " </tr>" +
                    " </tbody></table></div>" +
                    " </font></div></td></tr></tbody></table></td></tr>\n", "text/html");
            // Transport.send opens the connection, upgrades it with STARTTLS, logs in through the
            // session's authenticator and delivers the message, blocking until the server accepts
            // it or an exception is thrown.
            Transport.send(message);
            // The success notice is sent only after Transport.send returns, so the player never
            // sees it when delivery throws.
            p.sendMessage(ChatColor.GREEN + "Check your inbox!");
        } catch (MessagingException e) {
            // On any MessagingException the player gets a generic error and the stack trace is
            // printed. The exception is then rethrown unchecked to the command caller, while the
            // profile written earlier stays in the database.
            p.sendMessage("Error: The API appears to be down, please try again later!");
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
