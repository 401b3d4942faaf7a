/*
 * Orders contacts by first splitting them into lettered and other groups, then by sort letter
 * within the lettered group. All remaining ties are broken by comparing the pinyin of the names
 * without regard to case.
 */
package com.torlatec.webrtcclient.sortlistview;

import com.torlatec.webrtcclient.contact.Contact;

import java.util.Comparator;

/** By sort letter A to Z, "#" and any other letter last, then by the pinyin of the name. */
public class PinyinComparator implements Comparator<Contact> {

    @Override
    public int compare(Contact first, Contact second) {
        // A null or multi-character sort letter counts as other, so it never reaches compareTo
        // below and cannot cause a null dereference there.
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
        // Names are converted on every comparison. For example, two "#" contacts are ordered here
        // by their pinyin, and a null name converts to "" and sorts first.
        CharacterParser parser = CharacterParser.getInstance();
        return parser.toPinyin(first.getName()).compareToIgnoreCase(parser.toPinyin(second.getName()));
    }

    private static boolean isOther(String sortLetters) {
        return sortLetters == null || !sortLetters.matches("[A-Z]");
    }
}
