package cn.com.xy.sms.sdk.Iservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ParseHtmlUtilTest {

    @Test
    public void processTypesRewriteResult() {
        Map<String, String> ptype = new HashMap<String, String>();
        ptype.put("seat", "train_seat");
        ptype.put("none", "train_seat");
        ptype.put("place", "airplane");
        Map<String, Object> rm = new HashMap<String, Object>();
        rm.put("t_seat", "05车12A号;3车厢15号");
        rm.put("t_none", "无座");
        rm.put("t_place", " 北京  首都 T3 ;上海\t虹桥");
        ParseHtmlUtil.processType(ptype, rm, "t_");
        assertArrayEquals(new String[] { "05车12A号", "3车厢15号" }, (String[]) rm.get("t_seat"));
        assertEquals("无座", rm.get("t_none"));
        assertArrayEquals(new String[] { "北京 首都 T3", "上海 虹桥" }, (String[]) rm.get("t_place"));
    }
}
