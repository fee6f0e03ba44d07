package object.p2pipcam.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends the crash-log files as one mail, the files as attachments. Runs on the caller's thread.
 * The mail server is a setting, read from these Java system properties:
 * mail.smtp.host, mail.smtp.port (default 25), mail.smtp.user and mail.smtp.password (log in
 * only when a user is set), mail.to (recipient), mail.from (default: the user, else mail.to).
 * Without a host or a recipient nothing is sent and the callback gets false.
 */
public class lgEmail {
    private static final String TAG = "lgEmail";

    public interface Callback {
        void onSendEailCbk(boolean result);
    }

    public void lgSendEmail(Context context, String subject, List<String> files, Callback callback) {
        boolean ok = false;
        try {
            ok = send(context, subject, files);
        } catch (Exception e) {
            Log.e(TAG, "send mail failed: " + e);
        }
        if (callback != null) {
            callback.onSendEailCbk(ok);
        }
    }

    private boolean send(Context context, String subject, List<String> files) throws Exception {
        String host = System.getProperty("mail.smtp.host");
        String to = System.getProperty("mail.to");
        if (host == null || host.length() == 0 || to == null || to.length() == 0) {
            Log.e(TAG, "no mail server or recipient set");
            return false;
        }
        final String user = System.getProperty("mail.smtp.user");
        final String password = System.getProperty("mail.smtp.password", "");
        String from = System.getProperty("mail.from", user != null ? user : to);

        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        props.put("mail.smtp.connectiontimeout", "15000");
        props.put("mail.smtp.timeout", "15000");
        Authenticator auth = null;
        if (user != null && user.length() > 0) {
            props.put("mail.smtp.auth", "true");
            auth = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password);
                }
            };
        }
        Session session = Session.getInstance(props, auth);

        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        msg.setSubject(subject, "UTF-8");
        msg.setSentDate(new Date());

        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(context.getPackageName() + ": " + files.size() + " log file(s)", "UTF-8");
        multipart.addBodyPart(text);
        for (String path : files) {
            MimeBodyPart part = new MimeBodyPart();
            part.attachFile(new File(path));
            multipart.addBodyPart(part);
        }
        msg.setContent(multipart);

        try {
            Transport.send(msg);
        } catch (MessagingException e) {
            Log.e(TAG, "send mail failed: " + e);
            return false;
        }
        return true;
    }
}
