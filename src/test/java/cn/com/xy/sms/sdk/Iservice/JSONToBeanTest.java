/*
 * Tests how JSONToBean fills a bean's fields from a JSONObject. Bean has one field per case: plain
 * setters with primitive targets, a nested bean, a generic list and map, an array, and fields for
 * each XBeanFieldAtt option. Each test builds a JSONToBean on one JSON text and may set underscore
 * keys, an ignore list or a package prefix. It then calls toBean and reads the private fields back
 * directly, which the enclosing test class is allowed to do.
 */
package cn.com.xy.sms.sdk.Iservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class JSONToBeanTest {

    /**
     * Target of the nested-object case: the JSON object under inner reaches v only through setV.
     */
    public static class Inner {
        private int v;

        public void setV(int v) {
            this.v = v;
        }
    }

    public static class Bean {
        private String name;
        private int age;
        private byte level;
        private char grade;
        /**
         * The field is isOpen but the setter is setOpen; keyRules expects the JSON key open to
         * reach it.
         */
        private boolean isOpen;
        private String userName;
        private Inner inner;
        private List<Integer> nums;
        private Map<String, Integer> counts;
        private String[] tags;
        /**
         * Filled from the JSON key nick; annotationRules supplies both nick and alias and expects
         * nick's value.
         */
        @XBeanFieldAtt(alias = "nick")
        private String alias;
        /**
         * Expected to stay null even though the JSON holds secret and a setter exists.
         */
        @XBeanFieldAtt(ignore = true)
        private String secret;
        /**
         * setType directs the lookup to setLabel(CharSequence); the cs: prefix that setter adds
         * shows which path was taken.
         */
        @XBeanFieldAtt(setType = CharSequence.class)
        private String label;
        /**
         * assignCode is used instead of a setter; it upper-cases, so ab becomes AB.
         */
        @XBeanFieldAtt(targetSetMethod = "assignCode")
        private String code;
        /**
         * Annotated and without a setter, so the value is expected to be written to the field
         * itself.
         */
        @XBeanFieldAtt
        private String direct;

        public void setName(String name) {
            this.name = name;
        }

        public void setAge(int age) {
            this.age = age;
        }

        public void setLevel(byte level) {
            this.level = level;
        }

        public void setGrade(char grade) {
            this.grade = grade;
        }

        public void setOpen(boolean open) {
            this.isOpen = open;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setInner(Inner inner) {
            this.inner = inner;
        }

        public void setNums(List<Integer> nums) {
            this.nums = nums;
        }

        public void setCounts(Map<String, Integer> counts) {
            this.counts = counts;
        }

        public void setTags(String[] tags) {
            this.tags = tags;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }

        public void setLabel(CharSequence label) {
            this.label = "cs:" + label;
        }

        public void assignCode(String code) {
            this.code = code.toUpperCase();
        }
    }

    @Test
    public void fillsBeanFromJson() {
        Bean bean = new Bean();
        // age arrives as the string 42 and must become an int, level 7 must narrow to byte, and
        // grade B must become a char; the key unknown has no field and must be skipped without
        // error.
        new JSONToBean(new JSONObject("{\"name\":\"Tom\",\"age\":\"42\",\"level\":7,\"grade\":\"B\",\"unknown\":1}"), bean).toBean();
        assertEquals("Tom", bean.name);
        assertEquals(42, bean.age);
        assertEquals(7, bean.level);
        assertEquals('B', bean.grade);
    }

    @Test
    public void annotationRules() {
        Bean bean = new Bean();
        new JSONToBean(new JSONObject("{\"nick\":\"n\",\"alias\":\"a\",\"secret\":\"s\",\"label\":\"l\","
                + "\"code\":\"ab\",\"direct\":\"d\"}"), bean).toBean();
        assertEquals("n", bean.alias);
        assertNull(bean.secret);
        assertEquals("cs:l", bean.label);
        assertEquals("AB", bean.code);
        // no setter: an annotated field is set directly
        assertEquals("d", bean.direct);
    }

    @Test
    public void keyRules() {
        Bean bean = new Bean();
        // With toUnderLine set, userName is expected to be read from user_name, so u is used and
        // the camel-case key's x is not.
        JSONToBean jtb = new JSONToBean(new JSONObject("{\"user_name\":\"u\",\"userName\":\"x\"}"), bean);
        jtb.setToUnderLine(true);
        jtb.toBean();
        assertEquals("u", bean.userName);

        bean = new Bean();
        // With underscores on, the one-word key open still reaches setOpen.
        jtb = new JSONToBean(new JSONObject("{\"open\":true}"), bean);
        jtb.setToUnderLine(true);
        jtb.toBean();
        assertTrue(bean.isOpen);

        bean = new Bean();
        jtb = new JSONToBean(new JSONObject("{\"name\":\"n\",\"age\":1,\"userName\":\"a\",\"open\":\"TRUE\"}"), bean);
        // The ignore list is comma separated: name and age keep their defaults, while userName and
        // the string TRUE for the boolean are still applied.
        jtb.setIglist("name,age");
        jtb.toBean();
        assertNull(bean.name);
        assertEquals(0, bean.age);
        assertEquals("a", bean.userName);
        assertTrue(bean.isOpen);

        bean = new Bean();
        jtb = new JSONToBean(new JSONObject("{\"name\":\"n\"}"), bean);
        // A prefix that this test class's package doesn't start with leaves name unset; a prefix
        // it does start with lets the value through on the same bean.
        jtb.setPackPre("org.");
        jtb.toBean();
        assertNull(bean.name);
        jtb = new JSONToBean(new JSONObject("{\"name\":\"n\"}"), bean);
        jtb.setPackPre("cn.com.xy");
        jtb.toBean();
        assertEquals("n", bean.name);
    }

    @Test
    public void structuredFields() {
        Bean bean = new Bean();
        // The array mixes 1 and the string 2 and is expected as the Integers 1 and 2; the object
        // becomes a Map and the string array a String[].
        new JSONToBean(new JSONObject("{\"inner\":{\"v\":3},\"nums\":[1,\"2\"],\"counts\":{\"a\":5},"
                + "\"tags\":[\"x\",\"y\"]}"), bean).toBean();
        assertEquals(3, bean.inner.v);
        assertEquals(Arrays.asList(1, 2), bean.nums);
        Map<String, Integer> counts = new HashMap<String, Integer>();
        counts.put("a", 5);
        assertEquals(counts, bean.counts);
        assertArrayEquals(new String[] { "x", "y" }, bean.tags);
    }

    @Test
    public void nameHelpers() {
        // Round trip of the key-name helpers used by toUnderLine; isNotBlank treats whitespace
        // alone as blank.
        assertEquals("user_name", JSONToBean.camel2underLine("userName"));
        assertEquals("userName", JSONToBean.underLine2camel("user_name"));
        assertEquals("Name", JSONToBean.firstUpper("name"));
        assertFalse(JSONToBean.isNotBlank(" "));
    }
}
