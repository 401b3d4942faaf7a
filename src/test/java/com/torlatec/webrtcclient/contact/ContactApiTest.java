package com.torlatec.webrtcclient.contact;

import static org.junit.Assert.assertEquals;

import com.torlatec.webrtcclient.LocalPortal;
import com.torlatec.webrtcclient.MyApplication;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactApiTest {

    @Rule
    public final LocalPortal portal = new LocalPortal();

    @Test
    public void companyListReachesTheCallerAsTheDataArray() throws Exception {
        MyApplication.getInstance().getUserInfo().setToken("s-3");
        portal.answer = "{\"success\":true,\"data\":[{\"id\":\"u1\",\"name\":\"Ann\",\"email\":\"ann@example\","
                + "\"deptName\":\"Sales\",\"firstLetter\":\"A\"}]}";
        ContactApi.getContactCompany("", portal.callback());
        portal.await();

        assertEquals("GET /api/contact/company?key=&token=s-3 ", portal.received);
        assertEquals("Ann", ((JSONArray) portal.success).getJSONObject(0).getString("name"));
    }
}
