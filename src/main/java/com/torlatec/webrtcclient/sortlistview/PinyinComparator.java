package com.torlatec.webrtcclient.sortlistview;

import com.torlatec.webrtcclient.contact.Contact;

import java.util.Comparator;

/**
 * Orders contacts the way the letter-indexed lists show them: by sort letter A to Z, with "#" and
 * any other letter last, and by the pinyin of the name within one letter. For example 张三, 李四,
 * Alice, 王五 and 123 sort as Alice, 李四, 王五, 张三, 123.
 */
public class PinyinComparator implements Comparator<Contact> {

    @Override
    public int compare(Contact first, Contact second) {
        boolean firstOther = isOther(first.getSortLetters());
        boolean secondOther = isOther(second.getSortLetters());
        if (firstOther != secondOther) {
            return firstOther ? 1 : -1;
        }
        if (!firstOther) {
            int byLetter = first.getSortLetters().compareTo(second.getSortLetters());
            if (byLetter != 0) {
                return byLetter;
            }
        }
        CharacterParser parser = CharacterParser.getInstance();
        return parser.toPinyin(first.getName()).compareToIgnoreCase(parser.toPinyin(second.getName()));
    }

    private static boolean isOther(String sortLetters) {
        return sortLetters == null || !sortLetters.matches("[A-Z]");
    }
}
