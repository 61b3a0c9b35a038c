// Stands for the carrier-billing server that MopLib talks to over TCP (and the carrier's SMS to the phone): a small server on 127.0.0.1.
package kr.co.sysavex.MopLib;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps phones, sessions and payments in memory. "00" tells whether a phone is already registered
 * ("0000") or needs the full resident number ("9200"); "10" (full number) and "20" (registered
 * phone, 7 digits) open a session and queue an SMS with an auth number for the phone; "30" checks
 * the number and completes the payment with an auth key. The SMS reaches the device only through
 * deliverSms (the caller's own call).
 */
public final class CarrierBillingStandIn {
    private static CarrierBillingStandIn shared;

    private final ServerSocket serverSocket;
    private final Random random = new Random();
    /** Registered phones: phone -> the 7 digits asked on the short form. */
    private final Map<String, String> registered = new HashMap<String, String>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    /** SMS waiting for the phone: phone -> texts. */
    private final Map<String, List<String>> outbox = new HashMap<String, List<String>>();
    /** Completed payments: auth key -> order id. */
    private final Map<String, String> payments = new HashMap<String, String>();

    private static final class Session {
        String phone, amount, orderId, authNumber, birthDigits;
    }

    /** The JVM-wide server; starting it points MopLib at it (system property sysavex.mop.server). */
    public static synchronized CarrierBillingStandIn shared() {
        if (shared == null) {
            try {
                shared = new CarrierBillingStandIn();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty(PaymentSession.SERVER_PROPERTY, "127.0.0.1:" + shared.serverSocket.getLocalPort());
        return shared;
    }

    private CarrierBillingStandIn() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket s = serverSocket.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        }, "carrier-billing-standin-connection");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "carrier-billing-standin");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] header = new byte[6];
            in.readFully(header);
            byte[] body = new byte[Integer.parseInt(new String(header, "US-ASCII").trim())];
            in.readFully(body);
            String type = new String(body, 0, 6, "US-ASCII").trim();
            String appId = new String(body, 6, 20, "US-ASCII").trim();
            String encrypted = new String(body, 26, body.length - 26, "US-ASCII");
            byte[] reply = answer(type, appId, decrypt(encrypted, appId));
            OutputStream out = s.getOutputStream();
            out.write(String.format("%06d", reply.length).getBytes("US-ASCII"));
            out.write(reply);
            out.flush();
        } catch (Exception e) {
            /* a broken request gets no reply */
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                /* do nothing */
            }
        }
    }

    private static byte[] decrypt(String encrypted, String appId) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Encryptor.keyOf(appId.getBytes()), "AES"));
        return cipher.doFinal(java.util.Base64.getDecoder().decode(encrypted));
    }

    private synchronized byte[] answer(String type, String appId, byte[] plain) throws IOException {
        ResponseReader r = new ResponseReader(plain);
        if (type.endsWith("00")) {
            String phone = r.read(16).trim();
            String carrier = r.read(3);
            String result = !isCarrier(carrier) ? "1041" : registered.containsKey(phone) ? "0000" : "9200";
            return fields(result, pad(result.equals("0000") ? "정상" : "주민등록번호 확인이 필요합니다", 100), pad(phone, 16));
        }
        if (type.endsWith("10") || type.endsWith("20")) {
            r.read(10);
            String phone = r.read(16).trim();
            String carrier = r.read(3);
            String amount = r.read(8).trim();
            String birthDigits;
            String result = "0000";
            if (type.endsWith("10")) {
                String residentId = r.read(13);
                birthDigits = residentId.substring(0, 7);
                if (!residentId.matches("[0-9]{13}")) {
                    result = "1012";
                }
            } else {
                birthDigits = r.read(7);
                r.read(1);
                if (!registered.containsKey(phone)) {
                    result = "9201";
                } else if (!birthDigits.equals(registered.get(phone))) {
                    result = "9005";
                }
            }
            r.read(30);
            String orderId = r.read(40).trim();
            if (!isCarrier(carrier)) {
                result = "1041";
            } else if (!amount.matches("[0-9]+") || Integer.parseInt(amount) < 100) {
                result = "1051";
            }
            String sessionId = "";
            if (result.equals("0000")) {
                Session session = new Session();
                session.phone = phone;
                session.amount = amount;
                session.orderId = orderId;
                session.birthDigits = birthDigits;
                session.authNumber = String.format("%06d", random.nextInt(1000000));
                sessionId = String.format("%010d", random.nextInt(1000000000));
                sessions.put(sessionId, session);
                List<String> box = outbox.get(phone);
                if (box == null) {
                    outbox.put(phone, box = new ArrayList<String>());
                }
                box.add("[MOP] 결제 인증번호는 " + session.authNumber + " 입니다.");
            }
            return fields(pad(sessionId, 10), result, pad(result.equals("0000") ? "인증번호를 보냈습니다" : "결제 요청 실패", 100),
                    pad(phone, 16), pad(amount, 8), pad("", 15));
        }
        if (type.endsWith("30")) {
            String sessionId = r.read(10);
            String phone = r.read(16).trim();
            r.read(3);
            r.read(8);
            String authNumber = r.read(10).trim();
            Session session = sessions.get(sessionId);
            String authKey = "";
            String result;
            if (session == null || !session.phone.equals(phone)) {
                result = "1034";
            } else if (!session.authNumber.equals(authNumber)) {
                result = "1031";
            } else {
                sessions.remove(sessionId);
                registered.put(phone, session.birthDigits);
                authKey = String.format("%015d", Math.abs(random.nextLong()) % 1000000000000000L);
                payments.put(authKey, session.orderId);
                result = "0000";
            }
            return fields(pad(sessionId, 10), result, pad(result.equals("0000") ? "결제 완료" : "인증 실패", 100),
                    pad(phone, 16), pad(session == null ? "" : session.amount, 8), pad(authKey, 15));
        }
        return fields(pad("", 10), "9999", pad("알 수 없는 요청", 100), pad("", 16), pad("", 8), pad("", 15));
    }

    private static boolean isCarrier(String carrier) {
        return carrier.equals("SKT") || carrier.equals("KTF") || carrier.equals("LGT");
    }

    private static String pad(String value, int n) {
        return PaymentSession.cutByBytes(value, n);
    }

    private static byte[] fields(String... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String v : values) {
            out.write(v.getBytes(PaymentSession.CHARSET));
        }
        return out.toByteArray();
    }

    /** Whether a payment with this auth key was completed. */
    public synchronized boolean isPaid(String authKey) {
        return authKey != null && payments.containsKey(authKey.trim());
    }

    /**
     * Delivers the SMS waiting for phone to the device (an SMS_RECEIVED broadcast). Returns the
     * number of messages delivered.
     */
    public int deliverSms(Context context, String phone) {
        List<String> texts;
        synchronized (this) {
            texts = outbox.remove(phone);
        }
        if (texts == null) {
            return 0;
        }
        for (String text : texts) {
            Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
            intent.putExtra("pdus", new Object[] { deliverPdu("15880000", text) });
            intent.putExtra("format", "3gpp");
            context.sendBroadcast(intent);
        }
        return texts.size();
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body. */
    static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(from.length());
        pdu.write(0x81);
        String digits = (from.length() % 2 == 1) ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write((Character.digit(digits.charAt(i + 1), 16) << 4) | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0x00); // PID
        pdu.write(0x08); // UCS-2
        byte[] scts = { 0x62, 0x21, 0x51, 0x21, 0x00, 0x00, 0x00 };
        pdu.write(scts, 0, scts.length);
        byte[] body;
        try {
            body = text.getBytes("UTF-16BE");
        } catch (IOException e) {
            body = new byte[0];
        }
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
