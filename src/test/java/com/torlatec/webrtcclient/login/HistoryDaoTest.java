package com.torlatec.webrtcclient.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HistoryDaoTest {

    /**
     * The steps UserLoginActivity.saveLoginHistory and RegisterActivity.saveRecentAccount take
     * after a login: drop the account's old row, add it, and delete the oldest rows beyond three.
     */
    private static void saveLogin(HistoryDao dao, String username) {
        for (LoginHistoryItem item : dao.queryAll()) {
            if (item.getUsername().equalsIgnoreCase(username)) {
                dao.deleteById(item.getHistoryId());
            }
        }
        dao.insert(new LoginHistoryItem(username, "pw-" + username));
        ArrayList<LoginHistoryItem> items = dao.queryAll();
        for (int i = 0; i < items.size() - 3; i++) {
            dao.deleteById(items.get(i).getHistoryId());
        }
    }

    private static String usernames(HistoryDao dao) {
        StringBuilder names = new StringBuilder();
        for (LoginHistoryItem item : dao.queryAll()) {
            names.append(item.getUsername()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void keepsTheThreeNewestLoginsOldestFirst() {
        HistoryDao dao = new HistoryDao(RuntimeEnvironment.getApplication());
        for (String name : new String[]{"ann", "bob", "cat", "dan", "BOB"}) {
            saveLogin(dao, name);
        }
        assertEquals("cat dan BOB", usernames(dao));
        assertEquals("pw-dan", dao.queryAll().get(1).getPassword());

        dao.clearAll();
        assertEquals("", usernames(dao));
    }
}
