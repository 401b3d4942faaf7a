/*
 * Walks a view tree depth first and replaces each static text with its form in the current
 * language. stringIds builds a reverse map from every string's text, in each listed language, to
 * its resource id. apply looks up each TextView's shown text in that map and, on a match, sets the
 * string again from the root's current resources.
 */
package com.torlatec.webrtcclient.commonutils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * After a language change, every text view showing one of the app's strings, in any offered
 * language, gets it again in the current one. Typed input is left alone.
 */
public class ViewRefresher {

    /**
     * Only text in these languages is recognised; a string shown in any other locale is not in the
     * map and stays as it is.
     */
    private static final Locale[] LANGUAGES = {Locale.ENGLISH, Locale.SIMPLIFIED_CHINESE};

    public static void refresh(View root) {
        if (root == null) {
            return;
        }
        apply(root, stringIds(root.getContext()), root.getResources());
    }

    private static void apply(View view, Map<String, Integer> ids, Resources current) {
        // EditText is a TextView, so it has to be excluded by name to keep typed input.
        if (view instanceof TextView && !(view instanceof EditText)) {
            TextView textView = (TextView) view;
            // Only an exact match counts, so text built from format arguments or joined pieces is
            // not found.
            Integer id = ids.get(textView.getText().toString());
            if (id != null) {
                textView.setText(current.getString(id));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                apply(group.getChildAt(i), ids, current);
            }
        }
    }

    private static Map<String, Integer> stringIds(Context context) {
        Map<String, Integer> ids = new HashMap<>();
        for (Locale language : LANGUAGES) {
            // Each language gets a copy of the current configuration with only the locale changed,
            // so every other qualifier still applies.
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(language);
            Resources resources = context.createConfigurationContext(configuration).getResources();
            // Reflection over R.string yields every string resource id as a static int field.
            for (Field field : R.string.class.getFields()) {
                try {
                    int id = field.getInt(null);
                    // When two ids share the same text, the one put later replaces the earlier.
                    ids.put(resources.getString(id), id);
                } catch (IllegalAccessException | Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return ids;
    }
}
