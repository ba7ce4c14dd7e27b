/*
 * Tests ParseUtilEmail's public entry points with the railway ticket unit. It covers
 * verification-code detection and the full parse of an HTML notice file and of the plain-text TEXT
 * notice. It also covers sender matching, including forwarded mail, the template cache and its use
 * from several threads, and the scene lookups. assertTicket holds the fields expected from either
 * format: the two passengers' values are joined with ; and the seats come as a String[].
 */
package cn.com.xy.sms.sdk.Iservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ParseUtilEmailTest {

    private static final String SENDER = "12306@rails.com.cn";

    private static final String TEXT = "尊敬的 张三 先生：您好！\n"
            + "您于2026年12月10日在中国铁路客户服务中心网站(12306)成功购买了车票，订单号：E123456789\n"
            + "1. 张三，G101次，2026-12-20，北京南-上海虹桥，05车12A号\n"
            + "2. 李四，G101次，2026-12-20，北京南-上海虹桥，05车12B号\n"
            + "如需退票或改签，请登录网站办理。\n";

    private static String html() throws Exception {
        // The path is relative, so these tests must run with the project root as the working
        // directory.
        return new String(Files.readAllBytes(Paths.get("example/train-order.html")), "UTF-8");
    }

    private static Map<String, String> extend(boolean allowPersonal) {
        Map<String, String> extend = new HashMap<String, String>();
        // The flag travels as the text true or false; true is what lets a forwarded notice be
        // matched by a sender address in its text.
        extend.put("ALLOW_PERSONAL", String.valueOf(allowPersonal));
        return extend;
    }

    private static void assertTicket(Map<String, Object> rs) {
        assertEquals("E123456789", rs.get("train_order_no"));
        assertEquals("张三;李四", rs.get("train_name"));
        assertEquals("G101;G101", rs.get("train_train_no"));
        assertEquals("2026-12-20;2026-12-20", rs.get("train_date"));
        assertEquals("北京南;北京南", rs.get("train_from"));
        assertEquals("上海虹桥;上海虹桥", rs.get("train_to"));
        // Seats come back as an array, not a joined string, as processType does for train_seat.
        assertArrayEquals(new String[] { "05车12A号", "05车12B号" }, (String[]) rs.get("train_seat"));
        assertEquals("12306", rs.get("title_num"));
        assertEquals("火车票", rs.get("title_name"));
    }

    @Test
    public void isVCEmail() {
        assertTrue(ParseUtilEmail.isVCEmail("您的验证码"));
        // The five-argument overload with a payment-notice subject is not a code mail.
        assertFalse(ParseUtilEmail.isVCEmail("网上购票系统-用户支付通知", "body", SENDER, null, null));
    }

    @Test
    public void parseVerCode() throws Exception {
        // For a sender with no unit, the result is expected to hold exactly title_num 00000000,
        // the digits that follow the prompt across a tag boundary, and type 验证码; the ticket mail
        // gives null.
        Map<String, Object> rs = ParseUtilEmail.parseVerCode("a@b.c",
                "<html><body>\n<p>您的验证码是：</p>\n<p><b>482913</b>，5分钟内有效。</p></body></html>", "验证码", null);
        Map<String, Object> expected = new HashMap<String, Object>();
        expected.put("title_num", "00000000");
        expected.put("code", "482913");
        expected.put("type", "验证码");
        assertEquals(expected, rs);
        assertNull(ParseUtilEmail.parseVerCode(SENDER, html(), null, null));
    }

    @Test
    public void getVerCode() {
        // Each result is {code, type}: Chinese wording gives 验证码, English and German wording give
        // code, and a G- prefix is not part of the code.
        assertArrayEquals(new String[] { "123456", "验证码" }, ParseUtilEmailVerCode.getVerCode("您的验证码为123456，请勿泄露"));
        assertArrayEquals(new String[] { "482913", "验证码" }, ParseUtilEmailVerCode.getVerCode("482913为您的验证码"));
        assertArrayEquals(new String[] { "123456", "验证码" }, ParseUtilEmailVerCode.getVerCode("G-123456是您的Google验证码"));
        assertArrayEquals(new String[] { "123456", "验证码" }, ParseUtilEmailVerCode.getVerCode("G-123456 是您的 Google 验证码。"));
        assertArrayEquals(new String[] { "123456", "code" }, ParseUtilEmailVerCode.getVerCode("Your code: 123456"));
        assertArrayEquals(new String[] { "7788", "code" }, ParseUtilEmailVerCode.getVerCode("Your Passwort ist 7788"));
        assertArrayEquals(new String[] { "5731", "code" }, ParseUtilEmailVerCode.getVerCode("5731 is your code"));
        assertNull(ParseUtilEmailVerCode.getVerCode(""));
        // Empty text gives null, and so does text that names the same number again in another
        // role.
        assertNull(ParseUtilEmailVerCode.getVerCode("1234是验证码，编号1234"));
        StringBuilder sb = new StringBuilder("您的验证码为123456");
        while (sb.length() < 1100) {
            sb.append("字");
        }
        // A code at the start is still refused once the text is padded to 1100 characters.
        assertNull(ParseUtilEmailVerCode.getVerCode(sb.toString()));
    }

    @Test
    public void parseEmail() throws Exception {
        Map<String, String> extend = extend(false);
        extend.put("EM_SUBJECT", "网上购票系统-用户支付通知");
        Map<String, Object> rs = ParseUtilEmail.parseEmail(SENDER, html(), extend);
        assertTicket(rs);
        assertEquals("html", rs.get("mactchs_id"));
        assertEquals("网上购票系统-用户支付通知", rs.get("EM_SUBJECT"));
        // An upper-case sender still matches, and the four-argument overload with a null third
        // argument reaches the text template, whose match id is text.
        rs = ParseUtilEmail.parseEmail("12306@RAILS.com.cn", TEXT, null, extend(false));
        assertTicket(rs);
        assertEquals("text", rs.get("mactchs_id"));
        // An unknown sender gives null for this HTML mail even with the personal lookup on.
        assertNull(ParseUtilEmail.parseEmail("shop@example.com", html(), extend(true)));

        String forwarded = "---- Forwarded message ----\nFrom: " + SENDER + "\n" + TEXT;
        assertNull(ParseUtilEmail.parseEmail("me@example.com", forwarded, extend(false)));
        // The forwarded text names the known sender; only with ALLOW_PERSONAL true is it expected
        // to take that sender's units.
        assertTicket(ParseUtilEmail.parseEmail("me@example.com", forwarded, extend(true)));
        assertTicket(ParseUtilEmail.parseEmail(SENDER, html(), null));

        // a unit without a template gives way to the next unit
        EmailScanner.getAllUnits().put("notice@rails.com.cn", Arrays.asList("NoTemplate", "12306"));
        // NoTemplate's getRecerJson returns null, so parseEmail is expected to move on to 12306.
        // The finally removes the entry because the units map is static and other tests share it.
        try {
            assertTicket(ParseUtilEmail.parseEmail("notice@rails.com.cn", html(), extend(false)));
        } finally {
            EmailScanner.getAllUnits().remove("notice@rails.com.cn");
        }
    }

    @Test
    public void initAndCleanCache() throws Exception {
        // Clearing first keeps the counts independent of earlier tests; a mixed-case address still
        // caches one template.
        ParseUtilEmail.cleanCache();
        assertTrue(ParseUtilEmail.init(Collections.singleton("12306@Rails.com.cn")));
        assertEquals(1, ParseUtilEmail.cached.size());
        ParseUtilEmail.cleanCache();
        assertTrue(ParseUtilEmail.cached.isEmpty());
        // With the single sender in EmailScanner, initAll leaves one cached entry.
        assertTrue(ParseUtilEmail.initAll());
        assertEquals(1, ParseUtilEmail.cached.size());
        assertTicket(ParseUtilEmail.parseEmail(SENDER, html(), extend(false)));

        // threads that parse at once share the cached template
        final AtomicInteger wrong = new AtomicInteger();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Even threads parse the HTML mail and odd threads the text, so both templates are
            // used at the same time.
            final String mail = t % 2 == 0 ? html() : TEXT;
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 500; i++) {
                        Map<String, Object> rs = ParseUtilEmail.parseEmail(SENDER, mail, extend(false));
                        // A null result or any mixed-up passenger or train value is counted, so
                        // sharing a cached template between parses must not leak state across
                        // threads.
                        if (rs == null || !"张三;李四".equals(rs.get("train_name")) || !"G101;G101".equals(rs.get("train_train_no"))) {
                            wrong.incrementAndGet();
                        }
                    }
                }
            };
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(0, wrong.get());
    }

    @Test
    public void canRecAndAllowScenes() {
        // Sender matching ignores case; getAllowScenes returns the sender's unit names and null
        // for an unknown sender.
        assertTrue(ParseUtilEmail.canRec("12306@Rails.com.cn", null));
        assertFalse(ParseUtilEmail.canRec("shop@example.com", null));
        assertArrayEquals(new String[] { "12306" }, ParseUtilEmail.getAllowScenes(SENDER, null));
        assertNull(ParseUtilEmail.getAllowScenes("shop@example.com", null));
    }
}
