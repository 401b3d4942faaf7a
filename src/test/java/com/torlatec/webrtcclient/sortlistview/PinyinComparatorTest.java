package com.torlatec.webrtcclient.sortlistview;

import static org.junit.Assert.assertEquals;

import com.torlatec.webrtcclient.contact.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinyinComparatorTest {

    @Test
    public void contactsSortByPinyinLetterWithOthersLast() {
        List<Contact> contacts = new ArrayList<>();
        List<String> letters = new ArrayList<>();
        for (String name : new String[]{"张三", "123", "李四", "Alice", "王五"}) {
            Contact contact = new Contact();
            contact.setName(name);
            // The sort letter as the contact screens set it: the first pinyin letter, or "#".
            String pinyin = CharacterParser.getInstance().toPinyin(name);
            String letter = pinyin.substring(0, 1).toUpperCase();
            contact.setSortLetters(letter.matches("[A-Z]") ? letter : "#");
            contacts.add(contact);
        }

        Collections.sort(contacts, new PinyinComparator());

        List<String> names = new ArrayList<>();
        for (Contact contact : contacts) {
            names.add(contact.getName());
            letters.add(contact.getSortLetters());
        }
        assertEquals(Arrays.asList("Alice", "李四", "王五", "张三", "123"), names);
        assertEquals(Arrays.asList("A", "L", "W", "Z", "#"), letters);
    }
}
