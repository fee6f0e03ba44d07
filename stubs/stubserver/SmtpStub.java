// Stand-in for the mail server that lgEmail sends crash logs to (a tiny SMTP receiver).
package stubserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the mail server that lgEmail sends the crash logs to. A tiny SMTP receiver on
 * 127.0.0.1 (HELO/EHLO, AUTH PLAIN taking any account, MAIL, RCPT, DATA, RSET, NOOP, QUIT) that
 * keeps every mail it gets in {@link #mails}. start() sets mail.smtp.host and mail.smtp.port;
 * the recipient (mail.to) and an account (mail.smtp.user/mail.smtp.password) are set by the caller.
 */
public class SmtpStub {
    /** A received mail: the envelope and the message as sent (dot-stuffing removed). */
    public static class Mail {
        public String user;
        public String from;
        public final List<String> to = new ArrayList<>();
        public byte[] data;
    }

    public static final List<Mail> mails = Collections.synchronizedList(new ArrayList<Mail>());

    private static ServerSocket serverSocket;

    public static synchronized int start() throws IOException {
        if (serverSocket == null) {
            serverSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
            final ServerSocket ss = serverSocket;
            Thread t = new Thread(() -> {
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        Thread c = new Thread(() -> serve(s), "SmtpStub-session");
                        c.setDaemon(true);
                        c.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "SmtpStub");
            t.setDaemon(true);
            t.start();
        }
        int port = serverSocket.getLocalPort();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(port));
        return port;
    }

    private static void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(30000);
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = sock.getOutputStream();
            say(out, "220 127.0.0.1 SMTP ready");
            Mail mail = new Mail();
            String user = null;
            String line;
            while ((line = in.readLine()) != null) {
                String cmd = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
                if (cmd.equals("EHLO")) {
                    say(out, "250-127.0.0.1\r\n250-AUTH PLAIN\r\n250 8BITMIME");
                } else if (cmd.equals("HELO")) {
                    say(out, "250 127.0.0.1");
                } else if (cmd.equals("AUTH")) {
                    String[] parts = line.split(" ");
                    String resp = parts.length > 2 ? parts[2] : null;
                    if (resp == null) {
                        say(out, "334 ");
                        resp = in.readLine();
                    }
                    String[] creds = new String(Base64.getDecoder().decode(resp.trim()), StandardCharsets.UTF_8).split("\0");
                    user = creds.length > 1 ? creds[1] : "";
                    say(out, "235 Authentication successful");
                } else if (cmd.equals("MAIL")) {
                    mail = new Mail();
                    mail.user = user;
                    mail.from = address(line);
                    say(out, "250 OK");
                } else if (cmd.equals("RCPT")) {
                    mail.to.add(address(line));
                    say(out, "250 OK");
                } else if (cmd.equals("DATA")) {
                    say(out, "354 End data with <CR><LF>.<CR><LF>");
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        if (line.startsWith(".")) {
                            line = line.substring(1);
                        }
                        data.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    }
                    mail.data = data.toByteArray();
                    mails.add(mail);
                    mail = new Mail();
                    say(out, "250 OK queued");
                } else if (cmd.equals("RSET")) {
                    mail = new Mail();
                    say(out, "250 OK");
                } else if (cmd.equals("NOOP")) {
                    say(out, "250 OK");
                } else if (cmd.equals("QUIT")) {
                    say(out, "221 Bye");
                    return;
                } else {
                    say(out, "502 Command not implemented");
                }
            }
        } catch (IOException | RuntimeException e) {
            // the session ends; mails already received are kept
        }
    }

    private static String address(String line) {
        int a = line.indexOf('<');
        int b = line.indexOf('>', a + 1);
        return a >= 0 && b > a ? line.substring(a + 1, b) : line.substring(line.indexOf(':') + 1).trim();
    }

    private static void say(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
